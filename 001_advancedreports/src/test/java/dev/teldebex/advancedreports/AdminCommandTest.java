/*
 * Tests /advancedreports through the PluginTest harness: a runtime reload of the language and
 * Discord settings, the refusal and usage replies, and tab completion.
 */
package dev.teldebex.advancedreports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.function.Function;

import org.bukkit.command.PluginCommand;
import org.junit.jupiter.api.Test;

class AdminCommandTest extends PluginTest {

    @Test
    void reloadPicksUpLanguageAndDiscordChanges() throws Exception {
        try (Webhook webhook = new Webhook()) {
            start("join mod", "op mod", "join bob");
            // The files are changed after start, so only the reload can pick up German and the
            // webhook.
            Files.writeString(dataFile("config.yml").toPath(),
                    Files.readString(dataFile("config.yml").toPath()).replace("language: en", "language: de"));
            write("modules/discord.yml", "enabled: true\nglobal-webhook-url: '" + webhook.url("/hook") + "'\n");

            run("console advancedreports reload");
            // The reload reply is already in German because the configuration is reloaded before
            // the reply is built.
            assertEquals("AdvancedReports » Konfiguration neu geladen.", server.consoleLog().get(0));

            run("as mod advancedreports testreport bob");
            // The confirmation is checked at once, while the report notice and the webhook post
            // arrive later and are awaited.
            assertTrue(told("mod", "Eine Testmeldung gegen bob wird angelegt."));
            waitFor(() -> told("mod", "Neue Meldung #1: mod hat bob gemeldet wegen Test Report (Admin)."));
            waitFor(() -> webhook.posts.size() == 1);
            assertTrue(webhook.posts.get(0).startsWith("/hook "));
            assertEquals("Test Report (Admin)", get(plugin().getReportManager().getReportAsync(1)).orElseThrow().getReason());
        }
    }

    @Test
    void usageAndRefusals() throws Exception {
        start("join mod", "op mod", "join bob");
        run("as bob advancedreports reload");
        assertTrue(lastMessage("bob").endsWith("You do not have permission to do that."));
        // No argument, an unknown subcommand and testreport without a name each produce the usage
        // line, three in all.
        run("as mod advancedreports", "as mod advancedreports what", "as mod advancedreports testreport");
        assertEquals(3, log("mod").stream().filter(line -> line.endsWith("Usage: /advancedreports <reload|testreport <player>>")).count());
        run("console advancedreports testreport bob");
        // With a name given, the console gets past the usage check and is refused as a non-player.
        assertTrue(server.consoleLog().get(0).endsWith("Only players can use this command."));
    }

    @Test
    void tabLists() throws Exception {
        start("join mod", "join bob", "join bella", "join carl");
        PluginCommand command = plugin().getCommand("advancedreports");
        Function<String[], List<String>> tab = args -> command.getTabCompleter().onTabComplete(server.player("mod"), command, "advancedreports", args);
        assertEquals(List.of("reload", "testreport"), tab.apply(new String[] {""}));
        // An upper-case prefix still matches because the input is lowercased.
        assertEquals(List.of("testreport"), tab.apply(new String[] {"T"}));
        // bob and bella match in join order; mod and carl do not.
        assertEquals(List.of("bob", "bella"), tab.apply(new String[] {"testreport", "b"}));
        // A second argument after anything but testreport completes nothing.
        assertEquals(List.of(), tab.apply(new String[] {"reload", "b"}));
    }
}

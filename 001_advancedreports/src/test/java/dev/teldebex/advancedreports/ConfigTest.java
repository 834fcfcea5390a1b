/*
 * Tests the default files written on first enable, language selection with its English fallback,
 * migration of an older config layout, and the notify-staff switch.
 */
package dev.teldebex.advancedreports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ConfigTest extends PluginTest {

    @Test
    void firstEnableWritesEveryFileAndEachLanguageHasEveryKey() throws Exception {
        start();
        for (String path : List.of("config.yml", "lang/de.yml", "lang/en.yml", "lang/es.yml", "lang/fr.yml",
                "modules/discord.yml", "modules/multi-server.yml", "modules/bug-report.yml")) {
            // Every listed file must exist after the first start.
            assertTrue(dataFile(path).isFile(), path);
        }
        YamlConfiguration english = YamlConfiguration.loadConfiguration(dataFile("lang/en.yml"));
        for (String lang : List.of("de", "es", "fr")) {
            // Each translation must have exactly the English key set, so a key added to only one
            // language file fails here.
            assertEquals(english.getKeys(true), YamlConfiguration.loadConfiguration(dataFile("lang/" + lang + ".yml")).getKeys(true), lang);
        }
    }

    @Test
    void languageIsChosenAndUnknownFallsBackToEnglish() throws Exception {
        write("config.yml", "language: de\n");
        start("join alice", "as alice report");
        assertTrue(lastMessage("alice").endsWith("Benutzung: /report <Spieler>"));

        // it is not among the shipped languages, so after the restart the English text is
        // expected.
        write("config.yml", "language: it\n");
        restart();
        run("join alice", "as alice report");
        assertTrue(lastMessage("alice").endsWith("Usage: /report <player>"));
    }

    @Test
    void legacyKeysAreMigratedAndMissingKeysFilledWithoutOverwriting() throws Exception {
        // An older layout, with reasons as a flat list and the notification keys under reports.
        write("config.yml", """
                reasons:
                  - Cheating
                  - Kill Aura!
                  - cheating
                reports:
                  cooldown: 60
                  notify-staff: false
                  notify-sound: block.note_block.pling
                """);
        write("modules/bug-report.yml", "cooldown: 5\n");
        start();

        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        // The three legacy entries end up as two keys in this order, and KillAura keeps its
        // original text as display-name.
        assertEquals(List.of("cheating", "KillAura"), List.copyOf(config.getConfigurationSection("reports.reasons").getKeys(false)));
        // The test pins request-location as true for cheating and false for KillAura.
        assertTrue(config.getBoolean("reports.reasons.cheating.request-location", false));
        assertFalse(config.getBoolean("reports.reasons.KillAura.request-location", true));
        assertEquals("Kill Aura!", config.getString("reports.reasons.KillAura.display-name"));
        // Notification settings move to the notifications section with their values kept, and
        // reports.cooldown stays 60.
        assertFalse(config.getBoolean("notifications.notify-staff", true));
        assertEquals("block.note_block.pling", config.getString("notifications.notify-sound"));
        assertEquals(60, config.getInt("reports.cooldown", 0));
        // Keys the old file lacked get defaults: max-detail-length 500 and language en.
        assertEquals(500, config.getInt("reports.max-detail-length", 0));
        assertEquals("en", config.getString("language"));

        YamlConfiguration bugs = YamlConfiguration.loadConfiguration(dataFile("modules/bug-report.yml"));
        // The existing bug cooldown of 5 survives, while the missing display-mode is added.
        assertEquals(5, bugs.getInt("cooldown", 0));
        assertEquals("MERGED", bugs.getString("display-mode"));
    }

    @Test
    void staffAreNotNotifiedWhenNotifyStaffIsOff() throws Exception {
        write("config.yml", "notifications:\n  notify-staff: false\n");
        start("join alice", "join bob", "join mod", "op mod", "as alice report bob", "click alice 3", "click alice 1");
        assertTrue(told("alice", "Your report #1 has been submitted."));
        // The staff member receives no lines at all when notify-staff is false.
        assertEquals(List.of(), log("mod"));
    }
}

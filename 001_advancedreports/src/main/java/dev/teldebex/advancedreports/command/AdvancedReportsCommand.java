/*
 * Admin command /advancedreports: 'reload' re-reads the configuration and the Discord settings,
 * and 'testreport <player>' files a test report against that player. Tab completion offers the
 * subcommands and, for testreport, the names of online players.
 */
package dev.teldebex.advancedreports.command;

import dev.teldebex.advancedreports.AdvancedReports;
import dev.teldebex.advancedreports.config.ConfigManager;
import dev.teldebex.advancedreports.manager.ReportManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class AdvancedReportsCommand implements CommandExecutor, TabCompleter {

    private static final List<String> SUBCOMMANDS = List.of("reload", "testreport");

    private final AdvancedReports plugin;
    private final ConfigManager configManager;
    private final ReportManager reportManager;

    public AdvancedReportsCommand(AdvancedReports plugin, ConfigManager configManager, ReportManager reportManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.reportManager = reportManager;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // The permission check runs before any argument is read, so a non-admin gets no-permission
        // whatever they typed.
        if (!sender.hasPermission("advancedreports.admin")) {
            sender.sendMessage(configManager.getMessage("no-permission"));
            return true;
        }

        // Locale.ROOT lowercasing lets "RELOAD" match without locale-specific case rules. With no
        // arguments the empty string matches nothing and ends at the usage message.
        String subcommand = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        if (subcommand.equals("reload")) {
            // The configuration is reloaded before the report manager, and the reply is built only
            // after both, so it already uses a newly chosen language.
            configManager.reload();
            reportManager.reload();
            sender.sendMessage(configManager.getMessage("reload-success"));
            return true;
        }

        // Without a player name, testreport falls through to the usage message. Arguments after
        // the name are ignored, and the name is not checked against online players here.
        if (subcommand.equals("testreport") && args.length >= 2) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(configManager.getMessage("only-players"));
                return true;
            }
            // Commands run on the main thread, as createTestReport requires.
            reportManager.createTestReport(player, args[1]);
            // This confirmation is sent as soon as createTestReport returns and echoes the name as
            // typed.
            player.sendMessage(configManager.getMessage("test-report-created", ConfigManager.placeholder("player", args[1])));
            return true;
        }

        sender.sendMessage(configManager.getMessage("admin-usage"));
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            for (String subcommand : SUBCOMMANDS) {
                // An empty first argument is a prefix of both subcommands, so both are offered in
                // list order.
                if (subcommand.startsWith(args[0].toLowerCase(Locale.ROOT))) {
                    completions.add(subcommand);
                }
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("testreport")) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT))) {
                    completions.add(player.getName());
                }
            }
        }
        // When nothing matches, an empty list is returned rather than null, so Bukkit adds no
        // default player-name suggestions.
        return completions;
    }
}

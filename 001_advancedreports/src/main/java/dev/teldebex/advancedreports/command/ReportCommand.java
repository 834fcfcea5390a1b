/*
 * Handles /report <player>. It checks that a player with the report permission named an online
 * player, then looks up the report cooldown asynchronously. Back on the main thread, it either
 * tells the player how much time is left or opens the reason selection dialog.
 */
package dev.teldebex.advancedreports.command;

import dev.teldebex.advancedreports.AdvancedReports;
import dev.teldebex.advancedreports.config.ConfigManager;
import dev.teldebex.advancedreports.dialog.ReportCreateDialog;
import dev.teldebex.advancedreports.manager.ReportManager;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class ReportCommand implements CommandExecutor {

    private final AdvancedReports plugin;
    private final ReportManager reportManager;
    private final ConfigManager configManager;
    private final ReportCreateDialog createDialog;

    public ReportCommand(AdvancedReports plugin, ReportManager reportManager, ConfigManager configManager, ReportCreateDialog createDialog) {
        this.plugin = plugin;
        this.reportManager = reportManager;
        this.configManager = configManager;
        this.createDialog = createDialog;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // The console is turned away before the permission check, since the dialog is opened for a
        // Player.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(configManager.getMessage("only-players"));
            return true;
        }

        if (!player.hasPermission("advancedreports.report")) {
            player.sendMessage(configManager.getMessage("no-permission"));
            return true;
        }

        if (args.length < 1) {
            player.sendMessage(configManager.getMessage("report-usage"));
            return true;
        }

        // Only online players are found; an offline or unknown name gets player-not-found with the
        // name as typed.
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            player.sendMessage(configManager.getMessage("player-not-found", ConfigManager.placeholder("player", args[0])));
            return true;
        }

        // Plain values are taken here on the main thread, so the callback uses no Player object
        // captured now. The bypass permission is judged at command time.
        UUID playerUuid = player.getUniqueId();
        UUID targetUuid = target.getUniqueId();
        String targetName = target.getName();
        boolean bypass = player.hasPermission("advancedreports.cooldown.bypass");

        // whenCompleteAsync hands the callback to the plug-in's main-thread executor. Messages and
        // the dialog are therefore sent from the server thread, whichever thread finished the
        // lookup.
        reportManager.getCooldownRemainingAsync(playerUuid, configManager.getCooldownSeconds(), bypass)
            .whenCompleteAsync((remaining, error) -> {
            // The reporter is looked up again by UUID because they may have left during the
            // lookup; if so, nothing is sent.
            Player currentPlayer = Bukkit.getPlayer(playerUuid);
            if (currentPlayer == null) {
                return;
            }
            // A failed lookup is only logged. remaining is then null, so the checks below let the
            // player through to the dialog.
            if (error != null) {
                plugin.getLogger().warning("Failed to check report cooldown for " + playerUuid);
            }
            // Zero or less means no cooldown; a positive value goes into the message as a plain
            // number of seconds.
            if (remaining != null && remaining > 0) {
                currentPlayer.sendMessage(configManager.getMessage("cooldown-active",
                        ConfigManager.placeholder("time", String.valueOf(remaining))));
                return;
            }

            createDialog.openReasonSelection(currentPlayer, targetUuid, targetName);
        }, plugin.getMainThreadExecutor());

        // Returning true in every branch keeps Bukkit from also printing the command's usage text.
        return true;
    }
}

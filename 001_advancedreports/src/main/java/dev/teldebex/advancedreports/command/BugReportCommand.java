/*
 * Handles the bug report command for players. It checks the permission, then looks up the
 * remaining bug-report cooldown asynchronously. Back on the main thread, it either tells the
 * player how much time is left or opens the bug report selection dialog.
 */
package dev.teldebex.advancedreports.command;

import dev.teldebex.advancedreports.AdvancedReports;
import dev.teldebex.advancedreports.config.ConfigManager;
import dev.teldebex.advancedreports.dialog.BugReportCreateDialog;
import dev.teldebex.advancedreports.manager.ReportManager;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class BugReportCommand implements CommandExecutor {

    private final AdvancedReports plugin;
    private final ReportManager reportManager;
    private final ConfigManager configManager;
    private final BugReportCreateDialog createDialog;

    public BugReportCommand(AdvancedReports plugin, ReportManager reportManager, ConfigManager configManager, BugReportCreateDialog createDialog) {
        this.plugin = plugin;
        this.reportManager = reportManager;
        this.configManager = configManager;
        this.createDialog = createDialog;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(configManager.getMessage("only-players"));
            return true;
        }

        if (!player.hasPermission("advancedreports.bugreport")) {
            player.sendMessage(configManager.getMessage("no-permission"));
            return true;
        }

        UUID playerUuid = player.getUniqueId();
        boolean bypass = player.hasPermission("advancedreports.cooldown.bypass");
        YamlConfiguration bugConfig = configManager.getModule("bug-report");
        // The cooldown comes from the bug-report module, not the main reports.cooldown setting,
        // and falls back to 300 when the module or the key is absent.
        int cooldownSeconds = bugConfig != null ? bugConfig.getInt("cooldown", 300) : 300;

        // The lookup completes off the main thread; its result is handled through the main-thread
        // executor because messaging players and opening dialogs happen there.
        reportManager.getCooldownRemainingAsync(playerUuid, cooldownSeconds, bypass)
            .whenCompleteAsync((remaining, error) -> {
            // The player is looked up again by UUID because they may have left while the lookup
            // ran; in that case nothing is sent.
            Player currentPlayer = Bukkit.getPlayer(playerUuid);
            if (currentPlayer == null) {
                return;
            }
            // On a failed lookup remaining is null, so after the warning the code falls through
            // and opens the dialog as if no cooldown applied.
            if (error != null) {
                plugin.getLogger().warning("Failed to check bug report cooldown for " + playerUuid);
            }
            if (remaining != null && remaining > 0) {
                currentPlayer.sendMessage(configManager.getMessage("cooldown-active", 
                        ConfigManager.placeholder("time", String.valueOf(remaining))));
                return;
            }

            createDialog.openBugReportSelection(currentPlayer);
        }, plugin.getMainThreadExecutor());

        // Returning true in every branch, including the pending asynchronous one, keeps Bukkit
        // from printing the command's usage text.
        return true;
    }
}

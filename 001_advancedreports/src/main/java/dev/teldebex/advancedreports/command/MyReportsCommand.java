/*
 * Opens the player's own reports dialog, but only for a player sender with the
 * advancedreports.myreports permission; console senders receive the only-players message.
 */
package dev.teldebex.advancedreports.command;

import dev.teldebex.advancedreports.AdvancedReports;
import dev.teldebex.advancedreports.config.ConfigManager;
import dev.teldebex.advancedreports.dialog.MyReportsDialog;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class MyReportsCommand implements CommandExecutor {

    private final AdvancedReports plugin;
    private final ConfigManager configManager;
    private final MyReportsDialog myReportsDialog;

    public MyReportsCommand(AdvancedReports plugin, ConfigManager configManager, MyReportsDialog myReportsDialog) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.myReportsDialog = myReportsDialog;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Non-player senders cannot be shown a dialog, so they get a message instead; true is
        // still returned so Bukkit prints no usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(configManager.getMessage("only-players"));
            return true;
        }

        if (!player.hasPermission("advancedreports.myreports")) {
            player.sendMessage(configManager.getMessage("no-permission"));
            return true;
        }

        myReportsDialog.open(player);
        return true;
    }
}

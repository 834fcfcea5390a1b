/*
 * Staff command executor shared by /reports and /bugs. With 'view <id>' it opens the detail dialog
 * for that report; otherwise it opens the report list on page one, filtered to bug reports when
 * invoked as /bugs.
 */
package dev.teldebex.advancedreports.command;

import dev.teldebex.advancedreports.config.ConfigManager;
import dev.teldebex.advancedreports.dialog.ReportDetailDialog;
import dev.teldebex.advancedreports.dialog.ReportListDialog;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class ReportsCommand implements CommandExecutor {

    private final ConfigManager configManager;
    private final ReportListDialog listDialog;
    private final ReportDetailDialog detailDialog;

    public ReportsCommand(ConfigManager configManager, ReportListDialog listDialog, ReportDetailDialog detailDialog) {
        this.configManager = configManager;
        this.listDialog = listDialog;
        this.detailDialog = detailDialog;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(configManager.getMessage("only-players"));
            return true;
        }

        if (!player.hasPermission("advancedreports.staff")) {
            player.sendMessage(configManager.getMessage("no-permission"));
            return true;
        }

        // Handle /reports view <id>
        if (args.length == 2 && args[0].equalsIgnoreCase("view")) {
            try {
                int id = Integer.parseInt(args[1]);
                detailDialog.open(player, id);
            } catch (NumberFormatException e) {
                // A non-numeric id such as 'abc' makes parseInt throw, and the player gets this
                // fixed text instead of an entry from the language file.
                player.sendMessage(configManager.parse("<red>Invalid report ID."));
            }
            return true;
        }

        // The label is the name the player typed, so only the literal 'bugs' filters the list;
        // /reports and any other alias show all reports.
        boolean bugsOnly = label.equalsIgnoreCase("bugs");
        listDialog.open(player, bugsOnly, 1);
        return true;
    }
}

/*
 * Shows a player a read-only dialog listing their own reports. The list is fetched asynchronously
 * from the report manager, and the result is handled on the plugin's main-thread executor. There
 * the player is looked up again, errors and empty results become chat messages, and the first ten
 * reports are rendered into one text body with age, status, target and reason. The dialog has a
 * single close button whose callback does nothing.
 */
package dev.teldebex.advancedreports.dialog;

import dev.teldebex.advancedreports.AdvancedReports;
import dev.teldebex.advancedreports.config.ConfigManager;
import dev.teldebex.advancedreports.manager.ReportManager;
import dev.teldebex.advancedreports.model.Report;
import dev.teldebex.advancedreports.model.ReportStatus;
import dev.teldebex.advancedreports.model.ReportType;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class MyReportsDialog {

    private final AdvancedReports plugin;
    private final ReportManager reportManager;
    private final ConfigManager configManager;

    private static final TextColor PRIMARY = TextColor.color(0x6366F1);
    private static final TextColor SECONDARY = TextColor.color(0xA855F7);
    private static final TextColor MUTED = TextColor.color(0x9CA3AF);

    public MyReportsDialog(AdvancedReports plugin, ReportManager reportManager, ConfigManager configManager) {
        this.plugin = plugin;
        this.reportManager = reportManager;
        this.configManager = configManager;
    }

    public void open(Player player) {
        UUID playerUuid = player.getUniqueId();
        // whenCompleteAsync runs the handler on the executor passed at the end, so player and
        // dialog calls happen there rather than on the thread that finished the query.
        reportManager.getReportsByPlayerAsync(playerUuid).whenCompleteAsync((myReports, error) -> {
            // The player is looked up again by UUID because they may have left while the query
            // ran. If they are offline, the result is dropped without any message.
            Player currentPlayer = Bukkit.getPlayer(playerUuid);
            if(currentPlayer == null) return;

            // A failed query (an exception or a null result) is logged and shown as an error.
            if (error != null || myReports == null) {
                if (error != null) plugin.getLogger().log(Level.WARNING, "Failed to load reports for " + playerUuid, error);
                currentPlayer.sendMessage(configManager.parse("<red>An error occurred."));
                return;
            }
            if (myReports.isEmpty()) {
                currentPlayer.sendMessage(configManager.parse(configManager.getRawString("dialog.my-reports-empty")));
                return;
            }

            // At most ten entries are rendered. subList gives a view of the first ten in the order
            // the manager returned them.
            List<Report> displayReports = myReports.size() > 10 ? myReports.subList(0, 10) : myReports;

            TextComponent.Builder bodyText = Component.text().append(Component.text("\n"));

            // Each entry is a divider line, then age and a bold coloured status, then a target
            // line and a reason line. Bug reports swap these labels for their bug and category
            // variants.
            for (Report report : displayReports) {
                TextColor statusColor = getStatusColor(report.getStatus());
                // A null target name falls back to the dialog.my-reports-server-bug text, with
                // Server Bug passed as the second argument to getRawString.
                bodyText.append(Component.text("━━━━━━━━━━━━━━━━━━━━━\n", TextColor.color(0x374151)))
                        .append(Component.text(report.getTimeAgo(), MUTED))
                        .append(Component.text(" | ", MUTED))
                        .append(Component.text(report.getStatus().getDisplayName(), statusColor).decorate(TextDecoration.BOLD)).append(Component.text("\n"))
                        .append(configManager.parse(configManager.getRawString(report.getType() == ReportType.BUG_REPORT ? "dialog.my-reports-bug" : "dialog.my-reports-reported")).color(TextColor.color(0x3B82F6)))
                        .append(Component.text(report.getTargetName() != null ? report.getTargetName() : configManager.getRawString("dialog.my-reports-server-bug", "Server Bug"), NamedTextColor.WHITE)).append(Component.text("\n"))
                        .append(configManager.parse(configManager.getRawString(report.getType() == ReportType.BUG_REPORT ? "dialog.my-reports-category" : "dialog.my-reports-reason")).color(TextColor.color(0x3B82F6)))
                        .append(Component.text(report.getReason(), SECONDARY)).append(Component.text("\n"));
            }

            bodyText.append(Component.text("━━━━━━━━━━━━━━━━━━━━━\n", TextColor.color(0x374151)));

            // The overflow line counts the hidden reports: for example, 14 reports show 10 entries
            // and a count of 4.
            if (myReports.size() > 10)
                bodyText.append(configManager.getMessage("dialog.my-reports-older", ConfigManager.placeholder("count", String.valueOf(myReports.size() - 10))));

            Dialog dialog = Dialog.create(factory -> {
                var builder = factory.empty();
                DialogBase dialogBase = DialogBase.builder(configManager.parse(configManager.getRawString("dialog.my-reports-title")).decorate(TextDecoration.BOLD))
                        .body(List.of(DialogBody.plainMessage(bodyText.build())))
                        .build();
                builder.base(dialogBase);

                // The close button's callback is empty but is still registered with a ten-minute
                // lifetime like the others.
                ClickCallback.Options callbackOptions = ClickCallback.Options.builder().lifetime(Duration.ofMinutes(10)).build();
                ActionButton closeButton = ActionButton.create(
                        configManager.parse(configManager.getRawString("dialog.my-reports-close")),
                        null, 100, DialogAction.customClick((response, audience) -> {}, callbackOptions)
                );

                builder.type(DialogType.multiAction(List.of(closeButton)).build());
            });

            currentPlayer.showDialog(dialog);
        }, plugin.getMainThreadExecutor());
    }

    /**
     * The switch expression has no default, so it must name every ReportStatus constant, and
     * adding a status without a colour here fails compilation.
     */
    private TextColor getStatusColor(ReportStatus status) {
        return switch (status) {
            case OPEN -> TextColor.color(0xEAB308);
            case ACCEPTED -> TextColor.color(0x22C55E);
            case DENIED -> TextColor.color(0xEF4444);
            case RESOLVED -> TextColor.color(0x3B82F6);
        };
    }
}

/*
 * Loads one report by id without blocking and shows it to a staff member as a multi-action dialog
 * of its details and action buttons. `open` waits on the `ReportManager` future, then continues on
 * the plugin's main-thread executor and drops the result if the staff member has gone offline. It
 * builds a text body from the report's fields, using configurable labels. Accept and deny buttons
 * appear only for OPEN reports. A teleport button appears only when the report has a location and
 * the viewer has the teleport permission, and a close button is always added. Each button callback
 * does its own asynchronous step, then returns to the main-thread executor before messaging the
 * player, whom it looks up again by UUID.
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
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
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
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Dialog showing full report details with staff action buttons.
 * Opened from the report list via ID input.
 */
public class ReportDetailDialog {

    /**
     * Supplies the logger for failed lookups and the main-thread executor that every completion
     * callback here runs on.
     */
    private final AdvancedReports plugin;
    /**
     * Source of the single-report lookup and of the status changes made by the accept and deny
     * buttons.
     */
    private final ReportManager reportManager;
    /**
     * Turns tagged strings such as "<red>..." into components and supplies label text by key; the
     * two-argument `getRawString` calls give the fallback text used when a key has no value.
     */
    private final ConfigManager configManager;

    /**
     * Fixed palette: `getStatusColor` maps statuses onto WARNING, SUCCESS, DANGER and INFO, while
     * field values use SECONDARY and WARNING.
     */
    private static final TextColor PRIMARY = TextColor.color(0x6366F1);
    private static final TextColor SECONDARY = TextColor.color(0xA855F7);
    private static final TextColor SUCCESS = TextColor.color(0x22C55E);
    private static final TextColor DANGER = TextColor.color(0xEF4444);
    private static final TextColor WARNING = TextColor.color(0xEAB308);
    private static final TextColor MUTED = TextColor.color(0x9CA3AF);
    private static final TextColor INFO = TextColor.color(0x3B82F6);
    /**
     * The zone is attached so the formatter can render a creation time that carries no zone of its
     * own (such as an `Instant`) in the server's local time.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    public ReportDetailDialog(AdvancedReports plugin, ReportManager reportManager, ConfigManager configManager) {
        this.plugin = plugin;
        this.reportManager = reportManager;
        this.configManager = configManager;
    }

    /**
     * Needs a report id chosen by the caller; nothing is shown until the lookup completes, and an
     * unknown id only produces a chat message.
     */
    public void open(Player staff, int reportId) {
        // Only the UUID is kept across the async gap, so the callback can look the player up again
        // rather than hold a `Player` that may have logged out.
        UUID staffUuid = staff.getUniqueId();
        // Running the continuation on the main-thread executor keeps the Bukkit calls below
        // (messages, permission check, `showDialog`) on the server thread.
        reportManager.getReportAsync(reportId).whenCompleteAsync((reportOpt, error) -> {
            Player currentStaff = Bukkit.getPlayer(staffUuid);
            // The staff member left while the query ran; the result is discarded silently.
            if (currentStaff == null) return;
            // A failed lookup (an exception or a null result) is logged and shown as an error; an
            // empty Optional gets the "not found" reply.
            if (error != null || reportOpt == null) {
                if (error != null) plugin.getLogger().log(Level.WARNING, "Failed to load report #" + reportId, error);
                currentStaff.sendMessage(configManager.parse("<red>An error occurred."));
                return;
            }
            if (reportOpt.isEmpty()) {
                currentStaff.sendMessage(configManager.parse("<red>Report #" + reportId + " not found."));
                return;
            }

            Report report = reportOpt.get();
            // Decides both the body layout (category versus target and reason) and the
            // "Bug"/"Report" value of the title's type placeholder.
            boolean isBug = report.getType() == ReportType.BUG_REPORT;

            // Build detail content
            TextComponent.Builder content = Component.text()
                    .append(Component.text("\n"))
                    .append(configManager.parse("<color:#3b82f6>" + configManager.getRawString("dialog.detail-status", "Status: ") + "</color>"))
                    .append(Component.text(report.getStatus().getDisplayName(), getStatusColor(report.getStatus())).decorate(TextDecoration.BOLD))
                    .append(Component.text("\n\n"));

            // Bug reports keep their category in the reason field and have no target. Other
            // reports show the target name, or the configured "Unknown" label when it is null,
            // followed by the reason.
            if (isBug) {
                content.append(configManager.parse("<color:#3b82f6>" + configManager.getRawString("dialog.detail-category", "Category: ") + "</color>"))
                        .append(Component.text(report.getReason(), WARNING))
                        .append(Component.text("\n"));
            } else {
                content.append(configManager.parse("<color:#3b82f6>" + configManager.getRawString("dialog.detail-target", "Target: ") + "</color>"))
                        .append(Component.text(report.getTargetName() != null ? report.getTargetName() : configManager.getRawString("dialog.detail-unknown-target", "Unknown"), SECONDARY))
                        .append(Component.text("\n"))
                        .append(configManager.parse("<color:#3b82f6>" + configManager.getRawString("dialog.detail-reason", "Reason: ") + "</color>"))
                        .append(Component.text(report.getReason(), WARNING))
                        .append(Component.text("\n"));
            }

            // The stored location is a comma-separated "world,x,y,z" string with optional yaw and
            // pitch. For example, "world,10.7,64,-3.2" is displayed as "world (10, 64, -3)",
            // because the int casts truncate toward zero.
            if (report.getLocation() != null && !report.getLocation().isEmpty()) {
                // A coordinate that fails to parse throws here; it is caught, and only the
                // location line is left out while the rest of the dialog still builds.
                try {
                    String[] parts = report.getLocation().split(",");
                    // With fewer than four parts no location line is shown, and no message is
                    // sent.
                    if (parts.length >= 4) {
                        content.append(configManager.parse("<color:#3b82f6>" + configManager.getRawString("dialog.detail-location", "Location: ") + "</color>"))
                                .append(Component.text(parts[0] + " (" + (int) Double.parseDouble(parts[1]) + ", " + (int) Double.parseDouble(parts[2]) + ", " + (int) Double.parseDouble(parts[3]) + ")", SECONDARY))
                                .append(Component.text("\n"));
                    }
                } catch (Exception e) {
                }
            }

            // The reporter line is always present and is followed by a blank line that separates
            // the summary from the optional details.
            content.append(configManager.parse("<color:#3b82f6>" + configManager.getRawString("dialog.detail-reporter", "Reporter: ") + "</color>"))
                    .append(Component.text(report.getReporterName(), NamedTextColor.WHITE))
                    .append(Component.text("\n\n"));

            // The details line is shown only for non-null, non-empty text, in full and without the
            // truncation used in the list dialog.
            if (report.getDetails() != null && !report.getDetails().isEmpty()) {
                content.append(configManager.parse("<color:#3b82f6>" + configManager.getRawString("dialog.detail-details", "Details: ") + "</color>"))
                        .append(Component.text(report.getDetails(), NamedTextColor.WHITE))
                        .append(Component.text("\n"));
            }

            // The creation line ends without a newline, so the optional resolved-by line has to
            // add its own leading newline.
            content.append(Component.text("\n"))
                    .append(configManager.parse("<color:#3b82f6>" + configManager.getRawString("dialog.detail-created", "Created: ") + "</color>"))
                    .append(Component.text(formatter.format(report.getCreatedAt()), NamedTextColor.WHITE));

            // Shown only after someone has resolved the report; a null resolver adds nothing.
            if (report.getResolvedBy() != null) {
                content.append(Component.text("\n"))
                        .append(configManager.parse("<color:#3b82f6>" + configManager.getRawString("dialog.detail-resolved-by", "Resolved by: ") + "</color>"))
                        .append(Component.text(report.getResolvedBy(), NamedTextColor.GRAY));
            }

            // Builds a one-off dialog from an empty registry entry: the base (title and body) is
            // set first, then the type that carries the buttons.
            Dialog dialog = Dialog.create(factory -> {
                DialogRegistryEntry.Builder builder = factory.empty();

                // The title comes from a configurable message with two placeholders: a bug report
                // with id 42 fills type as "Bug" and id as "42".
                DialogBase dialogBase = DialogBase.builder(
                        configManager.getMessage(
                                "dialog.detail-title",
                                ConfigManager.placeholder("type", isBug ? "Bug" : "Report"),
                                ConfigManager.placeholder("id", String.valueOf(report.getId()))
                        ).decorate(TextDecoration.BOLD)
                ).body(List.of(
                        DialogBody.plainMessage(content.build())
                )).build();

                builder.base(dialogBase);

                // Every button callback is registered for ten minutes; clicks after that no longer
                // reach these handlers.
                ClickCallback.Options callbackOptions = ClickCallback.Options.builder().lifetime(Duration.ofMinutes(10)).build();

                // Buttons are laid out in the order they are added: accept and deny, then
                // teleport, then close.
                List<ActionButton> buttons = new ArrayList<>();

                // Status action buttons (only for OPEN reports)
                if (report.getStatus() == ReportStatus.OPEN) {
                    // The third argument of `ActionButton.create` is the button width; the label
                    // comes from config with no fallback text.
                    buttons.add(ActionButton.create(
                            configManager.parse(configManager.getRawString("dialog.detail-accept")),
                            null,
                            150,
                            DialogAction.customClick((response, audience) -> {
                                // Only a player audience can act; the player's name is passed to
                                // `changeStatus` as the one making the change.
                                if (audience instanceof Player p) {
                                    UUID actorUuid = p.getUniqueId();
                                    String actorName = p.getName();
                                    reportManager.changeStatus(report.getId(), ReportStatus.ACCEPTED, actorName)
                                            .whenCompleteAsync((success, statusError) -> {
                                                Player currentActor = Bukkit.getPlayer(actorUuid);
                                                if (currentActor == null) return;
                                                // `Boolean.TRUE.equals` also treats a null result as
                                                // failure. On an error or a false result the actor
                                                // gets no message.
                                                if (statusError == null && Boolean.TRUE.equals(success)) {
                                                    currentActor.sendMessage(configManager.parse("<green>Report marked as accepted."));
                                                }
                                            }, plugin.getMainThreadExecutor());
                                }
                            }, callbackOptions)));
                    // Mirrors the accept button, but sets DENIED and sends the red confirmation.
                    buttons.add(ActionButton.create(
                            configManager.parse(configManager.getRawString("dialog.detail-deny")),
                            null,
                            151,
                            DialogAction.customClick((response, audience) -> {
                                if (audience instanceof Player p) {
                                    UUID actorUuid = p.getUniqueId();
                                    String actorName = p.getName();
                                    reportManager.changeStatus(report.getId(), ReportStatus.DENIED, actorName)
                                            .whenCompleteAsync((success, statusError) -> {
                                                Player currentActor = Bukkit.getPlayer(actorUuid);
                                                if (currentActor == null) return;
                                                if (statusError == null && Boolean.TRUE.equals(success)) {
                                                    currentActor.sendMessage(configManager.parse("<red>Report marked as denied."));
                                                }
                                            }, plugin.getMainThreadExecutor());
                                }
                            }, callbackOptions)));
                }

                // Teleport to location button (if location exists)
                if (report.getLocation() != null && !report.getLocation().isEmpty()) {
                    // The permission is checked against the viewer while the dialog is built, so a
                    // viewer without it never sees the button.
                    if (currentStaff.hasPermission("advancedreports.teleport")) {
                        buttons.add(ActionButton.create(
                                configManager.parse(configManager.getRawString("dialog.detail-teleport-loc")),
                                null,
                                152,
                                DialogAction.customClick((response, audience) -> {
                                    if (audience instanceof Player p) {
                                        try {
                                            // The location string is parsed again at click time. A
                                            // value such as "world,0.5,70,0.5,90" gives yaw 90,
                                            // and pitch falls back to 0 because there is no sixth
                                            // part.
                                            String[] locParts = report.getLocation().split(",");
                                            if (locParts.length >= 4) {
                                                // A world name that is not loaded yields the
                                                // world-not-found message, and no teleport is
                                                // attempted.
                                                World w = Bukkit.getWorld(locParts[0]);
                                                if (w != null) {
                                                    double x = Double.parseDouble(locParts[1]);
                                                    double y = Double.parseDouble(locParts[2]);
                                                    double z = Double.parseDouble(locParts[3]);
                                                    float yaw = locParts.length >= 5 ? Float.parseFloat(locParts[4]) : 0;
                                                    float pitch = locParts.length >= 6 ? Float.parseFloat(locParts[5]) : 0;
                                                    Location loc = new Location(w, x, y, z, yaw, pitch);
                                                    UUID actorUuid = p.getUniqueId();
                                                    // The teleport completes later. Its result is
                                                    // reported after returning to the main thread, with
                                                    // the success message only when it returned true and
                                                    // no error occurred.
                                                    p.teleportAsync(loc).whenCompleteAsync((success, teleportError) -> {
                                                        Player currentActor = Bukkit.getPlayer(actorUuid);
                                                        if (currentActor == null) return;
                                                        if (teleportError == null && Boolean.TRUE.equals(success)) {
                                                            currentActor.sendMessage(configManager.parse(configManager.getRawString("dialog.detail-teleport-success")));
                                                        } else {
                                                            currentActor.sendMessage(configManager.parse(configManager.getRawString("dialog.detail-teleport-fail")));
                                                        }
                                                    }, plugin.getMainThreadExecutor());
                                                } else {
                                                    p.sendMessage(configManager.parse(configManager.getRawString("dialog.detail-world-not-found")));
                                                }
                                            } else {
                                                p.sendMessage(configManager.parse(configManager.getRawString("dialog.detail-invalid-loc")));
                                            }
                                        } catch (Exception e) {
                                            p.sendMessage(configManager.parse(configManager.getRawString("dialog.detail-invalid-loc")));
                                        }
                                    }
                                }, callbackOptions)));
                    }

                }

                // The close button's callback does nothing; it needs no server-side work.
                buttons.add(ActionButton.create(
                        configManager.parse(configManager.getRawString("dialog.detail-close")),
                        null,
                        153,
                        DialogAction.customClick((response, audience) -> {}, callbackOptions)));

                builder.type(DialogType.multiAction(buttons).build());
            });

            // Runs on the main thread via the executor passed below, after the dialog has been
            // fully built.
            currentStaff.showDialog(dialog);
        }, plugin.getMainThreadExecutor());
    }

    /**
     * An exhaustive switch over the four statuses with no default, so adding a new `ReportStatus`
     * constant makes this method fail to compile until a colour is given for it.
     */
    private TextColor getStatusColor(ReportStatus status) {
        return switch (status) {
            case OPEN -> WARNING;
            case ACCEPTED -> SUCCESS;
            case DENIED -> DANGER;
            case RESOLVED -> INFO;
        };
    }
}

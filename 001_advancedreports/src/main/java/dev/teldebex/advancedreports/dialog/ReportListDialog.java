/*
 * Shows staff a paged list of open reports, or only open bug reports, in a multi-action dialog,
 * ten entries per page, with a text field for a report id. `open` picks the query from `bugsOnly`
 * and the bug-report module's display mode and waits on it. Back on the main-thread executor, it
 * clamps the requested page and renders that slice of the result. The view button parses the
 * entered id and passes it to `ReportDetailDialog.open`. The previous, next and refresh buttons
 * call `open` again with an adjusted page, so each one runs a fresh query and gets a fresh page
 * count.
 */
package dev.teldebex.advancedreports.dialog;

import dev.teldebex.advancedreports.AdvancedReports;
import dev.teldebex.advancedreports.config.ConfigManager;
import dev.teldebex.advancedreports.manager.ReportManager;
import dev.teldebex.advancedreports.model.Report;
import dev.teldebex.advancedreports.model.ReportType;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Paginated dialog showing open reports.
 */
public class ReportListDialog {

    private final AdvancedReports plugin;
    private final ReportManager reportManager;
    private final ConfigManager configManager;
    /**
     * Receives the player and the parsed id when the view button is clicked.
     */
    private final ReportDetailDialog detailDialog;

    /**
     * Page size: for example, 25 open reports make three pages holding 10, 10 and 5 entries.
     */
    private static final int PER_PAGE = 10;

    /**
     * Colours for ids and targets, separators and timestamps, reporter names, and reasons.
     */
    private static final TextColor PRIMARY = TextColor.color(0x6366F1);
    private static final TextColor SECONDARY = TextColor.color(0xA855F7);
    private static final TextColor MUTED = TextColor.color(0x9CA3AF);
    private static final TextColor INFO = TextColor.color(0x3B82F6);
    private static final TextColor WARNING = TextColor.color(0xEAB308);

    public ReportListDialog(AdvancedReports plugin, ReportManager reportManager, ConfigManager configManager, ReportDetailDialog detailDialog) {
        this.plugin = plugin;
        this.reportManager = reportManager;
        this.configManager = configManager;
        this.detailDialog = detailDialog;
    }

    /**
     * `page` is one-based and may be out of range; it is clamped once the result count is known.
     */
    public void open(Player staff, boolean bugsOnly, int page) {
        UUID staffUuid = staff.getUniqueId();
        YamlConfiguration bugConf = configManager.getModule("bug-report");
        // `merged` is true only when the bug-report module exists and its display-mode is
        // "MERGED", case-insensitive. A missing key counts as MERGED, but a missing module gives
        // false. The flag is ignored when `bugsOnly` is set.
        boolean merged = bugConf != null && "MERGED".equalsIgnoreCase(bugConf.getString("display-mode", "MERGED"));
        CompletableFuture<List<Report>> reportsFuture = bugsOnly
                ? reportManager.getOpenBugsAsync()
                : reportManager.getOpenReportsAsync(merged);

        // Continues on the main-thread executor, so the player lookup and `showDialog` run on the
        // server thread.
        reportsFuture.whenCompleteAsync((openReports, error) -> {
            Player currentStaff = Bukkit.getPlayer(staffUuid);
            // The staff member logged out while the query ran; nothing is shown.
            if (currentStaff == null) return;
            // A failed query (an exception or a null result) is logged and shown as an error; an
            // empty list shows the "no open reports" message. No dialog opens in either case.
            if (error != null || openReports == null) {
                if (error != null) plugin.getLogger().log(Level.WARNING, "Failed to load open reports", error);
                currentStaff.sendMessage(configManager.parse("<red>An error occurred."));
                return;
            }
            if (openReports.isEmpty()) {
                currentStaff.sendMessage(configManager.getMessage("no-open-reports"));
                return;
            }

            int totalOpen = openReports.size();
            // Because an empty result has already returned, `totalOpen` is at least 1, so
            // `maxPages` is at least 1: for example, 25 reports give ceil(2.5) = 3.
            int maxPages = (int) Math.ceil((double) totalOpen / PER_PAGE);
            int finalPageVal = page;
            // The lower bound is clamped before the upper bound; since `maxPages` is at least 1,
            // the result always lies in 1..`maxPages`. Page 0 becomes 1, and page 7 of 3 becomes
            // 3.
            if (finalPageVal < 1) finalPageVal = 1;
            if (finalPageVal > maxPages) finalPageVal = maxPages;

            // For page 3 of 25 reports, this gives indices 20 up to 25, which is the last five
            // reports.
            int startIndex = (finalPageVal - 1) * PER_PAGE;
            int endIndex = Math.min(startIndex + PER_PAGE, totalOpen);
            // `subList` is a view over the query result. `totalOpen` is always positive at this
            // point, so the slice branch is the one taken.
            List<Report> displayReports = totalOpen > 0 ? openReports.subList(startIndex, endIndex) : openReports;

            TextComponent.Builder bodyText = Component.text();
            bodyText.append(Component.text("\n"));

            // Each entry has a rule line, an id and summary line, a reporter and age line, and an
            // optional quoted excerpt of the details.
            for (int i = 0; i < displayReports.size(); i++) {
                Report report = displayReports.get(i);
                boolean isBug = report.getType() == ReportType.BUG_REPORT;


                // The same fixed rule line goes above every entry and once more after the last
                // one.
                bodyText.append(Component.text("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n", TextColor.color(0x374151)))
                        .append(Component.text(" #" + report.getId(), SECONDARY).decorate(TextDecoration.BOLD))
                        .append(Component.text(" | ", MUTED));

                // Bug entries show their category (stored as the reason) with a "[BUG]" prefix.
                // Other entries show the target, or the configured "N/A" label, then the reason.
                if (isBug) {
                    bodyText.append(Component.text("[BUG] " + report.getReason(), WARNING).decorate(TextDecoration.BOLD));
                } else {
                    bodyText.append(Component.text(report.getTargetName() != null ? report.getTargetName() : configManager.getRawString("dialog.list-na-target", "N/A"), SECONDARY).decorate(TextDecoration.BOLD))
                            .append(Component.text(" | ", MUTED))
                            .append(Component.text(report.getReason(), WARNING));
                }

                // The relative age comes from `Report.getTimeAgo`, not the absolute timestamp used
                // in the detail dialog.
                bodyText.append(Component.text("\n"))
                        .append(configManager.parse("<color:#9ca3af>   " + configManager.getRawString("dialog.list-by", "by ") + "</color>"))
                        .append(Component.text(report.getReporterName(), INFO))
                        .append(Component.text(" • ", MUTED))
                        .append(Component.text(report.getTimeAgo(), MUTED))
                        .append(Component.text("\n"));

                if (report.getDetails() != null && !report.getDetails().isEmpty()) {
                    // Details longer than 60 characters are cut to 57 plus "...", which is exactly
                    // 60. An 80-character text is shortened, but a 60-character one is shown in
                    // full.
                    String details = report.getDetails().length() > 60
                            ? report.getDetails().substring(0, 57) + "..."
                            : report.getDetails();
                    bodyText.append(Component.text("   \"" + details + "\"", NamedTextColor.GRAY))
                            .append(Component.text("\n"));
                }
            }

            // The closing rule after the last entry on the page.
            bodyText.append(Component.text("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n", TextColor.color(0x374151)));

            // The page indicator appears only when there is more than one page, for example "page
            // 2 of 3".
            if (maxPages > 1) {
                bodyText.append(Component.text("\n"))
                        .append(configManager.getMessage(
                                "dialog.list-page",
                                ConfigManager.placeholder("page", String.valueOf(finalPageVal)),
                                ConfigManager.placeholder("max", String.valueOf(maxPages))
                        ).color(MUTED))
                        .append(Component.text("\n"));
            }

            // An effectively final copy of the clamped page, because the button lambdas cannot
            // capture the reassigned `finalPageVal`.
            final int finalPage = finalPageVal;
            Dialog dialog = Dialog.create(factory -> {
                DialogRegistryEntry.Builder builder = factory.empty();

                // The title shows the total number of open reports, not the count on this page.
                // The text input named "report_id", capped at 10 characters, is what the view
                // button reads.
                DialogBase dialogBase = DialogBase.builder(
                        Component.text()
                                .append(configManager.parse(configManager.getRawString(bugsOnly ? "dialog.list-title-bugs" : "dialog.list-title-reports")).decorate(TextDecoration.BOLD))
                                .append(Component.text(" (" + totalOpen + ")", MUTED))
                                .build()
                ).body(List.of(
                        DialogBody.plainMessage(bodyText.build())
                )).inputs(List.of(
                        DialogInput.text("report_id", configManager.parse(configManager.getRawString("dialog.list-input-id"))).maxLength(10).build()
                )).build();

                builder.base(dialogBase);

                // Button callbacks expire after ten minutes; later clicks no longer reach them.
                ClickCallback.Options callbackOptions = ClickCallback.Options.builder().lifetime(Duration.ofMinutes(10)).build();

                List<ActionButton> buttons = new ArrayList<>();

                // Reads the id field when clicked: "  42 " is trimmed to 42 and opens that
                // report's detail dialog. Any id is accepted, not only ones listed on this page.
                buttons.add(ActionButton.create(
                        configManager.parse(configManager.getRawString("dialog.list-btn-view")),
                        null,
                        150,
                        DialogAction.customClick((response, audience) -> {
                            if (audience instanceof Player p) {
                                String reportIdStr = response.getText("report_id");
                                // A blank entry asks for an id; non-numeric text, or a number too
                                // large for an int, gives the invalid-id message.
                                if (reportIdStr != null && !reportIdStr.trim().isEmpty()) {
                                    try {
                                        int reportId = Integer.parseInt(reportIdStr.trim());
                                        detailDialog.open(p, reportId);
                                    } catch (NumberFormatException e) {
                                        p.sendMessage(configManager.parse("<red>Invalid ID. Please enter a number."));
                                    }
                                } else {
                                    p.sendMessage(configManager.parse("<red>Please enter an ID."));
                                }
                            }
                        }, callbackOptions)));
                // Shown only past the first page.
                if (finalPage > 1) {
                    buttons.add(ActionButton.create(
                            configManager.parse(configManager.getRawString("dialog.list-btn-prev")),
                            null,
                            101,
                            DialogAction.customClick((response, audience) -> {
                                if (audience instanceof Player p) {
                                    // Re-running `open` queries again, so if reports were closed
                                    // meanwhile, the lower page is clamped again against the new
                                    // count.
                                    open(p, bugsOnly, finalPage - 1);
                                }
                            }, callbackOptions)));
                }

                // Shown only before the last page.
                if (finalPage < maxPages) {
                    buttons.add(ActionButton.create(
                            configManager.parse(configManager.getRawString("dialog.list-btn-next")),
                            null,
                            102,
                            DialogAction.customClick((response, audience) -> {
                                if (audience instanceof Player p) {
                                    open(p, bugsOnly, finalPage + 1);
                                }
                            }, callbackOptions)));
                }

                // Refresh reloads the same page number; it is clamped again if the list has
                // shrunk.
                buttons.add(ActionButton.create(
                        configManager.parse(configManager.getRawString("dialog.list-btn-refresh")),
                        null,
                        103,
                        DialogAction.customClick((response, audience) -> {
                            if (audience instanceof Player p) {
                                open(p, bugsOnly, finalPage);
                            }
                        }, callbackOptions)));

                // The close button's callback does nothing; it needs no server-side work.
                buttons.add(ActionButton.create(
                        configManager.parse(configManager.getRawString("dialog.list-btn-close")),
                        null,
                        104,
                        DialogAction.customClick((response, audience) -> {}, callbackOptions)));

                // Button order is view, then the previous and next buttons when they apply, then
                // refresh and close.
                builder.type(DialogType.multiAction(buttons).build());
            });

            currentStaff.showDialog(dialog);
        }, plugin.getMainThreadExecutor());
    }
}

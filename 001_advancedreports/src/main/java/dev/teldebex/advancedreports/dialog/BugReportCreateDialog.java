/*
 * Builds and shows a single-page Paper dialog in which a player files a bug report by picking a
 * category, writing details and choosing whether to attach their position. The submit callback
 * reads the form back through the same input keys that define it: category, details and location.
 * A non-blank entry is handed to the report manager together with the configured server name.
 * Labels and texts come from config keys parsed through the config manager, and both buttons'
 * callbacks expire after ten minutes.
 */
package dev.teldebex.advancedreports.dialog;

import dev.teldebex.advancedreports.AdvancedReports;
import dev.teldebex.advancedreports.config.ConfigManager;
import dev.teldebex.advancedreports.manager.ReportManager;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.action.DialogActionCallback;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class BugReportCreateDialog {

    private final AdvancedReports plugin;
    private final ReportManager reportManager;
    private final ConfigManager configManager;

    private static final TextColor PRIMARY = TextColor.color(0x6366F1);
    private static final TextColor SECONDARY = TextColor.color(0xA855F7);
    private static final TextColor SUCCESS = TextColor.color(0x22C55E);
    private static final TextColor MUTED = TextColor.color(0x9CA3AF);

    public BugReportCreateDialog(AdvancedReports plugin, ReportManager reportManager, ConfigManager configManager) {
        this.plugin = plugin;
        this.reportManager = reportManager;
        this.configManager = configManager;
    }

    /**
     * The dialog is rebuilt from current config on every call, so category and text changes apply
     * the next time it opens.
     */
    public void openBugReportSelection(Player reporter) {
        YamlConfiguration bugConf = configManager.getModule("bug-report");
        List<String> rawCategories = bugConf != null ? bugConf.getStringList("categories") : List.of();
        // Categories come from the bug-report module. When that module is missing or its list is
        // empty, a single Other category is offered, so the choice input is never empty.
        List<String> categories = rawCategories.isEmpty() ? List.of("Other") : rawCategories;

        Dialog dialog = Dialog.create(factory -> {
            DialogRegistryEntry.Builder builder = factory.empty();

            List<SingleOptionDialogInput.OptionEntry> entries = new ArrayList<>();
            for (int i = 0; i < categories.size(); i++) {
                String cat = categories.get(i);
                // Each category's text serves as both option id and label, and only the first one
                // (i == 0) starts selected.
                entries.add(SingleOptionDialogInput.OptionEntry.create(cat, Component.text(cat), i == 0));
            }

            DialogBase dialogBase = DialogBase.builder(configManager.parse(configManager.getRawString("dialog.bug-title")).decorate(TextDecoration.BOLD))
                    .body(List.of(DialogBody.plainMessage(configManager.parse(configManager.getRawString("dialog.bug-desc")))))
                    .inputs(List.of(
                            DialogInput.singleOption("category", configManager.parse(configManager.getRawString("dialog.bug-category")), entries).build(),
                            DialogInput.text("details", configManager.parse(configManager.getRawString("dialog.bug-details"))).maxLength(configManager.getMaxDetailLength()).build(),
                            DialogInput.singleOption("location", configManager.parse(configManager.getRawString("dialog.location-input")), List.of(
                                            SingleOptionDialogInput.OptionEntry.create("yes", configManager.parse(configManager.getRawString("dialog.bug-loc-yes")), true),
                                            SingleOptionDialogInput.OptionEntry.create("no", configManager.parse(configManager.getRawString("dialog.bug-loc-no")), false)
                                    )).build()
                    ))
                    .build();

            builder.base(dialogBase);

            // Clicks on either button run their callback only within ten minutes of the dialog
            // being built.
            ClickCallback.Options callbackOptions = ClickCallback.Options.builder().lifetime(Duration.ofMinutes(10)).build();

            DialogActionCallback submitCallback = (response, audience) -> {
                if (audience instanceof Player p) {
                    String category = response.getText("category");
                    String details = response.getText("details");

                    // Blank details, for example only spaces, stop the submission with a message,
                    // and no report is created.
                    if (details == null || details.trim().isEmpty()) {
                        p.sendMessage(configManager.parse(configManager.getRawString("dialog.bug-details-required")));
                        return;
                    }

                    String locationStr = null;
                    // The position is captured only when the player kept the preselected yes
                    // option. It is read at submit time, not when the dialog opened.
                    if ("yes".equals(response.getText("location"))) {
                        Location l = p.getLocation();
                        // The format is world,blockX,blockY,blockZ,yaw,pitch, for example
                        // world,120,64,-35,90.0,12.5, with integer block coordinates and float
                        // angles.
                        locationStr = l.getWorld().getName() + "," + l.getBlockX() + "," + l.getBlockY() + "," + l.getBlockZ() + "," + l.getYaw() + "," + l.getPitch();
                    }

                    // locationStr stays null when the player chose no.
                    reportManager.createBugReport(p.getUniqueId(), p.getName(), category, details, locationStr, configManager.getServerName());
                }
            };

            DialogActionCallback cancelCallback = (response, audience) -> {
                // Cancelling only sends a message, and nothing is stored.
                if (audience instanceof Player p) p.sendMessage(configManager.getRawMessage("dialog.cancelled", ConfigManager.placeholder("none", "")));
            };

            // Submit is 150 wide and listed before the 100-wide cancel button in the multi-action
            // layout.
            ActionButton submitButton = ActionButton.create(
                    configManager.parse(configManager.getRawString("dialog.submit-button")).color(SUCCESS).decorate(TextDecoration.BOLD),
                    null, 150, DialogAction.customClick(submitCallback, callbackOptions)
            );

            ActionButton cancelButton = ActionButton.create(
                    configManager.parse(configManager.getRawString("dialog.cancel-button")).color(MUTED),
                    null, 100, DialogAction.customClick(cancelCallback, callbackOptions)
            );

            builder.type(DialogType.multiAction(List.of(submitButton, cancelButton)).build());
        });

        reporter.showDialog(dialog);
    }
}

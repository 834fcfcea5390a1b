/*
 * Drives a two-step Paper dialog for reporting another player. openReasonSelection shows one
 * button per configured reason, and clicking one opens openDetailsSelection for the clicking
 * player with the same target and that reason key. The second step collects free-text details and,
 * if the reason asks for it, whether to attach the player's position. Submitting hands the report
 * to the report manager with the reason's display name and the configured server name, while
 * cancel in either step only sends a message. Every button callback is registered with a
 * ten-minute lifetime.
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
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class ReportCreateDialog {

    private final AdvancedReports plugin;
    private final ReportManager reportManager;
    private final ConfigManager configManager;

    private static final TextColor PRIMARY = TextColor.color(0x6366F1);
    private static final TextColor SECONDARY = TextColor.color(0xA855F7);
    private static final TextColor SUCCESS = TextColor.color(0x22C55E);
    private static final TextColor MUTED = TextColor.color(0x9CA3AF);

    public ReportCreateDialog(AdvancedReports plugin, ReportManager reportManager, ConfigManager configManager) {
        this.plugin = plugin;
        this.reportManager = reportManager;
        this.configManager = configManager;
    }

    public void openReasonSelection(Player reporter, UUID targetUuid, String targetName) {
        Set<String> reasonKeys = configManager.getReasonKeys();
        // With no configured reasons there would be no reason buttons, so the reporter gets a
        // message, the problem is logged as severe and no dialog opens.
        if (reasonKeys.isEmpty()) {
            reporter.sendMessage(configManager.getMessage("no-report-reasons-configured"));
            plugin.getLogger().severe("Cannot open the report dialog because reports.reasons is empty.");
            return;
        }

        // The buttons follow this list, so their order is the iteration order of the set returned
        // by getReasonKeys.
        List<String> keysList = new ArrayList<>(reasonKeys);

        Dialog dialog = Dialog.create(factory -> {
            DialogRegistryEntry.Builder builder = factory.empty();

            // The step-one description fills the target placeholder with the name passed in.
            DialogBase dialogBase = DialogBase.builder(configManager.parse(configManager.getRawString("dialog.create-title")).decorate(TextDecoration.BOLD))
                    .body(List.of(DialogBody.plainMessage(configManager.getMessage("dialog.create-step1-desc",ConfigManager.placeholder("target", targetName)))))
                    .build();

            builder.base(dialogBase);

            ClickCallback.Options callbackOptions = ClickCallback.Options.builder().lifetime(Duration.ofMinutes(10)).build();
            List<ActionButton> buttons = new ArrayList<>();

            int reasonButtonWidth = 180;
            // Each button's lambda captures its own key, so a click opens step two for exactly
            // that reason. The player passed on is whoever clicked, not the reporter captured
            // here.
            for (String key : keysList) {
                String displayName = configManager.getReasonDisplayName(key);
                buttons.add( ActionButton.create(
                Component.text(displayName, SECONDARY), null, reasonButtonWidth,
                DialogAction.customClick((response, audience) -> {
                if (audience instanceof Player p) openDetailsSelection(p, targetUuid, targetName, key);
                }, callbackOptions)
                ));
            }

            // Cancel is added after the reason buttons so it comes last, and it is 150 wide
            // against 180 for the reason buttons.
            ActionButton cancelButton = ActionButton.create(
                    configManager.parse(configManager.getRawString("dialog.cancel-button")), null, 150,
                    DialogAction.customClick((response, audience) -> {
                        audience.sendMessage(configManager.parse(configManager.getRawString("dialog.cancelled")));
                    }, callbackOptions)
            );

            buttons.add(cancelButton);
            builder.type(DialogType.multiAction(buttons).build());
        });

        reporter.showDialog(dialog);
    }

    /**
     * Step two is normally reached from a reason button, but it can be called directly with any
     * reason key, which the config manager resolves to a display name and a location flag.
     */
    public void openDetailsSelection(Player reporter, UUID targetUuid, String targetName, String reasonKey) {
        // Both values are looked up once when the dialog is built, and the submit callback reuses
        // them. A config change after the dialog is shown therefore does not affect that dialog.
        boolean requestLocation = configManager.isRequestLocation(reasonKey);
        String displayName = configManager.getReasonDisplayName(reasonKey);

        Dialog dialog = Dialog.create(factory -> {
            DialogRegistryEntry.Builder builder = factory.empty();

            DialogBase.Builder dialogBase = DialogBase.builder(configManager.parse(configManager.getRawString("dialog.create-step2-title")).decorate(TextDecoration.BOLD))
                    .body(List.of(DialogBody.plainMessage(configManager.getMessage("dialog.create-step2-desc",ConfigManager.placeholder("reason", displayName)))));

            List<DialogInput> inputs = new ArrayList<>();
            inputs.add(DialogInput.text("details", configManager.parse(configManager.getRawString("dialog.details-input")))
            .maxLength(configManager.getMaxDetailLength()).build());

            // The location choice is added only for reasons that request it, with yes preselected.
            if (requestLocation) {
                inputs.add(DialogInput.singleOption("location", configManager.parse(configManager.getRawString("dialog.location-input")), List.of(
                                        SingleOptionDialogInput.OptionEntry.create("yes", configManager.parse(configManager.getRawString("dialog.bug-loc-yes")), true),
                                        SingleOptionDialogInput.OptionEntry.create("no", configManager.parse(configManager.getRawString("dialog.bug-loc-no")), false)
                                ))
                        .build());
            }

            dialogBase.inputs(inputs);
            builder.base(dialogBase.build());

            ClickCallback.Options callbackOptions = ClickCallback.Options.builder().lifetime(Duration.ofMinutes(10)).build();

            DialogActionCallback submitCallback = (response, audience) -> {
                if (audience instanceof Player p) {
                    String details = response.getText("details");
                    // Unlike bug reports, empty details are accepted here, and a missing value
                    // becomes an empty string.
                    if (details == null) details = "";

                    String locationStr = null;
                    // The location input is read only when it was added, since the same captured
                    // flag controls both.
                    if (requestLocation) {
                        String locChoice = response.getText("location");
                        if ("yes".equals(locChoice)) {
                            Location l = p.getLocation();
                            // This uses the same world,blockX,blockY,blockZ,yaw,pitch format as
                            // bug reports, for example world,-8,70,240,180.0,0.0.
                            locationStr = l.getWorld().getName() + "," + l.getBlockX() + "," +
                                    l.getBlockY() + "," + l.getBlockZ() + "," +
                                    l.getYaw() + "," + l.getPitch();
                        }
                    }

                    // The manager receives the reason's display name rather than its config key.
                    reportManager.createPlayerReport(p.getUniqueId(), p.getName(), targetUuid, targetName, displayName, details, locationStr, configManager.getServerName());
                }
            };

            // Submit is 150 wide and listed before the 100-wide cancel button.
            ActionButton submitButton = ActionButton.create(
                    configManager.parse(configManager.getRawString("dialog.submit-button")), null, 150,
                    DialogAction.customClick(submitCallback, callbackOptions)
            );

            ActionButton cancelButton = ActionButton.create(
                    configManager.parse(configManager.getRawString("dialog.cancel-button")), null, 100,
                    DialogAction.customClick((response, audience) -> {
                        audience.sendMessage(configManager.parse(configManager.getRawString("dialog.cancelled")));
                    }, callbackOptions)
            );

            builder.type(DialogType.multiAction(List.of(submitButton, cancelButton)).build());
        });

        reporter.showDialog(dialog);
    }
}

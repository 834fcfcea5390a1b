// Stand-in for the Paper server API (not the real server): only what the plug-ins call.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.List;

public record DialogType(List<ActionButton> buttons) {
    public static Builder multiAction(List<ActionButton> buttons) {
        return new Builder(List.copyOf(buttons));
    }

    public record Builder(List<ActionButton> buttons) {
        public DialogType build() {
            return new DialogType(buttons);
        }
    }
}

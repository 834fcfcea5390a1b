// Stand-in for the Paper server API (not the real server): only what the plug-ins call.
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;

import net.kyori.adventure.text.Component;

/** A text input (options null, maxLength set) or a single-option input (options set). */
public record DialogInput(String key, Component label, int maxLength, List<SingleOptionDialogInput.OptionEntry> options) {
    public static Builder text(String key, Component label) {
        return new Builder(key, label, null);
    }

    public static Builder singleOption(String key, Component label, List<SingleOptionDialogInput.OptionEntry> entries) {
        return new Builder(key, label, List.copyOf(entries));
    }

    public static final class Builder {
        private final String key;
        private final Component label;
        private final List<SingleOptionDialogInput.OptionEntry> options;
        private int maxLength = 32;

        private Builder(String key, Component label, List<SingleOptionDialogInput.OptionEntry> options) {
            this.key = key;
            this.label = label;
            this.options = options;
        }

        public Builder maxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public DialogInput build() {
            return new DialogInput(key, label, maxLength, options);
        }
    }
}

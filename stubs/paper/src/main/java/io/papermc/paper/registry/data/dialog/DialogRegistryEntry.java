// Stand-in for the Paper server API (not the real server): only what the plug-ins call.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.type.DialogType;

/**
 * Builder here is a concrete class with its own build(); in Paper, Builder is an interface the
 * server implements.
 */
public interface DialogRegistryEntry {
    final class Builder {
        private DialogBase base;
        private DialogType type;

        public Builder base(DialogBase base) {
            this.base = base;
            return this;
        }

        public Builder type(DialogType type) {
            this.type = type;
            return this;
        }

        public Dialog build() {
            DialogBase builtBase = base;
            DialogType builtType = type;
            if (builtBase == null || builtType == null) {
                throw new IllegalStateException("A dialog needs a base and a type");
            }
            return new Dialog() {
                @Override
                public DialogBase base() {
                    return builtBase;
                }

                @Override
                public DialogType type() {
                    return builtType;
                }
            };
        }
    }
}

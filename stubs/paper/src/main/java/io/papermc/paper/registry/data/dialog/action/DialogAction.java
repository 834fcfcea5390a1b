// Stand-in for the Paper server API (not the real server): only what the plug-ins call.
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.text.event.ClickCallback;

public interface DialogAction {
    static CustomClickAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new CustomClickAction(callback, options);
    }

    record CustomClickAction(DialogActionCallback callback, ClickCallback.Options options) implements DialogAction {
    }
}

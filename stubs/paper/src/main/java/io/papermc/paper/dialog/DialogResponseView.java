// Stand-in for the Paper server API (not the real server): only what the plug-ins call.
package io.papermc.paper.dialog;

public interface DialogResponseView {
    /** The text of a text input, or the id of the chosen option; null for an unknown key. */
    String getText(String key);
}

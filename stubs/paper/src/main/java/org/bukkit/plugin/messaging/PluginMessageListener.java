// Stand-in for the Paper server API (not the real server): only what the plug-ins call.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public interface PluginMessageListener {
    void onPluginMessageReceived(@NotNull String channel, @NotNull Player player, @NotNull byte[] message);
}

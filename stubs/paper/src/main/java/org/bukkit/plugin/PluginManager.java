// Stand-in for the Paper server API (not the real server): only what the plug-ins call.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
}

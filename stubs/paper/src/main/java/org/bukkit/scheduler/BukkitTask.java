// Stand-in for the Paper server API (not the real server): only what the plug-ins call.
package org.bukkit.scheduler;

public interface BukkitTask {
}

// Stand-in for the Paper server API (not the real server): only what the plug-ins call.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public interface Player extends CommandSender {
    UUID getUniqueId();

    Location getLocation();

    CompletableFuture<Boolean> teleportAsync(Location location);

    void sendPluginMessage(Plugin source, String channel, byte[] message);
}

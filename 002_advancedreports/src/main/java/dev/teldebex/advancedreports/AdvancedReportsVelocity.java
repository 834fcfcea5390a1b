/*
 * Relays messages on the advancedreports:notify channel from one backend server to every other
 * backend server that has players. At proxy start it registers the channel and starts bStats
 * metrics. After that, each message a server sends on that channel is consumed at the proxy and
 * resent unchanged.
 */
package dev.teldebex.advancedreports;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import org.bstats.velocity.Metrics;

import org.slf4j.Logger;

@Plugin(
        id = "advancedreports-velocity",
        name = "AdvancedReports Velocity",
        version = "1.1.0",
        description = "Forwards AdvancedReports plugin messages across all servers",
        authors = {"plugin-author"}
)
public class AdvancedReportsVelocity {

    private final ProxyServer server;
    private final Logger logger;
    private final Metrics.Factory metricsFactory;
    // Both the registration and the filter in onPluginMessage use this one identifier.
    private static final MinecraftChannelIdentifier CHANNEL = MinecraftChannelIdentifier.from("advancedreports:notify");

    @Inject
    public AdvancedReportsVelocity(ProxyServer server, Logger logger, Metrics.Factory metricsFactory) {
        this.server = server;
        this.logger = logger;
        this.metricsFactory = metricsFactory;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // Register channel
        server.getChannelRegistrar().register(CHANNEL);

        int pluginId = 32286;
        metricsFactory.make(this, pluginId);

        logger.info("AdvancedReports Velocity loaded! Listening on channel: " + CHANNEL.getId());
    }

    // Messages from a player connection, rather than a backend server, return before a result is
    // set, so the proxy handles them as it would by default.
    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        // 1. Check Channel
        if (!event.getIdentifier().equals(CHANNEL)) return;

        // 2. Ensure source is a server
        if (!(event.getSource() instanceof ServerConnection sourceServer)) return;

        // 3. Stop the message from going to players
        event.setResult(PluginMessageEvent.ForwardResult.handled());
        // The same byte array is sent to each target.
        byte[] data = event.getData();

        // 4. Broadcast to all OTHER servers
        int forwardedCount = 0;
        // Example: with servers A, B and C, where A sends and C has no players, only B receives it
        // and forwardedCount ends at 1.
        for (RegisteredServer targetServer : server.getAllServers()) {
            // Skip the server that sent the message
            if (targetServer.getServerInfo().getName().equals(sourceServer.getServerInfo().getName())) continue;

            // Skip if empty
            if (targetServer.getPlayersConnected().isEmpty()) continue;

            // Send the message
            targetServer.sendPluginMessage(CHANNEL, data);
            forwardedCount++;
        }

        // Shown only when debug logging is enabled.
        logger.debug("Forwarded report notification to " + forwardedCount + " servers.");
    }
}

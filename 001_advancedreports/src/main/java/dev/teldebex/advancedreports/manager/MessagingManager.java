/*
 * Relays new-report and status-change events to other servers and acts on events received from
 * them. The constructor reads the multi-server module once to pick the transport. One choice sends
 * plugin messages through an online player's connection; the other uses Redis publish plus a
 * subscriber loop on a worker thread. Both use one channel name. Events received from either path
 * lead to the report being loaded and local staff being notified on the main thread, and shutdown
 * stops the Redis side.
 */
package dev.teldebex.advancedreports.manager;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import dev.teldebex.advancedreports.AdvancedReports;
import dev.teldebex.advancedreports.config.ConfigManager;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.jetbrains.annotations.NotNull;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisPubSub;

public class MessagingManager implements PluginMessageListener {

    /**
     * Used both as the plugin message channel and as the Redis pub/sub channel.
     */
    private static final String CHANNEL = "advancedreports:notify";
    
    private final AdvancedReports plugin;
    private final ReportManager reportManager;
    private final boolean enabled;
    private final String messagingType;
    private final Logger logger;
    
    /**
     * Set only for REDIS; jedisPubSub is replaced on each subscribe attempt, so shutdown reaches
     * the current one.
     */
    private JedisPool jedisPool;
    private JedisPubSub jedisPubSub;

    public MessagingManager(AdvancedReports plugin, ConfigManager configManager, ReportManager reportManager) {
        this.plugin = plugin;
        this.reportManager = reportManager;
        this.logger = plugin.getLogger();
        
        YamlConfiguration multiServer = configManager.getModule("multi-server");
        // The type is uppercased, so "redis" in the config works; a missing or disabled module
        // gives NONE.
        this.messagingType = (multiServer != null && multiServer.getBoolean("enabled", false))
            ? multiServer.getString("messaging.type", "NONE").toUpperCase()
            : "NONE";
        // Any type but NONE counts as enabled, though only PLUGIN_MESSAGE and REDIS have code
        // paths; other values send and receive nothing.
        this.enabled = !messagingType.equals("NONE");

        if (messagingType.equals("PLUGIN_MESSAGE")) {
            plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL);
            plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, CHANNEL, this);
        } else if (messagingType.equals("REDIS")) {
            // multiServer is non-null here, because the type can only be REDIS when the module was
            // found.
            String host = multiServer.getString("messaging.redis.host", "localhost");
            int port = multiServer.getInt("messaging.redis.port", 6379);
            String password = multiServer.getString("messaging.redis.password", "");

            if (password.isEmpty()) {
                jedisPool = new JedisPool(host, port);
            } else {
                // With a password, the pool uses default pool settings and a 2000 ms timeout.
                jedisPool = new JedisPool(new JedisPoolConfig(), host, port, 2000, password);
            }

            // The subscriber blocks, so it runs on the async executor and holds one of its threads
            // until shutdown.
            plugin.getAsyncExecutor().execute(this::subscribeRedis);
        }
    }

    private void subscribeRedis() {
        // subscribe() blocks until the connection drops; reconnect until the pool is closed
        while (enabled && jedisPool != null && !jedisPool.isClosed()) {
            try (Jedis jedis = jedisPool.getResource()) {
                // A fresh listener is made for each attempt; messages on other channels are
                // ignored.
                jedisPubSub = new JedisPubSub() {
                    @Override
                    public void onMessage(String channel, String message) {
                        if (channel.equals(CHANNEL)) {
                            handleMessage(message);
                        }
                    }
                };
                jedis.subscribe(jedisPubSub, CHANNEL);
            } catch (Exception e) {
                // Failures while the pool is still open wait 5 seconds before retrying; once the
                // pool is closed, the loop condition ends the thread without waiting.
                if (enabled && jedisPool != null && !jedisPool.isClosed()) {
                    logger.warning("Lost connection to Redis! Reconnecting in 5 seconds...");
                    // An interrupt during the wait restores the interrupt flag and leaves the
                    // loop.
                    try { Thread.sleep(5000); } catch (InterruptedException ex) { 
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
    }

    public void shutdown() {
        // The pool closes first, so the worker that unsubscribe() returns from subscribe() finds
        // it closed and stops instead of subscribing again.
        if (jedisPool != null) {
            try { jedisPool.close(); } catch (Exception ignored) {}
        }
        if (jedisPubSub != null && jedisPubSub.isSubscribed()) {
            try { jedisPubSub.unsubscribe(); } catch (Exception ignored) {}
        }
    }

    public void broadcastNewReport(int reportId) {
        if (!enabled) return;

        if (messagingType.equals("PLUGIN_MESSAGE")) {
            // Sent from the main thread; with nobody online the event is dropped, not queued.
            plugin.getMainThreadExecutor().execute(() -> {
                // Plugin messages are sent through a player's connection
                Player anyPlayer = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
                if (anyPlayer == null) return;

                ByteArrayDataOutput out = ByteStreams.newDataOutput();
                // Written as a UTF subchannel name followed by the report id, the order in which
                // onPluginMessageReceived reads them back.
                out.writeUTF("NewReport");
                out.writeInt(reportId);
                anyPlayer.sendPluginMessage(plugin, CHANNEL, out.toByteArray());
            });
        } else if (messagingType.equals("REDIS")) {
            // Publishing runs on the async executor, which keeps the Redis round trip off the
            // calling thread; report 7 publishes "NewReport:7".
            plugin.getAsyncExecutor().execute(() -> publishRedis("NewReport:" + reportId));
        }
    }

    public void broadcastStatusUpdate(int reportId, String staffName, String newStatus) {
        if (!enabled) return;

        if (messagingType.equals("PLUGIN_MESSAGE")) {
            plugin.getMainThreadExecutor().execute(() -> {
                Player anyPlayer = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
                if (anyPlayer == null) return;

                ByteArrayDataOutput out = ByteStreams.newDataOutput();
                // The write order here (name, id, staff name, status) must match the reads in
                // onPluginMessageReceived.
                out.writeUTF("StatusUpdate");
                out.writeInt(reportId);
                out.writeUTF(staffName);
                out.writeUTF(newStatus);
                anyPlayer.sendPluginMessage(plugin, CHANNEL, out.toByteArray());
            });
        } else if (messagingType.equals("REDIS")) {
            plugin.getAsyncExecutor().execute(() -> publishRedis("StatusUpdate:" + reportId + ":" + staffName + ":" + newStatus));
        }
    }

    private void publishRedis(String message) {
        if (jedisPool != null && !jedisPool.isClosed()) {
            try (Jedis jedis = jedisPool.getResource()) {
                jedis.publish(CHANNEL, message);
            } catch (Exception e) {
                // Only a warning is logged; the event is lost and not retried.
                logger.warning("Failed to publish to Redis!");
            }
        }
    }

    @Override
    public void onPluginMessageReceived(@NotNull String channel, @NotNull Player player, @NotNull byte[] message) {
        if (!channel.equals(CHANNEL)) return;

        ByteArrayDataInput in = ByteStreams.newDataInput(message);
        // The first UTF string names the event; names other than the two handled below are
        // ignored.
        String subchannel = in.readUTF();

        if (subchannel.equals("NewReport")) {
            int reportId = in.readInt();
            loadAndNotifyNewReport(reportId);
        } else if (subchannel.equals("StatusUpdate")) {
            int reportId = in.readInt();
            String staffName = in.readUTF();
            String newStatus = in.readUTF();
            loadAndNotifyStatusUpdate(reportId, staffName, newStatus);
        }
    }

    // Redis messages have the form "Type:reportId[:staffName:newStatus]"
    private void handleMessage(String message) {
        // The limit of 4 keeps any further colons inside the status part;
        // "StatusUpdate:12:Alex:CLOSED" splits into four parts, and "NewReport:7" splits into two.
        String[] parts = message.split(":", 4);
        if (parts.length < 2) return;

        try {
            // A non-numeric id lands in the catch and the message is dropped; a StatusUpdate with
            // fewer than four parts is also dropped.
            int reportId = Integer.parseInt(parts[1]);
            if (parts[0].equals("NewReport")) {
                loadAndNotifyNewReport(reportId);
            } else if (parts[0].equals("StatusUpdate") && parts.length >= 4) {
                loadAndNotifyStatusUpdate(reportId, parts[2], parts[3]);
            }
        } catch (NumberFormatException ignored) {}
    }

    private void loadAndNotifyNewReport(int reportId) {
        // Called on whichever thread delivered the message; the callback moves to the main thread,
        // and an error or an empty result notifies nobody.
        reportManager.getReportAsync(reportId).whenCompleteAsync((report, ex) -> {
            if (ex == null && report != null) {
                report.ifPresent(reportManager::notifyStaffLocal);
            }
        }, plugin.getMainThreadExecutor());
    }

    private void loadAndNotifyStatusUpdate(int reportId, String staffName, String newStatus) {
        reportManager.getReportAsync(reportId).whenCompleteAsync((report, ex) -> {
            if (ex == null && report != null) {
                report.ifPresent(value -> reportManager.notifyStaffUpdateLocal(value, staffName, newStatus));
            }
        }, plugin.getMainThreadExecutor());
    }
}

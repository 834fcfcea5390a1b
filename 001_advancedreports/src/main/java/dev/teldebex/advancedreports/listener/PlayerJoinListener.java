/*
 * When a player with the notify permission joins, fetches the open report count off the main
 * thread, then sends a join message with that count and an optional configured sound back on the
 * main thread.
 */
package dev.teldebex.advancedreports.listener;

import dev.teldebex.advancedreports.AdvancedReports;
import dev.teldebex.advancedreports.config.ConfigManager;
import dev.teldebex.advancedreports.manager.ReportManager;

import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {

    private final AdvancedReports plugin;
    private final ReportManager reportManager;
    private final ConfigManager configManager;

    public PlayerJoinListener(AdvancedReports plugin, ReportManager reportManager, ConfigManager configManager) {
        this.plugin = plugin;
        this.reportManager = reportManager;
        this.configManager = configManager;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (player.hasPermission("advancedreports.notify")) {
            // Only the UUID is kept for the callback, so the player is looked up again when the
            // count arrives instead of reusing the Player from the event.
            UUID playerUuid = player.getUniqueId();

            // Passing the main thread executor makes the callback run there, so the message and
            // sound calls on the player happen on the main thread.
            reportManager.getOpenReportCountAsync().whenCompleteAsync((openCount, ex) -> {
                // The player may have left before the count arrived
                Player currentPlayer = Bukkit.getPlayer(playerUuid);
                // A failed lookup, a null count or a count of zero sends nothing; with 3 open
                // reports the count placeholder becomes "3".
                if (ex == null && currentPlayer != null && openCount != null && openCount > 0) {

                    currentPlayer.sendMessage(configManager.getMessage("report-notify-join",
                            ConfigManager.placeholder("count", String.valueOf(openCount))));

                    String soundKey = configManager.getNotifySound();
                    if (soundKey != null && !soundKey.isEmpty()) {
                        // Key.key throws on a malformed key and the catch swallows it, so a bad
                        // configured sound only skips the sound; volume and pitch are both 1.
                        try {
                            currentPlayer.playSound(Sound.sound(Key.key(soundKey), Sound.Source.MASTER, 1f, 1f));
                        } catch (Exception ignored) {}
                    }
                }
            }, plugin.getMainThreadExecutor());
        }
    }
}

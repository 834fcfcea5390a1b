/*
 * Creates reports, changes their status and looks them up. Database work runs on the plugin's
 * async executor, and each write then chains a stage on the main-thread executor that sends
 * Discord messages, staff and reporter chat messages, and the cross-server broadcast. SQL failures
 * are logged and turned into null, 0 or false results, so the returned futures do not complete
 * exceptionally for them. The messaging manager is injected after construction through its setter
 * and may stay null, in which case broadcasts are skipped. Staff notices reach only online players
 * on this server who hold advancedreports.notify.
 */
package dev.teldebex.advancedreports.manager;

import dev.teldebex.advancedreports.AdvancedReports;
import dev.teldebex.advancedreports.config.ConfigManager;
import dev.teldebex.advancedreports.database.ReportRepository;
import dev.teldebex.advancedreports.model.Report;
import dev.teldebex.advancedreports.model.ReportStatus;
import dev.teldebex.advancedreports.model.ReportType;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ReportManager {

    private final AdvancedReports plugin;
    private final ReportRepository repository;
    private final ConfigManager configManager;
    private final DiscordManager discordManager;
    private final Logger logger;

    /**
     * Not final because it is injected after construction; stays null until setMessagingManager is
     * called, and every use checks for null first.
     */
    private MessagingManager messagingManager;

    public ReportManager(AdvancedReports plugin, ReportRepository repository, ConfigManager configManager) {
        this.plugin = plugin;
        this.repository = repository;
        this.configManager = configManager;

        // Owned by this manager, and only its settings are refreshed by reload.
        this.discordManager = new DiscordManager(plugin, configManager);
        this.logger = plugin.getLogger();
    }

    /**
     * Only Discord settings are re-read here; other options are read from configManager on each
     * call.
     */
    public void reload() {
        discordManager.loadConfig();
    }

    public void setMessagingManager(MessagingManager messagingManager) {
        this.messagingManager = messagingManager;
    }

    /**
     * Completes with the saved report, or null if the insert threw SQLException. The follow-up
     * stage runs on the main-thread executor so Bukkit player lookups and messages happen on the
     * server thread. A null details value is stored as an empty string.
     */
    public CompletableFuture<Report> createPlayerReport(UUID reporterUuid, String reporterName,
            UUID targetUuid, String targetName,
            String reason, String details, String location, String serverName) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                Report report = new Report(reporterUuid, reporterName, targetUuid, targetName, reason,
                        details != null ? details : "", serverName, location);
                return repository.createReport(report);
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Failed to create report!", e);
                return null;
            }
        }, plugin.getAsyncExecutor()).thenApplyAsync(report -> {
            // Looked up again after the database work because the reporter may have logged off
            // meanwhile; a null result means they are offline, and messages to them are skipped.
            Player reporter = Bukkit.getPlayer(reporterUuid);
            // Null here can only come from the caught SQLException in the first stage.
            if (report == null) {
                if (reporter != null)
                    reporter.sendMessage(configManager.parse("<red>An error occurred."));
                return null;
            }
            // Order of notices: Discord, then the reporter's confirmation with the new id, then
            // local staff, then the other servers.
            discordManager.sendReportCreated(report);
            if (reporter != null) {
                reporter.sendMessage(configManager.getMessage(
                        "report-submitted", ConfigManager.placeholder("id", String.valueOf(report.getId()))));
            }
            notifyStaffLocal(report);
            if (messagingManager != null)
                messagingManager.broadcastNewReport(report.getId());
            return report;
        }, plugin.getMainThreadExecutor());
    }

    /**
     * Same pipeline as createPlayerReport but builds a report with no target, passing the category
     * where the player version passes target and reason.
     */
    public CompletableFuture<Report> createBugReport(UUID reporterUuid, String reporterName,
            String category, String details, String location, String serverName) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                Report report = new Report(reporterUuid, reporterName, category, details != null ? details : "",
                        serverName, location);
                return repository.createReport(report);
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Failed to create bug report!", e);
                return null;
            }
        }, plugin.getAsyncExecutor()).thenApplyAsync(report -> {
            Player reporter = Bukkit.getPlayer(reporterUuid);
            if (report == null) {
                if (reporter != null)
                    reporter.sendMessage(configManager.parse("<red>An error occurred."));
                return null;
            }
            discordManager.sendReportCreated(report);
            if (reporter != null) {
                reporter.sendMessage(configManager.getMessage(
                        "report-submitted", ConfigManager.placeholder("id", String.valueOf(report.getId()))));
            }
            notifyStaffLocal(report);
            if (messagingManager != null)
                messagingManager.broadcastNewReport(report.getId());
            return report;
        }, plugin.getMainThreadExecutor());
    }

    /**
     * Writes the status first and then re-reads the row. Completes true only when both steps
     * succeed and the report exists. On false, no notifications are sent.
     */
    public CompletableFuture<Boolean> changeStatus(int reportId, ReportStatus newStatus, String staffName) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                repository.updateStatus(reportId, newStatus, staffName);
                Optional<Report> reportOpt = repository.getReport(reportId);

                if (reportOpt.isEmpty()) {
                    return new StatusChangeResult(false, null);
                }

                Report report = reportOpt.get();
                // Sets newStatus on the loaded object so the later stages see it whatever
                // getReport returned.
                report.setStatus(newStatus);

                return new StatusChangeResult(true, report);
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Failed to update report status!", e);
                return new StatusChangeResult(false, null);
            }
        }, plugin.getAsyncExecutor()).thenApplyAsync(result -> {
            if (!result.success()) {
                return false;
            }

            Report report = result.report();
            discordManager.sendStatusUpdated(report, staffName);
            // Passes the enum name, such as ACCEPTED, which notifyStaffUpdateLocal matches to
            // choose a colour.
            this.notifyStaffUpdateLocal(report, staffName, newStatus.name());
            if (messagingManager != null)
                messagingManager.broadcastStatusUpdate(reportId, staffName, newStatus.name());

            return true;
        }, plugin.getMainThreadExecutor());
    }

    /**
     * Carries the database outcome from the async stage to the main-thread stage; report is null
     * whenever success is false.
     */
    private record StatusChangeResult(boolean success, Report report) {
    }

    /**
     * With bypass set it returns an already completed 0 without touching the database. On SQL
     * failure it also yields 0, so the player is treated as having no cooldown.
     */
    public CompletableFuture<Integer> getCooldownRemainingAsync(UUID playerUuid, int cooldownSeconds,
            boolean bypass) {
        if (bypass) {
            return CompletableFuture.completedFuture(0);
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                return repository.getCooldownRemaining(playerUuid, cooldownSeconds);
            } catch (SQLException e) {
                logger.log(Level.WARNING, "Failed to check report cooldown", e);
                return 0;
            }
        }, plugin.getAsyncExecutor());
    }

    /**
     * With includeBugs false only player reports are returned. Failures give null.
     */
    public CompletableFuture<List<Report>> getOpenReportsAsync(boolean includeBugs) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // True returns open reports of every type; false limits them to player reports.
                if (includeBugs)
                    return repository.getOpenReports();
                else
                    return repository.getOpenReportsByType(ReportType.PLAYER_REPORT);
            } catch (SQLException e) {
                logger.log(Level.WARNING, "Failed to load open reports", e);
                return null;
            }
        }, plugin.getAsyncExecutor());
    }

    /**
     * A SQL failure yields 0, which cannot be told apart from having no open reports.
     */
    public CompletableFuture<Integer> getOpenReportCountAsync() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return repository.countByStatus(ReportStatus.OPEN);
            } catch (SQLException e) {
                logger.log(Level.WARNING, "Failed to count open reports", e);
                return 0;
            }
        }, plugin.getAsyncExecutor());
    }

    /**
     * Null signals failure, unlike an empty list, so callers must check for null first.
     */
    public CompletableFuture<List<Report>> getOpenBugsAsync() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return repository.getOpenReportsByType(ReportType.BUG_REPORT);
            } catch (SQLException e) {
                logger.log(Level.WARNING, "Failed to load open bug reports", e);
                return null;
            }
        }, plugin.getAsyncExecutor());
    }

    /**
     * On failure this completes with null rather than an empty Optional, so callers must check for
     * null before calling isPresent.
     */
    public CompletableFuture<Optional<Report>> getReportAsync(int id) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return repository.getReport(id);
            } catch (SQLException e) {
                logger.log(Level.WARNING, "Failed to load report #" + id, e);
                return null;
            }
        }, plugin.getAsyncExecutor());
    }

    /**
     * Matches reports filed by this player as reporter, not reports made against them.
     */
    public CompletableFuture<List<Report>> getReportsByPlayerAsync(UUID playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return repository.getReportsByReporter(playerUuid);
            } catch (SQLException e) {
                logger.log(Level.WARNING, "Failed to load reports for " + playerUuid, e);
                return null;
            }
        }, plugin.getAsyncExecutor());
    }

    /**
     * Notifies staff on this server only, and only when notifications are enabled in config.
     * PLAYER_REPORT uses the staff-notification template with a target placeholder; every other
     * type uses bug-staff-notification, which has no target.
     */
    public void notifyStaffLocal(Report report) {
        if (!configManager.isNotifyStaff()) {
            return;
        }
        Component message;

        if (report.getType() == ReportType.PLAYER_REPORT) {
            message = configManager.getRawMessage("staff-notification",
                    ConfigManager.placeholder("server", report.getServerName()),
                    ConfigManager.placeholder("id", String.valueOf(report.getId())),
                    ConfigManager.placeholder("reporter", report.getReporterName()),
                    ConfigManager.placeholder("target", report.getTargetName()),
                    ConfigManager.placeholder("reason", report.getReason()));
        } else {
            message = configManager.getRawMessage("bug-staff-notification",
                    ConfigManager.placeholder("server", report.getServerName()),
                    ConfigManager.placeholder("id", String.valueOf(report.getId())),
                    ConfigManager.placeholder("reporter", report.getReporterName()),
                    ConfigManager.placeholder("reason", report.getReason()));
        }

        // Read once per call; a null or empty key turns the sound off while messages are still
        // sent.
        String soundKey = configManager.getNotifySound();

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("advancedreports.notify")) {
                player.sendMessage(message);
                if (soundKey != null && !soundKey.isEmpty()) {
                    // Key.key throws on a malformed key. The catch sits inside the loop, so a bad
                    // configured sound does not stop messages reaching the remaining staff.
                    try {
                        player.playSound(Sound.sound(
                                Key.key(soundKey),
                                Sound.Source.MASTER, 1.0f, 1.0f));
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Fire-and-forget: nothing is returned, and the admin hears back only on a database error. The
     * report has fixed reason and details, and its location is null.
     */
    public void createTestReport(Player reporter, String targetName) {
        UUID reporterUuid = reporter.getUniqueId();
        String reporterName = reporter.getName();

        Player onlineTarget = Bukkit.getPlayer(targetName);
        // A target who is online gets their real UUID. An offline name such as "Steve" gets a
        // fresh random UUID on each call, so repeated tests are not linked to one target.
        UUID targetUuid = onlineTarget != null ? onlineTarget.getUniqueId() : UUID.randomUUID();

        String serverName = configManager.getServerName();

        CompletableFuture.supplyAsync(() -> {
            try {
                Report report = new Report(reporterUuid, reporterName, targetUuid, targetName,
                        "Test Report (Admin)", "This is an automated test report generated via /advancedreports testreport.",
                        serverName, null);
                return repository.createReport(report);
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Failed to save test report", e);
                return null;
            }
        }, plugin.getAsyncExecutor()).thenAcceptAsync(report -> {
            if (report == null) {
                // Looked up by UUID again because the Player passed in may have logged off during
                // the async insert.
                Player currentReporter = Bukkit.getPlayer(reporterUuid);
                if (currentReporter != null)
                    currentReporter.sendMessage("§cDatabase error while saving test report.");
                return;
            }

            discordManager.sendReportCreated(report);

            notifyStaffLocal(report);

            if (messagingManager != null) {
                messagingManager.broadcastNewReport(report.getId());
            }
        }, plugin.getMainThreadExecutor());
    }

    /**
     * Picks the colour by a case-insensitive match on the status name: ACCEPTED gives green,
     * DENIED gives red, and anything else gives aqua. For example, "denied" yields the status
     * placeholder "<red>denied". The colour is also passed alone so templates can use either
     * placeholder.
     */
    public void notifyStaffUpdateLocal(Report report, String staffName, String newStatusName) {
        String statusColor = "<aqua>";
        if (newStatusName.equalsIgnoreCase("ACCEPTED"))
            statusColor = "<green>";
        else if (newStatusName.equalsIgnoreCase("DENIED"))
            statusColor = "<red>";

        Component staffMessage = configManager.getMessage("staff-update-notification",
                ConfigManager.placeholder("id", String.valueOf(report.getId())),
                ConfigManager.placeholder("status", statusColor + newStatusName),
                ConfigManager.placeholder("staff", staffName),
                ConfigManager.placeholder("color", statusColor));

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("advancedreports.notify")) {
                player.sendMessage(staffMessage);
            }
        }

        // The reporter is told only if they are online on this server; they get their own template
        // with the same placeholders.
        Player reporter = Bukkit.getPlayer(report.getReporterUuid());
        if (reporter != null) {
            Component reporterMessage = configManager.getMessage("reporter-update-notification",
                    ConfigManager.placeholder("id", String.valueOf(report.getId())),
                    ConfigManager.placeholder("status", statusColor + newStatusName),
                    ConfigManager.placeholder("staff", staffName),
                    ConfigManager.placeholder("color", statusColor));
            reporter.sendMessage(reporterMessage);
        }
    }
}

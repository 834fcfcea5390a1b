package dev.teldebex.advancedreports.model;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

/**
 * One player or bug report. New reports start OPEN with the creation time now and have no id
 * until the repository stores them; a bug report has no target and keeps its category as reason.
 */
public class Report {

    private final int id;
    private final ReportType type;
    private final UUID reporterUuid;
    private final String reporterName;
    private final UUID targetUuid;
    private final String targetName;
    private final String reason;
    private final String details;
    private ReportStatus status;
    private final Instant createdAt;
    private final String resolvedBy;
    private final String serverName;
    private final String location;

    /** A new player report. */
    public Report(UUID reporterUuid, String reporterName, UUID targetUuid, String targetName,
            String reason, String details, String serverName, String location) {
        this(0, ReportType.PLAYER_REPORT, reporterUuid, reporterName, targetUuid, targetName, reason, details,
                ReportStatus.OPEN, Instant.now(), null, serverName, location);
    }

    /** A new bug report; the category is kept as its reason. */
    public Report(UUID reporterUuid, String reporterName, String category, String details,
            String serverName, String location) {
        this(0, ReportType.BUG_REPORT, reporterUuid, reporterName, null, null, category, details,
                ReportStatus.OPEN, Instant.now(), null, serverName, location);
    }

    /** A report as stored, read back from its row. */
    public Report(int id, ReportType type, UUID reporterUuid, String reporterName, UUID targetUuid, String targetName,
            String reason, String details, ReportStatus status, Instant createdAt, String resolvedBy,
            String serverName, String location) {
        this.id = id;
        this.type = type;
        this.reporterUuid = reporterUuid;
        this.reporterName = reporterName;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.reason = reason;
        this.details = details;
        this.status = status;
        this.createdAt = createdAt;
        this.resolvedBy = resolvedBy;
        this.serverName = serverName;
        this.location = location;
    }

    public int getId() {
        return id;
    }

    public ReportType getType() {
        return type;
    }

    public UUID getReporterUuid() {
        return reporterUuid;
    }

    public String getReporterName() {
        return reporterName;
    }

    public UUID getTargetUuid() {
        return targetUuid;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getReason() {
        return reason;
    }

    public String getDetails() {
        return details;
    }

    public ReportStatus getStatus() {
        return status;
    }

    public void setStatus(ReportStatus status) {
        this.status = status;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public String getResolvedBy() {
        return resolvedBy;
    }

    public String getServerName() {
        return serverName;
    }

    public String getLocation() {
        return location;
    }

    /** The report's age, such as "just now", "5m ago", "3h ago" or "2d ago". */
    public String getTimeAgo() {
        long seconds = Math.max(0, Duration.between(createdAt, Instant.now()).getSeconds());
        if (seconds < 60) {
            return "just now";
        }
        if (seconds < 3600) {
            return seconds / 60 + "m ago";
        }
        if (seconds < 86400) {
            return seconds / 3600 + "h ago";
        }
        return seconds / 86400 + "d ago";
    }
}

/*
 * Maps Report objects to rows of the reports table and back. Inserts write every column except id,
 * resolved_by and resolved_at, and status changes overwrite the status and resolution columns in
 * place. Every listing goes through one helper that binds the parameters and rebuilds each row as
 * a Report. Each method blocks on JDBC and passes any SQLException on to its caller; none of them
 * catches it.
 */
package dev.teldebex.advancedreports.database;

import dev.teldebex.advancedreports.model.Report;
import dev.teldebex.advancedreports.model.ReportStatus;
import dev.teldebex.advancedreports.model.ReportType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Reads and writes the reports table that DatabaseManager creates. Every method takes its own
 * connection from the pool and closes it before returning, and the same SQL serves SQLite and
 * MySQL. created_at and resolved_at hold epoch milliseconds; lists come newest first.
 */
public class ReportRepository {

    /**
     * id breaks ties between reports created in the same millisecond, so the higher id comes first
     * and the order stays stable.
     */
    private static final String NEWEST_FIRST = " ORDER BY created_at DESC, id DESC";

    private final DatabaseManager databaseManager;

    public ReportRepository(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    /** Stores a new report and returns it with its generated id. */
    public Report createReport(Report report) throws SQLException {
        String sql = "INSERT INTO reports (type, reporter_uuid, reporter_name, target_uuid, target_name, reason, details, "
                + "status, created_at, server_name, location) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, report.getType().name());
            stmt.setString(2, report.getReporterUuid().toString());
            stmt.setString(3, report.getReporterName());
            // Bug reports have no target, so their target_uuid is stored as SQL NULL.
            stmt.setString(4, report.getTargetUuid() != null ? report.getTargetUuid().toString() : null);
            stmt.setString(5, report.getTargetName());
            stmt.setString(6, report.getReason());
            stmt.setString(7, report.getDetails());
            stmt.setString(8, report.getStatus().name());
            stmt.setLong(9, report.getCreatedAt().toEpochMilli());
            stmt.setString(10, report.getServerName());
            stmt.setString(11, report.getLocation());
            stmt.executeUpdate();
            try (ResultSet keys = stmt.getGeneratedKeys()) {
                // A missing generated key is treated as an error rather than producing a report
                // with id 0.
                if (!keys.next()) {
                    throw new SQLException("No id was generated for the new report");
                }
                // A new Report carries the id, while the object passed in keeps id 0.
                return new Report(keys.getInt(1), report.getType(), report.getReporterUuid(), report.getReporterName(),
                        report.getTargetUuid(), report.getTargetName(), report.getReason(), report.getDetails(),
                        report.getStatus(), report.getCreatedAt(), report.getResolvedBy(), report.getServerName(),
                        report.getLocation());
            }
        }
    }

    public Optional<Report> getReport(int id) throws SQLException {
        List<Report> reports = query("SELECT * FROM reports WHERE id = ?", id);
        // Only the first row is used, and an unknown id gives an empty Optional.
        return reports.isEmpty() ? Optional.empty() : Optional.of(reports.get(0));
    }

    /** Records the new status, who set it and when. */
    public void updateStatus(int id, ReportStatus status, String staffName) throws SQLException {
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "UPDATE reports SET status = ?, resolved_by = ?, resolved_at = ? WHERE id = ?")) {
            // resolved_by and resolved_at are written for every status, OPEN included, and replace
            // any earlier values.
            stmt.setString(1, status.name());
            stmt.setString(2, staffName);
            stmt.setLong(3, System.currentTimeMillis());
            stmt.setInt(4, id);
            // The updated row count is not checked, so an unknown id changes nothing and raises no
            // error.
            stmt.executeUpdate();
        }
    }

    public List<Report> getOpenReports() throws SQLException {
        // Statuses and types are compared as their enum names.
        return query("SELECT * FROM reports WHERE status = ?" + NEWEST_FIRST, ReportStatus.OPEN.name());
    }

    public List<Report> getOpenReportsByType(ReportType type) throws SQLException {
        return query("SELECT * FROM reports WHERE status = ? AND type = ?" + NEWEST_FIRST,
                ReportStatus.OPEN.name(), type.name());
    }

    public List<Report> getReportsByReporter(UUID reporterUuid) throws SQLException {
        return query("SELECT * FROM reports WHERE reporter_uuid = ?" + NEWEST_FIRST, reporterUuid.toString());
    }

    public int countByStatus(ReportStatus status) throws SQLException {
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*) FROM reports WHERE status = ?")) {
            stmt.setString(1, status.name());
            try (ResultSet rs = stmt.executeQuery()) {
                // COUNT(*) always returns one row, so the 0 fallback only covers a result with
                // none.
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /**
     * Whole seconds until the reporter's newest report is cooldownSeconds old, rounded up; 0 when
     * they have none or it is older.
     */
    public int getCooldownRemaining(UUID reporterUuid, int cooldownSeconds) throws SQLException {
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT MAX(created_at) FROM reports WHERE reporter_uuid = ?")) {
            stmt.setString(1, reporterUuid.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                // MAX over no rows is SQL NULL, which getLong reads as 0, so newest is 0 when the
                // reporter has no reports.
                long newest = rs.next() ? rs.getLong(1) : 0;
                if (newest == 0) {
                    return 0;
                }
                // 1000L keeps the product in long arithmetic. Example: newest 10_000, cooldown 60
                // and now 40_500 leave 29_500 ms, and (29_500 + 999) / 1000 gives 30 seconds. From
                // now 70_000 onward the result is 0.
                long remainingMillis = newest + cooldownSeconds * 1000L - System.currentTimeMillis();
                return remainingMillis <= 0 ? 0 : (int) ((remainingMillis + 999) / 1000);
            }
        }
    }

    private List<Report> query(String sql, Object... params) throws SQLException {
        try (Connection conn = databaseManager.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // Integer parameters are bound as INTEGER and all others as VARCHAR, which fits
                // the int id and the string UUIDs, statuses and types this class passes in.
                stmt.setObject(i + 1, params[i], params[i] instanceof Integer ? Types.INTEGER : Types.VARCHAR);
            }
            List<Report> reports = new ArrayList<>();
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // target_uuid is NULL for bug reports, so it is parsed only when present.
                    String targetUuid = rs.getString("target_uuid");
                    // valueOf throws IllegalArgumentException for a type or status name the enums
                    // lack, which fails the whole listing.
                    reports.add(new Report(rs.getInt("id"), ReportType.valueOf(rs.getString("type")),
                            UUID.fromString(rs.getString("reporter_uuid")), rs.getString("reporter_name"),
                            targetUuid != null ? UUID.fromString(targetUuid) : null, rs.getString("target_name"),
                            rs.getString("reason"), rs.getString("details"), ReportStatus.valueOf(rs.getString("status")),
                            Instant.ofEpochMilli(rs.getLong("created_at")), rs.getString("resolved_by"),
                            rs.getString("server_name"), rs.getString("location")));
                }
            }
            return reports;
        }
    }
}

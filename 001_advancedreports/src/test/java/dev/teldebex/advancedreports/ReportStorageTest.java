package dev.teldebex.advancedreports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.teldebex.advancedreports.manager.ReportManager;
import dev.teldebex.advancedreports.model.Report;
import dev.teldebex.advancedreports.model.ReportStatus;
import dev.teldebex.advancedreports.model.ReportType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ReportStorageTest extends PluginTest {

    private final UUID alice = UUID.randomUUID();
    private final UUID bob = UUID.randomUUID();

    @Test
    void storedReportsReadBackNewestFirstAndByType() throws Exception {
        start();
        ReportManager reports = plugin().getReportManager();

        Report player = get(reports.createPlayerReport(alice, "alice", bob, "bob", "Cheating", null, "world,1,2,3,0.0,0.0", "Survival"));
        Report bug = get(reports.createBugReport(alice, "alice", "Visual", "floating trees", null, "Survival"));
        assertEquals(1, player.getId());
        assertEquals(2, bug.getId());

        Report read = get(reports.getReportAsync(1)).orElseThrow();
        assertEquals(ReportType.PLAYER_REPORT, read.getType());
        assertEquals(alice, read.getReporterUuid());
        assertEquals("bob", read.getTargetName());
        assertEquals("Cheating", read.getReason());
        assertEquals("", read.getDetails());
        assertEquals("world,1,2,3,0.0,0.0", read.getLocation());
        assertEquals(ReportStatus.OPEN, read.getStatus());
        assertEquals("just now", read.getTimeAgo());
        Report readBug = get(reports.getReportAsync(2)).orElseThrow();
        assertEquals(ReportType.BUG_REPORT, readBug.getType());
        assertNull(readBug.getTargetName());
        assertEquals("Visual", readBug.getReason());
        assertTrue(get(reports.getReportAsync(3)).isEmpty());

        assertEquals(List.of(2, 1), ids(get(reports.getOpenReportsAsync(true))));
        assertEquals(List.of(1), ids(get(reports.getOpenReportsAsync(false))));
        assertEquals(List.of(2), ids(get(reports.getOpenBugsAsync())));
        assertEquals(List.of(2, 1), ids(get(reports.getReportsByPlayerAsync(alice))));
        assertEquals(List.of(), ids(get(reports.getReportsByPlayerAsync(bob))));
        assertEquals(2, get(reports.getOpenReportCountAsync()));
    }

    @Test
    void statusChangeRecordsWhoAndWhen() throws Exception {
        start();
        ReportManager reports = plugin().getReportManager();
        get(reports.createPlayerReport(alice, "alice", bob, "bob", "Griefing", "x", null, "Survival"));
        long before = System.currentTimeMillis();

        assertTrue(get(reports.changeStatus(1, ReportStatus.ACCEPTED, "mod")));
        assertEquals(false, get(reports.changeStatus(7, ReportStatus.DENIED, "mod")));

        Report read = get(reports.getReportAsync(1)).orElseThrow();
        assertEquals(ReportStatus.ACCEPTED, read.getStatus());
        assertEquals("mod", read.getResolvedBy());
        assertEquals(List.of(), ids(get(reports.getOpenReportsAsync(true))));
        server.stop();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dataFile("reports.db"));
             ResultSet rs = conn.createStatement().executeQuery("SELECT resolved_at FROM reports WHERE id = 1")) {
            rs.next();
            assertTrue(rs.getLong(1) >= before && rs.getLong(1) <= System.currentTimeMillis());
        }
        server = null;
    }

    private static List<Integer> ids(List<Report> reports) {
        return reports.stream().map(Report::getId).toList();
    }
}

/*
 * Tests the bug report dialog, what a submitted bug report stores, the refusal of blank details,
 * the location opt-out and the bug module's own cooldown.
 */
package dev.teldebex.advancedreports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.teldebex.advancedreports.model.Report;
import dev.teldebex.advancedreports.model.ReportType;

import org.junit.jupiter.api.Test;

class BugReportTest extends PluginTest {

    @Test
    void bugReportIsStoredWithCategoryAndLocation() throws Exception {
        start("join alice", "join mod", "op mod", "move alice nether 10.5 64 -4.5 90 12.5", "as alice bugreport");
        String dialog = dialog("alice");
        assertTrue(dialog.contains("input category \"Category\" options: Gameplay*=\"Gameplay\" Visual=\"Visual\""), dialog);
        assertTrue(dialog.contains("input details \"What happened?\" text, max 500"), dialog);

        run("click alice 1 category=Visual \"details=trees float\"");
        assertTrue(told("alice", "Your report #1 has been submitted."));
        // Staff see the server name in brackets before the notice.
        assertTrue(told("mod", "[Survival] New bug report #1 by alice: Visual."));
        Report bug = get(plugin().getReportManager().getReportAsync(1)).orElseThrow();
        assertEquals(ReportType.BUG_REPORT, bug.getType());
        assertEquals("Visual", bug.getReason());
        assertEquals("trees float", bug.getDetails());
        // Coordinates are floored to whole blocks, 10.5 to 10 and -4.5 to -5, while yaw and pitch
        // keep their decimals.
        assertEquals("nether,10,64,-5,90.0,12.5", bug.getLocation());
    }

    @Test
    void blankDetailsAreRefusedAndTheModuleCooldownApplies() throws Exception {
        write("modules/bug-report.yml", "cooldown: 60\n");
        start("join alice", "as alice bugreport", "click alice 1 \"details=   \"");
        assertTrue(lastMessage("alice").endsWith("Please describe the bug."));
        // A refused submission stores nothing, and as the next lines show, it starts no cooldown.
        assertTrue(get(plugin().getReportManager().getOpenBugsAsync()).isEmpty());

        run("as alice bugreport", "click alice 1 details=lag location=no");
        // location=no stores a null location.
        assertNull(get(plugin().getReportManager().getReportAsync(1)).orElseThrow().getLocation());
        run("as alice bugreport");
        // The 60-second cooldown comes from modules/bug-report.yml, and while it runs no dialog
        // opens.
        assertTrue(lastMessage("alice").contains("Please wait 60 seconds"), lastMessage("alice"));
        assertNull(dialog("alice"));
    }
}

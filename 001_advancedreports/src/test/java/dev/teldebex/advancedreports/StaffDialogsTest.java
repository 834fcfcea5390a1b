/*
 * Checks the staff dialogs and the reporter's own list. The cases covered are the report list with
 * paging and lookup by id, bug reports in both display modes, accepting a report, teleporting to a
 * stored location, the reporter's newest-ten view and the notice staff get on joining. Reports are
 * created directly through the ReportManager rather than through dialogs. Each call is waited on,
 * so the data exists before the next command runs.
 */
package dev.teldebex.advancedreports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.teldebex.advancedreports.manager.ReportManager;
import dev.teldebex.advancedreports.model.Report;
import dev.teldebex.advancedreports.model.ReportStatus;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class StaffDialogsTest extends PluginTest {

    /**
     * Files count player reports from alice, each against a new random UUID named target0, target1
     * and so on. Each has reason Cheating, empty details and the given location, or none when
     * null.
     */
    private void playerReports(int count, String location) throws Exception {
        ReportManager reports = plugin().getReportManager();
        UUID alice = server.player("alice").getUniqueId();
        for (int i = 0; i < count; i++) {
            get(reports.createPlayerReport(alice, "alice", UUID.randomUUID(), "target" + i, "Cheating", "", location, "Survival"));
        }
    }

    /**
     * One bug report from alice in category Visual with no location; it takes the next id after
     * any player reports.
     */
    private void bugReport() throws Exception {
        get(plugin().getReportManager().createBugReport(server.player("alice").getUniqueId(), "alice", "Visual", "", null, "Survival"));
    }

    @Test
    void listPagesAndOpensReportsById() throws Exception {
        start("join alice", "join mod", "op mod", "as mod reports");
        // With no open reports, staff get a chat message.
        assertTrue(lastMessage("mod").endsWith("There are no open reports."));
        playerReports(12, null);

        run("as mod reports");
        String page1 = dialog("mod");
        assertTrue(page1.startsWith("dialog: Open Reports (12)"), page1);
        // Newest first, ten to a page: page one holds #12 down to #3, so #2 and #1 fall on page
        // two.
        assertTrue(page1.contains(" #12 | target11 | Cheating") && page1.contains(" #3 |") && !page1.contains(" #2 |"), page1);
        assertTrue(page1.contains("Page 1 of 2") && page1.contains("button 2: Next »"), page1);
        run("click mod 2");
        String page2 = dialog("mod");
        assertTrue(page2.contains(" #2 |") && page2.contains(" #1 |") && !page2.contains(" #3 |"), page2);
        // On the last page button 2 becomes Previous, and there is no Next.
        assertTrue(page2.contains("button 2: « Previous") && !page2.contains("Next"), page2);
        // Clicking button 3 leaves the list on page two.
        run("click mod 3");
        assertTrue(dialog("mod").contains("Page 2 of 2"));
        // Button 2, now Previous, leads back to page one.
        run("click mod 2");
        assertTrue(dialog("mod").contains("Page 1 of 2"));

        // Button 1 submits the id field; left empty, it gives a prompt instead of a report.
        run("click mod 1");
        assertTrue(lastMessage("mod").endsWith("Please enter an ID."));
        run("as mod reports", "click mod 1 report_id=abc");
        assertTrue(lastMessage("mod").endsWith("Invalid ID. Please enter a number."));
        // Spaces around the 3 are trimmed, so report #3 opens.
        run("as mod reports", "click mod 1 \"report_id= 3 \"");
        assertTrue(dialog("mod").startsWith("dialog: AdvancedReports » Report #3"), dialog("mod"));
        // An id with no report gives a not-found message.
        run("as mod reports view 99");
        assertTrue(lastMessage("mod").endsWith("Report #99 not found."));

        // alice lacks the staff permission, so the list is refused.
        run("as alice reports");
        assertTrue(lastMessage("alice").endsWith("You do not have permission to do that."));
    }

    @Test
    void bugsListAndDisplayModes() throws Exception {
        start("join alice", "join mod", "op mod");
        playerReports(1, null);
        bugReport();

        run("as mod bugs");
        // Bug report #2 appears in the bug list with a [BUG] tag, and by default the main list
        // counts it too, giving 2.
        assertTrue(dialog("mod").startsWith("dialog: Open Bug Reports (1)") && dialog("mod").contains("#2 | [BUG] Visual"), dialog("mod"));
        run("as mod reports");
        assertTrue(dialog("mod").startsWith("dialog: Open Reports (2)"), dialog("mod"));

        // Once the reload below loads SEPARATE, bug reports are kept out of the main list, which
        // then counts only the player report.
        write("modules/bug-report.yml", "display-mode: SEPARATE\n");
        run("console advancedreports reload", "as mod reports");
        assertTrue(dialog("mod").startsWith("dialog: Open Reports (1)") && !dialog("mod").contains("[BUG]"), dialog("mod"));
    }

    @Test
    void acceptRecordsStaffAndTellsEveryone() throws Exception {
        start("join alice", "join mod", "op mod");
        playerReports(1, null);
        run("as mod reports view 1");
        // An open report offers Accept and Deny as buttons 1 and 2.
        assertTrue(dialog("mod").contains("button 1: Accept") && dialog("mod").contains("button 2: Deny"));

        run("click mod 1");
        assertTrue(told("mod", "Report marked as accepted."));
        // Both staff and the reporter get a notice naming the new status and who set it.
        assertTrue(told("mod", "Report #1 was set to ACCEPTED by mod."));
        assertTrue(told("alice", "Your report #1 was set to ACCEPTED by mod."));
        Report report = get(plugin().getReportManager().getReportAsync(1)).orElseThrow();
        assertEquals(ReportStatus.ACCEPTED, report.getStatus());
        assertEquals("mod", report.getResolvedBy());

        run("as mod reports view 1");
        assertTrue(dialog("mod").contains("Status: Accepted") && dialog("mod").contains("Handled by: mod"), dialog("mod"));
        // Accept is matched together with its line break, since Status: Accepted also contains the
        // word. A handled report offers neither Accept nor Deny.
        assertFalse(dialog("mod").contains("Accept\n") || dialog("mod").contains("Deny"), dialog("mod"));
    }

    @Test
    void teleportToTheStoredLocation() throws Exception {
        start("join alice", "join mod", "op mod", "join helper", "perm helper advancedreports.staff", "move alice arena 1 2 3");
        // The location string is in the order world, x, y, z, yaw, pitch, as the display and the
        // teleport checks below bear out.
        playerReports(1, "arena,10,64,-3,90.0,0.0");
        run("as helper reports view 1");
        // helper has only advancedreports.staff, which shows the report but not the Teleport
        // button; mod is op.
        assertFalse(dialog("helper").contains("Teleport"));

        run("as mod reports view 1");
        assertTrue(dialog("mod").contains("Location: arena (10, 64, -3)") && dialog("mod").contains("button 3: Teleport"), dialog("mod"));
        run("click mod 3", "where mod");
        assertTrue(lastMessage("mod").endsWith("Teleported to the report location."));
        assertEquals("arena", server.player("mod").getLocation().getWorld().getName());
        assertEquals(10.0, server.player("mod").getLocation().getX());
        assertEquals(90.0f, server.player("mod").getLocation().getYaw());

        // After arena is unloaded, the same button gives a message instead of a teleport.
        run("unload arena", "as mod reports view 1", "click mod 3");
        assertTrue(lastMessage("mod").endsWith("That world is not loaded."));
    }

    @Test
    void myReportsShowsTheNewestTenAndCountsTheRest() throws Exception {
        start("join alice", "join bob", "as bob myreports");
        // With no reports, the player gets a message and no dialog.
        assertTrue(lastMessage("bob").endsWith("You have not made any reports yet."));
        assertNull(dialog("bob"));
        // Eleven reports: target0 is the oldest, so it is the one left out of the ten shown.
        playerReports(11, null);

        run("as alice myreports");
        String dialog = dialog("alice");
        assertTrue(dialog.startsWith("dialog: My Reports"), dialog);
        // The line break after target0 keeps target10 from matching it.
        assertTrue(dialog.contains("Reported: target10") && !dialog.contains("Reported: target0\n"), dialog);
        // The one report beyond the newest ten is counted, not listed.
        assertTrue(dialog.contains("and 1 older reports"), dialog);
    }

    @Test
    void staffJoiningAreToldOfOpenReports() throws Exception {
        start("join alice", "op mod", "join mod");
        // With no open reports, a staff member joining gets nothing at all.
        assertEquals(List.of(), log("mod"));
        playerReports(2, null);

        // Rejoining with two open reports gives exactly the notice and a sound.
        run("leave mod", "join mod");
        assertEquals(List.of("AdvancedReports » There are 2 open reports. Use /reports to see them.",
                "sound minecraft:entity.experience_orb.pickup"), log("mod"));
    }
}

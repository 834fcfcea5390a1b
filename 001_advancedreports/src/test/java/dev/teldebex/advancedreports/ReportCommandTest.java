/*
 * Drives /report as players would, where each run line is one script step: a join, a command
 * issued as a player or the console, or a click on a dialog button with field values. The tests
 * check the chat messages, dialogs and stored file that result, the refusal messages, and how the
 * cooldown is enforced.
 */
package dev.teldebex.advancedreports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ReportCommandTest extends PluginTest {

    @Test
    void reportThroughBothDialogsIsStoredToldAndKeptAfterRestart() throws Exception {
        start("join alice", "join bob", "join mod", "op mod", "move alice world 10.7 64 -3.2 90 0");

        run("as alice report bob");
        assertTrue(dialog("alice").contains("Why are you reporting bob?"));
        assertTrue(dialog("alice").contains("button 1: Cheating"));
        run("click alice 1");
        assertTrue(dialog("alice").contains("Reason: Cheating"));
        // The second click submits the details dialog with its text and location fields filled in.
        run("click alice 1 details=\"flies over the spawn\" location=yes");

        assertEquals("AdvancedReports » Your report #1 has been submitted. Thank you!", lastMessage("alice"));
        assertTrue(told("mod", "[Survival] New report #1: alice reported bob for Cheating."));
        // Staff also get a sound, which the log records as its own line after the chat notice.
        assertEquals("sound minecraft:entity.experience_orb.pickup", lastMessage("mod"));
        assertTrue(dataFile("reports.db").isFile());

        // The report must come back from storage after a new server boots on the same folder.
        restart();
        run("join alice", "join mod", "op mod", "as mod reports view 1");
        String detail = dialog("mod");
        assertTrue(detail.contains("Target: bob"), detail);
        assertTrue(detail.contains("Details: flies over the spawn"), detail);
        // Block coordinates are floored, so 10.7 gives 10 and -3.2 gives -4, not -3.
        assertTrue(detail.contains("Location: world (10, 64, -4)"), detail);
        run("as alice myreports");
        assertTrue(dialog("alice").contains("Reported: bob"));
    }

    @Test
    void refusals() throws Exception {
        start("join alice", "join bob", "join carol", "perm carol -advancedreports.report");

        run("console report bob");
        assertTrue(server.consoleLog().get(0).contains("Only players can use this command."));
        run("as carol report bob");
        assertTrue(lastMessage("carol").endsWith("You do not have permission to do that."));
        run("as alice report");
        assertTrue(lastMessage("alice").endsWith("Usage: /report <player>"));
        run("as alice report nobody");
        assertTrue(lastMessage("alice").endsWith("Player nobody is not online."));
        // The short name Bo still opens the reason dialog for bob here, and button 5 cancels it.
        run("as alice report Bo", "click alice 5");
        assertTrue(lastMessage("alice").endsWith("Report cancelled."));
    }

    @Test
    void cooldownRunsOutAndCanBeBypassed() throws Exception {
        // The 2000 ms sleep below is long enough for this cooldown of 2 to run out.
        write("config.yml", "reports:\n  cooldown: 2\n");
        start("join alice", "join bob", "join carol", "perm carol advancedreports.cooldown.bypass",
                "as alice report bob", "click alice 4", "click alice 1");
        run("as carol report bob", "click carol 4", "click carol 1");

        run("as alice report bob");
        assertTrue(lastMessage("alice").contains("Please wait"), lastMessage("alice"));
        // Blocked by the cooldown, so no dialog is opened at all.
        assertNull(dialog("alice"));
        run("as carol report bob");
        // carol has the bypass permission, so her second report opens a dialog at once.
        assertNotNull(dialog("carol"));

        Thread.sleep(2000);
        run("as alice report bob");
        assertNotNull(dialog("alice"));
    }
}

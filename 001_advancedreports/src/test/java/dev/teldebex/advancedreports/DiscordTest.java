/*
 * Tests Discord embeds against a local Webhook whose recorded posts begin with the path they were
 * sent to. The helper writes modules/discord.yml with a global URL, a URL for new player reports,
 * and an on/off switch for bug report embeds.
 */
package dev.teldebex.advancedreports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.teldebex.advancedreports.model.ReportStatus;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class DiscordTest extends PluginTest {

    private void discord(Webhook webhook, String createUrl, boolean bugEnabled) throws Exception {
        write("modules/discord.yml", "enabled: true\nglobal-webhook-url: '" + webhook.url("/global") + "'\n"
                + "events:\n  on-report-create:\n    webhook-url: '" + createUrl + "'\n"
                + "  on-bug-report-create:\n    enabled: " + bugEnabled + "\n");
    }

    @Test
    void reportAndStatusEmbedsGoToTheirWebhooks() throws Exception {
        try (Webhook webhook = new Webhook()) {
            // New player reports get their own /create URL, and bug embeds are switched off.
            discord(webhook, webhook.url("/create"), false);
            start("join alice", "join bob", "join mod", "op mod", "as alice report bob", "click alice 1",
                    "click alice 1 details=C:\\games location=no");
            waitFor(() -> webhook.posts.size() == 1);
            String create = webhook.posts.get(0);
            assertTrue(create.startsWith("/create "), create);
            // The exact JSON text is matched, so a change in spacing or in key order within a
            // field breaks these checks.
            assertTrue(create.contains("\"title\": \"New Player Report\"") && create.contains("\"color\": 16733525"), create);
            assertTrue(create.contains("{\"name\": \"Reporter\", \"value\": \"alice\", \"inline\": true}"), create);
            assertTrue(create.contains("\"value\": \"bob\"") && create.contains("\"value\": \"Cheating\"")
                    && create.contains("\"value\": \"Survival\"") && create.contains("\"value\": \"C:\\\\games\""), create);

            get(plugin().getReportManager().createBugReport(UUID.randomUUID(), "carl", "Visual", "", null, "Survival"));
            // The bug report just filed sends nothing. The status change has no URL of its own, so
            // it goes to the global webhook.
            assertTrue(get(plugin().getReportManager().changeStatus(1, ReportStatus.DENIED, "mod")));
            waitFor(() -> webhook.posts.size() == 2);
            String status = webhook.posts.get(1);
            assertTrue(status.startsWith("/global "), status);
            assertTrue(status.contains("\"value\": \"#1\"") && status.contains("\"value\": \"DENIED\"")
                    && status.contains("\"value\": \"mod\""), status);
            // The pause gives a late post time to show up, confirming that the disabled bug embed
            // was never sent.
            Thread.sleep(300);
            assertEquals(2, webhook.posts.size());
        }
    }

    @Test
    void bugEmbedFallsBackToTheGlobalWebhook() throws Exception {
        try (Webhook webhook = new Webhook()) {
            // The create URL is empty, and bug embeds are enabled without a URL of their own, so
            // the bug embed must go to the global webhook.
            discord(webhook, "", true);
            start();
            get(plugin().getReportManager().createBugReport(UUID.randomUUID(), "carl", "Visual", "", null, "Lobby"));
            waitFor(() -> webhook.posts.size() == 1);
            String bug = webhook.posts.get(0);
            assertTrue(bug.startsWith("/global ") && bug.contains("\"title\": \"New Bug Report\""), bug);
            // Empty details appear as None.
            assertTrue(bug.contains("\"value\": \"carl\"") && bug.contains("\"value\": \"Visual\"")
                    && bug.contains("\"value\": \"None\"") && bug.contains("\"value\": \"Lobby\""), bug);
        }
    }
}

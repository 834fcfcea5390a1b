/*
 * Kinds of report, each with a readable label.
 */
package dev.teldebex.advancedreports.model;

public enum ReportType {
    PLAYER_REPORT,
    BUG_REPORT;

    public String getDisplayName() {
        // Any constant other than PLAYER_REPORT is shown as "Bug Report".
        return this == PLAYER_REPORT ? "Player Report" : "Bug Report";
    }
}

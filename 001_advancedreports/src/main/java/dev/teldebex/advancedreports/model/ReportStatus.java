/*
 * Four report states: the constant name is what gets stored and sent, and getDisplayName gives a
 * capitalized label.
 */
package dev.teldebex.advancedreports.model;

public enum ReportStatus {
    OPEN("Open"),
    ACCEPTED("Accepted"),
    DENIED("Denied"),
    RESOLVED("Resolved");

    private final String displayName;

    ReportStatus(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}

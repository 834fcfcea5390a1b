/*
 * Posts Discord webhook embeds for new reports and for report status changes. loadConfig copies
 * the discord module's settings into fields. Each send method checks those switches and picks the
 * event webhook, falling back to the global one. It then converts the hex color, fills the field
 * templates with report values, builds the JSON by hand with escaped strings and hands it to
 * sendAsync, which posts it without waiting. Player reports and bug reports use separate settings,
 * chosen by the report type.
 */
package dev.teldebex.advancedreports.manager;

import dev.teldebex.advancedreports.AdvancedReports;
import dev.teldebex.advancedreports.config.ConfigManager;
import dev.teldebex.advancedreports.model.Report;
import dev.teldebex.advancedreports.model.ReportType;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

public class DiscordManager {

    private final ConfigManager configManager;
    private final HttpClient httpClient;
    private final Logger logger;

    /**
     * Master switch, checked first by every send method; it is also false when the discord module
     * is absent.
     */
    private boolean enabled;
    private String globalWebhook;

    private boolean createEnabled;
    private String createWebhook;
    private String createTitle;
    private String createColor;
    private String createAuthor;
    private List<Map<?, ?>> createFields;

    private boolean bugCreateEnabled;
    private String bugCreateWebhook;
    private String bugCreateTitle;
    private String bugCreateColor;
    private String bugCreateAuthor;
    private List<Map<?, ?>> bugCreateFields;

    private boolean statusEnabled;
    private String statusWebhook;
    private String statusTitle;
    private String statusColor;
    private List<Map<?, ?>> statusFields;

    public DiscordManager(AdvancedReports plugin, ConfigManager configManager) {
        this.configManager = configManager;
        this.httpClient = HttpClient.newBuilder().build();
        this.logger = plugin.getLogger();
        loadConfig();
    }

    public void loadConfig() {
        YamlConfiguration conf = configManager.getModule("discord");
        // Without the module only enabled is reset; the other fields keep their earlier values,
        // which no send reaches while enabled is false.
        if (conf == null) {
            this.enabled = false;
            return;
        }

        this.enabled = conf.getBoolean("enabled", false);
        this.globalWebhook = conf.getString("global-webhook-url", "");

        this.createEnabled = conf.getBoolean("events.on-report-create.enabled", false);
        this.createWebhook = conf.getString("events.on-report-create.webhook-url", "");
        this.createTitle = conf.getString("events.on-report-create.embed.title", "New Player Report");
        this.createColor = conf.getString("events.on-report-create.embed.color", "#FF5555");
        this.createAuthor = conf.getString("events.on-report-create.embed.author-name", "AdvancedReports");
        // Each entry is a map expected to hold name and value, plus an optional boolean inline.
        this.createFields = conf.getMapList("events.on-report-create.embed.fields");

        this.bugCreateEnabled = conf.getBoolean("events.on-bug-report-create.enabled", false);
        this.bugCreateWebhook = conf.getString("events.on-bug-report-create.webhook-url", "");
        this.bugCreateTitle = conf.getString("events.on-bug-report-create.embed.title", "New Bug Report");
        this.bugCreateColor = conf.getString("events.on-bug-report-create.embed.color", "#FFAA00");
        this.bugCreateAuthor = conf.getString("events.on-bug-report-create.embed.author-name", "AdvancedReports");
        this.bugCreateFields = conf.getMapList("events.on-bug-report-create.embed.fields");

        this.statusEnabled = conf.getBoolean("events.on-report-status-change.enabled", false);
        this.statusWebhook = conf.getString("events.on-report-status-change.webhook-url", "");
        this.statusTitle = conf.getString("events.on-report-status-change.embed.title", "Status Updated");
        this.statusColor = conf.getString("events.on-report-status-change.embed.color", "#55FF55");
        this.statusFields = conf.getMapList("events.on-report-status-change.embed.fields");
    }

    public void sendReportCreated(Report report) {
        if (!enabled) return;

        // Any type other than BUG_REPORT takes the player report settings.
        boolean isBug = report.getType() == ReportType.BUG_REPORT;
        if (isBug && !bugCreateEnabled) return;
        if (!isBug && !createEnabled) return;

        String url = isBug ? bugCreateWebhook : createWebhook;
        // An empty or missing event URL falls back to the global webhook; if that is empty too,
        // nothing is sent.
        if (url == null || url.isEmpty()) url = globalWebhook;
        if (url == null || url.isEmpty()) return;

        String rawColor = isBug ? bugCreateColor : createColor;
        // The leading # is dropped and the rest is parsed as base 16, so "#FF5555" becomes
        // 16733525, the decimal form the embed color takes; a value that is not hex makes parseInt
        // throw out of this method before anything is sent.
        String colorDec = String.valueOf(Integer.parseInt(rawColor.replace("#", ""), 16));

        List<Map<?, ?>> fieldsToUse = isBug ? bugCreateFields : createFields;
        StringBuilder fieldsJson = new StringBuilder("[");
        // Builds the fields array by hand, adding a comma after every entry but the last, so three
        // fields give two commas and an empty list gives "[]".
        for (int i = 0; i < fieldsToUse.size(); i++) {
            Map<?, ?> field = fieldsToUse.get(i);
            // A field map without a name or value key throws from toString, which ends the send.
            String name = field.get("name").toString();
            // Target, server and details fall back to fixed text when null (details also when
            // empty), since String.replace does not accept a null replacement.
            String value = field.get("value").toString()
                    .replace("%reporter%", report.getReporterName())
                    .replace("%target%", report.getTargetName() != null ? report.getTargetName() : "N/A")
                    .replace("%reason%", report.getReason())
                    .replace("%details%", (report.getDetails() != null && !report.getDetails().isEmpty()) ? report.getDetails() : "None")
                    .replace("%server%", report.getServerName() != null ? report.getServerName() : "Unknown");
            Object inlineObj = field.get("inline");
            // Only a real Boolean counts; a missing key or a string such as "true" gives false.
            boolean inline = inlineObj instanceof Boolean ? (Boolean) inlineObj : false;

            // Name and value are escaped so that quotes, backslashes, newlines, returns and tabs
            // in config text or report input are written as JSON escapes.
            fieldsJson.append(String.format("{\"name\": \"%s\", \"value\": \"%s\", \"inline\": %b}",
                    escape(name), escape(value), inline));
            if (i < fieldsToUse.size() - 1) fieldsJson.append(",");
        }
        fieldsJson.append("]");

        String title = isBug ? bugCreateTitle : createTitle;
        String author = isBug ? bugCreateAuthor : createAuthor;

        // The color goes in unquoted as a JSON number, while title and author go in as escaped
        // strings.
        String json = String.format("""
        {
          "embeds": [{
            "title": "%s",
            "color": %s,
            "author": { "name": "%s" },
            "fields": %s
          }]
        }
        """, escape(title), colorDec, escape(author), fieldsJson.toString());

        sendAsync(url, json);
    }

    public void sendStatusUpdated(Report report, String staffName) {
        if (!enabled || !statusEnabled) return;

        // Status changes have a single webhook setting, with the same fallback to the global URL.
        String url = statusWebhook;
        if (url == null || url.isEmpty()) url = globalWebhook;
        if (url == null || url.isEmpty()) return;

        String colorDec = String.valueOf(Integer.parseInt(statusColor.replace("#", ""), 16));

        StringBuilder fieldsJson = new StringBuilder("[");
        for (int i = 0; i < statusFields.size(); i++) {
            Map<?, ?> field = statusFields.get(i);
            String name = field.get("name").toString();
            // %staff% takes the name passed in, so staffName must not be null, and %status% uses
            // the status enum constant's name.
            String value = field.get("value").toString()
                    .replace("%id%", String.valueOf(report.getId()))
                    .replace("%status%", report.getStatus().name())
                    .replace("%staff%", staffName);
            Object inlineObj = field.get("inline");
            boolean inline = inlineObj instanceof Boolean ? (Boolean) inlineObj : false;

            fieldsJson.append(String.format("{\"name\": \"%s\", \"value\": \"%s\", \"inline\": %b}",
                    escape(name), escape(value), inline));
            if (i < statusFields.size() - 1) fieldsJson.append(",");
        }
        fieldsJson.append("]");

        String json = String.format("""
        {
          "embeds": [{
            "title": "%s",
            "color": %s,
            "fields": %s
          }]
        }
        """, escape(statusTitle), colorDec, fieldsJson.toString());

        sendAsync(url, json);
    }

    private void sendAsync(String url, String json) {
        // URI.create throws on a malformed URL here, on the caller's thread, before any request is
        // made.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();

        // The returned future is not awaited, so the caller does not block on the network;
        // exceptions such as a refused connection are logged, and the HTTP response status is not
        // examined.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).exceptionally(ex -> {
            logger.log(Level.WARNING, "Failed to send Discord webhook", ex);
            return null;
        });
    }

    // Escapes a value for use inside a JSON string literal
    private String escape(String input) {
        if (input == null) return "";
        // Backslashes are doubled first so that the backslashes added by the later replacements
        // are not doubled again; for example say "hi" becomes say \"hi\". A null input gives an
        // empty string.
        return input.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }
}

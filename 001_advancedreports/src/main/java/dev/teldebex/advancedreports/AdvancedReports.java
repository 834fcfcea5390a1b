/*
 * Bootstraps the plugin: onEnable creates configuration, database storage, the report and
 * messaging managers, the dialogs, the command executors, a join listener and usage charts. Each
 * component is built only after the ones its constructor takes. onDisable shuts down messaging and
 * then the database. The two Executor fields move work between an asynchronous scheduler thread
 * and the main server thread, where player and dialog calls are made.
 */
package dev.teldebex.advancedreports;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import dev.teldebex.advancedreports.command.AdvancedReportsCommand;
import dev.teldebex.advancedreports.command.BugReportCommand;
import dev.teldebex.advancedreports.command.MyReportsCommand;
import dev.teldebex.advancedreports.command.ReportCommand;
import dev.teldebex.advancedreports.command.ReportsCommand;
import dev.teldebex.advancedreports.config.ConfigManager;
import dev.teldebex.advancedreports.database.DatabaseManager;
import dev.teldebex.advancedreports.database.ReportRepository;
import dev.teldebex.advancedreports.dialog.BugReportCreateDialog;
import dev.teldebex.advancedreports.dialog.MyReportsDialog;
import dev.teldebex.advancedreports.dialog.ReportCreateDialog;
import dev.teldebex.advancedreports.dialog.ReportDetailDialog;
import dev.teldebex.advancedreports.dialog.ReportListDialog;
import dev.teldebex.advancedreports.listener.PlayerJoinListener;
import dev.teldebex.advancedreports.manager.MessagingManager;
import dev.teldebex.advancedreports.manager.ReportManager;

import java.util.concurrent.Executor;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class AdvancedReports extends JavaPlugin {

    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private ReportRepository reportRepository;
    private ReportManager reportManager;
    private MessagingManager messagingManager;
    private ReportCreateDialog createDialog;
    private BugReportCreateDialog bugCreateDialog;
    private ReportListDialog listDialog;
    private ReportDetailDialog detailDialog;
    private MyReportsDialog myReportsDialog;

    /**
     * Hands each task to the Bukkit scheduler's asynchronous worker threads, off the main server
     * thread.
     */
    private final Executor asyncExecutor = task -> getServer().getScheduler().runTaskAsynchronously(this, task);
    /**
     * Runs each task on the main server thread at a later tick; BugReportCommand uses it to handle
     * the cooldown result where player messages and dialogs are allowed.
     */
    private final Executor mainThreadExecutor = task -> getServer().getScheduler().runTask(this, task);

    @Override
    public void onEnable() {
        // 1. Init Logic & Storage
        this.configManager = new ConfigManager(this);
        // The database layer is given the config manager, so configuration must be loaded first;
        // initialize runs before the repository is built on top of it.
        this.databaseManager = new DatabaseManager(this, configManager);
        this.databaseManager.initialize();
        this.reportRepository = new ReportRepository(databaseManager);

        // 2. Core Managers
        this.reportManager = new ReportManager(this, reportRepository, configManager);
        // ReportManager and MessagingManager refer to each other. The messaging manager receives
        // the report manager in its constructor, and the link back is set by the setter
        // afterwards, so the report manager has no messaging manager until that call.
        this.messagingManager = new MessagingManager(this, configManager, reportManager);
        this.reportManager.setMessagingManager(messagingManager);

        // 3. Dialogs
        this.detailDialog = new ReportDetailDialog(this, reportManager, configManager);
        // The list dialog takes the detail dialog, which is why the detail dialog is created
        // first.
        this.listDialog = new ReportListDialog(this, reportManager, configManager, detailDialog);
        this.createDialog = new ReportCreateDialog(this, reportManager, configManager);
        this.bugCreateDialog = new BugReportCreateDialog(this, reportManager, configManager);
        this.myReportsDialog = new MyReportsDialog(this, reportManager, configManager);

        // 4. Commands
        getCommand("report").setExecutor(new ReportCommand(this, reportManager, configManager, createDialog));
        // One executor instance serves both /reports and /bugs; it reads the invoked label to
        // decide whether to list only bug reports.
        ReportsCommand reportsCmd = new ReportsCommand(configManager, listDialog, detailDialog);
        getCommand("reports").setExecutor(reportsCmd);
        
        // getCommand returns null for a command not declared in the plugin descriptor, so these
        // commands are wired only when present.
        PluginCommand bugCmd = getCommand("bugreport");
        if (bugCmd != null) {
            bugCmd.setExecutor(new BugReportCommand(this, reportManager, configManager, bugCreateDialog));
        }
        
        PluginCommand bugsCmd = getCommand("bugs");
        if (bugsCmd != null) {
            // Reuse ReportsCommand — it handles both /reports and /bugs based on label
            bugsCmd.setExecutor(reportsCmd);
        }
        PluginCommand adminCmd = getCommand("advancedreports");
        if (adminCmd != null) {
            AdvancedReportsCommand adminExecutor = new AdvancedReportsCommand(this, configManager, reportManager);
            adminCmd.setExecutor(adminExecutor);
            adminCmd.setTabCompleter(adminExecutor);
        }
        getCommand("myreports").setExecutor(new MyReportsCommand(this, configManager, myReportsDialog));

        // 5. Listeners
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this, reportManager, configManager), this);

        // 6. bStats metrics & Feature Stats
        int pluginId = 32285;
        Metrics metrics = new Metrics(this, pluginId);

        // Language (From main config)
        String metricsLanguage = getConfig().getString("language", "en");

        // Database and messaging type (From multi-server module)
        YamlConfiguration multi = configManager.getModule("multi-server");
        // getModule returns null when the module file could not be created, so a missing module
        // counts as multi-server disabled.
        boolean metricsMultiServer = multi != null && multi.getBoolean("enabled", false);
        // The database chart is inferred from the multi-server flag: enabled reports MYSQL,
        // otherwise SQLITE. The messaging type is upper-cased, so 'redis' becomes 'REDIS', and it
        // is always NONE when multi-server is off.
        final String metricsDatabaseType = metricsMultiServer ? "MYSQL" : "SQLITE";
        final String metricsMessagingType = metricsMultiServer ? multi.getString("messaging.type", "NONE").toUpperCase() : "NONE";

        // The chart suppliers return values captured at enable time, so a later config reload does
        // not change what is reported.
        metrics.addCustomChart(new SimplePie("language", () -> metricsLanguage));
        metrics.addCustomChart(new SimplePie("database_type", () -> metricsDatabaseType));
        metrics.addCustomChart(new SimplePie("messaging_type", () -> metricsMessagingType));

        getLogger().info("AdvancedReports has been enabled successfully!");
        getLogger().info("Native Dialog API features & Multi-Server are active.");
    }

    @Override
    public void onDisable() {
        // Either field stays null if onEnable stopped before assigning it, hence the checks;
        // messaging is shut down before the database.
        if (messagingManager != null) {
            messagingManager.shutdown();
        }
        if (databaseManager != null) {
            databaseManager.shutdown();
        }
        getLogger().info("AdvancedReports has been disabled.");
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public ReportManager getReportManager() {
        return reportManager;
    }

    public Executor getAsyncExecutor() {
        return asyncExecutor;
    }

    public Executor getMainThreadExecutor() {
        return mainThreadExecutor;
    }
}

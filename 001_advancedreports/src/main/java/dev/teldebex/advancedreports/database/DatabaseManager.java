/*
 * Sets up a HikariCP connection pool for report storage and creates the reports table and its
 * indexes. It uses MySQL when the multi-server module is enabled and a local SQLite file
 * otherwise. initialize must run before getConnection, because the pool field stays null until the
 * pool is built. shutdown closes the pool and does nothing if no pool was created. The same
 * dialect flag picks the JDBC URL, the pool size and the SQL keywords used to create the table.
 */
package dev.teldebex.advancedreports.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import dev.teldebex.advancedreports.AdvancedReports;
import dev.teldebex.advancedreports.config.ConfigManager;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;

public class DatabaseManager {

    private final AdvancedReports plugin;
    private final ConfigManager configManager;
    /**
     * Null until initialize builds the pool. If the HikariDataSource constructor throws, it stays
     * null. If only table creation fails, the pool is kept.
     */
    private HikariDataSource dataSource;

    public DatabaseManager(AdvancedReports plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    public void initialize() {
        YamlConfiguration multiServer = configManager.getModule("multi-server");
        // A missing multi-server module or an absent enabled key both lead to SQLite.
        boolean isMySQL = multiServer != null && multiServer.getBoolean("enabled", false);

        HikariConfig config = new HikariConfig();

        if (isMySQL) {
            String host = multiServer.getString("database.host", "localhost");
            int port = multiServer.getInt("database.port", 3306);
            String db = multiServer.getString("database.database", "advancedreports");
            String user = multiServer.getString("database.username", "root");
            String pass = multiServer.getString("database.password", "");
            boolean ssl = multiServer.getBoolean("database.use-ssl", false);

            config.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + db + "?useSSL=" + ssl);
            config.setUsername(user);
            config.setPassword(pass);
            config.setMaximumPoolSize(multiServer.getInt("database.pool-size", 10));
            plugin.getLogger().info("Connecting to MySQL Database...");
        } else {
            String dbPath = new File(plugin.getDataFolder(), "reports.db").getAbsolutePath();
            config.setJdbcUrl("jdbc:sqlite:" + dbPath);
            // With a single pooled connection, every caller shares the one SQLite connection and
            // waits for it in turn.
            config.setMaximumPoolSize(1);
            plugin.getLogger().info("Connecting to SQLite Database...");
        }

        try {
            dataSource = new HikariDataSource(config);
            createTables(isMySQL);
            plugin.getLogger().info("Database connected successfully.");
        } catch (Exception e) {
            // Pool and table-creation errors are only logged and not rethrown, so callers of
            // initialize cannot tell that it failed.
            plugin.getLogger().log(Level.SEVERE, "Failed to connect to database!", e);
        }
    }

    private void createTables(boolean isMySQL) throws SQLException {
        // MySQL and SQLite spell the auto-increment keyword differently. UUIDs are stored as
        // 36-character strings, which VARCHAR(36) fits exactly on MySQL.
        String autoInc = isMySQL ? "AUTO_INCREMENT" : "AUTOINCREMENT";
        String typeSql = isMySQL ? "VARCHAR(36)" : "TEXT";

        String sql = "CREATE TABLE IF NOT EXISTS reports (" +
                "id INTEGER PRIMARY KEY " + autoInc + ", " +
                "type VARCHAR(32) NOT NULL DEFAULT 'PLAYER_REPORT', " +
                "reporter_uuid " + typeSql + " NOT NULL, " +
                "reporter_name VARCHAR(64) NOT NULL, " +
                "target_uuid " + typeSql + ", " +
                "target_name VARCHAR(64), " +
                "reason VARCHAR(128) NOT NULL, " +
                "details TEXT, " +
                "status VARCHAR(32) NOT NULL DEFAULT 'OPEN', " +
                "created_at BIGINT NOT NULL, " +
                "resolved_by VARCHAR(64), " +
                "resolved_at BIGINT, " +
                "server_name VARCHAR(64), " +
                "location TEXT" +
                ");";

        String indexSql = "CREATE INDEX IF NOT EXISTS idx_reports_status ON reports(status);";
        String indexReportByPlayer = "CREATE INDEX IF NOT EXISTS idx_reports_reporter ON reports(reporter_uuid);";

        // Takes a connection from the pool that was just built. Try-with-resources closes the
        // statement and returns the connection even when a statement throws, and the exception
        // then propagates to initialize.
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
            stmt.execute(sql);

            // On SQLite an index failure propagates just as a table failure does.
            if (!isMySQL) {
                stmt.execute(indexSql);
                stmt.execute(indexReportByPlayer);
            } else {
                // On MySQL, index creation failures are ignored
                try { stmt.execute(indexSql); } catch (Exception ignored) {}
                try { stmt.execute(indexReportByPlayer); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Throws NullPointerException if called before a pool was built, since dataSource is still
     * null then.
     */
    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * A second call, or a call after pool construction failed, does nothing because of the null
     * and isClosed checks.
     */
    public void shutdown() {
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            plugin.getLogger().info("Database connection closed.");
        }
    }
}

/*
 * Tests shared storage and cross-server notices against a real MySQL-protocol database and Redis,
 * and runs only when AR_MYSQL_HOST is set. Each test drops the reports table and writes a
 * multi-server module file that chooses the messaging type. Some tests then insert a row as if
 * another server had filed it. Both transports use two notice forms: NewReport with an id, and
 * StatusUpdate with an id, staff name and status. Redis carries them as colon-joined text, and
 * plug-in messages carry them as UTF strings and ints.
 */
package dev.teldebex.advancedreports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import dev.teldebex.advancedreports.model.ReportStatus;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/** Needs the MariaDB and Redis that .ci/run starts; AR_MYSQL_HOST and AR_REDIS_HOST point at them. */
@EnabledIfEnvironmentVariable(named = "AR_MYSQL_HOST", matches = ".+")
class MultiServerTest extends PluginTest {

    private static final String MYSQL = System.getenv("AR_MYSQL_HOST");
    /**
     * Redis defaults to the local host when no host is given.
     */
    private static final String REDIS = System.getenv().getOrDefault("AR_REDIS_HOST", "127.0.0.1");
    /**
     * The Redis channel and the plug-in message channel both use this name.
     */
    private static final String CHANNEL = "advancedreports:notify";

    private Connection mysql() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://" + MYSQL + ":3306/advancedreports_test", "advancedreports", "advancedreports");
    }

    @BeforeEach
    void emptyDatabase() throws SQLException {
        try (Connection conn = mysql()) {
            // Dropping the table gives each test an empty one, so the plug-in's first report gets
            // id 1.
            conn.createStatement().execute("DROP TABLE IF EXISTS reports");
        }
    }

    private void multiServer(String messaging) throws Exception {
        // messaging is NONE, REDIS or PLUGIN_MESSAGE as each test needs, and the pool is limited
        // to two connections.
        write("modules/multi-server.yml", "enabled: true\ndatabase:\n  host: " + MYSQL + "\n  database: advancedreports_test\n"
                + "  username: advancedreports\n  password: advancedreports\n  pool-size: 2\n"
                + "messaging:\n  type: " + messaging + "\n  redis:\n    host: " + REDIS + "\n");
    }

    /** Report #2, filed on another server that shares the database. */
    private void reportFromAnotherServer() throws SQLException {
        // The fixed id 2 follows the plug-in's report 1. Type and status are left to the table's
        // defaults, and later assertions rely on the row counting as open.
        try (Connection conn = mysql(); PreparedStatement stmt = conn.prepareStatement("INSERT INTO reports "
                + "(id, reporter_uuid, reporter_name, target_name, reason, created_at, server_name) VALUES (2, ?, 'carl', 'dave', 'Spam', ?, 'Lobby')")) {
            stmt.setString(1, UUID.randomUUID().toString());
            stmt.setLong(2, System.currentTimeMillis());
            stmt.executeUpdate();
        }
    }

    @Test
    void reportsAreStoredAndReadInMysql() throws Exception {
        multiServer("NONE");
        // The second reason button is Griefing, as the row check below confirms.
        start("join alice", "join bob", "as alice report bob", "click alice 2", "click alice 1 details=broke");
        try (Connection conn = mysql(); ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM reports")) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt("id"));
            assertEquals("PLAYER_REPORT", rs.getString("type"));
            assertEquals("bob", rs.getString("target_name"));
            assertEquals("Griefing", rs.getString("reason"));
            assertEquals("world,0,64,0,0.0,0.0", rs.getString("location"));
        }
        restart();
        reportFromAnotherServer();
        // Both rows are read back from MySQL, newest first: the foreign report 2, then report 1.
        assertEquals(List.of(2, 1), get(plugin().getReportManager().getOpenReportsAsync(true)).stream().map(r -> r.getId()).toList());
    }

    @Test
    void redisCarriesNewReportsAndStatusChanges() throws Exception {
        multiServer("REDIS");
        // A thread-safe list is used because the subscriber thread adds to it while the test
        // thread reads it.
        List<String> published = new CopyOnWriteArrayList<>();
        JedisPubSub listener = new JedisPubSub() {
            @Override
            public void onMessage(String channel, String message) {
                published.add(message);
            }
        };
        // subscribe blocks until unsubscribed, so it runs on its own thread.
        Thread subscriber = new Thread(() -> {
            try (Jedis jedis = new Jedis(REDIS, 6379)) {
                jedis.subscribe(listener, CHANNEL);
            }
        });
        subscriber.start();
        try (Jedis jedis = new Jedis(REDIS, 6379)) {
            // Redis pub/sub keeps no messages for late subscribers, so the plug-in starts only
            // after the listener is subscribed.
            waitFor(listener::isSubscribed);
            start("join alice", "join bob", "join mod", "op mod");
            get(plugin().getReportManager().createPlayerReport(server.player("alice").getUniqueId(), "alice",
                    server.player("bob").getUniqueId(), "bob", "Cheating", "", null, "Survival"));
            get(plugin().getReportManager().changeStatus(1, ReportStatus.ACCEPTED, "mod"));
            // Redis notices are colon-joined text: NewReport:<id> and
            // StatusUpdate:<id>:<staff>:<status>.
            waitFor(() -> published.contains("NewReport:1") && published.contains("StatusUpdate:1:mod:ACCEPTED"));

            reportFromAnotherServer();
            // Publishing by hand stands in for the other server. The notice carries only the id,
            // so carl, dave, Spam and Lobby must come from report 2's row in the database.
            jedis.publish(CHANNEL, "NewReport:2");
            waitFor(() -> told("mod", "[Lobby] New report #2: carl reported dave for Spam."));
            jedis.publish(CHANNEL, "StatusUpdate:2:admin:DENIED");
            waitFor(() -> told("mod", "Report #2 was set to DENIED by admin."));
        } finally {
            // Unsubscribing ends the blocking subscribe so the thread can finish, and join waits
            // at most five seconds.
            listener.unsubscribe();
            subscriber.join(5000);
        }
    }

    @Test
    void pluginMessagesCarryNewReportsAndStatusChanges() throws Exception {
        multiServer("PLUGIN_MESSAGE");
        start("join alice", "join bob", "join mod", "op mod", "as alice report bob", "click alice 3", "click alice 1");
        // The plug-in's outgoing NewReport is read back field by field in the order it was
        // written.
        ByteArrayDataInput sent = ByteStreams.newDataInput(outgoing());
        assertEquals("NewReport", sent.readUTF());
        assertEquals(1, sent.readInt());

        get(plugin().getReportManager().changeStatus(1, ReportStatus.ACCEPTED, "mod"));
        server.settle();
        sent = ByteStreams.newDataInput(outgoing());
        // After its tag, StatusUpdate carries the id, the staff name and the status.
        assertEquals(List.of("StatusUpdate", 1, "mod", "ACCEPTED"), List.of(sent.readUTF(), sent.readInt(), sent.readUTF(), sent.readUTF()));

        reportFromAnotherServer();
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF("NewReport");
        out.writeInt(2);
        // The inbound message is delivered through alice, Base64-encoded for the script line.
        run("message alice " + CHANNEL + " " + Base64.getEncoder().encodeToString(out.toByteArray()));
        assertTrue(told("mod", "[Lobby] New report #2: carl reported dave for Spam."));
        out = ByteStreams.newDataOutput();
        out.writeUTF("StatusUpdate");
        out.writeInt(2);
        out.writeUTF("admin");
        out.writeUTF("DENIED");
        run("message alice " + CHANNEL + " " + Base64.getEncoder().encodeToString(out.toByteArray()));
        assertTrue(told("mod", "Report #2 was set to DENIED by admin."));
    }

    /** The newest plug-in message sent out through the first online player. */
    private byte[] outgoing() {
        List<String> messages = log("alice").stream().filter(line -> line.startsWith("plugin message " + CHANNEL + " ")).toList();
        // The last matching line is the newest, and its Base64 payload follows the prefix.
        return Base64.getDecoder().decode(messages.get(messages.size() - 1).substring(("plugin message " + CHANNEL + " ").length()));
    }
}

/*
 * Base for the plug-in tests: start boots a PaperServer on a fresh temporary folder and runs
 * script lines through it, and the helpers read a player's chat log or open dialog. Files written
 * before start are already in the data folder when the plug-in boots, and restart reuses the same
 * folder, so anything stored there survives it. A server that was started is stopped after each
 * test.
 */
package dev.teldebex.advancedreports;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.paper.PaperServer;

/** Runs the plug-in in the Paper stand-in, as a server would, one server folder a test. */
abstract class PluginTest {

    @TempDir
    File folder;
    PaperServer server;

    File dataFile(String path) {
        // Resolves against the server folder, so it also names files the plug-in writes itself,
        // such as reports.db.
        return new File(folder, "plugins/AdvancedReports/" + path);
    }

    /** Writes a file into the plug-in's data folder; the plug-in fills in the keys it lacks. */
    void write(String path, String yaml) throws IOException {
        // mkdirs is needed for nested paths like modules/bug-report.yml, because writeString does
        // not create missing folders.
        dataFile(path).getParentFile().mkdirs();
        Files.writeString(dataFile(path).toPath(), yaml, StandardCharsets.UTF_8);
    }

    void start(String... lines) throws Exception {
        server = PaperServer.start(folder);
        run(lines);
    }

    void restart() throws Exception {
        server.stop();
        // start() with no lines boots a new server on the same folder without replaying the
        // earlier script, so players must join again.
        start();
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
        }
    }

    void run(String... lines) {
        for (String line : lines) {
            server.run(line);
        }
    }

    AdvancedReports plugin() {
        return (AdvancedReports) server.plugin();
    }

    <T> T get(CompletableFuture<T> future) throws Exception {
        return future.get(10, TimeUnit.SECONDS);
    }

    List<String> log(String player) {
        return server.player(player).log();
    }

    String lastMessage(String player) {
        List<String> log = log(player);
        // Null when the player has received nothing yet.
        return log.isEmpty() ? null : log.get(log.size() - 1);
    }

    String dialog(String player) {
        return server.player(player).dialog();
    }

    boolean told(String player, String text) {
        return log(player).stream().anyMatch(line -> line.contains(text));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // Fails the test once ten seconds have passed, and checks the condition again every 20
            // ms.
            assertTrue(System.currentTimeMillis() < end, "timed out waiting");
            Thread.sleep(20);
        }
    }
}

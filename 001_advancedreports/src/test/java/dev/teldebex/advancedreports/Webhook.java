/*
 * A local HTTP server for tests. Every request to any path is recorded as its path, a space and
 * its UTF-8 body, then answered 204 with no body.
 */
package dev.teldebex.advancedreports;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A local HTTP endpoint standing in for Discord: keeps each posted body with its path. */
final class Webhook implements AutoCloseable {

    /**
     * Copy-on-write, because the handler thread adds while the test thread reads.
     */
    final List<String> posts = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    Webhook() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            posts.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        http.stop(0);
    }
}

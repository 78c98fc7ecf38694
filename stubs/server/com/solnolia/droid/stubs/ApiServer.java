package com.solnolia.droid.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the app's servers: the API (www.bookapp.example), the sample books
 * (ebooks.bookapp.example) and the link images (their hosts). It serves the files under
 * stubs/data/&lt;host&gt;/&lt;path&gt; ("index.json" for a path ending in "/") and answers 404 for any
 * other path. start() points the JVM's HTTP proxy setting at it, so the code's URLs stay as they are.
 */
public final class ApiServer {
    private static final File DATA = new File("stubs/data");

    /** When set, JSON is answered with a body that is no JSON. */
    public volatile boolean invalidJson;

    private HttpServer server;

    /** Listens on a free port of 127.0.0.1, sets http.proxyHost/http.proxyPort to it and returns the port. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        // A proxied request names the whole URL: its host picks the folder, its path the file.
        URI uri = exchange.getRequestURI();
        String path = uri.getPath().endsWith("/") ? uri.getPath() + "index.json" : uri.getPath();
        File file = new File(new File(DATA, String.valueOf(uri.getHost())), path);
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = invalidJson && path.endsWith(".json")
                ? "{ not json".getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * Serves the files under stubs/lists over HTTP from a JDK HttpServer on the loopback address, with
 * a 404 for any path that is not a file. useSources turns list names on a running server into
 * comma-separated URLs and stores them in the talravio.sources system property.
 */
package com.talravio.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** The rule-list servers for the tests: the JDK's HttpServer on loopback serving stubs/lists. */
final class Lists {
    private Lists() {}

    static HttpServer serve() throws IOException {
        // Port 0 lets the system pick a free port; useSources reads it back from the server's
        // address.
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // The request path is resolved below stubs/lists relative to the working
                // directory.
                File f = new File("stubs/lists", ex.getRequestURI().getPath());
                if (!f.isFile()) {
                    // A length of -1 sends the 404 with no body.
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
                }
                byte[] body = Files.readAllBytes(f.toPath());
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    /** Points the talravio.sources setting at these lists on the server. */
    static void useSources(HttpServer server, String... names) {
        StringBuilder b = new StringBuilder();
        for (String name : names) {
            // A comma goes only between entries, so one name gives a single URL with no separator.
            b.append(b.length() == 0 ? "" : ",").append("http://127.0.0.1:")
                    .append(server.getAddress().getPort()).append('/').append(name);
        }
        System.setProperty("talravio.sources", b.toString());
    }
}

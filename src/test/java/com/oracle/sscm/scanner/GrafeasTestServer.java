/*
 * Minimal HTTP server on a free loopback port. It records the path and JSON body of every request
 * to any path, and answers each with the current status and no body. Tests inspect what a client
 * posted, and set status to make a post fail; close stops the server at once.
 */
package com.oracle.sscm.scanner;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * In-test Grafeas server: keeps the path and the JSON body of each POST, and answers with status.
 */
public class GrafeasTestServer implements AutoCloseable {
    public final List<String> paths = new CopyOnWriteArrayList<>();
    public final List<JSONObject> occurrences = new CopyOnWriteArrayList<>();
    /**
     * volatile because the server thread reads the status that the test thread sets.
     */
    public volatile int status = 200;
    private final HttpServer server;

    public GrafeasTestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            occurrences.add((JSONObject) JSONValue.parse(exchange.getRequestBody()));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }
}

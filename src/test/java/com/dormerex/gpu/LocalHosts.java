/*
 * Runs one HTTP server on a free loopback port and points the service's outside-host URLs at it,
 * so tests can script each path's answer. A test calls start first and then reply to set a path's
 * status and JSON. Afterwards it reads hits and headers to check what the service sent. All four
 * maps are static, so replies, counts and headers outlive a single test and are shared by every
 * test class in the JVM.
 */
package com.dormerex.gpu;

import com.dormerex.gpu.config.ApplicationPropertyConfig;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A local HTTP server that answers the outside hosts' paths with the status and JSON a test gives,
 * and counts the calls and keeps the last request headers of each path.
 */
class LocalHosts {

    /**
     * Null until the first start; the synchronized start creates it once, and nothing here stops
     * it.
     */
    private static HttpServer server;
    /**
     * Maps a path to {status, JSON body}; a later reply for the same path replaces the earlier
     * one.
     */
    private static final Map<String, Object[]> replies = new ConcurrentHashMap<>();
    static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    static final Map<String, Headers> headers = new ConcurrentHashMap<>();

    /** Starts the server once and points every outside host's base URL at it. */
    static synchronized void start() {
        if (server == null) {
            try {
                // Port 0 lets the system pick a free port, which getAddress reads back below.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
                // Only the headers of the last request to each path are kept.
                headers.put(path, exchange.getRequestHeaders());
                // A path with no scripted reply answers 404 with "{}".
                Object[] reply = replies.getOrDefault(path, new Object[]{404, "{}"});
                byte[] body = reply[1].toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders((Integer) reply[0], body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
        // Runs on every call, not only the first, so the URLs are set again even if something
        // changed them since.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ApplicationPropertyConfig.HYPERSTACK_API_URL = base + "/hyperstack";
        ApplicationPropertyConfig.CIVO_API_URL = base + "/civo";
        ApplicationPropertyConfig.LATITUDE_API_URL = base + "/latitude";
        ApplicationPropertyConfig.LEADERGPU_API_URL = base + "/leadergpu";
        ApplicationPropertyConfig.DENVRDATA_API_URL = base + "/denvrdata";
        ApplicationPropertyConfig.GOOGLE_TOKENINFO_URL = base + "/google";
    }

    static void reply(String path, int status, String json) {
        replies.put(path, new Object[]{status, json});
    }

    /**
     * Gives 0 for a path that was never called, without adding it to the map.
     */
    static int hits(String path) {
        return hits.getOrDefault(path, new AtomicInteger()).get();
    }
}

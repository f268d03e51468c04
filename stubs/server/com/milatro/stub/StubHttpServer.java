// Stands in for the SDK's server (REST API, upload): an HTTP server on 127.0.0.1 answering what its driver queued.
package com.milatro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubHttpServer implements Closeable {
    /** One request received: path keeps its query; header names are matched ignoring case. */
    public record Request(String method, String path, Map<String, List<String>> headers, byte[] body) {
        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            }
            return null;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private record Answer(int status, String body) {}

    private final HttpServer server;
    private final Recorded<Request> requests = new Recorded<>();
    private final Map<String, ArrayDeque<Answer>> answers = new HashMap<>();

    public StubHttpServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Queues one answer for path (with or without its query); each request takes the next one, none left = 404. */
    public synchronized void enqueue(String path, int status, String body) {
        answers.computeIfAbsent(path, p -> new ArrayDeque<>()).add(new Answer(status, body));
    }

    public List<Request> requests() {
        return requests.all();
    }

    /** The next request for path (query left out) not yet returned here, or null after millis. */
    public Request awaitRequest(String path, long millis) {
        return requests.await(request -> request.path().split("\\?")[0].equals(path), millis);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        String full = query == null ? path : path + "?" + query;
        byte[] body = ex.getRequestBody().readAllBytes();
        Answer a;
        requests.add(new Request(ex.getRequestMethod(), full, new HashMap<>(ex.getRequestHeaders()), body));
        synchronized (this) {
            ArrayDeque<Answer> q = answers.get(full);
            if (q == null || q.isEmpty()) q = answers.get(path);
            a = q == null || q.isEmpty() ? new Answer(404, "") : q.poll();
        }
        byte[] out = a.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(a.status(), out.length == 0 ? -1 : out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

// The HTTP side shared by the stand-in servers: an HTTP server on this machine's loopback address
// that records each request's method, path and query parameters, answers JSON, and serves the
// files under the data folder "stand-ins/files".
package com.ember.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class StandInServer {
    /** One request as the server received it. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, List<String>> params;
        public final String body;

        Request(String method, String path, Map<String, List<String>> params, String body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
        }

        /** @return the first value of the parameter, or null */
        public String param(String name) {
            List<String> values = params.get(name);
            return values == null ? null : values.get(0);
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    protected static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final String[] headers;

        Reply(int status, String contentType, byte[] body, String... headers) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.headers = headers;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<Request>();

    protected StandInServer() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    /** @return the base URL, scheme, host and port */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** @return the requests received for the path, oldest first */
    public synchronized List<Request> requests(String path) {
        List<Request> matching = new ArrayList<Request>();
        for (Request request : requests) {
            if (request.path.equals(path)) {
                matching.add(request);
            }
        }
        return matching;
    }

    /** Forgets the requests received so far. */
    public synchronized void forgetRequests() {
        requests.clear();
    }

    /** @return whether the server reads the body of requests to the path */
    protected boolean readsBody(String path) {
        return false;
    }

    protected abstract Reply answer(Request request, String rawQuery) throws Exception;

    private void handle(HttpExchange exchange) throws IOException {
        String rawQuery = exchange.getRequestURI().getRawQuery();
        String path = exchange.getRequestURI().getPath();
        String body = readsBody(path) ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "";
        Request request = new Request(exchange.getRequestMethod(), path, parseQuery(rawQuery), body);
        synchronized (this) {
            requests.add(request);
        }
        Reply reply;
        try {
            reply = answer(request, rawQuery);
        } catch (Exception e) {
            reply = json(500, "{\"error\":\"" + e + "\"}");
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (int i = 0; i + 1 < reply.headers.length; i += 2) {
            exchange.getResponseHeaders().set(reply.headers[i], reply.headers[i + 1]);
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    static Map<String, List<String>> parseQuery(String rawQuery) {
        Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
        }
        return params;
    }

    protected static Reply json(int status, String body) {
        return new Reply(status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    /** @return the named file of the data folder, or 404 */
    protected static Reply file(String name) throws IOException {
        InputStream in = name.contains("..") ? null : StandInServer.class.getResourceAsStream("/stand-ins/files/" + name);
        if (in == null) {
            return new Reply(404, "text/plain", new byte[0]);
        }
        try (InputStream data = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            data.transferTo(out);
            return new Reply(200, "application/octet-stream", out.toByteArray());
        }
    }

    /** @return the text of a data file, with "{base}" replaced by this server's base URL */
    protected String dataFile(String name) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/stand-ins/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", getBaseUrl());
        }
    }
}

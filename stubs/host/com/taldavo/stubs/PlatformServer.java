/*
 * Stand-in for the platform server, which cannot be had here: a small HTTP server (JDK
 * com.sun.net.httpserver) on 127.0.0.1 with just the endpoints that the project's Retrofit
 * services and responder fragments call. It keeps real state in memory; runnable by itself:
 * java -cp ... com.taldavo.stubs.PlatformServer [port].
 */
package com.taldavo.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class PlatformServer {

    /** The port of the platform_server_url setting. */
    public static final int DEFAULT_PORT = 8089;

    static final Gson GSON = new Gson();

    /** A pairing code handed out to the member app or for a visit, and what the device did with it. */
    public static class Pairing {
        public final String code;
        public volatile boolean paired;
        public volatile boolean online;

        Pairing(String code) {
            this.code = code;
        }
    }

    /** Every pairing code issued, by code; the device stand-in pairs one of them. */
    public final Map<String, Pairing> pairings = new ConcurrentHashMap<>();

    /** The pairing code last issued to the member app: the one whose status the app asks for. */
    public volatile Pairing memberPairing;

    private final int port;
    private final Map<String, HttpHandler> routes = new LinkedHashMap<>();
    /** How many requests the server is answering now. */
    public final AtomicInteger busy = new AtomicInteger();
    /** The visits' endpoints and state. */
    public final VisitApi visits;
    private HttpServer server;
    private int nextCode = 1000;

    public PlatformServer(int port) {
        this.port = port;
        route("/tyto/pair", exchange -> {
            Map<?, ?> body = readJson(exchange, Map.class);
            Pairing pairing = pairings.get(String.valueOf(body.get("pairingCode")));
            if (pairing == null) {
                send(exchange, 404, Map.of("error", "unknown pairing code"));
                return;
            }
            pairing.paired = true;
            pairing.online = !Boolean.FALSE.equals(body.get("online"));
            send(exchange, 200, Map.of("paired", true));
        });
        route("/member/tyto/pairingCode", exchange -> {
            memberPairing = newPairing();
            send(exchange, 200, Map.of("pairingCode", memberPairing.code));
        });
        route("/member/tyto/pairingStatus", exchange -> {
            Pairing pairing = memberPairing;
            if (pairing == null) {
                send(exchange, 404, Map.of("error", "no pairing code issued"));
                return;
            }
            send(exchange, 200, Map.of("pairingStatus", pairing.paired ? "PAIRED" : "NOT_PAIRED", "online", pairing.online));
        });
        visits = VisitApi.register(this);
    }

    public static PlatformServer start(int port) throws IOException {
        PlatformServer platformServer = new PlatformServer(port);
        platformServer.up();
        return platformServer;
    }

    /** Starts answering on the port, again after stop() with the same state. */
    public synchronized void up() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        routes.forEach(server::createContext);
        server.start();
    }

    /** Stops answering (the server is down); the state stays. */
    public synchronized void stop() {
        server.stop(0);
    }

    /** Issues a new pairing code, not yet paired. */
    public synchronized Pairing newPairing() {
        Pairing pairing = new Pairing(String.valueOf(nextCode++));
        pairings.put(pairing.code, pairing);
        return pairing;
    }

    /** Answers requests under the path with the handler; a handler's exception gives a 500. */
    public synchronized void route(String path, HttpHandler handler) {
        routes.put(path, exchange -> {
            busy.incrementAndGet();
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, Map.of("error", String.valueOf(e)));
            } finally {
                exchange.close();
                busy.decrementAndGet();
            }
        });
        if (server != null) {
            server.createContext(path, routes.get(path));
        }
    }

    public static <T> T readJson(HttpExchange exchange, Class<T> type) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, type);
        }
    }

    public static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = (body == null ? "" : GSON.toJson(body)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("platform server stand-in on 127.0.0.1:" + port);
    }
}

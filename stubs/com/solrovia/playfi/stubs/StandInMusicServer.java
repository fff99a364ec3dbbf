/*
 * Stand-in for the music services' servers: one small HTTP server on 127.0.0.1 that serves every
 * service stand-in. It makes the audio of catalog tracks itself (GET /audio/<track id>.wav: a short
 * tone as a WAV, its pitch taken from the id; /audio/<seconds>/<track id>.wav: one that long;
 * GET /live/<station id>.wav: a live station's stream, its tone sent on, a second at a time, until
 * the listener hangs up, at most an hour) and serves the web APIs that the code calls by URL,
 * each service under its own path prefix (a Route of its stand-in, listed in ROUTES). Each service's
 * catalog is a data file stubs/com/solrovia/playfi/stubs/catalog/<service>.json, read with catalog().
 *
 * The code's base URLs are pointed at it by system properties (each service's own setting, value
 * baseUrl() + its prefix). Tests and the start call start(); by hand:
 * java -cp <classes> com.solrovia.playfi.stubs.StandInMusicServer [port]
 */
package com.solrovia.playfi.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandInMusicServer {

    /** One service's web API under its prefix; answers computed from the request and its catalog. */
    public interface Route {
        /** The path prefix, e.g. "/deezer/". */
        String prefix();

        /** Answers one request whose path starts with prefix(). */
        void handle(HttpExchange exchange) throws IOException;
    }

    /** The services' routes, one line each. */
    private static final String[] ROUTES = {
        "com.solrovia.playfi.stubs.StandInDropboxApi",
        "com.solrovia.playfi.stubs.StandInVTunerApi",
        "com.solrovia.playfi.stubs.StandInDeezerApi",
        "com.solrovia.playfi.stubs.StandInSiriusXmApi",
        "com.solrovia.playfi.stubs.StandInKkboxApi",
        "com.solrovia.playfi.stubs.StandInRhapsodyApi",
        "com.solrovia.playfi.stubs.StandInBeatsApi",
        "com.solrovia.playfi.stubs.StandInPandoraApi",
        "com.solrovia.playfi.stubs.StandInGooglePlayMusicApi",
    };

    private static StandInMusicServer instance;
    private static final Map<String, JsonObject> catalogs = new HashMap<>();

    private final HttpServer server;

    private StandInMusicServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        server.createContext("/audio/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/audio/".length());
            int slash = name.indexOf('/');
            reply(exchange, 200, "audio/wav", tone(name, slash > 0 ? Integer.parseInt(name.substring(0, slash)) : 3));
        });
        server.createContext("/live/", exchange -> live(exchange, exchange.getRequestURI().getPath().substring("/live/".length())));
        for (String name : ROUTES) {
            try {
                Route route = (Route) Class.forName(name).newInstance();
                server.createContext(route.prefix(), route::handle);
            } catch (ReflectiveOperationException e) {
                throw new IOException("route " + name, e);
            }
        }
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "StandInMusicServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Starts the server once (port from playfi.standin.port, else a free one) and returns it. */
    public static synchronized StandInMusicServer start() throws IOException {
        if (instance == null) {
            instance = new StandInMusicServer(Integer.getInteger("playfi.standin.port", 0));
        }
        return instance;
    }

    /** http://127.0.0.1:port, the base of every route. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The URL of a catalog track's audio. */
    public String audioUrl(String trackId) {
        return baseUrl() + "/audio/" + trackId + ".wav";
    }

    /** The URL of a catalog track's audio lasting this many seconds. */
    public String audioUrl(String trackId, int seconds) {
        return baseUrl() + "/audio/" + seconds + "/" + trackId + ".wav";
    }

    /** The URL of a live station's stream, which goes on until the listener stops it. */
    public String liveUrl(String stationId) {
        return baseUrl() + "/live/" + stationId + ".wav";
    }

    /** A service's catalog data file, read once and kept (its state changes stay for the run). */
    public static synchronized JsonObject catalog(String service) {
        JsonObject catalog = catalogs.get(service);
        if (catalog == null) {
            InputStream in = StandInMusicServer.class.getResourceAsStream("catalog/" + service + ".json");
            if (in == null) {
                throw new IllegalArgumentException("no catalog " + service);
            }
            catalog = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            catalogs.put(service, catalog);
        }
        return catalog;
    }

    /** The request's body as text. */
    public static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A query parameter of the request, decoded; null when absent. */
    public static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                if (key.equals(name)) {
                    try {
                        return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return null;
    }

    /** Sends a whole answer. */
    public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends a JSON (or other text) answer. */
    public static void reply(HttpExchange exchange, int status, String json) throws IOException {
        reply(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A live stream: the WAV header of an hour, then the id's tone a second at a time, as the
     * clock runs (at most 5 seconds ahead); a listener that hangs up (stops the station) ends it.
     */
    private static void live(HttpExchange exchange, String id) throws IOException {
        byte[] second = tone(id, 1);
        long start = System.currentTimeMillis();
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(tone(id, 0, 3600));
            for (int i = 0; i < 3600; i++) {
                out.write(second, 44, second.length - 44);
                Thread.sleep(Math.max(0, start + (i - 5) * 1000L - System.currentTimeMillis()));
            }
        } catch (IOException | InterruptedException hungUp) {
            exchange.close();
        }
    }

    /** The sample rate of the tones (16 bit, stereo). */
    static final int RATE = 44100;

    /** A WAV of the given length: 44.1 kHz, 16 bit, stereo, a quiet tone whose pitch comes from the id. */
    static byte[] tone(String id, int seconds) throws IOException {
        return tone(id, seconds, seconds);
    }

    /** A WAV header of the given length followed by that many seconds of the id's tone. */
    private static byte[] tone(String id, int seconds, int headerSeconds) throws IOException {
        int rate = RATE;
        int frames = rate * seconds;
        int dataLength = rate * headerSeconds * 4;
        double pitch = 220 + Math.abs(id.hashCode() % 440);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(44 + frames * 4);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + dataLength));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeInt(Integer.reverseBytes(rate));
        out.writeInt(Integer.reverseBytes(rate * 4));
        out.writeShort(Short.reverseBytes((short) 4));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(dataLength));
        for (int i = 0; i < frames; i++) {
            short sample = (short) (1000 * Math.sin(2 * Math.PI * pitch * i / rate));
            out.writeShort(Short.reverseBytes(sample));
            out.writeShort(Short.reverseBytes(sample));
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            System.setProperty("playfi.standin.port", args[0]);
        }
        System.out.println(start().baseUrl());
        Thread.currentThread().join();
    }
}

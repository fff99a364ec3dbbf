/*
 * Stand-in for the Google Play Music web API that GooglePlayMusicApi calls by URL: served by
 * StandInMusicServer under /googleplaymusic/, the app pointed at it with the setting
 * playfi.googleplaymusic.url = StandInMusicServer.start().baseUrl() + "/googleplaymusic/". Every answer
 * is computed from the request and the library catalog/googleplaymusic.json: a sign-in checks the one
 * account (a wrong pair: BadAuthentication; the account password of this 2-step account:
 * InvalidSecondFactor; its app password: a session token), the library and playlists come from the
 * catalog, playlist edits (create, delete, add and remove entries) change it, a request needs a
 * token the sign-in gave (else 401), and a stream request answers the track's audio URL on this
 * server.
 * The account has no registered device (sign-in and streams answer NoRegisteredDevices) unless a
 * test calls setDeviceRegistered(true).
 */
package com.solrovia.playfi.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StandInGooglePlayMusicApi implements StandInMusicServer.Route {

    private static volatile boolean deviceRegistered;
    private static final Set<String> tokens = new HashSet<>();
    private static int nextEntry = 100;

    /** Test only: registers a device with the stand-in account (false: none). */
    public static void setDeviceRegistered(boolean registered) {
        deviceRegistered = registered;
    }

    @Override
    public String prefix() {
        return "/googleplaymusic/";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(parse(StandInMusicServer.body(exchange)));
        }
        String path = exchange.getRequestURI().getPath().substring(prefix().length());
        JsonObject catalog = StandInMusicServer.catalog("googleplaymusic");
        int status = 200;
        JsonObject answer = new JsonObject();
        synchronized (catalog) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (path.equals("login")) {
                JsonObject account = catalog.getAsJsonObject("account");
                // the form's password was URL-encoded, then XML-escaped
                String password = StringEscapeUtils.unescapeXml(String.valueOf(params.get("Passwd")));
                boolean user = account.get("email").getAsString().equalsIgnoreCase(String.valueOf(params.get("Email")));
                if (user && account.get("password").getAsString().equals(password)) {
                    status = 403;
                    answer.addProperty("error", "InvalidSecondFactor");
                } else if (!user || !account.get("appPassword").getAsString().equals(password)) {
                    status = 403;
                    answer.addProperty("error", "BadAuthentication");
                } else if (!deviceRegistered) {
                    status = 403;
                    answer.addProperty("error", "NoRegisteredDevices");
                } else {
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    answer.addProperty("token", token);
                }
            } else if (auth == null || !tokens.contains(auth.substring(auth.indexOf('=') + 1))) {
                status = 401;
                answer.addProperty("error", "Unauthorized");
            } else {
                status = answer(catalog, path, params, answer);
            }
        }
        StandInMusicServer.reply(exchange, status, answer.toString());
    }

    private int answer(JsonObject catalog, String path, Map<String, String> params, JsonObject answer) throws IOException {
        JsonArray playlists = catalog.getAsJsonArray("playlists");
        switch (path) {
            case "tracks":
                JsonArray tracks = new JsonArray();
                for (JsonElement element : catalog.getAsJsonArray("tracks")) {
                    tracks.add(element);
                }
                answer.add("tracks", tracks);
                return 200;
            case "playlists":
                JsonArray lists = new JsonArray();
                for (JsonElement element : playlists) {
                    JsonObject playlist = new JsonObject();
                    playlist.add("id", element.getAsJsonObject().get("id"));
                    playlist.add("name", element.getAsJsonObject().get("name"));
                    lists.add(playlist);
                }
                answer.add("playlists", lists);
                return 200;
            case "plentries": {
                JsonObject playlist = find(playlists, params.get("playlist"));
                if (playlist == null) {
                    return 404;
                }
                answer.add("entries", playlist.getAsJsonArray("entries"));
                return 200;
            }
            case "plentries/add": {
                JsonObject playlist = find(playlists, params.get("playlist"));
                if (playlist == null || find(catalog.getAsJsonArray("tracks"), params.get("track")) == null) {
                    return 404;
                }
                JsonObject entry = new JsonObject();
                entry.addProperty("id", "pe-" + nextEntry++);
                entry.addProperty("trackId", params.get("track"));
                playlist.getAsJsonArray("entries").add(entry);
                answer.add("id", entry.get("id"));
                return 200;
            }
            case "plentries/delete":
                for (JsonElement element : playlists) {
                    JsonArray entries = element.getAsJsonObject().getAsJsonArray("entries");
                    JsonObject entry = find(entries, params.get("id"));
                    if (entry != null) {
                        entries.remove(entry);
                        return 200;
                    }
                }
                return 404;
            case "playlists/create": {
                JsonObject playlist = new JsonObject();
                playlist.addProperty("id", "pl-" + nextEntry++);
                playlist.addProperty("name", params.get("name"));
                playlist.add("entries", new JsonArray());
                playlists.add(playlist);
                answer.add("id", playlist.get("id"));
                return 200;
            }
            case "playlists/delete": {
                JsonObject playlist = find(playlists, params.get("id"));
                if (playlist == null) {
                    return 404;
                }
                playlists.remove(playlist);
                return 200;
            }
            case "mplay":
                if (!deviceRegistered) {
                    answer.addProperty("error", "NoRegisteredDevices");
                    return 403;
                }
                if (find(catalog.getAsJsonArray("tracks"), params.get("songid")) == null) {
                    return 404;
                }
                answer.addProperty("url", StandInMusicServer.start().audioUrl(params.get("songid")));
                return 200;
            default:
                return 404;
        }
    }

    private static JsonObject find(JsonArray array, String id) {
        for (JsonElement element : array) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                params.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}

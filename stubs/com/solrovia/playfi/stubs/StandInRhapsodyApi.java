/*
 * Stand-in for the Rhapsody web API that RhapsodySingleton calls by URL: served by
 * StandInMusicServer under /rhapsody/, the app pointed at it with the setting
 * playfi.rhapsody.url = StandInMusicServer.start().baseUrl() + "/rhapsody/". Every answer is computed
 * from the request and the catalog catalog/rhapsody.json: a login checks the catalog's account
 * (a wrong password or unknown user refused with its reason), lists are the catalog's collections
 * filtered by the request (q: name contains; artist, album, genre, tag, new: field matches) and paged
 * by offset/limit, posts carry their albums, playlists, stations and tracks, the library, favourites,
 * playlists and history change the catalog, and a stream answers the track's audio URL on the
 * stand-in server. A request needs the token the latest login gave; one with a token a later login
 * (on another device) replaced is refused as the account being in use.
 * The account has no subscription (state EXPIRED, may not stream, streams refused) unless a test
 * calls setSubscribed(true).
 */
package com.solrovia.playfi.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class StandInRhapsodyApi implements StandInMusicServer.Route {

    private static volatile boolean subscribed;

    /** Test only: gives the stand-in account an active subscription, or takes it away. */
    public static void setSubscribed(boolean subscribed) {
        StandInRhapsodyApi.subscribed = subscribed;
    }

    @Override
    public String prefix() {
        return "/rhapsody/";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if (!method.equals("GET") && !method.equals("DELETE")) {
            params.putAll(parse(StandInMusicServer.body(exchange)));
        }
        String[] path = exchange.getRequestURI().getPath().substring(prefix().length()).split("/");
        JsonObject catalog = StandInMusicServer.catalog("rhapsody");
        int status = 200;
        JsonElement answer;
        synchronized (catalog) {
            JsonObject account = catalog.getAsJsonObject("account");
            if (path[0].equals("oauth")) {
                answer = login(account, params.get("username"), params.get("password"));
            } else if (!account.has("token") || !("Bearer " + account.get("token").getAsString())
                    .equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                // a session the account's later sign-in (on another device) replaced
                String given = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
                answer = account.has("replaced") && account.getAsJsonArray("replaced").contains(new JsonPrimitive(given))
                        ? refusal(409, "account_in_use") : null;
                status = 401;
            } else {
                answer = answer(catalog, method, path, params);
            }
        }
        if (answer instanceof JsonObject && ((JsonObject) answer).has("status")) {
            status = ((JsonObject) answer).get("status").getAsInt();
        } else if (answer == null) {
            status = status == 200 ? 404 : status;
            answer = new JsonObject();
        }
        StandInMusicServer.reply(exchange, status, answer.toString());
    }

    private static JsonElement login(JsonObject account, String username, String password) {
        if (!account.get("username").getAsString().equalsIgnoreCase(username)) {
            return refusal(401, "user_not_found");
        }
        if (!account.get("password").getAsString().equals(password)) {
            return refusal(401, "incorrect_password");
        }
        if (account.has("token")) {
            if (!account.has("replaced")) {
                account.add("replaced", new JsonArray());
            }
            account.getAsJsonArray("replaced").add(account.get("token"));
        }
        account.addProperty("token", UUID.randomUUID().toString());
        JsonObject token = new JsonObject();
        token.add("access_token", account.get("token"));
        token.add("user_id", account.get("id"));
        return token;
    }

    private JsonElement answer(JsonObject catalog, String method, String[] path, Map<String, String> params) {
        String what = path[0];
        String id = path.length > 1 ? path[1] : "";
        String sub = path.length > 2 ? path[2] : "";
        JsonObject library = catalog.getAsJsonObject("library");
        if (what.equals("me")) {
            switch (id) {
                case "account":
                    return account(catalog.getAsJsonObject("account"));
                case "library":
                case "favorites":
                case "history": {
                    // me/library/<kind>[/<id>], me/favorites/tracks[/<id>], me/history/tracks
                    String key = id.equals("library") ? sub : id;
                    String kind = id.equals("library") ? sub : "tracks";
                    JsonArray ids = library.getAsJsonArray(key);
                    if (ids == null) {
                        return null;
                    }
                    if (method.equals("POST")) {
                        return new JsonPrimitive(find(catalog, kind, params.get("id")) != null && add(ids, params.get("id")));
                    }
                    if (method.equals("DELETE")) {
                        return new JsonPrimitive(ids.remove(new JsonPrimitive(params.get("id"))));
                    }
                    return page(resolve(catalog, kind, ids), params);
                }
                case "playlists":
                    if (method.equals("POST")) {
                        String name = params.get("name");
                        if (name == null || name.trim().isEmpty()) {
                            return refusal(400, "empty_name");
                        }
                        JsonObject playlist = new JsonObject();
                        playlist.addProperty("id", "pl" + UUID.randomUUID().toString().substring(0, 8));
                        playlist.addProperty("name", name.trim());
                        playlist.add("tracks", new JsonArray());
                        catalog.getAsJsonArray("playlists").add(playlist);
                        library.getAsJsonArray("playlists").add(playlist.get("id"));
                        return summary(playlist);
                    }
                    return page(summaries(resolve(catalog, "playlists", library.getAsJsonArray("playlists"))), params);
            }
            return null;
        }
        if (what.equals("playlists")) {
            JsonObject playlist = find(catalog, "playlists", id);
            if (playlist == null) {
                return null;
            }
            boolean own = library.getAsJsonArray("playlists").contains(playlist.get("id"));
            if (sub.equals("tracks")) {
                if (method.equals("GET")) {
                    return page(resolve(catalog, "tracks", playlist.getAsJsonArray("tracks")), params);
                }
                if (!own) {
                    return refusal(403, "not_owner");
                }
                if (method.equals("POST")) {
                    if (find(catalog, "tracks", params.get("id")) == null) {
                        return new JsonPrimitive(false);
                    }
                    playlist.getAsJsonArray("tracks").add(params.get("id"));
                    return new JsonPrimitive(true);
                }
                return new JsonPrimitive(playlist.getAsJsonArray("tracks").remove(new JsonPrimitive(params.get("id"))));
            }
            if (method.equals("GET")) {
                return summary(playlist);
            }
            if (!own) {
                return refusal(403, "not_owner");
            }
            if (method.equals("PUT")) {
                String name = params.get("name");
                if (name == null || name.trim().isEmpty()) {
                    return refusal(400, "empty_name");
                }
                playlist.addProperty("name", name.trim());
                return new JsonPrimitive(true);
            }
            library.getAsJsonArray("playlists").remove(playlist.get("id"));
            return new JsonPrimitive(catalog.getAsJsonArray("playlists").remove(playlist));
        }
        if (what.equals("tracks") && sub.equals("stream")) {
            if (find(catalog, "tracks", id) == null) {
                return null;
            }
            if (!subscribed || catalog.getAsJsonObject("account").get("suspended").getAsBoolean()) {
                return refusal(403, "no_streaming_rights");
            }
            // the history lists the latest first
            JsonArray history = new JsonArray();
            history.add(id);
            for (JsonElement played : library.getAsJsonArray("history")) {
                if (!played.getAsString().equals(id)) {
                    history.add(played);
                }
            }
            library.add("history", history);
            JsonObject stream = new JsonObject();
            try {
                stream.addProperty("url", StandInMusicServer.start().audioUrl(id));
            } catch (IOException e) {
                return refusal(500, "no_audio");
            }
            return stream;
        }
        if (what.equals("artists") && sub.equals("similar")) {
            JsonObject artist = find(catalog, "artists", id);
            if (artist == null) {
                return null;
            }
            JsonObject similar = new JsonObject();
            for (Map.Entry<String, JsonElement> relation : artist.getAsJsonObject("similar").entrySet()) {
                similar.add(relation.getKey(), resolve(catalog, "artists", relation.getValue().getAsJsonArray()));
            }
            return similar;
        }
        if (what.equals("stations") && sub.equals("tracks")) {
            JsonObject station = find(catalog, "stations", id);
            return station == null ? null : page(resolve(catalog, "tracks", station.getAsJsonArray("tracks")), params);
        }
        if (!catalog.has(what) || !catalog.get(what).isJsonArray()) {
            return null;
        }
        if (!id.isEmpty()) {
            JsonObject item = find(catalog, what, id);
            return item == null ? null : what.equals("posts") ? post(catalog, item) : item;
        }
        JsonArray matches = new JsonArray();
        for (JsonElement item : catalog.getAsJsonArray(what)) {
            if (matches(item.getAsJsonObject(), params)) {
                matches.add(what.equals("posts") ? post(catalog, item.getAsJsonObject()) : item);
            }
        }
        return page(matches, params);
    }

    /** The account's details; its state and streaming rights come from the subscription. */
    private static JsonObject account(JsonObject account) {
        boolean suspended = account.get("suspended").getAsBoolean();
        JsonObject details = new JsonObject();
        details.add("email", account.get("username"));
        details.addProperty("state", subscribed ? "ACTIVE" : "EXPIRED");
        details.addProperty("suspended", suspended);
        details.addProperty("canStreamOnHomeDevice", subscribed && !suspended);
        details.addProperty("canStreamOnMobile", subscribed && !suspended);
        return details;
    }

    /** Whether an item passes the request's filters. */
    private static boolean matches(JsonObject item, Map<String, String> params) {
        for (Map.Entry<String, String> filter : params.entrySet()) {
            String key = filter.getKey();
            String value = filter.getValue();
            if (key.equals("offset") || key.equals("limit")) {
                continue;
            }
            if (key.equals("q")) {
                if (!item.get("name").getAsString().toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))) {
                    return false;
                }
                continue;
            }
            JsonElement field = item.get(key.equals("tag") ? "tags" : key);
            if (field == null || !holds(field, value)) {
                return false;
            }
        }
        return true;
    }

    private static boolean holds(JsonElement field, String value) {
        if (field.isJsonArray()) {
            for (JsonElement element : field.getAsJsonArray()) {
                if (holds(element, value)) {
                    return true;
                }
            }
            return false;
        }
        if (field.isJsonObject()) {
            return field.getAsJsonObject().get("id").getAsString().equals(value);
        }
        return field.getAsString().equalsIgnoreCase(value);
    }

    /** A post with the music it names by id given in full. */
    private static JsonObject post(JsonObject catalog, JsonObject post) {
        JsonObject full = post.deepCopy();
        for (String kind : new String[]{"albums", "playlists", "stations", "tracks"}) {
            if (post.has(kind)) {
                JsonArray items = resolve(catalog, kind, post.getAsJsonArray(kind));
                full.add(kind, kind.equals("playlists") ? summaries(items) : items);
            }
        }
        return full;
    }

    private static JsonArray summaries(JsonArray playlists) {
        JsonArray out = new JsonArray();
        for (JsonElement playlist : playlists) {
            out.add(summary(playlist.getAsJsonObject()));
        }
        return out;
    }

    private static JsonObject summary(JsonObject playlist) {
        JsonObject out = new JsonObject();
        out.add("id", playlist.get("id"));
        out.add("name", playlist.get("name"));
        return out;
    }

    private static JsonArray resolve(JsonObject catalog, String kind, JsonArray ids) {
        JsonArray out = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject item = find(catalog, kind, id.getAsString());
            if (item != null) {
                out.add(item);
            }
        }
        return out;
    }

    private static JsonObject find(JsonObject catalog, String kind, String id) {
        if (id != null && catalog.has(kind)) {
            for (JsonElement item : catalog.getAsJsonArray(kind)) {
                if (item.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return item.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static boolean add(JsonArray ids, String id) {
        if (ids.contains(new JsonPrimitive(id))) {
            return false;
        }
        ids.add(id);
        return true;
    }

    private static JsonArray page(JsonArray items, Map<String, String> params) {
        int offset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : items.size();
        JsonArray page = new JsonArray();
        for (int i = Math.max(offset, 0); i < items.size() && page.size() < limit; i++) {
            page.add(items.get(i));
        }
        return page;
    }

    private static JsonObject refusal(int status, String reason) {
        JsonObject refusal = new JsonObject();
        refusal.addProperty("status", status);
        refusal.addProperty("reason", reason);
        return refusal;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return params;
    }
}

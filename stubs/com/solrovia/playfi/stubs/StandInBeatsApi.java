/*
 * Stand-in for the Beats Music web API that BeatsMusicClient calls by URL: served by
 * StandInMusicServer under /beats/, the app pointed at it with the setting
 * playfi.beats.url = StandInMusicServer.start().baseUrl() + "/beats/". Every answer is computed from
 * the request and the catalog catalog/beats.json: a login checks the catalog's account, lists
 * (highlights, recommendations, activities, genres, curators and their playlists, playlists' and
 * albums' tracks, artists' albums and tracks, the user's library, playlists and subscriptions) are
 * paged by offset/limit with their total, counts are those of the lists an item holds, a search
 * filters a kind by the query, ratings change the catalog, and a track's audio answers its URL on
 * the stand-in server. A request needs the token the login gave.
 * The account has no subscription (no streaming, streams refused) unless a test calls
 * setSubscribed(true).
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

public class StandInBeatsApi implements StandInMusicServer.Route {

    private static volatile boolean subscribed;

    /** Test only: gives the stand-in account a streaming subscription, or takes it away. */
    public static void setSubscribed(boolean subscribed) {
        StandInBeatsApi.subscribed = subscribed;
    }

    @Override
    public String prefix() {
        return "/beats/";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if (!exchange.getRequestMethod().equals("GET")) {
            params.putAll(parse(StandInMusicServer.body(exchange)));
        }
        String[] path = exchange.getRequestURI().getPath().substring(prefix().length()).split("/");
        JsonObject catalog = StandInMusicServer.catalog("beats");
        int status = 200;
        JsonElement answer;
        synchronized (catalog) {
            JsonObject account = catalog.getAsJsonObject("account");
            if (path[0].equals("oauth")) {
                if (account.get("username").getAsString().equalsIgnoreCase(params.get("username"))
                        && account.get("password").getAsString().equals(params.get("password"))) {
                    account.addProperty("token", UUID.randomUUID().toString());
                    JsonObject token = new JsonObject();
                    token.add("access_token", account.get("token"));
                    answer = token;
                } else {
                    answer = null;
                    status = 401;
                }
            } else if (!account.has("token") || !("Bearer " + account.get("token").getAsString())
                    .equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer = null;
                status = 401;
            } else {
                answer = answer(catalog, exchange.getRequestMethod(), path, params);
                if (answer == null) {
                    status = 404;
                } else if (answer.isJsonPrimitive()) {
                    status = answer.getAsInt();
                    answer = null;
                }
            }
        }
        StandInMusicServer.reply(exchange, status, answer == null ? "{}" : answer.toString());
    }

    /** The answer, null when there is nothing at the path, or a status number when refused. */
    private JsonElement answer(JsonObject catalog, String method, String[] path, Map<String, String> params) throws IOException {
        String what = path[0];
        String id = path.length > 1 ? path[1] : "";
        String sub = path.length > 2 ? path[2] : "";
        JsonObject account = catalog.getAsJsonObject("account");
        JsonObject library = catalog.getAsJsonObject("library");
        if (what.equals("me")) {
            switch (id) {
                case "":
                    JsonObject me = new JsonObject();
                    me.add("accountName", account.get("name"));
                    return me;
                case "subscription":
                    JsonObject subscription = new JsonObject();
                    subscription.addProperty("streaming", subscribed);
                    return subscription;
                case "recommendations":
                    return entries(catalog, catalog.getAsJsonArray("recommendations"), params);
                case "playlists":
                case "subscriptions":
                    return page(catalog, "playlists", library.getAsJsonArray(id), params);
                case "ratings": {
                    JsonObject ratings = library.getAsJsonObject("ratings");
                    if (method.equals("POST")) {
                        ratings.addProperty(sub, Boolean.parseBoolean(params.get("like")));
                    }
                    JsonObject rating = new JsonObject();
                    rating.addProperty("id", sub);
                    rating.addProperty("hasRating", ratings.has(sub));
                    rating.addProperty("like", ratings.has(sub) && ratings.get(sub).getAsBoolean());
                    return rating;
                }
                case "library": {
                    // me/library/<kind>, or me/library/artists/<id>/<albums|tracks> within the library
                    JsonArray own = library.getAsJsonArray(sub);
                    if (own == null) {
                        return null;
                    }
                    if (path.length > 4) {
                        return page(catalog, path[4], byArtist(catalog, path[4], path[3], library.getAsJsonArray(path[4])), params);
                    }
                    return page(catalog, sub, own, params);
                }
            }
            return null;
        }
        if (what.equals("tracks") && sub.equals("audio")) {
            if (find(catalog, "tracks", id) == null) {
                return null;
            }
            if (!subscribed) {
                return new JsonPrimitive(403);
            }
            JsonObject audio = new JsonObject();
            audio.addProperty("url", StandInMusicServer.start().audioUrl(id));
            return audio;
        }
        if (what.equals("search")) {
            return search(catalog, params);
        }
        if (what.equals("highlights")) {
            return entries(catalog, catalog.getAsJsonArray("highlights"), params);
        }
        if (!catalog.has(what)) {
            return null;
        }
        if (id.isEmpty()) {
            return page(catalog, what, ids(catalog.getAsJsonArray(what)), params);
        }
        JsonObject item = find(catalog, what, id);
        if (item == null) {
            return null;
        }
        if (sub.isEmpty()) {
            return view(catalog, what, item);
        }
        if (what.equals("artists")) {
            return page(catalog, sub, byArtist(catalog, sub, id, ids(catalog.getAsJsonArray(sub))), params);
        }
        if (what.equals("albums") && sub.equals("related")) {
            String artist = item.get("artist").getAsString();
            JsonArray related = byArtist(catalog, "albums", artist, ids(catalog.getAsJsonArray("albums")));
            related.remove(item.get("id"));
            return page(catalog, "albums", related, params);
        }
        return item.has(sub) ? page(catalog, sub, item.getAsJsonArray(sub), params) : null;
    }

    /** Entries naming an album or a playlist by type and id, each given in full with its type. */
    private static JsonObject entries(JsonObject catalog, JsonArray entries, Map<String, String> params) {
        JsonArray items = new JsonArray();
        for (JsonElement element : entries) {
            JsonObject entry = element.getAsJsonObject();
            String kind = entry.get("type").getAsString() + "s";
            items.add(view(catalog, kind, find(catalog, kind, entry.get("id").getAsString())));
        }
        return window(items, params);
    }

    /**
     * A search of one kind: the items whose name (or title) holds the query; predictive: the albums,
     * artists and tracks whose name starts with it. Each hit gives its id, title and type.
     */
    private static JsonObject search(JsonObject catalog, Map<String, String> params) {
        String type = params.get("type");
        String query = params.get("q") == null ? "" : params.get("q").toLowerCase(Locale.ROOT);
        boolean predictive = type.equals("predictive");
        JsonArray hits = new JsonArray();
        for (String kind : predictive ? new String[]{"albums", "artists", "tracks"} : new String[]{type + "s"}) {
            if (!catalog.has(kind)) {
                continue;
            }
            for (JsonElement element : catalog.getAsJsonArray(kind)) {
                JsonObject item = element.getAsJsonObject();
                JsonElement title = item.has("title") ? item.get("title") : item.get("name");
                String name = title.getAsString().toLowerCase(Locale.ROOT);
                if (predictive ? name.startsWith(query) : name.contains(query)) {
                    JsonObject hit = new JsonObject();
                    hit.add("id", item.get("id"));
                    hit.add("title", title);
                    hit.addProperty("type", kind.substring(0, kind.length() - 1));
                    hits.add(hit);
                }
            }
        }
        return window(hits, params);
    }

    /** The ids among those given whose item is by the artist. */
    private static JsonArray byArtist(JsonObject catalog, String kind, String artistId, JsonArray ids) {
        JsonArray out = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject item = find(catalog, kind, id.getAsString());
            if (item != null && item.get("artist").getAsString().equals(artistId)) {
                out.add(id);
            }
        }
        return out;
    }

    /** A page of the items with these ids, each as view() shows it. */
    private static JsonObject page(JsonObject catalog, String kind, JsonArray ids, Map<String, String> params) {
        JsonArray items = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject item = find(catalog, kind, id.getAsString());
            if (item != null) {
                items.add(view(catalog, kind, item));
            }
        }
        return window(items, params);
    }

    private static JsonObject window(JsonArray items, Map<String, String> params) {
        int offset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : items.size();
        JsonArray window = new JsonArray();
        for (int i = Math.max(offset, 0); i < items.size() && window.size() < limit; i++) {
            window.add(items.get(i));
        }
        JsonObject page = new JsonObject();
        page.addProperty("total", items.size());
        page.addProperty("offset", offset);
        page.add("items", window);
        return page;
    }

    /** An item with its type, its lists given as counts, and its artist's name. */
    private static JsonObject view(JsonObject catalog, String kind, JsonObject item) {
        JsonObject view = new JsonObject();
        view.addProperty("type", kind.replaceAll("ies$", "y").replaceAll("s$", ""));
        for (Map.Entry<String, JsonElement> field : item.entrySet()) {
            if (!field.getValue().isJsonArray()) {
                view.add(field.getKey(), field.getValue());
            }
        }
        if (item.has("tracks")) {
            view.addProperty("trackCount", item.getAsJsonArray("tracks").size());
            view.addProperty("totalTracks", item.getAsJsonArray("tracks").size());
            int duration = 0;
            for (JsonElement track : item.getAsJsonArray("tracks")) {
                duration += find(catalog, "tracks", track.getAsString()).get("duration").getAsInt();
            }
            view.addProperty("duration", duration);
        }
        if (item.has("playlists")) {
            view.addProperty("playlistCount", item.getAsJsonArray("playlists").size());
            int subscribers = 0;
            for (JsonElement playlist : item.getAsJsonArray("playlists")) {
                subscribers += find(catalog, "playlists", playlist.getAsString()).get("subscriberCount").getAsInt();
            }
            view.addProperty("subscriberCount", subscribers);
        }
        if (kind.equals("artists")) {
            view.addProperty("totalAlbums", byArtist(catalog, "albums", item.get("id").getAsString(), ids(catalog.getAsJsonArray("albums"))).size());
            view.addProperty("totalSongs", byArtist(catalog, "tracks", item.get("id").getAsString(), ids(catalog.getAsJsonArray("tracks"))).size());
        } else if (item.has("artist")) {
            view.add("artistName", find(catalog, "artists", item.get("artist").getAsString()).get("name"));
        }
        return view;
    }

    private static JsonArray ids(JsonArray items) {
        JsonArray ids = new JsonArray();
        for (JsonElement item : items) {
            ids.add(item.getAsJsonObject().get("id"));
        }
        return ids;
    }

    private static JsonObject find(JsonObject catalog, String kind, String id) {
        if (catalog.has(kind)) {
            for (JsonElement item : catalog.getAsJsonArray(kind)) {
                if (item.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return item.getAsJsonObject();
                }
            }
        }
        return null;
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

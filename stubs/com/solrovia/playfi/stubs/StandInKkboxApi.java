/*
 * Stand-in for the KKBox web API that the app's client (sdk.kkbox.Album2) calls by URL: served by
 * StandInMusicServer under /kkbox/, the app pointed at it with the setting
 * playfi.kkbox.url = StandInMusicServer.start().baseUrl() + "/kkbox/" (the reachability page
 * login.php included). Every answer is computed from the request and the catalog catalog/kkbox.json:
 * the login checks the account's user and password and opens a session (session id, auth token), a
 * renewal needs the auth token of the open session, every other call needs its session id, the
 * catalog lists the categories, channels and play lists, a search matches song, artist and album
 * names, and a song's play ticket opens play.php, which answers the song's audio.
 * The account's membership has expired (no subscription) unless a test calls setPaying(true).
 */
package com.solrovia.playfi.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class StandInKkboxApi implements StandInMusicServer.Route {

    private static volatile boolean paying;

    /** Test only: gives the stand-in account a paying membership, or takes it away. */
    public static void setPaying(boolean paying) {
        StandInKkboxApi.paying = paying;
    }

    /** Test only: ends the open session on the server side, so that its renewal is refused. */
    public static void endSession() {
        JsonObject catalog = StandInMusicServer.catalog("kkbox");
        synchronized (catalog) {
            catalog.add("session", new JsonObject());
        }
    }

    @Override
    public String prefix() {
        return "/kkbox/";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(parse(StandInMusicServer.body(exchange)));
        }
        String page = exchange.getRequestURI().getPath().substring(prefix().length());
        JsonObject catalog = StandInMusicServer.catalog("kkbox");
        if (page.equals("play.php")) {
            String songId;
            synchronized (catalog) {
                songId = ticketSong(catalog.getAsJsonObject("session"), params);
            }
            if (songId == null) {
                StandInMusicServer.reply(exchange, 403, "text/plain", new byte[0]);
            } else {
                StandInMusicServer.reply(exchange, 200, "audio/wav", StandInMusicServer.tone(songId, 3));
            }
            return;
        }
        JsonObject answer;
        synchronized (catalog) {
            answer = answer(catalog, page, params);
        }
        StandInMusicServer.reply(exchange, 200, answer.toString());
    }

    private static JsonObject answer(JsonObject catalog, String page, Map<String, String> params) {
        JsonObject account = catalog.getAsJsonObject("account");
        JsonObject session = catalog.getAsJsonObject("session");
        if (page.equals("login.php")) {
            if (!account.get("uid").getAsString().equals(params.get("uid"))) {
                return error("ACCOUNT_DOES_NOT_EXIST");
            }
            if (!account.get("passwd").getAsString().equals(params.get("passwd"))) {
                return error("WRONG_PASSWORD");
            }
            session = new JsonObject();
            session.addProperty("sid", UUID.randomUUID().toString());
            session.addProperty("auth_token", UUID.randomUUID().toString());
            session.add("tickets", new JsonObject());
            catalog.add("session", session);
            JsonObject answer = new JsonObject();
            answer.add("sid", session.get("sid"));
            answer.add("auth_token", session.get("auth_token"));
            answer.addProperty("auth_key", Integer.toHexString(session.get("auth_token").getAsString().hashCode()));
            answer.add("account_id", account.get("account_id"));
            answer.add("user_name", account.get("user_name"));
            answer.add("region", account.get("region"));
            answer.addProperty("membership", paying ? "PAYING_MEMBERSHIP" : "EXPIRED_MEMBERSHIP");
            return answer;
        }
        if (page.equals("renew.php")) {
            if (!session.has("auth_token") || !session.get("auth_token").getAsString().equals(params.get("auth_token"))) {
                return error("EXCEPTION_HANDLING_LOGIN_FAILED");
            }
            session.addProperty("sid", UUID.randomUUID().toString());
            JsonObject answer = new JsonObject();
            answer.add("sid", session.get("sid"));
            return answer;
        }
        if (!session.has("sid") || !session.get("sid").getAsString().equals(params.get("sid"))) {
            return error("EXCEPTION_HANDLING_LOGIN_FAILED");
        }
        JsonObject answer = new JsonObject();
        switch (page) {
            case "catalog.php":
                JsonArray categories = new JsonArray();
                for (JsonElement category : catalog.getAsJsonArray("categories")) {
                    categories.add(category);
                }
                answer.add("category_list", categories);
                answer.add("channel_list", names(catalog.getAsJsonArray("channels")));
                answer.add("play_list", names(catalog.getAsJsonArray("playlists")));
                return answer;
            case "channel_songs.php":
                JsonObject channel = find(catalog.getAsJsonArray("channels"), params.get("channel_id"));
                if (channel == null) {
                    channel = find(catalog.getAsJsonArray("playlists"), params.get("channel_id"));
                }
                if (channel == null) {
                    return error("UNKNOWN_ERROR");
                }
                JsonArray songs = new JsonArray();
                for (JsonElement id : channel.getAsJsonArray("songs")) {
                    songs.add(find(catalog.getAsJsonArray("songs"), id.getAsString()));
                }
                answer.add("songs", songs);
                return answer;
            case "search.php":
                JsonArray found = new JsonArray();
                String keyword = params.get("keyword") == null ? "" : params.get("keyword").toLowerCase(Locale.ROOT);
                for (JsonElement element : catalog.getAsJsonArray("songs")) {
                    JsonObject song = element.getAsJsonObject();
                    String text = (song.get("song_name").getAsString() + "\n" + song.get("artist_name").getAsString()
                            + "\n" + song.get("album_name").getAsString()).toLowerCase(Locale.ROOT);
                    if (!keyword.isEmpty() && text.contains(keyword)) {
                        found.add(song);
                    }
                }
                answer.add("songs", found);
                return answer;
            case "song_url.php":
                if (find(catalog.getAsJsonArray("songs"), params.get("song_id")) == null) {
                    return error("UNKNOWN_ERROR");
                }
                String ticket = UUID.randomUUID().toString();
                String mtime = Long.toString(System.currentTimeMillis() / 1000);
                session.getAsJsonObject("tickets").addProperty(ticket, params.get("song_id"));
                answer.addProperty("ticket", ticket);
                answer.addProperty("mtime", mtime);
                answer.addProperty("mkey", mkey(ticket, mtime));
                return answer;
            default:
                return error("UNKNOWN_ERROR");
        }
    }

    /** The song a valid play ticket opens, or null. */
    private static String ticketSong(JsonObject session, Map<String, String> params) {
        String ticket = params.get("ticket");
        if (ticket == null || !session.has("tickets") || !session.getAsJsonObject("tickets").has(ticket)
                || !mkey(ticket, params.get("mtime")).equals(params.get("mkey"))) {
            return null;
        }
        return session.getAsJsonObject("tickets").get(ticket).getAsString();
    }

    private static String mkey(String ticket, String mtime) {
        return Integer.toHexString((ticket + "/" + mtime).hashCode());
    }

    private static JsonArray names(JsonArray items) {
        JsonArray names = new JsonArray();
        for (JsonElement element : items) {
            JsonObject item = new JsonObject();
            item.add("id", element.getAsJsonObject().get("id"));
            item.add("name", element.getAsJsonObject().get("name"));
            names.add(item);
        }
        return names;
    }

    private static JsonObject find(JsonArray items, String id) {
        for (JsonElement element : items) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject error(String code) {
        JsonObject error = new JsonObject();
        error.addProperty("error", code);
        return error;
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }
}

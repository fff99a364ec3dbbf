/*
 * Stand-in for the Pandora partner API (tuner.pandora.com / device-tuner.pandora.com) that
 * sdk.config.PandoraApi calls: served by StandInMusicServer under /pandora/, the app pointed at it
 * with the setting playfi.pandora.url = StandInMusicServer.start().baseUrl() + "/pandora/". Each call
 * is a form POST to /pandora/?method=<name>, answered {"stat":"ok","result":{...}} or
 * {"stat":"fail","code":n}. Every answer is computed from the request and catalog/pandora.json:
 * the user's login checks the account (a wrong password is refused with 1002) and associates the
 * device, a device login needs that association (else 1009), the station list, its checksum,
 * renames (names over 64 characters refused with 1011), deletions, seeds and the stations made from
 * a search token change the account's state; a search filters artists, songs and genre stations by
 * the text; a station's playlist is four catalog tracks with audio URLs on this server. A new
 * account's device is activated on the web page GET /pandora/activate?code=<activation code>.
 * The service runs normally unless a test calls setMode (1: maintenance, 1000: read-only).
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInPandoraApi implements StandInMusicServer.Route {

    private static volatile int mode;
    private static final AtomicInteger nextDevice = new AtomicInteger();

    /** Test only: the service's mode, 0 normal, 1 maintenance, 1000 read-only. */
    public static void setMode(int mode) {
        StandInPandoraApi.mode = mode;
    }

    @Override
    public String prefix() {
        return "/pandora/";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject catalog = StandInMusicServer.catalog("pandora");
        if (exchange.getRequestURI().getPath().equals("/pandora/activate")) {
            String code = StandInMusicServer.query(exchange, "code");
            synchronized (catalog) {
                boolean known = code != null && code.startsWith("ACT-");
                if (known) {
                    catalog.getAsJsonObject("devices").addProperty(code.substring(4), catalog.getAsJsonObject("account").get("userId").getAsString());
                }
                StandInMusicServer.reply(exchange, known ? 200 : 404, "text/html", (known ? "Activated" : "Unknown code").getBytes("UTF-8"));
            }
            return;
        }
        // The body is read as plain form fields decoded as ISO-8859-1, while the Pandora partner
        // API takes a JSON body, Blowfish-encrypted after the partner login; nothing in this stub
        // decrypts or parses a JSON request.
        Map<String, String> params = parse(StandInMusicServer.body(exchange));
        String method = StandInMusicServer.query(exchange, "method");
        JsonObject answer = new JsonObject();
        synchronized (catalog) {
            try {
                answer.add("result", answer(catalog, method == null ? "" : method, params));
                answer.addProperty("stat", "ok");
            } catch (Failure failure) {
                answer.addProperty("stat", "fail");
                answer.addProperty("code", failure.code);
            }
        }
        StandInMusicServer.reply(exchange, 200, answer.toString());
    }

    /** A refused call, with the partner API's code. */
    private static class Failure extends Exception {
        final int code;

        Failure(int code) {
            this.code = code;
        }
    }

    private JsonObject answer(JsonObject catalog, String method, Map<String, String> params) throws Failure, IOException {
        JsonObject account = catalog.getAsJsonObject("account");
        JsonObject devices = catalog.getAsJsonObject("devices");
        JsonObject result = new JsonObject();
        switch (method) {
            case "auth.partnerLogin":
                // This stub checks no partner credentials and gives every caller the same fixed
                // token, with no syncTime or partnerId, unlike the partner API, which checks the
                // partner's username and password before it answers.
                result.addProperty("partnerAuthToken", "partner-session");
                return result;
            case "device.register": {
                String deviceId = params.get("deviceId");
                result.addProperty("deviceId", deviceId != null ? deviceId : "device-" + nextDevice.incrementAndGet());
                return result;
            }
            case "auth.userLogin":
                if (!account.get("username").getAsString().equalsIgnoreCase(params.get("username"))
                        || !account.get("password").getAsString().equals(params.get("password"))) {
                    throw new Failure(1002);
                }
                devices.addProperty(params.get("deviceId"), account.get("userId").getAsString());
                return session(catalog, params.get("deviceId"));
            case "auth.deviceLogin":
                if (!devices.has(params.get("deviceId"))) {
                    throw new Failure(1009);
                }
                return session(catalog, params.get("deviceId"));
            case "user.emailPassword":
                if (!account.get("username").getAsString().equalsIgnoreCase(params.get("username"))) {
                    throw new Failure(1002);
                }
                return result;
            case "device.generateDeviceActivationCode":
                result.addProperty("activationCode", "ACT-" + params.get("deviceId"));
                result.addProperty("activationUrl", StandInMusicServer.start().baseUrl() + "/pandora/activate");
                return result;
            case "device.disassociateDevice":
                devices.remove(params.get("deviceId"));
                return result;
            default:
                break;
        }
        // the rest are the signed-in user's calls
        if (!catalog.getAsJsonArray("sessions").contains(new JsonPrimitive(String.valueOf(params.get("userAuthToken"))))) {
            throw new Failure(1001);
        }
        if (mode != 0) {
            throw new Failure(mode);
        }
        JsonArray mine = account.getAsJsonArray("stations");
        switch (method) {
            case "user.canSubscribe":
                // This stub always answers false whatever the account holds, while the partner API
                // answers for the signed-in account.
                result.addProperty("canSubscribe", false);
                return result;
            case "user.getStationListChecksum":
                result.addProperty("checksum", Integer.toHexString(stationList(catalog, mine).toString().hashCode()));
                return result;
            case "user.getStationList": {
                List<JsonObject> stations = new ArrayList<>();
                for (JsonElement station : stationList(catalog, mine)) {
                    stations.add(station.getAsJsonObject());
                }
                if ("stationName".equals(params.get("sort"))) {
                    stations.sort((a, b) -> a.get("stationName").getAsString().compareToIgnoreCase(b.get("stationName").getAsString()));
                }
                JsonArray list = new JsonArray();
                stations.forEach(list::add);
                result.add("stations", list);
                return result;
            }
            case "station.getStation":
                return stationFor(catalog, params.get("stationToken"));
            case "station.deleteStation":
                if (!mine.remove(new JsonPrimitive(params.get("stationToken")))) {
                    throw new Failure(1006);
                }
                return result;
            case "station.renameStation": {
                JsonObject station = own(catalog, params.get("stationToken"));
                String name = params.get("stationName");
                if (name == null || name.length() > 64) {
                    throw new Failure(1011);
                }
                station.addProperty("stationName", name);
                return station;
            }
            case "station.addMusic": {
                JsonObject station = own(catalog, params.get("stationToken"));
                String artist = music(catalog, params.get("musicToken")).get("artistName").getAsString();
                if (!station.getAsJsonArray("artists").contains(new JsonPrimitive(artist))) {
                    station.getAsJsonArray("artists").add(artist);
                }
                return result;
            }
            case "station.getGenreStationsChecksum":
                result.addProperty("checksum", Integer.toHexString(catalog.getAsJsonArray("genres").toString().hashCode()));
                return result;
            case "station.getGenreStations":
                result.add("categories", catalog.getAsJsonArray("genres"));
                result.addProperty("checksum", Integer.toHexString(catalog.getAsJsonArray("genres").toString().hashCode()));
                return result;
            case "station.getPlaylist":
                return playlist(catalog, params.get("stationToken"));
            case "station.addFeedback":
            case "bookmark.addSongBookmark":
            case "ad.registerAd":
                track(catalog, params.get("trackToken"), method);
                return result;
            case "track.getAudioToken":
                track(catalog, params.get("trackToken"), method);
                result.addProperty("audioToken", "audio-" + params.get("trackToken"));
                return result;
            case "music.search":
                return search(catalog, params.get("searchText"));
            default:
                throw new Failure(0);
        }
    }

    private static JsonObject session(JsonObject catalog, String deviceId) {
        String token = "user-" + catalog.getAsJsonObject("devices").get(deviceId).getAsString() + "-" + deviceId;
        if (!catalog.getAsJsonArray("sessions").contains(new JsonPrimitive(token))) {
            catalog.getAsJsonArray("sessions").add(token);
        }
        JsonObject result = new JsonObject();
        result.addProperty("userAuthToken", token);
        return result;
    }

    private static JsonArray stationList(JsonObject catalog, JsonArray tokens) {
        JsonArray list = new JsonArray();
        for (JsonElement token : tokens) {
            for (JsonElement station : catalog.getAsJsonArray("stations")) {
                if (station.getAsJsonObject().get("stationToken").equals(token)) {
                    list.add(station);
                }
            }
        }
        return list;
    }

    private static JsonObject own(JsonObject catalog, String token) throws Failure {
        if (token != null && catalog.getAsJsonObject("account").getAsJsonArray("stations").contains(new JsonPrimitive(token))) {
            for (JsonElement station : catalog.getAsJsonArray("stations")) {
                if (station.getAsJsonObject().get("stationToken").getAsString().equals(token)) {
                    return station.getAsJsonObject();
                }
            }
        }
        throw new Failure(1006);
    }

    /** A station by its token: the user's own, a genre station, or a new one made from a search's music token. */
    private static JsonObject stationFor(JsonObject catalog, String token) throws Failure {
        if (token == null) {
            throw new Failure(1006);
        }
        for (JsonElement genre : catalog.getAsJsonArray("genres")) {
            for (JsonElement station : genre.getAsJsonObject().getAsJsonArray("stations")) {
                if (station.getAsJsonObject().get("stationToken").getAsString().equals(token)) {
                    return station.getAsJsonObject();
                }
            }
        }
        if (token.startsWith("ST")) {
            return own(catalog, token);
        }
        JsonObject music = music(catalog, token);
        JsonArray stations = catalog.getAsJsonArray("stations");
        JsonObject station = new JsonObject();
        int number = stations.size() + 1;
        station.addProperty("stationId", String.valueOf(100 + number));
        station.addProperty("stationToken", "ST" + number);
        station.addProperty("stationName", (music.has("songName") ? music.get("songName") : music.get("artistName")).getAsString() + " Radio");
        JsonArray artists = new JsonArray();
        artists.add(music.get("artistName"));
        station.add("artists", artists);
        station.addProperty("allowAddMusic", true);
        station.addProperty("allowDelete", true);
        station.addProperty("allowRename", true);
        stations.add(station);
        catalog.getAsJsonObject("account").getAsJsonArray("stations").add("ST" + number);
        return station;
    }

    private static JsonObject music(JsonObject catalog, String token) throws Failure {
        for (String kind : new String[]{"artists", "songs"}) {
            for (JsonElement entry : catalog.getAsJsonArray(kind)) {
                if (entry.getAsJsonObject().get("musicToken").getAsString().equals(token)) {
                    return entry.getAsJsonObject();
                }
            }
        }
        throw new Failure(1006);
    }

    /** Four tracks, the station's own artists' first, each with its audio on this server. */
    private static JsonObject playlist(JsonObject catalog, String token) throws Failure, IOException {
        JsonArray artists = stationFor(catalog, token).getAsJsonArray("artists");
        List<JsonObject> tracks = new ArrayList<>();
        for (JsonElement track : catalog.getAsJsonArray("tracks")) {
            if (artists.contains(track.getAsJsonObject().get("artistName"))) {
                tracks.add(track.getAsJsonObject());
            }
        }
        for (JsonElement track : catalog.getAsJsonArray("tracks")) {
            if (!tracks.contains(track.getAsJsonObject())) {
                tracks.add(track.getAsJsonObject());
            }
        }
        JsonArray items = new JsonArray();
        for (JsonObject track : tracks.subList(0, 4)) {
            JsonObject item = track.deepCopy();
            item.addProperty("audioUrl", StandInMusicServer.start().audioUrl("pandora-" + track.get("trackToken").getAsString()));
            items.add(item);
        }
        JsonObject result = new JsonObject();
        result.add("items", items);
        return result;
    }

    private static void track(JsonObject catalog, String token, String method) throws Failure {
        for (JsonElement track : catalog.getAsJsonArray("tracks")) {
            if (track.getAsJsonObject().get("trackToken").getAsString().equals(token)) {
                return;
            }
        }
        if (!method.equals("ad.registerAd")) {
            throw new Failure(0);
        }
    }

    private static JsonObject search(JsonObject catalog, String text) {
        String needle = text == null ? "" : text.toLowerCase(Locale.ROOT);
        JsonObject result = new JsonObject();
        result.add("artists", matching(catalog.getAsJsonArray("artists"), "artistName", needle));
        result.add("songs", matching(catalog.getAsJsonArray("songs"), "songName", needle));
        JsonArray genres = new JsonArray();
        for (JsonElement genre : catalog.getAsJsonArray("genres")) {
            for (JsonElement station : genre.getAsJsonObject().getAsJsonArray("stations")) {
                if (!needle.isEmpty() && station.getAsJsonObject().get("stationName").getAsString().toLowerCase(Locale.ROOT).contains(needle)) {
                    JsonObject row = new JsonObject();
                    row.add("musicToken", station.getAsJsonObject().get("stationToken"));
                    row.add("stationName", station.getAsJsonObject().get("stationName"));
                    genres.add(row);
                }
            }
        }
        result.add("genreStations", genres);
        return result;
    }

    private static JsonArray matching(JsonArray entries, String field, String needle) {
        JsonArray found = new JsonArray();
        for (JsonElement entry : entries) {
            if (!needle.isEmpty() && entry.getAsJsonObject().get(field).getAsString().toLowerCase(Locale.ROOT).contains(needle)) {
                found.add(entry);
            }
        }
        return found;
    }

    private static Map<String, String> parse(String form) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "ISO-8859-1"), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
            }
        }
        return params;
    }
}

package com.solrovia.playfi.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the vTuner directory (XML over HTTP, a ListOfItems of Item elements), under
 * /vtuner/ of StandInMusicServer, answering from catalog/vtuner.json: the top level (favourites,
 * genres, podcasts, search), a genre's stations, a podcast's episodes, a station's or podcast's
 * details, search by name, and bookmarks (favourites kept in the catalog; an empty favourites folder
 * answers a Message item, as the directory does). The app's
 * playfi.vtuner.url points at baseUrl() + "/vtuner/". Episodes stream the server's short tones,
 * stations its live stream, until it is stopped.
 */
public class StandInVTunerApi implements StandInMusicServer.Route {

    @Override
    public String prefix() {
        return "/vtuner/";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String page = exchange.getRequestURI().getPath().substring(prefix().length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String base = StandInMusicServer.start().baseUrl() + prefix();
        JsonObject catalog = StandInMusicServer.catalog("vtuner");
        StringBuilder items = new StringBuilder();
        synchronized (catalog) {
            String id = query.get("id") == null ? "" : query.get("id").replaceAll("X$", "");
            switch (page) {
                case "BrowseXML.asp":
                    dir(items, "Favorites", base + "Browse.asp?dir=favorites");
                    dir(items, "Genres", base + "Browse.asp?dir=genres");
                    dir(items, "Podcasts", base + "Browse.asp?dir=podcasts");
                    items.append("<Item><ItemType>Search</ItemType><SearchURL>").append(escape(base + "Search.asp?sSearchtype=2"))
                            .append("</SearchURL><SearchURLBackUp>").append(escape(base + "Search.asp?sSearchtype=2"))
                            .append("</SearchURLBackUp></Item>");
                    break;
                case "Browse.asp":
                    String dir = query.get("dir");
                    previous(items, base);
                    if ("favorites".equals(dir)) {
                        for (JsonElement favorite : catalog.getAsJsonArray("favorites")) {
                            JsonObject station = find(catalog, "stations", favorite.getAsString());
                            if (station != null) {
                                station(items, station, base, true);
                            } else {
                                podcast(items, find(catalog, "podcasts", favorite.getAsString()), base, true);
                            }
                        }
                        if (catalog.getAsJsonArray("favorites").size() == 0) {
                            items.append("<Item><ItemType>Message</ItemType>").append(tag("Message", "You have no favorites yet")).append("</Item>");
                        }
                    } else if ("genres".equals(dir)) {
                        for (JsonElement genre : catalog.getAsJsonArray("genres")) {
                            dir(items, genre.getAsJsonObject().get("title").getAsString(),
                                    base + "Browse.asp?dir=" + genre.getAsJsonObject().get("id").getAsString());
                        }
                    } else if ("podcasts".equals(dir)) {
                        for (JsonElement podcast : catalog.getAsJsonArray("podcasts")) {
                            podcast(items, podcast.getAsJsonObject(), base, false);
                        }
                    } else if (find(catalog, "genres", dir) != null) {
                        for (JsonElement station : find(catalog, "genres", dir).getAsJsonArray("stations")) {
                            station(items, find(catalog, "stations", station.getAsString()), base, false);
                        }
                    } else if (find(catalog, "podcasts", dir) != null) {
                        JsonObject podcast = find(catalog, "podcasts", dir);
                        for (JsonElement episode : podcast.getAsJsonArray("episodes")) {
                            JsonObject entry = episode.getAsJsonObject();
                            items.append("<Item><ItemType>ShowEpisode</ItemType>")
                                    .append(tag("ShowEpisodeID", entry.get("id").getAsString()))
                                    .append(tag("ShowEpisodeName", entry.get("title").getAsString()))
                                    .append(tag("ShowName", podcast.get("name").getAsString()))
                                    .append(tag("ShowDesc", entry.get("description").getAsString()))
                                    .append(tag("ShowEpisodeURL", StandInMusicServer.start().audioUrl("vtuner-" + entry.get("id").getAsString())))
                                    .append("</Item>");
                        }
                    } else {
                        StandInMusicServer.reply(exchange, 404, "text/plain", new byte[0]);
                        return;
                    }
                    break;
                case "GetStation.asp":
                case "GetProfile.asp":
                    JsonObject station = find(catalog, "stations", id);
                    if (station == null) {
                        StandInMusicServer.reply(exchange, 404, "text/plain", new byte[0]);
                        return;
                    }
                    if (page.equals("GetStation.asp")) {
                        station(items, station, base, false);
                    } else {
                        items.append("<Item><ItemType>Display</ItemType>")
                                .append(tag("StationName", station.get("name").getAsString()))
                                .append(tag("SongTitle", station.get("description").getAsString()))
                                .append("</Item>");
                    }
                    break;
                case "GetShow.asp":
                    if (find(catalog, "podcasts", id) == null) {
                        StandInMusicServer.reply(exchange, 404, "text/plain", new byte[0]);
                        return;
                    }
                    podcast(items, find(catalog, "podcasts", id), base, false);
                    break;
                case "Search.asp":
                    boolean podcasts = "1".equals(query.get("sSearchtype"));
                    String words = query.getOrDefault("search", "").toLowerCase(Locale.US);
                    int limit = Integer.parseInt(query.getOrDefault("enditems", "100"));
                    int found = 0;
                    for (JsonElement element : catalog.getAsJsonArray(podcasts ? "podcasts" : "stations")) {
                        JsonObject entry = element.getAsJsonObject();
                        if (found < limit && entry.get("name").getAsString().toLowerCase(Locale.US).contains(words)) {
                            if (podcasts) {
                                podcast(items, entry, base, false);
                            } else {
                                station(items, entry, base, false);
                            }
                            found++;
                        }
                    }
                    break;
                case "Bookmark.asp":
                    JsonArray favorites = catalog.getAsJsonArray("favorites");
                    boolean known = find(catalog, "stations", id) != null || find(catalog, "podcasts", id) != null;
                    if (!known) {
                        StandInMusicServer.reply(exchange, 404, "text/plain", new byte[0]);
                        return;
                    }
                    favorites.remove(new JsonPrimitive(id));
                    if ("add".equals(query.get("action"))) {
                        favorites.add(id);
                    }
                    StandInMusicServer.reply(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
                    return;
                default:
                    StandInMusicServer.reply(exchange, 404, "text/plain", new byte[0]);
                    return;
            }
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListOfItems>" + items + "</ListOfItems>";
        StandInMusicServer.reply(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void dir(StringBuilder items, String title, String url) {
        items.append("<Item><ItemType>Dir</ItemType>").append(tag("DirKey", title)).append(tag("Title", title))
                .append(tag("DirCategory", title)).append(tag("UrlDir", url)).append(tag("UrlDirBackUp", url)).append("</Item>");
    }

    private static void previous(StringBuilder items, String base) {
        items.append("<Item><ItemType>Previous</ItemType>").append(tag("UrlPrevious", base + "BrowseXML.asp"))
                .append(tag("UrlPreviousBackUp", base + "BrowseXML.asp")).append("</Item>");
    }

    /** A station; in the favourites its bookmark removes it, elsewhere it adds it. */
    private static void station(StringBuilder items, JsonObject station, String base, boolean favorite) throws IOException {
        String id = station.get("id").getAsString();
        items.append("<Item><ItemType>Station</ItemType>").append(tag("StationId", id))
                .append(tag("StationName", station.get("name").getAsString()))
                .append(tag("StationFormat", station.get("format").getAsString()))
                .append(tag("StationLocation", station.get("location").getAsString()))
                .append(tag("StationDesc", station.get("description").getAsString()))
                .append(tag("StationUrl", StandInMusicServer.start().liveUrl("vtuner-" + id)))
                .append(tag("Bookmark", base + "Bookmark.asp?action=" + (favorite ? "remove" : "add") + "&id=" + id));
        if (station.has("band")) {
            items.append(tag("StationBand", station.get("band").getAsString()))
                    .append(tag("StationFrequency", station.get("frequency").getAsString()));
        }
        items.append("</Item>");
    }

    private static void podcast(StringBuilder items, JsonObject podcast, String base, boolean favorite) {
        String id = podcast.get("id").getAsString();
        items.append("<Item><ItemType>ShowOnDemand</ItemType>").append(tag("ShowOnDemandID", id))
                .append(tag("ShowOnDemandName", podcast.get("name").getAsString()))
                .append(tag("ShowOnDemandTitle", podcast.get("name").getAsString()))
                .append(tag("ShowOnDemandURL", base + "Browse.asp?dir=" + id))
                .append(tag("ShowOnDemandURLBackUp", base + "Browse.asp?dir=" + id))
                .append(tag("BookmarkShow", base + "Bookmark.asp?action=" + (favorite ? "remove" : "add") + "&id=" + id))
                .append("</Item>");
    }

    private static JsonObject find(JsonObject catalog, String list, String id) {
        for (JsonElement element : catalog.getAsJsonArray(list)) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static String tag(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }
}

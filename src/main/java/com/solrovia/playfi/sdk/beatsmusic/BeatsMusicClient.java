/*
 * Wraps the web API in package-private methods, each naming one endpoint and returning a decoded
 * model. Most list methods go through page, which puts offset and limit before any filters and
 * hands the JSON to Gson. Search methods go through find, which builds a BeatsResponse by hand,
 * and single lookups decode call's answer directly. call is the only code that does HTTP: it signs
 * requests with the token in accessToken, which only a successful setCredentials sets, and it
 * turns HTTP statuses and I/O failures into BeatsException results.
 */
package com.solrovia.playfi.sdk.beatsmusic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The Beats Music web API client: the session (login, subscription), the user's recommendations,
 * library, playlists, subscriptions and ratings, the catalog (highlights, activities, genres,
 * curators, albums, artists, search) and track streams. The API's address is the setting
 * playfi.beats.url (default the public API).
 */
class BeatsMusicClient {

    /**
     * Gson without adapters, used inside the adapters below: their fallback classes are BeatsItem
     * and BeatsSearchItem themselves, so decoding those with gson would call the same adapter
     * again without end.
     */
    private final Gson plain = new Gson();
    /** Lists that mix kinds (highlights, suggestions) give each item's kind as its "type". */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(BeatsItem.class, (JsonDeserializer<BeatsItem>) (json, type, context) ->
                    (BeatsItem) plain.fromJson(json, kind(json, "album", Album2.class, "playlist", BeatsMood.class, BeatsItem.class)))
            .registerTypeAdapter(BeatsSearchItem.class, (JsonDeserializer<BeatsSearchItem>) (json, type, context) ->
                    (BeatsSearchItem) plain.fromJson(json, kind(json, "album", BeatsAlbumRef.class, "artist", BeatsArtistRef.class,
                            "track", BeatsTrack.class, BeatsSearchItem.class)))
            .create();
    /**
     * Bearer token of the current session; null means logged out, and call then sends requests
     * unsigned.
     */
    private String accessToken;

    /** Signs in; a refused pair throws PLAYFI_BEATS_INVALID_CREDENTIAL. */
    void setCredentials(String userName, String password) {
        // Cleared first so the token request goes out without an old bearer header, and so a
        // refused or failed login leaves isLoggedIn false.
        accessToken = null;
        try {
            // The form body carries username and password, and a 200 answer is expected to hold
            // access_token as a string.
            accessToken = call("POST", "oauth/token", "username", userName, "password", password)
                    .getAsJsonObject().get("access_token").getAsString();
        } catch (BeatsException e) {
            // A 401 from the token request, which call reports as NOT_LOGGED_IN, is turned into
            // INVALID_CREDENTIAL; any other result, such as NETWORK_ERROR, is rethrown unchanged.
            throw new BeatsException(e.getResult() == BeatsResult.PLAYFI_BEATS_NOT_LOGGED_IN
                    ? BeatsResult.PLAYFI_BEATS_INVALID_CREDENTIAL : e.getResult());
        }
    }

    /**
     * Only forgets the token locally; no request is sent.
     */
    void logout() {
        accessToken = null;
    }

    boolean isLoggedIn() {
        return accessToken != null;
    }

    /** Whether the account's subscription lets it stream. */
    boolean isSubscribed() {
        // Reads the streaming flag of the subscription answer; without a session the request gets
        // a 401 and throws NOT_LOGGED_IN rather than returning false.
        return call("GET", "me/subscription").getAsJsonObject().get("streaming").getAsBoolean();
    }

    /** The stream of a track; refused without a subscription. */
    String getStreamUrl(String trackId) {
        // The answer's url field is returned as given; a 403 answer surfaces as
        // NO_STREAMING_RIGHTS from call.
        return call("GET", "tracks/" + trackId + "/audio").getAsJsonObject().get("url").getAsString();
    }

    BeatsSettingsResult getStreamSettings() {
        return gson.fromJson(call("GET", "me"), BeatsSettingsResult.class);
    }

    // The user's

    /** Just For You: the recommendations for the user's time of day (the time zone's offset). */
    BeatsSearchResult search(String timeZoneOffset, int offset, int limit) {
        // With timeZoneOffset "+0100", offset 0 and limit 20 the query becomes
        // offset=0&limit=20&time_zone=%2B0100, because URLEncoder escapes the plus sign; a null
        // offset string drops the time_zone pair entirely.
        return page(BeatsSearchResult.class, "me/recommendations", offset, limit, "time_zone", timeZoneOffset);
    }

    BeatsPlaylistResultSet getUserPlaylists(int offset, int limit) {
        return page(BeatsPlaylistResultSet.class, "me/playlists", offset, limit);
    }

    /** The playlists the user subscribed to. */
    BeatsPlaylistResultSet getSubscriptions(int offset, int limit) {
        return page(BeatsPlaylistResultSet.class, "me/subscriptions", offset, limit);
    }

    ArtistResultSet2 getArtist(int offset, int limit) {
        return page(ArtistResultSet2.class, "me/library/artists", offset, limit);
    }

    /** The albums of an artist in the user's library. */
    AlbumPage getAlbum(String artistId, int offset) {
        // The page size is fixed at 20 here, unlike the methods that take a limit.
        return page(AlbumPage.class, "me/library/artists/" + artistId + "/albums", offset, 20);
    }

    /** The tracks of an artist in the user's library. */
    BeatsPlaylistService getTrackList(String artistId, int offset) {
        // Also fixed at 20 per page; the tracks decode as BeatsTrack3 items.
        return page(BeatsPlaylistService.class, "me/library/artists/" + artistId + "/tracks", offset, 20);
    }

    AlbumPage getAlbumById(int offset, int limit) {
        return page(AlbumPage.class, "me/library/albums", offset, limit);
    }

    BeatsPlaylistService getTracksById(int offset, int limit) {
        return page(BeatsPlaylistService.class, "me/library/tracks", offset, limit);
    }

    /** The user's rating of an item (a playlist). */
    BeatsAccount getAccount(String id) {
        return gson.fromJson(call("GET", "me/ratings/" + id), BeatsAccount.class);
    }

    /** Rates an item: like, or dislike. */
    void setStreamingEnabled(String id, boolean like) {
        // Sent as a form POST with like=true or like=false; the answer is ignored, but call still
        // requires status 200, so any other status throws.
        call("POST", "me/ratings/" + id, "like", String.valueOf(like));
    }

    // The catalog

    BeatsSearchResult getSearchResults() {
        // Highlights come in one request of up to 100 entries starting at 0; nothing pages past
        // that.
        return page(BeatsSearchResult.class, "highlights", 0, 100);
    }

    /** The activities. */
    BeatsPage getPlaylist(int offset, int limit) {
        // Each activity decodes through the BeatsItem adapter, so the entry's type field picks its
        // class.
        return page(BeatsPage.class, "activities", offset, limit);
    }

    /** The playlists of an activity. */
    BeatsPlaylistResultSet getSearchArtists(String activityId, int offset, int limit) {
        return page(BeatsPlaylistResultSet.class, "activities/" + activityId + "/playlists", offset, limit);
    }

    BeatsGenre getGenre(int offset, int limit) {
        return page(BeatsGenre.class, "genres", offset, limit);
    }

    /** The playlists of a genre. */
    BeatsPlaylistResultSet getSearchAlbums(String genreId, int offset, int limit) {
        return page(BeatsPlaylistResultSet.class, "genres/" + genreId + "/playlists", offset, limit);
    }

    /** The curators. */
    BeatsTrack2 getTrack(int offset, int limit) {
        return page(BeatsTrack2.class, "curators", offset, limit);
    }

    /** The playlists of a curator. */
    BeatsPlaylistResultSet getSearchPlaylists(String curatorId, int offset, int limit) {
        return page(BeatsPlaylistResultSet.class, "curators/" + curatorId + "/playlists", offset, limit);
    }

    BeatsPlaylistService getTracksPaged(String playlistId, int offset, int limit) {
        return page(BeatsPlaylistService.class, "playlists/" + playlistId + "/tracks", offset, limit);
    }

    /** The tracks recommended from a playlist: its own. */
    BeatsPlaylistService getRecommendations(String playlistId, int offset, int limit) {
        // Uses the same path as getTracksPaged, so both return the same page for the same
        // arguments.
        return page(BeatsPlaylistService.class, "playlists/" + playlistId + "/tracks", offset, limit);
    }

    BeatsPlaylistService getTracksByCategory(String albumId, int offset, int limit) {
        return page(BeatsPlaylistService.class, "albums/" + albumId + "/tracks", offset, limit);
    }

    BeatsPlaylistService getPlaylistTracks(String albumId, int offset) {
        // The same album tracks as getTracksByCategory, with the page size fixed at 20.
        return page(BeatsPlaylistService.class, "albums/" + albumId + "/tracks", offset, 20);
    }

    BeatsPlaylistService getArtistSongs(String artistId, int offset, int limit) {
        return page(BeatsPlaylistService.class, "artists/" + artistId + "/tracks", offset, limit);
    }

    AlbumPage getArtistAlbums(String artistId, int offset, int limit) {
        return page(AlbumPage.class, "artists/" + artistId + "/albums", offset, limit);
    }

    /** The other albums of an album's artist. */
    AlbumPage getAlbumDetails(String albumId, int offset, int limit) {
        return page(AlbumPage.class, "albums/" + albumId + "/related", offset, limit);
    }

    Album2 getAuthToken(String albumId) {
        // Single lookups decode with gson directly, outside page's catch, so a shape mismatch
        // throws Gson's JsonParseException subclass rather than a BeatsException.
        return gson.fromJson(call("GET", "albums/" + albumId), Album2.class);
    }

    BeatsMood getMood(String playlistId) {
        return gson.fromJson(call("GET", "playlists/" + playlistId), BeatsMood.class);
    }

    BeatsCuration getCuration(String genreId) {
        return gson.fromJson(call("GET", "genres/" + genreId), BeatsCuration.class);
    }

    ArtistData getImage(String artistId) {
        return gson.fromJson(call("GET", "artists/" + artistId), ArtistData.class);
    }

    // Search: a page of hits of one kind, each a ref of that kind

    BeatsResponse searchTracks(String query, int offset, int limit) {
        // Asking for BeatsSearchItem[] sends each hit through the type adapter, so a hit whose
        // type is track decodes as BeatsTrack.
        return find(BeatsSearchItem[].class, "track", query, offset, limit);
    }

    BeatsResponse searchAlbums(String query, int offset, int limit) {
        // An element class below BeatsSearchItem has no adapter of its own and is decoded by
        // reflection, so every hit becomes a BeatsAlbumRef whatever its type field says.
        return find(BeatsAlbumRef[].class, "album", query, offset, limit);
    }

    BeatsResponse searchArtists(String query, int offset, int limit) {
        return find(BeatsArtistRef[].class, "artist", query, offset, limit);
    }

    BeatsResponse searchPlaylists(String query, int offset, int limit) {
        return find(BeatsPlaylistRef[].class, "playlist", query, offset, limit);
    }

    BeatsResponse searchGenres(String query, int offset, int limit) {
        return find(BeatsGenreRef[].class, "genre", query, offset, limit);
    }

    /** Predictive search: the albums, artists and tracks whose name starts like the query. */
    BeatsResponse getSearchSuggestions(String query) {
        // Suggestions mix albums, artists and tracks, so the base array type lets the adapter
        // choose each hit's class; only the first ten hits are asked for.
        return find(BeatsSearchItem[].class, "predictive", query, 0, 10);
    }

    /**
     * The hit total comes from the answer, but offset echoes the request; the items array has the
     * runtime type given, for example BeatsGenreRef[] for genres.
     */
    private BeatsResponse find(Class<? extends BeatsSearchItem[]> type, String kind, String query, int offset, int limit) {
        // Every value here is non-null except perhaps query, and call leaves a null query out of
        // the request.
        JsonObject answer = call("GET", "search", "type", kind, "q", query,
                "offset", String.valueOf(offset), "limit", String.valueOf(limit)).getAsJsonObject();
        BeatsResponse response = new BeatsResponse();
        response.setOffset(offset);
        response.setTotal(answer.get("total").getAsInt());
        response.setItems(gson.fromJson(answer.get("items"), type));
        return response;
    }

    /** The class of an item by its "type": pairs of type and class, then the class of any other. */
    private static Class<?> kind(JsonElement json, Object... kinds) {
        // A missing type field leaves type null, which skips every pair and falls through to the
        // default class.
        JsonElement type = json.getAsJsonObject().get("type");
        // For ("album", Album2.class, "playlist", BeatsMood.class, BeatsItem.class) the loop
        // checks i=0 and i=2 and stops at i=4, since 5 < 5 fails, so the odd last entry is only
        // ever the default.
        for (int i = 0; i + 1 < kinds.length; i += 2) {
            if (type != null && type.getAsString().equals(kinds[i])) {
                return (Class<?>) kinds[i + 1];
            }
        }
        // The last argument is the default, so an entry typed "artist" under the BeatsItem adapter
        // comes back as a plain BeatsItem.
        return (Class<?>) kinds[kinds.length - 1];
    }

    // The web API

    /** One page of a list: the answer's total and items. */
    private <T> T page(Class<T> type, String path, int offset, int limit, String... filters) {
        // offset and limit always lead, followed by the caller's filter pairs; an unpaired last
        // filter name is ignored by call's loop.
        String[] params = new String[filters.length + 4];
        params[0] = "offset";
        params[1] = String.valueOf(offset);
        params[2] = "limit";
        params[3] = String.valueOf(limit);
        System.arraycopy(filters, 0, params, 4, filters.length);
        try {
            // Gson shape errors are mapped to REQUEST_FAILED here, while BeatsExceptions from call
            // pass through untouched.
            return gson.fromJson(call("GET", path, params), type);
        } catch (JsonParseException e) {
            throw new BeatsException(BeatsResult.PLAYFI_BEATS_REQUEST_FAILED);
        }
    }

    /**
     * One request (parameters as name/value pairs: query for GET, form body otherwise), signed
     * with the session's token; its JSON answer, or the result its status stands for.
     */
    private JsonElement call(String method, String path, String... params) {
        // Pairs whose value is null are left out, so optional parameters can be passed as null;
        // each value is URL-encoded, but names are appended as given.
        StringBuilder query = new StringBuilder();
        try {
            // The loop reads i and i+1, so an odd trailing entry is never sent.
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (params[i + 1] != null) {
                    query.append(query.length() > 0 ? "&" : "").append(params[i]).append('=')
                            .append(URLEncoder.encode(params[i + 1], "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        // Read on every call, so a change to the property takes effect on the next request; paths
        // carry no leading slash, so a configured base must end with one.
        String base = System.getProperty("playfi.beats.url", "https://partner.api.beatsmusic.com/v1/api/");
        boolean get = method.equals("GET");
        HttpURLConnection connection = null;
        try {
            // For GET the encoded pairs form the query string, added only when non-empty; other
            // methods keep the URL bare and send the pairs as the body.
            connection = (HttpURLConnection) new URL(base + path + (get && query.length() > 0 ? "?" + query : "")).openConnection();
            connection.setRequestMethod(method);
            // Connecting and reading each give up after 15 seconds, and the timeout reaches the
            // caller as NETWORK_ERROR through the IOException branch.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The header is sent only while a session exists, so the login request itself goes
            // unsigned.
            if (accessToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            if (!get) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // try-with-resources closes the body stream before getResponseCode reads the
                // answer.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Statuses from 400 up carry their body on the error stream, which may be null, so the
            // read below is guarded.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                // Reads until read returns -1 at end of stream, buffering the whole body before
                // the connection is released.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            // Only 200 yields JSON; apart from 401, 403 and 404, every other status, including
            // other 2xx and 3xx codes, becomes REQUEST_FAILED.
            switch (status) {
                case 200:
                    // The body is decoded as UTF-8 whatever charset the server declares.
                    return JsonParser.parseString(new String(body.toByteArray(), StandardCharsets.UTF_8));
                case 401:
                    throw new BeatsException(BeatsResult.PLAYFI_BEATS_NOT_LOGGED_IN);
                case 403:
                    throw new BeatsException(BeatsResult.PLAYFI_BEATS_NO_STREAMING_RIGHTS);
                case 404:
                    throw new BeatsException(BeatsResult.PLAYFI_BEATS_NOT_FOUND);
                default:
                    throw new BeatsException(BeatsResult.PLAYFI_BEATS_REQUEST_FAILED);
            }
        } catch (IOException e) {
            // Any I/O failure, including timeouts and unreachable hosts, becomes NETWORK_ERROR.
            throw new BeatsException(BeatsResult.PLAYFI_BEATS_NETWORK_ERROR);
        } catch (JsonParseException e) {
            // Raised when a 200 body is not valid JSON.
            throw new BeatsException(BeatsResult.PLAYFI_BEATS_REQUEST_FAILED);
        } finally {
            if (connection != null) {
                // Releases the connection on every path, whether the method returns or throws.
                connection.disconnect();
            }
        }
    }
}

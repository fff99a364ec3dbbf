/*
 * Every method a caller uses is synchronized on the instance, so the session token, the synced
 * track list and the playlist list change under one lock, and the private network helpers run only
 * inside those methods. Every service call ends in request, which adds the token when one is held
 * and turns HTTP refusals into GooglePlayMusicException; get, post and login turn I/O failures
 * into CONNECTION_TIMEOUT. Albums, artists and genres are not fetched but derived from a copy of
 * the synced tracks, so they are empty until syncLibrary has run. The token is set by login and
 * sent on each later request until clearLibrary drops it along with the data.
 */
package com.solrovia.playfi.sdk.googleplaymusic;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Google Play Music web API client: sign-in, the account's library (tracks, from which albums,
 * artists and genres are drawn), its playlists (created, deleted) and their entries, and the stream
 * URL of a track.
 * The library is synced once and kept until cleared; searches run over it.
 *
 * The service's address is the setting "playfi.googleplaymusic.url" (default the service's API
 * address), read at each request.
 */
class GooglePlayMusicApi {
    private static final String logTag = "sdk.googleplaymusic";
    /**
     * Applied both to connecting and to each read, so a stalled request fails after 15 seconds at
     * either step, as an IOException that the public methods report as CONNECTION_TIMEOUT.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Null before login, after a refused login and after clearLibrary; while it is null, requests
     * go out without an Authorization header.
     */
    private String authToken;
    /**
     * Null until the first sync and only ever replaced as a whole, so the copies handed out by
     * getTracks stay as they were when taken.
     */
    private List<GooglePlayTrack> library;
    /**
     * Null until refreshPlaylists first succeeds; getPlaylists refreshes before copying, so it
     * never copies a null list.
     */
    private List<GooglePlayPlaylist> playlists;

    void initialize() {
        GooglePlayMusicLog.log(logTag, "GooglePlayMusicApi - service at " + baseUrl());
    }

    private static String baseUrl() {
        // Read on every request, so changing the property takes effect on the next call; the path
        // is appended directly, so the base must end with a slash, as the default does.
        return System.getProperty("playfi.googleplaymusic.url", "https://mclients.googleapis.com/sj/v2.5/");
    }

    /**
     * Signs in with the account's password (already encoded for the form). Returns the session
     * token, or null when the service refuses the pair. An account with 2-step verification needs
     * its app password (INVALID_SECOND_FACTOR), and one without a registered device is refused with
     * NO_REGISTERED_DEVICES_ID.
     */
    synchronized String login(String username, String encodedPassword) {
        // Cleared first so the sign-in request carries no old token and a refused sign-in leaves
        // the client signed out.
        authToken = null;
        JsonObject answer;
        try {
            // The password goes into the form unchanged, so the caller must pass it already
            // form-encoded; only the username is encoded here.
            answer = request("POST", "login", null, "Email=" + URLEncoder.encode(username, "UTF-8") + "&Passwd=" + encodedPassword);
        } catch (GooglePlayMusicException e) {
            // Any refusal that request maps to LOGIN_FAILED, such as a 403 with an unknown reason
            // or a 500, gives null; 401, second-factor and device refusals propagate.
            if (e.getErrorEnum() == GooglePlayErrorType.LOGIN_FAILED) {
                return null;
            }
            throw e;
        } catch (IOException e) {
            throw new GooglePlayMusicException(GooglePlayErrorType.CONNECTION_TIMEOUT, e.toString());
        }
        // Stored before returning so that every later request carries the token.
        authToken = answer.get("token").getAsString();
        return authToken;
    }

    /** Fetches the library and the playlists; true when the library holds tracks. */
    synchronized boolean syncLibrary() {
        // Built in a local list and swapped in only after every entry has parsed, so a failing
        // fetch leaves the previous library in place.
        List<GooglePlayTrack> tracks = new ArrayList<>();
        for (JsonElement element : get("tracks", null).getAsJsonArray("tracks")) {
            JsonObject track = element.getAsJsonObject();
            // Each entry must have id, title, artist, album and genre; albumArtUrl is optional and
            // stays null when absent.
            tracks.add(new GooglePlayTrack(track.get("id").getAsString(), track.get("title").getAsString(), track.get("artist").getAsString(),
                    track.get("album").getAsString(), track.get("genre").getAsString(),
                    track.has("albumArtUrl") ? track.get("albumArtUrl").getAsString() : null));
        }
        library = tracks;
        // Runs after the library swap, so if the playlist fetch throws, the new tracks are kept
        // and the exception reaches the caller.
        refreshPlaylists();
        // An account with no tracks syncs without error but reports false.
        return isLibraryReady();
    }

    private void refreshPlaylists() {
        List<GooglePlayPlaylist> lists = new ArrayList<>();
        for (JsonElement element : get("playlists", null).getAsJsonArray("playlists")) {
            GooglePlayPlaylist playlist = new GooglePlayPlaylist();
            playlist.setPlaylistId(element.getAsJsonObject().get("id").getAsString());
            playlist.setPlaylistName(element.getAsJsonObject().get("name").getAsString());
            lists.add(playlist);
        }
        playlists = lists;
    }

    synchronized boolean isLibraryReady() {
        return library != null && !library.isEmpty();
    }

    synchronized void clearLibrary() {
        // Drops the token too, so requests go unsigned until login runs again.
        library = null;
        playlists = null;
        authToken = null;
    }

    synchronized List<GooglePlayTrack> getTracks() {
        // A fresh list on every call, so callers may sort or edit it without touching the library;
        // before a sync it is empty, not null.
        return library == null ? new ArrayList<GooglePlayTrack>() : new ArrayList<>(library);
    }

    synchronized List<GooglePlayAlbum> getAlbums() {
        return albumsOf(getTracks());
    }

    synchronized List<GooglePlayTrack> getAlbumTracks(String albumTitle) {
        List<GooglePlayTrack> tracks = new ArrayList<>();
        for (GooglePlayTrack track : getTracks()) {
            // Compared ignoring case, so "Blue" finds tracks filed under "BLUE"; the album's
            // artist is not compared.
            if (albumTitle.equalsIgnoreCase(track.getAlbumNameForCurrentTrack())) {
                tracks.add(track);
            }
        }
        return tracks;
    }

    synchronized List<GooglePlayArtist> getArtists() {
        Map<String, GooglePlayArtist> artists = new LinkedHashMap<>();
        for (GooglePlayTrack track : getTracks()) {
            // Keys are lowercased with Locale.ROOT so names differing only in case become one
            // artist, spelled as the first track spelled it; the LinkedHashMap keeps first-seen
            // order.
            String key = track.getArtistNameForCurrentTrack().toLowerCase(Locale.ROOT);
            if (!artists.containsKey(key)) {
                artists.put(key, new GooglePlayArtist(track.getArtistNameForCurrentTrack()));
            }
        }
        return new ArrayList<>(artists.values());
    }

    synchronized List<GooglePlayTrack> getArtistTracks(String artistName) {
        List<GooglePlayTrack> tracks = new ArrayList<>();
        for (GooglePlayTrack track : getTracks()) {
            if (artistName.equalsIgnoreCase(track.getArtistNameForCurrentTrack())) {
                tracks.add(track);
            }
        }
        return tracks;
    }

    synchronized List<GooglePlayAlbum> getArtistAlbums(String artistName) {
        return albumsOf(getArtistTracks(artistName));
    }

    synchronized List<GooglePlayGenre> getGenres() {
        Map<String, GooglePlayGenre> genres = new LinkedHashMap<>();
        for (GooglePlayTrack track : getTracks()) {
            // Merged by lowercased name as for artists; each GooglePlayGenre built here keeps its
            // album count at the default zero.
            String key = track.getGenreName().toLowerCase(Locale.ROOT);
            if (!genres.containsKey(key)) {
                genres.put(key, new GooglePlayGenre(track.getGenreName()));
            }
        }
        return new ArrayList<>(genres.values());
    }

    synchronized List<GooglePlayTrack> getGenreTracks(String genreName) {
        List<GooglePlayTrack> tracks = new ArrayList<>();
        for (GooglePlayTrack track : getTracks()) {
            if (genreName.equalsIgnoreCase(track.getGenreName())) {
                tracks.add(track);
            }
        }
        return tracks;
    }

    synchronized List<GooglePlayAlbum> getGenreAlbums(String genreName) {
        return albumsOf(getGenreTracks(genreName));
    }

    private static List<GooglePlayAlbum> albumsOf(List<GooglePlayTrack> tracks) {
        // Keyed by lowercased title alone, so "Blue" by A and "blue" by B give one album titled
        // "Blue" with artist A, the first track met.
        Map<String, GooglePlayAlbum> albums = new LinkedHashMap<>();
        for (GooglePlayTrack track : tracks) {
            String key = track.getAlbumNameForCurrentTrack().toLowerCase(Locale.ROOT);
            if (!albums.containsKey(key)) {
                albums.put(key, new GooglePlayAlbum(track.getAlbumNameForCurrentTrack(), track.getArtistNameForCurrentTrack()));
            }
        }
        return new ArrayList<>(albums.values());
    }

    /** The account's playlists, fetched again from the service. */
    synchronized List<GooglePlayPlaylist> getPlaylists() {
        // Fetched from the service on every call rather than taken from the last sync; a failed
        // fetch throws before the stored list changes.
        refreshPlaylists();
        return new ArrayList<>(playlists);
    }

    synchronized List<GooglePlayPlaylistContent> getPlaylistContents(String playlistId) {
        List<GooglePlayPlaylistContent> contents = new ArrayList<>();
        // The playlist id is URL-encoded into the query; each entry pairs its entry id, which
        // removePlaylistEntry takes, with its track's id.
        for (JsonElement element : get("plentries", "playlist=" + encode(playlistId)).getAsJsonArray("entries")) {
            JsonObject entry = element.getAsJsonObject();
            contents.add(new GooglePlayPlaylistContent(entry.get("id").getAsString(), entry.get("trackId").getAsString()));
        }
        return contents;
    }

    synchronized boolean addTrackToPlaylist(String playlistId, String trackId) {
        // True when the service accepted the add; post decides which refusals give false and which
        // throw.
        return post("plentries/add", "playlist=" + encode(playlistId) + "&track=" + encode(trackId));
    }

    synchronized boolean deletePlaylist(String playlistId) {
        return post("playlists/delete", "id=" + encode(playlistId));
    }

    synchronized boolean removePlaylistEntry(String entryId) {
        return post("plentries/delete", "id=" + encode(entryId));
    }

    /** The URL the track streams from, for this device. */
    synchronized String getPlaybackUrl(String trackId) {
        // The answer must carry a url field; I/O failures become CONNECTION_TIMEOUT and refusals
        // propagate from request.
        return get("mplay", "songid=" + encode(trackId)).get("url").getAsString();
    }

    /**
     * Creates a playlist of this name; its id, or null when the service gives none. (The UI's new
     * playlist reaches it as GooglePlayMusicManager.getStoreId, through the singleton's getStreamUrl.)
     */
    synchronized String getStreamUrl(String playlistName) {
        try {
            // POST with an empty form and the name in the query; any refusal or I/O failure, a 401
            // included, is logged and gives null rather than an exception.
            return request("POST", "playlists/create", "name=" + encode(playlistName), "").get("id").getAsString();
        } catch (GooglePlayMusicException | IOException e) {
            GooglePlayMusicLog.logException(logTag, "GooglePlayMusicApi - no playlist " + playlistName, e);
            return null;
        }
    }

    /** Tracks, artists or albums of the library whose names contain the term (any case). */
    synchronized List<?> search(String term, GooglePlaySearchType type) {
        // Both sides are lowercased with Locale.ROOT, so "love" matches "Lovely Day"; an empty
        // term matches every item, and any type other than ARTISTS or ALBUMS, null included,
        // searches tracks.
        String query = term.toLowerCase(Locale.ROOT);
        List<Object> results = new ArrayList<>();
        if (type == GooglePlaySearchType.ARTISTS) {
            for (GooglePlayArtist artist : getArtists()) {
                if (artist.getArtistName().toLowerCase(Locale.ROOT).contains(query)) {
                    results.add(artist);
                }
            }
        } else if (type == GooglePlaySearchType.ALBUMS) {
            for (GooglePlayAlbum album : getAlbums()) {
                if (album.getAlbumTitle().toLowerCase(Locale.ROOT).contains(query)) {
                    results.add(album);
                }
            }
        } else {
            for (GooglePlayTrack track : getTracks()) {
                if (track.getTrackName().toLowerCase(Locale.ROOT).contains(query)) {
                    results.add(track);
                }
            }
        }
        return results;
    }

    private JsonObject get(String path, String query) {
        try {
            // A null form means no request body is sent.
            return request("GET", path, query, null);
        } catch (IOException e) {
            throw new GooglePlayMusicException(GooglePlayErrorType.CONNECTION_TIMEOUT, e.toString());
        }
    }

    private boolean post(String path, String query) {
        try {
            // An empty form still opens the output and sets the form Content-Type, since request
            // skips the body only for a null form.
            request("POST", path, query, "");
            return true;
        } catch (GooglePlayMusicException e) {
            // A sign-in-again refusal propagates; other refusals, such as a 403 or a 500, are
            // reported as false.
            if (e.getErrorEnum() == GooglePlayErrorType.CONNECTION_TIMEOUT || e.getErrorEnum() == GooglePlayErrorType.AUTHERROR_RELOGIN) {
                throw e;
            }
            return false;
        } catch (IOException e) {
            throw new GooglePlayMusicException(GooglePlayErrorType.CONNECTION_TIMEOUT, e.toString());
        }
    }

    private static String encode(String value) {
        try {
            // Every Java runtime must support UTF-8, so this catch is not expected to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One request; its JSON answer. A refusal becomes a GooglePlayMusicException: 401 asks to sign in
     * again, 403 carries the service's reason.
     */
    private JsonObject request(String method, String path, String query, String form) throws IOException {
        // Example: path "plentries" with query "playlist=abc" gives the base address followed by
        // "plentries?playlist=abc".
        URL url = new URL(baseUrl() + path + (query != null ? "?" + query : ""));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            if (authToken != null) {
                connection.setRequestProperty("Authorization", "GoogleLogin auth=" + authToken);
            }
            if (form != null) {
                // Output must be enabled before getOutputStream, and the body is written before
                // getResponseCode, which sends the request.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which may be null; read
            // turns that into empty text.
            String body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            JsonObject answer;
            try {
                // An empty body becomes an empty object, so a successful call with no answer text
                // still returns normally.
                answer = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException e) {
                // A malformed success answer is rethrown; a malformed refusal is replaced by an
                // empty object so the status still decides the exception.
                if (status < 400) {
                    throw e;
                }
                answer = new JsonObject();
            }
            // Checked before any reason so that every 401 asks for a fresh login whatever its body
            // says.
            if (status == 401) {
                throw new GooglePlayMusicException(GooglePlayErrorType.AUTHERROR_RELOGIN, body);
            }
            if (status >= 400) {
                // Example: a 403 with {"error":"NoRegisteredDevices"} gives
                // NO_REGISTERED_DEVICES_ID; a 500 with an HTML body parses to no reason and gives
                // LOGIN_FAILED with message "500 ".
                String error = answer.has("error") ? answer.get("error").getAsString() : "";
                if ("InvalidSecondFactor".equals(error)) {
                    throw new GooglePlayMusicException(GooglePlayErrorType.INVALID_SECOND_FACTOR, error);
                } else if ("NoRegisteredDevices".equals(error)) {
                    throw new GooglePlayMusicException(GooglePlayErrorType.NO_REGISTERED_DEVICES_ID, error);
                }
                throw new GooglePlayMusicException(GooglePlayErrorType.LOGIN_FAILED, status + " " + error);
            }
            return answer;
        } finally {
            // Runs on every path, thrown ones included, so the connection is released either way.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            // getErrorStream returns null when there is no error body; that case reads as empty
            // text.
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream stream = in) {
            // A read into a non-empty buffer blocks for at least one byte or returns -1 at the
            // end, so the loop ends only when the stream does.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // Decoded only after all bytes are in, so a multi-byte character split across two reads
        // stays whole.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}

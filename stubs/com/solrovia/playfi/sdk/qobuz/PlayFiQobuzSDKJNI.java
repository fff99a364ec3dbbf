/*
 * Stand-in for the Qobuz SDK's JNI front (the native Qobuz client is not available). It answers
 * every call from the Qobuz catalog data file stubs/com/solrovia/playfi/stubs/catalog/qobuz.json:
 * the one account, albums, artists, tracks, featured playlists, purchases; favourites and user
 * playlists are kept as state in it. File URLs point at the track's audio on StandInMusicServer.
 * The stand-in account has no subscription: only a test's own call to setSubscription gives one.
 */
package com.solrovia.playfi.sdk.qobuz;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.solrovia.playfi.stubs.StandInMusicServer;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class PlayFiQobuzSDKJNI {

    private static boolean loggedIn;
    private static Credential subscription;

    private PlayFiQobuzSDKJNI() {
    }

    /** Test only: the account's subscription (null: none), as the servers would answer it. */
    public static synchronized void setSubscription(boolean hiResStreaming) {
        subscription = new Credential(1, hiResStreaming ? "Sublime" : "Premium", new Credential.Parameters(hiResStreaming));
    }

    /** Test only: the account loses its subscription. */
    public static synchronized void clearSubscription() {
        subscription = null;
    }

    private static JsonObject catalog() {
        return StandInMusicServer.catalog("qobuz");
    }

    // ---- Session ----

    /** init(appId, appSecret). */
    static void a(String appId, String appSecret, QobuzException e) {
        if (appId == null || appSecret == null) {
            e.setErrorEnum(QobuzErrorCode.PLAYFI_QOBUZ_INVALID_PARAMS);
        }
    }

    /** login(token, username, password, appId). */
    static synchronized UserLogin a(String token, String username, String password, String appId, QobuzException e) {
        JsonObject account = catalog().getAsJsonObject("account");
        if (username == null || password == null || username.isEmpty() || password.isEmpty()) {
            fail(e, QobuzErrorCode.PLAYFI_QOBUZ_INVALID_PARAMS);
            return null;
        }
        if (!account.get("username").getAsString().equalsIgnoreCase(username)
                || !account.get("password").getAsString().equals(password)) {
            requestError(e, 401, "Invalid username or password");
            return null;
        }
        loggedIn = true;
        return new UserLogin(new UserDetails(account.get("userId").getAsLong(), subscription,
                new UserDetails.Device(account.get("deviceId").getAsLong())));
    }

    /** isAuthenticated. */
    static synchronized boolean a(QobuzException e) {
        return loggedIn;
    }

    /** logout. */
    static synchronized void b(QobuzException e) {
        loggedIn = false;
    }

    // ---- Catalog ----

    /** getAlbumDetails(albumId, offset, limit). */
    static synchronized AlbumDetails a(String albumId, int offset, int limit, QobuzException e) {
        JsonObject album = find("albums", albumId);
        if (album == null) {
            requestError(e, 404, "Album not found");
            return null;
        }
        AlbumDetails details = new AlbumDetails();
        fillAlbum(details, album);
        TrackDataSet tracks = page(new TrackDataSet(), tracksOf(album.getAsJsonArray("tracks")), offset, limit, Track.class);
        details.setTracks(tracks);
        return details;
    }

    /** getFeaturedAlbums(genreId, type, offset, limit). */
    static synchronized AlbumDataSet a(String genreId, int type, int offset, int limit, QobuzException e) {
        List<Album> albums = new ArrayList<>();
        for (JsonElement element : catalog().getAsJsonArray("albums")) {
            if (element.getAsJsonObject().getAsJsonArray("featured").contains(new JsonPrimitive(type))) {
                albums.add(album(element.getAsJsonObject()));
            }
        }
        return page(new AlbumDataSet(), albums, offset, limit, Album.class);
    }

    /** getFeaturedPlaylists(type, genreId, offset, limit). */
    static synchronized PlaylistDataSet a(int type, String genreId, int offset, int limit, QobuzException e) {
        List<Playlist> playlists = new ArrayList<>();
        for (JsonElement element : catalog().getAsJsonArray("playlists")) {
            JsonObject playlist = element.getAsJsonObject();
            if (playlist.has("featured") && playlist.get("featured").getAsBoolean()) {
                playlists.add(playlist(playlist, 0, 0));
            }
        }
        return page(new PlaylistDataSet(), playlists, offset, limit, Playlist.class);
    }

    /** getArtistDetails(artistId, offset, limit, extras): the artist with a page of albums. */
    static synchronized ArtistDetails a(String artistId, int offset, int limit, String extras, QobuzException e) {
        JsonObject artist = find("artists", artistId);
        if (artist == null) {
            requestError(e, 404, "Artist not found");
            return null;
        }
        ArtistDetails details = new ArtistDetails();
        fillArtist(details, artist);
        List<Album> albums = new ArrayList<>();
        for (JsonElement element : catalog().getAsJsonArray("albums")) {
            if (element.getAsJsonObject().get("artist").getAsString().equals(artistId)) {
                albums.add(album(element.getAsJsonObject()));
            }
        }
        details.setAlbums(page(new AlbumDataSet(), albums, offset, limit, Album.class));
        return details;
    }

    // ---- Search ----

    /** searchCatalog(query, type, offset, limit): every section. */
    static synchronized SearchDataSet b(String query, int type, int offset, int limit, QobuzException e) {
        SearchDataSet result = b(query, offset, limit, e);
        result.setArtistDataSet(g(query, offset, limit, e).getArtistDataSet());
        result.setTrackDataSet(c(query, offset, limit, e).getTrackDataSet());
        result.setPlaylistDataSet(e(query, offset, limit, e).getPlaylistDataSet());
        return result;
    }

    /** searchAlbums(query, offset, limit). */
    static synchronized SearchDataSet b(String query, int offset, int limit, QobuzException e) {
        List<Album> albums = new ArrayList<>();
        for (JsonElement element : catalog().getAsJsonArray("albums")) {
            Album album = album(element.getAsJsonObject());
            if (matches(query, album.getTitle(), album.getArtistName())) {
                albums.add(album);
            }
        }
        SearchDataSet result = searchResult(query);
        result.setAlbumDataSet(page(new AlbumDataSet(), albums, offset, limit, Album.class));
        return result;
    }

    /** searchArtists(query, offset, limit). */
    static synchronized SearchDataSet g(String query, int offset, int limit, QobuzException e) {
        List<Artist> artists = new ArrayList<>();
        for (JsonElement element : catalog().getAsJsonArray("artists")) {
            Artist artist = new Artist();
            fillArtist(artist, element.getAsJsonObject());
            if (matches(query, artist.getName())) {
                artists.add(artist);
            }
        }
        SearchDataSet result = searchResult(query);
        result.setArtistDataSet(page(new ArtistDataSet(), artists, offset, limit, Artist.class));
        return result;
    }

    /** searchTracks(query, offset, limit). */
    static synchronized SearchDataSet c(String query, int offset, int limit, QobuzException e) {
        List<Track> tracks = new ArrayList<>();
        for (JsonElement element : catalog().getAsJsonArray("tracks")) {
            Track track = track(element.getAsJsonObject());
            if (matches(query, track.getTitle(), track.getArtistName(), track.getAlbumName())) {
                tracks.add(track);
            }
        }
        SearchDataSet result = searchResult(query);
        result.setTrackDataSet(page(new TrackDataSet(), tracks, offset, limit, Track.class));
        return result;
    }

    /** searchPlaylists(query, offset, limit). */
    static synchronized SearchDataSet e(String query, int offset, int limit, QobuzException e) {
        List<Playlist> playlists = new ArrayList<>();
        for (JsonElement element : catalog().getAsJsonArray("playlists")) {
            Playlist playlist = playlist(element.getAsJsonObject(), 0, 0);
            if (matches(query, playlist.getName())) {
                playlists.add(playlist);
            }
        }
        SearchDataSet result = searchResult(query);
        result.setPlaylistDataSet(page(new PlaylistDataSet(), playlists, offset, limit, Playlist.class));
        return result;
    }

    /** getAutoComplete(query, offset, limit): artist, album and track names holding the query. */
    static synchronized AutoCompleteDataSet d(String query, int offset, int limit, QobuzException e) {
        List<AutoComplete> labels = new ArrayList<>();
        for (String section : new String[]{"artists", "albums", "tracks"}) {
            for (JsonElement element : catalog().getAsJsonArray(section)) {
                JsonObject item = element.getAsJsonObject();
                String label = item.has("name") ? item.get("name").getAsString() : item.get("title").getAsString();
                if (matches(query, label)) {
                    labels.add(new AutoComplete(label));
                }
            }
        }
        List<AutoComplete> page = labels.subList(Math.min(offset, labels.size()), Math.min(offset + Math.max(limit, 0), labels.size()));
        return new AutoCompleteDataSet(page.toArray(new AutoComplete[0]));
    }

    // ---- Favourites ----

    /** addFavorite(artistIds, albumIds, trackIds), each comma separated. */
    static synchronized boolean a(String artistIds, String albumIds, String trackIds, QobuzException e) {
        return changeFavorites(true, artistIds, albumIds, trackIds, e);
    }

    /** removeFavorite(artistIds, albumIds, trackIds). */
    static synchronized boolean b(String artistIds, String albumIds, String trackIds, QobuzException e) {
        return changeFavorites(false, artistIds, albumIds, trackIds, e);
    }

    /** getUserFavorites(type, offset, limit): albums (0), artists (1) or tracks (2). */
    static synchronized UserFavorites a(int type, int offset, int limit, QobuzException e) {
        if (!authorized(e)) {
            return null;
        }
        JsonObject favorites = catalog().getAsJsonObject("favorites");
        UserFavorites result = new UserFavorites();
        if (type == QobuzConstants.QobuzListType.USER_FAVORITES_ALBUMS.getValue()) {
            List<Album> albums = new ArrayList<>();
            for (JsonElement id : favorites.getAsJsonArray("albums")) {
                albums.add(album(find("albums", id.getAsString())));
            }
            result.setAlbums(page(new AlbumDataSet(), albums, offset, limit, Album.class));
        } else if (type == QobuzConstants.QobuzListType.USER_FAVORITES_ARTISTS.getValue()) {
            List<Artist> artists = new ArrayList<>();
            for (JsonElement id : favorites.getAsJsonArray("artists")) {
                Artist artist = new Artist();
                fillArtist(artist, find("artists", id.getAsString()));
                artists.add(artist);
            }
            result.setArtists(page(new ArtistDataSet(), artists, offset, limit, Artist.class));
        } else {
            result.setTracks(page(new TrackDataSet(), tracksOf(favorites.getAsJsonArray("tracks")), offset, limit, Track.class));
        }
        return result;
    }

    /** isFavoriteItem(id, type). */
    static synchronized boolean a(String id, int type, QobuzException e) {
        if (!authorized(e)) {
            return false;
        }
        String list = type == QobuzConstants.QobuzListType.USER_FAVORITES_ALBUMS.getValue() ? "albums"
                : type == QobuzConstants.QobuzListType.USER_FAVORITES_ARTISTS.getValue() ? "artists" : "tracks";
        return indexOf(catalog().getAsJsonObject("favorites").getAsJsonArray(list), id) >= 0;
    }

    // ---- Playlists ----

    /** getUserPlaylists(username, fields, sortOrder, offset, limit): own and subscribed, by name. */
    static synchronized UserPlaylists a(String username, String fields, int sortOrder, int offset, int limit, QobuzException e) {
        if (!authorized(e)) {
            return null;
        }
        List<Playlist> playlists = new ArrayList<>();
        JsonArray subscribed = catalog().getAsJsonArray("subscribedPlaylists");
        for (JsonElement element : catalog().getAsJsonArray("playlists")) {
            JsonObject playlist = element.getAsJsonObject();
            if (ownedByUser(playlist) || indexOf(subscribed, playlist.get("id").getAsString()) >= 0) {
                playlists.add(playlist(playlist, 0, 0));
            }
        }
        Collections.sort(playlists, (p1, p2) -> p1.getName().compareToIgnoreCase(p2.getName()));
        UserPlaylists result = new UserPlaylists();
        result.setPlaylistDataSet(page(new PlaylistDataSet(), playlists, offset, limit, Playlist.class));
        return result;
    }

    /** createPlaylist(name, description, isPublic, isCollaborative, trackIds, albumId). */
    static synchronized Playlist a(String name, String description, boolean isPublic, boolean isCollaborative,
                                   String trackIds, String albumId, QobuzException e) {
        if (!authorized(e)) {
            return null;
        }
        if (name == null || name.trim().isEmpty()) {
            requestError(e, 400, "Playlist name missing");
            return null;
        }
        JsonObject catalog = catalog();
        int id = catalog.get("nextPlaylistId").getAsInt();
        catalog.addProperty("nextPlaylistId", id + 1);
        JsonObject playlist = new JsonObject();
        playlist.addProperty("id", id);
        playlist.addProperty("name", name);
        playlist.addProperty("description", description == null ? "" : description);
        JsonObject owner = new JsonObject();
        owner.addProperty("id", catalog.getAsJsonObject("account").get("userId").getAsLong());
        owner.addProperty("name", user());
        playlist.add("owner", owner);
        playlist.addProperty("public", isPublic);
        playlist.addProperty("collaborative", isCollaborative);
        JsonArray tracks = new JsonArray();
        for (String trackId : ids(trackIds)) {
            tracks.add(Long.parseLong(trackId));
        }
        JsonObject album = albumId == null || albumId.isEmpty() ? null : find("albums", albumId);
        if (album != null) {
            tracks.addAll(album.getAsJsonArray("tracks"));
        }
        playlist.add("tracks", tracks);
        catalog.getAsJsonArray("playlists").add(playlist);
        return playlist(playlist, 0, 0);
    }

    /** updatePlaylist(playlistId, name, description, isPublic, isCollaborative, trackIds). */
    static synchronized Playlist a(String playlistId, String name, String description, boolean isPublic,
                                   boolean isCollaborative, String trackIds, QobuzException e) {
        JsonObject playlist = ownPlaylist(playlistId, e);
        if (playlist == null) {
            return null;
        }
        if (name != null) {
            if (name.trim().isEmpty()) {
                requestError(e, 400, "Playlist name missing");
                return null;
            }
            playlist.addProperty("name", name);
        }
        if (description != null) {
            playlist.addProperty("description", description);
        }
        playlist.addProperty("public", isPublic);
        playlist.addProperty("collaborative", isCollaborative);
        if (trackIds != null) {
            JsonArray tracks = new JsonArray();
            for (String trackId : ids(trackIds)) {
                tracks.add(Long.parseLong(trackId));
            }
            playlist.add("tracks", tracks);
        }
        return playlist(playlist, 0, 0);
    }

    /** deletePlaylist(playlistId). */
    static synchronized boolean a(String playlistId, QobuzException e) {
        JsonObject playlist = ownPlaylist(playlistId, e);
        return playlist != null && catalog().getAsJsonArray("playlists").remove(playlist);
    }

    /** getPlaylistDetails(playlistId, extras): the playlist with all its tracks. */
    static synchronized Playlist b(String playlistId, String extras, QobuzException e) {
        return c(playlistId, 0, 0, Integer.MAX_VALUE, e);
    }

    /** getPlaylistTracks(playlistId, extras). */
    static synchronized Playlist d(String playlistId, String extras, QobuzException e) {
        return c(playlistId, 0, 0, Integer.MAX_VALUE, e);
    }

    /** getPlaylist(playlistId, queryType, offset, limit): the playlist with a page of its tracks. */
    static synchronized Playlist c(String playlistId, int queryType, int offset, int limit, QobuzException e) {
        JsonObject playlist = find("playlists", playlistId);
        if (playlist == null) {
            requestError(e, 404, "Playlist not found");
            return null;
        }
        return playlist(playlist, offset, limit);
    }

    /** Removes tracks from an own playlist: (playlistTrackIds, playlistId). */
    static synchronized boolean c(String playlistTrackIds, String playlistId, QobuzException e) {
        JsonObject playlist = ownPlaylist(playlistId, e);
        if (playlist == null) {
            return false;
        }
        boolean removed = false;
        for (String trackId : ids(playlistTrackIds)) {
            removed |= playlist.getAsJsonArray("tracks").remove(new JsonPrimitive(Long.parseLong(trackId)));
        }
        return removed;
    }

    /** Puts an own playlist's tracks in the given order: (playlistId, playlistTrackIds, insertBefore). */
    static synchronized boolean c(String playlistId, String playlistTrackIds, String insertBefore, QobuzException e) {
        JsonObject playlist = ownPlaylist(playlistId, e);
        if (playlist == null) {
            return false;
        }
        JsonArray tracks = playlist.getAsJsonArray("tracks");
        JsonArray ordered = new JsonArray();
        for (String trackId : ids(playlistTrackIds)) {
            if (indexOf(tracks, trackId) < 0) {
                requestError(e, 400, "Track not in playlist");
                return false;
            }
            ordered.add(Long.parseLong(trackId));
        }
        if (ordered.size() != tracks.size()) {
            requestError(e, 400, "Track list incomplete");
            return false;
        }
        playlist.add("tracks", ordered);
        return true;
    }

    /** Adds tracks, or an album's tracks, to an own playlist: (playlistId, trackIds, albumId). */
    static synchronized boolean e(String playlistId, String trackIds, String albumId, QobuzException e) {
        JsonObject playlist = ownPlaylist(playlistId, e);
        if (playlist == null) {
            return false;
        }
        List<String> added = ids(trackIds);
        if (albumId != null) {
            JsonObject album = find("albums", albumId);
            if (album == null) {
                requestError(e, 404, "Album not found");
                return false;
            }
            for (JsonElement id : album.getAsJsonArray("tracks")) {
                added.add(id.getAsString());
            }
        }
        for (String trackId : added) {
            if (find("tracks", trackId) == null) {
                requestError(e, 404, "Track not found");
                return false;
            }
            playlist.getAsJsonArray("tracks").add(Long.parseLong(trackId));
        }
        return !added.isEmpty();
    }

    /** Subscribes to a playlist. */
    static synchronized boolean c(String playlistId, QobuzException e) {
        if (!authorized(e)) {
            return false;
        }
        if (find("playlists", playlistId) == null) {
            requestError(e, 404, "Playlist not found");
            return false;
        }
        JsonArray subscribed = catalog().getAsJsonArray("subscribedPlaylists");
        if (indexOf(subscribed, playlistId) < 0) {
            subscribed.add(Long.parseLong(playlistId));
        }
        return true;
    }

    /** Unsubscribes from a playlist. */
    static synchronized boolean d(String playlistId, QobuzException e) {
        if (!authorized(e)) {
            return false;
        }
        JsonArray subscribed = catalog().getAsJsonArray("subscribedPlaylists");
        int index = indexOf(subscribed, playlistId);
        if (index >= 0) {
            subscribed.remove(index);
        }
        return index >= 0;
    }

    /** Whether the user subscribed to a playlist. */
    static synchronized boolean b(String playlistId, QobuzException e) {
        return authorized(e) && indexOf(catalog().getAsJsonArray("subscribedPlaylists"), playlistId) >= 0;
    }

    // ---- Purchases, streaming ----

    /** getPurchases(userId, type, expire, purchaseType, offset, limit): bought albums (0) or tracks (1). */
    static synchronized UserPurchases a(String userId, String type, boolean expire, int purchaseType, int offset, int limit,
                                        QobuzException e) {
        if (!authorized(e)) {
            return null;
        }
        JsonObject purchases = catalog().getAsJsonObject("purchases");
        UserPurchases result = new UserPurchases();
        if (purchaseType == QobuzConstants.PurchaseType.ALBUMS.getValue()) {
            List<Album> albums = new ArrayList<>();
            for (JsonElement id : purchases.getAsJsonArray("albums")) {
                albums.add(album(find("albums", id.getAsString())));
            }
            result.setAlbumDataSet(page(new AlbumDataSet(), albums, offset, limit, Album.class));
        } else {
            List<Track> tracks = tracksOf(purchases.getAsJsonArray("tracks"));
            for (Track track : tracks) {
                track.setPurchasedAt(1L);
            }
            result.setTrackDataSet(page(new TrackDataSet(), tracks, offset, limit, Track.class));
        }
        return result;
    }

    /**
     * getFileUrl(trackId, formatId, intent): the track's audio on the local stand-in server. A
     * hi-res format without a hi-res subscription comes back as CD, restricted by the credentials;
     * without a subscription the file is refused.
     */
    static synchronized FileUrl f(String trackId, int formatId, int intent, QobuzException e) {
        if (!authorized(e)) {
            return null;
        }
        if (find("tracks", trackId) == null) {
            requestError(e, 404, "Track not found");
            return null;
        }
        if (subscription == null) {
            e.setErrorEnum(QobuzErrorCode.PLAYFI_QOBUZ_INVALID_CREDENTIAL);
            return null;
        }
        RestrictionsCode[] restrictions = null;
        if (formatId > StreamingQuality.CD.getId() && !subscription.getParameters().isHiresPurchasesStreaming()) {
            formatId = StreamingQuality.CD.getId();
            restrictions = new RestrictionsCode[]{new RestrictionsCode("FormatRestrictedByStreamingCredentials")};
        }
        String url;
        try {
            url = StandInMusicServer.start().audioUrl(trackId);
        } catch (IOException ioe) {
            e.setErrorEnum(QobuzErrorCode.LIBCURLE_COULDNT_RESOLVE_HOST);
            return null;
        }
        boolean hiRes = formatId > StreamingQuality.CD.getId();
        return new FileUrl(url, hiRes ? 24 : 16, formatId == StreamingQuality.HIGH_RES_192.getId() ? 192 : hiRes ? 96 : 44.1,
                formatId, restrictions);
    }

    /** reportStart(userId, serverTime, duration, streaming, intent, sample, deviceId, trackId, purchased, offline, credentialId, formatId). */
    static boolean a(String userId, String serverTime, String duration, boolean streaming, int intent, boolean sample, String deviceId,
                     String trackId, boolean purchased, boolean offline, String credentialId, String formatId, QobuzException e) {
        return authorized(e);
    }

    /** reportEnd(same as reportStart). */
    static boolean b(String userId, String serverTime, String duration, boolean streaming, int intent, boolean sample, String deviceId,
                     String trackId, boolean purchased, boolean offline, String credentialId, String formatId, QobuzException e) {
        return authorized(e);
    }

    // ---- Helpers ----

    private static String user() {
        return catalog().getAsJsonObject("account").get("username").getAsString();
    }

    private static boolean ownedByUser(JsonObject playlist) {
        return playlist.getAsJsonObject("owner").get("id").getAsLong()
                == catalog().getAsJsonObject("account").get("userId").getAsLong();
    }

    private static synchronized boolean authorized(QobuzException e) {
        if (!loggedIn) {
            requestError(e, 401, "User authentication is required");
        }
        return loggedIn;
    }

    private static void fail(QobuzException e, QobuzErrorCode code) {
        e.setErrorEnum(code);
    }

    private static void requestError(QobuzException e, int code, String message) {
        e.setError(new Error(code, message));
        e.setErrorEnum(QobuzErrorCode.fromCode(code));
    }

    private static JsonObject ownPlaylist(String playlistId, QobuzException e) {
        if (!authorized(e)) {
            return null;
        }
        JsonObject playlist = find("playlists", playlistId);
        if (playlist == null || !ownedByUser(playlist)) {
            requestError(e, 404, "Playlist not found");
            return null;
        }
        return playlist;
    }

    private static boolean changeFavorites(boolean add, String artistIds, String albumIds, String trackIds, QobuzException e) {
        if (!authorized(e)) {
            return false;
        }
        JsonObject favorites = catalog().getAsJsonObject("favorites");
        String[][] lists = {{"tracks", trackIds}, {"albums", albumIds}, {"artists", artistIds}};
        boolean changed = false;
        for (String[] list : lists) {
            JsonArray ids = favorites.getAsJsonArray(list[0]);
            for (String id : ids(list[1])) {
                if (find(list[0], id) == null) {
                    requestError(e, 404, "Item not found");
                    return false;
                }
                int index = indexOf(ids, id);
                if (add && index < 0) {
                    ids.add(id);
                    changed = true;
                } else if (!add && index >= 0) {
                    ids.remove(index);
                    changed = true;
                }
            }
        }
        return changed;
    }

    private static List<String> ids(String commaSeparated) {
        List<String> ids = new ArrayList<>();
        if (commaSeparated != null) {
            for (String id : commaSeparated.split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    private static int indexOf(JsonArray array, String id) {
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i).getAsString().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private static JsonObject find(String section, String id) {
        for (JsonElement element : catalog().getAsJsonArray(section)) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean matches(String query, String... texts) {
        if (query == null || query.trim().isEmpty()) {
            return false;
        }
        for (String word : query.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
            boolean found = false;
            for (String text : texts) {
                found |= text != null && text.toLowerCase(Locale.ROOT).contains(word);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static SearchDataSet searchResult(String query) {
        SearchDataSet result = new SearchDataSet();
        result.setValue(query);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T, S extends DataSet<T>> S page(S dataSet, List<T> items, int offset, int limit, Class<T> type) {
        int from = Math.max(0, Math.min(offset, items.size()));
        int to = (int) Math.min((long) from + Math.max(limit, 0), items.size());
        List<T> page = items.subList(from, to);
        dataSet.setItems(page.toArray((T[]) Array.newInstance(type, page.size())));
        dataSet.setOffset(from);
        dataSet.setLimit(limit);
        dataSet.setTotal(items.size());
        dataSet.setItemsCount(page.size());
        return dataSet;
    }

    private static void fillArtist(Artist artist, JsonObject json) {
        artist.setArtistID(json.get("id").getAsLong());
        artist.setName(json.get("name").getAsString());
        int albums = 0;
        for (JsonElement album : catalog().getAsJsonArray("albums")) {
            albums += album.getAsJsonObject().get("artist").getAsLong() == artist.getArtistID() ? 1 : 0;
        }
        artist.setAlbumsCount(albums);
    }

    private static void fillAlbum(Album album, JsonObject json) {
        album.setAlbumId(json.get("id").getAsString());
        album.setQobuzId(json.get("qobuzId").getAsLong());
        album.setTitle(json.get("title").getAsString());
        album.setLabel(json.get("label").getAsString());
        Artist artist = new Artist();
        fillArtist(artist, find("artists", json.get("artist").getAsString()));
        album.setArtist(artist);
        int duration = 0;
        for (JsonElement id : json.getAsJsonArray("tracks")) {
            duration += find("tracks", id.getAsString()).get("duration").getAsInt();
        }
        album.setTracksCount(json.getAsJsonArray("tracks").size());
        album.setDuration(duration);
    }

    private static Album album(JsonObject json) {
        Album album = new Album();
        fillAlbum(album, json);
        return album;
    }

    private static Track track(JsonObject json) {
        Track track = new Track();
        track.setTrackID(json.get("id").getAsLong());
        track.setPlaylistTrackID(json.get("id").getAsLong());
        track.setTitle(json.get("title").getAsString());
        track.setDuration(json.get("duration").getAsInt());
        Album album = album(find("albums", json.get("album").getAsString()));
        track.setAlbum(album);
        track.setArtist(album.getArtist());
        return track;
    }

    private static List<Track> tracksOf(JsonArray ids) {
        List<Track> tracks = new ArrayList<>();
        for (JsonElement id : ids) {
            tracks.add(track(find("tracks", id.getAsString())));
        }
        return tracks;
    }

    private static Playlist playlist(JsonObject json, int offset, int limit) {
        Playlist playlist = new Playlist();
        playlist.setPlaylistId(json.get("id").getAsInt());
        playlist.setName(json.get("name").getAsString());
        playlist.setDescription(json.get("description").getAsString());
        JsonObject owner = json.getAsJsonObject("owner");
        playlist.setOwner(new Playlist.Owner(owner.get("id").getAsLong(), owner.get("name").getAsString()));
        playlist.setPublic(json.has("public") && json.get("public").getAsBoolean());
        playlist.setCollaborative(json.has("collaborative") && json.get("collaborative").getAsBoolean());
        List<Track> tracks = tracksOf(json.getAsJsonArray("tracks"));
        int duration = 0;
        for (Track track : tracks) {
            duration += track.getDuration();
        }
        playlist.setTracksCount(tracks.size());
        playlist.setDuration(duration);
        playlist.setImages(new String[0]);
        if (limit > 0) {
            playlist.setTrackDataSet(page(new TrackDataSet(), tracks, offset, limit, Track.class));
        }
        return playlist;
    }
}

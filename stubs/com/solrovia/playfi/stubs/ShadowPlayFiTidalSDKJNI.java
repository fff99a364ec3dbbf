package com.solrovia.playfi.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.solrovia.playfi.sdk.tidal.Album;
import com.solrovia.playfi.sdk.tidal.AlbumResultSet;
import com.solrovia.playfi.sdk.tidal.AlbumSort;
import com.solrovia.playfi.sdk.tidal.Artist;
import com.solrovia.playfi.sdk.tidal.ArtistResultSet;
import com.solrovia.playfi.sdk.tidal.AudioQuality;
import com.solrovia.playfi.sdk.tidal.BrowseCategory;
import com.solrovia.playfi.sdk.tidal.Contributor;
import com.solrovia.playfi.sdk.tidal.ContributorResultSet;
import com.solrovia.playfi.sdk.tidal.Genre;
import com.solrovia.playfi.sdk.tidal.GenreResultSet;
import com.solrovia.playfi.sdk.tidal.LoginData;
import com.solrovia.playfi.sdk.tidal.Playback;
import com.solrovia.playfi.sdk.tidal.Playlist;
import com.solrovia.playfi.sdk.tidal.PlaylistResultSet;
import com.solrovia.playfi.sdk.tidal.RecoverPassword;
import com.solrovia.playfi.sdk.tidal.SearchAutoCompleteResultSet;
import com.solrovia.playfi.sdk.tidal.Subscriptions;
import com.solrovia.playfi.sdk.tidal.TidalErrorCode;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.Track;
import com.solrovia.playfi.sdk.tidal.TrackResultSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Robolectric shadow for com.solrovia.playfi.sdk.tidal.PlayFiTidalSDKJNI, whose native library
 * (libplayfitidal, the TIDAL web API client) can't be had. It answers from the TIDAL catalog
 * (catalog/tidal.json) and keeps its changes there: one account (a wrong email or password gives
 * PLAYFI_TIDAL_INVALID_CREDENTIAL), browse categories with their albums, tracks and playlists,
 * searches filtering by the query, favourites as four id lists, and the account's own playlists,
 * whose eTag changes on every edit and must be sent back unchanged (else
 * PLAYFI_TIDAL_CONCURRETN_PLAYLIST_MODIFICATION). A track's playback URL is its tone on
 * StandInMusicServer.
 *
 * The account has no subscription: login answers PLAYFI_TIDAL_NOT_VALID_SUBSCRIPTION, keeping no
 * session, and playback is refused, unless a test's own call gives one with setSubscription.
 */
@Implements(className = "com.solrovia.playfi.sdk.tidal.PlayFiTidalSDKJNI")
public class ShadowPlayFiTidalSDKJNI {

    private static boolean loggedIn;
    private static AudioQuality subscription;
    private static int nextPlaylist = 100;

    /** Test only: gives the stand-in account a subscription up to this quality (null: none). */
    public static void setSubscription(AudioQuality highestQuality) {
        subscription = highestQuality;
    }

    @Implementation
    protected static void initNative(String clientKey) {
    }

    @Implementation
    protected static synchronized LoginData loginNative(String email, String password, TidalException e) {
        JsonObject account = catalog().getAsJsonObject("account");
        if (!account.get("email").getAsString().equalsIgnoreCase(String.valueOf(email))
                || !account.get("password").getAsString().equals(password)) {
            e.setErrorEnum(TidalErrorCode.PLAYFI_TIDAL_INVALID_CREDENTIAL);
            return null;
        }
        loggedIn = subscription != null;
        if (subscription == null) {
            e.setErrorEnum(TidalErrorCode.PLAYFI_TIDAL_NOT_VALID_SUBSCRIPTION);
        }
        LoginData data = new LoginData();
        data.setUserId(account.get("userId").getAsLong());
        return data;
    }

    @Implementation
    protected static synchronized boolean isUserLoggedInNative() {
        return loggedIn;
    }

    @Implementation
    protected static synchronized void logoutNative(TidalException e) {
        loggedIn = false;
    }

    @Implementation
    protected static synchronized Subscriptions getSubscriptionsNative(TidalException e) {
        if (!session(e)) {
            return null;
        }
        if (subscription == null) {
            e.setErrorEnum(TidalErrorCode.PLAYFI_TIDAL_NOT_VALID_SUBSCRIPTION);
            return null;
        }
        Subscriptions result = new Subscriptions();
        result.setHighestSoundQuality(subscription.getValue());
        return result;
    }

    @Implementation
    protected static RecoverPassword getRecoverPasswordNative(String email, TidalException e) {
        if (!catalog().getAsJsonObject("account").get("email").getAsString().equalsIgnoreCase(String.valueOf(email))) {
            e.setErrorEnum(TidalErrorCode.PLAYFI_TIDAL_USER_DOES_NOT_EXIST);
            return null;
        }
        return new RecoverPassword();
    }

    //region Browse

    @Implementation
    protected static synchronized GenreResultSet getTypeListNative(String limit, String offset, int category, TidalException e) {
        if (!session(e)) {
            return null;
        }
        List<Genre> genres = new ArrayList<>();
        for (JsonElement element : page(categories(category), limit, offset)) {
            JsonObject entry = element.getAsJsonObject();
            Genre genre = new Genre();
            genre.setPath(entry.get("path").getAsString());
            genre.setName(entry.get("name").getAsString());
            genre.setImage(entry.get("image").getAsString());
            genre.setHasAlbums(entry.getAsJsonArray("albums").size() > 0);
            genre.setHasTracks(entry.getAsJsonArray("tracks").size() > 0);
            genre.setHasPlaylists(entry.getAsJsonArray("playlists").size() > 0);
            genres.add(genre);
        }
        GenreResultSet result = new GenreResultSet();
        result.setGenres(genres.toArray(new Genre[0]));
        return result;
    }

    @Implementation
    protected static synchronized AlbumResultSet getAlbumForTypeNative(String limit, String offset, int category, String type, TidalException e) {
        JsonObject entry = categoryEntry(category, type, e);
        return entry == null ? null : albums(entry.getAsJsonArray("albums"), limit, offset);
    }

    @Implementation
    protected static synchronized TrackResultSet getTrackByTypeNative(String limit, String offset, String type, int category, TidalException e) {
        JsonObject entry = categoryEntry(category, type, e);
        return entry == null ? null : tracks(entry.getAsJsonArray("tracks"), limit, offset);
    }

    @Implementation
    protected static synchronized PlaylistResultSet getPlaylistForTypeNative(String limit, String offset, String type, int category, TidalException e) {
        JsonObject entry = categoryEntry(category, type, e);
        return entry == null ? null : playlists(entry.getAsJsonArray("playlists"), limit, offset);
    }

    //endregion

    //region Search

    @Implementation
    protected static synchronized SearchAutoCompleteResultSet searchAutoCompleteNative(String limit, String offset, String query,
                                                                                       String types, String includePlaylists, TidalException e) {
        if (!session(e)) {
            return null;
        }
        SearchAutoCompleteResultSet result = new SearchAutoCompleteResultSet();
        result.setTracks(tracks(matching("tracks", query), limit, offset).getTracks());
        result.setAlbums(albums(matching("albums", query), limit, offset).getAlbums());
        result.setArtists(artists(matching("artists", query), limit, offset).getArtists());
        result.setPlaylists(playlists(matching("playlists", query), limit, offset).getPlaylists());
        return result;
    }

    @Implementation
    protected static synchronized ArtistResultSet searchArtistsNative(String limit, String offset, String query, TidalException e) {
        return session(e) ? artists(matching("artists", query), limit, offset) : null;
    }

    @Implementation
    protected static synchronized AlbumResultSet searchAlbumsNative(String limit, String offset, String query, TidalException e) {
        return session(e) ? albums(matching("albums", query), limit, offset) : null;
    }

    @Implementation
    protected static synchronized TrackResultSet searchTracksNative(String limit, String offset, String query, TidalException e) {
        return session(e) ? tracks(matching("tracks", query), limit, offset) : null;
    }

    @Implementation
    protected static synchronized PlaylistResultSet searchPlaylistsNative(String limit, String offset, String query, TidalException e) {
        return session(e) ? playlists(matching("playlists", query), limit, offset) : null;
    }

    //endregion

    //region Details

    @Implementation
    protected static synchronized Playlist getPlaylistDetailsNative(String playlistId, TidalException e) {
        JsonObject playlist = session(e) ? find("playlists", "uuid", playlistId, e) : null;
        return playlist == null ? null : playlist(playlist);
    }

    @Implementation
    protected static synchronized TrackResultSet getPlaylistTrackNative(String playlistId, String limit, String offset,
                                                                        int sortKey, int sortOrder, TidalException e) {
        JsonObject playlist = session(e) ? find("playlists", "uuid", playlistId, e) : null;
        if (playlist == null) {
            return null;
        }
        TrackResultSet result = tracks(playlist.getAsJsonArray("tracks"), limit, offset);
        result.setEtag(playlist.get("eTag").getAsString());
        return result;
    }

    @Implementation
    protected static synchronized Track getTrackDetailsNative(String trackId, TidalException e) {
        JsonObject track = session(e) ? find("tracks", "id", trackId, e) : null;
        return track == null ? null : track(track);
    }

    @Implementation
    protected static synchronized Playback getPlaybackTrackUrlNative(String trackId, int streamType, int assetPresentation,
                                                                     int audioQuality, TidalException e) {
        JsonObject track = session(e) ? find("tracks", "id", trackId, e) : null;
        if (track == null) {
            return null;
        }
        if (subscription == null) {
            e.setErrorEnum(TidalErrorCode.PLAYFI_TIDAL_NOT_VALID_SUBSCRIPTION);
            return null;
        }
        Playback playback = new Playback();
        try {
            playback.setUrls(new String[]{StandInMusicServer.start().audioUrl("tidal-" + trackId)});
        } catch (IOException io) {
            e.setErrorEnum(TidalErrorCode.COULDNT_RESOLVE_HOST);
            return null;
        }
        playback.setTrackId(track.get("id").getAsInt());
        playback.setAssetPresentation(assetPresentation);
        // A quality above the subscription's highest is served at that highest.
        playback.setTrackSoundQuality(Math.max(audioQuality, subscription.ordinal()));
        return playback;
    }

    @Implementation
    protected static synchronized TrackResultSet getTrackRadioNative(String limit, String offset, String trackId, TidalException e) {
        JsonObject track = session(e) ? find("tracks", "id", trackId, e) : null;
        if (track == null) {
            return null;
        }
        // The radio of a track: the other tracks of its artist.
        JsonArray ids = new JsonArray();
        for (JsonElement other : catalog().getAsJsonArray("tracks")) {
            JsonObject o = other.getAsJsonObject();
            if (o.get("artist").equals(track.get("artist")) && !o.get("id").equals(track.get("id"))) {
                ids.add(o.get("id"));
            }
        }
        return tracks(ids, limit, offset);
    }

    @Implementation
    protected static synchronized ContributorResultSet getTrackContributorNative(String limit, String offset, String trackId, TidalException e) {
        JsonObject track = session(e) ? find("tracks", "id", trackId, e) : null;
        if (track == null) {
            return null;
        }
        JsonArray credits = new JsonArray();
        JsonObject main = new JsonObject();
        main.addProperty("name", byId("artists", track.get("artist")).get("name").getAsString());
        main.addProperty("role", "Main Artist");
        credits.add(main);
        credits.addAll(track.getAsJsonArray("credits"));
        List<Contributor> contributors = new ArrayList<>();
        for (JsonElement credit : page(credits, limit, offset)) {
            Contributor contributor = new Contributor();
            contributor.setName(credit.getAsJsonObject().get("name").getAsString());
            contributor.setRole(credit.getAsJsonObject().get("role").getAsString());
            contributors.add(contributor);
        }
        ContributorResultSet result = new ContributorResultSet();
        result.setContributors(contributors.toArray(new Contributor[0]));
        result.setOffset(Integer.parseInt(offset));
        result.setTotalNumberOfItems(credits.size());
        return result;
    }

    @Implementation
    protected static synchronized AlbumResultSet getAlbumByArtistNative(int sortOrder, String artistId, String limit, String offset, TidalException e) {
        if (!session(e) || find("artists", "id", artistId, e) == null) {
            return null;
        }
        JsonArray ids = new JsonArray();
        for (JsonElement album : catalog().getAsJsonArray("albums")) {
            JsonObject a = album.getAsJsonObject();
            if (a.get("artist").getAsString().equals(artistId)
                    && a.get("type").getAsString().equals(AlbumSort.values()[sortOrder].name())) {
                ids.add(a.get("id"));
            }
        }
        return albums(ids, limit, offset);
    }

    @Implementation
    protected static synchronized TrackResultSet getTopTracksForArtistNative(String limit, String offset, String artistId, TidalException e) {
        if (!session(e) || find("artists", "id", artistId, e) == null) {
            return null;
        }
        JsonArray ids = new JsonArray();
        for (JsonElement track : catalog().getAsJsonArray("tracks")) {
            if (track.getAsJsonObject().get("artist").getAsString().equals(artistId)) {
                ids.add(track.getAsJsonObject().get("id"));
            }
        }
        return tracks(ids, limit, offset);
    }

    @Implementation
    protected static synchronized TrackResultSet getAlbumTrackNative(String limit, String offset, String albumId, TidalException e) {
        JsonObject album = session(e) ? find("albums", "id", albumId, e) : null;
        return album == null ? null : tracks(album.getAsJsonArray("tracks"), limit, offset);
    }

    //endregion

    //region Favorites

    @Implementation
    protected static synchronized ArtistResultSet getFavoriteArtistsNative(int sortOrder, int artistFilter, int userFilter,
                                                                           String limit, String offset, TidalException e) {
        return session(e) ? artists(favorites("artists"), limit, offset) : null;
    }

    @Implementation
    protected static synchronized AlbumResultSet getFavoriteAlbumsNative(int sortOrder, int albumImageSize, int playlistVisibility,
                                                                         String limit, String offset, TidalException e) {
        return session(e) ? albums(favorites("albums"), limit, offset) : null;
    }

    @Implementation
    protected static synchronized TrackResultSet getFavoriteTrackssNative(int sortOrder, int tidalSortKey, int playlistVisibility,
                                                                          String limit, String offset, TidalException e) {
        return session(e) ? tracks(favorites("tracks"), limit, offset) : null;
    }

    @Implementation
    protected static synchronized PlaylistResultSet getFavoritePlaylistNative(int sortOrder, int searchOrder, int playlistVisibility,
                                                                              String limit, String offset, TidalException e) {
        return session(e) ? playlists(favorites("playlists"), limit, offset) : null;
    }

    @Implementation
    protected static synchronized boolean addTrackToFavoriteNative(String trackId, TidalException e) {
        return favorite("tracks", "id", trackId, true, e);
    }

    @Implementation
    protected static synchronized boolean removeTrackFromFavoritesNative(String trackId, TidalException e) {
        return favorite("tracks", "id", trackId, false, e);
    }

    @Implementation
    protected static synchronized boolean addAlbumToFavoriteNative(String albumId, TidalException e) {
        return favorite("albums", "id", albumId, true, e);
    }

    @Implementation
    protected static synchronized boolean removeAlbumFromFavoritesNative(String albumId, TidalException e) {
        return favorite("albums", "id", albumId, false, e);
    }

    @Implementation
    protected static synchronized boolean addArtistToFavoriteNative(String artistId, TidalException e) {
        return favorite("artists", "id", artistId, true, e);
    }

    @Implementation
    protected static synchronized boolean removeArtistFromFavoritesNative(String artistId, TidalException e) {
        return favorite("artists", "id", artistId, false, e);
    }

    @Implementation
    protected static synchronized boolean addPlaylistToFavoriteNative(String playlistId, TidalException e) {
        return favorite("playlists", "uuid", playlistId, true, e);
    }

    @Implementation
    protected static synchronized boolean removePlaylistFromFavoritesNative(String playlistId, TidalException e) {
        return favorite("playlists", "uuid", playlistId, false, e);
    }

    @Implementation
    protected static synchronized boolean isFavoritePlaylistNative(String playlistId, TidalException e) {
        return session(e) && favorites("playlists").contains(new JsonPrimitive(playlistId));
    }

    @Implementation
    protected static synchronized boolean isFavoriteAlbumNative(long albumId, TidalException e) {
        return session(e) && favorites("albums").contains(new JsonPrimitive(albumId));
    }

    @Implementation
    protected static synchronized boolean isFavoriteArtistNative(long artistId, TidalException e) {
        return session(e) && favorites("artists").contains(new JsonPrimitive(artistId));
    }

    @Implementation
    protected static synchronized boolean isFavoriteTrackNative(int trackId, TidalException e) {
        return session(e) && favorites("tracks").contains(new JsonPrimitive(trackId));
    }

    //endregion

    //region User playlists

    @Implementation
    protected static synchronized PlaylistResultSet getUserPlaylistsNative(String limit, String offset, int searchOrder, int sortOrder,
                                                                           TidalException e) {
        if (!session(e)) {
            return null;
        }
        JsonArray own = new JsonArray();
        for (JsonElement playlist : catalog().getAsJsonArray("playlists")) {
            if (playlist.getAsJsonObject().get("own").getAsBoolean()) {
                own.add(playlist.getAsJsonObject().get("uuid"));
            }
        }
        return playlists(own, limit, offset);
    }

    @Implementation
    protected static synchronized Playlist createPlaylistNative(String title, String description, TidalException e) {
        if (!session(e)) {
            return null;
        }
        JsonObject playlist = new JsonObject();
        int id = ++nextPlaylist;
        playlist.addProperty("id", id);
        playlist.addProperty("uuid", "pl-user-" + id);
        playlist.addProperty("title", title);
        playlist.addProperty("own", true);
        playlist.addProperty("eTag", "1");
        playlist.add("tracks", new JsonArray());
        catalog().getAsJsonArray("playlists").add(playlist);
        return playlist(playlist);
    }

    @Implementation
    protected static synchronized boolean updatePlaylistNative(String playlistId, String title, String eTag, TidalException e) {
        JsonObject playlist = editable(playlistId, eTag, e);
        if (playlist == null) {
            return false;
        }
        playlist.addProperty("title", title);
        return touch(playlist) != null;
    }

    @Implementation
    protected static synchronized boolean deletePlaylistNative(String playlistId, String eTag, TidalException e) {
        JsonObject playlist = editable(playlistId, eTag, e);
        if (playlist == null) {
            return false;
        }
        catalog().getAsJsonArray("playlists").remove(playlist);
        favorites("playlists").remove(new JsonPrimitive(playlistId));
        return true;
    }

    /** Its callers send the id of the track to add where the name says position, and its index in the playlist as the count. */
    @Implementation
    protected static synchronized String addTracksInPlaylistNative(String playlistId, String position, String numTracks, String eTag,
                                                                   TidalException e) {
        JsonObject playlist = editable(playlistId, eTag, e);
        if (playlist == null || find("tracks", "id", position, e) == null) {
            return null;
        }
        JsonArray tracks = playlist.getAsJsonArray("tracks");
        JsonArray updated = new JsonArray();
        int index = Math.min(Math.max(Integer.parseInt(numTracks), 0), tracks.size());
        for (int i = 0; i <= tracks.size(); i++) {
            if (i == index) {
                updated.add(Integer.parseInt(position));
            }
            if (i < tracks.size()) {
                updated.add(tracks.get(i));
            }
        }
        playlist.add("tracks", updated);
        return touch(playlist);
    }

    @Implementation
    protected static synchronized String addAlbumTracksToPlaylistNative(String albumId, String playlistId, String eTag, TidalException e) {
        JsonObject playlist = editable(playlistId, eTag, e);
        JsonObject album = playlist == null ? null : find("albums", "id", albumId, e);
        if (album == null) {
            return null;
        }
        playlist.getAsJsonArray("tracks").addAll(album.getAsJsonArray("tracks"));
        return touch(playlist);
    }

    @Implementation
    protected static synchronized String addPlaylistTracksToPlaylistNative(String sourcePlaylistId, String destPlaylistId, String eTag,
                                                                           TidalException e) {
        JsonObject playlist = editable(destPlaylistId, eTag, e);
        JsonObject source = playlist == null ? null : find("playlists", "uuid", sourcePlaylistId, e);
        if (source == null) {
            return null;
        }
        playlist.getAsJsonArray("tracks").addAll(source.getAsJsonArray("tracks"));
        return touch(playlist);
    }

    @Implementation
    protected static synchronized String deleteTracksFromPlaylistNative(String playlistId, String trackIndex, String eTag, TidalException e) {
        JsonObject playlist = editable(playlistId, eTag, e);
        if (playlist == null) {
            return null;
        }
        int index = Integer.parseInt(trackIndex);
        if (index < 0 || index >= playlist.getAsJsonArray("tracks").size()) {
            e.setErrorEnum(TidalErrorCode.PLAYFI_TIDAL_INVALID_PARAMS);
            return null;
        }
        playlist.getAsJsonArray("tracks").remove(index);
        return touch(playlist);
    }

    /** Moves the tracks at the comma separated indices so that they stand, in order, at toPosition. */
    @Implementation
    protected static synchronized String moveTracksInPlaylistNative(String playlistId, String selectedTrackIndices, String toPosition,
                                                                    String eTag, TidalException e) {
        JsonObject playlist = editable(playlistId, eTag, e);
        if (playlist == null) {
            return null;
        }
        JsonArray tracks = playlist.getAsJsonArray("tracks");
        List<JsonElement> moved = new ArrayList<>();
        List<JsonElement> rest = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();
        for (String index : selectedTrackIndices.split(",")) {
            int i = Integer.parseInt(index.trim());
            if (i < 0 || i >= tracks.size()) {
                e.setErrorEnum(TidalErrorCode.PLAYFI_TIDAL_INVALID_PARAMS);
                return null;
            }
            indices.add(i);
            moved.add(tracks.get(i));
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!indices.contains(i)) {
                rest.add(tracks.get(i));
            }
        }
        rest.addAll(Math.min(Math.max(Integer.parseInt(toPosition.trim()), 0), rest.size()), moved);
        JsonArray updated = new JsonArray();
        for (JsonElement track : rest) {
            updated.add(track);
        }
        playlist.add("tracks", updated);
        return touch(playlist);
    }

    //endregion

    //region Catalog helpers

    private static JsonObject catalog() {
        return StandInMusicServer.catalog("tidal");
    }

    private static boolean session(TidalException e) {
        if (!loggedIn) {
            e.setErrorEnum(TidalErrorCode.PLAYFI_TIDAL_LOGGED_OUT_SESSIONID_NOT_VALID);
        }
        return loggedIn;
    }

    private static JsonArray categories(int category) {
        JsonArray entries = catalog().getAsJsonObject("categories").getAsJsonArray(BrowseCategory.values()[category].name());
        return entries == null ? new JsonArray() : entries;
    }

    private static JsonObject categoryEntry(int category, String path, TidalException e) {
        if (!session(e)) {
            return null;
        }
        for (JsonElement entry : categories(category)) {
            if (entry.getAsJsonObject().get("path").getAsString().equals(path)) {
                return entry.getAsJsonObject();
            }
        }
        e.setErrorEnum(TidalErrorCode.PLAYFI_TIDAL_ENTITY_NOT_FOUND);
        return null;
    }

    private static JsonObject byId(String list, JsonElement id) {
        for (JsonElement item : catalog().getAsJsonArray(list)) {
            JsonObject o = item.getAsJsonObject();
            if (o.get(o.has("uuid") ? "uuid" : "id").getAsString().equals(id.getAsString())) {
                return o;
            }
        }
        return null;
    }

    private static JsonObject find(String list, String key, String id, TidalException e) {
        for (JsonElement item : catalog().getAsJsonArray(list)) {
            if (item.getAsJsonObject().get(key).getAsString().equals(id)) {
                return item.getAsJsonObject();
            }
        }
        e.setErrorEnum(TidalErrorCode.PLAYFI_TIDAL_ENTITY_NOT_FOUND);
        return null;
    }

    /** The ids (uuids for playlists) of the items whose name, or whose artist's or album's name, holds the query. */
    private static JsonArray matching(String list, String query) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        JsonArray ids = new JsonArray();
        for (JsonElement item : catalog().getAsJsonArray(list)) {
            JsonObject o = item.getAsJsonObject();
            StringBuilder text = new StringBuilder(o.has("title") ? o.get("title").getAsString() : o.get("name").getAsString());
            if (o.has("artist")) {
                text.append(' ').append(byId("artists", o.get("artist")).get("name").getAsString());
            }
            if (o.has("album")) {
                text.append(' ').append(byId("albums", o.get("album")).get("name").getAsString());
            }
            if (!q.isEmpty() && text.toString().toLowerCase(Locale.ROOT).contains(q)) {
                ids.add(o.get(o.has("uuid") ? "uuid" : "id"));
            }
        }
        return ids;
    }

    private static JsonArray favorites(String kind) {
        return catalog().getAsJsonObject("favorites").getAsJsonArray(kind);
    }

    private static boolean favorite(String kind, String key, String id, boolean add, TidalException e) {
        JsonObject item = session(e) ? find(kind, key, id, e) : null;
        if (item == null) {
            return false;
        }
        JsonElement value = item.get(key);
        favorites(kind).remove(value);
        if (add) {
            favorites(kind).add(value);
        }
        return true;
    }

    /** An own playlist whose eTag is the one given, or null with the error set. */
    private static JsonObject editable(String playlistId, String eTag, TidalException e) {
        JsonObject playlist = session(e) ? find("playlists", "uuid", playlistId, e) : null;
        if (playlist == null) {
            return null;
        }
        if (!playlist.get("own").getAsBoolean()) {
            e.setErrorEnum(TidalErrorCode.PLAYFI_TIDAL_USER_NOT_OWNER_OF_PLAYLIST);
            return null;
        }
        if (!playlist.get("eTag").getAsString().equals(eTag)) {
            e.setErrorEnum(TidalErrorCode.PLAYFI_TIDAL_CONCURRETN_PLAYLIST_MODIFICATION);
            return null;
        }
        return playlist;
    }

    /** Gives an edited playlist its next eTag and returns it. */
    private static String touch(JsonObject playlist) {
        String eTag = String.valueOf(playlist.get("eTag").getAsInt() + 1);
        playlist.addProperty("eTag", eTag);
        return eTag;
    }

    private static List<JsonElement> page(JsonArray all, String limit, String offset) {
        List<JsonElement> page = new ArrayList<>();
        int from = Math.max(Integer.parseInt(offset), 0);
        for (int i = from; i < all.size() && i < from + Integer.parseInt(limit); i++) {
            page.add(all.get(i));
        }
        return page;
    }

    private static TrackResultSet tracks(JsonArray ids, String limit, String offset) {
        List<Track> items = new ArrayList<>();
        for (JsonElement id : page(ids, limit, offset)) {
            items.add(track(byId("tracks", id)));
        }
        TrackResultSet result = new TrackResultSet();
        result.setTracks(items.toArray(new Track[0]));
        result.setOffset(Integer.parseInt(offset));
        result.setTotalNumberOfItems(ids.size());
        return result;
    }

    private static AlbumResultSet albums(JsonArray ids, String limit, String offset) {
        List<Album> items = new ArrayList<>();
        for (JsonElement id : page(ids, limit, offset)) {
            items.add(album(byId("albums", id)));
        }
        AlbumResultSet result = new AlbumResultSet();
        result.setAlbums(items.toArray(new Album[0]));
        result.setOffset(Integer.parseInt(offset));
        result.setTotalNumberOfItems(ids.size());
        return result;
    }

    private static ArtistResultSet artists(JsonArray ids, String limit, String offset) {
        List<Artist> items = new ArrayList<>();
        for (JsonElement id : page(ids, limit, offset)) {
            items.add(artist(byId("artists", id)));
        }
        ArtistResultSet result = new ArtistResultSet();
        result.setArtists(items.toArray(new Artist[0]));
        result.setOffset(Integer.parseInt(offset));
        result.setTotalNumberOfItems(ids.size());
        return result;
    }

    private static PlaylistResultSet playlists(JsonArray uuids, String limit, String offset) {
        List<Playlist> items = new ArrayList<>();
        for (JsonElement uuid : page(uuids, limit, offset)) {
            items.add(playlist(byId("playlists", uuid)));
        }
        PlaylistResultSet result = new PlaylistResultSet();
        result.setPlaylists(items.toArray(new Playlist[0]));
        result.setOffset(Integer.parseInt(offset));
        result.setTotalNumberOfItems(uuids.size());
        return result;
    }

    private static Artist artist(JsonObject o) {
        Artist artist = new Artist();
        artist.setId(o.get("id").getAsLong());
        artist.setName(o.get("name").getAsString());
        artist.setPicture(o.get("picture").getAsString());
        return artist;
    }

    private static Album album(JsonObject o) {
        Album album = new Album();
        album.setId(o.get("id").getAsLong());
        album.setName(o.get("name").getAsString());
        album.setCover(o.get("cover").getAsString());
        album.setArtist(artist(byId("artists", o.get("artist"))));
        return album;
    }

    private static Track track(JsonObject o) {
        Track track = new Track();
        track.setId(o.get("id").getAsInt());
        track.setTitle(o.get("title").getAsString());
        track.setDuration(o.get("duration").getAsInt());
        track.setAlbum(album(byId("albums", o.get("album"))));
        track.setArtist(artist(byId("artists", o.get("artist"))));
        track.setAllowStreaming(true);
        return track;
    }

    private static Playlist playlist(JsonObject o) {
        Playlist playlist = new Playlist();
        JsonArray tracks = o.getAsJsonArray("tracks");
        int duration = 0;
        for (JsonElement id : tracks) {
            duration += byId("tracks", id).get("duration").getAsInt();
        }
        playlist.setId(o.get("id").getAsInt());
        playlist.setUuid(o.get("uuid").getAsString());
        playlist.setTitle(o.get("title").getAsString());
        playlist.setImage(o.has("image") ? o.get("image").getAsString() : null);
        playlist.setDuration(duration);
        playlist.setNumberOfTracks(tracks.size());
        playlist.setETag(o.get("eTag").getAsString());
        return playlist;
    }

    //endregion
}

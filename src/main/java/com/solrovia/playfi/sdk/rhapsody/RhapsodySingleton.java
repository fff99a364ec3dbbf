package com.solrovia.playfi.sdk.rhapsody;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * The Rhapsody back end under RhapsodyService and RhapsodyPlayer: the session (login, account),
 * the catalog, the user's library and playlists through the Rhapsody web API, and the play queue
 * or station played through PlayerManager. The web API's address is the setting
 * playfi.rhapsody.url (default the public API).
 */
class RhapsodySingleton {

    /** Skips (next or thumbs down) a station allows in one hour. */
    private static final int STATION_SKIPS_PER_HOUR = 6;
    private static final long HOUR_MS = 60 * 60 * 1000L;

    private static final RhapsodySingleton INSTANCE = new RhapsodySingleton();

    private final Gson gson = new Gson();
    private final Random random = new Random();

    private SpeakerEnums.ZoneLayout zone;
    private RhapsodyCallback callback;
    private RhapsodyStateListener stateListener;

    private String accessToken;
    private String userId;
    private RhapsodyUserDetials userDetails;

    private final List<RhapsodyTrack> queue = new ArrayList<>();
    private int trackIndex;
    private RhapsodyStation station;
    private boolean shuffle;
    private RepeatMode repeatMode = RepeatMode.REPEAT_OFF;
    private final LinkedList<Long> stationSkips = new LinkedList<>();
    private final List<String> likes = new ArrayList<>();
    private final List<String> bans = new ArrayList<>();

    static RhapsodySingleton getInstance() {
        return INSTANCE;
    }

    private RhapsodySingleton() {
    }

    /** Nothing of the device is needed: the web API is reached by its URL. */
    void initialize(Context context, SpeakerEnums.SpeakerModel speakerModel) {
    }

    /** Makes this zone the one played to, and hands the player Rhapsody's delegate for it. */
    void sendZoneCommand(SpeakerEnums.ZoneLayout zone) {
        this.zone = zone;
        PlayerManager.getInstance().invokeCommand(zone, 391744, new Object[]{RhapsodyPlayer.getInstance()});
    }

    void setCallback(RhapsodyCallback callback) {
        this.callback = callback;
    }

    void setStreamSession(RhapsodyStateListener listener) {
        this.stateListener = listener;
    }

    // Session

    /** Signs in; a refused pair throws with the reason the web API gives. */
    synchronized void login(String username, String password) {
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            throw new RhapsodyException(RhapsodyErrorCode.PLAYFI_RAHPSODY_NO_USER_NAME_OR_PASSWORD_PASSED_IN);
        }
        accessToken = null;
        userDetails = null;
        JsonObject token = call("POST", "oauth/token", "username", username, "password", password).getAsJsonObject();
        accessToken = token.get("access_token").getAsString();
        userId = token.get("user_id").getAsString();
    }

    synchronized void logout() {
        accessToken = null;
        userId = null;
        userDetails = null;
        stopAndClear();
        if (callback != null) {
            callback.onRhapsodyReset();
        }
    }

    /** Drops the account details kept, so that the next look asks the web API again. */
    synchronized void refreshSession() {
        userDetails = null;
    }

    boolean isAuthenticated() {
        return accessToken != null;
    }

    /** True unless the account's details allow playing: not expired, not suspended, may stream. */
    boolean isAccountRestricted() {
        RhapsodyUserDetials details = userDetails;
        return details == null || "EXPIRED".equalsIgnoreCase(details.getState()) || details.isSuspended()
                || !details.isCanStreamOnHomeDevice() && !details.isCanStreamOnMobile();
    }

    synchronized RhapsodyUserDetials fetchUserDetails() {
        userDetails = gson.fromJson(call("GET", "me/account"), RhapsodyUserDetials.class);
        return userDetails;
    }

    String getUserId() {
        return userId;
    }

    String getForgotPasswordUrl() {
        return "https://www.rhapsody.com/forgot-password";
    }

    String getSignUpUrl() {
        return "https://www.rhapsody.com/signup";
    }

    String getAccountUrl() {
        return "https://www.rhapsody.com/account";
    }

    String getRenewSubscriptionUrl() {
        return "https://www.rhapsody.com/account/renew";
    }

    String getPrivacyPolicyUrl() {
        return "https://www.rhapsody.com/privacy";
    }

    String getTermsUrl() {
        return "https://www.rhapsody.com/terms";
    }

    // Catalog: each list is one page, offset first, then its length

    RhapsodyPlaylistResultSet getPlaylists(int offset, int limit) {
        RhapsodyPlaylistResultSet set = new RhapsodyPlaylistResultSet();
        set.setOffset(offset);
        set.setPlaylists(page(RhapsodyPlaylist[].class, "me/playlists", offset, limit));
        return set;
    }

    /** The artists of the user's library. */
    RhapsodyArtistResultSet setStation(int offset, int limit) {
        return artists("me/library/artists", offset, limit);
    }

    RhapsodyAlbumResultSet getAlbums(int offset, int limit) {
        return albums("me/library/albums", offset, limit);
    }

    RhapsodyTrackResultSet getTracks(int offset, int limit) {
        return tracks("me/library/tracks", offset, limit);
    }

    RhapsodyTrackResultSet getFavoriteTracks(int offset, int limit) {
        return tracks("me/favorites/tracks", offset, limit);
    }

    RhapsodyStationResultSet getStations(int offset, int limit) {
        return stations("me/library/stations", offset, limit);
    }

    RhapsodyArtistResultSet getFavoriteArtists(int offset, int limit) {
        return artists("me/library/artists", offset, limit);
    }

    RhapsodyAlbumResultSet getFavoriteAlbums(int offset, int limit) {
        return albums("me/library/albums", offset, limit);
    }

    RhapsodyTrackResultSet getRecentTracks(int offset, int limit) {
        return tracks("me/history/tracks", offset, limit);
    }

    RhapsodyAlbumResultSet getNewAlbums(int offset, int limit) {
        return albums("albums", offset, limit, "new", "true");
    }

    RhapsodyGenreResultSet getGenres(int offset, int limit) {
        RhapsodyGenreResultSet set = new RhapsodyGenreResultSet();
        set.setOffset(offset);
        set.setGenres(page(RhapsodyGenre[].class, "genres", offset, limit));
        return set;
    }

    RhapsodyStationResultSet getGenreStations(String genre, int offset, int limit) {
        return stations("stations", offset, limit, "genre", genre);
    }

    RhapsodyPostsResultSet getGenrePosts(String genre, int offset, int limit) {
        return posts("posts", offset, limit, "genre", genre);
    }

    RhapsodyAlbumResultSet getGenreNewReleases(String genre, int offset, int limit) {
        return albums("albums", offset, limit, "genre", genre, "new", "true");
    }

    RhapsodyAlbumResultSet searchAlbumsInGenre(int offset, int limit, String genre) {
        return albums("albums", offset, limit, "genre", genre);
    }

    RhapsodyTrackResultSet searchTracksInGenre(int offset, int limit, String genre) {
        return tracks("tracks", offset, limit, "genre", genre);
    }

    RhapsodyAlbumResultSet searchAlbums(String query, int offset, int limit) {
        return albums("albums", offset, limit, "q", query);
    }

    RhapsodyAlbumResultSet searchAlbumsByArtist(String artistId, int offset, int limit) {
        return albums("albums", offset, limit, "artist", artistId);
    }

    RhapsodyArtistResultSet searchArtists(String query, int offset, int limit) {
        return artists("artists", offset, limit, "q", query);
    }

    RhapsodyTrackResultSet searchTracksByArtist(String artistId, int offset, int limit) {
        return tracks("tracks", offset, limit, "artist", artistId);
    }

    RhapsodyStationResultSet searchStations(String query, int offset, int limit) {
        return stations("stations", offset, limit, "q", query);
    }

    RhapsodyPostsResultSet searchPosts(String query, int offset, int limit) {
        return posts("posts", offset, limit, "q", query);
    }

    RhapsodyAlbumResultSet searchAlbumsByGenre(String genre, int offset, int limit) {
        return albums("albums", offset, limit, "genre", genre);
    }

    RhapsodyTrackResultSet searchTracksByAlbum(String albumId, int offset, int limit) {
        return tracks("tracks", offset, limit, "album", albumId);
    }

    RhapsodyPostsResultSet searchPostsByTag(String tag, int offset, int limit) {
        return posts("posts", offset, limit, "tag", tag);
    }

    RhapsodySimilarArtist getSimilarArtist(String artistId) {
        return gson.fromJson(call("GET", "artists/" + artistId + "/similar"), RhapsodySimilarArtist.class);
    }

    RhapsodyTrackResultSet getTracksByGenre(String genre, int offset, int limit) {
        return tracks("tracks", offset, limit, "genre", genre);
    }

    RhapsodyTrackResultSet getTracksByPlaylist(String playlistId, int offset, int limit) {
        return tracks("playlists/" + playlistId + "/tracks", offset, limit);
    }

    RhapsodyPostsResultSet getPosts(int offset, int limit) {
        return posts("posts", offset, limit);
    }

    RhapsodyPosts getPostById(String postId) {
        return gson.fromJson(call("GET", "posts/" + postId), RhapsodyPosts.class);
    }

    RhapsodyArtistResultSet searchArtistsByGenre(String genre, int offset, int limit) {
        return artists("artists", offset, limit, "genre", genre);
    }

    RhapsodyAlbumResultSet searchAlbumsByTag(String tag, int offset, int limit) {
        return albums("albums", offset, limit, "tag", tag);
    }

    /** The tracks whose name holds the text (predictive search). */
    RhapsodyTrackResultSet searchTracksByTag(String query, int offset, int limit) {
        return tracks("tracks", offset, limit, "q", query);
    }

    // Library, favourites and playlists: each answers whether the web API changed it

    boolean addFavoriteTrack(String trackId) {
        return change("POST", "me/favorites/tracks", trackId);
    }

    /** Takes a track out of the favourites. */
    boolean containsLike(String trackId) {
        return change("DELETE", "me/favorites/tracks", trackId);
    }

    /** Whether the station lets its tracks be rated (thumbs up and down). */
    boolean isPremiumStation(String stationId) {
        JsonElement rateable = call("GET", "stations/" + stationId).getAsJsonObject().get("rateable");
        return rateable != null && rateable.getAsBoolean();
    }

    boolean addTrackToLibrary(String trackId) {
        return change("POST", "me/library/tracks", trackId);
    }

    boolean removeTrackFromLibrary(String trackId) {
        return change("DELETE", "me/library/tracks", trackId);
    }

    boolean addFavoriteAlbum(String albumId) {
        return change("POST", "me/library/albums", albumId);
    }

    boolean removeFavoriteAlbum(String albumId) {
        return change("DELETE", "me/library/albums", albumId);
    }

    boolean addFavoriteArtist(String artistId) {
        return change("POST", "me/library/artists", artistId);
    }

    /** Takes an artist out of the library. */
    boolean skipPrevious(String artistId) {
        return change("DELETE", "me/library/artists", artistId);
    }

    boolean addStation(String stationId) {
        return change("POST", "me/library/stations", stationId);
    }

    boolean removeStation(String stationId) {
        return change("DELETE", "me/library/stations", stationId);
    }

    /** Makes a new playlist of the name and answers it; an empty name is refused. */
    RhapsodyPlaylist getPlaylist(String playlistName) {
        if (playlistName == null || playlistName.trim().isEmpty()) {
            throw new RhapsodyException(RhapsodyErrorCode.RHAPSODY_BAD_REQUEST);
        }
        return gson.fromJson(call("POST", "me/playlists", "name", playlistName), RhapsodyPlaylist.class);
    }

    boolean deletePlaylist(String playlistId) {
        return call("DELETE", "playlists/" + playlistId).getAsBoolean();
    }

    /** Adds one track to a playlist. */
    boolean createPlaylist(String trackId, String playlistId) {
        return change("POST", "playlists/" + playlistId + "/tracks", trackId);
    }

    /** Renames a playlist; the comment goes with it as its description. */
    boolean playStation(String playlistId, String newPlaylistName, String comment) {
        if (newPlaylistName == null || newPlaylistName.trim().isEmpty()) {
            return false;
        }
        return call("PUT", "playlists/" + playlistId, "name", newPlaylistName, "description", comment).getAsBoolean();
    }

    boolean addTracksToPlaylist(String playlistId, String[] trackIds) {
        boolean changed = false;
        for (String trackId : trackIds) {
            changed |= createPlaylist(trackId, playlistId);
        }
        return changed;
    }

    boolean removeTrackFromPlaylist(String playlistId, String trackId) {
        return change("DELETE", "playlists/" + playlistId + "/tracks", trackId);
    }

    /** Adds an album's tracks to a playlist. */
    boolean removeLike(String albumId, String playlistId) {
        RhapsodyTrack[] tracks = page(RhapsodyTrack[].class, "tracks", 0, 100, "album", albumId);
        String[] ids = new String[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            ids[i] = tracks[i].getId();
        }
        return addTracksToPlaylist(playlistId, ids);
    }

    // Station ratings: a thumbs down skips the track, and counts against the hourly skip limit

    synchronized boolean isLiked(String trackId) {
        return likes.contains(trackId);
    }

    synchronized boolean isBanned(String trackId) {
        return bans.contains(trackId);
    }

    synchronized boolean addLike(String trackId, String stationId) {
        bans.remove(trackId);
        return !likes.contains(trackId) && likes.add(trackId);
    }

    synchronized boolean addBan(String trackId, String stationId) {
        if (!takeStationSkip(true)) {
            throw new RhapsodyException(RhapsodyErrorCode.SKIP_LIMIT_REACHED);
        }
        likes.remove(trackId);
        bans.add(trackId);
        RhapsodyTrack current = getCurrentTrack();
        if (current != null && trackId.equals(current.getId()) && zone != null) {
            playNext(false, zone); // its skip counted above
        }
        return true;
    }

    /**
     * Whether the hour's limit allows one more station skip; counts it when take is set. Locks the
     * skips alone: the player asks it while holding its own lock, which a play here (holding this
     * one) waits for.
     */
    private boolean takeStationSkip(boolean take) {
        synchronized (stationSkips) {
            long now = System.currentTimeMillis();
            for (Iterator<Long> it = stationSkips.iterator(); it.hasNext(); ) {
                if (now - it.next() >= HOUR_MS) {
                    it.remove();
                }
            }
            if (stationSkips.size() >= STATION_SKIPS_PER_HOUR) {
                return false;
            }
            if (take) {
                stationSkips.add(now);
            }
            return true;
        }
    }

    // Playback

    synchronized PlayerTypes.PlayerError playQueueTrack(List<RhapsodyTrack> tracks, int index, SpeakerEnums.ZoneLayout zone, boolean retry) {
        queue.clear();
        queue.addAll(tracks);
        station = null;
        trackIndex = index;
        return load(zone);
    }

    synchronized PlayerTypes.PlayerError startStation(RhapsodyStation newStation, SpeakerEnums.ZoneLayout zone) {
        RhapsodyTrack[] tracks = page(RhapsodyTrack[].class, "stations/" + newStation.getId() + "/tracks", 0, 100);
        if (tracks.length == 0) {
            throw new RhapsodyException(RhapsodyErrorCode.RHAPSODY_NOT_FOUND);
        }
        queue.clear();
        for (RhapsodyTrack track : tracks) {
            queue.add(track);
        }
        station = newStation;
        trackIndex = 0;
        return load(zone);
    }

    /** Plays queue[trackIndex] on the zone: its stream URL from the web API, then the player. */
    private PlayerTypes.PlayerError load(SpeakerEnums.ZoneLayout zone) {
        RhapsodyTrack track = queue.get(trackIndex);
        if (zone != this.zone) {
            sendZoneCommand(zone);
        }
        String url = call("GET", "tracks/" + track.getId() + "/stream").getAsJsonObject().get("url").getAsString();
        String art = track.getAlbum() != null && track.getAlbum().getImages().length > 0 ? track.getAlbum().getImages()[0].getUrl() : null;
        PlayerTypes.PlayerError result = PlayerManager.getInstance().loadTrack(url, track.getName(),
                track.getArtist() != null ? track.getArtist().getName() : null,
                track.getAlbum() != null ? track.getAlbum().getName() : null, art,
                station != null ? PlayerTypes.MusicService.RHAPSODY_RADIO : PlayerTypes.MusicService.RHAPSODY_TRACK, zone);
        if (stateListener != null) {
            stateListener.onStateChanged();
        }
        return result;
    }

    synchronized RhapsodyTrack getCurrentTrack() {
        return trackIndex >= 0 && trackIndex < queue.size() ? queue.get(trackIndex) : null;
    }

    RhapsodyStation getCurrentStation() {
        return station;
    }

    synchronized RhapsodyTrackResultSet getTrackResultSet() {
        RhapsodyTrackResultSet set = new RhapsodyTrackResultSet();
        set.setTracks(queue.toArray(new RhapsodyTrack[0]));
        return set;
    }

    synchronized int getTrackIndex() {
        return trackIndex;
    }

    synchronized void addTrackToQueue(RhapsodyTrack track) {
        queue.add(track);
    }

    synchronized void addTracksToQueue(List<RhapsodyTrack> tracks, boolean play) {
        boolean wasEmpty = queue.isEmpty();
        queue.addAll(tracks);
        if (play && wasEmpty && !queue.isEmpty() && zone != null) {
            trackIndex = 0;
            load(zone);
        }
    }

    synchronized boolean removeTrackFromQueue(int index) {
        if (index < 0 || index >= queue.size() || index == trackIndex) {
            return false;
        }
        queue.remove(index);
        if (index < trackIndex) {
            trackIndex--;
        }
        return true;
    }

    boolean isShuffle() {
        return shuffle;
    }

    void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    /** Off, all, one, off … */
    void cycleRepeatMode() {
        repeatMode = RepeatMode.values()[(repeatMode.ordinal() + 1) % RepeatMode.values().length];
    }

    // The player's delegate (RhapsodyPlayer)

    /**
     * Whether Previous can play a track (a station never goes back). Not synchronized: the player
     * asks it while holding its own lock, which a play here (holding this one) waits for.
     */
    boolean prepare(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout zone) {
        return service != PlayerTypes.MusicService.RHAPSODY_RADIO
                && (trackIndex != 0 || repeatMode == RepeatMode.REPEAT_ALL && queue.size() > 1);
    }

    /** A station keeps a next track ready: when its list ends it is asked for more. */
    synchronized boolean prepareNext(boolean isPlay, SpeakerEnums.ZoneLayout zone) {
        if (station != null && trackIndex + 1 >= queue.size()) {
            try {
                for (RhapsodyTrack track : page(RhapsodyTrack[].class, "stations/" + station.getId() + "/tracks", 0, 100)) {
                    queue.add(track);
                }
            } catch (RhapsodyException e) {
                RhapsodyErrorHandler.getInstance().onError(e.getErrorEnum(), zone);
            }
        }
        return trackIndex + 1 < queue.size();
    }

    /**
     * Previous (retry: the track before, the last one before the first) or the current track
     * again; a station never steps back.
     */
    synchronized boolean playPrevious(boolean retry, SpeakerEnums.ZoneLayout zone) {
        if (retry && station == null && getCurrentTrack() != null) {
            trackIndex = (trackIndex > 0 ? trackIndex : queue.size()) - 1;
        }
        return getCurrentTrack() != null && reload(zone);
    }

    /** Plays the current track again (the player's restart of the queue). */
    synchronized boolean start(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout zone, boolean retry) {
        return getCurrentTrack() != null && reload(zone);
    }

    boolean isSessionExpired(SpeakerEnums.ZoneLayout zone) {
        return !isAuthenticated();
    }

    /** Asked before a track is skipped: a station's skips stop at the hourly limit. */
    boolean onStateChanged(PlayerTypes.MusicService service, boolean userSkip, SpeakerEnums.ZoneLayout zone) {
        return service != PlayerTypes.MusicService.RHAPSODY_RADIO || !userSkip || takeStationSkip(false);
    }

    /** Moves to the next track (by shuffle and repeat); false at the end of the queue. */
    synchronized boolean playNext(boolean isPlay, SpeakerEnums.ZoneLayout zone) {
        if (queue.isEmpty()) {
            return false;
        }
        if (isPlay && station != null) {
            takeStationSkip(true); // a user's skip of the station (the end of a track plays on uncounted)
        }
        if (repeatMode == RepeatMode.REPEAT_ONE && station == null) {
            // the same track again
        } else if (shuffle && station == null) {
            trackIndex = random.nextInt(queue.size());
        } else if (trackIndex + 1 < queue.size() || station != null && prepareNext(isPlay, zone)) {
            trackIndex++;
        } else if (repeatMode == RepeatMode.REPEAT_ALL) {
            trackIndex = 0;
        } else {
            return false;
        }
        return reload(zone);
    }

    /** Plays queue[trackIndex] for the player; a refusal goes to the error handler. */
    private boolean reload(SpeakerEnums.ZoneLayout zone) {
        try {
            return load(zone) == PlayerTypes.PlayerError.NO_ERROR;
        } catch (RhapsodyException e) {
            RhapsodyErrorHandler.getInstance().onError(e.getErrorEnum(), zone);
            return false;
        }
    }

    /** Another source took the zone: the queue and station are done with. */
    synchronized void close() {
        queue.clear();
        trackIndex = 0;
        station = null;
    }

    /** Playback ended: nothing queued, no station, its ratings forgotten. */
    synchronized void stopAndClear() {
        close();
        likes.clear();
        bans.clear();
    }

    // The web API

    private RhapsodyTrackResultSet tracks(String path, int offset, int limit, String... filters) {
        RhapsodyTrackResultSet set = new RhapsodyTrackResultSet();
        set.setOffset(offset);
        set.setTracks(page(RhapsodyTrack[].class, path, offset, limit, filters));
        return set;
    }

    private RhapsodyAlbumResultSet albums(String path, int offset, int limit, String... filters) {
        RhapsodyAlbumResultSet set = new RhapsodyAlbumResultSet();
        set.setOffset(offset);
        set.setAlbums(page(RhapsodyAlbum[].class, path, offset, limit, filters));
        return set;
    }

    private RhapsodyArtistResultSet artists(String path, int offset, int limit, String... filters) {
        RhapsodyArtistResultSet set = new RhapsodyArtistResultSet();
        set.setOffset(offset);
        set.setArtists(page(RhapsodyArtist[].class, path, offset, limit, filters));
        return set;
    }

    private RhapsodyStationResultSet stations(String path, int offset, int limit, String... filters) {
        RhapsodyStationResultSet set = new RhapsodyStationResultSet();
        set.setOffset(offset);
        set.setStations(page(RhapsodyStation[].class, path, offset, limit, filters));
        return set;
    }

    private RhapsodyPostsResultSet posts(String path, int offset, int limit, String... filters) {
        RhapsodyPostsResultSet set = new RhapsodyPostsResultSet();
        set.setOffset(offset);
        set.setPostses(page(RhapsodyPosts[].class, path, offset, limit, filters));
        return set;
    }

    /** One page of a list the web API answers, filtered by the name/value pairs given. */
    private <T> T page(Class<T> type, String path, int offset, int limit, String... filters) {
        String[] params = new String[filters.length + 4];
        params[0] = "offset";
        params[1] = String.valueOf(offset);
        params[2] = "limit";
        params[3] = String.valueOf(limit);
        System.arraycopy(filters, 0, params, 4, filters.length);
        try {
            return gson.fromJson(call("GET", path, params), type);
        } catch (JsonParseException e) {
            throw new RhapsodyException(RhapsodyErrorCode.PLAYFI_RHAPSODY_RESPONSE_ERROR);
        }
    }

    /** Adds or removes one id in a list of the user's; true when the list changed. */
    private boolean change(String method, String path, String id) {
        return call(method, method.equals("DELETE") ? path + "/" + id : path, "id", id).getAsBoolean();
    }

    /**
     * One request to the web API, the parameters as name/value pairs (query for GET and DELETE,
     * form body otherwise), signed with the session's token; its JSON answer, or the error its
     * status stands for.
     */
    private JsonElement call(String method, String path, String... params) {
        StringBuilder query = new StringBuilder();
        try {
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (params[i + 1] != null) {
                    query.append(query.length() > 0 ? "&" : "").append(params[i]).append('=')
                            .append(URLEncoder.encode(params[i + 1], "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        String base = System.getProperty("playfi.rhapsody.url", "https://api.rhapsody.com/v1/");
        boolean inUrl = method.equals("GET") || method.equals("DELETE");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base + path + (inUrl && query.length() > 0 ? "?" + query : "")).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (accessToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            if (!inUrl) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            JsonElement answer = JsonParser.parseString(new String(body.toByteArray(), StandardCharsets.UTF_8));
            if (status >= 400) {
                throw new RhapsodyException(error(status, answer));
            }
            return answer;
        } catch (UnknownHostException e) {
            throw new RhapsodyException(RhapsodyErrorCode.COULDNOT_RESOLVE_HOST);
        } catch (SocketTimeoutException e) {
            throw new RhapsodyException(RhapsodyErrorCode.NETWORK_TIMEOUT);
        } catch (IOException e) {
            throw new RhapsodyException(RhapsodyErrorCode.NETWORK_ERROR);
        } catch (JsonParseException | IllegalStateException e) {
            throw new RhapsodyException(RhapsodyErrorCode.PLAYFI_RHAPSODY_RESPONSE_ERROR);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The code of a refused request: its reason (login, account in use elsewhere), else its HTTP status. */
    private static RhapsodyErrorCode error(int status, JsonElement answer) {
        JsonElement reason = answer.isJsonObject() ? answer.getAsJsonObject().get("reason") : null;
        if (reason != null && reason.getAsString().equals("incorrect_password")) {
            return RhapsodyErrorCode.PLAYFI_RAHPSODY_INCORRECT_PASSWORD;
        }
        if (reason != null && reason.getAsString().equals("user_not_found")) {
            return RhapsodyErrorCode.PLAYFI_RAHPSODY_USER_DOES_NOT_EXIST;
        }
        if (reason != null && reason.getAsString().equals("account_in_use")) {
            return RhapsodyErrorCode.MULTI_LOGIN_ERROR;
        }
        switch (status) {
            case 400:
                return RhapsodyErrorCode.RHAPSODY_BAD_REQUEST;
            case 401:
                return RhapsodyErrorCode.RHAPSODY_REQ_ERROR_UNAUTH;
            case 403:
                return RhapsodyErrorCode.RHAPSODY_FORBIDDEN;
            case 404:
                return RhapsodyErrorCode.RHAPSODY_NOT_FOUND;
            default:
                return RhapsodyErrorCode.RHAPSODY_INTERNAL_SERVER_ERROR;
        }
    }
}

/*
 * Keeps one shared session with a streaming music library: it logs in with stored or supplied
 * credentials, forwards library queries to a GooglePlayMusicApi instance, and plays a queue of
 * tracks through PlayerManager. start must run before login, saveCredentials, loadCredentials or
 * logout, because they use the preferences that start sets. The playback methods share queue,
 * currentIndex, currentTrack, shuffle and repeat state. Only a successful playQueue or playTrack
 * sets mediaSource to GOOGLE_PLAY_MEDIA, and playNext, playPrevious, setShuffle and setRepeatMode
 * do nothing until it is set. onError either clears playback or, on a background thread, tries the
 * next track.
 */
package com.solrovia.playfi.sdk.googleplaymusic;

import android.content.Context;
import android.provider.Settings;

import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.ErrorListener;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements ErrorListener so player errors reach startPlayback; callers get the shared instance
 * from getInstance.
 */
class GooglePlayMusicSingleton implements ErrorListener {
    /**
     * Tag and prefix for every GooglePlayMusicLog call in this class.
     */
    private static String logTag = "sdk.googleplaymusic";
    private static String logPrefix = "PlayFi" + "GooglePlayMusicSingleton" + " - ";

    protected GooglePlayMusicSingleton() {
    }

    /**
     * All login, library, search and playback-URL calls go through this one api object; logout and
     * release call its clearLibrary.
     */
    private GooglePlayMusicApi api = new GooglePlayMusicApi();
    /**
     * Set only on the first start; later starts keep it until release sets it back to null.
     */
    private Context context;
    private String androidId;
    private PreferenceStore preferences;
    private String authToken;
    private HashMap<String, String> credentials;
    private String savedUsername = null;
    private String savedPassword = null;

    private GooglePlayTrack currentTrack;
    private List<GooglePlayTrack> queue;

    /**
     * Position of the playing track in queue; playNext sets it to -1 when it runs past the end
     * with no repeat and no shuffle.
     */
    private int currentIndex;
    private boolean playing;
    private boolean shuffleEnabled;
    private RepeatMode repeatMode;
    private ArrayList<Integer> playedIndices;
    /**
     * Counts failed loads in playIndex and playTrackAt; every successful playUrl resets it, and
     * shouldRetry stops retrying once it reaches 10.
     */
    private int retryCount;

    /**
     * Null until playQueue or playTrack succeeds; most navigation and mode methods check it before
     * doing anything.
     */
    private PlayerTypes.MusicService mediaSource;
    /**
     * Zone of the last successful play; while it is null, callers use the controller's current
     * zone instead, and clearPlayback uses ZONE_0.
     */
    private ZoneLayout zone;

    /**
     * The holder class builds the instance on first use, and JVM class initialization ensures it
     * is built once.
     */
    protected static synchronized GooglePlayMusicSingleton getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The analytics event, the player hand-off, api.initialize and the StartupTask run on every
     * call; only the block under the context check is limited to the first call.
     */
    protected void start(Context context) {
        GooglePlayMusicLog.log(logTag, logPrefix + "reporting google play music entry ");
        // A null context is allowed here for analytics, but the first call must pass a non-null
        // one, because the setup block reads its content resolver.
        String packageName = (context != null ? context.getPackageName() : null);
        PlayFiController.getInstance().trackAnalyticsEvent("GooglePlayMusic", "entry", packageName, PlayFiController.getInstance().numberOfConnectedDevices(PlayFiController.getInstance().getZone()));

        // Passes the GooglePlayPlayer instance to PlayerManager for the controller's current zone
        // on every start.
        PlayerManager.getInstance().invokeCommand(PlayFiController.getInstance().getZone(), 391740, new Object[]{GooglePlayPlayer.getInstance()});

        // Keeps the first context and preferences across repeated starts; after release this block
        // runs again, including the automatic login.
        if (this.context == null) {
            this.context = context;
            this.androidId = Settings.Secure.getString(this.context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            this.preferences = PreferenceStore.getInstance(this.context);
            repeatMode = RepeatMode.REPEAT_OFF;

            HashMap<String, String> credentials = loadCredentials();

            // loadCredentials already returns null unless both values are stored, so auto-login
            // needs a saved username and password.
            if(credentials != null && credentials.get("username") != null && credentials.get("password") != null) {
                login(credentials.get("username"), credentials.get("password"));
                try {
                    // Swallowing the exception lets start still reach api.initialize and the
                    // startup task.
                    syncLibrary();
                } catch (GooglePlayMusicException e) {
                    //sync failures are ignored
                }
            }
        }

        api.initialize();

        StartupTask startupTask = new StartupTask(this.context);
        startupTask.launch();
    }

    protected boolean isLoggedIn() {
        return !StringUtils.isBlank(authToken);
    }

    /**
     * With an empty username or password the token is left unchanged; otherwise it is replaced by
     * whatever api.login returns, so a failed attempt (null) ends the current session.
     */
    protected String login(String username, String password) {
        if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
            //URL encode the password, then encode the result
            String encodedPassword = password;
            try {
                // For example "p@ss w" becomes "p%40ss+w" after URL encoding; the XML escape is
                // then applied to that result.
                encodedPassword = URLEncoder.encode(password, "UTF-8");
                encodedPassword = StringEscapeUtils.escapeXml10(encodedPassword);
            } catch (UnsupportedEncodingException e) {
                GooglePlayMusicLog.logException(logTag, logPrefix + "Caught UnsupportedCharsetException on login", e);
            }

            authToken = api.login(username, encodedPassword);

            if (authToken != null) {
                // The stored password is the raw one, so the next start can call login again, and
                // login encodes it afresh.
                saveCredentials("username", username);
                saveCredentials("password", password);
            }
        }

        return authToken;
    }

    /**
     * Writes straight to the preference store, so it throws if start has not yet set preferences.
     */
    protected void saveCredentials(String key, String value) {
        preferences.putString(key, value);
    }

    /**
     * Returns a map only when both keys are stored, and refreshes savedUsername and savedPassword
     * either way; when nothing is stored, the credentials field keeps any earlier map.
     */
    protected HashMap<String, String> loadCredentials() {
        HashMap<String, String> returnCredentials = null;

        savedUsername = preferences.getString("username", null);
        savedPassword = preferences.getString("password", null);

        if (savedUsername != null && savedPassword != null) {
            credentials = new HashMap<>();
            credentials.put("username", savedUsername);
            credentials.put("password", savedPassword);
            returnCredentials = credentials;
        }

        return returnCredentials;
    }

    /**
     * Returns false and changes nothing when no token is held. On logout it clears the stored
     * credentials, sends command 9932683 to the active zone, drops the queue and the track state,
     * and empties the api library. mediaSource, currentIndex and shuffle keep their values.
     */
    protected boolean logout() {
        boolean result = false;
        if(this.authToken != null) {
            this.authToken = null;
            preferences.remove("username");
            preferences.remove("password");
            PlayerManager.getInstance().invokeCommand(zone == null ? PlayFiController.getInstance().getZone() : zone, 9932683, new Object[]{});

            this.queue = null;
            this.currentTrack = null;
            // A null repeatMode reads as REPEAT_OFF through getRepeatMode.
            this.repeatMode = null;
            this.playedIndices = null;

            api.clearLibrary();

            result = true;
        }
        return result;
    }

    protected List<GooglePlayTrack> getTracks() {
        return api.getTracks();
    }

    protected List<GooglePlayAlbum> getAlbums() {
        return api.getAlbums();
    }

    /**
     * Returns null rather than an empty list when the album or its title is missing; the artist,
     * genre and playlist lookups below follow the same pattern with their own key.
     */
    protected List<GooglePlayTrack> getAlbumTracks(GooglePlayAlbum album) {
        List<GooglePlayTrack> tracks = null;
        if (album != null && !StringUtils.isEmpty(album.getAlbumTitle())) {
            tracks = api.getAlbumTracks(album.getAlbumTitle());
        }
        return tracks;
    }

    protected List<GooglePlayArtist> getArtists() {
        return api.getArtists();
    }

    protected List<GooglePlayTrack> getArtistTracks(GooglePlayArtist artist) {
        List<GooglePlayTrack> tracks = null;
        if (artist != null && !StringUtils.isEmpty(artist.getArtistName())) {
            tracks = api.getArtistTracks(artist.getArtistName());
        }
        return tracks;
    }

    protected List<GooglePlayAlbum> getArtistAlbums(GooglePlayArtist artist) {
        List<GooglePlayAlbum> albums = null;
        if (artist != null && !StringUtils.isEmpty(artist.getArtistName())) {
            albums = api.getArtistAlbums(artist.getArtistName());
        }
        return albums;
    }

    /**
     * Makes one getGenreAlbums call per genre to fill in its album count; a genre whose album
     * lookup returns null keeps whatever count it already had.
     */
    protected List<GooglePlayGenre> getGenres() {
        List<GooglePlayGenre> genres = api.getGenres();

        for(GooglePlayGenre genre : genres) {
            List<GooglePlayAlbum> albums = api.getGenreAlbums(genre.getGenreName());
            if(albums != null) {
                genre.setNoOfAlbums(albums.size());
            }
        }

        return genres;
    }

    protected List<GooglePlayTrack> getGenreTracks(GooglePlayGenre genre) {
        List<GooglePlayTrack> tracks = null;
        if (genre != null && !StringUtils.isEmpty(genre.getGenreName())) {
            tracks = api.getGenreTracks(genre.getGenreName());
        }
        return tracks;
    }

    protected List<GooglePlayAlbum> getGenreAlbums(GooglePlayGenre genre) {
        List<GooglePlayAlbum> albums = null;
        if (genre != null && !StringUtils.isEmpty(genre.getGenreName())) {
            albums = api.getGenreAlbums(genre.getGenreName());
        }
        return albums;
    }

    protected List<GooglePlayPlaylist> getPlaylists() {
        return api.getPlaylists();
    }

    /**
     * Resolves the playlist entries against the full library from getTracks, so only tracks
     * present in the synced library appear.
     */
    protected List<GooglePlayTrack> getPlaylistTracks(GooglePlayPlaylist playlist) {
        List<GooglePlayTrack> tracks = null;
        if (playlist != null && !StringUtils.isEmpty(playlist.getPlaylistId())) {
            List<GooglePlayPlaylistContent> contents = api.getPlaylistContents(playlist.getPlaylistId());
            tracks = buildPlaylistTracks(contents, getTracks());
        }
        return tracks;
    }

    /**
     * For each entry that has both a track id and an entry id, takes the first library track whose
     * id matches case-insensitively and tags it with the entry id. The library object itself is
     * tagged, so a track listed twice is added twice as the same object and keeps the last entry
     * id.
     */
    private List<GooglePlayTrack> buildPlaylistTracks(List<GooglePlayPlaylistContent> contents, List<GooglePlayTrack> libraryTracks) {
        List<GooglePlayTrack> playlistTracks = new ArrayList<>();
        for(GooglePlayPlaylistContent content : contents) {
            if(!StringUtils.isEmpty(content.getTrackId()) && !StringUtils.isEmpty(content.getPlaylistEntryId())) {
                for(GooglePlayTrack track : libraryTracks) {
                    if(!StringUtils.isEmpty(track.getTrackID()) && content.getTrackId().equalsIgnoreCase(track.getTrackID())) {
                        track.setPlaylistEntry(content.getPlaylistEntryId());
                        playlistTracks.add(track);
                        break;
                    }
                }
            }
        }
        // Sorting by name drops the playlist order; String.compareTo is case-sensitive, so "Zebra"
        // sorts before "apple".
        Collections.sort(playlistTracks, new Comparator<GooglePlayTrack>() {
            @Override
            public int compare(GooglePlayTrack lhs, GooglePlayTrack rhs) {
                return lhs.getTrackName().compareTo(rhs.getTrackName());
            }
        });
        return playlistTracks;
    }

    protected String getStreamUrl(String trackID) {
        String url = null;
        if (trackID != null && !StringUtils.isEmpty(trackID)) {
            url = api.getStreamUrl(trackID);
        }
        return url;
    }

    protected boolean addTrackToPlaylist(GooglePlayPlaylist playlist, GooglePlayTrack track) {
        boolean result = false;
        if (playlist != null && !StringUtils.isEmpty(playlist.getPlaylistId()) && track != null && !StringUtils.isEmpty(track.getTrackID())) {
            result = api.addTrackToPlaylist(playlist.getPlaylistId(), track.getTrackID());
        }
        return result;
    }

    protected boolean deletePlaylist(GooglePlayPlaylist playlist) {
        boolean result = false;
        if (playlist != null && !StringUtils.isEmpty(playlist.getPlaylistId())) {
            result = api.deletePlaylist(playlist.getPlaylistId());
        }
        return result;
    }

    /**
     * Relies on the entry id that buildPlaylistTracks sets; a track without one returns false with
     * no api call.
     */
    protected boolean removeFromPlaylist(GooglePlayTrack track) {
        boolean result = false;
        if (track != null && !StringUtils.isEmpty(track.getPlaylistEntry())) {
            result = api.removePlaylistEntry(track.getPlaylistEntry());
        }
        return result;
    }

    protected List<?> search(String searchTerm, GooglePlaySearchType searchType) {
        return api.search(searchTerm, searchType);
    }

    /**
     * Returns the api's sync result; if the library is still not ready afterwards, it also sends
     * command 9932683 to the active zone.
     */
    protected boolean syncLibrary() {
        boolean result = api.syncLibrary();
        if (!api.isLibraryReady()) {
            PlayerManager.getInstance().invokeCommand(zone == null ? PlayFiController.getInstance().getZone() : zone, 9932683, new Object[]{});
        }
        return result;
    }

    protected String getAppPackage() {
        return "com.google.android.music";
    }

    protected String getAccountRecoveryUrl() {
        return "https://www.google.com/accounts/recovery/";
    }

    protected String getHelpUrl() {
        return "https://support.google.com/accounts/answer/185833?hl=en";
    }

    private void setPlaying(boolean playing) {
        this.playing = playing;
    }

    protected boolean isPlaying() {
        return this.playing;
    }

    protected void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    protected int getCurrentIndex() {
        return this.currentIndex;
    }

    /**
     * Stores a shallow copy, so later changes to the caller's list do not reach queue; a null
     * argument leaves the current queue in place.
     */
    protected void setQueue(ArrayList<GooglePlayTrack> queue) {
        if (queue != null) {
            this.queue = (List<GooglePlayTrack>)queue.clone();
        }
    }

    /**
     * Returns the live list, so a caller that changes it changes the playback order.
     */
    protected List<GooglePlayTrack> getQueue() {
        return this.queue;
    }

    /**
     * Does nothing before a successful play from this source. Enabling shuffle reshuffles the
     * tracks after the current one and upgrades REPEAT_ONE to REPEAT_ALL; disabling it does not
     * restore the old order.
     */
    synchronized void setShuffle(boolean shuffleEnabled) {
        if (mediaSource == PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA) {
            this.shuffleEnabled = shuffleEnabled;
            if (this.shuffleEnabled) {
                shuffleQueue();
                RepeatMode mode = getRepeatMode();
                if (mode == RepeatMode.REPEAT_ONE) {
                    setRepeatMode(RepeatMode.REPEAT_ALL);
                }
            }
        }
    }

    boolean isShuffle() {
        return shuffleEnabled;
    }

    //Keeps the tracks up to the current one in place and shuffles the rest
    private void shuffleQueue() {
        // Example: with queue [A,B,C,D,E] and currentIndex 1, A and B move to the new list, then
        // C, D and E follow in random order, such as [A,B,E,C,D]. With currentIndex -1 the whole
        // queue is shuffled.
        if (queue != null && !queue.isEmpty()) {
            ArrayList<GooglePlayTrack> reorderedQueue = new ArrayList<>();
            int currentTrackIndex = getCurrentIndex();

            for (int i = 0; i <= currentTrackIndex; i++) {
                GooglePlayTrack track = queue.remove(0);
                reorderedQueue.add(track);
            }

            // Shuffles the remaining part of the old list in place; setQueue then stores a copy of
            // the combined list as the new queue.
            Collections.shuffle(queue);
            reorderedQueue.addAll(queue);
            setQueue(reorderedQueue);
        }
    }

    /**
     * Ignored until mediaSource is GOOGLE_PLAY_MEDIA, which makes cycleRepeatMode a no-op before
     * the first successful play.
     */
    private synchronized void setRepeatMode(RepeatMode repeatMode) {
        if (mediaSource == PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA) {
            this.repeatMode = repeatMode;
        }
    }

    /**
     * Cycles OFF to ALL to ONE and back to OFF; getRepeatMode maps null to OFF, so the switch
     * never sees null. Entering ONE turns shuffle off, matching setShuffle, which leaves ONE when
     * shuffle is turned on.
     */
    synchronized void cycleRepeatMode() {
        switch (getRepeatMode()) {
            case REPEAT_OFF:
                setRepeatMode(RepeatMode.REPEAT_ALL);
                break;
            case REPEAT_ALL:
                setRepeatMode(RepeatMode.REPEAT_ONE);
                boolean shuffle = isShuffle();
                if (shuffle) {
                    setShuffle(false);
                }
                break;
            case REPEAT_ONE:
                setRepeatMode(RepeatMode.REPEAT_OFF);
                break;
            default:
                break;
        }
    }

    protected RepeatMode getRepeatMode() {
        return (repeatMode != null ? repeatMode : RepeatMode.REPEAT_OFF);
    }

    /**
     * The media service and error details are ignored; every error goes through
     * startPlayback(false, zone).
     */
    @Override
    public void onError(ZoneLayout zone, PlayerTypes.MusicService mediaService, PlaybackConstants.MediaError mediaError) {
        startPlayback(false, zone);
    }

    /**
     * Always returns true. With addAsListener set, it only registers this object with
     * PlayerManager for the zone. Otherwise it clears playback when this source is active; in the
     * other case it runs playNext on a new thread, and that thread clears playback when playNext
     * returns false.
     */
    private boolean startPlayback(boolean addAsListener, final ZoneLayout zone) {
        if(!addAsListener) {
            if(mediaSource == PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA) {
                clearPlayback();
            }else {
                Thread backgroundAlbumCopy = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean result = playNext(false, zone);
                        if(!result) {
                            clearPlayback();
                        }
                    }
                });
                backgroundAlbumCopy.start();
            }
        }else {
            PlayerManager.getInstance().addCallback(this, zone);
        }

        return true;
    }

    private void resetRetries() {
        retryCount = 0;
    }

    private void incrementRetries() {
        retryCount++;
    }

    /**
     * Because incrementRetries runs before this check, failures one to nine retry and the tenth
     * stops. At that point startPlayback(false) runs, which clears playback when this source is
     * active.
     */
    private boolean shouldRetry(ZoneLayout zone) {
        boolean result = false;
        if (retryCount < 10) {
            result = true;
        }
        else{
            startPlayback(false, zone);
        }
        return result;
    }

    /**
     * Passes all-null metadata to loadTrack for the zone, then empties the queue in place (the
     * same list getQueue returned) and forgets the current track; currentIndex is left unchanged.
     */
    private void clearPlayback() {
        PlayerManager.getInstance().loadTrack(null, null, null, null, null, mediaSource, zone == null ? ZoneLayout.ZONE_0 : zone);

        if(queue != null) {
            queue.clear();
        }

        setCurrentTrack(null);
    }

    protected void setCurrentTrack(GooglePlayTrack track) {
        currentTrack = track;
    }

    protected GooglePlayTrack getCurrentTrack() {
        return currentTrack;
    }

    /**
     * Matches only when both lists have the same length and the same track ids in the same order,
     * compared case-insensitively.
     */
    private boolean isSameQueue(List<GooglePlayTrack> playerTracks) {
        if (queue != null && playerTracks != null && queue.size() == playerTracks.size()) {
            for (int x = 0; x < queue.size(); x++) {
                if (!queue.get(x).getTrackID().equalsIgnoreCase(playerTracks.get(x).getTrackID())) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns NO_ERROR without playing anything for a null or empty list. Otherwise it tries
     * tracks in order and, on the first success, records the source, index, track, queue, shuffle
     * state, playing flag and zone.
     */
    protected PlayerTypes.PlayerError playQueue(List<GooglePlayTrack> tracks, boolean shuffle, ZoneLayout zone) {
        PlayerTypes.PlayerError result = PlayerTypes.PlayerError.NO_ERROR;

        if(tracks != null && !tracks.isEmpty()) {
            // The cast means the argument must be an ArrayList; the clone keeps the shuffle from
            // touching the caller's list.
            List<GooglePlayTrack> playerTracks = (List<GooglePlayTrack>)((ArrayList)tracks).clone();

            if (shuffle) {
                Collections.shuffle(playerTracks);
            }

            String url;
            int x = 0;
            //Tries the tracks in order until one plays, at most 10 attempts
            do {
                GooglePlayTrack playerTrack = playerTracks.get(x);
                String name = playerTrack.getTrackName();
                String album = playerTrack.getAlbumNameForCurrentTrack();
                String artist = playerTrack.getArtistNameForCurrentTrack();
                url = null;

                try {
                    url = api.getPlaybackUrl(playerTrack.getTrackID());
                } catch (GooglePlayMusicException gpe) {
                    // Stops the whole loop with INVALID_METADATA. Any other api exception leaves
                    // url null, so playUrl returns INVALID_URL and the loop moves on.
                    if(gpe.getErrorEnum() == GooglePlayErrorType.NO_REGISTERED_DEVICES_ID) {
                        return PlayerTypes.PlayerError.INVALID_METADATA;
                    }
                } catch (Exception e) {
                    result = PlayerTypes.PlayerError.INVALID_URL;
                    // continue in a do-while jumps to the while condition, so the count and size
                    // limits still apply after this increment.
                    ++x;
                    continue;
                }

                result = playUrl(url, name, artist, album, playerTrack.getAlbumArtUrl(), PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA, zone);
                if (result == PlayerTypes.PlayerError.NO_ERROR) {
                    mediaSource = PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA;

                    resetRetries();
                    setCurrentIndex(x);
                    setCurrentTrack(playerTrack);
                    setQueue((ArrayList<GooglePlayTrack>) playerTracks);

                    if (shuffle) {
                        setShuffle(shuffle);
                    }
                    setPlaying(true);
                    setZone(zone);
                    return result;
                }

                ++x;
            } while (result != PlayerTypes.PlayerError.NO_ERROR && x < playerTracks.size() && x < 10);
        }

        return result;
    }

    /**
     * Returns NO_ERROR with no change when the track or the list is null. If the same track is
     * already active or prepared from this source, it only adopts the new list as the queue (when
     * the list differs) without reloading. A failed load returns its error and leaves the queue
     * untouched.
     */
    protected PlayerTypes.PlayerError playTrack(GooglePlayTrack track, List<GooglePlayTrack> tracks, ZoneLayout zone) {
        PlayerTypes.PlayerError result = PlayerTypes.PlayerError.NO_ERROR;

        if(track != null && tracks != null) {
            if (currentTrack != null && currentTrack.getTrackID().equalsIgnoreCase(track.getTrackID()) && (PlayerManager.getInstance().isActive(zone) || PlayerManager.getInstance().isPrepared(zone)) && PlayerManager.getInstance().getMediaType(zone) == PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA) {
                if (!isSameQueue(tracks)) {
                    // indexOf uses the track's equals and gives -1 when the track is absent, which
                    // then becomes currentIndex.
                    int indexOf = tracks.indexOf(track);
                    setQueue((ArrayList<GooglePlayTrack>)tracks);
                    setCurrentIndex(indexOf);
                }
            } else {
                int index = tracks.indexOf(track);

                String name = track.getTrackName();
                String album = track.getAlbumNameForCurrentTrack();
                String artist = track.getArtistNameForCurrentTrack();
                String url = null;

                try {
                    url = api.getPlaybackUrl(track.getTrackID());
                } catch (GooglePlayMusicException gpe) {
                    // Any other GooglePlayMusicException leaves url null, so playUrl below returns
                    // INVALID_URL.
                    if(gpe.getErrorEnum() == GooglePlayErrorType.NO_REGISTERED_DEVICES_ID) {
                        return PlayerTypes.PlayerError.INVALID_METADATA;
                    }
                } catch (Exception e) {
                    result = PlayerTypes.PlayerError.INVALID_URL;
                    return result;
                }

                result = playUrl(url, name, artist, album, track.getAlbumArtUrl(), PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA, zone);
                if (result == PlayerTypes.PlayerError.NO_ERROR) {
                    mediaSource = PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA;

                    resetRetries();
                    setCurrentTrack(track);
                    boolean shuffle = false;
                    // Reshuffles only when shuffle is on and the new list differs from the current
                    // queue by List.equals; picking again from the same list keeps its existing
                    // shuffled order.
                    if (isShuffle() && (queue == null || queue.isEmpty() || !tracks.equals(queue))) {
                        shuffle = true;
                    }
                    setQueue((ArrayList<GooglePlayTrack>)tracks);
                    setCurrentIndex(index);
                    if (shuffle) {
                        setShuffle(shuffle);
                    }
                    setPlaying(true);
                    setZone(zone);
                }
            }
        }

        return result;
    }

    PlayerTypes.PlayerError playUrl(String streamUrl, String trackTitle, String artistName, String albumName, String artworkURL, PlayerTypes.MusicService mediaType, ZoneLayout zone) {
        setPlaying(false);
        PlayerTypes.PlayerError result;
        if(streamUrl == null) {
            result = PlayerTypes.PlayerError.INVALID_URL;
        }
        else{
            if (streamUrl.startsWith("mms://") || streamUrl.startsWith("http://") || streamUrl.startsWith("https://") || streamUrl.startsWith("mmsh://") || streamUrl.startsWith("rtsp://")) {
                if (streamUrl.startsWith("http://") || streamUrl.startsWith("https://")) {
                    try {
                        URL url = new URL(streamUrl);
                        streamUrl = url.toExternalForm();
                    } catch (MalformedURLException e) {
                        result = PlayerTypes.PlayerError.INVALID_URL;
                        return result;
                    }
                }

                result = PlayerManager.getInstance().loadTrack(streamUrl, trackTitle, artistName, albumName, artworkURL, mediaType, zone);
                if (result == PlayerTypes.PlayerError.NO_ERROR) {
                    resetRetries();
                    setPlaying(true);
                    result = PlayerTypes.PlayerError.NO_ERROR;
                }
            } else {
                result = PlayerTypes.PlayerError.INVALID_URL;
            }
        }

        return result;
    }

    private void setZone(ZoneLayout zone) {
        this.zone = zone;
    }

    /**
     * An index past the end falls back to the first track; for example, index 5 in a queue of 3
     * returns the track at 0. A negative index or an empty queue throws from List.get.
     */
    protected GooglePlayTrack getTrackAt(int index) {
        return index < queue.size() ? queue.get(index) : queue.get(0);
    }

    /**
     * With a queue of 4 and currentIndex 3: REPEAT_ALL plays index 0; REPEAT_ONE replays index 3,
     * even on a manual skip; with no repeat, shuffle or a manual skip wraps to 0; otherwise
     * currentIndex becomes -1 and the call returns false.
     */
    protected boolean playNext(boolean manualSkip, ZoneLayout zone) {
        boolean result = false;

        if (mediaSource == PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA && queue != null) {
            int index;
            if (getCurrentIndex() + 1 >= queue.size() && getRepeatMode() == RepeatMode.REPEAT_ALL) {
                this.setCurrentTrack(this.getTrackAt(0));
                result = this.playIndex(0, zone);
            } else if (getRepeatMode() == RepeatMode.REPEAT_ONE) {
                this.setCurrentTrack(this.getTrackAt(this.getCurrentIndex()));
                result = playIndex(getCurrentIndex(), zone);
            } else {
                index = this.getCurrentIndex() + 1;
                if (index >= queue.size()) {
                    boolean shuffle = this.isShuffle();
                    if (shuffle || manualSkip) {
                        index = 0;
                    } else {
                        setCurrentIndex(-1);
                        index = -1;
                    }
                }

                if(index > -1) {
                    result = this.playIndex(index, zone);
                }
            }
        }

        return result;
    }

    /**
     * Only for this source with a queue. A forward request restarts at index 0, but currentIndex
     * is set to 0 even when mediaSource blocks playback. A backward request calls playPrevious
     * without a manual skip, which replays the current index.
     */
    protected boolean playFromSource(PlayerTypes.MusicService source, ZoneLayout zone, boolean playNext) {
        boolean result = false;
        if (source == PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA && queue != null) {
            if (playNext) {
                setCurrentIndex(0);
                result = mediaSource == PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA && playIndex(0, zone);
            } else {
                result = playPrevious(false, zone);
            }
        }

        return result;
    }

    /**
     * currentIndex is set before loading, so a failed track still moves the position, and the
     * retry through playNext continues from it. Each retry adds a nested call, up to the
     * ten-failure limit. Exceptions do not count as retries and just return false.
     */
    private boolean playIndex(int index, ZoneLayout zone) {
        this.setCurrentIndex(index);
        GooglePlayTrack track = this.getTrackAt(index);
        String url = null;

        try {
            String name = track.getTrackName();
            String album = track.getAlbumNameForCurrentTrack();
            String artist = track.getArtistNameForCurrentTrack();
            url = api.getPlaybackUrl(track.getTrackID());

            PlayerTypes.PlayerError status = playUrl(url, name, artist, album, track.getAlbumArtUrl(), mediaSource, zone);
            if (status == PlayerTypes.PlayerError.NO_ERROR) {
                setCurrentTrack(track);
                return true;
            } else {
                incrementRetries();
                if (shouldRetry(zone)) {
                    return playNext(false, zone);
                }
            }
        } catch (GooglePlayMusicException gpe) {
            // On a timeout it sends command 9932683 to the zone and reports no internet; other api
            // errors fall through to return false.
            if(gpe.getErrorEnum() == GooglePlayErrorType.CONNECTION_TIMEOUT) {
                PlayerManager.getInstance().invokeCommand(zone, 9932683, new Object[]{});
                PlayFiController.getInstance().reportNoInternet();
            }
        } catch (Exception e) {
            GooglePlayMusicLog.logException(logTag, logPrefix + "Caught Exception playing next track", e);
        }

        return false;
    }

    /**
     * --index runs only on a manual skip, because && short-circuits: a manual skip from index 0 in
     * a queue of 5 goes to 4, while a non-manual call replays the current index.
     */
    protected boolean playPrevious(boolean manualSkip, ZoneLayout zone) {
        boolean result = false;

        if (mediaSource == PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA && queue != null) {
            int index = getCurrentIndex();
            if (manualSkip && --index < 0) {
                index = queue.size() - 1;
            }
            result = playTrackAt(index, zone);
        }

        return result;
    }

    /**
     * Same flow as playIndex, but each retry goes through playPrevious(true), so repeated failures
     * walk backward through the queue and wrap at the start.
     */
    private boolean playTrackAt(int index, ZoneLayout zone) {
        this.setCurrentIndex(index);
        GooglePlayTrack track = this.getTrackAt(index);
        String url = null;
        try {
            String name = track.getTrackName();
            String album = track.getAlbumNameForCurrentTrack();
            String artist = track.getArtistNameForCurrentTrack();
            url = api.getPlaybackUrl(track.getTrackID());
            PlayerTypes.PlayerError status = playUrl(url, name, artist, album, track.getAlbumArtUrl(), mediaSource, zone);
            if (status == PlayerTypes.PlayerError.NO_ERROR) {
                setCurrentTrack(track);
                return true;
            }

            incrementRetries();
            if (shouldRetry(zone)) {
                // Retries with a manual skip so the index moves back one step on each failure
                // instead of reloading the same track.
                return playPrevious(true, zone);
            }
        } catch (GooglePlayMusicException gpe) {
            if(gpe.getErrorEnum() == GooglePlayErrorType.CONNECTION_TIMEOUT) {
                PlayerManager.getInstance().invokeCommand(zone, 9932683, new Object[]{});
                PlayFiController.getInstance().reportNoInternet();
            }
        } catch (Exception e) {
            GooglePlayMusicLog.logException(logTag, logPrefix + "Caught Exception playing previous track", e);
        }

        return false;
    }

    /**
     * A no-op while no queue exists (before the first play, or after logout or clearState);
     * appends to the end without changing currentIndex.
     */
    protected void addToQueue(GooglePlayTrack track) {
        if (queue != null && track != null) {
            queue.add(track);
        }
    }

    protected void addAllToQueue(List<GooglePlayTrack> tracks) {
        if (queue != null && tracks != null && !tracks.isEmpty()) {
            queue.addAll(tracks);
        }
    }

    /**
     * Only the upper bound is checked, so callers must pass non-negative positions; the track is
     * removed first and then inserted at newPosition in the shortened list.
     */
    protected boolean moveTrack(int oldPosition, int newPosition) {
        boolean result = false;
        // Example: queue [A,B,C,D] with B current at 1; moving 0 to 2 gives [B,C,A,D], and the
        // between-case decrements currentIndex to 0, so it still points at B.
        if (queue != null && oldPosition <= queue.size() - 1 && newPosition <= queue.size() - 1) {
            GooglePlayTrack track = queue.remove(oldPosition);
            queue.add(newPosition, track);

            ZoneLayout zone;
            if(this.zone == null) {
                zone = PlayFiController.getInstance().getZone();
            }else {
                zone = this.zone;
            }

            //Keep the current index on the playing track when the move affects its position
            if(currentTrack != null && (PlayerManager.getInstance().isActive(zone) || PlayerManager.getInstance().isPrepared(zone)) && PlayerManager.getInstance().getMediaType(zone) == PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA && !(currentIndex < oldPosition && currentIndex < newPosition) && !(currentIndex > oldPosition && currentIndex > newPosition)) {
                if (currentIndex == oldPosition) {
                    currentIndex = newPosition;
                }
                else if (currentIndex == newPosition) {
                    if (oldPosition < currentIndex) {
                        currentIndex--;
                    }
                    else {
                        currentIndex++;
                    }
                }
                else if (oldPosition < currentIndex && currentIndex < newPosition) {
                    currentIndex--;
                }
                else if (oldPosition > currentIndex && currentIndex > newPosition) {
                    currentIndex++;
                }
            }

            result = true;
        }
        return result;
    }

    protected boolean removeFromQueue(int index) {
        boolean result = false;
        if (queue != null && !queue.isEmpty() && index < queue.size() && index >= 0 && queue.remove(index) != null) {
            if (queue.isEmpty()) {
                // Removing the last track sends command 9932683 and forgets the current track, but
                // leaves currentIndex unchanged.
                PlayerManager.getInstance().invokeCommand(zone == null ? PlayFiController.getInstance().getZone() : zone, 9932683, new Object[]{});
                setCurrentTrack(null);
            } else if (index < currentIndex) {
                // Example: queue [A,B,C] with currentIndex 1; removing index 1 leaves [A,C] and
                // currentIndex 0, so the next playNext plays C at index 1.
                currentIndex--;
            } else if (index == currentIndex) {
                currentIndex--;
                PlayerManager.getInstance().resumePlayback(zone == null ? PlayFiController.getInstance().getZone() : zone);
            }

            result = true;
        }

        return result;
    }

    protected void clearQueue() {
        if (queue != null) {
            // Sends command 9932683 before emptying the list in place; currentIndex is left
            // unchanged.
            PlayerManager.getInstance().invokeCommand(zone == null ? PlayFiController.getInstance().getZone() : zone, 9932683, new Object[]{});

            queue.clear();
            setCurrentTrack(null);
        }
    }

    protected boolean isLibraryReady() {
        return api.isLibraryReady();
    }

    //Releases the context and all playback state
    void release() {
        try {
            // Setting context to null makes the next start rerun the first-time setup, including
            // reading the credentials and logging in again; authToken, mediaSource and zone are
            // kept.
            context = null;
            queue = null;
            currentTrack = null;
            repeatMode = null;
            playedIndices = null;

            api.clearLibrary();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    //Clears playback state but keeps the context
    protected void clearState() {
        try {
            // Unlike release, this keeps the context and the api library; mediaSource stays set,
            // so playNext and playPrevious just return false until a new queue is played.
            queue = null;
            currentTrack = null;
            repeatMode = null;
            playedIndices = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    /**
     * Holding the instance in a nested class delays its construction until getInstance first
     * touches SingletonHolder.
     */
    protected static class SingletonHolder {
        private static final GooglePlayMusicSingleton INSTANCE = new GooglePlayMusicSingleton();
    }
}

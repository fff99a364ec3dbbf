/*
 * Holds one process-wide QQMusic playback state (track list, position, shuffle order, repeat mode,
 * error count and a list of song ids used for favorite checks) and drives the shared PlayerManager
 * for a speaker zone. Catalog, account and favorite calls are passed to a LibraryCore that
 * initialize creates, so initialize must run before any method that touches playback. playAt
 * starts a list at a given position, fetching missing track details first; playNext and skip then
 * move through the list, in shuffle order when shuffling, and each successful load ends in
 * playTrack, which registers this object as the player's error listener. Player errors and
 * repeated load failures lead to scheduleRetry, which tries playNext on a new thread and clears
 * playback if that fails. Navigation runs under a private lock object, while listener and
 * repeat-mode updates synchronize on the instance.
 */
package com.solrovia.playfi.sdk.playback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.ErrorListener;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Implements ErrorListener so that, once playTrack has registered it with PlayerManager, player
 * errors arrive in onError and trigger a background retry.
 */
class QQMusicSingleton implements ErrorListener {

    /**
     * Passed to LibraryCore on creation and read by getSessionKey and getSessionSecret.
     */
    private Session session;
    protected LibraryCore playback;
    /**
     * Song ids checked by isFavorite; refilled by applyPlaylist and kept in step with addFavorite
     * and removeFavorite after each successful server call.
     */
    private ArrayList<String> trackIds;
    private HashMap<String, String> extraParams;
    /**
     * The current play list; position and every shuffleOrder entry index into this array.
     */
    private Song[] tracks;
    /**
     * Written by setActive after each load attempt in tryLoadTrack: true on success, false on
     * failure or exception.
     */
    private boolean playing = false;
    private boolean shuffling = false;
    /**
     * Cursor into shuffleOrder, not into tracks; regenerateShuffle resets it to 0, where the
     * current track sits.
     */
    private int shuffleIndex;
    /**
     * A permutation of track indices whose first entry is the position that was current when it
     * was built.
     */
    private ArrayList<Integer> shuffleOrder;

    private RepeatMode repeatMode;
    /**
     * Index into tracks; resumeIfNeeded sets it to -1 so the next non-shuffle playNext lands on 0.
     */
    private int position;
    private Song currentTrack;
    /**
     * One-shot listener: fired and cleared by playAt on a successful load, by reset, or by
     * cancelTask.
     */
    private UpdateListener pendingTask;
    private Filter listener;

    private static String logTag = "sdk.qqmusic";
    private static String logPrefix = "PlayFiQQMusicSingleton - ";

    /**
     * Guards track navigation in playNext, skip, release and setShuffle; Java monitors are
     * reentrant, so the recursive retries in playNext and skip can take it again on the same
     * thread.
     */
    private final Object lock = new Object();

    private Album2 stats;
    private Context context;
    /**
     * Bound to the main looper so notifyListener delivers onUpdate on the main thread whatever
     * thread calls release.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Load failures since the last successful load; canRetry and the background retry compare it
     * against 10.
     */
    private int errorCount;

    /**
     * Returns the instance held by Holder, which the JVM creates when Holder is first loaded.
     */
    static synchronized QQMusicSingleton getInstance() {
        return Holder.instance;
    }

    QQMusicSingleton() {
        session = new Session();
        trackIds = new ArrayList<>();
        stats = new Album2();
    }

    /**
     * Reports an analytics entry event with the caller's package name and the connected device
     * count, then sets up playback for the current zone.
     */
    void initialize(Context context) {

        ActivityTracker.log("QQMusic SDK", "initialize() reporting QQMusic entry ");
        PlayFiController.getInstance()
                .trackAnalyticsEvent("QQMusic", "entry", context != null ? context.getPackageName() : null, PlayFiController.getInstance().numberOfConnectedDevices(PlayFiController.getInstance().getZone()));

        // Only the first call after construction or reset keeps the context and builds
        // LibraryCore; later calls reuse the existing one.
        if (this.context == null) {
            this.context = context;
            playback = new LibraryCore(session, context);
        }
        // Runs on every call, so the zone's player receives command 3917399 with the
        // PlaybackFacade instance each time.
        sendCommand(PlayFiController.getInstance().getZone());
        if (extraParams == null) {
            extraParams = new HashMap<>();
        }
    }

    protected void sendCommand(SpeakerEnums.ZoneLayout zone) {
        PlayerManager.getInstance().invokeCommand(zone, 3917399, new Object[]{PlaybackFacade.getInstance()});
    }

    /**
     * Requires initialize to have run, since playback is null until then; the same holds for every
     * method that uses playback.
     */
    void addCallback(Observer observer) {
        playback.addObserver(observer);
    }

    void removeCallback(Observer observer) {
        playback.removeObserver(observer);
    }

    void launchActivity(Activity imp, int reqCode) {
        playback.launchActivity(imp, reqCode);
    }

    /**
     * Closes the library, and when the current track has been downloaded or has a local path,
     * posts an update to the listener and sends command 391800 to the zone's player.
     */
    void release() {
        synchronized (lock) {
            playback.close();
            if (hasPlayableTrack()) {
                notifyListener();
                PlayerManager.getInstance().invokeCommand((PlayFiController.getInstance().getZone() == null ? PlayFiController.getInstance().getZone() : PlayFiController.getInstance().getZone()), 391800, new Object[0]);
            }

            // The favorite id list is emptied under the same lock, so isFavorite reports false for
            // every id until it is refilled.
            if (trackIds != null) {
                trackIds.clear();
            }
        }
    }

    /**
     * Loads channels asynchronously; when they arrive their songs replace the favorite id list
     * through applyPlaylist.
     */
    void registerCallback() {
        playback.loadChannels(new Channel() {
            @Override
            public void onChannelsLoaded(Item2 favorites) {
                applyPlaylist(favorites);
            }
        });
    }

    /**
     * Replaces the favorite id list in place; a null item or a null song list leaves it empty, and
     * null songs are skipped.
     */
    protected void applyPlaylist(Item2 item) {
        if (trackIds == null) {
            trackIds = new ArrayList<>();
        } else {
            trackIds.clear();
        }

        if (item != null && item.getSongs() != null) {
            for (Song song : item.getSongs()) {
                if (song != null) {
                    trackIds.add(song.getId());
                }
            }
        }
    }

    Station2 findStation(int count, int genreId, int terrainId, int page, int size,int generalType,String appId) throws QQMusicException {
        return playback.findStation(count, genreId, terrainId, page, size, generalType, appId);
    }

    Item2 findItem(String keyword, int count, int size) throws QQMusicException {
        // Fills the favorite id list lazily before searching, only when it is empty and an account
        // is signed in, so isFavorite has data to check against.
        if (trackIds != null && trackIds.isEmpty() && playback.getAccount() != null) {
            Item2 item = getItem(201);
            if (item != null) {
                applyPlaylist(item);
            }
        }
        return (playback.findItem(keyword, count, size));
    }

    protected Song fetchTrack(String songId) throws QQMusicException {
        return (playback.fetchTrackDetails(songId));
    }

    Item2 findItemById(int channelId, int count, int size) throws QQMusicException {
        if (trackIds != null && trackIds.isEmpty() && playback.getAccount() != null) {
            Item2 item = getItem(201);
            if (item != null) {
                applyPlaylist(item);
            }
        }
        return (playback.findItemById(channelId, count, size));
    }

    Item2 findItemByName(String name, int gl, int count, int size) throws QQMusicException {
        return (playback.findItemByName(name, gl, count, size));
    }

    protected ServiceInfo fetchUser() throws QQMusicException {
        return (playback.getServiceInfo());
    }

    /**
     * Fetching item 201 also replaces the favorite id list with its songs; other item numbers
     * leave the list unchanged.
     */
    protected Item2 getItem(int item) throws QQMusicException {
        Item2 musicItem = playback.getItem(item);
        if (item == 201) {
            applyPlaylist(musicItem);
        }
        return musicItem;
    }


    /**
     * The server is contacted only when the id is not already in the local list, so a duplicate
     * returns false without a call; the local list grows only after the server reports success.
     */
    protected boolean addFavorite(String songId) throws QQMusicException {
        boolean isAdded = false;
        if (!isFavorite(songId) && playback.addFavorite(songId)) {
            trackIds.add(songId);
            isAdded = true;
        }
        return isAdded;
    }

    /**
     * Mirrors addFavorite: only ids already in the local list are sent for removal, and the local
     * copy shrinks only after the server reports success.
     */
    protected boolean removeFavorite(String songId) throws QQMusicException {
        boolean isRemoved = false;
        if (isFavorite(songId) && playback.removeFavorite(songId)) {
            trackIds.remove(songId);
            isRemoved = true;
        }
        return isRemoved;
    }

    protected boolean isFavorite(String songId) {
        return (songId != null && trackIds.contains(songId));
    }

    /**
     * Fetches full details only when the track at position lacks a cover URL or album or is not
     * marked detailed, then copies them onto the song already in the array, so later calls for
     * that position skip the network.
     */
    protected void fillTrackDetails(int position, SpeakerEnums.ZoneLayout zone) throws QQMusicException {
        if (getTrackAt(position).getCoverUrl() == null || getTrackAt(position).getAlbum() == null || !getTrackAt(position).isDetailed()) {
            Song track = new Song();
            try {
                track = playback.fetchTrackDetails(getTrackAt(position).getId());
            } catch (QQMusicException e) {
                e.printStackTrace();
                // On a connection timeout the zone's player receives command 391800 and the
                // controller is told there is no internet before the exception is passed on.
                if (e.getResult() == OperationResult.CONNECTION_TIMEOUT) {
                    PlayerManager.getInstance().invokeCommand(zone, 391800, new Object[0]);
                    PlayFiController.getInstance().reportNoInternet();
                }
                // Rethrowing lets playNext and skip return false through their catch blocks
                // instead of loading a track with no URL.
                throw e;
            }
            getTrackAt(position).setCoverUrl(track.getCoverUrl());
            getTrackAt(position).setAlbum(track.getAlbum());
            getTrackAt(position).setAlbumId(track.getAlbumId());
            getTrackAt(position).setUrl(track.getUrl());
            getTrackAt(position).setArtistId(track.getArtistId());
            getTrackAt(position).setDetailed(track.isDetailed());
            getTrackAt(position).setThumbnail(track.getThumbnail());
            // The downloaded flag is only ever raised here, never cleared by a fresh fetch.
            if(track.isDownloaded()){
                getTrackAt(position).setDownloaded(track.isDownloaded());
            }
        }

    }

    Song[] getTracks() {
        return tracks;
    }


    /**
     * Replacing the list while shuffling rebuilds the shuffle order around the current position,
     * so the old order never points past a shorter array.
     */
    void setTracks(Song[] tracks) {
        this.tracks = tracks;

        if (this.tracks != null && isShuffle()) {
            regenerateShuffle();
        }
    }

    /**
     * Builds a new array rather than growing the old one; for example 3 existing songs plus 2 new
     * ones give a 5-song array, and shuffling restarts from the current position.
     */
    protected void appendTracks(Song[] tracks) {
        if (tracks != null) {
            List<Song> newList = new ArrayList<>();
            if (this.tracks != null)
                newList.addAll(Arrays.asList(this.tracks));
            newList.addAll(Arrays.asList(tracks));
            this.tracks = newList.toArray(new Song[newList.size()]);
            if (isShuffle()) {
                regenerateShuffle();
            }
        }
    }

    /**
     * Only records the track and registers for errors; the actual load has already been done by
     * the caller through loadTrack or tryLoadTrack.
     */
    void playTrack(final Song track, final SpeakerEnums.ZoneLayout zone) {
        if (PlayerManager.getInstance().getMediaType(zone) == PlayerTypes.MusicService.QQMUSIC_MEDIA && track == null) {
            PlayerManager.getInstance().invokeCommand(zone, 391800, new Object[0]);
        }
        currentTrack = track;
        // With reset true scheduleRetry only adds this object as the zone's error callback; no
        // thread is started.
        scheduleRetry(true, zone);
    }

    Song getCurrentTrack() {
        return currentTrack;
    }

    int getPosition() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }

    /**
     * Returns null when there is no list or pos is at or past the end, so callers that dereference
     * the result rely on pos being valid.
     */
    private Song getTrackAt(int pos) {
        return (tracks != null && pos < tracks.length ? tracks[pos] : null);
    }

    /**
     * A null URL is reported as INVALID_URL without asking the player; a successful load clears
     * the error count.
     */
    PlayerTypes.PlayerError loadTrack(String url, String title, String album, String albumId, String artistId, PlayerTypes.MusicService type, SpeakerEnums.ZoneLayout zone) {
        PlayerTypes.PlayerError error;
        if (url == null) {
            error = PlayerTypes.PlayerError.INVALID_URL;
        } else {
            error = PlayerManager.getInstance().loadTrack(url, title, album, albumId, artistId, type, zone);
            if (error == PlayerTypes.PlayerError.NO_ERROR) {
                resetErrors();
                error = PlayerTypes.PlayerError.NO_ERROR;
            }
        }
        return error;
    }

    /**
     * Same load as loadTrack, but any exception from the player is caught and reported as false,
     * and the outcome is recorded through setActive.
     */
    boolean tryLoadTrack(String url, String title, String album, String albumId, String artistId, PlayerTypes.MusicService type,SpeakerEnums.ZoneLayout zone) {
        try {
            if (PlayerManager.getInstance().loadTrack(url, title, album, albumId, artistId, type, zone) == PlayerTypes.PlayerError.NO_ERROR) {
                resetErrors();
                setActive(true);
                return true;
            } else {
                setActive(false);
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            setActive(false);
            return false;
        }
    }

    /**
     * Moves to the next track and loads it; returns false when not signed in while a local or
     * downloaded track is current, when a non-repeating list is exhausted, or when fetching
     * details fails.
     */
    boolean playNext(SpeakerEnums.ZoneLayout zone) {
        synchronized (lock) {
            // A track that has been downloaded or has a local path counts as playable, and such a
            // session is not advanced unless signed in.
            if (hasPlayableTrack() && !isLoggedIn()) {
                return false;
            }
            try {
                setActive(false);
                if (isShuffle()) {
                    // Example with 4 tracks: at shuffle index 3, 3 + 1 >= 4 rebuilds the order
                    // with the current track first, so the next lookup picks a new track at
                    // shuffle index 1.
                    if (currentShuffleIndex() + 1 >= tracks.length) {
                        regenerateShuffle();
                    }
                    final int newPosition = nextShuffleIndex();
                    fillTrackDetails(newPosition, zone);
                    setPosition(newPosition);
                    if (tryLoadTrack(getTrackAt(newPosition).getUrl(), getTrackAt(newPosition).getName(), getTrackAt(newPosition).getArtist(), getTrackAt(newPosition).getAlbum(),
                            getTrackAt(newPosition).getCoverUrl(), PlayerTypes.MusicService.QQMUSIC_MEDIA, zone)) {
                        playTrack(getTrackAt(newPosition), zone);
                    } else {
                        incrementErrors();
                        // Each failed load counts one error and recurses; canRetry stops the chain
                        // after 10 consecutive failures.
                        if (canRetry(zone)) {
                            playNext(zone);
                        }
                    }
                } else {
                    // Past the last track with REPEAT_ALL the list wraps to position 0; this
                    // branch does not count errors or retry if the load fails.
                    if (getPosition() + 1 >= tracks.length && getRepeatMode() == RepeatMode.REPEAT_ALL) {
                        playTrack(getTrackAt(0), zone);
                        final int newPositon = 0;
                        setPosition(newPositon);
                        fillTrackDetails(newPositon, zone);
                        tryLoadTrack(getTrackAt(newPositon).getUrl(), getTrackAt(newPositon).getName(), getTrackAt(newPositon).getArtist(), getTrackAt(newPositon).getAlbum(),
                                getTrackAt(newPositon).getCoverUrl(), PlayerTypes.MusicService.QQMUSIC_MEDIA, zone);
                    } else if (getRepeatMode() == RepeatMode.REPEAT_ONE) {
                        // REPEAT_ONE reloads the same position instead of advancing.
                        playTrack(getTrackAt(getPosition()), zone);
                        final int newPositon = getPosition();
                        setPosition(newPositon);
                        fillTrackDetails(newPositon, zone);
                        tryLoadTrack(getTrackAt(newPositon).getUrl(), getTrackAt(newPositon).getName(), getTrackAt(newPositon).getArtist(), getTrackAt(newPositon).getAlbum(),
                                getTrackAt(newPositon).getCoverUrl(), PlayerTypes.MusicService.QQMUSIC_MEDIA, zone);
                    } else {
                        // Example with 5 tracks at position 3: the new position is 4 and loads;
                        // from position 4, 5 is not below 5, so the method returns false.
                        final int newPositon = getPosition() + 1;
                        if (newPositon < getTracks().length) {
                            setPosition(newPositon);
                            fillTrackDetails(newPositon, zone);
                            if (tryLoadTrack(getTrackAt(newPositon).getUrl(), getTrackAt(newPositon).getName(), getTrackAt(newPositon).getArtist(), getTrackAt(newPositon).getAlbum(),
                                    getTrackAt(newPositon).getCoverUrl(), PlayerTypes.MusicService.QQMUSIC_MEDIA, zone)) {
                                playTrack(getTrackAt(newPositon), zone);
                            } else {
                                incrementErrors();
                                if (canRetry(zone)) {
                                    playNext(zone);
                                }

                            }
                        } else {
                            return false;
                        }
                    }
                }
            } catch (QQMusicException ex) {

                // Detail fetch failures surface here; position may already have moved to the track
                // that failed.
                ex.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Moves back one track when backward is true, wrapping from the first to the last; with
     * backward false the current position is loaded again.
     */
    boolean skip(boolean backward, SpeakerEnums.ZoneLayout zone) {
        synchronized (lock) {
            if (hasPlayableTrack() && !isLoggedIn()) {
                return false;
            }
            try {
                if (!isShuffle()) {
                    int pos = getPosition();
                    // Example with 6 tracks at position 0: pos becomes -1, so it wraps to 5.
                    if (backward && (--pos < 0)) {
                        pos = getTracks().length - 1;
                    }
                    setPosition(pos);
                    fillTrackDetails(pos, zone);
                    if (tryLoadTrack(getTrackAt(pos).getUrl(), getTrackAt(pos).getName(), getTrackAt(pos).getArtist(), getTrackAt(pos).getAlbum(),
                            getTrackAt(pos).getCoverUrl(), PlayerTypes.MusicService.QQMUSIC_MEDIA, zone)) {
                        playTrack(getTrackAt(pos), zone);
                        return true;
                    } else {
                        incrementErrors();
                        if (canRetry(zone)) {
                            // Retries always step backward, whatever direction started the skip,
                            // and return false even if a later retry succeeds.
                            skip(true, zone);
                        }
                        return false;
                    }
                } else {
                    // In shuffle mode the step back follows the shuffle order; backward is not
                    // consulted here.
                    int pos = previousShuffleIndex();
                    // Any shuffle entry outside the array falls back to the last track.
                    if (pos < 0 || pos >= getTracks().length) {
                        pos = getTracks().length - 1;
                    }
                    setPosition(pos);
                    fillTrackDetails(pos, zone);
                    if (!tryLoadTrack(getTrackAt(pos).getUrl(), getTrackAt(pos).getName(), getTrackAt(pos).getArtist(), getTrackAt(pos).getAlbum(),
                            getTrackAt(pos).getCoverUrl(), PlayerTypes.MusicService.QQMUSIC_MEDIA, zone)) {
                        incrementErrors();
                        if (canRetry(zone)) {
                            skip(true, zone);
                        }
                        return false;
                    } else {
                        playTrack(getTrackAt(pos), zone);
                    }
                }
            } catch (QQMusicException ex) {

                ex.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * True when the current track has been downloaded or has a local path; this gates navigation
     * on the sign-in check and decides whether release notifies the listener.
     */
    private boolean hasPlayableTrack() {
        return (currentTrack != null && (currentTrack.isDownloaded() || currentTrack.getLocalPath() != null));
    }

    /**
     * Two lists match only if both exist, have equal length and hold the same song ids in the same
     * order, compared without regard to case.
     */
    private boolean isSamePlaylist(Song[] tracks) {
        boolean bIsSame = false;
        if (null != getTracks() && null != tracks && getTracks().length == tracks.length) {
            for (int i = 0; i < getTracks().length; i++) {
                if (!getTracks()[i].getId().equalsIgnoreCase(tracks[i].getId())) {
                    return bIsSame;
                }
            }
            bIsSame = true;
        }
        return bIsSame;
    }

    /**
     * Starts playback of tracks at position, or does nothing when that same song is already active
     * or prepared for QQMusic in this zone with an identical list; a null list returns NO_ERROR
     * and a position at or past the end returns INVALID_URL.
     */
    protected PlayerTypes.PlayerError playAt(Song[] tracks, int position, SpeakerEnums.ZoneLayout zone) throws QQMusicException {
        PlayerTypes.PlayerError error = PlayerTypes.PlayerError.NO_ERROR;

        if (tracks != null) {
            if (position < tracks.length) {

                // A null entry yields a null id, which never matches the current track and is then
                // reported as INVALID_URL.
                String trackId = tracks[position] != null ? tracks[position].getId() : null;
                ActivityTracker.log(logTag, logPrefix + "QQMusic Nowplaying : Song Id = " + trackId);
                //Check if the song is already being played
                if (getCurrentTrack() != null &&
                        getCurrentTrack().getId().equals(trackId) &&
                        (PlayerManager.getInstance().isActive(zone) || PlayerManager.getInstance().isPrepared(zone))
                        && PlayerManager.getInstance().getMediaType(zone) == PlayerTypes.MusicService.QQMUSIC_MEDIA && isSamePlaylist(tracks)) {
                    // Track with Id is already loaded, do nothing
                    error = PlayerTypes.PlayerError.NO_ERROR;

                } else {
                    String coverUrl = null;
                    Song track = tracks[position];
                    if (track == null) {
                        ActivityTracker.log(logTag, logPrefix + "QQMusic Nowplaying : getTracksDetails returned NULL ");
                        error = PlayerTypes.PlayerError.INVALID_URL;

                    } else {

                        // Details are fetched only for songs not yet marked detailed; already
                        // detailed songs reuse their stored cover URL.
                        if (!track.isDetailed()) {
                            Song details;
                            try {
                                details = fetchTrack(track.getId());
                            } catch (QQMusicException e) {
                                e.printStackTrace();
                                // The exception reaches the caller, so a failed detail fetch never
                                // loads a track.
                                throw e;
                            }
                            // Only non-null fetched fields overwrite the stored song, so values
                            // already present survive a sparse response.
                            if (details.getCoverUrl() != null) {
                                coverUrl = details.getCoverUrl();
                                track.setCoverUrl(coverUrl);
                            }

                            if (details.getAlbumId() != null) {
                                track.setAlbumId(details.getAlbumId());
                            }
                            if (details.getArtistId() != null) {
                                track.setArtistId(details.getArtistId());
                            }
                            if (details.getThumbnail() != null) {
                                track.setThumbnail(details.getThumbnail());
                            }

                            if (details.getAlbum() != null) {
                                track.setAlbum(details.getAlbum());
                            }
                            if (details.getUrl() != null) {
                                track.setUrl(details.getUrl());
                            }
                            if(details.isDetailed()){
                                track.setDetailed(true);
                            }

                            if(details.isDownloaded()){
                                track.setDownloaded(true);
                            }

                            tracks[position] = track;
                        } else {
                            coverUrl = track.getCoverUrl();
                        }

                        ActivityTracker.log(logTag, logPrefix + "QQMusic Nowplaying after getTracksDetails : Track Id = " + track.getId() + " Url = " + track.getUrl() + " and " +
                                "ArtistName = " + track.getArtist() + "" +
                                "Album Name = " + track.getAlbum() +
                                " CoverUrl = " + coverUrl);
                        String url = track.getUrl();
                        String title = track.getName();
                        String album = track.getAlbum();
                        String artistId = track.getArtist();

                        error = loadTrack(url, title, artistId, album, coverUrl, PlayerTypes.MusicService.QQMUSIC_MEDIA, zone);
                        if (error == PlayerTypes.PlayerError.NO_ERROR) {
                            // The pending listener fires only on a successful load and is cleared
                            // so it runs once.
                            if (pendingTask != null) {
                                pendingTask.onChanged();
                                pendingTask = null;
                            }
                            currentTrack = track;
                            ActivityTracker.log(logTag, logPrefix + "  QQMusic Nowplaying :  POSITION set to = " + position);
                            resetErrors();
                            // Position is set before setTracks, because setTracks rebuilds the
                            // shuffle order around the current position and must see the new one
                            // first.
                            setPosition(position);
                            setTracks(tracks);
                            playTrack(track, zone);

                        } else {
                            ActivityTracker.log(logTag, logPrefix + "  QQMusic Nowplaying :  CHECKTYPE ERROR  = " + error);
                        }
                    }
                }
            } else {
                ActivityTracker.log(logTag, logPrefix + "QQMusic Nowplaying : invalid Position provided ");
                error = PlayerTypes.PlayerError.INVALID_URL;
            }
        } else {
            // A null list is not treated as an error.
            error = PlayerTypes.PlayerError.NO_ERROR;
        }
        return error;
    }


    void setActive(boolean active) {
        playing = active;
    }

    /**
     * Turning shuffle on rebuilds the order and promotes REPEAT_ONE to REPEAT_ALL, while
     * cycleRepeatMode turns shuffle off when it enters REPEAT_ONE, so these two methods never
     * leave both active.
     */
    synchronized void setShuffle(boolean shuffling) {
        synchronized (lock) {
            this.shuffling = shuffling;
            if (shuffling) {
                regenerateShuffle();
                if (getRepeatMode() == RepeatMode.REPEAT_ONE) {
                    setRepeatMode(RepeatMode.REPEAT_ALL);
                }
            }
        }
        // The player is told the new shuffle state after the lock is released.
        PlayerManager.getInstance().setShuffleMode(PlayerTypes.MusicService.QQMUSIC_MEDIA, this.shuffling);
    }

    boolean isShuffle() {
        return shuffling;
    }

    /**
     * Builds a fresh order with the current position first and the rest in random order; requires
     * tracks to be non-null. Example with 4 tracks at position 2: [0,1,2,3] loses 2, [0,1,3]
     * shuffles to say [3,0,1], and the result is [2,3,0,1].
     */
    private void regenerateShuffle() {
        shuffleIndex = 0;
        if (shuffleOrder == null) {
            shuffleOrder = new ArrayList<>();
        } else {
            shuffleOrder.clear();
        }
        final int songCount = tracks.length;
        // remove(int) removes by list position, which equals the track index here because the list
        // was just filled with 0 to n-1 in order.
        final int index = getPosition();
        // Add the indices eligible for shuffling
        for (int i = 0; i < songCount; i++) {
            shuffleOrder.add(i);
        }
        // Remove the currently playing index
        shuffleOrder.remove(index);
        final Random rand = new Random(System.nanoTime());
        // A Fisher-Yates pass swaps each slot from the end with a random slot at or before it,
        // giving each ordering of the remaining indices equal chance.
        for (int i = shuffleOrder.size() - 1; i > 0; i--) {
            int randomPos = rand.nextInt(i + 1);
            int randomValue = shuffleOrder.get(i);
            shuffleOrder.set(i, shuffleOrder.get(randomPos));
            shuffleOrder.set(randomPos, randomValue);
        }
        shuffleOrder.add(0, index);
    }

    /**
     * Advances the cursor and returns the track index stored there. Example with shuffleOrder of
     * size 4 and shuffleIndex 3: the cursor becomes 4 but the lookup is clamped to slot 3.
     */
    private int nextShuffleIndex() {
        int nextIndex = shuffleIndex + 1;
        shuffleIndex = nextIndex;
        if (shuffleOrder == null) {
            regenerateShuffle();
        }

        // Clamp the lookup only; the stored index keeps counting
        if (nextIndex >= shuffleOrder.size()) {
            nextIndex = shuffleOrder.size() - 1;
        }
        return shuffleOrder.get(nextIndex);
    }

    /**
     * Steps the cursor back, wrapping from slot 0 to the last slot. Example with 4 tracks: a
     * cursor at 0 is set to 4, decremented to 3, and shuffleOrder slot 3 is returned.
     */
    private int previousShuffleIndex() {
        int currentIndex = currentShuffleIndex();
        if (currentIndex == 0) {
            shuffleIndex = tracks.length;
        }
        shuffleIndex--;
        return shuffleOrder.get(currentShuffleIndex());
    }

    private int currentShuffleIndex() {
        return shuffleIndex;
    }

    /**
     * An unset mode reads as REPEAT_OFF, so the first cycleRepeatMode call moves to REPEAT_ALL.
     */
    RepeatMode getRepeatMode() {
        return (repeatMode != null ? repeatMode : RepeatMode.REPEAT_OFF);
    }

    private synchronized void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        PlayerManager.getInstance().setRepeatMode(PlayerTypes.MusicService.QQMUSIC_MEDIA, repeatMode);
    }

    /**
     * Cycles REPEAT_ALL to REPEAT_ONE to REPEAT_OFF and back to REPEAT_ALL, sending each new mode
     * to the player.
     */
    synchronized void cycleRepeatMode() {
        RepeatMode currentMode = getRepeatMode();
        switch (currentMode) {
            case REPEAT_ALL:
                setRepeatMode(RepeatMode.REPEAT_ONE);
                if (isShuffle()) {
                    setShuffle(false);
                }
                break;
            case REPEAT_ONE:
                setRepeatMode(RepeatMode.REPEAT_OFF);
                break;
            case REPEAT_OFF:
                setRepeatMode(RepeatMode.REPEAT_ALL);
                break;
        }
    }

    private void resetErrors() {
        errorCount = 0;
    }

    private void incrementErrors() {
        errorCount++;
    }

    /**
     * Allows a retry while fewer than 10 failures have been counted since the last successful
     * load. On reaching the limit it returns false but hands over once to scheduleRetry(false),
     * which tries playNext once more on a new thread. Past the limit it only returns false.
     */
    private boolean canRetry(SpeakerEnums.ZoneLayout zone) {
        boolean canRetry = false;
        if (errorCount < 10) {
            canRetry = true;
        } else if (errorCount == 10) {
            scheduleRetry(false, zone);
        }
        return canRetry;
    }

    String getSessionKey() {
        return session.getKey();
    }

    String getSessionSecret() {
        return session.getSecret();
    }

    /**
     * Each reported player error starts a background attempt at the next track.
     */
    @Override
    public void onError(SpeakerEnums.ZoneLayout zone, PlayerTypes.MusicService type, PlaybackConstants.MediaError error) {
        ActivityTracker.log("QQMusic Singleton", "errorOccurred() ");
        scheduleRetry(false, zone);
    }

    /**
     * Holds the instance in a nested class so it is built on first use of getInstance.
     */
    private static class Holder {
        private static final QQMusicSingleton instance = new QQMusicSingleton();
    }

    /**
     * With reset false, starts a thread that tries playNext and, when that fails or more than 10
     * errors are counted, loads a track with every argument null, sends command 391800, drops the
     * current track and clears the count; with reset true it registers this object as the zone's
     * error callback.
     */
    private boolean scheduleRetry(boolean reset, final SpeakerEnums.ZoneLayout zone) {
        if (!reset) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!playNext(zone) || errorCount > 10) {
                        PlayerManager.getInstance().loadTrack(null, null, null, null, null, PlayerTypes.MusicService.QQMUSIC_MEDIA, zone);
                        PlayerManager.getInstance().invokeCommand(zone, 391800, new Object[0]);
                        currentTrack = null;
                        resetErrors();
                    }
                }
            }).start();
        } else {
            PlayerManager.getInstance().addCallback(this,zone);
        }
        // The result is always true, so callers cannot tell which branch ran.
        return true;
    }

    protected Item2 fetchDetail(String id) throws QQMusicException {
        return playback.getDetail(id);
    }

    public boolean isLoggedIn() {
        return playback.isLoggedIn();
    }

    protected void setPendingTask(UpdateListener listener) {
        pendingTask = listener;
    }

    /**
     * Drops the context and current track and fires any pending listener; exceptions from the
     * listener are ignored, and clearing the context lets the next initialize build a new
     * LibraryCore.
     */
    void reset() {
        try {
            context = null;
            currentTrack = null;
            if (pendingTask != null) {
                pendingTask.onChanged();
                pendingTask = null;
            }
        } catch (Exception ex) {
        }
        // Only requests a garbage collection; the JVM may ignore it.
        System.gc();
    }

    protected void cancelTask() {
        if (pendingTask != null) {
            pendingTask.onChanged();
            pendingTask = null;
        }
    }

    synchronized void setListener(Filter filter) {
        listener = filter;
    }

    /**
     * Posts onUpdate to the main thread, reading the listener under the instance monitor that
     * setListener also takes, so a listener swapped in on another thread is seen.
     */
    private void notifyListener() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (QQMusicSingleton.this) {
                    if (listener != null) {
                        listener.onUpdate();
                    }
                }
            }
        });

    }


    public String getServerUrl() {
        return playback.getServerUrl();
    }

    public void setParams(HashMap<String, String> extraParams) {
        playback.setParams(extraParams);
    }

    /**
     * Loads QQMusic media again for the zone when a list exists. With isResumed true the position
     * is set to -1, so a non-shuffle playNext advances to 0; otherwise skip(false) reloads the
     * current position.
     */
    protected boolean resumeIfNeeded(final PlayerTypes.MusicService type, final SpeakerEnums.ZoneLayout zone, boolean isResumed) {
        boolean isMediaLoaded = false;

        if (type == PlayerTypes.MusicService.QQMUSIC_MEDIA && getTracks() != null) {
            if (isResumed) {
                setPosition(-1);
                isMediaLoaded = playNext(zone);
            } else {
                isMediaLoaded = skip(false, zone);
            }
        }
        return isMediaLoaded;
    }

    protected void handleIntent(Intent intent){
        playback.handleIntent(intent);
    }

}

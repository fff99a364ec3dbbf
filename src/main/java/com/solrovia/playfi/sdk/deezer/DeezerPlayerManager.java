/*
 * Keeps one process-wide manager that signs a user in to the music service and holds the play
 * queue with its shuffle, repeat and skip state. It turns single tracks, radios, artist mixes and
 * the user's flow into playback on a speaker zone. Callers run initialize first to build the web
 * client, load stored per-user statuses and open the local cache, then login, which fetches the
 * user and editorials. Each play method gets a playable track from the web client, passes its URL
 * and metadata to the shared player manager through startPlayback, and then records queue,
 * position, source and zone. playNext, playPrevious and the index helpers call each other
 * recursively when tracks fail, and a skip counter stops the zone after ten failures.
 */
package com.solrovia.playfi.sdk.deezer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.ErrorListener;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.player.ServiceLoginNotifier;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

class DeezerPlayerManager extends ServiceLoginNotifier implements ErrorListener {
    private static String logTag = "sdk.deezer";
    private static String logPrefix = "PlayFiDeezerSingleton - ";
    private Context context;
    /**
     * Current play queue. setQueue stores a shallow clone of what playQueueItem receives.
     * Radio-style play methods store the list that fetchRadioTrack has already taken the playing
     * head track out of.
     */
    private List<Track> queue;
    /**
     * Index into queue of the track now playing. resumePlayback sets it to -1 so that the next
     * playNext starts from index 0.
     */
    private int queuePosition;
    /**
     * Permutation of queue indices. When a current track exists, its index sits first, so
     * shufflePosition 0 refers to the track already playing.
     */
    private ArrayList<Integer> shuffleOrder;
    /**
     * Position inside shuffleOrder, not an index into queue.
     */
    private int shufflePosition;
    private boolean shuffle;
    private RepeatMode repeatMode;
    private User user;
    private Track currentTrack;
    /**
     * Set only by playRadio; a non-null value lets playNext refill and continue the radio once the
     * queue runs dry.
     */
    private Radio currentRadio;
    /**
     * Set only by playArtist; a non-null value lets playNext refill from the artist mix.
     */
    private Artist currentArtist;
    /**
     * Source of the running playback. setShuffle and setRepeatMode only act while it is
     * DEEZER_TRACK, and the index helpers pass it to the web client when fetching the playable
     * track.
     */
    private PlayerTypes.MusicService playbackSource;
    /**
     * Pending callback. Its onComplete fires and the reference is dropped when a new queue item
     * starts, or when state is cleared on the main thread.
     */
    private DeezerCallback listener;
    /**
     * Monitor shared by playNext, playPrevious and logout. It is separate from the instance
     * monitor that the synchronized methods and the listener-clearing runnables hold.
     */
    private final Object lock = new Object();
    /**
     * Consecutive failed or skipped tracks. canSkip stops the zone once it reaches 10, and every
     * successful startPlayback resets it to 0.
     */
    private int skipCount;
    private TimerTask hourlyTimerTask;
    private Timer hourlyTimer;
    /**
     * Advances made in radio-style sources since the hourly timer last fired; isHourlyLimitReached
     * compares it with 5.
     */
    private int hourlySkips;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Bound to the main looper, so listener cleanup runs on the UI thread whichever thread asks
     * for it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private List<RadioCategory> radioCategories;
    private List<Editorial> editorials;
    /**
     * Maps a user id to a status string. It is loaded from the "AlreadyPlayedEpisode" shared
     * preferences and written back by saveUserStatus.
     */
    private HashMap<String, String> playedEpisodes;
    /**
     * Local cache database. initialize opens it, the favorite-listing calls pass it to the web
     * client, and release closes it and drops it.
     */
    private DeezerCache storage;
    private LoginInfo loginInfo;
    private DeezerWebClient api;
    private DeezerBrandConfig config;
    /**
     * Zone of the last successful play. It stays null until then, and getZone falls back to the
     * controller's current zone.
     */
    private SpeakerEnums.ZoneLayout zone;

    // private constructor for the singleton instance - singleton initialized when referenced in the getInstance method below
    private DeezerPlayerManager() {}

    /**
     * Ensures only one instance of the DeezerPlayerManager will ever be instantiated. Wrapping this method in a nested class guarantees the instance is lazy loaded.
     * @return only instance of this class.
     */
    static synchronized DeezerPlayerManager getInstance() {
        // The holder class gives lazy, thread-safe creation by itself; the synchronized keyword
        // adds a lock on the class around each read.
        return DeezerPlayerManager.SingletonHolder.instance;
    }


    /**
     * Sends the zone, a fixed command code and this service's player singleton to the player
     * manager. The zone is used as given and not stored in the zone field.
     */
    protected void updateZone(SpeakerEnums.ZoneLayout zone) {

        PlayerManager.getInstance().invokeCommand(zone, 3917402, DeezerPlayer.getInstance());
    }

    void initialize(Context context, SpeakerEnums.SpeakerModel speaker) {

        DeezerLog.log(logTag, logPrefix + "reporting deezer entry ");
        // The config and web client are rebuilt on every call, even when the one-time block below
        // is skipped, so the client credentials always follow the latest speaker model.
        this.config = new DeezerBrandConfig(speaker);
        api = new DeezerWebClient();
        api.saveCredentials(config.getClientId(), config.getClientSecret());
        // The analytics event carries the package name only when a context was passed, plus the
        // connected-device count for the controller's zone.
        PlayFiController.getInstance().trackAnalyticsEvent("Deezer", "entry", (context != null) ? context.getPackageName() : null, PlayFiController.getInstance().numberOfConnectedDevices(PlayFiController.getInstance().getZone()));
        updateZone(PlayFiController.getInstance().getZone());

        // One-time setup runs only while no context is held: on the first call, or after release
        // has nulled it. Later calls keep the first context even when a different one is passed.
        if (this.context == null) {
            this.context = context;
            playbackSource = PlayerTypes.MusicService.DEEZER_TRACK;
            repeatMode = RepeatMode.REPEAT_OFF;
            hourlyTimer = new Timer();
            SharedPreferences preferences;
            try {
                // Every stored preference entry is copied into playedEpisodes. If reading or
                // casting the map fails, the map starts empty and setup goes on.
                preferences = this.context.getSharedPreferences("AlreadyPlayedEpisode", Context.MODE_PRIVATE);//GETTING user Episode playback PREFERENCE
                prefsEditor = preferences.edit();
                playedEpisodes = new HashMap<String, String>();
                Map<String, ?> prefsMap = preferences.getAll();
                HashMap<String, String> tmpStatusStore = (HashMap) prefsMap;
                Set<String> keySet = tmpStatusStore.keySet();
                for (String key : keySet) {
                    ((HashMap) playedEpisodes).put(key, prefsMap.get(key));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                playedEpisodes = new HashMap<String, String>();
            }
            DeezerPreloader preloader = new DeezerPreloader(this.context);
            preloader.preload();
        }

        // The cache is opened with the argument context, and only when no cache is open, so
        // repeated initialize calls don't open it twice.
        if(storage == null){
            storage = new DeezerCache(context);
            storage.openDatabase();
        }

    }

    @Override
    protected Context getContext() {
        return context;
    }

    /**
     * Order matters here: fetchUser and fetchEditorials need loginInfo already set. The
     * credentials are stored and the login broadcast is sent only after the user fetch succeeds. A
     * null login result returns null and leaves the stored credentials unchanged.
     */
    LoginInfo login(String userName, String password) throws DeezerException {
        PreferenceStore prefStore = PreferenceStore.getInstance(context);
        try {
            loginInfo = api.login(userName, password);
            if (loginInfo != null) {

                fetchUser();
                editorials = fetchEditorials();
                prefStore.putString("com.solrovia.playfi.sdk.deezer.username",userName);
                prefStore.putString("com.solrovia.playfi.sdk.deezer.password",password);
                sendLoggedInBroadcast(PlayerTypes.MusicService.DEEZER_TRACK);

            }
        } catch (DeezerException e) {
            // Any service error, including one thrown by fetchUser after the web login succeeded,
            // erases the stored username and password before it is rethrown.
            prefStore.putString("com.solrovia.playfi.sdk.deezer.username",null);
            prefStore.putString("com.solrovia.playfi.sdk.deezer.password",null);
            throw e;
        }


        return loginInfo;
    }

    /**
     * Replaces the session directly. isLoggedIn still needs a fetched user as well as a non-empty
     * access token.
     */
    public void setLoginInfo(LoginInfo info){
        this.loginInfo = info;
    }

    void disconnect(){
        // Logs out only at the web client; the local user, queue and stored credentials stay as
        // they are.
        api.logout();
    }

    /**
     * Records the status under the user id, then writes every entry of the map into the
     * preferences editor and commits synchronously. Write failures are printed and otherwise
     * ignored.
     */
    private synchronized void saveUserStatus(long userId, int status) {
        String key = String.valueOf(userId);
        String value = String.valueOf(status);
        playedEpisodes.put(key, value);
        try {
            HashMap<String, String> tmpStatusStore = playedEpisodes;
            Set<String> keySet = tmpStatusStore.keySet();
            for (String keyName : keySet) {
                prefsEditor.putString(keyName, playedEpisodes.get(keyName));
            }
            prefsEditor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does anything only when an activity is passed. Then it sends a fixed command code to the
     * zone, erases the stored credentials, drops user and editorials and returns true. A null
     * activity changes nothing and returns false. loginInfo is kept, but isLoggedIn turns false
     * because user is null.
     */
    boolean logout(Activity activity) {
        boolean rslt=false;
        synchronized (lock) {
            if (activity != null) {
                PlayerManager.getInstance().invokeCommand(getZone(), 9932680);
                PreferenceStore prefStore = PreferenceStore.getInstance(context);
                prefStore.putString("com.solrovia.playfi.sdk.deezer.username", null);
                prefStore.putString("com.solrovia.playfi.sdk.deezer.password", null);
                user = null;
                editorials = null;
                rslt=true;
            }
        }
        return rslt;
    }

    boolean isLoggedIn() {
        // All three must hold. For example, a valid token with fetchUser never run still gives
        // false.
        boolean rslt = user != null && loginInfo != null && !TextUtils.isEmpty(loginInfo.getAccessToken());

        return rslt;
    }

    User fetchUser() throws DeezerException {

        // The user is cached after the first fetch, so a network call happens only while user is
        // null. The fetched status is saved under the user id on both branches. When the stored
        // entry compares equal to the fetched status, a parameter error is thrown after saving,
        // and user stays set.
        if (user == null) {
            user = api.getCurrentUser(loginInfo.getAccessToken());
            if ((playedEpisodes.get(String.valueOf(user.getUserId())) != null) && (playedEpisodes.get(String.valueOf(user.getUserId())).equals(user.getStatus()))) {
                saveUserStatus(user.getUserId(), user.getStatus());
                throw new DeezerException(DeezerErrorCode.PLAYFI_DEEZER_PARAMETER_ERROR);
            } else {
                saveUserStatus(user.getUserId(), user.getStatus());
            }
        }

        return user;
    }

    String getUserName() {
        // Returns an empty string rather than null when no user exists, so the result can go
        // straight into the track metadata in startPlayback.
        String userName = "";
        if (user != null) {
            userName = user.getUserName();
        }
        return userName;
    }

    int getUserStatus() {
        // -1 means no user has been fetched.
        int status = -1;

        if (user != null) {
            status = user.getStatus();
        }

        return status;
    }

    Playlist fetchPlaylist(String playlistName) {
        // Calls the web client's create-playlist request with the given name and returns what it
        // gives back.
        Playlist playlist = api.createPlaylist(loginInfo.getAccessToken(), playlistName);

        return playlist;
    }

    boolean removePlaylist(Playlist playlist) {
        boolean rslt=false;
        // Deletes only a playlist whose creator id equals the signed-in user's id and that is not
        // flagged as loved.
        if (playlist != null && playlist.getPlaylistCreator() != null && (user != null && playlist.getPlaylistCreator().getCreatorId() == user.getUserId()) && !playlist.isPlaylistLoved()) {
            // The tracks are read before the delete, so the deleted playlist can still be compared
            // with the active queue afterwards.
            List<Track> tracks = fetchTracks(playlist.getPlaylistId(), DeezerListType.PLAYLIST);
            if(api.deletePlaylist(playlist.getPlaylistId(),loginInfo.getAccessToken())){

                if ((PlayerManager.getInstance().isActive(getZone()) || PlayerManager.getInstance().isPrepared(getZone()))
                        && PlayerManager.getInstance().getMediaType(getZone()) == PlayerTypes.MusicService.DEEZER_TRACK) {
                    // When a track source is active or prepared and its queue matches the deleted
                    // playlist, the zone gets a fixed command code and currentTrack is cleared.
                    if (currentTrack != null && isSameQueue(tracks)) {
                        PlayerManager.getInstance().invokeCommand(getZone(), 9932680);
                        currentTrack = null;
                    }
                }
                rslt=true;
            }
        }

        return rslt;
    }

    /**
     * The comparison depends on order: both lists must be non-empty, the same size, and hold equal
     * ids at every index. For example, [7,9] against [7,9] gives true, but [7,9] against [9,7]
     * gives false. Any exception while reading counts as a mismatch.
     */
    private boolean isSameQueue(List<Track> queue) {
        boolean isSameQueue = false;

        if (queue != null && !queue.isEmpty() && this.queue != null && !this.queue.isEmpty() && queue.size() == this.queue.size()) {
            try {
                for (int i = 0; i < queue.size(); i++) {
                    long playingTrackId = this.queue.get(i).getId();
                    long queueTrackId = queue.get(i).getId();
                    if (playingTrackId != queueTrackId) {
                        return false;
                    }
                }
                isSameQueue = true;
            } catch (Exception ex) {
                return false;
            }
        }

        return isSameQueue;
    }

    int getQueuePosition() {
        return queuePosition;
    }

    private void setQueuePosition(int position) {
        queuePosition = position;
    }

    /**
     * Stores a shallow copy, so later changes to the caller's list don't alter the queue. Null
     * leaves the current queue in place. Callers must pass an ArrayList, and several of them cast
     * a plain List to it.
     */
    void setQueue(ArrayList<Track> queue) {
        if (queue != null) {
            this.queue = (List<Track>) queue.clone();
        }
    }

    /**
     * Returns null instead of an empty wrapper when the queue is missing or empty; canContinue
     * checks for that null.
     */
    DeezerTrack getQueueDataSet() {
        DeezerTrack dataSet = new DeezerTrack();

        if(queue != null && queue.size() > 0){
            dataSet.setTracks(queue);
        }else{
            dataSet = null;
        }

        return dataSet;
    }

    synchronized void cycleRepeatMode() {

        // The cycle runs OFF to ALL, ALL to ONE, and ONE back to OFF. The null-safe getter makes
        // an unset mode start at OFF.
        switch (getRepeatMode()) {
            case REPEAT_OFF:
                setRepeatMode(RepeatMode.REPEAT_ALL);

                break;
            case REPEAT_ONE:

                setRepeatMode(RepeatMode.REPEAT_OFF);

                break;
            case REPEAT_ALL:

                setRepeatMode(RepeatMode.REPEAT_ONE);
                if(isShuffle()){//repeat ONE is not allowed with shuffle, so turn it off
                    setShuffle(false);
                }

                break;
            }

    }

    synchronized void setShuffle(boolean shuffle) {
        // Ignored unless the current source is DEEZER_TRACK. Turning shuffle on with a queue
        // builds a fresh order that starts at the current track. The final flag is mirrored to the
        // player manager.
        if (playbackSource == PlayerTypes.MusicService.DEEZER_TRACK) {
            this.shuffle = shuffle;
            if (shuffle && queue != null) {
                regenerateShuffleOrder();
            }
            if (shuffle && getRepeatMode() == RepeatMode.REPEAT_ONE) {//repeat One not allowed in shuffle mode, so cycle it to REPEAT_ALL
                setRepeatMode(RepeatMode.REPEAT_ALL);
            }
            PlayerManager.getInstance().setShuffleMode(PlayerTypes.MusicService.DEEZER_TRACK, this.shuffle);
        }
    }

    boolean isShuffle() {
        return shuffle;
    }

    /**
     * Shuffles all queue indices except the current one with the Fisher–Yates algorithm, puts the
     * current one in front and resets shufflePosition to 0. Example: a 5-track queue at index 2
     * gives [0,1,3,4], shuffled to, say, [4,0,3,1], so the result is [2,4,0,3,1]. With a current
     * index of -1, all five indices are shuffled and none is moved to the front. A non-null queue
     * is required.
     */
    private void regenerateShuffleOrder() {
        shufflePosition = 0;
        if (shuffleOrder == null) {
            shuffleOrder = new ArrayList<Integer>();
        } else {
            shuffleOrder.clear();
        }
        int queueSize = queue.size();
        int currentIndex = getQueuePosition();

        for( int i = 0; i < queueSize; i++ ){
            shuffleOrder.add( i );
        }

        if (shuffleOrder.size() > currentIndex && currentIndex >= 0) {
            shuffleOrder.remove( currentIndex );
        }
        // Seeded from nanoTime, so each rebuild gives a different order.
        Random r = new Random( System.nanoTime() );
        for( int i = shuffleOrder.size() - 1; i > 0; --i ){
            int j = r.nextInt( i + 1 );
            int tmp = shuffleOrder.get( i );
            shuffleOrder.set( i, shuffleOrder.get( j ) );
            shuffleOrder.set( j, tmp );
        }

        if( currentIndex >= 0 ){
            shuffleOrder.add( 0, currentIndex );
        }
    }

    /**
     * Moves shufflePosition one step forward and returns the queue index stored there. Example:
     * order [2,4,0,3,1] at position 1 moves to position 2 and returns 0. Past the end, the read is
     * clamped to the last entry while shufflePosition keeps counting up.
     */
    private int nextShuffleIndex(){
        if (shuffleOrder == null){
            regenerateShuffleOrder();
        }
        int shuffleIndex = getShufflePosition();
        shuffleIndex++;
        shufflePosition = shuffleIndex;
        if( shuffleIndex >= shuffleOrder.size() ) {
            shuffleIndex = shuffleOrder.size() - 1;
        }
        return shuffleOrder.get( shuffleIndex );
    }

    /**
     * From position 0 it first sets shufflePosition to the queue size and then steps back one. So
     * with 5 tracks it lands on position 4 and returns the last entry of the order. From any other
     * position it just steps back one.
     */
    private int previousShuffleIndex() {
        int shuffleIndex = getShufflePosition();
        if (shuffleIndex == 0) {
            shufflePosition = queue.size();
        }
        //noinspection UnusedAssignment
        shuffleIndex = getShufflePosition();
        shuffleIndex--;
        shufflePosition = shuffleIndex;
        return shuffleOrder.get( shuffleIndex );
    }

    private int getShufflePosition() {
        return shufflePosition;
    }

    RepeatMode getRepeatMode() {
        // Null-safe because release and resetState set repeatMode to null.
        return repeatMode != null ? repeatMode : RepeatMode.REPEAT_OFF;
    }

    /**
     * Like setShuffle, it takes effect only during DEEZER_TRACK playback and pushes the new mode
     * to the player manager.
     */
    private synchronized void setRepeatMode(RepeatMode repeatMode) {
        if (playbackSource == PlayerTypes.MusicService.DEEZER_TRACK) {
            this.repeatMode = repeatMode;
            PlayerManager.getInstance().setRepeatMode(PlayerTypes.MusicService.DEEZER_TRACK, this.repeatMode);
        }
    }

    /**
     * Any media error on a zone tears down playback through stopAndReset. The source and the kind
     * of error are not inspected.
     */
    @Override
    public void onError(SpeakerEnums.ZoneLayout zone, PlayerTypes.MusicService source, PlaybackConstants.MediaError error) {

        // on error, stop playback and clear the callbacks
        playOrQueue(false, zone);

    }

    /**
     * false stops and resets the zone; true registers this manager as a callback for the zone. It
     * returns true in both cases, and callers ignore the result.
     */
    private boolean playOrQueue(boolean playing, SpeakerEnums.ZoneLayout zone) {
        if (!playing) {
            stopAndReset(zone);
        } else {
            // Insert this manager into the zone's callback stack.

            PlayerManager.getInstance().addCallback( this, zone );
        }

        return true;
    }

    private void stopAndReset(SpeakerEnums.ZoneLayout zone) {

        // The empty track is loaded into the stored zone, or into ZONE_0 when none is stored. The
        // command code and clearZone, however, go to the argument zone.
        PlayerManager.getInstance().loadTrack(null, null, null, null, null, playbackSource, (this.zone == null) ? SpeakerEnums.ZoneLayout.ZONE_0 : this.zone);
        if (queue != null) {
            // The queue is emptied in place rather than replaced, so any list holding the same
            // reference sees it empty as well.
            queue.clear();
        }
        setCurrentTrack(null);
        setCurrentRadio(null);
        setCurrentArtist(null);

        PlayerManager.getInstance().invokeCommand(zone, 9932680);
        PlayerManager.getInstance().clearZone(zone);
    }

    Track getCurrentTrack() {
        return currentTrack;
    }

    private void setCurrentTrack(Track currentTrack) {
        this.currentTrack = currentTrack;
    }

    Radio getCurrentRadio() {
        return currentRadio;
    }

    private void setCurrentRadio(Radio currentRadio) {
        this.currentRadio = currentRadio;
    }

    Artist getCurrentArtist() {
        return currentArtist;
    }

    private void setCurrentArtist(Artist currentArtist) {
        this.currentArtist = currentArtist;
    }

    private void resetSkipCount() {
        skipCount = 0;
    }

    private void incrementSkipCount(){
        skipCount++;
    }

    /**
     * Once 10 consecutive skips have built up, the zone's playback is torn down and false is
     * returned. That ends the recursive skip chains in playNext, playQueueIndex and
     * playPreviousIndex. The source argument is not used.
     */
    private boolean canSkip(PlayerTypes.MusicService source, SpeakerEnums.ZoneLayout zone) {
        boolean rslt = true;
        if( skipCount >= 10 ){
            playOrQueue(false, zone);
            rslt = false;
        }
        return rslt;
    }

    private void resetHourlyCount() {
        hourlySkips = 0;
    }

    private void incrementHourlyCount(){
        hourlySkips++;
    }

    private boolean isHourlyLimitReached(){
        // The hourly limit applies only to users whose status is 0. With 5 advances already
        // recorded in the current hour, further advances are refused.
        return user != null && user.getStatus() == 0 && hourlySkips >= 5;
    }

    /**
     * Creates a new timer that resets the hourly count at once (delay 0) and then every 1000*60*60
     * = 3,600,000 ms, one hour. The play methods stop the previous timer before calling this.
     * Scheduling errors are swallowed.
     */
    private void startHourlyTimer(){
        try{
            hourlyTimerTask = new TimerTask() {
                @Override
                public void run() {
                    resetHourlyCount();
                }
            };
            hourlyTimer = new Timer();
            hourlyTimer.scheduleAtFixedRate( hourlyTimerTask, 0, 1000 * 60 * 60 );
        }catch (Exception ignored){

        }
    }

    /**
     * Cancelling also drops both references, so a repeated call finds a null timer and does
     * nothing.
     */
    private void stopHourlyTimer(){
        if( hourlyTimer != null ){
            hourlyTimer.cancel();
            hourlyTimer = null;
            hourlyTimerTask = null;
        }
    }

    /**
     * Plays a chosen index of a given list. A null list returns NO_ERROR and does nothing. An
     * index past the end, or a null entry, gives INVALID_URL. An unreadable track is replaced by
     * its alternative, and INVALID_URL is returned when it has none.
     */
    PlayerTypes.PlayerError playQueueItem(List<Track> queue, int position, SpeakerEnums.ZoneLayout zone, boolean forceLoad) {
        PlayerTypes.PlayerError state;
        if (queue == null) {
            state = PlayerTypes.PlayerError.NO_ERROR;
        } else if(position < queue.size() && queue.get(position) != null) {
            Track trackRef = queue.get(position);
            boolean readable = trackRef.isReadable();
            if (!readable) {
                if (trackRef.getAlternative() == null) {
                    return PlayerTypes.PlayerError.INVALID_URL;
                } else {
                    trackRef = trackRef.getAlternative();
                }
            }

            long duration = trackRef.getDuration();
            // A duration below 5 is rejected with FILE_SIZE_TOO_SMALL before any network call.
            if (duration < 5) {
                state = PlayerTypes.PlayerError.FILE_SIZE_TOO_SMALL;
            } else if (currentTrack != null && currentTrack.getId() == trackRef.getId() && (PlayerManager.getInstance().isActive(zone) || PlayerManager.getInstance().isPrepared(zone)) && PlayerManager.getInstance().getMediaType(zone) == PlayerTypes.MusicService.DEEZER_TRACK
                    && !forceLoad) {
                // Nothing reloads when the same track id is already active or prepared on this
                // zone as a track source, unless forceLoad is set.
                state = PlayerTypes.PlayerError.NO_ERROR;
            } else {

                // Insert this manager into the zone's callback stack.
                playOrQueue(true, zone);
                String deezerItemName = trackRef.getTitle();
                Album preSelectedAlbum = trackRef.getAlbum();
                Artist preSelectedArtist = trackRef.getArtist();
                // -1 goes in the slot where radio-style sources pass their radio, artist or user
                // id.
                Track track = api.getPlaybackTrack(loginInfo.getAccessToken(), trackRef.getId(), -1, config, PlayerTypes.MusicService.DEEZER_TRACK);
                // Fields missing from the fetched playback track are filled in from the queued
                // reference, so the zone still shows a title, album and artist.
                if (track.getTitle() == null) {
                    track.setTitle(deezerItemName);

                }
                if (track.getAlbum() == null || (track.getAlbum() != null && track.getAlbum().getAlbumTitle() == null)) {
                    track.setDeezerAlbum(preSelectedAlbum);

                }
                if (track.getArtist() == null || (track.getArtist() != null && track.getArtist().getArtistName() == null)) {
                    track.setDeezerArtist(preSelectedArtist);

                }
                // An album id of 0 means the fetched album's big cover URL is used directly. Any
                // other id is inserted into the configured image URL format.
                String image = track.getAlbum().getAlbumId() == 0 ? track.getAlbum().getCoverBig() : String.format(config.getAlbumImageUrlFormat(),track.getAlbum().getAlbumId());

                state = startPlaybackShort(track.getPlaybackURL(), track.getTitle(), track.getArtist() != null ? track.getArtist().getArtistName() : "", track.getAlbum() != null ? track.getAlbum().getAlbumTitle() : "", image, PlayerTypes.MusicService.DEEZER_TRACK, zone);
                // Queue state changes only after the player has accepted the URL. A failed start
                // therefore leaves the previous queue, position and source as they were.
                if (state == PlayerTypes.PlayerError.NO_ERROR) {

                    // Clear the pending callback before restarting track playback.
                    if (listener != null) {
                        listener.onComplete();
                        listener = null;
                    }

                    // Stop hourly timer
                    stopHourlyTimer();

                    resetSkipCount();
                    playbackSource = PlayerTypes.MusicService.DEEZER_TRACK;
                    setCurrentTrack(track);
                    setCurrentArtist(null);
                    setCurrentRadio(null);

                    // The list is copied and the index recorded. With shuffle on, a new order is
                    // then built with this index first.
                    setQueue((ArrayList<Track>) queue);
                    setQueuePosition(position);
                    if (isShuffle()) {
                        regenerateShuffleOrder();
                    }
                    setZone(zone);
                }
            }
        }  else{
            DeezerLog.log(logTag, logPrefix + "Deezer Nowplaying : invalid Position provided ");
            state = PlayerTypes.PlayerError.INVALID_URL;
        }

        return state;
    }

    /**
     * Returns the zone of the last successful play, or the controller's current zone while none
     * has been stored.
     */
    SpeakerEnums.ZoneLayout getZone() {
        SpeakerEnums.ZoneLayout zone = this.zone;

        if (zone == null) {
            zone = PlayFiController.getInstance().getZone();
        }

        return zone;
    }

    private void setZone(SpeakerEnums.ZoneLayout zone) {
        this.zone = zone;
    }

    /**
     * A null radio returns NO_ERROR. If the same radio id is already active or prepared as a radio
     * source, it returns NO_ERROR without reloading. Otherwise it fetches the radio's list with
     * offset and count 0, uses fetchRadioTrack to take and resolve its first playable track, and
     * starts it with the radio's title and id as the list name and id.
     */
    PlayerTypes.PlayerError playRadio(Radio radio, SpeakerEnums.ZoneLayout zone) throws DeezerException {
        PlayerTypes.PlayerError state;

        if (radio != null) {
            if (currentRadio != null && currentRadio.getRadioId() == radio.getRadioId() && (PlayerManager.getInstance().isActive(zone) || PlayerManager.getInstance().isPrepared(zone)) && PlayerManager.getInstance().getMediaType(zone) == PlayerTypes.MusicService.DEEZER_RADIO) {
                state = PlayerTypes.PlayerError.NO_ERROR;
            } else {

                // Insert this manager into the zone's callback stack.
                playOrQueue(true, zone);
                DeezerTrack dataSet = api.getTracks(loginInfo.getAccessToken(), radio.getRadioId(), DeezerListType.RADIO, 0, 0);
                List<Track> tracks = dataSet.getTracks();
                // An empty or missing list gives COULD_NOT_CONNECT_TO_STREAMING_SERVER, and no
                // state changes.
                if (tracks != null && ! tracks.isEmpty()) {
                    Track track = fetchRadioTrack(tracks, radio.getRadioId(), PlayerTypes.MusicService.DEEZER_RADIO);
                    String image = track.getAlbum().getAlbumId() == 0 ? track.getAlbum().getCoverBig() : String.format(config.getAlbumImageUrlFormat(),track.getAlbum().getAlbumId());
                    state = startPlayback(track.getPlaybackURL(), radio.getRadioTitle(), radio.getRadioId() + "", track.getTitle(), track.getArtist() != null ? track.getArtist().getArtistName() : "", track.getAlbum() != null ? track.getAlbum().getAlbumTitle() : "", image, PlayerTypes.MusicService.DEEZER_RADIO, zone);
                    if (state == PlayerTypes.PlayerError.NO_ERROR) {
                        // Stop hourly timer
                        stopHourlyTimer();

                        // On success the hourly window restarts: the old timer is stopped, the
                        // count is zeroed and a new timer starts.
                        resetSkipCount();
                        resetHourlyCount();

                        // Start hourly timer
                        startHourlyTimer();

                        // The list no longer contains the tracks fetchRadioTrack removed, so the
                        // queue holds only tracks not yet played.
                        setQueue((ArrayList<Track>) tracks);
                        playbackSource = PlayerTypes.MusicService.DEEZER_RADIO;
                        setCurrentTrack(track);
                        setCurrentArtist(null);
                        setCurrentRadio(radio);
                        setShuffle(false);
                        setRepeatMode(RepeatMode.REPEAT_OFF);
                        setZone(zone);
                    }

                } else {
                    state = PlayerTypes.PlayerError.COULD_NOT_CONNECT_TO_STREAMING_SERVER;
                }
            }
        } else {
            state = PlayerTypes.PlayerError.NO_ERROR;
        }

        return state;
    }

    /**
     * Mirrors playRadio, using the artist's mix list and DEEZER_ARTIST. It sets currentArtist and
     * clears currentRadio, which tells playNext to refill from the artist later.
     */
    PlayerTypes.PlayerError playArtist(Artist artist, SpeakerEnums.ZoneLayout zone) throws DeezerException{
        PlayerTypes.PlayerError state;
        if (artist != null) {
            if (currentArtist != null && currentArtist.getArtistId() == artist.getArtistId() && (PlayerManager.getInstance().isActive(zone) || PlayerManager.getInstance().isPrepared(zone)) && PlayerManager.getInstance().getMediaType(zone) == PlayerTypes.MusicService.DEEZER_ARTIST) {
                state = PlayerTypes.PlayerError.NO_ERROR;
            } else {

                // Insert this manager into the zone's callback stack.
                playOrQueue(true, zone);
                DeezerTrack dataSet = api.getTracks(loginInfo.getAccessToken(), artist.getArtistId(), DeezerListType.ARTIST_RADIO, 0, 0);
                List<Track> tracks = dataSet.getTracks();
                if (tracks != null && !tracks.isEmpty()) {
                    Track track = fetchRadioTrack(tracks, artist.getArtistId(), PlayerTypes.MusicService.DEEZER_ARTIST);

                    String image = track.getAlbum().getAlbumId() == 0 ? track.getAlbum().getCoverBig() : String.format(config.getAlbumImageUrlFormat(),track.getAlbum().getAlbumId());
                    state = startPlayback(track.getPlaybackURL(), artist.getArtistName(), artist.getArtistId() + "", track.getTitle(), track.getArtist() != null ? track.getArtist().getArtistName() : "", track.getAlbum() != null ? track.getAlbum().getAlbumTitle() : "", image, PlayerTypes.MusicService.DEEZER_ARTIST, zone);
                    if (state == PlayerTypes.PlayerError.NO_ERROR) {
                        // Stop hourly timer
                        stopHourlyTimer();

                        resetSkipCount();
                        resetHourlyCount();

                        // Start hourly timer
                        startHourlyTimer();

                        setQueue((ArrayList<Track>) tracks);
                        playbackSource = PlayerTypes.MusicService.DEEZER_ARTIST;
                        setCurrentTrack(track);
                        setCurrentArtist(artist);
                        setCurrentRadio(null);
                        setShuffle(false);
                        setRepeatMode(RepeatMode.REPEAT_OFF);
                        setZone(zone);
                    }
                } else {
                    state = PlayerTypes.PlayerError.COULD_NOT_CONNECT_TO_STREAMING_SERVER;
                }
            }
        } else {
            state = PlayerTypes.PlayerError.NO_ERROR;
        }

        return state;
    }


    /**
     * Passes null for the list name and id; the plain track paths use it.
     */
    private PlayerTypes.PlayerError startPlaybackShort(String url, String trackName, String artist, String album, String coverPathLarge, PlayerTypes.MusicService mediaType, SpeakerEnums.ZoneLayout zone){
        return startPlayback(url,null,null,trackName,artist,album,coverPathLarge,mediaType,zone);
    }

    /**
     * Accepts only URLs starting with mms, http, https, mmsh or rtsp. A null URL or any other
     * scheme gives INVALID_URL.
     */
    private PlayerTypes.PlayerError startPlayback(String url, String deezerPlaylistName, String deezerPlaylistID, String trackName, String artist, String album, String coverPathLarge, PlayerTypes.MusicService mediaType, SpeakerEnums.ZoneLayout zone) {
        PlayerTypes.PlayerError state;

        if (url != null) {
            if (url.startsWith("mms://") || url.startsWith("http://") || url.startsWith("https://") || url.startsWith("mmsh://") || url.startsWith("rtsp://")) {
                String correctedUrl = url;

                if( url.startsWith("http://") || url.startsWith("https://") ){
                    try {
                        // http and https URLs are parsed with java.net.URL and written back out; a
                        // parse failure gives INVALID_URL.
                        correctedUrl = new URL(url).toExternalForm();
                    } catch (MalformedURLException ignored) {
                        return PlayerTypes.PlayerError.INVALID_URL;
                    }
                }

                state = PlayerManager.getInstance().loadTrackFull(correctedUrl, deezerPlaylistName, deezerPlaylistID, getUserName(), trackName, artist, album, coverPathLarge, mediaType, zone);

                if (state != PlayerTypes.PlayerError.NO_ERROR) {
                    return state;
                }
            } else {
                return PlayerTypes.PlayerError.INVALID_URL;
            }
            // A started track resets the skip counter, so skipCount only counts failures in a row.
            resetSkipCount();

            state = PlayerTypes.PlayerError.NO_ERROR;
        } else {
            state = PlayerTypes.PlayerError.INVALID_URL;
        }
        return state;
    }

    /**
     * An index at or past the end wraps to the first track; for example, index 5 in a 5-track
     * queue returns track 0. A non-empty queue is required.
     */
    private Track getQueueTrack(int index) {
        return index < queue.size() ? queue.get(index) : queue.get(0);
    }

    /**
     * Returns false when nobody is logged in. For DEEZER_TRACK it picks the next index from
     * shuffle, repeat mode and position, then hands it to playQueueIndex. All other sources are
     * radio-style: each advance counts toward the hourly limit, and a new track is drawn from the
     * queue, which is refilled from the service when empty. Retries pass advance=false so that a
     * failed attempt isn't counted again.
     */
    boolean playNext(PlayerTypes.MusicService source, boolean advance, SpeakerEnums.ZoneLayout zone) {
        synchronized( lock ) {
            boolean rslt = true;
            if ( !isLoggedIn() ){ rslt= false;}
            else {
                if (source == PlayerTypes.MusicService.DEEZER_TRACK) {
                    if (isShuffle()) {
                        int shuffleIndex = 0;
                        // When the next shuffle step would reach the queue size, REPEAT_ALL builds
                        // a fresh order; otherwise playback ends with false. Example: 5 tracks at
                        // shuffle position 4 gives 4+1 ≥ 5.
                        if (getShufflePosition() + 1 >= queue.size()) {
                            if (getRepeatMode() == RepeatMode.REPEAT_ALL) {
                                regenerateShuffleOrder();
                            } else {
                                return false;
                            }
                        }

                        int queuePosition = getQueuePosition();
                        // After resumePlayback has set the position to -1, the first entry of the
                        // new order is used instead of stepping forward.
                        if (queuePosition >= 0) {
                            shuffleIndex = nextShuffleIndex();
                        } else {
                            shuffleIndex = shuffleOrder.get(0);
                        }
                        if (shuffleIndex > queue.size()) {
                            setCurrentTrack(null);
                            return false;
                        }
                        rslt = playQueueIndex(source, shuffleIndex, zone);
                    } else if (getQueuePosition() + 1 >= queue.size() && getRepeatMode() == RepeatMode.REPEAT_ALL) {
                        setCurrentTrack(getQueueTrack(0));
                        rslt = playQueueIndex(source, 0, zone);
                    } else if (getRepeatMode() == RepeatMode.REPEAT_ONE) {
                        int trackIndex = getQueuePosition();
                        if (advance) {
                            trackIndex++;
                            if (trackIndex >= queue.size()) {
                                setCurrentTrack(null);
                                return false;
                            }
                            Track track = getQueueTrack(trackIndex);
                            if (!track.isReadable() && track.getAlternative() != null) {
                                track = track.getAlternative();
                            }
                            if (!track.isReadable() || track.getDuration() <= 5) {
                                incrementSkipCount();
                                if (canSkip(source, zone)) {
                                    setQueuePosition(trackIndex);
                                    return playNext(source, true, zone);
                                } else {
                                    return false;
                                }
                            }
                        }
                        setCurrentTrack(getQueueTrack(trackIndex));
                        rslt = playQueueIndex(source, trackIndex, zone);
                    } else {
                        // Default case: play the next index, or clear the current track and return
                        // false at the end of the queue.
                        int trackIndex = getQueuePosition() + 1;
                        if (trackIndex >= queue.size()) {
                            setCurrentTrack(null);
                            return false;
                        }
                        rslt = playQueueIndex(source, trackIndex, zone);
                    }
                } else {
                    if (advance) {
                        // The limit is checked before counting. With status 0 and 5 recorded
                        // advances, the sixth is refused and logged as the hourly skip limit
                        // error.
                        if (isHourlyLimitReached()) {
                            GeneralErrorManager.getInstance().logError(DeezerErrorCode.PLAYFI_DEEZER_HOURLY_SKIP_LIMIT_REACHED, getZone());
                            return false;
                        }
                        incrementHourlyCount();
                    }
                    // Continuing needs the user flow source or a current artist or radio;
                    // otherwise the result is false.
                    if (source == PlayerTypes.MusicService.DEEZER_USER || currentArtist != null || currentRadio != null) {
                        try {
                            // An empty queue is refilled by source: artist mix for artists, the
                            // radio for radios, and the user's flow for anything else.
                            if (queue == null || queue.size() == 0) {
                                DeezerTrack dataSet;
                                if (source == PlayerTypes.MusicService.DEEZER_ARTIST) {
                                    dataSet = api.getTracks(loginInfo.getAccessToken(), currentArtist.getArtistId(), DeezerListType.ARTIST_RADIO, 0, 0);
                                } else if (source == PlayerTypes.MusicService.DEEZER_RADIO) {
                                    dataSet = api.getTracks(loginInfo.getAccessToken(), currentRadio.getRadioId(), DeezerListType.RADIO, 0, 0);
                                } else {
                                    dataSet = api.getTracks(loginInfo.getAccessToken(), 0, DeezerListType.FLOW, 0, 0);
                                }
                                setQueue((ArrayList<Track>) dataSet.getTracks());
                            }

                            Track track;
                            long radioId;
                            String name;
                            try {
                                if (source == PlayerTypes.MusicService.DEEZER_ARTIST) {
                                    radioId = currentArtist.getArtistId();
                                    name = currentArtist.getArtistName();
                                } else if (source == PlayerTypes.MusicService.DEEZER_RADIO) {
                                    radioId = currentRadio.getRadioId();
                                    name = currentRadio.getRadioTitle();
                                } else {
                                    radioId = user.getUserId();
                                    name = user.getUserName();
                                }
                                track = fetchRadioTrack(queue, radioId, source);
                            } catch (DeezerException e) {
                                // "Track id not in radio", or missing data, counts as a skip and
                                // retries with advance=false. Other service errors reach the outer
                                // catch, which prints them and returns false.
                                if ((e.getError() != null && e.getError().getMessage().equalsIgnoreCase("Track id not in radio")) || e.getErrorEnum() == DeezerErrorCode.PLAYFI_DEEZER_DATA_NOT_FOUND_ERROR) {
                                    incrementSkipCount();
                                    if (canSkip(source, zone)) {
                                        return playNext(source, false, zone);
                                    } else {
                                        return false;
                                    }
                                } else {
                                    throw e;
                                }
                            }

                            // The assert runs only with assertions enabled; every path that
                            // reaches here has assigned track.
                            assert track != null;
                            String image = track.getAlbum().getAlbumId() == 0 ? track.getAlbum().getCoverBig() : String.format(config.getAlbumImageUrlFormat(), track.getAlbum().getAlbumId());
                            PlayerTypes.PlayerError playerError = startPlayback(track.getPlaybackURL(), name, radioId + "", track.getTitle(), track.getArtist() != null ? track.getArtist().getArtistName() : "", track.getAlbum() != null ? track.getAlbum().getAlbumTitle() : "", image, source, zone);
                            if (playerError == PlayerTypes.PlayerError.NO_ERROR) {
                                setCurrentTrack(track);
                                return true;
                            }
                            // A track the player rejects also counts as a skip before the next
                            // attempt.
                            incrementSkipCount();
                            if (canSkip(source, zone)) {
                                return playNext(source, false, zone);
                            } else {
                                return false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                    rslt = false;
                }
            }

            return rslt;
        }
    }

    /**
     * The position is recorded first, so a skip from here continues after this index. Unreadable
     * tracks with no alternative, and tracks with a duration of 5 or less, are skipped through
     * playNext with advance=true. The playable track is fetched with the stored playbackSource,
     * not the source argument.
     */
    private boolean playQueueIndex(PlayerTypes.MusicService source, int queueIndex, SpeakerEnums.ZoneLayout zone) {
        boolean rslt = true;
        setQueuePosition(queueIndex);

        Track trackRef = getQueueTrack(queueIndex);
        boolean readable = trackRef.isReadable();
        if (!readable) {
            if (trackRef.getAlternative() == null) {
                incrementSkipCount();
                if (canSkip(source, zone)) {
                    return playNext(source, true, zone);
                } else {
                    return false;
                }
            } else {
                trackRef = trackRef.getAlternative();
            }
        }

        long duration = trackRef.getDuration();
        if (duration <= 5) {
            incrementSkipCount();
            if (canSkip(source, zone)) {
                return playNext(source, true, zone);
            } else {
                return false;
            }
        }
        try {
            String deezerTrackName = trackRef.getTitle();
            Album preSelectedAlbum = trackRef.getAlbum();
            Artist preSelectedArtist = trackRef.getArtist();
            Track track = api.getPlaybackTrack(loginInfo.getAccessToken(), trackRef.getId(), -1, config, this.playbackSource);
            if (track.getTitle() == null) {
                track.setTitle(deezerTrackName);

            }
            if (track.getAlbum() == null || (track.getAlbum() != null && track.getAlbum().getAlbumTitle() == null)) {
                track.setDeezerAlbum(preSelectedAlbum);

            }
            if (track.getArtist() == null || (track.getArtist() != null && track.getArtist().getArtistName() == null)) {
                track.setDeezerArtist(preSelectedArtist);

            }
            String image = track.getAlbum().getAlbumId() == 0 ? track.getAlbum().getCoverBig() : String.format(config.getAlbumImageUrlFormat(),track.getAlbum().getAlbumId());
            PlayerTypes.PlayerError playerError = startPlaybackShort(track.getPlaybackURL(), track.getTitle(), track.getArtist() != null ? track.getArtist().getArtistName() : "", track.getAlbum() != null ? track.getAlbum().getAlbumTitle() : "", image, source, zone);
            if (playerError == PlayerTypes.PlayerError.NO_ERROR) {
                setCurrentTrack(track);
                rslt = true;
            } else {
                incrementSkipCount();
                if (canSkip(source, zone)) {
                    rslt = playNext(source, true, zone);
                } else {
                    rslt = false;
                }
            }
        } catch (DeezerException ex) {

            // A timeout ends the attempt with false, without counting a skip or moving on. Any
            // other service error counts as a skip and tries the next track.
            if (ex.getErrorEnum() != DeezerErrorCode.LIBCURLE_OPERATION_TIMEDOUT) {
                incrementSkipCount();
                if (canSkip(source, zone)) {
                    rslt = playNext(source, true, zone);
                } else {
                    return false;
                }
            } else {
                return false;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return rslt;
    }

    /**
     * Only a track source with a queue can have a previous track. Away from index 0 the answer is
     * true. At index 0 it is true only with REPEAT_ALL and more than one track. Example: index 0
     * of 3 with REPEAT_ALL gives true, and index 0 of 1 gives false.
     */
    boolean hasPrevious(PlayerTypes.MusicService source) {
        boolean rslt = source == PlayerTypes.MusicService.DEEZER_TRACK && queue != null;
        if (rslt) {
            rslt = getQueuePosition() != 0 || (getRepeatMode() == RepeatMode.REPEAT_ALL && queue.size() != 1);
        }

        return rslt;
    }

    /**
     * Only autoStart calls can be refused. A track source stops at its last index unless
     * REPEAT_ALL is on, or shuffle is on with more than one track. Example: 4 tracks at index 3
     * with repeat and shuffle off gives false. Radio-style sources stop once the hourly limit is
     * reached.
     */
    boolean canContinue( PlayerTypes.MusicService source, boolean autoStart ){
        boolean continueState = true;
        if( autoStart ){
            if( source != PlayerTypes.MusicService.DEEZER_ARTIST && source != PlayerTypes.MusicService.DEEZER_RADIO && source != PlayerTypes.MusicService.DEEZER_USER ){
                if (getQueueDataSet() != null) {
                    int queueSize = getQueueDataSet().getTracks().size();
                    if (getQueuePosition() == queueSize - 1 && getRepeatMode() != RepeatMode.REPEAT_ALL && (!shuffle || queueSize == 1)) {
                        continueState = false;
                    }
                }
            } else if( isHourlyLimitReached() ){
                continueState = false;
            }
        }
        return continueState;
    }

    /**
     * Requires a logged-in user and a track source; other sources return false.
     */
    boolean playPrevious(PlayerTypes.MusicService source, boolean advance, SpeakerEnums.ZoneLayout zone) {
        boolean rslt = false;
        synchronized( lock ) {
            if (!isLoggedIn()) {
                rslt = false;
            } else if (source == PlayerTypes.MusicService.DEEZER_TRACK) {
                if (isShuffle()) {
                    int shuffleIndex = previousShuffleIndex();
                    // A negative index from the shuffle step maps to the last queue index.
                    shuffleIndex = shuffleIndex < 0 ? queue.size() - 1 : shuffleIndex;
                    rslt = playPreviousIndex(source, shuffleIndex, zone);
                } else {
                    int trackIndex = getQueuePosition();
                    // With advance, it moves back one and wraps from 0 to the last index (0 in 4
                    // tracks gives 3). Without advance, it replays the current index, as
                    // resumePlayback asks.
                    trackIndex = advance ? (trackIndex - 1 >= 0 ? trackIndex - 1 : queue.size() - 1) : trackIndex;
                    rslt = playPreviousIndex(source, trackIndex, zone);
                }
            }
            return rslt;
        }
    }

    /**
     * Mirrors playQueueIndex but skips backward through playPrevious, and its duration threshold
     * is below 5. Any service or other error ends the attempt with false and no further skipping.
     */
    private boolean playPreviousIndex(PlayerTypes.MusicService source, int queueIndex, SpeakerEnums.ZoneLayout zone) {
        boolean rslt = true;
        setQueuePosition(queueIndex);

        Track trackRef = getQueueTrack(queueIndex);
        boolean readable = trackRef.isReadable();
        if (!readable) {
            if (trackRef.getAlternative() == null) {
                incrementSkipCount();
                if (canSkip(source, zone)) {
                    return playPrevious(source, true, zone);
                } else {
                    return false;
                }
            } else {
                trackRef = trackRef.getAlternative();
            }
        }

        long duration = trackRef.getDuration();
        if (duration < 5) {
            incrementSkipCount();
            rslt = canSkip(source, zone) && playPrevious(source, true, zone);
        } else {
            try {
                String deezerItemName = trackRef.getTitle();
                Album preSelectedAlbum = trackRef.getAlbum();
                Artist preSelectedArtist = trackRef.getArtist();
                Track track = api.getPlaybackTrack(loginInfo.getAccessToken(), trackRef.getId(), -1, config, this.playbackSource);
                if (track.getTitle() == null) {
                    track.setTitle(deezerItemName);

                }
                if (track.getAlbum() == null || (track.getAlbum() != null && track.getAlbum().getAlbumTitle() == null)) {
                    track.setDeezerAlbum(preSelectedAlbum);

                }
                if (track.getArtist() == null || (track.getArtist() != null && track.getArtist().getArtistName() == null)) {
                    track.setDeezerArtist(preSelectedArtist);

                }
                String image = track.getAlbum().getAlbumId() == 0 ? track.getAlbum().getCoverBig() : String.format(config.getAlbumImageUrlFormat(),track.getAlbum().getAlbumId());
                PlayerTypes.PlayerError playerError = startPlaybackShort(track.getPlaybackURL(), track.getTitle(), track.getArtist() != null ? track.getArtist().getArtistName() : "", track.getAlbum() != null ? track.getAlbum().getAlbumTitle() : "", image, this.playbackSource, zone);
                if (playerError == PlayerTypes.PlayerError.NO_ERROR) {
                    setCurrentTrack(track);
                    rslt = true;
                } else {
                    incrementSkipCount();
                    if (canSkip(source, zone)) {
                        return playPrevious(source, true, zone);
                    } else {
                        rslt = false;
                    }
                }

            } catch (DeezerException ex) {

                // Response errors, and connection errors in the next catch, also send a fixed
                // command code to the zone and reset the controller's playback.
                if (ex.getErrorEnum() == DeezerErrorCode.PLAYFI_DEEZER_RESPONSE_ERROR) {
                    PlayerManager.getInstance().invokeCommand(zone, 9932680);
                    PlayFiController.getInstance().resetPlayback();
                }
                rslt = false;
            } catch (Exception ex) {

                if (api.isConnectionError(ex)) {
                    PlayerManager.getInstance().invokeCommand(zone, 9932680);
                    PlayFiController.getInstance().resetPlayback();
                }
                rslt = false;

            }
        }

        return rslt;
    }

    /**
     * Restarts the current source. For a track queue, next=true sets the position to -1 and
     * rebuilds any shuffle order, so playNext starts at index 0 or the first shuffle entry.
     * next=false replays the current index. Artist, flow and radio sources call their play method
     * again, which returns at once when the same item is still active. Service errors, and sources
     * with no matching state, give false.
     */
    boolean resumePlayback(PlayerTypes.MusicService source, SpeakerEnums.ZoneLayout zone,boolean next) {
        boolean mediaResumed = true;
        try {

            if (source == PlayerTypes.MusicService.DEEZER_TRACK && queue != null) {
                if (next) {
                    setQueuePosition(-1);
                    if (isShuffle()) {
                        regenerateShuffleOrder();
                    }
                    mediaResumed = playNext(source, true, zone);
                } else {
                    mediaResumed = playPrevious(source, false, zone);
                }
            } else if (source == PlayerTypes.MusicService.DEEZER_ARTIST && currentArtist != null) {
                PlayerTypes.PlayerError error = playArtist(currentArtist, zone);
                if (PlayerTypes.PlayerError.NO_ERROR == error) {
                    mediaResumed = true;
                } else {
                    mediaResumed = false;
                }
            } else if (source == PlayerTypes.MusicService.DEEZER_USER) {
                PlayerTypes.PlayerError error = playUserFlow(zone);

                if (PlayerTypes.PlayerError.NO_ERROR == error) {
                    mediaResumed = true;
                } else {
                    mediaResumed = false;
                }
            } else if (source == PlayerTypes.MusicService.DEEZER_RADIO && currentRadio != null) {
                PlayerTypes.PlayerError error = playRadio(currentRadio, zone);
                if (PlayerTypes.PlayerError.NO_ERROR == error) {
                    mediaResumed = true;
                } else {
                    mediaResumed = false;
                }
            } else {
                mediaResumed = false;
            }
        } catch (DeezerException ex) {

            mediaResumed = false;
        }
        return mediaResumed;
    }

    void release() {
        // The listener is completed later on the main thread, after the fields below are already
        // cleared.
        clearListenerSafe();

        try {
            // Nulling context makes the next initialize run its one-time setup again. Errors are
            // printed, not thrown.
            context = null;
            user = null;
            queue = null;
            currentArtist = null;
            currentRadio = null;
            currentTrack = null;
            stopHourlyTimer();
            radioCategories = null;
            repeatMode = null;
            shuffleOrder = null;
            if( storage != null ){
                storage.close();
                storage = null;
            }
            editorials = null;
            // Closes the web session last, after the cache has been closed.
            disconnect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Only a hint to the runtime; nothing here relies on collection having happened.
        System.gc();
    }

    /**
     * Lighter than release: it keeps the context, user, session and cache. It empties the queue in
     * place, clears the playback items, stops the timer, and resets the repeat mode and shuffle
     * order.
     */
    void resetState() {
        clearListenerAsync();
        try {
            if( queue != null ) {
                queue.clear();
            }
            currentArtist = null;
            currentRadio = null;
            currentTrack = null;
            stopHourlyTimer();
            repeatMode = null;
            shuffleOrder = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        System.gc();
    }

    String getApiHost(){
        // Read from the brand config, so initialize must have run first.
        return config.getRedirectUrl();
    }

    void setListener(DeezerCallback callback){
        listener = callback;
    }

    /**
     * Posted to the main looper. It holds the instance monitor, the same one held by synchronized
     * methods such as setShuffle and saveUserStatus.
     */
    private void clearListenerAsync(){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                //clear callbacks in ui loop
                synchronized (DeezerPlayerManager.this) {
                    if (listener != null) {
                        listener.onComplete();
                        listener = null;
                    }
                }
            }
        });
    }

    /**
     * Behaves like clearListenerAsync; release uses this one.
     */
    private void clearListenerSafe(){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                //clear callbacks in ui loop
                synchronized (DeezerPlayerManager.this) {
                    if (listener != null) {
                        listener.onComplete();
                        listener = null;
                    }
                }
            }
        });
    }

    /**
     * The database write runs on a new thread so the caller isn't blocked. The user id is read
     * inside that thread when it runs.
     */
    void saveStorageEntry(final String title, final String url) {
        if(storage != null) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    storage.storeDataLocally(title, url, String.valueOf(user.getUserId()));
                }
            });
            t.start();
        }
    }

    List<DeezerSearchHistoryItem> getStorageEntries() {
        // Search history is kept per user id. The result is null when no cache is open.
        return (storage != null) ? storage.getSearchHistory(String.valueOf(user.getUserId())) : null;
    }

    void clearStorage() {
        if(storage != null) {
            storage.clearSearchHistory(String.valueOf(user.getUserId()));
        }
    }

    /**
     * Pages through the favorite tracks until a page is empty or the count reaches the reported
     * total. The first request asks for 20; later requests use the total as the page size.
     * Example: with 45 favorites, offset 0 size 20 returns 20, then offset 20 size 45 returns 25,
     * and count 45 ≥ 45 stops.
     */
    private List<Track> fetchAllUserTracks() throws DeezerException {
        boolean areMoreTracks = true;
        int totalRowCount = 20;
        int count = 0;

        ArrayList<Track> tracks = new ArrayList<>();

        do {
            DeezerTrack dataSet = api.getFavoriteTracks(loginInfo.getAccessToken(), count, totalRowCount, storage);
            if (dataSet != null) {
                count += dataSet.getTracks().size();
                totalRowCount = dataSet.getTotal();
                tracks.addAll(dataSet.getTracks());
            }
            if (dataSet == null || dataSet.getTracks().isEmpty() || count >= dataSet.getTotal()) {
                areMoreTracks = false;
            }
        } while (areMoreTracks);

        return tracks;
    }

    /**
     * This and the page helpers below each request 20 items at the given offset or page with the
     * current access token, so login must have completed.
     */
    DeezerTrack fetchTrackPage(int offset){
        DeezerTrack dataSet = api.getPersonalSongs(loginInfo.getAccessToken(), offset, 20);

        return dataSet;
    }

    DeezerTrack fetchSearchResults(String query){
        DeezerTrack tracks = api.searchAll(loginInfo.getAccessToken(), query);

        return tracks;
    }

    DeezerTrack searchTracks(String query, int offset){
        DeezerTrack tracks = api.searchTracks(loginInfo.getAccessToken(), query, offset, 20);

        return tracks;
    }

    DeezerTrack fetchAlbumPage(long albumId, int offset){
        DeezerTrack dataSet = api.getTracks(loginInfo.getAccessToken(), albumId, DeezerListType.ALBUMS, offset, 20);

        return dataSet;
    }

    DeezerTrack fetchArtistPage(long artistId, int offset){
        DeezerTrack dataSet = api.getTracks(loginInfo.getAccessToken(), artistId, DeezerListType.ARTISTS, offset, 20);

        return dataSet;
    }

    DeezerTrack fetchPlaylistPage(long playlistId, int offset){
        DeezerTrack dataSet = api.getTracks(loginInfo.getAccessToken(), playlistId, DeezerListType.PLAYLIST, offset, 20);

        return dataSet;
    }

    DeezerTrack fetchChartTracks(int offset){
        DeezerTrack dataSet = api.getTracks(loginInfo.getAccessToken(), 0, DeezerListType.CHARTS, offset, 20);

        return dataSet;
    }


    AlbumDataSet2 fetchAlbumCollection(int offset) throws DeezerException {
        // Favorite listings also pass the local cache to the web client.
        AlbumDataSet2 albumDataSet = api.getFavoriteAlbums(loginInfo.getAccessToken(), offset, 20, storage);

        return albumDataSet;
    }

    AlbumDataSet2 fetchAlbumsPage(long artistId, int offset){
        AlbumDataSet2 albumDataSet = api.getArtistAlbums(loginInfo.getAccessToken(), artistId, offset, 20);

        return albumDataSet;
    }

    AlbumDataSet2 fetchAlbumsByArtist(long artistId, int offset){
        AlbumDataSet2 albumDataSet = api.getEditorialReleases(loginInfo.getAccessToken(), artistId, offset, 20);

        return albumDataSet;
    }


    AlbumDataSet2 fetchRecommendedAlbums(int page){
        AlbumDataSet2 albumDataSet = api.getChartAlbums(loginInfo.getAccessToken(), page, 20);

        return albumDataSet;
    }

    AlbumDataSet2 fetchSearchAlbums(String query, int page){
        AlbumDataSet2 albumDataSet = api.searchAlbums(loginInfo.getAccessToken(), query, page, 20);

        return albumDataSet;
    }


    Artist fetchArtistById(long artistId){
        Artist artist = api.getArtist(loginInfo.getAccessToken(), artistId);

        return artist;
    }

    ArtistDataSet2 fetchArtistCollection(int offset) throws DeezerException{
        ArtistDataSet2 artistDataSet = api.getFavoriteArtists(loginInfo.getAccessToken(), offset, 20, storage);

        return artistDataSet;
    }

    ArtistDataSet2 fetchArtistsForId(long artistId, int offset){
        ArtistDataSet2 artistDataSet = api.getRelatedArtists(loginInfo.getAccessToken(), artistId, offset, 20);

        return artistDataSet;
    }

    ArtistDataSet2 fetchTopArtists(int page){
        ArtistDataSet2 artistDataSet = api.getChartArtists(loginInfo.getAccessToken(), page, 20);

        return artistDataSet;
    }

    ArtistDataSet2 fetchSearchArtists(String query, int page){
        ArtistDataSet2 artistDataSet = api.searchArtists(loginInfo.getAccessToken(), query, page, 20);

        return artistDataSet;
    }


    // Playlists

    FavoritePlaylistDataSet fetchFavoritePlaylists() throws DeezerException {
        // Asks for up to 2000 favorite playlists from offset 0 in a single request.
        return api.getFavoritePlaylists(loginInfo.getAccessToken(), user.getUserId(), 0, 2000,storage);
    }

    PlaylistDataSet fetchPlaylistsPage(int offset){
        PlaylistDataSet playlistDataSet = api.getChartPlaylists(loginInfo.getAccessToken(), offset, 20);

        return playlistDataSet;
    }

    // Editorials

    List<Editorial> fetchEditorials() {
        // Cached after the first successful fetch. A service error leaves the field null, so the
        // next call tries again.
        if (editorials == null){
            try {
                editorials = api.getEditorials(loginInfo.getAccessToken());
            } catch (DeezerException ignored) {

            }
        }
        return editorials;
    }

    /**
     * Gets the number of editorials.
     */
    int getEditorialCount() {
        // Stays 0 until editorials have been fetched.
        return editorials != null ? editorials.size() : 0;
    }

    /**
     * Fetches a page of favorite radios.
     * @return The list of favorite radios.
     */
    DeezerRadio fetchRadiosPage(int offset) throws DeezerException {
        DeezerRadio rslt = api.getFavoriteRadios(loginInfo.getAccessToken(), offset, 20,storage);

        return rslt;
    }

    /**
     * Cached after the first non-null result; this call adds no handling for service errors.
     */
    List<RadioCategory> fetchRadioCategories() {
        if (radioCategories == null) {
            radioCategories = api.getRadioCategories(loginInfo.getAccessToken());
        }

        return radioCategories;
    }


    /**
     * Appends tracks dataset to the end of the Queue
     */
    void appendQueue(List<Track> dataSet, boolean considerRepeat, boolean ignoreLimit) {
        // A missing queue is created so appending works before any play call.
        if(this.queue == null){
            this.queue = new ArrayList<Track>();
        }

        if(dataSet != null) {
            this.queue.addAll(dataSet);
            // A rebuilt shuffle order resets shufflePosition to 0, with the current track first.
            if (isShuffle()) {
                regenerateShuffleOrder();
            }
            // The local broadcast announcing the loaded tracks is sent only while a context is
            // held, which stops being true after release.
            if (context != null) {
                Intent intent = new Intent("com.solrovia.playfi.sdk.deezer.now_playing_queue_tracks_loaded");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    /**
     * For tracks, it loads the whole favorite list and scans the ids. Other kinds are read 20 at a
     * time, stopping at the first match or once the offset reaches the reported total; for
     * example, with a total of 45 it reads at offsets 0, 20 and 40, then stops at 60. Unknown
     * kinds return false.
     */
    boolean isInCollection(long itemId, DataSetKind.DeezerMediaKind type) throws DeezerException {
        if (type == DataSetKind.DeezerMediaKind.TRACK) {
            List<Track> tracks = fetchAllUserTracks();
            for (Track track : tracks) {
                if (track.getId() == itemId) {
                    return true;
                }
            }
        }else {
            boolean moreItems = true;
            int offset = 0;
            do {
                if (type == DataSetKind.DeezerMediaKind.RADIO) {
                    DeezerRadio radios = fetchRadiosPage(offset);
                    offset += 20;
                    if (radios != null) {
                        for (Radio radio : radios.getRadios()) {
                            if (radio.getRadioId() == itemId) {
                                return true;
                            }
                        }
                    }
                    if(radios == null || offset >= radios.getTotal()) {
                        moreItems = false;
                    }
                } else if (type == DataSetKind.DeezerMediaKind.ALBUM) {
                    AlbumDataSet2 albums = fetchAlbumCollection(offset);
                    offset += 20;
                    if (albums != null) {
                        for (Album album : albums.getAlbums()) {
                            if (album.getAlbumId() == itemId) {
                                return true;
                            }
                        }
                    }
                    if(albums == null || offset >= albums.getTotal()) {
                        moreItems = false;
                    }
                } else if (type == DataSetKind.DeezerMediaKind.ARTIST) {
                    ArtistDataSet2 artists = fetchArtistCollection(offset);
                    offset += 20;
                    if (artists != null) {
                        for (Artist artist : artists.getArtists()) {
                            if (artist.getArtistId() == itemId) {
                                return true;
                            }
                        }
                    }
                    if(artists == null || offset >= artists.getTotal()) {
                        moreItems = false;
                    }
                } else if (type == DataSetKind.DeezerMediaKind.PLAYLIST) {
                    PlaylistDataSet playlists = fetchFavoritePlaylists();
                    offset += 20;
                    if (playlists != null) {
                        for (Playlist playlist : playlists.getPlaylists()) {
                            if (playlist.getPlaylistId() == itemId) {
                                return true;
                            }
                        }
                    }
                    if(playlists == null || offset >= playlists.getTotal()) {
                        moreItems = false;
                    }
                } else {
                    moreItems = false;
                }
            }while (moreItems);
        }

        return false;
    }

    /**
     * Tracks are added without a check. Albums, artists and radios are added only when not already
     * present, and return false when they are. Any other kind returns false.
     */
    boolean addToCollection(long itemId, DataSetKind.DeezerMediaKind type) throws DeezerException {
        boolean rslt = false;
        if (type == DataSetKind.DeezerMediaKind.TRACK) {
            rslt = api.addTrackToFavorite(itemId, loginInfo.getAccessToken());
        } else if (type == DataSetKind.DeezerMediaKind.ALBUM) {
            if (!isInCollection(itemId, type)) {
                rslt = api.addAlbumToFavorite(itemId, loginInfo.getAccessToken());
            }
        } else if (type == DataSetKind.DeezerMediaKind.ARTIST) {
            if (!isInCollection(itemId, type)) {
                rslt = api.addArtistToFavorite(itemId, loginInfo.getAccessToken());
            }
        } else if (type == DataSetKind.DeezerMediaKind.RADIO) {
            if (!isInCollection(itemId, type)) {
                rslt = api.addRadioToFavorite(itemId, loginInfo.getAccessToken());
            }
        }

        return rslt;
    }

    /**
     * Negative ids return false. An item is removed only when it is present. After a removal, if
     * the zone is playing something built from that item, the zone gets a fixed command code and
     * the matching current item is cleared.
     */
    boolean deleteFromCollection(long itemId, DataSetKind.DeezerMediaKind type) throws  DeezerException{
        boolean removed = false;

        if (itemId >= 0) {
            if (type == DataSetKind.DeezerMediaKind.TRACK) {
                // The favorite tracks are read before removal so they can still be compared with
                // the active queue afterwards.
                List<Track> userTracks = fetchAllUserTracks();
                if (isInCollection(itemId, type)) {
                    boolean success = api.removeTrackFromFavorite(itemId, loginInfo.getAccessToken());
                    if (success) {
                        if((PlayerManager.getInstance().isActive(getZone()) || PlayerManager.getInstance().isPrepared(getZone())) && PlayerManager.getInstance().getMediaType(getZone()) == PlayerTypes.MusicService.DEEZER_TRACK) {
                            if (currentTrack != null && currentTrack.getId() == itemId && isSameQueue(userTracks)) {
                                PlayerManager.getInstance().invokeCommand(getZone(), 9932680);
                                currentTrack = null;
                            }
                        }
                        removed = true;
                    }
                }
            } else if (type == DataSetKind.DeezerMediaKind.ALBUM) {
                if (isInCollection(itemId, type)) {
                    removed = api.removeAlbumFromFavorite(itemId, loginInfo.getAccessToken());

                    if (removed) {
                        if((PlayerManager.getInstance().isActive(getZone()) || PlayerManager.getInstance().isPrepared(getZone()))&& PlayerManager.getInstance().getMediaType(getZone()) == PlayerTypes.MusicService.DEEZER_TRACK) {
                            // For albums and artists, the full track list is fetched after removal
                            // and compared with the queue.
                            if (currentTrack != null && isSameQueue(fetchTracks(itemId, DeezerListType.ALBUMS))) {
                                PlayerManager.getInstance().invokeCommand(getZone(), 9932680);
                                currentTrack = null;
                            }
                        }
                    }
                }
            } else if (type == DataSetKind.DeezerMediaKind.ARTIST) {
                if (isInCollection(itemId, type)) {
                    removed = api.removeArtistFromFavorite(itemId, loginInfo.getAccessToken());
                    if (removed) {

                        if ((PlayerManager.getInstance().isActive(getZone()) || PlayerManager.getInstance().isPrepared(getZone())) && PlayerManager.getInstance().getMediaType(getZone()) == PlayerTypes.MusicService.DEEZER_ARTIST) {
                            if (currentArtist != null && currentArtist.getArtistId() == itemId) {
                                PlayerManager.getInstance().invokeCommand(getZone(), 9932680);
                                currentArtist = null;
                            }
                        }
                        if ((PlayerManager.getInstance().isActive(getZone()) || PlayerManager.getInstance().isPrepared(getZone())) && PlayerManager.getInstance().getMediaType(getZone()) == PlayerTypes.MusicService.DEEZER_TRACK) {
                            if (currentTrack != null && isSameQueue(fetchTracks(itemId, DeezerListType.ARTISTS))) {
                                PlayerManager.getInstance().invokeCommand(getZone(), 9932680);
                                currentTrack = null;
                            }
                        }
                    }
                }
            } else if (type == DataSetKind.DeezerMediaKind.RADIO) {
                if (isInCollection(itemId, type)) {
                    removed = api.removeRadioFromFavorite(itemId, loginInfo.getAccessToken());
                    if (removed) {

                        if ((PlayerManager.getInstance().isActive(getZone()) || PlayerManager.getInstance().isPrepared(getZone())) && PlayerManager.getInstance().getMediaType(getZone()) == PlayerTypes.MusicService.DEEZER_RADIO) {
                            if (currentRadio != null && currentRadio.getRadioId() == itemId) {
                                PlayerManager.getInstance().invokeCommand(getZone(), 9932680);
                                currentRadio = null;
                            }
                        }
                    }
                }
            }
        }

        return removed;
    }

    /**
     * Removes the track from the provided playlist.
     */
    boolean removeTrackFromPlaylist(long trackId, long playlistId){
        boolean removed = false;

        // Playlist ids of 0 or below are ignored. The tracks are read before removal so the queue
        // can still be matched to the playlist.
        if (playlistId > 0) {
            List<Track> playlistTracks = fetchTracks(playlistId, DeezerListType.PLAYLIST);
            boolean success = api.removeTrackFromPlaylist(trackId, playlistId, loginInfo.getAccessToken());
            if (success) {
                if ((PlayerManager.getInstance().isActive(getZone()) || PlayerManager.getInstance().isPrepared(getZone())) && PlayerManager.getInstance().getMediaType(getZone()) == PlayerTypes.MusicService.DEEZER_TRACK) {
                    // When the queue matches, the zone is stopped only if the removed track is the
                    // current one, and the queue is then reloaded from the updated playlist.
                    if (currentTrack != null && isSameQueue(playlistTracks)) {
                        if(currentTrack != null && trackId == currentTrack.getId()){
                            PlayerManager.getInstance().invokeCommand(getZone(), 9932680);
                            currentTrack = null;
                        }
                        List<Track> playlistTracks2 = fetchTracks(playlistId, DeezerListType.PLAYLIST);
                        setQueue((ArrayList) playlistTracks2);
                    }
                }
                removed = true;
            }
        }


        return removed;
    }

    /**
     * Adds the track to the provided playlist and reloads the queue when that playlist is playing.
     */
    boolean addTrackToPlaylist(long trackId, long playlistId){
        if (playlistId > 0) {
            // Read before adding, because the queue is matched against the playlist's earlier
            // contents.
            List<Track> playlistTracks = fetchTracks(playlistId, DeezerListType.PLAYLIST);
            boolean success = api.addTrackToPlaylist(trackId, playlistId, loginInfo.getAccessToken());
            if (success) {
                if ((PlayerManager.getInstance().isActive(getZone()) || PlayerManager.getInstance().isPrepared(getZone())) && PlayerManager.getInstance().getMediaType(getZone()) == PlayerTypes.MusicService.DEEZER_TRACK) {
                    if (currentTrack != null && isSameQueue(playlistTracks)) {
                        List<Track> playlistTracks2 = fetchTracks(playlistId, DeezerListType.PLAYLIST);
                        setQueue((ArrayList) playlistTracks2);
                    }
                }
                return true;
            }
        }

        return false;

    }

    /**
     * Uses the same paging as fetchAllUserTracks, and also stops when a page has no track list.
     */
    private List<Track> fetchTracks(long id, DeezerListType type){
        boolean areMoreTracks = true;
        int totalRowCount = 20;
        int count = 0;

        ArrayList<Track> tracks = new ArrayList<>();

        do {
            DeezerTrack dataSet = api.getTracks(loginInfo.getAccessToken(), id, type, count, totalRowCount);
            if (dataSet != null && dataSet.getTracks() != null) {
                count += dataSet.getTracks().size();
                totalRowCount = dataSet.getTotal();
                tracks.addAll(dataSet.getTracks());
            }
            if (dataSet == null || dataSet.getTracks() == null || dataSet.getTracks().isEmpty() || count >= dataSet.getTotal()) {
                areMoreTracks = false;
            }
        } while (areMoreTracks);

        return tracks;
    }

    /**
     * Takes the head of the list out, changing the caller's list, so the queue later lacks tracks
     * already played. The id is the radio, artist or user id the service checks against. On "Track
     * id not in radio" it takes and tries at most 10 further tracks. Example: if the first 3 fail,
     * 4 tracks are removed and the fourth is returned. Other errors are rethrown at once, and the
     * first error is rethrown if every retry fails.
     */
    private Track fetchRadioTrack(List<Track> tracks, long id, PlayerTypes.MusicService type) throws DeezerException {
        Track track = tracks.remove(0);
        try {
            track = api.getPlaybackTrack(loginInfo.getAccessToken(), track.getId(), id, config, type);
        } catch (DeezerException ex) {
            if ((ex.getError() != null && ex.getError().getMessage().equalsIgnoreCase("Track id not in radio"))) {
                boolean exception = true;
                for (int i = 0; exception && i < 10 && i < tracks.size(); i++) {
                    try {
                        track = tracks.remove(0);
                        track = api.getPlaybackTrack(loginInfo.getAccessToken(), track.getId(), id, config, type);
                        exception = false;
                    } catch (DeezerException ex2) {
                        if (ex2.getError() == null || !ex2.getError().getMessage().equalsIgnoreCase("Track id not in radio")) {
                            throw ex2;
                        }
                    }
                }

                if (exception) {
                    throw ex;
                }
            } else {
                throw ex;
            }
        }
        return track;
    }

    /**
     * Needs a user; without one it returns NO_ERROR and does nothing. If the flow is already
     * active or prepared on the zone, it returns NO_ERROR without reloading. Otherwise it follows
     * playRadio, using the flow list and the user's id and name as the list id and name.
     */
    PlayerTypes.PlayerError playUserFlow(SpeakerEnums.ZoneLayout zone) throws DeezerException {
        PlayerTypes.PlayerError state;
        if (user != null) {
            if ((PlayerManager.getInstance().isActive(zone) || PlayerManager.getInstance().isPrepared(zone)) && PlayerManager.getInstance().getMediaType(zone) == PlayerTypes.MusicService.DEEZER_USER) {
                state = PlayerTypes.PlayerError.NO_ERROR;
            } else {
                playOrQueue(true, zone);
                DeezerTrack dataSet = api.getTracks(loginInfo.getAccessToken(), 0, DeezerListType.FLOW, 0, 0);
                List<Track> tracks = dataSet.getTracks();
                if (tracks != null && !tracks.isEmpty()) {
                    Track track = fetchRadioTrack(tracks, user.getUserId(), PlayerTypes.MusicService.DEEZER_USER);
                    String image = track.getAlbum().getAlbumId() == 0 ? track.getAlbum().getCoverBig() : String.format(config.getAlbumImageUrlFormat(),track.getAlbum().getAlbumId());
                    state = startPlayback(track.getPlaybackURL(), user.getUserName(), user.getUserId() + "", track.getTitle(), track.getArtist() != null ? track.getArtist().getArtistName() : "", track.getAlbum() != null ? track.getAlbum().getAlbumTitle() : "", image, PlayerTypes.MusicService.DEEZER_USER, zone);
                    if (state == PlayerTypes.PlayerError.NO_ERROR) {

                        // Stop hourly timer
                        stopHourlyTimer();

                        resetSkipCount();
                        resetHourlyCount();

                        // Start hourly timer
                        startHourlyTimer();

                        setQueue((ArrayList<Track>) tracks);
                        playbackSource = PlayerTypes.MusicService.DEEZER_USER;
                        setCurrentTrack(track);
                        setCurrentArtist(null);
                        setCurrentRadio(null);
                        setShuffle(false);
                        setRepeatMode(RepeatMode.REPEAT_OFF);
                        setZone(zone);

                    }
                } else {
                    state = PlayerTypes.PlayerError.COULD_NOT_CONNECT_TO_STREAMING_SERVER;
                }
            }
        } else {
            state = PlayerTypes.PlayerError.NO_ERROR;
        }
        return state;
    }

    /**
     * The username is the return value, and the password is written into pass. Both are null when
     * nothing is stored, or after logout or a failed login has cleared them.
     */
    String readCredentials( AtomicReference<String> pass ) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance( context );
        String userName = preferenceStore.getString( "com.solrovia.playfi.sdk.deezer.username", null );
        pass.set( preferenceStore.getString( "com.solrovia.playfi.sdk.deezer.password", null ) );
        return userName;
    }

    /**
     * The runtime initializes this holder the first time instance is read, so the manager is
     * created lazily and only once.
     */
    static class SingletonHolder {
        private static final DeezerPlayerManager instance = new DeezerPlayerManager();
    }
}

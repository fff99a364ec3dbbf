/*
 * Manages one Juke music session inside the PlayFi SDK. It wraps a JukeApiClient for login,
 * catalog and user-library requests, and drives playback in a zone through PlayerManager. Playback
 * state is either a track queue (trackQueue, queuePosition, shuffleOrder, repeatMode) or a radio
 * station (currentRadio, radioTracks); playbackSource decides which one gotoNext and gotoPrevious
 * walk. playTracks and playRadio set that state up, and tryPlayTrack and tryPlayPosition turn each
 * Track into a stream URL through resolvePlayback and startPlayback. Bad tracks are skipped until
 * RETRY_ATTEMPTS consecutive failures, and then playback is reset. initialize must run before
 * anything that needs the context or the cache; queue-changing paths serialize on playbackLock.
 */
package com.solrovia.playfi.sdk.juke;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.ErrorListener;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.ServiceLoginNotifier;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import org.apache.commons.lang3.StringUtils;

class JukeSingleton extends ServiceLoginNotifier implements ErrorListener {

    /**
     * canRetry allows another skip-ahead attempt while failureCount is below this value. At 10
     * consecutive failures it ends playback instead.
     */
    private static final int RETRY_ATTEMPTS = 10;

    /**
     * Context used in the singleton
     */
    private Context mContext = null;

    /* PlayFi Juke variables */

    /* Current Username */
    private String username = null;

    /* Root URLs for future API calls */
    private RootJuke catalogRoot;
    /**
     * Each root is fetched lazily by its getter and cached here. logout sets all three back to
     * null, so the next getter call fetches them again.
     */
    private RootJuke userRoot;
    private RootJuke publicRoot;

    /* Current State */
    private UserInfo currentUser;
    /**
     * Filled by the first getDiscoverResults call and returned as-is afterwards, until
     * setDiscoverResults replaces it.
     */
    private DiscoverResultSet discoverResults;
    /**
     * The zone of the last successful playRadio or playTracks call. getCurrentRequest falls back
     * to the controller's zone while this is null.
     */
    private ZoneLayout lastRequest;

    /* Currently playing track info */
    private MusicService playbackSource;
    /**
     * The track last started successfully. playTracks compares its ID with the requested one to
     * avoid restarting the same track.
     */
    private Track currentTrack;
    /**
     * This is null while a radio station plays, because playRadio clears it. playTracks fills it
     * with a copy of the caller's list.
     */
    private List<Track> trackQueue;
    /**
     * An index into trackQueue for JUKE_TRACK, or into the current radioTracks page otherwise. It
     * is -1 after resetPlayback, and restorePlayback sets -1 so that gotoNext starts from 0.
     */
    private int queuePosition;

    /* Shuffle variables */
    private boolean shuffle;
    /**
     * An index into shuffleOrder, not into the queue. buildShuffleOrder resets it to 0, which
     * points at the current track.
     */
    private int shuffleIndex;
    /**
     * A permutation of queue positions with the current position at index 0. For example,
     * [1,3,0,2] for a four-track queue playing position 1.
     */
    private ArrayList<Integer> shuffleOrder;

    /* Field used for repeat */
    private RepeatMode repeatMode;

    /* Counter for number of consecutive playback errors */

    private int failureCount;
    /* Radio variables */
    private Radio currentRadio;
    /**
     * The current page of radio tracks. When gotoNext runs past its end, it fetches the following
     * page and replaces this field.
     */
    private TrackDataSet radioTracks;
    /**
     * login sets this to true and then clears it unless the first subscription returned is active.
     */
    private boolean subscriptionActive;

    /* Data Cache for storing API results */
    private JukeDatabase jukeCache;

    /* Listener notified when the singleton is released */
    private JukeShutdownListener listener;

    /* Handler and variables for asynchronous tasks */
    private Handler mainHandler;
    /**
     * loadTracks sets this to false when its thread starts and checks it after each fetch.
     * Successful playTracks or playRadio calls, release and cancelLoading set it to true so that a
     * background load stops before appending.
     */
    private boolean loadCancelled;

    /**
     * Guards the queue, the position and the playback source. Java locks are reentrant, so the
     * recursion gotoNext → tryPlayTrack → gotoNext on one thread does not deadlock.
     */
    private final Object playbackLock = new Object();

    /**
     * Held while getDiscoverResults builds its result set.
     */
    private final Object discoverLock = new Object();

    /* Juke API Client */
    private final JukeApiClient jukeApi;

    /**
     * Private constructor for singleton
     */
    private JukeSingleton() {
        // Bound to the main looper, so the runnables posted by cancelLoading and notifyListener
        // run on the main thread whichever thread posts them.
        mainHandler = new Handler(Looper.getMainLooper());
        jukeApi = new JukeApiClient();
    }

    /**
     * Gets the singleton instance of this Juke Singleton class
     */
    static JukeSingleton getInstance() {
        // The holder class is initialized on first access, so the instance is created lazily, and
        // the JVM's class-initialization guarantee makes this thread safe.
        return InstanceHolder.INSTANCE;
    }

    /**
     * Initializes the {@link JukeSingleton}. If the context for the singleton hasn't been previously set, then it is
     * initialized. The juke credentials are also initialized and the {@link JukeDatabase} is created.
     *
     * @param context The context to associate with this class.
     */
    void initialize(final Context context) throws JukeException {
        // Each call reports an entry analytics event with the caller's package name (null when
        // context is null) and the device count of the controller's current zone.
        Logger.log("sdk.juke", "PlayFiJukeSingleton - reporting Juke entry ");
        PlayFiController.getInstance().trackAnalyticsEvent("Juke", "entry", context != null ? context.getPackageName() : null,
                PlayFiController.getInstance().numberOfConnectedDevices(PlayFiController.getInstance().getZone()));

        // The player controller is registered with PlayerManager on every initialize, not only the
        // first one.
        notifyUpdate(PlayFiController.getInstance().getZone());
        // The context and API credentials are set only while mContext is null. That is on the
        // first call, and again after release has cleared it.
        if (mContext == null) {
            this.mContext = context;
            jukeApi.setCredentials("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");
        }

        // The database is created and opened only once. release closes it and nulls the field, so
        // the next initialize opens a fresh one.
        if (jukeCache == null) {
            jukeCache = new JukeDatabase(context);
            jukeCache.openDatabase();
        }
    }

    /**
     * Hands the Juke player controller to PlayerManager for the given {@link ZoneLayout}.
     *
     * @param request The ZoneLayout to register for.
     */
    protected void notifyUpdate(final ZoneLayout request) {
        // Hands the JukePlayerController singleton to PlayerManager as the only argument of this
        // command for the given zone.
        PlayerManager.getInstance().invokeCommand(request, 391749, new Object[]{JukePlayerController.getInstance()});
    }

    /**
     * An interface for fetching the context of the {@link JukeSingleton}.
     *
     * @return The context saved in the singleton.
     */
    @Override
    protected Context getContext() {
        // Returns null before initialize and after release.
        return mContext;
    }

    /**
     * Returns the currently active track
     * @return
     */
    Track getCurrentTrack() {
        return currentTrack;
    }

    /**
     * Returns the contents of the current queue
     * @return
     */
    TrackDataSet getQueue() {
        // Returns null rather than an empty set when there is no queue or the queue is empty.
        // Otherwise the set holds a new array, so later queue edits do not change it.
        TrackDataSet trackSet = new TrackDataSet();
        if (trackQueue != null && trackQueue.size() > 0) {
            trackSet.setTracks(trackQueue.toArray(new Track[trackQueue.size()]));
        } else {
            trackSet = null;
        }

        return trackSet;
    }

    /**
     * Attempts to make a login request to Juke
     * @param username juke username
     * @param password juke password
     * @return
     */
    LoginInfo login(String username, String password) throws JukeException{
        // A non-null LoginInfo from the API is not enough on its own: the user info must also
        // load, otherwise the method returns null.
        LoginInfo info = jukeApi.login(username, password);
        if(null != info){
            // getUserInfo returns the cached currentUser when one exists, and only asks the API
            // otherwise.
            currentUser = getUserInfo();
            if (currentUser != null) {
                // Assumed active until the subscription check below. For example, an empty
                // subscriptions array, or an inactive first entry, turns it back to false.
                subscriptionActive = true;
                // The credentials are persisted under the keys that loadStoredCredentials and
                // hasStoredCredentials read, and that logout clears.
                PreferenceStore prefStore = PreferenceStore.getInstance(mContext);
                prefStore.putString("juke_username", username);
                prefStore.putString("juke_password", password);
                this.username= username;
                SubscriptionDataSet datSet = fetchSubscriptions();
                if(null == datSet || null == datSet.getSubscriptions() || datSet.getSubscriptions().length <= 0 || !datSet.getSubscriptions()[0].isActive()) {
                    Logger.log("JUKE ", " Subscription is not Active !!!! ");
                    subscriptionActive = false;
                }
                // The logged-in broadcast is sent whether or not the subscription turned out to be
                // active.
                sendLoggedInBroadcast(MusicService.JUKE_TRACK);
            } else {
                info = null;
            }
        }
        return info;
    }

    /**
     * Returns the stored username and passes the stored password out through the AtomicReference.
     * Both are null when nothing is stored.
     */
    String loadStoredCredentials(AtomicReference<String> token) {
        PreferenceStore prefStore = PreferenceStore.getInstance(mContext);
        String storedUsername = prefStore.getString("juke_username", null);
        String storedPassword = prefStore.getString("juke_password", null);
        token.set(storedPassword);

        return storedUsername;
    }

    /**
     * Return if there is an active subscription
     * @return
     */
    boolean isSubscriptionActive() {
        return subscriptionActive;
    }

    /**
     * Return if there are stored credentials.
     * @return
     */
    boolean hasStoredCredentials() {
        // Reports false unless a user is loaded in this session and a context is set. The ""
        // defaults make missing keys count as empty.
        boolean storedCredentials = false;
        if(currentUser != null && mContext != null) {
            PreferenceStore prefStore = PreferenceStore.getInstance(mContext);
            String userName = prefStore.getString("juke_username", "");
            String password = prefStore.getString("juke_password", "");
            storedCredentials = !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password);
        }
        return storedCredentials;
    }

    /**
     * Sets the listener for this singleton
     *
     * @param listener
     */
    synchronized void setListener(JukeShutdownListener listener) {
        this.listener = listener;
    }


    /**
     * Releases resources allocated by this singleton
     */
    void release() {
        // Setting the flag first makes any running loadTracks thread stop at its next check. The
        // listener callback is posted to the main thread, so it runs after this method's current
        // main-thread work finishes.
        loadCancelled = true;
        notifyListener();

        if(jukeCache != null){
            jukeCache.close();
            jukeCache = null;
        }

        if(trackQueue != null) {
            // Only the queue contents are cleared. currentTrack, shuffleOrder and the position
            // keep their values.
            trackQueue.clear();
        }

        // After this, methods that pass mContext to PreferenceStore or LocalBroadcastManager run
        // without a context until initialize is called again.
        mContext = null;
    }

    /**
     * Cancels any pending track loading
     */
    void cancel() {
        // The flag is set asynchronously on the main thread, not before this call returns.
        cancelLoading();
    }

    Radio getCurrentRadio() {
        return currentRadio;
    }

    /**
     * Turning shuffle on always rebuilds the order around the current queue position.
     * PlayerManager is told the new mode in both directions.
     */
    void setShuffle(boolean shuffle) {
        if (shuffle) {
            // we can't have repeat single mode and shuffle at the same time, repeat all will be best appropriate
            if (getRepeatMode() == RepeatMode.REPEAT_ONE) {
                setRepeatMode(RepeatMode.REPEAT_ALL);
            }
            // The order is built before the flag is set, so shuffleIndex is already 0 when
            // isShuffle first reports true.
            buildShuffleOrder();
        }
        this.shuffle = shuffle;
        PlayerManager.getInstance().setShuffleMode(MusicService.JUKE_TRACK, shuffle);
    }

    /**
     * Gets the currently active repeat mode. The default repeat mode is repeat off
     * mode.
     *
     * @return the currently active repeat mode.
     */
    RepeatMode getRepeatMode() {
        // A null repeatMode reads as REPEAT_OFF, so callers never see null.
        return (repeatMode != null) ? repeatMode : RepeatMode.REPEAT_OFF;
    }

    /**
     * Sets the repeat mode for the player.The default repeat mode is repeat off mode.
     *
     * @param repeat
     *            The mode which needs to be set.
     * @see RepeatMode
     */
    private synchronized void setRepeatMode(RepeatMode repeat) {
        // The change is applied only when PlayerManager reports JUKE_TRACK media for the current
        // zone. Otherwise the call does nothing, and cycleRepeatMode has no visible effect.
        if (PlayerManager.getInstance().getMediaType(getCurrentRequest()) == MusicService.JUKE_TRACK) {
            repeatMode = repeat;
            PlayerManager.getInstance().setRepeatMode(MusicService.JUKE_TRACK, repeatMode);
        }
    }

    /**
     * When the repeat button is pressed on the Player UI, the currently active Repeat mode is changed to the next available
     * mode.There are three repeat modes available: Repeat All, Repeat One and Repeat Off.
     * <p>
     * If the currently active mode is Repeat All, then the Repeat mode is changed to Repeat One. If the currently active Mode
     * is Repeat One, then the Repeat Mode is changed to Repeat Off. If the currently active Mode is Repeat Off, then the
     * Repeat mode is changed to Repeat All.
     */
    synchronized void cycleRepeatMode() {
        // Cycles OFF → ALL → ONE → OFF. Each step goes through setRepeatMode, so its media-type
        // check applies.
        switch (getRepeatMode()) {
            case REPEAT_OFF:
                setRepeatMode(RepeatMode.REPEAT_ALL);
                break;
            case REPEAT_ONE:
                setRepeatMode(RepeatMode.REPEAT_OFF);

                break;
            case REPEAT_ALL:
                // Entering REPEAT_ONE also switches shuffle off. This is the counterpart of
                // setShuffle promoting REPEAT_ONE to REPEAT_ALL, so these two paths never turn
                // both on.
                setRepeatMode(RepeatMode.REPEAT_ONE);
                if (isShuffle()) {
                    setShuffle(false);
                }
                break;
        }
    }

    boolean isShuffle() {
        return shuffle;
    }

    /**
     * Generates a list of shuffled queue positions
     */
    private void buildShuffleOrder() {
        // With no queue, nothing changes: shuffleIndex and any existing order are left as they
        // were.
        if (trackQueue != null) {
            shuffleIndex = 0;

            if (shuffleOrder == null) {
                shuffleOrder = new ArrayList<>();
            } else {
                shuffleOrder.clear();
            }

            int queueSize = trackQueue.size();
            // A copy of the current position. It is the one entry kept out of the shuffle and
            // placed first at the end.
            int queuePos = queuePosition;
            int trackIndex = 0;

            /* List every queue position except the one currently playing. */
            for (int pos = 0; pos < queueSize; pos++) {
                // trackIndex always equals pos here, so the list becomes 0..queueSize-1 with value
                // i at index i.
                shuffleOrder.add(trackIndex);
                trackIndex++;
            }

            if (queuePos >= 0) {
                // remove(int) removes by index. Because value i sits at index i, this drops
                // exactly the current position, which needs queuePos to be below queueSize. A
                // position of -1 removes nothing and is still prepended, giving queueSize+1
                // entries.
                shuffleOrder.remove(queuePos);
            }

            // Seeded with System.nanoTime, so each rebuild gives a different order.
            Random randomizer = new Random(System.nanoTime());

            /* Shuffle the remaining positions */
            for (int index = shuffleOrder.size() - 1; index > 0; index--) {
                // This is a Fisher–Yates shuffle: each index, from the last down to 1, swaps with
                // a random index in 0..index. For example, with a queue of 4 playing position 1:
                // [0,1,2,3] → remove index 1 → [0,2,3] → shuffled to [3,0,2] → prepend 1 →
                // [1,3,0,2].
                int shuffledIndex = randomizer.nextInt(index + 1);
                int itemPosition = shuffleOrder.get(index);
                shuffleOrder.set(index, shuffleOrder.get(shuffledIndex));
                shuffleOrder.set(shuffledIndex, itemPosition);
            }

            /* Prepend the currently selected position */
            shuffleOrder.add(0, queuePos);
        }
    }

    /**
     * Gets the queue position of the next shuffled track
     *
     * @return Queue position of the next shuffled track
     */
    private int nextShuffledPosition() {
        // Advances shuffleIndex by one and returns the queue position stored there. Past the end
        // it clamps to the last entry. For example, order [1,3,0,2] at index 3 gives nextIndex 4,
        // which clamps back to 3 and returns 2 again.
        int nextIndex = shuffleIndex + 1;

        shuffleIndex = nextIndex;

        // The order is built lazily if shuffle was never turned on through setShuffle.
        if (shuffleOrder == null) {
            buildShuffleOrder();
        }

        if (nextIndex >= shuffleOrder.size() || shuffleIndex < 0) {
            nextIndex = shuffleOrder.size() - 1;
            shuffleIndex = nextIndex;
        }

        return shuffleOrder.get(nextIndex);
    }

    /**
     * Gets the queue position of the previous shuffled track
     *
     * @return Queue position of the previous shuffled track
     */
    private int previousShuffledPosition() {
        // At index 0 the index wraps to the queue size, so the decrement below lands on the last
        // entry. For example, with a queue of 4, index 0 → 4 → 3, which returns shuffleOrder[3].
        if (getShuffleIndex() == 0) {
            shuffleIndex = trackQueue.size();
        }

        if (shuffleOrder == null) {
            buildShuffleOrder();
        }

        int prevIndex = shuffleIndex - 1;

        shuffleIndex = prevIndex;

        // Any out-of-range result is clamped to the last entry of the order.
        if (prevIndex < 0 || prevIndex >= shuffleOrder.size()) {
            shuffleIndex = shuffleOrder.size() - 1;
        }

        return shuffleOrder.get(shuffleIndex);
    }

    private int getShuffleIndex() {
        return shuffleIndex;
    }

    private void resetFailures() {
        failureCount = 0;
    }

    private void incrementFailures() {
        failureCount++;
    }

    /**
     * This has a side effect. Once the limit is reached it ends playback and returns false, so
     * callers' "canRetry(...) && gotoNext(...)" skips the next attempt through short-circuit
     * evaluation.
     */
    private boolean canRetry(final ZoneLayout zone) {
        boolean retry = false;

        if (failureCount < RETRY_ATTEMPTS) {
            retry = true;
        } else {
            handlePlaybackEnd(false, zone);
        }

        return retry;
    }

    /**
     * Checks for unresolvable host error
     *
     * @param e
     * @return True if error type is unresolvable
     */
    private boolean isHostUnresolvable(JukeException e) {
        // tryPlayTrack uses this to treat DNS failures as network trouble: they are not counted as
        // track failures and do not skip ahead.
        return (e.getErrorEnum() == JukeErrorCode.COULD_NOT_RESOLVE_HOST) ? true : false;
    }

    /**
     * Always allows playback.
     *
     * @return true
     */
    boolean allowPlayback(MusicService playbackSource, boolean stubLoad, ZoneLayout requestedFor) {
        // The arguments are ignored, so this always returns true.
        return true;
    }

    /**
     * Radio playback can only be resumed from queue position 0.
     *
     * @param playbackSource
     *            To determine what type of playback.
     * @param requestedFor
     *            To initiate playback.
     * @return
     */
    boolean canResume(final MusicService playbackSource, ZoneLayout requestedFor) {
        // Radio can be resumed only at position 0 of its current page. Track queues can always be
        // resumed.
        if (playbackSource == MusicService.JUKE_RADIO && getQueuePosition() != 0) {
            return false;
        }

        return true;
    }

    @Override
    public void onError(ZoneLayout requestedFor, MusicService playbackSource, PlaybackConstants.MediaError error) {
        // PlayerManager reaches this through the callback that handlePlaybackEnd(true, ...)
        // registers. Any media error ends playback the non-immediate way.
        handlePlaybackEnd(false, requestedFor);
    }

    private void handlePlaybackEnd(boolean immediate, final ZoneLayout requestedFor) {
        // In immediate mode this only registers this object as the zone's callback with
        // PlayerManager. No playback state is reset, which is why playRadio and playTracks call it
        // before they load a new item.
        if (immediate) {
            PlayerManager.getInstance().addCallback(this, requestedFor);
        } else {
            // For a track queue the whole queue is reset. For radio, the next track is tried on a
            // new thread because gotoNext may fetch pages over the network, and a reset happens
            // only if that fails.
            if (playbackSource == MusicService.JUKE_TRACK) {
                resetPlayback(requestedFor);
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!gotoNext(false, requestedFor)) {
                                resetPlayback(requestedFor);
                            }
                        } catch (Exception e) {
                            // Exceptions on the worker thread are printed and do not reach any
                            // caller.
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    private void resetPlayback(final ZoneLayout requestedFor) {
        // An all-null load stops the current stream. It uses getCurrentRequest(), while the
        // command and clear below use requestedFor.
        PlayerManager.getInstance().loadTrack(null, null, null, null, null, playbackSource, getCurrentRequest());
        if (trackQueue != null) {
            trackQueue.clear();
        }
        currentTrack = null;
        currentRadio = null;
        // -1 marks "no position": restorePlayback and buildShuffleOrder both handle this value.
        queuePosition = -1;

        // Sends this argument-less command to the zone and then clears it. logout sends the same
        // command to the current zone.
        PlayerManager.getInstance().invokeCommand(requestedFor, 9932693, new Object[0]);
        PlayerManager.getInstance().clearZone(requestedFor);
    }

    /* Play Radio station */
    PlayerError playRadio(Radio radio, final ZoneLayout requestedFor) throws JukeException {

        // Starts a radio station from the first track of its first page. On any failure the
        // previous playback state is left unchanged and an error code is returned; the same
        // station already active or prepared in this zone returns NO_ERROR without reloading.
        TrackDataSet tracks = null;
        PlayerError checkType = PlayerError.NO_ERROR;

        if (radio != null) {
            synchronized (playbackLock) {
                // The radio-ID comparison needs the current radio to have a non-null ID. The match
                // also requires the zone to report JUKE_RADIO media, so a station left over from
                // an earlier session in another state is reloaded.
                if (getCurrentRadio() != null && getCurrentRadio().getRadioID().equals(radio.getRadioID())
                        && (PlayerManager.getInstance().isActive(requestedFor) || PlayerManager.getInstance().isPrepared(requestedFor))
                        && PlayerManager.getInstance().getMediaType(requestedFor) == MusicService.JUKE_RADIO) {
                    // if the same track is playing in this zone do not resend it
                    return PlayerError.NO_ERROR;
                } else {

                    /* Clear out zone queue */
                    handlePlaybackEnd(true, requestedFor);

                    Logger.log("sdk.juke",
                            "PlayFiJukeSingleton - " + "JUKE Nowplaying" + " RADIO : Radio Id = " + radio.getRadioID());

                    // The station's "catalog:radio" link yields the first page of tracks. gotoNext
                    // falls back to the same link when a page has no "next" link.
                    tracks = fetchTracks(JukeLinks.findHref(radio.getLinks(), null, "catalog:radio"));

                    // A null page and an empty page are both reported as INVALID_URL.
                    if (tracks == null) {
                        checkType = PlayerError.INVALID_URL;
                    } else if (tracks.getTracks() == null || tracks.getTracks().length <= 0) {

                        Logger.log("sdk.juke", "PlayFiJukeSingleton - " + "JUKE " + "Nowplaying"
                                + " RADIO : Radio trackList is NULL  ");
                        checkType = PlayerError.INVALID_URL;
                    } else {

                        // Only the first track is tried here. Unlike gotoNext, a bad first track
                        // fails the call instead of skipping ahead.
                        Track track = tracks.getTracks()[0];

                        if (track == null) {
                            Logger.log("sdk.juke",
                                    "PlayFiJukeSingleton - " + "JUKE " + "Nowplaying" + " : getTracksDetails returned NULL ");

                            // The check is <= 5, so a track of exactly 5 seconds is rejected and a
                            // 6-second track plays.
                            checkType = PlayerError.INVALID_URL;
                        } else if (track.getLengthInSeconds() <= 5) {
                            // tracks of 5 seconds or less are rejected
                            Logger.log("sdk.juke",
                                    "PlayFiJukeSingleton - " + "JUKE " + "Nowplaying" + " : track duration is < 5 ");

                            checkType = PlayerError.FILE_SIZE_TOO_SMALL;
                        } else {

                            // This may fall back to the track's sample stream; see
                            // resolvePlayback.
                            PlaybackDataSet ds = resolvePlayback(track);

                            // Only HTTP options are used, and only the "play:playback" link of the
                            // first one. An RTMP-only result therefore counts as INVALID_URL.
                            if (ds == null || ds.getHttpOption() == null || ds.getHttpOption().length <= 0) {

                                Logger.log("sdk.juke",
                                        "PlayFiJukeSingleton - " + "JUKE " + "Nowplaying" + " RADIO : getPlayback returned NULL ");

                                checkType = PlayerError.INVALID_URL;
                            } else {
                                // The cover comes from the 256x256 image link, which may be null.
                                // A null cover is passed through.
                                String coverUrl = JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(),
                                        "catalog:https-image-256x256");

                                // play the track
                                Logger.log("sdk.juke",
                                        "PlayFiJukeSingleton - " + "JUKE " + "Nowplaying" + " RADIO after getTracksDetails : "
                                                + "Track Id = " + track.getTrackId() + " Url = " + JukeLinks.findHref(ds.getHttpOption()[0].getLinks(), null, "play:playback")
                                                + " and ArtistName = " + track.getArtistName()
                                                + "Album Name = " + track.getAlbumName()
                                                + " CoverUrl = " + coverUrl);

                                // The zone callback is registered again right before loading, as
                                // the track path also does.
                                handlePlaybackEnd(true, requestedFor);

                                String trackName = track.getName();

                                String albumName = track.getAlbumName();

                                String artistName = track.getArtistName();

                                String resourcePath = JukeLinks.findHref(ds.getHttpOption()[0].getLinks(), null, "play:playback");

                                if (resourcePath != null) {
                                    // Unlike queue playback, the station name and radio ID go to
                                    // PlayerManager with the track metadata.
                                    checkType = startPlayback(resourcePath,radio.getName(),radio.getRadioID(), trackName, artistName, albumName, coverUrl,
                                            MusicService.JUKE_RADIO, requestedFor);

                                    if (checkType != PlayerError.NO_ERROR) {
                                        Logger.log("sdk.juke",
                                                "PlayFiJukeSingleton - " + "  JUKE " + "Nowplaying" + " RADIO :  CHECKTYPE ERROR  = " + checkType);

                                        // An early return keeps the old source, queue and radio
                                        // state, because they are only replaced below.
                                        return checkType;
                                    }

                                    // Any background loadTracks run is cancelled, since its
                                    // results would go into the track queue that radio playback
                                    // discards.
                                    loadCancelled = true;

                                    /* Set the playback source and queue info */
                                    radioTracks = tracks;
                                    // State is switched only after a successful start.
                                    // queuePosition 0 now indexes radioTracks, and the null
                                    // trackQueue makes getQueue return null.
                                    playbackSource = MusicService.JUKE_RADIO;

                                    resetFailures();
                                    currentRadio = radio;
                                    queuePosition = 0;
                                    trackQueue = null;
                                    currentTrack = track;
                                    // Repeat is forced off for radio, subject to setRepeatMode's
                                    // media-type check.
                                    setRepeatMode(RepeatMode.REPEAT_OFF);

                                    lastRequest = requestedFor;
                                } else {
                                    checkType = PlayerError.INVALID_URL;
                                }
                            }
                        }
                    }

                }
            }
        }

        return checkType;
    }

    /**
     * Common code for initializing playback requests
     *
     * @param url
     *            Url to be played
     * @param trackName
     *            Name of the track
     * @param albumName
     *            Name of the album
     * @param artistName
     *            Name of the artist
     * @return SUCCESS if validated and successfully started playback
     */
    private PlayerError startPlaybackSimple(String url, String trackName, String artistName, String albumName, String imageUrl,
                                            MusicService source, ZoneLayout requestedFor) {
        // Queue tracks carry no station name or radio ID, so both are passed as null.
        return startPlayback(url, null, null, trackName, artistName, albumName, imageUrl, source, requestedFor);
    }

    /**
     * Common code for initializing playback requests
     * @param url
     *            Url to be played
     * @param trackName
     *            Name of the track
     * @param albumName
     *            Name of the album
     * @param artistName
     *            Name of the artist
     * @param radioId ID of the radio station
     * @param stationName Name of Radio station
     * @return SUCCESS if validated and successfully started playback
     */
    private PlayerError startPlayback(String url,String stationName,String radioId,
                                      String trackName, String artistName, String albumName, String imageUrl,
                                      MusicService source, ZoneLayout requestedFor) {
        // A null URL fails with INVALID_URL without contacting PlayerManager. Otherwise
        // PlayerManager's error is returned unchanged, and success clears the failure counter.
        PlayerError checkType = PlayerError.NO_ERROR;

        if (url == null) {
            checkType = PlayerError.INVALID_URL;
        } else {

            /* Issue the playback request to PlayerManager */
            checkType = PlayerManager.getInstance().loadTrackFull(url, stationName,radioId, getUserDisplayName(), trackName, artistName, albumName, imageUrl,
                    source, requestedFor);
            // getUserDisplayName() goes to PlayerManager along with the track metadata.
            if (checkType == PlayerError.NO_ERROR) {
                resetFailures();
            } else {
                return checkType;
            }

            checkType = PlayerError.NO_ERROR;
        }

        return checkType;

    }
    /**
     * Issues a playback request for the current queue contents
     *
     * @param pos Queue position to play
     */
    PlayerError playTracks(List<Track> tracks, int pos, final ZoneLayout requestedFor, boolean shufflePlayback)
            throws JukeException {
        // Starts queue playback of tracks at pos, or at a random position when shufflePlayback is
        // set. On success the queue is replaced with a copy of tracks; a null list returns
        // NO_ERROR and does nothing.
        PlayerError checkType = PlayerError.NO_ERROR;

        if (tracks != null) {
            synchronized (playbackLock) {
                try {
                    if (shufflePlayback) {
                        Random randomizer = new Random(System.nanoTime());
                        // The random start overrides the pos argument, and shuffle is then forced
                        // on further down.
                        pos = randomizer.nextInt(tracks.size());
                    }
                    // Positions outside the list fail with INVALID_URL, which is set in the else
                    // branch at the end.
                    if (pos >= 0 && pos < tracks.size()) {
                        String trackId = tracks.get(pos).getTrackId();

                        // A missing ID on the chosen track means the list holds partial entries,
                        // so every entry is fetched in full. Entries that fail to load are dropped
                        // and pos is remapped. For example, with 4 entries and pos 2, if entry 1
                        // fails, fullTracks has 3 items and pos becomes 1.
                        if (trackId == null) {
                            ArrayList<Track> fullTracks = new ArrayList<Track>();
                            int fullPos = -1;
                            int index = 0;

                            for (Track trk : tracks) {
                                Track track = fetchTrack(JukeLinks.findHref(trk.getLinks(), trk.getLinkTemplates(), "catalog:track"));
                                if (track != null) {
                                    if (index == pos) {
                                        fullPos = fullTracks.size();
                                    }
                                    fullTracks.add(track);
                                }
                                index++;
                            }

                            // The chosen entry itself failed to load, so there is nothing to play.
                            if (fullPos < 0) {
                                return PlayerError.INVALID_URL;
                            }

                            pos = fullPos;
                            trackId = fullTracks.get(pos).getTrackId();
                            tracks = fullTracks;
                        }
                        Logger.log("sdk.juke",
                                "PlayFiJukeSingleton - " + "JUKE " + "Nowplaying" + " : Track Id = " + trackId);

                        // The track is not restarted only when the same ID is already active or
                        // prepared as JUKE_TRACK in this zone and the queue has the same IDs in
                        // the same order. Then only the shuffle setting is applied.
                        if (getCurrentTrack() != null && getCurrentTrack().getTrackId().equals(trackId)
                                && (PlayerManager.getInstance().isActive(requestedFor) || PlayerManager.getInstance().isPrepared(requestedFor))
                                && PlayerManager.getInstance().getMediaType(requestedFor) == MusicService.JUKE_TRACK
                                && isSameQueue(tracks)) {
                            // if the same track is playing in this zone do not resend it
                            boolean shuffle = true;
                            // shufflePlayback forces shuffle on; otherwise the current shuffle
                            // setting is kept and reapplied.
                            if (!shufflePlayback) {
                                shuffle = isShuffle();
                            }
                            setShuffle(shuffle);
                            return PlayerError.NO_ERROR;
                        } else {

                            /* Clear out zone queue */
                            handlePlaybackEnd(true, requestedFor);
                            // The list entry is used as-is. After the fetch above it is a fully
                            // loaded track.
                            Track track = tracks.get(pos);

                            if (track == null) {
                                Logger.log("sdk.juke",
                                        "PlayFiJukeSingleton - " + "JUKE " + "Nowplaying" + " : getTracksDetails returned NULL ");
                                checkType = PlayerError.INVALID_URL;
                            } else if (track.getLengthInSeconds() <= 5) {
                                // tracks of 5 seconds or less are rejected
                                Logger.log("sdk.juke",
                                        "PlayFiJukeSingleton - " + "JUKE " + "Nowplaying" + " : track duration is < 5 ");
                                checkType = PlayerError.FILE_SIZE_TOO_SMALL;
                            } else {

                                PlaybackDataSet ds = resolvePlayback(track);

                                if (ds == null || ds.getHttpOption() == null || ds.getHttpOption().length <= 0) {

                                    /* Display fail message */
                                    Logger.log("sdk.juke",
                                            "PlayFiJukeSingleton - " + "JUKE " + "Nowplaying" + " : getPlayback returned NULL ");
                                    checkType = PlayerError.INVALID_URL;
                                } else {
                                    // As in playRadio, only the "play:playback" link of the first
                                    // HTTP option is tried.
                                    String url = JukeLinks.findHref(ds.getHttpOption()[0].getLinks(), null, "play:playback");
                                    if (url == null) {
                                        // URL not found .
                                        /* Display fail message */
                                        Logger.log("sdk.juke",
                                                "PlayFiJukeSingleton - " + "JUKE " + "Nowplaying" + " : Track Url is NULL ");
                                        checkType = PlayerError.INVALID_URL;
                                    } else {
                                        String coverUrl = JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(),
                                                "catalog:https-image-256x256");
                                        // play the track
                                        Logger.log("sdk.juke",
                                                "PlayFiJukeSingleton - " + "JUKE " + "Nowplaying" + " after getTracksDetails : "
                                                        + "Track Id = " + track.getTrackId() + " Url = "
                                                        + url
                                                        + " and ArtistName = " + track.getArtistName()
                                                        + "Album Name = " + track.getAlbumName()
                                                        + " CoverUrl = " + coverUrl);

                                        handlePlaybackEnd(true, requestedFor);

                                        String trackName = track.getName();

                                        String albumName = track.getAlbumName();

                                        String artistName = track.getArtistName();

                                        // Queue tracks go through startPlaybackSimple, so no
                                        // station name or radio ID is attached.
                                        checkType = startPlaybackSimple(url, trackName, artistName, albumName, coverUrl,
                                                MusicService.JUKE_TRACK, requestedFor);

                                        if (checkType == PlayerError.NO_ERROR) {

                                            /* Set the playback source and queue info */
                                            loadCancelled = true;
                                            playbackSource = MusicService.JUKE_TRACK;
                                            Logger.log("sdk.juke",
                                                    "PlayFiJukeSingleton - " + "  JUKE " + "Nowplaying" + " :  POSITION set to = " + pos);
                                            resetFailures();
                                            // Clearing the radio fields makes gotoNext and
                                            // gotoPrevious use the track-queue branches from now
                                            // on.
                                            currentRadio = null;
                                            radioTracks = null;
                                            queuePosition = pos;
                                            // The queue is copied into a new ArrayList, so later
                                            // changes to the caller's list do not affect it.
                                            trackQueue = new ArrayList<Track>(tracks);
                                            boolean setShuffle = true;
                                            if (!shufflePlayback) {
                                                setShuffle = isShuffle();
                                            }
                                            // setShuffle runs after queuePosition is set, so a
                                            // rebuilt shuffle order starts with the new position.
                                            setShuffle(setShuffle);
                                            currentTrack = track;
                                            lastRequest = requestedFor;
                                        } else {
                                            Logger.log("sdk.juke",
                                                    "PlayFiJukeSingleton - " + "  JUKE " + "Nowplaying" + " :  CHECKTYPE ERROR  = " + checkType);
                                        }

                                    }
                                }
                            }
                        }
                    } else {
                        checkType = PlayerError.INVALID_URL;
                        /* Invalid Position provided, Cannot start playing. */
                        Logger.log("sdk.juke",
                                "PlayFiJukeSingleton - " + "RHAPSODY " + "Nowplaying" + " : invalid Position provided ");
                    }
                } catch (JukeException e) {
                    // The exception is logged and rethrown. Leaving the synchronized block
                    // releases playbackLock.
                    e.printStackTrace();
                    throw e;
                }
            }
        }

        return checkType;
    }

    int getQueuePosition() {
        return queuePosition;
    }

    /**
     * Compare the current queue to the given queue to see if they match
     *
     * @param tracks Queue for comparison
     * @return True if the track ID's match
     */
    private boolean isSameQueue(List<Track> tracks) {
        // Compares track IDs position by position. TextUtils.equals treats two nulls as equal. For
        // example, queues [a,b] and [a,b] match, while [a,b] and [b,a] or lists of different
        // length do not.
        boolean match = false;

        if (trackQueue != null && tracks != null && trackQueue.size() == tracks.size()) {
            for (int i = 0; i < trackQueue.size(); i++) {
                if (!TextUtils.equals(trackQueue.get(i).getTrackId(), tracks.get(i).getTrackId())) {
                    return match;
                }
            }

            match = true;
        }

        return match;
    }

    /**
     * Attempts to play a particular track from the queue. If unsuccessful, it counts the failure and moves on to the
     * next track while retries remain.
     *
     * @param pos Queue position to play
     * @param track Track Information
     * @return True if the item was started successfully
     */
    private boolean tryPlayTrack(boolean forceNext, int pos, Track track, final ZoneLayout requestedFor) {
        // Plays track at pos and makes pos the current position before trying. Every failure
        // except an unresolvable host counts toward the retry limit and moves on through gotoNext.
        // For example, if position 2 of 5 is too short, the counter increases and gotoNext tries
        // position 3.
        boolean success = false;
        // The position is set first, so that gotoNext on the failure paths advances from pos and
        // not from the previously playing position.
        queuePosition = pos;
        if (track == null || track.getLengthInSeconds() <= 5) {
            incrementFailures();

            // forceNext becomes gotoNext's isResume flag. In REPEAT_ONE mode that flag decides
            // whether the retry advances or replays the same position.
            success = canRetry(requestedFor) && gotoNext(forceNext, requestedFor);
        } else {
            try {

                PlaybackDataSet ds = resolvePlayback(track);

                if (ds == null || ds.getHttpOption() == null || ds.getHttpOption().length <= 0) {
                    incrementFailures();

                    success = canRetry(requestedFor) && gotoNext(forceNext, requestedFor);
                } else {
                    String url = JukeLinks.findHref(ds.getHttpOption()[0].getLinks(), null, "play:playback");

                    if (url == null) {
                        // URL not found .
                        incrementFailures();

                        success = canRetry(requestedFor) && gotoNext(forceNext, requestedFor);
                    } else {
                        String trackName = track.getName();

                        // For radio, the station name and ID come from currentRadio. For queue
                        // tracks both are null.
                        String stationName = (playbackSource == MusicService.JUKE_TRACK) ? null : currentRadio.getName();

                        String radioId = (playbackSource == MusicService.JUKE_TRACK) ? null : currentRadio.getRadioID();

                        String coverUrl = JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(),
                                "catalog:https-image-256x256");

                        PlayerError result = startPlayback(url, stationName, radioId, trackName,
                                track.getArtistName(), track.getAlbumName(), coverUrl, playbackSource, requestedFor);

                        if (result == PlayerError.NO_ERROR) {
                            // currentTrack changes only after a successful start.
                            currentTrack = track;
                            success = true;
                        } else {
                            incrementFailures();

                            success = canRetry(requestedFor) && gotoNext(forceNext, requestedFor);
                        }
                    }
                }
            } catch (JukeException e) {
                // An unresolvable host returns false without counting a failure or skipping, so a
                // network outage does not skip through the whole queue.
                if (!isHostUnresolvable(e)) {
                    incrementFailures();

                    success = canRetry(requestedFor) && gotoNext(forceNext, requestedFor);
                }
            } catch (Exception e) {
                // Other exceptions are printed and the method returns false without retrying.
                e.printStackTrace();
            }
        }

        return success;
    }

    /**
     * Plays the next item in the playback queue/Radio Tracks, retrying while the failure limit allows
     *
     * @param isResume Whether this is from resume or not
     *
     */
    boolean gotoNext(boolean isResume, final ZoneLayout requestedFor) {
        // Advances playback according to source, shuffle and repeat mode, and returns whether a
        // track started. Reaching the end of a non-repeating queue returns false and leaves the
        // position unchanged.
        boolean success = true;
        synchronized (playbackLock) {
            if (playbackSource == MusicService.JUKE_TRACK) {
                if (isShuffle()) {
                    // In shuffle mode playback stops when the order is used up, even with
                    // REPEAT_ALL. For example, order [1,3,0,2] at index 3 gives 3+1 >= 4, which
                    // returns false.
                    if ((getShuffleIndex() + 1) >= trackQueue.size()) {
                        success = false;
                    } else {
                        int newPos = nextShuffledPosition();
                        if (newPos >= trackQueue.size()) {
                            success = false;
                        } else {
                            // tryPlayTrack receives isResume as forceNext, so failed shuffled
                            // tracks retry through gotoNext with the same flag.
                            success = tryPlayTrack(isResume, newPos, trackQueue.get(newPos), requestedFor);
                        }
                    }
                } else if ((queuePosition + 1) >= trackQueue.size() && getRepeatMode() == RepeatMode.REPEAT_ALL) {
                    /*
                     * When next button is pressed at the end of the queue when repeat all is on.
                     */
                    success = tryPlayTrack(isResume, 0, trackQueue.get(0), requestedFor);
                } else if (getRepeatMode() == RepeatMode.REPEAT_ONE) {
                    // In REPEAT_ONE mode, a call without isResume replays the current position.
                    // With isResume it moves one forward and skips null or too-short tracks by
                    // recursing.
                    int pos = queuePosition;
                    if (isResume) {
                        pos += 1;
                        if (pos >= trackQueue.size()) {
                            // At the end of the queue, REPEAT_ONE with isResume returns false
                            // instead of wrapping.
                            return false;
                        }
                        Track track = trackQueue.get(pos);
                        if (null == track || track.getLengthInSeconds() <= 5) {
                            incrementFailures();
                            if (canRetry(requestedFor)) {
                                // queuePosition advances before the recursive call, so the next
                                // call starts one past the rejected track.
                                queuePosition = pos;
                                return gotoNext(true, requestedFor);
                            } else {
                                return false;
                            }
                        }
                    }
                    /* Replay the same item in the queue */
                    success = tryPlayTrack(isResume, pos, trackQueue.get(pos), requestedFor);
                } else {
                    // Plain sequential advance. Past the last track it returns false, so with
                    // REPEAT_OFF playback simply stops.
                    int pos = queuePosition + 1;
                    if (pos >= trackQueue.size()) {
                        success = false;
                    } else {
                        success = tryPlayTrack(isResume, pos, trackQueue.get(pos), requestedFor);
                    }
                }
            } else {
                // Radio branch: next track on the current page, else the next page, else the
                // station's first page again.
                if (getCurrentRadio() != null) {
                    try {
                        Logger.log("sdk.juke",
                                "PlayFiJukeSingleton - " + "JUKE gotoNext RADIO : Radio Id = " + getCurrentRadio().getRadioID());

                        TrackDataSet tracks = radioTracks;
                        if (tracks == null || tracks.getTracks() == null) {
                            Logger.log("sdk.juke",
                                    "PlayFiJukeSingleton - " + "JUKE gotoNext RADIO : getting trackList as NULL ");

                            return false;
                        } else {

                            // The current page still has a track after queuePosition.
                            if (tracks.getTracks().length > queuePosition + 1) {

                                Track track = tracks.getTracks()[queuePosition + 1];

                                if (track == null || track.getLengthInSeconds() <= 5) {
                                    incrementFailures();
                                    // The bad track is skipped by moving the position past it and
                                    // recursing, as long as retries remain.
                                    queuePosition++;
                                    return canRetry(requestedFor) && gotoNext(false, requestedFor);

                                } else {
                                    // tryPlayTrack sets queuePosition to the new index.
                                    return tryPlayTrack(isResume, queuePosition + 1, track,
                                            requestedFor);
                                }
                            } else {
                                // The page is exhausted, so the page's "next" link is followed.
                                // Without one, the station's original "catalog:radio" link is
                                // fetched again.
                                String nextUrl = JukeLinks.findHref(tracks.getLinks(), null,
                                        "next");

                                if (nextUrl == null) {
                                    /* Use the original URL */
                                    nextUrl = JukeLinks.findHref(currentRadio.getLinks(), null,
                                            "catalog:radio");
                                }

                                tracks = fetchTracks(nextUrl);

                                if (tracks == null || tracks.getTracks() == null || tracks.getTracks().length <= 0) {
                                    Logger.log("sdk.juke",
                                            "PlayFiJukeSingleton - " + "JUKE gotoNext RADIO : getting trackList as NULL ");

                                    return false;

                                } else {

                                    // The new page replaces the old one, and playback continues
                                    // from its index 0.
                                    radioTracks = null;
                                    radioTracks = tracks;
                                    Track track = tracks.getTracks()[0];
                                    if (track == null || track.getLengthInSeconds() <= 5) {
                                        incrementFailures();
                                        return canRetry(requestedFor) && gotoNext(false, requestedFor);

                                    } else {
                                        return tryPlayTrack(isResume, 0, track, requestedFor);
                                    }

                                }
                            }

                        }
                    } catch (JukeException e) {
                        // A failed page fetch returns false without counting a playback failure.
                        e.printStackTrace();
                        success = false;
                    }

                } else {
                    Logger.log("sdk.juke", "PlayFiJukeSingleton - " + "JUKE gotoNext RADIO : getting NowplayingRadio as NULL ");

                    success = false;
                }
            }
            return success;
        }

    }

    /**
     * Plays the previous item in the queue
     *
     * @param isResume True if from an activity resume
     * @param requestedFor
     */
    boolean gotoPrevious(boolean isResume, final ZoneLayout requestedFor) {
        // Steps playback back. Without isResume the current position is replayed; with it, one
        // step back, wrapping from the first queue track to the last. For example, a queue of 4 at
        // position 0 with isResume plays position 3.
        int pos = 0;
        boolean success = false;
        synchronized (playbackLock) {
            if (playbackSource == MusicService.JUKE_TRACK) {
                if (isShuffle()) {
                    int newPos = previousShuffledPosition();
                    // Out-of-range shuffle results are clamped to the last queue position.
                    if (newPos < 0 || newPos >= trackQueue.size()) {
                        newPos = trackQueue.size() - 1;
                    }
                    success = tryPlayPosition(newPos, trackQueue.get(newPos), requestedFor);
                } else {
                    pos = queuePosition;

                    if (isResume && --pos < 0) {
                        pos = trackQueue.size() - 1;
                    }

                    success = tryPlayPosition(pos, trackQueue.get(pos), requestedFor);
                }

            } else {
                // Radio goes back only within the current page and stops at index 0. For example,
                // pos 0 with isResume becomes -1, and is then restored to 0.
                if (radioTracks != null && radioTracks.getTracks() != null && radioTracks.getTracks().length > 0) {
                    pos = queuePosition;
                    if (isResume && --pos < 0) {
                        pos = pos + 1;
                    }

                    success = tryPlayPosition(pos, radioTracks.getTracks()[pos], requestedFor);
                } else {
                    success = false;
                }

            }
            return success;
        }

    }

    /**
     * Try to play the track at the given queue position
     *
     * @param pos The queue position to play
     * @param track Track to be played
     * @param requestedFor
     * @return
     */
    private boolean tryPlayPosition(int pos, Track track, final ZoneLayout requestedFor) {
        boolean success = false;

        // The position is set first, so the gotoPrevious(true) calls on failure step back from
        // pos.
        queuePosition = pos;
        if (track == null) {
            // A null track counts as a failure; try the previous one while retries remain.
            incrementFailures();
            success = canRetry(requestedFor) && gotoPrevious(true, requestedFor);
        } else if (track.getLengthInSeconds() <= 5) {
            //  If the track is less than 5 sec duration then lets try to play previous .
            incrementFailures();
            success = canRetry(requestedFor) && gotoPrevious(true, requestedFor);
        } else {
            try {
                PlaybackDataSet ds = resolvePlayback(track);
                if (ds == null || ds.getHttpOption() == null || ds.getHttpOption().length <= 0) {
                    incrementFailures();
                    success = canRetry(requestedFor) && gotoPrevious(true, requestedFor);
                } else {
                    String url = JukeLinks.findHref(ds.getHttpOption()[0].getLinks(), null, "play:playback");
                    if (url != null) {
                        // Unlike tryPlayTrack, the zone callback is registered here before the
                        // load.
                        handlePlaybackEnd(true, requestedFor);
                        String trackName = track.getName();
                        String stationName = (playbackSource == MusicService.JUKE_TRACK) ? null : currentRadio.getName();
                        // As in tryPlayTrack, radio playback attaches the station ID; queue tracks
                        // get null.
                        String radioId = (playbackSource != MusicService.JUKE_TRACK) ? currentRadio.getRadioID() : null;
                        String coverUrl = JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(),
                                "catalog:https-image-256x256");

                        PlayerError result = startPlayback(url, stationName, radioId, trackName,
                                track.getArtistName(), track.getAlbumName(), coverUrl, playbackSource, requestedFor);

                        // A start failure from PlayerManager here is not counted and not retried,
                        // so the method just returns false.
                        if (result == PlayerError.NO_ERROR) {
                            currentTrack = track;
                            success = true;
                        }
                    } else {
                        incrementFailures();
                        if(canRetry(requestedFor)) {
                            success = gotoPrevious(true, requestedFor);
                        }
                    }
                }
            } catch (JukeException e) {
                // JukeException is printed and returns false without a retry or a failure count.
                e.printStackTrace();
            }
        }

        return success;
    }

    /**
     * With isResume and a queue, playback restarts at the queue's start: the -1 makes gotoNext try
     * position 0 in its non-shuffle branches. Without isResume, gotoPrevious(false) replays the
     * current position. Radio goes back through playRadio, which does nothing if that station is
     * already active in the zone.
     */
    boolean restorePlayback(final MusicService source, final ZoneLayout requestedFor, boolean isResume) {
        boolean result = false;
        if(source == MusicService.JUKE_TRACK && trackQueue != null) {
            if(isResume) {
                queuePosition = -1;
                result = gotoNext(true, requestedFor);
            } else {
                result = gotoPrevious(false, requestedFor);
            }
        } else if(source == MusicService.JUKE_RADIO && currentRadio != null){
            try {
                result = playRadio(currentRadio, requestedFor) == PlayerError.NO_ERROR;
            } catch (JukeException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Tries the full "play:track" link first. If the link is missing, or the response has neither
     * HTTP nor RTMP options, the "play:track-sample" link is tried and the track is marked as a
     * sample. If neither works, whatever the last fetch returned (possibly null) is handed back
     * for the caller to reject.
     */
    private PlaybackDataSet resolvePlayback(Track track) throws JukeException {
        PlaybackDataSet ds = null;
        boolean trySample = false;
        String url = JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(), "play:track");

        if (StringUtils.isNotEmpty(url)) {
            ds = fetchPlayback(url);
            if (ds != null && (ds.getHttpOption() != null || ds.getRtmpOption() != null)) {
                trySample = false;
            } else {
                trySample = true;
            }
        } else {
            trySample = true;
        }

        if (trySample) {
            String sampleUrl = JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(), "play:track-sample");

            if (StringUtils.isNotEmpty(sampleUrl)) {
                ds = fetchPlayback(sampleUrl);
                // The sample flag is set once the sample fetch returns, whatever it returned.
                track.setSample(true);
            }
        }

        return ds;
    }

    /**
     * Adds a list of tracks to the current queue
     * @param newItems
     * @param refreshQueueView
     * @param reset
     */
    void appendToQueue(List<Track> newItems, boolean refreshQueueView, boolean reset) {
        // The two boolean parameters do not affect what this method does. A null newItems only
        // creates an empty queue when there was none.
        synchronized (playbackLock) {
            if(trackQueue == null)
                trackQueue = new ArrayList<>();

            if(newItems != null) {
                trackQueue.addAll(newItems);

                if(isShuffle()) {
                    // Rebuilding includes the new tracks but resets shuffleIndex to 0, with the
                    // current position first.
                    buildShuffleOrder();
                }

                if(mContext != null) {
                    // Tells local listeners the queue changed. This is skipped once release has
                    // cleared the context.
                    Intent queueUpdated = new Intent("com.solrovia.playfi.sdk.juke.now_playing_queue_queue_tracks_loaded");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(queueUpdated);
                }
            }
        }
    }

    /**
     * Loads a list of tracks and adds then to the current queue.
     * @param items
     * @param favorite true if items should be fetched through the favorites api
     */
    void loadTracks(final Object[] items, final boolean favorite) {
        // Fetches the tracks of each album or artist on a new thread and appends each item's
        // tracks to the queue in order. Any other array type does nothing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TrackDataSet trackDs;
                    String nextUrl;
                    // Clearing the flag at thread start means a cancel issued before this point is
                    // overwritten.
                    loadCancelled = false;
                    if (items instanceof Album[]) {
                        for (Album item : (Album[]) items) {
                            if (favorite) {
                                nextUrl = JukeLinks.findHref(item.getLinks(), item.getLinkTemplates(), "user:favorite-tracks-by-album");
                                // Favourite-album tracks go through fetchTrackList, which already
                                // expands partial track entries.
                                trackDs = fetchTrackList(nextUrl, true);
                            } else {
                                nextUrl = JukeLinks.findHref(item.getLinks(), item.getLinkTemplates(), "catalog:album");
                                trackDs = fetchTrackCollection(nextUrl);

                                if (trackDs != null && trackDs.getTracks() != null) {
                                    // Each catalog album track gets an extra link with rel
                                    // "catalog:album" pointing at the album it was loaded from,
                                    // kept with the track in the queue.
                                    Link selfLink = new Link();
                                    selfLink.setHref(nextUrl);
                                    selfLink.setRel("catalog:album");

                                    for (Track track : trackDs.getTracks()) {
                                        ArrayList<Link> newLinks = new ArrayList<>();
                                        newLinks.addAll(Arrays.asList(track.getLinks()));
                                        newLinks.add(selfLink);

                                        track.setLinks(newLinks.toArray(new Link[newLinks.size()]));
                                    }
                                }
                            }

                            // Checked after each item's fetch. A cancel stops the loop before
                            // appending, and the items not yet processed are never loaded.
                            if (loadCancelled) {
                                return;
                            }

                            if (trackDs != null && trackDs.getTracks() != null) {
                                List<Track> tracks = new ArrayList<>();

                                /* Some tracks may not have a track ID, fetch the track data for those */
                                if (trackDs.getTracks().length > 0 && trackDs.getTracks()[0].getTrackId() == null) {
                                    // Only the first track's missing ID decides this. Each entry
                                    // is then fetched on its own, and failed fetches are dropped.
                                    for (Track track : trackDs.getTracks()) {
                                        String linkHref = JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(), "catalog:track");
                                        Track fullTrack = fetchTrack(linkHref);

                                        if (fullTrack != null) {
                                            tracks.add(fullTrack);
                                        }
                                    }
                                } else {
                                    // Arrays.asList returns a fixed-size view of the array;
                                    // appendToQueue only copies it with addAll.
                                    tracks = Arrays.asList(trackDs.getTracks());
                                }

                                appendToQueue(tracks, false, false);
                            }
                        }
                    } else if (items instanceof Artist[]) {
                        for (Artist item : (Artist[]) items) {
                            if (favorite) {
                                nextUrl = JukeLinks.findHref(item.getLinks(), null, "user:favorite-tracks-by-artist");

                                // Favourite-artist tracks go through fetchTrackPage, which expands
                                // partial entries itself.
                                trackDs = fetchTrackPage(nextUrl);
                            } else {
                                nextUrl = JukeLinks.findHref(item.getLinks(), null, "catalog:artist-tracks");

                                trackDs = fetchTrackCollection(nextUrl);
                            }

                            if (loadCancelled) {
                                return;
                            }

                            if (trackDs != null && trackDs.getTracks() != null) {
                                List<Track> tracks = new ArrayList<>();

                                /* Some tracks may not have a track ID, fetch the track data for those */
                                if (trackDs.getTracks().length > 0 && trackDs.getTracks()[0].getTrackId() == null) {
                                    for (Track track : trackDs.getTracks()) {
                                        String linkHref = JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(), "catalog:track");
                                        Track fullTrack = fetchTrack(linkHref);

                                        if (fullTrack != null) {
                                            tracks.add(fullTrack);
                                        }
                                    }
                                } else {
                                    tracks = Arrays.asList(trackDs.getTracks());
                                }

                                appendToQueue(tracks, false, false);
                            }
                        }
                    }
                } catch (JukeException e) {
                    // Loading stops at the first failed request.
                }
            }
        }).start();
    }

    String buildImageUrl(String width, String height, String imageTemplate) {
        String url = null;

        if (imageTemplate != null) {
            if( imageTemplate.contains("{scheme}") ) {
                url = imageTemplate.replace("{scheme}", "http");
            } else {
                url = imageTemplate;
            }

            if(imageTemplate.contains("{width}")) {
                url = url.replace("{width}", width);
            }

            if(imageTemplate.contains("{height}")) {
                url = url.replace("{height}", height);
            }
        }

        return url;
    }

    /**
     *
     * @param dateString UTC date string to be formatted
     * @return String formatted as MM/dd/yyyy
     */
    String formatDate(String dateString) {
        // A new formatter is made on each call because SimpleDateFormat is not thread safe. The
        // trailing Z is matched as a literal character.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        String formattedDate = null;

        if (dateString != null) {
            try {
                Date date = sdf.parse(dateString);
                SimpleDateFormat output = new SimpleDateFormat("MM/dd/yyyy");
                formattedDate = output.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return formattedDate;
    }

    /**
     * The search term is saved on a new thread. Nothing is saved once the cache is gone.
     */
    void reportEvent(final String term, final String event, final String url) {
        if (jukeCache != null)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    jukeCache.saveSearchTerm(term, event, url);
                }
            }).start();
    }

    String lookupCache(String term, String event) {
        // Returns null when no cache is open, as getSearchTerms does.
        return (jukeCache != null) ? jukeCache.getSearchType(term, event) : null;
    }

    void evictCache(String url) {
        if (jukeCache != null)
            jukeCache.deleteSearchHistory(url);
    }

    List<JukeSearchTerm> getSearchTerms(String type) {
        return jukeCache != null ? jukeCache.getSearchHistory(type) : null;
    }

    void broadcastLogout() {
        // The extra tells receivers that the logout was caused by an expired refresh token.
        Intent logoutIntent = new Intent("com.solrovia.playfi.juke.log_out");
        logoutIntent.putExtra("refresh_token_expired", true);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(logoutIntent);
    }

    /**
     * Performs a logout:
     *
     * Re-initializes the API client, removes all stored credentials and session state.
     */
    void logout() {
        // Holding playbackLock keeps logout from interleaving with track changes. The API client
        // is reset, every stored Juke preference is blanked, the cached roots and user are
        // dropped, the cache tables are reset, background loading is cancelled, and the zone gets
        // the same command resetPlayback sends.
        synchronized (playbackLock) {
            jukeApi.init();

            PreferenceStore prefStore = PreferenceStore.getInstance(mContext);
            prefStore.putString("juke_username", null);
            prefStore.putString("juke_password", null);
            prefStore.putString("juke_userfirstname", null);
            prefStore.putString("juke_userlastname", null);
            prefStore.putString("juke_userid", null);
            prefStore.putString("juke_usernickname", null);
            prefStore.putString("juke_usercountrycode", null);
            prefStore.putString("juke_userlinkcount", null);
            username = null;
            catalogRoot = null;
            userRoot = null;
            publicRoot = null;
            currentUser = null;
            if (jukeCache != null)
                jukeCache.resetTables();

            cancelLoading();

            PlayerManager.getInstance().invokeCommand(getCurrentRequest(), 9932693, new Object[0]);
        }
    }

    RootJuke getCatalogRoot() throws JukeException {
        // Fetched once and cached until logout clears it.
        if (catalogRoot == null)
            catalogRoot = jukeApi.getRootJuke();
        return catalogRoot;
    }

    RootJuke getUserRoot() throws JukeException {
        if (userRoot == null)
            userRoot = jukeApi.getRootJukeAlt();
        return userRoot;
    }

    UserInfo getUserInfo() throws JukeException {
        // Only asks the API while no user is cached, so after login this returns the same object.
        return currentUser != null ? currentUser : jukeApi.getUserInfo();
    }

    private GenreDataSet fetchGenres(String url) throws JukeException {
        return jukeApi.getGenres(url);
    }

    GenreDataSet fetchGenreList(String url) throws JukeException {
        return jukeApi.getGenreDetails(url);
    }

    Artist fetchArtist(String url) throws JukeException {
        // Some fetches pass jukeCache to the API client and others do not. Those that do lose it
        // after release sets it to null.
        return jukeApi.getArtist(url, jukeCache);
    }

    Album fetchAlbum(String url) throws JukeException {
        return jukeApi.getAlbum(url);
    }

    Track fetchTrack(String url) throws JukeException {
        return jukeApi.getTrack(url, jukeCache);
    }

    ChartDataSet fetchChart(String url) throws JukeException {
        return jukeApi.getCharts(url);
    }

    ArtistDataSet fetchArtists(String url) throws JukeException {
        return jukeApi.getUserFavoritedArtists(url, jukeCache);
    }

    PlaylistDataSet fetchPlaylists(String url) throws JukeException {
        return jukeApi.getUserFavoritedPlaylists(url, jukeCache);
    }

    AlbumDataSet fetchAlbums(String url) throws JukeException {
        return jukeApi.getUserFavoritedAlbums(url, jukeCache);
    }

    ArtistDataSet fetchArtistsFiltered(String url, String filter) throws JukeException {
        return jukeApi.searchArtists(url, filter);
    }

    AlbumDataSet fetchAlbumsFiltered(String url, String filter) throws JukeException {
        return jukeApi.searchAlbums(url, filter);
    }

    TrackDataSet fetchTracksFiltered(String url, String filter) throws JukeException {
        return jukeApi.searchTracks(url, filter);
    }

    SearchDataSet search(String url, String filter) throws JukeException {
        return jukeApi.search(url, filter);
    }

    TrackDataSet fetchTrackList(String url, boolean fetchTracks) throws JukeException {
        // If the first returned track lacks an ID, every entry is replaced by a full fetch through
        // its "catalog:track" link. Failed fetches stay as null entries, unlike in loadTracks.
        TrackDataSet ds = jukeApi.getUserFavoritedTracks(url, jukeCache);
        if (ds != null && ds.getTracks() != null && ds.getTracks().length > 0) {
            Track firstTrack = ds.getTracks()[0];
            if (firstTrack != null && firstTrack.getTrackId() == null) {
                ArrayList<Track> tracks = new ArrayList<>();
                for (Track track : ds.getTracks()) {
                    String linkMatch = JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(), "catalog:track");
                    tracks.add(fetchTrack(linkMatch));
                }
                if (!tracks.isEmpty()) {
                    ds.setTracks(tracks.toArray(new Track[tracks.size()]));
                }
            }
        }
        return ds;
    }

    AlbumDataSet fetchAlbumPage(String nextUrl) throws JukeException {
        return jukeApi.getArtistAlbums(nextUrl);
    }

    ChartDataSet fetchTrackChart(String nextUrl) throws JukeException {
        return jukeApi.getChartsByRegion(nextUrl);
    }

    PlaylistDataSet fetchPlaylistPage(String url) throws JukeException {
        return jukeApi.getUsersPlaylists(url, jukeCache);
    }

    TrackDataSet fetchTrackPage(String nextUrl) throws JukeException {
        // Same expansion as fetchTrackList: a missing first ID triggers a full fetch of every
        // entry, and null results are kept.
        TrackDataSet ds = jukeApi.getFavoriteTracksByArtist(nextUrl, jukeCache);

        if (ds != null && ds.getTracks() != null && ds.getTracks().length > 0) {
            Track sampleTrack = ds.getTracks()[0];
            if (sampleTrack != null && sampleTrack.getTrackId() == null) {
                // if the track ID is missing, the track information is incomplete
                ArrayList<Track> tracks = new ArrayList<>();
                for (Track track : ds.getTracks()) {
                    String linkHref = JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(), "catalog:track");
                    tracks.add(fetchTrack(linkHref));
                }

                if (!tracks.isEmpty()) {
                    ds.setTracks(tracks.toArray(new Track[tracks.size()]));
                }
            }
        }

        return ds;
    }

    RadioDataSet fetchRadios(String nextUrl) throws JukeException {
        return jukeApi.getRadioStations(nextUrl);
    }

    TrackDataSet fetchTracks(String nextUrl) throws JukeException {
        return jukeApi.getTrackList(nextUrl);
    }

    PlaylistDataSet fetchPlaylistsFiltered(String nextUrl, String filter) throws JukeException {
        return jukeApi.getPlaylistSearch(nextUrl, filter);
    }

    TrackDataSet fetchTrackSection(String rel) throws JukeException {
        TrackDataSet ds = null;
        String nextUrl;

        // The link is looked up on the user root. getUserRoot caches after the first call, so the
        // second call makes no request.
        nextUrl = JukeLinks.findHref(getUserRoot().getLinks(), getUserRoot().getLinkTemplates(), rel);

        switch (rel) {
            case "user:favorite-tracks":
                ds = fetchTrackList(nextUrl, true);
                break;
            case "catalog:track-chart":
                ChartDataSet charts = fetchChartSection("catalog:track-charts");
                // The chart URL replaces the root link, using the first chart of the track-charts
                // section.
                nextUrl = JukeLinks.findHref(charts.getCharts()[0].getLinks(), null, rel);

                ds = fetchTrackCollection(nextUrl);

            default:
                break;
        }

        return ds;
    }

    public AlbumDataSet fetchAlbumSection(String rel) throws JukeException {
        AlbumDataSet ds = null;
        String nextUrl;

        // Album sections resolve their link on the catalog root. Unlisted rels return null.
        nextUrl = JukeLinks.findHref(getCatalogRoot().getLinks(), getCatalogRoot().getLinkTemplates(), rel);

        switch (rel) {
            case "catalog:album-chart":
                ChartDataSet charts = fetchChartSection("catalog:album-charts");
                // As with tracks, the album chart comes from the first chart of the album-charts
                // section.
                nextUrl = JukeLinks.findHref(charts.getCharts()[0].getLinks(), null, rel);

                ds = fetchAlbumPage(nextUrl);
                break;

            case "catalog:popular-albums-by-genre":
            case "catalog:recommended-albums-by-genre":
            case "catalog:promoted-albums":
                ds = fetchAlbumPage(nextUrl);
                break;
            default:
                break;
        }

        return ds;
    }



    ChartDataSet fetchChartSection(String rel) throws JukeException {
        String nextUrl;

        // Only the two chart rels produce a result; any other rel returns null.
        nextUrl = JukeLinks.findHref(getCatalogRoot().getLinks(), getCatalogRoot().getLinkTemplates(), rel);

        ChartDataSet ds = null;
        switch (rel) {
            case "catalog:album-charts":
                ds = fetchChart(nextUrl);
                break;
            case "catalog:track-charts":
                ds = fetchTrackChart(nextUrl);
            default:
                break;
        }

        return ds;
    }

    PlaylistDataSet fetchPlaylistSection(String rel) throws JukeException {
        String nextUrl;
        PlaylistDataSet ds = null;

        // User playlists are found on the user root, and promoted or public ones on the public
        // root. An unknown rel returns null without fetching any root.
        switch (rel) {
            case "user:favorite-playlists":
                nextUrl = JukeLinks.findHref(getUserRoot().getLinks(), getUserRoot().getLinkTemplates(), rel);
                ds = fetchPlaylists(nextUrl);
                break;
            case "user:playlists":
                nextUrl = JukeLinks.findHref(getUserRoot().getLinks(), getUserRoot().getLinkTemplates(), rel);
                ds = fetchPlaylistPage(nextUrl);
                break;
            case "user:promoted-playlists":
            case "user:popular-public-playlists":
            case "user:popular-public-playlists-top-current":
            case "user:popular-public-playlists-top-displayed":
                nextUrl = JukeLinks.findHref(getPublicRoot().getLinks(), getPublicRoot().getLinkTemplates(), rel);
                ds = fetchPublicPlaylists(nextUrl);
            default:
                break;
        }

        return ds;
    }

    public GenreDataSet fetchGenreSection(String rel) throws JukeException {
        String  nextUrl;
        GenreDataSet ds = null;
        // Only "catalog:genres" is fetched; other rels return null.
        nextUrl = JukeLinks.findHref(getCatalogRoot().getLinks(), getCatalogRoot().getLinkTemplates(), rel);

        switch (rel) {
            case "catalog:genres":
                ds = fetchGenres(nextUrl);
                break;
            default:
                break;
        }

        return ds;
    }

    public RadioDataSet fetchRadioSection(String rel) throws JukeException {
        String  nextUrl;
        RadioDataSet ds = null;
        // Only "catalog:radios" is fetched; other rels return null.
        nextUrl = JukeLinks.findHref(getCatalogRoot().getLinks(), getCatalogRoot().getLinkTemplates(), rel);

        switch (rel) {
            case "catalog:radios":
                ds = fetchRadios(nextUrl);
                break;
            default:
                break;
        }

        return ds;
    }

    RootJuke getPublicRoot() throws JukeException {
        // Fetched once and cached until logout clears it.
        if (publicRoot == null) {
            publicRoot = jukeApi.getRootJukeFallback();
        }

        return publicRoot;
    }

    PlaylistDataSet fetchPublicPlaylists(String nextUrl) throws JukeException {
        return jukeApi.getUserPublicPlaylists(nextUrl, jukeCache);
    }

    ArtistDataSet fetchArtistPage(String url) throws JukeException {
        return jukeApi.getArtistList(url);
    }

    AlbumDataSet fetchAlbumCollection(String nextUrl) throws JukeException {
        return jukeApi.getAlbums(nextUrl);
    }

    TrackDataSet fetchTrackCollection(String nextUrl) throws JukeException {
        return jukeApi.getTracksByAlbum(nextUrl);
    }

    DiscoverResultSet getDiscoverResults() throws JukeException {
        // On first use it fetches six sections one after another on the caller's thread and caches
        // the set; later calls return the cache. An exception from any fetch leaves the cache
        // null, so the next call starts over.
        DiscoverResultSet discoverResultSet = null;
        if (discoverResults == null) {
            synchronized (discoverLock) {
                discoverResultSet = new DiscoverResultSet();
                discoverResultSet
                        .setMixTapesPlaylistResultSet(fetchPlaylistSection("user:promoted-playlists"));
                discoverResultSet.setTrackChartsResultSet(fetchTrackSection("catalog:track-chart"));
                discoverResultSet.setAlbumChartsResultSet(fetchAlbumSection("catalog:album-chart"));
                discoverResultSet.setRadioResultSet(fetchRadioSection("catalog:radios"));

                AlbumDataSet promotedAlbums = fetchAlbumSection("catalog:promoted-albums");

                // Both collections come from the single promoted-albums result, selected by album
                // name.
                discoverResultSet.setHighlightsAlbumResultSet(findAlbumCollection(promotedAlbums, "Highlights"));
                discoverResultSet.setNewcomersAlbumResultSet(findAlbumCollection(promotedAlbums, "Newcomer"));
                discoverResults = discoverResultSet;
            }
        } else {
            discoverResultSet = discoverResults;
        }

        return discoverResultSet;

    }

    public void setDiscoverResults(DiscoverResultSet discoverResults) {
        this.discoverResults = discoverResults;
    }

    /**
     * Returns the collection behind the first album whose name equals name exactly, using that
     * album's first "catalog:promoted-album-collection" link. It returns null when there is no
     * match or the fetch throws.
     */
    private AlbumDataSet findAlbumCollection(AlbumDataSet albums, String name) {
        try {
            if (albums != null && albums.getAlbums() != null) {
                for (Album album : albums.getAlbums()) {
                    if (album.getName().equals(name)) {
                        for (Link link : album.getLinks()) {
                            if (link.getRel().equals("catalog:promoted-album-collection")) {
                                return fetchAlbumCollection(link.getHref());
                            }
                        }
                    }
                }
            }
        } catch (JukeException e) {
            e.printStackTrace();
        }

        return null;
    }

    PlaybackDataSet fetchPlayback(String url) throws JukeException {
        return jukeApi.getPlaybackData(url);
    }

    /**
     * Each entry is fetched in full through its "catalog:track" link, and null results are kept in
     * order. The entries' own links are copied for paging. Null entries give an empty set, not
     * null.
     */
    TrackDataSet entriesToTracks(EntryDataSet entries) throws JukeException {
        ArrayList<Track> trackList = new ArrayList<Track>();

        TrackDataSet trackSet = new TrackDataSet();
        if (entries != null && entries.getEntries() != null) {
            for (Entry entry : entries.getEntries()) {
                String trackHref = JukeLinks.findHref(entry.getLinks(), null, "catalog:track");
                Track track = fetchTrack(trackHref);
                trackList.add(track);
            }

            trackSet.setTracks(trackList.toArray(new Track[trackList.size()]));
            trackSet.setLinks(entries.getLinks());
        }

        return trackSet;
    }

    boolean isFavoriteArtist(String url) throws JukeException {
        return jukeApi.checkPlayback(url);
    }

    boolean isFavoriteAlbum(String url) throws JukeException {
        return jukeApi.checkEnabled(url);
    }

    EntryDataSet fetchEntries(String nextUrl) throws JukeException {
        return jukeApi.getUserPlaylistEntries(nextUrl, jukeCache);
    }

    EntryDataSet fetchEntriesPage(String nextUrl) throws JukeException {
        return jukeApi.getPlaylistEntries(nextUrl, jukeCache);
    }

    /**
     * Walks favourite-album pages, following each page's "next" link until a match or the last
     * page. For example, a match on page 2 of 3 returns after two fetches. albumId is compared
     * with the "user:favorite-album" href, so it must be given in that form.
     */
    boolean containsFavoriteAlbum(String nextUrl, String albumId) throws JukeException {
        boolean match = false;

        do {
            AlbumDataSet ds = fetchAlbums(nextUrl);

            if (ds == null || ds.getAlbums() == null) {
                break;
            }

            for (Album album : ds.getAlbums()) {
                String result = JukeLinks.findHref(album.getLinks(), album.getLinkTemplates(), "user:favorite-album");
                if (result != null && result.equals(albumId)) {
                    return true;
                }
            }

            // Album paging also consults link templates, while the track and playlist versions
            // pass null templates.
            nextUrl = JukeLinks.findHref(ds.getLinks(), ds.getLinkTemplates(), "next");
        } while (nextUrl != null);

        return match;
    }

    boolean containsFavoriteTrack(String nextUrl, String trackId) throws JukeException {
        // Same paging walk as containsFavoriteAlbum, comparing trackId with each track's
        // "user:favorite-track" href.
        boolean match = false;

        do {
            TrackDataSet ds = fetchTrackList(nextUrl, false);

            if (ds == null || ds.getTracks() == null) {
                break;
            }

            for (Track track : ds.getTracks()) {
                String result = JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(), "user:favorite-track");
                if (result != null && result.equals(trackId)) {
                    return true;
                }
            }

            nextUrl = JukeLinks.findHref(ds.getLinks(), null, "next");
        } while (nextUrl != null);

        return match;
    }

    boolean containsFavoritePlaylist(String nextUrl, String playlistId) throws JukeException {
        // Same paging walk, comparing playlistId with each playlist's "user:favorite-playlist"
        // href.
        boolean match = false;

        do {
            PlaylistDataSet ds = fetchPlaylists(nextUrl);

            if (ds == null || ds.getPlaylists() == null) {
                break;
            }

            for (Playlist playlist : ds.getPlaylists()) {
                String result = JukeLinks.findHref(playlist.getLinks(), playlist.getLinkTemplates(),
                        "user:favorite-playlist");
                if (result != null && result.equals(playlistId)) {
                    return true;
                }
            }

            nextUrl = JukeLinks.findHref(ds.getLinks(), null, "next");
        } while (nextUrl != null);

        return match;
    }

    String resolveLink(String nextUrl, String rel) throws JukeException {
        return jukeApi.getStringPair(nextUrl, rel);
    }

    String resolveLinkTemplate(String nextUrl, String rel) throws JukeException {
        return jukeApi.getStringPairAlt(nextUrl, rel);
    }

    boolean isFollowingArtist(String nextUrl, String rel) throws JukeException {
        return jukeApi.checkPairFirst(nextUrl, rel);
    }

    boolean isFollowingPlaylist(String nextUrl, String rel) throws JukeException {
        return jukeApi.checkPairSecond(nextUrl, rel);
    }

    SubscriptionDataSet fetchSubscriptions() throws JukeException {
        return jukeApi.getSubscriptions();
    }

    /**
     * Gets the {@link ZoneLayout} for the last request, or the active {@link ZoneLayout} if
     * there are no past requests.
     *
     * @return The {@link ZoneLayout} for the last request.
     */
    protected ZoneLayout getCurrentRequest() {
        // Used wherever no zone is passed in: setRepeatMode, resetPlayback and logout.
        return lastRequest == null ? PlayFiController.getInstance().getZone() : lastRequest;
    }


    /**
     * Gets the user's information fields (first name and last name) from the user information if fetched.
     *
     * @return The concatenated first name and last name. If the user's information has not been fetched a blank space will be returned instead.
     *
     */
    String getUserDisplayName() {
        // Joins the names with one space. For example, First and Last give "First Last", and no
        // loaded user gives a single space.
        return currentUser == null ? " " : currentUser.getFirstName()
                + " " + currentUser.getLastName();
    }

    /**
     * Gets the current username.
     *
     * @return String The current username; otherwise, null.
     */
    String getUsername ()
    {
        return username;
    }

    /**
     * Cancels any asynchronous loading of resources
     */
    private void cancelLoading() {
        // Posted rather than set directly, so the flag changes on the main thread after this
        // returns. loadTracks reads it without taking this lock.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (JukeSingleton.this) {
                    loadCancelled = true;
                }
            }
        });
    }

    /**
     * Notifies the listener that the singleton is terminating
     */
    private void notifyListener() {
        // Synchronizes on the same monitor as setListener, so a listener swap and this callback do
        // not interleave.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (JukeSingleton.this) {
                    if (listener != null) {
                        listener.onShutdown();
                    }
                }
            }
        });
    }

    /**
     * Holds the instance so that it is created on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final JukeSingleton INSTANCE = new JukeSingleton();
    }
}

package com.solrovia.playfi.sdk.player;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import com.solrovia.playfi.sdk.controller.ControllerCallback;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.Zones.ZoneLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton used to control and monitor playback in every zone.
 */
class PlayerSingleton {

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and the JVM's
     * class initialisation makes that creation happen once.
     */
    private static class InstanceHolder {
        private static PlayerSingleton instance = new PlayerSingleton();
    }

    private int volumeIconId;
    private int alertTextId;
    private int alertButtonId;
    private int alertViewId;
    private int channelsCache;
    private int depthCache;
    private int alertIconId;
    private boolean screenOn;
    private boolean muted;

    // True once the notification buttons have been configured
    private boolean notificationConfigured;

    // True once the player has been configured
    private boolean notificationsEnabled;

    private int notificationLayoutId;
    private int notificationExpandedLayoutId;
    private int notificationPauseIconId;
    private int notificationSmallIconId;
    private int notificationNextIconId;
    private int notificationArtViewId;
    private int notificationPlayIconId;
    private int notificationTitleViewId;
    private int notificationTextViewId;
    private int notificationPlayPauseViewId;
    private int notificationNextViewId;
    private boolean mediaSessionEnabled;
    private boolean debounceEnabled;
    private MediaSessionCompat mediaSession;
    private ControllerCallback controllerCallback;
    private long debounceIntervalMs;
    private int defaultSampleRate;
    private int defaultBitrate;
    private Map<AudioContent.MediaSource, Integer> rateOverrides;
    private int widgetLayoutId;
    private int widgetSmallLayoutId;
    private int widgetTitleViewId;
    private int widgetTextViewId;
    private int widgetArtViewId;
    private int widgetPlayPauseViewId;
    private int widgetNextViewId;
    private int widgetPreviousViewId;
    private int widgetCloseViewId;
    private int widgetPlayIconId;
    private int widgetPauseIconId;
    private int widgetNextIconId;
    private int widgetPreviousIconId;
    private int widgetCloseIconId;
    private int widgetDefaultArtId;
    private int notificationPreviousViewId;
    private int notificationCloseViewId;
    private int notificationPreviousIconId;
    private int sampleRateTextId;
    private int durationTextId;
    private int timeTextId;
    private int lockButtonId;
    private int drawerId;
    private int artworkViewId;
    private int loadingViewId;
    private int errorViewId;
    private int sampleIconId;
    private boolean notificationSuppressed;
    private int notificationCloseIconId;
    private int notificationDefaultArtId;
    private int notificationZoneViewId;
    private int notificationDeviceViewId;
    private Notification notification;
    private ZoneLayout currentZone;
    private PlaybackEngine playbackEngine;
    private int lockScreenLayoutId;
    private int lockScreenTitleViewId;
    private int lockScreenTextViewId;
    private int lockScreenArtViewId;
    private int lockScreenPlayPauseViewId;
    private int lockScreenNextViewId;
    private int lockScreenPreviousViewId;
    private int lockScreenCloseViewId;
    private int lockScreenPlayIconId;
    private int lockScreenPauseIconId;
    private int lockScreenNextIconId;
    private int lockScreenPreviousIconId;
    private int lockScreenCloseIconId;
    private int lockScreenDefaultArtId;
    private int lockScreenZoneViewId;
    private int lockScreenDeviceViewId;

    // Application context
    private Context context;

    private List<Channel> pendingItems;

    private PowerManager.WakeLock wakeLock;
    private PowerManager.WakeLock screenWakeLock;
    private WifiManager.WifiLock wifiLock;

    private TelephonyManager telephonyManager;
    private BroadcastReceiver phoneStateReceiver;
    private BroadcastReceiver receiver;

    private IntentFilter notificationIntentFilter;

    private PendingIntent alarmPendingIntent;
    private AlarmManager alarmManager;
    private Intent alarmIntent;

    // true if we should pause playback on an incoming phone call, false otherwise
    private boolean pauseOnPhoneCall;
    private boolean keepTheScreenOn;
    private boolean hasFocus;

    private int primaryOffset;
    private int metadataOffset;
    private int zoneIconId;

    private final String logTag = "sdk.singleton";
    private final String logPrefix = "PlayFiPlayerSingleton - ";
    private final String titlePlaceholder = "TITLE";
    private final String textPlaceholder = "TEXT";

    private final Object lock = new Object();
    private final Object playbackLock = new Object();

    private Integer titleTextColor;
    private Integer textColor;
    private boolean mutesEnabled;
    private int previousIndex;
    private int currentIndex;
    private final boolean debugEnabled = true;
    private Handler handler;

    // Per-zone state
    private ZoneState[] zoneStates;

    private int artResId;
    private int maxPosition;
    private int bufferLevel;
    private int playlistListId;
    private int progressBarId;
    private Class<?> mediaServiceActivity;
    private long startTimeMillis;

    final List<PlaybackListener> listeners;

    /**
     * Private constructor -- this class is a singleton, so it cannot be externally instantiated.
     */
    private PlayerSingleton() {
        // Null means no custom color has been given.
        titleTextColor = null;
        textColor = null;
        mutesEnabled = true;
        previousIndex = -1;
        currentIndex = -1;
        // Bound to the main looper, so posted work runs on the UI thread whichever thread posts
        // it.
        handler = new Handler(Looper.getMainLooper());

        // Four slots, one per zone index from getZoneIndex; the receiver's stamp arrays and the
        // close loop assume the same count of four.
        zoneStates = new ZoneState[4];
        for (int i = 0; i < 4; i++) {
            zoneStates[i] = new ZoneState();
        }

        // -1 marks these ids as not yet configured; configurePlayer and configureLayout replace
        // them.
        artResId = -1;
        maxPosition = -1;
        bufferLevel = -1;
        playlistListId = -1;
        progressBarId = -1;
        mediaServiceActivity = null;
        startTimeMillis = System.currentTimeMillis();
        listeners = new ArrayList<>();
    }

    static PlayerSingleton getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Must run before the configure and listener methods, which read context. Each call replaces
     * every zone's buffer collections with empty ones.
     */
    void initialize(Context activityContext, List<Channel> items) {
        context = activityContext;

        pendingItems = items;

        for (int i = 0; i < zoneStates.length; i++) {
            zoneStates[i].mBufferMutex = new ArrayList<>();
            zoneStates[i].mBufferMutex2 = new HashMap<>();
        }

        // Needs context, which was set above.
        registerPhoneStateListener();
        // Native libraries are loaded before any zone streamer is created below.
        MediaLibraries.loadNativeLibraries();

        // Initialize players for all supported zones
        for (ZoneLayout layout : ZoneLayout.values()) {
            if (isSupportedZone(layout)) {
                initializeNativeStreamer2(activityContext.getPackageName(), layout);
            }
        }

        // Missing keys default to not keeping the screen on and to pausing on phone calls.
        SharedPreferences prefs = this.context.getSharedPreferences("com.solrovia.playfi.sdk.preferences", Context.MODE_PRIVATE);
        keepTheScreenOn = prefs.getBoolean("keepTheScreenOn", false);

        pauseOnPhoneCall = prefs.getBoolean("pauseOnPhoneCall", true);

        // -1 means no index is selected, the same as after construction.
        currentIndex = -1;
    }

    void configurePlayer(int primaryOffset, int secondaryOffset, int zoneIconId, int artResId, int maxPosition, int volumeIconId, int alertTextId, int alertButtonId, int alertIconId, int alertViewId, int channelsCache, int depthCache, int bufferLevel, int playlistListId, Class<?> mediaServiceActivity) {
        // This flag is what isPlayerConfigured reports. Colors are checked only after all ids are
        // stored.
        notificationsEnabled = true;
        this.primaryOffset = primaryOffset;
        // The secondary offset is kept as the metadata offset.
        this.metadataOffset = secondaryOffset;
        this.zoneIconId = zoneIconId;
        this.artResId = artResId;
        this.maxPosition = maxPosition;
        this.volumeIconId = volumeIconId;
        this.alertTextId = alertTextId;
        this.alertButtonId = alertButtonId;
        this.alertIconId = alertIconId;
        this.alertViewId = alertViewId;
        this.channelsCache = channelsCache;
        this.depthCache = depthCache;
        this.bufferLevel = bufferLevel;
        this.playlistListId = playlistListId;
        this.mediaServiceActivity = mediaServiceActivity;

        ensureNotificationColors();
    }

    boolean isPlayerConfigured() {
        return notificationsEnabled;
    }

    /**
     * Uses context, so initialize must run first. Registers the button receiver at the end.
     */
    void configureNotifications(int notificationLayoutId, int notificationExpandedLayoutId, int notificationPauseIconId, int notificationSmallIconId, int notificationNextIconId, int notificationArtViewId, int notificationPlayIconId, int notificationTitleViewId, int notificationTextViewId, int notificationPlayPauseViewId, int notificationNextViewId, int notificationPreviousViewId, int notificationCloseViewId, int notificationPreviousIconId, int notificationCloseIconId, int notificationDefaultArtId, int notificationZoneViewId, int notificationDeviceViewId) {
        notificationConfigured = true;
        this.notificationLayoutId = notificationLayoutId;
        this.notificationExpandedLayoutId = notificationExpandedLayoutId;
        this.notificationPauseIconId = notificationPauseIconId;
        this.notificationSmallIconId = notificationSmallIconId;
        this.notificationNextIconId = notificationNextIconId;
        this.notificationArtViewId = notificationArtViewId;
        this.notificationPlayIconId = notificationPlayIconId;
        this.notificationTitleViewId = notificationTitleViewId;
        this.notificationTextViewId = notificationTextViewId;
        this.notificationPlayPauseViewId = notificationPlayPauseViewId;
        this.notificationNextViewId = notificationNextViewId;
        this.notificationPreviousViewId = notificationPreviousViewId;
        this.notificationCloseViewId = notificationCloseViewId;
        this.notificationPreviousIconId = notificationPreviousIconId;
        this.notificationCloseIconId = notificationCloseIconId;
        this.notificationDefaultArtId = notificationDefaultArtId;
        this.notificationZoneViewId = notificationZoneViewId;
        this.notificationDeviceViewId = notificationDeviceViewId;

        // Configure notification intent
        notificationIntentFilter = new IntentFilter();
        // Each action is the package name joined directly to the suffix, keeping the actions
        // specific to this app. onReceive builds the same strings, so both sides must change
        // together.
        notificationIntentFilter.addAction(context.getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_NEXT_BUTTON");
        notificationIntentFilter.addAction(context.getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_PREVIOUS_BUTTON");
        notificationIntentFilter.addAction(context.getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_PLAYPAUSE_BUTTON");
        notificationIntentFilter.addAction(context.getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_CLOSE_BUTTON");

        receiver = new BroadcastReceiver() {

            boolean alreadyCalledNext = false;
            boolean alreadyCalledPrevious = false;
            private final long[] playPauseStamps = new long[4];
            private final long[] nextStamps = new long[4];
            private final long[] previousStamps = new long[4];

            // Returns true if the same action arrived for the zone within the debounce interval
            private boolean isDebounced(long[] timeStamps, String action, int zoneId) {
                if (debounceEnabled) {
                    long timeStamp = System.currentTimeMillis();
                    if ((timeStamp - timeStamps[zoneId]) <= debounceIntervalMs) {
                        PlayerLog.debug(logTag, logPrefix + "Ignore Action [" + action + "] within [" + debounceIntervalMs + "] seconds duration for Zone [" + zoneId + "]");
                        return true;
                    } else {
                        timeStamps[zoneId] = timeStamp;
                    }
                }

                return false;
            }

            @Override
            public void onReceive(final Context context, Intent intent) {
                String action = intent.getAction();
                PlayerLog.error(logTag, logPrefix + "mNotificationButtonBroadcastReceiver received action - " + action);

                // Taken from currentZone when the broadcast arrives; the worker threads read
                // currentZone again when they run.
                int zoneId = PlayFiController.getInstance().getZoneIndex(currentZone);

                //Next Button
                if ((PlayerSingleton.this.context.getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_NEXT_BUTTON").equals(action)) {

                    // The debounce check comes first and records the stamp even when the press is
                    // then dropped because a skip is still running.
                    if (isDebounced(nextStamps, action, zoneId)) return;
                    PlayerLog.verbose(logTag, logPrefix + "bAlreadyCalledNextTrack: " + alreadyCalledNext);
                    if (alreadyCalledNext) {
                        return;
                    }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            resetClock();
                            // The flag is set inside the worker thread, not before start, so it
                            // only guards against presses that arrive after the thread has begun.
                            alreadyCalledNext = true;

                            ZoneLayout currentZone = PlayerSingleton.this.currentZone;
                            int zoneId = PlayFiController.getInstance().getZoneIndex(currentZone);
                            // Skipping is refused while a Pandora ad is the current track; the UI
                            // refresh below still runs.
                            if ((getAudioContentSource(currentZone) == AudioContent.MediaSource.PANDORA_MEDIA)
                                    && (zoneStates[zoneId].pandoraTrack != null)
                                    && (zoneStates[zoneId].pandoraTrack.isAd())) {
                                PlayerLog.info(logTag, logPrefix + "mNotificationButtonBroadcastReceiver - ignoring next track since it is a Pandora Ad!");
                            } else {
                                nextTrack(true, currentZone, false);
                            }

                            // The notification is only refreshed while a song is loaded and the
                            // zone is playing or paused.
                            if (isPlaying(currentZone) || isPaused2(currentZone)) {
                                if (getCurrentSong(currentZone) != null) {
                                    onPlayerUpdate(currentZone);
                                }
                            }

                            alreadyCalledNext = false;
                        }
                    }).start();
                }

                //Previous Button
                else if ((PlayerSingleton.this.context.getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_PREVIOUS_BUTTON").equals(action)) {

                    PlayerLog.verbose(logTag, logPrefix + "bAlreadyCalledPreviousTrack: " + alreadyCalledPrevious);

                    if (isDebounced(previousStamps, action, zoneId)) return;

                    if (alreadyCalledPrevious) {
                        return;
                    }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            resetClock();
                            alreadyCalledPrevious = true;

                            ZoneLayout currentZone = PlayerSingleton.this.currentZone;
                            previousTrack(currentZone);

                            if (isPlaying(currentZone) || isPaused2(currentZone)) {
                                if (getCurrentSong(currentZone) != null) {
                                    onPlayerUpdate(currentZone);
                                }
                            }
                            alreadyCalledPrevious = false;
                        }
                    }).start();
                }

                //Play/Pause Button
                else if ((PlayerSingleton.this.context.getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_PLAYPAUSE_BUTTON").equals(action)) {

                    // Unlike next and previous, play/pause runs synchronously on the thread that
                    // delivers the broadcast.
                    if (isDebounced(playPauseStamps, action, zoneId)) return;

                    resetClock();

                    // When the zone is neither playing nor paused, nothing is sent and no refresh
                    // happens.
                    if (isPlaying(currentZone)) {
                        pausePlayback(currentZone);
                    } else if (isPaused2(currentZone)) {
                        // Play button was clicked while current source is paused, resume play
                        resumePlayback(currentZone);
                    }

                    if (isPlaying(currentZone) || isPaused2(currentZone)) {
                        if (getCurrentSong(currentZone) != null) {
                            onPlayerUpdate(currentZone);
                        }
                    }
                }

                //Close Button
                else if ((PlayerSingleton.this.context.getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_CLOSE_BUTTON").equals(action)) {

                    // Dismiss the notification first, then ask any open player activity to close
                    // through a local broadcast.
                    PlayerLog.warn(logTag, logPrefix + "solrovia.intent.action.PLAYFI_NOTIFICATION_CLOSE_BUTTON received");
                    dismissNotification();
                    LocalBroadcastManager.getInstance(PlayerSingleton.this.context).sendBroadcast(new Intent("com.solrovia.playfi.action.close_activity"));

                    // Every zone is torn down, not just the current one. Each zone's track is
                    // cleared before it is stopped, and stopped before it is cleared from the
                    // controller.
                    PlayFiController playFiController = PlayFiController.getInstance();
                    for (int z = 0; z < 4; z++) {
                        ZoneLayout zoneLayout = playFiController.getZone(z);
                        setCurrentTrack((MediaItem) null, zoneLayout);
                        stop2(zoneLayout);
                        playFiController.clearZone(zoneLayout);
                    }

                }
            }

        };

        context.registerReceiver(receiver, notificationIntentFilter);
    }

    void configureLayout(int sampleRateTextId, int progressBarId, int loadingViewId, int sampleIconId, int drawerId, int lockButtonId, int artworkViewId, int errorViewId, int timeTextId, int durationTextId) {
        this.durationTextId = durationTextId;
        this.timeTextId = timeTextId;
        this.lockButtonId = lockButtonId;
        this.drawerId = drawerId;
        this.artworkViewId = artworkViewId;
        this.loadingViewId = loadingViewId;
        this.errorViewId = errorViewId;
        this.sampleIconId = sampleIconId;
        this.progressBarId = progressBarId;
        this.sampleRateTextId = sampleRateTextId;
    }

    /**
     * Safe to call more than once; the field is nulled so a second call does nothing.
     */
    void unregisterNotificationReceiver() {
        if (receiver != null) {
            PlayerLog.debug(logTag, logPrefix + "cleanupNotificationButtonReceiver cleaned up");
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    void registerPhoneStateListener() {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        PhoneStateListener phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {

                    // Only zones still paused, flagged as paused by a call, and with pause-on-call
                    // still enabled are resumed. The flag is cleared for every supported zone, so
                    // a later idle state never resumes anything.
                    case TelephonyManager.CALL_STATE_IDLE:
                        // Resume zones that were paused because of the call
                        for (ZoneLayout z : ZoneLayout.values()) {

                            if (!isSupportedZone(z)) {
                                continue;
                            }
                            int zone = PlayFiController.getInstance().getZoneIndex(z);

                            boolean isAutomaticallyPaused = zoneStates[zone].pausedByPhoneCall;

                            if (isPaused2(z) && isAutomaticallyPaused && isPauseOnPhoneCall()) {
                                resumePlayback(z);
                            }

                            zoneStates[zone].pausedByPhoneCall = false;
                        }
                        break;
                    // Ringing and an active call are handled the same way. Zones that are not
                    // playing are not flagged, so a pause the user made is never undone when the
                    // call ends.
                    case TelephonyManager.CALL_STATE_RINGING:
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        for (ZoneLayout z : ZoneLayout.values()) {

                            if (!isSupportedZone(z)) {
                                continue;
                            }
                            int zoneId = PlayFiController.getInstance().getZoneIndex(z);
                            if (isPlaying(z)) {
                                if (isPauseOnPhoneCall()) {

                                    // Flag the pause event on a phone call as automatic pause
                                    zoneStates[zoneId].pausedByPhoneCall = true;
                                    pausePlayback(z);
                                }
                            }
                        }

                        break;
                    default:
                        break;
                }
            }

        };


        // Only call-state changes are delivered to this listener.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
}

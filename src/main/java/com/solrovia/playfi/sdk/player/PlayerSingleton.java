package com.solrovia.playfi.sdk.player;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.VolumeProvider;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.VolumeProviderCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import com.solrovia.playfi.sdk.controller.ControllerEvent;
import com.solrovia.playfi.sdk.controller.ControllerListener2;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SourceType;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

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


    // True once the notification buttons have been configured

    // True once the player has been configured


    // Application context






    // true if we should pause playback on an incoming phone call, false otherwise





    // Per-zone state



    private int volumeIconId;
    private int alertTextId;
    private int alertButtonId;
    private int alertViewId;
    private int channelsCache;
    private int depthCache;
    private int alertIconId;
    private boolean muted;
    private boolean notificationConfigured;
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
    private long debounceIntervalMs;
    private int defaultSampleRate;
    private int defaultBitrate;
    private Map<PlayerTypes.MusicService, Integer> rateOverrides;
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
    private Context context;
    private List<Channel> pendingItems;
    private PowerManager.WakeLock wakeLock;
    private PowerManager.WakeLock screenWakeLock;
    private WifiManager.WifiLock wifiLock;
    private TelephonyManager telephonyManager;
    private BroadcastReceiver phoneStateReceiver;
    private BroadcastReceiver receiver;
    private IntentFilter notificationIntentFilter;
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    private boolean pauseOnPhoneCall;
    private boolean keepTheScreenOn;
    private int primaryOffset;
    private int metadataOffset;
    private int zoneIconId;
    private final String logTag = "sdk.singleton";
    private final String logPrefix = "PlayFiPlayerSingleton - ";
    private final Object lock = new Object();
    private final Object playbackLock = new Object();
    private Integer titleTextColor;
    private Integer textColor;
    private boolean mutesEnabled;
    private int previousIndex;
    private int currentIndex;
    private Handler handler;
    private ZoneState[] zoneStates;
    private int artResId;
    private int maxPosition;
    private int bufferLevel;
    private int playlistListId;
    private int progressBarId;
    private Class<?> mediaServiceActivity;
    private long startTimeMillis;
    final List<PlaybackListener> listeners;
    private List<Channel> queue;
    private int currentIndex2 = -1;
    private int lockCount;
    private List<Channel> channels;
    private boolean activeFlag;
    private boolean seekAvailable;
    private Class<?> playerClass;
    private static final String LOG_TAG = "sdk.singleton";
    private boolean newContentStarted;
    private int lastTrackIndex;
    private int sampleRate;
    private int channelCount;
    private int bufferSize;
    private int volume;
    private int maxVolume;
    private int retryCount;
    private boolean isMuted;
    private MediaInfoProvider artworkResolver;
    private int errorCount;
    private int pendingCount;
    private static final String PREFERENCES_FILE = "com.solrovia.playfi.sdk.preferences";
    private static final String PAUSE_ON_PHONE_CALL_BACK = "pauseOnPhoneCall";
    private static final String KEEP_THE_SCREEN_ON_BACK = "keepTheScreenOn";
    private int bufferState;
    private int maxRetries;
    private int bufferLimit;
    private int startOffset;
    private int liveBufferLimit;
    private int stationBufferLimit;
    private int asyncLimit;
    private int defaultBufferFillTime;
    private int defaultSeekOffset;
    private int retryLimit;
    private int readTimeoutMs;
    private int errorTextId;
    private int playlistBufferFillTime;
    private int chunkSize;
    private int errorRecoveryLimit;
    private int bufferOffset;
    private int defaultBufferOffset;
    private int connectTimeout;
    private int liveRadioBufferFillTime;
    private int liveRadioSeekOffset;
    private int stationBufferFillTime;
    private int stationSeekOffset;
    private int stationChunkOffset;
    private int stationReadOffset;
    private int customTalkOffset;
    private int customRadioOffset;
    private int playlistOffset;
    private int playlistSeekOffset;
    private int podcastBufferFillTime;
    private int podcastSeekOffset;
    private int podcastBufferOffset;
    private int playlistReadOffset;
    private Intent alarmIntent2;
    private ControllerListener2 playbackController;
    private int closeResId;
    private boolean errorCode;
    private int activeZoneCount;
    private Integer st;
    private boolean mbIsSeekAvailable;
    private int mLastSeekToTimeInSec;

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

        // One slot per zone id the controller's getZoneId gives (ZONE_0..3, the redistribution and
        // rear channel zones).
        zoneStates = new ZoneState[ZoneLayout.values().length];
        for (int i = 0; i < zoneStates.length; i++) {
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
                initializeNativeStreamer(activityContext.getPackageName(), layout);
            }
        }

        // Missing keys default to not keeping the screen on and to pausing on phone calls.
        SharedPreferences prefs = this.context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        keepTheScreenOn = prefs.getBoolean(KEEP_THE_SCREEN_ON_BACK, false);

        pauseOnPhoneCall = prefs.getBoolean(PAUSE_ON_PHONE_CALL_BACK, true);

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
            private final long[] playPauseStamps = new long[ZoneLayout.values().length];
            private final long[] nextStamps = new long[ZoneLayout.values().length];
            private final long[] previousStamps = new long[ZoneLayout.values().length];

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
                int zoneId = PlayFiController.getInstance().getZoneId(currentZone);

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
                            int zoneId = PlayFiController.getInstance().getZoneId(currentZone);
                            // Skipping is refused while a Pandora ad is the current track; the UI
                            // refresh below still runs.
                            if ((getAudioContentSource(currentZone) == PlayerTypes.MusicService.PANDORA_MEDIA)
                                    && (zoneStates[zoneId].pandoraTrack != null)
                                    && (zoneStates[zoneId].pandoraTrack.isAd())) {
                                PlayerLog.info(logTag, logPrefix + "mNotificationButtonBroadcastReceiver - ignoring next track since it is a Pandora Ad!");
                            } else {
                                nextTrack(true, currentZone, false);
                            }

                            // The notification is only refreshed while a song is loaded and the
                            // zone is playing or paused.
                            if (isPlaying(currentZone) || isSystemStatePaused(currentZone)) {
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

                            if (isPlaying(currentZone) || isSystemStatePaused(currentZone)) {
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
                        resumePlayback(currentZone);
                    } else if (isSystemStatePaused(currentZone)) {
                        // Play button was clicked while current source is paused, resume play
                        pausePlayback(currentZone);
                    }

                    if (isPlaying(currentZone) || isSystemStatePaused(currentZone)) {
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
                    stopNotificationSession();
                    LocalBroadcastManager.getInstance(PlayerSingleton.this.context).sendBroadcast(new Intent("com.solrovia.playfi.action.close_activity"));

                    // Every zone is torn down, not just the current one. Each zone's track is
                    // cleared before it is stopped, and stopped before it is cleared from the
                    // controller.
                    PlayFiController playFiController = PlayFiController.getInstance();
                    for (int z = 0; z < 4; z++) {
                        ZoneLayout zoneLayout = playFiController.getZoneFromId(z);
                        setCurrentTrack((MediaItem) null, zoneLayout);
                        stop(zoneLayout);
                        playFiController.resetZone(zoneLayout);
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
                            int zone = PlayFiController.getInstance().getZoneId(z);

                            boolean isAutomaticallyPaused = zoneStates[zone].pausedByPhoneCall;

                            if (isSystemStatePaused(z) && isAutomaticallyPaused && isPauseOnPhoneCall()) {
                                pausePlayback(z);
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
                            int zoneId = PlayFiController.getInstance().getZoneId(z);
                            if (isPlaying(z)) {
                                if (isPauseOnPhoneCall()) {

                                    // Flag the pause event on a phone call as automatic pause
                                    zoneStates[zoneId].pausedByPhoneCall = true;
                                    resumePlayback(z);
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

    /**
     * Creates the zone's native recorder and registers its callbacks, but only on the first call
     * for that speaker. Later calls just reset errorCode. The speaker index from indexOf(aZone)
     * must be a valid index into zoneStates.
     */
    void initializeNativeStreamer(final String link, final ZoneLayout aZone) {
        final int speakerId = PlayFiController.getInstance().getZoneId(aZone);

        zoneStates[speakerId].errorCode = 0;
        // first time, call constructor
        if (zoneStates[speakerId].recorder == null) {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai;
            String nativeLibDir = "";
            try {
                // The link parameter is used here as a package name. On NameNotFoundException the
                // stack trace is printed and the recorder is still built, with nativeLibDir left
                // at its initial value.
                ai = pm.getApplicationInfo(link, 0);
                nativeLibDir = ai.nativeLibraryDir;
            } catch (final PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }
            zoneStates[speakerId].recorder = new MediaRecorderGst(speakerId, nativeLibDir);
            PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - initializeNativeStreamer() - about to call setOnErrorListener()...");
            zoneStates[speakerId].recorder.setOnErrorListener(new MediaRecorderGst.OnErrorListener() {

                @Override
                public boolean onError(final int speakerId, final MediaRecorderGst recorder, final int what, final int extra, final String error) {
                    // Runs under playbackLock, the same lock onPrepared takes, so the error
                    // bookkeeping never interleaves with the prepared-state reset.
                    synchronized (playbackLock) {
                        PlayFiController.getInstance().sendCommand(speakerId, 3917391);

                        PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - mMediaRecorderGstThread::onError() - an error occured!  About to call mMediaRecorderGstThread.release()...");
                        // errorCode keeps the raw native code even when it maps to no MediaError
                        // constant below.
                        zoneStates[speakerId].errorCode = what;
                        PlaybackConstants.MediaError errorToSend;
                        if (what == PlaybackConstants.MediaError.MEDIA_ERROR_UNKNOWN.getCode()) {
                            PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Media Error: Unknown");
                            errorToSend = PlaybackConstants.MediaError.MEDIA_ERROR_UNKNOWN;
                        } else if (what == PlaybackConstants.MediaError.MEDIA_ERROR_COULD_NOT_RESOLVE_HOSTNAME.getCode()) {
                            PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Media Error: Could not resolve hostname");
                            errorToSend = PlaybackConstants.MediaError.MEDIA_ERROR_COULD_NOT_RESOLVE_HOSTNAME;
                        } else if (what == PlaybackConstants.MediaError.MEDIA_ERROR_OUTPUT_FILE_OR_HOST_ERROR.getCode()) {
                            PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Media Error: Could not open file for writing/connection refused");
                            errorToSend = PlaybackConstants.MediaError.MEDIA_ERROR_OUTPUT_FILE_OR_HOST_ERROR;
                        } else if (what == PlaybackConstants.MediaError.MEDIA_ERROR_FILE_NOT_SUPPORTED.getCode()) {
                            PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Media Error: File Not Supported");
                            errorToSend = PlaybackConstants.MediaError.MEDIA_ERROR_FILE_NOT_SUPPORTED;
                        } else if (what == PlaybackConstants.MediaError.MEDIA_ERROR_CONNECTION_RESET_BY_PEER.getCode()) {
                            PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Media Error: Connection reset by peer");
                            errorToSend = PlaybackConstants.MediaError.MEDIA_ERROR_CONNECTION_RESET_BY_PEER;
                        } else if (what == PlaybackConstants.MediaError.MEDIA_ERROR_FORBIDDEN.getCode()) {
                            PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Media Error: Forbidden");
                            errorToSend = PlaybackConstants.MediaError.MEDIA_ERROR_FORBIDDEN;
                        } else if (what == PlaybackConstants.MediaError.MEDIA_ERROR_STREAM_CONTAINS_NO_DATA.getCode()) {
                            PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Media Error: Stream Contains No Data");
                            errorToSend = PlaybackConstants.MediaError.MEDIA_ERROR_STREAM_CONTAINS_NO_DATA;
                        } else if (what == PlaybackConstants.MediaError.MEDIA_ERROR_OUTPUT_HOST_NOT_SPECIFIED.getCode()) {
                            PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Media Error: Output Host Not Specified");
                            errorToSend = PlaybackConstants.MediaError.MEDIA_ERROR_OUTPUT_HOST_NOT_SPECIFIED;
                        } else if (what == PlaybackConstants.MediaError.MEDIA_ERROR_NO_ROUTE_TO_HOST.getCode()) {
                            PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Media Error: No Route To Host");
                            errorToSend = PlaybackConstants.MediaError.MEDIA_ERROR_NO_ROUTE_TO_HOST;
                        } else if(what == PlaybackConstants.MediaError.MEDIA_ERROR_INPUT_IS_ENCRYPTED.getCode()) {
                            PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Media Error: Input Is Encrypted");
                            errorToSend = PlaybackConstants.MediaError.MEDIA_ERROR_INPUT_IS_ENCRYPTED;
                        } else {
                            PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Some Unknown Error occurred... error code == " + what);
                            final String error2 = "Some Unknown Error occurred ... error code == " + what;
                            zoneStates[speakerId].errorCode = what;
                            errorToSend = PlaybackConstants.MediaError.MEDIA_ERROR_UNKNOWN;
                        }
                        // Only an active, non-HLS vTuner zone takes the retry path. Every other
                        // case, including a zone whose active flag was cleared by an earlier
                        // retry, goes to the reporting branch below.
                        if (zoneStates[speakerId].active && zoneStates[speakerId].inputFormat != PlaybackConstants.InputFormat.INPUT_FORMAT_HLS
                                && (zoneStates[speakerId].audioContentSource == PlayerTypes.MusicService.VTUNER_AUTOMATED_TEST
                                || zoneStates[speakerId].audioContentSource == PlayerTypes.MusicService.VTUNER_PODCAST || zoneStates[speakerId].audioContentSource == PlayerTypes.MusicService.VTUNER_RADIO)) {
                            if (PlayFiController.getInstance().isInternetAvailable()) {
                                // The zone is marked inactive before the retry is scheduled. A
                                // second error during the wait then falls to the reporting branch
                                // instead of queueing another retry.
                                zoneStates[speakerId].active = false;
                                setSourceFlag(false, PlayFiController.getInstance().getZoneFromId(speakerId));
                                // Retry the station after a short delay.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The wait runs on its own thread, so playbackLock is
                                        // released while it sleeps. If the thread is interrupted,
                                        // the stream restarts at once.
                                        try {
                                            Thread.sleep(5000L);
                                        } catch (final InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // currentItem and musicService are read when the delay
                                        // ends, so the restart uses whatever item the zone holds
                                        // after the 5000 ms wait.
                                        startFromUrl(zoneStates[speakerId].currentTrack.getSongURI(), zoneStates[speakerId].currentTrack.getSongName(),
                                                zoneStates[speakerId].currentTrack.getArtistName(), zoneStates[speakerId].currentTrack.getAlbumName(), zoneStates[speakerId].currentTrack.getAlbumArtURI(),
                                                zoneStates[speakerId].audioContentSource, PlayFiController.getInstance().getZoneFromId(speakerId));
                                    }
                                }).start();
                            } else {
                                // With no source available, the error is reported only while the
                                // zone's queue holds items. An empty queue returns false without a
                                // report.
                                if (zoneStates[speakerId].queue.size() > 0) {
                                    dispatchEvent(errorToSend, speakerId);
                                    PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - onError() - end" + " of synchronized mOnPreparedOnErrorLock 1");
                                    return true;
                                }
                            }
                        } else {
                            if (zoneStates[speakerId].queue.size() > 0) {
                                // NO_ROUTE_TO_HOST is not reported to listeners on this path, but
                                // the error still counts as handled and true is returned.
                                if (what != PlaybackConstants.MediaError.MEDIA_ERROR_NO_ROUTE_TO_HOST.getCode()) {
                                    dispatchEvent(errorToSend, speakerId);
                                }
                                PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - onError() - end" + " of synchronized mOnPreparedOnErrorLock 2");
                                return true;
                            }
                        }
                        // Reached after a retry is scheduled, and when the queue is empty. In both
                        // cases nothing is reported and false is returned.
                        PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - onError() - end" + " of synchronized mOnPreparedOnErrorLock 3");
                        return false;
                    }
                }
            });
            PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - initializeNativeStreamer() - about to call setOnStreamSuccessListener()...");
            zoneStates[speakerId].recorder.setOnStreamSuccessListener(new MediaRecorderGst.OnStreamSuccessListener() {
                @Override
                public void onStreamSuccess(final int speakerId, final MediaRecorderGst recorder, final int bytesSent) {
                    // Metadata is published once per pending acknowledgement, and awaitingAck is
                    // then cleared so later chunks don't publish it again.
                    if (zoneStates[speakerId].awaitingAck) {
                        publishMetadata(speakerId, true);
                        zoneStates[speakerId].awaitingAck = false;
                    }
                    PlayerLog.warn("sdk.singleton " + PlayFiController.getInstance().getZoneFromId(speakerId), "PlayFiPlayerSingleton - MediaRecorderGst - onStreamSuccess()...  " + "about to send"
                            + " an ACK.. bytes sent == " + bytesSent + ", totalbytes == " + zoneStates[speakerId].totalBytes);
                    PlayerLog.warn("sdk.commandsenderreceiver", "PlayFiPlayerSingleton - MediaRecorderGst - onStreamSuccess() (about to send an ack)...  bytes sent == " + bytesSent
                            + ", totalbytes == " + zoneStates[speakerId].totalBytes);
                    ZoneLayout aZone = PlayFiController.getInstance().getZoneFromId(speakerId);
                    // The log lines above print totalBytes as it was before this chunk is added.
                    zoneStates[speakerId].totalBytes += bytesSent;
                    PlayerLog.warn("sdk.singleton " + PlayFiController.getInstance().getZoneFromId(speakerId), "PlayFiPlayerSingleton - MediaRecorderGst - onStreamSuccess()...  about to call" + " helper ");
                    // stream acknowledgement with the number of bytes sent
                    PlayFiController.getInstance().sendCommand(speakerId, 8762399, bytesSent);
                    PlayerLog.warn("sdk.singleton " + PlayFiController.getInstance().getZoneFromId(speakerId), "PlayFiPlayerSingleton - MediaRecorderGst - onStreamSuccess()...  helper just" + " returned ");
                    // State is cleared only after the ack is sent. The finished flag is cleared
                    // only when setAudioContentSource returns true, so a failed switch leaves the
                    // zone finished.
                    setPrepared(false, aZone);
                    setPaused(false, aZone);
                    onStreamAcknowledged(aZone);
                    if (isFinished(aZone)) {
                        if (setAudioContentSource(zoneStates[speakerId].listener, PlayFiController.getInstance().getZoneFromId(speakerId), false)) {
                            setFinished(false, aZone);
                        }
                    }
                }
            });
            PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - initializeNativeStreamer() - about to call setOnCompletionListener()...");
            zoneStates[speakerId].recorder.setOnCompletionListener(new MediaRecorderGst.OnCompletionListener() {

                @Override
                public void onCompletion(final int speakerId, final MediaRecorderGst recorder) {
                    PlayerLog.warn("sdk.singleton", "PlayFiPlayerSingleton - MediaRecorderGst - onCompletion()...");
                    // The gapless flag stays true from completion until the next onPrepared sets
                    // it back to false.
                    PlaybackController.getInstance().setGapless(true, speakerId);
                }
            });
            PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - initializeNativeStreamer() - about to call setOnGotTagsListener()...");
            zoneStates[speakerId].recorder.setOnGotTagsListener(new MediaRecorderGst.OnGotTagsListener() {

                @Override
                public void onGotTags(final int speakerId, final String tagString, final String tagInt) {
                    PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - MediaRecorderGst - onGotTags()...");
                }
            });
            PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - initializeNativeStreamer() - about to call setOnGotIcecastTagsListener()...");
            zoneStates[speakerId].recorder.setOnGotIcecastTagsListener(new MediaRecorderGst.OnGotIcecastTagsListener() {
                @Override
                public void onGotIcecastTags(final int tagSpeakerId, final String text, final String songspot, final String taid, final String tpid, final String cartCutId) {
                    PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - MediaRecorderGst - onGotIcecastTags()...");
                    PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - zoneId- " + speakerId + ", text- " + text + ", songspot- " + songspot + ", TAID- " + taid + ", TPID-" + tpid + ", cartCutId- " + cartCutId);
                    // Tags are looked up by tagSpeakerId. With no callback registered for that
                    // zone, they are only logged and then dropped.
                    if (zoneStates[tagSpeakerId].callback != null) {
                        ZoneLayout aZone = PlayFiController.getInstance().getZoneFromId(tagSpeakerId);
                        zoneStates[tagSpeakerId].callback.onTags(aZone, text, songspot, taid, tpid, cartCutId);
                    }
                }
            });
            PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - initializeNativeStreamer() - about to call setOnPreparedListener()...");
            zoneStates[speakerId].recorder.setOnPreparedListener(new MediaRecorderGst.OnPreparedListener() {

                @Override
                public void onPrepared(final int speakerId, final MediaRecorderGst recorder) {
                    PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - start() - in 'onPrepared()'... abouttosetdontsendmorechunksto false");
                    synchronized (playbackLock) {
                        // Byte count, timer and position are reset before the track changed
                        // command, so the new track's acknowledgements start counting from zero.
                        zoneStates[speakerId].totalBytes = 0;
                        stopTimer(PlayFiController.getInstance().getZoneFromId(speakerId));
                        setPosition(0L, PlayFiController.getInstance().getZoneFromId(speakerId));
                        zoneStates[speakerId].position = 0;
                        PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - start() - in 'onPrepared()'... start() returned... about to send a track_changed command");
                        setPrepared(false, PlayFiController.getInstance().getZoneFromId(speakerId));
                        setPaused(false, PlayFiController.getInstance().getZoneFromId(speakerId));
                        setBuffering(false, PlayFiController.getInstance().getZoneFromId(speakerId));
                        // track changed
                        PlayFiController.getInstance().sendCommand(speakerId, 3782699);
                        PlaybackController.getInstance().setGapless(false, speakerId);
                        PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - onPrepared() -  end of synchronized mOnPreparedOnErrorLock");
                    }
                }
            });
            PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - initializeNativeStreamer() - setOnPreparedListener() returned...");
        }
    }

    /**
     * Configures the zone's recorder for the given input format and returns whether the format is
     * supported. For an unsupported format nothing is sent to the recorder and false is returned.
     */
    private boolean configureOutputHost(final String link, final PlaybackConstants.InputFormat type, final ZoneLayout aZone) {
        final int speakerId = PlayFiController.getInstance().getZoneId(aZone);
        int format = 0;
        int encoder = 0;
        int ofFrameSize = 0;
        int sampleRate = zoneStates[speakerId].sampleRate;
        boolean isSupported = false; // Whether this input format can be streamed
        switch (type) {

            case INPUT_FORMAT_ASF_WMAV1:
            case INPUT_FORMAT_ASF_WMAV2:
            case INPUT_FORMAT_ASF_WMAV3:
            case INPUT_FORMAT_M4A_ALAC:
            case INPUT_FORMAT_AIFF:
                format = zoneStates[speakerId].sampleRate;
                isSupported = true;
                ofFrameSize = 512;
                encoder = 10;
                // HIGH quality changes the encoder value only for ALAC and AIFF. The WMA formats
                // keep 10.
                if (getAudioQuality(aZone) == PlaybackConstants.AudioQuality.HIGH) {
                    if (type == PlaybackConstants.InputFormat.INPUT_FORMAT_M4A_ALAC || type == PlaybackConstants.InputFormat.INPUT_FORMAT_AIFF) {
                        isSupported = true;
                        ofFrameSize = 512;
                        encoder = 1;
                    }
                }
                break;
            case INPUT_FORMAT_RTMP:
            case INPUT_FORMAT_HLS_SXM:
            case INPUT_FORMAT_HLS:
            case INPUT_FORMAT_DASH:
                // Stream formats send 0 for both format and sampleRate in place of the zone's
                // values, with a frame size of 256.
                sampleRate = 0;
                isSupported = true;
                format = 0;
                ofFrameSize = 256;
                encoder = 1;
                break;
            case INPUT_FORMAT_MP3:
            case INPUT_FORMAT_PCM:
            case INPUT_FORMAT_AAC:
            case INPUT_FORMAT_HIGH_RESOLUTION_AAC:
            case INPUT_FORMAT_FLAC:
            case INPUT_FORMAT_WAV:
            case INPUT_FORMAT_M4A:
                format = zoneStates[speakerId].sampleRate;
                isSupported = true;
                ofFrameSize = 512;
                encoder = 1;
                break;
            default:
                break;
        }

        // If opusEncodingComplexity was explicitly set, override the default complexity with the explicitly set value
        final int opusEncodingComplexity = getOpusEncodingComplexity();
        // -1 means no explicit complexity. Once setOpusEncodingComplexity has been called the
        // stored value lies in 1 to 10, so from then on it replaces the per-format encoder value.
        if (opusEncodingComplexity != -1) {
            PlayerLog.debug("sdk.singleton", "PlayFiPlayerSingleton - opusEncodingComplexity: " + opusEncodingComplexity);
            encoder = opusEncodingComplexity;
        }

        if (isSupported) {
            final int fileEncodingParam = configureBuffer(aZone);
            // Only with buffer parameter 4 is the frame size scaled down for low rates: 8000 gives
            // 128, 16000 gives 256, and any other rate keeps the value chosen above. Stream
            // formats pass format 0, so they are never changed here.
            if (fileEncodingParam == 4) {
                if (format == 8000) {
                    ofFrameSize = 128;
                } else if (format == 16000) {
                    ofFrameSize = 256;
                }
            }
            PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - going to set to [" + ofFrameSize + "].. " + "start()" + " - about to call setOutputHost()... trackURI==" + link + ", file encode param==" + fileEncodingParam
                    + ", type == " + type + " ipAddress == " + zoneStates[speakerId].ipAddress);
            // Raw PCM carries no format header, so rate, depth, layout, signedness and endianness
            // are handed to the recorder before setOutputHost.
            if (type == PlaybackConstants.InputFormat.INPUT_FORMAT_PCM) {
                zoneStates[speakerId].recorder.setPCMInfo(speakerId, zoneStates[speakerId].sampleRate, zoneStates[speakerId].bitDepth, zoneStates[speakerId].sampleRate,
                        zoneStates[speakerId].bufferFrames, zoneStates[speakerId].pcmSigned, zoneStates[speakerId].pcmBigEndian);
            }

            final PlayerTypes.MusicService contentSource = getAudioContentSource(aZone);
            // True for any of the four iHeartRadio services, and passed through to setOutputHost.
            final boolean isIHeartRadioSource =
                    contentSource == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO || contentSource == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK
                            || contentSource == PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO || contentSource == PlayerTypes.MusicService.IHEARTRADIO_PLAYLIST;

            // The destination is the zone's ipAddress with port 10110 appended.
            zoneStates[speakerId].recorder
                    .setOutputHost(speakerId, link, zoneStates[speakerId].ipAddress + ":10110", type.getCode(), fileEncodingParam, format, encoder, ofFrameSize,
                            zoneStates[speakerId].jitterMs, 512, zoneStates[speakerId].gain, zoneStates[speakerId].delay, isIHeartRadioSource, sampleRate);
            PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - start() - setOutputHost() just returned");
        }
        return isSupported;
    }

    /**
     * Set the encoding complexity to be used for encoding Opus. Values are clamped to the range 1 to 10.
     *
     * @param opusEncodingComplexity The complexity to be used when Opus encoding.
     */
    void setOpusEncodingComplexity(final int opusEncodingComplexity) {
        PlayerLog.debug("sdk.singleton", "PlayFiPlayerSingleton - setOpusEncodingComplexity: " + opusEncodingComplexity);
        int adjustedOpusEncodingComplexity = opusEncodingComplexity;
        if (adjustedOpusEncodingComplexity > 10) {
            adjustedOpusEncodingComplexity = 10;
        } else if (adjustedOpusEncodingComplexity < 1) {
            adjustedOpusEncodingComplexity = 1;
        }
        currentIndex2 = adjustedOpusEncodingComplexity;
    }

    /**
     * Returns the value stored by setOpusEncodingComplexity, which configureOutputHost compares
     * against -1.
     */
    int getOpusEncodingComplexity() {
        return currentIndex2;
    }

    /**
     * prepares the output for the current track of the zone, using an input format that depends on
     * the current music service
     */
    private boolean checkAndStart(ZoneLayout mZoneLayout) {
        // MP3 remains the format in the last branch unless the service is SiriusXM (HLS) or Beats
        // (RTMP). The other two branches replace it with whatever resolveInputFormat returns.
        PlaybackConstants.InputFormat type = PlaybackConstants.InputFormat.INPUT_FORMAT_MP3;
        boolean result;
        PlayerTypes.MusicService currentService = getAudioContentSource(mZoneLayout);
        // Local files get no album art load and no retry on failure; a false result goes straight
        // back to the caller.
        if (currentService == PlayerTypes.MusicService.LOCAL_MEDIA)
        {
            // The zone must have a current track. A null item throws here, and the same holds in
            // the other two branches.
            MediaItem data = getCurrentTrack(mZoneLayout);
            PlayerLog.debug("sdk.singleton", "PlayFiPlayerSingleton - start() - about to call checkType() on file: file://" + data.getSongURI());
                type = resolveInputFormat(data.getSongURI(),mZoneLayout);
                result = configureOutputHost(data.getSongURI(), type,mZoneLayout);
            if (result) {
                onPlayerUpdate(mZoneLayout);
            }
        }
        else if (currentService == PlayerTypes.MusicService.DLNA_MEDIA
                || currentService == PlayerTypes.MusicService.QQMUSIC_MEDIA
                || currentService == PlayerTypes.MusicService.KKBOX_MEDIA
                || currentService == PlayerTypes.MusicService.VTUNER_RADIO
                || currentService == PlayerTypes.MusicService.VTUNER_PODCAST
                || currentService == PlayerTypes.MusicService.VTUNER_AUTOMATED_TEST
                || currentService == PlayerTypes.MusicService.DEEZER_TRACK
                || currentService == PlayerTypes.MusicService.DEEZER_ARTIST
                || currentService == PlayerTypes.MusicService.DEEZER_RADIO
                || currentService == PlayerTypes.MusicService.DEEZER_USER
                || currentService == PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA
                || currentService == PlayerTypes.MusicService.RHAPSODY_TRACK
                || currentService == PlayerTypes.MusicService.RHAPSODY_RADIO
                || currentService == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO
                || currentService == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK
                || currentService == PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO
                || currentService == PlayerTypes.MusicService.IHEARTRADIO_PLAYLIST
                || currentService == PlayerTypes.MusicService.TIDAL_MEDIA
                || currentService == PlayerTypes.MusicService.AMAZON_TRACK
                || currentService == PlayerTypes.MusicService.AMAZON_RADIO
                || currentService ==  PlayerTypes.MusicService.JUKE_TRACK
                || currentService ==  PlayerTypes.MusicService.JUKE_RADIO
                || currentService == PlayerTypes.MusicService.QOBUZ_TRACK
                || currentService == PlayerTypes.MusicService.TUNEIN_PODCAST
                || currentService == PlayerTypes.MusicService.TUNEIN_STATION
                || currentService ==  PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA )
        {
            MediaItem data = getCurrentTrack(mZoneLayout);
            PlayerLog.debug("sdk.singleton", "PlayFiPlayerSingleton - start() - about to call checkType() on file: file://" + data.getSongURI());
                type = resolveInputFormat(data.getSongURI(),mZoneLayout);
                result = configureOutputHost(data.getSongURI(), type,mZoneLayout);
            if (result) {
                loadAlbumArt(data.getAlbumArtURI(),mZoneLayout);
                onPlayerUpdate(mZoneLayout);
            }
            else
            {
                // When setup fails, the calling thread blocks for 5 seconds before trying again.
                // When startTrack is the caller, it still holds lock for that time, so every other
                // caller of lock waits too. An interrupt only ends the wait early, and the retry
                // still follows.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Thread Interrupted");
                }
                // vTuner radio is never retried: the track is cleared and the zone returns to
                // PAIRED_NOT_STREAMING_STATE. Every other service in this group asks tryPlay for
                // another attempt.
                if (currentService == PlayerTypes.MusicService.VTUNER_RADIO) {
                    setCurrentTrack((MediaItem) null,mZoneLayout);
                    applySystemState(AlbumColumns.PlayfiDeviceState.PAIRED_NOT_STREAMING_STATE, true,mZoneLayout);
                } else {
                    tryPlay(false,mZoneLayout);
                }
            }
        }
        else {
            if (currentService == PlayerTypes.MusicService.SIRIUSXM_RADIO || currentService == PlayerTypes.MusicService.SIRIUSXM_EPISODE) {
                type = PlaybackConstants.InputFormat.INPUT_FORMAT_HLS_SXM;
            } else if (currentService == PlayerTypes.MusicService.BEATS_MEDIA) {
                type = PlaybackConstants.InputFormat.INPUT_FORMAT_RTMP;
            }
            MediaItem data = getCurrentTrack(mZoneLayout);
            // A url like this is never handed to configureOutputHost. After 2 seconds tryPlay is
            // asked for another attempt, and this call returns false whatever tryPlay does.
            if (data.getSongURI().contains("invalid.pandora.com")) {
                PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - the url contained 'invalid.pandora.com' so, going to attempt to retrieve a new url, etc...");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Thread Interrupted");
                }

                tryPlay(false,mZoneLayout);
                result = false;
            }
            else
            {
                    result = configureOutputHost(data.getSongURI(), type,mZoneLayout);
                if (result) {
                    loadAlbumArt(data.getAlbumArtURI(),mZoneLayout);
                    onPlayerUpdate(mZoneLayout);
                } else {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Thread Interrupted");
                    }
                    tryPlay(false,mZoneLayout);
                }
            }
        }
        // True only when configureOutputHost succeeded; a retry started through tryPlay does not
        // change the result.
        return result;
    }

    /**
     * Applies an option to the given zone: registers a service player, releases a music service
     * or starts a track. Always returns -1.
     */
    int setPlayerOption(ZoneLayout mZoneLayout, int optionId, Object... args) {
        // The index selects this zone's entry in zoneStates. Each registration below replaces the
        // object this zone held before.
        int mZoneIndex = PlayFiController.getInstance().getZoneId(mZoneLayout);
        int len;
        // A null varargs array counts as no arguments.
        if (args != null) {
            len = args.length;
        } else {
            len = 0;
        }
        switch (optionId) {
            case 391740:
                // Registration options take exactly one argument. Any other count is ignored
                // without a message, and an argument of the wrong type throws ClassCastException.
                if (len == 1) zoneStates[mZoneIndex].playerAdapter = (PlayerAdapter) args[0];
                break;
            case 391742:
                if (len == 1) zoneStates[mZoneIndex].stateCallback = (ServiceStateCallback) args[0];
                break;
            case 391743:
                if (len == 1) zoneStates[mZoneIndex].reporter = (PlaybackReporter) args[0];
                break;
            case 391744:
                if (len == 1) zoneStates[mZoneIndex].sessionCallback = (SessionCallback) args[0];
                break;
            case 391746:
                if (len == 1) zoneStates[mZoneIndex].eventHandler = (PlaybackEventHandler) args[0];
                break;
            case 391747:
                if (len == 1) zoneStates[mZoneIndex].serviceCallback = (ServiceCallback) args[0];
                break;
            case 391748:
                if (len == 1) zoneStates[mZoneIndex].progressCallback = (ProgressCallback) args[0];
                break;
            case 391749:
                if (len == 1) zoneStates[mZoneIndex].servicePlayerExt = (LegacyServicePlayerExt) args[0];
                break;
            case 391750:
                if (len == 1) zoneStates[mZoneIndex].servicePlayer = (LegacyServicePlayer) args[0];
                break;
            case 391751:
                if (len == 1) zoneStates[mZoneIndex].metadataPlayer = (LegacyMetadataServicePlayer) args[0];
                break;
            case 391799:
                if (len == 1) zoneStates[mZoneIndex].externalPlayer = (ExternalStreamingPlayer) args[0];
                break;
            case 391800: {
                // Release options ignore their arguments. matchesSource stops the zone only when
                // its current source is the named service, or, if the current source is none, when
                // its previous source was.
                matchesSource(mZoneLayout, PlayerTypes.MusicService.QQMUSIC_MEDIA);
                break;
            }
            case 3917397:
                if (len == 1) zoneStates[mZoneIndex].sourceListener = (PlaybackSourceListener) args[0];
                break;
            case 3917398:
                if (len == 1) zoneStates[mZoneIndex].activityListener = (ActivityListener) args[0];
                break;
            case 3917399:
                if (len == 1) zoneStates[mZoneIndex].artworkCallback = (ArtworkCallback) args[0];
                break;
            case 3917400:
                if (len == 1) zoneStates[mZoneIndex].eventListener = (PlaybackEventListener) args[0];
                break;
            case 3917401:
                if (len == 1) zoneStates[mZoneIndex].queueController = (QueueController) args[0];
                break;
            case 3917402:
                if (len == 1) zoneStates[mZoneIndex].servicePlayerAlt = (LegacyServicePlayerAlt) args[0];
                break;
            case 3917403:
                if (len == 1) zoneStates[mZoneIndex].zonePlayback = (ZonePlaybackControl) args[0];
                break;
            case 3917404:
                if (len == 1) zoneStates[mZoneIndex].sessionListener = (PlaybackSessionListener) args[0];
                break;
            case 9932677: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.PANDORA_MEDIA);
                break;
            }
            case 9932678: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.KKBOX_MEDIA);
                break;
            }
            case 9932679: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.VTUNER_RADIO, PlayerTypes.MusicService.VTUNER_PODCAST, PlayerTypes.MusicService.VTUNER_AUTOMATED_TEST);
                break;
            }
            case 9932680: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.DEEZER_TRACK, PlayerTypes.MusicService.DEEZER_ARTIST, PlayerTypes.MusicService.DEEZER_RADIO, PlayerTypes.MusicService.DEEZER_USER);
                break;
            }
            case 9932681: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.SIRIUSXM_RADIO, PlayerTypes.MusicService.SIRIUSXM_EPISODE);
                break;
            }
            case 9932682: {
                // Releasing DLNA also clears the track, returns the zone to
                // PAIRED_NOT_STREAMING_STATE and sets the source flag, but only when the source
                // matched.
                if (matchesSource(mZoneLayout, PlayerTypes.MusicService.DLNA_MEDIA)) {
                    setCurrentTrack((MediaItem) null,mZoneLayout);
                    applySystemState(AlbumColumns.PlayfiDeviceState.PAIRED_NOT_STREAMING_STATE, true,mZoneLayout);
                    setSourceFlag(true,mZoneLayout);
                }
                break;
            }
            case 9932683: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA);
                break;
            }
            case 9932686: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.BEATS_MEDIA);
                break;
            }
            case 9932687: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.DROPBOX_MEDIA);
                break;
            }
            case 9932688: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.RHAPSODY_RADIO, PlayerTypes.MusicService.RHAPSODY_TRACK);
                break;
            }
            case 9932690: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.TIDAL_MEDIA);
                break;
            }
            case 9932691: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO, PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK, PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO, PlayerTypes.MusicService.IHEARTRADIO_PLAYLIST);
                break;
            }
            case 9932692: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.AMAZON_TRACK, PlayerTypes.MusicService.AMAZON_RADIO);
                break;
            }
            case 9932693: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.JUKE_TRACK, PlayerTypes.MusicService.JUKE_RADIO);
                break;
            }
            case 9932695: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.QOBUZ_TRACK);
                break;
            }
            case 9932694:
                // Needs the item and its music service as the first two arguments. Any further
                // arguments are ignored, and the result of startTrackWithOptions is dropped.
                if (len > 1) {
                    startTrack((MediaItem) args[0], mZoneLayout,
                            (PlayerTypes.MusicService) args[1]);
                }
                break;
            default:
                break;
        }
        // Every option, including unknown ones, returns -1.
        return -1;
    }

    /**
     * releases the current source of the zone if it is one of the given services, or if there is
     * no current source and the previous one is one of them
     */
    private boolean matchesSource (ZoneLayout mZoneLayout, PlayerTypes.MusicService... services) {
        boolean matches = false;
        PlayerTypes.MusicService currentSource = getAudioContentSource(mZoneLayout);
        PlayerTypes.MusicService previousSource = getPreviousAudioContentSource(mZoneLayout);
        // The first match ends the loop, so clearState and stop2 run at most once. If no services
        // are given, the result is false.
        for (PlayerTypes.MusicService service: services) {
            // will match on the previous if the current value is none
            if (service == currentSource || (currentSource == PlayerTypes.MusicService.NO_MEDIA && service == previousSource)) {
                clearState(mZoneLayout);
                stop(mZoneLayout);
                matches = true;
                break;
            }
        }
        return matches;
    }

    /** stops every registered service player of the zone except those of the given music service */
    private void releaseOtherSources(PlayerTypes.MusicService musicService, ZoneLayout mZoneLayout) {
        int mZoneIndex = PlayFiController.getInstance().getZoneId(mZoneLayout);
        // Each registered component is paired with one service family: sourceListener with
        // Pandora, activityListener with DLNA, eventListener with vTuner radio and podcast,
        // artworkCallback with QQ Music, and so on down the list. A component is stopped unless
        // the given service is its own, and its reference stays registered afterwards. A service
        // that matches no pair, such as NO_MEDIA, stops all of them. vTuner automated test also
        // stops eventListener.
        if (zoneStates[mZoneIndex].sourceListener != null && musicService != PlayerTypes.MusicService.PANDORA_MEDIA)  {
            zoneStates[mZoneIndex].sourceListener.onStopped();
        }
        if (zoneStates[mZoneIndex].activityListener != null && musicService != PlayerTypes.MusicService.DLNA_MEDIA) {
            zoneStates[mZoneIndex].activityListener.stop();
        }
        if (zoneStates[mZoneIndex].eventListener != null && musicService != PlayerTypes.MusicService.VTUNER_RADIO
                 && musicService != PlayerTypes.MusicService.VTUNER_PODCAST)  {
            zoneStates[mZoneIndex].eventListener.onStopped();
        }
        if (zoneStates[mZoneIndex].artworkCallback != null && musicService != PlayerTypes.MusicService.QQMUSIC_MEDIA) {
            zoneStates[mZoneIndex].artworkCallback.stop();
        }
        if (zoneStates[mZoneIndex].queueController != null &&  musicService != PlayerTypes.MusicService.KKBOX_MEDIA) {
            zoneStates[mZoneIndex].queueController.clearQueue();
        }
        if (zoneStates[mZoneIndex].sessionListener != null && musicService != PlayerTypes.MusicService.LOCAL_MEDIA) {
            zoneStates[mZoneIndex].sessionListener.stop();
        }
        if (zoneStates[mZoneIndex].servicePlayerAlt != null && musicService != PlayerTypes.MusicService.DEEZER_ARTIST
                && musicService != PlayerTypes.MusicService.DEEZER_RADIO && musicService != PlayerTypes.MusicService.DEEZER_USER
                && musicService != PlayerTypes.MusicService.DEEZER_TRACK) {
            zoneStates[mZoneIndex].servicePlayerAlt.onStopped();
        }
        if (zoneStates[mZoneIndex].zonePlayback != null && musicService != PlayerTypes.MusicService.SIRIUSXM_RADIO &&
                musicService != PlayerTypes.MusicService.SIRIUSXM_EPISODE) {
            // zonePlayback is released for this zone layout rather than stopped.
            zoneStates[mZoneIndex].zonePlayback.resetZone(mZoneLayout);
        }
        if (zoneStates[mZoneIndex].playerAdapter != null && musicService != PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA) {
            zoneStates[mZoneIndex].playerAdapter.stop();
        }
        if (zoneStates[mZoneIndex].stateCallback != null && musicService != PlayerTypes.MusicService.BEATS_MEDIA) {
            zoneStates[mZoneIndex].stateCallback.onStopped();
        }
        if (zoneStates[mZoneIndex].reporter != null && musicService != PlayerTypes.MusicService.DROPBOX_MEDIA) {
            zoneStates[mZoneIndex].reporter.stop();
        }
        if (zoneStates[mZoneIndex].sessionCallback != null && musicService != PlayerTypes.MusicService.RHAPSODY_TRACK
                && musicService != PlayerTypes.MusicService.RHAPSODY_RADIO) {
            zoneStates[mZoneIndex].sessionCallback.onStopped();
        }
        if (zoneStates[mZoneIndex].serviceCallback != null && musicService != PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO &&
                musicService != PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO &&
                musicService != PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK &&
                musicService != PlayerTypes.MusicService.IHEARTRADIO_PLAYLIST) {
            zoneStates[mZoneIndex].serviceCallback.onStopped();
        }
        if (zoneStates[mZoneIndex].eventHandler != null && musicService != PlayerTypes.MusicService.TIDAL_MEDIA) {
            zoneStates[mZoneIndex].eventHandler.onStopped();
        }
        if (zoneStates[mZoneIndex].progressCallback != null && musicService != PlayerTypes.MusicService.AMAZON_TRACK
                && musicService != PlayerTypes.MusicService.AMAZON_RADIO) {
            zoneStates[mZoneIndex].progressCallback.onStopped();
        }
        if (zoneStates[mZoneIndex].servicePlayerExt != null && musicService != PlayerTypes.MusicService.JUKE_TRACK
                && musicService != PlayerTypes.MusicService.JUKE_RADIO) {
            zoneStates[mZoneIndex].servicePlayerExt.onStopped();
        }
        if (zoneStates[mZoneIndex].servicePlayer != null && musicService != PlayerTypes.MusicService.QOBUZ_TRACK) {
            zoneStates[mZoneIndex].servicePlayer.onStopped();
        }
        if (zoneStates[mZoneIndex].metadataPlayer != null && musicService != PlayerTypes.MusicService.TUNEIN_STATION
                && musicService != PlayerTypes.MusicService.TUNEIN_PODCAST) {
            zoneStates[mZoneIndex].metadataPlayer.onStopped();
        }
        if (zoneStates[mZoneIndex].externalPlayer != null && musicService != PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA) {
            zoneStates[mZoneIndex].externalPlayer.onStopped();
        }
    }


    /**
     * loads the album art from the url provided on a worker thread
     */
    private void loadAlbumArt(final String albumArtURI, final ZoneLayout mZoneLayout) {
        // Each call starts its own thread with no ordering between them, so art for an earlier
        // track can arrive after art for a later one.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                if (albumArtURI != null) {
                    Bitmap originalBitmap = null;
                    try {
                        URLConnection conn;

                        // Only https urls get 20 second connect and read timeouts; other urls keep
                        // the URLConnection defaults.
                        if (albumArtURI.startsWith("https://")) {
                            URL url = new URL(albumArtURI);
                            conn = url.openConnection();
                            conn.setConnectTimeout(20000);
                            conn.setReadTimeout(20000);
                        } else {
                                URL url = new URL(albumArtURI);
                                conn = url.openConnection();
                        }

                    InputStream is = conn.getInputStream();
                    originalBitmap = BitmapFactory.decodeStream(is);

                    //need to close stream
                    is.close();
                    //update the player with the new art if possible
                    if (isPlaying(mZoneLayout) || isSystemStatePaused(mZoneLayout)) {
                        if (getCurrentSong(mZoneLayout) != null) {
                            onPlayerUpdate(mZoneLayout);
                        }
                    }
                    } catch (Exception e) {
                        PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - exception fetching album art. Exception = " + e);
                    }

                    // This runs even when the fetch failed or the data could not be decoded, in
                    // which case originalBitmap is null. onPlayerUpdate above has already run
                    // before the art is scaled.
                    scaleAlbumArt(originalBitmap, albumArtURI,mZoneLayout);
                }
                else {
                    //clear the album art because the new song has no album art url
                     setAlbumArt(null, null, null, mZoneLayout);
                }
            }

        });

        worker.start();
    }

    /**
     * starts playback of a single track from the given music service in the given zone
     */
    @SuppressWarnings("ConstantConditions")
    PlayerTypes.PlayerError startTrack(MediaItem data, ZoneLayout mZoneLayout,
                                PlayerTypes.MusicService type) {

        // The source flag is false while a start is in progress. Every early return sets it back
        // to true, and it stays false after a successful start.
        this.setSourceFlag(false,mZoneLayout);
        int mZoneIndex = PlayFiController.getInstance().getZoneId(mZoneLayout);
        PlayerTypes.PlayerError error;
        PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - start( ArrayList<MetaData>, int ) called! Current source: " + getAudioContentSource(mZoneLayout));

        // This is checked before taking lock, so a concurrent caller gets PLAYER_IS_BUSY at once
        // instead of waiting on lock. busy is true only while recorderThread.prepare runs below.
        if (zoneStates[mZoneIndex].busy) {
            error = PlayerTypes.PlayerError.PLAYER_IS_BUSY;
        } else {
            synchronized (lock) {
                // On failure, the item is cached together with its error code, and nothing else in
                // the zone changes.
                error = validateSource(data.getSongURI(),type, mZoneLayout,data);

                PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - Called fileIsSupported - error is " +error);
                if (PlayerTypes.PlayerError.NO_ERROR != error) {
                    this.cacheSongEntry(data,error,mZoneLayout);
                    this.setSourceFlag(true,mZoneLayout);
                    return error;
                }

                setLastPlaybackCode(0,mZoneLayout);

                this.setAudioContentSourceDefault(type, mZoneLayout);

                this.setCurrentTrack(data, mZoneLayout);
                zoneStates[mZoneIndex].awaitingAck = true;
                // seekAvailable and currentIndex belong to the singleton, not to the zone, so
                // starting a track in one zone also resets them for every other zone.
                this.seekAvailable = true;
                this.currentIndex = -1;

                // the queue of the zone only holds this track
                zoneStates[mZoneIndex].queue = new ArrayList<>(1);
                zoneStates[mZoneIndex].queue.add(data);

                setZoneVolume(1, mZoneLayout);

                this.removeSongCacheEntry(data, mZoneLayout);

                this.clearPendingQueue(false, mZoneLayout);

                // Without a recorder thread nothing is started here, but the method still returns
                // NO_ERROR.
                if (zoneStates[mZoneIndex].recorder != null) {

                    if (zoneStates[mZoneIndex].currentTrack == null) {
                        PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Error in start() - mCurrentlyPlayingMetaData == null! This should never happen!(1)");
                        this.setSourceFlag(true,mZoneLayout);
                        return PlayerTypes.PlayerError.UNSUPPORTED;
                    } else if (zoneStates[mZoneIndex].currentTrack.getSongURI() != null) {

                        // The previous track's error code is cleared before the recorder thread is
                        // reset for the new track.
                        if (zoneStates[mZoneIndex].errorCode != 0) {
                            zoneStates[mZoneIndex].errorCode = 0;
                        }
                        PlayerLog.warn("sdk.singleton", "PlayFiPlayerSingleton - start() - about to call mMediaRecorderGstThread.reset()(1)...");
                        zoneStates[mZoneIndex].recorder.reset(mZoneIndex);
                        PlayerLog.warn("sdk.singleton", "PlayFiPlayerSingleton - start() - reset() just returned(1)");
                    } else {
                        PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Error in start() - mCurrentlyPlayingMetaData.mSongURIString == null! This should never happen!(1)");
                        this.setSourceFlag(true,mZoneLayout);
                        return PlayerTypes.PlayerError.UNSUPPORTED;
                    }

                    // A failed start only sets the source flag back; NO_ERROR is still returned
                    // below. Setting busy around prepare makes other callers of startTrack for
                    // this zone return PLAYER_IS_BUSY until prepare returns.
                    if (checkAndStart(mZoneLayout)) {
                        zoneStates[mZoneIndex].busy = true;
                        zoneStates[mZoneIndex].recorder.prepare(mZoneIndex);
                        zoneStates[mZoneIndex].busy = false;
                    } else {
                        this.setSourceFlag(true,mZoneLayout);
                    }
                }
            }
            if (type == PlayerTypes.MusicService.LOCAL_MEDIA) {
                // only report the start of a local file
                this.reportStart(type, mZoneIndex);
            }
            error = PlayerTypes.PlayerError.NO_ERROR;
        }
        return error;
    }

    /**
     * starts playback of a url input source
     */
    PlayerTypes.PlayerError startFromUrl(String sourceAddy, String title, String posterUri, String genre, String mediaType,
                                  PlayerTypes.MusicService type, ZoneLayout mZoneLayout) {

        // Passes null for the three values startPlayback takes after the source address.
        return startPlayback(sourceAddy, null, null, null, title, posterUri, genre, mediaType, type, mZoneLayout);
    }

  PlayerTypes.PlayerError startPlayback(String url, String stationName, String stationId, String userName, String songName,
                                String artistName, String albumName, String albumArtUrl,
                                PlayerTypes.MusicService source, ZoneLayout layout) {
    PlayerLog.error("sdk.singleton",
        "PlayFiPlayerSingleton - start( String, String, String, String, String, AudioContentSourceEnum ) called! Current source: "
            + getAudioContentSource(layout) + ", received: " + source);
    // NO_MEDIA is rejected with an exception before the lock is taken, not with an error code.
    // stop() is the path that switches a zone to NO_MEDIA.
    if (source == PlayerTypes.MusicService.NO_MEDIA) {
      throw new IllegalArgumentException("start invoked with invalid audio source AudioContentSourceEnum.NO_MEDIA");
    }
    synchronized (lock) {
      PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - url: " + url);
      PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - stationName: " + stationName);
      PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - stationId: " + stationId);
      PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - userName: " + userName);
      PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - songName: " + songName);
      PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - artistName: " + artistName);
      PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - albumName: " + albumName);
      PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - albumArtUrl: " + albumArtUrl);
      int playerIndex = PlayFiController.getInstance().getZoneId(layout);
      PlayerTypes.PlayerError result;
      // A null URL clears the current metadata and the zone's item list before reporting
      // INVALID_URL. An unsupported scheme gives the same error but leaves all state as it was.
      if (url == null) {
        setCurrentTrack((MediaItem) null, layout);
        if (zoneStates[playerIndex].queue != null) {
          zoneStates[playerIndex].queue.clear();
        }
        result = PlayerTypes.PlayerError.INVALID_URL;
      } else if (!url.startsWith("mms://") && !url.startsWith("http://") && !url.startsWith("https://")
          && !url.startsWith("mmsh://") && !url.startsWith("rtsp://") && !url.startsWith("rtmp://")) {
        result = PlayerTypes.PlayerError.INVALID_URL;
      } else {
        String streamUrl;
        // Only http and https URLs are re-parsed with java.net.URL. The other accepted schemes are
        // kept as given, because URL throws MalformedURLException for protocols it has no handler
        // for.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
          streamUrl = url;
        } else {
          try {
            streamUrl = new URL(url).toExternalForm();
          } catch (MalformedURLException e) {
            // A malformed http(s) URL returns at once, leaving the zone's items, metadata and
            // source untouched. The lock is still released on this return.
            return PlayerTypes.PlayerError.INVALID_URL;
          }
        }
        // Null song, artist and album names become empty strings. Station name, id, user name and
        // art URL are passed on as given, including null.
        String song = songName == null ? "" : songName;
        String artist = artistName == null ? "" : artistName;
        String album = albumName == null ? "" : albumName;
        MediaItem item = new MediaItem(streamUrl, stationName, stationId, userName, song, artist,
            album, albumArtUrl);
        result = PlayerTypes.PlayerError.NO_ERROR;
        // Only sources outside this list, and not rtmp URLs, go through prepareStream, which can
        // set an error result. The listed sources and every rtmp URL always reach the start steps
        // below with NO_ERROR and preset format fields.
        if (source != PlayerTypes.MusicService.PANDORA_MEDIA && source != PlayerTypes.MusicService.SIRIUSXM_RADIO
            && source != PlayerTypes.MusicService.SIRIUSXM_EPISODE && source != PlayerTypes.MusicService.BEATS_MEDIA
            && source != PlayerTypes.MusicService.DROPBOX_MEDIA && !streamUrl.startsWith("rtmp://")) {
          result = validateSource(streamUrl, source, layout, item);
        } else {
          // These streams are not probed, so their format details are filled in here
          int bitDepth;
          int bitRate;
          String fileFormat;
          int sampleRate;
          // rtmp is checked before the source switch, so an rtmp URL gets these values whatever
          // its source. -1 marks an unknown rate and " " an unknown format.
          if (streamUrl.startsWith("rtmp://")) {
            bitDepth = 16;
            bitRate = -1;
            fileFormat = "RTMP";
            sampleRate = -1;
          } else {
            switch (source) {
              case PANDORA_MEDIA:
                fileFormat = "MP3";
                bitRate = 128000;
                sampleRate = 44100;
                bitDepth = 16;
                break;
              default:
                bitDepth = -1;
                sampleRate = -1;
                bitRate = -1;
                fileFormat = " ";
                break;
            }
          }
          item.setFileFormat(fileFormat);
          item.setBitRate(bitRate);
          item.setSampleRate(sampleRate);
          item.setBitDepth(bitDepth);
        }
        if (PlayerTypes.PlayerError.NO_ERROR == result) {
          clearPendingQueue(false, layout);
          setAudioContentSourceDefault(source, layout);
          setCurrentTrack(item, layout);
          zoneStates[playerIndex].awaitingAck = true;
          lastTrackIndex = -1;
          // Each successful start replaces the zone's items with a new one-item list. The earlier
          // list is dropped rather than cleared.
          zoneStates[playerIndex].queue = new ArrayList<>(1);
          zoneStates[playerIndex].queue.add(item);
          setZoneVolume(1, layout);
          setSourceFlag(false, layout);
          if (zoneStates[playerIndex].recorder != null) {
            // These early returns report NO_ERROR without resetting or preparing the player and
            // without calling reportStart.
            if (zoneStates[playerIndex].currentTrack == null) {
              PlayerLog.debug("sdk.singleton",
                  "PlayFiPlayerSingleton - Error in start() - mCurrentlyPlayingMetaData == null! This should never happen!");
              return PlayerTypes.PlayerError.NO_ERROR;
            }
            if (zoneStates[playerIndex].currentTrack.getSongURI() == null) {
              PlayerLog.debug("sdk.singleton",
                  "PlayFiPlayerSingleton - Error in start() - mCurrentlyPlayingMetaData.mUrl == null! This should never happen!");
              return PlayerTypes.PlayerError.NO_ERROR;
            }
            if (zoneStates[playerIndex].errorCode != 0) {
              zoneStates[playerIndex].errorCode = 0;
            }
            PlayerLog.info("sdk.singleton",
                "PlayFiPlayerSingleton - start() - about to call mMediaRecorderGstThread.reset()(2)... abouttosetdontsendmorechunksto true");
            // Chunk sending for this zone is switched off before reset(). prepare() then runs only
            // when shouldPrepare allows it.
            PlaybackController.getInstance().setGapless(true, playerIndex);
            zoneStates[playerIndex].recorder.reset(playerIndex);
            PlayerLog.info("sdk.singleton",
                "PlayFiPlayerSingleton - start() - reset() just returned(2)...");
            if (checkAndStart(layout)) {
              PlayerLog.verbose("sdk.singleton",
                  "PlayFiPlayerSingleton - start()::about to call prepare()(2)...");
              zoneStates[playerIndex].recorder.prepare(playerIndex);
              PlayerLog.verbose("sdk.singleton",
                  "PlayFiPlayerSingleton - start()::prepare() just returned(2)...");
            }
          }
          reportStart(source, playerIndex);
          result = PlayerTypes.PlayerError.NO_ERROR;
        } else if (source == PlayerTypes.MusicService.DLNA_MEDIA) {
          cacheSongEntry(item, result, layout);
        }
      }
      return result;
    }
  }

  /**
   * Reports the start of playback with the service name, format and bitrate.
   */
  private void reportStart(PlayerTypes.MusicService source, int playerIndex) {
    String contentType = source.getLabel();
    String serviceName = "Unknown";
    switch (source) {
      case PANDORA_MEDIA:
        serviceName = "Pandora";
        break;
      case LOCAL_MEDIA:
        serviceName = "MediaBrowser";
        break;
      case DLNA_MEDIA:
        serviceName = "DLNA";
        break;
      case QQMUSIC_MEDIA:
        serviceName = "QQMusic";
        break;
      case VTUNER_RADIO:
      case VTUNER_PODCAST:
      case VTUNER_AUTOMATED_TEST:
        serviceName = "vTuner";
        break;
      case KKBOX_MEDIA:
        serviceName = "KKBox";
        break;
      case DEEZER_TRACK:
      case DEEZER_ARTIST:
      case DEEZER_RADIO:
      case DEEZER_USER:
        serviceName = "Deezer";
        break;
      case SIRIUSXM_RADIO:
      case SIRIUSXM_EPISODE:
        serviceName = "SiriusXM";
        break;
      case GOOGLE_PLAY_MEDIA:
        serviceName = "GooglePlayMusic";
        break;
      case BEATS_MEDIA:
        serviceName = "BeatsMusic";
        break;
      case DROPBOX_MEDIA:
        serviceName = "Dropbox";
        break;
      case RHAPSODY_TRACK:
      case RHAPSODY_RADIO:
        serviceName = "Napster";
        break;
      case IHEARTRADIO_CUSTOM_RADIO:
      case IHEARTRADIO_CUSTOM_TALK:
      case IHEARTRADIO_LIVE_RADIO:
      case IHEARTRADIO_PLAYLIST:
        serviceName = "iHeartRadio";
        break;
      case TIDAL_MEDIA:
        serviceName = "Tidal";
        break;
      case AMAZON_TRACK:
      case AMAZON_RADIO:
        serviceName = "AmazonMusic";
        break;
      case JUKE_TRACK:
      case JUKE_RADIO:
        serviceName = "Juke";
        break;
      case QOBUZ_TRACK:
        serviceName = "Qobuz";
        break;
      case TUNEIN_PODCAST:
      case TUNEIN_STATION:
        serviceName = "TuneIn";
        break;
      default:
        break;
    }
    // "mp3" remains the format for any input format not listed in the switch.
    String format = "mp3";
    switch (zoneStates[playerIndex].inputFormat) {
      case INPUT_FORMAT_MP3:
        format = "mp3";
        break;
      case INPUT_FORMAT_PCM:
        format = "pcm";
        break;
      case INPUT_FORMAT_AAC:
        format = "aac";
        break;
      case INPUT_FORMAT_FLAC:
        format = "flac";
        break;
      case INPUT_FORMAT_WAV:
        format = "wav";
        break;
      case INPUT_FORMAT_M4A:
        format = "m4a";
        break;
      case INPUT_FORMAT_ASF_WMAV1:
      case INPUT_FORMAT_ASF_WMAV2:
      case INPUT_FORMAT_ASF_WMAV3:
      case INPUT_FORMAT_M4A_ALAC:
        format = "wma";
        break;
      default:
        break;
    }
    // The per-source overrides below replace the player's bitrate and format. Sources not named
    // here keep the values read from the player.
    int bitrate = zoneStates[playerIndex].recorder.getBitrate(playerIndex);
    if (source == PlayerTypes.MusicService.PANDORA_MEDIA) {
      bitrate = 128000;
      format = "mp3";
    } else if (source != PlayerTypes.MusicService.SIRIUSXM_RADIO && source != PlayerTypes.MusicService.SIRIUSXM_EPISODE) {
      if (source == PlayerTypes.MusicService.BEATS_MEDIA) {
        format = "mp3";
        bitrate = 44100;
      } else if (source == PlayerTypes.MusicService.DROPBOX_MEDIA) {
        format = "mp3";
        bitrate = 44100;
      }
    } else {
      bitrate = 256000;
      format = "aac";
    }
    PlayerLog.info("sdk.singleton",
        "Reporting start for " + serviceName + ", serviceContentType: " + contentType + ", type: " + format + ", bitrate: " + bitrate);
    // The event label is the format and content type joined by a space, e.g. "aac" and a label L
    // give "aac L".
    PlayFiController.getInstance().trackAnalyticsEvent(serviceName, "play", format + " " + contentType, bitrate);
  }

  boolean isActive(ZoneLayout layout) {
    // Playback state is only consulted when the zone is active; an inactive zone is never reported
    // as active.
    return isZonePlaying(layout) ? isPlaying(layout) : false;
  }

  boolean isPlaying(ZoneLayout layout) {
    return AlbumColumns.PlayfiDeviceState.PAIRED_CURRENTLY_STREAMING_STATE == getZoneSystemState(layout);
  }

  boolean notifyPlaybackStopped(ZoneLayout layout) {
    boolean notified = true;
    // When there is no active stream, nothing is dispatched and false is returned.
    if (isStreaming(layout)) {
      int playerIndex = PlayFiController.getInstance().getZoneId(layout);
      PlayFiController.getInstance().dispatchEvent(playerIndex, new Object[]{Integer.valueOf(8459021)});
    } else {
      notified = false;
    }
    return notified;
  }

  boolean isSystemStatePaused(ZoneLayout layout) {
    return AlbumColumns.PlayfiDeviceState.PAIRED_STREAMING_PAUSED_STATE == getZoneSystemState(layout);
  }

  void notifyZoneUpdate(ZoneLayout layout) {
    int playerIndex = PlayFiController.getInstance().getZoneId(layout);
    PlayFiController.getInstance().dispatchEvent(playerIndex, new Object[]{Integer.valueOf(3917388)});
  }

  void stop(ZoneLayout layout) {
    stop(layout, true);
  }

  /**
   * Steps run in this order under the lock: set the streaming state (paired zones only), change
   * the source to NO_MEDIA, send the stop event, then reset the player. notify is passed only to
   * changeSource; whether the stop event is sent depends on hasActiveStream alone.
   */
  void stop(ZoneLayout layout, boolean notify) {
    synchronized (lock) {
      PlayerLog.warn("sdk.singleton",
          "PlayFiPlayerSingleton - stop( " + layout + ") AudioContentSource about to be called for NO_MEDIA");
      if (PlayFiController.getInstance().isPaired(layout)) {
        applySystemState(AlbumColumns.PlayfiDeviceState.PAIRED_NOT_STREAMING_STATE, true, layout);
      }
      setAudioContentSource(PlayerTypes.MusicService.NO_MEDIA, layout, notify);
      notifyPlaybackStopped(layout);
      int playerIndex = PlayFiController.getInstance().getZoneId(layout);
      zoneStates[playerIndex].recorder.reset(playerIndex);
    }
  }

  MediaItem getCurrentSong(ZoneLayout layout) {
    MediaItem item = null;
    PlayerTypes.MusicService source = getAudioContentSource(layout);
    int playerIndex = PlayFiController.getInstance().getZoneId(layout);
    // For the streaming sources listed here, metadata is the first item, falling back to
    // currentItem. All other sources index items by the current track index instead.
    if (source != PlayerTypes.MusicService.PANDORA_MEDIA && source != PlayerTypes.MusicService.DLNA_MEDIA
        && source != PlayerTypes.MusicService.QQMUSIC_MEDIA && source != PlayerTypes.MusicService.VTUNER_RADIO
        && source != PlayerTypes.MusicService.VTUNER_PODCAST && source != PlayerTypes.MusicService.KKBOX_MEDIA
        && source != PlayerTypes.MusicService.VTUNER_AUTOMATED_TEST
        && source != PlayerTypes.MusicService.DEEZER_TRACK && source != PlayerTypes.MusicService.DEEZER_ARTIST
        && source != PlayerTypes.MusicService.DEEZER_RADIO
        && source != PlayerTypes.MusicService.SIRIUSXM_RADIO && source != PlayerTypes.MusicService.DEEZER_USER
        && source != PlayerTypes.MusicService.SIRIUSXM_EPISODE
        && source != PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA && source != PlayerTypes.MusicService.BEATS_MEDIA
        && source != PlayerTypes.MusicService.DROPBOX_MEDIA
        && source != PlayerTypes.MusicService.TIDAL_MEDIA && source != PlayerTypes.MusicService.RHAPSODY_TRACK
        && source != PlayerTypes.MusicService.RHAPSODY_RADIO
        && source != PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO
        && source != PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO
        && source != PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK
        && source != PlayerTypes.MusicService.IHEARTRADIO_PLAYLIST && source != PlayerTypes.MusicService.AMAZON_TRACK
        && source != PlayerTypes.MusicService.AMAZON_RADIO && source != PlayerTypes.MusicService.JUKE_TRACK
        && source != PlayerTypes.MusicService.JUKE_RADIO
        && source != PlayerTypes.MusicService.QOBUZ_TRACK && source != PlayerTypes.MusicService.TUNEIN_PODCAST
        && source != PlayerTypes.MusicService.TUNEIN_STATION
        && source != PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA) {
      int trackIndex = getCurrentTrackIndex(layout);
      // A track index outside the list, including -1, yields null rather than an exception.
      if (zoneStates[playerIndex].queue != null && trackIndex < zoneStates[playerIndex].queue.size() && trackIndex > -1) {
        item = zoneStates[playerIndex].queue.get(trackIndex);
      }
    } else if (zoneStates[playerIndex].queue != null && zoneStates[playerIndex].queue.size() > 0) {
      item = zoneStates[playerIndex].queue.get(0);
    } else if (zoneStates[playerIndex].currentTrack != null) {
      item = zoneStates[playerIndex].currentTrack;
    }
    return item;
  }

  MediaItem getLastSong(ZoneLayout layout) {
    int playerIndex = PlayFiController.getInstance().getZoneId(layout);
    return zoneStates[playerIndex].lastTrack;
  }

  /**
   * Clear the current activity fields.
   */
  void clearState(ZoneLayout layout) {
    int playerIndex = PlayFiController.getInstance().getZoneId(layout);
    zoneStates[playerIndex].currentTrack = null;
    zoneStates[playerIndex].lastTrack = null;
    zoneStates[playerIndex].streamUrl = null;
    zoneStates[playerIndex].albumArtUri = null;
    zoneStates[playerIndex].songName = null;
    zoneStates[playerIndex].artistName = null;
    zoneStates[playerIndex].albumName = null;
    zoneStates[playerIndex].stationName = null;
    // Source fields are reset to an empty string and the NO_MEDIA label, not to null.
    zoneStates[playerIndex].sourceName = "";
    zoneStates[playerIndex].sourceLabel = PlayerTypes.MusicService.NO_MEDIA.getLabel();
    zoneStates[playerIndex].genreId = "";
    publishMetadata(playerIndex, false);
  }

  /**
   * Throws IllegalStateException unless the zone is playing or paused, so callers must check the
   * state first.
   */
  PlaybackConstants.InputFormat getInputFormat(ZoneLayout layout) {
    boolean weArePlaying = isPlaying(layout);
    boolean weArePaused = isSystemStatePaused(layout);
    if (!weArePlaying && !weArePaused) {
      throw new IllegalStateException(" Player isn't in playing or pause state [ weArePlaying = " + weArePlaying
          + " weArePaused = " + weArePaused + " ]");
    }
    int playerIndex = PlayFiController.getInstance().getZoneId(layout);
    return zoneStates[playerIndex].inputFormat;
  }

  void setGenreId(String genreId, ZoneLayout layout) {
    int playerIndex = PlayFiController.getInstance().getZoneId(layout);
    // A null genreId is ignored. Otherwise it is applied to every non-null item in the zone's
    // list.
    if (zoneStates[playerIndex].queue != null && genreId != null) {
      for (MediaItem item : zoneStates[playerIndex].queue) {
        if (item != null) {
          item.setGenreId(genreId);
        }
      }
    }
  }

  /**
   * Tells the delegate the track information change.
   * @param layout zone
   * @param album The album name
   * @param station The station name
   * @param service The music service
   */
  void reportTrackInfo(ZoneLayout layout, String album, String station, PlayerTypes.MusicService service) {
    int playerIndex = PlayFiController.getInstance().getZoneId(layout);
    // report new metadata
    PlayFiController.getInstance().dispatchEvent(playerIndex, Integer.valueOf(8459023), album, station, service.getLabel());
  }

  /**
   * Set the current audio quality
   * @param layout zone
   * @param quality requested audio quality
   */
  void setAudioQuality(ZoneLayout layout, PlaybackConstants.AudioQuality quality) {
    int playerIndex = PlayFiController.getInstance().getZoneId(layout);
    // The quality is only stored here. Nothing in this method applies it to a running stream.
    zoneStates[playerIndex].audioQuality = quality;
  }

  /**
   * Get the current audio quality.
   * @param layout zone
   * @return The current audio quality.
   */
  PlaybackConstants.AudioQuality getAudioQuality(ZoneLayout layout) {
    int playerIndex = PlayFiController.getInstance().getZoneId(layout);
    return zoneStates[playerIndex].audioQuality;
  }

    /**
     * Returns true only when a seek thread was started. It returns false when the seek was queued
     * or the zone has no usable recorder. Paired seeking throws IllegalStateException for a
     * non-seekable channel, and a null channel skips that check.
     */
    boolean seekTo(int inSeconds, ZoneLayout inZoneLayout, boolean isPairedSeeking) {
        boolean returnValue = true;
        if (isPairedSeeking) {
            final Channel channel = findStateForZone(inZoneLayout);
            // This check runs before lock is taken and before any zone state changes, so a
            // rejected seek leaves the zone as it was.
            if (channel != null && !channel.isTrackSeekable()) {
                throw new IllegalStateException(" Audio Source [" + channel.getMusicService()
                        + "] isn't Seekable ( IMusicServiceCapability.isTrackSeekable )");
            }
        }
        synchronized (lock) {
            final int zoneID = PlayFiController.getInstance().getZoneId(inZoneLayout);
            // zoneID indexes zoneStates directly, so getSpeakerId must return an index inside the
            // array. With no recorder thread or a nonzero errorCode, nothing is queued and false
            // is returned.
            if (zoneStates[zoneID].recorder != null && zoneStates[zoneID].errorCode == 0) {
                PlayerLog.verbose("sdk.singleton",
                        "PlayFiPlayerSingleton - getCurrentlyHandlingATrackDataRequest()==" + getCurrentlyHandlingATrackDataRequest(inZoneLayout)
                        + ", getCurrentlyBusyInStreamData()==" + getCurrentlyBusyInStreamData(inZoneLayout)
                        + ", getCurrentlyBusyInSeekTo==" + getCurrentlyBusyInSeekTo(inZoneLayout));
                // A seek starts at once only when no track data request, stream data pass or
                // earlier seek is in flight on this zone. Otherwise it is queued in the zone
                // state.
                if (!getCurrentlyHandlingATrackDataRequest(inZoneLayout) && !getCurrentlyBusyInStreamData(inZoneLayout)
                        && !getCurrentlyBusyInSeekTo(inZoneLayout)) {
                    setStreaming(false, inZoneLayout);
                    // the seek itself runs off the calling thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // This worker runs after seekTo has released lock, so everything from
                            // here on happens outside it.
                            setCurrentlyBusyInSeekTo(true, inZoneLayout);
                            PlayerLog.debug("sdk.singleton",
                                    "PlayFiPlayerSingleton - in seek()... about to call mMediaRecorderGstThread.seekTo()..");
                            stopTimer(inZoneLayout);
                            setPosition((long) inSeconds, inZoneLayout);
                            mbIsSeekAvailable = false;
                            // This stores the position read back from getSongPosition, not
                            // inSeconds itself, so it reflects whatever setSongPosition kept.
                            mLastSeekToTimeInSec = getPosition(inZoneLayout);
                            PlayerLog.info("sdk.singleton",
                                    "PlayFiPlayerSingleton - in seek()... set mbIsSeekAvailable : FALSE, store mLastSeekToTimeInSec : "
                                    + mLastSeekToTimeInSec);
                            // The recorder takes milliseconds, so 90 s becomes 90000. The product
                            // is int arithmetic and overflows above 2147483 seconds.
                            zoneStates[zoneID].recorder.seekTo(zoneID, inSeconds * 1000);
                            PlayerLog.debug("sdk.singleton",
                                    "PlayFiPlayerSingleton - in seek()... mMediaRecorderGstThread.seekTo() just returned..");
                            // All three busy flags are cleared only after the recorder returns.
                            // Until then a second seekTo on this zone is queued instead of
                            // starting another thread.
                            setCurrentlyBusyInSeekTo(false, inZoneLayout);
                            setCurrentlyHandlingATrackDataRequest(false, inZoneLayout);
                            setCurrentlyBusyInStreamData(false, inZoneLayout);
                            resumeUpdates(inZoneLayout);
                            // The posted event carries the same millisecond value that was handed
                            // to the recorder.
                            PlayFiController.getInstance()
                                    .postEvent(zoneID, Integer.valueOf(9842769), Integer.valueOf(inSeconds * 1000));
                            // Seeking is cleared last, after updates resume and the event is
                            // posted.
                            setSeeking(false, inZoneLayout);
                        }
                    }).start();
                } else {
                    PlayerLog.info("sdk.singleton",
                            "PlayFiPlayerSingleton - we couldn't seek so we're pausing the seek timer and queueing up a seek....");
                    // A queued seek keeps only the newest target. A second queued call overwrites
                    // seekPosition, which is in seconds.
                    zoneStates[zoneID].seekPending = true;
                    zoneStates[zoneID].seekPosition = inSeconds;
                    suspendUpdates(inZoneLayout);
                    // The song position moves to the target now, even though the recorder has not
                    // seeked yet.
                    setPosition((long) inSeconds, inZoneLayout);
                    returnValue = false;
                }
            } else {
                PlayerLog.error("sdk.singleton",
                        "PlayFiPlayerSingleton - mMediaRecorderGstThread was null in seekTo() &/or there was some error!! errorcode=="
                        + zoneStates[zoneID].errorCode);
                returnValue = false;
            }
            return returnValue;
        }
    }

    /**
     * Returns false while the source type is UPDATE, when an external request is refused, or when
     * playSource fails. The capability check applies only to paired skipping.
     */
    boolean nextTrackRequest(boolean isPairedSkipping, ZoneLayout inZoneLayout
            ,boolean isEndOfTrack, boolean isExternal) {
        // if isExternal is true, there is a specific order of states that need to be followed.
        // EXTERNAL_NEXT_TRACK_REQUEST_START
        // EXTERNAL_NEXT_TRACK_REQUEST_FINISH_SUCCESS OR EXTERNAL_NEXT_TRACK_REQUEST_FINISH_FAIL
        boolean returnValue = true;

        SourceType currentSourceType = PlayFiController.getInstance().getCommandSenderStatus(inZoneLayout);
        //while the source reports a content update, block the skip request
        if (currentSourceType == SourceType.UPDATE) {
            PlayerLog.debug("sdk.singleton", "PlayFiPlayerSingleton - goToNextTrack - sourceEnum " + currentSourceType + ". Block next track!");

            returnValue = false;
        } else {
            if (isPairedSkipping) {

                final Channel channel = findStateForZone(inZoneLayout);
                if (channel != null && !channel.isNextEnabled()) {
                    // An external request with an unsupported source returns false without
                    // throwing and without dispatching any event.
                    if (isExternal) {
                        return false;
                    } else {
                        throw new IllegalStateException(" Audio Source [" + channel.getMusicService()
                                + "] doesn't support Next Track ( IMusicServiceCapability.isNextTrackSupported )");
                    }
                }
            }

            synchronized (lock) {
                int speakerID = PlayFiController.getInstance().getZoneId(inZoneLayout);
                if (isEndOfTrack) {
                    // END_OF_TRACK is dispatched before the external checks, so it goes out even
                    // when the external request is then refused.
                    dispatchStateChange(PlaybackConstants.PlaybackEvent.END_OF_TRACK, speakerID);
                }

                if (isExternal) {
                    // The external next request is gated on canStopForZone, while the external
                    // previous request is gated on canPlayZone.
                    if (!canStopForZone(inZoneLayout, isPairedSkipping)) {
                        dispatchStateChange(PlaybackConstants.PlaybackEvent.EXTERNAL_CURRENT_TRACK_NOT_SKIPPABLE_TO_NEXT_TRACK,
                                speakerID);
                        return false;
                    }
                    dispatchStateChange(PlaybackConstants.PlaybackEvent.EXTERNAL_NEXT_TRACK_REQUEST_START, speakerID);
                }

                suspendUpdates(inZoneLayout);

                // A skip asked for on the playing zone, or the end of its track, raises the
                // source flag, which playSource reads again: nothing else raises it while a track
                // plays.
                if (isPairedSkipping || isEndOfTrack) {
                    setSourceFlag(true, inZoneLayout);
                }

                // When neither the source flag nor end of track is set, updates stay suspended and
                // true is returned without playing anything.
                if (getSourceFlag(inZoneLayout) || isEndOfTrack) {
                    // The last argument is true only for requests that are not external.
                    returnValue = playSource(isPairedSkipping, inZoneLayout, isExternal ? false : true);

                    if(isExternal){
                        if (returnValue) {
                            dispatchStateChange(PlaybackConstants.PlaybackEvent.EXTERNAL_NEXT_TRACK_REQUEST_FINISH_SUCCESS, speakerID);
                        } else {
                            dispatchStateChange(PlaybackConstants.PlaybackEvent.EXTERNAL_NEXT_TRACK_REQUEST_FINISH_FAIL, speakerID);
                        }
                    }
                }
            }
        }

        return returnValue;
    }

    boolean nextTrack(boolean isThePlayingZone, ZoneLayout inZoneLayout
            ,boolean isEndOftrack) {
        return nextTrackRequest(isThePlayingZone,inZoneLayout, isEndOftrack, false);
    }

    /**
     * Unlike nextTrackRequest, there is no UPDATE block, and the capability check runs whether or
     * not the zone is paired.
     */
    boolean previousTrackRequest(ZoneLayout inZoneLayout,boolean isExternal) {
        // if isExternal is true, there is a specific order of states that need to be followed.
        // EXTERNAL_PREVIOUS_TRACK_REQUEST_START
        // EXTERNAL_PREVIOUS_TRACK_REQUEST_FINISH_SUCCESS OR EXTERNAL_PREVIOUS_TRACK_REQUEST_FINISH_FAIL
        boolean returnValue = false;

        final Channel channel = findStateForZone(inZoneLayout);
        if (channel != null && !channel.isPreviousEnabled()) {
            if(isExternal) {
                returnValue = false;
            } else {
                throw new IllegalStateException(" Audio Source [" + channel.getMusicService()
                        + "] doesn't support Previous Track ( IMusicServiceCapability.isPreviousTrackSupported )");
            }
        } else {
            synchronized (lock) {
                int speakerID = PlayFiController.getInstance().getZoneId(inZoneLayout);
                if (isExternal) {
                    if (!canPlayZone(inZoneLayout)) {
                        dispatchStateChange(PlaybackConstants.PlaybackEvent.EXTERNAL_CURRENT_TRACK_NOT_SKIPPABLE_TO_PREVIOUS_TRACK, speakerID);
                        return false;
                    }
                    dispatchStateChange(PlaybackConstants.PlaybackEvent.EXTERNAL_PREVIOUS_TRACK_REQUEST_START, speakerID);
                }

                suspendUpdates(inZoneLayout);

                // A previous asked for raises the source flag, which startPlayback reads, as a skip
                // does in nextTrackRequest: nothing else raises it while a track plays.
                setSourceFlag(true, inZoneLayout);
                returnValue = startPlayback(inZoneLayout);

                if (isExternal) {
                    if (returnValue) {
                        dispatchStateChange(PlaybackConstants.PlaybackEvent.EXTERNAL_PREVIOUS_TRACK_REQUEST_FINISH_SUCCESS, speakerID);
                    } else {
                        dispatchStateChange(PlaybackConstants.PlaybackEvent.EXTERNAL_PREVIOUS_TRACK_REQUEST_FINISH_FAIL, speakerID);
                    }
                }
            }
        }

        return returnValue;
    }

    boolean previousTrack(ZoneLayout inZoneLayout) {
        return previousTrackRequest(inZoneLayout, false);
    }

    void toggleShuffle(ZoneLayout inZoneLayout) {
        final Channel channel = findStateForZone(inZoneLayout);

        //Check to see if the source supports shuffle
        if ((channel instanceof PlayerCapabilities) && ((PlayerCapabilities) channel).isShuffleEnabled()) {
            int speakerID = PlayFiController.getInstance().getZoneId(inZoneLayout);
            dispatchStateChange(PlaybackConstants.PlaybackEvent.EXTERNAL_SHUFFLE_REQUEST_START, speakerID);

            // START and FINISH are dispatched as a pair even if applyShuffle finds no handler and
            // changes nothing.
            applyShuffle(inZoneLayout, channel.getMusicService());

            dispatchStateChange(PlaybackConstants.PlaybackEvent.EXTERNAL_SHUFFLE_REQUEST_FINISH, speakerID);
        }
    }

    void toggleRepeat(ZoneLayout inZoneLayout) {
        final Channel channel = findStateForZone(inZoneLayout);

        //check to see if the source supports repeat
        if ((channel instanceof PlayerCapabilities) && ((PlayerCapabilities) channel).isRepeatEnabled()) {
            int speakerID = PlayFiController.getInstance().getZoneId(inZoneLayout);
            dispatchStateChange(PlaybackConstants.PlaybackEvent.EXTERNAL_REPEAT_REQUEST_START, speakerID);

            applyRepeat(inZoneLayout, channel.getMusicService());

            dispatchStateChange(PlaybackConstants.PlaybackEvent.EXTERNAL_REPEAT_REQUEST_FINISH, speakerID);
        }
    }

    void onBufferUnderrun(int inSpeakerID) {
        dispatchStateChange(PlaybackConstants.PlaybackEvent.PLAYER_BUFFER_UNDERRUN, inSpeakerID);
    }


    /**
     * Returns REPEAT_OFF for sources without a case here or when the zone's handler is null.
     */
    private RepeatMode getRepeatMode(ZoneLayout inZoneLayout, PlayerTypes.MusicService inSource) {
        RepeatMode repeatMode = RepeatMode.REPEAT_OFF;
        int zoneID = PlayFiController.getInstance().getZoneId(inZoneLayout);
        switch (inSource) {

            case LOCAL_MEDIA:
                if(zoneStates[zoneID].sessionListener!=null) {
                    repeatMode = zoneStates[zoneID].sessionListener.getSession();
                }
                break;
            case DLNA_MEDIA:
                if(zoneStates[zoneID].activityListener!=null) {
                    repeatMode = zoneStates[zoneID].activityListener.getRepeatMode();
                }
                break;
            case QQMUSIC_MEDIA:
                if(zoneStates[zoneID].artworkCallback!=null) {
                    repeatMode = zoneStates[zoneID].artworkCallback.getRepeatMode();
                }
                break;
            case DEEZER_TRACK:
                if(zoneStates[zoneID].servicePlayerAlt!=null) {
                    repeatMode = zoneStates[zoneID].servicePlayerAlt.getSession();
                }
                break;
            case RHAPSODY_TRACK:
                if(zoneStates[zoneID].sessionCallback!=null) {
                    repeatMode = zoneStates[zoneID].sessionCallback.getRepeatMode();
                }
                break;
            case IHEARTRADIO_PLAYLIST:
                if(zoneStates[zoneID].serviceCallback!=null) {
                    repeatMode = zoneStates[zoneID].serviceCallback.getRepeatMode();
                }
                break;
            case TIDAL_MEDIA:
                if(zoneStates[zoneID].eventHandler!=null) {
                    repeatMode = zoneStates[zoneID].eventHandler.getRepeatMode();
                }
                break;
            case AMAZON_TRACK:
                if (zoneStates[zoneID].progressCallback != null) {
                    repeatMode = zoneStates[zoneID].progressCallback.getRepeatMode();
                }
                break;
            case JUKE_TRACK:
                if (zoneStates[zoneID].servicePlayerExt!=null) {
                    repeatMode = zoneStates[zoneID].servicePlayerExt.getSession();
                }
                break;
            case QOBUZ_TRACK:
                if (zoneStates[zoneID].servicePlayer!=null) {
                    repeatMode = zoneStates[zoneID].servicePlayer.getSession();
                }
                break;
            default:
                break;
        }

        return repeatMode;
    }

    /**
     * Returns false for sources without a case here or when the zone's handler is null.
     */
    private boolean isShuffleEnabled(ZoneLayout inZoneLayout, PlayerTypes.MusicService inSource) {
        boolean isShuffleEnabled = false;
        int zoneID = PlayFiController.getInstance().getZoneId(inZoneLayout);
        switch (inSource) {

            case LOCAL_MEDIA:
                if(zoneStates[zoneID].sessionListener!=null) {
                    isShuffleEnabled = zoneStates[zoneID].sessionListener.isShuffleEnabled();
                }
                break;
            case DLNA_MEDIA:
                if(zoneStates[zoneID].activityListener!=null) {
                    isShuffleEnabled = zoneStates[zoneID].activityListener.isShuffleEnabled();
                }
                break;
            case QQMUSIC_MEDIA:
                if(zoneStates[zoneID].artworkCallback!=null) {
                    isShuffleEnabled = zoneStates[zoneID].artworkCallback.isShuffleEnabled();
                }
                break;
            case DEEZER_TRACK:
                if(zoneStates[zoneID].servicePlayerAlt!=null) {
                    isShuffleEnabled = zoneStates[zoneID].servicePlayerAlt.isShuffleEnabled();
                }
                break;
            case RHAPSODY_TRACK:
                if(zoneStates[zoneID].sessionCallback!=null) {
                    isShuffleEnabled = zoneStates[zoneID].sessionCallback.isShuffleEnabled();
                }
                break;
            case IHEARTRADIO_PLAYLIST:
                if(zoneStates[zoneID].serviceCallback!=null) {
                    isShuffleEnabled = zoneStates[zoneID].serviceCallback.isShuffleEnabled();
                }
                break;
            case TIDAL_MEDIA:
                if(zoneStates[zoneID].eventHandler!=null) {
                    isShuffleEnabled = zoneStates[zoneID].eventHandler.isShuffleEnabled();
                }
                break;
            case AMAZON_TRACK:
                if (zoneStates[zoneID].progressCallback != null) {
                    isShuffleEnabled = zoneStates[zoneID].progressCallback.isShuffleEnabled();
                }
                break;
            case JUKE_TRACK:
                if (zoneStates[zoneID].servicePlayerExt!=null) {
                    isShuffleEnabled = zoneStates[zoneID].servicePlayerExt.isShuffleEnabled();
                }
                break;
            case QOBUZ_TRACK:
                if (zoneStates[zoneID].servicePlayer!=null) {
                    isShuffleEnabled = zoneStates[zoneID].servicePlayer.isShuffleEnabled();
                }
                break;
            default:
                break;
        }

        return isShuffleEnabled;
    }

    /**
     * The handler toggles rather than sets, so two calls restore the original state. Sources
     * without a case here, or with a null handler, are left unchanged.
     */
    private void applyShuffle(ZoneLayout inZoneLayout, PlayerTypes.MusicService inSource) {
        int zoneID = PlayFiController.getInstance().getZoneId(inZoneLayout);

        switch (inSource) {
            case LOCAL_MEDIA:
                if(zoneStates[zoneID].sessionListener!=null) {
                    zoneStates[zoneID].sessionListener.toggleShuffle();
                }
                break;
            case DLNA_MEDIA:
                if(zoneStates[zoneID].activityListener!=null) {
                    zoneStates[zoneID].activityListener.toggleShuffle();
                }
                break;
            case QQMUSIC_MEDIA:
                if(zoneStates[zoneID].artworkCallback!=null) {
                    zoneStates[zoneID].artworkCallback.toggleShuffle();
                }
                break;
            case DEEZER_TRACK:
                if(zoneStates[zoneID].servicePlayerAlt!=null) {
                    zoneStates[zoneID].servicePlayerAlt.toggleShuffle();
                }
                break;
            case RHAPSODY_TRACK:
                if(zoneStates[zoneID].sessionCallback!=null) {
                    zoneStates[zoneID].sessionCallback.toggleShuffle();
                }
                break;
            case IHEARTRADIO_PLAYLIST:
                if(zoneStates[zoneID].serviceCallback!=null) {
                    zoneStates[zoneID].serviceCallback.toggleShuffle();
                }
                break;
            case TIDAL_MEDIA:
                if(zoneStates[zoneID].eventHandler!=null) {
                    zoneStates[zoneID].eventHandler.toggleShuffle();
                }
                break;
            case AMAZON_TRACK:
                if (zoneStates[zoneID].progressCallback != null) {
                    zoneStates[zoneID].progressCallback.toggleShuffle();
                }
                break;
            case JUKE_TRACK:
                if (zoneStates[zoneID].servicePlayerExt!=null) {
                    zoneStates[zoneID].servicePlayerExt.toggleShuffle();
                }
                break;
            case QOBUZ_TRACK:
                if (zoneStates[zoneID].servicePlayer!=null) {
                    zoneStates[zoneID].servicePlayer.toggleShuffle();
                }
                break;
            default:
                break;
        }
    }

    /**
     * This toggles the same way as applyShuffle, and unlisted sources or null handlers are
     * skipped.
     */
    private void applyRepeat(ZoneLayout inZoneLayout, PlayerTypes.MusicService inSource) {
        int zoneID = PlayFiController.getInstance().getZoneId(inZoneLayout);

        switch (inSource) {
            case LOCAL_MEDIA:
                if(zoneStates[zoneID].sessionListener!=null) {
                    zoneStates[zoneID].sessionListener.toggleRepeat();
                }
                break;
            case DLNA_MEDIA:
                if(zoneStates[zoneID].activityListener!=null) {
                    zoneStates[zoneID].activityListener.toggleRepeat();
                }
                break;
            case QQMUSIC_MEDIA:
                if(zoneStates[zoneID].artworkCallback!=null) {
                    zoneStates[zoneID].artworkCallback.toggleRepeat();
                }
                break;
            case DEEZER_TRACK:
                if(zoneStates[zoneID].servicePlayerAlt!=null) {
                    zoneStates[zoneID].servicePlayerAlt.toggleRepeat();
                }
                break;
            case RHAPSODY_TRACK:
                if(zoneStates[zoneID].sessionCallback!=null) {
                    zoneStates[zoneID].sessionCallback.toggleRepeat();
                }
                break;
            case IHEARTRADIO_PLAYLIST:
                if(zoneStates[zoneID].serviceCallback!=null) {
                    zoneStates[zoneID].serviceCallback.toggleRepeat();
                }
                break;
            case TIDAL_MEDIA:
                if(zoneStates[zoneID].eventHandler!=null) {
                    zoneStates[zoneID].eventHandler.toggleRepeat();
                }
                break;
            case AMAZON_TRACK:
                if (zoneStates[zoneID].progressCallback != null) {
                    zoneStates[zoneID].progressCallback.toggleRepeat();
                }
                break;
            case JUKE_TRACK:
                if (zoneStates[zoneID].servicePlayerExt != null) {
                    zoneStates[zoneID].servicePlayerExt.toggleRepeat();
                }
                break;
            case QOBUZ_TRACK:
                if (zoneStates[zoneID].servicePlayer != null) {
                    zoneStates[zoneID].servicePlayer.toggleRepeat();
                }
                break;
            default:
                break;
        }
    }

    /**
     * This turns a pending local reconnect into a queued seek at the last local offset. The flag
     * is cleared and the offset reset to 0, so it fires once per reconnect.
     */
    private void seekIfReconnectedToLocalMedia(ZoneLayout inZoneLayout) {
        int zoneID = PlayFiController.getInstance().getZoneId(inZoneLayout);

        if (zoneStates[zoneID].pendingLocalReconnect) {
            PlayerLog.info("temp3", "seekIfReconnectedToLocalMedia!!");
            zoneStates[zoneID].pendingLocalReconnect = false;
            zoneStates[zoneID].seekPending = true;
            zoneStates[zoneID].seekPosition = zoneStates[zoneID].lastLocalOffset;
            zoneStates[zoneID].lastLocalOffset = 0;
        }
    }

    /**
     * Returns true for any source not listed below.
     */
    boolean canSkipToTrack(Device inDevice, PlayerTypes.MusicService inCurrentMediaSource, ZoneLayout inZoneLayout) {
        boolean canSkipToTrack = true;
        int zoneID = PlayFiController.getInstance().getZoneId(inZoneLayout);
        switch (inCurrentMediaSource) {
            // A null handler leaves the default of true.
            case SIRIUSXM_RADIO:
            case SIRIUSXM_EPISODE:
                if (zoneStates[zoneID].zonePlayback!=null) {
                    canSkipToTrack = zoneStates[zoneID].zonePlayback.canPlay(inDevice, inZoneLayout);
                }
                break;
            case PANDORA_MEDIA:
                if (zoneStates[zoneID].sourceListener!=null) {
                    canSkipToTrack = zoneStates[zoneID].sourceListener.canSkip(inDevice, inZoneLayout);
                }
                break;
            case TUNEIN_PODCAST:
            case TUNEIN_STATION:
                // For these sources skipping is allowed only when some component feature's
                // subcomponent id matches a listed name, ignoring case. A device with no features
                // gets false.
                for (String componentFeature : inDevice.getCompositeIds()) {
                    String subcomponentID = inDevice.getSecondaryIdFor(componentFeature);
                    if ("Onkyo".equalsIgnoreCase(subcomponentID) || "Pioneer".equalsIgnoreCase(subcomponentID)
                            || "Integra".equalsIgnoreCase(subcomponentID)) {
                        return true;
                    }
                }
                canSkipToTrack = false;
                break;
            case VTUNER_RADIO:
            case VTUNER_PODCAST:
            case VTUNER_AUTOMATED_TEST:
                // For these sources the same kind of list works the other way: a match forbids
                // skipping, and otherwise the result stays true.
                for (String componentFeature : inDevice.getCompositeIds()) {
                    String subcomponentID = inDevice.getSecondaryIdFor(componentFeature);
                    if ("Dish".equalsIgnoreCase(subcomponentID) || "Onkyo".equalsIgnoreCase(subcomponentID)
                            || "Pioneer".equalsIgnoreCase(subcomponentID) || "Integra".equalsIgnoreCase(subcomponentID)) {
                        return false;
                    }
                }
                break;
            default:
                break;
        }
        return canSkipToTrack;
    }

    /**
     * Restarts playback on the given zone after its speaker has reconnected.
     *
     * @param zoneName zone associated with the speaker
     */
    void restartPlayback(ZoneLayout zoneName) {
        // The zone is resolved to an array index once, on the calling thread. The background
        // thread below keeps using this index even if the zone layout changes before it runs.
        final int zoneIndex = PlayFiController.getInstance().getZoneId(zoneName);
        // A final copy is needed because the anonymous Runnable below may only capture final
        // locals.
        final ZoneLayout zone = zoneName;
        // Create a Broadcast message
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        // The intent carries only an action and no extras, so receivers learn that a reconnect
        // happened but not which zone it was.
        Intent mediaIntent = new Intent();
        mediaIntent.setAction("com.solrovia.playfi.sdk.player.register_playback_callbacks_on_speaker_reconnect");
        // LocalBroadcastManager delivers on the main thread after this call returns. Receivers may
        // therefore run before or after the restart thread below has started.
        localBroadcastManager.sendBroadcast(mediaIntent);

        // The restart work runs on a new thread, so this method returns at once. Calls for several
        // zones can run side by side, and the code here does not lock while it reads or writes
        // zoneStates.
        Thread immediateThread = new Thread(new Runnable() {
            public void run() {
                // The source is read inside the thread, so it reflects the zone state when the
                // thread runs, not when the restart was requested.
                final PlayerTypes.MusicService source = getAudioContentSource(zone);
                // Switching on a null enum throws NullPointerException. That would end this thread
                // without restarting anything, so getAudioContentSource must return a value for a
                // zone being restarted.
                switch (source) {
                    case PANDORA_MEDIA:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - PANDORA_MEDIA");
                        // A missing player counts the same as a successful prepareRestart. Both
                        // advance to the next track instead of replaying the current item. When
                        // prepareRestart returns false, nothing is done.
                        if (zoneStates[zoneIndex].sourceListener == null || zoneStates[zoneIndex].sourceListener.prepareRestart(zone)) {
                            nextTrack(false, zone, false);
                        }
                        break;
                    case QQMUSIC_MEDIA:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - QQMUSIC_MEDIA");
                        // The source flag is cleared before every startFromUrl or startTrack call
                        // in this switch, so each restart begins with the flag reset.
                        setSourceFlag(false, zone);
                        // This path and the other URL paths read the stored mediaItem, so it must
                        // be non-null for the zone. A null item throws inside the thread and the
                        // restart is silently lost.
                        startFromUrl(zoneStates[zoneIndex].currentTrack.getSongURI(),
                                zoneStates[zoneIndex].currentTrack.getSongName(),
                                zoneStates[zoneIndex].currentTrack.getArtistName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumArtURI(),
                                PlayerTypes.MusicService.QQMUSIC_MEDIA,
                                zone);
                        break;
                    case KKBOX_MEDIA:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - KKBOX_MEDIA");
                        setSourceFlag(false, zone);
                        // The queue is cleared and dropped before the player restart is tried. The
                        // player is therefore always reached with no queue attached, whether or
                        // not its restart succeeds.
                        if (zoneStates[zoneIndex].queue != null) {
                            zoneStates[zoneIndex].queue.clear();
                            zoneStates[zoneIndex].queue = null;
                        }
                        // A missing player is treated as success, so the zone is left untouched.
                        // Only an explicit false from restart clears the track and reports the
                        // zone as paired but not streaming.
                        if (zoneStates[zoneIndex].queueController == null || zoneStates[zoneIndex].queueController.restart(zone)) {
                            /* No Op */
                        } else {
                            // Reset the controlling MediaItem and provide updates to the UI
                            setCurrentTrack((MediaItem) null, zone);
                            // The track is cleared first and the state applied second, so
                            // listeners told of the new state already see no current item.
                            applySystemState(AlbumColumns.PlayfiDeviceState.PAIRED_NOT_STREAMING_STATE, true, zone);
                        }
                        break;
                    case GOOGLE_PLAY_MEDIA:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - GOOGLE_PLAY_MEDIA");
                        setSourceFlag(false, zone);
                        if (zoneStates[zoneIndex].queue != null) {
                            zoneStates[zoneIndex].queue.clear();
                            zoneStates[zoneIndex].queue = null;
                        }
                        // Same pattern as KKBOX: a null player or a true result leaves the zone as
                        // it is, and false resets the track and state.
                        if (zoneStates[zoneIndex].playerAdapter == null || zoneStates[zoneIndex].playerAdapter.restart(false, zone)) {
                            /* No Op */
                        } else {
                            // Reset the controlling MediaItem and provide updates to the UI
                            setCurrentTrack((MediaItem) null, zone);
                            applySystemState(AlbumColumns.PlayfiDeviceState.PAIRED_NOT_STREAMING_STATE, true, zone);
                        }
                        break;
                    // Unlike the other sources, this case writes no restart log entry. The
                    // resolved source is passed into restart instead of a fixed enum value.
                    case BEATS_MEDIA:
                        setSourceFlag(false, zone);
                        if (zoneStates[zoneIndex].queue != null) {
                            zoneStates[zoneIndex].queue.clear();
                            zoneStates[zoneIndex].queue = null;
                        }
                        // As with the other queued sources, only a false return from restart
                        // resets the current track and the system state.
                        if (zoneStates[zoneIndex].stateCallback == null || zoneStates[zoneIndex].stateCallback.restart(source, false, zone)) {
                            /* No Op */
                        } else {
                            // Reset the controlling MediaItem and provide updates to the UI
                            setCurrentTrack((MediaItem) null, zone);
                            applySystemState(AlbumColumns.PlayfiDeviceState.PAIRED_NOT_STREAMING_STATE, true, zone);
                        }
                        break;
                    case DROPBOX_MEDIA:
                        setSourceFlag(false, zone);
                        if (zoneStates[zoneIndex].queue != null) {
                            zoneStates[zoneIndex].queue.clear();
                            zoneStates[zoneIndex].queue = null;
                        }
                        // A null Dropbox player skips the reset, so the zone keeps its current
                        // item without playback being restarted here.
                        if (zoneStates[zoneIndex].reporter == null || zoneStates[zoneIndex].reporter.restart(false, zone)) {
                            /* No Op */
                        } else {
                            // Reset the controlling MediaItem and provide updates to the UI
                            setCurrentTrack((MediaItem) null, zone);
                            applySystemState(AlbumColumns.PlayfiDeviceState.PAIRED_NOT_STREAMING_STATE, true, zone);
                        }
                        break;
                    case TIDAL_MEDIA:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - TIDAL_MEDIA");
                        // The position is read before the restart begins, so the log shows the
                        // elapsed time at the moment of reconnect.
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].currentTrack.getSongURI(),
                                zoneStates[zoneIndex].currentTrack.getSongName(),
                                zoneStates[zoneIndex].currentTrack.getArtistName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumArtURI(),
                                PlayerTypes.MusicService.TIDAL_MEDIA,
                                zone);
                        if (zoneStates[zoneIndex].inputFormat != PlaybackConstants.InputFormat.INPUT_FORMAT_FLAC) {
                        }
                        break;
                    // The four Deezer variants share one path. Passing source instead of a fixed
                    // value keeps the exact variant for the restarted stream.
                    case DEEZER_TRACK:
                    case DEEZER_ARTIST:
                    case DEEZER_RADIO:
                    case DEEZER_USER:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect " + source);
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].currentTrack.getSongURI(),
                                zoneStates[zoneIndex].currentTrack.getSongName(),
                                zoneStates[zoneIndex].currentTrack.getArtistName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumArtURI(),
                                source,
                                zone);
                        break;
                    case IHEARTRADIO_CUSTOM_RADIO:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - IHEARTRADIO_CUSTOM_RADIO");
                        setSourceFlag(false, zone);
                        if (zoneStates[zoneIndex].queue != null) {
                            zoneStates[zoneIndex].queue.clear();
                            zoneStates[zoneIndex].queue = null;
                        }
                        // The custom iHeartRadio variant goes through its player's restart, while
                        // the live, talk and playlist variants below restart straight from the
                        // stored URL.
                        if (zoneStates[zoneIndex].serviceCallback == null || zoneStates[zoneIndex].serviceCallback.restart(PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO, false, zone)) {
                            /* No Op */
                        } else {
                            // Reset the controlling MediaItem and provide updates to the UI
                            setCurrentTrack((MediaItem) null, zone);
                            applySystemState(AlbumColumns.PlayfiDeviceState.PAIRED_NOT_STREAMING_STATE, true, zone);
                        }
                        break;
                    case IHEARTRADIO_LIVE_RADIO:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - IHEARTRADIO_LIVE_RADIO");
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].currentTrack.getSongURI(),
                                zoneStates[zoneIndex].currentTrack.getSongName(),
                                zoneStates[zoneIndex].currentTrack.getArtistName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumArtURI(),
                                PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO,
                                zone);
                        break;
                    case IHEARTRADIO_CUSTOM_TALK:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - IHEARTRADIO_CUSTOM_TALK");
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].currentTrack.getSongURI(),
                                zoneStates[zoneIndex].currentTrack.getSongName(),
                                zoneStates[zoneIndex].currentTrack.getArtistName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumArtURI(),
                                PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK,
                                zone);
                        break;
                    case IHEARTRADIO_PLAYLIST:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - IHEARTRADIO_PLAYLIST");
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].currentTrack.getSongURI(),
                                zoneStates[zoneIndex].currentTrack.getSongName(),
                                zoneStates[zoneIndex].currentTrack.getArtistName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumArtURI(),
                                PlayerTypes.MusicService.IHEARTRADIO_PLAYLIST,
                                zone);
                        break;
                    case VTUNER_RADIO:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - VTUNER_RADIO");
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].currentTrack.getSongURI(),
                                zoneStates[zoneIndex].currentTrack.getSongName(),
                                zoneStates[zoneIndex].currentTrack.getArtistName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumArtURI(),
                                PlayerTypes.MusicService.VTUNER_RADIO,
                                zone);
                        break;
                    case VTUNER_PODCAST:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - VTUNER_PODCAST");
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].currentTrack.getSongURI(),
                                zoneStates[zoneIndex].currentTrack.getSongName(),
                                zoneStates[zoneIndex].currentTrack.getArtistName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumArtURI(),
                                PlayerTypes.MusicService.VTUNER_PODCAST,
                                zone);
                        break;
                    case VTUNER_AUTOMATED_TEST:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - VTUNER_AUTOMATED_TEST");
                        // The automated test source skips the source-flag reset and moves to the
                        // next track with the first argument true, unlike the Pandora path, which
                        // passes false.
                        nextTrack(true, zone, false);
                        break;
                    case RHAPSODY_TRACK:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - RHAPSODY_TRACK");
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].currentTrack.getSongURI(),
                                zoneStates[zoneIndex].currentTrack.getSongName(),
                                zoneStates[zoneIndex].currentTrack.getArtistName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumArtURI(),
                                PlayerTypes.MusicService.RHAPSODY_TRACK,
                                zone);
                        break;
                    case RHAPSODY_RADIO:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - RHAPSODY_RADIO");
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].currentTrack.getSongURI(),
                                zoneStates[zoneIndex].currentTrack.getSongName(),
                                zoneStates[zoneIndex].currentTrack.getArtistName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumArtURI(),
                                PlayerTypes.MusicService.RHAPSODY_RADIO,
                                zone);
                        break;
                    case SIRIUSXM_EPISODE:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - SIRIUSXM_EPISODE");
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].currentTrack.getSongURI(),
                                zoneStates[zoneIndex].currentTrack.getSongName(),
                                zoneStates[zoneIndex].currentTrack.getArtistName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumArtURI(),
                                PlayerTypes.MusicService.SIRIUSXM_EPISODE,
                                zone);
                        break;
                    case SIRIUSXM_RADIO:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - SIRIUSXM_RADIO");
                        // SiriusXM radio restarts from the URL only when there is no player or
                        // prepareRestart returns true. When it returns false, the zone gets no
                        // restart and no state change.
                        if (zoneStates[zoneIndex].zonePlayback == null || zoneStates[zoneIndex].zonePlayback.isPlayable(zone)) {
                            PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                            setSourceFlag(false, zone);
                            startFromUrl(zoneStates[zoneIndex].currentTrack.getSongURI(),
                                    zoneStates[zoneIndex].currentTrack.getSongName(),
                                    zoneStates[zoneIndex].currentTrack.getArtistName(),
                                    zoneStates[zoneIndex].currentTrack.getAlbumName(),
                                    zoneStates[zoneIndex].currentTrack.getAlbumArtURI(),
                                    PlayerTypes.MusicService.SIRIUSXM_RADIO,
                                    zone);
                        }
                        break;
                    case AMAZON_TRACK:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - AMAZON_TRACK");
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].currentTrack.getSongURI(),
                                zoneStates[zoneIndex].currentTrack.getSongName(),
                                zoneStates[zoneIndex].currentTrack.getArtistName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumArtURI(),
                                PlayerTypes.MusicService.AMAZON_TRACK,
                                zone);
                        break;
                    case AMAZON_RADIO:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - AMAZON_RADIO");
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].currentTrack.getSongURI(),
                                zoneStates[zoneIndex].currentTrack.getSongName(),
                                zoneStates[zoneIndex].currentTrack.getArtistName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumArtURI(),
                                PlayerTypes.MusicService.AMAZON_RADIO,
                                zone);
                        break;
                    case JUKE_TRACK:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - JUKE_TRACK");
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].currentTrack.getSongURI(),
                                zoneStates[zoneIndex].currentTrack.getSongName(),
                                zoneStates[zoneIndex].currentTrack.getArtistName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumArtURI(),
                                PlayerTypes.MusicService.JUKE_TRACK,
                                zone);
                        break;
                    case JUKE_RADIO:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - JUKE_RADIO");
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].currentTrack.getSongURI(),
                                zoneStates[zoneIndex].currentTrack.getSongName(),
                                zoneStates[zoneIndex].currentTrack.getArtistName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumArtURI(),
                                PlayerTypes.MusicService.JUKE_RADIO,
                                zone);
                        break;
                    case QOBUZ_TRACK:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - QOBUZ_TRACK");
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].currentTrack.getSongURI(),
                                zoneStates[zoneIndex].currentTrack.getSongName(),
                                zoneStates[zoneIndex].currentTrack.getArtistName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumArtURI(),
                                PlayerTypes.MusicService.QOBUZ_TRACK,
                                zone);
                        break;
                    case TUNEIN_STATION:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - TUNEIN_STATION");
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].currentTrack.getSongURI(),
                                zoneStates[zoneIndex].currentTrack.getSongName(),
                                zoneStates[zoneIndex].currentTrack.getArtistName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumArtURI(),
                                PlayerTypes.MusicService.TUNEIN_STATION,
                                zone);
                        break;
                    case TUNEIN_PODCAST:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - TUNEIN_PODCAST");
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].currentTrack.getSongURI(),
                                zoneStates[zoneIndex].currentTrack.getSongName(),
                                zoneStates[zoneIndex].currentTrack.getArtistName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumArtURI(),
                                PlayerTypes.MusicService.TUNEIN_PODCAST,
                                zone);
                        break;
                    case EXTERNAL_STREAMING_MEDIA:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - EXTERNAL_STREAMING_MEDIA");
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].currentTrack.getSongURI(),
                                zoneStates[zoneIndex].currentTrack.getSongName(),
                                zoneStates[zoneIndex].currentTrack.getArtistName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumArtURI(),
                                PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA,
                                zone);
                        break;
                    case LOCAL_MEDIA:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - LOCAL_MEDIA");
                        PlayerLog.log("sdk.singleton", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        // Local media restarts from the whole stored MediaItem via startTrack
                        // rather than from its URL fields.
                        startTrack(zoneStates[zoneIndex].currentTrack, zone, PlayerTypes.MusicService.LOCAL_MEDIA);
                        break;
                    case DLNA_MEDIA:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - DLNA_MEDIA");
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].currentTrack.getSongURI(),
                                zoneStates[zoneIndex].currentTrack.getSongName(),
                                zoneStates[zoneIndex].currentTrack.getArtistName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumName(),
                                zoneStates[zoneIndex].currentTrack.getAlbumArtURI(),
                                PlayerTypes.MusicService.DLNA_MEDIA,
                                zone);
                        break;
                    // Any other source gets no restart. The reconnect broadcast above has still
                    // been sent for it.
                    default:
                        break;
                }
            }
        });
        immediateThread.start();

    }

    /**
     * Restarts playback through the delegate of the zone's previous source, so it is only useful
     * after setAudioContentSource has recorded a change.
     */
    boolean restartPlayQueue(ZoneLayout zone, boolean useDelegate) {
        boolean restartPlayQueueResults = false;
        int zoneIndex = PlayFiController.getInstance().getZoneId(zone);
        PlayerTypes.MusicService previousAudioContentSource = getPreviousAudioContentSource(zone);
        PlayerLog.debug(LOG_TAG, zone + " restartPlayQueue with previousAudioContentSource: " + previousAudioContentSource);
        // Dispatches on the previous source, not the current one. getPreviousAudioContentSource
        // maps null to NO_MEDIA, so this switch never sees a null enum. NO_MEDIA, any unlisted
        // source and a missing delegate all give false.
        switch (previousAudioContentSource) {
            case PANDORA_MEDIA: {
                if (zoneStates[zoneIndex].sourceListener != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].sourceListener.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case LOCAL_MEDIA: {
                if (zoneStates[zoneIndex].sessionListener != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].sessionListener.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case DLNA_MEDIA: {
                if (zoneStates[zoneIndex].activityListener != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].activityListener.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case VTUNER_AUTOMATED_TEST:
            case VTUNER_RADIO:
            case VTUNER_PODCAST: {
                if (zoneStates[zoneIndex].eventListener != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].eventListener.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case SIRIUSXM_EPISODE:
            case SIRIUSXM_RADIO: {
                if (zoneStates[zoneIndex].zonePlayback != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].zonePlayback.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case DEEZER_TRACK:
            case DEEZER_RADIO:
            case DEEZER_ARTIST:
            case DEEZER_USER: {
                if (zoneStates[zoneIndex].servicePlayerAlt != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].servicePlayerAlt.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case GOOGLE_PLAY_MEDIA: {
                if (zoneStates[zoneIndex].playerAdapter != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].playerAdapter.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case JUKE_RADIO:
            case JUKE_TRACK: {
                if (zoneStates[zoneIndex].servicePlayerExt != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].servicePlayerExt.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case AMAZON_TRACK:
            case AMAZON_RADIO: {
                if (zoneStates[zoneIndex].progressCallback != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].progressCallback.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case DROPBOX_MEDIA: {
                if (zoneStates[zoneIndex].reporter != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].reporter.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case RHAPSODY_TRACK:
            case RHAPSODY_RADIO: {
                if (zoneStates[zoneIndex].sessionCallback != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].sessionCallback.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case KKBOX_MEDIA: {
                if (zoneStates[zoneIndex].queueController != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].queueController.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case QQMUSIC_MEDIA: {
                if (zoneStates[zoneIndex].artworkCallback != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].artworkCallback.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case TUNEIN_PODCAST:
            case TUNEIN_STATION: {
                if (zoneStates[zoneIndex].metadataPlayer != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].metadataPlayer.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case IHEARTRADIO_CUSTOM_RADIO:
            case IHEARTRADIO_CUSTOM_TALK:
            case IHEARTRADIO_LIVE_RADIO:
            case IHEARTRADIO_PLAYLIST: {
                if (zoneStates[zoneIndex].serviceCallback != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].serviceCallback.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case TIDAL_MEDIA: {
                if (zoneStates[zoneIndex].eventHandler != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].eventHandler.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case QOBUZ_TRACK: {
                if (zoneStates[zoneIndex].servicePlayer != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].servicePlayer.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            default:
                break;
        }
        PlayerLog.verbose(LOG_TAG, "restartPlayQueue - restarted: " + restartPlayQueueResults);
        return restartPlayQueueResults;
    }

    /**
     * A null URL means WAV, and pipe and RTMP URLs are classified by prefix alone without touching
     * the cache. Other URLs are detected per zone.
     */
    private PlaybackConstants.InputFormat resolveInputFormat(String url, ZoneLayout zone) {
        PlaybackConstants.InputFormat inputFormat = null;
        if (url == null) {
            inputFormat = PlaybackConstants.InputFormat.INPUT_FORMAT_WAV;
        } else {
            if (url.startsWith("pipe:///")) {
                inputFormat = PlaybackConstants.InputFormat.INPUT_FORMAT_PCM;
            } else if (url.startsWith("rtmp://")) {
                inputFormat = PlaybackConstants.InputFormat.INPUT_FORMAT_RTMP;
            } else {
                int zoneIndex = PlayFiController.getInstance().getZoneId(zone);
                boolean isResolveInputFormatFromCache = false;
                inputFormat = PlaybackConstants.InputFormat.INPUT_FORMAT_MP3;
                // Reuse the format detected last time when the same URL is resolved again
                if (zoneStates[zoneIndex].lastInputUrl != null) {
                    if (zoneStates[zoneIndex].lastInputUrl.equals(url)) {
                        // Sets the per-zone flag that getSampleRate, getChannels and getDepth read
                        // to decide whether to reuse their stored values.
                        zoneStates[zoneIndex].inputFormatFromCache = isResolveInputFormatFromCache = true;
                        inputFormat = zoneStates[zoneIndex].lastInputFormat;
                    } else {
                        zoneStates[zoneIndex].inputFormatFromCache = false;
                    }
                }
                // A cache miss asks the native player and stores URL and format together, so the
                // next lookup of this exact string reuses the result. The comparison is exact, so
                // the same stream with a different query string is checked again.
                if (!isResolveInputFormatFromCache) {
                    zoneStates[zoneIndex].lastInputUrl = url;
                    // The native check code is mapped through fromCode and saved as
                    // lastInputFormat at the same time as it is returned.
                    inputFormat = zoneStates[zoneIndex].lastInputFormat = PlaybackConstants.InputFormat.fromCode(zoneStates[zoneIndex].recorder.checkType(zoneIndex, url));
                    zoneStates[zoneIndex].inputTypeChecked = true;
                }
            }
        }
        return inputFormat;
    }

    private int getSampleRate(ZoneLayout zone) {
        int zoneIndex = PlayFiController.getInstance().getZoneId(zone);
        // Only valid after resolveInputFormat for the same URL. If URL A is resolved twice, the
        // first call queries the native player and stores the rate; the second finds A cached and
        // returns the stored rate without asking again.
        if (!zoneStates[zoneIndex].inputFormatFromCache) {
            zoneStates[zoneIndex].sampleRate = zoneStates[zoneIndex].recorder.getSampleRate(zoneIndex);
        }
        return zoneStates[zoneIndex].sampleRate;
    }

    private int getChannels(ZoneLayout zone) {
        int zoneIndex = PlayFiController.getInstance().getZoneId(zone);
        if (!zoneStates[zoneIndex].inputFormatFromCache) {
            zoneStates[zoneIndex].channels = zoneStates[zoneIndex].recorder.getChannels(zoneIndex);
        }
        return zoneStates[zoneIndex].channels;
    }

    private int getDepth(ZoneLayout zone) {
        int zoneIndex = PlayFiController.getInstance().getZoneId(zone);
        if (!zoneStates[zoneIndex].inputFormatFromCache) {
            zoneStates[zoneIndex].depth = zoneStates[zoneIndex].recorder.getDepth(zoneIndex);
        }
        return zoneStates[zoneIndex].depth;
    }


    void setPauseOnPhoneCall(boolean pause) {
        this.pauseOnPhoneCall = pause;
        // The field is set first so the getter reflects the change at once. apply() writes the
        // preference asynchronously.
        SharedPreferences preferences = this.context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(PAUSE_ON_PHONE_CALL_BACK, pauseOnPhoneCall);
        edit.apply();
    }

    boolean isPauseOnPhoneCall() {
        return pauseOnPhoneCall;
    }

    boolean isKeepTheScreenOn() {
        return keepTheScreenOn;
    }

    void setKeepTheScreenOn(boolean enable) {
        this.keepTheScreenOn = enable;
        SharedPreferences preferences = this.context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(KEEP_THE_SCREEN_ON_BACK, keepTheScreenOn);
        edit.apply();
        boolean isAnyZonePlaying = false;
        for (ZoneLayout zone : ZoneLayout.values()) {
            // isPlaying is only asked for zones that pass isSupportedZone.
            if (isSupportedZone(zone) && isPlaying(zone)) {
                isAnyZonePlaying = true;
                break;
            }
        }
        // The wake lock is held only when the option is on and at least one supported zone is
        // playing. Turning the option off releases it even while audio plays.
        if (isAnyZonePlaying && keepTheScreenOn) {
            acquireWakeLock();
            setScreenOffListening(true);
        } else {
            releaseWakeLock();
            setScreenOffListening(false);
        }
    }

    void addListener(PlaybackListener listener) {
        // Keeps each listener at most once, so one callback per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void removeListener(PlaybackListener listener) {
        // A listener that was never added is ignored.
        listeners.remove(listener);
    }

    void setDelegate(MediaInfoProvider delegate) {
        if (artworkResolver != delegate) {
            artworkResolver = delegate;
        }
    }

    void clearDelegate(MediaInfoProvider delegate) {
        // Clears only when the same instance is passed, so a provider that has already been
        // replaced cannot clear its successor.
        if (artworkResolver == delegate) {
            artworkResolver = null;
        }
    }

    private void setAudioContentSourceDefault(final PlayerTypes.MusicService source, final ZoneLayout zone) {
        setAudioContentSource(source, zone, true);
    }

    private boolean setAudioContentSource(final PlayerTypes.MusicService source, final ZoneLayout zone, boolean useDelegate) {
        int zoneIndex = PlayFiController.getInstance().getZoneId(zone);
        // Listeners are notified on every call, even when the source is unchanged; they then get
        // the same value as both previous and new source.
        for (final PlaybackListener listener : listeners) {
            // Captured before the source fields change further down, so each posted callback
            // reports the old source even though it runs later on the handler's thread.
            final PlayerTypes.MusicService previousSource = zoneStates[zoneIndex].audioContentSource;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAudioContentSourceChanged(zone, previousSource, source);
                }
            });
        }
        // Runs only on a real change, so repeating the current source keeps
        // previousAudioContentSource, which restartPlayQueue relies on.
        // True when the zone switched to the source.
        boolean switched = source != zoneStates[zoneIndex].audioContentSource;
        if (switched) {
            // Only sources outside this list drop the player error callback
            if (useDelegate == true
                    && source != PlayerTypes.MusicService.DLNA_MEDIA
                    && source != PlayerTypes.MusicService.VTUNER_RADIO
                    && source != PlayerTypes.MusicService.VTUNER_PODCAST
                    && source != PlayerTypes.MusicService.VTUNER_AUTOMATED_TEST
                    && source != PlayerTypes.MusicService.AMAZON_TRACK
                    && source != PlayerTypes.MusicService.AMAZON_RADIO
                    && source != PlayerTypes.MusicService.BEATS_MEDIA
                    && source != PlayerTypes.MusicService.DEEZER_TRACK
                    && source != PlayerTypes.MusicService.DEEZER_ARTIST
                    && source != PlayerTypes.MusicService.DEEZER_RADIO
                    && source != PlayerTypes.MusicService.DEEZER_USER
                    && source != PlayerTypes.MusicService.DROPBOX_MEDIA
                    && source != PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA
                    && source != PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO
                    && source != PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO
                    && source != PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK
                    && source != PlayerTypes.MusicService.IHEARTRADIO_PLAYLIST
                    && source != PlayerTypes.MusicService.JUKE_TRACK
                    && source != PlayerTypes.MusicService.JUKE_RADIO
                    && source != PlayerTypes.MusicService.KKBOX_MEDIA
                    && source != PlayerTypes.MusicService.PANDORA_MEDIA
                    && source != PlayerTypes.MusicService.QQMUSIC_MEDIA
                    && source != PlayerTypes.MusicService.QOBUZ_TRACK
                    && source != PlayerTypes.MusicService.RHAPSODY_TRACK
                    && source != PlayerTypes.MusicService.RHAPSODY_RADIO
                    && source != PlayerTypes.MusicService.SIRIUSXM_RADIO
                    && source != PlayerTypes.MusicService.SIRIUSXM_EPISODE
                    && source != PlayerTypes.MusicService.TIDAL_MEDIA
                    && source != PlayerTypes.MusicService.TUNEIN_PODCAST
                    && source != PlayerTypes.MusicService.TUNEIN_STATION
                    && source != PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA) {
                // Reached only when useDelegate is true and the new source is outside the list,
                // for example NO_MEDIA.
                PlayerLog.error("temp4", "PlayFiPlayerSingleton - unregisterPlayerErrorCallBack() - Source: " + source);
                clearListeners(PlayFiController.getInstance().getZoneId(zone));
            }
            PlayerLog.info(LOG_TAG, "setAudioContentSource - " + source);
            // Must come before the overwrite below, or previous and current would both hold the
            // new source.
            zoneStates[zoneIndex].previousAudioContentSource = zoneStates[zoneIndex].audioContentSource;
            zoneStates[zoneIndex].audioContentSource = source;
            // Switching to NO_MEDIA leaves the other sources untouched; only a real source
            // releases the rest.
            if (source != PlayerTypes.MusicService.NO_MEDIA) {
                releaseOtherSources(source, zone);
            }
        }
        return switched;
    }

    PlayerTypes.MusicService getAudioContentSource(ZoneLayout zone) {
        PlayerTypes.MusicService mediaSource;
        int zoneIndex = PlayFiController.getInstance().getZoneId(zone);
        if (zoneStates[zoneIndex].audioContentSource != null) {
            mediaSource = zoneStates[zoneIndex].audioContentSource;
        } else {
            // Without a known source, streaming URIs are treated as vTuner test playback
            if (zoneStates[zoneIndex].currentTrack != null) {
                String trackUri = zoneStates[zoneIndex].currentTrack.getSongURI();
                // The prefix match is case-sensitive. Any other URI, or no current track, gives
                // NO_MEDIA.
                if (trackUri.startsWith("mms://")
                        || trackUri.startsWith("mmsh://")
                        || trackUri.startsWith("rtsp://")) {
                    mediaSource = PlayerTypes.MusicService.VTUNER_AUTOMATED_TEST;
                } else {
                    mediaSource = PlayerTypes.MusicService.NO_MEDIA;
                }
            } else {
                mediaSource = PlayerTypes.MusicService.NO_MEDIA;
            }
        }
        return mediaSource;
    }

    PlayerTypes.MusicService getPreviousAudioContentSource(ZoneLayout zone) {
        int zoneIndex = PlayFiController.getInstance().getZoneId(zone);
        // Never returns null, so callers can switch on the result.
        return (zoneStates[zoneIndex].previousAudioContentSource != null) ? zoneStates[zoneIndex].previousAudioContentSource : PlayerTypes.MusicService.NO_MEDIA;
    }

    /**
     * Synchronized on this instance. Returns 1 whether or not anything was pending, and the
     * pending queue is processed only when it holds at least one entry.
     */
    private synchronized int clearPendingQueue(boolean clearQueue, ZoneLayout zone) {
        int zoneIndex = PlayFiController.getInstance().getZoneId(zone);
        if (zoneStates[zoneIndex].pendingItems != null && zoneStates[zoneIndex].pendingItems.size() > 0) {
            processPendingQueue(0, zone);
        }
        return 1;
    }

    /**
     * Sends a HEAD request and counts only 200 as reachable. Other success codes such as 204 or
     * 206 give false.
     */
    boolean isUrlReachable(String urlString) {
        boolean canConnect = false;
        try {
            URL url = new URL(urlString);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("HEAD");
            PlayerLog.info(LOG_TAG, "PlayFiPlayerSingleton -  Response Code = " + httpURLConnection.getResponseCode());
            canConnect = (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return canConnect;
    }

    /**
     * Several formats share a label: both AAC variants give AAC, the three WMA versions give WMA,
     * and the streaming transports give STREAM. Formats not listed give a single space, not an
     * empty string. A null format throws before any case is checked.
     */
    private String formatName(PlaybackConstants.InputFormat inputFormat) {
        String result = " ";
        switch (inputFormat) {
            case INPUT_FORMAT_MP3: {
                result = "MP3";
                break;
            }
            case INPUT_FORMAT_WAV: {
                result = "WAV";
                break;
            }
            case INPUT_FORMAT_AAC:
            case INPUT_FORMAT_HIGH_RESOLUTION_AAC: {
                result = "AAC";
                break;
            }
            case INPUT_FORMAT_FLAC: {
                result = "FLAC";
                break;
            }
            case INPUT_FORMAT_PCM: {
                result = "PCM";
                break;
            }
            case INPUT_FORMAT_ASF_WMAV1:
            case INPUT_FORMAT_ASF_WMAV2:
            case INPUT_FORMAT_ASF_WMAV3: {
                result = "WMA";
                break;
            }
            case INPUT_FORMAT_M4A: {
                result = "M4A";
                break;
            }
            case INPUT_FORMAT_RTMP:
            case INPUT_FORMAT_HLS_SXM:
            case INPUT_FORMAT_HLS:
            case INPUT_FORMAT_DASH: {
                result = "STREAM";
                break;
            }
            case INPUT_FORMAT_M4A_ALAC: {
                result = "ALAC";
                break;
            }
            case INPUT_FORMAT_AIFF: {
                result = "AIFF";
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * Decides whether fileURI can play on the zone and returns the first failing PlayerTypes.PlayerError, or
     * NO_ERROR. As it runs it writes the URL, input format, sample rate and bit depth into the
     * zone state and onto item. A later failure does not undo values already written, so on error
     * the zone state may be partly updated. A null fileURI returns INVALID_URL before anything is
     * touched.
     */
    private PlayerTypes.PlayerError validateSource(String fileURI, PlayerTypes.MusicService currentSource,
                                                                     ZoneLayout currentZone, MediaItem item) {
        final int index = PlayFiController.getInstance().getZoneId(currentZone);

        PlayerLog.debug(
                "sdk.singleton",
                "PlayFiPlayerSingleton - currentSource: " + currentSource);
        if (null == fileURI) {
            PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Null File URI specified for zone: " + currentZone);
            return PlayerTypes.PlayerError.INVALID_URL;
        } else {
            // Let the source's URL checker identify the stream type
            boolean doOtherCheck = true;
            MediaUrlChecker checker = null;
            // currentSource must not be null, since a switch on a null enum throws
            // NullPointerException. Sources not listed here have no checker and go straight to the
            // generic checks.
            switch (currentSource) {
                case VTUNER_RADIO:
                case VTUNER_PODCAST:
                case VTUNER_AUTOMATED_TEST:
                    checker = zoneStates[index].eventListener;
                    break;
                case IHEARTRADIO_LIVE_RADIO:
                    checker = zoneStates[index].serviceCallback;
                    break;
                case AMAZON_TRACK:
                case AMAZON_RADIO:
                    checker = zoneStates[index].progressCallback;
                    break;
                case TUNEIN_PODCAST:
                case TUNEIN_STATION:
                    checker = zoneStates[index].metadataPlayer;
                    break;
                default:
                    // do nothing;
            }
            if (null != checker) {
                PlaybackConstants.StreamFormat type = checker.checkType(fileURI, currentZone);
                // When the source's own checker recognises the stream, its format is stored on the
                // zone and every later check is skipped. That includes size, reachability, sample
                // rate, channels and bit depth, so such a URI always returns NO_ERROR.
                if (type != PlaybackConstants.StreamFormat.UNKNOWN) {
                    zoneStates[index].currentUrl = fileURI;
                    zoneStates[index].inputFormat = PlaybackConstants.StreamFormat.toInputFormat(type);
                    zoneStates[index].needsFormatCheck = false;
                    doOtherCheck = false;
                }
            }

            if (doOtherCheck) {
                // Check size for local files
                if (PlayerTypes.MusicService.LOCAL_MEDIA == currentSource) {
                    // Create a file object from the file path
                    File checkFile = new File(fileURI);
                    // Check that the file is larger than the minimum download size
                    long fileLength = checkFile.length();
                    PlayerLog.debug(
                            "sdk.singleton",
                            "PlayFiPlayerSingleton - fileURI: " + fileURI + ", file length: "
                                    + fileLength);
                    // Local files shorter than 131072 bytes (128 KiB) are rejected before the
                    // format probe runs.
                    if (fileLength < 131072L) {
                        return PlayerTypes.PlayerError.FILE_SIZE_TOO_SMALL;
                    }
                }

                if (PlayerTypes.MusicService.DLNA_MEDIA == currentSource) {
                    try {
                        URL url = new URL(fileURI);
                        URLConnection conn = url.openConnection();
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(10000);

                        // getHeaderField gives null when the header is absent, and parseLong then
                        // throws. A missing or non-numeric Content-Length therefore becomes -1,
                        // which is below the size minimum, so a reachable server without it ends
                        // as FILE_SIZE_TOO_SMALL.
                        String contentLength = conn.getHeaderField("Content-Length");
                        long fileLength;
                        try {
                            fileLength = Long.parseLong(contentLength);
                        } catch (NumberFormatException e) {
                            fileLength = -1;
                        }
                        PlayerLog.debug(
                                "sdk.singleton",
                                "PlayFiPlayerSingleton - fileURI: " + fileURI + ", file length: "
                                        + fileLength);

                        // Reachability is checked before the size, so an unreachable server
                        // reports INVALID_METADATA rather than a size error.
                        if (!isUrlReachable(fileURI)) {
                            return PlayerTypes.PlayerError.INVALID_METADATA;
                        }

                        // Check that the file is larger than the minimum download size
                        if (fileLength < 131072L) {
                            return PlayerTypes.PlayerError.FILE_SIZE_TOO_SMALL;
                        }
                    } catch (SocketTimeoutException e) {
                        e.printStackTrace();
                        return PlayerTypes.PlayerError.COULD_NOT_CONNECT_TO_STREAMING_SERVER;
                    } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

                // Check input format
                PlaybackConstants.InputFormat theInputFormat = resolveInputFormat(fileURI, currentZone);
                // The WMA rejection for local files must come before the generic list below, which
                // would otherwise accept these formats.
                if (PlayerTypes.MusicService.LOCAL_MEDIA == currentSource) {
                    if (PlaybackConstants.InputFormat.INPUT_FORMAT_ASF_WMAV1 == theInputFormat
                            || PlaybackConstants.InputFormat.INPUT_FORMAT_ASF_WMAV2 == theInputFormat
                            || PlaybackConstants.InputFormat.INPUT_FORMAT_ASF_WMAV3 == theInputFormat) {
                        // WMAV1, WMAV2, and WMAV3 do not play locally
                        return PlayerTypes.PlayerError.UNKNOWN_FILE_FORMAT;
                    }
                }

                if (PlaybackConstants.InputFormat.INPUT_FORMAT_UNKNOWN == theInputFormat) {
                    return PlayerTypes.PlayerError.UNKNOWN_FILE_FORMAT;
                }

                // no point in continuing if this isn't a supported format
                if ((PlaybackConstants.InputFormat.INPUT_FORMAT_NOT_SUPPORTED == theInputFormat)
                        || (PlaybackConstants.InputFormat.INPUT_FORMAT_ENCRYPTED == theInputFormat)) {
                    return PlayerTypes.PlayerError.UNSUPPORTED_FILE_FORMAT;
                }

                if (PlaybackConstants.InputFormat.INPUT_FORMAT_CHECKTYPE_TIMEOUT == theInputFormat) {
                    return PlayerTypes.PlayerError.COULD_NOT_CONNECT_TO_STREAMING_SERVER;
                }

                // Only the formats listed here continue. Any other value the probe returns ends as
                // ERROR_IN_CHECKTYPE.
                if ((PlaybackConstants.InputFormat.INPUT_FORMAT_MP3 == theInputFormat)
                        || (PlaybackConstants.InputFormat.INPUT_FORMAT_FLAC == theInputFormat)
                        || (PlaybackConstants.InputFormat.INPUT_FORMAT_AAC == theInputFormat)
                        || (PlaybackConstants.InputFormat.INPUT_FORMAT_HIGH_RESOLUTION_AAC == theInputFormat)
                        || (PlaybackConstants.InputFormat.INPUT_FORMAT_WAV == theInputFormat)
                        || (PlaybackConstants.InputFormat.INPUT_FORMAT_M4A == theInputFormat)
                        || (PlaybackConstants.InputFormat.INPUT_FORMAT_ASF_WMAV1 == theInputFormat)
                        || (PlaybackConstants.InputFormat.INPUT_FORMAT_ASF_WMAV2 == theInputFormat)
                        || (PlaybackConstants.InputFormat.INPUT_FORMAT_ASF_WMAV3 == theInputFormat)
                        || (PlaybackConstants.InputFormat.INPUT_FORMAT_RTMP == theInputFormat)
                        || (PlaybackConstants.InputFormat.INPUT_FORMAT_M4A_ALAC == theInputFormat)
                        || (PlaybackConstants.InputFormat.INPUT_FORMAT_AIFF == theInputFormat)) {
                    // Report the format on the item
                    String theFormatName = formatName(theInputFormat);
                    PlayerLog.info("sdk.singleton",
                            "PlayFiPlayerSingleton - the file format is: " + theFormatName);
                    item.setFileFormat(theFormatName);

                    // Get and validate the sample rate
                    zoneStates[index].sampleRate = getSampleRate(currentZone);
                    PlayerLog.info("sdk.singleton",
                            "PlayFiPlayerSingleton - the sample rate is: " + zoneStates[index].sampleRate);

                    // The two rate lists differ only in 24000, which is accepted for MP3, FLAC,
                    // AAC and similar formats but not for WMA or ALAC.
                    if ((PlaybackConstants.InputFormat.INPUT_FORMAT_ASF_WMAV1 == theInputFormat) ||
                            (PlaybackConstants.InputFormat.INPUT_FORMAT_ASF_WMAV2 == theInputFormat) ||
                            (PlaybackConstants.InputFormat.INPUT_FORMAT_ASF_WMAV3 == theInputFormat) ||
                            (PlaybackConstants.InputFormat.INPUT_FORMAT_M4A_ALAC == theInputFormat)) {
                        // WMAV1, WMAV2, WMAV3, M4A/ALAC format
                        if ((zoneStates[index].sampleRate != 44100) && (zoneStates[index].sampleRate != 48000)
                                && (zoneStates[index].sampleRate != 32000) && (zoneStates[index].sampleRate != 22050)
                                && (zoneStates[index].sampleRate != 16000) && (zoneStates[index].sampleRate != 96000)
                                && (zoneStates[index].sampleRate != 192000) && (zoneStates[index].sampleRate != 176400)
                                && (zoneStates[index].sampleRate != 88200) && (zoneStates[index].sampleRate != 8000)) {
                            return PlayerTypes.PlayerError.SAMPLE_RATE_NOT_SUPPORTED;
                        }
                    } else {
                        // FLAC, MP3, AAC etc
                        if ((zoneStates[index].sampleRate != 44100) && (zoneStates[index].sampleRate != 48000)
                                && (zoneStates[index].sampleRate != 24000) && (zoneStates[index].sampleRate != 96000)
                                && (zoneStates[index].sampleRate != 192000) && (zoneStates[index].sampleRate != 176400)
                                && (zoneStates[index].sampleRate != 88200) && (zoneStates[index].sampleRate != 22050)
                                && (zoneStates[index].sampleRate != 8000) && (zoneStates[index].sampleRate != 16000)
                                && (zoneStates[index].sampleRate != 32000)) {
                            return PlayerTypes.PlayerError.SAMPLE_RATE_NOT_SUPPORTED;
                        }
                    }

                    // In STANDARD mode no rate above 48000 is passed on. AAC above 48000 is
                    // relabelled on the zone state as high-resolution AAC, then multiples of 48000
                    // become 48000 and all other rates become 44100. For example, 96000 % 48000 ==
                    // 0 gives 48000, and 88200 gives 44100. Other formats map 192000 and 96000 to
                    // 48000 and 176400 and 88200 to 44100, and leave lower rates unchanged.
                    if (zoneStates[index].audioQuality == PlaybackConstants.AudioQuality.STANDARD) {
                        // Downsample High Res
                        if (theInputFormat == PlaybackConstants.InputFormat.INPUT_FORMAT_AAC) {
                            // Special case for AAC
                            if (zoneStates[index].sampleRate > 48000) {
                                zoneStates[index].inputFormat = PlaybackConstants.InputFormat.INPUT_FORMAT_HIGH_RESOLUTION_AAC;
                                if (0 == zoneStates[index].sampleRate % 48000) {
                                    zoneStates[index].sampleRate = 48000;
                                } else {
                                    zoneStates[index].sampleRate = 44100;
                                }
                            }
                        } else {
                            // Not AAC, downsample to 48000 or 44100
                            if ((zoneStates[index].sampleRate == 192000)
                                    || (zoneStates[index].sampleRate == 96000)) {
                                zoneStates[index].sampleRate = 48000;
                            }
                            if ((zoneStates[index].sampleRate == 176400)
                                    || (zoneStates[index].sampleRate == 88200)) {
                                zoneStates[index].sampleRate = 44100;
                            }
                        }
                    } else if (zoneStates[index].audioQuality == PlaybackConstants.AudioQuality.HIGH) {
                        // check to verify that I can handle the "High Res" sample rate
                        if (zoneStates[index].sampleRate > 192000) {
                            return PlayerTypes.PlayerError.SAMPLE_RATE_NOT_SUPPORTED;
                        }
                    }
                    // The item receives the rate after any downsampling, not the rate probed from
                    // the source.
                    item.setSampleRate(zoneStates[index].sampleRate);

                    // Get number of channels:
                    int theChannels = getChannels(currentZone);
                    PlayerLog.info("sdk.singleton",
                            "PlayFiPlayerSingleton - the theChannels is: " + theChannels);
                    // check number of channels to verify that I can handle the number of channels
                    if ((theChannels > 2)
                            || (theChannels < 1)) {
                        // Only 1 or 2 channels pass; zero, negative or surround counts are all
                        // rejected.
                        return PlayerTypes.PlayerError.NUMBER_OF_CHANNELS_NOT_SUPPORTED;
                    }

                    // check bit depth to verify that I can handle it.
                    int theBitDepth = getDepth(currentZone);
                    PlayerLog.info("sdk.singleton",
                            "PlayFiPlayerSingleton - the bit depth is: " + theBitDepth);
                    if ((theBitDepth != 16) && (theBitDepth != 24)
                            && (theBitDepth != 32)) {
                        return PlayerTypes.PlayerError.BIT_DEPTH_NOT_SUPPORTED;
                    }

                    // Choose the output bit depth
                    if (zoneStates[index].audioQuality == PlaybackConstants.AudioQuality.STANDARD) {
                        // STANDARD mode always outputs 16 bits, whatever the source depth.
                        zoneStates[index].bitDepth = 16;
                    } else if (zoneStates[index].audioQuality == PlaybackConstants.AudioQuality.HIGH) {
                        // In HIGH mode only ALAC, FLAC, AIFF and WAV input at 32 bits is set to
                        // 24. For every other HIGH case the zone's bitDepth is not assigned here
                        // and keeps whatever it held before.
                        if ((zoneStates[index].inputFormat == PlaybackConstants.InputFormat.INPUT_FORMAT_M4A_ALAC)
                                || (zoneStates[index].inputFormat == PlaybackConstants.InputFormat.INPUT_FORMAT_FLAC)
                                || (zoneStates[index].inputFormat == PlaybackConstants.InputFormat.INPUT_FORMAT_AIFF)
                                || (zoneStates[index].inputFormat == PlaybackConstants.InputFormat.INPUT_FORMAT_WAV)){
                            if (theBitDepth == 32 ){
                                zoneStates[index].bitDepth = 24;
                            }
                        }
                    }
                    item.setBitDepth(zoneStates[index].bitDepth);
                } else {
                    return PlayerTypes.PlayerError.ERROR_IN_CHECKTYPE;
                }
            }
        }

        PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - about to return 'no error'...");
        return PlayerTypes.PlayerError.NO_ERROR;
    }

    /**
     * Errors are keyed by the URL followed by the zone's current playback mode, so one URL can
     * hold a different error per mode. A URL with no entry for this mode gives NO_ERROR.
     */
    PlayerTypes.PlayerError getSourceError(String url, ZoneLayout toZone) {
        final int index = PlayFiController.getInstance().getZoneId(toZone);
        PlaybackConstants.AudioQuality standard = zoneStates[index].audioQuality;
        PlayerTypes.PlayerError bitrateError = zoneStates[index].songCache.get(url + standard);
        if (null == bitrateError) {
            return PlayerTypes.PlayerError.NO_ERROR;
        }
        return bitrateError;
    }

    /**
     * Adding the same listener twice to a zone keeps one entry. The add and remove methods for
     * every listener kind share this object's lock.
     */
    synchronized void addTrackListener(EventListener listener, ZoneLayout forZone) {
        if (!zoneStates[PlayFiController.getInstance().getZoneId(forZone)].eventListeners.contains(listener)) {
            zoneStates[PlayFiController.getInstance().getZoneId(forZone)].eventListeners.add(listener);
        }
    }

    /**
     * Unregister for playback events for a specific zone
     *
     * @param listener listener to remove
     * @param forZone  the zone
     */
    synchronized void removeTrackListener(EventListener listener, ZoneLayout forZone) {
        zoneStates[PlayFiController.getInstance().getZoneId(forZone)].eventListeners.remove(listener);
    }

    /**
     * Same duplicate rule as addTrackListener.
     */
    synchronized void addProgressListener(ProgressListener listener, ZoneLayout forZone) {
        if (!zoneStates[PlayFiController.getInstance().getZoneId(forZone)].progressListeners.contains(listener)) {
            zoneStates[PlayFiController.getInstance().getZoneId(forZone)].progressListeners.add(listener);
        }
    }

    /**
     * Unregister for playback events for a specific zone
     *
     * @param listener listener to remove
     * @param forZone  the zone
     */
    synchronized void removeProgressListener(ProgressListener listener, ZoneLayout forZone) {
        zoneStates[PlayFiController.getInstance().getZoneId(forZone)].progressListeners.remove(listener);
    }

    /**
     * Same duplicate rule as addTrackListener.
     */
    synchronized void addBufferListener(ArtworkListener listener,
                                        ZoneLayout forZone) {
        if (!zoneStates[PlayFiController.getInstance().getZoneId(forZone)].artworkListeners.contains(listener)) {
            zoneStates[PlayFiController.getInstance().getZoneId(forZone)].artworkListeners.add(listener);
        }
    }

    /**
     * Unregister for playback events for a specific zone
     *
     * @param listener listener to remove
     * @param forZone  the zone
     */
    synchronized void removeBufferListener(ArtworkListener listener,
                                           ZoneLayout forZone) {
        zoneStates[PlayFiController.getInstance().getZoneId(forZone)].artworkListeners.remove(listener);
    }

    /**
     * Same duplicate rule as addTrackListener.
     */
    synchronized void addErrorListener(ErrorListener listener,
                                       ZoneLayout forZone) {
        if (!zoneStates[PlayFiController.getInstance().getZoneId(forZone)].errorListeners.contains(listener)) {
            zoneStates[PlayFiController.getInstance().getZoneId(forZone)].errorListeners.add(listener);
        }
    }

    /**
     * Unregister for playback events for a specific zone
     *
     * @param listener listener to remove
     * @param forZone  the zone
     */
    synchronized void removeErrorListener(ErrorListener listener,
                                          ZoneLayout forZone) {
        zoneStates[PlayFiController.getInstance().getZoneId(forZone)].errorListeners.remove(listener);
    }

    /**
     * Look up the album of the zone's current item in the media store
     */
    String getAlbumTitle(ZoneLayout forZone) {
        String album = null;
        final int index = PlayFiController.getInstance().getZoneId(forZone);

        if (null != zoneStates[index].currentTrack) {
            final String albumId = zoneStates[index].currentTrack.getAlbumId();
            if (null != albumId) {
                Cursor albumCursor = context
                        .getContentResolver()
                        .query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                AlbumColumns.albumColumns,
                                "_id=?", new String[]{albumId}, null);
                if (null != albumCursor) {
                    albumCursor.moveToFirst();
                    if (!albumCursor.isAfterLast()) {
                        // Index 4 is the fifth column of AlbumColumns.albumColumns, so the order
                        // of that projection must be kept. A null item, a null album id, a null
                        // cursor or no matching row all give null.
                        album = albumCursor.getString(4);
                    }
                    albumCursor.close();
                }
            }
        }
        return album;
    }

    /**
     * Same media store lookup as getAlbumTitle, but for the zone's fallback item.
     */
    String getAlbumTitleFallback(ZoneLayout forZone) {
        String album = null;
        final int index = PlayFiController.getInstance().getZoneId(forZone);

        if (null != zoneStates[index].lastTrack) {
            // Check for album title
            final String albumId = zoneStates[index].lastTrack.getAlbumId();
            if (null != albumId) {
                Cursor albumCursor = context
                        .getContentResolver()
                        .query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                AlbumColumns.albumColumns,
                                "_id=?", new String[]{albumId}, null);
                if (null != albumCursor) {
                    albumCursor.moveToFirst();
                    if (!albumCursor.isAfterLast()) {
                        album = albumCursor.getString(4);
                    }
                    albumCursor.close();
                }
            }
        }
        return album;
    }

    /**
     * Set album art.
     *
     * @param art        the default sized album art, or null if not found
     * @param smallArt   the small album art, or null if not found
     * @param artUrnlArt the album art URL
     * @param forZone    the zone
     */
    synchronized void setAlbumArt(Bitmap art, Bitmap smallArt, String artUrnlArt,
                                  ZoneLayout forZone) {
        // Replaces both art sizes and the URL under this object's lock. The outgoing full-size art
        // is kept as previousAlbumArt.
        boolean notify = false;
        final int index = PlayFiController.getInstance().getZoneId(forZone);

        // This is read before the fields are overwritten, because the new values would hide
        // whether art was set.
        final boolean hadArt = null != zoneStates[index].albumArt || null != zoneStates[index].smallAlbumArt;
        zoneStates[index].previousAlbumArt = zoneStates[index].albumArt;
        zoneStates[index].albumArt = art;
        zoneStates[index].albumArtUrl = artUrnlArt;
        zoneStates[index].smallAlbumArt = smallArt;
        if (hadArt) {
            System.gc();
        }

        // Listeners get notify=true, and the player update runs first, only while the zone is
        // playing or paused with a current song.
        if ((isPlaying(forZone) || isSystemStatePaused(forZone))
                && null != this.getCurrentSong(forZone)) {
            onPlayerUpdate(forZone);
            notify = true;
        }
        notifyArtwork(art, forZone, notify);
    }

    /**
     * Scales art so its longer side is displaySize and the shorter side keeps the aspect ratio. At
     * density 2.0 the four sources listed get 128*2+0.5 = 256.5, truncated to 256 px. All other
     * sources get 64*2+0.5 = 128.5, truncated to 128 px.
     */
    private void scaleAlbumArt(Bitmap art, String artUrl, ZoneLayout forZone) {
        if (null != art) {
            final float mDensity = context.getResources().getDisplayMetrics().density;
            int displaySize;
            if (getAudioContentSource(forZone) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO
                    || getAudioContentSource(forZone) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK
                    || getAudioContentSource(forZone) == PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO
                    || getAudioContentSource(forZone) == PlayerTypes.MusicService.IHEARTRADIO_PLAYLIST) {
                displaySize = (int) (128 * mDensity + 0.5f);
            } else {
                displaySize = (int) (64 * mDensity + 0.5f);
            }

            // if our album art is not a square, make it one
            int dstWidth;
            int dstHeight;
            // The result is not square: a 400x200 image at displaySize 128 becomes 128x64.
            if (art.getWidth() != art.getHeight()) {
                if (art.getWidth() > art.getHeight()) {
                    dstWidth = displaySize;
                    dstHeight = (int) ((float) art.getHeight()
                            / (float) art.getWidth() * displaySize);
                } else {
                    dstHeight = displaySize;
                    dstWidth = (int) ((float) art.getWidth() / (float) art.getHeight()
                            * displaySize);
                }
            } else {
                dstWidth = displaySize;
                dstHeight = displaySize;
            }

            Bitmap artSmall = Bitmap.createScaledBitmap(art, dstWidth, dstHeight, true);
            setAlbumArt(art, artSmall, artUrl, forZone);
        } else {
            // Null art clears the full-size art, the small art and the URL together.
            setAlbumArt(null, null, null, forZone);
        }
    }

    Bitmap getAlbumArt(boolean small, ZoneLayout forZone) {
        final int index = PlayFiController.getInstance().getZoneId(forZone);
        return small ? zoneStates[index].smallAlbumArt : zoneStates[index].albumArt;
    }

    String getAlbumArtUrl(ZoneLayout forZone) {
        final int index = PlayFiController.getInstance().getZoneId(forZone);
        return zoneStates[index].albumArtUrl;
    }

    Bitmap getPreviousAlbumArt(ZoneLayout forZone) {
        final int index = PlayFiController.getInstance().getZoneId(forZone);
        return zoneStates[index].previousAlbumArt;
    }

    int getMaxRetries() {
        return maxRetries;
    }

    int getStartOffset() {
        return startOffset;
    }

    int getBufferLimit() {
        return bufferLimit;
    }

    /*
     * Retrieve player class
     */
    Class<?> getPlayerClass() {
        return playerClass;
    }

    int getMaxVolume() {
        return maxVolume;
    }

    /**
     * Stores the tuning values exactly as given, with no range checks. It must run before the
     * per-source getters: getBitrateFor dereferences rateOverrides, so xRateOverrides must not be
     * null.
     */
    void initialize(int xStandardSampleRate, int xBitrate, Map<PlayerTypes.MusicService, Integer> xRateOverrides,
                    int xLiveBufferLimit, int xStationBufferLimit, int xAsyncLimit,
                    int xDefaultBufferFillTime, int xDefaultSeekOffset, int xRetryLimit, int xProgressBarId,
                    int xTimeTextId, int xDurationTextId, int xReadTimeoutMs, int xErrorTextId,
                    int xPlaylistBufferFillTime, int xChunkSize, int xErrorRecoveryLimit, int xBufferOffset,
                    int xDefaultBufferOffset, int xConnectTimeout, int xLiveRadioBufferFillTime,
                    int xLiveRadioSeekOffset, int xStationBufferFillTime, int xStationSeekOffset,
                    int xStationChunkOffset, int xStationReadOffset, int xCustomTalkOffset,
                    int xCustomRadioOffset, int xPlaylistOffset, int xPlaylistSeekOffset,
                    int xPodcastBufferFillTime, int xPodcastSeekOffset, int xPodcastBufferOffset,
                    int xPlaylistReadOffset) {
        defaultSampleRate = xStandardSampleRate;
        defaultBitrate = xBitrate;
        rateOverrides = xRateOverrides;
        liveBufferLimit = xLiveBufferLimit;
        stationBufferLimit = xStationBufferLimit;
        asyncLimit = xAsyncLimit;
        defaultBufferFillTime = xDefaultBufferFillTime;
        defaultSeekOffset = xDefaultSeekOffset;
        retryLimit = xRetryLimit;
        progressBarId = xProgressBarId;
        timeTextId = xTimeTextId;
        durationTextId = xDurationTextId;
        readTimeoutMs = xReadTimeoutMs;
        errorTextId = xErrorTextId;
        playlistBufferFillTime = xPlaylistBufferFillTime;
        chunkSize = xChunkSize;
        errorRecoveryLimit = xErrorRecoveryLimit;
        bufferOffset = xBufferOffset;
        defaultBufferOffset = xDefaultBufferOffset;
        connectTimeout = xConnectTimeout;
        liveRadioBufferFillTime = xLiveRadioBufferFillTime;
        liveRadioSeekOffset = xLiveRadioSeekOffset;
        stationBufferFillTime = xStationBufferFillTime;
        stationSeekOffset = xStationSeekOffset;
        stationChunkOffset = xStationChunkOffset;
        stationReadOffset = xStationReadOffset;
        customTalkOffset = xCustomTalkOffset;
        customRadioOffset = xCustomRadioOffset;
        playlistOffset = xPlaylistOffset;
        playlistSeekOffset = xPlaylistSeekOffset;
        podcastBufferFillTime = xPodcastBufferFillTime;
        podcastSeekOffset = xPodcastSeekOffset;
        podcastBufferOffset = xPodcastBufferOffset;
        playlistReadOffset = xPlaylistReadOffset;
    }

    private int getDefaultSampleRate() {
        return defaultSampleRate;
    }

    /**
     * A source with an entry in the override map uses that value, even 0. Every other source falls
     * back to defaultBitrate.
     */
    private int getBitrateFor(PlayerTypes.MusicService forSource) {
        Integer override = rateOverrides.get(forSource);
        return null != override ? override : defaultBitrate;
    }

    /**
     * Only the two station sources and the four live stream sources get a configured limit. Every
     * other source gets back the initial value.
     */
    private int getBufferLimitFor(PlayerTypes.MusicService forSource) {
        int bufferLimitMs = -666;
        switch (forSource) {
            case VTUNER_RADIO:
            case TUNEIN_STATION:
                bufferLimitMs = stationBufferLimit;
                break;
            case IHEARTRADIO_CUSTOM_RADIO:
            case IHEARTRADIO_CUSTOM_TALK:
            case IHEARTRADIO_LIVE_RADIO:
            case IHEARTRADIO_PLAYLIST:
                bufferLimitMs = liveBufferLimit;
                break;
            default:
        }
        return bufferLimitMs;
    }

    private int getAsyncLimit() {
        return asyncLimit;
    }

    /**
     * Podcast and talk sources use podcastBufferFillTime, live radio uses its own value, and the
     * rest use defaultBufferFillTime.
     */
    private int getBufferFillTimeFor(PlayerTypes.MusicService forSource) {
        int fillTime = defaultBufferFillTime;
        switch (forSource) {
            case VTUNER_PODCAST:
            case IHEARTRADIO_CUSTOM_TALK:
            case TUNEIN_PODCAST:
                fillTime = podcastBufferFillTime;
                break;
            case IHEARTRADIO_LIVE_RADIO:
                fillTime = liveRadioBufferFillTime;
                break;
            default:
        }
        return fillTime;
    }

    /**
     * Podcast sources and live radio have their own seek offsets. Every other source, including
     * talk, uses defaultSeekOffset.
     */
    private int getSeekOffsetFor(PlayerTypes.MusicService forSource) {
        int offset = defaultSeekOffset;
        switch (forSource) {
            case VTUNER_PODCAST:
            case TUNEIN_PODCAST:
                offset = podcastSeekOffset;
                break;
            case IHEARTRADIO_LIVE_RADIO:
                offset = liveRadioSeekOffset;
                break;
            default:
        }
        return offset;
    }

    /**
     * Station sources and live radio share stationBufferFillTime; every other source uses
     * playlistBufferFillTime.
     */
    private int getStationBufferFillTimeFor(PlayerTypes.MusicService forSource) {
        int bufferTime = playlistBufferFillTime;
        switch (forSource) {
            case VTUNER_RADIO:
            case IHEARTRADIO_LIVE_RADIO:
            case TUNEIN_STATION:
                bufferTime = stationBufferFillTime;
                break;
            default:
        }
        return bufferTime;
    }

    /**
     * Every source, live radio included, gets errorRecoveryLimit.
     */
    private int getRecoveryLimitFor(PlayerTypes.MusicService forSource) {
        int managerLimit = errorRecoveryLimit;
        switch (forSource) {
            case IHEARTRADIO_LIVE_RADIO:
                managerLimit = errorRecoveryLimit;
                break;
            default:
        }
        return managerLimit;
    }

    /**
     * Podcast and talk sources get podcastBufferOffset; every other source gets
     * defaultBufferOffset.
     */
    private int getBufferOffsetFor(PlayerTypes.MusicService forSource) {
        int offset = defaultBufferOffset;
        switch (forSource) {
            case VTUNER_PODCAST:
            case IHEARTRADIO_CUSTOM_TALK:
            case TUNEIN_PODCAST:
                offset = podcastBufferOffset;
                break;
            case IHEARTRADIO_LIVE_RADIO:
                offset = defaultBufferOffset;
                break;
            default:
        }
        return offset;
    }

    /**
     * Podcast sources use playlistReadOffset. Every other source, including iHeartRadio live
     * radio, gets connectTimeout.
     */
    private int getPreviousDisabledIconId(PlayerTypes.MusicService audioContentSource) {
        int previousDisabledIcon = connectTimeout;
        switch (audioContentSource) {
            case VTUNER_PODCAST:
            case TUNEIN_PODCAST:
                previousDisabledIcon = playlistReadOffset;
                break;
            case IHEARTRADIO_LIVE_RADIO:
                previousDisabledIcon = connectTimeout;
                break;
        }
        return previousDisabledIcon;
    }

    /**
     * Runs only for a configured player. The Intent is created once and reused by both start and
     * stop.
     */
    private synchronized void startStreamingService() {
        if (isPlayerConfigured()) {
            if (alarmIntent2 == null) {
                alarmIntent2 = new Intent(context, StreamingService.class);
            }
            context.startService(alarmIntent2);
        }
    }

    /**
     * Without a context nothing is stopped.
     */
    private synchronized void stopStreamingService() {
        if (context != null) {
            if (isPlayerConfigured()) {
                if (alarmIntent2 == null) {
                    alarmIntent2 = new Intent(context, StreamingService.class);
                }
                context.stopService(alarmIntent2);
            }
        }
    }

    /**
     * Returns the last {@link Notification} built by the {@link PlayerSingleton},
     * or <code>null</code> if none was built.
     *
     * @return The solrovia {@link Notification}
     */
    Notification getNotification() {
        return this.notification;
    }

    public void setMuted(boolean muted) {
        if (currentZone != null) {
            final int index = PlayFiController.getInstance().getZoneId(currentZone);
            if (!(zoneStates[index].recorder == null)) {
                zoneStates[index].recorder.setRepeat(muted);
            }
        }
    }

    /**
     * Hides the notification for the future.
     */
    void suppressNotification() {
        notificationSuppressed = true;
    }

    /**
     * Allow the notification to be displayed for the future, undoing the results of a previous
     * call to {@link #suppressNotification()}.
     */
    void allowNotification() {
        notificationSuppressed = false;
    }

    ZoneLayout getCurrentItem() {
        return currentZone;
    }

    /**
     * Sets the current item in the service. This will result in posting a notification, starting
     * StreamingService and starting the media session.
     *
     * @param item {@link ZoneLayout} for the selected PlayFi zone
     */
    void setCurrentItem(ZoneLayout item) {
        // Does nothing without a context. currentZone is stored first because the notification and
        // the posted session start both read it.
        if (context != null) {
            currentZone = item;
            postMediaNotification(currentZone);
            startStreamingService();
            scheduleMediaSessionStart();
        }
    }

    /**
     * Stops StreamingService and the media session.
     */
    void stopNotificationSession() {
        if (context != null) {
            stopStreamingService();
            scheduleMediaSessionStop();
        }
    }

    protected void onPlayerUpdate(final ZoneLayout zone) {
        // Identity comparison: updates for any other zone object are ignored.
        if (currentZone == zone) {
            postMediaNotification(zone);

            Intent solroviaKeplerCallbackIntent = new Intent(context.getPackageName() + " solrovia.intent.action.PLAYFI_NOTIFICATION_UPDATE");
            context.sendBroadcast(solroviaKeplerCallbackIntent);
        }
    }

    /**
     * Posts the ongoing notification and returns true only when it was posted.
     */
    boolean showNotification(String overrideNotificationApplicationTitle) {

        if (!notificationsEnabled) {
            return false;
        }
        // -1 marks an unset value. All three ids must be set, plus either a non-empty override
        // title or closeResId. An empty override falls back to the closeResId string.
        if (pendingCount != -1 && retryCount != -1 && errorCount != -1 && (!TextUtils.isEmpty(overrideNotificationApplicationTitle) || closeResId != -1)) {
            if (playerClass != null) {
                postOngoingNotification(TextUtils.isEmpty(overrideNotificationApplicationTitle) ? context.getResources().getString(closeResId) : overrideNotificationApplicationTitle);
                return true;
            }
        }
        return false;
    }

    private void postOngoingNotification(String senderAppName) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setOngoing(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(getDefaultSampleRate());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        Intent intent = new Intent(context, getPlayerClass());
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_CANCEL_CURRENT cancels an earlier PendingIntent for the same intent, so only the
        // latest tap target is live.
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Get custom layout.
        RemoteViews content;
        if (PlayFiController.getInstance().isConnectorEnabled()) {
            content = new RemoteViews(context.getPackageName(), getBufferLimit());
        } else {
            content = new RemoteViews(context.getPackageName(), getMaxRetries());
        }
        content.setTextViewText(getStartOffset(), senderAppName);
        content.setTextColor(getStartOffset(), textColor);
        Resources resources = context.getResources();
        // Views and drawables are looked up by name in the app's package. getIdentifier returns 0
        // when a name is absent.
        int appIconViewId = resources.getIdentifier("launcherImageView", "id", context.getPackageName());
        int appIconResId = resources.getIdentifier("ic_launcher", "drawable", context.getPackageName());
        content.setImageViewResource(appIconViewId, appIconResId);

        notification = builder.build();
        // contentView is set after build, so this custom layout replaces the one the builder made.
        notification.contentView = content;
        notification.contentIntent = pending;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // ID 109901 is shared with the media notification, so posting one replaces the other.
        manager.notify(109901, notification);
    }

    void setMediaSessionEnabled(boolean enabled) {
        mediaSessionEnabled = enabled;
        // The setting is forwarded to the controller as well as kept here.
        PlayFiController.getInstance().setMediaSessionEnabled(enabled);
    }

    void setPositionInfo(boolean debounceEnabled, long debounceIntervalMs) {
        this.debounceEnabled = debounceEnabled;
        this.debounceIntervalMs = debounceIntervalMs;
    }

    private void scheduleMediaSessionStart() {
        if (mediaSessionEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !PlayFiController.getInstance().isConnectorEnabled()) {
            // The start is posted so session work runs on the handler's thread in the order
            // requested. Stop uses the same conditions, so the two stay paired.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startMediaSessionNow();
                }
            });
        }
    }

    private void scheduleMediaSessionStop() {
        if (mediaSessionEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !PlayFiController.getInstance().isConnectorEnabled()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    stopMediaSessionNow();
                }
            });
        }
    }

    private void stopMediaSessionNow() {
        PlayerLog.info("MediaSession", "stopMediaSessionInternal()");
        if (mediaSession != null) {
            // The listener is removed before release so volume events stop reaching a released
            // session. Setting the field to null makes a repeated stop do nothing.
            PlayFiController.getInstance().removeVolumeListener(playbackController);
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
    }

    /**
     * Absolute volume provider with range 0..100 for the current zone. It casts to the platform
     * VolumeProvider, which needs Lollipop; the only path here passes the Lollipop check in
     * scheduleMediaSessionStart.
     */
    @SuppressLint("NewApi")
    private VolumeProviderCompat createVolumeProvider(final PlayFiController controller) {

        final int initialVolume = controller.getVolumeLevel(currentZone);
        int safeInitialVolume = initialVolume;
        // The controller's 255 is mapped to 0 so the provider never starts outside its 0..100
        // range.
        if (initialVolume == 255) {
            safeInitialVolume = 0;
        }
        return new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, 100, safeInitialVolume) {

            @Override
            public void onSetVolumeTo(int volume) {
                //Update the volume in the zone
                ((VolumeProvider) getVolumeProvider()).setCurrentVolume(volume);
                controller.setGlobalVolume(volume, currentZone);
            }

            @Override
            public void onAdjustVolume(int direction) {
                // Each raise or lower moves one step, clamped to 0..100, so raising at 100 stays
                // at 100. Other directions leave the volume untouched.
                int delta = 0;
                // Only raising and lowering change the volume.
                boolean adjust = false;
                switch (direction) {
                    case AudioManager.ADJUST_LOWER:
                        delta = -1;
                        adjust = true;
                        break;
                    case AudioManager.ADJUST_RAISE:
                        delta = 1;
                        adjust = true;
                        break;
                }
                if (adjust) {

                    final int oldVolume = ((VolumeProvider) getVolumeProvider()).getCurrentVolume();
                    int newVolume = oldVolume + delta;
                    if (newVolume < 0) {
                        newVolume = 0;
                    } else if (newVolume > 100) {
                        newVolume = 100;
                    }

                    controller.setGlobalVolume(newVolume, currentZone);

                    // The provider is set from the zone volume read back after the change, not
                    // from newVolume, so it shows what the controller holds. Here too 255 becomes
                    // 0.
                    final int latestVolume = controller.getVolumeLevel(currentZone);
                    int eventualVolume = latestVolume;
                    if (latestVolume == 255) {
                        eventualVolume = 0;
                    }
                    ((VolumeProvider) getVolumeProvider()).setCurrentVolume(eventualVolume);
                }
            }
        };
    }

    @SuppressLint("NewApi")
    private void startMediaSessionNow() {
        PlayerLog.info("MediaSession", "startMediaSessionInternal()");
        final PlayFiController controller = PlayFiController.getInstance();
        // Releasing any earlier session first keeps one session and one controller listener alive.
        // Without this, each start would add another listener.
        stopMediaSessionNow();

        ComponentName mediaButtonEventReceiver = new ComponentName(context.getPackageName(), MediaButtonEventReceiver.class.getName());
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaButtonEventReceiver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mediaButtonIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }
        PendingIntent mediaButtonPendingIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, 0);

        mediaSession = new MediaSessionCompat(context, "PlayFi - Media Session [" + currentZone + "]", mediaButtonEventReceiver, mediaButtonPendingIntent);

        final VolumeProviderCompat volumeProvider = createVolumeProvider(controller);
        mediaSession.setPlaybackToRemote(volumeProvider);
        playbackController = new ControllerListener2() {
            @Override
            public void onControllerEvent(ControllerEvent event, String identification, ZoneLayout item) {
                // Zones are compared by identity, so only events for the exact current ZoneLayout
                // object update the session volume.
                if (item == currentZone) {
                    switch (event) {
                        case VOLUME_REQUEST_SENT:
                        case MANUAL_VOLUME_CHANGE:
                            // Tell media session
                            final int zoneVolume = controller.getVolumeLevel(currentZone);
                            int sessionVolume = zoneVolume;
                            if (zoneVolume == 255) {
                                sessionVolume = 0;
                            }
                            ((VolumeProvider) volumeProvider.getVolumeProvider()).setCurrentVolume(sessionVolume);
                            break;
                    }
                }
            }
        };

        controller.addVolumeListener(playbackController);

        // Play and pause send the same play/pause broadcast, so the receiver has to toggle rather
        // than tell them apart. The callbacks run on the handler's thread.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                PlayerLog.info("MediaSession", "onPlay()");
                super.onPlay();
                Intent solroviaKeplerPlayPauseCallbackIntent = new Intent(context.getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_PLAYPAUSE_BUTTON");
                context.sendBroadcast(solroviaKeplerPlayPauseCallbackIntent);
            }

            @Override
            public void onPause() {
                PlayerLog.info("MediaSession", "onPause()");
                super.onPause();
                Intent solroviaKeplerPlayPauseCallbackIntent = new Intent(context.getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_PLAYPAUSE_BUTTON");
                context.sendBroadcast(solroviaKeplerPlayPauseCallbackIntent);
            }

            @Override
            public void onSkipToNext() {
                PlayerLog.info("MediaSession", "onSkipToNext()");
                super.onSkipToNext();
                Intent solroviaKeplerNextCallbackIntent = new Intent(context.getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_NEXT_BUTTON");
                context.sendBroadcast(solroviaKeplerNextCallbackIntent);
            }

            @Override
            public void onSkipToPrevious() {
                PlayerLog.info("MediaSession", "onSkipToPrevious()");
                super.onSkipToPrevious();
                Intent solroviaKeplerPreviousCallbackIntent = new Intent(context.getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_PREVIOUS_BUTTON");
                context.sendBroadcast(solroviaKeplerPreviousCallbackIntent);
            }

        }, handler);

        // Metadata and playback state are filled in before the session is made active.
        updateMediaSession(currentZone);

        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
        mediaSession.setActive(true);
    }

    private void updateMediaSession(ZoneLayout updateZone) {
        PlayerLog.debug("MediaSession", "updateMediaSession - " + updateZone);

        if (mediaSession != null) {
            final MediaItem mediaItem = getCurrentSong(updateZone);
            Bitmap albumArt = getAlbumArt(false, updateZone);

            MediaMetadataCompat.Builder metaDataBuilder = new MediaMetadataCompat.Builder();
            if (albumArt != null) {
                metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);
            }
            if (mediaItem != null) {
                final String songName = mediaItem.getSongName();
                if (songName != null) {
                    metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, songName);
                }
                final String albumName = mediaItem.getAlbumName();
                if (albumName != null) {
                    metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, albumName);
                }
                final String artistName = mediaItem.getArtistName();
                if (artistName != null) {
                    metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName);
                }
            }
            mediaSession.setMetadata(metaDataBuilder.build());

            PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();
            PlayerTypes.MusicService contentSource = getAudioContentSource(updateZone);
            long capabilities = 0L;
            // vTuner radio and podcast and SiriusXM sources offer no play, pause or next to the
            // session. Only local and DLNA media offer previous.
            if (contentSource != PlayerTypes.MusicService.VTUNER_RADIO && contentSource != PlayerTypes.MusicService.VTUNER_PODCAST
                    && contentSource != PlayerTypes.MusicService.SIRIUSXM_EPISODE
                    && contentSource != PlayerTypes.MusicService.SIRIUSXM_RADIO) {
                capabilities = capabilities | PlaybackStateCompat.ACTION_PLAY;
                capabilities = capabilities | PlaybackStateCompat.ACTION_PAUSE;
                capabilities = capabilities | PlaybackStateCompat.ACTION_PLAY_PAUSE;
            }
            if (contentSource == PlayerTypes.MusicService.LOCAL_MEDIA || contentSource == PlayerTypes.MusicService.DLNA_MEDIA ) {
                capabilities = capabilities | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
            }
            if (contentSource != PlayerTypes.MusicService.VTUNER_RADIO && contentSource != PlayerTypes.MusicService.VTUNER_PODCAST
                    && contentSource != PlayerTypes.MusicService.SIRIUSXM_EPISODE
                    && contentSource != PlayerTypes.MusicService.SIRIUSXM_RADIO) {
                capabilities = capabilities | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
            }
            playbackStateBuilder.setActions(capabilities);

            if (isSystemStatePaused(updateZone)) {
                // Position is always reported as 0; only the paused or playing state and the speed
                // carry information.
                playbackStateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, 0L, 0.0f);
            } else {
                playbackStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, 0L, 1.0f);
            }

            mediaSession.setPlaybackState(playbackStateBuilder.build());
        }
    }

    /**
     * Builds the media-style {@link NotificationCompat} for the given zone and posts it.
     *
     * @param zone the zone whose playback is shown
     */
    @SuppressLint("NewApi")
    private void postMediaNotification(ZoneLayout zone) {

        // When suppressed or disabled, nothing is posted and the media session is not updated.
        if (notificationSuppressed) {
            return;
        }
        if (!notificationsEnabled) {
            return;
        }

        // Opens DummyNotificationActivity when the notification is tapped
        Intent dummyNotificationIntent = new Intent(context, DummyNotificationActivity.class);
        dummyNotificationIntent.setFlags(905969664);
        PendingIntent dummyNotificationPendingIntent = PendingIntent.getActivity(context, 0, dummyNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Intent to resolve the notification being dismissed
        Intent dismissIntent = new Intent(context.getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_CLOSE_BUTTON");
        // The same close broadcast serves as the delete intent and as the close button.
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, 0, dismissIntent, 0);

        NotificationCompat.MediaStyle mediaStyle = new NotificationCompat.MediaStyle();
        final PlayerTypes.MusicService contentSource = getAudioContentSource(zone);
        int artDrawable = artResId;

        MediaItem meta = getCurrentSong(zone);
        Bitmap albumArt = getAlbumArt(true, zone);

        // Without metadata nothing is posted, so any earlier notification stays as it was.
        if (meta == null) {
            PlayerLog.error("sdk.singleton", "Error in buildNotification - MetaData was NULL!!!");
        }
        else {
            NotificationCompat.Builder builder = (NotificationCompat.Builder) new NotificationCompat.Builder(context)
                    .setSmallIcon(getDefaultSampleRate())
                    .setContentIntent(dummyNotificationPendingIntent)
                    .setContentTitle(meta.getSongName())
                    .setContentText(meta.getArtistName())
                    .setSubText(meta.getAlbumName())
                    .setDeleteIntent(dismissPendingIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setShowWhen(false)
                    .setOngoing(true);

            // If THERE is album art
            if (albumArt != null) {
                // Radio station art is centered on a square of the source's color;
                // other art is drawn over the source's color up to Android M.
                int colorResId = this.getBufferLimitFor(contentSource);
                if (contentSource == PlayerTypes.MusicService.TUNEIN_STATION
                        || contentSource == PlayerTypes.MusicService.VTUNER_RADIO) {
                    // Forcibly make the art square by "centering" the content on a square colored background

                    int backgroundDimension = Math.max(albumArt.getWidth(), albumArt.getHeight());
                    // Create blank bitmap of equal width and height
                    Bitmap backgroundSquare = Bitmap.createBitmap(backgroundDimension, backgroundDimension, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(backgroundSquare);
                    int centeredBackgroundColor = ContextCompat.getColor(context, colorResId);
                    canvas.drawColor(centeredBackgroundColor);

                    // Set the album art in the center
                    canvas.drawBitmap(albumArt,
                            (backgroundDimension - albumArt.getWidth()) / 2, (backgroundDimension - albumArt.getHeight()) / 2,
                            null);

                    albumArt = backgroundSquare;
                }
                // Try using the "recolored" version
                else if (colorResId != -666 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    int colorID = ContextCompat.getColor(context, colorResId);
                    Bitmap mutableBitmap = Bitmap.createBitmap(albumArt.getWidth(), albumArt.getHeight(), Bitmap.Config.ARGB_8888);
                    mutableBitmap.eraseColor(colorID);
                    Canvas canvas = new Canvas(mutableBitmap);
                    canvas.drawBitmap(albumArt, 0f, 0f, null);
                    albumArt = mutableBitmap;
                }

                builder.setLargeIcon(albumArt);
            } else {
                // No album art: use the source's default art
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), artDrawable);
                builder.setLargeIcon(bitmap);
            }

            // add controls depending on state of mode of operation
            Channel channel = findStateForZone(zone);
            // actionCount is the index the next added action will get, so it must be raised for
            // every addAction, in the order the actions are added, including disabled buttons.
            int actionCount = 0;
            List<Integer> actions = new ArrayList<>(3);
            if (channel != null && channel.isPreviousEnabled()) {
                actionCount++;
                // When the zone can't play, the button is still shown with a disabled icon and the
                // empty action, which keeps the action indices stable.
                if (canPlayZone(zone)) {
                    Intent intent = new Intent(context.getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_PREVIOUS_BUTTON");
                    final PendingIntent previousPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                    int previousIconId = getBufferOffsetFor(contentSource);
                    builder.addAction(new NotificationCompat.Action.Builder(previousIconId, "action_previous", previousPendingIntent).build());
                } else {
                    Intent intent = new Intent(context.getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_EMPTY_BUTTON");
                    final PendingIntent emptyPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                    int disabledPreviousIconId = getPreviousDisabledIconId(contentSource);
                    builder.addAction(new NotificationCompat.Action.Builder(disabledPreviousIconId, "action_previous_disabled", emptyPendingIntent).build());
                }
            }
            if (channel != null && channel.isPlayEnabled()) {
                if (actions.size() < 2) {
                    actions.add(actionCount);
                }
                actionCount++;
                if (isPlaying(zone)) {
                    Intent intent = new Intent(context.getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_PLAYPAUSE_BUTTON");
                    final PendingIntent pausePendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                    int pauseIconId = getStationBufferFillTimeFor(contentSource);
                    builder.addAction(new NotificationCompat.Action.Builder(pauseIconId, "action_pause", pausePendingIntent).build());
                } else {
                    Intent intent = new Intent(context.getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_PLAYPAUSE_BUTTON");
                    final PendingIntent playPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                    int playIconId = getRecoveryLimitFor(contentSource);
                    builder.addAction(new NotificationCompat.Action.Builder(playIconId, "action_play", playPendingIntent).build());
                }
            }
            if (channel != null && channel.isNextEnabled()) {
                if (actions.size() < 2) {
                    actions.add(actionCount);
                }
                actionCount++;
                if (canStopForZone(zone, true)) {
                    Intent intent = new Intent(context.getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_NEXT_BUTTON");
                    final PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                    int nextIconId = getBufferFillTimeFor(contentSource);
                    builder.addAction(new NotificationCompat.Action.Builder(nextIconId, "action_next", nextPendingIntent).build());
                } else {
                    Intent intent = new Intent(context.getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_EMPTY_BUTTON");
                    final PendingIntent emptyPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                    int disabledNextIconId = getSeekOffsetFor(contentSource);
                    builder.addAction(new NotificationCompat.Action.Builder(disabledNextIconId, "action_next_disabled", emptyPendingIntent).build());
                }
            }

            // Close is added after every other button, so its index equals the number of buttons
            // before it.
            actions.add(actionCount);
            builder.addAction(new NotificationCompat.Action.Builder(getAsyncLimit(), "action_close", dismissPendingIntent).build());

            // The compact view shows at most three actions, by their index in the order they were
            // added. Previous is never listed, play/pause and next fill at most two slots, and
            // close always takes the last slot. Example: previous, play, next, close gives indices
            // 1, 2, 3; without previous, play, next, close gives 0, 1, 2. Close is always added,
            // so the list is never empty.
            switch (actions.size()) {
                case 1:
                    mediaStyle.setShowActionsInCompactView(actions.get(0));
                    break;
                case 2:
                    mediaStyle.setShowActionsInCompactView(actions.get(0), actions.get(1));
                    break;
                case 3:
                    mediaStyle.setShowActionsInCompactView(actions.get(0), actions.get(1), actions.get(2));
                    break;
            }
            builder.setStyle(mediaStyle);

            this.notification = builder.build();
            // The session is updated for the same zone, so it shows the same song and state as the
            // notification.
            updateMediaSession(zone);

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                // This ID is shared with the ongoing notification, so each replaces the other. A
                // NullPointerException from notify is logged and not passed to the caller.
                manager.notify(109901, this.notification);
            } catch (NullPointerException e) {
                PlayerLog.logException("sdk.singleton", "Caught exception", e);
            }
        }
    }

  /**
   * Walks the inflated notification layout and picks up the colors of the "TITLE" and "TEXT" views.
   */
  private void findNotificationTextColors(ViewGroup group) {
    // Direct children are scanned for text views before any recursion, so a later match, deeper or
    // further on, overwrites an earlier one.
    int childCount = group.getChildCount();
    List<View> children = new ArrayList<>();
    for (int index = 0; index < childCount; index++) {
      children.add(group.getChildAt(index));
      if (group.getChildAt(index) instanceof TextView) {
        TextView textView = (TextView) group.getChildAt(index);
        String text = textView.getText().toString();
        // The match is on the displayed text, case-insensitive. It relies on the sentinel strings
        // set on the builder in ensureNotificationColors.
        if ("TITLE".equalsIgnoreCase(text)) {
          this.st = textView.getTextColors().getDefaultColor();
          DisplayMetrics metrics = new DisplayMetrics();
          ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        } else if ("TEXT".equalsIgnoreCase(text)) {
          this.textColor = textView.getTextColors().getDefaultColor();
          DisplayMetrics metrics = new DisplayMetrics();
          ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        }
      }
    }
    int size = children.size();
    for (int index = 0; index < size; index++) {
      if (children.get(index) instanceof ViewGroup) {
        findNotificationTextColors((ViewGroup) children.get(index));
      }
    }
  }

  private void ensureNotificationColors() {
    // Colors are read once and cached. Both fields must be non-null to skip the inflation.
    if (this.st != null && this.textColor != null) {
      return;
    }
    /** Inflate a default notification to read the system's notification text colors */
    try {
      NotificationCompat.Builder builder = (NotificationCompat.Builder)
              new NotificationCompat.Builder(context)
                      .setContentTitle("TITLE")
                      .setContentText("TEXT");

      Notification notification = builder.build();
      RemoteViews contentView = notification.contentView;

      // The notification layout is applied into a throwaway parent only to reach its text views,
      // and the views are dropped afterwards.
      LinearLayout m_free_regularnotificationLayout = new LinearLayout(context);
      View view = contentView.apply(context, m_free_regularnotificationLayout);
      PlayerSingleton.this.findNotificationTextColors((ViewGroup) view);
      m_free_regularnotificationLayout.removeAllViews();
    } catch (Exception e) {
      // On failure only the title color is set here. The null checks below fill whichever color is
      // still missing with the same fallback.
      this.st = -8355712;
    }

    if (this.st == null) {
      this.st = -8355712;
    }
    if (this.textColor == null) {
      this.textColor = -8355712;
    }
  }

  /**
   * Asks the handler of the zone's current media source whether it allows stopping.
   * 
   * @param zoneEnum
   *          ZoneLayout object specifying the zone
   * @return true if no handler is set for the source or the handler allows it. boolean
   */
  boolean canStopForZone(ZoneLayout zoneEnum, boolean isStop) {

    int zoneId = PlayFiController.getInstance().getZoneId(zoneEnum);

    boolean returnValue = true;

    // The source must not be null; switching on a null enum throws NullPointerException.
    PlayerTypes.MusicService sourceId = getAudioContentSource(zoneEnum);
    PlaybackListener2 playbackItem = null;
    switch (sourceId) {
      case PANDORA_MEDIA:
        playbackItem = this.zoneStates[zoneId].sourceListener;
        break;
      case VTUNER_PODCAST:
        playbackItem = this.zoneStates[zoneId].eventListener;
        break;
      case DEEZER_TRACK:
      case DEEZER_ARTIST:
      case DEEZER_RADIO:
      case DEEZER_USER:
        playbackItem = this.zoneStates[zoneId].servicePlayerAlt;
        break;
      case RHAPSODY_TRACK:
      case RHAPSODY_RADIO:
        playbackItem = this.zoneStates[zoneId].sessionCallback;
        break;
      case IHEARTRADIO_CUSTOM_RADIO:
      case IHEARTRADIO_CUSTOM_TALK:
      case IHEARTRADIO_LIVE_RADIO:
      case IHEARTRADIO_PLAYLIST:
        playbackItem = this.zoneStates[zoneId].serviceCallback;
        break;
      case TIDAL_MEDIA:
        playbackItem = this.zoneStates[zoneId].eventHandler;
        break;
      case AMAZON_TRACK:
        playbackItem = this.zoneStates[zoneId].progressCallback;
        break;
      case JUKE_TRACK:
      case JUKE_RADIO:
        playbackItem = this.zoneStates[zoneId].servicePlayerExt;
        break;
      case QOBUZ_TRACK:
        playbackItem = this.zoneStates[zoneId].servicePlayer;
        break;
      case TUNEIN_PODCAST:
        playbackItem = this.zoneStates[zoneId].metadataPlayer;
        break;
      case TUNEIN_STATION:
        playbackItem = this.zoneStates[zoneId].metadataPlayer;
        break;
      case EXTERNAL_STREAMING_MEDIA:
        playbackItem = this.zoneStates[zoneId].externalPlayer;
        break;
      default:
        break;
    }
    // Sources with no case above, or with no handler set for the zone, allow stopping.
    if (playbackItem != null)
      returnValue = playbackItem.onStateChanged(sourceId, isStop, zoneEnum);

    return returnValue;
  }
  
  boolean canPlayZone(ZoneLayout zoneEnum) {
    int zoneId = PlayFiController.getInstance().getZoneId(zoneEnum);

    boolean returnValue = true;

    PlayerTypes.MusicService sourceId = getAudioContentSource(zoneEnum);
    // Only the listed sources are consulted. Other sources, for example other Deezer or
    // iHeartRadio kinds and TUNEIN_STATION, always report playable.
    switch (sourceId) {
      case DEEZER_TRACK:
        if (this.zoneStates[zoneId].servicePlayerAlt != null)
          returnValue = this.zoneStates[zoneId].servicePlayerAlt.canPlay(sourceId, zoneEnum);
      break;
      case RHAPSODY_TRACK:
        if (this.zoneStates[zoneId].sessionCallback != null)
          returnValue = this.zoneStates[zoneId].sessionCallback.canPlay(PlayerTypes.MusicService.RHAPSODY_TRACK, zoneEnum);
      break;
      case RHAPSODY_RADIO:
        if (this.zoneStates[zoneId].sessionCallback != null)
          returnValue = this.zoneStates[zoneId].sessionCallback.canPlay(PlayerTypes.MusicService.RHAPSODY_RADIO, zoneEnum);
      break;
      case IHEARTRADIO_PLAYLIST:
          if (this.zoneStates[zoneId].serviceCallback != null)
            returnValue = this.zoneStates[zoneId].serviceCallback.canPlay(sourceId, zoneEnum);
      break;
      case TIDAL_MEDIA:
        if (this.zoneStates[zoneId].eventHandler != null)
          returnValue = this.zoneStates[zoneId].eventHandler.canPlay(sourceId, zoneEnum);
        break;
      case AMAZON_TRACK:
        if (this.zoneStates[zoneId].progressCallback != null)
          returnValue = this.zoneStates[zoneId].progressCallback.canPlay(PlayerTypes.MusicService.AMAZON_TRACK, zoneEnum);
      break;
      case AMAZON_RADIO:
          if (this.zoneStates[zoneId].progressCallback != null)
            returnValue = this.zoneStates[zoneId].progressCallback.canPlay(PlayerTypes.MusicService.AMAZON_RADIO, zoneEnum);
      break;
      case JUKE_TRACK:
      case JUKE_RADIO:
        if (this.zoneStates[zoneId].servicePlayerExt != null)
          returnValue = this.zoneStates[zoneId].servicePlayerExt.canPlay(sourceId, zoneEnum);
      break;
      case QOBUZ_TRACK:
          if (this.zoneStates[zoneId].servicePlayer != null)
            returnValue = this.zoneStates[zoneId].servicePlayer.canPlay(sourceId, zoneEnum);
      break;
      case TUNEIN_PODCAST:
          if (this.zoneStates[zoneId].metadataPlayer != null)
            returnValue = this.zoneStates[zoneId].metadataPlayer.canPlay(sourceId, zoneEnum);
      break;
      case EXTERNAL_STREAMING_MEDIA:
          if (this.zoneStates[zoneId].externalPlayer != null)
            returnValue = this.zoneStates[zoneId].externalPlayer.canPlay(PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA, zoneEnum);
      break;
      default:
      break;
    }
    return returnValue;
  }
  
  /**
   * Store the current zone is playing state
   * 
   * @param zoneEnum
   *          ZoneLayout object specifying the zone to set the the current zone is playing state for.
   * @param isZonePlaying
   *          A boolean value
   */
  void setZonePlaying(boolean isZonePlaying, ZoneLayout zoneEnum) {
    // Updates are resumed before the flag is stored, and only when switching to playing.
    if (isZonePlaying) {
      resumeUpdates(zoneEnum);
    }
    this.zoneStates[PlayFiController.getInstance().getZoneId(zoneEnum)].playing = isZonePlaying;
  }

  /**
   * Returns the stored playing state of the zone
   * 
   * @param zoneEnum
   *          ZoneLayout object specifying the zone to get the playing state for.
   * @return boolean representing the zone is current playing state. boolean
   */
  boolean isZonePlaying(ZoneLayout zoneEnum) {

    return this.zoneStates[PlayFiController.getInstance().getZoneId(zoneEnum)].playing;
  }

  /**
   * Sets whether in current zone the zone should be kept alive
   * 
   * @param isKeepAlive
   *          A boolean value
   * @param zoneEnum
   *          ZoneLayout object specifying the zone to set the "keep alive" state for.
   */
  void setZoneKeepAlive(boolean isKeepAlive, ZoneLayout zoneEnum) {

    int zoneId = PlayFiController.getInstance().getZoneId(zoneEnum);
    // Disabling zeroes both the time and the retry count; enabling resets both to their starting
    // values.
    if (isKeepAlive) {
      this.zoneStates[zoneId].keepAliveTime = 184;
      this.zoneStates[zoneId].keepAliveRetries = 5;
    }
    else {
      this.zoneStates[zoneId].keepAliveTime = 0;
      this.zoneStates[zoneId].keepAliveRetries = 0;
    }
  }

  /**
   * Mark that the PlayFi state changed and should be re-fetched.
   */
  void markStatePending() {
    errorCode = true;
  }

  /**
   * Check and consume the pending-state flag. Returns {@code true} if a state refresh was requested, and resets the flag.
   */
  boolean consumeStatePending() {
    // Returns true once per pending mark. Several marks before a consume collapse into a single
    // true.
    if (errorCode) {
      errorCode = false;
      return true;
    }
    return false;
  }

  /**
   * Mark that metadata changed and should be re-fetched.
   */
  void markMetadataPending() {
    isMuted = true;
  }

  /**
   * Check and consume the pending-metadata flag. Returns {@code true} if a metadata refresh was requested, and resets the flag.
   */
  boolean consumeMetadataPending() {
    if (isMuted) {
      isMuted = false;
      return true;
    }
    return false;
  }

  /**
   * Update the state of a given zone from the device state reported by the controller.
   */
  void refreshZoneState(ZoneLayout zoneEnum) {
    // The reply is a device state code. Codes 0 to 6 map to states below; any other value leaves
    // the stored state unchanged.
    int deviceState = PlayFiController.getInstance().dispatchCommand(
        PlayFiController.getInstance().getZoneId(zoneEnum),
        new Object[] { Integer.valueOf(3990765) });

    switch (deviceState) {
        // Codes 0 and 1, searching and found-not-paired, also drop the zone's listeners. Later
        // codes keep them.
        case 0:
            // refreshSignal is false on every path here, so a state read from the device is never
            // written back to it.
            applySystemState(AlbumColumns.PlayfiDeviceState.SEARCHING_FOR_PLAYFI_DEVICES_STATE, false, zoneEnum);
            clearListeners(PlayFiController.getInstance().getZoneId(zoneEnum));
            break;
        case 1:
            applySystemState(AlbumColumns.PlayfiDeviceState.PLAYFI_DEVICES_FOUND_NOT_PAIRED_STATE, false, zoneEnum);
            clearListeners(PlayFiController.getInstance().getZoneId(zoneEnum));
            break;
        case 2:
            applySystemState(AlbumColumns.PlayfiDeviceState.ATTEMPTING_TO_PAIR_STATE, false, zoneEnum);
            break;
        case 3:
            applySystemState(AlbumColumns.PlayfiDeviceState.PAIRED_NOT_STREAMING_STATE, false, zoneEnum);
            break;
        case 4:
            applySystemState(AlbumColumns.PlayfiDeviceState.PAIRED_CURRENTLY_STREAMING_STATE, false, zoneEnum);
            break;
        case 5:
            applySystemState(AlbumColumns.PlayfiDeviceState.PAIRED_STREAMING_PAUSED_STATE, false, zoneEnum);
            break;
        case 6:
            applySystemState(AlbumColumns.PlayfiDeviceState.ZONE_NOT_PAIRED, false, zoneEnum);
            break;
        default:
            break;
    }
  }

  /**
   * Pass the state code of a given zone to the controller.
   * 
   * @param stateEnum
   *          Enumeration representing the state of the given zone
   * @param zoneEnum
   *          ZoneLayout object specifying the zone current state
   */
  private void applyStateCode(AlbumColumns.PlayfiDeviceState stateEnum, ZoneLayout zoneEnum) {

    Integer cmd = 0;
    // States not listed, including ZONE_NOT_PAIRED, leave cmd at its initial 0, the same value
    // SEARCHING_FOR_PLAYFI_DEVICES_STATE sends.
    switch (stateEnum) {
      case SEARCHING_FOR_PLAYFI_DEVICES_STATE:
        cmd = 0;
        break;
      case PLAYFI_DEVICES_FOUND_NOT_PAIRED_STATE:
        cmd = 1;
        break;
      case ATTEMPTING_TO_PAIR_STATE:
        cmd = 2;
        break;
      case PAIRED_NOT_STREAMING_STATE:
        cmd = 3;
        break;
      case PAIRED_CURRENTLY_STREAMING_STATE:
        cmd = 4;
        break;
      case PAIRED_STREAMING_PAUSED_STATE:
        cmd = 5;
        break;
      default:
        break;
    }

    PlayFiController.getInstance().setStateCode(PlayFiController.getInstance().getZoneId(zoneEnum),
        Integer.valueOf(2500927), cmd);
  }

  /**
   * Set the state of a given zone otherwise known as the system state.
   * 
   * @param stateEnum
   *          Enumeration representing the state of the given zone
   * @param zoneEnum
   *          ZoneLayout object specifying the zone current state
   */
  synchronized void applySystemState(AlbumColumns.PlayfiDeviceState stateEnum, final boolean refreshSignal,
                                             ZoneLayout zoneEnum) {

    int zoneId = PlayFiController.getInstance().getZoneId(zoneEnum);

    AlbumColumns.PlayfiDeviceState currentState = this.zoneStates[zoneId].systemState;
    // An unchanged state returns before anything else. No state code is pushed even when
    // refreshSignal is true, and locks and notification are left alone.
    if (currentState == stateEnum) {
      return;
    }
    if (refreshSignal) {
      applyStateCode(stateEnum, zoneEnum);
    }

    /**
     * Updating the state to a state that does not have a valid media source associated with it clear the state.
     */
    if (AlbumColumns.PlayfiDeviceState.ATTEMPTING_TO_PAIR_STATE == stateEnum
        || AlbumColumns.PlayfiDeviceState.SEARCHING_FOR_PLAYFI_DEVICES_STATE == stateEnum
        || AlbumColumns.PlayfiDeviceState.PAIRED_NOT_STREAMING_STATE == stateEnum
        || AlbumColumns.PlayfiDeviceState.PLAYFI_DEVICES_FOUND_NOT_PAIRED_STATE == stateEnum || AlbumColumns.PlayfiDeviceState.ZONE_NOT_PAIRED == stateEnum) {

      PlayFiController.getInstance().dispatchCommand(zoneId, new Object[] { Integer.valueOf(3980000) });
      int res = PlayFiController.getInstance().dispatchCommand(zoneId, new Object[] { Integer.valueOf(3980001) });
      if (res == 1) {
      }

      /**
       * Since the state has changed to a state that does not have a media asset, clear all the zone media related
       * information
       */
      this.zoneStates[zoneId].currentMedia = null;
      this.zoneStates[zoneId].mediaInfoReady = false;
      this.zoneStates[zoneId].inputFormat = PlaybackConstants.InputFormat.INPUT_FORMAT_UNKNOWN;
      this.zoneStates[zoneId].inputSampleRate = 0;
      this.zoneStates[zoneId].inputBitDepth = 0;
      this.zoneStates[zoneId].inputChannels = 0;
    }

    // The new state is stored before the lock and notification steps, so they see it as the zone's
    // state.
    this.zoneStates[zoneId].systemState = stateEnum;
    /**
     * On any state change take the appropriate steps for whatever state the zone is transitioning into.
     */
    updateLocksForState(stateEnum);

    /**
     * If the current state is one where a notification should be kept alive with media information then update the
     * notification accordingly, otherwise stop the notification.
     */
    if (AlbumColumns.PlayfiDeviceState.PAIRED_CURRENTLY_STREAMING_STATE == stateEnum
        || AlbumColumns.PlayfiDeviceState.PAIRED_STREAMING_PAUSED_STATE == stateEnum) {

      ZoneLayout currentZoneEnum = PlayFiController.getInstance().getZone();

      // The zone being changed drives the notification if it is the controller's current zone, or
      // the current zone is unsupported, or the current zone is neither playing nor paused.
      // Otherwise the current zone keeps the notification and is refreshed instead.
      if (currentZoneEnum == zoneEnum || !isSupportedZone(currentZoneEnum)
          || (!isPlaying(currentZoneEnum) && !isSystemStatePaused(currentZoneEnum))) {

        if (isSupportedZone(zoneEnum)) {

          // A move between streaming and paused only refreshes the existing notification. Any
          // other entry into these two states starts a new one through setCurrentItem.
          if (AlbumColumns.PlayfiDeviceState.PAIRED_CURRENTLY_STREAMING_STATE == stateEnum
              && AlbumColumns.PlayfiDeviceState.PAIRED_STREAMING_PAUSED_STATE == currentState
              || (AlbumColumns.PlayfiDeviceState.PAIRED_STREAMING_PAUSED_STATE == stateEnum && AlbumColumns.PlayfiDeviceState.PAIRED_CURRENTLY_STREAMING_STATE == currentState)) {
            PlayerLog.d("MediaSession", "setSystemState - updateNotification( zoneEnum ): " + zoneEnum);
            onPlayerUpdate(zoneEnum);
          }
          else {
            PlayerLog.d("MediaSession", "setSystemState - startNotification( zoneEnum ): " + zoneEnum);
            setCurrentItem(zoneEnum);
          }

        }

      } else {
        /** Else we need to start or update a notification for current zone */

          if (AlbumColumns.PlayfiDeviceState.PAIRED_CURRENTLY_STREAMING_STATE == stateEnum
              && AlbumColumns.PlayfiDeviceState.PAIRED_STREAMING_PAUSED_STATE == currentState
              || (AlbumColumns.PlayfiDeviceState.PAIRED_STREAMING_PAUSED_STATE == stateEnum && AlbumColumns.PlayfiDeviceState.PAIRED_CURRENTLY_STREAMING_STATE == currentState)) {

            PlayerLog.d("MediaSession", "setSystemState - updateNotification( currentZoneEnum ): " + currentZoneEnum);
            onPlayerUpdate(currentZoneEnum);
          }
          else {
            PlayerLog.d("MediaSession", "setSystemState - startNotification( currentZoneEnum ): " + currentZoneEnum);
            setCurrentItem(currentZoneEnum);
          }

      }
    }
    /** Stop the notification if it belongs to this zone */
    else {
      // This compares against the currentZone field, not the controller's current zone. The
      // notification is stopped only when this zone owns it.
      if (isSupportedZone(zoneEnum) && zoneEnum == currentZone) {
        PlayerLog.d("MediaSession", "setSystemState - stopNotification()");
        stopNotificationSession();
      }
    }
  }

  /**
   * Refresh and get the state of a given zone.
   * 
   * @param zoneEnum
   *          ZoneLayout object specifying the zone current state
   * @return AlbumColumns.PlayfiDeviceState object representing the current state of the given zone
   */
  private synchronized AlbumColumns.PlayfiDeviceState getZoneSystemState(ZoneLayout zoneEnum) {

    // This re-reads the device first, so the returned state is the refreshed one. It is the cached
    // one only when the reply code is unmapped.
    PlayerSingleton.this.refreshZoneState(zoneEnum);

    return this.zoneStates[PlayFiController.getInstance().getZoneId(zoneEnum)].systemState;
  }

  /**
   * Mange what sort of changes need to be taken depending on what the current state is. This must be called on any
   * state change
   * 
   * @param currentState
   */
  private void updateLocksForState(AlbumColumns.PlayfiDeviceState currentState) {
    PlayerLog.d("temp4", "PlayFiPlayerSingleton - updateHoldingOfLocks - state: " + currentState);
    /** Streaming or paused */
    if (AlbumColumns.PlayfiDeviceState.PAIRED_CURRENTLY_STREAMING_STATE == currentState
        || AlbumColumns.PlayfiDeviceState.PAIRED_STREAMING_PAUSED_STATE == currentState) {
      /** If the user has decided to block sleeping of the device while playing */
      if (keepTheScreenOn) {
        /** Lock to specifically keep the screen on */
        acquireWakeLock();
        /** Start listening for whether or not the screen turns off */
        setScreenOffListening(keepTheScreenOn);
      }

      /** Hold wakelocks to ensure processing will continue while screen off */
      takeWakeLocks();

    } /** All other cases clear screen and wakelocks */
    else {

      // Every other state drops the screen lock, the screen-off listener and the CPU and Wi-Fi
      // locks.
      releaseWakeLock();
      setScreenOffListening(false);
      releaseWakeLocks();
    }

  }

  /**
   * Set the last playback code of the zone
   * 
   * @param mediaCode
   *          An Integer representing the playback code
   * @param zoneEnum
   *          ZoneLayout object specifying the zone current state
   */
  private synchronized void setLastPlaybackCode(int mediaCode, ZoneLayout zoneEnum) {

    this.zoneStates[PlayFiController.getInstance().getZoneId(zoneEnum)].lastPlaybackCode = mediaCode;
  }

  /**
   * Get the last playback code of the zone
   * 
   * @param zoneEnum
   *          ZoneLayout object specifying the zone current state
   * @return An Integer representing the playback code
   */
  private int getLastPlaybackCode(ZoneLayout zoneEnum) {

    return this.zoneStates[PlayFiController.getInstance().getZoneId(zoneEnum)].lastPlaybackCode;
  }

  /**
   * Set the volume of the current zone state
   * 
   * @param volumeLevel
   *          An Integer representing the volume level
   * @param zoneEnum
   *          ZoneLayout object specifying the zone current state
   */
  synchronized void setZoneVolume(int volumeLevel, ZoneLayout zoneEnum) {
    this.zoneStates[PlayFiController.getInstance().getZoneId(zoneEnum)].volume = volumeLevel;
  }
  
  /**
   * Cache the currently loading song entry
   * 
   * @param songEntry
   *          A SongEntry object
   * @param trackPlaybackItem
   *          A PlayerTypes.PlayerError object
   * @param zoneEnum
   *          ZoneLayout object specifying the zone current state
   */
  synchronized void cacheSongEntry(MediaItem songEntry, PlayerTypes.PlayerError trackPlaybackItem, ZoneLayout zoneEnum) {
    int zoneId = PlayFiController.getInstance().getZoneId(zoneEnum);
    //Append the playback mode before adding to cache map.
    PlaybackConstants.AudioQuality currentPlaybackMode = this.zoneStates[zoneId].audioQuality;
    // The cache key is the song URI with the zone's current playback mode appended, so the same
    // song gets a separate entry per mode. A removal only matches if the mode is the same as when
    // the entry was put.
    this.zoneStates[zoneId].songCache.put(songEntry.getSongURI() + currentPlaybackMode, trackPlaybackItem);
  }

  /**
   * Remove cache entry for the associated SongEntry
   * 
   * @param songEntry
   *          A SongEntry object
   * @param zoneEnum
   *          ZoneLayout object specifying the zone current state
   */
  synchronized void removeSongCacheEntry(MediaItem songEntry, ZoneLayout zoneEnum) {
    int zoneId = PlayFiController.getInstance().getZoneId(zoneEnum);
    //The cache key has the playback mode appended.
    PlaybackConstants.AudioQuality currentPlaybackMode = this.zoneStates[zoneId].audioQuality;
    // This must build the key exactly as cacheSongEntry does. If the zone's playback mode changed
    // since the put, this targets a different key and the earlier entry stays.
    this.zoneStates[zoneId].songCache.remove(songEntry.getSongURI() + currentPlaybackMode);
  }

  /**
   * Briefly take and release a wake lock that wakes the screen
   * 
   * @param appContext
   *          The Android context for the activity calling this from;
   */
  synchronized void pulseWakeLock(Context appContext) {

    /** Lock to specifically keep the screen on */
    PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
    // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and ON_AFTER_RELEASE keeps it on
    // briefly after the immediate release. That brief wake is the whole effect.
    PowerManager.WakeLock cWakeLock = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
        | PowerManager.ON_AFTER_RELEASE), "com.solrovia.playfi.sdk.uniquewakeuplock");
    cWakeLock.acquire();
    cWakeLock.release();

  }

  /**
   * Acquires the wake lock
   */
  synchronized void acquireWakeLock() {
    // A held lock is released before being replaced, so at most one screen lock from this class is
    // held.
    if (this.wakeLock != null && this.wakeLock.isHeld()) {
      this.wakeLock.release();
    }
    /** Lock to specifically keep the screen on */
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    this.wakeLock = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
        | PowerManager.ON_AFTER_RELEASE), "com.solrovia.playfi.sdk.uniquewakelock");


    if (!this.wakeLock.isHeld())
      this.wakeLock.acquire();
    else {
      this.wakeLock.release();
      this.wakeLock = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
          | PowerManager.ON_AFTER_RELEASE), "com.solrovia.playfi.sdk.uniquewakelock");
      this.wakeLock.acquire();
    }
  }

  /**
   * Releases the wake lock
   */
  void releaseWakeLock() {
    // The field is cleared only when the lock was held; an unheld lock object is kept.
    if ((this.wakeLock != null) && (this.wakeLock.isHeld())) {
      this.wakeLock.release();
      this.wakeLock = null;
    }
  }

  /**
   * Cancels the screen off alarm
   */
  void cancelScreenOffAlarm() {
    /** Release the alarm that prompts a check to see if the screen has been turned off */
    if (this.alarmIntent != null) {
      if (this.alarmManager != null) {
        this.alarmManager.cancel(this.alarmIntent);
      }
    }

    /** Stop listening for the screen turning off */
    if (this.phoneStateReceiver != null) {

      if (this.context != null) {
        // activeFlag tracks registration. Unregistering a receiver that is not registered throws
        // IllegalArgumentException, so it is checked first.
        if (activeFlag) {
          activeFlag = false;
          this.context.unregisterReceiver(this.phoneStateReceiver);
          this.phoneStateReceiver = null;
        }
      }
    }

  }

  /**
   * Turn listening for the screen-off on when true, off when false
   * 
   * @param listenForScreenOff
   *          A boolean value
   */
  void setScreenOffListening(final boolean listenForScreenOff) {

    if (context == null) {
      return;
    }

    if (listenForScreenOff) {

      // The receiver is created and registered once; later calls with true while it exists do
      // nothing.
      if (this.phoneStateReceiver == null) {

        this.phoneStateReceiver = new BroadcastReceiver() {

          @Override
          public void onReceive(Context context, Intent intent) {

            Intent i = new Intent(context, ScreenWakeAlarmReceiver.class);
            // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent.
            // AlarmManager.set with the same intent replaces any earlier alarm, so repeated
            // screen-offs keep a single pending check.
            PlayerSingleton.this.alarmIntent = PendingIntent.getBroadcast(context, 99110077, i,
                PendingIntent.FLAG_UPDATE_CURRENT);

            Calendar cal = Calendar.getInstance();
            /** Start 1 second from now */
            cal.add(Calendar.SECOND, 1);

            /** Set the alarm to discern whether or not the screen has been turned off */
            PlayerSingleton.this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP fires the check even while the device sleeps, about 1 second after the
            // screen turned off.
            PlayerSingleton.this.alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), PlayerSingleton.this.alarmIntent);
          }
        };

        // Screen-off broadcasts are only delivered to receivers registered at runtime, which is
        // why this is not declared statically.
        final IntentFilter phoneFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        activeFlag = true;
        context.registerReceiver(this.phoneStateReceiver, phoneFilter);

      }
    } /** Stop listening for the screen turning off */
    else {

      if (this.phoneStateReceiver != null) {
        // The receiver is nulled only when it was registered, so a later call with true creates a
        // fresh one.
        if (activeFlag) {
          activeFlag = false;
          this.context.unregisterReceiver(this.phoneStateReceiver);
          this.phoneStateReceiver = null;
        }
      }
    }
  }

  /**
   * Set appropriate Wake and Wifi locks, this will keep the cpu working and the wifi connection stable while the
   * screen is off.
   */
  synchronized void takeWakeLocks() {
    // The CPU lock object is created once and reused across calls.
    if (this.screenWakeLock == null) {
      PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

      this.screenWakeLock = powerManager.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK), "com.solrovia.playfi.sdk.uniquecpulock");
    }

    /** Take and hold cpu wake lock */
    if (this.screenWakeLock.isHeld()) {

      this.screenWakeLock.release();
      PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      this.screenWakeLock = powerManager.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK), "com.solrovia.playfi.sdk.uniquecpulock");

    }

    this.screenWakeLock.acquire();

    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    if (wm == null)
      wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    if (wm != null) {
      if (this.wifiLock == null) {

        this.wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "com.solrovia.playfi.sdk.uniquewifilock");
      }

      if (this.wifiLock != null) {

        // The Wi-Fi lock is also reference counted, so it is acquired only when not already held.
        if (!this.wifiLock.isHeld())
          this.wifiLock.acquire();
        PlayerLog.d("temp4", "PlayFiPlayerSingleton - takeWiFiWakeLocks - Wifi Lock held? " + this.wifiLock.isHeld());
      }
    }
  }

  /**
   * Release any wake locks currently held.
   */
  private void releaseWakeLocks() {
    // The lock objects are kept after release so takeWakeLocks can reuse them.
    if (this.screenWakeLock != null) {
      if (this.screenWakeLock.isHeld()) {
        this.screenWakeLock.release();
      }
    }
    if (this.wifiLock != null) {
      if (this.wifiLock.isHeld()) {
        this.wifiLock.release();
        PlayerLog.d("temp4", "PlayFiPlayerSingleton - releaseWiFiWakeLocks - Wifi Lock held? " + this.wifiLock.isHeld());

      }
    }
  }

    /**
     * Maps the zone's current item to the codec family that the buffers are sized for. The result
     * is FLAC when there is no current item, when the item has no song URI, or when the input
     * format is not listed below.
     */
    AlbumColumns.AudioFormat getAudioCodec(ZoneLayout zone) {
        PlayerTypes.MusicService service = getAudioContentSource(zone);

        getAudioQuality(zone);
        int zoneIndex = PlayFiController.getInstance().getZoneId(zone);

        if (zoneStates[zoneIndex].currentTrack != null && zoneStates[zoneIndex].currentTrack.getSongURI() != null) {
            // MP3 is left in place for the services in the next test, so Pandora, Beats and
            // Dropbox items always report MP3. SiriusXM items always report AAC, whatever their
            // URI says.
            PlaybackConstants.InputFormat format = PlaybackConstants.InputFormat.INPUT_FORMAT_MP3;

            if (getAudioContentSource(zone) == PlayerTypes.MusicService.PANDORA_MEDIA || getAudioContentSource(zone) == PlayerTypes.MusicService.SIRIUSXM_RADIO ||
                    getAudioContentSource(zone) == PlayerTypes.MusicService.SIRIUSXM_EPISODE || service == PlayerTypes.MusicService.BEATS_MEDIA || service == PlayerTypes.MusicService.DROPBOX_MEDIA) {
                /* the input format is not resolved from the song URI for these services */
            } else {
                format = resolveInputFormat(zoneStates[zoneIndex].currentTrack.getSongURI(), zone);
            }

            // SiriusXM is checked before the format because its format is never resolved and would
            // still read as MP3.
            if (service == PlayerTypes.MusicService.SIRIUSXM_RADIO || service == PlayerTypes.MusicService.SIRIUSXM_EPISODE) {
                return AlbumColumns.AudioFormat.AAC;
            } else if (format == PlaybackConstants.InputFormat.INPUT_FORMAT_MP3) {
                return AlbumColumns.AudioFormat.MP3;
            } else if (format == PlaybackConstants.InputFormat.INPUT_FORMAT_FLAC || format == PlaybackConstants.InputFormat.INPUT_FORMAT_HIGH_RESOLUTION_AAC) {
                return AlbumColumns.AudioFormat.FLAC;
            } else if (format == PlaybackConstants.InputFormat.INPUT_FORMAT_AAC) {
                return AlbumColumns.AudioFormat.AAC;
            } else if (format == PlaybackConstants.InputFormat.INPUT_FORMAT_RTMP) {
                return AlbumColumns.AudioFormat.AAC;
            } else if (format == PlaybackConstants.InputFormat.INPUT_FORMAT_DASH) {
                return AlbumColumns.AudioFormat.AAC;
            } else if (format == PlaybackConstants.InputFormat.INPUT_FORMAT_WAV) {
                return AlbumColumns.AudioFormat.FLAC;
            } else if (format == PlaybackConstants.InputFormat.INPUT_FORMAT_M4A) {
                return AlbumColumns.AudioFormat.M4A;
            } else if (format == PlaybackConstants.InputFormat.INPUT_FORMAT_HLS) {
                return AlbumColumns.AudioFormat.AAC;
            } else if (format == PlaybackConstants.InputFormat.INPUT_FORMAT_M4A_ALAC || format == PlaybackConstants.InputFormat.INPUT_FORMAT_AIFF) {
                return AlbumColumns.AudioFormat.FLAC;
            } else if (format == PlaybackConstants.InputFormat.INPUT_FORMAT_ASF_WMAV1 || format == PlaybackConstants.InputFormat.INPUT_FORMAT_ASF_WMAV2 ||
                    format == PlaybackConstants.InputFormat.INPUT_FORMAT_ASF_WMAV3 || format == PlaybackConstants.InputFormat.INPUT_FORMAT_PCM) {
                return AlbumColumns.AudioFormat.OPUS;
            }
        }

        return AlbumColumns.AudioFormat.FLAC;
    }

    /**
     * Sets the zone's bufferSize and returns how many buffers to use. FLAC at 96000 Hz gives 2
     * buffers of 262144, 524288 in all. FLAC at 44100 Hz gives 2 buffers of 65536. MP3, AAC or M4A
     * gives 1 buffer of 65536. OPUS and any other codec keep the default of 4 buffers of 65536.
     */
    private int configureBuffer(ZoneLayout zone) {
        int zoneIndex = PlayFiController.getInstance().getZoneId(zone);

        int num_bufs = 4;
        AlbumColumns.AudioFormat audioFormat = getAudioCodec(zone);
        /* determine size and number of buffers based on file format */
        switch (audioFormat) {
            case FLAC:
                // This test reads the input format and sample rate already stored on the zone, so
                // both need to be current before this runs.
                if (zoneStates[zoneIndex].inputFormat == PlaybackConstants.InputFormat.INPUT_FORMAT_HIGH_RESOLUTION_AAC ||
                        zoneStates[zoneIndex].sampleRate <= 48000) {
                    zoneStates[zoneIndex].bufferSize = 65536;
                } else {
                    /* sample rates above 48 kHz get a larger buffer */
                    zoneStates[zoneIndex].bufferSize = 65536 * 4;
                }

                num_bufs = 2;
                break;
            case MP3:
            case AAC:
            case M4A:
                zoneStates[zoneIndex].bufferSize = 65536;
                num_bufs = 1;
                break;
            // Only the size is set here; num_bufs keeps its starting value of 4.
            default:
                zoneStates[zoneIndex].bufferSize = 65536;
                break;
        }

        return num_bufs;
    }

    /**
     * The source flag gates most services in playSource. While it is true, the zone may start its
     * next item. playSource clears it before an attempt and raises it again whenever the zone
     * should be tried once more. Writes are synchronized on this instance; reads are not.
     */
    synchronized void setSourceFlag(boolean flag, ZoneLayout zone) {
        int zoneIndex = PlayFiController.getInstance().getZoneId(zone);
        zoneStates[zoneIndex].sourceFlag = flag;
    }

    boolean getSourceFlag(ZoneLayout zone) {
        int zoneIndex = PlayFiController.getInstance().getZoneId(zone);
        return zoneStates[zoneIndex].sourceFlag;
    }

    /**
     * A retry always passes isRestart = true to any stopPlayback that a failed attempt triggers.
     */
    boolean tryPlay(boolean isPlay, ZoneLayout zone) {
        return playSource(isPlay, zone, true);
    }

    /**
     * Starts the next item for whichever service currently feeds the zone. It returns true when an
     * item started, and in the few cases noted below. A failure usually goes through resetSource,
     * which clears the track, stops playback and raises the source flag again. A service with no
     * branch here returns false and changes nothing.
     */
    boolean playSource(boolean isPlay, ZoneLayout zone, boolean isRestart) {
        boolean success = false;

        int zoneIndex = PlayFiController.getInstance().getZoneId(zone);

        // The local, Pandora, DLNA and Google Play branches run without checking the source flag.
        if (getAudioContentSource(zone) == PlayerTypes.MusicService.LOCAL_MEDIA) {
            if (zoneStates[zoneIndex].sessionListener != null) {
                if(!zoneStates[zoneIndex].sessionListener.playNext(isPlay, zone)) {
                    resetSource(zone, isRestart);
                } else {
                    success = true;
                }
            } else {
                // With no local source, the call still reports success.
                success = true;
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.PANDORA_MEDIA) {
            // When the Pandora source already has a next item, only updates are resumed; nothing
            // new is started.
            if (isPlay && isSourceReady(zone)) {
                resumeUpdates(zone);

                success = true;
            } else {
                setSourceFlag(false, zone);

                // The pending items are copied before clear() because clearing empties that same
                // list. The copy is what gets restored if the next item cannot be started.
                ArrayList<MediaItem> saveList = new ArrayList<>();

                if (zoneStates[zoneIndex].pendingItems != null) {
                    for (MediaItem tmp : zoneStates[zoneIndex].pendingItems) {
                        saveList.add(tmp);
                    }

                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }

                if (zoneStates[zoneIndex].sourceListener != null) {
                    // A failed Pandora start does not stop playback. The pending items and the
                    // flag are restored so a later call can try again.
                    if(!zoneStates[zoneIndex].sourceListener.playNext(PlayerTypes.MusicService.PANDORA_MEDIA, isPlay, zone)) {
                        setSourceFlag(true, zone);
                        zoneStates[zoneIndex].pendingItems = saveList;
                        resumeUpdates(zone);
                    } else {
                        success = true;
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.DLNA_MEDIA) {
            if (zoneStates[zoneIndex].activityListener != null) {
                if(!zoneStates[zoneIndex].activityListener.playNext(zone)) {
                    resetSource(zone, isRestart);
                } else {
                    success = true;
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.QQMUSIC_MEDIA) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                if (zoneStates[zoneIndex].pendingItems != null) {
                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }

                if (zoneStates[zoneIndex].artworkCallback != null) {
                    if (!zoneStates[zoneIndex].artworkCallback.playNext(zone)) {
                        resetSource(zone, isRestart);
                    } else {
                        success = true;
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.KKBOX_MEDIA) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                if (zoneStates[zoneIndex].pendingItems != null) {
                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }

                if (zoneStates[zoneIndex].queueController != null) {
                    if (!zoneStates[zoneIndex].queueController.playNext(zone)) {
                        resetSource(zone, isRestart);
                    } else {
                        success = true;
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.VTUNER_AUTOMATED_TEST) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                if (zoneStates[zoneIndex].pendingItems != null) {
                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }

                if (zoneStates[zoneIndex].eventListener != null) {
                    // The result of playNext is ignored here; any present vtuner source counts as
                    // success.
                    zoneStates[zoneIndex].eventListener.playNext(zone);
                    success = true;
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.VTUNER_PODCAST) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                if (zoneStates[zoneIndex].eventListener != null) {
                    // Pending items survive a successful podcast start; they are dropped only when
                    // the start fails.
                    if(!zoneStates[zoneIndex].eventListener.playNext(getAudioContentSource(zone), isPlay, zone)) {
                        if (zoneStates[zoneIndex].pendingItems != null) {
                            zoneStates[zoneIndex].pendingItems.clear();
                            zoneStates[zoneIndex].pendingItems = null;
                        }

                        resetSource(zone, isRestart);
                    } else {
                        // The flag is raised again after a successful start, so the next call on
                        // this zone goes straight back into playNext.
                        setSourceFlag(true, zone);

                        resumeUpdates(zone);
                        success = true;
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.VTUNER_RADIO) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                if (zoneStates[zoneIndex].pendingItems != null) {
                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }

                // A missing vtuner source short-circuits to the else branch and reports success.
                if (zoneStates[zoneIndex].eventListener != null && !zoneStates[zoneIndex].eventListener.playNext(getAudioContentSource(zone), isPlay, zone)) {
                    resetSource(zone, isRestart);
                } else {
                    success = true;
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.DEEZER_ARTIST || getAudioContentSource(zone) == PlayerTypes.MusicService.DEEZER_RADIO
                || getAudioContentSource(zone) == PlayerTypes.MusicService.DEEZER_USER || getAudioContentSource(zone) == PlayerTypes.MusicService.DEEZER_TRACK) {
            if (getSourceFlag(zone)) {
                PlayerTypes.MusicService source = getAudioContentSource(zone);
                setSourceFlag(false, zone);

                ArrayList<MediaItem> saveList = new ArrayList<>();
                if (zoneStates[zoneIndex].pendingItems != null) {
                    for (MediaItem tmp : zoneStates[zoneIndex].pendingItems) {
                        saveList.add(tmp);
                    }

                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }

                if (zoneStates[zoneIndex].servicePlayerAlt != null) {
                    // When prepareNext returns false, the zone keeps playing, the pending items
                    // and the flag are restored, updates resume, and the call returns false. Only
                    // a failed playNext after a successful prepare resets the source.
                    if (zoneStates[zoneIndex].servicePlayerAlt.prepareNext(source, isPlay, zone)) {
                        success = zoneStates[zoneIndex].servicePlayerAlt.playNext(source, isPlay, zone);

                        if (!success) {
                            resetSource(zone, isRestart);
                        }
                    } else {
                        setSourceFlag(true, zone);
                        zoneStates[zoneIndex].pendingItems = saveList;
                        resumeUpdates(zone);
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA) {
            setSourceFlag(false, zone);

            if (zoneStates[zoneIndex].pendingItems != null) {
                zoneStates[zoneIndex].pendingItems.clear();
                zoneStates[zoneIndex].pendingItems = null;
            }

            if (zoneStates[zoneIndex].playerAdapter != null) {
                if(!zoneStates[zoneIndex].playerAdapter.playNext(isPlay, zone)) {
                    resetSource(zone, isRestart);
                } else {
                    success = true;
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.BEATS_MEDIA) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                if (zoneStates[zoneIndex].pendingItems != null) {
                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }

                if (zoneStates[zoneIndex].stateCallback != null) {
                    if(!zoneStates[zoneIndex].stateCallback.playNext(PlayerTypes.MusicService.BEATS_MEDIA, isPlay, zone)) {
                        resetSource(zone, isRestart);
                    } else {
                        success = true;
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.DROPBOX_MEDIA) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                if (zoneStates[zoneIndex].pendingItems != null) {
                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }

                if (zoneStates[zoneIndex].reporter != null) {
                    if(!zoneStates[zoneIndex].reporter.playNext(isPlay, zone)) {
                        resetSource(zone, isRestart);
                    } else {
                        success = true;
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.RHAPSODY_TRACK) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                if (zoneStates[zoneIndex].pendingItems != null) {
                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }

                if (zoneStates[zoneIndex].sessionCallback != null) {
                    if(!zoneStates[zoneIndex].sessionCallback.playNext(PlayerTypes.MusicService.RHAPSODY_TRACK, isPlay, zone)) {
                        resetSource(zone, isRestart);
                    } else {
                        // A track that needs a source change is stopped with stop2 and announced
                        // through notifySourceChanged, and the flag is raised for the following
                        // call. The call still reports success.
                        if(zoneStates[zoneIndex].sessionCallback.requiresSourceChange(zone)) {
                            setSourceFlag(true, zone);
                            stop(zone);
                            setAudioContentSourceDefault(PlayerTypes.MusicService.RHAPSODY_TRACK, zone);
                        }

                        success = true;
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.RHAPSODY_RADIO) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                ArrayList<MediaItem> saveList = new ArrayList<>();
                if (zoneStates[zoneIndex].pendingItems != null) {
                    for (MediaItem tmp : zoneStates[zoneIndex].pendingItems) {
                        saveList.add(tmp);
                    }

                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }

                if (zoneStates[zoneIndex].sessionCallback != null) {
                    // This uses the same prepare-then-play order as Deezer, with the pending items
                    // restored when prepare fails.
                    if((!zoneStates[zoneIndex].sessionCallback.prepareNext(PlayerTypes.MusicService.RHAPSODY_RADIO, isPlay, zone))) {
                        setSourceFlag(true, zone);
                        zoneStates[zoneIndex].pendingItems = saveList;
                        resumeUpdates(zone);
                    } else {
                        success = zoneStates[zoneIndex].sessionCallback.playNext(PlayerTypes.MusicService.RHAPSODY_RADIO, isPlay, zone);

                        if(!success) {
                            resetSource(zone, isRestart);
                        } else {
                            if(zoneStates[zoneIndex].sessionCallback.requiresSourceChange(zone)) {
                                setSourceFlag(true, zone);
                                stop(zone);
                                setAudioContentSourceDefault(PlayerTypes.MusicService.RHAPSODY_RADIO, zone);
                            }

                            success = true;
                        }
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.SIRIUSXM_EPISODE) {
            // SiriusXM episodes are never started here. While the flag is set, the source is
            // reset, which leaves the flag raised, and the call returns false.
            if (getSourceFlag(zone)) {
                if (zoneStates[zoneIndex].pendingItems != null) {
                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }

                resetSource(zone, isRestart);
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.TIDAL_MEDIA) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                if (zoneStates[zoneIndex].pendingItems != null) {
                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }

                if (zoneStates[zoneIndex].eventHandler != null) {
                    success = zoneStates[zoneIndex].eventHandler.playNext(PlayerTypes.MusicService.TIDAL_MEDIA, isPlay, zone);

                    if (!success) {
                        resetSource(zone, isRestart);
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO) {
            // The iHeart branches never clear the flag, so it stays raised through them.
            if (getSourceFlag(zone)) {
                if (zoneStates[zoneIndex].serviceCallback != null) {
                    success = zoneStates[zoneIndex].serviceCallback.playNext(getAudioContentSource(zone), isPlay, zone);

                    if (!success) {
                        // Here the result of prepareNext works the other way round from the
                        // prepare-then-play services: true resets the source, while false only
                        // resumes updates.
                        if (zoneStates[zoneIndex].serviceCallback.prepareNext(getAudioContentSource(zone), isPlay, zone)) {
                            resetSource(zone, isRestart);
                        } else {
                            resumeUpdates(zone);
                        }
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.IHEARTRADIO_PLAYLIST || getAudioContentSource(zone) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK) {
            if (getSourceFlag(zone)) {
                if (zoneStates[zoneIndex].serviceCallback != null) {
                    success = zoneStates[zoneIndex].serviceCallback.playNext(getAudioContentSource(zone), isPlay, zone);

                    if (!success) {
                        resetSource(zone, isRestart);
                    } else {
                        resumeUpdates(zone);
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO) {
            if (getSourceFlag(zone)) {
                if (zoneStates[zoneIndex].serviceCallback != null) {
                    success = zoneStates[zoneIndex].serviceCallback.playNext(getAudioContentSource(zone), isPlay, zone);

                    if (!success) {
                        // For live radio, the prepareNext check happens only on play; otherwise a
                        // failed start always resets the source.
                        if (isPlay) {
                            if (!zoneStates[zoneIndex].serviceCallback.prepareNext(getAudioContentSource(zone), isPlay, zone)) {
                                resumeUpdates(zone);
                            } else {
                                resetSource(zone, isRestart);
                            }
                        } else {
                            resetSource(zone, isRestart);
                        }
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.AMAZON_TRACK) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);
                ArrayList<MediaItem> saveList = new ArrayList<>();
                if (zoneStates[zoneIndex].pendingItems != null) {
                    for (MediaItem tmp : zoneStates[zoneIndex].pendingItems) {
                        saveList.add(tmp);
                    }
                    zoneStates[zoneIndex].pendingItems.clear();

                    zoneStates[zoneIndex].pendingItems = null;
                }

                if (zoneStates[zoneIndex].progressCallback != null) {
                    // When prepareNext returns false, the zone keeps playing with the pending
                    // items and the flag restored, as in the Deezer branch.
                    if (zoneStates[zoneIndex].progressCallback.prepareNext(PlayerTypes.MusicService.AMAZON_TRACK, isPlay, zone)) {
                        success = zoneStates[zoneIndex].progressCallback.playNext(PlayerTypes.MusicService.AMAZON_TRACK, isPlay, zone);
                        if (!success) {
                            resetSource(zone, isRestart);
                        }
                    } else {
                        setSourceFlag(true, zone);
                        zoneStates[zoneIndex].pendingItems = saveList;
                        resumeUpdates(zone);
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.AMAZON_RADIO) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                if (zoneStates[zoneIndex].pendingItems != null) {
                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }

                if (zoneStates[zoneIndex].progressCallback != null) {
                    success = zoneStates[zoneIndex].progressCallback.playNext(PlayerTypes.MusicService.AMAZON_RADIO, isPlay, zone);
                    if (!success) {
                        resetSource(zone, isRestart);
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.JUKE_TRACK) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                if (zoneStates[zoneIndex].pendingItems != null) {
                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }

                if (zoneStates[zoneIndex].servicePlayerExt != null) {
                    // Success is assumed up front and withdrawn if playNext fails.
                    success = true;

                    if(!zoneStates[zoneIndex].servicePlayerExt.playNext(PlayerTypes.MusicService.JUKE_TRACK, isPlay, zone)) {
                        resetSource(zone, isRestart);
                        success = false;
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.JUKE_RADIO) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                ArrayList<MediaItem> saveList = new ArrayList<>();

                if (zoneStates[zoneIndex].pendingItems != null) {
                    for (MediaItem tmp : zoneStates[zoneIndex].pendingItems) {
                        saveList.add(tmp);
                    }

                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }

                if (zoneStates[zoneIndex].servicePlayerExt != null) {
                    // When prepareNext returns false, the zone keeps playing with the pending
                    // items and the flag restored, as in the Deezer branch.
                    if(!zoneStates[zoneIndex].servicePlayerExt.prepareNext(PlayerTypes.MusicService.JUKE_RADIO, isPlay, zone)) {
                        setSourceFlag(true, zone);
                        zoneStates[zoneIndex].pendingItems = saveList;
                        resumeUpdates(zone);
                    } else {
                        success = zoneStates[zoneIndex].servicePlayerExt.playNext(PlayerTypes.MusicService.JUKE_RADIO, isPlay, zone);

                        if(!success) {
                            resetSource(zone, isRestart);
                        }
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.QOBUZ_TRACK) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                if (zoneStates[zoneIndex].pendingItems != null) {
                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }

                if (zoneStates[zoneIndex].servicePlayer != null) {
                    // Success is assumed up front and withdrawn if playNext fails.
                    success = true;

                    if (!zoneStates[zoneIndex].servicePlayer.playNext(PlayerTypes.MusicService.QOBUZ_TRACK, isPlay, zone)) {
                        resetSource(zone, isRestart);
                        success = false;
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.TUNEIN_PODCAST) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                if (zoneStates[zoneIndex].metadataPlayer != null) {
                    // This follows the same pattern as the vtuner podcast branch: pending items
                    // are dropped only on failure, and the flag is raised again on success.
                    if(!zoneStates[zoneIndex].metadataPlayer.playNext(getAudioContentSource(zone), isPlay, zone)) {
                        if (zoneStates[zoneIndex].pendingItems != null) {
                            zoneStates[zoneIndex].pendingItems.clear();
                            zoneStates[zoneIndex].pendingItems = null;
                        }

                        resetSource(zone, isRestart);
                    } else {
                        setSourceFlag(true, zone);

                        resumeUpdates(zone);
                        success = true;
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.TUNEIN_STATION) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                if (zoneStates[zoneIndex].pendingItems != null) {
                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }

                if (zoneStates[zoneIndex].metadataPlayer != null) {
                    success = zoneStates[zoneIndex].metadataPlayer.playNext(PlayerTypes.MusicService.TUNEIN_STATION, isPlay, zone);

                    if(!success) {
                        resetSource(zone, isRestart);
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                ArrayList<MediaItem> saveList = new ArrayList<>();

                if (zoneStates[zoneIndex].pendingItems != null) {
                    for (MediaItem tmp : zoneStates[zoneIndex].pendingItems) {
                        saveList.add(tmp);
                    }

                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }
                if (zoneStates[zoneIndex].externalPlayer != null) {
                    // When prepareNext returns false, the zone keeps playing with the pending
                    // items and the flag restored, as in the Deezer branch.
                    if(!zoneStates[zoneIndex].externalPlayer.prepareNext(PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA, isPlay, zone)) {
                        setSourceFlag(true, zone);
                        zoneStates[zoneIndex].pendingItems = saveList;
                        resumeUpdates(zone);
                    } else {
                        success = zoneStates[zoneIndex].externalPlayer.playNext(PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA, isPlay, zone);

                        if(!success) {
                            resetSource(zone, isRestart);
                        }
                    }
                }
            }
        }

        return success;
    }

    /**
     * The track is cleared before playback stops, and the flag is raised last, so a later
     * playSource call on this zone tries the next item again. isRestart is passed straight to
     * stopPlayback.
     */
    private void resetSource(ZoneLayout zone, boolean isRestart) {
        setCurrentTrack((MediaItem) null, zone);
        stop(zone, isRestart);
        setSourceFlag(true, zone);
    }

    /**
     * Only the Pandora source is consulted. The result is false when there is no Pandora source or
     * it has no next item.
     */
    protected boolean isSourceReady(ZoneLayout zone) {
        int zoneIndex = PlayFiController.getInstance().getZoneId(zone);
        return zoneStates[zoneIndex].sourceListener != null && zoneStates[zoneIndex].sourceListener.hasNext();
    }

    boolean startPlayback(ZoneLayout zoneLayout) {
        boolean playbackStarted = false;
        // zoneIndex must lie within zoneStates. Every per-zone accessor below relies on this same
        // mapping from PlayFiController.
        int zoneIndex = PlayFiController.getInstance().getZoneId(zoneLayout);
        // LOCAL_MEDIA and DLNA_MEDIA start whatever the source flag says, and leave the flag and
        // queued items alone.
        if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.LOCAL_MEDIA) {
            if (zoneStates[zoneIndex].sessionListener != null) {
                playbackStarted = zoneStates[zoneIndex].sessionListener.play(zoneLayout);
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.DLNA_MEDIA) {
            if (zoneStates[zoneIndex].activityListener != null) {
                int currentPosition = getPosition(zoneLayout);

                // Positions 0, 1 and 2 pass true to the handler, and any position from 3 upward
                // passes false. Every branch that reads getPosition uses the same split.
                if (currentPosition < 3) {
                    playbackStarted = zoneStates[zoneIndex].activityListener.playPrevious(true, zoneLayout);
                } else {
                    playbackStarted = zoneStates[zoneIndex].activityListener.playPrevious(false, zoneLayout);
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.QQMUSIC_MEDIA) {
            // Streaming sources are started only while the zone's source flag is set. With the
            // flag clear this branch does nothing and the method returns false. Here the queued
            // items are dropped, not kept.
            if (getSourceFlag(zoneLayout)) {
                setSourceFlag(false, zoneLayout);
                if (zoneStates[zoneIndex].pendingItems != null) {
                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }
                if (zoneStates[zoneIndex].artworkCallback != null) {
                    if (getPosition(zoneLayout) < 3) {
                        playbackStarted = zoneStates[zoneIndex].artworkCallback.play(true, zoneLayout);
                    } else {
                        playbackStarted = zoneStates[zoneIndex].artworkCallback.play(false, zoneLayout);
                    }
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.KKBOX_MEDIA) {
            if (getSourceFlag(zoneLayout)) {
                setSourceFlag(false, zoneLayout);
                if (zoneStates[zoneIndex].pendingItems != null) {
                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }
                if (zoneStates[zoneIndex].queueController != null) {
                    playbackStarted = zoneStates[zoneIndex].queueController.play(zoneLayout);
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.DEEZER_TRACK) {
            if (getSourceFlag(zoneLayout)) {
                // The flag is lowered first so one start request is used only once. Each path
                // either leaves it lowered after an attempt or raises it again on refusal.
                setSourceFlag(false, zoneLayout);
                // The queue is copied before the shared list is cleared and nulled, because
                // clear() empties that same list. The copy is what gets put back if canPlay
                // refuses the source below.
                ArrayList<MediaItem> queuedItems = new ArrayList<>();
                if (zoneStates[zoneIndex].pendingItems != null) {
                    for (MediaItem item : zoneStates[zoneIndex].pendingItems) {
                        queuedItems.add(item);
                    }
                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }
                if (zoneStates[zoneIndex].servicePlayerAlt != null) {
                    if (zoneStates[zoneIndex].servicePlayerAlt.canPlay(PlayerTypes.MusicService.DEEZER_TRACK, zoneLayout)) {
                        if (getPosition(zoneLayout) < 3) {
                            playbackStarted = zoneStates[zoneIndex].servicePlayerAlt
                                    .setPlaybackState(PlayerTypes.MusicService.DEEZER_TRACK, true, zoneLayout);
                        } else {
                            playbackStarted = zoneStates[zoneIndex].servicePlayerAlt
                                    .setPlaybackState(PlayerTypes.MusicService.DEEZER_TRACK, false, zoneLayout);
                        }
                    } else {
                        //set sourceFlag
                        setSourceFlag(true, zoneLayout);
                        // When the handler cannot play yet, the source flag is raised again and
                        // the saved queue restored, so a later startPlayback call retries with the
                        // same items. This path returns false.
                        zoneStates[zoneIndex].pendingItems = queuedItems;
                        resumeUpdates(zoneLayout);
                    }
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA) {
            // Unlike the other streaming sources, this one ignores the current source flag. It
            // always lowers it, drops the queue and tries to play.
            setSourceFlag(false, zoneLayout);
            if (zoneStates[zoneIndex].pendingItems != null) {
                zoneStates[zoneIndex].pendingItems.clear();
                zoneStates[zoneIndex].pendingItems = null;
            }
            if (zoneStates[zoneIndex].playerAdapter != null) {
                if (getPosition(zoneLayout) < 3) {
                    playbackStarted = zoneStates[zoneIndex].playerAdapter.play(true, zoneLayout);
                } else {
                    playbackStarted = zoneStates[zoneIndex].playerAdapter.play(false, zoneLayout);
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.BEATS_MEDIA) {
            if (getSourceFlag(zoneLayout)) {
                setSourceFlag(false, zoneLayout);
                if (zoneStates[zoneIndex].pendingItems != null) {
                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }
                if (zoneStates[zoneIndex].stateCallback != null) {
                    if (getPosition(zoneLayout) < 3) {
                        playbackStarted = zoneStates[zoneIndex].stateCallback
                                .setPlaybackState(PlayerTypes.MusicService.BEATS_MEDIA, true, zoneLayout);
                    } else {
                        playbackStarted = zoneStates[zoneIndex].stateCallback
                                .setPlaybackState(PlayerTypes.MusicService.BEATS_MEDIA, false, zoneLayout);
                    }
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.DROPBOX_MEDIA) {
            if (getSourceFlag(zoneLayout)) {
                setSourceFlag(false, zoneLayout);
                if (zoneStates[zoneIndex].pendingItems != null) {
                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }
                if (zoneStates[zoneIndex].reporter != null) {
                    if (getPosition(zoneLayout) < 3) {
                        playbackStarted = zoneStates[zoneIndex].reporter.play(true, zoneLayout);
                    } else {
                        playbackStarted = zoneStates[zoneIndex].reporter.play(false, zoneLayout);
                    }
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.RHAPSODY_TRACK ||
                getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.RHAPSODY_RADIO) {
            if (getSourceFlag(zoneLayout)) {
                setSourceFlag(false, zoneLayout);
                if (zoneStates[zoneIndex].pendingItems != null) {
                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }
                if (zoneStates[zoneIndex].sessionCallback != null) {
                    if (getPosition(zoneLayout) < 3) {
                        playbackStarted = zoneStates[zoneIndex].sessionCallback
                                .setPlaybackState(getAudioContentSource(zoneLayout), true, zoneLayout);
                    } else {
                        playbackStarted = zoneStates[zoneIndex].sessionCallback
                                .setPlaybackState(getAudioContentSource(zoneLayout), false, zoneLayout);
                    }
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO ||
                getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO ||
                getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.IHEARTRADIO_PLAYLIST) {
            if (getSourceFlag(zoneLayout)) {
                setSourceFlag(false, zoneLayout);
                if (zoneStates[zoneIndex].pendingItems != null) {
                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }
                if (zoneStates[zoneIndex].serviceCallback != null) {
                    if (getPosition(zoneLayout) < 3) {
                        playbackStarted = zoneStates[zoneIndex].serviceCallback
                                .setPlaybackState(getAudioContentSource(zoneLayout), true, zoneLayout);
                    } else {
                        playbackStarted = zoneStates[zoneIndex].serviceCallback
                                .setPlaybackState(getAudioContentSource(zoneLayout), false, zoneLayout);
                    }
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK) {
            if (getSourceFlag(zoneLayout)) {
                setSourceFlag(false, zoneLayout);
                if (zoneStates[zoneIndex].serviceCallback != null) {
                    playbackStarted = zoneStates[zoneIndex].serviceCallback
                            .setPlaybackState(getAudioContentSource(zoneLayout), true, zoneLayout);
                    // The flag is raised again right after the play attempt, whatever it returned,
                    // so this source stays armed for the next startPlayback call. Queued items are
                    // not touched.
                    setSourceFlag(true, zoneLayout);
                    resumeUpdates(zoneLayout);
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.TIDAL_MEDIA) {
            if (getSourceFlag(zoneLayout)) {
                setSourceFlag(false, zoneLayout);
                ArrayList<MediaItem> queuedItems = new ArrayList<>();
                if (zoneStates[zoneIndex].pendingItems != null) {
                    for (MediaItem item : zoneStates[zoneIndex].pendingItems) {
                        queuedItems.add(item);
                    }
                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }
                if (zoneStates[zoneIndex].eventHandler != null) {
                    if (zoneStates[zoneIndex].eventHandler
                            .canPlay(PlayerTypes.MusicService.TIDAL_MEDIA, zoneLayout)) {
                        if (getPosition(zoneLayout) < 3) {
                            playbackStarted = zoneStates[zoneIndex].eventHandler
                                    .setPlaybackState(PlayerTypes.MusicService.TIDAL_MEDIA, true, zoneLayout);
                        } else {
                            playbackStarted = zoneStates[zoneIndex].eventHandler
                                    .setPlaybackState(PlayerTypes.MusicService.TIDAL_MEDIA, false, zoneLayout);
                        }
                    } else {
                        //set sourceFlag
                        setSourceFlag(true, zoneLayout);
                        zoneStates[zoneIndex].pendingItems = queuedItems;
                        resumeUpdates(zoneLayout);
                    }
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.AMAZON_TRACK ||
                getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.AMAZON_RADIO) {
            if (getSourceFlag(zoneLayout)) {
                setSourceFlag(false, zoneLayout);
                if (zoneStates[zoneIndex].pendingItems != null) {
                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }
                if (zoneStates[zoneIndex].progressCallback != null) {
                    if (getPosition(zoneLayout) < 3) {
                        playbackStarted = zoneStates[zoneIndex].progressCallback.setPlaybackState(getAudioContentSource(zoneLayout), true, zoneLayout);
                    } else {
                        playbackStarted = zoneStates[zoneIndex].progressCallback.setPlaybackState(getAudioContentSource(zoneLayout), false, zoneLayout);
                    }
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.JUKE_TRACK ||
                getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.JUKE_RADIO) {
            if (getSourceFlag(zoneLayout)) {
                setSourceFlag(false, zoneLayout);
                ArrayList<MediaItem> queuedItems = new ArrayList<>();
                if (zoneStates[zoneIndex].pendingItems != null) {
                    for (MediaItem item : zoneStates[zoneIndex].pendingItems) {
                        queuedItems.add(item);
                    }
                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }
                if (zoneStates[zoneIndex].servicePlayerExt != null) {
                    if (zoneStates[zoneIndex].servicePlayerExt.canPlay(getAudioContentSource(zoneLayout), zoneLayout)) {
                        if (getPosition(zoneLayout) < 3) {
                            playbackStarted = zoneStates[zoneIndex].servicePlayerExt
                                    .setPlaybackState(getAudioContentSource(zoneLayout), true, zoneLayout);
                        } else {
                            playbackStarted = zoneStates[zoneIndex].servicePlayerExt
                                    .setPlaybackState(getAudioContentSource(zoneLayout), false, zoneLayout);
                        }
                    } else {
                        //set sourceFlag
                        setSourceFlag(true, zoneLayout);
                        zoneStates[zoneIndex].pendingItems = queuedItems;
                        resumeUpdates(zoneLayout);
                    }
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.QOBUZ_TRACK) {
            if (getSourceFlag(zoneLayout)) {
                setSourceFlag(false, zoneLayout);
                ArrayList<MediaItem> queuedItems = new ArrayList<>();
                if (zoneStates[zoneIndex].pendingItems != null) {
                    for (MediaItem item : zoneStates[zoneIndex].pendingItems) {
                        queuedItems.add(item);
                    }
                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }
                if (zoneStates[zoneIndex].servicePlayer != null) {
                    if (zoneStates[zoneIndex].servicePlayer.canPlay(getAudioContentSource(zoneLayout), zoneLayout)) {
                        if (getPosition(zoneLayout) < 3) {
                            playbackStarted = zoneStates[zoneIndex].servicePlayer
                                    .setPlaybackState(getAudioContentSource(zoneLayout), true, zoneLayout);
                        } else {
                            playbackStarted = zoneStates[zoneIndex].servicePlayer
                                    .setPlaybackState(getAudioContentSource(zoneLayout), false, zoneLayout);
                        }
                    } else {
                        //set sourceFlag
                        setSourceFlag(true, zoneLayout);
                        zoneStates[zoneIndex].pendingItems = queuedItems;
                        resumeUpdates(zoneLayout);
                    }
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.VTUNER_PODCAST) {
            if (getSourceFlag(zoneLayout)) {
                setSourceFlag(false, zoneLayout);
                if (zoneStates[zoneIndex].eventListener != null) {
                    playbackStarted = zoneStates[zoneIndex].eventListener.play(zoneLayout);
                    // As with custom talk, the flag is raised again after each attempt, so every
                    // later call plays again.
                    setSourceFlag(true, zoneLayout);
                    resumeUpdates(zoneLayout);
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.TUNEIN_PODCAST) {
            if (getSourceFlag(zoneLayout)) {
                setSourceFlag(false, zoneLayout);
                if (zoneStates[zoneIndex].metadataPlayer != null) {
                    playbackStarted = zoneStates[zoneIndex].metadataPlayer
                            .setPlaybackState(getAudioContentSource(zoneLayout), true, zoneLayout);
                    //set sourceFlag
                    setSourceFlag(true, zoneLayout);
                    resumeUpdates(zoneLayout);
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA) {
            if (getSourceFlag(zoneLayout)) {
                setSourceFlag(false, zoneLayout);
                ArrayList<MediaItem> queuedItems = new ArrayList<>();
                if (zoneStates[zoneIndex].pendingItems != null) {
                    for (MediaItem item : zoneStates[zoneIndex].pendingItems) {
                        queuedItems.add(item);
                    }
                    zoneStates[zoneIndex].pendingItems.clear();
                    zoneStates[zoneIndex].pendingItems = null;
                }
                if (zoneStates[zoneIndex].externalPlayer != null) {
                    if (zoneStates[zoneIndex].externalPlayer
                            .canPlay(PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA, zoneLayout)) {
                        if (getPosition(zoneLayout) < 3) {
                            zoneStates[zoneIndex].externalPlayer
                                    .setPlaybackState(PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA, true, zoneLayout);
                        } else {
                            zoneStates[zoneIndex].externalPlayer
                                    .setPlaybackState(PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA, false, zoneLayout);
                        }
                    } else {
                        //set sourceFlag
                        setSourceFlag(true, zoneLayout);
                        zoneStates[zoneIndex].pendingItems = queuedItems;
                        resumeUpdates(zoneLayout);
                    }
                }
            }
        }

        // False when the source matches no branch, when the zone has no handler for it, or when
        // the source flag blocked the start.
        return playbackStarted;
    }

    void setPrepared(boolean isPrepared, ZoneLayout zoneLayout) {
        int zoneIndex = PlayFiController.getInstance().getZoneId(zoneLayout);
        zoneStates[zoneIndex].prepared = isPrepared;
    }

    boolean isPrepared(ZoneLayout zoneLayout) {
        int zoneIndex = PlayFiController.getInstance().getZoneId(zoneLayout);
        return zoneStates[zoneIndex].prepared;
    }

    void setPaused(boolean isPaused, ZoneLayout zoneLayout) {
        int zoneIndex = PlayFiController.getInstance().getZoneId(zoneLayout);
        zoneStates[zoneIndex].paused = isPaused;
    }

    boolean isPaused(ZoneLayout zoneLayout) {
        int zoneIndex = PlayFiController.getInstance().getZoneId(zoneLayout);
        return zoneStates[zoneIndex].paused;
    }

    void setBuffering(boolean isBuffering, ZoneLayout zoneLayout) {
        int zoneIndex = PlayFiController.getInstance().getZoneId(zoneLayout);
        zoneStates[zoneIndex].buffering = isBuffering;
    }

    boolean isBuffering(ZoneLayout zoneLayout) {
        int zoneIndex = PlayFiController.getInstance().getZoneId(zoneLayout);
        return zoneStates[zoneIndex].buffering;
    }

    void setFinished(boolean isFinished, ZoneLayout zoneLayout) {
        int zoneIndex = PlayFiController.getInstance().getZoneId(zoneLayout);
        zoneStates[zoneIndex].finished = isFinished;
    }

    boolean isFinished(ZoneLayout zoneLayout) {
        int zoneIndex = PlayFiController.getInstance().getZoneId(zoneLayout);
        return zoneStates[zoneIndex].finished;
    }

    /**
     * Returns at once. Each call starts its own thread, and the work inside is serialized on lock,
     * so two chunk requests never call streamData at the same time.
     */
    void sendNextChunk(final ZoneLayout zoneLayout) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (lock) {
                    int zoneIndex = PlayFiController.getInstance().getZoneId(zoneLayout);

                    // A missing streamer or any nonzero errorCode stops chunk sending for the zone
                    // until one of them changes.
                    if ((zoneStates[zoneIndex].recorder != null) && (zoneStates[zoneIndex].errorCode == 0)) {
                        // While PlaybackController reports the zone as locked, the request is
                        // dropped without a log line and no chunk is sent.
                        if (!PlaybackController.getInstance().isLocked(zoneIndex)) {
                            if (!isDataSent(zoneLayout)) {
                                PlayerLog.i("sdk.singleton " + zoneLayout,
                                        "PlayFiPlayerSingleton - in sendNextChunkOfData()... about to call streamData( "
                                                + zoneStates[zoneIndex].bufferSize + " )...");

                                zoneStates[zoneIndex].recorder.streamData(zoneIndex, zoneStates[zoneIndex].bufferSize);

                                PlayerLog.i("sdk.singleton " + zoneLayout,
                                        "PlayFiPlayerSingleton - in sendNextChunkOfData()... streamData() just returned...");
                            } else {
                                // Logged when a chunk is asked for after dataSent is already true.
                                // The figure is remainingBytes modulo chunkSize, e.g. 10000
                                // remaining with 4096-byte chunks logs 1808.
                                PlayerLog.i("sdk.singleton " + zoneLayout,
                                        "PlayFiPlayerSingleton - WTF!!! tried to call streamData() after all data has already been sent!!!!!!!!..... asking to this many bytes: "
                                        + (zoneStates[zoneIndex].remainingBytes % zoneStates[zoneIndex].bufferSize));
                            }
                        }
                    } else {
                        PlayerLog.w("sdk.singleton "
                                + zoneLayout, "PlayFiPlayerSingleton -  cant sendNextChunkOfData due to mMediaRecorderGstThread was null &/or there was some error errorcode=="
                                + zoneStates[zoneIndex].errorCode);
                    }
                }
            }
        }).start();
    }

    /**
     * Once this is true, sendNextChunk no longer calls streamData for the zone and only logs.
     */
    boolean isDataSent(ZoneLayout zoneLayout) {
        int zoneIndex = PlayFiController.getInstance().getZoneId(zoneLayout);

        return zoneStates[zoneIndex].dataSent;
    }

    void setDataSent(boolean dataSent, ZoneLayout zoneLayout) {
        int zoneIndex = PlayFiController.getInstance().getZoneId(zoneLayout);

        zoneStates[zoneIndex].dataSent = dataSent;
    }

    /**
     * Stores the track and its fields without publishing them to the controller.
     */
    synchronized void setCurrentTrack(MediaItem mediaItem, ZoneLayout zoneLayout) {
        applyTrackMetadata(mediaItem, zoneLayout, false);
    }

    /**
     * Synchronized on the instance, not on lock, so it can run while a chunk is being sent. With
     * publish false, as from setCurrentTrack, the fields are stored but nothing is pushed to the
     * controller.
     */
    private synchronized void applyTrackMetadata(MediaItem mediaItem, ZoneLayout zoneLayout, boolean publish) {
        int zoneIndex = PlayFiController.getInstance().getZoneId(zoneLayout);
        // A null item still replaces currentTrack, but the stored names, art URI and source fields
        // from the previous track stay in place.
        if (mediaItem == null) {
            PlayerLog.w("sdk.singleton", "setCurrentlyPlayingFileMetaData - NULL");
            // The notification session is stopped only for the zone that is currentZone, and only
            // when that zone is not in the paired streaming state.
            if (zoneLayout == currentZone && zoneStates[zoneIndex].systemState != AlbumColumns.PlayfiDeviceState.PAIRED_CURRENTLY_STREAMING_STATE) {
                stopNotificationSession();
            }
        } else {
            PlayerLog.e("sdk.singleton", "setCurrentlyPlayingFileMetaData - " + mediaItem.getSongURI());
        }

        // The previous track must be saved before currentTrack is overwritten. Swapping these two
        // lines would make lastTrack equal the new item.
        zoneStates[zoneIndex].lastTrack = zoneStates[zoneIndex].currentTrack;
        zoneStates[zoneIndex].currentTrack = mediaItem;

        String albumArtPath = getAlbumTitle(zoneLayout);
        if (albumArtPath != null) {
            Bitmap albumArt = null;
            FileInputStream fis = null;
            try {
                // convert the supplied file to bitmap
                fis = new FileInputStream(albumArtPath);
                // If the file is missing, albumArt stays null and scaleAlbumArt still receives the
                // path.
                albumArt = BitmapFactory.decodeStream(fis);
            } catch (FileNotFoundException e) {
                PlayerLog.w("sdk.singleton", "PlayFiPlayerSingleton -  file not found exception... e == " + e);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        PlayerLog.w("sdk.singleton", "PlayFiPlayerSingleton -  could not close album art file... e == " + e);
                    }
                }
            }
            scaleAlbumArt(albumArt, albumArtPath, zoneLayout);
        } else {
            // No art path clears the zone's album art.
            setAlbumArt(null, null, null, zoneLayout);
        }

        if (mediaItem != null) {
            PlayerTypes.MusicService tempAudioContentSource = getAudioContentSource(zoneLayout);
            zoneStates[zoneIndex].albumName = mediaItem.getAlbumName();
            zoneStates[zoneIndex].artistName = mediaItem.getArtistName();
            zoneStates[zoneIndex].songName = mediaItem.getSongName();
            zoneStates[zoneIndex].stationName = mediaItem.getStationName();
            zoneStates[zoneIndex].stationId = mediaItem.getStationId();
            zoneStates[zoneIndex].userName = mediaItem.getUserNameString();
            zoneStates[zoneIndex].albumArtUri = mediaItem.getAlbumArtURI();
            zoneStates[zoneIndex].sourceName = tempAudioContentSource.getLabel();
            // Falls back to an empty description when no artwork resolver is set.
            zoneStates[zoneIndex].sourceDescription =
                    (artworkResolver != null) ? artworkResolver.getInfoDescription(tempAudioContentSource) : "";
            if (publish) {
                publishMetadata(zoneIndex, true);
            }
        }
    }

    private void publishMetadata(int zoneIndex, boolean useDefaultArt) {
        String imageURL = zoneStates[zoneIndex].albumArtUri;
        ZoneLayout zoneLayout = PlayFiController.getInstance().getZoneFromId(zoneIndex);
        PlayerTypes.MusicService tempAudioContentSource = getAudioContentSource(zoneLayout);
        // For local media, a stored art URI that is null, empty or the literal text "albumArtURI"
        // in any letter case is replaced by the path from getAlbumTitle. The result is then passed
        // through artworkResolver.getInfo.
        if ((tempAudioContentSource == PlayerTypes.MusicService.LOCAL_MEDIA) && (artworkResolver != null)) {
            String defaultArtPath = getAlbumTitle(zoneLayout);
            PlayerLog.i("sdk.singleton", "WebServerCallbackInterface (Player) - imageUrl: " +
                    imageURL + ", albumArtURI: " + defaultArtPath);
            String checkedImageUrl = ((imageURL == null) || (imageURL.length() == 0) ||
                    ("albumArtURI".equalsIgnoreCase(imageURL))) ? defaultArtPath : imageURL;
            checkedImageUrl = artworkResolver.getInfo(zoneLayout, checkedImageUrl);
            imageURL = checkedImageUrl;
        }
        // This runs after the local-media step, so a local track whose resolved URL came back
        // empty still gets the per-source default art.
        if (useDefaultArt && ((imageURL == null) || (imageURL.length() == 0)) && (artworkResolver != null)) {
            PlayerLog.i("sdk.singleton", "WebServerCallbackInterface (Player) - checkedImageUrl is EMPTY.");
            imageURL = artworkResolver.getInfoName(tempAudioContentSource);
            PlayerLog.i("sdk.singleton", "WebServerCallbackInterface (Player) - default art URL is " + imageURL);
        }

        PlayFiController.getInstance().updateZoneMetadata(zoneIndex, Integer.valueOf(8459022), zoneStates[zoneIndex].artistName,
                zoneStates[zoneIndex].albumName, zoneStates[zoneIndex].songName, zoneStates[zoneIndex].stationName, imageURL, zoneStates[zoneIndex].sourceName, zoneStates[zoneIndex].sourceDescription,
                zoneStates[zoneIndex].stationId, zoneStates[zoneIndex].userName);

        // Repeat and shuffle modes are dispatched only when the zone's channel implements
        // PlayerCapabilities, and each only when its matching capability flag is true.
        Channel delegate = findStateForZone(zoneLayout);
        if (delegate instanceof PlayerCapabilities) {
            PlayerCapabilities capabilities = (PlayerCapabilities) delegate;
            if (capabilities.supportsSourceInfo()) {
                setRepeatMode(tempAudioContentSource, getRepeatMode(zoneLayout, tempAudioContentSource));
            }
            if (capabilities.supportsArtwork()) {
                setShuffleMode(tempAudioContentSource, isShuffleEnabled(zoneLayout, tempAudioContentSource));
            }
        }
    }

    boolean isServerReachable(String serverIP) {
        boolean ret = false;
        try {
            URL url = new URL("http://" + serverIP);
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestProperty("Connection", "close");
            // Blocks the calling thread for up to 5 seconds on connect. The read timeout has no
            // effect here since nothing is read.
            urlc.setConnectTimeout(5000); //5 sec
            urlc.setReadTimeout(5000);
            urlc.connect();
            // Connected
            ret = true;
        } catch (Exception e) {
            // Every failure is caught here and reported as false, including the exception Android
            // raises for network access on the main thread.
            PlayerLog.e("sdk.singleton", "The server couldn't be contacted using the 'HttpURLConnection' class. We give up. Exception == " + e);
        }

        return ret;
    }

    MediaItem getCurrentTrack(ZoneLayout zoneLayout) {
        int zoneIndex = PlayFiController.getInstance().getZoneId(zoneLayout);
        return zoneStates[zoneIndex].currentTrack;
    }

    /**
     * Synchronized on the instance like setCurrentTrack, so a URL write cannot interleave with a
     * metadata update for any zone.
     */
    synchronized void setStreamUrl(String streamUrl, ZoneLayout zoneLayout) {
        int zoneIndex = PlayFiController.getInstance().getZoneId(zoneLayout);
        zoneStates[zoneIndex].streamUrl = streamUrl;
    }

    /**
     * Also refreshes maxPosition, in milliseconds, as a side effect. Returns 0 while there is no
     * streamer or an error code is set.
     */
    int getTrackDurationSec(ZoneLayout zoneLayout) {
        int realDuration = 0;
        int zoneIndex = PlayFiController.getInstance().getZoneId(zoneLayout);
        if ((zoneStates[zoneIndex].recorder == null) ||
                (zoneStates[zoneIndex].errorCode != 0)) {
            return realDuration;
        }

        // SiriusXM radio takes its duration from its own handler instead of the streamer.
        if ((getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.SIRIUSXM_RADIO) && (zoneStates[zoneIndex].zonePlayback != null)) {
            zoneStates[zoneIndex].maxPosition = zoneStates[zoneIndex].zonePlayback.getDuration(zoneLayout);
        } else {
            zoneStates[zoneIndex].maxPosition = zoneStates[zoneIndex].recorder.getDuration(zoneIndex);
        }

        // Negative durations are clamped to 0. The division below truncates, e.g. 215999 ms gives
        // 215 s.
        if (zoneStates[zoneIndex].maxPosition < 0) {
            zoneStates[zoneIndex].maxPosition = 0;
        }

        // milliseconds to seconds
        realDuration = zoneStates[zoneIndex].maxPosition / 1000;

        return realDuration;
    }

    void setElapsedSeconds(int elapsed, ZoneLayout zoneLayout) {
        int zoneIndex = PlayFiController.getInstance().getZoneId(zoneLayout);
        zoneStates[zoneIndex].elapsedSeconds = elapsed;

        // To know whether seek is available or not
        if (!mbIsSeekAvailable) {
            PlayerLog.d("sdk.singleton", "PlayFiPlayerSingleton - in mbIsSeekAvailable setElapsedTimeOfCurrentTrackInSeconds.."
                    + "mLastSeekToTimeInSec = " + mLastSeekToTimeInSec + " seconds = " + elapsed);
            // Seek stays disabled while the reported elapsed time equals the stored seek target.
            // It is re-enabled on the first report that differs, and the target is then reset to
            // -1.
            if (mLastSeekToTimeInSec != elapsed) {
                PlayerLog.d("sdk.singleton",
                        "PlayFiPlayerSingleton - in setElapsedTimeOfCurrentTrackInSeconds... mLastSeekToTimeInSec & elapsedTime matched..."
                                + " set mbIsSeekAvailable : TRUE, stored value  : " + mLastSeekToTimeInSec);
                mbIsSeekAvailable = true;
                mLastSeekToTimeInSec = -1;
            }
        }
    }

    int getPosition(ZoneLayout zone) {

        int zoneIndex = PlayFiController.getInstance().getZoneId(zone);

         if (zoneStates[zoneIndex].maxPosition <= 0) {
            // A non-positive maxPosition means no duration is known for the clamp below.
            getTrackDurationSec(zone);
        }
        
         // Clamps the stored position into the range 0 to maxPosition, both in milliseconds,
         // before converting. A stored 65400 returns 65, since the integer division truncates.
         if ( zoneStates[zoneIndex].position > zoneStates[zoneIndex].maxPosition ) {
            zoneStates[zoneIndex].position = zoneStates[zoneIndex].maxPosition;
        } else if ( zoneStates[zoneIndex].position < 0 ) {
            zoneStates[zoneIndex].position = 0;
        }
                 
        return  (int)(zoneStates[zoneIndex].position / 1000);
    }

    void markDirty(int zoneIndex) {
        zoneStates[zoneIndex].dirty = true;
    }

    synchronized void setPosition(long pos, ZoneLayout zone) {

        int zoneIndex = PlayFiController.getInstance().getZoneId(zone);

        // The caller passes seconds, but the clock keeps milliseconds, so 42 is stored as 42000.
        zoneStates[zoneIndex].position = pos * 1000;
    }

    synchronized void stopTimer(ZoneLayout zone)  {

        int zoneIndex = PlayFiController.getInstance().getZoneId(zone);

        if ( zoneStates[zoneIndex].progressTimer != null ) {
            zoneStates[zoneIndex].progressTimer.cancel();
            // A cancelled java.util.Timer cannot be scheduled again. Clearing the field lets
            // resumeUpdates build a fresh one.
            zoneStates[zoneIndex].progressTimer = null;
        }
        
    }
   
    synchronized void suspendUpdates(ZoneLayout zone) {

        int zoneIndex = PlayFiController.getInstance().getZoneId(zone);

        zoneStates[zoneIndex].updatesSuspended = true;
    }


    synchronized void resumeUpdates(ZoneLayout zone) {

        int zoneIndex = PlayFiController.getInstance().getZoneId(zone);

        zoneStates[zoneIndex].updatesSuspended = false;
        
        // Starts a timer only when none exists, so repeated resumes never stack timers. The first
        // tick comes 1 s after scheduling, then one every second.
        if ( zoneStates[zoneIndex].progressTimer == null ) {
            
            ProgressTask pt = new ProgressTask(zone);
   
            zoneStates[zoneIndex].progressTimer = new Timer();
            zoneStates[zoneIndex].progressTimer.schedule(pt, 1000, 1000);
        }
    }


    void resetClock() {
    	startTimeMillis = System.currentTimeMillis();
    }


    long getElapsedMillis() {
    	// Wall-clock difference, so it shifts if the system time is changed. Before the first
    	// resetClock, startTimeMillis is 0 and this returns time since the epoch.
    	return (System.currentTimeMillis() - startTimeMillis);
    }

    void release(ZoneLayout zone) {

        int zoneIndex = PlayFiController.getInstance().getZoneId(zone);

        // Every cleanup shares this one try, so an exception from any service ends the sequence
        // for this zone and is discarded. The notification cancel and source reset below still
        // run.
        try {
            // Listeners are cleared first, so nothing queued from this point reaches them through
            // the lists. Runnables already posted to the handler still run.
            clearListeners(zoneIndex);
            
            if(zoneStates[zoneIndex].sessionListener != null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for Media Browser service");
                zoneStates[zoneIndex].sessionListener.stop();
            }
            
            if(zoneStates[zoneIndex].sourceListener != null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for Pandora service");
                zoneStates[zoneIndex].sourceListener.onStopped();
            }
            
            if(zoneStates[zoneIndex].activityListener != null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for DLNA service");
                zoneStates[zoneIndex].activityListener.stop();
            }
            
            if(zoneStates[zoneIndex].eventListener != null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for Vtuner service");
                zoneStates[zoneIndex].eventListener.onStopped();
            }
            
            if(zoneStates[zoneIndex].artworkCallback != null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for QQMusic service");
                zoneStates[zoneIndex].artworkCallback.stop();
            }

            if(zoneStates[zoneIndex].queueController != null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for KKBox service");
                zoneStates[zoneIndex].queueController.clearQueue();
            }

            if(zoneStates[zoneIndex].servicePlayerAlt != null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for Deezer service");
                zoneStates[zoneIndex].servicePlayerAlt.onStopped();
            }

            if (zoneStates[zoneIndex].zonePlayback != null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for SiriusXm service");
                zoneStates[zoneIndex].zonePlayback.resetZone(zone);
            }

            if(zoneStates[zoneIndex].playerAdapter!= null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for GooglePlayMusic service");
                zoneStates[zoneIndex].playerAdapter.stop();
            }

            if(zoneStates[zoneIndex].sessionCallback!= null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for Rhapsody service");
                zoneStates[zoneIndex].sessionCallback.onStopped();
            }

            if(zoneStates[zoneIndex].serviceCallback!= null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for IHeartRadio service");
                zoneStates[zoneIndex].serviceCallback.onStopped();
            }

            if(zoneStates[zoneIndex].eventHandler!= null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for TIDAL service");
                zoneStates[zoneIndex].eventHandler.onStopped();
            }

            if(zoneStates[zoneIndex].progressCallback!= null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for Amazon service");
                zoneStates[zoneIndex].progressCallback.onStopped();
            }

            if(zoneStates[zoneIndex].servicePlayerExt!= null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for Juke service");
                zoneStates[zoneIndex].servicePlayerExt.onStopped();
            }

            if(zoneStates[zoneIndex].servicePlayer!= null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for Qobuz service");
                zoneStates[zoneIndex].servicePlayer.onStopped();
            }

            if(zoneStates[zoneIndex].metadataPlayer!= null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for TuneIn service");
                zoneStates[zoneIndex].metadataPlayer.onStopped();
            }
            if (zoneStates[zoneIndex].externalPlayer != null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for External service");
                zoneStates[zoneIndex].externalPlayer.onStopped();
            }
            if(zoneStates[zoneIndex].recorder != null) {
                zoneStates[zoneIndex].recorder.reset(zoneIndex);
            }
        } catch(Exception ignore) {
        }
        scheduleMediaSessionStop();
        
        // Cancel our notification.
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // cancel only removes a notification posted under this same id, so the posting side
            // must use 109901 too.
            notificationManager.cancel(109901);
            
        } catch (Exception ex) {
            PlayerLog.logError("sdk.singleton", "PlayFiPlayerSingleton - Error trying to cancel our notification!", ex);
        }

        // Resets every zone, not just the released one. Each zone keeps its last source in
        // previousSource.
        for (ZoneState z : zoneStates) {
            z.previousAudioContentSource = z.audioContentSource;
            z.audioContentSource = PlayerTypes.MusicService.NO_MEDIA;
        }

        listeners.clear();
        currentIndex2 = -1;
    }

    protected long getCurrentChunkTime(ZoneLayout zone){

        int zoneIndex = PlayFiController.getInstance().getZoneId(zone);

        return zoneStates[zoneIndex].recorder.getCurrentChunkTimeGst(zoneIndex);
    }

    protected boolean switchTrack(String sNewURL, ZoneLayout zone){

        int zoneIndex = PlayFiController.getInstance().getZoneId(zone);

        // Starting a new track clears the zone's error count before the switch.
        if (zoneStates[zoneIndex].errorCode != 0) {
            zoneStates[zoneIndex].errorCode=0;
        }
        return zoneStates[zoneIndex].recorder.switchToNewTrack(sNewURL, zoneIndex);

    }

    public void setOffset(long offset, ZoneLayout zone){

        int zoneIndex = PlayFiController.getInstance().getZoneId(zone);

        zoneStates[zoneIndex].recorder.setOffset(offset,zoneIndex);
    }

    void setRepeatMode (PlayerTypes.MusicService source, RepeatMode repeatMode) {
        int zoneIndex = indexOfSource(source);
        if (zoneIndex != -1) {
            PlayFiController core = PlayFiController.getInstance();
            core.setRepeatMode(core.getZoneFromId(zoneIndex), repeatMode);
        }
    }

    void setShuffleMode(PlayerTypes.MusicService source, boolean shuffle) {
        int zoneIndex = indexOfSource(source);
        if (zoneIndex != -1) {
            PlayFiController core = PlayFiController.getInstance();
            core.setShuffleMode(core.getZoneFromId(zoneIndex), shuffle);
        }
    }

    private int indexOfSource(PlayerTypes.MusicService source) {
        // Only the first four zones are scanned, and the first match wins. On no match it returns
        // -1, and the callers then change nothing.
        for (int i = 0; i < 4; i++) {
            if (zoneStates[i].audioContentSource == source) {
                return i;
            }
        }
        return -1;
    }

    void setTrackForSource(MediaItem track, ZoneLayout zone, boolean publish, PlayerTypes.MusicService source) {

        // Only acts when the caller's source is still the zone's current audio source. A stale
        // source is ignored.
        if ( source == getAudioContentSource(zone) ) {
        
    		int zoneIndex = PlayFiController.getInstance().getZoneId(zone);

            // Replace the head of the queue with the new track.
            if (zoneStates[zoneIndex].queue != null && zoneStates[zoneIndex].queue.size() > 0) {
                // Drops the first entry and appends the track at the end, so the queue length
                // stays the same. A null or empty queue is left unchanged.
                zoneStates[zoneIndex].queue.remove(0);
                zoneStates[zoneIndex].queue.add(track);
            }

        	// Set the requested track.
      		applyTrackMetadata(track, zone, publish);

            String sArtUri = track.getAlbumArtURI();
            loadAlbumArt(sArtUri, zone);
        }
    }

    void notifyResumed(int zoneIndex) {
        dispatchStateChange(PlaybackConstants.PlaybackEvent.RESUMED, zoneIndex);
    }

    void notifyPaused(int zoneIndex) {
        dispatchStateChange(PlaybackConstants.PlaybackEvent.PAUSED, zoneIndex);
    }

    void notifyPlayStarted(int zoneIndex) {
        dispatchStateChange(PlaybackConstants.PlaybackEvent.PLAY_STARTED, zoneIndex);
    }

    void notifyExternalPause(int zoneIndex) {
        dispatchStateChange(PlaybackConstants.PlaybackEvent.EXTERNAL_PAUSE, zoneIndex);
    }

    int getMasterCount(int zoneIndex) {
        return zoneStates[zoneIndex].lockCount;
    }

    int getActiveCount(int zoneIndex) {
        return zoneStates[zoneIndex].activeZoneCount;
    }

	private Channel findStateForZone(ZoneLayout zone) {
    	final PlayerTypes.MusicService audioSource = getAudioContentSource(zone);
        // Returns the first pending channel whose source matches the zone's audio source, or null
        // if none matches.
        for (Channel channel : pendingItems) {
            if (channel.getMusicService() == audioSource) return channel;
        }
        return null;
    }

    private void notifyArtwork(final Bitmap albumArt, final ZoneLayout zone, final boolean artUpdated) {

        int zoneIndex = PlayFiController.getInstance().getZoneId(zone);

        // A Collections.synchronizedList must be locked by hand while iterating, or concurrent
        // adds and removes can break the loop.
        synchronized (zoneStates[zoneIndex].artworkListeners) {
            for (final ArtworkListener listener : zoneStates[zoneIndex].artworkListeners) {
                final PlayerTypes.MusicService source = zoneStates[zoneIndex].audioContentSource;

                // Callbacks run on the handler's thread. The source is read under the list lock
                // before posting.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onArtworkReady(zone, source, albumArt, artUpdated);
                    }
                });
            }
        }
    }
    

    private synchronized void dispatchStateChange (final PlaybackConstants.PlaybackEvent state, int zoneIndex) {

        synchronized (zoneStates[zoneIndex].eventListeners) {

            for (final EventListener listener : zoneStates[zoneIndex].eventListeners) {
                final PlayerTypes.MusicService source = zoneStates[zoneIndex].audioContentSource;
                final ZoneLayout zone = PlayFiController.getInstance().getZoneFromId(zoneIndex);

                // Playback events reach listeners 150 ms late, while errors and artwork are posted
                // at once. Source and zone are captured now, so the callback sees the values as of
                // dispatch, not of delivery.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEvent(zone, source, state);
                    }
                },150);
            }
        }
    }

    private synchronized void dispatchEvent (final PlaybackConstants.MediaError error, int zoneIndex) {
        synchronized (zoneStates[zoneIndex].errorListeners) {

            for (final ErrorListener listener : zoneStates[zoneIndex].errorListeners) {
                final PlayerTypes.MusicService source = zoneStates[zoneIndex].audioContentSource;
                final ZoneLayout zone = PlayFiController.getInstance().getZoneFromId(zoneIndex);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(zone, source, error);
                    }
                });
            }
        }
    }


    private synchronized void clearListeners(int zoneIndex) {

        // Clears all four listener kinds for this zone only.
        zoneStates[zoneIndex].eventListeners.clear();
        zoneStates[zoneIndex].errorListeners.clear();
        zoneStates[zoneIndex].progressListeners.clear();
        zoneStates[zoneIndex].artworkListeners.clear();
    }

    boolean isSupportedZone(ZoneLayout zone) {
        // The redistribution and rear channel zones are the two layouts excluded.
        return zone != ZoneLayout.REDISTRIBUTION_ZONE && zone != ZoneLayout.REAR_CHANNEL_ZONE;
    }

    protected boolean isMasterZone(ZoneLayout zone) {
        return configureBuffer(zone) == 2;
    }


    // Advances the playback position once per second, nudging it towards the reported position.
    class ProgressTask extends TimerTask {

        final int zoneIndex;
        final ZoneLayout zone;

        public ProgressTask(ZoneLayout zone) {

            zoneIndex = PlayFiController.getInstance().getZoneId(zone);
            this.zone = zone;
        }
        
        @Override
        public void run() {
            
            // Drift is in whole seconds: depthCache against position converted from milliseconds.
            // With depthCache 10 and position 14000, drift is -4, so the clock is more than 3 s
            // ahead and is frozen until depthCache catches up.
            int drift = (int) (zoneStates[zoneIndex].elapsedSeconds - (zoneStates[zoneIndex].position / 1000));
            int offset = 0;
    
            if ( drift < -3 ) {
                zoneStates[zoneIndex].driftBad = true;
            } else {
                if ( zoneStates[zoneIndex].driftBad == true ) {
                    zoneStates[zoneIndex].driftBad = false;
                }
            }
            
            // A suspended or frozen tick returns before the position moves, so no progress
            // callbacks are posted for that second. The timer itself keeps running.
            if ( zoneStates[zoneIndex].updatesSuspended ||
                 zoneStates[zoneIndex].driftBad ) {
                return;
            }
            
            // The step is 1250 ms when the clock trails by more than 2 s and 750 ms when it leads
            // by more than 1 s. With depthCache 10 and position 7000, drift is 3, so position
            // becomes 8250. Drift from -1 to 2 advances exactly 1000 ms.
            if ( drift > 2 ) {
                offset = 250;
            } else if ( drift < -1 ) {
                offset = -250;
            }
        
            zoneStates[zoneIndex].position += (1000 + offset);
            
            synchronized (zoneStates[zoneIndex].progressListeners) {

	            for (final ProgressListener listener : zoneStates[zoneIndex].progressListeners) {
	            	
	                final PlayerTypes.MusicService source = zoneStates[zoneIndex].audioContentSource;
	                // Read once per listener, so every listener gets the clamped position in
	                // seconds. trackDuration is also in seconds.
	                final int currentPosition = getPosition(zone);
	                final int trackDuration = zoneStates[zoneIndex].maxPosition / 1000;

	                handler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                    	
	                        listener.onProgress(zone, source, currentPosition, trackDuration);
	                    }
	                });
	            }
            }
        }
    }

    boolean getCurrentlyHandlingATrackDataRequest(ZoneLayout zone) {
        return zoneStates[PlayFiController.getInstance().getZoneId(zone)].handlingTrackDataRequest;
    }

    void setCurrentlyHandlingATrackDataRequest(boolean handling, ZoneLayout zone) {
        zoneStates[PlayFiController.getInstance().getZoneId(zone)].handlingTrackDataRequest = handling;
    }

    boolean getCurrentlyBusyInStreamData(ZoneLayout zone) {
        return zoneStates[PlayFiController.getInstance().getZoneId(zone)].inStreamDataCall;
    }

    void setCurrentlyBusyInStreamData(boolean busy, ZoneLayout zone) {
        zoneStates[PlayFiController.getInstance().getZoneId(zone)].inStreamDataCall = busy;
    }

    boolean getCurrentlyBusyInSeekTo(ZoneLayout zone) {
        return zoneStates[PlayFiController.getInstance().getZoneId(zone)].inSeekToCall;
    }

    void setCurrentlyBusyInSeekTo(boolean busy, ZoneLayout zone) {
        zoneStates[PlayFiController.getInstance().getZoneId(zone)].inSeekToCall = busy;
    }

    /**
     * A finished seek clears the seek that was queued while the zone was busy.
     */
    void setSeeking(boolean seeking, ZoneLayout zone) {
        zoneStates[PlayFiController.getInstance().getZoneId(zone)].seekPending = seeking;
    }

    /**
     * True while the speaker is pulling the zone's stream, from its start until it pauses or stops.
     */
    boolean isStreaming(ZoneLayout zone) {
        return zoneStates[PlayFiController.getInstance().getZoneId(zone)].streaming;
    }

    void setStreaming(boolean streaming, ZoneLayout zone) {
        zoneStates[PlayFiController.getInstance().getZoneId(zone)].streaming = streaming;
    }

    /**
     * Position of the zone's current track in its queue, or -1 when it is not queued.
     */
    int getCurrentTrackIndex(ZoneLayout zone) {
        int zoneIndex = PlayFiController.getInstance().getZoneId(zone);
        if (zoneStates[zoneIndex].queue == null) {
            return -1;
        }
        return zoneStates[zoneIndex].queue.indexOf(zoneStates[zoneIndex].currentTrack);
    }

    /**
     * Moves the pending item at the given position to the end of the zone's queue.
     */
    private void processPendingQueue(int position, ZoneLayout zone) {
        int zoneIndex = PlayFiController.getInstance().getZoneId(zone);
        MediaItem item = zoneStates[zoneIndex].pendingItems.remove(position);
        if (zoneStates[zoneIndex].queue == null) {
            zoneStates[zoneIndex].queue = new ArrayList<>();
        }
        zoneStates[zoneIndex].queue.add(item);
    }

    /**
     * Asks the zone's speaker to pause the stream and holds the position clock; the speaker's
     * answer moves the zone to the paused state. Returns false when the zone is not playing.
     * (PlayerManager's pause and stop, isPlayable and stopPlayback, call it under this name.)
     */
    boolean resumePlayback(ZoneLayout zone) {
        if (!isPlaying(zone)) {
            return false;
        }
        suspendUpdates(zone);
        PlayFiController.getInstance().pausePlayback(zone);
        return true;
    }

    /**
     * Asks the zone's speaker to play on from where it paused; the speaker's answer moves the zone
     * back to streaming. Returns false when the zone is not paused.
     * (PlayerManager's resume, resetZone, calls it under this name.)
     */
    boolean pausePlayback(ZoneLayout zone) {
        if (!isSystemStatePaused(zone)) {
            return false;
        }
        PlayFiController.getInstance().resumePlayback(zone);
        resumeUpdates(zone);
        return true;
    }

    /**
     * The chunk the speaker asked for has been acknowledged: its track data request is done.
     */
    private void onStreamAcknowledged(ZoneLayout zone) {
        setCurrentlyHandlingATrackDataRequest(false, zone);
    }

    /**
     * The address of the zone's primary speaker; its stream goes out to port 10110 there.
     */
    void setOutputAddress(String ipAddress, ZoneLayout zone) {
        zoneStates[PlayFiController.getInstance().getZoneId(zone)].ipAddress = ipAddress;
    }

    /**
     * Per-zone state, reached through the controller's zone index.
     */
    class ZoneState {

        private int errorCode;

        private int lockCount;

        private int channelCount;

        private int bufferLevel;

        private boolean pendingStop;

        private int volume;

        private int maxVolume;

        private int sampleRate;

        private boolean buffering;

        private boolean prepared;

        /**
         * Compared in seconds against position / 1000.
         */
        private int elapsedSeconds;

        /**
         * Playback clock in milliseconds. setPosition writes seconds × 1000, and each tick adds
         * 750, 1000 or 1250.
         */
        private long position;

        /**
         * Track length in milliseconds. Progress callbacks report it divided by 1000.
         */
        private int maxPosition;

        protected boolean active;

        private boolean dirty;

        /**
         * Null whenever no progress timer is running for this zone. stopTimer and resumeUpdates
         * rely on that.
         */
        private Timer progressTimer;

        private boolean updatesSuspended;

        /**
         * Set while the clock leads elapsedSeconds by more than 3 s. Ticks are skipped until it
         * clears.
         */
        private boolean driftBad;

        private boolean proceed;

        private String  zoneName;

        private boolean sourceEnabled;

        private int sourceId;

        private int sourceType;

        private int activeZoneCount;

        private boolean sourceReady;

        private int sourceOffset;

        private boolean dataSent;

        private boolean finished;

        private boolean paused;

        private boolean playing;

        private boolean sourceFlag;

        private int sourceLimit;

        MediaRecorderGst recorder;

        String streamUrl;

        MediaItem currentTrack;

        Bitmap albumArt;

        Bitmap previousAlbumArt;

        Bitmap smallAlbumArt;

        String albumArtUrl;

        MediaItem lastTrack;

        ArrayList<MediaItem> queue;

        ArrayList<MediaItem> pendingItems;

        HashMap<String, PlayerTypes.PlayerError> songCache = new HashMap<>();

        int sourceLevel;

        // The service players registered through setPlayerOption, one per music service
        PlaybackSourceListener sourceListener;
        ActivityListener activityListener;
        PlaybackEventListener eventListener;
        ArtworkCallback artworkCallback;
        QueueController queueController;
        PlaybackSessionListener sessionListener;
        LegacyServicePlayerAlt servicePlayerAlt;
        ZonePlaybackControl zonePlayback;
        PlayerAdapter playerAdapter;
        ServiceStateCallback stateCallback;
        PlaybackReporter reporter;
        SessionCallback sessionCallback;
        ServiceCallback serviceCallback;
        PlaybackEventHandler eventHandler;
        ProgressCallback progressCallback;
        LegacyServicePlayerExt servicePlayerExt;
        LegacyServicePlayer servicePlayer;
        LegacyMetadataServicePlayer metadataPlayer;
        ExternalStreamingPlayer externalPlayer;

        /**
         * Each listener list is synchronized, and the dispatch loops hold its lock while
         * iterating.
         */
        List<ErrorListener> errorListeners =
                Collections.synchronizedList(new ArrayList<ErrorListener>());

        List<EventListener> eventListeners =
                Collections.synchronizedList(new ArrayList<EventListener>());

        List<ProgressListener> progressListeners =
                Collections.synchronizedList(new ArrayList<ProgressListener>());

        List<ArtworkListener> artworkListeners =
                Collections.synchronizedList(new ArrayList<ArtworkListener>());

        private boolean sampleFlag = false;

        private int bufferState = 0;

        private PlaybackConstants.InputFormat inputFormat = PlaybackConstants.InputFormat.INPUT_FORMAT_UNKNOWN;

        private PlayerTypes.MusicService audioContentSource = PlayerTypes.MusicService.NO_MEDIA;

        private PlayerTypes.MusicService previousAudioContentSource = PlayerTypes.MusicService.NO_MEDIA;

        private PlaybackConstants.AudioQuality audioQuality = PlaybackConstants.AudioQuality.STANDARD;

        private String titleA = null;

        private String titleB = null;

        private String titleC = null;

        private String titleD = null;

        private String titleE = null;

        private String titleF = null;

        private String titleG = null;

        private String titleH = null;

        private String titleI = null;

        // Track and source names kept for the metadata sent to the speaker
        String albumArtUri;
        String albumName;
        String artistName;
        String songName;
        String stationName;
        String stationId;
        String userName;
        String sourceName;
        String sourceLabel;
        String sourceDescription;
        String genreId;

        // Stream format found for the current url, and the stream's output settings
        String currentUrl;
        String lastInputUrl;
        PlaybackConstants.InputFormat lastInputFormat;
        boolean inputFormatFromCache;
        boolean inputTypeChecked;
        boolean needsFormatCheck;
        int channels;
        int depth;
        int bitDepth;
        int bufferSize;
        int bufferFrames;
        boolean pcmSigned;
        boolean pcmBigEndian;
        int jitterMs;
        int gain;
        int delay;
        String ipAddress;
        int remainingBytes;
        int totalBytes;
        boolean awaitingAck;
        boolean busy;
        boolean handlingTrackDataRequest;
        boolean inStreamDataCall;
        boolean inSeekToCall;
        boolean streaming;

        // Playback state of the zone
        AlbumColumns.PlayfiDeviceState systemState;
        int lastPlaybackCode;
        MediaItem currentMedia;
        boolean mediaInfoReady;
        int inputSampleRate;
        int inputBitDepth;
        int inputChannels;
        int keepAliveTime;
        int keepAliveRetries;
        boolean pausedByPhoneCall;
        boolean seekPending;
        int seekPosition;
        boolean pendingLocalReconnect;
        int lastLocalOffset;
        PlayerTypes.MusicService listener;
        PandoraTrack pandoraTrack;
        TagsCallback callback;
        List<byte[]> mBufferMutex;
        Map<Integer, byte[]> mBufferMutex2;
    }

    /** A Pandora track as the zone holds it; only whether it is an ad is asked. */
    interface PandoraTrack {
        boolean isAd();
    }

    /** Receives the icecast tags of the zone's stream. */
    interface TagsCallback {
        void onTags(ZoneLayout zone, String text, String songspot, String taid, String tpid, String cartCutId);
    }

}

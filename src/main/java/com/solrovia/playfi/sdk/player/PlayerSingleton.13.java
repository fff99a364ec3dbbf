package com.solrovia.playfi.sdk.player;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.solrovia.playfi.sdk.controller.ControllerTypes;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class PlayerSingleton {

    private int playerState;

    private boolean initialized;

    private boolean wakeLockHeld;

    private boolean wifiLockHeld;

    private boolean receiverRegistered;

    private int notificationLayoutId;

    private int notificationIconId;

    private int notificationTitleId;

    private int notificationArtistId;

    private int notificationArtId;

    private int notificationPlayId;

    private int notificationPauseId;

    private int notificationNextId;

    private int notificationCloseId;

    private int lockScreenLayoutId;

    private int lockScreenTitleId;

    private int lockScreenArtistId;

    private int lockScreenArtId;

    private int lockScreenPlayId;

    private PlayerEngine engine;

    private Context context;

    private List<Channel> pendingItems;

    private PowerManager.WakeLock wakeLock;

    private PowerManager.WakeLock screenWakeLock;

    private WifiManager.WifiLock wifiLock;

    private TelephonyManager telephonyManager;

    private BroadcastReceiver broadcastReceiver;

    private PendingIntent alarmPendingIntent;

    private AlarmManager alarmManager;

    private boolean inPhoneCall;

    private boolean alarmScheduled;

    private boolean serviceStarted;

    private int smallIconId;

    private final String channelId;

    private final String channelName;

    private boolean seekAvailable;

    private int currentIndex2;

    private Handler handler;

    private ZoneState[] zoneStates;

    private int largeIconId;

    private int defaultArtId;

    private int lockScreenPauseId;

    private Class<?> activityClass;

    private long startTimeMillis;

    final List<PlayerListener> listeners;

    int getPosition(ControllerTypes.ZoneLayout zone) {

        int zoneIndex = PlayFiController.core().getZoneIndex(zone);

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

    synchronized void setPosition(long pos, ControllerTypes.ZoneLayout zone) {

        int zoneIndex = PlayFiController.core().getZoneIndex(zone);

        // The caller passes seconds, but the clock keeps milliseconds, so 42 is stored as 42000.
        zoneStates[zoneIndex].position = pos * 1000;
    }

    synchronized void stopTimer(ControllerTypes.ZoneLayout zone)  {

        int zoneIndex = PlayFiController.core().getZoneIndex(zone);

        if ( zoneStates[zoneIndex].progressTimer != null ) {
            zoneStates[zoneIndex].progressTimer.cancel();
            // A cancelled java.util.Timer cannot be scheduled again. Clearing the field lets
            // resumeUpdates build a fresh one.
            zoneStates[zoneIndex].progressTimer = null;
        }
        
    }
   
    synchronized void suspendUpdates(ControllerTypes.ZoneLayout zone) {

        int zoneIndex = PlayFiController.core().getZoneIndex(zone);

        zoneStates[zoneIndex].updatesSuspended = true;
    }


    synchronized void resumeUpdates(ControllerTypes.ZoneLayout zone) {

        int zoneIndex = PlayFiController.core().getZoneIndex(zone);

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

    void release(ControllerTypes.ZoneLayout zone) {

        int zoneIndex = PlayFiController.core().getZoneIndex(zone);

        // Every cleanup shares this one try, so an exception from any service ends the sequence
        // for this zone and is discarded. The notification cancel and source reset below still
        // run.
        try {
            // Listeners are cleared first, so nothing queued from this point reaches them through
            // the lists. Runnables already posted to the handler still run.
            clearListeners(zoneIndex);
            
            if(zoneStates[zoneIndex].browserService != null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for Media Browser service");
                zoneStates[zoneIndex].browserService.cleanUp();
            }
            
            if(zoneStates[zoneIndex].pandoraService != null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for Pandora service");
                zoneStates[zoneIndex].pandoraService.cleanUp();
            }
            
            if(zoneStates[zoneIndex].dlnaService != null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for DLNA service");
                zoneStates[zoneIndex].dlnaService.cleanUp();
            }
            
            if(zoneStates[zoneIndex].vtunerService != null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for Vtuner service");
                zoneStates[zoneIndex].vtunerService.cleanUp();
            }
            
            if(zoneStates[zoneIndex].qqMusicService != null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for QQMusic service");
                zoneStates[zoneIndex].qqMusicService.cleanUp();
            }

            if(zoneStates[zoneIndex].kkboxService != null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for KKBox service");
                zoneStates[zoneIndex].kkboxService.cleanUp();
            }

            if(zoneStates[zoneIndex].deezerService != null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for Deezer service");
                zoneStates[zoneIndex].deezerService.cleanUp();
            }

            if (zoneStates[zoneIndex].siriusXmService != null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for SiriusXm service");
                zoneStates[zoneIndex].siriusXmService.cleanUp();
            }

            if(zoneStates[zoneIndex].googlePlayMusicService!= null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for GooglePlayMusic service");
                zoneStates[zoneIndex].googlePlayMusicService.cleanUp();
            }

            if(zoneStates[zoneIndex].rhapsodyService!= null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for Rhapsody service");
                zoneStates[zoneIndex].rhapsodyService.cleanUp();
            }

            if(zoneStates[zoneIndex].iHeartRadioService!= null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for IHeartRadio service");
                zoneStates[zoneIndex].iHeartRadioService.cleanUp();
            }

            if(zoneStates[zoneIndex].tidalService!= null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for TIDAL service");
                zoneStates[zoneIndex].tidalService.cleanUp();
            }

            if(zoneStates[zoneIndex].amazonService!= null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for Amazon service");
                zoneStates[zoneIndex].amazonService.cleanUp();
            }

            if(zoneStates[zoneIndex].jukeService!= null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for Juke service");
                zoneStates[zoneIndex].jukeService.cleanUp();
            }

            if(zoneStates[zoneIndex].qobuzService!= null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for Qobuz service");
                zoneStates[zoneIndex].qobuzService.cleanUp();
            }

            if(zoneStates[zoneIndex].tuneInService!= null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for TuneIn service");
                zoneStates[zoneIndex].tuneInService.cleanUp();
            }
            if (zoneStates[zoneIndex].externalService != null) {
                PlayerLog.log("sdk.singleton", "CleanUp called for External service");
                zoneStates[zoneIndex].externalService.cleanUp();
            }
            if(zoneStates[zoneIndex].artworkResolver != null) {
                zoneStates[zoneIndex].artworkResolver.reset(zoneIndex);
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
            z.previousSource = z.source;
            z.source = MediaTypes.MediaSource.NO_MEDIA;
        }

        listeners.clear();
        currentIndex2 = -1;
    }

    protected long getCurrentChunkTime(ControllerTypes.ZoneLayout zone){

        int zoneIndex = PlayFiController.core().getZoneIndex(zone);

        return zoneStates[zoneIndex].artworkResolver.getCurrentChunkTimeGst(zoneIndex);
    }

    protected boolean switchTrack(String sNewURL, ControllerTypes.ZoneLayout zone){

        int zoneIndex = PlayFiController.core().getZoneIndex(zone);

        // Starting a new track clears the zone's error count before the switch.
        if (zoneStates[zoneIndex].errorCount != 0) {
            zoneStates[zoneIndex].errorCount=0;
        }
        return zoneStates[zoneIndex].artworkResolver.switchToNewTrack(sNewURL, zoneIndex);

    }

    public void setOffset(long offset, ControllerTypes.ZoneLayout zone){

        int zoneIndex = PlayFiController.core().getZoneIndex(zone);

        zoneStates[zoneIndex].artworkResolver.setOffset(offset,zoneIndex);
    }

    void setSourceInfo (MediaTypes.MediaSource source, RepeatMode repeatMode) {
        int zoneIndex = indexOfSource(source);
        if (zoneIndex != -1) {
            PlayFiController core = PlayFiController.core();
            core.setRepeatMode(core.getZone(zoneIndex), repeatMode);
        }
    }

    void setSourceFlag(MediaTypes.MediaSource source, boolean b) {
        int zoneIndex = indexOfSource(source);
        if (zoneIndex != -1) {
            PlayFiController core = PlayFiController.core();
            core.setZoneFlag(core.getZone(zoneIndex), b);
        }
    }

    private int indexOfSource(MediaTypes.MediaSource source) {
        // Only the first four zones are scanned, and the first match wins. On no match it returns
        // -1, and the callers then change nothing.
        for (int i = 0; i < 4; i++) {
            if (zoneStates[i].source == source) {
                return i;
            }
        }
        return -1;
    }

    void setTrackForSource(MediaItem track, ControllerTypes.ZoneLayout zone, boolean b, MediaTypes.MediaSource source) {

        // Only acts when the caller's source is still the zone's current audio source. A stale
        // source is ignored.
        if ( source == getAudioContentSource(zone) ) {
        
    		int zoneIndex = PlayFiController.core().getZoneIndex(zone);

            // Replace the head of the queue with the new track.
            if (zoneStates[zoneIndex].queue != null && zoneStates[zoneIndex].queue.size() > 0) {
                // Drops the first entry and appends the track at the end, so the queue length
                // stays the same. A null or empty queue is left unchanged.
                zoneStates[zoneIndex].queue.remove(0);
                zoneStates[zoneIndex].queue.add(track);
            }

        	// Set the requested track.
      		applyTrackMetadata(track, zone, b);

            String sArtUri = track.getAlbumArtURI();
            applyArtwork(sArtUri, zone);
        }
    }

    void notifyResumed(int zoneIndex) {
        dispatchStateChange(PlayerTypes.PlaybackEvent.RESUMED, zoneIndex);
    }

    void notifyPaused(int zoneIndex) {
        dispatchStateChange(PlayerTypes.PlaybackEvent.PAUSED, zoneIndex);
    }

    void notifyPlayStarted(int zoneIndex) {
        dispatchStateChange(PlayerTypes.PlaybackEvent.PLAY_STARTED, zoneIndex);
    }

    void notifyExternalPause(int zoneIndex) {
        dispatchStateChange(PlayerTypes.PlaybackEvent.EXTERNAL_PAUSE, zoneIndex);
    }

    int getMasterCount(int zoneIndex) {
        return zoneStates[zoneIndex].lockCount;
    }

    int getActiveCount(int zoneIndex) {
        return zoneStates[zoneIndex].activeZoneCount;
    }

	private Channel findStateForZone(ControllerTypes.ZoneLayout zone) {
    	final MediaTypes.MediaSource audioSource = getAudioContentSource(zone);
        // Returns the first pending channel whose source matches the zone's audio source, or null
        // if none matches.
        for (Channel channel : pendingItems) {
            if (channel.getSource() == audioSource) return channel;
        }
        return null;
    }

    private void notifyArtwork(final Bitmap albumArt, final ControllerTypes.ZoneLayout zone, final boolean artUpdated) {

        int zoneIndex = PlayFiController.core().getZoneIndex(zone);

        // A Collections.synchronizedList must be locked by hand while iterating, or concurrent
        // adds and removes can break the loop.
        synchronized (zoneStates[zoneIndex].artworkListeners) {
            for (final ArtworkListener listener : zoneStates[zoneIndex].artworkListeners) {
                final MediaTypes.MediaSource source = zoneStates[zoneIndex].source;

                // Callbacks run on the handler's thread. The source is read under the list lock
                // before posting.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onArtworkChanged(zone, source, albumArt, artUpdated);
                    }
                });
            }
        }
    }
    

    private synchronized void dispatchStateChange (final PlayerTypes.PlaybackEvent state, int zoneIndex) {

        synchronized (zoneStates[zoneIndex].eventListeners) {

            for (final EventListener listener : zoneStates[zoneIndex].eventListeners) {
                final MediaTypes.MediaSource source = zoneStates[zoneIndex].source;
                final ControllerTypes.ZoneLayout zone = PlayFiController.core().getZone(zoneIndex);

                // Playback events reach listeners 150 ms late, while errors and artwork are posted
                // at once. Source and zone are captured now, so the callback sees the values as of
                // dispatch, not of delivery.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPlaybackEvent(zone, source, state);
                    }
                },150);
            }
        }
    }

    private synchronized void dispatchEvent (final PlayerTypes.MediaError error, int zoneIndex) {
        synchronized (zoneStates[zoneIndex].errorListeners) {

            for (final ErrorListener listener : zoneStates[zoneIndex].errorListeners) {
                final MediaTypes.MediaSource source = zoneStates[zoneIndex].source;
                final ControllerTypes.ZoneLayout zone = PlayFiController.core().getZone(zoneIndex);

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

    boolean isSupportedZone(ControllerTypes.ZoneLayout zone) {
        // The redistribution and rear channel zones are the two layouts excluded.
        return zone != ControllerTypes.ZoneLayout.REDISTRIBUTION_ZONE && zone != ControllerTypes.ZoneLayout.REAR_CHANNEL_ZONE;
    }

    protected boolean isPlayerConfigured() {
        return seekAvailable;
    }

    protected boolean isMasterZone(ControllerTypes.ZoneLayout zone) {
        return configureBuffer(zone) == 2;
    }


    // Advances the playback position once per second, nudging it towards the reported position.
    class ProgressTask extends TimerTask {

        final int zoneIndex;
        final ControllerTypes.ZoneLayout zone;

        public ProgressTask(ControllerTypes.ZoneLayout zone) {

            zoneIndex = PlayFiController.core().getZoneIndex(zone);
            this.zone = zone;
        }
        
        @Override
        public void run() {
            
            // Drift is in whole seconds: depthCache against position converted from milliseconds.
            // With depthCache 10 and position 14000, drift is -4, so the clock is more than 3 s
            // ahead and is frozen until depthCache catches up.
            int drift = (int) (zoneStates[zoneIndex].depthCache - (zoneStates[zoneIndex].position / 1000));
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
	            	
	                final MediaTypes.MediaSource source = zoneStates[zoneIndex].source;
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

    /**
     * Per-zone state, reached through the controller's zone index.
     */
    class ZoneState {

        private GooglePlayMusicServicePlayer googlePlayMusicService;

        private StreamingServicePlayer streamingService;

        private StationPlayer stationService;

        private RhapsodyServicePlayer rhapsodyService;

        private IHeartRadioServicePlayer iHeartRadioService;

        private TidalServicePlayer tidalService;

        private AmazonServicePlayer amazonService;

        private ExternalServicePlayer externalService;

        private JukeServicePlayer jukeService;

        private QobuzServicePlayer qobuzService;

        private TuneInServicePlayer tuneInService;

        private int errorCount;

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
        private int depthCache;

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
         * Set while the clock leads depthCache by more than 3 s. Ticks are skipped until it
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

        private int elapsedSeconds;

        private boolean dataSent;

        private boolean finished;

        private boolean paused;

        private boolean playing;

        private boolean sourceFlagValue;

        private int sourceLimit;

        MediaRecorderGst artworkResolver;

        StreamTypes.StreamInfo streamInfo;

        MediaItem currentTrack;

        Bitmap albumArt;

        Bitmap previousAlbumArt;

        String artUrl;

        MediaItem previousTrack;

        Bitmap fallbackArt;

        ArrayList<MediaItem> queue;

        HashMap<String, MediaTypes.PlaybackItem> songCache;

        String songUrl;

        int sourceLevel;

        private MediaBrowserServicePlayer browserService;

        private PandoraServicePlayer pandoraService;

        private DlnaServicePlayer dlnaService;

        private QQMusicServicePlayer qqMusicService;

        private KKBoxServicePlayer kkboxService;

        private VtunerServicePlayer vtunerService;

        private DeezerServicePlayer deezerService;

        private SiriusXmServicePlayer siriusXmService;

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

        private PlayerTypes.InputFormat inputFormat = PlayerTypes.InputFormat.INPUT_FORMAT_UNKNOWN;

        private MediaTypes.MediaSource source = MediaTypes.MediaSource.NO_MEDIA;

        private MediaTypes.MediaSource previousSource = MediaTypes.MediaSource.NO_MEDIA;

        private PlayerTypes.AudioQuality audioQuality = PlayerTypes.AudioQuality.STANDARD;

        private String titleA = null;

        private String titleB = null;

        private String titleC = null;

        private String titleD = null;

        private String titleE = null;

        private String titleF = null;

        private String titleG = null;

        private String titleH = null;

        private String titleI = null;
    }

    /**
     * The instance is created when Holder is first touched, and JVM class initialisation makes
     * that single creation thread-safe.
     */
    private static class Holder {
        private static PlayerSingleton instance = new PlayerSingleton();
    }

}

package com.solrovia.playfi.sdk.player;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;

import java.util.List;
import java.util.Map;

/**
 *  Entry point for audio playback on zones. Calls are forwarded to the player singleton after the requested zone
 *  has been checked.
 */
public class PlayerManager {

    /* Holder class, loaded on the first call to getInstance(). */
    private static class InstanceHolder {
        /**
         * The JVM initializes the holder class on first access, so the instance is created lazily
         * and exactly once, without explicit locking.
         */
        private static final PlayerManager INSTANCE = new PlayerManager();
    }

    /* PlayerController Singleton Instance */
    private PlayerSingleton controller = PlayerSingleton.getInstance();

    /* PlaybackController Singleton Instance */
    private PlaybackController settings = PlaybackController.getInstance();

    /* Set once a track has been started on any zone */
    private boolean everStarted = false;



    /**
     *  Instantiates a new PlayerManager object.
     */
    private PlayerManager() {

        // Empty Constructor

    }

    /**
     *  Returns the Singleton Instance of PlayerManager.
     *  @return <b>PlayerManager:</b> Singleton Instance.
     */
    public static PlayerManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     *  Configures the player with the application context and the list of channels.
     *  @param context <b>Context:</b> Activity or Application Context.
     *  @param musicServiceCapabilityList <b>List: Channel:</b> Channels available for playback.
     *  @throws IllegalArgumentException If musicServiceCapabilityList is null.
     */
    public void initialize(Context context, List<Channel> musicServiceCapabilityList) {

        // This is checked before the context is touched, so a null list fails even when the
        // context is valid.
        if(musicServiceCapabilityList == null) {
            throw new IllegalArgumentException("Invalid argument: musicServiceCapabilityList can't be null.");
        }

        // The context must not be null. null is not an Application, so it would reach
        // getApplicationContext.
        Context applicationContext;
        // An Application is passed through as is. Any other Context, such as an Activity, is
        // replaced by its application context before it is handed to the long-lived controller.
        if (!(context instanceof Application)) {

            applicationContext = context.getApplicationContext();

        } else {

            applicationContext = context;

        }

        controller.initialize(applicationContext, musicServiceCapabilityList);

    }

    /**
     *  Configures the player. The first fourteen values and the player class are passed to the player
     *  configuration, the remaining eighteen values to the notification configuration.
     *  @param playerClass <b>Class<?>:</b> Player class to use.
     */
    public void configure(int musicQueueSize, int cacheSize, int advancePrefetchTriggerSecs,
                          int advancePrefetchTimeoutSecs, int minimumPrefetchTimeSecs, int bufferTimeOutSecs,
                          int timeoutActionFlag, int safeAdvanceFlag, int confirmPlaybackFlag,
                          int upnpReportIntervalSecs, int forwardSkipTimeoutSecs, int reverseSkipTimeoutSecs,
                          int abandonSessionFlag, int canExtractDataFlag,
                          int streamingStartRangeBytes, int streamingRangeBytes, int streamInterruptTimeSecs,
                          int upnpRangeSupportFlag, int streamTimeoutSecs, int requireCacheFlag,
                          int requireSuppressionFlag, int requirePersistenceFlag, int persistenceOverrideFlag,
                          int diagnosticsEnabledFlag, int unrecognizedExtensionSupportFlag,
                          int byteRangeCorruptionFlag, int pendingResponseTimeoutSecs,
                          int withTrackChangeTimeoutSecs, int withoutTrackChangeTimeoutSecs,
                          int trackChangeStartPlaybackTimeoutSecs, int withoutTrackChangeStartPlaybackTimeoutSecs,
                          int audioPatchCaptureSizeKb,
                          Class<?> playerClass) {

        // The values are forwarded by position, and all of them are ints. Swapping two parameters
        // compiles but silently mismatches the values. The player configuration is applied before
        // the notification configuration.
        controller.configurePlayer(musicQueueSize, cacheSize, advancePrefetchTriggerSecs,
                advancePrefetchTimeoutSecs, minimumPrefetchTimeSecs, bufferTimeOutSecs, timeoutActionFlag,
                safeAdvanceFlag, confirmPlaybackFlag, upnpReportIntervalSecs, forwardSkipTimeoutSecs,
                reverseSkipTimeoutSecs, abandonSessionFlag, canExtractDataFlag, playerClass);

        controller.configureNotifications(streamingStartRangeBytes, streamingRangeBytes, streamInterruptTimeSecs,
                upnpRangeSupportFlag, streamTimeoutSecs, requireCacheFlag, requireSuppressionFlag,
                requirePersistenceFlag, persistenceOverrideFlag, diagnosticsEnabledFlag,
                unrecognizedExtensionSupportFlag, byteRangeCorruptionFlag, pendingResponseTimeoutSecs,
                withTrackChangeTimeoutSecs, withoutTrackChangeTimeoutSecs, trackChangeStartPlaybackTimeoutSecs,
                withoutTrackChangeStartPlaybackTimeoutSecs, audioPatchCaptureSizeKb);

    }

    /**
     *  Registers a listener for the given zone.
     *  @param trackListener <b>ErrorListener:</b> Listener to register.
     *  @param zone <b>ZoneLayout:</b> The zone to monitor.
     *  @throws IllegalArgumentException if trackListener is null.
     */
    public void addCallback(ErrorListener trackListener, SpeakerEnums.ZoneLayout zone) {

        // The null check runs before the zone check, so a null listener throws even for an
        // unsupported zone.
        if(trackListener == null) {
            throw new IllegalArgumentException("theInterface is null");
        }

        // For an unsupported zone, the registration is silently dropped and nothing is thrown.
        if(isZoneReady(zone)) {

            controller.addErrorListener(trackListener, zone);

        }

    }

    /**
     *  Deregisters a listener for the given zone.
     *  @param trackListener <b>ErrorListener:</b> Listener to deregister.
     *  @param zone <b>ZoneLayout:</b> The zone to stop watching.
     */
    public void removeCallback(ErrorListener trackListener, SpeakerEnums.ZoneLayout zone) {

        // There is no null check on removal; the listener is forwarded as given for a supported
        // zone.
        if(isZoneReady(zone)) {

            controller.removeErrorListener(trackListener, zone);

        }

    }

    /**
     *  Registers a listener for the given zone.
     *  @param errorListener <b>ProgressListener:</b> Listener to register.
     *  @param zone <b>ZoneLayout:</b> The zone to monitor.
     *  @throws IllegalArgumentException if errorListener is null.
     */
    public void addStateCallback(ProgressListener errorListener, SpeakerEnums.ZoneLayout zone) {

        // The null check comes before the zone check, as in addCallback.
        if(errorListener == null) {
            throw new IllegalArgumentException("theInterface is null");
        }

        if(isZoneReady(zone)) {

            controller.addProgressListener(errorListener, zone);

        }

    }

    /**
     *  Deregisters a listener for the given zone.
     *  @param errorListener <b>ProgressListener:</b> Listener to deregister.
     *  @param zone <b>ZoneLayout:</b> The zone to stop watching.
     */
    public void removeStateCallback(ProgressListener errorListener, SpeakerEnums.ZoneLayout zone) {

        if(isZoneReady(zone)) {

            controller.removeProgressListener(errorListener, zone);

        }

    }

    /**
     *  Registers a listener for the given zone.
     *  @param progressListener <b>EventListener:</b> Listener to register.
     *  @param zone <b>ZoneLayout:</b> The zone to monitor.
     *  @throws IllegalArgumentException if progressListener is null.
     */
    public void addListener(EventListener progressListener, SpeakerEnums.ZoneLayout zone) {

        // The null check comes before the zone check, so the ZONE_0 overload also throws on a null
        // listener.
        if(progressListener == null) {
            throw new IllegalArgumentException("theInterface is null");
        }

        if(isZoneReady(zone)) {

            controller.addTrackListener(progressListener, zone);

        }

    }

    /**
     *  Registers a listener for Zone 0.
     *  @param progressListener <b>EventListener:</b> Listener to register.
     */
    public void addListener(EventListener progressListener) {
        // Listeners registered here can only be removed from ZONE_0.
        addListener(progressListener, SpeakerEnums.ZoneLayout.ZONE_0);
    }

    /**
     *  Deregisters a listener for the given zone.
     *  @param progressListener <b>EventListener:</b> Listener to deregister.
     *  @param zone <b>ZoneLayout:</b> The zone to stop watching.
     */
    public void removeListener(EventListener progressListener, SpeakerEnums.ZoneLayout zone) {

        if(isZoneReady(zone)) {

            controller.removeTrackListener(progressListener, zone);

        }

    }

    /**
     *  Deregisters a listener for Zone 0.
     *  @param progressListener <b>EventListener:</b> Listener to deregister.
     */
    public void removeListener(EventListener progressListener) {
        removeListener(progressListener, SpeakerEnums.ZoneLayout.ZONE_0);
    }

    /**
     *  Registers a listener for the given zone.
     *  @param artworkListener <b>ArtworkListener:</b> Listener to register.
     *  @param zone <b>ZoneLayout:</b> The zone to monitor.
     *  @throws IllegalArgumentException if artworkListener is null.
     */
    public void addUpdateListener(ArtworkListener artworkListener, SpeakerEnums.ZoneLayout zone) {

        // The null check comes before the zone check.
        if(artworkListener == null) {
            throw new IllegalArgumentException("theInterface is null");
        }

        if(isZoneReady(zone)) {

            controller.addBufferListener(artworkListener, zone);

        }

    }

    /**
     *  Deregisters a listener for the given zone.
     *  @param artworkListener <b>ArtworkListener:</b> Listener to deregister.
     *  @param zone <b>ZoneLayout:</b> The zone to stop watching.
     */
    public void removeUpdateListener(ArtworkListener artworkListener, SpeakerEnums.ZoneLayout zone) {

        if(isZoneReady(zone)) {

            controller.removeBufferListener(artworkListener, zone);

        }

    }

    /**
     *  Stops the notification session and releases all supported zones.
     */
    public void reset() {

        // These three steps always run, even if no zone is supported. Afterwards, zones are
        // released one by one.
        controller.stopNotificationSession();
        controller.cancelScreenOffAlarm();
        controller.unregisterNotificationReceiver();

        // Every ZoneLayout value is visited. Unsupported ones are skipped, so release is only
        // called for supported zones.
        for (SpeakerEnums.ZoneLayout zone : SpeakerEnums.ZoneLayout.values()) {

            if(isZoneReady(zone))  {

                controller.release(zone);

            }

        }

    }

    /**
     *  Loads a media item as local media.
     *  @param mediaItem <b>MediaItem:</b> MediaItem to be played.
     *  @param zone <b>ZoneLayout:</b> The zone the media will be loaded into.
     */
    @Deprecated
    public PlayerTypes.PlayerError loadMedia(MediaItem mediaItem, SpeakerEnums.ZoneLayout zone) {

        return loadInternal(mediaItem, zone, PlayerTypes.MusicService.LOCAL_MEDIA);

    }

    /**
     *  Loads a media item as external streaming media.
     *  @param mediaItem <b>MediaItem:</b> Music Item to be loaded and played.
     *  @param zone <b>ZoneLayout:</b> The zone the stream will be loaded into.
     */
    @Deprecated
    public PlayerTypes.PlayerError loadExternalStream(MediaItem mediaItem, SpeakerEnums.ZoneLayout zone) {

        return loadInternal(mediaItem, zone, PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA);

    }

    /**
     *  Loads a media item from the given source, or returns UNSUPPORTED if the zone is not supported.
     */
    private PlayerTypes.PlayerError loadInternal(MediaItem mediaItem, SpeakerEnums.ZoneLayout zone,
                                                 PlayerTypes.MusicService source) {

        // Stays UNSUPPORTED unless the zone is supported, in which case the controller's result
        // replaces it.
        PlayerTypes.PlayerError returnValue = PlayerTypes.PlayerError.UNSUPPORTED;

        if(isZoneReady(zone)) {

            returnValue = controller.startTrack(mediaItem, zone, source);
            everStarted |= returnValue == PlayerTypes.PlayerError.NO_ERROR;

        }

        return returnValue;

    }


    /**
     *  Loads a track without service id, name and category.
     *
     *  @param albumArtUriString String containing a reference to an albumArt Uri.
     *  @param streamingUrlString String containing a url of the audio stream to play.
     *  @param trackTitle String specifying the audio Track's title.
     *  @param artistNameString String containing the name of the audio track's artist.
     *  @param albumTitleString String containing the name of the album the track is on.
     *  @param sourceType MusicService Type of the Track Data Source.
     *  @param zone Zone to load the Track into.
     *  @return PlayerError describing the result, UNSUPPORTED if the zone is not supported.
     */
    public PlayerTypes.PlayerError loadTrack(String albumArtUriString, String streamingUrlString,
                                             String trackTitle, String artistNameString, String albumTitleString,
                                             PlayerTypes.MusicService sourceType,
                                             SpeakerEnums.ZoneLayout zone) {

        // Service id, name and category are passed as null.
        return loadTrackFull(albumArtUriString, null, null,
                null, streamingUrlString, trackTitle, artistNameString, albumTitleString, sourceType, zone);

    }

    /**
     *  Loads a track from album art, service and track data.
     *  @param albumArtUriString String containing a reference to an albumArt Uri.
     *  @param serviceIdString String containing the service id of the track.
     *  @param serviceNameString String containing the service name.
     *  @param serviceCategoryString String containing the category of the track.
     *  @param streamingUrlString String containing a url of the audio stream to play.
     *  @param trackTitle String specifying the audio Track's title.
     *  @param artistNameString String containing the name of the audio track's artist.
     *  @param albumTitleString String containing the name of the album the track is on.
     *  @param sourceType MusicService Type of the Track Data Source.
     *  @param zone Zone to load the Track into.
     *  @return PlayerError describing the result, UNSUPPORTED if the zone is not supported.
     */
    @Deprecated
    public PlayerTypes.PlayerError loadTrackFull(String albumArtUriString, String serviceIdString,
                                                 String serviceNameString, String serviceCategoryString,
                                                 String streamingUrlString, String trackTitle,
                                                 String artistNameString, String albumTitleString,
                                                 PlayerTypes.MusicService sourceType,
                                                 SpeakerEnums.ZoneLayout zone) {

        PlayerTypes.PlayerError returnValue = PlayerTypes.PlayerError.UNSUPPORTED;

        if(isZoneReady(zone)) {

            returnValue = controller.startPlayback(albumArtUriString, serviceIdString, serviceNameString,
                    serviceCategoryString, streamingUrlString, trackTitle, artistNameString, albumTitleString,
                    sourceType, zone);

        }

        return returnValue;

    }

    /**
     *  Indicates if a zone is currently playing audio data.
     *  @param zone <b>ZoneLayout:</b> Zone to check.
     *  @return <b>boolean:</b> True if the requested zone is playing, false otherwise.
     */
    public boolean isActive(SpeakerEnums.ZoneLayout zone) {

        boolean returnValue = false;

        if(isZoneReady(zone)) {

            returnValue = controller.isPlaying(zone);

        }

        return returnValue;

    }

    /**
     *  Indicates if a zone is streaming. The zone is not checked first.
     *  @param zone <b>ZoneLayout:</b> Zone to check.
     *  @return <b>boolean:</b> True if the requested zone is streaming, false otherwise.
     */
    public boolean isAvailable(SpeakerEnums.ZoneLayout zone) {

        return controller.isStreaming(zone);

    }

    /**
     *  Pauses a playing zone.
     *  @param zone <b>ZoneLayout:</b> The zone to pause.
     *  @return <b>boolean:</b> The controller's result, false if the zone is not supported.
     */
    public boolean isPlayable(SpeakerEnums.ZoneLayout zone) {

        boolean returnValue = false;

        if(isZoneReady(zone)) {

            returnValue = controller.resumePlayback(zone);

        }

        return returnValue;

    }

    /**
     *  Stops playback of a zone.
     *  @param zone <b>ZoneLayout:</b> The zone to stop.
     *  @return <b>boolean:</b> True if the zone was stopped successfully, false otherwise.
     */
    public boolean stopPlayback(SpeakerEnums.ZoneLayout zone) {

        // Passes a null serviceId, so isServerReachable is asked about null.
        return stopPlayback(zone, null);

    }

    /**
     *  Stops playback of a zone and suppresses the notification if the server is reachable.
     *
     *  @param zone <b>ZoneLayout:</b> The zone to stop.
     *  @param serviceId <b>String:</b> Service Id of a server.
     *
     *  @return <b>boolean:</b> True if the zone was stopped successfully, false otherwise.
     */
    public boolean stopPlayback(SpeakerEnums.ZoneLayout zone, String serviceId) {

        boolean returnValue = false;

        if(isZoneReady(zone)) {

            returnValue =  controller.resumePlayback(zone);

            // The notification is suppressed only when the controller call succeeded and the
            // server is reachable. An unreachable server still yields true.
            if(returnValue) {

                if(controller.isServerReachable(serviceId)) {
                    controller.suppressNotification();
                }

            }

        }

        return returnValue;

    }

    /**
     *  Indicates if a zone is paused.
     *  @param zone <b>ZoneLayout:</b> Zone to check.
     *  @return <b>boolean:</b> True if the requested zone is paused, false otherwise.
     */
    public boolean isPrepared(SpeakerEnums.ZoneLayout zone) {

        boolean returnValue = false;

        if(isZoneReady(zone)) {

            returnValue =  controller.isSystemStatePaused(zone);

        }

        return returnValue;

    }

    /**
     *  Allows the notification and resumes the paused zone.
     *  @param zone <b>ZoneLayout:</b> The zone to reset.
     */
    public void resetZone(SpeakerEnums.ZoneLayout zone) {

        if(isZoneReady(zone)) {

            // The notification is allowed before the zone is paused. Neither step runs for an
            // unsupported zone.
            controller.allowNotification();
            controller.pausePlayback(zone);

        }

    }

    /**
     *  Returns the current song of a zone.
     *  @param zone <b>ZoneLayout:</b> Zone whose Track Data will be returned.
     *  @return MediaItem of the current song, null if the zone is not supported.
     */
    public MediaItem getSession(SpeakerEnums.ZoneLayout zone) {

        MediaItem returnValue= null;

        if(isZoneReady(zone)) {

            returnValue =  controller.getCurrentSong(zone);

        }

        return returnValue;

    }

    /**
     *  Returns the last song of a zone.
     *  @param zone <b>ZoneLayout:</b> Zone whose Track Data will be returned.
     *  @return MediaItem of the last song, null if the zone is not supported.
     */
    @Deprecated
    public MediaItem getSessionForZone(SpeakerEnums.ZoneLayout zone) {

        MediaItem returnValue= null;

        if(isZoneReady(zone)) {

            returnValue =  controller.getLastSong(zone);

        }

        return returnValue;

    }

    /**
     *  Clears the state of a zone.
     *  @param zone <b>ZoneLayout:</b> Zone whose state should be cleared.
     */
    @Deprecated
    public void releaseZone(SpeakerEnums.ZoneLayout zone) {

        if(isZoneReady(zone)) {

            controller.clearState(zone);

        }

    }

    /**
     *  Returns the duration of the zone's track in seconds.
     *  @param zone <b>ZoneLayout:</b> Zone whose Track's duration will be returned.
     *  @return <b>int:</b> Duration of the loaded track, 0 if the zone is not supported.
     */
    public int getVolume(SpeakerEnums.ZoneLayout zone) {

        // 0 is also what a supported zone may report, so it does not by itself mean "unsupported".
        int returnValue = 0;

        if(isZoneReady(zone)) {

            returnValue =  controller.getTrackDurationSec(zone);

        }

        return returnValue;

    }

    /**
     *  Returns the playback position of a zone.
     *  @param zone <b>ZoneLayout:</b> Zone to return the position for.
     *  @return <b>int:</b> Position of the zone, 0 if the zone is not supported.
     */
    public int getVolumeLimit(SpeakerEnums.ZoneLayout zone) {

        int returnValue = 0;

        if(isZoneReady(zone)) {

            returnValue =  controller.getPosition(zone);

        }

        return returnValue;

    }

    /**
     *  Seeks to the specified position in the track of a zone.
     *  @param seconds <b>int:</b> Position to seek to.
     *  @param zone <b>ZoneLayout:</b> Zone to seek.
     */
    public void setVolume(int seconds, SpeakerEnums.ZoneLayout zone) {

        if(isZoneReady(zone)) {

            // Always passes true as the third argument to seekTo.
            controller.seekTo(seconds, zone, true);

        }

    }

    /**
     *  Resumes playback of a zone.
     *  @param zone <b>ZoneLayout:</b> Zone to be played back.
     *  @return <b>boolean:</b> True if playback started, false otherwise.
     */
    public boolean resumePlayback(SpeakerEnums.ZoneLayout zone) {

        boolean returnValue = false;

        if(isZoneReady(zone)) {

            // Passes true, so the next track starts playing once it is set.
            returnValue = startPlayback(zone, true);

        }

        return returnValue;

    }

    /**
     *  Moves to the next track of a zone and clears the playback flag unless the source is ready or the media
     *  is a podcast or custom talk.
     *  @param destinationZone <b>ZoneLayout:</b> Zone to load the track into.
     *  @param startPlayback <b>boolean:</b> If true, playback starts once the track is loaded.
     *  @return <b>boolean:</b> True if the track was set successfully, false otherwise.
     */
    private boolean startPlayback(SpeakerEnums.ZoneLayout destinationZone, boolean startPlayback) {

        boolean returnValue;

        // dispatchCommand op 391801 calls this method directly, so the zone check here is the only
        // one on that path.
        if(isZoneReady(destinationZone)) {

            returnValue =  controller.nextTrack(startPlayback, destinationZone, false);

            // The playback flag is cleared only when nextTrack succeeded and the source is not
            // ready. Even then, the three listed podcast or talk types keep the flag. getMediaType
            // is queried once per comparison.
            if (returnValue && !controller.isSourceReady(destinationZone) && getMediaType(destinationZone) != PlayerTypes
                    .MusicService.VTUNER_PODCAST && getMediaType(destinationZone) != PlayerTypes.MusicService
                    .TUNEIN_PODCAST && getMediaType(destinationZone) != PlayerTypes.MusicService
                    .IHEARTRADIO_CUSTOM_TALK) {
                // The index comes from the PlayFiController singleton, not from the player
                // singleton held in controller.
                settings.setSourceFlag(false, getZoneIndex(destinationZone));
            }

        } else {

            // An unsupported zone never reaches nextTrack.
            returnValue = false;

        }

        return returnValue;

    }

    /**
     *  Moves a zone to its previous track.
     *
     *  @param zoneToStop Requested Zone.
     *  @return <b>boolean:</b> Always false.
     */
    public boolean pausePlayback(SpeakerEnums.ZoneLayout zoneToStop) {

        if(isZoneReady(zoneToStop)) {

            controller.previousTrack(zoneToStop);

        }

        return false;

    }

    /**
     *  Stops the notification session and makes the zone the current item, if the player is configured.
     *  @param zone <b>ZoneLayout:</b> The zone to restart the player for.
     */
    public void restartZone(SpeakerEnums.ZoneLayout zone) {

        // isPlayerConfigured is only queried when the zone is supported. Both must hold before the
        // session is stopped.
        if(isZoneReady(zone) && controller.isPlayerConfigured()) {

            controller.stopNotificationSession();
            controller.setCurrentItem(zone);

        }

    }

    /**
     *  Returns the currently active Zone.
     *  @return <b>ZoneLayout:</b> The active Zone.
     */
    public SpeakerEnums.ZoneLayout getCurrentZone() {

        return controller.getCurrentItem();

    }

    /**
     *  @return <b>boolean:</b> True if playback pauses on a phone call, false otherwise.
     */
    public boolean isPauseOnPhoneCall() {

        return controller.isPauseOnPhoneCall();

    }

    /**
     *  Sets whether playback pauses on a phone call.
     */
    public void setPauseOnPhoneCall(boolean pause) {

        controller.setPauseOnPhoneCall(pause);

    }

    /**
     *  @return <b>boolean:</b> True if the screen is kept on, false otherwise.
     */
    public boolean isKeepTheScreenOn() {

        return controller.isKeepTheScreenOn();

    }

    /**
     *  Sets whether the screen is kept on.
     *  @param enable <b>boolean:</b> Enable or disable keeping the screen on.
     */
    public void setKeepTheScreenOn(boolean enable) {

        controller.setKeepTheScreenOn(enable);

    }

    /**
     *  Registers a PlaybackListener.
     *  @param theInterface <b>PlaybackListener:</b> PlaybackListener to be registered.
     */
    @Deprecated
    public void setListener(PlaybackListener theInterface) {

        controller.addListener(theInterface);

    }

    /**
     *  Deregisters a PlaybackListener.
     *  @param playbackListenerKey <b>PlaybackListener:</b> Listener to deregister.
     */
    @Deprecated
    public void removeListener(PlaybackListener playbackListenerKey) {

        controller.removeListener(playbackListenerKey);

    }

    /**
     *  Registers a MediaInfoProvider.
     *  @param mediaProvider <b>MediaInfoProvider:</b> New MediaInfoProvider.
     */
    @Deprecated
    public void setInfoProvider(MediaInfoProvider mediaProvider) {

        controller.setDelegate(mediaProvider);

    }

    /**
     *  Deregisters a MediaInfoProvider.
     *  @param mediaProvider <b>MediaInfoProvider:</b> MediaInfoProvider to deregister.
     */
    @Deprecated
    public void removeInfoProvider(MediaInfoProvider mediaProvider) {

        controller.clearDelegate(mediaProvider);

    }

    /**
     *  Returns the audio content source of the track in the requested zone.
     *  @param zone <b>ZoneLayout:</b> The Zone whose source will be returned.
     *  @return MusicService of the zone, NO_MEDIA if the zone is not supported.
     */
    public PlayerTypes.MusicService getMediaType(SpeakerEnums.ZoneLayout zone) {

        // An unsupported zone reports NO_MEDIA, which is none of the types startPlayback exempts.
        PlayerTypes.MusicService returnValue = PlayerTypes.MusicService.NO_MEDIA;

        if(isZoneReady(zone)) {

            returnValue = controller.getAudioContentSource(zone);

        }

        return returnValue;

    }

    /**
     *  Returns the previous audio content source of the requested zone.
     *  @param zone <b>ZoneLayout:</b> The Zone whose source will be returned.
     *  @return MusicService of the zone, NO_MEDIA if the zone is not supported.
     */
    @Deprecated
    public PlayerTypes.MusicService getMediaTypeLegacy(SpeakerEnums.ZoneLayout zone) {

        PlayerTypes.MusicService returnValue = PlayerTypes.MusicService.NO_MEDIA;

        if(isZoneReady(zone)) {

            returnValue = controller.getPreviousAudioContentSource(zone);

        }

        return returnValue;

    }

    /**
     *  Checks a device against a MusicService. The zone is not checked first.
     *
     *  @param device <b>Device:</b> Device to be checked.
     *  @param mediaService <b>MusicService:</b> Audio Content Source to check.
     *  @param zone <b>ZoneLayout:</b> Destination Zone.
     *  @return <b>boolean:</b> The controller's result.
     */
    @Deprecated
    public boolean canPlay(Device device, PlayerTypes.MusicService mediaService, SpeakerEnums.ZoneLayout zone) {

        return controller.canSkipToTrack(device, mediaService, zone);

    }

    /**
     *  Loads a Uri into the requested zone.
     *  @param uriString <b>String:</b> Uri String of the Audio Content to be loaded.
     *  @param zone <b>ZoneLayout:</b> Zone to load the Audio Content into.
     *  @return <b>PlayerError:</b> Result of loading, UNSUPPORTED if the zone is not supported.
     */
    public PlayerTypes.PlayerError loadUri(String uriString, SpeakerEnums.ZoneLayout zone) {

        PlayerTypes.PlayerError returnValue = PlayerTypes.PlayerError.UNSUPPORTED;

        if(isZoneReady(zone)) {

            returnValue = controller.getSourceError(uriString, zone);

        }

        return returnValue;

    }

    /**
     *  Returns the requested Zone's Album Art.
     * @param nullIsSuccess <b>boolean:</b> Flag passed to the controller.
     * @param zone <b>ZoneLayout:</b> Zone to request album art for.
     * @return <b>Bitmap:</b> Album Art of the zone, null if the zone is not supported.
     */
    public synchronized Bitmap getAlbumArt(boolean nullIsSuccess, SpeakerEnums.ZoneLayout zone) {

        // This is the same monitor the synchronized modifier already holds. Java monitors are
        // reentrant, so this block never waits. It serializes only against the other synchronized
        // methods of this instance.
        synchronized (this) {

            Bitmap returnValue = null;

            if(isZoneReady(zone)) {

                returnValue =  controller.getAlbumArt(nullIsSuccess, zone);

            }

            return returnValue;

        }
    }

    /**
     *  Returns the art url of the requested zone.
     *  @param zone <b>ZoneLayout:</b> Zone to return the url for.
     *  @return <b>String:</b> Art url of the zone, null if the zone is not supported.
     */
    @Deprecated
    public synchronized String getNowPlayingName(SpeakerEnums.ZoneLayout zone) {

        // This is the same monitor as the method lock, and it is re-entered without waiting.
        synchronized (this) {

            String returnValue = null;

            if(isZoneReady(zone)) {

                returnValue =  controller.getAlbumArtUrl(zone);

            }

            return returnValue;

        }
    }

    /**
     *  @param zone Zone to return album art for
     *  @return Previous Album Art of the zone, null if the zone is not supported.
     */
    @Deprecated
    public synchronized Bitmap getAlbumArtLegacy(SpeakerEnums.ZoneLayout zone) {

        // This is the same monitor as the method lock, and it is re-entered without waiting.
        synchronized (this) {
            Bitmap returnValue = null;

            if(isZoneReady(zone)) {

                returnValue =  controller.getPreviousAlbumArt(zone);

            }

            return returnValue;

        }
    }

    /**
     *  Stops a zone.
     *  @param zone <b>ZoneLayout:</b> The zone to stop.
     */
    public void clearZone(SpeakerEnums.ZoneLayout zone) {

        if(isZoneReady(zone)) {

            controller.stop(zone);

        }

    }

    /**
     *  @param zone <b>ZoneLayout:</b> The zone to look up.
     *  @return <b>String:</b> The controller's value for the zone, null if the zone is not supported.
     */
    public String getStreamUrl(SpeakerEnums.ZoneLayout zone) {

        String returnValue = null;

        if(isZoneReady(zone)) {

            returnValue =  controller.getAlbumTitle(zone);

        }

        return returnValue;

    }

    /**
     * @param zone Zone to look up.
     * @return The controller's fallback value for the zone, null if the zone is not supported.
     */
    @Deprecated
    public String getStreamUrlLegacy(SpeakerEnums.ZoneLayout zone) {

        String returnValue = null;

        if(isZoneReady(zone)) {

            returnValue =  controller.getAlbumTitleFallback(zone);

        }

        return returnValue;

    }

    /**
     * Determines if the given service has the feature.
     *
     * @param serviceId <b>String:</b> Service Id to check.
     * @return <b>boolean:</b> The controller's result.
     */
    public boolean hasFeature(String serviceId) {

        return controller.isUrlReachable(serviceId);

    }

    /**
     *  Returns the PlaybackController used for playback settings.
     *  @return <b>PlaybackController:</b> The PlaybackController of this PlayerManager.
     */
    public PlaybackController getSettings() {

        return settings;

    }

    /**
     *  Sends a command to the player of a zone.
     *  @param zone <b>ZoneLayout:</b> Zone whose player will receive the command.
     *  @param invokeReturn <b>int:</b> Command to invoke.
     *  @param params <b>Object(s):</b> Command parameters.
     *  @return <b>int:</b> Result of the command, -1 if the zone is not supported.
     */
    @Deprecated
    public int invokeCommand(SpeakerEnums.ZoneLayout zone, int invokeReturn, Object... params) {

        // -1 marks an unsupported zone. Otherwise, the controller's value is returned unchanged.
        int returnValue = -1;

        if(isZoneReady(zone)) {

            returnValue =  controller.setPlayerOption(zone, invokeReturn, params);

        }

        return returnValue;

    }

    /**
     * Retrieves the playback position of the requested zone.
     *
     * @param zoneOfPlayer <b>ZoneLayout:</b> Zone to query.
     *
     * @return <b>long:</b> Position of the zone, 0 if the zone is not supported.
     */
    public long getPosition(SpeakerEnums.ZoneLayout zoneOfPlayer) {

        // 0L is returned for an unsupported zone, which a caller cannot tell apart from position
        // zero.
        long returnValue = 0L;

        if(isZoneReady(zoneOfPlayer)) {

            returnValue = controller.getCurrentChunkTime(zoneOfPlayer);

        }

        return returnValue;

    }

    /**
     * Switches the zone to mediaSource through the controller. Returns false if the zone is not
     * supported.
     */
    public boolean selectSource(String mediaSource, SpeakerEnums.ZoneLayout zone) {

        boolean returnValue = false;

        if(isZoneReady(zone)) {

            returnValue = controller.switchTrack(mediaSource, zone);

        }

        return returnValue;

    }

    /**
     * Unlike setVolume, which takes seconds, this forwards milliseconds to setOffset.
     */
    public void seekTo(long milliseconds, SpeakerEnums.ZoneLayout zoneToSeek) {

        if(isZoneReady(zoneToSeek)) {

            controller.setOffset(milliseconds, zoneToSeek);

        }

    }

    /**
     *  Reports station information for a zone.
     *
     *  @param stationId String containing a station id.
     *  @param stationSource The source that is providing the station.
     */
    @Deprecated
    public void setStation(SpeakerEnums.ZoneLayout zone, String stationId, String name, PlayerTypes.MusicService
            stationSource) {

        if(isZoneReady(zone)) {

            controller.reportTrackInfo(zone, stationId, name, stationSource);

        }

    }

    /**
     *  Sets a name for a zone.
     *  @param zone Zone the name is associated with.
     *  @param name Name to set.
     */
    @Deprecated
    public void setTrackUrl(String name, SpeakerEnums.ZoneLayout zone) {

        if(isZoneReady(zone)) {

            controller.setGenreId(name, zone);

        }

    }

    /**
     *  Sets the audio quality of a zone. The zone is not checked first.
     *
     * @param zone <b>ZoneLayout:</b> Affected Zone.
     * @param value <b>AudioQuality:</b> New Audio Quality.
     */
    @Deprecated
    public void setOption(SpeakerEnums.ZoneLayout zone, PlaybackConstants.AudioQuality value) {

        controller.setAudioQuality(zone, value);

    }

    /**
     *  @param zone Zone to return audio quality for
     *  @return AudioQuality of the requested zone
     */
    @Deprecated
    public PlaybackConstants.AudioQuality getOption(SpeakerEnums.ZoneLayout zone) {

        return controller.getAudioQuality(zone);

    }

    /**
     *  @return The controller's pending state flag.
     */
    @Deprecated
    public boolean isBusy() {

        return controller.consumeStatePending();

    }

    /**
     *  @return Elapsed time in milliseconds.
     */
    @Deprecated
    public long getElapsedTime() {

        return controller.getElapsedMillis();

    }

    /**
     *  Resets the controller's clock.
     */
    @Deprecated
    public void resetClock() {

        controller.resetClock();

    }

    /**
     *  Allows the notification.
     */
    @Deprecated
    public void allowNotification() {

        controller.allowNotification();

    }

    /**
     *  Enables or disables the media session.
     */
    @Deprecated
    public void setMediaSessionEnabled(boolean isEnabled) {

        controller.setMediaSessionEnabled(isEnabled);

    }

    /**
     * Forwarded directly, with no zone to check.
     */
    @Deprecated
    public void setSkipThreshold(boolean quality, long threshold) {

        controller.setPositionInfo(quality, threshold);

    }

    /**
     * Forwarded directly, with no zone to check.
     */
    @Deprecated
    public void setRepeatMode(PlayerTypes.MusicService source, RepeatMode repeatMode) {

        controller.setRepeatMode(source, repeatMode);

    }

    /**
     * Forwarded directly, with no zone to check.
     */
    @Deprecated
    public void setShuffleMode(PlayerTypes.MusicService source, boolean shuffle) {

        controller.setShuffleMode(source, shuffle);

    }

    /**
     *  Runs a hidden command. The first argument must be the access key, the rest are the command's parameters.
     *  @param op Command code.
     *  @param arguments Access key followed by the command's parameters.
     *  @return Result of the command, or null.
     */
    @Deprecated
    public Object dispatchCommand(int op, Object... arguments) {

        // A missing, empty or non-String first argument returns null before the key is checked. An
        // explicit null varargs array is handled here as well.
        if (arguments == null || (arguments.length <= 0) || !(arguments[0] instanceof String)) {

            return null;

        }

        // Only an exact character match of the key runs a command. Any other key, like any unknown
        // op, falls through to the final null.
        if(((String)arguments[0]).contentEquals("fe23ht2207d99r74oif169a5fwz035h634g65q64")) {

            // The count includes the access key in arguments[0], so "size != 2" means the key plus
            // exactly one parameter. For example, a zone command is called as dispatchCommand(op,
            // key, zone), which gives size 2.
            final int size = arguments.length;

            switch (op) {

                case 391801: {

                    if (size != 2) {
                        return null;
                    }

                    // This passes false, so the zone moves to the next track without starting
                    // playback. The result is autoboxed to Boolean, and false comes back for an
                    // unsupported zone.
                    return startPlayback((SpeakerEnums.ZoneLayout) arguments[1], false);

                }case 391802: {

                    // Expects the key, a ZoneLayout and a Boolean.
                    if(size != 3) {

                        return null;

                    }

                    SpeakerEnums.ZoneLayout requested = ((SpeakerEnums.ZoneLayout)arguments[1]);

                    if(isZoneReady(requested)) {

                        // The cast unboxes arguments[2], so it must be a non-null Boolean or the
                        // cast throws.
                        return controller.canStopForZone(requested, (boolean)arguments[2]);

                    }

                    // An unsupported zone gives false, while a wrong argument count gives null, so
                    // callers can tell the two apart.
                    return false;

                }case 391803: {

                    if(size != 2) {

                        return null;

                    }

                    SpeakerEnums.ZoneLayout requested = ((SpeakerEnums.ZoneLayout)arguments[1]);

                    if(isZoneReady(requested)) {

                        return controller.canPlayZone(requested);

                    }

                    return false;

                }case 391804: {

                    if(size != 2) {

                        return null;

                    }

                    SpeakerEnums.ZoneLayout requested = ((SpeakerEnums.ZoneLayout)arguments[1]);

                    // This is the result when the zone is not supported.
                    PlaybackConstants.InputFormat returnValue = PlaybackConstants.InputFormat.INPUT_FORMAT_UNKNOWN;

                    if(isZoneReady(requested)) {

                        returnValue =  controller.getInputFormat(requested);

                    }

                    return returnValue;

                }case 391805: {

                    // Expects the key plus ten Integer values, passed to configureLayout in order.
                    if(size != 11) {

                        return null;

                    }

                    // These are reference casts to Integer, so each element must be an Integer. A
                    // null element is passed on as null, not rejected here.
                    controller.configureLayout((Integer)arguments[1],
                            (Integer)arguments[2], (Integer)arguments[3], (Integer)arguments[4],
                            (Integer)arguments[5], (Integer)arguments[6], (Integer)arguments[7], (Integer)arguments[8],
                            (Integer)arguments[9], (Integer)arguments[10]);

                    return null;

                }case 391806: {

                    // There is no count check here, so any number of extra arguments after the key
                    // is ignored.
                    return controller.isPlayerConfigured();

                }case 391807: {

                    if(size != 2) {

                        return null;

                    }

                    // Unlike most zone commands, the zone is passed on without the isZoneReady
                    // check.
                    controller.onPlayerUpdate((SpeakerEnums.ZoneLayout)arguments[1]);

                    return null;

                }case 391808: {

                    if(size != 2) {

                        return null;

                    }

                    // The track is always set to null for the given zone. The zone is not checked
                    // first.
                    controller.setCurrentTrack(null, ((SpeakerEnums.ZoneLayout)arguments[1]));

                    return null;

                }case 391809: {

                    if(size != 2) {

                        return null;

                    }

                    SpeakerEnums.ZoneLayout requested = ((SpeakerEnums.ZoneLayout)arguments[1]);

                    // The zone is passed on without the isZoneReady check.
                    return controller.isMasterZone(requested);

                }case 391810: {

                    if(size != 3) {

                        return null;

                    }

                    SpeakerEnums.ZoneLayout requested = ((SpeakerEnums.ZoneLayout)arguments[1]);

                    // The zone is not checked first. arguments[2] must be a non-null Boolean.
                    return controller.restartPlayQueue(requested, (boolean)arguments[2]);

                }case 391811: {

                    if(size != 2) {

                        return null;

                    }

                    // The cast unboxes, so arguments[1] must be a non-null Integer.
                    controller.setOpusEncodingComplexity((int)arguments[1]);

                    return null;

                }case 391812: {

                    // Takes the key alone. Any extra argument makes the command return null.
                    if(size != 1) {

                        return null;

                    }

                    return controller.getOpusEncodingComplexity();

                }case 391813: {

                    if(size != 2) {

                        return null;

                    }

                    SpeakerEnums.ZoneLayout requested = ((SpeakerEnums.ZoneLayout)arguments[1]);

                    // This matches the nextTrack call in startPlayback, but skips the zone check
                    // and never touches the playback flag.
                    return controller.nextTrack(false, requested, false);

                }case 391814: {

                    // The key plus 34 values. arguments[3] must be a Map<String, Object>, and the
                    // cast is unchecked, so a wrong map type only fails where its entries are
                    // used. Every other value must be a non-null Integer.
                    if(size != 35) {

                        return null;

                    }

                    /* 35 arguments expected. */
                    controller.initialize((int)arguments[1], (int)arguments[2], (Map<PlayerTypes.MusicService, Integer>)arguments[3],
                            (int)arguments[4], (int)arguments[5], (int)arguments[6], (int)arguments[7],
                            (int)arguments[8], (int)arguments[9], (int)arguments[10], (int)arguments[11],
                            (int)arguments[12], (int)arguments[13], (int)arguments[14], (int)arguments[15],
                            (int)arguments[16], (int)arguments[17], (int)arguments[18], (int)arguments[19],
                            (int)arguments[20], (int)arguments[21], (int)arguments[22], (int)arguments[23],
                            (int)arguments[24], (int)arguments[25], (int)arguments[26], (int)arguments[27],
                            (int)arguments[28], (int)arguments[29], (int)arguments[30], (int)arguments[31],
                            (int)arguments[32], (int)arguments[33], (int)arguments[34]);

                    return null;

                }default:

                    break;

            }

        }

        // Reached for a key mismatch or an unknown op.
        return null;

    }

    // The names the app's screens and services call; each is the PlayerManager method that does
    // the job.

    public PlaybackController getControllerCallback() {
        return getSettings();
    }

    public Object setConfiguration(int op, Object... arguments) {
        return dispatchCommand(op, arguments);
    }

    public Object executeCommand(int op, Object... arguments) {
        return dispatchCommand(op, arguments);
    }

    public Object invoke(int op, Object... arguments) {
        return dispatchCommand(op, arguments);
    }

    public void setReady(boolean ready) {
        setMediaSessionEnabled(ready);
    }

    public void setAudioPrompts(boolean enabled, long intervalMs) {
        setSkipThreshold(enabled, intervalMs);
    }

    public void addPlaybackListener(PlaybackListener listener) {
        setListener(listener);
    }

    public void removePlaybackListener(PlaybackListener listener) {
        removeListener(listener);
    }

    public void setMediaInfoProvider(MediaInfoProvider mediaProvider) {
        setInfoProvider(mediaProvider);
    }

    public void clearMediaInfoProvider(MediaInfoProvider mediaProvider) {
        removeInfoProvider(mediaProvider);
    }

    public void addErrorListener(ErrorListener listener, SpeakerEnums.ZoneLayout zone) {
        addCallback(listener, zone);
    }

    public void addEventListener(EventListener listener, SpeakerEnums.ZoneLayout zone) {
        addListener(listener, zone);
    }

    public void removeEventListener(EventListener listener, SpeakerEnums.ZoneLayout zone) {
        removeListener(listener, zone);
    }

    public void addProgressListener(ProgressListener listener, SpeakerEnums.ZoneLayout zone) {
        addStateCallback(listener, zone);
    }

    public PlayerTypes.PlayerError play(String streamingUrl, String stationName, String stationId, String userName,
                                        String trackTitle, String artistName, String albumTitle, String albumArtUri,
                                        PlayerTypes.MusicService sourceType, SpeakerEnums.ZoneLayout zone) {
        return loadTrackFull(streamingUrl, stationName, stationId, userName, trackTitle, artistName, albumTitle,
                albumArtUri, sourceType, zone);
    }

    public PlayerTypes.PlayerError playStream(String streamingUrl, String trackTitle, String artistName,
                                              String albumTitle, String albumArtUri, PlayerTypes.MusicService sourceType,
                                              SpeakerEnums.ZoneLayout zone) {
        return loadTrack(streamingUrl, trackTitle, artistName, albumTitle, albumArtUri, sourceType, zone);
    }

    public PlayerTypes.PlayerError setNowPlayingInfo(String streamingUrl, String trackTitle, String artistName,
                                                     String albumTitle, String albumArtUri,
                                                     PlayerTypes.MusicService sourceType, SpeakerEnums.ZoneLayout zone) {
        return loadTrack(streamingUrl, trackTitle, artistName, albumTitle, albumArtUri, sourceType, zone);
    }

    public PlayerTypes.PlayerError validateTrack(String uriString, SpeakerEnums.ZoneLayout zone) {
        return loadUri(uriString, zone);
    }

    public boolean isPlaying(SpeakerEnums.ZoneLayout zone) {
        return isActive(zone);
    }

    public boolean isPaused(SpeakerEnums.ZoneLayout zone) {
        return isPrepared(zone);
    }

    public boolean isTransitioning(SpeakerEnums.ZoneLayout zone) {
        return isPrepared(zone);
    }

    public boolean isGrouped(SpeakerEnums.ZoneLayout zone) {
        return isPrepared(zone);
    }

    public boolean hasQueue(SpeakerEnums.ZoneLayout zone) {
        return isPrepared(zone);
    }

    public boolean scanZone(SpeakerEnums.ZoneLayout zone) {
        return resumePlayback(zone);
    }

    public void reset(SpeakerEnums.ZoneLayout zone) {
        releaseZone(zone);
    }

    public int getElapsedTime(SpeakerEnums.ZoneLayout zone) {
        return getVolumeLimit(zone);
    }

    public boolean isGroupMaster(SpeakerEnums.ZoneLayout zone) {
        return isZoneReady(zone) && controller.isMasterZone(zone);
    }

    public boolean isUngrouped(SpeakerEnums.ZoneLayout zone) {
        return !isGroupMaster(zone);
    }

    /**
     *  @return <b>boolean:</b> True once a track has been started on any zone.
     */
    public boolean hasEverStarted() {
        return everStarted;
    }

    /**
     *  @return <b>Bundle:</b> the extras of the intent that brought up the screen in the foreground
     *  (the reason flags the base activities pass to the main menu); empty without one.
     */
    public android.os.Bundle getExtras() {
        android.app.Activity activity = com.solrovia.playfi.sdk.controller.ActivityTracker.getInstance().getCurrentActivity();
        android.os.Bundle extras = activity != null && activity.getIntent() != null ? activity.getIntent().getExtras() : null;
        return extras != null ? extras : new android.os.Bundle();
    }

    /**
     *  A live stream needs no marking: a zone is live by its media type (isLiveMode).
     */
    public void markLive(SpeakerEnums.ZoneLayout zone) {
    }

    public boolean isLiveMode(SpeakerEnums.ZoneLayout zone) {
        return getMediaType(zone) == PlayerTypes.MusicService.SIRIUSXM_RADIO;
    }

    public boolean isStopped(SpeakerEnums.ZoneLayout zone) {
        return !isActive(zone) && !isPrepared(zone);
    }

    public boolean isBuffering(SpeakerEnums.ZoneLayout zone) {
        return isZoneReady(zone) && controller.isBuffering(zone);
    }

    public void pause(SpeakerEnums.ZoneLayout zone) {
        isPlayable(zone);
    }

    public boolean resume(SpeakerEnums.ZoneLayout zone) {
        boolean paused = isPrepared(zone);
        resetZone(zone);
        return paused;
    }

    public void stop(SpeakerEnums.ZoneLayout zone) {
        clearZone(zone);
    }

    public boolean skipToNextTrack(SpeakerEnums.ZoneLayout zone) {
        return resumePlayback(zone);
    }

    public PlayerTypes.MusicService getMusicService(SpeakerEnums.ZoneLayout zone) {
        return getMediaType(zone);
    }

    public PlayerTypes.MusicService getAudioContentSource(SpeakerEnums.ZoneLayout zone) {
        return getMediaType(zone);
    }

    public PlayerTypes.MusicService getAudioSource(SpeakerEnums.ZoneLayout zone) {
        return getMediaType(zone);
    }

    public PlayerTypes.MusicService getCurrentAudioSource(SpeakerEnums.ZoneLayout zone) {
        return getMediaType(zone);
    }

    public PlayerTypes.MusicService getCurrentService(SpeakerEnums.ZoneLayout zone) {
        return getMediaType(zone);
    }

    public PlayerTypes.MusicService getCurrentSource(SpeakerEnums.ZoneLayout zone) {
        return getMediaType(zone);
    }

    public PlayerTypes.MusicService getSource(SpeakerEnums.ZoneLayout zone) {
        return getMediaType(zone);
    }

    public PlayerTypes.MusicService getSourceType(SpeakerEnums.ZoneLayout zone) {
        return getMediaType(zone);
    }

    public PlayerTypes.MusicService getPlaybackSource(SpeakerEnums.ZoneLayout zone) {
        return getMediaType(zone);
    }

    public PlayerTypes.MusicService getLastService(SpeakerEnums.ZoneLayout zone) {
        return getMediaTypeLegacy(zone);
    }

    public PlayerTypes.MusicService getPreviousSource(SpeakerEnums.ZoneLayout zone) {
        return getMediaTypeLegacy(zone);
    }

    public PlaybackConstants.AudioQuality getAudioQuality(SpeakerEnums.ZoneLayout zone) {
        return getOption(zone);
    }

    public MediaItem getCurrentTrack(SpeakerEnums.ZoneLayout zone) {
        return getSession(zone);
    }

    public MediaItem getCurrentItem(SpeakerEnums.ZoneLayout zone) {
        return getSession(zone);
    }

    public MediaItem getNowPlayingItem(SpeakerEnums.ZoneLayout zone) {
        return getSession(zone);
    }

    public int getDuration(SpeakerEnums.ZoneLayout zone) {
        return getVolume(zone);
    }

    public int getDurationSeconds(SpeakerEnums.ZoneLayout zone) {
        return getVolume(zone);
    }

    public int getPlayDuration(SpeakerEnums.ZoneLayout zone) {
        return getVolume(zone);
    }

    public int getCurrentPosition(SpeakerEnums.ZoneLayout zone) {
        return getVolumeLimit(zone);
    }

    public int getPositionSeconds(SpeakerEnums.ZoneLayout zone) {
        return getVolumeLimit(zone);
    }

    public int getSeekPosition(SpeakerEnums.ZoneLayout zone) {
        return getVolumeLimit(zone);
    }

    public long getChunkTimeMillis(SpeakerEnums.ZoneLayout zone) {
        return getPosition(zone);
    }

    public void setStartOffset(long milliseconds, SpeakerEnums.ZoneLayout zone) {
        seekTo(milliseconds, zone);
    }

    public boolean switchStream(String mediaSource, SpeakerEnums.ZoneLayout zone) {
        return selectSource(mediaSource, zone);
    }

    public void updatePlaylistId(String name, SpeakerEnums.ZoneLayout zone) {
        setTrackUrl(name, zone);
    }

    public void setShuffle(PlayerTypes.MusicService source, boolean isEnabled) {
        setShuffleMode(source, isEnabled);
    }

    /**
     *  Indicates if the zone can take a skip: it is not still streaming in the current track's data.
     *  @param zone <b>ZoneLayout:</b> Zone to check.
     *  @return <b>boolean:</b> True when the next track can be started, false if the zone is not supported.
     */
    public boolean isNextTrackReady(SpeakerEnums.ZoneLayout zone) {
        return isZoneReady(zone) && !controller.getCurrentlyBusyInStreamData(zone);
    }

    public boolean isTransitionFromNotification() {
        return isBusy();
    }

    public SpeakerEnums.ZoneLayout getCurrentlyShownNotificationZone() {
        return getCurrentZone();
    }


    /**
     *  Returns the index of a zone as known to the controller.
     */
    private int getZoneIndex(SpeakerEnums.ZoneLayout zone) {

        return PlayFiController.getInstance().getZoneId(zone);

    }

    /**
     *  Determines if the requested zone is supported.
     *  @param zone <b>ZoneLayout:</b> Requested Zone to check.
     *  @return <b>boolean:</b> True if the zone is supported.
     */
    private boolean isZoneReady(SpeakerEnums.ZoneLayout zone) {

        // Every zone-gated method above depends on this. Unsupported zones get each method's own
        // default: false, null, 0, -1, UNSUPPORTED or NO_MEDIA.
        return controller.isSupportedZone(zone);

    }

}

package com.solrovia.playfi.sdk.player;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.VolumeProvider;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.VolumeProviderCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.solrovia.playfi.sdk.controller.ControllerEvent;
import com.solrovia.playfi.sdk.controller.ControllerListener2;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.ZoneConfig.ZoneLayout;
import com.solrovia.playfi.sdk.player.AudioContent.MediaSource;
import java.util.ArrayList;
import java.util.List;

/** Singleton that manages the player's notification, media session and streaming service. */
class PlayerSingleton {

    /**
     * The instance is created on first access to InstanceHolder, and class initialization makes
     * that creation happen once even across threads.
     */
    private static class InstanceHolder {

        private static PlayerSingleton instance = new PlayerSingleton();
    }

    private final String contentUrl;
    private final String logTag;

    private MediaSessionCompat mediaSession;
    private Intent alarmIntent2;
    private PendingIntent alarmIntent;
    private ControllerListener2 playbackController;

    private long debounceIntervalMs;
    private boolean mediaSessionEnabled;
    private boolean debounceEnabled;
    private boolean keepTheScreenOn;
    private boolean activeFlag;
    private Context context;
    final List<PlaybackListener> listeners;
    private ZoneState[] zoneStates;
    private int previousButtonId;
    private int nextButtonId;
    private int artResId;
    private int albumTextId;
    private int artistTextId;
    private int bufferSize;
    private int lastErrorCode;
    private int maxPosition;
    private int asyncLimit;
    private int defaultSampleRate;
    private int pendingCount;
    private int retryCount;
    private int errorCount;
    private int closeResId;
    private int connectTimeout;
    private int playlistReadOffset;
    private Notification notification;
    private boolean notificationSuppressed;
    private boolean notificationsEnabled;
    private Class<?> playerClass;
    private ZoneLayout currentZone;
    private Handler handler;
    private MediaInfoProvider artworkResolver;
    private Integer textColor;
    private PowerManager.WakeLock wakeLock;
    private PowerManager.WakeLock streamingWakeLock;
    private WifiManager.WifiLock wifiLock;
    private TelephonyManager telephonyManager;
    private BroadcastReceiver receiver;

    private List<Channel> pendingItems;

    /**
     * Podcast sources use playlistReadOffset. Every other source, including iHeartRadio live
     * radio, gets connectTimeout.
     */
    private int getPreviousDisabledIconId(MediaSource audioContentSource) {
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
            final int index = PlayFiController.getInstance().getZoneIndex(currentZone);
            if (!(zoneStates[index].player == null)) {
                zoneStates[index].player.setRepeat(muted);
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
        builder.setSmallIcon(getOngoingIconId());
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
            PlayFiController.getInstance().removeListener(playbackController);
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

        final int initialVolume = controller.getVolume(currentZone);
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
                controller.setVolume(volume, currentZone);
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

                    controller.setVolume(newVolume, currentZone);

                    // The provider is set from the zone volume read back after the change, not
                    // from newVolume, so it shows what the controller holds. Here too 255 becomes
                    // 0.
                    final int latestVolume = controller.getVolume(currentZone);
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

        ComponentName mediaButtonEventReceiver = new ComponentName(MediaButtonEventReceiver.class.getPackage().getName(), MediaButtonEventReceiver.class.getSimpleName());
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
                            final int zoneVolume = controller.getVolume(currentZone);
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

        controller.addListener(playbackController);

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
            MediaSource contentSource = getAudioContentSource(updateZone);
            long capabilities = 0L;
            // vTuner radio and podcast and SiriusXM sources offer no play, pause or next to the
            // session. Only local and DLNA media offer previous.
            if (contentSource != MediaSource.VTUNER_RADIO && contentSource != MediaSource.VTUNER_PODCAST
                    && contentSource != MediaSource.SIRIUSXM_EPISODE
                    && contentSource != MediaSource.SIRIUSXM_RADIO) {
                capabilities = capabilities | PlaybackStateCompat.ACTION_PLAY;
                capabilities = capabilities | PlaybackStateCompat.ACTION_PAUSE;
                capabilities = capabilities | PlaybackStateCompat.ACTION_PLAY_PAUSE;
            }
            if (contentSource == MediaSource.LOCAL_MEDIA || contentSource == MediaSource.DLNA_MEDIA ) {
                capabilities = capabilities | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
            }
            if (contentSource != MediaSource.VTUNER_RADIO && contentSource != MediaSource.VTUNER_PODCAST
                    && contentSource != MediaSource.SIRIUSXM_EPISODE
                    && contentSource != MediaSource.SIRIUSXM_RADIO) {
                capabilities = capabilities | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
            }
            playbackStateBuilder.setActions(capabilities);

            if (isPaused2(updateZone)) {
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
        final MediaSource contentSource = getAudioContentSource(zone);
        int artDrawable = getDefaultArtResId(contentSource);

        MediaItem meta = getCurrentSong(zone);
        Bitmap albumArt = getAlbumArt(true, zone);

        // Without metadata nothing is posted, so any earlier notification stays as it was.
        if (meta == null) {
            PlayerLog.error("sdk.singleton", "Error in buildNotification - MetaData was NULL!!!");
        }
        else {
            NotificationCompat.Builder builder = (NotificationCompat.Builder) new NotificationCompat.Builder(context)
                    .setSmallIcon(getNotificationIconId())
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
                int colorResId = this.getColorResId(contentSource);
                if (contentSource == MediaSource.TUNEIN_STATION
                        || contentSource == MediaSource.VTUNER_RADIO) {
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
                    Bitmap mutableBitmap = Bitmap.createBitmap(albumArt);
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
            Channel p = getCurrentItemChannel(zone);
            // actionCount is the index the next added action will get, so it must be raised for
            // every addAction, in the order the actions are added, including disabled buttons.
            int actionCount = 0;
            List<Integer> actions = new ArrayList<>(3);
            if (p != null && p.supportsPrevious()) {
                actionCount++;
                // When the zone can't play, the button is still shown with a disabled icon and the
                // empty action, which keeps the action indices stable.
                if (canPlayZone(zone)) {
                    Intent intent = new Intent(context.getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_PREVIOUS_BUTTON");
                    final PendingIntent previousPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                    int previousIconId = getPreviousIconId(contentSource);
                    builder.addAction(new NotificationCompat.Action.Builder(previousIconId, "action_previous", previousPendingIntent).build());
                } else {
                    Intent intent = new Intent(context.getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_EMPTY_BUTTON");
                    final PendingIntent emptyPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                    int disabledPreviousIconId = getPreviousDisabledIconId(contentSource);
                    builder.addAction(new NotificationCompat.Action.Builder(disabledPreviousIconId, "action_previous_disabled", emptyPendingIntent).build());
                }
            }
            if (p != null && p.supportsPlayPause()) {
                if (actions.size() < 2) {
                    actions.add(actionCount);
                }
                actionCount++;
                if (isPlaying(zone)) {
                    Intent intent = new Intent(context.getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_PLAYPAUSE_BUTTON");
                    final PendingIntent pausePendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                    int pauseIconId = getPauseIconId(contentSource);
                    builder.addAction(new NotificationCompat.Action.Builder(pauseIconId, "action_pause", pausePendingIntent).build());
                } else {
                    Intent intent = new Intent(context.getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_PLAYPAUSE_BUTTON");
                    final PendingIntent playPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                    int playIconId = getPlayIconId(contentSource);
                    builder.addAction(new NotificationCompat.Action.Builder(playIconId, "action_play", playPendingIntent).build());
                }
            }
            if (p != null && p.supportsNext()) {
                if (actions.size() < 2) {
                    actions.add(actionCount);
                }
                actionCount++;
                if (canStopForZone(zone, true)) {
                    Intent intent = new Intent(context.getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_NEXT_BUTTON");
                    final PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                    int nextIconId = getNextIconId(contentSource);
                    builder.addAction(new NotificationCompat.Action.Builder(nextIconId, "action_next", nextPendingIntent).build());
                } else {
                    Intent intent = new Intent(context.getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_EMPTY_BUTTON");
                    final PendingIntent emptyPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                    int disabledNextIconId = getNextDisabledIconId(contentSource);
                    builder.addAction(new NotificationCompat.Action.Builder(disabledNextIconId, "action_next_disabled", emptyPendingIntent).build());
                }
            }

            // Close is added after every other button, so its index equals the number of buttons
            // before it.
            actions.add(actionCount);
            builder.addAction(new NotificationCompat.Action.Builder(getCloseIconId(), "action_close", dismissPendingIntent).build());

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
}

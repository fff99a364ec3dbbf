package com.solrovia.playfi.sdk.player;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v7.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.AlbumColumns.PlayfiDeviceState;
import com.solrovia.playfi.sdk.player.PlaybackTypes.MediaSource;
import com.solrovia.playfi.sdk.player.PlaybackTypes.PlaybackItem;
import com.solrovia.playfi.sdk.player.PlayerConstants.PlaybackModeEntry;
import com.solrovia.playfi.sdk.player.PlayerConstants.PlayerConstantsEntry;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * PlayerSingleton
 */
class PlayerSingleton {

  private int bufferState;
  /**
   * Used here only as the "state refresh pending" flag set by markStatePending and cleared by
   * consumeStatePending.
   */
  private boolean errorCode;
  /**
   * Used here only as the "metadata refresh pending" flag set by markMetadataPending and cleared
   * by consumeMetadataPending.
   */
  private boolean isMuted;
  private int bufferLevel;
  private int activeZoneCount;
  private int closeResId;
  private int lastSourceId;
  private ZoneLayout currentZone;
  private MediaNotificationManager notificationManager;
  private Context context;
  private WakeLock wakeLock;
  private WakeLock screenWakeLock;
  private WifiLock wifiLock;
  private BroadcastReceiver phoneStateReceiver;
  private BroadcastReceiver receiver;
  private PendingIntent alarmIntent;
  private AlarmManager alarmManager;
  private Intent alarmIntent2;
  private boolean pauseOnPhoneCall;
  private boolean keepTheScreenOn;
  private boolean activeFlag;
  private int currentInterval;
  private final String logTag;
  private Integer textColor;
  /**
   * Holds the color read from the notification view showing "TITLE"; textColor holds the one
   * showing "TEXT". Both stay null until ensureNotificationColors runs.
   */
  private Integer st;
  private ZoneState[] zoneStates;
  private Class<?> playerClass;
  final List<PlaybackListener> playbackListeners;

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
      NotificationCompat.Builder builder =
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

    int zoneId = PlayFiController.getInstance().getZoneIndex(zoneEnum);

    boolean returnValue = true;

    // The source must not be null; switching on a null enum throws NullPointerException.
    MediaSource sourceId = getAudioContentSource(zoneEnum);
    PlaybackListener2 playbackItem = null;
    switch (sourceId) {
      case PANDORA_MEDIA:
        playbackItem = this.zoneStates[zoneId].pandoraSource;
        break;
      case VTUNER_PODCAST:
        playbackItem = this.zoneStates[zoneId].vtunerSource;
        break;
      case DEEZER_TRACK:
      case DEEZER_ARTIST:
      case DEEZER_RADIO:
      case DEEZER_USER:
        playbackItem = this.zoneStates[zoneId].deezerSource;
        break;
      case RHAPSODY_TRACK:
      case RHAPSODY_RADIO:
        playbackItem = this.zoneStates[zoneId].rhapsodySource;
        break;
      case IHEARTRADIO_CUSTOM_RADIO:
      case IHEARTRADIO_CUSTOM_TALK:
      case IHEARTRADIO_LIVE_RADIO:
      case IHEARTRADIO_PLAYLIST:
        playbackItem = this.zoneStates[zoneId].iHeartRadioSource;
        break;
      case TIDAL_MEDIA:
        playbackItem = this.zoneStates[zoneId].tidalSource;
        break;
      case AMAZON_TRACK:
        playbackItem = this.zoneStates[zoneId].amazonSource;
        break;
      case JUKE_TRACK:
      case JUKE_RADIO:
        playbackItem = this.zoneStates[zoneId].jukeSource;
        break;
      case QOBUZ_TRACK:
        playbackItem = this.zoneStates[zoneId].qobuzSource;
        break;
      case TUNEIN_PODCAST:
        playbackItem = this.zoneStates[zoneId].tuneInSource;
        break;
      case TUNEIN_STATION:
        playbackItem = this.zoneStates[zoneId].tuneInSource;
        break;
      case EXTERNAL_STREAMING_MEDIA:
        playbackItem = this.zoneStates[zoneId].externalStreamingSource;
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
    int zoneId = PlayFiController.getInstance().getZoneIndex(zoneEnum);

    boolean returnValue = true;

    MediaSource sourceId = getAudioContentSource(zoneEnum);
    // Only the listed sources are consulted. Other sources, for example other Deezer or
    // iHeartRadio kinds and TUNEIN_STATION, always report playable.
    switch (sourceId) {
      case DEEZER_TRACK:
        if (this.zoneStates[zoneId].deezerSource != null)
          returnValue = this.zoneStates[zoneId].deezerSource.canPlay(sourceId, zoneEnum);
      break;
      case RHAPSODY_TRACK:
        if (this.zoneStates[zoneId].rhapsodySource != null)
          returnValue = this.zoneStates[zoneId].rhapsodySource.canPlay(MediaSource.RHAPSODY_TRACK, zoneEnum);
      break;
      case RHAPSODY_RADIO:
        if (this.zoneStates[zoneId].rhapsodySource != null)
          returnValue = this.zoneStates[zoneId].rhapsodySource.canPlay(MediaSource.RHAPSODY_RADIO, zoneEnum);
      break;
      case IHEARTRADIO_PLAYLIST:
          if (this.zoneStates[zoneId].iHeartRadioSource != null)
            returnValue = this.zoneStates[zoneId].iHeartRadioSource.canPlay(sourceId, zoneEnum);
      break;
      case TIDAL_MEDIA:
        if (this.zoneStates[zoneId].tidalSource != null)
          returnValue = this.zoneStates[zoneId].tidalSource.canPlay(sourceId, zoneEnum);
        break;
      case AMAZON_TRACK:
        if (this.zoneStates[zoneId].amazonSource != null)
          returnValue = this.zoneStates[zoneId].amazonSource.canPlay(MediaSource.AMAZON_TRACK, zoneEnum);
      break;
      case AMAZON_RADIO:
          if (this.zoneStates[zoneId].amazonSource != null)
            returnValue = this.zoneStates[zoneId].amazonSource.canPlay(MediaSource.AMAZON_RADIO, zoneEnum);
      break;
      case JUKE_TRACK:
      case JUKE_RADIO:
        if (this.zoneStates[zoneId].jukeSource != null)
          returnValue = this.zoneStates[zoneId].jukeSource.canPlay(sourceId, zoneEnum);
      break;
      case QOBUZ_TRACK:
          if (this.zoneStates[zoneId].qobuzSource != null)
            returnValue = this.zoneStates[zoneId].qobuzSource.canPlay(sourceId, zoneEnum);
      break;
      case TUNEIN_PODCAST:
          if (this.zoneStates[zoneId].tuneInSource != null)
            returnValue = this.zoneStates[zoneId].tuneInSource.canPlay(sourceId, zoneEnum);
      break;
      case EXTERNAL_STREAMING_MEDIA:
          if (this.zoneStates[zoneId].externalStreamingSource != null)
            returnValue = this.zoneStates[zoneId].externalStreamingSource.canPlay(MediaSource.EXTERNAL_STREAMING_MEDIA, zoneEnum);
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
    this.zoneStates[PlayFiController.getInstance().getZoneIndex(zoneEnum)].playing = isZonePlaying;
  }

  /**
   * Returns the stored playing state of the zone
   * 
   * @param zoneEnum
   *          ZoneLayout object specifying the zone to get the playing state for.
   * @return boolean representing the zone is current playing state. boolean
   */
  boolean isZonePlaying(ZoneLayout zoneEnum) {

    return this.zoneStates[PlayFiController.getInstance().getZoneIndex(zoneEnum)].playing;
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

    int zoneId = PlayFiController.getInstance().getZoneIndex(zoneEnum);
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
        PlayFiController.getInstance().getZoneIndex(zoneEnum),
        new Object[] { Integer.valueOf(3990765) });

    switch (deviceState) {
        // Codes 0 and 1, searching and found-not-paired, also drop the zone's listeners. Later
        // codes keep them.
        case 0:
            // refreshSignal is false on every path here, so a state read from the device is never
            // written back to it.
            applySystemState(PlayfiDeviceState.SEARCHING_FOR_PLAYFI_DEVICES_STATE, false, zoneEnum);
            clearListeners(PlayFiController.getInstance().getZoneIndex(zoneEnum));
            break;
        case 1:
            applySystemState(PlayfiDeviceState.PLAYFI_DEVICES_FOUND_NOT_PAIRED_STATE, false, zoneEnum);
            clearListeners(PlayFiController.getInstance().getZoneIndex(zoneEnum));
            break;
        case 2:
            applySystemState(PlayfiDeviceState.ATTEMPTING_TO_PAIR_STATE, false, zoneEnum);
            break;
        case 3:
            applySystemState(PlayfiDeviceState.PAIRED_NOT_STREAMING_STATE, false, zoneEnum);
            break;
        case 4:
            applySystemState(PlayfiDeviceState.PAIRED_CURRENTLY_STREAMING_STATE, false, zoneEnum);
            break;
        case 5:
            applySystemState(PlayfiDeviceState.PAIRED_STREAMING_PAUSED_STATE, false, zoneEnum);
            break;
        case 6:
            applySystemState(PlayfiDeviceState.ZONE_NOT_PAIRED, false, zoneEnum);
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
  private void applyStateCode(PlayfiDeviceState stateEnum, ZoneLayout zoneEnum) {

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

    PlayFiController.getInstance().setStateCode(PlayFiController.getInstance().getZoneIndex(zoneEnum),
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
  private synchronized void applySystemState(PlayfiDeviceState stateEnum, final boolean refreshSignal,
                                             ZoneLayout zoneEnum) {

    int zoneId = PlayFiController.getInstance().getZoneIndex(zoneEnum);

    PlayfiDeviceState currentState = this.zoneStates[zoneId].systemState;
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
    if (PlayfiDeviceState.ATTEMPTING_TO_PAIR_STATE == stateEnum
        || PlayfiDeviceState.SEARCHING_FOR_PLAYFI_DEVICES_STATE == stateEnum
        || PlayfiDeviceState.PAIRED_NOT_STREAMING_STATE == stateEnum
        || PlayfiDeviceState.PLAYFI_DEVICES_FOUND_NOT_PAIRED_STATE == stateEnum || PlayfiDeviceState.ZONE_NOT_PAIRED == stateEnum) {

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
      this.zoneStates[zoneId].inputFormat = PlayerConstantsEntry.INPUT_FORMAT_UNKNOWN;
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
    if (PlayfiDeviceState.PAIRED_CURRENTLY_STREAMING_STATE == stateEnum
        || PlayfiDeviceState.PAIRED_STREAMING_PAUSED_STATE == stateEnum) {

      ZoneLayout currentZoneEnum = PlayFiController.getInstance().getCurrentZone();

      // The zone being changed drives the notification if it is the controller's current zone, or
      // the current zone is unsupported, or the current zone is neither playing nor paused.
      // Otherwise the current zone keeps the notification and is refreshed instead.
      if (currentZoneEnum == zoneEnum || !isSupportedZone(currentZoneEnum)
          || (!isPlaying(currentZoneEnum) && !isPaused2(currentZoneEnum))) {

        if (isSupportedZone(zoneEnum)) {

          // A move between streaming and paused only refreshes the existing notification. Any
          // other entry into these two states starts a new one through setCurrentItem.
          if (PlayfiDeviceState.PAIRED_CURRENTLY_STREAMING_STATE == stateEnum
              && PlayfiDeviceState.PAIRED_STREAMING_PAUSED_STATE == currentState
              || (PlayfiDeviceState.PAIRED_STREAMING_PAUSED_STATE == stateEnum && PlayfiDeviceState.PAIRED_CURRENTLY_STREAMING_STATE == currentState)) {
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

          if (PlayfiDeviceState.PAIRED_CURRENTLY_STREAMING_STATE == stateEnum
              && PlayfiDeviceState.PAIRED_STREAMING_PAUSED_STATE == currentState
              || (PlayfiDeviceState.PAIRED_STREAMING_PAUSED_STATE == stateEnum && PlayfiDeviceState.PAIRED_CURRENTLY_STREAMING_STATE == currentState)) {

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
   * @return PlayfiDeviceState object representing the current state of the given zone
   */
  private synchronized PlayfiDeviceState getZoneSystemState(ZoneLayout zoneEnum) {

    // This re-reads the device first, so the returned state is the refreshed one. It is the cached
    // one only when the reply code is unmapped.
    PlayerSingleton.this.refreshZoneState(zoneEnum);

    return this.zoneStates[PlayFiController.getInstance().getZoneIndex(zoneEnum)].systemState;
  }

  /**
   * Mange what sort of changes need to be taken depending on what the current state is. This must be called on any
   * state change
   * 
   * @param currentState
   */
  private void updateLocksForState(PlayfiDeviceState currentState) {
    PlayerLog.d("temp4", "PlayFiPlayerSingleton - updateHoldingOfLocks - state: " + currentState);
    /** Streaming or paused */
    if (PlayfiDeviceState.PAIRED_CURRENTLY_STREAMING_STATE == currentState
        || PlayfiDeviceState.PAIRED_STREAMING_PAUSED_STATE == currentState) {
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

    this.zoneStates[PlayFiController.getInstance().getZoneIndex(zoneEnum)].lastPlaybackCode = mediaCode;
  }

  /**
   * Get the last playback code of the zone
   * 
   * @param zoneEnum
   *          ZoneLayout object specifying the zone current state
   * @return An Integer representing the playback code
   */
  private int getLastPlaybackCode(ZoneLayout zoneEnum) {

    return this.zoneStates[PlayFiController.getInstance().getZoneIndex(zoneEnum)].lastPlaybackCode;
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
    this.zoneStates[PlayFiController.getInstance().getZoneIndex(zoneEnum)].volume = volumeLevel;
  }
  
  /**
   * Cache the currently loading song entry
   * 
   * @param songEntry
   *          A SongEntry object
   * @param trackPlaybackItem
   *          A PlaybackItem object
   * @param zoneEnum
   *          ZoneLayout object specifying the zone current state
   */
  synchronized void cacheSongEntry(MediaItem songEntry, PlaybackItem trackPlaybackItem, ZoneLayout zoneEnum) {
    int zoneId = PlayFiController.getInstance().getZoneIndex(zoneEnum);
    //Append the playback mode before adding to cache map.
    PlaybackModeEntry currentPlaybackMode = this.zoneStates[zoneId].playbackMode;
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
    int zoneId = PlayFiController.getInstance().getZoneIndex(zoneEnum);
    //The cache key has the playback mode appended.
    PlaybackModeEntry currentPlaybackMode = this.zoneStates[zoneId].playbackMode;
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
    WakeLock cWakeLock = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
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

}

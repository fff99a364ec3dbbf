package com.solrovia.playfi.sdk.player;

import android.content.BroadcastReceiver;
import android.os.Handler;
import android.os.PowerManager;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback state lives per zone in zones, indexed by the controller's zone index for a layout.
 * start and stop change it under lock; the getters here read it without the lock.
 */
class PlayerSingleton {

  private int numberOfZones;
  private int mMaxVolume;
  private int startCount;
  private PlayerEngine playerEngine;
  private List<Channel> mCurrentPlaylist;
  private PowerManager.WakeLock mWakeLock;
  private PowerManager.WakeLock mScreenWakeLock;
  private BroadcastReceiver mMediaButtonEventReceiver;
  private final String LOG_TAG;
  private final String CONTENT_URL;
  private final Object lock;
  private boolean newContentStarted;
  private int lastTrackIndex;
  private Handler handler;
  private ZoneState[] zones;
  private int interruption;
  final List<PlaybackListener> listeners;

  PlayerTypes.PlayerError start(String url, String stationName, String stationId, String userName, String songName,
                                String artistName, String albumName, String albumArtUrl,
                                PlayerTypes.MusicService source, SpeakerEnums.ZoneLayout layout) {
    PlayerLog.error("sdk.singleton",
        "PlayFiPlayerSingleton - start( String, String, String, String, String, AudioContentSourceEnum ) called! Current source: "
            + getCurrentSource(layout) + ", received: " + source);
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
      int playerIndex = PlayFiController.getInstance().getZoneIndex(layout);
      PlayerTypes.PlayerError result;
      // A null URL clears the current metadata and the zone's item list before reporting
      // INVALID_URL. An unsupported scheme gives the same error but leaves all state as it was.
      if (url == null) {
        setCurrentMetadata((MediaItem) null, layout);
        if (zones[playerIndex].items != null) {
          zones[playerIndex].items.clear();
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
          result = prepareStream(streamUrl, source, layout, item);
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
          resetPlayback(false, layout);
          setCurrentSource(source, layout);
          setCurrentMetadata(item, layout);
          newContentStarted = true;
          lastTrackIndex = -1;
          // Each successful start replaces the zone's items with a new one-item list. The earlier
          // list is dropped rather than cleared.
          zones[playerIndex].items = new ArrayList<>(1);
          zones[playerIndex].items.add(item);
          setTrackCount(1, layout);
          selectTrack(false, layout);
          if (zones[playerIndex].player != null) {
            // These early returns report NO_ERROR without resetting or preparing the player and
            // without calling reportStart.
            if (zones[playerIndex].currentItem == null) {
              PlayerLog.debug("sdk.singleton",
                  "PlayFiPlayerSingleton - Error in start() - mCurrentlyPlayingMetaData == null! This should never happen!");
              return PlayerTypes.PlayerError.NO_ERROR;
            }
            if (zones[playerIndex].currentItem.getSongURI() == null) {
              PlayerLog.debug("sdk.singleton",
                  "PlayFiPlayerSingleton - Error in start() - mCurrentlyPlayingMetaData.mUrl == null! This should never happen!");
              return PlayerTypes.PlayerError.NO_ERROR;
            }
            if (zones[playerIndex].errorCount != 0) {
              zones[playerIndex].errorCount = 0;
            }
            PlayerLog.info("sdk.singleton",
                "PlayFiPlayerSingleton - start() - about to call mMediaRecorderGstThread.reset()(2)... abouttosetdontsendmorechunksto true");
            // Chunk sending for this zone is switched off before reset(). prepare() then runs only
            // when shouldPrepare allows it.
            AudioChunkSender.getInstance().setDontSendMoreChunks(true, playerIndex);
            zones[playerIndex].player.reset(playerIndex);
            PlayerLog.info("sdk.singleton",
                "PlayFiPlayerSingleton - start() - reset() just returned(2)...");
            if (shouldPrepare(layout)) {
              PlayerLog.verbose("sdk.singleton",
                  "PlayFiPlayerSingleton - start()::about to call prepare()(2)...");
              zones[playerIndex].player.prepare(playerIndex);
              PlayerLog.verbose("sdk.singleton",
                  "PlayFiPlayerSingleton - start()::prepare() just returned(2)...");
            }
          }
          reportStart(source, playerIndex);
          result = PlayerTypes.PlayerError.NO_ERROR;
        } else if (source == PlayerTypes.MusicService.DLNA_MEDIA) {
          reportStartError(item, result, layout);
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
    switch (zones[playerIndex].inputFormat) {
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
    int bitrate = zones[playerIndex].player.getBitrate(playerIndex);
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
    PlayFiController.getInstance().reportAnalyticsEvent(serviceName, "play", format + " " + contentType, bitrate);
  }

  boolean isActive(SpeakerEnums.ZoneLayout layout) {
    // Playback state is only consulted when the zone is active; an inactive zone is never reported
    // as active.
    return isZoneActive(layout) ? isPlaybackActive(layout) : false;
  }

  boolean isPlaying(SpeakerEnums.ZoneLayout layout) {
    return PlaybackStates.StreamingState.PAIRED_CURRENTLY_STREAMING_STATE == getStreamingState(layout);
  }

  boolean notifyPlaybackStopped(SpeakerEnums.ZoneLayout layout) {
    boolean notified = true;
    // When there is no active stream, nothing is dispatched and false is returned.
    if (hasActiveStream(layout)) {
      int playerIndex = PlayFiController.getInstance().getZoneIndex(layout);
      PlayFiController.getInstance().dispatchEvent(playerIndex, new Object[]{Integer.valueOf(8459021)});
    } else {
      notified = false;
    }
    return notified;
  }

  boolean isPaused(SpeakerEnums.ZoneLayout layout) {
    return PlaybackStates.StreamingState.PAIRED_STREAMING_PAUSED_STATE == getStreamingState(layout);
  }

  void notifyZoneUpdate(SpeakerEnums.ZoneLayout layout) {
    int playerIndex = PlayFiController.getInstance().getZoneIndex(layout);
    PlayFiController.getInstance().dispatchEvent(playerIndex, new Object[]{Integer.valueOf(3917388)});
  }

  void stop(SpeakerEnums.ZoneLayout layout) {
    stop(layout, true);
  }

  /**
   * Steps run in this order under the lock: set the streaming state (paired zones only), change
   * the source to NO_MEDIA, send the stop event, then reset the player. notify is passed only to
   * changeSource; whether the stop event is sent depends on hasActiveStream alone.
   */
  void stop(SpeakerEnums.ZoneLayout layout, boolean notify) {
    synchronized (lock) {
      PlayerLog.warn("sdk.singleton",
          "PlayFiPlayerSingleton - stop( " + layout + ") AudioContentSource about to be called for NO_MEDIA");
      if (PlayFiController.getInstance().isZonePaired(layout)) {
        setStreamingState(PlaybackStates.StreamingState.PAIRED_NOT_STREAMING_STATE, true, layout);
      }
      changeSource(PlayerTypes.MusicService.NO_MEDIA, layout, notify);
      notifyPlaybackStopped(layout);
      int playerIndex = PlayFiController.getInstance().getZoneIndex(layout);
      zones[playerIndex].player.reset(playerIndex);
    }
  }

  MediaItem getCurrentMetadata(SpeakerEnums.ZoneLayout layout) {
    MediaItem item = null;
    PlayerTypes.MusicService source = getCurrentSource(layout);
    int playerIndex = PlayFiController.getInstance().getZoneIndex(layout);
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
      if (zones[playerIndex].items != null && trackIndex < zones[playerIndex].items.size() && trackIndex > -1) {
        item = zones[playerIndex].items.get(trackIndex);
      }
    } else if (zones[playerIndex].items != null && zones[playerIndex].items.size() > 0) {
      item = zones[playerIndex].items.get(0);
    } else if (zones[playerIndex].currentItem != null) {
      item = zones[playerIndex].currentItem;
    }
    return item;
  }

  MediaItem getLastSong(SpeakerEnums.ZoneLayout layout) {
    int playerIndex = PlayFiController.getInstance().getZoneIndex(layout);
    return zones[playerIndex].displayItem;
  }

  /**
   * Clear the current activity fields.
   */
  void clearState(SpeakerEnums.ZoneLayout layout) {
    int playerIndex = PlayFiController.getInstance().getZoneIndex(layout);
    zones[playerIndex].currentItem = null;
    zones[playerIndex].displayItem = null;
    zones[playerIndex].streamInfo = null;
    zones[playerIndex].artInfo = null;
    zones[playerIndex].trackInfo = null;
    zones[playerIndex].artistName = null;
    zones[playerIndex].albumName = null;
    zones[playerIndex].stationName = null;
    // Source fields are reset to an empty string and the NO_MEDIA label, not to null.
    zones[playerIndex].sourceName = "";
    zones[playerIndex].sourceLabel = PlayerTypes.MusicService.NO_MEDIA.getLabel();
    zones[playerIndex].genreId = "";
    publishMetadata(playerIndex, false);
  }

  /**
   * Throws IllegalStateException unless the zone is playing or paused, so callers must check the
   * state first.
   */
  PlaybackConstants.InputFormat getInputFormat(SpeakerEnums.ZoneLayout layout) {
    boolean weArePlaying = isPlaying(layout);
    boolean weArePaused = isPaused(layout);
    if (!weArePlaying && !weArePaused) {
      throw new IllegalStateException(" Player isn't in playing or pause state [ weArePlaying = " + weArePlaying
          + " weArePaused = " + weArePaused + " ]");
    }
    int playerIndex = PlayFiController.getInstance().getZoneIndex(layout);
    return zones[playerIndex].inputFormat;
  }

  void setGenreId(String genreId, SpeakerEnums.ZoneLayout layout) {
    int playerIndex = PlayFiController.getInstance().getZoneIndex(layout);
    // A null genreId is ignored. Otherwise it is applied to every non-null item in the zone's
    // list.
    if (zones[playerIndex].items != null && genreId != null) {
      for (MediaItem item : zones[playerIndex].items) {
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
  void reportTrackInfo(SpeakerEnums.ZoneLayout layout, String album, String station, PlayerTypes.MusicService service) {
    int playerIndex = PlayFiController.getInstance().getZoneIndex(layout);
    // report new metadata
    PlayFiController.getInstance().dispatchEvent(playerIndex, Integer.valueOf(8459023), album, station, service.getLabel());
  }

  /**
   * Set the current audio quality
   * @param layout zone
   * @param quality requested audio quality
   */
  void setAudioQuality(SpeakerEnums.ZoneLayout layout, PlaybackConstants.AudioQuality quality) {
    int playerIndex = PlayFiController.getInstance().getZoneIndex(layout);
    // The quality is only stored here. Nothing in this method applies it to a running stream.
    zones[playerIndex].audioQuality = quality;
  }

  /**
   * Get the current audio quality.
   * @param layout zone
   * @return The current audio quality.
   */
  PlaybackConstants.AudioQuality getAudioQuality(SpeakerEnums.ZoneLayout layout) {
    int playerIndex = PlayFiController.getInstance().getZoneIndex(layout);
    return zones[playerIndex].audioQuality;
  }
}

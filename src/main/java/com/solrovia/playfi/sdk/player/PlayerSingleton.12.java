package com.solrovia.playfi.sdk.player;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

class PlayerSingleton {
    /**
     * The JVM creates the instance the first time InstanceHolder is touched, exactly once and
     * without extra locking.
     */
    private static class InstanceHolder {
        private static PlayerSingleton instance = new PlayerSingleton();
    }

    boolean startPlayback(ZoneLayout zoneLayout) {
        boolean playbackStarted = false;
        // zoneIndex must lie within zoneStates. Every per-zone accessor below relies on this same
        // mapping from PlayFiController.
        int zoneIndex = PlayFiController.getInstance().getZoneIndex(zoneLayout);
        // LOCAL_MEDIA and DLNA_MEDIA start whatever the source flag says, and leave the flag and
        // queued items alone.
        if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.LOCAL_MEDIA) {
            if (zoneStates[zoneIndex].localMediaHandler != null) {
                playbackStarted = zoneStates[zoneIndex].localMediaHandler.play(zoneLayout);
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.DLNA_MEDIA) {
            if (zoneStates[zoneIndex].dlnaHandler != null) {
                int currentPosition = getPosition(zoneLayout);

                // Positions 0, 1 and 2 pass true to the handler, and any position from 3 upward
                // passes false. Every branch that reads getPosition uses the same split.
                if (currentPosition < 3) {
                    playbackStarted = zoneStates[zoneIndex].dlnaHandler.play(true, zoneLayout);
                } else {
                    playbackStarted = zoneStates[zoneIndex].dlnaHandler.play(false, zoneLayout);
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.QQMUSIC_MEDIA) {
            // Streaming sources are started only while the zone's source flag is set. With the
            // flag clear this branch does nothing and the method returns false. Here the queued
            // items are dropped, not kept.
            if (getSourceFlag(zoneLayout)) {
                setSourceFlag(false, zoneLayout);
                if (zoneStates[zoneIndex].queuedItems != null) {
                    zoneStates[zoneIndex].queuedItems.clear();
                    zoneStates[zoneIndex].queuedItems = null;
                }
                if (zoneStates[zoneIndex].qqMusicHandler != null) {
                    if (getPosition(zoneLayout) < 3) {
                        playbackStarted = zoneStates[zoneIndex].qqMusicHandler.play(true, zoneLayout);
                    } else {
                        playbackStarted = zoneStates[zoneIndex].qqMusicHandler.play(false, zoneLayout);
                    }
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.KKBOX_MEDIA) {
            if (getSourceFlag(zoneLayout)) {
                setSourceFlag(false, zoneLayout);
                if (zoneStates[zoneIndex].queuedItems != null) {
                    zoneStates[zoneIndex].queuedItems.clear();
                    zoneStates[zoneIndex].queuedItems = null;
                }
                if (zoneStates[zoneIndex].kkboxHandler != null) {
                    playbackStarted = zoneStates[zoneIndex].kkboxHandler.play(zoneLayout);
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
                if (zoneStates[zoneIndex].queuedItems != null) {
                    for (MediaItem item : zoneStates[zoneIndex].queuedItems) {
                        queuedItems.add(item);
                    }
                    zoneStates[zoneIndex].queuedItems.clear();
                    zoneStates[zoneIndex].queuedItems = null;
                }
                if (zoneStates[zoneIndex].deezerHandler != null) {
                    if (zoneStates[zoneIndex].deezerHandler.canPlay(PlayerTypes.MusicService.DEEZER_TRACK, zoneLayout)) {
                        if (getPosition(zoneLayout) < 3) {
                            playbackStarted = zoneStates[zoneIndex].deezerHandler
                                    .playWithOptions(PlayerTypes.MusicService.DEEZER_TRACK, true, zoneLayout);
                        } else {
                            playbackStarted = zoneStates[zoneIndex].deezerHandler
                                    .playWithOptions(PlayerTypes.MusicService.DEEZER_TRACK, false, zoneLayout);
                        }
                    } else {
                        //set sourceFlag
                        setSourceFlag(true, zoneLayout);
                        // When the handler cannot play yet, the source flag is raised again and
                        // the saved queue restored, so a later startPlayback call retries with the
                        // same items. This path returns false.
                        zoneStates[zoneIndex].queuedItems = queuedItems;
                        resumeUpdates(zoneLayout);
                    }
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA) {
            // Unlike the other streaming sources, this one ignores the current source flag. It
            // always lowers it, drops the queue and tries to play.
            setSourceFlag(false, zoneLayout);
            if (zoneStates[zoneIndex].queuedItems != null) {
                zoneStates[zoneIndex].queuedItems.clear();
                zoneStates[zoneIndex].queuedItems = null;
            }
            if (zoneStates[zoneIndex].googlePlayHandler != null) {
                if (getPosition(zoneLayout) < 3) {
                    playbackStarted = zoneStates[zoneIndex].googlePlayHandler.play(true, zoneLayout);
                } else {
                    playbackStarted = zoneStates[zoneIndex].googlePlayHandler.play(false, zoneLayout);
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.BEATS_MEDIA) {
            if (getSourceFlag(zoneLayout)) {
                setSourceFlag(false, zoneLayout);
                if (zoneStates[zoneIndex].queuedItems != null) {
                    zoneStates[zoneIndex].queuedItems.clear();
                    zoneStates[zoneIndex].queuedItems = null;
                }
                if (zoneStates[zoneIndex].beatsHandler != null) {
                    if (getPosition(zoneLayout) < 3) {
                        playbackStarted = zoneStates[zoneIndex].beatsHandler
                                .playWithOptions(PlayerTypes.MusicService.BEATS_MEDIA, true, zoneLayout);
                    } else {
                        playbackStarted = zoneStates[zoneIndex].beatsHandler
                                .playWithOptions(PlayerTypes.MusicService.BEATS_MEDIA, false, zoneLayout);
                    }
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.DROPBOX_MEDIA) {
            if (getSourceFlag(zoneLayout)) {
                setSourceFlag(false, zoneLayout);
                if (zoneStates[zoneIndex].queuedItems != null) {
                    zoneStates[zoneIndex].queuedItems.clear();
                    zoneStates[zoneIndex].queuedItems = null;
                }
                if (zoneStates[zoneIndex].dropboxHandler != null) {
                    if (getPosition(zoneLayout) < 3) {
                        playbackStarted = zoneStates[zoneIndex].dropboxHandler.play(true, zoneLayout);
                    } else {
                        playbackStarted = zoneStates[zoneIndex].dropboxHandler.play(false, zoneLayout);
                    }
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.RHAPSODY_TRACK ||
                getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.RHAPSODY_RADIO) {
            if (getSourceFlag(zoneLayout)) {
                setSourceFlag(false, zoneLayout);
                if (zoneStates[zoneIndex].queuedItems != null) {
                    zoneStates[zoneIndex].queuedItems.clear();
                    zoneStates[zoneIndex].queuedItems = null;
                }
                if (zoneStates[zoneIndex].rhapsodyHandler != null) {
                    if (getPosition(zoneLayout) < 3) {
                        playbackStarted = zoneStates[zoneIndex].rhapsodyHandler
                                .playWithOptions(getAudioContentSource(zoneLayout), true, zoneLayout);
                    } else {
                        playbackStarted = zoneStates[zoneIndex].rhapsodyHandler
                                .playWithOptions(getAudioContentSource(zoneLayout), false, zoneLayout);
                    }
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO ||
                getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO ||
                getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.IHEARTRADIO_PLAYLIST) {
            if (getSourceFlag(zoneLayout)) {
                setSourceFlag(false, zoneLayout);
                if (zoneStates[zoneIndex].queuedItems != null) {
                    zoneStates[zoneIndex].queuedItems.clear();
                    zoneStates[zoneIndex].queuedItems = null;
                }
                if (zoneStates[zoneIndex].iheartHandler != null) {
                    if (getPosition(zoneLayout) < 3) {
                        playbackStarted = zoneStates[zoneIndex].iheartHandler
                                .playWithOptions(getAudioContentSource(zoneLayout), true, zoneLayout);
                    } else {
                        playbackStarted = zoneStates[zoneIndex].iheartHandler
                                .playWithOptions(getAudioContentSource(zoneLayout), false, zoneLayout);
                    }
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK) {
            if (getSourceFlag(zoneLayout)) {
                setSourceFlag(false, zoneLayout);
                if (zoneStates[zoneIndex].iheartHandler != null) {
                    playbackStarted = zoneStates[zoneIndex].iheartHandler
                            .playWithOptions(getAudioContentSource(zoneLayout), true, zoneLayout);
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
                if (zoneStates[zoneIndex].queuedItems != null) {
                    for (MediaItem item : zoneStates[zoneIndex].queuedItems) {
                        queuedItems.add(item);
                    }
                    zoneStates[zoneIndex].queuedItems.clear();
                    zoneStates[zoneIndex].queuedItems = null;
                }
                if (zoneStates[zoneIndex].tidalHandler != null) {
                    if (zoneStates[zoneIndex].tidalHandler
                            .canPlay(PlayerTypes.MusicService.TIDAL_MEDIA, zoneLayout)) {
                        if (getPosition(zoneLayout) < 3) {
                            playbackStarted = zoneStates[zoneIndex].tidalHandler
                                    .playWithOptions(PlayerTypes.MusicService.TIDAL_MEDIA, true, zoneLayout);
                        } else {
                            playbackStarted = zoneStates[zoneIndex].tidalHandler
                                    .playWithOptions(PlayerTypes.MusicService.TIDAL_MEDIA, false, zoneLayout);
                        }
                    } else {
                        //set sourceFlag
                        setSourceFlag(true, zoneLayout);
                        zoneStates[zoneIndex].queuedItems = queuedItems;
                        resumeUpdates(zoneLayout);
                    }
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.AMAZON_TRACK ||
                getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.AMAZON_RADIO) {
            if (getSourceFlag(zoneLayout)) {
                setSourceFlag(false, zoneLayout);
                if (zoneStates[zoneIndex].queuedItems != null) {
                    zoneStates[zoneIndex].queuedItems.clear();
                    zoneStates[zoneIndex].queuedItems = null;
                }
                if (zoneStates[zoneIndex].amazonHandler != null) {
                    if (getPosition(zoneLayout) < 3) {
                        playbackStarted = zoneStates[zoneIndex].amazonHandler.playWithOptions(getAudioContentSource(zoneLayout), true, zoneLayout);
                    } else {
                        playbackStarted = zoneStates[zoneIndex].amazonHandler.playWithOptions(getAudioContentSource(zoneLayout), false, zoneLayout);
                    }
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.JUKE_TRACK ||
                getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.JUKE_RADIO) {
            if (getSourceFlag(zoneLayout)) {
                setSourceFlag(false, zoneLayout);
                ArrayList<MediaItem> queuedItems = new ArrayList<>();
                if (zoneStates[zoneIndex].queuedItems != null) {
                    for (MediaItem item : zoneStates[zoneIndex].queuedItems) {
                        queuedItems.add(item);
                    }
                    zoneStates[zoneIndex].queuedItems.clear();
                    zoneStates[zoneIndex].queuedItems = null;
                }
                if (zoneStates[zoneIndex].jukeHandler != null) {
                    if (zoneStates[zoneIndex].jukeHandler.canPlay(getAudioContentSource(zoneLayout), zoneLayout)) {
                        if (getPosition(zoneLayout) < 3) {
                            playbackStarted = zoneStates[zoneIndex].jukeHandler
                                    .playWithOptions(getAudioContentSource(zoneLayout), true, zoneLayout);
                        } else {
                            playbackStarted = zoneStates[zoneIndex].jukeHandler
                                    .playWithOptions(getAudioContentSource(zoneLayout), false, zoneLayout);
                        }
                    } else {
                        //set sourceFlag
                        setSourceFlag(true, zoneLayout);
                        zoneStates[zoneIndex].queuedItems = queuedItems;
                        resumeUpdates(zoneLayout);
                    }
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.QOBUZ_TRACK) {
            if (getSourceFlag(zoneLayout)) {
                setSourceFlag(false, zoneLayout);
                ArrayList<MediaItem> queuedItems = new ArrayList<>();
                if (zoneStates[zoneIndex].queuedItems != null) {
                    for (MediaItem item : zoneStates[zoneIndex].queuedItems) {
                        queuedItems.add(item);
                    }
                    zoneStates[zoneIndex].queuedItems.clear();
                    zoneStates[zoneIndex].queuedItems = null;
                }
                if (zoneStates[zoneIndex].qobuzHandler != null) {
                    if (zoneStates[zoneIndex].qobuzHandler.canPlay(getAudioContentSource(zoneLayout), zoneLayout)) {
                        if (getPosition(zoneLayout) < 3) {
                            playbackStarted = zoneStates[zoneIndex].qobuzHandler
                                    .playWithOptions(getAudioContentSource(zoneLayout), true, zoneLayout);
                        } else {
                            playbackStarted = zoneStates[zoneIndex].qobuzHandler
                                    .playWithOptions(getAudioContentSource(zoneLayout), false, zoneLayout);
                        }
                    } else {
                        //set sourceFlag
                        setSourceFlag(true, zoneLayout);
                        zoneStates[zoneIndex].queuedItems = queuedItems;
                        resumeUpdates(zoneLayout);
                    }
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.VTUNER_PODCAST) {
            if (getSourceFlag(zoneLayout)) {
                setSourceFlag(false, zoneLayout);
                if (zoneStates[zoneIndex].vtunerPodcastHandler != null) {
                    playbackStarted = zoneStates[zoneIndex].vtunerPodcastHandler.play(zoneLayout);
                    // As with custom talk, the flag is raised again after each attempt, so every
                    // later call plays again.
                    setSourceFlag(true, zoneLayout);
                    resumeUpdates(zoneLayout);
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.TUNEIN_PODCAST) {
            if (getSourceFlag(zoneLayout)) {
                setSourceFlag(false, zoneLayout);
                if (zoneStates[zoneIndex].tuneInPodcastHandler != null) {
                    playbackStarted = zoneStates[zoneIndex].tuneInPodcastHandler
                            .playWithOptions(getAudioContentSource(zoneLayout), true, zoneLayout);
                    //set sourceFlag
                    setSourceFlag(true, zoneLayout);
                    resumeUpdates(zoneLayout);
                }
            }
        } else if (getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA) {
            if (getSourceFlag(zoneLayout)) {
                setSourceFlag(false, zoneLayout);
                ArrayList<MediaItem> queuedItems = new ArrayList<>();
                if (zoneStates[zoneIndex].queuedItems != null) {
                    for (MediaItem item : zoneStates[zoneIndex].queuedItems) {
                        queuedItems.add(item);
                    }
                    zoneStates[zoneIndex].queuedItems.clear();
                    zoneStates[zoneIndex].queuedItems = null;
                }
                if (zoneStates[zoneIndex].externalStreamingHandler != null) {
                    if (zoneStates[zoneIndex].externalStreamingHandler
                            .canPlay(PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA, zoneLayout)) {
                        if (getPosition(zoneLayout) < 3) {
                            zoneStates[zoneIndex].externalStreamingHandler
                                    .playWithOptions(PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA, true, zoneLayout);
                        } else {
                            zoneStates[zoneIndex].externalStreamingHandler
                                    .playWithOptions(PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA, false, zoneLayout);
                        }
                    } else {
                        //set sourceFlag
                        setSourceFlag(true, zoneLayout);
                        zoneStates[zoneIndex].queuedItems = queuedItems;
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
        int zoneIndex = PlayFiController.getInstance().getZoneIndex(zoneLayout);
        zoneStates[zoneIndex].prepared = isPrepared;
    }

    boolean isPrepared(ZoneLayout zoneLayout) {
        int zoneIndex = PlayFiController.getInstance().getZoneIndex(zoneLayout);
        return zoneStates[zoneIndex].prepared;
    }

    void setPaused(boolean isPaused, ZoneLayout zoneLayout) {
        int zoneIndex = PlayFiController.getInstance().getZoneIndex(zoneLayout);
        zoneStates[zoneIndex].paused = isPaused;
    }

    boolean isPaused(ZoneLayout zoneLayout) {
        int zoneIndex = PlayFiController.getInstance().getZoneIndex(zoneLayout);
        return zoneStates[zoneIndex].paused;
    }

    void setBuffering(boolean isBuffering, ZoneLayout zoneLayout) {
        int zoneIndex = PlayFiController.getInstance().getZoneIndex(zoneLayout);
        zoneStates[zoneIndex].buffering = isBuffering;
    }

    boolean isBuffering(ZoneLayout zoneLayout) {
        int zoneIndex = PlayFiController.getInstance().getZoneIndex(zoneLayout);
        return zoneStates[zoneIndex].buffering;
    }

    void setFinished(boolean isFinished, ZoneLayout zoneLayout) {
        int zoneIndex = PlayFiController.getInstance().getZoneIndex(zoneLayout);
        zoneStates[zoneIndex].finished = isFinished;
    }

    boolean isFinished(ZoneLayout zoneLayout) {
        int zoneIndex = PlayFiController.getInstance().getZoneIndex(zoneLayout);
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
                    int zoneIndex = PlayFiController.getInstance().getZoneIndex(zoneLayout);

                    // A missing streamer or any nonzero errorCode stops chunk sending for the zone
                    // until one of them changes.
                    if ((zoneStates[zoneIndex].streamer != null) && (zoneStates[zoneIndex].errorCode == 0)) {
                        // While PlaybackController reports the zone as locked, the request is
                        // dropped without a log line and no chunk is sent.
                        if (!PlaybackController.getInstance().isLocked(zoneIndex)) {
                            if (!isDataSent(zoneLayout)) {
                                PlayerLog.i("sdk.singleton " + zoneLayout,
                                        "PlayFiPlayerSingleton - in sendNextChunkOfData()... about to call streamData( "
                                                + zoneStates[zoneIndex].chunkSize + " )...");

                                zoneStates[zoneIndex].streamer.streamData(zoneIndex, zoneStates[zoneIndex].chunkSize);

                                PlayerLog.i("sdk.singleton " + zoneLayout,
                                        "PlayFiPlayerSingleton - in sendNextChunkOfData()... streamData() just returned...");
                            } else {
                                // Logged when a chunk is asked for after dataSent is already true.
                                // The figure is remainingBytes modulo chunkSize, e.g. 10000
                                // remaining with 4096-byte chunks logs 1808.
                                PlayerLog.i("sdk.singleton " + zoneLayout,
                                        "PlayFiPlayerSingleton - WTF!!! tried to call streamData() after all data has already been sent!!!!!!!!..... asking to this many bytes: "
                                        + (zoneStates[zoneIndex].remainingBytes % zoneStates[zoneIndex].chunkSize));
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
        int zoneIndex = PlayFiController.getInstance().getZoneIndex(zoneLayout);

        return zoneStates[zoneIndex].dataSent;
    }

    void setDataSent(boolean dataSent, ZoneLayout zoneLayout) {
        int zoneIndex = PlayFiController.getInstance().getZoneIndex(zoneLayout);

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
        int zoneIndex = PlayFiController.getInstance().getZoneIndex(zoneLayout);
        // A null item still replaces currentTrack, but the stored names, art URI and source fields
        // from the previous track stay in place.
        if (mediaItem == null) {
            PlayerLog.w("sdk.singleton", "setCurrentlyPlayingFileMetaData - NULL");
            // The notification session is stopped only for the zone that is currentZone, and only
            // when that zone is not in the paired streaming state.
            if (zoneLayout == currentZone && zoneStates[zoneIndex].deviceState != PlayerStates.PlayfiDeviceState.PAIRED_CURRENTLY_STREAMING_STATE) {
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
            try {
                // convert the supplied file to bitmap
                FileInputStream fis = new FileInputStream(albumArtPath);
                // If the file is missing, albumArt stays null and scaleAlbumArt still receives the
                // path.
                albumArt = BitmapFactory.decodeStream(fis);
            } catch (FileNotFoundException e) {
                PlayerLog.w("sdk.singleton", "PlayFiPlayerSingleton -  file not found exception... e == " + e);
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
        ZoneLayout zoneLayout = PlayFiController.getInstance().getZoneLayout(zoneIndex);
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

        // Source and shuffle state are dispatched only when the zone's channel implements
        // PlayerCapabilities, and each only when its matching capability flag is true.
        Channel delegate = findStateForZone(zoneLayout);
        if (delegate instanceof PlayerCapabilities) {
            PlayerCapabilities capabilities = (PlayerCapabilities) delegate;
            if (capabilities.supportsSourceInfo()) {
                dispatchStateChange(tempAudioContentSource, getRepeatMode(zoneLayout, tempAudioContentSource));
            }
            if (capabilities.supportsArtwork()) {
                dispatchShuffleChange(tempAudioContentSource, isShuffleEnabled(zoneLayout, tempAudioContentSource));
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
        int zoneIndex = PlayFiController.getInstance().getZoneIndex(zoneLayout);
        return zoneStates[zoneIndex].currentTrack;
    }

    /**
     * Synchronized on the instance like setCurrentTrack, so a URL write cannot interleave with a
     * metadata update for any zone.
     */
    synchronized void setStreamUrl(String streamUrl, ZoneLayout zoneLayout) {
        int zoneIndex = PlayFiController.getInstance().getZoneIndex(zoneLayout);
        zoneStates[zoneIndex].streamUrl = streamUrl;
    }

    /**
     * Also refreshes maxPosition, in milliseconds, as a side effect. Returns 0 while there is no
     * streamer or an error code is set.
     */
    int getTrackDurationSec(ZoneLayout zoneLayout) {
        int realDuration = 0;
        int zoneIndex = PlayFiController.getInstance().getZoneIndex(zoneLayout);
        if ((zoneStates[zoneIndex].streamer == null) ||
                (zoneStates[zoneIndex].errorCode != 0)) {
            return realDuration;
        }

        // SiriusXM radio takes its duration from its own handler instead of the streamer.
        if ((getAudioContentSource(zoneLayout) == PlayerTypes.MusicService.SIRIUSXM_RADIO) && (zoneStates[zoneIndex].siriusXm != null)) {
            zoneStates[zoneIndex].maxPosition = zoneStates[zoneIndex].siriusXm.getDuration(zoneLayout);
        } else {
            zoneStates[zoneIndex].maxPosition = zoneStates[zoneIndex].streamer.getDuration(zoneIndex);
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
        int zoneIndex = PlayFiController.getInstance().getZoneIndex(zoneLayout);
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

    final List<PlaybackListener> listeners;
    /**
     * One entry per zone, indexed by PlayFiController.getZoneIndex.
     */
    private ZoneState[] zoneStates;
    private TelephonyManager telephonyManager;
    /**
     * Guards only the chunk work in sendNextChunk. The synchronized methods lock the instance
     * instead, so the two do not exclude each other.
     */
    private final Object lock; //for syncronization
    private int previousButtonId;
    private int nextButtonId;
    private int playPauseButtonId;
    private int artworkViewId;
    private int artistTextId;
    private int albumTextId;
    private int closeResId;
    private boolean isMuted;
    private boolean mForceNextReconnectSessionIsResume;
    private int activeSourceIndex;
    private int lastErrorCode;
    private int retryCount;
    private int bufferSize;
    private int currentIndex;
    private BroadcastReceiver receiver;
    private PowerManager.WakeLock wakeLock;
    private boolean mbIsSeekAvailable;
    /**
     * Last seek target in seconds. Set to -1 once seek becomes available again.
     */
    private int mLastSeekToTimeInSec;
    private ZoneLayout currentZone;
    private PendingIntent alarmIntent;
    private AlarmManager alarmManager;
    private MediaInfoProvider artworkResolver;
    private Handler handler;
    private final String logTag;
    private List<Channel> pendingItems;
}

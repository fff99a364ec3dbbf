package com.solrovia.playfi.sdk.player;
import android.os.PowerManager;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the per-zone playback sources and buffering state of the Sdk player.
 */
class PlayerSingleton {

    private int bufferSize;
    private RhapsodyManager rhapsodyManager;
    private PowerManager.WakeLock screenWakeLock;
    private final String logTag;
    private ZoneState[] zoneStates;
    private int bufferingState;
    private int bufferLevel;
    private int underruns;
    private int lastSourceId;
    final List<PlaybackListener> listeners;

    /**
     * Maps the zone's current item to the codec family that the buffers are sized for. The result
     * is FLAC when there is no current item, when the item has no song URI, or when the input
     * format is not listed below.
     */
    AlbumColumns.AudioFormat getAudioCodec(SpeakerEnums.ZoneLayout zone) {
        PlayerTypes.MusicService service = getAudioContentSource(zone);

        getStateListener(zone);
        int g = PlayFiController.getInstance().getZoneIndex(zone);

        if (zoneStates[g].currentItem != null && zoneStates[g].currentItem.getSongURI() != null) {
            // MP3 is left in place for the services in the next test, so Pandora, Beats and
            // Dropbox items always report MP3. SiriusXM items always report AAC, whatever their
            // URI says.
            PlaybackConstants.InputFormat format = PlaybackConstants.InputFormat.INPUT_FORMAT_MP3;

            if (getAudioContentSource(zone) == PlayerTypes.MusicService.PANDORA_MEDIA || getAudioContentSource(zone) == PlayerTypes.MusicService.SIRIUSXM_RADIO ||
                    getAudioContentSource(zone) == PlayerTypes.MusicService.SIRIUSXM_EPISODE || service == PlayerTypes.MusicService.BEATS_MEDIA || service == PlayerTypes.MusicService.DROPBOX_MEDIA) {
                /* the input format is not resolved from the song URI for these services */
            } else {
                format = resolveInputFormat(zoneStates[g].currentItem.getSongURI(), zone);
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
    private int configureBuffer(SpeakerEnums.ZoneLayout zone) {
        int g = PlayFiController.getInstance().getZoneIndex(zone);

        int num_bufs = 4;
        AlbumColumns.AudioFormat audioFormat = getAudioCodec(zone);
        /* determine size and number of buffers based on file format */
        switch (audioFormat) {
            case FLAC:
                // This test reads the input format and sample rate already stored on the zone, so
                // both need to be current before this runs.
                if (zoneStates[g].inputFormat == PlaybackConstants.InputFormat.INPUT_FORMAT_HIGH_RESOLUTION_AAC ||
                        zoneStates[g].sampleRate <= 48000) {
                    zoneStates[g].bufferSize = 65536;
                } else {
                    /* sample rates above 48 kHz get a larger buffer */
                    zoneStates[g].bufferSize = 65536 * 4;
                }

                num_bufs = 2;
                break;
            case MP3:
            case AAC:
            case M4A:
                zoneStates[g].bufferSize = 65536;
                num_bufs = 1;
                break;
            // Only the size is set here; num_bufs keeps its starting value of 4.
            default:
                zoneStates[g].bufferSize = 65536;
                break;
        }

        return num_bufs;
    }

    /**
     * The source flag gates most services in playSource. While it is true, the zone may start its
     * next item. playSource clears it before an attempt and raises it again whenever the zone
     * should be tried once more. Writes are synchronized on this instance; reads are not.
     */
    synchronized void setSourceFlag(boolean flag, SpeakerEnums.ZoneLayout zone) {
        int g = PlayFiController.getInstance().getZoneIndex(zone);
        zoneStates[g].sourceFlag = flag;
    }

    boolean getSourceFlag(SpeakerEnums.ZoneLayout zone) {
        int g = PlayFiController.getInstance().getZoneIndex(zone);
        return zoneStates[g].sourceFlag;
    }

    /**
     * A retry always passes isRestart = true to any stopPlayback that a failed attempt triggers.
     */
    boolean tryPlay(boolean isPlay, SpeakerEnums.ZoneLayout zone) {
        return playSource(isPlay, zone, true);
    }

    /**
     * Starts the next item for whichever service currently feeds the zone. It returns true when an
     * item started, and in the few cases noted below. A failure usually goes through resetSource,
     * which clears the track, stops playback and raises the source flag again. A service with no
     * branch here returns false and changes nothing.
     */
    boolean playSource(boolean isPlay, SpeakerEnums.ZoneLayout zone, boolean isRestart) {
        boolean success = false;

        int g = PlayFiController.getInstance().getZoneIndex(zone);

        // The local, Pandora, DLNA and Google Play branches run without checking the source flag.
        if (getAudioContentSource(zone) == PlayerTypes.MusicService.LOCAL_MEDIA) {
            if (zoneStates[g].localSource != null) {
                if(!zoneStates[g].localSource.playNext(isPlay, zone)) {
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

                if (zoneStates[g].pendingItems != null) {
                    for (MediaItem tmp : zoneStates[g].pendingItems) {
                        saveList.add(tmp);
                    }

                    zoneStates[g].pendingItems.clear();
                    zoneStates[g].pendingItems = null;
                }

                if (zoneStates[g].pandoraSource != null) {
                    // A failed Pandora start does not stop playback. The pending items and the
                    // flag are restored so a later call can try again.
                    if(!zoneStates[g].pandoraSource.playNext(PlayerTypes.MusicService.PANDORA_MEDIA, isPlay, zone)) {
                        setSourceFlag(true, zone);
                        zoneStates[g].pendingItems = saveList;
                        resumeUpdates(zone);
                    } else {
                        success = true;
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.DLNA_MEDIA) {
            if (zoneStates[g].dlnaSource != null) {
                if(!zoneStates[g].dlnaSource.playNext(zone)) {
                    resetSource(zone, isRestart);
                } else {
                    success = true;
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.QQMUSIC_MEDIA) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                if (zoneStates[g].pendingItems != null) {
                    zoneStates[g].pendingItems.clear();
                    zoneStates[g].pendingItems = null;
                }

                if (zoneStates[g].qqMusicSource != null) {
                    if (!zoneStates[g].qqMusicSource.playNext(zone)) {
                        resetSource(zone, isRestart);
                    } else {
                        success = true;
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.KKBOX_MEDIA) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                if (zoneStates[g].pendingItems != null) {
                    zoneStates[g].pendingItems.clear();
                    zoneStates[g].pendingItems = null;
                }

                if (zoneStates[g].kkboxSource != null) {
                    if (!zoneStates[g].kkboxSource.playNext(zone)) {
                        resetSource(zone, isRestart);
                    } else {
                        success = true;
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.VTUNER_AUTOMATED_TEST) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                if (zoneStates[g].pendingItems != null) {
                    zoneStates[g].pendingItems.clear();
                    zoneStates[g].pendingItems = null;
                }

                if (zoneStates[g].vtunerSource != null) {
                    // The result of playNext is ignored here; any present vtuner source counts as
                    // success.
                    zoneStates[g].vtunerSource.playNext(zone);
                    success = true;
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.VTUNER_PODCAST) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                if (zoneStates[g].vtunerSource != null) {
                    // Pending items survive a successful podcast start; they are dropped only when
                    // the start fails.
                    if(!zoneStates[g].vtunerSource.playNext(getAudioContentSource(zone), isPlay, zone)) {
                        if (zoneStates[g].pendingItems != null) {
                            zoneStates[g].pendingItems.clear();
                            zoneStates[g].pendingItems = null;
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

                if (zoneStates[g].pendingItems != null) {
                    zoneStates[g].pendingItems.clear();
                    zoneStates[g].pendingItems = null;
                }

                // A missing vtuner source short-circuits to the else branch and reports success.
                if (zoneStates[g].vtunerSource != null && !zoneStates[g].vtunerSource.playNext(getAudioContentSource(zone), isPlay, zone)) {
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
                if (zoneStates[g].pendingItems != null) {
                    for (MediaItem tmp : zoneStates[g].pendingItems) {
                        saveList.add(tmp);
                    }

                    zoneStates[g].pendingItems.clear();
                    zoneStates[g].pendingItems = null;
                }

                if (zoneStates[g].deezerSource != null) {
                    // When prepareNext returns false, the zone keeps playing, the pending items
                    // and the flag are restored, updates resume, and the call returns false. Only
                    // a failed playNext after a successful prepare resets the source.
                    if (zoneStates[g].deezerSource.prepareNext(source, isPlay, zone)) {
                        success = zoneStates[g].deezerSource.playNext(source, isPlay, zone);

                        if (!success) {
                            resetSource(zone, isRestart);
                        }
                    } else {
                        setSourceFlag(true, zone);
                        zoneStates[g].pendingItems = saveList;
                        resumeUpdates(zone);
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA) {
            setSourceFlag(false, zone);

            if (zoneStates[g].pendingItems != null) {
                zoneStates[g].pendingItems.clear();
                zoneStates[g].pendingItems = null;
            }

            if (zoneStates[g].googlePlaySource != null) {
                if(!zoneStates[g].googlePlaySource.playNext(isPlay, zone)) {
                    resetSource(zone, isRestart);
                } else {
                    success = true;
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.BEATS_MEDIA) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                if (zoneStates[g].pendingItems != null) {
                    zoneStates[g].pendingItems.clear();
                    zoneStates[g].pendingItems = null;
                }

                if (zoneStates[g].beatsSource != null) {
                    if(!zoneStates[g].beatsSource.playNext(PlayerTypes.MusicService.BEATS_MEDIA, isPlay, zone)) {
                        resetSource(zone, isRestart);
                    } else {
                        success = true;
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.DROPBOX_MEDIA) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                if (zoneStates[g].pendingItems != null) {
                    zoneStates[g].pendingItems.clear();
                    zoneStates[g].pendingItems = null;
                }

                if (zoneStates[g].dropboxSource != null) {
                    if(!zoneStates[g].dropboxSource.playNext(isPlay, zone)) {
                        resetSource(zone, isRestart);
                    } else {
                        success = true;
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.RHAPSODY_TRACK) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                if (zoneStates[g].pendingItems != null) {
                    zoneStates[g].pendingItems.clear();
                    zoneStates[g].pendingItems = null;
                }

                if (zoneStates[g].rhapsodySource != null) {
                    if(!zoneStates[g].rhapsodySource.playNext(PlayerTypes.MusicService.RHAPSODY_TRACK, isPlay, zone)) {
                        resetSource(zone, isRestart);
                    } else {
                        // A track that needs a source change is stopped with stop2 and announced
                        // through notifySourceChanged, and the flag is raised for the following
                        // call. The call still reports success.
                        if(zoneStates[g].rhapsodySource.requiresSourceChange(zone)) {
                            setSourceFlag(true, zone);
                            stop2(zone);
                            notifySourceChanged(PlayerTypes.MusicService.RHAPSODY_TRACK, zone);
                        }

                        success = true;
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.RHAPSODY_RADIO) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                ArrayList<MediaItem> saveList = new ArrayList<>();
                if (zoneStates[g].pendingItems != null) {
                    for (MediaItem tmp : zoneStates[g].pendingItems) {
                        saveList.add(tmp);
                    }

                    zoneStates[g].pendingItems.clear();
                    zoneStates[g].pendingItems = null;
                }

                if (zoneStates[g].rhapsodySource != null) {
                    // This uses the same prepare-then-play order as Deezer, with the pending items
                    // restored when prepare fails.
                    if((!zoneStates[g].rhapsodySource.prepareNext(PlayerTypes.MusicService.RHAPSODY_RADIO, isPlay, zone))) {
                        setSourceFlag(true, zone);
                        zoneStates[g].pendingItems = saveList;
                        resumeUpdates(zone);
                    } else {
                        success = zoneStates[g].rhapsodySource.playNext(PlayerTypes.MusicService.RHAPSODY_RADIO, isPlay, zone);

                        if(!success) {
                            resetSource(zone, isRestart);
                        } else {
                            if(zoneStates[g].rhapsodySource.requiresSourceChange(zone)) {
                                setSourceFlag(true, zone);
                                stop2(zone);
                                notifySourceChanged(PlayerTypes.MusicService.RHAPSODY_RADIO, zone);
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
                if (zoneStates[g].pendingItems != null) {
                    zoneStates[g].pendingItems.clear();
                    zoneStates[g].pendingItems = null;
                }

                resetSource(zone, isRestart);
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.TIDAL_MEDIA) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                if (zoneStates[g].pendingItems != null) {
                    zoneStates[g].pendingItems.clear();
                    zoneStates[g].pendingItems = null;
                }

                if (zoneStates[g].tidalSource != null) {
                    success = zoneStates[g].tidalSource.playNext(PlayerTypes.MusicService.TIDAL_MEDIA, isPlay, zone);

                    if (!success) {
                        resetSource(zone, isRestart);
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO) {
            // The iHeart branches never clear the flag, so it stays raised through them.
            if (getSourceFlag(zone)) {
                if (zoneStates[g].iheartSource != null) {
                    success = zoneStates[g].iheartSource.playNext(getAudioContentSource(zone), isPlay, zone);

                    if (!success) {
                        // Here the result of prepareNext works the other way round from the
                        // prepare-then-play services: true resets the source, while false only
                        // resumes updates.
                        if (zoneStates[g].iheartSource.prepareNext(getAudioContentSource(zone), isPlay, zone)) {
                            resetSource(zone, isRestart);
                        } else {
                            resumeUpdates(zone);
                        }
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.IHEARTRADIO_PLAYLIST || getAudioContentSource(zone) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK) {
            if (getSourceFlag(zone)) {
                if (zoneStates[g].iheartSource != null) {
                    success = zoneStates[g].iheartSource.playNext(getAudioContentSource(zone), isPlay, zone);

                    if (!success) {
                        resetSource(zone, isRestart);
                    } else {
                        resumeUpdates(zone);
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO) {
            if (getSourceFlag(zone)) {
                if (zoneStates[g].iheartSource != null) {
                    success = zoneStates[g].iheartSource.playNext(getAudioContentSource(zone), isPlay, zone);

                    if (!success) {
                        // For live radio, the prepareNext check happens only on play; otherwise a
                        // failed start always resets the source.
                        if (isPlay) {
                            if (!zoneStates[g].iheartSource.prepareNext(getAudioContentSource(zone), isPlay, zone)) {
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
                if (zoneStates[g].pendingItems != null) {
                    for (MediaItem tmp : zoneStates[g].pendingItems) {
                        saveList.add(tmp);
                    }
                    zoneStates[g].pendingItems.clear();

                    zoneStates[g].pendingItems = null;
                }

                if (zoneStates[g].amazonSource != null) {
                    // When prepareNext returns false, the zone keeps playing with the pending
                    // items and the flag restored, as in the Deezer branch.
                    if (zoneStates[g].amazonSource.prepareNext(PlayerTypes.MusicService.AMAZON_TRACK, isPlay, zone)) {
                        success = zoneStates[g].amazonSource.playNext(PlayerTypes.MusicService.AMAZON_TRACK, isPlay, zone);
                        if (!success) {
                            resetSource(zone, isRestart);
                        }
                    } else {
                        setSourceFlag(true, zone);
                        zoneStates[g].pendingItems = saveList;
                        resumeUpdates(zone);
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.AMAZON_RADIO) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                if (zoneStates[g].pendingItems != null) {
                    zoneStates[g].pendingItems.clear();
                    zoneStates[g].pendingItems = null;
                }

                if (zoneStates[g].amazonSource != null) {
                    success = zoneStates[g].amazonSource.playNext(PlayerTypes.MusicService.AMAZON_RADIO, isPlay, zone);
                    if (!success) {
                        resetSource(zone, isRestart);
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.JUKE_TRACK) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                if (zoneStates[g].pendingItems != null) {
                    zoneStates[g].pendingItems.clear();
                    zoneStates[g].pendingItems = null;
                }

                if (zoneStates[g].jukeSource != null) {
                    // Success is assumed up front and withdrawn if playNext fails.
                    success = true;

                    if(!zoneStates[g].jukeSource.playNext(PlayerTypes.MusicService.JUKE_TRACK, isPlay, zone)) {
                        resetSource(zone, isRestart);
                        success = false;
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.JUKE_RADIO) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                ArrayList<MediaItem> saveList = new ArrayList<>();

                if (zoneStates[g].pendingItems != null) {
                    for (MediaItem tmp : zoneStates[g].pendingItems) {
                        saveList.add(tmp);
                    }

                    zoneStates[g].pendingItems.clear();
                    zoneStates[g].pendingItems = null;
                }

                if (zoneStates[g].jukeSource != null) {
                    // When prepareNext returns false, the zone keeps playing with the pending
                    // items and the flag restored, as in the Deezer branch.
                    if(!zoneStates[g].jukeSource.prepareNext(PlayerTypes.MusicService.JUKE_RADIO, isPlay, zone)) {
                        setSourceFlag(true, zone);
                        zoneStates[g].pendingItems = saveList;
                        resumeUpdates(zone);
                    } else {
                        success = zoneStates[g].jukeSource.playNext(PlayerTypes.MusicService.JUKE_RADIO, isPlay, zone);

                        if(!success) {
                            resetSource(zone, isRestart);
                        }
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.QOBUZ_TRACK) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                if (zoneStates[g].pendingItems != null) {
                    zoneStates[g].pendingItems.clear();
                    zoneStates[g].pendingItems = null;
                }

                if (zoneStates[g].qobuzSource != null) {
                    // Success is assumed up front and withdrawn if playNext fails.
                    success = true;

                    if (!zoneStates[g].qobuzSource.playNext(PlayerTypes.MusicService.QOBUZ_TRACK, isPlay, zone)) {
                        resetSource(zone, isRestart);
                        success = false;
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.TUNEIN_PODCAST) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                if (zoneStates[g].tuneinSource != null) {
                    // This follows the same pattern as the vtuner podcast branch: pending items
                    // are dropped only on failure, and the flag is raised again on success.
                    if(!zoneStates[g].tuneinSource.playNext(getAudioContentSource(zone), isPlay, zone)) {
                        if (zoneStates[g].pendingItems != null) {
                            zoneStates[g].pendingItems.clear();
                            zoneStates[g].pendingItems = null;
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

                if (zoneStates[g].pendingItems != null) {
                    zoneStates[g].pendingItems.clear();
                    zoneStates[g].pendingItems = null;
                }

                if (zoneStates[g].tuneinSource != null) {
                    success = zoneStates[g].tuneinSource.playNext(PlayerTypes.MusicService.TUNEIN_STATION, isPlay, zone);

                    if(!success) {
                        resetSource(zone, isRestart);
                    }
                }
            }
        } else if (getAudioContentSource(zone) == PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA) {
            if (getSourceFlag(zone)) {
                setSourceFlag(false, zone);

                ArrayList<MediaItem> saveList = new ArrayList<>();

                if (zoneStates[g].pendingItems != null) {
                    for (MediaItem tmp : zoneStates[g].pendingItems) {
                        saveList.add(tmp);
                    }

                    zoneStates[g].pendingItems.clear();
                    zoneStates[g].pendingItems = null;
                }
                if (zoneStates[g].externalSource != null) {
                    // When prepareNext returns false, the zone keeps playing with the pending
                    // items and the flag restored, as in the Deezer branch.
                    if(!zoneStates[g].externalSource.prepareNext(PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA, isPlay, zone)) {
                        setSourceFlag(true, zone);
                        zoneStates[g].pendingItems = saveList;
                        resumeUpdates(zone);
                    } else {
                        success = zoneStates[g].externalSource.playNext(PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA, isPlay, zone);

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
    private void resetSource(SpeakerEnums.ZoneLayout zone, boolean isRestart) {
        setCurrentTrack((MediaItem) null, zone);
        stopPlayback(zone, isRestart);
        setSourceFlag(true, zone);
    }

    /**
     * Only the Pandora source is consulted. The result is false when there is no Pandora source or
     * it has no next item.
     */
    protected boolean isSourceReady(SpeakerEnums.ZoneLayout zone) {
        int g = PlayFiController.getInstance().getZoneIndex(zone);
        return zoneStates[g].pandoraSource != null && zoneStates[g].pandoraSource.hasNext();
    }
}

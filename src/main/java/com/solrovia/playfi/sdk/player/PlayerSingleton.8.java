package com.solrovia.playfi.sdk.player;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;

import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

class PlayerSingleton {
    private final String logTag;
    private final String contentUrl;

    private Context context;
    private Intent alarmIntent;
    private AlarmManager alarmManager;

    private Handler handler;
    private PowerManager.WakeLock wakeLock;
    private PowerManager.WakeLock screenWakeLock;
    private WifiManager.WifiLock wifiLock;
    private boolean activeFlag;
    private boolean waitingFlag;
    private boolean resumeFlag;

    private int retryCount;

    private int maxRetries;
    private int bufferLimit;
    private int startOffset;
    private int globalTimeout;
    private int maxVolume;

    private int configuredSampleRate;
    private int configuredChannels;
    private int configuredBitDepth;

    private PlaybackEngine playbackEngine;

    final List<PlaybackObserver> observers;

    private int defaultSampleRate;
    private int defaultBitrate;

    private Map<PlayerTypes.MediaSource, Integer> rateOverrides;

    private int liveBufferLimit;
    private int stationBufferLimit;

    private int asyncLimit;

    private int defaultBufferFillTime;
    private int defaultSeekOffset;
    private int retryLimit;
    private int progressBarId;
    private int timeTextId;
    private int durationTextId;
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

    private Class<?> playerClass;

    /**
     * Indexed by PlayFiController.getZoneIndex. Every per-zone method relies on there being an
     * entry for each index that call can return.
     */
    private ZoneState[] zoneStates;

    // Player variables
    private List<Channel> pendingItems;

    /**
     * Decides whether fileURI can play on the zone and returns the first failing PlaybackItem, or
     * NO_ERROR. As it runs it writes the URL, input format, sample rate and bit depth into the
     * zone state and onto item. A later failure does not undo values already written, so on error
     * the zone state may be partly updated. A null fileURI returns INVALID_URL before anything is
     * touched.
     */
    private PlayerTypes.PlaybackItem validateSource(String fileURI, PlayerTypes.MediaSource currentSource,
                                                                     SpeakerEnums.ZoneLayout currentZone, MediaItem item) {
        final int index = PlayFiController.getInstance().getZoneIndex(currentZone);

        PlayerLog.debug(
                "sdk.singleton",
                "PlayFiPlayerSingleton - currentSource: " + currentSource);
        if (null == fileURI) {
            PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Null File URI specified for zone: " + currentZone);
            return PlayerTypes.PlaybackItem.INVALID_URL;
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
                    checker = zoneStates[index].vtunerUrlChecker;
                    break;
                case IHEARTRADIO_LIVE_RADIO:
                    checker = zoneStates[index].iHeartUrlChecker;
                    break;
                case AMAZON_TRACK:
                case AMAZON_RADIO:
                    checker = zoneStates[index].amazonUrlChecker;
                    break;
                case TUNEIN_PODCAST:
                case TUNEIN_STATION:
                    checker = zoneStates[index].tuneInUrlChecker;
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
                if (PlayerTypes.MediaSource.LOCAL_MEDIA == currentSource) {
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
                        return PlayerTypes.PlaybackItem.FILE_SIZE_TOO_SMALL;
                    }
                }

                if (PlayerTypes.MediaSource.DLNA_MEDIA == currentSource) {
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
                            return PlayerTypes.PlaybackItem.INVALID_METADATA;
                        }

                        // Check that the file is larger than the minimum download size
                        if (fileLength < 131072L) {
                            return PlayerTypes.PlaybackItem.FILE_SIZE_TOO_SMALL;
                        }
                    } catch (SocketTimeoutException e) {
                        e.printStackTrace();
                        return PlayerTypes.PlaybackItem.COULD_NOT_CONNECT_TO_STREAMING_SERVER;
                    } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

                // Check input format
                PlaybackConstants.PlayerEntry theInputFormat = resolveInputFormat(fileURI, currentZone);
                // The WMA rejection for local files must come before the generic list below, which
                // would otherwise accept these formats.
                if (PlayerTypes.MediaSource.LOCAL_MEDIA == currentSource) {
                    if (PlaybackConstants.PlayerEntry.INPUT_FORMAT_ASF_WMAV1 == theInputFormat
                            || PlaybackConstants.PlayerEntry.INPUT_FORMAT_ASF_WMAV2 == theInputFormat
                            || PlaybackConstants.PlayerEntry.INPUT_FORMAT_ASF_WMAV3 == theInputFormat) {
                        // WMAV1, WMAV2, and WMAV3 do not play locally
                        return PlayerTypes.PlaybackItem.UNKNOWN_FILE_FORMAT;
                    }
                }

                if (PlaybackConstants.PlayerEntry.INPUT_FORMAT_UNKNOWN == theInputFormat) {
                    return PlayerTypes.PlaybackItem.UNKNOWN_FILE_FORMAT;
                }

                // no point in continuing if this isn't a supported format
                if ((PlaybackConstants.PlayerEntry.INPUT_FORMAT_NOT_SUPPORTED == theInputFormat)
                        || (PlaybackConstants.PlayerEntry.INPUT_FORMAT_ENCRYPTED == theInputFormat)) {
                    return PlayerTypes.PlaybackItem.UNSUPPORTED_FILE_FORMAT;
                }

                if (PlaybackConstants.PlayerEntry.INPUT_FORMAT_CHECKTYPE_TIMEOUT == theInputFormat) {
                    return PlayerTypes.PlaybackItem.COULD_NOT_CONNECT_TO_STREAMING_SERVER;
                }

                // Only the formats listed here continue. Any other value the probe returns ends as
                // ERROR_IN_CHECKTYPE.
                if ((PlaybackConstants.PlayerEntry.INPUT_FORMAT_MP3 == theInputFormat)
                        || (PlaybackConstants.PlayerEntry.INPUT_FORMAT_FLAC == theInputFormat)
                        || (PlaybackConstants.PlayerEntry.INPUT_FORMAT_AAC == theInputFormat)
                        || (PlaybackConstants.PlayerEntry.INPUT_FORMAT_HIGH_RESOLUTION_AAC == theInputFormat)
                        || (PlaybackConstants.PlayerEntry.INPUT_FORMAT_WAV == theInputFormat)
                        || (PlaybackConstants.PlayerEntry.INPUT_FORMAT_M4A == theInputFormat)
                        || (PlaybackConstants.PlayerEntry.INPUT_FORMAT_ASF_WMAV1 == theInputFormat)
                        || (PlaybackConstants.PlayerEntry.INPUT_FORMAT_ASF_WMAV2 == theInputFormat)
                        || (PlaybackConstants.PlayerEntry.INPUT_FORMAT_ASF_WMAV3 == theInputFormat)
                        || (PlaybackConstants.PlayerEntry.INPUT_FORMAT_RTMP == theInputFormat)
                        || (PlaybackConstants.PlayerEntry.INPUT_FORMAT_M4A_ALAC == theInputFormat)
                        || (PlaybackConstants.PlayerEntry.INPUT_FORMAT_AIFF == theInputFormat)) {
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
                    if ((PlaybackConstants.PlayerEntry.INPUT_FORMAT_ASF_WMAV1 == theInputFormat) ||
                            (PlaybackConstants.PlayerEntry.INPUT_FORMAT_ASF_WMAV2 == theInputFormat) ||
                            (PlaybackConstants.PlayerEntry.INPUT_FORMAT_ASF_WMAV3 == theInputFormat) ||
                            (PlaybackConstants.PlayerEntry.INPUT_FORMAT_M4A_ALAC == theInputFormat)) {
                        // WMAV1, WMAV2, WMAV3, M4A/ALAC format
                        if ((zoneStates[index].sampleRate != 44100) && (zoneStates[index].sampleRate != 48000)
                                && (zoneStates[index].sampleRate != 32000) && (zoneStates[index].sampleRate != 22050)
                                && (zoneStates[index].sampleRate != 16000) && (zoneStates[index].sampleRate != 96000)
                                && (zoneStates[index].sampleRate != 192000) && (zoneStates[index].sampleRate != 176400)
                                && (zoneStates[index].sampleRate != 88200) && (zoneStates[index].sampleRate != 8000)) {
                            return PlayerTypes.PlaybackItem.SAMPLE_RATE_NOT_SUPPORTED;
                        }
                    } else {
                        // FLAC, MP3, AAC etc
                        if ((zoneStates[index].sampleRate != 44100) && (zoneStates[index].sampleRate != 48000)
                                && (zoneStates[index].sampleRate != 24000) && (zoneStates[index].sampleRate != 96000)
                                && (zoneStates[index].sampleRate != 192000) && (zoneStates[index].sampleRate != 176400)
                                && (zoneStates[index].sampleRate != 88200) && (zoneStates[index].sampleRate != 22050)
                                && (zoneStates[index].sampleRate != 8000) && (zoneStates[index].sampleRate != 16000)
                                && (zoneStates[index].sampleRate != 32000)) {
                            return PlayerTypes.PlaybackItem.SAMPLE_RATE_NOT_SUPPORTED;
                        }
                    }

                    // In STANDARD mode no rate above 48000 is passed on. AAC above 48000 is
                    // relabelled on the zone state as high-resolution AAC, then multiples of 48000
                    // become 48000 and all other rates become 44100. For example, 96000 % 48000 ==
                    // 0 gives 48000, and 88200 gives 44100. Other formats map 192000 and 96000 to
                    // 48000 and 176400 and 88200 to 44100, and leave lower rates unchanged.
                    if (zoneStates[index].playbackMode == PlaybackConstants.PlaybackMode.STANDARD) {
                        // Downsample High Res
                        if (theInputFormat == PlaybackConstants.PlayerEntry.INPUT_FORMAT_AAC) {
                            // Special case for AAC
                            if (zoneStates[index].sampleRate > 48000) {
                                zoneStates[index].inputFormat = PlaybackConstants.PlayerEntry.INPUT_FORMAT_HIGH_RESOLUTION_AAC;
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
                    } else if (zoneStates[index].playbackMode == PlaybackConstants.PlaybackMode.HIGH) {
                        // check to verify that I can handle the "High Res" sample rate
                        if (zoneStates[index].sampleRate > 192000) {
                            return PlayerTypes.PlaybackItem.SAMPLE_RATE_NOT_SUPPORTED;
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
                        return PlayerTypes.PlaybackItem.NUMBER_OF_CHANNELS_NOT_SUPPORTED;
                    }

                    // check bit depth to verify that I can handle it.
                    int theBitDepth = getDepth(currentZone);
                    PlayerLog.info("sdk.singleton",
                            "PlayFiPlayerSingleton - the bit depth is: " + theBitDepth);
                    if ((theBitDepth != 16) && (theBitDepth != 24)
                            && (theBitDepth != 32)) {
                        return PlayerTypes.PlaybackItem.BIT_DEPTH_NOT_SUPPORTED;
                    }

                    // Choose the output bit depth
                    if (zoneStates[index].playbackMode == PlaybackConstants.PlaybackMode.STANDARD) {
                        // STANDARD mode always outputs 16 bits, whatever the source depth.
                        zoneStates[index].bitDepth = 16;
                    } else if (zoneStates[index].playbackMode == PlaybackConstants.PlaybackMode.HIGH) {
                        // In HIGH mode only ALAC, FLAC, AIFF and WAV input at 32 bits is set to
                        // 24. For every other HIGH case the zone's bitDepth is not assigned here
                        // and keeps whatever it held before.
                        if ((zoneStates[index].inputFormat == PlaybackConstants.PlayerEntry.INPUT_FORMAT_M4A_ALAC)
                                || (zoneStates[index].inputFormat == PlaybackConstants.PlayerEntry.INPUT_FORMAT_FLAC)
                                || (zoneStates[index].inputFormat == PlaybackConstants.PlayerEntry.INPUT_FORMAT_AIFF)
                                || (zoneStates[index].inputFormat == PlaybackConstants.PlayerEntry.INPUT_FORMAT_WAV)){
                            if (theBitDepth == 32 ){
                                zoneStates[index].bitDepth = 24;
                            }
                        }
                    }
                    item.setBitDepth(zoneStates[index].bitDepth);
                } else {
                    return PlayerTypes.PlaybackItem.ERROR_IN_CHECKTYPE;
                }
            }
        }

        PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - about to return 'no error'...");
        return PlayerTypes.PlaybackItem.NO_ERROR;
    }

    /**
     * Errors are keyed by the URL followed by the zone's current playback mode, so one URL can
     * hold a different error per mode. A URL with no entry for this mode gives NO_ERROR.
     */
    PlayerTypes.PlaybackItem getSourceError(String url, SpeakerEnums.ZoneLayout toZone) {
        final int index = PlayFiController.getInstance().getZoneIndex(toZone);
        PlaybackConstants.PlaybackMode standard = zoneStates[index].playbackMode;
        PlayerTypes.PlaybackItem bitrateError = zoneStates[index].sourceErrors.get(url + standard);
        if (null == bitrateError) {
            return PlayerTypes.PlaybackItem.NO_ERROR;
        }
        return bitrateError;
    }

    /**
     * Adding the same listener twice to a zone keeps one entry. The add and remove methods for
     * every listener kind share this object's lock.
     */
    synchronized void addTrackListener(TrackListener listener, SpeakerEnums.ZoneLayout forZone) {
        if (!zoneStates[PlayFiController.getInstance().getZoneIndex(forZone)].trackListeners.contains(listener)) {
            zoneStates[PlayFiController.getInstance().getZoneIndex(forZone)].trackListeners.add(listener);
        }
    }

    /**
     * Unregister for playback events for a specific zone
     *
     * @param listener listener to remove
     * @param forZone  the zone
     */
    synchronized void removeTrackListener(TrackListener listener, SpeakerEnums.ZoneLayout forZone) {
        zoneStates[PlayFiController.getInstance().getZoneIndex(forZone)].trackListeners.remove(listener);
    }

    /**
     * Same duplicate rule as addTrackListener.
     */
    synchronized void addProgressListener(ProgressListener listener, SpeakerEnums.ZoneLayout forZone) {
        if (!zoneStates[PlayFiController.getInstance().getZoneIndex(forZone)].progressListeners.contains(listener)) {
            zoneStates[PlayFiController.getInstance().getZoneIndex(forZone)].progressListeners.add(listener);
        }
    }

    /**
     * Unregister for playback events for a specific zone
     *
     * @param listener listener to remove
     * @param forZone  the zone
     */
    synchronized void removeProgressListener(ProgressListener listener, SpeakerEnums.ZoneLayout forZone) {
        zoneStates[PlayFiController.getInstance().getZoneIndex(forZone)].progressListeners.remove(listener);
    }

    /**
     * Same duplicate rule as addTrackListener.
     */
    synchronized void addBufferListener(BufferListener listener,
                                        SpeakerEnums.ZoneLayout forZone) {
        if (!zoneStates[PlayFiController.getInstance().getZoneIndex(forZone)].bufferListeners.contains(listener)) {
            zoneStates[PlayFiController.getInstance().getZoneIndex(forZone)].bufferListeners.add(listener);
        }
    }

    /**
     * Unregister for playback events for a specific zone
     *
     * @param listener listener to remove
     * @param forZone  the zone
     */
    synchronized void removeBufferListener(BufferListener listener,
                                           SpeakerEnums.ZoneLayout forZone) {
        zoneStates[PlayFiController.getInstance().getZoneIndex(forZone)].bufferListeners.remove(listener);
    }

    /**
     * Same duplicate rule as addTrackListener.
     */
    synchronized void addErrorListener(ErrorListener listener,
                                       SpeakerEnums.ZoneLayout forZone) {
        if (!zoneStates[PlayFiController.getInstance().getZoneIndex(forZone)].errorListeners.contains(listener)) {
            zoneStates[PlayFiController.getInstance().getZoneIndex(forZone)].errorListeners.add(listener);
        }
    }

    /**
     * Unregister for playback events for a specific zone
     *
     * @param listener listener to remove
     * @param forZone  the zone
     */
    synchronized void removeErrorListener(ErrorListener listener,
                                          SpeakerEnums.ZoneLayout forZone) {
        zoneStates[PlayFiController.getInstance().getZoneIndex(forZone)].errorListeners.remove(listener);
    }

    /**
     * Look up the album of the zone's current item in the media store
     */
    String getAlbumTitle(SpeakerEnums.ZoneLayout forZone) {
        String album = null;
        final int index = PlayFiController.getInstance().getZoneIndex(forZone);

        if (null != zoneStates[index].currentItem) {
            final String albumId = zoneStates[index].currentItem.getAlbumId();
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
    String getAlbumTitleFallback(SpeakerEnums.ZoneLayout forZone) {
        String album = null;
        final int index = PlayFiController.getInstance().getZoneIndex(forZone);

        if (null != zoneStates[index].fallbackItem) {
            // Check for album title
            final String albumId = zoneStates[index].fallbackItem.getAlbumId();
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
                                  SpeakerEnums.ZoneLayout forZone) {
        // Replaces both art sizes and the URL under this object's lock. The outgoing full-size art
        // is kept as previousAlbumArt.
        boolean notify = false;
        final int index = PlayFiController.getInstance().getZoneIndex(forZone);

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
        if ((isPlaying(forZone) || isPaused(forZone))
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
    private void scaleAlbumArt(Bitmap art, String artUrl, SpeakerEnums.ZoneLayout forZone) {
        if (null != art) {
            final float mDensity = context.getResources().getDisplayMetrics().density;
            int displaySize;
            if (getAudioContentSource(forZone) == PlayerTypes.MediaSource.IHEARTRADIO_CUSTOM_RADIO
                    || getAudioContentSource(forZone) == PlayerTypes.MediaSource.IHEARTRADIO_CUSTOM_TALK
                    || getAudioContentSource(forZone) == PlayerTypes.MediaSource.IHEARTRADIO_LIVE_RADIO
                    || getAudioContentSource(forZone) == PlayerTypes.MediaSource.IHEARTRADIO_PLAYLIST) {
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

    Bitmap getAlbumArt(boolean small, SpeakerEnums.ZoneLayout forZone) {
        final int index = PlayFiController.getInstance().getZoneIndex(forZone);
        return small ? zoneStates[index].smallAlbumArt : zoneStates[index].albumArt;
    }

    String getAlbumArtUrl(SpeakerEnums.ZoneLayout forZone) {
        final int index = PlayFiController.getInstance().getZoneIndex(forZone);
        return zoneStates[index].albumArtUrl;
    }

    Bitmap getPreviousAlbumArt(SpeakerEnums.ZoneLayout forZone) {
        final int index = PlayFiController.getInstance().getZoneIndex(forZone);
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
    void initialize(int xStandardSampleRate, int xBitrate, Map<PlayerTypes.MediaSource, Integer> xRateOverrides,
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
    private int getBitrateFor(PlayerTypes.MediaSource forSource) {
        Integer override = rateOverrides.get(forSource);
        return null != override ? override : defaultBitrate;
    }

    /**
     * Only the two station sources and the four live stream sources get a configured limit. Every
     * other source gets back the initial value.
     */
    private int getBufferLimitFor(PlayerTypes.MediaSource forSource) {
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
    private int getBufferFillTimeFor(PlayerTypes.MediaSource forSource) {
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
    private int getSeekOffsetFor(PlayerTypes.MediaSource forSource) {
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
    private int getStationBufferFillTimeFor(PlayerTypes.MediaSource forSource) {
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
    private int getRecoveryLimitFor(PlayerTypes.MediaSource forSource) {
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
    private int getBufferOffsetFor(PlayerTypes.MediaSource forSource) {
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
}

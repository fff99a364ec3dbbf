/*
 * Coordinates one Qobuz session for the PlayFi player: it forwards catalog, favorites, playlist
 * and purchase requests to the native API wrapper, owns a PlayQueue and turns queued tracks into
 * stream URLs that PlayerManager plays on a zone. initialize must run before playback or
 * preference access, because it sets the context, the player manager and the NTP client. login
 * stores the UserLogin that user ids and streaming reports read. Play time is summed across pauses
 * and track changes and sent as start and end streaming reports, which a StreamingReporter stores
 * and retries. logout and shutdown end the session, and release clears its state so that a later
 * initialize sets it up again.
 */
package com.solrovia.playfi.sdk.qobuz;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.queue.PlayQueue;
import com.solrovia.playfi.queue.PlayQueueResult;
import com.solrovia.playfi.queue.ServiceCallback;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.ErrorListener;
import com.solrovia.playfi.sdk.player.EventListener;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.player.ServiceLoginNotifier;

import org.apache.commons.net.ntp.NTPUDPClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Singleton responsible for interfacing with the {@link QobuzJniWrapper} and {@link PlayerManager}.
 */
class QobuzPlaybackManager extends ServiceLoginNotifier implements ServiceCallback, ErrorListener, EventListener{

    /**
     * Guards queue changes and the track switch in playItem, so a completion thread moving to the
     * next track cannot interleave with a user call that rebuilds the queue.
     */
    private final Object lock = new Object();
    private Context context;

    private final QobuzJniWrapper api;
    private UserLogin userLogin;
    private PlayerManager playerController;
    private NTPUDPClient socketClient;
    private final Handler handler;
    private final PlayQueue queueManager;
    /**
     * Read and cancelled only on the main thread, inside a block synchronized on this instance,
     * which is the same monitor used by setListener.
     */
    private android.os.CancellationSignal pendingTask;
    private QobuzStateListener listener;
    /**
     * Set to the zone of the last successful playItem; getCurrentZone falls back to the
     * controller's zone while it is null.
     */
    private SpeakerEnums.ZoneLayout currentGroup;
    private StreamingQuality streamingQuality;
    private StreamingReporter streamingReporter;
    private String username;
    private Track currentTrack;
    private PlayerTypes.MusicService playbackType;
    /**
     * Index in the queue of the track now playing, or -1 after stop, endPlayback or release.
     */
    private int trackIndex;
    /**
     * Elapsed time already counted into reportedDuration; the next sample adds only the part
     * beyond it.
     */
    private int previousDuration;
    /**
     * Play time summed since the last reset, sent as the duration of an END streaming report.
     */
    private int reportedDuration;

    /**
     * Holder idiom: the JVM builds the instance on the first getInstance call, and class
     * initialization makes that construction thread safe without locking.
     */
    private static class InstanceHolder {
        static final QobuzPlaybackManager instance = new QobuzPlaybackManager();
    }

    /**
     * Get the singleton instance.
     *
     * @return the QobuzPlaybackManager instance
     */
    static QobuzPlaybackManager getInstance() {
        return InstanceHolder.instance;
    }

    private QobuzPlaybackManager() {
    api = new QobuzJniWrapper();
    handler = new Handler(Looper.getMainLooper());
    // The queue gets this object as its ServiceCallback, so playItem, stop, getElapsedTime and the
    // isActive style checks below answer the queue's calls.
    queueManager = new PlayQueue("Qobuz", this);
}

    /**
     * Initializes the API, player and time client on the first call; the context is kept once set.
     *
     * @param context the application context
     */
    void initialize(Context context) throws QobuzException {
        final String module = "sdk.qobuz";
        PlayFiLogger.debug(module, "PlayFiQobuzSingleton - reporting Qobuz entry ");
        // The zone command runs on every call, even when the rest of the setup is skipped because
        // a context is already set.
        SpeakerEnums.ZoneLayout zoneId = PlayFiController.getInstance().getZone();
        startZoneCommand(zoneId);
        // The context doubles as the "already initialized" flag; release nulls it, so the next
        // call after a shutdown does the full setup again.
        if (this.context == null) {
            api.init("YOUR_APP_ID", "YOUR_APP_SECRET");
            this.context = context;
            playerController = PlayerManager.getInstance();
            PreferenceStore store = PreferenceStore.getInstance(this.context);
            // A username saved by an earlier session is restored, so getUsername can answer before
            // a new login in this process.
            if (null != store.getString("qobuz_username", null)) {
                username = store.getString("qobuz_username", null);
            }
            socketClient = new NTPUDPClient();
            // A ten second timeout bounds each NTP request made while reporting.
            socketClient.setDefaultTimeout(10000);
            try {
                // If the socket fails to open, the error is only logged and initialization
                // continues.
                socketClient.open();
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        // Checked separately from the context because release nulls the reporter; the reporter is
        // started here and closed only in release.
        if (streamingReporter == null) {
            streamingReporter = new StreamingReporter(context);
            streamingReporter.start();
        }
    }

    protected void startZoneCommand(SpeakerEnums.ZoneLayout zoneId){
        // Runs on the shared PlayerManager rather than playerController, which may still be null
        // the first time initialize calls this.
        PlayerManager.getInstance().invokeCommand(zoneId, 391750, new Object[]{QobuzPlayer.getInstance()});
}

    @Override
    protected Context getContext(){
        return context;
}

    /**
     * Sets the listener.  Only one can exist.
     *
     * @param listener The new state listener.
     */
    synchronized void setListener(QobuzStateListener listener) {
        this.listener = listener;
}

/**
 * Logging in to qobuz.
 *
 * @param username : String
 * @param md5Password : String
 * @param appId : String
 */
UserLogin login(String username, String md5Password, String appId) throws QobuzException{
        UserLogin token = null;
    // A null token leaves the earlier login, username and quality untouched, and the null is
    // returned to the caller.
    token = api.login("", username, md5Password, appId);
        if(null != token) {
        userLogin = token;
        this.username = username;
        StreamingQuality quality = getStreamingQuality();
        boolean isHiResCapable = (userLogin != null && userLogin.getUserDetails() != null
                && userLogin.getUserDetails().getCredential() != null && userLogin.getUserDetails().getCredential().getParameters() != null
                && userLogin.getUserDetails().getCredential().getParameters().isHiresPurchasesStreaming()) ? true : false;
        // Downgrades and persists the quality when the saved setting is above CD and the account
        // lacks the hi-res streaming flag; any missing link in the credential chain counts as not
        // capable.
        if (quality.getId() > StreamingQuality.CD.getId() && !isHiResCapable) {
        setStreamingQuality(StreamingQuality.CD);// reset to CD
        }
        // Sent only after the login fields are set, so anything that reacts to the broadcast can
        // already read them.
        sendLoggedInBroadcast(PlayerTypes.MusicService.QOBUZ_TRACK);
        }
        return token;
        }

    /**
     * returns user name
     */
    String getUsername(){
        return username;
}

    /**
     * returns user id, or "0" when no user is logged in
     */
    String getUserId() {
        String id = "0";
        if (userLogin != null && userLogin.getUserDetails() != null) {
        id = String.valueOf(userLogin.getUserDetails().getUserId());
        }
        return id;
        }

    /**
     * returns the UserLogin instance
     */
    UserLogin getUserLogin(){
        return userLogin;
}

    AlbumDetails getAlbumDetails(String albumId, int offset, int limit) throws QobuzException{
        AlbumDetails details = api.getAlbumDetails(albumId, offset, limit);
        // Without a track list the details are returned unchanged and no Album is built.
        if (details != null && details.getTracks() != null && details.getTracks().getItems() != null) {
        Album album = new Album();
        album.setAlbumId(details.getAlbumId());
        album.setQobuzId(details.getQobuzId());
        album.setTitle(details.getTitle());
        album.setLabel(details.getLabel());
        album.setImage(details.getImage());
        album.setArtist(details.getArtist());
        // Each track shares the same Album object, which copies only the id, title, label, image
        // and artist from the details.
        for (Track track : details.getTracks().getItems()) {
        track.setAlbum(album);// add the album to each track in the album (child/parent relation)
        }
        }
        return details;
        }

    AlbumDataSet getFeaturedAlbums(String genreId, QobuzConstants.FeaturedAlbumType type, int offset, int limit) throws QobuzException{
        return api.getFeaturedAlbums(genreId,type.getValue(), offset, limit);
}

    DiscoverDataSet getDiscover(int offset, int limit)  throws QobuzException{
        // Six sequential requests with the same paging; an exception from any one aborts the call,
        // and the sections already fetched are discarded.
        DiscoverDataSet discover = new DiscoverDataSet();
        discover.setNewReleaseDataSet(getFeaturedAlbums("", QobuzConstants.FeaturedAlbumType.FEATURED_ALBUM_NEW_RELEASES, offset, limit));
        discover.setBestSellersDataSet(getFeaturedAlbums("", QobuzConstants.FeaturedAlbumType.FEATURED_ALBUM_BEST_SELLERS, offset, limit));
        discover.setSelectedByQobuzDataSet(getFeaturedAlbums("", QobuzConstants.FeaturedAlbumType.FEATURED_ALBUM_EDITOR_PICKS, offset, limit));
        discover.setMostStreamedDataSet(getFeaturedAlbums("", QobuzConstants.FeaturedAlbumType.FEATURED_ALBUM_MOST_STREAMED, offset, limit));
        discover.setPressAwardDataSet(getFeaturedAlbums("", QobuzConstants.FeaturedAlbumType.FEATURED_ALBUM_PRESS_AWARDS, offset, limit));
        discover.setMostFeaturedPlaylistDataSet(getFeaturedPlaylists(QobuzConstants.PlaylistType.FEATURED_PLAYLIST_EDITOR_PICKS, "", offset, limit));
    return discover;
}

    SearchDataSet searchCatalog(String query, int offset, int limit)  throws QobuzException{
        return searchCatalogType(query, QobuzConstants.CatalogSearchType.SEARCH_CATALOG_ALL, offset, limit);
}

    AlbumDataSet searchAlbums(String query, int offset, int limit)  throws QobuzException{
        SearchDataSet type = api.searchAlbums(query, offset, limit);
        // The search result itself must be non-null; only a missing section is replaced with an
        // empty data set.
        return null == type.getAlbumDataSet() ? new AlbumDataSet() : type.getAlbumDataSet();
}

    ArtistDataSet searchArtists(String query, int offset, int limit)  throws QobuzException{
       SearchDataSet type = api.searchArtists(query, offset, limit);
       return null == type.getArtistDataSet() ? new ArtistDataSet() : type.getArtistDataSet();
}

    PlaylistDataSet searchPlaylists(String query, int offset, int limit)  throws QobuzException{
        SearchDataSet type = api.searchPlaylists(query, offset, limit);
    return null == type.getPlaylistDataSet() ? new PlaylistDataSet() : type.getPlaylistDataSet();
}

    TrackDataSet searchTracks(String query, int offset, int limit)  throws QobuzException{
        SearchDataSet type = api.searchTracks(query, offset, limit);
    return null == type.getTrackDataSet() ? new TrackDataSet() : type.getTrackDataSet();
}

    ArtistDetails getArtistDetails(String artistId, int offset, int limit, String extras)  throws QobuzException{
        return api.getArtistDetails(artistId, offset, limit, extras);
}

    /**
     * Auto complete suggestions for a search query.
     *
     * @param query searching string
     */
    AutoCompleteDataSet getAutoComplete(String query, int limit, int type)  throws QobuzException{
        return api.getAutoComplete(query, limit, type);
    }

    boolean addFavorite(String userId, String id, String type)  throws QobuzException{
        return api.addFavorite(userId, id, type);
}

    SearchDataSet searchCatalogType(String query, QobuzConstants.CatalogSearchType type, int offset, int limit)  throws QobuzException{
        return api.searchCatalog(query, type.getValue(), offset, limit);
}

    AlbumDataSet getFavoriteAlbums(int offset, int limit)  throws QobuzException{
        // getUserFavorites must return a non-null object; only the requested section is
        // null-checked.
        AlbumDataSet albumDataSet = api.getUserFavorites(QobuzConstants.QobuzListType.USER_FAVORITES_ALBUMS.getValue(), offset, limit).getAlbums();
        return null == albumDataSet ? new AlbumDataSet() : albumDataSet;
}

    TrackDataSet getFavoriteTracks(int offset, int limit)  throws QobuzException{
        TrackDataSet trackDataSet = api.getUserFavorites(QobuzConstants.QobuzListType.USER_FAVORITES_TRACKS.getValue(), offset, limit).getTracks();
        return null == trackDataSet ? new TrackDataSet() : trackDataSet;
}

    ArtistDataSet getFavoriteArtists(int offset, int limit)  throws QobuzException{
        ArtistDataSet artistDataSet = api.getUserFavorites(QobuzConstants.QobuzListType.USER_FAVORITES_ARTISTS.getValue(), offset, limit).getArtists();
        return null == artistDataSet ? new ArtistDataSet() : artistDataSet;
}

    boolean removeFavorite(String userId, String id, String type)  throws QobuzException{
        return api.removeFavorite(userId, id, type);
}

    Playlist getPlaylist(String id, QobuzConstants.PlaylistQueryType queryType, int offset, int limit)  throws QobuzException{
        Playlist playlist = api.getPlaylist(id, queryType.getValue(), offset, limit);
    // A missing track list becomes an empty one, so callers can iterate without a null check.
    if (playlist.getTrackDataSet() == null) {
        playlist.setTrackDataSet(new TrackDataSet());
        }
    return playlist;
}

    PlaylistDataSet getFeaturedPlaylists(QobuzConstants.PlaylistType playlistType, String genreId, int offset, int limit)  throws QobuzException{
        PlaylistDataSet featuredPlaylists = api.getFeaturedPlaylists(playlistType.getValue(), genreId, offset, limit);
        return null == featuredPlaylists ? new PlaylistDataSet() : featuredPlaylists;
}

    UserPlaylists getUserPlaylists(String username, String fields, QobuzConstants.SortOrder sortOrder, int offset, int limit)  throws QobuzException{
        UserPlaylists userPlaylists = api.getUserPlaylists(username, fields, sortOrder.getValue(), offset, limit);
        // Same normalization as getPlaylist: a user with no playlists gets an empty data set, not
        // null.
        if (userPlaylists.getPlaylistDataSet() == null) {
        userPlaylists.setPlaylistDataSet(new PlaylistDataSet());
        }
        return userPlaylists;
        }

    Playlist createPlaylist(String playlistName, String description, boolean isPrivate, boolean isClosed, String tracks, String siteId)  throws QobuzException{
        return api.createPlaylist(playlistName, description, isPrivate, isClosed, tracks, siteId);
}

    Playlist updatePlaylist(String playlistId, String name, String description, boolean isPrivate, boolean isClosed, String tracks)  throws QobuzException{
        return api.updatePlaylist(playlistId, name, description, isPrivate, isClosed, tracks);
}

    boolean deletePlaylist(String playlistId)  throws QobuzException{
        return api.deletePlaylist(playlistId);
}

    Playlist getPlaylistDetails(String id, String extras)  throws QobuzException{
        return api.getPlaylistDetails(id, extras);
}

    boolean addTrackToPlaylist(String playlistId, String trackIds)  throws QobuzException{
        return api.addTrackToPlaylist(trackIds, playlistId);
}

    boolean removeTrackFromPlaylist(String userId, String playlistId, String trackIds)  throws QobuzException{
        return api.removeTrackFromPlaylist(userId, playlistId, trackIds);
}

    boolean addToPlaylist(String playlistId, String trackIds, String albumId) throws QobuzException {
        return api.addToPlaylist(playlistId, trackIds, albumId);
    }

    boolean subscribeToPlaylist(String playlistId)  throws QobuzException{
        return api.subscribeToPlaylist(playlistId);
}

    boolean unsubscribePlaylist(String playlistId)  throws QobuzException{
        return api.unsubscribePlaylist(playlistId);
}

    /**
     * Reports the start or end of a track's streaming, then retries the stored reports.
     *
     * @param adjustedDuration track duration
     */
    private void reportStreaming(final QobuzConstants.ReportEventType reportEventType, final Track currentTrack, final String adjustedDuration, boolean releasePlayer) {
        try {
            if (reportEventType == QobuzConstants.ReportEventType.END) {
                // The counters are cleared before sending; the value to report was already
                // captured in adjustedDuration by the caller.
                resetReportingDuration();
            }
            StreamingReport streamingReport;
            // Without a track or logged-in user details nothing is reported, but a requested
            // release below still happens.
            if (null != currentTrack && null != userLogin && null != userLogin.getUserDetails()) {
                UserDetails userDetails = userLogin.getUserDetails();
                String userId = String.valueOf(userDetails.getUserId());
                String trackId = String.valueOf(currentTrack.getTrackID());
                // The timestamp is milliseconds since the epoch as a decimal string, from NTP when
                // reachable.
                String iso = getServerTime();
                String formatId = String.valueOf(getStreamingQuality().getId());
                boolean purchased = currentTrack.getPurchasedAt() > 0L;
                boolean isOffline = false;
                boolean isStreaming = true;
                String credentialId = "";
                String deviceId = "";
                int intent = QobuzConstants.ReportIntent.INTENT_STREAMING.getValue();
                boolean preview = !"".contentEquals("") ?//is offline qobuz
                !purchased && userDetails.getCredential().getParameters() != null //is preview
                :
                false;
                // Credential and device ids stay empty strings when those objects are absent.
                if (userDetails.getCredential() != null) {
                credentialId = String.valueOf(userDetails.getCredential().getCredentialId());
                }
                if (userDetails.getDevice() != null) {
                deviceId = String.valueOf(userDetails.getDevice().getDeviceId());
                }
                streamingReport = new StreamingReport();
                streamingReport.setUserId(userId);
                streamingReport.setServerTime(iso);
                streamingReport.setDuration(adjustedDuration);
                streamingReport.setStreaming(isStreaming);
                streamingReport.setIntent(intent);
                streamingReport.setIsSample(preview);
                streamingReport.setDeviceId(deviceId);
                streamingReport.setTrackId(trackId);
                streamingReport.setPurchased(purchased);
                streamingReport.setOffline(isOffline);
                streamingReport.setCredentialId(credentialId);
                streamingReport.setFormatId(formatId);
                streamingReport.setEventType(reportEventType.getValue());
                boolean success = false;
                // The report is stored before it is sent, so if the send fails or throws it stays
                // stored for a later retry; nothing is sent if storing fails.
                if (streamingReporter != null && streamingReporter.addReport(streamingReport)) {
                    if (reportEventType == QobuzConstants.ReportEventType.START) {
                    success = api.reportStart(userId, iso, adjustedDuration, isStreaming, intent, preview, deviceId, trackId, purchased, isOffline, credentialId, formatId);
                    PlayFiLogger.debug("sdk.qobuzTEST_DURATION", "reportStreaming: START REPORTING DONE FOR TRACKID ====>>> " + trackId + "  DURATION =======>>> " + adjustedDuration);
                    } else {
                    success = api.reportEnd(userId, iso, adjustedDuration, isStreaming, intent, preview, deviceId, trackId, purchased, isOffline, credentialId, formatId);
                    PlayFiLogger.debug("sdk.qobuzTEST_DURATION", "reportStreaming: END REPORTING DONE FOR TRACKID ====>>> " + trackId + "  DURATION =======>>> " + adjustedDuration);
                    }
                    // Only after the current report succeeds is the stored backlog retried, START
                    // and END entries each through their own call.
                    if (success) {
                    streamingReporter.removeReport(streamingReport);//remove the current report
                    List<StreamingReport> streamingReports = streamingReporter.getReports();//stored reports still to be sent
                    for (StreamingReport streamReport : streamingReports) {
                    try {
                        if (streamReport.getEventType() == QobuzConstants.ReportEventType.START.getValue()) {
                        if (api.reportStart(streamReport.getUserId(), streamReport.getServerTime(), streamReport.getDuration(), streamReport.getStreaming(), streamReport.getIntent(), streamReport.getIsSample(), streamReport.getDeviceId(), streamReport.getTrackId(), streamReport.getPurchased(), streamReport.getOffline(), streamReport.getCredentialId(), streamReport.getFormatId())) {
                        streamingReporter.removeReport(streamReport);
                        }
                        } else {
                        if (api.reportEnd(streamReport.getUserId(), streamReport.getServerTime(), streamReport.getDuration(), streamReport.getStreaming(), streamReport.getIntent(), streamReport.getIsSample(), streamReport.getDeviceId(), streamReport.getTrackId(), streamReport.getPurchased(), streamReport.getOffline(), streamReport.getCredentialId(), streamReport.getFormatId())) {
                        streamingReporter.removeReport(streamReport);
                        }
                        }
                    } catch (QobuzException e) {
                        // A stored report whose resend throws is dropped, while one that returns
                        // false stays stored for the next round.
                        streamingReporter.removeReport(streamReport);
                    }
                    }
                    }
                }
            }
        } catch (QobuzException e) {
            e.printStackTrace();
        }
        // Release runs after reporting, on the same thread, so shutdown sends its END report
        // before state is cleared.
        if (releasePlayer) {
            release();
        }
        }

    /**
     * Runs {@link #reportStreaming} on a new thread.
     *
     * @param adjustedDuration track duration
     */
    private void reportStreamingAsync(final QobuzConstants.ReportEventType reportEventType, final Track currentTrack, final String adjustedDuration, final boolean releasePlayer) {
        // Keeps the network calls and the NTP lookup off the calling thread; each call starts a
        // new unpooled thread.
        Thread reportStreamingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                reportStreaming(reportEventType, currentTrack, adjustedDuration, releasePlayer);
                }
                });
        reportStreamingThread.start();
        }

    void reportPlayback(final String trackId, final String duration) {
        // The reporter is copied to a local so the thread keeps working with it even if release
        // nulls the field first.
        final StreamingReporter reporter = streamingReporter;
        if (reporter != null) {
        new Thread(new Runnable() {
            @Override
            public void run() {
        reporter.reportPlayback(trackId, duration);
            }
        }).start();
        }
        }

    void removeReport(String trackId) {
        if (streamingReporter != null) {
        streamingReporter.removeReport(trackId);
        }
        }

    /**
     * Returns a list of suggestions from auto complete table for a given query,  otherwise it returns nothing.
     *
     * @param query query
     * @return List of suggestions
     */
    List<AutoComplete> getSuggestions(final String query) {
        // Returns null, not an empty list, when no reporter exists, for example before initialize
        // or after release.
        List<AutoComplete> suggestions = null;
        if (streamingReporter != null) {
        suggestions = streamingReporter.getSuggestions(query);
        }
        return suggestions;
    }

    UserPurchases getPurchases(String userId, String type, boolean expire, QobuzConstants.PurchaseType purchaseType, int limit, int offset)  throws QobuzException{
        return api.getPurchases(userId, type, expire, purchaseType.getValue(), limit, offset);
}

    /**
     * Checks if the API has been initialized and the user is logged in to Qobuz.
     *
     * @return true if a user is logged in to Qobuz
     */
    boolean isLoggedIn()  throws QobuzException{
        // Both must hold: the native side authenticated and a UserLogin kept from login; release
        // clears only the latter.
        return api.isAuthenticated() && null != userLogin;
    }

    boolean isFavoriteItem(String id, QobuzConstants.QobuzListType type)  throws QobuzException{
        return api.isFavoriteItem(id, type.getValue());
    }

    Playlist getPlaylistTracks(String id, String extras)  throws QobuzException{
        return api.getPlaylistTracks(id, extras);
    }

    boolean isPlaylistSubscribed(String id)throws QobuzException{
        return api.isPlaylistSubscribed(id);
    }

    void logout() throws QobuzException {
        synchronized (lock) {
            // The END report is sent on the caller's thread here, unlike stopPlayback and
            // shutdown, so it goes out under the old login before logout.
            SpeakerEnums.ZoneLayout zone = getCurrentZone();
            if ((PlayerManager.getInstance().isPlaying(zone) || PlayerManager.getInstance().isPaused(zone))
                    && PlayerManager.getInstance().getCurrentService(zone) == PlayerTypes.MusicService.QOBUZ_TRACK
                    && getCurrentTrack() != null) {
                setReportingDuration(getElapsedTime(zone));
                reportStreaming(QobuzConstants.ReportEventType.END, getCurrentTrack(), String.valueOf(getReportingDuration()), false);
            }
            // Stored reports are all discarded so they are not sent later under the next user's
            // login.
            if (streamingReporter != null) {
                for (StreamingReport report : streamingReporter.getReports()) {
                    streamingReporter.removeReport(report);
                }
            }
            api.logout();
            userLogin = null;
            username = null;
            clearPendingTask();
            // Fields are cleared and the pending task cancelled before the queue is reset and the
            // zone command issued.
            queueManager.reset((SpeakerEnums.ZoneLayout) null);
            PlayerManager.getInstance().invokeCommand(getCurrentZone(), 9932695, new Object[0]);
        }
    }

    void setStreamingQuality(StreamingQuality quality) {
        // Persisted as the decimal id; getStreamingQuality parses it back with
        // StreamingQuality.fromId.
        PreferenceStore.getInstance(context).putString("qobuz_streaming_quality", String.valueOf(quality.id));
        streamingQuality = quality;
    }

    StreamingQuality getStreamingQuality() {
        // Loaded lazily from preferences, defaulting to the MP3 id when nothing was saved, and
        // cached for later calls.
        if (streamingQuality == null) {
            streamingQuality = StreamingQuality.fromId(Integer.valueOf(PreferenceStore.getInstance(context)
                    .getString("qobuz_streaming_quality", String.valueOf(StreamingQuality.MP3.getId()))).intValue());
        }
        return streamingQuality;
    }

    PlayerTypes.PlayerError playTracks(List<Track> tracks, int index, boolean shuffle, SpeakerEnums.ZoneLayout zone) {
        List<MediaItem> items = new ArrayList<>();
        // The copy into MediaItems and the queue replacement run under the lock, so no track
        // change can interleave.
        synchronized (lock) {
            for (Track track : tracks) {
                items.add(track);
            }
            PlayerTypes.PlayerError result = toPlayResult(queueManager.setQueue(items, index, zone));
            // Registers the error listener and the event listener for the zone even when the queue
            // could not be set.
            handlePlaybackCompletion(true, zone);
            registerEventListener(zone);
            if (result == PlayerTypes.PlayerError.NO_ERROR) {
                // Shuffle is applied after the queue is set, and the index is read afterwards so
                // it matches the shuffled order.
                if (shuffle) {
                    queueManager.setShuffle(true);
                }
                setTrackIndex(queueManager.getCurrentIndex());
                playbackType = PlayerTypes.MusicService.QOBUZ_TRACK;
            }
            return result;
        }
    }

    PlayerTypes.PlayerError playAtIndex(int index, SpeakerEnums.ZoneLayout zone) {
        return toPlayResult(queueManager.playAtIndex(index, zone));
    }

    private void setCurrentTrack(Track track) {
        this.currentTrack = track;
    }

    public Track getCurrentTrack() {
        return currentTrack;
    }

    public void setTrackIndex(int index) {
        trackIndex = index;
    }

    /**
     * Returns the tracks of the current play queue.
     */
    public TrackDataSet getNowPlayingTracks() {
        // Only Track items are copied, in queue order, into an array sized to the whole queue.
        TrackDataSet trackDataSet = new TrackDataSet();
        List<MediaItem> queue = queueManager.getQueue();
        Track[] tracks = new Track[queue.size()];
        int count = 0;
        for (MediaItem item : queue) {
            if (item instanceof Track) {
                tracks[count] = (Track) item;
                count++;
            }
        }
        trackDataSet.setItems(tracks);
        trackDataSet.setTotal(tracks.length);
        trackDataSet.setItemsCount(tracks.length);
        return trackDataSet;
    }

    PlayQueueResult addTrack(Track track, SpeakerEnums.ZoneLayout zone) {
        return queueManager.add(track, zone);
    }

    PlayQueueResult addTracks(List<Track> tracks, SpeakerEnums.ZoneLayout zone) {
        List<MediaItem> items = new ArrayList<>();
        for (Track track : tracks) {
            items.add(track);
        }
        return queueManager.addAll(items, zone);
    }

    PlayQueueResult insertTrack(Track track, SpeakerEnums.ZoneLayout zone) {
        return queueManager.insert(track, zone);
    }

    /**
     * Appends tracks to the queue and notifies that now playing queue tracks were downloaded.
     */
    PlayQueueResult appendDownloadedTracks(List<Track> tracks, SpeakerEnums.ZoneLayout zone) {
        List<MediaItem> items = new ArrayList<>();
        for (Track track : tracks) {
            items.add(track);
        }
        // Appends without the NO_ERROR check used elsewhere; the broadcast is sent whatever the
        // result, if a context exists.
        PlayQueueResult result = queueManager.appendAll(items, zone);
        if (context != null) {
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent("com.solrovia.playfi.sdk.qobuz.now_playing_queue_tracks_downloaded"));
        }
        return result;
    }

    private void clearPendingTask() {
        // Posted to the main thread, so cancellation happens later, not before this method
        // returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (QobuzPlaybackManager.this) {
                    if (pendingTask != null) {
                        pendingTask.cancel();
                        pendingTask = null;
                    }
                }
            }
        });
    }

    /**
     * Registers the error listener, or moves on to the next track and ends playback when there is none.
     */
    private void handlePlaybackCompletion(boolean register, final SpeakerEnums.ZoneLayout zone) {
        // false comes from onError: on a background thread it advances to the next track and ends
        // playback when the queue cannot advance; true only registers this as the zone's error
        // listener.
        if (!register) {
            if (playbackType == PlayerTypes.MusicService.QOBUZ_TRACK) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!goToNextTrack(false, zone)) {
                                endPlayback(zone);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } else {
            PlayerManager.getInstance().addErrorListener((ErrorListener) this, zone);
        }
    }

    private void endPlayback(SpeakerEnums.ZoneLayout zone) {
        // An all-null stream request is sent to getCurrentZone, then the track state is cleared
        // and the zone is stopped.
        PlayerManager.getInstance().playStream(null, null, null, null, null, playbackType, getCurrentZone());
        currentTrack = null;
        trackIndex = -1;
        PlayerManager.getInstance().invokeCommand(zone, 9932695, new Object[0]);
        PlayerManager.getInstance().stop(zone);
    }

    protected SpeakerEnums.ZoneLayout getCurrentZone() {
        return currentGroup == null ? PlayFiController.getInstance().getZone() : currentGroup;
    }

    boolean hasNextTrack(PlayerTypes.MusicService service, boolean shuffle, SpeakerEnums.ZoneLayout zone) {
        int size = queueManager.getQueue().size();
        // Example: with 5 items at index 4 this is false under REPEAT_OFF and true under
        // REPEAT_ALL; a single-item queue at index 0 is false even under REPEAT_ALL.
        return queueManager.getCurrentIndex() != size - 1 || getRepeatMode() == RepeatMode.REPEAT_ALL && size != 1;
    }

    boolean hasPreviousTrack(PlayerTypes.MusicService service, boolean shuffle, SpeakerEnums.ZoneLayout zone) {
        return queueManager.getCurrentIndex() != 0 || getRepeatMode() == RepeatMode.REPEAT_ALL && queueManager.getQueue().size() != 1;
    }

    boolean goToNextTrack(boolean userInitiated, SpeakerEnums.ZoneLayout zone) {
        PlayQueueResult result;
        synchronized (lock) {
            // next runs under the lock; only NO_ERROR counts as success, so reaching the queue end
            // returns false.
            result = queueManager.next(userInitiated, zone);
            PlayFiLogger.debug("sdk.qobuz", "PlayFiQobuzSingleton - goToNextTrack: " + result);
        }
        return result == PlayQueueResult.NO_ERROR;
    }

    boolean goToPreviousTrack(SpeakerEnums.ZoneLayout zone) {
        PlayQueueResult result;
        synchronized (lock) {
            result = queueManager.previous(zone);
            PlayFiLogger.debug("sdk.qobuz", "PlayFiQobuzSingleton - goToPreviousTrack: " + result);
            // At the start of the queue it jumps to the last item, but still returns false because
            // the result was not NO_ERROR.
            if (result == PlayQueueResult.END_OF_PLAY_QUEUE) {
                queueManager.playAtIndex(queueManager.getItems().size() - 1, zone);
            }
        }
        return result == PlayQueueResult.NO_ERROR;
    }

    void stopPlayback() {
        SpeakerEnums.ZoneLayout zone = getCurrentZone();
        // Checks the last service rather than the current one, so a track stopped by another path
        // can still get its END report.
        if ((PlayerManager.getInstance().isPlaying(zone) || PlayerManager.getInstance().isPaused(zone))
                && PlayerManager.getInstance().getLastService(zone) == PlayerTypes.MusicService.QOBUZ_TRACK
                && getCurrentTrack() != null) {
            setReportingDuration(getElapsedTime(zone));
            reportStreamingAsync(QobuzConstants.ReportEventType.END, getCurrentTrack(), String.valueOf(getReportingDuration()), false);
        }
        // The track and index are cleared on this thread right away, while the END report goes out
        // on its own thread.
        setCurrentTrack((Track) null);
        setTrackIndex(-1);
        clearPendingTask();
    }

    boolean skipTrack(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout zone, boolean userInitiated) {
        boolean skipped = false;
        // Any other service is ignored and reports false without touching the queue.
        if (service == PlayerTypes.MusicService.QOBUZ_TRACK) {
            PlayQueueResult result;
            synchronized (lock) {
                result = queueManager.skip(userInitiated, zone);
            }
            if (result == PlayQueueResult.NO_ERROR) {
                skipped = true;
            }
        }
        return skipped;
    }

    void setShuffle(boolean shuffle) {
        queueManager.setShuffle(shuffle);
        setTrackIndex(queueManager.getCurrentIndex());
        PlayerManager.getInstance().setShuffle(PlayerTypes.MusicService.QOBUZ_TRACK, shuffle);
        // Turning shuffle on moves REPEAT_ONE to REPEAT_ALL, and toggleRepeatMode turns shuffle
        // off on entering REPEAT_ONE, so these two methods never leave both on.
        if (shuffle && queueManager.getRepeatMode() == RepeatMode.REPEAT_ONE) {
            queueManager.setRepeatMode(RepeatMode.REPEAT_ALL);
        }
    }

    boolean isShuffle() {
        return queueManager.isShuffle();
    }

    /**
     * Cycles the repeat mode: off, all, one, off.
     */
    void toggleRepeatMode() {
        switch (getRepeatMode()) {
            case REPEAT_OFF:
                queueManager.setRepeatMode(RepeatMode.REPEAT_ALL);
                break;
            case REPEAT_ONE:
                queueManager.setRepeatMode(RepeatMode.REPEAT_OFF);
                break;
            case REPEAT_ALL:
                queueManager.setRepeatMode(RepeatMode.REPEAT_ONE);
                if (isShuffle()) {
                    setShuffle(false);
                }
                break;
            default:
                break;
        }
    }

    RepeatMode getRepeatMode() {
        return queueManager.getRepeatMode();
    }

    private void registerEventListener(SpeakerEnums.ZoneLayout zone) {
        playerController.addListener((EventListener) this, zone);
    }

    @Override
    public PlayQueueResult playItem(MediaItem item, SpeakerEnums.ZoneLayout zone) {
        PlayerTypes.PlayerError result;
        synchronized (lock) {
            Track previousTrack = getCurrentTrack();
            // The previous track's elapsed time is folded in before switching; with no previous
            // track, passing 0 adds nothing to the total.
            setReportingDuration(previousTrack != null ? getElapsedTime(zone) : 0);
            if (item instanceof Track) {
                Track track = (Track) item;
                // Tracks of 1 to 5 seconds are refused; a duration of 0 or below is not refused
                // here.
                if (track.getDuration() <= 5 && track.getDuration() > 0) {
                    PlayFiLogger.debug("sdk.qobuz", "Qobuz NowPlaying : getPlayback returned NULL ");
                    result = PlayerTypes.PlayerError.AUDIO_DURATION_TOO_SHORT;
                } else {
                    int quality = getStreamingQuality().getId();
                    PlayFiLogger.info("sdk.qobuz", "Selected STREAMING QUALITY: " + quality);
                    FileUrl url;
                    try {
                        url = api.getFileUrl(String.valueOf(track.getTrackId()), quality, QobuzConstants.ReportIntent.INTENT_STREAMING.getValue());
                    } catch (QobuzException e) {
                        e.printStackTrace();
                        // A timeout maps to END_OF_PLAY_QUEUE, any other API error to INVALID_URL
                        // by ordinal, and nothing is played in either case.
                        if (e.getErrorEnum() == QobuzErrorCode.LIBCURLE_OPERATION_TIMEDOUT) {
                            return PlayQueueResult.END_OF_PLAY_QUEUE;
                        }
                        return toQueueResult(PlayerTypes.PlayerError.INVALID_URL);
                    }
                    if (url != null) {
                        // Restrictions are reported to QobuzErrorReporter, but playback still goes
                        // on while a URL is present.
                        if (url.getRestrictionsCode() != null) {
                            Restrictions restriction = new Restrictions();
                            restriction.setTrackName(track.getSongName());
                            restriction.setRestrictionCodes(url.getRestrictionsCode());
                            QobuzErrorReporter.getInstance().setPlaybackRestriction(restriction);
                            QobuzErrorReporter.getInstance().report(QobuzErrorCode.PLAYFI_QOBUZ_PLAYBACK_RESTRICTION, zone);
                        }
                        // A response without a URL stops here; a null response instead plays the
                        // track's existing song URI.
                        if (url.getUrl() == null) {
                            return PlayQueueResult.INVALID_URL;
                        }
                        track.setSongURI(url.getUrl());
                        track.setMaximumBitDepth(url.getBitDepth());
                        track.setMaximumSamplingRate(url.getSamplingRate());
                        // The track records the format actually served, which can differ from the
                        // requested quality.
                        track.setStreamingQuality(StreamingQuality.fromId(url.getFormatId()));
                    }
                    result = playerController.playStream(track.getSongURI(), track.getSongName(), track.getArtistName(), track.getAlbumName(),
                            track.getAlbumArtURI(Image.ImageSize.LARGE), PlayerTypes.MusicService.QOBUZ_TRACK, zone);
                    if (result == PlayerTypes.PlayerError.NO_ERROR) {
                        // Checked after the new stream starts, so the END report for the previous
                        // track carries the total summed before the switch.
                        if ((PlayerManager.getInstance().isPlaying(zone) || PlayerManager.getInstance().isPaused(zone))
                                && PlayerManager.getInstance().getCurrentService(zone) == PlayerTypes.MusicService.QOBUZ_TRACK
                                && previousTrack != null) {
                            reportStreamingAsync(QobuzConstants.ReportEventType.END, previousTrack, String.valueOf(getReportingDuration()), false);
                        }
                        playbackType = PlayerTypes.MusicService.QOBUZ_TRACK;
                        // Only a successful start updates the group, track and index, and sends
                        // the START report with a duration of "0".
                        currentGroup = zone;
                        setCurrentTrack(track);
                        setTrackIndex(queueManager.getCurrentIndex());
                        reportStreamingAsync(QobuzConstants.ReportEventType.START, getCurrentTrack(), "0", false);
                        registerEventListener(zone);
                        return toQueueResult(result);
                    }
                    // A failed start leaves currentTrack as it was and returns the player error
                    // through toQueueResult.
                    PlayFiLogger.debug("sdk.qobuz", "  QOBUZ NowPlaying :  CHECK-TYPE ERROR  = " + result);
                }
            } else {
                PlayFiLogger.debug("sdk.qobuz", "Qobuz NowPlaying : getPlayback returned NULL ");
                result = PlayerTypes.PlayerError.INVALID_URL;
            }
        }
        return toQueueResult(result);
    }

    // Converts by ordinal position, falling back to INVALID_METADATA.
    private PlayQueueResult toQueueResult(PlayerTypes.PlayerError result) {
        // Both enums must keep matching constant order; example: a PlayerError at ordinal 2
        // becomes the PlayQueueResult at ordinal 2.
        int ordinal = result.ordinal();
        PlayQueueResult[] values = PlayQueueResult.values();
        return values.length > ordinal ? values[ordinal] : PlayQueueResult.INVALID_METADATA;
    }

    // Converts by ordinal position, falling back to INVALID_METADATA.
    private PlayerTypes.PlayerError toPlayResult(PlayQueueResult result) {
        int ordinal = result.ordinal();
        PlayerTypes.PlayerError[] values = PlayerTypes.PlayerError.values();
        return values.length > ordinal ? values[ordinal] : PlayerTypes.PlayerError.INVALID_METADATA;
    }

    @Override
    public void stop(SpeakerEnums.ZoneLayout zone) {
        playerController.stop(zone);
    }

    @Override
    public int getElapsedTime(SpeakerEnums.ZoneLayout zone) {
        return playerController.getElapsedTime(zone);
    }

    @Override
    public boolean isActive(SpeakerEnums.ZoneLayout zone) {
        // Paused counts as active, so a paused Qobuz stream still takes part in queue decisions.
        return playerController.isPlaying(zone) || playerController.isPaused(zone);
    }

    @Override
    public boolean isCurrentService(SpeakerEnums.ZoneLayout zone) {
        return playerController.getCurrentService(zone) == PlayerTypes.MusicService.QOBUZ_TRACK;
    }

    @Override
    public boolean isStopped(SpeakerEnums.ZoneLayout zone) {
        return playerController.isStopped(zone);
    }

    @Override
    public void onError(SpeakerEnums.ZoneLayout zone, PlayerTypes.MusicService service, PlaybackConstants.MediaError errorType) {
        // Every media error is treated as the end of the track; the error type is not inspected.
        handlePlaybackCompletion(false, zone);
    }

    /**
     * Reports the end of the current track and releases resources afterwards, or releases them right away.
     */
    void shutdown() {
        SpeakerEnums.ZoneLayout zone = getCurrentZone();
        // Reports when Qobuz is the current service of an active zone, or the last service of an
        // inactive one, and a track is set; release then runs on the report thread.
        if ((isActive(zone) && PlayerManager.getInstance().getCurrentService(zone) == PlayerTypes.MusicService.QOBUZ_TRACK
                || !isActive(zone) && PlayerManager.getInstance().getLastService(zone) == PlayerTypes.MusicService.QOBUZ_TRACK)
                && getCurrentTrack() != null) {
            setReportingDuration(getElapsedTime(zone));
            reportStreamingAsync(QobuzConstants.ReportEventType.END, getCurrentTrack(), String.valueOf(getReportingDuration()), true);
        } else {
            release();
        }
    }

    private void release() {
        // Clears the queue, track, counters, reporter, socket, login and context; the listener is
        // notified on the main thread.
        queueManager.reset((SpeakerEnums.ZoneLayout) null);
        notifyReleased();
        setCurrentTrack((Track) null);
        setTrackIndex(-1);
        resetReportingDuration();
        if (streamingReporter != null) {
            streamingReporter.close();
            streamingReporter = null;
        }
        if (socketClient != null && socketClient.isOpen()) {
            socketClient.close();
        }
        userLogin = null;
        username = null;
        // With the context null, the next initialize repeats the full setup, including a fresh NTP
        // client.
        context = null;
    }

    private void notifyReleased() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread; onReleased may fire after release has returned.
                synchronized (QobuzPlaybackManager.this) {
                    if (listener != null) {
                        listener.onReleased();
                    }
                    if (pendingTask != null) {
                        pendingTask.cancel();
                        pendingTask = null;
                    }
                }
            }
        });
    }

    /**
     * Returns the time from the first answering time server, or the device time if none answers.
     */
    private String getServerTime() {
        long time = 0L;
        // Stops at the first server giving a nonzero transmit time; an IOException logs and moves
        // on to the next server.
        for (int i = 0; i < QobuzConstants.NTP_SERVERS.length && time == 0L; i++) {
            try {
                InetAddress address = InetAddress.getByName(QobuzConstants.NTP_SERVERS[i]);
                time = socketClient.getTime(address).getMessage().getTransmitTimeStamp().getTime();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Falls back to the device clock when every server fails, so a report always has a
        // timestamp.
        return String.valueOf(time == 0L ? new Date().getTime() : time);
    }

    @Override
    public void onEvent(SpeakerEnums.ZoneLayout zone, PlayerTypes.MusicService service, PlaybackConstants.PlaybackEvent state) {
        // Pauses and track ends fold the elapsed time into the running total; other events and
        // other services are ignored.
        if (service == PlayerTypes.MusicService.QOBUZ_TRACK) {
            switch (state) {
                case PAUSED:
                    setReportingDuration(getElapsedTime(zone));
                    break;
                case EXTERNAL_PAUSE:
                    setReportingDuration(getElapsedTime(zone));
                    break;
                case END_OF_TRACK:
                    setReportingDuration(getElapsedTime(zone));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds the time played since the previous elapsed duration to the reported duration.
     */
    void setReportingDuration(int duration) {
        // Example: with previousDuration 30, a call with 45 adds 15 and stores 45; a later call
        // with 20 is raised to 45 and adds 0, so going back never subtracts.
        if (duration < previousDuration) {
            duration = previousDuration;
        }
        reportedDuration += duration - previousDuration;
        previousDuration = duration;
        PlayFiLogger.debug("sdk.qobuzTEST_DURATION", "setReportingDuration: SETTING REPORT DURATION AFTER UPDATE =========>>> " + reportedDuration);
    }

    private void resetReportingDuration() {
        PlayFiLogger.debug("sdk.qobuzTEST_DURATION", "resetReportingDuration: Called......");
        previousDuration = 0;
        reportedDuration = 0;
    }

    private int getReportingDuration() {
        return reportedDuration;
    }

    void setPreviousElapsedDuration(int duration) {
        PlayFiLogger.debug("sdk.qobuzTEST_DURATION", "setPreviousElapsedDuration: Setting Previous Duration : " + duration);
        // Moves the baseline without adding time; example: after setting 60,
        // setReportingDuration(75) adds 15.
        this.previousDuration = duration;
    }
}

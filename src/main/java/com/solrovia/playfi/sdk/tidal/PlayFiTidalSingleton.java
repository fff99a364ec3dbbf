/*
 * Holds one shared TIDAL session and its now-playing state: it forwards login, browse, search,
 * favorite and playlist calls to a TidalJniClient, and keeps its own queue, position, current
 * track, shuffle and repeat settings. Queue edits (addToQueue, loadQueue, insertTrack,
 * insertTracks) start a worker thread that calls playQueueItem, which fetches a Playback through
 * getPlayback and loads its first URL into PlayerManager for a zone. Skips go through playNext,
 * playPrevious and the playTrackAt helpers, which count failures in a row and clear the zone after
 * ten. login must come first, because it sets the highest sound quality that setSoundQuality
 * compares against. Listener and controller callbacks posted by the notify helpers run on the main
 * thread.
 */
package com.solrovia.playfi.sdk.tidal;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.ErrorListener;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.player.ServiceLoginNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Class containing access for the logged in user.
 */
class PlayFiTidalSingleton extends ServiceLoginNotifier implements ErrorListener {
    /**
     * Client that every browse, search, favorite, playlist and playback call in this class is
     * forwarded to; it is created once, in the constructor.
     */
    private final TidalJniClient mApi;

    /**
     * Monitor held by logout, playTrackAt and playTrackAtIndex. It is a separate object from the
     * instance monitor that the synchronized methods and callback blocks use, so holding one does
     * not exclude code holding the other.
     */
    private final Object lock = new Object();

    /**
     * Set from the login response and set back to null by logout.
     */
    private String mUserId;

    /* Listener notified once pending work has finished */
    private Task mListener;

    /* Handler for delivering callback to the main thread */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Failures in a row while trying to play; canRetry stops retrying once this reaches 10, and a
     * successful track load sets it back to 0.
     */
    private int mFailureCount;

    /**
     * Private list of {@link Track}s to appear in the "now playing queue" section.
     */
    private List<Track> mQueue;

    /**
     * The currently playing {@link Track}.
     */
    private Track mCurrentTrack;

    /**
     * The current position in the queue that is being played.
     */
    private int mQueuePosition;

    /**
     * Whether or not shuffle mode is enabled.
     */
    private boolean mShuffleEnabled;

    /**
     * The current {@link RepeatMode} setting.
     */
    private RepeatMode mRepeatMode;

    /* Controller callback released when pending callbacks are cancelled */
    private PlaybackListener mController;

    /* Store current Zone information */
    private ZoneLayout mZone;

    /**
     * Only the first non-null context passed to init is kept; later init calls do not replace it.
     */
    private Context mContext;

    /**
     * The three browse genre lists are fetched once during login and then returned from these
     * fields without another request.
     */
    private GenreResultSet mRisingGenres;
    private GenreResultSet mFeaturedGenres;
    private GenreResultSet mDiscoveryGenres;

    /* Quality of the sound, this means effectively resolution */
    private AudioQuality mSoundQuality;

    /**
     * Best quality the account's subscription allows, set by loadSoundQuality; it stays null until
     * login has run.
     */
    private AudioQuality mHighestSoundQuality;

    /**
     * Method used by the {@link #getInstance()} to initialize the PlayFiTidalSingleton class.
     */
    private PlayFiTidalSingleton() {
        this.mApi = new TidalJniClient();
    }

    /**
     * Returns the PlayFiTidalSingleton instance.
     */
    synchronized static PlayFiTidalSingleton getInstance() {
            // The instance is created when SingletonHolder is first loaded, which happens on the
            // first call here, so construction occurs once.
            return SingletonHolder.INSTANCE;
    }

    /**
     * Used for {@link #getInstance()} to initialize the PlayFiTidalSingeton class.
     */
    private static class SingletonHolder {
        private static final PlayFiTidalSingleton INSTANCE = new PlayFiTidalSingleton();
    }

    /**
     * Reports an analytics entry event, sends the controller command on every call, and
     * initializes the client only on the first call with a non-null context.
     */
    void init(Context context) {
        TidalLog.log("sdk.tidal", "PlayFiTidalSingleton - reporting TIDAL entry ");
        // The package name is null when context is null; the device count is for the controller's
        // current zone.
        PlayFiController.getInstance().trackAnalyticsEvent("Tidal", "entry", context != null ?
                        context.getPackageName() : null,
                PlayFiController.getInstance().numberOfConnectedDevices(
                        PlayFiController.getInstance().getZone()));
        // Passes the TidalPlayerController instance to PlayerManager for the controller's zone;
        // this runs before, and apart from, the one-time client setup below.
        sendCommand(PlayFiController.getInstance().getZone());
        if (mContext == null) {
            this.mContext = context;
            mApi.init(mContext);
        }
    }

    protected void sendCommand(ZoneLayout zone) {
        PlayerManager.getInstance().invokeCommand(zone,
                391746,
                new Object[]{TidalPlayerController.getInstance()});
    }

    @Override
    public Context getContext() {
        return this.mContext;
    }

    /**
     * Order matters: the client login must succeed before loadSoundQuality reads the subscription.
     * If any later step throws, the session stays logged in but the genre caches may be partly
     * filled and no logged-in broadcast is sent.
     */
    LoginData login(String userName, String password) throws TidalException {
        final LoginData loginData =
                mApi.login(userName, password);
        loadSoundQuality();
        mUserId = String.valueOf(loginData.getUserId());

        // The arguments follow the getGenres signature, so limit is 0 and offset is 20.
        mRisingGenres = getGenres(BrowseCategory.RISING, 0, 20);
        mFeaturedGenres = getGenres(BrowseCategory.FEATURED, 0, 20);
        mDiscoveryGenres = getGenres(BrowseCategory.DISCOVERY, 0, 20);

        // Listeners learn of the login only after the sound quality and all three genre caches are
        // ready.
        sendLoggedInBroadcast(PlayerTypes.MusicService.TIDAL_MEDIA);
        return loginData;
    }

    boolean isLoggedIn() {
        return mApi.isLoggedIn();
    }

    void setListener(Task listener) {
        this.mListener = listener;
    }

    String getUserId() {
        return mUserId;
    }

    /**
     * Runs under lock so it cannot interleave with playTrackAt or playTrackAtIndex. It drops the
     * saved sound quality so the next login reads the default again, runs any pending listener on
     * the main thread, and sends a command to the current zone.
     */
    void logout() throws TidalException {
        synchronized (lock) {
            mApi.logout();
            mUserId = null;
            PreferenceStore.getInstance(mContext).putString("sound_quality", null);

            notifyListenerFinished();
            PlayerManager.getInstance().invokeCommand(getCurrentZone(),
                    9932690, new Object[0]);
        }
    }

    /**
     * Accepts a quality only when its ordinal is not below the account's highest. Since a lower
     * ordinal is a better quality, a request better than the subscription allows is refused. For
     * example, with the highest at ordinal 1, ordinal 0 returns false and ordinal 2 is stored and
     * saved. Needs login to have set mHighestSoundQuality first.
     */
    boolean setSoundQuality(AudioQuality soundQuality) {
        boolean success = false;
        if (soundQuality.ordinal() >=
                mHighestSoundQuality.ordinal()) {
            this.mSoundQuality = soundQuality;
            PreferenceStore.getInstance(mContext).putString("sound_quality", soundQuality.getValue());
            success = true;
        }
        return success;
    }

    AudioQuality getSoundQuality() {
        return this.mSoundQuality;
    }
    AudioQuality getHighestSoundQuality() {return mHighestSoundQuality; }

    ArtistResultSet getFavoriteArtists(SortOrder sortOrder, ArtistFilter artistFilter,
                               PlaylistVisibility visibility, int limit, int offset)
            throws TidalException {
        return mApi.getFavoriteArtists(sortOrder, artistFilter, visibility, limit,
                offset);
    }

    AlbumResultSet getFavoriteAlbums(SortOrder sortOrder, AlbumImageSize albumImageSize,
                             PlaylistVisibility visibility, int limit, int offset)
            throws TidalException {
        return mApi.getFavoriteAlbums(sortOrder, albumImageSize, visibility,
                limit, offset);
    }

    TrackResultSet getFavoriteTracks(SortOrder sortOrder, TidalSortKey sortKey, PlaylistVisibility visibility,
                             int limit, int offset) throws TidalException {
        return mApi.getFavoriteTracks(sortOrder, sortKey, visibility, limit, offset);
    }

    PlaylistResultSet getFavoritePlaylists(SortOrder sortOrder, SearchOrder searchOrder,
                                   PlaylistVisibility visibility, int limit, int offset)
            throws TidalException {
        return mApi.getFavoritePlaylists(sortOrder, searchOrder, visibility, limit, offset);
    }

    /* Get all playlists available */
    PlaylistResultSet getUserPlaylists(SortOrder sortOrder, SearchOrder searchOrder, int limit,
                                   int offset) throws TidalException {
        return mApi.getUserPlaylists(sortOrder, searchOrder, limit, offset);
    }

    SearchAutoCompleteResultSet autoCompleteSearch(String query, int limit, int offset)
            throws TidalException {
        return mApi.autoCompleteSearch(query, limit, offset);
    }

    ArtistResultSet searchArtists(String query, int limit, int offset)
            throws TidalException {
        return mApi.searchArtists(query, limit, offset);
    }

    AlbumResultSet searchAlbums(String query, int limit, int offset)
            throws TidalException {
        return mApi.searchAlbums(query, limit, offset);
    }

    TrackResultSet searchTracks(String query, int limit, int offset)
            throws TidalException {
        return mApi.searchTracks(query, limit, offset);
    }

    PlaylistResultSet searchPlaylists(String query, int limit, int offset)
            throws TidalException {
        return mApi.searchPlaylists(query, limit, offset);
    }

    /**
     * The category is passed to the client's type-list call; this is also how login fills the
     * three genre caches.
     */
    GenreResultSet getGenres(BrowseCategory category, int limit, int offset)
            throws TidalException {
        return mApi.getTypeList(category, limit, offset);
    }

    GenreResultSet getRisingGenres() {
        return mRisingGenres;
    }

    GenreResultSet getFeaturedGenres() {
        return mFeaturedGenres;
    }

    GenreResultSet getDiscoveryGenres() {
        return mDiscoveryGenres;
    }

    AlbumResultSet getAlbumsForType(String category, BrowseCategory browseCategory,
                                     int limit, int offset) throws TidalException {
        return mApi.getAlbumsForType(category, browseCategory, limit, offset);
    }

    TrackResultSet getTracksByType(String category, BrowseCategory browseCategory,
                                     int limit, int offset) throws TidalException {
        return mApi.getTracksByType(category, browseCategory, limit, offset);
    }

    PlaylistResultSet getPlaylistsForType(String category, BrowseCategory browseCategory, int limit, int offset)
            throws TidalException {
        return mApi.getPlaylistsForType(category, browseCategory, limit, offset);
    }

    Playlist getPlaylistDetails(String uuid) throws TidalException {
        return mApi.getPlaylistDetails(uuid);
    }

    TrackResultSet getPlaylistTracks(String uuid, SortOrder sortOrder, TidalSortKey sortKey,
                                     int limit, int offset) throws TidalException {
        return mApi.getPlaylistTracks(uuid, sortOrder, sortKey, limit, offset);
    }

    Track getTrackDetails(int trackId) throws TidalException {
        return mApi.getTrackDetails(trackId);
    }

    TrackResultSet getAlbumTracks(long id, int limit, int offset) throws TidalException {
        return mApi.getAlbumTracks(id, limit, offset);
    }

    ContributorResultSet getTrackContributors(int id, int limit, int offset) throws TidalException {
        return mApi.getTrackContributors(id, limit, offset);
    }

    AlbumResultSet getAlbumsByArtist(long id, AlbumSort sort, int limit, int offset) throws TidalException {
        return mApi.getAlbumsByArtist(id, sort, limit, offset);
    }

    TrackResultSet getTopTracksForArtist(long id, int limit, int offset) throws TidalException {
        return mApi.getTopTracksForArtist(id, limit, offset);
    }

    TrackResultSet getTrackRadio(int id, int limit, int offset) throws TidalException {
        return mApi.getTrackRadio(id, limit, offset);
    }

    boolean addTrackToFavorites(int id) throws TidalException {
        return mApi.addTrackToFavorites(id);
    }

    boolean removeTrackFromFavorites(int id) throws TidalException {
        return mApi.removeTrackFromFavorites(id);
    }


    boolean addAlbumToFavorites(long id) throws TidalException {
        return mApi.addAlbumToFavorites(id);
    }

    boolean removeAlbumFromFavorites(long id) throws TidalException {
        return mApi.removeAlbumFromFavorites(id);
    }


    boolean addArtistToFavorites(long id) throws TidalException {
        return mApi.addArtistToFavorites(id);
    }

    boolean removeArtistFromFavorites(long id) throws TidalException {
        return mApi.removeArtistFromFavorites(id);
    }


    boolean addPlaylistToFavorites(String id) throws TidalException {
        return mApi.addPlaylistToFavorites(id);
    }

    boolean removePlaylistFromFavorites(String id) throws TidalException {
        return mApi.removePlaylistFromFavorites(id);
    }


    Playlist createPlaylist(String title, String description) throws TidalException {
        return mApi.createPlaylist(title, description);
    }

    String addTracksToPlaylist(String id, int toIndex, int fromIndex, String trackIds) throws TidalException {
        return mApi.addTracksToPlaylist(id, toIndex, fromIndex, trackIds);
    }

    boolean updatePlaylist(String id, String title, String description) throws TidalException {
        return mApi.updatePlaylist(id, title, description);
    }

    boolean isFavoriteTrack(int id) throws TidalException {
        return mApi.isFavoriteTrack(id);
    }

    boolean deletePlaylist(String id, String eTag) throws TidalException {
        return mApi.deletePlaylist(id, eTag);
    }

    boolean isFavoritePlaylist(String id) throws TidalException {
        return mApi.isFavoritePlaylist(id);
    }

    boolean isFavoriteAlbum(long id) throws TidalException {
        return mApi.isFavoriteAlbum(id);
    }

    boolean isFavoriteArtist(long id) throws TidalException {
        return mApi.isFavoriteArtist(id);
    }

    String deleteTracksFromPlaylist(String id, int index, String eTag) throws TidalException {
        return mApi.deleteTracksFromPlaylist(id, index, eTag);
    }

    String addAlbumTracksToPlaylist(long id, String eTag, String trackIds) throws TidalException {
        return mApi.addAlbumTracksToPlaylist(id, eTag, trackIds);
    }

    String addPlaylistTracksToPlaylist(String toId, String fromId, String eTag) throws TidalException {
        return mApi.addPlaylistTracksToPlaylist(toId, fromId, eTag);
    }

    String moveTracksInPlaylist(String playlistId, String trackIds, String eventIds, String newEventIds)
            throws TidalException {
        return mApi.moveTracksInPlaylist(playlistId, trackIds, eventIds, newEventIds);
    }

    /**
     * Reads the stored username preference; it returns null when nothing is stored or when init
     * has not yet supplied a context.
     */
    String getUsername() {
        return PreferenceStore.getInstance(mContext).getString("tidal_username", null);
    }

    String getAccountUrl() {
        return "https://my.tidal.com/account";
    }

    /**
     * Called by login. It reads the subscription first because the clamp below compares against
     * it.
     */
    void loadSoundQuality() throws TidalException {

        this.mHighestSoundQuality = AudioQuality.fromValue(mApi.getSubscriptions().getHighestSoundQuality());
        // A lower ordinal stands for higher quality than the subscription allows. A saved value
        // better than the account's highest is replaced by that highest. With nothing saved, LOW
        // is used. Requires a logged-in session for getSubscriptions.
        this.mSoundQuality = AudioQuality.fromValue(
                PreferenceStore.getInstance(mContext).getString("sound_quality",
                        AudioQuality.LOW.getValue()));
        // In case saved quality highest is incompatible with current account
        if (mSoundQuality.ordinal() < mHighestSoundQuality.ordinal()) {
            // Example: a saved ordinal of 0 with an account highest of ordinal 1 becomes ordinal
            // 1.
            mSoundQuality = mHighestSoundQuality;
        }
    }

    RecoverPassword recoverPassword(String email) throws TidalException {
        return mApi.recoverPassword(email);
    }

    /**
     * Posts to the main looper and then, under the instance monitor, runs the pending Task once
     * and clears it, so a Task set through setListener runs at most once.
     */
    private void notifyListenerFinished() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (PlayFiTidalSingleton.this) {
                    if (mListener != null) {
                        mListener.run();
                        mListener = null;
                    }
                }
            }
        });
    }

    /**
     * Same as notifyListenerFinished, but it first fires and clears the controller's playback
     * event, so the controller is notified before the listener.
     */
    private void notifyListenerAndCallback() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (PlayFiTidalSingleton.this) {
                    if (mController != null) {
                        mController.onPlaybackEvent();
                        mController = null;
                    }
                    if (mListener != null) {
                        mListener.run();
                        mListener = null;
                    }
                }
            }
        });
    }

    /**
     * Delivers the pending controller event and listener on the main thread; nothing is discarded.
     */
    void cancelPendingCallbacks() {
        notifyListenerAndCallback();
    }

    /**
     * Runs only the pending listener, on the main thread, and leaves the controller callback in
     * place.
     */
    void clearListenerCallback() {
        notifyListenerFinished();
    }

    /**
     * The zone stored by a successful playQueueItem or by setZone wins; with none, it falls back
     * to the controller's zone.
     */
    ZoneLayout getCurrentZone() {
        return (mZone == null)
                ? PlayFiController.getInstance().getZone() : mZone;
    }


    void setZone(ZoneLayout mZone) {
        this.mZone = mZone;
    }


    private void resetFailureCount() {
        mFailureCount = 0;
    }

    private void incrementFailureCount() {
        ++mFailureCount;
    }

    /*
    Returns true if it's okay to keep resuming playback, false if too many failures
    have occurred in a row, and we have reached a point where keeping trying is pointless.
    */
    private boolean canRetry(final ZoneLayout zone) {
        if (mFailureCount < 10) {
            return true;
        } else {
            updateZoneState(false, zone);
            return false;
        }
    }

    /**
     * Any media error reported for a zone clears this service's playback and queue there.
     */
    @Override
    public void onError(ZoneLayout zone, PlayerTypes.MusicService mediaType, PlaybackConstants.MediaError err) {
        updateZoneState(false, zone);
    }

    /**
     * false clears playback for the zone; true registers this object as PlayerManager's callback
     * for the zone, so onError can reach it.
     */
    private void updateZoneState(boolean resetError, ZoneLayout zone) {
        if (!resetError) {
            // clear playback for the zone
            clearPlayback(zone);
        } else {
            // register this service as the listener on the PlayerManager
            PlayerManager.getInstance().addCallback(this, zone);
        }
    }

    synchronized void setController(PlaybackListener controller) {
        this.mController = controller;
    }

    /**
     * Loads an all-null TIDAL track on the current zone, empties the queue, forgets the current
     * track, and sets the position to -1. It then sends the command and clear to the zone that was
     * passed in, which can differ from the current zone.
     */
    private void clearPlayback(ZoneLayout zone) {
        PlayerManager.getInstance().loadTrack(
                null, null, null, null,
                null, PlayerTypes.MusicService.TIDAL_MEDIA,
                getCurrentZone());

        if (getQueue() != null) {
            getQueue().clear();
        }
        setCurrentTrack(null);
        setQueuePosition(-1);
        PlayerManager.getInstance().invokeCommand(zone,
                9932690, new Object[0]);
        PlayerManager.getInstance().clearZone(zone);
    }

    /**
     * Convenience method for returning a {@link TrackResultSet} to record the list of
     * {@link Track}s in the "now playing queue". This method creates a {@link TrackResultSet}
     * to contain the {@link Track}s in the queue.
     *
     * @return A {@link TrackResultSet} containing the "now playing queue" data.
     */
    TrackResultSet getQueueResultSet() {
        TrackResultSet queueResultSet;
        if (getQueue() != null && getQueue().size() > 0) {
            queueResultSet = new TrackResultSet();
            int queueSize = getQueue().size();
            queueResultSet.setTracks(getQueue().toArray(new Track[queueSize]));
            queueResultSet.setTotalNumberOfItems(queueSize);
        } else {
            queueResultSet = new TrackResultSet();
        }

        return queueResultSet;
    }

    /**
     * Convenience method to get the track list in the "now playing queue".
     *
     * @return The current {@link List} of {@link Track}s in the "now playing queue".
     */
    private List<Track> getQueue() {
        return mQueue;
    }

    /**
     * Convenience method to set the track list in the "now playing queue" section.
     *
     * @param queue The new tracks that are to be displayed in the "now playing queue" section.
     */
    private void setQueue(List<Track> queue) {
        mQueue = queue;

        if (mQueue != null && isShuffleEnabled()) {
            shuffleUpcomingTracks();
        }
    }

    /**
     * Convenience method for retrieving the {@link #mCurrentTrack} object.
     *
     * @return The currently playing {@link Track}.
     */
    Track getCurrentTrack() {
        return mCurrentTrack;
    }

    /**
     * Convenience method for setting the {@link #mCurrentTrack} object.
     *
     * @param currentTrack The currently playing {@link Track}.
     */
    private void setCurrentTrack(Track currentTrack) {
        this.mCurrentTrack = currentTrack;
    }

    int getQueuePosition() {
        return mQueuePosition;
    }

    private void setQueuePosition(int queuePosition) {
        this.mQueuePosition = queuePosition;
    }

    /**
     * Retries depend on the error code. A host-resolution failure is retried after a 100 ms pause.
     * An invalid-session error is retried with no pause. Any other error is rethrown. One counter
     * serves both kinds, so a host failure gets at most 5 retries (6 attempts), and after 3 or
     * more retries of any kind an invalid-session error is rethrown. The loop ends only on a
     * non-null Playback or a thrown exception.
     */
    private Playback getPlayback(int id) throws TidalException{
        Playback playback = null;

        int retryAttempts = 0;
        do {
            try {
                playback = mApi.getPlayback(id, mSoundQuality);
            } catch (TidalException e) {
                if (e.getErrorEnum() == TidalErrorCode.COULDNT_RESOLVE_HOST
                        && retryAttempts < 5) {
                    retryAttempts++;
                    try {
                        // An interrupt during the pause is swallowed and the retry goes ahead.
                        Thread.sleep(100L);
                    } catch (InterruptedException e1) {

                    }
                    continue;
                } else if (e.getErrorEnum() ==
                        TidalErrorCode.PLAYFI_TIDAL_LOGGED_OUT_SESSIONID_NOT_VALID
                        && retryAttempts < 3) {
                    retryAttempts++;
                    continue;
                } else {
                    throw e;
                }
            }
        } while (playback == null);

        return playback;
    }

    /**
     * True only when both lists are non-null, have equal size and match by track id at every
     * index; order counts, so the same tracks in another order are a different queue.
     */
    private boolean isSameQueue(List<Track> tracks) {

        if (getQueue() != null && tracks != null && getQueue().size() == tracks.size()) {
            for (int i = 0; i < getQueue().size(); i++) {
                if (getQueue().get(i).getId() != tracks.get(i).getId()) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * A convenience method for setting the media source path as the playback url of the track at the
     * specified position in the track list.
     *
     * @param trackList          The list of tracks selected by the user.
     * @param startingTrackIndex The index of the track in the track list selected to play first.
     * @param dZone              The zone to play on.
     * @return The player error, or NO_ERROR if the track was played successfully.
     */
    PlayerTypes.PlayerError playQueueItem( final List<Track> trackList,
            final int startingTrackIndex, final ZoneLayout dZone) throws TidalException {
        PlayerTypes.PlayerError errorCode = PlayerTypes.PlayerError.NO_ERROR;

        if (trackList == null) {
            return errorCode;
        }
        try {
            if (startingTrackIndex < trackList.size()) {
                int trackID = trackList.get(startingTrackIndex).getId();
                // The call does nothing when the same track is already active or prepared as TIDAL
                // media on the zone, the queue matches by ids, and the position is unchanged; this
                // stops a repeat request from restarting the track.
                if ((getCurrentTrack() != null && getCurrentTrack().getId() == trackID
                        && (PlayerManager.getInstance().isActive(dZone)
                        || PlayerManager.getInstance().isPrepared(dZone)))
                        && PlayerManager.getInstance().getMediaType(dZone)
                        == PlayerTypes.MusicService.TIDAL_MEDIA && isSameQueue(trackList) && getQueuePosition() == startingTrackIndex) {
                    return PlayerTypes.PlayerError.NO_ERROR;
                }
                // Registers this object for the zone's errors before any network work, so a
                // failure during loading clears the zone through onError.
                updateZoneState(true, dZone);
                Track track = trackList.get(startingTrackIndex);

                if (track == null) {
                    TidalLog.log("sdk.tidal", "PlayFiTidalSingleton - TIDAL Nowplaying : getTracksDetails returned NULL ");
                    return PlayerTypes.PlayerError.INVALID_URL;
                }
                // May block through getPlayback's retries, which is one reason startQueuePlayback
                // calls this on its own thread.
                Playback playItem = getPlayback(trackID);
                if (playItem != null) {
                     /* Set the updated param for resume support */
                    updateZoneState(true, dZone);
                    String title = track.getTitle();
                    Album album = track.getAlbum();
                    String albumTitle = album.getName();
                    String trackArtistName = track.getArtist().getName();
                    String albumArtworkPath = ImageUrls.getImageUrl(
                            String.valueOf(album.getCover()),
                            ImageUrls.ImageType.TYPE_ALBUM, ImageUrls.ImageSize.SIZE_LARGE);

                    // Only the first URL of the Playback is used.
                    final PlayerTypes.PlayerError checkTypeError = playTrackUrl(playItem.getUrl()[0], title, trackArtistName,
                            albumTitle, albumArtworkPath, dZone);

                    if (checkTypeError == PlayerTypes.PlayerError.NO_ERROR) {
                        // The listener runs here on the calling thread, under the instance
                        // monitor, and not through the main-thread handler.
                        synchronized (this) {
                            if (mListener != null) {
                                mListener.run();
                                mListener = null;
                            }
                        }
                        TidalLog.log("sdk.tidal", "PlayFiTidalSingleton -   TIDAL Nowplaying :  POSITION set to = " + startingTrackIndex);
                        resetFailureCount();
                        // The state is recorded only after a successful load. setQueue runs before
                        // setCurrentTrack, so any shuffle it triggers keeps the first
                        // startingTrackIndex + 1 entries in place.
                        setQueuePosition(startingTrackIndex);
                        setQueue(trackList);
                        setCurrentTrack(track);
                        setZone(dZone);
                    } else {
                        TidalLog.log("sdk.tidal", "PlayFiTidalSingleton -   TIDAL Nowplaying :  CHECKTYPE ERROR  = " + checkTypeError);
                    }
                    errorCode = checkTypeError;
                } else {
                    TidalLog.log("sdk.tidal", "PlayFiTidalSingleton - TIDAL Nowplaying : getPlayback returned NULL ");
                    return PlayerTypes.PlayerError.INVALID_URL;
                }
            } else {
                TidalLog.log("sdk.tidal", "PlayFiTidalSingleton - TIDAL Nowplaying : invalid Position provided ");
                return PlayerTypes.PlayerError.INVALID_URL;
            }
        } catch (TidalException e) {
            e.printStackTrace();
            throw e;
        }

        return errorCode;
    }

    /**
     * A convenience method that plays a provided track url as the source for the media player.
     *
     * @param trackUrl The url of the track.
     * @return The player error, or NO_ERROR if the track was played successfully.
     */
    private PlayerTypes.PlayerError playTrackUrl(String trackUrl, String title, String trackArtistName, String albumTitle, String artworkUrl, ZoneLayout zone) {
        PlayerTypes.PlayerError error = PlayerTypes.PlayerError.NO_ERROR;
        if (trackUrl == null) {
            return PlayerTypes.PlayerError.INVALID_URL;
        }
        error = PlayerManager.getInstance().loadTrack(trackUrl, title, trackArtistName,
                albumTitle, artworkUrl,
                PlayerTypes.MusicService.TIDAL_MEDIA,
                zone);
        if (error == PlayerTypes.PlayerError.NO_ERROR) {
            resetFailureCount();
            error = PlayerTypes.PlayerError.NO_ERROR;
        }

        return error;
    }

    /**
     * True when a queue exists and either the position is not 0, or repeat-all is on and the queue
     * does not hold exactly one track. For example, a three-track queue at position 0 with repeat
     * off gives false. The service and zone arguments are not read.
     */
    boolean canGoPrevious(PlayerTypes.MusicService selectedMusicService, ZoneLayout zone) {
        return ((getQueue() != null) && (getQueuePosition() != 0
                || (getRepeatMode() == RepeatMode.REPEAT_ALL && getQueue().size() != 1)));
    }

    boolean canAdvance(PlayerTypes.MusicService selectedMusicService, boolean forward, ZoneLayout zone) {
        // Only advancing forward through an existing queue can be blocked.
        if (!forward || getQueue() == null) {
            return true;
        }

        boolean isLastSong = false;
        int queueSize = getQueue().size();
        if (getQueuePosition() == queueSize - 1) {
            isLastSong = true;
        }

        // At the last index, advancing is allowed only with repeat-all or with shuffle on a queue
        // of more than one track. For example, four tracks at position 3 with repeat off and
        // shuffle off gives false.
        return !isLastSong || (getRepeatMode() == RepeatMode.REPEAT_ALL || (mShuffleEnabled && queueSize != 1));
    }

    /**
     * Assumes a non-null queue. With repeat-all at the end it wraps to index 0; for example, three
     * tracks at position 2 plays index 0. Repeat-one going forward moves to the next index, and
     * going backward replays the current index. With no repeat it moves forward and returns false
     * past the end. A track that cannot play is counted as a failure, and the call recurses past
     * it until canRetry stops it.
     */
    boolean playNext(boolean forward, ZoneLayout zone) {
        boolean isValid = false;
        int newPosition = getQueuePosition();
        if (newPosition + 1 >= getQueue().size()
                && getRepeatMode() == RepeatMode.REPEAT_ALL) {
            isValid = playTrackAt(forward, 0, getQueue().get(0), zone);
        } else if (getRepeatMode() == RepeatMode.REPEAT_ONE) {
            if (forward) {
                newPosition++;
                if (newPosition >= getQueue().size())
                    return isValid;
                Track track = getQueue().get(newPosition);
                // A duration of 1 to 5 counts as unplayable, while 0 or a negative duration is let
                // through.
                if (track != null && (track.getDuration() > 5 || track.getDuration() <= 0)
                        && track.isAllowStreaming()) {
                    isValid = playTrackAt(forward, newPosition, getQueue().get(newPosition), zone);
                } else {
                    incrementFailureCount();
                    if (canRetry(zone)) {
                        // The position is moved first so the recursive call starts after the
                        // skipped track.
                        setQueuePosition(newPosition);
                        isValid = playNext(forward, zone);
                    }
                    return isValid;
                }
            } else {
                isValid = playTrackAt(forward, newPosition, getQueue().get(newPosition), zone);
            }
        } else {
            newPosition++;
            if (newPosition < getQueue().size()) {
                Track track = getQueue().get(newPosition);
                if (track != null && track.isAllowStreaming()) {
                    isValid = playTrackAt(forward, newPosition, track, zone);
                } else {
                    setQueuePosition(newPosition);
                    incrementFailureCount();
                    isValid = canRetry(zone) && playNext(forward, zone);
                }
            }
        }
        return isValid;
    }

    /**
     * Runs under lock; the lock is re-entered when playNext calls back into this method on the
     * same thread. It returns false when logged out. A null or 1–5 second track, a failed load, or
     * an invalid or geo-blocked track counts as a failure and moves on through playNext. Any other
     * TidalException returns false.
     */
    private boolean playTrackAt(boolean forwards, int index, Track track, ZoneLayout zone) {
        synchronized (lock) {
            if (!isLoggedIn()) {
                return false;
            }

            if (track == null || ((track.getDuration() <= 5) && (track.getDuration() > 0))) {
                // The position is set before fetching, so a failure leaves it on this track and
                // the next playNext moves past it.
                setQueuePosition(index);
                incrementFailureCount();
                return canRetry(zone) && playNext(forwards, zone);
            } else {
                try {
                    setQueuePosition(index);
                    Playback playItem = getPlayback(track.getId());
                    String title = track.getTitle();
                    Album album = track.getAlbum();
                    String albumTitle = album.getName();
                    String trackArtistName = track.getArtist().getName();
                    String albumArtworkPath = ImageUrls.getImageUrl(String.valueOf(album.getCover()),
                            ImageUrls.ImageType.TYPE_ALBUM, ImageUrls.ImageSize.SIZE_LARGE);
                    if (playTrackUrl(playItem.getUrl()[0], title, trackArtistName,
                            albumTitle, albumArtworkPath, zone) != PlayerTypes.PlayerError.NO_ERROR) {
                        incrementFailureCount();
                        return canRetry(zone) && playNext(forwards, zone);
                    } else {
                        // The current track changes only after the player accepted the URL.
                        setCurrentTrack(track);
                    }
                } catch (TidalException e) {
                    if (e.getErrorEnum() == TidalErrorCode.PLAYFI_TIDAL_TRACK_IS_NOT_VALID
                            || e.getErrorEnum() == TidalErrorCode.PLAYFI_TIDAL_TRACK_IS_NOT_AVAILABLE_IN_GEO_LOCATION) {
                        incrementFailureCount();
                        if (canRetry(zone)) {
                            return playNext(forwards, zone);
                        }
                    }
                    return false;
                }
            }
            return true;
        }
    }


    /**
     * With wrap, it steps back one and wraps to the last index. For example, position 0 in a
     * five-track queue gives index 4; with shuffle on, an index at or past the end also wraps to
     * the last. Without wrap, the index stays at the current position, so that track is played
     * again. A track that cannot stream is counted as a failure and the call recurses from the
     * same position.
     */
    boolean playPrevious(boolean wrap, ZoneLayout zone) {
        int prevIndex = getQueuePosition();
        if(wrap) {
            if(isShuffleEnabled()) {
                if (--prevIndex < 0 || prevIndex >= getQueue().size()) {
                    prevIndex = getQueue().size()-1;
                }
            } else {
                if (--prevIndex < 0) {
                    prevIndex = getQueue().size()-1;
                }
            }
        }
        Track track = getQueue().get(prevIndex);
        if(track.isAllowStreaming()) {
            return playTrackAtIndex(prevIndex, track, zone);
        } else {
            setQueuePosition(prevIndex);
            incrementFailureCount();
            return canRetry(zone) && playPrevious(wrap, zone);
        }
    }

    /**
     * The backward counterpart of playTrackAt. Failures fall back to playPrevious with wrap on,
     * and the player callback is registered only after the Playback is fetched. Unlike
     * playTrackAt, there is no duration check here.
     */
    private boolean playTrackAtIndex(int index, Track track, ZoneLayout zone) {
        synchronized (lock) {
            if (!isLoggedIn()) {
                return false;
            }

            setQueuePosition(index);

            if (track == null) {
                incrementFailureCount();
                return canRetry(zone) && playPrevious(true, zone);
            } else {
                try {
                    Playback playItem = getPlayback(track.getId());
                    updateZoneState(true, zone);
                    String title = track.getTitle();
                    Album album = track.getAlbum();
                    String albumTitle = album.getName();
                    String trackArtistName = track.getArtist().getName();
                    String albumArtworkPath = ImageUrls.getImageUrl(
                            String.valueOf(album.getCover()),
                            ImageUrls.ImageType.TYPE_ALBUM, ImageUrls.ImageSize.SIZE_LARGE);
                    if (playTrackUrl(playItem.getUrl()[0], title, trackArtistName,
                            albumTitle, albumArtworkPath, zone) != PlayerTypes.PlayerError.NO_ERROR) {
                        incrementFailureCount();
                        return canRetry(zone) && playPrevious(true, zone);
                    } else {
                        setCurrentTrack(track);
                    }
                } catch (TidalException e) {
                    if (e.getErrorEnum() == TidalErrorCode.PLAYFI_TIDAL_TRACK_IS_NOT_VALID
                            || e.getErrorEnum() == TidalErrorCode.PLAYFI_TIDAL_TRACK_IS_NOT_AVAILABLE_IN_GEO_LOCATION) {
                        incrementFailureCount();
                        return canRetry(zone) && playPrevious(true, zone);
                    }
                    return false;
                }
                return true;
            }
        }
    }

    /**
     * Handles skips only when the selected service is TIDAL and a queue exists; otherwise it
     * returns false. A forward skip sets the position to -1, so playNext computes index 0 and
     * plays the queue from its first track. A backward skip calls playPrevious without wrap, which
     * replays the current position.
     */
    boolean handleSkip(PlayerTypes.MusicService selectedMusicService, ZoneLayout zone, boolean forward) {
        boolean canHandleSkip = false;
        if (selectedMusicService == PlayerTypes.MusicService.TIDAL_MEDIA && mQueue != null) {
                if (forward) {
                    setQueuePosition(-1);
                    canHandleSkip = playNext(true, zone);
                } else {
                    canHandleSkip = playPrevious(false, zone);
                }
        }
            return canHandleSkip;
    }

    /**
     * Add a track to the queue
     *
     * @param track the track to add
     */
    void addToQueue(Track track, ZoneLayout zone) {
        if (mQueue == null) {
            mQueue = new ArrayList<>();
        }

        if (track != null) {
            PlayerTypes.MusicService musicService = PlayerManager.getInstance().getMediaType(zone);
            boolean isPlayerActive = PlayerManager.getInstance().isActive(zone) || PlayerManager.getInstance().isPrepared(zone);
            if(!isPlayerActive || musicService != PlayerTypes.MusicService.TIDAL_MEDIA) {
                mQueue.clear();
                setQueuePosition(0);
            }
            mQueue.add(track);
            if(mQueue.size() == 1 || !isPlayerActive || musicService != PlayerTypes.MusicService.TIDAL_MEDIA) {
                startQueuePlayback(zone);
            }
        }

    }

    /**
     * This method will load an entire Queue for playback.
     *
     * @param tracks                        The tracks to load.
     * @param clearPreviousQueue            Should we clear the current queue before loading new items
     * @param isPlayWithResolvedURLRequired Whether the tracks are shuffled before being added when shuffle is enabled
     */
    void loadQueue(final List<Track> tracks, boolean clearPreviousQueue, final boolean isPlayWithResolvedURLRequired) {
        if (mQueue == null) {
            mQueue = new ArrayList<>();
        }

        if (tracks != null) {
            ZoneLayout currentZone = (mZone == null) ?
                    ZoneLayout.ZONE_0 : mZone;
            PlayerTypes.MusicService musicService = PlayerManager.getInstance().getMediaType(currentZone);
            boolean isPlayerActive = PlayerManager.getInstance().isActive(currentZone) || PlayerManager.getInstance().isPrepared(currentZone);

            if (clearPreviousQueue && (!isPlayerActive || musicService != PlayerTypes.MusicService.TIDAL_MEDIA)) {
                mQueue.clear();
                // The position becomes the first non-null streamable index. If there is none, the
                // position keeps its earlier value.
                for (int i = 0; i < tracks.size(); i++) {
                    if (tracks.get(i) != null && tracks.get(i).isAllowStreaming()) {
                        setQueuePosition(i);
                        break;
                    }
                }
            }

            // With both shuffle and the flag set, the incoming tracks are shuffled as a copy, so
            // the caller's list keeps its order.
            if (isShuffleEnabled() && isPlayWithResolvedURLRequired) {
                ArrayList<Track> shuffledTracks = shuffleList((new ArrayList<>(tracks)));
                mQueue.addAll(shuffledTracks);
            } else {
                mQueue.addAll(tracks);
            }

            // The queue-downloaded broadcast is sent only once init has stored a context.
            if(mContext != null)
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                        new Intent("com.solrovia.playfi.sdk.tidal.now_playing_queue_queue_tracks_downloaded"));

            if (clearPreviousQueue && (!isPlayerActive || musicService != PlayerTypes.MusicService.TIDAL_MEDIA)) {
                // Tracks after the start position are shuffled before playback starts; the current
                // track's slot stays in place.
                if (isShuffleEnabled()) {
                    shuffleUpcomingTracks();
                }
                startQueuePlayback(currentZone);
            }
        }
    }


    /**
     * Puts the track right after the current position, or at the position when the queue is empty.
     * An idle zone or one playing another service first resets the queue to empty at position 0
     * and then starts playback; so does a track that ends up alone in the queue.
     */
    void insertTrack(Track track, final ZoneLayout zone) {
        if (mQueue == null) {
            mQueue = new ArrayList<>();
        }

        if (track != null) {
            PlayerTypes.MusicService musicService = PlayerManager.getInstance().getMediaType(zone);
            boolean isPlayerActive = PlayerManager.getInstance().isActive(zone) || PlayerManager.getInstance().isPrepared(zone);
            if(!isPlayerActive || musicService != PlayerTypes.MusicService.TIDAL_MEDIA) {
                mQueue.clear();
                setQueuePosition(0);
            }
            int clickedIndex = getQueuePosition();
            if(mQueue.size() == 0) {
                mQueue.add(clickedIndex, track);
            } else {
                mQueue.add(clickedIndex+1, track);
            }
            if(mQueue.size() == 1 || !isPlayerActive || musicService != PlayerTypes.MusicService.TIDAL_MEDIA) {
                startQueuePlayback(zone);
            }
        }
    }


/**
 * Insert a list of tracks to be played right after current playing track
 *
 * @param tracks the tracks list to inset
 */
void insertTracks(List<Track> tracks, final ZoneLayout zone){
        if (mQueue == null) {
            mQueue = new ArrayList<>();
        }

        if (tracks != null) {
            PlayerTypes.MusicService musicService = PlayerManager.getInstance().getMediaType(zone);
            boolean isPlayerActive = PlayerManager.getInstance().isActive(zone) || PlayerManager.getInstance().isPrepared(zone);
            if(!isPlayerActive || musicService != PlayerTypes.MusicService.TIDAL_MEDIA) {
                mQueue.clear();
                for (int i = 0; i < tracks.size(); i++) {
                    if (tracks.get(i).isAllowStreaming()) {
                        setQueuePosition(i);
                        break;
                    }
                }
            }
            int clickedIndex = getQueuePosition();
            if(mQueue.size() == 0) {
                mQueue.addAll(0, tracks);
            } else {
                mQueue.addAll(clickedIndex+1, tracks);
            }

            if(!isPlayerActive || musicService != PlayerTypes.MusicService.TIDAL_MEDIA) {
                if (isShuffleEnabled()) {
                    shuffleUpcomingTracks();
                }
                startQueuePlayback(zone);
            }
        }

    }

    /**
     * Convenience method for checking whether or not shuffle mode is enabled.
     *
     * @return Whether or not shuffle mode is enabled.
     */
    boolean isShuffleEnabled() {
        return mShuffleEnabled;
    }

    /**
     * Enable/disable shuffle mode.
     * @param isEnabled Whether or not shuffle mode should be enabled.
     */
    void setShuffleEnabled(boolean isEnabled) {
        if (isEnabled) {
            if (getRepeatMode() == RepeatMode.REPEAT_ONE) {
                setRepeatMode(RepeatMode.REPEAT_ALL);
            }
            // This runs before the flag is set, so it does not depend on the flag.
            shuffleUpcomingTracks();
        }
        mShuffleEnabled = isEnabled;
        PlayerManager.getInstance().setShuffleMode(
                PlayerTypes.MusicService.TIDAL_MEDIA, mShuffleEnabled);
    }

    /**
     * Returns the current repeat mode.
     *
     * @return The current {@link RepeatMode} setting.
     */
    RepeatMode getRepeatMode() {
        // A repeat mode that was never set reads as REPEAT_OFF.
        return (mRepeatMode != null) ? mRepeatMode : RepeatMode.REPEAT_OFF;
    }

    /**
     * Set the latest repeat mode.
     * @param repeatMode The new {@link RepeatMode}.
     */
    private synchronized void setRepeatMode(RepeatMode repeatMode) {
        if(PlayerManager.getInstance().getMediaType(mZone) ==
                PlayerTypes.MusicService.TIDAL_MEDIA) {
            this.mRepeatMode = repeatMode;
            PlayerManager.getInstance()
                    .setRepeatMode(PlayerTypes.MusicService.TIDAL_MEDIA, mRepeatMode);
        }
    }

    /**
     * Cycle between the different {@link RepeatMode} modes.
     */
    synchronized void cycleRepeatMode() {
        // Go to the next repeat mode.
        switch (getRepeatMode()) {
            // The cycle is OFF to ALL to ONE and back to OFF. Because setRepeatMode can ignore the
            // change, a press may leave the mode as it was.
            case REPEAT_OFF:
                setRepeatMode(RepeatMode.REPEAT_ALL);
                break;
            case REPEAT_ONE:
                setRepeatMode(RepeatMode.REPEAT_OFF);
                break;
            // Entering repeat-one turns shuffle off, the reverse of setShuffleEnabled turning
            // repeat-one into repeat-all.
            case REPEAT_ALL:
                setRepeatMode(RepeatMode.REPEAT_ONE);
                if (isShuffleEnabled()) {
                    setShuffleEnabled(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keep the currently playing track and then randomize the tracks afterwards.
     */
    private void shuffleUpcomingTracks() {
        // Keeps the entries up to and including the current position and shuffles only those after
        // it, and only when at least two follow. For example, five tracks at position 1 gives an
        // offset of 2, so indices 2 to 4 are shuffled.
        if (mQueue != null && mCurrentTrack != null) {
            // Shuffle the tracks that come after the current track.
            int offset = getQueuePosition() + 1;

            if (offset < mQueue.size()-1) {
                ArrayList<Track> list = new ArrayList<>(mQueue.subList(offset, mQueue.size()));
                ArrayList<Track> shuffleList = shuffleList(list);

                ArrayList<Track> newQueue = new ArrayList<>();
                for (int i = 0; i < offset; i++) {
                    newQueue.add(i, mQueue.get(i));
                }
                newQueue.addAll(offset, shuffleList);

                // The old list object is emptied before mQueue is pointed at the new one, so any
                // other code still holding that list sees it empty.
                mQueue.clear();
                mQueue = newQueue;
            }
        }
    }

    /**
     * Given a {@link ArrayList} this method will shuffle the tracks.
     * @param tracks The list of Tracks to be shuffled.
     * @return The shuffled list of Tracks.
     */
    private ArrayList<Track> shuffleList(ArrayList<Track> tracks) {
        // An in-place Fisher–Yates shuffle seeded from System.nanoTime; it returns the same list
        // it was given, or null for null.
        if(tracks != null) {
            Random randomGenerator = new Random(System.nanoTime());
            for (int i = tracks.size()-1; i > 0; i--) {
                Track track;
                int index = randomGenerator.nextInt(i + 1);
                track = tracks.get(i);
                tracks.set(i, tracks.get(index));
                tracks.set(index, track);
            }
        }
        return tracks;
    }

    /**
     * The worker thread reads mQueue and the position when it runs, not when this is called. A
     * TidalException is printed and not passed to any caller.
     */
    private void startQueuePlayback(final ZoneLayout zone) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    playQueueItem(mQueue, getQueuePosition(), zone);
                } catch (TidalException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Removes a specific Track from the Queue
     *
     * @param index The index of a specific Track in the Queue
     * @return true if the track and index were successfully removed, false otherwise
     */
    boolean removeFromQueue(int index) {
        boolean isTrackRemoved = false;

        if (mQueue != null && !mQueue.isEmpty() && index < mQueue.size()
                && index >= 0 && (mQueue.remove(index) != null)) {
            final int maxTimeRetry = 10;
            if (mQueue.isEmpty()) {
                PlayerManager.getInstance().invokeCommand(getCurrentZone(),
                        9932690, new Object[0]);
                setCurrentTrack(null);
            } else if (index < mQueuePosition) {
                mQueuePosition--;
            } else if (index == mQueuePosition)   {
                mQueuePosition--;

                int time = 0;
                // Blocks the caller for up to 10 polls of 500 ms, 5 seconds in all, while waiting
                // for the zone to become available; it resumes even if the wait runs out.
                while (!PlayerManager.getInstance().isAvailable(getCurrentZone()) &&
                        time < maxTimeRetry) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    time++;
                }
                PlayerManager.getInstance().resumePlayback(getCurrentZone());
            }
            isTrackRemoved = true;
        }

        return isTrackRemoved;
    }

}

/*
 * Gives callers one object for the Qobuz feature: sign-in, catalog browsing, search, favorites,
 * playlists, purchases, streaming quality and queue control. Every public operation passes its
 * arguments on to the QobuzPlaybackManager object obtained once in the constructor, and returns
 * what that object returns. The manager's QobuzException passes through unchanged. The only state
 * held here is that manager reference and a one-element list holding the QobuzChannel instance.
 * Playback and queue calls take a ZoneLayout and report failure through PlayerError or
 * PlayQueueResult return values rather than by throwing.
 */
package com.solrovia.playfi.sdk.qobuz;

import android.content.Context;

import com.solrovia.playfi.queue.PlayQueueResult;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.sdk.qobuz.QobuzConstants.FeaturedAlbumType;
import com.solrovia.playfi.sdk.qobuz.QobuzConstants.PlaylistQueryType;
import com.solrovia.playfi.sdk.qobuz.QobuzConstants.PlaylistType;
import com.solrovia.playfi.sdk.qobuz.QobuzConstants.PurchaseType;
import com.solrovia.playfi.sdk.qobuz.QobuzConstants.QobuzListType;
import com.solrovia.playfi.sdk.qobuz.QobuzConstants.SortOrder;

import java.util.ArrayList;
import java.util.List;

// ------------------------------------------------------------------------
// Entry point (singleton)
// ------------------------------------------------------------------------

public class QobuzApi {

    // Initialization-on-demand holder singleton
    private static class QobuzApiHolder {
        /**
         * Java initializes the nested class only on first access, and class initialization runs
         * once under the JVM's lock, so concurrent first calls to getInstance all receive this
         * same object.
         */
        private static final QobuzApi instance = new QobuzApi();
    }

    /**
     * Getting the shared object costs nothing after the first call. The constructor is public too,
     * so a separately constructed QobuzApi gets its own players list.
     */
    public static QobuzApi getInstance() {
        return QobuzApiHolder.instance;
    }

    // Players
    private final List<Channel> players = new ArrayList<>();

    // Core
    private final QobuzPlaybackManager session;

    /**
     * The manager reference is fixed here for the object's lifetime; both it and the channel come
     * from their classes' getInstance methods.
     */
    public QobuzApi() {
        this.session = QobuzPlaybackManager.getInstance();
        this.players.add(QobuzChannel.getInstance());
    }

    /**
     * The Android context goes straight to the manager's initialize, and any QobuzException it
     * raises propagates to the caller.
     */
    public void init(Context context) throws QobuzException {
        session.initialize(context);
    }

    /**
     * The layout is handed to the manager's startZoneCommand; nothing is kept in this object.
     */
    public void setUiHandler(ZoneLayout layout) {
        session.startZoneCommand(layout);
    }

    public void setListener(QobuzStateListener listener) {
        session.setListener(listener);
    }

    /**
     * Returns the field itself, not a copy, so a caller that adds or removes channels changes what
     * every later caller sees.
     */
    public List<Channel> getPlayers() {
        return this.players;
    }

    /**
     * The reseller string is passed through untouched, and the UserLogin comes from the manager;
     * getCurrentUser later reads the manager's stored login.
     */
    public UserLogin login(String username, String password, String reseller) throws QobuzException {
        return session.login(username, password, reseller);
    }

    /**
     * The value returned is whatever the manager's getUsername returns.
     */
    public String getSessionToken() {
        return session.getUsername();
    }

    public String getUserId() {
        return session.getUserId();
    }

    public UserLogin getCurrentUser() {
        return session.getUserLogin();
    }

    public AlbumDetails getAlbumDetails(String id, int trackSize, int offset) throws QobuzException {
        return session.getAlbumDetails(id, trackSize, offset);
    }

    public AlbumDataSet getAlbumList(String id, FeaturedAlbumType type, int limit, int offset) throws QobuzException {
        return session.getFeaturedAlbums(id, type, limit, offset);
    }

    public DiscoverDataSet getDiscoverAlbums(int rating, int offset) throws QobuzException {
        return session.getDiscover(rating, offset);
    }

    public AlbumDataSet getArtistAlbums(String id, int rating, int offset) throws QobuzException {
        return session.searchAlbums(id, rating, offset);
    }

    public SearchDataSet search(String query, int limit, int offset) throws QobuzException {
        return session.searchCatalog(query, limit, offset);
    }

    /**
     * Neither string is stored in this facade; both go to the manager's reportPlayback in the same
     * order.
     */
    public void setCredentials(String username, String password) {
        session.reportPlayback(username, password);
    }

    public void setAppId(String id) {
        session.removeReport(id);
    }

    /**
     * Unlike getAutoCompleteList below, this unpaged lookup declares no checked exception and
     * returns a plain list.
     */
    public List<AutoComplete> getAutoComplete(String query) {
        return session.getSuggestions(query);
    }

    public ArtistDetails getArtistDetails(String id, int albumSize, int albumOffset, String extra) throws QobuzException {
        return session.getArtistDetails(id, albumSize, albumOffset, extra);
    }

    public ArtistDataSet getArtistList(String id, int rating, int offset) throws QobuzException {
        return session.searchArtists(id, rating, offset);
    }

    public AutoCompleteDataSet getAutoCompleteList(String query, int rating, int offset) throws QobuzException {
        return session.getAutoComplete(query, rating, offset);
    }

    /**
     * The three strings reach the manager's addFavorite in the same order; removeFromFavorites
     * mirrors this with removeFavorite.
     */
    public boolean addToFavorites(String id, String type, String rating) throws QobuzException {
        return session.addFavorite(id, type, rating);
    }

    public AlbumDataSet getFavoriteAlbums(int limit, int offset) throws QobuzException {
        return session.getFavoriteAlbums(limit, offset);
    }

    public TrackDataSet getFavoriteTracks(int limit, int offset) throws QobuzException {
        return session.getFavoriteTracks(limit, offset);
    }

    public ArtistDataSet getFavoriteArtists(int limit, int offset) throws QobuzException {
        return session.getFavoriteArtists(limit, offset);
    }

    public boolean removeFromFavorites(String id, String type, String rating) throws QobuzException {
        return session.removeFavorite(id, type, rating);
    }

    public Playlist getPlaylistDetails(String id, PlaylistQueryType type, int limit, int offset) throws QobuzException {
        return session.getPlaylist(id, type, limit, offset);
    }

    public PlaylistDataSet getPlaylistsByTag(PlaylistType type, String tags, int rating, int offset) throws QobuzException {
        return session.getFeaturedPlaylists(type, tags, rating, offset);
    }

    public UserPlaylists getUserPlaylists(String id, String type, SortOrder order, int limit, int offset) throws QobuzException {
        return session.getUserPlaylists(id, type, order, limit, offset);
    }

    public PlaylistDataSet getPlaylistTracks(String id, int rating, int offset) throws QobuzException {
        return session.searchPlaylists(id, rating, offset);
    }

    public Playlist createPlaylist(String id, String type, boolean rating, boolean permission, String access, String extra) throws QobuzException {
        return session.createPlaylist(id, type, rating, permission, access, extra);
    }

    public Playlist updatePlaylist(String id, String extra, String type, boolean mode, boolean artistPage, String tags) throws QobuzException {
        return session.updatePlaylist(id, extra, type, mode, artistPage, tags);
    }

    public boolean deletePlaylist(String id) throws QobuzException {
        return session.deletePlaylist(id);
    }

    public Playlist getPlaylistByName(String name, String type) throws QobuzException {
        return session.getPlaylistDetails(name, type);
    }

    public boolean subscribePlaylist(String name, String type) throws QobuzException {
        return session.addTrackToPlaylist(name, type);
    }

    public boolean addTracksToPlaylist(String name, String type, String tags) throws QobuzException {
        return session.removeTrackFromPlaylist(name, type, tags);
    }

    /**
     * Passing null for the album argument means only trackIds reaches addToPlaylist;
     * addAlbumToPlaylist below does the reverse with a null track argument.
     */
    public boolean addTrackToPlaylist(String playlistId, String trackIds) throws QobuzException {
        return session.addToPlaylist(playlistId, trackIds, null);
    }

    public boolean addAlbumToPlaylist(String playlistId, String albumId) throws QobuzException {
        return session.addToPlaylist(playlistId, null, albumId);
    }

    public boolean unsubscribePlaylist(String id) throws QobuzException {
        return session.subscribeToPlaylist(id);
    }

    public boolean isPlaylistSubscribed(String id) throws QobuzException {
        return session.unsubscribePlaylist(id);
    }

    public TrackDataSet getTrackList(String id, int rating, int offset) throws QobuzException {
        return session.searchTracks(id, rating, offset);
    }

    public UserPurchases getAlbumsByArtist(String username, String id, boolean isAlbum, PurchaseType type, int limit, int offset) throws QobuzException {
        return session.getPurchases(username, id, isAlbum, type, limit, offset);
    }

    /**
     * Even this status check can throw, because the manager's isLoggedIn declares QobuzException.
     */
    public boolean isAuthenticated() throws QobuzException {
        return session.isLoggedIn();
    }

    public boolean isFavoriteItem(String id, QobuzListType type) throws QobuzException {
        return session.isFavoriteItem(id, type);
    }

    public Playlist getPlaylistByUser(String id, String username) throws QobuzException {
        return session.getPlaylistTracks(id, username);
    }

    public boolean removeTrackFromPlaylist(String id) throws QobuzException {
        return session.isPlaylistSubscribed(id);
    }

    public void logout() throws QobuzException {
        session.logout();
    }

    /**
     * Writes the quality through the manager's setStreamingQuality; getRecentPlaylist reads the
     * same value back with getStreamingQuality.
     */
    public void setSessionCallback(StreamingQuality quality) {
        session.setStreamingQuality(quality);
    }

    public StreamingQuality getRecentPlaylist() {
        return session.getStreamingQuality();
    }

    /**
     * Failures come back as a PlayerError value rather than an exception. The index is passed as
     * given, with no bounds check here.
     */
    public PlayerError playTrackList(List<Track> trackList, int index, boolean loading, ZoneLayout layout) {
        return session.playTracks(trackList, index, loading, layout);
    }

    public PlayerError playTrackIndex(int index, ZoneLayout layout) {
        return session.playAtIndex(index, layout);
    }

    /**
     * The flag returned is the manager's shuffle state, the same value setShuffle below writes.
     */
    public boolean isPlaybackActive() {
        return session.isShuffle();
    }

    public void setShuffle(boolean enabled) {
        session.setShuffle(enabled);
    }

    /**
     * Invokes the manager's toggleRepeatMode; getPlaybackState reads the resulting mode with
     * getRepeatMode.
     */
    public void stopPlayback() {
        session.toggleRepeatMode();
    }

    public RepeatMode getPlaybackState() {
        return session.getRepeatMode();
    }

    public Track getCurrentTrack() {
        return session.getCurrentTrack();
    }

    public TrackDataSet getPlaybackQueue() {
        return session.getNowPlayingTracks();
    }

    /**
     * Queue changes report their outcome through PlayQueueResult. The single-track and list
     * variants map to the manager's addTrack and addTracks respectively.
     */
    public PlayQueueResult enqueueTrack(Track track, ZoneLayout layout) {
        return session.addTrack(track, layout);
    }

    public PlayQueueResult enqueueTracks(List<Track> trackList, ZoneLayout layout) {
        return session.addTracks(trackList, layout);
    }

    public PlayQueueResult playNextTrack(Track track, ZoneLayout layout) {
        return session.insertTrack(track, layout);
    }

    public PlayQueueResult playNextTracks(List<Track> trackList, ZoneLayout layout) {
        return session.appendDownloadedTracks(trackList, layout);
    }

    /**
     * The queue index is passed unchanged to the manager's setReportingDuration; moveInQueue below
     * passes its index to setPreviousElapsedDuration the same way.
     */
    public void removeFromQueue(int index) {
        session.setReportingDuration(index);
    }

    public void moveInQueue(int index) {
        session.setPreviousElapsedDuration(index);
    }

}

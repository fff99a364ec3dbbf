/*
 * Public entry point of the Tidal integration, offered as a lazily built singleton. Nearly every
 * method forwards its arguments unchanged to PlayFiTidalSingleton and returns the result, so
 * session, queue, shuffle, repeat and catalog behavior lives in the manager, and TidalException
 * passes straight through. The only state kept here is the list of playback channels, seeded with
 * the TidalMediaSource instance. Several public names differ from the manager methods they call,
 * so a search for one name may not find the other.
 */
package com.solrovia.playfi.sdk.tidal;

import android.content.Context;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;

import java.util.ArrayList;
import java.util.List;

public class TidalService {

    /**
     * Filled in the constructor with a single TidalMediaSource entry and never reassigned;
     * getPlayers hands out this list itself.
     */
    private final List<Channel> players = new ArrayList<>();
    private final PlayFiTidalSingleton manager;

    private TidalService() {
        // The manager reference stays fixed for the life of the service.
        this.manager = PlayFiTidalSingleton.getInstance();
        this.players.add(TidalMediaSource.getInstance());
    }

    public static TidalService getInstance() {
        // Holder-class initialization gives one lazily created instance, and the JVM makes that
        // thread-safe.
        return InstanceHolder.INSTANCE;
    }

    //region Manager Methods

    public void init(Context context) {
        // Passes the Context through to the manager unchanged.
        manager.init(context);
    }

    public void setCurrentZone(ZoneLayout zone) {
        // Stores the zone on the manager through setZone.
        manager.setZone(zone);
    }

    public LoginData login(String username, String password) throws TidalException {
        return manager.login(username, password);
    }

    public boolean isLoggedIn() {
        return manager.isLoggedIn();
    }

    public String getUserId() {
        return manager.getUserId();
    }

    public boolean setSoundQuality(AudioQuality quality) {
        return manager.setSoundQuality(quality);
    }

    public AudioQuality getSoundQuality() {
        return manager.getSoundQuality();
    }

    public AudioQuality getHighestSoundQuality() {
        return manager.getHighestSoundQuality();
    }

    public void logout() throws TidalException {
        manager.logout();
    }

    public void setPlaybackListener(PlaybackListener listener) {
        // The listener is registered on the manager through setController, not a method named for
        // listeners.
        manager.setController(listener);
    }

    //region Get Favorites

    public ArtistResultSet getFavoriteArtists(SortOrder sortOrder, ArtistFilter filter,
                                              PlaylistVisibility visibility, int limit, int offset)
            throws TidalException {
        // The favorites queries below forward limit and offset for paging without checking them;
        // manager errors reach the caller as TidalException.
        return manager.getFavoriteArtists(sortOrder, filter, visibility, limit, offset);
    }

    public AlbumResultSet getFavoriteAlbums(SortOrder sort, AlbumImageSize imageSize,
                                            PlaylistVisibility visibility, int limit, int offset)
            throws TidalException {
        return manager.getFavoriteAlbums(sort, imageSize, visibility, limit, offset);
    }

    public TrackResultSet getFavoriteTracks(SortOrder order, TidalSortKey sort, PlaylistVisibility visibility,
                                            int limit, int offset)
            throws TidalException {
        return manager.getFavoriteTracks(order, sort, visibility, limit, offset);
    }

    public PlaylistResultSet getFavoritePlaylists(SortOrder order, SearchOrder search,
                                                  PlaylistVisibility visibility, int limit, int offset)
            throws TidalException {
        return manager.getFavoritePlaylists(order, search, visibility, limit, offset);
    }

    public PlaylistResultSet getUserPlaylists(SortOrder order, SearchOrder search, int limit, int offset)
            throws TidalException {
        return manager.getUserPlaylists(order, search, limit, offset);
    }

    //endregion

    //region Search

    public SearchAutoCompleteResultSet autoCompleteSearch(String query, int limit, int offset)
            throws TidalException {
        return manager.autoCompleteSearch(query, limit, offset);
    }

    public ArtistResultSet searchArtists(String query, int limit, int offset) throws TidalException {
        return manager.searchArtists(query, limit, offset);
    }

    public AlbumResultSet searchAlbums(String query, int limit, int offset) throws TidalException {
        return manager.searchAlbums(query, limit, offset);
    }

    public TrackResultSet searchTracks(String query, int limit, int offset) throws TidalException {
        return manager.searchTracks(query, limit, offset);
    }

    public PlaylistResultSet searchPlaylists(String query, int limit, int offset) throws TidalException {
        return manager.searchPlaylists(query, limit, offset);
    }

    //endregion

    //region Browse Lists

    public GenreResultSet getTypeList(BrowseCategory category, int limit, int offset) throws TidalException {
        // Public getTypeList maps to the manager's getGenres, not to a method of the same name.
        return manager.getGenres(category, limit, offset);
    }

    public GenreResultSet getRisingGenres() {
        // This and the next two genre lists take no paging arguments and declare no
        // TidalException.
        return manager.getRisingGenres();
    }

    public GenreResultSet getDiscoveryGenres() {
        return manager.getDiscoveryGenres();
    }

    public GenreResultSet getFeatured() {
        // getFeatured calls getFeaturedGenres on the manager.
        return manager.getFeaturedGenres();
    }

    //endregion

    //region Browse Lists Details

    public AlbumResultSet getAlbumsForType(String path, BrowseCategory category, int limit, int offset)
            throws TidalException {
        // path and category are forwarded in the same order; the two methods below do the same.
        return manager.getAlbumsForType(path, category, limit, offset);
    }

    public TrackResultSet getTracksByType(String path, BrowseCategory category, int limit, int offset)
            throws TidalException {
        return manager.getTracksByType(path, category, limit, offset);
    }

    public PlaylistResultSet getPlaylistsForType(String path, BrowseCategory category, int limit, int offset)
            throws TidalException {
        return manager.getPlaylistsForType(path, category, limit, offset);
    }

    //endregion

    //region Playlist Methods

    public Playlist getPlaylistDetails(String uuid) throws TidalException {
        // Playlists are looked up by String uuid, while the methods below use int ids for tracks
        // and long ids for albums and artists.
        return manager.getPlaylistDetails(uuid);
    }

    public TrackResultSet getPlaylistTracks(String uuid, SortOrder sortOrder, TidalSortKey sortKey,
                                            int limit, int offset)
            throws TidalException {
        return manager.getPlaylistTracks(uuid, sortOrder, sortKey, limit, offset);
    }

    //endregion

    //region Track Methods

    public Track getTrackDetails(int trackId) throws TidalException {
        return manager.getTrackDetails(trackId);
    }

    public TrackResultSet getTrackRadio(int track, int limit, int offset) throws TidalException {
        return manager.getTrackRadio(track, limit, offset);
    }

    public ContributorResultSet getTrackContributors(int track, int limit, int offset)
            throws TidalException {
        return manager.getTrackContributors(track, limit, offset);
    }

    //endregion

    //region Artist and Album Methods

    public AlbumResultSet getAlbumsByArtist(long id, AlbumSort sort, int limit, int offset)
            throws TidalException {
        return manager.getAlbumsByArtist(id, sort, limit, offset);
    }

    public TrackResultSet getTopTracksForArtist(long id, int limit, int offset) throws TidalException {
        return manager.getTopTracksForArtist(id, limit, offset);
    }

    public TrackResultSet getAlbumTracks(long id, int limit, int offset) throws TidalException {
        return manager.getAlbumTracks(id, limit, offset);
    }

    //endregion

    //region Play Methods

    public PlayerError playTracks(List<Track> list, int start, ZoneLayout zone)
            throws TidalException {
        // Calls the manager's playQueueItem with the list, start index and zone, and returns its
        // PlayerError unchanged; start is not range-checked here.
        return manager.playQueueItem(list, start, zone);
    }

    public Track getCurrentTrack() {
        return manager.getCurrentTrack();
    }

    public TrackResultSet getQueue() {
        // Returns the manager's queue as a TrackResultSet; getCurrentTrackIndex reads the position
        // through getQueuePosition.
        return manager.getQueueResultSet();
    }

    public int getCurrentTrackIndex() {
        return manager.getQueuePosition();
    }

    public void queueTrack(Track track, ZoneLayout zone) {
        // queueTrack maps to the manager's addToQueue.
        manager.addToQueue(track, zone);
    }

    public void queueTracks(List<Track> list, ZoneLayout zone) {
        // queueTracks maps to the manager's insertTracks, while insertTrack below keeps its own
        // name.
        manager.insertTracks(list, zone);
    }

    public void insertTrack(Track track, ZoneLayout zone) {
        manager.insertTrack(track, zone);
    }

    public void setQueue(List<Track> list, boolean play, boolean updateQueue) {
        // Both flags go straight to the manager's loadQueue; unlike the queue-adding methods
        // above, no zone is supplied.
        manager.loadQueue(list, play, updateQueue);
    }

    public boolean removeFromQueue(int index) {
        // The index is not checked here; the boolean comes from the manager.
        return manager.removeFromQueue(index);
    }
    //endregion

    //region Player Methods

    public List<Channel> getPlayers() {
        // Returns the internal list itself, not a copy, so changes a caller makes show up in later
        // calls.
        return players;
    }

    //endregion

    //region Player Controller Methods

    public RepeatMode getRepeatMode() {
        return manager.getRepeatMode();
    }

    public void cycleRepeatMode() {
        // How repeat modes cycle is defined by the manager.
        manager.cycleRepeatMode();
    }

    public void setShuffleEnabled(boolean on) {
        manager.setShuffleEnabled(on);
    }

    public boolean isShuffleEnabled() {
        return manager.isShuffleEnabled();
    }

    //endregion

    public void setEventListener(Task listener) {
        // The Task is stored through the manager's setListener, a different method from the
        // setController used by setPlaybackListener.
        manager.setListener(listener);
    }

    //region Favorite Methods

    public boolean addTrackToFavorites(int id) throws TidalException {
        return manager.addTrackToFavorites(id);
    }

    public boolean removeTrackFromFavorites(int id) throws TidalException {
        return manager.removeTrackFromFavorites(id);
    }

    public boolean addAlbumToFavorites(long id) throws TidalException {
        return manager.addAlbumToFavorites(id);
    }

    public boolean removeAlbumFromFavorites(long id) throws TidalException {
        return manager.removeAlbumFromFavorites(id);
    }

    public boolean addArtistToFavorites(long id) throws TidalException {
        return manager.addArtistToFavorites(id);
    }

    public boolean removeArtistFromFavorites(long id) throws TidalException {
        return manager.removeArtistFromFavorites(id);
    }

    public boolean addPlaylistToFavorites(String id) throws TidalException {
        return manager.addPlaylistToFavorites(id);
    }

    public boolean removePlaylistFromFavorites(String id) throws TidalException {
        return manager.removePlaylistFromFavorites(id);
    }

    public Playlist createPlaylist(String title, String description) throws TidalException {
        return manager.createPlaylist(title, description);
    }

    public boolean deletePlaylist(String id, String eTag) throws TidalException {
        // eTag passes through to the manager unchanged.
        return manager.deletePlaylist(id, eTag);
    }

    public String addTracksToPlaylist(String id, int toIndex, int fromIndex, String trackIds)
            throws TidalException {
        // Arguments are forwarded by position, so the manager receives toIndex, fromIndex and
        // trackIds in the second, third and fourth slots.
        return manager.addTracksToPlaylist(id, toIndex, fromIndex, trackIds);
    }

    public String deleteTracksFromPlaylist(String id, int index, String eTag) throws TidalException {
        return manager.deleteTracksFromPlaylist(id, index, eTag);
    }

    public boolean updatePlaylist(String id, String title, String description) throws TidalException {
        return manager.updatePlaylist(id, title, description);
    }

    public String addAlbumTracksToPlaylist(long id, String eTag, String trackIds) throws TidalException {
        return manager.addAlbumTracksToPlaylist(id, eTag, trackIds);
    }

    public String addPlaylistTracksToPlaylist(String toId, String fromId, String eTag)
            throws TidalException {
        return manager.addPlaylistTracksToPlaylist(toId, fromId, eTag);
    }

    public boolean isFavoritePlaylist(String id) throws TidalException {
        return manager.isFavoritePlaylist(id);
    }

    public boolean isFavoriteAlbum(long id) throws TidalException {
        return manager.isFavoriteAlbum(id);
    }

    public boolean isFavoriteArtist(long id) throws TidalException {
        return manager.isFavoriteArtist(id);
    }

    public boolean isFavoriteTrack(int id) throws TidalException {
        return manager.isFavoriteTrack(id);
    }

    //endregion

    public String moveTracksInPlaylist(String playlistId, String trackIds, String eventIds, String newEventIds)
            throws TidalException {
        // The three id Strings are forwarded without parsing.
        return manager.moveTracksInPlaylist(playlistId, trackIds, eventIds, newEventIds);
    }

    //region User Info Methods

    public String getUsername() {
        return manager.getUsername();
    }

    public String getCreateAccountUrl() {
        // Returns a fixed address without asking the manager, unlike getAccountUrl below.
        return "http://tidal.com/try-now";
    }

    public String getAccountUrl() {
        return manager.getAccountUrl();
    }

    public RecoverPassword recoverPassword(String id) throws TidalException {
        // Forwards id unchanged to the manager's recoverPassword.
        return manager.recoverPassword(id);
    }

    //endregion

    //endregion

    private static class InstanceHolder {
        /**
         * Built on the first getInstance call, which also seeds the channel list.
         */
        private static final TidalService INSTANCE = new TidalService();
    }
}

package com.solrovia.playfi.sdk.deezer;

import android.app.Activity;
import android.content.Context;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Deezer screens' way into the Deezer layer: session, catalog, collection, playlists and
 * playback, each handed to DeezerPlayerManager. Several names say less than the call does; each
 * method's comment says what it does.
 */
public class DeezerService {
    private final DeezerPlayerManager manager = DeezerPlayerManager.getInstance();

    private static class InstanceHolder {
        private static final DeezerService INSTANCE = new DeezerService();
    }

    public static DeezerService getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private DeezerService() {
    }

    /** The player channels of Deezer's four kinds of playback. */
    public List<Channel> getCapabilities() {
        List<Channel> channels = new ArrayList<>();
        for (PlayerTypes.MusicService service : Arrays.asList(PlayerTypes.MusicService.DEEZER_TRACK,
                PlayerTypes.MusicService.DEEZER_ARTIST, PlayerTypes.MusicService.DEEZER_RADIO, PlayerTypes.MusicService.DEEZER_USER)) {
            channels.add(new DeezerChannel(service));
        }
        return channels;
    }

    // Session

    public void initialize(Context context, SpeakerEnums.SpeakerModel speaker) throws DeezerException {
        manager.initialize(context, speaker);
    }

    public LoginInfo login(String userName, String password) throws DeezerException {
        return manager.login(userName, password);
    }

    /** Logs out (when given an activity). */
    public boolean authenticate(Activity activity) {
        return manager.logout(activity);
    }

    public boolean isLoggedIn() {
        return manager.isLoggedIn();
    }

    /** The user's subscription status: 2 is premium. */
    public int getSessionState() {
        return manager.getUserStatus();
    }

    /** The user's name. */
    public String getUserName() {
        return manager.getUserName();
    }

    public User getCurrentUser() throws DeezerException {
        return manager.fetchUser();
    }

    /** The upgrade page's address. */
    public String getCurrentStreamUrl() {
        return manager.getApiHost();
    }

    /** Registers Deezer's player with the zone. */
    public void setStreamQuality(SpeakerEnums.ZoneLayout zone) {
        manager.updateZone(zone);
    }

    // Catalog

    public List<Editorial> getEditorials() {
        return manager.fetchEditorials();
    }

    public int getEditorialCount() {
        return manager.getEditorialCount();
    }

    /** An editorial's releases. */
    public AlbumDataSet2 getAlbumDataSetByKey(long editorialId, int offset) {
        return manager.fetchAlbumsByArtist(editorialId, offset);
    }

    public List<RadioCategory> getRadioCategories() {
        return manager.fetchRadioCategories();
    }

    public AlbumDataSet2 getChartAlbums(int offset) {
        return manager.fetchRecommendedAlbums(offset);
    }

    public ArtistDataSet2 getChartArtists(int offset) {
        return manager.fetchTopArtists(offset);
    }

    /** The chart's playlists. */
    public PlaylistDataSet getPlaylistDataSet(int offset) {
        return manager.fetchPlaylistsPage(offset);
    }

    /** The chart's tracks. */
    public DeezerTrack getTrackAt(int offset) {
        return manager.fetchChartTracks(offset);
    }

    public Artist getArtist(long artistId) {
        return manager.fetchArtistById(artistId);
    }

    public AlbumDataSet2 getArtistAlbums(long artistId, int offset) {
        return manager.fetchAlbumsPage(artistId, offset);
    }

    /** The artist's albums. */
    public AlbumDataSet2 getAlbumDataSetById(long artistId, int offset) {
        return manager.fetchAlbumsPage(artistId, offset);
    }

    /** The artist's top tracks. */
    public DeezerTrack getTrackByOffset(long artistId, int offset) {
        return manager.fetchArtistPage(artistId, offset);
    }

    public ArtistDataSet2 getSimilarArtists(long artistId, int offset) {
        return manager.fetchArtistsForId(artistId, offset);
    }

    public DeezerTrack getAlbumTracks(long albumId, int offset) {
        return manager.fetchAlbumPage(albumId, offset);
    }

    public DeezerTrack getPlaylistTracks(long playlistId, int offset) {
        return manager.fetchPlaylistPage(playlistId, offset);
    }

    // Search

    /** Autocomplete: the first results of a search. */
    public DeezerTrack findTrack(String query) {
        return manager.fetchSearchResults(query);
    }

    /** A page of the tracks found. */
    public DeezerTrack getTrackFromStream(String query, int offset) {
        return manager.searchTracks(query, offset);
    }

    public AlbumDataSet2 getAlbumDataSetByName(String query, int offset) {
        return manager.fetchSearchAlbums(query, offset);
    }

    public ArtistDataSet2 getArtistDataSetByName(String query, int offset) {
        return manager.fetchSearchArtists(query, offset);
    }

    public List<DeezerSearchHistoryItem> getSearchHistory() {
        return manager.getStorageEntries();
    }

    /** Adds a search to the search history. */
    public void saveSetting(String query, String title) {
        manager.saveStorageEntry(query, title);
    }

    /** Clears the search history. */
    public void clearLocalData() {
        manager.clearStorage();
    }

    // The user's collection

    /** The user's uploaded MP3s. */
    public DeezerTrack getTrack(int offset) {
        return manager.fetchTrackPage(offset);
    }

    /** The user's favourite albums. */
    public AlbumDataSet2 getAlbumDataSet(int offset) throws DeezerException {
        return manager.fetchAlbumCollection(offset);
    }

    public ArtistDataSet2 getFavoriteArtists(int offset) throws DeezerException {
        return manager.fetchArtistCollection(offset);
    }

    public DeezerRadio getFavoriteRadios(int offset) throws DeezerException {
        return manager.fetchRadiosPage(offset);
    }

    public FavoritePlaylistDataSet getFavoritePlaylistDataSet() throws DeezerException {
        return manager.fetchFavoritePlaylists();
    }

    /** Whether the item is in the user's collection. */
    public boolean addFavoriteTrack(long itemId, DataSetKind.DeezerMediaKind kind) throws DeezerException {
        return manager.isInCollection(itemId, kind);
    }

    /** Removes the item from the user's collection. */
    public boolean toggleFavoriteTrack(long itemId, DataSetKind.DeezerMediaKind kind) throws DeezerException {
        return manager.deleteFromCollection(itemId, kind);
    }

    /** Adds the item to the user's collection. */
    public boolean removeFavoriteTrack(long itemId, DataSetKind.DeezerMediaKind kind) throws DeezerException {
        return manager.addToCollection(itemId, kind);
    }

    // Playlists

    /** Creates a playlist of that name. */
    public Playlist findPlaylist(String name) throws DeezerException {
        return manager.fetchPlaylist(name);
    }

    /** Deletes the user's own playlist. */
    public boolean deletePlaylist(Playlist playlist) throws DeezerException {
        return manager.removePlaylist(playlist);
    }

    /** Adds the track to the playlist. */
    public boolean addToPlaylist(long trackId, long playlistId) throws DeezerException {
        return manager.addTrackToPlaylist(trackId, playlistId);
    }

    /** Removes the track from the playlist. */
    public boolean removeFromPlaylist(long trackId, long playlistId) throws DeezerException {
        return manager.removeTrackFromPlaylist(trackId, playlistId);
    }

    // Playback

    /** Plays the tracks from startIndex on the zone, shuffled or in order. */
    public PlayerTypes.PlayerError playTracks(List<Track> tracks, int startIndex, SpeakerEnums.ZoneLayout zone, boolean shuffle) throws DeezerException {
        manager.setShuffle(shuffle);
        return manager.playQueueItem(new ArrayList<>(tracks), startIndex, zone, false);
    }

    /** Plays the user's Flow. */
    public PlayerTypes.PlayerError playFavoriteTracks(SpeakerEnums.ZoneLayout zone) throws DeezerException {
        return manager.playUserFlow(zone);
    }

    public PlayerTypes.PlayerError playRadio(Radio radio, SpeakerEnums.ZoneLayout zone) throws DeezerException {
        return manager.playRadio(radio, zone);
    }

    /** Plays the artist's radio. */
    public PlayerTypes.PlayerError playArtist(Artist artist, SpeakerEnums.ZoneLayout zone) throws DeezerException {
        return manager.playArtist(artist, zone);
    }

    /** Appends tracks to the queue. */
    public void queueTracks(List<Track> tracks, boolean considerRepeat, boolean ignoreLimit) {
        manager.appendQueue(tracks, considerRepeat, ignoreLimit);
    }

    /** The queue. */
    public DeezerTrack getNowPlayingTrack() {
        return manager.getQueueDataSet();
    }

    public Track getCurrentTrack() {
        return manager.getCurrentTrack();
    }

    public int getCurrentTrackIndex() {
        return manager.getQueuePosition();
    }

    public Artist getCurrentArtist() {
        return manager.getCurrentArtist();
    }

    public Radio getCurrentRadio() {
        return manager.getCurrentRadio();
    }

    /** Whether shuffle is on. */
    public boolean isStreaming() {
        return manager.isShuffle();
    }

    /** Turns shuffle on or off. */
    public void setOffline(boolean shuffle) {
        manager.setShuffle(shuffle);
    }

    /** The repeat mode. */
    public RepeatMode getPlaybackState() {
        return manager.getRepeatMode();
    }

    /** Steps the repeat mode on. */
    public void release() {
        manager.cycleRepeatMode();
    }

    public void setListener(DeezerCallback callback) {
        manager.setListener(callback);
    }

    /** What the player offers for one kind of Deezer playback. */
    private static class DeezerChannel implements Channel {
        private final PlayerTypes.MusicService service;

        DeezerChannel(PlayerTypes.MusicService service) {
            this.service = service;
        }

        @Override
        public PlayerTypes.MusicService getMusicService() {
            return service;
        }

        @Override
        public boolean isPlayEnabled() {
            return true;
        }

        /** Radios and Flow skip forward only. */
        @Override
        public boolean isNextEnabled() {
            return true;
        }

        @Override
        public boolean isPreviousEnabled() {
            return service == PlayerTypes.MusicService.DEEZER_TRACK;
        }

        @Override
        public boolean isTrackSeekable() {
            return service == PlayerTypes.MusicService.DEEZER_TRACK;
        }

        @Override
        public boolean isAvailable() {
            return true;
        }
    }
}

package com.solrovia.playfi.sdk.juke;

import android.content.Context;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Public entry point of the Juke service; delegates all calls to JukeSingleton.
 */
public class JukeService {
    /**
     * Filled once in the constructor, ChannelMetadata first and JukeChannel second.
     * getCapabilities hands out this same list object, so a change made by one caller is seen by
     * every later caller.
     */
    @SuppressWarnings("unused")
    private final List<com.solrovia.playfi.sdk.player.Channel> handlers = new ArrayList<>();
    private final JukeSingleton jukeManager;

    /**
     * Private: the only instance is SingletonHolder.INSTANCE.
     */
    private JukeService() {
        jukeManager = JukeSingleton.getInstance();

        handlers.add(ChannelMetadata.getInstance());
        handlers.add(JukeChannel.getInstance());
    }

    public static JukeService getInstance() {
        return JukeService.SingletonHolder.INSTANCE;
    }

    /**
     * Juke Service initialization process
     *
     * @param context application context
     * @throws JukeException Juke Service Exception
     */
    public void initialize(Context context) throws JukeException {
        // Forwards to JukeSingleton.initialize; failures surface as JukeException.
        jukeManager.initialize(context);
    }

    /**
     * Playback listeners are registered by addCallback. This method only forwards the zone layout
     * to notifyUpdate.
     */
    public void setListener(SpeakerEnums.ZoneLayout zoneLayout) {
        jukeManager.notifyUpdate(zoneLayout);
    }

    /**
     * Juke Service login process
     *
     * @param username username
     * @param password password
     * @return LoginInfo Juke Service LoginInfo
     * @throws JukeException Juke Service Exception
     */
    public LoginInfo login(final String username, final String password) throws JukeException {
        return jukeManager.login(username, password);
    }

    /**
     * @return session ID
     */
    public String getSessionId() {
        // Returns the user display name held by JukeSingleton.
        return jukeManager.getUserDisplayName();
    }

    /**
     * @return Juke Service Account ID
     */
    public String getAccountId() {
        // Returns the username held by JukeSingleton.
        return jukeManager.getUsername();
    }

    public Track getCurrentTrack() {
        return jukeManager.getCurrentTrack();
    }

    public Radio getCurrentRadio() {
        return jukeManager.getCurrentRadio();
    }

    public void reset() {
        // Logs the user out. handlers and the singleton instance stay as they are.
        jukeManager.logout();
    }

    /**
     * Adds a listener for playback updates
     *
     * @param listener Listener to be notified of playback updates
     */
    public void addCallback(JukeShutdownListener listener) {
        jukeManager.setListener(listener);
    }

    /**
     * Method For Root Juke Retrieval
     *
     * @return RootJuke
     * @throws JukeException if failure occurs
     */
    public RootJuke getRootJuke() throws JukeException {
        // Comes from the catalog root.
        return jukeManager.getCatalogRoot();
    }

    /**
     * Method For Root Juke Retrieval
     *
     * @return RootJuke
     * @throws JukeException if failure occurs
     */
    public RootJuke getRootJukeCached() throws JukeException {
        // Comes from the user root, whereas getRootJuke reads the catalog root.
        return jukeManager.getUserRoot();
    }
    /**
     * Public Method to Retrieve Genre Juke Header
     *
     * @param user_id Logged in user id
     * @return GenreDataSet
     * @throws JukeException if failure occurs
     */
    //User related data
    public GenreDataSet getGenres(String user_id) throws JukeException {
        return jukeManager.fetchGenreList(user_id);
    }

    /**
     * Public Method to Retrieve Artist JukeObject
     *
     * @param playlist_id Playlist ID
     * @return Artist
     * @throws JukeException if failure occurs
     */
    public Artist getArtist(String playlist_id) throws JukeException {
        return jukeManager.fetchArtist(playlist_id);
    }

    /**
     * Public Method to Retrieve Album JukeObject
     *
     * @param playlist_id Playlist ID
     * @return Album
     * @throws JukeException if failure occurs
     */
    public Album getAlbum(String playlist_id) throws JukeException {
        return jukeManager.fetchAlbum(playlist_id);
    }

    /**
     * Public Method to Retrieve Artist DataSet
     *
     * @param url_fragment Request URL
     * @return ArtistDataSet
     * @throws JukeException if failure occurs
     */
    public ArtistDataSet getArtists(String url_fragment) throws JukeException {
        return jukeManager.fetchArtists(url_fragment);
    }

    /**
     * Public Method to Retrieve Album DataSet
     *
     * @param url_fragment Request URL
     * @return AlbumDataSet
     * @throws JukeException if failure occurs
     */
    public AlbumDataSet getAlbums(String url_fragment) throws JukeException {
        return jukeManager.fetchAlbums(url_fragment);
    }

    /**
     * Public Method to Retrieve Artist Datset
     *
     * @param embedded_url REquest URL
     * @param query_string Query string
     * @return ArtistDataSet
     * @throws JukeException if failure occurs
     */
    public ArtistDataSet searchArtists(String embedded_url, String query_string)
            throws JukeException {
        return jukeManager.fetchArtistsFiltered(embedded_url, query_string);
    }

    /**
     * Public Method to Retrieve Album DataSet
     *
     * @param embedded_url Request URL
     * @param query_string Query string
     * @return AlbumDataSet
     * @throws JukeException if failure occurs
     */
    public AlbumDataSet searchAlbums(String embedded_url, String query_string)
            throws JukeException {
        return jukeManager.fetchAlbumsFiltered(embedded_url, query_string);
    }

    /**
     * Public Method to Retrieve Track Dataset
     *
     * @param embedded_url Request URL
     * @param query_string Query string
     * @return TrackDataSet
     * @throws JukeException if failure occurs
     */
    public TrackDataSet searchTracks(String embedded_url, String query_string)
            throws JukeException {
        return jukeManager.fetchTracksFiltered(embedded_url, query_string);
    }

    /**
     * Public Method to Retrieve Search Results Data
     *
     * @param key           key
     * @param search_string Query params
     * @return SearchDataSet Filtered dataset
     * @throws JukeException if failure occurs
     */
    public SearchDataSet search(String key, String search_string) throws JukeException {
        return jukeManager.search(key, search_string);
    }

    /**
     * Public Method to Retrieve Tracks Dataset
     *
     * @param url_fragment Request URL
     * @return TrackDataSet
     * @throws JukeException if failure occurs
     */
    public TrackDataSet getTracks(String url_fragment) throws JukeException {
        // Always passes true as fetchTrackList's second argument.
        return jukeManager.fetchTrackList(url_fragment, true);
    }

    /**
     * Method To Fetch Details Page of the Album
     *
     * @param playlist_id Playlist ID
     * @return AlbumDataSet
     * @throws JukeException if failure occurs
     */
    public AlbumDataSet getAlbumDetails(String playlist_id) throws JukeException {
        return jukeManager.fetchAlbumPage(playlist_id);
    }

    /**
     * Method To Fetch Details Page of the Playlist
     *
     * @param playlist_id Playlist ID
     * @return PlaylistDataSet
     * @throws JukeException if failure occurs
     */
    public PlaylistDataSet getPlaylists(String playlist_id) throws JukeException {
        return jukeManager.fetchPlaylistPage(playlist_id);
    }

    /**
     * Method To Get Artists's Top Songs as Paged Data
     *
     * @param url_fragment Request URL
     * @return Top Tracks of Artist
     * @throws JukeException if failure occurs
     */
    public TrackDataSet getArtistTracks(String url_fragment) throws JukeException {
        return jukeManager.fetchTrackPage(url_fragment);
    }

    /**
     * Method To Get Tracks of an Album
     *
     * @param url_fragment Request URL
     * @return Tracks of album
     * @throws JukeException if failure occurs
     */
    public TrackDataSet getAlbumTracks(String url_fragment) throws JukeException {
        return jukeManager.fetchTrackSection(url_fragment);
    }

    /**
     * Method To Get Artist's albums as Paged Result
     *
     * @param url_fragment Request URL
     * @return Albums from artist
     * @throws JukeException if failure occurs
     */
    public AlbumDataSet getArtistAlbums(String url_fragment) throws JukeException {
        return jukeManager.fetchAlbumSection(url_fragment);
    }

    /**
     * Method to get Playlist Details
     *
     * @param url_fragment Request URL
     * @return details of Playlist
     * @throws JukeException if failure occurs
     */
    public PlaylistDataSet getPlaylistDetails(String url_fragment) throws JukeException {
        return jukeManager.fetchPlaylistSection(url_fragment);
    }

    /**
     * Method to get genre details of current user
     *
     * @param rel Relation of the genre list in the catalog root's links
     * @return return user related genre details
     * @throws JukeException if failure occurs
     */
    public GenreDataSet getGenreDetails(String rel) throws JukeException {
        return jukeManager.fetchGenreSection(rel);
    }

    /**
     * Method to get user related radios
     *
     * @param url_fragment Request URL
     * @return User related radios
     * @throws JukeException if failure occurs
     */
    public RadioDataSet getRadios(String url_fragment) throws JukeException {
        return jukeManager.fetchRadioSection(url_fragment);
    }

    /**
     * Retrieves the public root sections
     *
     * @return RootJuke public sections
     * @throws JukeException if failure occurs
     */
    //public related data
    public RootJuke getHome() throws JukeException {
        return jukeManager.getPublicRoot();
    }

    /**
     * Retrieves public playlists
     *
     * @param url_fragment Request URL
     * @return PlaylistDataSet
     * @throws JukeException if failure occurs
     */
    public PlaylistDataSet getPlaylistEntries(String url_fragment) throws JukeException {
        return jukeManager.fetchPublicPlaylists(url_fragment);
    }

    /**
     * Retrieves Artists Related to Current Artist
     *
     * @param url_fragment Request URL
     * @return Artists Related to Current Artist
     * @throws JukeException if failure occurs
     */
    public ArtistDataSet getRelatedArtists(String url_fragment) throws JukeException {
        return jukeManager.fetchArtistPage(url_fragment);
    }

    /**
     * Retrieves Albums that belong to related Result
     *
     * @param url_fragment Request URL
     * @return Albums that belong to related Result, AlbumDataSet
     * @throws JukeException if failure occurs
     */
    public AlbumDataSet getRelatedAlbums(String url_fragment) throws JukeException {
        return jukeManager.fetchAlbumCollection(url_fragment);
    }

    /**
     * Retrieves Related Tracks
     *
     * @param url_fragment Request URL
     * @return Related Tracks
     * @throws JukeException if failure occurs
     */
    public TrackDataSet getRelatedTracks(String url_fragment) throws JukeException {
        return jukeManager.fetchTrackCollection(url_fragment);
    }

    /**
     * Method to discover feed data
     *
     * @return DiscoverResultSet
     * @throws JukeException if failure occurs
     */
    public DiscoverResultSet discover() throws JukeException {
        return jukeManager.getDiscoverResults();
    }

    /**
     * Sets the discover results
     *
     * @param discoverResults Discover results
     */
    public void setDiscoverResults(DiscoverResultSet discoverResults) {
        jukeManager.setDiscoverResults(discoverResults);
    }

    /**
     * Adds the given artist to favorites
     *
     * @param artist_id Parameter to add the relevant item to favorites.
     * @return true if successful, false otherwise.
     * @throws JukeException if failure occurs
     */
    //Favorites - Item
    public boolean addFavorite(String artist_id) throws JukeException {
        // Returns the result of isFavoriteArtist for artist_id.
        return jukeManager.isFavoriteArtist(artist_id);
    }

    /**
     * Removes the given album from favorites
     *
     * @param album_id Parameter to remove the relevant item from favorites.
     * @return true if successful, false otherwise.
     * @throws JukeException if failure occurs
     */
    public boolean removeFavorite(String album_id) throws JukeException {
        // Returns the result of isFavoriteAlbum for album_id.
        return jukeManager.isFavoriteAlbum(album_id);
    }

    /**
     * @param embedded_url Request URL
     * @param query_string Query string
     * @return PlaylistDataSet
     * @throws JukeException if failure occurs
     */
    public PlaylistDataSet getUserPlaylists(String embedded_url, String query_string)
            throws JukeException {
        return jukeManager.fetchPlaylistsFiltered(embedded_url, query_string);
    }

    /**
     * @param url_fragment Request URL
     * @return EntryDataSet
     * @throws JukeException if failure occurs
     */
    public EntryDataSet getEntries(String url_fragment) throws JukeException {
        return jukeManager.fetchEntries(url_fragment);
    }

    /**
     * Retrieves Track Dataset of the given EntryDataset
     *
     * @param dataset Provided JukeObject
     * @return TrackDataSet
     * @throws JukeException if failure occurs
     */
    public TrackDataSet getTracksFromEntries(EntryDataSet dataset) throws JukeException {
        return jukeManager.entriesToTracks(dataset);
    }

    /**
     * Retrieves Details of Entry Items
     *
     * @param url_fragment Request URL
     * @return EntryDataSet
     * @throws JukeException if failure occurs
     */
    public EntryDataSet getEntryDetails(String url_fragment) throws JukeException {
        return jukeManager.fetchEntriesPage(url_fragment);
    }

    /**
     * Whether the album is among the user's favourite albums
     *
     * @param favoritesUrl Request URL of the favourite albums
     * @param favoriteLink The album's favourite link
     * @return true if it is a favourite
     * @throws JukeException if failure occurs
     */
    public boolean containsFavoriteAlbum(String favoritesUrl, String favoriteLink) throws JukeException {
        // Returns containsFavoriteAlbum(favoritesUrl, favoriteLink), with the arguments in the same order.
        return jukeManager.containsFavoriteAlbum(
                favoritesUrl, favoriteLink);
    }

    /**
     * Whether the track is among the user's favourite tracks
     *
     * @param favoritesUrl Request URL of the favourite tracks
     * @param favoriteLink The track's favourite link
     * @return true if it is a favourite
     * @throws JukeException if failure occurs
     */
    public boolean containsFavoriteTrack(String favoritesUrl, String favoriteLink) throws JukeException {
        // Returns containsFavoriteTrack(favoritesUrl, favoriteLink), with the arguments in the same order.
        return jukeManager.containsFavoriteTrack(
                favoritesUrl, favoriteLink);
    }

    /**
     * Whether the playlist is among the user's favourite playlists
     *
     * @param favoritesUrl Request URL of the favourite playlists
     * @param favoriteLink The playlist's favourite link
     * @return true if it is a favourite
     * @throws JukeException if failure occurs
     */
    public boolean containsFavoritePlaylist(String favoritesUrl, String favoriteLink) throws JukeException {
        // Returns containsFavoritePlaylist(favoritesUrl, favoriteLink), with the arguments in the same order.
        return jukeManager.containsFavoritePlaylist(favoritesUrl,
                favoriteLink);
    }

    /**
     * @return true if user is logged in
     */
    public boolean isLoggedIn() {
        // This is the same stored-credentials check that JukeDatabase uses to gate its URL cache,
        // so false here also means cache reads and writes do nothing.
        return jukeManager.hasStoredCredentials();
    }

    /**
     * @return true if there is an active subscription
     */
    public boolean isPlaying() {
        // Answers from isSubscriptionActive.
        return jukeManager.isSubscriptionActive();
    }

    /**
     * @return TrackDataSet the current queue
     */
    public TrackDataSet getQueue() {
        return jukeManager.getQueue();
    }

    /**
     * Juke Shuffle Related Method
     *
     * @return if shuffle is set
     */
    public boolean isActive() {
        // Reads the shuffle flag, which setPlaybackEnabled writes.
        return jukeManager.isShuffle();
    }

    public RepeatMode getPlayerController() {
        // Returns the current repeat mode.
        return jukeManager.getRepeatMode();
    }

    public void stopPlayer() {
        // Steps the repeat mode once per call.
        jukeManager.cycleRepeatMode();
    }

    /**
     * Enable shuffle mode
     *
     * @param enableShuffle Enables shuffle mode used for random playback ON/OFF
     */
    public void setPlaybackEnabled(boolean enableShuffle) {
        jukeManager.setShuffle(enableShuffle);
    }

    /**
     * Returns formatted date
     *
     * @param timeStamp The date/timestamp
     * @return Formatted date
     */
    public String getUrlToken(String timeStamp) {
        // Returns whatever formatDate yields for timeStamp.
        return jukeManager.formatDate(timeStamp);
    }

    /**
     * Sets the Album Source for initial Queue Population
     *
     * @param playlist The Playlist to be played
     * @param index    Start index of playlist
     * @param autoPlay True if autoplay is to be used
     * @return Status of playback request
     * @throws JukeException if failure occurs
     */
    public PlayerTypes.PlayerError startPlaylist(List<Track> playlist, int index, SpeakerEnums.ZoneLayout zoneLayout, boolean autoPlay)
            throws JukeException {
        // index is the start position within playlist. All four arguments go to playTracks
        // unchanged.
        return jukeManager.playTracks(playlist, index, zoneLayout, autoPlay);
    }

    /**
     * Sets the Channel Source for initial Enqueue Process
     *
     * @param radio The Radio to be played
     * @return Status of playback request
     * @throws JukeException if failure occurs
     */
    public PlayerTypes.PlayerError startRadio(Radio radio, SpeakerEnums.ZoneLayout zoneLayout) throws JukeException {
        // Forwards the radio and the zone layout to playRadio.
        return jukeManager.playRadio(radio, zoneLayout);
    }

    /**
     * @return List of Channels Handlers as Channel instance
     */
    public List<com.solrovia.playfi.sdk.player.Channel> getCapabilities() {
        // Returns the list itself, not a copy.
        return handlers;
    }

    /**
     * Generates a URL for the requested artwork type
     *
     * @param juke_image_id Image ID to generate URL for
     * @param type          Artwork type
     * @param access_token  Token required to fetch the image
     * @return URL for requested image artwork type
     */
    public String getDataFromCache(String juke_image_id, String type, String access_token) {
        // Builds a URL from the three arguments; no cache is read here.
        return jukeManager.buildImageUrl(juke_image_id, type, access_token);
    }

    /**
     * Sets list of Juke objects
     *
     * @param jukeObjects Juke objects
     * @param fromReport  true if objects came from report
     */
    public void saveObjects(Object[] jukeObjects, boolean fromReport) {
        // Passes the objects to loadTracks, together with fromReport.
        jukeManager.loadTracks(jukeObjects, fromReport);
    }

    /**
     * Save search history
     *
     * @param key        User key
     * @param value      Search term
     * @param searchType Search type
     */
    public void storeSearch(String key, String value, String searchType) {
        // Arguments go to reportEvent in the same order: key, value, searchType.
        jukeManager.reportEvent(key, value, searchType);
    }

    /**
     * Get search type
     *
     * @param searchTerm Search term
     * @param key        User key
     * @return Search type for given key
     */
    public String getSearchType(String searchTerm, String key) {
        // The term comes first and the key second, and both pass unchanged into lookupCache.
        return jukeManager.lookupCache(searchTerm, key);
    }

    /**
     * Delete all search history
     *
     * @param key User key
     */
    public void clearSearchHistory(String key) {
        // Removes the history stored for key through evictCache.
        jukeManager.evictCache(key);
    }

    /**
     * Gets search history
     *
     * @param key User key
     * @return List of past searches
     */
    public List<JukeSearchTerm> getSearchHistory(String key) {
        // Returns the list from getSearchTerms for key.
        return jukeManager.getSearchTerms(key);
    }

    /**
     * Fetches Access/Streaming Token
     *
     * @param auth_key Juke Key
     * @param uid      Entity ID
     * @return Token
     * @throws JukeException if failure occurs
     */
    public String fetchToken(String auth_key, String uid) throws JukeException {
        // Passes auth_key, then uid, to resolveLink.
        return jukeManager.resolveLink(auth_key, uid);
    }

    /**
     * Fetches Authorization Key for Juke Session
     *
     * @param uid           Entity ID
     * @param template_path Template Path
     * @return Auth Key
     * @throws JukeException if failure occurs
     */
    public String fetchAuthKey(String uid, String template_path) throws JukeException {
        // Passes uid, then template_path, to resolveLinkTemplate.
        return jukeManager.resolveLinkTemplate(uid, template_path);
    }

    /**
     * Authentication Methods
     * Updates user data, returns if success
     *
     * @param user_info            User name
     * @param template_entity_path Template entity path
     * @return true if credentials update succeeded
     * @throws JukeException if failure occurs
     */
    public boolean checkCredentials(String user_info, String template_entity_path)
            throws JukeException {
        // Returns isFollowingArtist for the two arguments, in the same order.
        return jukeManager.isFollowingArtist(user_info, template_entity_path);
    }

    /**
     * Initiates New User Login Process
     *
     * @param user_info            User name
     * @param template_entity_path Template entity path
     * @return true if new registration succeeded
     * @throws JukeException if failure occurs
     */
    public boolean registerUser(String user_info, String template_entity_path)
            throws JukeException {
        // Returns isFollowingPlaylist for the two arguments, in the same order.
        return jukeManager.isFollowingPlaylist(user_info, template_entity_path);
    }

    public int getLocalDataCount() {
        // Returns the queue position from JukeSingleton.
        return jukeManager.getQueuePosition();
    }

    /**
     * Holder class: INSTANCE is created on the first getInstance call, and the JVM initializes it
     * once even when first calls are concurrent.
     */
    private static class SingletonHolder {
        private static final JukeService INSTANCE = new JukeService();
    }
}

/*
 * Package-private singleton that owns one client and sends almost every request straight to it,
 * with arguments in the same order and results returned as they are. init only records an
 * analytics entry event through the controller, and setCredentials drops empty values before they
 * reach the client. The password reset, registration and subscription endpoints are fixed strings
 * held in this class, returned without any request. playTrack is the one method that chains two
 * calls: it asks the client for a stream URL and passes it to the player manager for the given
 * zone. It also implements the error listener interface, with an empty handler.
 */
package com.solrovia.playfi.sdk.beatsmusic;

import android.content.Context;

import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.ErrorListener;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlaybackConstants.MediaError;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import org.apache.commons.lang3.StringUtils;

/**
 * Beats Music singleton delegating the service requests to the {@link BeatsMusicClient}.
 */
class BeatsMusicService implements ErrorListener {

    /* Singleton Pattern Lazy Initialization */
    protected static class InstanceHolder {
        /**
         * The holder idiom builds the instance on the first getInstance call, and class
         * initialisation makes sure only one is built.
         */
        private final static BeatsMusicService INSTANCE = new BeatsMusicService();
    }

    private static String logTag = "sdk.beats";
    private static String logPrefix = "PlayFiBeatsSingleton - ";

    /**
     * Created once in the constructor; every request method below uses this same client instance.
     */
    private BeatsMusicClient client;

    protected BeatsMusicService() {
        // The client is created eagerly with the singleton, before any init or credentials, so it
        // exists from the first getInstance call.
        this.client = new BeatsMusicClient();
    }

    protected static synchronized BeatsMusicService getInstance() {
        // The holder already guarantees one instance. The method is also synchronized, so
        // concurrent callers take turns on the class lock just to read it.
        return BeatsMusicService.InstanceHolder.INSTANCE;
    }

    protected void init(Context context) {
        // A null context is allowed: the package name becomes null instead of causing a
        // NullPointerException.
        String packageName = context != null ? context.getPackageName() : null;
        // Sends an analytics event with the package name and the controller's encoded MAC address.
        // init touches neither the client nor any field of this class.
        PlayFiController.getInstance().trackAnalyticsEvent("BeatsMusic", "entry", packageName,
                PlayFiController.getInstance().encode(PlayFiController.getInstance().getMacAddress()));
    }

    /**
     * The handler has an empty body, so errors delivered through this listener have no effect
     * here.
     */
    @Override
    public void onError(final ZoneLayout currentZone, MusicService musicService, MediaError error) {
    }

    /**
     * Delivers a credential pair to the client; ignored if either value is empty.
     *
     * @param userName the username to use for auth
     * @param password the password to use for auth
     */
    protected void setCredentials(String userName, String password) {
        // StringUtils.isEmpty is true for null and for the empty string, so both values must be
        // non-empty to go through. For example, ("user", "") is dropped and the client is not
        // called, while (" ", " ") passes because whitespace is not trimmed.
        if (!StringUtils.isEmpty(userName) && !StringUtils.isEmpty(password)) {
            client.setCredentials(userName, password);
        }
    }

    /**
     * Retrieves the Beats password reset URL.
     *
     * @return A {@link String} value representative of the password reset endpoint
     */
    protected String getResetPasswordUrl() {
        // Fixed string returned with no client call, so it works before init or login; the two
        // methods below follow the same pattern.
        return "https://account.beatsmusic.com/reset-password";
    }

    /**
     * Retrieves the Beats registration URL.
     *
     * @return A {@link String} value representative of the registration endpoint
     */
    protected String getRegisterUrl() {
        return "https://account.beatsmusic.com/register";
    }

    protected String getSubscribeUrl(){
        return "https://account.beatsmusic.com/subscription/subscribe";
    }

    protected void logout(){
        this.client.logout();
    }

    protected boolean isLoggedIn(){
        // isLoggedIn and isSubscribed each ask the client separately. The manager's isAvailable
        // needs both to be true.
        return this.client.isLoggedIn();
    }

    protected boolean isSubscribed(){
        return this.client.isSubscribed();
    }

    protected BeatsSearchResult getSearchResults() {
        return this.client.getSearchResults();
    }

    protected BeatsSearchResult search(String query, int size, int context) {
        // The manager passes its limit and offset into these size and context parameters, and they
        // reach the client in that same order.
        return this.client.search(query, size, context);
    }

    protected BeatsPlaylistResultSet getUserPlaylists(int size, int context) {
        return this.client.getUserPlaylists(size, context);
    }

    protected BeatsPlaylistResultSet getSubscriptions(int size, int context) {
        return this.client.getSubscriptions(size, context);
    }

    protected ArtistResultSet2 getArtist(int size, int context) {
        return this.client.getArtist(size, context);
    }

    protected AlbumPage getAlbum(String id, int context){
        return this.client.getAlbum(id, context);
    }

    protected BeatsPlaylistService getTrackList(String trackList, int context) {
        return client.getTrackList(trackList, context);
    }

    protected BeatsPlaylistService getPlaylistTracks(String id, int context){
        return this.client.getPlaylistTracks(id, context);
    }

    protected AlbumPage getAlbumById(int id, int version) {
        // These id and version overloads take ints, while the string-id lookups above take an id
        // and a context.
        return this.client.getAlbumById(id, version);
    }

    protected BeatsPlaylistService getTracksById(int id, int version) {
        return this.client.getTracksById(id, version);
    }

    protected BeatsPlaylistService getTracksPaged(String query, int id, int version) {
        return this.client.getTracksPaged(query, id, version);
    }

    protected BeatsPlaylistService getTracksByCategory(String query, int id, int version) {
        return this.client.getTracksByCategory(query, id, version);
    }

    protected BeatsGenre getGenre(int id, int version) {
        return this.client.getGenre(id, version);
    }

    protected BeatsPage getPlaylist (int id, int version){
        return this.client.getPlaylist(id, version);
    }

    protected BeatsTrack2 getTrack(int id, int version){
        return this.client.getTrack(id, version);
    }



    protected BeatsPlaylistResultSet getSearchPlaylists(String query, int size, int context) {
        return this.client.getSearchPlaylists(query, size, context);
    }

    protected BeatsPlaylistResultSet getSearchAlbums(String query, int size, int context) {
        return this.client.getSearchAlbums(query, size, context);
    }

    protected BeatsPlaylistResultSet getSearchArtists(String query, int size, int context) {
        return this.client.getSearchArtists(query, size, context);
    }


    protected void setStreamingEnabled(String id, boolean allow) {
        this.client.setStreamingEnabled(id, allow);
    }

    protected BeatsResponse searchTracks(String query, int size, int context){
        return this.client.searchTracks(query, size, context);
    }

    protected BeatsResponse searchAlbums(String query, int size, int context){
        return this.client.searchAlbums(query, size, context);
    }

    protected BeatsResponse searchArtists(String query, int size, int context){
        return this.client.searchArtists(query, size, context);
    }

    protected BeatsResponse searchPlaylists(String query, int size, int context){
        return this.client.searchPlaylists(query, size, context);
    }

    protected BeatsSettingsResult getStreamSettings() {
        return this.client.getStreamSettings();
    }

    protected BeatsPlaylistService getRecommendations(String playlistId, int size, int context){
        // The manager's third argument is named offset and arrives here as context; positions are
        // kept, so the client gets playlistId, size, offset.
        return this.client.getRecommendations(playlistId, size, context);
    }

    protected AlbumPage getAlbumDetails(String albumId, int size, int context){
        // Arguments pass by position: the manager calls with (albumId, version, size), so its
        // version arrives here as size and its size as context.
        return this.client.getAlbumDetails(albumId, size, context);
    }

    protected Album2 getAuthToken(String id){
        // Despite the method name, the client's result is an Album2, returned as is.
        return this.client.getAuthToken(id);
    }

    protected BeatsMood getMood(String mood){
        return this.client.getMood(mood);
    }

    protected BeatsCuration getCuration(String num){
        return this.client.getCuration(num);
    }

    protected ArtistData getImage(String id){
        return this.client.getImage(id);
    }

    protected BeatsResponse getSearchSuggestions(String query) {
        return this.client.getSearchSuggestions(query);
    }

    protected BeatsAccount getAccount(String id) {
        return this.client.getAccount(id);
    }

    protected BeatsResponse searchGenres(String query, int size, int context) {
        return this.client.searchGenres(query, size, context);
    }

    protected AlbumPage getArtistAlbums(String artistId, int offset, int limit) {
        // Unlike search and the playlist calls, this takes offset before limit, and that order is
        // kept for the client.
        return this.client.getArtistAlbums(artistId, offset, limit);
    }

    protected BeatsPlaylistService getArtistSongs(String artistId, int offset, int limit) {
        return this.client.getArtistSongs(artistId, offset, limit);
    }

    /** Plays a track on the zone: its stream from the client, then the player (Beats media). */
    protected PlayerError playTrack(String trackId, String trackName, String artistName, ZoneLayout zone) {
        // Java evaluates client.getStreamUrl before loadTrack runs, so the URL lookup finishes
        // first. The player receives null for its fourth and fifth parameters and the service's
        // media constant as its source. The player's PlayerError is returned unchanged.
        return PlayerManager.getInstance().loadTrack(client.getStreamUrl(trackId), trackName, artistName, null, null,
                MusicService.BEATS_MEDIA, zone);
    }
}

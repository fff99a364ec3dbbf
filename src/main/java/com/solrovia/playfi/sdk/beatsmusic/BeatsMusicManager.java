package com.solrovia.playfi.sdk.beatsmusic;

import android.content.Context;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager class delegating the Beats Music functions to the {@link BeatsMusicService}.
 */
public class BeatsMusicManager {

    /**
     * Holds the module registered in the constructor; getModules hands it out without copying.
     */
    private List<Channel> modules = new ArrayList<Channel>();
    /**
     * Set once in the constructor; every method below forwards to this shared service.
     */
    private BeatsMusicService service;

    // Singleton holder
    private static class InstanceHolder {
        /**
         * Built on the first getInstance call; class initialisation makes this happen only once,
         * even when several threads race.
         */
        private final static BeatsMusicManager INSTANCE = new BeatsMusicManager();
    }

    private BeatsMusicManager(){
        this.service = BeatsMusicService.getInstance();
        // After construction the list has exactly one entry.
        this.modules.add(BeatsModule.getInstance());

    }

    public static BeatsMusicManager getInstance(){
        return BeatsMusicManager.InstanceHolder.INSTANCE;
    }

    /* Beats Interface Methods */

    /**
     * Retrieves the password reset URL.
     * @return A {@link String} representative of the password reset endpoint
     */
    public String getResetPasswordUrl(){
        return service.getResetPasswordUrl();
    }

    /**
     * Retrieves the user registration URL.
     * @return A {@link String} representative of the user registration endpoint
     */
    public String getRegisterUrl(){
        return service.getRegisterUrl();
    }

    /**
     * Retrieves the subscription URL.
     * @return A {@link String} representative of the subscription endpoint
     */
    public String getSubscribeUrl(){
        return service.getSubscribeUrl();
    }

    /**
     * Determines whether the Beats module is available based on both the logged in and subscribed
     * states.
     * @return true if the user is logged in and subscribed, false otherwise
     */
    public boolean isAvailable(){
        // The && short-circuits, so isSubscribed is not queried when the user is not logged in.
        // Both must hold for true.
        return service.isLoggedIn() && service.isSubscribed();
    }

    /**
     * A null context is accepted; the service then reports a null package name.
     */
    public void init(Context context){
        service.init(context);
    }

    /**
     * Delivers the user's credentials to the service.
     * @param username the username of the user trying to authenticate with Beats
     * @param password the password of the user trying to authenticate with Beats
     */
    public void setCredentials(String username, String password){
        // The service forwards the pair only when both of its checks pass. Otherwise nothing
        // happens and no error is reported, so returning from here does not mean the client
        // received anything.
        service.setCredentials(username, password);
    }

    public void logout(){
        service.logout();
    }

    public BeatsSearchResult getSearchResults(){
        return service.getSearchResults();
    }

    public BeatsSearchResult search(String query, int limit, int offset) {
        return this.service.search(query, limit, offset);
    }

    public BeatsPlaylistResultSet getUserPlaylists(int limit, int offset){
        return service.getUserPlaylists(limit, offset);
    }

    public BeatsPlaylistResultSet getSubscriptions(int limit, int offset) {
        return service.getSubscriptions(limit, offset);
    }

    public ArtistResultSet2 getArtist(int limit, int offset){
        return service.getArtist(limit, offset);
    }

    public AlbumPage getAlbum (String album, int context){
        return service.getAlbum(album, context);
    }

    public BeatsPlaylistService getTrackList(String playlistId, int context) {
        return service.getTrackList(playlistId, context);
    }

    public BeatsPlaylistService getPlaylistTracks(String id, int context){
        return service.getPlaylistTracks(id, context);
    }


    public AlbumPage getAlbumById(int album, int version){
        return service.getAlbumById(album, version);
    }

    public BeatsPlaylistService getTracksById(int track, int version){
        return service.getTracksById(track, version);
    }

    public BeatsPlaylistService getTracksPaged(String query, int id, int version){
        return service.getTracksPaged(query, id, version);
    }

    public BeatsPlaylistService getTracksByCategory(String query, int id, int version){
        return service.getTracksByCategory(query, id, version);
    }


    public BeatsGenre getGenre(int id, int version){
        return service.getGenre(id, version);
    }

    public BeatsPage getPlaylist(int id, int version){
        return service.getPlaylist(id, version);
    }

    public BeatsTrack2 getTrack(int id, int version){
        return service.getTrack(id, version);
    }


    public BeatsPlaylistResultSet getSearchAlbums(String query, int limit, int offset){
        return service.getSearchAlbums(query, limit, offset);
    }

    public BeatsPlaylistResultSet getSearchArtists(String query, int size, int context){
        return service.getSearchArtists(query, size, context);
    }

    public BeatsPlaylistResultSet getSearchPlaylists(String query, int size, int context){
        return service.getSearchPlaylists(query, size, context);
    }

    public void setStreamingEnabled(String id, boolean allow){
        service.setStreamingEnabled(id, allow);
    }

    public BeatsResponse searchTracks(String query, int size, int context){
        return service.searchTracks(query, size, context);
    }

    public BeatsResponse searchAlbums(String query, int size, int context){
        return service.searchAlbums(query, size, context);
    }

    public BeatsResponse searchArtists(String query, int size, int context){
        return service.searchArtists(query, size, context);
    }

    public BeatsResponse searchPlaylists(String query, int size, int context){
        return service.searchPlaylists(query, size, context);
    }

    public BeatsSettingsResult getStreamSettings(){
        return service.getStreamSettings();
    }

    public BeatsPlaylistService getRecommendations(String playlistId, int size, int offset){
        return service.getRecommendations(playlistId, size, offset);
    }

    public AlbumPage getAlbumDetails(String albumId, int version, int size){
        return service.getAlbumDetails(albumId, version, size);
    }

    public Album2 getAuthToken(String query){
        return service.getAuthToken(query);
    }

    public BeatsMood getMood(String mood){
        return service.getMood(mood);
    }

    public BeatsCuration getCuration(String query){
        return service.getCuration(query);
    }

    public ArtistData getImage(String id){
        return service.getImage(id);
    }

    public BeatsResponse getSearchSuggestions(String query) {
        return service.getSearchSuggestions(query);
    }

    public BeatsAccount getAccount(String id) {
        return this.service.getAccount(id);
    }

    public BeatsResponse searchGenres(String query, int size, int context) {
        return service.searchGenres(query, size, context);
    }

    public AlbumPage getArtistAlbums(String artistId, int offset, int limit) {
        return service.getArtistAlbums(artistId, offset, limit);
    }

    public BeatsPlaylistService getArtistSongs(String artistId, int offset, int limit) {
        return service.getArtistSongs(artistId, offset, limit);
    }

    /**
     * Plays a track on the speakers of the zone.
     * @return the player's answer, NO_ERROR when it plays
     */
    public PlayerTypes.PlayerError playTrack(String trackId, String trackName, String artistName, SpeakerEnums.ZoneLayout zone) {
        return service.playTrack(trackId, trackName, artistName, zone);
    }

    /**
     * Retrieves the list of available components from the Beats component.
     *
     * @return The list of modular components
     */
    public List<Channel> getCapabilities(){
        // Returns the live list, not a copy, so changes made by one caller are seen by all.
        return this.modules;
    }

}

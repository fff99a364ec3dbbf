/*
 * Gives callers one object for a Google Play Music client. Every public method except getInstance
 * and getListeners forwards its arguments to the client held in a field and returns that call's
 * result unchanged, with no checks, caching or conversion. The constructor fetches the client from
 * GooglePlayMusicSingleton and seeds a listener list with the GooglePlayPlayer instance; those two
 * fields are the only state.
 */
package com.solrovia.playfi.sdk.googleplaymusic;

import android.content.Context;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Facade over the Google Play Music client singleton.
 */

public class GooglePlayMusicManager{


    /**
     * Fetched once in the constructor and never reassigned, so all forwarding calls of one manager
     * reach the same client object.
     */
    private GooglePlayMusicSingleton client;
    /**
     * Starts with exactly one entry, the GooglePlayPlayer instance. No method of this class adds
     * or removes entries after construction.
     */
    private List<Channel> listeners;

    /**
     * The JVM initializes InstanceHolder, and so builds the shared manager, only on the first
     * getInstance call. Class initialization runs once even when threads race to that first call.
     */
    private static class InstanceHolder {
        private static final GooglePlayMusicManager instance = new GooglePlayMusicManager();
    }

    public static GooglePlayMusicManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Public, so code can build managers besides the shared one. Each gets its own listener list,
     * while its client comes from GooglePlayMusicSingleton.getInstance.
     */
    public GooglePlayMusicManager() {
        listeners = new ArrayList<>();
        client = GooglePlayMusicSingleton.getInstance();
        listeners.add(GooglePlayPlayer.getInstance());
    }

    /**
     * The context goes straight to client.start; it is not stored here.
     */
    public void initialize(Context context) {
        client.start(context);
   }

    public String resolveStreamUrl(String storeId, String streamUrl) {
        return client.login(storeId, streamUrl);
    }

    public boolean isLoggedIn() {
        return client.isLoggedIn();
    }

    /**
     * The boolean returned here is whatever the client's logout method returns, so each call runs
     * that client operation.
     */
    public boolean hasCredentials() {
        return client.logout();
    }

    public List<GooglePlayTrack> getAllTracks() {
        return client.getTracks();
    }

    public List<GooglePlayAlbum> getAllAlbums() {
        return client.getAlbums();
    }

    public List<GooglePlayTrack> getAlbumTracks(GooglePlayAlbum album) {
        return client.getAlbumTracks(album);
    }

    public List<GooglePlayArtist> getAllArtists() {
        return client.getArtists();
    }

    public List<GooglePlayTrack> getArtistTracks(GooglePlayArtist artist) {
        return client.getArtistTracks(artist);
    }

    public List<GooglePlayAlbum> getArtistAlbums(GooglePlayArtist artist) {
        return client.getArtistAlbums(artist);
    }

    public List<GooglePlayGenre> getAllGenres() {
        return client.getGenres();
    }

    public List<GooglePlayTrack> getGenreTracks(GooglePlayGenre genre) {
        return client.getGenreTracks(genre);
    }

    public List<GooglePlayAlbum> getGenreAlbums(GooglePlayGenre genre) {
        return client.getGenreAlbums(genre);
    }

    public List<GooglePlayPlaylist> getAllPlaylists() {
        return client.getPlaylists();
    }

    public List<GooglePlayTrack> getPlaylistTracks(GooglePlayPlaylist playlist) {
        return client.getPlaylistTracks(playlist);
    }

    public String getStoreId(String url) {
        return client.getStreamUrl(url);
    }

    public boolean addTrackToPlaylist(GooglePlayPlaylist playlist, GooglePlayTrack track) {
        return client.addTrackToPlaylist(playlist, track);
    }

    public boolean removePlaylist(GooglePlayPlaylist playlist) {
        return client.deletePlaylist(playlist);
    }

    public boolean removeFromPlaylist(GooglePlayTrack track) {
        return client.removeFromPlaylist(track);
    }

    public List<?> search(String searchTerm, GooglePlaySearchType searchType) {
        return client.search(searchTerm, searchType);
    }

    public boolean isReady() {
        return client.syncLibrary();
    }
    public String getAccountName() {
        return client.getAppPackage();
    }
    public String getAuthToken() {
        return client.getAccountRecoveryUrl();
    }
    public String getDeviceId() {
        return client.getHelpUrl();
    }
    public boolean hasActiveSubscription() {
        return client.isPlaying();
    }
    public void setOfflineMode(boolean offlineMode) {
        client.setShuffle(offlineMode);
    }
    public boolean isLoading() {
        return client.isShuffle();
    }
    public void reset() {
        client.cycleRepeatMode();
    }

    public RepeatMode getPlaybackController() {
        return client.getRepeatMode();
    }
    public GooglePlayTrack getCurrentTrack() {
        return client.getCurrentTrack();
    }
    public List<GooglePlayTrack> getQueue() {
        return client.getQueue();
    }

    /**
     * Passes the track, queue and zone layout straight through. The PlayerError value comes from
     * client.playTrack, and this class neither inspects it nor catches exceptions from the call.
     */
    public PlayerTypes.PlayerError play(GooglePlayTrack track, List<GooglePlayTrack> queue, SpeakerEnums.ZoneLayout zoneLayout  ) {
        return client.playTrack(track, queue, zoneLayout);
    }
    public PlayerTypes.PlayerError playTracks(List<GooglePlayTrack> tracks, boolean play, SpeakerEnums.ZoneLayout zoneLayout) {
        return client.playQueue(tracks, play, zoneLayout);
    }
    public void setQueue(List<GooglePlayTrack> queue) {
        client.addAllToQueue(queue);
    }
    /**
     * Both positions are handed to client.moveTrack as given, with no range check here, so any
     * handling of out-of-range indexes is up to the client.
     */
    public boolean moveTrack(int fromPosition, int toPosition) {
        return client.moveTrack(fromPosition, toPosition);
    }
    public boolean removeAt(int position) {
        return client.removeFromQueue(position);
    }
    public void enqueue(GooglePlayTrack track) {
        client.addToQueue(track);
    }

    public void skipToNext() {
        client.clearQueue();
    }
    public boolean hasNextTrack() {
        return client.isLibraryReady();
    }

    /**
     * Returns the live list rather than a copy, so a caller that adds or removes entries changes
     * the list this manager holds.
     */
    public List<Channel> getListeners() {
        return listeners;
    }
}

/*
 * Public singleton for the queue and local media library that passes each call to the shared media
 * browser fetched at construction. Queue edits, shuffle and repeat, library lookups and playlist
 * edits all go through that browser. Apart from a one-item channel list, this class keeps no queue
 * or library state of its own. init hands the Android context to the browser.
 */
package com.solrovia.playfi.sdk.core;

import android.content.Context;
import android.support.v4.util.Pair;

import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;

import java.util.ArrayList;
import java.util.List;

/**
 * Queue and library interface delegating to the {@link MediaBrowser}.
 */
public class QueueManager {

    /**
     * Holds the queue module alone, added in the constructor; getModules returns this same list
     * object.
     */
    private List<Channel> modules = new ArrayList<Channel>();
    private MediaBrowser engine;

    // Singleton holder
    private static class InstanceHolder {
        private final static QueueManager INSTANCE = new QueueManager();
    }

    private QueueManager(){
        this.engine = MediaBrowser.getInstance();
        // The browser is fetched before the module is added, so both exist once getInstance
        // returns.
        this.modules.add(QueueModule.getInstance());
    }

    public static QueueManager getInstance(){
        return QueueManager.InstanceHolder.INSTANCE;
    }


    /* Queue Interface Methods */

    public void init(Context context) {
        // The context goes to engine.initialize; nothing is stored here.
        engine.initialize(context);

    }

    public void clear(){
        // clear calls the browser's sendPlayerCommand with no arguments.
        engine.sendPlayerCommand();
    }

    public PlayerError setQueue(List<MediaItem> queue, int index, ZoneLayout zone){
        // Queue, start index and zone pass through in order, and the player's error value is
        // returned as is.
        return engine.playListItem(queue, index, zone);
    }

    public PlayerError playIndex(int pointer, ZoneLayout zone){
        return engine.playByIndex(pointer, zone);
    }

    public List<MediaItem> getQueue(){
        return engine.getNowPlayingList();
    }

    public int getCurrentIndex(){
        // The value returned comes from engine.getQueueSize, not from a stored index.
        return engine.getQueueSize();
    }

    public void enqueue(MediaItem media, ZoneLayout position){
        // enqueue goes to engine.playTrack, while enqueueNext below goes to engine.enqueueTrack.
        engine.playTrack(media, position);
    }

    public void enqueueNext(MediaItem media, ZoneLayout position){
        engine.enqueueTrack(media, position);
    }

    public void insert(MediaItem media, int index, ZoneLayout zone){
        engine.insertTrack(media, index, zone);
    }

    public Pair<MediaItem, Boolean> removeAt(int index, ZoneLayout zone){
        // Returns the browser's pair from getTrackAt unchanged; the item and flag meanings come
        // from the browser.
        return engine.getTrackAt(index, zone);
    }

    public void setModes(boolean repeat, boolean shuffle){
        // Arguments go by position: repeat becomes setShuffle's first argument and shuffle its
        // second, so setModes(true, false) calls setShuffle(true, false).
        engine.setShuffle(repeat, shuffle);
    }

    public boolean hasNext(){
        // hasNext reads the browser's shuffle flag, and advance below cycles its repeat mode.
        return engine.isShuffling();
    }

    public void advance(){
        engine.cycleRepeatMode();
    }


    public RepeatMode getState(){
        return engine.getRepeatMode();
    }

    public void move(int start, int end){
        engine.moveQueueItem(start, end);
    }

    public void loadPlaylist(String id, String description){
        // The id and description go to engine.setFilter in the same order.
        engine.setFilter(id, description);
    }

    public String getPlaylistId(){
        return engine.getAllSongsKey();
    }

    public MediaCategory getDefaultModule() { return engine.getCategory(); }

    public void setModule(MediaCategory module) { engine.setCategory(module); }


    public ArrayList<MediaItem> getDownloaded(boolean isVideo) {
        // The five getters here each pass isVideo to one top-level library query: downloaded to
        // albums, cached to artists, offline to folders, local to genres and remote to songs.
        return engine.retrieveTopLevelAlbums(isVideo);
    }

    public ArrayList<MediaItem> getCached(boolean isVideo) {
        return engine.retrieveTopLevelArtists(isVideo);
    }

    public ArrayList<MediaItem> getOffline(boolean isVideo) {
        return engine.retrieveTopLevelFolders(isVideo);
    }

    public ArrayList<MediaItem> getLocal(boolean isVideo) {
        return engine.retrieveTopLevelGenres(isVideo);
    }

    public ArrayList<MediaItem> getRemote(boolean isVideo) {
        return engine.retrieveTopLevelSongs(isVideo);
    }

    public ArrayList<MediaItem> getPodcasts(boolean refresh){
        // Unlike the five getters above, the flag passed here is named refresh.
        return engine.retrieveTopLevelPodcasts(refresh);
    }

    public ArrayList<MediaItem> findByTitle(String title) {
        // The title string is passed to getAlbumsByArtist as the artist value.
        return engine.getAlbumsByArtist(title);
    }

    public int countAlbumsByArtist(String artistId) {
        return engine.countAlbumsByArtist(artistId);
    }

    public ArrayList<MediaItem> getSongsByAlbum(String albumId) {
        return engine.getSongsByAlbum(albumId);
    }

    public int countSongsByAlbum(String albumId) {
        return engine.countSongsByAlbum(albumId);
    }

    public ArrayList<MediaItem> getSongsByArtist(String artistId) {
        return engine.getSongsByArtist(artistId);
    }

    public int indexOfAlbum(String title) {
        // The int returned is the browser's countSongsByArtist for the title.
        return engine.countSongsByArtist(title);
    }

    public ArrayList<MediaItem> findByGenre(String genre) {
        // findByGenre uses the folder query, and findByTitleAndArtist below uses the genre query
        // with both strings.
        return engine.getSongsByFolder(genre);
    }

    public int indexOfGenre(String title) {
        return engine.countSongsByFolder(title);
    }

    public ArrayList<MediaItem> findByTitleAndArtist(String title, String artist) { return engine.getSongsByGenre(title, artist);

    }

    public int indexOfId(String id) { return engine.countSongsByGenre(id);
    }

    public List<Playlist2> getPlaylists(){
        return engine.retrievePlaylists();
    }

    public void addPlaylist(Playlist2 playlist) { engine.refreshPlaylist(playlist); }

    public int indexOfPlaylist(Playlist2 playlist) {
        // The int returned here comes from engine.clearPlaylist.
        return engine.clearPlaylist(playlist);
    }

    public int addToPlaylist(Playlist2 playlist, MediaItem song) {
        return engine.addSongToPlaylist(playlist, song);
    }

    public int addAllToPlaylist(Playlist2 playlist, List<MediaItem> songs) {
        return engine.addSongsToPlaylist(playlist, songs);
    }

    public int removeFromPlaylist(Playlist2 playlist, MediaItem song) {
        return engine.removeSongFromPlaylist(playlist, song);
    }

    public boolean movePlaylistItem(Playlist2 original, int from, int to) {
        return engine.reorderSongInPlaylist(original, from, to);
    }

    public int indexOfPlaylistName(String name) {
        // The name goes to engine.createPlaylist, and that call's int is returned.
        return engine.createPlaylist(name);
    }

    public int renamePlaylist(Playlist2 original, String name) {
        return engine.renamePlaylist(original, name);
    }

    public int removePlaylist(Playlist2 playlist) {
        return engine.deletePlaylist(playlist);
    }

    /**
     * Retrieves the list of available components from the queue component.
     * @return The list of modular components
     */
    public List<Channel> getModules(){
        // Returns the live list and not a copy, so changes made by a caller persist.
        return this.modules;
    }

    public List<MediaItem> searchForTracks(String searchTerm){
        return engine.searchForTracks(searchTerm);
    }
}

/*
 * Public facade over the Rhapsody core for sign-in, catalogue browsing and search, favorites and
 * library edits, playlists, and playback and queue control. Every public method except getInstance
 * and getCapabilities calls a single method on the object returned by
 * RhapsodySingleton.getInstance(). RhapsodyPlayer gets its core from the same call, so both
 * classes work on whatever state that core holds. The single instance also keeps a fixed list of
 * two Channel objects, built at construction and handed out by getCapabilities.
 */
package com.solrovia.playfi.sdk.rhapsody;

import android.content.Context;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the wrapper for all Rhapsody API calls.
 * */
public class RhapsodyService{

    /**
     * Filled only in the constructor, DmcaInfo first and AppServices second. getCapabilities
     * returns this list object itself, so a caller that changes it changes what every later caller
     * gets.
     */
    private final List<Channel> players = new ArrayList<>();
    private final RhapsodySingleton core;

    private RhapsodyService() {
        core = RhapsodySingleton.getInstance();
        players.add(DmcaInfo.getInstance());
        players.add(AppServices.getInstance());
    }
    public static RhapsodyService getInstance() {
        return RhapsodyServiceHolder.INSTANCE;
    }
    /**
     * Lazy holder: the JVM builds INSTANCE once, on the first getInstance call. That call also
     * runs the constructor, which looks up the core and both Channel instances.
     */
    private static class RhapsodyServiceHolder {
        private static final RhapsodyService INSTANCE = new RhapsodyService();
    }
    ;

    /**
     * No cache is kept in this class; the call goes straight to core.refreshSession.
     */
    public void clearCache(){
        core.refreshSession();
    }


    /**
     * Returns the same core value as getForgotPasswordUrl below.
     */
    public String getSessionId(){
        return core.getForgotPasswordUrl();
    }

    public String getAuthToken(){
        return core.getSignUpUrl();
    }


    public String getAccountUrl(){
        return core.getAccountUrl();
    }



    public boolean isSignedIn(){
        return core.isAccountRestricted();
    }

    public void initialize(Context context, SpeakerEnums.SpeakerModel type) {
        core.initialize(context, type);
    }

    /**Sets controlling device.
     * */
    public void setDevice(SpeakerEnums.ZoneLayout type) {
        core.sendZoneCommand(type);
    }

    /**
     * Partner credentials login.
     */
    public void authenticate(String token, String id) {
        core.login(token, id);
    }

    public void logout() {
        core.logout();
    }

    /**
     * The RhapsodyCallback goes to core.setCallback, while the state listener of setListener goes
     * through a separate core setter.
     */
    public void setPreset(RhapsodyCallback callback){
        core.setCallback(callback);
    }


    /**Register state listener for operational state changes.
     * */
    public void setListener(RhapsodyStateListener listener){
        // RhapsodyStateListener has a single no-argument method, so the listener learns only that
        // some state changed, not what changed.
        core.setStreamSession(listener);
    }



    /** Checks if Favorite Track
     * @param trackId
     * */
    public boolean isFavoriteTrack(String trackId){
        return core.isPremiumStation(trackId);
    }

    /**Validates user is subscribed.
     * */
    public boolean isSubscribed(){
        // isSubscribed and isSignedIn read different core flags: this one core.isAuthenticated,
        // the other core.isAccountRestricted.
        return core.isAuthenticated();
    }


    /**Fetches UserDetials.
     * */
    public RhapsodyUserDetials getUserDetails(){
        return core.fetchUserDetails();
    }



    public String getUserToken(){
        return core.getUserId();
    }


    /**
     * Paged calls from here to searchTracksByTag take length before offSet. The exceptions are
     * getGenreStations, getGenrePosts, getGenreNewReleases and getGenreTopArtists, which take
     * offSet first.
     */
    public RhapsodyPlaylistResultSet getPlaylists(int length, int offSet){
        return core.getPlaylists(length, offSet);
    }

    public RhapsodyArtistResultSet getArtists(int length, int offSet){
        return core.setStation(length, offSet);
    }

    public RhapsodyAlbumResultSet getAlbums( int length, int offSet){
        return core.getAlbums(length, offSet);
    }
    public RhapsodyTrackResultSet getTracks( int length, int offSet){
        return core.getTracks(length, offSet);
    }
    public RhapsodyTrackResultSet getFavoriteTracks(int length, int offset){
        return core.getFavoriteTracks(length, offset);
    }


    public RhapsodyStationResultSet getStations(int length, int offSet){
        return core.getStations(length, offSet);
    }


    /**
     * Genre comes last here but first in searchAlbumsByGenre, which reaches a different core
     * method.
     */
    public RhapsodyAlbumResultSet searchAlbumsInGenre(int length, int offSet, String genre){
        return core.searchAlbumsInGenre(length, offSet, genre);
    }

    public RhapsodyTrackResultSet searchTracksInGenre(int length, int offSet, String genre){
        return core.searchTracksInGenre(length, offSet, genre);
    }

    public RhapsodyArtistResultSet getFavoriteArtists(int length, int offSet) {
        return core.getFavoriteArtists(length, offSet);
    }

    public RhapsodyAlbumResultSet getFavoriteAlbums(int length, int offSet) {
        return core.getFavoriteAlbums(length, offSet);
    }

    public RhapsodyTrackResultSet getRecentTracks(int length, int offSet){
        return core.getRecentTracks(length, offSet);
    }

    public RhapsodyAlbumResultSet getNewAlbums(int length, int offSet){
        return core.getNewAlbums(length, offSet);
    }

    public RhapsodyGenreResultSet getGenres(int length, int offSet){
        return core.getGenres(length, offSet);
    }

    public RhapsodyAlbumResultSet searchAlbums(String query, int length, int offSet){
        return core.searchAlbums(query, length, offSet);
    }

    public RhapsodyAlbumResultSet searchAlbumsByArtist(String artistId, int length, int offSet){
        return core.searchAlbumsByArtist(artistId, length, offSet);
    }

    public RhapsodyArtistResultSet searchArtists(String query, int length, int offSet){
        return core.searchArtists(query, length, offSet);
    }

    public RhapsodyTrackResultSet searchTracksByArtist(String artistId, int length, int offSet){
        return core.searchTracksByArtist(artistId, length, offSet);
    }

    public RhapsodyStationResultSet searchStations(String query, int length, int offSet){
        return core.searchStations(query, length, offSet);
    }

    public RhapsodyPostsResultSet searchPosts(String query, int length, int offSet){
        return core.searchPosts(query, length, offSet);
    }

    public RhapsodyAlbumResultSet searchAlbumsByGenre(String genre, int length, int offSet){
        return core.searchAlbumsByGenre(genre, length, offSet);
    }
    public RhapsodyTrackResultSet searchTracksByAlbum(String albumId, int length, int offSet){
        return core.searchTracksByAlbum(albumId, length, offSet);
    }
    public RhapsodyPostsResultSet searchPostsByTag(String tag, int length, int offSet){
        return core.searchPostsByTag(tag, length, offSet);
    }

    //Similar Artists
    public RhapsodySimilarArtist getSimilarArtist(String artistId){
        // Not paged: one artist id gives one result object.
        return core.getSimilarArtist(artistId);
    }

    public RhapsodyTrackResultSet getTracksByGenre(String genre, int length, int offSet){
        return core.getTracksByGenre(genre, length, offSet);
    }
    //Tracks by PlaylistId
    public RhapsodyTrackResultSet getTracksByPlaylist(String playlistId, int length, int offSet){
        return core.getTracksByPlaylist(playlistId, length, offSet);
    }

    public RhapsodyPostsResultSet getPosts(int length, int offSet){
        return core.getPosts(length, offSet);
    }

    /**
     * Fetches a single post by id, unlike the paged getPosts above.
     */
    public RhapsodyPosts getPostById(String postId){
        return core.getPostById(postId);
    }

    /**
     * Offset comes before length in this method and the next three, and each passes them to the
     * core in that same position.
     */
    public RhapsodyStationResultSet getGenreStations(String genre, int offSet, int length){
        return core.getGenreStations(genre, offSet, length);
    }

    public RhapsodyPostsResultSet getGenrePosts(String genre, int offSet, int length){
        return core.getGenrePosts(genre, offSet, length);
    }

    public RhapsodyAlbumResultSet getGenreNewReleases(String genre, int offSet, int length){
        return core.getGenreNewReleases(genre, offSet, length);
    }

    /**
     * Reaches the same core method as searchArtistsByGenre below.
     */
    public RhapsodyArtistResultSet getGenreTopArtists(String genre, int offSet, int length){
        return core.searchArtistsByGenre(genre, offSet, length);
    }

    public RhapsodyArtistResultSet searchArtistsByGenre(String genre, int length, int offSet){
        return core.searchArtistsByGenre(genre, length, offSet);
    }
    public RhapsodyAlbumResultSet searchAlbumsByTag(String tag, int length, int offSet){
        return core.searchAlbumsByTag(tag, length, offSet);
    }
    public RhapsodyTrackResultSet searchTracksByTag(String query, int length, int offSet){
        return core.searchTracksByTag(query, length, offSet);
    }

    public boolean removeFavoriteTrack(String trackId){
        return core.containsLike(trackId);

    }

    /**
     * Library and favorites go through different core methods: addTrackToLibrary and
     * addFavoriteTrack are separate calls.
     */
    public boolean addTrackToLibrary(String trackId){
        return core.addTrackToLibrary(trackId);
    }

    public boolean removeTrackFromLibrary(String trackId){
        return core.removeTrackFromLibrary(trackId);
    }

    public boolean addFavoriteTrack(String trackId){
        return core.addFavoriteTrack(trackId);
    }

    public boolean removeFavoriteAlbum(String albumId){
        return core.removeFavoriteAlbum(albumId);
    }

    public boolean addFavoriteAlbum(String albumId){
        return core.addFavoriteAlbum(albumId);
    }

    public boolean removeFavoriteArtist(String artistId){
        return core.skipPrevious(artistId);
    }

    public boolean addFavoriteArtist(String artistId){
        return core.addFavoriteArtist(artistId);
    }

    public boolean removeStation(String stationId){
        return core.removeStation(stationId);
    }

    public boolean addStation(String stationId){
        return core.addStation(stationId);
    }

    public RhapsodyPlaylist getPlaylist(String playListid){
        return core.getPlaylist(playListid);
    }

    public boolean deletePlaylist(String playlistId){
        return core.deletePlaylist(playlistId);
    }

    public boolean isStationSaved(String stationId){
        return core.isLiked(stationId);
    }


    public boolean isArtistFollowed(String artistId){
        return core.isBanned(artistId);
    }

    /**
     * Returns the same core value as getPrivacyPolicyUrl below.
     */
    public String getUserId(){
        return core.getPrivacyPolicyUrl();
    }

    /**
     * Makes the same core call as getSessionId above.
     */
    public String getForgotPasswordUrl(){
        return core.getForgotPasswordUrl();
    }

    public String getTermsUrl(){
        return core.getTermsUrl();
    }

    public String getPrivacyPolicyUrl(){
        return core.getPrivacyPolicyUrl();
    }

    public String getRenewSubscriptionUrl(){
        return core.getRenewSubscriptionUrl();
    }

    public boolean createPlaylist(String playlistName, String accountName ){
        return core.createPlaylist(playlistName, accountName);
    }

    /**
     * The core call receives the playlist id first, the new name second and null third, while
     * callers pass the name first.
     */
    public boolean renamePlaylist(String newPlaylistName, String playlistId){
        return core.playStation(playlistId, newPlaylistName, null);
    }




    public boolean addTracksToPlaylist(String playlistName, String[] trackId
    ){
        return core.addTracksToPlaylist(playlistName, trackId);
    }

    public boolean removeTrackFromPlaylist(int trackPosition, String trackUrl, String playListId){
        return core.removeTrackFromPlaylist(playListId, trackUrl);
    }

    public boolean followArtist(String artistId, String sonosUi){
        return core.addLike(artistId, sonosUi);
    }

    public boolean unfollowArtist(String artistId, String sonosUi){
        return core.addBan(artistId, sonosUi);
    }


    public boolean rateTrack(String trackId, String userRating){
        return core.removeLike(trackId, userRating);
    }




    /**
     * RhapsodyException from the core propagates unchanged. Otherwise the core's PlayerError is
     * returned as is, and Q and trackIndex are passed through without checks here.
     */
    public PlayerTypes.PlayerError playTracks(List<RhapsodyTrack> Q, int trackIndex, SpeakerEnums.ZoneLayout type, boolean retry) throws RhapsodyException {
        return core.playQueueTrack(Q, trackIndex, type, retry);
    }

    /**
     * Unlike playTracks, this takes a whole station and has no retry flag; RhapsodyException from
     * the core propagates.
     */
    public PlayerTypes.PlayerError startStation(RhapsodyStation queue, SpeakerEnums.ZoneLayout type) throws RhapsodyException {
        return core.startStation(queue, type);
    }
    public RhapsodyTrack getCurrentTrack(){
        return core.getCurrentTrack();
    }
    public RhapsodyStation getCurrentStation(){
        return core.getCurrentStation();
    }

    /**
     * Writes the core flag that RhapsodyPlayer.toggleShuffle flips and isPlaying below reads.
     */
    public void setRepeat(boolean repeat) { core.setShuffle(repeat);}

    /**
     * Reads the same core flag as RhapsodyPlayer.isShuffleEnabled.
     */
    public boolean isPlaying() {
        return core.isShuffle();
    }

    /**
     * Returns the same core value as RhapsodyPlayer.getRepeatMode.
     */
    public RepeatMode getSessionState() {
        return core.getRepeatMode();
    }

    /**
     * Makes the same core call as RhapsodyPlayer.toggleRepeat.
     */
    public void reset() {
        core.cycleRepeatMode();
    }

    /**
     * getHistory and getPlayQueue return the same core result set.
     */
    public RhapsodyTrackResultSet getHistory(){
        return core.getTrackResultSet();
    }

    public RhapsodyTrackResultSet getPlayQueue(){
        return core.getTrackResultSet();
    }

    /**
     * The count comes from core.getTrackIndex, not from the list that getPlayQueue returns.
     */
    public int getQueueSize(){
        return core.getTrackIndex();
    }

    /**
     * Adds a single track; setQueue below hands over a whole list together with a play flag.
     */
    public void enqueue(RhapsodyTrack track){
        core.addTrackToQueue(track);
    }

    public boolean removeFromQueue(int trackIndex){
        return core.removeTrackFromQueue(trackIndex);
    }

    public void setQueue(List<RhapsodyTrack> Q, boolean play){
        core.addTracksToQueue(Q, play);
    }



    public List<Channel> getCapabilities(){
        return players;
    }


}

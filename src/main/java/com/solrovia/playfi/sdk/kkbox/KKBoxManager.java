package com.solrovia.playfi.sdk.kkbox;

import android.content.Context;

import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.kkbox.KKBoxTypes.PlaybackMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Provides an interface for retrieving KKBox data and media streams.
 */
public class KKBoxManager {

    //Hold a reference to an instance of KKBoxSession
    private final KKBoxSession session;

    //List of service listeners held by the manager.
    private final List<com.solrovia.playfi.sdk.player.Channel> listeners;

    private KKBoxManager() {
        this.session = KKBoxSession.getInstance();
        this.listeners = new ArrayList<>();
        this.listeners.add(CreativeArtSize.getInstance());
    }

    /**
     * Returns an instance of {@link KKBoxManager}.
     * @return An instance of {@link KKBoxManager}.
     */
    public static KKBoxManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Helper method to initialize a KKBox session when the KKBox service is started.
     * @param context The current context.
     */
    public void initialize(Context context) {
        this.session.start(context);
    }

    /**
     * Passes the KKBox delegate to the player of the current zone.
     * @param zoneLayout    The zone given by the caller.
     */
    public void reportPlayerState(ZoneLayout zoneLayout) {
        this.session.reportError(zoneLayout);
    }

    /**
     * Attempts to log a user into the KKBox session.
     * @param username                  The username associated with the user's KKBox account.
     * @param password                  The password associated with the user's KKBox account.
     * @return A {@link KKBoxMembership} object.
     * @throws KKBoxException           If login fails.
     */
    public KKBoxMembership login(String username, String password) throws KKBoxException {
        return this.session.login(username, password);
    }

    /**
     * Returns a {@link CategoryResultSet} containing a list of {@link Category2} objects.
     * @return A {@link CategoryResultSet} object.
     * @throws KKBoxException       If retrieving the list of {@link Category2} objects fails.
     */
    public CategoryResultSet getCategories() throws KKBoxException {
        return this.session.getCategories();
    }

    /**
     * Returns a {@link ChannelResultSet} which contains a list of {@link Channel} objects associated with a {@link Category2}.
     * This should not be confused with a user's favorited {@link Channel} objects.
     * @param category              The {@link Category2} object for which all associated {@link Channel} objects should be returned.
     * @return A {@link ChannelResultSet} object.
     */
    public ChannelResultSet getChannelsByCategory(Category2 category) {
        return this.session.getChannelsByCategory(category);
    }

    /**
     * Loads the channel or the song with the given ID for playback.
     * @param id                    Can be either the ID of the channel or the ID of the song.
     * @param playMode              Specifies whether a channel or a single song is played.
     * @param zoneLayout                  The media controller to which media should be loaded.
     * @throws KKBoxException       If loading the channel or song fails.
     */
    public void play(String id, PlaybackMode playMode, ZoneLayout zoneLayout) throws KKBoxException {
        this.session.play(id, playMode, zoneLayout);
    }

    /**
     * Returns a {@link KkboxResultSet} object which contains a list of {@link KkboxTrack}s that play in the specified KKBox
     * channel.
     * @param channelName               The channel for which a list of associated songs is returned.
     * @return A {@link KkboxResultSet} object which contains a list of {@link KkboxTrack} objects.
     * @throws KKBoxException           If retrieving the channel list fails.
     */
    public KkboxResultSet getSongList(String channelName) throws KKBoxException {
        return this.session.getSongList(channelName);
    }

    /**
     * Sets the current KKBox channel.
     * @param channel               The {@link Channel} object to which the current channel is set.
     */
    public void setChannel(Channel channel) {
        this.session.setChannel(channel);
    }

    /**
     * Returns true if the user has a currently valid session, false otherwise.
     * @return True of the user has a valid session, false otherwise.
     */
    public boolean hasSessionToken() {
        return this.session.hasSessionToken();
    }

    /**
     * A list of songs that may be enqueued.
     * @param songs                 An array of {@link KkboxTrack} objects that are queued for playback.
     */
    public void setSongs(KkboxTrack[] songs) {
        this.session.setSongs(songs);
    }

    /**
     * The index of the current song.
     * @param index                 The index of the current song.
     */
    public void setSongIndex(int index) {
        this.session.setSongIndex(index);
    }

    /**
     * Returns a {@link KkboxTrack} object which represents the current song. May be null.
     * @return Returns a {@link KkboxTrack} if a song is queued for playback, null otherwise.
     */
    public KkboxTrack getCurrentSong() {
        return this.session.getCurrentSong();
    }

    /**
     * Returns a {@link Channel} object which represents the current KKBox channel. May be null.
     * @return The current {@link Channel} object.
     */
    public Channel getCurrentChannel() {
        return this.session.getChannel();
    }

    /**
     * Returns the current play mode.
     * @return The current {@link PlaybackMode}.
     */
    public PlaybackMode getPlayMode() {
        return this.session.getPlayModeValue();
    }

    /**
     * Returns a {@link DmcaInfo} object which contains the channels of the KKBox play list.
     * @return A {@link DmcaInfo} object.
     */
    public DmcaInfo getPlayList() throws KKBoxException {
        return this.session.getPlayList();
    }

    /**
     * Adds a {@link Channel} object to a user's favorites list.
     * @param channel               The {@link Channel} object to add to a users's list of favorited channels.
     * @return True if the provided {@link Channel} is successfully added to the favorites list, false otherwise.
     */
    public boolean addFavorite(Channel channel) {
        return this.session.addFavorite(channel);
    }

    /**
     * Returns a {@link AppServices} object which represents a user's favorited {@link Channel} objects.
     * @return A {@link AppServices} object.
     */
    public AppServices getFavorites() {
        return this.session.getFavorites();
    }

    /**
     * Removes a {@link Channel} from the user's list of favorited channels.
     * @param channel               The {@link Channel} object that should be removed.
     * @return True if the provided {@link Channel} is successfully removed from the favorites list, false otherwise.
     */
    public boolean removeFavorite(Channel channel) {
        return this.session.removeFavorite(channel);
    }

    /**
     * Returns true if a {@link Channel} is a user's favorites list, false otherwise.
     * @param channel               The {@link Channel} object that should be searched for.
     * @return True if the provided {@link Channel} is in the user's favorites list, false otherwise.
     */
    public boolean isFavorite(Channel channel) {
        return this.session.isFavorite(channel);
    }

    /**
     * Logs a user out of their KKBox account, remove their session token, and stop any currently playing media.
     * @return True if the user's logged is successfully logged out, false otherwise.
     */
    public boolean logout() {
        return this.session.logout();
    }

    /**
     * Returns the user ID associated with the user's KKBox account.
     * @return The user ID associated with the user's KKBox account.
     */
    public String getAccountId() {
        return this.session.getAccountId();
    }

    /**
     * Returns the authorization key for the user's KKBox account.
     * @return The authorization key for the user's KKBox account.
     */
    public String getAuthKey() {
        return this.session.getAuthKey();
    }

    /**
     * Returns the authorization token for the user's KKBox account.
     * @return The authorization token for the user's KKBox account.
     */
    public String getAuthToken() {
        return this.session.getAuthToken();
    }

    /**
     * Returns the region of the user's KKBox account.
     * @return The region of the user's KKBox account.
     */
    public String getRegion() {
        return this.session.getRegion();
    }

    /**
     * Returns a HashMap containing the saved username and password, or null if none are saved.
     * @return A HashMap containing the username and password associated with the user's KKBox account.
     */
    public HashMap<String, String> getSavedCredentials() {
        return this.session.getSavedCredentials();
    }

    /**
     * Sets the session ID.
     * @param sessionId             The ID of the current session.
     */
    public void setSessionId(String sessionId) {
        this.session.setSessionId(sessionId);
    }

    /**
     * Returns the session ID.
     * @return The session ID.
     */
    public String getSessionId() {
        return session.getSessionId();
    }

    /**
     * Returns the list of service listeners held by the manager.
     * @return The list of service listeners.
     */
    public List<com.solrovia.playfi.sdk.player.Channel> getCapabilities() {
        return this.listeners;
    }

    private static class SingletonHolder {
        private static final KKBoxManager instance = new KKBoxManager();
    }
}

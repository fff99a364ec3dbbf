/*
 * Gives callers one process-wide access point and passes most calls straight to a single
 * PandoraManager obtained at construction: startup, sign-in and sign-out, station search and
 * playback, ratings, bookmarks and playback state. The advertisement check is the only logic of
 * its own. It also keeps a list of channels that starts with the PlayFiLogger instance. No order
 * between calls is enforced here; each method passes its arguments, its result and any
 * ApiException through unchanged.
 */
package com.solrovia.playfi.sdk.config;

import android.content.Context;

import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;

import java.util.ArrayList;
import java.util.List;

public class ControllerManager {

    /**
     * Shared, mutable channel list that getPlayers hands out as-is; it starts with the one element
     * added in the constructor. ArrayList is not synchronized, so callers that change it from
     * several threads need their own locking.
     */
    private final List<Channel> players = new ArrayList<>();

    /**
     * Every forwarded call goes through this manager, fixed for the life of the singleton, so all
     * callers reach the same instance.
     */
    private final PandoraManager controller;

    /**
     * Private so the holder below is the only creator; the manager is fetched and the logger
     * channel registered before any caller can see this object.
     */
    private ControllerManager() {
        controller = PandoraManager.getInstance();
        players.add(PlayFiLogger.getInstance());
    }

    /**
     * The holder class is initialized, and the constructor run, on the first call only; the JVM's
     * class-initialization locking makes that happen once even when several threads call this at
     * the same time.
     */
    public static ControllerManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final ControllerManager INSTANCE = new ControllerManager();
    }

    /**
     * Returns the manager's start result for the context; nothing is recorded here, so calling it
     * again simply calls start again.
     */
    public boolean initialize(final Context context) {
        return controller.start(context);
    }

    /** Configures the partner from the zone's primary speaker (after the phone-state permission). */
    public boolean prepare() {
        return controller.configureFromDevice();
    }

    public boolean isReady() {
        return controller.isPandoraReachable();
    }

    public boolean hasActiveSession() {
        return controller.isAssociated();
    }

    public void setAssociated(boolean associated) {
        controller.setAssociated(associated);
    }

    public void signInWithDeviceId() throws ApiException {
        controller.signInWithDeviceId();
    }

    public void login(final String login, final String serial) throws ApiException {
        controller.signIn(login, serial);
    }

    public void signOut() throws ApiException {
        controller.signOut();
    }

    public String getToken() {
        return controller.getAuthToken();
    }

    /**
     * Returns whatever the manager's fetchPartnerToken call yields, or propagates its
     * ApiException; nothing is cached here.
     */
    public String getAccountId() throws ApiException {
        return controller.fetchPartnerToken();
    }

    /**
     * Returns the manager's getSecondaryToken value unchanged.
     */
    public String getServerAddress() {
        return controller.getSecondaryToken();
    }

    public StationListResult searchStations(final String pattern, final int idShowCreateStation) throws ApiException {
        return controller.searchStations(pattern, idShowCreateStation);
    }

    public PlayerError playFromStation(final PandoraPlaylist playlist, final ZoneLayout zone) throws ApiException {
        return controller.playFromStation(playlist, zone);
    }

    public void deleteStation(final PandoraPlaylist playlist) throws ApiException {
         controller.deleteStation(playlist);
    }

    public void renameStation(final PandoraPlaylist playlist, final String newName) throws ApiException {
        controller.renameStation(playlist, newName);
    }

    public void addSeed(final String token, final String trackId) throws ApiException {
        controller.addSeed(token, trackId);
    }

    public PandoraRating getRating() {
        return controller.getRating();
    }

    public void rateCurrentTrack(final PandoraRating rating) throws ApiException {
        controller.rateCurrentTrack(rating);
    }

    /**
     * A missing current track counts as no advertisement; otherwise the track's own flag decides.
     */
    public boolean isAdvertisementPlaying() {
        final PandoraTrack track = controller.getCurrentTrack();
        return track != null && track.isAdvertisement();
    }

    public StationListResult getStationsForSearch(final String query, boolean extendedSearch, final String byLabel) throws ApiException {
        return controller.getStationsForSearch(query, extendedSearch, byLabel);
    }

    public SortOrder getSortOrder() {
        return controller.getSortOrder();
    }

    public void setSortOrder(final SortOrder sortOrder) {
        controller.setSortOrder(sortOrder);
    }

    public void sendPasswordEmail(final String email) throws ApiException {
        controller.sendPasswordEmail(email);
    }

    public void bookmarkTrack() throws ApiException {
        controller.bookmarkTrack();
    }

    public ZoneLayout getCurrentZone() {
        return controller.getPlaybackDevice();
    }

    public StationListResult fetchStations() throws ApiException {
        return controller.fetchStations();
    }

    public StationListResult getCategoryStations(final String name) {
        return controller.getCategoryStations(name);
    }

    public CategoryResultSet fetchCategories() throws ApiException {
        return controller.fetchCategories();
    }

    public PandoraTrack getCurrentTrack() {
        return controller.getCurrentTrack();
    }

    public PandoraPlaylist getCurrentStation() {
        return controller.getCurrentStation();
    }

    public String getStationId() {
        return controller.getStationId();
    }

    public void stopPlayback() {
        controller.stopPlayback();
    }

    public long getElapsedTime() {
        return controller.getPlaybackPosition();
    }

    public void releaseHttpClient() {
        controller.releaseHttpClient();
    }

    public boolean updatePartnerLocale() {
        return controller.updatePartnerLocale();
    }

    public long getDuration() {
        return controller.getDuration();
    }

    /**
     * Reads the manager's enabled flag, which setMuted below writes, so the pair maps onto that
     * one flag in both directions.
     */
    public boolean isMuted() {
        return controller.isEnabled();
    }

    public void setMuted(boolean mute) {
        controller.setEnabled(mute);
    }

    /**
     * Returns the live list itself rather than a copy, so an addition or removal by one caller
     * changes what every other caller sees.
     */
    public List<Channel> getPlayers() {
        return players;
    }

    public void setStatusListener(final PandoraListener statusListener) {
        controller.setListener(statusListener);
    }

    /**
     * Goes through the manager's playStation and declares no checked exception, unlike
     * playFromStation above, which calls the manager's playFromStation and may throw ApiException.
     */
    public PlayerError startPlayback(PandoraPlaylist playlist, ZoneLayout zone) {
        return controller.playStation(playlist, zone);
    }

    /**
     * Delegates to the manager's pausePlayback.
     */
    public void flush() {
        controller.pausePlayback();
    }

    /**
     * Passes release on to the manager; this singleton and its players list stay in place, so
     * later calls still reach the same manager object.
     */
    public void release() {
        controller.release();
    }
}

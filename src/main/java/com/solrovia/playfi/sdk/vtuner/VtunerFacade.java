/*
 * Public vTuner surface: a lazily created singleton whose methods each delegate one to one to the
 * VtunerManager singleton. It adds no state beyond a fixed list of three player capability
 * objects. Every call therefore acts on the manager's shared state, such as the current station,
 * podcast and episode it returns.
 */
package com.solrovia.playfi.sdk.vtuner;

import android.content.Context;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerTypes;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The VtunerFacade is the public facing API for Vtuner operations
 */
public class VtunerFacade {

    private VtunerManager api;
    /**
     * Filled once in the constructor and not changed elsewhere in this class.
     */
    private List<com.solrovia.playfi.sdk.player.Channel> players = new ArrayList<>();

    private VtunerFacade() {
        api = VtunerManager.getInstance();

        // getCapabilities reports the players in this order: ChannelMetadata, PodcastPlayer, then
        // Channel, each taken from its class's getInstance.
        players.add(ChannelMetadata.getInstance());
        players.add(PodcastPlayer.getInstance());
        players.add(Channel.getInstance());
    }

	public static VtunerFacade getInstance() {
		return VtunerFacade.InstanceHolder.instance;
	}

    public void setAccount(SpeakerEnums.ZoneLayout layout) {
		// Passed straight to attachListener; nothing is kept on the facade.
		api.attachListener(layout);
    }

    public boolean initialize(Context context, int height) {
        // Returns the manager's own success flag for this context and height.
        return api.initialize(context, height);
    }

    public List<Object> getCategories() throws VtunerException {
        return api.loadTopLevelItems();
    }

    public List<Object> getCategoryList(String category, boolean ad) throws VtunerException {
        return api.loadSearchResults(category, ad);
    }

    public List<Object> getSearchResults(String category, boolean ad) throws VtunerException {
        return api.loadDirectorySearchResults(category, ad);
    }

    public List<Object> getItems(BrowseRequest channel) throws VtunerException {
        // Always calls the manager with false as its second argument.
        return api.loadDirectoryItems(channel, false);
    }

    public List<Object> getItems(Podcast podcastInfo) throws VtunerException {
        return api.loadPodcastItems(podcastInfo);
    }

    public List<Object> getItems(Playlist2 podcast) throws VtunerException {
		return api.loadSearchItems(podcast);
    }

    public String getStreamUrl(Track2 stationInfo) throws VtunerException {
        return api.addStationFavorite(stationInfo);
    }

    public String getPlayUrl(Track2 stationInfo) throws VtunerException {
        return api.removeStationFavorite(stationInfo);
    }

    public String getPlayUrlFor(Podcast session) throws VtunerException {
        return api.addPodcastFavorite(session);
    }

    public String getStreamUrlFor(Podcast category) throws VtunerException {
        return api.removePodcastFavorite(category);
    }

    public boolean isValid(Track2 item) {
        return api.isStationFavorite(item);
    }

    public boolean isPlayable(Podcast category) {
        return api.isPodcastFavorite(category);
    }

    public Podcast resolve(Podcast podcast) throws VtunerException {
		return api.fetchPodcastDetails(podcast);
    }

    public Track2 resolveItem(Track2 station) throws VtunerException {
		return api.fetchStationDetails(station);
    }

    public Track2 getCurrentItem() {
        return api.getCurrentStation();
    }

    public Podcast getCurrentCategory(){
		return api.getCurrentPodcast();
    }

    public PodcastInfo getCurrentSession(){
        return api.getCurrentEpisode();
    }

    public Profile getCurrentProfile() {
		return api.getCurrentCategory();
    }

    public boolean isSessionValid(PodcastInfo session){
		return api.isEpisodeAlreadyPlayed(session);
    }

    /**
     * Synchronized on the facade, so the two play calls never run at the same time through this
     * instance.
     */
    public synchronized PlayerTypes.PlayerError getPlaybackInfo(Track2 stationInfo, SpeakerEnums.ZoneLayout zoneScheme) {
		return api.playStationUrl(stationInfo, zoneScheme);
    }

    public synchronized PlayerTypes.PlayerError getPlaybackInfoFor(Podcast category, PodcastInfo session, SpeakerEnums.ZoneLayout zoneScheme) {
		return api.playPodcastEpisode(category, session, zoneScheme);
    }

    public boolean isLoggedIn() {
        return api.isAutomatedTestEnabled();
    }

    /** Throws FileNotFoundException when the test station list can't be opened. */
    public boolean registerCallback(Callback callback) throws FileNotFoundException {
        return api.startAutomatedTest(callback);
    }

    public void persistSettings(SpeakerEnums.ZoneLayout zoneScheme) throws IOException {
		api.runNextTestStation(zoneScheme);
    }

    public void reset() {
        // Forwards to clearPendingUrls; no facade state is reset.
        api.clearPendingUrls();
    }

    public void setProvider(VtunerListener provider) {
		api.setListener(provider);
    }

    public List<com.solrovia.playfi.sdk.player.Channel> getCapabilities() {
        // Returns the field itself, not a copy, so a caller that modifies it changes what every
        // later caller sees.
        return players;
    }

    public void release() {
        api.reportAccountHash();
    }

    public boolean isConnected() {
        return api.handlePodcastSeekState();
    }

	/**
	 * Holder idiom: the JVM creates the instance on the first getInstance call, and class
	 * initialization makes sure it is created once even under concurrent first calls.
	 */
	private static class InstanceHolder {
		private static final VtunerFacade instance = new VtunerFacade();
	}
}

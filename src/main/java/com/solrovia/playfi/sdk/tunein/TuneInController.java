/*
 * Hands each public call to the manager held in service, usually under a different method name:
 * initialize runs sendReport, getNowPlayingCurrent returns the podcast now-playing data, refresh
 * runs cacheGuide and removeItem returns isCached, so read the manager call in each body rather
 * than the controller's name. The controller and its provider list are each created once and
 * shared by every caller.
 */
package com.solrovia.playfi.sdk.tunein;

import android.content.Context;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import java.util.ArrayList;
import java.util.List;

/**
 * Entry point for the TuneIn service; delegates its calls to TuneInManager.
 *
 * @see TuneInManager for implementation logic
 */
public class TuneInController {

    /**
     * Resolved once when the controller is constructed, so every call goes to the same manager
     * instance.
     */
    private final TuneInManager service = TuneInManager.getInstance();
    private final List<Channel> players;

    /**
     * The station provider is added before the podcast provider, and getCapabilities keeps that order.
     */
    private TuneInController() {
        players = new ArrayList<>();
        players.add(TuneInStationProvider.getInstance());
        players.add(TuneInPodcastProvider.getInstance());
    }

    public static TuneInController getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The JVM initializes this holder class only on the first getInstance call, and class
     * initialization runs once, so concurrent first callers all receive the same controller.
     */
    private static class InstanceHolder {
        private static final TuneInController INSTANCE = new TuneInController();
    }

    public void notifyDevice(ZoneLayout zone) {
        service.notifyDevice(zone);
    }

    public void setContext(Context context) {
        service.init(context);
    }

    public void initialize(String key, String serial, String deviceId, String userAgent) {
        service.sendReport(key, serial, deviceId, userAgent);
    }

    public NowPlayingDataSet getNowPlaying() {
        return service.getStationNowPlaying();
    }

    public NowPlayingDataSet getNowPlayingCurrent() {
        return service.getPodcastNowPlaying();
    }

    public SearchDataSet search(String words, boolean podcastSearch) throws TuneInException {
        return service.fetchSearch(words, podcastSearch);
    }

    public CommonDataSet browse(String target, TuneInConstants.SectionType section) throws TuneInException {
        return service.fetchCommon(target, section);
    }

    /**
     * The lock is this controller, and no other method takes it, so it orders play calls only
     * against each other.
     */
    public synchronized PlayerError play(List<Child> list, int position, ZoneLayout zone) throws TuneInException {
        return service.playList(list, position, zone);
    }

    public RecentDataSet getRecents() {
        return service.getCachedStation();
    }

    public long getItemId(Child model) {
        return service.cacheChild(model);
    }

    public void refresh(String guideId) {
        service.cacheGuide(guideId);
    }

    public boolean removeItem(String guideId) {
        return service.isCached(guideId);
    }

    public BrowseDataSet getBrowseData() {
        return service.buildBrowseGroups();
    }

    public Child getCurrentChild() {
        return service.getCurrentChild();
    }

    /**
     * Returns the controller's own ArrayList, not a copy, so a caller that adds or removes
     * providers changes what every later caller sees.
     */
    public List<Channel> getCapabilities() {
        return players;
    }

    public void setPlaybackListener(TuneInCallback listener) {
        service.setListener(listener);
    }

    public boolean isReady() {
        return service.shouldResumePodcast();
    }
}

/*
 * Public facade over the SiriusXM manager for login and session state, channel guides, favorites,
 * show browsing, search and playback. Most methods forward to the object returned by
 * SiriusXmManager.getInstance(), the same call SiriusXmPlayer makes. The rest build
 * ActivityTracker and EpisodeResultSet values here from the manager's channel cache and guide.
 * getChannels copies the cached list but not the channel objects, so the image and source that
 * matchChannels sets land on the cached channels themselves.
 */
package com.solrovia.playfi.sdk.siriusxm;

import android.content.Context;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class is the wrapper for all SiriusXM API calls.
 * */
public class SiriusXmService {

    /**
     * Filled only by the constructor, with the SiriusXmLiveChannels and SiriusXmShowChannels
     * instances; getPlayersList returns this list object itself.
     */
    private List<Channel> players = new ArrayList<>();

    private SiriusXmManager core;
    private SiriusXmService() {
        core = SiriusXmManager.getInstance();
        players.add(SiriusXmLiveChannels.getInstance());
        players.add(SiriusXmShowChannels.getInstance());
    }

    public static SiriusXmService getInstance() {
        return SiriusXmServiceHolder.INSTANCE;
    }

    private static class SiriusXmServiceHolder {
        private static final SiriusXmService INSTANCE = new SiriusXmService();
    }

    /**
     * SiriusXmException from the manager propagates to the caller unchanged.
     */
    public boolean login(Context context, boolean restore)throws SiriusXmException{
        return core.login(context, restore);
    }



    public void setDevice(SpeakerEnums.ZoneLayout id) {
        core.invokeZone(id);
    }

    /**
     * Same manager check that SiriusXmPlayer.isPlayable uses, without that method's error
     * reporting.
     */
    public boolean isSessionActive(){
        return core.connectPairedDevice();
    }

    public boolean isConnected(){
        return core.isInitialized();
    }

    public SpeakerEnums.ZoneLayout getCurrentDevice(){
        return core.getZone();
    }



    /**Gets the current guide being used.
     * @return ChannelCategoryResultSet
     * */
    public ChannelCategoryResultSet getCurrentGuide(){
        // getAllContent reads its categories through this method.
        return core.loadChannelGroups();
    }

    /**User login with provided credentials.
     * */
    public boolean authenticate(String username, String password, boolean save, LoginCallback listener)throws SiriusXmException{
        return core.authenticate(username, password, save, listener);
    }

    /**Refreshes the session.
     * */
    public boolean refreshSession()throws SiriusXmException{
        return core.resetSession(true, true);
    }

    /**Returns true if authorized
     * */
    public boolean isAuthorized(){
        return core.hasActiveSession();
    }

    /**Get the logged in user's user id.
     * */
    public String getAccountId(){
        return core.getApiKey();
    }

    /**Get the logged in user's session token.
     * */
    public String getSessionToken(){
        return core.getApiSecret();
    }

    /**Get the logged in user's region
     * */
    public String getRegion(){
        return core.getUserName();
    }

    public ActivityTracker getContent(Channel2 guide){
        // Built by the manager, unlike getFilteredContent below, which matches channels locally.
        return core.buildLineup(guide);
    }

    /**Returns the loaded channels that belong to the given guide.
     * */
    public ActivityTracker getFilteredContent(Channel2 guide){
        // Returned without content when guide is null or no channels are cached.
        ActivityTracker card = new ActivityTracker();

        // Used only to check that a cache exists; matchChannels fetches its own copy.
        List<SiriusXmChannel>  loadedEntries = getChannels();

        if (guide != null && loadedEntries != null) {
            List<SiriusXmChannel> results = this.matchChannels(guide);
            SiriusXmChannel[] objects = results.toArray(new SiriusXmChannel[results.size()]);
            card.setContent(objects);
            return card;

        }
        return card;
    }

    /**Returns the loaded channels of all guide categories except the first one.
     * */
    public ActivityTracker getAllContent(){

        ActivityTracker card = new ActivityTracker();
        List<SiriusXmChannel> list = new ArrayList<SiriusXmChannel>();
        List<SiriusXmChannel> loadedEntries = getChannels();
        if (loadedEntries != null) {
            ChannelCategoryResultSet response = this.getCurrentGuide();
            // Stays 0 when the guide has no categories, so the loop is skipped and an empty array
            // is set.
            int counter = 0;
            if (response.getCategories() != null) {
                counter = response.getCategories().length;
            }

            // Starts at 1, so the first category is left out; with four categories, indices 1 to 3
            // are matched.
            for (int i = 1; i < counter; i++) {
                if (response.getCategories()[i] != null) {

                    ChannelCategory category_1 = response.getCategories()[i];
                    for (int j = 0; j < category_1.getItems().size(); j++) {
                        // A channel listed under several categories is added once per listing, so
                        // the result can hold duplicates.
                        list.addAll(this.matchChannels(category_1.getItems().get(j)));
                    }
                }
            }
            SiriusXmChannel[] objects = list.toArray(new SiriusXmChannel[list.size()]);
            card.setContent(objects);

        }
        return card;

    }

    /**
     * Compares every guide entry with every cached channel by id, ignoring case. It collects the
     * cached channel objects that match, after setting their image and source.
     */
    private List<SiriusXmChannel> matchChannels(Channel2 guide) {

        List<SiriusXmChannel> channels = this.getChannels();
        List<SiriusXmChannel> matchedChannels = new ArrayList<SiriusXmChannel>();

        if (channels != null && guide != null) {
            for (ChannelEntry item : guide.getEntries()) {
                for (int i = 0; i < channels.size(); i++) {
                    SiriusXmChannel stationChannel = channels.get(i);
                    // There is no break after a match, so duplicate ids among the channels each
                    // produce an entry.
                    if (item.getId().equalsIgnoreCase(stationChannel.getId())) {

                        // Prefer the third logo when there is one, else the first
                        if (item.getLogos() != null && item.getLogos().size() > 2) {
                            // Three or more logos, for example four, take index 2.
                            stationChannel.setImageUrl(item.getLogos().get(2).getUrl());
                        } else {
                            // One or two logos land here and take index 0; a matching entry with
                            // null or empty logos throws from get(0).
                            stationChannel.setImageUrl(item.getLogos().get(0).getUrl());
                        }

                        // A channel matched by several guides keeps the last one, so in
                        // getAllContent the later category wins.
                        stationChannel.setSource(guide);

                        matchedChannels.add(stationChannel);
                    }
                }
            }
        }


        return matchedChannels;
    }





    public Object getMetadata() {
        return core.getCurrentObject();
    }


    public int getQueueCount() {
        return core.getLiveOffset();
    }

    public HashMap<String, String> getHeaders(){
        // Returns the manager's credential map as given; no copy is made here.
        return core.getCredentials();
    }

    public ActivityTracker getFavoriteChannels()throws SiriusXmException{

        return core.fetchFavoriteLineup();
    }

    /** Gets channel content for the given channels.
     * */
    public ActivityTracker getContentByIds(com.solrovia.playfi.sdk.siriusxm.Channel[] ids) {
        // The fully qualified type is the siriusxm package's Channel, not the player Channel
        // imported at the top.
        return core.filterLineup(ids);
    }

    public EpisodeResultSet getFavoriteShows() {
        return core.getLibrary();
    }

    /**Add SiriusXm channel as favorite.
     */
    public boolean setFavorite(Object channel)throws SiriusXmException{
        // setFavorite can throw SiriusXmException; removeFavorite and isFavorite declare none.
        return core.addToCollection(channel);
    }


    /**Remove SiriusXm channel as favorite.
     * */
    public boolean removeFavorite(Object channel){
        return core.removeFromCollection(channel);
    }

    /**Search whether SiriusXm channel as favorite.
     * @return boolean
     * */
    public boolean isFavorite(Object channel){
        return core.isSaved(channel);
    }

    /**Returns the results for SiriusXm browse listing.
     * Featured shows collect the episodes that are not now playing, other types the ones that are.
     * @return Result Set
     * */
    public EpisodeResultSet getBrowseResults(ApiConstants.ShowQueryType type, int offset,  int limit) throws SiriusXmException {
        // Example: for FEATURED_SHOW, a show with three episodes of which only the first is now
        // playing contributes the other two; any other type contributes just the first.
        EpisodeResultSet all = new EpisodeResultSet();

        List<ShowCategory> resultsList = core.getShowCategories(offset, limit);
        List<SiriusXmEpisode> episodeList = new ArrayList<>();
        List<Show> showList = new ArrayList<>();
        if (resultsList != null) {
            ShowCategory[] array = new ShowCategory[resultsList.size()];
            array = resultsList.toArray(array);
            all.setCategories(array);
            for (ShowCategory category : all.getCategories()) {
                List<Show> shows = category.getShows();
                for (Show show : shows) {
                    List<SiriusXmEpisode> episodes = show.getEpisodes();
                    for (SiriusXmEpisode episode : episodes) {
                        if (type == ApiConstants.ShowQueryType.FEATURED_SHOW) {
                            if (!episode.getNowPlaying()) {
                                episodeList.add(episode);
                            }
                        } else {

                            if (episode.getNowPlaying()) {
                                episodeList.add(episode);
                            }
                        }
                    }
                    // Every show is kept, whether or not any of its episodes passed the filter.
                    showList.add(show);
                }
            }
        }
        // Set even when the manager returned null, so callers get empty lists while categories
        // stay unset.
        all.setEpisodes(episodeList);
        all.setShows(showList);

        return all;
    }

    /**Register listener to receive browse updates.
     * */
    public void setBrowseListener(BrowseListener listener)
    {
        core.setCategoryListener(listener);
    }


    /**Register listener to receive now playing updates.
     * */
    public void setPlayerListener(PlayerListener listener)
    {
        core.setShowListener(listener);
    }

    public void clearHistory(){
        core.clearCategoryListener();
    }

    public void resetCache() {
        core.clearShowListener();
    }

    public ResultSet getNowPlaying(){
        return core.getShelfResults();
    }

    /**Gets channel information.
     * */
    public ResultSet getChannelInfo() throws SiriusXmException {
        return core.getCategoryResults();
    }


    /**
     * Get current search result set.
     * @return Result Set
     */
    public ResultSet getSearchResults() throws SiriusXmException{
        return  core.getShowResults();
    }

    /**
     * Search channels
     * @param query - the search string query
     * @return Result Set
     */
    public ResultSet searchChannels(String query, int offset, int limit) throws SiriusXmException{
        return  core.getShowsInCategory(query, offset, limit);
    }


    public ResultSet getChannelDetails(String channelId){
        return  core.getCachedShows(channelId);
    }


    /**Plays the channel.
     * */
    public PlayerTypes.PlayerError playChannel(SiriusXmChannel item, SpeakerEnums.ZoneLayout index) throws SiriusXmException {
        // The cast throws ClassCastException when item is a SiriusXmChannel that is not the
        // siriusxm package's Channel.
        return core.playChannel((com.solrovia.playfi.sdk.siriusxm.Channel) item, index);
    }

    /**Plays the episode.
     * */
    public PlayerTypes.PlayerError playEpisode(SiriusXmEpisode episode, SpeakerEnums.ZoneLayout index) throws SiriusXmException {
        return core.playEpisode(episode, index);
    }



    public List<SiriusXmChannel> getChannels(){
        List<com.solrovia.playfi.sdk.siriusxm.Channel> channels = core.getChannelsCache();
        // A null cache stays null. Otherwise a new list holds the same channel objects, so edits
        // to the list do not reach the cache but edits to a channel do.
        return (channels == null) ? null : new ArrayList<SiriusXmChannel>(channels);
    }

    public ApiConstants.StreamType getPlaybackMode() {
        return core.getStreamType();
    }

    public void setPlaybackMode(ApiConstants.StreamType type){
        core.setStreamType(type);
    }

    public String getLastTitle() {
        return core.getLastTitle();
    }

    public String getLastArtist(){
        return core.getLastArtist();
    }

    public PlayerTypes.PlayerError refreshNowPlaying()throws SiriusXmException{
        return core.playCurrent();
    }

    public long getElapsedTime(){
        return core.getElapsedTime();
    }

    public void clearState() {
        core.resetPlayer();
    }

    public boolean isBusy() {
        return core.isBusy();
    }

    public void setMuted(boolean flag) {
        core.setBusy(flag);
    }

    public ApiConstants.PlayedStatus getChannelByName(String name) {
        return core.getPlayedStatus(name);
    }

    public boolean isSeekable() {
        return core.isAuthorizedSession();
    }

    public ApiConstants.HeaderKey getStreamQuality() {
        return core.getConfigType();
    }

    public void setStreamQuality(ApiConstants.HeaderKey quality){
        core.setConfigType(quality);
    }

    public String getArtworkUrl(String image) {
        return core.getUrlFor(image);
    }

    public int getBufferSize() {
        return core.getPreviousElapsed();
    }

    public String getCurrentChannelName() {
        return core.getRegionCode();
    }

    public boolean isAdPlaying() {
        return core.isDeviceRegistered();
    }

    public long getDuration() {
        // Takes no zone, unlike SiriusXmPlayer.getDuration, and reads core.getTokenExpiry.
        return core.getTokenExpiry();
    }

    public String getSupportPhone() {
        return core.getSupportPhone();
    }

    public boolean isLive() {
        return core.isLiveSource();
    }

    public List<Channel> getPlayersList() {
        return players;
    }

    /**
     * Makes the same manager call as SiriusXmPlayer.initialize.
     */
    public void skipForward() {
        core.releaseResources();
    }

    /**
     * Cached counterpart of getNowPlaying, which calls core.getShelfResults; getFavorites likewise
     * pairs with getSearchResults.
     */
    public ResultSet getRecentlyPlayed() {
        return core.getCachedShelfResults();
    }

    public ResultSet getFavorites() {
        return core.getCachedShowResults();
    }
}

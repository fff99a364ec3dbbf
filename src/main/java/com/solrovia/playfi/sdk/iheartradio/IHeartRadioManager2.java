/*
 * Wraps one shared iHeartRadio playback manager and a local database behind a single lazily
 * created instance, and passes most calls straight to the manager. Genre, state, city and
 * live-station lists are fetched from the network until a preference flag records the fetch,
 * stored in the database, and then read from the database. The two login methods also fetch the
 * account's subscription and keep its entitlements for hasRequiredSubscription. reportEntry has to
 * run first, because it stores the Context that the preference store and the database use. A fixed
 * list of channel sources is built at construction and returned by getCapabilities.
 */
package com.solrovia.playfi.sdk.iheartradio;

import android.content.Context;

import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton facade over the iHeartRadio playback manager and its local station cache.
 */
public class IHeartRadioManager2 {

    /**
     * The JVM initializes this holder, and so builds the instance, only on the first getInstance
     * call, and class initialization runs once even when several threads call at the same time.
     */
    private static class InstanceHolder {
        private static IHeartRadioManager2 instance = new IHeartRadioManager2();
    }

    public static IHeartRadioManager2 getInstance() {
        return IHeartRadioManager2.InstanceHolder.instance;
    }

    /**
     * Each lock serializes the network fill of one cached list: genres, states, cities and
     * stations, in that order.
     */
    private Object genresLock = new Object();
    private Object statesLock = new Object();
    private Object citiesLock = new Object();
    private Object stationsLock = new Object();

    /**
     * Opened lazily by getCache and closed and nulled by clearCache, so reach it through getCache
     * rather than directly.
     */
    private IHeartRadioDatabase cache;
    /**
     * Set only by a login whose subscription lookup returns entitlements. It stays null before
     * that, which makes hasRequiredSubscription false, and a later failed login leaves the earlier
     * value in place.
     */
    private String[] entitlements;
    private IHeartRadioPlaybackManager api;
    /**
     * Order is fixed at construction, and getCapabilities hands out this same list object.
     */
    private List<Channel> playbackHandlers = new ArrayList<>();
    /**
     * Stored by reportEntry and used by getCache, login, loginWithToken and clearCache, so it is
     * null until reportEntry has run.
     */
    private Context context;

    /**
     * Private so that only the holder creates the instance; it takes the shared playback manager
     * and registers the custom radio, custom talk, live radio and playlist sources.
     */
    private IHeartRadioManager2() {
        super();
        api = IHeartRadioPlaybackManager.getInstance();
        playbackHandlers.add(CustomRadioPlayerSource.getInstance());
        playbackHandlers.add(CustomTalkPlayerSource.getInstance());
        playbackHandlers.add(LiveRadioSource.getInstance());
        playbackHandlers.add(PlaylistSource.getInstance());
    }

    /**
     * Besides reporting the app and device to the manager, this records the Context that the
     * database and the preference store need, so call it before any cached or login method.
     */
    public void reportEntry(Context context, String version, String brand, String model, String partnerId) {
        this.context = context;
        api.reportEntry(context, version, brand, model, partnerId);
    }

    public void reportZone(SpeakerEnums.ZoneLayout zoneLayout) {
        api.reportZone(zoneLayout);
    }

    /**
     * Each step runs only if the one before it succeeded: password login, then the profile fetch,
     * then the profile email is saved under "iheartradio_oauthuuid" and passed twice to the
     * subscription lookup. A null subscriptionId or subscriptionENV is sent as an empty string.
     * The Login is returned whatever the later steps did, so it does not tell the caller whether
     * the entitlements were refreshed.
     */
    public Login login(String userName, String password, String subscriptionId, String subscriptionENV) {
        Login login = api.login(userName, password);
        if(login != null && login.getErrors()==null) {
            Profile profile = api.getProfile();
            if(profile != null) {
                if( profile.getErrors()==null && profile.getEmail() != null) {
                    // Saved before the subscription lookup, so it stays stored even if that lookup
                    // returns nothing.
                    PreferenceStore.getInstance(context).putString("iheartradio_oauthuuid", profile.getEmail());
                    UserSubscriptionInfo userSubscriptionInfo = api.fetchSubscriptionInfo("playfi.appliance", "1.0.0", login.getCountryCode(), profile.getEmail(), "2.2.0", "Android", login.getAccountType(), subscriptionId==null ? "" : subscriptionId, subscriptionENV==null ? "" : subscriptionENV, profile.getEmail());
                    if (userSubscriptionInfo != null && userSubscriptionInfo.getSubscription() != null && userSubscriptionInfo.getSubscription().getEntilements() != null) {
                        entitlements = userSubscriptionInfo.getSubscription().getEntilements();
                    }
                }
            }
        }
        return login;
    }

    /**
     * True only when all four entitlements appear, in any order; duplicates change nothing and
     * unknown strings fall through the switch. Example: SHOW_PLAYLIST_CE, PLAY_PLAYLIST_CE and
     * SHOW_MYMUSIC_LIBRARY_CE without MYMUSIC_PLAYBACK_UNLIMITED_CE gives false.
     */
    public boolean hasRequiredSubscription() {
        boolean showPlaylist = false, playPlaylist = false, libraryShow = false, playbackUnlimited = false;
        if(entitlements != null) {
            for (String entitlement : entitlements) {
                switch (entitlement) {
                    case "SHOW_PLAYLIST_CE":
                        showPlaylist = true;
                        break;
                    case "PLAY_PLAYLIST_CE":
                        playPlaylist = true;
                        break;
                    case "SHOW_MYMUSIC_LIBRARY_CE":
                        libraryShow = true;
                        break;
                    case "MYMUSIC_PLAYBACK_UNLIMITED_CE":
                        playbackUnlimited = true;
                        break;
                }
            }
        }
        return showPlaylist && playPlaylist && libraryShow && playbackUnlimited;
    }

    /**
     * Login state comes from whether the manager's player is ready, not from a stored Login or
     * from the entitlements.
     */
    public boolean isLoggedIn() {
        return api.isPlayerReady();
    }

    /**
     * Plain delegation to the playback manager, like the other methods below that have no comment.
     */
    public DeviceProfile fetchDeviceProfile(String userId, String password) {
        return api.fetchDeviceProfile(userId, password);
    }

    public DeviceProfile fetchAlternateDeviceProfile(String userId, String password) {
        return api.fetchAlternateDeviceProfile(userId, password);
    }

    public String getForgotPasswordUrl() {
        return api.getForgotPasswordUrl();
    }

    public String getSupportHost() {
        return api.getSupportHost();
    }

    public RegisterClient registerClient(String appId, String deviceId, String sessionId) {
        return api.registerClient(appId, deviceId, sessionId);
    }

    /**
     * Genres come from the local database, catchall choosing the special ones. The first call,
     * before "genres_cached" is set, fills it from the network.
     */
    public GenreDataSet fetchGenres(final Context context, final boolean catchall) throws IHeartRadioException {
        PreferenceStore prefStore = PreferenceStore.getInstance(context);
        GenreDataSet genreDataSet;
        // Only a missing flag starts the fill; any stored value counts as cached.
        if (prefStore.getString("genres_cached", null) == null) {
            synchronized (genresLock) {
                genreDataSet = api.fetchGenres();
                if (genreDataSet != null) {
                    for (Genre genre : genreDataSet.getGenreInfo()) {
                        getCache().insertGenre(genre);
                    }
                }
                // Set after the fill even when the fetch returned null, so later calls read
                // whatever the database holds without fetching again.
                prefStore.putString("genres_cached", "true");
            }
        }
        // Both branches read from the database, so even the first call returns the stored copy and
        // not the network result.
        if (catchall) {
            genreDataSet = getCache().getSpecialGenres();
        } else {
            genreDataSet = getCache().getGenres();
        }

        return genreDataSet;
    }

    public SearchSuperSet search(String query, String market, String state, String city, String offset, int maxRows,  boolean isLive, boolean radioSearch, boolean isTalk, boolean isPodcast, boolean isCustom, boolean albumSearch, boolean san, boolean collection, boolean artistSearch, boolean trackSearch) {
        return api.search(query, market, state, city, offset, maxRows, isLive, radioSearch, isTalk, isPodcast, isCustom, albumSearch, san, collection, artistSearch, trackSearch);
    }

    public UserCollectionInfo fetchUserCollection(int genreId, int page, String filter, boolean artist, String orderBy, String sort) {
        return api.fetchUserCollection(genreId, page, filter, artist, orderBy, sort);
    }

    public RecentPlayListInfo fetchRecentPlaylists(int offset, int max, int requestHeader, int playlistHeader) {
        return api.fetchRecentPlaylists(offset, max, requestHeader, playlistHeader);
    }

    public CuratedPlaylists fetchCuratedPlaylists(long categoryId, String request) {
        return api.fetchCuratedPlaylists(categoryId, request);
    }

    public StreamingUrlInfo fetchStreamingUrl(String type, int format, String streamType, int quality, int offset, long[] secondsToSkip, int artistId, int trackId) {
        return api.fetchStreamingUrl(type, format, streamType, quality, offset, secondsToSkip, artistId, trackId);
    }

    public CustomRadioInfo createCustomRadio(int requestId, int stationId, boolean shuffle) {
        return api.createCustomRadio(requestId, stationId, shuffle);
    }

    public ForYouDataSet fetchForYou(int artistId, int cothrId, int offset, String tracks, String result, int limit) {
        return api.fetchForYou(artistId, cothrId, offset, tracks, result, limit);
    }

    /**
     * A page of live stations (the stations near the listener), each kept in the local database
     * (updateStation), where a tap on one of them finds it (getLiveStation).
     */
    public LiveStationDataSet fetchLiveStations(int artistId, int artistType, String streamType, String format, String station, String name, String city, String title, String state, boolean snippet, String provider) throws IHeartRadioException {
        LiveStationDataSet dataSet = api.fetchLiveStations(artistId, artistType, streamType, format, station, name, city, title, state, snippet, provider);
        // Stations are stored only for an error-free response, but the data set is returned either
        // way so the caller can inspect its errors.
        if (dataSet != null && dataSet.getErrors() == null && dataSet.getLivestations() != null) {
            for (LiveStation item : dataSet.getLivestations()) {
                updateStation(item);
            }
        }
        return dataSet;
    }

    /**
     * Fills the database with every live station, page by page, on first use, then answers from
     * the database. It filters by market when market is non-null, otherwise by genre unless genre
     * is -1. Otherwise it returns the data set from the last page request, or a new empty one when
     * the stations were already cached.
     */
    public LiveStationDataSet loadLiveStations(final Context context, String market, int genre) throws IHeartRadioException {
        PreferenceStore prefStore = PreferenceStore.getInstance(context);
        // Nothing here resets this flag, so after the first full load stations are never fetched
        // again by this method. A load whose last page failed does not set it, so the next call
        // fetches again.
        boolean cached = prefStore.getString("stations_cached", null) != null;
        LiveStationDataSet dataSet = new LiveStationDataSet();
        if (!cached) {
            synchronized (stationsLock) {
                String cachedTo = prefStore.getString("stations_cached_to_offset", null);
                // Resumes at the offset saved after each page of an earlier load, or at 0 the
                // first time.
                int offset = cachedTo != null ? Integer.valueOf(cachedTo) : 0;
                // a failed page leaves the last count as it was, so a full page is requested again
                int returnedStations = 0;
                // Pages are requested until one returns fewer than 2500 stations. With 6000
                // stations the pages bring 2500 (offset 2500), 2500 (offset 5000) and 1000 (offset
                // 6000), and then the loop stops.
                do {
                    // The first argument, 2500, is the same count the loop condition compares page
                    // sizes with; every text filter is empty.
                    dataSet = api.fetchLiveStations(2500, offset, "", "", "", "", "", "", "", false, "");
                    if (dataSet != null && dataSet.getErrors() == null) {
                        //save the stations to model
                        int totalStations = 0;
                        if (dataSet.getLivestations() != null) {
                            totalStations = dataSet.getLivestations().length;
                        }
                        //next time we pick up where we left off
                        offset += totalStations;
                        returnedStations = totalStations;
                        if (totalStations > 0) {
                            //save stations
                            for (LiveStation item : dataSet.getLivestations()) {
                                //save
                                saveStation(item);
                            }
                        }
                    }

                    // Saved after every page, failed or not, so an interrupted load restarts at
                    // the last stored offset rather than at zero.
                    prefStore.putString("stations_cached_to_offset", String.valueOf(offset));

                } while (returnedStations == 2500);

                if (dataSet != null && dataSet.getErrors() == null) {
                    // Epoch milliseconds from System.currentTimeMillis, stored as text like every
                    // other preference value here.
                    String lastUpdate = String.valueOf(System.currentTimeMillis());

                    prefStore.putString("iheartradio_changed_since_time", lastUpdate);
                    prefStore.putString("stations_cached", "true");
                }
            }
        }

        if (market != null) {
            // The database gives station ids for the market, and each id is then turned into a
            // full LiveStation by a separate lookup, keeping the id order.
            String[] stationIds = getCache().getStationIdsForMarket(market);
            LiveStation[] stations = new LiveStation[stationIds.length];
            int x = 0;
            for (String id : stationIds) {
                stations[x++] = getLiveStation(id);
            }
            dataSet.setLiveStation(stations);
        } else if (genre != -1) {
            String[] stationIds = getCache().getStationIdsForGenre(genre);
            LiveStation[] stations = new LiveStation[stationIds.length];
            int x = 0;
            for (String id : stationIds) {
                stations[x++] = getLiveStation(id);
            }
            dataSet.setLiveStation(stations);
        }

        return dataSet;
    }

    public LiveStationDataSet fetchLiveStationsSince(int artistId, int cothrId, long offset) {
        return api.fetchLiveStationsSince(artistId, cothrId, offset);
    }

    public CategoryDataSet fetchCategory(int code) {
        return api.fetchCategory(code);
    }

    public CategoryDataSet getCategories(int code, int category) {
        return api.fetchCategories(code, category);
    }

    /**
     * Unlike fetchGenres, this returns the network result on the first call and the database copy
     * only on later calls.
     */
    public StateDataSet fetchStates(final Context context) throws IHeartRadioException {
        PreferenceStore prefStore = PreferenceStore.getInstance(context);
        StateDataSet dataSet;

        if (prefStore.getString("states_cached", null) != null) {
            dataSet = getCache().getStates();
        } else {
            synchronized (statesLock) {
                dataSet = api.fetchStates();
                if (dataSet != null) {
                    for (State state : dataSet.getStateInfo()) {
                        //save the state
                        saveState(state);
                    }
                }
            }
            // Set outside the lock, and also when the fetch returned null, so a first fetch that
            // returned nothing is not repeated.
            prefStore.putString("states_cached", "true");
        }

        return dataSet;
    }

    public boolean followStation(String id) {
        return api.followStation(id);
    }

    public String fetchStationKey(int genre) {
        return api.fetchStationKey(genre);
    }

    public boolean isShuffleEnabled() {
        return api.isShuffleEnabled();
    }

    public void setShuffle(boolean isShuffleOn) {
        api.setShuffle(isShuffleOn);
    }

    public RepeatMode getRepeatMode() {
        return api.getRepeatMode();
    }

    public int getPlaylistPosition() {
        return api.getPlaylistPosition();
    }

    public void cycleRepeatMode() {
        api.cycleRepeatMode();
    }

    public CustomRadioDataSet fetchCustomRadioByPage(int artistType, int colectionType, int page, String sort) {
        return api.fetchCustomRadioByPage(artistType, colectionType, page, sort);
    }

    /**
     * Same pattern as fetchStates: the network result on the first call, the database copy after
     * it, and the flag set even after a null fetch.
     */
    public CitiesDataSet fetchCities(final Context context) throws IHeartRadioException {
        PreferenceStore prefStore = PreferenceStore.getInstance(context);
        CitiesDataSet dataSet;

        if (prefStore.getString("cities_cached", null) != null) {
            dataSet = getCache().getCities();
        } else {
            synchronized (citiesLock) {
                dataSet = api.fetchCities();
                if (dataSet != null) {
                    for (City city : dataSet.getCities()) {
                        //save cities
                        saveCity(city);
                    }
                }
            }
            prefStore.putString("cities_cached", "true");
        }

        return dataSet;
    }

    public boolean voteOnLiveRadio(int id, String veridonId, ThumbsRating rating) {
        return api.voteOnLiveRadio(id, veridonId, rating);
    }

    public LiveRadioDataSet fetchLiveRadioByGenre(int station, String title) {
        return api.fetchLiveRadioByGenre(station, title);
    }

    public LiveRadioDataSet fetchLiveRadioByStation(String station) {
        return api.fetchLiveRadioById(station);
    }

    public CustomRadioDataSet fetchCustomRadioByName(String name) {
        return api.fetchCustomRadioDetails(name);
    }

    public CustomRadioDataSet fetchCustomRadioById(String id) {
        return api.fetchCustomRadioById(id);
    }

    public MarketDataSet[] fetchMarkets(int page, int i, String term, String country, String station, String city, String state, String source, String offset, boolean metro, String hd) {
        return api.fetchMarkets(page, i, term, country, station, city, state, source, offset, metro, hd);
    }

    public CodeDataSet getCodes(String code, String sKey) {
        return api.fetchCode(code, sKey);
    }

    public boolean isThumbsUpTrack(int track) {
        return api.isThumbsUpTrack(track);
    }

    public boolean isThumbsDownTrack(int track) {
        return api.isThumbsDownTrack(track);
    }

    public void cacheLongIds(long[] liveestationids, long[] customradioids) {
        api.cacheLongIds(liveestationids, customradioids);
    }

    public boolean isFavoriteStation(String station) {
        return api.isFavoriteStation(station);
    }

    public boolean voteOnCustomRadio(long radioId, String trackId, ThumbsRating rating) {
        return api.voteOnCustomRadio(radioId, trackId, rating);
    }

    public boolean updateFavorite(String favorite, String unfavorite, ContextType collectionType) {
        return api.updateFavorite(favorite, unfavorite, collectionType);
    }

    public void addFavoriteStations(FavoriteStation[] stations) {
        api.addFavoriteStations(stations);
    }

    public void removeFavoriteStation(String id) {
        api.removeFavoriteStation(id);
    }

    public boolean checkCredentials(String userName, String password) {
        return api.checkCredentials(userName, password);
    }

    public StreamItems getCurrentStreamItem() {
        return api.getCurrentStreamItem();
    }

    public StreamingUrlInfo getStreamingUrlInfo() {
        return api.getStreamingUrlInfo();
    }

    public Episode getEpisode() {
        return api.getEpisode();
    }

    public CustomRadioInfo getCustomRadio() {
        return api.getCustomRadio();
    }

    public TalkStation getTalkStation() {
        return api.getTalkStation();
    }

    public LiveStation getCurrentLiveStation() {
        return api.getLiveStation();
    }

    public Track getCurrentTrack() {
        return api.getTrack();
    }

    public PlayerTypes.PlayerError playLiveStation(LiveStation station, SpeakerEnums.ZoneLayout zone) {
        return api.playLiveStation(station, zone);
    }

    public PlayerTypes.PlayerError playTalkStation(TalkStation station, SpeakerEnums.ZoneLayout zone) throws IHeartRadioException {
        return api.playTalkStation(station, zone);
    }

    public PlayerTypes.PlayerError playCustomRadio(CustomRadioInfo station, int stationId, SpeakerEnums.ZoneLayout zone) {
        return api.playCustomRadio(station, stationId, zone);
    }

    /**
     * Creates and opens the database on first use with the Context stored by reportEntry. After
     * clearCache has nulled it, the next call builds and opens a new database object.
     */
    private IHeartRadioDatabase getCache() {
        if (cache == null) {
            cache = new IHeartRadioDatabase(context);
            cache.open();
        }
        return cache;
    }

    public LiveStation getLiveStation(String id) {
        return getCache().getStation(id);
    }

    /**
     * fetchLiveStations calls this for each station in a page, while loadLiveStations inserts
     * through saveStation instead.
     */
    public int updateStation(LiveStation station) {
        return getCache().updateStation(station);
    }

    public long saveStation(LiveStation station) {
        return getCache().insertStation(station);
    }

    public PlayerTypes.PlayerError playPlaylist(StreamingUrlInfo info, int position, boolean fromStart, SpeakerEnums.ZoneLayout zoneLayout) {
        return api.playPlaylist(info, position, fromStart, zoneLayout);
    }

    public long saveState(State state) {
        return getCache().insertState(state);
    }

    public long saveCity(City city) {
        return getCache().insertCity(city);
    }

    public CitiesDataSet getCitiesForState(String state) {
        return getCache().getCitiesForState(state);
    }

    public ShowRestValue fetchShowRest(int rest, int page, int show) {
        return api.fetchShowRest(rest, page, show);
    }

    public TalkStationDataSet fetchTalkStations(int category, boolean simulcast) throws IHeartRadioException {
        return api.fetchTalkStations(category, simulcast);
    }

    public boolean isHourSkipLimitReached() {
        return api.isHourSkipLimitReached();
    }

    public boolean isDaySkipLimitReached() {
        return api.isDaySkipLimitReached();
    }

    /**
     * Same chain as login but it starts from a token login. partnerId and partnerKey go into the
     * lookup in the places where login passes subscriptionId and subscriptionENV, and a null
     * account type is sent as an empty string.
     */
    public Login loginWithToken(String accessToken, String userId, String screenName, String subscriptionENV, boolean remember, String partnerId, String partnerKey) {
        Login login = api.loginWithToken(accessToken, userId, screenName, subscriptionENV, remember);
        if (login != null && login.getErrors() == null) {
            Profile profile = api.getProfile();
            if (profile != null) {
                if (profile.getErrors() == null && profile.getEmail() != null) {
                    PreferenceStore prefStore = PreferenceStore.getInstance(context);
                    prefStore.putString("iheartradio_oauthuuid", profile.getEmail());
                    prefStore.putString("iheartradio_oauthuuid", profile.getEmail());
                    LogHelper.logInfo("IHEART", "LoginData: " + login);
                    UserSubscriptionInfo prod = api.fetchSubscriptionInfo("playfi.appliance", "1.0.0", login.getCountryCode(), profile.getEmail(), "2.2.0", "Android", login.getAccountType() == null ? "" : login.getAccountType(), partnerId == null ? "" : partnerId, partnerKey == null ? "" : partnerKey, profile.getEmail());
                    if (prod != null && prod.getSubscription() != null && prod.getSubscription().getEntilements() != null) {
                        entitlements = prod.getSubscription().getEntilements();
                    }
                }
            }
        }
        return login;
    }

    /**
     * Stops what iHeartRadio is playing on its zone.
     */
    public void stopPlayback() {
        // The zone is read from the manager when this is called rather than passed in by the
        // caller.
        api.stopPlayback(api.getZone());
    }

    /**
     * Unlike stopPlayback, this calls the manager's stopAndClear and needs no zone.
     */
    public void resetPlayer() {
        api.stopAndClear();
    }

    public void setListener(Callback listener) {
        api.setListener(listener);
    }

    public ArtistDataSet fetchArtist(long artistId) {
        return api.fetchArtist(artistId);
    }

    /**
     * Fixed strings held in this class, not fetched from the manager.
     */
    public String getTermsUrl() {
        return "http://www.iheart.com/legal/terms/";
    }

    public String getPrivacyUrl() {
        return "http://news.iheart.com/legal/privacy/";
    }

    public String getAboutUrl() {
        return "http://news.iheart.com/about/";
    }

    public FavoriteStation[] fetchFavoriteStations(int page, int num) {
        return api.fetchFavoriteStations(page, num);
    }

    public List<Channel> getCapabilities() {
        return playbackHandlers;
    }

    /**
     * Closes the database only when it is open and the stations have been cached. The preference
     * flags stay set, so the next getCache opens a new database object and the cached-list methods
     * keep reading from it instead of fetching again.
     */
    public void clearCache() {
        PreferenceStore prefStore = PreferenceStore.getInstance(context);
        String cached = prefStore.getString("stations_cached", null);
        if (cache != null && cached != null) {
            cache.close();
            cache = null;
        }
    }

    /**
     * Reports the stream as ended with the STREAM_STOPPED reason; no stop method is called here.
     */
    public void notifyStreamStopped() {
        api.reportStreamStopped(StreamReporting.ReportStage.StreamEndReason.STREAM_STOPPED);
    }
}

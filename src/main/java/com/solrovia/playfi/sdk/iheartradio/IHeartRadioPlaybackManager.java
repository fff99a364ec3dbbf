package com.solrovia.playfi.sdk.iheartradio;

import org.apache.http.conn.ConnectTimeoutException;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.iheartradio.ImageUrlBuilder.ImageSize;
import com.solrovia.playfi.sdk.iheartradio.ImageUrlBuilder.ImageType;
import com.solrovia.playfi.sdk.player.ErrorListener;
import com.solrovia.playfi.sdk.player.EventListener;
import com.solrovia.playfi.sdk.player.PlaybackConstants.MediaError;
import com.solrovia.playfi.sdk.player.PlaybackConstants.PlaybackEvent;
import com.solrovia.playfi.sdk.player.PlaybackConstants.StreamFormat;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.sdk.player.ProgressListener;
import com.solrovia.playfi.sdk.player.ServiceLoginNotifier;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import org.apache.commons.lang3.StringUtils;

/**
 * Singleton class used to manage IHeartRadio playback requests.
 */
public class IHeartRadioPlaybackManager extends ServiceLoginNotifier implements ProgressListener, ErrorListener, EventListener {

    /**
     * Tag passed to every LogHelper call in this class; the prefix strings below mark which area a
     * message comes from, such as singleton setup, live playback, tracking pings or stream
     * reports.
     */
    private static String logTag = "sdk.iheartradio";

    private static String singletonLogPrefix = "PlayFiIHeartRadioSingleton - ";

    private static String playbackLogPrefix = "IHR_PLAYBACK - ";

    private static String andoLogPrefix = "IHR_ANDO - ";

    private static String akamaiLogPrefix = "IHR_AKAMAI - ";

    /**
     * Bound to the main looper, so notifyListenerChanged runs the listener callback on the UI
     * thread no matter which worker or timer thread triggers it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialization guarantees that creation happens once without any explicit locking here.
     */
    private static class SingletonHolder {
        private static final IHeartRadioPlaybackManager instance = new IHeartRadioPlaybackManager();
    }

    private IHeartRadioApi apiClient = new IHeartRadioApi();

    /**
     * While true, resolveStreamUrl may choose a station's secure RTMP stream as one step of the
     * format fallback chain; no code here assigns it, so that step stays enabled.
     */
    private static boolean secureRtmpEnabled = true;

    private Context appContext;
    /**
     * Live radio track ids voted up and down, and station ids recommended for scanning. All three
     * stay null until reportEntry creates them, so the methods that read them without a null check
     * depend on reportEntry having run first.
     */
    private ArrayList<Integer> likedTrackIds,
            dislikedTrackIds,
            recommendedStationIds;

    /**
     * Long ids collected by cacheLongIds; created in reportEntry and emptied by clearQueues.
     */
    private ArrayList<Long> trackIdLongs,
            episodeIdLongs;
    /**
     * Favorite station keys known locally; followStation, addFavoriteStations and updateFavorite
     * add to it, so isFavoriteStation can answer without a remote call. It is null before
     * reportEntry runs.
     */
    private ArrayList<String> favoriteStationIds;

    /**
     * Set from the active argument of reportEntry, only after the entry report succeeds.
     * resolveStreamUrl hashes it with SHA-1 and passes it to buildUrl, so it must be non-null
     * before any live stream is resolved.
     */
    private String reportEntryId;

    private boolean shuffleEnabled;
    private RepeatMode repeatMode;

    /**
     * Index of the playing entry in playlistItems. stopPlayback sets it to -1, and the playlist
     * report methods check for -1 before indexing the stream items.
     */
    private int playlistPosition;
    /**
     * Cursor into recommendedStationIds used by nextRecommendedStation; it advances modulo the
     * list size, so it wraps back to 0 after the last recommendation.
     */
    private int recommendationIndex;
    /**
     * Slot in shuffleOrder that holds the playing entry; shuffleOrder maps each slot to a
     * playlistItems index, and slot 0 holds the entry that was playing when the order was built.
     */
    private int shuffleCursor;

    private ArrayList<Integer> shuffleOrder;

    /**
     * Copy of the stream items of the last playlist that started, in server order; playlist
     * navigation indexes it by playlistPosition or through shuffleOrder.
     */
    private ArrayList<StreamItems> playlistItems = new ArrayList<StreamItems>();
    private StreamingUrlInfo streamingUrlInfo;

    /**
     * Custom radio items waiting to play. playNext takes from the front and, once it is empty,
     * requests another batch in append mode and refills it.
     */
    private ArrayList<StreamItems> customRadioQueue = new ArrayList<>();
    /**
     * Skip value sent with every custom radio streaming URL request; playCustomRadio sets it from
     * its startIndex argument.
     */
    private int customRadioPosition = 0;
    private CustomRadioInfo customRadioInfo;

    private LiveStation currentLiveStation;

    private Track currentTrack;


    private TalkStation currentTalkStation;

    /**
     * When non-null, playNext uses it in place of the current talk station id when it fetches more
     * episodes; each successful talk start sets it back to null.
     */
    private String talkStationOverrideId;
    private Episode currentEpisode;
    /**
     * Episodes of the current talk station still to play. playTalkStation fills it with the first
     * fetched page and removes the episode it starts; playNext takes the next one or fetches
     * another page when it is empty.
     */
    private ArrayList<Episode> customTalkEpisodeQueue = new ArrayList<>();
    /**
     * Last position received by onProgress for the active content type; it is sent as the played
     * time in done, skip and stop reports.
     */
    private long playbackPositionSeconds;
    private boolean customTalkEnabled;

    /**
     * Remaining entries of the last fetched PLS playlist; resolveStreamUrl hands them out one per
     * call while streamType is PLS.
     */
    private ArrayList<String> plsUrls = new ArrayList<>();
    /**
     * Failures since the last successful start. shouldRetry allows another attempt while the count
     * is below five, and every successful start resets it to zero.
     */
    private int consecutiveErrors;

    /**
     * Set when a streaming URL response reports no hourly or daily skips left. They refuse skips
     * in playNext and automatic moves in playFromSource until playCustomRadio, logout or a session
     * reset clears them.
     */
    private boolean hourSkipsExhausted;
    private boolean daySkipsExhausted;

    /**
     * Content type of the last successful start. It routes reports and stop handling, and
     * onProgress ignores progress from any other type.
     */
    private MusicService activePlaybackType;
    /**
     * Zone of the last successful start; getZone falls back to the controller's current zone while
     * this is null.
     */
    private SpeakerEnums.ZoneLayout currentZone;

    /**
     * Format picked by the last resolveStreamUrl call. Passing it back asks for the next format in
     * the chain HLS, SHOUTCAST, RTMP, PLS; INVALID means nothing is left to try.
     */
    private StreamType streamType;

    /**
     * Monitor for playNext, playPrevious and logout, so concurrent navigation calls do not
     * interleave queue and position changes.
     */
    private final Object playbackLock = new Object();
    /**
     * Wall-clock time of the last pause seen while pings were active, or 0. onEvent compares it
     * with the resume time to decide whether listener tracking must start again.
     */
    private long lastPauseTimeMs = 0l;
    /**
     * Timer that fires the periodic tracking ping; startPingTimer cancels the previous timer
     * before it creates a new one, so at most one runs at a time.
     */
    private Timer pingTimer;

    /**
     * Ping period in seconds and tracking id, parsed by startListenerTracking from a reply of the
     * form interval,id; the timer task reads both.
     */
    private int pingIntervalSeconds;
    private String andoTrackingId;

    /**
     * Set when the ping timer starts; a pause time is recorded only while it is true.
     */
    private boolean pingActive;

    /**
     * Item last started through the custom radio or playlist paths; its report payload identifies
     * the track in custom radio reports.
     */
    private StreamItems currentStreamItem;
    /**
     * Callback run on the main thread by notifyListenerChanged; both setListener and that runnable
     * hold this instance's monitor while touching it.
     */
    private Callback listener;

    /**
     * The zone's previous media type. onEvent starts listener tracking when it changes.
     */
    private MusicService streamTypeForTalk;

    /**
     * Makes sure the 15-second report of a talk episode goes out once; every successful episode
     * start sets it back to false.
     */
    private boolean talkSecondReported;


    /**
     * Called from reportEntry with the controller's current zone, passing the shared
     * IHeartRadioPlayer instance along with the command.
     */
    protected void reportZone(SpeakerEnums.ZoneLayout zoneLayout) {
        PlayerManager.getInstance().invokeCommand(zoneLayout, 391747, new Object[]{IHeartRadioPlayer.getInstance()});
    }

    /**
     * Protected so that outside this package and its subclasses the shared instance from
     * getInstance is the only one in use.
     */
    protected IHeartRadioPlaybackManager() {
    }

    static IHeartRadioPlaybackManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * ************************************************************************
     * setup methods
     * *************************************************************************
     */

    private static String bytesToHex(byte[] bytes) {
        // Turns each byte into two lowercase hex digits, high nibble first: the do-while body runs
        // exactly twice per byte, first with the high nibble, then with the low one. The & 0x0F
        // mask drops the sign-extension bits, so byte 0xA5 (which is -91) still gives 'a' and '5'.
        // Example: 0x3F gives 3 → '3' and 15 → 'a' + 5 = 'f', so "3f"; a 20-byte SHA-1 digest
        // becomes 40 characters.
        StringBuilder hexadecimalResult = new StringBuilder();
        for (byte currentByte : bytes) {
            int halfByte = (currentByte >>> 4) & 0x0F;
            int twoHalves = 0;
            do {
                hexadecimalResult.append((char) ((0 <= halfByte) && (halfByte <= 9) ? '0' + halfByte : 'a' + (halfByte - 10)));
                halfByte = currentByte & 0x0F;
            } while (twoHalves++ < 1);
        }
        return hexadecimalResult.toString();
    }

    /**
     * Returns the 40-character lowercase hex SHA-1 of the text; resolveStreamUrl uses it on
     * reportEntryId.
     */
    private static String sha1Hex(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest msdDigest = MessageDigest.getInstance("SHA-1");
        // ISO-8859-1 encodes every char as exactly one byte (unmappable chars become one
        // replacement byte), so text.length() equals the byte count handed to update.
        msdDigest.update(text.getBytes("iso-8859-1"), 0, text.length());
        byte[] sha1hash = msdDigest.digest();
        return bytesToHex(sha1hash);
    }

    /**
     * Reports an entry event to the API and to analytics, then prepares session state. It keeps
     * the first non-null context it receives and creates any of the six id lists that are still
     * null, leaving existing contents in place. A failed API report is only printed, so
     * reportEntryId keeps its earlier value.
     */
    protected void reportEntry(Context context, String active, String service, String version, String source) {

        try {
            apiClient.reportEvent(active, service, version, source);
            reportEntryId = active;
        } catch (IHeartRadioException e1) {
            e1.printStackTrace();
        }

        LogHelper.logInfo(logTag,singletonLogPrefix + "reporting iHeartRadio entry ");

        String brandingResId = null;

        // The package name is sent as the analytics label; it stays null when no context is
        // passed.
        if (context != null) {
            brandingResId = context.getPackageName();
        }

        PlayFiController.getInstance().trackAnalyticsEvent("iHeartRadio", "entry", brandingResId,
                PlayFiController.getInstance().numberOfConnectedDevices(PlayFiController.getInstance().getZone()));

        reportZone(PlayFiController.getInstance().getZone());

        if (appContext == null) {
            appContext = context;
        }

        if (likedTrackIds == null) {
            likedTrackIds = new ArrayList<>();
        }

        if (dislikedTrackIds == null) {
            dislikedTrackIds = new ArrayList<>();
        }

        if (trackIdLongs == null) {
            trackIdLongs = new ArrayList<>();
        }

        if (episodeIdLongs == null) {
            episodeIdLongs = new ArrayList<>();
        }

        if (recommendedStationIds == null) {
            recommendedStationIds = new ArrayList<>();
        }

        if (favoriteStationIds == null) {
            favoriteStationIds = new ArrayList<>();
        }

    }

    @Override
    protected Context getContext() {
        // Context kept by reportEntry; it is null before reportEntry runs and after stopAndClear
        // drops it on its non-talk path.
        return appContext;
    }

    /**
     * ************************************************************************
     * HTTP methods
     * *************************************************************************
     */
    protected RegisterClient registerClient(String active, String clientService, String systemVersion) {
        return apiClient.registerClient(active, clientService, systemVersion);
    }

    /**
     * Uses the same bounded retry as fetchLiveStations, fetchStates, requestPlayback, fetchCities
     * and both talk station fetches. It returns only a non-null result; the loop ends either with
     * one or by rethrowing.
     */
    protected GenreDataSet fetchGenres() throws IHeartRadioException {
        GenreDataSet result = null;
        // Counts retried failures. With the < 5 test at most six calls are made, so five timeouts
        // followed by a sixth spend 5 × 100 ms = 500 ms sleeping before the sixth exception
        // reaches the caller.
        int attemptCount = 0;
        // Retries host-resolution failures and timeouts up to five times with a 100 ms pause
        // between attempts. The sixth such failure, or any other IHeartRadioException, is rethrown
        // to the caller. An interrupt during the pause is swallowed, and the loop continues.
        do {
            try {
                result = apiClient.getGenres();
            } catch (IHeartRadioException e) {
                if ((e.getIHeartRadioErrorEnum() == IHeartRadioErrorCode.COULDNT_RESOLVE_HOST ||
                        e.getIHeartRadioErrorEnum() == IHeartRadioErrorCode.OPERATION_TIMEDOUT) && attemptCount < 5) {
                    attemptCount++;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                    }
                } else {
                    throw e;
                }
            }
        } while (result == null);
        return result;
    }

    protected Login login(String username, String password) {
        Login loginResponse = apiClient.login(username, password);
        // Marking the previous type as live radio after login means the next custom radio or talk
        // PLAY_STARTED event sees a type change in onEvent and starts listener tracking.
        streamTypeForTalk = MusicService.IHEARTRADIO_LIVE_RADIO;
        return loginResponse;
    }

    protected DeviceProfile fetchDeviceProfile(String email, String stationKey) {
        return apiClient.getDeviceProfile(email, stationKey);
    }

    protected DeviceProfile fetchAlternateDeviceProfile(String token, String deviceId) {
        return apiClient.fetchDeviceProfile(token, deviceId);
    }

    protected String getForgotPasswordUrl() {
        return "http://www.iheart.com/account/forgot-password/";
    }

    protected String getSupportHost() {
        return "www.iheart.com";
    }

    protected Login loginWithToken(String token, String deviceId, String systemVersion, String userAgent, boolean postLogin) {
        return apiClient.loginDevice(token, deviceId, systemVersion, userAgent, postLogin);
    }

    protected FavoriteStation[] fetchFavoriteStations(int start, int size) {
        return apiClient.getFavoriteStations(start, size);

    }

    protected UserSubscriptionInfo fetchSubscriptionInfo(String deviceId, String userAgent, String locale, String customerId, String subscriptionId, String subscriptionYear, String service, String country, String appVersion, String profileImage) {
        return apiClient.getUserSubscriptionInfo(deviceId, userAgent, locale, customerId, subscriptionId, subscriptionYear, service, country, appVersion, profileImage);

    }

    protected UserCollectionInfo fetchUserCollection(int start, int size, String callLetter, boolean followDiffs,
                                                     String deviceId, String userAgent) {
        return apiClient.getUserCollectionInfo(start, size, callLetter, followDiffs, deviceId, userAgent);
    }

    protected RecentPlayListInfo fetchRecentPlaylists(int size, int start, int refreshToken, int watermark) {
        return apiClient.getRecentPlayList(size, start, refreshToken, watermark);
    }

    protected CuratedPlaylists fetchCuratedPlaylists(long curatedDate, String token) {
        return apiClient.getCuratedPlaylists(curatedDate, token);

    }

    protected Reporting reportPlayback(int activeFlag, int msgGuid, String version, String deviceId, int state, long timestamp) {
        return apiClient.fetchReporting(activeFlag, msgGuid, version, deviceId, state, timestamp);
    }

    protected ArtistDataSet fetchArtist(long artistId) {
        return apiClient.getArtist(artistId);
    }

    protected SearchSuperSet search(String ignoredWordsActive, String astSearchLat, String lastSearchLong,
                                    String categorySearch, String countrySearch, int limitSearch,
                                    boolean skipResultsActive, boolean searchAll, boolean searchArtists,
                                    boolean searchStations, boolean searchTracks, boolean searchCatAlbums,
                                    boolean searchPodcasts, boolean searchLiveRadio, boolean searchTopics, boolean searchUsers) {
        return apiClient.searchAll(ignoredWordsActive, astSearchLat, lastSearchLong, categorySearch, countrySearch,
                limitSearch, skipResultsActive, searchAll, searchArtists, searchStations, searchTracks, searchCatAlbums,
                searchPodcasts, searchLiveRadio, searchTopics, searchUsers);
    }

    protected ForYouDataSet fetchForYou(int active, int endIndex, int startIndex,
                                        String secondaryCategory, String primaryCategory, int searchFlag) {
        return apiClient.getForYou(active, endIndex, startIndex, secondaryCategory, primaryCategory, searchFlag);

    }

    protected StreamingUrlInfo fetchStreamingUrl(String stationId, int stationType, String platform, int trackSize,
                                                 int paddingSize, long[] trackIds, int countWords, int countSkips) {
        return apiClient.getStreamingUrl(stationId, stationType, platform, trackSize, paddingSize, trackIds, countWords, countSkips);
    }

    protected CustomRadioInfo createCustomRadio(int stationType, int paddingSize, boolean skipFavorite) {
        return apiClient.getCustomRadioInfo(stationType, paddingSize, skipFavorite);
    }

    protected LiveStationDataSet fetchLiveStations(int activeFlag, int userId, String locationId, String radioGenre,
                                                   String radioKey, String lastDate, String radioFrecuency, String radioId,
                                                   String boundByType, boolean homeScreenFlag, String notifyTime) throws IHeartRadioException {
        // Same bounded retry as fetchGenres: up to five host-resolution or timeout failures are
        // absorbed with 100 ms pauses, and any other IHeartRadioException goes straight to the
        // caller.
        LiveStationDataSet result = null;
        int attemptCount = 0;
        do {
            try {
                result = apiClient.getLiveStations(activeFlag, userId, locationId, radioGenre, radioKey, lastDate, radioFrecuency,
                        radioId, boundByType, homeScreenFlag, notifyTime);
            } catch (IHeartRadioException e) {
                if ((e.getIHeartRadioErrorEnum() == IHeartRadioErrorCode.COULDNT_RESOLVE_HOST ||
                        e.getIHeartRadioErrorEnum() == IHeartRadioErrorCode.OPERATION_TIMEDOUT) && attemptCount < 5) {
                    attemptCount++;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                    }
                } else {
                    throw e;
                }
            }
        } while (result == null);
        return result;
    }

    protected LiveStationDataSet fetchLiveStationsSince(int id,int activeFlag,long lastDate){
        return apiClient.getLiveStationsById(id,activeFlag,lastDate);

    }

    protected CategoryDataSet fetchCategory(int id) {
        return apiClient.getCategories(id);
    }

    protected CategoryDataSet fetchCategories(int active, int id) {
        return apiClient.getCategoryStations(active, id);
    }

    protected StateDataSet fetchStates() throws IHeartRadioException {
        // Bounded retry as in fetchGenres; a sixth network failure or any other error is rethrown.
        StateDataSet result = null;
        int attemptCount = 0;
        do {
            try {
                result = apiClient.getStates();
            } catch (IHeartRadioException e) {
                if ((e.getIHeartRadioErrorEnum() == IHeartRadioErrorCode.COULDNT_RESOLVE_HOST ||
                        e.getIHeartRadioErrorEnum() == IHeartRadioErrorCode.OPERATION_TIMEDOUT) && attemptCount < 5) {
                    attemptCount++;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                    }
                } else {
                    throw e;
                }
            }
        } while (result == null);
        return result;
    }
    protected boolean followStation(String stationId) {
        // The API result decides the return value. On true the station id is added to the local
        // favorites once, so isFavoriteStation answers for it later; before reportEntry the list
        // is null and only the remote result is returned.
        boolean stationFavorited=apiClient.checkAvailable(stationId);
        if(stationFavorited && favoriteStationIds != null) {
            if (!favoriteStationIds.contains(stationId)) {
                favoriteStationIds.add(stationId);
            }
        }
        return stationFavorited;
    }

    protected String fetchStationKey(int id) {
        return apiClient.lookupName(id);

    }

    protected CustomRadioDataSet fetchCustomRadio(String query, long offset) {
        return apiClient.getCustomRadios(query, offset);
    }

    protected LiveRadioDataSet fetchLiveRadioStations(String radioGenreId, String userCollId) {
        return apiClient.getLiveRadios(radioGenreId, userCollId);
    }

    protected PlayBack requestPlayback(int itemType, int itemId, boolean first, boolean newest,
                                       int typeId, String collId) throws IHeartRadioException {
        PlayBack result = null;
        int attemptCount = 0;
        // Retries host-resolution failures and timeouts up to five times with a 100 ms pause. The
        // sixth such failure, or any other error, is rethrown to the caller.
        do {
            try {
                result = apiClient.getPlayBack(itemType, itemId, first, newest, typeId, collId);
            } catch (IHeartRadioException e) {
                if ((e.getIHeartRadioErrorEnum() == IHeartRadioErrorCode.COULDNT_RESOLVE_HOST ||
                        e.getIHeartRadioErrorEnum() == IHeartRadioErrorCode.OPERATION_TIMEDOUT) && attemptCount < 5) {
                    attemptCount++;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                    }
                } else {
                    throw e;
                }
            }
        } while (result == null);
        return result;
    }

    protected CustomRadioDataSet fetchCustomRadioByPage(int startIndex, int offset, int limit, String query) {
        return apiClient.getCustomRadioTracks(startIndex, offset, limit, query);
    }

    protected CitiesDataSet fetchCities() throws IHeartRadioException {
        // Bounded retry as in fetchGenres, at most six calls in total before the error surfaces.
        CitiesDataSet result = null;
        int attemptCount = 0;
        do {
            try {
                result = apiClient.getCities();
            } catch (IHeartRadioException e) {
                if ((e.getIHeartRadioErrorEnum() == IHeartRadioErrorCode.COULDNT_RESOLVE_HOST ||
                        e.getIHeartRadioErrorEnum() == IHeartRadioErrorCode.OPERATION_TIMEDOUT) && attemptCount < 5) {
                    attemptCount++;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                    }
                } else {
                    throw e;
                }
            }
        } while (result == null);
        return result;
    }

    protected LiveRadioDataSet fetchFeaturedLiveRadio() {
        return apiClient.getLiveRadioDefaults();
    }

    protected LiveRadioDataSet fetchLiveRadioByGenre(int id, String token) {
        return apiClient.getLiveRadioStations(id, token);
    }

    protected LiveRadioDataSet fetchLiveRadioTracks() {
        return apiClient.getLiveRadioTop();
    }

    /**
     * Returns the next station id for live scanning, or -1 when no recommendation is available.
     * With a cached list the index advances before reading: for [11, 22, 33] and index 0 the calls
     * return 22, 33, then 11. With an empty list it fetches recommendations for the given station,
     * appends them and returns the first one.
     */
    protected int nextRecommendedStation(int id) {
        int stationId = -1;

        if (recommendedStationIds != null && !recommendedStationIds.isEmpty()) {
            recommendationIndex = (recommendationIndex + 1) % recommendedStationIds.size();
            stationId = recommendedStationIds.get(recommendationIndex);
        } else {
            try {
                // An IHeartRadioException from the fetch is printed and the result stays -1.
                LiveRadioStationRecommendation recommendation = apiClient.getLiveRadioStationsRecommendation(id);
                if (recommendation.getLiveRadioStationRecs() != null && recommendation.getLiveRadioStationRecs().length > 0) {
                    for (Integer stationIdValue : recommendation.getLiveRadioStationRecs()) {
                        recommendedStationIds.add(stationIdValue);
                    }
                }

                if (!recommendedStationIds.isEmpty()) {
                    recommendationIndex = 0;
                    stationId = recommendedStationIds.get(recommendationIndex);
                    recommendationIndex = (recommendationIndex + 1) % recommendedStationIds.size();
                }
            } catch (IHeartRadioException e) {
                e.printStackTrace();
            }
        }

        return stationId;
    }

    protected LiveRadioStationRecommendation fetchRecommendations(int id) {
        return apiClient.getLiveRadioStationsRecommendation(id);
    }

    protected CustomRadioInfo getCustomRadio() {
        return customRadioInfo;
    }

    private void setCustomRadio(CustomRadioInfo radio) {
        customRadioInfo = radio;
    }

    protected LiveStation getLiveStation() {
        return currentLiveStation;
    }

    private void setLiveStation(LiveStation liveStation) {
        currentLiveStation = liveStation;
    }

    protected Track getTrack() {
        return currentTrack;
    }

    private void setTrack(Track track) {
        currentTrack = track;
    }

    protected TalkStation getTalkStation() {
        return currentTalkStation;
    }

    private void setTalkStation(TalkStation talkStation) {
        currentTalkStation = talkStation;
    }

    private void setCustomTalkEnabled(boolean talkEnabled) {
        customTalkEnabled = talkEnabled;
    }

    public StreamItems getCurrentStreamItem() {
        return currentStreamItem;
    }

    protected int getPlaylistPosition() {
        return playlistPosition;
    }

    private void setStreamItem(StreamItems item) {
        currentStreamItem = item;
    }

    protected StreamingUrlInfo getStreamingUrlInfo() {
        return streamingUrlInfo;
    }

    private void setStreamingUrlInfo(StreamingUrlInfo streamingUrlInfo) {
        this.streamingUrlInfo = streamingUrlInfo;
    }

    protected Episode getEpisode() {
        return currentEpisode;
    }

    private void setEpisode(Episode episode) {
        currentEpisode = episode;
    }

    /**
     * Zone of the last successful start, or the controller's current zone before any start has
     * been recorded.
     */
    protected SpeakerEnums.ZoneLayout getZone() {
        return currentZone == null ? PlayFiController.getInstance().getZone() : currentZone;
    }

    private void setZone(SpeakerEnums.ZoneLayout zone) {
        currentZone = zone;
    }

    /**
     * ************************************************************************
     * live station playback methods
     * *************************************************************************
     */
    protected PlayerError playLiveStation(LiveStation liveStation, SpeakerEnums.ZoneLayout zone) {
        // Starts a live station on the zone by trying its stream formats in the order HLS,
        // SHOUTCAST, secure RTMP, then PLS entries until one loads. A station that is already
        // active or prepared as live radio on that zone is left playing and NO_ERROR is returned.
        // On success the station, zone and type are recorded and recommendations are loaded for
        // scanning; when no format is left INVALID_URL is returned.
        String sampleUrl;
        PlayerError error = PlayerError.NO_ERROR;
        if (liveStation == null || liveStation.getId() == -1) {
            return PlayerError.INVALID_URL;
        } else {
            PlayerManager playerManager = PlayerManager.getInstance();
            MusicService pType = playerManager.getMediaType(zone);
            // Same station id, player active or prepared on that zone, and the zone's type is live
            // radio: treated as already playing, so nothing restarts and no report is sent.
            if (getLiveStation() != null && getLiveStation().getId() == liveStation.getId() && (playerManager.isActive(zone) || playerManager.isPrepared(zone)) && pType == MusicService.IHEARTRADIO_LIVE_RADIO) {
                return PlayerError.NO_ERROR;
            }

            // Closes any talk episode report with STREAM_STOPPED before switching; with false as
            // the second argument the id lists and session are kept.
            reportStopAndReset(StreamReporting.ReportStage.StreamEndReason.STREAM_STOPPED, false);

            // Old PLS entries and recommendations belong to the previous station; clearing them
            // makes resolveStreamUrl and scheduleScanRecommendations start fresh for this one.
            if (!plsUrls.isEmpty()) {
                plsUrls.clear();
            }

            if (!recommendedStationIds.isEmpty()) {
                recommendedStationIds.clear();
            }

            // INIT starts at the top of the format chain; the call also sets streamType to the
            // format it picked, which the fallback loop below continues from.
            sampleUrl = resolveStreamUrl(StreamType.INIT, liveStation);
            if (sampleUrl == null) {
                return PlayerError.INVALID_URL;
            }
            LogHelper.logInfo(logTag,playbackLogPrefix + "Live Radio : " + liveStation.getName() + ", id= " + liveStation.getId() + ", URL= " + sampleUrl + " type: " + streamType.getLabel());

            String coverUrl = ImageUrlBuilder.buildImageUrl(String.valueOf(liveStation.getId()), ImageType.TYPE_LIVE_STATION, ImageSize.SIZE_LARGE);
            LogHelper.logInfo(logTag,singletonLogPrefix + "IHEARTRADIO Nowplaying LiveRadio after getPlaybackURL : URL = " + sampleUrl + " and Name = " + liveStation.getName() + " description= " + liveStation.getDescription() + " CoverUrl = " + coverUrl);
            // start playback
            toggleListener(true, zone);
            // Adds this instance as the zone's event and progress listener, next to the error
            // callback that toggleListener(true) just registered, so onEvent and onProgress
            // receive this station's events.
            registerStatusListener(zone);
            registerVoteListener(zone);
            String itemName = liveStation.getName();
            String artistName = liveStation.getDescription();
            String playlistId = "" + liveStation.getId();
            String albumName = "";
            // playRawUrl neither counts nor retries live radio failures, so a failed first format
            // comes back here and the loop below tries the remaining ones.
            error = playRawUrl(sampleUrl, null, playlistId, itemName, artistName, albumName, coverUrl, MusicService.IHEARTRADIO_LIVE_RADIO, zone);
            if (error != PlayerError.NO_ERROR) {
                LogHelper.logInfo(logTag,playbackLogPrefix + "Live Radio :  CHECKTYPE ERROR  = " + error);

                // Each pass asks for the format after the current streamType and loads it directly
                // with loadTrackFull. Example: a station with HLS and PLS streams and no SHOUTCAST
                // or RTMP whose HLS load fails: the first pass fetches the PLS file and tries its
                // first entry, the next pass its second entry, and so on until the entries run out
                // and INVALID_URL is returned.
                do {
                    String nextUrl = resolveStreamUrl(streamType, liveStation);
                    LogHelper.logInfo(logTag,playbackLogPrefix + "Live Radio : " + liveStation.getName() + ", id= " + liveStation.getId() + ", URL= " + nextUrl + " type: " + streamType.getLabel());
                    if (nextUrl == null || streamType == StreamType.INVALID) {
                        return PlayerError.INVALID_URL;
                    }
                    PlayerError retryError = playerManager.loadTrackFull(nextUrl, null, playlistId, null, itemName, artistName, albumName, coverUrl, MusicService.IHEARTRADIO_LIVE_RADIO, zone);
                    LogHelper.logInfo(logTag,"============================= FORMAT ERROR = " + retryError);
                    if (PlayerError.NO_ERROR == retryError) {
                        LogHelper.logInfo(logTag,playbackLogPrefix + "playback started with , URL= " + nextUrl);
                        LogHelper.logInfo(logTag,playbackLogPrefix + "type: " + streamType.getLabel());
                        activePlaybackType = MusicService.IHEARTRADIO_LIVE_RADIO;
                        resetErrorCount();
                        plsUrls.clear();
                        liveStation.setNowPlayingUrl(sampleUrl);
                        setTrack(null);
                        setLiveStation(liveStation);
                        // Recommendations are loaded after the station is recorded, so the scan
                        // flag is set on the station that is now current.
                        scheduleScanRecommendations(liveStation);
                        setZone(zone);
                        return retryError;
                    } else {
                        LogHelper.logDebug(logTag,singletonLogPrefix +
                                "Failed! Try next url ");
                    }
                } while (streamType != StreamType.INVALID);

                if (streamType == StreamType.INVALID) {
                    setLiveStation(null);
                    error = PlayerError.INVALID_URL;
                }
            } else {
                activePlaybackType = MusicService.IHEARTRADIO_LIVE_RADIO;
                setLiveStation(liveStation);
                plsUrls.clear();
                resetErrorCount();
                liveStation.setNowPlayingUrl(sampleUrl);
                setTrack(null);
                setZone(zone);
                scheduleScanRecommendations(liveStation);
            }
        }
        return error;
    }

    /**
     * Enables scanning for the station once recommendations exist: at once when the list already
     * holds ids, otherwise after a background thread fetches them and appends the returned ids. If
     * the fetch fails or returns nothing, scanning is not turned on, and playFromSource reports
     * whatever scan state the station already had.
     */
    private void scheduleScanRecommendations(final LiveStation station) {
        if (!recommendedStationIds.isEmpty()) {
            station.setScanEnabled(true);
            setLiveStation(station);

        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        LiveRadioStationRecommendation recommendation = fetchRecommendations(station.getId());
                        if (recommendation != null && recommendation.getLiveRadioStationRecs() != null && recommendation.getLiveRadioStationRecs().length > 0) {
                            for (Integer value : recommendation.getLiveRadioStationRecs()) {
                                recommendedStationIds.add(value);
                            }
                            station.setScanEnabled(true);
                            setLiveStation(station);
                        }
                    } catch (IHeartRadioException ie) {
                        ie.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Picks the next stream URL of a live station after the given format, following the fixed
     * order HLS, SHOUTCAST, secure RTMP (only while secureRtmpEnabled), PLS, and records the
     * choice in streamType. Null or empty streams are skipped; when nothing is left it sets
     * INVALID and returns null. The PLS file is downloaded when that step is first reached, and
     * its entries are then handed out one per call. A chosen URL is expanded by buildUrl with
     * carrier name, call letters, OS release and a SHA-1 of reportEntryId.
     */
    private String resolveStreamUrl(StreamType formatType, LiveStation liveStation) {
        String sampleUrl = null;
        switch (formatType) {
            case INIT:
                // INIT considers every format; each later case starts one step further down the
                // chain, so passing the format that just failed never returns that same format
                // again.
                if (liveStation.getHlsStream() != null && !StringUtils.isEmpty(liveStation.getHlsStream())) {
                    sampleUrl = liveStation.getHlsStream();
                    streamType = StreamType.HLS;
                } else if (liveStation.getShoutcastStream() != null && !StringUtils.isEmpty(liveStation.getShoutcastStream())) {
                    sampleUrl = liveStation.getShoutcastStream();
                    streamType = StreamType.SHOUTCAST;
                } else if (secureRtmpEnabled && (liveStation.getSecureRtmpStream() != null && !StringUtils.isEmpty(liveStation.getSecureRtmpStream()))) {
                    sampleUrl = liveStation.getSecureRtmpStream();
                    streamType = StreamType.RTMP;
                } else if (liveStation.getPlsStream() != null && !StringUtils.isEmpty(liveStation.getPlsStream())) {
                    // fetchPlaylistEntries returns null when the file exceeds its size cap, and an
                    // empty list on network failure; both end the chain with INVALID.
                    plsUrls = fetchPlaylistEntries(liveStation.getPlsStream());
                    if (plsUrls != null && plsUrls.size() > 0) {
                        sampleUrl = plsUrls.remove(0);
                        streamType = StreamType.PLS;
                    } else {
                        streamType = StreamType.INVALID;
                        return null;
                    }
                } else {
                    streamType = StreamType.INVALID;
                    return null;
                }
                break;
            case HLS:
                if (liveStation.getShoutcastStream() != null && !StringUtils.isEmpty(liveStation.getShoutcastStream())) {
                    sampleUrl = liveStation.getShoutcastStream();
                    streamType = StreamType.SHOUTCAST;
                } else if (secureRtmpEnabled && (liveStation.getSecureRtmpStream() != null && !StringUtils.isEmpty(liveStation.getSecureRtmpStream()))) {
                    sampleUrl = liveStation.getSecureRtmpStream();
                    streamType = StreamType.RTMP;
                } else if (liveStation.getPlsStream() != null && !StringUtils.isEmpty(liveStation.getPlsStream())) {
                    plsUrls = fetchPlaylistEntries(liveStation.getPlsStream());
                    if (plsUrls != null && plsUrls.size() > 0) {
                        sampleUrl = plsUrls.remove(0);
                        streamType = StreamType.PLS;
                    } else {
                        streamType = StreamType.INVALID;
                        return null;
                    }
                } else {
                    streamType = StreamType.INVALID;
                    return null;
                }
                break;
            case SHOUTCAST:
                if (secureRtmpEnabled && (liveStation.getSecureRtmpStream() != null && !StringUtils.isEmpty(liveStation.getSecureRtmpStream()))) {
                    sampleUrl = liveStation.getSecureRtmpStream();
                    streamType = StreamType.RTMP;
                } else if (liveStation.getPlsStream() != null && !StringUtils.isEmpty(liveStation.getPlsStream())) {
                    plsUrls = fetchPlaylistEntries(liveStation.getPlsStream());
                    if (plsUrls != null && plsUrls.size() > 0) {
                        sampleUrl = plsUrls.remove(0);
                        streamType = StreamType.PLS;
                    } else {
                        streamType = StreamType.INVALID;
                        return null;
                    }
                } else {
                    streamType = StreamType.INVALID;
                    return null;
                }
                break;
            case RTMP:
                if (liveStation.getPlsStream() != null && !StringUtils.isEmpty(liveStation.getPlsStream())) {
                    plsUrls = fetchPlaylistEntries(liveStation.getPlsStream());
                    if (plsUrls != null && plsUrls.size() > 0) {
                        sampleUrl = plsUrls.remove(0);
                        streamType = StreamType.PLS;
                    } else {
                        streamType = StreamType.INVALID;
                        return null;
                    }
                } else {
                    streamType = StreamType.INVALID;
                    return null;
                }
                break;
            // Repeated PLS calls draw from the entries already fetched instead of downloading the
            // file again; once the list is empty the chain ends.
            case PLS:
                if (plsUrls.size() > 0) {
                    sampleUrl = plsUrls.remove(0);
                    streamType = StreamType.PLS;
                } else {
                    streamType = StreamType.INVALID;
                    return null;
                }
                break;
            // INVALID lands here and leaves sampleUrl null, so no URL is built, null is returned
            // and streamType stays INVALID.
            default:
                break;
        }
        // The carrier name is one of the buildUrl parameters; an empty string is used when none is
        // reported. appContext must already be set by reportEntry for this lookup.
        TelephonyManager telephonyManager = ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE));
        String connectionProvider = "";
        if (telephonyManager.getNetworkOperatorName() != null) {
            connectionProvider = telephonyManager.getNetworkOperatorName();
        }
        String callLetters = "";
        if (liveStation.getCallLetters() != null) {
            callLetters = liveStation.getCallLetters();
        }
        // Only a chosen URL is expanded. If hashing or building fails, the exception is printed
        // and the plain stream URL is returned unchanged.
        if (sampleUrl != null) {
            try {
                String hash = sha1Hex(reportEntryId);
                String date = String.valueOf(System.currentTimeMillis());
                sampleUrl = apiClient.buildUrl(reportEntryId, sampleUrl, callLetters, "Android", connectionProvider, "4.0", String.valueOf(Build.VERSION.RELEASE), "NowPlayingLiveRadioFragment", "false", String.valueOf(liveStation.getId()), 341, 8169, "1", hash, "iHeartRadioPlay-FiApp", date, "");
            } catch (IHeartRadioException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        LogHelper.logInfo(logTag,singletonLogPrefix + "IHEARTRADIO Nowplaying Live Radio : URL = " + sampleUrl);
        return sampleUrl;
    }

    /**
     * 10-second connect and read timeouts. Redirects are not followed automatically, so
     * fetchPlaylistEntries reads the Location header and follows one redirect itself.
     */
    private HttpsURLConnection openSecureConnection(String url) throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setInstanceFollowRedirects(false);
        return conn;
    }

    /**
     * Plain-HTTP counterpart of openSecureConnection with the same 10-second timeouts and the same
     * manual redirect handling.
     */
    private HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection httpUrlConnection;
        URL u;
        u = new URL(url);
        httpUrlConnection = (HttpURLConnection) u.openConnection();
        httpUrlConnection.setConnectTimeout(10000); //10 sec
        httpUrlConnection.setReadTimeout(10000);
        httpUrlConnection.setInstanceFollowRedirects(false);
        return httpUrlConnection;
    }

    /**
     * Reads the charset parameter of the Content-Type header. For "audio/x-scpls;
     * charset=ISO-8859-1" the header is split on ';', each part trimmed, and the text after
     * "charset=" becomes "ISO-8859-1"; the prefix test ignores case. If several charset parameters
     * appear the last one wins, and with none the result is UTF-8. A null connection throws
     * IllegalArgumentException.
     */
    protected String getCharset(URLConnection connection) {
        if (connection == null) {
            throw new IllegalArgumentException(
                    "URLConnection may not be null");
        }

        String[] params = connection.getContentType().split(";");

        String charSet = null;
        String param;
        for (int j = 0; j < params.length; j++) {
            param = params[j].trim();

            if (param.toLowerCase(
                    Locale.getDefault()
            ).startsWith("charset=")) {
                charSet = param.substring("charset=".length());
            }
        }

        if (charSet == null) {
            charSet = "UTF-8"; //Default to UTF-8 if nothing is provided
        }

        return charSet;
    }

    /**
     * Downloads a PLS playlist and returns the URLs on its File lines. It follows at most one 301
     * or 302 redirect, decodes the body in the server's charset and returns null once the body
     * passes 100 KB. A body that does not start with [playlist] yields an empty list. Unknown
     * host, SSL, socket and timeout failures send a zone command and a no-internet report and
     * return an empty list; any other exception is printed only.
     */
    private ArrayList<String> fetchPlaylistEntries(String plsUrl) {
        boolean invalidUrlDetected = false;
        ArrayList<String> entries = new ArrayList<String>();
        HttpURLConnection conn;
        try {
            if (plsUrl.startsWith("https://")) {
                conn = openSecureConnection(plsUrl);
            } else {
                conn = openConnection(plsUrl);
            }
            if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                if (conn.getHeaderField("Location") != null || StringUtils.isBlank(conn.getHeaderField("Location"))) {
                    URL url = new URL(conn.getHeaderField("Location"));
                    LogHelper.logInfo(logTag,singletonLogPrefix + url.toExternalForm());
                    if (url.toString().startsWith("https://")) {
                        conn = openSecureConnection(url.toString());
                    } else {
                        conn = openConnection(url.toString());
                    }
                }
            }
            final String encoding = getCharset(conn);
            final Reader reader = new InputStreamReader(conn.getInputStream(), encoding);
            final StringBuilder plsContent = new StringBuilder();
            final char[] buffer = new char[1024];
            int count = 0;
            while (count != -1) {
                count = reader.read(buffer);
                if (count != -1) {
                    plsContent.append(buffer, 0, count);
                }

                // The cap is checked after each read of up to 1024 chars, so the buffer can grow
                // past 102,400 chars by at most one chunk before the method gives up and returns
                // null.
                if (plsContent.length() > 100 * 1024) {
                    reader.close();
                    return null;
                }
            }
            reader.close();
            String requestString = plsContent.toString();
            // Case-insensitive test for the [playlist] header; any other body leaves the list
            // empty.
            if (requestString.toLowerCase(Locale.getDefault()).startsWith("[playlist]")) {
                entries = parsePlsEntries(plsContent.toString(), encoding);
            }
        } catch (UnknownHostException unknownHostException) {

            invalidUrlDetected = true;
        } catch (SSLProtocolException e) {

            invalidUrlDetected = true;
        } catch (SocketException socketEx) {

            invalidUrlDetected = true;
        } catch (ConnectTimeoutException exception) {

            invalidUrlDetected = true;
        } catch (SocketTimeoutException e) {
            invalidUrlDetected = true;

        } catch (SSLPeerUnverifiedException e) {

            invalidUrlDetected = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the network-type catches set this flag; entries is still empty then, so
        // resolveStreamUrl treats the PLS step as exhausted.
        if (invalidUrlDetected) {
            PlayerManager.getInstance().invokeCommand(getZone(), 9932691, new Object[0]);
            PlayFiController.getInstance().reportNoInternet();
        }
        return entries;
    }

    /**
     * Keeps the text after the first '=' of every line that starts with "file" in any case.
     * Example: "File1=X" gives "X", while "Title1=Y" is skipped. A file line without '=' is kept
     * whole, since indexOf returns -1 and substring(0) is the whole line.
     */
    private ArrayList<String> parsePlsEntries(String plsContent, String encoding) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(plsContent.getBytes()), encoding));
        String line;

        ArrayList<String> entries = new ArrayList<String>();

        while ((line = bufferedReader.readLine()) != null) {
            if (line.toLowerCase(
                    Locale.getDefault()
            ).startsWith("file")) {
                entries.add(line.substring(line.indexOf('=') + 1));
            }
        }
        bufferedReader.close();

        return entries;
    }

    /**
     * ************************************************************************
     * TalkStation Playback methods
     * *************************************************************************
     */
    protected PlayerError playTalkStation(TalkStation talkStation, SpeakerEnums.ZoneLayout zone) throws IHeartRadioException {

        // Starts a talk station: fetches a page of its episodes, queues them, requests a playback
        // URL for the first one and loads it. A null station or station id returns NO_ERROR
        // without doing anything. If the same station with the same start episode is already
        // active or prepared as custom talk on the zone, it only re-enables customTalkEnabled. On
        // success the episode keeps the player key from the playback response, which later done
        // and stage reports send.
        if (talkStation == null || talkStation.getTalkStationId() == null) {
            return PlayerError.NO_ERROR;
        } else {
            if (getTalkStation() != null && getTalkStation().getTalkStationId().contentEquals(talkStation.getTalkStationId()) && getEpisode().getEpisodeId() == talkStation.getStartEpisodeId() && (PlayerManager.getInstance().isActive(zone) || PlayerManager.getInstance().isPrepared(zone)) && PlayerManager.getInstance().getMediaType(zone) == MusicService.IHEARTRADIO_CUSTOM_TALK) {
                setCustomTalkEnabled(true);
                return PlayerError.NO_ERROR;
            }
            setCustomTalkEnabled(false);
            // streamTypeForTalk keeps the zone's previous media type, and onEvent compares
            // against it to decide whether listener tracking must start. A previous custom-talk
            // episode is reported as a station change first.
            streamTypeForTalk = PlayerManager.getInstance().getMediaType(currentZone);
            if (streamTypeForTalk == MusicService.IHEARTRADIO_CUSTOM_TALK) {
                reportStopAndReset(StreamReporting.ReportStage.StreamEndReason.STREAM_STATION_CHANGED, false);
            }
            toggleListener(true, zone);
            registerStatusListener(zone);
            registerVoteListener(zone);
            LogHelper.logInfo(logTag,singletonLogPrefix + "IHEARTRADIO Nowplaying Custom Talk : showId = " + talkStation.getTalkStationId() + " name: " + talkStation.getName());
            if (!customTalkEpisodeQueue.isEmpty()) {
                customTalkEpisodeQueue.clear();
            }

            TalkStationDataSet tsd = fetchTalkStationsByShow(talkStation.getTalkStationId(), 5, false, talkStation.getStartEpisodeId());
            // A null result, any error entry or an empty station array ends with
            // COULD_NOT_CONNECT_TO_STREAMING_SERVER; otherwise only the first station's episodes
            // are queued.
            if (tsd == null || tsd.getErrors() != null || tsd.getTalkStations().length <= 0) {
                LogHelper.logInfo(logTag,singletonLogPrefix + "IHEARTRADIO Nowplaying Custom Talk : Error while getting next episodes ");
                return PlayerError.COULD_NOT_CONNECT_TO_STREAMING_SERVER;
            } else {
                Episode episodes[] = tsd.getTalkStations()[0].getEpisodes();
                Collections.addAll(customTalkEpisodeQueue, episodes);
                if (!customTalkEpisodeQueue.isEmpty()) {
                    // The first episode leaves the queue before it plays, so the queue holds only
                    // what follows, which playNext then consumes.
                    Episode episode = customTalkEpisodeQueue.remove(0);
                    // requestPlayback already retries network failures; an IHeartRadioException it
                    // finally throws leaves this method, which declares it.
                    PlayBack pb = requestPlayback(1, episode.getEpisodeId(), true, true, PlayedFromType.PLAYED_FROM_TYPE_CUSTOM_TALK.getCode(), talkStation.getTalkStationId());
                    if (pb == null) {
                        return PlayerError.INVALID_URL;
                    }
                    String url = pb.getUrl();
                    if (url != null) {
                        String coverUrl = ImageUrlBuilder.buildImageUrl(String.valueOf(episode.getShowId()), ImageType.TYPE_PODCASTS, ImageSize.SIZE_LARGE);

                        LogHelper.logInfo(logTag,singletonLogPrefix + "IHEARTRADIO Nowplaying CustomTalk : episode Id = " + episode.getEpisodeId() + " Url = " + url + " and ArtistName = " + episode.getDescription() + "Album Name = " + episode.getShowName() + " CoverUrl = " + coverUrl);
                        // start playback
                        toggleListener(true, zone);
                        registerStatusListener(zone);
                        registerVoteListener(zone);
                        String albumName = episode.getShowName();
                        String itemName = episode.getTitle();
                        String playlistId = talkStation.getTalkStationId();
                        String playlistName = talkStation.getName();
                        PlayerError error = PlayerManager.getInstance().loadTrackFull(url, playlistName, playlistId, null, itemName, albumName, "", coverUrl, MusicService.IHEARTRADIO_CUSTOM_TALK, zone);

                        if (error == PlayerError.NO_ERROR) {
                            activePlaybackType = MusicService.IHEARTRADIO_CUSTOM_TALK;
                            talkStationOverrideId = null;
                            talkSecondReported = false;
                            resetErrorCount();
                            setTalkStation(talkStation);
                            episode.setPlayerKey(pb.getPlayerKey());
                            setEpisode(episode);
                            setZone(zone);
                            return error;
                        } else {
                            // A failed load sends the stop report and releases the zone through
                            // reportStreamStopped; the first episode gets no retry.
                            reportStreamStopped(StreamReporting.ReportStage.StreamEndReason.STREAM_STOPPED);
                            return error;
                        }
                    }
                    resetErrorCount();
                }
            }
        }
        return PlayerError.NO_ERROR;
    }

    /**
     * ************************************************************************
     * CustomRadio Playback methods
     * *************************************************************************
     */
    protected PlayerError playCustomRadio(CustomRadioInfo customRadio, int startIndex, SpeakerEnums.ZoneLayout zone) {
        // Starts a custom radio station from the given skip position: requests its first batch of
        // stream items, queues them and plays the first. The same station already active or
        // prepared as custom radio on the zone is left playing. Switching from another custom
        // radio reports a station change for the old track, and switching from talk closes the
        // episode report. Both skip flags are cleared first, so a new station starts unrestricted
        // until its first response says otherwise.
        if (customRadio == null || customRadio.getId() == null) {
            return PlayerError.NO_ERROR;
        } else {
            if (getCustomRadio() != null && getCustomRadio().getId().contentEquals(customRadio.getId()) &&
                    (PlayerManager.getInstance().isActive(zone) || PlayerManager.getInstance().isPrepared(zone)) && PlayerManager.getInstance().getMediaType(zone) == MusicService.IHEARTRADIO_CUSTOM_RADIO) {
                return PlayerError.NO_ERROR;
            }
            streamTypeForTalk = PlayerManager.getInstance().getMediaType(currentZone);
            hourSkipsExhausted = false;
            daySkipsExhausted = false;
            customRadioPosition = startIndex;
            if (streamTypeForTalk == MusicService.IHEARTRADIO_CUSTOM_RADIO) {
                reportTrackStatus(streamTypeForTalk, TrackStatus.TRACK_STATUS_STATIONCHANGE);
            } else if (streamTypeForTalk == MusicService.IHEARTRADIO_CUSTOM_TALK) {
                reportStopAndReset(StreamReporting.ReportStage.StreamEndReason.STREAM_STOPPED, false);
            }

            LogHelper.logInfo(logTag,singletonLogPrefix + "IHEARTRADIO Nowplaying Custom Radio : Id = " + customRadio.getId());
            // get initial streams for custom radio

            StreamingUrlInfo result = requestStreamingUrl(customRadio.getId(), customRadio.getSeedArtistId(), customRadio.getStartStreamReason(), false, startIndex);
            if (result == null || result.getStreamItems() == null || result.getStreamItems().length <= 0) {
                return PlayerError.INVALID_URL;
            }
            if (!customRadioQueue.isEmpty()) {
                customRadioQueue.clear();
            }
            Collections.addAll(customRadioQueue, result.getStreamItems());
            StreamItems item = customRadioQueue.remove(0);
            if (item == null) {
                LogHelper.logInfo(logTag,singletonLogPrefix + "IHeartRadio Nowplaying : getCustomRadioTrack returned NULL streamItem");
                return PlayerError.INVALID_URL;
            }
            // Items shorter than 5 seconds are refused with FILE_SIZE_TOO_SMALL; by then the item
            // has already been taken off the queue.
            if (item.getItemContent() != null && item.getItemContent().getDuration() < 5) {
                LogHelper.logInfo(logTag,singletonLogPrefix + "IHeartRadio Nowplaying : streamItem duration is < 5 ");
                return PlayerError.FILE_SIZE_TOO_SMALL;
            } else if (item.getItemContent() == null) {
                LogHelper.logInfo(logTag,singletonLogPrefix + "IHeartRadio Nowplaying : getCustomRadioTrack returned NULL streamItem");
                return PlayerError.INVALID_URL;
            } else {
                ItemContent trackItem = item.getItemContent();
                MusicService playerType = MusicService.IHEARTRADIO_CUSTOM_RADIO;
                String coverUrl = ImageUrlBuilder.buildImageUrl(String.valueOf(trackItem.getId()), ImageType.TYPE_TRACK, ImageSize.SIZE_LARGE);

                LogHelper.logInfo(logTag,singletonLogPrefix + "IHEARTRADIO Nowplaying CustomRadio : Track Id = " + trackItem.getId() + " Url = " + item.getStreamUrl() + " and ArtistName = " + trackItem.getArtistName() + "Album Name = " + trackItem.getAlbumName() + " CoverUrl = " + coverUrl);

                String playlistName = customRadio.getName();
                // Appends " Radio" unless the name already ends in the word Radio, and writes the
                // new name back to the station. Example: "Jazz" has one part and becomes "Jazz
                // Radio", and "Smooth Jazz Radio" is kept; a name that is just "Radio" also gets
                // the suffix, because the single-part test comes first.
                String[] nameParts = playlistName.split(" ");
                if (nameParts.length == 1 || !nameParts[nameParts.length - 1].contentEquals("Radio")) {
                    playlistName += " Radio";
                    customRadio.setName(playlistName);
                }

                String itemName = trackItem.getTitle();
                String albumName = trackItem.getAlbumName();
                String artistName = trackItem.getArtistName();
                String playlistId = customRadio.getId();
                PlayerError error = playRawUrl(item.getStreamUrl(), playlistName, playlistId, itemName, artistName, albumName, coverUrl, playerType, zone);
                if (error == PlayerError.NO_ERROR) {
                    activePlaybackType = MusicService.IHEARTRADIO_CUSTOM_RADIO;
                    toggleListener(true, zone);
                    registerStatusListener(zone);
                    registerVoteListener(zone);
                    setZone(zone);
                    resetErrorCount();
                    setCustomRadio(customRadio);
                    setStreamItem(item);
                    return error;
                } else {
                    LogHelper.logInfo(logTag,singletonLogPrefix + "  IHEARTRADIO Nowplaying CUSTOM_TALK :  CHECKTYPE ERROR  = " + error);
                }
            }
        }
        return PlayerError.NO_ERROR;
    }

    /**
     * ************************************************************************
     * Playlist Playback methods
     * *************************************************************************
     */
    protected PlayerError playPlaylist(StreamingUrlInfo playlistResponse, int startIndex, boolean shuffleEnabled, SpeakerEnums.ZoneLayout zone) {
        // Starts a playlist at startIndex, or at a random position when shuffle is requested, then
        // copies the items into playlistItems, clears the live, talk and custom radio state and
        // applies the shuffle mode. A null response or an out-of-range start returns NO_ERROR
        // without playing. Tracks of 5 seconds or less are refused with FILE_SIZE_TOO_SMALL.
        if (playlistResponse == null || playlistResponse.getStreamItems() == null) {
            return PlayerError.NO_ERROR;
        } else {
            int startPosition = startIndex;
            if (shuffleEnabled) {
                // Random start: for 12 items nextInt(12) picks an index from 0 to 11; that index
                // becomes playlistPosition and then slot 0 of the order that setShuffle builds
                // below.
                startPosition = (new Random(System.nanoTime())).nextInt(playlistResponse.getStreamItems().length);
            }
            if (startPosition < 0 || startPosition >= playlistResponse.getStreamItems().length) {
                return PlayerError.NO_ERROR;
            }
            StreamItems item = playlistResponse.getStreamItems()[startPosition];
            ItemContent track = item.getItemContent();
            if (track == null) {
                LogHelper.logInfo(logTag,singletonLogPrefix + "IHEARTRADIO Nowplaying : ItemContent is NULL ");
                return PlayerError.INVALID_URL;
            } else if (track.getDuration() <= 5) {
                LogHelper.logInfo(logTag,singletonLogPrefix + "IHEARTRADIO Nowplaying : track duration is < 5 ");
                return PlayerError.FILE_SIZE_TOO_SMALL;
            } else {
                LogHelper.logInfo(logTag,singletonLogPrefix + "IHeartRadio Nowplaying : Track Id = " + track.getId());
                String trackUrl = item.getStreamUrl();

                if (trackUrl == null) {
                    LogHelper.logInfo(logTag,singletonLogPrefix + "IHEARTRADIO Nowplaying : Track Url is NULL ");
                    return PlayerError.INVALID_URL;
                }
                LogHelper.logInfo(logTag,singletonLogPrefix + "IHeartRadio Nowplaying : Track URL = " + trackUrl);

                toggleListener(true, zone);

                String playlistName = playlistResponse.getPlaylistName();
                String playlistId = playlistResponse.getPlaylistId();
                String itemName = track.getTitle();
                String artistName = track.getArtistName();
                String albumName = track.getAlbumName();
                MusicService playerType = MusicService.IHEARTRADIO_PLAYLIST;
                String coverUrl = ImageUrlBuilder.buildImageUrl(String.valueOf(track.getId()), ImageType.TYPE_TRACK, ImageSize.SIZE_LARGE);

                PlayerError error = playRawUrl(trackUrl, playlistName, playlistId, itemName, artistName, albumName, coverUrl, playerType, zone);
                if (error == PlayerError.NO_ERROR) {
                    activePlaybackType = MusicService.IHEARTRADIO_PLAYLIST;
                    LogHelper.logInfo(logTag,singletonLogPrefix + "  IHEARTRADIO Nowplaying :  POSITION set to = " + startPosition);

                    toggleListener(true, zone);
                    registerStatusListener(zone);
                    registerVoteListener(zone);
                    setZone(zone);
                    resetErrorCount();
                    setStreamingUrlInfo(playlistResponse);
                    playlistPosition = startPosition;
                    playlistItems.clear();
                    playlistItems.addAll(Arrays.asList(playlistResponse.getStreamItems()));
                    setEpisode(null);
                    setCustomRadio(null);
                    setTalkStation(null);
                    setLiveStation(null);
                    setTrack(null);
                    // The parameter shadows the field: a false request keeps shuffle on if it
                    // already was, and true turns it on; setShuffle then rebuilds the order
                    // whenever shuffle ends up on.
                    if (!shuffleEnabled) {
                        shuffleEnabled = isShuffleEnabled();
                    }
                    setShuffle(shuffleEnabled);
                    return error;
                } else {
                    LogHelper.logInfo(logTag,singletonLogPrefix + "  IHEARTRADIO Nowplaying :  CHECKTYPE ERROR  = " + error);
                    return error;
                }
            }
        }
    }

    /**
     * Turning shuffle on lowers REPEAT_ONE to REPEAT_ALL and builds a fresh order that starts from
     * the current entry; turning it off keeps the old order. The mode is mirrored to PlayerManager
     * for the playlist type, while the repeat change applies only if the zone is playing a
     * playlist.
     */
    void setShuffle(boolean shuffle) {
        if (shuffle) {
            if (getRepeatMode() == RepeatMode.REPEAT_ONE) {
                setRepeatMode(RepeatMode.REPEAT_ALL);
            }
            rebuildShuffleOrder();
        }
        shuffleEnabled = shuffle;

        PlayerManager.getInstance().setShuffleMode(MusicService.IHEARTRADIO_PLAYLIST, shuffleEnabled);
    }

    private int getShuffleCursor() {
        return shuffleCursor;
    }

    /**
     * Builds a random order of every playlist index except the current one, puts the current index
     * in front and resets the cursor to slot 0. Example: 5 items at position 2: [0, 1, 3, 4] is
     * shuffled to, say, [4, 0, 3, 1] and becomes [2, 4, 0, 3, 1]. Because list values equal their
     * indexes before shuffling, remove(savedPosition) by index removes exactly that value.
     */
    private void rebuildShuffleOrder() {
        int listCount = playlistItems.size();
        int savedPosition = playlistPosition;
        shuffleCursor = 0;
        if (shuffleOrder == null) {
            shuffleOrder = new ArrayList<>();
        } else {
            shuffleOrder.clear();
        }
        for (int i = 0; i < listCount; i++)
            shuffleOrder.add(i);
        if (savedPosition >= 0 && playlistItems.size() != 0) {
            shuffleOrder.remove(savedPosition);
        }
        Random ran = new Random(System.nanoTime());
        // Fisher-Yates: each step swaps slot i with a random slot from 0 to i, which gives every
        // ordering the same chance.
        for (int i = shuffleOrder.size() - 1; i > 0; i--) {
            int index = ran.nextInt(i + 1);
            int trackId = shuffleOrder.get(i);
            shuffleOrder.set(i, shuffleOrder.get(index));
            shuffleOrder.set(index, trackId);
        }
        // With the current index in slot 0 and the cursor there, the first nextShuffleIndex call
        // moves to a different entry.
        shuffleOrder.add(0, savedPosition);
    }

    /**
     * Advances the cursor and wraps past the last slot to slot 0, so with order [2, 4, 0, 3, 1]
     * and the cursor at 4 the next index is 2 again. An order is built first if none exists yet.
     */
    private int nextShuffleIndex() {
        if (shuffleOrder == null)
            rebuildShuffleOrder();
        shuffleCursor++;
        if (shuffleCursor >= shuffleOrder.size())
            shuffleCursor = 0;
        return shuffleOrder.get(shuffleCursor);
    }

    /**
     * Steps back and wraps from slot 0 to the last slot; the upper-bound test also moves a cursor
     * that lies past the end of a shorter rebuilt order onto the last slot.
     */
    private int previousShuffleIndex() {
        if (shuffleOrder == null)
            rebuildShuffleOrder();
        shuffleCursor--;
        if (shuffleCursor < 0 || shuffleCursor >= shuffleOrder.size())
            shuffleCursor = shuffleOrder.size() - 1;
        return shuffleOrder.get(shuffleCursor);
    }

    RepeatMode getRepeatMode() {
        return (repeatMode != null) ? repeatMode : RepeatMode.REPEAT_OFF;
    }

    /**
     * Takes effect only while the zone is playing a playlist; otherwise the request is ignored and
     * the stored mode stays as it was.
     */
    private synchronized void setRepeatMode(RepeatMode repeatMode) {
        MusicService playerType = PlayerManager.getInstance().getMediaType(getZone());
        if (playerType == MusicService.IHEARTRADIO_PLAYLIST) {
            this.repeatMode = repeatMode;
            PlayerManager.getInstance().setRepeatMode(MusicService.IHEARTRADIO_PLAYLIST, this.repeatMode);
        }

    }

    /**
     * Cycles OFF → ALL → ONE → OFF. Moving to ONE also turns shuffle off, just as setShuffle lifts
     * ONE to ALL when shuffle turns on, so shuffle and REPEAT_ONE are not on together.
     */
    synchronized void cycleRepeatMode() {

        switch (getRepeatMode()) {
            case REPEAT_OFF:
                setRepeatMode(RepeatMode.REPEAT_ALL);
                break;
            case REPEAT_ONE:
                setRepeatMode(RepeatMode.REPEAT_OFF);
                break;
            case REPEAT_ALL:
                setRepeatMode(RepeatMode.REPEAT_ONE);
                if (isShuffleEnabled()) {
                    setShuffle(false);
                }
                break;
            default:
                break;
        }
    }

    boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    /**
     * ************************************************************************
     * general playback methods
     * *************************************************************************
     */
    private boolean toggleListener(boolean active, SpeakerEnums.ZoneLayout zone) {
        if (!active) {
            stopPlayback(zone);
        } else {
            PlayerManager.getInstance().addCallback((ErrorListener) this, zone);
        }
        return true;
    }

    private void registerStatusListener(SpeakerEnums.ZoneLayout zone) {
        PlayerManager.getInstance().addListener((EventListener) this, zone);
    }

    private void registerVoteListener(SpeakerEnums.ZoneLayout zone) {
        PlayerManager.getInstance().addStateCallback((ProgressListener) this, zone);
    }

    /**
     * Loads a URL with its display metadata on the zone. For non-live types a failure is counted:
     * while fewer than five failures have accumulated it moves on through playNext, resets the
     * count and returns NO_ERROR although this URL failed; at the limit it sends the stop report,
     * releases the zone and flags a playback error. Live radio failures are returned unchanged, so
     * the caller can run its own format fallback.
     */
    PlayerError playRawUrl(String uri, String playlistName, String playlistId, String itemName, String artistName, String albumName, String coverUrl, MusicService playerType, SpeakerEnums.ZoneLayout zone) {
        PlayerError error = PlayerError.NO_ERROR;
        if (uri == null) {
            return PlayerError.INVALID_URL;
        } else {
            error = PlayerManager.getInstance().loadTrackFull(uri, playlistName, playlistId, null, itemName, artistName, albumName, coverUrl, playerType, zone);
            if (error != PlayerError.NO_ERROR && playerType != MusicService.IHEARTRADIO_LIVE_RADIO) {
                incrementErrorCount();
                if (shouldRetry(zone)) {
                    // playNext can come back into playRawUrl, so a run of failing items recurses
                    // and accumulates errors until one item loads or the count reaches five.
                    playNext(playerType, false, zone);
                    resetErrorCount();
                    error = PlayerError.NO_ERROR;
                } else {
                    reportStreamStopped(StreamReporting.ReportStage.StreamEndReason.STREAM_STOPPED);
                    PlayFiController.getInstance().setErrorForZone(zone, SpeakerEnums.ErrorType.PLAYFI_PLAYBACK_ERROR);
                }
            }
        }
        return error;
    }

    /**
     * ************************************************************************
     * voting methods
     * *************************************************************************
     */
    protected boolean isThumbsUpTrack(int trackId) {
        // Fills the liked list on first use from the tracks of the first featured live radio
        // station, then answers by membership. An empty list is the only marker of not loaded yet,
        // so each call with an empty list fetches again.
        if (likedTrackIds != null && likedTrackIds.isEmpty()) {
            // load list
            LiveRadioDataSet liveRadios = fetchFeaturedLiveRadio();
            if (liveRadios != null && liveRadios.getLiveRadioStations() != null) {
                if (liveRadios.getLiveRadioStations().length > 0) {
                    for (Track track : liveRadios.getLiveRadioStations()[0].getTracks()) {
                        likedTrackIds.add(track.getTrackId());
                    }
                }
            }
        }
        return likedTrackIds != null ? likedTrackIds.contains(trackId) : false;
    }

    /**
     * Null or empty arrays add nothing, and duplicates are kept; the lists must have been created
     * by reportEntry.
     */
    protected void cacheLongIds(long[] trackIds, long[] episodeIds) {
        if (trackIds != null && trackIds.length > 0) {
            for (long id : trackIds) {
                trackIdLongs.add(id);
            }
        }

        if (episodeIds != null && episodeIds.length > 0) {
            for (long id : episodeIds) {
                episodeIdLongs.add(id);
            }
        }
    }

    /**
     * Same lazy load as isThumbsUpTrack, but from the top live radio list into the disliked ids;
     * the list must have been created by reportEntry.
     */
    protected boolean isThumbsDownTrack(int trackId) {
        if (dislikedTrackIds.isEmpty()) {
            // load list
            LiveRadioDataSet liveRadios = fetchLiveRadioTracks();
            if (liveRadios != null && liveRadios.getLiveRadioStations() != null) {
                if (liveRadios.getLiveRadioStations().length > 0) {
                    for (Track track : liveRadios.getLiveRadioStations()[0].getTracks()) {
                        dislikedTrackIds.add(track.getTrackId());
                    }
                }
            }
        }
        return dislikedTrackIds.contains(trackId);
    }

    /**
     * Sends a custom radio rating through the matching API call; RESET counts as done when
     * fetchCustomRadio returns a data set without errors. Only when the server accepts it is the
     * vote also recorded on the current custom radio, which must be set at that point.
     */
    protected boolean voteOnCustomRadio(long trackId, String seedArtistId, ThumbsRating rating) {
        boolean updated = false;
        switch (rating) {
            case THUMBS_UP:
                updated = apiClient.hasCustomRadio(trackId, seedArtistId);
                break;
            case THUMBS_DOWN:
                updated = apiClient.checkCustomRadio(trackId, seedArtistId);
                break;
            case RESET:
                CustomRadioDataSet crData = fetchCustomRadio(seedArtistId, trackId);
                if (crData != null && crData.getErrors() == null) {
                    updated = true;
                }
                break;
            default:
                break;
        }
        if (updated) {
            CustomRadioInfo radio = getCustomRadio();
            radio.voteOnTrack(rating, trackId);
            setCustomRadio(radio);
        }
        return updated;
    }

    /**
     * Toggles a live radio rating. If the track is already in the matching list, the vote is
     * withdrawn through fetchLiveRadioStations and the id leaves that list; otherwise the vote is
     * sent and the id moves from the opposite list into the matching one. Example: thumbs up on
     * track 7 held in the disliked list: hasLiveRadio succeeds, so 7 leaves the disliked list and
     * joins the liked one. Returns true only when the server accepted the change.
     */
    protected boolean voteOnLiveRadio(int trackId, String stationKey, ThumbsRating rating) {
        boolean updated = false;
        // Boxed so that remove(Object) removes by value; remove(int) with the primitive would
        // remove by position instead.
        Integer trackIdValue = trackId;

        if (rating == ThumbsRating.THUMBS_UP) {
            if (isThumbsUpTrack(trackId)) {
                LiveRadioDataSet liveRadios = fetchLiveRadioStations(String.valueOf(trackId), stationKey);
                if (liveRadios != null && liveRadios.getErrors() == null) {
                    updated = true;
                    if (likedTrackIds.contains(trackIdValue)) {
                        likedTrackIds.remove(trackIdValue);
                    }
                }

            } else if (apiClient.hasLiveRadio(trackId, stationKey)) {
                updated = true;
                if (dislikedTrackIds.contains(trackIdValue)) {
                    dislikedTrackIds.remove(trackIdValue);
                }
                if (!likedTrackIds.contains(trackIdValue)) {
                    likedTrackIds.add(trackIdValue);
                }
            }
        } else if (rating == ThumbsRating.THUMBS_DOWN) {
            if (isThumbsDownTrack(trackId)) {
                LiveRadioDataSet liveRadios = fetchLiveRadioStations(String.valueOf(trackId), stationKey);
                if (liveRadios != null && liveRadios.getErrors() == null) {
                    updated = true;
                    if (dislikedTrackIds.contains(trackIdValue)) {
                        dislikedTrackIds.remove(trackIdValue);
                    }
                }
            } else if (apiClient.checkLiveRadio(trackId, stationKey)) {
                updated = true;
                if (likedTrackIds.contains(trackIdValue)) {
                    likedTrackIds.remove(trackIdValue);
                }
                if (!dislikedTrackIds.contains(trackIdValue)) {
                    dislikedTrackIds.add(trackIdValue);
                }
            }
        }
        return updated;
    }

    /**
     * ************************************************************************
     * station favoriting methods
     * *************************************************************************
     */
    protected boolean isFavoriteStation(String id) {
        // Answers from the local list only; before reportEntry has created it the answer is false.
        return favoriteStationIds != null ? favoriteStationIds.contains(id) : false;
    }

    protected void addFavoriteStations(FavoriteStation[] favStations) {
        if (favStations != null && favStations.length > 0) {
            for (FavoriteStation favStation : favStations) {
                if (favStation != null) {
                    // Duplicates are not filtered here, unlike followStation and updateFavorite,
                    // which add an id only when it is absent.
                    favoriteStationIds.add(favStation.getId());
                }
            }
        }
    }

    protected void removeFavoriteStation(String id) {
        if (id != null && favoriteStationIds != null && favoriteStationIds.contains(id)) {
            favoriteStationIds.remove(id);
        }
    }

    /**
     * Toggles favorite state keyed by call letters: a known favorite is removed through
     * checkStatus, otherwise it is added through updateFavorites. The local list changes only when
     * the API call returns true, and the return value tells whether it did.
     */
    protected boolean updateFavorite(String callLetters, String stationId, ContextType context) {
        boolean updated = false;
        if (isFavoriteStation(callLetters)) {
            if (apiClient.checkStatus(callLetters, context.getCode())) {
                updated = true;
                if (favoriteStationIds.contains(callLetters)) {
                    favoriteStationIds.remove(callLetters);
                }
            }
        } else {
            if (apiClient.updateFavorites(callLetters, stationId, context.getCode())) {
                updated = true;
                if (!favoriteStationIds.contains(callLetters)) {
                    favoriteStationIds.add(callLetters);
                }
            }
        }
        return updated;
    }

    /**
     * ************************************************************************
     * general purpose methods
     * *************************************************************************
     */
    protected boolean checkCredentials(String id, String favoriteKey) {
        return apiClient.removeFavorite(id, favoriteKey);
    }

    protected ShowRestValue fetchShowRest(int startIndex, int offset, int switchGenreEnableFlag) {

        return apiClient.getShowRestValue(startIndex, offset, switchGenreEnableFlag);
    }

    protected Profile getProfile() {
        return apiClient.getProfile();
    }

    /**
     * ************************************************************************
     * talk station methods
     * *************************************************************************
     */
    protected TalkStationDataSet fetchTalkStations(int startIndex, boolean preloadShow) throws IHeartRadioException {
        TalkStationDataSet result = null;
        int attemptCount = 0;
        // Retries host-resolution failures and timeouts up to five times with a 100 ms pause. The
        // sixth such failure, or any other error, is rethrown.
        do {
            try {
                result = apiClient.getTalkStations(startIndex, preloadShow);
            } catch (IHeartRadioException e) {
                if ((e.getIHeartRadioErrorEnum() == IHeartRadioErrorCode.COULDNT_RESOLVE_HOST ||
                        e.getIHeartRadioErrorEnum() == IHeartRadioErrorCode.OPERATION_TIMEDOUT) && attemptCount < 5) {
                    attemptCount++;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                    }
                } else {
                    throw e;
                }
            }
        } while (result == null);
        return result;
    }

    protected TalkStationDataSet fetchTalkStationsByShow(String id, int startIndex, boolean preloadShow, int storeId) throws IHeartRadioException {
        TalkStationDataSet result = null;
        int attemptCount = 0;
        do {
            try {
                result = apiClient.getTalkStationsForQuery(id, startIndex, preloadShow, storeId);
            } catch (IHeartRadioException e) {
                if ((e.getIHeartRadioErrorEnum() == IHeartRadioErrorCode.COULDNT_RESOLVE_HOST ||
                        e.getIHeartRadioErrorEnum() == IHeartRadioErrorCode.OPERATION_TIMEDOUT) && attemptCount < 5) {
                    attemptCount++;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                    }
                } else {
                    throw e;
                }
            }
        } while (result == null);
        return result;
    }

    /**
     * ************************************************************************
     * reporting methods
     * *************************************************************************
     */
    protected ReportStream reportStreamStart(int caller, int refId, String trackName, long trackExt,
                                             String className, int refValue, int stateId, int typeId, String coverUrl, String stationKey, boolean requestType) {


        // Forwards the first-stage stream report; reportStreamEvent sends it when a talk episode
        // starts.
        LogHelper.logInfo(logTag,akamaiLogPrefix + " CUSTOM : REPORT_STREAM_ONE");

        return apiClient.getReportStream(caller, refId, trackName, trackExt, className, refValue, stateId, typeId, coverUrl, stationKey, requestType);
    }

    protected ReportStream reportStreamPlayed(int caller, int refId, String trackName, long trackExt,
                                                String className, int refValue, int stateId, int typeId, String coverUrl, String stationKey, boolean requestType) {


        LogHelper.logInfo(logTag,akamaiLogPrefix + " CUSTOM : REPORT_STREAM_TWO");

        // Forwards the second-stage stream report; onProgress triggers it once a talk episode has
        // played 15 seconds.
        return apiClient.openReportStream(caller, refId, trackName, trackExt, className, refValue, stateId, typeId, coverUrl, stationKey, requestType);

    }

    protected ReportStream reportStreamDone(int caller, int refId, String trackName, int refValue, String className,
                                            String groupId, String stationKey, long typeId, int stateId) {


        LogHelper.logInfo(logTag,akamaiLogPrefix + " CUSTOM : REPORT_STREAM_DONE - reason - " + refValue);

        // reportStopAndReset calls this with the end reason's ordinal as refValue and the played
        // seconds, as text, in className.
        return apiClient.getReportStreamById(caller, refId, trackName, refValue, className,
                groupId, stationKey, typeId, stateId);
    }

    protected boolean reportLiveStreamStarted(int refId, String requestKey, String itemId) {


        LogHelper.logInfo(logTag,akamaiLogPrefix + " LIVE : REPORT_STREAM_STARTED ");

        // onEvent calls this in the background when live radio starts playing while logged in.
        return apiClient.checkFavoriteStatus(refId, requestKey, itemId);

    }

    protected TrackDataSet fetchTrack(int trackId) {
        return apiClient.getTracks(trackId);
    }

    protected String fetchAndoTracking(String stationId, String partner, String userId, String sessionId, String extra, long cacheBuster) {
        return apiClient.resolveToken(stationId, partner, userId, sessionId, extra, cacheBuster);
    }

    protected String pingAndoTracking(String trackingId, long cacheBuster) {
        return apiClient.resolveName(trackingId, cacheBuster);
    }

    protected LiveRadioDataSet fetchLiveRadioById(String id) {
        return apiClient.getLiveRadioByName(id);
    }

    protected CustomRadioDataSet fetchCustomRadioById(String id) {
        return apiClient.getCustomRadioById(id);
    }

    protected CustomRadioDataSet fetchCustomRadioDetails(String id) {
        return apiClient.getCustomRadioByName(id);
    }

    protected MarketDataSet[] fetchMarkets(int activeFlag, int userId, String locationId, String radioGenre,
                                           String radioKey, String lastDate, String radioFrecuency, String radioId,
                                           String boundByType, boolean homeScreenFlag, String notifyTime) {
        return apiClient.getMarkets(activeFlag, userId, locationId, radioGenre, radioKey, lastDate, radioFrecuency,
                radioId, boundByType, homeScreenFlag, notifyTime);
    }

    protected LiveRadioDataSet fetchLiveRadioForStation(int stationId, boolean active) {
        return apiClient.getLiveRadioByFlag(stationId, active);
    }

    protected CodeDataSet fetchCode(String key, String value) {
        return apiClient.getCodes(key, value);
    }

    protected void logout() {
        // Under playbackLock: closes a running talk episode report, logs the client out, clears
        // the skip flags and id lists, notifies the listener, then releases the zone and sends the
        // zone command. The stop report runs before apiClient.logout, so it is sent while the
        // session is still logged in.
        synchronized (playbackLock) {
            PlayerManager playerManager = PlayerManager.getInstance();
            if (currentZone != null && activePlaybackType != null && (playerManager.isPrepared(currentZone) || playerManager.isActive(currentZone))
                    && activePlaybackType == MusicService.IHEARTRADIO_CUSTOM_TALK) {
                reportStopAndReset(StreamReporting.ReportStage.StreamEndReason.STREAM_STOPPED, false);
            }
            apiClient.logout();
            hourSkipsExhausted = false;
            daySkipsExhausted = false;
            clearQueues();
            notifyListenerChanged();
            playerManager.releaseZone(getZone());
            playerManager.invokeCommand(getZone(), 9932691, new Object[0]);
        }
    }

    protected boolean isPlayerReady() {
        return apiClient.isLoggedIn();
    }

    @Override
    public void onError(final SpeakerEnums.ZoneLayout zone, MusicService playerType, MediaError mediaError) {
        LogHelper.logDebug(logTag, singletonLogPrefix + "MEDIA ERROR OCCURRED , player has encountered an error");
        LogHelper.logInfo(logTag, playbackLogPrefix + "Live Radio :  MEDIA ERROR  = " + mediaError.name());
        final PlayerManager playerManager = PlayerManager.getInstance();
        // A null tracked zone is replaced by ZONE_0, so the media-type lookup below has a zone to
        // query.
        if (currentZone == null) {
            currentZone = SpeakerEnums.ZoneLayout.ZONE_0;
        }
        registerStatusListener(zone);
        if (playerManager.getMediaType(currentZone) == MusicService.IHEARTRADIO_LIVE_RADIO && getLiveStation() != null) {
            // retry the remaining stream formats of the current station
            new Thread(new Runnable() {
                @Override
                public void run() {
                    do {
                        LiveStation liveStation = getLiveStation();
                        // streamType still names the format that failed, so each pass yields the
                        // next format, or the next PLS entry once PLS is reached.
                        String sampleUrl = resolveStreamUrl(streamType, liveStation);
                        if (sampleUrl == null || streamType == StreamType.INVALID) {
                            IHeartRadioManager.getInstance().setStatus(IHeartRadioErrorCode.IHEARTRADIO_PLAYBACK_ERROR, zone);
                            toggleListener(false, zone);
                            return;
                        }
                        String itemName = liveStation.getName();
                        String artistName = liveStation.getDescription();
                        String coverUrl = ImageUrlBuilder.buildImageUrl(String.valueOf(liveStation.getId()), ImageType.TYPE_LIVE_STATION, ImageSize.SIZE_LARGE);
                        PlayerError error = playerManager.loadTrackFull(sampleUrl, null, "" + liveStation.getId(), null, itemName,
                                artistName, "", coverUrl, MusicService.IHEARTRADIO_LIVE_RADIO, zone);
                        LogHelper.logInfo(logTag, "============================= FORMAT ERROR = " + error);
                        if (PlayerError.NO_ERROR == error) {
                            LogHelper.logInfo(logTag, playbackLogPrefix + "playback started with , URL= " + sampleUrl);
                            LogHelper.logInfo(logTag, playbackLogPrefix + "type: " + streamType.getLabel());
                            activePlaybackType = MusicService.IHEARTRADIO_LIVE_RADIO;
                            resetErrorCount();
                            plsUrls.clear();
                            liveStation.setNowPlayingUrl(sampleUrl);
                            setLiveStation(liveStation);
                            setTrack(null);
                            scheduleScanRecommendations(liveStation);
                            setZone(zone);
                            return;
                        }
                        LogHelper.logDebug(logTag, singletonLogPrefix + "Failed! Try next url ");
                    } while (streamType != StreamType.INVALID);
                }
            }).start();
        } else {
            IHeartRadioManager.getInstance().setStatus(IHeartRadioErrorCode.IHEARTRADIO_PLAYBACK_ERROR, zone);
            toggleListener(false, zone);
        }
    }

    @Override
    public void onEvent(SpeakerEnums.ZoneLayout zone, MusicService playerType, PlaybackEvent event) {
        switch (playerType) {
            case IHEARTRADIO_CUSTOM_TALK:
            case IHEARTRADIO_CUSTOM_RADIO:
                switch (event) {
                    case PLAY_STARTED:
                        reportStreamEvent(playerType, StreamReporting.ReportStage.REPORT_STREAM_ONE);
                        if (playerType == MusicService.IHEARTRADIO_CUSTOM_RADIO
                                && streamTypeForTalk != MusicService.IHEARTRADIO_CUSTOM_RADIO) {
                            streamTypeForTalk = MusicService.IHEARTRADIO_CUSTOM_RADIO;
                            startListenerTracking();
                            break;
                        }
                        if (playerType == MusicService.IHEARTRADIO_CUSTOM_TALK
                                && streamTypeForTalk != MusicService.IHEARTRADIO_CUSTOM_TALK) {
                            streamTypeForTalk = MusicService.IHEARTRADIO_CUSTOM_TALK;
                            startListenerTracking();
                        }
                        break;
                    case EXTERNAL_PAUSE:
                    case PAUSED:
                        if (pingTimer != null && pingActive) {
                            lastPauseTimeMs = System.currentTimeMillis();
                        }
                        break;
                    case RESUMED:
                        // restart listener tracking after a pause longer than three minutes
                        if (lastPauseTimeMs != 0l && (System.currentTimeMillis() - lastPauseTimeMs) / 1000l > 180l) {
                            // Example: paused at time 0 and resumed 200,000 ms later: 200 s > 180
                            // s, so tracking starts again. A resume after 180,999 ms gives 180 by
                            // integer division, which is not greater than 180, so nothing
                            // restarts.
                            startListenerTracking();
                        }
                        // Cleared either way, so a later resume without a new pause cannot restart
                        // tracking.
                        lastPauseTimeMs = 0l;
                        break;
                    case END_OF_TRACK:
                        // A finished talk episode sends a completed done report; a finished custom
                        // radio track sends a done status with the last progress position.
                        if (playerType == MusicService.IHEARTRADIO_CUSTOM_TALK) {
                            reportStopAndReset(StreamReporting.ReportStage.StreamEndReason.STREAM_COMPLETED, false);
                            break;
                        }
                        reportTrackStatus(playerType, TrackStatus.TRACK_STATUS_DONE);
                        break;
                    default:
                        break;
                }
                break;
            case IHEARTRADIO_LIVE_RADIO:
                switch (event) {
                    case PLAY_STARTED:
                        // Reported only while logged in; the thread reads the live station when it
                        // runs, so the station must still be set at that time.
                        if (isPlayerReady()) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        reportLiveStreamStarted(PlayedFromType.PLAYED_FROM_TYPE_LIVE_RADIO.getCode(), "playfi.appliance.us",
                                                String.valueOf(getLiveStation().getId()));
                                        fetchLiveRadioForStation(getLiveStation().getId(), true);
                                    } catch (IHeartRadioException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                        break;
                    case EXTERNAL_PAUSE:
                    case PAUSED: {
                        // Pausing clears any voted track and republishes the station itself as the
                        // now-playing item, through the same invokeCommand call that submitVote
                        // uses.
                        String coverUrl = ImageUrlBuilder.buildImageUrl(String.valueOf(getLiveStation().getId()), ImageType.TYPE_LIVE_STATION, ImageSize.SIZE_MEDIUM);
                        setTrack(null);
                        String playlistName = getLiveStation().getName();
                        String playlistId = "" + getLiveStation().getId();
                        MediaItem playbackItem = new MediaItem(getLiveStation().getNowPlayingUrl(), playlistName, playlistId, "username", playlistName, getLiveStation().getDescription(), "", coverUrl);
                        PlayerManager.getInstance().invokeCommand(zone, 9932694, new Object[]{playbackItem, activePlaybackType});
                        break;
                    }
                    case RESUMED: {
                        String playlistName = getLiveStation().getName();
                        String playlistId = "" + getLiveStation().getId();
                        String description = getLiveStation().getDescription();
                        String coverUrl = ImageUrlBuilder.buildImageUrl(String.valueOf(getLiveStation().getId()), ImageType.TYPE_LIVE_STATION, ImageSize.SIZE_MEDIUM);
                        MediaItem playbackItem = new MediaItem(getLiveStation().getNowPlayingUrl(), playlistName, playlistId, "usename", playlistName, description, "", coverUrl);
                        PlayerManager.getInstance().invokeCommand(zone, 9932694, new Object[]{playbackItem, activePlaybackType});
                        break;
                    }
                    default:
                        break;
                }
                break;
            case IHEARTRADIO_PLAYLIST:
                switch (event) {
                    case PLAY_STARTED:
                        reportPlaylistTrackStatus(activePlaybackType, TrackStatus.TRACK_STATUS_START);
                        break;
                    case END_OF_TRACK:
                        reportPlaylistTrackStatus(activePlaybackType, TrackStatus.TRACK_STATUS_DONE);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * On a background thread, requests a tracking session for the zone's content type and, if the
     * reply has the form interval,id, stores both and starts the ping timer. Example: a reply
     * "30,abc" gives pings every 30 seconds carrying abc. A reply without a comma leaves the old
     * timer running, and a non-numeric interval is caught and printed. The station id sent depends
     * on whether the zone plays custom radio or talk, and stays empty for other types.
     */
    private void startListenerTracking() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    lastPauseTimeMs = 0l;
                    long cacheBuster = new Random(10000000000l).nextLong();
                    String stationId = "";
                    if (PlayerManager.getInstance().getMediaType(currentZone) == MusicService.IHEARTRADIO_CUSTOM_RADIO) {
                        stationId = "20731";
                    } else if (PlayerManager.getInstance().getMediaType(currentZone) == MusicService.IHEARTRADIO_CUSTOM_TALK) {
                        stationId = "23049";
                    }
                    String response = fetchAndoTracking(stationId, "Play-Fi", "", "", "", cacheBuster);
                    LogHelper.logInfo(logTag,andoLogPrefix + " NewListenerAndoTracking: stationId:  " + stationId + ", response: " + response + ", cacheBuster " + cacheBuster);
                    if (response != null) {
                        String[] tmp = response.split(",");
                        if (tmp.length > 1) {
                            try {
                                pingIntervalSeconds = Integer.valueOf(tmp[0]);
                                andoTrackingId = tmp[1];
                                startPingTimer();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                } catch (IHeartRadioException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Replaces any running ping timer with one that first fires after one interval and then every
     * interval: 30 seconds gives ticks at 30,000 ms, 60,000 ms and so on. Each tick pings only
     * while the zone is active with custom radio or talk, and each ping runs on its own thread, so
     * a slow reply does not hold up the timer. An interval of 0 makes scheduleAtFixedRate throw
     * IllegalArgumentException, which the catch in startListenerTracking prints.
     */
    private void startPingTimer() {
        final PlayerManager playerManager = PlayerManager.getInstance();

        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
        pingActive = true;
        pingTimer = new Timer();
        pingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (playerManager.isActive(currentZone) && (playerManager.getMediaType(currentZone) == MusicService.IHEARTRADIO_CUSTOM_RADIO || playerManager.getMediaType(currentZone) == MusicService.IHEARTRADIO_CUSTOM_TALK)) {
                    if (andoTrackingId != null) {
                        final long ts = new Random(10000000000l).nextLong();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String response = pingAndoTracking(andoTrackingId, ts);
                                    LogHelper.logInfo(logTag,andoLogPrefix + " PingAndoTracking: " + response + ", cacheBuster " + ts);
                                } catch (IHeartRadioException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            }
        }, pingIntervalSeconds * 1000, pingIntervalSeconds * 1000);

    }

    /**
     * Sends one report stage on a new thread, so the calling listener method does not wait on the
     * network. Talk sends stage one or two for the current episode, custom radio sends a start or
     * 15-second status for the current item, and playlists send only the 15-second status. When
     * the needed state is missing, the report is skipped without notice.
     */
    private void reportStreamEvent(final MusicService playerType, final StreamReporting.ReportStage stage) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (playerType) {
                        case IHEARTRADIO_CUSTOM_TALK:
                            if ((getTalkStation() != null) && (getEpisode() != null)) {
                                switch (stage) {
                                    case REPORT_STREAM_ONE:
                                        reportStreamStart(PlayedFromType.PLAYED_FROM_TYPE_CUSTOM_TALK.getCode(),
                                                getEpisode().getEpisodeId(), getEpisode().getPlayerKey(), System.currentTimeMillis(),
                                                getTalkStation().getTalkStationId(), 0, 0, 0,
                                                "", "", true);
                                        break;
                                    case REPORT_STREAM_TWO:
                                        reportStreamPlayed(PlayedFromType.PLAYED_FROM_TYPE_CUSTOM_TALK.getCode(),
                                                getEpisode().getEpisodeId(), getEpisode().getPlayerKey(), System.currentTimeMillis(),
                                                getTalkStation().getTalkStationId(), 0, 0, 0,
                                                "", "", true);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case IHEARTRADIO_CUSTOM_RADIO:
                            if ((getCurrentStreamItem() != null) && (getCustomRadio() != null)) {
                                switch (stage) {
                                    case REPORT_STREAM_ONE:

                                        LogHelper.logInfo(logTag,akamaiLogPrefix + " : REPORT_STREAM_ONE");

                                        reportPlayback(0, TrackStatus.TRACK_STATUS_START.ordinal(),
                                                getCurrentStreamItem().getReportPayload(), getCustomRadio().getId(), StationType.STATION_RADIO.ordinal(), System.currentTimeMillis());
                                        break;
                                    case REPORT_STREAM_TWO:
                                        reportPlayback(15, TrackStatus.TRACK_STATUS_PLAYED_15.ordinal(),
                                                getCurrentStreamItem().getReportPayload(), getCustomRadio().getId(), StationType.STATION_RADIO.ordinal(), System.currentTimeMillis());
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case IHEARTRADIO_PLAYLIST:
                            StreamingUrlInfo playlist = getStreamingUrlInfo();
                            int position = getPlaylistPosition();
                            // Position -1, left by stopPlayback, skips the report instead of
                            // indexing the items.
                            if (playlist != null && playlist.getStreamItems() != null && position != -1) {
                                StreamItems item = playlist.getStreamItems()[position];
                                switch (stage) {
                                    case REPORT_STREAM_TWO:
                                        reportPlayback(0, TrackStatus.TRACK_STATUS_PLAYED_15.ordinal(),
                                                item.getReportPayload(), playlist.getPlaylistId(), StationType.STATION_COLLECTION.ordinal(), System.currentTimeMillis());
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } catch (IHeartRadioException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends the done report for the current talk episode with the reason and the played seconds,
     * provided both an episode and a talk station are set. With resetPlayer true it also clears
     * the id lists, resets the API session and skip flags and notifies the listener; with false
     * only the report goes out.
     */
    private void reportStopAndReset(StreamReporting.ReportStage.StreamEndReason reason, boolean resetPlayer) {
        try {
            if (getEpisode() != null && getTalkStation() != null) {
                reportStreamDone(PlayedFromType.PLAYED_FROM_TYPE_CUSTOM_TALK.getCode(), getEpisode().getEpisodeId(), getEpisode().getPlayerKey(), reason.ordinal(), String.valueOf(playbackPositionSeconds), getTalkStation().getTalkStationId(), getTalkStation().getTalkStationId(), System.currentTimeMillis(), 0);
            }
        } catch (IHeartRadioException ie) {
            ie.printStackTrace();
        }
        if (resetPlayer) {
            clearQueues();
            apiClient.resetSession();
            hourSkipsExhausted = false;
            daySkipsExhausted = false;
            notifyListenerChanged();
        }
    }

    /**
     * Start reports carry 0 seconds and all other statuses carry the last progress position; a
     * skip after 42 seconds of progress sends 42. Nothing is sent unless the type is custom radio
     * and both the station and the current item are set.
     */
    private void reportTrackStatus(MusicService playerType, TrackStatus trackStatus) {
        try {
            if (playerType == MusicService.IHEARTRADIO_CUSTOM_RADIO && getCustomRadio() != null && getCurrentStreamItem() != null) {
                int duration = (trackStatus == TrackStatus.TRACK_STATUS_START) ? 0 : (int) playbackPositionSeconds;
                reportPlayback(duration, trackStatus.ordinal(), getCurrentStreamItem().getReportPayload(), getCustomRadio().getId(), StationType.STATION_RADIO.ordinal(), System.currentTimeMillis());
            }
        } catch (IHeartRadioException ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Same duration rule as reportTrackStatus, applied to the playlist entry at playlistPosition
     * and reported with the playlist id; position -1 sends nothing.
     */
    private void reportPlaylistTrackStatus(MusicService playerType, TrackStatus trackStatus) {
        try {
            if (playerType == MusicService.IHEARTRADIO_PLAYLIST) {
                StreamingUrlInfo playlist = getStreamingUrlInfo();
                int position = getPlaylistPosition();
                if (playlist != null && playlist.getStreamItems() != null && position != -1) {
                    StreamItems item = playlist.getStreamItems()[position];
                    int duration = (trackStatus == TrackStatus.TRACK_STATUS_START) ? 0 : (int) playbackPositionSeconds;
                    reportPlayback(duration, trackStatus.ordinal(), item.getReportPayload(), playlist.getPlaylistId(), StationType.STATION_COLLECTION.ordinal(), System.currentTimeMillis());
                }
            }
        } catch (IHeartRadioException ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Requests custom radio stream items. Only a SONG2START request that is not an append sends
     * the seed id, as a one-element array with count 1; otherwise the array is empty and the count
     * 0. An error in the response is thrown as an IHeartRadioException through sneakyThrow, a
     * response with items updates the skip flags and is returned, and any other outcome gives
     * null.
     */
    private StreamingUrlInfo requestStreamingUrl(String id, int streamId, PlaylistRequest
            requestType, boolean append, int skip) {

        long[] streamIds = new long[0];
        if (requestType == PlaylistRequest.SONG2START && !append) {
            streamIds = new long[1];
            streamIds[0] = streamId;
        }

        StreamingUrlInfo result = fetchStreamingUrl(id, StationType.STATION_RADIO.ordinal(), "playfi.appliance.us", skip, 5, streamIds, streamIds.length, requestType.ordinal());
        if (result != null) {
            if (result.getErrors() != null && result.getErrors().length > 0) {
                Error error = result.getErrors()[0];
                if (error != null) {
                    IHeartRadioException e = new IHeartRadioException();
                    e.setErrorEnum(error.getHttpCode());
                    throw sneakyThrow(e);
                }
            } else if (result.getStreamItems() != null && result.getStreamItems().length > 0) {
                if (result.getStreamSkips() != null) {
                    // A remaining count of 0 or less sets the flag; a positive count never clears
                    // one that is already set, which is left to the reset paths.
                    if (result.getStreamSkips().getHourSkipsRemaining() <= 0) {
                        hourSkipsExhausted = true;
                    }
                    if (result.getStreamSkips().getDaySkipsRemaining() <= 0) {
                        daySkipsExhausted = true;
                    }
                }
                return result;
            }
        }
        return null;
    }

    /**
     * ************************************************************************
     * playback related event listener implementations
     * *************************************************************************
     */
    @Override
    public void onProgress(SpeakerEnums.ZoneLayout zone, MusicService playerType, long position, long duration) {
        // Progress from other content types is ignored. Talk sends the second report stage once,
        // the first time the position reaches 15 or more; other types send it only on a tick
        // landing exactly on 15, so a jump from 14 to 16 sends none.
        if (playerType == activePlaybackType) {
            playbackPositionSeconds = position;
            if (position >= 15 && !talkSecondReported && playerType == MusicService.IHEARTRADIO_CUSTOM_TALK) {
                talkSecondReported = true;
                reportStreamEvent(playerType, StreamReporting.ReportStage.REPORT_STREAM_TWO);
            } else if (position == 15l && playerType != MusicService.IHEARTRADIO_CUSTOM_TALK) {
                reportStreamEvent(playerType, StreamReporting.ReportStage.REPORT_STREAM_TWO);
            }
        }
    }

    /**
     * Tells whether a next item may be played. Custom radio allows it when autoSkip is false, and
     * otherwise only while no skip limit is reached; live radio needs scanning on the current
     * station; talk is always allowed. Playlists need the position not to be the last entry and,
     * with autoSkip, no skip limit reached: 10 entries at position 9 give false.
     */
    protected boolean playFromSource(MusicService playerType, boolean autoSkip, SpeakerEnums.ZoneLayout zone) {
        boolean playResult = false;
        if (playerType == MusicService.IHEARTRADIO_CUSTOM_RADIO) {
            if (autoSkip) {
                playResult = !(hourSkipsExhausted || daySkipsExhausted);
            } else {
                playResult = true;
            }
        } else if (playerType == MusicService.IHEARTRADIO_LIVE_RADIO) {
            playResult = getLiveStation() != null ? getLiveStation().isScanEnabled() : false;
        } else if (playerType == MusicService.IHEARTRADIO_CUSTOM_TALK) {
            playResult = true;
        } else if (playerType == MusicService.IHEARTRADIO_PLAYLIST) {
            playResult = (playlistItems == null || getPlaylistPosition() != playlistItems.size() - 1)
                    && (!autoSkip || !(hourSkipsExhausted || daySkipsExhausted));
        }
        return playResult;
    }

    protected boolean isHourSkipLimitReached() {
        return hourSkipsExhausted;
    }

    protected boolean isDaySkipLimitReached() {
        return daySkipsExhausted;
    }

    /**
     * ************************************************************************
     * cleanup/shutdown methods
     * *************************************************************************
     */
    protected void stopAndClear() {
        // When talk is the active type on a known zone, the done report goes out with APP_CLOSED
        // and resetPlayer true, which does the same clearing; otherwise the id lists and session
        // are cleared directly and the stored context is dropped.
        if (currentZone != null && activePlaybackType != null && activePlaybackType == MusicService.IHEARTRADIO_CUSTOM_TALK) {
            reportStopAndReset(StreamReporting.ReportStage.StreamEndReason.APP_CLOSED, true);
        } else {
            clearQueues();
            apiClient.resetSession();
            notifyListenerChanged();
            appContext = null;
        }
    }

    /**
     * Empties the id lists, favorites and PLS entries; the playback queues, playlist items and
     * current item are left as they are.
     */
    private void clearQueues() {
        if (trackIdLongs != null) {
            trackIdLongs.clear();
        }
        if (likedTrackIds != null) {
            likedTrackIds.clear();
        }

        if (episodeIdLongs != null) {
            episodeIdLongs.clear();
        }
        if (dislikedTrackIds != null) {
            dislikedTrackIds.clear();
        }

        if (recommendedStationIds != null) {
            recommendedStationIds.clear();
        }

        if (favoriteStationIds != null) {
            favoriteStationIds.clear();
        }

        if (plsUrls != null) {
            plsUrls.clear();
        }
    }

    private void notifyListenerChanged() {
        // Posted to the main thread; reads the listener under the same monitor that setListener
        // holds.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (IHeartRadioPlaybackManager.this) {
                    if (listener != null) {
                        listener.onComplete();
                    }
                }
            }
        });
    }

    /**
     * Closes a running talk episode report, then releases the zone and sends the zone command; the
     * release happens for every content type.
     */
    protected void reportStreamStopped(StreamReporting.ReportStage.StreamEndReason reason) {
        if (currentZone != null && activePlaybackType != null && activePlaybackType == MusicService.IHEARTRADIO_CUSTOM_TALK) {
            reportStopAndReset(reason, false);
        }
        PlayerManager.getInstance().releaseZone(getZone());
        PlayerManager.getInstance().invokeCommand(getZone(), 9932691, new Object[0]);
    }

    /**
     * Continues the remembered content: talk and custom radio move to the next queued item, live
     * radio restarts the stored station, and a playlist starts again from its first entry. Returns
     * false when nothing of that type is remembered.
     */
    boolean playWithOptions(MusicService playerType, SpeakerEnums.ZoneLayout zone, boolean paidService) {
        boolean result = false;
        if (playerType == MusicService.IHEARTRADIO_CUSTOM_TALK && currentTalkStation != null) {
            result = playNext(playerType, false, zone);
        } else if (playerType == MusicService.IHEARTRADIO_CUSTOM_RADIO && customRadioInfo != null) {
            result = playNext(playerType, false, zone);
        } else if (playerType == MusicService.IHEARTRADIO_LIVE_RADIO && currentLiveStation != null) {
            try {
                if (PlayerError.NO_ERROR == playLiveStation(currentLiveStation, zone)) {
                    result = true;
                }
            } catch (IHeartRadioException ioe) {
                result = false;
            }
        } else if (playerType == MusicService.IHEARTRADIO_PLAYLIST && playlistItems != null && playlistItems.size() > 0) {
            // Starting over always means index 0, even while shuffle is on.
            playlistPosition = 0;
            result = playPlaylistIndex(playerType, playlistPosition, zone);
        }
        return result;
    }

    /**
     * For playlists, under playbackLock, picks the previous entry and plays it. With shuffle it
     * steps the shuffle cursor back. Without shuffle, paidService steps one index back, wrapping
     * to the last entry when repeat is on and staying at 0 when it is off, while a call with
     * paidService false replays the current index after reporting it as replayed. Example: 8
     * entries at index 0 with REPEAT_ALL gives index 7.
     */
    protected boolean playPrevious(MusicService playerType, boolean paidService, SpeakerEnums.ZoneLayout zone) {
        synchronized (playbackLock) {
            if (playerType == MusicService.IHEARTRADIO_PLAYLIST) {
                LogHelper.logInfo(logTag,"gotoPrevious playlist track called: ");
                int previousTrackIndex = playlistPosition;
                if (!paidService) {
                    reportPlaylistTrackStatus(playerType, TrackStatus.TRACK_STATUS_REPLAY);
                }
                if (isShuffleEnabled()) {
                    previousTrackIndex = previousShuffleIndex();
                    StreamItems item = playlistItems.get(previousTrackIndex);
                    if (item != null && item.getItemContent() != null) {
                        toggleListener(true, zone);
                        registerStatusListener(zone);
                        registerVoteListener(zone);
                        return playPlaylistItem(playerType, previousTrackIndex, item, zone);
                    }
                } else {
                    if (paidService) {
                        previousTrackIndex -= 1;
                        if (previousTrackIndex < 0 && getRepeatMode() != RepeatMode.REPEAT_OFF) {
                            previousTrackIndex = playlistItems.size() - 1;
                        } else if (previousTrackIndex < 0) {
                            previousTrackIndex = 0;
                        }
                    }
                    StreamItems item = playlistItems.get(previousTrackIndex);
                    if (item != null && item.getItemContent() != null) {
                        toggleListener(true, zone);
                        registerStatusListener(zone);
                        registerVoteListener(zone);
                        return playPlaylistItem(playerType, previousTrackIndex, item, zone);
                    }
                }
            } else if (playerType == MusicService.IHEARTRADIO_CUSTOM_TALK) {
                Boolean implemented = (Boolean) PlayerManager.getInstance().dispatchCommand(391809, new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", zone});
                if (!implemented) {
                    int volume = PlayerManager.getInstance().getVolume(zone) - 10;
                    if (volume > 0) {
                        PlayerManager.getInstance().setVolume(volume, zone);
                    } else {
                        PlayerManager.getInstance().setVolume(0, zone);
                    }
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Plays the chosen playlist entry and, only on success, records its index, item and zone.
     * Entries shorter than 5 seconds, or a missing stream info, return false without a load
     * attempt.
     */
    private boolean playPlaylistItem(MusicService playerType, int previousTrackIndex, StreamItems playlistTrack, SpeakerEnums.ZoneLayout zone) {
        if (playlistTrack == null) {
            LogHelper.logInfo(logTag,singletonLogPrefix + "IHeartRadio Nowplaying : getPlaylistTrack returned NULL track");
            return false;
        } else if (playlistTrack.getItemContent() != null && playlistTrack.getItemContent().getDuration() < 5) {
            LogHelper.logInfo(logTag,singletonLogPrefix + "IHeartRadio Nowplaying : track duration is < 5 ");
            return false;
        } else {
            if (playlistTrack.getItemContent() != null && getStreamingUrlInfo() != null) {
                String playlistName = getStreamingUrlInfo().getPlaylistName();
                String playlistId = getStreamingUrlInfo().getPlaylistId();
                String itemName = playlistTrack.getItemContent().getTitle();
                String artistName = playlistTrack.getItemContent().getArtistName();
                String playlistTrackAlbumName = playlistTrack.getItemContent().getAlbumName();
                String playlistTrackUrl = playlistTrack.getStreamUrl();
                String coverUrl = ImageUrlBuilder.buildImageUrl(String.valueOf(playlistTrack.getItemContent().getId()), ImageType.TYPE_TRACK, ImageSize.SIZE_LARGE);

                LogHelper.logInfo(logTag,singletonLogPrefix + "IHEARTRADIO Nowplaying Playlist track : Track Id = " + playlistTrack.getItemContent().getId() + " Url = " + playlistTrackUrl + " and ArtistName = " + artistName + "Album Name = " + playlistTrackAlbumName + " CoverUrl = " + coverUrl);

                PlayerError error = playRawUrl(playlistTrackUrl, playlistName, playlistId, itemName, artistName, playlistTrackAlbumName, coverUrl, playerType, zone);
                if (error == PlayerError.NO_ERROR) {
                    activePlaybackType = playerType;
                    resetErrorCount();
                    setStreamItem(playlistTrack);
                    setZone(zone);
                    playlistPosition = previousTrackIndex;
                    return true;
                } else {
                    incrementErrorCount();
                    if (shouldRetry(zone)) {
                        return playPrevious(playerType, true, zone);
                    } else {
                        reportStreamStopped(StreamReporting.ReportStage.StreamEndReason.STREAM_STOPPED);
                        PlayFiController.getInstance().setErrorForZone(zone, SpeakerEnums.ErrorType.PLAYFI_PLAYBACK_ERROR);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Moves to the next item of the given type under playbackLock and returns whether something
     * started; it returns false at once when not logged in. With paidService true, custom radio
     * and playlist moves are reported as skips, and a custom radio move is refused once a skip
     * limit is reached.
     */
    protected boolean playNext(MusicService playerType, boolean paidService, SpeakerEnums.ZoneLayout zone) {
        synchronized (playbackLock) {
            if (!isPlayerReady()) {
                return false;
            } else if (playerType == MusicService.IHEARTRADIO_CUSTOM_RADIO) {
                if (paidService && (hourSkipsExhausted || daySkipsExhausted)) {
                    return false;
                }
                if (paidService) {
                    reportTrackStatus(playerType, TrackStatus.TRACK_STATUS_SKIP);
                }
                // Without a current custom radio there is nothing to continue from, so the zone is
                // stopped and flagged with a playback error.
                if (getCustomRadio() == null) {
                    LogHelper.logInfo(logTag,singletonLogPrefix + "IHEARTRADIO gotoNext CUSTOM_RADIO : getting NowplayingCustomRadio as NULL ");
                    reportStreamStopped(StreamReporting.ReportStage.StreamEndReason.STREAM_STOPPED);
                    PlayFiController.getInstance().setErrorForZone(zone, SpeakerEnums.ErrorType.PLAYFI_PLAYBACK_ERROR);
                    return false;
                } else if (customRadioQueue != null && !customRadioQueue.isEmpty()) {
                    StreamItems item = customRadioQueue.remove(0);
                    if (item == null) {
                        LogHelper.logInfo(logTag,singletonLogPrefix + "IHeartRadio Nowplaying : getCustomRadioTrack returned NULL track");
                        return false;
                    } else if (item.getItemContent() != null && item.getItemContent().getDuration() < 5) {
                        LogHelper.logInfo(logTag,singletonLogPrefix + "IHeartRadio Nowplaying : track duration is < 5 ");
                        return false;
                    } else {
                        try {
                            if (item.getItemContent() != null) {
                                ItemContent trackItem = item.getItemContent();
                                String coverUrl = ImageUrlBuilder.buildImageUrl(String.valueOf(trackItem.getId()), ImageType.TYPE_TRACK, ImageSize.SIZE_LARGE);
                                LogHelper.logInfo(logTag,singletonLogPrefix + "IHEARTRADIO Nowplaying CustomRadio : Track Id = " + trackItem.getId() + " Url = " + item.getStreamUrl() + " and ArtistName = " + trackItem.getArtistName() + "Album Name = " + trackItem.getAlbumName() + " CoverUrl = " + coverUrl);
                                // start playback
                                toggleListener(true, zone);
                                registerStatusListener(zone);
                                registerVoteListener(zone);
                            }
                            return playStreamItem(playerType, item, item.getStreamUrl(), zone);
                        } catch (IHeartRadioException ie) {
                            // Host-resolution and timeout errors report the current track done and
                            // raise the no-internet notice without retrying; other errors count
                            // toward the five-failure limit.
                            if (ie.getIHeartRadioErrorEnum() == IHeartRadioErrorCode.COULDNT_RESOLVE_HOST || ie.getIHeartRadioErrorEnum() == IHeartRadioErrorCode.OPERATION_TIMEDOUT) {
                                reportTrackStatus(activePlaybackType, TrackStatus.TRACK_STATUS_DONE);
                                PlayFiController.getInstance().reportNoInternet();
                                return false;
                            } else {
                                incrementErrorCount();
                                if (shouldRetry(zone)) {
                                    return playNext(playerType, false, zone);
                                } else {
                                    reportStreamStopped(StreamReporting.ReportStage.StreamEndReason.STREAM_STOPPED);
                                    PlayFiController.getInstance().setErrorForZone(zone, SpeakerEnums.ErrorType.PLAYFI_PLAYBACK_ERROR);
                                    return false;
                                }
                            }
                        }
                    }
                } else {
                    try {
                        // Empty queue: fetches another batch in append mode, so no seed id is
                        // sent, and recurses once items arrived. A null result or an exception
                        // falls through to the final return false.
                        StreamingUrlInfo result = requestStreamingUrl(getCustomRadio().getId(), getCustomRadio().getSeedArtistId(), getCustomRadio().getStartStreamReason(), true, customRadioPosition);
                        if (result != null && result.getStreamItems() != null) {
                            Collections.addAll(customRadioQueue, result.getStreamItems());
                            if (!customRadioQueue.isEmpty()) {
                                return playNext(playerType, false, zone);
                            } else {
                                reportStreamStopped(StreamReporting.ReportStage.StreamEndReason.STREAM_STOPPED);
                                PlayFiController.getInstance().setErrorForZone(zone, SpeakerEnums.ErrorType.PLAYFI_PLAYBACK_ERROR);
                                return false;
                            }
                        }
                    } catch (IHeartRadioException ie) {
                        ie.printStackTrace();
                    }
                }
            } else if (playerType == MusicService.IHEARTRADIO_CUSTOM_TALK) {
                Boolean implemented = (Boolean) PlayerManager.getInstance().dispatchCommand(391809, new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", zone});
                if (!implemented) {
                    int currentPosition = (int) PlayerManager.getInstance().getPosition(zone);
                    int volume = PlayerManager.getInstance().getVolume(zone);
                    if ((volume + 30) < currentPosition) {
                        PlayerManager.getInstance().setVolume(volume + 30, zone);
                        return true;
                    } else {
                        if (paidService) {
                            reportStopAndReset(StreamReporting.ReportStage.StreamEndReason.STREAM_SKIPPED, false);
                        }

                        // The next queued episode gets a fresh playback URL and player key before
                        // playTalkEpisode loads it. A failed playback request falls through to
                        // toggleListener(false), which stops the zone.
                        if (customTalkEpisodeQueue != null && !customTalkEpisodeQueue.isEmpty()) {
                            Episode episode = customTalkEpisodeQueue.remove(0);
                            if (episode == null) {
                                LogHelper.logInfo(logTag,singletonLogPrefix + "IHeartRadio Nowplaying : getNextEpisode returned NULL episode");
                                return false;
                            } else if (episode.getDuration() < 5) {
                                LogHelper.logInfo(logTag,singletonLogPrefix + "IHeartRadio Nowplaying : episode duration is < 5 ");
                                return false;
                            }

                            try {
                                PlayBack pb = requestPlayback(1, episode.getEpisodeId(), paidService, true, PlayedFromType.PLAYED_FROM_TYPE_CUSTOM_TALK.getCode(), getTalkStation().getTalkStationId());
                                if (pb != null && pb.getErrors() == null) {
                                    String url = pb.getUrl();
                                    if (url != null) {
                                        String coverUrl = episode.getImage();

                                        LogHelper.logInfo(logTag,singletonLogPrefix + "IHEARTRADIO Nowplaying CustomTalk : Episode Id = " + episode.getEpisodeId() + " Url = " + url + " and showName = " + episode.getShowName() + "Name = " + episode.getTitle() + " CoverUrl = " + coverUrl);
                                        // start playback
                                        toggleListener(true, zone);
                                        registerStatusListener(zone);
                                        registerVoteListener(zone);
                                        episode.setExternalUrl(url);
                                        episode.setPlayerKey(pb.getPlayerKey());
                                        return playTalkEpisode(playerType, getTalkStation().getName(), getTalkStation().getTalkStationId(), episode, zone);
                                    }
                                }
                            } catch (IHeartRadioException ie) {
                                ie.printStackTrace();
                            }
                        } else {
                            try {
                                // episodes are exhausted, fetch additional set from same podcast series
                                if (getTalkStation() == null) {
                                    LogHelper.logInfo(logTag,singletonLogPrefix + "IHEARTRADIO gotoNext CUSTOM_TALK : getting NowplayingCustomTalk as NULL ");
                                    if (!paidService) {
                                        reportStreamStopped(StreamReporting.ReportStage.StreamEndReason.STREAM_STOPPED);
                                        PlayFiController.getInstance().setErrorForZone(zone, SpeakerEnums.ErrorType.PLAYFI_PLAYBACK_ERROR);
                                    }
                                    return false;
                                }
                                Episode[] episodes = null;
                                String talkStationId = (talkStationOverrideId != null) ? talkStationOverrideId : getTalkStation().getTalkStationId();
                                TalkStationDataSet podcastList = fetchTalkStationsByShow(talkStationId, 5, false, 0);
                                if (podcastList != null && podcastList.getErrors() == null) {
                                    if (podcastList.getTalkStations().length > 0) {
                                        episodes = podcastList.getTalkStations()[0].getEpisodes();
                                    }
                                }
                                // A page without episodes returns false; with episodes they are
                                // queued and playNext recurses with the same paidService value.
                                if (episodes == null) {
                                    return false;
                                }
                                Collections.addAll(customTalkEpisodeQueue, episodes);
                                if (!customTalkEpisodeQueue.isEmpty()) {
                                    return playNext(playerType, paidService, zone);
                                } else {
                                    reportStreamStopped(StreamReporting.ReportStage.StreamEndReason.STREAM_STOPPED);
                                    PlayFiController.getInstance().setErrorForZone(zone, SpeakerEnums.ErrorType.PLAYFI_PLAYBACK_ERROR);
                                }
                            } catch (IHeartRadioException ie) {
                                ie.printStackTrace();
                            }
                        }
                    }
                }
                toggleListener(false, zone);
            } else if (playerType == MusicService.IHEARTRADIO_LIVE_RADIO) {
                LogHelper.logInfo(logTag,"gotoNext Live Station called: ");

                LiveStation nextStation = null;
                // Scanning needs scan enabled on the current station and a recommended id; the
                // station must also be found through IHeartRadioManager2 and, while logged in,
                // pass fetchLiveRadioByGenre without errors before it plays.
                if (getLiveStation() != null) {
                    if (getLiveStation().isScanEnabled()) {
                        int stationId = nextRecommendedStation(getLiveStation().getId());
                        if (stationId == -1) {
                            return false;
                        }
                        nextStation = IHeartRadioManager2.getInstance().getLiveStation(String.valueOf(stationId));
                        if (nextStation != null) {
                            try {
                                if (!isPlayerReady()) {
                                    return playLiveStationStream(playerType, nextStation, zone);
                                } else {
                                    LiveRadioDataSet liveRadios = fetchLiveRadioByGenre(nextStation.getId(), nextStation.getName());
                                    if (liveRadios != null && liveRadios.getErrors() == null) {
                                        return playLiveStationStream(playerType, nextStation, zone);
                                    }
                                }
                            } catch (IHeartRadioException ie) {
                                ie.printStackTrace();
                            }
                        }
                    }
                }
                return false;
            }else if (playerType == MusicService.IHEARTRADIO_PLAYLIST) {
                if (paidService) {
                    reportPlaylistTrackStatus(playerType, TrackStatus.TRACK_STATUS_SKIP);
                }
                LogHelper.logInfo(logTag,"gotoNext playlist track called: ");

                if (isShuffleEnabled()) {
                    // With repeat off, shuffle stops on the last slot: 6 entries with the cursor
                    // at 5 give 5 + 1 >= 6 and return false. With repeat on, the cursor wraps to
                    // slot 0.
                    if ((getShuffleCursor() + 1) >= playlistItems.size()
                            && (getRepeatMode() == RepeatMode.REPEAT_OFF)) {
                        return false;
                    }

                    int shuffleNext = nextShuffleIndex();

                    if (shuffleNext >= playlistItems.size()) {
                        return false;
                    } else {
                        return playPlaylistIndex(playerType, shuffleNext, zone);
                    }
                } else if (getRepeatMode() == RepeatMode.REPEAT_ALL) {
                    // REPEAT_ALL wraps around: 6 entries at index 5 give (5 + 1) % 6 = 0.
                    int playlistNext = (playlistPosition + 1) % playlistItems.size();
                    return playPlaylistIndex(playerType, playlistNext, zone);
                } else if (getRepeatMode() == RepeatMode.REPEAT_ONE) {

                    // REPEAT_ONE replays the current index on a non-paid call, reporting a replay,
                    // while a paid skip advances one entry and stops at the end of the list.
                    int playlistNext = playlistPosition;
                    if (paidService) {
                        playlistNext += 1;
                        if (playlistNext >= playlistItems.size()) {
                            return false;
                        }

                        StreamItems item = playlistItems.get(playlistNext);
                        if (item == null || item.getItemContent() == null || item.getItemContent().getDuration() <= 5) {
                            incrementErrorCount();
                            if (shouldRetry(zone)) {
                                playlistPosition = playlistNext;
                                return playNext(playerType, false, zone);
                            } else {
                                return false;
                            }
                        }
                    } else {
                        reportPlaylistTrackStatus(playerType, TrackStatus.TRACK_STATUS_REPLAY);
                    }
                    return playPlaylistIndex(playerType, playlistNext, zone);
                } else {
                    // Repeat off and no shuffle: plain advance that returns false after the last
                    // entry.
                    int playlistNext = playlistPosition + 1;
                    if (playlistNext >= playlistItems.size()) {
                        return false;
                    }

                    StreamItems item = playlistItems.get(playlistNext);
                    // A missing or too-short next entry is stepped over: the position moves onto
                    // it, the error count rises and playNext runs again from there, until five
                    // errors accumulate.
                    if (item == null || item.getItemContent() == null || item.getItemContent().getDuration() <= 5) {
                        incrementErrorCount();
                        if (shouldRetry(zone)) {
                            playlistPosition = playlistNext;
                            return playNext(playerType, false, zone);
                        } else {
                            return false;
                        }
                    } else {
                        return playPlaylistIndex(playerType, playlistNext, zone);
                    }
                }
            }
            return false;
        }
    }

    /**
     * Plays playlistItems at the given index after the null and under-5-second checks, records the
     * index only when the item has content, and leaves loading to playStreamItem. Host-resolution
     * and timeout exceptions report the current track done and raise no-internet; other exceptions
     * count toward the retry limit and continue with playNext.
     */
    private boolean playPlaylistIndex(MusicService playerType, int nextTrackIndex, SpeakerEnums.ZoneLayout zone) {
        StreamItems item = playlistItems.get(nextTrackIndex);
        if (item == null) {
            LogHelper.logInfo(logTag,singletonLogPrefix + "IHeartRadio Nowplaying : getPlaylistTrack returned NULL track");
            return false;
        } else if (item.getItemContent() != null && item.getItemContent().getDuration() < 5) {
            LogHelper.logInfo(logTag,singletonLogPrefix + "IHeartRadio Nowplaying : track duration is < 5 ");
            return false;
        } else {
            try {
                if (item.getItemContent() != null) {
                    ItemContent trackItem = item.getItemContent();
                    String coverUrl = ImageUrlBuilder.buildImageUrl(String.valueOf(trackItem.getId()), ImageType.TYPE_TRACK, ImageSize.SIZE_LARGE);
                    LogHelper.logInfo(logTag,singletonLogPrefix + "IHEARTRADIO Nowplaying playlist track : Track Id = " + trackItem.getId() + " Url = " + item.getStreamUrl() + " and ArtistName = " + trackItem.getArtistName() + "Album Name = " + trackItem.getAlbumName() + " CoverUrl = " + coverUrl);
                    // start playback
                    toggleListener(true, zone);
                    registerStatusListener(zone);
                    registerVoteListener(zone);
                    playlistPosition = nextTrackIndex;
                }
                return playStreamItem(playerType, item, item.getStreamUrl(), zone);
            } catch (IHeartRadioException ie) {
                if (ie.getIHeartRadioErrorEnum() == IHeartRadioErrorCode.COULDNT_RESOLVE_HOST || ie.getIHeartRadioErrorEnum() == IHeartRadioErrorCode.OPERATION_TIMEDOUT) {
                    reportPlaylistTrackStatus(activePlaybackType, TrackStatus.TRACK_STATUS_DONE);
                    PlayFiController.getInstance().reportNoInternet();
                    return false;
                } else {
                    incrementErrorCount();
                    if (shouldRetry(zone)) {
                        return playNext(playerType, false, zone);
                    } else {
                        reportStreamStopped(StreamReporting.ReportStage.StreamEndReason.STREAM_STOPPED);
                        PlayFiController.getInstance().setErrorForZone(zone, SpeakerEnums.ErrorType.PLAYFI_PLAYBACK_ERROR);
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Takes the playlist name and id from the current custom radio when one is set, else from the
     * playlist's stream info, so during playlist playback customRadioInfo must be null, as
     * playPlaylist leaves it. A failed load counts an error and tries the next item through
     * playNext with paidService true, until the limit is reached.
     */
    private boolean playStreamItem(MusicService playerType, StreamItems item, String trackUrl, SpeakerEnums.ZoneLayout zone) {
        String playlistName = null;
        String playlistId = null;
        if (getCustomRadio() != null) {
            playlistName = getCustomRadio().getName();
            playlistId = getCustomRadio().getId();
        } else if (getStreamingUrlInfo() != null) {
            playlistName = getStreamingUrlInfo().getPlaylistName();
            playlistId = getStreamingUrlInfo().getPlaylistId();
        }
        if (item == null || item.getItemContent() == null) {
            return false;
        } else {
            PlayerError error = playRawUrl(trackUrl, playlistName, playlistId, item.getItemContent().getTitle(), item.getItemContent().getArtistName(), item.getItemContent().getAlbumName(), ImageUrlBuilder.buildImageUrl(String.valueOf(item.getItemContent().getId()), ImageType.TYPE_TRACK, ImageSize.SIZE_LARGE), playerType, zone);
            if (error == PlayerError.NO_ERROR) {
                activePlaybackType = playerType;
                resetErrorCount();
                setStreamItem(item);
                setZone(zone);
                return true;
            } else {
                incrementErrorCount();
                if (shouldRetry(zone)) {
                    return playNext(playerType, true, zone);
                } else {
                    reportStreamStopped(StreamReporting.ReportStage.StreamEndReason.STREAM_STOPPED);
                    PlayFiController.getInstance().setErrorForZone(zone, SpeakerEnums.ErrorType.PLAYFI_PLAYBACK_ERROR);
                    return false;
                }
            }
        }
    }

    /**
     * Plays a scanned live station, trying formats from INIT and falling back through the chain
     * like playLiveStation. When the station has no usable stream at all it moves on through
     * playNext; when formats run out during fallback it does so only while retries remain.
     */
    private boolean playLiveStationStream(MusicService playerType, LiveStation nextStation, SpeakerEnums.ZoneLayout zone) {
        if (!plsUrls.isEmpty()) {
            plsUrls.clear();
        }
        String sampleUrl = resolveStreamUrl(StreamType.INIT, nextStation);
        if (sampleUrl == null) {
            if (playNext(playerType, false, zone)) {
                return true;
            }
        } else {
            LogHelper.logInfo(logTag,singletonLogPrefix + "IHEARTRADIO Nowplaying Live Radio : URL = " + sampleUrl);
            LogHelper.logInfo(logTag,playbackLogPrefix + "Live Radio : " + nextStation.getName() + ", id= " + nextStation.getId() + ", URL= " + sampleUrl + " type: " + streamType.getLabel());
            String coverUrl = ImageUrlBuilder.buildImageUrl(String.valueOf(nextStation.getId()), ImageType.TYPE_LIVE_STATION, ImageSize.SIZE_MEDIUM);
            toggleListener(true, zone);
            registerStatusListener(zone);
            registerVoteListener(zone);
            String itemName = nextStation.getName();
            String playlistId = "" + nextStation.getId();
            String artistName = nextStation.getDescription();
            String albumName = "";
            PlayerError error = playRawUrl(sampleUrl, null, playlistId, itemName, artistName, albumName, coverUrl, MusicService.IHEARTRADIO_LIVE_RADIO, zone);
            if (error != PlayerError.NO_ERROR) {
                LogHelper.logInfo(logTag,singletonLogPrefix + "  IHEARTRADIO Nowplaying LIVE_STATION :  CHECKTYPE ERROR  = " + error);

                PlayerManager playerManager = PlayerManager.getInstance();
                do {
                    String nextUrl = resolveStreamUrl(streamType, nextStation);
                    LogHelper.logDebug(logTag,singletonLogPrefix +
                            "NEXT playbackUrl: " + nextUrl);
                    LogHelper.logInfo(logTag,playbackLogPrefix + "Live Radio : " + nextStation.getName() + ", id= " + nextStation.getId() + ", URL= " + nextUrl + " type: " + streamType.getLabel());
                    if (nextUrl == null || streamType == StreamType.INVALID) {
                        return shouldRetry(zone) ? playNext(playerType, false, zone) : false;
                    }
                    error = playerManager.loadTrackFull(nextUrl, null, playlistId, null, itemName, artistName, albumName, coverUrl, MusicService.IHEARTRADIO_LIVE_RADIO, zone);
                    LogHelper.logInfo(logTag,"============================= FORMAT ERROR = " + error);

                    if (PlayerError.NO_ERROR == error) {
                        LogHelper.logDebug(logTag,
                                singletonLogPrefix + "GREAT! playback started with :  " + nextUrl);
                        activePlaybackType = MusicService.IHEARTRADIO_LIVE_RADIO;
                        resetErrorCount();
                        plsUrls.clear();
                        nextStation.setNowPlayingUrl(sampleUrl);
                        setLiveStation(nextStation);
                        setTrack(null);
                        scheduleScanRecommendations(nextStation);
                        setZone(zone);
                        return true;
                    } else {
                        LogHelper.logDebug(logTag,singletonLogPrefix +
                                "Failed! Try next url ");
                    }
                } while (streamType != StreamType.INVALID);
                return false;
            } else {
                activePlaybackType = MusicService.IHEARTRADIO_LIVE_RADIO;
                resetErrorCount();
                nextStation.setNowPlayingUrl(sampleUrl);
                setLiveStation(nextStation);
                setTrack(null);
                scheduleScanRecommendations(nextStation);
                setZone(zone);
                return true;
            }
        }
        return false;
    }

    /**
     * Loads an episode whose external URL playNext has just set, passing the show name in the
     * artist position. Success clears the one-time 15-second flag and records the episode; failure
     * counts an error and moves on through playNext while retries remain.
     */
    private boolean playTalkEpisode(MusicService playerType, String playlistName, String playlistId, Episode podcastEpisode, SpeakerEnums.ZoneLayout zone) {
        String itemName = podcastEpisode.getTitle();
        String albumName = podcastEpisode.getShowName();
        String coverUrl = ImageUrlBuilder.buildImageUrl(String.valueOf(podcastEpisode.getShowId()), ImageType.TYPE_PODCASTS, ImageSize.SIZE_LARGE);
        PlayerError error = playRawUrl(podcastEpisode.getExternalUrl(), playlistName, playlistId, itemName, albumName, "", coverUrl, playerType, zone);
        if (error == PlayerError.NO_ERROR) {
            activePlaybackType = playerType;
            talkStationOverrideId = null;
            talkSecondReported = false;
            resetErrorCount();
            setEpisode(podcastEpisode);
            setZone(zone);
            return true;
        } else {
            incrementErrorCount();
            return shouldRetry(zone) ? playNext(playerType, true, zone) : false;
        }
    }

    private void resetErrorCount() {
        consecutiveErrors = 0;
    }

    private void incrementErrorCount() {
        consecutiveErrors += 1;
    }

    /**
     * Five consecutive failures are the limit: counts 0 to 4 allow another try, and at 5 the zone
     * is stopped through toggleListener(false). Calling it does not change the count.
     */
    private boolean shouldRetry(SpeakerEnums.ZoneLayout zone) {
        if (consecutiveErrors < 5) {
            return true;
        } else {
            toggleListener(false, zone);
            return false;
        }
    }

    /**
     * Closes a talk report when the tracked zone plays talk, loads a null URL on the tracked zone
     * (ZONE_0 when none), forgets every current item and sets the playlist position to -1. The
     * null load uses the tracked zone, while the final command and clearZone use the zone
     * argument.
     */
    protected void stopPlayback(SpeakerEnums.ZoneLayout zone) {
        if (PlayerManager.getInstance().getMediaType(currentZone) == MusicService.IHEARTRADIO_CUSTOM_TALK) {
            reportStopAndReset(StreamReporting.ReportStage.StreamEndReason.APP_CLOSED, false);
        }
        PlayerManager.getInstance().loadTrackFull(null, null, null, null, null, null, null, null, activePlaybackType, currentZone == null ? SpeakerEnums.ZoneLayout.ZONE_0 : currentZone);
        setStreamItem(null);
        setCustomRadio(null);
        setLiveStation(null);
        setTrack(null);
        setTalkStation(null);
        setEpisode(null);
        playlistPosition = -1;
        PlayerManager.getInstance().invokeCommand(zone, 9932691, new Object[0]);
        PlayerManager.getInstance().clearZone(zone);
    }

    /**
     * Synchronized on the same monitor that notifyListenerChanged holds while it reads the
     * listener.
     */
    synchronized void setListener(Callback listener) {
        this.listener = listener;
    }

    /**
     * Updates now-playing metadata for a live station active on the zone, on a background thread.
     * Type M with a track id other than the shown track's loads that track through applyTrackVote,
     * and voting is enabled on it only for a non-zero id; types T and O clear the track and show
     * the station itself. Nothing happens without a current station, when the zone is not active
     * live radio, or when either id is blank.
     */
    public void submitVote(final SpeakerEnums.ZoneLayout zone, final String title, final String voteType, final String stationId, final String trackId, final String extra) {
        if (getLiveStation() != null) {
            if (PlayerManager.getInstance().isActive(zone) && PlayerManager.getInstance().getMediaType(zone) == MusicService.IHEARTRADIO_LIVE_RADIO) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (StringUtils.isNotBlank(stationId) && StringUtils.isNotBlank(trackId)) {
                            Integer.valueOf(stationId).intValue();
                            int songId = Integer.valueOf(trackId);
                            try {
                                boolean canVote = false;
                                if (voteType.contentEquals("M")) {
                                    if (songId != 0) {
                                        canVote = true;
                                    }
                                }
                                if (voteType.contentEquals("M")) {
                                    if (getTrack() != null) {
                                        if (getTrack().getTrackId() != songId) {
                                            applyTrackVote(songId, title, true, canVote, zone);
                                        }
                                    } else {
                                        applyTrackVote(songId, title, true, canVote, zone);
                                    }
                                } else if (voteType.contentEquals("T") || voteType.contentEquals("O")) {
                                    String coverUrl = ImageUrlBuilder.buildImageUrl(String.valueOf(getLiveStation().getId()), ImageType.TYPE_LIVE_STATION, ImageSize.SIZE_MEDIUM);
                                    setTrack(null);
                                    String playlistName = getLiveStation().getName();
                                    String playlistId = "" + getLiveStation().getId();
                                    String itemName = playlistName;
                                    String artistName = "username";
                                    String albumName = getLiveStation().getDescription();
                                    String playlistTrackUrl = getLiveStation().getNowPlayingUrl();
                                    MediaItem playbackItem = new MediaItem(playlistTrackUrl, playlistName, playlistId, artistName, itemName, albumName, "", coverUrl);
                                    PlayerManager.getInstance().invokeCommand(zone, 9932694, new Object[]{playbackItem, activePlaybackType});
                                }
                            } catch (IHeartRadioException ie) {
                                ie.printStackTrace();
                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Builds the now-playing item for the current live station. Song id 0 creates a placeholder
     * track titled with the given text and the station image; any other id fetches the track and
     * uses its title, artist, album and track image. The track is stored with setTrack, which
     * submitVote compares against, and the item is published through invokeCommand.
     */
    private void applyTrackVote(int songId, String vendorId, boolean thumbsUp, boolean fromIHR, SpeakerEnums.ZoneLayout zone) {
        if (songId == 0) {
            String album = ImageUrlBuilder.buildImageUrl(String.valueOf(getLiveStation().getId()), ImageType.TYPE_LIVE_STATION, ImageSize.SIZE_MEDIUM);
            Track track = new Track();
            track.setTitle(vendorId);
            track.setArtist("");
            track.setAlbum("");
            track.setImagePath(album);

            track.setVotingEnabled(fromIHR);
            String playlistName = getLiveStation().getName();
            String playlistId = "" + getLiveStation().getId();
            String itemName = vendorId;
            String artistName = "username";
            String playlistTrackUrl = getLiveStation().getNowPlayingUrl();
            MediaItem playbackItem = new MediaItem(playlistTrackUrl, playlistName, playlistId, artistName, itemName, "", "", album);
            setTrack(track);
            PlayerManager.getInstance().invokeCommand(zone, 9932694, new Object[]{playbackItem, activePlaybackType});
        } else {
            TrackDataSet tracks = fetchTrack(songId);
            if (tracks != null && tracks.getErrors() == null && tracks.getTracks() != null && tracks.getTracks().length > 0) {
                Track track = tracks.getTracks()[0];
                if (track != null) {
                    track.setVotingEnabled(fromIHR);
                    String album = ImageUrlBuilder.buildImageUrl(String.valueOf(track.getTrackId()), ImageType.TYPE_TRACK, ImageSize.SIZE_MEDIUM);
                    String playlistName = getLiveStation().getName();
                    String playlistId = "" + getLiveStation().getId();
                    String itemName = track.getTitle();
                    String artistName = "username";
                    String albumName = track.getAlbum();
                    String playlistTrackUrl = getLiveStation().getNowPlayingUrl();
                    MediaItem playbackItem = new MediaItem(playlistTrackUrl, playlistName, playlistId, artistName, itemName, track.getArtist(), albumName, album);
                    setTrack(track);
                    PlayerManager.getInstance().invokeCommand(zone, 9932694, new Object[]{playbackItem, activePlaybackType});
                }
            }
        }
    }

    /**
     * Recognizes only HLS, by ".m3u8" anywhere in the URL; every other URL, and null, gives
     * UNKNOWN.
     */
    protected StreamFormat getPlaybackTypeForUrl(String url, SpeakerEnums.ZoneLayout zone) {
        StreamFormat type = StreamFormat.UNKNOWN;
        if (url != null) {
            if (url.contains(".m3u8")) {
                return StreamFormat.HLS;
            }
        }
        return type;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original checked exception is
        // thrown unchanged; the RuntimeException return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }

    /**
     * Live stream formats in fallback order; INIT means nothing has been chosen yet and INVALID
     * that the chain is exhausted. The labels appear only in log lines.
     */
    private enum StreamType {
        INIT(""),
        HLS("HLS"),
        SHOUTCAST("SHOUTCAST"),
        RTMP("RTMP"),
        PLS("PLS"),
        INVALID("INVALID");

        private String label;

        StreamType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

}

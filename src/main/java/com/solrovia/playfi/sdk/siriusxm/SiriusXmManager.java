package com.solrovia.playfi.sdk.siriusxm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.player.ErrorListener;
import com.solrovia.playfi.sdk.player.EventListener;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import com.solrovia.playfi.sdk.player.ServiceLoginNotifier;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;

/**
 * Receives player errors in onError and playback events in onEvent once registered for a zone:
 * setSelection registers it as error listener through stopZonePlayback(true), and registerListener
 * adds it as event listener after a successful play. The one instance is created lazily by
 * SingletonHolder.
 */
class SiriusXmManager extends ServiceLoginNotifier implements ErrorListener, EventListener {
    /**
     * Cuts of every show, segment and segment info of the loaded metadata, flattened in the order
     * the metadata lists them, for non-live playback; advanceChunk walks it from
     * currentChunkIndex. Being static, it is shared by all instances, and resetState and
     * advanceChunk swap in a new empty list instead of clearing the old one.
     */
    private static List<CutInfo> chunkList;
    /**
     * Position in chunkList of the cut last matched, with -1 meaning none; the load loop in
     * updateLiveMetadata increments it before evaluating each cut, so the first cut checked gets
     * index 0.
     */
    protected static int currentChunkIndex = -1;
    private static String logTag = "sdk.siriusxm";
    private static String logPrefix = "PlayFiSiriusXmSingleton - ";
    private static String userNameCache = null;

    /**
     * playLock keeps playChannel, playEpisode and resetSession from running at the same time; the
     * next five locks each guard one lazily loaded browse cache: shelves, shows, category pages,
     * show categories and shows per category.
     */
    private final Object playLock = new Object();
    private final Object shelfLock = new Object();
    private final Object showLock = new Object();
    private final Object categoryLock = new Object();
    private final Object episodeLock = new Object();
    private final Object categoryShowLock = new Object();

    /**
     * Poll threads started by the channel-list timer register here while they run, so
     * cancelPdtTimer can interrupt the ones still in flight; every access synchronizes on the list
     * itself.
     */
    private final List<Thread> activeThreads = new ArrayList<>();

    private ReportingDataSource reportingDataSource;
    private Timer pdtTimer;
    private Timer tokenTimer;
    private ShowSegment currentSegment;
    private String sameConfigUrl;
    private ApiConstants.StreamType streamType;
    private PlayerWatchThread playerWatchThread;
    private ChannelMetadata metadata;
    /**
     * loadPending true means the cut lookup starts over: updateLiveMetadata rebuilds chunkList for
     * non-live streams and checks older cuts for live ones. evaluateChunk clears it once a cut is
     * shown and sets it again while chunkTimeMillis is still 0.
     */
    private boolean loadPending;
    /**
     * When true, evaluateChunk recomputes cutStartTime and cutDuration from the cut it is handed
     * before classifying it.
     */
    private boolean cutPending;
    private String albumArtUrl;
    private String lastTitle;
    private String lastArtist;
    private Bitmap albumArt;
    private Bitmap thumbArt;
    private String thumbUrl;
    /**
     * cutStartTime and cutDuration hold the cut under test in milliseconds; chunkTimeMillis is the
     * player's chunk base time, read once by the chunk timer after playback starts and reset to 0
     * by stopChunkTimer. The playback clock compared against a cut is chunkTimeMillis plus the
     * player position in milliseconds.
     */
    private long cutStartTime;
    private long cutDuration;
    private long chunkTimeMillis;
    /**
     * Cut most recently matched as IN_RANGE; reportStreamEvent reads its sequence, marker and hex
     * ids, and a non-null value tells evaluateChunk to send a Stop report for it before moving on.
     */
    private CutInfo currentChunk;
    /**
     * lastReportedId and lastReportedName are captured with each Start report and reused by the
     * following Stop report, so both reports carry the same program id and channel name.
     */
    private String lastReportedId;
    private com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout zone;
    private ApiConstants.HeaderKey configType;
    /**
     * Seconds of playing time counted for an episode whose getAvailableUntil() is 0; the chunk
     * timer stops playback once it reaches the episode's availability minutes times 60.
     */
    private int episodeTicks;
    /**
     * Playback position of the current episode in whole seconds: loaded from the favorites store,
     * incremented once per playing second while below the player's duration, and saved by
     * reportConsumption and reportPlayed.
     */
    private int previousElapsed;
    private List<ShowCategory> showCategoryCache;
    private List<SiriusXmEpisode> episodeCache;
    private List<Show> showCache;
    private List<ChannelCategory> categoryCache;
    private List<Channel> channelsCache;
    private List<String> ids;
    private List<String> names;
    private List<ShowCategory> categoryResults;
    private List<ShowCategory> shelfResults;
    private List<Show> showsResults;
    private HashMap<String, List<Show>> showsByCategory;
    private String programName;
    private String programSubtitle;
    private boolean bypassFlag;
    private MusicService currentSource;
    /**
     * setSelection starts this at 80 for a channel and 0 otherwise, playLive resets it to 0, and
     * the chunk timer adds 1 for each second a live channel stays paused after it has played.
     */
    private int liveOffset;
    /**
     * True after onError has switched a channel to its secondary URL; setSelection clears it, and
     * playLive picks the secondary small URL while it is set.
     */
    private boolean secondaryActive;
    private boolean liveSource;
    /**
     * Last NEGATIVE result seen while loading; a later POSITIVE result during the same load is
     * promoted to IN_RANGE because the clock lies between a past cut and a future one.
     */
    private ApiConstants.RemainingState lastRemainingState;
    private String lastReportedName;
    /**
     * Start report of the current cut, kept so the Stop report can reuse it; a Stop is sent only
     * once isStarted() is true, which reportStreamEvent sets after the server accepted the Start
     * and the local record was deleted.
     */
    private StreamEvent activeStreamEvent;
    /**
     * Set by setSelection and cleared on the first playing tick of the chunk timer, so a stream
     * paused before it ever played adds nothing to liveOffset.
     */
    private boolean justStarted;
    private String currentStreamUrl;
    private boolean switchedToNonLive;
    /**
     * Set by playLive so that the first evaluateChunk call finding an unchanged cut still sends
     * the MediaItem to the player once.
     */
    private boolean pendingPresetNotify;
    private boolean loggingIn;
    private String mediaId;
    /**
     * True while fetchStreamUrl is waiting for a URL; the watch thread skips its metadata refresh
     * during that time.
     */
    private boolean inAuth;
    /**
     * Set by makeTokenUpdateCall(true) after a channel re-authentication during bypass switching;
     * onError then retries the primary URL on a first failure and plays the secondary one on the
     * next, clearing the flag.
     */
    private boolean bypassEntering;
    private boolean busy;
    /**
     * Network failures of the token refresh in a row; each timer tick resets it, and the third
     * failure is reported instead of retried.
     */
    private int errorCount;
    private boolean initialized;
    private BrowseListener categoryListener;
    private PlayerListener showListener;
    protected ChunkTimerThread chunkTimer;
    private Context context;
    private SiriusXmApi api;
    private Channel2 channelCache;
    private Object selection;
    private LoginCallback loginCallback;
    private SharedPreferences prefs;
    private PreferenceStore preferenceStore;
    private SharedPreferences configPrefs;
    private SiriusXmFavoriteDataSource favoritesSource;
    /**
     * Seconds played in the current cut, counted by the chunk timer and reset when evaluateChunk
     * moves to a new cut; at 30 or more, a report raises playCount.
     */
    protected int playedSeconds = 0;
    private String userName = null;
    private String password = null;
    private int playCount = 0;
    /**
     * Milliseconds already consumed in the current episode, from the favorites store or, when that
     * is 0, from the player's chunk time; updateEpisodeOffset saves it, and playEpisode adds it to
     * the resume offset.
     */
    private long consumedTime = 0L;
    /**
     * Local raw UTC offset in milliseconds, read while still 0 and subtracted from every cut start
     * time.
     */
    private int timezoneOffset = 0;
    private String appVersion = "";
    private boolean displayPending = true;
    private List<Channel> channels = new ArrayList<>();
    protected SiriusXmConfig config = SiriusXmConfig.getInstance();
    /**
     * Channel-list poll throttle: playChannel sets allowPoll false and retryBudget 3, so up to
     * three poll ticks are skipped until the watch thread sets allowPoll true again; failureCount
     * counts failed polls in a row and cancels the poll timer at 10.
     */
    private boolean allowPoll = true;
    private int retryBudget = 3;
    private int failureCount = 0;

    /**
     * Returns the instance created the first time SingletonHolder is used; JVM class
     * initialization runs once, so every caller gets the same object.
     */
    static SiriusXmManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Formats in a fixed GMT-04 zone as month/day/year with 24-hour time, for report start times;
     * a new SimpleDateFormat per call keeps that non-thread-safe class from being shared across
     * the timer threads. Any exception during formatting is printed and null is returned.
     */
    private static String formatDate(Date date) {
        DateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT-04"));
        String result = null;
        try {
            result = sdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends player command 3917403 for the zone with the SiriusXmPlayer instance as its only
     * argument; login calls it once during first-time setup.
     */
    protected void invokeZone(com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout zoneLayout) {
        PlayerManager.getInstance().invokeCommand(zoneLayout, 3917403, new Object[]{SiriusXmPlayer.getInstance()});
    }

    /**
     * Returns false before any setup when the primary device's brand is not recognised. Setup runs
     * only while context is null, so a second call after success returns true at once. A failed
     * connect clears context again, so the next call repeats setup, and throws SOCKET_TIMEOUT;
     * other service errors and any other exception during setup are swallowed and the method still
     * returns true.
     */
    boolean login(Context context, boolean isNewAuth) throws SiriusXmException {
        PlayFiController.getInstance().trackAnalyticsEvent("SiriusXM", "entry", (context != null) ? context.getPackageName() : null,
                PlayFiController.getInstance().numberOfConnectedDevices(PlayFiController.getInstance().getZone()));
        boolean isRegistered = connectPairedDevice();
        if (!isRegistered) {
            return false;
        }
        if (this.context == null) {
            this.context = context;
            invokeZone(PlayFiController.getInstance().getZone());
            api = new SiriusXmApi(config, context, isNewAuth);
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            preferenceStore = PreferenceStore.getInstance(context);
            // configPrefs may already be set by an earlier setup and then stays as it is.
            if (configPrefs == null) {
                configPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
            try {
                String macAddress;
                Device device = PlayFiController.getInstance().getPrimaryDevice(PlayFiController.getInstance().getZone());
                if (device != null) {
                    // The first composite id of the zone's primary device becomes the config's hex
                    // digits; with no primary device the value passed is null.
                    macAddress = device.getCompositeIds().get(0);
                } else {
                    macAddress = null;
                }
                AppLogger.debug(logTag, " MAC ADDRESS = " + macAddress);
                config.setHexDigits(macAddress);
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // The device id is the first 8 characters of the platform's ANDROID_ID, so a
                // 16-character id keeps only its first 8; a missing or empty id leaves the
                // config's device id unchanged.
                if (androidId != null && !androidId.equalsIgnoreCase("")) {
                    if (androidId.length() > 8) {
                        config.setDeviceId(androidId.subSequence(0, 8).toString());
                    } else {
                        config.setDeviceId(androidId);
                    }
                }
                // Three connect attempts; only thrown errors count as failed tries, as
                // authenticateWithRetries shows.
                initialized = authenticateWithRetries(3);
                if (!initialized) {
                    this.context = null;
                    throw new SiriusXmException(SiriusXmErrorCode.SOCKET_TIMEOUT);
                }
                // Read after a successful connect for the app version field of stream reports; if
                // the lookup fails, the exception is printed and appVersion keeps its empty
                // default.
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (SiriusXmException se) {
                if (se.getErrorCode() == SiriusXmErrorCode.SOCKET_TIMEOUT) {
                    throw se;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    protected Context getContext() {
        return context;
    }

    protected boolean isInitialized() {
        return initialized;
    }

    /**
     * Maps the primary device's partner id, and one product id, to a config brand. Each test is a
     * case-insensitive substring search for a quoted literal, tried in order, so a partner id
     * containing two markers gets the brand of the first. Returns false without setting a brand
     * for an unknown id or a null device, which makes login stop early.
     */
    boolean resolveBrand(Device currentDevice, com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout zone) {
        if (currentDevice != null) {
            String partnerID = currentDevice.getPartnerId();
            String productId = currentDevice.getProductId();
            AppLogger.info(logTag, logPrefix + "PartnerId: " + partnerID);
            AppLogger.info(logTag, logPrefix + "ProductID: " + productId);
            // Pattern.quote makes the marker literal and find looks for it anywhere, so the marker
            // in any case inside a longer partner id still matches.
            if (Pattern.compile(Pattern.quote("Acme"), Pattern.CASE_INSENSITIVE).matcher(partnerID).find()) {
                AppLogger.debug(logTag, logPrefix + " partnerID= " + partnerID + ", think it's Acme device");
                config.setBrand(SiriusXmConfig.Brand.SOLROVIA);
            } else if (Pattern.compile(Pattern.quote("Bluefin"), Pattern.CASE_INSENSITIVE).matcher(partnerID).find() || productId.equals("PC1")) {
                AppLogger.debug(logTag, logPrefix + " partnerID= " + partnerID + ", productID = " + productId + ", think it's Bluefin device");
                config.setBrand(SiriusXmConfig.Brand.WREN);
            } else if (Pattern.compile(Pattern.quote("Corvid"), Pattern.CASE_INSENSITIVE).matcher(partnerID).find()) {
                AppLogger.debug(logTag, logPrefix + " partnerID= " + partnerID + ", productID = " + productId + ", think it's Orchard device");
                config.setBrand(SiriusXmConfig.Brand.SOUNDUNITED_DT);
            } else if (Pattern.compile(Pattern.quote("Dovetail"), Pattern.CASE_INSENSITIVE).matcher(partnerID).find()) {
                AppLogger.debug(logTag, logPrefix + " partnerID= " + partnerID + ", productID = " + productId + ", think it's Orchard device");
                config.setBrand(SiriusXmConfig.Brand.SOUNDUNITED_POLK);
            } else if (Pattern.compile(Pattern.quote("Emberline"), Pattern.CASE_INSENSITIVE).matcher(partnerID).find()) {
                AppLogger.debug(logTag, logPrefix + " partnerID= " + partnerID + ", productID = " + productId + ", think it's Emberline device");
                config.setBrand(SiriusXmConfig.Brand.MARTINLOGAN);
            } else if (Pattern.compile(Pattern.quote("Foxglove"), Pattern.CASE_INSENSITIVE).matcher(partnerID).find()) {
                AppLogger.debug(logTag, logPrefix + " partnerID= " + partnerID + ", productID = " + productId + ", think it's Foxglove device");
                config.setBrand(SiriusXmConfig.Brand.PARADIGM);
            } else if (Pattern.compile(Pattern.quote("Gallant"), Pattern.CASE_INSENSITIVE).matcher(partnerID).find()) {
                AppLogger.debug(logTag, logPrefix + " partnerID= " + partnerID + ", productID = " + productId + ", think it's Gallant device");
                config.setBrand(SiriusXmConfig.Brand.MCINTOSH);
            } else if (Pattern.compile(Pattern.quote("Harbor"), Pattern.CASE_INSENSITIVE).matcher(partnerID).find()) {
                AppLogger.debug(logTag, logPrefix + " partnerID= " + partnerID + ", productID = " + productId + ", think it's Harbor device");
                config.setBrand(SiriusXmConfig.Brand.KLIPSCH);
            } else if (Pattern.compile(Pattern.quote("Ironwood"), Pattern.CASE_INSENSITIVE).matcher(partnerID).find()) {
                AppLogger.debug(logTag, logPrefix + " partnerID= " + partnerID + ", productID = " + productId + ", think it's Ironwood device");
                config.setBrand(SiriusXmConfig.Brand.ARCAM);
            } else if (Pattern.compile(Pattern.quote("Juniper"), Pattern.CASE_INSENSITIVE).matcher(partnerID).find()) {
                AppLogger.debug(logTag, logPrefix + " partnerID= " + partnerID + ", productID = " + productId + ", think it's Juniper device");
                config.setBrand(SiriusXmConfig.Brand.DISH);
            } else if (Pattern.compile(Pattern.quote("Kestrel"), Pattern.CASE_INSENSITIVE).matcher(partnerID).find() ||
                    Pattern.compile(Pattern.quote("Larkspur"), Pattern.CASE_INSENSITIVE).matcher(partnerID).find() ||
                    Pattern.compile(Pattern.quote("Mossfield"), Pattern.CASE_INSENSITIVE).matcher(partnerID).find()) {
                AppLogger.debug(logTag, logPrefix + " partnerID= " + partnerID + ", productID = " + productId + ", think it's Kestrel device");
                config.setBrand(SiriusXmConfig.Brand.ONKYO);
            } else if (Pattern.compile(Pattern.quote("Nettle"), Pattern.CASE_INSENSITIVE).matcher(partnerID).find() || Pattern.compile(Pattern.quote("Nettle"), Pattern.CASE_INSENSITIVE).matcher(partnerID).find()) {
                AppLogger.debug(logTag, logPrefix + " partnerID= " + partnerID + ", productID = " + productId + ", think it's Nettle device");
                config.setBrand(SiriusXmConfig.Brand.THIEL);
            } else {
                AppLogger.error(logTag, logPrefix + "UNKNOWN partnerID = " + partnerID + " for SiriusXM");
                return false;
            }
        } else {
            AppLogger.error(logTag, logPrefix + "partnerID doesn't exist since no paired device!!!");
            return false;
        }
        return true;
    }

    /**
     * Resolves the brand for the primary device of the controller's current zone; the stored zone
     * field is not consulted here.
     */
    protected boolean connectPairedDevice() {
        com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout zone = PlayFiController.getInstance().getZone();
        Device device = PlayFiController.getInstance().getPrimaryDevice(zone);
        return resolveBrand(device, zone);
    }

    /**
     * Zone stored by setSelection; it is null until the first selection, which is why most code
     * goes through getActiveZone.
     */
    protected com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout getZone() {
        return this.zone;
    }

    /**
     * Tries to connect until a call returns without throwing; only exceptions count as failed
     * tries, so a call returning false ends the loop at once. With tryCount 3, throw, throw, false
     * makes three calls and returns false. A registered device connects with its device id, others
     * with the stored config URL.
     */
    boolean authenticateWithRetries(int tryCount) {
        int count = 0;
        boolean status = false;
        while (!status && (count < tryCount)) {
            try {
                if (isDeviceRegistered()) {
                    status = api.connect(config.getDeviceId());
                } else {
                    status = api.connect(getSelectedConfigUrl());
                }
                break;
            } catch (SiriusXmException e) {
                count++;
            }
        }
        return status;
    }

    /**
     * Synchronized on the instance, so it excludes another authenticate and updateLiveMetadata. A
     * given callback replaces the stored loginCallback and hears Checking_Credentials first; with
     * a null callback the previous one is used. On SUCCESS the credentials are stored, which also
     * starts the channel-list poll, and a login that is not a re-authentication loads presets and
     * refreshes favorite caches, where failures are only logged. A SiriusXmException clears
     * loggingIn, is passed to the callback and rethrown.
     */
    synchronized boolean authenticate(String userName, String password, boolean isNewAuth, LoginCallback callBack) throws SiriusXmException {
        try {
            boolean status = false;
            loggingIn = true;
            String configUrl = getSelectedConfigUrl();
            String configId = config.getDeviceId();
            if (callBack != null) {
                loginCallback = callBack;
                loginCallback.onCallbackStatus(ApiConstants.AuthProgress.Checking_Credentials, null);
            }
            // For a re-authentication with a stored config URL and device id, one connect attempt
            // is made first and its result is not used.
            if ((configUrl != null) && (configId != null) && isNewAuth) {
                // only checks that the stored session is still valid
                authenticateWithRetries(1);
            }
            SiriusXmErrorCode errorCode = api.authenticate(userName, password, loginCallback);
            if (errorCode != SiriusXmErrorCode.RESULT_NULL) {
                if (errorCode == SiriusXmErrorCode.SUCCESS) {
                    storeCredentials(userName, password, getSelectedConfigUrl());
                    if (!isNewAuth) {
                        try {
                            // getPresetChannels must be non-null here because loadPresets splits
                            // it; any failure lands in the catch below and is only logged.
                            loadPresets(SiriusXmSession.getInstance().getPresetChannels());
                            refreshCache();
                        } catch (Exception e) {
                            AppLogger.info(logTag, logPrefix + "EROOR OCURRED !!! While requesting favorited channels ");
                        }
                    }
                    loggingIn = false;
                    // The logged-in broadcast names SIRIUSXM_EPISODE whatever the caller plays
                    // next.
                    sendLoggedInBroadcast(MusicService.SIRIUSXM_EPISODE);
                    status = true;
                } else {
                    loggingIn = false;
                }
            }
            return status;
        } catch (SiriusXmException e) {
            AppLogger.info(logTag, logPrefix + " =========== THROW EXCEPTION = " + e.getErrorCode());
            loggingIn = false;
            if (loginCallback != null) {
                loginCallback.onCallbackStatus(ApiConstants.AuthProgress.Checking_Credentials, e);
            }
            throw e;
        }
    }

    /**
     * Finds the cached channel whose current event's show id equals channelId, ignoring case, and
     * builds a Show with one live-derived, non-expired episode from that event. The channel list
     * is fetched once if not cached; a fetch failure or no match returns null. Each channel's
     * current event, episode, show and image must be non-null, since they are dereferenced without
     * checks.
     */
    private Show buildShowFromChannel(String channelId) {
        if (channelsCache == null) {
            try {
                channelsCache = api.getChannelList();
            } catch (SiriusXmException e) {
                e.printStackTrace();
                return null;
            }
        }
        Show show = null;
        for (Channel channel : channelsCache) {
            if (channel.getCurrentEvent().getEpisode().getShow().getId().equalsIgnoreCase(channelId)) {
                show = new Show();
                show.setId(channelId.intern());
                show.setTitle(channel.getCurrentEvent().getEpisode().getShow().getTitle().intern());
                show.setChannelName(channel.getName());
                show.setChannelKey(channel.getChannelKey());
                show.setType("1".intern());
                show.setGuid(channel.getCurrentEvent().getEpisode().getShow().getGuid().intern());
                List<SiriusXmEpisode> episodes = new ArrayList<>();
                SiriusXmEpisode episode = new SiriusXmEpisode();
                episode.setName(channel.getCurrentEvent().getArtist().getName().intern());
                episode.setGuid(channel.getCurrentEvent().getEpisode().getShow().getImage().getName().intern());
                episode.setImageUrl(channel.getCurrentEvent().getEpisode().getShow().getImage().getUrl().intern());
                episode.setShowId(channel.getChannelKey().intern());
                episode.setSubtitle("".intern());
                episode.setDescription("".intern());
                episode.setThumbnailUrl(channel.getCurrentEvent().getEpisode().getShow().getImage().getThumbnailUrl().intern());
                episode.setChannelId(channel.getChannelKey().intern());
                // Removes the first literal occurrence of test. from the event image URL; a null
                // image URL gives an empty art base.
                String artUrl = (channel.getCurrentEvent().getImageUrl() != null) ? channel.getCurrentEvent().getImageUrl().replaceFirst(Pattern.quote("test."), "") : "";
                episode.setArtBaseUrl(artUrl.intern());
                episode.setExpired(Boolean.valueOf(false));
                episode.setLiveDerived(Boolean.valueOf(true));
                episodes.add(episode);
                show.setEpisodes(episodes);
                break;
            }
        }
        return show;
    }

    /**
     * Rebuilds the favorite shows and episodes against the server. For each show, fetched episodes
     * whose ids match cached ones replace its episode list. When none match or nothing was
     * fetched, the show is kept only through its live-derived episodes: each such episode adds the
     * show rebuilt from the current channel or, failing that, the old show, so a show without any
     * is dropped. Favorite episodes are then kept only if their id appears among the featured
     * episodes.
     */
    private void refreshCache() throws SiriusXmException {
        List<Show> results = new ArrayList<Show>();
        if (showCache == null) {
            showCache = favoritesSource().getFavoriteShows(userName);
        }
        boolean found = false;
        for (Show show : showCache) {
            // found is reset per show, so one show's matches do not carry over to the next.
            found = false;
            List<SiriusXmEpisode> list = new ArrayList<SiriusXmEpisode>();
            List<SiriusXmEpisode> newEpisodes = getEpisodesFor(show.getId());
            if (newEpisodes != null && newEpisodes.size() > 0) {
                for (SiriusXmEpisode episode : newEpisodes) {
                    for (SiriusXmEpisode cached : show.getEpisodes()) {
                        if (episode.getId().equalsIgnoreCase(cached.getId())) {
                            list.add(episode);
                            found = true;
                        }
                    }
                }
                if (!found) {
                    for (SiriusXmEpisode episode : show.getEpisodes()) {
                        if (episode.isLiveDerived()) {
                            Show derived = buildShowFromChannel(show.getId());
                            if (derived != null && derived.getEpisodes().size() > 0) {
                                results.add(derived);
                            } else {
                                results.add(show);
                            }
                        }
                    }
                    continue;
                }
                show.setEpisodes(list);
                results.add(show);
            } else {
                for (SiriusXmEpisode episode : show.getEpisodes()) {
                    if (episode.isLiveDerived()) {
                        Show derived = buildShowFromChannel(show.getId());
                        if (derived != null && derived.getEpisodes().size() > 0) {
                            results.add(derived);
                        } else {
                            results.add(show);
                        }
                    }
                }
            }
        }
        // Keeps the previous show cache when nothing survived, instead of replacing it with an
        // empty list.
        if (results.size() > 0) {
            this.showCache = results;
        }

        // keep only the saved episodes that are still available
        if (episodeCache == null) {
            episodeCache = favoritesSource().getFavoriteEpisodes(userName);
        }
        List<SiriusXmEpisode> eliminated = new ArrayList<SiriusXmEpisode>();
        if (episodeCache != null && episodeCache.size() > 0) {
            List<SiriusXmEpisode> fetchedEpisodes = getEpisodeList();
            for (SiriusXmEpisode cached : episodeCache) {
                for (SiriusXmEpisode fetched : fetchedEpisodes) {
                    if (fetched.getId().equalsIgnoreCase(cached.getId())) {
                        eliminated.add(fetched);
                    }
                }
            }
        }
        // Replaced even when empty, so with no cached favorite episodes the cache becomes an empty
        // list rather than null.
        this.episodeCache = eliminated;
    }

    /**
     * Wraps the channels built by loadPresets; returns null when loadPresets found no presets.
     */
    public ChannelLineup getPresetLineup() {
        ChannelLineup lineup = null;
        if (channels != null) {
            lineup = new ChannelLineup();
            lineup.setChannels(channels.toArray(new Channel[channels.size()]));
        }
        return lineup;
    }

    /**
     * Turns a comma-separated list of channel ids into the preset lineup stored in channels. Each
     * entry of every channel group in every category whose id equals one of the ids, ignoring
     * case, is kept, so an entry listed in two groups is kept twice. String.split drops trailing
     * empty strings: "a,b" gives two ids, an empty string gives one empty id, and only a string of
     * commas alone gives none and sets channels to null. channelsFromFetched must be non-null.
     */
    private void loadPresets(String channelsFromFetched) {
        List<ChannelEntry> entries = new ArrayList<>();
        String ch[] = channelsFromFetched.split(",");
        if (ch.length > 0) {
            if (categoryCache == null) {
                loadChannelGroups();
            }
            if (categoryCache != null) {
                for (int m = 0; m < categoryCache.size(); m++) {
                    ChannelCategory category = categoryCache.get(m);
                    Iterator<Channel2> channelList = category.getChannelGroups().iterator();
                    while (channelList.hasNext()) {
                        Channel2 cn = channelList.next();
                        for (ChannelEntry entry : cn.getEntries()) {
                            for (int n = 0; n < ch.length; n++) {
                                if (ch[n].equalsIgnoreCase(entry.getChannelId())) {
                                    entries.add(entry);
                                }
                            }
                        }
                    }
                }
            } else {
                AppLogger.info(logTag, logPrefix + " Channel Line Up Call is returning Null");
                channels = null;
            }
            Channel2 presetCategory = new Channel2();
            presetCategory.setEntries(entries);
            // buildLineup may fetch the channel list and throws INTERNAL_ERROR if it stays empty;
            // from authenticate that exception is caught and only logged.
            ChannelLineup lineup = buildLineup(presetCategory);
            channels = new ArrayList<>(Arrays.asList(lineup.getChannels()));
        } else {
            AppLogger.info(logTag, logPrefix + " Retrived Presets, but didnt found any preset, returning NULL");
            channels = null;
        }
    }

    /**
     * Credentials go to PreferenceStore through the true flag and the config base URL to default
     * SharedPreferences; the fields are then reloaded from storage so sameConfigUrl is recomputed.
     * The channel-list poll starts here only if no poll timer exists.
     */
    private void storeCredentials(String userName, String password, String configurationUrl) {
        this.saveCredential("UserName", userName, true);
        this.saveCredential("Password", password, true);
        this.saveCredential("ConfigurationBaseUrl", configurationUrl, false);
        loadStoredCredentials();
        try {
            if (pdtTimer == null) {
                pdtTimer = new Timer("PDTTimer");
                startPdtTimer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tears the session down under playLock. invalidateSession logs out and, while a service
     * source plays, sends the Stop report of the current cut; clearCredentials removes the base
     * URL and password but keeps the stored user name. The episode offset is saved before the
     * timers stop and before clearSessionData clears selection, because both updateEpisodeOffset
     * and stopChunkTimer read the selection. Returns true whenever it returns; failures surface
     * only as exceptions.
     */
    boolean resetSession(boolean invalidateSession, boolean clearCredentials) throws SiriusXmException {
        synchronized (playLock) {
            loggingIn = false;
            MusicService source = PlayerManager.getInstance().getAudioSource(getActiveZone());
            if (invalidateSession) {
                // log out on the server and close the running report
                api.logout();
                if ((source == MusicService.SIRIUSXM_RADIO) || (source == MusicService.SIRIUSXM_EPISODE)) {
                    reportStreamEvent(ApiConstants.PlaybackAction.PLAY, ApiConstants.PlaybackStage.STOP);
                    activeStreamEvent = null;
                }
            }
            if (clearCredentials) {
                SharedPreferences.Editor editor = prefs.edit();
                // apply writes asynchronously. userName is cleared only in memory, so
                // loadStoredCredentials can restore it from the store while getCredentials returns
                // null for lack of a password.
                editor.remove("ConfigurationBaseUrl");
                editor.apply();
                preferenceStore.remove("Password");
                userName = null;
            }
            // A config type chosen through setConfigType is written again so its URL survives the
            // reset.
            if (configType != null) {
                storeConfigSelection(configType);
            }
            updateEpisodeOffset();
            cancelPdtTimer();
            stopTokenUpdateTimer();
            stopPlayerWatch();
            stopChunkTimer();
            config.resetZone(getActiveZone());
            clearSessionData();
            PlayerManager.getInstance().resetZone(getActiveZone());
            // Command 9932681 is the same one stopPlaybackAsync, stopZonePlayback and the token
            // error path send when playback ends.
            PlayerManager.getInstance().invokeCommand(getActiveZone(), 9932681, new Object[0]);
            return true;
        }
    }

    /**
     * Falls back to the controller's current zone until setSelection has stored one.
     */
    private com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout getActiveZone() {
        return (zone == null) ? PlayFiController.getInstance().getZone() : zone;
    }

    /**
     * Drops browse and favorite caches, the channel list, chunkList and art bitmaps so later calls
     * reload them; the preset list in channels, the stream type and the last artist and title are
     * left as they are.
     */
    private void clearSessionData() {
        selection = null;
        showCategoryCache = null;
        shelfResults = null;
        categoryResults = null;
        showsResults = null;
        showsByCategory = null;
        categoryCache = null;
        channelCache = null;
        selection = null;
        channelsCache = null;
        albumArt = null;
        thumbArt = null;
        chunkList = null;
        loginCallback = null;
        showCache = null;
        episodeCache = null;
        playCount = 0;
    }

    /**
     * Drops the login callback and clears the api's progress listener; api must already exist, so
     * login must have run.
     */
    protected void releaseResources() {
        if (loginCallback != null) {
            loginCallback = null;
        }
        api.clearProgressListener();
    }

    /**
     * Prefers the in-memory user name and otherwise reads the stored one; the answer is also kept
     * in the static userNameCache. Returns null when both are missing or the store is not yet
     * created.
     */
    protected String getUserName() {
        if ((userName == null) && (preferenceStore != null)) {
            userNameCache = preferenceStore.getString("UserName", null);
        } else {
            userNameCache = userName;
        }
        return userNameCache;
    }

    /**
     * A session counts as active when the config holds a session token. As a side effect the
     * channel-list poll is started if no poll timer exists, and the browse loops call this once
     * per page.
     */
    protected boolean hasActiveSession() {
        String sessionId = config.getSessionToken();
        AppLogger.debug(logTag, logPrefix + "SessionID " + (sessionId != null ? "present" : "null"));
        if (sessionId == null) {
            return false;
        } else {
            try {
                if (pdtTimer == null) {
                    pdtTimer = new Timer("PDTTimer");
                    startPdtTimer();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Schedules a poll every 10 seconds after a 1-second delay. Each tick starts its own thread,
     * so a slow fetch does not hold up the Timer thread, and that thread registers itself in
     * activeThreads for cancelPdtTimer. A successful fetch replaces channelsCache and resets
     * failureCount; ten failures in a row, about 100 seconds, report no internet and cancel the
     * timer.
     */
    private void startPdtTimer() {
        pdtTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (activeThreads) {
                            activeThreads.add(Thread.currentThread());
                        }
                        try {
                            // While allowPoll is false, a tick only spends one of the retryBudget
                            // skips; once the budget is 0 the list is fetched anyway.
                            if (!allowPoll && (retryBudget > 0)) {
                                retryBudget--;
                            } else {
                                channelsCache = api.getChannelList();
                                failureCount = 0;
                            }
                        } catch (SiriusXmException e) {
                            failureCount++;
                            if (failureCount >= 10) {
                                failureCount = 0;
                                PlayFiController.getInstance().reportNoInternet();
                                cancelPdtTimer();
                            }
                        } catch (Exception ex) {
                            // Other exceptions are rethrown and end this poll thread; the finally
                            // block still unregisters it.
                            if (!(ex instanceof InterruptedException)) {
                                throw ex;
                            }
                        } finally {
                            synchronized (activeThreads) {
                                activeThreads.remove(Thread.currentThread());
                            }
                        }
                    }
                }, "PDT-Thread").start();
            }
        }, 1 * 1000, 10 * 1000);
    }

    protected String getApiKey() {
        return api.getDeviceKey();
    }

    protected String getApiSecret() {
        return api.getDeviceSecret();
    }

    /**
     * Fetches the genre list once and keeps it in categoryCache until clearSessionData; failures
     * propagate to the caller.
     */
    public ChannelCategoryResultSet loadChannelGroups() {
        ChannelCategoryResultSet result = new ChannelCategoryResultSet();
        try {
            if (categoryCache == null) {
                categoryCache = api.getGenres();
            }
            result.setCategories(categoryCache.toArray(new ChannelCategory[categoryCache.size()]));
            return result;
        } catch (SiriusXmException e) {
            throw e;
        }
    }

    /**
     * Keeps only the channels whose key matches a preset entry and gives each the preset's logo:
     * the third logo when there are at least three, otherwise the first, if any. With no cached
     * channels, up to 10 fetches are tried. INTERNAL_ERROR is thrown if the list is still empty.
     */
    protected ChannelLineup buildLineup(Channel2 preset) {
        ChannelLineup lineup = new ChannelLineup();
        // metaChannels refers to the shared channelsCache list, so the logo URLs and channel
        // groups set below change the cached Channel objects that filterLineup and
        // buildShowFromChannel also read.
        List<Channel> metaChannels = channelsCache;
        List<Channel> allowed = new ArrayList<Channel>();
        if (metaChannels == null) {
            try {
                int tryCount = 0;
                // Fetch exceptions are ignored; the loop stops after a non-null result or the
                // tenth attempt, and a non-null but empty list stops it too and then throws.
                do {
                    try {
                        channelsCache = api.getChannelList();
                    } catch (Exception e) {
                    }
                } while ((++tryCount < 10) && (channelsCache == null));
                metaChannels = channelsCache;
                if ((metaChannels == null) || (metaChannels.size() == 0)) {
                    throw new SiriusXmException(SiriusXmErrorCode.INTERNAL_ERROR);
                }
            } catch (SiriusXmException e) {
                throw e;
            }
        }
        if (preset != null) {
            for (ChannelEntry finalPreset : preset.getEntries()) {
                for (int j = 0; j < metaChannels.size(); j++) {
                    Channel metaChannelValue = metaChannels.get(j);
                    // Keys are compared ignoring case and every match is added, so a preset listed
                    // twice appears twice in the lineup.
                    if (finalPreset.getChannelKey().equalsIgnoreCase(metaChannelValue.getChannelKey())) {
                        if ((finalPreset.getLogos() != null) && (finalPreset.getLogos().size() >= 3)) {
                            metaChannelValue.getCurrentEvent().setLogoUrl(finalPreset.getLogos().get(2).getUrl());
                        } else if ((finalPreset.getLogos() != null) && (finalPreset.getLogos().size() > 0)) {
                            metaChannelValue.getCurrentEvent().setLogoUrl(finalPreset.getLogos().get(0).getUrl());
                        }
                        metaChannelValue.setChannelGroup(preset);
                        allowed.add(metaChannelValue);
                    }
                }
            }
        }
        lineup.setChannels(allowed.toArray(new Channel[allowed.size()]));
        return lineup;
    }

    /**
     * Makes an item the current selection for a zone. stopZonePlayback(true) stops nothing here:
     * it only registers this object as error listener. The token timer is recreated for any
     * non-null selection, since a cancelled Timer cannot be reused, and the chunk timer is
     * restarted for channels and episodes; a null selection leaves both timers as they were.
     */
    protected void setSelection(Object selection, com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout zone) {
        this.selection = selection;
        stopZonePlayback(true, zone);
        secondaryActive = false;
        justStarted = true;

        if (this.selection instanceof Channel) {
            // A channel selection starts the offset at 80; playLive resets it to 0 and the chunk
            // timer adds one per paused second.
            this.liveOffset = 80;
        } else {
            this.liveOffset = 0;
        }
        this.zone = zone;
        if (api != null) {
            api.setPlaybackZone(this.zone);
        }

        if (this.selection != null) {
            stopTokenUpdateTimer();
            if (tokenTimer == null) {
                tokenTimer = new Timer("TokenUpdateTimer");
                startTokenUpdateTimer();
            }
        }

        if ((this.selection instanceof SiriusXmEpisode) || (this.selection instanceof Channel)) {
            stopChunkTimer();
            startChunkTimer();
        }
    }

    /**
     * Builds and sends listening reports. For STOP, the started Start event is reused with the
     * server time, seconds played and play count, stored in the reporting table, sent, and on
     * success its row is deleted. For other stages a new event is filled from the selection and
     * currentChunk, saved, sent, and its row deleted on success; a START event also becomes
     * activeStreamEvent and is marked started after that delete succeeds. Send failures are
     * printed and leave the rows for the replay in evaluateChunk.
     */
    private void reportStreamEvent(ApiConstants.PlaybackAction action, ApiConstants.PlaybackStage stage) {
        if (stage == ApiConstants.PlaybackStage.STOP) {
            try {
                if ((activeStreamEvent != null) && (activeStreamEvent.isStarted())) {
                    if (action == ApiConstants.PlaybackAction.PLAY) {
                        activeStreamEvent.setAction("Play");
                    }
                    activeStreamEvent.setStartTime("" + formatDate(api.getServerTime()));
                    activeStreamEvent.setDurationListened("" + playedSeconds);
                    // A cut heard for at least 30 seconds raises playCount before it is reported;
                    // 45 seconds played on a fresh cut gives playCount 1.
                    if (playedSeconds >= 30) {
                        playCount++;
                    }
                    activeStreamEvent.setPlayCount("" + playCount);
                    activeStreamEvent.setEventType("Stop");
                    boolean status = getReportingSource().insert(activeStreamEvent);
                    if (status) {
                        AppLogger.info(logTag, logPrefix + " ===REPORT Added the Reporting Requirement Record into DataBase ===== :) ");
                    }
                    status = api.logStreamEvent(activeStreamEvent);
                    if (status) {
                        // Live channel events carry an empty episode key, so they are deleted by
                        // channel key using the content id; on-demand events are deleted by
                        // episode guid using the record id.
                        if ((activeStreamEvent.getEpisodeKey() != null) && (StringUtils.isBlank(activeStreamEvent.getEpisodeKey()))) {
                            Channel channel = new Channel();
                            channel.setChannelKey(activeStreamEvent.getContentId());
                            status = getReportingSource().delete(channel);
                            if (status) {
                                AppLogger.info(logTag, logPrefix + " ===REPORT Removed the Reporting Requirement Record from DataBase ===== :) ");
                            }
                        } else {
                            SiriusXmEpisode episode = new SiriusXmEpisode();
                            episode.setGuid(activeStreamEvent.getRecordId().intern());
                            status = getReportingSource().delete(episode);
                            if (status) {
                                AppLogger.info(logTag, logPrefix + " ===REPORT Removed the Reporting Requirement Record from DataBase ===== :) ");
                            }
                        }
                    }
                }
            } catch (SiriusXmException e) {
                e.printStackTrace();
            }
        } else {
            SiriusXmSession session = SiriusXmSession.getInstance();
            if (selection instanceof SiriusXmEpisode) {
                SiriusXmEpisode episode = (SiriusXmEpisode) selection;
                StreamEvent event = new StreamEvent();
                if (currentChunk != null) {
                    loadStoredCredentials();
                    event.setUserName(userName);
                    event.setStartTime("" + formatDate(api.getServerTime()));
                    // Subscription type defaults to T and becomes S when the session's numeric
                    // type is anything other than 1 or 3; 2 gives S and 3 gives T.
                    String txType = "T";
                    if (session.getSubscriptionType() != null) {
                        int authType = Integer.parseInt(session.getSubscriptionType());
                        if ((authType != 1) && (authType != 3)) {
                            txType = "S";
                        }
                    }
                    event.setSubscriptionType(txType);
                    event.setServiceType("S");
                    event.setDurationListened("" + playedSeconds);
                    event.setPlayerType(config.getAppName());
                    event.setPlayerId(config.getDeviceId());
                    if (playedSeconds >= 30) {
                        playCount++;
                    }
                    event.setPlayCount("" + playCount);
                    event.setCutStartTime("" + formatDate(currentChunk.getTiming().getStartTime()));
                    event.setCutSequence("" + currentChunk.getSequence());
                    // The cut id is hexadecimal text sent as decimal, so 1A becomes 26.
                    event.setCutId("" + Integer.parseInt(currentChunk.getCutId(), 16));
                    event.setPlaybackType("OnDemand");
                    if (action == ApiConstants.PlaybackAction.PLAY) {
                        event.setAction("Play");
                    }
                    event.setDeliveryMethod("Stream");
                    // The device category is set again further down, and that later value is the
                    // one sent.
                    event.setDeviceCategory("Mobile");
                    event.setAppVersion(appVersion);
                    if (stage == ApiConstants.PlaybackStage.START) {
                        event.setEventType("Start");
                        event.setDurationListened("0");
                    } else {
                        event.setEventType("Stop");
                    }
                    event.setContentLabel(episode.getName());
                    event.setCutType("" + currentChunk.getCutType());
                    event.setContentId(episode.getId());
                    event.setEpisodeKey(episode.getAccessControlId());
                    event.setMarker("" + currentChunk.getMarker());
                    event.setExtraInfo("");
                    event.setLocation("Home");
                    event.setDeviceCategory("IP Device");
                    event.setOperatingSystem("Linux");
                    event.setManufacturer("acme");
                    event.setBrandName("acme");
                    event.setPartnerCode("YOUR_PARTNER_CODE");
                    // A Start records program id and channel name for the matching Stop; the
                    // program id is the short id of the first show in metadata, which must already
                    // be loaded.
                    if (stage == ApiConstants.PlaybackStage.STOP) {
                        event.setProgramId(lastReportedId);
                        event.setChannelName(lastReportedName);
                    } else {
                        lastReportedId = "" + metadata.getChannelData().getShows().get(0).getShortId();
                        lastReportedName = episode.getChannelId();
                        activeStreamEvent = event;
                        event.setChannelName(episode.getChannelId());
                        event.setProgramId("" + metadata.getChannelData().getShows().get(0).getShortId());
                    }
                    boolean status = getReportingSource().insert(event);
                    if (status) {
                        AppLogger.info(logTag, logPrefix + " ===REPORT Added the Reporting Requirement Record into DataBase ===== :) ");
                    }
                } else {
                    AppLogger.info(logTag, logPrefix + " ===REPORT Failed to add the Reporting Requirement Record into DataBase ===== :'( ");
                }
                try {
                    // The row deleted after a successful send is keyed by the current selection,
                    // and only then is a Start marked as started, which the Stop branch requires.
                    boolean status = api.logStreamEvent(event);
                    if (status) {
                        status = getReportingSource().delete((SiriusXmEpisode) selection);
                        if (status) {
                            if (stage == ApiConstants.PlaybackStage.START) {
                                activeStreamEvent.setStarted(true);
                            }
                            AppLogger.info(logTag, logPrefix + " ===REPORT Removed the Reporting Requirement Record from DataBase ===== :) ");
                        }
                    }
                } catch (SiriusXmException e) {
                    e.printStackTrace();
                }
            } else if (selection instanceof Channel) {
                Channel channel = (Channel) selection;
                StreamEvent event = new StreamEvent();
                if (currentChunk != null) {
                    loadStoredCredentials();
                    event.setUserName(userName);
                    event.setStartTime("" + formatDate(api.getServerTime()));
                    String txType = "T";
                    if (session.getSubscriptionType() != null) {
                        int authType = Integer.parseInt(session.getSubscriptionType());
                        if ((authType != 1) && (authType != 3)) {
                            txType = "S";
                        }
                    }
                    event.setSubscriptionType(txType);
                    event.setServiceType("S");
                    event.setDurationListened("" + playedSeconds);
                    event.setPlayerType(config.getAppName());
                    event.setPlayerId(config.getDeviceId());
                    if (playedSeconds >= 30) {
                        playCount++;
                    }
                    event.setPlayCount("" + playCount);
                    event.setCutStartTime("" + formatDate(currentChunk.getTiming().getStartTime()));
                    event.setCutSequence("" + currentChunk.getSequence());
                    event.setCutId("" + Integer.parseInt(currentChunk.getCutId(), 16));
                    event.setPlaybackType("Live");
                    if (action == ApiConstants.PlaybackAction.PLAY) {
                        event.setAction("Play");
                    }
                    event.setDeliveryMethod("Stream");
                    event.setDeviceCategory("Mobile");
                    event.setAppVersion(appVersion);
                    if (stage == ApiConstants.PlaybackStage.START) {
                        event.setEventType("Start");
                        event.setDurationListened("0");
                    } else {
                        event.setEventType("Stop");
                    }
                    // Live events send the cut's hex channel and content ids as decimal numbers,
                    // with an empty episode key that marks them as live for the deletion rule in
                    // the Stop branch.
                    event.setContentLabel("" + Integer.parseInt(currentChunk.getChannelHex(), 16));
                    event.setCutType(currentChunk.getCutType());
                    event.setContentId("" + Integer.parseInt(currentChunk.getContentHex(), 16));
                    event.setEpisodeKey("");
                    event.setMarker("" + currentChunk.getMarker());
                    event.setExtraInfo("");
                    event.setLocation("Home");
                    event.setDeviceCategory("IP Device");
                    event.setOperatingSystem("Linux");
                    event.setManufacturer("acme");
                    event.setBrandName("acme");
                    event.setPartnerCode("YOUR_PARTNER_CODE");
                    if (stage == ApiConstants.PlaybackStage.STOP) {
                        event.setProgramId(lastReportedId);
                        event.setChannelName(lastReportedName);
                    } else {
                        // For channels the program id is the channel name and the channel name
                        // field is the channel key.
                        lastReportedId = channel.getName();
                        lastReportedName = channel.getChannelKey();
                        activeStreamEvent = event;
                        event.setProgramId(channel.getName());
                        event.setChannelName(channel.getChannelKey());
                    }
                    boolean status = getReportingSource().insert(event);
                    if (status) {
                        AppLogger.info(logTag, logPrefix + " ===REPORT Added the Reporting Requirement Record into DataBase ===== :) ");
                    }
                } else {
                    AppLogger.info(logTag, logPrefix + " ===REPORT Failed to add the Reporting Requirement Record into DataBase ===== :'( ");
                }
                try {
                    boolean status = api.logStreamEvent(event);
                    if (status) {
                        status = getReportingSource().delete((Channel) selection);
                        if (status) {
                            if (stage == ApiConstants.PlaybackStage.START) {
                                activeStreamEvent.setStarted(true);
                            }
                            AppLogger.info(logTag, logPrefix + " ===REPORT Removed the Reporting Requirement Record from DataBase ===== :) ");
                        }
                    }
                } catch (SiriusXmException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps a failed token refresh to a reaction by error code. A lost or taken-over session resets
     * the session, clearing credentials, and notifies. Network errors retry after 5 seconds until
     * the third one in a row, which is reported and stops a running service source. Bypass
     * switching re-authenticates or, for episodes, stops on-demand playback first; a rejected user
     * name or password removes that stored value and reports INVALID_ACCOUNT. Other codes are
     * ignored.
     */
    private void onTokenUpdateException(SiriusXmException exception) {
        AppLogger.debug(logTag, logPrefix + "onExceptionWhileTokenUpdate : " + exception);
        SiriusXmErrorCode error = exception.getErrorCode();

        com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout activeZone = (zone == null) ? PlayFiController.getInstance().getZone() : zone;

        if ((error == SiriusXmErrorCode.INVALID_SESSION) || (error == SiriusXmErrorCode.LOGGED_SOMEWHERE_ELSE)) {
            stopForBypass(activeZone);
            if (error == SiriusXmErrorCode.LOGGED_SOMEWHERE_ELSE) {
                SiriusXmErrorHandler.getInstance().notifyError(SiriusXmErrorCode.LOGGED_SOMEWHERE_ELSE, getZone());
            } else {
                SiriusXmErrorHandler.getInstance().notifyError(SiriusXmErrorCode.INVALID_SESSION, getZone());
            }
        } else if ((error == SiriusXmErrorCode.CONNECTION_FAILED) || (error == SiriusXmErrorCode.CONNECTION_TIMEOUT) || (error == SiriusXmErrorCode.SOCKET_TIMEOUT) || (error == SiriusXmErrorCode.SSL_PEER_UNVERIFIED) ||
                (error == SiriusXmErrorCode.SSL_PROTOCOL_EXCEPTOION) || (error == SiriusXmErrorCode.UNKNOWN_HOST) || (error == SiriusXmErrorCode.INTERNAL_ERROR)) {
            AppLogger.info(logTag, logPrefix + "getTokenServiceData() Nextwork Exception Occured ......");
            // network failures are retried, the third one is reported
            errorCount++;
            if (errorCount >= 3) {
                SiriusXmErrorHandler.getInstance().notifyError(error, getZone());
                if ((PlayerManager.getInstance().getAudioSource(zone) == MusicService.SIRIUSXM_RADIO) || (PlayerManager.getInstance().getAudioSource(zone) == MusicService.SIRIUSXM_EPISODE)) {
                    PlayerManager.getInstance().invokeCommand(zone, 9932681, new Object[0]);
                }
            } else {
                scheduleTokenRetry();
            }
        } else if (exception.getErrorCode() == SiriusXmErrorCode.SWITCH_BETWEEN_BYPASS_MODE) {
            AppLogger.debug(logTag, logPrefix + "SiriusXmErrorEnum.SWITCH_BETWEEN_BYPASS_MODE is thrown ");
            try {
                if (selection instanceof SiriusXmEpisode) {
                    handleAodBypass(activeZone);
                } else {
                    // Re-authentication runs under SingletonHolder.lock so it cannot overlap the
                    // same step in fetchStreamUrl or handleAodBypass.
                    synchronized (SingletonHolder.lock) {
                        HashMap<String, String> credentials = getCredentials();
                        if (credentials != null) {
                            AppLogger.info(logTag + "============", "RE-AUTHENTICATION is in progress as failed while getting token description.");
                            try {
                                // isNewAuth is true, so presets and favorite caches are not
                                // reloaded; after success the token call sets bypassEntering and
                                // BYPASS_MODE_CHANNEL is reported.
                                boolean isSuccessful = authenticate(credentials.get("UserName"), credentials.get("Password"), true, loginCallback);
                                if (isSuccessful) {
                                    makeTokenUpdateCall(true);
                                    SiriusXmErrorHandler.getInstance().notifyError(SiriusXmErrorCode.BYPASS_MODE_CHANNEL, getZone());
                                } else {
                                    AppLogger.info(logTag + "============", "RE-AUTHENTICATION process is Failed, When Server came out of Bypass Mode ");
                                }
                            } catch (SiriusXmException e) {
                                e.printStackTrace();
                                if (e.getErrorCode() != SiriusXmErrorCode.SWITCH_BETWEEN_BYPASS_MODE) {
                                    stopForBypass(activeZone);
                                    handleAuthError(e);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (exception.getErrorCode() == SiriusXmErrorCode.BYPASS_MODE) {
            AppLogger.debug(logTag, logPrefix + "SiriusXmErrorEnum.BYPASS_MODE is thrown ");
            try {
                if (selection instanceof SiriusXmEpisode) {
                    handleAodBypass(activeZone);
                } else {
                    // The BYPASS_MODE error is reported only while a channel is selected with a
                    // LIVE stream type.
                    if ((selection instanceof Channel) && (getStreamType() == ApiConstants.StreamType.LIVE)) {
                        SiriusXmErrorHandler.getInstance().notifyError(SiriusXmErrorCode.BYPASS_MODE, getZone());
                    }
                    // isAuthorizedSession returns the api's bypass-mode flag; re-authentication
                    // runs only when it is false.
                    boolean auth = isAuthorizedSession();
                    if (!auth) {
                        synchronized (SingletonHolder.lock) {
                            HashMap<String, String> credentials = getCredentials();
                            if (credentials != null) {
                                String name = credentials.get("UserName");
                                String pwd = credentials.get("Password");
                                boolean isSuccessful = authenticate(name, pwd, true, loginCallback);
                                if (isSuccessful) {
                                    AppLogger.debug(logTag + "============", "RE-AUTHENTICATION process is completed after encountering Bypass mode, now you can do want u want , Thanx for waiting");
                                    makeTokenUpdateCall(false);
                                } else {
                                    AppLogger.info(logTag + "============", "RE-AUTHENTICATION process is Failed, When Server went in Bypass Mode ");
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ((exception.getErrorCode() == SiriusXmErrorCode.INVALID_USERNAME) || (exception.getErrorCode() == SiriusXmErrorCode.INVALID_PASSWORD)) {
            // The session is reset first, then the stored password is removed for a rejected
            // password and the stored user name otherwise.
            stopForBypass(activeZone);
            if (preferenceStore != null) {
                if (exception.getErrorCode() == SiriusXmErrorCode.INVALID_PASSWORD) {
                    preferenceStore.remove("Password");
                } else {
                    preferenceStore.remove("UserName");
                }
            }
            SiriusXmErrorHandler.getInstance().notifyError(SiriusXmErrorCode.INVALID_ACCOUNT, getZone());
        }
    }

    /**
     * Handles bypass mode during on-demand playback: tells the api, and if an episode is playing
     * or paused in the stored zone, saves its offset, reports BYPASS_MODE, stops the given zone
     * and clears the selection. The token timer is then stopped and the stored credentials
     * re-authenticate under SingletonHolder.lock; failures go to handleAuthError.
     */
    private void handleAodBypass(com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout zoneEnum) {
        AppLogger.debug(logTag, logPrefix + "CurrentlySelectedObject is AOD. ");
        api.notifyBypassMode();
        if (zone != null && (PlayerManager.getInstance().isPlaying(zone) || PlayerManager.getInstance().isPaused(zone)) && PlayerManager.getInstance().getAudioSource(zone) == MusicService.SIRIUSXM_EPISODE) {
            AppLogger.debug(logTag, logPrefix + "AOD playback is in progress. Stopping that. ");
            updateEpisodeOffset();
            AppLogger.debug(logTag, logPrefix + "Setting General Error : SiriusXmErrorEnum.BYPASS_MODE ");
            SiriusXmErrorHandler.getInstance().notifyError(SiriusXmErrorCode.BYPASS_MODE, getZone());
            stopZonePlayback(false, zoneEnum);
            selection = null;
        }

        stopTokenUpdateTimer();
        synchronized (SingletonHolder.lock) {
            HashMap<String, String> credentials = getCredentials();
            if (credentials != null) {
                try {
                    AppLogger.debug(logTag, logPrefix + "Re authenticating user...");
                    authenticate(credentials.get("UserName"), credentials.get("Password"), true, loginCallback);
                } catch (SiriusXmException e) {
                    handleAuthError(e);
                }
            }
        }
    }

    /**
     * Resets the session with credentials cleared and ignores any exception from it.
     */
    private void stopForBypass(com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout activeZone) {
        try {
            resetSession(false, true);
        } catch (Exception e) {
        }
    }

    /**
     * Stops the channel-list poll, then reports INVALID_ACCOUNT for a rejected request, user name
     * or password, removing the stored password for a bad password and the stored user name for
     * the other two; every other code is reported as INVALID_SESSION.
     */
    private void handleAuthError(SiriusXmException exception) {
        cancelPdtTimer();

        if ((exception.getErrorCode() == SiriusXmErrorCode.UNSUCCESSFUL_REQUEST) ||
                (exception.getErrorCode() == SiriusXmErrorCode.INVALID_USERNAME) ||
                (exception.getErrorCode() == SiriusXmErrorCode.INVALID_PASSWORD)) {
            if (preferenceStore != null) {
                if (exception.getErrorCode() == SiriusXmErrorCode.INVALID_PASSWORD) {
                    preferenceStore.remove("Password");
                } else {
                    preferenceStore.remove("UserName");
                }
            }
            SiriusXmErrorHandler.getInstance().notifyError(SiriusXmErrorCode.INVALID_ACCOUNT, getZone());
        } else {
            SiriusXmErrorHandler.getInstance().notifyError(SiriusXmErrorCode.INVALID_SESSION, getZone());
        }
    }

    /**
     * Refreshes the stream token for the selection: a channel by its key, an episode by channel id
     * and access control id. bypassEntering is updated only for channels and only after the call
     * returns, so a throwing call leaves it unchanged. With no selection nothing happens.
     */
    private void makeTokenUpdateCall(boolean bIsEnterOrExitBypassMode) throws SiriusXmException {
        AppLogger.debug(logTag, "makeTokenUpdateCall() called with: bIsEnterOrExitBypassMode = [" + bIsEnterOrExitBypassMode + "]");
        if (selection instanceof Channel) {
            Channel selectedChannel = (Channel) selection;
            api.getTokenRemaining(selectedChannel.getChannelKey(), null);
            this.bypassEntering = bIsEnterOrExitBypassMode;
            AppLogger.info(logTag, logPrefix + "mbEIPSCEnterOrExitFromBypassMode set to = " + bypassEntering);
        } else if (selection instanceof SiriusXmEpisode) {
            SiriusXmEpisode episode = (SiriusXmEpisode) selection;
            api.getTokenRemaining(episode.getChannelId(), episode.getAccessControlId());
        }
    }

    /**
     * Retries the token call once on a new thread after 5 seconds; a new failure goes back through
     * onTokenUpdateException, which bounds the chain through errorCount.
     */
    private void scheduleTokenRetry() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        Thread.sleep(1000 * 5);
                    } catch (Exception e) {
                    }
                    AppLogger.info(logTag, logPrefix + "============== TIME UP!!! ,, its time to call  TokenUpdate Call ");
                    makeTokenUpdateCall(false);
                } catch (SiriusXmException e) {
                    onTokenUpdateException(e);
                }
            }
        }).start();
    }

    /**
     * Schedules repeated token refreshes from the token time in seconds: 100 or less gives 60,000
     * ms, 101 to 200 gives (time - 60) seconds, so 150 gives 90,000 ms, and more than 200 gives
     * (time - 200) seconds, so 600 gives 400,000 ms. The same value is both first delay and
     * period. Nothing is scheduled when stream info is missing or the time is not positive;
     * tokenTimer must already be created.
     */
    private void startTokenUpdateTimer() {
        if (api.getStreamInfo() != null && api.getStreamInfo().getTokenTime() > 0) {
            int timeLeft = api.getStreamInfo().getTokenTime();
            if (timeLeft <= 100) {
                timeLeft = 1000 * 60;
            } else if (timeLeft > 200) {
                timeLeft = (timeLeft - 200) * 1000;
            } else if ((timeLeft <= 200) && (timeLeft > 100)) {
                timeLeft = (timeLeft - 60) * 1000;
            }
            AppLogger.info(logTag, logPrefix + "============== TokenUpdate Call after " + timeLeft + " mills.");
            tokenTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Each tick starts a fresh count of network failures before its
                                // own call.
                                errorCount = 0;
                                AppLogger.info(logTag, logPrefix + "============== TIME UP!!! ,, its time to call  TokenUpdate Call ");
                                makeTokenUpdateCall(false);
                            } catch (SiriusXmException e) {
                                onTokenUpdateException(e);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }, timeLeft, timeLeft);
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so the field is cleared and setSelection
     * creates a new one.
     */
    private void stopTokenUpdateTimer() {
        if (tokenTimer != null) {
            tokenTimer.cancel();
            tokenTimer = null;
        }
    }

    protected Object getCurrentObject() {
        return selection;
    }

    /**
     * The true flag routes a value to PreferenceStore, the false flag to default SharedPreferences
     * with a synchronous commit.
     */
    private void saveCredential(String key, String value, boolean encrypted) {
        if (encrypted) {
            preferenceStore.putString(key, value);
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    /**
     * Reloads from storage before checking and returns null unless both user name and password are
     * stored; sameConfigUrl is passed along as the text true or false.
     */
    protected HashMap<String, String> getCredentials() {
        HashMap<String, String> results = null;
        loadStoredCredentials();
        if ((userName != null) && (password != null)) {
            results = new HashMap<String, String>();
            results.put("UserName", userName);
            results.put("Password", password);
            results.put("sameConfigUrl", sameConfigUrl);
        }
        return results;
    }

    /**
     * Overwrites the in-memory user name and password from storage. sameConfigUrl becomes true
     * only when a stored base URL equals what the config returns for it.
     */
    private void loadStoredCredentials() {
        userName = preferenceStore.getString("UserName", null);
        password = preferenceStore.getString("Password", null);
        String storedBaseUrl = prefs.getString("ConfigurationBaseUrl", null);
        if ((storedBaseUrl != null) && (storedBaseUrl.equals(config.getUrlForEnvironment(storedBaseUrl)))) {
            sameConfigUrl = "true";
        } else {
            sameConfigUrl = "false";
        }
    }

    /**
     * Opened lazily on first use with the stored context, so login must have set context before
     * any favorite is read.
     */
    private SiriusXmFavoriteDataSource favoritesSource() {
        if (favoritesSource == null) {
            favoritesSource = new SiriusXmFavoriteDataSource(context);
            favoritesSource.openDatabase();
        }
        return favoritesSource;
    }

    /**
     * Same lazy opening for the table of pending reports.
     */
    private ReportingDataSource getReportingSource() {
        if (reportingDataSource == null) {
            reportingDataSource = new ReportingDataSource(context);
            reportingDataSource.open();
        }
        return reportingDataSource;
    }

    protected boolean saveConsumption(String id, int played, String consumed, int previousElapsed) {
        return favoritesSource().saveConsumption(id, played, consumed, previousElapsed);
    }

    /**
     * Reads the whole fully-played map on each call: no entry gives NEVER_PLAYED, 1 gives
     * FULLY_PLAYED and any other value PARTIALLY_PLAYED.
     */
    protected ApiConstants.PlayedStatus getPlayedStatus(String id) {
        HashMap<String, Integer> vals = favoritesSource().getFullyPlayedMap();
        if (vals.get(id) == null) {
            return ApiConstants.PlayedStatus.NEVER_PLAYED;
        }
        if (vals.get(id) == 1) {
            return ApiConstants.PlayedStatus.FULLY_PLAYED;
        }
        return ApiConstants.PlayedStatus.PARTIALLY_PLAYED;
    }

    /**
     * Missing entries give 0 and negative stored values are clamped to 0.
     */
    protected int getElapsedSeconds(String episodeId) {
        int elapsed = 0;
        HashMap<String, Integer> vals = favoritesSource().getTimeElapsedMap();
        if (vals.get(episodeId) != null) {
            elapsed = vals.get(episodeId);
            if (elapsed < 0) {
                elapsed = 0;
            }
        }
        return elapsed;
    }

    /**
     * Missing entries and the text 0 give 0; other values are parsed as a count of milliseconds.
     */
    protected long getConsumedTime(String id) {
        long milies = 0L;
        HashMap<String, String> vals = favoritesSource().getConsumedTimeMap();
        if (vals.get(id) == null) {
            return milies;
        }
        String val = vals.get(id);
        if ((val != null) && (!val.equals("0"))) {
            milies = Long.parseLong(val);
        }
        return milies;
    }

    /**
     * Builds the lineup from the server's preset ids the same way loadPresets does, but without
     * storing it in channels. A lost or taken-over session resets the session and rethrows; other
     * preset errors leave the id list null. With no ids or no categories, the last lineup built by
     * loadPresets is returned instead, which may be null.
     */
    protected ChannelLineup fetchFavoriteLineup() throws SiriusXmException {
        ChannelLineup lineup;
        List<ChannelEntry> entries = new ArrayList<ChannelEntry>();
        String ch[] = null;
        try {
            ch = api.getPresets();
        } catch (SiriusXmException e) {
            SiriusXmErrorCode exCode = e.getErrorCode();
            if ((exCode == SiriusXmErrorCode.INVALID_SESSION) || (exCode == SiriusXmErrorCode.LOGGED_SOMEWHERE_ELSE)) {
                try {
                    resetSession(false, true);
                } catch (Exception fe) {
                }
                throw e;
            }
        }
        if ((ch != null) && (ch.length > 0)) {
            if (categoryCache == null) {
                loadChannelGroups();
            }
            if ((categoryCache != null) && (categoryCache.size() != 0)) {
                for (int m = 0; m < categoryCache.size(); m++) {
                    ChannelCategory category = categoryCache.get(m);
                    Iterator<Channel2> channelList = category.getChannelGroups().iterator();
                    while (channelList.hasNext()) {
                        Channel2 cn = channelList.next();
                        for (ChannelEntry entry : cn.getEntries()) {
                            for (int n = 0; n < ch.length; n++) {
                                if (ch[n].equalsIgnoreCase(entry.getChannelId())) {
                                    entries.add(entry);
                                }
                            }
                        }
                    }
                }
                Channel2 presetCategory = new Channel2();
                presetCategory.setEntries(entries);
                lineup = buildLineup(presetCategory);
            } else {
                lineup = getPresetLineup();
            }
        } else {
            lineup = getPresetLineup();
        }
        return lineup;
    }

    /**
     * Copies artist and song names from the cached channel list into matching entries of the given
     * array, matched by key ignoring case, and wraps that same array, so the array passed in is
     * changed. With no cache or a null array the lineup comes back without channels. Each event's
     * artist and song must be non-null.
     */
    protected ChannelLineup filterLineup(Channel[] current) {
        ChannelLineup newLineup = new ChannelLineup();
        List<Channel> cachedChannels = getChannelsCache();
        if ((cachedChannels != null) && (current != null)) {
            for (int m = 0; m < cachedChannels.size(); m++) {
                for (int n = 0; n < current.length; n++) {
                    Channel cachedChannel = cachedChannels.get(m);
                    Channel currentChannel = current[n];
                    if (cachedChannel.getChannelKey().equalsIgnoreCase(currentChannel.getChannelKey())) {
                        CurrentEvent cachedEvent = cachedChannel.getCurrentEvent();
                        CurrentEvent currentEvent = currentChannel.getCurrentEvent();
                        if (!cachedEvent.getArtist().getName().equals(currentEvent.getArtist().getName())) {
                            current[n].getCurrentEvent().getArtist().setName(cachedEvent.getArtist().getName());
                        }
                        if (!cachedEvent.getSong().getName().equals(currentEvent.getSong().getName())) {
                            current[n].getCurrentEvent().getSong().setName(cachedEvent.getSong().getName());
                        }
                    }
                }
            }
            newLineup.setChannels(current);
        }
        return newLineup;
    }

    /**
     * Channels are checked against the server's presets; shows and episodes against the favorite
     * caches, loaded from the database for the current user on first use and compared by id
     * ignoring case. A null id or any other type gives false.
     */
    protected boolean isSaved(Object object) {
        boolean result = false;
        if (object instanceof Channel) {
            result = api.isChannelInPresets((Channel) object);
        } else if (object instanceof Show) {
            if (showCache == null) {
                showCache = favoritesSource().getFavoriteShows(userName);
            }
            for (Show show : showCache) {
                if (((Show) object).getId() != null && ((Show) object).getId().equalsIgnoreCase(show.getId())) {
                    return true;
                }
            }
        } else if (object instanceof SiriusXmEpisode) {
            if (episodeCache == null) {
                episodeCache = favoritesSource().getFavoriteEpisodes(userName);
            }
            for (SiriusXmEpisode episode : episodeCache) {
                if (((SiriusXmEpisode) object).getId() != null && ((SiriusXmEpisode) object).getId().equalsIgnoreCase(episode.getId())) {
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * Adds a channel to the server presets, or a show or episode to the local favorites and its
     * cache, skipping items already saved. Lost sessions reset the session, notify and return
     * false; other preset errors are rethrown. Returns true only when the add succeeded.
     */
    protected boolean addToCollection(Object object) throws SiriusXmException {
        if (object instanceof Channel) {
            Channel channel = (Channel) object;
            if ((channel.getChannelKey() != null) && !isSaved(object)) {
                try {
                    boolean status = api.updatePresets(channel.getChannelKey(), ApiConstants.PresetAction.ADD_USER_PRESETS);
                    if (status) {
                        return true;
                    }
                } catch (SiriusXmException e) {
                    SiriusXmErrorCode exCode = e.getErrorCode();
                    if ((exCode == SiriusXmErrorCode.INVALID_SESSION) || (exCode == SiriusXmErrorCode.LOGGED_SOMEWHERE_ELSE)) {
                        handleSessionError(exCode);
                        return false;
                    }
                    throw e;
                }
            }
        } else if (object instanceof Show) {
            Show show = (Show) object;
            if (show.getId() != null && !isSaved(object)) {
                boolean status = favoritesSource().addFavorite(userName, object);
                if (status) {
                    // A copy with interned title, id, guid and type is cached, so those four must
                    // be non-null; isSaved above has already loaded showCache.
                    Show cached = new Show();
                    cached.setTitle(show.getTitle().intern());
                    cached.setId(show.getId().intern());
                    cached.setGuid(show.getGuid().intern());
                    cached.setType(show.getType().intern());
                    cached.setEpisodes(show.getEpisodes());
                    cached.setChannelName(show.getChannelName());
                    cached.setChannelKey(show.getChannelKey());
                    showCache.add(cached);
                    return true;
                }
            }
        } else if (object instanceof SiriusXmEpisode) {
            if (((SiriusXmEpisode) object).getName() != null && !isSaved(object)) {
                boolean status = favoritesSource().addFavorite(userName, object);
                if (status) {
                    // The episode object itself is cached; isSaved above has already loaded
                    // episodeCache.
                    episodeCache.add((SiriusXmEpisode) object);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes a channel from the server presets, or a show or episode from local favorites and
     * every cached entry with the same id. For channels, a lost session resets and notifies, and
     * other preset errors are swallowed, giving false.
     */
    protected boolean removeFromCollection(Object object) {
        if (object instanceof Channel) {
            Channel channel = (Channel) object;
            if (channel.getChannelKey() != null) {
                try {
                    return api.updatePresets(channel.getChannelKey(), ApiConstants.PresetAction.DELETE_USER_PRESETS);
                } catch (SiriusXmException e) {
                    SiriusXmErrorCode exCode = e.getErrorCode();
                    if ((exCode == SiriusXmErrorCode.INVALID_SESSION) || (exCode == SiriusXmErrorCode.LOGGED_SOMEWHERE_ELSE)) {
                        handleSessionError(exCode);
                        return false;
                    }
                }
            }
        } else if (object instanceof Show) {
            if (((Show) object).getId() != null) {
                boolean status = favoritesSource().removeFavorite(userName, object);
                if (status) {
                    // remove every cached copy of the show
                    ArrayList<Show> cloned = (this.showCache == null) ? new ArrayList<Show>() : (ArrayList<Show>) ((ArrayList<Show>) this.showCache).clone();
                    for (Show show : cloned) {
                        if (show.getId().equalsIgnoreCase(((Show) object).getId())) {
                            this.showCache.remove(show);
                        }
                    }
                    return true;
                }
            }
        } else if (object instanceof SiriusXmEpisode) {
            if (((SiriusXmEpisode) object).getId() != null) {
                boolean status = favoritesSource().removeFavorite(userName, object);
                if (status) {
                    // remove every cached copy of the episode
                    ArrayList<SiriusXmEpisode> cloned = (ArrayList<SiriusXmEpisode>) ((ArrayList<SiriusXmEpisode>) this.episodeCache).clone();
                    for (SiriusXmEpisode episode : cloned) {
                        if (episode.getId().equalsIgnoreCase(((SiriusXmEpisode) object).getId())) {
                            this.episodeCache.remove(episode);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resets the session with credentials cleared, ignores errors from that, then reports
     * LOGGED_SOMEWHERE_ELSE as itself and every other code as INVALID_SESSION.
     */
    private void handleSessionError(SiriusXmErrorCode exCode) {
        try {
            resetSession(false, true);
        } catch (Exception fe) {
        }
        if (exCode == SiriusXmErrorCode.LOGGED_SOMEWHERE_ELSE) {
            SiriusXmErrorHandler.getInstance().notifyError(SiriusXmErrorCode.LOGGED_SOMEWHERE_ELSE, getZone());
        } else {
            SiriusXmErrorHandler.getInstance().notifyError(SiriusXmErrorCode.INVALID_SESSION, getZone());
        }
    }

    /**
     * Returns favorite shows and episodes, loading each cache from the database for the current
     * user on first use.
     */
    protected EpisodeResultSet getLibrary() {
        EpisodeResultSet library = new EpisodeResultSet();
        if (showCache == null) {
            showCache = favoritesSource().getFavoriteShows(userName);
        }
        if (showCache != null) {
            library.setShows(showCache);
        }
        if (episodeCache == null) {
            episodeCache = favoritesSource().getFavoriteEpisodes(userName);
        }
        if (episodeCache != null) {
            library.setEpisodes(episodeCache);
        }
        return library;
    }

    /**
     * Computes the show categories once and then returns the cached list whatever page and size
     * are asked. Only page 0 fetches the featured episodes, so a first call with another page
     * leaves the cache null. The null check sits outside the lock, so two threads that both see
     * null compute in turn.
     */
    protected List<ShowCategory> getShowCategories(int page, int size) throws SiriusXmException {
        if (showCategoryCache == null) {
            synchronized (episodeLock) {
                List<SiriusXmEpisode> episodes = null;
                List<String> favorites = new ArrayList<String>();
                if (page == 0) {
                    episodes = getEpisodeList();
                }
                if (episodes != null) {
                    for (SiriusXmEpisode episode : episodes) {
                        // Collects each channel id once in first-seen order; episodes on channels
                        // a, b, a give [a, b].
                        if (!favorites.contains(episode.getChannelId())) {
                            favorites.add(episode.getChannelId());
                        }
                    }
                }
                if (favorites.size() != 0) {
                    showCategoryCache = api.getShowPagesFromIndex(favorites, page, size);
                }
            }
        }
        return showCategoryCache;
    }

    /**
     * Builds two parallel lists from the on-demand channel entries of categoryCache: names holds
     * channel ids and ids holds channel guids at the same positions. Once both are non-empty they
     * are reused as they are. With no categoryCache the query leaves both unset.
     */
    private CategoryQuery buildCategoryQuery() {
        CategoryQuery query = new CategoryQuery();
        if ((ids == null) || ids.isEmpty() || (names == null) || names.isEmpty()) {
            ids = new ArrayList<String>();
            names = new ArrayList<String>();
            if (categoryCache != null) {
                for (int m = 0; m < categoryCache.size(); m++) {
                    ChannelCategory category = categoryCache.get(m);
                    if (category != null) {
                        List<Channel2> channelGroups = category.getChannelGroups();
                        for (int n = 0; n < channelGroups.size(); n++) {
                            for (ChannelEntry entry : channelGroups.get(n).getEntries()) {
                                if (entry.isOnDemandEnabled() && entry.getChannelId() != null) {
                                    names.add(entry.getChannelId());
                                    ids.add(entry.getChannelGuid());
                                }
                            }
                        }
                    }
                }
                query.setNames(names);
                query.setIds(ids);
            }
        } else {
            query.setNames(names);
            query.setIds(ids);
        }
        return query;
    }

    /**
     * Loads shelves in pages of 5 starting at offset 0 until a page is null or empty or the
     * session is gone, publishing each page to categoryListener as it arrives; offsets 0 and 5
     * returning data and 10 returning none give two pages. The list is cached and returned without
     * reloading while non-empty. The null check sits outside shelfLock.
     */
    protected ResultSet getShelfResults() {
        ResultSet result = new ResultSet();
        if (shelfResults == null || shelfResults.size() <= 0) {
            synchronized (shelfLock) {
                try {
                    if (categoryCache == null || categoryCache.isEmpty()) {
                        loadChannelGroups();
                    }
                    CategoryQuery query = buildCategoryQuery();
                    int increment = 5;
                    for (int page = 0; ; page = page + increment) {
                        List<ShowCategory> checkedResults = api.getShowPagesForChannels(query.names, query.ids, page, increment);
                        if (checkedResults == null || !hasActiveSession() || checkedResults.isEmpty()) {
                            break;
                        }
                        if (shelfResults != null && !shelfResults.isEmpty()) {
                            shelfResults.addAll(checkedResults);
                        } else {
                            shelfResults = checkedResults;
                        }
                        // hand every loaded page to the listener right away
                        if (categoryListener != null) {
                            categoryListener.publishResults(checkedResults);
                        }
                    }
                    if (shelfResults != null && shelfResults.size() > 0) {
                        result.setShowCategories(shelfResults.toArray(new ShowCategory[shelfResults.size()]));
                    }
                    return result;
                } catch (SiriusXmException e) {
                    throw e;
                }
            }
        } else {
            result.setShowCategories(shelfResults.toArray(new ShowCategory[shelfResults.size()]));
            return result;
        }
    }

    /**
     * Under categoryLock, returns cached category pages or requests them in one call with the key
     * of every cached genre that has one. An empty or null answer leaves the cache as it was and
     * gives an empty ResultSet.
     */
    protected ResultSet getCategoryResults() throws SiriusXmException {
        ResultSet result = new ResultSet();
        synchronized (categoryLock) {
            if (categoryResults != null && categoryResults.size() > 0) {
                result.setShowCategories(categoryResults.toArray(new ShowCategory[categoryResults.size()]));
                return result;
            } else {
                List<String> categoryIds = new ArrayList<String>();
                if (categoryCache != null) {
                    for (int m = 0; m < categoryCache.size(); m++) {
                        ChannelCategory category = categoryCache.get(m);
                        if (category != null && category.getKey() != null) {
                            categoryIds.add(category.getKey());
                        }
                    }
                }

                List<ShowCategory> checkedResults = api.getChannelShowPages(categoryIds);
                if (checkedResults != null && !checkedResults.isEmpty()) {
                    if (categoryResults != null && categoryResults.size() > 0) {
                        categoryResults.addAll(checkedResults);
                    } else {
                        categoryResults = checkedResults;
                    }
                }
                if (categoryResults != null && categoryResults.size() > 0) {
                    result.setShowCategories(categoryResults.toArray(new ShowCategory[categoryResults.size()]));
                }
                return result;
            }
        }
    }

    /**
     * Loads on-demand shows in pages of 5 with starts 1, 6, 11 and so on, until a page is null or
     * empty or the session is gone; each page is passed to showListener with a null second
     * argument. The list is then cached and returned without reloading.
     */
    protected ResultSet getShowResults() throws SiriusXmException {
        ResultSet result = new ResultSet();
        if (showsResults == null || showsResults.isEmpty()) {
            synchronized (showLock) {
                int page = 1;
                int increment = 5;
                while (true) {
                    List<Show> checkedResults = api.getOnDemandShows(page, increment);
                    if (checkedResults == null || !hasActiveSession() || checkedResults.isEmpty()) {
                        break;
                    }
                    if (showsResults != null && !showsResults.isEmpty()) {
                        showsResults.addAll(checkedResults);
                    } else {
                        showsResults = checkedResults;
                    }
                    // hand every loaded page to the listener right away
                    if (showListener != null) {
                        showListener.publishResults(checkedResults, null);
                    }
                    page = page + increment;
                }
                if (showsResults != null && !showsResults.isEmpty()) {
                    result.setShows(showsResults.toArray(new Show[showsResults.size()]));
                }
                return result;
            }
        } else {
            result.setShows(showsResults.toArray(new Show[showsResults.size()]));
            return result;
        }
    }

    /**
     * Returns null, not an empty ResultSet, when the category has not been loaded.
     */
    protected ResultSet getCachedShows(String categoryId) {
        ResultSet result = new ResultSet();
        if (showsByCategory != null && !showsByCategory.isEmpty() && showsByCategory.containsKey(categoryId)) {
            List<Show> showList = showsByCategory.get(categoryId);
            result.setShows(showList.toArray(new Show[showList.size()]));
            return result;
        } else {
            return null;
        }
    }

    /**
     * Extends the cached show list of a category when it holds fewer shows than currentPage: the
     * request starts right after the cached count, so 10 cached shows and currentPage 15 request
     * from position 11 with resultSize items. Only the newly fetched shows are returned; a cache
     * already large enough gives an empty ResultSet.
     */
    protected ResultSet getShowsInCategory(String categoryId, int currentPage, int resultSize) throws SiriusXmException {
        ResultSet result = new ResultSet();
        synchronized (categoryShowLock) {
            if (showsByCategory == null) {
                showsByCategory = new HashMap<String, List<Show>>();
            }

            List<Show> cachedList = new ArrayList<Show>();
            if (showsByCategory.containsKey(categoryId)) {
                cachedList = showsByCategory.get(categoryId);
            }
            if (cachedList.size() < currentPage) {
                List<Show> checkedResults = api.getShowsByType(categoryId, ApiConstants.ShowQueryType.SHOWS_BY_CATEGORY, cachedList.size() + 1, resultSize);
                if (checkedResults != null) {
                    cachedList.addAll(checkedResults);
                    showsByCategory.put(categoryId, cachedList);
                    result.setShows(checkedResults.toArray(new Show[checkedResults.size()]));
                }
            }
            return result;
        }
    }

    /**
     * Receives every page loaded by getShowResults while set.
     */
    protected void setShowListener(PlayerListener callback) {
        this.showListener = callback;
    }

    protected void clearShowListener() {
        this.showListener = null;
    }

    /**
     * Receives every page loaded by getShelfResults while set.
     */
    protected void setCategoryListener(BrowseListener callback) {
        this.categoryListener = callback;
    }

    protected void clearCategoryListener() {
        this.categoryListener = null;
    }

    protected List<SiriusXmEpisode> getEpisodesFor(String showId) throws SiriusXmException {
        return api.getShowEpisodes(showId);
    }

    /**
     * Featured episodes; refreshCache and getShowCategories build on this list.
     */
    protected List<SiriusXmEpisode> getEpisodeList() throws SiriusXmException {
        return api.getFeaturedEpisodes();
    }

    /**
     * Plays a channel's stream under playLock. The poll is paused for up to three ticks, the URL
     * is fetched (errors are reported and rethrown), an episode still playing in the stored zone
     * has its offset saved, and the target zone is stopped before playing. On success the stream
     * type is NON_LIVE, and setSelection, the played record, resetState(false), listener
     * registration and a fresh watch thread follow; the selection is set before reportPlayed
     * because that reads it.
     */
    protected PlayerTypes.PlayerError playChannel(Channel mChannelCurrentlyPlaying, com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout zone) throws SiriusXmException {
        if (mChannelCurrentlyPlaying == null) {
            return PlayerTypes.PlayerError.INVALID_METADATA;
        }

        synchronized (playLock) {
            allowPoll = false;
            retryBudget = 3;
            String url;
            try {
                url = fetchStreamUrl(mChannelCurrentlyPlaying.getChannelKey(), null);
            } catch (SiriusXmException e) {
                SiriusXmErrorHandler.getInstance().notifyError(e.getErrorCode(), getZone());
                throw e;
            }
            if (url != null) {
                // Runs before setSelection so the offset is saved for the episode still held in
                // selection.
                if (this.zone != null && (PlayerManager.getInstance().isPlaying(this.zone) || PlayerManager.getInstance().isPaused(this.zone)) && PlayerManager.getInstance().getAudioSource(this.zone) == MusicService.SIRIUSXM_EPISODE) {
                    updateEpisodeOffset();
                }

                PlayerManager presentPlayer = PlayerManager.getInstance();
                presentPlayer.stop(zone);
                currentStreamUrl = url;
                PlayerTypes.PlayerError errCode = presentPlayer.play(url, mChannelCurrentlyPlaying.getName(), mChannelCurrentlyPlaying.getChannelKey(), getUserName(), mChannelCurrentlyPlaying.getName(), "", "", "", MusicService.SIRIUSXM_RADIO, zone);
                if (PlayerTypes.PlayerError.NO_ERROR == errCode) {
                    currentSource = MusicService.SIRIUSXM_RADIO;
                    if (mChannelCurrentlyPlaying.isOnDemandChannel()) {
                        this.setBypassFlag(true);
                    } else {
                        this.setBypassFlag(false);
                    }
                    this.setProgramName(mChannelCurrentlyPlaying.getName());
                    this.setProgramSubtitle(mChannelCurrentlyPlaying.getChannelKey());
                    this.setStreamType(ApiConstants.StreamType.NON_LIVE);
                    this.setSelection(mChannelCurrentlyPlaying, zone);
                    reportPlayed(false);
                    resetState(false);
                    registerListener(zone);
                    stopPlayerWatch();
                    startPlayerWatch();
                }
                return errCode;
            } else {
                return PlayerTypes.PlayerError.INVALID_URL;
            }
        }
    }

    /**
     * Plays an episode under playLock, resuming at consumed milliseconds plus previous elapsed
     * seconds times 1000, so 30,000 ms consumed and 125 seconds elapsed start at 155,000 ms.
     * BYPASS_MODE errors are rethrown without a notification because fetchStreamUrl has already
     * handled them. On success the bypass flag is cleared and selection, listener, played record,
     * state reset and watch thread follow as in playChannel; the stream type is left as the
     * previous playback set it.
     */
    protected PlayerTypes.PlayerError playEpisode(SiriusXmEpisode episode, com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout zone) throws SiriusXmException {
        if (episode == null) {
            return PlayerTypes.PlayerError.INVALID_METADATA;
        }
        synchronized (playLock) {
            String url;
            try {
                url = fetchStreamUrl(episode.getChannelId(), episode.getAccessControlId());
            } catch (SiriusXmException e) {
                SiriusXmErrorCode exCode = e.getErrorCode();
                if (exCode != SiriusXmErrorCode.BYPASS_MODE) {
                    SiriusXmErrorHandler.getInstance().notifyError(exCode, getZone());
                }
                throw e;
            }
            if (url != null) {
                if (this.zone != null && (PlayerManager.getInstance().isPlaying(this.zone) || PlayerManager.getInstance().isPaused(this.zone)) && PlayerManager.getInstance().getAudioSource(this.zone) == MusicService.SIRIUSXM_EPISODE) {
                    updateEpisodeOffset();
                }

                PlayerManager presentPlayer = PlayerManager.getInstance();
                presentPlayer.stop(zone);
                long episodeConsumedTime = getConsumedTime(episode.getId());
                AppLogger.debug(logTag, logPrefix + " EpisodeConsumedTime " + episodeConsumedTime);
                if (episodeConsumedTime != 0) {
                    consumedTime = episodeConsumedTime;
                } else {
                    consumedTime = 0;
                }
                previousElapsed = getElapsedSeconds(episode.getId());
                AppLogger.debug(logTag, logPrefix + " EpisodePreviousTimeElapsed " + previousElapsed);
                long timeElapsed = episodeConsumedTime + (1000 * previousElapsed);
                AppLogger.debug(logTag, logPrefix + " Episode playback offset " + timeElapsed);
                presentPlayer.setStartOffset(timeElapsed, zone);

                currentStreamUrl = url;
                PlayerTypes.PlayerError errCode = presentPlayer.play(url, episode.getName(), episode.getId(), getUserName(), episode.getName(), "", "", "", MusicService.SIRIUSXM_EPISODE, zone);
                if (PlayerTypes.PlayerError.NO_ERROR == errCode) {
                    currentSource = MusicService.SIRIUSXM_EPISODE;
                    setBypassFlag(false);
                    setProgramName(episode.getName());
                    setProgramSubtitle(episode.getId());
                    setSelection(episode, zone);
                    registerListener(zone);
                    reportPlayed(false);
                    resetState(false);
                    stopPlayerWatch();
                    startPlayerWatch();
                }
                return errCode;
            } else {
                return PlayerTypes.PlayerError.INVALID_URL;
            }
        }
    }

    /**
     * Fetches the URL to play for a channel key, plus an episode key for on-demand items.
     * LOGGED_SOMEWHERE_ELSE resets the session and throws a fresh exception with that code.
     * BYPASS_MODE for an episode saves the offset and stops a playing episode before rethrowing.
     * INVALID_SESSION and SWITCH_BETWEEN_BYPASS_MODE re-authenticate with stored credentials and
     * retry once; any failure inside that block, including the INVALID_SESSION thrown there, is
     * caught, so the caller then gets the original exception.
     */
    private String fetchStreamUrl(String channelKey, String episodeKey) throws SiriusXmException {
        String url = null;
        try {
            inAuth = true;
            url = api.getDefaultArtworkUrl(channelKey, episodeKey);
            inAuth = false;
            return url;
        } catch (SiriusXmException exception) {
            SiriusXmErrorCode errorCode = exception.getErrorCode();
            inAuth = false;
            if (errorCode == SiriusXmErrorCode.LOGGED_SOMEWHERE_ELSE) {
                stopForBypass(zone);
                throw new SiriusXmException(SiriusXmErrorCode.LOGGED_SOMEWHERE_ELSE);
            } else if ((errorCode == SiriusXmErrorCode.BYPASS_MODE) && (episodeKey != null)) {
                // on-demand playback cannot continue while the server is in bypass mode
                if (zone != null && (PlayerManager.getInstance().isPlaying(zone) || PlayerManager.getInstance().isPaused(zone)) && PlayerManager.getInstance().getAudioSource(zone) == MusicService.SIRIUSXM_EPISODE) {
                    updateEpisodeOffset();
                    PlayerManager.getInstance().invokeCommand((zone == null) ? PlayFiController.getInstance().getZone() : zone, 9932681, new Object[0]);
                }
            } else if ((errorCode == SiriusXmErrorCode.INVALID_SESSION) || (errorCode == SiriusXmErrorCode.SWITCH_BETWEEN_BYPASS_MODE)) {
                try {
                    synchronized (SingletonHolder.lock) {
                        HashMap<String, String> credentials = getCredentials();
                        if (credentials != null) {
                            String name = credentials.get("UserName");
                            String pwd = credentials.get("Password");
                            boolean state = authenticate(name, pwd, true, loginCallback);
                            if (state) {
                                return api.getDefaultArtworkUrl(channelKey, episodeKey);
                            } else {
                                cancelPdtTimer();
                                throw new SiriusXmException(SiriusXmErrorCode.INVALID_SESSION);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            throw exception;
        }
    }

    /**
     * The list the poll thread replaces every 10 seconds, or null until first fetched.
     */
    protected List<Channel> getChannelsCache() {
        return channelsCache;
    }

    /**
     * Asks for the schedule of the selected channel's key or the selected episode's channel id;
     * with no selection the id passed is empty.
     */
    protected ChannelMetadata metadataForSelection() throws SiriusXmException {
        String itemId = "";
        if (selection instanceof Channel) {
            Channel channel = (Channel) selection;
            itemId = channel.getChannelKey();
        } else if (selection instanceof SiriusXmEpisode) {
            SiriusXmEpisode episode = (SiriusXmEpisode) selection;
            itemId = episode.getChannelId();
        }
        return api.getChannelSchedule(itemId);
    }

    /**
     * Only episodes have this metadata; null otherwise.
     */
    protected ChannelMetadata getEpisodeMetadata() throws SiriusXmException {
        ChannelMetadata metadata = null;
        if (selection instanceof SiriusXmEpisode) {
            SiriusXmEpisode episode = (SiriusXmEpisode) selection;
            metadata = api.getChannelMetadata(episode.getAccessControlId());
        }
        return metadata;
    }

    /**
     * Saves consumedTime as the played position of the selected episode; does nothing for channels
     * or no selection.
     */
    private void updateEpisodeOffset() {
        if (selection instanceof SiriusXmEpisode) {
            reportConsumption("" + consumedTime);
        }
    }

    /**
     * Logs out and stops everything on a background thread while keeping stored credentials, then
     * clears context and initialized so the next login repeats full setup.
     */
    protected void logoutInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    resetSession(true, false);
                } catch (Exception fe) {
                    fe.printStackTrace();
                }
                context = null;
                initialized = false;
            }
        }).start();
    }

    /**
     * The offset is saved first. Reporting runs on a background thread. Selection, timers and the
     * listener are cleared right away.
     */
    protected void stopPlaybackAsync(com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout zone) {
        updateEpisodeOffset();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The Stop report is built from activeStreamEvent, not from the selection, so it
                // still works after the caller clears selection.
                MusicService source = PlayerManager.getInstance().getCurrentAudioSource(zone);
                if ((source == MusicService.SIRIUSXM_RADIO) || (source == MusicService.SIRIUSXM_EPISODE)) {
                    reportStreamEvent(ApiConstants.PlaybackAction.PLAY, ApiConstants.PlaybackStage.STOP);
                    activeStreamEvent = null;
                }
                // updateEpisodeOffset and stopChunkTimer here read selection, which the calling
                // thread clears right after starting this thread; the offset saved before the
                // thread starts does not depend on that.
                updateEpisodeOffset();
                stopChunkTimer();
            }
        }).start();
        selection = null;
        playCount = 0;

        stopTokenUpdateTimer();
        stopPlayerWatch();
        PlayerManager.getInstance().removeEventListener(this, getActiveZone());
        PlayerManager.getInstance().invokeCommand(zone, 9932681, new Object[0]);
    }

    private void registerListener(com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout zone) {
        PlayerManager.getInstance().addEventListener(this, zone);
    }

    /**
     * Returns 0 when PlayerManager has no instance.
     */
    protected long getElapsedTime() {
        PlayerManager playerManager = PlayerManager.getInstance();
        return (playerManager != null) ? playerManager.getElapsedTime() : 0;
    }

    protected void resetPlayer() {
        PlayerManager playerManager = PlayerManager.getInstance();
        if (playerManager != null) {
            playerManager.reset();
        }
    }

    protected boolean isBusy() {
        return busy;
    }

    protected void setBusy(boolean value) {
        busy = value;
    }

    /**
     * Handles a player error for the zone. For a channel on its primary URL, a normal error
     * switches to the secondary URL and marks it active, while during bypass switching the primary
     * URL is retried. For a channel already on the secondary URL, bypass switching plays the
     * secondary URL once more and clears the flag; otherwise SERVER_ERROR is reported and playback
     * stops. Any other selection stops playback, with SERVER_ERROR reported only when a service
     * source is active.
     */
    @Override
    public void onError(com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout zoneEnum, MusicService audioSourceEnum, com.solrovia.playfi.sdk.player.PlaybackConstants.MediaError errorEnum) {
        AppLogger.debug(logTag, "errorOccurred() called with: zoneEnum = [" + zoneEnum + "], audioSourceEnum = [" + audioSourceEnum + "], errorEnum = [" + errorEnum + "]");
        if (selection instanceof Channel) {
            PlayerManager presentPlayer = PlayerManager.getInstance();
            String channelKey = ((Channel) selection).getChannelKey();
            if (!secondaryActive) {
                AppLogger.info(logTag, logPrefix + "ON ERROR OCCURRED , player has encountered an error, failover to secondary m3u8 playback .... sorry");
                if (!bypassEntering) {
                    AppLogger.info(logTag, logPrefix + "ON ERROR OCCURRED , Normal Mode: failed to play primary HLS url. switching to secondary.");
                    try {
                        playSecondaryUrl(zoneEnum, presentPlayer, channelKey);
                    } catch (Exception e) {
                        e.printStackTrace();
                        stopZonePlayback(false, zoneEnum);
                        selection = null;
                    }
                    // Set even when the switch failed and playback was stopped, so the next error
                    // takes the second-failure path.
                    secondaryActive = true;
                } else {
                    AppLogger.info(logTag, logPrefix + "ON ERROR OCCURRED , BYPASS Mode: failed to play primary HLS url. retrying primary.");
                    retryPrimaryUrl(zoneEnum, presentPlayer, channelKey);
                }
            } else if (bypassEntering) {
                try {
                    playSecondaryUrl(zoneEnum, presentPlayer, channelKey);
                } catch (SiriusXmException e) {
                }
                bypassEntering = false;
                AppLogger.info(logTag, logPrefix + "mbEIPSCEnterOrExitFromBypassMode set to = FALSE");
            } else {
                SiriusXmErrorHandler.getInstance().notifyError(SiriusXmErrorCode.SERVER_ERROR, getZone());
                stopZonePlayback(false, zoneEnum);
            }
        } else {
            AppLogger.info(logTag, logPrefix + " errorOccurred( " + zoneEnum + " ) Secondary url also failed hence stopping the playback");
            MusicService source = PlayerManager.getInstance().getAudioSource(zoneEnum);
            if ((source == MusicService.SIRIUSXM_EPISODE) || (source == MusicService.SIRIUSXM_RADIO)) {
                SiriusXmErrorHandler.getInstance().notifyError(SiriusXmErrorCode.SERVER_ERROR, getZone());
            }
            stopZonePlayback(false, zoneEnum);
        }
    }

    /**
     * Acts only on events for the active zone: start and resume send a playback_started local
     * broadcast, the two pause kinds send playback_paused, and the end of an episode is handled on
     * a background thread. LocalBroadcastManager needs the context set by login.
     */
    @Override
    public void onEvent(com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout zoneEnum, MusicService audioSourceEnum, com.solrovia.playfi.sdk.player.PlaybackConstants.PlaybackEvent eventEnum) {
        AppLogger.info(logTag, "onSystemStateChanged - status: " + eventEnum + ", zoneEnum: " + zoneEnum + ", audioSourceEnum: " + audioSourceEnum);
        if (getActiveZone() == zoneEnum) {
            switch (eventEnum) {
                case PLAY_STARTED:
                case RESUMED:
                    Intent playbackStarted = new Intent("com.solrovia.playfi.sdk.siriusxm.playback_started");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(playbackStarted);
                    break;
                case PAUSED:
                case EXTERNAL_PAUSE:
                    Intent playbackPaused = new Intent("com.solrovia.playfi.sdk.siriusxm.playback_paused");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(playbackPaused);
                    break;
                case END_OF_TRACK:
                    if (audioSourceEnum == MusicService.SIRIUSXM_EPISODE) {
                        // the episode has been played to its end
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                AppLogger.info(logTag, logPrefix + " Episode Has fully played ..... ");
                                // Marked fully played and reported before the selection is cleared
                                // below, because reportPlayed reads the selection.
                                reportPlayed(true);
                                reportStreamEvent(ApiConstants.PlaybackAction.PLAY, ApiConstants.PlaybackStage.STOP);
                                activeStreamEvent = null;

                                if ((PlayerManager.getInstance().getAudioSource((zone == null) ? PlayFiController.getInstance().getZone() : zone) == MusicService.SIRIUSXM_EPISODE) ||
                                        (PlayerManager.getInstance().getAudioSource((zone == null) ? PlayFiController.getInstance().getZone() : zone) == MusicService.SIRIUSXM_RADIO)) {
                                    stopTokenUpdateTimer();
                                    stopPlayerWatch();
                                    stopChunkTimer();
                                    selection = null;
                                    stopZonePlayback(false, zone);
                                }
                            }
                        }).start();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves a channel to its secondary URL. A playing or paused zone switches streams in place,
     * using the small variant for LIVE and the large one otherwise. A stopped zone starts a new
     * play of the large variant unless bypass switching is under way, and a failed start stops the
     * zone and clears the selection.
     */
    private void playSecondaryUrl(com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout zoneEnum, PlayerManager presentPlayer, String channelKey) throws SiriusXmException {
        if ((presentPlayer.isPlaying(zoneEnum)) || (presentPlayer.isPaused(zoneEnum))) {
            String url;
            if (streamType == ApiConstants.StreamType.LIVE) {
                url = api.getArtworkUrl(channelKey, null, SiriusXmApi.ArtworkType.SECONDARY_SMALL);
            } else {
                url = api.getArtworkUrl(channelKey, null, SiriusXmApi.ArtworkType.SECONDARY_LARGE);
            }
            currentStreamUrl = url;
            playUrl(zoneEnum, url);
        } else {
            if (!bypassEntering) {
                String url = api.getArtworkUrl(channelKey, null, SiriusXmApi.ArtworkType.SECONDARY_LARGE);
                PlayerTypes.PlayerError errorCode = presentPlayer.play(currentStreamUrl = url, getProgramName(), getProgramSubtitle(), getUserName(), "", "", "", "", MusicService.SIRIUSXM_RADIO, zoneEnum);
                if (PlayerTypes.PlayerError.NO_ERROR != errorCode) {
                    currentSource = MusicService.SIRIUSXM_RADIO;
                    stopZonePlayback(false, zoneEnum);
                    selection = null;
                }
            }
        }
    }

    /**
     * Switches a playing or paused zone back to the primary URL, small for LIVE and large
     * otherwise; errors are ignored and a stopped zone is left alone.
     */
    private void retryPrimaryUrl(com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout zoneEnum, PlayerManager presentPlayer, String channelKey) {
        try {
            if ((presentPlayer.isPlaying(zoneEnum)) || (presentPlayer.isPaused(zoneEnum))) {
                String url;
                if (streamType == ApiConstants.StreamType.LIVE) {
                    url = api.getArtworkUrl(channelKey, null, SiriusXmApi.ArtworkType.PRIMARY_SMALL);
                } else {
                    url = api.getArtworkUrl(channelKey, null, SiriusXmApi.ArtworkType.PRIMARY_LARGE);
                }
                currentStreamUrl = url;
                playUrl(zoneEnum, url);
            }
        } catch (SiriusXmException e) {
        }
    }

    /**
     * Switches the zone to a new URL without a full restart; if the player refuses, it stops the
     * zone and reports SERVER_ERROR.
     */
    private void playUrl(com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout zoneEnum, String url) {
        PlayerManager presentPlayer = PlayerManager.getInstance();
        boolean switched = presentPlayer.switchStream(url, zoneEnum);
        if (!switched) {
            presentPlayer.stop(zoneEnum);
            SiriusXmErrorHandler.getInstance().notifyError(SiriusXmErrorCode.SERVER_ERROR, getZone());
        }
    }

    /**
     * With fromUser true nothing is stopped: the object only registers as error listener, as
     * setSelection needs. Otherwise the token timer is stopped, the now-playing data for the
     * zone's source cleared, command 9932681 sent and the player stopped. Returns true in both
     * cases.
     */
    private boolean stopZonePlayback(boolean fromUser, com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout zone) {
        if (!fromUser) {
            stopTokenUpdateTimer();
            // clear the now playing data of the current source
            PlayerManager.getInstance().setNowPlayingInfo(null, null, null, null, null, PlayerManager.getInstance().getAudioSource(zone), zone);
            PlayerManager.getInstance().invokeCommand(zone, 9932681, new Object[0]);
            PlayerManager.getInstance().stop(zone);
        } else {
            PlayerManager.getInstance().addErrorListener(this, zone);
        }
        return true;
    }

    protected ShowSegment getCurrentSegment() {
        return currentSegment;
    }

    protected void setCurrentSegment(ShowSegment segment) {
        this.currentSegment = segment;
    }

    /**
     * Watches the player every 10 seconds while a service source plays in the active zone. It
     * refreshes metadata when a selection exists and the player is playing, or paused before any
     * artist is shown, and skips that while a URL fetch is in flight. When the zone's source
     * changes to something else it stops itself and the chunk timer.
     */
    private class PlayerWatchThread extends Thread {
        private volatile int sleep = 10000, running;

        PlayerWatchThread() {
        }

        @Override
        public void run() {
            running = 1;
            while (running == 1) {
                try {
                    PlayerManager presentPlayer = PlayerManager.getInstance();
                    MusicService audioSourceEnum = presentPlayer.getAudioSource(getActiveZone());
                    if ((audioSourceEnum == MusicService.SIRIUSXM_EPISODE) || (audioSourceEnum == MusicService.SIRIUSXM_RADIO)) {
                        if (getCurrentObject() != null && ((presentPlayer.isPlaying(getActiveZone())) || (presentPlayer.isPaused(getActiveZone()) && ((lastArtist == null) || StringUtils.isBlank(getLastArtist()))))) {
                            // Playback has reached the player, so the channel-list poll may run
                            // again.
                            if (!allowPoll) {
                                allowPoll = true;
                            }
                            if (!inAuth) {
                                updateLiveMetadata();
                            }
                        }
                        Thread.sleep(sleep);
                    } else {
                        stopPlayerWatch();
                        stopChunkTimer();
                        return;
                    }
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Only clears the flag; the loop sees the change after its current sleep ends, up to 10
         * seconds later.
         */
        public void stopTimer() {
            running = 0;
        }
    }

    /**
     * Does nothing while a thread is recorded, so callers call stopPlayerWatch first to get a
     * fresh one.
     */
    private void startPlayerWatch() {
        if (playerWatchThread == null) {
            playerWatchThread = new PlayerWatchThread();
            playerWatchThread.start();
        }
    }

    /**
     * Prepares the cut lookup for a new stream: loadPending and cutPending true, no current cut
     * index or segment, and a new empty chunkList. With reuse true the shown artist, title, media
     * id and art stay, so a live restart compares new cuts against what is already displayed.
     */
    private void resetState(boolean reuse) {
        loadPending = true;
        currentChunkIndex = -1;
        cutPending = true;
        if (!reuse) {
            displayPending = true;
            lastArtist = "";
            lastTitle = "";
            mediaId = "";
            albumArtUrl = "";
            thumbUrl = "";
            albumArt = null;
            thumbArt = null;
        }
        setCurrentSegment(null);
        chunkList = new ArrayList<CutInfo>();
    }

    protected ApiConstants.StreamType getStreamType() {
        return streamType;
    }

    protected void setStreamType(ApiConstants.StreamType streamType) {
        this.streamType = streamType;
    }

    protected String getLastArtist() {
        return lastArtist;
    }

    private void setLastArtist(String lastArtist) {
        this.lastArtist = lastArtist;
    }

    protected String getLastTitle() {
        return lastTitle;
    }

    private void setLastTitle(String lastTitle) {
        this.lastTitle = lastTitle;
    }

    protected String getMediaId() {
        return mediaId;
    }

    private void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    protected String getAlbumArtUrl() {
        return albumArtUrl;
    }

    private void setAlbumArtUrl(String albumArtUrl) {
        this.albumArtUrl = albumArtUrl;
    }

    protected String getThumbUrl() {
        return thumbUrl;
    }

    private void setThumbUrl(String albumThumbUrl) {
        this.thumbUrl = albumThumbUrl;
    }

    private String getProgramName() {
        return programName;
    }

    private String getProgramSubtitle() {
        return programSubtitle;
    }

    private void setProgramName(String programName) {
        this.programName = programName;
    }

    private void setProgramSubtitle(String programSubtitle) {
        this.programSubtitle = programSubtitle;
    }

    void stopPlayerWatch() {
        if (playerWatchThread != null) {
            playerWatchThread.stopTimer();
            playerWatchThread = null;
        }
    }

    /**
     * Refreshes now-playing data; synchronized on the instance, so it excludes authenticate. For
     * LIVE streams it fetches the schedule and evaluates the last cut of the last segment info of
     * the last segment of the last show, first trying older cuts while loading and stopping at the
     * first IN_RANGE. For other streams it builds chunkList once per load and then advances
     * through it. Exceptions are logged or ignored.
     */
    private synchronized void updateLiveMetadata() {
        if (streamType == ApiConstants.StreamType.LIVE) {
            try {
                metadata = metadataForSelection();
                if (metadata != null) {
                    List<ShowMetadata> shows = metadata.getChannelData().getShows();
                    List<ShowSegment> segmentList = shows.get(shows.size() - 1).getSegmentGroup().getSegments();
                    ShowSegment tempSegment = segmentList.get(segmentList.size() - 1);
                    if (getCurrentSegment() == null) {
                        setCurrentSegment(tempSegment);
                    }
                    List<SegmentInfo> segmentInfos = tempSegment.getSegmentInfos();
                    List<CutInfo> list = segmentInfos.get(segmentInfos.size() - 1).getCuts();
                    if (loadPending) {
                        // on first load the running cut may be one of the previous ones
                        if (list.size() > 1 && evaluateChunk(list.get(list.size() - 2)) == ApiConstants.RemainingState.REMAINING_TIME_IN_RANGE) {
                            return;
                        }
                        // The previous segment info is searched too: its last two cuts when it has
                        // more than one, else its only cut.
                        if (segmentInfos.size() > 1) {
                            List<CutInfo> previousList = segmentInfos.get(segmentInfos.size() - 2).getCuts();
                            if (previousList.size() > 1) {
                                if (evaluateChunk(previousList.get(previousList.size() - 2)) == ApiConstants.RemainingState.REMAINING_TIME_IN_RANGE
                                        || evaluateChunk(previousList.get(previousList.size() - 1)) == ApiConstants.RemainingState.REMAINING_TIME_IN_RANGE) {
                                    return;
                                }
                            } else if (evaluateChunk(previousList.get(previousList.size() - 1)) == ApiConstants.RemainingState.REMAINING_TIME_IN_RANGE) {
                                return;
                            }
                        }
                    }
                    evaluateChunk(list.get(list.size() - 1));
                }
            } catch (SiriusXmException e) {
                AppLogger.info(logTag, logPrefix + "  EXCEPTION ============ " + e.getErrorCode() + " Do nothing");
            } catch (Exception ex) {
                AppLogger.info(logTag, logPrefix + "  EXCEPTION ============ Do nothing");
            }
        } else {
            try {
                // Episodes load metadata by access control id and mark liveSource false; channels
                // load the schedule and mark it true.
                if (loadPending) {
                    if (getCurrentObject() instanceof SiriusXmEpisode) {
                        liveSource = false;
                        metadata = getEpisodeMetadata();
                    } else {
                        liveSource = true;
                        metadata = metadataForSelection();
                    }
                    if (metadata != null) {
                        List<ShowMetadata> shows = metadata.getChannelData().getShows();
                        currentChunkIndex = -1;
                        chunkList = new ArrayList<CutInfo>();
                        // Flattens cuts from every show, segment and segment info in order; the
                        // first segment seen becomes the current segment if none is set.
                        for (ShowMetadata show : shows) {
                            for (ShowSegment segment : show.getSegmentGroup().getSegments()) {
                                if (getCurrentSegment() == null) {
                                    setCurrentSegment(segment);
                                }
                                for (SegmentInfo segmentInfo : segment.getSegmentInfos()) {
                                    chunkList.addAll(segmentInfo.getCuts());
                                }
                            }
                        }
                    }
                    if (chunkList.size() > 0) {
                        try {
                            // Walks chunkList from the start until a cut is IN_RANGE; with four
                            // cuts where the third is in range, currentChunkIndex ends at 2. With
                            // no match it ends on the last cut, and advanceChunk then reloads on
                            // the next tick.
                            for (CutInfo cutInfo : chunkList) {
                                currentChunkIndex++;
                                ApiConstants.RemainingState status = evaluateChunk(cutInfo);
                                if (status == ApiConstants.RemainingState.REMAINING_TIME_IN_RANGE) {
                                    break;
                                }
                            }
                            loadPending = false;
                        } catch (Exception e) {
                            // Undoes the increment for the cut whose evaluation threw, leaving the
                            // index on the last cut evaluated without error.
                            currentChunkIndex--;
                            e.printStackTrace();
                        }
                    }
                    // With no artist shown yet the next tick loads again.
                    if ((getLastArtist() == null) || "".equals(getLastArtist())) {
                        loadPending = true;
                    }
                } else {
                    advanceChunk();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Decides whether a cut is the one now playing and, if so, shows it. A cut matching the shown
     * artist, title and art counts as already shown and returns POSITIVE. Otherwise its start and
     * length are compared with the playback clock through classifyRemaining; an IN_RANGE result
     * sends the Stop report of the previous cut, or replays stored reports when there is none,
     * makes this cut current, sends its Start report and pushes a MediaItem to the player. While
     * chunkTimeMillis is still 0 it asks for a reload and returns POSITIVE.
     */
    private ApiConstants.RemainingState evaluateChunk(CutInfo cutInfo) {
        String url = "";
        boolean modified = false;
        if (getLastArtist() != null && !getLastArtist().equals(cutInfo.getArtist().getName())) {
            modified = true;
        }
        if (getLastTitle() != null && !getLastTitle().equals(cutInfo.getTitle())) {
            modified = true;
        }
        if (getLastArtist() == null || StringUtils.isBlank(getLastArtist())) {
            modified = true;
        }

        // Art is the third image when there are at least three and the second when there are
        // exactly two; a single image or none gives an empty URL. Episode art is prefixed with the
        // episode's art base and a slash.
        if (getCurrentObject() instanceof SiriusXmEpisode) {
            SiriusXmEpisode episode = (SiriusXmEpisode) getCurrentObject();
            if ((cutInfo.getAlbum() != null) && (cutInfo.getAlbum().getImages() != null) && (cutInfo.getAlbum().getImages().size() > 0)) {
                if (cutInfo.getAlbum().getImages().size() >= 3) {
                    url = cutInfo.getAlbum().getImages().get(2).getUrl();
                } else if (cutInfo.getAlbum().getImages().size() == 2) {
                    url = cutInfo.getAlbum().getImages().get(1).getUrl();
                }
            }
            if ((getAlbumArtUrl() != null) && (!getAlbumArtUrl().equals(episode.getArtBaseUrl() + "/" + url))) {
                modified = true;
            }
        } else {
            if ((cutInfo.getAlbum() != null) && (cutInfo.getAlbum().getImages() != null) && (cutInfo.getAlbum().getImages().size() > 0)) {
                if (cutInfo.getAlbum().getImages().size() >= 3) {
                    url = cutInfo.getAlbum().getImages().get(2).getUrl();
                } else if (cutInfo.getAlbum().getImages().size() == 2) {
                    url = cutInfo.getAlbum().getImages().get(1).getUrl();
                }
            }
            if ((getAlbumArtUrl() != null) && (!getAlbumArtUrl().equals(url))) {
                modified = true;
            }
        }

        // metadata and art of this cut are already shown
        if (!modified) {
            loadPending = false;
            displayPending = true;

            // Sent once after playLive, so the player gets now-playing data for the restarted live
            // stream even when the cut did not change.
            if (pendingPresetNotify) {
                if (currentStreamUrl == null) {
                    currentStreamUrl = "";
                }
                MediaItem item = new MediaItem(currentStreamUrl, getProgramName(), getProgramSubtitle(), getUserName(), getLastTitle(), getLastArtist(), getMediaId(), getAlbumArtUrl());
                PlayerManager.getInstance().invokeCommand(zone, 9932694, new Object[]{item, currentSource});
                pendingPresetNotify = false;
            }
            return ApiConstants.RemainingState.REMAINING_TIME_IS_POSITIVE;
        }

        ApiConstants.RemainingState remaining = null;
        int positionSeconds = PlayerManager.getInstance().getPositionSeconds(zone);
        if (consumedTime == 0) {
            // Fills consumedTime from the player's chunk time when nothing was stored for this
            // episode.
            consumedTime = PlayerManager.getInstance().getChunkTimeMillis(zone);
        }
        if (chunkTimeMillis != 0) {
            if (cutPending) {
                TimeZone tz = Calendar.getInstance().getTimeZone();
                if (timezoneOffset == 0) {
                    timezoneOffset = tz.getRawOffset();
                }

                // Converts the cut start by subtracting the local raw UTC offset; in a zone 5
                // hours behind UTC the raw offset is -18,000,000 ms, so the start moves 5 hours
                // later. Episode cuts also add their own offset in milliseconds.
                cutStartTime = (cutInfo.getTiming().getStartTime().getTime() - timezoneOffset);
                if (getCurrentObject() instanceof SiriusXmEpisode) {
                    cutStartTime = cutStartTime + cutInfo.getTiming().getOffsetMillis();
                }
                // Duration in seconds times 1000, so 180 seconds gives 180,000 ms.
                cutDuration = Long.parseLong(String.valueOf(cutInfo.getTiming().getDurationSeconds().intValue() * 1000));
                if ((cutDuration == 0) && (streamType == ApiConstants.StreamType.NON_LIVE) && (chunkList != null)) {
                    // a cut without a duration lasts until the next cut starts
                    int indexPreviousOrCurrentChunk;
                    // While loading, currentChunkIndex is used as it stands; otherwise one is
                    // added before looking up the following cut.
                    if (loadPending) {
                        indexPreviousOrCurrentChunk = currentChunkIndex;
                    } else {
                        indexPreviousOrCurrentChunk = currentChunkIndex + 1;
                    }

                    if (indexPreviousOrCurrentChunk + 1 < chunkList.size()) {
                        // The next cut starting 240,000 ms after this one gives cutDuration
                        // 240,000.
                        cutDuration = ((chunkList.get(indexPreviousOrCurrentChunk + 1).getTiming().getStartTime().getTime()) - (cutInfo.getTiming().getStartTime().getTime()));
                    } else if ((lastArtist == null) || StringUtils.isBlank(getLastArtist())) {
                        // last cut of the list without a duration
                        remaining = ApiConstants.RemainingState.REMAINING_TIME_IN_RANGE;
                    }
                }
            }
            // Playback clock: chunk base time plus player position, so base 1,000,000 and 50
            // seconds give 1,050,000.
            long chunckTimeInMills = chunkTimeMillis + (positionSeconds * 1000);
            if (remaining != ApiConstants.RemainingState.REMAINING_TIME_IN_RANGE) {
                remaining = classifyRemaining(chunckTimeInMills, cutStartTime, cutDuration);

                if (loadPending && (remaining == ApiConstants.RemainingState.REMAINING_TIME_IS_NEGATIVE)) {
                    lastRemainingState = remaining;
                }
                // moved from a past cut to a future one while loading: show this cut
                if ((remaining == ApiConstants.RemainingState.REMAINING_TIME_IS_POSITIVE) && loadPending && lastRemainingState == ApiConstants.RemainingState.REMAINING_TIME_IS_NEGATIVE) {
                    remaining = ApiConstants.RemainingState.REMAINING_TIME_IN_RANGE;
                }
            }
            if (remaining == ApiConstants.RemainingState.REMAINING_TIME_IN_RANGE) {
                AppLogger.info(" SiriusXmNowplaying", "CHECK! == chunckTimeInMills= " + chunckTimeInMills + " cutStartTimeInMills = " + cutStartTime + " cutDuration = " + cutDuration);
                // The Stop report must go out before playedSeconds and playCount are reset below,
                // because it sends them.
                if (currentChunk != null) {
                    reportStreamEvent(ApiConstants.PlaybackAction.PLAY, ApiConstants.PlaybackStage.STOP);
                } else {
                    // send the reports left over from earlier sessions
                    List<StreamEvent> results = getReportingSource().getAll();
                    if ((results != null) && (results.size() > 0)) {
                        for (StreamEvent event : results) {
                            try {
                                boolean status = api.logStreamEvent(event);
                                if (status) {
                                    // Rows are deleted by guid for OnDemand events and by channel
                                    // key for the rest, both taken from the content id.
                                    if (event.getPlaybackType().equals("OnDemand")) {
                                        SiriusXmEpisode episode = new SiriusXmEpisode();
                                        episode.setGuid(event.getContentId().intern());
                                        status = getReportingSource().delete(episode);
                                        if (status) {
                                            AppLogger.info(logTag, logPrefix + " === Removed the Reporting Requirement Record from DataBase ===== :) ");
                                        }
                                    } else {
                                        Channel channel = new Channel();
                                        channel.setChannelKey(event.getContentId());
                                        status = getReportingSource().delete(channel);
                                        if (status) {
                                            AppLogger.info(logTag, logPrefix + " === Removed the Reporting Requirement Record from DataBase ===== :) ");
                                        }
                                    }
                                }
                            } catch (SiriusXmException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        AppLogger.info(logTag, "REPORT No previouse Records Found  ============= ");
                    }
                }
                playedSeconds = 0;
                playCount = 0;

                // Makes sure seconds are counted for the new cut even when no chunk timer runs.
                if (chunkTimer == null) {
                    chunkTimer = new ChunkTimerThread();
                    chunkTimer.start();
                }
                currentChunk = cutInfo;
                reportStreamEvent(ApiConstants.PlaybackAction.PLAY, ApiConstants.PlaybackStage.START);

                // Outside a load, now-playing data waits 1.8 seconds before it changes; the caller
                // updateLiveMetadata holds the instance monitor meanwhile.
                if (!loadPending) {
                    try {
                        Thread.sleep(1800);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                displayPending = true;
                cutPending = true;
                setLastArtist(cutInfo.getArtist().getName());
                setLastTitle(cutInfo.getTitle());
                if (cutInfo.getAlbum() != null) {
                    setMediaId(cutInfo.getAlbum().getMediaId());
                }
                if (getCurrentObject() instanceof SiriusXmEpisode) {
                    setAlbumArtUrl(((SiriusXmEpisode) getCurrentObject()).getArtBaseUrl() + "/" + url);
                } else {
                    setAlbumArtUrl(url);
                }
                AppLogger.debug(" SiriusXmNowplaying", "============================ Album Art url = " + albumArtUrl);
                // The thumbnail changes only when one is known and the cut's first image differs
                // from it: episodes use the third image under the art base, which needs at least
                // three images, and channels use the first image.
                if ((getThumbUrl() != null) && (cutInfo.getAlbum() != null) && (cutInfo.getAlbum().getImages() != null) && (cutInfo.getAlbum().getImages().size() > 0) && (!getThumbUrl().equals(cutInfo.getAlbum().getImages().get(0).getUrl()))) {
                    if (getCurrentObject() instanceof SiriusXmEpisode) {
                        if (cutInfo.getAlbum().getImages().size() >= 3) {
                            setThumbUrl(((SiriusXmEpisode) getCurrentObject()).getArtBaseUrl() + "/" + cutInfo.getAlbum().getImages().get(2).getUrl());
                        }
                    } else {
                        setThumbUrl(cutInfo.getAlbum().getImages().get(0).getUrl());
                    }
                    AppLogger.debug(" SiriusXmNowplaying", "============================ Thumb Art url = " + getThumbUrl());
                }
                loadPending = false;
                AppLogger.info("SiriusXmNowplaying", " Notify Player to Update Notification PlayFiPlayer ");

                if (currentStreamUrl == null) {
                    currentStreamUrl = "";
                }

                // Command 9932694 carries the MediaItem and current source to the player, the same
                // command sent for the unchanged-cut case above.
                MediaItem item = new MediaItem(currentStreamUrl, getProgramName(), getProgramSubtitle(), getUserName(), getLastTitle(), getLastArtist(), getMediaId(), getAlbumArtUrl());
                PlayerManager.getInstance().invokeCommand(zone, 9932694, new Object[]{item, currentSource});
                return remaining;
            }
            // Not in range: the next call recomputes timing for whatever cut it gets.
            cutPending = true;
            return remaining;
        }
        loadPending = true;
        return ApiConstants.RemainingState.REMAINING_TIME_IS_POSITIVE;
    }

    /**
     * Classifies a cut from remaining = start + duration - clock. With start 1,000,000 and
     * duration 180,000: clock 1,050,000 leaves 130,000, within the duration, IN_RANGE; clock
     * 997,000 leaves 183,000, only 3,000 beyond the duration, so a start within 5 seconds is
     * IN_RANGE too; clock 990,000 is 10,000 beyond, POSITIVE; clock 1,200,000 leaves -20,000,
     * NEGATIVE. A zero-length cut outside a load is IN_RANGE once it has started.
     */
    private ApiConstants.RemainingState classifyRemaining(long chunckTimeInMills, long cutStartTime,
                                                          long cutDuration) {
        long remainingTime = (cutStartTime + cutDuration) - chunckTimeInMills;
        if (cutDuration == 0 && !loadPending && (remainingTime == 0 || remainingTime < 0)) {
            return ApiConstants.RemainingState.REMAINING_TIME_IN_RANGE;
        } else if (remainingTime < 0) {
            return ApiConstants.RemainingState.REMAINING_TIME_IS_NEGATIVE;
        } else if ((remainingTime >= 0) && (remainingTime <= cutDuration)) {
            AppLogger.info(" SiriusXmNowplaying", " chunckTimeInMills= " + chunckTimeInMills);
            AppLogger.info(" SiriusXmNowplaying", " cutStartTimeInMills= " + cutStartTime);
            AppLogger.info(" SiriusXmNowplaying", " cutDuration= " + cutDuration);
            AppLogger.info("SiriusXmNowplaying", " Remaining millies is in range,  ");
            return ApiConstants.RemainingState.REMAINING_TIME_IN_RANGE;
        } else if ((cutDuration > 0) && ((remainingTime - cutDuration) <= 5000)) {
            return ApiConstants.RemainingState.REMAINING_TIME_IN_RANGE;
        } else {
            return ApiConstants.RemainingState.REMAINING_TIME_IS_POSITIVE;
        }
    }

    /**
     * Evaluates the cuts after currentChunkIndex one by one and moves the index to the first
     * IN_RANGE one. Reaching the last cut, or an index already past it, empties chunkList and sets
     * loadPending so the next tick reloads the metadata. With five cuts and index 1, cut 2 in
     * range moves the index to 2; if none of cuts 2 to 4 is in range, the scan reaches the last
     * cut and reloads. The scan stops if the selection is cleared or an evaluation throws.
     */
    private void advanceChunk() {
        if ((chunkList != null) && (chunkList.size() > 0)) {
            if (chunkList.size() > 0) {
                int i = currentChunkIndex;
                if (currentChunkIndex > (chunkList.size() - 1)) {
                    currentChunkIndex = -1;
                    loadPending = true;
                    chunkList = new ArrayList<CutInfo>();
                } else {
                    while ((currentChunkIndex <= (chunkList.size() - 1)) && (getCurrentObject() != null)) {
                        try {
                            // A matched last cut also triggers the reload at the next tick, since
                            // currentChunkIndex then equals the last index.
                            if ((currentChunkIndex == (chunkList.size() - 1)) || (i == (chunkList.size() - 1))) {
                                currentChunkIndex = -1;
                                loadPending = true;
                                chunkList = new ArrayList<CutInfo>();
                                return;
                            } else {
                                i++;
                                CutInfo cutInfo = chunkList.get(i);
                                ApiConstants.RemainingState status = evaluateChunk(cutInfo);
                                if (status == ApiConstants.RemainingState.REMAINING_TIME_IN_RANGE) {
                                    currentChunkIndex = i;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
            }
        } else {
            loadPending = true;
        }
    }

    /**
     * Restarts the selected channel at the live point with the small URL, the secondary one while
     * it is active. On success the player is marked live, the stream type becomes LIVE, the lookup
     * is reset keeping the shown data, pendingPresetNotify is set and the watch and chunk timers
     * restart. A failed start clears the selection through setSelection(null, zone); an empty URL
     * or a selection that is not a channel gives INVALID_URL.
     */
    private PlayerTypes.PlayerError playLive(com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout zone) throws SiriusXmException {
        liveOffset = 0;
        if (selection instanceof Channel) {
            Channel channel = (Channel) selection;
            String channelKey = channel.getChannelKey();
            String channelName = channel.getName();
            String url;
            if (secondaryActive) {
                url = api.getArtworkUrl(channelKey, null, SiriusXmApi.ArtworkType.SECONDARY_SMALL);
            } else {
                url = api.getArtworkUrl(channelKey, null, SiriusXmApi.ArtworkType.PRIMARY_SMALL);
            }
            if (StringUtils.isEmpty(url)) {
                return PlayerTypes.PlayerError.INVALID_URL;
            } else {
                liveSource = true;
                PlayerManager presentPlayer = PlayerManager.getInstance();
                currentStreamUrl = url;
                PlayerTypes.PlayerError errCode = presentPlayer.play(url, getProgramName(), getProgramSubtitle(), getUserName(), channelName, "", "", "", MusicService.SIRIUSXM_RADIO, zone);
                if (PlayerTypes.PlayerError.NO_ERROR == errCode) {
                    currentSource = MusicService.SIRIUSXM_RADIO;
                    presentPlayer.markLive(zone);
                    setStreamType(ApiConstants.StreamType.LIVE);
                    loadPending = true;
                    displayPending = false;
                    pendingPresetNotify = true;
                    resetState(true); // keeps the last artist, title and art
                    stopPlayerWatch();
                    startPlayerWatch();
                    stopChunkTimer();
                    startChunkTimer();
                    return PlayerTypes.PlayerError.NO_ERROR;
                } else {
                    setSelection(null, zone);
                }
                return errCode;
            }
        } else {
            return PlayerTypes.PlayerError.INVALID_URL;
        }
    }

    /**
     * Plays the current selection again when its type matches the given source; errors are
     * swallowed and give false.
     */
    boolean replaySelection(MusicService audioServiceSourceEnum, com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout zone, boolean onPlaybackFailureReplay) {
        boolean operationState = false;
        if (audioServiceSourceEnum == MusicService.SIRIUSXM_EPISODE) {
            if (selection != null && selection instanceof SiriusXmEpisode) {
                SiriusXmEpisode episode = (SiriusXmEpisode) selection;
                try {
                    operationState = PlayerTypes.PlayerError.NO_ERROR == playEpisode(episode, zone);
                } catch (SiriusXmException e) {
                }
            }
        } else if (audioServiceSourceEnum == MusicService.SIRIUSXM_RADIO) {
            if (selection != null && selection instanceof Channel) {
                Channel channel = (Channel) selection;
                try {
                    operationState = !(PlayerTypes.PlayerError.NO_ERROR != playChannel(channel, zone));
                } catch (SiriusXmException e) {
                }
            }
        }
        return operationState;
    }

    /**
     * Plays the selection at the live point in the stored zone.
     */
    protected PlayerTypes.PlayerError playCurrent() throws SiriusXmException {
        return playLive(zone);
    }

    /**
     * Ticks once per second while a service source is active in the active zone. While playing, or
     * paused with no bypass flag and no artist shown yet, it reads the chunk base time once,
     * advances previousElapsed and counts playedSeconds. A live channel paused after it has played
     * switches to NON_LIVE and adds one to liveOffset per second. An episode with no end date is
     * stopped and reported as EPISODE_EXPIRED after its availability minutes times 60 playing
     * seconds, 1,800 for 30 minutes.
     */
    private class ChunkTimerThread extends Thread {
        private volatile int sleep, running;

        ChunkTimerThread() {
            sleep = 1000;
        }

        @Override
        public void run() {
            running = 1;
            while (running == 1) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e1) {
                }
                PlayerManager playerManager = PlayerManager.getInstance();
                MusicService audioServiceSourceEnum = playerManager.getAudioSource(getActiveZone());
                // Ticks are skipped while another source plays, but the loop keeps running until
                // stopTimer is called.
                if ((audioServiceSourceEnum != MusicService.SIRIUSXM_EPISODE) && (audioServiceSourceEnum != MusicService.SIRIUSXM_RADIO)) {
                    continue;
                }
                if ((playerManager.isPlaying(getActiveZone())) || ((playerManager.isPaused(getActiveZone())) && !hasBypassFlag() && ((lastArtist == null) || StringUtils.isBlank(getLastArtist())))) {
                    if (chunkTimeMillis == 0) {
                        chunkTimeMillis = playerManager.getChunkTimeMillis(zone);
                        AppLogger.info(logTag, logPrefix + "CHECK  mChunkTimeInMills = " + chunkTimeMillis);
                    }

                    justStarted = false;
                    // A previousElapsed of 0 is reloaded from the favorites store for episodes.
                    if (previousElapsed == 0) {
                        if (selection instanceof SiriusXmEpisode) {
                            previousElapsed = getElapsedSeconds(((SiriusXmEpisode) selection).getId());
                        } else {
                            previousElapsed = 0;
                        }
                    }
                    // Advances only while below the player's duration, and not at all while that
                    // duration is 0.
                    if (playerManager.getDurationSeconds(zone) > 0 && previousElapsed < playerManager.getDurationSeconds(zone)) {
                        previousElapsed++;
                    }
                    playedSeconds++;
                } else if ((playerManager.isPaused(zone)) && (playerManager.isLiveMode(zone)) && (selection instanceof Channel) && !justStarted) {
                    // a paused live stream falls behind the live point
                    if (getStreamType() == ApiConstants.StreamType.LIVE) {
                        setStreamType(ApiConstants.StreamType.NON_LIVE);
                        switchedToNonLive = true;
                    }
                    liveOffset++;
                }
                if (getCurrentObject() != null && (getCurrentObject() instanceof SiriusXmEpisode) && (((SiriusXmEpisode) selection).getAvailableUntil() == 0L) && playerManager.isPlaying(getActiveZone())) {
                    episodeTicks++;
                    if (episodeTicks >= (((SiriusXmEpisode) selection).getAvailabilityMinutes() * 60L)) {
                        if (audioServiceSourceEnum == MusicService.SIRIUSXM_EPISODE) {
                            stopTokenUpdateTimer();
                            stopPlayerWatch();
                            stopChunkTimer();
                            playerManager.invokeCommand(getActiveZone(), 9932681, new Object[0]);
                        }
                        SiriusXmErrorHandler.getInstance().notifyError(SiriusXmErrorCode.EPISODE_EXPIRED, getZone());
                    }
                }
            }
        }

        public void stopTimer() {
            running = 0;
        }
    }

    /**
     * Only when a chunk timer exists: clears the episode tick count, reloads previousElapsed from
     * the store for an episode, so progress must be saved first as resetSession does with
     * updateEpisodeOffset, stops the thread and resets chunkTimeMillis so evaluateChunk waits for
     * a fresh base time.
     */
    private void stopChunkTimer() {
        if (chunkTimer != null) {
            episodeTicks = 0;
            if (selection instanceof SiriusXmEpisode) {
                previousElapsed = getElapsedSeconds(((SiriusXmEpisode) selection).getId());
            } else {
                previousElapsed = 0;
            }
            chunkTimer.stopTimer();
            chunkTimer = null;
            chunkTimeMillis = 0;
            AppLogger.info(logTag, logPrefix + "CHECK 1 RESET mChunkTimeInMills  TO 0l = " + chunkTimeMillis);
        }
    }

    /**
     * Starts a counter only when none runs, resetting the episode tick count.
     */
    private void startChunkTimer() {
        if (chunkTimer == null) {
            episodeTicks = 0;
            chunkTimer = new ChunkTimerThread();
            chunkTimer.start();
        }
    }

    protected int getLiveOffset() {
        return liveOffset;
    }

    /**
     * Stores the episode's position: it counts as fully played once previousElapsed reaches 18,000
     * seconds, five hours, and partially played below that.
     */
    public void reportConsumption(String currentTime) {
        if (selection instanceof SiriusXmEpisode) {
            if (previousElapsed >= 18000) {
                saveConsumption(((SiriusXmEpisode) selection).getId(), 1, currentTime, previousElapsed);
            } else {
                saveConsumption(((SiriusXmEpisode) selection).getId(), 0, currentTime, previousElapsed);
            }
        }
    }

    /**
     * true marks an episode fully played and resets its stored position to 0; false stores the
     * current position. On-demand channels are recorded under their show id; other channels store
     * nothing.
     */
    public void reportPlayed(boolean status) {
        if (selection instanceof SiriusXmEpisode) {
            SiriusXmEpisode episode = (SiriusXmEpisode) selection;
            if (status) {
                saveConsumption(episode.getId(), 1, "0", 0);
            } else {
                saveConsumption(episode.getId(), 0, "0", previousElapsed);
            }
        } else if (selection instanceof Channel) {
            Channel channel = (Channel) selection;
            if (channel.isOnDemandChannel()) {
                if (status) {
                    saveConsumption(channel.getOnDemandShowId(), 1, "0", previousElapsed);
                } else {
                    saveConsumption(channel.getOnDemandShowId(), 0, "0", previousElapsed);
                }
            }
        }
    }

    /**
     * Returns the api's bypass-mode flag; the BYPASS_MODE handler re-authenticates only when it is
     * false.
     */
    protected boolean isAuthorizedSession() {
        return api.isBypassMode();
    }

    /**
     * Reads the URL saved by storeConfigSelection, falling back to config.getUrlForEnvironment
     * called with an empty argument; configPrefs must be set by login first.
     */
    protected String getSelectedConfigUrl() {
        return configPrefs.getString("selected_config_url", config.getUrlForEnvironment(""));
    }

    /**
     * Looks up the URL for the config type in the api's identifier map and saves it with a type
     * label, config_2 for CONFIG_PPROD and config_1 otherwise. Nothing is saved when the map is
     * null, and null is returned; a type missing from the map saves a null URL.
     */
    private String storeConfigSelection(ApiConstants.HeaderKey configType) {
        SharedPreferences.Editor editor = configPrefs.edit();
        String selectedUrl = null;
        HashMap<ApiConstants.HeaderKey, String> map = api.getIdentifiers();
        if (map != null) {
            selectedUrl = map.get(configType);
            editor.putString("selected_config_url", selectedUrl);
            String type = "config_1";
            switch (configType) {
                case CONFIG_PROD:
                    type = "config_1";
                    break;
                case CONFIG_PPROD:
                    type = "config_2";
                    break;
                default:
                    break;
            }
            editor.putString("config_type", type);
            editor.apply();
        }
        return selectedUrl;
    }

    /**
     * Inverse of the stored label: config_2 in any case gives CONFIG_PPROD, anything else or
     * nothing gives CONFIG_PROD.
     */
    protected ApiConstants.HeaderKey getConfigType() {
        String configStrType = configPrefs.getString("config_type", null);
        return ((configStrType != null) && (configStrType.equalsIgnoreCase("config_2"))) ? ApiConstants.HeaderKey.CONFIG_PPROD : ApiConstants.HeaderKey.CONFIG_PROD;
    }

    /**
     * Also kept in configType so resetSession stores it again.
     */
    protected void setConfigType(ApiConstants.HeaderKey configType) {
        this.configType = configType;
        storeConfigSelection(configType);
    }

    protected String getUrlFor(String url) {
        return api.getChannelLogoUrl(url);
    }

    protected int getPreviousElapsed() {
        return previousElapsed;
    }

    protected String getRegionCode() {
        return api.getStreamServer();
    }

    protected boolean isLiveSource() {
        return liveSource;
    }

    protected long getTokenExpiry() {
        return api.getExpiryTime();
    }

    protected String getSupportPhone() {
        return config.getSupportPhone();
    }

    protected boolean isDeviceRegistered() {
        return api.isDeviceRegistered();
    }

    /**
     * Reports an unbounded length for any zone.
     */
    public int getDuration(com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout zone) {
        return Integer.MAX_VALUE;
    }

    /**
     * Cancels the channel-list poll and interrupts poll threads still running; the list is cleared
     * here, so their later self-removal finds nothing. Nothing happens while no poll timer exists.
     */
    private void cancelPdtTimer() {
        if (pdtTimer != null) {
            pdtTimer.cancel();
            pdtTimer = null;
            synchronized (activeThreads) {
                for (Thread th : activeThreads) {
                    th.interrupt();
                }
                activeThreads.clear();
            }
        }
    }

    /**
     * Returns null rather than an empty ResultSet when no shelves are cached; getCachedShowResults
     * works the same way for shows.
     */
    protected ResultSet getCachedShelfResults() {
        ResultSet result = new ResultSet();
        if (shelfResults != null && shelfResults.size() > 0) {
            result.setShowCategories(shelfResults.toArray(new ShowCategory[shelfResults.size()]));
            return result;
        }
        return null;
    }

    protected ResultSet getCachedShowResults() {
        ResultSet result = new ResultSet();
        if (showsResults != null && !showsResults.isEmpty()) {
            result.setShows(showsResults.toArray(new Show[showsResults.size()]));
            return result;
        }
        return null;
    }

    /**
     * True for on-demand channels; while it is set, a paused stream adds no played seconds in the
     * chunk timer.
     */
    private void setBypassFlag(boolean bypassFlag) {
        this.bypassFlag = bypassFlag;
    }

    private boolean hasBypassFlag() {
        return bypassFlag;
    }

    /**
     * Holds the instance and the lock that serializes re-authentication in onTokenUpdateException,
     * handleAodBypass and fetchStreamUrl; the JVM creates both when the holder is first used.
     */
    private static class SingletonHolder {
        private static final SiriusXmManager instance = new SiriusXmManager();
        private static final Object lock = new Object();
    }
}

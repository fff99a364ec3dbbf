/*
 * Keeps a single Pandora session for the SDK and ties its stations and tracks to the PlayFi
 * player. start binds an Android context, builds the ModelConfig partner and picks the speaker
 * model from the current zone's primary device. The sign-in methods authenticate through the
 * PandoraApi helpers and record association both in memory and in a private preferences file.
 * Station and category lists are cached against a server token and refetched when the token
 * changes, or, for stations, when needsRefresh is set. Playback runs playStation, then
 * playNextTrack, then playTrack into PlayerManager; skipTrack, rating and the onError callback
 * re-enter this path. Session errors go through handleError, which clears association, and are
 * reported to ErrorHandler.
 */
package com.solrovia.playfi.sdk.config;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;

import com.solrovia.playfi.sdk.config.PandoraApi.AudioApi;
import com.solrovia.playfi.sdk.config.PandoraApi.AuthApi;
import com.solrovia.playfi.sdk.config.PandoraApi.BookmarkApi;
import com.solrovia.playfi.sdk.config.PandoraApi.ChannelApi;
import com.solrovia.playfi.sdk.config.PandoraApi.MediaSource;
import com.solrovia.playfi.sdk.config.PandoraApi.PlaybackItem;
import com.solrovia.playfi.sdk.config.PandoraApi.SearchApi;
import com.solrovia.playfi.sdk.config.PandoraApi.StationApi;
import com.solrovia.playfi.sdk.config.PandoraApi.StationInfoApi;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.ErrorListener;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.sdk.player.ServiceLoginNotifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * This class manages the Pandora session, its stations and which zone is playing a {@link PandoraPlaylist}.
 */
class PandoraManager extends ServiceLoginNotifier implements ErrorListener {

    private final String LOG_TAG = "sdk.pandorasdk";
    private final String LOG_PREFIX = "PlayFiPandoraSingleton - ";


    /**
     * Tracks fetched for the current station. playNextTrack takes them from index 0 and refills
     * the queue only when it is empty. It is cleared when the station changes, when the current
     * station is deleted and after a thumbs-down rating, so later tracks come from a fresh fetch.
     */
    private Vector<PandoraTrack> trackQueue;
    private SortOrder sortOrder;
    /**
     * Set through setCurrentStation by playStation and playFromStation. Its skip count drives
     * isSkipLimitReached, and the hourly task resets it.
     */
    private PandoraPlaylist currentStation;
    private PandoraTrack currentTrack;
    /**
     * Holds the value AudioApi.fetchAudioUrl returned for the track now playing. playNextTrack
     * clears it while choosing the next track and sets it only after playTrack succeeds. It stays
     * null for advertisements, which skip the fetch, and when all four fetch attempts return null.
     */
    private String stationId;
    /**
     * Null until start and again after release. start uses null here to decide whether to run
     * first-time setup, and signIn, searchStations and setSortOrder refuse or skip work while it
     * is null.
     */
    private Context context;
    private PandoraListener listener;
    /**
     * Created in start and cancelled by stopTimers. timerTask is scheduled on it at most once
     * while timerTask is non-null.
     */
    private Timer timer;
    private TimerTask timerTask;
    private boolean enabled;

    // which zone is playing the current Pandora track
    private SpeakerEnums.ZoneLayout playbackDevice;
    /**
     * Created together with httpClient in getHttpClient and stopped by releaseHttpClient. It
     * prunes the connections of that client's pool.
     */
    private KeepAliveThread keepAliveThread;

    static PandoraManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    // Singleton holder for lazy and thread-safe instantiation
    private static class SingletonHolder {
        private static final PandoraManager INSTANCE = new PandoraManager();
    }

    /**
     * Set true only after signIn or signInWithDeviceId complete. signOut, clearAssociation and
     * release clear it. skipTrack does nothing while it is false. Its persisted counterpart is the
     * is_device_associated preference.
     */
    private boolean associated = false;
    SpeakerEnums.ZoneLayout getPlaybackDevice() {
        return playbackDevice;
    }

    // need a private constructor to facilitate singleton
    private PandoraManager() {

    }

    /**
     * Runs the command and the analytics report on every call, but the state setup below runs only
     * when no context is held, that is, after construction or release. A later call with a
     * different context keeps the first one. The return value is configurePartner's answer for the
     * current zone's primary device.
     */
    boolean start(Context context) {

        // Sent to the current zone on every start, before the first-time setup below and whether
        // or not setup runs.
        PlayerManager.getInstance().invokeCommand(PlayFiController.getInstance().getZone(), 3917397, new Object[] {PlayerFacade.getInstance()
        });

        SdkLogger.info(LOG_TAG, LOG_PREFIX + " reporting Pandora entry ");
        // The package name is null when start is called with a null context. The last argument
        // counts the devices connected in the current zone.
        PlayFiController.getInstance().trackAnalyticsEvent("Pandora", "entry",
                (context != null ? context.getPackageName() : null), PlayFiController.getInstance().numberOfConnectedDevices(
                        PlayFiController.getInstance().getZone()));

        if (this.context == null) {
            this.context = context;

            this.currentTrack = new PandoraTrack();
            this.timer = new Timer();
            this.trackQueue = new Vector<PandoraTrack>(1);

            // A new partner replaces any earlier one. Settings and tokens from a previous session
            // are therefore dropped only after release has cleared the context.
            this.partner = new ModelConfig();

            this.sortOrder = SortOrder.SORT_RECENTLY_PLAYED;
            setStationToken(null);
            this.categoryToken = "";
            // Forces the first fetchStations after start to load the list, even if the server
            // token matched a cached one.
            this.needsRefresh = true;
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
            // Restores the sort order that setSortOrder stored. Only "stationName" (in any case)
            // selects alphabetical order. Any other value, including the empty default when
            // nothing was saved, gives recently played; a stored "dateCreated" maps to
            // SORT_RECENTLY_PLAYED.
            String lastSort = settings.getString("lastPandoraStationSortOrder", "");
            if (lastSort.equalsIgnoreCase("stationName")) {
                this.sortOrder = SortOrder.SORT_ALPHABETICALLY;
            } else {
                this.sortOrder = SortOrder.SORT_RECENTLY_PLAYED;
            }
        }
        return configureFromDevice();
    }

    @Override
    protected Context getContext() {
        return this.context;
    }

    /**
     * Sets the partner's locale from the current device id and returns true. It returns false only
     * when start has not yet created a partner.
     */
    boolean updatePartnerLocale() {
        if (this.partner != null) {
            String zone = PlayFiController.getInstance().getCurrentDeviceId();

            this.partner.setLocale(zone);
            return true;
        }
        return false;
    }

    /**
     * Maps the partner id to a speaker model by case-insensitive literal substring search. The
     * first matching branch wins, so order decides ids that contain two brand names. Returns false
     * for a null device or an unknown id. partner must already exist, which start ensures.
     */
    boolean configurePartner(Device device, SpeakerEnums.ZoneLayout zone) {
        boolean result = false;
        if (device != null) {

            // partnerId must not be null here, because Pattern.matcher rejects null input.
            // productId is only logged and never affects which model is chosen.
            String partnerId = device.getPartnerId();
            String productId = device.getProductId();

            SdkLogger.debug(LOG_TAG, LOG_PREFIX + "PartnerId: " + partnerId);
            // Pattern.quote makes each brand name a literal, so characters such as spaces match as
            // typed. For example, "Pioneer-AV" falls to the ONKYO branch, and an id containing
            // both "Klipsch" and "Solrovia" stops at this first branch.
            if (Pattern.compile(Pattern.quote("Solrovia"), Pattern.CASE_INSENSITIVE).matcher(partnerId).find()) {
                SdkLogger.info(LOG_TAG, LOG_PREFIX + " partnerID= " + partnerId + ", think it's Solrovia device");
                this.partner.configureFor(ModelConfig.SpeakerModel.SOLROVIA);
            } else if (Pattern.compile(Pattern.quote("Klipsch"), Pattern.CASE_INSENSITIVE).matcher(partnerId)
                    .find()) {
                SdkLogger.info(LOG_TAG, LOG_PREFIX + " partnerID= " + partnerId + ", think it's Klipsch device");
                this.partner.configureFor(ModelConfig.SpeakerModel.KLIPSCH);
            } else if (Pattern.compile(Pattern.quote("Rotel"), Pattern.CASE_INSENSITIVE).matcher(partnerId).find()) {
                SdkLogger.info(LOG_TAG, LOG_PREFIX + " partnerID= " + partnerId + ", think it's Rotel device");
                this.partner.configureFor(ModelConfig.SpeakerModel.ROTEL);
            } else if (Pattern.compile(Pattern.quote("Thiel"), Pattern.CASE_INSENSITIVE).matcher(partnerId).find() ||
                    (Pattern.compile(Pattern.quote("Theil"), Pattern.CASE_INSENSITIVE).matcher(partnerId).find())) {
                SdkLogger.info(LOG_TAG, LOG_PREFIX + " partnerID= " + partnerId + ", think it's Thiel device");
                this.partner.configureFor(ModelConfig.SpeakerModel.THIEL);
            } else if (Pattern.compile(Pattern.quote("Onkyo"), Pattern.CASE_INSENSITIVE).matcher(partnerId).find() ||
                    Pattern.compile(Pattern.quote("Pioneer"), Pattern.CASE_INSENSITIVE).matcher(partnerId).find() ||
                    Pattern.compile(Pattern.quote("Integra"), Pattern.CASE_INSENSITIVE).matcher(partnerId).find()) {
                SdkLogger.info(LOG_TAG, LOG_PREFIX + " partnerID= " + partnerId + ", think it's Onkyo device");
                this.partner.configureFor(ModelConfig.SpeakerModel.ONKYO);
            } else if (Pattern.compile(Pattern.quote("Sonus Faber"), Pattern.CASE_INSENSITIVE).matcher(partnerId)
                    .find() || Pattern.compile(Pattern.quote("SonusFaber"), Pattern.CASE_INSENSITIVE)
                    .matcher(partnerId).find()) {
                SdkLogger.info(LOG_TAG, LOG_PREFIX + " partnerID= " + partnerId + ", think it's Sonus Faber device");
                this.partner.configureFor(ModelConfig.SpeakerModel.SONUS_FABER);
            } else if (Pattern.compile(Pattern.quote("Paradigm"), Pattern.CASE_INSENSITIVE).matcher(partnerId)
                    .find()) {
                SdkLogger.info(LOG_TAG, LOG_PREFIX + " partnerID= " + partnerId + ", think it's Paradigm device");
                this.partner.configureFor(ModelConfig.SpeakerModel.PARADIGM);
            } else if (Pattern.compile(Pattern.quote("MartinLogan"), Pattern.CASE_INSENSITIVE).matcher(partnerId)
                    .find()) {
                SdkLogger.info(LOG_TAG, LOG_PREFIX + " partnerID= " + partnerId + ", think it's Martin Logan device");
                this.partner.configureFor(ModelConfig.SpeakerModel.MARTIN_LOGAN);
            } else if (Pattern.compile(Pattern.quote("McIntosh"), Pattern.CASE_INSENSITIVE).matcher(partnerId)
                    .find()) {
                SdkLogger.info(LOG_TAG, LOG_PREFIX + " partnerID= " + partnerId + ", think it's McIntosh device");
                this.partner.configureFor(ModelConfig.SpeakerModel.MCINTOSH);
            } else if (Pattern.compile(Pattern.quote("Dish"), Pattern.CASE_INSENSITIVE).matcher(partnerId).find()) {
                SdkLogger.info(LOG_TAG, LOG_PREFIX + " partnerID= " + partnerId + ", think it's DISH device");
                this.partner.configureFor(ModelConfig.SpeakerModel.DISH);
            } else if (Pattern.compile(Pattern.quote("Arcam"), Pattern.CASE_INSENSITIVE).matcher(partnerId).find()) {
                SdkLogger.info(LOG_TAG, LOG_PREFIX + " partnerID= " + partnerId + ", think it's Arcam device");
                this.partner.configureFor(ModelConfig.SpeakerModel.ARCAM);
            } else if (Pattern.compile(Pattern.quote("anthem"), Pattern.CASE_INSENSITIVE).matcher(partnerId).find()) {
                SdkLogger.info(LOG_TAG, LOG_PREFIX + " partnerID= " + partnerId + ", think it's Anthem device");
                this.partner.configureFor(ModelConfig.SpeakerModel.ANTHEM);
            } else if (Pattern.compile(Pattern.quote("Wren"), Pattern.CASE_INSENSITIVE).matcher(partnerId).find()) {
                SdkLogger.info(LOG_TAG, LOG_PREFIX + " partnerID= " + partnerId + ", productID = " + productId +
                        ", think it's Wren device");
                this.partner.configureFor(ModelConfig.SpeakerModel.WREN);
            } else if (Pattern.compile(Pattern.quote("Definitive"), Pattern.CASE_INSENSITIVE).matcher(partnerId)
                    .find()) {
                SdkLogger.info(LOG_TAG, LOG_PREFIX + " partnerID = " + partnerId + ", productID = " + productId +
                        ", think it's SoundUnited DT device");
                this.partner.configureFor(ModelConfig.SpeakerModel.SOUND_UNITED_DT);
            } else if (Pattern.compile(Pattern.quote("Polk"), Pattern.CASE_INSENSITIVE).matcher(partnerId).find()) {
                SdkLogger.info(LOG_TAG, LOG_PREFIX + " partnerID = " + partnerId + ", productID = " + productId +
                        ", think it's SoundUnited Polk Omni device");
                this.partner.configureFor(ModelConfig.SpeakerModel.SOUND_UNITED_POLK);
            } else {
                // Returns before result is set. The partner keeps whatever model it was configured
                // for earlier, and callers such as start see false.
                SdkLogger.warn(LOG_TAG, LOG_PREFIX + "UNKNOWN device for Pandora. partnerID = " + partnerId +
                        ", productID = " +
                        productId);
                return false;
            }
            result = true;
        } else {
            SdkLogger.warn(LOG_TAG, LOG_PREFIX + "partnerID doesn't exisit since no paired device!!!");
            result = false;
        }
        return result;
    }

    /**
     * Looks up the zone at call time. A zone change after start needs another call here to
     * reconfigure the partner.
     */
    boolean configureFromDevice() {
        SpeakerEnums.ZoneLayout zone = PlayFiController.getInstance().getZone();
        return configurePartner(PlayFiController.getInstance().getPrimaryDevice(zone), zone);
    }

    void signIn(String username, String password

    ) throws ApiException {
        // Checked before any network call, so signIn before start fails fast with INTERNAL_ERROR.
        if (this.context == null) {
            throw new ApiException(ResultCode.INTERNAL_ERROR);
        }
        Log.e("abc", "sign in with user name...");
        ModelConfig partner = getPartner();
        if (partner != null) {
            Log.e("abc", "sign in with user name=");
            // The username and password are stored on the partner under these setters and are then
            // read by the API calls that follow.
            partner.setAuthToken(username);
            partner.setPartnerAuthToken(password);
        }
        // The steps run in order: authenticate, register, fetch user authorisation, then validate.
        // Any ApiException from the first three propagates unchanged, leaving the association
        // flags as they were.
        AuthApi.authenticate(getPartner());
        PlaybackItem.register(getPartner());
        PlaybackItem.fetchUserAuth(getPartner());
        try {
            StationApi.validate(getPartner());
        } catch (ApiException e) {
            // Maintenance or read-only mode writes false to the stored flag, so signInWithDeviceId
            // refuses until a full sign-in succeeds. The exception is rethrown either way.
            if ((e.getResultCode() == ResultCode.MAINTENANCE_MODE) || (e.getResultCode() ==
                    ResultCode.READ_ONLY_MODE)) {
                SharedPreferences maintenanceMode = context.getSharedPreferences("com.solrovia.playfi.sdk.pandora.maintenance_mode", Context.MODE_PRIVATE);
                SharedPreferences.Editor sp = maintenanceMode.edit();
                sp.putBoolean("is_device_associated", false);
                sp.apply();
            }
            throw e;
        }
        SpeakerEnums.ZoneLayout zone = PlayFiController.getInstance().getZone();
        // Hands the credentials to the player for the current zone as Pandora media. This happens
        // only after validation has passed.
        PlayerManager.getInstance().setStation(zone, username, password, MusicService.PANDORA_MEDIA);

        // The in-memory and stored flags become true only here, after every call above has
        // succeeded.
        associated = true;
        SharedPreferences mm = context.getSharedPreferences("com.solrovia.playfi.sdk.pandora.maintenance_mode", Context.MODE_PRIVATE);
        SharedPreferences.Editor sp = mm.edit();
        sp.putBoolean("is_device_associated", true);
        sp.apply();

        // Announces the login to listeners of ServiceLoginNotifier; the same broadcast ends
        // signInWithDeviceId.
        sendLoggedInBroadcast(MusicService.PANDORA_MEDIA);
    }

    boolean isAssociated() {
        return associated;
    }

    void setAssociated(boolean associated) {
        this.associated = associated;
    }

    void signInWithDeviceId() throws ApiException {
        Log.e("abc", "sign in with device id...");

        // These network calls run before the context check below. Without start they still happen,
        // and only afterwards is INTERNAL_ERROR thrown.
        AuthApi.authenticate(getPartner());
        PlaybackItem.register(getPartner());
        if (this.context == null) {
            throw new ApiException(ResultCode.INTERNAL_ERROR);
        }

        SharedPreferences mm = context.getSharedPreferences("com.solrovia.playfi.sdk.pandora.maintenance_mode"
                , 0);
        // The default is true, so an install where no flag has ever been written counts as
        // associated. Only an explicit false, written by clearAssociation or by signIn's
        // maintenance branch, makes this method throw DEVICE_NOT_FOUND.
        boolean isAssociated = mm.getBoolean("is_device_associated",
                true);

        if (!isAssociated) {
            throw new ApiException(ResultCode.DEVICE_NOT_FOUND);
        } else {
            // Registers again with the locale that updatePartnerLocale stored. This step is
            // reached only when the stored flag allows it.
            PlaybackItem.registerWithLocale(getPartner(), getPartner().getLocale());
            associated = true;
            sendLoggedInBroadcast(MusicService.PANDORA_MEDIA);
        }
    }

    /**
     * Signs out the current Pandora service
     */
    void signOut() throws ApiException {
        // Shares stateLock with deleteStation and skipTrack, so a sign-out cannot interleave with
        // a skip or a station deletion.
        synchronized (stateLock) {
            try {
                ChannelApi.logout(getPartner());

                // clear Pandora playback
                PlayerManager.getInstance().invokeCommand(getPlaybackDevice(), 9932677, new Object[]{});

                // The flags are cleared on both the success path and the error path, so the next
                // fetchStations reloads and skipTrack stays inert.
                this.needsRefresh = true;
                this.associated = false;
            } catch (ApiException e) {
                this.needsRefresh = true;
                this.associated = false;

                // handleConnectionError covers connection timeouts, licensing restrictions and
                // disabled or unknown devices. Any other code, USER_NOT_ACTIVE among them, reaches
                // the caller.
                if (!handleConnectionError(e.getResultCode(), getPlaybackDevice())) {
                    throw e;
                }
            }
        }
    }

    /**
     * Resets the flag in memory and prefs, so signInWithDeviceId refuses until signIn succeeds
     * again. It needs the context set by start.
     */
    void clearAssociation() {
        // clear Pandora playback
        PlayerManager.getInstance().invokeCommand(getPlaybackDevice(), 9932677,
                new Object[]{});

        // handleError ends up here for USER_NOT_ACTIVE, DEVICE_NOT_FOUND and INVALID_AUTH_TOKEN,
        // so those codes from any API call drop the association.
        this.needsRefresh = true;
        this.associated = false;

        SharedPreferences mm = this.context.getSharedPreferences("com.solrovia.playfi.sdk.pandora.maintenance_mode", Context.MODE_PRIVATE);
        SharedPreferences.Editor sp = mm.edit();
        sp.putBoolean("is_device_associated", false);
        sp.apply();
    }

    /**
     * Never returns null. It gives "" when the partner or its auth token is missing, and playTrack
     * passes the result to loadTrackFull.
     */
    String getAuthToken() {
        ModelConfig partner = getPartner();
        return partner != null && partner.getAuthToken() != null ? partner.getAuthToken() : "";
    }

    private ModelConfig getPartner() {
        return this.partner;
    }

    /**
     * Second element of the last ChannelApi.fetchTokens result, saved by fetchPartnerToken.
     */
    private String secondaryToken;
    /**
     * Last station-list token from the server. fetchStations compares it case-insensitively, and
     * null forces the next fetch to reload the list.
     */
    private String stationToken;
    /**
     * Category list token. It starts as "" and is reset to "" after handled errors, so the next
     * token from the server triggers a reload.
     */
    private String categoryToken;
    private ModelConfig partner;
    private PandoraPlaylist[] stations;
    /**
     * Set by operations that change the station list or its order (play, delete, addSeed, sort
     * change, sign-out), so the next fetchStations reloads even if the token is unchanged.
     */
    private boolean needsRefresh;
    /**
     * Serialises fetchStations so only one caller fetches and replaces stations at a time.
     */
    private final Object stationLock = new Object();
    /**
     * Serialises fetchCategories and its writes to categoryToken and categories.
     */
    private final Object categoryLock = new Object();
    /**
     * Guards signOut, deleteStation and skipTrack. skipTrack holds it while calling playNextTrack,
     * which also takes this object's monitor.
     */
    private final Object stateLock = new Object();
    /**
     * Lets getRating and rateCurrentTrack never see a rating half updated.
     */
    private final Object ratingLock = new Object();
    private AssociateDeviceTask stationTask;
    /**
     * Retries used by AssociateDeviceTask. startStationTask resets it to 0, and onSetupResult
     * allows at most four retries.
     */
    private int retryCount;
    private CloseableHttpClient httpClient;
    /**
     * Bound to the main looper so notifyListener runs listener callbacks on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String getStationToken() {
        return this.stationToken;
    }

    private void setStationToken(String stationToken) {
        this.stationToken = stationToken;
    }

    /**
     * Returns null when there is no partner. If the partner has no password yet, the authenticate
     * and register sequence runs first. ApiExceptions pass through handleError before being
     * rethrown.
     */
    private String fetchStationToken() throws ApiException {
        String stationToken = null;

        try {
            ModelConfig partner = getPartner();
            if (partner != null) {
                if (partner.getPassword() == null) {
                    AuthApi.authenticate(partner);
                    PlaybackItem.register(partner);
                    PlaybackItem.registerWithLocale(partner, partner.getLocale());
                }

                stationToken = StationApi.fetchStationToken(getPartner());
            }
        } catch (ApiException e) {
            handleError(e.getResultCode());
            throw e;
        }
        return stationToken;
    }

    private Category2[] categories;

    /**
     * Mirrors fetchStationToken, but asks StationInfoApi for the category token.
     */
    private String fetchCategoryToken() throws ApiException {
        String categoryToken = null;
        try {
            ModelConfig partner = getPartner();
            if (partner != null) {
                if (partner.getPassword() == null) {
                    AuthApi.authenticate(partner);
                    PlaybackItem.register(partner);
                    PlaybackItem.registerWithLocale(partner, partner.getLocale());
                }

                categoryToken = StationInfoApi.fetchCategoryToken(getPartner());
            }
        } catch (ApiException e) {
            handleError(e.getResultCode());
            throw e;
        }
        return categoryToken;
    }

    private void startStationRefresh() {
        try {
            if (this.timerTask == null) {
                // The task does nothing until both a station list and a current station exist. It
                // then zeroes every cached station's skip count and the current one's.
                this.timerTask = new TimerTask() {
                    public void run() {
                        if (stations != null && currentStation != null) {
                            // reset the skip counts on the stations every hour
                            // so that the user can keep skipping tracks
                            for (PandoraPlaylist station : stations) {
                                station.setSkipCount(0);

                                currentStation.setSkipCount(0);
                            }
                        }
                    }
                };

                // The first run happens at once (delay 0) and then every 3600 * 1000 = 3,600,000
                // ms, that is, one hour. Exceptions from scheduling are swallowed by the catch
                // below.
                this.timer.scheduleAtFixedRate(this.timerTask, 0, 3600 * 1000); // 1 hr
            }
        } catch (Exception e) {
        }
    }

    /**
     * A cancelled Timer cannot schedule again; only start after release creates a new one.
     */
    private void stopTimers() {
        if (this.timer != null) {
            this.timer.cancel();
        }

        if (this.timerTask != null) {
            this.timerTask.cancel();
        }
    }

    public PandoraPlaylist getCurrentStation() {
        return this.currentStation;
    }

    /**
     * Stores lastStationId only when it differs, ignoring case, from the stored value, which
     * avoids a preference write on every replay. A null station or a missing context updates only
     * the field.
     */
    private void setCurrentStation(PandoraPlaylist currentStation) {
        this.currentStation = currentStation;

        if (this.currentStation != null && this.context != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
            String lastId = settings.getString("lastStationId", null);
            if (lastId == null || !lastId.equalsIgnoreCase(this.currentStation.getStationId())) {
                SharedPreferences.Editor editor = settings.edit();

                editor.putString("lastStationId", this.currentStation.getStationId());
                editor.apply();
            }
        }
    }

    String getStationId() {
        return this.stationId;
    }

    private void setStationId(String stationId) {
        this.stationId = stationId;
    }

    private void setCurrentTrack(PandoraTrack currentTrack) {
        this.currentTrack = currentTrack;
    }

    public PandoraTrack getCurrentTrack() {
        return this.currentTrack;
    }

    SortOrder getSortOrder() {
        return sortOrder;
    }

    /**
     * Sets Sort Order
     *
     * @param sortOrder {@link SortOrder#SORT_ALPHABETICALLY} to sort by station name.
     *                  {@link SortOrder#SORT_RECENTLY_PLAYED} to sort by last played.
     */
    public void setSortOrder(SortOrder sortOrder) {
        // Ignored for null, before start, or when unchanged. Otherwise the choice is stored for
        // start and the token is cleared, so the next fetchStations reloads in the new order.
        if (sortOrder != null && this.context != null
                && sortOrder != this.sortOrder) {
            this.sortOrder = sortOrder;
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
            SharedPreferences.Editor editor = settings.edit();
            if (SortOrder.SORT_ALPHABETICALLY == sortOrder) {
                editor.putString("lastPandoraStationSortOrder", "stationName");
            } else {
                // Recently played is stored as "dateCreated"; start maps any value other than
                // "stationName" back to recently played.
                editor.putString("lastPandoraStationSortOrder", "dateCreated");
            }
            editor.apply();

            setStationToken(null);
            this.needsRefresh = true;
        }
    }

    /**
     * Rebuilt lazily because release sets the queue to null, and playStation and rateCurrentTrack
     * may run afterwards.
     */
    private Vector<PandoraTrack> getTrackQueue() {
        if (this.trackQueue == null) {
            this.trackQueue = new Vector<PandoraTrack>(1);
        }
        return this.trackQueue;
    }

    /**
     * Defers to PlayerManager's feature check, keyed by the Pandora host name.
     */
    boolean isPandoraReachable() {
        return (PlayerManager.getInstance().hasFeature("www.pandora.com"));
    }

    /**
     * Without limit the answer is always true. With limit it is false for an advertisement or once
     * the current station has six or more skips; for example, skipCount 6 gives false.
     */
    boolean canSkip(boolean limit) {
        boolean ok = true;
        if (limit) {
            PandoraTrack track = getCurrentTrack();
            if ((track != null && track.isAdvertisement()) || isSkipLimitReached()) {
                ok = false;
            }
        }

        return ok;
    }

    /**
     * This is not a pure query. For Pandora with a current station it calls playStation, which
     * restarts playback on the zone unless that station is already playing there. It returns true
     * only when playStation reports NO_ERROR.
     */
    boolean isActiveFor(MusicService type, SpeakerEnums.ZoneLayout zone, boolean refresh) {
        boolean active = false;
        if (type == MusicService.PANDORA_MEDIA) {
            if (this.currentStation != null) {
                PlayerTypes.PlayerError error = playStation(this.currentStation, zone);
                active = (error == PlayerTypes.PlayerError.NO_ERROR);
            }
        }
        return active;
    }

    private void startStationTask() {
        // A new task object is built on every call, but it runs only when a context and a current
        // track exist. The retry count is reset so the new chain gets four retries.
        this.stationTask = new AssociateDeviceTask();

        PandoraTrack track = getCurrentTrack();
        if (this.context != null && track != null) {
            this.retryCount = 0;
            this.stationTask.execute(track.getNextTrackTokens());
        }
    }

    /**
     * Built once and reused, with a KeepAliveThread started on the same connection manager.
     * releaseHttpClient stops the thread and drops the client, so the next call builds both again.
     */
    private CloseableHttpClient getHttpClient() {
        // The pool allows 200 connections in total and 20 per route. In this class only
        // getStationsForSearch uses the client.
        if (this.httpClient == null) {
            PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
            connectionManager.setMaxTotal(200);
            connectionManager.setDefaultMaxPerRoute(20);
            this.httpClient = HttpClientBuilder.create().setConnectionManager(connectionManager).build();

            this.keepAliveThread = new KeepAliveThread(connectionManager);
            this.keepAliveThread.start();
        }
        return this.httpClient;
    }

    /**
     * stopKeepAlive also shuts down the connection manager, so the dropped client cannot be
     * reused. The next getHttpClient builds a fresh pool and thread.
     */
    void releaseHttpClient() {
        if (this.keepAliveThread != null) {
            this.keepAliveThread.stopKeepAlive();
        }

        this.httpClient = null;
    }

    /**
     * Authenticates first when there is no partner or it has no password. fetchTokens must return
     * at least two entries: the first is returned and the second is cached for getSecondaryToken.
     */
    String fetchPartnerToken() throws ApiException {
        String result;
        if ((getPartner() == null) || (getPartner().getPassword() == null)) {
            AuthApi.authenticate(getPartner());
            PlaybackItem.register(getPartner());
        }
        String[] tokens = ChannelApi.fetchTokens(getPartner());
        result = tokens[0];
        this.secondaryToken = tokens[1];

        return result;
    }

    String getSecondaryToken() {
        return this.secondaryToken;
    }

    /**
     * Gets a list of stations for the Pandora account. The station list will be sorted based on the value of {@link PandoraManager#getSortOrder()} which gets the current sort order.
     *
     * @return the user's stations, or null if an error is pending or a session error was handled.
     * @see ApiException
     */
    StationListResult fetchStations() throws ApiException {
        // A pending ErrorHandler error short-circuits the method before any network call and
        // returns null.
        if (ErrorHandler.getInstance().getError() != null)
            return null;

        StationListResult stationList = new StationListResult();

        synchronized (this.stationLock) {
            int i = 0;
            // A handled error breaks out and falls through to return null. Any other error is
            // retried, for at most four attempts in all. For example, four unknown errors in a row
            // raise i to 1, 2, 3 and 4, and the fourth is rethrown.
            do {
                try {
                    String token = fetchStationToken();
                    // The list is reloaded when the token is null, differs from the cached one, or
                    // needsRefresh is set. Otherwise the cached stations are returned without a
                    // list call. The previous array is handed to StationApi.fetchStations.
                    if ((token == null) || ((token.equalsIgnoreCase(getStationToken()) == false) || (this
                            .needsRefresh != false))) {
                        setStationToken(token);
                        this.needsRefresh = false;
                        this.stations = StationApi.fetchStations(getPartner(), getSortOrder(), this.stations);
                    }

                    if (this.stations != null) {
                        // An empty list while this zone is playing Pandora sends the same command
                        // stopPlayback uses.
                        if ((Arrays.asList(this.stations).isEmpty()) && (PlayerManager.getInstance()
                                .getMediaType(getPlaybackDevice()) == MusicService.PANDORA_MEDIA)) {
                            PlayerManager.getInstance().invokeCommand(getPlaybackDevice(),
                                    9932677, new Object[]{});
                        }

                        stationList.setStations(this.stations);
                    } else {
                        SdkLogger.warn(LOG_TAG, LOG_PREFIX + "mStations was null!!!");
                    }
                    return stationList;
                } catch (ApiException e) {
                    boolean handled = true;
                    ResultCode code = e.getResultCode();
                    switch (code) {
                        case LICENSING_RESTRICTIONS:
                        case USER_NOT_ACTIVE:
                        case DEVICE_NOT_FOUND:
                        case ERROR_DEVICE_DISABLED:
                        case CONNECTION_TIMEOUT:
                            // Dropping the token makes the next call reload. needsRefresh is
                            // cleared because the token reset already forces the reload.
                            setStationToken(null);
                            this.needsRefresh = false;
                            handleError(e.getResultCode());
                            ErrorHandler.getInstance().reportError(code, getPlaybackDevice());
                            PlayerManager.getInstance().invokeCommand(getPlaybackDevice(), 9932677, new Object[]{});
                            break;
                        default:
                            SdkLogger.warn("temp", "some other error happened in Pandora(1).. error == " + code);
                            SdkLogger.warn(LOG_TAG, LOG_PREFIX + "some other error happened in Pandora(1).. error == " +
                                    code);
                            handled = false;
                    }
                    if (handled) {
                        break;
                    } else {
                        i++;
                        if (i >= 4) {
                            throw e;
                        }
                    }
                }
            } while (i < 4);
        }
        return null;
    }

    /**
     * Acts only on the three session codes, which clear the association and report the error.
     * Every other code, CONNECTION_TIMEOUT included, is left to the caller's own handling.
     */
    private void handleError(ResultCode resultCode) {
        if ((resultCode == ResultCode.USER_NOT_ACTIVE) || (resultCode == ResultCode.DEVICE_NOT_FOUND) ||
                (resultCode == ResultCode.INVALID_AUTH_TOKEN)) {
            clearAssociation();
            ErrorHandler.getInstance().reportError(resultCode, getPlaybackDevice());
        }
    }

    PlayerTypes.PlayerError playFromStation(PandoraPlaylist stationToPlay, SpeakerEnums.ZoneLayout zone) throws
            ApiException {
        // Stays INVALID_METADATA for a null station; in that case no call is made.
        PlayerTypes.PlayerError ret = PlayerTypes.PlayerError.INVALID_METADATA;
        try {
            if (stationToPlay != null) {
                PandoraPlaylist station = new PandoraPlaylist();
                // Loads full station details by token into a fresh object rather than playing the
                // caller's list entry directly.
                StationInfoApi.fetchStation(getPartner(), stationToPlay.getToken(), station);
                this.needsRefresh = true;

                ret = playStation(station, zone);

                if (ret == PlayerTypes.PlayerError.NO_ERROR) {
                    // After playback starts, needsRefresh (set above) forces a reload.
                    // currentStation is then replaced by the list entry equal to the played
                    // station, so skip counts and renames apply to the cached object. Without a
                    // match, the fetched object stays current.
                    StationListResult slr = fetchStations();
                    if ((slr != null) && (slr.getStations() != null)) {
                        for (PandoraPlaylist sta : slr.getStations()) {
                            if (sta.equals(station)) {
                                setCurrentStation(sta);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (ApiException e) {
            handleError(e.getResultCode());
            throw e;
        }
        return ret;
    }

    void deleteStation(PandoraPlaylist station) throws ApiException {
        synchronized (this.stateLock) {
            try {
                if (station != null) {
                    StationInfoApi.deleteStation(getPartner(), station.getToken());

                    // If deleting the current station, stop playback.
                    if ((getCurrentStation() != null) && (station.getStationId().equalsIgnoreCase(
                            getCurrentStation().getStationId())) && (PlayerManager.getInstance().getMediaType(
                            getPlaybackDevice()) == MusicService.PANDORA_MEDIA)) {
                        // Clear Pandora playback.

                        PlayerManager.getInstance().invokeCommand(getPlaybackDevice(), 9932677, new Object[]{});
                        // Emptying the queue keeps tracks of the deleted station from playing if
                        // playback is restarted.
                        getTrackQueue().clear();
                    }

                    this.needsRefresh = true;
                }
            } catch (ApiException e) {
                handleError(e.getResultCode());
                throw e;
            }
        }
    }

    /**
     * Rename a {@link PandoraPlaylist} with another name.
     *
     * @param station the station to rename
     * @param newName the new name
     */
    void renameStation(PandoraPlaylist station, String newName) throws ApiException {
        if (station != null) {
            try {
                // The cached array slot is found through equals via indexOf and replaced with the
                // returned station. The current station is renamed in place when its id matches,
                // so objects held elsewhere see the new name.
                PandoraPlaylist newStation = StationInfoApi.renameStation(getPartner(), station, newName);

                if ((newStation != null) && (this.stations != null)) {
                    int index = Arrays.asList(this.stations).indexOf(station);
                    if (index != -1) {
                        this.stations[index] = newStation;
                    }

                    // Update the currently set station if it has been renamed.
                    if ((this.currentStation != null) && this.currentStation.getStationId().equals(newStation.getStationId())) {

                        this.currentStation.setName(newStation.getName());
                    }
                }
            } catch (ApiException e) {
                handleError(e.getResultCode());
                throw e;
            }
        }
    }

    /**
     * Add a seed to a Pandora station.
     *
     * @param token   The token of a pandora content.
     * @param trackId The id of a pandora track.
     * @see ApiException
     */
    void addSeed(String token, String trackId) throws ApiException {
        // Does nothing when either argument is null. A successful seed marks the list for reload.
        if (token != null && trackId != null) {
            // Add new seed to the station.
            try {
                StationInfoApi.addSeed(getPartner(), token, trackId);
                this.needsRefresh = true;
            } catch (ApiException e) {
                handleError(e.getResultCode());
                throw e;
            }
        }
    }

    /**
     * Get a list of {@link PandoraPlaylist} which is constructed from the search criteria using Pandora's SearchApi. Criteria is based on the input string.
     *
     * @param pattern The string to search with.
     * @see ApiException
     */
    StationListResult searchStations(String pattern, int idShowCreateStation) throws ApiException {
        if (this.context == null) {
            throw new ApiException(ResultCode.INTERNAL_ERROR);
        }

        try {
            StationListResult slr = new StationListResult();
            // Each result is either one of the header strings "songs", "artists" or
            // "genreStations", or a HashMap of fields. The output array keeps the same length and
            // order, headers included.
            Object[] results = SearchApi.search(getPartner(), pattern);

            PandoraPlaylist[] stations = new PandoraPlaylist[results.length];
            for (int i = 0; i < results.length; i++) {

                PandoraPlaylist sp = new PandoraPlaylist();
                if (results[i].equals("songs") || results[i].equals("artists") || results[i].equals
                        ("genreStations")) {
                    sp.markAsHeader();
                    sp.setName(results[i].toString());
                } else {
                    String songName = (String) ((HashMap) results[i]).get("songName");
                    sp.setToken((String) ((HashMap) results[i]).get("musicToken"));
                    if (songName != null) {
                        // Song hits are named "song label artist", with the label taken from the
                        // string resource idShowCreateStation. For example, "X", "by" and "Y" give
                        // "X by Y". Artist hits use artistName, and anything else uses
                        // stationName.
                        sp.setName(songName + " " + context.getString(idShowCreateStation) + " " +
                                ((HashMap) results[i])
                                        .get
                                                ("artistName"));
                    } else if (((HashMap) results[i]).get("artistName") != null) {
                        sp.setName((String) ((HashMap) results[i]).get("artistName"));
                    } else {
                        sp.setName((String) ((HashMap) results[i]).get("stationName"));
                    }
                }
                stations[i] = sp;
            }
            slr.setStations(stations);
            return slr;
        } catch (ApiException e) {
            handleError(e.getResultCode());
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Gets a list of {@link PandoraPlaylist} made specifically for creating stations, with header entries
     * for artists, songs and genre stations.
     *
     * @return A {@link StationListResult} containing the result of the fetch.
     * @see ApiException
     */
    StationListResult getStationsForSearch(String query, boolean extendedSearch, String byLabel) throws ApiException {
        StationListResult slr = new StationListResult();
        SparseArray<String[]> pandoraSearchResult = new SparseArray<String[]>();
        // Fills the sparse array through the pooled client. The loop below reads keys 0 to
        // size()-1, so it expects the keys to run from 0 without gaps.
        PandoraApi.fetchSearchResults(getHttpClient(), getPartner(), pandoraSearchResult, query, extendedSearch);

        ArrayList<PandoraPlaylist> PLlst = new ArrayList<PandoraPlaylist>();
        boolean artistHeaderDone = false;
        boolean songHeaderDone = false;
        boolean genreHeaderDone = false;
        PandoraPlaylist genreStationInfo;
        for (int i = 0; i < pandoraSearchResult.size(); i++) {
            PandoraPlaylist PL = new PandoraPlaylist();
            String[] PandoraSearchTokenNameArray = pandoraSearchResult.get(i);
            // Each entry holds a token, a name and optionally a third text that is placed before
            // the name.
            String pandoraSearchToken = PandoraSearchTokenNameArray[0];

            // Artist, song, genre, or station name returned.

            String pandoraSearchName = PandoraSearchTokenNameArray[1];
            if (pandoraSearchToken != null) {
                PL.setToken(pandoraSearchToken);
            } else {
                // A null token becomes "", which matches no prefix below, so that entry gets no
                // header.
                PL.setToken("");
            }
            // A header goes in just before the first token with each prefix: R or C for artists, S
            // for songs and G for genre stations. Each header appears at most once. For example,
            // tokens R1, S2 and R3 give artists, R1, songs, S2, R3.
            if (artistHeaderDone == false && (PL.getToken().startsWith("R") || PL.getToken().startsWith("C"))) {
                artistHeaderDone = true;
                genreStationInfo = new PandoraPlaylist();
                genreStationInfo.markAsHeader();
                genreStationInfo.setName("artists");
                PLlst.add(genreStationInfo);
            }
            if (songHeaderDone == false && PL.getToken().startsWith("S")) {
                songHeaderDone = true;
                genreStationInfo = new PandoraPlaylist();
                genreStationInfo.markAsHeader();
                genreStationInfo.setName("songs");
                PLlst.add(genreStationInfo);
            }
            if (genreHeaderDone == false && PL.getToken().startsWith("G")) {
                genreHeaderDone = true;
                genreStationInfo = new PandoraPlaylist();
                genreStationInfo.markAsHeader();
                genreStationInfo.setName("genreStations");
                PLlst.add(genreStationInfo);
            }

            if (pandoraSearchName != null) {
                // With three elements the name reads "third byLabel name"; otherwise only the name
                // is used, and "" when it is null.
                if (PandoraSearchTokenNameArray.length == 3) {

                    PL.setName(PandoraSearchTokenNameArray[2] + " " + byLabel + " " + pandoraSearchName);
                } else {
                    PL.setName(pandoraSearchName);
                }
            } else {
                PL.setName("");
            }

            PLlst.add(PL);
        }

        slr.setStations(PLlst.toArray(new PandoraPlaylist[PLlst.size()]));

        return slr;
    }

    /**
     * Asks Pandora to send the account's password reset mail to the given e-mail address.
     *
     * @param email the account's e-mail address
     */
    void sendPasswordEmail(String email) throws ApiException {
        // Uses the same lazy authentication as fetchPartnerToken before the mail request.
        if ((getPartner() == null) || (getPartner().getPassword() == null)) {
            AuthApi.authenticate(getPartner());
            PlaybackItem.register(getPartner());
        }

        StationApi.sendPasswordEmail(getPartner(), email);
    }

    void bookmarkTrack() throws ApiException {

        try {
            ModelConfig partner = getPartner();
            PandoraTrack pl = getCurrentTrack();

            // Without a partner or a current track, nothing is sent and no error is raised.
            if ((partner != null) && (pl != null)) {
                BookmarkApi.bookmark(partner, pl.getTrackToken());
            }
        } catch (ApiException e) {
            handleError(e.getResultCode());
            throw e;
        }
    }

    private boolean isSkipLimitReached() {
        boolean skipLimitReached = false;

        PandoraPlaylist station = getCurrentStation();
        // Six skips per station is the limit. The hourly task in startStationRefresh sets the
        // count back to 0.
        if (station != null && station.getSkipCount() >= 6) {
            skipLimitReached = true;
        }

        return skipLimitReached;
    }

    private void incrementSkipCount() {
        PandoraPlaylist station = getCurrentStation();
        if (station != null) {
            // The count lives on the station object, so a replacement station object from a list
            // reload starts from its own count.
            station.setSkipCount(station.getSkipCount() + 1);
        }
    }

    long getPlaybackPosition() {
        long playbackPosition = 0;

        PlayerManager player = PlayerManager.getInstance();
        // Returns 0 when no PlayerManager instance is available.
        if (player != null)
            playbackPosition = player.getElapsedTime();

        return playbackPosition;
    }

    /**
     * Only resets PlayerManager's clock; no pause command is sent from here.
     */
    void pausePlayback() {
        PlayerManager player = PlayerManager.getInstance();
        if (player != null)
            player.resetClock();
    }

    long getDuration() {
        // Reads the partner's last sync time. The partner is null until start, so this must not be
        // called earlier.
        return this.partner.getLastSyncTime();
    }

    @Override
    public void onError(final SpeakerEnums.ZoneLayout zone, MusicService service, PlaybackConstants.MediaError code) {
        SdkLogger.warn("temp4", "PlayFiPandoraSingleton - errorOccurred! PandoraSingleton");
        // Each error starts a new thread that waits about one second and then skips without
        // counting against the skip limit. The callback itself returns at once. skipTrack ignores
        // the request unless associated.
        Thread timerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                skipTrack(false, zone);
            }
        });

        timerThread.start();
    }

    synchronized void setListener(PandoraListener listener) {
        this.listener = listener;
    }

    private void notifyListener() {
        // Posts to the main thread and takes this object's monitor there. While playStation or
        // playNextTrack hold that monitor, the listener call waits.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (PandoraManager.this) {
                    if (listener != null) {
                        listener.onUpdate();
                    }
                }
            }
        });
    }

    /**
     * Nulls context so the next start rebuilds state and creates a new partner. sortOrder,
     * httpClient and the listener are kept. The listener is told to refresh on the main thread.
     */
    void release() {
        this.context = null;
        this.currentStation = null;
        this.currentTrack = null;

        // Timers are cancelled before the references are dropped, so the hourly task cannot run
        // again afterwards.
        stopTimers();

        this.timer = null;
        this.timerTask = null;
        this.trackQueue = null;
        this.stations = null;
        this.categories = null;
        this.stationToken = null;
        this.categoryToken = null;
        this.associated = false;

        // The listener is told after every field has been cleared, so it sees the released state.
        notifyListener();
        System.gc();
    }

    /**
     * Unlike release, this keeps the context, partner, station list, tokens and association. Only
     * playback state is reset.
     */
    void resetStations() {
        // Clear track and station.
        this.currentStation = null;
        // An empty track replaces the old one instead of null, so getCurrentTrack stays non-null
        // after a reset.
        this.currentTrack = new PandoraTrack();

        stopTimers();

        // Clear track queue.
        this.trackQueue = new Vector<PandoraTrack>(1);

        System.gc();
    }

    /**
     * Get the state of the PandoraService.
     *
     * @return An enabled or disabled state of Pandora.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Set the state of Pandora.
     *
     * @param enabled set true to enable or false to disable.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    synchronized PlayerTypes.PlayerError playStation(PandoraPlaylist station, SpeakerEnums.ZoneLayout zone) {
        PlayerTypes.PlayerError error = PlayerError.INVALID_METADATA;

        // Play stations that are not null.
        // If the zone is not already playing this station, restart playback for it.
        if (station != null) {
            // Treated as already playing only when the ids match, the zone is active or prepared,
            // and its media type is Pandora. In that case NO_ERROR is returned and the queue and
            // player are left untouched.
            if ((this.currentStation != null) && (this.currentStation.getStationId() != null) && (this.currentStation
                    .getStationId().equals(station.getStationId()))
                    && (PlayerManager.getInstance().isActive(zone) || PlayerManager.getInstance().isPrepared(zone))
                    && (PlayerManager.getInstance().getMediaType(zone) == MusicService.PANDORA_MEDIA)) {
                // Equivalent station is already playing, do not restart playback.
                error = PlayerTypes.PlayerError.NO_ERROR;
            } else {
                // Clear current playback for Pandora.
                PlayerManager.getInstance().clearZone(zone);

                PlayerManager.getInstance().dispatchCommand(391808, new
                        Object[] {"PANDORA_AUDIO_TOKEN_PLACEHOLDER", zone});
                // Registers this object as the zone's error callback, so onError comes back here
                // for this zone.
                PlayerManager.getInstance().addCallback(this, zone);

                getTrackQueue().clear();
                setCurrentStation(station);

                // Playing a station changes its recently-played position, so the list must reload
                // to show the new order. Alphabetical order is not affected.
                if (this.sortOrder == SortOrder.SORT_RECENTLY_PLAYED) {
                    this.needsRefresh = true;
                }

                error = playNextTrack(zone);
            }
        }
        return error;
    }

    private synchronized PlayerTypes.PlayerError playNextTrack(SpeakerEnums.ZoneLayout zone) {
        // Allows up to ten attempts. A missing track, a URL that is null or contains "invalid" or
        // "BADTOKEN", an expired or missing audio token message, or an unhandled ApiException each
        // counts as one attempt. For example, ten bad URLs in a row end the loop and report
        // PLAYBACK_ERROR.
        int playAttempts = 0;
        PandoraTrack track = null;
        PlayerTypes.PlayerError error = PlayerTypes.PlayerError.INVALID_METADATA;
        do {
            try {
                if (this.currentStation != null) {
                    // Authenticates again on every attempt, before the queue is touched.
                    AuthApi.authenticate(getPartner());
                    // Retrieves tracks from the queue, if the queue is empty, it will populate the
                    // queue using the current station
                    if (getTrackQueue().isEmpty()) {
                        StationInfoApi.fetchTracks(getPartner(), this.currentStation.getToken(),
                                getTrackQueue());
                    }

                    // Clear the previous values that were used before the new track is set.
                    track = getTrackQueue().remove(0);
                    setCurrentTrack(null);
                    setStationId(null);

                    // Skip tracks without a usable URL or with an audio token error.
                    if (track != null) {
                        if (track.getTrackUrl() != null && !track.getTrackUrl().contains("invalid")
                                && !track.getTrackUrl().contains("BADTOKEN")) {
                            // getErrorMessage must not be null for any track that reaches this
                            // point.
                            if (track
                                    .getErrorMessage()
                                    .contains("EXPIRED AUDIO TOKEN")
                                    || track
                                    .getErrorMessage()
                                    .contains("MISSING AUDIO TOKEN")) {
                                playAttempts++;
                            } else {
                                // Fetch the audio token for regular tracks, trying up to four times.
                                String stationToken = null;
                                if (!track.isAdvertisement()) {
                                    // Up to four fetches; the first non-null result ends the loop.
                                    // A result still null after four tries does not stop playback,
                                    // and stationId simply stays null.
                                    for (int audiotokenAttempts = 0; audiotokenAttempts < 4; audiotokenAttempts++) {
                                        stationToken = AudioApi.fetchAudioUrl(getPartner(), track
                                                .getTrackToken());
                                        if (stationToken != null) {
                                            break;
                                        }
                                    }
                                }

                                // Send the track url to the PlayerManager.

                                error = playTrack(track, this.currentStation.getName(), this
                                        .currentStation.getStationId(), zone);
                                // Only a successful load starts the hourly refresh, records the
                                // audio value and starts the background task. The loop ends here
                                // whatever playTrack returned.
                                if (error == PlayerError.NO_ERROR) {
                                    // start station refresh
                                    startStationRefresh();

                                    // save the audio token
                                    setStationId(stationToken);

                                    // Only advertisements that carry next-track tokens start the
                                    // AssociateDeviceTask.
                                    if (track.isAdvertisement()
                                            && track.getNextTrackTokens() != null) {

                                        // report the track's tokens in the background
                                        startStationTask();
                                    }
                                }
                                // No matter what, we are done.
                                break;

                            }
                        } else {
                            playAttempts++;
                        }
                    } else {
                        playAttempts++;
                    }
                } else {
                    PlayerManager.getInstance().invokeCommand(zone, 9932677,
                            new Object[]{});

                    // if we are trying to fetch the current track and there's no
                    // station, just
                    // consider it an invalid metadata
                    // issue. Bail out.
                    ErrorHandler.getInstance().reportError(ResultCode.STATION_DOES_NOT_EXIST, zone);
                    break;
                }
            } catch (ApiException e) {
                boolean handled = true;
                ResultCode code = e.getResultCode();
                switch (code) {
                    // Session and connection errors stop the zone, report the error and end the
                    // loop. handleError also clears the association for the codes it covers.
                    case LICENSING_RESTRICTIONS:
                    case CONNECTION_TIMEOUT:
                    case USER_NOT_ACTIVE:
                    case DEVICE_NOT_FOUND:
                    case ERROR_DEVICE_DISABLED:
                        handleError(code);
                        PlayerManager.getInstance().invokeCommand(zone, 9932677, new Object[]{});
                        ErrorHandler.getInstance().reportError(code, getPlaybackDevice());
                        track = null;
                        break;

                    // A missing station is reported against the zone passed in, not the stored
                    // playback device.
                    case STATION_DOES_NOT_EXIST:
                        PlayerManager.getInstance().invokeCommand(zone, 9932677, new Object[]{});

                        ErrorHandler.getInstance().reportError(ResultCode.STATION_DOES_NOT_EXIST, zone);
                        track = null;
                        break;
                    default:
                        SdkLogger.info("temp", "some other error happened in Pandora(1).. error == " + code,
                                e);
                        SdkLogger.info(LOG_TAG, LOG_PREFIX + "some other error happened in Pandora(1).. error == " +
                                code, e);
                        playAttempts++;
                        error = PlayerTypes.PlayerError.INVALID_METADATA;
                        handled = false;
                }
                if (handled) {
                    break;
                }
            }
        } while (playAttempts < 10);

        // if all else fails, report a playback error
        if (playAttempts >= 10) {
            SdkLogger.warn(LOG_TAG, LOG_PREFIX + "the unknown error occurred in pandora 10 times... going to bail out...");
            PlayerManager.getInstance().invokeCommand(zone, 9932677, new Object[]{});

            ErrorHandler.getInstance().reportError(ResultCode.PLAYBACK_ERROR, getPlaybackDevice());
            track = null;
            error = PlayerTypes.PlayerError.INVALID_METADATA;
        }
        return error;
    }

    private PlayerTypes.PlayerError playTrack(PandoraTrack track, String stationName, String stationId,
                                              SpeakerEnums.ZoneLayout zone) {
        PlayerTypes.PlayerError error = PlayerManager.getInstance().loadTrackFull(track.getTrackUrl(),
                stationName, stationId, getAuthToken(), track
                        .getTitle(), track.getArtist(), track.getAlbum(), track.getAlbumArtUrl(), MusicService
                        .PANDORA_MEDIA, zone);

        // playbackDevice changes only on a successful load, so later stop commands target the last
        // zone that actually loaded a track.
        if (error == PlayerTypes.PlayerError.NO_ERROR) {
            // set current track and playback device
            setCurrentTrack(track);
            this.playbackDevice = zone;
            error = PlayerTypes.PlayerError.NO_ERROR;
        }

        return error;
    }

    boolean skipTrack(boolean decrement, SpeakerEnums.ZoneLayout zone) {
        synchronized (this.stateLock) {
            boolean skipped = false;
            if (isAssociated()) {
                // Counting skips check the limit first. For example, a count of 5 becomes 6 and
                // the skip proceeds, while the next call sees 6 and returns false without touching
                // playback.
                if (decrement) {
                    if (!isSkipLimitReached()) {
                        incrementSkipCount();
                    } else {
                        return false;
                    }
                }

                // Repeats playStation's setup so this zone's callback is registered before the
                // next track loads.
                PlayerManager.getInstance().dispatchCommand(391808, new
                        Object[] {"PANDORA_AUDIO_TOKEN_PLACEHOLDER", zone});
                PlayerManager.getInstance().addCallback(this, zone);

                PlayerTypes.PlayerError error = playNextTrack(zone);
                if (error == PlayerTypes.PlayerError.NO_ERROR) {
                    skipped = true;
                }
            }

            return skipped;
        }
    }

    /**
     * Rate the current track.
     *
     * @param rating {@link PandoraRating#THUMBS_UP} if liked and {@link PandoraRating#THUMBS_DOWN} if disliked
     */
    void rateCurrentTrack(PandoraRating rating) throws ApiException {
        // A pending ErrorHandler error makes the call return without rating and without an
        // exception.
        if (ErrorHandler.getInstance().getError() != null)
            return;

        synchronized (this.ratingLock) {
            try {
                PandoraTrack track = getCurrentTrack();
                if (track != null) {
                    if (PandoraRating.THUMBS_UP == rating) {
                        StationInfoApi.rateTrack(getPartner(), true, getCurrentTrack().getTrackToken());
                        track.rate(rating);
                    } else {
                        StationInfoApi.rateTrack(getPartner(), false, getCurrentTrack().getTrackToken());

                        // only updates the track rating after the StationInfoApi.rateTrack() call succeeds
                        track.rate(rating);

                        // A thumbs-down that hits the skip limit throws SKIP_LIMIT_REACHED after
                        // the rating is saved. The catch below treats that code as unhandled and
                        // rethrows it.
                        if (isSkipLimitReached()) {
                            throw new ApiException(ResultCode.SKIP_LIMIT_REACHED);
                        }

                        if (this.context != null) {
                            LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent
                                    ("com.solrovia.playfi.sdk.tidal.update_rating"));
                        }

                        // The queue is emptied before resumePlayback, so the tracks that follow
                        // come from a fresh fetch.
                        getTrackQueue().clear();
                        PlayerManager.getInstance().resumePlayback(getPlaybackDevice());
                    }
                }
            } catch (ApiException e) {
                boolean handled = true;
                ResultCode code = e.getResultCode();
                // These codes are reported and stop playback without propagating. Any other code,
                // SKIP_LIMIT_REACHED included, reaches the caller.
                switch (code) {
                    case LICENSING_RESTRICTIONS:
                    case USER_NOT_ACTIVE:
                    case DEVICE_NOT_FOUND:
                    case ERROR_DEVICE_DISABLED:
                    case CONNECTION_TIMEOUT:
                        handleError(code);
                        ErrorHandler.getInstance().reportError(code, getPlaybackDevice());
                        PlayerManager.getInstance().invokeCommand(getPlaybackDevice(), 9932677, new Object[]{});
                        break;
                    default:
                        SdkLogger.warn("temp", "some other error happened in Pandora(1).. error == " + code);
                        SdkLogger.warn(LOG_TAG, LOG_PREFIX + "some other error happened in Pandora(1).. error == " +
                                code);
                        handled = false;
                }
                if (!handled) {
                    throw e;
                }
            }
        }
    }

    /**
     * Get the rating of the current track
     *
     * @return {@link PandoraRating#THUMBS_UP}, {@link PandoraRating#THUMBS_DOWN}, or {@link PandoraRating#NEUTRAL}
     */
    public PandoraRating getRating() {
        synchronized (this.ratingLock) {
            // NEUTRAL when no track is current, for example after release.
            PandoraRating rating = PandoraRating.NEUTRAL;
            PandoraTrack track = getCurrentTrack();
            if (track != null) {
                rating = track.getRating();
            }
            return rating;
        }
    }

    /**
     * Stops the current playback for Pandora.
     */
    void stopPlayback() {
        // Stop the playback from playerManager.
        PlayerManager.getInstance().invokeCommand(getPlaybackDevice(), 9932677,
                new Object[]{});
    }

    private boolean handleConnectionError(ResultCode result, SpeakerEnums.ZoneLayout zone) {
        boolean handled = true;
        // Stops the zone given as an argument but reports against the stored playback device.
        // Returns false for any other code, and callers then rethrow.
        switch (result) {
            case CONNECTION_TIMEOUT:
            case LICENSING_RESTRICTIONS:
            case DEVICE_NOT_FOUND:
            case ERROR_DEVICE_DISABLED:
                PlayerManager.getInstance().invokeCommand(zone, 9932677,
                        new Object[]{});

                ErrorHandler.getInstance().reportError(result, getPlaybackDevice());
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Gets the Pandora categories for the account.
     *
     * @return A {@link CategoryResultSet} with the categories and their token, or null if an error is pending.
     * @see ApiException
     */
    CategoryResultSet fetchCategories() throws ApiException {
        // A pending ErrorHandler error returns null before any network call.
        if (ErrorHandler.getInstance().getError() != null) {
            return null;
        }

        CategoryResultSet results = new CategoryResultSet();
        synchronized (this.categoryLock) {
            int i = 0;
            do {
                try {
                    String token = fetchCategoryToken();
                    // Unlike fetchStations there is no needsRefresh check; only a null or changed
                    // token reloads. When the token matches, results starts empty and is filled
                    // from the cached categories and token below.
                    if ((token == null) || (!token.equalsIgnoreCase(this.categoryToken))) {
                        this.categoryToken = token;
                        results = PandoraApi.fetchCategories(getPartner());
                        this.categories = results.getCategories();
                    }

                    if (this.categories != null) {
                        // fill in the cached values if the result lacks them
                        if (results.getCategories() == null) {
                            results.setCategories(this.categories);
                        }

                        if (results.getToken() == null) {
                            results.setToken(this.categoryToken);
                        }
                    } else {
                        SdkLogger.warn(LOG_TAG, LOG_PREFIX + "mCategories was null!!!");
                    }

                    return results;    // ok and done
                } catch (ApiException e) {
                    boolean handledException = true;
                    final ResultCode code = e.getResultCode();
                    switch (code) {
                        case LICENSING_RESTRICTIONS:
                        case USER_NOT_ACTIVE:
                        case DEVICE_NOT_FOUND:
                        case ERROR_DEVICE_DISABLED:
                        case CONNECTION_TIMEOUT:
                            this.categoryToken = "";
                            handleError(e.getResultCode());
                            break;
                        default:
                            SdkLogger.warn("temp", "some other error happened in Pandora(1).. error == " + code);
                            SdkLogger.warn(LOG_TAG, LOG_PREFIX + "some other error happened in Pandora(1).. error == " + code);
                            handledException = false;
                    }

                    // Handled codes are rethrown at once. Only unknown codes are retried, for at
                    // most four attempts, after which the exception is rethrown.
                    if (!handledException) {
                        i++;
                        if (i >= 4) {
                            throw e;
                        }
                    } else {
                        throw e;
                    }
                }
            } while (i < 4);
        }
        return null;
    }


    /**
     * Reads the cache left by fetchCategories and makes no network call. The result is empty for a
     * null name, an empty cache or no match; otherwise it holds the first match, ignoring case.
     */
    StationListResult getCategoryStations(String name) {
        StationListResult slr = new StationListResult();

        if ((name != null) && (this.categories != null)) {
            for (Category2 category : Arrays.asList(this.categories)) {
                if (category.getName()
                        .equalsIgnoreCase(name)) {
                    slr.setStations(category.getStations());
                    break;
                }
            }
        }
        return slr;
    }

    /**
     * Sends an advertisement's next-track tokens to MediaSource.setup off the main thread. The
     * result is handled on the main thread, and failures retry through new task instances.
     */
    class AssociateDeviceTask extends AsyncTask<String[], Void,
            ResultCode> {
        String[] setupArgs;

        @Override
        protected ResultCode doInBackground(String[]... uri) {
            // Only the first argument array is used.
            return runSetup(uri[0]);
        }

        @Override
        protected void onPostExecute(ResultCode result) {
            onSetupResult(result);
        }

        protected ResultCode runSetup(String... args) {
            this.setupArgs = args;
            try {
                MediaSource.setup(getPartner(), this.setupArgs);
            } catch (ApiException e) {
                return e.getResultCode();
            }
            return ResultCode.SUCCESS;
        }

        protected void onSetupResult(ResultCode result) {
            super.onPostExecute(result);
            // USER_NOT_ACTIVE clears the association and is not retried. Any other failure retries
            // while PandoraManager.retryCount is below 4, so one chain runs at most five times in
            // all.
            if (result != ResultCode.SUCCESS) {
                if (result == ResultCode.USER_NOT_ACTIVE) {
                    handleError(result);
                } else {
                    if (PandoraManager.this.retryCount < 4) {
                        PandoraManager.this.retryCount++;
                        Thread addTrackTaskThread = new Thread(new Runnable() {

                            @Override
                            public void run() {
                                // A new task is made for each retry because an AsyncTask instance
                                // can be executed only once. It reuses the same arguments.
                                stationTask = new AssociateDeviceTask();
                                stationTask.execute(setupArgs);
                            }
                        });
                        addTrackTaskThread.start();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Prunes the pool about once a second, closing expired connections and those idle for more
     * than 20 seconds, until stopKeepAlive is called.
     */
    public static class KeepAliveThread extends Thread {
        private volatile boolean stopped;
        private final PoolingHttpClientConnectionManager connection;

        public KeepAliveThread(PoolingHttpClientConnectionManager connection) {
            this.connection = connection;
        }

        public void run() {
            try {
                while ((!this.stopped)) {
                    synchronized (this) {
                        // wait needs this object's monitor, and notifyAll in stopKeepAlive wakes
                        // it early so the loop sees stopped without waiting the full second.
                        wait(1000);
                        this.connection.closeExpiredConnections();
                        this.connection.closeIdleConnections(20l, TimeUnit.SECONDS);
                    }
                }
            } catch (InterruptedException ex) {
                // An interrupt ends the loop the same way as an explicit stop, including shutting
                // down the manager.
                stopKeepAlive();
            }
        }

        public void stopKeepAlive() {
            // stopped is volatile so the running thread sees the change. The connection manager is
            // shut down last, after the thread has been woken.
            this.stopped = true;
            synchronized (this) {
                notifyAll();
            }

            this.connection.shutdown();
        }
    }

}

package com.solrovia.playfi.sdk.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.amazon.identity.auth.device.AuthError;
import com.solrovia.playfi.sdk.controller.ControllerEvent;
import com.solrovia.playfi.sdk.controller.ControllerListener2;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.ErrorListener;
import com.solrovia.playfi.sdk.player.EventListener;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.player.ProgressListener;
import com.solrovia.playfi.sdk.player.ServiceLoginNotifier;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.apache.commons.net.ntp.NTPUDPClient;

class PlayFiAmazonSingleton extends ServiceLoginNotifier implements ControllerListener2, ProgressListener, ErrorListener, EventListener {

    /**
     * Guards playback navigation, track starts and logout. The methods holding it call one another
     * recursively on retries, which works because Java monitors are reentrant for the same thread.
     */
    private final Object stateLock = new Object();
    /**
     * Guards rateTrack and the thumb queries. rateTrack can call playNext while holding it, so the
     * order there is ratingLock then stateLock; no shown path takes stateLock and then ratingLock.
     */
    private final Object ratingLock = new Object();

    /**
     * Holder idiom: INSTANCE is built when SingletonHolder is first touched, which happens in
     * getInstance, and JVM class initialization makes that happen once.
     */
    private static class SingletonHolder {
        private static final PlayFiAmazonSingleton INSTANCE = new PlayFiAmazonSingleton();
    }

    /**
     * Passed to every authManager call made with a scope list, both the interactive authorize path
     * and the token refresh paths.
     */
    private static final String[] SCOPES = {"amazon_music:access", "profile"};

    /**
     * Set by ProfileListener after a successful sign-in; becomes an empty string when the profile
     * bundle is missing. playDefinition passes it to loadTrackFull, so tracks started before the
     * profile arrives go out with the earlier value.
     */
    private String email;
    /**
     * Null means signed out: playNext and playPreviousTrack return false at once while it is null.
     * Set only through storeAccessToken, and cleared by clearSession, closeHttpClient and logout.
     */
    private String accessToken;
    /**
     * Created in enter on the first call that brings a context; the authorize, refresh and logout
     * paths use it and assume enter has run.
     */
    private com.amazon.identity.auth.device.authorization.a.a_2 authManager;
    /**
     * Null until enter and again after clearSession, which is how enter knows to redo its one-time
     * setup.
     */
    private Context context;
    /**
     * Receives the outcome of the interactive flow begun by setAuthCallback, through
     * AuthorizationListener and clearAuthorization.
     */
    private AmazonAuthListener authCallback;
    /**
     * Receives the outcome of refreshToken, through AutoAccessTokenListener and
     * clearAuthorization.
     */
    private AmazonAuthListener autoTokenCallback;
    /**
     * Written by FreshTokenListener on the sign-in library's callback thread and polled by
     * waitForFreshToken on another thread; volatile makes each write visible to the polling loop.
     */
    private volatile EpisodeInfo tokenRetryState;


    //PlayFi specific
    private String nowPlayingShuffleKey;
    /**
     * The track currently handed to the player. Its TrackDefinition path, stamped by browse, is
     * the base to which chunk pointer paths are appended when loading the next, previous or
     * shuffled chunk.
     */
    private TrackInstance nowPlaying;
    /**
     * Track instances of the current chunk for track playback; set to null when radio playback
     * starts. Lists built with Arrays.asList are fixed size, while the expiry and error refetch
     * paths store ArrayLists.
     */
    private List<TrackInstance> playQueue;
    /**
     * Index into playQueue for tracks or radioTracks for radio; -1 after resetPlayback and while
     * playPrevious restarts from the first track.
     */
    private int playPosition;
    /**
     * Descriptor of the most recently browsed chunk; its next, previous, first and last pointers
     * decide whether paging is possible. browseChunk replaces it on every successful chunk browse,
     * including refetches of an expired track.
     */
    private TrackContainerChunkDescription chunkDescription;
    /**
     * AMAZON_TRACK or AMAZON_RADIO once a start succeeds. onProgress ignores other services,
     * setRepeatMode acts only for AMAZON_TRACK, and playNext and playPreviousTrack branch on it.
     */
    private PlayerTypes.MusicService audioSource;
    /**
     * Set from the chunk title and the playable's self link when radio starts, cleared when a
     * track playable starts or playback is reset.
     */
    private AmazonAccount radioStation;
    private String browsePath;
    private RepeatMode repeatMode;
    private boolean shuffleEnabled;
    /**
     * Result of the latest report sent from a report thread; several report threads may write it
     * one after another.
     */
    private PlaybackEventReport lastReport;
    /**
     * Set on a buffer underrun event and cleared by the next onProgress that sends the underrun
     * report, or by a failed playDefinition, so each underrun is reported at most once.
     */
    private boolean bufferUnderrun;
    /**
     * Last position from onProgress, in milliseconds; reports and ratings convert it to
     * microseconds by multiplying by 1000.
     */
    private long playbackPositionMs;
    /**
     * Track instances of the current radio chunk, a mutable copy replaced whenever a neighbouring
     * or refreshed radio chunk is loaded.
     */
    private ArrayList<TrackInstance> radioTracks;
    /**
     * Redirect locations followed during one chain of browse calls, used to stop cyclic redirects;
     * created in enter and cleared whenever a browse ends without a redirect.
     */
    private ArrayList<String> redirectHistory;
    /**
     * Null until a track or radio start succeeds; getZone falls back to the controller's zone
     * while it is null.
     */
    private SpeakerEnums.ZoneLayout zone;
    /**
     * Reason code recorded when a track starts and sent with the START report on PLAY_STARTED;
     * onEvent replaces values outside 0 to 16 with USER_SELECT_TRACK.
     */
    private int pendingReason;

    /**
     * Counts one-second waits in a report thread that hit a server error, at most 5, and is reset
     * to 0 afterwards; it is a field shared by all report threads.
     */
    private int reportRetryCount;

    /**
     * Consecutive start failures across next and previous retries; canRetry stops retrying at 10,
     * and a successful playDefinition resets it to 0.
     */
    private int failureCount;

    //amazon specific
    private AmazonListener sessionListener;
    /**
     * Wrapper through which every browse, token check, report, rating and endpoint lookup goes.
     */
    private final AmazonSdkWrapper amazonSdk = new AmazonSdkWrapper();
    /**
     * Used by currentTimestamp to read network time; opened in the constructor and again in enter
     * when closed, and closed by closeHttpClient.
     */
    private final NTPUDPClient ntpClient;
    private boolean ready;
    /**
     * Persistent queue of ChannelMetadata reports: each report is added before sending and removed
     * after a definite answer, and logout empties it. Created once in enter; clearSession leaves
     * it open and finalize closes it.
     */
    private ActivityTracker reportStore;

    /**
     * Default SharedPreferences, set in enter; getConfigType and saveConfig use it without a null
     * check, so enter must come first.
     */
    private SharedPreferences prefs;
    /**
     * Endpoint chosen by the last setConfig; logout writes it to preferences again when it is
     * non-null.
     */
    private AmazonAccountState.AmazonEndpointType configType;
    private String configUrl;

    /**
     * Runs on the main looper. Browse paths that fail with PLAFI-style authentication errors post
     * a message here instead of logging out inline, so logout and the session listener run on the
     * main thread and not inside the failing playback call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            super.handleMessage(inputMessage);
            // Only the presence of the key matters; its value is an empty string and is never
            // read.
            if (inputMessage != null && inputMessage.getData() != null && inputMessage.getData().containsKey("access_token_expired_error_message")) {
                try {
                    // AmazonException is unchecked (enter neither catches nor declares it), so it
                    // is caught here only to keep the handler running.
                    logout();
                } catch (AmazonException e) {
                    e.printStackTrace();
                }
                // Called whether or not logout threw; sessionListener must have been set by
                // setSessionListener before such a message arrives.
                sessionListener.onSessionExpired();
            }
        }
    };

    /**
     * Returns the instance created by SingletonHolder on the first call.
     */
    static synchronized PlayFiAmazonSingleton getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * A SocketException from ntpClient setup is printed, and construction goes on.
     */
    private PlayFiAmazonSingleton() {
        this.ntpClient = new NTPUDPClient();
        // Set before open because the default timeout is applied when the socket opens; it bounds
        // each getTime in currentTimestamp to 10 seconds per time server.
        ntpClient.setDefaultTimeout(10000);
        try {
            ntpClient.open();
        } catch (SocketException e) {
            e.printStackTrace();
        }

    }

    /**
     * Every call records an analytics entry and sends the zone command; the one-time setup below
     * runs only when no context is held and a non-null one is given, which is again the case after
     * clearSession. A null context still sends the analytics event with a null package name.
     */
    void enter(Context context) {
        AppServices.log("sdk.amazon", "PlayFiAmazonSingleton - reporting amazon entry ");
        PlayFiController.getInstance().trackAnalyticsEvent("Amazon", "entry",
            context != null ? context.getPackageName() : null,
            PlayFiController.getInstance().numberOfConnectedDevices(PlayFiController.getInstance().getZone()));
        // Hands AmazonPlayerAdapter to PlayerManager for the controller's current zone using a
        // numeric command code.
        sendZoneCommand(PlayFiController.getInstance().getZone());

        if (this.context == null && context != null) {
            this.context = context;
            // authManager needs this.context, which is assigned on the line above.
            authManager = new com.amazon.identity.auth.device.authorization.a.a_2(this.context, Bundle.EMPTY);
            // configureRegion reads this.context, so it must run after the assignment.
            configureRegion();
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            }
            // Initialized with the cache directory path; reinitSdk later calls initialize again
            // with getBaseUrl instead.
            amazonSdk.initialize(this.context.getCacheDir().getPath());

            // Paired with removeVolumeListener in clearSession; this object receives controller
            // events through ControllerListener2.
            PlayFiController.getInstance().addVolumeListener(this);

            // The SDK's refresh callback blocks in waitForFreshToken for up to about five seconds
            // while a new token is fetched.
            amazonSdk.registerRefreshAccessTokenListener(new RefreshAccessTokenListener() {
                @Override
                public void refreshAccessToken() {
                    AppServices.log("sdk.amazon", "PlayFiAmazonSingleton - AMAZON : callback received for refresh access token..lets get to work!!");
                    waitForFreshToken();
                }
            });
            // Created only once per process; clearSession does not close it, so a later enter
            // reuses the open store.
            if (reportStore == null) {
                reportStore = new ActivityTracker(this.context);
                reportStore.open();
            }
            // A fresh list on each setup run, discarding any redirect chain from an earlier
            // session.
            redirectHistory = new ArrayList<>();
        }

        // logout and clearSession close ntpClient, so a later enter reopens it even when the
        // one-time setup is skipped.
        if (!ntpClient.isOpen()) {
            try {
                ntpClient.open();
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }

        // Runs on every enter, so a changed device language is passed to amazonSdk on the next
        // entry.
        updateAcceptLanguage();
    }

    /**
     * Chooses the sign-in region from the default Locale string, compared without case. Only "ja"
     * and "ja_JP" match: Locale.JAPAN gives "ja_JP" and takes FE, while "ja_JP_JP" or "en_US" take
     * the AUTO branch.
     */
    private void configureRegion() {
        String currentLocale = Locale.getDefault().toString();
        AppServices.log("sdk.amazon", "AMAZON : country : " + currentLocale + " AuthorizationManager Region  was : " + com.amazon.identity.auth.device.api.authorization.b_2.b(context));
        if (currentLocale.equalsIgnoreCase("ja") || currentLocale.equalsIgnoreCase("ja_JP")) {
            AppServices.log("sdk.amazon", "AMAZON : setRegion : FE ");
            com.amazon.identity.auth.device.api.authorization.b_2.a(context, com.amazon.identity.auth.device.api.authorization.f.FE);
        } else {
            // In the AUTO branch, when com.amazon.identity.auth.device.h.a_2.d() reports AUTO, NA
            // is passed to its a method before AUTO is set on the context.
            if (com.amazon.identity.auth.device.h.a_2.d() == com.amazon.identity.auth.device.api.authorization.f.AUTO) {
                com.amazon.identity.auth.device.h.a_2.a(com.amazon.identity.auth.device.api.authorization.f.NA);
            }
            AppServices.log("sdk.amazon", "AMAZON : setRegion : AUTO ");
            com.amazon.identity.auth.device.api.authorization.b_2.a(context, com.amazon.identity.auth.device.api.authorization.f.AUTO);
        }
    }


    /**
     * Sends only the language code, so en_US and en_GB both send "en". enter and authorize ignore
     * the returned flag; an AmazonException from amazonSdk propagates, and only authorize catches
     * it.
     */
    private boolean updateAcceptLanguage() {
        String language = Locale.getDefault().getLanguage();
        AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  setAcceptLanguage : " + language);

        return amazonSdk.setAcceptLanguage(language);
    }

    /**
     * The zone is passed straight through; cleanupPlayback and other paths use getZone, which may
     * differ when a zone is stored.
     */
    protected void sendZoneCommand(SpeakerEnums.ZoneLayout zoneEnum) {
        PlayerManager.getInstance().invokeCommand(zoneEnum, 391748, new Object[]{AmazonPlayerAdapter.getInstance()});
    }

    @Override
    protected Context getContext() {
        return this.context;
    }

    /**
     * Sends a STOP report with SYSTEM_STOP and cleanup false, so session state is kept. It only
     * reports when the zone's player is active or prepared with Amazon track or radio media and a
     * track is playing.
     */
    void cleanupPlayback() {
        AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON cleanupPlayback called ");
        SpeakerEnums.ZoneLayout zone = getZone();

        if ((PlayerManager.getInstance().isActive(zone) || PlayerManager.getInstance().isPrepared(zone)) && (PlayerManager.getInstance().
            getMediaType(zone) == PlayerTypes.MusicService.AMAZON_TRACK || PlayerManager.getInstance().getMediaType(zone) == PlayerTypes.MusicService.AMAZON_RADIO)
            && getNowPlaying() != null) {
            reportPlaybackEvent(AmazonPlaylistRef.STOP.getValue(), AmazonTrackRef.SYSTEM_STOP.getValue(), getNowPlaying().getPlaybackEventCollector(), false, playbackPositionMs);

        } else {
            AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON playbackEventReporting Not called as NowPlayingTrack is NULL ");
        }
    }

    /**
     * reportStore is closed only here; clearSession and logout keep it open.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if (reportStore != null) {
            reportStore.close();
            reportStore = null;
        }
    }

    /**
     * Same check as cleanupPlayback, but the report is sent with cleanup true, so clearSession
     * runs on the report thread after the STOP report. When no report applies, clearSession runs
     * at once on the calling thread.
     */
    void stopPlaybackReporting() {
        SpeakerEnums.ZoneLayout zone = getZone();

        if ((PlayerManager.getInstance().isActive(zone) || PlayerManager.getInstance().isPrepared(zone)) && (PlayerManager.getInstance().getMediaType(zone) == PlayerTypes.MusicService.AMAZON_TRACK
            || PlayerManager.getInstance().getMediaType(zone) == PlayerTypes.MusicService.AMAZON_RADIO) && getNowPlaying() != null) {
            reportPlaybackEvent(AmazonPlaylistRef.STOP.getValue(), AmazonTrackRef.SYSTEM_STOP.getValue(), getNowPlaying().getPlaybackEventCollector(), true, playbackPositionMs);
        } else {
            AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON playbackEventReporting was not called ");
            clearSession();
        }
    }

    /**
     * Ends the session without signing out: the stored token in preferences is kept, but the
     * in-memory token is cleared. Clearing context makes hasStoredToken return false and makes the
     * next enter repeat its one-time setup. nowPlaying, playPosition and reportStore are kept.
     */
    private void clearSession() {
        PlayFiController.getInstance().removeVolumeListener(this);
        amazonSdk.cleanUp();
        accessToken = null;
        playQueue = null;
        // Also closes ntpClient; currentTimestamp then depends on how NTPUDPClient handles a
        // closed socket, and falls back to the device clock on IOException.
        closeHttpClient();
        chunkDescription = null;
        nowPlayingShuffleKey = null;
        radioTracks = null;
        context = null;
    }

    /**
     * Clears accessToken as well as closing the NTP socket; logout relies on this before it clears
     * the stored token.
     */
    private void closeHttpClient() {
        accessToken = null;
        if (ntpClient != null && ntpClient.isOpen()) {
            ntpClient.close();
        }
    }

    /**
     * Any failure is rethrown as an unchecked RuntimeException carrying only a fixed message, not
     * the cause.
     */
    void reinitSdk() {
        try {
            amazonSdk.initialize(getBaseUrl());
        } catch (Exception e) {
            throw new RuntimeException("Failed to Re-initialize Amazon Music SDK");
        }
    }

    /**
     * updateDeviceList passes a list of device ids joined with "-", primary device first.
     */
    boolean setMacAddress(String address) {
        AppServices.log("sdk.amazon", " AMAZON Set Mac Addr = " + address);
        return amazonSdk.setMacAddress(address);
    }

    /**
     * The token is handed to amazonSdk; isTokenValid uses the returned flag, while the sign-in
     * listeners ignore it and treat only an exception as failure.
     */
    private boolean checkAccessToken(String token) {
        AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AccessToken : [redacted]");
        return amazonSdk.setAccessToken(token);
    }

    /**
     * False when no token is held or amazonSdk throws; the token is sent to amazonSdk again on
     * every call.
     */
    boolean isTokenValid() {
        boolean isValid = false;
        if (accessToken != null) {
            try {
                isValid = checkAccessToken(accessToken);
            } catch (AmazonException ae) {
                //NoOp
            }
        }
        return isValid;
    }

    /**
     * Keeps the field and the "amazon_access_token" preference in step; null clears both, which is
     * how logout removes the saved token.
     */
    private void storeAccessToken(String token) {
        PreferenceStore pref = PreferenceStore.getInstance(context);
        if (token != null) {
            accessToken = token;
            pref.putString("amazon_access_token", token);
        } else {
            accessToken = null;
            pref.putString("amazon_access_token", null);
        }
    }

    /**
     * Reads the saved preference, not the field, so it can be true before a token is passed to
     * amazonSdk in this process. Returns false while context is null, and an empty saved token
     * counts as none.
     */
    boolean hasStoredToken() {
        if (context != null) {
            PreferenceStore pref = PreferenceStore.getInstance(context);
            String token = pref.getString("amazon_access_token", null);
            if (token != null && !TextUtils.isEmpty(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the callback before authorize starts, because AuthorizationListener reads
     * authCallback when the result arrives.
     */
    void setAuthCallback(AmazonAuthListener callback) {
        authCallback = callback;
        authorize();
    }

    /**
     * Region is set again before each request, so a locale change since enter is applied.
     */
    private void authorize() {
        try {
            configureRegion();
            // Outcome arrives asynchronously in AuthorizationListener; this method returns before
            // sign-in completes.
            authManager.a(PlayFiAmazonSingleton.SCOPES, Bundle.EMPTY, new AuthorizationListener());
            updateAcceptLanguage();
        } catch (IllegalArgumentException e) {
            // The callback then receives onError with a null AuthError.
            clearAuthorization(null, authCallback);
            AppServices.logError("sdk.amazon", "Unable to Use Amazon Authorization Manager. APIKey is incorrect or does not exist.", e);
        } catch (AmazonException amazonException) {
            AppServices.logInfo("sdk.amazon", "Unable to set Accept Language.");
        }
    }

    /**
     * The result reaches autoTokenCallback through AutoAccessTokenListener, which also stores the
     * token on success.
     */
    void refreshToken(AmazonAuthListener callback) {
        autoTokenCallback = callback;
        authManager.a(PlayFiAmazonSingleton.SCOPES, new AutoAccessTokenListener());
    }

    /**
     * FreshTokenListener reports the outcome only by writing tokenRetryState, which
     * waitForFreshToken polls.
     */
    private void fetchFreshToken() {
        authManager.a(SCOPES, new FreshTokenListener());
    }


    String getEmail() {
        return email;
    }

    /**
     * Holds stateLock so no next, previous or start runs during sign-out. The STOP report is
     * queued while nowPlaying is still set; authorization is cleared asynchronously, then queued
     * reports are dropped, playback is stopped, and the saved token cleared.
     */
    void logout() {
        synchronized (stateLock) {

            // Must run before the state below is cleared, because it reads nowPlaying and the
            // zone's player state.
            cleanupPlayback();
            // Clears the in-memory token and closes the NTP socket; the report thread started
            // above may still be asking for a timestamp.
            closeHttpClient();

            authManager.a(new com.amazon.identity.auth.device.e.a_2() {
                @Override
                public void a(AuthError authError) {
                    AppServices.logError("sdk.amazon", "AMAZON : logout : Error clearing authorization state.", authError);
                }

                @Override
                public void a(Bundle bundle) {
                    AppServices.logInfo("sdk.amazon", "AMAZON : logout : SUCCESS clearing authorization state." + bundle);
                }
            });

            AppServices.logInfo("sdk.amazon", "AMAZON : logout AmazonGeneralErrorManagerSingleton : resetGeneralError");
            AmazonManager.getInstance().resetGeneralError();
            // Reports not yet sent are discarded, so nothing from the old account is resent after
            // a new sign-in.
            List<ChannelMetadata> itemList = reportStore.getAll();
            for (ChannelMetadata metadata : itemList) {

                reportStore.remove(metadata);
            }

            SpeakerEnums.ZoneLayout zone = getZone();
            // Numeric stop command for the zone, the same one the navigation paths send at the end
            // of a queue.
            PlayerManager.getInstance().invokeCommand(zone, 9932692, new Object[]{});
            storeAccessToken(null);

            // Writes the endpoint chosen through setConfig back to preferences; nothing is written
            // if setConfig was never called.
            if (configType != null) {
                saveConfig(configType, configUrl);
            }
            amazonSdk.logout();
        }
    }

    /**
     * Posts the error path to amazonSdk, prefixed with the current track's path and event
     * collector. With path "a/", collector "c/" and argument "x", the posted path is "a/c/x";
     * without a current track only "x" is posted.
     */
    void updatePlaybackPath(String path) {
        TrackInstance nowPlaying = getNowPlaying();
        String fullPath = path;
        if (nowPlaying != null) {
            fullPath = nowPlaying.getTrackDefinition().getPath() + nowPlaying.getPlaybackEventCollector() + path;
        }
        amazonSdk.postError(fullPath);
    }

    /**
     * Browses pathStr, following redirects by appending each redirect location to the original
     * path and browsing again. Without a redirect it handles server errors and then stamps every
     * returned track and item with the full path and title, so later paging and expired-track
     * refetches can rebuild paths from the TrackDefinition alone. isShuffleChunkAdded is passed
     * along on redirects.
     */
    BrowseSuperSet browse(String pathStr, String titleStr, boolean isShuffleChunkAdded, String nextTrackPath) {
        boolean isRedirectionRepeated = false;
        AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  browse() called with: pathStr = [" + pathStr + "], titleStr = [" + titleStr + "], isShuffleChunkAdded = [" + isShuffleChunkAdded + "], nextTrackPath = [" + nextTrackPath + "]");
        BrowseSuperSet superSet = amazonSdk.browse(pathStr, titleStr, nextTrackPath);
        // A response carrying redirection details is a redirect whatever else it holds; the
        // redirect branch never reaches the error and stamping code.
        if (superSet != null && superSet.getRedirectionDetails() != null) {
            AppServices.log("sdk.amazon", "PlayFiAmazonSingleton - AMAZON browse failed with redirection response code = " + superSet.getRedirectionDetails().getResponseCode() + "  Location = " + superSet.getRedirectionDetails().getRedirectionLocation());
            // The location is appended to the original pathStr, not replaced: "lib/" with location
            // "x" is browsed again as "lib/x".
            String redirectedPath = pathStr + superSet.getRedirectionDetails().getRedirectionLocation();
            if (superSet.getRedirectionDetails().getRedirectionLocation() != null) {
                // a location that was already visited means the redirection is cyclic
                for (String visitedLocation : redirectHistory) {
                    // A repeated location returns the redirect response as is, with its
                    // redirection details still set and no paths stamped.
                    if (visitedLocation != null && visitedLocation.equals(superSet.getRedirectionDetails().getRedirectionLocation())) {
                        isRedirectionRepeated = true;
                        break;
                    }
                }
                if (isRedirectionRepeated) {
                    AppServices.log("sdk.amazon", "PlayFiAmazonSingleton - AMAZON Redirected URI already exits,,, break the cyclic redirection and return");
                    redirectHistory.clear();
                    return superSet;
                }
                // Recording the location before recursing bounds the recursion by the number of
                // distinct locations in one chain.
                redirectHistory.add(superSet.getRedirectionDetails().getRedirectionLocation());
            } else {
                redirectHistory.clear();
            }
            // The recursive call's result, stamped with the redirected path, becomes this call's
            // result.
            superSet = browse(redirectedPath, titleStr, isShuffleChunkAdded, nextTrackPath);
        } else {
            // Any non-redirect response ends the chain, so the next browse starts with an empty
            // history.
            redirectHistory.clear();
            if (superSet != null && superSet.getServerError() != null) {
                AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON  browse() FAILED ERROR CODE = " + superSet.getServerError().getErrorCode() + "ERROR MESSAGE =" + superSet.getServerError().getErrorString());
                // The SDK cache is cleared on every server error before the error is passed on.
                amazonSdk.clearCache();
                Error serverError = superSet.getServerError();
                // An empty pathStr means the top-level browse failed; that error is marked so
                // AmazonManager treats it as needing a logout.
                if (TextUtils.isEmpty(pathStr)) {
                    serverError.setShouldLogout();
                }
                AmazonManager.getInstance().handleError(serverError, getZone());
            }
            // When the response reports a changed base URL, nothing is stamped and the response is
            // returned as received.
            if (superSet != null && !superSet.getIsBaseUrlChanged()) {
                // browseChunk and the play paths pass an empty nextTrackPath, so fullPath equals
                // pathStr there: "lib/x" plus "" gives "lib/x".
                String fullPath = pathStr + nextTrackPath;
                if (superSet != null && superSet.getTrackChunkDesc() != null && superSet.getTrackChunkDesc().getTrackInstances() != null && superSet.getTrackChunkDesc().getTrackInstances().getInstanceList() != null) {
                    AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON setPATH = " + fullPath);
                    for (TrackInstance instance : superSet.getTrackChunkDesc().getTrackInstances().getInstanceList()) {
                        if (instance.getTrackDefinition() != null) {
                            // The stamped path becomes nowPlaying's path after a start, and the
                            // label is the title used when the same chunk is refetched.
                            instance.getTrackDefinition().setPath(fullPath);
                            instance.getTrackDefinition().setLabel(titleStr);
                        }
                    }
                }
                if (superSet != null && superSet.getNodeDescription() != null) {
                    if (superSet.getNodeDescription().getSelfSummary() != null) {
                        // Summary, its playable, each item's playable and each navigation node get
                        // the same browse path, so a Playable taken from any of them browses
                        // relative to this node.
                        superSet.getNodeDescription().getSelfSummary().setBrowsePath(fullPath);
                        if (superSet.getNodeDescription().getSelfSummary().getPlayable() != null) {
                            superSet.getNodeDescription().getSelfSummary().getPlayable().setBrowsePath(fullPath);
                        }
                    }
                    if (superSet.getNodeDescription().getItems() != null && superSet.getNodeDescription().getItems().getItemsList() != null) {
                        for (ItemDescription description : superSet.getNodeDescription().getItems().getItemsList()) {
                            if (description.getPlayable() != null) {
                                description.getPlayable().setBrowsePath(fullPath);
                                if (description.getPlayable().getTrackDefinition() != null) {
                                    description.getPlayable().getTrackDefinition().setPath(fullPath);
                                    description.getPlayable().getTrackDefinition().setLabel(titleStr);
                                }
                            }
                            if (description.getNavigationNodeSummary() != null) {
                                description.getNavigationNodeSummary().setBrowsePath(fullPath);
                                if (description.getNavigationNodeSummary().getPlayable() != null) {
                                    description.getNavigationNodeSummary().getPlayable().setBrowsePath(fullPath);
                                    if (description.getNavigationNodeSummary().getPlayable().getTrackDefinition() != null) {
                                        description.getNavigationNodeSummary().getPlayable().getTrackDefinition().setPath(fullPath);
                                        description.getNavigationNodeSummary().getPlayable().getTrackDefinition().setLabel(titleStr);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return superSet;
    }

    /**
     * Blocks the calling thread until FreshTokenListener writes a result or 50 polls of 100 ms,
     * about five seconds, pass. The state is set to the waiting value before the request, so an
     * earlier result cannot end the wait early. The method returns the same way on success,
     * failure or timeout.
     */
    private void waitForFreshToken() {
        AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON Its seems access token is expired... making call for getToken()");
        tokenRetryState = EpisodeInfo.RETRY_FOR_FRESH_TOKEN_ENUM;
        fetchFreshToken();
        int retryCount = 0;
        do {
            try {
                Thread.sleep(100L);
                AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON waiting for getToken() to return ...retryCounter = " + retryCount);
                // Counted only after an uninterrupted sleep, so an interrupted sleep does not use
                // up one of the 50 polls.
                retryCount++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (tokenRetryState == EpisodeInfo.RETRY_FOR_FRESH_TOKEN_ENUM && retryCount < 50);
    }

    /**
     * True only when shuffle is enabled and either no track is playing or the current track has a
     * shuffle-toggled pointer. With shuffle enabled and a current track lacking that pointer it
     * returns false, so toggleShuffle would try to enable shuffle again.
     */
    boolean canShuffle() {
        if ((nowPlaying == null || nowPlaying.getShuffleToggledTrackPointer() != null) && shuffleEnabled) {
            return true;
        } else {
            return false;
        }

    }

    private void setShuffle(boolean enabled) {
        // Shuffle and repeat-one are not kept together: enabling shuffle moves repeat-one to
        // repeat-all, which setRepeatMode applies only for track playback.
        if (enabled && getRepeatMode() == RepeatMode.REPEAT_ONE) {
            this.setRepeatMode(RepeatMode.REPEAT_ALL);
        }

        this.shuffleEnabled = enabled;
        // PlayerManager is always told about AMAZON_TRACK, also during radio playback.
        PlayerManager.getInstance().setShuffleMode(PlayerTypes.MusicService.AMAZON_TRACK, shuffleEnabled);
    }

    RepeatMode getRepeatMode() {
        // A never-set repeat mode reads as REPEAT_OFF.
        return repeatMode != null ? repeatMode : RepeatMode.REPEAT_OFF;
    }

    private synchronized void setRepeatMode(RepeatMode repeatMode) {
        // Ignored unless the current source is AMAZON_TRACK, so calls made for radio or before any
        // track started leave repeatMode unchanged.
        if (this.audioSource == PlayerTypes.MusicService.AMAZON_TRACK) {
            this.repeatMode = repeatMode;
            // The stored zone is checked here while getZone is used for the command; the dispatch
            // only happens when that zone's player is active or prepared.
            if (PlayerManager.getInstance().isActive(zone) || PlayerManager.getInstance().isPrepared(zone))
                PlayerManager.getInstance().dispatchCommand(391807, new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", getZone()});
            PlayerManager.getInstance().setRepeatMode(PlayerTypes.MusicService.AMAZON_TRACK, this.repeatMode);
        }
    }

    /**
     * The new state is the inverse of canShuffle; refreshShuffleQueue may revert it when the
     * shuffled chunk cannot be loaded.
     */
    synchronized void toggleShuffle() {
        boolean bToggleShuffle = !canShuffle();
        setShuffle(bToggleShuffle);
        refreshShuffleQueue(bToggleShuffle);
    }

    /**
     * Cycles OFF to ALL to ONE and back to OFF. Entering ONE also turns shuffle off when it is on,
     * matching setShuffle's rule in the other direction. For radio setRepeatMode does nothing, so
     * the mode stays put.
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
                if (canShuffle()) {
                    toggleShuffle();
                }
                break;
        }
    }

    /**
     * Any URL containing ".m3u8", such as "x.m3u8?sig=1", is HLS; null or anything else is
     * UNKNOWN.
     */
    PlaybackConstants.StreamFormat getStreamType(String url) {
        PlaybackConstants.StreamFormat playbackStreamType = PlaybackConstants.StreamFormat.UNKNOWN;
        if (url != null && url.contains(".m3u8")) {
            playbackStreamType = PlaybackConstants.StreamFormat.HLS;
        }
        return playbackStreamType;
    }

    /**
     * For tracks with shouldCauseStop, restarts the queue from the chunk's first track pointer
     * through loadNextTracks; otherwise steps back through playPreviousTrack, always with
     * shouldCauseStop true. For radio it reloads the zone's current session item through
     * PlayerManager.
     */
    boolean playPrevious(PlayerTypes.MusicService audioSourceEnum, SpeakerEnums.ZoneLayout zoneEnum, boolean shouldCauseStop) {
        boolean successfullyPlayedPrevious = false;
        if (audioSourceEnum == PlayerTypes.MusicService.AMAZON_TRACK && getPlayQueue() != null) {
            if (shouldCauseStop) {
                // Set before loading; if loadNextTracks fails or throws, the position stays -1.
                setPlayPosition(-1);
                PlayerTypes.PlayerError responseEnum = PlayerTypes.PlayerError.INVALID_URL;
                try {
                    responseEnum = loadNextTracks();
                } catch (AmazonException amazonException) {
                    amazonException.printStackTrace();
                }
                // An AmazonException leaves the INVALID_URL default, so the method returns false.
                successfullyPlayedPrevious = responseEnum == PlayerTypes.PlayerError.NO_ERROR;
            } else {
                successfullyPlayedPrevious = playPreviousTrack(true, zoneEnum);
            }
        } else if (audioSourceEnum == PlayerTypes.MusicService.AMAZON_RADIO && getRadioStation() != null) {
            PlayerManager playerManager = PlayerManager.getInstance();
            MediaItem item = playerManager.getSession(zoneEnum);
            if (item != null) {
                PlayerTypes.PlayerError error = playerManager.loadTrack(item.getSongURI(), item.getSongName(), item.getArtistName(), item.getAlbumName(), item.getAlbumArtURI(),
                    audioSourceEnum, zoneEnum);
                // Radio has no previous track here: the current session's URI and metadata are
                // loaded again.
                successfullyPlayedPrevious = error == PlayerTypes.PlayerError.NO_ERROR;
            }
        }
        return successfullyPlayedPrevious;
    }

    private void resetFailures() {
        failureCount = 0;
    }

    private void incrementFailures() {
        failureCount++;
    }

    /**
     * Allows a retry while fewer than 10 failures are counted: 9 returns true, 10 returns false
     * and resets playback for the zone. canRetry never resets the counter; only a successful start
     * does.
     */
    private boolean canRetry(SpeakerEnums.ZoneLayout zoneEnum) {
        boolean retry = false;
        if (failureCount < 10) {
            retry = true;
        } else {
            registerErrorListener(false, zoneEnum);
        }
        return retry;
    }


    /**
     * For tracks, shouldCauseStop steps one index back, and false replays the current index. When
     * the index drops below 0 the previous chunk is loaded; if none can be loaded the method
     * returns false. Radio steps back through prevTrackInstance or replays nowPlaying at the same
     * position; any exception there yields false.
     */
    boolean playPreviousTrack(boolean shouldCauseStop, SpeakerEnums.ZoneLayout zoneEnum) {
        boolean successfullyPlayedPrevious = false;
        synchronized (stateLock) {
            // Without a token nothing is attempted and false is returned.
            if (accessToken != null) {
                if (audioSource == PlayerTypes.MusicService.AMAZON_TRACK) {
                    int positionInPlayQueue = getPlayPosition();
                    if (shouldCauseStop) {
                        positionInPlayQueue--;
                    }
                    // loadPrevPage replaces playQueue and sets the position from the previous
                    // chunk's pointer, e.g. -1 in a 20-track chunk gives 19.
                    if (positionInPlayQueue < 0) {
                        AtomicInteger newPos = new AtomicInteger();
                        if (loadPrevPage(newPos)) {
                            positionInPlayQueue = newPos.get();
                        } else {
                            return successfullyPlayedPrevious;
                        }
                    }
                    successfullyPlayedPrevious = playPreviousAt(positionInPlayQueue, getPlayQueue().get(positionInPlayQueue), zoneEnum);
                } else {
                    try {
                        AtomicInteger newPos = new AtomicInteger(getPlayPosition());
                        TrackInstance repeatTrackInstance;
                        if (shouldCauseStop) {
                            try {
                                repeatTrackInstance = prevTrackInstance(newPos);
                            } catch (AmazonException amazonException) {
                                amazonException.printStackTrace();
                                return successfullyPlayedPrevious;
                            }
                        } else {
                            repeatTrackInstance = getNowPlaying();
                        }
                        if (repeatTrackInstance != null) {
                            // newPos still holds the current position when shouldCauseStop is
                            // false, so the same track is replayed at the same index.
                            successfullyPlayedPrevious = (playPreviousAt(newPos.get(), repeatTrackInstance, zoneEnum));
                        }
                    } catch (Exception e) {
                        return successfullyPlayedPrevious;
                    }
                }
            }
            return successfullyPlayedPrevious;
        }
    }

    /**
     * Starts one previous-direction candidate. A track whose known duration is under 10 seconds
     * counts as a failure: integer division makes 9999 ms read as 9 and 10000 ms as 10. Failures
     * either stop the zone at the queue start or retry one step further back through
     * playPreviousTrack. Exceptions are swallowed and give false.
     */
    private boolean playPreviousAt(int position, TrackInstance repeatTrackInstance, SpeakerEnums.ZoneLayout zoneEnum) {
        boolean successfullyPlayedPrevious = false;
        // Set before trying, so a retry through playPreviousTrack steps back from this index.
        setPlayPosition(position);
        // A null TrackDefinition passes this test; playDefinition then returns INVALID_URL and the
        // failure path runs.
        if ((repeatTrackInstance != null) && ((repeatTrackInstance.getTrackDefinition() == null) || ((repeatTrackInstance.getTrackDefinition().getDuration() / 1000) >= 10))) {
            try {
                TrackDefinition trackDefinition = repeatTrackInstance.getTrackDefinition();
                if (isTrackExpired(trackDefinition)) {
                    // The chunk is refetched from the target track's path and label, and the same
                    // index is taken from the new list. This expects the refetched chunk to keep the
                    // old order and length.
                    BrowseSuperSet superSet = browseChunk(trackDefinition.getPath(), trackDefinition.getLabel(), false);
                    // The refreshed chunk replaces playQueue only when it has an instance list;
                    // otherwise the expired definition is played as it is.
                    if (!(superSet == null) && !(superSet.getTrackChunkDesc() == null) && !(superSet.getTrackChunkDesc().getTrackInstances() == null) && !(superSet.getTrackChunkDesc().getTrackInstances().getInstanceList() == null)) {
                        List<TrackInstance> fetchedTrackInstances = new ArrayList<>(Arrays.asList(superSet.getTrackChunkDesc().getTrackInstances().getInstanceList()));
                        setPlayQueue(fetchedTrackInstances);
                        repeatTrackInstance = fetchedTrackInstances.get(position);
                        trackDefinition = repeatTrackInstance.getTrackDefinition();
                    }
                }
                TrackInstance nowPlaying = getNowPlaying();
                if (nowPlaying != null) {
                    // The outgoing track is reported as stopped by a backward skip before the new
                    // track is loaded.
                    reportPlaybackEvent(AmazonPlaylistRef.STOP.getValue(), AmazonTrackRef.USER_ADVANCE_BACKWARD_STOP.getValue(),
                        nowPlaying.getPlaybackEventCollector(), false, playbackPositionMs);
                } else {
                    AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON playbackEventReporting Not called as NowPlayingTrack is NULL ");
                }
                // For track playback radioStation is null, so station id and name go to the player
                // as null.
                PlayerTypes.PlayerError repeatResponseType = playDefinition(trackDefinition, getStationId(), getStationName(), audioSource, zoneEnum);
                if (repeatResponseType == PlayerTypes.PlayerError.NO_ERROR) {
                    setNowPlaying(repeatTrackInstance);
                    // Recorded now and sent with the START report when PlayerManager signals
                    // PLAY_STARTED.
                    setReason(AmazonTrackRef.USER_ADVANCE_BACKWARD.getValue());
                    successfullyPlayedPrevious = true;
                } else {
                    incrementFailures();
                    // At index 0 without repeat-all there is nothing further back, so the zone is
                    // stopped instead of retrying.
                    if (position == 0 && getRepeatMode() != RepeatMode.REPEAT_ALL) {
                        PlayerManager.getInstance().invokeCommand(zoneEnum, 9932692, new Object[]{});
                    } else if (canRetry(zoneEnum)) {
                        successfullyPlayedPrevious = playPreviousTrack(true, zoneEnum);
                    }
                }
            } catch (Exception e) {
                //NoOp
            }
        } else {
            incrementFailures();
            // Unlike the failed-play branch, this also requires that no previous chunk exists
            // before stopping the zone.
            if (position == 0 && !hasPrevTrack() && getRepeatMode() != RepeatMode.REPEAT_ALL) {
                PlayerManager.getInstance().invokeCommand(zoneEnum, 9932692, new Object[]{});
            } else {
                setPlayPosition(position);
                if (canRetry(zoneEnum)) {
                    successfullyPlayedPrevious = playPreviousTrack(true, zoneEnum);
                }
            }
        }
        return successfullyPlayedPrevious;
    }

    /**
     * repeat marks a user skip and is passed on as bIsUserAction. With REPEAT_ONE and repeat false
     * the current index is played again; otherwise the index advances. Past the end the next chunk
     * is loaded, or the first chunk under REPEAT_ALL. Queue of 5 at position 4: 5 is out of range,
     * so loadNextPage runs.
     */
    boolean playNext(PlayerTypes.MusicService audioSourceEnum, boolean repeat, SpeakerEnums.ZoneLayout zoneEnum) {
        synchronized (stateLock) {
            if (accessToken == null) {
                return false;
            }

            if (audioSourceEnum == PlayerTypes.MusicService.AMAZON_TRACK) {
                try {
                    if (getRepeatMode() == RepeatMode.REPEAT_ONE) {
                        int position = getPlayPosition();
                        if (repeat) {
                            position++;
                            if (position >= getPlayQueue().size()) {
                                AtomicInteger newPos = new AtomicInteger();
                                if (loadNextPage(newPos)) {
                                    position = newPos.get();
                                } else {
                                    return false;
                                }
                            }
                        }
                        // With REPEAT_ONE and repeat false, position is unchanged, so the finished
                        // track starts again.
                        return playTrackEntry(audioSourceEnum, position, getPlayQueue().get(position), repeat, zoneEnum);
                    } else {
                        int position = getPlayPosition() + 1;
                        if (position >= getPlayQueue().size()) {
                            AtomicInteger newPos = new AtomicInteger();
                            if (loadNextPage(newPos)) {
                                position = newPos.get();
                            } else {
                                return false;
                            }
                        }
                        return playTrackEntry(audioSourceEnum, position, getPlayQueue().get(position), repeat, zoneEnum);
                    }
                } catch (AmazonException amazonException) {
                    // A timeout stops the zone and reports lost connectivity instead of retrying,
                    // then falls through to return false.
                    if (amazonException.getErrorEnum() != AmazonErrorCode.OPERATION_TIMED_OUT) {
                        incrementFailures();
                        // Retries with repeat true, so under REPEAT_ONE the retry moves to the
                        // next track instead of the failing one.
                        return canRetry(zoneEnum) && playNext(audioSourceEnum, true, zoneEnum);
                    } else {
                        PlayerManager.getInstance().invokeCommand(zoneEnum, 9932692, new Object[]{});
                        PlayFiController.getInstance().reportNoInternet();
                    }
                }

            } else {
                try {
                    AtomicInteger pos = new AtomicInteger(getPlayPosition());
                    TrackInstance instance;
                    try {
                        instance = nextTrackInstance(pos);
                    } catch (AmazonException amazonException) {
                        amazonException.printStackTrace();
                        // A failed radio chunk load resets playback for the zone.
                        registerErrorListener(false, zoneEnum);
                        return false;
                    }
                    if (instance != null) {
                        return playTrackEntry(audioSourceEnum, pos.get(), instance, repeat, zoneEnum);
                    } else {
                        incrementFailures();
                        // Retries as an automatic advance when nextTrackInstance returned null.
                        return canRetry(zoneEnum) && playNext(audioSourceEnum, false, zoneEnum);
                    }
                } catch (Exception e) {
                    // Any other exception in the radio branch, such as an index past the end of
                    // radioTracks, gives false.
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Starts one forward candidate. For tracks the position is stored first so retries advance
     * from it; short tracks and failed loads retry through playNext until canRetry refuses. For
     * radio the position and nowPlaying change only after a successful start.
     */
    private boolean playTrackEntry(PlayerTypes.MusicService audioSourceEnum, int position,
                                   TrackInstance instance, boolean bIsUserAction, SpeakerEnums.ZoneLayout zoneEnum) {

        boolean bCanDo;
        if (audioSourceEnum == PlayerTypes.MusicService.AMAZON_TRACK) {

            setPlayPosition(position);

            // Same 10-second rule as playPreviousAt: a duration of 9999 ms reads as 9 and is
            // skipped, 10000 ms reads as 10 and plays.
            if ((instance == null) || ((instance.getTrackDefinition() != null) && ((instance.getTrackDefinition().getDuration() / 1000) < 10))) {
                incrementFailures();
                // On the last queue index with no next chunk and no repeat-all there is nothing
                // left, so the zone is stopped and false returned.
                if (position == playQueue.size() - 1 && (!hasNextTrack() && getRepeatMode() != RepeatMode.REPEAT_ALL)) {
                    PlayerManager.getInstance().invokeCommand(zoneEnum, 9932692, new Object[]{});

                    bCanDo = false;
                } else {
                    bCanDo = canRetry(zoneEnum) && playNext(audioSourceEnum, bIsUserAction, zoneEnum);
                }

            } else {
                TrackDefinition trackDefinition = instance.getTrackDefinition();
                // Same refetch as playPreviousAt: the refreshed chunk is read at the same index,
                // which assumes it keeps the old order and length.
                if (isTrackExpired(trackDefinition)) {
                    BrowseSuperSet superSet = browseChunk(trackDefinition.getPath(), trackDefinition.getLabel(), false);
                    if (!(superSet == null) && !(superSet.getTrackChunkDesc() == null) && !(superSet.getTrackChunkDesc().getTrackInstances() == null) && !(superSet.getTrackChunkDesc().getTrackInstances().getInstanceList() == null)) {
                        List<TrackInstance> fetchedTrackInstances = new ArrayList<>(Arrays.asList(superSet.getTrackChunkDesc().getTrackInstances().getInstanceList()));
                        setPlayQueue(fetchedTrackInstances);
                        instance = fetchedTrackInstances.get(position);
                        trackDefinition = instance.getTrackDefinition();
                    }
                }
                TrackInstance nowPlaying = getNowPlaying();
                if (nowPlaying != null) {
                    // A user skip reports USER_ADVANCE_STOP for the outgoing track; an automatic
                    // advance reports FINISH.
                    reportPlaybackEvent(AmazonPlaylistRef.STOP.getValue(), bIsUserAction ? AmazonTrackRef.USER_ADVANCE_STOP.getValue() : AmazonTrackRef.FINISH.getValue(),
                        nowPlaying.getPlaybackEventCollector(), false, playbackPositionMs);
                }

                // The two-argument form sends null station id and name, as track playback has
                // none.
                PlayerTypes.PlayerError playerError = playDefinition(trackDefinition, audioSource, zoneEnum);
                if (playerError == PlayerTypes.PlayerError.NO_ERROR) {
                    setNowPlaying(instance);
                    // The reason sent later on PLAY_STARTED follows the same user or automatic
                    // distinction.
                    setReason(bIsUserAction ? AmazonTrackRef.USER_ADVANCE.getValue() : AmazonTrackRef.AUTO_ADVANCE.getValue());
                    bCanDo = true;
                } else {
                    incrementFailures();
                    bCanDo = canRetry(zoneEnum) && playNext(audioSourceEnum, bIsUserAction, zoneEnum);
                }
            }
        } else { // radio playback
            // instance is non-null here because playNext calls this for radio only after checking
            // it.
            TrackDefinition trackDefinition = instance.getTrackDefinition();
            if (trackDefinition != null) {
                try {
                    TrackInstance nowPlaying = getNowPlaying();
                    if (nowPlaying != null) {
                        reportPlaybackEvent(AmazonPlaylistRef.STOP.getValue(), bIsUserAction ? AmazonTrackRef.USER_ADVANCE_STOP.getValue() : AmazonTrackRef.FINISH.getValue(),
                            nowPlaying.getPlaybackEventCollector(), false, playbackPositionMs);
                    }

                    // Radio passes the station title as id and the self link as name, as returned
                    // by getStationId and getStationName.
                    PlayerTypes.PlayerError repeatType = playDefinition(trackDefinition, getStationId(), getStationName(), audioSource, zoneEnum);
                    if (repeatType == PlayerTypes.PlayerError.NO_ERROR) {
                        setNowPlaying(instance);
                        setPlayPosition(position);
                        setReason(bIsUserAction ? AmazonTrackRef.USER_ADVANCE.getValue() : AmazonTrackRef.AUTO_ADVANCE.getValue());
                        return true;
                    } else {
                        incrementFailures();
                        // A failed radio load retries with the same user-action flag.
                        return canRetry(zoneEnum) && playNext(audioSourceEnum, bIsUserAction, zoneEnum);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            bCanDo = false;
        }
        return bCanDo;
    }

    /**
     * Restarts track playback from the current chunk's first track pointer, skipping forward over
     * tracks without an audio URI or of 10 seconds or less. It needs a non-empty playQueue and a
     * first pointer; otherwise, or when auth is required, it returns INVALID_URL. Other
     * AmazonExceptions are rethrown.
     */
    PlayerTypes.PlayerError loadNextTracks() throws AmazonException {
        if ((playQueue != null && playQueue.size() > 0) && hasFirstTrack()) {
            BrowseSuperSet superSet;
            AtomicReference<String> naturalPathTitleHolder;
            TrackPointer nextTrackPointer = chunkDescription.getFirstTrackPointer();

            String nextPath = nextTrackPointer.getChunk();
            naturalPathTitleHolder = new AtomicReference<>();
            // A chunk value "p#T" browses "p" with title "T"; an empty chunk part browses
            // nowPlaying's own path.
            nextPath = splitChunkPath(nextPath, naturalPathTitleHolder);
            String finalNextPath;
            if (TextUtils.isEmpty(nextPath)) {
                finalNextPath = nowPlaying.getTrackDefinition().getPath();
            } else {
                finalNextPath = nowPlaying.getTrackDefinition().getPath() + nextPath;
            }
            String title = naturalPathTitleHolder.get();
            AppServices.log("sdk.amazon", "AMAZON============PlayFiAmazonSingleton - In getNextTracksAndUpdatePlayQueue(), NEXT Path == " + finalNextPath);
            PlayerTypes.PlayerError error;
            try {
                SpeakerEnums.ZoneLayout currentZone = getZone();
                superSet = browseChunk(finalNextPath, title, true);
                // A server error is handed to AmazonManager and reported as ERROR_IN_CHECKTYPE; no
                // exception is thrown for it.
                if (superSet.getServerError() != null) {
                    AmazonManager.getInstance().handleError(superSet.getServerError(), currentZone);
                    return PlayerTypes.PlayerError.ERROR_IN_CHECKTYPE;
                } else if (superSet.getTrackChunkDesc() == null || superSet.getTrackChunkDesc().getTrackInstances() == null) {
                    AmazonException exception = new AmazonException();
                    exception.setErrorEnum(AmazonErrorCode.PLAYFI_AMAZON_BROWSE_REQUEST_FAILED);
                    throw exception;
                }

                List<TrackInstance> trackInstances = Arrays.asList(superSet.getTrackChunkDesc().getTrackInstances().getInstanceList());

                int exactPosition = nextTrackPointer.getIndexWithinChunk();
                if (exactPosition < 0) {
                    // A negative pointer index counts from the end: -1 in a 20-track chunk gives
                    // 19.
                    exactPosition = trackInstances.size() + exactPosition;
                }

                TrackInstance repeatTrackInstance;
                TrackDefinition trackDefinition;
                String url;
                do {
                    repeatTrackInstance = trackInstances.get(exactPosition);
                    trackDefinition = repeatTrackInstance.getTrackDefinition();
                    url = trackDefinition.getAudioUri();
                    // The limit here is 10 seconds or less, so 10500 ms (10 after integer
                    // division) is skipped, while the navigation paths play it. Reaching the chunk
                    // end while skipping returns INVALID_URL.
                    if ((url == null) || ((trackDefinition.getDuration() / 1000) <= 10)) {
                        exactPosition++;
                        if (exactPosition >= trackInstances.size()) {
                            return PlayerTypes.PlayerError.INVALID_URL;
                        }
                    } else {
                        break;
                    }
                } while (true);

                AppServices.log("sdk.amazon", "PlayFiAmazonSingleton - AMAZON NowPlaying after getTrackPlaybackDetails : Track TAG = " + trackDefinition.getTrackTag() + " Title = " + trackDefinition.getTitle() + " Url = " + url + " and ArtistName = " + trackDefinition.getArtistName() + "Album Name = " + trackDefinition.getAlbumName() + " AudioContentType = " + trackDefinition.getAudioContentType());

                // Listeners are attached before the load so the new track's first error, event and
                // progress callbacks reach this object.
                registerErrorListener(true, currentZone);
                registerEventListener(currentZone);
                registerProgressListener(currentZone);

                TrackInstance nowPlaying = getNowPlaying();
                if ((PlayerManager.getInstance().isActive(currentZone) || PlayerManager.getInstance().isPrepared(currentZone)) && (PlayerManager.getInstance().getMediaType(currentZone) == PlayerTypes.MusicService.AMAZON_TRACK ||
                    PlayerManager.getInstance().getMediaType(currentZone) == PlayerTypes.MusicService.AMAZON_RADIO) && nowPlaying != null) {
                    // The outgoing track is reported as stopped by the user before the restart.
                    reportPlaybackEvent(AmazonPlaylistRef.STOP.getValue(), AmazonTrackRef.USER_STOP.getValue(), nowPlaying.getPlaybackEventCollector(), false, playbackPositionMs);

                } else {
                    AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON playbackEventReporting Not called as NowPlayingTrack is NULL ");
                }
                error = playDefinition(trackDefinition, PlayerTypes.MusicService.AMAZON_TRACK, currentZone);
                if (error == PlayerTypes.PlayerError.NO_ERROR) {
                    audioSource = PlayerTypes.MusicService.AMAZON_TRACK;
                    AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -   AMAZON NowPlaying :  POSITION set to = " + exactPosition);

                    // Queue, position, nowPlaying and chunk are recorded only after PlayerManager
                    // accepted the track, so a failed load leaves the old state.
                    resetFailures();
                    setPlayPosition(exactPosition);
                    setPlayQueue(trackInstances);
                    setNowPlaying(repeatTrackInstance);
                    // browseChunk already set this from the same response; assigning again keeps
                    // the two in step.
                    chunkDescription = superSet.getTrackChunkDesc();
                    setZone(currentZone);
                    int reason = AmazonTrackRef.USER_SELECT_TRACK.getValue();
                    setReason(trackDefinition.isNotPlayableEvent() ? AmazonTrackRef.USER_SELECT_PLAYABLE.getValue() : reason);
                    return error;
                } else {
                    AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -   AMAZON NowPlaying :  CHECK TYPE ERROR  = " + error);
                    return error;
                }
            } catch (AmazonException e) {
                e.printStackTrace();
                if (e.getErrorEnum() != AmazonErrorCode.PLAYFI_AMAZON_AUTHENTICATION_REQUIRED) {
                    throw e;
                } else {
                    // The handler logs out on the main thread and notifies the session listener,
                    // then this method returns INVALID_URL.
                    AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON  browse() FAILED ERROR CODE due to AMAZON_AUTHENTICATION_REQUIRED");
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("access_token_expired_error_message", "");
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }
        return PlayerTypes.PlayerError.INVALID_URL;
    }

    /**
     * Starts track playback of playable from its shuffle or natural pointer. A null playable
     * returns NO_ERROR and does nothing. An expired track throws PLAYFI_AMAZON_TRACK_EXPIRED. A
     * chunk without track instances throws PLAYFI_AMAZON_BROWSE_REQUEST_FAILED. Server and track
     * errors go to AmazonManager and return ERROR_IN_CHECKTYPE.
     */
    PlayerTypes.PlayerError playPlayable(Playable playable, SpeakerEnums.ZoneLayout zoneEnum, boolean bIsShuffleNeeded, String requestShuffleKey) throws AmazonException {
        synchronized (stateLock) {
            BrowseSuperSet superSet;
            int exactPosition;
            PlayerTypes.PlayerError responseCode;
            if (playable != null) {
                if (playable.getTrackDefinition() != null) {
                    TrackDefinition trackDefinition = playable.getTrackDefinition();
                    // A track that has no audio URI but carries an error is rejected before any
                    // browse.
                    if (trackDefinition.getAudioUri() == null && trackDefinition.getError() != null) {
                        AmazonManager.getInstance().handleError(trackDefinition.getError(), zoneEnum);
                        return PlayerTypes.PlayerError.ERROR_IN_CHECKTYPE;
                    }
                    String trackTag = trackDefinition.getTrackTag();
                    String title = trackDefinition.getTitle();
                    // Expiry is checked against network time, which may block on the time servers
                    // while stateLock is held.
                    if (isTrackExpired(trackDefinition)) {
                        AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON track has expired");
                        AmazonException exception = new AmazonException();
                        exception.setErrorEnum(AmazonErrorCode.PLAYFI_AMAZON_TRACK_EXPIRED);
                        throw exception;
                    }
                    AppServices.log("sdk.amazon", "PlayFiAmazonSingleton - AMAZON NowPlaying : Track TAG = " + trackTag + " Title = " + title);
                    // the requested track is already playing
                    TrackInstance nowPlaying = getNowPlaying();
                    // The request counts as already playing only with the same tag and title, the
                    // zone's player active or prepared with AMAZON_TRACK, and the same shuffle
                    // key. requestShuffleKey is compared by calling equals on it, so it must not
                    // be null when the earlier checks pass.
                    if (nowPlaying != null && nowPlaying.getTrackDefinition().getTrackTag().equals(trackTag)
                        && nowPlaying.getTrackDefinition().getTitle() != null
                        && nowPlaying.getTrackDefinition().getTitle().equals(title)
                        && (PlayerManager.getInstance().isActive(zoneEnum) || PlayerManager.getInstance().isPrepared(zoneEnum))
                        && PlayerManager.getInstance().getMediaType(zoneEnum) == PlayerTypes.MusicService.AMAZON_TRACK
                        && requestShuffleKey.equals(nowPlayingShuffleKey)) {
                        AppServices.log("sdk.amazon", "PlayFiAmazonSingleton - AMAZON NowPlaying :  Track already playing bIsShuffleNeeded = " + requestShuffleKey);
                        return PlayerTypes.PlayerError.NO_ERROR;
                    }
                }
                int naturalPosition;
                // The shuffle pointer is used only when requested and present; otherwise the
                // natural pointer is used and shuffle is switched off.
                if (bIsShuffleNeeded && playable.getShuffleTrackPointer() != null) {
                    naturalPosition = playable.getShuffleTrackPointer().getIndexWithinChunk();
                    superSet = browseShuffle(playable);
                } else {
                    naturalPosition = playable.getNaturalTrackPointer().getIndexWithinChunk();
                    superSet = browseNatural(playable);
                    bIsShuffleNeeded = false;
                    setShuffle(bIsShuffleNeeded);
                }
                if (superSet.getServerError() != null) {
                    AmazonManager.getInstance().handleError(superSet.getServerError(), zoneEnum);
                    responseCode = PlayerTypes.PlayerError.ERROR_IN_CHECKTYPE;
                } else if (superSet.getTrackChunkDesc() == null || superSet.getTrackChunkDesc().getTrackInstances() == null) {
                    AmazonException exception = new AmazonException();
                    exception.setErrorEnum(AmazonErrorCode.PLAYFI_AMAZON_BROWSE_REQUEST_FAILED);
                    throw exception;
                } else {
                    List<TrackInstance> trackInstances = Arrays.asList(superSet.getTrackChunkDesc().getTrackInstances().getInstanceList());
                    // Negative indices count from the end of the chunk: -2 with 10 instances gives
                    // 8.
                    exactPosition = naturalPosition;
                    if (exactPosition < 0) {
                        exactPosition = trackInstances.size() + exactPosition;
                    }
                    TrackInstance repeatTrackInstance = trackInstances.get(exactPosition);
                    TrackDefinition trackDefinition = repeatTrackInstance.getTrackDefinition();
                    AppServices.log("sdk.amazon", "PlayFiAmazonSingleton - AMAZON NowPlaying : track duration is <= 10 " + (trackDefinition.getDuration() / 1000));
                    // A chosen track of 10 seconds or less fails with FILE_SIZE_TOO_SMALL; no
                    // neighbouring track is tried.
                    if ((trackDefinition.getDuration() / 1000) <= 10) {
                        AppServices.log("sdk.amazon", "PlayFiAmazonSingleton - AMAZON NowPlaying : track duration is <= 10 ");
                        responseCode = PlayerTypes.PlayerError.FILE_SIZE_TOO_SMALL;
                    } else {
                        String audioUri = trackDefinition.getAudioUri();
                        // A null URI with an attached error goes to AmazonManager; a null URI
                        // without one ends in INVALID_URL below.
                        if (audioUri == null && trackDefinition.getError() != null) {
                            AmazonManager.getInstance().handleError(trackDefinition.getError(), zoneEnum);
                            responseCode = PlayerTypes.PlayerError.ERROR_IN_CHECKTYPE;
                        } else if (audioUri != null) {
                            AppServices.log("sdk.amazon", "PlayFiAmazonSingleton - AMAZON NowPlaying after getTrackPlaybackDetails : Track TAG = " + trackDefinition.getTrackTag() + " Title = " + trackDefinition.getTitle() + " Url = " + audioUri + " and ArtistName = " + trackDefinition.getArtistName() + "Album Name = " + trackDefinition.getAlbumName() + " AudioContentType = " + trackDefinition.getAudioContentType());
                            registerErrorListener(true, zoneEnum);
                            registerEventListener(zoneEnum);
                            registerProgressListener(zoneEnum);
                            if ((PlayerManager.getInstance().isActive(zoneEnum) || PlayerManager.getInstance().isPrepared(zoneEnum)) && (PlayerManager.getInstance().getMediaType(
                                zoneEnum) == PlayerTypes.MusicService.AMAZON_TRACK || PlayerManager.getInstance().getMediaType(zoneEnum) == PlayerTypes.MusicService.AMAZON_RADIO) && getNowPlaying() != null) {
                                reportPlaybackEvent(AmazonPlaylistRef.STOP.getValue(), AmazonTrackRef.USER_STOP.getValue(), getNowPlaying().getPlaybackEventCollector(), false, playbackPositionMs);

                            } else {
                                AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON playbackEventReporting Not called as NowPlayingTrack is NULL ");
                            }
                            responseCode = playDefinition(trackDefinition, PlayerTypes.MusicService.AMAZON_TRACK, zoneEnum);
                            if (responseCode == PlayerTypes.PlayerError.NO_ERROR) {
                                audioSource = PlayerTypes.MusicService.AMAZON_TRACK;
                                AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -   AMAZON NowPlaying :  POSITION set to = " + exactPosition);
                                resetFailures();
                                setPlayPosition(exactPosition);
                                setPlayQueue(trackInstances);
                                setNowPlaying(repeatTrackInstance);
                                // Clearing the station makes getStationId and getStationName null
                                // for the next track plays.
                                setRadioStation(null);
                                // Compared by the next playPlayable call to detect that this track
                                // is already playing in this shuffle mode.
                                nowPlayingShuffleKey = requestShuffleKey;
                                chunkDescription = superSet.getTrackChunkDesc();
                                AppServices.log("sdk.amazon", "PlayFiAmazonSingleton - AMAZON NowPlaying :  bIsShuffleNeeded = " + bIsShuffleNeeded);
                                setZone(zoneEnum);
                                int reason = AmazonTrackRef.USER_SELECT_TRACK.getValue();
                                setReason(trackDefinition.isNotPlayableEvent() ? AmazonTrackRef.USER_SELECT_PLAYABLE.getValue() : reason);
                            } else {
                                AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -   AMAZON NowPlaying :  CHECK TYPE ERROR  = " + responseCode);
                            }
                        } else {
                            AppServices.log("sdk.amazon", "PlayFiAmazonSingleton - AMAZON NowPlaying : getPlayback returned NULL ");
                            responseCode = PlayerTypes.PlayerError.INVALID_URL;
                        }
                    }
                }
            } else {
                responseCode = PlayerTypes.PlayerError.NO_ERROR;
            }
            return responseCode;
        }
    }

    /**
     * Starts radio playback from a playable's natural pointer, with the same browse, index,
     * duration and URI checks as playPlayable. On success it switches state to radio: station from
     * the chunk, playQueue null, radioTracks filled, shuffle off. Like playPlayable, a null
     * playable returns NO_ERROR and does nothing.
     */
    PlayerTypes.PlayerError playNaturalPosition(Playable playable, SpeakerEnums.ZoneLayout zoneEnum) throws AmazonException {
        synchronized (stateLock) {
            PlayerTypes.PlayerError responseCode;

            if (playable != null) {
                BrowseSuperSet set;

                int position = playable.getNaturalTrackPointer().getIndexWithinChunk();
                set = browseNatural(playable);

                if (set.getServerError() != null) {
                    AmazonManager.getInstance().handleError(set.getServerError(), zoneEnum);
                    responseCode = PlayerTypes.PlayerError.ERROR_IN_CHECKTYPE;
                } else if (set.getTrackChunkDesc() == null || set.getTrackChunkDesc().getTrackInstances() == null) {
                    AmazonException exception = new AmazonException();
                    exception.setErrorEnum(AmazonErrorCode.PLAYFI_AMAZON_BROWSE_REQUEST_FAILED);
                    throw exception;
                } else {
                    List<TrackInstance> instances = Arrays.asList(set.getTrackChunkDesc().getTrackInstances().getInstanceList());

                    int exactPosition = position;
                    if (exactPosition < 0) {
                        exactPosition = instances.size() + exactPosition;
                    }
                    TrackInstance repeatTrackInstance = instances.get(exactPosition);
                    TrackDefinition trackDefinition = repeatTrackInstance.getTrackDefinition();
                    AppServices.log("sdk.amazon", "PlayFiAmazonSingleton - AMAZON NowPlaying : track duration is <= 10 " + (trackDefinition.getDuration() / 1000));

                    if ((trackDefinition.getDuration() / 1000) <= 10) {
                        AppServices.log("sdk.amazon", "PlayFiAmazonSingleton - AMAZON NowPlaying : track duration is <= 10 ");
                        responseCode = PlayerTypes.PlayerError.FILE_SIZE_TOO_SMALL;
                    } else {
                        String url = trackDefinition.getAudioUri();
                        if (url == null && trackDefinition.getError() != null) {
                            AmazonManager.getInstance().handleError(trackDefinition.getError(), zoneEnum);
                            responseCode = PlayerTypes.PlayerError.ERROR_IN_CHECKTYPE;

                        } else if (url != null) {
                            AppServices.log("sdk.amazon", "PlayFiAmazonSingleton - AMAZON NowPlaying after getTrackPlaybackDetails : Track TAG = " + trackDefinition.getTrackTag() + " Title = " + trackDefinition.getTitle() + " Url = " + url + " and ArtistName = " + trackDefinition.getArtistName() + "Album Name = " + trackDefinition.getAlbumName() + " AudioContentType = " + trackDefinition.getAudioContentType());
                            registerErrorListener(true, zoneEnum);
                            registerEventListener(zoneEnum);
                            registerProgressListener(zoneEnum);

                            if ((PlayerManager.getInstance().isActive(zoneEnum) || PlayerManager.getInstance().isPrepared(zoneEnum)) && (PlayerManager.getInstance().getMediaType(
                                zoneEnum) == PlayerTypes.MusicService.AMAZON_TRACK || PlayerManager.getInstance().getMediaType(zoneEnum) == PlayerTypes.MusicService.AMAZON_RADIO) && getNowPlaying() != null) {
                                reportPlaybackEvent(AmazonPlaylistRef.STOP.getValue(), AmazonTrackRef.USER_STOP.getValue(), getNowPlaying().getPlaybackEventCollector(), false, playbackPositionMs);

                            } else {
                                AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON playbackEventReporting Not called as NowPlayingTrack is NULL ");
                            }

                            String name = null;
                            if (set.getTrackChunkDesc() != null) {
                                name = set.getTrackChunkDesc().getTitle();
                            }
                            // The first radio track gets the chunk title as both station id and
                            // name; later radio tracks use the title and the playable's self link
                            // from radioStation.
                            responseCode = playDefinition(trackDefinition, name, name, PlayerTypes.MusicService.AMAZON_RADIO, zoneEnum);
                            if (responseCode == PlayerTypes.PlayerError.NO_ERROR) {
                                audioSource = PlayerTypes.MusicService.AMAZON_RADIO;
                                chunkDescription = set.getTrackChunkDesc();
                                AmazonAccount amazonAccount = new AmazonAccount();
                                // radioStation keeps the chunk title and the playable's self link,
                                // which getStationId and getStationName return.
                                amazonAccount.setTitle(chunkDescription.getTitle());
                                amazonAccount.setSelfLink(playable.getSelf());
                                setRadioStation(amazonAccount);
                                resetFailures();
                                setPlayPosition(0);
                                setPlayQueue(null);
                                // A mutable copy, so radio navigation can replace or index it
                                // independently of the browse response.
                                radioTracks = new ArrayList<>(instances);
                                setNowPlaying(repeatTrackInstance);
                                setRepeatMode(RepeatMode.REPEAT_OFF);
                                setShuffle(false);
                                setZone(zoneEnum);
                                int reason = AmazonTrackRef.USER_SELECT_TRACK.getValue();
                                setReason(trackDefinition.isNotPlayableEvent() ? AmazonTrackRef.USER_SELECT_PLAYABLE.getValue() : reason);
                            } else {
                                AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -   AMAZON NowPlaying :  CHECK TYPE ERROR  = " + responseCode);
                            }
                        } else {
                            AppServices.log("sdk.amazon", "PlayFiAmazonSingleton - AMAZON NowPlaying : getPlayback returned NULL ");
                            responseCode = PlayerTypes.PlayerError.INVALID_URL;
                        }
                    }
                }
            } else {
                responseCode = PlayerTypes.PlayerError.NO_ERROR;
            }
            return responseCode;
        }
    }

    private void setPlayQueue(List<TrackInstance> list) {
        playQueue = list;
    }

    /**
     * A stored zone from the last successful start wins over the controller's current zone.
     */
    SpeakerEnums.ZoneLayout getZone() {
        return zone != null ? zone : PlayFiController.getInstance().getZone();
    }

    private void setZone(SpeakerEnums.ZoneLayout zone) {
        this.zone = zone;
    }

    private int getPlayPosition() {
        return playPosition;
    }

    private void setPlayPosition(int playPosition) {
        this.playPosition = playPosition;
    }

    /**
     * Track-playback form that sends no station id or name.
     */
    private PlayerTypes.PlayerError playDefinition(TrackDefinition definition, PlayerTypes.MusicService audioSourceEnum, SpeakerEnums.ZoneLayout zoneEnum) {
        return playDefinition(definition, null, null, audioSourceEnum, zoneEnum);
    }

    /**
     * Builds the player request from the definition: album art comes from imageInfo, else
     * imageUrl, else an empty string. A null definition returns INVALID_URL without touching the
     * player. The error listener is registered on every call.
     */
    private PlayerTypes.PlayerError playDefinition(TrackDefinition definition, String stationId, String stationName, PlayerTypes.MusicService audioSourceEnum, SpeakerEnums.ZoneLayout zoneEnum) {
        PlayerTypes.PlayerError playerError;
        if (definition == null) {
            playerError = PlayerTypes.PlayerError.INVALID_URL;
        } else {
            registerErrorListener(true, zoneEnum);
            String trackURIString;
            String trackNameString;
            String albumArtURIString;
            String artistNameString;
            String albumNameString;
            trackURIString = definition.getAudioUri();
            trackNameString = definition.getTitle();
            albumArtURIString = "";
            ImageInfo imageInfo = definition.getImageInfo();
            if (imageInfo != null) {
                albumArtURIString = imageInfo.getUri();
            } else if (definition.getImageUrl() != null) {
                albumArtURIString = definition.getImageUrl();
            }
            artistNameString = definition.getArtistName();
            albumNameString = definition.getAlbumName();
            playerError = PlayerManager.getInstance().loadTrackFull(trackURIString, stationId, stationName, getEmail(), trackNameString, artistNameString, albumNameString, albumArtURIString, audioSourceEnum, zoneEnum);

            if (playerError != PlayerTypes.PlayerError.NO_ERROR) {
                // A failed load clears any pending underrun report.
                bufferUnderrun = false;
            } else {
                // A successful load ends the run of failures counted for canRetry.
                resetFailures();
                playerError = PlayerTypes.PlayerError.NO_ERROR;
            }
        }
        return playerError;
    }

    private void registerProgressListener(SpeakerEnums.ZoneLayout zone) {
        PlayerManager.getInstance().addStateCallback(this, zone);
    }

    private void registerEventListener(SpeakerEnums.ZoneLayout zone) {
        PlayerManager.getInstance().addListener(this, zone);
    }

    /**
     * false does not unregister: it resets playback for the zone, which is how canRetry, onError
     * and playNext end playback after failures.
     */
    private void registerErrorListener(boolean setCallback, SpeakerEnums.ZoneLayout zoneEnum) {
        if (!setCallback) {
            resetPlayback(zoneEnum);
        } else {
            PlayerManager.getInstance().addCallback((ErrorListener) this, zoneEnum);
        }
    }

    /**
     * Returns the shuffle key stored by the last successful playPlayable.
     */
    String getPlaybackRequest() {
        return nowPlayingShuffleKey;
    }

    private int getReason() {
        return pendingReason;
    }

    private void setReason(int messageReason) {
        pendingReason = messageReason;
    }

    TrackInstance getNowPlaying() {
        return nowPlaying;
    }

    private void setNowPlaying(TrackInstance nowPlaying) {
        this.nowPlaying = nowPlaying;
    }

    private List<TrackInstance> getPlayQueue() {
        return playQueue;
    }

    /**
     * Sends the rating at the current position in microseconds, e.g. 42000 ms as 42000000, with a
     * network timestamp. The SDK gets the rating's ordinal, while the stored thumb rating uses
     * getValue, which isThumbsUp and isThumbsDown compare. A skip response calls playNext as a
     * user skip, taking stateLock while ratingLock is held.
     */
    TrackRatingResponse rateTrack(AmazonTrackRating trackRating, TrackInstance trackInstance) {
        synchronized (ratingLock) {
            long currentTime = playbackPositionMs * 1000L; //converting time(long Value) to microseconds
            // The rating path is the track's stamped browse path followed by its rating URI.
            String trackPath = trackInstance.getTrackDefinition().getPath() + trackInstance.getTrackDefinition().getRatingUri();
            AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON PATH FOR RATING = " + trackPath);
            TrackRatingResponse trackRatingResponse = amazonSdk.doTrackRating(trackRating.ordinal(), currentTime + "", currentTimestamp(), trackPath);
            if (trackRatingResponse != null) {
                AppServices.log("", " AMAZON trackRatingResponse = " + trackRatingResponse.getShouldSkip());
                // keep the rating of the now playing track up to date
                if (nowPlaying != null && trackInstance.getTrackDefinition().getTrackTag().equals(nowPlaying.getTrackDefinition().getTrackTag())) {
                    // nowPlaying is updated only when the rated track has the same tag.
                    getNowPlaying().getTrackDefinition().setThumbRating(trackRating.getValue());
                }
                if (radioTracks != null) {
                    // Found through equals on TrackInstance; the instance already in radioTracks
                    // is the one updated.
                    if (radioTracks.contains(trackInstance)) {
                        int index = radioTracks.indexOf(trackInstance);
                        TrackInstance instance = radioTracks.get(index);
                        instance.getTrackDefinition().setThumbRating(trackRating.getValue());
                    }
                }
                if (trackRatingResponse.getShouldSkip()) {
                    playNext(audioSource, true, getZone());
                }
            }
            return trackRatingResponse;
        }
    }

    /**
     * Tries each entry of TIME_SERVERS in order and keeps the first that answers, falling back to
     * the device clock. The value obtained through ntpClient is used as epoch milliseconds. Each
     * call can do a DNS lookup and a network request per server, so callers block on them. This
     * includes isTrackExpired on playback paths that hold stateLock.
     */
    private String currentTimestamp() {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // TimeZone.getTimeZone returns GMT for an ID it does not recognize, so the formatter is
        // set to GMT in every case.
        dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
        String timeStamp = null;
        InetAddress inetAddress = null;
        // Each iteration after the first answer hits the break, so at most one server is used
        // successfully.
        for (int i = 0; i < AmazonAccountState.TIME_SERVERS.length; i++) {
            if (timeStamp == null) {
                try {
                    inetAddress = InetAddress.getByName(AmazonAccountState.TIME_SERVERS[i]);
                    long returnTimeStamp = ntpClient.getTime(inetAddress).getMessage().getTransmitTimeStamp().getTime();
                    timeStamp = dateFormat.format(new Date(returnTimeStamp));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        }
        // Device clock fallback when every server failed or TIME_SERVERS is empty.
        if (timeStamp == null) {
            timeStamp = dateFormat.format(new Date());
        }
        return timeStamp;
    }

    /**
     * Each call starts its own thread, so reports have no ordering between them. nowPlaying,
     * playbackPositionMs and zone are read when the thread runs, not when this method is called.
     * The report is queued in reportStore, sent, and on success the rest of the queue is resent.
     */
    void reportPlaybackEvent(int eventType, int reasonCode, String playbackEventCollector, boolean cleanup, long seekTimeInMillSec) {
        final Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                AppServices.log("sdk.amazon", "playbackEventReporting() called with: eventType = [" + eventType + "], reasonCode = [" + reasonCode + "], playbackEventCollector = [" + playbackEventCollector + "], cleanup = [" + cleanup + "], seekTimeInMillSec = [" + seekTimeInMillSec + "]");
                try {
                    long elapsedTime = 0;
                    // Elapsed time depends on numeric event and reason codes: reasons 5 and 10 use
                    // the passed position as is; event 1 with reason 7 uses the zone volume times
                    // 1000; event 1, or event 0 with reason 6 or 17, uses playbackPositionMs in
                    // microseconds, e.g. 2500 ms becomes 2500000; anything else sends 0.
                    if (reasonCode == 5 || reasonCode == 10) {
                        elapsedTime = seekTimeInMillSec;
                    } else if (eventType == 1 && reasonCode == 7) {
                        elapsedTime = PlayerManager.getInstance().getVolume(zone) * 1000;
                    } else if (eventType == 1 || (eventType == 0 && (reasonCode == 6 || reasonCode == 17))) {
                        elapsedTime = (playbackPositionMs * 1000L); //converting time from milliseconds to microseconds
                    }

                    if ((nowPlaying != null) && (nowPlaying.getTrackDefinition() != null)) {
                        String path = nowPlaying.getTrackDefinition().getPath();
                        String collector = playbackEventCollector;
                        int size = collector.length();
                        // A trailing slash is added for sending, e.g. "c" becomes "c/"; the queued
                        // metadata keeps the collector as it was passed.
                        if (collector.charAt(size - 1) != '/') {
                            collector = collector + "/";
                        }
                        AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON PATH FOR REPORTING = " + path + " playbackEventCollector = " + collector + " playbackDelay = 1800 EVENT TYPE = " + eventType + " REASON CODE = " + reasonCode);
                        String elapsedTime1 = elapsedTime + "";
                        String currentTimestamp = currentTimestamp();
                        ChannelMetadata channelMetadata = new ChannelMetadata();
                        channelMetadata.setEventType(AmazonPlaylistRef.fromValue(eventType));
                        channelMetadata.setReason(AmazonTrackRef.fromValue(reasonCode));
                        channelMetadata.setElapsedTime(elapsedTime1);
                        channelMetadata.setTimestamp(currentTimestamp);
                        channelMetadata.setPath(path);
                        channelMetadata.setCollector(playbackEventCollector);
                        channelMetadata.setDelay("1800");
                        AppServices.log("sdk.amazon", "AmazonReport : " + channelMetadata);
                        // Sent only when the report could be queued first, so a send that never
                        // gets an answer leaves it in the store for a later resend.
                        if (reportStore != null && reportStore.add(channelMetadata)) {
                            lastReport = amazonSdk.playbackEventReporting(eventType, elapsedTime1, currentTimestamp, reasonCode, path, collector, "1800");
                            AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON  mPlaybackEventReport ERROR obj = " + (lastReport != null ? lastReport.getServerError() : null));
                            // A server error drops this report from the queue, stops Amazon
                            // playback for the zone with the error's brief text, and passes the
                            // error to AmazonManager.
                            if (lastReport != null && lastReport.getServerError() != null) { // do error management for the last event
                                reportStore.remove(channelMetadata);
                                String errorMessage = lastReport.getServerError().getBrief();
                                AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON  playbackEventReporting FAILED ERROR CODE = " + lastReport.getServerError().getErrorCode() + "ERROR MESSAGE =" + lastReport.getServerError().getErrorString());
                                SpeakerEnums.ZoneLayout zone = getZone();

                                if (PlayerTypes.MusicService.AMAZON_RADIO == PlayerManager.getInstance().getMediaType(zone) || PlayerTypes.MusicService.AMAZON_TRACK == PlayerManager.getInstance().getMediaType(zone)) {
                                    // Waits up to five one-second sleeps for the zone's player to
                                    // become available before stopping it.
                                    while (!PlayerManager.getInstance().isAvailable(zone) && reportRetryCount < 5) {
                                        try {
                                            Thread.sleep(1000);
                                            reportRetryCount++;
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    reportRetryCount = 0;
                                    PlayerManager.getInstance().stopPlayback(zone, errorMessage);
                                }
                                AmazonManager.getInstance().handleError(lastReport.getServerError(), getZone());
                            } else {
                                // A false or missing response keeps the report queued; only a
                                // positive response removes it and triggers the resend.
                                if (lastReport != null && lastReport.getResponse()) {
                                    AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON  playbackEventReporting is SUCCESSFUL");

                                    reportStore.remove(channelMetadata);
                                    // After a success every remaining queued report is resent; an
                                    // empty stored timestamp is replaced by this report's
                                    // timestamp.
                                    List<ChannelMetadata> itemList = reportStore.getAll();

                                    for (ChannelMetadata metadata : itemList) {
                                        try {

                                            PlaybackEventReport report = amazonSdk.playbackEventReporting(metadata.getEventType().getValue(), metadata.getElapsedTime(),
                                                metadata.getTimestamp().equals("") ? currentTimestamp : metadata.getTimestamp(),
                                                metadata.getReason().getValue(), metadata.getPath(), metadata.getCollector(), metadata.getDelay());

                                            // Each resent report is removed on a positive response
                                            // or an AmazonException, and kept for the next
                                            // successful report otherwise.
                                            if (report != null && report.getResponse()) {
                                                reportStore.remove(metadata);
                                            }
                                        } catch (AmazonException aex) {
                                            reportStore.remove(metadata);
                                        }
                                    }
                                } else {
                                    AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON  playbackEventReporting FAILED ");
                                }
                            }
                        }
                    } else {
                        AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON  Ahhh mNowPlayingBrowsePath is NULL, how will i report this event to reporting ?? ");
                    }
                } catch (AmazonException amazonException) {
                    amazonException.printStackTrace();
                }
                // Runs after the report whether it succeeded or threw an AmazonException, so
                // stopPlaybackReporting's cleanup happens on this thread after the STOP report.
                if (cleanup) {
                    AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON cleanUp() native after stop event reporting");
                    clearSession();
                }
            }
        };

        Thread thread = new Thread(myRunnable);
        thread.start();

    }

    /**
     * Stops the zone by loading a null track, clears queue, browse path, station, chunk and
     * shuffle key, sets the position to -1, sends the stop command and clears the zone. nowPlaying
     * and radioTracks are left as they were.
     */
    private void resetPlayback(SpeakerEnums.ZoneLayout zone) {
        PlayerManager.getInstance().loadTrack(null, null, null, null, null, audioSource, zone);
        if (getPlayQueue() != null) setPlayQueue(null);
        setBrowsePath(null);
        setRadioStation(null);
        chunkDescription = null;
        nowPlayingShuffleKey = null;
        setPlayPosition(-1);
        PlayerManager.getInstance().invokeCommand(zone, 9932692, new Object[]{});
        PlayerManager.getInstance().clearZone(zone);
    }


    @Override
    public void onProgress(SpeakerEnums.ZoneLayout zoneEnum, PlayerTypes.MusicService serviceEnum, long currentTimeMS, long durationTimeMS) {
        // Progress from any source other than the one last started is ignored.
        if (serviceEnum == audioSource) {
            playbackPositionMs = currentTimeMS;
            // The underrun report is sent on the first progress callback after the underrun event,
            // once per underrun.
            if (bufferUnderrun) {
                TrackInstance nowPlaying = getNowPlaying();
                if (nowPlaying != null) {
                    bufferUnderrun = false;
                    reportPlaybackEvent(AmazonPlaylistRef.START.getValue(), AmazonTrackRef.BUFFER_UNDER_FLOW.getValue(), nowPlaying.getPlaybackEventCollector(), false, playbackPositionMs);
                    AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  Amazon Player Buffer underrun reporting once");
                }

            }

        }
    }

    /**
     * Reports a STOP with an error reason, then resets playback for the zone, except for forbidden
     * and unknown errors. Those skip the report and retry in a background thread: the current
     * chunk is browsed again, the track found by tag and title, and its fresh URI played.
     */
    @Override
    public void onError(SpeakerEnums.ZoneLayout zoneEnum, PlayerTypes.MusicService serviceEnum, PlaybackConstants.MediaError errorEnum) {
        AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  errorOccurred() called with: zoneEnum = [" + zoneEnum + "], audioSourceEnum = [" + serviceEnum + "], errorEnum = [" + errorEnum + "]");
        TrackInstance nowPlaying = getNowPlaying();
        TrackDefinition nowPlayingTrack = (nowPlaying == null) ? null : nowPlaying.getTrackDefinition();
        if ((serviceEnum == PlayerTypes.MusicService.AMAZON_RADIO ||
            serviceEnum == PlayerTypes.MusicService.AMAZON_TRACK) && (nowPlayingTrack != null)) {
            if (errorEnum != PlaybackConstants.MediaError.MEDIA_ERROR_FORBIDDEN && errorEnum != PlaybackConstants.MediaError.MEDIA_ERROR_UNKNOWN) {
                reportPlaybackEvent(AmazonPlaylistRef.STOP.getValue(), AmazonTrackRef.ERROR_REASON.getValue(), nowPlaying.getPlaybackEventCollector(), false, playbackPositionMs);
            }
            switch (errorEnum) {
                // Marks the zone with a playback error and then falls through to the reset below.
                case MEDIA_ERROR_COULD_NOT_RESOLVE_HOSTNAME:
                    PlayFiController.getInstance().setErrorForZone(zoneEnum, SpeakerEnums.ErrorType.PLAYFI_PLAYBACK_ERROR);
                    break;
                case MEDIA_ERROR_FORBIDDEN:
                case MEDIA_ERROR_UNKNOWN:
                    final TrackDefinition finalNowPlayingTrack = nowPlayingTrack;
                    final SpeakerEnums.ZoneLayout zoneEnumFinal = zoneEnum;
                    // The refetch runs on its own thread under stateLock, and this method returns
                    // without resetting playback.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (stateLock) {
                                try {
                                    // The source is set to the one that failed, so the refetch
                                    // fills radioTracks or playQueue accordingly.
                                    audioSource = serviceEnum;
                                    AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON errorOccurred MEDIA_ERROR_FORBIDDEN while mAudioContentSource = " + String.valueOf(audioSource) + " making fresh browse call.");
                                    BrowseSuperSet fetchedSuperSet = browseChunk(getNowPlaying().getTrackDefinition().getPath(), getNowPlaying().getTrackDefinition().getLabel(), false);
                                    if ((fetchedSuperSet != null) && (fetchedSuperSet.getTrackChunkDesc() != null) && (fetchedSuperSet.getTrackChunkDesc().getTrackInstances() != null) && (fetchedSuperSet.getTrackChunkDesc().getTrackInstances().getInstanceList() != null)) {
                                        ArrayList<TrackInstance> fetchedTrackInstances = new ArrayList<>(Arrays.asList(fetchedSuperSet.getTrackChunkDesc().getTrackInstances().getInstanceList()));
                                        TrackInstance newFetchedNowPlaying = null;
                                        if (fetchedTrackInstances.size() > 0) {
                                            // A match needs equal tags and non-null equal titles;
                                            // position and nowPlaying are updated at the match
                                            // before the new track is played.
                                            for (int i = 0; i < fetchedTrackInstances.size(); i++) {
                                                newFetchedNowPlaying = fetchedTrackInstances.get(i);
                                                if (newFetchedNowPlaying.getTrackDefinition() != null && newFetchedNowPlaying.getTrackDefinition().getTrackTag().equals(finalNowPlayingTrack.getTrackTag()) && !(newFetchedNowPlaying.getTrackDefinition().getTitle() == null) && !(finalNowPlayingTrack.getTitle() == null) && newFetchedNowPlaying.getTrackDefinition().getTitle().equals(finalNowPlayingTrack.getTitle())) {
                                                    AppServices.log("sdk.amazon", "errorOccurred() NowPlaying url : " + PlayFiAmazonSingleton.this.nowPlaying.getTrackDefinition().getAudioUri() + " fresh track url : " + newFetchedNowPlaying.getTrackDefinition().getAudioUri());
                                                    setNowPlaying(newFetchedNowPlaying);
                                                    setPlayPosition(i);
                                                    break;
                                                }
                                                newFetchedNowPlaying = null;
                                            }
                                            // The refreshed list replaces the queue even when no
                                            // matching track was found.
                                            if (serviceEnum == PlayerTypes.MusicService.AMAZON_RADIO) {
                                                radioTracks = fetchedTrackInstances;
                                            } else {
                                                setPlayQueue(fetchedTrackInstances);
                                            }
                                            if (newFetchedNowPlaying == null)
                                                return;

                                            TrackDefinition freshUriTrackDefinition = newFetchedNowPlaying.getTrackDefinition();
                                            // Read before the replay and applied after a
                                            // successful start.
                                            int volumeLimit = PlayerManager.getInstance().getVolumeLimit(zoneEnumFinal);
                                            PlayerTypes.PlayerError playerError = playDefinition(freshUriTrackDefinition, getStationId(), getStationName(), audioSource, zoneEnumFinal);

                                            if (playerError == PlayerTypes.PlayerError.NO_ERROR) {
                                                resetFailures();
                                                setZone(zoneEnumFinal);
                                                PlayerManager.getInstance().setVolume(volumeLimit, zoneEnumFinal);
                                                // The following PLAY_STARTED report carries
                                                // USER_SEEK as its reason.
                                                int reason = AmazonTrackRef.USER_SEEK.getValue();
                                                setReason(reason);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    });
                    thread.start();
                    return;
                default:
                    break;
            }
            // Any error other than forbidden or unknown ends playback for the zone.
            registerErrorListener(false, zoneEnum);
        }
    }

    /**
     * Turns player events for Amazon track or radio playback into reports: start with the pending
     * reason, stop on pause, start on resume. A buffer underrun only sets a flag that onProgress
     * later reports.
     */
    @Override
    public void onEvent(SpeakerEnums.ZoneLayout zoneEnum, PlayerTypes.MusicService serviceEnum, PlaybackConstants.PlaybackEvent playbackEvent) {
        if (serviceEnum == PlayerTypes.MusicService.AMAZON_TRACK || serviceEnum == PlayerTypes.MusicService.AMAZON_RADIO) {
            switch (playbackEvent) {
                case PLAY_STARTED:
                    TrackInstance nowPlaying = getNowPlaying();
                    if (nowPlaying != null) {
                        int reason;
                        int tempReason = getReason();
                        // Reasons 0 to 16 are sent as recorded; anything else, such as an unset
                        // value outside that range, becomes USER_SELECT_TRACK.
                        if (tempReason >= 0 && tempReason <= 16) {
                            reason = tempReason;
                        } else {
                            reason = AmazonTrackRef.USER_SELECT_TRACK.getValue();
                        }
                        reportPlaybackEvent(AmazonPlaylistRef.START.getValue(), reason, nowPlaying.getPlaybackEventCollector(), false, playbackPositionMs);
                    }
                    break;
                case PAUSED:
                    nowPlaying = getNowPlaying();
                    if (nowPlaying != null) {
                        reportPlaybackEvent(AmazonPlaylistRef.STOP.getValue(), AmazonTrackRef.USER_PAUSE.getValue(), nowPlaying.getPlaybackEventCollector(), false, playbackPositionMs);
                    } else {
                        AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON playbackEventReporting Not called as NowPlayingTrack is NULL ");
                    }
                    break;
                case EXTERNAL_PAUSE:
                    nowPlaying = getNowPlaying();
                    if (nowPlaying != null) {
                        reportPlaybackEvent(AmazonPlaylistRef.STOP.getValue(), AmazonTrackRef.SYSTEM_PAUSE.getValue(), nowPlaying.getPlaybackEventCollector(), false, playbackPositionMs);
                    } else {
                        AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON playbackEventReporting Not called as NowPlayingTrack is NULL ");
                    }
                    break;
                case RESUMED:
                    nowPlaying = getNowPlaying();
                    if (nowPlaying != null) {
                        reportPlaybackEvent(AmazonPlaylistRef.START.getValue(), AmazonTrackRef.RESUME.getValue(), nowPlaying.getPlaybackEventCollector(), false, playbackPositionMs);
                    } else {
                        AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON playbackEventReporting Not called as NowPlayingTrack is NULL ");
                    }
                    break;
                case PLAYER_BUFFER_UNDERRUN:
                    nowPlaying = getNowPlaying();
                    // An underrun is flagged only with a current track and a zone volume limit
                    // above 3.
                    if (nowPlaying != null && PlayerManager.getInstance().getVolumeLimit(zoneEnum) > 3) {
                        bufferUnderrun = true;
                    } else {
                        AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON playbackEventReporting Not called as NowPlayingTrack is NULL ");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    String getBrowsePath() {
        return browsePath;
    }

    void setBrowsePath(String browsePath) {
        this.browsePath = browsePath;
    }

    /**
     * Returns the station title; playDefinition receives this value as the station id.
     */
    String getStationId() {
        return radioStation != null ? radioStation.getTitle() : null;
    }

    /**
     * Returns the station's self link; playDefinition receives this value as the station name.
     */
    String getStationName() {
        return radioStation != null ? radioStation.getSelfLink() : null;
    }

    AmazonAccount getRadioStation() {
        return radioStation;
    }

    private void setRadioStation(AmazonAccount amazonAccount) {
        radioStation = amazonAccount;
    }

    /**
     * Parses the track's expiry and a network timestamp with the same pattern in GMT; the track
     * has expired only when now is strictly later, e.g. one millisecond past the expiry gives
     * compareTo 1. No expiry, or an unparsable one, counts as not expired. An expired track also
     * clears the SDK cache.
     */
    private boolean isTrackExpired(TrackDefinition trackDefinition) {
        boolean isExpired = false;
        try {
            if (trackDefinition.getAudioExpires() != null) {
                TimeZone gmtTime = TimeZone.getTimeZone("GMT");
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
                dateFormat.setTimeZone(gmtTime);
                // currentTimestamp may contact each time server in turn, so this check can block
                // the navigation path that calls it.
                String getTimeStamp = currentTimestamp();

                AppServices.log("sdk.amazon", "PlayFiAmazonSingleton - AMAZON Track Expiry = " + dateFormat.parse(trackDefinition.getAudioExpires()) + "  getTimeStamp = " + dateFormat.parse(getTimeStamp));
                AppServices.log("sdk.amazon", "PlayFiAmazonSingleton - AMAZON GET TIME " + dateFormat.parse(trackDefinition.getAudioExpires()).getTime() + "  getTimeStamp = " + dateFormat.parse(getTimeStamp).getTime());

                Date expiryDateInGMT = new Date(dateFormat.parse(trackDefinition.getAudioExpires()).getTime());
                Date currentDateInGMT = new Date(dateFormat.parse(getTimeStamp).getTime());

                AppServices.log("sdk.amazon", "PlayFiAmazonSingleton - AMAZON COMPARE current UTC with TrackExpiry DATE = " + currentDateInGMT.compareTo(expiryDateInGMT));

                if (currentDateInGMT.compareTo(expiryDateInGMT) > 0) {
                    isExpired = true;
                    AppServices.log("sdk.amazon", "PlayFiAmazonSingleton - AMAZON Track has Expired clear native cache data ");
                    amazonSdk.clearCache();
                }
            }
        } catch (ParseException e) {
            //NoOp
        }
        return isExpired;
    }

    /**
     * Each has-check is false before any chunk has been browsed, since chunkDescription is null
     * then.
     */
    private boolean hasNextTrack() {
        return chunkDescription != null && chunkDescription.getNextTrackPointer() != null;
    }

    private boolean hasPrevTrack() {
        return chunkDescription != null && chunkDescription.getPrevTrackPointer() != null;
    }

    private boolean hasLastTrack() {
        return chunkDescription != null && chunkDescription.getLastTrackPointer() != null;
    }

    private boolean hasFirstTrack() {
        return chunkDescription != null && chunkDescription.getFirstTrackPointer() != null;
    }

    /**
     * Radio forward step: at the last index of radioTracks with a next pointer, the next chunk is
     * loaded and the pointer's index used as is; otherwise the index increments. At the last index
     * with no next pointer the index passes the end and radioTracks.get throws, which playNext
     * turns into false. An expired track is refetched and read at the same index.
     */
    private TrackInstance nextTrackInstance(AtomicInteger position) throws AmazonException {
        BrowseSuperSet superSet;
        AtomicReference<String> naturalPathTitleHolder;
        TrackInstance repeatTrackInstance;
        if (((radioTracks.size() - 1) == position.get()) && hasNextTrack()) {
            TrackPointer nextTrackPointer = chunkDescription.getNextTrackPointer();
            position.set(nextTrackPointer.getIndexWithinChunk());
            String nextPath = nextTrackPointer.getChunk();
            naturalPathTitleHolder = new AtomicReference<>();
            nextPath = splitChunkPath(nextPath, naturalPathTitleHolder);
            String finalNextPath;
            if (TextUtils.isEmpty(nextPath)) {
                finalNextPath = nowPlaying.getTrackDefinition().getPath();
            } else {
                finalNextPath = nowPlaying.getTrackDefinition().getPath() + nextPath;
            }
            String title = naturalPathTitleHolder.get();
            try {
                AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON FINAL PATH  = " + finalNextPath);
                // An auth failure posts the logout message and the exception is rethrown to
                // playNext, which resets playback.
                superSet = browseChunk(finalNextPath, title, false);
                if (!(superSet == null) && !(superSet.getTrackChunkDesc() == null) && !(superSet.getTrackChunkDesc().getTrackInstances() == null) && !(superSet.getTrackChunkDesc().getTrackInstances().getInstanceList() == null)) {
                    radioTracks = new ArrayList<>(Arrays.asList(superSet.getTrackChunkDesc().getTrackInstances().getInstanceList()));
                }
            } catch (AmazonException e) {
                e.printStackTrace();
                if (e.getErrorEnum() == AmazonErrorCode.PLAYFI_AMAZON_AUTHENTICATION_REQUIRED) {
                    AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON  browse() FAILED ERROR CODE due to AMAZON_AUTHENTICATION_REQUIRED");
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("access_token_expired_error_message", "");
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
                throw e;
            }
        } else {
            position.set(position.incrementAndGet());
        }

        repeatTrackInstance = radioTracks.get(position.get());
        if (repeatTrackInstance != null) {
            TrackDefinition trackDefinition = repeatTrackInstance.getTrackDefinition();
            // The refetched chunk replaces radioTracks and the same index is read from it.
            if (trackDefinition != null && isTrackExpired(trackDefinition)) {
                BrowseSuperSet fetchedSuperSet = browseChunk(trackDefinition.getPath(), trackDefinition.getLabel(), false);
                if (!(fetchedSuperSet == null) && !(fetchedSuperSet.getTrackChunkDesc() == null) && !(fetchedSuperSet.getTrackChunkDesc().getTrackInstances() == null) && !(fetchedSuperSet.getTrackChunkDesc().getTrackInstances().getInstanceList() == null)) {
                    radioTracks = new ArrayList<>(Arrays.asList(fetchedSuperSet.getTrackChunkDesc().getTrackInstances().getInstanceList()));
                    repeatTrackInstance = radioTracks.get(position.get());
                }
            }
        } else {
            repeatTrackInstance = null;
        }

        return repeatTrackInstance;
    }

    /**
     * Browses a path with no extra segment and, when the response has a chunk, makes it the
     * current chunkDescription; refetches of an expired track therefore also change the paging
     * pointers.
     */
    private BrowseSuperSet browseChunk(String prevPath, String title, boolean isShuffleChunkAdded) {
        BrowseSuperSet superSet = browse(prevPath, title, isShuffleChunkAdded, "");
        if (!(superSet == null) && !(superSet.getTrackChunkDesc() == null)) {
            chunkDescription = superSet.getTrackChunkDesc();
        }
        return superSet;
    }

    /**
     * Radio backward step: the index decrements, and below 0 with a previous pointer the previous
     * chunk is loaded and the pointer index added to its size, e.g. -1 with 20 tracks gives 19. An
     * expired track is refetched and read at the same index.
     */
    private TrackInstance prevTrackInstance(AtomicInteger position) throws AmazonException {
        BrowseSuperSet superSet;
        AtomicReference<String> naturalPathTitleHolder;
        TrackInstance repeatTrackInstance;
        position.set(position.decrementAndGet());
        if (position.get() < 0 && hasPrevTrack()) {
            TrackPointer prevTrackPointer = chunkDescription.getPrevTrackPointer();
            position.set(prevTrackPointer.getIndexWithinChunk());

            String nextPath = prevTrackPointer.getChunk();
            naturalPathTitleHolder = new AtomicReference<>();
            nextPath = splitChunkPath(nextPath, naturalPathTitleHolder);
            String finalPrevPath;
            if (TextUtils.isEmpty(nextPath)) {
                finalPrevPath = nowPlaying.getTrackDefinition().getPath();
            } else {
                finalPrevPath = nowPlaying.getTrackDefinition().getPath() + nextPath;
            }
            String title = naturalPathTitleHolder.get();
            try {
                AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON FINAL PATH  = " + finalPrevPath);
                superSet = browseChunk(finalPrevPath, title, false);
                if (!(superSet == null) && !(superSet.getTrackChunkDesc() == null) && !(superSet.getTrackChunkDesc().getTrackInstances() == null) && !(superSet.getTrackChunkDesc().getTrackInstances().getInstanceList() == null)) {
                    radioTracks = new ArrayList<>(Arrays.asList(superSet.getTrackChunkDesc().getTrackInstances().getInstanceList()));
                    position.set(radioTracks.size() + position.get());
                }
            } catch (AmazonException e) {
                e.printStackTrace();
                if (e.getErrorEnum() == AmazonErrorCode.PLAYFI_AMAZON_AUTHENTICATION_REQUIRED) {
                    AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON  browse() FAILED ERROR CODE due to AMAZON_AUTHENTICATION_REQUIRED");
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("access_token_expired_error_message", "");
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
                throw e;
            }
        }
        repeatTrackInstance = radioTracks.get(position.get());
        if (repeatTrackInstance != null) {
            TrackDefinition trackDefinition = repeatTrackInstance.getTrackDefinition();
            if (trackDefinition != null && isTrackExpired(trackDefinition)) {
                BrowseSuperSet fetchedSuperSet = browseChunk(trackDefinition.getPath(), trackDefinition.getLabel(), false);
                if (!(fetchedSuperSet == null) && !(fetchedSuperSet.getTrackChunkDesc() == null) && !(fetchedSuperSet.getTrackChunkDesc().getTrackInstances() == null) && !(fetchedSuperSet.getTrackChunkDesc().getTrackInstances().getInstanceList() == null)) {
                    radioTracks = new ArrayList<>(Arrays.asList(fetchedSuperSet.getTrackChunkDesc().getTrackInstances().getInstanceList()));
                    repeatTrackInstance = radioTracks.get(position.get());
                }
            }
        } else {
            repeatTrackInstance = null;
        }

        return repeatTrackInstance;
    }

    /**
     * True only when the current track's tag equals trackIdentifier and its thumb rating equals
     * THUMBS_UP's value, both ignoring case; it looks at nowPlaying only.
     */
    boolean isThumbsUp(String trackIdentifier) {
        TrackInstance nowPlaying = getNowPlaying();
        return nowPlaying != null &&
            (nowPlaying.getTrackDefinition() != null) &&
            (nowPlaying.getTrackDefinition().getTrackTag()).equalsIgnoreCase(trackIdentifier) &&
            nowPlaying.getTrackDefinition().getThumbRating().equalsIgnoreCase(AmazonTrackRating.THUMBS_UP.getValue());
    }

    boolean isThumbsDown(String trackIdentifier) {
        TrackInstance nowPlaying = getNowPlaying();
        return nowPlaying != null &&
            (nowPlaying.getTrackDefinition() != null) &&
            (nowPlaying.getTrackDefinition().getTrackTag()).equalsIgnoreCase(trackIdentifier) &&
            nowPlaying.getTrackDefinition().getThumbRating().equalsIgnoreCase(AmazonTrackRating.THUMBS_DOWN.getValue());
    }

    /**
     * Splits a pointer chunk into path and title at the first '#': "p#T" returns "p" and sets the
     * holder to "T"; "a#b#c" returns "a" with "b". A value without '#' is returned unchanged with
     * the holder left unset, and null or empty returns null.
     */
    String splitChunkPath(String toSplit, AtomicReference<String> naturalPathTitleHolder) {
        if (!TextUtils.isEmpty(toSplit)) {
            if (toSplit.contains("#")) {
                String[] split = toSplit.split("#", -1);
                toSplit = split[0];
                naturalPathTitleHolder.set(split[1]);
            }
        } else {
            toSplit = null;
        }
        return toSplit;
    }

    /**
     * Builds the path from the playable's browse path plus the pointer's chunk part and browses it
     * with the chunk's title; returns null when the playable has no natural pointer.
     */
    private BrowseSuperSet browseNatural(Playable playable) {
        BrowseSuperSet superSet = null;
        if (playable != null && playable.getNaturalTrackPointer() != null) {
            TrackPointer naturalTrackPointer = playable.getNaturalTrackPointer();

            String finalNaturalPath;
            String nextPath = naturalTrackPointer.getChunk();
            AtomicReference<String> naturalPathTitleHolder = new AtomicReference<>();
            nextPath = splitChunkPath(nextPath, naturalPathTitleHolder);
            if (TextUtils.isEmpty(nextPath)) {
                finalNaturalPath = playable.getBrowsePath();
            } else {
                finalNaturalPath = playable.getBrowsePath() + nextPath;
            }

            superSet = browse(finalNaturalPath, naturalPathTitleHolder.get(), false, "");
        }
        return superSet;
    }

    /**
     * Unlike browseNatural, the title from the chunk is kept only when the chunk part is empty;
     * otherwise an empty title is sent.
     */
    private BrowseSuperSet browseShuffle(Playable playable) {
        BrowseSuperSet superSet = null;
        if ((playable != null) && (playable.getShuffleTrackPointer() != null)) {
            TrackPointer shuffledTrackPointer = playable.getShuffleTrackPointer();
            String title = "";

            String nextPath = shuffledTrackPointer.getChunk();
            AtomicReference<String> naturalPathTitleHolder = new AtomicReference<>();
            nextPath = splitChunkPath(nextPath, naturalPathTitleHolder);
            String finalShuffledPath;
            if (TextUtils.isEmpty(nextPath)) {
                finalShuffledPath = playable.getBrowsePath();
                title = naturalPathTitleHolder.get();
            } else {
                finalShuffledPath = playable.getBrowsePath() + nextPath;
            }

            superSet = browse(finalShuffledPath, title, true, "");

        }
        return superSet;
    }


    /**
     * Reloads the chunk that nowPlaying's shuffle-toggled pointer names and moves nowPlaying and
     * the position to the pointer's index in it. Any failure, or a missing pointer, reverts
     * shuffle to the state before the toggle. Afterwards the zone is sent the shuffle-changed
     * command when its player is active or prepared.
     */
    private void refreshShuffleQueue(final boolean bIsShuffleNeeded) {
        if (nowPlaying != null) {
            if ((nowPlaying.getTrackDefinition().getPath() != null) && (nowPlaying.getShuffleToggledTrackPointer() != null)) {
                BrowseSuperSet superSet;
                TrackPointer shuffleToggledTrackPointer = nowPlaying.getShuffleToggledTrackPointer();

                String nextPath = shuffleToggledTrackPointer.getChunk();
                AtomicReference<String> naturalPathTitleHolder = new AtomicReference<>();
                nextPath = splitChunkPath(nextPath, naturalPathTitleHolder);
                String tempPath;
                if (TextUtils.isEmpty(nextPath)) {
                    tempPath = nowPlaying.getTrackDefinition().getPath();
                } else {
                    tempPath = nowPlaying.getTrackDefinition().getPath() + nextPath;
                }
                String title = naturalPathTitleHolder.get();
                int position = shuffleToggledTrackPointer.getIndexWithinChunk();
                AppServices.log("sdk.amazon", "AMAZON============PlayFiAmazonSingleton - In getShuffledTracksAndUpdatePlayQueue() SHUFFLE IS = " + bIsShuffleNeeded + "  Temp Path == " + tempPath);
                try {
                    superSet = browseChunk(tempPath, title, true);
                    if ((superSet == null) || (superSet.getTrackChunkDesc() == null) || (superSet.getTrackChunkDesc().getTrackInstances() == null) || (superSet.getTrackChunkDesc().getTrackInstances().getInstanceList() == null)) {
                        setShuffle(!bIsShuffleNeeded);
                    } else {
                        // A fixed-size list from the response, replacing the whole queue.
                        playQueue = Arrays.asList(superSet.getTrackChunkDesc().getTrackInstances().getInstanceList());
                        int exactPosition = position;
                        if (exactPosition < 0) {
                            exactPosition = playQueue.size() + exactPosition;
                        }

                        // An index beyond the new queue leaves nowPlaying and the position
                        // unchanged while the queue is replaced.
                        if (playQueue.size() > exactPosition) {
                            setNowPlaying(playQueue.get(exactPosition));
                            setPlayPosition(exactPosition);
                        }
                    }
                } catch (AmazonException e) {
                    e.printStackTrace();
                    if (e.getErrorEnum() == AmazonErrorCode.PLAYFI_AMAZON_AUTHENTICATION_REQUIRED) {
                        AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON  browse() FAILED ERROR CODE due to AMAZON_AUTHENTICATION_REQUIRED");
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("access_token_expired_error_message", "");
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                    setShuffle(!bIsShuffleNeeded);
                }
            }
            // Runs even after a successful reload when the pointer was missing from the start, so
            // shuffle is reverted when there is nothing to reload.
            if (nowPlaying.getShuffleToggledTrackPointer() == null) {
                setShuffle(!bIsShuffleNeeded);
            }
        }

        SpeakerEnums.ZoneLayout zone = getZone();
        if ((PlayerManager.getInstance().isActive(zone) || PlayerManager.getInstance().isPrepared(zone)))
            PlayerManager.getInstance().dispatchCommand(391807, new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", getZone()});

    }


    /**
     * Loads the chunk after the current one, or the first chunk under REPEAT_ALL when there is no
     * next one. On success it replaces playQueue, sets the position to the pointer's index
     * (negative counts from the end, -1 with 25 tracks gives 24) and returns true. Failures,
     * including an auth error that posts the logout message, return false.
     */
    private boolean loadNextPage(AtomicInteger currentPosition) {

        BrowseSuperSet superSet;

        if (nowPlaying != null && nowPlaying.getTrackDefinition().getPath() != null) {
            TrackPointer nextTrackPointer = null;
            if (hasNextTrack()) {
                nextTrackPointer = chunkDescription.getNextTrackPointer();
            } else if (getRepeatMode() == RepeatMode.REPEAT_ALL && hasFirstTrack()) {
                nextTrackPointer = chunkDescription.getFirstTrackPointer();
            }


            if (nextTrackPointer != null) {
                String nextPath = null;

                nextPath = nextTrackPointer.getChunk();
                AtomicReference<String> naturalPathTitleHolder = new AtomicReference<>();
                nextPath = splitChunkPath(nextPath, naturalPathTitleHolder);
                String finalNextPath;
                if (TextUtils.isEmpty(nextPath)) {
                    finalNextPath = nowPlaying.getTrackDefinition().getPath();
                } else {
                    finalNextPath = nowPlaying.getTrackDefinition().getPath() + nextPath;
                }
                String title = naturalPathTitleHolder.get();
                AppServices.log("sdk.amazon", "AMAZON============PlayFiAmazonSingleton - In getNextTracksAndUpdatePlayQueue(), NEXT Path == " + finalNextPath);
                try {
                    superSet = browseChunk(finalNextPath, title, true);
                    if ((superSet == null) || (superSet.getTrackChunkDesc() == null) || (superSet.getTrackChunkDesc().getTrackInstances() == null) || (superSet.getTrackChunkDesc().getTrackInstances().getInstanceList() == null)) {
                        AppServices.log("sdk.amazon", "AMAZON getNextTracksAndUpdatePlayQueue returned null BrowseSuperSet");

                    } else {
                        playQueue = Arrays.asList(superSet.getTrackChunkDesc().getTrackInstances().getInstanceList());
                        int exactPosition = nextTrackPointer.getIndexWithinChunk();
                        if (exactPosition < 0) {
                            exactPosition = playQueue.size() + exactPosition;
                        }
                        currentPosition.set(exactPosition);
                        setPlayPosition(exactPosition);
                        return true;
                    }
                } catch (AmazonException e) {
                    e.printStackTrace();
                    if (e.getErrorEnum() == AmazonErrorCode.PLAYFI_AMAZON_AUTHENTICATION_REQUIRED) {
                        AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON  browse() FAILED ERROR CODE due to AMAZON_AUTHENTICATION_REQUIRED");
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("access_token_expired_error_message", "");
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                }
            } else {
                AppServices.log("sdk.amazon", "AMAZON nextTrackPointer is NULL... Assuming no more tracks available on server ");
            }
        }
        return false;
    }

    /**
     * Mirror of loadNextPage backwards: the previous chunk, or the last chunk under REPEAT_ALL,
     * with the same index rule.
     */
    private boolean loadPrevPage(AtomicInteger currentPosition) {

        BrowseSuperSet superSet;

        if (nowPlaying != null && nowPlaying.getTrackDefinition().getPath() != null) {
            TrackPointer prevTrackPointer = null;
            if (hasPrevTrack()) {
                prevTrackPointer = chunkDescription.getPrevTrackPointer();
            } else if (getRepeatMode() == RepeatMode.REPEAT_ALL && hasLastTrack()) {
                prevTrackPointer = chunkDescription.getLastTrackPointer();
            }

            if (prevTrackPointer != null) {
                String nextPath = null;

                nextPath = prevTrackPointer.getChunk();
                AtomicReference<String> naturalPathTitleHolder = new AtomicReference<>();
                nextPath = splitChunkPath(nextPath, naturalPathTitleHolder);
                String finalNextPath;
                if (TextUtils.isEmpty(nextPath)) {
                    finalNextPath = nowPlaying.getTrackDefinition().getPath();
                } else {
                    finalNextPath = nowPlaying.getTrackDefinition().getPath() + nextPath;
                }
                String title = naturalPathTitleHolder.get();
                AppServices.log("sdk.amazon", "AMAZON============PlayFiAmazonSingleton - In getPrevTracksAndUpdatePlayQueue(), PREV Path == " + finalNextPath);
                try {
                    superSet = browseChunk(finalNextPath, title, true);
                    if ((superSet == null) || (superSet.getTrackChunkDesc() == null) || (superSet.getTrackChunkDesc().getTrackInstances() == null) || (superSet.getTrackChunkDesc().getTrackInstances().getInstanceList() == null)) {
                        AppServices.log("sdk.amazon", "AMAZON getPrevTracksAndUpdatePlayQueue returned null BrowseSuperSet");
                    } else {
                        playQueue = Arrays.asList(superSet.getTrackChunkDesc().getTrackInstances().getInstanceList());
                        int exactPosition = prevTrackPointer.getIndexWithinChunk();
                        if (exactPosition < 0) {
                            exactPosition = playQueue.size() + exactPosition;
                        }
                        currentPosition.set(exactPosition);
                        setPlayPosition(exactPosition);
                        return true;
                    }
                } catch (AmazonException e) {
                    if (e.getErrorEnum() == AmazonErrorCode.PLAYFI_AMAZON_AUTHENTICATION_REQUIRED) {
                        AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON  browse() FAILED ERROR CODE due to AMAZON_AUTHENTICATION_REQUIRED");
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("access_token_expired_error_message", "");
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                    e.printStackTrace();
                }
            } else {
                AppServices.log("sdk.amazon", "AMAZON prevTrackPointer is NULL... Assuming no more tracks available on server ");
            }
        }
        return false;
    }

    /**
     * Asks PlayerManager for the elapsed time; it does not use playbackPositionMs from onProgress.
     */
    long getPlaybackPosition() {
        long playbackPosition = 0;

        PlayerManager playback = PlayerManager.getInstance();
        if (playback != null) {
            playbackPosition = playback.getElapsedTime();
        }
        return playbackPosition;
    }

    void flushState() {
        PlayerManager playerManager = PlayerManager.getInstance();
        if (playerManager != null) {
            playerManager.resetClock();
        }
    }

    /**
     * With true, sends a STOP report with USER_INACTIVE under the same player-state check as
     * cleanupPlayback; false does nothing.
     */
    void reportUserInactive(boolean bUserInactive) {
        if (bUserInactive) {
            SpeakerEnums.ZoneLayout zone = getZone();

            if ((PlayerManager.getInstance().isActive(zone) || PlayerManager.getInstance().isPrepared(zone)) && (PlayerManager.getInstance().getMediaType(zone) == PlayerTypes.MusicService.AMAZON_TRACK || PlayerManager.getInstance().
                getMediaType(zone) == PlayerTypes.MusicService.AMAZON_RADIO) && getNowPlaying() != null) {
                reportPlaybackEvent(AmazonPlaylistRef.STOP.getValue(), AmazonTrackRef.USER_INACTIVE.getValue(), getNowPlaying().getPlaybackEventCollector(), false, playbackPositionMs);


            } else {
                AppServices.log("sdk.amazon", "PlayFiAmazonSingleton -  AMAZON playbackEventReporting Not called as NowPlayingTrack is NULL ");
            }
        }
    }

    //Amazon Specific
    synchronized void setSessionListener(AmazonListener sessionListener) {
        // The handler's logout path calls this listener, so it needs to be set before any
        // authentication failure is posted.
        this.sessionListener = sessionListener;
    }

    boolean isReady() {
        return ready;
    }

    void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Used by reinitSdk; the endpoint saved through setConfig does not change it, and saveConfig
     * only logs it.
     */
    private String getBaseUrl() {
        return "https://music-api.amazon.com/";
    }

    /**
     * Maps the saved type string back to an endpoint type; a missing or unknown value, including
     * "amazon_browse" that saveConfig writes for PRODUCTION, returns PRODUCTION.
     */
    AmazonAccountState.AmazonEndpointType getConfigType() {
        String configUrl = prefs.getString("amazon_config_type", null);
        AmazonAccountState.AmazonEndpointType configType;
        AppServices.log("sdk.amazon", "PlayFiAmazonSingleton - !!!!!!!!!!!!!!!!!!!!!!!!!! getSelectedConfigType  ConfigUrl " + configUrl);


        if (configUrl != null && configUrl.equalsIgnoreCase("amazon_sandbox_production")) {
            configType = AmazonAccountState.AmazonEndpointType.SANDBOX_PRODUCTION;
        } else if (configUrl != null && configUrl.equalsIgnoreCase("amazon_sandbox_edgecase")) {
            configType = AmazonAccountState.AmazonEndpointType.SANDBOX_EDGE_CASE;
        } else if (configUrl != null && configUrl.equalsIgnoreCase("amazon_user_entered_endpoint")) {
            configType = AmazonAccountState.AmazonEndpointType.USER_ENTERED_ENDPOINT;
        } else {
            configType = AmazonAccountState.AmazonEndpointType.PRODUCTION;
        }


        return configType;
    }


    /**
     * Keeps the choice in memory for logout and saves it now; the saved URL returned by saveConfig
     * is not used.
     */
    void setConfig(AmazonAccountState.AmazonEndpointType configType, String configUrl) {
        this.configType = configType;
        this.configUrl = configUrl;
        AppServices.log("sdk.amazon", "PlayFiAmazonSingleton - !!!!!!!!!!!!!!!!!!!!!!!!!! Selected ConfigType " + this.configType);
        saveConfig(configType, configUrl);
    }

    /**
     * A user-entered endpoint saves the given URL; any other type saves the URL that amazonSdk
     * lists for it. When amazonSdk returns no map nothing is written and null is returned. Types
     * without a case keep "amazon_browse", which reads back as PRODUCTION.
     */
    private String saveConfig(AmazonAccountState.AmazonEndpointType configType, String configUrl) {
        String selectedConfigUrlString = "";
        String selectedConfigTypeString = "amazon_browse";
        SharedPreferences.Editor prefEditor = prefs.edit();

        if (configType == AmazonAccountState.AmazonEndpointType.USER_ENTERED_ENDPOINT) {
            selectedConfigUrlString = configUrl;
            selectedConfigTypeString = "amazon_user_entered_endpoint";
            prefEditor.putString("amazon_selected_config_url", selectedConfigUrlString);
            prefEditor.putString("amazon_config_type", selectedConfigTypeString);
            prefEditor.apply();
        } else {
            HashMap<AmazonAccountState.AmazonEndpointType, String> endpointDict = amazonSdk.getEndpointUrls();
            if (endpointDict != null) {
                selectedConfigUrlString = endpointDict.get(configType);
                prefEditor.putString("amazon_selected_config_url", selectedConfigUrlString);
                switch (configType) {
                    case PRODUCTION:
                        selectedConfigTypeString = "amazon_browse";
                        break;
                    case SANDBOX_EDGE_CASE:
                        selectedConfigTypeString = "amazon_sandbox_edgecase";
                        break;
                    case SANDBOX_PRODUCTION:
                        selectedConfigTypeString = "amazon_sandbox_production";
                        break;
                    default:
                        break;
                }
                prefEditor.putString("amazon_config_type", selectedConfigTypeString);
                prefEditor.apply();
            } else {
                selectedConfigUrlString = null;
            }
        }
        AppServices.log("sdk.amazon", "PlayFiAmazonSingleton - !!!!!!!!!!!!!!!!!!!!!!!!!! SAVED  SelectedConfigUrl " + selectedConfigUrlString);
        AppServices.log("sdk.amazon", "PlayFiAmazonSingleton - !!!!!!!!!!!!!!!!!!!!!!!!!! SAVED  SelectedConfigType " + selectedConfigTypeString);
        AppServices.log("sdk.amazon", "PlayFiAmazonSingleton - !!!!!!!!!!!!!!!!!!!!!!!!!! SAVED  getSelectedConfigurationUrl " + getBaseUrl());
        return selectedConfigUrlString;
    }

    /**
     * Any saved token counts as signed in without being checked; only when none is saved does
     * amazonSdk's server availability answer decide.
     */
    boolean isSignedIn() {
        PreferenceStore pref = PreferenceStore.getInstance(context);
        String token = pref.getString("amazon_access_token", null);
        return (token == null) ? amazonSdk.checkServerAvailability() : true;
    }

    /**
     * Returns false only for track playback with repeat true when the current track matches the
     * last queue entry by tag and title, ignoring case, with no next chunk and no repeat-all.
     * Every other case allows advancing.
     */
    boolean canAdvance(PlayerTypes.MusicService audioSourceEnum, boolean repeat) {
        boolean proceed = true;
        if (audioSourceEnum == PlayerTypes.MusicService.AMAZON_TRACK) {
            TrackInstance nowPlaying = getNowPlaying();
            List<TrackInstance> playQueue = getPlayQueue();
            //Now playing should not be the last track in the play queue to be true
            if (nowPlaying != null && nowPlaying.getTrackDefinition() != null &&
                (playQueue != null && playQueue.get(playQueue.size() - 1).getTrackDefinition() != null) &&
                (nowPlaying.getTrackDefinition().getTrackTag().equalsIgnoreCase(playQueue.get(playQueue.size() - 1).getTrackDefinition().getTrackTag())) &&
                (nowPlaying.getTrackDefinition().getTitle() != null) && (playQueue.get(playQueue.size() - 1).getTrackDefinition().getTitle() != null) &&
                (nowPlaying.getTrackDefinition().getTitle().equalsIgnoreCase(playQueue.get(playQueue.size() - 1).getTrackDefinition().getTitle()))
                && (getRepeatMode() != RepeatMode.REPEAT_ALL) && !hasNextTrack() && repeat) {
                proceed = false;
            }
        }
        return proceed;
    }

    /**
     * Radio can go back only when a previous chunk exists; tracks cannot only at index 0 with no
     * previous chunk and no repeat-all.
     */
    boolean canGoBack(PlayerTypes.MusicService audioSourceEnum) {
        boolean proceed = true;
        if (audioSourceEnum == PlayerTypes.MusicService.AMAZON_RADIO) {
            proceed = hasPrevTrack();
        } else if ((audioSourceEnum == PlayerTypes.MusicService.AMAZON_TRACK) && (getPlayPosition() == 0) && (getRepeatMode() != RepeatMode.REPEAT_ALL) && !hasPrevTrack()) {
            proceed = false;
        }
        return proceed;
    }

    boolean isCurrentThumbedDown() {
        synchronized (ratingLock) {
            // Requires a rating URI before comparing, so tracks that cannot be rated never report
            // a thumb state.
            return nowPlaying != null && nowPlaying.getTrackDefinition() != null && nowPlaying.getTrackDefinition().getRatingUri() != null
                && isThumbsDown(nowPlaying.getTrackDefinition().getTrackTag());
        }
    }

    boolean isCurrentThumbedUp() {
        synchronized (ratingLock) {
            return nowPlaying != null && nowPlaying.getTrackDefinition() != null && nowPlaying.getTrackDefinition().getRatingUri() != null
                && isThumbsUp(nowPlaying.getTrackDefinition().getTrackTag());
        }
    }

    /**
     * Starts clearing authorization asynchronously and calls the callback's onError at once,
     * before clearing completes; authError may be null when no library error caused it.
     */
    private void clearAuthorization(AuthError authError, AmazonAuthListener authCallback) {
        authManager.a(new com.amazon.identity.auth.device.e.a_2() {
            @Override
            public void a(AuthError authError) {
                AppServices.logError("sdk.amazon", "AMAZON : clearAuthorizationState : Error clearing authorization state.", authError);
            }

            @Override
            public void a(Bundle bundle) {
                AppServices.logInfo("sdk.amazon", "AMAZON : clearAuthorizationState : SUCCESS clearing authorization state." + bundle);
            }
        });
        if (authCallback != null) {
            authCallback.onError(authError);
        }
    }

    @Override
    public void onControllerEvent(ControllerEvent eventEnum, String stateCommand, SpeakerEnums.ZoneLayout zoneEnum) {
        // Events for other zones are ignored.
        if (zoneEnum == getZone()) {
            switch (eventEnum) {
                case STATE_PAIRED:
                case LINK_ATTEMPT_COMPLETE:
                case LINKED_DEVICE_TAKE_OVER:
                case UNLINK_ATTEMPT_COMPLETE:
                case COMMUNICATION_LOST:
                case POWER_OFF:
                    // Each listed pairing, linking or connection change rebuilds the device id
                    // list sent to amazonSdk.
                    AppServices.log("sdk.amazon", " AMAZON stateChanged = " + eventEnum);
                    updateDeviceList();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Joins the primary device id and every other device in the zone with "-", primary first, e.g.
     * "A-B-C". Devices whose id equals the primary's, ignoring case, are skipped; nothing is sent
     * without a primary device.
     */
    private void updateDeviceList() {
        Device primaryDevice = PlayFiController.getInstance().getPrimaryDevice(getZone());
        if (primaryDevice != null) {
            String primaryDeviceUuid = primaryDevice.getFirstCompositeId();
            AppServices.log("sdk.amazon", " AMAZON Primary Device = " + primaryDeviceUuid);
            List<Device> linkedDeviceList = PlayFiController.getInstance().getDevices(getZone());
            String macList = primaryDeviceUuid;

            for (Device linkedDevice : linkedDeviceList) {
                if (!linkedDevice.getFirstCompositeId().equalsIgnoreCase(primaryDevice.getFirstCompositeId()) && (PlayFiController.getInstance().isDeviceInZone(linkedDevice, getZone()))) {
                    macList = macList + "-" + linkedDevice.getFirstCompositeId();
                }
            }
            try {
                setMacAddress(macList);
            } catch (AmazonException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the interactive authorization result. On success it calls authManager.a with SCOPES
     * and a listener whose Bundle callback reads the token, checks and stores it, requests the
     * profile, notifies authCallback and broadcasts the sign-in. Errors in either step end in
     * clearAuthorization with authCallback.
     */
    private class AuthorizationListener implements com.amazon.identity.auth.device.authorization.a.b_2 {

        @Override
        public void a(Bundle response) {
            try {
                authManager.a(PlayFiAmazonSingleton.SCOPES, new com.amazon.identity.auth.device.e.a_2() {
                    @Override
                    public void a(AuthError authError) {
                        AppServices.logError("sdk.amazon", "AuthError during getToken", authError);
                        clearAuthorization(authError, authCallback);
                    }

                    @Override
                    public void a(Bundle bundle) {
                        String accessToken = bundle.getString(com.amazon.identity.auth.device.authorization.a.c_2.a_2.TOKEN.B);
                        try {
                            // An AmazonException from the check skips storing and ends in
                            // clearAuthorization; the returned flag is not used.
                            checkAccessToken(accessToken);
                            storeAccessToken(accessToken);
                            // The profile arrives later in ProfileListener, so email may still
                            // hold its earlier value when authCallback is notified.
                            authManager.b(new ProfileListener());
                            if (authCallback != null) {
                                authCallback.onSuccess(bundle);
                            }
                            sendLoggedInBroadcast(PlayerTypes.MusicService.AMAZON_TRACK);
                        } catch (AmazonException e) {
                            e.printStackTrace();
                            clearAuthorization(null, authCallback);
                        }
                    }
                });
            } catch (Exception e) {
                // Any exception while making the call is reported to authCallback as an error with
                // no AuthError.
                clearAuthorization(null, authCallback);
            }

        }

        @Override
        public void a(AuthError authError) {
            AppServices.logError("sdk.amazon", "AuthError during authorization", authError);
            clearAuthorization(authError, authCallback);
        }

        @Override
        public void b(Bundle arg0) {
            // A cancellation leaves any stored token and authorization state as they were.
            AppServices.logInfo("sdk.amazon", "User cancelled authorization");
            if (authCallback != null) {
                authCallback.onCancel(arg0);
            }

        }
    }

    /**
     * Fills email from the profile bundle; an error only logs and leaves email unchanged.
     */
    private class ProfileListener implements com.amazon.identity.auth.device.e.a_2 {

        @Override
        public void a(AuthError authError) {
            AppServices.logError("sdk.amazon", authError.getMessage(), authError);
            AppServices.log("sdk.amazon", "ERROR: Request for profile information failed.\nPlease log out, and then try logging in again.");
        }

        @Override
        public void a(Bundle response) {

            Bundle profileBundle = response.getBundle(com.amazon.identity.auth.device.authorization.a.c_2.a_2.PROFILE.B);

            if (profileBundle == null) {
                AppServices.log("sdk.amazon", "Profile profileBundle is NULL =====");
                email = "";
            } else {
                email = profileBundle.getString(com.amazon.identity.auth.device.authorization.a.c_2.c_3.EMAIL.e);
            }
        }
    }

    /**
     * Every outcome writes tokenRetryState, which ends waitForFreshToken's polling; only a token
     * that passes the check is stored and reported as received.
     */
    private class FreshTokenListener implements com.amazon.identity.auth.device.e.a_2 {
        @Override
        public void a(AuthError authError) {
            AppServices.logError("sdk.amazon", authError.getMessage(), authError);
            String errorMessage = "AMAZON TOKEN called from background : ERROR: Request for getToken failed.\nPlease log out, and then try logging in again.";
            AppServices.log("sdk.amazon", errorMessage);
            tokenRetryState = EpisodeInfo.FAILED_TO_RECEIVE_FRESH_TOKEN;
        }

        @Override
        public void a(Bundle response) {
            if (response != null) {
                String authToken = response.getString(com.amazon.identity.auth.device.authorization.a.c_2.a_2.TOKEN.B);
                if (authToken != null) {
                    try {
                        checkAccessToken(authToken);
                        storeAccessToken(authToken);
                        tokenRetryState = EpisodeInfo.RECEIVED_FRESH_TOKEN_SUCCESSFULLY;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        tokenRetryState = EpisodeInfo.FAILED_TO_RECEIVE_FRESH_TOKEN;
                    }
                } else {
                    AppServices.log("sdk.amazon", "AMAZON authToken called from background is NULL ");
                    tokenRetryState = EpisodeInfo.FAILED_TO_RECEIVE_FRESH_TOKEN;
                }
            } else {
                AppServices.log("sdk.amazon", "AMAZON getToken called from background : returned NULL response ");
                tokenRetryState = EpisodeInfo.FAILED_TO_RECEIVE_FRESH_TOKEN;

            }
        }
    }

    /**
     * Result of refreshToken: a token that passes the check is stored, the profile requested and
     * autoTokenCallback told of success. A missing response, missing token, failed check or
     * library error clears authorization and reports onError to autoTokenCallback.
     */
    private class AutoAccessTokenListener implements com.amazon.identity.auth.device.e.a_2 {


        @Override
        public void a(AuthError authError) {
            AppServices.logError("sdk.amazon", authError.getMessage(), authError);
            String errorMessage = "AMAZON AutoAccessTokenListener ERROR: Request for getToken failed.\nPlease log out, and then try logging in again.";
            AppServices.log("sdk.amazon", errorMessage);
            clearAuthorization(authError, autoTokenCallback);
        }

        @Override
        public void a(Bundle response) {
            if (response != null) {
                String authToken = response.getString(com.amazon.identity.auth.device.authorization.a.c_2.a_2.TOKEN.B);
                if (authToken != null) {
                    try {
                        checkAccessToken(authToken);

                        storeAccessToken(authToken);
                        if (authManager != null) {
                            authManager.b(new ProfileListener());
                        }
                        if (autoTokenCallback != null) {
                            autoTokenCallback.onSuccess(response);
                        }
                        sendLoggedInBroadcast(PlayerTypes.MusicService.AMAZON_TRACK);
                    } catch (AmazonException e) {
                        e.printStackTrace();
                        clearAuthorization(null, autoTokenCallback);
                    }
                } else {
                    AppServices.log("sdk.amazon", "AMAZON AutoAccessTokenListener authToken is NULL : Need to perform refresh login.");
                    clearAuthorization(null, autoTokenCallback);
                }
            } else {
                AppServices.log("sdk.amazon", "AMAZON AutoAccessTokenListener returned NULL response ");
                clearAuthorization(null, autoTokenCallback);
            }
        }
    }
}

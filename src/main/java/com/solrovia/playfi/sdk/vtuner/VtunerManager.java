package com.solrovia.playfi.sdk.vtuner;

import org.apache.http.conn.ConnectTimeoutException;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Patterns;

import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.ErrorListener;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlaybackEventListener;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This class is responsible for all the playback functionality of vTuner songs. It also initiates API calls.
 */
class VtunerManager implements PlaybackEventListener, ErrorListener {
    /**
     * Language choices handed to the session through setClientInfo in initialize; each constant
     * holds a fixed numeric code set by its constructor.
     */
    protected enum Language {
        FRENCH( 1 ),
        ENGLISH( 2 ),
        CHINESE_TRADITIONAL( 3 ),
        CHINESE_SIMPLIFIED( 4 ),
        JAPANESE( 5 ),
        KOREAN( 6 ),
        PORTUGUESE( 7 ),
        GERMAN( 8 ),
        DUTCH( 9 ),
        ITALIAN( 10 ),
        SPANISH( 11 ),
        RUSSIAN( 12 );

        private int code;

        Language( int code ) {
            this.code = code;
        }
    }

    private final String logTag = "sdk.vtunersdk";
    private final String logPrefix = "PlayFiVtunerSingleton - ";
    /**
     * Set true by handlePlaybackState(true) and false on any stop; while it is true, playStation
     * and playPodcast skip calling handlePlaybackState again, so callbacks are registered once per
     * playback start.
     */
    private boolean loading = false;

    private Context context;
    /**
     * Resource id of the favorites label; every initialize call overwrites it, and
     * loadTopLevelItems reads it for logging.
     */
    private int favoritesStringId;

    /**
     * Maps a station or podcast id to the bookmark URL seen in the favorites folder. A key being
     * present is what the isFavorite checks test, and the remove methods call the stored URL to
     * unbookmark.
     */
    private HashMap<String, String> favoriteUrls;
    private VtunerConfig session;
    private PackageInfo packageInfo;
    /**
     * SearchUrls entry from the root listing; the search methods need it and fetch it lazily when
     * loadTopLevelItems has not set it.
     */
    private SearchUrls rootFolder;
    private BrowseRequest favoritesDirectory;
    /**
     * Copy of the last non-empty favorites listing from the API; loadDirectoryItems returns it
     * when a caller does not ask for a fresh load. Null until favorites are first fetched.
     */
    private ArrayList<Object> favoritesSnapshot;
    private Track2 currentStation;
    private Podcast currentPodcast;
    private PodcastInfo currentEpisode;
    private Profile currentCategory;
    /**
     * Changes value each time handlePodcastSeekState dispatches command 391807, so that command is
     * sent only when the result of onStateChanged changes; playPodcastEpisode resets it to false
     * for each new episode.
     */
    private boolean seekForwardDisabled;

    //Used for Automated Testing
    private AudioRecord audioRecord = null;
    /**
     * Minimum AudioRecord buffer size in bytes, computed in startAutomatedTest; recordingLoop
     * reads and averages blocks of exactly this size.
     */
    private int bufferSize = 0;
    private Thread recordingThread = null;
    /**
     * Volatile because recordingLoop polls it on its own thread while stopRecording clears it from
     * another thread.
     */
    private volatile boolean recording = false;
    private Callback testListener;
    private File testFile;
    private File tempTestFile;
    private OutputStreamWriter testWriter;
    private BufferedReader testReader;
    /**
     * Fields of the current test line split on tabs: index 0 is the URL, 1 the result and 2 the
     * level or return code, the three values writeTestRecord writes.
     */
    private String[] testRecord;
    /**
     * Becomes true after the first full read of the station file; from then on runTestLoop copies
     * non-FAILED lines straight to the output and replays only FAILED ones.
     */
    private boolean passCompleted;
    private int passCount;
    /**
     * Running level computed by recordingLoop; a value of 26 or more scores the sampled station as
     * SUCCESS.
     */
    private int averageLevel;
    private boolean testTimedOut;
    private boolean playbackActive;
    private PlayerTypes.MusicService sourceType;
    private PlayerTypes.MusicService getSourceType(){ return sourceType; }
    /**
     * Timer that verifyTask schedules for 40000 ms; the stop path in handlePlaybackState cancels
     * it when playback ends before the sample does.
     */
    protected Timer testTimer;
    /**
     * Keep-screen-on state captured before the test starts; closeTestRun turns the setting back
     * off when the test was the one that turned it on.
     */
    private boolean wasPlayingBeforeTest;
    /**
     * Location header from the most recent redirect seen by detectContentType, cleared on every
     * probe; playUrl plays it directly for playlist types 1, 6 and 7.
     */
    private String redirectUrl;
    /**
     * Queue of stream URLs taken from a playlist; playUrl and the test player take entries from
     * index 0 before probing a URL again.
     */
    private Vector<String> pendingUrls = null;
    /**
     * new Handler() binds to the Looper of the thread that first calls getInstance, since the
     * instance is built then; verifyTask runs on it.
     */
    private Handler handler = new Handler();
    /**
     * Polls every 500 ms until the player reports the playback zone active, then starts sampling
     * the microphone and schedules advanceAfterRecording 40000 ms later, so each test station is
     * sampled for about 40 seconds.
     */
    private Runnable verifyTask = new Runnable() {
        @Override
        public void run() {
            if ( PlayerManager.getInstance().isActive(playbackDevice)) {
                startRecording();
                TimerTask t = new TimerTask() {
                    @Override
                    public void run() {
                        advanceAfterRecording(playbackDevice);
                        // Cleared after the sample is scored so the stop path does not cancel a
                        // timer that has already fired.
                        testTimer = null;
                    }
                };
                testTimer = new Timer();
                testTimer.schedule( t, 40000 );
            }
            else {
                handler.postDelayed( verifyTask, 500 );
            }
        }
    };
    /**
     * Bound to the main Looper; onStopped uses it to release the listener on the main thread.
     */
    private final Handler mainHandler = new Handler( Looper.getMainLooper() );


    /** 
     * Constructor for VtunerManager class.
     */
    VtunerManager() {
    }

    /** 
     * Static method to get the instance of the VtunerManager class.
     * This is the entry point to get access with the VtunerManager class and player.
     * @return the VtunerManager instance
     */
    static synchronized VtunerManager getInstance() {
        // SingletonHolder is initialised on first access to INSTANCE, which the JVM does once, so
        // every caller shares one VtunerManager.
        return VtunerManager.SingletonHolder.INSTANCE;
    }

    /** 
     * Method to obtain the Login Email Address if it exists. If not, it returns the device's MAC address
     * @return Logged In Email Address if it exists 
     */
    private String getAccountIdentifier() {
        //Set below variable true if an account name matches the e-mail pattern
        boolean foundEmail = false;

        String loggedinEmail = null;

        // Accounts are read only with GET_ACCOUNTS granted; without it the result is null, which
        // makes the hashing in getHashedAccountId fail inside its try, so that method logs and
        // returns null.
        if (ActivityCompat.checkSelfPermission(context, 
                Manifest.permission.GET_ACCOUNTS) ==                                  
                PackageManager.PERMISSION_GRANTED) {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;   // API level 8+

            Account[] accounts = AccountManager.get(context).getAccounts();

            // The first account whose name matches the email pattern is used and the rest are
            // ignored.
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    foundEmail   = true;
                    loggedinEmail = account.name;
                    VtunerLog.debug( "sdk.vtunersdk", "PlayFiVtunerSingleton - " + "obtainLoggedInEmailAddressOrOurDevicesMacAddress() "+loggedinEmail );
                    break;
                }
            }

            // With no email-like account, the controller's MAC address is used with colons
            // removed, so AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.
            if ( false == foundEmail ){
                loggedinEmail = PlayFiController.getInstance().getMacAddress().replaceAll(":", "");
                VtunerLog.debug( "sdk.vtunersdk", "PlayFiVtunerSingleton - " + "obtainLoggedInEmailAddressOrOurDevicesMacAddress() no account?  " + loggedinEmail );
            }
        }
        else {
            loggedinEmail = null;
        }

        return loggedinEmail;
    }

    /** 
     * Method to convert Login Email Address into SHA1 Hash Algorithm
     * @return SHA1-Hash email address
     */
    private String getHashedAccountId() {
        byte[] accountKeyHex = null;
        try {
            // Hashes the UTF-8 bytes of the identifier with SHA-1, a 20-byte digest that
            // toHexString turns into 40 uppercase hex characters; any exception is logged and
            // leaves the result null.
            MessageDigest mdSha1 = MessageDigest.getInstance( "SHA-1" );
            mdSha1.update( getAccountIdentifier().getBytes( "UTF-8" ) );
            accountKeyHex = mdSha1.digest();
        }
        catch (Exception ex) {
            VtunerLog.error( "", "an exception occurred.. exception = " + ex );
        }

        if ( accountKeyHex == null ) {
            return null;
        }
        return toHexString( accountKeyHex );
    }

    /**
     * Turns each byte into two characters, high nibble first: 0x3F gives indexes 3 and 15, so
     * "3F". Masking with 0xF0 before the unsigned shift keeps negative bytes from sign-extending,
     * so 0xA5 gives "A5" and not an out-of-range index.
     */
    private String toHexString( byte[] buf )
    {
        char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

        char[] chars = new char[2 * buf.length];
        for( int i = 0; i < buf.length; ++i )
        {
            chars[ 2 * i ] = HEX_CHARS[(buf[ i ] & 0xF0) >>> 4];
            chars[ 2 * i+1 ] = HEX_CHARS[buf[ i ] & 0x0F];
        }
        return new String( chars );
    }

    /**
     * Wires this object up to the playback listeners of the given zone.
     * @param zoneLayout ZoneLayout of the zone we are interested in.
     */
    protected void attachListener( SpeakerEnums.ZoneLayout zoneLayout ) {
        // Registers this object with the zone's player through a numeric command id; initialize
        // runs this on every call, not only the first.
        PlayerManager.getInstance().invokeCommand( zoneLayout, 3917400, new Object[]{this} );
    }

    /**
     * Initializes the vTuner session.
     * @param c the activity Context
     * @param stringID the stringID for the favorites folder
     * @return true if the current language is supported
     */
    protected boolean initialize(Context c, int stringID) {
        // Stays false for locales outside the handled list; the session still gets English for
        // them.
        boolean isLanguageSupported = false;
        attachListener( PlayFiController.getInstance().getZone() );
        VtunerLog.debug( logTag, logPrefix + " reporting vTuners entry " );
        // Sends an analytics entry event with the calling package and the zone's connected device
        // count on every call, before the one-time setup.
        PlayFiController.getInstance().trackAnalyticsEvent("vTuner", "entry", c != null ? c.getPackageName() : null, PlayFiController.getInstance().numberOfConnectedDevices( PlayFiController.getInstance().getZone() ));
        // One-time setup on the first call: later calls keep the first Context, session and
        // played-episode map, but still update favoritesStringId and rebuild the client info
        // below.
        if (context == null) {
            context = c;
            favoriteUrls = new HashMap<String, String>();

            session = new VtunerConfig();

            try {
                // If the package lookup fails, packageInfo stays null and the app version below
                // falls back to "1.0".
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            try {
                // Copies every saved entry from the AlreadyPlayedEpisode preferences into
                // playedEpisodes; if reading fails, the map starts empty instead.
                preferences = context.getSharedPreferences( "AlreadyPlayedEpisode", Context.MODE_PRIVATE );
                this.preferencesEditor = this.preferences.edit();

                playedEpisodes = new HashMap<String, String>();
                HashMap<String, ?> tempMap = (HashMap<String, ?>)preferences.getAll();

                for(String key : tempMap.keySet()) {
                    ((HashMap) playedEpisodes).put(key, tempMap.get(key));
                }
            }
            catch ( Exception e ) {
                // Initialize a fresh HashMap as something has gone wrong with data persistence.
                e.printStackTrace();
                playedEpisodes = new HashMap<String, String>();
            }
        }
        favoritesStringId = stringID;

        if (session != null) {
            String appPackage = "1.0";
            String hardwareVersionName = "1.0";

            if (packageInfo != null) {
                appPackage = packageInfo.versionName;
            }

            SpeakerEnums.ZoneLayout currentZone = PlayFiController.getInstance().getZone();

            // When the zone has no primary device, the hardware version stays "1.0".
            if (PlayFiController.getInstance().getPrimaryDevice( currentZone ) != null) {
                hardwareVersionName = PlayFiController.getInstance().getHardwareVersion( PlayFiController.getInstance().getPrimaryDevice( currentZone ) );
            }


            Language currentLanguage = Language.ENGLISH;
            // Maps the default locale's ISO language code onto Language. Chinese is split by
            // country: TW gives CHINESE_TRADITIONAL and any other country, such as HK, gives
            // CHINESE_SIMPLIFIED.
            String current = Locale.getDefault().getLanguage();

            VtunerLog.debug( logTag, logPrefix + " hardwareVersionName : " + hardwareVersionName + ", current language " + current );
            if ( current.equals( "fr" ) ) {
                currentLanguage = Language.FRENCH;
                isLanguageSupported = true;
            }
            else if ( current.equals( "en" ) ) {
                currentLanguage = Language.ENGLISH;
                isLanguageSupported = true;
            }
            else if( current.startsWith("zh")){

                String country = Locale.getDefault().getCountry();

                if ( country.equals( "TW" ) ) {
                    currentLanguage = Language.CHINESE_TRADITIONAL;
                }
                else {
                    currentLanguage = Language.CHINESE_SIMPLIFIED;
                }

                isLanguageSupported = true;
            }
            else if ( current.equals( "ja" ) ) {
                currentLanguage = Language.JAPANESE;
                isLanguageSupported = true;
            }
            else if ( current.equals( "ko" ) ) {
                currentLanguage = Language.KOREAN;
                isLanguageSupported = true;
            }
            else if ( current.equals( "de" ) ) {
                currentLanguage = Language.GERMAN;
                isLanguageSupported = true;
            }
            else if ( current.equals( "it" ) ) {
                currentLanguage = Language.ITALIAN;
                isLanguageSupported = true;
            }
            else if ( current.equals( "es" ) ) {
                currentLanguage = Language.SPANISH;
                isLanguageSupported = true;
            }
            else if ( current.equals( "pt" ) ) {
                currentLanguage = Language.PORTUGUESE;
                isLanguageSupported = true;
            }
            else if ( current.equals( "nl" ) ) {
                currentLanguage = Language.DUTCH;
                isLanguageSupported = true;
            }
            else if ( current.equals( "ru" ) ) {
                currentLanguage = Language.RUSSIAN;
                isLanguageSupported = true;
            }
            else {
                currentLanguage = Language.ENGLISH;
            }

            session.setClientInfo( null, appPackage, hardwareVersionName, currentLanguage );
            // Raw offset in hours as a float string, without daylight saving: UTC+5:30 is 19800000
            // ms, which divided by 3600000 gives "5.5"; UTC-8 gives "-8.0".
            session.setTimeZoneOffset(String.valueOf(TimeZone.getDefault().getRawOffset() / (1000f * 60 * 60)));

            //Start Client Cache
            cache = getCache();
        }

        return isLanguageSupported;
    }

    /**
     * Passes the hashed account identifier to the vTuner session.
     */
    protected void reportAccountHash() {
        // The hash is computed even when session is null; a null hash, from a missing permission
        // or a failure, is still passed to setUserId.
        String account = getHashedAccountId();
        if (session != null) {
            session.setUserId(account);
        }
    }

    /**
     * Fetches the top level items & returns the parsed result
     *
     */
    protected List<Object> loadTopLevelItems() throws VtunerException {
        // Fetches the root listing, remembers its SearchUrls entry for later searches and loads
        // the Favorites folder right away, which fills favoriteUrls and favoritesSnapshot as a
        // side effect.
        List<Object> browseRequestList = VtunerApi.fetchAll(session);
        for (Object object : browseRequestList) {
            if (object instanceof BrowseRequest) {
            VtunerLog.info( "sdk.vtunersdk", "PlayFiVtunerSingleton - " + "return top level items --  ( ( VtunerDirectory )object ).getVtunerDirectoryTitle() == " + ((BrowseRequest) object).getTitle() + ", mContext.getResources().getString( mFavoritesStringID )==" + (context.getResources().getString(favoritesStringId)) + ", mFavoritesStringID==" + favoritesStringId);
            }
            if (object instanceof SearchUrls) {
                rootFolder = (SearchUrls) object;
            } else if ( object instanceof BrowseRequest && ((BrowseRequest) object).getKey() != null && ((BrowseRequest) object).getKey().equalsIgnoreCase("Favorites")) {
                favoritesDirectory = (BrowseRequest) object;
                loadDirectoryItems( favoritesDirectory, true );
            }
        }

        // Reports the primary device id as an analytics event when the zone has a primary device.
        Device currentDevice = PlayFiController.getInstance().getPrimaryDevice( PlayFiController.getInstance().getZone() );
        if ( currentDevice != null ) {
            String deviceId = currentDevice.getId();
            PlayFiController.getInstance().trackAnalyticsEvent( "vTuner", "Device ID", deviceId, 0 );
        }


        return browseRequestList;
    }

    /**
     * Retrieve the rootFolder (SearchUrls Object) needed to execute search-related API calls.
     *
     */
    private SearchUrls findRootFolder() {
        // Fetches the whole root listing again just to find the first SearchUrls entry; returns
        // null when there is none, and callers pass that null on to the search API.
        List<Object> browseRequestList = VtunerApi.fetchAll(session);
        SearchUrls rootFolder = null;

        for (Object object : browseRequestList) {
            if (object instanceof SearchUrls) {
                rootFolder = (SearchUrls) object;
                break;
            }
        }

        return rootFolder;
    }

    /**
     * Fetches the items of a directory & returns the parsed result
     * @param dir Directory object for vTuner directory
     * @param loadFromAPI true if the favorites should be fetched from the API/false if from cache
     */
    protected List<Object> loadDirectoryItems( BrowseRequest dir, boolean loadFromAPI ) throws VtunerException {
        List<Object> directoryList;

        // The cache is used only for the Favorites folder, when the caller passes
        // loadFromAPI=false and a snapshot exists; every other directory is always fetched from
        // the API.
        if( loadFromAPI || dir.getKey() == null || !dir.getKey().equalsIgnoreCase( "Favorites" ) || favoritesSnapshot == null ){
            directoryList = VtunerApi.fetchItems( session, dir );
            // A null or empty favorites result leaves the earlier cache unchanged.
            if( directoryList!=null && directoryList.size() > 0 && dir.getKey()!=null && dir.getKey().equalsIgnoreCase( "Favorites" ) ) {
                refreshFavoriteCache( directoryList );
            }
        } else {
            // Returns a shallow copy so callers can change the list without altering the snapshot.
            directoryList = (ArrayList<Object>) favoritesSnapshot.clone();
        }

        return directoryList;
    }

    /**
     * Fetches the items for the search options & returns the parsed result
     * @param searchOptions the search options
     *
     */
    protected List<Object> loadSearchItems( Playlist2 searchOptions ) throws VtunerException {
        return VtunerApi.fetchItems(session, searchOptions);
    }

    /**
     * Fetches the items of a podcast
     * @param podcast a VtunerPodcast to retrieve its podcasts
     *
     */
    protected List<Object> loadPodcastItems( Podcast podcast ) throws VtunerException {
        return VtunerApi.fetchItems( session, podcast );
    }

    /**
     * Adds a vTuner station to user favorites
     * @param vtunerStation the VtunerTrack that is the vTuner station
     */
    protected String addStationFavorite( Track2 vtunerStation ) throws VtunerException {
        String stringPId = null;
        // Checked against the local favoriteUrls cache, not the server, so a station added
        // elsewhere counts only after the favorites folder has been reloaded.
        if ( isStationFavorite( vtunerStation ) ) {
            throw new VtunerException( VtunerError.STATION_ALREADY_FAVORITE );
        }

        VtunerLog.debug( logTag, logPrefix + "BookmarkUrl : " + vtunerStation.getBookmarkUrl() );
        VtunerLog.debug( logTag, logPrefix + "about to make network call for " + " addFavorite( vtunerStation ): ");
        // Requests the station's bookmark URL directly. A non-null response counts as success and
        // triggers a refetch of the favorites folder, which adds the new id to favoriteUrls.
        stringPId = VtunerApi.fetchString(session, vtunerStation.getBookmarkUrl());
        VtunerLog.debug(logTag, logPrefix + "addFavorite( vtunerStation ) just retuned response : " + stringPId);

        if ( stringPId != null ){
            VtunerLog.debug(logTag, logPrefix + "about to refill the favorite list" );
            List<Object> favoritesFolderItems = VtunerApi.fetchItems( session, favoritesDirectory );
            refreshFavoriteCache( favoritesFolderItems );
            VtunerLog.debug(logTag, logPrefix + "favorite list refilled" );
        }

        return stringPId;
    }

    /**
     * Removes a vTuner station from user favorites
     * @param vtunerStation the VtunerTrack that is the vTuner station
     */
    protected String removeStationFavorite( Track2 vtunerStation ) throws VtunerException {
        String urlToUnBookmark = null;

        // Uses the URL stored under the station id; a station never seen in the favorites folder
        // throws STATION_NOT_FAVORITE before any network call.
        if ( null != favoriteUrls.get( vtunerStation.getId() ) ) {
            urlToUnBookmark = favoriteUrls.get( vtunerStation.getId() );
        }
        if ( null == urlToUnBookmark ) {
            throw new VtunerException( VtunerError.STATION_NOT_FAVORITE );
        }


        String stringPId = VtunerApi.fetchString( session, urlToUnBookmark );
        if ( stringPId != null ){
            List<Object> favoritesFolderItems = VtunerApi.fetchItems( session, favoritesDirectory );
            // Cleared before the refresh because refreshFavoriteCache only adds missing keys;
            // without this, the removed id would stay in the map and still count as a favorite.
            favoriteUrls.clear();
            refreshFavoriteCache( favoritesFolderItems );
        }


        return stringPId;
    }

    /**
     * Adds a podcast to user favorites
     * @param vtunerProfile the VtunerPodcast that is the podcast
     */
    protected String addPodcastFavorite( Podcast vtunerProfile ) throws VtunerException {
        String stringPId = null;
        // Same flow as addStationFavorite, checked with isPodcastFavorite and reporting
        // PODCAST_ALREADY_FAVORITE.
        if ( isPodcastFavorite( vtunerProfile ) ) {
            throw new VtunerException( VtunerError.PODCAST_ALREADY_FAVORITE );
        }

        stringPId = VtunerApi.fetchString(session, vtunerProfile.getBookmarkUrl());
        if ( stringPId != null ){
            List<Object> favoritesFolderItems = VtunerApi.fetchItems( session, favoritesDirectory );
            refreshFavoriteCache( favoritesFolderItems );
        }

        return stringPId;
    }

    /**
     * Removes a podcast from user favorites
     * @param vtunerProfile the VtunerPodcast that is the podcast
     */
    protected String removePodcastFavorite( Podcast vtunerProfile ) throws VtunerException {
        String urlToUnBookmark = null;

        // A podcast with no stored unbookmark URL throws PODCAST_NOT_FAVORITE; on success the map
        // is cleared and rebuilt as for stations.
        if ( null != favoriteUrls.get( vtunerProfile.getId() ) ) {
            urlToUnBookmark = favoriteUrls.get( vtunerProfile.getId() );
        }
        if ( null == urlToUnBookmark ) {
            throw new VtunerException( VtunerError.PODCAST_NOT_FAVORITE );
        }

        String stringPId = VtunerApi.fetchString( session, urlToUnBookmark );
        if ( stringPId != null ){
            List<Object> favoritesFolderItems = VtunerApi.fetchItems( session, favoritesDirectory );
            favoriteUrls.clear();
            refreshFavoriteCache( favoritesFolderItems );
        }

        return stringPId;
    }

    /**
     * Copies the listing into favoritesSnapshot and adds an id to bookmark URL entry for each
     * Track2 and Podcast item. Existing keys are kept, so the first URL seen for an id wins and
     * nothing is removed here. The list must be an ArrayList, since it is cast to one for clone.
     */
    private void refreshFavoriteCache( List<Object> favoritesFolderItems ){
        favoritesSnapshot = (ArrayList<Object>) ((ArrayList<Object>) favoritesFolderItems).clone();

        for ( int i = 0; i < favoritesFolderItems.size(); i++ ) {
            Object object = favoritesFolderItems.get( i );
            if ( object instanceof Track2 ) {
                if ( null == favoriteUrls.get( ( (Track2) object ).getId() ) ) {
                    favoriteUrls.put( ( (Track2) object ).getId(), ( (Track2) object ).getBookmarkUrl() );
                }
            }
            else if ( object instanceof Podcast ) {
                if ( null == favoriteUrls.get( ( (Podcast) object ).getId() ) ) {
                    favoriteUrls.put( ( (Podcast) object ).getId(), ( (Podcast) object ).getBookmarkUrl() );
                }
            }
        }
    }

    /**
     * Executes a search & returns parsed result
     * @param query the search string
     * @param loadFromAPI true if result should be fetched from API/false if from cache
     */
    protected List<Object> loadSearchResults( String query, boolean loadFromAPI ) throws VtunerException {
        // rootFolder is resolved lazily: it is already set when loadTopLevelItems ran first,
        // otherwise the root listing is fetched again.
        if(rootFolder == null) {
            rootFolder = findRootFolder();
        }
        return VtunerApi.fetchSearch( session, rootFolder, query, loadFromAPI );
    }

    /**
     * Executes a search for retrieving directory results with a limited # of results
     * @param query the search string
     * @param loadFromAPI true if result should be fetched from API/false if from cache
     */
    protected List<Object> loadDirectorySearchResults( String query, boolean loadFromAPI ) throws VtunerException {
        // Same lazy lookup as loadSearchResults, followed by the limited search call.
        if(rootFolder == null) {
            rootFolder = findRootFolder();
        }
        return VtunerApi.fetchSearchLimited( session, rootFolder, query, loadFromAPI );
    }

    /**
     * Determine whether the given vTuner station is already bookmarked to the favorites list.
     *
     * @param vtunerStation the vTuner station
     *
     * @return true if this vTuner station is already a favorite, false otherwise
     */
    protected boolean isStationFavorite( Track2 vtunerStation ) {
        // A station with a null bookmark URL is never reported as a favorite, even if its id is in
        // favoriteUrls.
        if ( null != vtunerStation ) {
            String url = vtunerStation.getBookmarkUrl();
            if ( null != url ) {

                VtunerLog.debug( logTag, logPrefix + "BookmarkUrl : " + vtunerStation.getBookmarkUrl() );

                if ( null != favoriteUrls.get( vtunerStation.getId() ) ) {
                    VtunerLog.debug( logTag, logPrefix + vtunerStation.getName() + " is favorite returning true" );
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Determine whether the given podcast is already bookmarked to the favorites list.
     *
     * @param vtunerProfile the podcast
     *
     * @return true if this podcast is already a favorite, false otherwise
     */
    protected boolean isPodcastFavorite( Podcast vtunerProfile ) {
        // Same rule as isStationFavorite: a null podcast or null bookmark URL gives false.
        if ( null != vtunerProfile ) {
            String url = vtunerProfile.getBookmarkUrl();
            if ( null != url ) {

                VtunerLog.debug( logTag, logPrefix + "BookmarkUrl : " + vtunerProfile.getBookmarkUrl() );

                if ( null != favoriteUrls.get( vtunerProfile.getId() ) ) {
                    VtunerLog.debug( logTag, logPrefix + vtunerProfile.getName() + " is favorite returning true" );
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Plays a vTuner Station
     * @param stationToBePlayed the station to be played
     * @param zoneLayout zoneLayout to play on
     */
    protected void playStation( Track2 stationToBePlayed, SpeakerEnums.ZoneLayout zoneLayout ) {
        // Looks up the station's Profile and stores it as the current category; a failed lookup
        // stores null. A null station or id skips the lookup and keeps the earlier category.
        if ( stationToBePlayed != null && stationToBePlayed.getId() != null ) {
            Profile profile = null;
            try {
                profile = VtunerApi.fetchProfile( session, stationToBePlayed );
            }
            catch(VtunerException e) {}
            setCurrentCategory( profile );
        }
        // Records the station and zone even when null; playPodcastEpisode relies on this to clear
        // the current station.
        currentStation = stationToBePlayed;
        playbackDevice = zoneLayout;
        setSourceType(PlayerTypes.MusicService.VTUNER_RADIO);
        // Sets loading and registers callbacks through handlePlaybackState(true), unless a start
        // is already in progress.
        if (!loading)
            handlePlaybackState( true, zoneLayout );

    }

    protected Track2 getCurrentStation() {
        return currentStation;
    }

    /**
     * Plays a vTuner Podcast
     * @param podcast the podcast to be played
     * @param zoneLayout zoneLayout to play on
     */
    protected void playPodcast( Podcast podcast, SpeakerEnums.ZoneLayout zoneLayout) {
        // A null podcast is stored as is, which is how playStationUrl clears the current podcast.
        currentPodcast = podcast;
        playbackDevice = zoneLayout;
        setSourceType(PlayerTypes.MusicService.VTUNER_PODCAST);
        if (!loading)
            handlePlaybackState( true, zoneLayout);
    }

    /**
     * Fetches the details of a podcast
     * @param category for fetching category details
     */
    Podcast fetchPodcastDetails( Podcast category ) throws VtunerException {
        return VtunerApi.fetchCategory(session, category);
    }

    /**
     * Fetches the details of a station
     * @param station for fetching station details
     */
    Track2 fetchStationDetails( Track2 station ) throws VtunerException {
        return VtunerApi.fetchStreamItem(session, station);
    }

    protected Podcast getCurrentPodcast() {
        return currentPodcast;
    }

    protected void setCurrentEpisode( PodcastInfo episode ) {
        // The timer is always stopped first, so a new episode restarts it and null leaves it
        // stopped.
        stopPositionTimer();
        currentEpisode = episode;
        if ( currentEpisode != null ) {
            startPositionTimer();
        }
    }

    protected PodcastInfo getCurrentEpisode() {
        return currentEpisode;
    }

    protected void setCurrentCategory( Profile category ) {
        currentCategory = category;
    }

    protected Profile getCurrentCategory() {
        return currentCategory;
    }

    protected void setPlaybackActive( boolean isActive ) {
        playbackActive = isActive;
    }

    private void setSourceType(PlayerTypes.MusicService source){
        sourceType = source;
    }

    SpeakerEnums.ZoneLayout getPlaybackDevice() {
        // Falls back to the controller's current zone before any station or podcast has been
        // played.
        return playbackDevice == null ? PlayFiController.getInstance().getZone() : playbackDevice;
    }

    @Override
    public void onError(SpeakerEnums.ZoneLayout zoneLayout, PlayerTypes.MusicService service, PlaybackConstants.MediaError reason) {
        // Any player error stops the position timer and runs the stop path with hasError=true,
        // which clears the current episode or station and reports PLAYFI_PLAYBACK_ERROR.
        VtunerLog.error( "sdk.vtunersdk", "errorOccurred()" );
        stopPositionTimer();
        handlePlaybackState(false, zoneLayout, true);
    }

    /**
     * Clears the current track from the zone
     * @param zoneLayout ZoneLayout to clear
     */
    private void resetPlayer(SpeakerEnums.ZoneLayout zoneLayout) {
        // Loads an all-null track under the current source type, then clears the zone.
        PlayerManager.getInstance().loadTrack( null, null, null, null, null, sourceType, zoneLayout );
        PlayerManager.getInstance().clearZone(zoneLayout);
    }

    ///////////////////////////////////////////// PRIVATE CALLBACK METHODS ///////////////////////////////////////////////
    private boolean handlePlaybackState(boolean isPlaying, SpeakerEnums.ZoneLayout zoneLayout){
        return handlePlaybackState(isPlaying, zoneLayout, false);
    }

    /**
     * Used for informing the application of playback state
     * @param isPlaying true if we are playing content
     * @param zoneLayout ZoneLayout that this call is from
     * @param hasError true if playback stopped because of an error
     * @return true if the event was handled
     */
    private boolean handlePlaybackState( boolean isPlaying, SpeakerEnums.ZoneLayout zoneLayout, boolean hasError ) {
        // Stop path: clears loading and sends command 9932679 to the zone before the
        // source-specific cleanup below.
        if ( false == isPlaying){
            loading = false;
            PlayerManager.getInstance().invokeCommand(zoneLayout, 9932679, new Object[0]);
            // Podcasts always reset the zone on stop; only an error also drops the current episode
            // and reports it.
            if (getSourceType() == PlayerTypes.MusicService.VTUNER_PODCAST)
            {
                resetPlayer(zoneLayout);
                if ( hasError ) {
                    currentEpisode = null;
                    ErrorReporter.getInstance().reportError( VtunerError.PLAYFI_PLAYBACK_ERROR, zoneLayout );
                }
            }
            else if (getSourceType() == PlayerTypes.MusicService.VTUNER_RADIO && hasError) {
                currentStation = null;
                ErrorReporter.getInstance().reportError( VtunerError.PLAYFI_PLAYBACK_ERROR, zoneLayout );
            }else if (getSourceType() == PlayerTypes.MusicService.VTUNER_AUTOMATED_TEST)
            {
                // The pending 40-second timer is cancelled so the same station is not scored
                // twice.
                if(testTimer!= null){
                    testTimer.cancel();
                    testTimer = null;
                }

                // If the microphone is being sampled, the stop counts as the end of the sample and
                // the station is scored; if not sampling and the zone is not active, it fails with
                // code 0.
                if(recording)
                {
                    advanceAfterRecording(zoneLayout);
                }
                else if(!PlayerManager.getInstance().isActive( zoneLayout ))
                    markTrackFailed(0, zoneLayout);
            }
        }
        else
        {
            // Play path: marks loading and adds this object as a callback for the zone. The method
            // returns true in every case.
            loading = true;
            PlayerManager.getInstance().addCallback( this, zoneLayout );
        }
        return true;
    }

    /**
     * Episode id to URL for episodes counted as played, kept in step with the AlreadyPlayedEpisode
     * preferences.
     */
    private HashMap<String, String> playedEpisodes;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private int playbackPosition;
    private int playbackDuration;
    private SpeakerEnums.ZoneLayout playbackDevice;

    /**
     * Guards played-episode saving, the position timer, playback starts and test result writes;
     * playPodcastEpisode also waits on it as a monitor.
     */
    private final Object lock = new Object();

    /**
     * @param episodeId a String value of PodcastInfo.getId
     * @param positionText a String value of the PodcastInfo.getUrl
     */
    void markEpisodeAsPlayed(String episodeId, String positionText) {
        // We want to ensure that this sequence (updating the in-memory playedEpisodes and updating persistent storage) is never interrupted.
        synchronized( lock ) {
            VtunerLog.debug( logTag, logPrefix + "setEpisodeAsAlreadyPlayed() callingMethodName : " + Thread.currentThread().getStackTrace()[3].getMethodName() );
            playedEpisodes.put(episodeId,positionText);

            try {
                // Writes every entry, not only the new one, so the preferences hold the whole map
                // after commit.
                Set<String> keys = playedEpisodes.keySet();
                Iterator<String> itr = keys.iterator();

                while (itr.hasNext()) {
                    String pId = itr.next();
                    preferencesEditor.putString(pId, playedEpisodes.get(pId));
                }

                // Let's be synchronous and make sure commit goes through before others try to modify playedEpisodes and dirty our data.
                preferencesEditor.commit();
            }
            catch ( Exception e ) {
                // Data persistence is broken anyway, let's log whatever we need to and keep on rolling.
                e.printStackTrace();
            }
        }
    }

    protected boolean isEpisodeAlreadyPlayed(PodcastInfo episode) {
        // Any non-null stored value marks the episode as played.
        return (playedEpisodes.get(episode.getId())!=null);
    }

    private Timer positionTimer;

    void startPositionTimer()
    {
        synchronized( lock ) {
            // At most one timer exists; starting again while one runs does nothing. The first tick
            // comes after 500 ms, then every 500 ms.
            if ( positionTimer == null ){
                TimerTask timerTask = new PositionTask();
                positionTimer = new Timer();
                positionTimer.schedule( timerTask, 500, 500 );
            }
        }
    }

    void stopPositionTimer()
    {
        // We want to make sure that this sequence (check for non-null, cancel, set to null) is atomic and never interrupted.
        synchronized( lock ){
            // Timer.cancel stops later ticks, but a tick already running finishes.
            if( positionTimer != null ) {
                positionTimer.cancel();
                positionTimer = null;
            }
        }
    }

    /**
     * Runs on the Timer's thread and reads shared fields such as currentEpisode and playbackDevice
     * without taking the lock.
     */
    class PositionTask extends TimerTask {
        @Override
        public void run() {
            final PlayerManager playerManager = PlayerManager.getInstance();

            // Ticks do nothing while the zone is inactive or unavailable; when it is active with a
            // media type other than podcast, the task stops its own timer.
            if ( playerManager.isActive(playbackDevice) && playerManager.isAvailable( playbackDevice ) ){
                if (playerManager.getMediaType( playbackDevice ) == PlayerTypes.MusicService.VTUNER_PODCAST){
                    // The getVolumeLimit value is stored as the position and getVolume as the
                    // duration, the same pair play and playNext use for seeking.
                    int pulledDuration = playerManager.getVolumeLimit( playbackDevice );
                    playbackPosition = pulledDuration;
                    playbackDuration = playerManager.getVolume( playbackDevice );

                    // Marks the episode when 60 or fewer units remain: duration 1800 and position
                    // 1745 leave 55, so it is marked. A duration of 0 never marks.
                    if ( (playbackDuration!=0) && ( (playbackDuration-playbackPosition) <=60) && (currentEpisode!=null) && (currentEpisode.getId()!=null)){
                        // The map check means each episode is marked and broadcast once, even
                        // though the task fires every 500 ms near the end.
                        if( playedEpisodes.get( currentEpisode.getId() ) == null ) {
                            markEpisodeAsPlayed( currentEpisode.getId(), currentEpisode.getUrl() );

                            if (context != null){
                                // Asks listeners in the app to reload the podcast list so the
                                // played mark shows.
                                LocalBroadcastManager.getInstance( context ).sendBroadcast( new Intent( "com.solrovia.playfi.sdk.vtuner_reload_podcast_list_on_end_of_track" ) );
                            }
                        }
                    }
                }
                else{
                    stopPositionTimer();
                }
            }
            return;
        }
    }


// Other

    @Override
    public PlaybackConstants.StreamFormat checkType(String url, SpeakerEnums.ZoneLayout zoneLayout) {
        // Probes the URL over the network through detectContentType, which also resets
        // redirectUrl, and reports HLS for type 6 or a .m3u8 ending, DASH for type 7 or a .mpd
        // ending, and UNKNOWN otherwise, including for null.
        PlaybackConstants.StreamFormat type = PlaybackConstants.StreamFormat.UNKNOWN;

        if ( url != null ) {

            int streamType = detectContentType(url);

            if ( streamType == 6 || url.endsWith( ".m3u8") ) {
                type =  PlaybackConstants.StreamFormat.HLS;
            }
            else if (streamType == 7 || url.endsWith( ".mpd") ) {
                type =  PlaybackConstants.StreamFormat.DASH;
            }
        }
        return type;
    }

    @Override
    public void resetZone(SpeakerEnums.ZoneLayout zoneLayout) {
        // Runs the stop path without error under the lock, so it cannot interleave with a playback
        // start.
        synchronized ( lock ) {
            handlePlaybackState( false, zoneLayout );
        }
    }

    // This method is used to play live streaming stations
    PlayerTypes.PlayerError playStationUrl(Track2 vtunerStationTrack, SpeakerEnums.ZoneLayout zoneLayout) {
        synchronized ( lock ) {
            // Holds the lock for the whole start, including network probing in playUrl, so other
            // starts and result writes wait.
            PlayerTypes.PlayerError playerError = PlayerTypes.PlayerError.NO_ERROR;

            // Clear any pending playlist urls
            clearPendingUrls();

            // A null station fails with INVALID_URL before anything else is touched.
            if (vtunerStationTrack == null) {
                playerError = PlayerTypes.PlayerError.INVALID_URL;
            }
            else{

                // Save the position of a podcast that is playing currently
                if (this.playbackDevice != null && ( PlayerManager.getInstance().isActive(this.playbackDevice) || PlayerManager.getInstance().isPrepared(this.playbackDevice) ) && PlayerManager.getInstance().getMediaType( playbackDevice ) == PlayerTypes.MusicService.VTUNER_PODCAST) {
                    // Before switching away from a playing or prepared podcast, its current
                    // position is saved under the current episode id.
                    hasSavedPosition(PlayerManager.getInstance().getVolumeLimit( zoneLayout ));
                }

                String url = null;
                // Prefers the resolved stream URL and falls back to the station URL.
                if ( vtunerStationTrack.getStreamUrl()== null){
                    url = vtunerStationTrack.getUrl();
                } else {
                    url = vtunerStationTrack.getStreamUrl();
                }

                String softDecoder = vtunerStationTrack.getSoftDecoder();
                String albumArtUrl = vtunerStationTrack.getAlbumArtUrl();

                String songTitle = null;

                if ( vtunerStationTrack.getSongTitle()!=null) {
                    songTitle = vtunerStationTrack.getSongTitle();
                }
                else{
                    songTitle = vtunerStationTrack.getSubtitle();
                }
                // Arguments follow playUrl's order: a null title, the station name, art URL,
                // decoder URL, then the song title or, when absent, the subtitle.
                playerError = playUrl(url, null, vtunerStationTrack.getName(), albumArtUrl, softDecoder, songTitle, PlayerTypes.MusicService.VTUNER_RADIO, zoneLayout);

                // State changes only after a successful load. playPodcast(null) clears the current
                // podcast, and sourceType is then set back to VTUNER_RADIO.
                if( playerError == PlayerTypes.PlayerError.NO_ERROR ) {
                    setPlaybackActive( true );
                    playStation( vtunerStationTrack, zoneLayout );
                    setCurrentEpisode( null );
                    playPodcast( null, zoneLayout );
                    setSourceType( PlayerTypes.MusicService.VTUNER_RADIO );
                }
            }

            return playerError;
        }
    }

    @Override
    public boolean playWithOptions(PlayerTypes.MusicService musicService, SpeakerEnums.ZoneLayout zoneLayout, boolean loadFromAPI) {
        // Replays the remembered podcast episode or station for the requested service; returns
        // false when nothing is remembered for it or loading fails.
        boolean handledEvent = false;
        if ( musicService == PlayerTypes.MusicService.VTUNER_PODCAST && getCurrentPodcast() != null && getCurrentEpisode() != null ){
            if (playPodcastEpisode( getCurrentPodcast(), getCurrentEpisode(), zoneLayout ) == PlayerTypes.PlayerError.NO_ERROR) {
                handledEvent = true;
            }
        }
        else if ( musicService == PlayerTypes.MusicService.VTUNER_RADIO && getCurrentStation() != null ){
            if (playStationUrl( getCurrentStation(), zoneLayout ) == PlayerTypes.PlayerError.NO_ERROR) {
                handledEvent = true;
            }
        }

        return handledEvent;
    }

    @Override
    public boolean play(SpeakerEnums.ZoneLayout zoneLayout) {
        boolean isRewound = false;
        if (sourceType == PlayerTypes.MusicService.VTUNER_PODCAST) {
            // For podcasts, command 391809 is dispatched with a fixed string and the zone; when it
            // returns false, the position moves back 10 units, clamped at 0, so 25 becomes 15 and
            // 6 becomes 0. Returns true only when that rewind ran.
            Object attached = PlayerManager.getInstance().dispatchCommand( 391809, new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", zoneLayout} );
            boolean canRewind = !(Boolean) attached;

            if (canRewind) {
                isRewound = true;
                int position = PlayerManager.getInstance().getVolumeLimit( zoneLayout );
                int newPosition = position - 10;
                if (newPosition > 0)
                    PlayerManager.getInstance().setVolume( newPosition, zoneLayout );
                else
                    PlayerManager.getInstance().setVolume( 0, zoneLayout );
            }
        }

        return isRewound;
    }

    @Override
    public boolean onStateChanged( PlayerTypes.MusicService service, boolean isPlaying, SpeakerEnums.ZoneLayout zoneLayout ) {
        // Reports whether a 30-unit forward skip still lands before the end: duration 600 and
        // position 560 give 590, which is less than 600, so true; position 575 gives 605, so
        // false.
        int duration = PlayerManager.getInstance().getVolume( zoneLayout );
        int position = PlayerManager.getInstance().getVolumeLimit( zoneLayout );
        int finalPosition = position + 30;

        return finalPosition < duration;
    }


    boolean handlePodcastSeekState() {
        boolean handledEvent = false;

        // Dispatches command 391807 when the result of onStateChanged no longer matches
        // seekForwardDisabled. Near the end of an episode it fires once and sets the flag, and it
        // fires again once a new position allows skipping.
        if (sourceType != null && sourceType == PlayerTypes.MusicService.VTUNER_PODCAST) {

            boolean canSeek = onStateChanged( sourceType, true, playbackDevice );

            if ( !canSeek && !seekForwardDisabled ){
                PlayerManager.getInstance().dispatchCommand(391807, new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", playbackDevice});
                seekForwardDisabled = true;
                handledEvent = true;
            }
            else if ( canSeek && seekForwardDisabled ) {
                PlayerManager.getInstance().dispatchCommand(391807, new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", playbackDevice});
                seekForwardDisabled = false;
                handledEvent = true;
            }
        }
        return handledEvent;
    }


    @Override
    public boolean playNext( PlayerTypes.MusicService service, boolean isPlaying, SpeakerEnums.ZoneLayout zoneLayout) {
        boolean handledEvent = false;

        // Radio: reloads the current station's URL; a failed load or no current station leaves the
        // result false.
        if( service == PlayerTypes.MusicService.VTUNER_RADIO ){
            Track2 track = getCurrentStation();
            if( track != null ){
                String url = null;
                if( track.getStreamUrl() == null ) url = track.getUrl();
                else url = track.getStreamUrl();

                String softDecoder = track.getSoftDecoder();
                String albumArtUrl = track.getAlbumArtUrl();

                PlayerTypes.PlayerError playerError = playUrl( url, null, track.getName(), albumArtUrl, softDecoder, track.getSongTitle() != null ? track.getSongTitle() : track.getSubtitle(), PlayerTypes.MusicService.VTUNER_RADIO, zoneLayout );
                if( playerError == PlayerTypes.PlayerError.NO_ERROR ) {
                    handledEvent = true;
                    setPlaybackActive( true );
                }
            }
        } else if ( service == PlayerTypes.MusicService.VTUNER_PODCAST ){

            // Podcast: when command 391809 returns false and a 30-unit skip fits before the end,
            // the position jumps forward and the method returns true at once. In every other
            // podcast case the stop path runs, which resets the zone.
            Object attached = PlayerManager.getInstance().dispatchCommand(391809, new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", zoneLayout});

            if(!(Boolean) attached){
                int duration = PlayerManager.getInstance().getVolume( zoneLayout );
                int position = PlayerManager.getInstance().getVolumeLimit( zoneLayout );

                int finalPosition =  position + 30;

                if( finalPosition < duration ) {
                    int newTime = position + 30;
                    PlayerManager.getInstance().setVolume( newTime, zoneLayout );
                    return true;
                }
                // Updates the seek state before stopping, so forward seeking is flagged before the
                // zone is reset.
                handlePodcastSeekState();
            }

            handlePlaybackState(false, zoneLayout);
        }
        return handledEvent;
    }

    PlayerTypes.PlayerError playPodcastEpisode(Podcast podcast, PodcastInfo episode, SpeakerEnums.ZoneLayout zoneLayout) {
        // Holds the lock throughout, which the wait loop below needs in order to call lock.wait.
        synchronized ( lock ) {
            PlayerTypes.PlayerError playerError = PlayerTypes.PlayerError.NO_ERROR;

            // Clear any pending playlist urls
            clearPendingUrls();
            // Reset so seek tracking starts fresh for the new episode.
            seekForwardDisabled = false;

            // A null podcast or episode fails with INVALID_URL.
            if (episode == null || podcast == null) {
                playerError = PlayerTypes.PlayerError.INVALID_URL;
            }
            else{
                // Save the position of a podcast that is playing currently
                if (this.playbackDevice != null && ( PlayerManager.getInstance().isActive(this.playbackDevice) || PlayerManager.getInstance().isPrepared(this.playbackDevice) ) && PlayerManager.getInstance().getMediaType( playbackDevice ) == PlayerTypes.MusicService.VTUNER_PODCAST) {
                    hasSavedPosition(PlayerManager.getInstance().getVolumeLimit( zoneLayout ));
                }

                String url = null;
                // Prefers the stream URL and falls back to the episode URL.
                if ( episode.getStreamUrl() != null) {
                    url = episode.getStreamUrl();
                }
                else{
                    url = episode.getUrl();
                }

                // Called before loading so loading is true and callbacks are registered before the
                // track starts; the playPodcast call below then skips it.
                handlePlaybackState(true, zoneLayout);
                String softDecoder = episode.getSoftDecoder();
                String albumArtUrl = podcast.getAlbumArtUrl();

                // The podcast name goes in the artist slot and the episode title in the last text
                // slot, with a null title.
                playerError = playUrl(url, null, podcast.getName(), albumArtUrl, softDecoder, episode.getTitle(), PlayerTypes.MusicService.VTUNER_PODCAST, zoneLayout);
                if ( playerError == PlayerTypes.PlayerError.NO_ERROR ){
                    // Order matters: playStation(null) sets sourceType to radio, and playPodcast
                    // then sets it to podcast. setCurrentEpisode restarts the position timer.
                    playStation( null, zoneLayout );
                    setCurrentEpisode(episode);
                    playPodcast(podcast, zoneLayout);
                    setPlaybackActive( true );
                    setCurrentCategory( null );

                    // See if there is a saved time in the cache for this episode.
                    int timeInSec = getSavedPosition(episode.getId());

                    // Resumes only when a positive position was saved; 0, missing and negative
                    // values start from the beginning.
                    if(timeInSec > 0){

                        // Polls every 100 ms, with no time limit and releasing the lock while it
                        // waits, until the zone is available or prepared. Only then is the saved
                        // position applied.
                        while ( !PlayerManager.getInstance().isAvailable(zoneLayout) && !PlayerManager.getInstance().isPrepared(zoneLayout) ){
                            try {
                                lock.wait( 100 );
                            } catch ( InterruptedException e ) {
                                e.printStackTrace();
                            }
                        }

                        // Seek to the saved time
                        VtunerLog.debug( "sdk.vtunersdk", logPrefix + "==>>>> Before Seek timeInSec =  " + timeInSec );
                        // The saved value is applied with setVolume, the same call play and
                        // playNext use to move the position.
                        PlayerManager.getInstance().setVolume(timeInSec, zoneLayout);
                    }
                }
            }

            return playerError;
        }
    }

    /**
     * The lock is reentrant, so playStationUrl and playPodcastEpisode can call this while already
     * holding it.
     */
    PlayerTypes.PlayerError playUrl(String url, final String title, String artist, String artUrl, String decoderUrl, String adUrl, PlayerTypes.MusicService type, SpeakerEnums.ZoneLayout zoneLayout) {
        synchronized ( lock ) {
            PlayerTypes.PlayerError playerError = PlayerTypes.PlayerError.NO_ERROR;

        // Accepts only mms, http, https, mmsh and rtsp URLs; null or any other scheme returns
        // INVALID_URL before any network access.
        if (url == null) {
            return PlayerTypes.PlayerError.INVALID_URL;
        }
        else if ( !url.startsWith( "mms://" ) && !url.startsWith( "http://" ) && !url.startsWith( "https://" )
                  && !url.startsWith( "mmsh://" ) && !url.startsWith( "rtsp://" ))
        {
            return PlayerTypes.PlayerError.INVALID_URL;
        }
        else{

            // http and https URLs are checked and normalised through java.net.URL; a malformed one
            // is rejected.
            if ( url.startsWith( "http://" ) || url.startsWith( "https://" )) {
                try {
                    URL _url = new URL( url );
                    url =_url.toExternalForm();
                }
                catch( MalformedURLException e) {
                    return PlayerTypes.PlayerError.INVALID_URL;
                }
            }

            String playbackUrl;
            int playlistType = 0;

            // A URL still queued from an earlier playlist parse is played first, and the url
            // argument is then passed only as metadata.
            if( getPendingUrlCount() > 0) {
                playbackUrl = pendingUrls.remove(0);
            }
            else {
                // Types 1, 6 and 7 with a redirect play the redirect target; other positive types
                // are parsed into pendingUrls and their first entry is played, falling back to the
                // URL itself when none was found. 0 and -1 play the URL as given.
                playlistType = detectContentType( url );
                if ( playlistType > 0 ) {
                    if ( ( playlistType == 1 || playlistType == 6 || playlistType == 7 ) && null != redirectUrl ) {
                        playbackUrl = redirectUrl;
                    }
                    else {
                        parsePlaylistByType( url, playlistType );
                        if( getPendingUrlCount() != 0) {
                            playbackUrl = pendingUrls.remove(0);
                        }
                        else {
                            playbackUrl = url;
                        }
                    }
                }
                else {
                    playbackUrl = url;
                }
            }

            // The chosen playback URL and the original URL are both passed to the player.
            playerError = PlayerManager.getInstance().loadTrackFull( playbackUrl, title, url, null, artist, artUrl, decoderUrl, adUrl, type, zoneLayout );

            if( playerError == PlayerTypes.PlayerError.NO_ERROR ){
                playerError = PlayerTypes.PlayerError.NO_ERROR;
            }
        }
            return playerError;
        }
    }

    protected int getSavedPosition(String podcastId){

        // Loads the whole consumption cache on each call; a missing or negative entry gives 0.
        HashMap<String, Integer> savedTimes = getCache().loadConsumptions();
        int timeInSec;
        if(savedTimes.get(podcastId) == null) {
            timeInSec = 0;
        }
        else{
            timeInSec = savedTimes.get(podcastId).intValue();

            if(timeInSec <0)
                timeInSec = 0;
        }
        return timeInSec;
    }

    /**
     * Created and opened lazily by getCache, which initialize also calls.
     */
    private VtunerPodcastConsumptionSource cache;

    /**
     * Saves the playback position of the current episode in the consumption cache
     * @param time position to save
     * @return true if the position was saved, false otherwise
     */
    private boolean hasSavedPosition(int time){
        // Nothing is saved unless both a current episode and a current podcast are set; the result
        // is whatever saveConsumption reports.
        return getCurrentEpisode() != null && getCurrentPodcast() != null && getCache().saveConsumption(getCurrentEpisode().getId(), time);
    }

    /**
     * Method to return the consumption cache, creating and loading it if it does not exist yet
     * @return Consumption Cache
     */
    private VtunerPodcastConsumptionSource getCache(){
        // Built from context, which initialize sets on its first call.
        if(cache == null) {
            cache = new VtunerPodcastConsumptionSource(context);
            cache.open();
        }
        return cache;
    }

//Automated testing code

    protected boolean isAutomatedTestEnabled()	{
        boolean isEnabled = false;

        // The test is on only when the station list file exists in the hidden folder on mounted
        // external storage.
        if ( "mounted".equals(Environment.getExternalStorageState()) )
        {
            File file = new File(Environment.getExternalStorageDirectory().getPath()+"/.solrovia", "vTuner_test_stations.txt");
            isEnabled = file.exists();
        }

        return isEnabled;
    }

    protected boolean startAutomatedTest(Callback listener)	{
        boolean	started = false;

        // Returns false for a null listener, unmounted storage or a missing folder, without
        // opening any file.
        if(listener != null){
            // Persistence is turned on only when the player was not connected before the test;
            // closeTestRun turns it back off in the same case.
            wasPlayingBeforeTest = PlayerManager.getInstance().isKeepTheScreenOn();
            if(!wasPlayingBeforeTest)
                PlayerManager.getInstance().setKeepTheScreenOn(!wasPlayingBeforeTest);

            // Pass counters and the sampling flag are reset before the storage checks.
            passCount = 0;
            passCompleted = false;
            recording = false;
            if("mounted".equals(Environment.getExternalStorageState()))
            {
                File folder = new File(Environment.getExternalStorageDirectory().getPath()+"/.solrovia");
                if(folder.exists())
                {
                    testListener = listener;
                    int channelConfiguration = AudioFormat.CHANNEL_IN_STEREO;
                    int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
                    int frequency = 44100;
                    // Minimum AudioRecord buffer for 44100 Hz stereo 16-bit PCM; startRecording
                    // allocates four times this.
                    bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
                    VtunerLog.debug("vTuner", " AutomatedTesting - min buffer size = " +bufferSize);

                    testFile = new File(Environment.getExternalStorageDirectory().getPath()+"/.solrovia/", "vTuner_test_stations.txt");
                    tempTestFile = new File(Environment.getExternalStorageDirectory().getPath()+"/.solrovia/", "vTuner_test_stations_temp.txt");
                    // setTestRecord also switches sourceType to VTUNER_AUTOMATED_TEST, so the stop
                    // path in handlePlaybackState takes the test branch from here on.
                    setTestRecord(new String[3]);
                    try
                    {
                        // Results go to the temp file, which closeTestFiles later renames over the
                        // station file, so each pass rewrites the list with updated results.
                        testReader = new BufferedReader(new FileReader(testFile));
                        testWriter = new OutputStreamWriter(new FileOutputStream(tempTestFile, false), "UTF8");
                        // Counts as started only when the station file has content.
                        started = (testFile != null && testFile.length() > 0);
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                    catch(FileNotFoundException e)
                    {
                        // A missing file is rethrown unchecked, so callers get
                        // FileNotFoundException even though the method declares none.
                        throw rethrowUnchecked(e);
                    }
                }
            }
        }
        return started;
    }

    protected void runNextTestStation(SpeakerEnums.ZoneLayout zoneLayout) throws IOException
    {
        // A missing or empty station file throws FileNotFoundException; at end of file nothing is
        // played.
        if(testFile == null || tempTestFile == null)
            throw new FileNotFoundException();
        else if(testFile.length() <= 0)
            throw new FileNotFoundException("File contains no data");

        // read the next test station in sequence
        String line = testReader.readLine();
        if(line != null)
        {
            // The first tab-separated field of the line is the URL that gets played.
            setTestRecord(line.split("\t"));
            playTestUrl(testRecord[0], zoneLayout);
        }
    }

    private void playTestUrl(final String url, final SpeakerEnums.ZoneLayout zoneLayout)	{

        // Registers callbacks on the calling thread, then probes and loads on a new thread, since
        // detectContentType and the playlist parsers block on network I/O.
        handlePlaybackState(true, zoneLayout);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                boolean waitingForRedirected = false;
                String songTitle = "";
                String currentUrl = url;

                // With more than one queued URL, the next one is taken without probing; with
                // exactly one, it is taken and then probed.
                if( getPendingUrlCount() > 1) {
                    currentUrl = pendingUrls.remove(0);
                    waitingForRedirected = false;
                } else {
                    if( getPendingUrlCount() == 1 ) {
                        currentUrl = pendingUrls.remove(0);
                    }

                    int playlistType = detectContentType( currentUrl );

                    // A playlist is expanded and the URL itself is added to the end of the queue,
                    // so it is retried after its entries; a probe timeout (-1) fails the station
                    // without loading.
                    if ( playlistType > 0 ) {
                        parsePlaylistByType( currentUrl, playlistType );
                        if ( getPendingUrlCount() != 0) {
                            pendingUrls.add(currentUrl);
                            currentUrl = pendingUrls.remove(0);
                            waitingForRedirected = false;
                        }
                    }
                    else if ( playlistType == -1 ) {
                        waitingForRedirected = true;
                    }
                }

                if(false == waitingForRedirected ) {
                    PlayerTypes.PlayerError playbackStatus = PlayerManager.getInstance().loadTrack(currentUrl, "Automated Testing", "vTuner", null, null, PlayerTypes.MusicService.VTUNER_AUTOMATED_TEST, zoneLayout);

                    // On success verifyTask is reposted after removing any earlier copy, so a
                    // single poll chain runs at a time.
                    if (PlayerTypes.PlayerError.NO_ERROR == playbackStatus) {
                        handler.removeCallbacks(verifyTask);
                        handler.postDelayed(verifyTask, 500);
                    } else {

                        // Maps load errors to labels for the debug log; every load failure is then
                        // marked with code -1.
                        switch (playbackStatus ){
                            case UNSUPPORTED_FILE_FORMAT:
                                songTitle = "File_Format_Error_Unsupported";
                                break;
                            case SAMPLE_RATE_NOT_SUPPORTED:
                                songTitle = "File_Format_Error_Sample_Rate";
                                break;
                            case BIT_DEPTH_NOT_SUPPORTED:
                                songTitle = "File_Format_Error_Bit_Depth";
                                break;
                            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                                songTitle = "File_Format_Error_Channels";
                                break;

                            case AUDIO_DURATION_TOO_SHORT:
                            case FILE_SIZE_TOO_SMALL:
                                songTitle = "File_Format_Error_Too_Short";
                                break;
                            case  UNKNOWN_FILE_FORMAT:
                                songTitle = "File_Format_Error_Unknown";
                                break;
                            default:
                                songTitle = "File_Format_Error_Generic";
                                break;
                        }
                        VtunerLog.debug( "temp", "VTUNER track error " + songTitle );
                        markTrackFailed(-1, zoneLayout);
                    }
                }
                else {
                    markTrackFailed(-1, zoneLayout);
                }
            }
        };
        new Thread( r ).start();
    }

    /**
     * Empties the queue but keeps the Vector, so later parses reuse it.
     */
    protected void clearPendingUrls() {
        if( pendingUrls != null )
            pendingUrls.removeAllElements();
    }

    // Parse the content
    void parsePlaylistByType(String url, int type){
        // Types 3, 4 and 5 are fetched and parsed; any other type just leaves pendingUrls empty,
        // so playUrl falls back to the original URL.
        if ( type == 3 ) {
            // ASF/ASX Type
            parseAsxPlaylist(url);
        }
        else if ( type == 4 ) {
            // WAX/Ref Type
            parseRefPlaylist(url);
        }
        else if ( type == 5 ) {
            // Rtsp Type
            parseRtspPlaylist(url);
        }
        else {
            if ( null == pendingUrls) {
                pendingUrls = new Vector<String>();
            }
            else {
                pendingUrls.removeAllElements();
            }
        }
    }

    /**
     * Returns 0 before any playlist has been parsed, when pendingUrls is still null.
     */
    int getPendingUrlCount(){
        if( null != pendingUrls) {
            return pendingUrls.size();
        }
        return 0;
    }

    /**
     * 10-second connect and read timeouts; redirects are not followed automatically, so callers
     * can read the Location header. The cast needs an https URL, which callers check by prefix.
     */
    private HttpsURLConnection openSecureConnection(String url) throws IOException {
        HttpsURLConnection	connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setInstanceFollowRedirects(false);

        return connection;
    }

    private HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection	connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setInstanceFollowRedirects(false);

        return connection;
    }

    /**
     * Returns 3 for ASF, HTML and plain text, 4 for WAX, 5 for RealAudio types, 6 for HLS
     * playlists and 7 for DASH, after at most one redirect. Otherwise it returns -1 on a socket or
     * connect timeout, 1 if a redirect was followed and 0 if not.
     */
    int detectContentType( String url ) {
        int playlistType = 1;
        boolean connectionTimedout = false;
        boolean redirecting = false;

        // Only a redirect found for this url may be used for playback
        redirectUrl = null;

        HttpURLConnection connection = null;
        try {
            URL _url = new URL( url );

            if ( url.startsWith("https://")){
                connection = openSecureConnection(url);
            }
            else{
                connection = openConnection(url);
            }

            // Follow a single redirect
            if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM ||
                    connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                if( null != connection.getHeaderField("Location") || StringUtils.isBlank(connection.getHeaderField("Location")) ) {
                    redirectUrl = connection.getHeaderField( "Location" );
                    redirecting=true;
                    _url = new URL( redirectUrl );
                    VtunerLog.debug( logTag, logPrefix + _url.toExternalForm() );

                    // The first connection is closed before one is opened to the redirect target;
                    // a second redirect is not followed.
                    connection.disconnect();
                    if ( redirectUrl.startsWith( "https://" ) ) {
                        connection = openSecureConnection( redirectUrl );
                    }
                    else {
                        connection = openConnection( redirectUrl );
                    }
                }
            }

            // Content types are compared exactly, so a value with parameters such as "text/plain;
            // charset=utf-8" matches none and falls through to 0 or 1.
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                String ContentType = connection.getContentType();
                VtunerLog.debug( logTag, logPrefix + " URL : "+url+" mimeType : "+ContentType );
                if (ContentType.equals("video/x-ms-asf") ||
                        ContentType.equals("text/html") ||
                        ContentType.equals("text/plain")
                        ) {
                    return 3;
                }
                else if (ContentType.equals("audio/x-ms-wax")) {
                    return 4;
                }
                else if (ContentType.equals("audio/x-pn-realaudio") ||  //(.rm)
                        ContentType.equals("audio/vnd.pn-realaudio") ||  //(.ra)
                        ContentType.equals("audio/x-pn-realaudio-plugin") ||  // (.rpm)
                        ContentType.equals("audio/x-pn-realvideo") ||    //(.rmm)
                        ContentType.equals("audio/x-realaudio")     //etc..)
                        ) {
                    return 5;
                }
                else if (ContentType.equals("application/x-mpegurl") || //( .m3u)
                        ContentType.equals("application/vnd.apple.mpegurl") ) //( .m3u)
                {
                    return 6;
                }
                else if (ContentType.equals( "application/dash+xml" ) ) {
                    return 7;
                }
            }

        } catch (SocketException e) {
            e.printStackTrace();
            connectionTimedout = true;
        }catch ( ConnectTimeoutException e){
            e.printStackTrace();
            connectionTimedout = true;
        }catch (SocketTimeoutException e) {
            e.printStackTrace();
            connectionTimedout = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early returns from the type checks.
            if ( connection != null ) {
                connection.disconnect();
            }
        }

        // A timeout takes precedence, so a redirect followed by a timeout still gives -1.
        if ( connectionTimedout ) {
            playlistType = -1;
            VtunerLog.error( logTag, logPrefix + "There was time out while getting the playlist type" );
        }
        else if ( !redirecting ){
            playlistType = 0;
        }

        return playlistType;
    }

    // ASX type parsing
    private void parseAsxPlaylist(String url){
        // Every parser clears pendingUrls first, so entries from an earlier playlist never mix in.
        if( null == pendingUrls ){
            pendingUrls = new Vector<String>();
        }
        else{
            pendingUrls.removeAllElements();
        }

        InputStreamReader in = null;
        try{
            String tagName;
            URL _url = new URL( url );
            HttpURLConnection connection = null;
            if ( url.startsWith("https://")){
                connection = openSecureConnection(url);
            }
            else{
                connection = openConnection(url);
            }
            if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM ||
                    connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP){
                if( null != connection.getHeaderField("Location") || StringUtils.isBlank(connection.getHeaderField("Location")) ){
                        _url = new URL(connection.getHeaderField("Location"));

                    VtunerLog.debug(logTag, logPrefix + _url.toExternalForm());
                    if( _url.toString().startsWith("https://")){
                        connection = openSecureConnection(_url.toString());
                    }
                    else{
                        connection = openConnection(_url.toString());
                    }
                }
            }

            // The charset comes from the response Content-Type and defaults to UTF-8.
            String charset = getCharset( connection );
            in = new InputStreamReader( connection.getInputStream(), charset);
            StringBuilder sb = new StringBuilder();
            final char[] buffer = new char[1024];
            int len = 0;

            // Reads in 1024-character chunks; len starts at 0, so the first pass appends nothing,
            // and the loop ends when read returns -1.
            for ( ;len != -1; len=in.read(buffer)){
                if (len != -1) {
                    sb.append(buffer, 0, len);
                }
                // Give up on playlists larger than 100 KB
                if ( sb.length() > 100*1024){
                    in.close();
                    return;
                }
            }

            String s = sb.toString();

            if ( s!=null ){

                // Three formats are handled: an ASX XML document, a plain list of URLs, and a
                // [Reference] file with Ref1= lines.
                if ( s.toLowerCase(Locale.getDefault()).contains("<asx")) {
                    boolean isRefUrlSHoutcast = true ;

                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = factory.newPullParser();
                    in.close();
                    in = new InputStreamReader( new ByteArrayInputStream(s.getBytes(charset)), charset );
                    parser.setInput( in );

                    int eventType = parser.getEventType();

                    while (eventType != XmlPullParser.END_DOCUMENT) {

                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                tagName = parser.getName();
                                if (tagName.equalsIgnoreCase("ENTRY")) {

                                    // Walks the tags inside an ENTRY until its end tag. A parse
                                    // error at end of document ends parsing; any other error is
                                    // ignored and the walk goes on.
                                    LocalDataLoop:
                                    while (true) {
                                        try {
                                            int tag = parser.nextTag();
                                            if (tag == XmlPullParser.END_TAG) {
                                                if (parser.getName().equalsIgnoreCase("ENTRY")) {
                                                    break LocalDataLoop;
                                                }
                                                else {
                                                    continue LocalDataLoop;
                                                }
                                            }
                                            else {
                                                tagName = parser.getName();
                                                if ( tagName.equalsIgnoreCase("TITLE")){
                                                    parser.nextText();
                                                }
                                                if (tagName.equalsIgnoreCase("REF")) {
                                                    isRefUrlSHoutcast = true;
                                                    String streamUrl = null;
                                                    for(int i=0; i< parser.getAttributeCount();i++) {
                                                        if (parser.getAttributeName(i).equalsIgnoreCase("HREF")) {
                                                            streamUrl = parser.getAttributeValue(i);
                                                            if ( streamUrl.startsWith( "mms://" )) {
                                                                pendingUrls.add(streamUrl);
                                                                isRefUrlSHoutcast = false;
                                                            }
                                                        }
                                                    }
                                                    if ( isRefUrlSHoutcast && null != streamUrl && streamUrl.startsWith("http://") ) {
                                                        pendingUrls.add(streamUrl.replace("http://", "mmsh://"));
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            if ( parser.getEventType() == XmlPullParser.END_DOCUMENT ) {
                                                return;
                                            }
                                        }
                                    }

                                }
                                break;
                            default:
                                break;
                        }
                        eventType = parser.next();
                    }
                }
                else if ( !s.toLowerCase(Locale.getDefault()).startsWith("[reference]") ) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(s.getBytes(charset)), charset));
                    String line;
                    while ((line = br.readLine()) != null) {
                        String mUrl = null;
                        if (line.startsWith("http://")){
                            mUrl = line.replace("http://", "mmsh://");
                        }
                        else{
                            mUrl = line;
                        }

                        if ( mUrl.startsWith("mms") ){
                            pendingUrls.add(mUrl);
                        }
                    }

                    br.close();
                }
                else {
                    parseRef1Playlist( s, charset );
                }
            }
            in.close();
        }catch (XmlPullParserException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            if ( in != null ) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Ref type parsing
    private void parseRefPlaylist( String url ){
        // Only a body starting with [Reference], ignoring case, is parsed; any other body leaves
        // the queue empty.
        if( null == pendingUrls ){
            pendingUrls = new Vector<String>();
        }
        else{
            pendingUrls.removeAllElements();
        }

        try{
            InputStreamReader in;
            URL _url = new URL( url );
            HttpURLConnection connection = null;
            if ( url.startsWith("https://")){
                connection = openSecureConnection(url);
            }
            else{
                connection = openConnection(url);
            }

            if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM ||
                    connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP){
                if( null != connection.getHeaderField("Location") || StringUtils.isBlank(connection.getHeaderField("Location")) ){

                        _url = new URL(connection.getHeaderField("Location"));
                    VtunerLog.debug(logTag, logPrefix + _url.toExternalForm());
                    if( _url.toString().startsWith("https://")){
                        connection = openSecureConnection(_url.toString());
                    }
                    else{
                        connection = openConnection(_url.toString());
                    }
                }
            }

            String charset = getCharset( connection );
            in = new InputStreamReader( connection.getInputStream(), charset);
            StringBuilder sb = new StringBuilder();
            final char[] buffer = new char[1024];
            int len = 0;

            for ( ;len != -1; len=in.read(buffer)) {
                if (len != -1) {
                    sb.append(buffer, 0, len);
                }
                // Give up on playlists larger than 100 KB
                if ( sb.length() > 100*1024){
                    in.close();
                    return;
                }
            }

            String s = sb.toString();
            if ( s!=null ){
                if ( s.toLowerCase(Locale.getDefault()).startsWith("[reference]") ) {
                    parseRef1Playlist( s, charset );
                }
            }
            in.close();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to pendingUrls without clearing it; callers have already cleared the queue.
     */
    private void parseRef1Playlist(String playlist, String charset) throws IOException {
        BufferedReader br = new BufferedReader( new InputStreamReader( new ByteArrayInputStream( playlist.getBytes(charset) ), charset ) );
        String line;
        while ( (line = br.readLine()) != null ) {
            if ( line.toLowerCase(Locale.getDefault()).startsWith("ref1=") ) {
                line = line.substring(line.indexOf((int) '=' )+1);
                if (line.startsWith("http://")){
                    line = line.replace("http://", "mmsh://");
                }
                pendingUrls.add(line);
            }
        }

        br.close();
    }


    // RTSP type parsing
    private void parseRtspPlaylist( String url ){
        if( null == pendingUrls ){
            pendingUrls = new Vector<String>();
        }
        else{
            pendingUrls.removeAllElements();
        }

        try{
            InputStreamReader in;

            URL _url = new URL( url );

            HttpURLConnection connection = null;
            if ( url.startsWith("https://")){
                connection = openSecureConnection(url);
            }
            else{
                connection = openConnection(url);
            }

            if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM ||
                    connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP){
                if( null != connection.getHeaderField("Location") || StringUtils.isBlank(connection.getHeaderField("Location")) ){
                    _url = new URL(connection.getHeaderField("Location"));
                    VtunerLog.debug( logTag, logPrefix + _url.toExternalForm() );
                    if( _url.toString().startsWith("https://")){
                        connection = openSecureConnection(_url.toString());
                    }
                    else{
                        connection = openConnection(_url.toString());
                    }

                    // The connection is replaced again by one opened straight from the redirect
                    // URL, with the same 10-second timeouts but default redirect handling.
                    connection =(HttpURLConnection) _url.openConnection();
                    connection.setConnectTimeout(10000);        // 10sec
                    connection.setReadTimeout(10000);       // 10sec
                }
            }

            String charset = getCharset( connection );
            in = new InputStreamReader( connection.getInputStream(), charset);
            StringBuilder sb = new StringBuilder();
            final char[] buffer = new char[1024];
            int len = 0;

            for ( ;len != -1; len=in.read(buffer)) {
                if (len != -1) {
                    sb.append(buffer, 0, len);
                }
                // Give up on playlists larger than 100 KB
                if ( sb.length() > 100*1024){
                    in.close();
                    return;
                }
            }

            String s = sb.toString();
            if ( s!=null ){
                BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(s.getBytes(charset)),charset));
                String line;

                while ((line = br.readLine()) != null) {
                    if ( line.startsWith("rtsp://") ) {
                        pendingUrls.add(line);
                    }
                }

                br.close();
            }
            in.close();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the last charset= parameter of Content-Type, matching the name without regard to case:
     * "audio/x-mpegurl; charset=ISO-8859-1" gives "ISO-8859-1", and no parameter gives UTF-8. The
     * connection must report a Content-Type, since it is split directly.
     */
    protected String getCharset(URLConnection conn) {
        if (conn == null) {
            throw new IllegalArgumentException("URLConnection may not be null");
        }

        String contentType = conn.getContentType();

        String defaultParameter = "charset=";

        final String[] params = contentType.split(";");
        String charset = null;
        for(String param : params)
        {
            param = param.trim();
            if(param.toLowerCase(Locale.getDefault()).startsWith(defaultParameter))
            {
                charset = param.substring(defaultParameter.length());
            }
        }
        if (null == charset) {
            charset = "UTF-8";
        }
        return charset;
    }


    /**
     * Stops sampling, then scores the station from averageLevel: 26 or more is SUCCESS with that
     * level, anything lower is FAILED.
     */
    private void advanceAfterRecording(SpeakerEnums.ZoneLayout zoneLayout) {
        VtunerLog.debug( "sdk.vtunersdk", "PlayFiVtunerSingleton - " + "ENTER stopRecordingProcessNextTrack() " );

        stopRecording();

        if( averageLevel >= 26 )
            markTrackSucceeded( averageLevel, zoneLayout );
        else
            markTrackFailed( averageLevel, zoneLayout );
    }

    private void markTrackFailed(int failureReturnCode, SpeakerEnums.ZoneLayout zoneLayout)
    {
        // The result line is written under the lock, then runTestLoop moves on to the next station
        // on a new thread.
        synchronized ( lock ) {
            VtunerLog.debug("temp", "VTUNER track Playback failed, we are now setting the flag as failed and advancing to next track");
            testRecord[1] = "FAILED";
            testRecord[2] = "" + failureReturnCode;
            writeTestRecord();

            runTestLoop(zoneLayout);
        }
    }

    private void markTrackSucceeded(int failureReturnCode, SpeakerEnums.ZoneLayout zoneLayout)
    {
        synchronized ( lock ) {
            VtunerLog.debug("temp", "VTUNER track succesfully verified now streaming another url");
            testRecord[1] = "SUCCESS";
            testRecord[2] = "" + failureReturnCode;
            writeTestRecord();

            runTestLoop(zoneLayout);
        }
    }

    /**
     * Writes URL, result and code tab-separated and flushes each line, so results survive if the
     * run stops early; testRecord must hold at least three entries.
     */
    private void writeTestRecord()
    {
        if (testWriter != null){
            try {
                testWriter.write(testRecord[0]+"\t"+testRecord[1]+"\t"+testRecord[2]+"\n");
                testWriter.flush();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void closeTestFiles()	{
        if (testWriter != null) {
            try {
                testWriter.close();
                testWriter = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (testReader != null) {
            try {
                testReader.close();
                testReader = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Replaces the station file with the temp file, so the next pass reads this pass's
        // results, then rebuilds both File objects for reopening.
        if(testFile != null && tempTestFile != null){
            testFile.delete();
            tempTestFile.renameTo(testFile);

            testFile = new File(Environment.getExternalStorageDirectory().getPath()+"/.solrovia/", "vTuner_test_stations.txt");
            tempTestFile = new File(Environment.getExternalStorageDirectory().getPath()+"/.solrovia/", "vTuner_test_stations_temp.txt");
        }
    }

    /**
     * Runs on a new thread. On the first pass it takes the next line; after a completed pass it
     * copies non-FAILED lines straight to the output and stops at the next FAILED line to retry
     * it.
     */
    public void runTestLoop( SpeakerEnums.ZoneLayout zoneLayout ) {
        new Thread( new Runnable() {
            @Override
            public void run() {
                clearPendingUrls();
                try {
                    String s;
                    if ( passCompleted == true ) {
                        while (( s=testReader.readLine()) != null ) {
                            testRecord = s.split( "\t" );
                            if (testRecord[1].equalsIgnoreCase("FAILED")) {
                                break;
                            }
                            else
                                writeTestRecord();
                        }
                    }
                    else {
                        s = testReader.readLine();
                    }

                    // End of file ends a pass: files are swapped and passCount rises. At 1, 2 or 3
                    // the file is reopened and scanned for the first FAILED line; at 4 the test
                    // finishes, so there are at most four passes.
                    if (s == null) {
                        passCompleted = true;
                        passCount++;

                        closeTestFiles();

                        if ( passCount < 4 ){
                            VtunerLog.debug("temp", "VTUNER All url verified. Again verifing "+passCount);
                            //Reopen the files
                            try
                            {
                                testReader = new BufferedReader(new FileReader(testFile));
                                testWriter = new OutputStreamWriter(new FileOutputStream(tempTestFile, false), "UTF8");
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                e.printStackTrace();
                            }
                            catch(FileNotFoundException e)
                            {
                                e.printStackTrace();
                            }

                            while (( s=testReader.readLine()) != null ) {
                                testRecord = s.split( "\t" );
                                if (testRecord[1].equalsIgnoreCase("FAILED")) {
                                    break;
                                }
                                else
                                    writeTestRecord();
                            }

                            // No FAILED line left means every station succeeded, so the test ends
                            // before using all passes.
                            if ( s==null ){
                                VtunerLog.debug( "temp", "VTUNER All url verified stopping the playback service and all are success" );
                                finishAutomatedTest();
                                closeTestFiles();
                            }
                            else{
                                VtunerLog.debug("temp", "VTUNER going to play next url");
                                playTestUrl(testRecord[0],zoneLayout);
                            }
                        }
                        else{
                            VtunerLog.debug( "temp", "VTUNER All url verified stopping the playback service" );
                            finishAutomatedTest();
                        }
                    }
                    else {
                        VtunerLog.debug("temp", "VTUNER going to play next url");
                        testRecord = s.split("\t");
                        playTestUrl(testRecord[0],zoneLayout);
                    }
                }
                catch ( Exception e2 ) {
                    e2.printStackTrace();
                }
            }
        } ).start();
    }

    /**
     * Notifies the listener first, then stops polling, sends command 9932679 to the zone and
     * closes the run.
     */
    private void finishAutomatedTest() {
        if (testListener != null)
            testListener.onComplete();

        if ( verifyTask != null ){
            handler.removeCallbacks(verifyTask);
        }

        PlayerManager.getInstance().invokeCommand(playbackDevice == null ? PlayFiController.getInstance().getZone() : playbackDevice, 9932679, new Object[0]);
        closeTestRun();
    }

    /**
     * Can also abort a run: it stops sampling, turns keep-screen-on back off if the test turned it
     * on, writes the current station's result from averageLevel and copies the remaining lines so
     * no station drops out of the output.
     */
    protected void closeTestRun()
    {
        if(recording)
        {
            stopRecording();
            if (testTimer !=null)
                testTimer.cancel();
        }
        if(!wasPlayingBeforeTest)
            PlayerManager.getInstance().setKeepTheScreenOn(wasPlayingBeforeTest);

        if ( verifyTask != null ){
            handler.removeCallbacks(verifyTask);
        }

        PlayerManager.getInstance().invokeCommand(playbackDevice == null ? PlayFiController.getInstance().getZone() : playbackDevice, 9932679, new Object[0]);

        if(testWriter != null && testReader != null)
        {
            try	{
                testRecord[1] = (averageLevel >= 26) ? "SUCCESS" : "FAILED";
                testRecord[2] = "" + (averageLevel);
                writeTestRecord();
                String s;
                while (( s=testReader.readLine()) != null )
                {
                    testRecord = s.split( "\t" );
                    writeTestRecord();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Resets pass state so a later startAutomatedTest begins from the first pass.
        passCount = 0;
        passCompleted = false;
        testFile = null;
        tempTestFile = null;
        if (testWriter != null){
            try {
                testWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            testWriter = null;
        }
        if (testReader != null) {
            try {
                testReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            testReader = null;
        }
    }

    private void setTestRecord(String[] testRecord) {
        // Every new record switches sourceType to the test type, so stop events go to the test
        // branch.
        setSourceType(PlayerTypes.MusicService.VTUNER_AUTOMATED_TEST);
        this.testRecord = testRecord;
    }

    private void startRecording(){
        VtunerLog.debug("vTuner", " AutomatedTesting - in startRecording() ");
        // The buffer is four times the minimum size. If the recorder fails to initialise or start,
        // averageLevel is set to 0 and sampling never begins, so the station scores as FAILED.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize*4);

        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED){
            try	{
                audioRecord.startRecording();
                recording = true;
                recordingThread = new Thread(new Runnable(){
                    public void run() {
                        recordingLoop();
                    }
                }, "AudioRecorder Thread");
                recordingThread.start();
            }
            catch(IllegalStateException e){
                averageLevel = 0;
            }
        }
        else
            averageLevel = 0;
    }

    /**
     * Reads blocks until stopRecording clears recording. averageLevel halves the old value with
     * every block: an old value of 40 and a block mean of 20 give (40 + 20) / 2 = 30.
     */
    private void recordingLoop() {
        byte[] buffer = new byte[bufferSize];
        byte[] soundData = new byte[2];
        averageLevel = 0;

        while (recording) {
            int read = audioRecord.read(buffer, 0, bufferSize);

            if(read == AudioRecord.ERROR_INVALID_OPERATION)
                continue;
            long levelSum = 0;
            // Samples are 16-bit little-endian pairs; each block's mean magnitude over
            // buffer.length/2 samples feeds the running average.
            for (int i = 0; i < buffer.length; i += 2){
                soundData[0] = buffer[i];
                soundData[1] = buffer[i+1];
                levelSum += computeSampleLevel(soundData);
            }

            averageLevel = (averageLevel + (int)(levelSum/(buffer.length/2))) / 2;
        }

        VtunerLog.debug("sdk.vtunersdk", "Average Value " + averageLevel);
    }

    /**
     * Combines two bytes little-endian into a signed 16-bit value and returns its magnitude:
     * {0x00, 0xFF} gives -256, returned as 256; {0x34, 0x12} gives 0x1234, which is 4660.
     */
    private int computeSampleLevel(byte[] soundData) {
        int finalSample = 0;
        finalSample = finalSample | soundData[1];
        finalSample = finalSample << 8;
        finalSample = finalSample | (soundData[0] & 0xFF);

        if(finalSample < 0) finalSample *= -1;
        return finalSample;
    }

    private void stopRecording(){
        VtunerLog.debug("vTuner", " AutomatedTesting - in stopRecording() ");
        if( audioRecord != null ) {
            // Cleared first so recordingLoop leaves its loop; the join below then waits for its
            // last read.
            recording = false;
            boolean stopError = false;
            try {
                audioRecord.stop();
            }
            catch ( IllegalStateException e ) {
                VtunerLog.error("vTuner", " AutomatedTesting - called stop audio recorder on un initiallized audio recorder.");
                stopError = true;
            }

            if ( recordingThread != null ) {
                try {
                    recordingThread.join();
                } catch ( InterruptedException e ) {
                    e.printStackTrace();
                }
            }

            // Busy-waits up to 60000 ms for the recorder to report STATE_INITIALIZED; when it
            // already does, the loop ends on its first pass. This local timer hides the testTimer
            // field.
            if ( stopError == false )
            {
                testTimedOut = false;
                Timer testTimer = null;
                while(testTimedOut == false)	{
                    if(testTimer == null) {
                        TimerTask t = new TimerTask() {
                            @Override
                            public void run() {
                                testTimedOut = true;
                            }
                        };
                        testTimer = new Timer();
                        testTimer.schedule(t, 60000);
                    }
                    if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        if (testTimer != null) {
                            testTimer.cancel();
                            testTimer = null;
                        }
                        testTimedOut = true;
                    }
                }

                // Release is skipped when stop threw, but the reference is dropped either way.
                audioRecord.release();
            }

            audioRecord = null;
            recordingThread = null;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    ////////////////////////////////////////////// LISTENERS //////////////////////////////////////////////

    private VtunerListener listener;

    synchronized void setListener( VtunerListener theListener ) {
        listener = theListener;
    }

    @Override
    public void onStopped() {
        try	{
            // Saves the position of a podcast that is playing or prepared; any error is only
            // logged, so the listener is still released.
            if (this.playbackDevice != null && ( PlayerManager.getInstance().isActive(this.playbackDevice) || PlayerManager.getInstance().isPrepared(this.playbackDevice) )&& PlayerManager.getInstance().getMediaType( playbackDevice ) == PlayerTypes.MusicService.VTUNER_PODCAST) {
                hasSavedPosition( PlayerManager.getInstance().getVolumeLimit( this.playbackDevice ) );
            }
        }
        catch ( Exception e ){
            e.printStackTrace();
        }

        // Releases the listener on the main thread and clears it, so a second stop does not
        // release it again.
        mainHandler.post( new Runnable() {
            @Override
            public void run() {
                if ( null != listener){
                    listener.release();
                    listener = null;
                }
            }
        } );
        // Only a request; the VM may ignore it.
        System.gc();
    }


    @Override
    public void onCompleted() {
        // Saves the final position for the current episode; nothing is saved when no episode or
        // podcast is set.
        hasSavedPosition(PlayerManager.getInstance().getVolumeLimit( playbackDevice ));
    }

    /**
     * The player's next for the automated stream test: the test moves on to its next station.
     */
    @Override
    public boolean playNext(SpeakerEnums.ZoneLayout zoneLayout) {
        runTestLoop(zoneLayout);
        return true;
    }

    @Override
    public boolean isZoneReady(SpeakerEnums.ZoneLayout zoneLayout) {
        // A zone counts as ready when it is either active or prepared.
        return PlayerManager.getInstance().isActive(zoneLayout) || PlayerManager.getInstance().isPrepared(zoneLayout);
    }

    // The player makes no such call on vTuner's listener; nothing to do.
    @Override
    public boolean onStateUpdated(PlayerTypes.MusicService service, boolean isPlaying, SpeakerEnums.ZoneLayout zoneLayout) {
        return false;
    }

//////////////////////////////////////////////// SINGLETON //////////////////////////////////////////////

    private static class SingletonHolder {
        /**
         * Built when SingletonHolder is first loaded, which happens at the first getInstance call.
         */
        private static final VtunerManager INSTANCE = new VtunerManager();
    }
}

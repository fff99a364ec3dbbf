/*
 * Drives Wi-Fi setup of speakers from an Android device. Scan results passed to setScanResults
 * become a list of candidates that callers enable by BSSID. connectToRouter or connectToNetwork
 * then starts a background thread that joins each enabled speaker's own network and POSTs the
 * chosen router's credentials to it. Afterwards a watcher thread re-enables the router network and
 * counts how many speakers show up in the controller's device list, which getCompletedDevices
 * reports. All state lives in one lazily created instance, and init must supply a Context before
 * any Wi-Fi work.
 */
package com.solrovia.playfi.sdk.setup;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds all setup state. Most lists are static fields, but the private constructor is only called
 * by the holder, so they act as instance state that reset() empties between sessions.
 */
class PlayFiSetupSingleton{

    /***
     * LOCALS
     */
    private Context mContext;

    //private constructor to avoid client applications using the constructor
    private PlayFiSetupSingleton(){
        PlayFiLogger.i(TAG, LOG_PREFIX + "PlayFiSetupSingleton() object JUST created... should only ever see this once!!!");
        // The constructor runs once, on the first getInstance, so these collections are created
        // one time and later emptied rather than replaced. mHandler is bound to the main looper,
        // so listener callbacks posted from worker threads run on the UI thread.
        mControllerSDK = PlayFiController.getInstance();
        mListOfResults = new ArrayList<ScanResult>();
        mDevicesEnabledForSetupMap = new HashMap<String, Boolean>();
        mDevicesCompletedSetupThroughWPS = new ArrayList<Device>();
        mAddedNetIds = new ArrayList<Integer>();
        mDeviceRouterPostParams = new ArrayList<NameValuePair>();
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Holder idiom: the JVM initializes SingletonHolder, and so builds INSTANCE, only when
     * getInstance first reads it. Class initialization is thread-safe, so no explicit locking is
     * needed.
     */
    private static class SingletonHolder {
        private static final PlayFiSetupSingleton INSTANCE = new PlayFiSetupSingleton();
    }

    /**
     * The returned instance has no Context until init is called, so scanner and setup calls must
     * follow init.
     */
    public static PlayFiSetupSingleton getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /***
     * Class Constants
     */
    private final String TAG = "PlayFiSetup";
    private final String LOG_PREFIX = "PlayFiSetupSingleton - ";

    /***
     * Scanning
     */

    private boolean mIsWiFiScannerThreadRunning;
    /**
     * Set by init and used for every connection query and enableNetwork call. The netId lookups
     * and config builders fetch their own manager from the Context they are given.
     */
    private WifiManager mWifiManager;
    /**
     * Non-null from startWiFiScannerThread until terminateWifiScanner. Together with the running
     * flag it prevents a second scanner from starting.
     */
    private WifiScannerThread mThreadScanWifi;

    //synchronize for lifecycle calls from the activity that could happen at same time as the thread would be starting them
    synchronized void startWiFiScannerThread(){
        PlayFiLogger.i(TAG, LOG_PREFIX + "startWifiScannerThread called!");
        // Both conditions must hold, so a repeat call while a scanner exists does nothing. After
        // terminateWifiScanner nulls the reference, a new scanner can start. mContext is handed to
        // the scanner, so init must come first.
        if((!isWiFiScannerThreadRunning())&&(mThreadScanWifi==null)) {
            mThreadScanWifi = new WifiScannerThread(mContext);
            Thread setupWifiScannerThread = new Thread(mThreadScanWifi);
            // Priority 3 is below Thread.NORM_PRIORITY, which is 5, so scanning runs below the UI
            // and setup threads.
            setupWifiScannerThread.setPriority(3);
            setupWifiScannerThread.start();
            mIsWiFiScannerThreadRunning = true;
        }
    }

    //synchronize for lifecycle calls from the activity that could happen at same time as the thread would be starting them
    synchronized void terminateWifiScanner(){
        PlayFiLogger.i(TAG, LOG_PREFIX + "terminateWifiScanner called!");
        // Acts only when a scanner exists. The flag is cleared before terminate so
        // isWiFiScannerThreadRunning reports false at once, and nulling the reference lets a fresh
        // scanner be created later.
        if(mThreadScanWifi!=null) {
            mIsWiFiScannerThreadRunning = false;
            mThreadScanWifi.terminate();
            mThreadScanWifi = null;
        }
    }

    /**
     * The flag is private and is cleared only by terminateWifiScanner, so it stays true until that
     * call even if the scanner's work has ended.
     */
    boolean isWiFiScannerThreadRunning() {
        return mIsWiFiScannerThreadRunning;
    }

    /***
     * Callbacks
     */
    private final List<SetupDiscoveryListener> listeners = Collections.synchronizedList(new ArrayList<SetupDiscoveryListener>());

    /**
     * Registers the specified listener to receive discovery callbacks.
     */
    void addListener( SetupDiscoveryListener listener ){
        // Duplicate registrations are ignored, so a listener registered twice still gets one
        // callback per notification.
        if ( !listeners.contains( listener ))
            listeners.add( listener );
    }

    /**
     * Unregisters the specified listener so that it will no longer receive discovery callbacks.
     */
    void removeListener( SetupDiscoveryListener listener ) {
        // Removing a listener that is not registered does nothing. Callbacks already posted to the
        // main thread still run after removal.
        listeners.remove( listener );
    }

    /**
     * Does the actual callback call
     *
     * @param ples the list of devices we send over callback
     */
    private void notifyListeners( final List<SetupDevice> ples ) {
        // Iterating a Collections.synchronizedList needs its lock held by hand. The lock covers
        // only the posting, because each callback runs later on the main thread through mHandler.
        synchronized( listeners ) {
            for (final SetupDiscoveryListener listener : listeners ) {
                if ( listener != null ) {
                    mHandler.post(new Runnable() {
                        public void run() {
                        // Listeners get the live list object, not a copy. setScanResults swaps in
                        // a new list on each call, but reset clears the current one in place,
                        // possibly before this posted callback runs.
                        listener.onSetupDevicesDiscovered(ples);
                    }
                });
                }
            }
        }
    }
    /***
     * Saved state variables
     */
    private static List<ScanResult> mListOfResults;
    /**
     * Candidates from the latest scan, rebuilt by setScanResults. getDevices creates an empty one
     * if no scan has been set yet.
     */
    private static List<SetupDevice> mListOfPlayFiDevicesThatNeedToBeSetup;
    /**
     * Enable flags keyed by BSSID with colons removed, for example "AA:BB:CC:DD:EE:FF" becomes
     * "AABBCCDDEEFF". Entries persist across scans, so a speaker's checked state survives each
     * rebuild of the candidate list. Only reset empties the map.
     */
    private static HashMap<String, Boolean> mDevicesEnabledForSetupMap;
    /**
     * Router list supplied by setRouters. The caller's list object is kept, so clearRouters and
     * reset empty that same object.
     */
    private static List<AccessPoint> mListOfRouters;
    /**
     * Enabled candidates copied by prepareSetupDevices when a session starts. SetupUtilityThread
     * walks it by index, and the watcher and countConnectedDevices use its size and device IDs.
     */
    private static List<SetupDevice> mListOfPlayFiDevicesThatHaveBeenSetup;
    /**
     * The result of getCompletedDevices. The same list object is cleared and refilled by
     * countConnectedDevices and by the WPS lookup, so a caller holding it sees it change.
     */
    private static List<Device> mDevicesCompletedSetupThroughWPS;
    /**
     * Form fields for the credentials POST. buildRouterParams or buildHiddenParams fills them
     * before the setup thread starts, and postSetupData reads them for each speaker.
     */
    private static List<NameValuePair> mDeviceRouterPostParams;
    /**
     * Network IDs enabled while joining speakers. removeAddedNetworks deletes them all from the
     * saved networks once the setup thread finishes unstopped.
     */
    private static List<Integer> mAddedNetIds;
/***
 * WPS
 */
    private SetupDevice mTheWpsSetupDevice;
/***
 * POST setup
 */
    private boolean mIsSetupSuccessfull;
    /**
     * True while the connection watcher is re-enabling the router and counting arrivals.
     * getCompletedDevices skips its own recount during that time, so only one path clears and
     * refills the shared result list.
     */
    private boolean isConnectingInTheBackground;
    /**
     * The most recently started setup thread. Each connect call replaces the reference, and reset
     * asks the thread to stop.
     */
    private SetupUtilityThread mThreadSetupFlow;
    /**
     * Saved-network ID of the router or hidden network to return to. It is set by
     * saveRouterNetwork or saveHiddenNetwork, enabled by the connection watcher, and set to -1 by
     * reset.
     */
    private int mSetupNetId;

    /***
     * Test Results
     */
    private SetupStatus mPlayFiPreviousTestState = SetupStatus.NOT_TESTING;
/***
 * Misc
 */
    private PlayFiController mControllerSDK;
/***
 * Main Thread Refence
 */
    private Handler mHandler;

    /**
     * Must run before any scanning or setup. It stores the Context and caches its WifiManager, and
     * calling it again replaces both.
     */
    void init(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    void clearListeners(){
        listeners.clear();
    }

    WifiManager getWifiManager(){
        return mWifiManager;
    }

    List<SetupDevice> getDevices(){
        // Creates an empty list so callers never get null before the first scan. setScanResults
        // later replaces the list rather than adding to it, so a reference taken here no longer
        // reflects the next scan.
        if(mListOfPlayFiDevicesThatNeedToBeSetup == null){
            mListOfPlayFiDevicesThatNeedToBeSetup = new ArrayList<SetupDevice>();
        }
        return mListOfPlayFiDevicesThatNeedToBeSetup;
    }

    /**
     * Matches by BSSID against the current candidates. On a match, the flag is stored both in the
     * map, so it survives the next setScanResults rebuild, and on the list's own SetupDevice,
     * which is returned. No match returns the argument unchanged, and null returns null. The
     * candidate list must already exist, through getDevices or setScanResults.
     */
    SetupDevice enableSetupForDevice(SetupDevice device, boolean enableSetup){
        if (device != null) {
            for (int i = 0; i < mListOfPlayFiDevicesThatNeedToBeSetup.size(); i++) {
                if (mListOfPlayFiDevicesThatNeedToBeSetup.get(i).getBssid()
                   .contentEquals(device.getBssid())){
                    PlayFiLogger.d("tempSDK", "enableSetupForThisDevice - found device: " + mListOfPlayFiDevicesThatNeedToBeSetup.get(i).getBssid());
                    mDevicesEnabledForSetupMap.put(mListOfPlayFiDevicesThatNeedToBeSetup.get(i).getBssid(), enableSetup);
                    mListOfPlayFiDevicesThatNeedToBeSetup.get(i).setEnabledForSetup(enableSetup);
                    return mListOfPlayFiDevicesThatNeedToBeSetup.get(i);
                }
            }
        }
        else{
            return null;
        }
        return device;
    }

    List<AccessPoint> getRouters(){
        if(mListOfRouters == null){
            mListOfRouters = new ArrayList<AccessPoint>();
        }
        return mListOfRouters;
    }

    /**
     * Starts a setup session toward a scanned router. Nothing starts, and false is returned, when
     * the router is null, the password fails isValidPassword for its security type, or no
     * candidate is enabled. Otherwise the POST fields and the router network ID are prepared
     * before the thread starts, because the thread posts those fields and the watcher later
     * enables that ID.
     */
    boolean connectToRouter(AccessPoint router, String routerPassword)
    {
        boolean success = false;
        // Clearing the WPS choice and the success flag makes getCompletedDevices count speakers
        // from this session instead of looking for a WPS device.
        mTheWpsSetupDevice = null;
        mIsSetupSuccessfull = false;
        if (router != null) {
            if (routerPassword == null) {
                // A null password is treated as empty. An empty password passes validation only
                // when the security string contains "NONE".
                routerPassword = "";
            }
            if (isValidPassword(router.getSecurity(), routerPassword)) {
                // Rebuilds the session list from the enabled candidates and marks each
                // WAITING_TO_CONNECT. Zero means there is nothing to set up, so no thread starts.
                int numSetupDevices = prepareSetupDevices();
                if(numSetupDevices != 0)
                {
                    buildRouterParams(router, routerPassword);
                    saveRouterNetwork(router, routerPassword);
                    mThreadSetupFlow = new SetupUtilityThread();
                    mThreadSetupFlow.start();
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * Follows the same flow as connectToRouter, but for a network named by SSID and a security
     * string. The POST always carries the hidden field, and the phone-side config is created with
     * hiddenSSID set.
     */
    boolean connectToNetwork(String security, String ssid, String password)
    {
        boolean success = false;
        mTheWpsSetupDevice = null;
        mIsSetupSuccessfull = false;
        if ((security != null) && (ssid != null)) {
            if (password == null) {
                password = "";
            }
            if (isValidPassword(security,password)) {
                int numSetupDevices = prepareSetupDevices();
                if(numSetupDevices != 0)
                {
                    buildHiddenParams(security, ssid, password);
                    saveHiddenNetwork(security, ssid, password);
                    mThreadSetupFlow = new SetupUtilityThread();
                    mThreadSetupFlow.start();
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * Tries to join a hidden network and reports the outcome asynchronously. True only means the
     * attempt started; getTestState then moves from CONNECTING to SUCCESS or FAILURE when the
     * background thread decides. Returns false for null security or SSID, an invalid password, or
     * a network ID that could not be found or added.
     */
    boolean testHiddenNetwork(String security, String ssid, String psk)
    {
        boolean success = false;
        // Reset first so a SUCCESS or FAILURE left by an earlier test is not read as this test's
        // outcome.
        setTestState(SetupStatus.NOT_TESTING);
        PlayFiLogger.i("temp3", "Entered testTheHiddenNetwork - Security: "+security+", SSID: "+ssid);
        if ((security != null) && (ssid != null)) {
            if (psk == null) {
                psk = "";
            }

            //Find current network information to rebuild when done
            AccessPoint originalNetwork = null;
            // The selected router, if any, is remembered so its saved network can be re-enabled if
            // the test times out. With no selection, currentNetId stays -1.
            List<AccessPoint> listOfRouters = getRouters();
            for(int i = 0; i < listOfRouters.size(); i++){
                if(listOfRouters.get(i).isSelected()) {
                    originalNetwork = listOfRouters.get(i);
                    PlayFiLogger.i("temp3", "Original Router: "+originalNetwork.toString());
                    break;
                }
            }
            //Find currentNetID
            int currentNetId = -1;
            if(originalNetwork != null) {
                currentNetId = findNetIdBySsid(mContext, originalNetwork.getSsid());
            }
            PlayFiLogger.i("temp3", "Original NetID: "+currentNetId);

            if (isValidPassword(security,psk)) {
                // A saved network with the same quoted SSID is reused and kept after a failed
                // test. Only a config created here is removed on timeout.
                int mNetId = findNetIdBySsid(mContext, ssid);
                boolean isNewConfig = false;
                if(mNetId == -1){
                    mNetId = makeHiddenConfig(mContext,security,ssid,psk);
                    isNewConfig = true;
                }

                PlayFiLogger.i("temp3", "NetID: "+mNetId);
                // addNetwork returns -1 when the system rejects the config, so a negative ID ends
                // the test with the state still NOT_TESTING.
                if(mNetId >= 0) {
                    setTestState(SetupStatus.CONNECTING);
                    // Only requests the switch; whether it works is learned by the polling thread
                    // below.
                    getWifiManager().enableNetwork(mNetId, true); //TODO - The failure state? Is this a race condition as we don't get success state right away?
                    // Final copies are taken so the anonymous Runnable can capture them, because
                    // mNetId and currentNetId are reassigned above.
                    final int myNetId = mNetId;
                    final int myPreviousNetId = currentNetId;
                    final boolean myIsNewConfig = isNewConfig;
                    final String mySsid = ssid;

                    Thread testWiFiThread = new Thread(new Runnable() {
                        public void run() {
                            //wait for connection or timeout
                            boolean hasConnectedBeforeTimeout = false;
                            // Polls once a second for up to 60 checks, so a failure is reported
                            // about a minute after the call. An interrupted sleep still counts as
                            // a tick, because the timer is increased before sleeping.
                            int timer = 0;
                            int timeout = 60; //seconds
                            //check if we are connected yet
                            while((!hasConnectedBeforeTimeout)&&(timer < timeout)){
                                timer += 1;
                                
                                //wait 1 second
                                try {
                                    Thread.sleep(1000);
                                    PlayFiLogger.d(TAG, LOG_PREFIX + "testTheHiddenNetwork, slept for "+timer);
                                } catch (InterruptedException e) {
                                    PlayFiLogger.d(TAG, LOG_PREFIX + " InterruptedException when trying to Thread.sleep in testTheHiddenNetwork ", e);
                                }

                                String CurrentBSSID = getCurrentBssid();

                                //TODO - Should I filter so it matches BSSID and SSID
                                //Find selected router
                                AccessPoint router = null;
                                // The selected router is read again each tick, so changing the
                                // selection during the test changes what counts as success.
                                List<AccessPoint> listOfRouters = getRouters();
                                for(int i = 0; i < listOfRouters.size(); i++){
                                    if(listOfRouters.get(i).isSelected()) { //TODO - or check for bssid and ssid?
                                        router = listOfRouters.get(i);
                                        PlayFiLogger.i("temp3", "testTheHiddenNetwork - Selected - Router: "+router.toString());
                                        break;
                                    }
                                }

                                //Check Wi-Fi status
                                PlayFiLogger.i("temp3", "About to test values -  CurrentBSSID: "+CurrentBSSID+", Router: "+router);
                                ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                                NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                PlayFiLogger.e("temp3", "netInfo.isConnected(): "+mWifi.isConnected());
                                // Success needs all of these: Wi-Fi connected, a selected router,
                                // a known current BSSID equal to the router's, and a router SSID
                                // containing the requested one. For example, a request for "Home"
                                // matches router SSID "Home" or "Home5G" but not "HOME".
                                if(mWifi.isConnected() &&
                                   (router != null) &&
                                   (CurrentBSSID != null) &&
                                   (router.getBssid().contentEquals(CurrentBSSID) &&
                                   (router.getSsid().contains(mySsid)) ))
                                {
                                    PlayFiLogger.w("temp3", "We are connected! To what!? CurrentBSSID: "+CurrentBSSID+", Router: "+router.toString());
                                    hasConnectedBeforeTimeout = true; // success !
                                    setTestState(SetupStatus.SUCCESS);
                                    break;
                                }
                            }// end of while

                            //handle timeout reconnect to original network
                            if(!hasConnectedBeforeTimeout){
                                PlayFiLogger.i("temp3","testTheHiddenNetwork - timer timed out!");

                                WifiManager mWiFiMgr = getWifiManager();
                                // Only a config this test created is removed. The previous network
                                // is then re-enabled, which means enableNetwork(-1, true) runs
                                // when no router was selected.
                                if(myIsNewConfig){
                                    mWiFiMgr.removeNetwork(myNetId);
                                }
                                mWiFiMgr.enableNetwork(myPreviousNetId, true);
                                setTestState(SetupStatus.FAILURE);
                            }
                        }// end of run
                    });
                    testWiFiThread.start();
                    success = true;
                }
            }
        }
        return success;
    }

    private void setTestState(SetupStatus state){
        mPlayFiPreviousTestState = state;
    }

    SetupStatus getTestState(){
        return mPlayFiPreviousTestState;
    }

    /**
     * Returns the session list built by prepareSetupDevices. It is null until a connect call first
     * reaches that method.
     */
    List<SetupDevice> getSetupDevices(){
        return mListOfPlayFiDevicesThatHaveBeenSetup;
    }
    /**
     * Only records which candidate getCompletedDevices should look for; no network work happens
     * here. A null argument picks the first candidate. An absent or empty candidate list returns
     * false and leaves the previous choice in place.
     */
    boolean setupDeviceWithWps(SetupDevice device)
    {
        boolean success = false;
        if(mListOfPlayFiDevicesThatNeedToBeSetup != null && mListOfPlayFiDevicesThatNeedToBeSetup.size() > 0) {
            if(device == null){
                mTheWpsSetupDevice = mListOfPlayFiDevicesThatNeedToBeSetup.get(0);
                //TODO - this is currently picking the first speaker for Setup... Need to a ton of work to make this allow user selection
            }
            else{
                mTheWpsSetupDevice = device;
            }
            PlayFiLogger.v(TAG, LOG_PREFIX + "setupDeviceToCurrentNetworkWithWPS - device: " + mTheWpsSetupDevice.getDeviceId());
            success = true;
        }
        return success;
    }

    //TODO - Naming convention?
    //TODO - ADD WPS STATE... This is where we should be monitoring - "Add to net" ... Is WPS multiple device?
    List<Device> getCompletedDevices(){
        // With a WPS device chosen, the result is the first controller device whose first
        // composite ID contains the chosen device's ID, ignoring case. For example, ID "ab12"
        // matches composite "XYZAB12". If nothing matches, the list keeps whatever it held before.
        if(mTheWpsSetupDevice != null) {
            //TODO - Alternatively, we could check and make sure this matches current SSID?? Make sure there is only one device? Should these be addressed here?
            //      - Also, WPS doesn't MAKE SURE it got this right?

            List<Device> listOfPlayFiDevices = mControllerSDK.getDevices(SpeakerEnums.ZoneLayout.ZONE_0, false); //TODO - do we need to Enum here?
            if (listOfPlayFiDevices != null) {
                for (int i = 0; i < listOfPlayFiDevices.size(); i++) {
                    Device currentDevice = listOfPlayFiDevices.get(i);
                    if(currentDevice != null){
                        String currentDeviceId = "";
                        // A device with no composite IDs compares as "", which can contain only an
                        // empty device ID.
                        if(currentDevice.getCompositeIds().size() > 0){
                            currentDeviceId = currentDevice.getCompositeIds().get(0);
                        }
                        PlayFiLogger.v(TAG, LOG_PREFIX + "getListOfPlayFiDevicesThatHaveCompletedSetup - " +
                                "mTheWpsSetupDevice: " + mTheWpsSetupDevice.getDeviceId() +
                                ", currentDeviceId: " + currentDeviceId);
                        if ( (currentDeviceId.toLowerCase().contains(mTheWpsSetupDevice.getDeviceId().toLowerCase())))
                        {                       //TODO - why not just check SSID??
                            // Cleared before adding so the WPS result holds just the one matched
                            // device.
                            mDevicesCompletedSetupThroughWPS.clear();
                            mDevicesCompletedSetupThroughWPS.add(listOfPlayFiDevices.get(i));
                            break;
                        }
                    }
                }
            }
            //TODO - Ask What our connected SSID is too?
        }
        else if(!isConnectingInTheBackground){
            // Without a WPS choice, the list is recounted here only when the connection watcher is
            // not already doing so.
            countConnectedDevices();
        }
        return mDevicesCompletedSetupThroughWPS;
    }

    boolean isConnectedToPlayFi()
    {
        // WifiInfo may report the SSID wrapped in quotes, which the contains checks below
        // tolerate.
        String connectedSsid = getWifiManager().getConnectionInfo().getSSID();

        if(connectedSsid != null) {
            // Matches when the current SSID contains any of the eight markers that isPlayFiSsid
            // also accepts. Using contains lets a suffix such as a device ID follow the marker.
            if ((connectedSsid.contains("SolroviaBishop")) ||
                    (connectedSsid.contains("SolroviaDeckard")) ||
                    (connectedSsid.contains("PlayCastSpeaker")) ||
                    (connectedSsid.contains("PlayCastReceiver")) ||
                    (connectedSsid.contains("PlayFiSpeaker")) ||
                    (connectedSsid.contains("PlayFiReceiver")) ||
                    (connectedSsid.contains("PlayFiDevice")) || //TODO - Combine this check into some manager of SSIDs?
                    (connectedSsid.contains("PlayFi2Device"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the setup thread and empties session state. Listeners, the IDs in mAddedNetIds, the
     * WPS choice and the Context are kept. The stop is cooperative: the thread sees the flag on
     * its next check, and its exit path skips cleanup when stopped, so speaker networks it added
     * stay saved.
     */
    void reset()
    {
        //Kill all threads
        if (mThreadSetupFlow != null)
        {
            mThreadSetupFlow.requestStop();
            mThreadSetupFlow = null;
        }

        //Reset lists
        if(mListOfResults != null){
            mListOfResults.clear();
        }
        if(mListOfPlayFiDevicesThatNeedToBeSetup != null){
            mListOfPlayFiDevicesThatNeedToBeSetup.clear();
        }
        if(mDevicesEnabledForSetupMap != null){
            mDevicesEnabledForSetupMap.clear();
        }
        if(mListOfRouters != null){
            mListOfRouters.clear();
        }
        if(mListOfPlayFiDevicesThatHaveBeenSetup != null){
            mListOfPlayFiDevicesThatHaveBeenSetup.clear();
        }
        // -1 marks "no router network saved". enableSetupNetwork would pass this value straight to
        // enableNetwork.
        mSetupNetId = -1;
        if(mDevicesCompletedSetupThroughWPS != null){
            mDevicesCompletedSetupThroughWPS.clear();
        }
        mPlayFiPreviousTestState = SetupStatus.NOT_TESTING;

    }

    //TODO - Naming..
    private int prepareSetupDevices()
    {
        // Replaces the session list rather than clearing it. The same SetupDevice objects are
        // shared with the candidate list, so statuses set during setup are visible through both
        // lists.
        mListOfPlayFiDevicesThatHaveBeenSetup = new ArrayList<SetupDevice>();
        for(int i = 0; i < mListOfPlayFiDevicesThatNeedToBeSetup.size(); i++){
            if(mListOfPlayFiDevicesThatNeedToBeSetup.get(i).isEnabledForSetup()) {
                mListOfPlayFiDevicesThatNeedToBeSetup.get(i).setSetupStatus(SetupStatus2.WAITING_TO_CONNECT); //TODO - if we pass more than one selected, this needs to be careful to start at zero each time a different one
                mListOfPlayFiDevicesThatHaveBeenSetup.add(mListOfPlayFiDevicesThatNeedToBeSetup.get(i));
            }
        }
        return mListOfPlayFiDevicesThatHaveBeenSetup.size();
    }

    /**
     * Walks the session list one speaker at a time as a polled state machine, moving at most one
     * state per tick. WAITING_TO_CONNECT joins the speaker's network, CONNECTING_TO_DEVICE waits
     * for SSID and status-page confirmation, CONNECTED_TO_DEVICE checks again, SENDING_WIFI_DATA
     * posts the credentials, and COMPLETED moves to the next speaker. A speaker that stays in one
     * state for 30 ticks is marked FAILURE and skipped.
     */
    private class SetupUtilityThread extends Thread
    {
        private final String tag = "PlayFiSetup";
        private final String logPrefix = "PlayFiSetupSington::SetupUtilityThread - ";

        private int currentDeviceIndex;
        private SetupStatus2 mPreviousDeviceState;
        private String currentSsidBeingConnectedTo;
        /**
         * Ticks spent in the current state. It is zeroed whenever the observed state differs from
         * mPreviousDeviceState, so the 30-tick limit applies per state, not per speaker.
         */
        int mTimer = 0;
        int timeOutThreshold = 30;
        /**
         * 1 while running and 0 after requestStop. It is volatile so a stop written from another
         * thread is seen by this loop.
         */
        volatile int continueRunning;

        SetupUtilityThread(){
            continueRunning = 0;
        }
        @Override
        public void run(){
            continueRunning = 1;
            currentDeviceIndex = 0;
            mPreviousDeviceState = SetupStatus2.WAITING_TO_CONNECT;

            while(continueRunning == 1){
                try {
                    Thread.sleep(1000);
                    PlayFiLogger.d(tag, logPrefix + "Thread Sleeping now...");
                } catch (InterruptedException e) {
                    PlayFiLogger.e(tag, logPrefix + "Thread Interrupted");
                }
                mTimer = mTimer + 1;
                // The normal exit, once every session speaker has completed or failed. The list is
                // read through the field each tick, so reset clearing it also ends the loop here.
                if(currentDeviceIndex >= mListOfPlayFiDevicesThatHaveBeenSetup.size()){
                    break;
                }

                SetupStatus2 mCurrentDeviceState;
                // Each list access is guarded because reset may clear the list between the size
                // check and the get. When stopped, the thread returns at once; otherwise it
                // carries on with a default state.
                try{
                    mCurrentDeviceState = mListOfPlayFiDevicesThatHaveBeenSetup.get(currentDeviceIndex).getCurrentSetupStatus();
                }catch (IndexOutOfBoundsException e){
                    mCurrentDeviceState = SetupStatus2.WAITING_TO_CONNECT;
                    PlayFiLogger.d(tag, logPrefix + "IndexOutOfBoundsException caught on getCurrentSetupStatus() - Running? "+continueRunning, e);
                    if(continueRunning == 0){return;}
                }

                //OPERATION
                PlayFiLogger.d(tag, "mTimer: "+mTimer+" mCurrentDevice: "+currentDeviceIndex+" mCurrentDeviceState[mCurrentDevice]: "+mCurrentDeviceState+" mPreviousDeviceState: "+mPreviousDeviceState);
                //1 - Connect to next device
                if(mCurrentDeviceState == SetupStatus2.WAITING_TO_CONNECT){
                    // Entering a new state zeroes the timer. For example, after the previous
                    // speaker COMPLETED, the next speaker starts with a full 30 ticks.
                    if(mPreviousDeviceState!=SetupStatus2.WAITING_TO_CONNECT){mTimer = 0; PlayFiLogger.d(tag, "Resetting mTimer on Change State to WAITING_TO_CONNECT"); mPreviousDeviceState = SetupStatus2.WAITING_TO_CONNECT;}
                    try {
                        // The SSID returned here is what later states compare the phone's
                        // connection against. It is "" when mControllerSDK is null.
                        currentSsidBeingConnectedTo = connectToScanResult(mListOfPlayFiDevicesThatHaveBeenSetup.get(currentDeviceIndex).getScanResult());
                    }
                    catch (IndexOutOfBoundsException e){
                        PlayFiLogger.d(tag, logPrefix + "IndexOutOfBoundsException caught - Running? "+continueRunning, e);
                        if(continueRunning==0){return;}
                    }
                    //Set state to next operation
                    try{
                        // The status advances as soon as the join is requested, without waiting
                        // for it to finish. The next tick's CONNECTING_TO_DEVICE branch does the
                        // waiting.
                        mListOfPlayFiDevicesThatHaveBeenSetup.get(currentDeviceIndex).setSetupStatus(SetupStatus2.CONNECTING_TO_DEVICE);
                    } catch (IndexOutOfBoundsException e){
                        PlayFiLogger.d(tag, logPrefix + "IndexOutOfBoundsException caught - Running? "+continueRunning, e);
                        if(continueRunning == 0){return;}
                    }
                }
                //2 - Device is connecting or connected!?
                else if(mCurrentDeviceState == SetupStatus2.CONNECTING_TO_DEVICE){
                    if(mPreviousDeviceState!=SetupStatus2.CONNECTING_TO_DEVICE){mTimer = 0; PlayFiLogger.d(tag, "Resetting mTimer on Change State to CONNECTING_TO_DEVICE"); mPreviousDeviceState = SetupStatus2.CONNECTING_TO_DEVICE;}
                    // isConnectedToSsid also fetches the speaker's status page with 3-second
                    // timeouts. One tick can therefore take several seconds, and the 30-tick limit
                    // stretches to match.
                    if(isConnectedToSsid(currentSsidBeingConnectedTo)){
                        PlayFiLogger.d(tag, logPrefix + "Successfully connected to "+currentSsidBeingConnectedTo);
                        try {
                            mListOfPlayFiDevicesThatHaveBeenSetup.get(currentDeviceIndex).setSetupStatus(SetupStatus2.CONNECTED_TO_DEVICE);
                        } catch (IndexOutOfBoundsException e){
                            PlayFiLogger.d(tag, logPrefix + "IndexOutOfBoundsException caught - Running? "+continueRunning, e);
                            if(continueRunning == 0){return;}
                        }
                    }
                    else{
                        PlayFiLogger.d(tag, logPrefix + "Still trying to connect to "+currentSsidBeingConnectedTo);
                    }
                }
                //get ready to post wifi data
                else if(mCurrentDeviceState == SetupStatus2.CONNECTED_TO_DEVICE){
                    if(mPreviousDeviceState!=SetupStatus2.CONNECTED_TO_DEVICE){mTimer = 0; PlayFiLogger.d("temp3", "Resetting mTimer on Change State to CONNECTED_TO_DEVICE"); mPreviousDeviceState = SetupStatus2.CONNECTED_TO_DEVICE;}
                    // The connection is checked again on the tick after CONNECTED_TO_DEVICE is
                    // set. If it dropped, the state stays put and the timer keeps counting toward
                    // failure.
                    if(isConnectedToSsid(currentSsidBeingConnectedTo)){
                        PlayFiLogger.d(tag, logPrefix + "Connected to network "+currentSsidBeingConnectedTo+" go ahead and post data!");
                        try {
                            mListOfPlayFiDevicesThatHaveBeenSetup.get(currentDeviceIndex).setSetupStatus(SetupStatus2.SENDING_WIFI_DATA);
                        } catch (IndexOutOfBoundsException e){
                            PlayFiLogger.d(tag, logPrefix + "IndexOutOfBoundsException caught - Running? "+continueRunning, e);
                            if(continueRunning == 0){return;}
                        }
                    }
                    else{
                        PlayFiLogger.d("TAG", logPrefix + "For whatever reason, it's in a connected state but not ready for post???"); //TODO - Do we need to check bssid or STH
                    }
                }
                //Post Wi-Fi data to current device
                else if(mCurrentDeviceState == SetupStatus2.SENDING_WIFI_DATA){
                    if(mPreviousDeviceState!=SetupStatus2.SENDING_WIFI_DATA){mTimer = 0; PlayFiLogger.d("temp3", "Resetting mTimer on Change State to SENDING_WIFI_DATA"); mPreviousDeviceState = SetupStatus2.SENDING_WIFI_DATA;}

                    if(isConnectedToSsid(currentSsidBeingConnectedTo))
                    {
                        PlayFiLogger.d(tag, logPrefix + "calling postData!");
                        // postSetupData ignores HTTP errors, so the speaker is marked COMPLETED
                        // whenever the POST was attempted while connected, whatever the speaker
                        // answered.
                        postSetupData();
                        try {
                            mListOfPlayFiDevicesThatHaveBeenSetup.get(currentDeviceIndex).setSetupStatus(SetupStatus2.COMPLETED);
                        } catch (IndexOutOfBoundsException e){
                            PlayFiLogger.d(tag, logPrefix + "IndexOutOfBoundsException caught - Running? "+continueRunning, e);
                            if(continueRunning == 0){return;}
                        }
                    }
                    else{
                        PlayFiLogger.w(tag, logPrefix + "For some strange reason, is not connected or not connected to right device to POST!");
                    }
                }
                //Move on to the next device
                else if(mCurrentDeviceState == SetupStatus2.COMPLETED){
                    mTimer = 0;
                    mPreviousDeviceState = SetupStatus2.COMPLETED;
                    // The timer was just zeroed, so the timeout check below cannot fire on this
                    // tick.
                    currentDeviceIndex = currentDeviceIndex + 1;
                }

                //Check TIMER on...EACH RUN THROUGH?
                if(mTimer >= timeOutThreshold){
                    mTimer = 0;
                    mPreviousDeviceState = SetupStatus2.FAILURE;
                    try {
                        mListOfPlayFiDevicesThatHaveBeenSetup.get(currentDeviceIndex).setSetupStatus(SetupStatus2.FAILURE);
                    } catch (IndexOutOfBoundsException e){
                        PlayFiLogger.d(tag, logPrefix + "IndexOutOfBoundsException caught - Running? "+continueRunning, e);
                        if(continueRunning == 0){return;}
                    }

                    currentDeviceIndex = currentDeviceIndex + 1;
                }
            }

            PlayFiLogger.d(tag, logPrefix + "Finishing the Setup Utility");
            // Cleanup runs only when the loop ended without requestStop. mIsSetupSuccessfull is
            // set even if some speakers failed, the speaker networks are deleted, and the watcher
            // rejoins the router.
            if(continueRunning != 0) {
                mIsSetupSuccessfull = true;
                removeAddedNetworks();
                startConnectionWatcher();
            }
        }

        /**
         * Does not interrupt the thread. The loop notices the flag on its next check, after at
         * most one sleep and one tick's work.
         */
        public void requestStop() {
            continueRunning = 0;
        }
    }

    /**
     * Checks the password's shape for its security type, matching the type by substring so "WPA2"
     * counts as WPA. WPA needs 8 to 63 ISO-8859-1 characters. WEP needs 10 or 26 hex digits, or 5
     * or 13 ISO-8859-1 characters; for example, "0123456789" passes and "012345678Z" fails. A type
     * containing "NONE" accepts any password, and any other type rejects all. Both arguments must
     * be non-null.
     */
    private synchronized boolean isValidPassword(String security,String password){
        if(security.contains("WPA")){
            int passwordLength = password.length();
            if ((passwordLength >= 8) && (passwordLength <= 63) && (isLatin1(password))) {
                return true;
            }
        }
        else if(security.contains("WEP")) {
            switch (password.length())
            {
                case 10:
                case 26:
                    if(isHexKey(password))
                        return true;
                    break;
                // For 5 or 13 characters, a key with a character outside ISO-8859-1 falls through
                // to default and is rejected.
                case 5:
                case 13:
                    if(isLatin1(password))
                        return true;
                default:
                    break;
            }
        }
        else if(security.contains("NONE")) {
            return true;
        }
        return false;
    }

    /**
     * The list is cleared first so fields from an earlier session never leak into this POST. A
     * router marked selected gets the hidden field. Only the exact string "WEP" is renamed to
     * WEP_SHARED, so "WPA2" is sent unchanged. An empty password sends no passkey field.
     */
    private void buildRouterParams(AccessPoint router, String password)
    {
        //Format Security Type
        String securityType = router.getSecurity();
        if(securityType.contentEquals("WEP")){
            securityType = "WEP_SHARED";
        }

        mDeviceRouterPostParams.clear();
        if(router.isSelected()){
            mDeviceRouterPostParams.add(new BasicNameValuePair("hidden", "HIDDEN"));
        }
        mDeviceRouterPostParams.add(new BasicNameValuePair("security", securityType));
        mDeviceRouterPostParams.add(new BasicNameValuePair("ssid", router.getSsid()));
        if((password != null)&&(!password.contentEquals(""))){
            mDeviceRouterPostParams.add(new BasicNameValuePair("passkey", password));
        }
    }

    /**
     * Unlike buildRouterParams, the hidden field is always sent, because the network was named by
     * SSID instead of being taken from a scan.
     */
    private void buildHiddenParams(String security, String ssid, String password)
    {
        //Format Security Type
        String securityType = security;
        if(securityType.contentEquals("WEP")){
            securityType = "WEP_SHARED";
        }

        mDeviceRouterPostParams.clear();
        mDeviceRouterPostParams.add(new BasicNameValuePair("hidden", "HIDDEN"));
        mDeviceRouterPostParams.add(new BasicNameValuePair("security", securityType));
        mDeviceRouterPostParams.add(new BasicNameValuePair("ssid", ssid));
        if((password != null)&&(!password.contentEquals(""))){
            mDeviceRouterPostParams.add(new BasicNameValuePair("passkey", password));
        }
    }

    //Have to check both ssid and status page for success
    private boolean isConnectedToSsid(String ssidToConnectTo){
        String CurrentSSID = "";
        try {
            WifiManager wifiManager = getWifiManager();
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            CurrentSSID = wifiInfo.getSSID();
            CurrentSSID = CurrentSSID.replace('"',' ');
            CurrentSSID = CurrentSSID.trim();
        }catch (Exception e){
            PlayFiLogger.d("temp3", "Exception when gathering SSID information, likely due to Wi-Fi disconnection.", e);
            CurrentSSID = "";
        }

        if(CurrentSSID != null && ssidToConnectTo != null) {
            if (ssidToConnectTo.contentEquals(CurrentSSID) && checkConnectionStatus()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reuses a saved network with the same SSID, or adds one from the scan result with an empty
     * password. Either way the ID is recorded in mAddedNetIds, so removeAddedNetworks later
     * deletes a reused saved network as well as a new one.
     */
    private String connectToScanResult(ScanResult scanResult)
    {
        int netId;
        String ssid = scanResult.SSID;

        PlayFiLogger.d(TAG, LOG_PREFIX + "Sending connection request to network "+ssid);
        netId = findNetIdBySsid(mContext,ssid);
        if(netId == -1)
            netId = makeScanResultConfig(mContext, scanResult, "");
        mAddedNetIds.add(netId);

        PlayFiLogger.d(TAG, LOG_PREFIX + "Enable Network netId = "+netId);
        if (mControllerSDK == null) {
            PlayFiLogger.d(TAG, LOG_PREFIX + "mControllerSDK is NULL");
            ssid = "";
        }
        else {
            WifiManager mWiFiMgr = getWifiManager();
            mWiFiMgr.enableNetwork(netId, true);
        }
        return ssid;
    }

    /**
     * Removes every recorded ID and empties the list. It returns true without checking
     * removeNetwork's results.
     */
    private boolean removeAddedNetworks(){
        boolean success = false;

        WifiManager mWiFiMgr = getWifiManager();

        for(int i = 0; i < mAddedNetIds.size(); i++){
            int netIdToRemove = mAddedNetIds.get(i);
            PlayFiLogger.w("temp3", "Removing NetId: "+netIdToRemove);
            mWiFiMgr.removeNetwork(netIdToRemove);
        }

        mAddedNetIds.clear();
        success = true;

        return success;
    }

    /**
     * Sends mDeviceRouterPostParams as a URL-encoded form POST to upload.cgi at the speaker
     * address, using a new client per call. The response is not read, and protocol or I/O errors
     * are ignored, so callers cannot tell whether the speaker accepted the credentials.
     */
    private void postSetupData()
    {
        HttpClient client;
        HttpPost post = null;

        client = new DefaultHttpClient();

        client.getParams().setParameter(
                "http.protocol.version", HttpVersion.HTTP_1_1);
        // The new speaker's own address on its network; the setting playfi.setup.address points it elsewhere.
        post = new HttpPost( "http://" + System.getProperty("playfi.setup.address", "192.168.0.1") + "/cgi-bin/upload.cgi" );
        try {
            post.setEntity(new UrlEncodedFormEntity(mDeviceRouterPostParams
                    ));
            client.execute( post );

        } catch ( ClientProtocolException e ) {
            // Server unresponsive, no big deal
        } catch ( IOException e ) {
            // Server unresponsive, no big deal
        }
    }

    /**
     * Looks up the router's saved network by BSSID, with fallback through the scan results to
     * SSID. If none is found, it adds one from the router's scan result and password. The ID is
     * kept for the connection watcher to enable after setup.
     */
    private void saveRouterNetwork(AccessPoint routerWiFiNetwork, String password)
    {
        String bssid;
        int netId;

        if(password == null){password = "";}
        bssid = routerWiFiNetwork.getBssid();
        netId = findNetIdByBssid(mContext,bssid);
        if(netId == -1)
            netId = makeScanResultConfig(mContext,routerWiFiNetwork.getScanResult(),password);
        mSetupNetId = netId;
    }

    /**
     * Looks up by SSID only and otherwise creates a hidden config. The stored ID is -1 if
     * addNetwork rejects the config.
     */
    private void saveHiddenNetwork(String security, String ssid, String password)
    {
        int netId;

        netId = findNetIdBySsid(mContext,ssid);
        if(netId == -1)
            netId = makeHiddenConfig(mContext,security,ssid,password);
        mSetupNetId = netId;
        PlayFiLogger.i("temp3", "saveTheSetupNetwork - netId: "+mSetupNetId);

    }

    /**
     * Returns enableNetwork's result. The connection watcher calls this again on each tick until
     * it returns true.
     */
    private boolean enableSetupNetwork()
    {
        PlayFiLogger.i("temp3", "enableTheSetupNetwork - netId: "+mSetupNetId);
        return getWifiManager().enableNetwork(mSetupNetId, true);
    }

    /**
     * Reads the speaker's status page line by line, keeping only the last line, and returns true
     * only if that line contains a fixed marker string. Connect and read each time out after 3
     * seconds. A timeout falls through with an empty response and so returns false, as do other
     * I/O errors.
     */
    private boolean checkConnectionStatus() { //TODO - Move this into an HTTP helper?
        //Check if we are actually successfully connected
        PlayFiLogger.d( "temp3", "getConnectionStatus()!!" );
        // open a new connection
        HttpURLConnection urlConnection = null;
        String postResponse = "";
        try {
            // The new speaker's own address on its network; the setting playfi.setup.address points it elsewhere.
            URL url = new URL( "http://" + System.getProperty("playfi.setup.address", "192.168.0.1") + "/connection_text.txt" );
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(3000);
            urlConnection.setReadTimeout(3000);
            urlConnection.setRequestMethod( "GET" );

            urlConnection.connect();
            // read back response
            BufferedReader br = new BufferedReader( new InputStreamReader(
                    urlConnection.getInputStream(  )) );
            String tempResult = "";
            // Each line overwrites the previous one, so only the final line of the page is tested.
            while( (tempResult = br.readLine( )) != null )
            {
                // process the response
                postResponse = tempResult;
            }
            br.close();
        } catch ( MalformedURLException e ) {
            // This should never really happen
            PlayFiLogger.d(TAG, LOG_PREFIX + "MalformedURLException while getting connection_text.txt", e);
            return false;
        }catch (SocketTimeoutException e){
            PlayFiLogger.e(TAG, LOG_PREFIX + "SocketTimeoutException when getting connection_text.txt, probably not connected");
        } catch ( IOException e ) {
            PlayFiLogger.e(TAG, LOG_PREFIX + "IOException while getting connection_text.txt. Most likely since we are not connected");
            return false;
        } finally {
            if(urlConnection != null){
                urlConnection.disconnect();
            }
        }

        PlayFiLogger.d( "temp3", "finished checking getConnectionStatus" );

        if(postResponse.contains("Ae86RX79")) {
            return true;
        }
        return false;
    }

    /**
     * Searches the saved networks in two passes. The first looks for a direct BSSID match. Failing
     * that, the BSSID is found in the latest scan results, and that result's SSID, wrapped in
     * quotes as saved networks store it, is matched. Returns -1 when neither pass finds one or the
     * saved list is null. bssid must be non-null.
     */
    private synchronized int findNetIdByBssid(Context context, String bssid)
    {
        int netId = -1;
        WifiManager _wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> wifiConfigurations = _wifiManager.getConfiguredNetworks();

        PlayFiLogger.i("temp3", "getWiFiNetID sent BSSID: "+bssid);

        if(wifiConfigurations !=null)
        {
            // Allows me to access current network information
            int size = wifiConfigurations.size();

            //Check if the BSSID is already in the list of configured networks
            for(int i = 0; i < size; i++)
            {
                WifiConfiguration wifiConfiguration = wifiConfigurations.get(i);
                PlayFiLogger.i("temp3", "getWiFiNetID i = "+i+", SSID: "+wifiConfiguration.SSID +", BSSID: "+wifiConfiguration.BSSID + " netId: "+wifiConfiguration.networkId);
                if((wifiConfiguration.BSSID != null) && (bssid.contentEquals(wifiConfiguration.BSSID)))
                {
                    netId = wifiConfiguration.networkId;
                    return netId;
                }
            }

            //Check if luckily we already have an SSID in list
            List<ScanResult> scanResults = _wifiManager.getScanResults();
            if(scanResults !=null) {
                for(ScanResult scanResult : scanResults) {
                    if((scanResult.BSSID != null) && (bssid.contentEquals(scanResult.BSSID)))
                    {
                        for(int i = 0; i < size; i++) {
                            WifiConfiguration wifiConfiguration = wifiConfigurations.get(i);
                            if((scanResult.SSID != null) && (wifiConfiguration.SSID != null)) {
                                // Saved SSIDs are stored quoted, so scan SSID "Home" is compared
                                // as "\"Home\"".
                                String scanResultSSID = "\"".concat(scanResult.SSID).concat("\"");
                                if (wifiConfiguration.SSID.contentEquals(scanResultSSID)) {
                                    netId = wifiConfiguration.networkId;
                                    return netId;
                                }
                            }
                        }
                    }
                }
            }
        }
        return netId;
    }

    /**
     * Returns the first saved network whose SSID equals the given one in quotes; for example,
     * "Home" matches a saved SSID of "\"Home\"". Returns -1 if there is no match or the saved list
     * is unavailable.
     */
    private synchronized int findNetIdBySsid(Context context, String ssid)
    {
        int mNetId = -1;
        WifiManager mWiFiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> mWiFiCfgList = mWiFiMgr.getConfiguredNetworks();
        int configCount;

        if(mWiFiCfgList !=null)
        {
            // Allows me to access current network information
            configCount = mWiFiCfgList.size();

            //Check if an SSID is entered manually and is already in the list to add to it
            for(int i = 0; i < configCount; i++)
            {
                WifiConfiguration testWifi = mWiFiCfgList.get(i);
                if(testWifi.SSID != null)
                {
                    String testSsid = "\"" + ssid + "\"";
                    if (testSsid.contentEquals(testWifi.SSID))
                    {
                        mNetId = testWifi.networkId;
                        return mNetId;
                    }
                }
            }
        }
        return mNetId;
    }

    /**
     * Runs after the setup thread to bring the phone back to the saved router network and wait for
     * speakers to appear, in two phases. First it takes up to 60 ticks to enable the network and
     * see Wi-Fi connected. Then it takes up to 45 ticks counting speakers with
     * countConnectedDevices until all session speakers are found. isConnectingInTheBackground is
     * true during the run and reset to false on each of its three exits.
     */
    private void startConnectionWatcher()
    {
        Thread newThread = new Thread(new Runnable() {
            int currentTimer = 0;
            boolean isFinishedConnecting = false;
            int connectTimerMax = 60;
            int timerMax = 45;
            int currentDeviceCount = 0;
            int maxDeviceCount = 0;

            public void run() {

                currentDeviceCount = 0;
                // The target count is fixed when the watcher starts. For example, three session
                // speakers must all be found before the 45 ticks run out.
                maxDeviceCount = mListOfPlayFiDevicesThatHaveBeenSetup.size();

                isConnectingInTheBackground = true;
                boolean hasCalledEnableNetwork = false;
                boolean isWifiConnected = false;
                while((currentTimer < connectTimerMax)){
                    //Sleep 1 second
                    try {
                        Thread.sleep(1000);
                        currentTimer += 1;
                    } catch (InterruptedException e) {
                        PlayFiLogger.d(TAG, LOG_PREFIX + " InterruptedException when trying to Thread.sleep while Connecting ", e);
                    }

                    //Enable and Monitor Wi-Fi Connection
                    if(!hasCalledEnableNetwork)
                    {
                        PlayFiLogger.i("temp3", "enableTheSetupNetwork called!");
                        // enableNetwork is retried on later ticks until it returns true. Only
                        // after that is connectivity checked, so both steps share the 60-tick
                        // budget.
                        hasCalledEnableNetwork = enableSetupNetwork();
                    }
                    else {
                        //Check Wi-Fi status - do we have to do this every time???
                        try{
                            ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                            PlayFiLogger.i("temp3", "mWifi.isConnected(): " + mWifi.isConnected());
                            if (hasCalledEnableNetwork)
                            {
                                if (mWifi.isConnected() == true) {
                                    isWifiConnected = true;
                                    break; //Break out of this loop and start waiting on connections
                                }

                            }
                        }catch (NullPointerException e){
                            PlayFiLogger.e(TAG, LOG_PREFIX + "NullPointerException" + e);
                        }
                    }
                }

                //Never connected, stop here
                if(!isWifiConnected){
                    isConnectingInTheBackground = false;
                    return;
                }

                //Check if it's finished going through
                currentTimer = 0;
                // The timer restarts so the speaker search gets its own 45 ticks after Wi-Fi
                // connects.
                while((currentTimer < timerMax)&&(!isFinishedConnecting)){
                    //sleep 1 second
                    try {
                        Thread.sleep(1000);
                        currentTimer += 1;
                    } catch (InterruptedException e) {
                        PlayFiLogger.d(TAG, LOG_PREFIX + " InterruptedException when trying to Thread.sleep in SetupConnectingActivity ", e);
                    }

                    // Each count also rebuilds the result list that getCompletedDevices returns,
                    // so callers see speakers appear during this phase.
                    currentDeviceCount = countConnectedDevices();
                    if(currentDeviceCount  == maxDeviceCount ){
                        isConnectingInTheBackground = false;
                        isFinishedConnecting = true;
                        break;
                    }
                }

                //Timed out
                if(!isFinishedConnecting){
                    isConnectingInTheBackground = false;
                }
            }
        }); // end of new Thread
        newThread.start();
    }


    /**
     * Rebuilds the shared result list. For each session speaker, the first controller device whose
     * first composite ID contains that speaker's ID, ignoring case, is added and counted once. For
     * example, IDs "ab12" and "cd34" against composites "xAB12" and "yCD34" give 2. A null list or
     * other null is caught, and the count reached so far is returned.
     */
    private int countConnectedDevices(){
        int newConnectedDevices = 0;
        try {
            List<Device> listOfPlayFiDevices = mControllerSDK.getDevices(SpeakerEnums.ZoneLayout.ZONE_0, false);

            //Check - is the device in find? If so, count it once per setup device
            mDevicesCompletedSetupThroughWPS.clear();
            int mSetupDeviceQueueSize = mListOfPlayFiDevicesThatHaveBeenSetup.size();
            for (int i = 0; i < mSetupDeviceQueueSize; i++) {
                for (int j = 0; j < listOfPlayFiDevices.size(); j++) {
                    Device currentDevice = listOfPlayFiDevices.get(j);
                    if(currentDevice != null){
                        String currentDeviceId = "";
                        if(currentDevice.getCompositeIds().size() > 0){
                            currentDeviceId = currentDevice.getCompositeIds().get(0);
                        }
                        if ( (currentDeviceId.toLowerCase().contains(mListOfPlayFiDevicesThatHaveBeenSetup.get(i).getDeviceId().toLowerCase())) )
                        {                       //TODO - we don't care if the device doesn't change network right?
                            //It doesn't have to be in the current network either!
                            mDevicesCompletedSetupThroughWPS.add(listOfPlayFiDevices.get(j));
                            newConnectedDevices+=1;
                            break;
                        }
                    }
                }
                // Stops the outer loop once every session speaker has been matched.
                if(newConnectedDevices == mSetupDeviceQueueSize){
                    break;
                }
            }
        }catch (NullPointerException e){
            PlayFiLogger.d(TAG, LOG_PREFIX +"NullPointerException in updateSetupFinishedDeviceList", e);
        }
        return newConnectedDevices;
    }

     /**
      * Rebuilds the candidate list from a new scan. Each BSSID's enable flag is restored from the
      * map, and BSSIDs not seen before are recorded as disabled. Listeners are notified when the
      * first list holds any device, or later when a set difference using SetupDevice equality
      * shows additions or removals. The list passed in is kept and must be non-null, with a BSSID
      * on each result.
      */
     void setScanResults(List<ScanResult> listOfResults){
        //Check if anything is different
        List<SetupDevice> oldListOfNotSetupDevices = mListOfPlayFiDevicesThatNeedToBeSetup; //This list will be retained if no new devices
        mListOfResults = listOfResults; //Retain reference to this
        mListOfPlayFiDevicesThatNeedToBeSetup = new ArrayList<SetupDevice>();
        String currentScanBSSID;
        for(int i = 0; i < mListOfResults.size(); i++)
        {
            //One caveat - if it's checked off and selected and it's in mDevicesToSetup, it should remain checked off
            //If it's previously unchecked but then checked off and not selected, it should enter enabled state at that point
            currentScanBSSID = mListOfResults.get(i).BSSID;
            currentScanBSSID = stripColons(currentScanBSSID);
            if(mDevicesEnabledForSetupMap.containsKey(currentScanBSSID)){
                mListOfPlayFiDevicesThatNeedToBeSetup.add(new SetupDevice(mListOfResults.get(i),mDevicesEnabledForSetupMap.get(currentScanBSSID)));
            }
            else{ //Else it is not in the map
                mDevicesEnabledForSetupMap.put(currentScanBSSID,false);
                mListOfPlayFiDevicesThatNeedToBeSetup.add(new SetupDevice(mListOfResults.get(i)));
            }
        }
        //If the lists are different, call the callback
        if(oldListOfNotSetupDevices != null) {
            Set<SetupDevice> setOfDevicesRemoved = new LinkedHashSet<SetupDevice>();
            setOfDevicesRemoved.addAll(oldListOfNotSetupDevices);
            // Example: old {A,B} and new {B,C} give removed {A} and added {C}, so listeners are
            // notified. An unchanged set gives two empty differences and no callback.
            setOfDevicesRemoved.removeAll(mListOfPlayFiDevicesThatNeedToBeSetup);

            Set<SetupDevice> setOfDevicesAdded = new LinkedHashSet<SetupDevice>();
            setOfDevicesAdded.addAll(mListOfPlayFiDevicesThatNeedToBeSetup);
            setOfDevicesAdded.removeAll(oldListOfNotSetupDevices);

            if(setOfDevicesAdded.size() != 0 || setOfDevicesRemoved.size() != 0){
                PlayFiLogger.v(TAG, LOG_PREFIX + "callSetupDiscoveryCallback because setOfDevicesRemoved("+setOfDevicesRemoved.size()+") " +
                        "and setOfDevicesAdded("+setOfDevicesAdded.size()+"). " +
                        "mListOfDevicesThatNeedToBeSetup is size "+mListOfPlayFiDevicesThatNeedToBeSetup.size());
                notifyListeners(mListOfPlayFiDevicesThatNeedToBeSetup);
            }
        }
        else if(mListOfPlayFiDevicesThatNeedToBeSetup.size() > 0){
            notifyListeners(mListOfPlayFiDevicesThatNeedToBeSetup);
        }
    }

    /**
     * Empties the list object last passed to setScanResults, in place. The candidate list built
     * from it is left as it is.
     */
    void clearScanResults(){
        mListOfResults.clear();
    }

    void setRouters(List<AccessPoint> routers){
        mListOfRouters = routers;
    }
    void clearRouters(){
        if(mListOfRouters != null) {
            mListOfRouters.clear();
        }
    }

    /**
     * Returns true only when the SSID contains the marker tested in the else-if branch. The seven
     * markers in the first check give false. Null gives false, and an SSID with no known marker
     * also gives false, with an error logged.
     */
    boolean isDualBandSsid(String SSID)
    {
        boolean status = false;
        if(SSID != null){
            if((SSID.contains("PlayCastSpeaker"))||
               (SSID.contains("PlayCastReceiver"))||
               (SSID.contains("SolroviaBishop"))||
               (SSID.contains("SolroviaDeckard"))||
               (SSID.contains("PlayFiSpeaker"))||
               (SSID.contains("PlayFiReceiver"))||
               (SSID.contains("PlayFiDevice"))){
                status = false;
            }
            else if((SSID.contains("PlayFi2Device"))){
                status = true;
            }
            else{
                PlayFiLogger.e("PlayFiSetup", "PlayFiSetupSingleton - ERROR! SSID for notSetupDeviceSupportsDualBand UNKNOWN! The SSID: "+SSID);
            }
        }
        return status;
    }

    /**
     * Returns true when the SSID contains any of the eight markers that isConnectedToPlayFi also
     * checks. Null gives false.
     */
    boolean isPlayFiSsid(String SSID)
    {
        boolean status = false;
        if(SSID != null){
            if((SSID.contains("PlayCastSpeaker"))||
               (SSID.contains("PlayCastReceiver"))||
               (SSID.contains("SolroviaBishop"))||
               (SSID.contains("SolroviaDeckard"))||
               (SSID.contains("PlayFiSpeaker"))||
               (SSID.contains("PlayFiReceiver"))||
               (SSID.contains("PlayFiDevice"))||
               (SSID.contains("PlayFi2Device"))){
                status = true;
            }
            else{
                status = false;
            }
        }
        return status;
    }

    /**
     * Gets the BSSID of the currently connected network
     */
    String getCurrentBssid()
    {
        // WifiInfo reports no BSSID when the device is not associated, so the result can be null;
        // testHiddenNetwork checks for that before comparing.
        WifiManager wifiManager = getWifiManager();
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getBSSID();
    }

    String getDeviceName(String SSID){
        String deviceName = "Play-Fi Device";
        if(SSID.contains("PlayFiDevice")){
        }
        else if(SSID.contains("PlayFi2Device")){
        }
        else if(SSID.contains("SolroviaBishop")){
        }
        else if(SSID.contains("PlayCastSpeaker")){
        }
        else if(SSID.contains("PlayFiSpeaker")){
        }
        else if(SSID.contains("SolroviaDeckard")){
        }
        else if(SSID.contains("PlayCastReceiver")){
        }
        else if(SSID.contains("PlayFiReceiver")){
        }
        return deviceName;
    }

    /**
     * Removes a known marker by cutting that many leading characters, each offset being its
     * marker's length. The result is the text after the marker only when the SSID starts with that
     * marker; for example, the 12-character marker checked first followed by "AB12" yields "AB12".
     * An SSID with no marker gives null. SSID must be non-null.
     */
    String getDeviceIdFromSsid(String SSID){
        String deviceName = null;
        if(SSID.contains("PlayFiDevice")){
            deviceName = SSID.substring(12, SSID.length());
        }
        else if(SSID.contains("PlayFi2Device")){
            deviceName = SSID.substring(13, SSID.length());
        }
        else if(SSID.contains("PlayFiSpeaker")){
            deviceName = SSID.substring(13, SSID.length());
        }
        else if(SSID.contains("PlayFiReceiver")){
            deviceName = SSID.substring(14, SSID.length());
        }
        else if(SSID.contains("PlayCastSpeaker")){
            deviceName = SSID.substring(15, SSID.length());
        }
        else if(SSID.contains("PlayCastReceiver")){
            deviceName = SSID.substring(16, SSID.length());
        }
        else if(SSID.contains("SolroviaBishop")){
            deviceName = SSID.substring(14, SSID.length());
        }
        else if(SSID.contains("SolroviaDeckard")){
            deviceName = SSID.substring(15, SSID.length());
        }
        return deviceName;
    }

    /**
     * Removes every colon, for example "aa:bb:cc" becomes "aabbcc". It builds the key used by the
     * enable map, and value must be non-null.
     */
    String stripColons(String value) {
        final int strLen = value.length();
        String formattedString = new String();
        for (int i = 0; i < strLen; i++) {
            if (value.charAt(i) != ':') {
                formattedString = formattedString.concat(""+value.charAt(i));
            }
        }
        return formattedString;
    }

    private synchronized boolean isLatin1(String value)
    {
        // Returns true when every character exists in ISO-8859-1; for example, "café" passes and a
        // string containing "€" fails. A new encoder is created on each call.
        return Charset.forName("ISO-8859-1").newEncoder().canEncode(value);
    }

    /**
     * Scans the upper-cased key for any character outside the hex digits; for example, "1a2B"
     * passes and "12G4" fails. An empty key passes, so an empty WEP password is stored unquoted by
     * the config builders.
     */
    private synchronized boolean isHexKey(String key)
    {
        boolean isHex = true;
        String upperKey = key.toUpperCase();
        int i = 0;
        do
        {
            if(i >= upperKey.length())
            {
                return isHex;
            }
            char c = upperKey.charAt(i);
            if("0123456789ABCDEF".indexOf(c) < 0)
            {
                isHex = false;
                return isHex;
            }
            i++;
        } while(true);
    }

    /**
     * Builds a saved-network entry from a scan result: the SSID quoted, priority 40, and protocol,
     * key-management and cipher bits chosen by whether the capabilities contain WPA, then WEP,
     * else treating it as open. WPA passwords are stored quoted. A WEP key of only hex digits is
     * stored as it is and any other key quoted, so "0123456789" stays raw and "hello" becomes
     * "\"hello\"". Returns addNetwork's ID, or -1 when rejected.
     */
    private int makeScanResultConfig(Context context, ScanResult scanResult, String password)
    {
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.SSID = "\"".concat(scanResult.SSID).concat("\"");
        wifiConfiguration.priority = 40;
        wifiConfiguration.status = 2;
        PlayFiLogger.d("temp3", "makeWifiConfiguration(Context, ScanResult, String) - "+scanResult.toString());
        // WPA is tested before WEP, so capabilities listing both are configured as WPA.
        if(scanResult.capabilities.contains("WPA")) {
            wifiConfiguration.allowedProtocols.set(1);
            wifiConfiguration.allowedProtocols.set(0);
            wifiConfiguration.allowedKeyManagement.set(1);
            wifiConfiguration.allowedPairwiseCiphers.set(2);
            wifiConfiguration.allowedPairwiseCiphers.set(1);
            wifiConfiguration.allowedGroupCiphers.set(0);
            wifiConfiguration.allowedGroupCiphers.set(1);
            wifiConfiguration.allowedGroupCiphers.set(3);
            wifiConfiguration.allowedGroupCiphers.set(2);
            wifiConfiguration.preSharedKey = "\"".concat(password).concat("\"");
        }
        else if(scanResult.capabilities.contains("WEP"))
        {
            wifiConfiguration.allowedKeyManagement.set(0);
            wifiConfiguration.allowedProtocols.set(1);
            wifiConfiguration.allowedProtocols.set(0);
            wifiConfiguration.allowedAuthAlgorithms.set(0);
            wifiConfiguration.allowedAuthAlgorithms.set(1);
            wifiConfiguration.allowedPairwiseCiphers.set(2);
            wifiConfiguration.allowedPairwiseCiphers.set(1);
            wifiConfiguration.allowedGroupCiphers.set(0);
            wifiConfiguration.allowedGroupCiphers.set(1);
            if(isHexKey(password)) {
                wifiConfiguration.wepKeys[0] = password;
            }
            else {
                wifiConfiguration.wepKeys[0] = "\"".concat(password).concat("\"");
            }
            wifiConfiguration.wepTxKeyIndex = 0;
        }
        else {
            wifiConfiguration.allowedKeyManagement.set(0);
            wifiConfiguration.allowedProtocols.set(1);
            wifiConfiguration.allowedProtocols.set(0);
            wifiConfiguration.allowedAuthAlgorithms.clear();
            wifiConfiguration.allowedPairwiseCiphers.set(2);
            wifiConfiguration.allowedPairwiseCiphers.set(1);
            wifiConfiguration.allowedGroupCiphers.set(0);
            wifiConfiguration.allowedGroupCiphers.set(1);
            wifiConfiguration.allowedGroupCiphers.set(3);
            wifiConfiguration.allowedGroupCiphers.set(2);
        }

        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.addNetwork(wifiConfiguration);
    }

    //Same as makeScanResultConfig, but for a hidden network described by security type and SSID
    private int makeHiddenConfig(Context context, String security, String ssid, String password)
    {
        // Differs from makeScanResultConfig by taking the security type as a string and setting
        // hiddenSSID in all three branches. With hiddenSSID set, the phone probes for the SSID
        // instead of waiting to see it broadcast.
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.SSID = "\"".concat(ssid).concat("\"");
        wifiConfiguration.priority = 40;
        wifiConfiguration.status = 2;
        PlayFiLogger.d("temp3", "makeWifiConfiguration(Context, String, String, String) - "+security+" "+ssid);
        if(security.contains("WPA")) {
            wifiConfiguration.allowedProtocols.set(1);
            wifiConfiguration.allowedProtocols.set(0);
            wifiConfiguration.allowedKeyManagement.set(1);
            wifiConfiguration.allowedPairwiseCiphers.set(2);
            wifiConfiguration.allowedPairwiseCiphers.set(1);
            wifiConfiguration.allowedGroupCiphers.set(0);
            wifiConfiguration.allowedGroupCiphers.set(1);
            wifiConfiguration.allowedGroupCiphers.set(3);
            wifiConfiguration.allowedGroupCiphers.set(2);
            wifiConfiguration.hiddenSSID   = true;
            wifiConfiguration.preSharedKey = "\"".concat(password).concat("\"");
        }
        else if(security.contains("WEP"))
        {
            wifiConfiguration.allowedKeyManagement.set(0);
            wifiConfiguration.allowedProtocols.set(1);
            wifiConfiguration.allowedProtocols.set(0);
            wifiConfiguration.allowedAuthAlgorithms.set(0);
            wifiConfiguration.allowedAuthAlgorithms.set(1);
            wifiConfiguration.allowedPairwiseCiphers.set(2);
            wifiConfiguration.allowedPairwiseCiphers.set(1);
            wifiConfiguration.allowedGroupCiphers.set(0);
            wifiConfiguration.allowedGroupCiphers.set(1);
            wifiConfiguration.hiddenSSID   = true;
            if(isHexKey(password)) {
                wifiConfiguration.wepKeys[0] = password;
            }
            else {
                wifiConfiguration.wepKeys[0] = "\"".concat(password).concat("\"");
            }
            wifiConfiguration.wepTxKeyIndex = 0;
        }
        else {
            wifiConfiguration.allowedKeyManagement.set(0);
            wifiConfiguration.allowedProtocols.set(1);
            wifiConfiguration.allowedProtocols.set(0);
            wifiConfiguration.allowedAuthAlgorithms.clear();
            wifiConfiguration.allowedPairwiseCiphers.set(2);
            wifiConfiguration.allowedPairwiseCiphers.set(1);
            wifiConfiguration.allowedGroupCiphers.set(0);
            wifiConfiguration.allowedGroupCiphers.set(1);
            wifiConfiguration.allowedGroupCiphers.set(3);
            wifiConfiguration.allowedGroupCiphers.set(2);
            wifiConfiguration.hiddenSSID   = true;
        }

        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.addNetwork(wifiConfiguration);
    }
}

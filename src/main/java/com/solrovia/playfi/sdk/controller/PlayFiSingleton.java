/*
 * Holds the SDK's process-wide state in one lazily created instance: six zone slots, the speakers
 * found on the network, groups, service groups, sessions, settings and listener lists. Discovery
 * threads started by startSearchingForPlayFiDevices feed announce results into
 * setNetworkInformation and updateDeviceList, which rebuild the shared device list. addDevice
 * gives a zone its own command thread, a pairing thread and, optionally, a reconnection thread.
 * Zone commands go through that zone's command thread, while one-off speaker operations open a new
 * SSLSocketJNI negotiation to the address the active network holds for the device. Most listener
 * calls are posted to the main looper. initialize should run first, because the Wi-Fi lookups and
 * the connectivity receiver need the context it stores.
 */
package com.solrovia.playfi.sdk.controller;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.Pair;
import android.text.InputFilter;
import android.text.Spanned;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK engine that PlayFiController fronts: the network information found by discovery, the
 * six zones (ZONE_0..ZONE_3, redistribution 4, rear channel 5) with their command threads, volume,
 * groups and service groups, sessions, flags and listeners.
 */
class PlayFiSingleton {
    private static final String logTag = "sdk.singleton";
    private static final String logPrefix = "PlayFiSingleton - ";

    /**
     * System property that overrides the address the announce pulse is broadcast to (default: the
     * broadcast address of the Wi-Fi network, else 255.255.255.255). Tests point it at loopback.
     */
    static final String BROADCAST_ADDRESS_PROPERTY = "playfi.broadcast.address";

    /**
     * Size of the zones array. zone() maps any id outside 0..5 to slot 0, and every loop over all
     * zones runs over exactly these six slots.
     */
    private static final int ZONE_COUNT = 6;
    /**
     * Step used by increaseVolume and decreaseVolume. For example, a level of 50 becomes 55 on one
     * increase and 45 on one decrease, clamped to 0..100.
     */
    private static final int VOLUME_STEP = 5;
    /** A paired zone whose speaker sent no keep-alive for this long is reported lost. */
    private static final long ZONE_TIMEOUT_MS = 15000;

    /**
     * Initialization-on-demand holder: the instance is built the first time this method reads
     * SingletonHolder.instance, and the JVM's class initialization runs that constructor once even
     * when several threads race to call this.
     */
    static PlayFiSingleton getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final PlayFiSingleton instance = new PlayFiSingleton();
    }

    /** Per-zone state. */
    private static class ZoneSlot {
        PlayFiStates.DiscoveryState state;
        CommandSSLSenderReceiverThread sender;
        ReconnectionThread reconnection;
        Device primaryDevice;
        String primaryDeviceId;
        String deviceAddress;
        String deviceName;
        String deviceStatus;
        SourceType source;
        /**
         * -1 means no level has been stored. getVolumeLevel falls back to this value only when the
         * zone has no known primary speaker on the network.
         */
        int volumeLevel = -1;
        /**
         * Level that restorePreviousVolumeLevel and a muted decreaseVolume start from.
         * setGlobalVolume overwrites it with the current level when the volume is set to 0 or 255
         * while it was in 1..100. Until then the restore target is 50.
         */
        int previousVolumeLevel = 50;
        int slotValue = -1;
        boolean reconnecting;
        /**
         * Set by setZoneAwaiting when connecting to the speaker failed. getZoneLossReason counts
         * it as a lost primary until a consuming call clears it.
         */
        boolean awaiting;
        boolean communicationLost;
        boolean pending;
        boolean takenOver;
        String takeoverSource;
        String zoneMessage;
        /**
         * Time the zone became unpaired, stored and returned as given. Nothing in this class
         * derives it.
         */
        long unpairedSince;
        /**
         * Time of the last keep-alive from touchZone. 0 disables the timeout check in
         * getZoneLossReason, which is why stopAllConnectivityChecks resets it to 0.
         */
        long lastTouched;
        ControllerEvent zoneEvent;
        /**
         * Never null: setErrorForZone and clearErrorForZone both map to NO_ERROR when there is no
         * error.
         */
        SpeakerEnums.ErrorType error = SpeakerEnums.ErrorType.NO_ERROR;
        RepeatMode repeatMode;
        boolean shuffle;
    }

    /**
     * Every slot is filled by the constructor, so zone() never returns null.
     */
    private final ZoneSlot[] zones = new ZoneSlot[ZONE_COUNT];

    // lifecycle
    private Context context;
    /**
     * Receives elapsed-time and restart-playback calls and is handed to each new command thread,
     * so it must be set by initialize before addDevice creates one.
     */
    private PlayFiEventListener eventListener;
    private boolean initialized;
    private WifiConnectionMonitor wifiConnectionMonitor;
    /**
     * Context the WifiConnectionMonitor was registered on. initialize compares it by identity to
     * register a new receiver when it runs with a different application context.
     */
    private Context monitorContext;
    private boolean sslEnabled;

    // network
    private InetAddress localAddress;
    /**
     * Cached target of the announce pulse. It is replaced only by updateBroadcastAddress, and only
     * when a non-null result differs from the stored one.
     */
    private InetAddress broadcastAddress;
    /**
     * Set when the broadcast address changed or a search starts. consumeAddressChange reads it and
     * clears it.
     */
    private boolean addressChanged;
    private boolean wifiLost;
    /**
     * Set by notifyInternetLost and cleared by clearInternetLost. isInternetAvailable returns its
     * negation.
     */
    private boolean internetLost;
    /**
     * Only ever cleared in this class, by clearNetworkReady and notifyIpAddress. isNetworkReady
     * reports it.
     */
    private boolean networkReady;
    private boolean qosEnabled;
    /**
     * Boxed, starting false. setSameSubnet autoboxes, so getSameSubnet does not return null.
     */
    private Boolean sameSubnet = false;

    // discovery
    private NetworkInformation activeNetwork;
    /**
     * Copy-on-write because announce threads replace its contents while getRearChannels and other
     * readers iterate it. An iteration sees a snapshot and never throws a
     * ConcurrentModificationException.
     */
    private final List<Device> deviceList = new CopyOnWriteArrayList<>();
    private AnnouncementListenerThread listenerThread;
    private AnnouncementBroadcaster broadcaster;
    private boolean searching;
    private boolean searchDisabled;
    private boolean visible;
    /**
     * Counter kept under this object's lock by the synchronized increment, get and reset methods.
     * startSearchingForPlayFiDevices sets it back to 0.
     */
    private int counter;
    /**
     * Despite its name, it holds the port the announce listener bound, set by setCurrentZone. -1
     * until a search binds one, and reset to -1 at each start.
     */
    private int currentZone = -1;
    /**
     * Layout last chosen through setZone, which maps null to ZONE_0.
     */
    private SpeakerEnums.ZoneLayout selectedZone = SpeakerEnums.ZoneLayout.ZONE_0;
    private int zoneIndex;

    // listeners
    private final List<ControllerListener> controllerListeners = new CopyOnWriteArrayList<>();
    private final List<ControllerListener2> volumeListeners = new CopyOnWriteArrayList<>();
    private final List<DeviceListener> deviceListeners = new CopyOnWriteArrayList<>();
    private final List<DeviceGroup> deviceGroupListeners = new CopyOnWriteArrayList<>();
    private final List<Playlist2> playlistListeners = new CopyOnWriteArrayList<>();
    private final List<DiscoveryListener> discoveryListeners = new CopyOnWriteArrayList<>();
    private ControllerListener3 callback;
    /**
     * Name to {SessionListener, filter, headers}. rebuildSessions looks entries up by session id
     * and casts element 0 to SessionListener. Every access holds the map's own lock.
     */
    private final Map<String, Object[]> registrations = new HashMap<>();
    /**
     * Notified by sendRearChannelSetting through onLevelChanged after a successful level change.
     * Keyed by watch name, with the same name replacing the earlier watch.
     */
    private final Map<String, Command> distanceWatches = new HashMap<>();
    /**
     * Notified by sendRearChannelSetting through onDistanceChanged after a successful distance
     * change. Keyed by watch name.
     */
    private final Map<String, DistanceChangeListener> levelWatches = new HashMap<>();

    // flags
    private boolean autoUpdateFlag;
    private boolean secondFlag;
    private boolean thirdFlag;
    private boolean fourthFlag;
    private boolean fifthFlag;
    private boolean sixthFlag;
    private boolean seventhFlag;
    private boolean eighthFlag;
    private boolean userFlag;
    private boolean adjustVolumeOnConnection;
    private boolean volumeLocked;
    private boolean pendingReconnect;
    private boolean sendRequested;
    /**
     * Set by setRedistributionEnabled and cleared by stopAudioRedistribution on success.
     * isRedistributionInProgress needs it true together with a paired redistribution zone.
     */
    private Boolean redistributionEnabled = false;
    private Boolean mergeEnabled = false;
    private boolean rearChannelDeleted;

    // devices
    private final Map<String, Float> volumeSettings = new HashMap<>();
    /**
     * Device id to the volume it had before being set to 0 or 255. It is read by
     * getAveragePreviousVolume and getSettingRange, which fall back to the network's value or -1
     * when there is no entry.
     */
    private final Map<String, Float> previousVolumeSettings = new HashMap<>();
    /**
     * Keyed by a speaker's secondary id, which is the key isAuxiliaryPluggedIntoDevice looks up.
     */
    private final Map<String, Boolean> auxInputPlugged = new HashMap<>();
    /**
     * Synchronized set. Iterating it still needs its lock, which is why relinkPreviouslyLinked
     * copies it inside a synchronized block before walking it.
     */
    private final Set<String> previouslyLinked = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, Boolean> attemptingToLink = Collections.synchronizedMap(new HashMap<String, Boolean>());
    /**
     * Holds two kinds of keys: setDeviceName stores by IP address after a successful rename, while
     * sendDeviceRename stores by device id. renameDeviceOnGateway and removeCachedName remove
     * entries by whichever key they are given.
     */
    private final Map<String, String> cachedNames = new HashMap<>();
    private final Map<String, Boolean> cachedNameFlags = new HashMap<>();
    /**
     * Device id to an update status string, "Requested" or the last status a speaker returned.
     * isUpdateInProgressForDevice reads it.
     */
    private final Map<String, String> updateStatus = new HashMap<>();
    /**
     * addPendingZoneId and addActiveZoneId move a device id from one of these two lists to the
     * other. The getters return copies.
     */
    private final List<String> pendingZoneIds = new CopyOnWriteArrayList<>();
    private final List<String> activeZoneIds = new CopyOnWriteArrayList<>();
    private String inputChannel;
    private String storedName;
    private String storedSourceName = "";
    // the surround setups the device listeners last heard of
    private final List<RearInfo> cachedRearChannels = new ArrayList<>();

    // groups, service groups and sessions
    private final PlayFiHelper groupHelper = new PlayFiHelper();
    /**
     * Synchronized LinkedHashMap, so iteration keeps insertion order. Iterating or comparing keys
     * must hold its lock, as updateServiceGroups and getServiceGroupsOfType do.
     */
    private final Map<SpeakerGroup, SpeakerGroup.ServiceType> serviceGroups = Collections.synchronizedMap(new java.util.LinkedHashMap<SpeakerGroup, SpeakerGroup.ServiceType>());
    /**
     * Session id to session, sorted by id. Every access holds the map's own lock, because
     * rebuildSessions replaces entries while getters read them.
     */
    private final TreeMap<String, MultiRoomSession> sessions = new TreeMap<>();
    /**
     * Level asked for by session id. getSessionLevel uses it only while no live session with that
     * id exists.
     */
    private final Map<String, Integer> sessionLevels = new HashMap<>();

    // analytics
    private final List<String> analyticsEvents = new ArrayList<>();

    // settings the app hands in
    private boolean autoReconnectEnabled = true;
    private boolean takeControlEnabled;
    private boolean miniJackAlertEnabled;
    private boolean multiZoneEnabled;
    private boolean externalSourceModuleEnabled;
    private boolean enhancedDataEnabled;
    private boolean extraVolumeControl;
    private boolean volumeNormalization;
    private boolean mediaSessionEnabled;
    private boolean rearChannelDeletePending;
    /**
     * Device id to whether the last changeHeadFiInputSource call was accepted. A missing entry
     * makes getInputSourceSetResult return null.
     */
    private final Map<String, Boolean> inputSourceSetResults = new HashMap<>();

    // string resources handed in by the app (-1 when none)
    private int reconnectingStringId = -1;
    private int pleaseWaitReconnectingStringId = -1;
    private int takeOverStringId = -1;
    private int takeOverMessageStringId = -1;
    private int miniJackStringId = -1;
    private int miniJackMessageStringId = -1;

    /**
     * Private, so the holder's single instance is the only one.
     */
    private PlayFiSingleton() {
        for (int i = 0; i < ZONE_COUNT; i++) {
            zones[i] = new ZoneSlot();
            // Zone 0 is the main zone and starts searching. The other five start not paired, the
            // same split that clearPairingState restores.
            zones[i].state = i == 0
                    ? PlayFiStates.DiscoveryState.SEARCHING_FOR_PLAYFI_DEVICES_STATE
                    : PlayFiStates.DiscoveryState.ZONE_NOT_PAIRED;
        }
    }

    /**
     * Maps an out-of-range id, such as -1 or 6, to slot 0 instead of throwing. A bad id therefore
     * reads and changes zone 0.
     */
    private ZoneSlot zone(int zoneId) {
        return zones[zoneId >= 0 && zoneId < ZONE_COUNT ? zoneId : 0];
    }

    CommandSSLSenderReceiverThread getSender(int zoneId) {
        return zone(zoneId).sender;
    }

    /**
     * Zone layouts come from the controller's id mapping. notifyVolumeChanged resolves the layout
     * through this before posting.
     */
    private SpeakerEnums.ZoneLayout layoutOf(int zoneId) {
        return PlayFiController.getInstance().getZoneFromId(zoneId);
    }

    // ------------------------------------------------------------------------------------------
    // lifecycle
    // ------------------------------------------------------------------------------------------

    /**
     * The last three values are the app's string resources for the reconnecting, take-over and
     * mini-jack messages.
     */
    void initialize(Context context, PlayFiEventListener listener, boolean sslEnabled, int preferredSslVersion,
                    int androidVersion, int playfiAndroidVersion) {
        // The application context is kept so the receiver registration and system services are not
        // tied to one short-lived component. When getApplicationContext yields null, the given
        // context is kept instead.
        this.context = context != null ? context.getApplicationContext() : null;
        if (this.context == null) {
            this.context = context;
        }
        this.eventListener = listener;
        this.sslEnabled = sslEnabled;
        // Each of the last three int parameters fills a pair of string resource ids: the first
        // pair is for the reconnecting messages, the second for take-over and the third for
        // mini-jack. They are read back through the get...StringId methods.
        reconnectingStringId = preferredSslVersion;
        pleaseWaitReconnectingStringId = preferredSslVersion;
        takeOverStringId = androidVersion;
        takeOverMessageStringId = androidVersion;
        miniJackStringId = playfiAndroidVersion;
        miniJackMessageStringId = playfiAndroidVersion;
        // Addresses are looked up before the receiver is registered and before initialized is set,
        // so later callers find localAddress and broadcastAddress already filled when the lookups
        // succeed.
        updateIpAddress();
        updateBroadcastAddress();
        if ((wifiConnectionMonitor == null || monitorContext != this.context) && this.context != null) {
            // Wi-Fi changes reach the SDK through this receiver, on the application it runs in
            // now (a start in a new application, as the tests' each, registers it there).
            wifiConnectionMonitor = new WifiConnectionMonitor();
            monitorContext = this.context;
            this.context.registerReceiver(wifiConnectionMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // Set even when the context was null. In that case the Wi-Fi checks simply report false.
        initialized = true;
        Logger.info(logTag, logPrefix + "initialize() - ssl: " + sslEnabled + ", android: " + androidVersion + ", playfi: " + playfiAndroidVersion);
    }

    boolean isInitialized() {
        return initialized;
    }

    Context getContext() {
        return context;
    }

    /**
     * Clears only the six listener lists. The callback, the registrations and the rear-channel
     * watches stay in place.
     */
    void cleanupListeners() {
        controllerListeners.clear();
        volumeListeners.clear();
        deviceListeners.clear();
        deviceGroupListeners.clear();
        playlistListeners.clear();
        discoveryListeners.clear();
    }

    /**
     * Terminates the command thread of every slot. Pairing state and ids stay, so the zones can be
     * paired again later.
     */
    void cleanupThreads() {
        for (int i = 0; i < ZONE_COUNT; i++) {
            terminateSender(i);
        }
    }

    void stopAllReconnections() {
        for (int i = 0; i < ZONE_COUNT; i++) {
            stopReconnection(i);
        }
    }

    /**
     * With lastTouched at 0 the keep-alive timeout in getZoneLossReason no longer fires, and
     * clearing awaiting removes the other loss cause it reads. communicationLost is left as it is.
     */
    void stopAllConnectivityChecks() {
        pendingReconnect = false;
        for (ZoneSlot slot : zones) {
            slot.awaiting = false;
            slot.lastTouched = 0;
        }
    }

    void resetPlayFi() {
        // Counted first, because resetting the zones and replacing the network both empty the
        // device list.
        int before = deviceList.size();
        // Zones are freed before the network is replaced. The empty-network branch of
        // setNetworkInformation copies zone members over from the old network, and after resetZone
        // all of them are null.
        for (int i = 0; i < ZONE_COUNT; i++) {
            resetZone(i);
        }
        setNetworkInformation(new NetworkInformation(), true);
        // Passing no responder id clears the list, and notifyRearSetups then tells device
        // listeners that every cached surround setup was removed.
        updateDeviceList(new ArrayList<Device>(), null);
        // The network-changed event goes to zone 0's layout, and only if devices were known before
        // the reset.
        if (before != 0) {
            notifyVolumeChanged(ControllerEvent.NETWORK_HAS_CHANGED, null, 0);
        }
    }

    void flushAnalytics() {
        synchronized (analyticsEvents) {
            for (String event : analyticsEvents) {
                Logger.info(logTag, logPrefix + "analytics: " + event);
            }
            analyticsEvents.clear();
        }
    }

    /**
     * Stored as "category/action/label=value", for example "a/b/c=1", until flushAnalytics logs
     * it.
     */
    void trackAnalyticsEvent(String category, String action, String label, int value) {
        synchronized (analyticsEvents) {
            analyticsEvents.add(category + "/" + action + "/" + label + "=" + value);
        }
    }

    // ------------------------------------------------------------------------------------------
    // network
    // ------------------------------------------------------------------------------------------

    /**
     * Looks up this phone's IPv4 address (Wi-Fi first, else the first non-loopback interface,
     * else loopback).
     *
     * @return true if it changed
     */
    boolean updateIpAddress() {
        InetAddress found = null;
        try {
            if (context != null) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
                    // WifiManager gives the address as an int with the first octet in the lowest
                    // byte. For example, 0x0101A8C0 becomes the bytes C0, A8, 01, 01, which is
                    // 192.168.1.1.
                    int ip = wifiManager.getConnectionInfo().getIpAddress();
                    // 0 means Wi-Fi has no address, so the interface scan below is used instead.
                    if (ip != 0) {
                        found = InetAddress.getByAddress(new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
                    }
                }
            }
            if (found == null) {
                // Fallback: the first IPv4 address of the first interface that is up and not
                // loopback. The outer loop stops as soon as one is found.
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (found == null && interfaces != null && interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                        continue;
                    }
                    for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                        if (address.getAddress() instanceof Inet4Address) {
                            found = address.getAddress();
                            break;
                        }
                    }
                }
            }
            if (found == null) {
                // Loopback as the last resort, so getLocalAddress returns an address even with no
                // network.
                found = InetAddress.getByName("127.0.0.1");
            }
        } catch (Exception e) {
            Logger.error(logTag, logPrefix + "updateIpAddress() failed", e);
        }
        // True only when an address was found and it differs from the stored one. The first
        // successful lookup after clearIpAddress therefore always reports a change.
        boolean changed = found != null && !found.equals(localAddress);
        if (found != null) {
            localAddress = found;
        }
        return changed;
    }

    void clearIpAddress() {
        // Forces the next getLocalAddress call to look the address up again.
        localAddress = null;
    }

    InetAddress getLocalAddress() {
        // Lazy lookup, so callers get a fresh address after clearIpAddress without calling
        // updateIpAddress themselves.
        if (localAddress == null) {
            updateIpAddress();
        }
        return localAddress;
    }

    InetAddress getIpAddress() {
        return getLocalAddress();
    }

    String getMacAddress() {
        try {
            if (context != null) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // The Wi-Fi connection's reported MAC is taken first. The hardware address of the
                // interface holding the local address is used only when Wi-Fi reports none.
                if (wifiManager != null && wifiManager.getConnectionInfo() != null
                        && wifiManager.getConnectionInfo().getMacAddress() != null) {
                    return wifiManager.getConnectionInfo().getMacAddress();
                }
            }
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(getLocalAddress());
            byte[] mac = networkInterface != null ? networkInterface.getHardwareAddress() : null;
            if (mac != null) {
                StringBuilder builder = new StringBuilder();
                for (byte b : mac) {
                    if (builder.length() > 0) {
                        builder.append(':');
                    }
                    // Bytes are formatted as two lowercase hex digits joined by colons. For
                    // example, 0x0A, 0x1B gives "0a:1b".
                    builder.append(String.format("%02x", b));
                }
                return builder.toString();
            }
        } catch (Exception e) {
            Logger.error(logTag, logPrefix + "getMacAddress() failed", e);
        }
        // Fixed fallback when neither source yields an address or a lookup throws.
        return "02:00:00:00:00:00";
    }

    /**
     * Recomputes the broadcast address: the system property {@link #BROADCAST_ADDRESS_PROPERTY}
     * when set, else the Wi-Fi network's broadcast address, else 255.255.255.255.
     */
    void updateBroadcastAddress() {
        InetAddress address = null;
        try {
            // A set, non-empty property takes precedence over everything else, so tests can point
            // the pulse at loopback.
            String property = System.getProperty(BROADCAST_ADDRESS_PROPERTY);
            if (property != null && property.length() > 0) {
                address = InetAddress.getByName(property);
            } else {
                if (context != null) {
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null && wifiManager.getDhcpInfo() != null && wifiManager.getDhcpInfo().ipAddress != 0) {
                        int ip = wifiManager.getDhcpInfo().ipAddress;
                        int mask = wifiManager.getDhcpInfo().netmask;
                        int broadcast = (ip & mask) | ~mask;
                        address = InetAddress.getByAddress(new byte[]{(byte) broadcast, (byte) (broadcast >> 8), (byte) (broadcast >> 16), (byte) (broadcast >> 24)});
                    }
                }
                // Limited broadcast when Wi-Fi reports no DHCP address, or when there is no
                // context.
                if (address == null) {
                    address = InetAddress.getByName("255.255.255.255");
                }
            }
        } catch (UnknownHostException e) {
            Logger.error(logTag, logPrefix + "updateBroadcastAddress() failed", e);
        }
        // Only a real change sets addressChanged. The broadcaster therefore sees a change flag
        // only after the target moved or a new search forced it.
        if (address != null && !address.equals(broadcastAddress)) {
            broadcastAddress = address;
            addressChanged = true;
        }
    }

    InetAddress getBroadcastAddress() {
        // Lazy first lookup, so callers never need to call updateBroadcastAddress first.
        if (broadcastAddress == null) {
            updateBroadcastAddress();
        }
        return broadcastAddress;
    }

    /**
     * @return whether the broadcast address changed since the last call
     */
    synchronized boolean consumeAddressChange() {
        // Read and clear under this object's lock, so one change is reported to exactly one
        // caller.
        boolean changed = addressChanged;
        addressChanged = false;
        return changed;
    }

    boolean isWifiEnabled() {
        // Without a context from initialize, Wi-Fi counts as off.
        if (context == null) {
            return false;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    boolean isWifiConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        // Only the Wi-Fi network's state is consulted. A device connected through other transports
        // still reports false.
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    void markWifiLost() {
        wifiLost = true;
    }

    void clearWifiLost() {
        wifiLost = false;
    }

    boolean isWifiLost() {
        return wifiLost;
    }

    void notifyWifiLost() {
        // Marked before the events are posted, so a listener that asks getZoneLossReason gets
        // WIFI_LOST_OR_ACCESS_POINT_CHANGED.
        markWifiLost();
        for (int i = 0; i < ZONE_COUNT; i++) {
            // Only paired zones get COMMUNICATION_LOST. A zone still attempting to pair is not
            // told.
            if (isPaired(i)) {
                notifyVolumeChanged(ControllerEvent.COMMUNICATION_LOST, null, i);
            }
        }
    }

    void notifyInternetLost() {
        // isInternetAvailable reports false from here until clearInternetLost. Paired zones also
        // get the NO_INTERNET_CONNECTION error, which clearErrorForZone removes.
        internetLost = true;
        for (int i = 0; i < ZONE_COUNT; i++) {
            if (isPaired(i)) {
                setErrorForZone(i, SpeakerEnums.ErrorType.NO_INTERNET_CONNECTION);
            }
        }
    }

    void clearInternetLost() {
        internetLost = false;
    }

    void reportNoInternet() {
        notifyInternetLost();
    }

    boolean isNetworkReady() {
        return networkReady;
    }

    void clearNetworkReady() {
        networkReady = false;
    }

    void setQosEnabled(boolean qosEnabled) {
        this.qosEnabled = qosEnabled;
    }

    boolean isQosEnabled() {
        return qosEnabled;
    }

    /**
     * @return the DSCP traffic class for the speaker sockets: expedited forwarding when QoS is on
     */
    int getQosDscp() {
        // 0xB8 is DSCP 46, expedited forwarding, shifted left two bits into the IP traffic-class
        // byte (46 × 4 = 184).
        return qosEnabled ? 0xB8 : 0;
    }

    void setSameSubnet(boolean sameSubnet) {
        this.sameSubnet = sameSubnet;
    }

    Boolean getSameSubnet() {
        return sameSubnet;
    }

    // ------------------------------------------------------------------------------------------
    // discovery
    // ------------------------------------------------------------------------------------------

    /**
     * Starts the announce listener and broadcaster threads, unless they already run.
     */
    synchronized void startSearchingForPlayFiDevices() {
        // Guard so a second call while searching does not start a second listener and broadcaster
        // pair.
        if (searching) {
            return;
        }
        Logger.info(logTag, logPrefix + "startSearchingForPlayFiDevices()");
        searching = true;
        // The listener port and the counter start over with each search.
        currentZone = -1;
        counter = 0;
        updateBroadcastAddress();
        // Forced true after the refresh, so consumeAddressChange reports a change on a fresh start
        // even when the address is the same as before.
        addressChanged = true;
        // Zone 0's state is only rewritten when it is neither paired nor pairing. It then shows
        // searching or devices found, depending on whether any device is known.
        if (!isPaired(0) && zone(0).state != PlayFiStates.DiscoveryState.ATTEMPTING_TO_PAIR_STATE) {
            zone(0).state = deviceList.isEmpty()
                    ? PlayFiStates.DiscoveryState.SEARCHING_FOR_PLAYFI_DEVICES_STATE
                    : PlayFiStates.DiscoveryState.PLAYFI_DEVICES_FOUND_NOT_PAIRED_STATE;
        }
        listenerThread = new AnnouncementListenerThread();
        Thread listener = new Thread(listenerThread, "AnnouncementListenerThread");
        // Daemon threads, so a search left running does not keep the process alive.
        listener.setDaemon(true);
        listener.start();
        broadcaster = new AnnouncementBroadcaster();
        Thread pulse = new Thread(broadcaster, "AnnouncementBroadcaster");
        pulse.setDaemon(true);
        pulse.start();
    }

    synchronized void stopSearchingForDevices() {
        // Terminates both threads and drops them, then clears searching so the next start builds
        // new ones. It is synchronized with start so the two cannot interleave.
        if (listenerThread != null) {
            listenerThread.terminate();
            listenerThread = null;
        }
        if (broadcaster != null) {
            broadcaster.terminate();
            broadcaster = null;
        }
        searching = false;
    }

    boolean isSearchingForDevices() {
        return searching;
    }

    boolean isSearching() {
        return searching;
    }

    boolean isSearchDisabled() {
        return searchDisabled;
    }

    void setVisible(boolean visible) {
        this.visible = visible;
    }

    boolean isVisible() {
        return visible;
    }

    /**
     * The counter's increment, get and reset share this object's lock with the search start and
     * stop.
     */
    synchronized void incrementCounter() {
        counter++;
    }

    synchronized int getCounter() {
        return counter;
    }

    synchronized void resetCounter() {
        counter = 0;
    }

    /**
     * The port the announce listener bound (-1 until it has one).
     */
    void setCurrentZone(int port) {
        currentZone = port;
    }

    int getCurrentZone() {
        return currentZone;
    }

    PlayFiStates.DiscoveryState getZoneState(int zoneId) {
        return zone(zoneId).state;
    }

    void setZoneState(PlayFiStates.DiscoveryState state, int zoneId) {
        // Writes the state directly, with no transition checks. zone() maps a bad id to zone 0.
        zone(zoneId).state = state;
    }

    /**
     * Takes an announce result. An empty network replaces the known one; otherwise its speakers
     * replace the entries with the same ids and join the known network, which keeps its zones.
     */
    synchronized void setNetworkInformation(NetworkInformation info, boolean fromGateway) {
        // A null result is ignored and the known network stays.
        if (info == null) {
            return;
        }
        // Replacement path: taken when nothing is known yet or when the announce is empty. An
        // empty announce replaces the known network rather than merging.
        if (activeNetwork == null || info.getDeviceCount() == 0) {
            if (activeNetwork != null) {
                // Zone members are carried over, so pairings survive the replacement.
                for (int i = 0; i < ZONE_COUNT; i++) {
                    info.setZoneMember(activeNetwork.getZoneMember(i), i);
                }
            }
            activeNetwork = info;
            // Only an empty announce clears the device list. A first non-empty network leaves the
            // list to updateDeviceList.
            if (info.getDeviceCount() == 0) {
                deviceList.clear();
            }
            return;
        }
        // Merging the known network into itself is skipped.
        if (info == activeNetwork) {
            return;
        }
        List<SpeakerInfo> known = activeNetwork.getDevices();
        // The known list is locked while it is edited, as buildDeviceVersionString locks it to
        // read.
        synchronized (known) {
            // Iterates a copy of the incoming speakers, so the incoming list can change while the
            // merge runs.
            for (SpeakerInfo speaker : new ArrayList<>(info.getDevices())) {
                for (Iterator<SpeakerInfo> it = known.iterator(); it.hasNext(); ) {
                    // the same speaker by its id alone: the composite id holds the name, which a
                    // rename changes
                    if (it.next().getPrimaryId().equalsIgnoreCase(speaker.getPrimaryId())) {
                        it.remove();
                    }
                }
                // Each incoming speaker is appended after any entry with its primary id is
                // removed. For example, known [A, B] merged with [B'] gives [A, B'], and an
                // unknown C is simply appended.
                known.add(speaker);
            }
        }
        // Sort first, then rebuild the shared device list from the sorted network, then diff the
        // surround setups against that list. The empty-network branch above does none of these
        // steps.
        activeNetwork.sortAndRebuildDevices();
        rebuildDeviceList();
        notifyRearSetups();
    }

    synchronized NetworkInformation getActiveNetworkInformation() {
        // Created on demand, so callers never see a null network. Before any announce, this is an
        // empty NetworkInformation.
        if (activeNetwork == null) {
            activeNetwork = new NetworkInformation();
        }
        return activeNetwork;
    }

    private void rebuildDeviceList() {
        // Built for zone 0 in alphabetical order with pairs shown. The result is cleared into and
        // added to the copy-on-write list as two steps.
        List<Device> devices = getActiveNetworkInformation().buildDeviceList(getBluetoothAddress(), 0, SortOrder.ALPHABETICAL, true);
        deviceList.clear();
        deviceList.addAll(devices);
    }

    /**
     * Takes the devices of one announce result. With no responder id the list replaces every
     * known device; otherwise the listed devices replace the known ones with the same ids.
     */
    void updateDeviceList(List<Device> devices, String firstId) {
        // No responder id means a full answer: the given list replaces every entry.
        if (firstId == null) {
            deviceList.clear();
            deviceList.addAll(devices);
        } else {
            for (Device device : devices) {
                // Replacement relies on Device.equals. Removing and adding again also moves each
                // updated device to the end of the list.
                deviceList.remove(device);
                deviceList.add(device);
            }
        }
        // Runs after both branches, so device listeners hear about setups that appeared or
        // vanished with this update.
        notifyRearSetups();
    }

    /**
     * Tells the device listeners which surround setups appeared, changed or went away, on the
     * main thread (the listeners are screens).
     */
    private void notifyRearSetups() {
        List<RearInfo> before;
        // Computed outside the lock from the current device list, then swapped into the cache
        // under it.
        final List<RearInfo> now = getRearChannels();
        synchronized (cachedRearChannels) {
            before = new ArrayList<>(cachedRearChannels);
            cachedRearChannels.clear();
            cachedRearChannels.addAll(now);
        }
        final List<RearInfo> added = new ArrayList<>();
        // Diff: each current setup found in the old copy is removed from it, so what remains was
        // removed and what was not found was added. For example, before [X, Y] and now [Y, Z] give
        // added [Z] and removed [X].
        final List<RearInfo> removed = new ArrayList<>(before);
        for (RearInfo setup : now) {
            if (!removed.remove(setup)) {
                added.add(setup);
            }
        }
        // Nothing is posted when the set of setups did not change.
        if (added.isEmpty() && removed.isEmpty()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (DeviceListener listener : deviceListeners) {
                    if (!added.isEmpty()) {
                        listener.onSetupsAdded(added);
                    }
                    if (!removed.isEmpty()) {
                        listener.onSetupsRemoved(removed);
                    }
                    // Every listener also gets the full current list, after the added and removed
                    // calls.
                    listener.onSetupsChanged(now);
                }
            }
        });
    }

    List<Device> getDevices(int zoneId) {
        // Default order with pairs shown. The two-argument form switches to CONNECTED_TO_ZONE
        // order when asked for paired devices.
        return getDevices(zoneId, SortOrder.DEFAULT, true);
    }

    List<Device> getDevices(int zoneId, boolean isPaired) {
        return getDevices(zoneId, isPaired ? SortOrder.CONNECTED_TO_ZONE : SortOrder.DEFAULT, true);
    }

    List<Device> getDevices(int zoneId, SortOrder order, boolean showPairs) {
        return getActiveNetworkInformation().buildDeviceList(getBluetoothAddress(), zoneId, order, showPairs);
    }

    void clearDeviceList(int zoneId) {
        // Removes the zone's member and empties the whole shared list, not only that zone's
        // devices.
        getActiveNetworkInformation().setZoneMember(null, zoneId);
        deviceList.clear();
    }

    void addDiscoveryListener(DiscoveryListener listener) {
        // Null and duplicate listeners are ignored.
        if (listener != null && !discoveryListeners.contains(listener)) {
            discoveryListeners.add(listener);
        }
    }

    DiscoveryListener getDiscoveryListener() {
        // The most recently added listener, or null when none is registered.
        return discoveryListeners.isEmpty() ? null : discoveryListeners.get(discoveryListeners.size() - 1);
    }

    String getBluetoothAddress() {
        return "";
    }

    boolean isKnownDevice(String deviceId) {
        // A device counts as known once a volume was stored for it.
        return hasSetting(deviceId);
    }

    String getDeviceName(String deviceId) {
        String name = getActiveNetworkInformation().getNameForId(deviceId);
        // Falls back to the id itself when the network has no name for it, so callers get a
        // non-null label for a non-null id.
        return name != null ? name : deviceId;
    }

    void handleDeviceRemoved(String deviceId, int zoneId) {
        // The name is kept for getZoneMessage, and the id leaves previouslyLinked, so
        // relinkPreviouslyLinked will not link it back.
        zone(zoneId).zoneMessage = getDeviceName(deviceId);
        previouslyLinked.remove(deviceId);
    }

    void setAuxInputPlugged(String deviceId, boolean plugged) {
        auxInputPlugged.put(deviceId, plugged);
    }

    void setStoredName(String name) {
        storedName = name;
    }

    String getStoredSourceName() {
        return storedSourceName;
    }

    int parseIntSafe(String value) {
        try {
            // Any input that does not parse, including null, yields Integer.MAX_VALUE rather than
            // throwing. For example, "abc" gives 2147483647.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Keeps only the digits, in order. For example, "v1.2.3" gives "123", and null gives "".
     */
    String extractDigits(String value) {
        StringBuilder digits = new StringBuilder();
        if (value != null) {
            for (char c : value.toCharArray()) {
                if (Character.isDigit(c)) {
                    digits.append(c);
                }
            }
        }
        return digits.toString();
    }

    // ------------------------------------------------------------------------------------------
    // zones and pairing
    // ------------------------------------------------------------------------------------------

    SpeakerEnums.ZoneLayout getZone() {
        return selectedZone;
    }

    void setZone(SpeakerEnums.ZoneLayout zone) {
        // A null layout falls back to ZONE_0, so getZone never returns null.
        selectedZone = zone != null ? zone : SpeakerEnums.ZoneLayout.ZONE_0;
    }

    int getZoneIdForLayout(SpeakerEnums.ZoneLayout zone) {
        return PlayFiController.getInstance().getZoneId(zone);
    }

    /**
     * 0 plays over Wi-Fi, 1 asks for Bluetooth audio on the next pairing, 2 plays over Bluetooth.
     */
    int getZoneIndex() {
        return zoneIndex;
    }

    void setZoneIndex(int zoneIndex) {
        this.zoneIndex = zoneIndex;
    }

    /**
     * Pairs the device as the primary of the zone: a command thread connects to it and sends the
     * pairing request; the zone is paired once the speaker grants it.
     */
    void addDevice(Device device, int zoneId, boolean regDev, SourceType source, boolean withSource, boolean keep)
            throws Device.DeviceException {
        // No device, or a device without an address on the active network, throws before any zone
        // state changes.
        if (device == null) {
            throw new Device.DeviceException("addDevice - no device");
        }
        final ZoneSlot slot = zone(zoneId);
        // The first composite id is the id the zone stores and the speaker is paired by.
        final String deviceId = device.getFirstCompositeId();
        if (getActiveNetworkInformation().getIpAddressForId(deviceId) == null) {
            throw new Device.DeviceException("addDevice - device " + deviceId + " is not on the network");
        }
        // Unless keep is set, the speaker is taken away from any other zone that has a command
        // thread and has it as primary. refreshZone passes keep as true, so re-pairing never
        // unpairs other zones.
        if (!keep) {
            for (int i = 0; i < ZONE_COUNT; i++) {
                if (i != zoneId && zone(i).sender != null && deviceId.equalsIgnoreCase(zone(i).primaryDeviceId)) {
                    resetZone(i);
                }
            }
        }
        if (slot.sender != null) {
            // Already paired or pairing with the same speaker makes this a no-op, so a running
            // pairing is not restarted. Any other case drops the old command thread first.
            if (deviceId.equalsIgnoreCase(slot.primaryDeviceId) && (isPaired(zoneId) || isAttemptingToPair(zoneId))) {
                return;
            }
            terminateSender(zoneId);
        }
        slot.primaryDevice = device;
        slot.primaryDeviceId = deviceId;
        slot.source = source;
        // Clears the loss, take-over and error marks of the previous pairing, so getZoneLossReason
        // and takeConnectedDevice start fresh.
        slot.awaiting = false;
        slot.communicationLost = false;
        slot.takenOver = false;
        slot.error = SpeakerEnums.ErrorType.NO_ERROR;
        // The network membership and the attempting-to-pair state are set before the threads
        // start, so isAttemptingToPair is already true for callers and for the other zones'
        // checks.
        getActiveNetworkInformation().setZoneMember(deviceId, zoneId);
        slot.state = PlayFiStates.DiscoveryState.ATTEMPTING_TO_PAIR_STATE;
        final CommandSSLSenderReceiverThread sender = new CommandSSLSenderReceiverThread(eventListener, zoneId);
        slot.sender = sender;
        Thread thread = new Thread(sender, "CommandSSLSenderReceiverThread-" + zoneId);
        thread.setDaemon(true);
        thread.start();
        // Pairing volume: the zone's stored level if it is within 0..100, else the network's
        // volume for the speaker, rounded. For example, a slot level of -1 with a network value of
        // 42.6 gives 43.
        int volume = slot.volumeLevel >= 0 && slot.volumeLevel <= 100 ? slot.volumeLevel
                : Math.round(getActiveNetworkInformation().getVolumeForId(deviceId));
        // Anything still outside 0..100 is sent as 0xFF (255), the mute value used elsewhere in
        // this class.
        final int pairingVolume = volume >= 0 && volume <= 100 ? volume : 0xFF;
        final boolean pairWithSource = withSource;
        final SourceType pairingSource = source;
        // pairWithPrimary runs on its own daemon thread so the caller does not wait for the
        // speaker's answer. The zone becomes paired later, when the command thread reports it.
        Thread pairing = new Thread(new Runnable() {
            @Override
            public void run() {
                sender.pairWithPrimary(deviceId, pairingVolume, pairWithSource, pairingSource);
            }
        }, "PlayFiPairing-" + zoneId);
        pairing.setDaemon(true);
        pairing.start();
        // With auto-reconnect on, a reconnection thread watches the zone from the first pairing
        // attempt onward.
        if (autoReconnectEnabled) {
            startReconnection(zoneId);
        }
    }

    private void startReconnection(int zoneId) {
        ZoneSlot slot = zone(zoneId);
        // Starts a new thread only when there is none or the previous one has ended, so at most
        // one live reconnection thread exists per zone.
        if (slot.reconnection == null || !slot.reconnection.isAlive()) {
            slot.reconnection = new ReconnectionThread(zoneId);
            slot.reconnection.setDaemon(true);
            slot.reconnection.start();
        }
    }

    private void terminateSender(int zoneId) {
        ZoneSlot slot = zone(zoneId);
        CommandSSLSenderReceiverThread sender = slot.sender;
        // The field is cleared before terminate is called, so other threads stop handing commands
        // to a sender that is shutting down.
        slot.sender = null;
        if (sender != null) {
            sender.terminate();
        }
    }

    /**
     * Unpairs the zone: the speaker gets an unpair request and the zone becomes free.
     */
    void resetZone(int zoneId) {
        // Stop the command thread first, then free the zone's pairing state.
        terminateSender(zoneId);
        clearPairingState(zoneId);
    }

    /**
     * Frees the zone after it was unpaired (by us or by the speaker).
     */
    void clearPairingState(int zoneId) {
        ZoneSlot slot = zone(zoneId);
        // A sender that is still running is kept, and only one that has stopped is dropped.
        // resetZone has already cleared the field by this point.
        if (slot.sender != null && !slot.sender.isRunning()) {
            slot.sender = null;
        }
        // primaryDeviceId is deliberately left in place: attemptToPairPreviouslyPaired and
        // isDeviceKnown read it after the zone was freed.
        slot.primaryDevice = null;
        slot.deviceAddress = null;
        slot.source = null;
        if (activeNetwork != null) {
            activeNetwork.setZoneMember(null, zoneId);
        }
        // Zone 0 goes back to searching or devices found, depending on the device list. The other
        // zones go back to not paired, matching the constructor.
        if (zoneId == 0) {
            slot.state = deviceList.isEmpty()
                    ? PlayFiStates.DiscoveryState.SEARCHING_FOR_PLAYFI_DEVICES_STATE
                    : PlayFiStates.DiscoveryState.PLAYFI_DEVICES_FOUND_NOT_PAIRED_STATE;
        } else {
            slot.state = PlayFiStates.DiscoveryState.ZONE_NOT_PAIRED;
        }
    }

    void refreshZone(int zoneId, boolean removePPC) {
        ZoneSlot slot = zone(zoneId);
        Device device = slot.primaryDevice;
        // Clearing the stored id first means addDevice's same-speaker check cannot match, so a new
        // command thread is started even while the zone counts as paired.
        if (removePPC) {
            slot.primaryDeviceId = null;
        }
        if (device != null) {
            try {
                // Re-pairs with the same device and source, defaulting the source to PLAY_FI, with
                // keep set so other zones keep their speakers. A DeviceException, such as the
                // speaker having left the network, is only logged.
                addDevice(device, zoneId, false, slot.source != null ? slot.source : SourceType.PLAY_FI, true, true);
            } catch (Device.DeviceException e) {
                Logger.error(logTag, logPrefix + "refreshZone() failed", e);
            }
        }
    }

    boolean isPaired(int zoneId) {
        PlayFiStates.DiscoveryState state = zone(zoneId).state;
        // Paired means any of the three paired states, streaming or not. Attempting to pair does
        // not count.
        return state == PlayFiStates.DiscoveryState.PAIRED_NOT_STREAMING_STATE
                || state == PlayFiStates.DiscoveryState.PAIRED_CURRENTLY_STREAMING_STATE
                || state == PlayFiStates.DiscoveryState.PAIRED_STREAMING_PAUSED_STATE;
    }

    boolean isZoneUsable(int zoneId) {
        PlayFiStates.DiscoveryState state = zone(zoneId).state;
        // Usable excludes the paused state. pausePlayback uses it, so only a usable zone can move
        // to paused.
        return state == PlayFiStates.DiscoveryState.PAIRED_NOT_STREAMING_STATE
                || state == PlayFiStates.DiscoveryState.PAIRED_CURRENTLY_STREAMING_STATE;
    }

    boolean isZonePausedStreaming(int zoneId) {
        return zone(zoneId).state == PlayFiStates.DiscoveryState.PAIRED_STREAMING_PAUSED_STATE;
    }

    boolean isAttemptingToPair(int zoneId) {
        return zone(zoneId).state == PlayFiStates.DiscoveryState.ATTEMPTING_TO_PAIR_STATE;
    }

    int numberOfPairedZones() {
        int count = 0;
        for (int i = 0; i < ZONE_COUNT; i++) {
            if (isPaired(i)) {
                count++;
            }
        }
        return count;
    }

    int numberOfZonesAttemptingToPair() {
        // -1 matches no zone, so every zone is counted.
        return numberOfZonesAttemptingToPairExcluding(-1);
    }

    int numberOfZonesAttemptingToPairExcluding(int zoneId) {
        int count = 0;
        for (int i = 0; i < ZONE_COUNT; i++) {
            if (i != zoneId && isAttemptingToPair(i)) {
                count++;
            }
        }
        return count;
    }

    int numberOfConnectedDevices(int zoneId) {
        // An unpaired zone reports 0 even when the network still lists members for it.
        return isPaired(zoneId) ? getActiveNetworkInformation().countZoneMembers(zoneId) : 0;
    }

    Device getPrimaryDevice(int zoneId) {
        return zone(zoneId).primaryDevice;
    }

    String getPrimaryDeviceId(int zoneId) {
        return zone(zoneId).primaryDeviceId;
    }

    void setPrimaryDevice(Device device, int zoneId) {
        // The device must not be null. Its first composite id becomes both the stored id and the
        // network's zone member.
        zone(zoneId).primaryDevice = device;
        zone(zoneId).primaryDeviceId = device.getFirstCompositeId();
        getActiveNetworkInformation().setZoneMember(device.getFirstCompositeId(), zoneId);
    }

    void setDeviceIdAt(String deviceId, int zoneId) {
        zone(zoneId).primaryDeviceId = deviceId;
    }

    /**
     * The address of the zone's primary speaker; null while the zone has none, which stops sends.
     */
    void setDeviceNameAt(String address, int zoneId) {
        zone(zoneId).deviceAddress = address;
    }

    String getDeviceNameAt(int zoneId) {
        return zone(zoneId).deviceAddress;
    }

    void setDeviceName(String name, int zoneId) {
        zone(zoneId).deviceName = name;
    }

    /**
     * Stores the given string in the zone's deviceStatus field, which no method in this class
     * reads back.
     */
    void setDeviceStatus(String deviceId, int zoneId) {
        zone(zoneId).deviceStatus = deviceId;
    }

    boolean isDeviceKnown(int zoneId) {
        String id = zone(zoneId).primaryDeviceId;
        // True only while the stored id is still found on the active network. This works even
        // after clearPairingState, which keeps the id.
        return id != null && getActiveNetworkInformation().findDeviceById(id) != null;
    }

    /**
     * Pairs the zone again with the speaker it was paired with before.
     */
    void attemptToPairPreviouslyPaired(int zoneId) {
        ZoneSlot slot = zone(zoneId);
        String id = slot.primaryDeviceId;
        // Nothing to do when the zone never stored a primary id.
        if (id == null) {
            return;
        }
        // A still-running command thread is reused. Otherwise a new daemon thread is started
        // before reconnectToPrimary is called on it.
        if (slot.sender == null || !slot.sender.isRunning()) {
            slot.sender = new CommandSSLSenderReceiverThread(eventListener, zoneId);
            Thread thread = new Thread(slot.sender, "CommandSSLSenderReceiverThread-" + zoneId);
            thread.setDaemon(true);
            thread.start();
        }
        getActiveNetworkInformation().setZoneMember(id, zoneId);
        slot.state = PlayFiStates.DiscoveryState.ATTEMPTING_TO_PAIR_STATE;
        slot.sender.reconnectToPrimary(id);
    }

    void relinkPreviouslyLinked(int zoneId) {
        CommandSSLSenderReceiverThread sender = zone(zoneId).sender;
        if (sender == null) {
            return;
        }
        List<String> ids;
        synchronized (previouslyLinked) {
            // Iterating a synchronized set needs its lock, so a copy is taken under it and walked
            // without holding the lock.
            ids = new ArrayList<>(previouslyLinked);
        }
        for (String id : ids) {
            // Skips the zone's own primary speaker, speakers no longer on the network and speakers
            // already linked to this zone.
            if (!id.equalsIgnoreCase(zone(zoneId).primaryDeviceId) && getActiveNetworkInformation().findDeviceById(id) != null
                    && !getActiveNetworkInformation().isLinkedToZone(id, zoneId)) {
                ArrayList<String> addresses = new ArrayList<>();
                addresses.add(id);
                // One link request per speaker, with one address and the zone id as a string
                // argument, the same form linkDevices sends.
                sender.sendCommand(MessageType.LINK_REQUEST_TO_GATEWAY, 1, addresses, Integer.toString(zoneId));
            }
        }
    }

    void setPreviouslyLinked(String deviceId, boolean linked) {
        if (linked) {
            previouslyLinked.add(deviceId);
        } else {
            previouslyLinked.remove(deviceId);
        }
    }

    void setAttemptingToLink(String deviceId, boolean attempting, boolean isLink) {
        if (attempting) {
            // The isLink flag is stored as the value, and clearing removes the entry entirely.
            attemptingToLink.put(deviceId, isLink);
        } else {
            attemptingToLink.remove(deviceId);
        }
    }

    void clearAttemptingToLink() {
        attemptingToLink.clear();
    }

    void addPendingZoneId(int zoneId, String deviceId) {
        if (deviceId != null) {
            // The id is moved from one list to the other. Adding it again can leave it twice in
            // the target list.
            activeZoneIds.remove(deviceId);
            pendingZoneIds.add(deviceId);
        }
    }

    void addActiveZoneId(int zoneId, String deviceId) {
        if (deviceId != null) {
            pendingZoneIds.remove(deviceId);
            activeZoneIds.add(deviceId);
        }
    }

    List<String> getPendingZoneIds() {
        return new ArrayList<>(pendingZoneIds);
    }

    List<String> getActiveZoneIds() {
        return new ArrayList<>(activeZoneIds);
    }

    /**
     * Links a device to the zone's primary speaker.
     */
    boolean linkDevices(Device device, int zoneId, boolean notify) throws Device.DeviceException {
        if (device == null) {
            throw new Device.DeviceException("linkDevices - no device");
        }
        CommandSSLSenderReceiverThread sender = zone(zoneId).sender;
        // Links only go through a paired zone's command thread. Otherwise the method returns false
        // and sends nothing.
        if (sender == null || !isPaired(zoneId)) {
            return false;
        }
        // One request per composite id, so a device made of several speakers links each of them.
        for (String id : device.getCompositeIds()) {
            ArrayList<String> addresses = new ArrayList<>();
            addresses.add(id);
            sender.sendCommand(MessageType.LINK_REQUEST_TO_GATEWAY, 1, addresses, Integer.toString(zoneId));
        }
        // LINK_ATTEMPT_COMPLETE is posted as soon as the requests are queued, not when the speaker
        // answers.
        if (notify) {
            notifyVolumeChanged(ControllerEvent.LINK_ATTEMPT_COMPLETE, device.getId(), zoneId);
        }
        return true;
    }

    void unlinkDevices(Device device, int zoneId, boolean notify) throws Device.DeviceException {
        if (device == null) {
            throw new Device.DeviceException("unlinkDevices - no device");
        }
        CommandSSLSenderReceiverThread sender = zone(zoneId).sender;
        // Unlike linkDevices, only the presence of a command thread is checked. The pairing state
        // is not.
        if (sender == null) {
            return;
        }
        for (String id : device.getCompositeIds()) {
            ArrayList<String> addresses = new ArrayList<>();
            addresses.add(id);
            sender.sendCommand(MessageType.UNLINK_REQUEST_TO_GATEWAY, 1, addresses);
        }
        if (notify) {
            notifyVolumeChanged(ControllerEvent.UNLINK_ATTEMPT_COMPLETE, device.getId(), zoneId);
        }
    }

    boolean isDeviceInZone(Device device, int zoneId) {
        NetworkInformation network = getActiveNetworkInformation();
        // A zone with no primary member holds no devices, so no link lookup is done.
        if (network.getZoneMember(zoneId) == null) {
            return false;
        }
        for (String id : device.getCompositeIds()) {
            if (network.isLinkedToZone(id, zoneId)) {
                return true;
            }
        }
        return false;
    }

    List<Device> getPreviouslyPairedDevices() {
        List<Device> devices = new ArrayList<>();
        // Walks zone 0's alphabetical list and keeps each device that holds any slot's stored
        // primary id, once. The ids survive unpairing.
        for (Device device : getDevices(0, SortOrder.ALPHABETICAL, true)) {
            for (ZoneSlot slot : zones) {
                if (slot.primaryDeviceId != null && device.getCompositeIds().contains(slot.primaryDeviceId) && !devices.contains(device)) {
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    /**
     * @return the zone the device is the primary of or linked to, or -1
     */
    int getZoneIndexOfDevice(Device device) {
        if (device != null) {
            // Lowest zone first. Only zones that are paired or pairing are searched, so a freed
            // zone's stale links are ignored.
            for (int i = 0; i < ZONE_COUNT; i++) {
                if ((isPaired(i) || isAttemptingToPair(i)) && isDeviceInZone(device, i)) {
                    return i;
                }
            }
        }
        return -1;
    }

    boolean isPairedWithSource(Device device, SourceType source) {
        for (int i = 0; i < ZONE_COUNT; i++) {
            // Needs a paired zone whose source is the same constant and whose primary id is one of
            // the device's composite ids.
            if (device != null && isPaired(i) && zone(i).source == source && device.getCompositeIds().contains(zone(i).primaryDeviceId)) {
                return true;
            }
        }
        return false;
    }

    boolean isAnyZoneStreaming() {
        for (int i = 0; i < ZONE_COUNT; i++) {
            if (zone(i).state == PlayFiStates.DiscoveryState.PAIRED_CURRENTLY_STREAMING_STATE) {
                return true;
            }
        }
        return false;
    }

    boolean isCurrentDeviceLinked() {
        ZoneSlot slot = zone(0);
        // More than one member means the primary speaker plus at least one linked speaker in zone
        // 0.
        return slot.primaryDeviceId != null && getActiveNetworkInformation().countZoneMembers(0) > 1;
    }

    boolean isAnyDeviceLinkedToPrimary(Device device, int zoneId) {
        for (String id : device.getCompositeIds()) {
            // True as soon as any of the device's speakers lists linked devices on the active
            // network.
            SpeakerInfo speaker = getActiveNetworkInformation().findDeviceById(id);
            if (speaker != null && !speaker.getLinkedDevices().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    SpeakerEnums.PairingState getLinkStateForDevices(Device device, int zoneId) {
        return getActiveNetworkInformation().getPairingState(device.getFirstCompositeId(), zone(zoneId).primaryDeviceId, zoneId);
    }

    SourceType getCommandSenderStatus(int zoneId) {
        CommandSSLSenderReceiverThread sender = zone(zoneId).sender;
        // The source is reported only while the command thread runs. A stopped or missing thread
        // gives null.
        return sender != null && sender.isRunning() ? sender.getPairingSource() : null;
    }

    boolean isCommandSenderActive(int zoneId) {
        CommandSSLSenderReceiverThread sender = zone(zoneId).sender;
        return sender != null && sender.isRunning();
    }

    /**
     * Keep-alive from the zone's speaker.
     */
    void touchZone(int zoneId) {
        // Restarts the 15-second keep-alive window that getZoneLossReason checks.
        zone(zoneId).lastTouched = System.currentTimeMillis();
    }

    /**
     * Why the zone's speaker was lost: Wi-Fi lost, or the paired speaker stopped answering; null
     * while nothing is lost.
     *
     * @param consume clears the stored loss once reported
     */
    RequestResult getZoneLossReason(boolean consume, int zoneId) {
        ZoneSlot slot = zone(zoneId);
        // Lost Wi-Fi takes precedence over every per-zone cause, and it is not consumed here.
        if (wifiLost) {
            return RequestResult.WIFI_LOST_OR_ACCESS_POINT_CHANGED;
        }
        // Three per-zone causes: a communication-lost mark, a failed connect, or a paired zone
        // whose last keep-alive is over 15000 ms old. For example, lastTouched 10000 with now
        // 26000 is 16000 ms, so the zone is lost.
        boolean lost = slot.communicationLost || slot.awaiting
                || (isPaired(zoneId) && slot.lastTouched != 0 && System.currentTimeMillis() - slot.lastTouched > ZONE_TIMEOUT_MS);
        if (lost) {
            // Consuming clears the failed-connect mark and restarts the keep-alive window, so the
            // same timeout is not reported twice. The communication-lost mark stays until
            // clearCommunicationLost.
            if (consume) {
                slot.awaiting = false;
                slot.lastTouched = System.currentTimeMillis();
            }
            return RequestResult.PRIMARY_PLAYFI_DEVICE_LOST;
        }
        return null;
    }

    void setZoneAwaiting(boolean failed, int zoneId) {
        zone(zoneId).awaiting = failed;
        if (failed) {
            Logger.warn(logTag, logPrefix + "zone " + zoneId + ": connecting to the speaker failed");
        }
    }

    void setReconnectStarted(boolean started, int zoneId) {
        boolean was = zone(zoneId).reconnecting;
        zone(zoneId).reconnecting = started;
        // RECONNECT_STARTED is posted only on the change from false to true, so repeated calls do
        // not repeat the event.
        if (started && !was) {
            notifyVolumeChanged(ControllerEvent.RECONNECT_STARTED, null, zoneId);
        }
    }

    boolean isReconnecting(int zoneId) {
        return zone(zoneId).reconnecting;
    }

    void stopReconnection(int zoneId) {
        ReconnectionThread thread = zone(zoneId).reconnection;
        // The field is cleared before terminate, as with the command thread, and the reconnecting
        // mark drops with it.
        zone(zoneId).reconnection = null;
        if (thread != null) {
            thread.terminate();
        }
        zone(zoneId).reconnecting = false;
    }

    void setPendingReconnect(boolean pending) {
        pendingReconnect = pending;
    }

    boolean isReconnectPending() {
        return pendingReconnect;
    }

    void markCommunicationLost(int zoneId) {
        zone(zoneId).communicationLost = true;
    }

    /**
     * @return whether the zone had lost communication; the mark is cleared
     */
    boolean clearCommunicationLost(int zoneId) {
        boolean lost = zone(zoneId).communicationLost;
        // Read and clear in two steps without a lock.
        zone(zoneId).communicationLost = false;
        return lost;
    }

    /**
     * The zone's speaker could not be got back: the zone is freed and listeners are told.
     */
    void communicationLost(int zoneId, boolean notifyOnly) {
        // notifyOnly keeps the pairing state and only records and posts the event.
        if (!notifyOnly) {
            resetZone(zoneId);
        }
        zone(zoneId).zoneEvent = ControllerEvent.COMMUNICATION_LOST;
        notifyVolumeChanged(ControllerEvent.COMMUNICATION_LOST, null, zoneId);
    }

    void markPending(int zoneId) {
        zone(zoneId).pending = true;
    }

    boolean consumePending(int zoneId) {
        // Reports the pending mark once and clears it.
        boolean pending = zone(zoneId).pending;
        zone(zoneId).pending = false;
        return pending;
    }

    void clearTakeoverZone(int zoneId) {
        ZoneSlot slot = zone(zoneId);
        slot.takenOver = false;
        slot.takeoverSource = null;
    }

    void setTakeoverSource(int zoneId, String source) {
        ZoneSlot slot = zone(zoneId);
        // The take-over marks are set before the zone is freed, so takeConnectedDevice can still
        // report them afterward.
        slot.takenOver = true;
        slot.takeoverSource = source;
        clearPairingState(zoneId);
    }

    /**
     * @return whether the zone's speaker was taken over since the last call, and by which source
     */
    Pair<Boolean, String> takeConnectedDevice(int zoneId) {
        ZoneSlot slot = zone(zoneId);
        // Reports the marks once and clears them, so a take-over is shown a single time.
        Pair<Boolean, String> result = new Pair<>(slot.takenOver, slot.takeoverSource);
        slot.takenOver = false;
        slot.takeoverSource = null;
        return result;
    }

    String getTakeOverDeviceName(int zoneId) {
        // Returns the name stored by setDeviceName(String, int).
        return zone(zoneId).deviceName;
    }

    /**
     * @return the name of a linked speaker that was taken away from the zone, once
     */
    String getZoneMessage(int zoneId) {
        String message = zone(zoneId).zoneMessage;
        // Returns the stored name once and clears it.
        zone(zoneId).zoneMessage = null;
        return message;
    }

    void setZoneEvent(int zoneId, ControllerEvent event) {
        zone(zoneId).zoneEvent = event;
    }

    ControllerEvent getZoneEvent(int zoneId) {
        return zone(zoneId).zoneEvent;
    }

    void notifyZoneChanged(int zoneId) {
        notifyVolumeChanged(ControllerEvent.NETWORK_HAS_CHANGED, null, zoneId);
    }

    void setUnpairedSince(long time, int zoneId) {
        zone(zoneId).unpairedSince = time;
    }

    long getUnpairedSince(int zoneId) {
        return zone(zoneId).unpairedSince;
    }

    void setErrorForZone(int zoneId, SpeakerEnums.ErrorType error) {
        zone(zoneId).error = error != null ? error : SpeakerEnums.ErrorType.NO_ERROR;
    }

    SpeakerEnums.ErrorType getErrorForZone(int zoneId) {
        return zone(zoneId).error;
    }

    void clearErrorForZone(int zoneId) {
        zone(zoneId).error = SpeakerEnums.ErrorType.NO_ERROR;
    }

    void notifyIpAddress(int zoneId) {
        // Pairing confirmed: networkReady drops, the keep-alive window starts and STATE_PAIRED is
        // posted with the zone's primary id as its data.
        networkReady = false;
        touchZone(zoneId);
        notifyVolumeChanged(ControllerEvent.STATE_PAIRED, zone(zoneId).primaryDeviceId, zoneId);
    }

    void setSendRequested(boolean requested) {
        sendRequested = requested;
    }

    boolean isSendRequested() {
        return sendRequested;
    }

    /**
     * The name of a device that took over play and pause of the zone, for the take-over toast. No
     * speaker message names one (take-overs come through notifyDeviceTakeover), so there is none.
     */
    String getTogglePlayPauseResult(int zoneId) {
        return null;
    }

    void resetPlayback() {
        for (int i = 0; i < ZONE_COUNT; i++) {
            // Only paired zones return to not streaming. Every zone's send-requested mark is
            // cleared as well.
            if (isPaired(i)) {
                zone(i).state = PlayFiStates.DiscoveryState.PAIRED_NOT_STREAMING_STATE;
            }
        }
        sendRequested = false;
    }

    void requestPause(int zoneId) {
        CommandSSLSenderReceiverThread sender = zone(zoneId).sender;
        // The pause request is sent only to a paired zone, but the local state still moves to
        // paused when the zone is usable.
        if (sender != null && isPaired(zoneId)) {
            sender.sendCommand(MessageType.PAUSE_THE_AUDIO_REQUEST, 0, null, new String[0]);
        }
        pausePlayback(zoneId);
    }

    void pausePlayback(int zoneId) {
        // Paused can only follow a usable state. A zone that is attempting to pair or is not
        // paired keeps its state.
        if (isZoneUsable(zoneId)) {
            zone(zoneId).state = PlayFiStates.DiscoveryState.PAIRED_STREAMING_PAUSED_STATE;
        }
        sendRequested = false;
    }

    void resumePlaybackAsync(final int zoneId) {
        // The local state flips to streaming before the request is sent.
        if (isZonePausedStreaming(zoneId)) {
            zone(zoneId).state = PlayFiStates.DiscoveryState.PAIRED_CURRENTLY_STREAMING_STATE;
        }
        final CommandSSLSenderReceiverThread sender = zone(zoneId).sender;
        if (sender != null) {
            // sendRequested stays true while the background thread sends the resume request, and
            // drops to false after sendCommand returns.
            sendRequested = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sender.sendCommand(MessageType.RESUME_THE_AUDIO_REQUEST, 0, null, new String[0]);
                    sendRequested = false;
                }
            }).start();
        }
    }

    void setRepeatMode(int zoneId, RepeatMode mode) {
        zone(zoneId).repeatMode = mode;
        CommandSSLSenderReceiverThread sender = zone(zoneId).sender;
        if (sender != null && mode != null) {
            // Sent as the mode's ordinal. For example, the second RepeatMode constant is sent as
            // "1". The mode is stored even when there is no command thread.
            sender.sendCommand(MessageType.REPEAT_MODE_UPDATE_REQUEST, 0, null, Integer.toString(mode.ordinal()));
        }
    }

    void setShuffleMode(int zoneId, boolean enabled) {
        zone(zoneId).shuffle = enabled;
        CommandSSLSenderReceiverThread sender = zone(zoneId).sender;
        if (sender != null) {
            // Shuffle is sent as "1" or "0".
            sender.sendCommand(MessageType.SHUFFLE_MODE_UPDATE_REQUEST, 0, null, enabled ? "1" : "0");
        }
    }

    int getReconnectingStringId() {
        return reconnectingStringId;
    }

    int getPleaseWaitReconnectingStringId() {
        return pleaseWaitReconnectingStringId;
    }

    int getTakeOverStringId() {
        return takeOverStringId;
    }

    int getTakeOverMessageStringId() {
        return takeOverMessageStringId;
    }

    int getMiniJackStringId() {
        return miniJackStringId;
    }

    int getMiniJackMessageStringId() {
        return miniJackMessageStringId;
    }

    // ------------------------------------------------------------------------------------------
    // volume
    // ------------------------------------------------------------------------------------------

    /**
     * The zone's volume: the volume of its speakers when it has any, else the level last stored.
     */
    int getVolumeLevel(int zoneId) {
        NetworkInformation network = getActiveNetworkInformation();
        // With a primary member that is still on the network, the zone's volume is the rounded
        // average of its speakers. For example, 40 and 45 average 42.5, which rounds to 43.
        if (zoneId >= 0 && zoneId < ZONE_COUNT && network.getZoneMember(zoneId) != null
                && network.findDeviceById(network.getZoneMember(zoneId)) != null) {
            return Math.round(network.getAverageVolumeForZone(zoneId));
        }
        // Otherwise the stored level, which can be -1 (none) or 255 (muted).
        return zone(zoneId).volumeLevel;
    }

    void setVolumeLevel(int level, int zoneId) {
        zone(zoneId).volumeLevel = level;
    }

    void setSlotValue(int value, int zoneId) {
        zone(zoneId).slotValue = value;
    }

    int getSlotValue(int zoneId) {
        return zone(zoneId).slotValue;
    }

    int getPreviousVolumeLevel(int zoneId) {
        return zone(zoneId).previousVolumeLevel;
    }

    void restorePreviousVolumeLevel(int zoneId) {
        // Goes through setGlobalVolume, so the restored level is also pushed to the zone's
        // speakers.
        setGlobalVolume(zone(zoneId).previousVolumeLevel, zoneId);
    }

    /**
     * Sets the volume of every speaker in the zone and sends it to the zone's speaker. 0, and 255
     * (muted), keep the level before it for restorePreviousVolumeLevel.
     */
    void setGlobalVolume(int volume, int zoneId) {
        ZoneSlot slot = zone(zoneId);
        int current = getVolumeLevel(zoneId);
        // Setting 0 or mute saves the current level if it is in 1..100. For example, going from 40
        // to 0 saves 40. Muting an already muted zone keeps the earlier saved level.
        if ((volume == 0 || volume == 255) && current > 0 && current <= 100) {
            slot.previousVolumeLevel = current;
        }
        slot.volumeLevel = volume;
        NetworkInformation network = getActiveNetworkInformation();
        // Without a primary member only the slot's level changes. With one, every speaker of the
        // zone is set and its per-device volume is recorded.
        if (network.getZoneMember(zoneId) != null) {
            network.setVolumeForZone(volume, zoneId);
            ArrayList<String> ids = new ArrayList<>();
            ArrayList<String> volumes = new ArrayList<>();
            network.getIdsAndVolumesForZone(ids, volumes, zoneId);
            for (int i = 0; i < ids.size() && i < volumes.size(); i++) {
                try {
                    // Volumes come back as strings. One that does not parse is logged and skipped,
                    // and the others are still recorded.
                    volumeSettings.put(ids.get(i), Float.parseFloat(volumes.get(i)));
                } catch (NumberFormatException e) {
                    Logger.warn(logTag, logPrefix + "volume of " + ids.get(i) + " is not a number: " + volumes.get(i));
                }
            }
        }
        // The request carries no values and is sent only while the zone is paired.
        if (slot.sender != null && isPaired(zoneId)) {
            slot.sender.sendCommand(MessageType.VOLUME_CHANGE_REQUEST, 0, null, new String[0]);
        }
    }

    void increaseVolume(int zoneId) {
        int current = getVolumeLevel(zoneId);
        // A muted zone is unmuted to its saved level instead of stepping up.
        if (current == 255) {
            restorePreviousVolumeLevel(zoneId);
            return;
        }
        // A negative current level counts as 0, and the result is capped at 100. For example, -1
        // gives 5 and 97 gives 100.
        setGlobalVolume(Math.min(100, Math.max(0, current) + VOLUME_STEP), zoneId);
    }

    void decreaseVolume(int zoneId) {
        int current = getVolumeLevel(zoneId);
        // A muted zone steps down from its saved level. For example, a saved 50 gives 45.
        if (current == 255) {
            current = zone(zoneId).previousVolumeLevel;
        }
        // The current level is capped at 100 and the result floored at 0. For example, 3 gives 0.
        setGlobalVolume(Math.max(0, Math.min(100, current) - VOLUME_STEP), zoneId);
    }

    void setVolumeOfDevice(Device device, int volume, int zoneId, boolean notify) throws Device.DeviceException {
        if (device == null) {
            throw new Device.DeviceException("setVolumeOfDevice - no device");
        }
        NetworkInformation network = getActiveNetworkInformation();
        CommandSSLSenderReceiverThread sender = zone(zoneId).sender;
        for (String id : device.getCompositeIds()) {
            float before = network.getVolumeForId(id);
            // As with setGlobalVolume, going to 0 or 255 saves the speaker's earlier volume when
            // it was in 1..100.
            if ((volume == 0 || volume == 255) && before > 0 && before <= 100) {
                previousVolumeSettings.put(id, before);
            }
            network.setVolumeForId(id, volume);
            volumeSettings.put(id, (float) volume);
            // Each speaker gets its own request with one address and the normalized level, but
            // only through a paired zone. The local values change regardless.
            if (sender != null && isPaired(zoneId)) {
                ArrayList<String> addresses = new ArrayList<>();
                addresses.add(id);
                sender.sendCommand(MessageType.VOLUME_CHANGE_REQUEST, 1, addresses,
                        Integer.toString(applyVolumeNormalization(getDeviceName(id), volume)));
            }
        }
        if (notify) {
            notifyVolumeChanged(ControllerEvent.MANUAL_VOLUME_CHANGE, device.getId(), zoneId);
        }
    }

    int getAverageVolume(Device device) {
        float total = 0;
        int count = 0;
        for (String id : device.getCompositeIds()) {
            total += getActiveNetworkInformation().getVolumeForId(id);
            count++;
        }
        // Rounded mean of the speakers' volumes, for example 40 and 45 give 43. A device with no
        // ids gives 0.
        return count == 0 ? 0 : Math.round(total / count);
    }

    int getAveragePreviousVolume(Device device) {
        float total = 0;
        int count = 0;
        for (String id : device.getCompositeIds()) {
            Float previous = previousVolumeSettings.get(id);
            // Prefers the volume saved in this class before the last mute, and falls back to the
            // network's previous value.
            total += previous != null ? previous : getActiveNetworkInformation().getPreviousVolumeForId(id);
            count++;
        }
        return count == 0 ? 0 : Math.round(total / count);
    }

    int getAverageSignalStrength(Device device) {
        int total = 0;
        int count = 0;
        for (String id : device.getCompositeIds()) {
            total += getActiveNetworkInformation().getRssiForId(id);
            count++;
        }
        // Integer mean, truncated toward zero. For example, -50 and -55 give -105 / 2 = -52.
        return count == 0 ? 0 : total / count;
    }

    /**
     * The volume a speaker is sent for a level the user set; speakers take 0..100 as is and 255
     * (mute) passes through.
     */
    int applyVolumeNormalization(String speakerName, int volume) {
        // Mute passes through unchanged. Any other level is clamped, for example 120 gives 100 and
        // -3 gives 0.
        if (volume == 0xFF) {
            return volume;
        }
        return Math.max(0, Math.min(100, volume));
    }

    int applyInverseVolumeNormalization(String speakerName, int volume) {
        // Same clamp in the other direction, so a value read back from a speaker lands in 0..100
        // unless it is the mute value.
        if (volume == 0xFF) {
            return volume;
        }
        return Math.max(0, Math.min(100, volume));
    }

    /**
     * @return the volume last set for the device, or -1
     */
    float getSettingFloat(String deviceId) {
        Float value = volumeSettings.get(deviceId);
        // -1 marks a device with no stored volume.
        return value != null ? value : -1.0F;
    }

    /**
     * @return the volume the device had before it was muted, or -1
     */
    float getSettingRange(String deviceId) {
        Float value = previousVolumeSettings.get(deviceId);
        return value != null ? value : -1.0F;
    }

    boolean hasSetting(String deviceId) {
        // A null id is never known.
        return deviceId != null && volumeSettings.containsKey(deviceId);
    }

    boolean shouldSendVolumeUpdate() {
        return adjustVolumeOnConnection;
    }

    /**
     * The play position, in seconds, a speaker reports in its keep-alive: the zone's player keeps
     * its clock in step with it.
     */
    void notifyZoneVolume(int elapsedSeconds, int zoneId) {
        // Without a listener from initialize, the reported position is dropped.
        if (eventListener != null) {
            eventListener.setElapsedSeconds(elapsedSeconds, zoneId);
        }
    }

    /**
     * A zone switched to other speakers: its player plays its track again, to the speaker the
     * zone is now paired with.
     */
    void restartPlayback(int zoneId) {
        if (eventListener != null) {
            eventListener.restartPlayback(zoneId);
        }
    }

    void markVolumeRequestPending() {
        // Sets the same flag that setVolumeLocked writes.
        volumeLocked = true;
    }

    void setVolumeLocked(boolean locked) {
        volumeLocked = locked;
    }

    boolean isVolumeLocked() {
        return volumeLocked;
    }

    void setAdjustVolumeOnConnection(boolean adjust) {
        adjustVolumeOnConnection = adjust;
    }

    boolean isAdjustVolumeOnConnection() {
        return adjustVolumeOnConnection;
    }

    boolean negotiateRemoteVolume(String deviceId, int volume) {
        String ip = getIpAddressOfDevice(deviceId);
        // A speaker with no address fails at once. Otherwise the result of a one-off negotiation
        // is returned.
        return ip != null && new SSLSocketJNI().remoteVolumeNegotiation(ip, volume, qosEnabled);
    }

    // ------------------------------------------------------------------------------------------
    // listeners and events
    // ------------------------------------------------------------------------------------------

    void addControllerListener(ControllerListener listener) {
        // Null and duplicate listeners are ignored. The list is copy-on-write, so adding during a
        // notification does not disturb the loop in progress.
        if (listener != null && !controllerListeners.contains(listener)) {
            controllerListeners.add(listener);
        }
    }

    void removeControllerListener(ControllerListener listener) {
        controllerListeners.remove(listener);
    }

    void addVolumeListener(ControllerListener2 listener) {
        if (listener != null && !volumeListeners.contains(listener)) {
            volumeListeners.add(listener);
        }
    }

    void removeVolumeListener(ControllerListener2 listener) {
        volumeListeners.remove(listener);
    }

    void addDeviceListener(DeviceListener listener) {
        if (listener != null && !deviceListeners.contains(listener)) {
            deviceListeners.add(listener);
        }
    }

    boolean removeDeviceListener(DeviceListener listener) {
        // Reports whether the listener was registered.
        return deviceListeners.remove(listener);
    }

    void addDeviceGroupListener(DeviceGroup listener) {
        if (listener != null && !deviceGroupListeners.contains(listener)) {
            deviceGroupListeners.add(listener);
        }
    }

    void removeDeviceGroupListener(DeviceGroup listener) {
        deviceGroupListeners.remove(listener);
    }

    void addPlaylistListener(Playlist2 listener) {
        if (listener != null && !playlistListeners.contains(listener)) {
            playlistListeners.add(listener);
        }
    }

    boolean removePlaylistListener(Playlist2 listener) {
        return playlistListeners.remove(listener);
    }

    void setCallback(ControllerListener3 listener) {
        callback = listener;
    }

    ControllerListener3 getCallback() {
        return callback;
    }

    void putRegistration(String name, SessionListener watch, int filter, Map<String, Integer> headers) {
        synchronized (registrations) {
            // Stored as {listener, filter, headers}. rebuildSessions relies on element 0 being the
            // SessionListener.
            registrations.put(name, new Object[]{watch, filter, headers});
        }
    }

    boolean removeRegistration(String name) {
        synchronized (registrations) {
            return registrations.remove(name) != null;
        }
    }

    void addDistanceWatch(String name, Command watch, Map<String, String> headers) {
        // Only the watch is stored, under its name, and a second add with that name replaces the
        // first.
        distanceWatches.put(name, watch);
    }

    boolean removeDistanceWatch(String name) {
        return distanceWatches.remove(name) != null;
    }

    void addLevelWatch(String name, DistanceChangeListener watch, Map<String, String> headers) {
        levelWatches.put(name, watch);
    }

    boolean removeLevelWatch(String name) {
        return levelWatches.remove(name) != null;
    }

    /**
     * Tells every controller, volume and device listener about an event of a zone, on the main
     * thread (the listeners are screens), posted there also from the main thread itself: a
     * listener's own call (linkDevice while it walks its device list) must not reach it midway.
     */
    void notifyVolumeChanged(final ControllerEvent event, final String data, int zoneId) {
        // The layout is resolved on the caller's thread, before posting, from the zone id as it is
        // now.
        final SpeakerEnums.ZoneLayout layout = layoutOf(zoneId);
        Runnable notify = new Runnable() {
            @Override
            public void run() {
                for (ControllerListener2 listener : volumeListeners) {
                    listener.onControllerEvent(event, data, layout);
                }
            }
        };
        // The runnable is always posted, even from the main thread, so listeners run only after
        // the current call returns. It walks the volume listeners.
        new Handler(Looper.getMainLooper()).post(notify);
    }

    // ------------------------------------------------------------------------------------------
    // flags and settings
    // ------------------------------------------------------------------------------------------

    void setAutoReconnectEnabled(boolean enabled) {
        autoReconnectEnabled = enabled;
    }

    void setTakeControlEnabled(boolean enabled) {
        takeControlEnabled = enabled;
    }

    void setMiniJackAlertEnabled(boolean enabled) {
        miniJackAlertEnabled = enabled;
    }

    void setMultiZoneEnabled(boolean enabled) {
        multiZoneEnabled = enabled;
    }

    void setExternalSourceModuleEnabled(boolean enabled) {
        externalSourceModuleEnabled = enabled;
    }

    boolean isExternalSourceModuleEnabled() {
        return externalSourceModuleEnabled;
    }

    void setEnhancedDataEnabled(boolean enabled) {
        enhancedDataEnabled = enabled;
    }

    boolean isEnhancedDataEnabled() {
        return enhancedDataEnabled;
    }

    void setExtraVolumeControl(boolean enabled) {
        extraVolumeControl = enabled;
    }

    void setVolumeNormalization(boolean enabled) {
        volumeNormalization = enabled;
    }

    void setMediaSessionEnabled(boolean enabled) {
        mediaSessionEnabled = enabled;
    }

    boolean isInternetAvailable() {
        // Reflects notifyInternetLost and clearInternetLost only. No check of the network is made
        // here.
        return !internetLost;
    }

    void setAutoUpdateFlag(boolean enabled) {
        autoUpdateFlag = enabled;
    }

    void setSecondFlag(boolean enabled) {
        secondFlag = enabled;
    }

    void setThirdFlag(boolean enabled) {
        thirdFlag = enabled;
    }

    void setFourthFlag(boolean enabled) {
        fourthFlag = enabled;
    }

    boolean isFourthFlag() {
        return fourthFlag;
    }

    void setFifthFlag(boolean enabled) {
        fifthFlag = enabled;
    }

    boolean isFifthFlag() {
        return fifthFlag;
    }

    void setSixthFlag(boolean enabled) {
        sixthFlag = enabled;
    }

    void setSeventhFlag(boolean enabled) {
        seventhFlag = enabled;
    }

    boolean isSeventhFlag() {
        return seventhFlag;
    }

    void setEighthFlag(boolean enabled) {
        eighthFlag = enabled;
    }

    boolean isEighthFlag() {
        return eighthFlag;
    }

    void setUserFlag(boolean enabled) {
        userFlag = enabled;
    }

    boolean isUserFlag() {
        return userFlag;
    }

    // ------------------------------------------------------------------------------------------
    // devices: names, versions, inputs, updates
    // ------------------------------------------------------------------------------------------

    String getFirmwareVersion(String deviceId) {
        // Returns the firmware string the active network holds for the id, or whatever the network
        // returns for an unknown id.
        return getActiveNetworkInformation().getCapricaVersionForId(deviceId);
    }

    int[] getMcuVersion(String deviceId) {
        return getActiveNetworkInformation().getMcuVersionParts(deviceId);
    }

    String getIpAddressOfDevice(String deviceId) {
        return getActiveNetworkInformation().getIpAddressForId(deviceId);
    }

    private String requireIp(Device device) throws Device.DeviceException {
        // Used by the one-off operations: a null device and a device with no address on the
        // network both throw, so no negotiation is attempted without an address.
        if (device == null) {
            throw new Device.DeviceException("no device");
        }
        String ip = getIpAddressOfDevice(device.getFirstCompositeId());
        if (ip == null) {
            throw new Device.DeviceException("device " + device.getFirstCompositeId() + " is not on the network");
        }
        return ip;
    }

    String getVersionStringOfDevice(Device device) {
        // A device with no address passes null through, which buildDeviceVersionString returns as
        // null.
        return device == null ? null : buildDeviceVersionString(getIpAddressOfDevice(device.getFirstCompositeId()));
    }

    /**
     * "Device Name::host_model:if_ver:host_ver:build_ver" of the speaker at the address.
     */
    String buildDeviceVersionString(String ipAddress) {
        if (ipAddress == null) {
            return null;
        }
        NetworkInformation network = getActiveNetworkInformation();
        // The network's device list is locked while it is searched, as setNetworkInformation locks
        // it while editing.
        synchronized (network.getDevices()) {
            for (SpeakerInfo speaker : network.getDevices()) {
                // The speaker is matched by its host name against the given IP address, ignoring
                // case.
                if (ipAddress.equalsIgnoreCase(speaker.getHostName())) {
                    String id = speaker.getCompositeId();
                    int[] mcu = network.getMcuVersionParts(id);
                    // For example, name "Den", hardware "M1", MCU parts {3, 7} and firmware "v1.2"
                    // give "Den::M1:3:7:12". The firmware keeps only its digits, and the MCU array
                    // needs at least two entries.
                    return network.getNameForId(id) + "::" + speaker.getHardwareVersion() + ":" + mcu[0] + ":" + mcu[1] + ":"
                            + extractDigits(network.getCapricaVersionForId(id));
                }
            }
        }
        return null;
    }

    /**
     * {host_version, if_version, build_number} read from "Name::model:if:host:build".
     */
    int[] getMcuVersionOfDevice(String versionString) {
        int[] version = new int[3];
        // Strings without "::" or with fewer than four fields after it yield {0, 0, 0}.
        if (versionString != null && versionString.contains("::")) {
            String[] parts = versionString.substring(versionString.indexOf("::") + 2).split(":");
            if (parts.length >= 4) {
                // Fields after "::" are model, if, host and build. For example, "Den::M1:3:7:12"
                // gives {7, 3, 12}: host version 7, if version 3, build 12.
                version[0] = parseIntOrZero(parts[2]);
                version[1] = parseIntOrZero(parts[1]);
                version[2] = parseIntOrZero(parts[3]);
            }
        }
        return version;
    }

    private static int parseIntOrZero(String value) {
        try {
            // Callers pass a non-null string. A missing map value arrives through String.valueOf
            // as "null", which fails to parse and gives 0.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    boolean isAuxiliaryPluggedIntoDevice(Device device) {
        for (String id : device.getCompositeIds()) {
            // the announce records it under the speaker's secondary id
            Boolean plugged = auxInputPlugged.get(device.getSecondaryIdFor(id));
            // Any one speaker with the input plugged marks the whole device.
            if (plugged != null && plugged) {
                return true;
            }
        }
        return false;
    }

    /**
     * The input the device's speaker announces as its current source ("off": none).
     */
    String getExternalInputForDevice(Device device) {
        return getActiveNetworkInformation().getPowerStateForId(device.getFirstCompositeId());
    }

    boolean isUpdateInProgressForDevice(Device device) {
        for (String id : device.getCompositeIds()) {
            String status = updateStatus.get(id);
            // Case-insensitive check: any status that neither contains "complete" nor starts with
            // "failed" counts as in progress, including "Requested".
            if (status != null && !status.toLowerCase().contains("complete") && !status.toLowerCase().startsWith("failed")) {
                return true;
            }
        }
        return false;
    }

    boolean isRssiAboveLimit(Device device) {
        // True when the integer mean signal strength is above 1.
        return getAverageSignalStrength(device) > 1;
    }

    InputFilter[] getNameInputFilters() {
        // Name filters run in order: at most 32 characters first, then the character filter.
        return new InputFilter[]{new InputFilter.LengthFilter(32), new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder kept = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    // Drops ; < > & " and backslash. For example, typing "a<b" keeps "ab".
                    if (c != ';' && c != '<' && c != '>' && c != '&' && c != '"' && c != '\\') {
                        kept.append(c);
                    }
                }
                // Per the InputFilter contract, returning null accepts the text as typed. A string
                // is returned only when something was removed.
                return kept.length() == end - start ? null : kept.toString();
            }
        }};
    }

    boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(android.os.Build.MANUFACTURER);
    }

    /**
     * Renames a speaker through a one-off negotiation with it.
     */
    Boolean setDeviceName(Device device, String name) {
        String ip = getIpAddressOfDevice(device.getFirstCompositeId());
        // A speaker with no address is not renamed, and the boxed false is returned.
        if (ip == null) {
            return false;
        }
        boolean renamed = new SSLSocketJNI().setDeviceNameNegotiation(name, ip, qosEnabled);
        if (renamed) {
            // A successful rename is cached under the speaker's IP address. Whether it succeeded
            // is stored under the serial number either way, for removeCachedNameFlag.
            cachedNames.put(ip, name);
        }
        cachedNameFlags.put(device.getFirstSerialNumber(), renamed);
        return renamed;
    }

    /**
     * Renames the speaker with the id, through the zone connected to it when there is one.
     */
    void sendDeviceRename(String deviceId, String newName, int zoneId) throws Device.DeviceException {
        // Cached under the device id first, so renameDeviceOnGateway can send it again after the
        // next pairing.
        cachedNames.put(deviceId, newName);
        CommandSSLSenderReceiverThread sender = zone(zoneId).sender;
        // The rename goes through the zone's command thread only when that zone's primary is this
        // speaker. Otherwise a one-off negotiation is made, and its result is not checked.
        if (sender != null && deviceId.equalsIgnoreCase(zone(zoneId).primaryDeviceId)) {
            ArrayList<String> addresses = new ArrayList<>();
            addresses.add(deviceId);
            sender.sendCommand(MessageType.CHANGE_DEVICE_NAME_REQUEST_TO_GATEWAY, 1, addresses, newName);
        } else {
            String ip = getIpAddressOfDevice(deviceId);
            if (ip == null) {
                // A speaker off the network throws, but the cached name stays for the next
                // pairing.
                throw new Device.DeviceException("sendDeviceRename - device " + deviceId + " is not on the network");
            }
            new SSLSocketJNI().setDeviceNameNegotiation(newName, ip, qosEnabled);
        }
    }

    void sendToDevice(Device device, String newName, boolean viaZone) throws Device.DeviceException {
        if (device == null) {
            throw new Device.DeviceException("sendToDevice - no device");
        }
        for (int i = 0; i < ZONE_COUNT; i++) {
            // The first zone with a command thread whose primary is this speaker sends the rename.
            if (zone(i).sender != null && device.getFirstCompositeId().equalsIgnoreCase(zone(i).primaryDeviceId)) {
                sendDeviceRename(device.getFirstCompositeId(), newName, i);
                return;
            }
        }
        // Otherwise a one-off rename is made, and a refusal becomes an exception.
        if (!setDeviceName(device, newName)) {
            throw new Device.DeviceException("sendToDevice - rename refused");
        }
    }

    /**
     * After pairing: a rename asked for while the speaker was not connected goes out now.
     */
    void renameDeviceOnGateway(String deviceId, int slot, int zoneId) {
        if (deviceId == null) {
            return;
        }
        // The cached name is taken out even when the zone has no command thread, so it is tried at
        // most once.
        String name = cachedNames.remove(deviceId);
        CommandSSLSenderReceiverThread sender = zone(zoneId).sender;
        if (name != null && sender != null) {
            ArrayList<String> addresses = new ArrayList<>();
            addresses.add(deviceId);
            sender.sendCommand(MessageType.CHANGE_DEVICE_NAME_REQUEST_TO_GATEWAY, 1, addresses, name);
        }
    }

    String removeCachedName(String key) {
        return cachedNames.remove(key);
    }

    Boolean removeCachedNameFlag(String serialNumber) {
        return cachedNameFlags.remove(serialNumber);
    }

    boolean negotiateAudioCue(Device device, String placeHold, int volume) throws Device.DeviceException {
        String ip = requireIp(device);
        // The speaker's address must be known, else requireIp throws before anything is sent.
        return new SSLSocketJNI().audioCueNegotiation(ip, volume, qosEnabled, placeHold);
    }

    void requestAudioCue(Device device, boolean stop) throws Device.DeviceException {
        String ip = requireIp(device);
        // Stop sends level 0 and start sends 50. The speaker's own address fills the last
        // argument.
        new SSLSocketJNI().audioCueNegotiation(ip, stop ? 0 : 50, qosEnabled, ip);
    }

    void restartDevices(ArrayList<String> deviceIds) {
        CommandSSLSenderReceiverThread sender = activeSender();
        if (sender != null) {
            // Sent through the first paired zone's command thread with a count of 2 and the whole
            // id list. With none, only a warning is logged.
            sender.sendCommand(MessageType.RESTART_THE_DEVICES_REQUEST_COMMAND, 2, deviceIds);
        } else {
            Logger.warn(logTag, logPrefix + "restartDevices() - no paired zone to send the restart through");
        }
    }

    private CommandSSLSenderReceiverThread activeSender() {
        // Lowest-numbered paired zone with a command thread, or null.
        for (int i = 0; i < ZONE_COUNT; i++) {
            if (zone(i).sender != null && isPaired(i)) {
                return zone(i).sender;
            }
        }
        return null;
    }

    void updateDevices(ArrayList<String> deviceIds, String serverIp, int zoneId) {
        for (String id : deviceIds) {
            // Marked as requested before sending, so isUpdateInProgressForDevice reports true even
            // when no command thread exists.
            updateStatus.put(id, "Requested");
        }
        CommandSSLSenderReceiverThread sender = zone(zoneId).sender;
        if (sender != null) {
            sender.sendCommand(MessageType.UPDATE_THE_DEVICE_REQUEST, 2, deviceIds, serverIp);
        } else {
            Logger.warn(logTag, logPrefix + "updateDevices() - zone " + zoneId + " is not paired");
        }
    }

    void updateDeviceRecovery(String deviceId, String macAddress, String serverIp, int zoneId) {
        updateStatus.put(deviceId, "Requested");
        CommandSSLSenderReceiverThread sender = zone(zoneId).sender;
        if (sender != null) {
            ArrayList<String> addresses = new ArrayList<>();
            addresses.add(deviceId);
            sender.sendCommand(MessageType.UPDATE_THE_DEVICE_RECOVERY_REQUEST, 1, addresses, macAddress, serverIp);
        } else {
            Logger.warn(logTag, logPrefix + "updateDeviceRecovery() - zone " + zoneId + " is not paired");
        }
    }

    PlayFiSingleton getUpdateAgent() {
        return this;
    }

    /**
     * The firmware version the device with this id announces, or null when it is not on the network.
     */
    String getDeviceUpdateInfo(String deviceId) {
        SpeakerInfo speaker = getActiveNetworkInformation().findDeviceById(deviceId);
        // null when the id is not on the active network.
        return speaker == null ? null : speaker.getFirmwareVersion();
    }

    String getUpdateStatusForDevice(String deviceId) {
        String ip = getIpAddressOfDevice(deviceId);
        String status = updateStatus.get(deviceId);
        // A reachable speaker is asked for its live status, which replaces the stored one. If it
        // is unreachable or the query fails, the stored status, or null, is returned.
        if (ip != null) {
            String[] versions = new String[1];
            if (new SSLSocketJNI().updateFinalRequestNegotiation(ip, "", "status", "", qosEnabled, 0, versions) && versions[0] != null) {
                status = versions[0];
                updateStatus.put(deviceId, status);
            }
        }
        return status;
    }

    Integer remoteFinalUpdateRequest(Device device, String url, String version) throws Device.DeviceException {
        String ip = requireIp(device);
        boolean accepted = new SSLSocketJNI().updateFinalRequestNegotiation(ip, url, "final", version, qosEnabled, 0, new String[]{version});
        // Accepted requests mark every composite id as requested. The caller gets 2 or 0.
        markUpdate(device, accepted);
        return updateRequestCode(accepted);
    }

    Integer remoteRecoveryUpdateRequest(Device device, String url, String version) throws Device.DeviceException {
        String ip = requireIp(device);
        boolean accepted = new SSLSocketJNI().updateRecoveryRequestNegotiation(ip, url, "recovery", version, qosEnabled, 0, new String[]{version});
        markUpdate(device, accepted);
        return updateRequestCode(accepted);
    }

    Integer remoteMcuUpdateRequest(Device device, String url, String version) throws Device.DeviceException {
        String ip = requireIp(device);
        boolean accepted = new SSLSocketJNI().updateMcuRequestNegotiation(ip, url, "mcu", version, qosEnabled, 0, new String[]{version});
        markUpdate(device, accepted);
        return updateRequestCode(accepted);
    }

    Boolean remoteCancelUpdateRequest(Device device) throws Device.DeviceException {
        String ip = requireIp(device);
        boolean cancelled = new SSLSocketJNI().updateCancelRequestNegotiation(ip, "", qosEnabled, 0);
        // Only a confirmed cancel clears the stored status, so isUpdateInProgressForDevice stops
        // reporting the update.
        if (cancelled) {
            for (String id : device.getCompositeIds()) {
                updateStatus.remove(id);
            }
        }
        return cancelled;
    }

    /**
     * The update request result the updater reads: 0 nothing sent, 2 the speaker is downloading.
     */
    private static Integer updateRequestCode(boolean accepted) {
        // For example, an accepted request yields 2 and a refused one yields 0.
        return accepted ? 2 : 0;
    }

    private void markUpdate(Device device, boolean accepted) {
        if (accepted) {
            for (String id : device.getCompositeIds()) {
                updateStatus.put(id, "Requested");
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // groups and service groups
    // ------------------------------------------------------------------------------------------

    boolean addGroup(String groupName, List<Device> devices) throws Device.DeviceException {
        // A group name the helper refuses stops the method before any device is added.
        if (!groupHelper.addGroup(groupName)) {
            return false;
        }
        boolean added = true;
        for (int i = 0; devices != null && i < devices.size(); i++) {
            // The first device joins with 0 and the rest with 1. The &= still runs every add after
            // a failure, and the result is true only if all succeeded.
            added &= groupHelper.addDeviceToGroup(groupName, devices.get(i), i == 0 ? 0 : 1, false);
        }
        return added;
    }

    void editGroup(PlayFiGroup group, List<Device> devicesToAdd) throws Device.DeviceException {
        if (group == null) {
            throw new Device.DeviceException("editGroup - no group");
        }
        // Walks a copy, since removing members changes the group's own list. Passing null for the
        // new devices removes every member.
        for (Device device : new ArrayList<>(group.getDevices())) {
            if (devicesToAdd == null || !devicesToAdd.contains(device)) {
                groupHelper.removeDeviceFromGroup(group.getName(), device);
            }
        }
        if (devicesToAdd != null) {
            for (Device device : devicesToAdd) {
                // Missing devices are then added with 1, the value addGroup uses for non-first
                // members.
                if (!group.containsDevice(device)) {
                    groupHelper.addDeviceToGroup(group.getName(), device, 1, false);
                }
            }
        }
    }

    void addDeviceToGroup(String groupName, Device device, boolean silent) throws Device.DeviceException {
        if (device == null) {
            throw new Device.DeviceException("addDeviceToGroup - no device");
        }
        // The group is created on demand, so adding to an unknown name never fails for that
        // reason.
        if (!groupHelper.hasGroup(groupName)) {
            groupHelper.addGroup(groupName);
        }
        groupHelper.addDeviceToGroup(groupName, device, 1, silent);
    }

    boolean isGroupOnline(String groupName) {
        for (PlayFiGroup group : groupHelper.getGroups()) {
            // Matches the name exactly. The group is online once any member has an address on the
            // network.
            if (group.getName().contentEquals(groupName)) {
                for (Device device : group.getDevices()) {
                    if (getIpAddressOfDevice(device.getFirstCompositeId()) != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    boolean setGroupName(String oldGroupName, String newGroupName) {
        return groupHelper.renameGroup(oldGroupName, newGroupName);
    }

    List<PlayFiGroup> getGroups() {
        return groupHelper.getGroups();
    }

    /**
     * Deletes the group on its speakers and forgets it.
     */
    boolean deleteGroup(String groupName) {
        // removeGroup sends the delete to the group's speaker itself
        return groupHelper.removeGroup(groupName);
    }

    void clearGroups() {
        groupHelper.clear();
    }

    /**
     * Group membership as the speakers announce it, unless groups were just edited here.
     */
    void setGroupMembers(ArrayList<ArrayList<String>> groupMembers, List<Device> devices) {
        // Announced membership is applied only while the helper reports its data as stale, so
        // local edits are not overwritten by an older announce.
        if (groupHelper.isStale()) {
            groupHelper.updateGroups(groupMembers, devices);
        }
    }

    /**
     * Rebuilds the service groups from the announce keys
     * (deviceId + key_number_of_groups / key_name i / key_service_type i / key_group_leader_id i),
     * where the announce's deviceId is a speaker's secondary id.
     */
    void updateServiceGroups(List<Device> devices, HashMap<String, String> announced) {
        Map<SpeakerGroup, SpeakerGroup.ServiceType> groups = new java.util.LinkedHashMap<>();
        for (Device device : devices) {
            for (String compositeId : device.getCompositeIds()) {
                String id = device.getSecondaryIdFor(compositeId);
                // Keys are the secondary id followed by the key name. For example, secondary id
                // "S1" is looked up with "S1" followed by the number-of-groups key. A missing
                // count parses to 0, so that speaker adds no groups.
                int count = parseIntOrZero(String.valueOf(announced.get(id + "com.solrovia.playfi.servicegroup.key_number_of_groups")));
                for (int i = 0; i < count; i++) {
                    String name = announced.get(id + "com.solrovia.playfi.servicegroup.key_name" + i);
                    SpeakerGroup.ServiceType type = serviceTypeOf(announced.get(id + "com.solrovia.playfi.servicegroup.key_service_type" + i));
                    // A group with no name or an unknown service type is skipped.
                    if (name == null || type == null) {
                        continue;
                    }
                    SpeakerGroup group = new SpeakerGroup(name, type);
                    // An equal group already built in this pass is reused, so every speaker
                    // announcing the same group joins one object.
                    for (SpeakerGroup known : groups.keySet()) {
                        if (known.equals(group)) {
                            group = known;
                        }
                    }
                    group.addDevice(device);
                    groups.put(group, type);
                }
            }
        }
        // Each service type is collected once, so listeners get one call per changed type.
        Set<SpeakerGroup.ServiceType> changed = new HashSet<>();
        synchronized (serviceGroups) {
            // Drops stored groups that contain any announced device but are no longer announced.
            // Groups of devices absent from this announce stay.
            for (Iterator<Map.Entry<SpeakerGroup, SpeakerGroup.ServiceType>> it = serviceGroups.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<SpeakerGroup, SpeakerGroup.ServiceType> entry = it.next();
                for (Device device : devices) {
                    if (entry.getKey().containsDevice(device) && !groups.containsKey(entry.getKey())) {
                        changed.add(entry.getValue());
                        it.remove();
                        break;
                    }
                }
            }
            for (Map.Entry<SpeakerGroup, SpeakerGroup.ServiceType> entry : groups.entrySet()) {
                // An equal key keeps its own devices on put, so a group first seen with part of its members is replaced.
                SpeakerGroup known = null;
                for (SpeakerGroup group : serviceGroups.keySet()) {
                    if (group.equals(entry.getKey())) {
                        known = group;
                    }
                }
                if (known == null || !known.getDevices().equals(entry.getKey().getDevices())) {
                    // Removed before put, because put on an equal key keeps the old key object.
                    // This way the new key, with its full device list, is what gets stored.
                    serviceGroups.remove(entry.getKey());
                    serviceGroups.put(entry.getKey(), entry.getValue());
                    changed.add(entry.getValue());
                }
            }
        }
        for (SpeakerGroup.ServiceType type : changed) {
            // Notified after the lock is released. The calls themselves are posted to the main
            // thread.
            notifyServiceGroupChanged(type);
        }
    }

    private static SpeakerGroup.ServiceType serviceTypeOf(String value) {
        for (SpeakerGroup.ServiceType type : SpeakerGroup.ServiceType.values()) {
            // Accepts a type's name in any case or its ordinal as digits. For example, "0" gives
            // the first constant. null and unknown values give null.
            if (type.name().equalsIgnoreCase(value) || Integer.toString(type.ordinal()).equals(value)) {
                return type;
            }
        }
        return null;
    }

    /** Tells the controller listeners (screens) of a changed service group, on the main thread. */
    private void notifyServiceGroupChanged(final SpeakerGroup.ServiceType type) {
        // Posted to the main thread, where each controller listener hears the changed type.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ControllerListener listener : controllerListeners) {
                    listener.onServiceGroupChanged(type);
                }
            }
        });
    }

    List<SpeakerGroup> getServiceGroupsOfType(SpeakerGroup.ServiceType type) {
        List<SpeakerGroup> result = new ArrayList<>();
        synchronized (serviceGroups) {
            for (Map.Entry<SpeakerGroup, SpeakerGroup.ServiceType> entry : serviceGroups.entrySet()) {
                // A null type returns every service group.
                if (type == null || entry.getValue() == type) {
                    result.add(entry.getKey());
                }
            }
        }
        return result;
    }

    private Object[] deviceIds(List<Device> devices) {
        // Flattens every device's composite ids into one array, in device order, for the
        // negotiation calls.
        List<String> ids = new ArrayList<>();
        for (Device device : devices) {
            ids.addAll(device.getCompositeIds());
        }
        return ids.toArray();
    }

    private SpeakerGroup.ServiceType typeOf(SpeakerGroup group) {
        SpeakerGroup.ServiceType type = serviceGroups.get(group);
        // An unknown group defaults to the first ServiceType constant.
        return type != null ? type : SpeakerGroup.ServiceType.values()[0];
    }

    private void replaceServiceGroup(SpeakerGroup old, String name, SpeakerGroup.ServiceType type, List<Device> devices) {
        SpeakerGroup group = new SpeakerGroup(name, type);
        for (Device device : devices) {
            group.addDevice(device);
        }
        if (old != null) {
            // The old key and any equal key are removed before the new group is put, so the stored
            // key carries the new name and devices. One notification follows for the type.
            serviceGroups.remove(old);
        }
        serviceGroups.remove(group);
        serviceGroups.put(group, type);
        notifyServiceGroupChanged(type);
    }

    boolean addServiceGroup(SpeakerGroup.ServiceType type, String groupName, List<Device> devices, int zone)
            throws Device.DeviceException {
        if (devices == null || devices.isEmpty()) {
            throw new Device.DeviceException("addServiceGroup - no devices");
        }
        // The first device is the leader. The negotiation goes to its address and names it by its
        // first composite id.
        String leaderIp = requireIp(devices.get(0));
        boolean added = new SSLSocketJNI().serviceGroupNegotiationAdd(leaderIp, qosEnabled, devices.get(0).getFirstCompositeId(),
                groupName, Integer.toString(zone), "", type.ordinal(), deviceIds(devices), zone);
        // The local map changes only after the speaker accepted the negotiation.
        if (added) {
            replaceServiceGroup(null, groupName, type, devices);
        }
        return added;
    }

    NegotiationResultEnum removeServiceGroup(SpeakerGroup group, int zone) throws Device.DeviceException {
        if (group == null || group.getDevices().isEmpty()) {
            throw new Device.DeviceException("removeServiceGroup - no group devices");
        }
        // The leader is the group's first device, as it was when the group was added.
        Device leader = group.getDevices().get(0);
        String leaderIp = requireIp(leader);
        SpeakerGroup.ServiceType type = typeOf(group);
        NegotiationResultEnum result = new SSLSocketJNI().serviceGroupNegotiationRemove(leaderIp, qosEnabled, group.getName(), "",
                leader.getFirstCompositeId(), "", type.ordinal(), deviceIds(group.getDevices()), zone);
        // Only SUCCESS removes the group locally and notifies. Any other result is just returned.
        if (result == NegotiationResultEnum.SUCCESS) {
            serviceGroups.remove(group);
            notifyServiceGroupChanged(type);
        }
        return result;
    }

    boolean editServiceGroup(SpeakerGroup group, List<Device> newDevices, int zone) throws Device.DeviceException {
        if (group == null || newDevices == null || newDevices.isEmpty()) {
            throw new Device.DeviceException("editServiceGroup - no devices");
        }
        // The new first device leads the edit. The group keeps its name and stored type.
        String leaderIp = requireIp(newDevices.get(0));
        boolean edited = new SSLSocketJNI().serviceGroupNegotiationEdit(leaderIp, qosEnabled, leaderIp, Integer.toString(zone),
                group.getName(), "", zone, deviceIds(newDevices), 0);
        if (edited) {
            replaceServiceGroup(group, group.getName(), typeOf(group), newDevices);
        }
        return edited;
    }

    boolean renameServiceGroup(SpeakerGroup group, String newName, int zone) throws Device.DeviceException {
        if (group == null || group.getDevices().isEmpty()) {
            throw new Device.DeviceException("renameServiceGroup - no group devices");
        }
        String leaderIp = requireIp(group.getDevices().get(0));
        // The stored key is swapped for one with the new name only after the speaker accepts the
        // rename.
        boolean renamed = new SSLSocketJNI().serviceGroupNegotiationRename(leaderIp, qosEnabled, newName, group.getName(), newName,
                "", zone, deviceIds(group.getDevices()), 0);
        if (renamed) {
            replaceServiceGroup(group, newName, typeOf(group), group.getDevices());
        }
        return renamed;
    }

    // ------------------------------------------------------------------------------------------
    // stereo pairs
    // ------------------------------------------------------------------------------------------

    boolean addStereoPairPreset(Device leftDevice, Device rightDevice, String name) throws Device.DeviceException {
        // Both speakers must have addresses, else the first missing one throws before anything is
        // sent.
        String leftIp = requireIp(leftDevice);
        String rightIp = requireIp(rightDevice);
        return new SSLSocketJNI().multichannelAdd(leftIp, qosEnabled, name, rightIp);
    }

    boolean switchStereoPairPreset(Device leftDevice, boolean notify) throws Device.DeviceException {
        return new SSLSocketJNI().multichannelSwitch(requireIp(leftDevice), qosEnabled);
    }

    Boolean removeStereoPairPreset(Device leftDevice, boolean notify) throws Device.DeviceException {
        String ip = requireIp(leftDevice);
        // The left device's name and address are sent.
        return new SSLSocketJNI().multichannelRemove(ip, qosEnabled, leftDevice.getName(), ip);
    }

    Boolean renameStereoPairPreset(Device leftDevice, String leftName, String rightName, boolean notify) throws Device.DeviceException {
        return new SSLSocketJNI().multichannelRename(requireIp(leftDevice), qosEnabled, leftName, rightName);
    }

    // ------------------------------------------------------------------------------------------
    // sessions
    // ------------------------------------------------------------------------------------------

    /**
     * One session per playback source the speakers announce; the first speaker of a source is its
     * master, a speaker whose id is the source (one streaming its input to the speakers linked to
     * it) before the others. Playlist listeners hear what was added, updated and removed.
     */
    void rebuildSessions(List<Device> devices, NetworkInformation network) {
        List<MultiRoomSession> current = new ArrayList<>();
        Map<String, MultiRoomSession> bySource = new TreeMap<>();
        List<Device> ordered = new ArrayList<>(devices);
        // Speakers whose first id equals their source stream their own input. They are moved to
        // the front, so they become their session's master.
        for (Device device : devices) {
            if (device.getFirstCompositeId().equals(device.getPreferredSourceName())) {
                ordered.remove(device);
                ordered.add(0, device);
            }
        }
        for (Device device : ordered) {
            String source = device.getPreferredSourceName();
            // a speaker in no session announces a blank source, which the announce's parser reads as "1"
            if (source == null || source.length() == 0 || source.equals("1")) {
                continue;
            }
            // The first speaker seen for a source creates the session as its master, and later
            // speakers only join it.
            MultiRoomSession session = bySource.get(source);
            if (session == null) {
                session = new MultiRoomSession(source);
                bySource.put(source, session);
                current.add(session);
                session.updateDevice(device, true, true);
                // its playback info and type as its master speaker announces what it plays
                SpeakerInfo speaker = network.findDeviceById(device.getFirstCompositeId());
                // Without the speaker on the network the state is IDLE, which selects the
                // remote-volume type.
                DeviceInfo2 state = speaker != null ? speaker.getPlayerState() : DeviceInfo2.IDLE;
                session.applyPlaybackInfo(source, "", "1", "", state.getDescription(), false);
                switch (state) {
                    case SPOTIFY:
                        session.setSessionType(SessionType.PLAYFI_SPOTIFY_SESSION);
                        break;
                    case LINE_IN_ACTIVE:
                        // named for the speaker whose input it streams (its id the source), with that input
                        session.applyPlaybackInfo(device.getName(), "", "1", "", speaker.getCurrentSource(), false);
                        session.setSessionType(SessionType.PLAYFI_REDISTRIBUTION_SESSION);
                        break;
                    case TV_MULTIROOM_ACTIVE:
                        session.setSessionType(SessionType.PLAYFI_TV_MULTIROOM_SESSION);
                        break;
                    case EXTERNAL_SOURCE:
                        session.setSessionType(SessionType.PLAYFI_EXTERNAL_SOURCE_SESSION);
                        break;
                    default:
                        // another controller's stream
                        session.setSessionType(SessionType.PLAYFI_REMOTE_VOLUME_SESSION);
                        break;
                }
            } else {
                session.updateDevice(device, false, true);
            }
        }
        final List<MultiRoomSession> added = new ArrayList<>();
        final List<MultiRoomSession> updated = new ArrayList<>();
        final List<MultiRoomSession> removed = new ArrayList<>();
        synchronized (sessions) {
            // Diffed and stored under the sessions lock, so getters never see a half-replaced map.
            // Removed ids leave the map and current sessions replace or join it.
            computeSessionDiff(sessions, current, added, updated, removed);
            for (MultiRoomSession session : removed) {
                sessions.remove(session.getSessionId());
            }
            for (MultiRoomSession session : current) {
                sessions.put(session.getSessionId(), session);
            }
        }
        // on the main thread (the listeners are screens)
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Each playlist listener hears only the non-empty kinds of change, in the order
                // added, updated, removed.
                for (Playlist2 listener : playlistListeners) {
                    if (!added.isEmpty()) {
                        listener.onSessionsAdded(added);
                    }
                    if (!updated.isEmpty()) {
                        listener.onSessionsUpdated(updated);
                    }
                    if (!removed.isEmpty()) {
                        listener.onSessionsRemoved(removed);
                    }
                }
                // a session registered with putRegistration hears that it changed
                for (MultiRoomSession session : updated) {
                    Object[] registration;
                    // The registrations map is read under its lock, since putRegistration writes
                    // it from other threads.
                    synchronized (registrations) {
                        registration = registrations.get(session.getSessionId());
                    }
                    if (registration != null) {
                        ((SessionListener) registration[0]).onSessionUpdated(null);
                    }
                }
            }
        });
    }

    void computeSessionDiff(TreeMap<String, MultiRoomSession> previous, List<MultiRoomSession> current,
                            List<MultiRoomSession> added, List<MultiRoomSession> updated, List<MultiRoomSession> removed) {
        Set<String> seen = new HashSet<>();
        for (MultiRoomSession session : current) {
            seen.add(session.getSessionId());
            // Change detection relies on MultiRoomSession.equals. For example, previous {a, b} and
            // current {a changed, c} give added [c], updated [a] and removed [b].
            MultiRoomSession before = previous.get(session.getSessionId());
            if (before == null) {
                added.add(session);
            } else if (!before.equals(session)) {
                updated.add(session);
            }
        }
        for (Map.Entry<String, MultiRoomSession> entry : previous.entrySet()) {
            if (!seen.contains(entry.getKey())) {
                removed.add(entry.getValue());
            }
        }
    }

    void getSessionLists(TreeMap<String, MultiRoomSession> known, List<MultiRoomSession> added, List<MultiRoomSession> updated,
                         List<MultiRoomSession> removed, List<MultiRoomSession> pending) {
        List<MultiRoomSession> current;
        synchronized (sessions) {
            // Snapshot taken under the lock, so the diff runs without holding it.
            current = new ArrayList<>(sessions.values());
        }
        computeSessionDiff(known, current, added, updated, removed);
        for (MultiRoomSession session : current) {
            // Pending here means current sessions the caller already knows unchanged.
            if (!added.contains(session) && !updated.contains(session)) {
                pending.add(session);
            }
        }
    }

    void getSessions(TreeMap<String, MultiRoomSession> redistSessions, List<MultiRoomSession> multiroomSessions,
                     List<MultiRoomSession> remoteVolumeSessions, List<MultiRoomSession> directStreamSessions,
                     List<MultiRoomSession> externalSources) {
        synchronized (sessions) {
            for (MultiRoomSession session : sessions.values()) {
                // Sorted by the session's type. Every other type, such as TV multiroom or Spotify,
                // goes to the multiroom list.
                if (session.getSessionType() == SessionType.PLAYFI_REDISTRIBUTION_SESSION) {
                    redistSessions.put(session.getSessionId(), session);
                } else if (session.getSessionType() == SessionType.PLAYFI_REMOTE_VOLUME_SESSION) {
                    remoteVolumeSessions.add(session);
                } else if (session.getSessionType() == SessionType.PLAYFI_DIRECT_STREAM_SESSION) {
                    directStreamSessions.add(session);
                } else if (session.getSessionType() == SessionType.PLAYFI_EXTERNAL_SOURCE_SESSION) {
                    externalSources.add(session);
                } else {
                    // TV multiroom and Spotify Connect
                    multiroomSessions.add(session);
                }
            }
        }
    }

    private MultiRoomSession findSession(String sessionId) {
        synchronized (sessions) {
            // Lookups hold the sessions lock, like every other access.
            return sessions.get(sessionId);
        }
    }

    void setSessionLevel(String sessionId, int level) {
        // Stored even when the session is unknown, so getSessionLevel can report it before the
        // session appears.
        sessionLevels.put(sessionId, level);
        MultiRoomSession session = findSession(sessionId);
        if (session != null) {
            session.setGlobalVolume(level);
        }
    }

    int getSessionLevel(String sessionId) {
        MultiRoomSession session = findSession(sessionId);
        // A live session's own volume takes precedence over the stored level, and -1 means neither
        // is known.
        if (session != null) {
            return session.getGlobalVolume();
        }
        Integer level = sessionLevels.get(sessionId);
        return level != null ? level : -1;
    }

    void forgetSessionLevel(String sessionId) {
        sessionLevels.remove(sessionId);
    }

    void resetSessionLevel(String sessionId) {
        sessionLevels.remove(sessionId);
        MultiRoomSession session = findSession(sessionId);
        if (session != null) {
            session.resetVolume();
        }
    }

    /**
     * The session's volume before it was last muted: the mean of its devices' previous volumes.
     */
    int getSessionFlags(String sessionId) {
        MultiRoomSession session = findSession(sessionId);
        if (session == null || session.getDevices().isEmpty()) {
            return 0;
        }
        // Integer mean over the session's devices. For example, 40 and 45 give 42.
        int total = 0;
        for (Device device : session.getDevices()) {
            total += getAveragePreviousVolume(device);
        }
        return total / session.getDevices().size();
    }

    /**
     * Sets the volume of one device (key) of the session.
     */
    void setSessionSetting(String sessionId, String key, int value) {
        MultiRoomSession session = findSession(sessionId);
        if (session != null) {
            session.setDeviceVolume(key, value);
        }
    }

    int getSessionSetting(String sessionId, String key) {
        MultiRoomSession session = findSession(sessionId);
        // -1 when the session is unknown.
        return session != null ? session.getDeviceVolume(key) : -1;
    }

    /**
     * The volume one device (key) of the session had before it was last muted.
     */
    int getSessionOption(String sessionId, String key) {
        MultiRoomSession session = findSession(sessionId);
        // -1 when the session is unknown.
        return session != null ? session.getDeviceVolumeLimit(key) : -1;
    }

    /**
     * What the device is busy with, as its speaker announces it (SpeakerInfo.getPlayerState);
     * IDLE once it left the network.
     */
    DeviceInfo2 getPlayState(Device device) {
        SpeakerInfo speaker = getActiveNetworkInformation().findDeviceById(device.getFirstCompositeId());
        // Looked up by the first composite id.
        return speaker != null ? speaker.getPlayerState() : DeviceInfo2.IDLE;
    }

    // ------------------------------------------------------------------------------------------
    // rear channel and redistribution
    // ------------------------------------------------------------------------------------------

    void connectRearChannel(String masterAddress, String slaveAddress, String userModel, String position, String delay, String level) {
        // Rear-channel commands go through the zone the controller maps to the rear-channel
        // layout.
        int rearZone = getZoneIdForLayout(SpeakerEnums.ZoneLayout.REAR_CHANNEL_ZONE);
        CommandSSLSenderReceiverThread sender = zone(rearZone).sender;
        // A new connect clears any earlier delete result first.
        rearChannelDeleted = false;
        if (sender != null) {
            // Missing delay or level values are sent as "0".
            sender.sendCommand(MessageType.REAR_CHANNEL_CONNECT_REQUEST, 0, null, masterAddress, slaveAddress, userModel, position,
                    delay != null ? delay : "0", level != null ? level : "0");
        } else {
            // No command thread for that zone means an immediate failure event.
            notifyVolumeChanged(ControllerEvent.STATE_REAR_CHANNEL_CONNECT_FAILED, null, rearZone);
        }
    }

    void clearCachedRearChannel() {
        synchronized (cachedRearChannels) {
            cachedRearChannels.clear();
        }
    }

    List<RearInfo> getRearChannels() {
        List<RearInfo> rears = new ArrayList<>();
        // Setups are the RearInfo instances in the shared device list. notifyRearSetups diffs this
        // result against the cache.
        for (Device device : deviceList) {
            if (device instanceof RearInfo) {
                rears.add((RearInfo) device);
            }
        }
        return rears;
    }

    /**
     * Sends the distance to the setup's speaker; the watches and command listeners (screens) hear
     * the answer later, on the main thread. False when the speaker is not on the network.
     */
    boolean setRearChannelDistance(RearInfo device, String speaker, String channel, int level) {
        return sendRearChannelSetting(device, speaker, channel, level, true);
    }

    boolean setRearChannelLevel(RearInfo device, String speaker, String channel, int level) {
        return sendRearChannelSetting(device, speaker, channel, level, false);
    }

    private boolean sendRearChannelSetting(final RearInfo device, final String speaker, final String channel, final int level, final boolean distance) {
        // The address and the main-thread handler are taken on the caller's thread. The
        // negotiation then runs on a separate thread.
        final String ip = getIpAddressOfDevice(device.getFirstCompositeId());
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                SSLSocketJNI socket = new SSLSocketJNI();
                // A missing address counts as failure without a negotiation, and listeners still
                // hear the failed result.
                final boolean set = ip != null && (distance
                        ? socket.setRearChannelDistanceNegotiation(speaker, channel, Integer.toString(level), ip, qosEnabled, 0)
                        : socket.setRearChannelLevelNegotiation(speaker, channel, Integer.toString(level), ip, qosEnabled, 0));
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // On success, a distance change reaches the level watches through
                        // onDistanceChanged, and a level change reaches the distance watches
                        // through onLevelChanged.
                        if (set && distance) {
                            for (DistanceChangeListener watch : levelWatches.values()) {
                                watch.onDistanceChanged(device, speaker);
                            }
                        } else if (set) {
                            for (Command watch : distanceWatches.values()) {
                                watch.onLevelChanged(device, speaker);
                            }
                        }
                        notifyCommandResult(distance
                                ? (set ? CommandResult.STATE_REAR_CHANNEL_DISTANCE_UPDATE_SUCCEED : CommandResult.STATE_REAR_CHANNEL_DISTANCE_UPDATE_FAILED)
                                : (set ? CommandResult.STATE_REAR_CHANNEL_LEVEL_UPDATE_SUCCEED : CommandResult.STATE_REAR_CHANNEL_LEVEL_UPDATE_FAILED), speaker);
                    }
                });
            }
        }, "RearChannelSetting").start();
        // Only whether an address was known. The negotiation's outcome arrives later through the
        // listeners.
        return ip != null;
    }

    private void notifyCommandResult(CommandResult result, String deviceId) {
        // Runs on whichever thread calls it: the main thread from sendRearChannelSetting, the
        // caller's thread from sendTransport.
        for (DeviceGroup listener : deviceGroupListeners) {
            listener.onCommandResult(result, deviceId);
        }
    }

    void setRearChannelDeleted(boolean deleted) {
        // Recording a result ends any pending delete.
        rearChannelDeleted = deleted;
        rearChannelDeletePending = false;
    }

    Boolean isRearChannelDeleted() {
        return rearChannelDeleted;
    }

    boolean isRearChannelDeletePending() {
        return rearChannelDeletePending;
    }

    void startRearChannelDelete() {
        int rearZone = getZoneIdForLayout(SpeakerEnums.ZoneLayout.REAR_CHANNEL_ZONE);
        CommandSSLSenderReceiverThread sender = zone(rearZone).sender;
        if (sender != null) {
            // Marked pending until setRearChannelDeleted records the result.
            rearChannelDeletePending = true;
            sender.sendCommand(MessageType.REAR_CHANNEL_DELETE_REQUEST, 0, null, new String[0]);
        } else {
            // With no command thread the delete fails at once: deleted is recorded as false and a
            // failure event is posted.
            setRearChannelDeleted(false);
            notifyVolumeChanged(ControllerEvent.STATE_REAR_CHANNEL_DELETE_FAILED, null, rearZone);
        }
    }

    boolean isRearChannelDevicePaired(Device device, boolean anyZone) throws Device.DeviceException {
        // Only the rear-channel zone is checked.
        return isPairedIn(device, getZoneIdForLayout(SpeakerEnums.ZoneLayout.REAR_CHANNEL_ZONE));
    }

    boolean isRearChannelPaired(RearInfo device, boolean anyZone) throws Device.DeviceException {
        return isPairedIn(device, getZoneIdForLayout(SpeakerEnums.ZoneLayout.REAR_CHANNEL_ZONE));
    }

    boolean isDeviceAllowedToBeRear(Device device, boolean check) throws Device.DeviceException {
        // Throws for a speaker with no address. Otherwise only plain speakers with no auxiliary
        // input plugged qualify.
        requireIp(device);
        return device.getRole() == SpeakerEnums.DeviceRole.SPEAKER && !isAuxiliaryPluggedIntoDevice(device);
    }

    private boolean isPairedIn(Device device, int zoneId) throws Device.DeviceException {
        if (device == null) {
            throw new Device.DeviceException("no device");
        }
        // The zone must be paired and have this device's first id as its primary.
        return isPaired(zoneId) && device.getFirstCompositeId().equalsIgnoreCase(zone(zoneId).primaryDeviceId);
    }

    boolean isRedistributionDevicePaired(Device device, boolean anyZone) throws Device.DeviceException {
        return isPairedIn(device, getZoneIdForLayout(SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE));
    }

    boolean isRedistributionInProgress(Device device, boolean anyZone) throws Device.DeviceException {
        // Needs both the paired redistribution zone and the enabled flag.
        return isRedistributionDevicePaired(device, anyZone) && redistributionEnabled;
    }

    void startAudioRedistribution(boolean usbInput) {
        int redistributionZone = getZoneIdForLayout(SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE);
        CommandSSLSenderReceiverThread sender = zone(redistributionZone).sender;
        if (sender != null) {
            // The request goes with no address list and the input named "usb" or "linein".
            sender.sendCommand(MessageType.START_AUDIO_REDISTRIBUTION_REQUEST, 1, null, usbInput ? "usb" : "linein");
        } else {
            notifyVolumeChanged(ControllerEvent.STATE_REDISTRIBUTION_START_FAILED, null, redistributionZone);
        }
    }

    void stopAudioRedistribution(Device device, boolean notify) throws Device.DeviceException {
        String ip = requireIp(device);
        int redistributionZone = getZoneIdForLayout(SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE);
        boolean stopped = new SSLSocketJNI().stopAudioRedistributionNegotiation(ip, qosEnabled);
        // Only a confirmed stop clears the flag. When notifying, a failed stop posts
        // STATE_REDISTRIBUTION_START_FAILED.
        if (stopped) {
            redistributionEnabled = false;
        }
        if (notify) {
            notifyVolumeChanged(stopped ? ControllerEvent.REDISTRIBUTION_STOPPED : ControllerEvent.STATE_REDISTRIBUTION_START_FAILED,
                    null, redistributionZone);
        }
    }

    void switchInputChannel(String channel) {
        int redistributionZone = getZoneIdForLayout(SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE);
        CommandSSLSenderReceiverThread sender = zone(redistributionZone).sender;
        if (sender != null) {
            ArrayList<String> addresses = new ArrayList<>();
            // Addressed to the redistribution zone's primary speaker. With no command thread
            // nothing is sent.
            addresses.add(zone(redistributionZone).primaryDeviceId);
            sender.sendCommand(MessageType.SWITCH_INPUT_CHANNEL_REQUEST, 1, addresses, channel);
        }
    }

    void setInputChannel(String channel) {
        inputChannel = channel;
    }

    String getInputChannel() {
        return inputChannel;
    }

    void setRedistributionEnabled(boolean enabled) {
        redistributionEnabled = enabled;
    }

    Boolean getRedistributionEnabled() {
        return redistributionEnabled;
    }

    Boolean getMergeEnabled() {
        return mergeEnabled;
    }

    boolean remoteLinkDevice(Device light, Device remote) throws Device.DeviceException {
        // Both devices need addresses, else the first missing one throws.
        return new SSLSocketJNI().remoteLinkingNegotiation(true, requireIp(light), requireIp(remote), 0, qosEnabled, 0);
    }

    boolean remoteUnlinkDevice(Device light, Device remote) throws Device.DeviceException {
        return new SSLSocketJNI().remoteLinkingNegotiation(false, requireIp(light), requireIp(remote), 0, qosEnabled, 0);
    }

    boolean playbackAdditionalDSPDelay(Device light, int compensation) throws Device.DeviceException {
        return new SSLSocketJNI().playbackCommandNegotiation(requireIp(light), compensation, 0, qosEnabled, 0);
    }

    // ------------------------------------------------------------------------------------------
    // Alexa and HeadFi
    // ------------------------------------------------------------------------------------------

    String[] requestAlexaMetadata(Device device) throws Device.DeviceException {
        return new SSLSocketJNI().requestAlexaServiceProductMetadataNegotiation(requireIp(device), qosEnabled, 0);
    }

    boolean authorizeAlexaService(Device device, String authorizationCode, String codeVerifier, String redirectUrl)
            throws Device.DeviceException {
        return new SSLSocketJNI().authorizeAlexaServiceProductNegotiation(requireIp(device), redirectUrl, authorizationCode, codeVerifier,
                qosEnabled, 0);
    }

    boolean requestAlexaServiceLogout(Device device) throws Device.DeviceException {
        return new SSLSocketJNI().requestAlexaServiceLogoutNegotiation(requireIp(device), qosEnabled, 0);
    }

    boolean requestAlexaServiceSetupSkip(Device device) throws Device.DeviceException {
        return new SSLSocketJNI().requestAlexaServiceSetupSkipNegotiation(requireIp(device), qosEnabled, 0);
    }

    /**
     * A speaker is registered when its Alexa metadata (product, serial, code challenge) offers no
     * new sign-in: the code challenge is blank.
     */
    boolean isAmazonAlexaRegistered(Device device, boolean ask) throws Device.DeviceException {
        String[] metadata = requestAlexaMetadata(device);
        // Registered only when exactly three values come back and the third is an empty string.
        return metadata != null && metadata.length == 3 && metadata[2] != null && metadata[2].isEmpty();
    }

    void connectHeadFi(Device rightEarSource, Device leftEarSource, String toDevice) throws Device.DeviceException {
        new SSLSocketJNI().headFiConnectRequestNegotiation(requireIp(rightEarSource), requireIp(leftEarSource), toDevice, qosEnabled, 0);
    }

    void changeHeadFiInputSource(Device device, String newInput) throws Device.DeviceException {
        boolean set = new SSLSocketJNI().headFiInputSourceChangeRequestNegotiation(requireIp(device), "", newInput, qosEnabled, 0);
        // The result is stored under the device's id, and the shared input channel changes only on
        // success.
        inputSourceSetResults.put(device.getId(), set);
        if (set) {
            inputChannel = newInput;
        }
    }

    Boolean getInputSourceSetResult(String deviceId) {
        return inputSourceSetResults.get(deviceId);
    }

    String getInputSources(String deviceId) {
        // Returns the single shared input channel for any device id.
        return inputChannel;
    }

    void disconnectHeadFi(Device device, Device linkedDevice) throws Device.DeviceException {
        new SSLSocketJNI().headFiDisconnectRequestNegotiation(requireIp(device),
                linkedDevice != null ? linkedDevice.getFirstCompositeId() : "", qosEnabled, 0);
    }

    void fetchHeadFiInputSource(Device device) throws Device.DeviceException {
        // Overwrites the shared input channel with whatever the speaker reports.
        inputChannel = new SSLSocketJNI().headFiInputSourceRequestNegotiation(requireIp(device), qosEnabled, 0);
    }

    // ------------------------------------------------------------------------------------------
    // transport commands
    // ------------------------------------------------------------------------------------------

    private boolean sendTransport(Device device, TransportControlRequest request) {
        if (device == null) {
            return false;
        }
        // A device with no address counts as a failed send.
        String ip = getIpAddressOfDevice(device.getFirstCompositeId());
        boolean sent = ip != null && new SSLSocketJNI().transportControlRequestNegotiation(ip, request.ordinal(), qosEnabled, 0);
        // Indexed by the request's ordinal, so this array's order must match the order of
        // TransportControlRequest's constants.
        CommandResult[] results = {
                sent ? CommandResult.STATE_RTC_PLAY_SUCCEED : CommandResult.STATE_RTC_PLAY_FAILED,
                sent ? CommandResult.STATE_RTC_PAUSE_SUCCEED : CommandResult.STATE_RTC_PAUSE_FAILED,
                sent ? CommandResult.STATE_RTC_NEXT_TRACK_SUCCEED : CommandResult.STATE_RTC_NEXT_TRACK_FAILED,
                sent ? CommandResult.STATE_RTC_PREVIOUS_TRACK_SUCCEED : CommandResult.STATE_RTC_PREVIOUS_TRACK_FAILED,
                sent ? CommandResult.STATE_RTC_SHUFFLE_SUCCEED : CommandResult.STATE_RTC_SHUFFLE_FAILED,
                sent ? CommandResult.STATE_RTC_REPEAT_SUCCEED : CommandResult.STATE_RTC_REPEAT_FAILED};
        // Listeners hear the result on the caller's thread, not through a main-thread post.
        notifyCommandResult(results[request.ordinal()], device.getId());
        return sent;
    }

    void sendPlay(Device device) {
        sendTransport(device, TransportControlRequest.TRANSPORT_CONTROL_PLAY_REQUEST);
    }

    void sendPause(Device device) {
        sendTransport(device, TransportControlRequest.TRANSPORT_CONTROL_PAUSE_REQUEST);
    }

    void sendNextTrack(Device device) {
        sendTransport(device, TransportControlRequest.TRANSPORT_CONTROL_NEXT_REQUEST);
    }

    void sendPreviousTrack(Device device) {
        sendTransport(device, TransportControlRequest.TRANSPORT_CONTROL_PREVIOUS_REQUEST);
    }

    void sendShuffleToggle(Device device) {
        sendTransport(device, TransportControlRequest.TRANSPORT_CONTROL_SHUFFLE_TOGGLE_REQUEST);
    }

    void sendRepeatToggle(Device device) {
        sendTransport(device, TransportControlRequest.TRANSPORT_CONTROL_REPEAT_TOGGLE_REQUEST);
    }

    void sendRemoteClose(Device device) throws Device.DeviceException {
        String ip = requireIp(device);
        // This phone's manufacturer and model are sent with the close.
        new SSLSocketJNI().negotiateRemoteCloseCancel(ip, DeviceInfo.getManufacturer(), DeviceInfo.getModel(), "", "", qosEnabled, 0);
    }

    /**
     * Runs a transport request (TransportControlRequest ordinal) on the device given first.
     *
     * @return 1 when the speaker accepted it, 0 otherwise
     */
    int handleCommand(int request, Object[] args) {
        TransportControlRequest[] requests = TransportControlRequest.values();
        // An out-of-range request, missing arguments or a first argument that is not a Device
        // returns 0 without sending. For example, request 1 with a Device sends the second
        // constant's request.
        if (request < 0 || request >= requests.length || args == null || args.length == 0 || !(args[0] instanceof Device)) {
            return 0;
        }
        return sendTransport((Device) args[0], requests[request]) ? 1 : 0;
    }
}

/*
 * Coordinates DLNA playback for a speaker zone. It starts the native bridge that discovers media
 * servers, browses their content, keeps a play queue with shuffle and repeat state, and loads
 * queue items into PlayerManager. One shared instance holds all state, so the queue, queue index,
 * current item, shuffle order and failure count are read and written by every play path.
 * initialize must run first with a Context; several methods return null, return false or do
 * nothing while the context is null, and cleanupSdk returns to that state. Errors that
 * PlayerManager reports to onError either move on to the next track after a delay, or end in a
 * stop command and a listener callback on the main thread.
 */
package com.solrovia.playfi.sdk.dlna;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.ErrorListener;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlaybackConstants.MediaError;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements ErrorListener because it is added as a PlayerManager callback for the zone before
 * each load, so playback errors come back to onError.
 */
class PlayFiDlnaSingleton implements ErrorListener
{
    private static String TAG = "sdk.dlna";
    private static String LOG_PREFIX = "PlayFiDlnaSingleton - ";

    /**
     * Static, so it outlives any one call. It also acts as the setup flag: initialize only runs
     * its one-time setup while it is null, and cleanupSdk sets it back to null.
     */
    private static Context context;

    /**
     * Created once in initialize. isDiscoveryRunning, isContentModified, setDefaultServer and
     * initializeAsync use it without a null check, so initialize must have run first.
     */
    private NativeBridge nativeBridge;

    private DLNAWifiConnectionMonitor wifiMonitor;

    /**
     * Guards against registering wifiMonitor twice or unregistering it when it was never
     * registered.
     */
    private boolean monitorStarted;

    /**
     * Replaced by the list the native bridge returns in getMediaServers.
     */
    private ArrayList<MediaServer> mediaServers;

    private MediaServer currentServer;

    private MediaServer defaultServer;

    /**
     * The play queue. updateQueue stores the caller's list object itself, while appendToQueue
     * builds a new list before storing it.
     */
    private List<ItemId> queue;

    /**
     * Index into queue of the track loaded last. In shuffle mode it holds the value read from
     * shuffleOrder, not the shuffle position.
     */
    private int queueIndex = 0;

    private ItemId currentItem;

    /**
     * Set to the current item when playback runs past the end of the queue. playQueue plays it as
     * a one-item queue when the queue is null or empty.
     */
    private ItemId seedItem;

    private DlnaEvent.ServerState serverState;

    private boolean initialized = false;

    private String lastStatus = "";

    /**
     * Null after releaseCaches or cleanupSdk; always read through getRepeatMode, which maps null
     * to REPEAT_OFF.
     */
    private RepeatMode repeatMode;

    /**
     * Address handed to the native bridge when it is initialised.
     */
    private String ipAddress;

    private MediaServer pendingServer = null;

    /**
     * Counts load failures in a row. It is reset on each successful load and compared with 10 in
     * shouldRetry, which bounds the recursive retries in playNextTrack and playPrevious.
     */
    private int failureCount;

    /**
     * Set by updateIpAddress from the wifi interface; initializeAsync prefers it over the
     * controller's address.
     */
    private InetAddress addressOfThisDevice;

    /**
     * Shuffle flag. When true, playNextTrack and playPrevious walk shuffleOrder instead of
     * stepping through the queue in order.
     */
    private boolean active;

    /**
     * Set and cleared under the instance lock, and copied under the same lock in notifyError.
     */
    private PlaybackListener playbackListener;
    
    /**
     * Bound to the main looper, so playback listener callbacks run on the main thread whichever
     * thread reported the error.
     */
    private final Handler handler;

    /**
     * Slot in shuffleOrder of the track playing now. buildShuffleOrder resets it to 0, the slot
     * that holds the current queue index.
     */
    private int shufflePosition;

    /**
     * A permutation of queue indexes with the index current at build time in slot 0. It is null
     * until first built, and again after releaseCaches or cleanupSdk.
     */
    private ArrayList<Integer> shuffleOrder;

    //===================================================================================================================================================

    private static class SingletonHolder
    {
        /**
         * The instance is created when the holder class is first loaded, which the JVM does once
         * and under its own lock.
         */
        private static final PlayFiDlnaSingleton instance = new PlayFiDlnaSingleton();
    }

    //===================================================================================================================================================

    private PlayFiDlnaSingleton()
    {
        // The server state starts idle. The main-looper handler lets notifyError post callbacks
        // from whatever thread reports an error.
        setState(DlnaEvent.ServerState.MEDIA_SERVER_IDLE);
        handler = new Handler(Looper.getMainLooper());
    }

    //===================================================================================================================================================

    static synchronized PlayFiDlnaSingleton getInstance()
    {
        return SingletonHolder.instance;
    }

    //===================================================================================================================================================

    protected void sendZoneCommand(SpeakerEnums.ZoneLayout zone)
    {
        // Hands the DlnaPlayer instance to the zone through PlayerManager's generic command call,
        // with a numeric command code and the player as the only argument.
        PlayerManager.getInstance().invokeCommand(zone, 3917398, new Object[]{DlnaPlayer.getInstance()});
    }

    //===================================================================================================================================================

    void initialize(final Context context)
    {
        // Analytics are tracked on every call. They record the package name (null when context is
        // null) and the number of devices connected in the current zone.
        PlayFiController.getInstance().trackAnalyticsEvent("DLNA", "entry", context != null ? context.getPackageName() : null, PlayFiController.getInstance().numberOfConnectedDevices(PlayFiController.getInstance().getZone()));

        // One-time setup runs only while no context is stored; later calls skip straight to
        // sendZoneCommand. After cleanupSdk clears the context, the next call repeats the setup
        // and creates a new bridge and server list.
        if (this.context == null)
        {
            repeatMode = RepeatMode.REPEAT_OFF;
            this.context = context;
            
            monitorStarted = false;
            // The wifi receiver is registered before the native stack starts, using the context
            // stored on the line above.
            startWifiConnectionMonitor();

            new ContextInitializer(this.context).initialize();
            // The controller's address is used on first start; initializeAsync can later switch to
            // the address from updateIpAddress.
            ipAddress = PlayFiController.getInstance().getIpAddress();
            /*
             * creating an object of nativeBridge
             */
            nativeBridge = new NativeBridge();
            /*
             * creating an array list of Media Servers
             */
            mediaServers = new ArrayList<MediaServer>();

            // Native start-up failures are only logged. The bridge and list stay assigned, so
            // later calls still reach the native layer.
            if(nativeBridge.initialize(PlayFiDlnaSDKJNI.class.getClassLoader(),ipAddress) == false)
            {
                DlnaLogger.log(TAG,LOG_PREFIX + " DLNA failed in initialize() method of JNI ");
            }
            else
            {
                DlnaLogger.log(TAG,LOG_PREFIX + " DLNA initialize() JNI successfully ");

                DlnaLogger.log(TAG,LOG_PREFIX + " DLNA about to call searchMediaServer() ");

                // Discovery is started only when native initialisation succeeded. Its result is
                // logged and not returned.
                if(nativeBridge.searchMediaServer() == false)
                {
                    DlnaLogger.log(TAG, LOG_PREFIX + " DLNA failed in searchMediaServer() method of JNI ");
                }
                else
                {
                    DlnaLogger.log(TAG, LOG_PREFIX + " DLNA searchMediaServer() JNI successfully  ");
                }
            }
        }

        // Runs on every call, including repeated ones, so the zone is handed the DLNA player each
        // time.
        sendZoneCommand(PlayFiController.getInstance().getZone());
    }

    //===================================================================================================================================================

    private void resetFailures()
    {
        failureCount = 0;
    }

    //===================================================================================================================================================

    private void incrementFailures()
    {
        failureCount++;
    }

    //===================================================================================================================================================

    private boolean shouldRetry(SpeakerEnums.ZoneLayout zone)
    {
        // Retries are allowed while fewer than 10 loads have failed in a row. For example, after
        // the tenth failure failureCount is 10 and this returns false.
        boolean shouldRetry = failureCount < 10;

        if (!shouldRetry)
        {
            // When giving up, the zone gets the same command code that sendStopCommand sends, and
            // is then cleared in PlayerManager.
            PlayerManager.getInstance().invokeCommand(zone, 9932682, new Object[0]);
            PlayerManager.getInstance().clearZone(zone);
        }

        return shouldRetry;
    }

    //===================================================================================================================================================

    /**
     * @return true if network is available, false if not available
     * 
     */
    boolean isNetworkAvailable()
    {
        // Without a context nothing can be queried, so the network is reported as unavailable.
        if (null == context)
        {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null or empty array of per-type network info means no network at all.
        NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();

        if(null == networkInfo || networkInfo.length == 0)
            return false;

        // The first wifi entry decides the result: the method returns whether wifi is connected
        // and ignores other interfaces. With no wifi entry but at least one other network type, it
        // returns true.
        for(NetworkInfo ni : networkInfo)
        {
            if(ni.getType() == ConnectivityManager.TYPE_WIFI)
                return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        }

        return true;
    }

    //===================================================================================================================================================

    void updateIpAddress()
    {
        // Without a context the stored address is left as it was and only a log line is written.
        if(context == null)
        {
            DlnaLogger.log(TAG,LOG_PREFIX + " DLNA setIpAddressOfThisDevice - mContext was NULL");
        }
        else
        {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            
            WifiInfo wifiInfo = wm.getConnectionInfo();
            
            // WifiInfo returns the IPv4 address as an int whose lowest byte is the first octet.
            int wifiIP = wifiInfo.getIpAddress();

            try
            {

                String ipAddr = String.format((Locale) null, "%d.%d.%d.%d", (wifiIP & 0xff), (wifiIP >> 8 & 0xff), (wifiIP >> 16 & 0xff), (wifiIP >> 24 & 0xff));

                // Parsing a dotted numeric literal with getByName needs no name lookup.
                addressOfThisDevice = InetAddress.getByName(ipAddr);

                if(addressOfThisDevice != null)
                {
                    DlnaLogger.log(TAG,LOG_PREFIX + " DLNA setIpAddressOfThisDevice() -> Ipaddress was just set to: " + addressOfThisDevice.getHostAddress());
                    
                    DlnaLogger.log(TAG,LOG_PREFIX + " DLNA setting BroadcastAddress after Setting IP Address");

                }
                else
                {
                    DlnaLogger.log(TAG,LOG_PREFIX + " DLNA setIpAddressOfThisDevice() -> Ipaddress was null somehow!!");
                }
            }
            catch (UnknownHostException e1)
            {
                // On this exception addressOfThisDevice is not reassigned, so initializeAsync
                // keeps using the earlier value or falls back to the controller's address.
                DlnaLogger.log(TAG,LOG_PREFIX + " DLNA UnknownHostException when trying to make InetAddress object", e1);
            }
        }
    }

    //===================================================================================================================================================

    void startWifiConnectionMonitor()
    {
        // The flag makes repeated calls do nothing until stopWifiConnectionMonitor resets it.
        if(!(monitorStarted))
        {
        DlnaLogger.log(TAG,LOG_PREFIX + "DLNA startWifiConnectionMonitor ");
        
        monitorStarted = true;
        
        wifiMonitor = new DLNAWifiConnectionMonitor();
        
        // Listens for connectivity changes and wifi supplicant state changes;
        // DLNAWifiConnectionMonitor handles them.
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        
        filter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
        
        // Registered on the stored context, so stopWifiConnectionMonitor must unregister from that
        // same context before cleanupSdk clears it.
        context.registerReceiver(wifiMonitor, filter);
        }
    }

    //===================================================================================================================================================

    void stopWifiConnectionMonitor()
    {
        if (monitorStarted)
        {
            if(wifiMonitor != null)
            {
                DlnaLogger.log(TAG, LOG_PREFIX + " DLNA stopWifiConnectionMonitor ");
                
                try
                {
                    // Unregistering a receiver the context does not know throws
                    // IllegalArgumentException. Both paths drop the reference, so a later start
                    // registers a new receiver.
                    context.unregisterReceiver(wifiMonitor);
                    wifiMonitor = null;
                }
                catch(IllegalArgumentException e)
                {
                    DlnaLogger.log(TAG,LOG_PREFIX + "stopDLNAWifiConnectionMonitor - caught IllegalArgumentException");

                    wifiMonitor = null;
                }
            }
            // Reset even when wifiMonitor was already null, so the monitor can be started again.
            monitorStarted = false;
        }
    }

    //===================================================================================================================================================

    protected synchronized ArrayList<MediaServer> getMediaServers(boolean deepSearch)
    {
        // Returns null, not an empty list, before initialize and after cleanupSdk.
        if (context == null)
        {
            return null;
        }
        else
        {
            /*
             * getting ms List
             */
            try
            {
                // Each call asks the native bridge for its current server list rather than keeping
                // discovery results here.
                ArrayList<MediaServer> receiveMediaServer = nativeBridge.getMediaServerList();

                if (receiveMediaServer!= null)
                {
                    DlnaLogger.log(TAG,LOG_PREFIX + "  DLNA MediaServer List SIZE = " + receiveMediaServer.size() );

                    // The old list object is emptied before the field is replaced. Because earlier
                    // calls returned the field itself, a list a caller got from an earlier call is
                    // emptied too.
                    mediaServers.clear();

                    mediaServers = receiveMediaServer;

                    for (MediaServer mediaServer : mediaServers)
                    {
                        DlnaLogger.log(TAG,LOG_PREFIX + "  DLNA MediaServer = " + mediaServer.getDeviceName());
                    }

                }
                else
                {
                    DlnaLogger.log(TAG,LOG_PREFIX + "  DLNA NO MediaServer Recieved ");

                    // With no list from the bridge the stored list is emptied, and that same
                    // object is returned.
                    mediaServers.clear();
                }
            }
            catch(DlnaException e)
            {
            }

            // If the bridge threw DlnaException, the previous list is returned unchanged.
            return mediaServers;
        }
    }

    //===================================================================================================================================================

    ItemId getItemAt(final int index)
    {
        // An index at or past the end falls back to the first item; for example, with 3 items,
        // getItemAt(5) returns item 0. An empty or null queue, or a negative index, throws.
        return (index < queue.size() ? queue.get(index) : queue.get(0));
    }

    //===================================================================================================================================================

    private boolean isSameQueue(final List<ItemId> queue)
    {
        // Two queues match only if both are non-null, have the same size, and have the same item
        // ids in the same order, compared ignoring case.
        boolean toRet = false;

        if(null != getQueue() 
                && null != queue 
                && getQueue().size() == queue.size())
        {
            for(int index = 0; index < getQueue().size(); index++)
            {
                if(!(getQueue().get(index).getItemId().equalsIgnoreCase(queue.get(index).getItemId())))
                {
                    // Stops at the first differing id, with the result still false.
                    return toRet;
                }
            }
            
            toRet = true;
        }

        return toRet;
    }

    //===================================================================================================================================================

    protected PlayerError playQueueItem(final List<ItemId> queue,final int position,SpeakerEnums.ZoneLayout zone)
    {
        // A null queue falls through and returns NO_ERROR without loading anything.
        PlayerError toRet = PlayerError.NO_ERROR;

        try
        {
            if(null != queue)
            {
                // A position at or past the end is rejected with INVALID_URL. A negative position
                // reaches queue.get, whose exception is printed and rethrown below.
                if(position < queue.size())
                {
                    Integer currentPosition = 0;

                    String id = queue.get(position).getItemId();

                    DlnaLogger.log(TAG,LOG_PREFIX + "DLNA Nowplaying : Track Id = " + id );

                    /*
                     * checking whether the same track is being played
                     */
                    if(null != getCurrentItem() 
                            && getCurrentItem().getItemId().equals(id) 
                            && (PlayerManager.getInstance().isActive(zone) 
                            || PlayerManager.getInstance().isPrepared(zone)) 
                            && PlayerManager.getInstance().getMediaType(zone) == MusicService.DLNA_MEDIA 
                            && isSameQueue(queue))
                    {
                        // A request for the track that is already active or prepared as DLNA media
                        // on this zone, from an identical queue, keeps it playing instead of
                        // reloading it.
                        return toRet;
                    }

                    // Registered before loading, so a failure reported for this load reaches
                    // onError.
                    registerErrorListener(zone);
                    /*
                     * got the Track Details
                     */
                    ItemId tracksDetailsClass = queue.get(position);

                    if(null == tracksDetailsClass)
                    {
                        DlnaLogger.log(TAG,LOG_PREFIX + "DLNA Nowplaying : getTracksDetails returned NULL ");
                        // A null entry in the queue is reported as INVALID_URL.
                        toRet = PlayerError.INVALID_URL;
                    }
                    else
                    {
                        String coverUrl = null;
                        
                        // Album art is optional: any exception from its getter leaves the cover
                        // URL null and the load goes on.
                        try
                        {
                            coverUrl = tracksDetailsClass.getAlbumArtUri();
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }

                        DlnaLogger.log(TAG,LOG_PREFIX + "DLNA Nowplaying after getTracksDetails : Track Id = " + tracksDetailsClass.getItemId() + " Url = " + tracksDetailsClass.getStreamUrl() + " and ArtistName = " + tracksDetailsClass.getArtist() + "Album Name = " + tracksDetailsClass.getAlbum() + " CoverUrl = " + coverUrl);

                        String titleName = tracksDetailsClass.getTitleName();
                        String albumName = tracksDetailsClass.getAlbum();
                        String artistName = tracksDetailsClass.getArtist();

                        // A null stream URL makes loadTrack return INVALID_URL without calling
                        // PlayerManager.
                        toRet = loadTrack(tracksDetailsClass.getStreamUrl(), titleName, artistName, albumName, coverUrl, MusicService.DLNA_MEDIA,zone);

                        if(PlayerError.NO_ERROR == toRet)
                        {
                            // On success the stored state moves to the new track: index, queue,
                            // current item, and the current server.
                            currentItem = tracksDetailsClass;
                            currentPosition = position;

                            DlnaLogger.log(TAG,LOG_PREFIX + "  DLNA Nowplaying :  POSITION set to = " + position);

                            resetFailures();
                            setQueueIndex(currentPosition);
                            // Passing false stores this list as the queue and sends the
                            // now_playing_queue_tracks_loaded broadcast.
                            updateQueue(queue, false);
                            setCurrentItem(tracksDetailsClass);
                            // The current server is copied from the default server at play time,
                            // so it is null until setDefaultServer has run.
                            setCurrentServer(getDefaultServer());
                        }
                        else
                        {
                            DlnaLogger.log(TAG,LOG_PREFIX + "  DLNA Nowplaying :  CHECKTYPE ERROR  = " + toRet);
                        }
                    }
                }
                else
                {
                    DlnaLogger.log(TAG,LOG_PREFIX + "DLNA Nowplaying : invalid Position provided ");
                    toRet = PlayerError.INVALID_URL;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Exceptions are printed and then rethrown to the caller; they are not turned into a
            // PlayerError.
            throw e;
        }

        return toRet;
    }
    
    //===================================================================================================================================================

    PlayerError loadTrack(final String streamUrl,final String title,final String artistName,final String albumName,final String albumUrl,final MusicService musicService,final SpeakerEnums.ZoneLayout zone)
    {
        PlayerError toRet;

        // Returns INVALID_URL for a null URL; otherwise returns PlayerManager's result and resets
        // the failure count on success. Unlike loadDlnaTrack, it does not register the error
        // listener itself.
        if (streamUrl == null)
        {
            toRet = PlayerError.INVALID_URL;
        }
        else
        {
            toRet = PlayerManager.getInstance().loadTrack(streamUrl, title,artistName, albumName, albumUrl, musicService, zone);

            if (PlayerError.NO_ERROR == toRet)
            {
                resetFailures();
                toRet = PlayerError.NO_ERROR;
            }
        }

        return toRet;
    }

    //===================================================================================================================================================

    /**
     * Loads the track on the zone as DLNA media.
     *
     * @return true on success.
     */
    boolean loadDlnaTrack(String url, String title, String artist, String album, String coverUrl,SpeakerEnums.ZoneLayout zone)
    {
        // Registers this instance for the zone's errors before each load, so each track started by
        // next, previous or repeat reports its failures to onError.
        registerErrorListener(zone);

        boolean toRet = false;

        // Only NO_ERROR counts as success. Any other PlayerError gives false and leaves it to the
        // caller to raise failureCount.
        if (PlayerManager.getInstance().loadTrack(url, title, artist, album,coverUrl, MusicService.DLNA_MEDIA, zone) == PlayerError.NO_ERROR)
        {
            resetFailures();
            toRet = true;
        }

        return toRet;
    }
    //===================================================================================================================================================

    protected PlayerError playQueue(SpeakerEnums.ZoneLayout zone)
    {
        // Works on a new list. On success, playQueueItem stores this copy as the queue.
        ArrayList<ItemId> playQueue = new ArrayList<ItemId>();

        if (getQueue() != null && getQueue().size() > 0)
        {
            playQueue.addAll(getQueue());
        }
        else
        {
            // When the queue is null or empty, a one-item queue is built from the seed item, if any, that
            // playNextTrack saved when it ran off the end.
            if (getSeedItem() != null)
            {
                playQueue.add(getSeedItem());
            }
        }

        // Always starts at position 0. With neither a queue nor a seed item the list is empty and
        // playQueueItem returns INVALID_URL.
        return playQueueItem(playQueue,0,zone);
    }
    
    //===================================================================================================================================================

    protected boolean startMedia(MusicService mediaType, SpeakerEnums.ZoneLayout zone, boolean startTrackBefore15Sec)
    {
        boolean toRet = false;

        // Only DLNA media is handled; other media types, or a null queue, give false.
        if(mediaType == MusicService.DLNA_MEDIA)
        {
            if (queue != null)
            {
                // With the flag set, the index is reset to 0 and playNextTrack picks the next
                // track from there under the current shuffle and repeat modes. Otherwise
                // playPrevious(false) reloads the track at the current index.
                if (startTrackBefore15Sec)
                {
                    setQueueIndex(0);
                    toRet = playNextTrack(zone);

                }
                else
                {
                    toRet = playPrevious(false, zone);
                }
            }
        }

        return toRet;
    }

    //===================================================================================================================================================

    /**
     * This method will return the next index from the shuffle queue while
     * updating the shuffle position
     */
    private int nextShuffleIndex()
    {
        int toReturn;

        // The position moves forward before the lookup, since slot 0 holds the track that was
        // current when the order was built.
        int position = ++shufflePosition;

        if (shuffleOrder == null)
        {
            buildShuffleOrder();
        }

        // Positions past the end are clamped to the last slot, so calls at the end keep returning
        // the last entry; for example, with 4 slots, position 6 reads slot 3.
        int localIndex = (position >= shuffleOrder.size()) ? shuffleOrder.size() - 1 : position;

        toReturn = shuffleOrder.get(localIndex);

        return toReturn;
    }

    //===================================================================================================================================================

    /**
     * This method will get get the previous track index from the shuffle
     * queue and update the shuffle position
     *
     * @return The index of the element that is in the shuffle queue
     */
    private int previousShuffleIndex()
    {
        int toReturn;

        // Built on demand, which also resets shufflePosition to 0 before the wrap check below.
        if (shuffleOrder == null)
        {
            buildShuffleOrder();
        }

        // if it is the first track that is being played then we wrap back around to the end of the list
        if (getShufflePosition() == 0)
        {
            // Wraps from slot 0 to one past the end, so the decrement below lands on the last
            // slot.
            shufflePosition = shuffleOrder.size();
        }

        --shufflePosition;

        // Like nextShuffleIndex, this builds shuffleOrder on demand. For an order of 5 at
        // position 0, the position becomes 5 and then 4, the last slot.
        toReturn = shuffleOrder.get(shufflePosition);

        return toReturn;
    }

    //===================================================================================================================================================

    private int getShufflePosition()
    {
        return shufflePosition;
    }

    //===================================================================================================================================================

    private boolean hasNextTrack()
    {
        // There is always a next track when shuffle is on or repeat-all is set, whatever the
        // position. Otherwise there is one only while an item follows the current index; for
        // example, index 2 of 3 items gives false.
        return isActive() || getRepeatMode() == RepeatMode.REPEAT_ALL || (queue != null && getQueueIndex() + 1 < queue.size());
    }

    //===================================================================================================================================================

    synchronized void setPlaybackListener(PlaybackListener listener)
    {
        // Synchronized with notifyError, which copies the field under the same lock.
        playbackListener = listener;
    }

    //===================================================================================================================================================

    synchronized void clearPlaybackListener()
    {
        playbackListener = null;
    }

    //===================================================================================================================================================

    boolean playNextTrack(SpeakerEnums.ZoneLayout zone)
    {
        boolean toRet;

        // Shuffle takes precedence over every repeat mode.
        if (isActive())
        {
            // in case a new item was added to the shuffle queue we need to load it in
            if (getShufflePosition() + 1 >= queue.size())
            {
                // Once the shuffle position reaches the last queue slot, the order is rebuilt.
                // This picks up tracks appended since and puts the current index back at slot 0,
                // so the next slot holds a freshly shuffled track.
                buildShuffleOrder();
            }

            int index = nextShuffleIndex();

            // When the index read is greater than queue.size(), the current item becomes the seed
            // item and false is returned without loading.
            if (index  > queue.size())
            {
                setSeedItem(getCurrentItem());
                toRet = false;
            }
            else
            {
                setQueueIndex(index);

                String artKey = getItemAt(index).getAlbumArtUri();
                String artist = getItemAt(index).getArtist();
                String album = getItemAt(index).getAlbum();

                if (loadDlnaTrack(getItemAt(index).getStreamUrl(), getItemAt(index).getTitleName(), artist, album, artKey, zone))
                {
                    setCurrentItem(getItemAt(index));
                    toRet = true;
                }
                else
                {
                    // Each failure counts toward the limit of 10. The recursive call advances the
                    // shuffle position again, so the failing track is passed over.
                    incrementFailures();

                    if (shouldRetry(zone))
                    {
                        toRet = playNextTrack(zone);
                    }
                    else
                    {
                        // After too many failures the current item is cleared; shouldRetry has
                        // already sent the stop code and cleared the zone.
                        currentItem = null;
                        toRet = false;
                    }
                }
            }
        }
        else if (getQueueIndex() + 1 >= queue.size() && getRepeatMode() == RepeatMode.REPEAT_ALL)
        {
            // With repeat-all at the last index, playback wraps to the first item; for example,
            // index 4 of a 5-item queue goes to 0.
            setCurrentItem(getItemAt(0));
            setQueueIndex(0);

            String artKey = getItemAt(0).getAlbumArtUri();
            String artist = getItemAt(0).getArtist();
            String album = getItemAt(0).getAlbum();

            if (loadDlnaTrack(getItemAt(0).getStreamUrl(), getItemAt(0).getTitleName(), artist, album, artKey, zone))
            {
                setCurrentItem(getItemAt(0));
                toRet = true;
            }
            else
            {
                incrementFailures();

                if (shouldRetry(zone))
                {
                    // The retry starts from the index 0 stored above, so with more than one item
                    // it moves on to index 1.
                    toRet = playNextTrack(zone);
                }
                else
                {
                    currentItem = null;
                    toRet = false;
                }
            }
        }
        else if (getRepeatMode() == RepeatMode.REPEAT_ONE)
        {
            // Repeat-one reloads the track at the current index.
            setCurrentItem(getItemAt(getQueueIndex()));
            setQueueIndex(getQueueIndex());

            String artKey = getItemAt(getQueueIndex()).getAlbumArtUri();
            String artist = getItemAt(getQueueIndex()).getArtist();
            String album = getItemAt(getQueueIndex()).getAlbum();

            if (loadDlnaTrack(getItemAt(getQueueIndex()).getStreamUrl(), getItemAt(getQueueIndex()).getTitleName(), artist, album, artKey, zone))
            {
                setCurrentItem(getItemAt(getQueueIndex()));
                toRet = true;
            }
            else
            {
                // Repeat is switched off (and PlayerManager told) before retrying, so the
                // recursive call takes the sequential branch and moves past the failing track
                // instead of reloading it.
                setRepeatMode(RepeatMode.REPEAT_OFF);
                incrementFailures();

                if (shouldRetry(zone))
                {
                    toRet = playNextTrack(zone);
                }
                else
                {
                    currentItem = null;
                    toRet = false;
                }
            }
        }
        else
        {
            // Sequential step to the following index.
            int indexToPlayFromQueue = getQueueIndex() + 1;

            if(indexToPlayFromQueue >= getQueue().size())
            {
                // At the end no load is attempted. The current item is kept as the seed so
                // playQueue can start from it when the queue is null or empty.
                setSeedItem(getCurrentItem());
                toRet = false;
            }
            else
            {
                // Stored before the load, so a failed attempt still advances the index and the
                // retry tries the item after it; for example, failing at 3 leads to 4.
                setQueueIndex(indexToPlayFromQueue);

                String artKey = getItemAt(indexToPlayFromQueue).getAlbumArtUri();
                String artist = getItemAt(indexToPlayFromQueue).getArtist();
                String album = getItemAt(indexToPlayFromQueue).getAlbum();

                if (loadDlnaTrack(getItemAt(indexToPlayFromQueue).getStreamUrl(), getItemAt(indexToPlayFromQueue).getTitleName(), artist, album, artKey, zone))
                {
                    setCurrentItem(getItemAt(indexToPlayFromQueue));
                    toRet = true;
                }
                else
                {
                    incrementFailures();

                    if (shouldRetry(zone))
                    {
                        toRet = playNextTrack(zone);
                    }
                    else
                    {
                        currentItem = null;
                        toRet = false;
                    }
                }
            }
        }

        return toRet;
    }

    //===================================================================================================================================================

    boolean playPrevious(boolean wrapped, SpeakerEnums.ZoneLayout zone)
    {
        boolean toRet;

        if (isActive())
        {
            // In shuffle mode, previous walks shuffleOrder backwards and wraps from slot 0 to the
            // last slot.
            int index = previousShuffleIndex();

            if (index < 0)
            {
                index = queue.size() - 1;
            }

            setQueueIndex(index);

            String artKey = getItemAt(index).getAlbumArtUri();
            String artist = getItemAt(index).getArtist();
            String album = getItemAt(index).getAlbum();

            if (loadDlnaTrack(getItemAt(index).getStreamUrl(), getItemAt(index).getTitleName(), artist, album, artKey, zone))
            {
                setCurrentItem(getItemAt(index));
                toRet = true;
            }
            else
            {
                incrementFailures();

                // A failed load in shuffle mode retries forward through playNextTrack, not
                // backward.
                toRet = shouldRetry(zone) ? playNextTrack(zone) : false;
            }
        }
        else
        {
            int index;

            // Outside shuffle, wrapped false reloads the current index, which restarts the current
            // track. Wrapped true steps back one, with 0 going to the last index.
            index = getQueueIndex();

            if (wrapped)
            {
                index--;

                if (index < 0)
                {
                    index = getQueue().size() - 1;
                }
            }

            setQueueIndex(index);

            String artKey = getItemAt(index).getAlbumArtUri();
            String artist = getItemAt(index).getArtist();
            String album = getItemAt(index).getAlbum();

            if (loadDlnaTrack(getItemAt(index).getStreamUrl(), getItemAt(index).getTitleName(), artist, album, artKey, zone))
            {
                setCurrentItem(getItemAt(index));
                toRet = true;
            }
            else
            {
                incrementFailures();

                // Retries pass wrapped true, so each failure moves one more item back; for
                // example, failing at 0 of 5 items retries at 4.
                toRet = shouldRetry(zone) ? playPrevious(true, zone) : false;
            }
        }

        return toRet;
    }

    //===================================================================================================================================================

    List<ItemId> getQueue()
    {
        return queue;
    }

    //===================================================================================================================================================

    synchronized void updateQueue(final List<ItemId> queue,final boolean nowPlayItemSet)
    {
        // True runs resetQueueState and stores the list without a broadcast. False stores the list
        // and, when a context exists, sends a local broadcast that the now-playing queue was
        // loaded.
        if (nowPlayItemSet)
        {
            resetQueueState();

            this.queue = queue;
        }
        else
        {
            this.queue = queue;

            if(null != context)
            {
                Intent loadedIntent = new Intent("com.solrovia.playfi.sdk.dlna.now_playing_queue_tracks_loaded");
                // LocalBroadcastManager delivers only to receivers inside this app's process.
                LocalBroadcastManager.getInstance(context).sendBroadcast(loadedIntent);
            }

        }
    }

    //===================================================================================================================================================

    protected void appendToQueue(List<ItemId> tracks)
    {
        // A null queue starts as an empty list, so appending works before any queue was set.
        if (getQueue() == null)
        {
            queue = new ArrayList<ItemId>();
        }

        if (tracks != null)
        {
            // Appends to a copy, so the list object stored earlier is not changed in place. The
            // copy becomes the queue and the loaded broadcast is sent.
            List<ItemId> queueToUpdate = new ArrayList<ItemId>(getQueue());
            queueToUpdate.addAll(tracks);
            updateQueue(queueToUpdate, false);

            // if we are in shuffle mode then we need to build a new shuffle order incorporating the new tracks
            if (isActive())
            {
                // Rebuilding resets the shuffle position to 0 with the current index first, so
                // tracks already played in this shuffle can come up again.
                buildShuffleOrder();
            }
        }
    }

    //===================================================================================================================================================

    protected void releaseCaches()
    {
        try
        {
            // Without an order, nextShuffleIndex or previousShuffleIndex build a new one. A null
            // repeat mode reads as REPEAT_OFF through getRepeatMode, and PlayerManager is not told
            // of this change.
            shuffleOrder = null;
            repeatMode = null;
        }
        catch(Exception e)
        {
        }

        // System.gc only requests a collection; the VM may ignore it.
        System.gc();
    }

    //===================================================================================================================================================

    private void resetQueueState()
    {
    }

    //===================================================================================================================================================

    ItemId getCurrentItem()
    {
        return currentItem;
    }

    //===================================================================================================================================================

    void setCurrentItem(final ItemId item)
    {
        this.currentItem = item;
    }

    //===================================================================================================================================================

    void setSeedItem(final ItemId item)
    {
        this.seedItem = item;
    }

    //===================================================================================================================================================

    ItemId getSeedItem()
    {
        return seedItem;
    }

    //===================================================================================================================================================

    int getQueueIndex()
    {
        return queueIndex;
    }

    //===================================================================================================================================================

    void setQueueIndex(int index)
    {
        this.queueIndex = index;
    }

    //===================================================================================================================================================

    MediaServer getCurrentServer()
    {
        return currentServer;
    }

    //===================================================================================================================================================

    void setCurrentServer(final MediaServer server)
    {
        currentServer = server;
    }

    //===================================================================================================================================================

    MediaServer getDefaultServer()
    {
        return this.defaultServer;
    }

    //===================================================================================================================================================

    void setDefaultServer(final MediaServer server)
    {
        // The server is stored before talking to the native layer, so getDefaultServer returns it
        // even if setMediaServer then throws DlnaException.
        this.defaultServer = server;

        try
        {
            String uri = "";
            String uri1 = "";
            String uri2 = "";
            String name = "";
            String udn = "";
            String sid = "";
            String type = "";
            String serviceType = "";

            // Needs a non-null server with a non-null URL array, since only DlnaException is
            // caught here.
            String[] deviceUrls = server.getDeviceUrl();

            // Passes at most three device URLs, and null entries become empty strings; for
            // example, a two-element array fills uri and uri1 and leaves uri2 empty.
            if (deviceUrls.length > 2)
            {
                uri = deviceUrls[0] != null ? deviceUrls[0] : "";
                uri1 = deviceUrls[1] != null ? deviceUrls[1] : "";
                uri2 = deviceUrls[2] != null ? deviceUrls[2] : "";
            }
            else if (deviceUrls.length > 1)
            {
                uri = deviceUrls[0] != null ? deviceUrls[0] : "";
                uri1 = deviceUrls[1] != null ? deviceUrls[1] : "";
            }
            else if (deviceUrls.length == 1)
            {
                uri = deviceUrls[0] != null ? deviceUrls[0] : "";
            }

            // Null attributes are sent to native code as empty strings.
            name       = (server.getDeviceName() != null ? server.getDeviceName() : "");
            udn        = (server.getDeviceUdn() != null ? server.getDeviceUdn() : "");
            sid        = (server.getDeviceSid() != null ? server.getDeviceSid() : "");
            type       = (server.getDeviceType() != null ? server.getDeviceType() : "");
            serviceType = (server.getContentServiceType() != null ? server.getContentServiceType() : "");

            // Also passes the socket family, port and address held by the server object.
            nativeBridge.setMediaServer(name, udn, sid, type, uri, uri1, uri2, serviceType, server.getSinFamily(), server.getSinPort(), server.getSAddress());
        }
        catch (DlnaException e1)
        {
            e1.printStackTrace();
        }
    }

    //===================================================================================================================================================

    BrowseContentSuperSet browseContent(String containerId, int startIndex, int endIndex)
    {
        // Returns null before initialize and after cleanupSdk.
        if (context == null)
        {
            return null;
        }
        else
        {
            // When restartServer is true, the browse is sent again with the same container and
            // start index, possibly with a smaller endIndex.
            boolean restartServer = false;

            BrowseContentSuperSet browseContentSuperSet = null;

            int socketTries = 0;
            int reqItr      = 0;

            /*
             * loop till data is received for the mentioned start index and end index
             */
            do
            {

                try
                {
                    browseContentSuperSet = nativeBridge.browse(containerId, startIndex, endIndex);
                }
                catch(DlnaException e)
                {
                    // DlnaException from the bridge passes to the caller and ends the loop.
                    throw e;
                }

                // Cleared on each pass, so the loop ends unless an error below asks for another
                // request. A null result, or one without an error, is returned as it is.
                restartServer = false;

                if (browseContentSuperSet != null && browseContentSuperSet.getResponseError() != null)
                {
                    // A socket connect error is retried up to 3 times, sleeping 3 seconds before
                    // each retry; the fourth such error is returned to the caller. An interrupt
                    // only cuts the wait short, and the retry still happens.
                    if ((browseContentSuperSet.getResponseError() == BrowseResult.UPNP_SOCKET_CONNECT) && (socketTries < 3))
                    {
                        restartServer = true;
                        socketTries++;
                        try
                        {
                            Thread.sleep(3000);
                        }
                        catch (InterruptedException e)
                        {
                            
                        }
                    }
                    else if ((browseContentSuperSet.getResponseError() == BrowseResult.DATA_MORE_THAN_REQUESTED) && (endIndex > 1))
                    {
                        // When the server returns more than was asked, the requested count
                        // shrinks. It halves while above 5 (for example 40, 20, 10, 5), repeats 10
                        // times at 5, then drops by one per try (4, 3, 2, 1). At 1 the outer
                        // condition fails and the result is returned with its error.
                        if (endIndex > 5)
                        {
                            endIndex = endIndex / 2;
                            restartServer = true;
                        }
                        else if ((endIndex == 5) && (reqItr < 10))
                        {
                            reqItr ++;
                            restartServer = true;
                        }
                        else
                        {
                            endIndex--;
                            restartServer = true;
                        }
                    }
                }
            }while(restartServer);

            return browseContentSuperSet;
        }
    }

    //===================================================================================================================================================

    DlnaEvent.ServerState getState()
    {
        return serverState;
    }

    //===================================================================================================================================================

    void setState(DlnaEvent.ServerState state)
    {
        serverState = state;
    }

    //===================================================================================================================================================

    synchronized void setActive(boolean active)
    {
        // Turning shuffle on builds a new order around the current index and changes repeat-one
        // into repeat-all. Turning it off keeps the old order. PlayerManager is told the new
        // shuffle state either way.
        this.active = active;

        if (this.active)
        {
            buildShuffleOrder();

            if (getRepeatMode() == RepeatMode.REPEAT_ONE)
            {
                setRepeatMode(RepeatMode.REPEAT_ALL);
            }
        }

        PlayerManager.getInstance().setShuffleMode(MusicService.DLNA_MEDIA, this.active);
    }

    //===================================================================================================================================================

    private void buildShuffleOrder()
    {
        // Slot 0 will hold the current index, so the position starts there.
        shufflePosition = 0;

        if (shuffleOrder == null)
        {
            shuffleOrder = new ArrayList<>();
        }
        else
        {
            shuffleOrder.clear();
        }

        // Needs a non-null queue.
        int size = queue.size();
        int indexToPlay = getQueueIndex();

        // fill it with all of the indexes
        for (int i = 0; i < size; i++)
        {
            shuffleOrder.add(i);
        }

        // Each value still equals its index here, so remove(int) drops the current index's own
        // entry. An index at or past the size removes nothing, yet it is still put in slot 0
        // below.
        if (indexToPlay < shuffleOrder.size())
        {
            // remove the currently playing track
            shuffleOrder.remove(indexToPlay);
        }

        // mix up the indexes that are in the list
        long seed = System.nanoTime();
        Random random = new Random(seed);

        // Fisher-Yates shuffle over the remaining entries, seeded from System.nanoTime. For
        // example, a queue of 4 with current index 2 gives [0,1,3], which might become [3,0,1] and
        // then [2,3,0,1] after the insert.
        for (int i = shuffleOrder.size() - 1; i > 0; i--)
        {
            int j = random.nextInt(i + 1);

            Integer value = shuffleOrder.get(i);
            shuffleOrder.set(i, shuffleOrder.get(j));
            shuffleOrder.set(j, value);
        }

        // Add back in the track that is currently playing so it shows up when previous is pressed
        shuffleOrder.add(0, indexToPlay);
    }

    //===================================================================================================================================================

    boolean isActive()
    {
        return active;
    }

    //===================================================================================================================================================

    RepeatMode getRepeatMode()
    {
        // A null repeat mode, as left by releaseCaches or cleanupSdk, reads as REPEAT_OFF.
        return repeatMode != null ? repeatMode : RepeatMode.REPEAT_OFF;
    }

    //===================================================================================================================================================

    private synchronized void setRepeatMode(RepeatMode rm)
    {
        repeatMode = rm;

        // PlayerManager is told of each change, so its DLNA repeat state follows this one.
        PlayerManager.getInstance().setRepeatMode(MusicService.DLNA_MEDIA, repeatMode);
    }

    //===================================================================================================================================================

    synchronized void toggleRepeatMode()
    {
        // Cycles OFF to ALL to ONE and back to OFF. A null mode counts as OFF, so the next toggle
        // gives ALL.
        switch (getRepeatMode())
        {
            case REPEAT_OFF:
                setRepeatMode(RepeatMode.REPEAT_ALL);
                break;
            case REPEAT_ALL:
                setRepeatMode(RepeatMode.REPEAT_ONE);

                // Entering repeat-one switches shuffle off, mirroring setActive, which turns
                // repeat-one into repeat-all. Between these two methods shuffle and repeat-one are
                // never set together.
                if (isActive())
                {
                    setActive(false);
                }
                break;
            case REPEAT_ONE:
                setRepeatMode(RepeatMode.REPEAT_OFF);
                break;
        }
    }

    //===================================================================================================================================================

    void sendStopCommand(SpeakerEnums.ZoneLayout zone)
    {
        // Sends a numeric command code with no arguments to the zone; notifyError sends it before
        // informing the listener.
        PlayerManager.getInstance().invokeCommand(zone, 9932682, new Object[0]);
    }

    //===================================================================================================================================================

    void shutdownBridge()
    {
        // Guarded by the context because the bridge is only created once initialize has stored a
        // context.
        if(null != context)
        {
            nativeBridge.shutdown();
        }
    }

    //===================================================================================================================================================

    /*
     * call to release the caches set up by the SDK
     */
    void cleanupSdk()
    {
        try
        {
            DlnaLogger.log(TAG,LOG_PREFIX + " DLNA cleanupSDK() Called  ");

            // Cleanup caches

            resetQueueState();

            // Cleanup fields

            currentItem = null;
            // The queue, queue index and default server are kept; only the current item, shuffle
            // order and repeat mode are dropped here.
            shuffleOrder = null;

            repeatMode = null;

            // Cleanup receivers

            stopWifiConnectionMonitor();
            
            // The receiver is unregistered and the bridge shut down while the context is still
            // set, since both steps use or check it. Clearing the context last lets a later
            // initialize repeat the one-time setup. Any exception silently skips the remaining
            // steps.
            shutdownBridge();
            context = null;
        }
        catch (Exception e)
        {}

        System.gc();
    }

    //===================================================================================================================================================

    boolean isDiscoveryRunning()
    {
        // Needs the bridge created by initialize; before that nativeBridge is null.
        return nativeBridge.isDiscoveryRunning();
    }

    //===================================================================================================================================================

    boolean isContentModified()
    {
        return nativeBridge.isContentModified();
    }

    //===================================================================================================================================================

    protected ItemId[] getQueueArray()
    {
        // Returns a new array that is empty when the queue is null or empty, so callers never get
        // null.
        if (null != getQueue() && getQueue().size() > 0)
        {
            int size = getQueue().size();
            return getQueue().toArray(new ItemId[size]);
        }
        else
        {
            return new ItemId[0];
        }
    }

    //===================================================================================================================================================

    void initializeAsync()
    {
        // Restarts the native stack off the calling thread: shut it down, pick an address,
        // reinitialise, then search for servers again.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    shutdownBridge();

                    // Prefers the wifi address from updateIpAddress; without one it falls back to
                    // the controller's address, as initialize does.
                    if (null != addressOfThisDevice)
                    {
                        DlnaLogger.log(TAG,LOG_PREFIX + " DLNA mAddressOfThisDevice " + addressOfThisDevice.getHostAddress());
                        ipAddress = addressOfThisDevice.getHostAddress();
                    }
                    else
                    {
                        ipAddress = PlayFiController.getInstance().getIpAddress();
                    }

                    // Reuses the bridge created by initialize; if there is none, the resulting
                    // exception is caught and logged below.
                    if(nativeBridge.initialize(PlayFiDlnaSDKJNI.class.getClassLoader(),ipAddress) == false)
                    {
                        DlnaLogger.log(TAG,LOG_PREFIX + " DLNA failed in initialize() method of JNI ");
                    }
                    else
                    {
                        DlnaLogger.log(TAG,LOG_PREFIX + " DLNA initialize() JNI successfully ");

                        DlnaLogger.log(TAG,LOG_PREFIX + " DLNA about to call searchMediaServer() ");

                        if(nativeBridge.searchMediaServer() == false)
                        {
                            DlnaLogger.log(TAG, LOG_PREFIX + " DLNA failed in searchMediaServer() method of JNI ");
                        }
                        else
                        {
                            DlnaLogger.log(TAG, LOG_PREFIX + " DLNA searchMediaServer() JNI successfully  ");
                        }
                    }
                }
                catch(Exception e)
                {
                    // Every failure in the restart is only logged; nothing is reported to the
                    // caller.
                    DlnaLogger.log(TAG,LOG_PREFIX + " DLNA initializeAsync failed", e);
                }
            }
        });

        thread.start();
    }

    /**
     * Receives playback errors for the zones this instance registered with through
     * registerErrorListener.
     */
    @Override
    public void onError(final SpeakerEnums.ZoneLayout zone, final MusicService type, final MediaError error)
    {
        // An error becomes a skip to the next track when one exists, otherwise it is reported at
        // once.
        if (hasNextTrack())
        {
            // A single-thread scheduler delays the skip by one second. Calling shutdown right
            // after scheduling still lets the delayed task run, because by default delayed tasks
            // execute after shutdown; the thread then ends.
            ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
            scheduledThreadPoolExecutor.schedule(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!playNextTrack(zone))
                    {
                        // If the skip also fails, the original error is reported.
                        notifyError(zone, type, error);
                    }
                }
            }, 1, TimeUnit.SECONDS);
            scheduledThreadPoolExecutor.shutdown();
        }
        else
        {
            notifyError(zone, type, error);
        }
    }

    /**
     * Subscribes this instance to PlayerManager's callbacks for the zone, so that zone's errors
     * arrive in onError.
     */
    private void registerErrorListener(SpeakerEnums.ZoneLayout zone)
    {
        PlayerManager.getInstance().addCallback(this, zone);
    }

    //===================================================================================================================================================

    private synchronized void notifyError(final SpeakerEnums.ZoneLayout zone, final MusicService type, final MediaError error)
    {
        // The zone is stopped before the listener hears of the error.
        sendStopCommand(zone);

        // The listener is copied under the lock, so a clearPlaybackListener call afterwards cannot
        // null it before the posted task runs.
        final PlaybackListener listener = playbackListener;

        if (listener != null)
        {
            handler.post(new Runnable()
            {

                @Override
                public void run()
                {
                    // Runs on the main thread through the handler.
                    listener.onPlaybackRequested(zone, type, error);
                }
            });
        }
    }

    //===================================================================================================================================================
}

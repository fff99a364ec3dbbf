/*
 * Runs firmware updates of networked speakers from the app. It reads the bundled firmware versions
 * from the assets, decides which discovered devices need an update, serves the update archives
 * through the shared web server and runs one of three background threads that push each update and
 * poll the device until it completes, fails or times out. Until initialize has run with a context,
 * hasUpdateFiles is false, so every update list comes back empty. startUpdate first stops any
 * earlier run, then starts the paired thread if any device is in the paired range, and otherwise
 * the multi-remote thread; when the paired thread ends on its own, it starts the remote thread
 * itself if remote devices remain. The threads share the status maps, reboot responses and request
 * flag filled by the put and add methods, clear them through clearUpdateState as they move between
 * devices, and release the wake and Wi-Fi locks and remove the hosted files in every terminate and
 * in stopUpdate.
 */
package com.solrovia.playfi.sdk.update;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.Pair;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.solrovia.playfi.sdk.controller.ChannelSetting;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.RearInfo;
import com.solrovia.playfi.sdk.controller.SourceType;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.webserver.WebServerManager;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Singleton that drives the firmware updates of Play-Fi devices.
 */
class UpdateManager2 {

    /**
     * IDs are stored lower-cased. resolveProductId lower-cases every ID it returns, so an ID
     * matches this set whatever case the device reports it in.
     */
    private static final Set<String> supportedProductIds = new HashSet<>();
    /**
     * Maps a lower-cased alias product ID to the lower-cased ID whose MCU version pair, archive
     * and URL it shares; resolveProductId is the only reader, and an ID absent from this map
     * resolves to itself.
     */
    private static final Map<String, String> productAliases = new HashMap<>();
    static {
        // Each ID is stored lower-cased. loadPlayFiVersions upper-cases it again to open
        // mcu/<ID>.txt, while prepareUpdateFiles, startHostingUpdateFiles and
        // removeUpdateFilesFromSDCard use the lower-cased form in archive names, so the text files
        // are looked up under the upper-cased name and the archives under the lower-cased one.
        supportedProductIds.add("Helo1".toLowerCase());
        supportedProductIds.add("Onkyo1".toLowerCase());
        supportedProductIds.add("PioneerElite1".toLowerCase());

        // Aliases are keyed by their lower-cased form and map to values that are also in
        // supportedProductIds, so a resolved alias passes the contains checks in isMcuVersionNewer
        // and markMcuUpdateComplete.
        productAliases.put("Helo1_AVS".toLowerCase(), "Helo1".toLowerCase());
        productAliases.put("Onkyo1_AVS".toLowerCase(), "Onkyo1".toLowerCase());
        productAliases.put("PioneerElite1_AVS".toLowerCase(), "PioneerElite1".toLowerCase());
    }

    /**
     * Chooses which devices createListOfDevicesToUpdate admits: PAIRED and REMOTE split older
     * devices by installed version range, and ALL admits every device older than the bundled
     * version; REMOTE and ALL also admit devices whose only need is an MCU update.
     */
    private enum DeviceSelection {
        PAIRED,
        REMOTE,
        ALL
    }

    /**
     * Kinds of updater thread; the fixed updaterThreadType field is compared against these values
     * in startUpdate, getCurrentUpdateList and at the end of PairedUpdateThread to decide which
     * remote thread to start or read.
     */
    private enum UpdaterThreadType {
        DEVICE_UPDATER_THREAD,
        DEVICE_UPDATER_THREAD2,
        MULTI_REMOTE_DEVICE_UPDATER_THREAD
    }

    private final String logTag = "sdk - update";
    private final String logPrefix = "PlayFiUpdateSingleton - ";

    /**
     * Being final, this value makes startUpdate and PairedUpdateThread start
     * MultiRemoteUpdateThread for remote devices, and makes getCurrentUpdateList read that
     * thread's device list.
     */
    private final UpdaterThreadType updaterThreadType = UpdaterThreadType.MULTI_REMOTE_DEVICE_UPDATER_THREAD;

    /**
     * Set only by initialize; the notification, asset, resource, storage and system-service code
     * all read through it.
     */
    private Context context;

    private String packageName;
    /**
     * When null, the updater threads neither start nor stop UpdateNotificationService;
     * getNotification also uses it as the activity its intent launches.
     */
    private Class<?> mainActivityClass;

    /**
     * Layout used by getNotification while the controller is not playing; playFiLayoutId is used
     * instead while isPlaying returns true.
     */
    private int defaultLayoutId;
    private int playFiLayoutId;
    private int notificationTextRes;
    private int textViewId;
    /**
     * Title and text given to the sample notification in extractTextColor; findTextColor looks for
     * the TextView showing notificationText, ignoring case, to learn the system's default
     * notification text colour.
     */
    private final String notificationTitle = "TITLE";
    private final String notificationText = "TEXT";
    /**
     * Stays null until findTextColor finds a matching TextView; extractTextColor skips the lookup
     * once it holds a value, so a found colour is kept for the life of the singleton.
     */
    private Integer textColor = null;

    private int smallIconId;

    /**
     * Partial CPU wake lock and Wi-Fi lock held while an updater thread runs; acquireLocks creates
     * them on demand and releaseLocks drops the references after releasing them.
     */
    private PowerManager.WakeLock cpuWakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * True when the update archive is in the assets or the app declares an expansion file;
     * together with a known currentPlayFiVersion it gates every update check and every device
     * list.
     */
    private boolean updateFilesExist;
    /**
     * Value of the last line of PLAYFI_VERSION.txt, or -1 when the asset is unreadable or that
     * line does not parse as an int; 0 before initialize has run. Every device version is compared
     * against it and devices are updated to it.
     */
    private int currentPlayFiVersion;
    /**
     * Parsed the same way from RECOVERY_PLAYFI_VERSION.txt; sent with recovery requests and
     * formatted into the recovery command by sendUpdateMessage.
     */
    private int recoveryPlayFiVersion;
    /**
     * Built by the first getNotification call and returned unchanged afterwards, so the layout
     * chosen from isPlaying at that moment is kept.
     */
    private Notification cachedNotification;

    /**
     * Assigned by loadPlayFiVersions from the controller's IP address, port 8080 and the archive
     * path; the request methods of this class build their addresses from WebServerManager's host
     * address.
     */
    private String updateUrl;

    /**
     * Set by requestUpdate and cleared by consumeUpdateRequest, so checkProgressUpdate reads
     * updateStatuses only after a new status was announced.
     */
    private boolean updateRequested;
    /**
     * Latest status text per device ID, written through putUpdateStatus and read by
     * checkProgressUpdate with the device's first ID; a new status for the same ID replaces the
     * old one.
     */
    private final HashMap<String, String> updateStatuses;
    /**
     * Latest recovery result per device ID, read in the paired thread's progress state while a
     * recovery update runs.
     */
    private final HashMap<String, String> recoveryStatuses;
    /**
     * IDs of devices that reported a reboot; duplicates are kept, and hasRebootResponse only tests
     * whether the current device's first ID is present.
     */
    private final ArrayList<String> rebootResponses;

    /**
     * Only stored and logged by its setter; isUpdateServerRunning returns it.
     */
    private boolean updateServerRunning = false;

    /**
     * Bundled MCU version per lower-cased product ID as (major, minor), read from the first two
     * lines of mcu/<ID>.txt; a missing line leaves -1 in its slot and an unreadable file leaves no
     * entry.
     */
    private final Map<String, Pair<Integer, Integer>> mcuVersions = new HashMap<>();

    private PlayFiController controller = null;

    /**
     * At most one of these is started by startUpdate; the paired thread may start a remote one
     * when it ends, and stopUpdate terminates and clears all three.
     */
    private RemoteUpdateThread remoteUpdateThread;
    private PairedUpdateThread pairedUpdateThread;
    private MultiRemoteUpdateThread multiRemoteUpdateThread;

    /**
     * currentUpdateList is rebuilt by getCurrentUpdateList; pairedUpdateList and remoteUpdateList
     * start as the lists startUpdate builds and are replaced by the paired and multi-remote
     * threads' own lists when those threads finish.
     */
    private List<UpdateState> currentUpdateList;
    private List<UpdateState> pairedUpdateList;
    private List<UpdateState> remoteUpdateList;

    /**
     * This method returns the instance of the UpdateManager2 object
     * @return UpdateManager2 object
     */
    public static UpdateManager2 getInstance() {
        // The holder class is initialised on first access and the JVM runs that initialisation
        // once, so every caller gets the same instance without explicit locking.
        return InstanceHolder.instance;
    }

    /**
     * Runs once through InstanceHolder; it takes the controller singleton at that moment and
     * starts with no threads and empty shared collections.
     */
    private UpdateManager2() {
        UpdateLog.debug(logTag, logPrefix + "PlayFiUpdateSingleton() object JUST created... should only ever see this once!!!");

        controller = PlayFiController.getInstance();

        remoteUpdateThread = null;
        pairedUpdateThread = null;
        multiRemoteUpdateThread = null;

        updateStatuses = new HashMap<>();
        recoveryStatuses = new HashMap<>();
        rebootResponses = new ArrayList<>();
    }

    /**
     * This method returns the notification layout ID used while the controller reports PlayFi as active
     * @return Integer layout ID
     */
    private int getPlayFiLayoutId() {
        return playFiLayoutId;
    }

    /**
     * This method returns the default notification layout ID
     * @return Integer layout ID
     */
    private int getDefaultLayoutId() {
        return defaultLayoutId;
    }

    /**
     * This method returns the string resource ID of the notification text
     * @return Integer resource ID
     */
    private int getNotificationTextRes() {
        return notificationTextRes;
    }

    /**
     * This method returns the view ID of the text view
     * @return Integer text view ID
     */
    private int getTextViewId() {
        return textViewId;
    }

    /**
     * This method returns the package name used to look up the notification resources
     * @return String package name
     */
    private String getPackageName() {
        return packageName;
    }

    /**
     * This method returns the resource ID of the small icon used for the notification
     * @return Integer small icon ID
     */
    private int getSmallIconId() {
        return smallIconId;
    }

    /**
     * This method enables you to customize the notification layout.
     * @param packageName The package name of the layout resources
     * @param defaultLayoutId Layout resource ID used by default
     * @param playFiLayoutId Layout resource ID used while PlayFi is active
     * @param textViewId Text view resource ID
     * @param notificationTextRes String resource ID
     * @param smallIconId Icon resource ID
     * @param mainActivityClazz Main activity's Java Class
     */
    void setNotificationConfig(String packageName, int defaultLayoutId, int playFiLayoutId, int textViewId, int notificationTextRes, int smallIconId, Class<?> mainActivityClazz) {
        this.packageName = packageName;
        mainActivityClass = mainActivityClazz;
        this.defaultLayoutId = defaultLayoutId;
        this.playFiLayoutId = playFiLayoutId;
        this.notificationTextRes = notificationTextRes;
        this.textViewId = textViewId;
        this.smallIconId = smallIconId;
        // extractTextColor reads through context, so this method should follow initialize for the
        // colour to be found.
        extractTextColor();
    }

    /**
     * This method initializes the UpdateManager2 instance
     * @param context Application context
     */
    void initialize(Context context) {
        // Must run before the version checks, list building and file hosting: both loaders need
        // the context, and without it currentPlayFiVersion stays -1 and updateFilesExist false.
        this.context = context;

        loadPlayFiVersions();
        verifyUpdateFilesExist();
    }

    /**
     * This method reads the default notification text color
     */
    private void extractTextColor() {
        // The lookup only runs while no colour is known, so later calls do nothing once a colour
        // was found.
        if (textColor == null) {
            try {
                // A notification built with only a title and text uses the system's standard
                // template, whose text colour is copied for the custom layout.
                Notification notification = new NotificationCompat.Builder(context)
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationText)
                        .build();
                LinearLayout group = new LinearLayout(context);
                // Applying the RemoteViews to a temporary LinearLayout produces real views whose
                // TextViews can be searched; the parent is emptied once the search is done.
                ViewGroup localView = (ViewGroup) notification.contentView.apply(context, group);
                findTextColor(localView);
                group.removeAllViews();
            } catch (Exception e) {
                // Any failure leaves textColor null, so the next setNotificationConfig call tries
                // again.
                UpdateLog.info(logTag, logPrefix + "exception in extractColors()", e);
            }
        }
    }

    /**
     * This method parses through the view and finds the text's color
     * @param viewGroup View containing the color
     */
    private void findTextColor(ViewGroup viewGroup) {
        // Depth-first search that first checks every direct child, collecting them, and then
        // recurses into child groups; each match overwrites textColor, so the last matching
        // TextView visited supplies the colour.
        int count = viewGroup.getChildCount();
        List<View> substitutionList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            substitutionList.add(viewGroup.getChildAt(i));
            if (viewGroup.getChildAt(i) instanceof TextView) {
                TextView tv = (TextView) viewGroup.getChildAt(i);
                // Only the view showing notificationText matches, ignoring case; the title view
                // shows notificationTitle and is passed over.
                if (notificationText.equalsIgnoreCase(tv.getText().toString())) {
                    textColor = tv.getTextColors().getDefaultColor();

                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                }
            }
        }
        // Recursion runs after this level's children were checked, so a match nested deeper is
        // visited later and overrides one found at this level.
        for (View view : substitutionList) {
            if (view instanceof ViewGroup) {
                findTextColor((ViewGroup) view);
            }
        }
    }

    /**
     * This method builds the notification.
     * @return notification Notification object
     */
    Notification getNotification() {
        // Returns the first notification built; its layout, text and intent are not rebuilt on
        // later calls.
        if (cachedNotification != null) {
            return cachedNotification;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());

        Intent notificationIntent;
        // An ongoing notification cannot be dismissed by the user; setWhen stamps it with the
        // build time.
        builder.setOngoing(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(getSmallIconId());
        // Visibility is only set on API 21 and above; public shows the full content on a locked
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        // Builds a launcher-style intent for the configured main activity; NEW_TASK is needed to
        // start an activity from a non-activity context.
        notificationIntent = new Intent(context, mainActivityClass);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0; FLAG_IMMUTABLE keeps the component that fires the pending intent from
        // changing it.
        PendingIntent pi = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        RemoteViews remoteView;
        // The layout is picked from the controller's playing state at the time of the first build
        // only.
        if (PlayFiController.getInstance().isPlaying()) {
            remoteView = new RemoteViews(context.getPackageName(), getPlayFiLayoutId());
        } else {
            remoteView = new RemoteViews(context.getPackageName(), getDefaultLayoutId());
        }

        String string = context.getResources().getString(getNotificationTextRes());

        // The configured text view gets the string resource and the colour found by findTextColor,
        // so the custom layout matches the system's notification text colour.
        remoteView.setTextViewText(getTextViewId(), string);
        remoteView.setTextColor(getTextViewId(), textColor);
        Resources res = context.getResources();
        // The image view and the launcher drawable are found by name in the configured package;
        // getIdentifier returns 0 for a name it cannot find there.
        int id = res.getIdentifier("launcherImageView", "id", getPackageName());
        int id2 = res.getIdentifier("ic_launcher", "drawable", getPackageName());
        remoteView.setImageViewResource(id, id2);
        // contentView and contentIntent are assigned on the built Notification, so the custom
        // layout replaces the builder's template.
        cachedNotification = builder.build();
        cachedNotification.contentView = remoteView;
        cachedNotification.contentIntent = pi;
        return cachedNotification;
    }

    /**
     * This method loads the Play-Fi versions shipped in the assets
     */
    private synchronized void loadPlayFiVersions() {
        // -1 marks an unknown version; the checks that need a version test for it, and it is what
        // remains if the context is null or an asset cannot be read.
        currentPlayFiVersion = -1;
        recoveryPlayFiVersion = -1;
        if (null != context) {

            AssetManager assetManager = context.getAssets();

            // get Device Play-Fi version
            try {
                // Every line is parsed and overwrites the result, so the last line decides: a file
                // holding only 130156 gives 130156, while a trailing empty line gives -1.
                InputStream inputStream = assetManager.open("PLAYFI_VERSION.txt");
                BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line = r.readLine();
                while (line != null) {
                    UpdateLog.warn(logTag, logPrefix + "setCurrentPlayFiVersion - line: " + line);
                    currentPlayFiVersion = parseVersion(line);
                    line = r.readLine();
                }
                r.close();
                inputStream.close();
            } catch (IOException e) {
                UpdateLog.error(logTag, "setCurrentPlayFiVersion - IOException when trying to get PlayFiVersion");
            }

            // get Play-Fi recovery version
            try {
                // Read the same way as the main version; the last line decides and a read failure
                // leaves -1.
                InputStream inputStream = assetManager.open("RECOVERY_PLAYFI_VERSION.txt");
                BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line = r.readLine();
                while (line != null) {
                    UpdateLog.warn(logTag, logPrefix + "setCurrentPlayFiVersion(SYS0) - line: " + line);
                    recoveryPlayFiVersion = parseVersion(line);
                    line = r.readLine();
                }
                r.close();
                inputStream.close();
            } catch (IOException e) {
                UpdateLog.error(logTag, "setCurrentPlayFiVersion - IOException when trying to get PlayFiVersion for SYS0");
            }

            // get product id versions for MCU update
            for (String productId : supportedProductIds) {
                // Each supported product has its own version file: line one is the major part,
                // line two the minor, and a missing line leaves -1; an unreadable file is only
                // logged and adds no entry, so isMcuVersionNewer then finds no MCU update for that
                // product.
                try {
                    UpdateLog.info(logTag, logPrefix + "setCurrentPlayFiVersion(MCU) - productId: " + productId);
                    InputStream inputStream = assetManager.open("mcu/" + productId.toUpperCase() + ".txt");
                    BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    int major = -1;
                    int minor = -1;
                    String line = r.readLine();
                    if (null != line) {
                        UpdateLog.warn(logTag, logPrefix + "setCurrentPlayFiVersion(MCU major) - line: " + line);
                        major = parseVersion(line);
                    }
                    line = r.readLine();
                    if (null != line) {
                        UpdateLog.warn(logTag, logPrefix + "setCurrentPlayFiVersion(MCU minor) - line: " + line);
                        minor = parseVersion(line);
                    }
                    // The pair is stored even when a part is -1; a major part of -1 never counts
                    // as newer against a device whose major part is zero or more.
                    mcuVersions.put(productId, Pair.create(major, minor));
                    r.close();
                    inputStream.close();
                } catch (IOException e) {
                    UpdateLog.error(logTag, "setCurrentPlayFiVersion - IOException when trying to get PlayFiVersion for MCU");
                }
            }
        }

        try {
            updateUrl = "http://" + controller.getIpAddress() + ":" + 8080 + "/" + "update/playcast.zip";
        } catch (NullPointerException e) {
            UpdateLog.info(logTag, logPrefix + "NullPointerException when getting IP Address", e);
            updateUrl = "http://0.0.0.0:8080/update/playcast.zip";
        }
    }

    /**
     * This method returns the current PlayFi version for update files
     * @return int The version of the current PlayFi update files
     */
    int getCurrentPlayFiVersion() {
        return currentPlayFiVersion;
    }

    /**
     * This method verifies whether the update files exist
     */
    private void verifyUpdateFilesExist() {
        // With no context nothing can be checked, and updateFilesExist becomes false.
        if (null != context) {
            boolean bIsUsingExpansionFile;
            try {
                // The app declares through a bool resource named isPlayFiUsingExpansion whether
                // the archives ship in an expansion file; a missing resource makes getIdentifier
                // return 0, getBoolean then throws, and the catch treats it as false.
                int resId = context.getResources().getIdentifier("isPlayFiUsingExpansion", "bool", context.getPackageName());
                bIsUsingExpansionFile = context.getResources().getBoolean(resId);
            } catch (Exception e) {
                UpdateLog.error(logTag, "verifyUpdateFilesExist - Failed to get R.bool.isPlayFiUsingExpansion");
                bIsUsingExpansionFile = false;
            }
            UpdateLog.debug(logTag, "verifyUpdateFilesExist - bIsUsingExpansionFile: " + bIsUsingExpansionFile);
            // With an expansion file the archives are taken as present without opening it; the
            // expansion file is only read when prepareUpdateFiles extracts from it.
            if (bIsUsingExpansionFile) {
                updateFilesExist = true;
            } else {
                AssetManager assetManager = context.getAssets();
                try {
                    UpdateLog.debug(logTag, logPrefix + "verifyUpdateFilesExist - Entered to check");
                    // Opening the asset only tests that it exists; the stream is closed straight
                    // away.
                    InputStream in = assetManager.open("playcast.zip");
                    updateFilesExist = true;
                    in.close();
                } catch (IOException e) {
                    UpdateLog.error(logTag, "verifyUpdateFilesExist - IOException on open( playcast.zip )");
                    updateFilesExist = false;
                }
            }
            UpdateLog.debug(logTag, logPrefix + "verifyUpdateFilesExist - boolean is " + updateFilesExist);
        } else {
            updateFilesExist = false;
        }
    }

    /**
     * This method verifies whether update files exist
     * @return true if files exist; false otherwise
     */
    boolean hasUpdateFiles() {
        return this.updateFilesExist;
    }

    /**
     * This method stores the update status of a device
     * @param key The device's unique identifier
     * @param status The status to store
     */
    synchronized void putUpdateStatus(String key, String status) {
        updateStatuses.put(key, status);
    }

    /**
     * This method returns the stored update statuses
     * @return Update statuses keyed by device
     */
    private synchronized HashMap<String, String> getUpdateStatuses() {
        // Returns the live map itself, not a copy.
        return updateStatuses;
    }

    /**
     * This method stores the recovery status of a device
     * @param key The device's unique identifier
     * @param status The status to store
     */
    synchronized void putRecoveryStatus(String key, String status) {
        // Read back by getRecoveryStatus with the device's first ID while the paired thread tracks
        // a recovery update.
        recoveryStatuses.put(key, status);
    }

    /**
     * This method returns the stored recovery status of a device
     * @param key The device's unique identifier
     * @return Recovery status of the device, or null if none was stored
     */
    private String getRecoveryStatus(String key) {
        // Returns null when nothing was stored for the key, which the paired thread treats as no
        // recovery result yet.
        String status = null;
        if (recoveryStatuses.containsKey(key)) {
            status = recoveryStatuses.get(key);
            UpdateLog.info(logTag, "getDeviceUpdateRecoveryResponseMessageStatus - " + status);
        }
        return status;
    }

    /**
     * This method records that a reboot response arrived from a device
     * @param deviceID The device's unique identifier
     */
    synchronized void addRebootResponse(String deviceID) {
        // Every call appends, including repeats for the same ID; clearUpdateState empties the list
        // between devices.
        UpdateLog.info("temp3", "Response from " + deviceID);
        rebootResponses.add(deviceID);
    }

    /**
     * This method returns the IDs of the devices that sent a reboot response
     * @return List of device IDs
     */
    private synchronized ArrayList<String> getRebootResponses() {
        // A copy is returned so hasRebootResponse can iterate it without holding the lock while
        // new responses are added.
        return new ArrayList<>(rebootResponses);
    }

    /**
     * This method flags that new update status is available
     */
    synchronized void requestUpdate() {
        // Only sets the flag; the next checkProgressUpdate call consumes it.
        updateRequested = true;
    }

    /**
     * This method returns whether new update status was flagged and resets the flag
     * @return true if the flag was set, false otherwise
     */
    private synchronized boolean consumeUpdateRequest() {
        // Test-and-clear under the lock: after one requestUpdate, the first call returns true and
        // any further call false until requestUpdate runs again.
        boolean result = false;
        if (updateRequested) {
            updateRequested = false;
            result = true;
        }
        return result;
    }

    /**
     * This method clears the collected statuses, reboot responses and the request flag
     */
    private void clearUpdateState() {
        // Called between devices, on failure and on termination so a status, reboot response or
        // flag left by one device is not read as progress of the next.
        this.updateStatuses.clear();
        this.recoveryStatuses.clear();
        this.rebootResponses.clear();
        this.updateRequested = false;
    }

    /**
     * This method determines the kind of update needed
     * @param device The device to check, or null to check all devices
     * @return UpdateType based on the determined type of update
     */
    com.solrovia.playfi.sdk.update.UpdateType determineUpdateResult(Device device) {
        // For one device it walks the composite IDs, skips offline ones and returns the first
        // decision made; with no deciding online ID, an unknown bundled version or no update
        // files, the result is NO_UPDATE.
        if (null != device) {
            if ((-1 == currentPlayFiVersion) || !hasUpdateFiles()) {
                return com.solrovia.playfi.sdk.update.UpdateType.NO_UPDATE;
            } else {
                List<String> deviceIds = device.getCompositeIds();
                for (String deviceId : deviceIds) {
                    if (device.isDeviceOnline(deviceId)) {
                        int installedDeviceVersion = parseVersion(extractDigits(device.getFirmwareVersionFor(deviceId)));
                        // Versions below 120069 count as unsupported unless they lie in
                        // 103800..104999: 110000 is unsupported, while 104500 and 120069 are not.
                        // A version without digits parses to -1 and is therefore unsupported.
                        if ((installedDeviceVersion < 120069) && ((installedDeviceVersion < 103800) || (installedDeviceVersion > 104999))) {
                            return com.solrovia.playfi.sdk.update.UpdateType.NO_LONGER_SUPPORTED;
                        }

                        // An older device needs an update, made mandatory when the bundled version
                        // is at least 103800 and either crosses 300053 or the device is below
                        // 120001. With bundled 300100, installed 200000 is mandatory; with bundled
                        // 200000, installed 104500 is mandatory and 150000 is a plain UPDATE.
                        if (currentPlayFiVersion > installedDeviceVersion) {
                            if (currentPlayFiVersion >= 103800) {
                                if ((installedDeviceVersion < 300053) && (currentPlayFiVersion >= 300053)) {
                                    return com.solrovia.playfi.sdk.update.UpdateType.MANDATORY_UPDATE;
                                } else if (installedDeviceVersion < 120001) {
                                    return com.solrovia.playfi.sdk.update.UpdateType.MANDATORY_UPDATE;
                                }
                            }
                            return com.solrovia.playfi.sdk.update.UpdateType.UPDATE;
                        } else if (isMcuVersionNewer(deviceId, device.getProductId(deviceId))) {
                            return com.solrovia.playfi.sdk.update.UpdateType.MANDATORY_UPDATE;
                        }
                    }
                }
            }
        } else {
            // Without a specific device, check all devices that need an update
            List<UpdateState> updateList = getAllUpdateDevices();
            // Checks every device admitted by createListOfDevicesToUpdate(ALL); a non-empty list
            // always yields at least UPDATE, while an empty one falls through to NO_UPDATE.
            if (0 < updateList.size()) {
                for (UpdateState updateState : updateList) {
                    // The digits of getVersion() are read as the installed version.
                    int installedDeviceVersion = parseVersion(extractDigits(updateState.getVersion()));
                    // Any unsupported device makes the whole answer NO_LONGER_SUPPORTED before
                    // mandatory cases are looked at.
                    if ((installedDeviceVersion < 120069) && ((installedDeviceVersion < 103800) || (installedDeviceVersion > 104999))) {
                        return com.solrovia.playfi.sdk.update.UpdateType.NO_LONGER_SUPPORTED;
                    }
                }
                // Mandatory checks, the MCU one included, only run when the bundled version is at
                // least 103800; the first device meeting one of them decides.
                if (currentPlayFiVersion >= 103800) {
                    for (UpdateState updateState : updateList) {
                        int installedDeviceVersion = parseVersion(extractDigits(updateState.getVersion()));
                        if ((installedDeviceVersion < 300053) && (currentPlayFiVersion >= 300053)) {
                            return com.solrovia.playfi.sdk.update.UpdateType.MANDATORY_UPDATE;
                        } else if (installedDeviceVersion < 120001) {
                            return com.solrovia.playfi.sdk.update.UpdateType.MANDATORY_UPDATE;
                        } else if (hasMcuUpdate(updateState)) {
                            return com.solrovia.playfi.sdk.update.UpdateType.MANDATORY_UPDATE;
                        }
                    }
                }
                return com.solrovia.playfi.sdk.update.UpdateType.UPDATE;
            }
        }
        return com.solrovia.playfi.sdk.update.UpdateType.NO_UPDATE;
    }

    /**
     * This method determines whether any update is available
     * @return true if there is an update available, false otherwise
     */
    boolean isAnyUpdateAvailable() {
        // Only an UPDATE result counts; zones reporting UPDATE_NOT_SUPPORTED or NO_UPDATE do not
        // make this true, and no rear zones gives false.
        List<RearInfo> rears = controller.getRearChannels();
        boolean result = false;
        for (RearInfo rearInfo : rears) {
            UpdateAvailability test = checkZoneUpdate(rearInfo);
            if (test == UpdateAvailability.UPDATE) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * This method returns information about the status of the update available for the zone
     * @param info RearInfo object containing the zone info
     * @return UpdateAvailability object designating whether there is an update available for the zone
     */
    UpdateAvailability checkZoneUpdate(RearInfo info) {
        // Starts at NO_UPDATE and needs a known bundled version and update files. Master channels
        // are skipped; a channel without update support makes the result UPDATE_NOT_SUPPORTED and
        // ends the scan, overriding an UPDATE found earlier.
        UpdateAvailability updateAvailability = UpdateAvailability.NO_UPDATE;
        if ((-1 != currentPlayFiVersion) && hasUpdateFiles()) {
            for (ChannelSetting channel : info.getDistinctDevices()) {
                if (channel.getChannelType() != ChannelSetting.ChannelType.MASTER_CHANNEL) {
                    if (channel.isUpdateSupported()) {
                        // The digits of the channel's getMcuVersion are compared with the bundled
                        // version: 1.20.69 gives 12069, older than a bundled 130156, so UPDATE. A
                        // string without digits gives -1, which is older than any positive bundled
                        // version.
                        int installedDeviceVersion = parseVersion(extractDigits(channel.getMcuVersion()));
                        updateAvailability = (currentPlayFiVersion > installedDeviceVersion) ? UpdateAvailability.UPDATE : updateAvailability;
                    } else {
                        updateAvailability = UpdateAvailability.UPDATE_NOT_SUPPORTED;
                        break;
                    }
                }
            }
        }
        return updateAvailability;
    }

    private boolean hasMcuUpdate(UpdateState updateState) {
        Device device = updateState.getController();
        return isMcuUpdateNeeded(device);
    }

    /**
     * Only the first composite ID is checked; its product ID and MCU version decide for the whole
     * device.
     */
    private boolean isMcuUpdateNeeded(Device device) {
        List<String> deviceIds = device.getCompositeIds();
        String deviceId = deviceIds.get(0);
        String productId = device.getProductId(deviceId);
        return isMcuVersionNewer(deviceId, productId);
    }

    /**
     * Needs a bundled version of at least 300000, a product in supportedProductIds after alias
     * resolution, a two-element MCU version from the controller and a bundled pair for the
     * product; any missing piece gives false.
     */
    private boolean isMcuVersionNewer(String deviceId, String productId) {
        boolean updateNeeded = false;
        String newProductId = resolveProductId(productId);
        if ((currentPlayFiVersion >= 300000) && supportedProductIds.contains(newProductId)) {
            int[] mcuVersion = controller.getMcuVersion(deviceId);
            if ((null != mcuVersion) && (mcuVersion.length == 2)) {
                // Element 0 is read as the minor part and element 1 as the major part, the reverse
                // of the text file's line order.
                int minor = mcuVersion[0];
                int major = mcuVersion[1];
                Pair<Integer, Integer> versionPair = mcuVersions.get(newProductId);
                if (null != versionPair) {
                    // A greater bundled major decides at once; with equal majors the minor
                    // decides. A bundled (2, 5) against a device array [3, 2], that is minor 3 and
                    // major 2, needs an update; against [7, 3] it does not.
                    if (versionPair.first > major) {
                        updateNeeded = true;
                    } else if (versionPair.first == major) {
                        updateNeeded = versionPair.second > minor;
                    }
                }
            }
        }
        return updateNeeded;
    }

    /**
     * productId must not be null, since toLowerCase is called on it directly.
     */
    private String resolveProductId(String productId) {
        // Maps an alias to its base ID, ignoring case. Any other ID is returned lower-cased.
        // Example: an ID equal to "x_avs" in any case becomes "x" if that alias is listed.
        return (productAliases.containsKey(productId.toLowerCase()) ? productAliases.get(productId.toLowerCase()) : productId.toLowerCase());
    }

    /**
     * This method prepares the update lists and starts the updater thread
     * @return true if an update was started; false otherwise
     */
    boolean startUpdate() {
        // stopUpdate runs first, so any earlier thread is terminated and the shared state cleared
        // before a new run begins.
        boolean result = false;
        stopUpdate();
        // The ALL list only gates the start; the PAIRED and REMOTE lists built next are what
        // getCurrentUpdateList reports until a thread stores its own. A device in neither range
        // and with no MCU update, such as installed 100000, still makes this list non-empty, so
        // true is returned and the remote thread then finds no device and ends.
        List<UpdateState> updateList = getAllUpdateDevices();
        if (0 != updateList.size()) {
            currentUpdateList = new ArrayList<>();
            boolean pairedUpdateExists = false;
            boolean remoteUpdateExists = false;
            pairedUpdateList = createListOfDevicesToUpdate(DeviceSelection.PAIRED);
            if (0 < pairedUpdateList.size()) {
                pairedUpdateExists = true;
            }
            currentUpdateList.addAll(pairedUpdateList);
            remoteUpdateList = createListOfDevicesToUpdate(DeviceSelection.REMOTE);
            if (0 < remoteUpdateList.size()) {
                remoteUpdateExists = true;
            }
            currentUpdateList.addAll(remoteUpdateList);
            UpdateLog.info(logTag, logPrefix + "startUpdate - pairedUpdateExists: " + pairedUpdateExists + ", remoteUpdateExists: " + remoteUpdateExists);
            // Paired devices go first; remote devices are then handled by the thread the paired
            // thread starts when it ends on its own.
            if (pairedUpdateExists) {
                pairedUpdateThread = new PairedUpdateThread();
                pairedUpdateThread.start();
            } else if (this.updaterThreadType == UpdaterThreadType.MULTI_REMOTE_DEVICE_UPDATER_THREAD) {
                multiRemoteUpdateThread = new MultiRemoteUpdateThread();
                multiRemoteUpdateThread.start();
            } else {
                remoteUpdateThread = new RemoteUpdateThread();
                remoteUpdateThread.start();
            }
            result = true;
        }
        return result;
    }

    /**
     * This method stops the ongoing update
     */
    void stopUpdate() {
        // Shared state is cleared, locks released and hosted files removed here, then each thread
        // is told to stop. A thread notices only at its next loop check, after its current sleep
        // or step, and then repeats the same cleanup itself.
        this.clearUpdateState();
        releaseLocks();
        stopHostingUpdateFiles();
        if (null != remoteUpdateThread) {
            // Passing true makes the remote thread send a cancel request to each of its devices
            // once its loop exits.
            remoteUpdateThread.terminate(true);
            remoteUpdateThread = null;
        }
        if (null != pairedUpdateThread) {
            // The flag is set before terminate so the paired thread's run does not start a remote
            // thread after this stop.
            pairedUpdateThread.terminatedExternally = true;
            pairedUpdateThread.terminate();
            pairedUpdateThread = null;
        }
        if (null != multiRemoteUpdateThread) {
            multiRemoteUpdateThread.terminate(true);
            multiRemoteUpdateThread = null;
        }
    }

    /**
     * This method marks timed-out devices as complete when they have no IDs or already run the current version
     * @param updatedDevices List of UpdateState objects
     * @return updatedDevices List of UpdateState objects
     */
    List<UpdateState> resolveTimeouts(List<UpdateState> updatedDevices) {
        // Changes and returns the same list. A TIMEOUT device with no IDs, or whose first ID now
        // reports exactly the bundled version, becomes COMPLETE; the version is queried from the
        // device on each call.
        for (int i = 0; i < updatedDevices.size(); i++) {
            UpdateState device = updatedDevices.get(i);
            if (device.getStatus() == UpdateStatus.TIMEOUT) {
                List<String> ids = device.getFiles();
                if ((ids.size() <= 0) || isProperlyUpdated(ids.get(0), currentPlayFiVersion)) {
                    device.setStatus(UpdateStatus.COMPLETE);
                }
            }
        }
        return updatedDevices;
    }

    /**
     * This method returns the current update list with the relevant update state for each individual speaker
     * @return List<UpdateState> current state of each speaker device
     */
    List<UpdateState> getCurrentUpdateList() {
        // The same list object is cleared and refilled on every call, so a list returned earlier
        // changes when this runs again.
        if (currentUpdateList == null) {
            currentUpdateList = new ArrayList<>();
        }
        currentUpdateList.clear();
        // A running paired thread supplies its live list, whose UpdateState objects it keeps
        // updating; otherwise the last stored paired list is used.
        if ((null != pairedUpdateThread) && pairedUpdateThread.isAlive() && pairedUpdateThread.isRunning()) {
            List<UpdateState> list = pairedUpdateThread.getUpdateList();
            if (null != list) {
                currentUpdateList.addAll(list);
            }
        } else if ((null != pairedUpdateList) && (0 < pairedUpdateList.size())) {
            currentUpdateList.addAll(pairedUpdateList);
        }
        List<UpdateState> list;
        // Remote devices come from the running thread that matches updaterThreadType, otherwise
        // from the stored remote list. The lists built by startUpdate hold UpdateState objects
        // separate from a thread's own, so statuses shown from them can differ until a thread
        // stores its final list.
        if ((updaterThreadType == UpdaterThreadType.MULTI_REMOTE_DEVICE_UPDATER_THREAD) &&
            (null != multiRemoteUpdateThread) && multiRemoteUpdateThread.isAlive() && multiRemoteUpdateThread.isRunning()) {

            list = multiRemoteUpdateThread.getDevices();
            if (null != list) {
                currentUpdateList.addAll(list);
            }
        } else if ((updaterThreadType == UpdaterThreadType.DEVICE_UPDATER_THREAD) &&
            (null != remoteUpdateThread) && remoteUpdateThread.isAlive() && remoteUpdateThread.isRunning()) {

            list = remoteUpdateThread.getUpdateList();
            if (null != list) {
                currentUpdateList.addAll(list);
            }
        } else if ((null != remoteUpdateList) && (0 < remoteUpdateList.size())) {
            currentUpdateList.addAll(remoteUpdateList);
        }
        return currentUpdateList;
    }

    /**
     * Copies or extracts the archives first, then registers each under a fixed server name;
     * getNormalUpdateUrl, getRecoveryUpdateUrl and getMcuUpdateUrl build the matching addresses,
     * so the names here and there must stay in step.
     */
    private void startHostingUpdateFiles() {
        UpdateLog.info(logTag, "startHostingUpdateFiles()");
        UpdateFiles updateFiles = prepareUpdateFiles();
        WebServerManager webServerManager = WebServerManager.getInstance();

        String normalServerFile = "normal" + "/" + "playcast.zip";
        String normalFilePath = updateFiles.getNormalPath();
        String normalUpdateUrl = getNormalUpdateUrl();
        UpdateLog.info(logTag, "startHostingUpdateFiles() - filename: " + normalServerFile + ", path: " + normalFilePath + ", address: " + normalUpdateUrl);
        webServerManager.addHostedFile(normalServerFile, normalFilePath);

        String recoveryServerFile = "recovery" + "/" + "playcast.zip";
        String recoveryFilePath = updateFiles.getRecoveryPath();
        String recoveryUpdateUrl = getRecoveryUpdateUrl();
        UpdateLog.info(logTag, "startHostingUpdateFiles() - filename: " + recoveryServerFile + ", path: " + recoveryFilePath + ", address: " + recoveryUpdateUrl);
        webServerManager.addHostedFile(recoveryServerFile, recoveryFilePath);

        // One archive per supported product, served as <lower-cased ID>.zip; an alias product is
        // sent the address of its base ID through resolveProductId.
        for (String productId : supportedProductIds) {
            String mcuServerFile = productId + ".zip";
            String mcuFilePath = updateFiles.getMcuPath(productId);
            String mcuUpdateUrl = getMcuUpdateUrl(productId);
            UpdateLog.info(logTag, "startHostingUpdateFiles() - filename: " + mcuServerFile + ", path: " + mcuFilePath + ", address: " + mcuUpdateUrl);

            if (null != mcuFilePath) {
                webServerManager.addHostedFile(mcuServerFile, mcuFilePath);
            }
        }
    }

    /**
     *  This method stops hosting the update files.
     */
    void stopHostingUpdateFiles() {
        // Removes the server names startHostingUpdateFiles registers, then deletes the copied
        // files. It runs from stopUpdate, from every terminate and again at the end of each thread
        // run, so it is called repeatedly; a file already gone only makes delete return false.
        UpdateLog.info(logTag, "stopHostingUpdateFiles()");
        WebServerManager webServerManager = WebServerManager.getInstance();

        String normalServerFile = "normal" + "/" + "playcast.zip";
        webServerManager.removeHostedFile(normalServerFile);
        UpdateLog.info(logTag, "stopHostingUpdateFiles() - filename: " + normalServerFile);

        String recoveryServerFile = "recovery" + "/" + "playcast.zip";
        webServerManager.removeHostedFile(recoveryServerFile);
        UpdateLog.info(logTag, "stopHostingUpdateFiles() - filename: " + recoveryServerFile);

        for (String productId : supportedProductIds) {
            webServerManager.removeHostedFile(productId + ".zip");
        }

        removeUpdateFilesFromSDCard();
    }

    /**
     * Host address followed directly by the server name registered for the main archive; nothing
     * is inserted between them.
     */
    private String getNormalUpdateUrl() {
        WebServerManager webServerManager = WebServerManager.getInstance();
        String hostAddress = webServerManager.getHostAddress();
        String normalServerFile = "normal" + "/" + "playcast.zip";
        return hostAddress + normalServerFile;
    }

    private String getRecoveryUpdateUrl() {
        WebServerManager webServerManager = WebServerManager.getInstance();
        String hostAddress = webServerManager.getHostAddress();
        String recoveryServerFile = "recovery" + "/" + "playcast.zip";
        return hostAddress + recoveryServerFile;
    }

    /**
     * The alias is resolved first, so abc_avs asks for the host address plus abc.zip when that
     * alias maps to abc.
     */
    private String getMcuUpdateUrl(String productId) {
        String newProductId = resolveProductId(productId);
        WebServerManager webServerManager = WebServerManager.getInstance();
        String hostAddress = webServerManager.getHostAddress();
        String mcuServerFile = newProductId + ".zip";
        return hostAddress + mcuServerFile;
    }

    /**
     * Works under <external storage>/Android/data/<package>; mkdirs returns false when the folder
     * already exists, which is only logged. Old copies are deleted before new ones are written.
     */
    private UpdateFiles prepareUpdateFiles() {
        UpdateLog.debug(logTag, "copyUpdateFilesToSDCard()");
        String playFiDirectory = "/Android/data/" + context.getPackageName();
        File destinationFolder = new File(Environment.getExternalStorageDirectory().toString() + playFiDirectory);
        boolean mkdirsThing = destinationFolder.mkdirs();
        UpdateLog.debug(logTag, "copyUpdateFilesToSDCard - Made dir: " + mkdirsThing + ", path: " + destinationFolder.toString());

        removeUpdateFilesFromSDCard();

        boolean bIsUsingExpansionFile;
        UpdateFiles updateFiles;
        // Same resource lookup as verifyUpdateFilesExist: a missing isPlayFiUsingExpansion bool
        // counts as false.
        try {
            int resId = context.getResources().getIdentifier("isPlayFiUsingExpansion", "bool", context.getPackageName());
            bIsUsingExpansionFile = context.getResources().getBoolean(resId);
        } catch (Exception e) {
            UpdateLog.error(logTag, "copyUpdateFilesToSDCard - Failed to get R.bool.isPlayFiUsingExpansion");
            bIsUsingExpansionFile = false;
        }
        UpdateLog.debug(logTag, "copyUpdateFilesToSDCard - bIsUsingExpansionFile: " + bIsUsingExpansionFile);
        if (bIsUsingExpansionFile) {
            // If we're using an expansion file...
            String normalPath = copyUpdateFileFromExpansion("playcast.zip", "playcast.zip");
            // Both archives are extracted from the main expansion file into the data folder;
            // copyUpdateFileFromExpansion throws IllegalStateException when the expansion version
            // resource is missing.
            String recoveryPath = copyUpdateFileFromExpansion("recovery.zip", "recovery.zip");
            updateFiles = new UpdateFiles(normalPath, recoveryPath);
        } else {
            // If we're NOT using an expansion file...
            copyUpdateFileFromAssets("playcast.zip", destinationFolder.toString() + "/playcast.zip");
            // Without an expansion file both archives are copied from the assets; the paths are
            // recorded even if a copy failed, since copy errors are only logged.
            copyUpdateFileFromAssets("recovery.zip", destinationFolder.toString() + "/recovery.zip");
            updateFiles = new UpdateFiles(destinationFolder.toString() + "/playcast.zip", destinationFolder.toString() + "/recovery.zip");
        }

        // Copy the MCU update file of each supported product into the destination folder
        for (String productId : supportedProductIds) {
            // MCU archives always come from the assets, named with the lower-cased ID, whichever
            // source the main archives use.
            copyUpdateFileFromAssets("mcu/" + productId + ".zip", destinationFolder.toString() + "/" + productId + ".zip");
            updateFiles.putMcuPath(productId, destinationFolder.toString() + "/" + productId + ".zip");
        }

        return updateFiles;
    }

    /**
     * Streams the asset to the file in 1 KB chunks. Any exception is logged and swallowed, so a
     * partial or missing file can remain; the finally block closes both streams again, and closing
     * an already closed stream has no effect.
     */
    private void copyUpdateFileFromAssets(String inFile, String outFile) {
        UpdateLog.debug(logTag, "copyUpdateFileFromAssets - inFile: " + inFile + ", outFile: " + outFile);
        byte[] buffer = new byte[1024];
        AssetManager assetManager = context.getAssets();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(inFile);
            out = new FileOutputStream(outFile);
            int read;

            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            UpdateLog.info(logTag, "Exception in in.read", e);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * A null stream, left when opening failed, is skipped; close errors are only logged.
     */
    private void closeQuietly(Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (IOException e) {
                UpdateLog.info(logTag, "Exception in close", e);
            }
        }
    }

    /**
     * Expects the main expansion file at <external
     * storage>/Android/obb/<package>/main.<version>.<package>.obb, with the version from an
     * integer resource named main_expansion_file_version; version 12 and package com.example.app
     * give main.12.com.example.app.obb. A missing resource throws IllegalStateException.
     */
    private String copyUpdateFileFromExpansion(String fileName, String newFileName) {
        UpdateLog.debug(logTag, "copyUpdateFileFromExpansion - fileName: " + fileName + ", newFileName: " + newFileName);
        String workingDir = Environment.getExternalStorageDirectory().toString();
        String packageName = context.getPackageName();

        int mainExpansionFileVersion;
        try {
            int resId = context.getResources().getIdentifier("main_expansion_file_version", "integer", context.getPackageName());
            mainExpansionFileVersion = context.getResources().getInteger(resId);
        } catch (Exception e) {
            UpdateLog.error(logTag, "Failed to get R.integer.main_expansion_file_version");
            throw new IllegalStateException("Play-Fi - R.bool.isPlayFiUsingExpansion is TRUE but R.integer.main_expansion_file_version does not exist!");
        }

        String mainExpansionFileName = "main" + "." + mainExpansionFileVersion + "." + packageName + ".obb";
        UpdateLog.debug(logTag, "copyUpdateFileFromExpansion - mainExpansionFileName: " + mainExpansionFileName);

        ExpansionFileExtractor eFE = new ExpansionFileExtractor();
        // Extracts fileName into the app's data folder as newFileName; the path returned is built
        // from fileName, and both callers pass the same name for both.
        eFE.extract((workingDir + "/Android/obb/" + packageName + "/" + mainExpansionFileName), (workingDir + "/Android/data/" + packageName), fileName, newFileName);
        return (workingDir + "/Android/data/" + packageName + "/" + fileName);
    }

    /**
     * Deletes the main, recovery and per-product archives from the data folder; each result is
     * only logged, so files that are already gone are not an error.
     */
    private void removeUpdateFilesFromSDCard() {
        boolean playcastZipDeleted;
        boolean recoveryZipDeleted;

        UpdateLog.debug(logTag, "removeUpdateFilesFromSDCard()");

        String playFiDirectory = "/Android/data/" + context.getPackageName();
        final String playcastPath = Environment.getExternalStorageDirectory().toString() + playFiDirectory + "/playcast.zip";
        File playCastFile = new File(playcastPath);
        playcastZipDeleted = playCastFile.delete();

        final String recoveryPath = Environment.getExternalStorageDirectory().toString() + playFiDirectory + "/recovery.zip";
        File recoveryFile = new File(recoveryPath);
        recoveryZipDeleted = recoveryFile.delete();

        UpdateLog.info(logTag, "removeUpdateFilesFromSDCard - playcastZipDeleted: " + playcastZipDeleted + ", recoveryZipDeleted: " + recoveryZipDeleted);

        for (String productId : supportedProductIds) {
            final String mcuPath = Environment.getExternalStorageDirectory().toString() + playFiDirectory + "/" + productId + ".zip";
            File mcuFile = new File(mcuPath);
            boolean mcuZipDeleted = mcuFile.delete();

            UpdateLog.info(logTag, "removeUpdateFilesFromSDCard - mcuZipDeleted: " + mcuZipDeleted + ", productId: " + productId);
        }
    }

    /**
     * This method checks whether the update server is running
     * @return true if server is currently running; false otherwise
     */
    boolean isUpdateServerRunning() {
        UpdateLog.debug("temp3", "isUpdateServerRunning: " + updateServerRunning);
        return updateServerRunning;
    }

    /**
     * This method sets whether the update server is running
     * @param isRunning true if server is running; false otherwise.
     */
    void setUpdateServerRunning(boolean isRunning) {
        UpdateLog.debug("temp3", "setUpdateServerRunning: " + isRunning);
        this.updateServerRunning = isRunning;
    }

    /**
     * True while any of the three thread fields points to a thread whose running flag is set;
     * pairDeviceForUpdate uses it to stop waiting once the run is terminated.
     */
    private boolean isUpdateThreadRunning() {
        return ((null != remoteUpdateThread) && (remoteUpdateThread.running == ThreadRunning)) ||
            ((null != pairedUpdateThread) && (pairedUpdateThread.running == ThreadRunning)) ||
            ((null != multiRemoteUpdateThread) && (multiRemoteUpdateThread.running == ThreadRunning));
    }

    /**
     * Steps of the per-device state machines in PairedUpdateThread and RemoteUpdateThread; each
     * loop pass handles the current state once and picks the next.
     */
    private enum UpdaterState {
        NOT_UPDATING,
        WEB_SERVER_START_STATE,
        SELECT_DEVICE_TO_UPDATE_STATE,
        REBOOT_DEVICE_AT_START_STATE,
        CONNECT_TO_DEVICE_STATE,
        SEND_UPDATE_MESSAGE_STATE,
        PROGRESS_UPDATE_STATE,
        CLEANUP_STATE,
        SEARCH_FOR_DEVICES_STATE,
        COMPLETE_UPDATE_STATE,
        FAILURE_STATE,
    }

    /**
     * Which archive a request carries: NORMAL_UPDATE the main one, SYS0_UPDATE the recovery one
     * with recoveryPlayFiVersion, MCU_UPDATE the product's MCU archive. This nested enum hides the
     * package's own UpdateType inside the class, which is why determineUpdateResult writes the
     * full name.
     */
    private enum UpdateType {
        NORMAL_UPDATE,
        SYS0_UPDATE,
        MCU_UPDATE,
    }

    /**
     * Value of a thread's running field while its loop should continue; terminate sets the field
     * to 0.
     */
    private static final int ThreadRunning = 1;

    /**
     * Updates paired-range devices one at a time: each is paired into ZONE_0, sent a command
     * through the controller and followed through statuses that arrive via putUpdateStatus,
     * requestUpdate, putRecoveryStatus and addRebootResponse. A device of type RECOVERY_UPDATE
     * first gets the recovery archive, is switched to NORMAL_UPDATE after its reboot and is then
     * sent the main archive.
     */
    private class PairedUpdateThread extends Thread {
        /**
         * Volatile because terminate may run on another thread; the loop exits at its next check
         * after this drops to 0.
         */
        private volatile int running;
        /**
         * Time of the last observed progress; the progress state fails the device when it stays
         * stale for 3 minutes, or 15 for recovery.
         */
        private long lastProgressTime;
        private UpdateType updateType;
        private UpdaterState state;
        private long startTime = System.currentTimeMillis();
        /**
         * Index into updateList; -1 makes the first selection start at index 0.
         */
        private int currentDevice = -1;
        /**
         * Passes spent waiting in SEARCH_FOR_DEVICES_STATE; beyond 360, at roughly a second each,
         * unfinished devices are timed out.
         */
        private int timeoutCount = 0;
        private List<UpdateState> updateList = null;
        /**
         * Set by stopUpdate before terminate so the end of run does not start a remote thread.
         */
        private volatile boolean terminatedExternally = false;

        PairedUpdateThread() {
        }

        List<UpdateState> getUpdateList() {
            return updateList;
        }

        boolean isRunning() {
            return (this.running == ThreadRunning);
        }

        @Override
        public void run() {
            // Set first so isRunning and isUpdateThreadRunning are true during the setup below.
            running = ThreadRunning;
            UpdateLog.verbose(logTag, logPrefix + "DeviceUpdaterThread2 - starting UpdaterThreadId: " + startTime);
            acquireLocks();

            timeoutCount = 0;
            // When any zone is paired, zones 0 to 5 are reset and a device search started, then
            // the thread waits 10 seconds before building the update list.
            if (0 < controller.numberOfPairedZones()) {
                for (int i = 0; i < 6; ++i) {
                    controller.resetZone(controller.getZoneFromId(i));
                }
                controller.startSearchingForPlayFiDevices();
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    UpdateLog.error(logTag, logPrefix + "Thread Interrupted");
                }
            }

            // Rebuilt from current devices, so its UpdateState objects are not those of the list
            // startUpdate stored.
            updateList = createListOfDevicesToUpdate(DeviceSelection.PAIRED);
            if (0 == updateList.size()) {
                UpdateLog.error(logTag, logPrefix + "ERROR - no devices in update list!");
                // With no devices, or none available, terminate runs and the end-of-run block
                // below, including the start of a remote thread, is skipped.
                terminate();
            } else {
                // true gives devices outside 103800..104999 the RECOVERY_UPDATE type, so they
                // receive the recovery archive first; devices inside that range get NORMAL_UPDATE.
                prepareDevicesForUpdate(updateList, true);
                if (allDevicesUnavailable(updateList)) {
                    UpdateLog.error(logTag, logPrefix + "ERROR - ALL devices in update list are IN-USE!");
                    terminate();
                } else {
                    state = UpdaterState.SELECT_DEVICE_TO_UPDATE_STATE;

                    UpdateLog.info(logTag, logPrefix + "DeviceUpdaterThread2 startHostingUpdateFiles()");
                    // The archives are copied and registered before the first request, since the
                    // requests carry their addresses.
                    startHostingUpdateFiles();

                    if (null != mainActivityClass) {
                        Intent intent = new Intent(context, UpdateNotificationService.class);
                        context.startService(intent);
                    }

                    // Each pass sleeps about a second, handles one state, then marks COMPLETE any
                    // device already reporting the bundled version.
                    while (running == ThreadRunning) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            UpdateLog.error(logTag, logPrefix + "Thread Interrupted");
                        }

                        UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Entering " + state + " with mCurrentDevice = " + currentDevice);

                        switch (state) {

                            case WEB_SERVER_START_STATE: {
                                // The device's stored type picks the archive for it; any other
                                // type leaves updateType as it was.
                                UpdateType2 deviceUpdateType = updateList.get(currentDevice).getUpdateType();
                                switch (deviceUpdateType) {
                                    case NORMAL_UPDATE:
                                        updateType = UpdateType.NORMAL_UPDATE;
                                        break;
                                    case RECOVERY_UPDATE:
                                        updateType = UpdateType.SYS0_UPDATE;
                                        break;
                                    default:
                                        break;
                                }
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " In WEB_SERVER_START_STATE with mCurrentDevice = " + currentDevice);
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Switching State to: CONNECT_TO_DEVICE_STATE, from: WEB_SERVER_START_STATE");
                                state = UpdaterState.CONNECT_TO_DEVICE_STATE;
                                break;
                            }

                            case SELECT_DEVICE_TO_UPDATE_STATE:
                                // Selection moves forward from currentDevice. -1 means no device
                                // is left after it and leads to waiting in
                                // SEARCH_FOR_DEVICES_STATE, which this thread never leaves for
                                // selection again; -2 means there is no list.
                                currentDevice = selectNextDeviceToUpdate(updateList, currentDevice, currentPlayFiVersion);
                                UpdateLog.verbose(logTag, logPrefix + "selectNextDeviceToUpdate returned mCurrentDevice: " + currentDevice);
                                if (-1 == currentDevice) {
                                    UpdateLog.debug(logTag, logPrefix + " " + updateType + " selectDeviceToUpdate returned -1! Moving to SEARCH_FOR_DEVICES_STATE");
                                    state = UpdaterState.SEARCH_FOR_DEVICES_STATE;
                                } else if (-2 == currentDevice) {
                                    UpdateLog.error(logTag, logPrefix + " " + updateType + " SELECT_DEVICE_TO_UPDATE_STATE - ERROR from selectDeviceToUpdate move to FAILURE_STATE");
                                    state = UpdaterState.FAILURE_STATE;
                                } else if (currentDevice >= 0) {
                                    UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Switching State to: WEB_SERVER_START_STATE, from: SELECT_DEVICE_TO_UPDATE_STATE");
                                    state = UpdaterState.WEB_SERVER_START_STATE;
                                }
                                break;

                            case CONNECT_TO_DEVICE_STATE: {
                                updateList.get(currentDevice).setStatus(UpdateStatus.CONNECTING_DEVICE_FOR_UPDATE);
                                // Pairing is tried once, then once more after 10 seconds; two
                                // failures move the device to FAILURE_STATE.
                                boolean connected = pairDeviceForUpdate(updateList.get(currentDevice));
                                if (connected) {
                                    UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Switching State to: SEND_UPDATE_MESSAGE_STATE, from: CONNECT_TO_DEVICE_STATE");
                                    state = UpdaterState.SEND_UPDATE_MESSAGE_STATE;
                                } else {
                                    // Wait and try once more
                                    try {
                                        Thread.sleep(10000);
                                    } catch (InterruptedException e) {
                                        UpdateLog.error(logTag, logPrefix + "Thread Interrupted");
                                    }
                                    connected = pairDeviceForUpdate(updateList.get(currentDevice));
                                    if (connected) {
                                        UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Switching State to: SEND_UPDATE_MESSAGE_STATE, from: CONNECT_TO_DEVICE_STATE");
                                        state = UpdaterState.SEND_UPDATE_MESSAGE_STATE;
                                    } else {
                                        UpdateLog.error(logTag, logPrefix + " " + updateType + " Switching State to: FAILURE_STATE, from: CONNECT_TO_DEVICE_STATE");
                                        state = UpdaterState.FAILURE_STATE;
                                    }
                                }
                                break;
                            }

                            case SEND_UPDATE_MESSAGE_STATE: {
                                // sendUpdateMessage only returns false for a null device; the
                                // state moves to progress tracking either way and the stale timer
                                // starts now.
                                boolean result = sendUpdateMessage(updateType, updateList.get(currentDevice));
                                if (!result) {
                                    UpdateLog.error(logTag, logPrefix + "sendUpdateMessage returned FALSE!");
                                }

                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Switching State to: PROGRESS_UPDATE_STATE, from: SEND_UPDATE_MESSAGE_STATE");
                                state = UpdaterState.PROGRESS_UPDATE_STATE;
                                lastProgressTime = System.currentTimeMillis();
                                break;
                            }

                            case PROGRESS_UPDATE_STATE: {
                                UpdateState updateState = updateList.get(currentDevice);
                                // checkProgressUpdate only reads statuses after requestUpdate, so
                                // without new announcements the stale timer below keeps running.
                                boolean bProgressUpdated = checkProgressUpdate(updateState);
                                long currentTime = System.currentTimeMillis();

                                UpdateLog.verbose(logTag, logPrefix + "PROGRESS_UPDATE_STATE - bProgressUpdated: " + bProgressUpdated + ", currentTime: " + currentTime + ", mLastTimeProgressWasUpdated: " + lastProgressTime + ", delta: " + (currentTime - lastProgressTime));

                                if (bProgressUpdated) {
                                    lastProgressTime = currentTime;
                                } else if ((updateType == UpdateType.SYS0_UPDATE) && ((currentTime - lastProgressTime) > (15 * 60 * 1000))) { // 15 minutes for recovery
                                    updateState.setStatus(UpdateStatus.FAILURE);
                                    updateState.setProgress(-668);
                                } else if ((updateType != UpdateType.SYS0_UPDATE) && ((currentTime - lastProgressTime) > (3 * 60 * 1000))) { // 3 minutes otherwise
                                    updateState.setStatus(UpdateStatus.FAILURE);
                                    updateState.setProgress(-667);
                                }
                                if (updateType == UpdateType.SYS0_UPDATE) {
                                    // The recovery result is looked up under the device's first
                                    // ID; only the exact text success counts, and is just logged,
                                    // while any other result moves to FAILURE_STATE.
                                    String recoveryStatus = getRecoveryStatus(updateState.getFirstFile());
                                    if (null != recoveryStatus) {
                                        boolean r = isSuccessStatus(recoveryStatus);
                                        if (r) {
                                            UpdateLog.info(logTag, logPrefix + " " + updateType + " SYS0 (Recovery) SUCCESS!");
                                        } else {
                                            UpdateLog.error(logTag, logPrefix + " " + updateType + " SYS0 (Recovery) Failed!");
                                            UpdateLog.error(logTag, logPrefix + " " + updateType + " Switching State to: FAILURE_STATE, from: PROGRESS_UPDATE_STATE");
                                            state = UpdaterState.FAILURE_STATE;
                                        }
                                    }
                                }
                                // A failed device goes to FAILURE_STATE; otherwise a reboot
                                // response for its first ID moves it to cleanup. Because this
                                // check runs last, a reboot response also replaces a FAILURE_STATE
                                // chosen just above from the recovery result.
                                if (updateState.getStatus() == UpdateStatus.FAILURE) {
                                    UpdateLog.error(logTag, logPrefix + " " + updateType + " Received FAILURE message from speaker!");
                                    UpdateLog.error(logTag, logPrefix + " " + updateType + " Switching State to: FAILURE_STATE, from: PROGRESS_UPDATE_STATE");
                                    state = UpdaterState.FAILURE_STATE;
                                } else {
                                    boolean rebootAdded = hasRebootResponse(updateState);
                                    if (rebootAdded) {
                                        UpdateLog.error(logTag, logPrefix + " " + updateType + " Reboot Response received!");
                                        UpdateLog.error(logTag, logPrefix + " " + updateType + " Switching State to: CLEANUP_STATE, from: PROGRESS_UPDATE_STATE");
                                        state = UpdaterState.CLEANUP_STATE;
                                        updateList.get(currentDevice).setStatus(UpdateStatus.REBOOTING);
                                    }
                                }
                                break;
                            }

                            case CLEANUP_STATE: {
                                // Zone 0, where pairDeviceForUpdate paired the device, is reset
                                // and a search started; the shared statuses are cleared after the
                                // 10-second wait so the next step starts clean.
                                controller.resetZone(SpeakerEnums.ZoneLayout.ZONE_0);
                                controller.startSearchingForPlayFiDevices();
                                try {
                                    Thread.sleep(10000);
                                } catch (InterruptedException e) {
                                    UpdateLog.error(logTag, logPrefix + "Thread Interrupted");
                                }
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " cleaning common update variables in CLEANUP_STATE");
                                clearUpdateState();

                                boolean bWaitalittle = true;
                                UpdateType2 deviceUpdateType = updateList.get(currentDevice).getUpdateType();
                                // A finished normal update goes straight to selecting the next
                                // device; a finished recovery update switches the device to
                                // NORMAL_UPDATE and returns to WEB_SERVER_START_STATE for the same
                                // index, after waiting for the device to come back.
                                switch (deviceUpdateType) {
                                    case NORMAL_UPDATE:
                                        state = UpdaterState.SELECT_DEVICE_TO_UPDATE_STATE;
                                        bWaitalittle = false;
                                        break;
                                    case RECOVERY_UPDATE:
                                        // Change type and send us back to WEB_SERVER_START_STATE...
                                        UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Switching TYPE to: NORMAL_UPDATE, from: SYS0_UPDATE");
                                        updateList.get(currentDevice).setUpdateType(UpdateType2.NORMAL_UPDATE);
                                        state = UpdaterState.WEB_SERVER_START_STATE;
                                        break;
                                    default:
                                        break;
                                }
                                // The wait is 60 seconds, then up to 180 checks about a second
                                // apart for a recovery device reporting 103800..104999, about 240
                                // seconds in all; not finding it moves to FAILURE_STATE. For a
                                // type other than recovery nothing is checked, so that wait always
                                // ends in FAILURE_STATE.
                                if (bWaitalittle) {
                                    UpdateLog.verbose(logTag, logPrefix + " " + updateType + " In CLEANUP_STATE; going to wait for device to finish reboot. Sleep time: 60000");
                                    try {
                                        Thread.sleep(60000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    boolean bFoundDevice = false;
                                    for (int i = 0; i < 180; i++) {
                                        UpdateLog.verbose(logTag, logPrefix + " " + updateType + " CLEANUP_STATE loop for WAIT_FOR_DEVICE_REBOOT. i = " + i);
                                        if (deviceUpdateType == UpdateType2.RECOVERY_UPDATE) {
                                            bFoundDevice = checkIfRecoveryCompletedFor(updateList.get(currentDevice), 103800, 104999);
                                        }
                                        if (bFoundDevice) {
                                            break;
                                        }
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (!bFoundDevice) {
                                        UpdateLog.error(logTag, logPrefix + " " + updateType + " Device not found after reboot! Waited 240 for device " + currentDevice);
                                        UpdateLog.error(logTag, logPrefix + " " + updateType + " Switching State to: FAILURE_STATE, from: CLEANUP_STATE");
                                        state = UpdaterState.FAILURE_STATE;
                                    }
                                }
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Switching State to: " + state + ", from: CLEANUP_STATE");
                                break;
                            }

                            case SEARCH_FOR_DEVICES_STATE:
                                // Stop when every device is unavailable or has failed
                                if (allDevicesUnavailableOrFailed(updateList)) {
                                    UpdateLog.error(logTag, logPrefix + " " + updateType + " All devices show failure!!! Terminating!!!");
                                    terminate();
                                    break;
                                }
                                // Only devices of type NORMAL_UPDATE are checked; done means
                                // COMPLETE or RECOVERY_CREATED, failed means FAILURE,
                                // DEVICE_UNAVAILABLE or UPDATE_FAILED_TO_INITIALIZE, and TIMEOUT
                                // or any other status keeps the thread waiting.
                                if (areAllUpdatedOrFailed(updateType, updateList)) {
                                    timeoutCount = 0;
                                    UpdateLog.verbose(logTag, logPrefix + " " + updateType + "completed with areAllUpdatedOrFailed");
                                    UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Switching State to: COMPLETE_UPDATE_STATE, from: SEARCH_FOR_DEVICES_STATE");
                                    state = UpdaterState.COMPLETE_UPDATE_STATE;
                                    break;
                                } else {
                                    // Each waiting pass adds one; past 360 every unfinished device
                                    // becomes TIMEOUT and the thread stops, otherwise the count is
                                    // stored as their error code.
                                    timeoutCount++;
                                    UpdateLog.verbose(logTag, logPrefix + " " + updateType + " SEARCH_FOR_DEVICES_STATE counting timeout = " + timeoutCount);
                                    if (timeoutCount > 360) {
                                        UpdateLog.verbose(logTag, logPrefix + " " + updateType + " SEARCH_FOR_DEVICES_STATE Passed Timeout!! Terminating!");
                                        for (UpdateState device : updateList) {
                                            if ((null != device) && (device.getStatus() != UpdateStatus.COMPLETE) && (device.getStatus() != UpdateStatus.FAILURE) && (device.getStatus() != UpdateStatus.DEVICE_UNAVAILABLE) && (device.getStatus() != UpdateStatus.UPDATE_FAILED_TO_INITIALIZE)) {
                                                device.setStatus(UpdateStatus.TIMEOUT);
                                            }
                                        }
                                        terminate();
                                    } else {
                                        // Store the timeout count as the error code for any non-complete devices so that we can report it back to the user.
                                        for (UpdateState device : updateList) {
                                            if ((null != device) && (device.getStatus() != UpdateStatus.COMPLETE) && (device.getStatus() != UpdateStatus.FAILURE) && (device.getStatus() != UpdateStatus.DEVICE_UNAVAILABLE) && (device.getStatus() != UpdateStatus.UPDATE_FAILED_TO_INITIALIZE)) {
                                                device.setErrorCode(timeoutCount);
                                            }
                                        }
                                    }
                                }
                                // Every 30th waiting pass starts another device search; the
                                // branches above that break out of the switch skip this check.
                                if ((timeoutCount % 30) == 0) {
                                    controller.startSearchingForPlayFiDevices();
                                }
                                break;

                            case COMPLETE_UPDATE_STATE:
                                terminate();
                                break;

                            case FAILURE_STATE:
                                // The current device is marked failed and selection moves on after
                                // it; zone 0 is reset and the shared state cleared after a
                                // 10-second wait, as in cleanup.
                                updateList.get(currentDevice).setStatus(UpdateStatus.FAILURE);
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Switching State to: SELECT_DEVICE_TO_UPDATE_STATE, from: FAILURE_STATE");
                                state = UpdaterState.SELECT_DEVICE_TO_UPDATE_STATE;
                                controller.resetZone(SpeakerEnums.ZoneLayout.ZONE_0);
                                controller.startSearchingForPlayFiDevices();
                                try {
                                    Thread.sleep(10000);
                                } catch (InterruptedException e) {
                                    UpdateLog.error(logTag, logPrefix + "Thread Interrupted");
                                }
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " cleaning common update variables in FAILURE_STATE");
                                clearUpdateState();
                                break;

                            default:
                                break;
                        }
                        UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Exiting with " + state + " with mCurrentDevice = " + currentDevice);
                        // This is how a device's normal update ends in this thread: CLEANUP_STATE
                        // never sets COMPLETE, but a device reporting exactly the bundled version
                        // is set COMPLETE here on every pass, whatever its earlier status.
                        checkIfUpdateComplete(updateList, currentPlayFiVersion);
                    }
                    // Runs terminate's cleanup again after the loop, whether the loop ended
                    // through terminate here or from stopUpdate.
                    releaseLocks();
                    stopHostingUpdateFiles();
                    if (null != mainActivityClass) {
                        Intent intent = new Intent(context, UpdateNotificationService.class);
                        context.stopService(intent);
                    }

                    UpdateLog.verbose(logTag, logPrefix + "cleaning common update variables at end of thread");
                    clearUpdateState();

                    UpdateLog.verbose(logTag, logPrefix + "DeviceUpdaterThread2 - terminating UpdaterThreadId: " + startTime);
                    boolean remoteUpdateExists = false;
                    // The remote list is built now, after the paired updates, and a remote thread
                    // is started only if that list is non-empty and stopUpdate did not end this
                    // run; the new thread is stored in the manager's field so stopUpdate can stop
                    // it.
                    List<UpdateState> localUpdateList = createListOfDevicesToUpdate(DeviceSelection.REMOTE);
                    if (0 < localUpdateList.size()) {
                        remoteUpdateExists = true;
                    }
                    UpdateLog.verbose(logTag, logPrefix + "DeviceUpdaterThread2 - terminating remoteUpdateExists: " + remoteUpdateExists);
                    // Stores this thread's list so getCurrentUpdateList keeps showing the final
                    // paired statuses after the thread ends.
                    pairedUpdateList = getUpdateList();
                    if (remoteUpdateExists && !terminatedExternally) {
                        if (updaterThreadType == UpdaterThreadType.MULTI_REMOTE_DEVICE_UPDATER_THREAD) {
                            multiRemoteUpdateThread = new MultiRemoteUpdateThread();
                            multiRemoteUpdateThread.start();
                        } else {
                            remoteUpdateThread = new RemoteUpdateThread();
                            remoteUpdateThread.start();
                        }
                    }
                }
            }
        }

        /**
         * May be called from the loop or from stopUpdate on another thread; it cleans up at once
         * and drops running to 0, and the loop ends at its next check.
         */
        public void terminate() {
            UpdateLog.debug("temp4", "DeviceUpdaterThread2 terminated!");

            releaseLocks();
            stopHostingUpdateFiles();
            if (null != mainActivityClass) {
                Intent intent = new Intent(context, UpdateNotificationService.class);
                context.stopService(intent);
            }
            UpdateLog.verbose(logTag, logPrefix + "cleaning common update variables in terminate()");
            clearUpdateState();
            running = 0;
        }
    }

    /**
     * Updates remote-range devices one at a time without pairing, in two passes: first the
     * recovery archive to each device that needs it, then the main archive to all. Requests and
     * status queries go through controller commands, and completion is read from each device's
     * reported version.
     */
    private class RemoteUpdateThread extends Thread {
        private volatile int running;
        private long lastProgressTime;
        private UpdateType updateType;
        private UpdaterState state;
        private long startTime = System.currentTimeMillis();
        private int currentDevice = -1;
        private int timeoutCount = 0;
        private List<UpdateState> updateList = null;
        private boolean terminatedExternally = false;

        RemoteUpdateThread() {
        }

        List<UpdateState> getUpdateList() {
            return updateList;
        }

        boolean isRunning() {
            return (this.running == ThreadRunning);
        }

        @Override
        public void run() {
            running = ThreadRunning;
            UpdateLog.verbose(logTag, logPrefix + "DeviceUpdaterThread - starting UpdaterThreadId: " + startTime);
            acquireLocks();

            timeoutCount = 0;
            // Same zone reset and 10-second discovery wait as the paired thread.
            if (0 < controller.numberOfPairedZones()) {
                for (int i = 0; i < 6; ++i) {
                    controller.resetZone(controller.getZoneFromId(i));
                }
                controller.startSearchingForPlayFiDevices();
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    UpdateLog.error(logTag, logPrefix + "Thread Interrupted");
                }
            }
            // Built from current devices; with none, terminate runs and nothing else follows.
            updateList = createListOfDevicesToUpdate(DeviceSelection.REMOTE);
            if (0 == updateList.size()) {
                UpdateLog.error(logTag, logPrefix + "ERROR - no devices in update list!");
                terminate(false);
            } else {
                // Start with the SYS0 (recovery) updates
                updateType = UpdateType.SYS0_UPDATE;
                // false gives every device NORMAL_UPDATE, the type selectDeviceToUpdate and
                // areAllUpdatedOrFailed look for in both passes.
                prepareDevicesForUpdate(updateList, false);
                if (allDevicesUnavailable(updateList)) {
                    UpdateLog.error(logTag, logPrefix + "ERROR - ALL devices in update list are IN-USE!");
                    terminate(false);
                } else {
                    // This state only leads to selection; it is also where the normal pass enters
                    // after the recovery pass.
                    state = UpdaterState.WEB_SERVER_START_STATE;

                    UpdateLog.info(logTag, logPrefix + "DeviceUpdaterThread startHostingUpdateFiles()");
                    startHostingUpdateFiles();

                    if (null != mainActivityClass) {
                        Intent intent = new Intent(context, UpdateNotificationService.class);
                        context.startService(intent);
                    }

                    while (running == ThreadRunning) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            UpdateLog.error(logTag, logPrefix + "Thread Interrupted");
                        }

                        UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Entering " + state + " with mCurrentDevice = " + currentDevice);

                        switch (state) {

                            case WEB_SERVER_START_STATE:
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Entering WEB_SERVER_START_STATE with mCurrentDevice = " + currentDevice);
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " In WEB_SERVER_START_STATE with mCurrentDevice = " + currentDevice);
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Switching State to: SELECT_DEVICE_TO_UPDATE_STATE, from: WEB_SERVER_START_STATE");
                                state = UpdaterState.SELECT_DEVICE_TO_UPDATE_STATE;
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Exiting WEB_SERVER_START_STATE with mCurrentDevice = " + currentDevice);
                                break;

                            case SELECT_DEVICE_TO_UPDATE_STATE:
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Entering SELECT_DEVICE_TO_UPDATE_STATE with mCurrentDevice = " + currentDevice);
                                // A -1 result is stored too, so once a pass runs out of devices
                                // the next selection starts again at index 0; this is what lets
                                // the normal pass visit the whole list after the recovery pass.
                                currentDevice = selectDeviceToUpdate(updateType, updateList, currentDevice, currentPlayFiVersion);
                                UpdateLog.verbose(logTag, logPrefix + "selectDeviceToUpdate returned mCurrentDevice: " + currentDevice);
                                if (currentDevice < 0) {
                                    if (-1 == currentDevice) {
                                        UpdateLog.debug(logTag, logPrefix + " " + updateType + " selectDeviceToUpdate returned -1! Moving to SEARCH_FOR_DEVICES_STATE");
                                        state = UpdaterState.SEARCH_FOR_DEVICES_STATE;
                                    } else if (-2 == currentDevice) {
                                        UpdateLog.error(logTag, logPrefix + " " + updateType + " SELECT_DEVICE_TO_UPDATE_STATE - ERROR from selectDeviceToUpdate move to FAILURE_STATE");
                                        state = UpdaterState.FAILURE_STATE;
                                    }
                                } else {
                                    UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Switching State to: CONNECT_TO_DEVICE_STATE, from: SELECT_DEVICE_TO_UPDATE_STATE");
                                    state = UpdaterState.CONNECT_TO_DEVICE_STATE;
                                }
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Exiting SELECT_DEVICE_TO_UPDATE_STATE with mCurrentDevice = " + currentDevice);
                                break;

                            case CONNECT_TO_DEVICE_STATE:
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Entering CONNECT_TO_DEVICE_STATE with mCurrentDevice = " + currentDevice);
                                // No pairing is done for a remote update; the status is only set
                                // for reporting.
                                updateList.get(currentDevice).setStatus(UpdateStatus.CONNECTING_DEVICE_FOR_UPDATE);
                                state = UpdaterState.SEND_UPDATE_MESSAGE_STATE;
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Exiting CONNECT_TO_DEVICE_STATE with mCurrentDevice = " + currentDevice);
                                break;

                            case SEND_UPDATE_MESSAGE_STATE: {
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Entering SEND_UPDATE_MESSAGE_STATE with mCurrentDevice = " + currentDevice);

                                UpdateState playerIdCallbackState = updateList.get(currentDevice);
                                // sendUpdateRequest sends through the controller and returns a
                                // code: 1 goes straight to cleanup, 3 fails the device with -669
                                // and goes to cleanup, and any other code, 0 included, moves to
                                // progress tracking.
                                int updateCode = sendUpdateRequest(updateType, playerIdCallbackState);

                                UpdateLog.info(logTag, logPrefix + " " + updateType + " updateCode: " + updateCode);

                                if (0 == updateCode) {
                                    UpdateLog.error(logTag, logPrefix + "sendUpdateMessage returned UPDATE_REQUEST_RESULT_NONE!");
                                }
                                switch (updateCode) {
                                    case 1:
                                        UpdateLog.verbose(logTag, logPrefix + " " + updateType + " UPDATE_REQUEST_RESULT_REBOOT Switching State to: CLEANUP_STATE, from: SEND_UPDATE_MESSAGE_STATE");
                                        state = UpdaterState.CLEANUP_STATE;
                                        break;
                                    case 3:
                                        playerIdCallbackState.setStatus(UpdateStatus.FAILURE);
                                        playerIdCallbackState.setProgress(-669);
                                        state = UpdaterState.CLEANUP_STATE;
                                        break;
                                    default:
                                        UpdateLog.verbose(logTag, logPrefix + " " + updateType + " UPDATE_REQUEST_RESULT_DOWNLOAD Switching State to: PROGRESS_UPDATE_STATE, from: SEND_UPDATE_MESSAGE_STATE");
                                        state = UpdaterState.PROGRESS_UPDATE_STATE;
                                        break;
                                }
                                lastProgressTime = System.currentTimeMillis();
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Exiting SEND_UPDATE_MESSAGE_STATE with mCurrentDevice = " + currentDevice);
                                break;
                            }

                            case PROGRESS_UPDATE_STATE: {
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Entering PROGRESS_UPDATE_STATE with mCurrentDevice = " + currentDevice);
                                UpdateState updateState = updateList.get(currentDevice);
                                // checkRemoteProgress queries the device's status text on each
                                // pass.
                                boolean bProgressUpdated = checkRemoteProgress(updateState);
                                long currentTime = System.currentTimeMillis();

                                UpdateLog.verbose(logTag, logPrefix + "PROGRESS_UPDATE_STATE - bProgressUpdated: " + bProgressUpdated + ", currentTime: " + currentTime + ", mLastTimeProgressWasUpdated: " + lastProgressTime + ", delta: " + (currentTime - lastProgressTime));

                                if (bProgressUpdated) {
                                    lastProgressTime = currentTime;
                                } else if ((updateType == UpdateType.SYS0_UPDATE) && ((currentTime - lastProgressTime) > (15 * 60 * 1000))) { // 15 minutes for recovery
                                    updateState.setStatus(UpdateStatus.FAILURE);
                                    updateState.setProgress(-668);
                                } else if ((updateType != UpdateType.SYS0_UPDATE) && ((currentTime - lastProgressTime) > (3 * 60 * 1000))) { // 3 minutes otherwise
                                    updateState.setStatus(UpdateStatus.FAILURE);
                                    updateState.setProgress(-667);
                                }
                                if (updateType == UpdateType.SYS0_UPDATE) {
                                    // A recovery pass is done for this device once it reports a
                                    // version in 103800..104999; a normal pass once it reports
                                    // exactly the bundled version, which also sets COMPLETE.
                                    if (checkIfRecoveryCompletedFor(updateState, 103800, 104999)) {
                                        UpdateLog.error(logTag, logPrefix + " " + updateType + " recovery completion detected!");
                                        UpdateLog.error(logTag, logPrefix + " " + updateType + " Switching State to: CLEANUP_STATE, from: PROGRESS_UPDATE_STATE");
                                        state = UpdaterState.CLEANUP_STATE;
                                    }
                                } else if (updateType == UpdateType.NORMAL_UPDATE) {
                                    if (checkIfUpdateCompleted(updateState, currentPlayFiVersion, false)) {
                                        UpdateLog.error(logTag, logPrefix + " " + updateType + " recovery completion detected!");
                                        UpdateLog.error(logTag, logPrefix + " " + updateType + " Switching State to: CLEANUP_STATE, from: PROGRESS_UPDATE_STATE");
                                        state = UpdaterState.CLEANUP_STATE;
                                    }
                                }

                                if (updateState.getStatus() == UpdateStatus.FAILURE) {
                                    UpdateLog.error(logTag, logPrefix + " " + updateType + " Received FAILURE message from speaker!");
                                    UpdateLog.error(logTag, logPrefix + " " + updateType + " Switching State to: FAILURE_STATE, from: PROGRESS_UPDATE_STATE");
                                    state = UpdaterState.FAILURE_STATE;
                                }
                                // Runs last: a status containing Verifying, Installing, Install
                                // Complete or Rebooting moves to cleanup even when FAILURE_STATE
                                // was chosen just above, and the device keeps the status it has.
                                String remoteStatus = getRemoteUpdateStatus(updateState.getController());
                                if ((null != remoteStatus) && (remoteStatus.contains("Verifying") || remoteStatus.contains("Installing") || remoteStatus.contains("Install Complete") || remoteStatus.contains("Rebooting"))) {
                                    UpdateLog.error(logTag, logPrefix + " " + updateType + " Reboot Status detected!");
                                    UpdateLog.error(logTag, logPrefix + " " + updateType + " Switching State to: CLEANUP_STATE, from: PROGRESS_UPDATE_STATE");
                                    state = UpdaterState.CLEANUP_STATE;
                                }

                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Exiting PROGRESS_UPDATE_STATE with mCurrentDevice = " + currentDevice);
                                break;
                            }

                            case CLEANUP_STATE:
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Entering CLEANUP_STATE with mCurrentDevice = " + currentDevice);
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " cleaning common update variables in CLEANUP_STATE");
                                // Cleanup only clears shared state and selects the next device;
                                // this device's completion is recorded by the version checks after
                                // each pass.
                                clearUpdateState();
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Switching State to: SELECT_DEVICE_TO_UPDATE_STATE, from: CLEANUP_STATE");
                                state = UpdaterState.SELECT_DEVICE_TO_UPDATE_STATE;
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Exiting CLEANUP_STATE with mCurrentDevice = " + currentDevice);
                                break;

                            case SEARCH_FOR_DEVICES_STATE:
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Entering SEARCH_FOR_DEVICES_STATE with mCurrentDevice = " + currentDevice);
                                // Stop when every device is unavailable or has failed
                                if (allDevicesUnavailableOrFailed(updateList)) {
                                    UpdateLog.error(logTag, logPrefix + " " + updateType + " All devices show failure!!! Terminating!!!");
                                    terminate(false);
                                } else if (areAllUpdatedOrFailed(updateType, updateList)) {
                                    timeoutCount = 0;
                                    switch (updateType) {
                                        case SYS0_UPDATE:
                                            UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Switching TYPE to: NORMAL_UPDATE, from: SYS0_UPDATE");
                                            updateType = UpdateType.NORMAL_UPDATE;
                                            state = UpdaterState.WEB_SERVER_START_STATE;
                                            UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Switching STATE to: WEB_SERVER_START_STATE, from: SEARCH_FOR_DEVICES_STATE");
                                            break;
                                        case NORMAL_UPDATE:
                                            UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Switching State to: COMPLETE_UPDATE_STATE, from: SEARCH_FOR_DEVICES_STATE");
                                            state = UpdaterState.COMPLETE_UPDATE_STATE;
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    // Waiting passes count toward the same 360 limit as in the
                                    // paired thread; the count restarts at 0 when a pass
                                    // completes, and every 30th waiting pass starts a device
                                    // search.
                                    ++timeoutCount;
                                    UpdateLog.verbose(logTag, logPrefix + " " + updateType + " SEARCH_FOR_DEVICES_STATE counting timeout = " + timeoutCount);
                                    if (timeoutCount > 360) {
                                        UpdateLog.verbose(logTag, logPrefix + " " + updateType + " SEARCH_FOR_DEVICES_STATE Passed Timeout!! Terminating!");
                                        for (UpdateState device : updateList) {
                                            if ((null != device) && (device.getStatus() != UpdateStatus.COMPLETE) && (device.getStatus() != UpdateStatus.FAILURE) && (device.getStatus() != UpdateStatus.DEVICE_UNAVAILABLE) && (device.getStatus() != UpdateStatus.UPDATE_FAILED_TO_INITIALIZE)) {
                                                device.setStatus(UpdateStatus.TIMEOUT);
                                            }
                                        }
                                        terminate(false);
                                    } else {
                                        // Store the timeout count as the error code for any non-complete devices so that we can report it back to the user.
                                        for (UpdateState device : updateList) {
                                            if ((null != device) && (device.getStatus() != UpdateStatus.COMPLETE) && (device.getStatus() != UpdateStatus.FAILURE) && (device.getStatus() != UpdateStatus.DEVICE_UNAVAILABLE) && (device.getStatus() != UpdateStatus.UPDATE_FAILED_TO_INITIALIZE)) {
                                                device.setErrorCode(timeoutCount);
                                            }
                                        }
                                    }
                                    if ((timeoutCount % 30) == 0) {
                                        controller.startSearchingForPlayFiDevices();
                                    }
                                }
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Exiting SEARCH_FOR_DEVICES_STATE with mCurrentDevice = " + currentDevice);
                                break;

                            case COMPLETE_UPDATE_STATE:
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Entering COMPLETE_UPDATE_STATE with mCurrentDevice = " + currentDevice);
                                terminate(false);
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Exiting COMPLETE_UPDATE_STATE with mCurrentDevice = " + currentDevice);
                                break;

                            case FAILURE_STATE:
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Entering FAILURE_STATE with mCurrentDevice = " + currentDevice);
                                // The current device is marked failed and selection continues
                                // after it; no zone reset follows, as nothing was paired.
                                updateList.get(currentDevice).setStatus(UpdateStatus.FAILURE);
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Switching State to: SELECT_DEVICE_TO_UPDATE_STATE, from: FAILURE_STATE");
                                state = UpdaterState.SELECT_DEVICE_TO_UPDATE_STATE;
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " cleaning common update variables in FAILURE_STATE");
                                clearUpdateState();
                                UpdateLog.verbose(logTag, logPrefix + " " + updateType + " Exiting FAILURE_STATE with mCurrentDevice = " + currentDevice);
                                break;

                            default:
                                break;
                        }

                        // After every state, devices at exactly the bundled version become
                        // COMPLETE; during the recovery pass, devices reporting 103800..104999
                        // also become RECOVERY_CREATED, including those already in that range
                        // before the update.
                        checkIfUpdateComplete(updateList, currentPlayFiVersion);

                        if (updateType == UpdateType.SYS0_UPDATE) {
                            UpdateLog.verbose(logTag, logPrefix + "mUpdateType is SYS0_UPDATE; about to call checkIfRecoveryCompleted");
                            checkIfRecoveryCompleted(updateList, 103800, 104999);
                        }
                    }
                    releaseLocks();
                    stopHostingUpdateFiles();
                    if (null != mainActivityClass) {
                        Intent intent = new Intent(context, UpdateNotificationService.class);
                        context.stopService(intent);
                    }

                    UpdateLog.verbose(logTag, logPrefix + "cleaning common update variables at end of thread");
                    clearUpdateState();

                    UpdateLog.verbose(logTag, logPrefix + "DeviceUpdaterThread - terminating UpdaterThreadId: " + startTime);

                    // After an external stop each device is asked to cancel its remote update; the
                    // results are not checked.
                    if (terminatedExternally) {
                        for (UpdateState device : updateList) {
                            UpdateLog.warn(logTag, logPrefix + "requesting remote cancel update on " + device.getName() + ", id: " + device.getPlayerId());
                            requestCancelRemoteUpdate(device.getController());
                        }
                    }
                }
            }
        }

        /**
         * Records whether stopUpdate called it; run reads the flag after the loop to decide on
         * cancel requests.
         */
        public void terminate(boolean terminatedExternally) {
            UpdateLog.debug("temp4", "DeviceUpdaterThread terminated! - terminatedExternally" + terminatedExternally);
            this.terminatedExternally = terminatedExternally;

            releaseLocks();
            stopHostingUpdateFiles();
            if (null != mainActivityClass) {
                Intent intent = new Intent(context, UpdateNotificationService.class);
                context.stopService(intent);
            }
            UpdateLog.verbose(logTag, logPrefix + "cleaning common update variables in terminate()");
            clearUpdateState();
            running = 0;
        }
    }

    /**
     * Per-device progress in MultiRemoteUpdateThread: a NOT_SENT value means the next pass sends
     * that request, and the matching SENT value means it waits for completion. The order is
     * recovery, final, then MCU when needed, ending in UPDATE_COMPLETE or UPDATE_FAILED.
     */
    private enum SentStatus {
        NOT_SENT_RECOVERY_UPDATE,
        SENT_RECOVERY_UPDATE,
        NOT_SENT_FINAL_UPDATE,
        SENT_FINAL_UPDATE,
        NOT_SENT_MCU_UPDATE,
        SENT_MCU_UPDATE,
        UPDATE_COMPLETE,
        UPDATE_FAILED,
    }

    /**
     * Updates all remote-range devices at once: every pass sends whatever request each device is
     * due, refreshes progress timestamps, advances devices whose request completed and fails
     * devices that stayed quiet too long, until every device has a final status.
     */
    private class MultiRemoteUpdateThread extends Thread {
        private volatile int running;
        private long startTime = System.currentTimeMillis();
        /**
         * Filled once at start and handed out live by getDevices, so callers see status changes as
         * they happen.
         */
        private final List<UpdateState> devices = new ArrayList<>();
        /**
         * Both maps are keyed by player ID; every device gets a timestamp at start, which
         * checkDeviceTimeouts relies on when it unboxes the value.
         */
        private final Map<String, SentStatus> sentStatusById = new HashMap<>();
        private final Map<String, Long> lastUpdateTimeById = new HashMap<>();
        private boolean terminatedExternally = false;

        MultiRemoteUpdateThread() {
        }

        List<UpdateState> getDevices() {
            return devices;
        }

        boolean isRunning() {
            return (this.running == ThreadRunning);
        }

        @Override
        public void run() {
            running = ThreadRunning;
            UpdateLog.verbose(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - starting UpdaterThreadId: " + startTime);
            acquireLocks();

            if (0 < controller.numberOfPairedZones()) {
                for (int i = 0; i < 6; ++i) {
                    controller.resetZone(controller.getZoneFromId(i));
                }
                controller.startSearchingForPlayFiDevices();
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    UpdateLog.error(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - Thread Interrupted");
                }
            }
            List<UpdateState> updateList = createListOfDevicesToUpdate(DeviceSelection.REMOTE);
            if (0 == updateList.size()) {
                UpdateLog.error(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - ERROR - no devices in update list!");
                terminate(false);
            } else {
                devices.clear();
                devices.addAll(updateList);
                // First request per device: 103800..104999 goes straight to the final update,
                // anything older than the bundled version starts with recovery, and an up-to-date
                // device with an older MCU starts with the MCU update. With bundled 300100, 104500
                // gets NOT_SENT_FINAL_UPDATE and 300010 gets NOT_SENT_RECOVERY_UPDATE.
                for (UpdateState device : devices) {
                    lastUpdateTimeById.put(device.getPlayerId(), System.currentTimeMillis());
                    int playFiVersion = parseVersion(extractDigits(device.getVersion()));
                    if ((playFiVersion <= 104999) && (playFiVersion >= 103800)) {
                        sentStatusById.put(device.getPlayerId(), SentStatus.NOT_SENT_FINAL_UPDATE);
                    } else if (playFiVersion < currentPlayFiVersion) {
                        sentStatusById.put(device.getPlayerId(), SentStatus.NOT_SENT_RECOVERY_UPDATE);
                    } else if (hasMcuUpdate(device)) {
                        sentStatusById.put(device.getPlayerId(), SentStatus.NOT_SENT_MCU_UPDATE);
                    }
                }

                // false sets every device to NORMAL_UPDATE and PLEASE_WAIT; the SentStatus map,
                // not that type, drives this thread.
                prepareDevicesForUpdate(devices, false);
                if (allDevicesUnavailable(devices)) {
                    UpdateLog.error(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - ERROR - ALL devices in update list are IN-USE!");
                    terminate(false);
                } else {
                    UpdateLog.info(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - startHostingUpdateFiles()");
                    startHostingUpdateFiles();

                    if (null != mainActivityClass) {
                        Intent intent = new Intent(context, UpdateNotificationService.class);
                        context.startService(intent);
                    }

                    while (running == ThreadRunning) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            UpdateLog.error(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - Thread Interrupted");
                        }

                        // Order within a pass matters: requests go out first, progress then
                        // refreshes timestamps, completions advance states, and the timeout check
                        // last sees the refreshed times.
                        sendPendingRemoteUpdates(devices, sentStatusById, lastUpdateTimeById);
                        updateProgressTimestamps(devices, lastUpdateTimeById);
                        advanceSentUpdateStates(devices, sentStatusById, lastUpdateTimeById);
                        checkDeviceTimeouts(devices, sentStatusById, lastUpdateTimeById);

                        // Finished when every device is COMPLETE, FAILURE,
                        // UPDATE_FAILED_TO_INITIALIZE, DEVICE_UNAVAILABLE or TIMEOUT.
                        if (areAllDevicesFinished(devices)) {
                            UpdateLog.warn(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - checkAllDeviceCompleteOrFailed returned TRUE. Exiting update!");
                            terminate(false);
                        }
                    }

                    // Stores the final device list so getCurrentUpdateList still shows it after
                    // this thread ends.
                    remoteUpdateList = getDevices();

                    releaseLocks();
                    stopHostingUpdateFiles();
                    if (null != mainActivityClass) {
                        Intent intent = new Intent(context, UpdateNotificationService.class);
                        context.stopService(intent);
                    }

                    UpdateLog.verbose(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - cleaning common update variables at end of thread");
                    clearUpdateState();

                    UpdateLog.verbose(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - terminating UpdaterThreadId: " + startTime);

                    if (terminatedExternally) {
                        for (UpdateState device : devices) {
                            UpdateLog.warn(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - requesting remote cancel update on " + device.getName() + ", id: " + device.getPlayerId());
                            requestCancelRemoteUpdate(device.getController());
                        }
                    }
                }
            }
        }

        public void terminate(boolean terminatedExternally) {
            UpdateLog.debug(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - terminated! - terminatedExternally" + terminatedExternally);
            this.terminatedExternally = terminatedExternally;

            releaseLocks();
            stopHostingUpdateFiles();
            if (null != mainActivityClass) {
                Intent intent = new Intent(context, UpdateNotificationService.class);
                context.stopService(intent);
            }
            UpdateLog.verbose(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - cleaning common update variables in terminate()");
            clearUpdateState();
            running = 0;
        }
    }

    private void sendPendingRemoteUpdates(List<UpdateState> devices, Map<String, SentStatus> sentStatusById, Map<String, Long> lastUpdateTimeById) {
        for (UpdateState device : devices) {
            // Entries are keyed by getPlayerId(), so each device has its own, whatever its
            // firmware version.
            SentStatus sentStatus = sentStatusById.get(device.getPlayerId());
            // Sends the request each device is due, and a 0 code is retried once at once.
            // Afterwards 0 fails the device with -670 and 3 with -669, while 1 and every other
            // code restart its timer and move it to the matching SENT state.
            UpdateLog.verbose(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - sendRemoteUpdateMessageIfNotSent - " + device.getName() + ", sentStatus: " + sentStatus);

            int updateCode;
            UpdateType updateType;
            switch (sentStatus) {
                case NOT_SENT_FINAL_UPDATE:
                    updateType = UpdateType.NORMAL_UPDATE;
                    updateCode = sendUpdateRequest(updateType, device);
                    if (updateCode == 0) {
                        UpdateLog.error(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - " + device.getName() + " sendUpdateMessage returned UPDATE_REQUEST_RESULT_NONE! Retrying NORMAL_UPDATE");
                        updateCode = sendUpdateRequest(updateType, device);
                    }
                    break;

                case NOT_SENT_RECOVERY_UPDATE:
                    updateType = UpdateType.SYS0_UPDATE;
                    updateCode = sendUpdateRequest(updateType, device);
                    if (updateCode == 0) {
                        UpdateLog.error(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - " + device.getName() + " sendUpdateMessage returned UPDATE_REQUEST_RESULT_NONE! Retrying SYS0_UPDATE");
                        updateCode = sendUpdateRequest(updateType, device);
                    }
                    break;

                case NOT_SENT_MCU_UPDATE:
                    updateType = UpdateType.MCU_UPDATE;
                    updateCode = sendUpdateRequest(updateType, device);
                    if (updateCode == 0) {
                        UpdateLog.error(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - " + device.getName() + " sendUpdateMessage returned UPDATE_REQUEST_RESULT_NONE! Retrying MCU_UPDATE");
                        updateCode = sendUpdateRequest(updateType, device);
                    }
                    break;

                // Devices in any SENT or finished state are skipped, leaving their entries
                // unchanged.
                default:
                    UpdateLog.verbose(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - sendRemoteUpdateMessageIfNotSent - " + device.getName() + " already sent message");
                    continue;
            }

            UpdateLog.info(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - " + sentStatus + " updateCode: " + updateCode);

            switch (updateCode) {
                case 0:
                    device.setStatus(UpdateStatus.FAILURE);
                    device.setProgress(-670);
                    sentStatusById.put(device.getPlayerId(), SentStatus.UPDATE_FAILED);
                    break;

                case 1:
                    UpdateLog.verbose(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - " + device.getName() + " - " + updateCode + " UPDATE_REQUEST_RESULT_REBOOT Switching State to: CLEANUP_STATE, from: SEND_UPDATE_MESSAGE_STATE");
                    lastUpdateTimeById.put(device.getPlayerId(), System.currentTimeMillis());
                    switch (sentStatus) {
                        case NOT_SENT_FINAL_UPDATE:
                            // A sent final request sets RECOVERY_CREATED on the device, here and
                            // in the default branch below; recovery and MCU requests keep the
                            // status sendUpdateRequest set.
                            device.setStatus(UpdateStatus.RECOVERY_CREATED);
                            sentStatusById.put(device.getPlayerId(), SentStatus.SENT_FINAL_UPDATE);
                            break;
                        case NOT_SENT_RECOVERY_UPDATE:
                            sentStatusById.put(device.getPlayerId(), SentStatus.SENT_RECOVERY_UPDATE);
                            break;
                        case NOT_SENT_MCU_UPDATE:
                            sentStatusById.put(device.getPlayerId(), SentStatus.SENT_MCU_UPDATE);
                            break;
                        default:
                            break;
                    }
                    break;

                case 3:
                    device.setStatus(UpdateStatus.FAILURE);
                    device.setProgress(-669);
                    sentStatusById.put(device.getPlayerId(), SentStatus.UPDATE_FAILED);
                    break;

                default:
                    UpdateLog.verbose(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - " + device.getName() + " - " + updateCode + " UPDATE_REQUEST_RESULT_DOWNLOAD Switching State to: PROGRESS_UPDATE_STATE, from: SEND_UPDATE_MESSAGE_STATE");
                    lastUpdateTimeById.put(device.getPlayerId(), System.currentTimeMillis());
                    switch (sentStatus) {
                        case NOT_SENT_FINAL_UPDATE:
                            device.setStatus(UpdateStatus.RECOVERY_CREATED);
                            sentStatusById.put(device.getPlayerId(), SentStatus.SENT_FINAL_UPDATE);
                            break;
                        case NOT_SENT_RECOVERY_UPDATE:
                            sentStatusById.put(device.getPlayerId(), SentStatus.SENT_RECOVERY_UPDATE);
                            break;
                        case NOT_SENT_MCU_UPDATE:
                            sentStatusById.put(device.getPlayerId(), SentStatus.SENT_MCU_UPDATE);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Any progress seen by checkRemoteProgress restarts the device's timeout clock.
     */
    private void updateProgressTimestamps(List<UpdateState> devices, Map<String, Long> lastUpdateTimeById) {
        for (UpdateState device : devices) {
            boolean bProgressUpdated = checkRemoteProgress(device);
            UpdateLog.verbose(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - checkAllRemoteProgressUpdate - " + device.getName() + ", progressUpdated: " + bProgressUpdated);
            if (bProgressUpdated) {
                lastUpdateTimeById.put(device.getPlayerId(), System.currentTimeMillis());
            }
        }
    }

    /**
     * sentStatus is read once per device at the top, so a device moves at most one step per pass.
     * Recovery counts as done at 104003..104999 here, a higher lower bound than the 103800 the
     * other threads use, and the final request then goes out on the next pass.
     */
    private void advanceSentUpdateStates(List<UpdateState> devices, Map<String, SentStatus> sentStatusById, Map<String, Long> lastUpdateTimeById) {
        for (UpdateState device : devices) {
            SentStatus sentStatus = sentStatusById.get(device.getPlayerId());
            if (sentStatus == SentStatus.SENT_RECOVERY_UPDATE) {
                if (checkIfRecoveryCompletedFor(device, 104003, 104999)) {
                    UpdateLog.error(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - " + device.getName() + " recovery completion detected!");
                    UpdateLog.error(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - " + device.getName() + " Switching State to: MultiUpdateSentEnum.NOT_SENT_FINAL_UPDATE, from: MultiUpdateSentEnum.SENT_RECOVERY_UPDATE");
                    sentStatusById.put(device.getPlayerId(), SentStatus.NOT_SENT_FINAL_UPDATE);
                    lastUpdateTimeById.put(device.getPlayerId(), System.currentTimeMillis());
                }
            }

            // Queried every pass for every device; when a final update completes and an MCU update
            // is pending, the device moves to NOT_SENT_MCU_UPDATE instead of completion, and
            // checkIfUpdateCompleted does not set COMPLETE.
            boolean hasMcuUpdate = hasMcuUpdate(device);
            if (sentStatus == SentStatus.SENT_FINAL_UPDATE) {
                if (checkIfUpdateCompleted(device, currentPlayFiVersion, hasMcuUpdate)) {
                    UpdateLog.error(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - " + device.getName() + " update completion detected!");
                    if (hasMcuUpdate) {
                        UpdateLog.error(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - " + device.getName() + " Switching State to: MultiUpdateSentEnum.NOT_SENT_MCU_UPDATE, from: MultiUpdateSentEnum.SENT_FINAL_UPDATE");
                        sentStatusById.put(device.getPlayerId(), SentStatus.NOT_SENT_MCU_UPDATE);
                    } else {
                        UpdateLog.error(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - " + device.getName() + " Switching State to: MultiUpdateSentEnum.UPDATE_COMPLETE, from: MultiUpdateSentEnum.SENT_FINAL_UPDATE");
                        sentStatusById.put(device.getPlayerId(), SentStatus.UPDATE_COMPLETE);
                    }
                    lastUpdateTimeById.put(device.getPlayerId(), System.currentTimeMillis());
                }
            }

            if (sentStatus == SentStatus.SENT_MCU_UPDATE) {
                // The MCU update counts as done only when the device reports exactly the bundled
                // major and minor.
                if (markMcuUpdateComplete(device)) {
                    UpdateLog.error(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - " + device.getName() + " update completion detected!");
                    UpdateLog.error(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - " + device.getName() + " Switching State to: MultiUpdateSentEnum.UPDATE_COMPLETE, from: MultiUpdateSentEnum.SENT_MCU_UPDATE");
                    sentStatusById.put(device.getPlayerId(), SentStatus.UPDATE_COMPLETE);
                    lastUpdateTimeById.put(device.getPlayerId(), System.currentTimeMillis());
                }
            }
        }
    }

    /**
     * Recovery states allow 1200000 ms without progress, the final and MCU states 360000 ms, and
     * finished devices get no type and are never timed out here. A final update last heard at time
     * 0 fails with -667 at 360001 ms; each NOT_SENT state uses the limit of its SENT state.
     */
    private void checkDeviceTimeouts(List<UpdateState> devices, Map<String, SentStatus> sentStatusById, Map<String, Long> lastUpdateTimeById) {
        long currentTime = System.currentTimeMillis();
        for (UpdateState device : devices) {
            long lastUpdateTime = lastUpdateTimeById.get(device.getPlayerId());
            SentStatus sentStatus = sentStatusById.get(device.getPlayerId());

            UpdateType updateTypeEnum = UpdateType.NORMAL_UPDATE;
            switch (sentStatus) {
                case NOT_SENT_FINAL_UPDATE:
                case NOT_SENT_MCU_UPDATE:
                case SENT_FINAL_UPDATE:
                case SENT_MCU_UPDATE:
                    updateTypeEnum = UpdateType.NORMAL_UPDATE;
                    break;
                case NOT_SENT_RECOVERY_UPDATE:
                case SENT_RECOVERY_UPDATE:
                    updateTypeEnum = UpdateType.SYS0_UPDATE;
                    break;
                case UPDATE_FAILED:
                case UPDATE_COMPLETE:
                    updateTypeEnum = null;
                    break;
                default:
                    break;
            }

            long diff = currentTime - lastUpdateTime;
            UpdateLog.verbose(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - checkAllDeviceTimeout - " + device.getName() + ", difference: " + diff + ", updateTypeEnum: " + updateTypeEnum);
            if ((updateTypeEnum == UpdateType.SYS0_UPDATE) && (diff > 1200000L)) { // 20 minutes for recovery
                UpdateLog.verbose(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - checkAllDeviceTimeout - " + device.getName() + " - SYS0_UPDATE FAILED!");

                device.setStatus(UpdateStatus.FAILURE);
                device.setProgress(-668);
                sentStatusById.put(device.getPlayerId(), SentStatus.UPDATE_FAILED);
            } else if ((updateTypeEnum == UpdateType.NORMAL_UPDATE) && (diff > 360000L)) { // 6 minutes otherwise
                UpdateLog.verbose(logTag, logPrefix + "MultiRemoteDeviceUpdaterThread - checkAllDeviceTimeout - " + device.getName() + " - NORMAL_UPDATE FAILED!");

                device.setStatus(UpdateStatus.FAILURE);
                device.setProgress(-667);
                sentStatusById.put(device.getPlayerId(), SentStatus.UPDATE_FAILED);
            }
        }
    }

    /**
     * Same element order as isMcuVersionNewer, element 0 minor and element 1 major; the product ID
     * here comes from the device's getProductId without an ID argument.
     */
    private boolean markMcuUpdateComplete(UpdateState device) {
        boolean result = false;
        String productId = resolveProductId(device.getController().getProductId());
        if (supportedProductIds.contains(productId)) {
            int[] mcuVersion = controller.getMcuVersion(device.getPlayerId());
            if ((null != mcuVersion) && (mcuVersion.length == 2)) {
                int minor = mcuVersion[0];
                int major = mcuVersion[1];
                Pair<Integer, Integer> versionPair = mcuVersions.get(productId);
                if ((null != versionPair) &&
                    (versionPair.first == major) &&
                    (versionPair.second == minor)) {
                    device.setStatus(UpdateStatus.COMPLETE);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * An empty list counts as finished; the first device in any other status ends the scan with
     * false.
     */
    private boolean areAllDevicesFinished(List<UpdateState> devices) {
        boolean result = true;
        for (UpdateState device : devices) {
            if ((device.getStatus() != UpdateStatus.COMPLETE) &&
                (device.getStatus() != UpdateStatus.FAILURE) &&
                (device.getStatus() != UpdateStatus.UPDATE_FAILED_TO_INITIALIZE) &&
                (device.getStatus() != UpdateStatus.DEVICE_UNAVAILABLE) &&
                (device.getStatus() != UpdateStatus.TIMEOUT))
            {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Adds the device to ZONE_0 with the UPDATE source; an exception from addDevice is ignored
     * because the pairing state is polled anyway. The poll runs once a second while an updater
     * thread is running, up to 26 sleeps as i goes from 0 to 25, so about 26 seconds.
     */
    private boolean pairDeviceForUpdate(UpdateState toDevice) {
        boolean connected = false;
        int i = 0;
        try {
            controller.addDevice(toDevice.getController(), SpeakerEnums.ZoneLayout.ZONE_0, SourceType.UPDATE);
        } catch (Device.DeviceException e) {
            // the pairing result is polled below
        }

        while (isUpdateThreadRunning() && !controller.isPaired(SpeakerEnums.ZoneLayout.ZONE_0)) {
            if (i > 25) {
                break;
            }
            try {
                Thread.sleep(1000);
                UpdateLog.debug(logTag, logPrefix + "Pairing Loop - killTimer: " + i);
            } catch (InterruptedException e) {
                UpdateLog.error(logTag, logPrefix + "Thread Interrupted");
            }
            ++i;
        }
        UpdateLog.debug(logTag, logPrefix + "Exited pairing loop - isDeviceUpdaterThreadRunning(): " + isUpdateThreadRunning() + ", mControllerSDK.weArePaired( ZONE_0 ): " + controller.isPaired(SpeakerEnums.ZoneLayout.ZONE_0) + ", killTimer: " + i);

        // On failure zone 0 is reset and a search started so the retry in the connect state begins
        // from an empty zone.
        if (controller.isPaired(SpeakerEnums.ZoneLayout.ZONE_0)) {
            connected = true;
        } else {
            controller.resetZone(SpeakerEnums.ZoneLayout.ZONE_0);
            controller.startSearchingForPlayFiDevices();
        }
        return connected;
    }

    /**
     * Returns the controller's result code. The version is sent as decimal text; for MCU it is
     * major.minor, so a bundled pair (2, 5) is sent as 2.5 along with the address of the resolved
     * product's archive.
     */
    private int sendUpdateRequest(UpdateType updateType, UpdateState device) {
        int updateCode = 0;
        String updateUrl;
        switch (updateType) {
            case SYS0_UPDATE:
                updateUrl = getRecoveryUpdateUrl();
                UpdateLog.info(logTag, logPrefix + " " + updateType + " requestRemoteRecoveryUpdate - uri: " + updateUrl + ", mSys0PlayFiVersion: " + recoveryPlayFiVersion);

                // Set before the request so progress checks treat the device as creating recovery
                // and only react to a failure text.
                device.setStatus(UpdateStatus.CREATING_RECOVERY);

                updateCode = requestRemoteRecoveryUpdate(device.getController(), getRecoveryUpdateUrl(), "" + recoveryPlayFiVersion);
                break;
            case NORMAL_UPDATE:
                updateUrl = getNormalUpdateUrl();
                UpdateLog.info(logTag, logPrefix + " " + updateType + " requestRemoteFinalUpdate - uri: " + updateUrl + ", mCurrentPlayFiVersion: " + currentPlayFiVersion);

                updateCode = requestRemoteFinalUpdate(device.getController(), updateUrl, "" + currentPlayFiVersion);
                break;
            case MCU_UPDATE:
                String playerId = resolveProductId(device.getController().getProductId());
                String mcuUrl = getMcuUpdateUrl(playerId);
                Pair<Integer, Integer> mcuVersion = mcuVersions.get(playerId);
                String mcuPlayFiVersion = mcuVersion.first + "." + mcuVersion.second;
                UpdateLog.info(logTag, logPrefix + " " + updateType + " requestRemoteRecoveryUpdate - uri: " + mcuUrl + ", convertedProductId: " + playerId + ", productVersion: " + mcuPlayFiVersion);

                device.setStatus(UpdateStatus.MCU_UPDATE);

                updateCode = requestRemoteMcuUpdate(device.getController(), getMcuUpdateUrl(playerId), mcuPlayFiVersion);
                break;
            default:
                break;
        }
        return updateCode;
    }

    /**
     * Used by the paired thread. A recovery request for a device below 120001 and outside
     * 103800..104999 goes as one command with an ID list and the recovery address; other recovery
     * requests use another command with the single ID, the address and the recovery version as
     * text. Returns true for any non-null device, whatever the controller did.
     */
    private boolean sendUpdateMessage(UpdateType updateType, UpdateState toDevice) {
        boolean result = false;
        if (null == toDevice) {
            UpdateLog.error(logTag, logPrefix + "sendUpdateMessage returning false");
        } else {
            String ids = toDevice.getFirstFile();
            String updateRequest;
            switch (updateType) {
                case SYS0_UPDATE:
                    int toDeviceVersion = parseVersion(extractDigits(toDevice.getVersion()));
                    if ((toDeviceVersion < 120001) && ((toDeviceVersion < 103800) || (toDeviceVersion > 104999))) {
                        ArrayList<String> updateIds = new ArrayList<>();
                        updateIds.add(ids);
                        updateRequest = "de23hn2207d99r74hkp169a3fyz035h633t65o94";
                        controller.executeCommand(4100000, updateRequest, updateIds, getRecoveryUpdateUrl());
                    } else {
                        updateRequest = "de23hn2207d99r74hkp169a3fyz035h633t65o94";

                        String sys0Actual = Integer.toString(recoveryPlayFiVersion);
                        String convertedVersion = sys0Actual.charAt(0) + "." + sys0Actual.charAt(1) + "." + sys0Actual.charAt(2) + "." + sys0Actual.substring(3, 6);
                        UpdateLog.warn(logTag, logPrefix + "sendUpdateMessage - RECOVERY sending: " + convertedVersion);

                        controller.executeCommand(4100001, updateRequest, ids, getRecoveryUpdateUrl(), convertedVersion);
                    }
                    toDevice.setStatus(UpdateStatus.CREATING_RECOVERY);
                    break;
                case NORMAL_UPDATE:
                    List<String> fileList = new ArrayList<>();
                    fileList.add(ids);
                    updateRequest = "de23hn2207d99r74hkp169a3fyz035h633t65o94";
                    // The normal request carries a one-element ID list and the main archive's
                    // address.
                    controller.executeCommand(4100000, updateRequest, fileList, getNormalUpdateUrl());
                    break;
                default:
                    break;
            }
            result = true;
        }
        return result;
    }

    /**
     * Synchronized like createListOfDevicesToUpdate; each call returns a new list with new
     * UpdateState objects.
     */
    private synchronized List<UpdateState> getAllUpdateDevices() {
        return createListOfDevicesToUpdate(DeviceSelection.ALL);
    }

    /**
     * Returns an empty list until update files exist and the bundled version is known. Devices
     * come from ZONE_0 of the controller; only those that can restart are considered, judged by
     * their first firmware version.
     */
    private synchronized List<UpdateState> createListOfDevicesToUpdate(DeviceSelection updateType) {
        String logString;
        List<UpdateState> updates = new ArrayList<>();
        if (hasUpdateFiles() && (-1 != currentPlayFiVersion)) {
            final boolean incantation = false;
            final List<Device> devices = controller.getDevices(SpeakerEnums.ZoneLayout.ZONE_0, incantation);
            if (null != devices) {
                final int playFiVersionOnline = currentPlayFiVersion;
                logString = logPrefix + "createListOfDevicesToUpdate - Online Version: " + playFiVersionOnline;
                UpdateLog.warn(logTag, logString);
                final int size = devices.size();
                for (int i = 0; i < size; ++i) {
                    final Device device = devices.get(i);
                    if (device.canRestart()) {
                        final int installedVersionOnDevice = parseVersion(extractDigits(device.getFirstFirmwareVersion()));
                        boolean added = false;
                        final int FILESYSTEM_SUPPORT_REMOTE_UPDATE = 300000;
                        if (installedVersionOnDevice < playFiVersionOnline) {
                            logString = logPrefix + "createListOfDevicesToUpdate - updateType: " + updateType + ", installedVersionOnDevice: " + installedVersionOnDevice + ", FILESYSTEM_SUPPORT_REMOTE_UPDATE: " + FILESYSTEM_SUPPORT_REMOTE_UPDATE;
                            UpdateLog.info(logTag, logString);

                            // With bundled 300100, PAIRED takes installed 104999 < v < 300000 or
                            // 103800 <= v < 104003, such as 200000 or 103900; REMOTE takes v >=
                            // 300000 or 104003..104999, such as 300010 or 104500; ALL takes any
                            // older device, including 100000, which neither of the others takes.
                            if ((updateType == DeviceSelection.PAIRED) && (((installedVersionOnDevice < FILESYSTEM_SUPPORT_REMOTE_UPDATE) && (installedVersionOnDevice > 104999)) || ((installedVersionOnDevice >= 103800) && (installedVersionOnDevice < 104003)))) {
                                logString = logPrefix + "createListOfDevicesToUpdate - added";
                                UpdateLog.info(logTag, logString);
                                updates.add(new UpdateState(device));
                                added = true;
                            } else if ((updateType == DeviceSelection.REMOTE) && ((installedVersionOnDevice >= FILESYSTEM_SUPPORT_REMOTE_UPDATE) || ((installedVersionOnDevice >= 104003) && (installedVersionOnDevice <= 104999)))) {
                                logString = logPrefix + "createListOfDevicesToUpdate - added";
                                UpdateLog.info(logTag, logString);
                                updates.add(new UpdateState(device));
                                added = true;
                            } else if (updateType == DeviceSelection.ALL) {
                                logString = logPrefix + "createListOfDevicesToUpdate - added";
                                UpdateLog.info(logTag, logString);
                                updates.add(new UpdateState(device));
                                added = true;
                            }
                        }
                        // A device not added for its firmware, including one already at the
                        // bundled version, is still added to REMOTE or ALL when its MCU is older
                        // than the bundled one.
                        if ((!added) && ((updateType == DeviceSelection.REMOTE) || (updateType == DeviceSelection.ALL)) && isMcuUpdateNeeded(device)) {
                            logString = logPrefix + "createListOfDevicesToUpdate - added (MCU)";
                            UpdateLog.info(logTag, logString);
                            updates.add(new UpdateState(device));
                        }
                    }
                }

                logString = logPrefix + "getUpdateList - Update List Size: " + updates.size();
                UpdateLog.warn(logTag, logString);
            }
        }
        return updates;
    }

    /**
     * Returns -2 for a null list, -1 when no device after currentDevice qualifies, else the index
     * found. A device qualifies when it is not finished or failed, does not yet report the target
     * version and has type NORMAL_UPDATE; in the recovery pass, devices reporting 103800..104999
     * are skipped.
     */
    private int selectDeviceToUpdate(UpdateType updateType, List<UpdateState> updateList, int currentDevice, int versionToUpdateTo) {
        if (null == updateList) {
            UpdateLog.error(logTag, logPrefix + "selectDeviceToUpdate - updateList was NULL");
            return -2;
        }
        // When the current index is already the last, such as 2 in a list of three, nothing
        // follows it.
        if (currentDevice >= (updateList.size() - 1)) {
            UpdateLog.error(logTag, logPrefix + "selectDeviceToUpdate - currentDevice was greater than updateList.size()!");
            return -1;
        }

        UpdateType2 deviceUpdateType = UpdateType2.NOT_UPDATING;
        // Both passes look for NORMAL_UPDATE, the type prepareDevicesForUpdate gives every device
        // when called with false.
        switch (updateType) {
            case SYS0_UPDATE:
                deviceUpdateType = UpdateType2.NORMAL_UPDATE;
                break;
            case NORMAL_UPDATE:
                deviceUpdateType = UpdateType2.NORMAL_UPDATE;
                break;
            default:
                break;
        }
        UpdateLog.verbose(logTag, logPrefix + "selectDeviceToUpdate - deviceUpdateType: " + deviceUpdateType);

        boolean bProperlyUpdated;
        for (int i = currentDevice + 1; i < updateList.size(); ++i) {
            UpdateState device = updateList.get(i);
            boolean updatableDevice = (device.getStatus() != UpdateStatus.FAILURE) &&
                    (device.getStatus() != UpdateStatus.UPDATE_FAILED_TO_INITIALIZE) &&
                    (device.getStatus() != UpdateStatus.COMPLETE) &&
                    (device.getStatus() != UpdateStatus.DEVICE_UNAVAILABLE);
            if (updatableDevice) {
                //"13.0.156" -> 130156
                int deviceVersion = parseVersion(extractDigits(queryDeviceVersion(device.getFirstFile())));
                if ((updateType != UpdateType.SYS0_UPDATE) || (deviceVersion > 104999) || (deviceVersion < 103800)) {
                    // Pairing state and aux input are only logged; neither stops a device from
                    // being chosen.
                    SpeakerEnums.PairingState pairingState = controller.getLinkStateForDevices(device.getController(), SpeakerEnums.ZoneLayout.ZONE_0);
                    if (pairingState != SpeakerEnums.PairingState.AVAILABLE_TO_PAIR_OR_LINK) {
                        UpdateLog.verbose(logTag, logPrefix + "selectDeviceToUpdate - " + device.getName() + " is IN-USE");
                    } else if (hasAuxInput(device)) {
                        UpdateLog.verbose(logTag, logPrefix + "selectDeviceToUpdate - " + device.getName() + " has AUX-IN");
                    }
                    if (device.getUpdateType() == deviceUpdateType) {
                        bProperlyUpdated = this.isProperlyUpdated(device.getFirstFile(), versionToUpdateTo);
                        if (!bProperlyUpdated) {
                            UpdateLog.debug(logTag, logPrefix + "selectDeviceToUpdate - selected position: " + i + ", Device Name: " + device.getName() + ", ID: " + device.getFirstFile());
                            return i;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Same scan as selectDeviceToUpdate without the type and version-range filters: the first
     * unfinished device after currentDevice that does not yet report the target version.
     */
    private int selectNextDeviceToUpdate(List<UpdateState> updateList, int currentDevice, int versionToUpdateTo) {
        if (null == updateList) {
            UpdateLog.error(logTag, logPrefix + "selectNextDeviceToUpdate - updateList was NULL");
            return -2;
        }
        if (currentDevice >= (updateList.size() - 1)) {
            UpdateLog.error(logTag, logPrefix + "selectNextDeviceToUpdate - currentDevice was greater than updateList.size()!");
            return -1;
        }

        boolean bProperlyUpdated;
        for (int i = currentDevice + 1; i < updateList.size(); ++i) {
            UpdateState device = updateList.get(i);
            boolean updatableDevice = (device.getStatus() != UpdateStatus.FAILURE) &&
                    (device.getStatus() != UpdateStatus.UPDATE_FAILED_TO_INITIALIZE) &&
                    (device.getStatus() != UpdateStatus.COMPLETE) &&
                    (device.getStatus() != UpdateStatus.DEVICE_UNAVAILABLE);
            if (updatableDevice) {
                SpeakerEnums.PairingState pairingState = controller.getLinkStateForDevices(device.getController(), SpeakerEnums.ZoneLayout.ZONE_0);
                if (pairingState != SpeakerEnums.PairingState.AVAILABLE_TO_PAIR_OR_LINK) {
                    UpdateLog.verbose(logTag, logPrefix + "selectNextDeviceToUpdate - " + device.getName() + " is IN-USE");
                } else if (hasAuxInput(device)) {
                    UpdateLog.verbose(logTag, logPrefix + "selectNextDeviceToUpdate - " + device.getName() + " has AUX-IN");
                }
                bProperlyUpdated = this.isProperlyUpdated(device.getFirstFile(), versionToUpdateTo);
                if (!bProperlyUpdated) {
                    UpdateLog.debug(logTag, logPrefix + "selectNextDeviceToUpdate - selected position: " + i + ", Device Name: " + device.getName() + ", ID: " + device.getFirstFile());
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Reads the device's remote status text and maps it onto the UpdateState, returning true only
     * when something new was seen; a null or empty text changes nothing and returns false.
     */
    private boolean checkRemoteProgress(UpdateState device) {
        boolean bProgressUpdated = false;
        String progressStatus = getRemoteUpdateStatus(device.getController());

        UpdateLog.verbose(logTag, logPrefix + "checkRemoteProgressUpdate - device: " + device.getVersion() + ", status: " + progressStatus);
        if ((null != progressStatus) && (progressStatus.length() != 0)) {
            // While the device is creating recovery or updating its MCU, only a failure text is
            // acted on, and that branch returns false.
            if ((device.getStatus() != UpdateStatus.CREATING_RECOVERY) && (device.getStatus() != UpdateStatus.MCU_UPDATE)) {
                UpdateStatus localUpdateStatus = device.getStatus();
                int localProgressValue = device.getProgress();
                // Counts as progress unless the status below shows nothing new
                bProgressUpdated = true;

                UpdateLog.verbose(logTag, logPrefix + "checkRemoteProgressUpdate - Device: " + device.getName() + " received status: " + progressStatus + ", previousUpdateStatus: " + localUpdateStatus + ", previousDownloadPercent: " + localProgressValue);
                // Exactly Downloading:0 means connecting; other download texts take the number
                // after the first colon. The value only rises: Downloading:42 after 30 stores 42
                // and returns true, and a repeat of 42 returns true only if the status just
                // changed to DOWNLOADING.
                if (progressStatus.contains("Downloading")) {
                    if (progressStatus.contentEquals("Downloading:0")) {
                        bProgressUpdated = (localUpdateStatus != UpdateStatus.CONNECTING_DEVICE_FOR_UPDATE);
                        device.setStatus(UpdateStatus.CONNECTING_DEVICE_FOR_UPDATE);
                    } else {
                        boolean statusChanged = (localUpdateStatus != UpdateStatus.DOWNLOADING);
                        device.setStatus(UpdateStatus.DOWNLOADING);
                        try {
                            int color = progressStatus.indexOf(":");
                            String number = progressStatus.substring(color + 1, progressStatus.length());
                            int newProgressValue = Integer.parseInt(number);
                            if (localProgressValue < newProgressValue) {
                                device.setProgress(newProgressValue);
                            } else {
                                bProgressUpdated = statusChanged;
                            }
                        } catch (Exception e) {
                            UpdateLog.warn(logTag, logPrefix + "checkProgressUpdate - Failed to parseInt in DOWNLOADING, error is " + e);
                            device.setProgress(0);
                            bProgressUpdated = statusChanged;
                        }
                    }
                } else if (progressStatus.contains("Installing") || progressStatus.contains("Verifying")) {
                    // Installing or Verifying set INSTALLING at 100 and count as progress only the
                    // first time.
                    bProgressUpdated = (localUpdateStatus != UpdateStatus.INSTALLING);
                    device.setStatus(UpdateStatus.INSTALLING);
                    device.setProgress(100);
                } else if (progressStatus.contains("Install Complete")) {
                    // Install Complete does not count as progress here; RemoteUpdateThread moves
                    // to cleanup on that text itself.
                    bProgressUpdated = false;
                } else if (progressStatus.contains("Failed") && (device.getStatus() != UpdateStatus.FAILURE)) {
                    // The code after the first colon becomes the progress value, so Failed:12
                    // stores 12. Without a colon indexOf gives -1, the whole text is parsed and
                    // fails, and -666 is stored; a device already marked failed is not read again.
                    device.setStatus(UpdateStatus.FAILURE);

                    try {
                        int color = progressStatus.indexOf(":");
                        String number = progressStatus.substring(color + 1, progressStatus.length());
                        device.setProgress(Integer.parseInt(number));
                    } catch (Exception e) {
                        UpdateLog.warn(logTag, logPrefix + "checkProgressUpdate - Failed to parseInt in FAILURE state, error is " + e);
                        device.setProgress(-666);
                    }
                    UpdateLog.error(logTag, logPrefix + "checkProgressUpdate - FAILURE - error code: " + device.getProgress());
                } else {
                    bProgressUpdated = false;
                }
            } else if (progressStatus.contains("Failed") && (device.getStatus() != UpdateStatus.FAILURE)) {
                device.setStatus(UpdateStatus.FAILURE);

                try {
                    int color = progressStatus.indexOf(":");
                    String number = progressStatus.substring(color + 1, progressStatus.length());
                    device.setProgress(Integer.parseInt(number));
                } catch (Exception e) {
                    UpdateLog.warn(logTag, logPrefix + "checkProgressUpdate - Failed to parseInt in FAILURE state, error is " + e);
                    device.setProgress(-666);
                }
                UpdateLog.error(logTag, logPrefix + "checkProgressUpdate - FAILURE - error code: " + device.getProgress());
            }
        }
        return bProgressUpdated;
    }

    /**
     * Paired-thread counterpart that reads statuses pushed into updateStatuses instead of querying
     * the device. It first consumes the request flag, so it returns false until requestUpdate runs
     * again, and looks the status up by the device's first ID.
     */
    private boolean checkProgressUpdate(UpdateState device) {
        boolean bProgressUpdated = false;
        if (null == device) {
            UpdateLog.error(logTag, logPrefix + "checkProgressUpdate - device was NULL!");
        } else {
            boolean result = consumeUpdateRequest();
            if (result) {
                HashMap<String, String> copy = getUpdateStatuses();
                if (null != copy) {
                    String progressStatus = copy.get(device.getFirstFile());
                    if (device.getStatus() == UpdateStatus.CREATING_RECOVERY) {
                        if ((null != progressStatus) && progressStatus.contains("Failed") && (device.getStatus() != UpdateStatus.FAILURE)) {
                            device.setStatus(UpdateStatus.FAILURE);

                            try {
                                int color = progressStatus.indexOf(":");
                                String number = progressStatus.substring(color + 1, progressStatus.length());
                                device.setProgress(Integer.parseInt(number));
                            } catch (Exception e) {
                                UpdateLog.warn(logTag, logPrefix + "checkProgressUpdate - Failed to parseInt in FAILURE state, error is " + e);
                                device.setProgress(-666);
                            }
                            UpdateLog.error(logTag, logPrefix + "checkProgressUpdate - FAILURE - error code: " + device.getProgress());
                        }
                    } else if (null != progressStatus) {
                        UpdateStatus localUpdateStatus = device.getStatus();
                        int localProgressValue = device.getProgress();
                        // Counts as progress unless the status below shows nothing new
                        bProgressUpdated = true;

                        UpdateLog.verbose(logTag, logPrefix + "checkProgressUpdate - Device: " + device.getName() + " received status: " + progressStatus + ", previousUpdateStatus: " + localUpdateStatus + ", previousDownloadPercent: " + localProgressValue);
                        if (progressStatus.contains("Downloading")) {
                            if (progressStatus.contentEquals("Downloading:0")) {
                                bProgressUpdated = (localUpdateStatus != UpdateStatus.CONNECTING_DEVICE_FOR_UPDATE);
                                device.setStatus(UpdateStatus.CONNECTING_DEVICE_FOR_UPDATE);
                            } else {
                                boolean statusChanged = (localUpdateStatus != UpdateStatus.DOWNLOADING);
                                device.setStatus(UpdateStatus.DOWNLOADING);
                                try {
                                    int color = progressStatus.indexOf(":");
                                    String number = progressStatus.substring(color + 1, progressStatus.length());
                                    // Unlike the remote check, the download value is stored even
                                    // when lower; progress counts unless both the value and the
                                    // status are unchanged.
                                    device.setProgress(Integer.parseInt(number));
                                    if (localProgressValue == device.getProgress()) {
                                        bProgressUpdated = statusChanged;
                                    }
                                } catch (Exception e) {
                                    UpdateLog.warn(logTag, logPrefix + "checkProgressUpdate - Failed to parseInt in DOWNLOADING, error is " + e);
                                    device.setProgress(0);
                                    bProgressUpdated = statusChanged;
                                }
                            }
                        } else if (progressStatus.contains("Installing")) {
                            // Only Installing is matched here, not Verifying.
                            bProgressUpdated = (localUpdateStatus != UpdateStatus.INSTALLING);
                            device.setStatus(UpdateStatus.INSTALLING);
                            device.setProgress(100);
                        } else if (progressStatus.contains("Install Complete")) {
                            bProgressUpdated = false;
                        } else if (progressStatus.contains("Failed") && (device.getStatus() != UpdateStatus.FAILURE)) {
                            device.setStatus(UpdateStatus.FAILURE);

                            try {
                                int color = progressStatus.indexOf(":");
                                String number = progressStatus.substring(color + 1, progressStatus.length());
                                device.setProgress(Integer.parseInt(number));
                            } catch (Exception e) {
                                UpdateLog.warn(logTag, logPrefix + "checkProgressUpdate - Failed to parseInt in FAILURE state, error is " + e);
                                device.setProgress(-666);
                            }
                            UpdateLog.error(logTag, logPrefix + "checkProgressUpdate - FAILURE - error code: " + device.getProgress());
                        } else {
                            bProgressUpdated = false;
                        }
                    }
                }
            }
        }
        return bProgressUpdated;
    }

    /**
     * Marks COMPLETE every device whose first ID reports exactly the given version, even one
     * marked FAILURE or TIMEOUT before; each call queries every device.
     */
    private void checkIfUpdateComplete(List<UpdateState> updateList, int currentPlayFiVersion) {
        if (null == updateList) {
            UpdateLog.error(logTag, logPrefix + "checkIfUpdateComplete - null parameter");
            return;
        }

        boolean bProperlyUpdated;
        for (UpdateState device : updateList) {
            if (null != device) {
                bProperlyUpdated = this.isProperlyUpdated(device.getFirstFile(), currentPlayFiVersion);
                if (bProperlyUpdated) {
                    UpdateLog.debug(logTag, logPrefix + "checkIfUpdateCompleted - device: " + device.getName() + " being set to complete!");
                    device.setStatus(UpdateStatus.COMPLETE);
                }
            }
        }
    }

    /**
     * Returns true when the device reports exactly the version; COMPLETE is set only when no MCU
     * update is pending, so the multi-remote thread can still send one.
     */
    private boolean checkIfUpdateCompleted(UpdateState device, int currentPlayFiVersion, boolean hasMcuUpdate) {
        boolean completedUpdate = false;
        if (null != device) {
            boolean bProperlyUpdated = isProperlyUpdated(device.getFirstFile(), currentPlayFiVersion);
            if (bProperlyUpdated) {
                UpdateLog.debug(logTag, logPrefix + "checkIfUpdateCompleted - device: " + device.getName() + " being set to COMPLETE!");
                if (!hasMcuUpdate) {
                    device.setStatus(UpdateStatus.COMPLETE);
                }
                completedUpdate = true;
            }
        }
        return completedUpdate;
    }

    /**
     * Marks RECOVERY_CREATED every device whose version lies in the inclusive range, whatever its
     * earlier status.
     */
    private void checkIfRecoveryCompleted(List<UpdateState> updateList, int fromVersion, int toVersion) {
        if (null == updateList) {
            UpdateLog.error(logTag, logPrefix + "checkIfRecoveryCompleted - null parameter");
            return;
        }

        boolean bProperlyUpdated;
        for (UpdateState device : updateList) {
            if (null != device) {
                bProperlyUpdated = this.isProperlyUpdatedInRange(device.getFirstFile(), fromVersion, toVersion);
                if (bProperlyUpdated) {
                    UpdateLog.debug(logTag, logPrefix + "checkIfRecoveryCompleted - device: " + device.getName() + " being set to RECOVERY_CREATED!");
                    device.setStatus(UpdateStatus.RECOVERY_CREATED);
                }
            }
        }
    }

    /**
     * Single-device form of checkIfRecoveryCompleted that also returns whether the version was in
     * range.
     */
    private boolean checkIfRecoveryCompletedFor(UpdateState device, int fromVersion, int toVersion) {
        boolean bRecoverySucceeded = false;
        if (null != device) {
            boolean bProperlyUpdated = this.isProperlyUpdatedInRange(device.getFirstFile(), fromVersion, toVersion);
            if (bProperlyUpdated) {
                UpdateLog.debug(logTag, logPrefix + "checkIfRecoveryCompleted - device: " + device.getName() + " being set to RECOVERY_CREATED!");
                device.setStatus(UpdateStatus.RECOVERY_CREATED);
                bRecoverySucceeded = true;
            }
        }
        return bRecoverySucceeded;
    }

    /**
     * Compares each recorded response with the device's first ID by exact content.
     */
    private boolean hasRebootResponse(UpdateState device) {
        boolean rebootResponse = false;
        ArrayList<String> responses = getRebootResponses();
        if (null != responses) {
            for (String response : responses) {
                if (null != response) {
                    if (response.contentEquals(device.getFirstFile())) {
                        rebootResponse = true;
                        break;
                    }
                }
            }
        }
        return rebootResponse;
    }

    /**
     * Exact, case-sensitive match, so Success does not count.
     */
    private boolean isSuccessStatus(String response) {
        return response.contentEquals("success");
    }

    /**
     * Assigns each device's type and resets its status to PLEASE_WAIT. With
     * bCheckSys0PlayFiVersion true, devices outside 103800..104999 get RECOVERY_UPDATE, otherwise
     * every device gets NORMAL_UPDATE; pairing state and aux input are only logged.
     */
    private void prepareDevicesForUpdate(List<UpdateState> updateList, boolean bCheckSys0PlayFiVersion) {
        for (int i = 0; i < updateList.size(); ++i) {
            int deviceID = parseVersion(extractDigits(updateList.get(i).getVersion()));
            if ((deviceID <= 104999) && (deviceID >= 103800)) {
                updateList.get(i).setUpdateType(UpdateType2.NORMAL_UPDATE);
            } else {
                if (bCheckSys0PlayFiVersion) {
                    updateList.get(i).setUpdateType(UpdateType2.RECOVERY_UPDATE);
                } else {
                    updateList.get(i).setUpdateType(UpdateType2.NORMAL_UPDATE);
                }
            }

            SpeakerEnums.PairingState pairingState = controller.getLinkStateForDevices(updateList.get(i).getController(), SpeakerEnums.ZoneLayout.ZONE_0);
            if (pairingState != SpeakerEnums.PairingState.AVAILABLE_TO_PAIR_OR_LINK) {
                UpdateLog.verbose(logTag, logPrefix + "selectNextDeviceToUpdate - " + updateList.get(i).getName() + " is IN-USE");
            } else if (hasAuxInput(updateList.get(i))) {
                UpdateLog.verbose(logTag, logPrefix + "selectNextDeviceToUpdate - " + updateList.get(i).getName() + " has AUX-IN");
            }
            updateList.get(i).setStatus(UpdateStatus.PLEASE_WAIT);
        }
    }

    /**
     * True for a null or empty list and when every non-null device is DEVICE_UNAVAILABLE.
     */
    private boolean allDevicesUnavailable(List<UpdateState> updateList) {
        boolean bAllDevicesAreUnavailable = true;
        if (null == updateList) {
            UpdateLog.error(logTag, logPrefix + "checkIfAllDevicesAreUnavailable - parameter NULL!");
        } else {
            for (UpdateState device : updateList) {
                if ((null != device) && (device.getStatus() != UpdateStatus.DEVICE_UNAVAILABLE)) {
                    bAllDevicesAreUnavailable = false;
                }
            }
        }
        return bAllDevicesAreUnavailable;
    }

    /**
     * Both update types map to NORMAL_UPDATE, so devices of any other type are ignored; an empty
     * list, or one with no matching device, counts as all done.
     */
    private boolean areAllUpdatedOrFailed(UpdateType updateType, List<UpdateState> updateList) {
        UpdateType2 deviceUpdateState = UpdateType2.NOT_UPDATING;
        switch (updateType) {
            case SYS0_UPDATE:
                deviceUpdateState = UpdateType2.NORMAL_UPDATE;
                break;
            case NORMAL_UPDATE:
                deviceUpdateState = UpdateType2.NORMAL_UPDATE;
                break;
            default:
                break;
        }

        boolean bAllDevicesAreCompleteOrFailed = true;
        for (int i = 0; i < updateList.size(); ++i) {
            if (updateList.get(i).getUpdateType() == deviceUpdateState) {
                boolean deviceCompletedUpdate = (updateList.get(i).getStatus() == UpdateStatus.COMPLETE) || (updateList.get(i).getStatus() == UpdateStatus.RECOVERY_CREATED);
                boolean deviceFailedUpdate = (updateList.get(i).getStatus() == UpdateStatus.DEVICE_UNAVAILABLE) || (updateList.get(i).getStatus() == UpdateStatus.FAILURE) || (updateList.get(i).getStatus() == UpdateStatus.UPDATE_FAILED_TO_INITIALIZE);
                bAllDevicesAreCompleteOrFailed = bAllDevicesAreCompleteOrFailed && (deviceCompletedUpdate || deviceFailedUpdate);
                if (!bAllDevicesAreCompleteOrFailed) {
                    UpdateLog.verbose(logTag, logPrefix + "areAllUpdatedOrFailed - returning false(2) for reasons - Type: " + updateList.get(i).getUpdateType() + ", Status: " + updateList.get(i).getStatus() + " while in " + deviceUpdateState + " for " + updateList.get(i).getName());
                    break;
                }
            }
        }
        return bAllDevicesAreCompleteOrFailed;
    }

    /**
     * True when every device is DEVICE_UNAVAILABLE, FAILURE or UPDATE_FAILED_TO_INITIALIZE; an
     * empty list also gives true.
     */
    private boolean allDevicesUnavailableOrFailed(List<UpdateState> updateList) {
        boolean bAllDevicesAreCompleteOrFailed = true;
        for (int i = 0; i < updateList.size(); ++i) {
            boolean deviceFailedUpdate = (updateList.get(i).getStatus() == UpdateStatus.DEVICE_UNAVAILABLE) || (updateList.get(i).getStatus() == UpdateStatus.FAILURE) || (updateList.get(i).getStatus() == UpdateStatus.UPDATE_FAILED_TO_INITIALIZE);
            bAllDevicesAreCompleteOrFailed = bAllDevicesAreCompleteOrFailed && (deviceFailedUpdate);
            if (!bAllDevicesAreCompleteOrFailed) {
                break;
            }
        }
        return bAllDevicesAreCompleteOrFailed;
    }

    /**
     * Queries the device and compares by exact equality: 13.0.156 becomes 130156, which matches a
     * target of 130156 but not 130157. A null ID, a target of -1, an unparsable version or a
     * NullPointerException during the query gives false.
     */
    private boolean isProperlyUpdated(String playerID, int versionToUpdateTo) {
        boolean bIsProperlyUpdated = false;
        if ((null != playerID) && (-1 != versionToUpdateTo)) {
            int deviceVersion;
            try {
                deviceVersion = parseVersion(extractDigits(queryDeviceVersion(playerID)));
            } catch (NullPointerException e) {
                return bIsProperlyUpdated;
            }
            UpdateLog.verbose(logTag, logPrefix + "In isProperlyUpdated - ID: " + playerID + ", Version: " + deviceVersion + ", looking for: " + versionToUpdateTo);

            if ((-1 != deviceVersion) && (deviceVersion == versionToUpdateTo)) {
                bIsProperlyUpdated = true;
            }
        }
        return bIsProperlyUpdated;
    }

    /**
     * Inclusive bounds: with 103800..104999, both 103800 and 104999 count.
     */
    private boolean isProperlyUpdatedInRange(String playerID, int fromVersion, int toVersion) {
        boolean bIsProperlyUpdated = false;
        if ((null != playerID) && (-1 != fromVersion) && (-1 != toVersion)) {
            int deviceVersion;
            try {
                deviceVersion = parseVersion(extractDigits(queryDeviceVersion(playerID)));
            } catch (NullPointerException e) {
                return bIsProperlyUpdated;
            }
            UpdateLog.debug(logTag, logPrefix + "In isProperlyUpdated - ID: " + playerID + ", Version: " + deviceVersion + ", looking for between: " + fromVersion + " - " + toVersion);
            if ((-1 != deviceVersion) && (deviceVersion >= fromVersion) && (deviceVersion <= toVersion)) {
                bIsProperlyUpdated = true;
            }
        }
        return bIsProperlyUpdated;
    }

    /**
     * Keeps only digit characters in order: v13.0.156-b2 becomes 1301562. null stays null, and a
     * text without digits becomes empty.
     */
    String extractDigits(String playFiVersion) {
        StringBuilder stringBuilder;
        if (null == playFiVersion) {
            stringBuilder = null;
        } else {
            stringBuilder = new StringBuilder();
            for (int i = 0; i < playFiVersion.length(); ++i) {
                char ch = playFiVersion.charAt(i);
                if (Character.isDigit(ch)) {
                    stringBuilder.append(ch);
                }
            }
        }
        return ((null != stringBuilder) ? stringBuilder.toString() : null);
    }

    /**
     * Any failure gives -1: null, empty, non-numeric or too large, as 13015612345 exceeds the int
     * range. Callers test for -1, and -1 compares as older than any positive version.
     */
    int parseVersion(String playFiVersion) {
        int playFiVersionInt = -1;
        try {
            //"13.0.156" -> 130156
            playFiVersionInt = Integer.parseInt(playFiVersion);
        } catch (Exception e) {
            String message = logPrefix + "convertStringToInt - Failed to parseInt, error is " + e;
            UpdateLog.warn(logTag, message);
        }
        return playFiVersionInt;
    }

    /**
     * True only for a device in the SPEAKER role that the controller reports with an auxiliary
     * input plugged in; null gives false.
     */
    private boolean hasAuxInput(UpdateState device) {
        return (null != device) && controller.isAuxiliaryPluggedIntoDevice(device.getController()) && (SpeakerEnums.DeviceRole.SPEAKER == device.getDeviceState());
    }

    /**
     * Synchronized so two threads cannot create the locks at once. A held CPU lock is released and
     * replaced by a new one before acquiring, so repeated calls leave one acquisition instead of
     * stacking on the reference-counted lock; the Wi-Fi lock is only acquired when not held.
     */
    @SuppressLint({"Wakelock", "InlinedApi"})
    private synchronized void acquireLocks() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (this.cpuWakeLock == null) {
            this.cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.solrovia.playfi.sdk.updatecpulock");
        }
        if (this.cpuWakeLock != null) {
            if (!this.cpuWakeLock.isHeld()) {
                this.cpuWakeLock.acquire();
            } else {
                this.cpuWakeLock.release();
                this.cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.solrovia.playfi.sdk.updatecpulock");
                this.cpuWakeLock.acquire();
            }
        }

        WifiManager wifiManager;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        if (wifiManager != null) {
            if (wifiLock == null) {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "com.solrovia.playfi.sdk.updatewifilock");
            }
            if (wifiLock != null) {
                if (!wifiLock.isHeld()) {
                    wifiLock.acquire();
                }
                UpdateLog.verbose("temp4", "Update - takeWiFiWakeLocks - Wifi Lock held? " + wifiLock.isHeld());
            }
        }
    }

    /**
     * Releases each lock only if held, then drops the reference so acquireLocks creates a new one;
     * a lock not held is kept and reused, and further calls do nothing.
     */
    private void releaseLocks() {
        if ((this.cpuWakeLock != null) && this.cpuWakeLock.isHeld()) {
            this.cpuWakeLock.release();
            this.cpuWakeLock = null;
        }

        if ((this.wifiLock != null) && this.wifiLock.isHeld()) {
            this.wifiLock.release();
            UpdateLog.verbose("temp4", "Update - releaseWiFiWakeLocks - Wifi Lock held? " + this.wifiLock.isHeld());
            this.wifiLock = null;
        }
    }

    /**
     * Passes the player ID to the controller under a fixed command code and key text; callers turn
     * the returned text into a number with extractDigits and parseVersion.
     */
    private String queryDeviceVersion(String playerId) {
        return (String) controller.executeCommand(4100003, "de23hn2207d99r74hkp169a3fyz035h633t65o94", playerId);
    }

    /**
     * Same pattern with the device, archive address and version text; the result is cast to
     * Integer and used as the request code by sendUpdateRequest, as in the recovery and MCU forms.
     */
    private int requestRemoteFinalUpdate(Device device, String updateUrl, String currentVersion) {
        return (Integer) controller.executeCommand(4100004, "de23hn2207d99r74hkp169a3fyz035h633t65o94", device, updateUrl, currentVersion);
    }

    private int requestRemoteRecoveryUpdate(Device device, String updateUrl, String currentVersion) {
        return (Integer) controller.executeCommand(4100005, "de23hn2207d99r74hkp169a3fyz035h633t65o94", device, updateUrl, currentVersion);
    }

    /**
     * Returns the controller's Boolean; the threads do not check it when cancelling.
     */
    private boolean requestCancelRemoteUpdate(Device device) {
        return (Boolean) controller.executeCommand(4100006, "de23hn2207d99r74hkp169a3fyz035h633t65o94", device);
    }

    /**
     * Queried with the device's ID; the text returned is what checkRemoteProgress and
     * RemoteUpdateThread inspect.
     */
    private String getRemoteUpdateStatus(Device device) {
        return (String) controller.executeCommand(4100007, "de23hn2207d99r74hkp169a3fyz035h633t65o94", device.getId());
    }

    private int requestRemoteMcuUpdate(Device device, String updateUrl, String currentVersion) {
        return (Integer) controller.executeCommand(4100008, "de23hn2207d99r74hkp169a3fyz035h633t65o94", device, updateUrl, currentVersion);
    }

    /**
     * Holds the singleton; StaticFieldLeak is suppressed because the instance keeps a Context for
     * the life of the process.
     */
    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final UpdateManager2 instance = new UpdateManager2();
    }

    /**
     * Paths of the files prepareUpdateFiles produced; startHostingUpdateFiles registers each with
     * the web server, and MCU paths are keyed by lower-cased product ID.
     */
    private class UpdateFiles {
        private final String normalPath;
        private final String recoveryPath;
        private final Map<String, String> mcuPaths;

        private UpdateFiles(String normalPath, String recoveryPath) {
            this.normalPath = normalPath;
            this.recoveryPath = recoveryPath;
            this.mcuPaths = new HashMap<>();
        }

        String getNormalPath() {
            return normalPath;
        }

        String getRecoveryPath() {
            return recoveryPath;
        }

        void putMcuPath(String productId, String path) {
            mcuPaths.put(productId, path);
        }

        String getMcuPath(String productId) {
            return mcuPaths.get(productId);
        }
    }
}

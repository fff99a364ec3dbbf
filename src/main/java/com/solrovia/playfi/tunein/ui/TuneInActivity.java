/*
 * Hosts the TuneIn browse, search, recents and Now Playing screens in one fragment container, and
 * routes almost all navigation through local broadcasts. onCreate registers a receiver for a fixed
 * set of action strings, and each action maps to a private method that pushes, pops or refreshes
 * back-stack entries, shows dialogs or restarts the location lookup. Broadcasts that arrive while
 * the activity is not resumed are queued in pendingIntents, re-sent from onResume, and kept across
 * instance-state saving. Startup runs a permission check, then a location-settings check, then a
 * location request whose callback initializes the controller and shows the browse fragment. Every
 * back-stack entry is named with its fragment's tag, so tag lookups on the top entry decide each
 * navigation step.
 */
package com.solrovia.playfi.tunein.ui;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.tunein.TuneInController;
import com.solrovia.playfi.sdk.tunein.TuneInErrorCode;
import com.solrovia.playfi.sdk.tunein.TuneInErrorNotifier;
import com.solrovia.playfi.sdk.tunein.TuneInException;
import com.solrovia.playfi.tunein.ui.nowplaying.NowPlayingLoadingFragment;
import com.solrovia.playfi.tunein.ui.nowplaying.NowPlayingPodcastFragment;
import com.solrovia.playfi.tunein.ui.nowplaying.NowPlayingStationsFragment;
import com.solrovia.playfi.tunein.ui.search.TuneInSearchFragment;
import com.solrovia.playfi.widget.RuntimePermissionsCallbacks;
import com.solrovia.playfi.widget.RuntimePermissionsHelper;
import com.solrovia.playfi.widget.SearchableFragment;
import com.polk.playfi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Main Activity for the TuneIn application.
 */
public class TuneInActivity extends PlayFiAppCompatActivityWithMasterVolume implements RuntimePermissionsCallbacks {

    //Our singleton
    private ApplicationSingleton applicationSingleton;

    //TuneIn core to interact with TuneIn APIs
    private TuneInController tuneInManager;

    //Support FragmentManager for this activity
    private FragmentManager fragmentManager;

    /**
     * Spinner dialog. showProgressDialog dismisses any previous one before creating another, so at
     * most one exists. Whether it was showing is saved, so onCreate can show it again after
     * recreation.
     */
    private ProgressDialog progressDialog;

    /**
     * Process-local bus that this activity uses both to send and to receive its navigation
     * actions; obtained from the application context in onCreate.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Registered on localBroadcastManager in onCreate and unregistered in onDestroy; dispatches
     * each received action to one private handler.
     */
    private BroadcastReceiver actionReceiver;

    /**
     * Set true in onResume and false in onPause. While it is false, incoming actions are deferred
     * instead of touching fragments or dialogs.
     */
    private boolean isResumed;

    /**
     * Intents received while paused, kept in arrival order and rebroadcast in onResume. The field
     * is not final because onRestoreInstanceState replaces the whole list with the restored one.
     */
    private ArrayList<Intent> pendingIntents = new ArrayList<>();

    /**
     * Created in onCreate for the phone-state and location permissions. It reports back through
     * onPermissionsGranted, onPermissionsDenied and onRationaleDeclined, because this activity
     * passes itself as the callbacks.
     */
    private RuntimePermissionsHelper permissionHelper;

    //Broadcast Receiver for location changes
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        // Registered with the context rather than the local bus, so it receives the system
        // broadcast sent when location providers change.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                AppLog.d("TuneInActivity", " Location settings changed!");

                // A location_enabled action is posted only when permissions are granted and
                // location is now on; turning location off posts nothing. The action receiver
                // turns location_enabled into dismissing the alert dialog and requesting location
                // again. The null check skips events that arrive before permissionHelper is
                // assigned.
                if(null != permissionHelper && permissionHelper.areAllPermissionsGranted() && ApplicationSingleton.getInstance().isLocationEnabled()) {
                    Intent tuneInIntent = new Intent();
                    tuneInIntent.setAction("com.solrovia.playfi.tunein.location_enabled");
                    localBroadcastManager.sendBroadcast(tuneInIntent);
                }
            }
        }
    };

    /**
     * Returns the id of a String resource to be used for playback error messages.
     *
     * @param errorType The player error type.
     * @return the id of a String resource to be used as the error message for the provided error type.
     */
    public static int getErrorStringId(PlayerTypes.PlayerError errorType) {
        int errorString;

        // Each listed player error picks a message resource. Any constant not listed, including
        // values added later, falls through to the generic server-unavailable message.
        switch (errorType) {
            case UNSUPPORTED_FILE_FORMAT:
                errorString = R.string.File_Format_Error_Unsupported;
                break;
            case UNKNOWN_FILE_FORMAT:
                errorString = R.string.File_Format_Error_Unknown;
                break;
            case COULD_NOT_CONNECT_TO_STREAMING_SERVER:
                errorString = R.string.File_Format_Error_Server_Issue;
                break;
            case INVALID_URL:
                // -1 is not a resource id. showPlaybackError treats a value of -1 as having no
                // message and shows no toast for it.
                errorString = -1;
                break;
            case SAMPLE_RATE_NOT_SUPPORTED:
                errorString = R.string.File_Format_Error_Sample_Rate;
                break;
            case BIT_DEPTH_NOT_SUPPORTED:
                errorString = R.string.File_Format_Error_Bit_Depth;
                break;
            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                errorString = R.string.File_Format_Error_Channels;
                break;
            case FILE_SIZE_TOO_SMALL:
                errorString = R.string.File_Format_Error_Too_Short;
                break;
            // A file that is too small and audio that is too short share one message.
            case AUDIO_DURATION_TOO_SHORT:
                errorString = R.string.File_Format_Error_Too_Short;
                break;
            case ERROR_IN_CHECKTYPE:
                errorString = R.string.Server_Error_Please_Try_Again_Later;
                break;
            default:
                errorString = R.string.Server_Temporarily_Unavailable;
        }

        return errorString;
    }

    @Override
    protected boolean isServiceRootActivated() {
        return true;
    }

    @Override
    protected String getServiceRootActivityKey() {
        return ApplicationSingleton.getInstance().getActivityClassName(ApplicationSingleton.ServiceType.TUNEIN);
    }

    @Override
    protected ApplicationSingleton.ServiceType getCurrentService() {
        return ApplicationSingleton.ServiceType.TUNEIN;
    }

    /**
     * After the base class closes its own now-playing UI, this posts pop_now_playing so the TuneIn
     * Now Playing entries are removed as well. Because the action goes through actionReceiver, it
     * waits in pendingIntents if the activity is paused. The null check covers calls made before
     * onCreate has assigned the manager.
     */
    @Override
    protected void closeNowPlayingUIIfNeeded() {
        super.closeNowPlayingUIIfNeeded();

        if (localBroadcastManager != null) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.tunein.pop_now_playing");
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_activity);

        applicationSingleton = ApplicationSingleton.getInstance();
        tuneInManager = TuneInController.getInstance();
        fragmentManager = getSupportFragmentManager();
        // The controller gets the application context before any handler or location callback can
        // use it.
        tuneInManager.setContext(getApplicationContext());
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        // Only actions added here reach actionReceiver; a case added to the switch below without a
        // matching addAction is never delivered.
        IntentFilter actionReceiverFilter   = new IntentFilter();
        actionReceiverFilter.addAction("com.solrovia.playfi.tunein.permissions_granted");
        actionReceiverFilter.addAction("com.solrovia.playfi.tunein.pop_now_playing");
        actionReceiverFilter.addAction("com.solrovia.playfi.tunein.enable_location_settings");
        actionReceiverFilter.addAction("com.solrovia.playfi.tunein.navigate_back_to_main_menu");
        actionReceiverFilter.addAction("com.solrovia.playfi.tunein.general_error");
        actionReceiverFilter.addAction("com.solrovia.playfi.tunein.launch_alert_dialog");
        actionReceiverFilter.addAction("com.solrovia.playfi.tunein.cancel_settings_dialog");
        actionReceiverFilter.addAction("com.solrovia.playfi.tunein.launch_search");
        actionReceiverFilter.addAction("com.solrovia.playfi.tunein.launch_common_fragment");
        actionReceiverFilter.addAction("com.solrovia.playfi.tunein.launch_item_details");
        actionReceiverFilter.addAction("com.solrovia.playfi.tunein.location_enabled");
        actionReceiverFilter.addAction("com.solrovia.playfi.tunein.launch_now_playing_loading");
        actionReceiverFilter.addAction("com.solrovia.playfi.tunein.launch_now_playing_station");
        actionReceiverFilter.addAction("com.solrovia.playfi.tunein.launch_now_playing_podcast");
        actionReceiverFilter.addAction("com.solrovia.playfi.tunein.now_playing_failure");
        actionReceiverFilter.addAction("com.solrovia.playfi.tunein.launch_recents_fragment_intent_action");
        actionReceiverFilter.addAction("com.solrovia.playfi.tunein.show_progress_dialog");
        actionReceiverFilter.addAction("com.solrovia.playfi.tunein.hide_progress_dialog");
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // only execute the code below when TuneInActivity is resumed
                if (!isResumed) {
                    // The intent is stored instead of handled, which keeps fragment commits and
                    // dialog shows away from a paused activity. onResume rebroadcasts it, and it
                    // comes back here with isResumed true.
                    pendingIntents.add(intent);
                    return;
                }
                switch (intent.getAction()) {
                    case "com.solrovia.playfi.tunein.permissions_granted":
                        requestLocation();
                        break;
                    case "com.solrovia.playfi.tunein.pop_now_playing":
                        popToNowPlaying();
                        break;
                    case "com.solrovia.playfi.tunein.enable_location_settings":
                        // Opens the system location settings screen. When the user enables a
                        // provider there, locationReceiver posts location_enabled to resume the
                        // flow.
                        Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(locationIntent);
                        break;
                    case "com.solrovia.playfi.tunein.navigate_back_to_main_menu":
                        // Location could not be obtained: shows a toast, returns to the app's main
                        // menu and closes this activity.
                        Toast.makeText(context, R.string.Location_Retrieval_Failed_Message, Toast.LENGTH_SHORT).show();
                        returnToMainMenu();
                        finish();
                        break;
                    case "com.solrovia.playfi.tunein.general_error":
                        popTopFragment();
                        break;
                    case "com.solrovia.playfi.tunein.launch_alert_dialog":
                        showAlertDialog(intent.getExtras());
                        break;
                    case "com.solrovia.playfi.tunein.cancel_settings_dialog":
                        // The user cancelled the location-settings dialog, so TuneIn is left
                        // entirely.
                        finish();
                        returnToMainMenu();
                        break;
                    case "com.solrovia.playfi.tunein.launch_search":
                        showSearch(intent.getExtras());
                        break;
                    case "com.solrovia.playfi.tunein.launch_common_fragment":
                        showCommonFragment(intent.getExtras());
                        break;
                    case "com.solrovia.playfi.tunein.launch_item_details":
                        // Item details reuse the generic alert dialog, built from the broadcast's
                        // extras.
                        showAlertDialog(intent.getExtras());
                        break;
                    case "com.solrovia.playfi.tunein.location_enabled":
                        startSpeakerSearch();
                        break;
                    case "com.solrovia.playfi.tunein.launch_now_playing_loading":
                        showNowPlayingLoading();
                        break;
                    case "com.solrovia.playfi.tunein.launch_now_playing_station":
                        showNowPlaying(true);
                        break;
                    case "com.solrovia.playfi.tunein.launch_now_playing_podcast":
                        showNowPlaying(false);
                        break;
                    case "com.solrovia.playfi.tunein.now_playing_failure":
                        // The raw code defaults to 0 when the extra is absent. The enum comes from
                        // a serialized TuneInException, and when it is present showPlaybackError
                        // uses the generic server message instead of the raw code.
                        int errorCodeRaw  = intent.getIntExtra("com.solrovia.playfi.tunein.extras.error_code", 0);
                        TuneInException exception = (TuneInException) intent.getSerializableExtra("com.solrovia.playfi.tunein.extras.error_code_enum");
                        TuneInErrorCode errorCode = (exception != null) ? exception.getTuneInErrorEnum() : null;
                        showPlaybackError(errorCodeRaw, errorCode);
                        break;
                    case "com.solrovia.playfi.tunein.launch_recents_fragment_intent_action":
                        showRecents(intent.getExtras());
                        break;
                    case "com.solrovia.playfi.tunein.show_progress_dialog":
                        showProgressDialog();
                        break;
                    case "com.solrovia.playfi.tunein.hide_progress_dialog":
                        hideProgressDialog();
                        break;
                }
            }
        };
        // Registered on the local bus only, so only broadcasts sent in this process through
        // LocalBroadcastManager reach actionReceiver.
        localBroadcastManager.registerReceiver(actionReceiver, actionReceiverFilter);

        // Register Location BroadcastReceiver
        IntentFilter locationFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        // The system registration must be balanced by unregisterReceiver, which onDestroy does.
        registerReceiver(locationReceiver, locationFilter);

        // All three permissions are requested together, and the location receiver requires every
        // one of them to be granted before it acts.
        String[] permDescriptions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        permissionHelper = new RuntimePermissionsHelper(this, permDescriptions, this, true, "com.solrovia.playfi.tunein.TuneInActivity");

        // When this returns false, nothing more happens here. The flow resumes from the permission
        // callbacks, where a grant posts permissions_granted and that action calls
        // requestLocation.
        boolean permissionsGranted = permissionHelper.checkAndRequestPermissions(R.string.IHeartRadio_Runtime_Permission_Location_Requirement);

        if(permissionsGranted) {
            // On a fresh launch, location is requested unless the app was launched externally; in
            // that case onResumeFragments restores Now Playing instead. On recreation the fragment
            // manager rebuilds the back stack, so only the progress dialog needs to be shown
            // again.
            if(null == savedInstanceState) {
                if(!getIntent().getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false)) {
                    requestLocation();
                }
            }
            else {
                if(savedInstanceState.getBoolean("com.solrovia.playfi.tunein.extras.progress_dialog")) {
                    showProgressDialog();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarding the result lets the helper decide which of the three callbacks below to
        // invoke.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionsGranted() {
        // The grant goes through a broadcast, so if the result arrives while the activity is not
        // resumed, the location request is queued until onResume.
        Intent tuneInIntent = new Intent();
        tuneInIntent.setAction("com.solrovia.playfi.tunein.permissions_granted");
        localBroadcastManager.sendBroadcast(tuneInIntent);
    }

    @Override
    public void onPermissionsDenied() {
        // Denial and a declined rationale end the same way: a toast, finishing the activity and
        // returning to the main menu.
        AppLog.d("TuneInActivity", "Permission - onRuntimePermissionsRationaleCanceled");
        Toast.makeText(this, R.string.Runtime_Permission_Denied, Toast.LENGTH_SHORT).show();
        finish();
        returnToMainMenu();
    }

    @Override
    public void onRationaleDeclined() {
        AppLog.d("TuneInActivity", "Permission - onRuntimePermissionsRationaleCanceled");
        Toast.makeText(this, R.string.Runtime_Permission_Denied, Toast.LENGTH_SHORT).show();
        finish();
        returnToMainMenu();
    }

    /**
     * Dismisses the alert dialog and requests the location again
     */
    private void startSpeakerSearch() {
        // Runs on location_enabled. It first removes the settings dialog that prompted the user,
        // then repeats the whole permission and location check.
        dismissAlertDialog();
        requestLocation();
    }

    private void dismissAlertDialog() {
        // Looks up the fragment by the tag shared with showAlertDialog; when none is attached,
        // nothing happens.
        Fragment alertDialogFragment = fragmentManager.findFragmentByTag("com.solrovia.playfi.tunein.alert_dialog_fragment");

        if(null != alertDialogFragment) {
            ((AlertDialogFragment)alertDialogFragment).dismiss();
        }
    }

    private void requestLocation() {
        // Permissions are checked again on every call, so receivers can call this without checking
        // first.
        boolean permissionsGranted = permissionHelper.checkAndRequestPermissions(R.string.IHeartRadio_Runtime_Permission_Location_Requirement);
        if(permissionsGranted) {
            // Check if Network Location is enabled
            if (!ApplicationSingleton.getInstance().isLocationEnabled()) {
                // Location is off. The settings dialog is requested through a launch_alert_dialog
                // broadcast instead of being shown directly.
                showLocationSettingsDialog();
            } else {
                AppLog.d("TuneInActivity", "Network Location is enabled.");
                // When the location arrives, the progress dialog is hidden, the controller is
                // initialized with the coordinates, and the stack is reset to the browse menu.
                Channel.getInstance().requestLocation(getApplicationContext(), new Channel.LocationListener() {
                    @Override
                    public void onLocationReceived(Location location) {
                        AppLog.d("TuneInActivity", "onLocationReceived() : " + location);
                        Intent hideProgressIntent = new Intent("com.solrovia.playfi.tunein.hide_progress_dialog");
                        localBroadcastManager.sendBroadcast(hideProgressIntent);

                        String locationStr = "";
                        if (location != null) {
                            double longitude = location.getLongitude();
                            double latitude = location.getLatitude();
                            // The coordinates are joined with a URL-encoded comma; for example,
                            // latitude 40.5 and longitude -74.25 give "40.5%2c-74.25". A null
                            // location leaves the string empty, and initialize still runs.
                            locationStr = latitude + "%2c" + longitude;
                        }
                        AppLog.d("TuneInActivity", "Latitude-Longitude : " + locationStr);

                        String userAgent = Channel.getUserAgent();
                        tuneInManager.initialize("YOUR_TUNEIN_PARTNER_ID", locationStr, String.valueOf(3003223), userAgent);

                        //Creating and showing fragment once the location is found
                        showMainMenu(null);
                    }
                });
            }
        }
    }

    private void popTopFragment() {
        // Runs on general_error. The top entry is popped only when there are at least two entries
        // and the top fragment is a paused SearchableFragment; otherwise nothing changes.
        int backStack = fragmentManager.getBackStackEntryCount();
        if (backStack > 1) {
            String topTag = fragmentManager.getBackStackEntryAt(backStack - 1).getName();
            Fragment fr = fragmentManager.findFragmentByTag(topTag);
            if (fr instanceof SearchableFragment && ((SearchableFragment) fr).isPaused()) {
                if (getSupportActionBar() != null) {
                    // Focus on the search view is cleared and the custom action bar view is hidden
                    // before the pop, so the search UI does not remain over the fragment
                    // underneath.
                    View customView = getSupportActionBar().getCustomView();
                    if (customView instanceof SearchView) {
                        customView.clearFocus();
                    }
                    getSupportActionBar().setDisplayShowCustomEnabled(false);
                }
                fragmentManager.popBackStack();
            }
        }
    }

    private void showLocationSettingsDialog() {
        // The extras use the keys that showAlertDialog passes to AlertDialogFragment as arguments.
        // The SETTINGS_DIALOG type is what the dialog's buttons act on.
        Intent alertIntent = new Intent("com.solrovia.playfi.tunein.launch_alert_dialog");
        alertIntent.putExtra("alert_dialog_title", getString(R.string.IHeartRadio_Dialog_Location_Service_Title));
        alertIntent.putExtra("alert_dialog_message", getString(R.string.IHeartRadio_Dialog_Location_Service_Message));
        alertIntent.putExtra("alert_dialog_positive_button_text", getString(R.string.Settings));
        alertIntent.putExtra("alert_dialog_negative_button_text", getString(R.string.Cancel));
        alertIntent.putExtra("alert_dialog_taskenum", AlertDialogFragment.AlertType.SETTINGS_DIALOG);
        localBroadcastManager.sendBroadcast(alertIntent);
    }
    /**
     * Shows an alert dialog based on the provided intent extra data
     *
     * @param dialogExtras The intent extras data to build the alert dialog from
     */
    private void showAlertDialog(Bundle dialogExtras) {
        AlertDialogFragment newAlertFragment = new AlertDialogFragment();

        // With null extras the fragment is shown without arguments.
        if(null != dialogExtras) {
            newAlertFragment.setArguments(dialogExtras);
        }

        newAlertFragment.setCancelable(false);
        // The dialog is not cancelable and uses a fixed tag, so dismissAlertDialog can find and
        // close it later.
        newAlertFragment.show(getSupportFragmentManager(), "com.solrovia.playfi.tunein.alert_dialog_fragment");
    }

    private void showNowPlayingLoading() {
        // Only show the loading fragment if it isn't already on top
        int stackCount = fragmentManager.getBackStackEntryCount();
        // Requires at least two entries. With zero or one entry, for example only the browse menu,
        // no loading screen is pushed.
        if (stackCount > 1) {
            String topTag = fragmentManager.getBackStackEntryAt(stackCount - 1).getName();
            // Skips the push when loading is already on top, so repeated requests add no duplicate
            // entries.
            if (!topTag.equals("com.solrovia.playfi.tunein.now_playing_loading_fragment")) {
                NowPlayingLoadingFragment nowPlayingLoadingFragment = new NowPlayingLoadingFragment();
                replaceFragment(nowPlayingLoadingFragment, "com.solrovia.playfi.tunein.now_playing_loading_fragment");
                hideNowPlayingButton();
            }
        }
    }

    private void showPlaybackError(final int errorRes, TuneInErrorCode errorCode) {
        String message = null;
        int stackCount = fragmentManager.getBackStackEntryCount();
        // A loading screen on top is removed first; popBackStack is asynchronous, so the pop
        // completes after this method returns.
        if (stackCount > 1) {
            String topTag = fragmentManager.getBackStackEntryAt(stackCount - 1).getName();
            if (topTag.equals("com.solrovia.playfi.tunein.now_playing_loading_fragment")) {
                fragmentManager.popBackStack();
            }
        }

        // Toolbar and playback state are refreshed when the active zone is stopped, or is playing
        // a TuneIn station or podcast.
        if (PlaybackSourceHelper.isStopped(applicationSingleton.getActiveZone())
            || (PlaybackSourceHelper.isPlaying(applicationSingleton.getActiveZone())
                && (PlaybackSourceHelper.getMusicService(applicationSingleton.getActiveZone()) == PlayerTypes.MusicService.TUNEIN_STATION
                    || PlaybackSourceHelper.getMusicService(applicationSingleton.getActiveZone()) == PlayerTypes.MusicService.TUNEIN_PODCAST))) {
            refreshState();
        }

        // A structured error code takes priority and always yields the generic server message.
        // Otherwise the raw resource id is used unless it is -1.
        if (errorCode != null) {
            message = "" + getResources().getString(R.string.Server_Error_Please_Try_Again_Later);
        } else {
            if (errorRes != -1) {
                // A missing code arrives as 0, which is not a valid resource. getString then
                // throws, the exception is caught, message stays null and no toast appears.
                try {
                    message = getString(errorRes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Toasts are skipped while the activity is finishing.
        if (null != message && !isFinishing()) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    private void showNowPlaying(final boolean isStation) {
        // Any open alert dialog is dismissed first, so it does not stay over Now Playing.
        dismissAlertDialog();

        if (isStation) {
            showNowPlayingStations();
        } else {
            showNowPlayingPodcast();
        }
    }

    private void showNowPlayingStations() {
        // Create Now Playing fragment
        NowPlayingStationsFragment nowPlayingStationsFragment = new NowPlayingStationsFragment();
        // Each call pushes a new entry. popToNowPlaying, restoreNowPlaying and onBackPressed
        // recognise Now Playing by this tag.
        replaceFragment(nowPlayingStationsFragment, "com.solrovia.playfi.tunein.now_playing_stations_fragment");
        hideNowPlayingButton();
    }

    private void showNowPlayingPodcast() {
        // Create Now Playing fragment
        NowPlayingPodcastFragment nowPlayingPodcastFragment = new NowPlayingPodcastFragment();
        replaceFragment(nowPlayingPodcastFragment, "com.solrovia.playfi.tunein.now_playing_podcast_fragment");
        hideNowPlayingButton();
    }

    private void popToNowPlaying() {
        // Pop the Now Playing and loading fragments, then refresh the fragment below them
        int stackCount = fragmentManager.getBackStackEntryCount();
        Fragment fr;
        if (stackCount > 0) {
            String topTag = fragmentManager.getBackStackEntryAt(stackCount - 1).getName();
            if (topTag.equals("com.solrovia.playfi.tunein.now_playing_stations_fragment") ||
                topTag.equals("com.solrovia.playfi.tunein.now_playing_podcast_fragment")) {
                fragmentManager.popBackStackImmediate();
            }

            stackCount = fragmentManager.getBackStackEntryCount();
            if (stackCount > 0) {
                topTag = fragmentManager.getBackStackEntryAt(stackCount - 1).getName();
                if (topTag.equals("com.solrovia.playfi.tunein.now_playing_loading_fragment")) {
                    fragmentManager.popBackStackImmediate();
                }
            }

            stackCount = fragmentManager.getBackStackEntryCount();
            if (stackCount > 0) {
                topTag = fragmentManager.getBackStackEntryAt(stackCount - 1).getName();
                fr = fragmentManager.findFragmentByTag(topTag);
                if (fr instanceof Refreshable) {
                    ((Refreshable) fr).refresh();
                }
            }
        }
    }

    private void restoreNowPlaying() {
        // Show Now Playing unless it is already on top
        int stackCount = fragmentManager.getBackStackEntryCount();
        boolean restore = true;
        // When the top entry is already a Now Playing fragment, nothing is pushed.
        if (stackCount > 0) {
            String topTag = fragmentManager.getBackStackEntryAt(stackCount - 1).getName();
            if (topTag.equals("com.solrovia.playfi.tunein.now_playing_podcast_fragment") ||
                topTag.equals("com.solrovia.playfi.tunein.now_playing_stations_fragment")) {
                restore = false;
            }
        }

        if (restore) {
            // The fragment type follows the active zone's music service. Any service other than a
            // TuneIn station or podcast shows nothing.
            if (PlaybackSourceHelper.getMusicService(applicationSingleton.getActiveZone()) == PlayerTypes.MusicService.TUNEIN_STATION) {
                showNowPlayingStations();
            } else if (PlaybackSourceHelper.getMusicService(applicationSingleton.getActiveZone()) == PlayerTypes.MusicService.TUNEIN_PODCAST) {
                showNowPlayingPodcast();
            }
        }
    }

    /**
     * Shows the TuneIn main menu page
     * used to clear fragment stack and replace with main menu
     */
    private void showMainMenu(Bundle extras) {
        Fragment fr;

        // Pop all of the existing fragments
        if (null != fragmentManager && fragmentManager.getBackStackEntryCount() > 0 && extras == null) {
            int stackCount = fragmentManager.getBackStackEntryCount();
            if (stackCount > 1) {
                String topTag = fragmentManager.getBackStackEntryAt(stackCount - 1).getName();
                fr = fragmentManager.findFragmentByTag(topTag);
                if (fr instanceof SearchableFragment && ((SearchableFragment) fr).isPaused() && getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayShowCustomEnabled(false);
                }
            }
            // Passing a null name with the INCLUSIVE flag pops every entry synchronously, so the
            // new browse entry becomes the only one.
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Create the main menu fragment
        TuneInBrowseFragment tuneInBrowseFragment = new TuneInBrowseFragment();
        tuneInBrowseFragment.setArguments(extras);

        replaceFragment(tuneInBrowseFragment, "com.solrovia.playfi.tunein.main_menu_fragment");
    }

    private void showSearch(Bundle extras) {
        int stackCount = fragmentManager.getBackStackEntryCount();
        Fragment fr;
        String topTag;

        // if there are Fragments. Check top fragment.
        if (stackCount > 0) {
            topTag = fragmentManager.getBackStackEntryAt(stackCount - 1).getName();
            fr = fragmentManager.findFragmentByTag(topTag);
            // If top fragment is search, just change query. Otherwise show search fragment.
            if (fr instanceof TuneInSearchFragment) {
                ((TuneInSearchFragment) fr).onComplete(extras.getString("com.solrovia.playfi.tunein.extras.search_query"));
            } else {
                showSearchFragment(extras);
            }
        }
    }

    /**
     * Common fragment launch for Main menu, TuneIn station list and Item details menu.
     *
     * @param bundle
     */
    private void showCommonFragment(Bundle bundle) {
        // A non-null bundle keeps the existing stack; a null one clears it, as showMainMenu does.
        showMainMenu(bundle);
    }

    /**
     * show Recent Fragment.
     *
     * @param extras
     */
    private void showRecents(Bundle extras) {
        showRecentFragment(extras);
    }


    /**
     * Show Recent stations Fragment
     *
     * @param extras
     */
    private void showRecentFragment(Bundle extras) {
        RecentFragment recentFragment = new RecentFragment();
        recentFragment.setArguments(extras);
        // The bundle becomes the fragment's arguments unchanged, and the fragment is pushed under
        // the recent-fragment tag.
        replaceFragment(recentFragment, "com.solrovia.playfi.tunein.recent_fragment");
    }

    private void showSearchFragment(Bundle extras) {
        TuneInSearchFragment searchFragment = new TuneInSearchFragment();
        searchFragment.setArguments(extras);
        replaceFragment(searchFragment, "com.solrovia.playfi.tunein.search_fragment");
    }

    /**
     * Every screen change goes through here. The back-stack entry name and the fragment tag are
     * the same string, which is what all the top-of-stack lookups in this class depend on.
     */
    private void replaceFragment(final Fragment frag, final String tag) {
        int stackCount = fragmentManager.getBackStackEntryCount();
        Fragment fr;
        if (stackCount > 0) {
            String topTag = fragmentManager.getBackStackEntryAt(stackCount - 1).getName();
            fr = fragmentManager.findFragmentByTag(topTag);
            // A paused search fragment on top has its action bar search view unfocused and hidden
            // before it is replaced.
            if (fr instanceof SearchableFragment && ((SearchableFragment) fr).isPaused() && getSupportActionBar() != null) {
                View customView = getSupportActionBar().getCustomView();
                if (customView instanceof SearchView) {
                    customView.clearFocus();
                }
                getSupportActionBar().setDisplayShowCustomEnabled(false);
            }
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragment_container, frag, tag);

        ft.addToBackStack(tag);
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        // commit is asynchronous, so a count taken right after this call does not yet include the
        // new entry.
        ft.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here until onResume, incoming actions are queued instead of handled.
        isResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // loop through all of the pending intents and send them out and clear out the list accordingly
        isResumed = true;
        for (Intent intent : pendingIntents) {
            localBroadcastManager.sendBroadcast(intent);
        }
        pendingIntents.clear();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes onResumeFragments read the new intent's extras rather than the launch
        // intent's.
        setIntent(intent);

        tuneInManager.notifyDevice(applicationSingleton.getActiveZone());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // The flag is saved only when a dialog object exists. A missing key reads as false in
        // onCreate, so no dialog is shown then.
        if(null != progressDialog) {
            outState.putBoolean("com.solrovia.playfi.tunein.extras.progress_dialog", progressDialog.isShowing());
        }
        // The queue is saved with the instance state, so actions that arrived while paused survive
        // recreation.
        outState.putSerializable("com.solrovia.playfi.tunein.pending_intent_key", pendingIntents);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // retrieve pending intents
        ArrayList<Intent> result = new ArrayList<Intent>();
        Serializable saved = savedInstanceState.getSerializable("com.solrovia.playfi.tunein.pending_intent_key");
        // Only Intent elements are kept. A missing or differently typed value leaves
        // pendingIntents empty rather than null.
        if (saved instanceof ArrayList) {
            for (int i = 0; i < ((List) saved).size(); i++) {
                Object element = ((List) saved).get(i);
                if (element instanceof Intent) {
                    result.add((Intent) element);
                }
            }
        }
        pendingIntents = result;
    }

    @Override
    protected void onResumeFragments() {
        // Fragments are resumed at this point, so dialogs and back-stack changes can be made here.
        super.onResumeFragments();
        Intent intent = getIntent();

        // only show the error dialog when it's launched externally
        boolean show = intent.getBooleanExtra("TuneInLaunchedErrorDialogExternally", false);
        if(show) {
            TuneInErrorCode errorCode =
                    (TuneInErrorCode) intent.getSerializableExtra("com.solrovia.playfi.sdk.tunein.error_enum");
            // Prevent future errors by cleaning up the intent
            intent.putExtra("TuneInLaunchedErrorDialogExternally", false);
            TuneInErrorNotifier.getInstance().clearError();
            // A playback error first removes any Now Playing and loading entries, so the dialog
            // appears over the screen underneath.
            if (errorCode == TuneInErrorCode.PLAYBACK_ERROR) {
                popToNowPlaying();
            }
            showErrorDialog(errorCode);
        }

        boolean bLaunchedExternally = intent.getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false);
        if (bLaunchedExternally) {
            // The flag is cleared after one use. The app then dismisses the alert dialog and shows
            // Now Playing for the zone's current service, if one is not already on top.
            intent.putExtra("com.solrovia.playfi.extra.launched_externally", false);
            dismissAlertDialog();
            restoreNowPlaying();
        }
    }

    /**
     * Helper to show an error dialog for the TuneInErrorCode if there isn't already an
     * error dialog being displayed
     *
     * @param errorCode The error code to display
     */
    private void showErrorDialog(final TuneInErrorCode errorCode) {
        // only show the dialog if there isn't already an error dialog currently being displayed
        Fragment fr = fragmentManager.findFragmentByTag("ErrorDialog" + errorCode);
        // The tag includes the error code's name, so each code shows at most one dialog at a time;
        // different codes can still be open together.
        boolean show = null == fr;

        if(show) {
            AlertDialogFragment newAlertFragment = new AlertDialogFragment();

            Bundle extras    = new Bundle();
            String errorTitle = getString(R.string.Amazon_Error);
            // The default message is the enum constant's name. Only the timeout and playback
            // errors get resource text, and playback also gets its own title.
            String errorMsg   = errorCode.name();
            if (errorCode == TuneInErrorCode.OPERATION_TIMED_OUT ) {
                errorMsg = getResources().getString(R.string.TuneIn_Generic_Error_String);
            } else if (errorCode == TuneInErrorCode.PLAYBACK_ERROR ) {
                errorTitle = getString(R.string.Playback_Failed);
                errorMsg = getString(R.string.Playback_Failed_Message);
            }

            extras.putString("alert_dialog_title", errorTitle);
            extras.putString("alert_dialog_message", errorMsg);
            extras.putString("alert_dialog_positive_button_text", getString(R.string.OK));
            extras.putSerializable("alert_dialog_taskenum", AlertDialogFragment.AlertType.GENERAL_ERROR);

            newAlertFragment.setArguments(extras);

            newAlertFragment.setCancelable(false);
            newAlertFragment.show(fragmentManager, "ErrorDialog" + errorCode);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fr;
        String topTag;
        // Pop within TuneIn, else use the default behavior
        int stackCount = fragmentManager.getBackStackEntryCount();
        // With one entry or none, back is left to the base class.
        if(stackCount > 1){
            // get top fragment for back stack.
            topTag = fragmentManager.getBackStackEntryAt(stackCount - 1).getName();
            fr = fragmentManager.findFragmentByTag(topTag);
            // check if top fragment is search fragment. If so close the action bar
            if(fr instanceof SearchableFragment && ((SearchableFragment)fr).isPaused() && getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowCustomEnabled(false);
            }

            // Handle Now Playing UI separately
            switch(topTag) {
                case "com.solrovia.playfi.tunein.now_playing_loading_fragment":
                    // Refresh Toolbar and pop
                    refreshState();
                    fragmentManager.popBackStackImmediate();
                    break;
                case "com.solrovia.playfi.tunein.now_playing_podcast_fragment":
                case "com.solrovia.playfi.tunein.now_playing_stations_fragment":
                    // Refresh Toolbar and pop Now Playing
                    refreshState();
                    fragmentManager.popBackStackImmediate();
                    // Refresh stack count to pop loading fragment if it exists
                    stackCount = fragmentManager.getBackStackEntryCount();
                    topTag = fragmentManager.getBackStackEntryAt(stackCount - 1).getName();
                    if (topTag.equals("com.solrovia.playfi.tunein.now_playing_loading_fragment")) {
                        fragmentManager.popBackStackImmediate();
                    }
                    break;
                default:
                    fragmentManager.popBackStackImmediate();
                    break;
            }

            // Keep popping while Now Playing fragments are on top
            boolean popMore = true;
            // Any further Now Playing or loading entries are stripped until another screen is on
            // top or the stack is empty. For example, main, list, loading, podcast, loading,
            // stations ends as main, list, and list is refreshed.
            while (popMore) {
                stackCount = fragmentManager.getBackStackEntryCount();
                topTag = fragmentManager.getBackStackEntryAt(stackCount - 1).getName();
                switch(topTag) {
                    case "com.solrovia.playfi.tunein.now_playing_stations_fragment":
                    case "com.solrovia.playfi.tunein.now_playing_podcast_fragment":
                    case "com.solrovia.playfi.tunein.now_playing_loading_fragment":
                        fragmentManager.popBackStackImmediate();
                        popMore = fragmentManager.getBackStackEntryCount() > 0;
                        break;
                    default:
                        popMore = false;
                        break;
                }
            }
            stackCount = fragmentManager.getBackStackEntryCount();
            // With an empty stack there is no fragment to refresh.
            if (stackCount <= 0 ) {
                return;
            }
            topTag = fragmentManager.getBackStackEntryAt(stackCount - 1).getName();
            fr = fragmentManager.findFragmentByTag(topTag);
            // The screen revealed by back press is refreshed if it supports it, since it may hold
            // data from before playback.
            if(fr instanceof Refreshable) {
                ((Refreshable)fr).refresh();
            }
            return;
        }
        // Default back press behavior
        super.onBackPressed();
    }

    @Override
    public void onDevicesRefreshed() {
        super.onDevicesRefreshed();

        // The next-button update is broadcast only once the controller reports it is ready.
        if (tuneInManager.isReady()) {
            Intent intent = new Intent("com.solrovia.playfi.tunein.update_next_button");
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void showProgressDialog() {
        // Any existing dialog is dismissed first, so repeated show actions never stack spinners.
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // No dialog is created while the activity is finishing.
        if(!isFinishing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.Please_Wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, final int keyCode, final KeyEvent event) {
                    // want to disallow searching and back button
                    boolean consumeKeyEvent = (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK);
                    return consumeKeyEvent;
                }

            });
            progressDialog.show();
        }
    }

    private void hideProgressDialog() {
        // Safe to call repeatedly; the null reset makes later calls no-ops.
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed and both receivers registered in onCreate are unregistered, so
        // neither outlives the activity.
        hideProgressDialog();
        localBroadcastManager.unregisterReceiver(actionReceiver);
        unregisterReceiver(locationReceiver);
    }
}

/*
 * Hosts every screen of the streaming-service section in one fragment container and routes all
 * navigation, dialogs and toasts through local broadcasts handled by a single receiver. Fragments
 * and the two background tasks send action strings, and the receiver maps each one to a fragment
 * replacement, a back-stack pop, an alert dialog or a task start. Broadcasts that arrive while the
 * activity is paused are queued in pendingIntents, saved with the instance state, and replayed in
 * onResume, because fragment transactions are not allowed after state is saved. Login starts only
 * after controller initialization succeeds and the phone-state permission is granted, either
 * directly in onCreate or later through the permission callbacks.
 */
package com.solrovia.playfi.pandora.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.ApplicationSingleton.ServiceType;
import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.solrovia.playfi.pandora.PandoraErrorMessages;
import com.solrovia.playfi.pandora.PandoraInteractionTimer;
import com.solrovia.playfi.pandora.ui.PandoraAlertDialogFragment.AlertType;
import com.solrovia.playfi.pandora.ui.account.CreateAccountFragment;
import com.solrovia.playfi.pandora.ui.account.LoadingFragment;
import com.solrovia.playfi.pandora.ui.account.LoginFragment;
import com.solrovia.playfi.pandora.ui.account.ResetPasswordFragment;
import com.solrovia.playfi.pandora.ui.browse.BrowseGenresFragment;
import com.solrovia.playfi.pandora.ui.browse.GenreStationsFragment;
import com.solrovia.playfi.pandora.ui.callback.Callback;
import com.solrovia.playfi.pandora.ui.createstation.PandoraCreateStationFragment;
import com.solrovia.playfi.pandora.ui.createstation.SearchResultFragment;
import com.solrovia.playfi.pandora.ui.nowplaying.NowPlayingFragment;
import com.solrovia.playfi.pandora.ui.nowplaying.NowPlayingLoadingFragment;
import com.solrovia.playfi.sdk.config.ApiException;
import com.solrovia.playfi.sdk.config.ControllerManager;
import com.solrovia.playfi.sdk.config.ErrorHandler;
import com.solrovia.playfi.sdk.config.ResultCode;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.RuntimePermissionsCallbacks;
import com.solrovia.playfi.widget.RuntimePermissionsHelper;
import com.solrovia.playfi.widget.SearchableFragment;
import com.polk.playfi.R;

import java.util.ArrayList;

/********************************************
 * This activity hosts the Pandora screens and dialogs, including the Now Playing view.
 *******************************************/
public class PandoraActivity extends PlayFiAppCompatActivityWithMasterVolume {

    /**
     * Used to register the receiver and by both tasks to post navigation actions. It stays null
     * until onCreate assigns it, which is why closeNowPlayingUIIfNeeded and onDestroy check it
     * first.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The single receiver for every action in the onCreate filter. It is registered in onCreate
     * and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver;

    private FragmentManager fragmentManager;
    /**
     * A new LogoutTask is created for each logout_task broadcast and is never reused, because an
     * AsyncTask can execute only once.
     */
    private LogoutTask logoutTask;
    /**
     * Holds the latest login attempt so that a restart or a permission denial can cancel it. The
     * activity's own onPermissionsGranted cancels it and sets it to null before a replacement is
     * created.
     */
    private LoginTask loginTask;
    private RuntimePermissionsHelper permissionHelper;

    /**
     * At most one dialog is held at a time. showProgressDialog dismisses any earlier one first,
     * and onSaveInstanceState records whether it is showing so that it can be shown again after
     * recreation.
     */
    private ProgressDialog progressDialog;
    /**
     * Broadcasts received while resumed is false. They are replayed in order in onResume and
     * written to the saved state, so navigation requested during a pause or a configuration change
     * still happens.
     */
    private ArrayList<Intent> pendingIntents = new ArrayList<>();

    //this flag needs to be tracked for the Broadcast Receivers.
    private boolean resumed;
    /**
     * Read in onNewIntent to get the active zone whose primary device decides whether the
     * controller is initialized again.
     */
    private ApplicationSingleton playFiInstance;

    /**
     * Maps a player error to a user-facing string resource. AUDIO_DURATION_TOO_SHORT and
     * FILE_SIZE_TOO_SMALL share one message. Any value without its own case, for example a
     * connection error other than the streaming server one, falls to the generic
     * server-unavailable text.
     */
    public static int getErrorMessageResId(PlayerTypes.PlayerError errorResultCode) {
        switch (errorResultCode) {
            case UNKNOWN_FILE_FORMAT:
                return R.string.File_Format_Error_Unknown;
            case SAMPLE_RATE_NOT_SUPPORTED:
                return R.string.File_Format_Error_Sample_Rate;
            case BIT_DEPTH_NOT_SUPPORTED:
                return R.string.File_Format_Error_Bit_Depth;
            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                return R.string.File_Format_Error_Channels;
            case UNSUPPORTED_FILE_FORMAT:
                return R.string.File_Format_Error_Unsupported;
            case AUDIO_DURATION_TOO_SHORT:
            case FILE_SIZE_TOO_SMALL:
                return R.string.File_Format_Error_Too_Short;
            case COULD_NOT_CONNECT_TO_STREAMING_SERVER:
                return R.string.File_Format_Error_Server_Issue;
            default:
                return R.string.Server_Temporarily_Unavailable;
        }
    }

    @Override
    protected boolean isServiceRootActivated() {
        return true;
    }

    /**
     * The key is the class name the singleton stores for the PANDORA service type, so it follows
     * whatever activity class is registered there.
     */
    @Override
    protected String getServiceRootActivityKey() {
        return ApplicationSingleton.getInstance().getActivityClassName(ServiceType.PANDORA);
    }

    @Override
    protected ServiceType getCurrentService() {
        return ServiceType.PANDORA;
    }

    /**
     * After the superclass work, a pop_now_playing_fragment broadcast is sent. The receiver
     * handles it with startSpeakerSearch, or queues it if the activity is paused.
     */
    @Override
    protected void closeNowPlayingUIIfNeeded() {
        super.closeNowPlayingUIIfNeeded();
        if (localBroadcastManager != null) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.pandora.pop_now_playing_fragment");
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Each pop acts only when that tag is on top of the back stack, so the order matters. When Now
     * Playing sits above its loading screen, the first call uncovers the loading screen and the
     * second removes it. With only the loading screen on top, the first call does nothing.
     */
    private void startSpeakerSearch() {
        popFragmentByName("NowPlayingStationsFragment");
        popFragmentByName("NowPlayingLoadingFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playFiInstance = ApplicationSingleton.getInstance();

        //inflate layout
        setContentView(R.layout.generic_activity);

        // Kept in a field because nearly every navigation helper below reads or changes this
        // manager's back stack.
        fragmentManager = getSupportFragmentManager();

        //loads all necessary error messages from the resource folder
        if (PandoraErrorMessages.messages.size() == 0) {
            // Runs only when the shared message table is empty, so a second instance of the
            // activity does not rebuild it. The strings come from resources here, before any
            // receiver case or task looks them up by ResultCode.getCode() or by message index.
            new PandoraErrorMessages(
                    getString(R.string.SUCCESS),
                    getString(R.string.ASYNCTASK_CANCELLED),
                    getString(R.string.MAINTENANCE_MODE),
                    getString(R.string.SECURE_PROTOCOL_REQUIRED),
                    getString(R.string.CERTIFICATE_REQUIRED),
                    getString(R.string.API_VERSION_NOT_SUPPORTED),
                    getString(R.string.LICENSING_RESTRICTIONS),
                    getString(R.string.READ_ONLY_MODE),
                    getString(R.string.INVALID_LOGIN),
                    getString(R.string.USER_NOT_ACTIVE),
                    getString(R.string.MAX_STATIONS_REACHED),
                    getString(R.string.Station_Deleted_Message),
                    getString(R.string.CALL_NOT_ALLOWED),
                    getString(R.string.DEVICE_NOT_FOUND),
                    getString(R.string.STATION_NAME_TOO_LONG),
                    getString(R.string.ERROR_DEVICE_DISABLED),
                    getString(R.string.CONNECTION_FAILED),
                    getString(R.string.Login_Failed),
                    getString(R.string.CONNECTION_TIMEOUT),
                    getString(R.string.SOCKET_TIMEOUT));
        }


        // Every action the receiver's switch handles must also be added to this filter. An action
        // that is missing here never reaches the receiver, even though it has a case below.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.pandora.login_fragment");
        filter.addAction("com.solrovia.playfi.pandora.navigate_back_to_main_menu");
        filter.addAction("com.solrovia.playfi.pandora.login_progress");
        filter.addAction("com.solrovia.playfi.pandora.logout_task");
        filter.addAction("com.solrovia.playfi.pandora.login_success");
        filter.addAction("com.solrovia.playfi.pandora.log_out");
        filter.addAction("com.solrovia.playfi.pandora.log_out_task_complete");
        filter.addAction("com.solrovia.playfi.pandora.request_password_success");
        filter.addAction("com.solrovia.playfi.pandora.login_fail");
        filter.addAction("com.solrovia.playfi.pandora.create_account_fragment");
        filter.addAction("com.solrovia.playfi.pandora.create_station_fragment");
        filter.addAction("com.solrovia.playfi.pandora.station_list_fragment");
        filter.addAction("com.solrovia.playfi.pandora.search_result_fragment");
        filter.addAction("com.solrovia.playfi.pandora.request_password_fragment");
        filter.addAction("com.solrovia.playfi.pandora.now_playing_fragment");
        filter.addAction("com.solrovia.playfi.pandora.now_playing_loading_fragment");
        filter.addAction("com.solrovia.playfi.pandora.pop_now_playing_loading_fragment");
        filter.addAction("com.solrovia.playfi.pandora.pop_now_playing_fragment");
        filter.addAction("com.solrovia.playfi.pandora.logout_dialog_fragment");
        filter.addAction("com.solrovia.playfi.pandora.error_dialog_fragment");
        filter.addAction("com.solrovia.playfi.pandora.skip_limit_dialog_fragment");
        filter.addAction("com.solrovia.playfi.pandora.error_toast");
        filter.addAction("com.solrovia.playfi.pandora.delete_station_dialog_fragment");
        filter.addAction("com.solrovia.playfi.pandora.rename_station_dialog_fragment");
        filter.addAction("com.solrovia.playfi.pandora.goto_main_menu");
        filter.addAction("com.solrovia.playfi.pandora.now_playing_failure");
        filter.addAction("com.solrovia.playfi.pandora.login_error_dialog_fragment");
        filter.addAction("com.solrovia.playfi.pandora.delete_station_success");
        filter.addAction("com.solrovia.playfi.pandora.add_variety_dialog_fragment");
        filter.addAction("com.solrovia.playfi.pandora.show_progress_dialog");
        filter.addAction("com.solrovia.playfi.pandora.hide_progress_dialog");
        filter.addAction("com.solrovia.playfi.pandora.genre_stations_fragment");
        filter.addAction("com.solrovia.playfi.pandora.browse_genres_fragment");
        filter.addAction("com.solrovia.playfi.pandora.no_saved_stations_fragment");
        filter.addAction("com.solrovia.playfi.pandora.permissions_granted");


        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Fragment commits and dialog shows after onSaveInstanceState throw
                // IllegalStateException. For that reason, anything arriving while paused is stored
                // and re-sent from onResume instead of being handled now.
                if (!resumed) {
                    pendingIntents.add(intent);
                    return;
                }
                // Each case turns one action into a screen change. The filter guarantees a
                // non-null action, and an action that matches no case is ignored.
                switch (intent.getAction()) {
                    case "com.solrovia.playfi.pandora.add_variety_dialog_fragment":
                        // Each alert tag combines a fixed prefix with the AlertType, so
                        // showAlertDialog can detect that a dialog of that type is already shown
                        // and skip a duplicate.
                        showAlertDialog(AlertType.ADD_VARIETY.ordinal(), "DialogFragmentError" + AlertType.ADD_VARIETY, -1, null);
                        break;
                    case "com.solrovia.playfi.pandora.show_progress_dialog":
                        showProgressDialog();
                        break;
                    case "com.solrovia.playfi.pandora.hide_progress_dialog":
                        hideProgressDialog();
                        break;
                    case "com.solrovia.playfi.pandora.login_fragment":
                        // When the login screen is requested because of a licensing-restrictions
                        // error, the controller manager is flushed before the back stack is
                        // cleared.
                        if (intent.getBooleanExtra("handle_licensing_restrictions_error", false)) {
                            ControllerManager.getInstance().flush();
                        }
                        // The stack is emptied first so that the login screen becomes the only
                        // entry and Back cannot return to screens from the session.
                        clearBackStack();
                        showLoginFragment();
                        break;
                    case "com.solrovia.playfi.pandora.now_playing_failure":
                        // When the extra is missing, 0 is passed on. showNowPlayingFailure uses
                        // the value directly as a string resource id for its toast.
                        int errorCode = intent.getIntExtra("error_code", 0);
                        showNowPlayingFailure(errorCode);
                        break;
                    case "com.solrovia.playfi.pandora.logout_task":
                        logoutTask = new LogoutTask();
                        logoutTask.execute(new Void[0]);
                        break;
                    case "com.solrovia.playfi.pandora.login_success":
                        onLoginSuccess();
                        break;
                    case "com.solrovia.playfi.pandora.log_out":
                        // This call resolves to the activity's private onPermissionsDenied, not
                        // the permission callback. It clears the stack, cancels any running login
                        // and starts a new one, so a successful sign-out leads straight back to
                        // the login flow.
                        onPermissionsDenied();
                        break;
                    case "com.solrovia.playfi.pandora.navigate_back_to_main_menu":
                        // The -1 index tells finishWithError to show no toast before it returns to
                        // the main menu.
                        finishWithError(-1);
                        break;
                    case "com.solrovia.playfi.pandora.log_out_task_complete":
                        // The completion broadcast only hides the dialog. Result handling, such as
                        // the restart of login on success, happens in LogoutTask.onLogOutComplete.
                        hideProgressDialog();
                        break;
                    case "com.solrovia.playfi.pandora.request_password_success":
                        // This call resolves to the activity's private onRationaleDeclined, which
                        // confirms that the e-mail was sent and pops the reset-password screen.
                        onRationaleDeclined();
                        break;
                    case "com.solrovia.playfi.pandora.login_progress":
                        showLoadingProgressFragment();
                        break;
                    case "com.solrovia.playfi.pandora.login_fail":
                        onLoginFail();
                        break;
                    case "com.solrovia.playfi.pandora.create_account_fragment":
                        showCreateAccountFragment();
                        break;
                    case "com.solrovia.playfi.pandora.create_station_fragment":
                        showCreateStation(intent.getExtras());
                        // Gives the action bar the service's primary color while a station is
                        // being created. onBackPressed makes it transparent again when it leaves
                        // CreateStationFragment with an empty station list.
                        ActionBar actionBar = getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getApplicationContext(), R.color.pandora_material_colorPrimary)));
                        }
                        break;
                    case "com.solrovia.playfi.pandora.station_list_fragment":
                        showStationsList();
                        break;
                    case "com.solrovia.playfi.pandora.search_result_fragment":
                        showSearchResultFragment();
                        break;
                    case "com.solrovia.playfi.pandora.request_password_fragment":
                        showRequestPasswordFragment();
                        break;
                    case "com.solrovia.playfi.pandora.now_playing_loading_fragment":
                        showNowPlayingLoadingFragment();
                        break;
                    case "com.solrovia.playfi.pandora.pop_now_playing_loading_fragment":
                        popFragmentByName("NowPlayingLoadingFragment");
                        break;
                    case "com.solrovia.playfi.pandora.pop_now_playing_fragment":
                        startSpeakerSearch();
                        break;
                    case "com.solrovia.playfi.pandora.now_playing_fragment":
                        showNowPlayingStations(intent.getExtras());
                        break;
                    case "com.solrovia.playfi.pandora.logout_dialog_fragment":
                        showAlertDialog(AlertType.SIGN_OUT.ordinal(), "DialogFragmentLogOut" + AlertType.SIGN_OUT, -1, null);
                        break;
                    case "com.solrovia.playfi.pandora.error_dialog_fragment":
                        // getExtras() must be non-null for this action. A missing index extra
                        // reads as 0 and is passed to the dialog as message index 0.
                        Bundle bundle = intent.getExtras();
                        int error_code = bundle.getInt("com.solrovia.playfi.pandora.extra.error_message_index");
                        showAlertDialog(AlertType.GENERAL_ERROR.ordinal(), "DialogFragmentError" + AlertType.GENERAL_ERROR, error_code, null);
                        break;
                    case "com.solrovia.playfi.pandora.skip_limit_dialog_fragment":
                        showAlertDialog(AlertType.SKIP_LIMIT_REACHED.ordinal(), "DialogFragmentError" + AlertType.SKIP_LIMIT_REACHED, -1, null);
                        break;
                    case "com.solrovia.playfi.pandora.error_toast":
                        // DEVICE_NOT_FOUND shows an activation hint as a short toast. Any other
                        // code shows the shared message stored under its getCode() value as a long
                        // toast. A missing enum shows nothing.
                        ResultCode resultCode = (ResultCode) intent.getExtras().getSerializable("error_code_enum");
                        if (resultCode != null) {
                            if (resultCode == ResultCode.DEVICE_NOT_FOUND) {
                                Toast.makeText(getApplicationContext(), getString(R.string.Complete_Activation), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), PandoraErrorMessages.messages.get(resultCode.getCode()), Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case "com.solrovia.playfi.pandora.delete_station_dialog_fragment":
                        // The sender's extras are passed through so that the dialog receives the
                        // station details. showAlertDialog adds the type and index keys to that
                        // same bundle.
                        showAlertDialog(AlertType.DELETE_STATION.ordinal(), "DialogFragmentError" + AlertType.DELETE_STATION, -1, intent.getExtras());
                        break;
                    case "com.solrovia.playfi.pandora.rename_station_dialog_fragment":
                        showAlertDialog(AlertType.RENAME_STATION.ordinal(), "DialogFragmentError" + AlertType.RENAME_STATION, -1, intent.getExtras());
                        break;
                    case "com.solrovia.playfi.pandora.login_error_dialog_fragment":
                        // This case reuses the bundle and error_code variables declared in the
                        // error_dialog_fragment case. The whole extras bundle is also passed
                        // along, so the title and icon extras that LoginTask adds for timeouts
                        // reach the dialog.
                        bundle = intent.getExtras();
                        error_code = bundle.getInt("com.solrovia.playfi.pandora.extra.error_message_index");
                        showAlertDialog(AlertType.ERROR_IN_LOGIN.ordinal(), "DialogFragmentError" + AlertType.ERROR_IN_LOGIN, error_code, intent.getExtras());
                        break;
                    case "com.solrovia.playfi.pandora.delete_station_success":
                        // The Now Playing screen is closed only when the sender sets the
                        // pop_now_playing flag, for example when the deleted station is the one
                        // playing.
                        popNowPlayingIfRequested(intent.getExtras());
                        break;
                    case "com.solrovia.playfi.pandora.browse_genres_fragment":
                        showBrowseGenresFragment();
                        break;
                    case "com.solrovia.playfi.pandora.genre_stations_fragment":
                        showGenreStations(intent.getExtras());
                        break;
                    case "com.solrovia.playfi.pandora.goto_main_menu":
                        // The index reaches finishWithError unchanged. A sender that leaves the
                        // extra out produces 0, so a toast is still shown, because only -1
                        // suppresses it.
                        bundle = intent.getExtras();
                        error_code = bundle.getInt("com.solrovia.playfi.pandora.extra.error_message_index");
                        finishWithError(error_code);
                        break;
                    case "com.solrovia.playfi.pandora.no_saved_stations_fragment":
                        showNoSavedStationsFragment();
                        break;
                    case "com.solrovia.playfi.pandora.permissions_granted":
                        // The permission callback sends this action after prepare. With a live
                        // session the station list opens directly. Otherwise any earlier login
                        // task is cancelled and a new one starts.
                        ControllerManager controllerManager = ControllerManager.getInstance();
                        if (controllerManager.hasActiveSession()) {
                            showStationsList();
                        } else {
                            onPermissionsGranted();

                            loginTask = new LoginTask();
                            loginTask.execute();
                        }

                }
            }
        };
        localBroadcastManager.registerReceiver(receiver, filter);
        final ControllerManager controllerManager = ControllerManager.getInstance();

        // These overrides belong to the callback object and are separate from the activity's
        // private methods with the same names, which the receiver calls.
        RuntimePermissionsCallbacks callbacks = new RuntimePermissionsCallbacks() {

            @Override
            public void onPermissionsGranted() {
                AppLog.log("PandoraActivity", "Permission - onRuntimePermissionsGranted");
                // prepare runs here because this path replaces the prepare call in onCreate when
                // permission is granted only after the system prompt. Navigation goes through a
                // broadcast so that it is queued if the activity is not yet resumed.
                ControllerManager.getInstance().prepare();
                Intent intent = new Intent("com.solrovia.playfi.pandora.permissions_granted");
                localBroadcastManager.sendBroadcast(intent);
            }

            @Override
            public void onPermissionsDenied() {
                AppLog.log("PandoraActivity", "Permission - onRuntimePermissionsDenied");
                Toast.makeText(PandoraActivity.this, R.string.Runtime_Permission_Denied, Toast.LENGTH_SHORT).show();
                // Any unfinished login is cancelled before the activity leaves, so that a late
                // result cannot post navigation to a finishing activity.
                if (loginTask != null && loginTask.getStatus() != AsyncTask.Status.FINISHED) {
                    loginTask.cancel(true);
                }
                returnToMainMenu();
                finish();
            }

            @Override
            public void onRationaleDeclined() {
                AppLog.log("PandoraActivity", "Permission - onRuntimePermissionsRationaleCanceled");
                Toast.makeText(PandoraActivity.this, R.string.Runtime_Permission_Denied, Toast.LENGTH_SHORT).show();
                if (loginTask != null) {
                    loginTask.cancel(true);
                }
                returnToMainMenu();
                finish();
            }
        };

        String permission = "android.permission.READ_PHONE_STATE";
        // READ_PHONE_STATE is the only permission requested. The helper reports its outcome
        // through the callbacks above, and onRequestPermissionsResult forwards system results to
        // it.
        permissionHelper = new RuntimePermissionsHelper(this, permission, callbacks, true, "com.solrovia.playfi.pandora.PandoraActivity");

        // When initialization fails, only the unsupported-partner dialog is shown. In that case
        // prepare, the login task and the interaction timer are all skipped.
        if (!controllerManager.initialize(getApplicationContext())) {
            //check if partner is supported
            showAlertDialog(AlertType.UNSUPPORTED_PARTNER.ordinal(), "DialogFragmentError" + AlertType.UNSUPPORTED_PARTNER, -1, null);
        } else if (permissionHelper.checkAndRequestPermissions(R.string.Runtime_Permission_Phone_State_Requirement)) {

            // This branch is entered only when checkAndRequestPermissions returns true. If the
            // result comes later, the callbacks perform prepare themselves and broadcast
            // permissions_granted.
            controllerManager.prepare();
            // On a fresh start, an external launch without a session starts no login here.
            // onResumeFragments then handles it by showing Now Playing.
            if (savedInstanceState == null) {
                final boolean launchedFromExternal = getIntent().getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false);
                if (controllerManager.hasActiveSession()) {
                    showStationsList();
                } else if (!launchedFromExternal) {
                    onPermissionsGranted();

                    loginTask = new LoginTask();
                    loginTask.execute();
                }
            } else {
                // After recreation, the back stack is restored by the fragment manager, so only
                // the queued broadcasts and the progress dialog have to be restored here. A dialog
                // that was never created leaves the flag false.
                pendingIntents = (ArrayList<Intent>) savedInstanceState.getSerializable("com.solrovia.playfi.pandora.pending_intent_key");
                boolean isProgessDialogShowing = savedInstanceState.getBoolean("com.solrovia.playfi.pandora.extra.sign_out_progress_dialog");
                if (isProgessDialogShowing) {
                    showProgressDialog();
                }
            }

            // Started only on the path where the controller is initialized and the permission is
            // already granted.
            PandoraInteractionTimer.startTimer();
        }
    }

    /**
     * Cancels a running login task, if any, and drops it.
     */
    private void onPermissionsGranted() {
        // Cancels the previous login only if it has not finished, then drops the reference. Every
        // caller creates and executes a fresh LoginTask right afterwards.
        if (loginTask != null && loginTask.getStatus() != AsyncTask.Status.FINISHED) {
            loginTask.cancel(true);
        }
        loginTask = null;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        // The flag is set before super.onResume and before the replay, so the re-sent intents are
        // handled rather than queued again. LocalBroadcastManager delivers them asynchronously on
        // the main thread, and clearing the list right after the loop does not lose them.
        resumed = true;
        super.onResume();

        for (Intent intent : pendingIntents) {
            localBroadcastManager.sendBroadcast(intent);
        }
        pendingIntents.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The list of intents is written as a Serializable and is cast back to ArrayList<Intent>
        // in onCreate.
        outState.putSerializable("com.solrovia.playfi.pandora.pending_intent_key", pendingIntents);
        if (progressDialog != null) {
            outState.putBoolean("com.solrovia.playfi.pandora.extra.sign_out_progress_dialog", progressDialog.isShowing());
        }
        super.onSaveInstanceState(outState);

    }

    /**
     * Clears the back stack and starts a new login task.
     */
    private void onPermissionsDenied() {
        clearBackStack();
        onPermissionsGranted();

        loginTask = new LoginTask();
        loginTask.execute();
    }

    /**
     * Confirms the sent password e-mail and closes the request password screen.
     */
    private void onRationaleDeclined() {
        Toast.makeText(this, getString(R.string.Email_Sent), Toast.LENGTH_SHORT).show();
        popFragmentByName("RequestPasswordFragment");
    }

    /**
     * The controller is released before the Now Playing screen is popped. A null bundle or a
     * missing flag leaves everything unchanged.
     */
    private void popNowPlayingIfRequested(Bundle bundle) {
        if (bundle != null && bundle.getBoolean("com.solrovia.playfi.pandora.pop_now_playing", false)) {
            ControllerManager.getInstance().release();
            popFragmentByName("NowPlayingStationsFragment");
        }
    }

    private void onLoginFail() {
        // Removes the loading screen only if it is on top, then pushes the login screen so the
        // user can try again.
        popFragmentByName("LoadingProgressFragment");
        showLoginFragment();
    }

    private void onLoginSuccess() {
        // Clearing the stack before showing the list means Back from the list reaches the
        // main-menu case in onBackPressed instead of login screens.
        clearBackStack();
        refreshState();
        showStationsList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared after super.onPause, so from then on broadcasts are queued and popFragmentByName
        // does nothing.
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (localBroadcastManager != null) {
            // Unregistered only when the manager was set up. Broadcasts still queued in
            // pendingIntents are simply dropped with the activity.
            localBroadcastManager.unregisterReceiver(receiver);
        }
    }

    /********************************************
     * All functionality of showing the different fragments
     *******************************************/
    private void showLoginFragment() {
        // Every show method passes a tag that replaceFragment also uses as the back-stack entry
        // name. popFragmentByName, ensureNowPlayingShown and onBackPressed rely on that name
        // matching the fragment tag.
        replaceFragment(new LoginFragment(), "LoginFragment");
    }

    private void showLoadingProgressFragment() {
        replaceFragment(new LoadingFragment(), "LoadingProgressFragment");
    }

    private void showNowPlayingLoadingFragment() {
        replaceFragment(new NowPlayingLoadingFragment(), "NowPlayingLoadingFragment");
        hideNowPlayingButton();

    }

    private void showNoSavedStationsFragment(){
        // If the station list is on top, it is popped first, so the empty-state screen replaces it
        // rather than stacking above it.
        popFragmentByName("StationsListFragment");
        NoSavedStationsFragment fragment = new NoSavedStationsFragment();
        replaceFragment(fragment, "NoSavedStationsFragment");
    }

    private void showNowPlayingStations(Bundle extras) {
        hideNowPlayingButton();
        NowPlayingFragment fragment = new NowPlayingFragment();
        // Without extras the fragment has no arguments. onBackPressed then takes its plain pop
        // path, because the is_new_playback flag cannot be read.
        if (extras != null) {
            //into the fragment arguments
            fragment.setArguments(extras);
        }
        replaceFragment(fragment, "NowPlayingStationsFragment");
    }

    private void showRequestPasswordFragment() {
        replaceFragment(new ResetPasswordFragment(), "RequestPasswordFragment");
    }

    private void showSearchResultFragment() {
        replaceFragment(new SearchResultFragment(), "SearchResultFragment");
    }

    private void showStationsList() {
        replaceFragment(new StationsListFragment(), "StationsListFragment");
    }

    private void showCreateStation(Bundle extras) {
        PandoraCreateStationFragment fragment = new PandoraCreateStationFragment();
        if (extras != null) {
            //into the fragment arguments
            fragment.setArguments(extras);
        }
        replaceFragment(fragment, "CreateStationFragment");
    }

    private void showCreateAccountFragment() {
        replaceFragment(new CreateAccountFragment(), "CreateAccountFragment");
    }

    /**
     * The fragment manager is searched by tag, so only one dialog per tag exists at a time. A
     * caller's bundle is modified in place with the type and message-index keys. Login errors,
     * general errors and add-variety dialogs are made non-cancelable, so the user must press a
     * dialog button to leave them.
     */
    private void showAlertDialog(int alertType, String tag, int errorMessageIndex, Bundle extras) {
        boolean shouldShowDialog = fragmentManager.findFragmentByTag(tag) == null;
        if (shouldShowDialog) {
            PandoraAlertDialogFragment fragment = new PandoraAlertDialogFragment();
            if (extras == null) {
                extras = new Bundle();
            }

            //into the fragment arguments
            extras.putInt("com.solrovia.playfi.pandora.extra.alert_dialog_type", alertType);
            extras.putInt("com.solrovia.playfi.pandora.extra.error_message_index", errorMessageIndex);
            fragment.setArguments(extras);

            if(alertType == AlertType.ERROR_IN_LOGIN.ordinal()
                    || alertType == AlertType.GENERAL_ERROR.ordinal()
                    || alertType == AlertType.ADD_VARIETY.ordinal()) {
                fragment.setCancelable(false);
            }
            fragment.show(fragmentManager, tag);
        }
    }

    private void showBrowseGenresFragment() {
        replaceFragment(new BrowseGenresFragment(), "BrowseGenresFragment");
    }

    private void showGenreStations(Bundle bundle) {
        GenreStationsFragment fragment = new GenreStationsFragment();
        if (bundle != null) {
            //into the fragment arguments
            fragment.setArguments(bundle);
        }
        replaceFragment(fragment, "GenreStationsFragment");
    }

    /**
     * An index of -1 skips the toast. Any other index is looked up in the shared message table
     * before the activity returns to the main menu and finishes.
     */
    private void finishWithError(int messageIndex) {
        if (messageIndex != -1) {
            Toast.makeText(getApplicationContext(), "" + PandoraErrorMessages.messages.get(messageIndex), Toast.LENGTH_SHORT).show();
        }
        returnToMainMenu();
        finish();
    }

    /**
     * The value arrives from the now_playing_failure extra and is passed to getString, so senders
     * must put a string resource id there, such as one from getErrorMessageResId.
     */
    private void showNowPlayingFailure(int errorCodeEnum) {
        popFragmentByName("NowPlayingLoadingFragment");
        Toast.makeText(this, getString(errorCodeEnum), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows Now Playing without arguments unless it is already the top entry. An empty back stack
     * also leads to it being shown.
     */
    private void ensureNowPlayingShown() {
        boolean showNowPlaying = true;
        int backStackCount = fragmentManager.getBackStackEntryCount();
        if (backStackCount > 0) {
            String fragmentName = fragmentManager.getBackStackEntryAt(backStackCount - 1).getName();
            if (fragmentName.equals("NowPlayingStationsFragment")) {
                showNowPlaying = false;
            }
        }
        if (showNowPlaying) {
            showNowPlayingStations((Bundle) null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes onResumeFragments read this intent's extras rather than those of the
        // launch intent.
        setIntent(intent);
        if (!intent.getBooleanExtra("PandoraLaunchedGeneralErrorDialogExternally", false)) {
            if (!intent.getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false)) {
                ControllerManager controllerManager = ControllerManager.getInstance();
                // Initialization is retried only for a normal launch and only when the active zone
                // has a primary device. A failure is reported to ErrorHandler as
                // PARTNER_NOT_SUPPORTED instead of showing a dialog here.
                if (PlayFiController.getInstance().getPrimaryDevice(playFiInstance.getActiveZone()) != null) {
                    if (!controllerManager.initialize(getApplicationContext())) {
                        ErrorHandler.getInstance().reportError(ResultCode.PARTNER_NOT_SUPPORTED, ControllerManager.getInstance().getCurrentZone());
                    }
                }
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        Intent i = getIntent();
        // The flags work as one-shot triggers. Each is reset to false on the stored intent after
        // use, so a later resume does not show the same dialog or push Now Playing again. This
        // runs in onResumeFragments, after fragment state is restored, so fragment transactions
        // are allowed.
        if (i.getBooleanExtra("PandoraLaunchedGeneralErrorDialogExternally", false)) {
            ResultCode errorCodeEnum = (ResultCode) i.getSerializableExtra("com.solrovia.playfi.sdk.pandora.error_enum");
            i.putExtra("PandoraLaunchedGeneralErrorDialogExternally", false);
            ErrorHandler.getInstance().clearError();

            // Two result codes have their own dialog types. Every other code gets a general-error
            // dialog built from its numeric code.
            if (errorCodeEnum == ResultCode.PARTNER_NOT_SUPPORTED) {
                showAlertDialog(AlertType.UNSUPPORTED_PARTNER.ordinal(), "DialogFragmentError" + AlertType.UNSUPPORTED_PARTNER, -1, null);
            } else if (errorCodeEnum == ResultCode.PLAYBACK_ERROR) {
                showAlertDialog(AlertType.PLAYBACK_ERROR.ordinal(), "DialogFragmentError" + AlertType.PLAYBACK_ERROR, -1, null);
            } else {
                showErrorDialog(errorCodeEnum);
            }
        }
        if (i.getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false)) {
            ensureNowPlayingShown();
            i.putExtra("com.solrovia.playfi.extra.launched_externally", false);
        }
    }

    private void showErrorDialog(ResultCode errorCodeEnum) {
        // The tag includes the result code, so different errors can be on screen together but the
        // same error is shown only once.
        boolean shouldShowDialog = fragmentManager.findFragmentByTag("ErrorDialog" + errorCodeEnum) == null;
        if (shouldShowDialog) {
            PandoraAlertDialogFragment dialogFragment = new PandoraAlertDialogFragment();

            Bundle extras = new Bundle();
            //put into the fragment arguments
            extras.putInt("com.solrovia.playfi.pandora.extra.alert_dialog_type", AlertType.GENERAL_ERROR.ordinal());
            extras.putInt("com.solrovia.playfi.pandora.extra.error_message_index", errorCodeEnum.getCode());
            dialogFragment.setArguments(extras);
            dialogFragment.setCancelable(false);

            dialogFragment.show(fragmentManager, "ErrorDialog" + errorCodeEnum);
        }
    }

    /**
     * Every replacement is added to the back stack under its tag, with no transition animation.
     */
    private void replaceFragment(Fragment fragment, String tag) {
        int backStackCount = fragmentManager.getBackStackEntryCount();
        if (backStackCount > 0) {
            String fragmentName = fragmentManager.getBackStackEntryAt(backStackCount - 1).getName();
            Fragment currentFragment = fragmentManager.findFragmentByTag(fragmentName);
            // When the top fragment is searchable and paused, its search view loses focus and the
            // custom action-bar view is hidden before the replacement, so the search field does
            // not stay over the next screen.
            if (currentFragment instanceof SearchableFragment && ((SearchableFragment) currentFragment).isPaused()) {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    View searchView = actionBar.getCustomView();
                    if (searchView instanceof SearchView) {
                        searchView.clearFocus();
                    }
                    actionBar.setDisplayShowCustomEnabled(false);
                }
            }
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    /**
     * The method does nothing while paused, because a pop after state is saved would throw. The
     * pop happens only when the named fragment is on top. executePendingTransactions applies it at
     * once, so the count and top entry read next already reflect the pop.
     */
    private void popFragmentByName(final String name) {
        if (!resumed) {
            return;
        }
        int count = fragmentManager.getBackStackEntryCount();
        if (count >= 1) {
            String fragmentName = fragmentManager.getBackStackEntryAt(count - 1).getName();
            if (fragmentName.equals(name)) {
                fragmentManager.popBackStack();
                fragmentManager.executePendingTransactions();
                if (fragmentManager.getBackStackEntryCount() >= 1) {
                    fragmentName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                    Fragment fragment = fragmentManager.findFragmentByTag(fragmentName);
                    // The screen uncovered by the pop is told through onStationsChanged, so it can
                    // refresh.
                    if (fragment instanceof Callback) {
                        ((Callback) fragment).onStationsChanged();
                    }
                }
            }
        }
    }

    /**
     * A null name together with POP_BACK_STACK_INCLUSIVE removes every entry immediately, leaving
     * the container empty until the next replaceFragment.
     */
    private void clearBackStack() {
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onBackPressed() {
        // Custom handling applies only when more than one entry exists. With one or no entries,
        // the superclass decides what Back does.
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 1) {
            String fragmentName = fragmentManager.getBackStackEntryAt(count - 1).getName();
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentName);
            if (fragment instanceof SearchableFragment) {
                if (((SearchableFragment) fragment).isPaused()) {
                    ActionBar actionBar = getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setDisplayShowCustomEnabled(false);
                    }
                }
                // Reverses the action-bar color set by the create_station_fragment case when the
                // station list behind it is empty. A missing or differently typed
                // StationsListFragment throws, and the exception is caught and printed so the pop
                // still happens.
                if (fragmentName.equals("CreateStationFragment")) {
                    try {
                        boolean isListEmpty = ((StationsListFragment) fragmentManager.findFragmentByTag("StationsListFragment")).isListEmpty();
                        if (isListEmpty) {
                            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                fragmentManager.popBackStackImmediate();
            } else if (fragmentName.equals("NowPlayingStationsFragment")) {
                refreshState();
                NowPlayingFragment nowPlayingFragment = (NowPlayingFragment) fragment;
                if (nowPlayingFragment != null && nowPlayingFragment.getArguments() != null) {
                    // A Now Playing screen started as new playback leads back to a fresh station
                    // list with nothing under it, instead of uncovering the screens used to start
                    // playback.
                    if (nowPlayingFragment.getArguments().getBoolean("com.solrovia.playfi.pandora.is_new_playback")) {
                        clearBackStack();
                        showStationsList();
                    } else {
                        fragmentManager.popBackStackImmediate();
                    }
                } else {
                    fragmentManager.popBackStackImmediate();
                }
            } else if (fragmentName.equals("StationsListFragment")) {
                // Back from the station list leaves the section through returnToMainMenu without
                // popping, so the list stays on the stack.
                returnToMainMenu();
            } else {
                fragmentManager.popBackStackImmediate();
            }
            // The screen now on top is told through onStationsChanged, as after popFragmentByName.
            if (fragmentManager.getBackStackEntryCount() >= 1) {
                fragmentName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                fragment = fragmentManager.findFragmentByTag(fragmentName);
                if (fragment instanceof Callback) {
                    ((Callback) fragment).onStationsChanged();
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Show the progress dialog
     */
    private void showProgressDialog() {
        // Any earlier dialog is dismissed before a new one is built, so repeated show broadcasts
        // never stack spinners. Back and Search key presses are consumed, so the dialog closes
        // only through hideProgressDialog or onDestroy.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.Please_Wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_BACK)) {
                    return true; // Pretend we processed it
                }
                return false;
            }
        });

        progressDialog.show();
    }

    /**
     * Hides the progress dialog
     */
    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Signs out on a background thread while the progress dialog blocks input. The result is
     * handled back on the main thread.
     */
    private class LogoutTask extends DefaultPriorityAsyncTask<Void, Void, ResultCode> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected ResultCode doInBackground(Void... params) {
            try {
                ControllerManager controllerManager = ControllerManager.getInstance();
                controllerManager.signOut();
            } catch (ApiException apiException) {
                return apiException.getResultCode();
            }
            return ResultCode.SUCCESS;
        }

        @Override
        protected void onPostExecute(ResultCode result) {
            onLogOutComplete(result);
        }

        /**
         * Called when the logout task is complete
         */
        protected void onLogOutComplete(ResultCode result) {
            // The completion broadcast is always sent first so the progress dialog goes away.
            // Success then broadcasts log_out, which restarts login. The six listed codes are
            // passed to ErrorHandler, and every other code is shown as a long toast.
            super.onPostExecute(result);
            Intent sendIntent = new Intent("com.solrovia.playfi.pandora.log_out_task_complete");
            localBroadcastManager.sendBroadcast(sendIntent);
            if (result == ResultCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.pandora.log_out");
                localBroadcastManager.sendBroadcast(intent);
            } else if (result == ResultCode.MAINTENANCE_MODE
                    || result == ResultCode.READ_ONLY_MODE
                    || result == ResultCode.LICENSING_RESTRICTIONS
                    || result == ResultCode.ERROR_DEVICE_DISABLED
                    || result == ResultCode.USER_NOT_ACTIVE
                    || result == ResultCode.CONNECTION_TIMEOUT) {
                ErrorHandler.getInstance().reportError(result, ControllerManager.getInstance().getCurrentZone());
            } else {
                Toast.makeText(getApplicationContext(), PandoraErrorMessages.messages.get(result.getCode()), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Performs the device-id sign-in on a background thread. While it runs, the loading screen is
     * shown and the Now Playing button is hidden. The result is turned into a broadcast or a
     * finish on the main thread.
     */
    private class LoginTask extends AsyncTask<Void, Void, ResultCode> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            hideNowPlayingButton();
            showLoadingProgressFragment();
        }

        @Override
        protected ResultCode doInBackground(Void... params) {
            try {
                ControllerManager controllerManager = ControllerManager.getInstance();
                // signInWithDeviceId is called only when the partner's locale is updated, which
                // needs the partner that initialize creates. Otherwise the task returns
                // CONNECTION_TIMEOUT without calling it.
                if (controllerManager.updatePartnerLocale()) {
                    controllerManager.signInWithDeviceId();
                } else {
                    return ResultCode.CONNECTION_TIMEOUT;
                }
            } catch (ApiException apiException) {
                // ApiException result codes are passed through unchanged, so onLoginComplete can
                // choose the screen from the exact code.
                return apiException.getResultCode();
            }
            return ResultCode.SUCCESS;
        }

        @Override
        protected void onPostExecute(ResultCode result) {
            onLoginComplete(result);
        }

        protected void onLoginComplete(ResultCode result) {
            // Success clears the stack and shows stations. Maintenance mode and a disabled device
            // leave the section with a toast. Licensing restrictions and timeouts show a blocking
            // login-error dialog. Any other code returns to the login screen.
            if (result == ResultCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.pandora.login_success");
                localBroadcastManager.sendBroadcast(intent);
            } else if (result == ResultCode.MAINTENANCE_MODE || result == ResultCode.ERROR_DEVICE_DISABLED) {
                finishWithError(result.getCode());
            } else if (result == ResultCode.LICENSING_RESTRICTIONS) {
                Intent intent = new Intent();
                // The result code works as the message index, so the dialog shows the same text
                // the shared message table holds for that code.
                intent.putExtra("com.solrovia.playfi.pandora.extra.error_message_index", result.getCode());
                intent.setAction("com.solrovia.playfi.pandora.login_error_dialog_fragment");
                localBroadcastManager.sendBroadcast(intent);
            } else if (result == ResultCode.CONNECTION_TIMEOUT) {
                Intent intent = new Intent();
                intent.putExtra("com.solrovia.playfi.pandora.extra.error_message_index", result.getCode());
                // The title and icon extras travel inside the broadcast, and the
                // login_error_dialog_fragment case passes them on to the dialog's arguments.
                intent.putExtra("com.solrovia.playfi.pandora.extra.alert_dialog_title", getString(R.string.Network_Problems));
                intent.putExtra("com.solrovia.playfi.pandora.extra.alert_dialog_icon", R.drawable.warning_icon_yellow);
                intent.setAction("com.solrovia.playfi.pandora.login_error_dialog_fragment");
                localBroadcastManager.sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                // This is the fallback for codes not handled above, such as an invalid login. The
                // receiver pops the loading screen and shows login again.
                intent.setAction("com.solrovia.playfi.pandora.login_fail");
                localBroadcastManager.sendBroadcast(intent);
            }
        }
    }
}

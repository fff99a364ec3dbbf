/*
 * Hosts the SiriusXM screens in one fragment container and moves between them through local
 * broadcasts. Other components send an action, and the activity's single receiver turns it into a
 * fragment replace, a back stack pop, a dialog, a toast or a background task. Every screen
 * fragment is added through replaceFragment, which gives the fragment tag and its back stack entry
 * the same name; popBackStackTo later removes a screen only when that name is on top. Broadcasts
 * that arrive while the activity is not resumed are queued and re-sent from onResume, and the
 * saved state bundle carries that queue, the progress dialog state and the pause timer across
 * recreation. Background work runs in static nested tasks that report back only by broadcasting
 * actions this receiver handles: InitSdkTask initializes and logs in the SDK, LogOutTask refreshes
 * the session, and ElapsedTimeTask ticks each second while live radio is paused to watch the
 * buffer size.
 */
package com.solrovia.playfi.siriusxm;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.siriusxm.ApiConstants;
import com.solrovia.playfi.sdk.siriusxm.Channel;
import com.solrovia.playfi.sdk.siriusxm.Channel2;
import com.solrovia.playfi.sdk.siriusxm.Show;
import com.solrovia.playfi.sdk.siriusxm.ShowCategory;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmErrorCode;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmErrorHandler;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmException;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmService;
import com.solrovia.playfi.siriusxm.dialog.SiriusXmDialogFragment;
import com.solrovia.playfi.siriusxm.dialog.SiriusXmMainMenuFragment;
import com.solrovia.playfi.siriusxm.base.AbsFilterFragment;
import com.solrovia.playfi.siriusxm.base.ShowEpisodeInfo;
import com.solrovia.playfi.siriusxm.categories.ChannelsCategoryFragment;
import com.solrovia.playfi.siriusxm.categories.ChannelsListFragment;
import com.solrovia.playfi.siriusxm.favorites.FavoritesMainFragment;
import com.solrovia.playfi.siriusxm.login.LoadingFragment;
import com.solrovia.playfi.siriusxm.login.LoginFragment;
import com.solrovia.playfi.siriusxm.login.SignUpFragment;
import com.solrovia.playfi.siriusxm.nowplaying.NowPlayingChannelFragment;
import com.solrovia.playfi.siriusxm.nowplaying.NowPlayingEpisodeFragment;
import com.solrovia.playfi.siriusxm.settings.SettingsFragment;
import com.solrovia.playfi.siriusxm.shows.CategoryDetailsFragment;
import com.solrovia.playfi.siriusxm.shows.FeaturedShowsFragment;
import com.solrovia.playfi.siriusxm.shows.ShowContentsFragment;
import com.solrovia.playfi.siriusxm.shows.ShowsAndOnDemandFragment;
import com.solrovia.playfi.siriusxm.shows.ShowsByCategoryFragment;
import com.solrovia.playfi.siriusxm.shows.ShowsByChannelFragment;
import com.solrovia.playfi.siriusxm.shows.ShowsByShowNameFragment;
import com.solrovia.playfi.siriusxm.tasks.PlayLiveTask;
import com.solrovia.playfi.widget.SearchableFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Activity hosting all the SiriusXM fragments.
 */
public class SiriusXmActivity extends PlayFiAppCompatActivityWithMasterVolume {
    private static final String TAG = "SiriusXmActivity";

    /**
     * The single receiver for every navigation and signal action added to the filter in onCreate.
     * It is registered once there and unregistered in onDestroy.
     */
    private BroadcastReceiver navigationReceiver;

    /**
     * Shared SDK service instance taken from its singleton in onCreate. The same instance is
     * handed to InitSdkTask and LogOutTask, which call it from their background threads.
     */
    private SiriusXmService siriusXmManager;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Application-wide settings, read here for the active zone when pointing the SDK at a device
     * and when checking the zone's music service and pause state.
     */
    private ApplicationSingleton playFiSettings;

    private FragmentManager fragmentManager;
    /**
     * The progress dialog currently owned by this activity, or null when none is owned.
     * showProgressDialog replaces any existing one, and dismissProgressDialog and onDestroy reset
     * it to null.
     */
    private ProgressDialog progressDialog;

    /* Broadcasts received while the activity is not resumed are kept and re-sent in onResume(). */
    private boolean resumed;
    /**
     * Filled by the receiver while resumed is false and drained by onResume. It is also written in
     * onSaveInstanceState and rebuilt in onRestoreInstanceState, so queued navigation requests
     * outlive a recreation of the activity.
     */
    private ArrayList<Intent> pendingIntents = new ArrayList<>();

    /* timer that running only during pause */
    private Timer elapsedTimeTimer;

    /**
     * Maps a playback error to the string resource describing it.
     */
    public static int getPlaybackErrorStringId(PlayerTypes.PlayerError playbackError) {
        int stringId;
        // Several errors can share one message, and any error not listed falls to the default. For
        // example, FILE_SIZE_TOO_SMALL and AUDIO_DURATION_TOO_SHORT both return
        // File_Format_Error_Too_Short, COULD_NOT_CONNECT_TO_STREAMING_SERVER returns
        // File_Format_Error_Server_Issue, and every other value returns
        // Server_Temporarily_Unavailable.
        switch (playbackError) {
            case FILE_SIZE_TOO_SMALL:
            case AUDIO_DURATION_TOO_SHORT:
                stringId = R.string.File_Format_Error_Too_Short;
                break;
            case SAMPLE_RATE_NOT_SUPPORTED:
                stringId = R.string.File_Format_Error_Sample_Rate;
                break;
            case BIT_DEPTH_NOT_SUPPORTED:
                stringId = R.string.File_Format_Error_Bit_Depth;
                break;
            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                stringId = R.string.File_Format_Error_Channels;
                break;
            case UNKNOWN_FILE_FORMAT:
                stringId = R.string.File_Format_Error_Unknown;
                break;
            case UNSUPPORTED_FILE_FORMAT:
                stringId = R.string.File_Format_Error_Unsupported;
                break;
            case COULD_NOT_CONNECT_TO_STREAMING_SERVER:
                stringId = R.string.File_Format_Error_Server_Issue;
                break;
            default:
                stringId = R.string.Server_Temporarily_Unavailable;
                break;
        }
        return stringId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain R.id.fragment_container, the container that replaceFragment uses
        // for every screen this activity shows.
        setContentView(R.layout.generic_activity);

        // Both services are process-wide singletons, so the activity keeps references to them but
        // does not create or own them.
        siriusXmManager = SiriusXmService.getInstance();
        playFiSettings = ApplicationSingleton.getInstance();
        // LocalBroadcastManager has one instance per process. This same instance is passed to the
        // nested tasks, so their broadcasts reach navigationReceiver.
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        fragmentManager = getSupportFragmentManager();

        /******** fragment state change action to launch a fragment *************/
        IntentFilter localBroadcastReceiverFilter = new IntentFilter();
        // Each action added here needs a matching case in the receiver's switch. An action that is
        // in the filter but has no case is still delivered, and the switch simply skips it.
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.login_fragment");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.login_progress");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.main_menu_fragment");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.channels_category_fragment");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.channels_list_fragment");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.my_stations_fragment");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.live_radio_fragment");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.settings_fragment");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.featured_shows_fragment");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.shows_by_channel_fragment");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.shows_by_category_fragment");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.shows_by_show_name_fragment");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.category_details_fragment");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.show_contents_fragment");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.sign_up_fragment");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.now_playing_loading_fragment");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.now_playing_channel_fragment");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.now_playing_episode_fragment");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.now_playing_custom_radio_fragment");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.skip_limit_dialog_fragment");

        /***** generic dialog managing action *****/
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.generic_dialog_fragment");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.generic_error_dialog_fragment");

        /******** other signals ***********/
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.loading_progress_update");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.login_success");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.login_fail");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.log_out");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.dismiss_progress_dialog");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.show_progress_dialog");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.navigate_back_to_main_menu");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.dismiss_generic_dialog");

        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.on_content_unavailable");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.bypass_mode");

        //error signal
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.now_playing_failure");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.pop_now_playing_episode_fragment");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.pop_now_playing_channel_fragment");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.pop_now_playing_on_error");

        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.siriusxm.pop_now_playing_fragment");

        // These two actions carry the sdk package prefix, unlike the others. They drive the buffer
        // check, the switch to live playback and the pause timer.
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.sdk.siriusxm.playback_started");
        localBroadcastReceiverFilter.addAction("com.solrovia.playfi.sdk.siriusxm.playback_paused");


        // LocalBroadcastManager delivers to registered receivers on the main looper, so this code
        // can commit fragment transactions and show dialogs directly.
        navigationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                // A fragment commit after onSaveInstanceState throws IllegalStateException, so
                // nothing is acted on unless the activity is resumed. Instead the intent is queued
                // as-is and re-sent from onResume.
                if (!resumed) {
                    pendingIntents.add(intent);
                } else {
                    switch (intent.getAction()) {
                        case "com.solrovia.playfi.siriusxm.main_menu_fragment":
                            showMainMenuFragment();
                            break;
                        case "com.solrovia.playfi.siriusxm.login_progress":
                            showLoadingProgressFragment();
                            break;
                        case "com.solrovia.playfi.siriusxm.login_fragment":
                            showLoginFragment();
                            break;
                        case "com.solrovia.playfi.siriusxm.sign_up_fragment":
                            showSignUpFragment();
                            break;
                        case "com.solrovia.playfi.siriusxm.loading_progress_update":
                            // If the status extra is absent, null is passed on, and
                            // onLoginProgressUpdated logs it and hands it to the loading screen.
                            ApiConstants.AuthProgress status = (ApiConstants.AuthProgress) intent.getSerializableExtra("com.solrovia.playfi.siriusxm.extra.login_callback_status");
                            onLoginProgressUpdated(status);
                            break;
                        case "com.solrovia.playfi.siriusxm.login_success":
                            onLoginSuccess();
                            break;
                        case "com.solrovia.playfi.siriusxm.login_fail":
                            // The whole extras bundle is passed along. It is null when the intent
                            // carries no extras, and handleLoginFailure checks for that case.
                            handleLoginFailure(intent.getExtras());
                            break;
                        case "com.solrovia.playfi.siriusxm.dismiss_progress_dialog":
                            dismissProgressDialog();
                            break;
                        case "com.solrovia.playfi.siriusxm.show_progress_dialog":
                            showProgressDialog();
                            break;
                        case "com.solrovia.playfi.siriusxm.navigate_back_to_main_menu":
                            navigateBackToMainMenu();
                            break;
                        case "com.solrovia.playfi.siriusxm.dismiss_generic_dialog":
                            // Closes every generic dialog and then starts live playback if no live
                            // session task exists yet. ElapsedTimeTask sends this action once the
                            // buffer size passes 18000.
                            startSpeakerSearch();
                            switchToLivePlayback();
                            break;
                        case "com.solrovia.playfi.siriusxm.channels_category_fragment":
                            showChannelsCategoryFragment();
                            break;
                        case "com.solrovia.playfi.siriusxm.channels_list_fragment":
                            Channel2 genre = (Channel2) intent.getSerializableExtra("com.solrovia.playfi.siriusxm.genre");
                            // The flag defaults to false when the sender omits it. genre may be
                            // null, and showChannelsListFragment passes it on either way.
                            boolean isAllRequest = intent.getBooleanExtra("is_all_channel_request", false);
                            showChannelsListFragment(isAllRequest, genre);
                            break;
                        case "com.solrovia.playfi.siriusxm.my_stations_fragment":
                            showMyStationsFragment();
                            break;
                        case "com.solrovia.playfi.siriusxm.featured_shows_fragment":
                            showFeaturedShowsFragment();
                            break;
                        case "com.solrovia.playfi.siriusxm.shows_by_channel_fragment":
                            // onPermissionsDenied, onRationaleDeclined and onPermissionsGranted
                            // open, in that order, the shows-by-channel, shows-by-category and
                            // shows-by-show-name fragments named in these three actions.
                            onPermissionsDenied();
                            break;
                        case "com.solrovia.playfi.siriusxm.shows_by_category_fragment":
                            onRationaleDeclined();
                            break;
                        case "com.solrovia.playfi.siriusxm.shows_by_show_name_fragment":
                            onPermissionsGranted();
                            break;
                        case "com.solrovia.playfi.siriusxm.category_details_fragment":
                            // Either extra may be missing. showCategoryDetailsFragment then leaves
                            // it out of the fragment's arguments.
                            Show detailsShow = (Show) intent.getSerializableExtra("com.solrovia.playfi.siriusxm.show");
                            ShowCategory detailsCategory = (ShowCategory) intent.getSerializableExtra("com.solrovia.playfi.siriusxm.type_and_records");
                            showCategoryDetailsFragment(detailsShow, detailsCategory);
                            break;
                        case "com.solrovia.playfi.siriusxm.show_contents_fragment":
                            Show show = (Show) intent.getSerializableExtra("com.solrovia.playfi.siriusxm.show");
                            ShowCategory category = (ShowCategory) intent.getSerializableExtra("com.solrovia.playfi.siriusxm.type_and_records");
                            showShowContentsFragment(show, category);
                            break;
                        case "com.solrovia.playfi.siriusxm.live_radio_fragment":
                            showLiveRadioFragment();
                            break;
                        case "com.solrovia.playfi.siriusxm.settings_fragment":
                            showSettingsFragment();
                            break;
                        case "com.solrovia.playfi.siriusxm.generic_dialog_fragment":
                            // no dialog is shown while the SDK is busy
                            int dialogType = intent.getIntExtra("com.solrovia.playfi.siriusxm.dialog_type", -1);
                            // A missing type reads as -1 and is passed on unchanged. While the SDK
                            // reports busy, the request is dropped rather than queued, so that
                            // dialog never appears later.
                            if (!SiriusXmService.getInstance().isBusy()) {
                                showGenericDialog(dialogType, intent);
                            }
                            break;
                        case "com.solrovia.playfi.siriusxm.generic_error_dialog_fragment":
                            // Here the key is read directly as the error enum, whereas in
                            // now_playing_failure the same key carries a SiriusXmException that
                            // wraps the enum.
                            SiriusXmErrorCode dialogErrorCode = (SiriusXmErrorCode) intent.getSerializableExtra("error_code_enum");
                            showGenericErrorDialog(dialogErrorCode);
                            break;
                        case "com.solrovia.playfi.siriusxm.now_playing_loading_fragment":
                            showNowPlayingLoadingFragment();
                            break;
                        case "com.solrovia.playfi.siriusxm.now_playing_episode_fragment":
                            boolean isNewPlaybackRequest = intent.getBooleanExtra("com.solrovia.playfi.siriusxm.extra.is_new_playback_request", false);
                            showNowPlayingEpisodeFragment(isNewPlaybackRequest);
                            break;
                        case "com.solrovia.playfi.siriusxm.now_playing_channel_fragment":
                            boolean isNewPlaybackRequestLive = intent.getBooleanExtra("com.solrovia.playfi.siriusxm.extra.is_new_playback_request", false);
                            showNowPlayingChannelFragment(isNewPlaybackRequestLive);
                            break;
                        case "com.solrovia.playfi.siriusxm.now_playing_failure":
                            // The int is used as a string resource id when no exception extra is
                            // present, and it defaults to 0 when absent.
                            int failureErrorCode = intent.getIntExtra("com.solrovia.playfi.siriusxm.error_code", 0);
                            SiriusXmException exception = (SiriusXmException) intent.getSerializableExtra("error_code_enum");
                            SiriusXmErrorCode errorCodeEnum = null;
                            if (exception != null) {
                                errorCodeEnum = exception.getErrorCode();
                            }
                            showPlaybackError(failureErrorCode, errorCodeEnum);
                            break;
                        case "com.solrovia.playfi.siriusxm.pop_now_playing_episode_fragment":
                            int episodeErrorCode = intent.getIntExtra("com.solrovia.playfi.siriusxm.error_code", 0);
                            // A positive code is shown as a toast using it as a string resource
                            // id; 0, the default, shows nothing. The pop is attempted in both
                            // cases, but it only removes the episode screen when that screen is on
                            // top.
                            if (!SiriusXmActivity.this.isFinishing() && episodeErrorCode > 0) {
                                Toast.makeText(getApplicationContext(), episodeErrorCode, Toast.LENGTH_SHORT).show();
                            }
                            popBackStackTo("NowPlayingEpisodeFragment");
                            break;
                        case "com.solrovia.playfi.siriusxm.pop_now_playing_channel_fragment":
                            int channelErrorCode = intent.getIntExtra("com.solrovia.playfi.siriusxm.error_code", 0);
                            // Same rule as the episode case, applied to the live channel screen
                            // under its tag NowPlayingChannelsFragment.
                            if (!SiriusXmActivity.this.isFinishing() && channelErrorCode > 0) {
                                Toast.makeText(getApplicationContext(), channelErrorCode, Toast.LENGTH_SHORT).show();
                            }
                            popBackStackTo("NowPlayingChannelsFragment");
                            break;
                        case "com.solrovia.playfi.siriusxm.pop_now_playing_on_error":
                            // Each pop checks the current top entry, and popBackStack only queues
                            // its pop. So if the live screen is on top, the second check still
                            // sees that same entry and finds no match, and at most one screen is
                            // removed.
                            popBackStackTo("NowPlayingChannelsFragment"); // live play fragment
                            popBackStackTo("NowPlayingEpisodeFragment"); // on-demand fragment
                            break;
                        case "com.solrovia.playfi.siriusxm.on_content_unavailable":
                            showContentUnavailableToast();
                            break;
                        case "com.solrovia.playfi.siriusxm.bypass_mode":
                            Toast.makeText(getApplicationContext(), R.string.Server_In_Bypass_Mode, Toast.LENGTH_SHORT).show();
                            break;
                        case "com.solrovia.playfi.siriusxm.log_out":
                            logOut();
                            break;
                        case "com.solrovia.playfi.siriusxm.pop_now_playing_fragment":
                            // Sent by closeNowPlayingUIIfNeeded, so any superclass request to
                            // close the now playing UI ends up here.
                            popNowPlayingFragments();
                            break;
                        case "com.solrovia.playfi.sdk.siriusxm.playback_started":
                            // Live playback starts when the buffer size exceeds 18000, the same
                            // limit at which ElapsedTimeTask dismisses its dialog. The pause timer
                            // is then cancelled because playback has resumed.
                            if (SiriusXmActivity.this.siriusXmManager.getBufferSize() > 18000) {
                                AppLog.log(TAG, "BUFFER_TEST : PLAYBACK_STARTED_INTENT_ACTION : startLivePlayback");
                                switchToLivePlayback();
                            }
                            if (elapsedTimeTimer != null) {
                                elapsedTimeTimer.cancel();
                                elapsedTimeTimer = null;
                            }
                            break;
                        case "com.solrovia.playfi.sdk.siriusxm.playback_paused":
                            AppLog.log(TAG, "BUFFER_TEST : PLAYBACK_PAUSED_INTENT_ACTION");
                            // The timer starts only if the active zone is on live radio and paused
                            // and no timer exists, so repeated pause broadcasts do not stack
                            // timers.
                            startElapsedTimeTimer();
                    }
                }
            }
        };

        // The receiver is registered before the SDK check so the broadcasts InitSdkTask sends are
        // caught. Any that arrive before onResume wait in pendingIntents.
        localBroadcastManager.registerReceiver(navigationReceiver, localBroadcastReceiverFilter);

        // Load the SiriusXM SDK if not already initialized
        if (siriusXmManager.isConnected()) {
            AppLog.log(TAG, "SDK is already initialized. ");

            // Show the appropriate fragment based on whether the user is logged in or not.
            if (savedInstanceState == null) {
                if (siriusXmManager.isAuthorized()) {
                    AppLog.log(TAG, "Already logged in starting Main Menu. " );
                    showMainMenuFragment();
                }
                else {
                    AppLog.log(TAG, "user needs to Login. ");
                    showLoginScreen();
                }
            }
        }
        else {
            AppLog.log(TAG, "SDK not initialized.");
            // The Context array becomes AsyncTask's varargs array as-is, so doInBackground
            // receives a Context[] and its cast holds. The application context is passed rather
            // than the activity.
            new InitSdkTask(localBroadcastManager, siriusXmManager).execute(new Context[]{getApplicationContext()});
        }
    }

    /**
     * Removes the loading screen if it is on top, then reports the failure. With an enum, only
     * BYPASS_MODE gives a toast and SWITCH_BETWEEN_BYPASS_MODE gives a non-cancelable error
     * dialog; any other enum shows nothing. Without an enum, errorCode is resolved as a string
     * resource id.
     */
    private void showPlaybackError(int errorCode, SiriusXmErrorCode errorCodeEnum) {
        popBackStackTo("NowPlayingLoadingFragment");
        String errorMsg = null;

        if (errorCodeEnum != null) {
            if (errorCodeEnum == SiriusXmErrorCode.BYPASS_MODE) {
                errorMsg = getResources().getString(R.string.Server_In_Bypass_Mode);
            } else if (errorCodeEnum == SiriusXmErrorCode.SWITCH_BETWEEN_BYPASS_MODE) {
                showGenericErrorDialog(errorCodeEnum);
                return;
            }
        } else {
            errorMsg = getString(errorCode);
        }

        // A null or empty message produces no toast, which covers the case of an enum that matched
        // neither branch.
        if (errorMsg != null && !errorMsg.contentEquals("")) {
            Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes every generic dialog by rebuilding the tag showGenericDialog uses,
     * "GenericDialogFragment:" plus each DialogType ordinal. A type with no dialog showing returns
     * null and is skipped. It does not touch the back stack.
     */
    private void startSpeakerSearch() {
        // cancel all Generic Dialogs showing
        SiriusXmDialogFragment dialog = null;
        SiriusXmDialogFragment.DialogType[] dialogArr = SiriusXmDialogFragment.DialogType.values();
        for (SiriusXmDialogFragment.DialogType d : dialogArr) {
            dialog = (SiriusXmDialogFragment) fragmentManager.findFragmentByTag("GenericDialogFragment:" + d.ordinal());
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Displays the {@link ShowContentsFragment}.
     *
     * @param parentShow   The {@link Show} with the contents to display.
     * @param typeAndRecordsWrapper The {@link ShowCategory} containing the record type.
     */
    private void showShowContentsFragment(Show parentShow, ShowCategory typeAndRecordsWrapper) {
        // Puts each extra under the same key it arrived with in the broadcast, so the fragment
        // reads the keys the sender used.
        ShowContentsFragment fragment = new ShowContentsFragment();
        Bundle args = new Bundle();
        if (parentShow != null) {
            args.putSerializable("com.solrovia.playfi.siriusxm.show", parentShow);
        }
        if (typeAndRecordsWrapper != null) {
            args.putSerializable("com.solrovia.playfi.siriusxm.type_and_records", typeAndRecordsWrapper);
        }
        // Arguments are set only when at least one extra was given. With neither extra, the
        // fragment gets no arguments bundle at all, so its getArguments returns null.
        if (!args.isEmpty()) {
            fragment.setArguments(args);
        }
        replaceFragment(fragment, "ShowContentsFragment");
    }

    /**
     * Display the {@link CategoryDetailsFragment}.
     *
     * @param parentShow   The {@link Show} with the contents to display.
     * @param typeAndRecordsWrapper The {@link ShowCategory} containing the record type.
     */
    private void showCategoryDetailsFragment(Show parentShow, ShowCategory typeAndRecordsWrapper) {
        // Follows the same argument rules as showShowContentsFragment but opens the category
        // details screen under its own tag.
        CategoryDetailsFragment fragment = new CategoryDetailsFragment();
        Bundle args = new Bundle();
        if (parentShow != null) {
            args.putSerializable("com.solrovia.playfi.siriusxm.show", parentShow);
        }
        if (typeAndRecordsWrapper != null) {
            args.putSerializable("com.solrovia.playfi.siriusxm.type_and_records", typeAndRecordsWrapper);
        }
        if (!args.isEmpty()) {
            fragment.setArguments(args);
        }
        replaceFragment(fragment, "CategoryDetailsFragment");
    }

    /**
     * Display the {@link ShowsByChannelFragment}.
     */
    private void onPermissionsDenied() {
        // The tag passed here is also the back stack name, so any lookup or pop of this screen
        // must use exactly this string.
        replaceFragment(new ShowsByChannelFragment(), "ShowsByChanelFragment");
    }

    /**
     * Display the {@link ShowsByCategoryFragment}.
     */
    private void onRationaleDeclined() {
        replaceFragment(new ShowsByCategoryFragment(), "ShowsByCategoryFragment");
    }

    /**
     * Display the {@link ShowsByShowNameFragment}.
     */
    private void onPermissionsGranted() {
        replaceFragment(new ShowsByShowNameFragment(), "ShowsByShowNameFragment");
    }

    /**
     * Display the {@link FeaturedShowsFragment}.
     */
    private void showFeaturedShowsFragment() {
        replaceFragment(new FeaturedShowsFragment(), "FeaturedShowsFragment");
    }

    /**
     * Displays the {@link ShowsAndOnDemandFragment}.
     */
    private void showMyStationsFragment() {
        // Opened by the my_stations action, under the tag ShowsAndOnDemandFragment.
        replaceFragment(new ShowsAndOnDemandFragment(), "ShowsAndOnDemandFragment");
    }

    /**
     * Pops the now playing fragments if they are on top of the back stack.
     */
    private void popNowPlayingFragments() {
        // Each call checks only the top entry, and pops queued by earlier calls are not yet
        // reflected in the count. In effect this removes whichever of the three now playing
        // screens is currently on top.
        popBackStackTo("NowPlayingEpisodeFragment");
        popBackStackTo("NowPlayingChannelsFragment");
        popBackStackTo("NowPlayingLoadingFragment");
    }

    /**
     * Displays the now playing {@link com.solrovia.playfi.siriusxm.nowplaying.LoadingFragment}.
     */
    private void showNowPlayingLoadingFragment() {
        // Uses the nowplaying package's LoadingFragment, not the login LoadingFragment imported
        // above. Its tag, NowPlayingLoadingFragment, is what showPlaybackError and the now playing
        // screens pop.
        replaceFragment(new com.solrovia.playfi.siriusxm.nowplaying.LoadingFragment(), "NowPlayingLoadingFragment");
        // hideNowPlayingButton is inherited from the superclass and runs right after the replace
        // is queued.
        hideNowPlayingButton();
    }

    /**
     * Displays the {@link NowPlayingEpisodeFragment}.
     */
    private void showNowPlayingEpisodeFragment(boolean isNewPlaybackRequest) {
        // remove loading fragment and/or channel fragment if present
        popBackStackTo("NowPlayingChannelsFragment");
        // Because of these pops, a switch between live and on-demand, or the step from loading to
        // playing, leaves only one now playing screen on the stack when the top entry matched.
        popBackStackTo("NowPlayingLoadingFragment");

        // Generic dialogs, such as the buffer warning, are closed before the new now playing
        // screen is shown.
        startSpeakerSearch();

        NowPlayingEpisodeFragment fragment = new NowPlayingEpisodeFragment();
        Bundle args = new Bundle();
        // Tells the fragment whether this is a fresh playback request.
        // resumeExternalLaunchPlayback passes false, while broadcasts pass their extra, which
        // defaults to false.
        args.putBoolean("com.solrovia.playfi.siriusxm.extra.is_new_playback_request", isNewPlaybackRequest);
        fragment.setArguments(args);

        replaceFragment(fragment, "NowPlayingEpisodeFragment");
    }

    /**
     * Displays the {@link NowPlayingChannelFragment}.
     */
    private void showNowPlayingChannelFragment(boolean isNewPlaybackRequest) {
        // remove loading fragment and/or episode fragment if present
        popBackStackTo("NowPlayingEpisodeFragment");
        popBackStackTo("NowPlayingLoadingFragment");

        startSpeakerSearch();

        NowPlayingChannelFragment fragment = new NowPlayingChannelFragment();

        Bundle args = new Bundle();
        args.putBoolean("com.solrovia.playfi.siriusxm.extra.is_new_playback_request", isNewPlaybackRequest);
        fragment.setArguments(args);
        // The tag NowPlayingChannelsFragment differs from the class name, and every pop and lookup
        // of this screen in the activity uses that tag string.
        replaceFragment(fragment, "NowPlayingChannelsFragment");
    }

    /**
     * Displays the {@link ChannelsListFragment}.
     *
     * @param isAllChannelRequest If this request called from All channel or not
     * @param genre        The {@link Channel2} for this category.
     */
    private void showChannelsListFragment(boolean isAllChannelRequest, Channel2 genre) {
        ChannelsListFragment fragment = new ChannelsListFragment();
        Bundle args = new Bundle();
        // genre is stored even when it is null, unlike in the show methods, so this fragment
        // always has an arguments bundle.
        args.putSerializable("com.solrovia.playfi.siriusxm.genre", genre);
        args.putBoolean("is_all_channel_request", isAllChannelRequest);
        fragment.setArguments(args);
        replaceFragment(fragment, "ChannelsListFragment");
    }

    /**
     * Displays the {@link ChannelsCategoryFragment}.
     */
    private void showChannelsCategoryFragment() {
        replaceFragment(new ChannelsCategoryFragment(), "ChannelsCategoryFragment");
    }

    /**
     * Displays a {@link SiriusXmDialogFragment} with the specified error code.
     */
    private void showGenericErrorDialog(SiriusXmErrorCode errorCodeEnum) {
        // The same key that the broadcast used carries the enum into the dialog's arguments.
        SiriusXmDialogFragment dialog = new SiriusXmDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("error_code_enum", errorCodeEnum);
        dialog.setArguments(args);
        // Being non-cancelable, the dialog cannot be closed with back or by touching outside. Its
        // tag uses the fixed suffix 90001 instead of a DialogType ordinal.
        dialog.setCancelable(false);
        dialog.show(fragmentManager, "GenericDialogFragment:90001");
    }

    /**
     * Displays a {@link SiriusXmDialogFragment} with the specified type.
     *
     * @param dialogType The type of dialog to show.
     */
    private void showGenericDialog(int dialogType, Intent intent) {
        // The dialog type is stored as an int ordinal, and the same number ends the tag so
        // startSpeakerSearch can find the dialog.
        SiriusXmDialogFragment dialog = new SiriusXmDialogFragment();
        Bundle args = new Bundle();
        args.putInt("com.solrovia.playfi.siriusxm.dialog_type", dialogType);

        if (intent != null) {
            String parentFragment = intent.getStringExtra("com.solrovia.playfi.siriusxm.extra.parentFragment");
            if (parentFragment != null) {
                args.putString("com.solrovia.playfi.siriusxm.extra.parentFragment", parentFragment);
            }

            // Only these three dialog types copy episode and channel extras. The on-demand flag is
            // copied together with the episode info and only when the info is present; channel
            // metadata is copied on its own when present.
            if (dialogType == SiriusXmDialogFragment.DialogType.CHANNEL_FAVORITE.ordinal()
                    || dialogType == SiriusXmDialogFragment.DialogType.PAUSE_POINT_LOST.ordinal()
                    || dialogType == SiriusXmDialogFragment.DialogType.REMOVE_FROM_FAVORITE.ordinal()) {
                final boolean isOnDemandEpisode = intent.getBooleanExtra("is_on_demand_episode", false);
                ShowEpisodeInfo showEpisodeInfo = (ShowEpisodeInfo) intent.getSerializableExtra("com.solrovia.playfi.siriusxm.show_episode_info");
                if (showEpisodeInfo != null) {
                    args.putBoolean("is_on_demand_episode", isOnDemandEpisode);
                    args.putSerializable("com.solrovia.playfi.siriusxm.show_episode_info", showEpisodeInfo);
                }

                final Channel channelMetadata = (Channel) intent.getSerializableExtra("com.solrovia.playfi.siriusxm.channel_metadata");
                if (channelMetadata != null) {
                    args.putSerializable("com.solrovia.playfi.siriusxm.channel_metadata", channelMetadata);
                }
            }
        }

        dialog.setArguments(args);

        // Two requests of the same type get the same tag, and a second one still shows a new
        // dialog because show does not check for an existing tag.
        dialog.show(fragmentManager, "GenericDialogFragment:" + dialogType);
    }

    /**
     * Displays the {@link SettingsFragment}.
     */
    private void showSettingsFragment() {
        replaceFragment(new SettingsFragment(), "SettingsFragment");
    }

    /**
     * Displays the {@link FavoritesMainFragment}.
     */
    private void showLiveRadioFragment() {
        // The live_radio action opens the favorites screen under the tag FavoritesMainFragment,
        // which onBackPressed checks by name.
        replaceFragment(new FavoritesMainFragment(), "FavoritesMainFragment");
    }

    /**
     * Logs the user out in the background.
     */
    private void logOut() {
        // LogOutTask shows a progress dialog, calls refreshSession off the main thread, and sends
        // login_fragment only when the result is true.
        new LogOutTask(localBroadcastManager, siriusXmManager).execute();
    }

    /**
     * Pop off the {@link LoadingFragment} and display the {@link SiriusXmMainMenuFragment}.
     */
    private void onLoginSuccess() {
        AppLog.log(TAG, "onLoginSuccess() called  LOADING fragment popped off");
        popBackStackTo("LoadingProgressFragment");

        popBackStackTo("LoginFragment");
        popBackStackTo("LoadingProgressFragment");

        // showMainMenuFragment again tries to pop the loading screen before it queues the main
        // menu replace.
        showMainMenuFragment();
    }

    /**
     * Displays the {@link LoginFragment}.
     */
    private void showLoginScreen() {
        showLoginFragment();
    }

    /**
     * Displays a toast indicating requested content is not available.
     */
    private void showContentUnavailableToast() {
        // This toast uses LENGTH_LONG and is placed at the top center, offset 120 pixels down,
        // rather than at the default position.
        Toast toast = Toast.makeText(getApplicationContext(), R.string.Content_Unavailable, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 120);
        toast.show();
    }

    /**
     * Save the list of pending intents before the activity is collapsed.
     * {@inheritDoc}
     *
     * @param outState The Bundle containing the activity's previous state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppLog.log(TAG, "onSaveInstanceState() get called.");
        // The list is stored under a fixed key that onRestoreInstanceState reads back and filters.
        outState.putSerializable("com.solrovia.playfi.siriusxm.pending_intent_key", pendingIntents);

        // handle special cases when activity (and its child fragments) is recreated
        // 1. generic progress dialog
        if (progressDialog != null) {
            // Only whether the dialog was showing is saved. The dialog object itself is rebuilt
            // for the new activity in onRestoreInstanceState.
            outState.putBoolean("progress_dialog_is_showing", progressDialog.isShowing());
        }

        // 2. timer for now playing elapsed time
        if (elapsedTimeTimer != null) {
            // The timer belongs to this activity instance, so it is cancelled here and the flag
            // records that it was running. Restore uses the flag to start a new one.
            outState.putBoolean("is_timer_running", true);
            elapsedTimeTimer.cancel();
            elapsedTimeTimer = null;
        }
        // super runs last, after the extra keys have been added to the same bundle.
        super.onSaveInstanceState(outState);
    }

    /**
     * Restore the list of pending intents if the activity is recreated.
     * {@inheritDoc}
     *
     * @param savedInstanceState The Bundle containing the activity's previous state.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        AppLog.log(TAG, "onRestoreInstanceState() get called.");

        // Items are copied one by one and anything that is not an Intent is dropped. A missing key
        // or a value of the wrong type leaves an empty queue rather than failing.
        ArrayList<Intent> tempPendingIntents = new ArrayList<>();
        Object object = savedInstanceState.getSerializable("com.solrovia.playfi.siriusxm.pending_intent_key");
        if (object instanceof ArrayList) {
            for (int i = 0; i < ((List) object).size(); i++) {
                Object itemInList = ((List) object).get(i);
                if (itemInList instanceof Intent) {
                    tempPendingIntents.add((Intent) itemInList);
                }
            }
        }
        pendingIntents = tempPendingIntents;

        // handle special cases when activity (and its child fragments) are recreated
        // 1. generic progress dialog
        final boolean progressDialogIsShowing = savedInstanceState.getBoolean("progress_dialog_is_showing");
        if (progressDialogIsShowing) {
            // showProgressDialog builds a new dialog attached to the recreated activity.
            showProgressDialog();
        }

        // 2. timer for now playing elapsed time
        final boolean isTimerRunning = savedInstanceState.getBoolean("is_timer_running");
        if (isTimerRunning) {
            // startElapsedTimeTimer checks again that live radio is still paused, so the timer may
            // not restart even when the flag is true.
            startElapsedTimeTimer();
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Searches for the {@link LoginFragment} and if the fragment is
     * added shows an error with the error information passed
     * in the provided {@link Bundle}.
     *
     * @param args {@link Bundle} with the SiriusXM error information.
     */
    private void handleLoginFailure(Bundle args) {
        // Pop off the loading fragment
        popBackStackTo("LoadingProgressFragment");

        // Show the login failure
        fragmentManager.executePendingTransactions();
        // executePendingTransactions, just above, applies the queued pop and any pending replace
        // first, so findFragmentByTag and isAdded reflect the current state.
        LoginFragment fragment = (LoginFragment) fragmentManager.findFragmentByTag("LoginFragment");
        // The error is shown only when the login screen is attached and the bundle holds an error
        // enum. Otherwise the failure has no visible effect beyond the pop.
        if (fragment != null
                && fragment.isAdded()
                && args != null
                && args.getSerializable("com.solrovia.playfi.siriusxm.extra.siriusXmErrorEnum") != null) {

            fragment.showLoginError((SiriusXmErrorCode) args.getSerializable("com.solrovia.playfi.siriusxm.extra.siriusXmErrorEnum"));
        }
    }

    /**
     * Clears the back stack and displays the {@link LoginFragment}.
     */
    private void showLoginFragment() {
        // popBackStack with a null name and POP_BACK_STACK_INCLUSIVE removes every entry, so the
        // login screen becomes the only entry on the stack.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        replaceFragment(new LoginFragment(), "LoginFragment");
    }

    /**
     * Displays the {@link SignUpFragment}.
     */
    private void showSignUpFragment() {
        replaceFragment(new SignUpFragment(), "SignUpFragment");
    }

    /**
     * Display the {@link LoadingFragment} with an update login status.
     *
     * @param loginStatus The current login status.
     */
    private void onLoginProgressUpdated(ApiConstants.AuthProgress loginStatus) {
        AppLog.log("SiriusXmLogin", "onLoginProgressUpdated() called with: loginStatus = [" + loginStatus + "]");
        // Updates reach only a loading screen that is visible. An update that arrives before it is
        // shown, or after it is popped, is dropped.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            LoadingFragment loadingFragment = (LoadingFragment) fragmentManager.findFragmentByTag("LoadingProgressFragment");
            if (loadingFragment != null && loadingFragment.isVisible()) {
                loadingFragment.updateStatus(loginStatus);
            }
        }
    }

    /**
     * Displays the {@link LoadingFragment}.
     */
    private void showLoadingProgressFragment() {
        replaceFragment(new LoadingFragment(), "LoadingProgressFragment");
    }

    /**
     * Pop off the {@link LoadingFragment} and display the {@link SiriusXmMainMenuFragment}.
     */
    private void showMainMenuFragment() {
        // Remove the loading fragment and add the main menu one
        popBackStackTo("LoadingProgressFragment");
        // The main menu's back stack name, MainMenuFragment, is one of the root names
        // onBackPressed routes to returnToMainMenu.
        replaceFragment(new SiriusXmMainMenuFragment(), "MainMenuFragment");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isServiceRootActivated() {
        return true;
    }

    @Override
    protected String getServiceRootActivityKey() {
        return ApplicationSingleton.getInstance().getActivityClassName(ApplicationSingleton.ServiceType.SIRIUSXM);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ApplicationSingleton.ServiceType getCurrentService() {
        return ApplicationSingleton.ServiceType.SIRIUSXM;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void closeNowPlayingUIIfNeeded() {
        super.closeNowPlayingUIIfNeeded();
        // The pop request goes through navigationReceiver. If the activity is not resumed it waits
        // in pendingIntents and runs from onResume.
        if (localBroadcastManager != null) {
            Intent popNowPlayingFragmentIntent = new Intent();
            popNowPlayingFragmentIntent.setAction("com.solrovia.playfi.siriusxm.pop_now_playing_fragment");
            localBroadcastManager.sendBroadcast(popNowPlayingFragmentIntent);
        }
    }

    /**
     * Replaces the current fragment and adds it to the back stack under the given name,
     * closing the search view of the current fragment first if needed.
     */
    private void replaceFragment(Fragment newFragment, String nameOfNewFragment) {
        // When the top fragment is a SearchableFragment whose isPaused returns true, the action
        // bar's custom SearchView loses focus and the custom view is hidden before the replace.
        final int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if (backStackEntryCount > 0) {
            String currentFragName = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
            Fragment currentFrag = fragmentManager.findFragmentByTag(currentFragName);
            if (currentFrag instanceof SearchableFragment && ((SearchableFragment) currentFrag).isPaused()) {
                assert this.getSupportActionBar() != null;
                View view = this.getSupportActionBar().getCustomView();
                if (view instanceof SearchView) {
                    view.clearFocus();
                }
                this.getSupportActionBar().setDisplayShowCustomEnabled(false);
            }
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The tag and the back stack name are the same string. popBackStackTo, onBackPressed and
        // resumeExternalLaunchPlayback depend on this to find fragments from entry names.
        transaction.replace(R.id.fragment_container, newFragment, nameOfNewFragment);
        transaction.addToBackStack(nameOfNewFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // commit is asynchronous, so the new entry is not counted until the transaction runs. It
        // is reached only while resumed, or from onCreate before state is saved.
        transaction.commit();
    }

    /**
     * Pops the top back stack entry if its name equals the given tag.
     */
    private boolean popBackStackTo(String tag) {
        // Only the top entry is examined, and a match deeper in the stack is left alone. Example:
        // with [MainMenuFragment, NowPlayingLoadingFragment] and tag NowPlayingLoadingFragment,
        // one pop is queued and true is returned; with tag MainMenuFragment, false is returned and
        // nothing is popped.
        boolean isPopSuccess = false;
        int backStackSize = this.fragmentManager.getBackStackEntryCount();
        if (backStackSize >= 1) {
            FragmentManager.BackStackEntry topBackEntry = this.fragmentManager.getBackStackEntryAt(backStackSize - 1);
            if (topBackEntry.getName().equals(tag)) {
                this.fragmentManager.popBackStack();
                isPopSuccess = true;
            }
        }
        return isPopSuccess;
    }

    private void popAllBackStackEntries() {
        // The count is read once and one asynchronous pop is queued per entry. The stack is empty
        // once the queue runs.
        int backStackSize = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < backStackSize; i++)
            fragmentManager.popBackStack();
    }

    /**
     * Flush any pending broadcasts.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Re-send the broadcasts received while not resumed.
        resumed = true;
        // resumed is set before the re-send so the intents are handled instead of queued again.
        // LocalBroadcastManager delivers them later on the main thread, so clearing the list right
        // after the loop does not lose them.
        for (Intent intent : pendingIntents)
            localBroadcastManager.sendBroadcast(intent);
        pendingIntents.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From this point on, broadcasts are queued until the next onResume.
        resumed = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // After this, no broadcast reaches this activity. The dialog and the timer are released so
        // neither keeps running for a destroyed activity.
        localBroadcastManager.unregisterReceiver(navigationReceiver);

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (elapsedTimeTimer != null) {
            elapsedTimeTimer.cancel();
            elapsedTimeTimer = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the new extras visible to onResumeFragments, which reads getIntent.
        setIntent(intent);

        // intents launched externally are handled in onResumeFragments()
        if (intent.getBooleanExtra("SiriusXmLaunchedGeneralErrorDialogExternally", false)
        || intent.getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false)) {
            // External launches are finished later in onResumeFragments, so the session check
            // below is skipped for them.
            return;
        }

        // Without an active session the error handler reports UNSUPPORTED_PARTNER for the current
        // device. Otherwise the SDK is pointed at the active zone.
        if (!SiriusXmService.getInstance().isSessionActive()) {
            SiriusXmErrorHandler.getInstance().handleError(SiriusXmErrorCode.UNSUPPORTED_PARTNER, SiriusXmService.getInstance().getCurrentDevice());
        }
        else {
            siriusXmManager.setDevice(playFiSettings.getActiveZone());
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        Intent intent = getIntent();
        // The flag is reset on the stored intent after reading. onResumeFragments runs on every
        // resume, and without the reset the dialog would show again each time.
        if (intent.getBooleanExtra("SiriusXmLaunchedGeneralErrorDialogExternally", false)) {
            SiriusXmErrorCode errorCode = (SiriusXmErrorCode) intent.getSerializableExtra("com.solrovia.playfi.sdk.siriusxm.error_enum");
            intent.putExtra("SiriusXmLaunchedGeneralErrorDialogExternally", false);
            SiriusXmErrorHandler.getInstance().dismissErrorDialog();
            // BYPASS_MODE pops an on-demand screen on top before showing the dialog.
            // BYPASS_MODE_CHANNEL shows only a toast and returns, which skips both the dialog and
            // the external-launch check below. SERVER_ERROR clears the channel screen's new
            // playback request, and any other code goes straight to the dialog.
            if (errorCode == SiriusXmErrorCode.BYPASS_MODE) {
                popBackStackTo("NowPlayingEpisodeFragment");
            } else if (errorCode == SiriusXmErrorCode.BYPASS_MODE_CHANNEL) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.Server_In_Bypass_Mode), Toast.LENGTH_SHORT).show();
                return;
            } else if (errorCode == SiriusXmErrorCode.SERVER_ERROR) {
                Fragment fragment = fragmentManager.findFragmentByTag("NowPlayingChannelsFragment");
                if (fragment instanceof NowPlayingChannelFragment) {
                    NowPlayingChannelFragment channelFragment = (NowPlayingChannelFragment) fragment;
                    channelFragment.clearNewPlaybackRequest();
                }
            }
            showGenericErrorDialog(errorCode);
        }

        if (intent.getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false)) {
            // The flag is cleared after use, so the now playing screen opens once per external
            // launch rather than on every resume.
            resumeExternalLaunchPlayback();
            intent.putExtra("com.solrovia.playfi.extra.launched_externally", false);
        }
    }

    /**
     * Shows a non-cancelable "please wait" progress dialog.
     */
    private void showProgressDialog() {
        // Any existing dialog is dismissed first, so at most one progress dialog is owned at any
        // time.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.Please_Wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        // Returning true consumes search and back, so the spinner cannot be closed from those
        // keys. Other keys fall through.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // we don't want user to hit these keys
                return (keyCode == KeyEvent.KEYCODE_SEARCH
                        || keyCode == KeyEvent.KEYCODE_BACK);
            }
        });
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Displays the now playing fragment for the current SiriusXM playback
     * unless a now playing fragment is already on top.
     */
    private void resumeExternalLaunchPlayback() {
        // Example: with NowPlayingEpisodeFragment on top, nothing happens. With MainMenuFragment
        // on top and the active zone on SIRIUSXM_RADIO, the channel screen opens. A music service
        // that is neither SiriusXM type opens nothing.
        boolean needStartPlayback = true;

        int backStackSize = fragmentManager.getBackStackEntryCount();
        if (backStackSize > 0) {
            final String topActivityTag = fragmentManager.getBackStackEntryAt(backStackSize - 1).getName();
            if (topActivityTag.equals("NowPlayingChannelsFragment") || topActivityTag.equals("NowPlayingEpisodeFragment"))
                needStartPlayback = false;
        }

        if (needStartPlayback) {
            // playerManager is inherited. The active zone's music service picks the screen, and
            // false marks it as not a new playback request.
            if (playerManager.getMusicService(playFiSettings.getActiveZone()) == PlayerTypes.MusicService.SIRIUSXM_RADIO)
                showNowPlayingChannelFragment(false);
            else if (playerManager.getMusicService(playFiSettings.getActiveZone()) == PlayerTypes.MusicService.SIRIUSXM_EPISODE)
                showNowPlayingEpisodeFragment(false);
        }
    }

    /**
     * Handle the activity's back button press if no fragments are in the back stack.
     */
    @Override
    public void onBackPressed() {
        int backStackSize = fragmentManager.getBackStackEntryCount();
        // With one entry or none, the superclass handles back.
        if (backStackSize > 1) {
            String activeFragTag = fragmentManager.getBackStackEntryAt(backStackSize - 1).getName();
            Fragment activeFrag = fragmentManager.findFragmentByTag(activeFragTag);
            if (activeFrag != null) {
                // A FavoritesMainFragment whose validateStates returns true consumes the press.
                // The loading, login and main menu screens call returnToMainMenu instead of
                // popping themselves.
                if (activeFragTag.equals("FavoritesMainFragment") &&
                        ((FavoritesMainFragment) fragmentManager.findFragmentByTag(activeFragTag)).validateStates())
                    return;
                else if (activeFragTag.equals("LoadingProgressFragment") ||
                        activeFragTag.equals("LoginFragment") ||
                        activeFragTag.equals("MainMenuFragment")) {
                    returnToMainMenu();
                    return;
                }

                // A filter screen first gets the chance to close its popup, and the entry is
                // popped only when dismissFilterPopup returns false.
                if (activeFrag instanceof AbsFilterFragment) {
                    if (!((AbsFilterFragment) activeFrag).dismissFilterPopup()) {
                        fragmentManager.popBackStackImmediate();
                    }
                } else
                    fragmentManager.popBackStackImmediate();
            } else {
                // Reached when no fragment is found for the top entry's name, in which case the
                // superclass handles the press.
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Pops all fragments, returns to the main menu and finishes this activity.
     */
    private void navigateBackToMainMenu() {
        // Queues pops for every entry, then calls returnToMainMenu, and finish ends this activity.
        popAllBackStackEntries();
        returnToMainMenu();
        finish();
    }

    /**
     * Starts a {@link TimerTask} that triggers every 1 second while SiriusXM radio is paused.
     */
    private void startElapsedTimeTimer() {
        // Only live radio uses this timer. It runs on the Timer's own thread, fires at once and
        // then every 1000 ms.
        PlayerTypes.MusicService currentService = playerManager.getMusicService(playFiSettings.getActiveZone());
        if (currentService == PlayerTypes.MusicService.SIRIUSXM_RADIO) {
            if (playerManager.isPaused(playFiSettings.getActiveZone())
            && elapsedTimeTimer == null) {
                AppLog.log(TAG, "schedulePauseTimeUpdateTimer()");
                elapsedTimeTimer = new Timer();
                elapsedTimeTimer.scheduleAtFixedRate(new ElapsedTimeTask(localBroadcastManager), 0, 1000);
            }
        }
    }

    /**
     * switch to live playback
     */
    private void switchToLivePlayback() {
        // The session stored in SiriusXMSessionState acts as a guard: while it is non-null, no new
        // live task is started.
        if (SiriusXMSessionState.getInstance().getSession() == null) {
            AppLog.logWarning(TAG, "!!!!!!!!==== Buffer Runs Out... Switching to LIVE playback ");
            PlayLiveTask playLiveTask = new PlayLiveTask(localBroadcastManager, SiriusXMSessionState.getInstance());
            // The task is stored before execute, so a second call that arrives before the task
            // finishes sees it and returns.
            SiriusXMSessionState.getInstance().setSession(playLiveTask);
            playLiveTask.execute(new Void[0]);
        }
    }

    /**
     * Task to update SiriusXMService's paused time
     */
    private static class ElapsedTimeTask extends TimerTask {

        private LocalBroadcastManager localBroadcastManager;
        /**
         * Shared session state whose paused flag keeps the buffer dialog request from being sent
         * more than once.
         */
        private SiriusXMSessionState playbackManager;


        ElapsedTimeTask(LocalBroadcastManager localBroadcastManager) {
            this.localBroadcastManager = localBroadcastManager;
            this.playbackManager = SiriusXMSessionState.getInstance();
        }

        @Override
        public void run() {
            // Example: a buffer size of 17500 sends the BUFFER_ALMOST_FULL dialog request once and
            // sets paused. 18500 sends dismiss_generic_dialog on every tick and clears paused.
            // 17100 or less changes nothing.
            if (SiriusXmService.getInstance().getBufferSize() > 17100) {
                if (SiriusXmService.getInstance().getBufferSize() > 18000) {
                    Intent intent = new Intent();
                    // The receiver answers this action by closing generic dialogs and switching to
                    // live playback.
                    intent.setAction("com.solrovia.playfi.siriusxm.dismiss_generic_dialog");
                    localBroadcastManager.sendBroadcast(intent);
                    playbackManager.setPaused(false);
                } else if (!playbackManager.isPaused()) {
                    playbackManager.setPaused(true);
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.siriusxm.generic_dialog_fragment");
                    intent.putExtra("com.solrovia.playfi.siriusxm.dialog_type", SiriusXmDialogFragment.DialogType.BUFFER_ALMOST_FULL.ordinal());
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
            // The elapsed-time update is sent on every tick whatever the buffer size, and this
            // activity's filter does not include that action.
            Intent intent2 = new Intent();
            intent2.setAction("com.solrovia.playfi.siriusxm.now_playing_channel_update_elapsed_time");
            localBroadcastManager.sendBroadcast(intent2);
        }
    }

    /**
     * An {@link AsyncTask} to handle logging out of the user.
     */
    private static class LogOutTask extends AsyncTask {

        /**
         * Being a static class, the task holds only the broadcast manager and the service, not the
         * activity.
         */
        private final LocalBroadcastManager localBroadcastManager;
        private final SiriusXmService siriusXmManager;

        LogOutTask(LocalBroadcastManager localBroadcastManager, SiriusXmService siriusXmService) {
            this.localBroadcastManager = localBroadcastManager;
            siriusXmManager = siriusXmService;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work, so the progress dialog request
            // is queued first.
            Intent showProgressDialogIntent = new Intent();
            showProgressDialogIntent.setAction("com.solrovia.playfi.siriusxm.show_progress_dialog");
            localBroadcastManager.sendBroadcast(showProgressDialogIntent);
        }

        @Override
        protected Object doInBackground(Object[] args) {
            // The arguments given to execute are forwarded as-is. logOut passes none, so the array
            // is empty and performLogin ignores it.
            return performLogin(args);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast holds because performLogin never returns null, only true or false.
            onLogOutResult((Boolean)result);
        }

        protected Boolean performLogin(Object... contexts) {
            boolean loginSuccess;

            try {
                // The session refresh result is the outcome, and any exception counts as false.
                loginSuccess = siriusXmManager.refreshSession();
            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return loginSuccess;
        }

        protected void onLogOutResult(Boolean isLoggedOut) {
            Intent dismissProgressDialogIntent = new Intent();
            dismissProgressDialogIntent.setAction("com.solrovia.playfi.siriusxm.dismiss_progress_dialog");
            // The dismiss is sent whatever the result, before any navigation. Only a true result
            // opens the login screen.
            localBroadcastManager.sendBroadcast(dismissProgressDialogIntent);

            if (isLoggedOut) {
                Intent loginFragmentIntent = new Intent();
                loginFragmentIntent.setAction("com.solrovia.playfi.siriusxm.login_fragment");
                localBroadcastManager.sendBroadcast(loginFragmentIntent);
            }
        }
    }

    /**
     * An {@link AsyncTask} to handle initialization of the SiriusXM SDK.
     */
    private static class InitSdkTask extends AsyncTask {

        /**
         * Being a static class, the task holds only the broadcast manager and the service, not the
         * activity.
         */
        private final LocalBroadcastManager localBroadcastManager;
        private final SiriusXmService siriusXmManager;

        InitSdkTask(LocalBroadcastManager localBroadcastManager, SiriusXmService siriusXmService) {
            this.localBroadcastManager = localBroadcastManager;
            siriusXmManager =siriusXmService;
        }

        @Override
        protected void onPreExecute() {
            Intent loginProgressIntent = new Intent();
            loginProgressIntent.setAction("com.solrovia.playfi.siriusxm.login_progress");
            // The receiver shows the login LoadingFragment for this action, or queues it until
            // onResume.
            localBroadcastManager.sendBroadcast(loginProgressIntent);
        }

        @Override
        protected Object doInBackground(Object[] args) {
            // The cast holds because onCreate passes a Context[] as the varargs array.
            return initSdk((Context[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            onInitResult((SiriusXmErrorCode)result);
        }

        protected SiriusXmErrorCode initSdk(Context... contexts) {
            boolean loginSuccess;

            try {
                // Only the first context is used, so the caller must pass at least one.
                Context context = contexts[0];
                loginSuccess = siriusXmManager.login(context, "release".contentEquals("release"));
                // A false login becomes UNSUPPORTED_PARTNER, and SDK exceptions report their own
                // code. The idle timer starts only after a successful login.
                if (!loginSuccess) {
                    return SiriusXmErrorCode.UNSUPPORTED_PARTNER;
                }
                SiriusXMIdleTimer.start();
            }
            catch (SiriusXmException sue) {
                return sue.getErrorCode();
            }

            return SiriusXmErrorCode.SUCCESS;
        }

        protected void onInitResult(SiriusXmErrorCode result) {

            // Network and SSL failures go to the shared error handler. Success picks the main menu
            // or login by authorization, and UNSUPPORTED_PARTNER asks the activity for a generic
            // error dialog. Any other code does nothing here.
            if (result == SiriusXmErrorCode.CONNECTION_FAILED
                    ||result == SiriusXmErrorCode.CONNECTION_TIMEOUT
                    || result == SiriusXmErrorCode.SOCKET_TIMEOUT
                    || result == SiriusXmErrorCode.SSL_PEER_UNVERIFIED
                    || result == SiriusXmErrorCode.SSL_PROTOCOL_EXCEPTOION
                    || result == SiriusXmErrorCode.UNKNOWN_HOST) {
                Log.d(TAG, "onPostExecute() called with: result = [" + result + "]");
                final SiriusXmService siriusXmService = SiriusXmService.getInstance();
                SiriusXmErrorHandler.getInstance().handleError(result, siriusXmService.getCurrentDevice());
            }
            else if (result == SiriusXmErrorCode.SUCCESS) {

                AppLog.log(TAG, "SDK initialized successfully!");

                Intent navigationIntent = new Intent();

                // Check if the user is already logged in
                if (siriusXmManager.isAuthorized()) {
                    AppLog.log(TAG, "User logged in already! Setting up main menu.");
                    navigationIntent.setAction("com.solrovia.playfi.siriusxm.main_menu_fragment");
                }
                else { // Need to login
                    AppLog.log(TAG, "User needs to login.");
                    navigationIntent.setAction("com.solrovia.playfi.siriusxm.login_fragment");
                }
                // The result is sent as a broadcast rather than a direct call, so it reaches the
                // activity through navigationReceiver and is queued if the activity is paused.
                localBroadcastManager.sendBroadcast(navigationIntent);
            }
            else if (result == SiriusXmErrorCode.UNSUPPORTED_PARTNER) {
                AppLog.log(TAG, "SDK init failed. Unsupported Partner.");
                Intent genericErrorDialogIntent = new Intent();
                genericErrorDialogIntent.setAction("com.solrovia.playfi.siriusxm.generic_error_dialog_fragment");
                genericErrorDialogIntent.putExtra("error_code_enum", result);
                localBroadcastManager.sendBroadcast(genericErrorDialogIntent);
            }
        }
    }

}

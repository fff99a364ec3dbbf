/*
 * Hosts all of the radio service's screens in one fragment container and drives navigation through
 * local broadcasts. onCreate registers a single receiver for more than forty action strings, and
 * each action leads to a show method. That method builds a fragment with its arguments and hands
 * it to replaceFragment. replaceFragment saves the outgoing top fragment's state into
 * fragmentStack and commits a replace transaction. Broadcasts that arrive while the activity is
 * not resumed are queued in pendingIntents and resent from onResume. A headless fragment carries
 * fragmentStack across recreation, and the login flow waits for runtime permissions and a location
 * lookup before the login screen appears.
 */
package com.solrovia.playfi.iheartradio.ui;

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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.solrovia.playfi.iheartradio.ui.login.LoginFragment;
import com.solrovia.playfi.iheartradio.ui.login.SigningInFragment;
import com.solrovia.playfi.iheartradio.ui.stations.BrowseByLocationFragment;
import com.solrovia.playfi.iheartradio.ui.stations.CityContentsFragment;
import com.solrovia.playfi.iheartradio.ui.stations.GenreContentsFragment;
import com.solrovia.playfi.iheartradio.ui.stations.LiveRadioFragment;
import com.solrovia.playfi.iheartradio.ui.stations.MusicAndEntertainmentFragment;
import com.solrovia.playfi.iheartradio.ui.stations.StationsNearYouFragment;
import com.solrovia.playfi.iheartradio.ui.stations.TalkRadioFragment;
import com.solrovia.playfi.iheartradio.ui.podcasts.PodcastContentsFragment;
import com.solrovia.playfi.iheartradio.ui.podcasts.PodcastDetailsFragment;
import com.solrovia.playfi.iheartradio.ui.podcasts.PodcastsFragment;
import com.solrovia.playfi.iheartradio.ui.nowplaying.CustomRadioNowPlayingFragment;
import com.solrovia.playfi.iheartradio.ui.nowplaying.LoadingActionBarFragment;
import com.solrovia.playfi.iheartradio.ui.nowplaying.NowPlayingCustomTalkFragment;
import com.solrovia.playfi.iheartradio.ui.nowplaying.NowPlayingLiveRadioFragment;
import com.solrovia.playfi.iheartradio.ui.nowplaying.NowPlayingPlaylistFragment;
import com.solrovia.playfi.iheartradio.ui.dialog.SettingsDialogFragment;
import com.solrovia.playfi.iheartradio.ui.dialog.SettingsDialogFragment.AlertType;
import com.solrovia.playfi.iheartradio.ui.dialog.SettingsFragment;
import com.solrovia.playfi.iheartradio.ui.mystations.MyStationsFragment;
import com.solrovia.playfi.iheartradio.ui.foryou.ForYouFragment;
import com.solrovia.playfi.iheartradio.ui.search.SearchFragment2;
import com.solrovia.playfi.iheartradio.ui.moreresults.SearchResultsFragment;
import com.solrovia.playfi.iheartradio.ui.playlists.MyPlaylistsFragment;
import com.solrovia.playfi.iheartradio.ui.playlists.PlaylistDetailsFragment;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.iheartradio.DeviceProfile;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioErrorCode;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager2;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.RuntimePermissionsCallbacks;
import com.solrovia.playfi.widget.RuntimePermissionsHelper;
import com.solrovia.playfi.widget.SearchableFragment;
import com.polk.playfi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Root activity for iHeartRadio. This manages all of the iHeartRadio ui.
 */

public class IHeartRadioActivity extends PlayFiAppCompatActivityWithMasterVolume implements RuntimePermissionsCallbacks {

    /**
     * True only between onResume and onPause. While it is false, actionReceiver queues each intent
     * instead of acting on it, so fragment transactions wait until the activity is resumed again.
     */
    private boolean resumed;
    /**
     * The single dispatcher for all navigation actions. It is created and registered in onCreate
     * and unregistered in onDestroy.
     */
    private BroadcastReceiver actionReceiver;
    /**
     * Null until onCreate assigns it, which is why closeNowPlayingUIIfNeeded checks it before
     * sending.
     */
    private LocalBroadcastManager localBroadcastManager;
    private ApplicationSingleton playFiManager;
    /**
     * Uses the runtime class name, so a subclass logs under its own name.
     */
    protected final String logTag = getClass().getSimpleName();
    private FragmentManager fragmentManager;
    /**
     * Navigation history. replaceFragment pushes each new screen onto it and onBackPressed takes
     * the top off. Tag-based removals drop the loading and now-playing screens. onDestroy hands
     * its contents to retainFragment and then sets this field to null.
     */
    private Album2 fragmentStack;
    /**
     * Broadcasts received while not resumed, kept in arrival order. onResume replays them, and the
     * instance-state bundle saves and restores them under the pending-intent key.
     */
    private ArrayList<Intent> pendingIntents = new ArrayList<Intent>();
    /**
     * Headless fragment kept under the tag RetainFragment. onDestroy writes fragmentStack's
     * fragments and saved states into it, and the next onCreate reads them back when the fragment
     * manager still finds it.
     */
    private RefreshableFragment retainFragment;
    /**
     * Set only while the logout spinner is up. showProgressDialog and dismissProgressDialog both
     * dismiss it and then null it, so a null value means no spinner is open.
     */
    private ProgressDialog progressDialog;
    /**
     * Singleton used for the login check, entry reporting, the device profile lookup and the
     * player reset during logout.
     */
    private IHeartRadioManager2 iHeartRadioManager;
    /**
     * Requests phone-state and both location permissions. Its results come back through
     * onPermissionsGranted, onPermissionsDenied and onRationaleDeclined, and startLogin checks it
     * before doing anything.
     */
    private RuntimePermissionsHelper permissionHelper;
    /**
     * Filled when permissions are granted and passed to reportEntry. LogoutTask reads a different
     * id from preferences into a local variable of the same name.
     */
    private String deviceId;

    /**
     * Maps a player error to a user-facing string resource. Every value not listed falls to the
     * generic server-unavailable message. For example, SAMPLE_RATE_NOT_SUPPORTED gives
     * File_Format_Error_Sample_Rate. The method is static, so callers need no activity instance.
     */
    public static int getErrorMessageResId(PlayerTypes.PlayerError playerError) {

        int resId;

        switch(playerError) {
            // A file that is too small and audio that is too short share one message.
            case FILE_SIZE_TOO_SMALL:
            case AUDIO_DURATION_TOO_SHORT:
                resId = R.string.File_Format_Error_Too_Short;
                break;
            case SAMPLE_RATE_NOT_SUPPORTED:
                resId = R.string.File_Format_Error_Sample_Rate;
                break;
            case BIT_DEPTH_NOT_SUPPORTED:
                resId = R.string.File_Format_Error_Bit_Depth;
                break;
            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                resId = R.string.File_Format_Error_Channels;
                break;
            case UNKNOWN_FILE_FORMAT:
                resId = R.string.File_Format_Error_Unknown;
                break;
            case UNSUPPORTED_FILE_FORMAT:
                resId = R.string.File_Format_Error_Unsupported;
                break;
            case COULD_NOT_CONNECT_TO_STREAMING_SERVER:
                resId = R.string.File_Format_Error_Server_Issue;
                break;
            // Catches every other error, including any value without its own case.
            default:
                resId = R.string.Server_Temporarily_Unavailable;
                break;
        }

        return resId;
    }

    /**
     * Tells the base class that this activity acts as a service root. The key it uses comes from
     * getServiceRootActivityKey.
     */
    @Override
    protected boolean isServiceRootActivated() {
        return true;
    }

    @Override
    protected String getServiceRootActivityKey() {
        // The key is whatever class name the application singleton records for this service type,
        // not necessarily this class's own name.
        return ApplicationSingleton.getInstance().getActivityClassName(ApplicationSingleton.ServiceType.IHEARTRADIO);
    }

    @Override
    protected ApplicationSingleton.ServiceType getCurrentService() {
        return ApplicationSingleton.ServiceType.IHEARTRADIO;
    }

    /**
     * Only hands back the shared permission helper, which is null before onCreate runs. Nothing
     * else happens here.
     */
    public RuntimePermissionsHelper startSpeakerSearch() {
        return permissionHelper;
    }

    /**
     * System-wide receiver, registered with the context rather than the local manager, for
     * location provider changes. When location is switched on and every permission is granted, it
     * turns the system event into the local location_enabled action. actionReceiver then handles
     * it like any other step, including queuing it while paused.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                AppLog.log(logTag, " Location settings changed!");
                // permissionHelper is assigned after this receiver is registered, hence the null
                // check. A provider change can also mean location was switched off, and
                // isLocationEnabled keeps that case from taking the enabled path.
                if (permissionHelper != null && permissionHelper.areAllPermissionsGranted() && playFiManager.isLocationEnabled()) {
                    Intent locationEnabledIntent = new Intent();
                    locationEnabledIntent.setAction("com.solrovia.playfi.iheartradio.location_enabled");
                    localBroadcastManager.sendBroadcast(locationEnabledIntent);
                }
            }
        }
    };

    /**
     * After the base behaviour, asks actionReceiver to pop the now-playing screens. The broadcast
     * carries no error code, so the handler reads 0, shows no toast and runs
     * refreshNowPlayingFragments.
     */
    @Override
    protected void closeNowPlayingUIIfNeeded() {
        super.closeNowPlayingUIIfNeeded();
        if (localBroadcastManager != null) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.iheartradio.pop_now_playing_fragment");
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_activity);
        iHeartRadioManager = IHeartRadioManager2.getInstance();
        playFiManager = ApplicationSingleton.getInstance();
        // set up fragment stack that will keep track of fragments that are visible
        fragmentManager = getSupportFragmentManager();
        // A fresh stack is created every time. When the retained fragment already exists, the
        // stack is refilled from it below.
        fragmentStack = new Album2();

        // set up retain fragment who will hold state between configuration changes
        retainFragment = (RefreshableFragment) fragmentManager.findFragmentByTag("RetainFragment");
        // First creation: the headless fragment is added with a tag but no container, so it never
        // takes up space in the layout.
        if (retainFragment == null) {
            retainFragment = new RefreshableFragment();
            // add the fragment
            fragmentManager.beginTransaction().add(retainFragment, "RetainFragment").commit();
        } else {
            // Recreated activity: reuse the fragments and saved states that the previous
            // instance's onDestroy stored. The states are only applied when they are non-null.
            ArrayList<Fragment> fragments = retainFragment.getFragmentStack();
            ArrayList<Fragment.SavedState> states = retainFragment.getFragmentStates();
            if (states != null) {
                fragmentStack.setStates(states);
            }
            fragmentStack.setFragments(fragments);
        }

        // actionReceiver handles only the actions added here. An action handled in the receiver
        // but missing from this filter is never delivered.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.playfi.iheartradio.extra.registration_success");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.extra.registration_failed");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.main_menu_fragment");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.for_you_fragment");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.my_stations_fragment");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.my_playlists_fragment");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.live_radio_fragment");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.create_radio_fragment");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.podcasts_fragment");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.settings_fragment");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.podcasts_contents_fragment");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.podcasts_details_fragment");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.settings_dialog_fragment");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.setting.dismiss_reset_location_dialog");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.setting.dismiss_enable_location_dialog");
        // Also sent by locationReceiver when location is turned on with all permissions granted.
        intentFilter.addAction("com.solrovia.playfi.iheartradio.location_enabled");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.stations_near_you_fragment");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.talk_radio_fragment");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.browse_by_location_fragment");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.music_and_entertainment_fragment");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.genre_contents_fragment");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.city_contents_fragment");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.search_fragment");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.more_results_fragment");
        // LogoutTask sends this with the is_logout flag once a logout succeeds.
        intentFilter.addAction("com.solrovia.playfi.iheartradio.login_fragment");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.login_progress");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.login_fail");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.login_success");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.log_out");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.now_playing_loading_fragment");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.skip_limit_dialog_fragment");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.now_playing_custom_radio_fragment");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.now_playing_custom_talk_fragment");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.now_playing_live_radio_fragment");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.now_playing_tracks_fragment");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.now_playing_failure");
        // Sent by onPermissionsGranted after the entry report.
        intentFilter.addAction("com.solrovia.playfi.iheartradio.permissions_granted");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.my_playlist_details_fragment");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.pop_now_playing");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.pop_now_playing_fragment");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.force_hide_master_volume_footer");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.force_show_master_volume_footer");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.location_popup_dismissed");
        intentFilter.addAction("com.solrovia.playfi.iheartradio.extra.navigate_to_main_menu");
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // LocalBroadcastManager delivers through the main looper, so each branch runs on the main
        // thread and may touch fragments and views. Each action maps to exactly one branch in this
        // if-else chain.
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                // Committing fragment transactions after the state has been saved throws, so while
                // paused the intent is parked and later resent by onResume.
                if (!resumed) {
                    pendingIntents.add(intent);
                    return;
                }
                String action = intent.getAction();
                // handle the logic for the explicit intents being launched
                if (action.equals("com.solrovia.playfi.iheartradio.main_menu_fragment")) {
                    showMainMenu();
                }
                else if (action.equals("com.solrovia.playfi.iheartradio.permissions_granted")) {
                    // Same decision as onCreate's fresh-start path. The main menu needs both a
                    // logged-in session and a stored init_finished value. Without them login
                    // starts, unless another component launched this activity, in which case
                    // nothing is shown here.
                    boolean launchedExternally = getIntent().getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false);
                    PreferenceStore preferenceStore = PreferenceStore.getInstance(getApplicationContext());
                    if(iHeartRadioManager.isLoggedIn() && preferenceStore.getString("init_finished", null) != null) {
                        // transition to main menu if logged in
                        showMainMenu();
                    }
                    else if(!launchedExternally){
                        // showing the login flow
                        startLogin(new Bundle());
                    }

                }
                else if (action.equals("com.solrovia.playfi.iheartradio.extra.registration_success")) {
                    // The signing-in screen is removed before the credentials stored in
                    // preferences are handed to the login screen.
                    fragmentStack.removeByTag("LoadingProgressFragment");
                    sendLoginCredentials();
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.extra.registration_failed")) {
                    // Registration failures and login failures read their error code from
                    // different extra keys.
                    IHeartRadioErrorCode errorCode = (IHeartRadioErrorCode) intent.getSerializableExtra("com.solrovia.playfi.iheartradio.error_code");
                    forwardRegistrationError(errorCode);
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.login_progress")) {
                    showLoginProgress();
                }
                else if (action.equals("com.solrovia.playfi.iheartradio.login_success")) {
                    onLoginSuccess();
                }
                else if (action.equals("com.solrovia.playfi.iheartradio.login_fail")) {
                    // A missing extra gives a null code, which showLoginFailure accepts.
                    IHeartRadioErrorCode errorCode = (IHeartRadioErrorCode) intent.getSerializableExtra("com.solrovia.playfi.iheartradio.login_fail_error_code");
                    showLoginFailure(errorCode);
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.for_you_fragment")) {
                    showForYou();
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.my_stations_fragment")) {
                    showMyStations();
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.my_playlists_fragment")) {
                    showMyPlaylists();
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.live_radio_fragment")) {
                    showLiveRadio();
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.create_radio_fragment")) {
                    showCreateStation();
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.podcasts_fragment")) {
                    showPodcasts();
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.settings_fragment")) {
                    showSettings();
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.stations_near_you_fragment")) {
                    showStationsNearYou();
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.browse_by_location_fragment")) {
                    showBrowseByLocation();
                }
                else if (action.equals("com.solrovia.playfi.iheartradio.music_and_entertainment_fragment")) {
                    showMusicAndEntertainment();
                }
                else if (action.equals("com.solrovia.playfi.iheartradio.talk_radio_fragment")) {
                    showTalkRadio();
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.my_playlist_details_fragment")) {
                    Bundle bundle = intent.getExtras();
                    showMyPlaylistDetails(bundle);
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.genre_contents_fragment")) {
                    // -1 when the sender left out the genre id. It is passed through unchanged.
                    int id = intent.getIntExtra("com.solrovia.playfi.iheartradio.extra.genre_id", -1);
                    String name = intent.getStringExtra("com.solrovia.playfi.iheartradio.extra.genre_name");
                    showGenreContents(id,name);
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.city_contents_fragment")) {
                    String id = intent.getStringExtra("com.solrovia.playfi.iheartradio.extra.city_id");
                    String cityName = intent.getStringExtra("com.solrovia.playfi.iheartradio.extra.city_name");
                    String stateName = intent.getStringExtra("com.solrovia.playfi.iheartradio.extra.state_name");
                    showCityContents(id, cityName, stateName);
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.search_fragment")) {
                    showSearch();
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.more_results_fragment")) {
                    showMoreSearchResults(intent.getExtras());
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.settings_dialog_fragment")) {
                    String parentfragment = intent.getStringExtra("com.solrovia.playfi.iheartradio.extra.parentFragment");
                    // -1 when the type is absent. It still reaches showSettingsDialog and becomes
                    // part of that dialog's tag.
                    int type = intent.getIntExtra("com.solrovia.playfi.iheartradio.settings.alert_dialog_type", -1);
                    showSettingsDialog(type,parentfragment);
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.podcasts_contents_fragment")) {
                    int id = intent.getIntExtra("com.solrovia.playfi.iheartradio.extra.category_id", -1);
                    String name = intent.getStringExtra("com.solrovia.playfi.iheartradio.extra.category_name");
                    showPodcastContents(id,name);
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.setting.dismiss_reset_location_dialog")) {
                    // The tag is built like showSettingsDialog builds it, prefix plus alert-type
                    // code, so the matching dialog is found.
                    dismissDialogFragment("SettingsDialogFragment:" + AlertType.RESET_LOCATION_DIALOG.getCode());
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.setting.dismiss_enable_location_dialog")) {
                    dismissDialogFragment("SettingsDialogFragment:" + AlertType.LOCATION_SETTING_DIALOG.getCode());
                    // Removing the loading screen changes the stack, so the stack is re-attached
                    // to the container to show what is now on top.
                    fragmentStack.removeByTag("LoadingProgressFragment");
                    fragmentStack.attachToContainer(R.id.fragment_container, fragmentManager);
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.location_enabled")) {
                    handleLocationEnabled();
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.podcasts_details_fragment")) {
                    int id = intent.getIntExtra("com.solrovia.playfi.iheartradio.extra.podcast_id", -1);
                    String name = intent.getStringExtra("com.solrovia.playfi.iheartradio.extra.podcast_name");
                    String description = intent.getStringExtra("com.solrovia.playfi.iheartradio.extra.podcast_description");
                    String imageUrl = intent.getStringExtra("com.solrovia.playfi.iheartradio.extra.podcast_image_url");
                    showPodcastDetails(id, name, imageUrl, description);
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.login_fragment")) {
                    // Closes the logout spinner, which LogoutTask leaves open on success. Login
                    // then starts with this intent's extras, which carry LogoutTask's is_logout
                    // flag.
                    dismissProgressDialog();
                    startLogin(intent.getExtras());
                    PlayerManager playerManager = PlayerManager.getInstance();
                    ApplicationSingleton playFiApplication = ApplicationSingleton.getInstance();
                    // When the active zone is playing or prepared with this service's live radio,
                    // refreshState is also called.
                    if ((playerManager.isActive(playFiApplication.getActiveZone()) || playerManager.isPrepared(playFiApplication.getActiveZone()))
                            && playerManager.getMediaType(playFiApplication.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO) {
                        refreshState();
                    }
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.now_playing_loading_fragment")) {
                    showNowPlayingLoading();
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.skip_limit_dialog_fragment")) {
                    IHeartRadioErrorCode errorCode = (IHeartRadioErrorCode)intent.getSerializableExtra("error_code_enum");
                    showSkipLimitDialog(errorCode);
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.now_playing_custom_radio_fragment")) {
                    showNowPlayingCustomRadio();
                } else if(action.equals("com.solrovia.playfi.iheartradio.now_playing_custom_talk_fragment")) {
                    showNowPlayingCustomTalk();
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.now_playing_live_radio_fragment")) {
                    // Defaults to false when absent, the same value resumeNowPlaying passes.
                    boolean isNewRequest = intent.getBooleanExtra("com.solrovia.playfi.iheartradio.extra.is_new_playback_request", false);
                    showNowPlayingLiveRadio(isNewRequest);
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.now_playing_tracks_fragment")) {
                    showNowPlayingTracks();
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.now_playing_failure")) {
                        int iHeartRadioErrorResId = intent.getIntExtra("com.solrovia.playfi.iheartradio.error_code", 0);
                        IHeartRadioException iHeartRadioException = (IHeartRadioException) intent.getSerializableExtra("error_code_enum");
                        // The exception extra, when present, is reduced to its error enum. Any
                        // non-null enum makes showPlaybackError show the could-not-create-station
                        // message instead of the resource id.
                        IHeartRadioErrorCode iHeartRadioErrorCode = iHeartRadioException != null ? iHeartRadioException.getIHeartRadioErrorEnum() : null;
                        // Update the player ui to display correct fragment based on whether or not an error occurred or not
                        showPlaybackError(iHeartRadioErrorResId, iHeartRadioErrorCode);
                }
                else if (action.equals("com.solrovia.playfi.iheartradio.pop_now_playing_fragment")) {
                    // The id decides the outcome. A positive id gives a toast (unless finishing)
                    // and leaves the stack alone. Zero gives no toast and removes the now-playing
                    // screens. A negative id does neither.
                    int iHeartRadioErrorResId = intent.getIntExtra("com.solrovia.playfi.iheartradio.error_code", 0);

                    if (!isFinishing() && iHeartRadioErrorResId > 0) {
                        Toast.makeText(getApplicationContext(), iHeartRadioErrorResId,
                                Toast.LENGTH_SHORT).show();
                    }
                    if (iHeartRadioErrorResId == 0) {
                        refreshNowPlayingFragments();
                    }
                }
                else if (action.equals("com.solrovia.playfi.iheartradio.pop_now_playing")) {
                    // Only the live-radio now-playing screen is removed here, unlike
                    // pop_now_playing_fragment, which removes all five now-playing tags.
                    fragmentStack.removeByTag("NowPlayingLiveRadioFragment");
                    fragmentStack.attachToContainer(R.id.fragment_container, fragmentManager);
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.log_out")) {
                    logOut();
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.force_hide_master_volume_footer")) {
                    hideMasterVolumeFooter();
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.force_show_master_volume_footer")) {
                    showMasterVolumeFooter();
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.location_popup_dismissed")) {
                    // An empty stack means no screen sits behind the dismissed location popup, so
                    // the activity closes.
                    if (fragmentStack.getFragments().size() == 0) {
                        AppLog.log(logTag, " onLocationDisabled: transitionToMainMenu...");
                        finish();
                    }
                }
                else if(action.equals("com.solrovia.playfi.iheartradio.extra.navigate_to_main_menu")) {
                    // Toasts through the receiver's context, then calls returnToMainMenu before
                    // finishing, as the other exit paths do.
                    Toast.makeText(context, R.string.Location_Retrieval_Failed_Message, Toast.LENGTH_SHORT).show();
                    returnToMainMenu();
                    finish();
                }
            }
        };
        // Navigation actions use the local manager. The provider-change action is a system
        // broadcast, so it needs a context registration, which onDestroy undoes.
        localBroadcastManager.registerReceiver(actionReceiver, intentFilter);
        registerReceiver(locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        // startLogin proceeds only when all three of these permissions are granted.
        String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        permissionHelper = new RuntimePermissionsHelper(this, permissions, this, true, "com.solrovia.playfi.iheartradio.iHeartRadioActivity");
        // Only on a fresh start. After recreation the screens come from the retained stack, and no
        // permission request or routing is repeated here.
        if (savedInstanceState == null) {
            // When this returns true, the entry report and routing happen right away. Otherwise
            // onPermissionsGranted later repeats the report and broadcasts permissions_granted,
            // whose handler makes the same menu-or-login choice.
            if(permissionHelper.checkAndRequestPermissions(R.string.IHeartRadio_Runtime_Permission_Location_Requirement_Read_Phone_State_Requirement)) {
                deviceId = AppNavigator.getDeviceId(getApplicationContext());
                // onPermissionsGranted passes the same literal arguments.
                iHeartRadioManager.reportEntry(getApplicationContext(), deviceId, "AudioHub", "YW5kcm9pZHwzfGpzb258NC4w", "YOUR_IHEARTRADIO_HOST_ID");
                boolean launchedExternally = getIntent().getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false);
                PreferenceStore preferenceStore = PreferenceStore.getInstance(getApplicationContext());
                if (iHeartRadioManager.isLoggedIn() && preferenceStore.getString("init_finished", null) != null) {
                    // transition to main menu if logged in
                    showMainMenu();
                } else if (!launchedExternally) {
                    startLogin(new Bundle());
                }
            }
        }
    }

    /**
     * Runs when location turns on. It closes the enable-location dialog first. An empty stack is
     * the state left when startLogin found location disabled, because that branch only requests
     * the dialog and pushes nothing, so login starts over.
     */
    private void handleLocationEnabled() {
        dismissDialogFragment("SettingsDialogFragment:" + AlertType.LOCATION_SETTING_DIALOG.getCode());
        if (fragmentStack.getFragments().size() == 0) {
            startLogin(new Bundle());
        }
        else {
            // With screens already on the stack, only an existing login screen is nudged by
            // calling its onResume. Any other top screen is left alone.
            Fragment fragment = fragmentManager.findFragmentByTag("LoginFragment");
            if (fragment != null) {
                ((LoginFragment)fragment).onResume();
            }
        }
    }

    /**
     * Looks the dialog up by tag and casts it to SettingsDialogFragment. A tag that is not found
     * is ignored.
     */
    private void dismissDialogFragment(String tag) {
        SettingsDialogFragment fragment = (SettingsDialogFragment)fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    /**
     * Credentials come from preferences, not from the broadcast. Nothing happens unless the login
     * screen exists in the fragment manager and is added.
     */
    private void sendLoginCredentials() {
        LoginFragment loginFragment = (LoginFragment)fragmentManager.findFragmentByTag("LoginFragment");
        if (loginFragment != null && loginFragment.isAdded()) {
            PreferenceStore store = PreferenceStore.getInstance(getApplicationContext());
            loginFragment.login(store.getString("iheartradio_username", null), store.getString("iheartradio_password", null));
        }
    }

    /**
     * The error is dropped when no added login screen exists to receive it.
     */
    private void forwardRegistrationError(IHeartRadioErrorCode iHeartRadioErrorCode) {
        LoginFragment loginFragment = (LoginFragment)fragmentManager.findFragmentByTag("LoginFragment");
        if (loginFragment != null && loginFragment.isAdded()) {
            loginFragment.handleLoginError(iHeartRadioErrorCode);
        }
    }

    /**
     * Removes every now-playing tag plus the loading placeholder, then compares sizes to learn
     * whether any of them was actually on the stack. For example, a stack of three with live radio
     * on top shrinks to two, and the screen below is shown. A stack without such screens keeps its
     * size, and nothing else happens.
     */
    private void refreshNowPlayingFragments() {
        int size = fragmentStack.getFragments().size();
        fragmentStack.removeByTag("NowPlayingLoadingFragment");
        fragmentStack.removeByTag("NowPlayingCustomRadioFragment");
        fragmentStack.removeByTag("NowPlayingLiveRadioFragment");
        fragmentStack.removeByTag("NowPlayingCustomTalkFragment");
        fragmentStack.removeByTag("NowPlayingTracksFragment");
        // A player fragment was removed
        if (size != fragmentStack.getFragments().size()) {
            // Re-attaching changes the visible screen. Executing the pending transactions right
            // away ensures the refresh below reaches a fragment that is already attached.
            fragmentStack.attachToContainer(R.id.fragment_container, fragmentManager);
            // Manually execute all committed fragment transactions
            fragmentManager.executePendingTransactions();
            // Only tops that implement RefreshListener are asked to refresh from their cached
            // data.
            Fragment visibleFragment = fragmentStack.getTop();
            if (visibleFragment instanceof RefreshListener) {
                ((RefreshListener) visibleFragment).refreshIfCached();
            }
        }
    }

    /**
     * Every now-playing variant and the loading placeholder are removed before the new screen is
     * pushed, so switching type leaves no stale player screen underneath. The now-playing shortcut
     * is hidden because the player itself is on screen.
     */
    private void showNowPlayingCustomRadio() {
        fragmentStack.removeByTag("NowPlayingLoadingFragment");
        fragmentStack.removeByTag("NowPlayingCustomRadioFragment");
        fragmentStack.removeByTag("NowPlayingLiveRadioFragment");
        fragmentStack.removeByTag("NowPlayingCustomTalkFragment");
        fragmentStack.removeByTag("NowPlayingTracksFragment");
        replaceFragment(new CustomRadioNowPlayingFragment(), "NowPlayingCustomRadioFragment");
        hideNowPlayingButton();
    }

    /**
     * Same removals as showNowPlayingCustomRadio, ending with the custom-talk screen on top.
     */
    private void showNowPlayingCustomTalk() {
        fragmentStack.removeByTag("NowPlayingLoadingFragment");
        fragmentStack.removeByTag("NowPlayingCustomTalkFragment");
        fragmentStack.removeByTag("NowPlayingLiveRadioFragment");
        fragmentStack.removeByTag("NowPlayingCustomRadioFragment");
        fragmentStack.removeByTag("NowPlayingTracksFragment");
        replaceFragment(new NowPlayingCustomTalkFragment(), "NowPlayingCustomTalkFragment");
        hideNowPlayingButton();
    }

    /**
     * The new-request flag reaches the fragment in its arguments, under the same key the broadcast
     * used.
     */
    private void showNowPlayingLiveRadio(boolean isNewRequest) {
        fragmentStack.removeByTag("NowPlayingLoadingFragment");
        fragmentStack.removeByTag("NowPlayingLiveRadioFragment");
        fragmentStack.removeByTag("NowPlayingCustomRadioFragment");
        fragmentStack.removeByTag("NowPlayingCustomTalkFragment");
        fragmentStack.removeByTag("NowPlayingTracksFragment");
        NowPlayingLiveRadioFragment fragment = new NowPlayingLiveRadioFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.solrovia.playfi.iheartradio.extra.is_new_playback_request", isNewRequest);
        fragment.setArguments(bundle);
        replaceFragment(fragment, "NowPlayingLiveRadioFragment");
        hideNowPlayingButton();
    }

    /**
     * Same removals as the other now-playing methods, then pushes the playlist player under the
     * tracks tag.
     */
    private void showNowPlayingTracks() {
        fragmentStack.removeByTag("NowPlayingLoadingFragment");
        fragmentStack.removeByTag("NowPlayingLiveRadioFragment");
        fragmentStack.removeByTag("NowPlayingCustomRadioFragment");
        fragmentStack.removeByTag("NowPlayingCustomTalkFragment");
        fragmentStack.removeByTag("NowPlayingTracksFragment");
        replaceFragment(new NowPlayingPlaylistFragment(), "NowPlayingTracksFragment");
        hideNowPlayingButton();
    }

    /**
     * The helper needs the result in order to call onPermissionsGranted or one of the denial
     * callbacks.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Pushed without removing anything. The later now-playing methods and showPlaybackError remove
     * it by its tag.
     */
    private void showNowPlayingLoading() {
        replaceFragment(new LoadingActionBarFragment(), "NowPlayingLoadingFragment");
        hideNowPlayingButton();
    }

    /**
     * Drops the loading placeholder and redisplays the stack before choosing the toast. A non-null
     * error enum always gives the could-not-create-station text, whatever the id. Otherwise the
     * id's string is used unless the id is -1, in which case no toast appears.
     */
    public void showPlaybackError(int iHeartRadioErrorResId, IHeartRadioErrorCode iHeartRadioErrorCode) {
        fragmentStack.removeByTag("NowPlayingLoadingFragment");
        fragmentStack.attachToContainer(R.id.fragment_container, fragmentManager);

        String errorMsg = null;
        if (iHeartRadioErrorCode != null) {
            errorMsg = "" + getResources().getString(R.string.IHeartRadio_Could_not_Create_Station_Error);
        } else if (iHeartRadioErrorResId != -1) {
            errorMsg = getString(iHeartRadioErrorResId);
        }

        if(errorMsg != null) {
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The tag is the prefix plus the type code. dismissDialogFragment and onResumeFragments
     * rebuild that same format to find the dialog. The dialog is shown directly and is not pushed
     * onto fragmentStack, so onBackPressed never sees it.
     */
    private void showSettingsDialog(int type, String parentfragment) {
        SettingsDialogFragment sfragment = new SettingsDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("com.solrovia.playfi.iheartradio.settings.alert_dialog_type", type);
        if(parentfragment != null) {
            bundle.putString("com.solrovia.playfi.iheartradio.extra.parentFragment", parentfragment);
        }
        sfragment.setArguments(bundle);
        // Showing a second dialog of the same type adds another with an identical tag. The tag
        // lookups then find only one of them.
        sfragment.show(fragmentManager, "SettingsDialogFragment:" + type);
    }

    /**
     * Uses the same signing-in screen and LoadingProgressFragment tag as startLogin's location
     * wait, so one removal by tag clears either.
     */
    private void showLoginProgress() {
        showLoadingProgress();
    }

    /**
     * The error enum is passed on under the same key it arrived with.
     */
    private void showSkipLimitDialog(IHeartRadioErrorCode errorCode) {
        SkipLimitDialogFragment sfragment = new SkipLimitDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("error_code_enum", errorCode);
        sfragment.setArguments(bundle);
        sfragment.show(fragmentManager, "SkipLimitDialogFragment");
    }

    /**
     * The logout's network work runs off the main thread. LogoutTask opens the spinner before it
     * starts.
     */
    private void logOut() {
        LogoutTask task = new LogoutTask();
        task.execute();
    }

    /**
     * Storing null clears the maybe-later flag. The signing-in screen is then removed and the main
     * menu pushed.
     */
    private void onLoginSuccess() {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(getApplicationContext());
        preferenceStore.putString("iheartradio_is_maybe_later", null);
        fragmentStack.removeByTag("LoadingProgressFragment");
        showMainMenu();
    }

    /**
     * Only removes the signing-in screen and redisplays whatever is now on top of the stack.
     */
    public void showLoginFailure(IHeartRadioErrorCode iHeartRadioErrorCode) {
        fragmentStack.removeByTag("LoadingProgressFragment");
        fragmentStack.attachToContainer(R.id.fragment_container, fragmentManager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // resumed is set first, so these intents are handled instead of being queued again.
        // sendBroadcast only posts them, so they arrive after this method returns.
        for (Intent intent : pendingIntents) {
            localBroadcastManager.sendBroadcast(intent);
        }
        // Safe to clear right away, because each intent has already been handed to the broadcast
        // manager.
        pendingIntents.clear();
    }

    /**
     * Replaces the activity's intent so onResumeFragments reads the new extras, then reports the
     * active zone to the manager.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        iHeartRadioManager.reportZone(playFiManager.getActiveZone());
    }

    /**
     * Handles two one-shot flags in the current intent. Each flag is reset to false in the intent,
     * so a later resume does not repeat its work.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        Intent intent = getIntent();
        //check if new intent has error code for general error dialog
        if(intent.getBooleanExtra("IHeartRadioLaunchedGeneralErrorDialogExternally", false)) {
            // The flag was set by whoever launched this activity with a general error. The status
            // is cleared before the dialog is requested.
            IHeartRadioErrorCode errorCode = (IHeartRadioErrorCode) intent.getSerializableExtra("com.solrovia.playfi.sdk.pandora.error_enum");
            //reset boolean in intent
            intent.putExtra("IHeartRadioLaunchedGeneralErrorDialogExternally", false);
            IHeartRadioManager.getInstance().clearStatus();
            sendPlaybackErrorDialog(errorCode);
        }

        // An external launch closes every open settings dialog and then shows the player screen
        // that matches the active zone.
        if (intent.getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false)) {
            //reset boolean in intent
            intent.putExtra("com.solrovia.playfi.extra.launched_externally", false);
            // Checks every alert type, because each dialog's tag is built from its type's code.
            for (AlertType type : AlertType.values()) {
                if (fragmentManager.findFragmentByTag("SettingsDialogFragment:" + type.getCode()) != null) {
                    dismissDialogFragment("SettingsDialogFragment:" + type.getCode());
                }
            }
            resumeNowPlaying();
        }
    }

    /**
     * Goes through a broadcast rather than calling showSettingsDialog, so the request is queued
     * while not resumed. The intent carries only the PLAYBACK_ERROR type and no parent fragment.
     */
    private void sendPlaybackErrorDialog(IHeartRadioErrorCode errorCode) {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.iheartradio.settings_dialog_fragment");
        int type = AlertType.PLAYBACK_ERROR.getCode();
        intent.putExtra("com.solrovia.playfi.iheartradio.settings.alert_dialog_type", type);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Avoids pushing a duplicate player. For example, with live radio playing and
     * NowPlayingLiveRadioFragment on top, nothing changes. With live radio playing and
     * MyStationsFragment on top, showNowPlayingLiveRadio(false) runs. Media types other than the
     * four checked here show nothing.
     */
    private void resumeNowPlaying() {
        boolean shouldShowNowPlaying = true;
        String backStackTag;
        // An empty stack, or a top without a tag, always counts as needing the player screen.
        Fragment top = fragmentStack.getTop();
        if (top != null) {
            backStackTag = top.getArguments() != null ? top.getArguments().getString("BACKSTACK_TAG") : null;
            if (backStackTag != null) {
                if (PlaybackSourceHelper.getMediaType(playFiManager.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO &&
                        backStackTag.equals("NowPlayingCustomRadioFragment")) {
                    shouldShowNowPlaying = false;
                } else if (PlaybackSourceHelper.getMediaType(playFiManager.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK &&
                        backStackTag.equals("NowPlayingCustomTalkFragment")) {
                    shouldShowNowPlaying = false;
                } else if (PlaybackSourceHelper.getMediaType(playFiManager.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO &&
                        backStackTag.equals("NowPlayingLiveRadioFragment")) {
                    shouldShowNowPlaying = false;
                } else if (PlaybackSourceHelper.getMediaType(playFiManager.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_PLAYLIST &&
                        backStackTag.equals("NowPlayingTracksFragment")) {
                    shouldShowNowPlaying = false;
                }
            }
        }
        if (shouldShowNowPlaying) {
            if (PlaybackSourceHelper.getMediaType(playFiManager.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO) {
                showNowPlayingCustomRadio();
            } else if (PlaybackSourceHelper.getMediaType(playFiManager.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO) {
                showNowPlayingLiveRadio(false);
            } else if (PlaybackSourceHelper.getMediaType(playFiManager.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK) {
                showNowPlayingCustomTalk();
            } else if (PlaybackSourceHelper.getMediaType(playFiManager.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_PLAYLIST) {
                showNowPlayingTracks();
            }
        }
    }

    /**
     * Cleared here so broadcasts that arrive during the pause are queued.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes any spinner still open from logout before the activity's window goes away.
        dismissProgressDialog();
        localBroadcastManager.unregisterReceiver(actionReceiver);
        // Undoes the context registration of locationReceiver made in onCreate.
        unregisterReceiver(locationReceiver);
        if (retainFragment != null) {
            // The fragments and states are handed over before the local stack is cleared, so the
            // next instance can rebuild its navigation in onCreate.
            retainFragment.setFragmentStack(fragmentStack.getFragments());
            retainFragment.setFragmentStates(fragmentStack.getStates());
            // clear local ref to fragment stack so it can be garbage collected
            if (fragmentStack != null) {
                fragmentStack.clear();
                fragmentStack = null;
            }
        }
    }

    /**
     * The signing-in screen, tagged LoadingProgressFragment. Several handlers remove it by that
     * tag, and pressing back on it leaves the service.
     */
    private void showLoadingProgress() {
        replaceFragment(new SigningInFragment(), "LoadingProgressFragment");
    }

    /**
     * The browse screens below take no arguments. Each is pushed under its own class name as tag,
     * and that tag becomes its BACKSTACK_TAG.
     */
    private void showTalkRadio() {
        replaceFragment(new TalkRadioFragment(),"TalkRadioFragment");
    }

    private void showMusicAndEntertainment() {
        replaceFragment(new MusicAndEntertainmentFragment(),"MusicAndEntertainmentFragment" );
    }

    private void showBrowseByLocation() {
        replaceFragment(new BrowseByLocationFragment(), "BrowseByLocationFragment");
    }

    private void showStationsNearYou() {
        replaceFragment(new StationsNearYouFragment(), "StationsNearYouFragment");
    }

    private void showPodcasts() {
        PodcastsFragment fragment = new PodcastsFragment();
        replaceFragment(fragment, "PodcastsFragment");
    }

    /**
     * The category id and name go into the arguments under the same keys the broadcast used, so
     * the screen reads what the sender put in.
     */
    private void showPodcastContents(int id, String name) {
        Bundle bundle = new Bundle();
        bundle.putString("com.solrovia.playfi.iheartradio.extra.category_name", name);
        bundle.putInt("com.solrovia.playfi.iheartradio.extra.category_id", id);
        Fragment podcastContents = new PodcastContentsFragment();
        podcastContents.setArguments(bundle);
        replaceFragment(podcastContents, "PodcastsContentsFragment");
    }

    /**
     * All four podcast fields are copied into the arguments. A field missing from the broadcast is
     * stored as null, or -1 for the id.
     */
    private void showPodcastDetails(int id, String name, String imageUrl, String description) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.solrovia.playfi.iheartradio.extra.podcast_id", id);
        bundle.putString("com.solrovia.playfi.iheartradio.extra.podcast_name", name);
        bundle.putString("com.solrovia.playfi.iheartradio.extra.podcast_image_url", imageUrl);
        bundle.putString("com.solrovia.playfi.iheartradio.extra.podcast_description", description);
        Fragment podcastDetails = new PodcastDetailsFragment();
        podcastDetails.setArguments(bundle);
        replaceFragment(podcastDetails, "PodcastsDetailsFragment");
    }

    /**
     * The broadcast's whole extras bundle becomes the arguments. replaceFragment then adds
     * BACKSTACK_TAG to it.
     */
    private void showMyPlaylistDetails(Bundle bundle) {
        PlaylistDetailsFragment details = new PlaylistDetailsFragment();
        details.setArguments(bundle);
        replaceFragment(details, "MyPlaylistDetailsFragment");

    }

    private void showSettings() {
        replaceFragment(new SettingsFragment(), "SettingsFragment");
    }

    /**
     * Reuses the search screen class under the tag CreateStationFragment, making it a separate
     * stack entry from showSearch's SearchFragment.
     */
    private void showCreateStation() {
        SearchFragment2 fragment = new SearchFragment2();
        replaceFragment(fragment, "CreateStationFragment");
    }

    /**
     * Delegates to displayLiveRadio, which pushes LiveRadioFragment.
     */
    private void showLiveRadio() {
        displayLiveRadio();
    }

    private void showMyStations() {
        replaceFragment(new MyStationsFragment(), "MyStationsFragment");
    }

    private void showMyPlaylists() {
        replaceFragment(new MyPlaylistsFragment(), "MyPlaylistsFragment");
    }

    /**
     * Uses the coordinates stored by startLogin's location callback, or empty strings if none were
     * stored. The longitude key is spelled logitude, matching startLogin.
     */
    private void showForYou() {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(getApplicationContext());
        ForYouFragment fragment = new ForYouFragment();
        Bundle bundle = new Bundle();
        String latitude = preferenceStore.getString("iheartradio_latitude","");
        bundle.putString("com.solrovia.playfi.iheartradio.extra.latitude",latitude);
        String longitude = preferenceStore.getString("iheartradio_longitude", "");
        bundle.putString("com.solrovia.playfi.iheartradio.extra.logitude",longitude );
        fragment.setArguments(bundle);
        replaceFragment(fragment, "ForYouFragment");
    }

    private void showSearch() {
        replaceFragment(new SearchFragment2(),"SearchFragment");
    }

    /**
     * The search query bundle from the broadcast is used as the arguments as it is.
     */
    private void showMoreSearchResults(Bundle searchquery) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        fragment.setArguments(searchquery);
        replaceFragment(fragment, "MoreSearchResultsFragment");
    }

    private void displayLiveRadio() {
        replaceFragment(new LiveRadioFragment(), "LiveRadioFragment");
    }

    /**
     * The genre id and name travel under the same keys the broadcast used.
     */
    private void showGenreContents(int id, String name) {
        GenreContentsFragment genreFragment = new GenreContentsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("com.solrovia.playfi.iheartradio.extra.genre_id", id);
        bundle.putString("com.solrovia.playfi.iheartradio.extra.genre_name", name);
        genreFragment.setArguments(bundle);
        replaceFragment(genreFragment, "GenreContentsFragment");
    }

    /**
     * All three city values are strings and travel under the broadcast's own keys.
     */
    private void showCityContents(String cityId, String cityName, String stateName) {
        CityContentsFragment cityFragment = new CityContentsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.solrovia.playfi.iheartradio.extra.city_id", cityId);
        bundle.putString("com.solrovia.playfi.iheartradio.extra.city_name", cityName);
        bundle.putString("com.solrovia.playfi.iheartradio.extra.state_name", stateName);
        cityFragment.setArguments(bundle);
        replaceFragment(cityFragment, "CityContentsFragment");
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The queue is stored as one serializable value, next to the permission helper's state,
        // before the base class saves its own.
        outState.putSerializable("com.solrovia.playfi.iheartradio.pending_intent_key", pendingIntents);
        permissionHelper.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        ArrayList<Intent> intents = new ArrayList<>();
        Serializable serializable = savedInstanceState.getSerializable("com.solrovia.playfi.iheartradio.pending_intent_key");
        // Rebuilds the queue one element at a time and keeps only Intent objects, so a missing or
        // differently typed value gives an empty queue instead of a cast failure. This runs before
        // onResume, which replays the queue.
        if (serializable instanceof ArrayList) {
            for (int i = 0; i < ((List) serializable).size(); i ++) {
                Object object = ((List) serializable).get(i);
                if (object instanceof Intent) {
                    intents.add((Intent) object);
                }
            }
        }
        // Replaces, rather than adds to, any intents queued since creation.
        pendingIntents = intents;
        permissionHelper.restoreState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Central navigation push. The outgoing top's instance state is saved into the stack under its
     * backstack tag, and the new fragment's arguments get BACKSTACK_TAG. The container's contents
     * are replaced and the fragment is pushed. The commit is asynchronous, so callers that need
     * the result at once execute pending transactions themselves.
     */
    private void replaceFragment(Fragment fragment, String tag) {
        Fragment top = fragmentStack.getTop();
        // A paused searchable top has its search view in the action bar. Focus is cleared and the
        // custom view hidden so it does not stay over the next screen.
        if (top instanceof SearchableFragment && ((SearchableFragment)top).isPaused()) {
            View customView = getSupportActionBar().getCustomView();
            if (customView instanceof SearchView) {
                ((SearchView)customView).clearFocus();
            }
            getSupportActionBar().setDisplayShowCustomEnabled(false);
        }
        Fragment topFragment = top;
        if (topFragment != null) {
            String backstackTag = topFragment.getArguments() != null ? topFragment.getArguments().getString("BACKSTACK_TAG") : null;
            // A stack entry that is not added cannot have its state saved, so the fragment
            // manager's instance with the same tag is used instead. That lookup may return null,
            // and then no state is saved.
            if (!topFragment.isAdded()) {
                topFragment = fragmentManager.findFragmentByTag(backstackTag);
            }
            // make sure the login fragment isn't saved to the stack
            try {
                if (topFragment != null && !(topFragment instanceof LoginFragment)) {
                    // saveFragmentInstanceState throws IllegalStateException for a fragment this
                    // manager does not hold. The catch lets the navigation go ahead without the
                    // saved state.
                    Fragment.SavedState fs = fragmentManager.saveFragmentInstanceState(topFragment);
                    fragmentStack.addState(fs, backstackTag);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        // add backstack tag for later reference
        Bundle args = fragment.getArguments() == null ? new Bundle() : fragment.getArguments();
        // Existing arguments are kept and extended. onBackPressed, resumeNowPlaying and this
        // method later read this tag to identify a screen.
        args.putString("BACKSTACK_TAG", tag);
        fragment.setArguments(args);
        // The fragment manager tag equals the backstack tag, so lookups such as
        // findFragmentByTag("LoginFragment") find the current screen. The stack push happens
        // before the commit runs.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, fragment, tag);
        // add to stack
        fragmentStack.addFragment(fragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.commit();
    }

    /**
     * Login has two paths. A logout request shows login at once, with only the logout flag.
     * Otherwise nothing happens until all permissions are granted. With location off, the
     * location-settings dialog is requested and nothing is pushed. With location on, the
     * signing-in screen shows while a location is requested.
     */
    private void startLogin(final Bundle args) {
        boolean logout = args.getBoolean("com.solrovia.playfi.iheartradio.is_logout");
        // getBoolean defaults to false, so an empty bundle takes the normal path.
        if (logout) {
            // skip permissions check during logout operation
            LoginFragment loginFragment = new LoginFragment();
            // reset arguments, keeping the logout flag: the login screen skips its saved-login attempt on it
            Bundle logoutArgs = new Bundle();
            logoutArgs.putBoolean("com.solrovia.playfi.iheartradio.is_logout", true);
            loginFragment.setArguments(logoutArgs);
            replaceFragment(loginFragment, "LoginFragment");
        }
        else {
            if (permissionHelper.areAllPermissionsGranted()) {
                // Location off leads to the dialog branch below. Once the user turns location on,
                // handleLocationEnabled calls this method again with a fresh bundle.
                if (playFiManager.isLocationEnabled()) {
                    showLoadingProgress();
                    // The callback replaces the signing-in screen with the login screen, which
                    // carries the coordinates in its arguments.
                    AppNavigator.getInstance().requestLocation(getApplicationContext(), new AppNavigator.LocationCallback() {
                        @Override
                        public void onLocationReceived(Location location) {
                            fragmentStack.removeByTag("LoadingProgressFragment");
                            // A null location gives empty strings. These are still stored and
                            // overwrite any earlier coordinates that showForYou would read.
                            String latitude = location == null ? "" : String.valueOf(location.getLatitude());
                            String longitude = location == null ? ""
                                    : String.valueOf(location.getLongitude());
                            args.putString("com.solrovia.playfi.iheartradio.extra.latitude", latitude);
                            args.putString("com.solrovia.playfi.iheartradio.extra.logitude",
                                    longitude);
                            PreferenceStore preferenceStore = PreferenceStore
                                    .getInstance(getApplicationContext());
                            preferenceStore.putString("iheartradio_latitude",
                                    latitude);
                            preferenceStore.putString("iheartradio_longitude",
                                    longitude);
                            LoginFragment loginFragment = new LoginFragment();
                            loginFragment.setArguments(args);
                            replaceFragment(loginFragment, "LoginFragment");
                        }
                    });
                }
                else {
                    // location disabled
                    Intent intent = new Intent();
                    // The dialog is requested by broadcast, so it waits in the queue if the
                    // activity is not resumed. Its parent is given as ForYouFragment.
                    intent.setAction("com.solrovia.playfi.iheartradio.settings_dialog_fragment");
                    intent.putExtra("com.solrovia.playfi.iheartradio.settings.alert_dialog_type",
                        AlertType.LOCATION_SETTING_DIALOG.getCode());
                    intent.putExtra("com.solrovia.playfi.iheartradio.extra.parentFragment",
                        "ForYouFragment");
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * The signing-in screen is taken off the stack before the menu is pushed, so the menu's
     * outgoing top is not that placeholder.
     */
    private void showMainMenu() {
        fragmentStack.takeByTag("LoadingProgressFragment");
        replaceFragment(new MainMenuFragment(), "MainMenuFragment");
    }

    /**
     * Takes the top screen off by its tag, then decides what follows. On the signing-in, login or
     * main menu screens, back leaves the service. On My Stations or For You, pending selections on
     * the removed screen are cleared. Otherwise the new top is shown and refreshed.
     */
    @Override
    public void onBackPressed() {
        Fragment top = fragmentStack.getTop();
        String backstackTag;
        Fragment next;
        // -1 means no special handling. Actions 0 and 1 share the exit path.
        int action = -1;
        if (top != null) {
            backstackTag = top.getArguments() != null ? top.getArguments().getString("BACKSTACK_TAG") : null;
            // take the current fragment off the stack
            next = fragmentStack.takeByTag(backstackTag);
            // When nothing comes back from the stack, the base class's back handling runs instead.
            if (next != null) {
                // A searchable screen skips the tag switch. If it is paused, its action-bar view
                // is hidden, and the screen below is then shown as usual.
                if (next instanceof SearchableFragment) {
                    if (((SearchableFragment)next).isPaused()) {
                        getSupportActionBar().setDisplayShowCustomEnabled(false);
                    }
                }
                else {
                    switch (backstackTag) {
                        case "LoginFragment":
                            action = 1;
                            break;
                        case "MainMenuFragment":
                            action = 2;
                            break;
                        case "MyStationsFragment":
                            action = 3;
                            break;
                        case "LoadingProgressFragment":
                            action = 0;
                            break;
                        case "ForYouFragment":
                            action = 4;
                            break;
                    }
                    switch (action) {
                        case 0: // handle back pressed during loading progress fragment
                        case 1: // exit if login fragment is current
                            // The login screen may sit anywhere in the stack. Its registration and
                            // login tasks are cancelled before the whole stack is cleared.
                            if (fragmentStack.containsTag("LoginFragment")) {
                                LoginFragment loginFragment = (LoginFragment)fragmentStack.takeByTag("LoginFragment");
                                // cancel background login processes
                                loginFragment.cancelRegistrationTask();
                                loginFragment.cancelLoginTask();
                            }
                            // Clearing before returnToMainMenu and finish means nothing from this
                            // service stays on the stack.
                            fragmentStack.clear();
                            returnToMainMenu();
                            // exit service
                            finish();
                            return;
                        case 2: // handle back pressed during main menu fragment
                            // exit service
                            fragmentStack.clear();
                            returnToMainMenu();
                            finish();
                            return;
                        case 3: // handle back pressed during my stations fragment
                            // In this class, only showMyStations uses the MyStationsFragment tag,
                            // so the removed fragment has that type.
                            MyStationsFragment fragment = (MyStationsFragment)next;
                            // Set the pending indices list to empty
                            fragment.clearPendingIndices();
                            break;
                        case 4: // handle back pressed during for you fragment
                            // The ForYouFragment tag comes only from showForYou in this class, so
                            // the cast matches what was pushed.
                            ForYouFragment fragment14 = (ForYouFragment)next;
                            fragment14.clearPendingSimilarIds();
                            break;
                    }
                }
                // Display the fragment now on top of the stack
                fragmentStack.attachToContainer(R.id.fragment_container, fragmentManager);
                // Manually execute all committed fragment transactions
                fragmentManager.executePendingTransactions();
                // The pending transactions have run, so the top returned here is the attached
                // screen that may be refreshed.
                Fragment next1 = fragmentStack.getTop();
                if (next1 instanceof RefreshListener) {
                    ((RefreshListener)next1).refreshIfCached();
                }
                if (next1 != null) {
                    String backstackTag1 = next1.getArguments() != null ? next1.getArguments().getString("BACKSTACK_TAG") : null;
                    if (backstackTag1 != null) {
                        // The removed screen's tag is checked first. Leaving a live-radio,
                        // custom-radio or custom-talk player calls refreshState. Otherwise,
                        // landing on one of those players hides the now-playing shortcut. The
                        // tracks player is not in either list.
                        if (backstackTag.equals("NowPlayingCustomRadioFragment") || backstackTag.equals("NowPlayingCustomTalkFragment") ||
                                backstackTag.equals("NowPlayingLiveRadioFragment")) {
                            refreshState();
                        } else if (backstackTag1.equals("NowPlayingCustomRadioFragment") || backstackTag1.equals("NowPlayingCustomTalkFragment") ||
                                backstackTag1.equals("NowPlayingLiveRadioFragment")) {
                            hideNowPlayingButton();
                        }
                    }
                }
                else {
                    // With the stack now empty, the base class's back handling runs.
                    super.onBackPressed();
                }
            }
            else {
                super.onBackPressed();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    private void showProgressDialog() {
        // Any spinner already open is replaced, not stacked.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Showing a dialog on a finishing activity can fail, so no new spinner is created then.
        if(!isFinishing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.Please_Wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            // Consuming the search and back keys, together with setCancelable(false), keeps the
            // spinner up until the logout finishes.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
            progressDialog.show();
        }
    }

    /**
     * Safe to call more than once. A null field means no spinner is open.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Repeats the entry report from onCreate's fresh-start path. The routing then goes through
     * actionReceiver, so it is queued while the activity is not resumed.
     */
    @Override
    public void onPermissionsGranted() {
        AppLog.log(logTag, "Permission - onRuntimePermissionsGranted: ");
        deviceId = AppNavigator.getDeviceId(getApplicationContext());
        IHeartRadioManager2.getInstance().reportEntry(getApplicationContext(), deviceId, "AudioHub", "YW5kcm9pZHwzfGpzb258NC4w", "YOUR_IHEARTRADIO_HOST_ID");
        // The handler makes the same menu-or-login choice as onCreate.
        Intent intent = new Intent("com.solrovia.playfi.iheartradio.permissions_granted");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With permissions refused there is no usable screen, so the user sees a toast and leaves
     * through returnToMainMenu.
     */
    @Override
    public void onPermissionsDenied() {
        AppLog.log(logTag, "Permission - onRuntimePermissionsDenied");
        Toast.makeText(this, R.string.Runtime_Permission_Denied, Toast.LENGTH_SHORT).show();
        returnToMainMenu();
        finish();
    }

    /**
     * Declining the rationale ends the same way as a denial.
     */
    @Override
    public void onRationaleDeclined() {
        AppLog.log(logTag, "Permission - onRuntimePermissionsRationaleCanceled");
        Toast.makeText(this, R.string.Runtime_Permission_Denied, Toast.LENGTH_SHORT).show();
        returnToMainMenu();
        finish();
    }

    /**
     * The spinner opens on the UI thread, the network calls run in the background, and the result
     * comes back on the UI thread. On success, stored account data is cleared and login_fragment
     * is broadcast with is_logout. That handler closes the spinner and shows the login screen.
     */
    private class LogoutTask extends DefaultPriorityAsyncTask<Void, Integer, IHeartRadioErrorCode> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected IHeartRadioErrorCode doInBackground(Void... parms) {
            // All background work lives in performLogout. The task's varargs are forwarded unused.
            return performLogout(parms);
        }


        /**
         * Never throws. Any IHeartRadioException becomes the returned code, and otherwise the code
         * is SUCCESS. If fetchDeviceProfile throws, resetPlayer is skipped, because both calls sit
         * in the same try.
         */
        protected IHeartRadioErrorCode performLogout(Void... parms) {
            IHeartRadioErrorCode iHeartRadioErrorCode = IHeartRadioErrorCode.SUCCESS;
            try {
                DeviceProfile deviceProfile;
                PreferenceStore preferenceStore = PreferenceStore.getInstance(getApplicationContext());
                String deviceId = preferenceStore.getString("iheartradio_device_external_id", null);
                // The device profile is fetched only when an external device id is stored. Without
                // one, the player is still reset.
                if(deviceId != null) {
                    deviceProfile = iHeartRadioManager.fetchDeviceProfile("YOUR_IHEARTRADIO_HOST_ID",deviceId );
                    // The stored id is cleared only when the profile came back with no errors. A
                    // profile with errors keeps the id, and the result can still be SUCCESS.
                    if (deviceProfile != null && deviceProfile.getErrors() == null) {
                        preferenceStore.putString("iheartradio_device_external_id", null);
                    }
                }
                iHeartRadioManager.resetPlayer();
            }
            catch (IHeartRadioException e) {
                e.printStackTrace();
                iHeartRadioErrorCode = e.getIHeartRadioErrorEnum();
            }
            return iHeartRadioErrorCode;
        }

        protected void onLogoutResult(IHeartRadioErrorCode code) {
            // Only SUCCESS clears the stored username, password, oauth id, maybe-later flag and
            // market id.
            if (code == IHeartRadioErrorCode.SUCCESS) {
                PreferenceStore preferenceStore = PreferenceStore.getInstance(getApplicationContext());
                preferenceStore.remove("iheartradio_username");
                preferenceStore.remove("iheartradio_password");
                preferenceStore.remove("iheartradio_oauthuuid");
                preferenceStore.remove("iheartradio_is_maybe_later");
                preferenceStore.remove("com.solrovia.playfi.iheartradio.extra.marketId");
                // notify login fragment that logout completed successfully
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.iheartradio.login_fragment");
                // startLogin reads this flag and builds the login screen without the permission
                // and location steps.
                intent.putExtra("com.solrovia.playfi.iheartradio.is_logout", true);
                localBroadcastManager.sendBroadcast(intent);
            } else {
                // nothing else closes the progress dialog when logout fails
                dismissProgressDialog();
            }
        }

        @Override
        protected void onPostExecute(IHeartRadioErrorCode iHeartRadioErrorCode) {
            // Runs on the UI thread, so onLogoutResult may send broadcasts and dismiss the dialog
            // directly.
            onLogoutResult(iHeartRadioErrorCode);
        }
    }
}

/*
 * Hosts the vTuner radio and podcast browsing screens in one fragment container, driven mostly by
 * local broadcasts that other screens send. onCreate registers a receiver that maps each action to
 * a fragment push, a back-stack pop, an error toast or a dialog, then checks runtime permissions
 * before the language disclaimer and start screen. Broadcasts that arrive while the activity is
 * not resumed are queued, kept across instance state, and re-sent from onResume. Each screen is
 * pushed with its fragment tag equal to its back-stack entry name, so the navigation methods read
 * the top entry's name to decide what to pop, notify or relaunch.
 */
package com.solrovia.playfi.vtuner.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.vtuner.ErrorReporter;
import com.solrovia.playfi.sdk.vtuner.VtunerError;
import com.solrovia.playfi.sdk.vtuner.VtunerException;
import com.solrovia.playfi.sdk.vtuner.VtunerFacade;
import com.solrovia.playfi.vtuner.AutomatedTestingActivity;
import com.solrovia.playfi.vtuner.ui.nowplaying.NowPlayingLoadingFragment;
import com.solrovia.playfi.vtuner.ui.nowplaying.PodcastNowPlayingFragment;
import com.solrovia.playfi.vtuner.ui.nowplaying.RadioNowPlayingFragment;
import com.solrovia.playfi.vtuner.ui.search.FullSearchResultFragment;
import com.solrovia.playfi.vtuner.ui.search.SearchFragment2;
import com.solrovia.playfi.widget.RuntimePermissionsCallbacks;
import com.solrovia.playfi.widget.RuntimePermissionsHelper;
import com.solrovia.playfi.widget.SearchableFragment;
import com.polk.playfi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link PlayFiAppCompatActivityWithMasterVolume} responsible for presenting the Vtuner music service content
 */
public class VtunerActivity extends PlayFiAppCompatActivityWithMasterVolume {

    /**
     * Maps a player error to a string resource id to show. INVALID_URL maps to -1, the value that
     * showPlaybackError treats as "no message". Any constant not listed falls to the generic
     * server-unavailable text, and a null argument throws from the switch.
     */
    public static int getPlayerErrorMessageId(PlayerTypes.PlayerError playerError) {
        int errorId;

        switch (playerError) {
            case INVALID_URL:
                // invalid url type
                errorId = -1;
                break;
            case COULD_NOT_CONNECT_TO_STREAMING_SERVER:
                // streaming server issue
                errorId = R.string.File_Format_Error_Server_Issue;
                break;
            case UNSUPPORTED_FILE_FORMAT:
                errorId = R.string.File_Format_Error_Unsupported;
                break;
            case UNKNOWN_FILE_FORMAT:
                errorId = R.string.File_Format_Error_Unknown;
                break;
            case SAMPLE_RATE_NOT_SUPPORTED:
                // audio sample rate issue
                errorId = R.string.File_Format_Error_Sample_Rate;
                break;
            case BIT_DEPTH_NOT_SUPPORTED:
                // audio bit depth issue
                errorId = R.string.File_Format_Error_Bit_Depth;
                break;
            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                // audio channel issue
                errorId = R.string.File_Format_Error_Channels;
                break;
            case FILE_SIZE_TOO_SMALL:
            // Both a too-small file and a too-short duration fall through to the same "too short"
            // message.
            case AUDIO_DURATION_TOO_SHORT:
                // audio segment issue
                errorId = R.string.File_Format_Error_Too_Short;
                break;
            default:
                errorId = R.string.Server_Temporarily_Unavailable;
                break;
        }

        return errorId;
    }

    /**
     * Singleton facade for the vTuner service. It is initialized and released here, and asked for
     * login and connection state.
     */
    private VtunerFacade vTunerManager;
    /**
     * Application singleton, used here mainly for the active zone that PlaybackUtils inspects.
     */
    private ApplicationSingleton playerManager;

    //body fragment manager
    private FragmentManager fragmentManager;

    // common broadcast dialog module
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created and registered in onCreate and unregistered in onDestroy, so it only receives
     * broadcasts between those two calls.
     */
    private BroadcastReceiver navigationReceiver;

    // broadcasts received while paused
    private ArrayList<Intent> pendingIntents = new ArrayList<>();

    private RuntimePermissionsHelper permissionHelper;

    /**
     * Result of vTunerManager.initialize. When true, checkLanguageAndProceed skips the
     * unsupported-language disclaimer.
     */
    private boolean favoritesEnabled;
    /**
     * Starts false and is true only between onResume and onPause. Broadcasts arriving during
     * onCreate are therefore queued too, rather than handled before any fragment is resumed.
     */
    private boolean isResumed;

    @Override
    protected boolean isServiceRootActivated() {
        return true;
    }

    @Override
    protected String getServiceRootActivityKey() {
        // The key comes from the application singleton's mapping for the VTUNER service type, not
        // from this class name.
        return ApplicationSingleton.getInstance().getActivityClassName(ApplicationSingleton.ServiceType.VTUNER);
    }

    @Override
    protected ApplicationSingleton.ServiceType getCurrentService() {
        return ApplicationSingleton.ServiceType.VTUNER;
    }

    /**
     * Besides the base behaviour, asks the receiver to pop the now playing screens. The null check
     * covers a call made before onCreate has assigned the broadcast manager.
     */
    @Override
    protected void closeNowPlayingUIIfNeeded() {
        super.closeNowPlayingUIIfNeeded();

        if (null != localBroadcastManager) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.vtuner.pop_now_playing");
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // inflate the layout
        setContentView(R.layout.generic_activity);

        vTunerManager = VtunerFacade.getInstance();
        playerManager = ApplicationSingleton.getInstance();

        // initialize the vTunerManager
        favoritesEnabled = vTunerManager.initialize(getApplicationContext(), R.string.Favorites);

        // obtain the fragment manager
        fragmentManager = getSupportFragmentManager();

        //initialize manger for getting and sending broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        //setup broadcast registration for vTuner navigation requests and errors
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.vtuner.launch_common_list_fragment");
        filter.addAction("com.solrovia.playfi.vtuner.launch_search_fragment");
        filter.addAction("com.solrovia.playfi.vtuner.launch_now_playing_loading");
        filter.addAction("com.solrovia.playfi.vtuner.launch_now_playing_station");
        filter.addAction("com.solrovia.playfi.vtuner.launch_now_playing_podcast");
        filter.addAction("com.solrovia.playfi.vtuner.now_playing_failure");
        filter.addAction("com.solrovia.playfi.vtuner.launch_alert_dialog");
        filter.addAction("com.solrovia.playfi.vtuner.launch_full_search_results");
        filter.addAction("com.solrovia.playfi.vtuner.navigate_to_main_menu");
        filter.addAction("com.solrovia.playfi.vtuner.pop_now_playing");
        filter.addAction("com.solrovia.playfi.vtuner.favorite_task_fail");
        filter.addAction("com.solrovia.playfi.vtuner.permissions_granted");
        filter.addAction("com.solrovia.playfi.vtuner.pop_favorites");
        filter.addAction("com.solrovia.playfi.vtuner.connection_timed_out");
        // Handles every action listed in the filter above. Each case either pushes a screen
        // through replaceFragment, pops entries, or shows a toast or dialog.
        navigationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Fragment transactions and dialogs are not run while paused. The intent is stored
                // and re-sent by onResume, which delivers it back here with isResumed true.
                if (!isResumed) {
                    pendingIntents.add(intent);
                    return;
                }

                switch (intent.getAction()) {
                    case "com.solrovia.playfi.vtuner.launch_common_list_fragment":
                        //receive and process vTuner CommonListFragment launch request
                        launchCommonList(intent.getExtras());
                        break;
                    case "com.solrovia.playfi.vtuner.launch_search_fragment":
                        //receive and process vTuner SearchFragment launch request
                        launchSearch();
                        break;
                    case "com.solrovia.playfi.vtuner.launch_now_playing_loading":
                        //receive and launch NowPlayingLoadingFragment
                        launchNowPlayingLoading();
                        break;
                    case "com.solrovia.playfi.vtuner.launch_now_playing_station":
                        //display radio station data
                        launchNowPlaying(false);
                        break;
                    case "com.solrovia.playfi.vtuner.launch_now_playing_podcast":
                        //display podcast data
                        launchNowPlaying(true);
                        break;
                    case "com.solrovia.playfi.vtuner.now_playing_failure":
                        //handle errors
                        int errorId = intent.getIntExtra("error_code", 0);
                        VtunerException vtunerException = (VtunerException) intent.getSerializableExtra("error_code_enum");
                        // Any VtunerError present makes showPlaybackError use the generic server
                        // error text instead of errorId.
                        VtunerError error = vtunerException != null ? vtunerException.getError() : null;
                        showPlaybackError(errorId, error);
                        break;
                    case "com.solrovia.playfi.vtuner.launch_alert_dialog":
                        //receive and open AlertDialogFragment
                        showAlertDialog(intent.getExtras());
                        break;
                    case "com.solrovia.playfi.vtuner.launch_full_search_results":
                        //receive and process vTuner FullSearchResultsFragment launch request
                        launchFullSearchResults(intent.getExtras());
                        break;
                    case "com.solrovia.playfi.vtuner.navigate_to_main_menu":
                        //receive and process vTuner Main menu request
                        returnToMainMenu();
                        // Navigation to the main menu is requested first, and this activity is
                        // then closed.
                        finish();
                        break;
                    case "com.solrovia.playfi.vtuner.pop_now_playing":
                        //remove the now playing fragments
                        popNowPlayingFragments();
                        break;
                    case "com.solrovia.playfi.vtuner.permissions_granted":
                        // runtime permissions were granted
                        startSpeakerSearch();
                        break;
                    case "com.solrovia.playfi.vtuner.pop_favorites":
                        // close the favorites fragment
                        fragmentManager.popBackStackImmediate();
                        break;
                    case "com.solrovia.playfi.vtuner.connection_timed_out":
                        handleConnectionTimeout();
                        break;
                }
            }
        };
        localBroadcastManager.registerReceiver(navigationReceiver, filter);

        // handle runtime permission check
        RuntimePermissionsCallbacks callbacks = new RuntimePermissionsCallbacks() {
            // Goes through a broadcast instead of calling startSpeakerSearch directly, so a grant
            // that arrives while paused is queued and handled after onResume.
            @Override
            public void onPermissionsGranted() {
                AppLog.log("VTunerActivity", "Permission - onRuntimePermissionsGranted");
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.vtuner.permissions_granted");
                localBroadcastManager.sendBroadcast(intent);
            }

            @Override
            public void onPermissionsDenied() {
                AppLog.log("VTunerActivity", "Permission - onRuntimePermissionsDenied");
                Toast.makeText(VtunerActivity.this, R.string.Runtime_Permission_Denied, Toast.LENGTH_SHORT).show();
                // A denied permission ends the vTuner screen; finish is called before
                // returnToMainMenu here.
                finish(); // exiting

                returnToMainMenu();

            }

            @Override
            public void onRationaleDeclined() {
                AppLog.log("VTunerActivity", "Permission - onRuntimePermissionsRationaleCanceled");
                Toast.makeText(VtunerActivity.this, R.string.Runtime_Permission_Denied, Toast.LENGTH_SHORT).show();
                finish(); // exiting

                returnToMainMenu();

            }
        };
        // Requests GET_ACCOUNTS and READ_PHONE_STATE. The results arrive through
        // onRequestPermissionsResult and then the callbacks above.
        permissionHelper = new RuntimePermissionsHelper(this,
                new String[]{"android.permission.GET_ACCOUNTS", "android.permission.READ_PHONE_STATE"},
                callbacks,
                true, "com.solrovia.playfi.vtuner.VTunerActivity");

        // for vTuner, GET_ACCOUNTS and READ_PHONE_STATE are the needed runtime permissions.
        if (permissionHelper.checkAndRequestPermissions(R.string.VTuner_Runtime_Permission_Get_Accounts_Read_Phone_State_Requirement)) {
            // permissions have already been granted
            vTunerManager.release();

            // Only reached when checkAndRequestPermissions reports the permissions as already
            // granted; otherwise the callbacks drive startup. A fresh start shows the first
            // screen, while a recreation keeps the restored back stack and only recovers the
            // queued broadcasts.
            if (null == savedInstanceState) {
                // launch main menu
                checkLanguageAndProceed(favoritesEnabled);
            } else {
                // If the key is absent this sets null. onRestoreInstanceState, which runs after
                // onCreate whenever savedInstanceState is non-null, then replaces the list with a
                // filtered copy before onResume iterates it.
                pendingIntents = ((ArrayList<Intent>) savedInstanceState.getSerializable("com.solrovia.playfi.vtuner.pending_intent_key"));
            }
        }

    }


    /**
     * Reached through the permissions_granted broadcast. It repeats the already-granted path of
     * onCreate: release the facade, then continue to the language check.
     */
    private void startSpeakerSearch() {
        vTunerManager.release();
        checkLanguageAndProceed(favoritesEnabled);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets the helper compare the results with its request and fire one of the
        // callbacks.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Three outcomes. Favorites enabled, or the user earlier ticked the box, goes straight to the
     * start screen; otherwise a disclaimer is shown first. Leaving the box unticked shows the
     * disclaimer again on the next launch.
     */
    private void checkLanguageAndProceed(boolean favoritesEnabled) {
        // don't prompt about language support if we have favorites enabled
        if (favoritesEnabled) {
            launchStartScreen();
        } else if (!getSharedPreferences("com.polk.playfi.applicationpreferences", MODE_PRIVATE).getBoolean("userAlreadyAgreedToUnsupportedLanguage", false)) {
            //  language not supported (disclaimer)
            View dialogLayout = View.inflate(this, R.layout.vtuner_alert_dialog_checkbox_layout, null);
            // Declared final so the click listener below can read the checkbox state when OK is
            // pressed.
            final CheckBox checkBox = (CheckBox) dialogLayout.findViewById(R.id.checkBox);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.Language_Unsupported_Title));
            builder.setMessage(getString(R.string.Language_Unsupported_Message));

            builder.setView(dialogLayout);
            // Not cancelable, so OK is the only way forward and the start screen always follows
            // the disclaimer.
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (checkBox.isChecked()) {
                        SharedPreferences sharedPreferences = getSharedPreferences("com.polk.playfi.applicationpreferences", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("userAlreadyAgreedToUnsupportedLanguage", true);
                        // apply writes the flag asynchronously; the start screen launches without
                        // waiting for the write.
                        editor.apply();
                    }

                    launchStartScreen();
                }
            });
            AlertDialog std_alert = builder.create();
            std_alert.show();
        } else {
            launchStartScreen();
        }
    }

    /**
     * A logged-in account is offered a choice between automated testing and internet radio;
     * otherwise the main menu is shown directly.
     */
    private void launchStartScreen() {
        if (vTunerManager.isLoggedIn()) {
            // build an alert dialog that allows selecting between automated testing and internet radio
            CharSequence[] items = {"" + getString(R.string.Automated_Testing), "" + getString(R.string.Internet_Radio)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // Cancelling the chooser closes the activity, since no screen has been pushed yet on
            // this path.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });

            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Item indexes follow the array order: 0 is automated testing, and any other
                    // index is internet radio.
                    if (item == 0) {
                        // automated testing
                        Intent intent = new Intent(VtunerActivity.this, AutomatedTestingActivity.class);
                        // Starts the testing activity with CLEAR_TOP and FORWARD_RESULT, and this
                        // activity finishes right after.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        startActivity(intent);
                        finish();
                    } else {
                        // internet radio
                        showMainMenu();
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // Just show the main menu
            showMainMenu();
        }
    }

    /**
     * This and the other launch methods below are thin wrappers that the receiver calls. Each ends
     * in replaceFragment with a fixed tag.
     */
    private void launchCommonList(Bundle bundle) {
        //display a CommonListFragment
        showCommonListFragment(bundle);

    }

    private void launchSearch() {
        showSearchFragment();
    }

    /**
     * Pushes the loading screen only when more than one entry exists and the top is not already
     * loading. For example, [MainMenu, CommonList] gets a loading entry on top, while [MainMenu]
     * alone is left unchanged.
     */
    private void launchNowPlayingLoading() {
        if (fragmentManager.getBackStackEntryCount() > 1 && !fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName().equals("NowPlayingLoadingFragment")) {
            replaceFragment(new NowPlayingLoadingFragment(), "NowPlayingLoadingFragment");
            hideNowPlayingButton();
        }
    }

    /**
     * The tags "PodcastPlaybackFragment" and "RadioPlaybackFragment" are the names that the pop,
     * back and resume logic compare against.
     */
    private void launchNowPlaying(boolean isPodcast) {
        if (isPodcast) {
            //display podcast data
            replaceFragment(new PodcastNowPlayingFragment(), "PodcastPlaybackFragment");
        } else {
            //display radio station data
            replaceFragment(new RadioNowPlayingFragment(), "RadioPlaybackFragment");
        }
        hideNowPlayingButton();
    }

    /**
     * Pops the top screen only if it is a paused searchable fragment, and never when it is the
     * only entry. The search view in the action bar is cleared and hidden first.
     */
    private void handleConnectionTimeout() {
        if (fragmentManager.getBackStackEntryCount() > 1) {
            String fragmentName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentName);
            if (fragment instanceof SearchableFragment && ((SearchableFragment) fragment).isPaused()) {
                //remove search button
                if (null != getSupportActionBar()) {
                    View customView = getSupportActionBar().getCustomView();
                    if (customView instanceof SearchView) {
                        ((SearchView) customView).clearFocus();
                    }
                    getSupportActionBar().setDisplayShowCustomEnabled(false);
                }
                // popBackStack is asynchronous, so the entry is removed after this method returns.
                fragmentManager.popBackStack();
            }
        }
    }

    /**
     * Pops the loading screen if it is on top, refreshes state under certain playback conditions,
     * then toasts one message.
     */
    private void showPlaybackError(int errorId, VtunerError error) {
        String playbackErrors = null;
        // Pop off NowPlayingLoadingFragment if it is on top of the backstack
        String fragmentName = null;
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            // fragmentName keeps the name read before the pop, so a loading screen on top still
            // counts as non-null and non-playback in the check below.
            if (fragmentName.equals("NowPlayingLoadingFragment")) {
                fragmentManager.popBackStack();
            }
        }

        // && binds tighter than ||. The condition is (non-standard playback OR (vTuner source AND
        // radio or podcast service)) AND a top name was read AND that name is not a playback
        // screen. Example: vTuner radio playing with the loading screen on top gives a refresh.
        if ((PlaybackUtils.isPlayingNonStandard(playerManager.getActiveZone()) ||
                PlaybackUtils.isVTunerSource(playerManager.getActiveZone()) && (PlaybackUtils.getMusicService(playerManager.getActiveZone()) == PlayerTypes.MusicService.VTUNER_RADIO ||
                        PlaybackUtils.getMusicService(playerManager.getActiveZone()) == PlayerTypes.MusicService.VTUNER_PODCAST)) &&
                (null != fragmentName) &&
                (!fragmentName.equals("PodcastPlaybackFragment") &&
                        !fragmentName.equals("RadioPlaybackFragment"))) {
            refreshState();
        }

        // A VtunerError takes priority over errorId. If errorId is -1, playbackErrors stays null
        // and no toast is shown.
        if (error != null) {
            playbackErrors = "" + getResources().getString(R.string.Server_Error_Please_Try_Again_Later);
        } else if (errorId != -1) {
            // An id that is not a valid string resource throws here, and the catch leaves
            // playbackErrors null.
            try {
                playbackErrors = getString(errorId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // No toast is shown once the activity is finishing.
        if (playbackErrors != null && !isFinishing()) {
            Toast.makeText(this, playbackErrors, Toast.LENGTH_SHORT).show();
        }
    }

    private void launchFullSearchResults(Bundle bundle) {
        //display a FullSearchResultFragment
        showFullSearchResults(bundle);
    }

    /**
     * Arguments are attached only when the broadcast carried extras; otherwise the dialog fragment
     * gets none.
     */
    private void showAlertDialog(Bundle bundle) {
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        if (null != bundle) {
            alertDialogFragment.setArguments(bundle);
        }

        alertDialogFragment.show(getSupportFragmentManager(),
                "AlertDialogFragment");
    }

    private void showMainMenu() {
        MainMenuFragment fragment = new MainMenuFragment();
        replaceFragment(fragment, "MainMenuFragment");
    }

    /**
     * The fragment is a FavoritableListFragment, but it is tagged "CommonListFragment"; the tag is
     * what other code matches on.
     */
    private void showCommonListFragment(Bundle bundle) {
        FavoritableListFragment fragment = new FavoritableListFragment();
        fragment.setArguments(bundle);
        replaceFragment(fragment, "CommonListFragment");
    }

    private void showSearchFragment() {
        SearchFragment2 fragment = new SearchFragment2();
        replaceFragment(fragment, "SearchFragment");
    }

    private void showFullSearchResults(Bundle bundle) {
        FullSearchResultFragment fragment = new FullSearchResultFragment();
        fragment.setArguments(bundle);
        replaceFragment(fragment, "FullSearchResultFragment");
    }

    /**
     * Every screen is added with its tag equal to its back-stack name. That lets the other methods
     * call findFragmentByTag with an entry name. Before the replace, a paused searchable screen on
     * top has its custom search view unfocused and hidden.
     */
    @SuppressWarnings("ConstantConditions")
    private void replaceFragment(Fragment fragment, String tag) {
        if (fragmentManager.getBackStackEntryCount() > 0) {
            String fragmentName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            Fragment preFragment = fragmentManager.findFragmentByTag(fragmentName);
            if (preFragment instanceof SearchableFragment && ((SearchableFragment) preFragment).isPaused()) {

                //remove search button
                if (null != getSupportActionBar()) {
                    View customView = getSupportActionBar().getCustomView();
                    if (customView instanceof SearchView) {
                        ((SearchView) customView).clearFocus();
                    }

                    getSupportActionBar().setDisplayShowCustomEnabled(false);
                }
            }
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // commit is asynchronous, so the new entry is not visible to getBackStackEntryCount until
        // it executes. commit throws after onSaveInstanceState, and the receiver only reaches this
        // path while isResumed is true.
        transaction.commit();
    }

    /**
     * Pops at most one playback screen and then at most one loading screen, in that order.
     * Immediate pops let each check see the new top. Example: [MainMenu, CommonList, Loading,
     * Radio] pops Radio and then Loading, and CommonList is told that favorites changed.
     */
    private void popNowPlayingFragments() {
        if (fragmentManager.getBackStackEntryCount() > 0) {
            String fragmentName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            if (fragmentName.equals("RadioPlaybackFragment") || fragmentName.equals("PodcastPlaybackFragment")) {
                fragmentManager.popBackStackImmediate();
            }
        }

        if (fragmentManager.getBackStackEntryCount() > 0) {
            String fragmentName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            if (fragmentName.equals("NowPlayingLoadingFragment")) {
                fragmentManager.popBackStackImmediate();
            }
        }

        if (fragmentManager.getBackStackEntryCount() > 0) {
            String fragmentName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            Fragment previousFragment = fragmentManager.findFragmentByTag(fragmentName);
            // The screen revealed by the pops may show favorites that changed while now playing
            // was open, so it is asked to refresh.
            if (previousFragment instanceof FavoriteChangeListener) {
                ((FavoriteChangeListener) previousFragment).onFavoritesChanged();
            }
        }
    }

    @Override
    public void onDevicesRefreshed() {
        super.onDevicesRefreshed();

        // The update_next_button broadcast is only sent while the facade reports a connection.
        if (vTunerManager.isConnected()) {
            // refresh the next button state on any metadata fragment
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.vtuner.update_next_button");
            localBroadcastManager.sendBroadcast(intent);
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // save the new intent
        setIntent(intent);

        vTunerManager.setAccount(playerManager.getActiveZone());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The queued broadcasts are written before super so they persist with the rest of the
        // state. onCreate and onRestoreInstanceState read them back.
        outState.putSerializable("com.solrovia.playfi.vtuner.pending_intent_key", pendingIntents);

        super.onSaveInstanceState(outState);
    }

    /**
     * Copies only the Intent elements from the saved list. A missing key or a value that is not an
     * ArrayList yields an empty queue, and this replaces whatever onCreate set.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        // restore the broadcasts that were pending when the state was saved
        ArrayList<Intent> preservedPendingIntents = new ArrayList<Intent>();
        Serializable extra = savedInstanceState.getSerializable("com.solrovia.playfi.vtuner.pending_intent_key");

        if (extra instanceof ArrayList) {
            for (int i = 0; i < ((List) extra).size(); i++) {
                Object intentObj = ((List) extra).get(i);
                if (intentObj instanceof Intent) {
                    preservedPendingIntents.add((Intent) intentObj);
                }
            }
        }

        pendingIntents = preservedPendingIntents;

        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * With one entry or none, the default back action runs. Otherwise the top name decides.
     * LoadingProgressFragment only requests the main menu. MainMenuFragment also finishes. The
     * loading screen triggers a refresh and is left for the loop to pop. Any other screen is
     * popped once. The loop then pops every playback or loading entry now on top and notifies the
     * first remaining screen.
     */
    @Override
    public void onBackPressed() {
        if (fragmentManager.getBackStackEntryCount() > 1) {
            String fragmentName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentName);
            // Leaving a paused searchable screen hides the custom search view in the action bar.
            if (fragment instanceof SearchableFragment && ((SearchableFragment) fragment).isPaused()) {
                //remove search button
                if (null != getSupportActionBar()) {
                    getSupportActionBar().setDisplayShowCustomEnabled(false);
                }
            }
            switch (fragmentName) {
                case "LoadingProgressFragment":
                    returnToMainMenu();
                    return;
                case "MainMenuFragment":
                    // do standard action
                    returnToMainMenu();
                    finish();
                    return;
                case "NowPlayingLoadingFragment":
                    refreshState();
                    break;
                default:
                    fragmentManager.popBackStackImmediate();
            }
            // Example: [MainMenu, CommonList, Loading, Radio]. The switch pops Radio, the loop
            // pops Loading, then CommonList is notified and the method returns.
            while (true) {

                String backStackName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                switch (backStackName) {
                    case "RadioPlaybackFragment":
                    case "PodcastPlaybackFragment":
                    case "NowPlayingLoadingFragment":
                        // remove now playing or loading from the back stack
                        fragmentManager.popBackStackImmediate();
                        // Stops once the stack is empty, since there is no entry left to read or
                        // notify.
                        if (fragmentManager.getBackStackEntryCount() <= 0) {
                            return;
                        }
                        break;
                    default:
                        // exit the while loop
                        if (fragmentManager.getBackStackEntryCount() < 1) {
                            return;
                        }

                        fragmentName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                        Fragment previousFragment = fragmentManager.findFragmentByTag(fragmentName);
                        if (previousFragment instanceof FavoriteChangeListener) {
                            ((FavoriteChangeListener) previousFragment).onFavoritesChanged();
                        }
                        return;
                }
            }
        } else {
            // default action
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set after super, so broadcasts handled after this point are queued rather than acted on.
        isResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the replay, so the re-sent broadcasts pass the receiver's isResumed check.
        isResumed = true;

        // send all intents that came while we were paused
        for (Intent intent : pendingIntents) {
            // LocalBroadcastManager.sendBroadcast posts delivery to the main thread, so the
            // receiver runs later and the list is not changed while this loop iterates it.
            localBroadcastManager.sendBroadcast(intent);
        }
        // Cleared right after sending so the same broadcasts are not replayed on the next resume.
        pendingIntents.clear();
    }

    /**
     * Runs after fragments are resumed, so dialogs and transactions can be started here. Both
     * flags are reset in the stored intent after use, so a later resume does not repeat the
     * action.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        Intent intent = getIntent();

        boolean launchedExternally = intent.getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false);
        boolean vtunerLaunchedErrorDialogExternally = intent.getBooleanExtra("VtunerLaunchedErrorDialogExternally", false);

        if (vtunerLaunchedErrorDialogExternally) {
            VtunerError sdkError = (VtunerError) intent.getSerializableExtra("com.solrovia.playfi.sdk.vtuner.error_enum");
            intent.putExtra("VtunerLaunchedErrorDialogExternally", false);
            // The error reporter is cleared once its error has been taken from the intent for
            // display.
            ErrorReporter.getInstance().clear();

            // For a playback error, the now playing screens are popped before the dialog is shown.
            if (sdkError == VtunerError.PLAYFI_PLAYBACK_ERROR) {
                popNowPlayingFragments();
            }

            showErrorDialog(sdkError);
        }

        if (launchedExternally) {
            resumeNowPlayingIfNeeded();

            //set launchedExternally extra to false
            intent.putExtra("com.solrovia.playfi.extra.launched_externally", false);
        }
    }

    /**
     * Relaunches now playing when the stack is empty or its top is not a playback screen. The
     * screen is chosen by the active zone's service: radio, podcast, or none for any other
     * service.
     */
    private void resumeNowPlayingIfNeeded() {
        boolean needToLaunch = true;

        // get the name of the last fragment
        int numberOfBackStackEntries = fragmentManager.getBackStackEntryCount();
        if (numberOfBackStackEntries > 0) {
            String lastFragmentName = fragmentManager.getBackStackEntryAt(numberOfBackStackEntries - 1).getName();
            needToLaunch = !(lastFragmentName.equals("RadioPlaybackFragment") || lastFragmentName.equals("PodcastPlaybackFragment"));
        }

        if (needToLaunch) {
            if (PlaybackUtils.getMusicService(playerManager.getActiveZone()) == PlayerTypes.MusicService.VTUNER_RADIO) {
                launchNowPlaying(false);
            } else if (PlaybackUtils.getMusicService(playerManager.getActiveZone()) == PlayerTypes.MusicService.VTUNER_PODCAST) {
                launchNowPlaying(true);
            }
        }
    }

    /**
     * The tag is "ErrorDialog" plus the error's toString (an enum's name unless overridden, or
     * "null"). An error whose dialog is already present is not shown twice.
     */
    private void showErrorDialog(VtunerError sdkError) {
        boolean createDialog = (fragmentManager.findFragmentByTag("ErrorDialog" + sdkError) == null);

        if (createDialog) {
            ErrorDialogFragment dialog = new ErrorDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putSerializable("error_code_enum", sdkError);
            dialog.setArguments(arguments);
            // Not cancelable, so the dialog fragment's own buttons must dismiss it.
            dialog.setCancelable(false);
            dialog.show(fragmentManager, "ErrorDialog" + sdkError);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; without it the manager would keep delivering to a
        // destroyed activity.
        localBroadcastManager.unregisterReceiver(navigationReceiver);
    }
}

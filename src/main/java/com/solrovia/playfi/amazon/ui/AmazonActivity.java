package com.solrovia.playfi.amazon.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.solrovia.playfi.amazon.ui.nowplaying.AmazonLoadingFragment;
import com.solrovia.playfi.amazon.ui.nowplaying.AmazonNowPlayingFragment;
import com.solrovia.playfi.amazon.ui.nowplaying.AmazonRadioNowPlayingFragment;
import com.solrovia.playfi.amazon.ui.login.AmazonLoginFragment;
import com.solrovia.playfi.amazon.ui.login.AutoLoginFragment;
import com.solrovia.playfi.amazon.ui.login.LoadingFragment;
import com.solrovia.playfi.amazon.ui.login.RenewSubscriptionFragment;
import com.solrovia.playfi.amazon.ui.settings.AmazonSettingsFragment;
import com.solrovia.playfi.sdk.amazon.AmazonAccountState;
import com.solrovia.playfi.sdk.amazon.AmazonErrorCode;
import com.solrovia.playfi.sdk.amazon.AmazonException;
import com.solrovia.playfi.sdk.amazon.AmazonListener;
import com.solrovia.playfi.sdk.amazon.AmazonService;
import com.solrovia.playfi.sdk.amazon.ErrorOption;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.SearchableFragment;
import com.polk.playfi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AmazonActivity extends PlayFiAppCompatActivityWithMasterVolume {

    private FragmentManager             fragmentManager;

    private FragmentBackStack           fragmentStack;

    private RetainedListFragment		retainFragment;

    private AmazonService 				amazonManager;
    private ApplicationSingleton 		playFiManager;
    private AmazonListener 				amazonListener;
    private ProgressDialog 				progressDialog;

    private LocalBroadcastManager 		localBroadcaster;
    private BroadcastReceiver 			actionReceiver;
    private boolean                     isResumed;
    private ArrayList<Intent>           pendingIntents              = new ArrayList<>();

    // Task for logging out amazon account in background.
    private class LogoutTask extends DefaultPriorityAsyncTask<Void, Void, AmazonErrorCode>
    {

        @Override
        protected AmazonErrorCode doInBackground(Void... params)
        {
            AmazonErrorCode errorCode = AmazonErrorCode.SUCCESS;

            try
            {
                amazonManager.reset();
            }
            catch(Exception e)
            {
                errorCode = AmazonErrorCode.PLAYFI_AMAZON_RESPONSE_ERROR;
            }

            return errorCode;
        }


        // Before calling account logout.
        // Show progress dialog to the user.
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showLogoutProgressDialog();
        }


        // Broadcast the logout result: the login page on success, a failure intent otherwise.
        @Override
        protected void onPostExecute(AmazonErrorCode errorCode)
        {
            Intent intent = new Intent();

            if(errorCode == AmazonErrorCode.SUCCESS)
            {
                intent.setAction("com.solrovia.playfi.amazon.logout_successful_login_fragment");
            }
            else
            {
                intent.setAction("com.solrovia.playfi.amazon.logout_failed");
            }

            localBroadcaster.sendBroadcast(intent);
        }
    }


    public static int errorToStringResId(PlayerTypes.PlayerError error)
    {
        int toastMessageId = -1;

        switch (error) {
            case AUDIO_DURATION_TOO_SHORT:
            case FILE_SIZE_TOO_SMALL:
                toastMessageId = R.string.File_Format_Error_Too_Short;
                break;
            case BIT_DEPTH_NOT_SUPPORTED:
                toastMessageId = R.string.File_Format_Error_Bit_Depth;
                break;
            case COULD_NOT_CONNECT_TO_STREAMING_SERVER:
                toastMessageId = R.string.File_Format_Error_Server_Issue;
                break;
            case INVALID_METADATA:
                break;
            case INVALID_URL:
                toastMessageId = R.string.Amazon_Audio_URL_NULL;
                break;
            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                toastMessageId = R.string.File_Format_Error_Channels;
                break;
            case SAMPLE_RATE_NOT_SUPPORTED:
                toastMessageId = R.string.File_Format_Error_Sample_Rate;
                break;
            case UNKNOWN_FILE_FORMAT:
                toastMessageId = R.string.File_Format_Error_Unknown;
                break;
            case UNSUPPORTED_FILE_FORMAT:
                toastMessageId = R.string.File_Format_Error_Unsupported;
                break;
            default:
                toastMessageId = R.string.Server_Temporarily_Unavailable;
                break;
        }

        return toastMessageId;
    }


    @Override
    protected boolean isServiceRootActivated() {
        return true;
    }

    @Override
    protected String getServiceRootActivityKey() {
        return ApplicationSingleton.getInstance().getActivityClassName(ApplicationSingleton.ServiceType.AMAZON);
    }

    @Override
    protected ApplicationSingleton.ServiceType getCurrentService() {
        return ApplicationSingleton.ServiceType.AMAZON;
    }

    @Override
    protected void closeNowPlayingUIIfNeeded() {
        super.closeNowPlayingUIIfNeeded();
        if(localBroadcaster!=null) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.amazon.pop_now_playing_fragment");
            localBroadcaster.sendBroadcast(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        setContentView(R.layout.generic_activity);

        amazonManager = AmazonService.getInstance();
        playFiManager = ApplicationSingleton.getInstance();

        // Initialize PlayFi Amazon Android Lib.
        try
        {
            amazonManager.init(this.getApplicationContext());
            InteractionTimer.start();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException("Failed to initialize Amazon Music SDK");
        }

        // Set app bar icon and text to indicate Amazon is being accessed.
        TypedValue themeColorValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.ab_main_icon, themeColorValue, true);
        int themeColor = themeColorValue.resourceId;
        ActionBar appBar = getSupportActionBar();
        if(appBar != null) {
            appBar.setIcon(themeColor);
            appBar.setTitle(getResources().getString(R.string.Amazon_Music));
        }

        onPermissionsGranted();

		if (savedState == null)
		{

			SpeakerEnums.ZoneLayout lay = playFiManager.getActiveZone();
            Device primary = PlayFiController.getInstance().getPrimaryDevice(lay);
            String manufacturerId = primary.getName();

            for (Device d : PlayFiController.getInstance().getDevices(
                    lay, true)) {
                if (!d.getName().equalsIgnoreCase(primary.getName()) && PlayFiController.getInstance().canGroupDevice(d, lay)) {
                    manufacturerId += "-" + d.getName();
                }
            }

            try {

                amazonManager.authenticate(manufacturerId);

            } catch (AmazonException e) {
                e.printStackTrace();
            }


            boolean isLaunchedExternally = getIntent().getBooleanExtra("com.solrovia.playfi.extra.launched_externally",false);
			if (amazonManager.isReady())
			{
				showBrowseFragment("", "", "", "", null, null, null, BrowseTypes.BrowseType.NODE, "");

			}
			else if (!isLaunchedExternally)
			{
				showAutoLoginFragment();
			}

		}
		else
		{
			if (savedState.getBoolean("com.solrovia.playfi.amazon.logout_progress_dialog"))
			{
				showLogoutProgressDialog();
			}
		}

		// Register all intents that we can receive from other areas of the Amazon code.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.solrovia.playfi.amazon.login_fail");
		intentFilter.addAction("com.solrovia.playfi.amazon.login_progress");
		intentFilter.addAction("com.solrovia.playfi.amazon.login_success");
		intentFilter.addAction("com.solrovia.playfi.amazon.auto_login_success");
		intentFilter.addAction("com.solrovia.playfi.amazon.auto_login_fail");
		intentFilter.addAction("com.solrovia.playfi.amazon.server_unavailable");
		intentFilter.addAction("com.solrovia.playfi.amazon.track_url_expired");
		intentFilter.addAction("com.solrovia.playfi.amazon.change_login");
        intentFilter.addAction("com.solrovia.playfi.amazon.log_out");
		intentFilter.addAction("com.solrovia.playfi.amazon.artist_contents_fragment");
		intentFilter.addAction("com.solrovia.playfi.amazon.item.browse_node");
        intentFilter.addAction("com.solrovia.playfi.amazon.track.browse_node");
        intentFilter.addAction("com.solrovia.playfi.amazon.now_playing_loading_fragment");
        intentFilter.addAction("com.solrovia.playfi.amazon.now_playing_fragment");
        intentFilter.addAction("com.solrovia.playfi.amazon.radio_now_playing_fragment");
        intentFilter.addAction("com.solrovia.playfi.amazon.login_fragment");
        intentFilter.addAction("com.solrovia.playfi.amazon.logout_successful_login_fragment");
        intentFilter.addAction("com.solrovia.playfi.amazon.user_entered_endpoint");
        intentFilter.addAction("com.solrovia.playfi.amazon.settings_fragment");
        intentFilter.addAction("com.solrovia.playfi.amazon.extra.skip_this_fragment");
        intentFilter.addAction("com.solrovia.playfi.amazon.goto_main_menu_intent_action");
		intentFilter.addAction("com.solrovia.playfi.amazon.error_dialog_fragment_intent_action");
		intentFilter.addAction("com.solrovia.playfi.amazon.browse_fragment");
		intentFilter.addAction("com.solrovia.playfi.amazon.now_playing_failure");
		intentFilter.addAction("com.solrovia.playfi.amazon.pop_now_playing_fragment");
		intentFilter.addAction("com.solrovia.playfi.amazon.pop_now_playing_radio_fragment");
		intentFilter.addAction("com.solrovia.playfi.amazon.now_playing_radio_track_rating_failed");
		intentFilter.addAction("com.solrovia.playfi.amazon.playback_error_reporting_dialog_intent_action");
        intentFilter.addAction("com.solrovia.playfi.amazon.logout_failed");
        intentFilter.addAction("com.solrovia.playfi.amazon.baseurl_changed_intent_action");

        // Listen for any and all intents from all other activities and fragments of Amazon.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
		actionReceiver = new BroadcastReceiver()
		{
			// Based on the intent that we receive show the appropriate UI.
			@Override
			public void onReceive(Context context, Intent intent)
			{
                if (!isResumed)
                {
                    pendingIntents.add(intent);
                }
                else
                {
                    String action = intent.getAction();

                    if (action.equals("com.solrovia.playfi.amazon.login_fail"))
                        showLoginFailure();
                    else if (action.equals("com.solrovia.playfi.amazon.login_progress"))
                        showLoginProgress();
                    else if (action.equals("com.solrovia.playfi.amazon.login_success"))
                    {
                        AmazonService.getInstance().setMuted(false);
                        String username = intent.getStringExtra("com.solrovia.playfi.amazon.extra.username");
                        String password = intent.getStringExtra("com.solrovia.playfi.amazon.extra.password");
                        loginWithCredentials(username, password);
                    }
                    else if (action.equals("com.solrovia.playfi.amazon.auto_login_success"))
                    {
                        AmazonService.getInstance().setMuted(false);
                        onAutoLoginSuccess();
                    }


                    if (action.equals("com.solrovia.playfi.amazon.auto_login_fail"))
                    {
                        AmazonErrorCode errorCode = (AmazonErrorCode) intent.getSerializableExtra("error_code_enum");
                        handleAutoLoginError(errorCode);
                    }
		    
                    if (action.equals("com.solrovia.playfi.amazon.server_unavailable"))
                        onServerUnavailable();
                    if (action.equals("com.solrovia.playfi.amazon.track_url_expired"))
                        onTrackUrlExpired();
                    else if (action.equals("com.solrovia.playfi.amazon.log_out"))
                        logoutAccount();
                    else if (action.equals("com.solrovia.playfi.amazon.baseurl_changed_intent_action"))
                        onBaseUrlChanged();
                    else if (action.equals("com.solrovia.playfi.amazon.item.browse_node"))
                    {
						String nodePath = intent.getStringExtra("com.solrovia.playfi.amazon.extra.browse_node_path");
						String containerId = intent.getStringExtra("com.solrovia.playfi.amazon.extra.container_id");
						String descItemTitle = intent.getStringExtra("com.solrovia.playfi.amazon.extra.desc_item_title");
						String stationName = intent.getStringExtra("com.solrovia.playfi.amazon.extra.station_name");
						String stationId = intent.getStringExtra("com.solrovia.playfi.amazon.extra.station_id");
						String albumImageUrl = intent.getStringExtra("com.solrovia.playfi.amazon.extra.album_image_url");
						String actionBarTitle = intent.getStringExtra("com.solrovia.playfi.amazon.action_bar_title");
						String artistName = intent.getStringExtra("com.solrovia.playfi.amazon.extra.artist_name");

						BrowseTypes.BrowseType browseType = (BrowseTypes.BrowseType) intent.getSerializableExtra("com.solrovia.playfi.amazon.extra.browse_type");
						openBrowseNode(nodePath,descItemTitle, stationName, stationId, albumImageUrl, actionBarTitle, artistName, browseType, containerId);
					}
                    else if (action.equals("com.solrovia.playfi.amazon.now_playing_loading_fragment"))
						showNowPlayingLoading();
					else if (action.equals("com.solrovia.playfi.amazon.now_playing_fragment"))
						showNowPlaying();
                    else if (action.equals("com.solrovia.playfi.amazon.radio_now_playing_fragment"))
					{
						boolean skipThisFragment = (intent.getExtras() != null && intent.getExtras().getBoolean("com.solrovia.playfi.amazon.extra.skip_this_fragment"));
						showRadioNowPlaying(skipThisFragment);
					}
					else if (action.equals("com.solrovia.playfi.amazon.login_fragment"))
						showLoginFragment();
					else if (action.equals("com.solrovia.playfi.amazon.logout_successful_login_fragment"))
						showLogoutLoginFragment();
					else if (action.equals("com.solrovia.playfi.amazon.user_entered_endpoint"))
                        startSpeakerSearch();
                    else if (action.equals("com.solrovia.playfi.amazon.settings_fragment"))
						showSettings();
					else if (action.equalsIgnoreCase("com.solrovia.playfi.amazon.browse_fragment"))
					{
						AmazonErrorCode errorCode = (AmazonErrorCode) intent.getSerializableExtra("error_code_enum");
						int error = -1;

						if (errorCode == AmazonErrorCode.AMAZON_REQ_ERROR_BAD_REQ)
							error = R.string.Amazon_Bad_Request;
						else if (errorCode == AmazonErrorCode.AMAZON_REQ_METHOD_NOT_ALLOWED)
							error = R.string.Amazon_Method_Not_Allowed;
						else if (errorCode == AmazonErrorCode.AMAZON_REQ_ERROR_SERVER_ERR)
							error = R.string.Amazon_Server_Error;
						else if (errorCode == AmazonErrorCode.PLAYFI_AMAZON_INVALID_REQUEST)
							error = R.string.Amazon_Invalid_Request;
						else if (errorCode == AmazonErrorCode.AMAZON_REQ_ERROR_UN_AUTH || errorCode == AmazonErrorCode.AMAZON_REQ_ERROR_FORBIDDEN)
						{
							error = R.string.Amazon_Unauthorized;
							AmazonActivity.this.logoutAccount();
						}

						if (error != -1 && !AmazonActivity.this.isFinishing())
						{
							Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
						}

						Fragment fragment = AmazonActivity.this.fragmentStack.getTopFragment();

						String fragmentTag = null;
						if(fragment != null) {
							if( fragment.getArguments() != null ) {
								fragmentTag = fragment.getArguments().getString("BACKSTACK_TAG");
							}

						}
						AmazonActivity.this.fragmentStack.takeFragment(fragmentTag);
						AmazonActivity.this.fragmentStack.showTopFragment(R.id.fragment_container,fragmentManager);
					}
                    else if (action.equals("com.solrovia.playfi.amazon.goto_main_menu_intent_action"))
						exitToMainMenu();
					else if (action.equals("com.solrovia.playfi.amazon.error_dialog_fragment_intent_action"))
					{
						AmazonErrorCode errorCode = (AmazonErrorCode) intent.getSerializableExtra("error_code_enum");
						boolean logout = (amazonManager.getLoginState() == AmazonAccountState.AmazonEndpointType.USER_ENTERED_ENDPOINT);

						com.solrovia.playfi.sdk.amazon.Error err = new com.solrovia.playfi.sdk.amazon.Error();
						ErrorOption opt = new ErrorOption();
						opt.setLabel(AmazonActivity.this.getString(R.string.OK));
						err.setOptions(new ErrorOption[] { opt });
						err.setErrorString(AmazonActivity.this.getString(R.string.Amazon_Network_Connection_Failure));
						err.setBrief(AmazonActivity.this.getString(R.string.Amazon_Error));
						err.setErrorCode(errorCode.ordinal());
						showErrorDialog(err, logout);
					}
                    else if (action.equals("com.solrovia.playfi.amazon.now_playing_failure"))
					{
						if (intent.getExtras() != null && intent.getExtras().containsKey("com.solrovia.playfi.amazon.extra.skip_this_fragment") && intent.getBooleanExtra("com.solrovia.playfi.amazon.extra.skip_this_fragment", false))
						{
							Fragment fragment = AmazonActivity.this.fragmentStack.getTopFragment();

							String fragmentTag = null;
							if( fragment != null ) {
								if( fragment.getArguments() != null ) {
									fragmentTag = fragment.getArguments().getString("BACKSTACK_TAG");
								}
							}
							AmazonActivity.this.fragmentStack.takeFragment(fragmentTag);
						}

						int errorId = intent.getIntExtra("error_code", -1);
						AmazonException ae = (AmazonException) intent.getSerializableExtra("error_code_enum");
						AmazonErrorCode errorCode = null;
						if(ae != null) errorCode = ae.getErrorEnum();

						showPlaybackError(errorId, errorCode);

						// On a track expired error, attach an error so that it is shown as a dialog below.
						if (errorCode == AmazonErrorCode.PLAYFI_AMAZON_TRACK_EXPIRED)
						{
							com.solrovia.playfi.sdk.amazon.Error err = new com.solrovia.playfi.sdk.amazon.Error();
							ErrorOption opt = new ErrorOption();
							opt.setLabel(AmazonActivity.this.getString(R.string.OK));
							err.setOptions(new ErrorOption[] { opt });
							err.setErrorString(AmazonActivity.this.getString(R.string.Amazon_Track_Has_Expired));
							err.setBrief(AmazonActivity.this.getString(R.string.Amazon_Error));
							err.setErrorCode(errorCode.ordinal());
							intent.putExtra("com.solrovia.playfi.amazon.playback_error_reporting_dialog", err);
						}

						boolean shouldLogOut = intent.getBooleanExtra("com.solrovia.playfi.amazon.extra.should_log_out",false);

						if (intent.getExtras() != null && intent.getExtras().containsKey("com.solrovia.playfi.amazon.playback_error_reporting_dialog"))
						{
							com.solrovia.playfi.sdk.amazon.Error error = (com.solrovia.playfi.sdk.amazon.Error) intent.getExtras().get("com.solrovia.playfi.amazon.playback_error_reporting_dialog");
							// Show the error dialog fragment.
							showErrorDialog(error, shouldLogOut);
						}
					}
                    else if (action.equals("com.solrovia.playfi.amazon.pop_now_playing_fragment"))
					{
						int errorMessage = intent.getIntExtra("error_code", 0);
						if (!AmazonActivity.this.isFinishing() && errorMessage > 0) {

							Toast.makeText(getApplicationContext(), errorMessage,Toast.LENGTH_SHORT).show();
						}
						popNowPlayingFragments();
					}
                    else if (action.equals("com.solrovia.playfi.amazon.pop_now_playing_radio_fragment"))
					{
						int errorMessage = intent.getIntExtra("error_code", 0);
						if (!AmazonActivity.this.isFinishing() && errorMessage > 0)
							Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
						popNowPlayingFragments();
					}
                    else if (action.equals("com.solrovia.playfi.amazon.now_playing_radio_track_rating_failed"))
					{
						if (!AmazonActivity.this.isFinishing())
							Toast.makeText(getApplicationContext(), intent.getStringExtra("com.solrovia.playfi.amazon.extra.station_name") + " " + intent.getStringExtra("com.solrovia.playfi.amazon.extra.track_name") + " " + getResources().getString(R.string.Amazon_Rating_Failed), Toast.LENGTH_SHORT).show();
					}
                    else if (action.equals("com.solrovia.playfi.amazon.playback_error_reporting_dialog_intent_action"))
					{
						if (!AmazonActivity.this.isFinishing() && intent.getExtras() != null && intent.getExtras().containsKey("com.solrovia.playfi.amazon.playback_error_reporting_dialog"))
						{
							com.solrovia.playfi.sdk.amazon.Error error = (com.solrovia.playfi.sdk.amazon.Error) intent.getExtras().get("com.solrovia.playfi.amazon.playback_error_reporting_dialog");
							showErrorDialog(error, false);
						}
					}
                    else if (action.equals("com.solrovia.playfi.amazon.logout_failed"))
						dismissLogoutProgressDialog();
                }
			}

		};

        //Registering Local Receiver
		localBroadcaster.registerReceiver(actionReceiver, intentFilter);

        // Listener that drops the now playing screens and shows the login screen; set in onResumeFragments.
		amazonListener =  new AmazonListener() {
			@Override
			public void onSessionExpired() {
				if(AmazonActivity.this.fragmentStack.hasFragmentWithTag("NowPlayingRadioFragment")){
					AmazonActivity.this.fragmentStack.removeFragmentsByTag("NowPlayingRadioFragment");

				} else if(AmazonActivity.this.fragmentStack.hasFragmentWithTag("NowPlayingFragment")){
					AmazonActivity.this.fragmentStack.removeFragmentsByTag("NowPlayingFragment");
				}

				showLoginFragment();
			}
		};
	}


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        amazonManager.setListener(playFiManager.getActiveZone());

    }

    private void onPermissionsGranted() {
        // Initialize fragment manager and load or retrieve the retained fragment instance and stack state.
        fragmentManager = getSupportFragmentManager();
        fragmentStack = new FragmentBackStack();
        retainFragment = (RetainedListFragment)fragmentManager.findFragmentByTag("RetainFragment");
        if(retainFragment == null) {
            retainFragment = new RetainedListFragment();
            fragmentManager.beginTransaction().add(retainFragment, "RetainFragment").commit();
        }
        else {
            ArrayList prevFragments = retainFragment.getItems();
            ArrayList backEntries = retainFragment.getSecondaryItems();
            fragmentStack.setEntries(backEntries);
            fragmentStack.setFragments(prevFragments);
        }
    }

    /**
     * Adds the provided fragment to the back stack and shows the provided fragment.
     *
     * @param fragment The fragment to be shown.
     *
     * @param tag The tag to be associated with the fragment.
     */
    private void showFragment(Fragment fragment, String tag)
    {

        // If the top fragment is a paused search fragment, clean up the search view in the action bar.
        Fragment existingFragment = fragmentStack.getTopFragment();
        if (existingFragment instanceof SearchableFragment && ((SearchableFragment)existingFragment).isPaused())
        {
            ActionBar appBar = getSupportActionBar();
            if(appBar != null) {
                View actionBarView = appBar.getCustomView();
                if(actionBarView instanceof SearchView) {
                    actionBarView.clearFocus();
                }
                appBar.setDisplayShowCustomEnabled(false);
            }

        }

        // If there is a fragment at the top save its state.
        if( existingFragment != null ){
            String tagFragment = null;
            if(existingFragment.getArguments()!= null) {
                tagFragment = existingFragment.getArguments().getString("BACKSTACK_TAG");
            }

            if (!existingFragment.isAdded()) {
                existingFragment = fragmentManager.findFragmentByTag(tagFragment);
            }

            if (existingFragment != null) {
                try {
                    Fragment.SavedState state =fragmentManager.saveFragmentInstanceState(existingFragment);
                    fragmentStack.addSavedState(state, tagFragment);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }

        // Set the tag to the fragment argument bundle.
        Bundle fragmentArgs = fragment.getArguments();
        if (fragmentArgs == null)
            fragmentArgs = new Bundle();

        fragmentArgs.putString("BACKSTACK_TAG", tag);
        fragment.setArguments(fragmentArgs);

        // Create a new transaction.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Replace the existing fragment with the newly created fragment with the appropriate tag.
        transaction.replace(R.id.fragment_container, fragment, tag);

        // Add the fragment to the stack.
        fragmentStack.addFragment(fragment);

        // Set transition to none and commit the transaction.
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    // Refreshes the state when Amazon is playing and the top fragment is not a now playing screen.
    private void onPermissionsDenied(){
        Fragment topFragment = fragmentStack.getTopFragment();

        String tag = null;
        if(topFragment != null) {
            if(topFragment.getArguments() != null) {
                tag = topFragment.getArguments().getString("BACKSTACK_TAG");
            }
            else {
                tag = "";
            }

        }
        if( (PlaybackSourceHelper.isAmazonTrackPlaying(playFiManager.getActiveZone())||PlaybackSourceHelper.isAmazonRadioPlaying(playFiManager.getActiveZone())) &&
                tag != null && !tag.equals("NowPlayingRadioFragment") &&
                !tag.equals("NowPlayingFragment") ){

            this.refreshState();
        }
    }


    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        if(amazonManager.isPrepared()){

            Intent intent = getIntent();
            boolean isGeneralError = intent.getBooleanExtra("AmazonLaunchedGeneralErrorDialogExternally", false);
            if (isGeneralError) {
                com.solrovia.playfi.sdk.amazon.Error error = (com.solrovia.playfi.sdk.amazon.Error) getIntent().getSerializableExtra("com.solrovia.playfi.sdk.amazon.error");
                intent.putExtra("AmazonLaunchedGeneralErrorDialogExternally", false);

                com.solrovia.playfi.sdk.amazon.AmazonManager.getInstance().resetGeneralError();

                onPermissionsDenied();
                showErrorDialog(error, error.shouldLogout());

            }

            boolean isLaunchedExternally = intent.getBooleanExtra("com.solrovia.playfi.extra.launched_externally",false);
            if(isLaunchedExternally){
                onRationaleDeclined();
                intent.putExtra("com.solrovia.playfi.extra.launched_externally",false);
            }


        }

        AmazonService.getInstance().setPlaybackListener(amazonListener);
    }


    private void onRationaleDeclined() {

        Fragment topFragment = fragmentStack.getTopFragment();
        boolean returnToNowPlaying = true;

        if(topFragment != null) {
            String tag = null;
            if(topFragment.getArguments() != null) {
                tag = topFragment.getArguments().getString("BACKSTACK_TAG");
            }
            if(tag != null) {
                if(PlaybackSourceHelper.getMusicService(playFiManager.getActiveZone()) == PlayerTypes.MusicService.AMAZON_TRACK &&
                        tag.equals("NowPlayingFragment")) {
                    returnToNowPlaying = false;
                }
                else if(PlaybackSourceHelper.getMusicService(playFiManager.getActiveZone()) == PlayerTypes.MusicService.AMAZON_RADIO &&
                        tag.equals("NowPlayingRadioFragment")) {
                    returnToNowPlaying = false;
                }
            }
        }


        if(returnToNowPlaying) {

            if (PlaybackSourceHelper.getMusicService(playFiManager.getActiveZone()) == PlayerTypes.MusicService.AMAZON_TRACK) {
                showNowPlaying();
            } else if (PlaybackSourceHelper.getMusicService(playFiManager.getActiveZone()) == PlayerTypes.MusicService.AMAZON_RADIO) {
                showRadioNowPlaying(false);
            }
        }

    }

    @Override
	protected void onResume() {
		super.onResume();
		isResumed = true;

        // Process all pending Intents when Activity resumes.
        for (Intent pendingIntent : pendingIntents) {
            localBroadcaster.sendBroadcast(pendingIntent);
        }
        pendingIntents.clear();

        if(AmazonService.getInstance().isActive()){
            localBroadcaster.sendBroadcast(new Intent("com.solrovia.playfi.amazon.login_success"));
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
		isResumed = false;
	}

	// Method to save if the logout progress dialog is showing and the pending intents.
	@Override
	public void onSaveInstanceState (Bundle outState)
	{

		if(progressDialog != null)
		{
			outState.putBoolean("com.solrovia.playfi.amazon.logout_progress_dialog", progressDialog.isShowing());
		}

        outState.putSerializable("com.solrovia.playfi.amazon.pending_intent_key", pendingIntents);

		super.onSaveInstanceState(outState);
    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        ArrayList<Intent> intents = new ArrayList<>();

        Serializable saved = savedInstanceState.getSerializable("com.solrovia.playfi.amazon.pending_intent_key");

        if (saved instanceof ArrayList) {

            for (int i = 0; i < ((List<?>) saved).size(); i++) {
                Object child = ((List<?>) saved).get(i);
                if (child instanceof Intent) {
                    intents.add((Intent)child);
                }
            }
        }
        pendingIntents = intents;

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when a login progress broadcast is received.
     * Show the appropriate UI to indicate to the user that we are logging them in.
     */
	private void showLoginProgress()
	{
		showLoadingProgressFragment();
	}
		
	/**
	 * Called when a login failure broadcast is received.
	 * Removes the loading and login fragments and shows the top fragment.
	 */
	private void showLoginFailure()
	{
		fragmentStack.removeFragmentsByTag("LoadingProgressFragment");		
		fragmentStack.removeFragmentsByTag("LoginFragment");
		
		fragmentStack.showTopFragment(R.id.fragment_container,fragmentManager);		
	}


    /**
     * Called when the base url changed broadcast is received.
     * Clears the fragment stack to remove any on-going operations.
     * Opens the top level browse node fragment.
     */
    private void onBaseUrlChanged()

    {
        fragmentStack.clear();

        onPermissionsGranted();
        showBrowseFragment("", "", "", "", null, null, null, BrowseTypes.BrowseType.NODE, "");

    }

	/**
	 * Called when receiving a broadcast if auto login completes successfully.
	 * Immediately load the rootnode into the stack.
	 */
	private void onAutoLoginSuccess()
	{
        fragmentStack.removeFragmentsByTag("AutoLoginFragment");
		showBrowseFragment("", "", "", "", null, null, null, BrowseTypes.BrowseType.NODE, "");
	}
	
	/**
	 * Called when receiving a broadcast if the Server is unavailable.
	 * Clears the fragment stack and leaves the activity.
	 */
	private void onServerUnavailable()
	{
        fragmentStack.clear();
		returnToMainMenu();
		finish();
	}
	
	/**
	 * Called when receiving a broadcast if a track url has expired.
	 * Triggers a reset of the BrowseNodeFragment, forcing it to reload its data.
	 */
	private void onTrackUrlExpired()
	{
		Fragment topFragment = fragmentStack.getTopFragment();
		if(topFragment != null) {

			String fragmentTag = null;
			if(topFragment.getArguments() != null) {
                fragmentTag = topFragment.getArguments().getString("BACKSTACK_TAG");
            }
			if( fragmentTag != null && topFragment instanceof BrowseNodeFragment ){
                ((BrowseNodeFragment) topFragment).resetBrowse();
			}
		}
	}
	
	/**
	 * Called when receiving an auto login failure broadcast to handle the error code presented.
	 * 
	 * @param errorCode The error code.
	 */
	private void handleAutoLoginError(AmazonErrorCode errorCode)
	{
		// When this error code is received by the auto login, pop up to the launch fragment
		// So that, the token may be updated.
		if (errorCode == AmazonErrorCode.PLAYFI_AMAZON_AUTHENTICATION_REQUIRED)
		{
			fragmentStack.removeFragmentsByTag("AutoLoginFragment");
			showLaunchFragment();
		}
		else if(errorCode == AmazonErrorCode.PLAYFI_AMAZON_SERVER_UNAVAILABLE)
		{
			com.solrovia.playfi.sdk.amazon.Error error = new com.solrovia.playfi.sdk.amazon.Error();
			ErrorOption opt = new ErrorOption();
			opt.setLabel(AmazonActivity.this.getString(R.string.OK));
			error.setOptions(new ErrorOption[] { opt });
			error.setErrorString(AmazonActivity.this.getString(R.string.Server_Temporarily_Unavailable));
			error.setBrief(AmazonActivity.this.getString(R.string.Amazon_Error));
			error.setErrorCode(errorCode.ordinal());
			showErrorDialog(error, false);
		}
		else
		{
			fragmentStack.clear();
			returnToMainMenu();
			finish();
		}
	}

	
	/**
	 * Called when receiving a login success broadcast.
	 * Stores the user name (never the password) and, when the sign-in or the launch fragment is on top, opens the top level browse node.
	 * 
	 * @param username The entered user name.
	 * @param password The entered password.
	 */
	private void loginWithCredentials(String username, String password)
	{

        // Store the entered username to connect to Amazon cloud; the password is not kept
        PreferenceStore storeMgr = PreferenceStore.getInstance(this);
        if (username != null && password != null) {
            storeMgr.putString("amazon_username", username);
        }
        

		if(fragmentStack.getTopFragment() != null){

			// Remove the login fragments from the stack and open the top level browse node.
			if(fragmentStack.getTopFragment() instanceof AmazonLoginFragment || fragmentStack.getTopFragment() instanceof RenewSubscriptionFragment)
			{
				fragmentStack.removeFragmentsByTag("LoadingProgressFragment");
				fragmentStack.removeFragmentsByTag("LoginFragment");
				fragmentStack.removeFragmentsByTag("LaunchFragment");
				showBrowseFragment("", "", "", "", null, null, null, BrowseTypes.BrowseType.NODE, "");
			}
		}
	}
	
	/**
	 * Called when receiving a broadcast when user wants to log out their account.
	 * Triggers an async task to log the user out in the background.
	 */
	private void logoutAccount()
	{
		// Log out the account in background.
		new LogoutTask().execute();
	}
	
	
	/**
	 * Called when receiving a broadcast to pop the now playing fragments.
	 */
	private void popNowPlayingFragments()
	{
		resetToNowPlaying();
	}

	/**
	 * Called when receiving a broadcast when an error occurs that the user should be aware of during playback.
	 * Shows a Toast with the specific error.
	 *
	 * @param errorId			String for error toast.
	 * @param amazonErrorCode	Amazon error code, may be null.
	 */
	private void showPlaybackError(int errorId, AmazonErrorCode amazonErrorCode)
	{
		// Remove the now playing fragments from the stack, show the top fragment
		// and show the error to the user via a toast.
		fragmentStack.removeFragmentsByTag("NowPlayingLoadingFragment");
		fragmentStack.removeFragmentsByTag("NowPlayingFragment");
		fragmentStack.removeFragmentsByTag("NowPlayingRadioFragment");
		fragmentStack.showTopFragment(R.id.fragment_container,fragmentManager);

		String toast = null;
		// If we got an amazon error show a generic toast which will overwrite the caller's error.
		if (amazonErrorCode != null && amazonErrorCode != AmazonErrorCode.PLAYFI_AMAZON_TRACK_EXPIRED)
		{
			toast = "" + getResources().getString(R.string.Server_Error_Please_Try_Again_Later);
		}
		else if (errorId != -1)
		{
			try
			{
				toast = getString(errorId);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		if (toast != null && !AmazonActivity.this.isFinishing())
		{
			Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Called when receiving a broadcast when the user wants to launch the now playing loading fragment;
	 * Triggers a fragment to show the NowPlayingLoading Fragment
	 */
	private void showNowPlayingLoading()
	{
		showNowPlayingLoadingFragment();
	}

	/**
	 * Called when receiving a broadcast when the user wants to launch the now playing fragment;
	 * Triggers a fragment to show the NowPlaying Fragment
	 */
	private void showNowPlaying()
	{
		showNowPlayingTrack();
	}

	/**
	 * Called when receiving a broadcast when the user wants to launch the now playing radio fragment;
	 * Triggers a fragment to show the NowPlayingRadio Fragment
	 *
	 * @param skipThisFragment	When true, takes the main menu fragment from the stack before loading the now playing radio fragment.
	 */
	private void showRadioNowPlaying(boolean skipThisFragment)
	{
		showNowPlayingRadio(skipThisFragment);
	}

    /**
     * Called when receiving a broadcast to show the login screen.
     * Triggers a fragment to show the Login Fragment
     */
    private void showLoginFragment() {

        fragmentStack.popFragmentsTo("MainMenuFragment", 0);
        showLoginScreen();

    }

    private void showLogoutLoginFragment(){
        dismissLogoutProgressDialog();
        fragmentStack.popFragmentsTo("MainMenuFragment", 0);
        showLaunchFragment();

    }

    public void startSpeakerSearch() {
        boolean showURLDialog = (fragmentManager.findFragmentByTag("userEnteredEndpoint") == null);
        if (showURLDialog)
        {
            ErrorDialogFragment f = new ErrorDialogFragment();
            Bundle args = new Bundle();
            args.putBoolean("com.solrovia.playfi.amazon.extra.user_entered_endpoint", true);
            args.putString("com.solrovia.playfi.amazon.extra.user_entered_endpoint_title", getResources().getString(R.string.Amazon));
            args.putString("com.solrovia.playfi.amazon.extra.user_entered_endpoint_msg", getResources().getString(R.string.Amazon_Base_Url));
            f.setArguments(args);
            f.setCancelable(false);
            f.show(fragmentManager,"userEnteredEndpoint");
        }
    }


    private void showSettings() {
		showSettingsFragment();
	}
	
	private void openBrowseNode(String nodePath, String descItemTitle, String stationName, String stationId, String albumImageUrl, String actionBarTitle, String artistName, BrowseTypes.BrowseType browseType, String containerId)
	{
        showBrowseFragment(nodePath, descItemTitle, stationName, stationId, albumImageUrl, actionBarTitle, artistName, browseType, containerId);
	}



	private void showErrorDialog(com.solrovia.playfi.sdk.amazon.Error error, boolean isPlaybackError)
	{
		boolean uniqueError = (fragmentManager.findFragmentByTag("playBackReportingErrorDialog" + error.getErrorCode()) == null);

		if (uniqueError)
		{
			// Hide any progress dialog before showing the error dialog.
			Intent dismissProgress = new Intent();
			dismissProgress.setAction("com.solrovia.playfi.amazon.hide_progress_dialog");
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(dismissProgress);

            ErrorDialogFragment f = new ErrorDialogFragment();
            Bundle args = new Bundle();
            args.putSerializable("com.solrovia.playfi.amazon.playback_error_reporting_dialog", error);
            args.putBoolean("com.solrovia.playfi.amazon.extra.should_log_out",isPlaybackError);
            f.setArguments(args);
            f.setCancelable(false);

            f.show(fragmentManager,"playBackReportingErrorDialog" + error.getErrorCode());
		}
	}


    /**
     * Removes the now playing fragments and shows the fragment below them.
     */
    private void resetToNowPlaying() {
        fragmentStack.removeFragmentsByTag("NowPlayingFragment");
        fragmentStack.removeFragmentsByTag("NowPlayingRadioFragment");
        fragmentStack.removeFragmentsByTag("NowPlayingLoadingFragment");
        fragmentStack.showTopFragment(R.id.fragment_container,fragmentManager);
        Fragment now = fragmentStack.getTopFragment();
        if (now instanceof NowPlayingListener) {
            ((NowPlayingListener) now).onNowPlayingVisible();
        }
    }


	/**
	 * Removes any other now playing, now playing radio and now playing loading fragments
	 * and shows a new {@link AmazonNowPlayingFragment}.
	 */
	private void showNowPlayingTrack()
	{
		fragmentStack.removeFragmentsByTag("NowPlayingLoadingFragment");
		fragmentStack.removeFragmentsByTag("NowPlayingFragment");
		fragmentStack.removeFragmentsByTag("NowPlayingRadioFragment");

		hideNowPlayingButton();
		showFragment(new AmazonNowPlayingFragment(), "NowPlayingFragment");

	}

	/**
	 * Removes any other now playing, now playing radio and now playing loading fragments
	 * and shows a new {@link AmazonRadioNowPlayingFragment}.
	 *
	 * @param skipThisFragment When true, takes the main menu fragment from the stack before loading the now playing radio fragment.
	 */
	private void showNowPlayingRadio(boolean skipThisFragment)
	{
		fragmentStack.removeFragmentsByTag("NowPlayingLoadingFragment");
		fragmentStack.removeFragmentsByTag("NowPlayingRadioFragment");
		fragmentStack.removeFragmentsByTag("NowPlayingFragment");
		if (skipThisFragment) {
			fragmentStack.takeFragment("MainMenuFragment");
		}

		hideNowPlayingButton();

		showFragment(new AmazonRadioNowPlayingFragment(), "NowPlayingRadioFragment");
	}

	/**
	 * Show the loading fragment and hide the now playing button.
	 */
	private void showNowPlayingLoadingFragment()
	{

		showFragment(new AmazonLoadingFragment(), "NowPlayingLoadingFragment");

		hideNowPlayingButton();
	}

	/**
	 * Shows a new {@link BrowseNodeFragment}.
	 * 
	 * @param nodePath The nodePath to be passed to the BrowseNodeFragment.
	 * 
	 * @param descItemTitle The descItemTitle to be passed to the BrowseNodeFragment.
	 * 
	 * @param stationName The stationName to be passed to the BrowseNodeFragment.
	 * 
	 * @param stationId The stationId to be passed to the BrowseNodeFragment.
	 * 
	 * @param albumImageUrl The albumImageUrl to be passed to the BrowseNodeFragment.
	 * 
	 * @param actionBarTitle The actionBarTitle to be passed to the BrowseNodeFragment.
	 * 
	 * @param artistName The artistName to be passed to the BrowseNodeFragment.
	 * 
	 * @param browseType The browseType to be passed to the BrowseNodeFragment.
	 */
	private void showBrowseFragment(String nodePath, String descItemTitle, String stationName, String stationId, String albumImageUrl, String actionBarTitle, String artistName, BrowseTypes.BrowseType browseType, String containerId)
	{
        BrowseNodeFragment fragment = new BrowseNodeFragment();
		Bundle args = new Bundle();
        if (artistName != null)
            args.putString("com.solrovia.playfi.amazon.extra.artist_name", artistName);
		args.putString("com.solrovia.playfi.amazon.extra.browse_node_path", nodePath);
        args.putString("com.solrovia.playfi.amazon.extra.desc_item_title", descItemTitle);
		args.putString("com.solrovia.playfi.amazon.extra.station_name", stationName);
		args.putString("com.solrovia.playfi.amazon.extra.station_id", stationId);
		args.putSerializable("com.solrovia.playfi.amazon.extra.browse_type", browseType);
		args.putString("com.solrovia.playfi.amazon.extra.album_image_url", albumImageUrl);
        args.putString("com.solrovia.playfi.amazon.action_bar_title", actionBarTitle);
		args.putString("com.solrovia.playfi.amazon.extra.container_id", containerId);
        fragment.setArguments(args);
        
        if (nodePath != null && nodePath.isEmpty())
        	showFragment(fragment, "MainMenuFragment");
        else
        	showFragment(fragment, "MainMenuFragment:-" + (new Random(System.nanoTime()).nextInt()));
	}

	/**
	 * Creates a new {@link RenewSubscriptionFragment} and adds it to the back stack as the launch fragment.
	 */
	private void showLaunchFragment()
	{
		showFragment(new RenewSubscriptionFragment(), "LaunchFragment");
	}
	
	/**
	 * Creates a new {@link AutoLoginFragment} and adds it to the back stack.
	 */
	private void showAutoLoginFragment()
	{
		showFragment(new AutoLoginFragment(), "AutoLoginFragment");
	}
	
	/**
	 * Creates a new {@link AmazonSettingsFragment} and adds it to the back stack.
	 */
	private void showSettingsFragment()
	{
		showFragment(new AmazonSettingsFragment(), "SettingsFragment");
	}

	/**
	 * Creates a new {@link LoadingFragment} and adds it to the back stack.
	 */
	private void showLoadingProgressFragment()
	{
		showFragment(new LoadingFragment(), "LoadingProgressFragment");
	}

	/**
	 * Creates a new {@link AmazonLoginFragment} and adds it to the back stack.
	 */
	private void showLoginScreen()
	{
		showFragment(new AmazonLoginFragment(), "LoginFragment");
	}
	
	@Override
	public void onBackPressed()
	{
		Fragment topFragment = fragmentStack.getTopFragment();

		if (topFragment != null)
		{
			String backstackTag = "";

			if (topFragment.getArguments() != null)
				backstackTag = topFragment.getArguments().getString("BACKSTACK_TAG");

			if (backstackTag != null)
			{
				// When user on launch screen or the only main menu is pressed back button,
				// return to the main menu.
				if (backstackTag.equals("LaunchFragment")) {
                    returnToMainMenu();
                    return;
                }
                else if (backstackTag.equals("MainMenuFragment") && fragmentStack.getFragments().size() == 1) {
                    returnToMainMenu();
                    return;
                }


				// Otherwise take the current top fragment from the stack.
				Fragment fragment = fragmentStack.takeFragment(backstackTag);

				if (fragment != null)
				{
					if (fragment instanceof SearchableFragment)
					{
						// If the user is using the search action, close the action
						// and cleanup the action bar.
						if (((SearchableFragment)fragment).isPaused())
						{
							ActionBar appBar = getSupportActionBar();
	                        if(appBar != null) {
	                            View actionBarView = appBar.getCustomView();
	                            if(actionBarView instanceof SearchView) {
	                                actionBarView.clearFocus();
	                            }
	                            appBar.setDisplayShowCustomEnabled(false);
	                        }
						}
					}
					else
					{
						switch (backstackTag)
						{
							
						case "LoadingProgressFragment":
							if(fragmentStack.hasFragmentWithTag("LoginFragment"))
								fragmentStack.takeFragment("LoginFragment");
							break;

						case "TrackNodeBrowseFragment":
							break;
							
						default: break;

						}
					}

					// After handling the case of the singular fragment, show the next top fragment.
					fragmentStack.showTopFragment(R.id.fragment_container,fragmentManager);

                    // Execute pending transactions.
                    fragmentManager.executePendingTransactions();

					Fragment fragToShow = AmazonActivity.this.fragmentStack.getTopFragment();

					if(fragToShow instanceof NowPlayingListener)
					{
						((NowPlayingListener) fragToShow).onNowPlayingVisible();
					}

					if (fragToShow != null)
					{
						String fragToShowTag = null;

						if (fragToShow.getArguments() != null)
							fragToShowTag = fragToShow.getArguments().getString("BACKSTACK_TAG");

						if(fragToShowTag != null) {
							// Fix now playing button behavior.
							if(backstackTag.equals("NowPlayingRadioFragment") ||
									backstackTag.equals("NowPlayingFragment"))
								refreshState();
							else if (fragToShowTag.equals("NowPlayingFragment") || fragToShowTag.equals("NowPlayingRadioFragment"))
								hideNowPlayingButton();
						}
					}
					else
					{
						//When back stack == 0 need to close the activity
						super.onBackPressed();
					}
				}
				else
				{
					super.onBackPressed();
				}

			}
			else
			{
				super.onBackPressed();
			}
		}
		else
		{
			super.onBackPressed();
		}

	}

	

	/**
	 * Cleanup and exit to the main menu.
	 */
	private void exitToMainMenu()
	{
		if(fragmentStack != null){
			fragmentStack.clear();
		}

		returnToMainMenu();

		finish();
	}
	
	/**
	 * Unregisters the broadcast receiver, dismisses the progress dialog and retains the fragment stack.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		localBroadcaster.unregisterReceiver(actionReceiver);
		AmazonService.getInstance().setPlaybackListener(null);



        // Dismiss progress dialog when activity is destroyed
        if(progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }




		// Store the fragment stack as it needs to be retained on rotation.
		if(retainFragment != null) {
			retainFragment.setItems(fragmentStack.getFragments());
            retainFragment.setSecondaryItems(fragmentStack.getEntries());

            // Clear the stack before destroying the activity.
			// Ensures we don't hold references to any fragments.
            if(fragmentStack != null) {
                fragmentStack.clear();
                fragmentStack = null;
            }

		}


	}
	
	/**
	 * Showing the logout progress dialog.
	 */
	private void showLogoutProgressDialog()
	{
        // Dismiss any existing progress dialogs.
		if(progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}

        // Create a non-cancelable progress dialog.
		if(!isFinishing())
		{
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.Please_Wait));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
			{	// Disable search / back buttons keys while waiting for log out.
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK)
					    return true;
					else
						return false;
				}
			});
			
			// Show the progress dialog to the user.
			progressDialog.show();
		}
	}

	/**
	 * Method to dismiss the logout progress dialog box.
	 */
	private void dismissLogoutProgressDialog()
	{
		if(progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}

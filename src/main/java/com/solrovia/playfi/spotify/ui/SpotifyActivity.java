/*
 * Hosts the Spotify screens in one container and swaps them in response to local broadcasts.
 * onCreate shows the connect or groups fragment on a fresh start and registers a receiver that
 * stays until onDestroy. Broadcasts that arrive while paused are queued and re-sent from onResume,
 * so navigation happens only while resumed. Every fragment change goes through replaceFragment,
 * which pushes a back-stack entry named by the fragment's tag, and both back handling and the pop
 * action rely on those entries. Two actions instead hand off to the main menu with an update flag
 * and finish this activity.
 */
package com.solrovia.playfi.spotify.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithOptions;
import com.solrovia.playfi.sdk.controller.SpeakerGroup;
import com.polk.playfi.R;

import java.util.ArrayList;

/**
 * Hosts the Spotify fragments and switches between them on local broadcasts.
 */
public class SpotifyActivity extends PlayFiAppCompatActivityWithOptions {

	/* ********************************************************************************************/
	// region Private Members
	private FragmentManager mFragmentManager;
	private LocalBroadcastManager mBroadcastManager;
	private BroadcastReceiver mReceiver;
	private boolean mResumed;
	/**
	 * Broadcasts received while not resumed, kept in arrival order and emptied each time onResume
	 * re-sends them.
	 */
	private ArrayList<Intent> mPendingIntents = new ArrayList<>();
	// endregion Private Members

	/* ********************************************************************************************/
	// region Functions to override
	@Override
	protected boolean isServiceRootActivated() {
		return true;
	}

	@Override
	protected String getServiceRootActivityKey() {
		return ApplicationSingleton.getInstance().getActivityClassName(ApplicationSingleton.ServiceType.SPOTIFY);
	}

	@Override
	protected ApplicationSingleton.ServiceType getCurrentService() {
		return ApplicationSingleton.ServiceType.SPOTIFY;
	}
	// endregion


	/* ********************************************************************************************/
	// region Lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.generic_activity_no_footer);

		// Hide the application title.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("");

		mFragmentManager = getSupportFragmentManager();

		// On recreation the fragment manager restores the back stack, so the first fragment is
		// added only on a fresh start.
		if (savedInstanceState == null) {

			Bundle extras = getIntent().getExtras();
			boolean showBadge = false;

			if (extras != null) {
				// A missing extras bundle or a missing key leaves this false, which opens the
				// connect page.
				showBadge = extras.getBoolean("com.solrovia.playfi.spotify.extra.launch_spotify_groups_boolean");
			}

			if (showBadge) {
				handleErrorState();
			} else {
				handleInternetLost();
			}
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.solrovia.playfi.spotify.spotify_groups_fragment");
		intentFilter.addAction("com.solrovia.playfi.spotify.spotify_group_name_fragment");
		intentFilter.addAction("com.solrovia.playfi.spotify.spotify_group_select_device_fragment");
		intentFilter.addAction("com.solrovia.playfi.spotify.spotify_pop_to_specified_tag");
		intentFilter.addAction("com.solrovia.playfi.spotify.spotify_transition_to_main_menu_and_start_update");
		intentFilter.addAction("com.solrovia.playfi.spotify.spotify_transition_to_main_menu_and_start_update_available");

		mBroadcastManager = LocalBroadcastManager.getInstance(this);
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, final Intent intent) {
				// Fragment transactions are avoided while paused; the intent is parked and
				// replayed once the activity resumes.
				if (mResumed) {
				String action = intent.getAction();

				switch (action) {

					case "com.solrovia.playfi.spotify.spotify_groups_fragment":
						handleErrorState();
						break;

					case "com.solrovia.playfi.spotify.spotify_group_name_fragment":
						SpeakerGroup rename = (SpeakerGroup) intent.getSerializableExtra("com.solrovia.playfi.spotify.spotify_group_rename_serializable_arg");
						showGroupNameFragment(rename);
						break;

					case "com.solrovia.playfi.spotify.spotify_group_select_device_fragment":
						String newName = intent.getStringExtra("com.solrovia.playfi.spotify.spotify_group_name_string_arg");
						SpeakerGroup edit = (SpeakerGroup) intent.getSerializableExtra("com.solrovia.playfi.spotify.spotify_group_edit_serializable_arg");
						showGroupSelectDeviceFragment(newName, edit);
						break;

					case "com.solrovia.playfi.spotify.spotify_pop_to_specified_tag":
						String popTag = intent.getStringExtra("com.solrovia.playfi.spotify.spotify_pop_tag");

						// Pops only when more than the first entry exists; flag 0 keeps the entry
						// named popTag and removes only the entries above it.
						if (mFragmentManager.getBackStackEntryCount() > 1) {
							mFragmentManager.popBackStackImmediate(popTag, 0);
						}

						break;

					/* Handle the case of a deep link into the main menu activity to kick off the automatic update process. */
					case "com.solrovia.playfi.spotify.spotify_transition_to_main_menu_and_start_update": {
						Bundle startUpdateBundle = new Bundle();
						startUpdateBundle.putBoolean("com.solrovia.playfi.StartUpdate", true);
						navigateToMainMenu(startUpdateBundle);

						// Finishing after the hand-off takes this activity off the task, so it is
						// not returned to.
						finishWithReason("SPOTIFY_TRANSITION_TO_MAIN_MENU_AND_START_UPDATE_INTENT_ACTION");

						break;
					}

					/* Handle the case of a deep link into the main menu activity to show the available update. */
					case "com.solrovia.playfi.spotify.spotify_transition_to_main_menu_and_start_update_available": {
						Bundle startUpdateBundle = new Bundle();
						startUpdateBundle.putBoolean("com.solrovia.playfi.UpdateAvailable", true);
						navigateToMainMenu(startUpdateBundle);

						finishWithReason("SPOTIFY_TRANSITION_TO_MAIN_MENU_AND_START_UPDATE_AVAILABLE_INTENT_ACTION");

						break;
					}

				}
			} else {
				mPendingIntents.add(intent);
			}
			}
		};

		// Stays registered through pauses, which is what lets intents be queued instead of lost.
		mBroadcastManager.registerReceiver(mReceiver, intentFilter);
	}

	@Override
	public void onBackPressed() {

		// Each screen is its own back-stack entry, so with two or more entries back shows the
		// previous screen.
		if (mFragmentManager.getBackStackEntryCount() > 1)  {
			mFragmentManager.popBackStackImmediate();
		} else {
			super.onBackPressed();
			// With a single entry, the default handling can pop that entry instead of finishing,
			// which would leave an empty container; finishing explicitly covers that case.
			if (!isFinishing()) {
				finishWithReason("super.onBackPressed()");
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set before re-sending so the replayed intents pass the mResumed check when they are
		// delivered.
		mResumed = true;
		for (Intent intent : mPendingIntents) {
			mBroadcastManager.sendBroadcast(intent);
		}
		// Cleared after the loop so each parked intent is re-sent once.
		mPendingIntents.clear();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mResumed = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mBroadcastManager.unregisterReceiver(mReceiver);
	}
	// endregion Lifecycle

	/* **********************************************************************************************/
	// region Private Methods

	private void replaceFragment(Fragment newFragment, String tag) {
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.replace(R.id.fragment_container, newFragment, tag);
		// The back-stack name equals the tag, and that name is what the pop action matches popTag
		// against.
		ft.addToBackStack(tag);
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.commit();
	}

	private void handleInternetLost() {
		Fragment fragment = new SpotifyConnectFragment();
		replaceFragment(fragment, "SpotifyConnectFragment");
	}

	private void handleErrorState() {
		Fragment fragment = new SpotifyGroupsFragment();
		replaceFragment(fragment, "SpotifyGroupsFragment");
	}

	private void showGroupNameFragment(SpeakerGroup editedGroup) {
		SpotifyGroupNameFragment fragment = new SpotifyGroupNameFragment();

		Bundle bundle = new Bundle();
		bundle.putSerializable("com.solrovia.playfi.spotify.spotify_group_rename_serializable_arg", editedGroup);
		fragment.setArguments(bundle);

		replaceFragment(fragment, "SpotifyGroupNameFragment");
	}

	private void showGroupSelectDeviceFragment(String groupName, SpeakerGroup editedGroup) {
		SpotifyGroupSelectDeviceFragment fragment = new SpotifyGroupSelectDeviceFragment();

		Bundle bundle = new Bundle();
		bundle.putString("com.solrovia.playfi.spotify.spotify_group_name_string_arg", groupName);
		bundle.putSerializable("com.solrovia.playfi.spotify.spotify_group_edit_serializable_arg", editedGroup);
		fragment.setArguments(bundle);

		replaceFragment(fragment, "SpotifyGroupSelectDeviceFragment");
	}
	// endregion Private Methods
}

/*
 * Hosts the KKBOX screens in one fragment container and switches between them in response to local
 * broadcasts from its fragments, its dialogs and itself. The receiver is registered in onCreate
 * and unregistered in onDestroy. Broadcasts that arrive while the activity is paused are queued,
 * kept across recreation through the saved state, and broadcast again in onResume. Every screen
 * change goes through replaceFragment, which uses the tag as the back-stack entry name, so the
 * back handling and now-playing helpers can find the top fragment by that name. The logout notice
 * runs LoginTask in the background, and on success it broadcasts login_fragment, which clears the
 * stack and shows login.
 */
package com.solrovia.playfi.kkbox.ui;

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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.solrovia.playfi.kkbox.ui.browse.CategoryChannelsFragment;
import com.solrovia.playfi.kkbox.ui.browse.MusicStationsFragment;
import com.solrovia.playfi.kkbox.ui.login.LoadingFragment;
import com.solrovia.playfi.kkbox.ui.login.LoginFragment;
import com.solrovia.playfi.kkbox.ui.nowplaying.KKBoxLoadingFragment;
import com.solrovia.playfi.kkbox.ui.nowplaying.KKBoxNowPlayingFragment;
import com.solrovia.playfi.kkbox.ui.search.KKBoxSearchFragment;
import com.solrovia.playfi.sdk.kkbox.Category2;
import com.solrovia.playfi.sdk.kkbox.ErrorCode;
import com.solrovia.playfi.sdk.kkbox.KKBoxManager;
import com.solrovia.playfi.sdk.kkbox.SessionManager;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.SearchableFragment;
import com.polk.playfi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The three overrides below tie this activity to the KKBOX service type of the master-volume base
 * activity.
 */
public class KKBoxActivity extends PlayFiAppCompatActivityWithMasterVolume {
	private FragmentManager mFragmentManager;
	private KKBoxManager mKKBoxManager;
	private ApplicationSingleton mServiceManager;
	private LocalBroadcastManager mLocalBroadcastManager;
	private BroadcastReceiver mBroadcastReceiver;
	// Broadcasts received while paused are queued and replayed in onResume
	private boolean mResumed;
	/**
	 * Rebuilt in onRestoreInstanceState from the saved bundle, keeping only the elements that are
	 * Intents.
	 */
	private ArrayList<Intent> mPendingIntents = new ArrayList<>();
    /**
     * Only carried across recreation through the saved-state bundle.
     */
    private boolean mbNowPlayingActionBar;
	/**
	 * Kept so onSaveInstanceState can record whether it is showing and onDestroy can dismiss it.
	 */
	private AlertDialog mNoticeDialog;
	/**
	 * Holds the key of the last notice built, so the same dialog can be rebuilt after a restore.
	 */
	private String mNoticeType;

	@Override
	protected boolean isServiceRootActivated() {
		return true;
	}

    @Override
    protected String getServiceRootActivityKey() {
        return ApplicationSingleton.getInstance().getActivityClassName(ApplicationSingleton.ServiceType.KKBOX);
    }

    @Override
    protected ApplicationSingleton.ServiceType getCurrentService() {
        return ApplicationSingleton.ServiceType.KKBOX;
    }

	@Override
	protected void closeNowPlayingUIIfNeeded() {
		super.closeNowPlayingUIIfNeeded();

		// mLocalBroadcastManager is assigned only in onCreate, hence the null check.
		if (mLocalBroadcastManager != null) {
			Intent popNowPlayingIntent = new Intent();
			popNowPlayingIntent.setAction("com.solrovia.playfi.kkbox.pop_now_playing");
			mLocalBroadcastManager.sendBroadcast(popNowPlayingIntent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_activity);

		mKKBoxManager = KKBoxManager.getInstance();
		mKKBoxManager.initialize(getApplicationContext());

		mServiceManager = ApplicationSingleton.getInstance();

		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle("");
		}

		mFragmentManager = getSupportFragmentManager();

		boolean externalVoiceControlLaunched = false;

		// Runs only on a fresh start. After recreation the fragment manager restores the back
		// stack itself, and pushing a screen here would duplicate it.
		if (savedInstanceState == null) {
			externalVoiceControlLaunched = getIntent().getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false);
			if (mKKBoxManager.hasSessionToken()) {
				AppLog.log("com.solrovia.playfi.kkbox", " KKBoxActivity -   ====================== Already LoggedIn ================== :");
				showMainMenuFragment();
			}else if (!externalVoiceControlLaunched) {
				startSpeakerSearch();
			}
		}

		// Each action handled by the receiver's switch must also be added here, or its broadcasts
		// never arrive.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.solrovia.playfi.kkbox.login_fail");
		intentFilter.addAction("com.solrovia.playfi.kkbox.login_progress");
		intentFilter.addAction("com.solrovia.playfi.kkbox.login_success");
		intentFilter.addAction("com.solrovia.playfi.kkbox.login_fragment");
		intentFilter.addAction("com.solrovia.playfi.kkbox.search_fragment");
		intentFilter.addAction("com.solrovia.playfi.kkbox.music_stations_fragment");
		intentFilter.addAction("com.solrovia.playfi.kkbox.favorite_stations_fragment");
		intentFilter.addAction("com.solrovia.playfi.kkbox.playlists_fragment");
		intentFilter.addAction("com.solrovia.playfi.kkbox.category_fragment");
		intentFilter.addAction("com.solrovia.playfi.kkbox.now_playing_loading_fragment");
		intentFilter.addAction("com.solrovia.playfi.kkbox.now_playing_failure");
		intentFilter.addAction("com.solrovia.playfi.kkbox.now_playing_fragment");
		intentFilter.addAction("com.solrovia.playfi.kkbox.kkbox_app");
		intentFilter.addAction("com.solrovia.playfi.kkbox.show_error_dialog");
		intentFilter.addAction("com.solrovia.playfi.kkbox.show_notice_dialog");
		intentFilter.addAction("com.solrovia.playfi.kkbox.navigate_back_to_main_menu");
		intentFilter.addAction("com.solrovia.playfi.kkbox.pop_now_playing");
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Committing fragment transactions after state is saved throws
				// IllegalStateException, so intents that arrive while paused are held and replayed
				// in onResume, where they pass through this receiver again with mResumed true.
				if (!mResumed) {
					mPendingIntents.add(intent);
				} else {
					switch (intent.getAction()) {
						case "com.solrovia.playfi.kkbox.login_fail":
							ErrorCode errorCodeLoginFail = (ErrorCode) intent.getSerializableExtra("login_fail_error_code");
							onLoginFail(errorCodeLoginFail);
							break;
						case "com.solrovia.playfi.kkbox.login_progress":
							onLoginProgress();
							break;
						case "com.solrovia.playfi.kkbox.login_success":
							onLoginSuccess();
							break;
						case "com.solrovia.playfi.kkbox.login_fragment":
							onLoginFragment();
							break;
						case "com.solrovia.playfi.kkbox.search_fragment":
							onSearchFragment();
							break;
						case "com.solrovia.playfi.kkbox.music_stations_fragment":
							onMusicStationsFragment();
							break;
						case "com.solrovia.playfi.kkbox.favorite_stations_fragment":
							onFavoriteStationsFragment();
							break;
						case "com.solrovia.playfi.kkbox.playlists_fragment":
							onPlaylistsFragment();
							break;
						case "com.solrovia.playfi.kkbox.category_fragment":
							Category2 category = (Category2) intent.getSerializableExtra("com.solrovia.playfi.kkbox.extra.category");
							onCategoryFragment(category);
							break;
						case "com.solrovia.playfi.kkbox.now_playing_loading_fragment":
							onNowPlayingLoadingFragment();
							break;
						case "com.solrovia.playfi.kkbox.now_playing_failure":
							String errorCodeNowPlaying = intent.getStringExtra("error_code");
							showNowPlayingError(errorCodeNowPlaying);
							break;
						case "com.solrovia.playfi.kkbox.now_playing_fragment":
							boolean cancellable = intent.getBooleanExtra("cancellable", false);
							onNowPlayingCancellable(cancellable);
							break;
						case "com.solrovia.playfi.kkbox.kkbox_app":
							launchKKBoxApp();
							break;
						case "com.solrovia.playfi.kkbox.show_error_dialog":
							ErrorCode errorCodeErrorDialog = (ErrorCode) intent.getSerializableExtra("error_code");
							showErrorDialog(errorCodeErrorDialog);
							break;
						case "com.solrovia.playfi.kkbox.show_notice_dialog":
							String noticeCode = intent.getStringExtra("notice_code");
							showNoticeDialog(noticeCode);
							break;
						case "com.solrovia.playfi.kkbox.navigate_back_to_main_menu":
							returnToMainMenu();
							// Leaves the KKBOX screens entirely once the base class has returned
							// to the main menu.
							finish();
							break;
						case "com.solrovia.playfi.kkbox.pop_now_playing":
							popNowPlaying();
							break;
					}
				}
			}
		};
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
	}

	/**
	 * The tag is used as both the fragment tag and the back-stack name, and other methods depend
	 * on that pairing. If the top fragment is a SearchableFragment that reports itself paused, its
	 * search view loses focus and the custom action bar view is hidden before the replace.
	 */
	private void replaceFragment(Fragment fragment, String tag) {
		int backStackEntryCount = mFragmentManager.getBackStackEntryCount();
		if (backStackEntryCount > 0) {
			String currentTag = mFragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
			Fragment currentFragment = mFragmentManager.findFragmentByTag(currentTag);
			if (currentFragment instanceof SearchableFragment) {
				boolean bPaused = ((SearchableFragment) currentFragment).isPaused();
				if (bPaused) {
					ActionBar actionBar = getSupportActionBar();
					if (actionBar != null) {
						View actionView = actionBar.getCustomView();
						if (actionView instanceof SearchView) {
							((SearchView) actionView).clearFocus();
						}
						actionBar.setDisplayShowCustomEnabled(false);
					}
				}
			}
		}
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		transaction.replace(R.id.fragment_container, fragment, tag);
		// Each call pushes a new entry, so showing the same screen twice leaves two entries.
		// commit() is asynchronous, so the change applies after this method returns.
		transaction.addToBackStack(tag);
		transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
		transaction.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_logout:
				if (!ApplicationSingleton.isSolroviaOverride()) {
					showNoticeDialog("com.solrovia.playfi.kkbox.notice.logout");
				}
				// The item is consumed even when the override flag suppresses the logout notice.
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void startSpeakerSearch(){
		// onBackPressed looks up this tag to cancel a login in progress, and onLoginSuccess pops
		// this entry.
		replaceFragment(new LoginFragment(), "LoginFragment");
	}

	private void showMainMenuFragment() {
		replaceFragment(new KKBoxMainMenuFragment(), "MainMenuFragment");
	}

	private void showLoadingProgressFragment() {
		replaceFragment(new LoadingFragment(), "LoadingProgressFragment");
	}

	private void showSearchFragment() {
		replaceFragment(new KKBoxSearchFragment(), "SearchFragment");
	}

	private void showMusicStationsFragment() {
		replaceFragment(new MusicStationsFragment(), "MusicStationsFragment");
	}

	private void showFavoriteStationsFragment() {
		replaceFragment(new KKBoxFavoriteStationsFragment(), "FavoriteStationsFragment");
	}

	private void showPlaylistsFragment() {
		replaceFragment(new KKBoxPlaylistFragment(), "PlaylistsFragment");
	}

	private void showCategoryFragment(Category2 category) {
		CategoryChannelsFragment fragment = new CategoryChannelsFragment();
		Bundle bundle = new Bundle();
		// The category travels in the fragment arguments under the same key the category_fragment
		// broadcast used.
		bundle.putSerializable("com.solrovia.playfi.kkbox.extra.category", category);
		fragment.setArguments(bundle);
		replaceFragment(fragment, "CategoryFragment");
	}

	private void showNowPlayingLoading() {
		replaceFragment(new KKBoxLoadingFragment(), "NowPlayingLoadingFragment");
		hideNowPlayingButton();
	}

	private void showNowPlaying() {
		hideNowPlayingButton();
		replaceFragment(new KKBoxNowPlayingFragment(), "NowPlayingFragment");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes onResumeFragments read the extras of the newest intent rather than the
		// original launch intent.
		setIntent(intent);
		mKKBoxManager.reportPlayerState(mServiceManager.getActiveZone());
	}

	@Override
	public void onBackPressed() {
		// With one entry or none, the press is passed to the base class. Otherwise the top entry
		// decides what happens.
		int backStackEntryCount = mFragmentManager.getBackStackEntryCount();
		if (backStackEntryCount > 1) {
			String currentTag = mFragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
			Fragment currentFragment = mFragmentManager.findFragmentByTag(currentTag);
			if (currentFragment instanceof SearchableFragment) {
				SearchableFragment fragment = (SearchableFragment) currentFragment;
				// A searchable screen that is not ready ignores the press, so nothing is popped.
				if (fragment.isReady()) {
					boolean bPaused = fragment.isPaused();
					if (bPaused) {
						ActionBar actionBar = getSupportActionBar();
						if (actionBar != null) {
							actionBar.setDisplayShowCustomEnabled(false);
						}
					}
					mFragmentManager.popBackStackImmediate();
				}
			} else {
				switch (currentTag) {
					case "LoadingProgressFragment":
						// Login shows the loading screen on top of LoginFragment, so both are
						// looked up by tag. Cancelling comes first, then the loading screen is
						// popped, and with auto-login the login screen is popped too and the
						// activity closes.
						LoginFragment loginFragment = (LoginFragment) mFragmentManager.findFragmentByTag("LoginFragment");
						loginFragment.cancelLogin();
						mFragmentManager.popBackStackImmediate();
						boolean autoLogin = loginFragment.isAutoLogin();
						if (autoLogin) {
							mFragmentManager.popBackStackImmediate();
							returnToMainMenu();
							finish();
						}
						break;
					case "NowPlayingLoadingFragment":
					case "NowPlayingFragment":
						refreshState();
						mFragmentManager.popBackStackImmediate();
						backStackEntryCount = mFragmentManager.getBackStackEntryCount();
						// Skips the loading screen pushed before now playing. For example, the
						// stack [MainMenuFragment, NowPlayingLoadingFragment, NowPlayingFragment]
						// becomes [MainMenuFragment, NowPlayingLoadingFragment] after the first
						// pop and [MainMenuFragment] after this one.
						if (mFragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName().equals("NowPlayingLoadingFragment")) {
							AppLog.log("com.solrovia.playfi.kkbox", " KKBoxActivity - NOW_PLAYING_LOADING_FRAGMENT_TAG after NOW_PLAYING_FRAGMENT_TAG");
							mFragmentManager.popBackStackImmediate();
						}
						break;
					default:
						mFragmentManager.popBackStackImmediate();
						break;
				}
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The dialog itself cannot be saved, so only whether it was showing and its type are kept
		// for onRestoreInstanceState to rebuild it.
		savedInstanceState.putBoolean("bNoticeDialogShowing", mNoticeDialog != null ? mNoticeDialog.isShowing() : false);
		savedInstanceState.putString("mNoticeType", mNoticeType);
        savedInstanceState.putBoolean("mbNowPlayingActionBar", mbNowPlayingActionBar);
		// Queued broadcasts survive recreation. onRestoreInstanceState runs before onResume, so
		// they are replayed once the new instance resumes.
		savedInstanceState.putSerializable("com.solrovia.playfi.kkbox.pending_intent_key", mPendingIntents);
		super.onSaveInstanceState(savedInstanceState);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			boolean noticeDialogShowing = savedInstanceState.getBoolean("bNoticeDialogShowing");
			mNoticeType = savedInstanceState.getString("mNoticeType");
			if (noticeDialogShowing) {
				showNoticeDialog(mNoticeType);
			}
            mbNowPlayingActionBar = savedInstanceState.getBoolean("mbNowPlayingActionBar");

			ArrayList<Intent> newArrayList = new ArrayList<>();
			Serializable object = savedInstanceState.getSerializable("com.solrovia.playfi.kkbox.pending_intent_key");
			if (object instanceof ArrayList) {
				// The list is read back element by element and non-Intent entries are dropped, so
				// a mistyped bundle value yields an empty or shorter queue rather than a cast
				// failure.
				for (int i = 0; i < ((List<?>) object).size(); i++) {
					Object element = ((List<?>) object).get(i);
					if (element instanceof Intent) {
						newArrayList.add((Intent) element);
					}
				}
			}
			mPendingIntents = newArrayList;
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();

		Intent properLaunchIntent = getIntent();

		// If we need to launch an Error Dialog, only do it once.
		if (properLaunchIntent.getBooleanExtra("PandoraLaunchedErrorDialogExternally", false)) {
			ErrorCode errorCode = (ErrorCode) properLaunchIntent.getSerializableExtra("com.solrovia.playfi.sdk.kkbox.error_enum");
			// The extra is reset on the stored intent, so later resumes with the same intent do
			// not show the dialog again.
			properLaunchIntent.putExtra("PandoraLaunchedErrorDialogExternally", false);

            SessionManager.getInstance().clearError();
			showErrorDialog(errorCode);
		}

		if (properLaunchIntent.getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false)) {
			showNowPlayingIfNeeded();
			// Reset in the same way, so now playing is pushed only once per launch intent.
			properLaunchIntent.putExtra("com.solrovia.playfi.extra.launched_externally", false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is set before the replay, so the re-sent intents are handled rather than queued
		// again. sendBroadcast only posts to the main thread, so the receiver never modifies the
		// list during this loop.
		mResumed = true;
		for (Intent intent : mPendingIntents) {
			mLocalBroadcastManager.sendBroadcast(intent);
		}
		// The queue is cleared only after every intent has been re-sent.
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
		// Unregistering stops broadcasts from reaching a destroyed activity. Dismissing the notice
		// avoids leaking its window.
		mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		if (mNoticeDialog != null) {
			mNoticeDialog.dismiss();
		}
	}

	private void showErrorDialog(ErrorCode errorCode) {
		// Tags are per error code. A second request for a code whose dialog is still attached is
		// dropped, while a different code gets its own dialog.
		boolean hasPreviousFragment = null != mFragmentManager.findFragmentByTag("ErrorDialog" + errorCode);
		if (!hasPreviousFragment) {
			ErrorDialogFragment fragment = new ErrorDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putSerializable("error_code", errorCode);
			fragment.setArguments(bundle);
			fragment.setCancelable(false);
			fragment.show(mFragmentManager, "ErrorDialog" + errorCode);
		}
	}

	private void onLoginSuccess() {
		// Pops the loading and login entries that onLoginProgress and startSpeakerSearch pushed,
		// then shows the main menu. The pops are queued before the replace commit, so
		// [LoginFragment, LoadingProgressFragment] becomes [MainMenuFragment].
		mFragmentManager.popBackStack();
		mFragmentManager.popBackStack();
		showMainMenuFragment();
	}

	private void onLoginProgress() {
		showLoadingProgressFragment();
	}

	private void onLoginFail(ErrorCode errorCode) {
		// Pops only the loading screen, leaving login on top behind the error dialog.
		mFragmentManager.popBackStack();
		showErrorDialog(errorCode);
	}

	/**
	 * Pushes now playing unless it is already the top entry, including when the stack is empty.
	 */
	private void showNowPlayingIfNeeded() {
		boolean needNowPlayingUI = true;
		int backStackEntryCount = mFragmentManager.getBackStackEntryCount();
		if (backStackEntryCount > 0) {
			String currentTag = mFragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
			if (currentTag.equals("NowPlayingFragment")) {
				needNowPlayingUI = false;
			}
		}
		if (needNowPlayingUI) {
			showNowPlaying();
		}
	}

	/**
	 * Unlike the back handling, this acts only when now playing is on top and does not call
	 * refreshState. It also removes a loading screen directly below it.
	 */
	private void popNowPlaying() {
		int backStackEntryCount = mFragmentManager.getBackStackEntryCount();
		if (backStackEntryCount > 0) {
			String currentTag = mFragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
			if (currentTag.equals("NowPlayingFragment")) {
				mFragmentManager.popBackStackImmediate();
				backStackEntryCount = mFragmentManager.getBackStackEntryCount();
				if (backStackEntryCount > 0) {
					currentTag = mFragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
					if (currentTag.equals("NowPlayingLoadingFragment")) {
						mFragmentManager.popBackStackImmediate();
					}
				}
			}
		}
	}

	private void onSearchFragment() {
		showSearchFragment();
	}

	private void onLoginFragment() {
		if (mFragmentManager.getBackStackEntryCount() > 0) {
			// Pops every entry, so the login screen pushed next becomes the only one.
			mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		startSpeakerSearch();
	}

	private void onMusicStationsFragment() {
		showMusicStationsFragment();
	}

	private void onFavoriteStationsFragment() {
		showFavoriteStationsFragment();
	}

	private void onPlaylistsFragment() {
		showPlaylistsFragment();
	}

	private void onCategoryFragment(Category2 category) {
		showCategoryFragment(category);
	}

	private void onNowPlayingLoadingFragment() {
		showNowPlayingLoading();
	}

	private void showNowPlayingError(String errorCode) {
		int backStackEntryCount = mFragmentManager.getBackStackEntryCount();
		// The loading screen is removed only when an entry lies beneath it, so the user returns to
		// the previous screen.
		if (backStackEntryCount > 1) {
			String currentTag = mFragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
			if (currentTag.equals("NowPlayingLoadingFragment")) {
				mFragmentManager.popBackStack();
			}
		}
		// Uses the generic server message unless the code matches one of the two playback notice
		// keys.
		String message = getString(R.string.Server_Error_Please_Try_Again_Later);
		if (errorCode.equals("com.solrovia.playfi.kkbox.notice.channel_failure")) {
			message = getString(R.string.KKBOX_Channel_Playback_Failure_message);
		} else if (errorCode.equals("com.solrovia.playfi.kkbox.notice.track_failure")) {
			message = getString(R.string.KKBOX_Track_Playback_Failure_message);
		}
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private void onNowPlayingCancellable(boolean cancellable) {
		boolean showNowPlaying = false;
		int backStackEntryCount = mFragmentManager.getBackStackEntryCount();
		if (backStackEntryCount > 1) {
			String currentTag = mFragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
			if (currentTag.equals("NowPlayingLoadingFragment")) {
				showNowPlaying = true;
			}
		}
		// A non-cancellable request always pushes now playing. A cancellable one pushes it only
		// when the loading screen is on top. For example, with cancellable true and
		// MainMenuFragment on top, nothing happens.
		if (showNowPlaying || !cancellable) {
			showNowPlaying();
		}
	}

	private void launchKKBoxApp() {
		// The KKBOX app is looked up by its package name. If no launch intent is found, the
		// not-installed notice is shown instead.
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.skysoft.kkbox.android");
		if (null != launchIntent) {
			// Pops the top entry before handing over to the other app.
			mFragmentManager.popBackStack();
			startActivity(launchIntent);
		} else {
			showNoticeDialog("com.solrovia.playfi.kkbox.notice.kkbox_not_installed");
		}
	}

	/**
	 * Each call builds a new dialog and overwrites mNoticeDialog. Unlike the error dialog, the
	 * back key dismisses it, while search is still swallowed.
	 */
	private void showNoticeDialog(String noticeType) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(KKBoxActivity.this);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});
		mNoticeType = noticeType;
		if (noticeType.contentEquals("com.solrovia.playfi.kkbox.notice.logout")) {
			alertDialogBuilder.setTitle(getResources().getString(R.string.Logout));
			// The region from the manager is appended after the logout message, separated by a
			// space.
			alertDialogBuilder.setMessage(getResources().getString(R.string.Logout_Message) + " " + mKKBoxManager.getRegion());
			alertDialogBuilder.setNegativeButton(getString(R.string.Cancel), null);
			alertDialogBuilder.setPositiveButton(getString(R.string.Confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					// The confirm button starts a logout in the background, and the dialog closes
					// right away without waiting for the result.
					new LoginTask().execute();
					dialog.cancel();
				}
			});
		} else if (noticeType.contentEquals("com.solrovia.playfi.kkbox.notice.kkbox_not_installed")) {
			alertDialogBuilder.setTitle(getResources().getString(R.string.KKBOX_is_not_installed));
			alertDialogBuilder.setMessage(getResources().getString(R.string.Please_install_the_KKBOX_app_to_create_playlists));
			alertDialogBuilder.setPositiveButton(getString(R.string.OK), null);
		}
		mNoticeDialog = alertDialogBuilder.create();
		mNoticeDialog.show();
	}

	/**
	 * Calls the manager's logout off the main thread. doInBackground returns SUCCESS unless logout
	 * throws, which gives UNKNOWN_ERROR. mSuccess records the value logout returns.
	 */
	private class LoginTask extends DefaultPriorityAsyncTask<Void, Void, ErrorCode> {
		private boolean mSuccess;

		@Override
		protected ErrorCode doInBackground(Void... params) {
			ErrorCode errorCode = ErrorCode.SUCCESS;

			try {
				mSuccess = mKKBoxManager.logout();
			} catch (Exception e) {
				errorCode = ErrorCode.UNKNOWN_ERROR;
			}

			return errorCode;
		}

		@Override
		protected void onPostExecute(ErrorCode errorCode) {
			onLoginResult(errorCode);
		}

		protected void onLoginResult(ErrorCode errorCode) {
			// Both checks must pass before the login screen is requested. Any failure leaves the
			// current screen as it is, with no message shown.
			if (errorCode == ErrorCode.SUCCESS && mSuccess) {
				Intent intent = new Intent();
				intent.setAction("com.solrovia.playfi.kkbox.login_fragment");
				mLocalBroadcastManager.sendBroadcast(intent);
			}
		}
	}
}

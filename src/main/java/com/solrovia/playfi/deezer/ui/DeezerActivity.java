/*
 * Runs the music service's browsing UI as one activity that swaps fragments in a single container
 * and records each screen on the back stack under a string tag. Screens ask for navigation by
 * sending local broadcasts, and one receiver sends each action to a show or open method. While the
 * activity is paused, incoming intents are queued in pendingIntents, saved across recreation, and
 * re-sent from onResume. The tag of the top back-stack entry is the shared state most methods read
 * to decide what to open, pop or refresh. onCreate initializes DeezerService and picks the first
 * screen; onResumeFragments then handles the one-shot external-launch flags.
 */
package com.solrovia.playfi.deezer.ui;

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
import com.solrovia.playfi.ApplicationSingleton.ServiceType;
import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.solrovia.playfi.DefaultModelHolder;
import com.solrovia.playfi.deezer.ui.favoritealbums.FavoriteAlbumsFragment;
import com.solrovia.playfi.deezer.ui.artist.ArtistAlbumsFragment;
import com.solrovia.playfi.deezer.ui.artist.ArtistTracksFragment2;
import com.solrovia.playfi.deezer.ui.artist.SimilarArtistFragment;
import com.solrovia.playfi.deezer.ui.charts.ChartsTabFragment;
import com.solrovia.playfi.deezer.ui.explore.ExploreFragment;
import com.solrovia.playfi.deezer.ui.account.DeezerLoginFragment;
import com.solrovia.playfi.deezer.ui.account.DeezerUpgradeFragment;
import com.solrovia.playfi.deezer.ui.account.SignInFragment;
import com.solrovia.playfi.deezer.ui.mymp3.MyMp3Fragment;
import com.solrovia.playfi.deezer.ui.nowplaying.DeezerArtistNowPlayingFragment;
import com.solrovia.playfi.deezer.ui.nowplaying.DeezerLoadingFragment;
import com.solrovia.playfi.deezer.ui.nowplaying.DeezerNowPlayingQueueFragment;
import com.solrovia.playfi.deezer.ui.nowplaying.DeezerRadioNowPlayingFragment;
import com.solrovia.playfi.deezer.ui.nowplaying.DeezerTrackNowPlayingFragment;
import com.solrovia.playfi.deezer.ui.nowplaying.DeezerUserNowPlayingFragment;
import com.solrovia.playfi.deezer.ui.playlist.MyPlaylistsFragment;
import com.solrovia.playfi.deezer.ui.playlist.PlaylistContentsFragment2;
import com.solrovia.playfi.deezer.ui.favorites2.FavoriteChannelsFragment;
import com.solrovia.playfi.deezer.ui.favorites2.RadioChannelsFragment;
import com.solrovia.playfi.deezer.ui.favorites2.RadioContentsFragment;
import com.solrovia.playfi.deezer.ui.search.SearchFragment2;
import com.solrovia.playfi.deezer.ui.settings.DeezerSettingsFragment;
import com.solrovia.playfi.sdk.deezer.DeezerErrorCode;
import com.solrovia.playfi.sdk.deezer.DeezerException;
import com.solrovia.playfi.sdk.deezer.GeneralErrorManager;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.widget.SearchableFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.polk.playfi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeezerActivity extends PlayFiAppCompatActivityWithMasterVolume {
	/**
	 * Singleton DeezerService, fetched in onCreate; initialize must succeed before any other call
	 * on it here.
	 */
	private DeezerService deezerSdk;

	private LocalBroadcastManager localBroadcaster;

	private BroadcastReceiver actionReceiver;

	/**
	 * True between onResume and onPause. The receiver dispatches only while it is true, and
	 * popFragmentIfTop pops only while it is true.
	 */
	private boolean isResumed;

	/**
	 * Broadcasts that arrived while paused, kept in arrival order. They are written to the saved
	 * state and rebuilt in onRestoreInstanceState.
	 */
	private ArrayList<Intent> pendingIntents = new ArrayList<Intent>();

	/**
	 * The spinner shown during LoginTask. showProgressDialog dismisses any earlier one before
	 * replacing it, so at most one is referenced at a time.
	 */
	private ProgressDialog progressDialog;

	private FragmentManager fragmentManager;

	private DeezerMainController loginManager;

	private ApplicationSingleton sourceManager;

	/**
	 * Maps a player error to a string resource id. The two short-file causes share one message,
	 * and every value without its own case falls to the generic server-unavailable text, so the
	 * result is always a valid resource id.
	 */
	public static int getPlaybackErrorMessageId(PlayerError error) {
		int messageId;
		switch (error) {
			case FILE_SIZE_TOO_SMALL:
			case AUDIO_DURATION_TOO_SHORT:
				messageId = R.string.File_Format_Error_Too_Short;
				break;
			case SAMPLE_RATE_NOT_SUPPORTED:
				messageId = R.string.File_Format_Error_Sample_Rate;
				break;
			case BIT_DEPTH_NOT_SUPPORTED:
				messageId = R.string.File_Format_Error_Bit_Depth;
				break;
			case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
				messageId = R.string.File_Format_Error_Channels;
				break;
			case UNKNOWN_FILE_FORMAT:
				messageId = R.string.File_Format_Error_Unknown;
				break;
			case UNSUPPORTED_FILE_FORMAT:
				messageId = R.string.File_Format_Error_Unsupported;
				break;
			case COULD_NOT_CONNECT_TO_STREAMING_SERVER:
				messageId = R.string.File_Format_Error_Server_Issue;
				break;
			default:
				messageId = R.string.Server_Temporarily_Unavailable;
				break;
		}
		return messageId;
	}

	@Override
	protected boolean isServiceRootActivated() { return true; }

	@Override
	protected String getServiceRootActivityKey() {
		// The root key is the activity class name that ApplicationSingleton records for the DEEZER
		// service type.
		return ApplicationSingleton.getInstance().getActivityClassName(ServiceType.DEEZER);
	}

	@Override
	protected ServiceType getCurrentService() { return ServiceType.DEEZER; }

	@Override
	protected void closeNowPlayingUIIfNeeded() {
		super.closeNowPlayingUIIfNeeded();
		// localBroadcaster is assigned only late in onCreate, so this check covers calls made
		// before that. The broadcast reaches this activity's own receiver, which runs
		// startSpeakerSearch to pop the now-playing screens.
		if (localBroadcaster != null) {
			Intent broadcast = new Intent();
			broadcast.setAction("com.solrovia.playfi.deezer.pop_now_playing_fragment");
			localBroadcaster.sendBroadcast(broadcast);
		}
	}

	/**
	 * Used by logOut. It calls authenticate on a background thread and keeps the boolean result in
	 * a field, which onPostExecute reads on the UI thread once the task finishes.
	 */
	private class LoginTask extends DefaultPriorityAsyncTask<Void, Void, DeezerErrorCode> {
		boolean loginSucceeded;

		@Override
		protected DeezerErrorCode doInBackground(final Void... params) {
			// Only an exception changes this from success. If authenticate returns false, the task
			// still reports success with loginSucceeded false, and onPostExecute then does nothing
			// beyond hiding the spinner.
			DeezerErrorCode errorCode = DeezerErrorCode.PLAYFI_DEEZER_SUCCESS;

			try {
				loginSucceeded = deezerSdk.authenticate(DeezerActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
				errorCode = DeezerErrorCode.PLAYFI_DEEZER_REQ_ERROR_FAILED;
			}

			return errorCode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner appears on the UI thread before the background call starts.
			// onPostExecute hides it in every outcome.
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(final DeezerErrorCode errorCode) {
			hideProgressDialog();
			if (errorCode == DeezerErrorCode.PLAYFI_DEEZER_SUCCESS) {
				// When authenticate returned true, the controller is reset and disabled, all
				// history is dropped, and the login fragment becomes the only entry.
				if(loginSucceeded) {
					DeezerMainController.getInstance().reset();
					DeezerMainController.getInstance().setEnabled(false);
					clearBackStack();
					onPermissionsDenied();
				}
			} else {
				// This is reached only with PLAYFI_DEEZER_REQ_ERROR_FAILED, which showDeezerError
				// turns into the generic error message.
				showDeezerError(errorCode);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_activity);
		deezerSdk = DeezerService.getInstance();
		loginManager = DeezerMainController.getInstance();
		sourceManager = ApplicationSingleton.getInstance();

		try {
			// Initialization failure is not recoverable here. The stack trace is printed and a
			// RuntimeException aborts creation of the activity.
			deezerSdk.initialize(this, DefaultModelHolder.defaultModel);
		} catch (DeezerException e) {
			e.printStackTrace();
			throw new RuntimeException("Failed to initialize Deezer SDK");
		}

		// Resolves the theme attribute with reference following enabled, so resourceId holds the
		// final icon resource rather than an intermediate attribute.
		TypedValue typedValue = new TypedValue();
		getTheme().resolveAttribute(R.attr.ab_main_icon, typedValue, true);
		int abIcon = typedValue.resourceId;
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setIcon(abIcon);
			// An empty title leaves only the themed icon in the action bar.
			actionBar.setTitle("");
		}

		fragmentManager = getSupportFragmentManager();

		// This runs only on first creation. After recreation the fragment manager restores the
		// back stack itself, and adding a first screen again would stack a duplicate.
		if(savedInstanceState == null) {
			final Intent start = getIntent();
			final boolean launchedExternally = start.getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false);
			if(deezerSdk.isLoggedIn()) {
				// A logged-in user gets the main menu if the controller allows skipping the
				// warning or the session state equals 2. Otherwise the user gets the upgrade
				// fragment tagged TimeLimitWarningFragment.
				if(loginManager.canSkipTimeLimitWarning() || deezerSdk.getSessionState() == 2) {
					onPermissionsGranted();
				} else {
					this.showTimeLimitWarning();
				}
			} else {
				// With no session and an external launch, no fragment is added here;
				// onResumeFragments handles the external-launch extra instead.
				if (!launchedExternally) {
					onPermissionsDenied();
				}
			}
		}

		// Only actions added to this filter reach the receiver. A new case in the switch below
		// also needs a matching addAction here, or it never fires.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solrovia.playfi.deezer.login_fail");
		filter.addAction("com.solrovia.playfi.deezer.login_success");
		filter.addAction("com.solrovia.playfi.deezer.login_progress");
		filter.addAction("com.solrovia.playfi.deezer.log_out");
		filter.addAction("com.solrovia.playfi.deezer.time_limit_warning");
		filter.addAction("com.solrovia.playfi.deezer.search_fragment");
		filter.addAction("com.solrovia.playfi.deezer.upgrade_success");
		filter.addAction("com.solrovia.playfi.deezer.launch_main_menu_fragment");
		filter.addAction("com.solrovia.playfi.deezer.launch_settings_fragment");
		filter.addAction("com.solrovia.playfi.deezer.launch_explore_fragment");
		filter.addAction("com.solrovia.playfi.deezer.launch_charts_fragment");
		filter.addAction("com.solrovia.playfi.deezer.launch_radio_category");
		filter.addAction("com.solrovia.playfi.deezer.launch_my_playlists");
		filter.addAction("com.solrovia.playfi.deezer.launch_my_albums");
		filter.addAction("com.solrovia.playfi.deezer.launch_my_mp3");
		filter.addAction("com.solrovia.playfi.deezer.launch_alert_dialog");
		filter.addAction("com.solrovia.playfi.deezer.album_contents_fragment");
		filter.addAction("com.solrovia.playfi.deezer.playlist_contents_fragment");
		filter.addAction("com.solrovia.playfi.deezer.launch_artist_tracks");
		filter.addAction("com.solrovia.playfi.deezer.now_playing_tracks_fragment");
		filter.addAction("com.solrovia.playfi.deezer.now_playing_radio_fragment");
		filter.addAction("com.solrovia.playfi.deezer.now_playing_artist_fragment");
		filter.addAction("com.solrovia.playfi.deezer.now_playing_user_fragment");
		filter.addAction("com.solrovia.playfi.deezer.now_playing_progress_fragment");
		filter.addAction("com.solrovia.playfi.deezer.now_playing_queue_fragment");
		filter.addAction("com.solrovia.playfi.deezer.now_playing_failure");
		filter.addAction("com.solrovia.playfi.deezer.launch_radio_channels");
		filter.addAction("com.solrovia.playfi.deezer.navigate_back_to_main_menu");
		filter.addAction("com.solrovia.playfi.deezer.launch_favorite_channels");
		filter.addAction("com.solrovia.playfi.deezer.pop_album_contents");
		filter.addAction("com.solrovia.playfi.deezer.add_to_playlist_dialog_fragment");
		filter.addAction("com.solrovia.playfi.deezer.add_to_playlist_success");
		filter.addAction("com.solrovia.playfi.deezer.add_to_playlist_failure");
		filter.addAction("com.solrovia.playfi.deezer.launch_similar_artists");
		filter.addAction("com.solrovia.playfi.deezer.launch_artist_albums");
		filter.addAction("com.solrovia.playfi.deezer.pop_now_playing_fragment");
		filter.addAction("com.solrovia.playfi.deezer.skip_limit_reached");
		filter.addAction("com.solrovia.playfi.deezer.delete_playlist_success");

		// The receiver stays registered from here until onDestroy, so it also hears broadcasts
		// while paused. That is why it queues them instead of acting.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
		actionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, Intent intent) {
				// While paused, broadcasts are queued and re-sent from onResume()
				if (isResumed) {
					// Each case only forwards extras to a helper. None of them checks the back
					// stack itself, except through the helper it calls.
					switch (intent.getAction()) {
						case "com.solrovia.playfi.deezer.login_success":
							onRationaleDeclined();
							break;
						case "com.solrovia.playfi.deezer.login_progress":
							onLoginProgress();
							break;
						case "com.solrovia.playfi.deezer.login_fail":
							showLoginFailure(intent.getExtras());
							break;
						case "com.solrovia.playfi.deezer.log_out":
							logOut();
							break;
						case "com.solrovia.playfi.deezer.time_limit_warning":
							onTimeLimitWarning();
							break;
						case "com.solrovia.playfi.deezer.search_fragment":
							onSearchFragmentRequested();
							break;
						case "com.solrovia.playfi.deezer.upgrade_success":
							onUpgradeSuccess();
							break;
						case "com.solrovia.playfi.deezer.launch_main_menu_fragment":
							// Clearing first makes the main menu the single back-stack entry.
							// onBackPressed then handles it through super.
							clearBackStack();
							onPermissionsGranted();
							break;
						case "com.solrovia.playfi.deezer.launch_settings_fragment":
							showSettings();
							break;
						case "com.solrovia.playfi.deezer.launch_explore_fragment":
							showExplore();
							break;
						case "com.solrovia.playfi.deezer.launch_charts_fragment":
							showCharts();
							break;
						case "com.solrovia.playfi.deezer.launch_radio_category":
							showRadioCategories();
							break;
						case "com.solrovia.playfi.deezer.launch_my_playlists":
							showMyPlaylists();
							break;
						case "com.solrovia.playfi.deezer.launch_my_albums":
							showMyAlbums();
							break;
						case "com.solrovia.playfi.deezer.launch_my_mp3":
							showMyMp3();
							break;
						case "com.solrovia.playfi.deezer.album_contents_fragment":
							showAlbumContents(intent.getExtras());
							break;
						case "com.solrovia.playfi.deezer.playlist_contents_fragment":
							showPlaylistContents(intent.getExtras());
							break;
						case "com.solrovia.playfi.deezer.launch_alert_dialog":
							showAlertDialog(intent.getExtras());
							break;
						case "com.solrovia.playfi.deezer.launch_artist_tracks":
							showArtistContents(intent.getExtras());
							break;
						case "com.solrovia.playfi.deezer.now_playing_progress_fragment":
							showNowPlayingProgress();
							break;
						case "com.solrovia.playfi.deezer.now_playing_queue_fragment":
							showNowPlayingQueue();
							break;
						case "com.solrovia.playfi.deezer.now_playing_tracks_fragment":
							// Only this now-playing case reads the cancellable flag here. The
							// radio, artist and user cases pass the whole bundle and read it in
							// their helpers.
							boolean cancellable = false;
							final Bundle bundle = intent.getExtras();
							if (bundle != null) {
								cancellable = bundle.getBoolean("cancellable", false);
							}
							showNowPlayingTracks(cancellable);
							break;
						case "com.solrovia.playfi.deezer.now_playing_radio_fragment":
							showNowPlayingRadio(intent.getExtras());
							break;
						case "com.solrovia.playfi.deezer.now_playing_artist_fragment":
							showNowPlayingArtist(intent.getExtras());
							break;
						case "com.solrovia.playfi.deezer.now_playing_user_fragment":
							showNowPlayingUser(intent.getExtras());
							break;
						case "com.solrovia.playfi.deezer.now_playing_failure":
							// A value of -1 means no message id was sent, and showPlaybackError
							// then skips its toast. The enum travels inside a serialized
							// DeezerException and stays null when absent.
							int messageId = intent.getIntExtra("error_code", -1);
							DeezerException deezerException = (DeezerException)intent.getSerializableExtra("error_code_enum");
							DeezerErrorCode errorCode = null;
							if(deezerException != null) {
								errorCode = deezerException.getErrorEnum();
							}
							showPlaybackError(messageId, errorCode);
							break;
						case "com.solrovia.playfi.deezer.launch_radio_channels":
							showRadioChannels(intent.getExtras());
							break;
						case "com.solrovia.playfi.deezer.navigate_back_to_main_menu":
							// Asks the base class to go back to the main menu, then closes this
							// activity.
							returnToMainMenu();
							finish();
							break;
						case "com.solrovia.playfi.deezer.launch_favorite_channels":
							openFavoriteChannels();
							break;
						case "com.solrovia.playfi.deezer.pop_album_contents":
							// Pops the album screen only if it is on top, so the broadcast does
							// nothing when another screen has been opened over it.
							popFragmentIfTop("AlbumContentsFragment");
							break;
						case "com.solrovia.playfi.deezer.launch_similar_artists":
							showSimilarArtists(intent.getExtras());
							break;
						case "com.solrovia.playfi.deezer.launch_artist_albums":
							showArtistAlbums(intent.getExtras());
							break;
						case "com.solrovia.playfi.deezer.add_to_playlist_dialog_fragment":
							// A missing track id arrives as -1 and is passed to the dialog
							// unchanged.
							long trackId = intent.getLongExtra("com.solrovia.playfi.deezer.extra.track_id", -1);
							String trackName = intent.getStringExtra("com.solrovia.playfi.deezer.extra.track_name");
							showAddToPlaylistDialog(trackId, trackName);
							break;
						case "com.solrovia.playfi.deezer.add_to_playlist_success":
							showTrackAddedToast(
									intent.getStringExtra("com.solrovia.playfi.deezer.extra.track_name"),
									intent.getStringExtra("com.solrovia.playfi.deezer.extra.playlist_name"));
							break;
						case "com.solrovia.playfi.deezer.add_to_playlist_failure":
							showAddTrackFailure(
									intent.getStringExtra("com.solrovia.playfi.deezer.extra.track_name"),
									intent.getStringExtra("com.solrovia.playfi.deezer.extra.playlist_name"),
									intent.getBooleanExtra("com.solrovia.playfi.deezer.extra.already_added", false));
							break;
						case "com.solrovia.playfi.deezer.skip_limit_reached":
							showDeezerError(DeezerErrorCode.PLAYFI_DEEZER_HOURLY_SKIP_LIMIT_REACHED);
							break;
						case "com.solrovia.playfi.deezer.delete_playlist_success":
							onDeletePlaylistSuccess();
							break;
						case "com.solrovia.playfi.deezer.pop_now_playing_fragment":
							// The pop_now_playing_fragment action is also sent by
							// closeNowPlayingUIIfNeeded; startSpeakerSearch handles it by
							// unwinding the now-playing screens.
							startSpeakerSearch();
							break;
					}
				} else {
					// The same Intent object is stored. onResume re-sends it through
					// localBroadcaster, so it comes back through this switch once isResumed is
					// true.
					pendingIntents.add(intent);
				}
			}
		};

		localBroadcaster.registerReceiver(actionReceiver, filter);
	}

	/**
	 * Shows the main menu fragment. Through replaceFragment it becomes a back-stack entry itself,
	 * which onBackPressed relies on when it matches the MainMenuFragment tag.
	 */
	private void onPermissionsGranted() {
		Fragment frag;
		DeezerMenuFragment mainMenu;
		mainMenu = new DeezerMenuFragment();
		frag = mainMenu;
		replaceFragment(frag, "MainMenuFragment");
	}

	/**
	 * Shows the login fragment under the tag LoginFragment. Several flows call clearBackStack
	 * first so that this is the only entry.
	 */
	private void onPermissionsDenied() {
		Fragment frag = null;
		frag = new DeezerLoginFragment();
		replaceFragment(frag, "LoginFragment");
	}

	/**
	 * Every screen change goes through here. The tag is used both as the fragment tag and as the
	 * back-stack entry name, and the top-of-stack checks elsewhere read it back with getName.
	 */
	private void replaceFragment(Fragment fragment, String tag) {
		int entryCount = fragmentManager.getBackStackEntryCount();
		// If the top screen is a SearchableFragment that reports isPaused, the search view in the
		// action bar loses focus and the custom view is hidden, so it does not stay over the
		// incoming screen.
		if(entryCount > 0) {
			String tagCurrentFragment = fragmentManager.getBackStackEntryAt(entryCount - 1).getName();
			Fragment currentFragment = fragmentManager.findFragmentByTag(tagCurrentFragment);
			if(currentFragment instanceof SearchableFragment) {
				if(((SearchableFragment) currentFragment).isPaused()) {
					View view = getSupportActionBar().getCustomView();
					if(view instanceof SearchView) {
						((SearchView) view).clearFocus();
					}
					getSupportActionBar().setDisplayShowCustomEnabled(false);
				}
			}
		}

		 // replace swaps out the fragment in fragment_container, and addToBackStack lets back
		 // restore it. commit is asynchronous, so a top-of-stack check right after this call still
		 // sees the previous entry.
		 FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
		 fragTransaction.replace(R.id.fragment_container, fragment, tag);
		 fragTransaction.addToBackStack(tag);
		 fragTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
		 fragTransaction.commit();
	}

	/**
	 * Handles login_success by dropping the sign-in screens and showing the main menu as the only
	 * entry.
	 */
	private void onRationaleDeclined() {
		clearBackStack();
		onPermissionsGranted();
	}

	private void onLoginProgress() {
		showLoadingProgress();
	}

	private void onSearchFragmentRequested() {
		openSearch();
	}

	/**
	 * Clears history before showing the upgrade screen, so back from it reaches the
	 * TimeLimitWarningFragment case in onBackPressed.
	 */
	private void onTimeLimitWarning() {
		clearBackStack();
		showTimeLimitWarning();
	}

	/**
	 * After an upgrade the user is sent back to the login screen with an empty history.
	 */
	private void onUpgradeSuccess() {
		clearBackStack();
		onPermissionsDenied();
	}

	/**
	 * Null args produce a dialog with no arguments. DialogFragment.show adds the dialog without a
	 * back-stack entry, so the tag checks elsewhere do not see it.
	 */
	private void showAlertDialog(final Bundle args) {
		AlertDialogFragment dialog = new AlertDialogFragment();
		if(args != null) {
			dialog.setArguments(args);
		}
		dialog.show(getSupportFragmentManager(), "AlertDialogFragment");
	}

	private void showMyMp3() {
		openMyMp3();
	}

	private void showMyAlbums() {
		openMyAlbums();
	}

	private void showMyPlaylists() {
		openMyPlaylists();
	}

	private void showSettings() {
		openSettingsFragment();
	}

	private void showExplore() {
		openExploreFragment();
	}

	private void showCharts() {
		openChartsFragment();
	}

	private void showRadioCategories() {
		openRadioCategoriesFragment();
	}

	/**
	 * False keeps the current history. The new screen is pushed on top of it.
	 */
	private void showArtistContents(final Bundle extras) {
		openArtistContents(extras, false);
	}

	private void showAlbumContents(final Bundle extras) {
		openAlbumContents(extras, false);
	}

	private void showPlaylistContents(Bundle extras) {
		openPlaylistContents(extras);
	}

	/**
	 * Opens the tracks screen unless the request is cancellable and no now-playing screen is on
	 * top. The top check applies only when there is more than one entry. For example, cancellable
	 * with ExploreFragment on top does nothing, cancellable with NowPlaylingLoadingFragment on top
	 * opens the screen, and non-cancellable always opens it.
	 */
	private void showNowPlayingTracks(boolean cancellable) {
		boolean alreadyPlaying = false;
		int entryCount = fragmentManager.getBackStackEntryCount();
		if(entryCount > 1) {
			String tagCurrentFragment = fragmentManager.getBackStackEntryAt(entryCount - 1).getName();
			if(tagCurrentFragment.equals("NowPlaylingLoadingFragment") ||
					tagCurrentFragment.equals("NowPlaylingRadioFragment") ||
					tagCurrentFragment.equals("NowPlaylingTracksFragment")) {
				alreadyPlaying = true;
			}
		}
		if(alreadyPlaying || !cancellable) {
			openNowPlayingTracks();
		}
	}

	/**
	 * Same rule as showNowPlayingTracks. Both branches of the tag test set the same flag, so any
	 * of the three now-playing tags counts.
	 */
	private void showNowPlayingRadio(Bundle extras) {
		boolean cancellable = false;
		if(extras != null) {
			cancellable = extras.getBoolean("cancellable", false);
		}
		boolean alreadyPlaying = false;
		int entryCount = fragmentManager.getBackStackEntryCount();
		if(entryCount > 1) {
			String tagCurrentFragment = fragmentManager.getBackStackEntryAt(entryCount - 1).getName();
			if(tagCurrentFragment.equals("NowPlaylingLoadingFragment")) {
				alreadyPlaying = true;
			} else if(tagCurrentFragment.equals("NowPlaylingRadioFragment") ||
					tagCurrentFragment.equals("NowPlaylingTracksFragment")) {
				alreadyPlaying = true;
			}
		}
		if(alreadyPlaying || !cancellable) {
			openNowPlayingRadio();
		}
	}

	/**
	 * Same rule as the radio case. The artist screen is itself tagged NowPlaylingRadioFragment, so
	 * a later request also counts it as already playing.
	 */
	private void showNowPlayingArtist(Bundle extras) {
		boolean cancellable = false;
		if(extras != null) {
			cancellable = extras.getBoolean("cancellable", false);
		}
		boolean alreadyPlaying = false;
		int entryCount = fragmentManager.getBackStackEntryCount();
		if(entryCount > 1) {
			String tagCurrentFragment = fragmentManager.getBackStackEntryAt(entryCount - 1).getName();
			if(tagCurrentFragment.equals("NowPlaylingLoadingFragment")) {
				alreadyPlaying = true;
			} else if(tagCurrentFragment.equals("NowPlaylingRadioFragment") ||
					tagCurrentFragment.equals("NowPlaylingTracksFragment")) {
				alreadyPlaying = true;
			}
		}
		if(alreadyPlaying || !cancellable) {
			openNowPlayingArtist();
		}
	}

	/**
	 * Same rule again. The user screen also uses the NowPlaylingRadioFragment tag.
	 */
	private void showNowPlayingUser(Bundle extras) {
		boolean cancellable = false;
		if(extras != null) {
			cancellable = extras.getBoolean("cancellable", false);
		}
		boolean alreadyPlaying = false;
		int entryCount = fragmentManager.getBackStackEntryCount();
		if(entryCount > 1) {
			String tagCurrentFragment = fragmentManager.getBackStackEntryAt(entryCount - 1).getName();
			if(tagCurrentFragment.equals("NowPlaylingLoadingFragment")) {
				alreadyPlaying = true;
			} else if(tagCurrentFragment.equals("NowPlaylingRadioFragment") ||
					tagCurrentFragment.equals("NowPlaylingTracksFragment")) {
				alreadyPlaying = true;
			}
		}
		if(alreadyPlaying || !cancellable) {
			openNowPlayingUser();
		}
	}

	/**
	 * Drops the loading screen first if it is on top, so the error is not left behind a spinner
	 * and back does not return to it.
	 */
	private void showPlaybackError(int messageId, DeezerErrorCode errorEnum) {
		int entryCount = fragmentManager.getBackStackEntryCount();
		if(entryCount >= 1) {
			String tagCurrentFragment = fragmentManager.getBackStackEntryAt(entryCount - 1).getName();
			if(tagCurrentFragment.equals("NowPlaylingLoadingFragment")) {
				fragmentManager.popBackStackImmediate();
			}
		}
		// These three enums get a dialog instead of a toast. ARTIST_NO_RADIO sets only a title and
		// the other two set only a message. A null enum falls through to the toast branch.
		if(errorEnum == DeezerErrorCode.PLAYFI_DEEZER_JSON_ERROR ||
				errorEnum == DeezerErrorCode.PLAYFI_DEEZER_DATA_NOT_FOUND_ERROR ||
				errorEnum == DeezerErrorCode.PLAYFI_DEEZER_ARTIST_NO_RADIO) {
			Bundle bundle = new Bundle();
			if(errorEnum == DeezerErrorCode.PLAYFI_DEEZER_ARTIST_NO_RADIO) {
				bundle.putString("alert_dialog_title", getString(R.string.No_Radio_Channel_Available));
			} else {
				bundle.putString("alert_dialog_message", getString(R.string.Radio_Playback_Failure_message));
			}
			bundle.putString("alert_dialog_positive_button_text", getString(R.string.OK));
			bundle.putSerializable("alert_dialog_task_enum", AlertDialogFragment.AlertTask.PLAYBACK_FAILED);
			showAlertDialog(bundle);
		} else if(messageId != -1) {
			Toast.makeText(this, getString(messageId), Toast.LENGTH_SHORT).show();
		}
	}

	private void showRadioChannels(Bundle extras) {
		openRadioChannels(extras);
	}

	private void openFavoriteChannels() {
		openFavoriteChannelsFragment();
	}

	private void showSimilarArtists(Bundle extras) {
		openSimilarArtists(extras);
	}

	private void showArtistAlbums(Bundle extras) { openArtistAlbums(extras); }

	/**
	 * Track id and name go to the dialog as arguments. The dialog is shown under the tag
	 * addToPlaylist and stays off the back stack.
	 */
	private void showAddToPlaylistDialog(final long trackId, final String trackName) {
		AddToPlaylistDialogFragment dlgFragment = new AddToPlaylistDialogFragment();
		Bundle args = new Bundle();
		args.putLong("com.solrovia.playfi.deezer.extra.track_id", trackId);
		args.putString("com.solrovia.playfi.deezer.extra.track_name", trackName);
		dlgFragment.setArguments(args);
		dlgFragment.show(fragmentManager, "addToPlaylist");
	}

	private void showNowPlayingProgress() {
		openNowPlayingLoading();
	}

	private void showNowPlayingQueue() {
		openNowPlayingQueue();
	}

	/**
	 * Runs LoginTask, whose successful authenticate call resets the controller and returns the
	 * user to the login screen.
	 */
	private void logOut() {
		new LoginTask().execute();
	}

	private void showDeezerError(final DeezerErrorCode errorEnum) {
		// The tag includes the enum name, for example
		// "ErrorDialogPLAYFI_DEEZER_HOURLY_SKIP_LIMIT_REACHED". The same error is not stacked
		// twice while its dialog is present, but different errors can show together.
		if(fragmentManager.findFragmentByTag("ErrorDialog" + errorEnum) == null) {
			AlertDialogFragment dialog = new AlertDialogFragment();
			Bundle args = new Bundle();

			String title = getString(R.string.Amazon_Error);
			String message = errorEnum.name();

			// Network and request failures share one generic message, and the skip limit gets its
			// own title and text. Any other enum shows its raw name as the message.
			if (errorEnum == DeezerErrorCode.LIBCURLE_COULDNT_RESOLVE_HOST ||
					errorEnum == DeezerErrorCode.LIBCURLE_OPERATION_TIMEDOUT ||
					errorEnum == DeezerErrorCode.LIBCURLE_SSL_CONNECT_ERROR ||
					errorEnum == DeezerErrorCode.PLAYFI_DEEZER_REQ_ERROR_FAILED) {
				message = getResources().getString(R.string.Deezer_Generic_Error_String);
			} else if (errorEnum == DeezerErrorCode.PLAYFI_DEEZER_HOURLY_SKIP_LIMIT_REACHED) {
				title = getResources().getString(R.string.Hourly_Skip_Limit_Reached);
				message = getResources().getString(R.string.Hourly_Skip_Limit_Reached_Message);
			}

			args.putString("alert_dialog_title", title);
			args.putString("alert_dialog_message", message);
			args.putString("alert_dialog_positive_button_text", getString(R.string.OK));
			// The enum travels as its ordinal, so reading it back depends on the enum's
			// declaration order.
			args.putInt("error_code_enum", errorEnum.ordinal());
			args.putSerializable("alert_dialog_task_enum", AlertDialogFragment.AlertTask.GENERAL_ERROR);

			dialog.setArguments(args);
			// The dialog cannot be dismissed by back or an outside tap, only by its button.
			dialog.setCancelable(false);

			dialog.show(fragmentManager, "ErrorDialog" + errorEnum);
		}
	}

	/**
	 * Pops the playlist screen only if it is on top, then broadcasts update_favorite_playlist.
	 * This activity does not listen for that action itself.
	 */
	private void onDeletePlaylistSuccess() {
		popFragmentIfTop("PlaylistContentsFragment");
		Intent broadcast = new Intent();
		broadcast.setAction("com.solrovia.playfi.deezer.update_favorite_playlist");
		localBroadcaster.sendBroadcast(broadcast);
	}

	private void showTrackAddedToast(String trackName, String playlistTitle) {
		// A null or empty track name is reported as a new playlist being created, in a short
		// toast. Otherwise a longer toast names the track and the playlist.
		if (trackName == null || trackName.isEmpty()) {
			Toast.makeText(getApplicationContext(), getString(R.string.New_Playlist_Created), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(), trackName + " " + getResources().getString(R.string.Rhapsody_Added_To) + " " + playlistTitle, Toast.LENGTH_LONG).show();
		}
		Intent broadcast = new Intent();
		broadcast.setAction("com.solrovia.playfi.deezer.update_favorite_playlist");
		localBroadcaster.sendBroadcast(broadcast);
	}

	private void showAddTrackFailure(String trackName, String playlistTitle, final boolean alreadyAdded) {
		// The duplicate case sends launch_alert_dialog instead of calling showAlertDialog, so it
		// goes through the receiver and its pause queue. The intent extras become the dialog
		// arguments, and the format string takes track then playlist name.
		if(alreadyAdded) {
			Intent broadcast = new Intent();
			broadcast.putExtra("alert_dialog_title", trackName);
			broadcast.putExtra("alert_dialog_message", String.format(getResources().getString(R.string.Track_Name_Is_Already_Saved_In_Your_Playlist), trackName, playlistTitle));
			broadcast.putExtra("alert_dialog_positive_button_text", getResources().getString(R.string.OK));
			broadcast.putExtra("alert_dialog_task_enum", AlertDialogFragment.AlertTask.TRACK_ALREADY_FAVORITED);
			broadcast.setAction("com.solrovia.playfi.deezer.launch_alert_dialog");
			localBroadcaster.sendBroadcast(broadcast);
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.Unable_To_Add_Track_To_Playlist), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The upgrade fragment is tagged TimeLimitWarningFragment. onBackPressed closes the activity
	 * when that tag is on top.
	 */
	private void showTimeLimitWarning() {
		Fragment frag = new DeezerUpgradeFragment();
		replaceFragment(frag, "TimeLimitWarningFragment");
	}

	/**
	 * The sign-in fragment is tagged LoadingProgressFragment. Back on it calls returnToMainMenu
	 * without popping it.
	 */
	private void showLoadingProgress() {
		Fragment frag;
		frag = new SignInFragment();
		replaceFragment(frag, "LoadingProgressFragment");
	}

	/**
	 * With clearStack true, history is dropped before the push. Every call in this class passes
	 * false. Unlike the other open methods, null extras are set as arguments too.
	 */
	private void openAlbumContents(final Bundle extras, final boolean clearStack) {
		if(clearStack) {
			clearBackStack();
		}
		AlbumContentsFragment albumContents = new AlbumContentsFragment();
		albumContents.setArguments(extras);
		replaceFragment(albumContents, "AlbumContentsFragment");
	}

	private void openPlaylistContents(final Bundle extras) {
		PlaylistContentsFragment2 playlistFragment = new PlaylistContentsFragment2();
		if (extras != null){
			playlistFragment.setArguments(extras);
		}
		replaceFragment(playlistFragment, "PlaylistContentsFragment");
	}

	private void openSearch() {
		Fragment frag;
		frag = new SearchFragment2();
		replaceFragment(frag, "SearchFragment");
	}

	private void openSettingsFragment() {
		Fragment frag;
		frag = new DeezerSettingsFragment();
		replaceFragment(frag, "SettingsFragment");
	}

	private void openMyMp3() {
		Fragment frag;
		frag = new MyMp3Fragment();
		replaceFragment(frag, "MyMp3Fragment");
	}

	private void openMyAlbums() {
		Fragment frag;
		frag = new FavoriteAlbumsFragment();
		replaceFragment(frag, "FavoriteAlbumsFragment");
	}

	private void openMyPlaylists() {
		Fragment frag;
		frag = new MyPlaylistsFragment();
		replaceFragment(frag, "FavoritePlaylistsFragment");
	}

	private void openExploreFragment() {
		Fragment frag;
		frag = new ExploreFragment();
		replaceFragment(frag, "ExploreFragment");
	}

	private void openChartsFragment() {
		Fragment frag;
		frag = new ChartsTabFragment();
		replaceFragment(frag, "ChartsFragment");
	}

	private void openRadioCategoriesFragment() {
		Fragment frag;
		frag = new RadioChannelsFragment();
		replaceFragment(frag, "RadioCategoryFragment");
	}

	private void openArtistContents(final Bundle extras, final boolean clearStack) {
		if(clearStack) {
			clearBackStack();
		}
		ArtistTracksFragment2 artistTracks = new ArtistTracksFragment2();
		if (extras != null) {
			artistTracks.setArguments(extras);
		}
		replaceFragment(artistTracks, "ArtistContentsFragment");
	}

	private void openRadioChannels(final Bundle extras) {
		RadioContentsFragment radioContents = new RadioContentsFragment();
		if (extras != null) {
			radioContents.setArguments(extras);
		}
		replaceFragment(radioContents, "RadioChannelsFragment");
	}

	private void openSimilarArtists(final Bundle extras) {
		SimilarArtistFragment similarArtists = new SimilarArtistFragment();
		if (extras != null) {
			similarArtists.setArguments(extras);
		}
		replaceFragment(similarArtists, "SimilarArtistsFragment");
	}

	private void openArtistAlbums(final Bundle extras) {
		ArtistAlbumsFragment artistAlbums = new ArtistAlbumsFragment();
		if (extras != null) {
			artistAlbums.setArguments(extras);
		}
		replaceFragment(artistAlbums, "ArtistAlbumsFragment");
	}

	private void openFavoriteChannelsFragment() {
		FavoriteChannelsFragment favoriteChannelsFragment = new FavoriteChannelsFragment();
		replaceFragment(favoriteChannelsFragment, "FavoriteChannelsFragment");
	}

	/**
	 * This tag is checked by the showNowPlaying methods, showPlaybackError, onBackPressed and
	 * startSpeakerSearch to find the loading screen.
	 */
	private void openNowPlayingLoading() {
		Fragment frag;
		frag = new DeezerLoadingFragment();
		replaceFragment(frag, "NowPlaylingLoadingFragment");
	}

	/**
	 * The queue screen is pushed over the current screen. openNowPlayingTracks, onBackPressed and
	 * startSpeakerSearch pop it to get back to what lies beneath.
	 */
	private void openNowPlayingQueue() {
		DeezerNowPlayingQueueFragment frag;
		frag = new DeezerNowPlayingQueueFragment();
		replaceFragment(frag, "NowPlayingQueueFragment");
		hideNowPlayingButton();
	}

	private void openNowPlayingTracks() {
		int entryCount = fragmentManager.getBackStackEntryCount();
		// With the queue on top, popping it reveals the entry below instead of stacking another
		// tracks screen. The early return also skips hideNowPlayingButton.
		if(entryCount >= 1) {
			String tagCurrentFragment = fragmentManager.getBackStackEntryAt(entryCount - 1).getName();
			if(tagCurrentFragment.equals("NowPlayingQueueFragment")) {
				fragmentManager.popBackStackImmediate();
				return;
			}
		}
		Fragment frag;
		frag = new DeezerTrackNowPlayingFragment();
		replaceFragment(frag, "NowPlaylingTracksFragment");
		hideNowPlayingButton();
	}

	private void openNowPlayingRadio() {
		Fragment frag;
		frag = new DeezerRadioNowPlayingFragment();
		replaceFragment(frag, "NowPlaylingRadioFragment");
		hideNowPlayingButton();
	}

	/**
	 * The artist screen reuses the NowPlaylingRadioFragment tag, so every tag check treats it as
	 * the radio screen.
	 */
	private void openNowPlayingArtist() {
		Fragment frag;
		frag = new DeezerArtistNowPlayingFragment();
		replaceFragment(frag, "NowPlaylingRadioFragment");
		hideNowPlayingButton();
	}

	private void openNowPlayingUser() {
		Fragment frag;
		frag = new DeezerUserNowPlayingFragment();
		replaceFragment(frag, "NowPlaylingRadioFragment");
		hideNowPlayingButton();
	}

	private void showLoginFailure(final Bundle extras) {
		if(extras != null && extras.containsKey("com.solrovia.playfi.deezer.extra.login_fail_error_code")) {
		}

		// The error enum is read from the login-failure extra. Its name is the default toast text.
		DeezerErrorCode errorEnum = (DeezerErrorCode) extras.getSerializable("com.solrovia.playfi.deezer.extra.login_fail_error_code");
		String toastString = errorEnum.name();

		// These three request or parse failures show a localized title string instead of the enum
		// name.
		if (errorEnum == DeezerErrorCode.PLAYFI_DEEZER_JSON_ERROR ||
				errorEnum == DeezerErrorCode.PLAYFI_DEEZER_REQ_ERROR_EMPTY_REPLY_FROM_SERVER ||
				errorEnum == DeezerErrorCode.PLAYFI_DEEZER_REQ_ERROR_FAILED) {
			toastString = getResources().getString(R.string.Beats_Login_Failed_Title);
		}
		Toast.makeText(this, toastString, Toast.LENGTH_SHORT).show();

		clearBackStack();
		onPermissionsDenied();
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// Storing the new intent lets onResumeFragments read the extras of the latest launch
		// instead of the first one.
		setIntent(intent);
		// Stream quality is set again for the active zone on every new intent.
		deezerSdk.setStreamQuality(sourceManager.getActiveZone());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the pause queue under this key so that onRestoreInstanceState can rebuild it.
		outState.putSerializable("com.solrovia.playfi.deezer.pending_intent_key", pendingIntents);
		super.onSaveInstanceState(outState);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		ArrayList<Intent> list = new ArrayList<Intent>();
		Serializable serialized = savedInstanceState.getSerializable("com.solrovia.playfi.deezer.pending_intent_key");
		// Only Intent elements are copied, and anything else is dropped. If the key is missing,
		// the queue starts empty.
		if (serialized instanceof ArrayList) {
			for (int x = 0; x < ((List) serialized).size(); x++) {
				Object object = ((List) serialized).get(x);
				if (object instanceof Intent) {
					list.add((Intent) object);
				}
			}
		}
		pendingIntents = list;
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is set before re-sending, so the receiver dispatches the queued intents instead
		// of queuing them again.
		isResumed = true;
		// LocalBroadcastManager.sendBroadcast posts delivery to the main looper, so clearing the
		// list right after the loop does not lose these intents.
		for (Intent intent : pendingIntents) {
			localBroadcaster.sendBroadcast(intent);
		}
		pendingIntents.clear();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// From here on, incoming broadcasts are queued until the next onResume.
		isResumed = false;
	}

	private void clearBackStack() {
		if(fragmentManager.getBackStackEntryCount() > 0) {
			// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, and it happens at once
			// rather than on the next frame.
			fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	private void popFragmentIfTop(String tag) {
		// The check is skipped while paused, because popBackStackImmediate after the state is
		// saved throws an IllegalStateException.
		if (isResumed) {
			int entryCount = fragmentManager.getBackStackEntryCount();
			if(entryCount >= 1) {
				String tagCurrentFragment = fragmentManager.getBackStackEntryAt(entryCount - 1).getName();
				if(tagCurrentFragment.equals(tag)) {
					fragmentManager.popBackStackImmediate();
					// After the pop, the newly exposed screen is reloaded if it implements
					// Refreshable.
					if(fragmentManager.getBackStackEntryCount() >= 1) {
						String tagCurrentFragment2 = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
						Fragment currentFragment = fragmentManager.findFragmentByTag(tagCurrentFragment2);
						if (currentFragment instanceof Refreshable) {
							((Refreshable) currentFragment).reloadIfStale();
						}
					}
				}
			}
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		final Intent start = getIntent();
		// Both flags are one-shot. Each is reset in the intent after handling, so a later resume
		// does not repeat the work.
		final boolean launchedExternally = start.getBooleanExtra("DeezerLaunchedErrorDialogExternally", false);
		if (launchedExternally) {
			DeezerErrorCode errorCode = (DeezerErrorCode) start.getSerializableExtra("com.solrovia.playfi.sdk.deezer.error_enum");
			// The extra is cleared and the shared error is cleared before the dialog is shown, so
			// a later resume does not show the same error again.
			start.putExtra("DeezerLaunchedErrorDialogExternally", false);
			GeneralErrorManager.getInstance().clearError();
			showDeezerError(errorCode);
		}
		// Handled here rather than in onCreate so that it also runs after onNewIntent and after
		// the fragments have resumed.
		if (start.getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false)) {
			handleLaunchedExternally();
			start.putExtra("com.solrovia.playfi.extra.launched_externally", false);
		}
	}

	private void handleLaunchedExternally() {
		int entryCount = fragmentManager.getBackStackEntryCount();
		boolean proceed = true;
		// If a tracks screen or a radio-tagged screen (radio, artist or user) is already on top,
		// nothing new is opened.
		if (entryCount > 0) {
			String tagCurrentFragment = fragmentManager.getBackStackEntryAt(entryCount - 1).getName();
			if (tagCurrentFragment.equals("NowPlaylingTracksFragment") ||
					tagCurrentFragment.equals("NowPlaylingRadioFragment")) {
				proceed = false;
			}
		}
		if (proceed) {
			MusicService source = PlayerManager.getInstance().getMusicService(sourceManager.getActiveZone());
			// Opens the now-playing screen that matches the active zone's music service. Any
			// service without a case opens nothing.
			switch (source) {
				case DEEZER_ARTIST:
					openNowPlayingArtist();
					break;
				case DEEZER_TRACK:
					openNowPlayingTracks();
					break;
				case DEEZER_RADIO:
					openNowPlayingRadio();
					break;
				case DEEZER_USER:
					openNowPlayingUser();
					break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		int entryCount = fragmentManager.getBackStackEntryCount();
		// With one entry or none, the platform default handles back. With more, the top tag
		// decides.
		if(entryCount > 1) {
			String tagCurrentFragment = fragmentManager.getBackStackEntryAt(entryCount - 1).getName();
			Fragment currentFragment = fragmentManager.findFragmentByTag(tagCurrentFragment);
			if(currentFragment instanceof SearchableFragment) {
				if(((SearchableFragment) currentFragment).isPaused()) {
					getSupportActionBar().setDisplayShowCustomEnabled(false);
				}
			}
			// The queue pops back to the screen under it. The warning and main menu tags leave
			// through returnToMainMenu plus finish. The login and loading tags call
			// returnToMainMenu without popping.
			switch(tagCurrentFragment) {
				case "NowPlayingQueueFragment":
					fragmentManager.popBackStackImmediate();
					refreshTopFragment();
					break;
				case "TimeLimitWarningFragment":
					returnToMainMenu();
					finish();
					break;
				case "LoginFragment":
					returnToMainMenu();
					break;
				case "LoadingProgressFragment":
					returnToMainMenu();
					break;
				case "MainMenuFragment":
					returnToMainMenu();
					finish();
					break;
				default:
					// Any other screen is popped, then now-playing entries are skipped so back
					// never lands on one. For example, with Main, Album, NowPlaylingLoading,
					// NowPlaylingTracks, Settings, back pops Settings, Tracks and Loading, stops
					// at Album, and refreshes it.
					fragmentManager.popBackStackImmediate();
					do {
						entryCount = fragmentManager.getBackStackEntryCount();
						String currentEntryName = fragmentManager.getBackStackEntryAt(entryCount - 1).getName();
						// When the queue is exposed, it and the entry under it are popped
						// together.
						if (currentEntryName.equals("NowPlayingQueueFragment")) {
							fragmentManager.popBackStackImmediate();
							fragmentManager.popBackStackImmediate();
						} else if (currentEntryName.equals("NowPlaylingTracksFragment") ||
								currentEntryName.equals("NowPlaylingRadioFragment") ||
								currentEntryName.equals("NowPlaylingLoadingFragment")) {
							fragmentManager.popBackStackImmediate();
						} else {
							break;
						}

					} while (fragmentManager.getBackStackEntryCount() > 0);
					// Reloads whatever screen ends up on top, if it implements Refreshable.
					refreshTopFragment();
					break;
			}
		} else {
			// With one entry, super pops it or finishes the activity, following the platform
			// default.
			super.onBackPressed();
		}
	}

	/**
	 * Reloads the top screen if it implements Refreshable and reports itself stale, which
	 * onBackPressed uses after popping.
	 */
	private void refreshTopFragment() {
		if(fragmentManager.getBackStackEntryCount() >= 1) {
			String tagCurrentFragment = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
			Fragment currentFragment = fragmentManager.findFragmentByTag(tagCurrentFragment);
			if (currentFragment instanceof Refreshable) {
				((Refreshable) currentFragment).reloadIfStale();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This pairs with the registration in onCreate. The queue is not delivered after this
		// point.
		localBroadcaster.unregisterReceiver(actionReceiver);
	}

	private void showProgressDialog() {
		// Any earlier spinner is dismissed first, so repeated calls never leave an orphaned
		// dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// No dialog is shown on a finishing activity, since its window may already be going away.
		if (!isFinishing()) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.Please_Wait));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			// Consuming the search and back keys, together with setCancelable(false), keeps the
			// spinner up until hideProgressDialog.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return keyCode == KeyEvent.KEYCODE_SEARCH ||
							keyCode == KeyEvent.KEYCODE_BACK;
				}
			});

			progressDialog = dialog;
			progressDialog.show();
		}
	}

	private void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void startSpeakerSearch() {
		int nowPlayingBackStackEntry = fragmentManager.getBackStackEntryCount();
		if (nowPlayingBackStackEntry > 0) {
			String tagCurrNowPlayingFragment = fragmentManager.getBackStackEntryAt(nowPlayingBackStackEntry - 1).getName();
			// From the queue, two pops remove the queue and the now-playing screen under it.
			if (tagCurrNowPlayingFragment.equals("NowPlayingQueueFragment")) {
				fragmentManager.popBackStackImmediate();
				fragmentManager.popBackStackImmediate();
			}
			// This still tests the original top tag, so the two queue pops above are not followed
			// by a third pop here.
			if (tagCurrNowPlayingFragment.equals("NowPlaylingTracksFragment") ||
					tagCurrNowPlayingFragment.equals("NowPlaylingRadioFragment")) {
				fragmentManager.popBackStackImmediate();
			}
			// If popping exposed the loading screen, it goes too. For example, Main,
			// NowPlaylingLoading, NowPlaylingTracks, NowPlayingQueue ends with Main on top, which
			// is then refreshed.
			int nowPlayingBackStackEntryRefreshed = fragmentManager.getBackStackEntryCount();
			if(nowPlayingBackStackEntryRefreshed > 0) {
				String tagCurrNowPlayingFragmentRefreshed = fragmentManager.getBackStackEntryAt(nowPlayingBackStackEntryRefreshed - 1).getName();
				if(tagCurrNowPlayingFragmentRefreshed.equals("NowPlaylingLoadingFragment")) {
					fragmentManager.popBackStackImmediate();
				}
			}
			int topFragmentBackStackCount = fragmentManager.getBackStackEntryCount();
			if (topFragmentBackStackCount > 0) {
				String tagTopFragment = fragmentManager.getBackStackEntryAt(topFragmentBackStackCount - 1).getName();
				Fragment currentFragment = fragmentManager.findFragmentByTag(tagTopFragment);
				if (currentFragment instanceof Refreshable) {
					((Refreshable) currentFragment).reloadIfStale();
				}
			}
		}
	}
}

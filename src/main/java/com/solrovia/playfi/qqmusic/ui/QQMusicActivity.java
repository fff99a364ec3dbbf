/*
 * Hosts a stack of screens in one container and swaps them through replaceFragment, which adds
 * each new screen to the back stack under a name equal to its fragment tag, so the top screen is
 * found by reading the last entry's name and looking that up by tag. Other components drive
 * navigation with local broadcasts: onCreate registers one receiver that routes each action to a
 * show, pop or refresh helper while the activity is resumed and otherwise queues the intent in
 * pendingIntents. onResume replays the queue, and the save and restore callbacks carry it across
 * recreation. Back handling, sign-out and now-playing refresh all rewrite the same back stack, so
 * they depend on those tags staying consistent.
 */
package com.solrovia.playfi.qqmusic.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.solrovia.playfi.qqmusic.nowplaying.LoadingFragment;
import com.solrovia.playfi.qqmusic.nowplaying.NowPlayingFragment;
import com.solrovia.playfi.qqmusic.ui.artist.AlphaPickerDialogFragment;
import com.solrovia.playfi.qqmusic.ui.artist.ArtistCategoryFragment;
import com.solrovia.playfi.qqmusic.ui.artist.ArtistTracksFragment2;
import com.solrovia.playfi.qqmusic.ui.artist.CategoryTabsFragment;
import com.solrovia.playfi.qqmusic.ui.login.LoginFragment;
import com.solrovia.playfi.qqmusic.ui.mymusic.MyMusicFragment;
import com.solrovia.playfi.qqmusic.ui.mymusic.MyMusicTracksFragment;
import com.solrovia.playfi.qqmusic.ui.newmusic.NewMusicFragment;
import com.solrovia.playfi.qqmusic.ui.search.SearchFragment2;
import com.solrovia.playfi.sdk.playback.OperationResult;
import com.solrovia.playfi.sdk.playback.QQMusicException;
import com.solrovia.playfi.sdk.playback.LibraryManager;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.SearchableFragment;
import com.polk.playfi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Main QQMusic activity hosting the QQMusic fragments.
 */

public class QQMusicActivity extends PlayFiAppCompatActivityWithMasterVolume {
	
    private final String logPrefix ="QQMusicActivity - ";
    /**
     * True only between onResume and onPause; the broadcast receiver reads it to decide between
     * handling an intent and queuing it.
     */
    private boolean resumed;
	private FragmentManager fragmentManager;
	private BroadcastReceiver actionReceiver;
	private ApplicationSingleton playFiManager;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Broadcasts received while not resumed, kept in arrival order; onResume re-sends and clears
	 * them, and onRestoreInstanceState replaces the whole list.
	 */
	private ArrayList<Intent> pendingIntents = new ArrayList<Intent>();

    /**
     * Bundle key under which pendingIntents is saved and restored.
     */
    private final static String PENDING_INTENT_KEY = "com.solrovia.playfi.qqmusic.pending_intent_key";

    private LibraryManager qqMusicSdk;
	private QQMusicUiManager playerManager;
	
	/**
	 * Maps a player error to a string resource id. FILE_SIZE_TOO_SMALL and
	 * AUDIO_DURATION_TOO_SHORT share one message, and any value not listed keeps the
	 * Server_Temporarily_Unavailable default. The argument must be non-null, since switching on a
	 * null enum throws NullPointerException.
	 */
	public static int getErrorMessageResource(PlayerTypes.PlayerError error) {

		int message = R.string.Server_Temporarily_Unavailable;
		switch (error) {
		case FILE_SIZE_TOO_SMALL:
		case AUDIO_DURATION_TOO_SHORT:
			message = R.string.File_Format_Error_Too_Short;
			break;
		case SAMPLE_RATE_NOT_SUPPORTED:
			message = R.string.File_Format_Error_Sample_Rate;
			break;
		case BIT_DEPTH_NOT_SUPPORTED:
			message = R.string.File_Format_Error_Bit_Depth;
			break;
		case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
			message = R.string.File_Format_Error_Channels;
			break;
		case UNKNOWN_FILE_FORMAT:
			message = R.string.File_Format_Error_Unknown;
			break;
		case UNSUPPORTED_FILE_FORMAT:
			message = R.string.File_Format_Error_Unsupported;
			break;
		case COULD_NOT_CONNECT_TO_STREAMING_SERVER:
			message = R.string.File_Format_Error_Server_Issue;
			break;
		}

		return message;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {

        Log.d("QQMusicActivity", "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_activity);

        qqMusicSdk = LibraryManager.getInstance();
		playerManager = QQMusicUiManager.getInstance();
		playFiManager = ApplicationSingleton.getInstance();
		
		// Any failure of init aborts onCreate with a RuntimeException, so the activity never goes
		// on to run with an uninitialised library.
		try {
			qqMusicSdk.init(getApplicationContext());
		}catch (final Exception e) {
			throw new RuntimeException("Failed to initialize QQMusic SDK");
		}

		// Resolves the ab_main_icon theme attribute to a resource id, so the action bar icon
		// follows the current theme.
		final TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.ab_main_icon, typedValue, true);
        
        final int resourceId = typedValue.resourceId;
        getSupportActionBar().setIcon(resourceId);
        getSupportActionBar().setTitle("");
		fragmentManager = getSupportFragmentManager();

        // The main menu is pushed only on a fresh start; after recreation the FragmentManager
        // restores the saved back stack itself, and pushing again would stack a second menu.
        if (savedInstanceState == null) {
            showMainMenu();
        }

        // Each action added here is matched by a branch in the receiver below; an action handled
        // there but missing from the filter would never be delivered.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.qqmusic.search_fragment");
        filter.addAction("com.solrovia.playfi.qqmusic.my_music_fragment");
        filter.addAction("com.solrovia.playfi.qqmusic.my_music_tracks_fragment");
        filter.addAction("com.solrovia.playfi.qqmusic.new_music_fragment");
        filter.addAction("com.solrovia.playfi.qqmusic.music_library_fragment");
        filter.addAction("com.solrovia.playfi.qqmusic.categoryby_fragment");
        filter.addAction("com.solrovia.playfi.qqmusic.alpha_picker_dialog_fragment");
        filter.addAction("com.solrovia.playfi.qqmusic.music_library_artist_tracks_fragment");
        filter.addAction("com.solrovia.playfi.qqmusic.log_out");
        filter.addAction("com.solrovia.playfi.qqmusic.now_playing_fragment");
        filter.addAction("com.solrovia.playfi.qqmusic.nowplaying_progress_fragment");
        filter.addAction("com.solrovia.playfi.qqmusic.now_playing_failure");
        filter.addAction("com.solrovia.playfi.qqmusic.pop_now_playing_fragment");
        filter.addAction("com.solrovia.playfi.qqmusic.pop_login_fragment");
        filter.addAction("com.solrovia.playfi.qqmusic.alert_dialog_fragment");
        filter.addAction("com.solrovia.playfi.qqmusic.logout_completed_launch_mymusic_fragment");

        // The receiver is registered here and unregistered in onDestroy, so it stays registered
        // through pause and resume and relies on the resumed flag instead.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        actionReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Intents arriving while paused are queued and re-sent from onResume()
                if (!resumed) {
                    // Queuing keeps fragment transactions from being committed after the
                    // activity's state has been saved, where commit() would throw
                    // IllegalStateException.
                    pendingIntents.add(intent);
                } else {
                    final String action = intent.getAction();
                    if (action.equals("com.solrovia.playfi.qqmusic.search_fragment")) {
                        onPermissionsDenied();

                    } else if (action.equals("com.solrovia.playfi.qqmusic.pop_login_fragment")) {
                        // Pops only when the top entry is the login screen, and immediately, so a
                        // broadcast handled right after sees the updated stack.
                        final int count = fragmentManager.getBackStackEntryCount();
                        if (count >= 1 && fragmentManager.getBackStackEntryAt(count - 1).getName().equals("LoginFragment")){
                            fragmentManager.popBackStackImmediate();
                        }

                    } else if (action.equals("com.solrovia.playfi.qqmusic.my_music_fragment")) {
                        // The extras may carry an error_message, which showMainFragment shows as a
                        // toast before choosing between the My Music and login screens.
                        showMainFragment(intent.getExtras());
                    } else if (action.equals("com.solrovia.playfi.qqmusic.my_music_tracks_fragment")) {
                        // A missing station id arrives as -1 and is passed on unchanged.
                        showStationTracks(intent.getIntExtra("com.solrovia.playfi.qqmusic.extra.station_id", -1),
                                intent.getStringExtra("com.solrovia.playfi.qqmusic.extra.station_name"));
                    } else if (action.equals("com.solrovia.playfi.qqmusic.new_music_fragment")) {
                        onRationaleDeclined();

                    } else if (action.equals("com.solrovia.playfi.qqmusic.music_library_fragment")) {
                        showMusicLibrary();
                    } else if (action.equals("com.solrovia.playfi.qqmusic.categoryby_fragment")) {
                        showCategoryBy(intent.getExtras());
                    } else if (action.equals("com.solrovia.playfi.qqmusic.alpha_picker_dialog_fragment")) {
                        showAlphaPicker();
                    } else if (action.equals("com.solrovia.playfi.qqmusic.music_library_artist_tracks_fragment")) {
                        showArtistTracks(intent.getExtras());
                    } else if (action.equals("com.solrovia.playfi.qqmusic.log_out")) {
                        logout();
                    } else if (action.equals("com.solrovia.playfi.qqmusic.nowplaying_progress_fragment")) {
                        startSpeakerSearch();
                    } else if (action.equals("com.solrovia.playfi.qqmusic.now_playing_fragment")) {
                        onPermissionsGranted();
                    } else if (action.equals("com.solrovia.playfi.qqmusic.alert_dialog_fragment")) {
                        showAlertDialog(intent.getExtras());
                    } else if (action.equals("com.solrovia.playfi.qqmusic.logout_completed_launch_mymusic_fragment")) {
                        onLogoutCompleted();
                    } else if (action.equals("com.solrovia.playfi.qqmusic.now_playing_failure")) {
                        // error_code defaults to 0 when absent; the serialized exception is
                        // optional, and when present its OperationResult takes precedence in
                        // showError.
                        final int messageResourceId = intent.getIntExtra("error_code", 0);
                        final QQMusicException operationException = (QQMusicException) intent.getSerializableExtra("error_code_enum");
                        final OperationResult operationError = operationException != null ? operationException.getResult() : null;
                        showError(messageResourceId, operationError);
                    } else if (action.equals("com.solrovia.playfi.qqmusic.pop_now_playing_fragment")) {
                        // A positive error_code is used as a string resource id for the toast; 0
                        // or a missing extra skips the toast, and the now-playing screens are
                        // removed either way.
                        final int nowPlayingContentError = intent.getIntExtra("error_code", 0);
                        if (!isFinishing() && nowPlayingContentError > 0)
                            Toast.makeText(getApplicationContext(), nowPlayingContentError, Toast.LENGTH_SHORT).show();
                        refreshNowPlaying();
                    }
                }
            }
        };

        localBroadcastManager.registerReceiver(actionReceiver, filter);
	}

	@Override
	protected boolean isServiceRootActivated() {
		return true;
	}

	/**
	 * The key is whatever ApplicationSingleton returns for ServiceType.QQMUSIC; together with the
	 * two neighbouring overrides it marks this activity as that service's root.
	 */
	@Override
	protected String getServiceRootActivityKey() {
		return ApplicationSingleton.getInstance().getActivityClassName(ApplicationSingleton.ServiceType.QQMUSIC);
	}

	@Override
	protected ApplicationSingleton.ServiceType getCurrentService() {
		return ApplicationSingleton.ServiceType.QQMUSIC;
	}
	
	/**
	 * After the base behaviour, sends pop_now_playing to this activity's own receiver, which
	 * removes the now-playing screens, or queues the intent if the activity is paused. The null
	 * check covers calls made before onCreate has set the manager.
	 */
	@Override
	protected void closeNowPlayingUIIfNeeded() {
		super.closeNowPlayingUIIfNeeded();
		if (localBroadcastManager != null){
			final Intent intent = new Intent();
			intent.setAction("com.solrovia.playfi.qqmusic.pop_now_playing_fragment");
			localBroadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Pops the top fragment from the backstack if it is the one specified by <code>fragmentTag</code>
	 * @param fragmentTag
	 * @return <code>true</code> if and only if the top fragment was found and popped.
	 */
	private boolean popBackStackIfTop(String fragmentTag){
		// popBackStack only schedules the pop, so the entry is still counted until pending
		// transactions run; a transaction committed right afterwards runs after the pop.
		final int count = fragmentManager.getBackStackEntryCount();
		if (count >= 1 && fragmentManager.getBackStackEntryAt(count - 1).getName().equals(fragmentTag)) {
			fragmentManager.popBackStack();
			return true;
		}
		return false;
	}

    private void showMainFragment(final Bundle args){
        if (args != null && args.containsKey("error_message")) {
            final String toastMsg = args.getString("error_message");
            Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
        }

        // The connection state alone decides the screen: connected goes to My Music, otherwise to
        // login with the same arguments.
        if (qqMusicSdk.isConnected()) {
            showMyMusicFragment(args);
        } else {
            showLoginFragment(args);
        }
    }

    private void showStationTracks(final int stationId, final String stationName){
        showMyMusicTracksFragment(stationId, stationName);
    }

    /**
     * Handles the search_fragment action by pushing the search screen.
     */
    private void onPermissionsDenied(){
        showSearchFragment();
    }

    /**
     * Handles the new_music_fragment action by pushing the new-music screen.
     */
    private void onRationaleDeclined(){
        showNewMusicFragment();
    }

    private void showMusicLibrary(){
        showCategoryFragment();
    }

    private void showCategoryBy(final Bundle args){
        showCategoryByFragment(args);
    }

    private void showAlphaPicker(){
        // Shown with show() rather than replaceFragment, so it gets no back-stack entry;
        // showNowPlayingFragment finds it again by this tag to dismiss it.
        AlphaPickerDialogFragment alphaFragment = new AlphaPickerDialogFragment();
        alphaFragment.show(getSupportFragmentManager(),  "AlphaPickerDialogFragment");
    }

    private void showAlertDialog(final Bundle args){
        QQMusicAlertDialogFragment alertDialogFragment = new QQMusicAlertDialogFragment();
        if (args != null) alertDialogFragment.setArguments(args);
        // Not cancelable, so neither back nor an outside touch dismisses it; the dialog fragment
        // must close itself.
        alertDialogFragment.setCancelable(false);
        alertDialogFragment.show(getSupportFragmentManager(), "AlertDialogFragment");
    }

    private void showArtistTracks(final Bundle args){
        showArtistTracksFragment(args);
    }

    private void onLogoutCompleted(){
        // Removes the My Music screens from the back stack and then pushes the login screen, so
        // back from login does not lead to a signed-in screen.
        if (fragmentManager != null) {
            int stackSize = fragmentManager.getBackStackEntryCount();

            // Each pop removes the matching entry at index i together with any entries above it.
            for (int i = stackSize - 1; i >= 0; i--) {
                String fragmentTag = fragmentManager.getBackStackEntryAt(i).getName();
                if (fragmentTag.equals("MyMusicTracksFragment") || fragmentTag.equals("MyMusicFragment")) {
                    fragmentManager.popBackStackImmediate(fragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }

            showLoginFragment(null);
        }
    }

    private void logout(){
        // The sign-out call runs in LogoutTask's doInBackground, and its result is handled in
        // onPostExecute; the empty array is passed because doLogout ignores its parameters.
        LogoutTask mLogoutTask = new LogoutTask();
        mLogoutTask.execute(new Void[0]);
    }

    public void showError(final int messageResourceId, final OperationResult operationError){
        String message = null;
        final int count = fragmentManager.getBackStackEntryCount();
        // Uses count > 1, so a loading screen that is the only entry is left in place, while one
        // above other screens is removed before the message shows.
        if (count > 1 && fragmentManager.getBackStackEntryAt(count - 1).getName().equals("NowPlayingLoadingFragment")){
            fragmentManager.popBackStack();
        }

        // An OperationResult wins over the resource id: QQMUSIC_UNAVAILABLE gives its own message,
        // and every other result gives the generic server error. Without one, the id is used
        // unless it is -1. For example, a failure broadcast with no error_code yields 0, which is
        // not -1, so getString(0) throws, the exception is caught, message stays null and no toast
        // appears.
        if(operationError != null){
            final int messageResource = (operationError == OperationResult.QQMUSIC_UNAVAILABLE) ? R.string.QQMusic_Unavailable_Message : R.string.Server_Error_Please_Try_Again_Later;
            message = getResources().getString(messageResource);
        } else if (messageResourceId != -1) {
            try{
                message = getString(messageResourceId);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        // No toast is shown while the activity is finishing.
        if (message != null && !isFinishing())
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles the nowplaying_progress action by pushing the loading screen.
     */
    public void startSpeakerSearch(){
        showNowPlayingLoadingFragment();
    }

    public void onPermissionsGranted(){
        showNowPlayingFragment();
    }

	/**
	 * If a now-playing fragment is still attached under its tag, the inherited refreshState runs
	 * before the login screen replaces it.
	 */
	private void showLoginFragment(final Bundle args) {

        Fragment f = fragmentManager.findFragmentByTag("NowPlayingFragment");
        if (f != null){
            refreshState();
        }

        final LoginFragment loginFragment = new LoginFragment();

        if (args != null)
            loginFragment.setArguments(args);

		replaceFragment(loginFragment, "LoginFragment");
	}

	private void showMyMusicFragment(final Bundle args) {
		// Drops a login screen from the top first so it does not stay beneath My Music; the queued
		// pop runs before the replace committed next.
		popBackStackIfTop("LoginFragment");
		final MyMusicFragment myMusicFragment = new MyMusicFragment();

        if (args != null)
            myMusicFragment.setArguments(args);

		replaceFragment(myMusicFragment, "MyMusicFragment");
	}

	private void showMyMusicTracksFragment(final int stationId, final String stationName) {
		MyMusicTracksFragment myMusicTracksFragment = new MyMusicTracksFragment();
		Bundle args = new Bundle();
		// Same extra keys the receiver reads, so the tracks fragment receives the id and name
		// under the broadcast's names.
		args.putInt("com.solrovia.playfi.qqmusic.extra.station_id", stationId);
		args.putString("com.solrovia.playfi.qqmusic.extra.station_name", stationName);
		myMusicTracksFragment.setArguments(args);
		replaceFragment(myMusicTracksFragment, "MyMusicTracksFragment");
	}

	private void showNewMusicFragment() {
		NewMusicFragment newMusicFragment = new NewMusicFragment();
		replaceFragment(newMusicFragment, "NewMusicFragment");
	}
	
	private void showCategoryFragment() {
		ArtistCategoryFragment categoryFragment = new ArtistCategoryFragment();
		replaceFragment(categoryFragment, "CategoryFragment");
	}
	
	private void showCategoryByFragment(final Bundle args) {
		CategoryTabsFragment artistTabsFragment = new CategoryTabsFragment();
        if (args != null)
            artistTabsFragment.setArguments(args);
		replaceFragment(artistTabsFragment, "CategoryByFragment");
	}
	
	private void showArtistTracksFragment(final Bundle args){
		ArtistTracksFragment2 artistTracksFragment = new ArtistTracksFragment2();

        if (args != null)
            artistTracksFragment.setArguments(args);

		replaceFragment(artistTracksFragment, "ArtistTracksFragment");
	}

    /**
     * Tagged NowPlayingLoadingFragment, the name that showError, refreshNowPlayingFragment and
     * onBackPressed look for when removing it.
     */
    private void showNowPlayingLoadingFragment() {
        LoadingFragment f = new LoadingFragment();
        replaceFragment(f, "NowPlayingLoadingFragment");
        hideNowPlayingButton();
    }
	
	private void showNowPlayingFragment() {
        // At most one dialog is dismissed: if the alert dialog is open it is closed and an open
        // alpha picker is left as is.
        hideNowPlayingButton();
        if (fragmentManager.findFragmentByTag("AlertDialogFragment") != null){
            final QQMusicAlertDialogFragment alertDialogFragment = (QQMusicAlertDialogFragment) fragmentManager.findFragmentByTag("AlertDialogFragment");
            alertDialogFragment.dismiss();
        } else if (fragmentManager.findFragmentByTag("AlphaPickerDialogFragment") != null){
            final AlphaPickerDialogFragment alphaPickerDialogFragment = (AlphaPickerDialogFragment) fragmentManager.findFragmentByTag("AlphaPickerDialogFragment");
            alphaPickerDialogFragment.dismiss();
        }

		NowPlayingFragment nowPlayingFragment = new NowPlayingFragment();
		replaceFragment(nowPlayingFragment, "NowPlayingFragment");
	}
	
	private void showSearchFragment() {
		SearchFragment2 searchFragment = new SearchFragment2();
		replaceFragment(searchFragment, "SearchFragment");
	}
	
	/**
	 * Becomes the bottom entry on a fresh start; onBackPressed treats it as the point where the
	 * activity finishes.
	 */
	private void showMainMenu() {
		QQMusicMainMenuFragment mainMenuFragment = new QQMusicMainMenuFragment();
		replaceFragment(mainMenuFragment, "MainMenuFragment");
	}
	
	private void replaceFragment(final Fragment newFragment, final String newFragmentTag) {
		// Before replacing, a paused searchable screen on top has its search view unfocused and
		// the custom action bar view hidden, so the search box does not stay over the next screen.
		int count = fragmentManager.getBackStackEntryCount();
		
		if (count > 0) {
			final String oldFragmentTag = fragmentManager.getBackStackEntryAt(count - 1).getName();

			final Fragment oldFragment = fragmentManager.findFragmentByTag(oldFragmentTag);

	        if (oldFragment instanceof SearchableFragment && ((SearchableFragment) oldFragment).isPaused()){
				View v = getSupportActionBar().getCustomView();
				if (v instanceof SearchView){
					((SearchView)v).clearFocus();
				}
				getSupportActionBar().setDisplayShowCustomEnabled(false);
			}
		}
		
		final FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The tag and the back-stack name are the same string; every lookup of the top fragment
		// relies on this pairing.
		transaction.replace(R.id.fragment_container, newFragment, newFragmentTag);
		transaction.addToBackStack(newFragmentTag);
		transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
		// commit() is asynchronous, so the back-stack count read by a later call changes only once
		// the transaction has run.
		transaction.commit();
	}

    @Override
	protected void onNewIntent(final Intent intent){
		super.onNewIntent(intent);
		setIntent(intent);
		qqMusicSdk.setZone(playFiManager.getActiveZone());
	}

    private void refreshNowPlaying(){
        refreshNowPlayingFragment();
    }

    /**
     * Pops now-playing first and then a loading screen, in that order, because loading sits
     * beneath now-playing when both were pushed; immediate pops let each re-read count see the
     * change. For example, [MainMenu, MyMusic, NowPlayingLoading, NowPlaying] becomes [MainMenu,
     * MyMusic], and MyMusic is refreshed if it is Refreshable.
     */
    private void refreshNowPlayingFragment(){
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0 && fragmentManager.getBackStackEntryAt(count - 1).getName().equals("NowPlayingFragment")){
            fragmentManager.popBackStackImmediate();
        }

        count = fragmentManager.getBackStackEntryCount();
        if (count > 0 && fragmentManager.getBackStackEntryAt(count - 1).getName().equals("NowPlayingLoadingFragment")){
            fragmentManager.popBackStackImmediate();
        }

        count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            final String fragmentName = fragmentManager.getBackStackEntryAt(count - 1).getName();

            Fragment fragment = fragmentManager.findFragmentByTag(fragmentName);
            if (fragment instanceof Refreshable) {
                Refreshable refreshableFragment = (Refreshable) fragment;
                refreshableFragment.refresh();
            }
        }
    }

    private void resumeNowPlayingIfNeeded(){
        // An empty stack counts as not showing now-playing; the screen is pushed only if it is not
        // already on top and the active zone is playing QQMUSIC_MEDIA.
        int count = fragmentManager.getBackStackEntryCount();

        boolean showNowPlayingFragment = count <= 0 || !fragmentManager.getBackStackEntryAt(count - 1).getName().equals("NowPlayingFragment");

        if (showNowPlayingFragment && PlayerManager.getInstance().getMediaType(playFiManager.getActiveZone()) == PlayerTypes.MusicService.QQMUSIC_MEDIA)
            showNowPlayingFragment();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        final Intent i = getIntent();
        // The flag is cleared on the intent after use, so later resumes of the same intent do not
        // push now-playing again.
        if (i.getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false)){
            resumeNowPlayingIfNeeded();
            i.putExtra("com.solrovia.playfi.extra.launched_externally", false);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        // Saves the queue so intents received while paused survive recreation.
        savedInstanceState.putSerializable(PENDING_INTENT_KEY, pendingIntents);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedState) {
        // Keeps only elements of a saved ArrayList that are Intents; a missing key yields null,
        // fails the instanceof test and leaves an empty queue.
        ArrayList<Intent> intents = new ArrayList<Intent>();
        final Serializable serializableIntents = savedState.getSerializable(PENDING_INTENT_KEY);

        if (serializableIntents instanceof ArrayList) {
            for (int i = 0; i < ((List) serializableIntents).size(); i++) {
                final Object object = ((List) serializableIntents).get(i);
                if (object instanceof Intent) {
                    intents.add((Intent) object);
                }
            }
        }

        pendingIntents = intents;

        super.onRestoreInstanceState(savedState);
    }

    @Override
	protected void onResume(){
		super.onResume();
        // resumed is set before the replay so re-sent intents are handled, not queued again;
        // LocalBroadcastManager posts delivery to the main looper, so the receiver runs only after
        // this loop ends and the list is cleared.
        resumed = true;
        for (Intent resumeIntent : pendingIntents){
            localBroadcastManager.sendBroadcast(resumeIntent);
        }
        pendingIntents.clear();
	}

    @Override
    protected void onPause(){
        super.onPause();
        // From here until the next onResume the receiver queues every intent.
        resumed = false;
    }

    private void clearBackStack(){
        // Pops count times from the top down; index count - (i + 1) is always the current top,
        // because each immediate pop removes one entry. For count 3 it reads indices 2, 1 and 0.
        int count = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < count; i++){
            final String fragmentTag = fragmentManager.getBackStackEntryAt(count - (i + 1)).getName();
            final Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
            if (fragment instanceof SearchableFragment && ((SearchableFragment) fragment).isPaused())
                getSupportActionBar().setDisplayShowCustomEnabled(false);

            fragmentManager.popBackStackImmediate();
        }
    }

	@Override
	public void onBackPressed() {
		// With one entry or none, the base class handles back. Otherwise the top screen decides: a
		// searchable screen is popped, the main menu finishes the activity, My Music resets to a
		// fresh main menu, and now-playing is popped along with a loading screen beneath it.
		int count = fragmentManager.getBackStackEntryCount();
		if (count > 1) {
			final String currentFragmentTag = fragmentManager.getBackStackEntryAt(count - 1).getName();
			final String previousFragmentTag;

			final Fragment currentFragment = fragmentManager.findFragmentByTag(currentFragmentTag);

			if (currentFragment instanceof SearchableFragment){
				SearchableFragment searchableFragment = (SearchableFragment) currentFragment;

				if (searchableFragment.isPaused()){
					getSupportActionBar().setDisplayShowCustomEnabled(false);
				}
				fragmentManager.popBackStackImmediate();
			} else if (currentFragmentTag.equals("MainMenuFragment")) {
                returnToMainMenu();
				finish();
				return;
			} else if (currentFragmentTag.equals("MyMusicFragment")) {
				// Returns early, so the new main menu is not refreshed by the code below.
				clearBackStack();
				showMainMenu();
				return;
			} else {
                if (currentFragmentTag.equals("NowPlayingFragment")){
                    refreshState();
                    fragmentManager.popBackStackImmediate();

                    count = fragmentManager.getBackStackEntryCount();
                    if (fragmentManager.getBackStackEntryAt(count - 1).getName().equals("NowPlayingLoadingFragment")){
                        AppLog.log("QQMusicActivity", "QQMusicActivity - NOW_PLAYING_LOADING_FRAGMENT_TAG after NOW_PLAYING_FRAGMENT_TAG");
                        fragmentManager.popBackStackImmediate();
                    }
                } else {
                    fragmentManager.popBackStackImmediate();
                }
			}
			// Whatever is on top after the pop is refreshed if it is Refreshable, so it can reload
			// state that changed while it was covered.
			count = fragmentManager.getBackStackEntryCount();
			if (count >= 1) {
				previousFragmentTag = fragmentManager.getBackStackEntryAt(count-1).getName();
				final Fragment previousFragment = fragmentManager.findFragmentByTag(previousFragmentTag);

				if (previousFragment instanceof Refreshable){
					((Refreshable) previousFragment).refresh();
				}
			}
		} else {
            super.onBackPressed();
        }
	}

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Matches the registration in onCreate; intents still queued at this point are not
        // delivered to this instance.
        localBroadcastManager.unregisterReceiver(actionReceiver);
    }

    /**
     * Uses the outer activity's library and broadcast manager, so its result goes through the same
     * receiver as any other action.
     */
    private class LogoutTask extends DefaultPriorityAsyncTask {

        @Override
        protected void onPostExecute(final Object result){
            onLogoutResult((OperationResult) result);
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            return doLogout((Void[]) params);
        }

        /**
         * Returns SUCCESS unless the library call throws, in which case it returns INTERNAL_ERROR;
         * the parameters are ignored.
         */
        protected OperationResult doLogout(Void... voids) {

            OperationResult result = OperationResult.SUCCESS;

            try {
                // LibraryManager.connect() releases the core's session: this is the sign-out.
                qqMusicSdk.connect();
            } catch (final Exception e) {
                result = OperationResult.INTERNAL_ERROR;
            }

            return result;
        }

        protected void onLogoutResult(final OperationResult result){
            // Only SUCCESS sends the completion broadcast, which leads to onLogoutCompleted;
            // INTERNAL_ERROR ends with no change to the screens.
            if (result == OperationResult.SUCCESS){
                final Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.qqmusic.logout_completed_launch_mymusic_fragment");
                localBroadcastManager.sendBroadcast(intent);
            }
        }
    }
}

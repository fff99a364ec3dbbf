/*
 * Shows the Dropbox track playing in the active zone: a title from the file path, album art,
 * elapsed and total time with a progress bar, and play, skip, shuffle and repeat buttons.
 * onCreateView and initViews build the views, and onActivityCreated fills them once. After that, a
 * PollingThread started in onResume, and stopped in onPause or onDestroy, is given
 * TrackUpdateHandler, and each message that handler receives runs handleUpdate. A non-cancelable
 * wait dialog can stay up until a poll finds a selected track, an available player and a session;
 * ProgressHandler then dismisses it. When no current content is left, a local broadcast with the
 * pop_now_playing_fragment action is sent.
 */
package com.solrovia.playfi.dropbox.nowplaying;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.solrovia.playfi.PlayFiSeekBar;
import com.solrovia.playfi.PollingThread;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.dropbox.Content;
import com.solrovia.playfi.sdk.dropbox.DropboxManager;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;

public class NowPlayingFragment extends Fragment {
	/**
	 * Shared singletons fetched in onCreate; the state checks below ask them about the zone that
	 * getActiveZone returns at the time of each call.
	 */
	private DropboxManager dropboxPlaylist;
	private PlayerManager player;
	private ApplicationSingleton device;
	/**
	 * Set in onAttach, which runs before onCreate and onCreateView, so the click handlers and
	 * polls that broadcast can use it.
	 */
	private LocalBroadcastManager broadcastManager;
	private PlayFiController controller;

	/**
	 * Built in onActivityCreated, before onResume hands it to the polling thread.
	 */
	private TrackUpdateHandler updateHandler;
	/**
	 * Null whenever no polling thread runs; onResume creates one only when null, and onPause and
	 * onDestroy stop and clear it, so at most one exists at a time.
	 */
	private PollingThread pollingThread;

	private TextView trackTitleText;
	private TextView trackArtistText;
	private TextView trackAlbumText;

	private TextView timeElapsedText;
	/**
	 * Despite its name, this holds the total-time text view found in initViews.
	 */
	private TextView albumArtOverlay;
	private SeekBar progressSeekBar;
	private ProgressBar progressBar;
	private ImageView albumArtView;
	private RelativeLayout albumArtOverlayHolder;
	private Animation fadeInAnimation, fadeOutAnimation;

	private ImageButton playPauseButton;
	private ImageButton forwardButton, previousButton;
	private ImageButton shuffleButton, repeatButton;

	/**
	 * Drawable id resolved from the now_playing_art theme attribute; it is shown whenever there is
	 * no album art bitmap to draw.
	 */
	private int defaultArtResId;

	/**
	 * overlayShowing tracks whether the time overlay over the art is visible; showOverlayOnStart
	 * stays true until the first tap on the art or until playback passes the start, and while it
	 * is true, taps do not toggle the overlay.
	 */
	private boolean overlayShowing;
	private boolean showOverlayOnStart;
	/**
	 * Set by updateAlbumArt when the bitmap reference changes or is null, and cleared only in
	 * checkPlaybackState once the player has a session; while it is set, each updateAlbumArt
	 * redraws the art. albumArt is compared by identity, not by content.
	 */
	private boolean albumArtChanged;
	private Bitmap albumArt;
	private Content currentTrack;

	private final String logTag = "com.solrovia.playfi";
	private final String logPrefix = "NowPlayingFragment - ";

	private ContextThemeWrapper themeWrapper;

	private ProgressDialog waitDialog = null;
	/**
	 * Default text until the first updateProgress replaces both builders.
	 */
	private StringBuilder elapsedTime = new StringBuilder("0:00");
	private StringBuilder totalTime = new StringBuilder("0:00");

	/**
	 * When true, polls leave the progress display alone; checkPlaybackState is its only reader
	 * here.
	 */
	private boolean progressLocked = false;
	/**
	 * Created with the fragment, so the no-arg Handler constructor binds it to the looper of the
	 * thread that constructs the fragment; onDestroyView and checkPlaybackState post message 0 to
	 * it to dismiss the wait dialog.
	 */
	private ProgressHandler progressHandler = new ProgressHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		dropboxPlaylist = DropboxManager.getInstance();
		controller = PlayFiController.getInstance();
		player = PlayerManager.getInstance();
		device = ApplicationSingleton.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating through a ContextThemeWrapper applies Theme_Dropbox to this fragment's views
		// without changing the activity's theme.
		themeWrapper = new ContextThemeWrapper(inflater.getContext(), R.style.Theme_Dropbox);
		LayoutInflater localInflater = (LayoutInflater) themeWrapper
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = localInflater.inflate(R.layout.generic_fragment_now_playing, container, false);

		TypedValue value = new TypedValue();
		FragmentActivity currentActivity = getActivity();
		// The default art attribute is resolved from the activity's theme, not from themeWrapper.
		currentActivity.getTheme().resolveAttribute(R.attr.now_playing_art, value, true);
		defaultArtResId = value.resourceId;

		// Update ActionBar Title
		if (currentActivity instanceof AppCompatActivity) {
			ActionBar mActionBar = ((AppCompatActivity) currentActivity).getSupportActionBar();
			mActionBar.setTitle(getResources().getString(R.string.Dropbox_Music_Player));
			mActionBar.setIcon(new ColorDrawable(ContextCompat.getColor(currentActivity, android.R.color.transparent)));

			// setStatusBarColor exists only from Lollipop, hence the version check; onDestroyView
			// puts back the normal colours.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				currentActivity.getWindow().setStatusBarColor(getResources()
						.getColor(R.color.rhapsody_material_now_playing_colorPrimaryDark));
			}

			mActionBar.setBackgroundDrawable(
					new ColorDrawable(getResources().getColor(R.color.rhapsody_material_now_playing_colorPrimary)));
			mActionBar.setDisplayShowHomeEnabled(true);

			mActionBar.setDisplayHomeAsUpEnabled(true);

			if (currentActivity instanceof PlayFiAppCompatActivityWithMasterVolume) {
				((PlayFiAppCompatActivityWithMasterVolume) currentActivity).updateBackground(
						new ColorDrawable(getResources().getColor(R.color.rhapsody_material_now_playing_colorPrimary)),
						true);
			}

		}

		// Inflates different art holders in case we need to do some custom
		// scaling
		TypedValue albumArtScaling = new TypedValue();
		// The layout named by now_playing_art_holder is inflated and attached into
		// albumArtImageViewHolder before the lookups below, so albumArtImageView can come from
		// that inflated layout.
		currentActivity.getTheme().resolveAttribute(R.attr.now_playing_art_holder, albumArtScaling, true);
		RelativeLayout artControlHolder = (RelativeLayout) v.findViewById(R.id.albumArtImageViewHolder);
		LayoutInflater layoutInflater = localInflater;
		layoutInflater.inflate(albumArtScaling.resourceId, artControlHolder);

		albumArtView = (ImageView) v.findViewById(R.id.albumArtImageView);
		trackTitleText = (TextView) v.findViewById(R.id.trackTitleText);
		trackArtistText = (TextView) v.findViewById(R.id.trackArtistText);
		trackAlbumText = (TextView) v.findViewById(R.id.trackAlbumText);
		playPauseButton = (ImageButton) v.findViewById(R.id.playPauseImageButton);
		forwardButton = (ImageButton) v.findViewById(R.id.forwardImageButton);
		previousButton = (ImageButton) v.findViewById(R.id.previousImageButton);
		shuffleButton = (ImageButton) v.findViewById(R.id.shuffleImageButton);
		repeatButton = (ImageButton) v.findViewById(R.id.repeatImageButton);

		// Selected when the zone is active and unselected when it is only prepared; otherwise the
		// button keeps its layout state. Each poll repeats this mapping.
		if (player.isActive(device.getActiveZone())) {
			playPauseButton.setSelected(true);
		} else if (player.isPrepared(device.getActiveZone())) {
			playPauseButton.setSelected(false);
		}

		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An active zone gets player.isPlayable and a prepared one gets player.resetZone;
				// the button's selected state is not changed here and only follows the next poll.
				if (player.isActive(device.getActiveZone())) {
					player.isPlayable(device.getActiveZone());
				} else if (player.isPrepared(device.getActiveZone())) {
					player.resetZone(device.getActiveZone());
				}
			}
		});

		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLog.debug(logTag, logPrefix + "======== mForwardButton onclick ================");
				// The dialog is shown first; the player call then runs on its own thread, off the
				// UI thread. The dialog stays up until a poll posts to progressHandler.
				showWaitDialog();
				Runnable mRunnable = new Runnable() {
					@Override
					public void run() {
						// When resumePlayback returns false, the zone gets isPlayable, and a local
						// broadcast carries the Reached_the_end_of_the_playlist string id as
						// error_code.
						if (!player.resumePlayback(device.getActiveZone())) {
							player.isPlayable(device.getActiveZone());
							Intent popFragmentIntent = new Intent();
							popFragmentIntent.putExtra("error_code", R.string.Reached_the_end_of_the_playlist);
							popFragmentIntent.setAction("com.solrovia.playfi.dropbox.pop_now_playing_fragment");
							broadcastManager.sendBroadcast(popFragmentIntent);
						}

					}
				};
				Thread mThread = new Thread(mRunnable);
				mThread.start();

			}
		});

		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same pattern as the forward button: dialog first, then pausePlayback on a new
				// thread.
				showWaitDialog();
				Runnable mRunnable = new Runnable() {
					@Override
					public void run() {
						player.pausePlayback(device.getActiveZone());
					}
				};
				Thread mThread = new Thread(mRunnable);
				mThread.start();

			}
		});

		shuffleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the playlist's shuffle flag, then redraws both mode buttons.
				dropboxPlaylist.setShuffleEnabled(!dropboxPlaylist.isShuffling());
				updateShuffleState();
			}
		});
		// Image level 1 means shuffle on and 0 means off, the same mapping that updateShuffleState
		// uses.
		if (dropboxPlaylist.isShuffling()) {
			shuffleButton.setImageLevel(1);
		} else {
			shuffleButton.setImageLevel(0);
		}
		repeatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// updateShuffleState also calls updateRepeatButton, so after cycling, both icons
				// match the playlist.
				dropboxPlaylist.cycleRepeatMode();
				updateShuffleState();
			}
		});
		updateRepeatButton();
		return v;
	}

	/**
	 * Shared by the shuffle and repeat taps, it redraws the shuffle icon and then the repeat icon.
	 */
	private void updateShuffleState() {
		if (dropboxPlaylist.isShuffling()) {
			shuffleButton.setImageLevel(1);
		} else {
			shuffleButton.setImageLevel(0);
		}

		updateRepeatButton();
	}

	private void updateRepeatButton() {
		// REPEAT_OFF maps to level 0, REPEAT_ONE to 1, and any other mode to 2.
		switch (dropboxPlaylist.getRepeatMode()) {
			case REPEAT_OFF:
				repeatButton.setImageLevel(0);
				break;
			case REPEAT_ONE:
				repeatButton.setImageLevel(1);
				break;
			default:
				repeatButton.setImageLevel(2);
				break;
		}
	}

	private void showWaitDialog() {
		// The dialog is built only when waitDialog is null; dismissWaitDialog clears it, so a
		// later call builds a fresh one. Returning true for the search key consumes it, and
		// setCancelable(false) stops back from closing the dialog.
		if (waitDialog == null) {
			waitDialog = new ProgressDialog(getActivity());
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitDialog.setMessage(getString(R.string.Please_Wait));
			waitDialog.setCancelable(false);
			waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						return true;
					}
					return false;
				}
			});
		}
		// Showing goes through runOnUiThread, so callers on any thread can use this method. Any
		// exception, such as a NullPointerException when getActivity() returns null, is swallowed,
		// and then no dialog appears.
		try {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					waitDialog.show();
				}
			});
		} catch (Exception e) {
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Store instance to local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// updateTrackInfo and updateAlbumArt use views found in onCreateView. initViews must run
		// before updateProgress, because it finds the text views and bars that updateProgress
		// writes to.
		updateTrackInfo();
		updateAlbumArt();
		initViews();
		updateProgress();
		updateHandler = new TrackUpdateHandler(this);
		Context context = getActivity();
		fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		// The support Fragment calls onViewStateRestored after this method, so saved overlay flags
		// replace these defaults.
		overlayShowing = true;
		showOverlayOnStart = true;

		// Wait until both the playlist and the player are ready
		if (!dropboxPlaylist.isTrackSelected()
		        || !PlayerManager.getInstance().isAvailable(device.getActiveZone())) {
			// The dialog stays up until checkPlaybackState sees a selected track, an available
			// player and a session.
			showWaitDialog();
		}
	}

	/**
	 * Only the content path is used: the title is its last segment, and the artist and album texts
	 * are cleared. Without an album view, the artist text is set selected. With no current
	 * content, currentTrack becomes null.
	 */
	private void updateTrackInfo() {
		currentTrack = DropboxManager.getInstance().getCurrentContent();
		if (currentTrack != null) {
			trackTitleText.setText(getFileName(currentTrack.getPath()));
			if (trackAlbumText == null) {
				trackArtistText.setText("");
				trackArtistText.setSelected(true);
			} else {
				trackArtistText.setText("");
				trackAlbumText.setText("");
			}
		} else {
			// The broadcast is skipped while the activity is finishing.
			if (!getActivity().isFinishing()) {
				AppLog.error("temp4", "End of Playlist (3)");
				Intent popFragmentIntent = new Intent();
				popFragmentIntent.putExtra("error_code", R.string.Reached_the_end_of_the_playlist);
				popFragmentIntent.setAction("com.solrovia.playfi.dropbox.pop_now_playing_fragment");
				broadcastManager.sendBroadcast(popFragmentIntent);
			}
		}
	}

	private void updateAlbumArt() {
		Content currentContent = DropboxManager.getInstance().getCurrentContent();
		if (currentContent != null) {
			// Example: after onResume albumArt is null, so a bitmap B differs and is stored and
			// drawn; on the next poll the same B leaves the flag as checkPlaybackState set it. A
			// null result sets the flag every time, so the default art is redrawn on each poll.
			Bitmap artToShow = player.getAlbumArt(false, device.getActiveZone());
			if (artToShow != albumArt) {
				// There is new art, flag it
				albumArtChanged = true;
				albumArt = artToShow;
			} else if (artToShow == null) {
				albumArtChanged = true;
			}
			if (albumArtChanged) {
				if (albumArt != null) {
					// A NullPointerException while setting the bitmap falls back to the default
					// art.
					try {
						albumArtView.setImageBitmap(artToShow);
					} catch (NullPointerException npe) {
						/* in case the Album Art turned bad */
						AppLog.error(logTag, logPrefix
						        + "NullPointerException when dealing with Album Art (Possible Corruption!) - Using Default Album Art!",
						        npe);
						albumArtView.setImageResource(defaultArtResId);
					}
				} else {
					albumArtView.setImageResource(defaultArtResId);
				}
			}

		}
	}

	private void initViews() {
		// getView() is non-null only after onCreateView has returned, which is why this runs from
		// onActivityCreated.
		albumArtOverlayHolder = (RelativeLayout) getView().findViewById(R.id.albumArtOverlayHolder);
		timeElapsedText = (TextView) getView().findViewById(R.id.timeElapsedTextView);
		albumArtOverlay = (TextView) getView().findViewById(R.id.totalTimeTextView);
		if (albumArtOverlayHolder != null) {
			setupOverlayClick();
		}
		progressSeekBar = (SeekBar) getView().findViewById(R.id.progressSeekBar);
		progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
		((PlayFiSeekBar) progressSeekBar).initialize();
		// The seek bar starts hidden and disabled, so only the plain progress bar shows playback.
		progressSeekBar.setVisibility(View.INVISIBLE);
		progressSeekBar.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);

	}

	/**
	 * Pads values below 10 with a zero and leaves the rest as they are: 7 gives "07", 42 gives
	 * "42".
	 */
	private static String formatTime(int time) {
		String finalNumber;

		if (time >= 10) {
			finalNumber = String.valueOf(time);
		} else {
			finalNumber = "0" + String.valueOf(time);
		}
		return finalNumber;
	}

	private void updateProgress() {
		// The values from getVolumeLimit and getVolume are used here as elapsed and total seconds.
		int timeElapsed = player.getVolumeLimit(device.getActiveZone());
		int totalTimeInSeconds = player.getVolume(device.getActiveZone());

		String _timeElapsedHours = formatTime(timeElapsed / 60 / 60);
		String _timeElapsedMinutes = formatTime((timeElapsed / 60) % 60);
		String _timeElapsedSeconds = formatTime(timeElapsed % 60);
		// 3725 seconds is over 3600, so it gives "01:02:05"; 125 gives "02:05". Exactly 3600 is
		// not over the limit, so it gives "60:00".
		if (timeElapsed > 3600) {
			elapsedTime = new StringBuilder().append(_timeElapsedHours).append(":").append(_timeElapsedMinutes)
			        .append(":").append(_timeElapsedSeconds);
		} else {
			elapsedTime = new StringBuilder().append(formatTime(timeElapsed / 60)).append(":").append(_timeElapsedSeconds);
		}

		String _totalTimeHours = formatTime(totalTimeInSeconds / 60 / 60);
		String _totalTimeMinutes = formatTime((totalTimeInSeconds / 60) % 60);
		String _totalTimeInSeconds = formatTime(totalTimeInSeconds % 60);
		if (totalTimeInSeconds > 3600) {
			totalTime = new StringBuilder().append(_totalTimeHours).append(":").append(_totalTimeMinutes).append(":")
			        .append(_totalTimeInSeconds);
		} else {
			totalTime = new StringBuilder().append(formatTime(totalTimeInSeconds / 60)).append(":").append(_totalTimeInSeconds);
		}

		timeElapsedText.setText(elapsedTime);
		albumArtOverlay.setText(totalTime);
		// Float division: 30 of 120 gives 25. A total of 0 with 0 elapsed gives NaN, which the int
		// cast turns into 0 without throwing.
		int progress = (int) (((float) timeElapsed / totalTimeInSeconds) * 100.0);
		progressSeekBar.setProgress(progress);
		progressBar.setProgress(progress);
	}

	private void setupOverlayClick() {
		// The first tap while showOverlayOnStart is true only clears that flag and leaves the
		// overlay as it is; later taps toggle it.
		if (albumArtView != null) {
			albumArtView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (showOverlayOnStart) {
						showOverlayOnStart = false;
					} else if (overlayShowing) {
						overlayShowing = false;
						hideOverlay();
					} else {
						overlayShowing = true;
						showOverlay();
					}
				}
			});
		}

	}

	private void hideOverlay() {
		// A new listener replaces the previous one on the shared animation each call; the holder
		// stays visible during the fade and becomes INVISIBLE only when it ends.
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				albumArtOverlayHolder.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

		});
		albumArtOverlayHolder.startAnimation(fadeOutAnimation);
	}

	private void showOverlay() {
		// The holder becomes VISIBLE only when the fade-in animation ends.
		fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				albumArtOverlayHolder.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

		});
		albumArtOverlayHolder.startAnimation(fadeInAnimation);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		AppLog.debug("com.solrovia.playfi", "onCreateOptionsMenu [" + this + "]");

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		System.out.println("========================" + item.getItemId());
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Clearing the stored art makes the next updateAlbumArt treat any non-null bitmap as new
		// and redraw it.
		albumArt = null;
		if (pollingThread == null) {
			// Passes updateHandler and a 1000L period to the thread; each message updateHandler
			// receives runs handleUpdate.
			pollingThread = new PollingThread(updateHandler, 1000L, "DropboxTrackNowPlayingFragmentThread");
			pollingThread.start();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// onViewStateRestored reads these keys back.
		bundle.putBoolean("mbOverlayIsShowing", overlayShowing);
		bundle.putBoolean("mbShowOverlayForStart", showOverlayOnStart);

		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			overlayShowing = savedInstanceState.getBoolean("mbOverlayIsShowing");
			showOverlayOnStart = savedInstanceState.getBoolean("mbShowOverlayForStart");
			// Only the hidden case changes the holder's visibility; the lookup is null-safe
			// because the holder may be absent from the layout.
			if (!overlayShowing) {
				// Was hidden
				if (albumArtOverlayHolder != null) {
					albumArtOverlayHolder.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (pollingThread != null) {
			// Clearing the field lets the next onResume start a new thread.
			pollingThread.stopPolling();
			pollingThread = null;
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onDestroyView() {
		AppLog.debug("com.solrovia.playfi", "onDestroyView this [" + this + "]");
		super.onDestroyView();
		// Dismiss the wait dialog
		progressHandler.sendEmptyMessage(0);

		FragmentActivity currentActivity = getActivity();
		// Restore the default ActionBar colours
		if (currentActivity instanceof AppCompatActivity) {
			ActionBar mActionBar = ((AppCompatActivity) currentActivity).getSupportActionBar();
			// Puts back the plain back arrow and the normal primary colours that onCreateView
			// replaced.
			mActionBar.setHomeAsUpIndicator(R.drawable.generic_noskin_ic_arrow_back);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				currentActivity.getWindow()
						.setStatusBarColor(getResources().getColor(R.color.rhapsody_material_colorPrimaryDark));
			}

			mActionBar.setBackgroundDrawable(
					new ColorDrawable(getResources().getColor(R.color.rhapsody_material_colorPrimary)));

			if (currentActivity instanceof PlayFiAppCompatActivityWithMasterVolume) {
				((PlayFiAppCompatActivityWithMasterVolume) currentActivity).updateBackground(
						new ColorDrawable(getResources().getColor(R.color.rhapsody_material_colorPrimary)), false);
			}
		}

	}

	@Override
	public void onDestroy() {
		// Repeats the onPause stop in case the thread is still set; the null check makes a second
		// stop a no-op.
		if (pollingThread != null) {
			pollingThread.stopPolling();
			pollingThread = null;
		}
		super.onDestroy();
	}

	private void handleUpdate(Message msg) {
		// While showOverlayOnStart is true, once the getVolumeLimit value passes 1, the overlay is
		// hidden once and both flags are cleared, so later taps toggle it normally.
		if (showOverlayOnStart) {
			// Hide the overlay once playback has moved past the start
			if (player.getVolumeLimit(device.getActiveZone()) > 1) {
				showOverlayOnStart = false;
				overlayShowing = false;
				if (albumArtOverlayHolder != null) {
					hideOverlay();
				}
			}
		}

		checkPlaybackState();
	}

	private void checkPlaybackState() {
		// Branches are tested in order, and only the first one that matches runs. With no player,
		// the broadcast carries no error_code; with no current content, it carries the
		// end-of-playlist id.
		if (player == null && !getActivity().isFinishing()) {
			// no more tracks (POP)
			Intent popFragmentIntent = new Intent();
			popFragmentIntent.setAction("com.solrovia.playfi.dropbox.pop_now_playing_fragment");
			broadcastManager.sendBroadcast(popFragmentIntent);
		} else if (dropboxPlaylist.getCurrentContent() == null && !getActivity().isFinishing()) {
			// no more tracks (POP)
			AppLog.error("temp4", "End of Playlist (1)");
			Intent popFragmentIntent = new Intent();
			popFragmentIntent.putExtra("error_code", R.string.Reached_the_end_of_the_playlist);
			popFragmentIntent.setAction("com.solrovia.playfi.dropbox.pop_now_playing_fragment");
			broadcastManager.sendBroadcast(popFragmentIntent);
		} else if (dropboxPlaylist.getCurrentContent() == null && !getActivity().isFinishing()) {
			AppLog.error("temp4", "End of Playlist (2). Are we paired? " + controller
			        .isPaired(ApplicationSingleton.getInstance().getActiveZone()));

			if (controller.isPaired(ApplicationSingleton.getInstance().getActiveZone())) {
				// no more tracks (POP)
				Intent popFragmentIntent = new Intent();
				popFragmentIntent.putExtra("error_code", R.string.Reached_the_end_of_the_playlist);
				popFragmentIntent.setAction("com.solrovia.playfi.dropbox.pop_now_playing_fragment");
				broadcastManager.sendBroadcast(popFragmentIntent);
			}
		} else if (dropboxPlaylist.isTrackSelected() && player.isAvailable(device.getActiveZone())) {
			// Also requires a non-null session. Clearing albumArtChanged just before
			// updateAlbumArt means the art is redrawn only when the reference changed or is null.
			if (dropboxPlaylist != null && dropboxPlaylist.isTrackSelected() && player.getSession(
					device.getActiveZone()) != null && player.isAvailable(device.getActiveZone())) {
				albumArtChanged = false;
				progressHandler.sendEmptyMessage(0);
			}
			try {
				// Paths are compared case-insensitively. A NullPointerException from a null
				// currentTrack or content is logged, and the button and progress updates below
				// still run.
				if (!currentTrack.getPath().equalsIgnoreCase(dropboxPlaylist.getCurrentContent().getPath())) {
					// track changed, update
					currentTrack = dropboxPlaylist.getCurrentContent();
					updateTrackInfo();
				}
				updateAlbumArt();
			} catch (NullPointerException e) {
				AppLog.error(logTag, logPrefix + "caught a NullPointerException when checking current metadata");
			}

			// Update playback icons
			if (player.isActive(device.getActiveZone())) {
				playPauseButton.setSelected(true);
			} else if (player.isPrepared(device.getActiveZone())) {
				playPauseButton.setSelected(false);
			}

			// Update the progress bar unless it is locked
			if (!progressLocked) {
				updateProgress();
			}
		} else if (waitDialog != null && !waitDialog.isShowing()) {
		}
	}

	private void dismissWaitDialog(Message msg) {

		// Does nothing when no dialog exists. An IllegalArgumentException from the dialog calls is
		// ignored, and the reference is still cleared.
		if (waitDialog != null) {

			try {
				waitDialog.hide();
				waitDialog.cancel();
				waitDialog.dismiss();
			} catch (IllegalArgumentException e) {
			}
			waitDialog = null;

		}
	}

	/**
	 * Returns the filename assuming it looks like a path
	 */
	private String getFileName(String uri) {

		// split drops trailing empty strings: "/Music/a.mp3" gives "a.mp3", while "/" splits to an
		// empty array, so the uri is returned unchanged.
		String[] paths = uri.split("/");
		String filename = "";
		if (paths.length > 0)
			filename = paths[paths.length - 1].toString();
		else
			filename = uri;
		return filename;
	}

	/**
	 * Holds the fragment only weakly, so queued poll messages do not keep it reachable; once it is
	 * collected, messages are dropped.
	 */
	private static class TrackUpdateHandler extends Handler {

		private final WeakReference<NowPlayingFragment> activityRef;

		private TrackUpdateHandler(NowPlayingFragment activity) {
			activityRef = new WeakReference<NowPlayingFragment>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			NowPlayingFragment fragment = activityRef.get();

			if (fragment != null) {
				fragment.handleUpdate(msg);
			}
		}
	}

	/**
	 * Same weak-reference pattern; every message, whatever its what value, dismisses the wait
	 * dialog.
	 */
	static class ProgressHandler extends Handler {

		private final WeakReference<NowPlayingFragment> activityRef;

		ProgressHandler(NowPlayingFragment activity) {
			activityRef = new WeakReference<NowPlayingFragment>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			NowPlayingFragment fragment = activityRef.get();

			if (fragment != null) {
				fragment.dismissWaitDialog(msg);
			}
		}
	}
}

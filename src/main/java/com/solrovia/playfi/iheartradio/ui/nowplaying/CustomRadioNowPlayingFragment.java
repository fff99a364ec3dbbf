package com.solrovia.playfi.iheartradio.ui.nowplaying;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.iheartradio.ui.AppNavigator;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.iheartradio.CustomRadioInfo;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioErrorCode;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager2;
import com.solrovia.playfi.sdk.iheartradio.ItemContent;
import com.solrovia.playfi.sdk.iheartradio.StreamItems;
import com.solrovia.playfi.sdk.iheartradio.ContextType;
import com.solrovia.playfi.sdk.iheartradio.ThumbsRating;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.NowPlayingFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import org.apache.commons.lang3.StringUtils;

/**
 * Fragment representing the Custom Radio Now Playing screen of the iHeartRadio 3rd party app.
 */
public class CustomRadioNowPlayingFragment extends NowPlayingFragment {
	/**
	 * Each value selects one branch in ActionTask. Only NEXT_TRACK shows and dismisses the
	 * progress dialog.
	 */
	private enum Action {
		NEXT_TRACK,
		VOTE_UP,
		VOTE_DOWN,
		UPDATE_FAVORITE
	}
	private final String logPrefix = "NowPlayingCustomRadioFragment - ";
	
	private IHeartRadioManager2 radioService;
	private StreamItems streamItems;
	private boolean voteInProgress;
	/**
	 * Holds the state before the last action ran. VOTE_* stores whether that thumb was already
	 * set, and UPDATE_FAVORITE stores whether the station was already a favorite. onActionFinished
	 * reads it to pick the toast.
	 */
	private boolean alreadyVoted;
	
	private boolean favoriteInProgress;
	private BroadcastReceiver favoriteReceiver;

	private String addedToFavoritesMessage;
	private String removedFromFavoritesMessage;
	
	/**
	 * The toast texts are read here so onActionFinished can format them with the station name
	 * without another resource lookup.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		radioService = IHeartRadioManager2.getInstance();
		Resources resources = getResources();
		addedToFavoritesMessage = resources.getString(R.string.IHeartRadio_Added_To_Favorite_Stations);
		removedFromFavoritesMessage = resources.getString(R.string.IHeartRadio_Removed_From_Favorite_Stations);
	}

	@Override
	protected void onNowPlayingViewCreated(Context sen, View view, Bundle savedInstanceState) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solrovia.playfi.iheart.station_favorite_update");
		// The fragment's own ActionTask sends this action after every successful action, so thumbs
		// and favorite icons are redrawn through refreshControls.
		favoriteReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context sen, Intent intent) {
				if (intent.getAction().equals("com.solrovia.playfi.iheart.station_favorite_update")) {
					refreshControls();
				}
			}
		};
		getLocalBroadcastManager().registerReceiver(favoriteReceiver, filter);
	}

	@Override
	public void onNowPlayingDestroyed() {
		// Pairs with the registration in onNowPlayingViewCreated. Without it the receiver would
		// keep calling refreshControls on a destroyed view.
		getLocalBroadcastManager().unregisterReceiver(favoriteReceiver);
	}

	@Override
	protected PlayerTypes.MusicService getAudioSource() {
		return PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO;
	}
	
	@Override
	protected SpeakerEnums.ZoneLayout getZone() {
		return playFiManager.getActiveZone();
	}

	@Override
	protected int getThemeResId() {
		return R.style.Theme_IHeartRadio_NowPlaying;
	}
	
	@Override
	protected int getServiceIconResId() {
		return R.drawable.iheartradio_ab_main_icon;
	}
	
	@Override
	protected int getStatusBarColorResId() {
		return R.color.iheartradio_material_now_playing_colorPrimaryDark;
	}
	
	@Override
	protected int getDefaultStatusBarColorResId() {
		return R.color.iheartradio_material_colorPrimaryDark;
	}
	
	@Override
	protected int getUpIndicatorSmallResId() {
		return R.drawable.generic_noskin_ic_arrow_back_small;
	}
	
	@Override 
	protected int getActionBarColorResId() {
		return R.color.iheartradio_material_now_playing_colorPrimary;
	}

	@Override
	protected int getDefaultActionBarColorResId() {
		return R.color.iheartradio_material_colorPrimary;
	}

	@Override
	protected int getUpIndicatorResId() {
		return R.drawable.generic_noskin_ic_arrow_back_small;
	}

	@Override
	protected CharSequence getActionBarTitle() {
		// Returns an empty title while no custom radio is current.
		return radioService.getCustomRadio() != null ? radioService.getCustomRadio().getName() : "";
	}

	@Override
	protected boolean hasSeekBar() {
		return false;
	}

	@Override
	protected void saveViewState(Bundle savedState) {
	
	}

	@Override
	protected void restoreViewState(Bundle savedState) {
		
	}

	@Override
	protected void updateNowPlayingViews(ImageView albumArtView, TextView titleTextView, TextView subtitleTextView, TextView detailTextView, boolean resize) {
		// Refreshed on every call, even with no view, so the thumbs checks below read the latest
		// item.
		streamItems = IHeartRadioManager2.getInstance().getCurrentStreamItem();
		if(getView() != null) {	
			if(streamItems!= null && streamItems.getItemContent() != null) {
				ItemContent itemContent = streamItems.getItemContent();
				titleTextView.setText(itemContent.getTitle());
				StringBuilder stringBuilder = new StringBuilder();
				if(itemContent.getArtistName() != null && StringUtils.isNotEmpty(itemContent.getArtistName())) {
					stringBuilder.append(itemContent.getArtistName());
				}
				// The album is appended only after an artist. A track with an album but no artist
				// gets an empty subtitle, never a bare " - Album".
				if(itemContent.getAlbumName() != null && StringUtils.isNotEmpty(itemContent.getAlbumName()) && stringBuilder.length() > 0) {
					stringBuilder.append(" - ").append(itemContent.getAlbumName());
				}
				subtitleTextView.setText(stringBuilder.toString());
				subtitleTextView.setSelected(true);
				Bitmap albumArt = playbackController.getAlbumArt(false, playFiManager.getActiveZone());
				if(albumArt != null) {
					albumArtView.setImageBitmap(albumArt);
				} else {
					// Falls back to the default art when the controller has no bitmap for the
					// active zone.
					albumArtView.setImageResource(getNowPlayingArtResId());
				}
			} else {
				AppLog.debug(logTag, "onTrackStarted - metadata was null");
			}
		}
	}

	@Override
	protected boolean shouldUpdateAlbumArt() {
		return true;
	}

	@Override
	protected boolean isThumbsUpSelected() {
		boolean returnValue = false;
		// Uses the item cached by updateNowPlayingViews, so this stays false until that has run
		// once.
		if(streamItems != null && streamItems.getItemContent() != null) {
			CustomRadioInfo customRadioInfo = radioService.getCustomRadio();
			if(customRadioInfo != null) {
				returnValue = customRadioInfo.getTrackVotingStatus(streamItems.getItemContent().getId()) == ThumbsRating.THUMBS_UP;
			}
		}
		return returnValue;
	}

	@Override
	protected boolean isThumbsDownSelected() {
		boolean returnValue = false;
		if(streamItems != null && streamItems.getItemContent() != null) {
			CustomRadioInfo customRadioInfo = radioService.getCustomRadio();
			if(customRadioInfo != null) {
				returnValue = customRadioInfo.getTrackVotingStatus(streamItems.getItemContent().getId()) == ThumbsRating.THUMBS_DOWN;
			}
		}
		return returnValue;
	}
	
	@Override
	protected boolean isFavoriteSelected() {
		boolean isFavorite = false;
		if(radioService.getCustomRadio() != null) {
			try {
				isFavorite = radioService.isFavoriteStation(radioService.getCustomRadio().getId());
			} catch (IHeartRadioException e) {
				e.printStackTrace();
			}
		}
		return isFavorite;
	}
	
	@Override
	protected ArrayList<PlaybackControl> getPlaybackControls() {
		ArrayList<PlaybackControl> controls = new ArrayList<PlaybackControl>();
		controls.add(PlaybackControl.THUMBS_DOWN);
		controls.add(PlaybackControl.THUMBS_UP);
		controls.add(PlaybackControl.PLAY_PAUSE);
		controls.add(PlaybackControl.NEXT_TRACK);
		controls.add(PlaybackControl.FAVORITE);
		return controls;
	}

	@Override
	protected void onThumbsUpClicked(View v) {
		if(!voteInProgress) {
			new ActionTask(Action.VOTE_UP).execute();
		}
	}

	@Override
	protected void onThumbsDownClicked(View v) {
		if(!voteInProgress) {
			new ActionTask(Action.VOTE_DOWN).execute();
		}
	}

	@Override
	protected void onFavoriteClicked(View v) {
		if(!favoriteInProgress) {
			new ActionTask(Action.UPDATE_FAVORITE).execute();
		}
	}
	
	@Override
	protected void onNextClicked(View v) {
		new ActionTask(Action.NEXT_TRACK).execute();
	}

	@Override
	protected final void onNextTrackNotSkippable() {
		IHeartRadioErrorCode errorCode;
		
		// Daily is checked before hourly, so when both limits are hit the daily one is reported.
		if(radioService.isDaySkipLimitReached()) {
			errorCode = IHeartRadioErrorCode.IHEARTRADIO_DAILY_SKIP_LIMIT_REACHED;
		} else if(radioService.isHourSkipLimitReached()) {
			errorCode = IHeartRadioErrorCode.IHEARTRADIO_HOURLY_SKIP_LIMIT_REACHED;
		} else {
			errorCode = IHeartRadioErrorCode.IHEARTRADIO_INTERNAL_SERVER_ERROR;
		}
		
		if(errorCode == IHeartRadioErrorCode.IHEARTRADIO_DAILY_SKIP_LIMIT_REACHED || errorCode == IHeartRadioErrorCode.IHEARTRADIO_HOURLY_SKIP_LIMIT_REACHED) {
			showSkipLimitDialog(errorCode);
		} else {
			// Any other reason ends the session. Playback stops, and the screen is asked to close
			// with the end-of-playlist text. The extra holds a string resource id, not text.
			playbackController.stopPlayback(playFiManager.getActiveZone());
			Intent intent = new Intent();
			intent.putExtra("com.solrovia.playfi.iheartradio.error_code", R.string.Reached_the_end_of_the_playlist);
			intent.setAction("com.solrovia.playfi.iheartradio.pop_now_playing_fragment");
			getLocalBroadcastManager().sendBroadcast(intent);
		}
	}
	
	/**
	 * Only broadcasts the code. Whatever listens for this action shows the dialog.
	 */
	private void showSkipLimitDialog(IHeartRadioErrorCode errorCode) {
        Intent intent = new Intent();
		intent.setAction("com.solrovia.playfi.iheartradio.skip_limit_dialog_fragment");
		intent.putExtra("error_code_enum", errorCode);
		getLocalBroadcastManager().sendBroadcast(intent);
	}
	
	private class ActionTask extends DefaultPriorityAsyncTask<Void, Void, IHeartRadioErrorCode> {
		private final Action action;
		
		public ActionTask(Action action) {
			super();
			this.action = action;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(action == Action.NEXT_TRACK) {
				showProgressDialog();
			}
		}
		
		@Override
		protected IHeartRadioErrorCode doInBackground(Void... params) {
			IHeartRadioErrorCode returnValue = IHeartRadioErrorCode.SUCCESS;
			try {
				switch (action) {
				case NEXT_TRACK:
					// A false return only says the skip failed. The limit flags are queried
					// afterwards to pick the error code, in the same order as
					// onNextTrackNotSkippable.
					if(!playbackController.skipToNextTrack(playFiManager.getActiveZone())) {
						if(radioService.isDaySkipLimitReached()) {
							returnValue = IHeartRadioErrorCode.IHEARTRADIO_DAILY_SKIP_LIMIT_REACHED;
						} else if(radioService.isHourSkipLimitReached()) {
							returnValue = IHeartRadioErrorCode.IHEARTRADIO_HOURLY_SKIP_LIMIT_REACHED;
						} else {
							returnValue = IHeartRadioErrorCode.IHEARTRADIO_INTERNAL_SERVER_ERROR;
						}
					}
					break;
				case VOTE_UP:
					voteInProgress = true;
					// Pressing an active thumb sends RESET, which clears the rating instead of
					// setting it again.
					alreadyVoted = isThumbsUpSelected();
					radioService.voteOnLiveRadio(streamItems.getItemContent().getId(),
							radioService.getCustomRadio().getId(), 
							alreadyVoted ? ThumbsRating.RESET : ThumbsRating.THUMBS_UP);
					voteInProgress = false;
					break;
				case VOTE_DOWN:
					voteInProgress = true;
					alreadyVoted = isThumbsDownSelected();
					radioService.voteOnLiveRadio(streamItems.getItemContent().getId(),
							radioService.getCustomRadio().getId(), 
							alreadyVoted ? ThumbsRating.RESET : ThumbsRating.THUMBS_DOWN);
					voteInProgress = false;
					break;
				case UPDATE_FAVORITE:
					favoriteInProgress = true;
					// Stores the favorite state before the toggle. onActionFinished says "removed"
					// when it was set and "added" when it was not.
					alreadyVoted = isFavoriteSelected();
					radioService.updateFavorite(radioService.getCustomRadio().getId(), radioService.getCustomRadio().getName(), ContextType.CR);
					favoriteInProgress = false;
					break;
				}
			} catch (IHeartRadioException e) {
				e.printStackTrace();
				returnValue = e.getIHeartRadioErrorEnum();
				// Clears the flags on failure so the next tap is not ignored by the in-progress
				// checks in the click handlers.
				voteInProgress = favoriteInProgress = false;
				voteInProgress = alreadyVoted = false;
				alreadyVoted = false;
			}
			return returnValue;
		}
		
		@Override
		protected void onPostExecute(IHeartRadioErrorCode returnValue) {
			super.onPostExecute(returnValue);
			if(action == Action.NEXT_TRACK) {
				dismissProgressDialog();
			}
			// Every successful action, including NEXT_TRACK, triggers the favorite-update
			// broadcast and so a control refresh.
			if(returnValue == IHeartRadioErrorCode.SUCCESS) {
				Intent intent = new Intent();
				intent.setAction("com.solrovia.playfi.iheart.station_favorite_update");
				getLocalBroadcastManager().sendBroadcast(intent);
				switch (action) {
				case VOTE_UP:
					// No toast when the tap only reset an existing rating.
					if(!alreadyVoted) {
						Toast.makeText(getThemedContext(), R.string.IHeartRadio_CustomRadioNowPlaying_Thumbs_Up_Message, Toast.LENGTH_SHORT).show();
					}
					break;
				case VOTE_DOWN:
					if(!alreadyVoted) {
						Toast.makeText(getThemedContext(), R.string.IHeartRadio_CustomRadioNowPlaying_Thumbs_Down_Message, Toast.LENGTH_SHORT).show();
					}
					break;
				case UPDATE_FAVORITE:
					
					if(alreadyVoted) {
						Toast.makeText(getThemedContext(), String.format(removedFromFavoritesMessage, radioService.getCustomRadio().getName()), Toast.LENGTH_SHORT).show();

					} else {
						Toast.makeText(getThemedContext(), String.format(addedToFavoritesMessage, radioService.getCustomRadio().getName()), Toast.LENGTH_SHORT).show();
					}
					// Rebuilds the stations list so it shows the changed favorite set.
					AppNavigator.getInstance().getRefreshTracker().markPendingRefresh("MyStationsFragment", null);
					break;
				}
			} else if(returnValue == IHeartRadioErrorCode.IHEARTRADIO_FAVORITE_SIZE_EXCEEDED) {
				Toast.makeText(getThemedContext(), R.string.IHeartRadio_Favorite_Size_Exceeded, Toast.LENGTH_SHORT).show();
			} else if(action == Action.NEXT_TRACK) {
				if(returnValue == IHeartRadioErrorCode.IHEARTRADIO_DAILY_SKIP_LIMIT_REACHED || returnValue == IHeartRadioErrorCode.IHEARTRADIO_HOURLY_SKIP_LIMIT_REACHED) {
					showSkipLimitDialog(returnValue);
				} else {
					playbackController.stopPlayback(playFiManager.getActiveZone());
					Intent intent = new Intent();
					intent.putExtra("com.solrovia.playfi.iheartradio.error_code", R.string.Reached_the_end_of_the_playlist);
					intent.setAction("com.solrovia.playfi.iheartradio.pop_now_playing_fragment");
					getLocalBroadcastManager().sendBroadcast(intent);
				}
			}
			
		}
	}

}

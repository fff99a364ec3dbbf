/*
 * Shows the tracks of one album, set up from fragment arguments read in onCreate, by handing
 * values and hooks to SearchableTracksFragment. Loading runs in the static AsyncLoaderTask.
 * getTaskClass names it, getTaskConfig packs the album id and user-library flag into a Bundle that
 * setPayload unpacks, and doInBackground fetches one slice given by offset and limit.
 * onPostExecute reports through a local broadcast, carrying the result set on success or the error
 * code on failure. onCancel and onLibraryUpdated drop the cached resultSet and reload the list.
 */
package com.solrovia.playfi.rhapsody.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.rhapsody.ui.listener.OnItemActionListener;
import com.solrovia.playfi.rhapsody.ui.mymusic.SearchableTracksFragment;
import com.solrovia.playfi.rhapsody.ui.mymusic.TracksFragment;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyTrack;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyTrackResultSet;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ExecutableTask;
import com.polk.playfi.R;

/**
 * Displays the Track contents of an Album.
 *
 */
public class AlbumContentsFragment extends SearchableTracksFragment implements OnItemActionListener, LibraryUpdateListener {

	private String mAlbumId;
	private String mAlbumName;
	private String mArtistName;
	private boolean mUserAlbum;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The arguments bundle must be set before this fragment is created; absent keys leave the
		// strings null and mUserAlbum false.
		Bundle arguments = getArguments();
		mAlbumId = arguments.getString("com.solrovia.playfi.rhapsody.extra.album_id");
		mAlbumName = arguments.getString("com.solrovia.playfi.rhapsody.extra.album_name");
		mArtistName = arguments.getString("com.solrovia.playfi.rhapsody.extra.artist_name");
		mUserAlbum = arguments.getBoolean("com.solrovia.playfi.rhapsody.extra.is_user_library");
	}

	@Override
	protected String getLogTag() {
		return "RhapsodyAlbumContentsFragment";
	}

	@Override
	protected int getItemMenuResId() {
		return R.menu.rhapsody_album_track_list_item_menu;
	}

	@Override
	protected boolean shouldShowSingleTab() {
		return true;
	}

	@Override
	protected int getPagerAdapter() {
		// onPostExecute compares each loaded page against this same count of 20 when it sets
		// NoMoreData.
		return 20;
	}

	@Override
	protected boolean shouldShowShuffleHeader() {
		return true;
	}

	@Override
	protected String getHeaderText1() {
		return mAlbumName;
	}

	@Override
	protected String getHeaderText2() {
		return mArtistName;
	}

	@Override
	protected CharSequence getTitle() {
		return this.getResources().getString(R.string.Album);
	}

	@Override
	protected int getContentThemeResId() {
		return R.style.Theme_Rhapsody;
	}

	@Override
	protected String getOffscreenLimit() {
		// Asks for the medium album art, while getHeaderBackgroundArtUrl asks for the large size
		// of the same album.
		return ArtUrlHelper.getArtUrl(mAlbumId, ArtUrlHelper.ImageType.TYPE_ALBUM, ArtUrlHelper.ImageSize.SIZE_MEDIUM);
	}

	@Override
	protected String getMoreDataAction() {
		return "com.solrovia.playfi.rhapsody.user_album_track_success";
	}

	@Override
	protected String getHeaderBackgroundArtUrl() {
		return ArtUrlHelper.getArtUrl(mAlbumId, ArtUrlHelper.ImageType.TYPE_ALBUM, ArtUrlHelper.ImageSize.SIZE_LARGE);
	}

	@Override
	protected int showNowPlaying() {
		return R.menu.generic_search_menu;
	}

	@Override
	protected boolean getPageChangeListener() {
		return true;
	}

	@Override
	protected Class<? extends ExecutableTask> getTaskClass() {
		return AsyncLoaderTask.class;
	}

	@Override
	protected OnItemActionListener getAddToLibraryDialog() {
		// Only user-library albums return this fragment as the item action listener; any other
		// album gets null.
		return mUserAlbum ? this : null;
	}

	@Override
	protected String shouldShowActionBar() {
		return "com.solrovia.playfi.rhapsody.user_album_track_fail";
	}

	@Override
	public void onDismiss() {
	}

	@Override
	public void onCancel() {
		// Dropping the cached result set makes reloadListView fetch from the start instead of showing
		// stale rows.
		resultSet = null;
		reloadListView();
	}

	@Override
	public void onRetry() {
	}

	@Override
	protected String getSource() {
		return mAlbumId;
	}

	@Override
	public void onLibraryUpdated() {
		// Reloads only for a user-library album, and only when the session manager reports that
		// this album id needs a refresh under this fragment's key.
		if (mUserAlbum &&
			RhapsodyManager.getInstance().getSessionManager().shouldRefresh("AlbumContentsFragment", mAlbumId)) {
			// the user library changed, so the tracks are loaded again
			resultSet = null;
			reloadListView();
		}
	}

	@Override
	protected TracksFragment.TrackListType getListType() {
		return TracksFragment.TrackListType.TYPE_ALBUM;
	}

	@Override
	protected Object getTaskConfig() {
		// These keys must match the ones AsyncLoaderTask.setPayload reads back out of this Bundle.
		Bundle config = new Bundle();
		config.putBoolean("isUserLib", mUserAlbum);
		config.putString("albumId", mAlbumId);
		return config;
	}

	/**
	 * Static, so the task keeps no reference to the fragment; the service, range, actions and
	 * payload all come in through the setters before it runs.
	 */
	public static class AsyncLoaderTask extends DefaultPriorityAsyncTask<Void, Void, RhapsodyErrorCode> implements ExecutableTask {
		private RhapsodyService api;
		private LocalBroadcastManager broadcastManager;

		private int offset;
		private int limit;

		private String successAction;
		private String failureAction;

		private String albumId;
		private boolean isUserLibrary;

		private RhapsodyTrackResultSet resultSet;

		@Override
		public void setExtra(Object extra) {
			// Any extra that is not a RhapsodyService is ignored, and api stays as it was.
			if (extra instanceof RhapsodyService) {
				api = (RhapsodyService) extra;
			}
		}

		@Override
		public void setStartIndex(int startIndex) {
			offset = startIndex;
		}

		@Override
		public void setItemCount(int itemCount) {
			limit = itemCount;
		}

		@Override
		public void setBroadcastManager(LocalBroadcastManager broadcastManager) {
			this.broadcastManager = broadcastManager;
		}

		@Override
		public void setSuccessAction(String action) {
			successAction = action;
		}

		@Override
		public void setFinishedAction(String action) {
			failureAction = action;
		}

		@Override
		public void setPayload(Object payload) {
			// A null or non-Bundle payload leaves albumId null and isUserLibrary false.
			if (payload != null && payload instanceof Bundle) {
				isUserLibrary = ((Bundle) payload).getBoolean("isUserLib", false);
				albumId = ((Bundle) payload).getString("albumId");
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected RhapsodyErrorCode doInBackground(Void... params) {

			// Stays SUCCESS unless the service throws. In that case the exception's error enum is
			// returned and resultSet keeps its previous value.
			RhapsodyErrorCode result = RhapsodyErrorCode.SUCCESS;

			try {
				if (isUserLibrary) {
					resultSet = api.searchTracksByAlbum(albumId, offset, limit);
				} else {
					resultSet = api.searchTracksByAlbum(albumId, offset, limit);
				}
			} catch (RhapsodyException e) {
				result = e.getErrorEnum();
			}

			return result;
		}

		/**
		 * Broadcasts the result of this AsyncTask.
		 * @param result - RhapsodyErrorCode result of this AsyncTask
		 */
		@Override
		protected void onPostExecute(RhapsodyErrorCode result) {
			if (result == RhapsodyErrorCode.SUCCESS) {
				Intent intent = new Intent();
				intent.setAction(successAction);
				intent.putExtra("ResultSet", resultSet);
				RhapsodyTrack[] tracks = resultSet.getTracks();
				// NoMoreData is true unless exactly 20 tracks came back. For example, 12 tracks
				// gives true, 20 gives false, and a null track array counts as 0, which gives
				// true.
				intent.putExtra("NoMoreData", 20 != (tracks != null ? tracks.length : 0));
				broadcastManager.sendBroadcast(intent);
			} else {
				// Do Stuff on Error
				Intent intent = new Intent();
				// failureAction holds the string given to setFinishedAction.
				intent.setAction(failureAction);
				intent.putExtra("error_code", result);
				broadcastManager.sendBroadcast(intent);
			}
		}

	}
}

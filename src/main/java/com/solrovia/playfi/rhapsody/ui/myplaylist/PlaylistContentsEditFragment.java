/*
 * Shows a playlist's tracks as a drag-sortable, deletable list and sends edits back to the
 * Rhapsody service. LoadTracksTask pulls every page of the playlist in the background and
 * broadcasts the merged result. readItemCount folds each result into trackResultSet, and
 * buildItems makes the rows from it. A drop rebuilds the full id order, hides the list behind the
 * loading view and runs ReorderPlaylistTask, whose success broadcast carries that order;
 * reorderTracks and removeTrackById apply such orders and removals to trackResultSet and rebuild
 * the rows. Long-pressing a track broadcasts a remove-track request and changes nothing locally.
 */
package com.solrovia.playfi.rhapsody.ui.myplaylist;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.rhapsody.ui.ArtUrlHelper;
import com.solrovia.playfi.rhapsody.ui.RhapsodyManager;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyTrack;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyTrackResultSet;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.ArrayUtils;

public class PlaylistContentsEditFragment extends BaseSelectableListFragment {
	private final String tag = getClass().getSimpleName();
	private RhapsodyService rhapsodyApi;
	/**
	 * Every track loaded so far, in display order. buildItems, reorderTracks and removeTrackById
	 * all read or replace its array, and saveResultSet/restoreResultSet carry it across
	 * recreation.
	 */
	private RhapsodyTrackResultSet trackResultSet;

	private String playlistId;
	private String playlistName;

	/**
	 * Plain taps do nothing on this screen; edits come only from drags and long presses.
	 */
	@Override
	protected void onItemSelected(AdapterView<?> adapterView, View view, int position, long row, ListItemData item) {
	}

	@Override
	public void onAttach(Context context) {
		AppLog.log(tag, "onAttach this [" + this + "]");
		super.onAttach(context);
		// Both background tasks call the service through this field from a worker thread, so it
		// must be set before either runs.
		rhapsodyApi = RhapsodyService.getInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are required: without them the null bundle fails here. A missing key leaves
		// the id or name null.
		Bundle arguments = getArguments();
		playlistId = arguments.getString("com.solrovia.playfi.rhapsody.extra.playlist_id");
		playlistName = arguments.getString("com.solrovia.playfi.rhapsody.extra.playlist_name");
	}

	@Override
	protected String getLogTag() {
		return "RhapsodyPlaylistContentsEditFragment";
	}

	@Override
	protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
		View contentView = super.createContentView(context, container, savedInstanceState);
		((DragSortListView) getListView()).setDropListener(dropListener);
		return contentView;
	}

	/**
	 * <p>
	 * Drop listener that builds an ordered list of trackIds with the dragged track moved to its new location. The
	 * list is then sent for a reorder via ReorderPlaylistTask.
	 * </p>
	 */
	private final DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Copies the current rows into a plain list so the move can be done on it.
			List<ListItemData> listItems = new ArrayList<ListItemData>();
			for (int index = 0; index < getItemCount(); index++) {
				listItems.add(getItem(index));
			}

			// An out-of-range from index is ignored, and only rows whose payload is a
			// TrackItemData can be moved.
			if (listItems.size() > from) {
				ListItemData item = listItems.get(from);
				boolean isDraggableItem = item.getPayload() != null && item.getPayload() instanceof TrackItemData;
				if (isDraggableItem) {
					// Remove then insert gives the new order: rows A,B,C with drop(0,2) become B,C
					// after the removal and B,C,A after the insert at index 2.
					listItems.remove(from);
					listItems.add(to, item);

					// One id per row in the new order; this complete order is what
					// ReorderPlaylistTask sends.
					String[] trackIds = new String[getItemCount()];
					for (int i = 0; i < listItems.size(); i++) {
						trackIds[i] = ((TrackItemData) listItems.get(i).getPayload()).trackId;
					}

					// The list stays hidden until the reorder ends; reorderTracks or a failed
					// ReorderPlaylistTask shows it again.
					showLoadingView();
					new ReorderPlaylistTask(playlistId, trackIds).execute(new Void[0]);
					//invalidate the cached playlist contents
					RhapsodyManager.getInstance().getSessionManager().invalidate("PlaylistContentsFragment", playlistId);
				}
			}
		}
	};

	protected boolean isDragEnabled() {
		return true;
	}

	@Override
	protected CharSequence getTitle() {
		return playlistName;
	}

	@Override
	protected boolean isHomeAsUpEnabled() {
		return true;
	}

	@Override
	protected Drawable getActionBarIcon() {
		// A transparent color drawable gives the action bar an icon that draws nothing.
		return new ColorDrawable(ContextCompat.getColor(getThemedContext(), android.R.color.transparent));
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.generic_loading_dragsort_list;
	}

	@Override
	protected View createEmptyView(LayoutInflater inflater) {
		View empty = inflater.inflate(R.layout.generic_emptyview_text, null, false);
		TextView emptyText = (TextView) empty;
		emptyText.setText(R.string.No_Songs_Found);

		return empty;
	}

	/**
	 * <p>
	 * Removes a track from the tracks that are visible in the fragment and recalls {@link #buildItems(Object)} to
	 * populate the list with the remaining tracks. If it is the only track, a broadcast asks to pop the edit fragment
	 * instead.
	 * </p>
	 * 
	 * @param trackId
	 *            - id of the track to remove
	 */
	public void removeTrackById(String trackId) {
		// Does nothing before tracks are loaded or for an empty id.
		if (trackResultSet != null && !TextUtils.isEmpty(trackId)) {
			// When exactly one track remains, the fragment asks to be popped instead of showing an
			// empty list, and trackResultSet is left unchanged.
			if (trackResultSet.getTracks() != null && trackResultSet.getTracks().length == 1) {
				Intent intent = new Intent();
				intent.setAction("com.solrovia.playfi.rhapsody.pop_playlist_edit_fragment");
				getBroadcastManager().sendBroadcast(intent);
			} else {
				RhapsodyTrack[] currentTracks = trackResultSet.getTracks();
				ArrayList<RhapsodyTrack> tracksArrayList = new ArrayList<RhapsodyTrack>();
				// Every track whose id matches ignoring case is dropped, and so is every null
				// entry: with ids t1, t2, T1 and trackId t1, only t2 remains.
				for (RhapsodyTrack track : currentTracks) {
					if (track != null && !track.getId().equalsIgnoreCase(trackId)) {
						tracksArrayList.add(track);
					}
				}
				trackResultSet.setTracks(tracksArrayList.toArray(new RhapsodyTrack[tracksArrayList.size()]));
				// Rows are rebuilt from the trimmed set so positions match trackResultSet again.
				setItems(new ArrayList<ListItemData>(buildItems(trackResultSet)));
			}
		}
	}

	@Override
	protected int getNoMoreDataMessageId() {
		return R.string.Rdio_No_More_Data;
	}

	@Override
	protected int getContentThemeResId() {
		return R.style.Theme_Rhapsody;
	}

	@Override
	protected int getPagerAdapter() {
		return 20;
	}

	@Override
	protected Object refreshTabs() {
		return trackResultSet;
	}

	@Override
	protected void saveResultSet(Bundle outState, String objectName) {
		// The whole loaded track set goes into the saved state so restoreResultSet can put it back
		// after recreation.
		outState.putSerializable(objectName, trackResultSet);
	}

	@Override
	protected void restoreResultSet(Bundle savedInstanceState, String objectName) {
		trackResultSet = (RhapsodyTrackResultSet) savedInstanceState.getSerializable(objectName);
	}

	/**
	 * Displays the list view container and hides the loading progress bar. Used in conjunction with
	 * showLoadingView() while the playlist is being reordered.
	 */
	private void showListView() {
		// Skipped when the view is gone, as when the fragment's view is destroyed while a task is
		// still running.
		View view = getView();
		if (view == null) {
			AppLog.log(tag, "Ignore reloadListView as Fragment [" + this + "] isn't visible");
			return;
		}

		final View loadingProgressBar = view.findViewById(R.id.loading_progress_bar);
		View listViewContainer = view.findViewById(R.id.list_view_container);

		loadingProgressBar.setVisibility(View.GONE);
		listViewContainer.setVisibility(View.VISIBLE);
	}

	@Override
	protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int pageSize) {
		// The offset is only where LoadTracksTask starts; it then requests further pages on its
		// own until the playlist ends.
		return new LoadTracksTask(offset, pageSize);
	}

	@Override
	protected void handleResultIntent(Intent result) {
		// Reads the error_code extra that LoadTracksTask.onLoadComplete puts on its failure
		// broadcast.
		RhapsodyErrorCode errorCode = (RhapsodyErrorCode) result.getSerializableExtra("error_code");
		RhapsodyManager.showErrorToast(getThemedContext(), errorCode);
	}

	@Override
	protected int readItemCount(Intent result) {
		// The ResultSet extra is the one LoadTracksTask.onLoadComplete sends on success.
		RhapsodyTrackResultSet newPlaylists = (RhapsodyTrackResultSet) result.getSerializableExtra("ResultSet");

		// New tracks are appended to those already held: with 3 held and 2 arriving,
		// trackResultSet ends with 5 tracks and the new offset, and 2 is returned, since the count
		// covers only the new tracks.
		if (trackResultSet != null) {
			RhapsodyTrackResultSet tempResultSet = new RhapsodyTrackResultSet();

			tempResultSet.setOffset(newPlaylists.getOffset());
			tempResultSet.setTracks((RhapsodyTrack[]) ArrayUtils.addAll(trackResultSet.getTracks(),
					newPlaylists.getTracks()));

			trackResultSet = tempResultSet;
		} else {
			trackResultSet = newPlaylists;
		}

		RhapsodyTrack[] tracks = newPlaylists.getTracks();
		int itemCount = tracks != null ? tracks.length : 0;

		return itemCount;
	}

	@Override
	protected String shouldShowActionBar() {
		// Action used by LoadTracksTask for its failure broadcast, paired with getMoreDataAction
		// for success.
		return "com.solrovia.playfi.rhapsody.edit_playlists_tracks_fail";
	}

	@Override
	protected String getMoreDataAction() {
		return "com.solrovia.playfi.rhapsody.edit_playlists_tracks_success";
	}

	/**
	 * Hides the list view container and displays the loading progress bar. Used in conjunction with showListView()
	 * while the playlist is being reordered.
	 */
	private void showLoadingView() {
		View view = getView();
		if (view == null) {
			AppLog.log(tag, "Ignore reloadListView as Fragment [" + this + "] isn't visible");
			return;
		}

		View loadingProgressBar = view.findViewById(R.id.loading_progress_bar);

		View listViewContainer = view.findViewById(R.id.list_view_container);

		loadingProgressBar.setVisibility(View.VISIBLE);
		listViewContainer.setVisibility(View.GONE);
	}

	@Override
	protected List<ListItemData> buildItems(Object resultSet) {
		// Only a track result set can be turned into rows.
		if (!(resultSet instanceof RhapsodyTrackResultSet)) {
			throw new IllegalStateException("getListDataSet invoked with a type other than RhapsodyTrackResultSet");
		}
		List<ListItemData> list = new ArrayList<ListItemData>();

		RhapsodyTrack[] tracks = ((RhapsodyTrackResultSet) resultSet).getTracks();
		int trackCount = tracks != null ? tracks.length : 0;

		for (int i = 0; i < trackCount; i++) {
			// Null tracks get no row, so the row count can be lower than the array length.
			if (tracks[i] != null) {
				String name = tracks[i].getName();
				String id = tracks[i].getId();
				// The subtext reads artist name, a slash, then album name.
				String label = tracks[i].getArtist().getName() + " / " + tracks[i].getAlbum().getName();

				ListItemData track = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_DELETE_DRAG);
				track.setTitle(name);
				track.setLabel(label);
				track.setCaption(ArtUrlHelper.getArtUrl(id, ArtUrlHelper.ImageType.TYPE_TRACK,
						ArtUrlHelper.ImageSize.SIZE_SMALL));
				// The payload carries the id and name that drags and long presses need later.
				track.setPayload(new TrackItemData(id, name));

				list.add(track);
			}
		}

		return list;
	}

	@Override
	protected boolean onItemLongClick(ListItemData item, int position) {
		boolean isEligible = false;
		Object payload = item.getPayload();
		// Only track rows react; for any other row false is returned.
		if(payload instanceof TrackItemData) {
			isEligible = true;
			TrackItemData trackItemData = (TrackItemData) payload;
			Intent intent = new Intent();
			intent.setAction("com.solrovia.playfi.rhapsody.my_music_playlist_task_dialogfragment");
			// The extras use the keys PlaylistDialogFragment reads from its arguments, and task
			// type 2 is that dialog's remove-track case.
			intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_task_type", 2);
			intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_id",  playlistId);
			intent.putExtra("com.solrovia.playfi.rhapsody.extra.track_name", trackItemData.trackName);
			intent.putExtra("com.solrovia.playfi.rhapsody.extra.track_id", trackItemData.trackId);
			intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_track_position", position);
			intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_name", playlistName);
			// Marks removal of the last track; when the extra is absent the reader gets false.
			if(getItemCount() == 1) {
				intent.putExtra("com.solrovia.playfi.rhapsody.extra.is_playlist_size_one", true);
			}
			getBroadcastManager().sendBroadcast(intent);
		}
		return isEligible;
	}

	/**
	 * <p>
	 * Sorts the visible tracks and recalls {@link #buildItems(Object)} to reorder the list visible on the fragment
	 * based on the list of track ids from the ReorderPlaylistTask.
	 * </p>
	 *
	 * @param trackIds
	 *            - Array of track ids sorted in the desired position on the device- returned from the
	 *            ReorderPlaylistTask.
	 */
	public void reorderTracks(String[] trackIds) {
		RhapsodyTrack[] currentTracks = trackResultSet.getTracks();
		RhapsodyTrack[] sortedTracks = new RhapsodyTrack[trackIds.length];

		// For each id in order, the first loaded track with an exactly equal id takes that slot:
		// tracks [a,b,c] with ids [c,a,b] become [c,a,b]. An id with no match leaves a null slot,
		// which buildItems skips. The search is quadratic in the track count.
		for (int i = 0; i < trackIds.length; i++) {
			for (RhapsodyTrack track : currentTracks) {
				if (track != null && trackIds[i].contentEquals(track.getId())) {
					sortedTracks[i] = track;
					break;
				}
			}
		}

		trackResultSet.setTracks(sortedTracks);

		setItems(new ArrayList<ListItemData>(buildItems(trackResultSet)));
		// Ends the loading view that dropListener showed.
		showListView();
	}

	/**
	 * Row payload that marks a row as a track and carries what later actions on it need.
	 */
	private static class TrackItemData {
		private final String trackId;
		private final String trackName;

		public TrackItemData(String id, String name) {
			trackId = id;
			trackName = name;
		}
	}

	/**
	 * Loads the whole playlist page by page on a background thread and reports through one local
	 * broadcast.
	 */
	private class LoadTracksTask extends DefaultPriorityAsyncTask {
		private final int limit;
		/**
		 * Advances past each page received, so the next request starts where the last one ended.
		 */
		private int offset;
		private boolean hasMore;

		private RhapsodyTrackResultSet resultSet;

		LoadTracksTask(int offset, int limit) {
			this.offset = offset;
			this.limit = limit;
			hasMore = true;
		}

		@Override
		protected RhapsodyErrorCode doInBackground(Object... object) {
			return loadAllTracks((Void[]) object);
		}

		@Override
		protected void onPostExecute(Object object) {
			onLoadComplete((RhapsodyErrorCode) object);
		}

		protected RhapsodyErrorCode loadAllTracks(Void... params) {
			RhapsodyErrorCode errorCode = RhapsodyErrorCode.SUCCESS;
			// A fresh set on each run, with no track array until the first page arrives.
			resultSet = new RhapsodyTrackResultSet();

			try {
				do {
					RhapsodyTrackResultSet newResultSet = rhapsodyApi.getTracksByPlaylist(playlistId, offset, limit);

					// A missing page, or one without a track array, ends loading with SUCCESS and
					// whatever was collected so far.
					if (newResultSet != null && newResultSet.getTracks() != null) {
						RhapsodyTrack[] newTracks = newResultSet.getTracks();

						if (resultSet.getTracks() == null) {
							resultSet.setTracks(newTracks);
						} else {
							RhapsodyTrackResultSet updatedResultSet = new RhapsodyTrackResultSet();
							// Later pages are appended after earlier ones in a new set.
							updatedResultSet.setTracks((RhapsodyTrack[]) ArrayUtils.addAll(resultSet.getTracks(), newTracks));
							resultSet = updatedResultSet;
						}

						int newTracksLength = newTracks != null ? newTracks.length : 0;
						offset += newTracksLength;
						// Paging stops at the first page whose size is not 20, whatever limit is:
						// with 45 tracks the pages hold 20, 20 and 5, offset goes 0, 20, 40, 45,
						// and the loop ends after the third request. A 40-track playlist takes a
						// third request that must come back short, empty or missing.
						if (20 != newTracksLength) {
							hasMore = false;
						}
					} else {
						return errorCode;
					}

				} while (hasMore);
			} catch (RhapsodyException e) {
				// A service error stops paging; its code replaces SUCCESS and the partial set is
				// not sent.
				errorCode = e.getErrorEnum();
			}

			return errorCode;
		}

		protected void onLoadComplete(RhapsodyErrorCode errorCode) {
			if (errorCode == RhapsodyErrorCode.SUCCESS) {
				Intent resultIntent = new Intent();
				resultIntent.setAction(getMoreDataAction());
				resultIntent.putExtra("ResultSet", resultSet);
				// The whole playlist goes out in one broadcast, so NoMoreData is always true.
				resultIntent.putExtra("NoMoreData", true);

				getBroadcastManager().sendBroadcast(resultIntent);
			} else {
				Intent resultIntent = new Intent();
				resultIntent.setAction(shouldShowActionBar());
				resultIntent.putExtra("error_code", errorCode);

				getBroadcastManager().sendBroadcast(resultIntent);
			}
		}
	}

	/**
	 * Takes the playlist's tracks out and adds them back in the complete ordered list of track ids.
	 */
	private class ReorderPlaylistTask extends DefaultPriorityAsyncTask {
		private final String playlistId;
		private final String[] trackIds;
		private boolean success;

		ReorderPlaylistTask(String playlistId, String[] trackIds) {
			this.playlistId = playlistId;
			this.trackIds = trackIds;
		}

		@Override
		protected RhapsodyErrorCode doInBackground(Object... object) {
			return sendReorder((Void[]) object);
		}

		@Override
		protected void onPostExecute(Object object) {
			onTaskComplete((RhapsodyErrorCode) object);
		}

		protected RhapsodyErrorCode sendReorder(Void... params) {
			RhapsodyErrorCode errorCode = RhapsodyErrorCode.SUCCESS;

			try {
				for (int i = 0; i < trackIds.length; i++) {
					// Each id is removed with its index in the new order as the position argument,
					// then the full list is added back in that order.
					rhapsodyApi.removeTrackFromPlaylist(i, trackIds[i], playlistId);
				}
				// success comes only from the add call; a RhapsodyException from any call skips
				// the rest and leaves success false.
				success = rhapsodyApi.addTracksToPlaylist(playlistId, trackIds);
			} catch (RhapsodyException e) {
				errorCode = e.getErrorEnum();
			}

			return errorCode;
		}

		/**
		 * <p>
		 * Handling once the call to the server is complete. The user is not alerted when an error occurs; the list
		 * prior to the reorder is shown again instead. If the reorder is successful, this method sends a broadcast to
		 * update the fragment view with a sorted list.
		 * </p>
		 *
		 * @param errorCode
		 *            - result of the reorder call
		 */
		protected void onTaskComplete(RhapsodyErrorCode errorCode) {
			if (errorCode == RhapsodyErrorCode.SUCCESS) {
				// On success the loading view stays up here; the broadcast carries the new order,
				// and reorderTracks is the method that applies such an order and shows the list
				// again.
				if (success == true) {
					Intent intent = new Intent();
					intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_track_order", trackIds);
					intent.setAction("com.solrovia.playfi.rhapsody.reorder_playlist_success");
					getBroadcastManager().sendBroadcast(intent);
				} else {
					showListView();
				}
			} else {
				showListView();
			}
		}
	}

}

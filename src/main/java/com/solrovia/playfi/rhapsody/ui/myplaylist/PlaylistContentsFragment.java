package com.solrovia.playfi.rhapsody.ui.myplaylist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.rhapsody.ui.LibraryUpdateListener;
import com.solrovia.playfi.rhapsody.ui.PlaylistTaskLauncher;
import com.solrovia.playfi.rhapsody.ui.RhapsodyManager;
import com.solrovia.playfi.rhapsody.ui.listener.OnItemActionListener;
import com.solrovia.playfi.rhapsody.ui.listener.PlaylistEditListener;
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

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This {@link com.solrovia.playfi.rhapsody.ui.mymusic.SearchableTracksFragment} will display a list of tracks 
 * for a given playlist. It will overlay the data with an actionbar. There is an argument used to hide the
 * overflow menu items for editorial playlists.
 */
public class PlaylistContentsFragment extends SearchableTracksFragment implements PlaylistEditListener, OnItemActionListener, LibraryUpdateListener {
    
	private String playlistName;
	private String playlistId;
	// If the PlaylistContents belong to Rhapsody-published playlist, this will be true. If user-added, set to false
	private boolean editorialPlaylist;
	// Used to launch the flows to delete, edit and rename the playlist
	private PlaylistTaskLauncher playlistManager;
    // Listens for changes to the user's library
    private BroadcastReceiver playlistChangeReceiver;
    
    /**
     * Reads the playlist arguments and registers for playlist change broadcasts.
     * 
     * @param savedInstanceState		A Bundle containing the fragments previous state, null if this is 
     * 									a new instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// The options menu is needed for the playlist delete, edit and rename actions added in
    	// onCreateOptionsMenu.
    	super.onCreate(savedInstanceState);
    	
    	Bundle args = getArguments();
    	setHasOptionsMenu(true);
    	
    	this.playlistId = args.getString("com.solrovia.playfi.rhapsody.extra.playlist_id");
    	
    	// The name may already have been restored, or changed by a rename
    	if (this.playlistName == null) {
    		this.playlistName = args.getString("com.solrovia.playfi.rhapsody.extra.playlist_name");
    	}
    	
    	this.editorialPlaylist = args.getBoolean("com.solrovia.playfi.rhapsody.extra.editorial_playlist");
    	
    	// A fresh page drops any refresh left pending for this playlist, so an old request cannot
    	// force a reload. After recreation the pending flag is kept, so a change made while the
    	// page was away is still picked up.
    	if (savedInstanceState == null) {
    		RhapsodyManager.getInstance().getSessionManager().clearRefresh("PlaylistContentsFragment", this.playlistId);
    	}
    	
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("com.solrovia.playfi.rhapsody.add_to_playlist_success");
    	filter.addAction("com.solrovia.playfi.rhapsody.delete_playlist_track_success");
    	filter.addAction("com.solrovia.playfi.rhapsody.delete_playlist_success");
    	filter.addAction("com.solrovia.playfi.rhapsody.rename_playlist_success");
    	
    	// With Java precedence this reads (not add, not track delete, not playlist delete) OR no
    	// refresh pending. So a rename always takes the first branch, and the three content
    	// actions take the others only while a refresh is pending for this playlistId.
    	this.playlistChangeReceiver = new BroadcastReceiver() {
    		
    		@Override
    		public void onReceive(Context context, Intent intent) {
    			
    			String action = intent.getAction();
    			
    			/*
    			 * Content changes are only handled when a refresh was requested for this playlist,
    			 * otherwise only a rename is handled.
    			 */
    			if (!action.equals("com.solrovia.playfi.rhapsody.add_to_playlist_success")
    					&& !action.equals("com.solrovia.playfi.rhapsody.delete_playlist_track_success")
    					&& !action.equals("com.solrovia.playfi.rhapsody.delete_playlist_success")
    					|| !RhapsodyManager.getInstance().getSessionManager().isRefreshPending("PlaylistContentsFragment", PlaylistContentsFragment.this.playlistId)) {
    				
    				// A rename without the name extra is ignored, so the title is never set to
    				// null.
    				if (action.equals("com.solrovia.playfi.rhapsody.rename_playlist_success")
    						&& intent.hasExtra("com.solrovia.playfi.rhapsody.extra.playlist_name")) {
    					PlaylistContentsFragment.this.playlistName = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.playlist_name");
    					PlaylistContentsFragment.this.updateActionBar();
    				}
    				
    			} else if (action.equals("com.solrovia.playfi.rhapsody.delete_playlist_track_success")) {
    				
    				// A track delete on a one-track list empties the playlist, so the page asks to
    				// be popped instead of showing an empty list.
    				if (PlaylistContentsFragment.this.resultSet != null && PlaylistContentsFragment.this.resultSet.getTracks() != null
    						&& PlaylistContentsFragment.this.resultSet.getTracks().length == 1) {
    					
    					// The last track was deleted, leave this page
    					Intent popIntent = new Intent();
    					popIntent.setAction("com.solrovia.playfi.rhapsody.pop_playlist_contents_fragment");
    					PlaylistContentsFragment.this.getBroadcastManager().sendBroadcast(popIntent);
    					
    				} else if (PlaylistContentsFragment.this.resultSet != null) {
    					
    					// With no position extra the default of -1 matches no index, so no track
    					// is dropped and the list is only rebuilt.
    					int deletedPosition = intent.getIntExtra("com.solrovia.playfi.rhapsody.extra.playlist_track_position", -1);
    					RhapsodyTrack[] tracks = Arrays.copyOf(PlaylistContentsFragment.this.resultSet.getTracks(),
    							PlaylistContentsFragment.this.resultSet.getTracks().length);
    					ArrayList<RhapsodyTrack> remainingTracks = new ArrayList<>();
    					
    					// Drop only the track with the deleted id at the deleted position
    					for (int i = 0; i < tracks.length; i++) {
    						// A track is removed only when both its id (case-insensitive) and its
    						// index match. A second copy of the same track elsewhere in the
    						// playlist survives. For example, deleting id "x" at position 2 from
    						// [x, y, x] leaves [x, y].
    						if (!tracks[i].getId()
    								.equalsIgnoreCase(intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.track_id"))
    								|| deletedPosition != i) {
    							remainingTracks.add(tracks[i]);
    						}
    					}
    					
    					PlaylistContentsFragment.this.resultSet.setTracks(remainingTracks.toArray(new RhapsodyTrack[remainingTracks.size()]));
    					ArrayList items = new ArrayList<>(PlaylistContentsFragment.this.buildItems(PlaylistContentsFragment.this.resultSet));
    					PlaylistContentsFragment.this.setItems(items);
    					// Positions have shifted after the removal, so any remembered selection
    					// would point at the wrong row.
    					PlaylistContentsFragment.this.playingIndex = -1;
    				}
    				
    			} else {
    				
    				// Clearing the cached tracks before reloadListView means the added or
    				// deleted-playlist state is fetched again rather than reusing the old result
    				// set.
    				PlaylistContentsFragment.this.resultSet = null;
    				PlaylistContentsFragment.this.reloadListView();
    				
    			}
    		}
    	};
    	
    	getBroadcastManager().registerReceiver(this.playlistChangeReceiver, filter);
    	
    }
    
    @Override
    protected String getLogTag() {
    	
    	return "RhapsodyPlaylistContentsFragment";
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	
    	super.onActivityCreated(savedInstanceState);
    	
    	// The launcher is fetched here, after the activity exists. The delete, edit and rename
    	// menu actions depend on it.
    	this.playlistManager = RhapsodyManager.getInstance().getPlaylistLauncher();
    	
    }
    
    /**
     * Adds the playlist actions to the menu unless this is an editorial playlist.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	
    	AppLog.info(logTag, "onCreateOptionsMenu [" + this + "]");
    	
    	// Editorial playlists get no delete, edit or rename entries.
    	if (!this.editorialPlaylist) {
    		inflater.inflate(R.menu.rhapsody_playlist_list_item_menu, menu);
    	}
    	
    	super.onCreateOptionsMenu(menu, inflater);
    	
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	switch (item.getItemId()) {
    		case R.id.deletePlaylist:
    			// Delete and rename take a dialog context, while edit reports back through
    			// onPlaylistTask on this fragment.
    			this.playlistManager.showDeletePlaylistDialog(getThemedContext(), this.playlistId, this.playlistName);
    			break;
    		case R.id.editPlaylist:
    			this.playlistManager.dispatchPlaylistTask(this.playlistId, this.playlistName, getPlaylistEditListener());
    			break;
    		case R.id.renamePlaylist:
    			this.playlistManager.showRenamePlaylistDialog(getThemedContext(), this.playlistId, this.playlistName);
    			break;
    		default:
    			return super.onOptionsItemSelected(item);
    	}
    	
    	return true;
    	
    }
    
    private PlaylistEditListener getPlaylistEditListener() {
    	
    	return this;
    }
    
    /**
     * Requests the playlist edit page for the given playlist.
     * 
     * @param playlistId				The id of the playlist to edit.
     * @param playlistName				The name of the playlist to edit.
     */
    @Override
    public void onPlaylistTask(String playlistId, String playlistName) {
    	
    	Intent intent = new Intent();
    	intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_id", playlistId);
    	intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_name", playlistName);
    	// The edit page is opened with search left enabled.
    	intent.putExtra("com.solrovia.playfi.rhapsody.extra.search_disabled", false);
    	intent.setAction("com.solrovia.playfi.rhapsody.playlist_contents_edit_fragment");
    	
    	getBroadcastManager().sendBroadcast(intent);
    	
    }
        
    /****************************** ActionBar interaction Overrides ******************************/
    
    /**
     * Updates the title, icon and up button state of the action bar.
     */
    private void updateActionBar() {
    	
    	FragmentActivity fragmentActivity = getActivity();
    	
    	// The receiver can call this while the fragment is detached or hosted by a non-AppCompat
    	// activity, so both cases just skip the update.
    	if (fragmentActivity != null && fragmentActivity instanceof AppCompatActivity && getPageChangeListener()) {
    		ActionBar actionBar = ((AppCompatActivity) fragmentActivity).getSupportActionBar();
    		
    		if (actionBar != null) {
    			actionBar.setTitle(getTitle());
    			actionBar.setDisplayHomeAsUpEnabled(isHomeAsUpEnabled());
    			actionBar.setIcon(getActionBarIcon());
    		}
    	}

    }
    
    /**
     * Returns whether or not the action bar should be visible.
     * 
     * @return							Whether or not the action bar should be visible.
     */
    @Override
    protected boolean getPageChangeListener() {
    	
    	return true;
    	
    }
    
    /**
     * Returns the title to be used for this fragment.
     * 
     * @return							The title to be used for this fragment.
     */
    @Override
    protected CharSequence getTitle() {    	
    	
    	return this.playlistName;
    	
    }

	@Override
	protected String getPlaylistId() {
		return playlistId;
	}

	protected String getPlaylistName() {
		return playlistName;
	}
    
	/**
	 * Adds the name of this playlist to the bundle.
	 * 
	 * @param outState				The bundle in which to save the result set and playlist name.
	 * @param keyPrefix				The prefix to use when saving this result set
	 */
	@Override
	public void saveResultSet(Bundle outState, String keyPrefix) {
		/*
		 *	Because the resultSet received does not contain the name of the playlist or playlistId
		 *	that was passed in to the contents fragment we cannot save/restore the name/id within
		 *	the resultSet.
		 */
		outState.putString("com.solrovia.playfi.rhapsody.extra.playlist_name", this.playlistName);
		
		super.saveResultSet(outState, keyPrefix);
		
	}
	
	/**
	 * Sets the name of this playlist.
	 * 
	 * @param inState				The bundle from which to retrieve the result set and playlist name.
	 * @param keyPrefix				The prefix to use when restoring this result set
	 * 
	 */
	@Override
	public void restoreResultSet(Bundle inState, String keyPrefix) {
		
		this.playlistName = inState.getString("com.solrovia.playfi.rhapsody.extra.playlist_name");
		
		super.restoreResultSet(inState, keyPrefix);
		
	}

    /**
     * Returns the theme style to be used for this fragment.
     * 
     * @return							The theme style to be used for this fragment.
     */
	@Override
	protected int getContentThemeResId() {

		return R.style.Theme_Rhapsody;
	}

    /**
     * Returns the number of tracks to request per page.
     * 
     * @return							The number of tracks to request per page.
     */
	@Override
	protected int getPagerAdapter() {
		
		// The loader's NoMoreData test compares against a literal 20, so this value must stay in
		// step with it.
		return 20;
	}

	/**
     * Get the task class to run.
     * 
     * @return							The task class to run.
     */
	@Override
	protected Class<? extends ExecutableTask> getTaskClass() {
		
		return PlaylistContentsFragment.AsyncLoaderTask.class;
	}

	/**
     * Returns the listener that acts upon item actions.
     * 
     * @return							The OnItemActionListener which will act upon the action.
     */
	@Override
    public OnItemActionListener getAddToLibraryDialog() {
    	// The results will be handled in this fragment itself
		return this;
	}
	
	@Override
	public void onDismiss() {		
	}
	
	@Override
	public void onCancel() {
	}
	
	@Override
	public void onRetry() {		
	}

	/**
     * Returns the source for the tracks, which is the playlistId.
     * 
     * @return							The source for the tracks.
     */
	@Override
	protected String getSource() {
		
		return this.playlistId;
	}

	/**
     * Returns whether or not to show the 'in playlist' marker. This is
     * true unless this is an editorial playlist.
     * 
     * @return							Whether or not to show the 'in playlist' marker.
     */
	@Override
	protected boolean isInPlaylist() {
		
		return !this.editorialPlaylist;
	}

	/**
     * The action used to indicate an error from the load playlist tracks request.
     * 
     * @return							The action used to indicate an error.
     */
	@Override
	protected String shouldShowActionBar() {
		
		return "com.solrovia.playfi.rhapsody.playlists_tracks_fail";
	}

	/**
     * The action used to indicate a successful request to get more data.
     * 
     * @return							The action used to indicate the request was successful.
     */
	@Override
	protected String getMoreDataAction() {
		
		return "com.solrovia.playfi.rhapsody.playlists_tracks_success";
	}

    /**
     * Returns the menu resource id to inflate.
     * 
     * @return							The menu resource id to inflate.
     */
	@Override
	protected int showNowPlaying() {
		
		return R.menu.generic_search_menu;
	}

	/**
	 * Reloads the tracks if a refresh was requested for this playlist.
	 */
	@Override
	public void onLibraryUpdated() {
		
		// Library updates reload only when a refresh was requested for this playlistId, matching
		// the broadcast handling above.
		if (RhapsodyManager.getInstance().getSessionManager().isRefreshPending("PlaylistContentsFragment", this.playlistId)) {
			this.resultSet = null;
			reloadListView();
		}
		
	}

    /**
     * Returns the type of list for this fragment.
     * 
     * @return							The type of list for this fragment.
     */
	@Override
	protected TracksFragment.TrackListType getListType() {
		
		return TracksFragment.TrackListType.TYPE_PLAYLIST;
	}

	@Override
	protected Object getTaskConfig() {
		// AsyncLoaderTask.setPayload accepts only a String, so this id becomes the playlist the
		// task loads.
		return this.playlistId;
	}

	@Override
	public void onDestroy() {
		
		// This is the counterpart to the registration made in onCreate.
		getBroadcastManager().unregisterReceiver(this.playlistChangeReceiver);
		
		super.onDestroy();
		
	}

	/**
     * Load async task command.
     *
     */
    public static class AsyncLoaderTask  extends DefaultPriorityAsyncTask implements ExecutableTask {
    	
    	// Result set used to store the track data
    	private RhapsodyTrackResultSet resultSet;
    	// The start index of the next page to load.
    	private int startIndex;
    	// The number of items to load
    	private int itemCount;
    	// Service used to load the data
    	private RhapsodyService rhapsodyService;
    	// Used to notify success or failure
    	private LocalBroadcastManager broadcastManager;
    	// The success action
    	private String successAction;
    	// The error action
    	private String errorAction;
    	// The playlist Id for which to load data.
    	private String playlistId;

    	@Override
    	protected void onPostExecute(Object result) {
    		handleResult((RhapsodyErrorCode) result);
    	}
    	
    	@Override
    	protected Object doInBackground(Object[] params) {
    		// Service failures come back as an error code rather than an exception, so
    		// onPostExecute always gets a RhapsodyErrorCode.
    		return loadTracks((Void[]) params);
    	}
    	
    	protected RhapsodyErrorCode loadTracks(Void... params) {

    		RhapsodyErrorCode error = RhapsodyErrorCode.SUCCESS;

    		try {
    			this.resultSet = this.rhapsodyService.getTracksByPlaylist(this.playlistId, this.startIndex, this.itemCount);
    		} catch (RhapsodyException e) {
    			error = e.getErrorEnum();
    		}

    		return error;

    	}
    	
    	protected void handleResult(RhapsodyErrorCode error) {
    		
    		int numberOfReturnedItems;
    		
    		if (error == RhapsodyErrorCode.SUCCESS) {

    			Intent intent = new Intent();
    			intent.setAction(this.successAction);
    			intent.putExtra("ResultSet", this.resultSet);
    			RhapsodyTrack[] tracks = this.resultSet.getTracks();
    			numberOfReturnedItems = tracks != null ? tracks.length : 0;
    			// A page of exactly 20 tracks means more may follow; any other count ends paging.
    			// For example, 20 returned keeps loading, while 7 or 0 returned stops.
    			intent.putExtra("NoMoreData", 20 != numberOfReturnedItems);

    			this.broadcastManager.sendBroadcast(intent);

    		} else {

    			Intent intent = new Intent();
    			intent.setAction(this.errorAction);
    			// The error broadcast carries only the code, not a result set.
    			intent.putExtra("error_code", error);

    			this.broadcastManager.sendBroadcast(intent);

    		}
    	}

    	@Override
    	public void setExtra(Object extra) {
    		// Extras of any other type are ignored and the previous service is kept.
    		if (extra instanceof RhapsodyService) {
    			this.rhapsodyService = (RhapsodyService) extra;
    		}
    	}

    	@Override
    	public void setStartIndex(int startIndex) {
    		this.startIndex = startIndex;
    	}

    	@Override
    	public void setItemCount(int itemCount) {
    		this.itemCount = itemCount;
    	}

    	@Override
    	public void setBroadcastManager(LocalBroadcastManager broadcastManager) {
    		this.broadcastManager = broadcastManager;
    	}

    	@Override
    	public void setSuccessAction(String successAction) {
    		this.successAction = successAction;
    	}

    	@Override
    	public void setFinishedAction(String finishedAction) {
    		// The finished action is what this task broadcasts on failure.
    		this.errorAction = finishedAction;
    	}

    	@Override
    	public void setPayload(Object payload) {
    		// A payload that is null or not a String leaves the previous playlistId in place.
    		if (payload != null && payload instanceof String) {
    			this.playlistId = (String) payload;
    		}
    	}
    }

}

package com.solrovia.playfi.rhapsody.ui.myplaylist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.rhapsody.ui.ArtUrlHelper;
import com.solrovia.playfi.rhapsody.ui.ContentController;
import com.solrovia.playfi.rhapsody.ui.RhapsodyManager;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyPlaylist;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyPlaylistResultSet;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.solrovia.playfi.widget.SearchableListFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This SearchableListFragment hosts the user's library playlists
 * in order to select one to add a track to. There is also the option
 * of creating a new playlist from this view.
 */
public class AddToPlaylistDialog extends SearchableListFragment {
	
	private RhapsodyService rhapsodyService;
	private RhapsodyPlaylistResultSet playlistResultSet;
	private boolean hasCreateItem;
	private boolean isAlbum;
	private String trackName;
	private String trackId;
	private AlertDialog createPlaylistDialog;
	private boolean createDialogPending;
	private ContentController playlistsFragment;
	private String newPlaylistName = "";
	
	/**
	 * Initialize the global fields based on the arguments.
	 * 
	 * @param savedInstanceState				A Bundle containing the fragments previous state, null if this is 
	 * 											a new instance.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		this.trackName = args.getString("com.solrovia.playfi.rhapsody.extra.track_name");
		this.trackId = args.getString("com.solrovia.playfi.rhapsody.extra.track_id");
		this.isAlbum = args.getBoolean("com.solrovia.playfi.rhapsody.extra.is_album");
		
		// The session manager keeps the refresh requests that the contents and playlists pages
		// check before reloading.
		this.playlistsFragment = RhapsodyManager.getInstance().getSessionManager();
		
	}
	
	@Override
	protected String getLogTag() {
		
		return "RhapsodyAddToPlaylistDialogFragment";
	}

	/**
     * Sets the theme resource to use for this fragment.
     * 
     * @return							The resource id that identifies the theme.
     */
	@Override
	protected int getThemeResId() {
		
		return R.style.Theme_Rhapsody;
	}
	  
    /**
     * Creates the view shown when there are no playlists.
     * 
     * @param inflater				The inflater to use to expand any xml layouts.
     * @return						The empty view.
     */
	@Override
    protected View getEmptyView(LayoutInflater inflater) {
    	
    	// Inflating with a null parent and casting the root means generic_emptyview_text must have
    	// a TextView as its root.
    	View view = inflater.inflate(R.layout.generic_emptyview_text, null, false);
		((TextView) view).setText(R.string.Rhapsody_No_Playlist);

		return view;
    
    }

    /**
     * Returns the desired layout height for this fragment. This method can be used to
     * force the layout to be a certain size.
     * 
     * @return								The desired layout height for this fragment.
     */
	@Override
	protected int getItemsPerPage() {
		
		return ViewGroup.LayoutParams.MATCH_PARENT;
	}

    /**
     * Returns the page size.
     * 
     * @return								The page size.
     */
	@Override
	protected int getPageSize() {
		
		// LoadPlaylistsTask's NoMoreData test compares against a literal 20, so this value must
		// stay in step with it.
		return 20;
	}

    /**
     * Returns the playlists loaded so far, reopening the create playlist dialog
     * first if it was showing before a restore.
     * 
     * @return								The loaded playlists.
     */
	@Override
	protected Object getResultState() {
		
		// This reopens the name dialog that restoreResults found showing. The flag is cleared so
		// the dialog opens only once per restore.
		if (this.createDialogPending) {
			showCreatePlaylistDialog();
			this.createDialogPending = false;
		}
		
		return this.playlistResultSet;
	}

	/**
	 * Shows a dialog asking for the name of a new playlist, which is then created
	 * with the track added to it.
	 */
	private void showCreatePlaylistDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getThemedContext());
		builder.setTitle(R.string.Create_Playlist);
		
		final EditText nameInput = new EditText(getThemedContext());
		nameInput.setPadding(20, 20, 20, 20);
		nameInput.setSingleLine();
		// saveResults finds the input by this id to keep the typed name across a restore.
		nameInput.setId(R.id.edittext);
		nameInput.setHint(R.string.Playlist_Name);
		// This holds the name restored from state, or "" otherwise.
		nameInput.setText(this.newPlaylistName);
		nameInput.setFilters(ApplicationSingleton.getInstance().getNameInputFilters());
		nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Showing the keyboard is posted rather than called directly, so it runs after the
				// current focus change has been handled.
				nameInput.post(new Runnable() {
					@Override
					public void run() {
						((InputMethodManager) AddToPlaylistDialog.this.getThemedContext().getSystemService(Context.INPUT_METHOD_SERVICE))
								.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
					}
				});
			}
		});
		nameInput.requestFocus();
		
		builder.setView(nameInput);
		
		builder.setPositiveButton(R.string.Create_Playlist, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				String playlistName = nameInput.getText().toString();
				AppLog.debug("temp3", "createNewPlaylistDialog - playlist name: \"" + playlistName + "\"");
				
				// An empty id is passed with createNew set, so the task takes the id from the
				// playlist it gets back.
				if (!StringUtils.isBlank(playlistName)) {
					
					new AddToPlaylistTask("", playlistName, true).execute(new Void[0]);
					
					// Ask the "My Playlists" page to refresh
					AddToPlaylistDialog.this.playlistsFragment.refreshFragment("MyMusicPlaylistsFragment", null);
					
					// If a dismiss throws, the remaining steps are skipped, including clearing the
					// saved name.
					try {
						dialog.dismiss();
						AddToPlaylistDialog.this.dismiss();
						AddToPlaylistDialog.this.newPlaylistName = "";
					} catch (Exception e) {}
				}
			}
		});
		
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AddToPlaylistDialog.this.newPlaylistName = "";
			}
		});
		
		// Back does not cancel the dialog; the key listener below handles it so the pending name
		// is cleared too.
		builder.setCancelable(false);
		
		// Swallow the search key and close the dialog on back
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				
				boolean handled = true;
				
				// The first search key press is consumed and repeats are passed on. Back closes
				// the dialog on key up only, and any other key is passed on.
				if (keyCode != KeyEvent.KEYCODE_SEARCH || event.getRepeatCount() != 0) {
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
						dialog.dismiss();
						AddToPlaylistDialog.this.newPlaylistName = "";
					} else {
						handled = false;
					}
				}
				
				return handled;
			}
		});
		
		// Errors from creating or showing the dialog are swallowed, leaving createPlaylistDialog
		// possibly unset or not showing.
		try {
			this.createPlaylistDialog = builder.create();
			this.createPlaylistDialog.show();
		} catch (Exception e) {}
		
	}

	/**
     * Gets the Rhapsody service when attached.
     * 
     * @param context					The context in which this fragment is being attached.
     */
	@Override
	public void onAttach(Context context) {
		AppLog.info(logTag, "onAttach this [" + this + "]");
		super.onAttach(context);
		// The service is fetched on attach, before any load or add task uses it.
		this.rhapsodyService = RhapsodyService.getInstance();
	}

    /**
     * Returns the title to be used for this fragment.
     * 
     * @return								The title to be used for this fragment.
     */
	@Override
	protected CharSequence getDialogTitle() {
		
		return getResources().getString(R.string.Rhapsody_Add_To_Playlist_Title);
	}

    /**
     * Creates a LoadPlaylistsTask.
     */
	@Override
	protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int count) {

		return new LoadPlaylistsTask(offset, count);
	}

    /**
     * What to do when the load has failed. Just display a toast.
     */
	@Override
	protected void handleResult(Intent error) {
		
		Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
		
	}

    /**
     * Merges the received playlists into the result set and returns the number of playlists received.
     */
	@Override
	protected int getResultCount(Intent intent) {
		
		RhapsodyPlaylistResultSet playlistResultSet = (RhapsodyPlaylistResultSet) intent.getSerializableExtra("ResultSet");
        
        if (this.playlistResultSet != null)
        {
        	// After the first page, a new result set is built from the stored playlists combined
        	// with the new page, with the offset of the latest page.
        	RhapsodyPlaylistResultSet resultSet = new RhapsodyPlaylistResultSet();
        	resultSet.setOffset(playlistResultSet.getOffset());
        	RhapsodyPlaylist[] playlists = this.playlistResultSet.getPlaylists();
        	RhapsodyPlaylist[] newPlaylists = (RhapsodyPlaylist[]) ArrayUtils.addAll(playlists, playlistResultSet.getPlaylists());
        	resultSet.setPlaylists(newPlaylists);
        	this.playlistResultSet = resultSet;
        }
        else
        {
        	this.playlistResultSet = playlistResultSet;
        }
        
        /*
         * Only the playlists received from the server are counted, not the "Create Playlist" row.
         */        

        RhapsodyPlaylist[] playlists = playlistResultSet.getPlaylists();
        return playlists != null ? playlists.length : 0;

	}

    /**
     * Returns the failed action.
     *
     * @return								The failed action.
     */
	@Override
	protected String getFailureAction() {
		
		return "com.solrovia.playfi.rhapsody.user_playlist_for_add_fail";
	}

    /**
     * Returns the success action.
     *
     * @return								The success action.
     */
	@Override
	protected String getSuccessAction() {
		
		return "com.solrovia.playfi.rhapsody.user_playlist_for_add_success";
	}

    /**
     * Save the result set and if the create new playlist dialog is being shown,
     * the state of the dialog.
     */
	@Override
	protected void saveResults(Bundle outState, String keyPrefix) {
		
		outState.putSerializable(keyPrefix, this.playlistResultSet);
        
        // The dialog state is saved only while it is showing. The name is kept only when it is not
        // blank, and restoreResults falls back to "".
        if (this.createPlaylistDialog != null && this.createPlaylistDialog.isShowing()) {
        	outState.putBoolean("isCreateNewDialogShowing", true);
        	EditText nameInput = (EditText) this.createPlaylistDialog.findViewById(R.id.edittext);
        	if (nameInput != null) {
	        	String playlistName = nameInput.getText().toString();
	        	if (playlistName.trim().length() > 0) {
	        		outState.putString("playlistName", playlistName);
	        	}
        	}
        }
		
	}

    /**
     * Restore the result set and the create new playlist dialog.
     * @param inState						The Bundle that was passed by saveResults.
     * @param keyPrefix						The keyPrefix to use when restoring.
     */
	@Override
	protected void restoreResults(Bundle inState, String keyPrefix) {
		
		this.playlistResultSet = (RhapsodyPlaylistResultSet) inState.getSerializable(keyPrefix);
        this.createDialogPending = inState.getBoolean("isCreateNewDialogShowing", false);
        this.newPlaylistName = inState.getString("playlistName");
        if (this.newPlaylistName  == null) {
        	this.newPlaylistName = "";
        }
		
	}

    /**
     * Build the list items for display.
     *
     * @param dataSet						The data set for the playlists.
     * @return								The list of items to display.
     */
	@Override
	protected List<ListItemData> getItems(Object dataSet) {
		
		// Callers must pass a RhapsodyPlaylistResultSet; anything else, including null, throws.
		if (!(dataSet instanceof RhapsodyPlaylistResultSet)) {
			
			throw new IllegalStateException("getListDataSet invoked with a type other than RhapsodyPlaylistResultSet");
		}
		
		ArrayList<ListItemData> listItems = new ArrayList<>();
		
		RhapsodyPlaylist[] playlists = ((RhapsodyPlaylistResultSet) dataSet).getPlaylists();
        int numberOfReturnedPlaylists = playlists != null ? playlists.length : 0;

        /*
         * Only add the "Create Playlist" item if it has never been added before.
         */
        if (!this.hasCreateItem) {
        	
        	ListItemData listItem = new ListItemData(ListItemType.LIST_ITEM_TEXT);
            listItem.setTitle(getResources().getString(R.string.Rhapsody_CreateNewPlaylist));
            /*
             * The POSITION of the list item is checked in onItemSelected to 
             * determine if this item has been selected.
             */
            listItem.setPayload(new PlaylistItem(getResources().getString(R.string.Rhapsody_CreateNewPlaylist), ""));
            
            listItems.add(listItem);
            
            // We created the only 'create' item, set the flag to true
            this.hasCreateItem = true;
        	
        }


        for (int i = 0; i < numberOfReturnedPlaylists; i++) {
        	
        	String playlistName = playlists[i].getName();
        	String playlistId = playlists[i].getId();
        	
        	ListItemData listItem = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        	listItem.setTitle(playlistName);
        	listItem.setPayload(new PlaylistItem(playlistName, playlistId));
        	
        	listItems.add(listItem);
        	
        }
		
		return listItems;
	}
	
	/**
     * If this is the "Create New Playlist" row, launch the playlist naming dialog.
     * Otherwise add the track to the selected playlist and close this dialog.
     */
	@Override
	protected void onListItemClicked(AdapterView<?> parent, View view, int position, long id, ListItemData itemData) {

        /*
         * If selected item was "Create New Playlist", launch the playlist dialog.
         */
        if (position == 0) {
        	
        	showCreatePlaylistDialog();

        } else {
        	
        	if (itemData != null
    				&& itemData.getPayload() != null
    				&& itemData.getPayload() instanceof PlaylistItem) {
        		
        		PlaylistItem playlistItem = (PlaylistItem) itemData.getPayload();
        		
        		// A playlist row carries its own id, so the track is added without looking the
        		// playlist up again.
        		new AddToPlaylistTask(playlistItem.getId(), playlistItem.getName(), false).execute(new Void[0]);
        		
        		// Ask the contents page of this playlist to refresh
        		playlistsFragment.refreshFragment("PlaylistContentsFragment", playlistItem.getId());
        		
        		try {
        			
            		dismiss();
            		
            	} catch (Exception e) {}
        		
        	}
        }
 
	}	
	
	/*
	 * This task will create the playlist (if requested) and add the track or album to the playlist.
	 */
	private class AddToPlaylistTask extends DefaultPriorityAsyncTask {
		
		private boolean succeeded;
		
		private String playlistId;
		
		private final String playlistName;
		
		private final boolean createNew;

		@Override
		protected void onPostExecute(Object o) {
			handleResult((RhapsodyErrorCode) o);
		}

		@Override
		protected Object doInBackground(Object[] voids) {
			return addTrack((Void[]) voids);
		}
		
		AddToPlaylistTask(String playlistId, String playlistName, boolean createNew) {
			
			this.playlistId = playlistId;
			this.playlistName = playlistName;
			this.createNew = createNew;
			
		}
		
		protected RhapsodyErrorCode addTrack(Void... params) {
			
			RhapsodyErrorCode result = RhapsodyErrorCode.SUCCESS;
			
			try {
				
				if (createNew) {
				
					RhapsodyPlaylist newPlaylist = rhapsodyService.getPlaylist(playlistName);
					
					// If no playlist comes back, the task reports NETWORK_ERROR and adds nothing.
					if (newPlaylist == null) {
						return RhapsodyErrorCode.NETWORK_ERROR;
					}
					// This is the id the track is then added to, and the id the art URL is built
					// from in handleResult.
					playlistId = newPlaylist.getId();
				}
				
				// Albums and single tracks go through different service calls, both with trackId
				// and playlistId.
				if (isAlbum) {
					succeeded = rhapsodyService.rateTrack(trackId, playlistId);
				} else {
					succeeded = rhapsodyService.createPlaylist(trackId, playlistId);
				}

			} catch (RhapsodyException e) {
				
				result = e.getErrorEnum();
				
			}
			
			return result;
			
		}
		
		protected void handleResult(RhapsodyErrorCode result) {
			
			// Only success is reported. Failures send no broadcast, so listeners hear nothing.
			if (result == RhapsodyErrorCode.SUCCESS) {
				
				trackEvent(ArtUrlHelper.getArtUrl(playlistId, ArtUrlHelper.ImageType.TYPE_PLAYLIST, ArtUrlHelper.ImageSize.SIZE_MEDIUM));
				
				// With no broadcast manager the event is still tracked, but no success broadcast
				// is sent.
				if (getBroadcastManager() != null) {
					
					Intent intent = new Intent();
					intent.setAction("com.solrovia.playfi.rhapsody.add_to_playlist_success");
					intent.putExtra("com.solrovia.playfi.rhapsody.extra.track_name", trackName);
					// The broadcast carries the track and playlist names but no playlist id.
					intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_name", playlistName);
					
					getBroadcastManager().sendBroadcast(intent);
				}
				
			}
			
		}
		
	}
	
	/*
	 * Loads this user's playlists so we can display them in list format.
	 */
	private class LoadPlaylistsTask extends DefaultPriorityAsyncTask {
		
		// The resultant list of playlists from the load request
		private RhapsodyPlaylistResultSet playlistResults;
		// Start index for paging
		private final int offset;
		// Number of items to request
		private final int count;
		
		/**
		 *
		 * @param o RhapsodyErrorCode of the load request
		 */
		@Override
		protected void onPostExecute(Object o) {
			handleResult((RhapsodyErrorCode) o);
		}

		/**
		 *
		 * @param voids (ignored)
		 * @return The RhapsodyErrorCode of the load request
		 */
		@Override
		protected Object doInBackground(Object[] voids) {
			return loadPlaylists((Void[]) voids);
		}
		
		/**
		 * Creates a new LoadPlaylistsTask with given parameters.
		 * @param offset				The start index for paging.
		 * @param count					The number of items to include with paging.
		 */
		LoadPlaylistsTask(int offset, int count) {
			this.offset = offset;
			this.count = count;
		}
		
		/**
		 * Gets the next page of this user's playlists.
		 * @param params		Required but unused.
		 * @return				The success or failure status of the request.
		 */
		protected RhapsodyErrorCode loadPlaylists(Void... params) {
			
			RhapsodyErrorCode result = RhapsodyErrorCode.SUCCESS;
			
			try {
				
				this.playlistResults = rhapsodyService.getPlaylists(this.offset, this.count);
				
			} catch (RhapsodyException e) {

				result = e.getErrorEnum();
			}
			
			return result;
			
		}
		
		/**
		 * Broadcasts success or failure of the load playlists request
		 * @param result		The success or failure status of the request.
		 */
		protected void handleResult(RhapsodyErrorCode result) {
			
			if (result == RhapsodyErrorCode.SUCCESS) {
				
				Intent intent = new Intent();
				intent.setAction(getSuccessAction());
				intent.putExtra("ResultSet", this.playlistResults);
				
				RhapsodyPlaylist[] playlists = this.playlistResults.getPlaylists();
				int numberOfPlaylists = playlists != null ? playlists.length : 0;
				// A page of exactly 20 playlists means more may follow; any other count ends
				// paging. For example, 20 returned keeps loading, while 3 returned stops.
				intent.putExtra("NoMoreData", 20 != numberOfPlaylists);
				
				getBroadcastManager().sendBroadcast(intent);
				
			} else {
				
				Intent intent = new Intent();
		        intent.setAction(getFailureAction());
		        intent.putExtra("error_code", result);
		        
		        getBroadcastManager().sendBroadcast(intent);
		        
			}
			
		}

	}

	/*
	 * Helper class to store both the playlist name and ID
	 * without the need to re-query the server for one or
	 * the other when required.
	 */
	private static class PlaylistItem {
		
		private final String name;
		private final String id;
		
		/**
		 * The create row uses "" as its id.
		 */
		public PlaylistItem(String name, String id) {
			this.name = name;
			this.id = id;
		}
		
		public String getId() {
			
			return this.id;
		}
		
		public String getName() {
			
			return this.name;
		}
		
	}

}

/*
 * Shows the tracks of one Google Play Music playlist, passed in the fragment arguments, under a
 * header row for the playlist itself, with a popup menu for the playlist and for each track.
 * Loading, playing, queueing, removing and refreshing each run as an AsyncTask: the work happens
 * in the background against the shared music manager, and views are updated in onPostExecute. Each
 * task except loading shows the blocking spinner through showProgress and ends it through
 * hideProgress, which posts to a handler instead of dismissing directly. The tracks field is the
 * list that the adapter, row clicks and PlayTrackTask all read, and it is replaced after a load or
 * a track removal. A background thread posts a message every five seconds so rows redraw their
 * now-playing indicator; it is started in onCreateView and onResume and stopped in onPause, onStop
 * and onDestroy.
 */
package com.solrovia.playfi.googleplaymusic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.googleplaymusic.AlbumArtListener;
import com.solrovia.playfi.sdk.googleplaymusic.AlbumArtLoader;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayAlbum;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayArtist;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayArtwork;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayErrorType;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicException;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicManager;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayPlaylist;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayTrack;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.widget.PlaybackIndicatorHolder;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

public class GooglePlayPlaylistTracksListFragment extends ListFragment {

	/**
	 * Tag and prefix used for most of the log lines written by this fragment and its inner
	 * classes.
	 */
	private final String logTag = "com.solrovia.playfi";
	private final String logPrefix = "GooglePlayPlaylistTracksListFragment - ";
	
	private GooglePlayMusicManager musicManager;
	private PlayFiController playbackController;
	private PlayerManager playerManager;
	/**
	 * Read from the "GoogleplayPlaylistObj" argument in initViews; the header menu only opens once
	 * it is non-null.
	 */
	private GooglePlayPlaylist playlist;
	/**
	 * Null until the first successful load, then the same list object the adapter shows; a track
	 * removal may replace it.
	 */
	private List<GooglePlayTrack> tracks;
	/**
	 * Whole-library artist and album lists, fetched with the tracks and searched by exact name for
	 * the Go to artist and Go to album menu items.
	 */
	private List<GooglePlayArtist> artists;
	private List<GooglePlayAlbum> albums;

	private LinearLayout progressContainer;
	private TextView emptyView;
	private LoadTracksTask loadTracksTask;
	private RemoveTrackTask removeTrackTask;
	private TrackListAdapter adapter;
	private ProgressDialog progressDialog;
	private ImageView albumArtView;
	private ImageView contextMenuView;
	private TextView titleView;
	private TextView subtitleView;
	private TextView countView;
	private PlayTrackTask playTrackTask;
	private RefreshPlaylistTask refreshTask;
	private AddPlaylistToQueueTask addToQueueTask;
	protected AddToPlaylistHelper addToPlaylistHelper;
	/**
	 * Non-null only while a popup menu is open; the dismiss listener clears it, and isMenuShowing
	 * reads it to hold off periodic row redraws.
	 */
	private PopupMenu popupMenu;
	/**
	 * Spinner dismissal is routed through this handler, so a dismiss requested from any callback
	 * runs later on the handler's looper.
	 */
	private ProgressDialogHandler progressDialogHandler = new ProgressDialogHandler(GooglePlayPlaylistTracksListFragment.this);
	private PlaybackErrorHandler errorHandler = new PlaybackErrorHandler(this);
	private AlbumArtLoader artworkLoader;
	private ApplicationSingleton appState;
	
	/**
	 * Set true once the first load starts in onActivityCreated and false in onPause and onStop;
	 * onResume reloads only when a refresh is pending and this is false.
	 */
	private boolean isActive;

	/**
	 * Holds the fragment only weakly, so a queued message cannot keep a destroyed fragment alive;
	 * the message is dropped if the fragment was collected.
	 */
	static class ProgressDialogHandler extends Handler {
		
		private final WeakReference<GooglePlayPlaylistTracksListFragment> activityRef;
        
		ProgressDialogHandler(GooglePlayPlaylistTracksListFragment fragment) {
            activityRef = new WeakReference<GooglePlayPlaylistTracksListFragment>(fragment);
        }
        
        @Override
        public void handleMessage(Message msg) {
            GooglePlayPlaylistTracksListFragment fragment = activityRef.get();
            if (fragment != null) {
                fragment.dismissProgress(msg);
            }
        }
    }
	
	/**
	 * Fetches the shared managers, creates the artwork loader, inflates the layout and starts the
	 * indicator thread if none is running.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		AppLog.debug(logTag, logPrefix + "onCreateView()");
		
		//Get access to playfi
		if (playbackController == null) playbackController = PlayFiController.getInstance();
		if (playerManager == null) playerManager = PlayerManager.getInstance();		
		if (musicManager == null) musicManager = GooglePlayMusicManager.getInstance();
		
		appState = ApplicationSingleton.getInstance();
		artworkLoader = new AlbumArtLoader(getActivity().getApplicationContext());		
		
		// The view returned by the superclass is ignored; the inflated layout below is used
		// instead.
		super.onCreateView(inflater, container, savedInstanceState);
		
		//Layout the view of this fragment
		View v = inflater.inflate(R.layout.generic_fragment_list_with_container_progressbar_and_empty_text, container, false);	
		
		// A new handler is made for each new view, and the thread reads this field on every loop,
		// so its messages always go to the latest handler.
		mIconUpdateHandler = new AdapterRefreshHandler(GooglePlayPlaylistTracksListFragment.this);
		if (mIconUpdateThread == null) {
			mIconUpdateThread = new IconUpdateThread();
			mIconUpdateThread.start();
		}
		
		return v;
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//Get access to playfi
		if (playbackController == null) playbackController = PlayFiController.getInstance();
		if (playerManager == null) playerManager = PlayerManager.getInstance();	
		
		//Initialize all the views of the activity
		initViews();
		isActive=true;
		
		// Begin loading
		loadTracksTask = new LoadTracksTask();
		loadTracksTask.execute();		
	}
	
	/**
	 * Fills the header row, reads the playlist from the arguments, binds its menu button and
	 * starts loading its artwork.
	 */
	private void initViews() {
		// Create playlist info header
		View playlistHeader = getActivity().getLayoutInflater().inflate(R.layout.generic_list_item_art_text_subtext_subtext_playicon_menu, (ViewGroup)getView().findViewById(R.id.fragmentContainerLayout), true);
		albumArtView = (ImageView) playlistHeader.findViewById(R.id.album_art);
		contextMenuView = (ImageView) playlistHeader.findViewById(R.id.context_menu);
		titleView = (TextView) playlistHeader.findViewById(R.id.text1);
		subtitleView = (TextView) playlistHeader.findViewById(R.id.text2);
		countView = (TextView) playlistHeader.findViewById(R.id.text3);
		
		// The header stands for the playlist rather than a playing track, so its playback
		// indicator stays hidden.
		new PlaybackIndicatorHolder(playlistHeader).setVisibility(View.GONE);
		
		// Instantiate views
		emptyView = (TextView)getView().findViewById(android.R.id.empty);
		progressContainer = (LinearLayout)getView().findViewById(R.id.progressContainer);	
		
		// Menu actions
		contextMenuView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playlist!=null)
				showContextMenu(v, playlist);
			}
		});
		
		// Without arguments there is no playlist to show, so the host activity is finished.
		if (getArguments() != null) {
			playlist = (GooglePlayPlaylist)getArguments().getSerializable("GoogleplayPlaylistObj");	
			titleView.setText(playlist.getPlaylistName());	
			subtitleView.setText(getActivity().getResources().getString(R.string.My_Playlist));	
		} else {
			getActivity().finish();
		}
		
		// The callback ignores its artwork argument and reads the loader's stored image for the
		// playlist instead.
		artworkLoader.loadAlbumArt(playlist, new AlbumArtListener() {
			
			@Override
			public void onArtworkLoaded(GooglePlayArtwork artwork) {
				Drawable art = artworkLoader.getAlbumArt(playlist);
				albumArtView.setImageDrawable(art);
			}
		});
	}
	
	/**
	 * Builds the popup from the playlist menu or the track menu depending on the item's type; any
	 * other type gets an empty menu.
	 */
	protected void showContextMenu(View v, final Object item) {
		final PopupMenu menu = new PopupMenu(getActivity(), v);
		if (item instanceof GooglePlayPlaylist) {
			menu.getMenuInflater().inflate(R.menu.google_play_music_playlist_menu, menu.getMenu());
			// Shuffle, queueing and adding to another playlist need tracks, so they are removed
			// until a load has produced at least one.
			if (tracks == null || tracks.size() == 0) {
				menu.getMenu().removeItem(R.id.shuffle);
				menu.getMenu().removeItem(R.id.addToQueue);
				menu.getMenu().removeItem(R.id.addToPlaylist);
			}
		} else if (item instanceof GooglePlayTrack) {
			menu.getMenuInflater().inflate(R.menu.google_play_music_playlist_track_menu, menu.getMenu());
		}
		
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem m) {
				switch (m.getItemId()) {
				// Starts PlayTrackTask with no arguments, which plays the whole loaded list rather
				// than starting from one track.
				case R.id.shuffle:
					if (tracks != null) {
						playTrackTask = new PlayTrackTask();
						playTrackTask.execute();
					}
					break;
				case R.id.addToQueue:
					// A playlist is queued in the background; a single track is passed to the
					// manager's enqueue directly on this thread.
					if (item instanceof GooglePlayPlaylist) {
						addToQueueTask = new AddPlaylistToQueueTask();
						addToQueueTask.execute((GooglePlayPlaylist) item);
					} else {
						musicManager.enqueue((GooglePlayTrack) item);
					}
					break;
				case R.id.addToPlaylist:
					addToPlaylist(item);
					break;
				case R.id.removeFromPlaylist:
					confirmDelete(item);
					break;
		        // Returns true once the lookup has run, whether or not an artist was found;
		        // otherwise it falls through to return false.
		        case R.id.goToArtist:
                    if (item instanceof GooglePlayTrack && item != null) { 
                    	GooglePlayArtist artist = findArtistForTrack((GooglePlayTrack) item);
                    	if(artist!=null) {
                    	openArtist(artist);
                    	} else {
                    	Toast.makeText(getActivity(), ""+getString(R.string.Artist_Not_Found), Toast.LENGTH_SHORT).show();
                    	 }
                    	 return true;
                    	 }    	            	               
                	 break;
				case R.id.goToAlbum:
                    if (item instanceof GooglePlayTrack && item != null) { 
                    	GooglePlayAlbum album = findAlbumForTrack((GooglePlayTrack) item);
                    	if(album!=null) {
                    	openAlbum(album);
                    	} else {
                    	Toast.makeText(getActivity(), ""+getString(R.string.Album_Not_Found), Toast.LENGTH_SHORT).show();
                    	 }
                    	 return true;
                    	 }    	            	               
                	 break;
				default:
					break;
				}
				return false;
			}
		});
		
		// Clearing the field when the menu closes lets the periodic row refresh resume.
		menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
			
			@Override
			public void onDismiss(PopupMenu menu) {
				popupMenu = null;
			}
		});
		
		// The menu is kept in a field so cancelTasks can dismiss it and the adapter can tell that
		// it is open.
		popupMenu = menu;
		popupMenu.show();
	}
	
	/**
	 * Asks for confirmation, using track texts for a track and playlist texts for anything else;
	 * only the positive button starts RemoveTrackTask.
	 */
	private void confirmDelete(final Object item) {
		ConfirmDialog dialog = new ConfirmDialog();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					removeTrackTask = new RemoveTrackTask();
					removeTrackTask.execute(item);
				}
			}
		};
		if (item instanceof GooglePlayTrack) {
			dialog.show(getActivity(), getString(R.string.Google_Play_Music_Delete_Track), getString(R.string.Google_Play_Music_Delete_Track_Message), getString(R.string.OK), getString(R.string.Cancel), listener, true);
		} else {
			dialog.show(getActivity(), getString(R.string.Google_Play_Music_Delete_Playlist), getString(R.string.Select_OK_To_Remove_This_Playlist), getString(R.string.OK), getString(R.string.Cancel), listener, true);
		}
	}
	
	/**
	 * Fetches the playlist's tracks again from the manager and hands them to setQueue, with the
	 * spinner shown meanwhile.
	 */
	private class AddPlaylistToQueueTask extends AsyncTask<GooglePlayPlaylist, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			showProgress();
		    super.onPreExecute();
		}
			
		@Override
		protected Void doInBackground(GooglePlayPlaylist... p) {		
			// Anything other than exactly one playlist argument does nothing, though the spinner
			// is still hidden afterwards.
			if (p == null || 1 != p.length) {return null;}

			List<GooglePlayTrack> tracks = musicManager.getPlaylistTracks(p[0]);
			// Tracks are appended only when the playlist has tracks, so an empty playlist leaves
			// the current queue untouched.
			if (tracks != null && !tracks.isEmpty()) {
				musicManager.setQueue(tracks);
			}
			return null;
		}
			
		@Override
		protected void onPostExecute(Void result) {
			hideProgress();	
			super.onPostExecute(result);			
		}		
			
		@Override
		protected void onCancelled() {
			hideProgress();
		    super.onCancelled();
		};
	}
	
	/**
	 * Plays either the whole list or the list starting at one chosen track. An exception is stored
	 * in the field e and reported in onPostExecute on the main thread, since a Toast cannot be
	 * shown from doInBackground.
	 */
	private class PlayTrackTask extends AsyncTask<GooglePlayTrack, Void, PlayerError> {
		
		Exception e;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();		
			showProgress();	
		}

		@Override
		protected PlayerError doInBackground(GooglePlayTrack... selectedTracks) {
			
			try {
				//If no track was selected, play the whole list
				if (selectedTracks == null || 0 == selectedTracks.length) {
					return musicManager.playTracks(tracks, true, appState.getActiveZone());
				//Else play the list starting with the selected track
				} else {
					// The full list is passed along with the chosen track, so playback continues
					// through the rest of the playlist.
					return musicManager.play(selectedTracks[0], tracks, appState.getActiveZone());
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				e = ex;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(PlayerError mError) {
			// Each branch ends the spinner: directly on an exception, through openNowPlaying on
			// success, and through showPlaybackError on a reported error.
			super.onPostExecute(mError);	
			//If an exception occured
			if (null != e) {
				Toast.makeText(getActivity(), e.getMessage()+"", Toast.LENGTH_SHORT).show();
				hideProgress();
			//Else if the track(s) started to play successfully without any reported error
			} else if (mError == PlayerError.NO_ERROR) {		
				openNowPlaying();
			//Else if a PlayFi-related playback error occurred
			} else {
				// Playback errors go through the handler to showPlaybackError, which maps each
				// error to a message.
				Message msg = errorHandler.obtainMessage();
				msg.obj = mError;
				errorHandler.sendMessage(msg);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			hideProgress();
		}
	}
		
	/**
	 * Checks whether the music manager is ready and, if so, reloads the tracks. A
	 * GooglePlayMusicException is caught and its error type kept for onPostExecute.
	 */
	private class RefreshPlaylistTask extends AsyncTask<Void, Void, Boolean> {
		
		GooglePlayErrorType ge;
		
		@Override
		protected void onPreExecute() {
			showProgress();
		    super.onPreExecute();	
			// Marks a refresh as pending before the check starts, so onResume can still reload the
			// list if this fragment is paused meanwhile.
			ConnectionStateManager.getInstance().setRefreshPending(true);
		}   
		
		@Override
		protected Boolean doInBackground(final Void... p) {
			boolean success = false;
			try {
				success = musicManager.isReady();
			} catch (GooglePlayMusicException e) {
				e.printStackTrace();
				ge = e.getErrorEnum();
			}
			return success;
		}
			
		@Override
		protected void onPostExecute(final Boolean success) {
			hideProgress();
			super.onPostExecute(success);
			
        	// Checked in order: a timeout shows the network dialog, a logged-out user closes the
        	// activity, and only a ready manager triggers a reload; any other outcome changes
        	// nothing.
        	if (ge == GooglePlayErrorType.CONNECTION_TIMEOUT) {
        		showNetworkError();
        	} else if (!musicManager.isLoggedIn()) { // Not logged in: finish the activity with result 673
				getActivity().setResult(673);
				getActivity().finish();		
        	} else if (success) {    			
				// Cancelling with true means the older load will not reach onPostExecute, so its
				// result cannot overwrite the new one.
				if (loadTracksTask != null) loadTracksTask.cancel(true);	
				loadTracksTask = new LoadTracksTask();
				loadTracksTask.execute();
			}			
		}
			
		@Override
		protected void onCancelled() {
			hideProgress();
		    super.onCancelled();
		}
	}
	
	/**
	 * Removes either one track from the current playlist or the playlist itself, depending on the
	 * argument's type. success starts as true and is only changed when exactly one item is passed.
	 */
	private class RemoveTrackTask extends AsyncTask<Object, Void, Boolean> {
		
		List<GooglePlayTrack> remainingTracks;
		GooglePlayErrorType ge;
		Object removedItem;
		
		@Override
		protected void onPreExecute() {
			showProgress();
		    super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Object... p) {

			boolean success = true;
			
			if (p != null && 1 == p.length) {
			
				if (p[0] instanceof GooglePlayTrack) {
					try {
						removedItem = (GooglePlayTrack)p[0];
						success = musicManager.removeFromPlaylist((GooglePlayTrack)p[0]);
						
						// After a successful removal the remaining tracks are fetched again from
						// the manager, so the list reflects the server rather than local edits.
						if (success) remainingTracks = musicManager.getPlaylistTracks(playlist);
					} catch (GooglePlayMusicException e) {
						e.printStackTrace();
						ge = e.getErrorEnum();
						success = false;
			        }
				} else {
					try {
						removedItem = (GooglePlayPlaylist)p[0];
						success = musicManager.removePlaylist((GooglePlayPlaylist)p[0]);
					} catch (GooglePlayMusicException e) {
						e.printStackTrace();
						ge = e.getErrorEnum();
						
						// Treated as failure; the error type is checked in onPostExecute.
						success = false;
			        }
				}
			}
				
			return success;
		}
			
		@Override
		protected void onPostExecute(final Boolean success) {
			hideProgress();
			// A timeout shows the network dialog and nothing else.
			if(ge == GooglePlayErrorType.CONNECTION_TIMEOUT) {
				showNetworkError();	
			} else {
				
				if (success) {
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.Removed), Toast.LENGTH_SHORT).show();
					// With a non-empty refetched list the tracks and header count are replaced;
					// for example 3 remaining tracks use the SONGS format with 3, and 1 uses SONG.
					if(removedItem instanceof GooglePlayTrack) {
						if (remainingTracks != null && !remainingTracks.isEmpty()) {
							tracks = remainingTracks;

							int trackCount = remainingTracks.size();
							countView.setText(String.format(trackCount>1?getString(R.string.SONGS):getString(R.string.SONG),trackCount));
							updateTrackList();
						} else {
							// When the refetch returns nothing, the removed track is dropped from
							// the local list, the count is blanked and the empty text is shown.
							tracks.remove((GooglePlayTrack)removedItem);
							countView.setText("");
							emptyView.setText(R.string.No_Results_Found);
						}
					} else {
						// Removing the playlist itself leaves nothing to show, so the host
						// activity closes.
						getActivity().finish();
					}
				} else {
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.Unable_To_Remove), Toast.LENGTH_SHORT).show();
				}					
				super.onPostExecute(success);
			}
		}
			
		@Override
		protected void onCancelled() {
			hideProgress();
		    super.onCancelled();
		}
	}
	
	/**
	 * Walks the loaded artists and returns the first whose name equals the track's artist name
	 * exactly, case included. Returns null if the artists are not loaded yet, if the track is null
	 * or if nothing matches.
	 */
	private GooglePlayArtist findArtistForTrack(GooglePlayTrack track) {
	    if(artists!=null && artists.size()>0) {	    
	    	for (int i = 0; i < artists.size(); i++) {
	    		
			    GooglePlayArtist artistObj = artists.get(i);
			    
			        if (artistObj !=null && track !=null) {		
			        	AppLog.debug(logTag,logPrefix + "======= getArtistNameForCurrentTrack() =======:"+track.getArtistNameForCurrentTrack());
			        	AppLog.debug(logTag,logPrefix + "======= artist.getArtistName() ===============:"+artistObj.getArtistName());
			        	//Compare the artist name for selected track vs. all results retrieved
			            if (track.getArtistNameForCurrentTrack()!=null && artistObj.getArtistName()!=null && track.getArtistNameForCurrentTrack().equals(artistObj.getArtistName())) {
			            	AppLog.debug(logTag,logPrefix + "======= Got Artist for selected Track ======:");
			            	return artistObj;
			        } 
	    		}
	    	}
	    }
	    return null;
	}
	
	/**
	 * Same search as findArtistForTrack, comparing the track's album name with each album title;
	 * returns null if nothing matches.
	 */
	private GooglePlayAlbum findAlbumForTrack(GooglePlayTrack track) {
	    if(albums!=null && albums.size()>0) {	    
	    	for (int i = 0; i < albums.size(); i++) {
	    		
			    GooglePlayAlbum albumObj = albums.get(i);
			    
			        if (albumObj !=null && track !=null) {		
			        	AppLog.debug(logTag,logPrefix + "======= getAlbumNameForCurrentTrack() =======:"+track.getAlbumNameForCurrentTrack());
			        	AppLog.debug(logTag,logPrefix + "======= album.getAlbumTitle() ==============:"+albumObj.getAlbumTitle());
			        	//Compare the album name for selected track vs. all results retrieved
			        	if (track.getAlbumNameForCurrentTrack()!=null && albumObj.getAlbumTitle()!=null && track.getAlbumNameForCurrentTrack().equals(albumObj.getAlbumTitle())) {
			        		AppLog.debug(logTag,logPrefix + "======= Got Album for selected Track ======:");
			            	return albumObj;
			            }
	    		}
	    	}
	    }
	    return null;
	}
	
	/**
	 * Opens the artist screen with the artist serialized under the "artistobject" extra, using
	 * request code 0.
	 */
	private void openArtist(GooglePlayArtist artist) {
		Intent artistFragmentActivity = new Intent(getActivity(), GooglePlayMusicArtistFragmentActivity.class);
		Bundle extras = new Bundle();
		extras.putSerializable("artistobject", artist);
		artistFragmentActivity.putExtras(extras);
		startActivityForResult(artistFragmentActivity, 0);					
	}
	
	/**
	 * Opens the album screen with the album serialized under the "albumobject" extra, using
	 * request code 0.
	 */
	private void openAlbum(GooglePlayAlbum album) {
		Intent albumFragmentActivity = new Intent(getActivity(), GooglePlayMusicAlbumFragmentActivity.class);
		Bundle extras = new Bundle();
		extras.putSerializable("albumobject", album);
		albumFragmentActivity.putExtras(extras);
		startActivityForResult(albumFragmentActivity, 0);					
	}
	
	/**
	 * Gives the helper the item, the current playlist and a listener that forwards its progress
	 * calls to this fragment's spinner; the last argument is passed as null.
	 */
	protected void addToPlaylist(final Object item) {
    	addToPlaylistHelper = new AddToPlaylistHelper(getActivity(), item, playlist, new AddToPlaylistHelper.ProgressListener() {
			
			@Override
			public void showProgress() {
				GooglePlayPlaylistTracksListFragment.this.showProgress();				
			}
			
			@Override
			public void hideProgress() {
				GooglePlayPlaylistTracksListFragment.this.hideProgress();
			}
		}, null);
	}
    
    private void showLoading() {
    	progressContainer.setVisibility(View.VISIBLE);
    }
    
    private void hideLoading() {
    	progressContainer.setVisibility(View.GONE);
    }
    
    /**
     * The adapter is created when the first list arrives; after that the list is swapped with
     * setTracks, which redraws the rows.
     */
    private void updateTrackList() {
    	if (adapter == null) {
			adapter = new TrackListAdapter(getActivity(), tracks);
			setListAdapter(adapter);
		} else {
			adapter.setTracks(tracks);
		}
    }

	/**
	 * Positions map straight onto tracks because the header row sits in the container, not in the
	 * list.
	 */
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		GooglePlayTrack track = tracks.get(position);
		// Open Now Playing when the tapped track is the one already playing, else start playback from it
		if ((playerManager.isActive(appState.getActiveZone()) || playerManager.isPrepared(appState.getActiveZone()))
				&& playerManager.getMediaType(appState.getActiveZone()) == MusicService.GOOGLE_PLAY_MEDIA
				&& musicManager.getCurrentTrack() != null && musicManager.getCurrentTrack().getTrackID() != null
				&& musicManager.getCurrentTrack().getTrackID().equalsIgnoreCase(track.getTrackID())) {
			openNowPlaying();
		} else {
			playTrackTask = new PlayTrackTask();
			playTrackTask.execute(track);
		}
	}

    /**
     * Shows the inline loading view, then fetches the playlist's tracks plus every artist and
     * album. artists and albums are written to the fragment fields in doInBackground, while tracks
     * is only replaced in onPostExecute.
     */
    private class LoadTracksTask extends AsyncTask<Void, Void, Void> {

        List<GooglePlayTrack> loadedTracks;
        
		@Override
		protected void onPreExecute() {
			showLoading();
		}
		
		@Override
		protected Void doInBackground(Void... params) {		
			loadedTracks = musicManager.getPlaylistTracks(playlist);	
			artists = musicManager.getAllArtists();
			albums = musicManager.getAllAlbums();
			
			return null;
		}

		@Override
		protected void onPostExecute(Void response) {
			hideLoading();
			// A null or empty result only shows the empty text; any earlier tracks and the adapter
			// are left as they were.
			if (loadedTracks == null || loadedTracks.isEmpty()) {
				emptyView.setText(R.string.No_Results_Found);
			} else {
				
				tracks = loadedTracks;
				
				int trackCount = tracks.size();
				countView.setText(String.format(trackCount>1?getString(R.string.SONGS):getString(R.string.SONG),trackCount));
				updateTrackList();
				
			}
		}
    }
    
    /**
     * Uses its own tracks field, overriding getCount, getItem and getTrack, so setTracks takes
     * effect even though the superclass keeps the first list.
     */
    class TrackListAdapter extends ArrayAdapter {
    	private Context context;
		private List<GooglePlayTrack> tracks;
		private boolean loaded;
		private LayoutInflater inflater;
		
		@Override
		public Object getItem(int position) {
			return getTrack(position);
		}
		
		TrackListAdapter(Context context, List<GooglePlayTrack> tracks) {
			super(context, R.layout.generic_list_item_text_subtext_playicon_menu, tracks);
			this.context = context;
			this.tracks = tracks;
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			loaded = false;
			
			// Also refreshes the fragment's playerManager field.
			playerManager = PlayerManager.getInstance();
		}
		
		public void setTracks(List<GooglePlayTrack> tracks) {
			this.tracks = tracks;
			notifyDataSetChanged();
		}
    	
    	//It returns true if the context pop up menu is currently being displayed. Else it returns false. 
    	public boolean isMenuShowing() { 
    		return popupMenu != null; 
    	}

        @Override
        public int getCount() {
            return tracks.size();
        }

        public GooglePlayTrack getTrack(int position) {
            return tracks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position.
            return (long) position;
        }
        
        /**
         * Caches a row's child views in the row's tag so reused rows skip the findViewById
         * lookups.
         */
        protected class ViewHolder {
        	public TextView titleView;
        	public TextView subtitleView;
        	PlaybackIndicatorHolder menuHelper;
        	public ImageView contextMenuView;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

        	ViewHolder holder;
        	
    		// Check if an existing view is being reused, otherwise inflate the view
    		if (convertView == null) {
        		holder = new ViewHolder();
    			convertView = inflater.inflate(R.layout.generic_list_item_text_subtext_playicon_menu, parent, false);

    			holder.titleView = (TextView) convertView.findViewById(R.id.text1);
    			holder.subtitleView = (TextView) convertView.findViewById(R.id.text2);
    			holder.menuHelper = new PlaybackIndicatorHolder(convertView);
    			holder.contextMenuView = (ImageView) convertView.findViewById(R.id.context_menu);

    			convertView.setTag(holder);
    		} else {
    			holder = (ViewHolder) convertView.getTag();
    		}
    		
    		final GooglePlayTrack t = tracks.get(position);
    			
    		// Set the title and artist views
    		holder.titleView.setText(t.getTrackName());
    		if (!StringUtils.isEmpty(t.getArtistNameForCurrentTrack())) {
    			holder.subtitleView.setText(t.getArtistNameForCurrentTrack());
			} else {
    			holder.subtitleView.setText("");
			}
    		
    		
    		//Check if the indicator need to be visible
    		if ((musicManager.getCurrentTrack() != null && musicManager.getCurrentTrack().getTrackID() != null && musicManager.getCurrentTrack().getTrackID().equalsIgnoreCase(t.getTrackID())) && (PlayerManager.getInstance().getMediaType(ApplicationSingleton.getInstance().getActiveZone()) == MusicService.GOOGLE_PLAY_MEDIA) && (PlayerManager.getInstance().isActive(ApplicationSingleton.getInstance().getActiveZone()) || PlayerManager.getInstance().isPrepared(ApplicationSingleton.getInstance().getActiveZone()))) {
    			holder.menuHelper.setVisibility(View.VISIBLE);
    			holder.menuHelper.start();
    		} else {
    			holder.menuHelper.setVisibility(View.GONE);
    			holder.menuHelper.stop();
    		} 
    		
    		// The listener is set again on every bind, so a reused row opens the menu for the
    		// track it now shows.
    		holder.contextMenuView.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				showContextMenu(v, t);
    			}
    		});

    		return convertView;
    	}
    } 
    
    /**
     * Holds the fragment weakly and forwards each tick to refreshAdapter; ticks are dropped once
     * the fragment is collected.
     */
    static class AdapterRefreshHandler extends Handler {

		private final WeakReference<GooglePlayPlaylistTracksListFragment> activityRef;
        
        private AdapterRefreshHandler(GooglePlayPlaylistTracksListFragment fragment) {
            activityRef = new WeakReference<GooglePlayPlaylistTracksListFragment>(fragment);
        }
        
        @Override
        public void handleMessage(Message msg) {
            GooglePlayPlaylistTracksListFragment fragment = activityRef.get();
            if (fragment != null) {
                fragment.refreshAdapter(msg);
            }
        }
    }
    
	/**
	 * Posts one message, then sleeps 5000 ms, for as long as running is 1. running is volatile so
	 * stopUpdates from the main thread is seen, but the loop only checks it after waking, so the
	 * thread may run up to five more seconds. An interrupt is only logged and the loop continues.
	 */
	private class IconUpdateThread extends Thread {
	    volatile int running = 1;
	    @Override
	    public void run() {
	    	AppLog.debug(logTag, logPrefix + "NowPlayingIconUpdateThread - RUN()");
	        while (running == 1) {    
	        	// mIconUpdateHandler is read on each pass, so the thread follows a handler
	        	// replaced in onCreateView.
	        	Message message = mIconUpdateHandler.obtainMessage();
	        	mIconUpdateHandler.sendMessage(message);
				try {
	        		Thread.sleep(5000); 
				} catch (InterruptedException e) {
					AppLog.error("com.playfi", "Activity - Thread Interrupted" + e);
				} 
	        }
	   }
	    
	   public void stopUpdates() {
		   AppLog.debug(logTag, logPrefix + "NowPlayingIconUpdateThread - terminate()");
		   running = 0;
	   }
	}
       
    /**
     * Only OK returns to the main menu. The host activity must be a
     * GooglePlayPlaylistTracksListFragmentActivity, or the cast throws ClassCastException.
     */
    public void showNetworkError() {
		// Warn the user, then let the activity handle the failure
		ConfirmDialog d = new ConfirmDialog();
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					((GooglePlayPlaylistTracksListFragmentActivity) getActivity()).returnToMainMenu();
				}
			}
		};
		d.show(getActivity(), getString(R.string.Network_Connection_Failure), getString(R.string.Please_Try_Again_Later), getString(R.string.OK), null, l, false);
	}
	
	/**
	 * Starts a new RefreshPlaylistTask, replacing the reference to any earlier one.
	 */
	public void refresh() {
		refreshTask = new RefreshPlaylistTask();
		refreshTask.execute();
	}
	
	/**
	 * Ends the spinner before launching Now Playing with request code 0.
	 */
	private void openNowPlaying() {
		progressDialogHandler.sendEmptyMessage(0);
		Intent nowPlayingIntent = new Intent(getActivity(), GooglePlayMusicNowPlayingActivity.class);
		startActivityForResult(nowPlayingIntent, 0);
	}
	
	/**
	 * The dialog is created on first use and reused until dismissProgress clears the field.
	 */
	private void showProgress() {
		if (progressDialog == null) {
			createProgressDialog();
		}
		progressDialog.show();
	}
	
	private void createProgressDialog() {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.Please_Wait));
		progressDialog.setCancelable(false);
		// Returning true for Back and Search consumes those keys, so together with
		// setCancelable(false) the user cannot close the spinner.
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
				return ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_SEARCH));
			}
		});
	}
	
	/**
	 * The message has no content; any message sent to this handler dismisses the spinner.
	 */
	private void hideProgress() {
		progressDialogHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Does nothing unless the dialog is showing. An IllegalArgumentException from closing it is
	 * ignored, and the field is cleared so the next showProgress builds a new dialog.
	 */
	private void dismissProgress(Message msg) {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.hide();
				progressDialog.cancel();
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {}
			progressDialog = null;
		}
	}
	
	/**
	 * Maps a PlayerError from msg.obj to a message. FILE_SIZE_TOO_SMALL and
	 * AUDIO_DURATION_TOO_SHORT share one text, and any error not listed falls to the
	 * server-unavailable text. It also ends the spinner before showing the long Toast.
	 */
	public void showPlaybackError(Message msg) {
		PlayerError mError = (PlayerError) msg.obj;
		int message;
		switch (mError) {
		case FILE_SIZE_TOO_SMALL:
		case AUDIO_DURATION_TOO_SHORT:
			message = R.string.File_Format_Error_Too_Short;
			break;
		case UNSUPPORTED_FILE_FORMAT:
			message = R.string.File_Format_Error_Unsupported;
			break;
		case UNKNOWN_FILE_FORMAT:
			message = R.string.File_Format_Error_Unknown;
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
		case INVALID_METADATA:
			message = R.string.No_Device_Id_Message;
			break;
		default:
			message = R.string.Server_Temporarily_Unavailable;
		}
		progressDialogHandler.sendEmptyMessage(0);
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Called every five seconds by the indicator thread, so the rows recheck which track is
	 * playing; nothing happens before the adapter exists.
	 */
	private void refreshAdapter(Message msg) {
		// Skip refreshing while the popup menu is showing.
    	if (adapter != null && !adapter.isMenuShowing()) {
    		adapter.notifyDataSetChanged();
    	}
	}
 
	static class PlaybackErrorHandler extends Handler {
		private final WeakReference<GooglePlayPlaylistTracksListFragment> activityRef;
        
		PlaybackErrorHandler(GooglePlayPlaylistTracksListFragment fragment) {
            activityRef = new WeakReference<GooglePlayPlaylistTracksListFragment>(fragment);
        }
        
        @Override
        public void handleMessage(Message msg) {
        	GooglePlayPlaylistTracksListFragment fragment = activityRef.get();
            if (fragment != null) {
                fragment.showPlaybackError(msg);
            }
        }
    }
	
	/**
	 * Cancels loading, queueing, removal and refresh, cancels both playlist helpers and closes any
	 * open popup menu.
	 */
	private void cancelTasks() {
		if (loadTracksTask != null) loadTracksTask.cancel(true);
		if (trackHelper!=null) trackHelper.cancelAll();
		if (addToPlaylistHelper!=null) addToPlaylistHelper.cancelAll();
		if (addToQueueTask !=null) addToQueueTask.cancel(true);
		if (removeTrackTask != null) removeTrackTask.cancel(true);
		if (refreshTask != null) refreshTask.cancel(true);
		if (popupMenu != null) {
			popupMenu.dismiss();
			popupMenu = null;
		}
	}	

	AdapterRefreshHandler mIconUpdateHandler;
	IconUpdateThread mIconUpdateThread = null;
	public AddToPlaylistHelper trackHelper;
	
	/**
	 * Stops the indicator thread and clears isActive, so a later onResume starts a new thread.
	 */
	@Override
	public void onStop() {		
		AppLog.debug(logTag, logPrefix + "onStop()");
		super.onStop();
		isActive=false;
		if (mIconUpdateThread != null) {
			AppLog.info(logTag, "onStop() - terminating mIconUpdateThread");
			mIconUpdateThread.stopUpdates();
			mIconUpdateThread = null;		
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		//Notify the list adapter so the playback indicator is up to date.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		
		//The icon update thread refreshes the playback indicator every 5 seconds. It is terminated in onPause(),
		//so it has to be recreated here.
		if (mIconUpdateThread == null) {
			mIconUpdateThread = new IconUpdateThread();
			mIconUpdateThread.start();
		}
		// isActive is false only after a pause, so the first resume after onActivityCreated does
		// not load a second time.
		if ((ConnectionStateManager.getInstance().isRefreshPending() && !isActive)) {
			// Begin loading
			if (loadTracksTask != null) loadTracksTask.cancel(true);
			loadTracksTask = new LoadTracksTask();
			loadTracksTask.execute();
		}
		
	}

	/**
	 * Stops the indicator thread so no ticks run while the fragment is not in the foreground.
	 */
	@Override
	public void onPause() {			
		if (mIconUpdateThread != null) {
			AppLog.info(logTag, "onPause() - terminating mIconUpdateThread");
			mIconUpdateThread.stopUpdates();
			mIconUpdateThread = null;
		}
		
		isActive=false;
		super.onPause();
	}
	
	/**
	 * Cancels the outstanding work before teardown so later callbacks do not touch views being
	 * destroyed.
	 */
	@Override
	public void onDestroy() {
		cancelTasks();
		if (mIconUpdateThread != null) {
			AppLog.info(logTag, "onDestroy() - terminating mIconUpdateThread");
			mIconUpdateThread.stopUpdates();
			mIconUpdateThread = null;
		}
		super.onDestroy();
	}
}

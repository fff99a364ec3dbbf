/*
 * Lists the albums of one artist passed in the fragment arguments, with an "All My Songs" header
 * row at position 0 that opens the artist's tracks, and album rows that open an album screen.
 * LoadAlbumsTask fetches the albums off the UI thread, then the adapter binds titles and lazily
 * loaded artwork, pausing art requests while the list flings. A per-row popup adds the album to a
 * playlist or the queue, or opens the artist found by name. Three weak-reference handlers bring
 * work back to their looper: a background thread asks for a list refresh every five seconds, one
 * closes the progress dialog, and one shows playback errors.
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
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.googleplaymusic.AlbumArtListener;
import com.solrovia.playfi.sdk.googleplaymusic.AlbumArtLoader;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayAlbum;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayArtist;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayArtwork;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayErrorType;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicException;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicManager;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayTrack;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class AlbumListFragment extends ListFragment {

	private final String logTag = "com.solrovia.playfi";
	private final String logPrefix = "GooglePlayMusicAlbumListFragment - ";
	
	/**
	 * Artist whose albums are shown, read from the "artistobject" argument; without it the host
	 * activity is finished instead of loading.
	 */
	private GooglePlayArtist mArtist;
	/**
	 * Written by LoadAlbumsTask on a background thread and handed by reference to the adapter;
	 * list positions are offset by one from it because of the header row.
	 */
	private List<GooglePlayAlbum> mAlbums;
	private GooglePlayMusicManager mGooglePlayMusicManager;
	private PlayerManager mPlayerManager;
	private ApplicationSingleton mApplicationSingleton;
	private PlayFiController mPlayFiController;
	private AlbumListAdapter mAlbumListAdapter;
	/**
	 * Created in onCreateView before the icon thread that posts to it is started, so the thread
	 * finds it set.
	 */
	private RefreshHandler mRefreshHandler;
	/**
	 * Handler built at construction, so it delivers on the looper of the thread constructing the
	 * fragment.
	 */
	private DismissHandler mDismissHandler = new DismissHandler(this);
	private ErrorHandler mErrorHandler = new ErrorHandler(this);
	/**
	 * Set when an album popup is shown and cleared when it is dismissed; the adapter's hasOpenMenu
	 * reads it so periodic refreshes do not redraw rows under the menu.
	 */
	private PopupMenu mPopupMenu;
	/**
	 * Snapshot of all artists taken in readArguments, searched by name when an album menu asks to
	 * go to its artist.
	 */
	private List<GooglePlayArtist> artistsList;
	
	private AddToPlaylistHelper mAddToPlaylistHelper;
	private ProgressDialog mProgressDialog;
	private AddToQueueTask mAddToQueueTask;
	private LoadAlbumsTask mLoadAlbumsTask;
	private ConnectTask mConnectTask;
	protected PlayAlbumTask mPlayTask;
	
	private IconUpdateThread mIconThread;

	/**
	 * Set true only in onActivityCreated and false on pause or stop; onResume reloads only when it
	 * is false, so the resume right after creation does not load a second time.
	 */
	private boolean mActive;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.i(logTag, logPrefix + "onCreateView()");
		// Singletons are fetched here and again in onActivityCreated, each only if not yet set, so
		// whichever callback runs first fills them.
		if (mPlayFiController == null)
			mPlayFiController = PlayFiController.getInstance();
		if (mPlayerManager == null)
			mPlayerManager = PlayerManager.getInstance();
		if (mGooglePlayMusicManager == null)
			mGooglePlayMusicManager = GooglePlayMusicManager.getInstance();
		
		mApplicationSingleton = ApplicationSingleton.getInstance();
		
		View view = inflater.inflate(R.layout.generic_fragment_list_with_progressbar_and_empty_text, container, false);
		mRefreshHandler = new RefreshHandler(this);
		// Started only if none is running; onPause and onStop stop it and clear the field, and
		// onResume starts a new one.
		if (mIconThread == null) {
			mIconThread = new IconUpdateThread();
            mIconThread.start();
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		AppLog.i(logTag, logPrefix + "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
		getListView().setFastScrollEnabled(false);
		
		if (mPlayFiController == null)
			mPlayFiController = PlayFiController.getInstance();
		if (mPlayerManager == null)
			mPlayerManager = PlayerManager.getInstance();
		if (mGooglePlayMusicManager == null)
			mGooglePlayMusicManager = GooglePlayMusicManager.getInstance();
		
		readArguments();
		mActive = true;
        
		// Without an artist there is nothing to list, so the host activity is closed.
		if (mArtist != null) {
    		mLoadAlbumsTask = new LoadAlbumsTask();
    		mLoadAlbumsTask.execute();
        } else
        	getActivity().finish();
	}

	private void readArguments() {
		mPopupMenu = null;
		artistsList = mGooglePlayMusicManager.getAllArtists();
		// The key matches the one openArtistTracks and openArtist write, so screens opened from
		// here read their artist the same way.
		if(getArguments() != null)
			mArtist = (GooglePlayArtist) getArguments().getSerializable("artistobject");
	}

	private void openArtistTracks()    	{
    	Intent intent = new Intent(getActivity(), GooglePlayMusicArtistTracksFragmentActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("artistobject", mArtist);
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
    }
	
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		// Position 0 is the header added in onAlbumsLoaded; album rows are shifted by one, so
		// position 3 maps to mAlbums.get(2).
		if(position == 0) {
			openArtistTracks();
		} else {
			final GooglePlayAlbum album = mAlbums.get(position - 1);
			if (album != null) {
		    	
				Intent intent = new Intent(getActivity(), GooglePlayMusicAlbumFragmentActivity.class);
		    	Bundle bundle = new Bundle();
		    	bundle.putSerializable("albumobject", album);
		    	intent.putExtras(bundle);
		    	startActivityForResult(intent, 0);
			}
		}
	}

	/**
	 * A new adapter is built on every load, wrapping the current mAlbums list by reference.
	 */
	private void showAlbums() {
		mAlbumListAdapter = new AlbumListAdapter(getActivity(), mAlbums);
		setListAdapter(mAlbumListAdapter);
	}
	
	private void hideList() {
		// getView is null before the content view exists or after it is destroyed, when tasks may
		// still finish, so the list is only toggled when present.
		if (getView() != null) {
			getListView().setVisibility(View.GONE);
		}
	}

	private void showList() {
		if (getView() != null) {
			getListView().setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Binds albums to rows of title, artwork and a menu button; getCount and getItem index mAlbums
	 * directly, since the ListView's header wrapper accounts for the header row.
	 */
	class AlbumListAdapter extends ArrayAdapter {
		private Context context;
		private LayoutInflater inflater;
		private List<GooglePlayAlbum> mAlbums;
		/**
		 * True while the list flings; rows then show the placeholder without requesting artwork.
		 */
		private boolean mIsScrolling;
        private AlbumArtLoader mAlbumArtLoader;
        
		protected class ViewHolder {
			public ImageView albumArt;
			public TextView titleView;
			public TextView subtitleView;
			public ImageView menuButton;
		}
		
		@Override
		public Object getItem(int pos) {
			return getAlbum(pos);
		}

		AlbumListAdapter(Context context, List<GooglePlayAlbum> albums) {
			super(context, R.layout.generic_list_item_art_text_subtext_menu, albums);
			this.context = context;
			mAlbums = albums;
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mIsScrolling = false;
			// Also sets the outer fragment's PlayerManager field.
			mPlayerManager = PlayerManager.getInstance();
            mAlbumArtLoader = new AlbumArtLoader(getActivity().getApplicationContext());
		}

		/**
		 * When flinging stops, a redraw lets visible rows request the artwork they skipped.
		 */
		public void setScrolling(boolean isScrolling) {
			mIsScrolling = isScrolling;
			if (!mIsScrolling)
				notifyDataSetChanged();
		}

		public boolean hasOpenMenu() {
			return mPopupMenu != null;
		}

		@Override
		public int getCount() {
			return mAlbums.size();
		}

		public GooglePlayAlbum getAlbum(int pos) {
			return mAlbums.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}
		
		/**
		 * Recycled rows are reused through the ViewHolder tag, so findViewById runs only when a
		 * row is first inflated.
		 */
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.generic_list_item_art_text_subtext_menu, parent, false);

				holder.albumArt = (ImageView) convertView.findViewById(R.id.album_art);
				holder.titleView = (TextView) convertView.findViewById(R.id.text1);
				holder.subtitleView = (TextView) convertView.findViewById(R.id.text2);
				// The subtitle is hidden at creation and never shown again, so recycled rows keep
				// it hidden.
				holder.subtitleView.setVisibility(View.GONE);
				holder.menuButton = (ImageView) convertView.findViewById(R.id.context_menu);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final GooglePlayAlbum album = mAlbums.get(pos);
			
			holder.titleView.setText(album.getAlbumTitle());

            // On a cache miss the placeholder is drawn and, unless flinging, a load is requested;
            // its callback redraws the list so this row is bound again and asks the loader once
            // more.
            Drawable albumArt = mAlbumArtLoader.getAlbumArt(album);
            if (albumArt == null) {
                holder.albumArt.setImageResource(R.drawable.google_music_album_small);
                if (!mIsScrolling) {
                    mAlbumArtLoader.loadAlbumArt(album, new AlbumArtListener() {
                        @Override
                        public void onArtworkLoaded(GooglePlayArtwork artwork) {
                            notifyDataSetChanged();
                        }
                    });
                }
            } else {
                holder.albumArt.setImageDrawable(albumArt);
            }

			// The listener is set on every bind because a recycled row would otherwise open the
			// menu for the album it showed earlier.
			holder.menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showAlbumMenu(view, album);
				}
			});
			return convertView;
		}
	}

	private void showAlbumMenu(View view, final GooglePlayAlbum album) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), view);
		popupMenu.getMenuInflater().inflate(R.menu.google_play_music_album_list_menu, popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				switch (menuItem.getItemId()) {
					case R.id.addToPlaylist:
						showPlaylistDialog(album);
						break;
					case R.id.addToQueue:
						// The album is the task's sole parameter; addAlbumToQueue ignores calls
						// with any other count.
						mAddToQueueTask = new AddToQueueTask();
						mAddToQueueTask.execute(album);
						break;
					case R.id.goToArtist:
						// Matching uses the artist snapshot taken when the fragment was created;
						// no match shows a short toast.
						GooglePlayArtist artist = findArtistForAlbum(album);
						if(artist != null)
							openArtist(artist);
						else
							Toast.makeText(getActivity(),"" + getString(R.string.Artist_Not_Found), Toast.LENGTH_SHORT).show();								
						break;
					default:
						break;
				}
				return false;
			}
		});
		popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu menu) {
				// Clearing the field ends hasOpenMenu, so periodic refreshes redraw the list
				// again.
				mPopupMenu = null;
			}
		});
		mPopupMenu = popupMenu;
		mPopupMenu.show();
	}
	
	/**
	 * Returns the first artist whose name equals the album's artist name, case-sensitively;
	 * returns null for a null album, a missing or empty snapshot, or null names.
	 */
	private GooglePlayArtist findArtistForAlbum(GooglePlayAlbum selectedAlbum) {
		
		if(artistsList != null && artistsList.size() > 0) {
			for (int artistCount = 0; artistCount < artistsList.size(); artistCount++) {
				GooglePlayArtist artist = artistsList.get(artistCount);
				if(artist != null && selectedAlbum != null) {
					AppLog.i(logTag, logPrefix+ "======= album.getArtistName() =======:"+selectedAlbum .getArtistName());
					AppLog.i(logTag, logPrefix+ "======= artist.getArtistName() ======:"+artist.getArtistName());
					if(selectedAlbum .getArtistName() != null && artist.getArtistName() != null && selectedAlbum.getArtistName().equals(artist.getArtistName())) {
						AppLog.i(logTag, logPrefix + "======= Got Artist for selected Album ======:");
						return artist;
					}
				}
			}
		} 
		return null;
		
		
	}
	
	private void openArtist(GooglePlayArtist artist) {
		Intent intent = new Intent(getActivity(), GooglePlayMusicArtistFragmentActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("artistobject", artist);
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
	}
	
	/**
	 * The helper reports progress through this listener: showProgress opens the shared dialog, and
	 * hideProgress closes it through DismissHandler rather than directly.
	 */
	private void showPlaylistDialog(GooglePlayAlbum album) {
		mAddToPlaylistHelper = new AddToPlaylistHelper(getActivity(), album, 
				new AddToPlaylistHelper.ProgressListener() {
				@Override
				public void showProgress() {
					AlbumListFragment.this.showProgress();
				}
				@Override
				public void hideProgress() {
					postDismiss();
				}
			}, null);
	}
	
	private void openNowPlaying() {
    	// Progress is closed before the now playing screen starts.
    	mDismissHandler.sendEmptyMessage(0);
		Intent intent = new Intent(getActivity(), GooglePlayMusicNowPlayingActivity.class);
        startActivityForResult(intent, 0);
	}
	
	private void showProgress() {
        // The dialog is built lazily and reused until hideProgressDialog drops it.
        if (mProgressDialog == null)
        	createProgressDialog();
        mProgressDialog.show();
    }
	
	private void createProgressDialog() {
		mProgressDialog = new ProgressDialog(getActivity());
    	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	mProgressDialog.setMessage(getString(R.string.Please_Wait));
    	// Not cancelable, and the key listener consumes Back and Search by returning true for
    	// them, so only code can close the dialog.
    	mProgressDialog.setCancelable(false);
    	mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		});
	}
    
    /**
     * Routes the close through DismissHandler, so the dialog is touched on that handler's looper
     * whichever thread asks.
     */
    private void postDismiss() {
    	mDismissHandler.sendEmptyMessage(0);
    }
    
    private void hideProgressDialog(Message m) {
    	// Hide, cancel and dismiss are all called and an IllegalArgumentException from them is
    	// ignored; the field is cleared afterwards so the next showProgress builds a new dialog.
    	if (mProgressDialog != null && mProgressDialog.isShowing()) {
			try {
				mProgressDialog.hide();
				mProgressDialog.cancel();
				mProgressDialog.dismiss();
			} catch (IllegalArgumentException e) {}
			mProgressDialog = null;
    	}    	
    }
    
	/**
	 * Called every five seconds via IconUpdateThread and RefreshHandler; skipped while a popup is
	 * open.
	 */
	private void refreshAdapter(Message m) {
    	if (mAlbumListAdapter != null && !mAlbumListAdapter.hasOpenMenu())
    		mAlbumListAdapter.notifyDataSetChanged();
    }
	
	/**
	 * OK casts the host to GooglePlayMusicArtistFragmentActivity and asks it to return to the main
	 * menu; the negative case does nothing.
	 */
	public void showNetworkError() {
    	final ConfirmDialog confirmDialog = new ConfirmDialog();
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {        	
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		switch (which) {
	        		case DialogInterface.BUTTON_POSITIVE:
	        			((GooglePlayMusicArtistFragmentActivity) getActivity()).returnToMainMenu();
	        			break;
	        		case DialogInterface.BUTTON_NEGATIVE:
	        	    	break;
        		}        		
        	}
        };
    	confirmDialog.show(getActivity(), getString(R.string.Network_Connection_Failure), getString(R.string.Please_Try_Again_Later), getString(R.string.OK), null, onClickListener, false);
    }
	
	/**
	 * ConnectTask reloads the albums once the manager reports ready.
	 */
	public void connect() {
    	mConnectTask = new ConnectTask();
    	mConnectTask.execute();
    }
	
	/**
	 * m.obj carries the PlayerError sent by PlayAlbumTask; any value not listed keeps the
	 * server-unavailable text, and AUDIO_DURATION_TOO_SHORT and FILE_SIZE_TOO_SMALL share the
	 * too-short text.
	 */
	private void showPlayError(Message m) {
    	int messageResource = R.string.Server_Temporarily_Unavailable;
    	PlayerError error = (PlayerError) m.obj;
    	switch (error) {
    		case BIT_DEPTH_NOT_SUPPORTED:
    			messageResource = R.string.File_Format_Error_Bit_Depth;
    			break;
    		case SAMPLE_RATE_NOT_SUPPORTED:
    			messageResource = R.string.File_Format_Error_Sample_Rate;
    			break;
    		case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
    			messageResource = R.string.File_Format_Error_Channels;
    			break;
    		case AUDIO_DURATION_TOO_SHORT:
    		case FILE_SIZE_TOO_SMALL:
    			messageResource = R.string.File_Format_Error_Too_Short;
    			break;
    		case UNSUPPORTED_FILE_FORMAT:
    			messageResource = R.string.File_Format_Error_Unsupported;
    			break;
    		case UNKNOWN_FILE_FORMAT:
    			messageResource = R.string.File_Format_Error_Unknown;
    			break;
			case INVALID_METADATA:
    			messageResource = R.string.No_Device_Id_Message;
				break;
    	}
    	// Progress is closed before the toast appears.
    	mDismissHandler.sendEmptyMessage(0);
        Toast.makeText(getActivity(), messageResource, Toast.LENGTH_LONG).show();
    }

	@Override
	public void onStop() {
		AppLog.i(logTag, logPrefix + "onStop()");
		super.onStop();
		mActive = false;
		// Stopping mirrors onPause, which may already have stopped the thread, hence the null
		// check.
		if(mIconThread!= null){
            AppLog.d( logTag, "onStop() - terminating mIconUpdateThread");
            	    mIconThread.stopThread();
            	    mIconThread=null;
              }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (mAlbumListAdapter != null)
			mAlbumListAdapter.notifyDataSetChanged();
		
		if(mIconThread== null){
            mIconThread = new IconUpdateThread();
            mIconThread.start();
          }
		
		// Reloads only after a pause or stop cleared mActive, while connected and with an artist;
		// mActive is not set back here, so every later resume reloads as well.
		if (ConnectionStateManager.getInstance().isConnected() && !this.mActive && mArtist != null) {
			mLoadAlbumsTask = new LoadAlbumsTask();
    		mLoadAlbumsTask.execute();
		}
	}

	@Override
	public void onPause() {
		if(mIconThread!= null){
            AppLog.d( logTag, "onPause() - terminating mIconUpdateThread");
            	    mIconThread.stopThread();
            	    mIconThread=null;
              }
		mActive = false;
		super.onPause();
	}
	
	/**
	 * Cancels play, playlist, queue and connect work, then closes progress.
	 */
	private void cancelTasks() {
    	if (mPlayTask != null)
    		mPlayTask.cancel(true);
    	if (mAddToPlaylistHelper != null)
    		mAddToPlaylistHelper.cancelAll();
    	if (mAddToQueueTask != null)
    		mAddToQueueTask.cancel(true);
    	if (mConnectTask != null)
    		mConnectTask.cancel(true);
    	postDismiss();
    }
	
	@Override
	public void onDestroy() {
		if(mIconThread!= null){
            AppLog.d( logTag, "onDestroy() - terminating mIconUpdateThread");
            	    mIconThread.stopThread();
            	    mIconThread=null;
              }
		// An open popup is dismissed before the fragment goes away.
		if (mPopupMenu != null) {
			mPopupMenu.dismiss();
			mPopupMenu = null;
		}
		cancelTasks();
		super.onDestroy();
	}

	private class IconUpdateThread extends Thread {
        /**
         * Loop flag written by stopThread on another thread; volatile so the loop sees the change,
         * and the loop exits at its next check after the current sleep.
         */
        volatile int running = 1;

        @Override
        public void run() {
          AppLog.i( logTag, logPrefix+"NowPlayingIconUpdateThread - RUN()");

          while(running==1){
       	   // Each pass posts a refresh to RefreshHandler, which redraws the adapter on its looper,
       	   // then waits 5000 ms.
       	   Message m = mRefreshHandler.obtainMessage();
       	   mRefreshHandler.sendMessage(m);

            try {
              Thread.sleep(5000);
            } catch (InterruptedException e) {
               AppLog.w("com.playfi","Activity - Thread Interrupted" + e);
            }
          }
        }
        public void stopThread(){
        	  AppLog.i( logTag, logPrefix+"NowPlayingIconUpdateThread - terminate()");
        	  running=0;
          }
       }
	
/**
 * Hides the list while the album's tracks are fetched and set as the queue, then shows it on
 * completion or cancel.
 */
private class AddToQueueTask extends AsyncTask<GooglePlayAlbum, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			hideList();
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(GooglePlayAlbum... params) {
			return addAlbumToQueue(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onQueued(result);
		}
		
		@Override
		protected void onCancelled() {
			showList();
			super.onCancelled();
		}
		
		protected Void addAlbumToQueue(GooglePlayAlbum... albums) {
			// One album at a time; a null or empty track list leaves the queue unchanged.
			if (albums != null && 1 == albums.length) {
				List<GooglePlayTrack> tracks = mGooglePlayMusicManager.getAlbumTracks(albums[0]);
				if (tracks != null && !tracks.isEmpty())
					mGooglePlayMusicManager.setQueue(tracks);
			}
			return null;
		}

		protected void onQueued(Void result) {
			showList();
			super.onPostExecute(result);
		}
	}

	/**
	 * Hides the list, fetches the artist's albums in the background, then adds the header, binds
	 * the adapter and installs the fling listener.
	 */
	private class LoadAlbumsTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			hideList();
		}
				
		@Override
		protected Void doInBackground(Void... params) {
			return loadAlbums(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onAlbumsLoaded(result);
		}

		protected Void loadAlbums(Void... params) {
			// Runs on the background thread; onPostExecute reads the result on the UI thread.
			mAlbums = mGooglePlayMusicManager.getArtistAlbums(mArtist);
			return null;
		}

		protected void onAlbumsLoaded(Void result) {
			super.onPostExecute(result);
			showList();
			// The fragment may have lost its view or activity while loading, in which case nothing
			// is bound.
			if(getView() != null && getActivity() != null) {
				// With no albums no header or adapter is set.
				if (mAlbums != null && mAlbums.size() != 0) {
					// The task reruns on resume and after connect, so the header is added only
					// once, and it is added before showAlbums sets the adapter.
					if (getListView().getHeaderViewsCount() == 0) {
	                	View headerView = getActivity().getLayoutInflater().inflate(R.layout.generic_list_item_simple, (ViewGroup)getActivity().findViewById(android.R.id.text1), false);
						((TextView)headerView.findViewById(android.R.id.text1)).setText(R.string.All_My_Songs);
						getListView().addHeaderView(headerView);
	                }
					showAlbums();
					getListView().setOnScrollListener(new ListView.OnScrollListener() {   
					    @Override
					    public void onScrollStateChanged(AbsListView view, int scrollState) {
					        // Pause fetcher to ensure smoother scrolling when flinging
					        if (view.getId() == android.R.id.list) {
					        	if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					        		if (mAlbumListAdapter != null) {
					        			mAlbumListAdapter.setScrolling(true);
					        		}
					        	} else {
					        		if (mAlbumListAdapter != null) {
					        			mAlbumListAdapter.setScrolling(false);
					        		}
					        	}	
					        }
					    }
					    
					    @Override
					    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					    }
					});
				}
			} else {
				AppLog.i(logTag, logPrefix + " getListView() is null :- Content view not yet created ");
			}
				
		}
	}
	
	/**
	 * Plays all of the artist's tracks on the active zone through owner, then opens now playing or
	 * reports the error.
	 */
	private class PlayAlbumTask extends AsyncTask<Void, Void, PlayerError> {
    	Exception error;
    	AlbumListFragment owner;

    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			owner.showProgress();
		}
		
		@Override
		protected PlayerError doInBackground(Void... params) {
			return playAlbum(params);
		}

		@Override
		protected void onPostExecute(PlayerError result) {
			handleResult(result);
		}
		
		protected PlayerError playAlbum(Void... albums) {
			PlayerError error = null;
			try {
				// An exception is kept in the error field, which the local error shadows, and null
				// is returned.
				List<GooglePlayTrack> tracks = owner.mGooglePlayMusicManager.getArtistTracks(owner.mArtist);
				error = owner.mGooglePlayMusicManager.playTracks(tracks, false, owner.mApplicationSingleton.getActiveZone());
			} catch(Exception e) {
				e.printStackTrace();
				this.error = e;
				error = null;
			}
			return error;
		}

		protected void handleResult(PlayerError result) {
			super.onPostExecute(result);
			// A caught exception wins: its message is toasted and progress closed; otherwise
			// NO_ERROR opens now playing and any other value goes through ErrorHandler to
			// showPlayError.
			if(error != null) {
				Toast.makeText(owner.getActivity(), "" + error.getMessage(), Toast.LENGTH_SHORT).show();
				owner.postDismiss();
			} else {
				if (result == PlayerError.NO_ERROR) {
		        	owner.openNowPlaying();
		        } else {
		        	Message m = owner.mErrorHandler.obtainMessage();
		        	m.obj = result;
		        	owner.mErrorHandler.sendMessage(m);
		        }
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			owner.postDismiss();
		}
    }
	
	/**
	 * Checks whether the manager is ready while progress shows, then reloads albums, shows a
	 * network error or finishes the activity.
	 */
	private class ConnectTask extends AsyncTask<Void, Void, Boolean> {
    	
		GooglePlayErrorType errorEnum;
		
		@Override
		protected void onPreExecute() {
			showProgress();
			super.onPreExecute();
    		// Marks the connection as in progress before the background check starts.
    		ConnectionStateManager.getInstance().setConnecting(true);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return authenticate(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onAuthenticated(result);
		}
		
		protected Boolean authenticate(Void... albums) {
			boolean result = false;
			try {
				result = mGooglePlayMusicManager.isReady();
			} catch (GooglePlayMusicException e) {
				e.printStackTrace();
				errorEnum = e.getErrorEnum();
			}
    		return result;
		}

		protected void onAuthenticated(Boolean isConnected) {
			postDismiss();
			super.onPostExecute(isConnected);
			// A timeout shows the network dialog; with no next track the activity finishes with
			// result code 673; otherwise albums reload when connected and an artist is known.
			if (errorEnum == GooglePlayErrorType.CONNECTION_TIMEOUT) {
				showNetworkError();
			} else if (!mGooglePlayMusicManager.hasNextTrack()) {
        		getActivity().setResult(673);
        		getActivity().finish();
        	} else {
        		if (isConnected && mArtist != null) {
        			mLoadAlbumsTask = new LoadAlbumsTask();
        			mLoadAlbumsTask.execute();
                } 
        	}
		}
		
		@Override
		protected void onCancelled() {
			postDismiss();
			super.onCancelled();
		}
	}
	
	/**
	 * Handlers hold the fragment weakly so pending messages do not keep it alive; once it is
	 * collected they do nothing.
	 */
	static class ErrorHandler extends Handler {
		private final WeakReference<AlbumListFragment> mFragment;
		
		ErrorHandler(AlbumListFragment fragment) {
			mFragment = new WeakReference<AlbumListFragment>(fragment);
		}
		
		@Override
		public void handleMessage (Message m) {
			AlbumListFragment fragment = mFragment.get();
			if (fragment != null) {
				fragment.showPlayError(m);
			}
		}
	}
	
	/**
	 * Closes the progress dialog; each dismiss path in the fragment sends an empty message here.
	 */
	static class DismissHandler extends Handler {
		private final WeakReference<AlbumListFragment> mFragment;
		
		DismissHandler(AlbumListFragment fragment) {
			mFragment = new WeakReference<AlbumListFragment>(fragment);
		}
		
		@Override
		public void handleMessage (Message m) {
			AlbumListFragment fragment = mFragment.get();
			if (fragment != null) {
				fragment.hideProgressDialog(m);
			}
		}
	}
	
	 /**
	  * Receives the periodic refresh messages from IconUpdateThread.
	  */
	 static class RefreshHandler extends Handler {
		    private final WeakReference<AlbumListFragment> mFragment;
		    private RefreshHandler(AlbumListFragment fragment) {
		       mFragment = new WeakReference<AlbumListFragment>(fragment);
		     }
		     @Override
		     public void handleMessage(Message m) {
		       AlbumListFragment fragment = mFragment.get();
		       if (fragment != null) {
		         fragment.refreshAdapter(m);
		       }
		      }
		   }
}

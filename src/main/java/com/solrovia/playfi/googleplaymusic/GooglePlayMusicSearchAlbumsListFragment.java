/*
 * Shows the album search results held by the hosting search activity as a list with album art
 * loaded on demand, and gives each row a popup menu to add the album to a playlist, open its
 * artist or replace the queue with its tracks. setupList reads the results and builds an
 * AlbumsAdapter; menu actions run on an AsyncTask or AddToPlaylistHelper, which show a shared
 * progress dialog and hide it by posting to DialogHandler. A background IconUpdateThread posts to
 * RefreshHandler every 5000 ms to redraw the rows, unless a popup is open. The thread is started
 * in onCreateView and onResume and stopped in onPause, onStop and onDestroy; onDestroy also
 * cancels pending tasks.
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

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.googleplaymusic.AlbumArtListener;
import com.solrovia.playfi.sdk.googleplaymusic.AlbumArtLoader;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayAlbum;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayArtist;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayArtwork;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicManager;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayTrack;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class GooglePlayMusicSearchAlbumsListFragment extends ListFragment {

	private final String logTag = "com.solrovia.playfi", logPrefix = "GooglePlayMusicSearchAlbumsListFragment - ";

	// Adapter
	private AlbumsAdapter mAdapter;
	/**
	 * The popup that is currently showing, or null; AlbumsAdapter.isMenuOpen reads it so the
	 * periodic refresh leaves the list alone while a menu is up.
	 */
	private PopupMenu mPopupMenu;

	// Views
	private TextView mEmptyView;

	/**
	 * Created lazily by showProgress and set back to null by dismissProgress, so every show after
	 * a dismiss builds a new dialog.
	 */
	private ProgressDialog mProgress;

	// Controller
	private PlayFiController mPlayerController;
	
	private PlayerManager mNowPlayingList;

	// Album search results
	private List<GooglePlayAlbum> mAlbums;
	
	// Artists used to resolve "go to artist"
	private List<GooglePlayArtist> mArtists;

	/**
	 * Null means no refresh thread is running; each stop path nulls it after stopUpdates so that
	 * onResume starts a fresh thread.
	 */
	private IconUpdateThread mIconUpdateThread;
	private RefreshHandler mRefreshHandler;
	private GooglePlayMusicManager mGooglePlayMusicManager;
	/**
	 * Only the most recent playlist helper and queue task are kept, and each new menu action
	 * overwrites them, so onDestroy cancels only the latest of each.
	 */
	private AddToPlaylistHelper mAddToPlaylistTask;
	private AddToQueueTask mAddToQueueTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.debug(logTag, logPrefix + "onCreateView()");

		if (mPlayerController == null) {
			mPlayerController = PlayFiController.getInstance();
		}

		if (mNowPlayingList == null) {
			mNowPlayingList = PlayerManager.getInstance();
		}

		if (mGooglePlayMusicManager == null) {
			mGooglePlayMusicManager = GooglePlayMusicManager.getInstance();
		}

		View view = inflater.inflate(R.layout.generic_fragment_list_with_progressbar_and_empty_text, container, false);

		// The handler must exist before the thread starts, because IconUpdateThread.run obtains
		// its messages from mRefreshHandler.
		mRefreshHandler = new RefreshHandler(this);

		if (mIconUpdateThread == null) {
			mIconUpdateThread = new IconUpdateThread();
			mIconUpdateThread.start();
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		AppLog.debug(logTag, logPrefix + "onActivityCreated()");

		super.onActivityCreated(savedInstanceState);

		getListView().setFastScrollEnabled(false);

		if (mPlayerController == null) {
			mPlayerController = PlayFiController.getInstance();
		}

		if (mNowPlayingList == null) {
			mNowPlayingList = PlayerManager.getInstance();
		}

		if (mGooglePlayMusicManager == null) {
			mGooglePlayMusicManager = GooglePlayMusicManager.getInstance();
		}
		setupList();
	}

	// Setup the list adapter
	private void setupList() {
		// Views
		mEmptyView = (TextView) getView().findViewById(android.R.id.empty);

		mPopupMenu = null;

		// A snapshot of all artists taken once per setup; findArtistForAlbum searches only this
		// list.
		mArtists = mGooglePlayMusicManager.getAllArtists();
				
		// If the host is not a GooglePlayMusicSearchFragmentActivity, or it has no activity, the
		// exception is swallowed and mAlbums keeps its previous value, which is null on first
		// setup and leads to the empty text.
		try {
			mAlbums = ((GooglePlayMusicSearchFragmentActivity) getActivity()).albumResults;
		} catch (Exception e) {

		}

		// With no results, no adapter and no scroll listener are installed, so the list shows only
		// the empty view.
		if (mAlbums == null || mAlbums.size() == 0) {
			mEmptyView.setText(R.string.No_Albums_Found);
		} else {
			// Setup the list adapter
			setupAdapter();


			// Any scroll state change clears focus from the search field. A fling sets the
			// adapter's scrolling flag so getView stops starting art loads; idle or touch
			// scrolling clears it, and setScrolling then redraws so visible rows request their
			// art.
			AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					
					((GooglePlayMusicSearchFragmentActivity) getActivity()).clearFocusOnSearch();
					
					if (view.getId() == android.R.id.list) {
						if (scrollState == SCROLL_STATE_FLING) {
							if (mAdapter != null) {
								mAdapter.setScrolling(true);
							} 
						} else {
							if (mAdapter != null) {
								mAdapter.setScrolling(false);
							}
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			};
			getListView().setOnScrollListener(mOnScrollListener);

		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Positions index mAlbums directly, the same list the adapter was built from, so a row's
		// position matches its album.
		GooglePlayAlbum album = mAlbums.get(position);
		if (album != null) {
			Intent intent = new Intent(getActivity(), GooglePlayMusicAlbumFragmentActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("albumobject", album);
			intent.putExtras(bundle);
			startActivityForResult(intent, 0);
		}
	}

	// Create the list adapter
	private void setupAdapter() {
		mAdapter = new AlbumsAdapter(getActivity(), mAlbums);
		setListAdapter(mAdapter);
	}

	private void showProgress() {
		if (mProgress == null) {
			createProgressDialog();

		}
		mProgress.show();
	}

	private void createProgressDialog() {
		mProgress = new ProgressDialog(getActivity());
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgress.setMessage(getString(R.string.Please_Wait));
		mProgress.setCancelable(false);
		// Back and search keys are consumed (returning true), and together with
		// setCancelable(false) the dialog can be closed only through dismissProgress.
		mProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		});
	}

	/**
	 * A weak reference means a queued message does not keep the fragment alive; if the fragment
	 * has been collected, the message is ignored.
	 */
	private static class DialogHandler extends Handler {
		private final WeakReference<GooglePlayMusicSearchAlbumsListFragment> fragmentRef;

		DialogHandler(GooglePlayMusicSearchAlbumsListFragment fragment) {
			fragmentRef = new WeakReference<GooglePlayMusicSearchAlbumsListFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			GooglePlayMusicSearchAlbumsListFragment fragment = fragmentRef.get();
			if (fragment != null) {
				fragment.dismissProgress(msg);
			}
		}
	}

	/**
	 * Built during field initialisation, so the handler runs on the thread that constructed the
	 * fragment.
	 */
	private DialogHandler mDialogHandler = new DialogHandler(this);

	/**
	 * Posting rather than dismissing directly lets task and helper callbacks hide the dialog on
	 * the handler's thread.
	 */
	private void hideProgressLater() {
		mDialogHandler.sendEmptyMessage(0);
	}

	/**
	 * No-op unless a dialog is showing. An IllegalArgumentException from closing it is swallowed,
	 * and mProgress is nulled either way so the next showProgress creates a new dialog.
	 */
	private void dismissProgress(Message m) {
		if (mProgress != null && mProgress.isShowing()) {
			try {
				mProgress.hide();
				mProgress.cancel();
				mProgress.dismiss();
			} catch (IllegalArgumentException e) {

			}
			mProgress = null;
		}
	}

	/**
	 * A new popup is built on each tap; mPopupMenu tracks it until its dismiss listener clears the
	 * reference.
	 */
	private void showAlbumMenu(View anchor, final GooglePlayAlbum album) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
		popupMenu.getMenuInflater().inflate(R.menu.google_play_music_album_list_menu, popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.addToPlaylist:
					addToPlaylist(album);
					break;
				case R.id.goToArtist:
					GooglePlayArtist artist = findArtistForAlbum(album);
					if (artist != null) {
						openArtist(artist);
					} else {
						// Shown when no artist in the snapshot has exactly the album's artist
						// name.
						Toast.makeText(getActivity(), "" + getString(R.string.Artist_Not_Found), Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.addToQueue:
					mAddToQueueTask = new AddToQueueTask();
					mAddToQueueTask.execute(new GooglePlayAlbum[]{album});
					break;
				}
				// Returns false for every item, whether or not it was handled.
				return false;
			}
		});
		popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu popupMenu) {
				mPopupMenu = null;
			}
		});
		mPopupMenu = popupMenu;
		mPopupMenu.show();
	}

	/**
	 * Raw AsyncTask over an array of albums: onPreExecute shows the dialog on the UI thread,
	 * queueAlbumTracks runs in the background, and both completion and cancellation post a hide
	 * request.
	 */
	private class AddToQueueTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return queueAlbumTracks((GooglePlayAlbum[]) params);
		}

		@Override
		protected void onPostExecute(Object o) {
			finishQueue((Void) o);
		}

		@Override
		protected void onPreExecute() {
			showProgress();
			super.onPreExecute();
		}

		protected Void queueAlbumTracks(GooglePlayAlbum... albums) {
			// Acts only on exactly one album. A null array or more than one album does nothing,
			// and a null or empty track list leaves the queue unchanged; the result is always
			// null.
			if (albums != null && 1 == albums.length){
				List<GooglePlayTrack> tracks = mGooglePlayMusicManager.getAlbumTracks(albums[0]);
				if (tracks != null && !tracks.isEmpty()){
					mGooglePlayMusicManager.setQueue(tracks);
				}
			}
			return null;
		}

		protected void finishQueue(Void result) {
			hideProgressLater();
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			hideProgressLater();
			super.onCancelled();
		}
	}

	/**
	 * Linear scan that returns the first artist whose name equals the album's artist name,
	 * case-sensitively; null artists and null names are skipped. For example, album artist "Adele"
	 * matches "Adele" but not "adele", and no match returns null.
	 */
	private GooglePlayArtist findArtistForAlbum(GooglePlayAlbum selectedAlbum) {
		GooglePlayArtist artist = null;
		if (mArtists != null && mArtists.size() > 0) {
			for (int i = 0; i < mArtists.size(); i++) {
				artist = mArtists.get(i);
				if (artist != null) {
					if (selectedAlbum != null) {
						AppLog.debug(logTag, logPrefix + "======= album.getArtistName() =======:" + selectedAlbum.getArtistName());
						AppLog.debug(logTag, logPrefix + "======= artist.getArtistName() ======:" + artist.getArtistName());
						if (selectedAlbum.getArtistName() != null && artist.getArtistName() != null) {
							if (selectedAlbum.getArtistName().equals(artist.getArtistName())) {
								AppLog.debug(logTag, logPrefix + "======= Got Artist for selected Album ======:");
								return artist;
							}
						}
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
	 * The helper is given a listener that maps its progress callbacks onto this fragment's dialog;
	 * hiding goes through the handler.
	 */
	private void addToPlaylist(GooglePlayAlbum album) {
		mAddToPlaylistTask = new AddToPlaylistHelper(getActivity(), album, 
				new AddToPlaylistHelper.ProgressListener() {
					@Override
					public void showProgress() {
						GooglePlayMusicSearchAlbumsListFragment.this.showProgress();
					}

					@Override
					public void hideProgress() {
						GooglePlayMusicSearchAlbumsListFragment.this.hideProgressLater();
					}
				},
				null
		);
	}

	// List adapter for the album search results
	class AlbumsAdapter extends ArrayAdapter {

		private Context mContext;
		private List<GooglePlayAlbum> mAlbums;
		private LayoutInflater mInflater;

		// True while the list is flinging
		private boolean mScrolling;
		/**
		 * Loads and caches art through the application context rather than the activity.
		 */
		private AlbumArtLoader mAlbumArtLoader;


		/**
		 * Returns the album at that position, the same object mAlbums.get gives.
		 */
		@Override
		public Object getItem(int position){
			return getAlbum(position);
		}

		AlbumsAdapter(Context context, List<GooglePlayAlbum> items) {
			super(context, R.layout.generic_list_item_art_text_subtext_menu, items);
			mContext = context;
			mAlbums = items;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mScrolling = false;

			// Reassigns the enclosing fragment's player manager field, not a field of the adapter.
			mNowPlayingList = PlayerManager.getInstance();
			mAlbumArtLoader = new AlbumArtLoader(getActivity().getApplicationContext());
		}

		public void setScrolling(boolean scroll) {
			mScrolling = scroll;
			// Leaving the fling state redraws the rows so those showing the placeholder can start
			// loading their art.
			if (!mScrolling)
				notifyDataSetChanged();
		}

		/**
		 * Used by refreshAdapter to skip periodic redraws while a popup is open.
		 */
		public boolean isMenuOpen(){
			return mPopupMenu != null;
		}

		@Override
		public int getCount() {
			return mAlbums.size();
		}

		public GooglePlayAlbum getAlbum(int position) {
			return mAlbums.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, so they are not stable when the list changes.
			return position;
		}

		// Recycling views
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// Holder fields are looked up once per inflated row and reused when the row is
			// recycled.
			if (convertView == null) {
				holder = new ViewHolder();
	            convertView = mInflater.inflate(R.layout.generic_list_item_art_text_subtext_menu, parent, false);

				holder.albumArt = (ImageView) convertView.findViewById(R.id.album_art);
				holder.title = (TextView) convertView.findViewById(R.id.text1);
				holder.subtitle = (TextView) convertView.findViewById(R.id.text2);
				// The subtitle is hidden in every row; only the title and art are shown.
				holder.subtitle.setVisibility(View.GONE);
				holder.menuButton = (ImageView) convertView.findViewById(R.id.context_menu);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final GooglePlayAlbum album = mAlbums.get(position);
			holder.title.setText(album.getAlbumTitle());
			
            // getAlbumArt returns a cached drawable or null. On null the placeholder is shown and,
            // unless the list is flinging, a load starts whose callback redraws the list so
            // getView runs again and finds the art. Each such pass for an album without art starts
            // another load.
            Drawable image = mAlbumArtLoader.getAlbumArt(album);
            
            if (image == null){
                holder.albumArt.setImageResource(R.drawable.google_music_album_small);
                if (!mScrolling){
                    mAlbumArtLoader.loadAlbumArt(album, new AlbumArtListener() {
                        @Override
                        public void onArtworkLoaded(GooglePlayArtwork googlePlayArtwork) {
                            notifyDataSetChanged();
                        }
                    });
                }
            } else {
                holder.albumArt.setImageDrawable(image);
            }

			// The listener is set again on every bind so that a recycled row's menu button refers
			// to the album it now shows.
			holder.menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showAlbumMenu(view, album);
				}
			});
			return convertView;
		}

		protected class ViewHolder {
			public TextView title;
			public TextView subtitle;
			public ImageView albumArt;
			public ImageView menuButton;
		}

	}

	/*
	 * Periodically asks the fragment to refresh the list
	 */
	private class IconUpdateThread extends Thread {
		/**
		 * Volatile so that the write from stopUpdates on the UI thread is seen by the loop.
		 */
		volatile int running = 1;

		public void run() {
			AppLog.debug(logTag, logPrefix + "NowPlayingIconUpdateThread - RUN()");

			// Posts one refresh and then sleeps 5000 ms, so after stopUpdates the loop can take up
			// to that long to exit. An interrupt is only logged and the loop goes on.
			while (running == 1) {
				Message msg = mRefreshHandler.obtainMessage();
				mRefreshHandler.sendMessage(msg);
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
	 * Holds a weak reference like DialogHandler; messages that arrive after the fragment is
	 * collected are dropped.
	 */
	static class RefreshHandler extends Handler {
		private final WeakReference<GooglePlayMusicSearchAlbumsListFragment> fragmentRef;

		private RefreshHandler(GooglePlayMusicSearchAlbumsListFragment fragment) {
			fragmentRef = new WeakReference<GooglePlayMusicSearchAlbumsListFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			GooglePlayMusicSearchAlbumsListFragment fragment = fragmentRef.get();
			if (fragment != null) {
				fragment.refreshAdapter(msg);
			}
		}
	}

	private void refreshAdapter(Message msg) {
		// Skips the redraw when there is no adapter (no results) or while a popup menu is open.
		if (mAdapter != null && !mAdapter.isMenuOpen()) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStop() {
		AppLog.debug(logTag, logPrefix + "onStop()");

		super.onStop();

		if (mIconUpdateThread != null) {
			AppLog.info(logTag, "onStop() - terminating mIconUpdateThread");
			// The thread may still be sleeping; the reference is dropped anyway so a later
			// onResume starts a new one.
			mIconUpdateThread.stopUpdates();
			mIconUpdateThread = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Redraws on return, because refreshes were stopped while the fragment was paused.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}

		if (mIconUpdateThread == null) {
			mIconUpdateThread = new IconUpdateThread();
			mIconUpdateThread.start();
		}
	}

	@Override
	public void onPause() {
		// Stopped before super.onPause so no more refreshes are queued while the fragment is
		// paused.
		if (mIconUpdateThread != null) {
			AppLog.info(logTag, "onPause() - terminating mIconUpdateThread");
			mIconUpdateThread.stopUpdates();
			mIconUpdateThread = null;
		}

		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (mIconUpdateThread != null) {
			AppLog.info(logTag, "onDestroy() - terminating mIconUpdateThread");
			mIconUpdateThread.stopUpdates();
			mIconUpdateThread = null;
		}

		if (mAddToPlaylistTask != null) {
			// Cancels the work still pending in the latest playlist helper.
			mAddToPlaylistTask.cancelAll();
		}

		if (mAddToQueueTask != null) {
			// Cancels with interruption allowed; onCancelled then posts the hide request for the
			// dialog.
			mAddToQueueTask.cancel(true);
		}


		super.onDestroy();
	}
}

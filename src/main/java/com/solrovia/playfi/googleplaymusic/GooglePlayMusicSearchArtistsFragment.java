/*
 * Shows the artist search results held by the hosting search activity as a list with artwork,
 * opens an artist screen when a row is tapped, and queues an artist's tracks from a per-row popup
 * menu. A background IconUpdateThread posts a message every five seconds to RefreshHandler, which
 * redraws the list on the handler's thread unless a popup menu is open. That thread is started in
 * onCreateView or onResume and stopped in onPause, onStop and onDestroy. Adding to the queue runs
 * in an AsyncTask that shows a spinner and hides it through DialogHandler once it finishes or is
 * cancelled. Artwork loads lazily through AlbumArtLoader and is not requested while the list is
 * flinging.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.googleplaymusic.AlbumArtListener;
import com.solrovia.playfi.sdk.googleplaymusic.AlbumArtLoader;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayArtist;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayArtwork;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicManager;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayTrack;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Fragment to display artist search results from Google Play Music
 */
public class GooglePlayMusicSearchArtistsFragment extends ListFragment {

	private final String logTag = "com.solrovia.playfi";
	private final String logPrefix = "GooglePlayMusicSearchArtistsListFragment - ";

	/**
	 * The same list object as the activity's artistResults; the adapter and onListItemClick both
	 * index into it, so list positions and artist indexes match.
	 */
	private List<GooglePlayArtist> artists;

	private TextView emptyText;
	private ArtistListAdapter adapter;
	private PopupMenu popupMenu;

	private IconUpdateThread iconUpdateThread;

	private RefreshHandler refreshHandler;
	/**
	 * Created with the fragment and kept for its lifetime, unlike refreshHandler, which
	 * onCreateView replaces each time the view is built.
	 */
	private DialogHandler dialogHandler = new DialogHandler(this);
	private ProgressDialog progressDialog;

	private PlayFiController playerController;
	private PlayerManager playerManager;
	private GooglePlayMusicManager musicService;

	private AddArtistToQueueTask addToQueueTask;

	// - FRAGMENT LIFECYCLE METHODS -
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.debug(logTag, logPrefix + "onCreateView()");
		if (playerController == null) {
			playerController = PlayFiController.getInstance();
		}
		if (playerManager == null) {
			playerManager = PlayerManager.getInstance();
		}

		View rootView = inflater.inflate(R.layout.generic_fragment_list_with_progressbar_and_empty_text, container, false);
		// Must be assigned before the thread starts, because the thread's loop dereferences
		// refreshHandler on its first pass.
		refreshHandler = new RefreshHandler(this);
		// The null check keeps a second thread from starting while one is still running; onResume
		// applies the same check.
		if (iconUpdateThread == null) {
			iconUpdateThread = new IconUpdateThread();
			iconUpdateThread.start();
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		AppLog.debug(logTag, logPrefix + "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
		getListView().setFastScrollEnabled(false);

		if (playerController == null) {
			playerController = PlayFiController.getInstance();
		}
		if (playerManager == null) {
			playerManager = PlayerManager.getInstance();
		}
		if (musicService == null) {
			musicService = GooglePlayMusicManager.getInstance();
		}
		setupList();
	}

	private void setupList() {
		emptyText = (TextView) getView().findViewById(android.R.id.empty);
		// Cleared so that hasOpenMenu does not keep blocking refreshes because of a menu that
		// belonged to an earlier view.
		popupMenu = null;
		try {
			// If the cast or the lookup throws, artists keeps its previous value, which is null on
			// first setup, and the empty text is shown.
			artists = ((GooglePlayMusicSearchFragmentActivity) getActivity()).artistResults;
		} catch (Exception ignore) {
		}

		// The early return skips the adapter and the scroll listener, so refreshAdapter and
		// onResume do nothing while adapter is null.
		if (artists == null || artists.size() == 0) {
			emptyText.setText(R.string.No_Artists_Found);
			return;
		}

		createAdapter();

		// A fling sets scrolling, so getView skips artwork loads. Any other state clears the flag,
		// which redraws the list and loads art for the rows now visible.
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				((GooglePlayMusicSearchFragmentActivity) getActivity()).clearFocusOnSearch();
				if (view.getId() == android.R.id.list) {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
						if (adapter != null) {
							adapter.setScrolling(true);
						}
					} else {
						if (adapter != null) {
							adapter.setScrolling(false);
						}
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		GooglePlayArtist artist = artists.get(position);

		if (artist != null) {
			Intent artistFragmentActivity = new Intent(getActivity(), GooglePlayMusicArtistFragmentActivity.class);
			Bundle artistSavedData = new Bundle();
			// The artist is passed serialized under the key "artistobject", which the receiving
			// activity must read.
			artistSavedData.putSerializable("artistobject", artist);
			artistFragmentActivity.putExtras(artistSavedData);
			this.startActivityForResult(artistFragmentActivity, 0);
		}
	}

	// - SETUP AND CREATION METHODS -
	private void createAdapter() {
		adapter = new ArtistListAdapter(getActivity(), artists);
		setListAdapter(adapter);
	}

	// - DIALOG HANDLING METHODS -
	private void showProgressDialog() {
		// The dialog is rebuilt on demand because hideProgressDialog sets the field to null after
		// dismissing it.
		if (progressDialog == null) {
			createProgressDialog();
		}
		progressDialog.show();
	}

	/**
	 * 'Please Wait' dialog that is displayed during long operations.
	 */
	private void createProgressDialog() {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.Please_Wait));
		// Not cancellable, and the key listener also swallows back and search, so only
		// hideProgressDialog can close it.
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// consume the back and search keys while the dialog is shown
				if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				} else {
					return false;
				}
			}
		});
	}

	private void postHideDialog() {
		// Posting a message, rather than calling hideProgressDialog directly, routes the hide onto
		// the looper of the thread that constructed DialogHandler.
		dialogHandler.sendEmptyMessage(0);
	}

	private void hideProgressDialog(Message msg) {
		// Dismissing a dialog whose window is no longer attached can throw
		// IllegalArgumentException, which is ignored here. The field is still cleared so the next
		// show builds a new dialog.
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.hide();
				progressDialog.cancel();
				progressDialog.dismiss();
			} catch (IllegalArgumentException ignore) {
			}
			progressDialog = null;
		}
	}

	// - MENU HANDLING METHODS -
	private void showArtistMenu(View button, final GooglePlayArtist artist) {

		// A new popup is built on each tap. It is held in popupMenu until it is dismissed, and
		// while it is held the periodic refreshes are suspended.
		PopupMenu popup = new PopupMenu(getActivity(), button);

		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.google_play_music_genre_and_artist_menu, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.addToQueue:
						// The task is kept in a field so that onDestroy can cancel it.
						addToQueueTask = new AddArtistToQueueTask();
						addToQueueTask.execute(artist);
						return true;

					default:
						return false;
				}
			}
		});

		popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
			public void onDismiss(PopupMenu menu) {
				popupMenu = null;
			}
		});
		popupMenu = popup;
		popupMenu.show();
	}

	// - REFRESHING METHODS -
	private void refreshAdapter(Message msg) {
		if (adapter != null) {
			if (!adapter.hasOpenMenu()) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	// - FRAGMENT AND THREAD FINALIZATION METHODS -
	public void onStop() {
		AppLog.debug(logTag, logPrefix + "onStop()");
		super.onStop();

		if (iconUpdateThread != null) {
			AppLog.info(logTag, "onStop() - terminating mIconUpdateThread");
			// stopUpdating only clears a flag, so the thread exits once its current sleep of up to
			// five seconds ends.
			iconUpdateThread.stopUpdating();
			iconUpdateThread = null;
		}
	}

	public void onResume() {
		super.onResume();

		if (adapter != null) {
			// Redraws on return so rows pick up artwork that finished loading while the fragment
			// was paused.
			adapter.notifyDataSetChanged();
		}

		if (iconUpdateThread == null) {
			iconUpdateThread = new IconUpdateThread();
			iconUpdateThread.start();
		}
	}

	public void onPause() {
		if (iconUpdateThread != null) {
			AppLog.info(logTag, "onPause() - terminating mIconUpdateThread");
			iconUpdateThread.stopUpdating();
			iconUpdateThread = null;
		}

		super.onPause();
	}

	public void onDestroy() {

		if (iconUpdateThread != null) {
			AppLog.info(logTag, "onDestroy() - terminating mIconUpdateThread");
			iconUpdateThread.stopUpdating();
			iconUpdateThread = null;
		}

		if (addToQueueTask != null) {
			// Cancelling runs onCancelled, which still posts the hide for the progress dialog.
			addToQueueTask.cancel(true);
		}

		super.onDestroy();
	}

	class ArtistListAdapter extends ArrayAdapter {

		private Context context;
		private List<GooglePlayArtist> artists;
		private LayoutInflater inflater;

		private AlbumArtLoader artCache;
		private boolean scrolling;

		ArtistListAdapter(Context context, List<GooglePlayArtist> artists) {
			// ArrayAdapter gets the same list, but getCount, getItem and getView all read this
			// class's own field.
			super(context, R.layout.generic_list_item_art_text_subtext_menu, artists);
			this.context = context;
			this.artists = artists;
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			scrolling = false;

			// Assigns the fragment's playerManager field, not a field of the adapter.
			playerManager = PlayerManager.getInstance();

			// The application context keeps the loader from holding on to the activity.
			artCache = new AlbumArtLoader(getActivity().getApplicationContext());
		}

		public void setScrolling(boolean status) {
			scrolling = status;
			// Leaving the fling state redraws the list, so rows drawn with a placeholder during
			// the fling now request their artwork.
			if (!scrolling) {
				notifyDataSetChanged();
			}
		}

		public boolean hasOpenMenu() {
			return (popupMenu != null);
		}

		public int getCount() {
			return artists.size();
		}

		public Object getItem(int position) {
			return getArtist(position);
		}

		public GooglePlayArtist getArtist(int position) {
			return artists.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ArtistViewHolder holder;

			// New rows cache their child views in a holder stored as the tag, and recycled rows
			// reuse it so no lookup is repeated.
			if (convertView == null) {
				holder = new ArtistViewHolder();
				convertView = inflater.inflate(R.layout.generic_list_item_art_text_subtext_menu, parent, false);

				// setup up holder and view elements
				holder.albumArt = (ImageView) convertView.findViewById(R.id.album_art);
				holder.titleText = (TextView) convertView.findViewById(R.id.text1);
				holder.subtitleText = (TextView) convertView.findViewById(R.id.text2);

				// Artist rows show only the name, so the subtitle line is hidden.
				holder.subtitleText.setVisibility(View.GONE);
				holder.menuButton = (ImageView) convertView.findViewById(R.id.context_menu);
				convertView.setTag(holder);
			} else {
				holder = (ArtistViewHolder) convertView.getTag();
			}

			final GooglePlayArtist artist = artists.get(position);

			holder.titleText.setText(artist.getArtistName());

			// A null result means the art is not cached yet. The placeholder is set on every bind
			// so a recycled row never shows another artist's image. The load callback redraws the
			// whole list, and the next getView then finds the cached drawable.
			Drawable artistArt = artCache.getAlbumArt(artist);
			if (artistArt == null) {
				holder.albumArt.setImageResource(R.drawable.google_music_album_small);
				if (!scrolling) {
					artCache.loadAlbumArt(artist, new AlbumArtListener() {
						@Override
						public void onArtworkLoaded(GooglePlayArtwork artwork) {
							notifyDataSetChanged();
						}
					});
				}
			} else {
				holder.albumArt.setImageDrawable(artistArt);
			}

			// The listener is set again on each bind so a recycled row's button acts on the artist
			// now at that position.
			holder.menuButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showArtistMenu(view, artist);
				}
			});

			return convertView;
		}

		protected class ArtistViewHolder {
			public ImageView albumArt;
			public TextView titleText;
			public TextView subtitleText;

			public ImageView menuButton;
		}
	}

	private class AddArtistToQueueTask extends AsyncTask<GooglePlayArtist, Void, Void> {

		@Override
		protected void onPreExecute() {
			showProgressDialog();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(GooglePlayArtist... params) {
			return addArtistTracks(params);
		}

		protected Void addArtistTracks(GooglePlayArtist... params) {
			// Exactly one artist is expected; any other number of arguments leaves the queue
			// unchanged.
			if (params != null && 1 == params.length) {
				GooglePlayArtist artist = params[0];
				List<GooglePlayTrack> bundledTracks = musicService.getArtistTracks(artist);

				// A null or empty track list leaves the current queue as it is, and onPostExecute
				// still hides the dialog.
				if (bundledTracks != null && !bundledTracks.isEmpty()) {
					musicService.setQueue(bundledTracks);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			finishTask(aVoid);
		}

		protected void finishTask(Void aVoid) {
			// Hides through the handler in the same way as onCancelled, so the spinner closes on
			// both the normal path and the cancelled path.
			postHideDialog();
			super.onPostExecute(aVoid);
		}

		@Override
		protected void onCancelled() {
			postHideDialog();
			super.onCancelled();
		}

	}

	/**
	 * Thread that periodically asks the fragment to refresh its list
	 */
	private class IconUpdateThread extends Thread {

		/**
		 * 1 means keep looping and 0 means stop. It is volatile so that a write from the UI thread
		 * is seen by the loop.
		 */
		volatile int running = 1;

		public void run() {
			AppLog.debug(logTag, logPrefix + "NowPlayingIconUpdateThread - RUN()");
			// 5 × 1000 gives 5000 ms, which is about twelve refresh messages a minute while the
			// fragment is running.
			final long ICON_UPDATE_DELAY = 5 * 1000; // in milliseconds
			while (running == 1) {
				Message refreshMessage = refreshHandler.obtainMessage();
				refreshHandler.sendMessage(refreshMessage);
				try {
					Thread.sleep(ICON_UPDATE_DELAY);
				} catch (InterruptedException e) {
					// An interrupt is only logged and the loop goes on; only stopUpdating ends it.
					AppLog.error("com.playfi", "Activity - Thread Interrupted" + e);
				}
			}
		}

		public void stopUpdating() {
			AppLog.debug(logTag, logPrefix + "NowPlayingIconUpdateThread - terminate()");
			running = 0; // false
		}
	}

	static class RefreshHandler extends Handler {
		/**
		 * A weak reference keeps queued messages from holding a destroyed fragment; once the
		 * fragment has been collected, each message is dropped.
		 */
		private final WeakReference<GooglePlayMusicSearchArtistsFragment> ownerRef;

		private RefreshHandler(GooglePlayMusicSearchArtistsFragment owner) {
			ownerRef = new WeakReference<>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			GooglePlayMusicSearchArtistsFragment owner = ownerRef.get();
			if (owner != null) {
				owner.refreshAdapter(msg);
			}
		}
	}

	static class DialogHandler extends Handler {
		/**
		 * Weak for the same reason as in RefreshHandler, so a late hide message does nothing after
		 * the fragment has been collected.
		 */
		private final WeakReference<GooglePlayMusicSearchArtistsFragment> ownerRef;

		DialogHandler(GooglePlayMusicSearchArtistsFragment owner) {
			ownerRef = new WeakReference<>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			GooglePlayMusicSearchArtistsFragment owner = ownerRef.get();
			if (owner != null) {
				owner.hideProgressDialog(msg);
			}
		}
	}

}

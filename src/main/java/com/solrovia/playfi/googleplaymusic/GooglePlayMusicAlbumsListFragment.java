/*
 * Shows the albums held by the hosting GooglePlayMyLibraryFragmentActivity as a list with artwork,
 * a title and a popup menu on each row. Tapping a row opens the album screen. The menu can hand
 * the album to AddToPlaylistHelper, open the first artist whose name matches, or load the album's
 * tracks into the music manager's queue on a background task. A background thread posts a message
 * every five seconds to a Handler that redraws the list unless a popup menu is open; onCreateView
 * or onResume starts it, and onPause, onStop and onDestroy stop it. Artwork loads are held back
 * while the list is flinging and resume once it settles.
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
import android.widget.LinearLayout;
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

public class GooglePlayMusicAlbumsListFragment extends ListFragment {
	private final String logTag = "com.solrovia.playfi";
	private final String logPrefix = "GooglePlayMusicAlbumsListFragment - ";
	/**
	 * Set by addAlbumToQueue; if present, onDestroy calls cancelAll on it.
	 */
	protected AddToPlaylistHelper queueTask;

	private AlbumsAdapter adapter;

	private ProgressDialog progressDialog;
	private PlayerManager playerManager;
	private PlayFiController controller;
	private GooglePlayMusicManager musicManager;

	private LinearLayout progressContainer;
	private TextView emptyText;
	private IconUpdateThread iconThread;
	/**
	 * The popup menu now shown, or null. While it is non-null, the periodic refresh skips
	 * notifyDataSetChanged.
	 */
	private PopupMenu activeMenu;
	/**
	 * Holds only the latest queue task started from the menu, so onDestroy can cancel it.
	 */
	private AddToQueueTask addQueueTask;

	/**
	 * Taken from the hosting activity in setupList. The adapter wraps this same list, so list
	 * positions index it directly.
	 */
	private List<GooglePlayAlbum> albums;

	private List<GooglePlayArtist> artists;

	/**
	 * Created again in each onCreateView. The icon thread reads it on every loop.
	 */
	private UpdateHandler uiHandler;

	/**
	 * Bound to the Looper of the thread that constructs the fragment. postDismissDialog sends
	 * through it, so the dialog is dismissed on that thread.
	 */
	private DialogHandler dialogHandler = new DialogHandler(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AppLog.debug(logTag, logPrefix + "onCreateView()");
		// onActivityCreated repeats these lookups; each one only fills a field that is still null.
		if (controller == null) {
			controller = PlayFiController.getInstance();
		}
		if (playerManager == null) {
			playerManager = PlayerManager.getInstance();
		}
		if (musicManager == null) {
			musicManager = GooglePlayMusicManager.getInstance();
		}
		View root = inflater.inflate(
				R.layout.generic_fragment_list_with_progressbar_and_empty_text,
				container, false);

		uiHandler = new UpdateHandler(this);

		// Skipped if onResume or an earlier onCreateView already left a running thread.
		if (iconThread == null) {
			iconThread = new IconUpdateThread();
			iconThread.start();
		}

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		AppLog.debug(logTag, logPrefix + "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);

		getListView().setFastScrollEnabled(false);

		if (controller == null) {
			controller = PlayFiController.getInstance();
		}
		if (playerManager == null) {
			playerManager = PlayerManager.getInstance();
		}
		if (musicManager == null) {
			musicManager = GooglePlayMusicManager.getInstance();
		}

		setupList();

	}

	private void setupList() {

		// Needs the view from onCreateView, so this runs only from onActivityCreated or later.
		emptyText = (TextView) getView().findViewById(android.R.id.empty);
		progressContainer = (LinearLayout) getView().findViewById(R.id.progressContainer);

		activeMenu = null;

		// Any failure, such as the host not being a GooglePlayMyLibraryFragmentActivity, is
		// ignored and both fields keep their earlier values.
		try {
			albums = ((GooglePlayMyLibraryFragmentActivity) getActivity()).albums;
			artists = ((GooglePlayMyLibraryFragmentActivity) getActivity()).artists;
		} catch (Exception ex) {}

		// With no albums, neither an adapter nor a scroll listener is installed, and only the
		// empty text shows.
		if (albums == null || albums.size() == 0) {
			emptyText.setText(R.string.No_Matching_Albums);
			return;
		}
		this.createAdapter();
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (view.getId() == android.R.id.list) {
					// Only a fling pauses artwork loading. Idle and touch scrolling both count as
					// not scrolling, and setScrolling(false) redraws so rows skipped during the
					// fling request their art.
					if (scrollState == SCROLL_STATE_FLING) {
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
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Row positions match this list because the adapter wraps it.
		GooglePlayAlbum album = albums.get(position);
		if (album != null) {
			Intent intent = new Intent(getActivity(), GooglePlayMusicAlbumFragmentActivity.class);
			Bundle bundle = new Bundle();
			// Passed whole as a Serializable under the key albumobject, for the album screen to
			// read.
			bundle.putSerializable("albumobject", album);
			intent.putExtras(bundle);
			startActivityForResult(intent, 0);
		}
	}

	private void createAdapter() {
		adapter = new AlbumsAdapter(getActivity(), albums);
		setListAdapter(adapter);
	}

	private void showProgress() {
		// Unlike hideProgress it does not check for a destroyed view, so it relies on being called
		// while the view exists.
		progressContainer.setVisibility(View.VISIBLE);
		getListView().setVisibility(View.GONE);
	}

	private void hideProgress() {
		// The queue task can finish after the view is gone; returning here keeps it from touching
		// the list of a destroyed view.
		if (getView() == null) {
			return;
		}
		progressContainer.setVisibility(View.GONE);
		getListView().setVisibility(View.VISIBLE);
	}

	private void showDialog() {
		// dismissDialog clears the field, so each show after a dismiss builds a new dialog.
		if (progressDialog == null) {
			createDialog();
		}
		progressDialog.show();
	}

	private void createDialog() {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.Please_Wait));
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Swallow the back and search keys while the dialog is up
				if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH)
					return true;
				else
					return false;
			}
		});
	}

	private void postDismissDialog() {
		// The message content is not used; any message dismisses the dialog.
		dialogHandler.sendEmptyMessage(0);
	}

	static class DialogHandler extends Handler {
		private final WeakReference<GooglePlayMusicAlbumsListFragment> fragmentRef;

		DialogHandler(GooglePlayMusicAlbumsListFragment fragment) {
			fragmentRef = new WeakReference<GooglePlayMusicAlbumsListFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			GooglePlayMusicAlbumsListFragment frag = fragmentRef.get();
			// If the fragment has been garbage collected, the message is dropped.
			if (frag != null) {
				frag.dismissDialog(msg);
			}
		}
	}

	private void dismissDialog(Message msg) {
		// Does nothing when no dialog exists or it is already hidden.
		if (progressDialog != null && progressDialog.isShowing()) {
			// An IllegalArgumentException from any of the three calls is ignored. The field is
			// cleared anyway, so the next showDialog starts fresh.
			try {
				progressDialog.hide();
				progressDialog.cancel();
				progressDialog.dismiss();
			} catch (IllegalArgumentException iaex) {}
			progressDialog = null;
		}
	}

	// ======= POP-UP MENU =============================================

	private void showAlbumMenu(View view, final GooglePlayAlbum album) {
		PopupMenu food = new PopupMenu(getActivity(), view);
		MenuInflater inflater = food.getMenuInflater();
		inflater.inflate(R.menu.google_play_music_album_list_menu, food.getMenu());
		food.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The return below reports every click as not consumed.
				switch (item.getItemId()) {
				case R.id.addToPlaylist:
					addAlbumToQueue(album);
					break;
				case R.id.goToArtist:
					// Matches on the exact artist name. When no artist matches, a short toast is
					// shown instead.
					GooglePlayArtist artist = findArtistForAlbum(album);
					if (artist != null)
						openArtist(artist);
					else
						Toast.makeText(getActivity(), "" + getString(R.string.Artist_Not_Found), Toast.LENGTH_SHORT).show();
					break;
				case R.id.addToQueue:
					// A new task is created for each click.
					addQueueTask = new AddToQueueTask();
					addQueueTask.execute(album);
				}
				return false;
			}
		});
		food.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu menu) {
				activeMenu = null;
			}
		});
		// Recorded before showing, so isMenuOpen holds off the periodic refresh until onDismiss
		// clears it.
		activeMenu = food;
		activeMenu.show();
	}

	private GooglePlayArtist findArtistForAlbum(GooglePlayAlbum album) {
		// Linear scan that returns the first exact, case-sensitive name match. An album or artist
		// with a null name never matches. For example, album artist X against artists [Y, X, X]
		// returns the entry at index 1.
		if (artists != null && artists.size() > 0) {
			for (int i = 0; i < artists.size(); i++) {
				GooglePlayArtist artist = artists.get(i);
				if (artist != null && album != null) {
					AppLog.debug(logTag, "GooglePlayMusicAlbumsListFragment - ======= album.getArtistName() =======:" + album.getArtistName());
					AppLog.debug(logTag, "GooglePlayMusicAlbumsListFragment - ======= artist.getArtistName() ======:" + artist.getArtistName());

					if (album.getArtistName() != null &&
							artist.getArtistName() != null &&
							album.getArtistName().equals(artist.getArtistName())) {
						AppLog.debug(logTag, "GooglePlayMusicAlbumsListFragment - ======= Got Artist for selected Album ======:");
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

	private void addAlbumToQueue(GooglePlayAlbum thisAlbum) {
		// The listener maps the helper's progress callbacks onto the shared progress dialog.
		// Hiding goes through dialogHandler rather than dismissing directly.
		queueTask = new AddToPlaylistHelper(
				getActivity(),
				thisAlbum,
				new AddToPlaylistHelper.ProgressListener() {
					@Override
					public void showProgress() {
						showDialog();
					}

					@Override
					public void hideProgress() {
						postDismissDialog();
					}
				},
				null);
	}

	// ======= ICON UPDATE ===============================================================

	private void refreshList(Message msg) {
		// Skipped while a popup menu is open, since a redraw rebinds the rows under it. The next
		// tick, five seconds later, tries again.
		if (adapter != null && !adapter.isMenuOpen()) {
			adapter.notifyDataSetChanged();
		}
	}

	static class UpdateHandler extends Handler {
		private final WeakReference<GooglePlayMusicAlbumsListFragment> fragmentRef;

		private UpdateHandler(GooglePlayMusicAlbumsListFragment fragment) {
			fragmentRef = new WeakReference<GooglePlayMusicAlbumsListFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			GooglePlayMusicAlbumsListFragment frag = fragmentRef.get();
			if (frag != null) {
				frag.refreshList(msg);
			}
		}
	}

	private class IconUpdateThread extends Thread {
		/**
		 * Written by terminate on another thread and read by the loop, hence volatile; 1 means
		 * keep going.
		 */
		volatile int running = 1;

		public void run() {
			AppLog.debug(logTag, logPrefix + "NowPlayingIconUpdateThread - RUN()");

			// Sends one refresh, then sleeps 5000 ms. A terminate during the sleep is seen only
			// when the sleep ends, so the thread can live up to five seconds longer. An interrupt
			// only logs, and the loop goes on.
			while (running == 1) {
				Message msg = uiHandler.obtainMessage();
				uiHandler.sendMessage(msg);

				try {
					Thread.sleep(5000);
				} catch (InterruptedException iex) {
					AppLog.error("com.playfi", "Activity - Thread Interrupted" + iex);
				}
			}
		}

		public void terminate() {
			AppLog.debug(logTag, logPrefix + "NowPlayingIconUpdateThread - terminate()");
			running = 0;
		}
	};

	@Override
	public void onStop() {
		AppLog.debug(logTag, logPrefix + "onStop()");
		super.onStop();

		// The same stop check runs in onPause, onStop and onDestroy, so whichever comes first ends
		// the thread and the rest find null.
		if (iconThread != null) {
			AppLog.info(logTag, "onStop() - terminating mIconUpdateThread");
			iconThread.terminate();
			iconThread = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		// A new thread is created on each resume, because a Java thread that has finished cannot
		// be started again.
		if (iconThread == null) {
			iconThread = new IconUpdateThread();
			iconThread.start();
		}
	}

	@Override
	public void onPause() {
		if (iconThread != null) {
			AppLog.info(logTag, "onPause() - terminating mIconUpdateThread");
			iconThread.terminate();
			iconThread = null;
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (iconThread != null) {
			AppLog.info(logTag, "onDestroy() - terminating mIconUpdateThread");
			iconThread.terminate();
			iconThread = null;
		}
		if (activeMenu != null) {
			activeMenu.dismiss();
			activeMenu = null;
		}
		if (queueTask != null) {
			queueTask.cancelAll();
		}

		if (addQueueTask != null) {
			addQueueTask.cancel(true);
		}
		super.onDestroy();
	}

	class AlbumsAdapter extends ArrayAdapter<GooglePlayAlbum> {
		private Context context;
		private LayoutInflater inflater;
		private List<GooglePlayAlbum> albumList;
		private boolean scrolling;
		private AlbumArtLoader albumArtLoader;

		@Override
		public GooglePlayAlbum getItem(int position) {
			return getAlbum(position);
		}

		AlbumsAdapter(Context c, List<GooglePlayAlbum> sl) {
			// Hands the same list to ArrayAdapter, and getCount and getAlbum below read it
			// directly.
			super(c, R.layout.generic_list_item_art_text_subtext_menu, sl);
			this.context = c;
			this.albumList = sl;
			inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			scrolling = false;
			// Also fills the outer fragment's playerManager field.
			playerManager = PlayerManager.getInstance();
			albumArtLoader = new AlbumArtLoader(getActivity().getApplicationContext());
		}

		public void setScrolling(boolean isScrolling) {
			scrolling = isScrolling;
			// Only stopping needs a redraw. Starting needs none, because the flag is read as each
			// row is bound.
			if (!scrolling) {
				// Scrolling stopped - force an update
				notifyDataSetChanged();
			}
		}

		public boolean isMenuOpen() {
			return (activeMenu != null);
		}

		@Override
		public int getCount() {
			return albumList.size();
		}

		public GooglePlayAlbum getAlbum(int position) {
			return albumList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			// Rows are recycled; the holder stored as the tag saves repeated view lookups.
			if (convertView == null) {
				// new view
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.generic_list_item_art_text_subtext_menu, parent, false);
				holder.albumArt = (ImageView) convertView.findViewById(R.id.album_art);
				holder.titleText = (TextView) convertView.findViewById(R.id.text1);
				holder.subtitleText = (TextView) convertView.findViewById(R.id.text2);
				// The subtitle line is hidden for every album row.
				holder.subtitleText.setVisibility(View.GONE);
				holder.menuButton = (ImageView) convertView.findViewById(R.id.context_menu);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// set all the values

			final GooglePlayAlbum album = albumList.get(position);
			holder.titleText.setText(album.getAlbumTitle());

			// A cached drawable is shown at once. Otherwise the placeholder shows and, unless the
			// list is flinging, a load starts. When it completes, the whole list redraws, so this
			// row is bound again and asks the loader anew.
			Drawable d = albumArtLoader.getAlbumArt(album);
			if (d == null) {
				holder.albumArt.setImageResource(R.drawable.google_music_album_small);
				if (!scrolling) {
					albumArtLoader.loadAlbumArt(album, new AlbumArtListener() {
						@Override
						public void onArtworkLoaded(GooglePlayArtwork artwork) {
							AlbumsAdapter.this.notifyDataSetChanged();
						}
					});
				}
			} else {
				holder.albumArt.setImageDrawable(d);
			}

			// Set again on every bind, because a recycled row may now show a different album.
			holder.menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAlbumMenu(v, album);
				}
			});

			return convertView;
		}

		protected class ViewHolder {
			public ImageView albumArt;
			public TextView titleText;
			public TextView subtitleText;
			public ImageView menuButton;
		}
	}

	private class AddToQueueTask extends AsyncTask<GooglePlayAlbum, Void, Void> {

		@Override
		protected Void doInBackground(GooglePlayAlbum... params) {
			return queueAlbum(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onAlbumQueued(result);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work and swaps the list for the progress
			// container.
			showProgress();
			super.onPreExecute();
		}

		protected Void queueAlbum(GooglePlayAlbum... params) {
			// Handles exactly one album. With none or several, or with an album that has no
			// tracks, the queue is left unchanged.
			if (params != null && 1 == params.length) {
				List<GooglePlayTrack> tracks = musicManager.getAlbumTracks(params[0]);
				if (tracks != null && !tracks.isEmpty()) {
					musicManager.setQueue(tracks);
				}
			}
			return null;
		}

		protected void onAlbumQueued(Void result) {
			// hideProgress checks the view first, so finishing after the view is destroyed leaves
			// the UI alone.
			hideProgress();
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			// The cancel(true) from onDestroy makes AsyncTask run this instead of onPostExecute,
			// so the progress view is cleared here too.
			hideProgress();
			super.onCancelled();
		}
	}

}

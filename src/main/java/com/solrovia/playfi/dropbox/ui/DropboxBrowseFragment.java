/*
 * Lists the entries of one Dropbox folder and starts playback when a file is tapped.
 * MetadataLoadTask reads the folder at `path` on a worker thread and reports back through a local
 * broadcast: the success action carries the Metadata, and readItemCount stores it in
 * currentMetadata. A tap on a folder broadcasts that folder's path for another screen to open. A
 * tap on a file collects the folder's non-folder entries into audioContents and runs
 * PlaybackPathTask behind a progress dialog. After onResume, a PollingThread is handed
 * refreshHandler, whose messages call notifyDataSetChanged on the adapter.
 */
package com.solrovia.playfi.dropbox.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.PollingThread;
import com.solrovia.playfi.dropbox.ui.adapter.ContentAdapter;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.dropbox.Content;
import com.solrovia.playfi.sdk.dropbox.DropboxErrorCode;
import com.solrovia.playfi.sdk.dropbox.DropboxException;
import com.solrovia.playfi.sdk.dropbox.DropboxManager;
import com.solrovia.playfi.sdk.dropbox.Metadata;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.BaseSelectableListFragment2;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;

public class DropboxBrowseFragment extends BaseSelectableListFragment2 {

	/**
	 * Loads the folder in a single request: fetchMetadata asks only for `path`, and a successful
	 * result is broadcast with NoMoreData set to true.
	 */
	private class MetadataLoadTask extends DefaultPriorityAsyncTask {
		private int offset;
		private int limit;
		private Metadata metadata;

		MetadataLoadTask(int offset, int limit) {
			this.offset = offset;
			this.limit = limit;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Runs on the worker thread. The params array is empty because createTask's tasks take
			// no arguments.
			return fetchMetadata((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread. The result is always the DropboxErrorCode returned by
			// fetchMetadata.
			notifyResult((DropboxErrorCode) result);
		}

		/**
		 * Returns SUCCESS and fills `metadata`. On a DropboxException it returns the exception's
		 * enum instead, and `metadata` keeps its old value, which is null on a first attempt.
		 */
		protected DropboxErrorCode fetchMetadata(Void... params) {
			DropboxErrorCode rc = DropboxErrorCode.SUCCESS;
			try {
				metadata = dropboxManager.getMetadata(path);
			} catch (DropboxException e) {
				e.printStackTrace();
				rc = e.getErrorEnum();
			}
			return rc;
		}

		/**
		 * Both outcomes leave the task only as local broadcasts. The action strings come from
		 * getMoreDataAction() and shouldShowActionBar(), so a receiver has to listen for both.
		 */
		protected void notifyResult(DropboxErrorCode rc) {
			if (rc == DropboxErrorCode.SUCCESS) {

				Intent i = new Intent();
				i.setAction(getMoreDataAction());
				i.putExtra("ResultSet", metadata);
				i.putExtra("NoMoreData", true);
				getBroadcastManager().sendBroadcast(i);

			} else {
				Intent i = new Intent();
				// shouldShowActionBar() returns the browse_fail action string here. The failure
				// code travels under "error_code".
				i.setAction(shouldShowActionBar());
				i.putExtra("error_code", rc);
				getBroadcastManager().sendBroadcast(i);

			}
		}
	}

	/**
	 * Asks DropboxManager to start playing the tapped file inside the audioContents list on the
	 * controller's zone. A spinner shows from onPreExecute until handleResult.
	 */
	protected class PlaybackPathTask extends AsyncTask {

		DropboxException lastError;

		@Override
		protected Object doInBackground(Object[] params) {
			return resolvePlaybackPath((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((PlayerTypes.PlayerError) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

		/**
		 * params[0] is the tapped file's path. audioContents and currentIndex are read here, so
		 * onListItemSelected must set them before execute. A DropboxException is kept in lastError
		 * and turned into INVALID_METADATA for handleResult.
		 */
		protected PlayerTypes.PlayerError resolvePlaybackPath(String... params) {
			PlayerTypes.PlayerError rc;

			try {

				rc = dropboxManager.playFromList(params[0], audioContents, currentIndex, controller.getZone());

			} catch (DropboxException e) {
				e.printStackTrace();
				lastError = e;
				rc = PlayerTypes.PlayerError.INVALID_METADATA;
			}
			return rc;
		}

		protected void handleResult(PlayerTypes.PlayerError rc) {
			super.onPostExecute(rc);
			// The dismiss message goes out before any early return, so the spinner closes on every
			// path below.
			dismissHandler.sendEmptyMessage(0);

			AppLog.debug("dropbox in POST ==== >>> ", "  " + rc);

			// A failure that ends after the screen was left or turned has no screen to show it on.
			if (!isAdded() && rc != PlayerTypes.PlayerError.NO_ERROR) {
				return;
			}

			// Network-type Dropbox errors show a connection toast and stop. Unavailable-country
			// and bad-OAuth errors stop silently. Any other Dropbox error falls through with rc
			// INVALID_METADATA, which has no case in errorHandler and so shows
			// Server_Temporarily_Unavailable.
			if (lastError != null) {

				if (lastError.getErrorEnum() == DropboxErrorCode.DROPBOX_GATEWAY_TIMEOUT
						|| lastError.getErrorEnum() == DropboxErrorCode.DROPBOX_BAD_REQUEST
						|| lastError.getErrorEnum() == DropboxErrorCode.DROPBOX_NOT_FOUND
						|| lastError.getErrorEnum() == DropboxErrorCode.DROPBOX_SERVICE_UNAVAILABLE
						|| lastError.getErrorEnum() == DropboxErrorCode.NETWORK_TIMEOUT
						|| lastError.getErrorEnum() == DropboxErrorCode.COULDNOT_RESOLVE_HOST
						|| lastError.getErrorEnum() == DropboxErrorCode.NETWORK_ERROR) {
					Toast.makeText(getActivity(), getString(R.string.Network_Connection_Failure), Toast.LENGTH_LONG).show();
					return;

				} else if (lastError.getErrorEnum() == DropboxErrorCode.PLAYFI_DROPBOX_UNAVAILABLE_COUNTRY
						|| lastError.getErrorEnum() == DropboxErrorCode.DROPBOX_BAD_OAUTH_REQUEST) {
					return;
				}
			}

			// NO_ERROR opens now playing, INVALID_URL ends quietly, and every other result is
			// stored in playbackError for errorHandler to turn into a toast.
			if (rc == PlayerTypes.PlayerError.NO_ERROR) {

				sendNowPlayingBroadcast();

			}
			else if (rc != PlayerTypes.PlayerError.INVALID_URL) {

				playbackError = rc;
				errorHandler.sendEmptyMessage(0);

			}

		}

	}

	
	
	/**
	 * Written by handleResult just before errorHandler is messaged. handleMessage reads it when
	 * the message runs.
	 */
	public PlayerTypes.PlayerError playbackError;
	/**
	 * Maps playbackError to a message: the file-format errors get specific strings, and anything
	 * else gets Server_Temporarily_Unavailable. The toast sits at the top, 120 px down.
	 */
	Handler errorHandler = new Handler() {
		public void handleMessage(Message msg) {
			Toast toast;
			int res = 0;

			switch (playbackError) {
			case FILE_SIZE_TOO_SMALL:
			case AUDIO_DURATION_TOO_SHORT:
				res = R.string.File_Format_Error_Too_Short;
				break;
			case SAMPLE_RATE_NOT_SUPPORTED:
				res = R.string.File_Format_Error_Sample_Rate;
				break;
			case BIT_DEPTH_NOT_SUPPORTED:
				res = R.string.File_Format_Error_Bit_Depth;
				break;
			case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
				res = R.string.File_Format_Error_Channels;
				break;
			case UNKNOWN_FILE_FORMAT:
				res = R.string.File_Format_Error_Unknown;
				break;
			case UNSUPPORTED_FILE_FORMAT:
				res = R.string.File_Format_Error_Unsupported;
				break;
			default:
				res = R.string.Server_Temporarily_Unavailable;
			}

			// A second dismiss does no harm, because dismissProgress acts only while a dialog is
			// showing.
			dismissHandler.sendEmptyMessage(0);

			toast = Toast.makeText(getActivity(), res, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 120);
			toast.show();
		}
	};

	/**
	 * Closes the spinner through a weak reference, so a queued message neither keeps the fragment
	 * alive nor touches it once it is collected.
	 */
	private DismissHandler dismissHandler = new DismissHandler(this);

	/**
	 * The listing on screen. onListItemSelected indexes it by tap position, and it is saved and
	 * restored with the instance state.
	 */
	private Metadata currentMetadata;

	/**
	 * Lets the adapter methods pass a null array when no metadata has arrived.
	 */
	private Content[] getContents(Metadata metadata) {
		if (metadata != null) {
			return metadata.getContentsAsArray();
		} else {
			return null;
		}
	}

	@Override
	protected String getLogTag() {
		return "DropboxBrowseFragment";
	}

	@Override
	protected BaseAdapter createAdapter(Context context, Object uiData) {
		// Keeps the adapter in a field as well, so refreshAdapter can notify it later.
		if (!(uiData instanceof Metadata)) throw new IllegalStateException("getAdapter invoked with a type other than Metadata ");

		Metadata metadata = (Metadata) uiData;
		adapter = new ContentAdapter(context, R.layout.dropbox_list_item_browse_folder, getContents(metadata));
		return adapter;
	}

	@Override
	protected void bindAdapter(BaseAdapter adapter, Object uiData) {
		// Appends the new contents to the existing adapter rather than replacing them.
		if (!(uiData instanceof Metadata)) throw new IllegalStateException("addDataToAdapter invoked with a type other than Metadata");
		if (!(adapter instanceof ContentAdapter)) { throw new IllegalStateException("addDataToAdapter invoked with a type other than BrowseFolderListAdapter"); }

		Metadata metadata = (Metadata) uiData;
		((ContentAdapter) adapter).addAll(getContents(metadata));
	}

	@Override
	protected int getContentThemeResId() {
		return R.style.Theme_GenericService_NoSkin_Fragment;
	}

	@Override
	protected View createEmptyView(LayoutInflater inflater) {
		View ev = inflater.inflate(R.layout.generic_emptyview_text, null, false);
		TextView tv = (TextView) ev;
		tv.setText(R.string.Dropbox_No_Content_Found);
		return ev;
	}

	@Override
	protected int getNoMoreDataMessageId() {

		return R.string.End_of_list;
	}

	@Override
	protected int getPagerAdapter() {

		return 20;
	}

	@Override
	protected Object refreshTabs() {
		return currentMetadata;
	}

	@Override
	protected boolean getPageChangeListener() {

		return true;
	}

	@Override
	protected CharSequence getTitle() {
		return getString(R.string.Dropbox_Music_Player);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();

		// MetadataLoadTask reads `path`, so the fragment needs this argument. getArguments() must
		// not be null here.
		path = args.getString("com.solrovia.playfi.dropbxo.extra.path");
		System.out.println("============= onCreate = " + path);
	}

	@Override
	public void onAttach(Context activity) {
		System.out.println("============= onAttach = ");
		AppLog.debug(logTag, "onAttach this [" + this + "]");
		super.onAttach(activity);

		// Runs on every attach. The controller and player singletons are fetched only if they are
		// still null, while refreshHandler is rebuilt each time.
		broadcastManager = LocalBroadcastManager.getInstance(activity);

		dropboxManager = DropboxManager.getInstance();

		if (controller == null) {
			controller = PlayFiController.getInstance();
		}

		if (player == null) {
			player = PlayerManager.getInstance();
		}

		refreshHandler = new AdapterRefreshHandler(this);

	}

	/**
	 * Sent after playback starts, or when the tapped file is already the current one.
	 */
	private void sendNowPlayingBroadcast() {

		Intent i = new Intent();
		i.setAction("com.solrovia.playfi.dropbox.nowplaying");
		broadcastManager.sendBroadcast(i);

	}

	@Override
	protected PriorityAsyncTask<Void, Void, ? extends Object> createTask(int itemIndex, int itemCount) {
		return new MetadataLoadTask(itemIndex, itemCount);
	}

	@Override
	protected void handleResultIntent(Intent intent) {
		Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected int readItemCount(Intent intent) {
		// Replaces currentMetadata with the new result; when one already exists, the new contents
		// go into a fresh Metadata copy. Returns the number of entries, or 0 for a null result or
		// null contents. For example, a folder with 3 files and 2 subfolders returns 5.
		Metadata metadata = (Metadata) intent.getSerializableExtra("ResultSet");
		if (currentMetadata != null) {
			Metadata newMetadata = new Metadata(metadata.getHash(), metadata.getIsThumbExists(), metadata.getByte(), metadata.getIsDir(), metadata.getIcon(),
					metadata.getRoot(), metadata.getPath(), metadata.getContentLen(), metadata.getSize());
			newMetadata.setContent(metadata.getContentsAsArray());
			currentMetadata = newMetadata;
		} else {
			currentMetadata = metadata;
		}

		int itemCount = 0;
		if (metadata != null) {
			Content[] temp = metadata.getContentsAsArray();
			if (temp != null) {
				itemCount = temp.length;
			}
		}
		return itemCount;
	}

	@Override
	protected String shouldShowActionBar() {
		return "com.solrovia.playfi.dropbox.browse_fail";
	}

	@Override
	protected String getMoreDataAction() {
		return "com.solrovia.playfi.dropbox.browse_success";
	}

	@Override
	protected void saveResultSet(Bundle savedInstanceState, String key) {
		savedInstanceState.putSerializable(key, currentMetadata);
	}

	@Override
	protected void restoreResultSet(Bundle savedInstanceState, String key) {
		currentMetadata = (Metadata) savedInstanceState.getSerializable(key);
	}

	private String path;
	private ContentAdapter adapter;
	private PlayFiController controller;
	private LocalBroadcastManager broadcastManager;

	@Override
	protected void onListItemSelected(AdapterView<?> l, View v, int gpos, int cpos, long position) {
		// gpos indexes currentMetadata's contents directly, so the adapter's order must match that
		// array.
		Content content = currentMetadata.getContentsAsArray()[gpos];
		if (content.getIsDir()) {
			Intent i = new Intent();
			i.putExtra("com.solrovia.playfi.dropbxo.extra.path", content.getPath());
			i.setAction("com.solrovia.playfi.dropbox.browse_folder");
			broadcastManager.sendBroadcast(i);

		} else {
			// Two passes over the contents: the first counts the files, and the second copies them
			// in order and records where the tapped one lands. For example, with [dirA, song1,
			// dirB, song2], tapping song2 gives audioContents [song1, song2] and currentIndex 1.
			int size = 0;
			for (int i = 0; i < currentMetadata.getContentsAsArray().length; i++) {
				if (!currentMetadata.getContentsAsArray()[i].getIsDir()) {
					size++;
				}
			}
			audioContents = new Content[size];

			int count = 0;
			for (int i = 0; i < currentMetadata.getContentsAsArray().length; i++) {
				if (!currentMetadata.getContentsAsArray()[i].getIsDir()) {
					audioContents[count] = currentMetadata.getContentsAsArray()[i];
					if (content.equals(currentMetadata.getContentsAsArray()[i])) {
						currentIndex = count;
					}
					count++;
				}
			}

			// Starts a new playback only when nothing is current or the current path differs,
			// ignoring case. Tapping the file that is already playing just opens now playing.
			if ((dropboxManager.getCurrentContent() != null && !content.getPath().equalsIgnoreCase(dropboxManager.getCurrentContent().getPath()))
					|| dropboxManager.getCurrentContent() == null) {

				playbackTask = new PlaybackPathTask();
				playbackTask.execute((Object[]) new String[] { content.getPath() });
			} else {

				sendNowPlayingBroadcast();

			}
		}
	}

	/**
	 * Holds the fragment weakly, so messages from the polling thread never keep a destroyed
	 * fragment alive. Messages that arrive after it is collected are dropped.
	 */
	private static class AdapterRefreshHandler extends Handler {

		private final WeakReference<DropboxBrowseFragment> fragmentReference;

		private AdapterRefreshHandler(DropboxBrowseFragment fragment) {
			fragmentReference = new WeakReference<DropboxBrowseFragment>(fragment);
		}

		public void handleMessage(Message msg) {
			DropboxBrowseFragment fragment = fragmentReference.get();
			if (fragment != null) {
				fragment.refreshAdapter(msg);
			}
		}
	}

	/**
	 * Same weak-reference pattern as AdapterRefreshHandler, forwarding to dismissProgress.
	 */
	static class DismissHandler extends Handler {
		private final WeakReference<DropboxBrowseFragment> fragmentReference;

		DismissHandler(DropboxBrowseFragment fragment) {
			fragmentReference = new WeakReference<DropboxBrowseFragment>(fragment);
		}

		public void handleMessage(Message msg) {
			DropboxBrowseFragment fragment = fragmentReference.get();
			if (fragment != null) {
				fragment.dismissProgress(msg);
			}
		}
	}

	protected PollingThread nowPlayingThread;

	private Content[] audioContents;
	private int currentIndex;

	private ProgressDialog progressDialog;

	private PlayerManager player;

	private PlaybackPathTask playbackTask;

	private final int idleState = 0;

	private final int loadingState = 1;

	private final int emptyState = 2;

	private final int errorState = 3;

	private final int doneState = 4;

	private final int cancelledState = 5;

	private DropboxManager dropboxManager;

	private AdapterRefreshHandler refreshHandler;

	/**
	 * Builds the dialog lazily. dismissProgress clears the field, so each show after a dismiss
	 * builds a new dialog.
	 */
	private void showProgress() {

		if (progressDialog == null) createProgressDialog();
		progressDialog.show();
	}

	private void createProgressDialog() {

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.Please_Wait));
		// Keeps the user from closing the spinner while the playback request is running.
		progressDialog.setCancelable(false);

		// Swallow the search key while the dialog is shown
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH) { return true; }
				return false;
			}
		});

	}

	/**
	 * Does nothing unless a dialog is showing. An IllegalArgumentException from the close calls is
	 * ignored, and the field is cleared in either case.
	 */
	private void dismissProgress(Message msg) {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.hide();
				progressDialog.cancel();
				progressDialog.dismiss();
			} catch (IllegalArgumentException iae) {

			}
			progressDialog = null;
		}
	}

	private void refreshAdapter(Message msg) {

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Only onDestroy clears this field, so a pause and resume does not start a second thread.
		if (nowPlayingThread == null) {
			nowPlayingThread = new PollingThread(refreshHandler, 1000L, "DropboxTrackNowPlayingFragmentThread");
			nowPlayingThread.start();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the thread and drops it, so a later onResume creates a new one.
		if (nowPlayingThread != null) {
			nowPlayingThread.stopPolling();
			nowPlayingThread = null;
		}
	}

}

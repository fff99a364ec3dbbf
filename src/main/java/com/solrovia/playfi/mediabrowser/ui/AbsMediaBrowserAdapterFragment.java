package com.solrovia.playfi.mediabrowser.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.mediabrowser.MediaBrowserManager;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.core.MediaCategory;
import com.solrovia.playfi.sdk.core.QueueManager;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.solrovia.playfi.widget.RuntimePermissionsCallbacks;
import com.solrovia.playfi.widget.RuntimePermissionsHelper;
import com.polk.playfi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An extension of {@link BaseSelectableListFragment} that loads its whole list of media items in a single task.
 */
public abstract class AbsMediaBrowserAdapterFragment extends BaseSelectableListFragment {

	private final IntentFilter contentFilter = new IntentFilter();

	/**
	 * Reloads the list only if the subclass allows content changes and an adapter is already set.
	 * It receives broadcasts only between onResume and onPause.
	 */
	private final BroadcastReceiver contentChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (shouldHandleContentChange()) {
				switch (intent.getAction()) {
					case "com.solrovia.playfi.mediabrowser.action.media_browser_content_changed":
						if (hasAdapter()) {
							reloadListView();
						}
						break;
				}
			}
		}
		
	};

	private RuntimePermissionsHelper permissionHelper;

	protected PlayFiController controller;

	protected PlayerManager player;

	protected QueueManager playbackManager;

	protected ApplicationSingleton appSettings;


	/** The first level of data */
	protected ArrayList<MediaItem> items;

	/*
	 * ABSTRACT METHODS (to be implemented by specific track fragments)
	 */

	/**
	 * Returns whether we should handle a content change
	 * 
	 * @return true, if we should; false, otherwise
	 */
	protected boolean shouldHandleContentChange() {
		return true;
	}

	/**
	 * Returns the {@link MediaCategory} of this fragment's content
	 * @return the MediaCategory of this fragment's content
	 */
	protected abstract MediaCategory getPlaybackSource();

	/**
	 * Returns the key used to look up the cache access time
	 * 
	 * @return A String acting as the key to the {@link MediaBrowserManager} access times
	 */
	protected abstract String getCacheKey();

	/**
	 * Loads the items to be shown; called off the UI thread
	 * 
	 * @return A list of {@link MediaItem} objects
	 */
	protected abstract ArrayList<MediaItem> loadItems();
	
	/*
	 * LIFECYCLE METHODS
	 */

	// Fragment / Activity Lifecycle Methods:
	// ========================================================================

	
	@Override
	public void onAttach(Context context) {
		AppLog.log(logTag, "onAttach this [" + this + "]");
		super.onAttach(context);

		// Fetched on attach so subclasses can use them from onCreate onward.
		controller = PlayFiController.getInstance();
		player = PlayerManager.getInstance();
		playbackManager = QueueManager.getInstance();
		appSettings = ApplicationSingleton.getInstance();

		// A grant reloads the data only if the list already has an adapter. A denial shows a toast
		// only while an activity is attached.
		RuntimePermissionsCallbacks callbacks = new RuntimePermissionsCallbacks() {
			@Override public void onPermissionsGranted() {
				AppLog.log(getLogTag(), "Permission - onRuntimePermissionsGranted");
				if (hasAdapter()) {
					AppLog.log(getLogTag(), "Permission - onRuntimePermissionsGranted - isListAdapterSet()");
					// Reload data.
					reloadListView();
				}
			}

			@Override public void onPermissionsDenied() {
				AppLog.log(getLogTag(), "Permission - onRuntimePermissionsDenied");
				Activity activity = getActivity();
				if (activity != null) {
					Toast.makeText(activity.getApplicationContext(), R.string.Runtime_Permission_Denied, Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override public void onRationaleDeclined() {
				AppLog.log(getLogTag(), "Permission - onRuntimePermissionsRationaleCanceled");
			}
		};

		permissionHelper = new RuntimePermissionsHelper(this, "android.permission.WRITE_EXTERNAL_STORAGE", callbacks, true,
				"com.solrovia.playfi.mediabrowser.AbsMediaBrowserAdapterFragment");

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarding the result lets the helper invoke the callbacks created in onAttach.
		permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	protected RuntimePermissionsHelper getPermissionHelper() {
		return permissionHelper;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Add content action
		contentFilter.addAction("com.solrovia.playfi.mediabrowser.action.media_browser_content_changed");
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Register for broadcasts of content changed
		getBroadcastManager().registerReceiver(contentChangedReceiver, contentFilter);
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Stop listening for content changed broadcasts
		getBroadcastManager().unregisterReceiver(contentChangedReceiver);
	}

	@Override
	protected int getNoMoreDataMessageId() {
		return R.string.Beats_No_More_Data;
	}

	@Override
	protected int getContentThemeResId() {
		return R.style.Theme_MediaBrowser;
	}

	@Override
	protected int getPagerAdapter() {
		// No page size: the whole list loads in one task
		return 0;
	}
	
	// BaseSelectableListFragment methods
	// ==========================================================================
	
	@Override
	protected Object refreshTabs() {
		return items;
	}
	
	@Override
	protected PriorityAsyncTask<Void, Void, ?> createTask(int pageIndex, int pageSize) {
		// The whole list is loaded in one task, so pageIndex and pageSize are ignored.
		return new DataLoadTask();
	}

	@Override
	protected void handleResultIntent(Intent intent) {
		// Intentionally blank
	}

	/**
	 * Replaces items with only the MediaItem elements of the result. A missing or non-list extra
	 * yields an empty list and a count of 0.
	 */
	@Override
	protected int readItemCount(Intent intent) {
		// Read the resultant list and cast to the right things
		ArrayList<MediaItem> castItems = new ArrayList<>();
		
		Serializable dataSet = intent.getSerializableExtra("ResultSet");

		if (dataSet instanceof ArrayList) {
			for (int i = 0; i < ((List<?>) dataSet).size(); ++i) {
				Object item = ((List<?>) dataSet).get(i);
				
				if (item instanceof MediaItem) {
					castItems.add((MediaItem) item);
				}
			}
		}

		items = castItems;
		
		AppLog.log(logTag, "onLoadSuccess Size [" + items.size() + "]");

		return castItems.size();
	}

	@Override
	protected void saveResultSet(Bundle outState, String key) {
		// Saves whatever items holds, which is null if nothing was loaded or restored.
		outState.putSerializable(key, items);
	}

	@Override
	protected void restoreResultSet(Bundle savedInstanceState, String key) {
		// Read the resultant list and cast to the right things
		ArrayList<MediaItem> castItems = new ArrayList<>();
		
		// Uses the same filtering as readItemCount, so a missing key gives an empty list rather
		// than null.
		Serializable dataSet = savedInstanceState.getSerializable(key);
		
		if (dataSet instanceof ArrayList) {
			for (int i = 0; i < ((List<?>) dataSet).size(); ++i) {
				Object item = ((List<?>) dataSet).get(i);
				
				if (item instanceof MediaItem) {
					castItems.add((MediaItem) item);
				}
			}
		}
		
		items = castItems;
		AppLog.log(logTag, "onRestoreDataSet Size [" + items.size() + "]");

	}
	
	// Helper methods
	// ========================================================================
	
	/**
	 * Returns whether the items need to be reloaded
	 * 
	 * @return true, if there are no items or the content changed after the cache was last accessed; false, otherwise
	 */
	protected boolean needsRefresh() {
		MediaBrowserManager manager = MediaBrowserManager.getInstance();
		long lastUpdate = manager.getLastUpdateTime();
		long cacheTime = manager.getAccessTime(getCacheKey());
		
		// A null or empty list always needs a refresh. Otherwise the content must have changed
		// after the cache was last accessed, e.g. lastUpdate 2000 > cacheTime 1500 gives true.
		return (items == null || items.size() == 0 || lastUpdate > cacheTime);
	}

	// Define the DataLoadTask.
	/**
	 * Loads the items in the background and broadcasts the result to the fragment.
	 */
	private class DataLoadTask extends DefaultPriorityAsyncTask {

		/**
		 * Shadows the fragment's items field. The fragment's copy is set only when readItemCount
		 * reads the broadcast back.
		 */
		private ArrayList<MediaItem> items;

		@Override
		protected void onPostExecute(Object result) {
			onItemsLoaded((Boolean) result);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchItems((Void[]) params);
		}

		/**
		 * Loads the items off the UI thread via {@link #loadItems()}.
		 *
		 * @param params
		 *            Void.
		 * @return A boolean flag indicating load success or failure.
		 */
		protected Boolean fetchItems(Void... params) {
			items = loadItems();

			return true;
		}

		/**
		 * Broadcasts the loaded items, or the load failure, to the fragment.
		 *
		 * @param success
		 *            A boolean flag indicating the result of the load attempt.
		 */
		protected void onItemsLoaded(Boolean success) {
			if (success == Boolean.TRUE) {
				Intent intent = new Intent();
				intent.setAction(getMoreDataAction());
				// The whole list goes out in one result, so there is never a further page to load.
				intent.putExtra("ResultSet", items);
				intent.putExtra("NoMoreData", true);
				getBroadcastManager().sendBroadcast(intent);
			} else {
				Intent intent = new Intent();
				intent.setAction(shouldShowActionBar());
				getBroadcastManager().sendBroadcast(intent);
			}
		}
	}
}

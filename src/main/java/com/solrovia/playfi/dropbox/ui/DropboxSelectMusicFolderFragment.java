/*
 * Lists only the sub-folders of a Dropbox path so the user can pick a music folder.
 * FolderSelectTask loads the path's Metadata off the main thread, drops the entries that are not
 * folders and broadcasts the result under the success or fail action. readItemCount stores the
 * result in metadata, which the adapter and list taps read. Tapping a folder broadcasts its path
 * under select_music_folder; nothing here starts playback.
 */
package com.solrovia.playfi.dropbox.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.dropbox.ui.adapter.DirectoryAdapter;
import com.solrovia.playfi.sdk.dropbox.Content;
import com.solrovia.playfi.sdk.dropbox.DropboxErrorCode;
import com.solrovia.playfi.sdk.dropbox.DropboxException;
import com.solrovia.playfi.sdk.dropbox.DropboxManager;
import com.solrovia.playfi.sdk.dropbox.Metadata;
import com.solrovia.playfi.widget.BaseSelectableListFragment2;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class DropboxSelectMusicFolderFragment extends BaseSelectableListFragment2 {
	
	private LocalBroadcastManager broadcastManager;
	
	private DropboxManager dropboxManager;
		
	/**
	 * Listing read from a success broadcast or restored from saved state; list taps index into its
	 * contents.
	 */
	private Metadata metadata;
	
	private String path;

	@Override
	protected String getLogTag() {
		return "DropboxSelectMusicFolderFragment";
	}
	
	/**
	 * Null metadata gives a null array to the adapter.
	 */
	private Content [] toContents(Metadata metadata) {
		Content [] contents = null;
		if ( metadata != null ) {
			contents = metadata.getContentsAsArray();
		}
		return contents;
	}
	
	/**
	 * Rejects any result other than Metadata with IllegalStateException, and wraps its contents in
	 * a DirectoryAdapter.
	 */
	@Override
	protected BaseAdapter createAdapter(Context context, Object resultSet) {
		if (!(resultSet instanceof Metadata)) {
			throw new IllegalStateException("getAdapter invoked with a type other than Metadata ");
		}
		Metadata metadata = (Metadata) resultSet;
		BaseAdapter adapter = new DirectoryAdapter(context,
				R.layout.dropbox_list_item_browse_folder, toContents(metadata));		
		return adapter;
	}
	
	/**
	 * Appends to an existing DirectoryAdapter; a different adapter or result type throws.
	 */
	@Override
	protected void bindAdapter(BaseAdapter adapter, Object resultSet) {
		if (!(resultSet instanceof Metadata))
			throw new IllegalStateException("addDataToAdapter invoked with a type other than Metadata");
		if (!(adapter instanceof DirectoryAdapter))
			throw new IllegalStateException("addDataToAdapter invoked with a type other than SelectMusicFolderListAdapter");
		Metadata metadata = (Metadata) resultSet;
		((DirectoryAdapter) adapter).addAll(toContents(metadata));
	}
	
	@Override
	protected int getContentThemeResId() {
		return R.style.Theme_GenericService_NoSkin_Fragment;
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
		return metadata;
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
	protected View createEmptyView(LayoutInflater inflater) {
		View content = inflater.inflate(R.layout.generic_emptyview_text, null, false);
		TextView emptyText = (TextView) content;
		emptyText.setText(R.string.Dropbox_No_Content_Found);
		return content;
	}

	/**
	 * Requires fragment arguments, or getString throws a NullPointerException; path stays null
	 * when the extra is absent.
	 */
	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		Bundle args = getArguments();
		path = args.getString("com.solrovia.playfi.dropbxo.extra.path");
		AppLog.log("", "============= onCreate = " + path);
	}

	@Override
	public void onAttach(Context activity) {
		AppLog.log(logTag,"onAttach this ["+this+"]");
		super.onAttach(activity);
		broadcastManager = LocalBroadcastManager.getInstance(activity);
		dropboxManager = DropboxManager.getInstance();
	}

	/**
	 * Its metadata field shadows the fragment's, so the filtered listing reaches the fragment only
	 * through the broadcast.
	 */
	private class FolderSelectTask extends DefaultPriorityAsyncTask {

		private Metadata metadata;
		private int offset;
		private int pageSize;

		FolderSelectTask(int offset, int pageSize) {
			this.offset = offset;
			this.pageSize = pageSize;
		}

		/**
		 * Background thread: SUCCESS leaves the loaded listing in metadata, and a DropboxException
		 * returns its error code instead.
		 */
		protected DropboxErrorCode fetchFolder(Void... params) {
			DropboxErrorCode errorCode = DropboxErrorCode.SUCCESS;
			try {
				metadata = dropboxManager.getMetadata(path);
			} catch (DropboxException e) {
				e.printStackTrace();
				errorCode = e.getErrorEnum();
			}
			
			return errorCode;
		}

		protected void broadcastResult(DropboxErrorCode errorCode) {		
	        if (errorCode == DropboxErrorCode.SUCCESS) {
	        	// Keep only the sub-folders of the listed folder
	        	if (metadata.getIsDir()) {
	        		// Example: contents [dirA, song1, dirB] become [dirA, dirB]; a listing that is
	        		// not itself a folder is sent unfiltered.
	        		List<Content> folders = new ArrayList<Content>();
		        	for (int i = 0; i < metadata.getContentsAsArray().length; i++) {
		        		if (metadata.getContentsAsArray()[i].getIsDir())
		        			folders.add(metadata.getContentsAsArray()[i]);
		        	}
		        	Content[] contents = new Content[folders.size()];
		        	folders.toArray(contents);
		        	
		        	// The copy keeps the listing's own fields, so only the contents differ from
		        	// what getMetadata returned.
		        	Metadata metadata2 = new Metadata(metadata.getHash(), metadata.getIsThumbExists(), metadata.getByte(), metadata.getIsDir(),  metadata.getIcon(), metadata.getRoot(), metadata.getPath(), metadata.getContentLen(), metadata.getSize());
		        	metadata2.setContent(contents);
		        	metadata = metadata2;
	        	}
	        	
	        	
	            // NoMoreData true marks this as the only page.
	            Intent intent = new Intent();
	            intent.setAction(getMoreDataAction());
	            intent.putExtra("ResultSet", metadata);
	            intent.putExtra("NoMoreData", true);
	            getBroadcastManager().sendBroadcast(intent);
	        } else {
	            // A failure carries only the error code, under the fail action.
	            Intent intent = new Intent();
	            intent.setAction(shouldShowActionBar());
	            intent.putExtra("error_code", errorCode);
	            getBroadcastManager().sendBroadcast(intent);
	        }
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchFolder((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			broadcastResult((DropboxErrorCode) result);
			
		}
		
	}

	/**
	 * The task loads the whole folder in one request whatever offset and pageSize are.
	 */
	@Override
	protected PriorityAsyncTask<Void, Void, ? extends Object> createTask(
			int offset, int pageSize) {
		return new FolderSelectTask(offset, pageSize);
	}

	/**
	 * Shows the same short toast whatever the intent holds.
	 */
	@Override
	protected void handleResultIntent(Intent intent) {

		Toast.makeText(getThemedContext(), "Load failure...",
				Toast.LENGTH_SHORT).show();
		
	}

	/**
	 * Stores the broadcast listing in metadata, copying it into a fresh Metadata if one was
	 * already held. Returns its entry count, or 0 for a null contents array; after the filtering
	 * in FolderSelectTask this counts folders only.
	 */
	@Override
	protected int readItemCount(Intent intent) {
		Metadata result = (Metadata) intent
				.getSerializableExtra("ResultSet");
		
		if (metadata != null) {
			Metadata thisLevel = new Metadata(result.getHash(), result.getIsThumbExists(), result.getByte(), result.getIsDir(), result.getIcon(), result.getRoot(), result.getPath(),result.getContentLen(), result.getSize());
			thisLevel.setContent(result.getContentsAsArray());
			metadata = thisLevel;
			
		} else {
			metadata = result;
		}
		
		Content[] items = result.getContentsAsArray();
		
		return items != null ? items.length : 0;
	}

	@Override
	protected String shouldShowActionBar() {
		return "com.solrovia.playfi.dropbox.browse_fail";
	}

	@Override
	protected String getMoreDataAction() {
		return "com.solrovia.playfi.dropbox.browse_success";
	}

	/**
	 * metadata goes through the saved-state bundle, so taps after a recreation still find the
	 * listing.
	 */
	@Override
	protected void saveResultSet(Bundle outState, String key) {
		outState.putSerializable(key, metadata);
	
	}

	@Override
	protected void restoreResultSet(final Bundle savedInstanceState,
			final String key) {
		metadata = (Metadata) savedInstanceState
				.getSerializable(key);		
	}

	/**
	 * position indexes metadata's contents; file entries, which remain only when the listed path
	 * was not a folder, are ignored.
	 */
	@Override
	protected void onListItemSelected(AdapterView<?> parent, View view,
			int position, int id, long selectedItem) {
		final Content content = metadata.getContentsAsArray()[position];		
		if (content.getIsDir()) {
			Intent intent = new Intent();
			intent.putExtra("com.solrovia.playfi.dropbxo.extra.path", content
					.getPath());
			intent.setAction("com.solrovia.playfi.dropbox.select_music_folder");
			broadcastManager.sendBroadcast(intent);
		}
	}


}

/*
 * Shows the user's previous searches under a header and hands a tapped entry to the parent
 * fragment. A SearchHistoryTask reads the stored entries from QobuzApi for the current session
 * token, wraps them in an AutoCompleteHistory and broadcasts it. readItemCount then keeps that
 * history in the field used by refreshTabs, buildItems and state saving. onError records a query
 * both through QobuzApi and in the loaded history, and the clear-history menu item calls QobuzApi
 * before reloading.
 */
package com.solrovia.playfi.qobuz.ui.search;

import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.qobuz.AutoComplete;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.QobuzErrorCode;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.CompleteListener;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ErrorListener;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Displays a list of the users previous searches (if they exist).
 */
public class SearchHistoryFragment extends BaseSelectableListFragment implements ErrorListener {
	
	/**
	 * Set only from the success broadcast or from restored state, and null until the first load
	 * finishes.
	 */
	private AutoCompleteHistory history;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Without this call, onCreateOptionsMenu is not invoked and the clear-history item never
	    // appears.
	    setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		AppLog.log(logTag, "onCreateOptionsMenu ["+this+"]" );
		// get the menu items for use in the action bar
		inflater.inflate(R.menu.qobuz_search_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		
		switch (item.getItemId()) {
		// Calls setAppId with the current session token, then reloads, so loadHistory runs again
		// and the list shows whatever QobuzApi returns at that point.
		case R.id.action_clear_history:
			QobuzApi.getInstance().setAppId(QobuzApi.getInstance().getSessionToken());
			reloadListView();
		    break;
		// The item is consumed with no action; returning true keeps it from reaching super.
		case R.id.action_search:
			break;
		default:
			retval = super.onOptionsItemSelected(item);
			break;
		}
		
	    return retval;
	}
	
	private AutoCompleteHistory loadHistory() {
		
	    // Entries are looked up by the current session token.
	    List<AutoComplete> items = QobuzApi.getInstance().getAutoComplete(QobuzApi.getInstance().getSessionToken());
	    // A null lookup becomes an empty history instead of an error, and entries are copied into
	    // a fresh list in their original order.
	    AutoCompleteHistory rs = new AutoCompleteHistory(10);
	    ArrayList<AutoComplete> historyItems = new ArrayList<AutoComplete>();
	    if (items != null) {
	    	
	        for (AutoComplete item : items) {
	        	
	        	historyItems.add(item);
	        	
	        }
	        
	    }
	    rs.setItems(historyItems);
	    return rs;
	    
	}
	
	@Override
	protected CharSequence getTitle() {
		return getString(R.string.Empty_String);
	}

	@Override
	protected int getNoMoreDataMessageId() {
		return -1;
	}
    
    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Qobuz;
    }

	@Override
	protected int getPagerAdapter() {
		// Fixed value for the base class; the task ignores offset and limit and loads the whole
		// history at once.
		return 10;
	}

	@Override
	protected Object refreshTabs() {
		return history;
	}

	@Override
	protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit) {
		return new SearchHistoryTask();
	}

	@Override
	protected void handleResultIntent(Intent intent) {
		Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
	}

	@Override
	protected int readItemCount(Intent intent) {
		int totalItemCount;
		history = (AutoCompleteHistory) intent.getSerializableExtra("ResultSet");
		// Counts entries only, not the header row that buildItems adds.
		totalItemCount = history.getItems().size();
		return totalItemCount;
	}

	@Override
	protected String getMoreDataAction() {
		return "com.solrovia.playfi.qobuz.search_history_success";
	}

	@Override
	protected String shouldShowActionBar() {
		return "com.solrovia.playfi.qobuz.search_history_failure";
	}

	@Override
	protected void saveResultSet(Bundle savedInstanceState, String resultSetStateKey) {
		savedInstanceState.putSerializable(resultSetStateKey, history);
	}

	@Override
	protected void restoreResultSet(Bundle savedInstanceState, String resultSetStateKey) {
		history = (AutoCompleteHistory) savedInstanceState.getSerializable(resultSetStateKey);
	}

	@Override
	protected String getLogTag() {
		return "SearchHistoryFragment";
	}

	@Override
	protected View createEmptyView(LayoutInflater inflater) {
		
		// if we don't have any history, we want to return a custom textview on empty.
		View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
		TextView emptyText = (TextView) emptyView;
		emptyText.setText(R.string.Beats_No_Search_History);
		return emptyView;
		
	}
	
	@Override
	protected List<ListItemData> buildItems(Object tabData) {
		
		List<ListItemData> list = new ArrayList<ListItemData>();
		
		if(tabData != null) {
		
			// build the list items
			AutoCompleteHistory history = (AutoCompleteHistory) tabData;
			
			// The header appears only when there is at least one entry, so an empty history yields
			// an empty list.
			if(history.getItems().size() > 0){
				
				// add list header as the very first item
				ListItemData headerData = new ListItemData(ListItemType.LIST_ITEM_HEADER);
				headerData.setEnabled(false);
				headerData.setTitle(getResources().getString(R.string.Previous_Searches).toUpperCase(Locale.getDefault()));
				list.add(headerData);
				
			}
			
			// build list items for previous searches
			for(AutoComplete complete : history.getItems()){
				
				// Rows carry no payload, so selection works from the title alone.
				ListItemData item = new ListItemData(ListItemType.LIST_ITEM_TEXT_WITH_DIVIDER);
				item.setTitle(complete.getLabel());
				list.add(item);
				
			}
			
		}
		
		return list;
	}

	@Override
	protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData selectedItem) {
		
		// The title was set from the entry's label, so it is used directly as the query string.
		openSearch((String) selectedItem.getTitle());
		
	}
	
	@Override
	protected boolean shouldShowLoadingProgress() {
		return true;
	}
	
	/**
	 * Passes the selected search to the parent fragment through the {@link CompleteListener} interface.
	 * @param selectedSearch The selected search
	 */
	private void openSearch(String selectedSearch) {
		
		Fragment parent = getParentFragment();
		// The parent must implement CompleteListener; with any other host, tapping a row throws
		// IllegalStateException.
		if (parent instanceof CompleteListener){
			((CompleteListener)parent).onComplete(selectedSearch);
		}
		else {
			throw new IllegalStateException("SearchHistoryFragment should be hosted as a child of" + "a Fragment implementing ISearchProvider");
		}
		
	}
	
	/**
	 * Async Task responsible for loading the users search history.
	 */
	private class SearchHistoryTask extends DefaultPriorityAsyncTask {
		
		/**
		 * Separate from the fragment's field of the same name; the fragment gets this value only
		 * through the broadcast.
		 */
		private AutoCompleteHistory history;
		
		@Override
		protected void onPostExecute(Object result) {
		    QobuzErrorCode retval = (QobuzErrorCode) result;
		    broadcastResult(retval);
		}

		@Override
		protected Object doInBackground(Object[] params) {
		    return loadHistoryInBackground((Void[]) params);
		}

		protected QobuzErrorCode loadHistoryInBackground(Void... params) {
		    QobuzErrorCode error = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;
		    try {
		        history = loadHistory();
		    } catch (SQLException e) {
		        error = QobuzErrorCode.PLAYFI_QOBUZ_DATABASE_OPEARATION_FAILED;
		    }
		    return error;
		}
		
		protected void broadcastResult(QobuzErrorCode retval) {
			
		    // A success code with a null history is still sent on the failure action, and the
		    // intent carries the success code.
		    if (retval == QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS && history != null) {
		    	
		        Intent search = new Intent();
		        search.setAction(getMoreDataAction());
		        search.putExtra("ResultSet", history);
		        search.putExtra("NoMoreData", true);
		        getBroadcastManager().sendBroadcast(search);
		        
		    } else {
				
				Intent search = new Intent();
				search.setAction(shouldShowActionBar());
				search.putExtra("com.solrovia.playfi.qobuz.extra.error_code_enum", retval);
				getBroadcastManager().sendBroadcast(search);
				
		    }
		}

	}

	@Override
	public void onError(String query) {
		
		// The credentials call runs every time, but the in-memory history is updated only if it
		// has already been loaded.
		QobuzApi.getInstance().setCredentials(query, QobuzApi.getInstance().getSessionToken());
		if (history != null) {
			
			history.addQuery(query);
			
		}
		
	}
	
}

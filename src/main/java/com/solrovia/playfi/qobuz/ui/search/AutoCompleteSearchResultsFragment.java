/*
 * Shows autocomplete suggestions for the query typed into the parent search screen. The query
 * arrives in the fragment arguments or through search(). An AutoCompleteSearchTask then fetches up
 * to 10 suggestions from QobuzApi in the background and reports the outcome by local broadcast.
 * readItemCount takes the data set out of the success intent and keeps it, refreshTabs hands it to
 * buildItems, and picking a row forwards its label to the SearchFragment2 parent.
 */
package com.solrovia.playfi.qobuz.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.qobuz.AutoComplete;
import com.solrovia.playfi.sdk.qobuz.AutoCompleteDataSet;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.QobuzErrorCode;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment responsible for rendering the autocomplete results.
 */
public class AutoCompleteSearchResultsFragment extends BaseSelectableListFragment {
	/**
	 * Latest suggestions. Set by readItemCount or by state restore, cleared by search(), and
	 * written to the instance-state bundle.
	 */
	private AutoCompleteDataSet autoCompleteData;
	/**
	 * The background task reads this field when it runs, not when it is created, so it must be set
	 * before a reload starts.
	 */
	private String searchQuery;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.log(logTag, "onCreate [" + this + "]");
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
		    searchQuery = getArguments().getString("com.solrovia.playfi.qobuz.extra.search_query");
		}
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
		// Fixed value for the base class; the request itself always asks for 10 suggestions from
		// offset 0, whatever limit is passed.
		return 20;
	}

	@Override
	protected Object refreshTabs() {
		return autoCompleteData;
	}

	@Override
	protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit) {
		// Offset and limit are ignored, because each task fetches a single page and marks it as
		// the last one.
		return new AutoCompleteSearchTask();
	}

	@Override
	protected void handleResultIntent(Intent intent) {
		
		// Shows the same toast for every failure intent, whatever error code it carries.
		Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
		
	}

	@Override
	protected int readItemCount(Intent intent) {
		int totalItemCount;
		AutoCompleteDataSet resultSet = (AutoCompleteDataSet) intent.getSerializableExtra("ResultSet");
		autoCompleteData = resultSet;
		// A result whose suggestion array is null counts as 0 items instead of throwing.
		totalItemCount = (resultSet.getAutocomplete() != null) ? resultSet.getAutocomplete().length : 0;
		return totalItemCount;
	}

	@Override
	protected String getMoreDataAction() {
		return "com.solrovia.playfi.qobuz.autocomplete_search_success";
	}

	@Override
	protected String shouldShowActionBar() {
		return "com.solrovia.playfi.qobuz.autocomplete_search_failure";
	}

	@Override
	protected void saveResultSet(Bundle savedInstanceState, String resultSetStateKey) {
		savedInstanceState.putSerializable(resultSetStateKey, autoCompleteData);
	}

	@Override
	protected void restoreResultSet(Bundle savedInstanceState, String resultSetStateKey) {
		autoCompleteData = (AutoCompleteDataSet) savedInstanceState.getSerializable(resultSetStateKey);
		
	}

	@Override
	protected List<ListItemData> buildItems(Object tabData) {
		
		List<ListItemData> list = new ArrayList<ListItemData>();
		
		// Null tab data or a null suggestion array produces an empty list.
		if(tabData != null) {
		
			AutoCompleteDataSet autoCompleteDataSet = (AutoCompleteDataSet) tabData;
			AutoComplete[] autoCompleteArray = autoCompleteDataSet.getAutocomplete();
			
			if(autoCompleteArray != null) {
				
				for(AutoComplete autoComplete : autoCompleteArray){
					
					ListItemData item = new ListItemData(ListItemType.LIST_ITEM_TEXT);
					item.setTitle(autoComplete.getLabel());
					// The whole AutoComplete object is kept as the payload so that onItemSelected
					// can read its label back.
					item.setPayload(autoComplete);
					list.add(item);
					
				}
				
			}
			
		}
		
		return list;
	}

	@Override
	protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData selectedItem) {
		
		// Does nothing unless the parent is a SearchFragment2 and the row carries an AutoComplete
		// payload.
		if(getParentFragment() instanceof SearchFragment2 && selectedItem.getPayload() instanceof AutoComplete){
			
			SearchFragment2 searchFragment = (SearchFragment2) getParentFragment();
			AutoComplete autoComplete = (AutoComplete) selectedItem.getPayload();
			searchFragment.onSuggestionSelected(autoComplete.getLabel());
			
		}
		
	}

	@Override
	protected View createEmptyView(LayoutInflater inflater) {
		
		View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
		// This cast requires the root view of the layout to be a TextView.
		TextView emptyTextView = (TextView) emptyView;
		emptyTextView.setText(getString(R.string.IHeartRadio_No_Results_Found));
		return emptyView;
	}
	
	/**
	 * Starts a new autocomplete search for the given query, if it is not empty.
	 * @param searchQuery The search query to search.
	 */
	public void search(String searchQuery){
		
		// An empty string leaves both the current query and the current results untouched.
		if(searchQuery.length() > 0) {
			
			// The order matters: cancel the running task, replace the query, drop the old results,
			// and only then reload, so the new task reads the new query.
			cancelBackgroundTask();
		    this.searchQuery = searchQuery;
		    autoCompleteData = null;
		    reloadListView();
			
		}
		
	}
	
	/**
	 * Executes search task and broadcasts back result.
	 */
	public class AutoCompleteSearchTask extends DefaultPriorityAsyncTask {
		
		private AutoCompleteDataSet resultSet;
		
		@Override
		protected void onPostExecute(Object result) {
		    // The background step always returns a QobuzErrorCode, so this cast holds.
		    QobuzErrorCode retval = (QobuzErrorCode) result;
		    broadcastResult(retval);
		}

		@Override
		protected Object doInBackground(Object[] params) {
		    return fetchAutoComplete((Void[]) params);
		}

		protected QobuzErrorCode fetchAutoComplete(Void... params) {
		    // Always requests the first page, with at most 10 suggestions.
		    int offset = 0;
		    QobuzErrorCode error = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;
		    try
		    {
		        resultSet = QobuzApi.getInstance().getAutoCompleteList(searchQuery, offset, 10);
		    } catch (QobuzException e) {
		        // A failure is turned into the exception's error code instead of being thrown, and
		        // resultSet keeps its earlier value.
		        error = e.getErrorEnum();
		    }
		    return error;
		}
		
		protected void broadcastResult(QobuzErrorCode retval) {
			
		    if (retval == QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS) {
		    	
		        Intent search = new Intent();
		        search.setAction(getMoreDataAction());
		        search.putExtra("ResultSet", resultSet);
		        // NoMoreData is always true, which marks this single page as the last.
		        search.putExtra("NoMoreData", true);
		        getBroadcastManager().sendBroadcast(search);
		        
		    } else {
		    	
				Intent search = new Intent();
				search.setAction(shouldShowActionBar());
				// The failure broadcast carries the error code enum under the shared extra key.
				search.putExtra("com.solrovia.playfi.qobuz.extra.error_code_enum", retval);
				getBroadcastManager().sendBroadcast(search);
				
		    }
		}

	}
	
	@Override
	protected String getLogTag() {
		return "AutoCompleteSearchResultsFragment";
	}
	
}

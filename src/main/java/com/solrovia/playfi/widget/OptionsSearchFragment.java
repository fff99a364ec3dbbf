/*
 * Adds an options menu chosen by the subclass to a selectable list fragment and turns its search
 * item into a broadcast. The menu is enabled once the activity exists and is inflated only for a
 * non-negative menu id. A tap on action_search sends an intent carrying getSearchAction through
 * getBroadcastManager; other items go to the superclass.
 */
package com.solrovia.playfi.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.polk.playfi.R;

/**
 * <p>OptionsSearchFragment acts as common class for fragments which provides common functionality for search fragments in application</p>
 *
 */

public abstract class OptionsSearchFragment extends BaseSelectableListFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,
									MenuInflater inflater) {
		int res = getOptionsMenuId();
		// A negative id means no menu is inflated.
		if (res >= 0) {
			inflater.inflate(res, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_search: {
				Intent intent = new Intent();
				intent.setAction(getSearchAction());
				getBroadcastManager().sendBroadcast(intent);
				// Returning true marks the item as handled, so it is not passed on to other
				// handlers.
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	protected abstract int getOptionsMenuId();

	protected abstract String getSearchAction();
}

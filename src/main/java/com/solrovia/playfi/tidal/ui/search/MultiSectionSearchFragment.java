package com.solrovia.playfi.tidal.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.solrovia.playfi.tidal.ui.widgets.AbsMultiSectionFragment;
import com.polk.playfi.R;

/**
 * This class can be extended to get a search icon in the action bar that broadcasts a request to show search.
 */
public abstract class MultiSectionSearchFragment extends AbsMultiSectionFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked and no menu appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //Inflating a menu is optional.
        int menuResId = getMenuResId();
        // Only a negative id skips inflation. Zero and above are inflated.
        if (menuResId >= 0) {
            inflater.inflate(menuResId, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The search item is consumed by broadcasting the shared search action. Other items
            // fall through to the parent.
            case R.id.action_search: {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.solrovia.playfi.tidal.search_fragment");
                getBroadcastManager().sendBroadcast(broadcastIntent);
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    /*****************************************************************************************************************

     * Abstract methods
     *
    ******************************************************************************************************************/

    /**
     * Get the menu resource ID. This method is only called in {@link MultiSectionSearchFragment#onCreateOptionsMenu(
     Menu, MenuInflater)} if the subclass does not overwrite that method.
     *
     * @return The menu resource ID, or a negative value for no menu.
     */
    protected abstract int getMenuResId();
}

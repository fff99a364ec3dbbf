package com.solrovia.playfi.dropbox.ui;

import android.view.Menu;
import android.view.MenuInflater;

import com.solrovia.playfi.widget.BaseSelectableListFragment2;

/**
 * A Dropbox listing with an options menu: the list of BaseSelectableListFragment2 plus the menu
 * resource the subclass names (the subclass turns the options menu on).
 */
public abstract class Album2 extends BaseSelectableListFragment2 {

    protected abstract int getMenuResId();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(getMenuResId(), menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
}

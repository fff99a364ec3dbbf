/*
 * Shows the saved search terms from MediaBrowserManager as a list under a header, and lets the
 * user clear them from an options menu. The rows come from getThemeResId, which reads the history
 * afresh on each call, so clearing is followed by a rebuild from the emptied history. Selecting a
 * term hands its title to the parent fragment through CompleteListener.onComplete. This fragment
 * must therefore be hosted as a child of a fragment implementing that interface.
 */
package com.solrovia.playfi.mediabrowser.ui.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.mediabrowser.MediaBrowserManager;
import com.solrovia.playfi.widget.CompleteListener;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ErrorListener;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment to display previous search terms.
 *
 * <p>Selecting an item will notify the parent search provider fragment.
 */
public class SearchHistoryFragment extends DummyTaskListFragment implements ErrorListener {

    /**
     * Set in onCreate, and getThemeResId and the menu handler both need it, so they must not run
     * earlier.
     */
    private MediaBrowserManager mediaBrowser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the clear-history item never
        // appears.
        setHasOptionsMenu(true);

        mediaBrowser = MediaBrowserManager.getInstance();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppLog.info(logTag, "onCreateOptionsMenu [" + this + "]");
        inflater.inflate(R.menu.generic_search_clear_history_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resultSet;

        switch (item.getItemId()) {
            case R.id.action_clear_history:
                // History is cleared first so that the rebuilt list, with no header and no terms,
                // reflects the change.
                mediaBrowser.clearSearchHistory();
                setItems(getThemeResId());
                resultSet = true;
                break;

            default:
                // Items not handled here fall through to the base class, and its result is
                // returned.
                resultSet = super.onOptionsItemSelected(item);
                break;
        }

        return resultSet;
    }

    @Override
    protected List<ListItemData> getThemeResId() {
        List<ListItemData> historyList = new ArrayList<>();
        List<String> searchHistory = mediaBrowser.getSearchHistory();

        // The header is added only when there is at least one term, so an empty history yields an
        // empty list rather than a lone header. Its title is uppercased in the default locale, and
        // it is marked disabled, unlike the term rows.
        if (searchHistory.size() > 0) {
            ListItemData headerItem = new ListItemData(ListItemType.LIST_ITEM_HEADER);
            headerItem.setTitle(getString(R.string.Previous_Searches).toUpperCase(Locale.getDefault()));
            headerItem.setEnabled(false);
            historyList.add(headerItem);
        }

        // Terms are added in the order getSearchHistory returns them, each as a plain text row
        // titled with the term.
        for (String searchTerm : searchHistory) {
            ListItemData searchItem = new ListItemData(ListItemType.LIST_ITEM_TEXT);
            searchItem.setTitle(searchTerm);
            historyList.add(searchItem);
        }

        return historyList;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {
        // The row title is the stored term itself, so it is passed back unchanged.
        notifySearchProvider(item.getTitle().toString());
    }

    private void notifySearchProvider(String searchTerm) {
        Fragment parent = getParentFragment();

        // A parent that is not a CompleteListener, including no parent at all, causes an
        // IllegalStateException.
        if (parent instanceof CompleteListener) {
            ((CompleteListener) parent).onComplete(searchTerm);
        } else {
            throw new IllegalStateException("SearchHistoryFragment should be hosted as a child of"
                    + "a Fragment implementing ISearchProvider");
        }
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.generic_emptyview_text, null, false);

        TextView textView = (TextView) view;
        textView.setText(R.string.Beats_No_Search_History);

        return view;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_MediaBrowser;
    }

    @Override
    protected String getLogTag() {
        return "MediaSearchHistoryFragment";
    }

    @Override
    public void onError(String errorMessage) {
        mediaBrowser.updateSearchHistory(errorMessage);
    }
}

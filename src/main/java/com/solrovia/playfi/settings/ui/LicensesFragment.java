/*
 * Shows the bundled libraries and their licenses as a read-only page: a fixed table becomes one
 * text-and-subtext row per entry, shown under the Licenses title in the About settings theme, and
 * taps do nothing.
 */
package com.solrovia.playfi.settings.ui;

import android.view.View;
import android.widget.AdapterView;

import com.polk.playfi.R;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;

import java.util.ArrayList;
import java.util.List;

/**
 * The licenses of the outside libraries the app is built with (from About > Licenses): one row
 * each, the library and its license.
 */
public class LicensesFragment extends DummyTaskListFragment {

    /**
     * Each entry is a pair: index 0 is the library name, index 1 its license; rows appear in this
     * order.
     */
    private static final String[][] LIBRARIES = {
            {"Android Support Library", "Apache License 2.0"},
            {"Butter Knife", "Apache License 2.0"},
            {"Calligraphy", "Apache License 2.0"},
            {"DragSortListView", "Apache License 2.0"},
            {"Gson", "Apache License 2.0"},
            {"LinearListView", "Apache License 2.0"},
            {"Transitions Everywhere", "Apache License 2.0"},
            {"Universal Image Loader", "Apache License 2.0"},
    };

    /**
     * Builds the page's rows afresh from LIBRARIES on each call, keeping the table's order.
     */
    @Override
    protected List<ListItemData> getThemeResId() {
        List<ListItemData> list = new ArrayList<>();
        for (String[] library : LIBRARIES) {
            ListItemData item = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
            item.setTitle(library[0]);
            item.setLabel(library[1]);
            // Rows are marked disabled, since selecting one has no effect.
            item.setEnabled(false);
            list.add(item);
        }
        return list;
    }

    /**
     * Empty: the rows have no action.
     */
    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData holder) {
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Brandable_Settings_About;
    }

    @Override
    protected String getLogTag() {
        return "LicensesFragment";
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.Licenses);
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }
}

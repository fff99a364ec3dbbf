/*
 * Builds the two-tab purchases screen on PagedTabsFragment, with a new albums fragment at index 0
 * and a new tracks fragment at index 1. Each tab title is its string resource upper-cased in the
 * device's default locale. onCreate turns on the options menu, and the other overrides supply the
 * theme, screen title and log tag.
 */
package com.solrovia.playfi.qobuz.ui.purchases;

import android.os.Bundle;

import com.solrovia.playfi.widget.FragmentEntry;
import com.solrovia.playfi.widget.PagedTabsFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PurchasesFragment extends PagedTabsFragment {

    @Override
    protected List<FragmentEntry> getPages() {
        List<FragmentEntry> list = new ArrayList<FragmentEntry>();
        list.add(0, new FragmentEntry(new PurchasesAlbumsFragment(), getString(R.string.Albums).toUpperCase(Locale.getDefault())));
        list.add(1, new FragmentEntry(new PurchasesTracksFragment(), getString(R.string.Tracks).toUpperCase(Locale.getDefault())));
        return list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected String getLogTag() {
        return "QobuzPurchasesFragment";
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Qobuz;
    }

    @Override
    protected int getTitleResId() {
        return R.string.Purchases;
    }
}

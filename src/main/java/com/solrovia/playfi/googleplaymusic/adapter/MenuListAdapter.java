package com.solrovia.playfi.googleplaymusic.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The rows of the Google Play Music main menu, one text each.
 */
public class MenuListAdapter extends ArrayAdapter<String> {

    public MenuListAdapter(Context context, int layoutResId, List<String> items) {
        super(context, layoutResId, android.R.id.text1, items);
    }
}

/*
 * Shows a list of option strings, with the saved Dropbox music folder as a subtitle under position
 * 0 only. The folder is read from default shared preferences on every bind of row 0, so a folder
 * saved elsewhere appears the next time the list is redrawn.
 */
package com.solrovia.playfi.dropbox.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import com.polk.playfi.R;

import java.util.List;

/**
 * List adapter for the Dropbox options, showing the chosen music folder under the first one
 */
public class FolderListAdapter extends BaseAdapter {
    private final List<String> items;
    private int layoutResId;
    private Context context;
    private SharedPreferences preferences;

    public FolderListAdapter(Context context, int layoutResourceId, List<String> items) {
        this.layoutResId = layoutResourceId;
        this.context = context;
        // The list is kept by reference, so getCount and getView follow any later changes to it.
        this.items = items;
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; item clicks in DropboxListFragment switch on position, not id.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // Reuse ViewHolder for performance
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutResId,
                    parent, false);
            holder = new ViewHolder();
            // Uses the app's R.id.text1 and R.id.text2, not android.R.id, so the layout passed in
            // must define both.
            holder.titleView = (TextView) view.findViewById(R.id.text1);
            holder.subtitleView = (TextView) view.findViewById(R.id.text2);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        String item = items.get(position);
        holder.titleView.setText(item);

        if (position == 0) {
            String folderName = "";
            // Using null as the default lets isBlank treat a missing, empty or whitespace-only
            // value alike, leaving folderName as ""; a stored "/Music" shows as "/Music".
            if (preferences != null && !StringUtils.isBlank(preferences.getString("dropbox_music_directory_name", null))) {
                folderName = preferences.getString("dropbox_music_directory_name", "");
            }
            holder.subtitleView.setText(folderName);
        }else {
            // Clearing other rows stops a recycled row-0 view from carrying the folder name onto
            // another option.
            holder.subtitleView.setText("");
        }

        return view;
    }

    static class ViewHolder {
        TextView titleView;
        TextView subtitleView;
    }
}

/*
 * Lists Dropbox Content items so the user can pick a music folder. Directory rows show their last
 * path segment, and their toggle button opens a confirmation dialog; other rows get an empty title
 * and no listener. Confirming saves the path in default shared preferences under
 * dropbox_music_directory_name, the key FolderListAdapter reads for its subtitle, and broadcasts a
 * browse-folder action carrying the path. The constructor's context backs both the broadcast
 * manager and the dialog.
 */
package com.solrovia.playfi.dropbox.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.dropbox.Content;
import com.polk.playfi.R;

public class DirectoryAdapter extends ArrayAdapter<Content> {

    private final Content[] contents;
    private final int layoutResId;
    private final Context context;
    private LocalBroadcastManager broadcastManager;

    public DirectoryAdapter(Context context, int layoutResourceId, Content[] playlistTracks) {
        super(context, layoutResourceId, playlistTracks);
        this.layoutResId = layoutResourceId;
        this.context = context;
        this.contents = playlistTracks;
        // Taken once in the constructor, so every dialog confirmation sends through the same
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this.context);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // Reuse ViewHolder for performance
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder();
            holder.albumArt = (ImageView) view.findViewById(R.id.album_art);
            holder.titleView = (TextView) view.findViewById(android.R.id.text1);
            holder.toggleButton = (ToggleButton) view.findViewById(R.id.togglebutton);

            view.setTag(holder);

            // Padding is applied only on first inflation, not when a row is reused.
            ApplicationSingleton.applyDefaultPadding(view);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Declared final so the anonymous click listener below can capture it.
        final Content content = contents[position];

        // Only directories get a title and a listener; both are set or cleared on every bind, so
        // a recycled toggle targets the row now shown.
        if (content.getIsDir()) {

            System.out.println("==========IS DIRECTORY============ getview PATH --> " + content.getPath());
            holder.titleView.setText(getFileName(content.getPath()));

            //set selector listener
            holder.toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    System.out.println("==========IS setOnClickListener =====");

                    // Ask whether to use this folder as the music folder
                    showSetFolderDialog("Dropbox", "Set " + content.getPath() + " as your music folder ?", "OK", "Cancel", content.getPath());
                }
            });

        } else {
            holder.titleView.setText("");
            holder.toggleButton.setOnClickListener(null);
        }
        return view;
    }

    /**
     * Method used to show the show folder dialog
     */
    protected void showSetFolderDialog(String title, String message, String positiveButtonText, String negativeButtonText, final String path) {
        // The dialog is built on the adapter's context, so an AlertDialog can show only if that
        // context is an activity.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Logic -> go to folder
                        SharedPreferences settings = PreferenceManager
                                .getDefaultSharedPreferences(context);
                        // The preference is written before the broadcast, so any receiver reading
                        // dropbox_music_directory_name already gets the new path from memory.
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("dropbox_music_directory_name", path);
                        editor.apply();
                        Intent folderIntent = new Intent();
                        // For a path such as "/Music", both the stored preference and this extra
                        // hold "/Music".
                        folderIntent.putExtra("com.solrovia.playfi.dropbxo.extra.path", path);
                        folderIntent.setAction("com.solrovia.playfi.dropbox.browse_folder");
                        broadcastManager.sendBroadcast(folderIntent);
                    }
                })
                        // Negative button logic
                .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                    // Left empty; pressing the button closes the dialog on its own.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Logic for cancel the dialog
                    }
                })
                .create().show();
    }

    /**
     * Method used to get the folder name from content path
     */
    private String getFileName(String path) {
        // split drops trailing empty strings: "/Music/Rock" gives "Rock", "/Music/" gives "Music",
        // and "/" gives an empty array, so "/" is returned as is.
        String[] segments = path.split("/");
        if (segments.length > 0) {
            return segments[segments.length - 1].toString();
        } else {
            return path;
        }
    }

    /**
     * Basic ViewHolder pattern holding the views of a row.
     */
    static class ViewHolder {
        ImageView albumArt;
        TextView titleView;
        ToggleButton toggleButton;
    }
}

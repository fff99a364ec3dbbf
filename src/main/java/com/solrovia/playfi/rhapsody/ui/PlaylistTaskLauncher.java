/*
 * Asks whichever receiver listens for the playlist-task action to show a rename or delete dialog.
 * It does this with a local broadcast whose extras carry a task type (0 for rename, 1 for delete),
 * a title, and the playlist id and name. dispatchPlaylistTask skips the broadcast and hands the
 * values straight to a listener.
 */
package com.solrovia.playfi.rhapsody.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.rhapsody.ui.listener.OnPlaylistTaskListener;
import com.polk.playfi.R;

public class PlaylistTaskLauncher {
    public PlaylistTaskLauncher() {

    }

    /**
     * Runs on the caller's thread; a null listener throws NullPointerException.
     */
    public void dispatchPlaylistTask(String tag, String newName, OnPlaylistTaskListener listener) {
        listener.onPlaylistTask(tag, newName);
    }

    public void showRenamePlaylistDialog(Context context, String tag, String name) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent();
        intent.setAction(getPlaylistTaskAction());
        intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_task_type", 0);
        intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_task_title",
                context.getResources().getString(R.string.Rhapsody_PlaylistNameTitle));
        intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_id", tag);
        intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_name", name);
        broadcastManager.sendBroadcast(intent);
    }

    public void showDeletePlaylistDialog(Context context, String tag, String name) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent();
        intent.setAction(getPlaylistTaskAction());
        intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_task_type", 1);
        // This title extra holds the int resource id, whereas the rename dialog puts the resolved
        // string.
        intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_task_title", R.string.Rhapsody_DeleteAlertTitle);
        intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_id", tag);
        intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_name", name);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by both dialogs; receivers tell them apart by the task-type extra.
     */
    private String getPlaylistTaskAction() {
        return "com.solrovia.playfi.rhapsody.my_music_playlist_task_dialogfragment";
    }
}

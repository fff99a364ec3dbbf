/*
 * Deletes a Deezer playlist on a background thread. Only when the call finished without an
 * exception, reported a deletion and the context is still reachable does it add a suggestion-store
 * entry for the favorite-playlists fragment, show a toast built from messageFormat and the
 * playlist title, and send a delete-success broadcast. Any other outcome produces no toast or
 * broadcast. The context is held through a weak reference so the task does not keep it from being
 * collected.
 */
package com.solrovia.playfi.deezer.tasks;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.solrovia.playfi.deezer.ui.DeezerMainController;
import com.solrovia.playfi.sdk.deezer.DeezerErrorCode;
import com.solrovia.playfi.sdk.deezer.DeezerException;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.deezer.Playlist;
import com.solrovia.playfi.widget.PriorityAsyncTask;

import java.lang.ref.WeakReference;

public class DeletePlaylistTask extends PriorityAsyncTask<Void, Void, DeezerErrorCode> {
    private final Playlist playlist;
    private final WeakReference<Context> contextRef;
    private final String messageFormat;
    /**
     * Written in doInBackground and read in onPostExecute; stays false when an exception is
     * caught.
     */
    private boolean deleted;

    public DeletePlaylistTask(final Playlist playlist, final String messageFormat, Context context) {
        this.playlist = playlist;
        this.contextRef = new WeakReference<>(context);
        this.messageFormat = messageFormat;
    }

    @Override
    protected DeezerErrorCode doInBackground(Void... params) {
        DeezerErrorCode result = DeezerErrorCode.PLAYFI_DEEZER_SUCCESS;
        try {
            DeezerService deezerManager = DeezerService.getInstance();

            deleted = deezerManager.deletePlaylist(playlist);
        } catch (DeezerException e) {
            e.printStackTrace();
            result = e.getErrorEnum();
        }
        return result;
    }


    @Override
    protected void onPostExecute(DeezerErrorCode result) {
        Context context = contextRef.get();
        // All three must hold; for example, a SUCCESS result with deletePlaylist returning false
        // shows nothing.
        if (result == DeezerErrorCode.PLAYFI_DEEZER_SUCCESS && deleted && context != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
            DeezerMainController.getInstance().getSuggestionStore().addItem("FavoritePlaylistsFragment");

            // messageFormat needs one format specifier, which takes the playlist title, for
            // example "%s deleted".
            Toast.makeText(context,
                           String.format(messageFormat,
                                         playlist.getPlaylistTitle()),
                           Toast.LENGTH_SHORT).show();

            Intent i = new Intent();
            i.setAction("com.solrovia.playfi.deezer.delete_playlist_success");
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Priority value for PriorityAsyncTask scheduling, the same 4 the playback tasks use.
     */
    @Override
    protected int getPriority() {
        return 4;
    }
}

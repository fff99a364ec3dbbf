/*
 * Adds one track to a Deezer playlist on a background thread and reports the outcome through local
 * broadcasts. If searchPlaylist is set, the playlist is first looked up by name, and its id
 * replaces the given one only when the lookup returns a playlist with a positive id. On success
 * the suggestion store gets entries for the favorite-playlists fragment and for the
 * playlist-contents fragment with the final id, and a success broadcast names the track and
 * playlist. On failure a failure broadcast also carries whether the track seemed to be already
 * added. Broadcasts are skipped when no broadcast manager was given.
 */
package com.solrovia.playfi.deezer.tasks;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.deezer.ui.DeezerMainController;
import com.solrovia.playfi.deezer.ui.SuggestionStore;
import com.solrovia.playfi.sdk.deezer.DeezerErrorCode;
import com.solrovia.playfi.sdk.deezer.DeezerException;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.deezer.Playlist;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;

public class AddToPlaylistTask extends DefaultPriorityAsyncTask<Void, Void, DeezerErrorCode> {
    private DeezerService deezerManager = DeezerService.getInstance();
    private final boolean searchPlaylist;
    /**
     * Not final because doInBackground may replace it with the looked-up id, which onPostExecute
     * then uses.
     */
    private long playlistId;
    private final String playlistName;
    private long trackId;
    private String trackName;
    /**
     * Set only when a DeezerException is caught; onPostExecute reads its code to set the
     * already-added flag.
     */
    private com.solrovia.playfi.sdk.deezer.Error lastError;
    private LocalBroadcastManager broadcastManager;

    public AddToPlaylistTask(final String playlistName, final long playlistId, final String trackName,
                             final long trackId, final boolean searchPlaylist, final LocalBroadcastManager lbm) {
        super();
        this.playlistName = playlistName;
        this.playlistId = playlistId;
        this.trackName = trackName;
        this.trackId = trackId;
        this.searchPlaylist = searchPlaylist;
        this.broadcastManager = lbm;
    }

    @Override
    protected DeezerErrorCode doInBackground(Void... params) {
        DeezerErrorCode result = DeezerErrorCode.PLAYFI_DEEZER_SUCCESS;
        try {
            if (searchPlaylist) {
                Playlist playlist = deezerManager.findPlaylist(playlistName);
                //check if playlist exists
                if (playlist != null) {
                    //check if it is valid
                    if (playlist.getPlaylistId() > 0) {
                        playlistId = playlist.getPlaylistId();
                    }
                }
            }

            // A false return without an exception maps to the generic failed code and leaves
            // lastError null, so the already-added flag stays false.
            if (!deezerManager.addToPlaylist(trackId, playlistId)) {
                result = DeezerErrorCode.PLAYFI_DEEZER_REQ_ERROR_FAILED;
            }

        } catch (DeezerException e) {
            result = e.getErrorEnum();
            lastError = e.getError();
        }

        return result;
    }

    @Override
    protected void onPostExecute(DeezerErrorCode result) {
        if (result == DeezerErrorCode.PLAYFI_DEEZER_SUCCESS) {
            SuggestionStore store = DeezerMainController.getInstance().getSuggestionStore();
            store.addItem("FavoritePlaylistsFragment");
            // Uses the final id, which may come from the name lookup.
            store.addItem("PlaylistContentsFragment", String.valueOf(playlistId));
            if (broadcastManager != null) {
                Intent i = new Intent();
                i.setAction("com.solrovia.playfi.deezer.add_to_playlist_success");
                i.putExtra("com.solrovia.playfi.deezer.extra.track_name", trackName);
                i.putExtra("com.solrovia.playfi.deezer.extra.playlist_name", playlistName);
                broadcastManager.sendBroadcast(i);
            }
        } else {
            if (broadcastManager != null) {
                boolean alreadyAdded = false;
                // A service error code of 500 is taken as the track already being in the playlist;
                // any other code, or a failure without an exception, gives false.
                if (lastError != null && lastError.getCode() == 500) {
                    alreadyAdded = true;
                }
                Intent i = new Intent();
                i.setAction("com.solrovia.playfi.deezer.add_to_playlist_failure");
                i.putExtra("com.solrovia.playfi.deezer.extra.track_name", trackName);
                i.putExtra("com.solrovia.playfi.deezer.extra.playlist_name", playlistName);
                i.putExtra("com.solrovia.playfi.deezer.extra.already_added", alreadyAdded);
                broadcastManager.sendBroadcast(i);
            }
        }
    }
}

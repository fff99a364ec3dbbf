/*
 * Reuses all of `FolderSongsFragment`'s list, playback and playlist-dialog behaviour, but loads
 * songs with `findByTitleAndArtist(folderId, name)` and uses its own cache key and broadcast
 * action strings, so its cache entry and load notifications stay separate from the parent's.
 */
package com.solrovia.playfi.mediabrowser.ui.album;

import com.solrovia.playfi.sdk.controller.MediaItem;
import com.polk.playfi.R;

import java.util.ArrayList;

public class GenreSongsFragment extends FolderSongsFragment {

    @Override
    protected String getLogTag() {
        return "MediaSongsOfAGenreFragment";
    }

    @Override
    protected ArrayList<MediaItem> loadItems() {
        // As in the parent, returns null while the local-media permission is missing; unlike the
        // parent, it records no cache access time.
        if(!getPermissionHelper().checkAndRequestPermissions(R.string.Runtime_Permission_Local_Media_Requirement)){
            return null;
        }

        ArrayList<MediaItem> songs;
        songs = playbackManager.findByTitleAndArtist(this.folderId , this.name);

        return songs;
    }

    @Override
    protected String getCacheKey() {
        return "com.solrovia.playfi.mediabrowser.SongsOfAGenreFragment";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.mediabrowser.songs_of_a_genre_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.mediabrowser.songs_of_a_genre_load_fail";
    }
}

/*
 * Lists podcasts on top of the songs list, changing the log tag, playback category, cache key,
 * empty text and result actions, and hiding the shuffle header. Loading uses the same permission
 * rule as the songs list and asks playbackManager for podcasts, forcing a fresh fetch only when
 * needsRefresh returns true.
 */
package com.solrovia.playfi.mediabrowser.ui.category;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solrovia.playfi.mediabrowser.MediaBrowserManager;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.core.MediaCategory;
import com.polk.playfi.R;

import java.util.ArrayList;

public class PodcastsFragment extends SongsFragment {

    @Override
    protected String getLogTag() {
        return "MediaPodcastsFragment";
    }

    @Override
    protected MediaCategory getPlaybackSource() {
        return MediaCategory.PODCASTS;
    }

    @Override
    protected String getCacheKey() {
        // Also the key whose access time loadItems records after a fresh fetch is chosen.
        return "com.solrovia.playfi.mediabrowser.PodcastsFragment";
    }

    @Override
    protected boolean shouldShowShuffleHeader() {
        return false;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View emptyView = inflater.inflate(R.layout.mediabrowser_emptyview_text, null, false);
        ((TextView) emptyView).setText(R.string.No_podcasts_are_loaded_on_this_device);
        return emptyView;
    }

    @Override
    protected ArrayList<MediaItem> loadItems() {
        ArrayList<MediaItem> items = null;

        if (getPermissionHelper().areAllPermissionsGranted() ||
                (menuVisible && getPermissionHelper().checkAndRequestPermissions(R.string.Runtime_Permission_Local_Media_Requirement))) {
            // needsRefresh is read once, before the access time is recorded, so recording the time
            // cannot change the flag passed to getPodcasts.
            final boolean needsFresh = needsRefresh();
            if (needsFresh) {
                MediaBrowserManager.getInstance().recordAccessTime(getCacheKey());
            }

            items = playbackManager.getPodcasts(needsFresh);
        }

        return items;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.mediabrowser.podcasts_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.mediabrowser.podcasts_load_fail";
    }
}

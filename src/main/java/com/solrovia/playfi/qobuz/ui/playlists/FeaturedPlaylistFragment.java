/*
 * Supplies editor-picked featured playlists to the PlaylistListFragment base, along with its
 * title, context menu and broadcast action strings. executeTask fetches one page per call.
 */
package com.solrovia.playfi.qobuz.ui.playlists;

import com.solrovia.playfi.qobuz.ui.widgets.PlaylistListFragment;
import com.solrovia.playfi.sdk.qobuz.PlaylistDataSet;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.QobuzConstants;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.polk.playfi.R;

public class FeaturedPlaylistFragment extends PlaylistListFragment {

    @Override
    protected PlaylistDataSet executeTask(int itemOffset, int pageSize) throws QobuzException {
        // The empty second argument is passed as is; a QobuzException goes to the caller rather
        // than being caught here.
        return (QobuzApi.getInstance().getPlaylistsByTag(
                QobuzConstants.PlaylistType.FEATURED_PLAYLIST_EDITOR_PICKS, "", itemOffset, pageSize));
    }

    @Override
    protected int getContextMenuId() { return R.menu.qobuz_playlist_menu; }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.Qobuz_Playlists);
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.qobuz.featured_playlist_load_success";
    }

    /**
     * Despite the method name, this returns the featured-playlist load-failure action string.
     */
    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.qobuz.featured_playlist_load_failed";
    }

    @Override
    protected String getLogTag() {
        return "FeaturedPlaylistFragment";
    }
}

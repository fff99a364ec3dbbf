/*
 * Supplies BaseArtistListFragment with its broadcast actions: the popularity success action, the
 * popularity fail action returned by shouldShowActionBar, the action sent when an artist is
 * selected, and a log tag.
 */
package com.solrovia.playfi.qqmusic.ui.artist;

import com.solrovia.playfi.qqmusic.ui.widgets.BaseArtistListFragment;

public class ArtistPopularityFragment extends BaseArtistListFragment {

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.qqmusic.music_library_popularity_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.qqmusic.music_library_popularity_fail";
    }

    @Override
    protected String getArtistSelectedAction() {
        return "com.solrovia.playfi.qqmusic.music_library_artist_tracks_fragment";
    }

    @Override
    protected String getLogTag() {
        return "QQMusicPopularityFragment";
    }
}

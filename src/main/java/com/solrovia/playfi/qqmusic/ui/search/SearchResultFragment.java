package com.solrovia.playfi.qqmusic.ui.search;

import com.solrovia.playfi.qqmusic.ui.widgets.AbsTracksFragment;
import com.solrovia.playfi.sdk.playback.Item2;
import com.solrovia.playfi.sdk.playback.LibraryManager;
import com.solrovia.playfi.sdk.playback.QQMusicException;
import com.polk.playfi.R;

/**
 *
 * Fragment to fetch and display the full list of search results
 *
 */
public class SearchResultFragment extends AbsTracksFragment {

    @Override
    protected String getLogTag() {
        return "QQMusicSearchResultFragment";
    }

    @Override
    protected String getMoreDataAction(){
        return "com.solrovia.playfi.qqmusic.final_search_success";
    }

    @Override
    protected String shouldShowActionBar(){
        return "com.solrovia.playfi.qqmusic.final_search_fail";
    }

    @Override
    protected int getEmptyMessageResId() {
        return R.string.No_Results_Found;
    }

    @Override
    public Item2 loadTracks(LibraryManager manager, int offset, int retrieveSize) throws QQMusicException {
        // The first load maps offset 0 to page 1 and resets the page counter, as the new-music
        // tabs do.
        if (offset == 0) {
            offset = 1;
            this.offset = 1;
        }
        // With missing arguments or no query, the search runs on "". The second argument is fixed
        // at 1; the page is the offset and its size the shared pageSize (retrieveSize is not used).
        return manager.findItemByName((getArguments()!=null&&getArguments().getString("com.solrovia.playfi.qqmusic.extra.artist_name")!=null?getArguments().getString("com.solrovia.playfi.qqmusic.extra.artist_name"):""), 1, offset, pageSize);
    }
}

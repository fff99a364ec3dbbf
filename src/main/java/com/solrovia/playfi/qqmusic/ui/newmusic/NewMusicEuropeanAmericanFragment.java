/*
 * Fills the European/American tab of the new-music pager, fetching that sort order's tracks page
 * by page from LibraryManager and naming its success and fail broadcast actions.
 */
package com.solrovia.playfi.qqmusic.ui.newmusic;

import com.solrovia.playfi.qqmusic.ui.widgets.AbsTracksFragment;
import com.solrovia.playfi.sdk.playback.Item2;
import com.solrovia.playfi.sdk.playback.LibraryManager;
import com.solrovia.playfi.sdk.playback.QQMusicException;

/**
 * Reusable fragment to display European American QQ Music tracks
 */
public class NewMusicEuropeanAmericanFragment extends AbsTracksFragment {
    @Override
    protected String getLogTag() {
        return "QQMusicEuropeanAmericanFragment";
    }

    @Override
    public Item2 loadTracks(LibraryManager libraryManager, int offset, int limit) throws QQMusicException {
        // Offset 0 is never passed on: it becomes 1 both locally and in the inherited offset
        // field. findItemById receives limit before offset, the reverse of this method's parameter
        // order.
        if (offset == 0) {
            offset = 1;
            this.offset = 1;
        }
        return libraryManager.findItemById(LibraryManager.SortOrder.EUROPEAN_AMERICAN.getCode(), limit, offset);
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.qqmusic.newmusic_european_american_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.qqmusic.newmusic_european_american_fail";
    }
}

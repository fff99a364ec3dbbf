package com.solrovia.playfi.qqmusic.ui.widgets;

import android.support.v4.app.Fragment;

/**
 * A request for one page of a tracks screen's songs, handed to its loader task: the screen that
 * fetches them (its target) and, as arguments, whether the source pages at all.
 */
public class TrackRequestFragment extends Fragment {

    private AbsTracksFragment target;

    public void setTarget(AbsTracksFragment target) {
        this.target = target;
    }

    public AbsTracksFragment getFetcher() {
        return target;
    }
}

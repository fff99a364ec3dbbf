package com.solrovia.playfi.deezer.ui.widgets;

/**
 * What a track page load needs: the screen that loads the page and the argument it loads by (the
 * id of an album or playlist, or a search query).
 */
public class TrackLoaderFactory {
    private DeezerTrackListener fragment;
    private Object argument;

    public void setFragment(DeezerTrackListener fragment) {
        this.fragment = fragment;
    }

    public void setArgument(Object argument) {
        this.argument = argument;
    }

    public void setSearchQuery(String query) {
        this.argument = query;
    }

    public DeezerTrackListener createLoader() {
        return fragment;
    }

    /** The argument the page is loaded by. */
    public Object getSortOrder() {
        return argument;
    }
}

package com.solrovia.playfi.qobuz.ui.widgets;

import com.solrovia.playfi.sdk.qobuz.AlbumDetails;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.QobuzException;

/**
 * What a list screen's background load needs: who loads the page (a track loader or a sectioned
 * screen), the argument it loads for (an album id or a search query), and for a track list the
 * clicked track and whether to shuffle.
 */
public class LoaderParams {

    private TrackLoader trackLoader;
    private AbsMultiSectionFragment source;
    private Object argument;
    private int trackPosition;
    private boolean shuffled;

    /** A page of an album's tracks. */
    public static AlbumDetails fetchAlbum(String albumId, int offset, int limit) throws QobuzException {
        return QobuzApi.getInstance().getAlbumDetails(albumId, offset, limit);
    }

    public TrackLoader getTrackLoader() {
        return trackLoader;
    }

    public void setTrackLoader(TrackLoader trackLoader) {
        this.trackLoader = trackLoader;
    }

    public AbsMultiSectionFragment getSource() {
        return source;
    }

    public void setSource(AbsMultiSectionFragment source) {
        this.source = source;
    }

    public void setAlbumId(String albumId) {
        this.argument = albumId;
    }

    public void setSearchQuery(String searchQuery) {
        this.argument = searchQuery;
    }

    public Object getArgument() {
        return argument;
    }

    public Object getLoadArgument() {
        return argument;
    }

    public int getTrackPosition() {
        return trackPosition;
    }

    public void setTrackPosition(int trackPosition) {
        this.trackPosition = trackPosition;
    }

    public boolean isShuffled() {
        return shuffled;
    }

    public void setShuffled(boolean shuffled) {
        this.shuffled = shuffled;
    }
}

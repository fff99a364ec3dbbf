package com.solrovia.playfi.qobuz.ui.widgets;

import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.solrovia.playfi.sdk.qobuz.TrackDataSet;

/**
 * Loads one page of the tracks a track list shows.
 */
public interface TrackLoader {

    TrackDataSet fetchTracks(QobuzApi api, int offset, int limit, Object argument) throws QobuzException;
}

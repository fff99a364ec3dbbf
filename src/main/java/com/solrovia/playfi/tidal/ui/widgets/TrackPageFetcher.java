package com.solrovia.playfi.tidal.ui.widgets;

import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TrackResultSet;
import com.solrovia.playfi.sdk.tidal.TidalService;

/**
 * Interface to implement to fetch a page of tracks.
 */
public interface TrackPageFetcher {
	/**
	 * Fetches one page of tracks at offset and limit; failures are thrown as TidalException.
	 */
	TrackResultSet fetchTracks( TidalService api, int offset, int limit, Object token ) throws TidalException;
}

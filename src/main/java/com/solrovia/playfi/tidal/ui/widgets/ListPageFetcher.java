package com.solrovia.playfi.tidal.ui.widgets;

import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TidalService;

/**
 * Interface to implement to fetch a page of multi-section results.
 */
public interface ListPageFetcher {
	/**
	 * Fetches one page of multi-section results at offset and limit; failures are thrown as
	 * TidalException.
	 */
	MultiSectionResultSet fetchPage( TidalService api, int offset, int limit, Object token ) throws TidalException;
}

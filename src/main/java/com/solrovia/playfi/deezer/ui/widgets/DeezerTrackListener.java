package com.solrovia.playfi.deezer.ui.widgets;

import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.deezer.DeezerTrack;

/**
 * A track list screen's way of loading one page of its tracks.
 */
public interface DeezerTrackListener {
    /** The page at offset; argument is the screen's own (an id or a query). */
    DeezerTrack loadTrack(DeezerService service, int offset, Object argument);
}

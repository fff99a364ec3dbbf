package com.solrovia.playfi.sdk.siriusxm;

import java.util.ArrayList;
import java.util.List;

/**
 * The episodes of a show in a channel's metadata.
 */
class SeriesInfo {

    private List<ShowSegment> segments = new ArrayList<>();

    void setEpisodes(List<EpisodeItem> episodes) {
        this.segments = new ArrayList<ShowSegment>(episodes);
    }

    List<ShowSegment> getSegments() {
        return segments;
    }
}

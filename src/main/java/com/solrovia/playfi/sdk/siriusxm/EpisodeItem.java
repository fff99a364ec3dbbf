/*
 * Lets the parser fill an episode's inherited ShowSegment fields: the short id, the skip rules and
 * the segments, each stored as given.
 */
package com.solrovia.playfi.sdk.siriusxm;

import java.util.List;

/**
 * An episode as the metadata services answer it.
 */
class EpisodeItem extends ShowSegment {

    String getShortId() {
        return shortId;
    }

    void setShortId(String shortId) {
        this.shortId = shortId;
    }

    void setDmcaInfo(DmcaInfo dmcaInfo) {
        this.dmcaInfo = dmcaInfo;
    }

    /**
     * Stores the caller's list itself, not a copy.
     */
    void setSegments(List<SegmentInfo> segments) {
        this.segmentInfos = segments;
    }
}

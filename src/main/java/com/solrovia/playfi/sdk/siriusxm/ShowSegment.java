package com.solrovia.playfi.sdk.siriusxm;

import java.util.List;

/**
 * One episode of a show in a channel's metadata, with its segments.
 */
class ShowSegment {

    protected String shortId;
    protected DmcaInfo dmcaInfo;
    protected List<SegmentInfo> segmentInfos;

    List<SegmentInfo> getSegmentInfos() {
        return segmentInfos;
    }
}

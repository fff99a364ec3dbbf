package com.solrovia.playfi.sdk.siriusxm;

import java.util.List;

/**
 * A segment of an episode with its cuts (songs, talk, ads).
 */
class SegmentInfo {

    private String id;
    private List<CutInfo> cuts;

    String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    List<CutInfo> getCuts() {
        return cuts;
    }

    void setCuts(List<CutInfo> cuts) {
        this.cuts = cuts;
    }
}

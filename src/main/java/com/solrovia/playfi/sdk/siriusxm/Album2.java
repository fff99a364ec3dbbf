package com.solrovia.playfi.sdk.siriusxm;

import java.util.List;

/**
 * The album of a cut: its name (the media id of the reports) and its art.
 */
class Album2 {

    private String name;
    private List<CreativeArt> creativeArts;

    void setName(String name) {
        this.name = name;
    }

    String getMediaId() {
        return name;
    }

    void setCreativeArts(List<CreativeArt> creativeArts) {
        this.creativeArts = creativeArts;
    }

    List<CreativeArt> getImages() {
        return creativeArts;
    }
}

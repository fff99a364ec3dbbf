/*
 * Immutable description of one container from a browse: the id used to browse into it, its title,
 * a thumbnail URL and whether it is an album or a plain folder. The constructor sets all four
 * values and the getters only read them.
 */
package com.solrovia.playfi.sdk.dlna;

import java.io.Serializable;

/**
 * A container (folder or album) on a media server.
 */
public class BrowseContentId implements Serializable {

    private final String contentId;
    private final String titleName;
    private final String thumbnailUrl;
    private final ItemClassType classType;

    public BrowseContentId(String contentId, String titleName, String thumbnailUrl, ItemClassType classType) {
        this.contentId = contentId;
        this.titleName = titleName;
        this.thumbnailUrl = thumbnailUrl;
        this.classType = classType;
    }

    public String getContentId() {
        return contentId;
    }

    public String getTitleName() {
        return titleName;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public ItemClassType getClassType() {
        return classType;
    }
}

/*
 * Describes a single playlist found by a search, despite the plural class name: its string id,
 * name, description, image URL and owning user id. Each field is a nullable string stored exactly
 * as set.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * A playlist found by a search.
 */
public class Playlists implements Serializable {
    private static final long serialVersionUID = 2001847721297987099L;

    /**
     * Both this id and the user id are strings, unlike the int ids of episodes and item contents
     * in this package.
     */
    private String mId;
    private String mName;
    private String mDescription;
    private String mImageUrl;
    private String mUserId;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }
}

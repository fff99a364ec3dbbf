package com.solrovia.playfi.sdk.beatsmusic;

import java.io.Serializable;

/**
 * The user's rating of an item: whether there is one, and like or dislike.
 */
public class BeatsAccount implements Serializable {
    private String id;
    private boolean like;
    private boolean hasRating;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isLike() {
        return like;
    }

    public void setLike(boolean like) {
        this.like = like;
    }

    public boolean hasRating() {
        return hasRating;
    }

    public void setHasRating(boolean hasRating) {
        this.hasRating = hasRating;
    }
}

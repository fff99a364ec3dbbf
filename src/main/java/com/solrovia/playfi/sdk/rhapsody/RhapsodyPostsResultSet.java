package com.solrovia.playfi.sdk.rhapsody;

import java.io.Serializable;

/**
 * One page of a list: the items and the offset of the first.
 */
public class RhapsodyPostsResultSet implements Serializable {
    private int offset;
    private RhapsodyPosts[] postses = new RhapsodyPosts[0];

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public RhapsodyPosts[] getPostses() {
        return postses;
    }

    public void setPostses(RhapsodyPosts[] postses) {
        this.postses = postses;
    }
}

package com.solrovia.playfi.sdk.amazon;

import java.io.Serializable;

/**
 * Summary of a browse node: its title, its description ("path#title" relative to the browse path)
 * and, when the node can be played as a whole, its playable.
 */
public class NavigationNodeSummary implements Serializable {
    private String mTitle;
    private String mDescription;
    private String mBrowsePath;
    private Playable mPlayable;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getBrowsePath() {
        return mBrowsePath;
    }

    public void setBrowsePath(String browsePath) {
        this.mBrowsePath = browsePath;
    }

    public Playable getPlayable() {
        return mPlayable;
    }

    public void setPlayable(Playable playable) {
        this.mPlayable = playable;
    }
}

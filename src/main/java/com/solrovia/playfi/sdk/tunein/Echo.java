/*
 * Stores echo state for a now-playing record: a permission flag, a count, source and target item
 * ids, a scope, a URL and a feed tag. Each field is a bare value set and read through paired
 * accessors, with no validation or link between fields.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

/**
 * Echo is a data member of Now Playing Data Set
 */
public class Echo implements Serializable {

    /**
     * Changing this stops copies serialized under the old value from deserializing.
     */
    private static final long serialVersionUID = 2453892228757669171L;

    /**
     * False until setCanEcho(true) is called; nothing here checks it against mEchoCount.
     */
    private boolean mbCanEcho;

    /**
     * Zero when unset; any int, including a negative one, is stored as given.
     */
    private int mEchoCount;

    private String mTargetItemId;

    private String mSourceItemId;

    private String mScope;

    private String mUrl;

    private String mFeedTag;

    public boolean isCanEcho() {
        return mbCanEcho;
    }

    public void setCanEcho(boolean canEcho) {
        mbCanEcho = canEcho;
    }

    public int getEchoCount() {
        return mEchoCount;
    }

    public void setEchoCount(int echoCount) {
        mEchoCount = echoCount;
    }

    public String getTargetItemId() {
        return mTargetItemId;
    }

    public void setTargetItemId(String targetItemId) {
        mTargetItemId = targetItemId;
    }

    public String getSourceItemId() {
        return mSourceItemId;
    }

    public void setSourceItemId(String sourceItemId) {
        mSourceItemId = sourceItemId;
    }

    public String getScope() {
        return mScope;
    }

    public void setScope(String scope) {
        mScope = scope;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getFeedTag() {
        return mFeedTag;
    }

    public void setFeedTag(String feedTag) {
        mFeedTag = feedTag;
    }

    @Override
    public String toString() {
        // The flag and the count print bare, and the five strings print in single quotes.
        return "Echo{" +
                "mbCanEcho=" + mbCanEcho +
                ", mEchoCount=" + mEchoCount +
                ", mTargetItemId='" + mTargetItemId + '\'' +
                ", mSourceItemId='" + mSourceItemId + '\'' +
                ", mScope='" + mScope + '\'' +
                ", mUrl='" + mUrl + '\'' +
                ", mFeedTag='" + mFeedTag + '\'' +
                '}';
    }
}

/*
 * A serializable grouping of three Contents sections with a title and url, used as the pivots part
 * of ProfileDataSet; each setter stores the reference it is given.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

public class Pivots implements Serializable {
    private static final long serialVersionUID = 7610021220443294435L;

    /**
     * The three Contents fields share one type; only the accessor used tells them apart.
     */
    private Contents mContents;
    private Contents mFollows;
    private Contents mMore;
    private String mTitle;
    private String mUrl;

    public Contents getContents() {
        return mContents;
    }

    public void setContents(Contents contents) {
        mContents = contents;
    }

    public Contents getFollows() {
        return mFollows;
    }

    public void setFollows(Contents follows) {
        mFollows = follows;
    }

    public Contents getMore() {
        return mMore;
    }

    public void setMore(Contents more) {
        mMore = more;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Each Contents field is rendered through its own toString, so the output nests those
     * sections; an unset field prints as null.
     */
    @Override
    public String toString() {
        return "Pivots{" +
                "mContents=" + mContents +
                ", mFollows=" + mFollows +
                ", mMore=" + mMore +
                ", mTitle='" + mTitle + '\'' +
                ", mUrl='" + mUrl + '\'' +
                '}';
    }
}

/*
 * Holds one show of a channel's metadata and is filled and read only within this package. The
 * channel has a setter but no getter here.
 */
package com.solrovia.playfi.sdk.siriusxm;

/**
 * One show of a channel's metadata, with its episodes (the segment group).
 */
public class ShowMetadata {

    private Channel channel;
    private String longTitle;
    private String shortId;
    private SeriesInfo series;

    void setChannel(Channel channel) {
        this.channel = channel;
    }

    String getLongTitle() {
        return longTitle;
    }

    void setLongTitle(String longTitle) {
        this.longTitle = longTitle;
    }

    String getShortId() {
        return shortId;
    }

    void setShortId(String shortId) {
        this.shortId = shortId;
    }

    void setSeries(SeriesInfo series) {
        this.series = series;
    }

    /**
     * Returns the series stored by setSeries; "segment group" is the name it is read under.
     */
    SeriesInfo getSegmentGroup() {
        return series;
    }
}

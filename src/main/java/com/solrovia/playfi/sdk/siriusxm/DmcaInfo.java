/*
 * Holds an episode's skip rules as the parser sets them: back and forward skip durations and
 * limits, the content type, the navigation class and play-on-select.
 */
package com.solrovia.playfi.sdk.siriusxm;

/**
 * The skip rules of an episode.
 */
class DmcaInfo {

    /**
     * Boxed Integer, so an absent value stays null rather than 0.
     */
    private Integer backSkipDuration;
    private String channelContentType;
    private Integer forwardSkipDuration;
    private String irNavClass;
    private Integer maxBackSkips;
    /**
     * A primitive int, unlike the other counts, so it reads 0 when the answer never set it rather
     * than null.
     */
    private int maxForwardSkips;
    private String playOnSelect;

    void setBackSkipDuration(Integer backSkipDuration) {
        this.backSkipDuration = backSkipDuration;
    }

    void setChannelContentType(String channelContentType) {
        this.channelContentType = channelContentType;
    }

    void setForwardSkipDuration(Integer forwardSkipDuration) {
        this.forwardSkipDuration = forwardSkipDuration;
    }

    void setIrNavClass(String irNavClass) {
        this.irNavClass = irNavClass;
    }

    void setMaxBackSkips(Integer maxBackSkips) {
        this.maxBackSkips = maxBackSkips;
    }

    void setMaxForwardSkips(int maxForwardSkips) {
        this.maxForwardSkips = maxForwardSkips;
    }

    void setPlayOnSelect(String playOnSelect) {
        this.playOnSelect = playOnSelect;
    }
}

package com.solrovia.playfi.sdk.siriusxm;

/**
 * The channels of a guide, handed to the screens.
 */
public class ActivityTracker extends ChannelMetadata {

    private Object[] content;

    public Object[] getContent() {
        return content;
    }

    public void setContent(Object[] content) {
        this.content = content;
    }
}

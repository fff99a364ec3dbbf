package com.solrovia.playfi.sdk.siriusxm;

/**
 * The channels of a guide, handed to the screens.
 */
public class ActivityTracker extends ChannelMetadata {

    private Object[] content;

    public Object[] getContent() {
        return content;
    }

    /** The screens read the guide's channels as the result set's channels. */
    public void setContent(Object[] content) {
        this.content = content;
        setChannels(java.util.Arrays.copyOf(content, content.length, Channel[].class));
    }
}

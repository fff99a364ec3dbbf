package com.solrovia.playfi.sdk.siriusxm;

import java.util.List;

/**
 * A channel as the lineup lists it: its key (kept as the id) and name (kept as the title), its
 * content id, logos and whether it can be streamed.
 */
public class ChannelEntry extends SiriusXmChannel {

    private String contentId;
    private List<ChannelLogo> logos;
    private Boolean available;

    public String getChannelKey() {
        return getId();
    }

    public void setChannelKey(String channelKey) {
        setId(channelKey);
    }

    public String getChannelId() {
        return getId();
    }

    public String getName() {
        return getTitle();
    }

    public void setName(String name) {
        setTitle(name);
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    /** The content id, which the show services take as the channel's guid. */
    public String getChannelGuid() {
        return contentId;
    }

    public List<ChannelLogo> getLogos() {
        return logos;
    }

    public void setLogos(List<ChannelLogo> logos) {
        this.logos = logos;
    }

    public void setAvailable(Boolean available) {
        this.available = available;
    }

    /** Only channels available for streaming offer on-demand shows. */
    public boolean isOnDemandEnabled() {
        return available != null && available;
    }
}

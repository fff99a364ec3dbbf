package com.solrovia.playfi.sdk.siriusxm;

/**
 * A live channel with what is on it now, and the preset group it was listed under.
 */
public class Channel extends ChannelEntry {

    private CurrentEvent currentEvent;
    private Channel2 channelGroup;
    private String onDemandShowId;
    private SiriusXmSeekInfo seekInfo;
    private Boolean mature;

    public CurrentEvent getCurrentEvent() {
        return currentEvent;
    }

    public void setCurrentEvent(CurrentEvent currentEvent) {
        this.currentEvent = currentEvent;
    }

    public void setChannelGroup(Channel2 channelGroup) {
        this.channelGroup = channelGroup;
    }

    /** A channel carrying an on-demand show names that show's id. */
    public boolean isOnDemandChannel() {
        return onDemandShowId != null;
    }

    public String getOnDemandShowId() {
        return onDemandShowId;
    }

    /** Marks the channel as carrying the given on-demand episode. */
    public void setEpisodeGuid(String episodeId) {
        this.onDemandShowId = episodeId;
    }

    public void setMature(Boolean mature) {
        this.mature = mature;
    }

    /** The preset group or genre the channel was listed under. */
    public Channel2 getCategory() {
        return channelGroup;
    }

    /** The channel's row: its name over the artist and song playing now (unless set). */
    public SiriusXmSeekInfo getSeekInfo() {
        if (seekInfo == null) {
            String playing = (currentEvent == null) ? "" : currentEvent.getArtist().getName() + " - " + currentEvent.getSong().getName();
            return new SiriusXmSeekInfo(getName(), playing);
        }
        return seekInfo;
    }

    public void setSeekInfo(SiriusXmSeekInfo seekInfo) {
        this.seekInfo = seekInfo;
    }

    /** The artwork of the row, else the logo shown for what plays now. */
    public String getLogoUrl() {
        if (seekInfo != null && seekInfo.getArtworkUrl() != null) {
            return seekInfo.getArtworkUrl();
        }
        return (currentEvent == null) ? getImageUrl() : currentEvent.getImageUrl();
    }

    /** The row caption: the show on the channel now. */
    public String getCaption() {
        return (currentEvent == null || currentEvent.getEpisode() == null) ? "" : currentEvent.getEpisode().getShow().getTitle();
    }

    /** The channel's description: its show's description. */
    public String getDescription() {
        return (currentEvent == null || currentEvent.getEpisode() == null) ? "" : currentEvent.getEpisode().getShow().getDescription();
    }
}

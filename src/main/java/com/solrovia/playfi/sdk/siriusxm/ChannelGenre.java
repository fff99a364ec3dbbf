package com.solrovia.playfi.sdk.siriusxm;

import java.util.ArrayList;
import java.util.List;

/**
 * A genre of the channel lineup with its channels.
 */
public class ChannelGenre extends Channel2 {

    public void setChannels(List<Channel> channels) {
        this.entries = new ArrayList<ChannelEntry>(channels);
    }
}

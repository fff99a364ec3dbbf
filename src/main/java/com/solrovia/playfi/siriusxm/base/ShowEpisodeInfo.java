package com.solrovia.playfi.siriusxm.base;

import com.solrovia.playfi.sdk.siriusxm.Show;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmEpisode;

import java.io.Serializable;

/**
 * An episode with the show it belongs to (either may be null), as list rows, dialogs and the
 * play task pass them on.
 */
public class ShowEpisodeInfo implements Serializable {

    private final SiriusXmEpisode episode;
    private final Show show;

    public ShowEpisodeInfo(SiriusXmEpisode episode, Show show) {
        this.episode = episode;
        this.show = show;
    }

    public SiriusXmEpisode getEpisode() {
        return episode;
    }

    public Show getShow() {
        return show;
    }
}

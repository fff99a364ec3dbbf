package com.solrovia.playfi.sdk.siriusxm;

import java.io.Serializable;

/**
 * The program running on a channel.
 */
public class ProgramInfo implements Serializable {

    private ShowInfo show;

    public ShowInfo getShow() {
        return show;
    }

    void setShow(ShowInfo show) {
        this.show = show;
    }
}

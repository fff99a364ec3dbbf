package com.solrovia.playfi.sdk.juke;

/**
 * How a track can be played: its HTTP and RTMP stream options, each linking to its stream
 * ("play:playback").
 */
public class PlaybackDataSet extends JukeResource {

    private Option[] mHttpOption;

    private Option[] mRtmpOption;

    public Option[] getHttpOption() {
        return mHttpOption;
    }

    public void setHttpOption(Option[] mHttpOption) {
        this.mHttpOption = mHttpOption;
    }

    public Option[] getRtmpOption() {
        return mRtmpOption;
    }

    /** One stream option. */
    public static class Option extends JukeResource {
    }
}

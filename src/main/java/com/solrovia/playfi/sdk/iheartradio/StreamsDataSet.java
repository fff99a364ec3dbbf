/*
 * Bundles an array of Streams with an array of image URLs, each paired with a count stored apart
 * from the array's length, and prints all four values for logging.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;
import java.util.Arrays;

@SuppressWarnings("unused")
public class StreamsDataSet implements Serializable {

    private Streams[] mStreamsInfo;
    private ImgUrl[] mImgUrl;
    /**
     * Changed only by setStreamsInfoCount, so replacing the array leaves this count as it was, and
     * the two can disagree; the same holds for mImgUrlCount.
     */
    private int mStreamsInfoCount;
    private int mImgUrlCount;

    public Streams[] getStreamsInfo() {
        return mStreamsInfo;
    }

    public void setStreamsInfo(Streams[] mStreamsInfo) {
        this.mStreamsInfo = mStreamsInfo;
    }

    public ImgUrl[] getImgUrl() {
        return mImgUrl;
    }

    public void setImgUrl(ImgUrl[] mImgUrl) {
        this.mImgUrl = mImgUrl;
    }

    public int getStreamsInfoCount() {
        return mStreamsInfoCount;
    }

    public void setStreamsInfoCount(int mStreamsInfoCount) {
        this.mStreamsInfoCount = mStreamsInfoCount;
    }

    public int getImgUrlCount() {
        return mImgUrlCount;
    }

    public void setImgUrlCount(int mImgUrlCount) {
        this.mImgUrlCount = mImgUrlCount;
    }

    @Override
    public String toString() {
        return "StreamsDataSet{" +
                "mStreamsInfo=" + Arrays.toString(mStreamsInfo) +
                ", mImgUrl=" + Arrays.toString(mImgUrl) +
                ", mStreamsInfoCount=" + mStreamsInfoCount +
                ", mImgUrlCount=" + mImgUrlCount +
                '}';
    }
}

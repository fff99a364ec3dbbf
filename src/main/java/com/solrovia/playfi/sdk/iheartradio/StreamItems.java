package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * This class represents the StreamItems object from the iHeartRadio Mediarnd API.
 * It details the Streamable Items.
 *
 */
public class StreamItems implements Serializable {

    /** Mediarnd Stream Items content type*/
    private String mContentType;

    /** Mediarnd Stream Items Item Content*/
    private ItemContent mItemContent;

    /** Mediarnd Stream Items Streaming Url*/
    private String mStreamUrl;

    /** Mediarnd Stream Items Report Payload*/
    private String mReportPayload;

    /**
     * Instantiates a new {@link StreamItems} object.
     */
    public StreamItems() {
        //do nothing
    }

    /**
     * @return {@link String} Mediarnd Stream Items content type
     */
    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String contentType) {
        this.mContentType = contentType;
    }

    /**
     * @return {@link ItemContent} Mediarnd Stream Items Item Content
     */
    public ItemContent getItemContent() {
        return mItemContent;
    }

    public void setItemContent(ItemContent itemContent) {
        this.mItemContent = itemContent;
    }

    /**
     * @return {@link String} Mediarnd Stream Items Streaming Url
     */
    public String getStreamUrl() {
        return mStreamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.mStreamUrl = streamUrl;
    }

    /**
     * @return {@link String} Mediarnd Stream Items Report Payload
     */
    public String getReportPayload() {
        return mReportPayload;
    }

    public void setReportPayload(String reportPayload) {
        this.mReportPayload = reportPayload;
    }

    public long getItemContentId()  {
        // With no item content there is no id, so 0 is returned.
        if (mItemContent != null) {
            // A content id of 0 also falls through to the final return 0, so callers get 0 in both
            // cases.
            if (mItemContent.getId() != 0)
                return mItemContent.getId();
        }

        return 0;
    }

    @Override
    public String toString() {
        // mItemContent prints through its own toString, or as "null" when unset.
        return "StreamItems{" +
                "mContentType='" + mContentType + '\'' +
                ", mItemContent=" + mItemContent +
                ", mStreamUrl='" + mStreamUrl + '\'' +
                ", mReportPayload='" + mReportPayload + '\'' +
                '}';
    }
}

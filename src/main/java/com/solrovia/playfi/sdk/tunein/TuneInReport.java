/*
 * Holds the seven values of one stream-reporting entry, one field for each column of the
 * stream_reporting table, with a getter and a setter for each field. No setter checks its input,
 * so a string that is never set stays null.
 */
package com.solrovia.playfi.sdk.tunein;

/**
 * Data Object for TuneIn Report Table Item
 */
class TuneInReport {

    private String guideId;
    private String streamId;
    private String itemToken;
    /**
     * Kept as a long, while the stream_reporting table declares listen_id as text, so the two
     * types differ. It is 0 until set.
     */
    private long listenId;
    private String userName;
    /**
     * Stands for the integer error column of the table and is false until set.
     */
    private boolean error;
    private String message;

    public String getGuideId() {
        return guideId;
    }

    public void setGuideId(String guideId) {
        this.guideId = guideId;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public String getItemToken() {
        return itemToken;
    }

    public void setItemToken(String itemToken) {
        this.itemToken = itemToken;
    }

    public long getListenId() {
        return listenId;
    }

    public void setListenId(long listenId) {
        this.listenId = listenId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // The labels carry an m prefix (mbError for error) that the field names lack, and unset
        // strings print as null.
        return "TuneInReport{" +
                "mGuideId='" + guideId + '\'' +
                ", mStreamId='" + streamId + '\'' +
                ", mItemToken='" + itemToken + '\'' +
                ", mListenId=" + listenId +
                ", mUserName='" + userName + '\'' +
                ", mbError=" + error +
                ", mMessage='" + message + '\'' +
                '}';
    }
}

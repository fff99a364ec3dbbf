/*
 * Holds one start or end streaming report as a mutable record that StreamingReporter turns into a
 * database row of text columns and back. Every value is stored as text: each boolean round-trips
 * through String.valueOf and Boolean.parseBoolean, and each int through Integer.parseInt. rowId
 * ties the object to its row, so the reporter can delete it once it has been sent.
 */
package com.solrovia.playfi.sdk.qobuz;

/**
 * One streaming report (start or end of a track's streaming) as it is sent and, until sent, stored.
 */
class StreamingReport {

    /** Row of the stored report, set by the {@link StreamingReporter}. */
    long rowId;
    private String userId;
    private String serverTime;
    private String duration;
    private boolean streaming;
    /**
     * A plain int, written to the store as its decimal text and read back with Integer.parseInt.
     */
    private int intent;
    private boolean isSample;
    private String deviceId;
    private String trackId;
    private boolean purchased;
    private boolean offline;
    private String credentialId;
    /**
     * Kept as text, unlike the int id of StreamingQuality, so it is stored exactly as given.
     */
    private String formatId;
    /**
     * A plain int like intent; the values of QobuzConstants.ReportEventType fit here (0 for start,
     * 1 for end).
     */
    private int eventType;

    String getUserId() {
        return userId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    String getServerTime() {
        return serverTime;
    }

    void setServerTime(String serverTime) {
        this.serverTime = serverTime;
    }

    String getDuration() {
        return duration;
    }

    void setDuration(String duration) {
        this.duration = duration;
    }

    boolean getStreaming() {
        return streaming;
    }

    void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    int getIntent() {
        return intent;
    }

    void setIntent(int intent) {
        this.intent = intent;
    }

    boolean getIsSample() {
        return isSample;
    }

    void setIsSample(boolean isSample) {
        this.isSample = isSample;
    }

    String getDeviceId() {
        return deviceId;
    }

    void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    String getTrackId() {
        return trackId;
    }

    void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    boolean getPurchased() {
        return purchased;
    }

    void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    boolean getOffline() {
        return offline;
    }

    void setOffline(boolean offline) {
        this.offline = offline;
    }

    String getCredentialId() {
        return credentialId;
    }

    void setCredentialId(String credentialId) {
        this.credentialId = credentialId;
    }

    String getFormatId() {
        return formatId;
    }

    void setFormatId(String formatId) {
        this.formatId = formatId;
    }

    int getEventType() {
        return eventType;
    }

    void setEventType(int eventType) {
        this.eventType = eventType;
    }
}

/*
 * Holds one playback event report in plain mutable fields until the server has taken it. The
 * getters and setters are package-private, so only code in this package fills and reads a report.
 * Elapsed time, timestamp and delay are kept as strings.
 */
package com.solrovia.playfi.sdk.amazon;

/**
 * One playback event report as kept until the server has taken it.
 */
class ChannelMetadata {
    /**
     * Starts at -1 until setId gives the report an id, so -1 marks a report that has none yet.
     */
    private long id = -1;
    private AmazonPlaylistRef eventType;
    private AmazonTrackRef reason;
    private String elapsedTime;
    private String timestamp;
    private String path;
    private String collector;
    private String delay;

    long getId() {
        return id;
    }

    void setId(long id) {
        this.id = id;
    }

    AmazonPlaylistRef getEventType() {
        return eventType;
    }

    void setEventType(AmazonPlaylistRef eventType) {
        this.eventType = eventType;
    }

    AmazonTrackRef getReason() {
        return reason;
    }

    void setReason(AmazonTrackRef reason) {
        this.reason = reason;
    }

    String getElapsedTime() {
        return elapsedTime;
    }

    void setElapsedTime(String elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    String getTimestamp() {
        return timestamp;
    }

    void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    String getPath() {
        return path;
    }

    void setPath(String path) {
        this.path = path;
    }

    String getCollector() {
        return collector;
    }

    void setCollector(String collector) {
        this.collector = collector;
    }

    String getDelay() {
        return delay;
    }

    void setDelay(String delay) {
        this.delay = delay;
    }

    @Override
    public String toString() {
        // Lists every field except id and quotes the string fields; a field that was never set
        // prints as null.
        return "ChannelMetadata{eventType=" + eventType + ", reason=" + reason + ", elapsedTime='" + elapsedTime + "', timestamp='" + timestamp
                + "', path='" + path + "', collector='" + collector + "', delay='" + delay + "'}";
    }
}

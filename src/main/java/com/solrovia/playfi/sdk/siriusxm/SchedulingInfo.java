package com.solrovia.playfi.sdk.siriusxm;

import java.util.Date;

/**
 * When a cut, segment or episode starts, its offset and how many seconds it lasts.
 */
class SchedulingInfo {

    private Integer duration;
    private Date startTime;
    private long startTimeOffset;

    void setDuration(Integer duration) {
        this.duration = duration;
    }

    Integer getDurationSeconds() {
        return duration;
    }

    Date getStartTime() {
        return startTime;
    }

    void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    void setStartTimeOffset(long startTimeOffset) {
        this.startTimeOffset = startTimeOffset;
    }

    long getOffsetMillis() {
        return startTimeOffset;
    }
}

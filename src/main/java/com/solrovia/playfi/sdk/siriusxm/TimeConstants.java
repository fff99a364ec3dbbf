package com.solrovia.playfi.sdk.siriusxm;

/**
 * Time stamp formats of the SiriusXM services.
 */
class TimeConstants {

    /** PDT: "MM-dd-HH:mm:ss" for the events service; HPDT: "yyyyMMddHH" for the channel schedule. */
    enum TimestampType {
        PDT,
        HPDT
    }
}

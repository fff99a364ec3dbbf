package com.solrovia.playfi.sdk.siriusxm;

/**
 * Channel metadata as the metadata services answer it.
 */
class HistoricalMetadata extends ChannelMetadata {

    void setHistory(HistoryInfo history) {
        this.history = history;
    }
}

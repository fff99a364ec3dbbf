package com.solrovia.playfi.sdk.deezer;

import java.io.Serializable;

/**
 * One page of a Deezer list: where it starts, how long it is, the list's total and the checksum
 * the web API gives the list (sent back to learn whether it changed).
 */
public abstract class PagedDataSet implements Serializable {
    private int offset;
    private int limit;
    private int total;
    private String checksum;
    private String requestInfo;
    private String responseInfo;

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    /** What was asked for, as the screen that asked describes it. */
    public String getRequestInfo() {
        return requestInfo;
    }

    public void setRequestInfo(String requestInfo) {
        this.requestInfo = requestInfo;
    }

    /** What the answer said beyond the list, as the screen describes it. */
    public String getResponseInfo() {
        return responseInfo;
    }

    public void setResponseInfo(String responseInfo) {
        this.responseInfo = responseInfo;
    }
}

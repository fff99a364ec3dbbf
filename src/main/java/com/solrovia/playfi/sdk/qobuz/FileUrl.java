package com.solrovia.playfi.sdk.qobuz;

/**
 * The streaming address of a track in one format, with the format's bit depth and sampling rate
 * and the restrictions the servers put on it.
 */
public class FileUrl {

    private final String url;
    private final int bitDepth;
    private final double samplingRate;
    private final int formatId;
    private final RestrictionsCode[] restrictionsCode;

    public FileUrl(String url, int bitDepth, double samplingRate, int formatId, RestrictionsCode[] restrictionsCode) {
        this.url = url;
        this.bitDepth = bitDepth;
        this.samplingRate = samplingRate;
        this.formatId = formatId;
        this.restrictionsCode = restrictionsCode;
    }

    public String getUrl() {
        return url;
    }

    public int getBitDepth() {
        return bitDepth;
    }

    public double getSamplingRate() {
        return samplingRate;
    }

    public int getFormatId() {
        return formatId;
    }

    public RestrictionsCode[] getRestrictionsCode() {
        return restrictionsCode;
    }
}

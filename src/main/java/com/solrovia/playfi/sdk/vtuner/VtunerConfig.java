package com.solrovia.playfi.sdk.vtuner;

/**
 * The vTuner session: the directory's base URL, the addresses built on it, and the client details
 * every request carries in its query.
 */
class VtunerConfig {

    private String baseUrl;
    private String appVersion;
    private String hardwareVersion;
    private VtunerManager.Language language;
    private String timeZoneOffset;
    private String userId;

    void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * The top level of the directory.
     */
    String getRootUrl() {
        return baseUrl + "BrowseXML.asp";
    }

    void setClientInfo(String clientId, String appVersion, String hardwareVersion, VtunerManager.Language language) {
        this.appVersion = appVersion;
        this.hardwareVersion = hardwareVersion;
        this.language = language;
    }

    void setTimeZoneOffset(String timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    String getGmtOffset() {
        return timeZoneOffset;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Appended to every request; starts with '&' (the caller turns it into '?' after ".asp").
     */
    String getQueryString() {
        return "&mac=" + userId + "&dlang=" + language + "&fver=" + appVersion + "&hw=" + hardwareVersion;
    }

    String getStationUrl() {
        return baseUrl + "GetStation.asp?id=";
    }

    String getStationFallbackUrl() {
        return getStationUrl();
    }

    String getProfileUrl() {
        return baseUrl + "GetProfile.asp?id=";
    }

    String getProfileFallbackUrl() {
        return getProfileUrl();
    }

    String getPodcastUrl() {
        return baseUrl + "GetShow.asp?id=";
    }

    String getPodcastFallbackUrl() {
        return getPodcastUrl();
    }
}

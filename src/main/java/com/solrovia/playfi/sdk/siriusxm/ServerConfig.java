/*
 * A single process-wide instance, reached through getInstance, holds the service base URLs, the
 * consumer names, the idle time and the session. Setters take values as parsed, and getters expose
 * them under the names the request code uses, so several getters differ from their fields:
 * getStreamingServiceUrl returns the token URL and getMetadataServiceUrl the EPG URL. Every field
 * stays null, and maxIdleTime 0, until its setter runs.
 */
package com.solrovia.playfi.sdk.siriusxm;

/**
 * The service configuration: the base URL of each SiriusXM service and the consumer names the
 * requests carry, as the configuration service lists them.
 */
class ServerConfig {

    /**
     * Built eagerly when the class loads, so getInstance never returns null.
     */
    private static final ServerConfig INSTANCE = new ServerConfig();

    private String authenticationConsumer;
    private String channelLineupConsumer;
    private long maxIdleTime;
    private String onDemandConsumer;
    private String epgConsumerType;
    private String configurationBaseUrl;
    private String authenticationBaseUrl;
    private String channelLineUpBaseUrl;
    private String forgotPasswordUrl;
    private String historicalMetadataBaseUrl;
    private String messagingBaseUrl;
    private String metadataBaseUrl;
    private String mountainServerUrl;
    private String tokenBaseUrl;
    private String epgBaseUrl;
    private String registrationUrl;
    private String onDemandBaseUrl;
    private String presetsBaseUrl;
    private String streamingRoyaltyReportingBaseUrl;
    private String campaignCode;
    private String manageAccount;
    private SiriusXmSession sessionInfo;

    static ServerConfig getInstance() {
        return INSTANCE;
    }

    void setAuthenticationConsumer(String value) {
        authenticationConsumer = value;
    }

    /**
     * Returns the authentication consumer.
     */
    String getConsumerType() {
        return authenticationConsumer;
    }

    void setChannelLineupConsumer(String value) {
        channelLineupConsumer = value;
    }

    /**
     * Returns the channel lineup consumer, not the authentication one.
     */
    String getClientName() {
        return channelLineupConsumer;
    }

    /** The idle time in milliseconds after which playback asks whether anyone still listens. */
    void setMaxIdleTime(Long value) {
        // Unboxes the Long, so a null value throws NullPointerException and leaves the previous
        // value in place.
        maxIdleTime = value;
    }

    /**
     * Returns the idle time unchanged, in milliseconds, or 0 if it was never set.
     */
    long getExpiryTime() {
        return maxIdleTime;
    }

    void setOnDemandConsumer(String value) {
        onDemandConsumer = value;
    }

    /**
     * Returns the on-demand consumer.
     */
    String getClientId() {
        return onDemandConsumer;
    }

    void setEpgConsumerType(String value) {
        epgConsumerType = value;
    }

    void setConfigurationBaseUrl(String value) {
        configurationBaseUrl = value;
    }

    void setAuthenticationBaseUrl(String value) {
        authenticationBaseUrl = value;
    }

    String getAuthServiceUrl() {
        return authenticationBaseUrl;
    }

    void setChannelLineUpBaseUrl(String value) {
        channelLineUpBaseUrl = value;
    }

    String getLineupServiceUrl() {
        return channelLineUpBaseUrl;
    }

    void setForgotPasswordUrl(String value) {
        forgotPasswordUrl = value;
    }

    void setHistoricalMetadataBaseUrl(String value) {
        historicalMetadataBaseUrl = value;
    }

    /**
     * Returns the historical metadata base URL.
     */
    String getChannelsServiceUrl() {
        return historicalMetadataBaseUrl;
    }

    void setMessagingBaseUrl(String value) {
        messagingBaseUrl = value;
    }

    void setMetadataBaseUrl(String value) {
        metadataBaseUrl = value;
    }

    /**
     * Returns the metadata base URL, which is distinct from getMetadataServiceUrl.
     */
    String getEventsServiceUrl() {
        return metadataBaseUrl;
    }

    void setMountainServerUrl(String value) {
        mountainServerUrl = value;
    }

    void setTokenBaseUrl(String value) {
        tokenBaseUrl = value;
    }

    /**
     * Returns the token service base URL.
     */
    String getStreamingServiceUrl() {
        return tokenBaseUrl;
    }

    void setEpgBaseUrl(String value) {
        epgBaseUrl = value;
    }

    /**
     * Returns the EPG base URL, not metadataBaseUrl; matching this getter to a field by name would
     * pick the wrong service.
     */
    String getMetadataServiceUrl() {
        return epgBaseUrl;
    }

    void setRegistrationUrl(String value) {
        registrationUrl = value;
    }

    void setOnDemandBaseUrl(String value) {
        onDemandBaseUrl = value;
    }

    String getOnDemandBaseUrl() {
        return onDemandBaseUrl;
    }

    /**
     * Returns the same on-demand base URL as getOnDemandBaseUrl.
     */
    String getOnDemandServiceUrl() {
        return onDemandBaseUrl;
    }

    void setPresetsBaseUrl(String value) {
        presetsBaseUrl = value;
    }

    String getPresetServiceUrl() {
        return presetsBaseUrl;
    }

    void setStreamingRoyaltyReportingBaseUrl(String value) {
        streamingRoyaltyReportingBaseUrl = value;
    }

    /**
     * Returns the streaming royalty reporting base URL, the tracking service that takes play
     * reports.
     */
    String getTrackingServiceUrl() {
        return streamingRoyaltyReportingBaseUrl;
    }

    void setCampaignCode(String value) {
        campaignCode = value;
    }

    String getCampaignCode() {
        return campaignCode;
    }

    void setManageAccount(String value) {
        manageAccount = value;
    }

    /**
     * Stores the session reference in the shared instance; this class has no getter for it.
     */
    void setSessionInfo(SiriusXmSession session) {
        sessionInfo = session;
    }
}

package com.solrovia.playfi.sdk.siriusxm;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * The signed-in session as the login answered it: session id, lineup, presets, account type and
 * the registration data and keys of a device that still has to be registered.
 */
class SiriusXmSession {

    private static final SiriusXmSession INSTANCE = new SiriusXmSession();

    private String presets;
    private String consumerSuffix;
    private String accountType;
    private String channelLineupId;
    private String sessionId;
    private boolean registered;
    private String registrationData;
    private String registrationUserName;
    private String streamKey;
    private String productId;

    static SiriusXmSession getInstance() {
        return INSTANCE;
    }

    /** The preset channel keys, comma separated. */
    String getPresets() {
        return presets;
    }

    String getPresetChannels() {
        return presets;
    }

    void setPresets(String presets) {
        this.presets = presets;
    }

    void setConsumerSuffix(String consumerSuffix) {
        this.consumerSuffix = consumerSuffix;
    }

    /** The account type, reported as the subscription type of each play report. */
    String getSubscriptionType() {
        return accountType;
    }

    void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    String getLineupId() {
        return channelLineupId;
    }

    void setChannelLineupId(String channelLineupId) {
        this.channelLineupId = channelLineupId;
    }

    String getSessionId() {
        return sessionId;
    }

    String getToken() {
        return sessionId;
    }

    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    void setRegistered(boolean registered) {
        this.registered = registered;
    }

    /** A device the server has not registered yet needs the registration round of the login. */
    boolean isRegistrationRequired() {
        return !registered;
    }

    String getRegistrationKey() {
        return registrationData;
    }

    void setRegistrationData(String registrationData) {
        this.registrationData = registrationData;
    }

    String getRegistrationUserName() {
        return registrationUserName;
    }

    void setRegistrationUserName(String registrationUserName) {
        this.registrationUserName = registrationUserName;
    }

    String getStreamKey() {
        return streamKey;
    }

    void setStreamKey(String streamKey) {
        this.streamKey = streamKey;
    }

    String getProductId() {
        return productId;
    }

    boolean isConfigured(SpeakerEnums.ZoneLayout zone) {
        return sessionId != null;
    }
}

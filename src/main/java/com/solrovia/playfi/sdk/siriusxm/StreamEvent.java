/*
 * Holds one play report as plain strings plus a started flag. Values go in under descriptive
 * setter names and come back out under the tracking service's parameter names, so each getter
 * reads one field under another name. For example, setPlayerType("x") followed by getDeviceType()
 * gives "x". The class is Serializable.
 */
package com.solrovia.playfi.sdk.siriusxm;

import java.io.Serializable;

/**
 * One play report (start or stop of a cut). The tracking service names the values in its own
 * terms, so each is read back under the name of its tracking parameter.
 */
class StreamEvent implements Serializable {

    /**
     * No field is checked or converted, so values must already be in the form the report needs
     * when a setter is called.
     */
    private String userName;
    private String startTime;
    private String subscriptionType;
    private String serviceType;
    private String durationListened;
    private String playerType;
    private String playerId;
    private String playCount;
    private String cutStartTime;
    private String cutSequence;
    private String cutId;
    private String playbackType;
    private String action;
    private String deliveryMethod;
    private String deviceCategory;
    private String appVersion;
    private String eventType;
    private String contentLabel;
    private String cutType;
    private String contentId;
    private String episodeKey;
    private String marker;
    private String extraInfo;
    private String location;
    private String operatingSystem;
    private String manufacturer;
    private String brandName;
    private String partnerCode;
    private String channelName;
    private String programId;
    /**
     * Defaults to false and is independent of the string fields; only setStarted changes it.
     */
    private boolean started;

    void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The report's user id is the stored user name.
     */
    String getUserId() {
        return userName;
    }

    void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    /**
     * The entry date-time is the start time exactly as it was set, in whatever format the caller
     * used.
     */
    String getEntryDatetime() {
        return startTime;
    }

    void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    /**
     * The user type is the subscription type.
     */
    String getUserType() {
        return subscriptionType;
    }

    void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * Returns the service type stored by setServiceType.
     */
    String getSiriusXm() {
        return serviceType;
    }

    void setDurationListened(String durationListened) {
        this.durationListened = durationListened;
    }

    /**
     * The duration is the listened duration, kept as a string.
     */
    String getDuration() {
        return durationListened;
    }

    void setPlayerType(String playerType) {
        this.playerType = playerType;
    }

    String getDeviceType() {
        return playerType;
    }

    void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    String getDeviceId() {
        return playerId;
    }

    void setPlayCount(String playCount) {
        this.playCount = playCount;
    }

    /**
     * The royalty count is the play count.
     */
    String getRoyaltyCount() {
        return playCount;
    }

    void setCutStartTime(String cutStartTime) {
        this.cutStartTime = cutStartTime;
    }

    /**
     * The air date-time is the cut start time, not startTime.
     */
    String getAirDatetime() {
        return cutStartTime;
    }

    void setCutSequence(String cutSequence) {
        this.cutSequence = cutSequence;
    }

    /**
     * The segment id is the cut sequence.
     */
    String getSegmentId() {
        return cutSequence;
    }

    void setCutId(String cutId) {
        this.cutId = cutId;
    }

    /**
     * Returns cutId.
     */
    String getSiriusXmId() {
        return cutId;
    }

    void setPlaybackType(String playbackType) {
        this.playbackType = playbackType;
    }

    /**
     * getConsumptionType and getPlaybackType both return playbackType.
     */
    String getConsumptionType() {
        return playbackType;
    }

    String getPlaybackType() {
        return playbackType;
    }

    void setAction(String action) {
        this.action = action;
    }

    /**
     * The navigation event is the action.
     */
    String getNavigationEvent() {
        return action;
    }

    void setDeliveryMethod(String deliveryMethod) {
        this.deliveryMethod = deliveryMethod;
    }

    void setDeviceCategory(String deviceCategory) {
        this.deviceCategory = deviceCategory;
    }

    String getClientType() {
        return deviceCategory;
    }

    void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    String getVersion() {
        return appVersion;
    }

    void setEventType(String eventType) {
        this.eventType = eventType;
    }

    /**
     * The record type is the event type.
     */
    String getRecordType() {
        return eventType;
    }

    void setContentLabel(String contentLabel) {
        this.contentLabel = contentLabel;
    }

    /**
     * Returns contentLabel.
     */
    String getProphetId() {
        return contentLabel;
    }

    void setCutType(String cutType) {
        this.cutType = cutType;
    }

    /**
     * Returns cutType.
     */
    String getCpCode() {
        return cutType;
    }

    void setContentId(String contentId) {
        this.contentId = contentId;
    }

    String getContentId() {
        return contentId;
    }

    /**
     * getRecordId and getContentId both return contentId.
     */
    String getRecordId() {
        return contentId;
    }

    void setEpisodeKey(String episodeKey) {
        this.episodeKey = episodeKey;
    }

    /**
     * getEpisodeId and getEpisodeKey both return episodeKey.
     */
    String getEpisodeId() {
        return episodeKey;
    }

    String getEpisodeKey() {
        return episodeKey;
    }

    void setMarker(String marker) {
        this.marker = marker;
    }

    /**
     * The series id is the marker.
     */
    String getSeriesId() {
        return marker;
    }

    void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * The access-control id is the extra info.
     */
    String getAccessControlId() {
        return extraInfo;
    }

    void setLocation(String location) {
        this.location = location;
    }

    /**
     * Returns location.
     */
    String getStoredContentInd() {
        return location;
    }

    void setOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    /**
     * The device platform is the operating system.
     */
    String getDevicePlatform() {
        return operatingSystem;
    }

    void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    /**
     * The OEM is the manufacturer.
     */
    String getOem() {
        return manufacturer;
    }

    void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    /**
     * The device is the brand name.
     */
    String getDevice() {
        return brandName;
    }

    void setPartnerCode(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    String getPartnerCode() {
        return partnerCode;
    }

    void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    /**
     * The stream name is the channel name.
     */
    String getStreamName() {
        return channelName;
    }

    void setProgramId(String programId) {
        this.programId = programId;
    }

    /**
     * The show id is the program id.
     */
    String getShowId() {
        return programId;
    }

    boolean isStarted() {
        return started;
    }

    void setStarted(boolean started) {
        this.started = started;
    }
}

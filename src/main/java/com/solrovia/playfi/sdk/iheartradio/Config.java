/*
 * Carries default live location values in one Serializable bean: market, city and state ids and
 * names, and a zip. It also holds host, image and API address strings, a terminal id and five
 * nested objects. Every member is a plain getter or setter over one field, so no value is checked,
 * derived or kept in step with another. toString nests each child's own toString.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * The int ids default to 0 and the strings and nested objects to null until their setters run, so
 * a 0 id cannot be told apart from one never set.
 */
public class Config implements Serializable {
    /**
     * The id and the name of the default market are separate fields. setDefaultLiveMarketId does
     * not touch mDefaultLiveMarketName, so the pair matches only if callers set both.
     */
    private int mDefaultLiveMarketId;
    private int mDefaultLiveCityId;
    /**
     * Likewise, the state id, abbreviation and name are three unrelated fields, each changed only
     * by its own setter.
     */
    private int mDefaultLiveStateId;
    private int mTerminalId;
    /**
     * mApiUrl, mHostName and mImgUrl are kept exactly as set; nothing here joins them or checks
     * their form.
     */
    private String mApiUrl;
    private String mDefaultLiveCityName;
    private String mDefaultLiveMarketName;
    private String mDefaultLiveStateAbbr;
    private String mDefaultLiveStateName;
    /**
     * A String rather than a number, so leading zeros in a value such as 01234 survive.
     */
    private String mDefaultZip;
    private String mHostName;
    private String mImgUrl;
    /**
     * Each nested object is stored by reference, so changing one after setFeatureFlags or its
     * sibling setters changes what this Config holds.
     */
    private FeatureFlags mFeatureFlags;
    private RegistrationOptions mRegistrationOptions;
    private Sdks mSdks;
    private Urls mUrls;
    private Socials mSocials;

    public int getDefaultLiveMarketId() {
        return mDefaultLiveMarketId;
    }

    public void setDefaultLiveMarketId(int defaultLiveMarketId) {
        mDefaultLiveMarketId = defaultLiveMarketId;
    }

    public int getDefaultLiveCityId() {
        return mDefaultLiveCityId;
    }

    public void setDefaultLiveCityId(int defaultLiveCityId) {
        mDefaultLiveCityId = defaultLiveCityId;
    }

    public int getDefaultLiveStateId() {
        return mDefaultLiveStateId;
    }

    public void setDefaultLiveStateId(int defaultLiveStateId) {
        mDefaultLiveStateId = defaultLiveStateId;
    }

    public int getTerminalId() {
        return mTerminalId;
    }

    public void setTerminalId(int terminalId) {
        mTerminalId = terminalId;
    }

    public String getApiUrl() {
        return mApiUrl;
    }

    public void setApiUrl(String apiUrl) {
        mApiUrl = apiUrl;
    }

    public String getDefaultLiveCityName() {
        return mDefaultLiveCityName;
    }

    public void setDefaultLiveCityName(String defaultLiveCityName) {
        mDefaultLiveCityName = defaultLiveCityName;
    }

    public String getDefaultLiveMarketName() {
        return mDefaultLiveMarketName;
    }

    public void setDefaultLiveMarketName(String defaultLiveMarketName) {
        mDefaultLiveMarketName = defaultLiveMarketName;
    }

    public String getDefaultLiveStateAbbr() {
        return mDefaultLiveStateAbbr;
    }

    public void setDefaultLiveStateAbbr(String defaultLiveStateAbbr) {
        mDefaultLiveStateAbbr = defaultLiveStateAbbr;
    }

    public String getDefaultLiveStateName() {
        return mDefaultLiveStateName;
    }

    public void setDefaultLiveStateName(String defaultLiveStateName) {
        mDefaultLiveStateName = defaultLiveStateName;
    }

    public String getDefaultZip() {
        return mDefaultZip;
    }

    public void setDefaultZip(String defaultZip) {
        mDefaultZip = defaultZip;
    }

    public String getHostName() {
        return mHostName;
    }

    public void setHostName(String hostName) {
        mHostName = hostName;
    }

    public String getImgUrl() {
        return mImgUrl;
    }

    public void setImgUrl(String imgUrl) {
        mImgUrl = imgUrl;
    }

    public FeatureFlags getFeatureFlags() {
        return mFeatureFlags;
    }

    /**
     * No copy is made and null is accepted, in which case getFeatureFlags returns null.
     */
    public void setFeatureFlags(FeatureFlags featureFlags) {
        mFeatureFlags = featureFlags;
    }

    public RegistrationOptions getRegistrationOptions() {
        return mRegistrationOptions;
    }

    public void setRegistrationOptions(RegistrationOptions registrationOptions) {
        mRegistrationOptions = registrationOptions;
    }

    public Sdks getSdks() {
        return mSdks;
    }

    public void setSdks(Sdks sdks) {
        mSdks = sdks;
    }

    public Urls getUrls() {
        return mUrls;
    }

    public void setUrls(Urls urls) {
        mUrls = urls;
    }

    public Socials getSocials() {
        return mSocials;
    }

    public void setSocials(Socials socials) {
        mSocials = socials;
    }

    @Override
    public String toString() {
        // Strings print in single quotes and ints bare. Each nested object prints through its own
        // toString, and an unset one prints as null.
        return "Config{" +
                "mDefaultLiveMarketId=" + mDefaultLiveMarketId +
                ", mDefaultLiveCityId=" + mDefaultLiveCityId +
                ", mDefaultLiveStateId=" + mDefaultLiveStateId +
                ", mTerminalId=" + mTerminalId +
                ", mApiUrl='" + mApiUrl + '\'' +
                ", mDefaultLiveCityName='" + mDefaultLiveCityName + '\'' +
                ", mDefaultLiveMarketName='" + mDefaultLiveMarketName + '\'' +
                ", mDefaultLiveStateAbbr='" + mDefaultLiveStateAbbr + '\'' +
                ", mDefaultLiveStateName='" + mDefaultLiveStateName + '\'' +
                ", mDefaultZip='" + mDefaultZip + '\'' +
                ", mHostName='" + mHostName + '\'' +
                ", mImgUrl='" + mImgUrl + '\'' +
                ", mFeatureFlags=" + mFeatureFlags +
                ", mRegistrationOptions=" + mRegistrationOptions +
                ", mSdks=" + mSdks +
                ", mUrls=" + mUrls +
                ", mSocials=" + mSocials +
                '}';
    }
}

/*
 * Holds SiriusXM endpoint settings. setBrand builds the production and pre-production
 * configuration URLs, which getConfigUrl, getUrlForEnvironment and getConfigUrls then hand out,
 * and getAppName maps the brand to an application name. URLs, device id, digit string and key sit
 * in static fields shared by the whole class; brand and the optional SiriusXmSession belong to the
 * instance from getInstance. setBrand must run before the URL and app name getters. A session set
 * through setSessionConfig supplies the token and can add its product id to the configuration URL.
 */
package com.solrovia.playfi.sdk.siriusxm;

import org.apache.commons.lang3.StringUtils;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;

import java.util.HashMap;

public class SiriusXmConfig {

    private static String configUrl;
    private static String prodConfigUrl;
    private static String preProdConfigUrl;
    private static HashMap<ApiConstants.HeaderKey, String> configUrls;
    /**
     * getDeviceId returns this until setDeviceId replaces it for the whole class.
     */
    private static String placeholderDeviceId = "00000000000000000000000000000000";
    private static String hexDigits = "0123456789ab";
    /**
     * Null until setKey runs. setKey keeps the caller's array itself, so later writes to that
     * array show through getKey.
     */
    private static byte[] keyBytes = null;
    /**
     * Null until setSessionConfig runs, and again after resetZone. getConfigUrl and
     * getSessionToken fall back when it is null, while isConfigured dereferences it and throws
     * NullPointerException.
     */
    private SiriusXmSession sessionConfig;

    private SiriusXmConfig() {

    }

    static SiriusXmConfig getInstance() {
        return SiriusXmConfigHolder.INSTANCE;
    }

    private static class SiriusXmConfigHolder {
        private static final SiriusXmConfig INSTANCE = new SiriusXmConfig();
    }

    enum Brand {
        SOLROVIA,
        WREN,
        SOUNDUNITED_DT,
        SOUNDUNITED_POLK,
        MARTINLOGAN,
        PARADIGM,
        MCINTOSH,
        KLIPSCH,
        ARCAM,
        DISH,
        ONKYO,
        THIEL
    }

    /**
     * Null until setBrand runs; while it is null, getConfigUrl returns null and getAppName throws.
     */
    private Brand brand;
    private String supportPhone = "tel:18666352349";

    public void setBrand(Brand brand) {
        this.brand = brand;

        // The test names all twelve constants, so any non-null brand enters, and a null brand
        // leaves the static URLs as they were.
        if (brand == Brand.SOLROVIA || brand == Brand.SOUNDUNITED_DT
            ||brand == Brand.SOUNDUNITED_POLK || brand == Brand.WREN|| brand == Brand.MARTINLOGAN || brand == Brand.PARADIGM
            || brand == Brand.MCINTOSH || brand == Brand.KLIPSCH || brand == Brand.ARCAM|| brand == Brand.DISH
                || brand == Brand.ONKYO|| brand == Brand.THIEL) {
            // playfi.siriusxm.url points both configuration services at another host (a stand-in)
            String host = System.getProperty("playfi.siriusxm.url");
            // The property value is prepended unchanged, so it needs its scheme and no trailing
            // slash. The production path carries /userservices and the pre-production path does
            // not.
            configUrl = (host == null ? "https://www.siriusxm.com" : host) + "/userservices/configuration/en-us/json/solrovia/config";
            prodConfigUrl = configUrl;
            preProdConfigUrl = (host == null ? "https://pprod-configuration.siriusxm.com" : host) + "/configuration/en-us/json/solrovia/config";

            // Each call builds a new map, replacing the one that earlier getConfigUrls callers
            // received.
            configUrls = new HashMap<>();
            configUrls.put(ApiConstants.HeaderKey.CONFIG_PROD, prodConfigUrl);
            configUrls.put(ApiConstants.HeaderKey.CONFIG_PPROD, preProdConfigUrl);
        }
    }

    protected boolean isEnabled() {
        return true;
    }

    protected String getConfigUrl() {
        // All twelve constants are listed, so this returns null only while brand is null.
        if (this.brand != Brand.SOLROVIA && this.brand != Brand.SOUNDUNITED_DT
            && this.brand != Brand.SOUNDUNITED_POLK && this.brand != Brand.WREN
                && this.brand != Brand.MARTINLOGAN && this.brand != Brand.PARADIGM
                && this.brand != Brand.MCINTOSH && this.brand != Brand.KLIPSCH && this.brand != Brand.ARCAM
                && this.brand != Brand.DISH && this.brand != Brand.ONKYO && this.brand != Brand.THIEL) {
            return null;
        }

        // Optional overwrite of product ID
        if (sessionConfig == null || sessionConfig.getProductId() == null) {
            return configUrl;
        }

        // replaceAll treats its first argument as a regular expression and gives $ and backslash a
        // special meaning in the replacement, so a product id must not contain them. Example:
        // product id 7 turns ...solrovia/config into ...solrovia7/config.
        return configUrl.replaceAll("solrovia", "solrovia" + sessionConfig.getProductId());
    }

    // Returns the pre-production config URL only when it is the given one, else the production one
    protected String getUrlForEnvironment(String currentUrl) {
        // Example: the stored pre-production URL comes back as itself. Null, blank, the production
        // URL or any other string gives the production URL. Before setBrand both fields are null,
        // so null is returned.
        if (!StringUtils.isBlank(currentUrl) && currentUrl.equals(preProdConfigUrl)) {
            return preProdConfigUrl;
        }
        return prodConfigUrl;
    }

    protected String getCareUrl() {
        return "https://care.siriusxm.com/";
    }

    protected String getTrialUrl() {
        return "https://www.siriusxm.com/freetrial";
    }

    protected String getLocale() {
        return "en-us";
    }

    protected String getFormat() {
        return "json";
    }

    protected byte[] getKey() {
        return keyBytes;
    }

    void setKey(byte[] key) {
        keyBytes = key;
    }

    protected String getDeviceId() {
        return placeholderDeviceId;
    }

    protected String getHexDigits() {
        return hexDigits;
    }

    protected void setHexDigits(String string) { hexDigits = string;}

    protected String getSessionToken() {
        if (sessionConfig != null) {
            return sessionConfig.getToken();
        }
        return null;
    }

    protected boolean isConfigured(SpeakerEnums.ZoneLayout zone) {
        return sessionConfig.isConfigured(zone);
    }

    /** Forgets the session, as at log out. */
    protected void resetZone(SpeakerEnums.ZoneLayout zone) {
        // Afterwards getSessionToken returns null, getConfigUrl drops the product id, and
        // isConfigured throws until a new session is set.
        sessionConfig = null;
    }

    public void setSessionConfig(SiriusXmSession session) {
        this.sessionConfig = session;
    }

    public void setDeviceId(String deviceID){
        // Static, so the new id replaces the one every caller of getDeviceId sees.
        placeholderDeviceId = deviceID;
    }

    protected String getClientHeader() {
        return "X-SiriusXM-EIPSC";
    }

    protected String getClientId() {
        return "YOUR_CLIENT_ID";
    }

    /**
     * Returns the live map, which is null until setBrand runs with a brand.
     */
    protected HashMap<ApiConstants.HeaderKey, String> getConfigUrls() {
        return configUrls;
    }

    protected String getSupportPhone() {
        return supportPhone;
    }

    protected String getAppName() {
        String appName;
        // Switching on a null brand throws NullPointerException, so setBrand must run first.
        // SOLROVIA has no case of its own and takes the default name.
        switch (this.brand) {
            case SOUNDUNITED_POLK:
                appName = "PlayFi-Polk";
                break;
            case SOUNDUNITED_DT:
                appName = "PlayFi-Definitive";
                break;
            case WREN:
                appName = "PlayFi-Wren";
                break;
            case MARTINLOGAN:
                appName = "PlayFi-MartinLogan";
                break;
            case PARADIGM:
                appName = "PlayFi-Paradigm";
                break;
            case MCINTOSH:
                appName = "PlayFi-McIntosh";
                break;
            case KLIPSCH:
                appName = "PlayFi-Klipsch";
                break;
            case ARCAM:
                appName = "PlayFi-Arcam";
                break;
            case DISH:
                appName = "PlayFi-Dish";
                break;
            case ONKYO:
                appName = "PlayFi-Onkyo";
                break;
            case THIEL:
                appName = "PlayFi-Thiel";
                break;
            default:
                appName = "PlayFi-Solrovia";
                break;
        }
        return appName;
    }
}

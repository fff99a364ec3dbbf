package com.solrovia.playfi.sdk.deezer;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * The app's Deezer partner settings: client id and secret (the secret is also the key of the
 * encrypted stream URLs), the web API's stream request formats and the upgrade page. The web API's
 * base is the setting playfi.deezer.url (default the public API address).
 */
class DeezerBrandConfig {
    static final String API_URL = System.getProperty("playfi.deezer.url", "https://api.deezer.com/2.0/");

    DeezerBrandConfig(SpeakerEnums.SpeakerModel speaker) {
    }

    String getClientId() {
        return "YOUR_DEEZER_APP_ID";
    }

    /** 16 bytes: an AES-128 key. */
    String getClientSecret() {
        return "YOUR_APP_SECRET_";
    }

    /** The page a user without a subscription is sent to. */
    String getRedirectUrl() {
        return "https://www.deezer.com/offers";
    }

    /** Arguments: album id. */
    String getAlbumImageUrlFormat() {
        return API_URL + "album/%d/image";
    }

    /** Arguments: access token, track id. */
    String getTrackStreamUrlFormat() {
        return API_URL + "streaming/track/%2$d?access_token=%1$s";
    }

    /** Arguments: access token, user id, track id. */
    String getUserStreamUrlFormat() {
        return API_URL + "streaming/user/%2$d/track/%3$d?access_token=%1$s";
    }

    /** Arguments: access token, artist id, track id. */
    String getArtistStreamUrlFormat() {
        return API_URL + "streaming/artist/%2$d/track/%3$d?access_token=%1$s";
    }

    /** Arguments: access token, radio id, track id. */
    String getRadioStreamUrlFormat() {
        return API_URL + "streaming/radio/%2$d/track/%3$d?access_token=%1$s";
    }
}

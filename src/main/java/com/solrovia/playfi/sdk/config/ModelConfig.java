package com.solrovia.playfi.sdk.config;

import java.io.Serializable;

/**
 * Class containing the API URLs and SDK config variables for the classes of speakers using the PlayFi SDK.
 */
class ModelConfig implements Serializable {
    /**
     * Each constant has its own branch in configureFor. A constant added without one leaves the
     * URLs, keys and partner ID of a new instance null, and the decode methods then throw
     * NullPointerException. The class is Serializable, so every field below, including the
     * password and the tokens, is part of the serialized form.
     */
    enum SpeakerModel {
        SOLROVIA,
        WREN,
        PARADIGM,
        MARTIN_LOGAN,
        MCINTOSH,
        ANTHEM,
        KLIPSCH,
        SONUS_FABER,
        ROTEL,
        DISH,
        ARCAM,
        THIEL,
        ONKYO,
        SOUND_UNITED_DT,
        SOUND_UNITED_POLK,
        SOUND_UNITED_DT_WSTUDIO,
        SOUND_UNITED_DT_W7,
        SOUND_UNITED_POLK_OMNI_S2,
        SOUND_UNITED_POLK_SB1,
        SOUND_UNITED_DT_W9
    }

    /**
     * Only configureFor sets the URLs. They stay null until it has run.
     */
    private String                          httpUrl;                                // Label - httpUrl String : URL to API for HTTP
    private String                          httpsUrl;                               // Label - httpsUrl String : URL to API for HTTPS

    /**
     * Each field holds its own array, which the decode methods turn back into text. Writing to one
     * array never touches another or the literal it came from.
     */
    private byte[]                          encodedKeyOne;                          // Label - byte [] : XOR-encoded key 1
    private byte[]                          encodedKeyTwo;                          // Label - byte [] : XOR-encoded key 2
    private byte[]                          encodedKeyThree;                        // Label - byte [] : XOR-encoded key 3
    private byte[]                          encodedKeyFour;                         // Label - byte [] : XOR-encoded key 4

    private String                          partnerId;                              // Label - partnerId String : Partner ID
    /**
     * configureFor never sets the session fields from here down. Reconfiguring for another model
     * keeps the current tokens, credentials, times and locale.
     */
    private String                          authToken                   = null;     // Label - authToken String : Authorization token
    private String                          partnerAuthToken            = null;     // Label - partnerAuthToken String : Partner Authorization token
    private String                          userAuthToken               = null;     // Label - userAuthToken String : User Authorization token
    private String                          username                    = null;     // Label - username String : Username
    private String                          password                    = null;     // Label - password String : Password
    private String                          deviceId                    = null;     // Label - deviceId String : Device ID
    /**
     * These long values stay zero until their setters are called. No code in this class reads or
     * changes them otherwise.
     */
    private long                            timeOffsetMillis            = 0;        // Label - timeOffsetMillis long : Time offset
    private long                            lastSyncTime                = 0;        // Label - lastSyncTime long : Last sync time
    private String                          callbackUrl                 = null;     // Label - callbackUrl String : Callback URL
    /**
     * This starts as an empty string rather than null, unlike the other session strings. A caller
     * reading it before setLocale gets "", not null.
     */
    private String                          locale                      = "";       // Label - locale String : Locale
    private long                            expirationTime              = 0;        // Label - expirationTime long : Expiration time

    /**
     * Fills the URLs, encoded keys and partner ID with the defaults for the given speaker model.
     *
     * @param speaker The model of the speaker
     */
    void configureFor(final SpeakerModel speaker)
    {
        // Comparing enum constants with == is exact. A null speaker matches no branch and leaves
        // every field as it was, with no exception thrown here.
        if (speaker == SpeakerModel.SOLROVIA) {
            // The first model uses a different host from all the others. Every other branch shares
            // the same two URLs and differs only in its partner ID.
            httpUrl             = "http://tuner.pandora.com/services/xmlrpc/";
            httpsUrl            = "https://tuner.pandora.com/services/xmlrpc/";
            // getBytes uses the platform default charset, as new String does in the decode
            // methods. A round trip returns the literal only while both run under the same
            // default. clone gives each field an array of its own.
            encodedKeyOne       = "ENCODED_KEY_ONE_PLACEHOLDER".getBytes().clone();
            encodedKeyTwo       = "ENCODED_KEY_TWO_PLACEHOLDER".getBytes().clone();
            encodedKeyThree     = "ENCODED_KEY_THREE_PLACEHOLDER".getBytes().clone();
            encodedKeyFour      = "ENCODED_KEY_FOUR_PLACEHOLDER".getBytes().clone();
            partnerId           = "PARTNER_ID_PLACEHOLDER_01";
        } else if (speaker == SpeakerModel.WREN) {
            httpUrl             = "http://device-tuner.pandora.com/services/xmlrpc/";
            httpsUrl            = "https://device-tuner.pandora.com/services/xmlrpc/";
            encodedKeyOne       = "ENCODED_KEY_ONE_PLACEHOLDER".getBytes().clone();
            encodedKeyTwo       = "ENCODED_KEY_TWO_PLACEHOLDER".getBytes().clone();
            encodedKeyThree     = "ENCODED_KEY_THREE_PLACEHOLDER".getBytes().clone();
            encodedKeyFour      = "ENCODED_KEY_FOUR_PLACEHOLDER".getBytes().clone();
            partnerId           = "PARTNER_ID_PLACEHOLDER_02";
        } else if (speaker == SpeakerModel.PARADIGM) {
            httpUrl             = "http://device-tuner.pandora.com/services/xmlrpc/";
            httpsUrl            = "https://device-tuner.pandora.com/services/xmlrpc/";
            encodedKeyOne       = "ENCODED_KEY_ONE_PLACEHOLDER".getBytes().clone();
            encodedKeyTwo       = "ENCODED_KEY_TWO_PLACEHOLDER".getBytes().clone();
            encodedKeyThree     = "ENCODED_KEY_THREE_PLACEHOLDER".getBytes().clone();
            encodedKeyFour      = "ENCODED_KEY_FOUR_PLACEHOLDER".getBytes().clone();
            partnerId           = "PARTNER_ID_PLACEHOLDER_03";
        } else if (speaker == SpeakerModel.MARTIN_LOGAN) {
            httpUrl             = "http://device-tuner.pandora.com/services/xmlrpc/";
            httpsUrl            = "https://device-tuner.pandora.com/services/xmlrpc/";
            encodedKeyOne       = "ENCODED_KEY_ONE_PLACEHOLDER".getBytes().clone();
            encodedKeyTwo       = "ENCODED_KEY_TWO_PLACEHOLDER".getBytes().clone();
            encodedKeyThree     = "ENCODED_KEY_THREE_PLACEHOLDER".getBytes().clone();
            encodedKeyFour      = "ENCODED_KEY_FOUR_PLACEHOLDER".getBytes().clone();
            partnerId           = "PARTNER_ID_PLACEHOLDER_04";
        } else if (speaker == SpeakerModel.ANTHEM) {
            httpUrl             = "http://device-tuner.pandora.com/services/xmlrpc/";
            httpsUrl            = "https://device-tuner.pandora.com/services/xmlrpc/";
            encodedKeyOne       = "ENCODED_KEY_ONE_PLACEHOLDER".getBytes().clone();
            encodedKeyTwo       = "ENCODED_KEY_TWO_PLACEHOLDER".getBytes().clone();
            encodedKeyThree     = "ENCODED_KEY_THREE_PLACEHOLDER".getBytes().clone();
            encodedKeyFour      = "ENCODED_KEY_FOUR_PLACEHOLDER".getBytes().clone();
            partnerId           = "PARTNER_ID_PLACEHOLDER_05";
        } else if (speaker == SpeakerModel.MCINTOSH) {
            httpUrl         = "http://device-tuner.pandora.com/services/xmlrpc/";
            httpsUrl        = "https://device-tuner.pandora.com/services/xmlrpc/";
            encodedKeyOne   = "ENCODED_KEY_ONE_PLACEHOLDER".getBytes().clone();
            encodedKeyTwo   = "ENCODED_KEY_TWO_PLACEHOLDER".getBytes().clone();
            encodedKeyThree = "ENCODED_KEY_THREE_PLACEHOLDER".getBytes().clone();
            encodedKeyFour  = "ENCODED_KEY_FOUR_PLACEHOLDER".getBytes().clone();
            partnerId       = "PARTNER_ID_PLACEHOLDER_06";
        } else if (speaker == SpeakerModel.KLIPSCH) {
            httpUrl         = "http://device-tuner.pandora.com/services/xmlrpc/";
            httpsUrl        = "https://device-tuner.pandora.com/services/xmlrpc/";
            encodedKeyOne   = "ENCODED_KEY_ONE_PLACEHOLDER".getBytes().clone();
            encodedKeyTwo   = "ENCODED_KEY_TWO_PLACEHOLDER".getBytes().clone();
            encodedKeyThree = "ENCODED_KEY_THREE_PLACEHOLDER".getBytes().clone();
            encodedKeyFour  = "ENCODED_KEY_FOUR_PLACEHOLDER".getBytes().clone();
            partnerId       = "PARTNER_ID_PLACEHOLDER_07";
        } else if (speaker == SpeakerModel.SONUS_FABER) {
            httpUrl         = "http://device-tuner.pandora.com/services/xmlrpc/";
            httpsUrl        = "https://device-tuner.pandora.com/services/xmlrpc/";
            encodedKeyOne   = "ENCODED_KEY_ONE_PLACEHOLDER".getBytes().clone();
            encodedKeyTwo   = "ENCODED_KEY_TWO_PLACEHOLDER".getBytes().clone();
            encodedKeyThree = "ENCODED_KEY_THREE_PLACEHOLDER".getBytes().clone();
            encodedKeyFour  = "ENCODED_KEY_FOUR_PLACEHOLDER".getBytes().clone();
            partnerId       = "PARTNER_ID_PLACEHOLDER_08";
        } else if (speaker == SpeakerModel.ROTEL) {
            httpUrl         = "http://device-tuner.pandora.com/services/xmlrpc/";
            httpsUrl        = "https://device-tuner.pandora.com/services/xmlrpc/";
            encodedKeyOne   = "ENCODED_KEY_ONE_PLACEHOLDER".getBytes().clone();
            encodedKeyTwo   = "ENCODED_KEY_TWO_PLACEHOLDER".getBytes().clone();
            encodedKeyThree = "ENCODED_KEY_THREE_PLACEHOLDER".getBytes().clone();
            encodedKeyFour  = "ENCODED_KEY_FOUR_PLACEHOLDER".getBytes().clone();
            partnerId       = "PARTNER_ID_PLACEHOLDER_09";
        } else if (speaker == SpeakerModel.DISH) {
            httpUrl         = "http://device-tuner.pandora.com/services/xmlrpc/";
            httpsUrl        = "https://device-tuner.pandora.com/services/xmlrpc/";
            encodedKeyOne   = "ENCODED_KEY_ONE_PLACEHOLDER".getBytes().clone();
            encodedKeyTwo   = "ENCODED_KEY_TWO_PLACEHOLDER".getBytes().clone();
            encodedKeyThree = "ENCODED_KEY_THREE_PLACEHOLDER".getBytes().clone();
            encodedKeyFour  = "ENCODED_KEY_FOUR_PLACEHOLDER".getBytes().clone();
            partnerId       = "PARTNER_ID_PLACEHOLDER_10";
        } else if (speaker == SpeakerModel.ARCAM) {
            httpUrl         = "http://device-tuner.pandora.com/services/xmlrpc/";
            httpsUrl        = "https://device-tuner.pandora.com/services/xmlrpc/";
            encodedKeyOne   = "ENCODED_KEY_ONE_PLACEHOLDER".getBytes().clone();
            encodedKeyTwo   = "ENCODED_KEY_TWO_PLACEHOLDER".getBytes().clone();
            encodedKeyThree = "ENCODED_KEY_THREE_PLACEHOLDER".getBytes().clone();
            encodedKeyFour  = "ENCODED_KEY_FOUR_PLACEHOLDER".getBytes().clone();
            partnerId       = "PARTNER_ID_PLACEHOLDER_11";
        } else if (speaker == SpeakerModel.THIEL) {
            httpUrl         = "http://device-tuner.pandora.com/services/xmlrpc/";
            httpsUrl        = "https://device-tuner.pandora.com/services/xmlrpc/";
            encodedKeyOne   = "ENCODED_KEY_ONE_PLACEHOLDER".getBytes().clone();
            encodedKeyTwo   = "ENCODED_KEY_TWO_PLACEHOLDER".getBytes().clone();
            encodedKeyThree = "ENCODED_KEY_THREE_PLACEHOLDER".getBytes().clone();
            encodedKeyFour  = "ENCODED_KEY_FOUR_PLACEHOLDER".getBytes().clone();
            partnerId       = "PARTNER_ID_PLACEHOLDER_12";
        } else if (speaker == SpeakerModel.ONKYO) {
            httpUrl         = "http://device-tuner.pandora.com/services/xmlrpc/";
            httpsUrl        = "https://device-tuner.pandora.com/services/xmlrpc/";
            encodedKeyOne   = "ENCODED_KEY_ONE_PLACEHOLDER".getBytes().clone();
            encodedKeyTwo   = "ENCODED_KEY_TWO_PLACEHOLDER".getBytes().clone();
            encodedKeyThree = "ENCODED_KEY_THREE_PLACEHOLDER".getBytes().clone();
            encodedKeyFour  = "ENCODED_KEY_FOUR_PLACEHOLDER".getBytes().clone();
            partnerId       = "PARTNER_ID_PLACEHOLDER_13";
        }
        else if (speaker == SpeakerModel.SOUND_UNITED_DT_WSTUDIO) {
            httpUrl         = "http://device-tuner.pandora.com/services/xmlrpc/";
            httpsUrl        = "https://device-tuner.pandora.com/services/xmlrpc/";
            encodedKeyOne   = "ENCODED_KEY_ONE_PLACEHOLDER".getBytes().clone();
            encodedKeyTwo   = "ENCODED_KEY_TWO_PLACEHOLDER".getBytes().clone();
            encodedKeyThree = "ENCODED_KEY_THREE_PLACEHOLDER".getBytes().clone();
            encodedKeyFour  = "ENCODED_KEY_FOUR_PLACEHOLDER".getBytes().clone();
            partnerId       = "PARTNER_ID_PLACEHOLDER_14";
        }  else if (speaker == SpeakerModel.SOUND_UNITED_DT) {
            httpUrl         = "http://device-tuner.pandora.com/services/xmlrpc/";
            httpsUrl        = "https://device-tuner.pandora.com/services/xmlrpc/";
            encodedKeyOne   = "ENCODED_KEY_ONE_PLACEHOLDER".getBytes().clone();
            encodedKeyTwo   = "ENCODED_KEY_TWO_PLACEHOLDER".getBytes().clone();
            encodedKeyThree = "ENCODED_KEY_THREE_PLACEHOLDER".getBytes().clone();
            encodedKeyFour  = "ENCODED_KEY_FOUR_PLACEHOLDER".getBytes().clone();
            partnerId       = "PARTNER_ID_PLACEHOLDER_15";
        }  else if (speaker == SpeakerModel.SOUND_UNITED_POLK) {
            httpUrl         = "http://device-tuner.pandora.com/services/xmlrpc/";
            httpsUrl        = "https://device-tuner.pandora.com/services/xmlrpc/";
            encodedKeyOne   = "ENCODED_KEY_ONE_PLACEHOLDER".getBytes().clone();
            encodedKeyTwo   = "ENCODED_KEY_TWO_PLACEHOLDER".getBytes().clone();
            encodedKeyThree = "ENCODED_KEY_THREE_PLACEHOLDER".getBytes().clone();
            encodedKeyFour  = "ENCODED_KEY_FOUR_PLACEHOLDER".getBytes().clone();
            partnerId       = "PARTNER_ID_PLACEHOLDER_16";
        }  else if (speaker == SpeakerModel.SOUND_UNITED_DT_W7) {
            httpUrl         = "http://device-tuner.pandora.com/services/xmlrpc/";
            httpsUrl        = "https://device-tuner.pandora.com/services/xmlrpc/";
            encodedKeyOne   = "ENCODED_KEY_ONE_PLACEHOLDER".getBytes().clone();
            encodedKeyTwo   = "ENCODED_KEY_TWO_PLACEHOLDER".getBytes().clone();
            encodedKeyThree = "ENCODED_KEY_THREE_PLACEHOLDER".getBytes().clone();
            encodedKeyFour  = "ENCODED_KEY_FOUR_PLACEHOLDER".getBytes().clone();
            partnerId       = "PARTNER_ID_PLACEHOLDER_17";
        }  else if (speaker == SpeakerModel.SOUND_UNITED_POLK_OMNI_S2) {
            httpUrl         = "http://device-tuner.pandora.com/services/xmlrpc/";
            httpsUrl        = "https://device-tuner.pandora.com/services/xmlrpc/";
            encodedKeyOne   = "ENCODED_KEY_ONE_PLACEHOLDER".getBytes().clone();
            encodedKeyTwo   = "ENCODED_KEY_TWO_PLACEHOLDER".getBytes().clone();
            encodedKeyThree = "ENCODED_KEY_THREE_PLACEHOLDER".getBytes().clone();
            encodedKeyFour  = "ENCODED_KEY_FOUR_PLACEHOLDER".getBytes().clone();
            partnerId       = "PARTNER_ID_PLACEHOLDER_18";
        }  else if (speaker == SpeakerModel.SOUND_UNITED_POLK_SB1) {
            httpUrl         = "http://device-tuner.pandora.com/services/xmlrpc/";
            httpsUrl        = "https://device-tuner.pandora.com/services/xmlrpc/";
            encodedKeyOne   = "ENCODED_KEY_ONE_PLACEHOLDER".getBytes().clone();
            encodedKeyTwo   = "ENCODED_KEY_TWO_PLACEHOLDER".getBytes().clone();
            encodedKeyThree = "ENCODED_KEY_THREE_PLACEHOLDER".getBytes().clone();
            encodedKeyFour  = "ENCODED_KEY_FOUR_PLACEHOLDER".getBytes().clone();
            partnerId       = "PARTNER_ID_PLACEHOLDER_19";
        }  else if (speaker == SpeakerModel.SOUND_UNITED_DT_W9) {
            httpUrl         = "http://device-tuner.pandora.com/services/xmlrpc/";
            httpsUrl        = "https://device-tuner.pandora.com/services/xmlrpc/";
            encodedKeyOne   = "ENCODED_KEY_ONE_PLACEHOLDER".getBytes().clone();
            encodedKeyTwo   = "ENCODED_KEY_TWO_PLACEHOLDER".getBytes().clone();
            encodedKeyThree = "ENCODED_KEY_THREE_PLACEHOLDER".getBytes().clone();
            encodedKeyFour  = "ENCODED_KEY_FOUR_PLACEHOLDER".getBytes().clone();
            partnerId       = "PARTNER_ID_PLACEHOLDER_20";
        }
    }

    /**
     * The getter for the HTTP URL.
     *
     * @return The HTTP URL String
     */
    String getHttpUrl() {
        return httpUrl;
    }

    /**
     * The getter for the HTTPS URL.
     *
     * @return The HTTPS URL String
     */
    String getHttpsUrl() {
        return httpsUrl;
    }

    /**
     * Decodes the first encoded key by XOR with 0x5A.
     *
     * @return The decoded value of key one
     */
    String decodeKeyOne() {
        // The loop works on a copy, so encodedKeyOne is left unchanged and every call returns the
        // same text. An empty array gives an empty string. A null array, as before configureFor
        // has run, throws NullPointerException here.
        final byte[] temp = new byte[encodedKeyOne.length];
        for (int i = 0; i < encodedKeyOne.length; i++) {
            temp[i] = encodedKeyOne[i];
            // XOR with the same mask undoes itself: 0x41 ^ 0x5A = 0x1B, and 0x1B ^ 0x5A = 0x41
            // again. Compound ^= narrows the int result back to a byte, so bytes with the high bit
            // set keep their low eight bits.
            temp[i] ^= (byte) 0x5A;
        }
        // This decodes with the platform default charset, matching the getBytes call in
        // configureFor.
        final String decodedKeyOne = new String(temp);
        return decodedKeyOne;
    }

    /**
     * Decodes the second encoded key by XOR with 0x5A.
     *
     * @return The decoded value of key two
     */
    String decodeKeyTwo() {
        // This works like decodeKeyOne: a copy is masked with 0x5A, the stored array stays
        // unchanged, and a null array throws NullPointerException.
        final byte[] temp = new byte[encodedKeyTwo.length];
        for (int i = 0; i < encodedKeyTwo.length; i++) {
            temp[i] = encodedKeyTwo[i];
            temp[i] ^= (byte) 0x5A;
        }

        final String decodedKeyTwo = new String(temp);
        return decodedKeyTwo;
    }

    /**
     * Decodes the third encoded key by XOR with 0x5A.
     *
     * @return The decoded value of key three
     */
    String decodeKeyThree() {
        // This works like decodeKeyOne: a copy is masked with 0x5A, the stored array stays
        // unchanged, and a null array throws NullPointerException.
        final byte[] temp = new byte[encodedKeyThree.length];
        for (int i = 0; i < encodedKeyThree.length; i++) {
            temp[i] = encodedKeyThree[i];
            temp[i] ^= (byte) 0x5A;
        }

        final String decodedKeyThree = new String(temp);
        return decodedKeyThree;
    }

    /**
     * Decodes the fourth encoded key by XOR with 0x5A.
     *
     * @return The decoded value of key four
     */
    String decodeKeyFour() {
        // This works like decodeKeyOne: a copy is masked with 0x5A, the stored array stays
        // unchanged, and a null array throws NullPointerException.
        final byte[] temp = new byte[encodedKeyFour.length];
        for (int i = 0; i < encodedKeyFour.length; i++) {
            temp[i] = encodedKeyFour[i];
            temp[i] ^= (byte) 0x5A;
        }

        final String decodedKeyFour = new String(temp);
        return decodedKeyFour;
    }

    /** Value Getters **/
    /**
     * The getter for the Partner ID
     *
     * @return The Partner ID
     */
    String getPartnerId() {
        // This stays null until configureFor has matched a model.
        return partnerId;
    }

    /**
     * The getter for the Auth Token
     *
     * @return The Auth Token
     */
    String getAuthToken() {
        return authToken;
    }

    /**
     * The getter for the Partner Auth Token
     *
     * @return The Partner Auth Token
     */
    String getPartnerAuthToken() {
        return partnerAuthToken;
    }

    /**
     * The getter for the User Auth Token
     *
     * @return The User Auth Token
     */
    String getUserAuthToken() {
        return userAuthToken;
    }

    /**
     * The getter for the username
     *
     * @return The username
     */
    String getUsername() {
        return username;
    }

    /**
     * The getter for the password
     *
     * @return The password
     */
    String getPassword() {
        return password;
    }

    /**
     * The getter for the Device ID
     *
     * @return The Device ID
     */
    String getDeviceId() {
        return deviceId;
    }

    /**
     * The getter for the Time Offset value
     *
     * @return The Time Offset value
     */
    long getTimeOffsetMillis() {
        return timeOffsetMillis;
    }

    /**
     * The getter for the Last Sync value
     *
     * @return The Last Sync value
     */
    long getLastSyncTime() {
        return lastSyncTime;
    }

    /**
     * The getter for the Callback URL
     *
     * @return The Callback URL
     */
    String getCallbackUrl() {
        return callbackUrl;
    }

    /**
     * The getter for the Country Locale
     *
     * @return The Country Locale
     */
    String getLocale() {
        return locale;
    }

    /**
     * The getter for the Expiration time
     *
     * @return the Expiration time
     */
    long getExpirationTime() {
        return expirationTime;
    }

    /** Value Setters **/
    /**
     * The setter for the Auth Token
     *
     * @param authToken New Auth Token
     */
    void setAuthToken(final String authToken) {
        // The setters store the value as given, with no null or empty check. Passing null clears
        // the field, and setLocale(null) replaces the empty-string default.
        this.authToken  = authToken;
    }

    /**
     * The setter for the Partner Auth Token
     *
     * @param partnerAuthToken New Partner Auth Token
     */
    void setPartnerAuthToken(final String partnerAuthToken) {
        this.partnerAuthToken   = partnerAuthToken;
    }

    /**
     * The setter for the User Auth Token
     *
     * @param userAuthToken New User Auth Token
     */
    void setUserAuthToken(final String userAuthToken) {
        this.userAuthToken  = userAuthToken;
    }

    /**
     * The setter for the username
     *
     * @param username New username
     */
    void setUsername(final String username) {
        this.username   = username;
    }

    /**
     * The setter for the password
     *
     * @param password New password
     */
    void setPassword(final String password) {
        this.password   = password;
    }

    /**
     * The setter for the Device ID
     *
     * @param deviceId New Device ID
     */
    void setDeviceId(final String deviceId) {
        this.deviceId   = deviceId;
    }

    /**
     * The setter for the Time Offset
     *
     * @param timeOffsetMillis New Time Offset
     */
    void setTimeOffsetMillis(final long timeOffsetMillis) {
        this.timeOffsetMillis   = timeOffsetMillis;
    }

    /**
     * The setter for the Last Sync value
     *
     * @param lastSyncTime The Last Sync value
     */
    void setLastSyncTime(final long lastSyncTime) {
        this.lastSyncTime   = lastSyncTime;
    }

    /**
     * The setter for the Callback URL
     *
     * @param callbackUrl New Callback URL
     */
    void setCallbackUrl(final String callbackUrl) {
        this.callbackUrl    = callbackUrl;
    }

    /**
     * The setter for the Country Locale
     *
     * @param locale New Country Locale
     */
    void setLocale(final String locale) {
        this.locale = locale;
    }

    /**
     * The setter for the Expiration Time
     *
     * @param expirationTime New Expiration Time
     */
    void setExpirationTime(final long expirationTime){
        this.expirationTime = expirationTime;
    }
}

package com.solrovia.playfi.sdk.beatsmusic;

import java.io.Serializable;

/**
 * The account's settings: the account shown.
 */
public class BeatsSettingsResult implements Serializable {
    private String accountName;

    public String getAccountName() {
        return accountName;
    }
}

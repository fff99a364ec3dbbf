/*
 * Holds only the string id of one favourite station, null until set; nothing else about the
 * station is kept here.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * A favourite live station of the account.
 */
public class FavoriteStation implements Serializable {
    private static final long serialVersionUID = -2761582547255233723L;

    private String mId;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }
}

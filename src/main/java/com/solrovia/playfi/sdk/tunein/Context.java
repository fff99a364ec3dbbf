/*
 * Carries two token strings, both null until set, through plain accessors.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

public class Context implements Serializable {

    /**
     * Must stay unchanged for earlier serialized copies to load.
     */
    private static final long serialVersionUID = -7245050077863690006L;

    private String mToken;

    private String mItemToken;

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getItemToken() {
        return mItemToken;
    }

    public void setItemToken(String itemToken) {
        mItemToken = itemToken;
    }

    @Override
    public String toString() {
        // Prints mItemToken before mToken, the reverse of the field order.
        return "Context{" +
                "mItemToken='" + mItemToken + '\'' +
                ", mToken='" + mToken + '\'' +
                '}';
    }
}

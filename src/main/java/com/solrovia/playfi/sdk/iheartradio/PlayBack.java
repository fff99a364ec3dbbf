/*
 * Holds where an episode or track streams from: a URL and a player key, with an errors array
 * beside them; all three start null. The class stores them as given and does not open or check the
 * URL.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * Where an episode or track streams from.
 */
public class PlayBack implements Serializable {
    private static final long serialVersionUID = -632744083236059040L;

    private Error[] mErrors;
    private String mUrl;
    private String mPlayerKey;

    public Error[] getErrors() {
        return mErrors;
    }

    public void setErrors(Error[] errors) {
        mErrors = errors;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getPlayerKey() {
        return mPlayerKey;
    }

    public void setPlayerKey(String playerKey) {
        mPlayerKey = playerKey;
    }
}

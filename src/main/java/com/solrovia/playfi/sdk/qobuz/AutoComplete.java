package com.solrovia.playfi.sdk.qobuz;

import java.io.Serializable;

/**
 * One suggestion for a search query (or one previous search).
 */
public class AutoComplete implements Serializable {

    private String title;

    public AutoComplete(String title) {
        this.title = title;
    }

    public String getLabel() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

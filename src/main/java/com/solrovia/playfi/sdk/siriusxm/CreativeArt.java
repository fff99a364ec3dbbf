/*
 * Holds one album image's URL, size and encryption flag as the parser sets them. Only the URL has
 * a getter.
 */
package com.solrovia.playfi.sdk.siriusxm;

/**
 * One image of an album.
 */
class CreativeArt {

    private Boolean encrypted;
    private CreativeArtSize size;
    private String url;

    /**
     * The flag is boxed, so it stays null when the answer omits it.
     */
    void setEncrypted(Boolean encrypted) {
        this.encrypted = encrypted;
    }

    void setSize(CreativeArtSize size) {
        this.size = size;
    }

    String getUrl() {
        return url;
    }

    void setUrl(String url) {
        this.url = url;
    }
}

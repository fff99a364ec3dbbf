package com.solrovia.playfi.sdk.siriusxm;

import java.util.ArrayList;
import java.util.List;

/**
 * A stream's variants, the key its token URL is encrypted with, the token URLs (primary and
 * backup) and how long the token lasts.
 */
class StreamInfo {

    protected List<ArtworkInfo> artworks = new ArrayList<>();
    protected String encryptionKey;
    protected String streamUrl;
    protected String backupStreamUrl;
    private int tokenTime;

    List<ArtworkInfo> getArtworks() {
        return artworks;
    }

    String getEncryptionKey() {
        return encryptionKey;
    }

    String getStreamUrl() {
        return streamUrl;
    }

    void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    String getBackupStreamUrl() {
        return backupStreamUrl;
    }

    void setBackupStreamUrl(String backupStreamUrl) {
        this.backupStreamUrl = backupStreamUrl;
    }

    int getTokenTime() {
        return tokenTime;
    }

    void setTokenTime(int tokenTime) {
        this.tokenTime = tokenTime;
    }
}

package com.solrovia.playfi.sdk.siriusxm;

import java.util.ArrayList;
import java.util.List;

/**
 * The token service's answer: the token data (the encryption key), the token update URLs and
 * the HLS URLs.
 */
class HlsTokenData extends StreamInfo {

    void setTokenData(String tokenData) {
        this.encryptionKey = tokenData;
    }

    void setTokenUpdateUrl(String url) {
        this.streamUrl = url;
    }

    void setTokenUpdateSecondaryUrl(String url) {
        this.backupStreamUrl = url;
    }

    void setHlsUrls(List<HlsUrl> urls) {
        this.artworks = new ArrayList<ArtworkInfo>(urls);
    }
}

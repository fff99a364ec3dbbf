package com.solrovia.playfi.sdk.qobuz;

/**
 * The streaming formats of Qobuz by their format id; ids above CD's are hi-res.
 */
public enum StreamingQuality {
    MP3(5), CD(6), HIGH_RES_96(7), HIGH_RES_192(27);

    final int id;

    StreamingQuality(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /** The quality of a format id; an unknown id is MP3, the default quality. */
    public static StreamingQuality fromId(int id) {
        for (StreamingQuality quality : values()) {
            if (quality.id == id) {
                return quality;
            }
        }
        return MP3;
    }
}

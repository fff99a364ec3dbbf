package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * <p>The ItemType enum lists the types of supported iHeartRadio items.</p>
 */
public enum ItemType implements Serializable {
    TRACK, ARTIST, ALBUM, STATION, FEATURED_STATION, TALK_SHOW, PLAYLIST, KEYWORDS;

    // Returns the value at the given ordinal
    public static ItemType fromIndex(int index) {
        // Indexes follow declaration order, with TRACK at 0 and KEYWORDS at 7. Any index outside
        // 0..7 throws ArrayIndexOutOfBoundsException.
        return ItemType.values()[index];
    }
}

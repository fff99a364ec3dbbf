/*
 * Holds one station read from a tag-to-text map of a directory answer; all fifteen fields are
 * strings set once in the constructor and returned unchanged by the getters, null where a tag was
 * absent. Band and frequency stay text, so a caller that needs numbers must parse them.
 */
package com.solrovia.playfi.sdk.vtuner;

import java.io.Serializable;
import java.util.Map;

/**
 * A vTuner station (a directory item of type Station).
 */
public class Track2 implements Serializable {

    private static final long serialVersionUID = -4531719882072505378L;

    private final String id;
    private final String name;
    private final String callSign;
    private final String band;
    private final String frequency;
    private final String url;
    private final String streamUrl;
    private final String bookmarkUrl;
    private final String subtitle;
    private final String songTitle;
    private final String albumArtUrl;
    private final String softDecoder;
    private final String summary;
    private final String details;
    private final String description;

    /**
     * Read from one item of a directory answer (its element texts by tag).
     */
    Track2(Map<String, String> item) {
        id = item.get("StationId");
        name = item.get("StationName");
        callSign = item.get("StationCallSign");
        band = item.get("StationBand");
        frequency = item.get("StationFrequency");
        url = item.get("StationUrl");
        // url and streamUrl come from separate tags, StationUrl and StationStreamUrl; neither is
        // derived from the other.
        streamUrl = item.get("StationStreamUrl");
        bookmarkUrl = item.get("Bookmark");
        // Several fields take tags unlike their names: subtitle is StationFormat, summary is
        // StationLocation and details is StationBandWidth, so a tag change must keep these
        // pairings.
        subtitle = item.get("StationFormat");
        songTitle = item.get("StationSong");
        // Podcast reads its album art from the same Logo tag.
        albumArtUrl = item.get("Logo");
        softDecoder = item.get("StationMime");
        summary = item.get("StationLocation");
        details = item.get("StationBandWidth");
        description = item.get("StationDesc");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCallSign() {
        return callSign;
    }

    public String getBand() {
        return band;
    }

    public String getFrequency() {
        return frequency;
    }

    public String getUrl() {
        return url;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getBookmarkUrl() {
        return bookmarkUrl;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public String getAlbumArtUrl() {
        return albumArtUrl;
    }

    public String getSoftDecoder() {
        return softDecoder;
    }

    public String getSummary() {
        return summary;
    }

    public String getDetails() {
        return details;
    }

    public String getDescription() {
        return description;
    }
}

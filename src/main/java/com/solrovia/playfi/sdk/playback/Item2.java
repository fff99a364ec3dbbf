package com.solrovia.playfi.sdk.playback;

import java.io.Serializable;

/**
 * A page of songs (a chart, an artist's songs, a search, a playlist): the songs, the page size
 * asked for and how many there are in all.
 */
public class Item2 implements Serializable {

    private Song[] songs;
    private Integer limit;
    private Integer totalCount;

    public Song[] getSongs() {
        return songs;
    }

    public void setSongs(Song[] songs) {
        this.songs = songs;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }
}

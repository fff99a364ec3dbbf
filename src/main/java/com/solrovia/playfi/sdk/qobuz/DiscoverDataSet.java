/*
 * Groups the six sections of the Discover page. Each section is a page of its own, held in a field
 * with a getter and a setter, and nothing links one section to another.
 */
package com.solrovia.playfi.sdk.qobuz;

import java.io.Serializable;

/**
 * The sections of Discover: five featured album lists and the featured playlists.
 */
public class DiscoverDataSet implements Serializable {

    /**
     * The first five sections are album pages; each getter returns null until its setter has run.
     */
    private AlbumDataSet newReleaseDataSet;
    private AlbumDataSet bestSellersDataSet;
    private AlbumDataSet selectedByQobuzDataSet;
    private AlbumDataSet mostStreamedDataSet;
    private AlbumDataSet pressAwardDataSet;
    /**
     * The only section that holds playlists rather than albums, so it is typed as PlaylistDataSet.
     */
    private PlaylistDataSet mostFeaturedPlaylistDataSet;

    /**
     * Returns the stored page as is; a setter replaces the whole page rather than merging into it.
     */
    public AlbumDataSet getNewReleaseDataSet() {
        return newReleaseDataSet;
    }

    /**
     * Passing null clears the section.
     */
    public void setNewReleaseDataSet(AlbumDataSet newReleaseDataSet) {
        this.newReleaseDataSet = newReleaseDataSet;
    }

    public AlbumDataSet getBestSellersDataSet() {
        return bestSellersDataSet;
    }

    public void setBestSellersDataSet(AlbumDataSet bestSellersDataSet) {
        this.bestSellersDataSet = bestSellersDataSet;
    }

    public AlbumDataSet getSelectedByQobuzDataSet() {
        return selectedByQobuzDataSet;
    }

    public void setSelectedByQobuzDataSet(AlbumDataSet selectedByQobuzDataSet) {
        this.selectedByQobuzDataSet = selectedByQobuzDataSet;
    }

    public AlbumDataSet getMostStreamedDataSet() {
        return mostStreamedDataSet;
    }

    public void setMostStreamedDataSet(AlbumDataSet mostStreamedDataSet) {
        this.mostStreamedDataSet = mostStreamedDataSet;
    }

    public AlbumDataSet getPressAwardDataSet() {
        return pressAwardDataSet;
    }

    public void setPressAwardDataSet(AlbumDataSet pressAwardDataSet) {
        this.pressAwardDataSet = pressAwardDataSet;
    }

    public PlaylistDataSet getMostFeaturedPlaylistDataSet() {
        return mostFeaturedPlaylistDataSet;
    }

    public void setMostFeaturedPlaylistDataSet(PlaylistDataSet mostFeaturedPlaylistDataSet) {
        this.mostFeaturedPlaylistDataSet = mostFeaturedPlaylistDataSet;
    }
}

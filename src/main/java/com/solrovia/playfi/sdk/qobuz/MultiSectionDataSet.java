/*
 * Holds a search answer, a Discover answer or both for one sectioned screen, and counts their
 * items together. size() walks the sections of each answer that is present through count(), which
 * treats a missing section, or one without items, as zero. So a screen with only search results,
 * or only Discover, still gets a total.
 */
package com.solrovia.playfi.sdk.qobuz;

import java.io.Serializable;

/**
 * What a sectioned screen shows: search results or Discover.
 */
public class MultiSectionDataSet implements Serializable {

    private SearchDataSet searchDataSet;
    private DiscoverDataSet discoverDataSet;

    public SearchDataSet getSearchDataSet() {
        return searchDataSet;
    }

    public void setSearchDataSet(SearchDataSet searchDataSet) {
        this.searchDataSet = searchDataSet;
    }

    public DiscoverDataSet getDiscoverDataSet() {
        return discoverDataSet;
    }

    public void setDiscoverDataSet(DiscoverDataSet discoverDataSet) {
        this.discoverDataSet = discoverDataSet;
    }

    /** The number of items in all sections. */
    public int size() {
        // Example: a search with 3 albums, no artist section, 5 tracks and a playlist section
        // whose items are null gives 3 + 0 + 5 + 0 = 8.
        int size = 0;
        if (searchDataSet != null) {
            size += count(searchDataSet.getAlbumDataSet()) + count(searchDataSet.getArtistDataSet())
                    + count(searchDataSet.getTrackDataSet()) + count(searchDataSet.getPlaylistDataSet());
        }
        if (discoverDataSet != null) {
            size += count(discoverDataSet.getNewReleaseDataSet()) + count(discoverDataSet.getBestSellersDataSet())
                    + count(discoverDataSet.getSelectedByQobuzDataSet()) + count(discoverDataSet.getMostStreamedDataSet())
                    + count(discoverDataSet.getPressAwardDataSet()) + count(discoverDataSet.getMostFeaturedPlaylistDataSet());
        }
        return size;
    }

    private static int count(DataSet<?> dataSet) {
        return dataSet == null || dataSet.getItems() == null ? 0 : dataSet.getItems().length;
    }
}

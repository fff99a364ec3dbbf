/*
 * Maps each cached data-set kind to the class Gson rebuilds it as. Callers pass the ordinal, so
 * reordering constants changes which class a number means.
 */
package com.solrovia.playfi.sdk.deezer;

/**
 * Kinds of data sets kept in the local cache.
 */
class DeezerLocalStorage {
    enum DataSetType {
        TRACKDATASET(DeezerTrack.class),
        ALBUMDATASET(AlbumDataSet2.class),
        ARTISTDATASET(ArtistDataSet2.class),
        RADIODATASET(DeezerRadio.class),
        FAVORITE_PLAYLIST_DATA_SET(FavoritePlaylistDataSet.class);

        final Class<?> dataClass;

        DataSetType(Class<?> dataClass) {
            this.dataClass = dataClass;
        }
    }
}

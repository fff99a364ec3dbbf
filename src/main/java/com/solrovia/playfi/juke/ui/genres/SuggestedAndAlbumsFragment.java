/*
 * Album list tab for one genre, used for both the suggested and the popular albums tab. onCreate
 * reads the Genre and AlbumType from the arguments. albumType is put into the broadcast action
 * names, so the two tabs build different actions. fetchAlbums picks the first page's link by type
 * and follows the next link for later pages.
 */
package com.solrovia.playfi.juke.ui.genres;

import android.os.Bundle;

import com.solrovia.playfi.juke.ui.playlist.AlbumListFragment;
import com.solrovia.playfi.sdk.juke.AlbumDataSet;
import com.solrovia.playfi.sdk.juke.Genre;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;

public class SuggestedAndAlbumsFragment
        extends AlbumListFragment {

    @Override
    protected String getLogTag() {
        return "JukeSuggestedAndAlbumsFragment";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.juke.ui.genres.albums_" + albumType + "_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.juke.ui.genres.albums_" + albumType + "_fail";
    }

    @Override
    protected boolean shouldShowShuffle() {
        return true;
    }

    private Genre genre;
    private AlbumType albumType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle argumentIntent = getArguments();
        genre = (Genre) argumentIntent.getSerializable("com.solrovia.playfi.juke.extra.genre_object");
        albumType = (AlbumType) argumentIntent.getSerializable("com.solrovia.playfi.juke.extra.album_type");
    }

    @Override
    protected AlbumDataSet fetchAlbums() throws JukeException {
        String link;

        // albumData is null before the first page. The link relation is then chosen by albumType,
        // and a null albumType makes the switch throw a NullPointerException.
        if (null == albumData) {
            String albumTypeLink = null;
            switch (albumType) {
                case ALBUMS:
                    albumTypeLink = "catalog:popular-albums-by-genre";
                    break;
                case SUGGESTED:
                    albumTypeLink = "catalog:recommended-albums-by-genre";
                    break;
            }

            link = JukeLinks.findHref(genre.getLinks(), null, albumTypeLink);
        }

        else {
            // Each later page is found from the next link of the page loaded before it.
            link = JukeLinks.findHref(albumData.getLinks(), null, "next");
        }

        return imageResolver.getRelatedAlbums(link);
    }
}

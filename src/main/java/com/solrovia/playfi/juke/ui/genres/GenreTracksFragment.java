/*
 * Track list tab for one genre. onCreate reads the Genre from the arguments, and each time the
 * base list asks for more, loadTracks picks the next page's link and fetches it through
 * jukeManager.
 */
package com.solrovia.playfi.juke.ui.genres;

import android.os.Bundle;

import com.solrovia.playfi.juke.ui.playlist.JukeTrackListFragment;
import com.solrovia.playfi.sdk.juke.Genre;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.sdk.juke.TrackDataSet;

public class GenreTracksFragment
        extends JukeTrackListFragment {

    @Override
    protected String getLogTag() {
        return "JukeGenreTracksFragment";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.juke.ui.genres.tracks_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.juke.ui.genres.tracks_fail";
    }

    @Override
    protected int getOptionsMenuId() {
        return -1;
    }

    @Override
    protected boolean hasShuffleItem() {
        return true;
    }

    private Genre genre;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        genre = (Genre) getArguments().getSerializable("com.solrovia.playfi.juke.extra.genre_object");
    }

    @Override
    public TrackDataSet loadTracks() throws JukeException {

        String link;
        // dataSet comes from the base class. While it is null this is the first page, taken from
        // the genre's popular-tracks link. Later calls follow the previous page's next link.
        if (null == dataSet) {
            link = JukeLinks.findHref(genre.getLinks(), null,
                    "catalog:popular-tracks-by-genre");
        }

        else {
            link = JukeLinks.findHref(dataSet.getLinks(), null, "next");
        }

        return jukeManager.getRelatedTracks(link);
    }
}

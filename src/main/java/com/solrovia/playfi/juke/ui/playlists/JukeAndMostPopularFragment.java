/*
 * Lists one of two public playlist collections, chosen by the PlaylistType argument, and pages
 * through it. The first load asks JukeService for the playlist details of a fixed user identifier
 * for BY_JUKE or MOST_POPULAR. Later loads follow the "next" link of the data set already held.
 * The type is also added to the success and failure action names, so each tab's fragment gets its
 * own actions.
 */
package com.solrovia.playfi.juke.ui.playlists;

import android.os.Bundle;

import com.solrovia.playfi.juke.ui.PlaylistType;
import com.solrovia.playfi.juke.ui.playlist.PlaylistListFragment;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.sdk.juke.PlaylistDataSet;

public class JukeAndMostPopularFragment extends PlaylistListFragment {
    private PlaylistType playlistType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in onCreate, so setArguments must already have been called with this key;
        // loadPlaylists switches on the value.
        playlistType = (PlaylistType) getArguments().getSerializable("com.solrovia.playfi.juke.extra.playlist_type");
    }

    @Override
    protected PlaylistDataSet loadPlaylists() throws JukeException {
        PlaylistDataSet data = null;

        // A null dataSet means nothing has been loaded yet; once the base class holds a page, each
        // later call fetches the following page.
        if (dataSet == null) {
            String promoted = null;
            switch (playlistType) {
                case BY_JUKE:
                    promoted = "user:promoted-playlists";
                    break;

                case MOST_POPULAR:
                    promoted = "user:popular-public-playlists";
                    break;

                // Any other type leaves promoted null, and that null is passed to
                // getPlaylistDetails.
                default:
                    break;
            }
            data = jukeService.getPlaylistDetails(promoted);

        } else {
            // Finds the "next" link among the loaded data set's links and fetches the entries it
            // points to.
            String next = JukeLinks.findHref(dataSet.getLinks(), null, "next");
            data = jukeService.getPlaylistEntries(next);
        }
        return data;
    }

    @Override
    protected String shouldShowActionBar() {
        // The string form of playlistType is appended straight after the prefix, which gives each
        // type its own failure action.
        return "com.solrovia.playfi.juke.ui.playlists.juke_most_popular" + playlistType + "_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.juke.ui.playlists.juke_most_popular" + playlistType + "_success";
    }

    @Override
    protected String getLogTag() {
        return "JukeAndMostPopularFragment";
    }
}

/*
 * Shows the episodes of the single Show passed in the arguments. It builds the episode result set
 * locally from that Show instead of querying the service. When opened from favorites, as flagged
 * in the arguments, the title becomes the Favorites string and the context menu is turned off.
 * Otherwise the title is the show's name.
 */
package com.solrovia.playfi.siriusxm.shows;

import android.os.Bundle;

import com.solrovia.playfi.sdk.siriusxm.EpisodeResultSet;
import com.solrovia.playfi.sdk.siriusxm.Show;
import com.solrovia.playfi.siriusxm.base.AbsEpisodeFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class ShowContentsFragment extends AbsEpisodeFragment {
    private static final String LOG_TAG = "SiriusXmShowContentsFragment";

    private Show show;

    /**
     * Stays false when the arguments are missing or lack the flag.
     */
    private boolean isFromFavorites = false;

    /* ---------------------------------------------Lifecycle methods-------------------------------------------------- */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            show = (Show) getArguments().getSerializable("com.solrovia.playfi.siriusxm.show");
            isFromFavorites = getArguments().getBoolean("is_from_favorites", false);


        }
    }
    /* ------------------------------------------------End Lifecycle methods-------------------------------------------------- */
    /* --------------------------------------------View Methods------------------------------------------------------ */

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.siriusxm.show_contents_failure";
    }

    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.siriusxm.show_contents_success";
    }

    @Override
    protected CharSequence getTitle() {
        // The favorites title wins over the show name; with neither available the title is empty.
        return isFromFavorites ? getString(R.string.Favorites) : show != null ? show.getName() : "";
    }

    @Override
    protected boolean showsContextMenu() {
        return !isFromFavorites;
    }


    /* ---------------------------------------------End View methods--------------------------------------------------- */

    @Override
    protected EpisodeResultSet fetchResultSet() {
        // Without a show the set is returned with neither shows nor episodes set. With a show,
        // that one show is the whole show list and supplies the episodes.
        EpisodeResultSet episodeResult = new EpisodeResultSet();
        if (show != null) {
            List<Show> shows = new ArrayList<>();
            shows.add(show);
            episodeResult.setShows(shows);
            episodeResult.setEpisodes(show.getEpisodes());
        }

        return episodeResult;
    }
}

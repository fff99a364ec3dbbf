/*
 * Shows the detail screen for one genre by reusing the what's-new multi-section layout, set to the
 * GENRES category and the genre fragment type. The genre arrives as a serializable argument and is
 * stored in the inherited genre field during onCreate. From there it supplies the title and
 * travels as an extra in each of the three see-all intents, which differ only in their action.
 */
package com.solrovia.playfi.tidal.ui.genres2;

import android.content.Intent;
import android.os.Bundle;

import com.solrovia.playfi.sdk.tidal.Genre;
import com.solrovia.playfi.sdk.tidal.BrowseCategory;
import com.solrovia.playfi.tidal.ui.genres.WhatsNewFragment;
import com.solrovia.playfi.tidal.ui.widgets.AbsMultiSectionFragment;
import com.polk.playfi.R;

public class GenreDetailFragment
        extends WhatsNewFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The genre is read only after super.onCreate returns, and the fragment must be created
        // with arguments that hold it under this key. If there are no arguments this line throws;
        // if the key is missing the field stays null and getTitle fails on genre.getName().
        super.onCreate(savedInstanceState);
        // genre is declared by the superclass
        this.genre = (Genre) getArguments().getSerializable("com.solrovia.playfi.tidal.extra.genre_object");
    }

    @Override
    protected int getMenuResId() {
        return R.menu.generic_search_menu;
    }

    @Override
    protected String getLogTag() {
        return "TidalGenresFragment";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.tidal.genres_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.tidal.genres_fail";
    }

    @Override
    protected BrowseCategory getContentType() {
        return BrowseCategory.GENRES;
    }

    @Override
    protected CharSequence getTitle() {
        return genre.getName();
    }

    @Override
    protected AbsMultiSectionFragment.FragmentType getFragmentType() {
        return AbsMultiSectionFragment.FragmentType.TYPE_GENRE;
    }

    /**
     * Uses the same extra key that onCreate reads, with an action naming the tracks screen; the
     * album and playlist builders below differ only in that action.
     */
    @Override
    protected Intent createGenreSeeAllIntent() {
        Intent intent = new Intent();
        intent.putExtra("com.solrovia.playfi.tidal.extra.genre_object", genre);
        intent.setAction("com.solrovia.playfi.tidal.genres_tracks_fragment");
        return intent;
    }

    @Override
    protected Intent createAlbumSeeAllIntent() {
        Intent intent = new Intent();
        intent.putExtra("com.solrovia.playfi.tidal.extra.genre_object", genre);
        intent.setAction("com.solrovia.playfi.tidal.genres_albums_fragment");
        return intent;
    }

    @Override
    protected Intent createPlaylistSeeAllIntent() {
        Intent intent = new Intent();
        intent.putExtra("com.solrovia.playfi.tidal.extra.genre_object", genre);
        intent.setAction("com.solrovia.playfi.tidal.genres_playlists_fragment");
        return intent;
    }
}

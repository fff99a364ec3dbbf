/*
 * Top-level genre list, built on the shared genre list base and set to the GENRES category with
 * genre-type images. It supplies the localized Genres title, a result action, its own success and
 * fail action strings and log tag, and answers true to both boolean hooks.
 */
package com.solrovia.playfi.tidal.ui.genres2;

import com.solrovia.playfi.sdk.tidal.BrowseCategory;
import com.solrovia.playfi.sdk.tidal.ImageUrls;
import com.solrovia.playfi.tidal.ui.widgets.TidalGenreListBase;
import com.polk.playfi.R;

public class GenresMainFragment
        extends TidalGenreListBase {

    @Override
    protected int getPagerAdapter() {
        return 25;
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.playfi.tidal.genres_fragment";
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.Genres);
    }

    @Override
    protected BrowseCategory getGenreType() {
        return BrowseCategory.GENRES;
    }

    @Override
    protected ImageUrls.ImageType getImageType() {
        return ImageUrls.ImageType.TYPE_GENRE;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.tidal.genres_main_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.tidal.genres_main_fail";
    }

    @Override
    protected String getLogTag() {
        return "TidalGenresMainFragment";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected boolean isHomeAsUpEnabled(){
        return true;
    }
}

/*
 * Configures the genre-list base fragment to browse Tidal playlists by mood. It uses the MOODS
 * category, the mood image type and the Tidal_Playlists title string. The other overrides return
 * constants: broadcast action names for the result, more data and failure, a log tag, and up
 * navigation.
 */
package com.solrovia.playfi.tidal.ui.addtoplaylist;

import com.solrovia.playfi.sdk.tidal.BrowseCategory;
import com.solrovia.playfi.sdk.tidal.ImageUrls;
import com.solrovia.playfi.tidal.ui.widgets.TidalGenreListBase;
import com.polk.playfi.R;

public class PlaylistsMainFragment extends TidalGenreListBase {

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.Tidal_Playlists);
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.playfi.tidal.playlists_fragment";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.tidal.playlists_main_success";
    }

    @Override
    protected String shouldShowActionBar() {
        // Despite the boolean-sounding name, this returns the failure broadcast action name.
        return "com.solrovia.playfi.tidal.playlists_main_fail";
    }

    @Override
    protected BrowseCategory getGenreType() {
        return BrowseCategory.MOODS;
    }

    @Override
    protected ImageUrls.ImageType getImageType() {
        return ImageUrls.ImageType.TYPE_MOOD;
    }

    @Override
    protected String getLogTag() {
        return "TidalPlaylistsMainFragment";
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }
}

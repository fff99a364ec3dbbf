/*
 * Lists the albums of one editorial: onCreate reads the editorial name and id that ExploreFragment
 * put in the arguments, and fetchAlbumPage asks DeezerService for that id's albums one page at a
 * time.
 */
package com.solrovia.playfi.deezer.ui.explore;

import android.os.Bundle;

import com.solrovia.playfi.deezer.ui.widgets.AbsAlbumsFragment;
import com.solrovia.playfi.sdk.deezer.AlbumDataSet2;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.polk.playfi.R;

/**
 * Fragment that displays a list of recommended albums.
 */
public class RecommendedAlbumFragment extends AbsAlbumsFragment {

    private String editorialName;
    /**
     * Stays 0 when the fragment has no arguments, so album pages and action strings then use id 0.
     */
    private long editorialId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent only when the fragment was built without setArguments;
        // ExploreFragment sets them on each page it creates.
        if (getArguments() != null) {
            editorialName = getArguments().getString("com.solrovia.playfi.editorial_name");
            editorialId = getArguments().getLong("com.solrovia.playfi.editorial_id");
        }
    }

    @Override
    protected AlbumDataSet2 fetchAlbumPage(int page) {
        // The page number is passed through unchanged together with the editorial id.
        return DeezerService.getInstance().getAlbumDataSetByKey(editorialId, page);
    }

    @Override
    protected int getContextMenuId() {
        return R.menu.deezer_album_menu;
    }

    /**
     * The editorial id is embedded so that each Explore tab's broadcasts stay separate; for
     * example, id 42 gives com.solrovia.playfi.deezer.recommended_albums_42_load_success.
     */
    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.deezer.recommended_albums_" + editorialId + "_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        // Counterpart of getMoreDataAction with a fail suffix; for example, id 42 gives
        // com.solrovia.playfi.deezer.recommended_albums_42_load_fail.
        return "com.solrovia.playfi.deezer.recommended_albums_" + editorialId + "_load_fail";
    }

    @Override
    protected String getLogTag() {
        return "RecommendedAlbumFragment";
    }

    @Override
    protected int getEmptyTextResId() {
        // Supplies the text for the empty state when an editorial has no albums.
        return R.string.No_Albums_Found;
    }
}

package com.solrovia.playfi.qobuz.ui.fragments;

import android.os.Bundle;

import com.solrovia.playfi.qobuz.ui.widgets.AbsAlbumsFragment;
import com.solrovia.playfi.sdk.qobuz.AlbumDataSet;
import com.solrovia.playfi.sdk.qobuz.QobuzConstants;
import com.solrovia.playfi.sdk.qobuz.QobuzException;

/**
 * The fragment that corresponds to the "Recommended Albums" screen of the app. Accessed by
 * browsing Featured Albums in different categories.
 */
public class RecommendedAlbumsFragment extends AbsAlbumsFragment{

    /**
     * Recommendation type extra to get albums.
     */
    private QobuzConstants.FeaturedAlbumType recommendationType;

    /**
     * Recommendation title extra.
     */
    private String recommendationTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // When arguments exist but lack the type, this is null; the new-releases default
            // applies only when there are no arguments at all.
            recommendationType = (QobuzConstants.FeaturedAlbumType) args.getSerializable("com.solrovia.playfi.qobuz.extra.recommendation_type");
            recommendationTitle = args.getString("com.solrovia.playfi.qobuz.extra.recommendation_title");
        } else {
            // Without arguments the title stays null.
            recommendationType = QobuzConstants.FeaturedAlbumType.FEATURED_ALBUM_NEW_RELEASES;
        }
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.qobuz.ui.recommended.albums_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.qobuz.ui.recommended.albums_fail";
    }

    @Override
    protected CharSequence getTitle() {
        // May be null, as set in onCreate().
        return recommendationTitle;
    }

    @Override
    protected String getLogTag() {
        return "RecommendedAlbumsFragment";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    /**
     * Retrieves the albums of the recommendation type read from the arguments.
     *
     * @param offset An Int containing the offset of the data to return (i.e. skip this number or results).
     * @param limit  An Int containing how much data to return.
     * @return A {@link AlbumDataSet} object containing the data returned from Qobuz.
     * @throws QobuzException if we could not retrieve the data from Qobuz
     */
    @Override
    protected AlbumDataSet executeTask(int offset, int limit) throws QobuzException {
        // An empty string is passed first; offset and limit are forwarded unchanged, and the type
        // may be null as noted in onCreate().
        return qobuzManager.getAlbumList("", recommendationType, offset, limit);
    }
}

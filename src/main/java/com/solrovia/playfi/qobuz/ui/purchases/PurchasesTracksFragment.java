/*
 * Supplies the purchased-tracks page to AbsTracksFragment. fetchTracks uses the api object the
 * base passes in rather than a stored manager. It calls getAlbumsByArtist with empty strings,
 * false and purchase type TRACKS, keeps only the track data set, and ignores the extra argument.
 * The other overrides return fixed action strings, the track menu, an empty-list message and a log
 * tag.
 */
package com.solrovia.playfi.qobuz.ui.purchases;

import com.solrovia.playfi.qobuz.ui.widgets.AbsTracksFragment;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.QobuzConstants;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.solrovia.playfi.sdk.qobuz.TrackDataSet;
import com.polk.playfi.R;

public class PurchasesTracksFragment extends AbsTracksFragment {

    @Override
    public TrackDataSet fetchTracks(QobuzApi api, int offset, int limit, Object extra) throws QobuzException {
        return api.getAlbumsByArtist("", "", false, QobuzConstants.PurchaseType.TRACKS, offset, limit).getTrackDataSet();
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.qobuz.ui.purchases.tracks_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.qobuz.ui.purchases.tracks_fail";
    }

    @Override
    protected int getItemDisplayMode() {
        // Returns a menu resource id, the same kind of value the albums page returns from
        // getMenuRes.
        return R.menu.qobuz_track_menu;
    }

    @Override
    protected int getEmptyMessageId() {
        return R.string.No_Tracks_Available_In_Your_Purchases;
    }

    @Override
    protected String getLogTag() {
        return "QobuzPurchasesTracksFragment";
    }
}

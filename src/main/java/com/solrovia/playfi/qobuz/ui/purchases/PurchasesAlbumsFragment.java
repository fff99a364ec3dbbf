/*
 * Supplies the purchased-albums page to the AbsAlbumsFragment base, which handles paging and list
 * display. Its one data call asks qobuzManager for purchase type ALBUMS, passing empty strings,
 * false and the base's offset and limit, and keeps only the album data set. The other overrides
 * return fixed broadcast actions, the album menu, an empty-list message and a log tag.
 */
package com.solrovia.playfi.qobuz.ui.purchases;

import com.solrovia.playfi.qobuz.ui.widgets.AbsAlbumsFragment;
import com.solrovia.playfi.sdk.qobuz.AlbumDataSet;
import com.solrovia.playfi.sdk.qobuz.QobuzConstants;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.polk.playfi.R;

public class PurchasesAlbumsFragment extends AbsAlbumsFragment {

    @Override
    protected AlbumDataSet executeTask(int offset, int limit) throws QobuzException {
        return qobuzManager.getAlbumsByArtist("", "", false, QobuzConstants.PurchaseType.ALBUMS, offset, limit).getAlbumDataSet();
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.qobuz.ui.purchases.albums_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.qobuz.ui.purchases.albums_fail";
    }

    @Override
    protected int getMenuRes() {
        return R.menu.qobuz_album_menu;
    }

    @Override
    protected int getEmptyMessageId() {
        return R.string.No_Albums_Available_In_Your_Purchases;
    }

    @Override
    protected String getLogTag() {
        return "QobuzPurchasesAlbumsFragment";
    }
}

/*
 * Lists the signed-in user's Qobuz playlists page by page and keeps that list in step with
 * playlist changes made elsewhere. FetchPlaylistsTask fetches one page by offset and limit, then
 * broadcasts either the page with a NoMoreData flag or an error code. readItemCount merges each
 * received page into the cached mUserPlaylists, and buildItems turns that cache into list rows. A
 * local BroadcastReceiver, registered when the content view is built and unregistered in
 * onDestroyView, patches names after a rename. After deletes and other changes it drops the cache
 * and reloads. Clearing mUserPlaylists before reloadListView makes the next page replace the cache
 * instead of extending it.
 */
package com.solrovia.playfi.qobuz.ui.playlists;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.qobuz.ui.QobuzManager;
import com.solrovia.playfi.qobuz.ui.refresh.Refreshable;
import com.solrovia.playfi.qobuz.ui.widgets.AlbumArtistPlaylistMenuFragment;
import com.solrovia.playfi.sdk.qobuz.Image;
import com.solrovia.playfi.sdk.qobuz.Playlist;
import com.solrovia.playfi.sdk.qobuz.PlaylistDataSet;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.QobuzErrorCode;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.solrovia.playfi.sdk.qobuz.QobuzConstants.SortOrder;
import com.solrovia.playfi.sdk.qobuz.UserPlaylists;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class UserPlaylistsFragment extends AlbumArtistPlaylistMenuFragment implements Refreshable {

    // constants
    private static final String TAG = "PlaylistFragment";

    // local members
    private UserPlaylists mUserPlaylists;
    protected QobuzApi mQobuzManager;
    /**
     * Created and registered in createContentView and unregistered in onDestroyView; the two calls
     * must stay paired.
     */
    private BroadcastReceiver playlistReceiver;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mQobuzManager = QobuzApi.getInstance();
        // Lets the fragment add to the options menu; readItemCount invalidates that menu after the
        // first page.
        setHasOptionsMenu(true);
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.createContentView(context, container, savedInstanceState);

        // This receiver gets rename, delete, unsubscribe, add-to-playlist and track-update
        // results; PlaylistTaskDialog sends the rename and delete broadcasts.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.playfi.qobuz.rename_playlist_success");
        intentFilter.addAction("com.solrovia.playfi.qobuz.delete_playlist_success");
        intentFilter.addAction("com.solrovia.playfi.qobuz.unsubscribe_playlist_success");
        intentFilter.addAction("com.solrovia.playfi.qobuz.add_to_playlist_success");
        intentFilter.addAction("com.solrovia.playfi.qobuz.update_playlist_tracks_success_intent_action");
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "com.solrovia.playfi.qobuz.rename_playlist_success":
                        // A rename is applied only while the session reports "PlaylistsFragment"
                        // open.
                        if (QobuzManager.getInstance().getSession().isFragmentOpen("PlaylistsFragment")) {
                            //update the list
                            Playlist playlist = (Playlist) intent.getSerializableExtra("com.solrovia.playfi.qobuz.extra.playlist");
                            String playlistName = playlist.getName();
                            String playlistId = String.valueOf(playlist.getPlaylistId());
                            if (mUserPlaylists != null && mUserPlaylists.getPlaylistDataSet() != null) {
                                Playlist[] playlistArray = mUserPlaylists.getPlaylistDataSet().getItems();
                                // Ids are compared as strings, ignoring case, and every match gets
                                // the new name. For example, a renamed playlist with id 42 matches
                                // the cached entry whose id also prints as "42". The cache is
                                // edited in place and the rows are rebuilt with no network call.
                                for (Playlist playlistToCheck : playlistArray) {
                                    if (String.valueOf(playlistToCheck.getPlaylistId()).equalsIgnoreCase(playlistId)) {
                                        playlistToCheck.setName(playlistName);
                                    }
                                }
                                mUserPlaylists.getPlaylistDataSet().setItems(playlistArray);
                                ArrayList items2 = new ArrayList<>(UserPlaylistsFragment.this.buildItems(UserPlaylistsFragment.this.mUserPlaylists));
                                UserPlaylistsFragment.this.setItems(items2);
                            }
                        }
                        break;
                    case "com.solrovia.playfi.qobuz.delete_playlist_success":
                    case "com.solrovia.playfi.qobuz.unsubscribe_playlist_success":
                    case "com.solrovia.playfi.qobuz.add_to_playlist_success":
                    case "com.solrovia.playfi.qobuz.update_playlist_tracks_success_intent_action":
                        // These changes can alter which playlists exist or what they contain, so
                        // the cache is dropped and the list is reloaded instead of patched.
                        if (QobuzManager.getInstance().getSession().isFragmentOpen("PlaylistsFragment")) {
                            //get fresh data
                            mUserPlaylists = null;
                            reloadListView();
                        }
                        break;
                    default:
                        // Unlike the cases above, this branch reloads without checking whether the
                        // playlists screen is open.
                        mUserPlaylists = null;
                        reloadListView();
                        break;
                }
            }
        };
        getBroadcastManager().registerReceiver(playlistReceiver, intentFilter);

        return contentView;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return this.getString(R.string.Playlists);
    }

    @Override
    protected List<ListItemData> buildItems(Object resultSet) {
        // Only a UserPlaylists result is accepted; any other type throws IllegalStateException.
        // The data set itself must be non-null, while a null item array gives an empty list.
        if (resultSet instanceof UserPlaylists) {

            List<ListItemData> result = new ArrayList<>();

            PlaylistDataSet playlistDataSet = ((UserPlaylists) resultSet).getPlaylistDataSet();
            if (playlistDataSet.getItems() != null) {
                for (Playlist playlist : playlistDataSet.getItems()) {
                    ListItemData listItemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
                    String playlistName = playlist.getName();
                    String ownerName = "";
                    if (playlist.getOwner() != null) {
                        ownerName = playlist.getOwner().getName();
                    }
                    String payLoad = playlist.getAlbumArtURI(Image.ImageSize.MEDIUM);

                    // An empty owner name stays empty. Any other owner name is wrapped with the
                    // Playlist_Owner_Name format string before it becomes the label.
                    if (StringUtils.isNotEmpty(ownerName)) {
                        ownerName = String.format(Locale.getDefault(), this.getString(R.string.Playlist_Owner_Name), ownerName);
                    }
                    listItemData.setTitle(playlistName);
                    listItemData.setLabel(ownerName);
                    // In these rows the caption holds the medium-size album art URI, rows holds
                    // the fallback art drawable and columns holds the context menu resource.
                    listItemData.setCaption(payLoad);
                    // default album art
                    listItemData.setRows(R.drawable.qobuz_playlist_art_default);
                    // playlist
                    listItemData.setPayload(playlist);
                    // context menu
                    listItemData.setColumns(R.menu.qobuz_playlist_menu);
                    result.add(listItemData);
                }
            }

            return result;
        } else {
            throw new IllegalStateException("getListDataSet invoked with a type other than UserPlaylists");
        }
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData listItemData) {
        // A playlist is opened by broadcasting its object with the playlist_contents_fragment
        // action; whoever receives that broadcast loads the next screen.
        Playlist playlist = (Playlist) listItemData.getPayload();

        // load new fragment
        Intent i = new Intent();
        i.setAction("com.solrovia.playfi.qobuz.playlist_contents_fragment");
        i.putExtra("com.solrovia.playfi.qobuz.extra.playlist", playlist);
        getBroadcastManager().sendBroadcast(i);
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // The root of the inflated layout is cast to TextView, so generic_emptyview_text must stay
        // a single TextView.
        View view = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView)view).setText(getEmptyMessageId());
        return view;
    }

    protected int getEmptyMessageId() {
        return R.string.No_Content_Message;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;   // NA
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Qobuz;
    }

    @Override
    protected int getPagerAdapter() {
        return 20;
    }

    @Override
    protected Object refreshTabs() {
        // Returns the cached result set, which is null until the first page has been read.
        return mUserPlaylists;
    }

    @Override
    protected PriorityAsyncTask<Void,Void,?> createTask(int offset, int itemsPerPage) {
        return new FetchPlaylistsTask(offset, itemsPerPage);
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        // Shows the same short failure toast whatever the intent contains.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent intent) {
        int totalPlaylist = 0;
        UserPlaylists userPlaylists = (UserPlaylists) intent.getSerializableExtra("ResultSet");

        // A result with no data set or no items leaves the cache as it was and reports 0 items.
        if (userPlaylists != null && userPlaylists.getPlaylistDataSet() != null && userPlaylists.getPlaylistDataSet().getItems() != null) {
            if (mUserPlaylists != null) {
                // Example: 20 cached playlists plus a page at offset 20 with 15 items and total 35
                // give a 35-item array, total 35 and offset 20. The method returns 15, the size of
                // this page only. The paging fields are copied from the newest page, not worked
                // out for the combined set.
                PlaylistDataSet temp = new PlaylistDataSet();

                // fetch the new data
                PlaylistDataSet curPlaylistDataSet = userPlaylists.getPlaylistDataSet();
                // concatenate items
                Playlist[] comboItems = (Playlist[]) ArrayUtils.addAll(mUserPlaylists.getPlaylistDataSet().getItems(), curPlaylistDataSet.getItems());

                temp.setItems(comboItems);
                temp.setTotal(curPlaylistDataSet.getTotal());
                temp.setItemsCount(curPlaylistDataSet.getItemsCount());
                temp.setLimit(curPlaylistDataSet.getLimit());
                temp.setOffset(curPlaylistDataSet.getOffset());

                mUserPlaylists.setPlaylistDataSet(temp);
            } else {
                mUserPlaylists = userPlaylists;
            }

            Playlist[] curPaginationList = userPlaylists.getPlaylistDataSet().getItems();
            totalPlaylist = curPaginationList == null ? 0 : curPaginationList.length;
        }

        // The stored offset is that of the latest page, so the options menu is invalidated only
        // after the first page, at offset 0, is read.
        if (getActivity() != null && mUserPlaylists != null && mUserPlaylists.getPlaylistDataSet() != null
                && mUserPlaylists.getPlaylistDataSet().getOffset() == 0) {
            getActivity().supportInvalidateOptionsMenu();
        }

        return totalPlaylist;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.qobuz.ui.playlists.user_playlist_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.qobuz.ui.playlists.user_playlist_fail";
    }

    @Override
    protected void saveResultSet(Bundle bundle, String extra) {
        // The whole accumulated cache is saved, so a restored fragment comes back with every page
        // it had already read.
        bundle.putSerializable(extra, this.mUserPlaylists);
    }

    @Override
    protected void restoreResultSet(Bundle bundle, String extra) {
        this.mUserPlaylists = (UserPlaylists) bundle.getSerializable(extra);
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public void refresh() {
        // only refresh if playlists is opened and we've already retrieved data
        if (QobuzManager.getInstance().getSession().isFragmentOpen("PlaylistsFragment")
                && mUserPlaylists != null) {
            //get fresh data
            mUserPlaylists = null;
            reloadListView();
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in createContentView; without it the receiver would keep
        // firing after the view is gone.
        getBroadcastManager().unregisterReceiver(playlistReceiver);
    }

    // CHILD ASYNCTASK CLASSES ////////////////////////////////////////////////////////////////////////////////

    private class FetchPlaylistsTask extends DefaultPriorityAsyncTask<Void, Void, QobuzErrorCode> {
        private int offset;
        private final int limit;
        private UserPlaylists result;

        public FetchPlaylistsTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected QobuzErrorCode doInBackground(Void... params) {
            QobuzErrorCode qobuzErrorCode = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;
            // Unless both a session token and a user id are present, no request is made and
            // PLAYFI_QOBUZ_REQ_ERROR_UNAUTH is returned.
            String session = mQobuzManager.getSessionToken();
            String userId = mQobuzManager.getUserId();

            if (StringUtils.isNotEmpty(session) && StringUtils.isNotEmpty(userId)) {
                try {
                    // Playlists are requested in ascending order. A QobuzException leaves result
                    // null and returns its error enum.
                    this.result = mQobuzManager.getUserPlaylists(session, userId, SortOrder.ORDER_ASCENDING, offset, limit);
                } catch (QobuzException e) {
                    e.printStackTrace();
                    qobuzErrorCode = e.getErrorEnum();
                }
            } else {
                qobuzErrorCode = QobuzErrorCode.PLAYFI_QOBUZ_REQ_ERROR_UNAUTH;
            }
            return qobuzErrorCode;
        }

        @Override
        protected void onPostExecute(QobuzErrorCode errorCode) {
            sendResultBroadcast(errorCode);
        }

        protected void sendResultBroadcast(QobuzErrorCode errorCode) {
            // result is read only on success, where getUserPlaylists returned without throwing.
            if (errorCode == QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS) {
                Intent resultIntent = new Intent();
                resultIntent.setAction(getMoreDataAction());
                resultIntent.putExtra("ResultSet", result);
                PlaylistDataSet playlistDataSet = result.getPlaylistDataSet();
                // NoMoreData is true when this page reaches the total. Offset 20 with 15 items and
                // total 35 gives 35 == 35, so true; offset 0 with 20 items gives false. A null
                // data set or item array also gives false.
                resultIntent.putExtra("NoMoreData", playlistDataSet != null && playlistDataSet.getItems() != null && (playlistDataSet.getItems().length + playlistDataSet.getOffset() == playlistDataSet.getTotal()));
                getBroadcastManager().sendBroadcast(resultIntent);
            } else {
                Intent resultIntent = new Intent();
                // Failures use the action returned by shouldShowActionBar and carry the error enum
                // in the error_code_enum extra.
                resultIntent.setAction(shouldShowActionBar());
                resultIntent.putExtra("com.solrovia.playfi.qobuz.extra.error_code_enum", errorCode);
                getBroadcastManager().sendBroadcast(resultIntent);
            }
        }
    }
}

/*
 * Shows the tracks of one album, identified by the album extras in the fragment arguments, with
 * the album art and names in the header and a favorite toggle in the options menu. getTaskConfig
 * adds albumId to the loader config, and loadTrack casts that id back to long to fetch the album's
 * tracks. Removing a favorite goes through a confirmation: onOptionsItemSelected broadcasts a
 * launch_alert_dialog request carrying AlertTask.DELETE_ALBUM_CONTENT. When AlertDialogFragment
 * confirms that task, it broadcasts launch_delete_album_task, and the receiver registered in
 * createContentView then calls toggleFavorite.
 */
package com.solrovia.playfi.deezer.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.deezer.ui.favorites.MenuFavoriteController;
import com.solrovia.playfi.deezer.ui.widgets.AbsTracksFragment;
import com.solrovia.playfi.deezer.ui.widgets.TrackLoaderFactory;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.deezer.DeezerTrack;
import com.polk.playfi.R;

public class AlbumContentsFragment extends AbsTracksFragment implements Refreshable {

    /*** Fields ***/
    /**********************************************************************************************/
    // intent extras
    private long albumId;
    private String albumName;
    private String albumImageUrl;
    private String albumBackgroundImageUrl;
    private String artistName;
    /**
     * Read once from the arguments in onCreate and not reassigned in this class.
     */
    private boolean isFavorited;
    /**
     * Captured in onPrepareOptionsMenu so that the receiver can pass it to toggleFavorite when the
     * delete broadcast arrives outside a menu callback.
     */
    private MenuItem favoriteMenuItem;

    private BroadcastReceiver receiver;
    private MenuFavoriteController favoriteHelper;

    /*** Lifecycle ***/
    /**********************************************************************************************/
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fetched on each attach from the shared DeezerMainController, using the attaching
        // context.
        favoriteHelper = DeezerMainController.getInstance().getMenuFavoriteController(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so that onPrepareOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        albumId = arguments.getLong("com.solrovia.playfi.deezer.extra.album_id");
        albumName = arguments.getString("com.solrovia.playfi.deezer.extra.album_name");
        albumImageUrl = arguments.getString("com.solrovia.playfi.deezer.extra.album_image_url");
        albumBackgroundImageUrl = arguments.getString("com.solrovia.playfi.deezer.extra.album_background_image_url");
        artistName = arguments.getString("com.solrovia.playfi.deezer.extra.artist_name");
        isFavorited = arguments.getBoolean("com.solrovia.playfi.extra.is_favorited_album");
    }


    /*** Fragment Methods ***/
    /**********************************************************************************************/
    @Override
    protected int getEmptyTextResId() {
        return R.string.No_Content_Message;
    }

    @Override
    protected View createContentView(Context sourceContext, ViewGroup container, Bundle savedInstanceState) {
        View root = super.createContentView(sourceContext, container, savedInstanceState);

        // Only these two actions are registered, both on the local broadcast manager.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.deezer.launch_delete_album_task");
        filter.addAction("com.solrovia.playfi.deezer.update_favorite_albums");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "com.solrovia.playfi.deezer.launch_delete_album_task": {
                        // Reached when AlertDialogFragment confirms DELETE_ALBUM_CONTENT; the
                        // toggle uses the menu item captured in onPrepareOptionsMenu.
                        favoriteHelper.toggleFavorite(albumId, albumName, isFavorited, favoriteMenuItem, MenuFavoriteController.FavoriteType.ALBUM, getActivity());
                        break;
                    }
                    case "com.solrovia.playfi.deezer.update_favorite_albums": {
                        // Only a page that was opened for a favorited album asks to be popped when
                        // the favorite albums change.
                        if (isFavorited) {
                            Intent i = new Intent("com.solrovia.playfi.deezer.pop_album_contents");
                            getBroadcastManager().sendBroadcast(i);
                        }
                        break;
                    }
                    default: {
                        resultSet = null;
                        reloadListView();
                    }
                }
            }
        };
        // Paired with unregisterReceiver in onDestroyView, which ties the receiver to the view's
        // lifetime.
        getBroadcastManager().registerReceiver(receiver, filter);

        return root;
    }

    @Override
    protected String getLogTag() {
        return "DeezerAlbumContentsFragment";
    }

    @Override
    protected boolean shouldShowSingleTab() {
        return true;
    }

    @Override
    protected int getOptionsMenuRes() {
        return R.menu.deezer_albums_options_menu;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected boolean shouldShowPrimaryArt() {
        return true;
    }

    @Override
    protected boolean isAlbumContext() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return albumName;
    }

    @Override
    protected String getHeaderText1() {
        return albumName;
    }

    @Override
    protected String getHeaderText2() {
        return artistName;
    }

    @Override
    protected String getHeaderBackgroundArtUrl() {
        // Falls back to the regular album art when no separate background URL was given.
        return (albumBackgroundImageUrl != null) ? albumBackgroundImageUrl : albumImageUrl;
    }

    @Override
    protected String getOffscreenLimit() {
        return albumImageUrl;
    }

    @Override
    protected int readItemCount(Intent intent) {
        // Invalidating around the base count makes onPrepareOptionsMenu run again and recheck
        // resultSet, which decides whether the favorite item is shown.
        if (getActivity() != null)
            getActivity().supportInvalidateOptionsMenu();

        int count = super.readItemCount(intent);

        if (getActivity() != null)
            getActivity().supportInvalidateOptionsMenu();

        return count;
    }

    @Override
    protected TrackListType getListType() {
        return TrackListType.TYPE_ALBUM;
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.deezer.album_tracks_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.deezer.album_tracks_success";
    }

    @Override
    public DeezerTrack loadTrack(DeezerService deezerManager, int offset, Object id) {
        // The id is the albumId set in getTaskConfig; the cast unboxes it, so it must be a Long.
        return deezerManager.getAlbumTracks((long) id, offset);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.addToFavorite: {
                // The item's current title decides the path: when it reads Remove From Favorites a
                // confirmation is requested, otherwise the favorite is toggled right away.
                if (item.getTitle().toString().equals(getString(R.string.Remove_From_Favorites))) {
                    // The extras use the keys that AlertDialogFragment reads from its arguments,
                    // and the positive text is upper-cased.
                    Intent i = new Intent("com.solrovia.playfi.deezer.launch_alert_dialog");
                    i.putExtra("alert_dialog_title", getResources().getString(R.string.Delete_Album));
                    i.putExtra("alert_dialog_message", String.format(getString(R.string.Album_Delete_Message), albumName));
                    i.putExtra("alert_dialog_positive_button_text", getResources().getString(R.string.Yes).toUpperCase());
                    i.putExtra("alert_dialog_negative_button_text", getResources().getString(R.string.No));
                    i.putExtra("alert_dialog_task_enum", AlertDialogFragment.AlertTask.DELETE_ALBUM_CONTENT);
                    getBroadcastManager().sendBroadcast(i);
                } else {
                    favoriteHelper.toggleFavorite(albumId, albumName, isFavorited, item, MenuFavoriteController.FavoriteType.ALBUM, getActivity());
                }
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    @Override
    public void reloadIfStale() {

        // A true result from removeItem for this key marks the list stale; the data is dropped and
        // reloaded only if some had already loaded.
        if (DeezerMainController.getInstance().getSuggestionStore().removeItem("AlbumContentsFragment")) {
            if (resultSet != null) {
                resultSet = null;
                reloadListView();
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.addToFavorite);
        if (item != null) {
            favoriteMenuItem = item;
            // Hidden until tracks have loaded, then shown disabled. addFavorite takes the
            // item from there.
            if (resultSet != null) {
                item.setVisible(true);
                item.setEnabled(false);
                favoriteHelper.addFavorite(albumId, item, MenuFavoriteController.FavoriteType.ALBUM, getActivity());
            } else {
                item.setVisible(false);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration made in createContentView.
        getBroadcastManager().unregisterReceiver(receiver);

        super.onDestroyView();
    }

    @Override
    protected Object getTaskConfig() {
        // Adds albumId to the base loader config as the argument that loadTrack later casts back
        // to long.
        TrackLoaderFactory args = (TrackLoaderFactory) super.getTaskConfig();
        args.setArgument(albumId);
        return args;
    }
}

/*
 * Shows the local library's folders as a fast-scrolling indexed list and turns a tap into a
 * broadcast that opens a folder's songs. loadItems fetches MediaItem records from playbackManager
 * while the local-media permissions are held. buildItems maps the inherited items list to rows
 * titled with each item's genre name and carrying its folder URI as payload. onItemSelected reads
 * rows back by position and onItemLongClick by payload. The menuVisible flag, set only in
 * setMenuVisibility, decides whether permissions may be requested and whether the list reloads.
 */
package com.solrovia.playfi.mediabrowser.ui.category;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.mediabrowser.MediaBrowserManager;
import com.solrovia.playfi.mediabrowser.ui.IndexedMediaBrowserFragment;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.core.MediaCategory;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Fragment listing the folders of the local media library.
 * </p>
 */
public class FoldersFragment extends IndexedMediaBrowserFragment {

    private final String logPrefix = "FoldersFragment - ";
    /**
     * Last value given to setMenuVisibility, false until the first call. It is read by loadItems,
     * onItemSelected, shouldHandleContentChange and onResume.
     */
    private boolean menuVisible;

    @Override
    protected String getLogTag() {
        return "MediaFoldersFragment";
    }

    @Override
    protected MediaCategory getPlaybackSource() {
        return MediaCategory.FOLDERS;
    }

    /***************************************
     * Folders Fragment data manager code
     ***************************************/
    @Override
    protected ArrayList<MediaItem> loadItems() {
        ArrayList<MediaItem> return_array = null;

        // Because of the short-circuit, checkAndRequestPermissions is called only when a
        // permission is missing and this page is visible. Otherwise the method falls through and
        // returns null.
        if (getPermissionHelper().areAllPermissionsGranted() || (menuVisible && getPermissionHelper().checkAndRequestPermissions(R.string.Runtime_Permission_Local_Media_Requirement))) {

            boolean refresh = needsRefresh();
            if (refresh) {

                // Store the last time we loaded the folders on MB
                MediaBrowserManager.getInstance().recordAccessTime(getCacheKey());
            }
            // The refresh flag read once above goes to getOffline, and its result is returned
            // unchanged.
            return_array = playbackManager.getOffline(refresh);
        }

        return return_array;
    }

    @Override
    protected String getCacheKey() {
        return "com.solrovia.playfi.mediabrowser.FoldersFragment";
    }

    @Override
    protected boolean shouldHandleContentChange() {
        return menuVisible;
    }

    @Override
    protected boolean isFastScrollEnabled() {
        return true;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        AppLog.info(logTag, "setMenuVisibility this [" + this + "], visible: " + menuVisible);
        super.setMenuVisibility(menuVisible);

        // Stored before the refresh below, so reads of menuVisible during reloadListView or
        // refreshAdapter see the new value.
        this.menuVisible = menuVisible;

        if (menuVisible && hasAdapter()) {

            // Check if we need a refresh before refreshing the adapter data. If a
            // refresh is needed, perform a complete refresh. If a refresh is not
            // needed, perform a lightweight refresh.
            if (needsRefresh()) {
                reloadListView();
            } else {
                refreshAdapter(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming triggers only a full reload, and only when visible, needsRefresh returns true
        // and an adapter exists.
        if (menuVisible && needsRefresh() && hasAdapter()) {
            reloadListView();
        }
    }

    @Override
    protected View createEmptyView(final LayoutInflater inflater) {
        View emptyView = inflater.inflate(R.layout.mediabrowser_emptyview_text, null, false);
        ((TextView) emptyView).setText(R.string.No_songs_are_loaded_on_this_device);
        return emptyView;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.mediabrowser.folders_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.mediabrowser.folders_load_fail";
    }

    @Override
    protected boolean onItemLongClick(ListItemData item, int position) {

        // Returns true only when the active zone's player is prepared or active on local media,
        // its current item's folder URI equals this row's payload ignoring case, and
        // getDefaultModule returns FOLDERS. A null URI on either side gives false.
        MediaCategory playbackSource = playbackManager.getDefaultModule();
        SpeakerEnums.ZoneLayout currentZone = appSettings.getActiveZone();
        if ((player.isPrepared(currentZone) || player.isActive(currentZone))
                && player.getSourceType(currentZone) == PlayerTypes.MusicService.LOCAL_MEDIA) {
            MediaItem currentlyPlayingItem = player.getCurrentItem(currentZone);
            if (currentlyPlayingItem != null) {
                String currentlyPlayingItemFolderURI = currentlyPlayingItem.getFolderURI();
                String itemFolderURI = (String) item.getPayload();
                if (currentlyPlayingItemFolderURI != null && itemFolderURI != null
                        && currentlyPlayingItemFolderURI.equalsIgnoreCase(itemFolderURI)
                        && getPlaybackSource() == playbackSource) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected List<ListItemData> buildItems(Object data) {

        // The data argument is unused. Rows follow items order, so row i matches items.get(i) for
        // onItemSelected.
        List<ListItemData> listItems = new ArrayList<>();

        int size = items.size();
        for (int i = 0; i < size; i++) {
            ListItemData item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON);
            item.setTitle(items.get(i).getGenreName());
            item.setPayload(items.get(i).getFolderURI());

            String uri = "file://" + items.get(i).getAlbumArtURI();
            item.setCaption(uri);
            listItems.add(item);
        }

        return listItems;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {

        if (getPermissionHelper().areAllPermissionsGranted() || (menuVisible && getPermissionHelper().checkAndRequestPermissions(R.string.Runtime_Permission_Local_Media_Requirement))) {

            // The count comes from indexOfGenre on the item's genre name. Below 1, a toast is
            // shown and nothing is broadcast.
            int numberOfItems = playbackManager.indexOfGenre(items.get(position)
                            .getGenreName());

            AppLog.debug(logTag, logPrefix + "numberOfItems - " + numberOfItems);
            if (numberOfItems < 1) {
                Toast.makeText(getActivity().getApplicationContext(),
                        R.string.No_songs_folder,
                        Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.mediabrowser.songs_of_a_folder_fragment");
                intent.putExtra("com.solrovia.playfi.mediabrowser.extra.name", items.get(position).getGenreName());
                // The broadcast carries the item's genre name, genre id and the FOLDERS category,
                // not the folder URI used as the row payload.
                intent.putExtra("com.solrovia.playfi.mediabrowser.extra.id", items.get(position).getGenreId());
                intent.putExtra("com.solrovia.playfi.mediabrowser.extra.category", MediaCategory.FOLDERS);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }
}

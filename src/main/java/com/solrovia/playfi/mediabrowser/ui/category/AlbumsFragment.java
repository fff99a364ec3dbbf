/*
 * Shows the local library's albums as a fast-scrolling indexed list and turns a tap into a
 * broadcast that opens that album's songs. loadItems fetches MediaItem records from
 * playbackManager, but only while the local-media permissions are held. buildItems then turns the
 * inherited items list into rows whose payload is the album id. onItemSelected reads rows back by
 * position and onItemLongClick by payload. The menuVisible flag is set only in setMenuVisibility
 * and decides whether permissions may be requested and whether the list reloads.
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
 * Fragment listing the albums of the local media library.
 * </p>
 */
public class AlbumsFragment extends IndexedMediaBrowserFragment {

    private final String logPrefix = "AlbumsFragment - ";
    /**
     * Holds the last value passed to setMenuVisibility and is false until that is first called.
     * loadItems, onItemSelected, shouldHandleContentChange and onResume all read it.
     */
    private boolean menuVisible;

    @Override
    protected String getLogTag() {
        return "MediaAlbumsFragment";
    }

    @Override
    protected MediaCategory getPlaybackSource() {
        return MediaCategory.ALBUMS;
    }

    /***********************************
     * Album Fragment data manager code
     ***********************************/
    @Override
    protected ArrayList<MediaItem> loadItems() {
        ArrayList<MediaItem> return_array = null;

        // Order matters here: checkAndRequestPermissions is reached only when some permission is
        // still missing and the menu is visible, so a hidden page never calls it. If neither side
        // holds, nothing is loaded and null is returned.
        if (getPermissionHelper().areAllPermissionsGranted() || (menuVisible && getPermissionHelper().checkAndRequestPermissions(R.string.Runtime_Permission_Local_Media_Requirement))) {

            // needsRefresh is read once, so the same answer decides both whether the access time
            // is recorded under getCacheKey and which flag the loader gets.
            boolean refresh = needsRefresh();
            if (refresh) {

                // Store the time we loaded the albums in MB
                MediaBrowserManager.getInstance().recordAccessTime(getCacheKey());
            }

            // The refresh flag is forwarded to getDownloaded, and whatever it returns is handed
            // back unchanged.
            return_array = playbackManager.getDownloaded(refresh);
        }

        return return_array;
    }

    @Override
    protected String getCacheKey() {
        return "com.solrovia.playfi.mediabrowser.AlbumsFragment";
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

        // The field is assigned before the refresh below, so anything that reads menuVisible
        // during reloadListView or refreshAdapter already sees the new value.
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
        // On resume there is no lightweight path: the list is fully reloaded only when the page is
        // visible, needsRefresh returns true and an adapter exists, and is otherwise left as it
        // is.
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
        // Success action for an album load; shouldShowActionBar below returns the matching failure
        // action string.
        return "com.solrovia.playfi.mediabrowser.albums_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.mediabrowser.albums_load_fail";
    }

    @Override
    protected boolean onItemLongClick(ListItemData item, int position) {

        // Returns true only when all of these hold: the active zone's player is prepared or active
        // and its source is local media, it has a current item, that item's album id equals this
        // row's payload ignoring case, and getDefaultModule returns ALBUMS. For example, payload
        // "a1" against a playing album id "A1" passes, while a null id on either side gives false.
        MediaCategory playbackSource = playbackManager.getDefaultModule();
        SpeakerEnums.ZoneLayout currentZone = appSettings.getActiveZone();
        if ((player.isPrepared(currentZone) || player.isActive(currentZone))
                && player.getSourceType(currentZone) == PlayerTypes.MusicService.LOCAL_MEDIA) {
            MediaItem currentlyPlayingItem = player.getCurrentItem(currentZone);
            if (currentlyPlayingItem != null) {
                String currentlyPlayingItemAlbumId = currentlyPlayingItem.getAlbumId();
                String itemAlbumId = (String) item.getPayload();
                if (currentlyPlayingItemAlbumId != null && itemAlbumId != null
                        && currentlyPlayingItemAlbumId.equalsIgnoreCase(itemAlbumId)
                        && getPlaybackSource() == playbackSource) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected List<ListItemData> buildItems(Object data) {
        List<ListItemData> listItems = new ArrayList<>();

        // The data argument is not read. Rows are built from items in order, so row i always
        // matches items.get(i), which onItemSelected relies on.
        int size = items.size();
        for (int i = 0; i < size; i++) {
            ListItemData item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON);
            item.setTitle(items.get(i).getAlbumName());
            item.setLabel(items.get(i).getArtistName());
            item.setPayload(items.get(i).getAlbumId());

            String uri = "file://" + items.get(i).getAlbumArtURI();
            item.setCaption(uri);
            listItems.add(item);
        }
        return listItems;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {

        if (getPermissionHelper().areAllPermissionsGranted() || (menuVisible && getPermissionHelper().checkAndRequestPermissions(R.string.Runtime_Permission_Local_Media_Requirement))) {
            AppLog.info(logTag, logPrefix + "Permission - checkSelfPermission - GRANTED");

            // position indexes items directly. A song count below 1 for that album shows a toast
            // and sends nothing.
            int numberOfItems = playbackManager.countSongsByAlbum(items.get(position).getAlbumId());

            AppLog.debug(logTag, logPrefix + "numberOfItems - " + numberOfItems);
            if (numberOfItems < 1) {
                Toast.makeText(getActivity()
                                .getApplicationContext(),
                        "There are no songs for this album. Select a different album.",
                        Toast.LENGTH_LONG)
                        .show();
            } else {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.mediabrowser.songs_of_an_album_fragment");
                intent.putExtra("com.solrovia.playfi.mediabrowser.extra.name",
                        items.get(position)
                                .getAlbumName());
                intent.putExtra("com.solrovia.playfi.mediabrowser.extra.id",
                        items.get(position)
                                .getAlbumId());
                intent.putExtra("com.solrovia.playfi.mediabrowser.extra.category", MediaCategory.ALBUMS);
                // The broadcast carries the album's name, its id and the ALBUMS category.
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }
}

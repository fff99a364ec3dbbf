/*
 * Shows the local library's genres as a fast-scrolling indexed list and turns a tap into a
 * broadcast that opens a genre's songs. loadItems fetches MediaItem records from playbackManager
 * while the local-media permissions are held, and buildItems maps the inherited items list to text
 * rows whose payload is the genre name. onItemSelected reads rows back by position, while
 * onItemLongClick matches the payload against the playing item. The menuVisible flag, set only in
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
 * Fragment listing the genres of the local media library.
 * </p>
 */
public class GenresFragment extends IndexedMediaBrowserFragment {

    private final String logPrefix = "GenresFragment - ";
    /**
     * Last value given to setMenuVisibility, false until first set. It is read by loadItems,
     * onItemSelected, shouldHandleContentChange and onResume.
     */
    private boolean menuVisible;

    @Override
    protected String getLogTag() {
        return "MediaGenresFragment";
    }

    @Override
    protected MediaCategory getPlaybackSource() {
        return MediaCategory.GENRES;
    }

    /********************************
     * Genres Fragment data manager code
     ********************************/
    @Override
    protected ArrayList<MediaItem> loadItems() {
        ArrayList<MediaItem> return_array = null;
        // checkAndRequestPermissions is reached only when a permission is missing and the menu is
        // visible. If the gate fails, null is returned.
        if (getPermissionHelper().areAllPermissionsGranted() || (menuVisible && getPermissionHelper().checkAndRequestPermissions(R.string.Runtime_Permission_Local_Media_Requirement))) {
            // Read once, so the recorded access time and the flag passed to getLocal come from the
            // same answer.
            boolean refresh = needsRefresh();
            if (refresh) {

                // Store the last time we loaded the genres on MB
                MediaBrowserManager.getInstance().recordAccessTime(getCacheKey());
            }

            return_array = playbackManager.getLocal(refresh);
        }
        return return_array;
    }

    @Override
    protected String getCacheKey() {
        return "com.solrovia.playfi.mediabrowser.GenresFragment";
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

        // Stored before the refresh below, so code reading menuVisible during reloadListView or
        // refreshAdapter sees the new value.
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
        // A resume performs only the full reload, and only when visible, needsRefresh returns true
        // and an adapter exists.
        if (menuVisible && needsRefresh() && hasAdapter()) {
            reloadListView();
        }
    }

    @Override
    protected List<ListItemData> buildItems(Object data) {
        List<ListItemData> listItems = new ArrayList<>();

        int size = items.size();
        for (int i = 0; i < size; i++) {
            ListItemData item = new ListItemData(ListItemType.LIST_ITEM_TEXT_PLAYICON);
            item.setTitle(items.get(i).getGenreName());
            // The payload is the genre name rather than an id; onItemLongClick compares names.
            item.setPayload(items.get(i).getGenreName());

            listItems.add(item);
        }
        return listItems;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {
        if (getPermissionHelper().areAllPermissionsGranted() || (menuVisible && getPermissionHelper().checkAndRequestPermissions(R.string.Runtime_Permission_Local_Media_Requirement))) {
            // position indexes items in buildItems order. The count comes from indexOfId on the
            // genre id, and a count below 1 shows a toast without broadcasting.
            int numberOfItems = playbackManager.indexOfId(items.get(position).getGenreId());

            AppLog.debug(logTag, logPrefix + "numberOfItems - " + numberOfItems);
            if (numberOfItems < 1) {
                Toast.makeText(getActivity()
                                .getApplicationContext(),
                        "There are no songs for this genre. Select a different genre.",
                        Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.mediabrowser.songs_of_a_genre_fragment");
                intent.putExtra("com.solrovia.playfi.mediabrowser.extra.name",
                        items.get(position)
                                .getGenreName());
                intent.putExtra("com.solrovia.playfi.mediabrowser.extra.id", items.get(position)
                        .getGenreId());
                // The broadcast carries the genre's name, id and the GENRES category.
                intent.putExtra("com.solrovia.playfi.mediabrowser.extra.category", MediaCategory.GENRES);
                getBroadcastManager().sendBroadcast(intent);
            }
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
        // Success action for a genre load; shouldShowActionBar below returns the matching failure
        // action string.
        return "com.solrovia.playfi.mediabrowser.genres_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.mediabrowser.genres_load_fail";
    }

    @Override
    protected boolean onItemLongClick(ListItemData item, int position) {

        // Returns true only when the active zone's player is prepared or active on local media,
        // its current item's genre name matches this row's payload, and getDefaultModule returns
        // GENRES. contentEquals is case-sensitive, so "Rock" against "rock" gives false.
        MediaCategory playbackSource = playbackManager.getDefaultModule();
        SpeakerEnums.ZoneLayout currentZone = appSettings.getActiveZone();
        if ((player.isPrepared(currentZone) || player.isActive(currentZone))
                && player.getSourceType(currentZone) == PlayerTypes.MusicService.LOCAL_MEDIA) {
            MediaItem currentlyPlayingItem = player.getCurrentItem(currentZone);
            if (currentlyPlayingItem != null) {
                String currentlyPlayingItemGenreName = currentlyPlayingItem.getGenreName();
                String itemGenreName = (String) item.getPayload();
                if (currentlyPlayingItemGenreName != null && itemGenreName != null
                        && currentlyPlayingItemGenreName.contentEquals(itemGenreName)
                        && getPlaybackSource() == playbackSource) {
                    return true;
                }
            }
        }
        return false;
    }
}

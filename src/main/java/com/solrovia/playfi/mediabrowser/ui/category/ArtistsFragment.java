/*
 * Shows the local library's artists as a fast-scrolling indexed list, each row labelled with its
 * track count, and turns a tap into one of three navigation broadcasts. loadItems fetches
 * MediaItem records from playbackManager while the local-media permissions are held, and
 * buildItems maps the inherited items list to rows whose payload is the artist id. onItemSelected
 * counts the artist's albums and picks a broadcast from that count: songs of the artist, songs of
 * the artist's single album, or the artist's album list. The menuVisible flag, set only in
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
 * Fragment listing the artists of the local media library.
 * </p>
 */
public class ArtistsFragment extends IndexedMediaBrowserFragment {

    private final String logPrefix = "ArtistsFragment - ";
    /**
     * Last value passed to setMenuVisibility, false until the first call. It is read by loadItems,
     * onItemSelected, shouldHandleContentChange and onResume.
     */
    private boolean menuVisible;

    @Override
    protected String getLogTag() {
        return "MediaArtistsFragment";
    }

    @Override
    protected MediaCategory getPlaybackSource() {
        return MediaCategory.ARTISTS;
    }

    /*****************************************
     * Artists Fragment data manager code
     ****************************************/
    @Override
    protected ArrayList<MediaItem> loadItems() {
        ArrayList<MediaItem> return_array = null;

        // checkAndRequestPermissions runs only when some permission is missing and the menu is
        // visible, because of the short-circuit. If the gate fails, null is returned without
        // touching playbackManager.
        if (getPermissionHelper().areAllPermissionsGranted() || (menuVisible && getPermissionHelper().checkAndRequestPermissions(R.string.Runtime_Permission_Local_Media_Requirement))) {

            boolean refresh = needsRefresh();
            if (refresh) {

                // Store the time we loaded the artists in MB
                MediaBrowserManager.getInstance().recordAccessTime(getCacheKey());
            }
            // needsRefresh was read once above, so the recorded access time and the flag given to
            // getCached always agree.
            return_array = playbackManager.getCached(refresh);
        }

        return return_array;
    }

    @Override
    protected String getCacheKey() {
        return "com.solrovia.playfi.mediabrowser.ArtistsFragment";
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

        // Assigned before the refresh below, so anything reading menuVisible during reloadListView
        // or refreshAdapter sees the new value.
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
        // A resume does only the full reload, and only when the page is visible, needsRefresh
        // returns true and an adapter exists.
        if (menuVisible && needsRefresh() && hasAdapter()) {
            reloadListView();
        }
    }

    @Override
    protected List<ListItemData> buildItems(Object data) {
        List<ListItemData> listItems = new ArrayList<>();

        int size = items.size();
        for (int i = 0; i < size; i++) {
            ListItemData item = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON);
            int numberOfTracks = items.get(i).getNumberOfTracks();
            String label;
            // Only a count of exactly 1 uses the singular Song string. For example, 1 gives "1 "
            // plus Song, while 0 or 12 give "0 " or "12 " plus the Songs string.
            if (numberOfTracks == 1) {
                label = "1 " + getResources().getString(R.string.Song);
            } else {
                label = numberOfTracks + " " + getResources().getString(R.string.Songs);
            }

            item.setTitle(items.get(i).getArtistName());
            item.setLabel(label);
            // The artist id stored here is what onItemLongClick compares against the playing item.
            item.setPayload(items.get(i).getArtistId());
            listItems.add(item);
        }
        return listItems;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {

        // Same permission gate as loadItems; when it fails, the tap does nothing.
        if (getPermissionHelper().areAllPermissionsGranted() || (menuVisible && getPermissionHelper().checkAndRequestPermissions(R.string.Runtime_Permission_Local_Media_Requirement))) {

            String artistName = items.get(position).getArtistName();
            String artistId = items.get(position).getArtistId();

            // position indexes items directly, in buildItems order. The album count chooses the
            // path: below 1, exactly 1, or more.
            int numberOfAlbums = playbackManager.countAlbumsByArtist(artistId);

            AppLog.debug(logTag, logPrefix + "numberOfAlbums: " + numberOfAlbums);
            if (numberOfAlbums < 1) {

                // With no albums counted, indexOfAlbum on the artist id is checked as a second
                // count. Below 1 shows a toast; 1 or more broadcasts the songs-of-an-artist action
                // with the artist's own name and id.
                if (playbackManager.indexOfAlbum(artistId) < 1) {
                    Toast.makeText(getActivity()
                                    .getApplicationContext(),
                            R.string.There_are_no_albums_for_this_artist,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.mediabrowser.songs_of_an_artist_fragment");
                    intent.putExtra("com.solrovia.playfi.mediabrowser.extra.name", artistName);
                    intent.putExtra("com.solrovia.playfi.mediabrowser.extra.id", artistId);
                    intent.putExtra("com.solrovia.playfi.mediabrowser.extra.category", MediaCategory.ARTISTS);
                    getBroadcastManager().sendBroadcast(intent);
                }
            } else if (numberOfAlbums == 1) {
                // The artist has one album. Do not open the albums browser and instead
                // go directly to the songs of the artist's album

                ArrayList<MediaItem> resultsArray = playbackManager.findByTitle(artistId);

                // Only the first result is used: its album name and id go into the broadcast,
                // while the category stays ARTISTS.
                if (resultsArray != null && resultsArray.size() > 0) {

                    MediaItem anArtistsAlbum = resultsArray.get(0);

                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.mediabrowser.songs_of_an_album_fragment");
                    intent.putExtra("com.solrovia.playfi.mediabrowser.extra.name", anArtistsAlbum.getAlbumName());
                    intent.putExtra("com.solrovia.playfi.mediabrowser.extra.id", anArtistsAlbum.getAlbumId());
                    intent.putExtra("com.solrovia.playfi.mediabrowser.extra.category", MediaCategory.ARTISTS);
                    getBroadcastManager().sendBroadcast(intent);
                } else {
                    // On a null or empty result nothing is broadcast, and only an error is logged.
                    AppLog.error(logTag, logPrefix + "Error with getAlbumsOfAnArtist " +
                            resultsArray);
                }
            } else {

                // this sends an action to open the list of the artist's albums
                Intent intent = new Intent();
                // Reached for two or more albums; it carries the artist's name and id, not any
                // album's.
                intent.setAction("com.solrovia.playfi.mediabrowser.albums_of_an_artist_fragment");
                intent.putExtra("com.solrovia.playfi.mediabrowser.extra.name", artistName);
                intent.putExtra("com.solrovia.playfi.mediabrowser.extra.id", artistId);
                intent.putExtra("com.solrovia.playfi.mediabrowser.extra.category", MediaCategory.ARTISTS);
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
        // Success action for an artist load; shouldShowActionBar below returns the matching
        // failure action string.
        return "com.solrovia.playfi.mediabrowser.artists_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.mediabrowser.artists_load_fail";
    }

    @Override
    protected boolean onItemLongClick(ListItemData item, int position) {
        // Returns true only when the active zone's player is prepared or active on local media,
        // has a current item whose artist id equals this row's payload ignoring case, and
        // getDefaultModule returns ARTISTS. For example, "x9" against "X9" passes.
        MediaCategory playbackSource = playbackManager.getDefaultModule();
        SpeakerEnums.ZoneLayout currentZone = appSettings.getActiveZone();
        if ((player.isPrepared(currentZone) || player.isActive(currentZone))
                && player.getSourceType(currentZone) == PlayerTypes.MusicService.LOCAL_MEDIA) {
            MediaItem currentlyPlayingItem = player.getCurrentItem(currentZone);
            if (currentlyPlayingItem != null) {
                String currentlyPlayingItemArtistId = currentlyPlayingItem.getArtistId();
                String itemArtistId = (String) item.getPayload();
                if (currentlyPlayingItemArtistId != null && itemArtistId != null
                        && currentlyPlayingItemArtistId.equalsIgnoreCase(itemArtistId)
                        && getPlaybackSource() == playbackSource) {
                    return true;
                }
            }
        }
        return false;
    }
}

/*
 * Shows one artist's albums as a list headed by an "All Songs" row, and moves on to a song list
 * when a row is tapped. onAttach reads the artist name, artist id and category from the fragment
 * arguments. loadItems uses the artist id to fetch the albums, and buildItems turns the `items`
 * field into rows. onItemSelected maps a tapped row back to the header or to an album and sends a
 * local broadcast to open the next screen. onItemLongClick compares a row with the media item
 * playing in the active zone.
 */
package com.solrovia.playfi.mediabrowser.ui.album;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.mediabrowser.MediaBrowserManager;
import com.solrovia.playfi.mediabrowser.ui.AbsMediaBrowserAdapterFragment;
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
 * Lists the albums of one artist, headed by an "All Songs" entry.
 */
public class AlbumsOfAnArtistFragment extends AbsMediaBrowserAdapterFragment {

    private final String logPrefix = "AlbumsOfAnArtistFragment - ";

    /**
     * Set only in onAttach from the arguments, so all three stay null when the fragment has no
     * arguments.
     */
    private String artistName;
    private String artistId;
    private MediaCategory category;

    @Override
    protected String getLogTag() {
        return "MediaAlbumsOfAnArtistFragment";
    }

    @Override
    public void onAttach(Context context) {
        AppLog.info(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);

        Bundle args = getArguments();
        if (args != null) {
            // The same extra keys are written by onItemSelected for the next screen, so screens
            // pass name, id and category to each other this way.
            artistName = args.getString("com.solrovia.playfi.mediabrowser.extra.name");
            artistId = args.getString("com.solrovia.playfi.mediabrowser.extra.id");
            category = (MediaCategory) args.getSerializable("com.solrovia.playfi.mediabrowser.extra.category");
        }
        AppLog.debug(logTag, logPrefix + "mArtistName: " + artistName + ", mArtistId: " + artistId + ", mCategory: "
                + category);
    }

    @Override
    protected MediaCategory getPlaybackSource() {
        return category;
    }

    @Override
    protected ArrayList<MediaItem> loadItems() {

        // Returns null without any lookup when the local-media permission is not granted.
        if (!getPermissionHelper().checkAndRequestPermissions(R.string.Runtime_Permission_Local_Media_Requirement)) {
            return null;
        }

        // The access time is recorded under this class's fixed cache key, and only when a refresh
        // is due.
        if (needsRefresh()) {
            MediaBrowserManager.getInstance().recordAccessTime(getCacheKey());
        }

        return playbackManager.findByTitle(artistId);
    }

    @Override
    protected String getCacheKey() {
        // A constant, so every instance of this fragment shares one cache key whatever artist it
        // shows.
        return "com.solrovia.playfi.mediabrowser.AlbumsOfAnArtistFragment";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when a refresh is due and an adapter already exists.
        if (needsRefresh() && hasAdapter()) {
            reloadListView();
        }
    }

    @Override
    protected CharSequence getTitle() {
        return artistName;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected List<ListItemData> buildItems(Object o) {
        // Ignores its argument and reads the `items` field; the header is always first, so 3
        // albums give 4 rows.
        List<ListItemData> items2 = new ArrayList<>();
        ListItemData lid;

        // All songs header
        lid = new ListItemData(ListItemType.LIST_ITEM_TEXT_PLAYICON);
        lid.setTitle(this.getText(R.string.All_Songs));
        // The header's payload is the playlist id, which onItemLongClick compares with the playing
        // item's genre name.
        lid.setPayload(playbackManager.getPlaylistId());
        items2.add(lid);

        for (int i = 0; i < items.size(); i++) {
            lid = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON);
            lid.setTitle(items.get(i).getAlbumName());
            lid.setPayload(items.get(i).getAlbumId());
            lid.setCaption("file://" + items.get(i).getAlbumArtURI());
            items2.add(lid);
        }
        return items2;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData o) {
        // The permission and Wi-Fi checks both come before navigation, and either one failing ends
        // the call with no broadcast.
        if (!getPermissionHelper().checkAndRequestPermissions(R.string.Runtime_Permission_Local_Media_Requirement)) {
            return;
        }

        if (!controller.isWifiEnabled()) {
            Toast.makeText(getActivity(), R.string.WiFi_is_Off, Toast.LENGTH_SHORT).show();
            return;
        }

        if (position == 0) {
            // Any index below 1, such as 0 or -1, counts as no songs and shows a long toast
            // instead of navigating.
            if (playbackManager.indexOfAlbum(artistId) < 1) {
                AppLog.warn(logTag, logPrefix + "No songs in artist: " + artistName);
                Toast.makeText(getActivity(),
                        "There are no songs for this artist. Select a different artist.",
                        Toast.LENGTH_LONG).show();
                return;
            }

            Intent move = new Intent();
            move.setAction("com.solrovia.playfi.mediabrowser.songs_of_an_artist_fragment");
            move.putExtra("com.solrovia.playfi.mediabrowser.extra.name", artistName);
            move.putExtra("com.solrovia.playfi.mediabrowser.extra.id", artistId);
            // Both branches send the ARTISTS category, not the `category` field.
            move.putExtra("com.solrovia.playfi.mediabrowser.extra.category", MediaCategory.ARTISTS);
            getBroadcastManager().sendBroadcast(move);

        } else {
            // Row 0 is the header, so row n maps to album n-1; for example, position 1 reads
            // items.get(0).
            MediaItem mi = items.get(position - 1);
            Intent move = new Intent();
            move.setAction("com.solrovia.playfi.mediabrowser.songs_of_an_album_fragment");
            move.putExtra("com.solrovia.playfi.mediabrowser.extra.name", mi.getAlbumName());
            move.putExtra("com.solrovia.playfi.mediabrowser.extra.id", mi.getAlbumId());
            move.putExtra("com.solrovia.playfi.mediabrowser.extra.category", MediaCategory.ARTISTS);
            getBroadcastManager().sendBroadcast(move);
        }
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View tv = inflater.inflate(R.layout.mediabrowser_emptyview_text, null, false);
        ((TextView) tv).setText(R.string.No_songs_are_loaded_on_this_device);
        return tv;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.mediabrowser.albums_of_an_artist_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.mediabrowser.albums_of_an_artist_load_fail";
    }

    /**
     * Returns true only when the active zone is active or grouped, plays local media and has a
     * current item that matches the row. The header matches when the item's genre name equals the
     * playlist id. An album row matches when the genre name differs from the playlist id, the
     * album id equals the row payload (ignoring case) and the playback source equals the manager's
     * default module.
     */
    @Override
    protected boolean onItemLongClick(ListItemData parent, int position) {
        MediaCategory playbackManagerCategory = playbackManager.getDefaultModule();
        String albumId = (String) parent.getPayload();

        SpeakerEnums.ZoneLayout currentZone = appSettings.getActiveZone();
        if (player.isActive(currentZone) || player.isGrouped(currentZone)) {
            if (player.getSource(currentZone) == PlayerTypes.MusicService.LOCAL_MEDIA) {
                MediaItem currentItem = player.getCurrentItem(currentZone);
                if (currentItem != null) {
                    // The header check needs position 0; an album row whose item has the playlist
                    // id as its genre name falls through to false.
                    if ((position == 0) && (currentItem.getGenreName().contentEquals(playbackManager.getPlaylistId()))) {
                        return true;
                    } else if (!currentItem.getGenreName().contentEquals(playbackManager.getPlaylistId())) {
                        if (currentItem.getAlbumId().equalsIgnoreCase(albumId) &&
                                (getPlaybackSource() == playbackManagerCategory)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }
}

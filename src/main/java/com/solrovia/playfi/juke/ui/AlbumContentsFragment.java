/*
 * Shows one album's tracks in a single-tab track list and keeps its favorite, context-menu and
 * header state in step with broadcasts from elsewhere in the app. loadTracks fetches either the
 * whole album in one call, when opened from favorites, or catalog pages in sequence through "next"
 * links. readItemCount fills the favorite and artist links from the loaded data and refreshes the
 * options menu. A local broadcast receiver lives from createContentView to onDestroyView and
 * handles three things: removing an unfavorited track, starting the first track, and updating the
 * artist name. Three URLs and the artist name survive recreation through saveResultSet and
 * onCreate.
 */
package com.solrovia.playfi.juke.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.solrovia.playfi.juke.b.FavoriteMenuController;
import com.solrovia.playfi.juke.ui.callbacks.CancelCallback;
import com.solrovia.playfi.juke.ui.playlist.JukeTrackListFragment;
import com.solrovia.playfi.sdk.juke.Album;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.sdk.juke.Link;
import com.solrovia.playfi.sdk.juke.Track;
import com.solrovia.playfi.sdk.juke.TrackDataSet;
import com.solrovia.playfi.widget.ListItemData;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows all track information for juke album
 */
public class AlbumContentsFragment extends JukeTrackListFragment implements CancelCallback {

    /**
     * Favorite link for this album. It comes from the arguments or saved state, or else from the
     * "user:favorite-album" link in readItemCount, and is used to toggle and look up the favorite.
     */
    private String userFavoriteAlbumUrl;

    /**
     * Link from the cached root resource. It stays null if that lookup throws.
     */
    private String favoriteAlbumsUrl;

    private String catalogArtistUrl; //Link to catalog artists if present.
    private String albumImageUrl;

    /**
     * Header subtitle. Saved state wins over the arguments, and an "artist_fetched" broadcast for
     * this album replaces it.
     */
    private String artistName;

    private String albumName;

    /**
     * Source of the first page, and the href written into the catalog:album links added to tracks.
     */
    private String albumCatalogUrl;

    /**
     * Picks the whole-album branch of loadTracks and the relation passed to toggleFavorite.
     */
    private boolean fromFavorites;
    private BroadcastReceiver updateReceiver;
    private FavoriteMenuController favoriteHelper;

    @Override
    public void onAttach(android.content.Context context) {
        super.onAttach(context);
        // Obtained in onAttach, so it exists before the menu callbacks that use it.
        favoriteHelper = JukeManager.getInstance().getHistoryManager(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // On a fresh start the two links come from the arguments. On restore each field is read
        // only if saveResultSet stored it, so a missing key leaves it null for readItemCount to
        // fill.
        if (savedInstanceState == null) {
            userFavoriteAlbumUrl = args.getString("com.solrovia.playfi.juke.extra.user_favorite_album");
            catalogArtistUrl = args.getString("com.solrovia.playfi.juke.extra.catalog_artist_url");
        } else {
            if (savedInstanceState.containsKey("com.solrovia.playfi.juke.extra.user_favorite_album")) {
                userFavoriteAlbumUrl = savedInstanceState.getString("com.solrovia.playfi.juke.extra.user_favorite_album");
            }
            if (savedInstanceState.containsKey("com.solrovia.playfi.juke.extra.catalog_artist_url")) {
                catalogArtistUrl = savedInstanceState.getString("com.solrovia.playfi.juke.extra.catalog_artist_url");
            }
            if(savedInstanceState.containsKey("com.solrovia.playfi.juke.extra.artist_name")){
                artistName = savedInstanceState.getString("com.solrovia.playfi.juke.extra.artist_name");
            }
        }
        // These fields are always read from the arguments, even on restore.
        fromFavorites = args.getBoolean("com.solrovia.playfi.juke.extra.album_track_favorite");
        albumName = args.getString("com.solrovia.playfi.juke.extra.album_name");
        albumCatalogUrl = args.getString("com.solrovia.playfi.juke.extra.album_catalog_url");
        albumImageUrl = args.getString("com.solrovia.playfi.juke.extra.album_image_url");
        if (artistName == null) {  // Let saved instance's artistName take precedence.
            artistName = args.getString("com.solrovia.playfi.juke.extra.artist_name");
        }
        // getRootJukeCached may throw JukeException. The error is only printed and
        // favoriteAlbumsUrl stays null.
        try {
            favoriteAlbumsUrl = JukeLinks.findHref(JukeService.getInstance().getRootJukeCached().getLinks(),
                     null, "user:favorite-albums");
        } catch (JukeException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void saveResultSet(Bundle resultSet, String tag) {
        super.saveResultSet(resultSet, tag);
        // Null values are skipped, which is why onCreate checks containsKey before reading.
        if(userFavoriteAlbumUrl != null){
            resultSet.putString("com.solrovia.playfi.juke.extra.user_favorite_album", userFavoriteAlbumUrl);
        }
        if(catalogArtistUrl != null){
            resultSet.putString("com.solrovia.playfi.juke.extra.catalog_artist_url", catalogArtistUrl);
        }
        if(artistName != null){
            resultSet.putString("com.solrovia.playfi.juke.extra.artist_name", artistName);
        }
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View retval = super.createContentView(context, container, savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.update_favorite_tracks");
        filter.addAction("com.solrovia.playfi.juke.start_track");
        filter.addAction("com.solrovia.playfi.juke.artist_fetched");
        // Registered in createContentView and unregistered in onDestroyView. The two calls must stay
        // paired.
        updateReceiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "com.solrovia.playfi.update_favorite_tracks":
                        // Remove this track from the local list
                        if (dataSet != null && dataSet.getTracks() != null && dataSet.getTracks().length == 1) {
                            intent.setAction("com.solrovia.playfi.pop_album_content");
                            getBroadcastManager().sendBroadcast(intent);
                        } else if (dataSet != null) {
                            // Keeps every track whose "play:track" link differs from the track_id
                            // extra, plus tracks with no such link. Example: three tracks, one
                            // matching, leaves two, and the rows are rebuilt from dataSet.
                            Track[] tracks = Arrays.copyOf(dataSet.getTracks(), dataSet.getTracks().length);
                            ArrayList<Track> filteredTracks = new ArrayList<>();
                            for (Track track : tracks) {
                                String trackLinkUrl = JukeLinks.findHref(track.getLinks(),
                                        track.getLinkTemplates(), "play:track");
                                if (trackLinkUrl == null || !trackLinkUrl.equals(intent.getStringExtra("com.solrovia.playfi.juke.extra.track_id"))) {
                                    filteredTracks.add(track);
                                }
                            }
                            dataSet.setTracks(filteredTracks.toArray(new Track[filteredTracks.size()]));
                            ArrayList<ListItemData> items = new ArrayList<>(buildItems(dataSet));
                            setItems(items);
                        }
                        break;
                    case "com.solrovia.playfi.juke.start_track":
                        if (dataSet != null && dataSet.getTracks() != null) {
                            // Passes the first row whose payload is a Track to onTrackSelected,
                            // skipping rows with other payloads.
                            for (int pos = 0; pos < getItemCount(); pos++) {
                                if (getItem(pos)
                                            .getPayload() instanceof Track) {
                                    onTrackSelected(pos, getItem(pos));
                                    break;
                                }
                            }
                        }
                        break;
                    case "com.solrovia.playfi.juke.artist_fetched":
                        // These locals shadow the fields of the same names, so the fields are
                        // reached through AlbumContentsFragment.this.
                        String artistName = intent.getStringExtra("com.solrovia.playfi.juke.extra.artist_name");
                        String albumName = intent.getStringExtra("com.solrovia.playfi.juke.extra.album_name"); //This album is being displayed currently, so use it.
                        // The artist is applied only when the broadcast names the album shown
                        // here, so updates for other albums are ignored.
                        if (artistName != null && albumName != null && AlbumContentsFragment.this.albumName != null && albumName.contentEquals(AlbumContentsFragment.this.albumName)) {
                            AlbumContentsFragment.this.artistName = artistName;
                            reinitializeHeader();
                        }
                        break;
                    default:
                        //Refresh the view.
                        dataSet = null;
                        reloadListView();
                        break;
                }
            }
        };
        // Goes through the same local broadcast manager that onDestroyView unregisters from.
        getBroadcastManager().registerReceiver(updateReceiver, filter);

        return retval;
    }

    @Override
    protected String getLogTag() {
        return "JukeAlbumContentsFragment";
    }

    @Override
    protected boolean shouldShowSingleTab() {
        return true;
    }

    @Override
    protected String getHeaderText2() {
        return this.artistName;
    }

    @Override
    protected String getOffscreenLimit() {
        return this.albumImageUrl;
    }

    @Override
    protected String getHeaderBackgroundArtUrl() {
        // The same album image URL is also returned by getOffscreenLimit.
        return this.albumImageUrl;
    }

    @Override
    protected void onItemSelected(AdapterView<?> l, View v, int position,
                                  long id, ListItemData itemData) {
        // Mutates the Track held in the row before delegating, so the base handler and anything
        // later reading its links see a catalog:album link.
        if (itemData != null && itemData.getPayload() instanceof Track){
            Track track = (Track) itemData.getPayload();
            String catalogAlbumLinkUrl = JukeLinks.findHref(track.getLinks(),
                    track.getLinkTemplates(), "catalog:album");
            if(catalogAlbumLinkUrl == null) {
                // The track has no catalog album link, so add one.
                Link link = new Link();
                link.setHref(this.albumCatalogUrl);
                link.setRel("catalog:album");
                // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList
                // before adding.
                ArrayList<Link> links = new ArrayList<Link>(Arrays.asList(track.getLinks()));
                links.add(link);
                track.setLinks(links.toArray(new Link[links.size()]));
            }
        }
        super.onItemSelected(l, v, position, id, itemData);
    }

    /**
     * Three sources: the whole album when opened from favorites, the catalog URL for the first
     * page otherwise, and after that the "next" link of the loaded data. Clearing dataSet restarts
     * from the first page.
     */
    @Override
    public TrackDataSet loadTracks() throws JukeException {
        TrackDataSet result = null;
        if (fromFavorites) {
            // If the album or its tracks come back null, an empty TrackDataSet is returned rather
            // than null.
            result = new TrackDataSet();
            Album album = jukeManager.getAlbum(albumCatalogUrl);
            if (album != null && album.getTracks() != null) {
                // One Link instance is appended to every track without checking for an existing
                // catalog:album link.
                Link link = new Link();
                link.setHref(albumCatalogUrl);
                link.setRel("catalog:album");
                for (Track track : album.getTracks()) {
                    ArrayList<Link> links = new ArrayList<Link>();
                    links.addAll(Arrays.asList(track.getLinks()));
                    links.add(link);
                    track.setLinks(links.toArray(new Link[links.size()]));
                }
                result.setTracks(album.getTracks());
                result.setLinks(album.getLinks());
            }
        } else if (dataSet == null) {
            result = jukeManager.getTracks(albumCatalogUrl);
        } else {
            String nextLinkUrl = JukeLinks.findHref(dataSet.getLinks(), null,
                    "next");
            result = JukeService.getInstance()
                    .getTracks(nextLinkUrl);
        }
        return result;
    }

    @Override
    protected int readItemCount(Intent intent) {
        // Reads dataSet's links, so dataSet must already hold the new data when this runs. A link
        // is filled only when its field is still null.
        int result = super.readItemCount(intent);
        if (this.userFavoriteAlbumUrl == null) {
            this.userFavoriteAlbumUrl = JukeLinks
                    .findHref(dataSet.getLinks(), null,
                            "user:favorite-album");
        }
        if (this.catalogArtistUrl == null) {
            this.catalogArtistUrl = JukeLinks.findHref(dataSet.getLinks(), null, "catalog:artist");
        }
        // getActivity() is null once the fragment is detached. The invalidation makes
        // onPrepareOptionsMenu run again now that data exists.
        if(this.getActivity() != null) {
            this.getActivity().supportInvalidateOptionsMenu();
        }
        return result;
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.juke.album_tracks_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.juke.album_tracks_success";
    }

    @Override
    protected boolean isFastScrollEnabled() {
        return true;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return albumName;
    }

    @Override
    protected TrackListType getListType() {
        return JukeTrackListFragment.TrackListType.TYPE_ALBUM;
    }

    void showContextMenu() {
        Intent intent = new Intent("com.solrovia.playfi.juke.launch_context_menu_dialog_intent_action");
        // The enum constant itself goes into the extra, along with the whole loaded dataSet.
        intent.putExtra("com.solrovia.playfi.juke.extra.context_menu_title", albumName)
                .putExtra("com.solrovia.playfi.juke.extra.context_menu_type",
                        JukeContextMenuDialogFragment.ContextMenuType.ALBUM_CONTENTS)
                .putExtra("com.solrovia.playfi.juke.extra.catalog_artist_url",
                        catalogArtistUrl)
                .putExtra("com.solrovia.playfi.juke.extra.album_catalog_url",
                        albumCatalogUrl).putExtra("com.solrovia.playfi.juke.extra.item_info", dataSet);
        // When nested, the parent's tag is sent so the receiver can find the hosting fragment.
        if (getParentFragment() != null) {
            intent.putExtra("com.solrovia.playfi.juke.fragment_tag", getParentFragment().getTag());
        } else {
            intent.putExtra("com.solrovia.playfi.juke.fragment_tag", getTag());
        }
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
        case R.id.icon_actionOverfow:
            // The overflow menu does nothing until data has loaded.
            if (dataSet != null) {
                showContextMenu();
            }
            break;
        case R.id.addToFavorite:
            // The relation string depends on fromFavorites: "catalog:album" for favorites and
            // "user:favorite-tracks-by-album" otherwise.
            favoriteHelper.toggleFavorite(this.userFavoriteAlbumUrl, item,
                    fromFavorites ? "catalog:album" : "user:favorite-tracks-by-album",
                    albumName, FavoriteMenuController.FavoriteKind.ALBUM, getActivity());
            break;
        default:
            retval = super.onOptionsItemSelected(item);
            break;
        }
        return retval;
    }

    @Override
    protected int getOptionsMenuId() {
        // The menu is offered only after data loads. Otherwise -1 is returned.
        return dataSet != null ? R.menu.juke_albums_options_menu : -1;
    }

    @Override
    public void onCancel() {
        // Reloads only when the player manager flags this screen's key and data exists. Clearing
        // dataSet sends loadTracks back to the first page.
        if (JukeManager.getInstance().getPlayerManager().needsRefresh("AlbumContentsFragment") && dataSet != null) {
                dataSet = null;
                reloadListView();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.addToFavorite);
        if (item != null) {
            if (dataSet != null) {
                item.setVisible(true);
                // Shown but disabled before lookupFavorite is handed the item, together with both
                // favorite URLs.
                item.setEnabled(false);
                favoriteHelper.lookupFavorite(this.favoriteAlbumsUrl, this.userFavoriteAlbumUrl,
                        item, FavoriteMenuController.FavoriteKind.ALBUM, getActivity());
            } else {
                item.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in createContentView, so each new view registers a fresh
        // receiver.
        getBroadcastManager().unregisterReceiver(updateReceiver);
        super.onDestroyView();
    }
}

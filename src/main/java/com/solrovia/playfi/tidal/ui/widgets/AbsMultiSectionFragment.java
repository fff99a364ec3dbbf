/*
 * Builds a sectioned Tidal result list from one MultiSectionResultSet and turns taps on its rows
 * into broadcasts or playback. buildItems picks the section order from the subclass's
 * FragmentType. Each section builder adds an upper-cased header, the rows and, after the third
 * row, a See All footer when the section's total is above three. Loading runs through
 * AsyncLoaderTask, which calls this fragment back as its page fetcher and broadcasts either the
 * result set or an error code. onGenresLoaded starts a follow-up track fetch, and onResult passes
 * the fetched tracks to TidalService.setQueue.
 */
package com.solrovia.playfi.tidal.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.tidal.Album;
import com.solrovia.playfi.sdk.tidal.AlbumResultSet;
import com.solrovia.playfi.sdk.tidal.Artist;
import com.solrovia.playfi.sdk.tidal.ArtistResultSet;
import com.solrovia.playfi.sdk.tidal.ImageUrls;
import com.solrovia.playfi.sdk.tidal.ImageUrls.ImageSize;
import com.solrovia.playfi.sdk.tidal.ImageUrls.ImageType;
import com.solrovia.playfi.sdk.tidal.Playlist;
import com.solrovia.playfi.sdk.tidal.PlaylistResultSet;
import com.solrovia.playfi.sdk.tidal.Task;
import com.solrovia.playfi.sdk.tidal.TidalErrorCode;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.sdk.tidal.Track;
import com.solrovia.playfi.sdk.tidal.TrackResultSet;
import com.solrovia.playfi.tidal.task.PlayTrackTask;
import com.solrovia.playfi.tidal.ui.TidalManager;
import com.solrovia.playfi.tidal.ui.listeners.GenresListener;
import com.solrovia.playfi.widget.AsyncTaskExecutorService;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ExecutableTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Abstract class used to display Tidal results split into sections (artists, albums, tracks, playlists).
 */
public abstract class AbsMultiSectionFragment extends TidalMediaMenuFragment implements Task, GenresListener, ListPageFetcher, AsyncTaskExecutorService.TaskCallback {

    /**
     * Player and zone singletons cached in onAttach; startTrack reads the active zone's state
     * through them.
     */
    private PlayerManager playerSdk;
    private ApplicationSingleton playerHelper;

    /**
     * Cached in onAttach and read by startTrack; onGenresLoaded also registers this fragment with
     * it as event listener.
     */
    protected TidalService tidalManager;

    /**
     * Non-null blocks startPlayTrackTask from creating another task, so only one play request runs
     * until onGenresLoaded clears it.
     */
    private PlayTrackTask playTrackTask; // indicates if track is started to play

    /**
     * Localized footer title loaded once in onAttach, so the build methods must run only after
     * attach.
     */
    private String seeAllText;

    /**
     * Last loaded data: filled by readItemCount or restoreResultSet and saved by saveResultSet.
     * startTrack and onGenresLoaded read its track results.
     */
    protected MultiSectionResultSet resultSet;

    /**
     * True from onGenresLoaded until onFinished reports that the follow-up load has ended.
     */
    protected boolean loadingMore;

    /**
     * Ordinals serve as list view type ids, so the order matters. TYPE_INVALID must stay last,
     * because getViewTypeCount returns its ordinal as the number of real types (7 here).
     */
    enum ItemType {
        TYPE_ARTIST, //Artist section (Artist View)
        TYPE_HEADER, // Header : 'ALBUMS', 'TRACKS', etc.
        TYPE_TRACK, // Track item
        TYPE_PLAYLIST, // Playlist item
        TYPE_ALBUM, // Album item (any album: top, new, etc)
        TYPE_SEE_ALL_FOOTER, // 'See All >'
        TYPE_PREDICTIVE, // Item in predictive menu
        TYPE_INVALID
    }
    /**
     * Picks the header text and the See All footer payload that buildAlbumItems uses for one album
     * section.
     */
    enum SectionType {
        TYPE_ALBUM,
        TYPE_EP_AND_SINGLES,
        TYPE_APPEARS_ON,
    }

    @Override
    protected int getViewTypeCount() {
        // With seven real types before TYPE_INVALID this returns 7; any new type added ahead of
        // TYPE_INVALID raises the count automatically.
        return ItemType.TYPE_INVALID.ordinal();
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Tidal;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // The layout's root is a TextView, which the cast on the next line relies on.
        View v = inflater.inflate(R.layout.generic_emptyview_text,null,false);
        ((TextView) v).setText(R.string.Tidal_No_Tracks_Found);
        return v;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getPagerAdapter() {
        return 3;
    }

    /**
     * Hands back the cached result set, the same object buildItems later casts to
     * MultiSectionResultSet.
     */
    @Override
    protected Object refreshTabs() {
        return resultSet;
    }


    /**
     * Set by each subclass through getFragmentType; it chooses the section order in buildItems,
     * the row layouts in every builder, and whether tracks are forced streamable.
     */
    public enum FragmentType {TYPE_WHATS_NEW, TYPE_GENRE, TYPE_SEARCH, TYPE_PREDICTIVE, TYPE_ARTIST}


    @Override
    public void onAttach(Context context) {
        // Debug logging of the lifecycle. The singletons and the See All text are cached here,
        // before any list building needs them.
        AppLog.debug(logTag, "onAttach this [" + this+ "]");
        super.onAttach(context);
        playerSdk = PlayerManager.getInstance();
        playerHelper = ApplicationSingleton.getInstance();
        tidalManager = TidalService.getInstance();
        seeAllText = getResources().getString(R.string.Tidal_More);
    }

    @Override
    protected Drawable getCurrentItem() {
        // Resolves the theme's ab_main_icon attribute to a drawable id, then merges it with the
        // small back arrow into one drawable.
        TypedValue styleAttribute = new TypedValue();
        getThemedContext().getTheme().resolveAttribute(R.attr.ab_main_icon, styleAttribute, true);
        int mainTabIconId =  styleAttribute.resourceId;

        return ApplicationSingleton.getInstance().combineImages(getResources(),
                R.drawable.generic_noskin_ic_arrow_back_small, mainTabIconId);
    }

    @Override
    protected void handleResultIntent(Intent result) {
        // Reuses the received intent: its action is overwritten with the load-failure action
        // before it is rebroadcast locally, and its extras are kept.
        result.setAction("com.solrovia.playfi.tidal.launch_load_failure_intent_action");
        getBroadcastManager().sendBroadcast(result);
    }

    @Override
    protected int readItemCount(Intent result) {
        // Caches the set from the "ResultSet" extra that AsyncLoaderTask.broadcastResult puts
        // there; a missing extra gives a count of 0 and leaves the field null.
        resultSet = (MultiSectionResultSet) result.getSerializableExtra("ResultSet");
        return resultSet != null ? resultSet.getItemCount() : 0;
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        outState.putSerializable(key, resultSet);
    }

    @Override
    protected void restoreResultSet(Bundle inState, String key) {
        resultSet = (MultiSectionResultSet) inState.getSerializable(key);
    }

    @Override
    protected boolean onItemLongClick(ListItemData selectedItem, int position) {
        // Returns true only for a track row whose id equals the current Tidal track on the active
        // zone, when that zone is prepared or active and playing Tidal media. Every other row
        // returns false.
        return (selectedItem.getPayload() != null &&
                selectedItem.getPayload() instanceof TrackItem &&
                (PlayerManager.getInstance().isPrepared(ApplicationSingleton.getInstance().getActiveZone()) ||
                        PlayerManager.getInstance().isActive(ApplicationSingleton.getInstance().getActiveZone())) &&
                PlayerManager.getInstance().getMediaType(ApplicationSingleton.getInstance().getActiveZone()) == PlayerTypes.MusicService.TIDAL_MEDIA &&
                TidalService.getInstance().getCurrentTrack() != null &&
                Integer.valueOf(((TrackItem) selectedItem.getPayload()).getId())==TidalService.getInstance().getCurrentTrack().getId());
    }

    @Override
    protected List<ListItemData> buildItems(Object result) {

        // A null result yields an empty list. The local resultSet below is the argument, not the
        // field.
        ArrayList<ListItemData> listItems = new ArrayList<>();
        if (result != null) {
            MultiSectionResultSet resultSet = (MultiSectionResultSet) result;
            AlbumResultSet albumResults = resultSet.albumResults;
            AlbumResultSet epSinglesResults = resultSet.epSinglesResults;
            AlbumResultSet appearsOnResults = resultSet.appearsOnResults;
            TrackResultSet trackResults = resultSet.trackResults;
            PlaylistResultSet playlistResults = resultSet.playlistResults;
            ArtistResultSet artistResults = resultSet.artistResults;

            FragmentType fragmentType = getFragmentType();
            // Section order by fragment type: What's New and Genre show playlists, albums, tracks.
            // Artist shows tracks, albums, EPs and singles, appears-on. Search and predictive show
            // artists, albums, tracks, playlists. A missing section adds no rows.
            switch(fragmentType) {
                case TYPE_WHATS_NEW:
                case TYPE_GENRE:
                    listItems.addAll(buildPlaylistItems(playlistResults));
                    listItems.addAll(buildAlbumItems(albumResults, SectionType.TYPE_ALBUM));
                    listItems.addAll(buildTrackItems(trackResults));
                    break;
                case TYPE_ARTIST:
                    listItems.addAll(buildTrackItems(trackResults));
                    listItems.addAll(buildAlbumItems(albumResults, SectionType.TYPE_ALBUM));
                    listItems.addAll(buildAlbumItems(epSinglesResults, SectionType.TYPE_EP_AND_SINGLES));
                    listItems.addAll(buildAlbumItems(appearsOnResults, SectionType.TYPE_APPEARS_ON));
                    break;
                case TYPE_SEARCH:
                case TYPE_PREDICTIVE:
                    listItems.addAll(buildArtistItems(artistResults));
                    listItems.addAll(buildAlbumItems(albumResults, SectionType.TYPE_ALBUM));
                    listItems.addAll(buildTrackItems(trackResults));
                    listItems.addAll(buildPlaylistItems(playlistResults));
                    break;
                default:
                    break;
            }
        }

        return listItems;
    }

    /**
     * A null result set or album array gives an empty list, and an empty array also gives no
     * header. Otherwise the list is the header, then every album row, with one footer inserted
     * right after the third row. Example: total 10 with 10 albums gives header, 3 rows, footer, 7
     * rows.
     */
    private ArrayList<ListItemData> buildAlbumItems(AlbumResultSet albumResults, SectionType sectionType) {
        ArrayList<ListItemData> listItems = new ArrayList<>();

        if (null != albumResults && null != albumResults.getAlbums()) {
            boolean headerDrawn = false;
            boolean seeAllFooterDrawn = false;
            int count = 0;
            FragmentType fragmentType = getFragmentType();
            Album[] albums = albumResults.getAlbums();

            for (Album album : albums) {
                String artistName;
                String artistId;
                String imageUrl;

                // The header is created inside the loop, so it appears only once at least one
                // album exists.
                if (!headerDrawn) {
                    ListItemData header = new ListItemData(ListItemType.LIST_ITEM_HEADER, ItemType.TYPE_HEADER.ordinal());
                    header.setEnabled(false);
                    int headerId = -1;
                    switch (sectionType) {
                        case TYPE_ALBUM:
                            headerId = R.string.Albums;
                            break;
                        case TYPE_EP_AND_SINGLES:
                            headerId = R.string.Tidal_EP_and_Singles;
                            break;
                        case TYPE_APPEARS_ON:
                            headerId = R.string.Tidal_Appears_On;
                            break;
                        default:
                            break;
                    }
                    // The resource string is upper-cased with the device locale, so header text
                    // follows the user's language rules.
                    header.setTitle(getResources().getString(headerId).toUpperCase(Locale.getDefault()));
                    listItems.add(header);
                    headerDrawn = true;
                }

                // Each album must have a non-null artist here; unlike buildTrackItems there is no
                // fallback.
                artistName = album.getArtist().getName();
                artistId = String.valueOf(album.getArtist().getId());
                String albumId = String.valueOf(album.getId());
                String albumName = album.getName();
                imageUrl = ImageUrls.getImageUrl(album.getCover(),ImageType.TYPE_ALBUM, ImageSize.SIZE_SMALL);
                AppLog.debug(logTag, " Album id = " + albumId + " \t AlbumImageURl = " + imageUrl);

                ListItemData artItem;
                // Predictive rows are text-only, with no label, art caption or context menu; the
                // other fragment types get the full album row.
                if(fragmentType == FragmentType.TYPE_PREDICTIVE) {
                    artItem = new ListItemData(ListItemType.LIST_ITEM_TEXT, ItemType.TYPE_PREDICTIVE.ordinal());
                } else {
                    artItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU, ItemType.TYPE_ALBUM.ordinal());
                    artItem.setColumns(R.menu.tidal_album_list_item_menu);
                    artItem.setLabel(artistName);
                    artItem.setCaption(imageUrl);
                }

                artItem.setSpacing(R.style.Theme_Tidal);
                artItem.setTitle(albumName);
                // The payload carries everything onItemSelected needs to build the album-contents
                // intent.
                artItem.setPayload(new AlbumItem(albumId, albumName, artistId, artistName, imageUrl));
                listItems.add(artItem);
                count++;

                // Example: getTotalNumberOfItems() = 3 with three albums adds no footer, and 4
                // adds one after the third row. Predictive lists never get a footer.
                // seeAllFooterDrawn keeps it to one even if count were reached again.
                if (!seeAllFooterDrawn &&
                        count == 3 &&
                        albumResults.getTotalNumberOfItems() > 3 &&
                        fragmentType != FragmentType.TYPE_PREDICTIVE) {
                    ListItemData footer = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT, ItemType.TYPE_SEE_ALL_FOOTER.ordinal());
                    footer.setSpacing(R.style.Theme_Tidal_SeeAll);
                    footer.setTitle(seeAllText);
                    footer.setSortOrder(R.drawable.beats_see_all_chevron);
                    // The footer payload class tells onItemSelected which abstract create method
                    // to call.
                    switch (sectionType) {
                        case TYPE_ALBUM:
                            footer.setPayload(new AlbumSeeAllFooter());
                            break;
                        case TYPE_EP_AND_SINGLES:
                            footer.setPayload(new EpSinglesSeeAllFooter());
                            break;
                        case TYPE_APPEARS_ON:
                            footer.setPayload(new AppearsOnSeeAllFooter());
                            break;
                        default:
                            break;
                    }
                    listItems.add(footer);
                    seeAllFooterDrawn = true; // footer has only to be drawn once.
                }
            }
        }
        return listItems;
    }

    /**
     * Same header, rows, footer layout as buildAlbumItems, but for artists. Non-predictive rows
     * get an artist style, a context menu, a default art drawable and the small picture URL as
     * caption.
     */
    private ArrayList<ListItemData> buildArtistItems(ArtistResultSet artistResults) {
        ArrayList<ListItemData> listItems = new ArrayList<>();

        if (null != artistResults && null != artistResults.getArtists()) {
            boolean headerDrawn = false;
            boolean seeAllFooterDrawn = false;
            int count = 0;
            FragmentType fragmentType = getFragmentType();
            Artist[] artists = artistResults.getArtists();

            for (Artist artist : artists) {
                String artistName;
                String artistId;
                String imageUrl;
                if (!headerDrawn) {
                    ListItemData header = new ListItemData(ListItemType.LIST_ITEM_HEADER, ItemType.TYPE_HEADER.ordinal());
                    header.setEnabled(false);
                    header.setTitle(getResources().getString(R.string.Tidal_Artists).toUpperCase(Locale.getDefault()));
                    listItems.add(header);
                    headerDrawn = true;
                }

                artistName = artist.getName();
                // The numeric id becomes a string by concatenation; onItemSelected parses it back
                // with Long.valueOf.
                artistId = artist.getId() + "";
                imageUrl = ImageUrls.getImageUrl(artist.getPicture(),ImageType.TYPE_ARTIST, ImageSize.SIZE_SMALL);

                ListItemData artItem;
                if(fragmentType == FragmentType.TYPE_PREDICTIVE) {
                    artItem = new ListItemData(ListItemType.LIST_ITEM_TEXT, ItemType.TYPE_PREDICTIVE.ordinal());
                    artItem.setSpacing(R.style.Theme_Tidal);
                } else {
                    artItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_CONTEXT_MENU, ItemType.TYPE_ARTIST.ordinal());
                    artItem.setSpacing(R.style.Theme_Tidal_Artist);
                    artItem.setColumns(R.menu.tidal_artist_list_item_menu);
                    artItem.setRows(R.drawable.tidal_default_art_artist);
                    artItem.setCaption(imageUrl);
                }

                artItem.setTitle(artistName);
                artItem.setPayload(new ArtistItem(artistName, artistId, imageUrl));
                listItems.add(artItem);
                count++;

                if (!seeAllFooterDrawn &&
                        count == 3 &&
                        artistResults.getTotalNumberOfItems() > 3 &&
                        fragmentType != FragmentType.TYPE_PREDICTIVE) {
                    ListItemData footer = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT, ItemType.TYPE_SEE_ALL_FOOTER.ordinal());
                    footer.setSpacing(R.style.Theme_Tidal_SeeAll_Artist);
                    footer.setTitle(seeAllText);
                    footer.setSortOrder(R.drawable.beats_see_all_chevron);
                    footer.setPayload(new ArtistSeeAllFooter());
                    listItems.add(footer);
                    seeAllFooterDrawn = true; // footer has only to be drawn once.
                }
            }
        }
        return listItems;
    }

    /**
     * Same header, rows, footer layout as the other builders. Rows differ by fragment type:
     * predictive is text only, search omits the track-count subtext, and the rest show it.
     */
    private ArrayList<ListItemData> buildPlaylistItems(PlaylistResultSet playlistResults) {
        ArrayList<ListItemData> listItems = new ArrayList<>();

        if (null != playlistResults && null != playlistResults.getPlaylists()) {
            boolean headerDrawn = false;
            boolean seeAllFooterDrawn = false;
            int count = 0;
            FragmentType fragmentType = getFragmentType();
            Playlist[] playlists = playlistResults.getPlaylists();

            for (Playlist playlist : playlists) {
                String title;
                // Stays empty when the playlist has no image, so both the caption and the payload
                // then carry an empty URL.
                String imageUrl = "";
                if (!headerDrawn) {
                    ListItemData header = new ListItemData(ListItemType.LIST_ITEM_HEADER, ItemType.TYPE_HEADER.ordinal());
                    header.setEnabled(false);
                    header.setTitle(getResources().getString(R.string.Tidal_Playlists).toUpperCase(Locale.getDefault()));
                    listItems.add(header);
                    headerDrawn = true;
                }

                title = playlist.getTitle();
                long duration = playlist.getDuration();
                int trackCount = playlist.getNumberOfTracks();
                int playlistId = playlist.getId();
                String playlistUuId = playlist.getUuid();
                String playlistETag = playlist.getETag();

                if(playlist.getImage() != null) {
                    // Playlists use the large image size, while the album, artist and track rows
                    // use the small one.
                    imageUrl = ImageUrls.getImageUrl(playlist.getImage(), ImageType.TYPE_PLAYLIST, ImageSize.SIZE_LARGE);
                }

                ListItemData artItem;
                if(fragmentType == FragmentType.TYPE_PREDICTIVE) {
                    artItem = new ListItemData(ListItemType.LIST_ITEM_TEXT, ItemType.TYPE_PREDICTIVE.ordinal());
                } else if (fragmentType == FragmentType.TYPE_SEARCH) {
                    artItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_CONTEXT_MENU, ItemType.TYPE_PLAYLIST.ordinal());
                    artItem.setSpacing(R.style.Theme_Tidal_Playlist);
                    artItem.setColumns(R.menu.tidal_playlist_list_item_menu);
                    artItem.setRows(R.drawable.tidal_default_art_playlist);
                    artItem.setCaption(imageUrl);
                } else {
                    artItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU, ItemType.TYPE_PLAYLIST.ordinal());
                    artItem.setSpacing(R.style.Theme_Tidal_Playlist);
                    // The plural form is picked by trackCount, which is also the first format
                    // argument; the second is the duration formatted by
                    // TidalManager.formatElapsedTime.
                    artItem.setLabel((getResources().getQuantityString(R.plurals.Tidal_Playlist_Tracks, trackCount, trackCount, TidalManager.formatElapsedTime(duration))));
                    artItem.setColumns(R.menu.tidal_playlist_list_item_menu);
                    artItem.setRows(R.drawable.tidal_default_art_playlist);
                    artItem.setCaption(imageUrl);
                }

                artItem.setTitle(title);
                // The numeric id goes in as a string next to the uuid and ETag; onItemSelected
                // builds the playlist intent from this payload.
                artItem.setPayload(new PlaylistItem(title, playlistId + "", imageUrl, playlistUuId, playlistETag));
                listItems.add(artItem);

                count++;
                if (!seeAllFooterDrawn &&
                        count == 3 &&
                        playlistResults.getTotalNumberOfItems() > 3 &&
                        fragmentType != FragmentType.TYPE_PREDICTIVE) {
                    ListItemData footer = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT, ItemType.TYPE_SEE_ALL_FOOTER.ordinal());
                    footer.setSpacing(R.style.Theme_Tidal_SeeAll_Artist);
                    footer.setTitle(seeAllText);
                    footer.setSortOrder(R.drawable.beats_see_all_chevron);
                    footer.setPayload(new PlaylistSeeAllFooter());
                    listItems.add(footer);
                    seeAllFooterDrawn = true; // footer has only to be drawn once.
                }
            }
        }
        return listItems;
    }

    /**
     * Builds the tracks section. Each row's TrackItem records its index in this section, and
     * startTrack uses that index into resultSet.trackResults, so rows must keep the array's order.
     */
    private ArrayList<ListItemData> buildTrackItems(TrackResultSet trackResults) {
        ArrayList<ListItemData> listItems = new ArrayList<>();

        if (null != trackResults && null != trackResults.getTracks()) {
            boolean headerDrawn = false;
            boolean seeAllFooterDrawn = false;
            // Set for every track inside the loop: forced true for search and predictive,
            // otherwise taken from the track.
            boolean allowStreaming;
            int count = 0;
            FragmentType fragmentType = getFragmentType();
            Track[] tracks = trackResults.getTracks();

            for (Track track : tracks) {
                if (!headerDrawn) {
                    ListItemData header = new ListItemData(ListItemType.LIST_ITEM_HEADER, ItemType.TYPE_HEADER.ordinal());
                    header.setEnabled(false);
                    header.setTitle(getResources().getString(R.string.Tracks).toUpperCase(Locale.getDefault()));
                    listItems.add(header);
                    headerDrawn = true;
                }

                String title = track.getTitle();
                long trackId = track.getId();

                // Search and predictive results are always treated as streamable.
                if (fragmentType == FragmentType.TYPE_PREDICTIVE || fragmentType == FragmentType.TYPE_SEARCH) {
                    allowStreaming = true;
                } else {
                    allowStreaming = track.isAllowStreaming();
                }
                Artist artistObject = track.getArtist();
                Album albumObject = track.getAlbum();
                // A missing artist or album leaves an empty name, an id of 0 and an empty image
                // URL, so rows still build.
                String artist = artistObject != null ? artistObject.getName() : "";
                String album = albumObject != null ? albumObject.getName() : "";
                long albumId = albumObject != null ? albumObject.getId() : 0;
                long artistId = artistObject != null ? artistObject.getId() : 0;

                String imageUrl = albumObject != null
                        ? ImageUrls.getImageUrl(albumObject.getCover(),ImageType.TYPE_ALBUM, ImageSize.SIZE_SMALL) : "";
                ListItemData artItem;
                if(fragmentType == FragmentType.TYPE_PREDICTIVE) {
                    artItem = new ListItemData(ListItemType.LIST_ITEM_TEXT, ItemType.TYPE_PREDICTIVE.ordinal());
                    artItem.setSpacing(R.style.Theme_Tidal);
                } else {
                    artItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU, ItemType.TYPE_TRACK.ordinal());
                    artItem.setSpacing(R.style.Theme_Tidal);
                    artItem.setLabel(artist);
                    // Both flags take the inverse of allowStreaming, so only tracks that cannot
                    // stream are marked expanded and clickable.
                    artItem.setExpanded(!allowStreaming);
                    artItem.setClickable(!allowStreaming);
                    artItem.setColumns(R.menu.tidal_track_list_item_menu);
                    artItem.setCaption(imageUrl);
                }

                artItem.setTitle(title);

                TrackItem item = new TrackItem(title, trackId + "", artist, album, allowStreaming, albumId + "", artistId + "", imageUrl);
                // count has not been incremented yet, so the first track gets position 0; the
                // header and footer do not shift these positions.
                item.setPosition(count);
                artItem.setPayload(item);
                listItems.add(artItem);
                count++;

                // The footer follows the third track when more than three exist in total; the
                // remaining tracks still follow it.
                if (!seeAllFooterDrawn &&
                        count == 3 &&
                        trackResults.getTotalNumberOfItems() > 3 &&
                        fragmentType != FragmentType.TYPE_PREDICTIVE) {
                    ListItemData footer = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT, ItemType.TYPE_SEE_ALL_FOOTER.ordinal());
                    footer.setSpacing(R.style.Theme_Tidal_SeeAll);
                    footer.setTitle(seeAllText);
                    footer.setSortOrder(R.drawable.beats_see_all_chevron);
                    footer.setPayload(new TrackSeeAllFooter());
                    listItems.add(footer);
                    seeAllFooterDrawn = true; // footer has only to be drawn once.
                }
            }
        }
        return listItems;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData selectedItem) {
        // Stays null for track rows and for unknown payloads, so nothing is broadcast for them.
        Intent intent = null;
        Object payload = selectedItem.getPayload();

        // Ids were stored as strings in the payloads; album and artist ids are parsed back to Long
        // here, while the artist id in the album intent stays a string.
        if (payload instanceof TidalMediaMenuFragment.AlbumItem) {
            AlbumItem albumItem = (AlbumItem) payload;
            intent = new Intent();
            intent.putExtra("com.solrovia.playfi.tidal.extra.album_id", Long.valueOf(albumItem.id));
            intent.putExtra("com.solrovia.playfi.tidal.extra.album_image_url", albumItem.imageUrl);
            intent.putExtra("com.solrovia.playfi.tidal.extra.album_name", albumItem.title);
            intent.putExtra("com.solrovia.playfi.tidal.extra.artist_id", albumItem.artistId);
            intent.putExtra("com.solrovia.playfi.tidal.extra.artist_name", albumItem.artistName);
            intent.setAction("com.solrovia.playfi.tidal.album_contents_fragment");
        } else if (payload instanceof TidalMediaMenuFragment.PlaylistItem) {
            PlaylistItem playListItem = (PlaylistItem) payload;
            intent = new Intent();
            // The value of getPlaylistId() is sent under the uuid key; see the PlaylistItem class
            // for which stored value it returns.
            intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_uuid", playListItem.getPlaylistId());
            intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_name", playListItem.getTitle());
            intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_image_url", playListItem.getImageUrl());
            intent.setAction("com.solrovia.playfi.tidal.playlist_contents_fragment");
        } else if (payload instanceof TidalMediaMenuFragment.ArtistItem) {
            ArtistItem artistItem = (ArtistItem) payload;
            intent = new Intent();
            intent.putExtra("com.solrovia.playfi.tidal.extra.artist_id", Long.valueOf(artistItem.id));
            intent.putExtra("com.solrovia.playfi.tidal.extra.artist_name", artistItem.getTitle());
            intent.putExtra("com.solrovia.playfi.tidal.extra.artist_image_url", artistItem.getImageUrl());
            intent.setAction("com.solrovia.playfi.tidal.artist_contents_fragment");
        } else if (payload instanceof TidalMediaMenuFragment.TrackItem) {
            TrackItem track = (TrackItem) payload;
            // Playback starts only when isExplicit() returns true; otherwise a track tap does
            // nothing here.
            if(track.isExplicit()){
                startTrack(track.getPosition(), selectedItem);
            }
        } else if ((payload instanceof TrackSeeAllFooter)) {
            intent = createGenreSeeAllIntent();
        } else if ((payload instanceof ArtistSeeAllFooter)) {
            // Artist footers call isTidalFragmentShown, the abstract method subclasses implement
            // for this case.
            intent = isTidalFragmentShown();
        } else if ((payload instanceof AlbumSeeAllFooter)) {
            intent = createAlbumSeeAllIntent();
        } else if ((payload instanceof AppearsOnSeeAllFooter)) {
            intent = createAppearsOnSeeAllIntent();
        } else if ((payload instanceof EpSinglesSeeAllFooter)) {
            intent = createEpSinglesSeeAllIntent();
        } else if ((payload instanceof PlaylistSeeAllFooter)) {
            intent = createPlaylistSeeAllIntent();
        }

        if (intent != null) {
            getBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    public void run() {
        cancelTask();
    }

    /**
     * position must index into resultSet.trackResults, which holds when it comes from
     * TrackItem.getPosition. If the tapped track is already the current Tidal track on the active
     * zone, Now Playing is shown instead of restarting it.
     */
    protected void startTrack(int position, ListItemData selectedItem) {

        PlayerManager player = PlayerManager.getInstance();
        TrackItem payload = (TrackItem) selectedItem.getPayload();
        boolean selectingAlreadyPlayingTrack = ((player.isActive(playerHelper.getActiveZone()) || player.isPrepared(playerHelper.getActiveZone())) &&
                player.getMediaType(playerHelper.getActiveZone()) == PlayerTypes.MusicService.TIDAL_MEDIA &&
                tidalManager.getCurrentTrack() != null &&
                (tidalManager.getCurrentTrack().getId() == Integer.valueOf(payload.id)));

        AppLog.debug(logTag, "startTrack - selectingAlreadyPlayingTrack: "
                + selectingAlreadyPlayingTrack + ", mPlayTrackTask: " + playTrackTask);

        if (!selectingAlreadyPlayingTrack) {

            // Search and predictive results are always treated as streamable.
            if (getFragmentType() == FragmentType.TYPE_PREDICTIVE || getFragmentType() == FragmentType.TYPE_SEARCH) {
                // Forcing every loaded track streamable keeps the queue consistent with the rows,
                // which buildTrackItems already showed as streamable for these types.
                Track[] tracks = resultSet.trackResults.getTracks();
                for (Track track : tracks){
                    track.setAllowStreaming(true);
                }
            }

            // Arrays.asList is wrapped in a new ArrayList, so the task gets a resizable list of
            // the same Track objects.
            startPlayTrackTask(new ArrayList<>(Arrays.asList(resultSet.trackResults.getTracks())), position);
        } else {
            sendNowPlayingBroadcast();
        }

    }

    /**
     * Does nothing while a previous task is still referenced; playTrackTask is cleared only in
     * onGenresLoaded.
     */
    private void startPlayTrackTask(List<Track> playQueue, int selectedTrackIndex) {
        if (playTrackTask == null) {
            playTrackTask = new PlayTrackTask(playQueue, getBroadcastManager(), this);
            playTrackTask.execute(selectedTrackIndex);
        }

    }

    /**
     * This method shows the Now Playing tab.
     */
    private void sendNowPlayingBroadcast() {
        // An empty intent with only an action, sent through the local broadcast manager like the
        // other navigation intents.
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.tidal.now_playing_fragment");
        getBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Clears playTrackTask so a later tap can start playback again, and sets loadingMore until
     * onFinished. executeTask receives the number of tracks already held and a fixed 50; with 20
     * tracks loaded it gets (20, 50).
     */
    @Override
    public void onGenresLoaded() {
        playTrackTask = null;
        loadingMore=true;
        executeTask(resultSet.getTrackResults().getTracks().length, 50);
        tidalManager.setEventListener(this);
    }

    @Override
    public void onResume() {
        AppLog.debug(logTag, "onResume this [" + this+ "]");
        super.onResume();
    }

    @Override
    public void onPause() {
        AppLog.debug(logTag, "onPause this [" + this+ "]");
        super.onPause();
    }


    @Override
    protected Class<? extends ExecutableTask> getTaskClass() {
        // The task class the base fragment runs; its setters receive the values from
        // getTaskParams, getTaskConfig and the broadcast setup.
        return AsyncLoaderTask.class;
    }

    @Override
    protected Object getTaskParams() {
        // A TidalService, the one type AsyncLoaderTask.setExtra stores as its data source.
        return TidalService.getInstance();
    }

    @Override
    protected Object getTaskConfig() {
        // AsyncLoaderTask.setPayload casts its argument to this provider type. fetchResultSet then
        // calls back into this fragment's fetchPage through the page fetcher set here.
        TidalServiceProvider requestProvider = new TidalServiceProvider();
        requestProvider.setPageFetcher(this);
        return requestProvider;
    }

    @Override
    protected String getTaskTag() {
        return null;
    }

    @Override
    protected AsyncTaskExecutorService.TaskCallback getTaskListener() {
        // This fragment receives shouldContinue, onResult and onFinished for the loads it starts.
        return this;
    }

    @Override
    public boolean shouldContinue(String action, Intent result) {
        // Logs the failure and always returns true, so a failed increment never stops further
        // loading from this side.
        AppLog.info(getLogTag(), "onIncrementalLoadFailure");
        return true;
    }

    @Override
    public int onResult(String action, Object result, Intent callbackIntent, boolean stale) {
        AppLog.info(getLogTag(), "onIncrementalLoadSuccess");
        int count = 0;
        // Anything that is not a MultiSectionResultSet with a track array counts as 0 and leaves
        // the player queue untouched.
        if (result != null && result instanceof MultiSectionResultSet && ((MultiSectionResultSet) result).getTrackResults() != null && ((MultiSectionResultSet) result).getTrackResults().getTracks() != null) {
            Track[] tracks = ((MultiSectionResultSet) result).getTrackResults().getTracks();
            if (getFragmentType() == FragmentType.TYPE_PREDICTIVE || getFragmentType() == FragmentType.TYPE_SEARCH) {
                for (Track track : tracks){
                    track.setAllowStreaming(true);
                }
            }
            // Search and predictive tracks are marked streamable before the queue gets them. The
            // returned count is the number of tracks received in this page, e.g. 50 for a full
            // page.
            TidalService.getInstance().setQueue(Arrays.asList(tracks), false, true);
            count = tracks.length;
        }
        return count;
    }

    @Override
    public void onFinished(String action) {
        AppLog.info(getLogTag(), "onIncrementalLoadCanceled");
        // Ends the loading state that onGenresLoaded started.
        loadingMore=false;
    }

    /**
     * Builds the intent for the artists See All footer; returning null makes onItemSelected send
     * nothing.
     */
    protected abstract Intent isTidalFragmentShown();

    /**
     * Decides section order, row layouts, footers and streaming rules throughout this class, so
     * each subclass must return a fixed value.
     */
    protected abstract FragmentType getFragmentType();

    /**
     * Intent for the tracks See All footer; null sends nothing.
     */
    protected abstract Intent createGenreSeeAllIntent();

    /**
     * Intent for the albums See All footer; null sends nothing.
     */
    protected abstract Intent createAlbumSeeAllIntent();

    /**
     * Intent for the EP and singles See All footer, used only by artist pages; null sends nothing.
     */
    protected abstract Intent createEpSinglesSeeAllIntent();

    /**
     * Intent for the appears-on See All footer, used only by artist pages; null sends nothing.
     */
    protected abstract Intent createAppearsOnSeeAllIntent();

    /**
     * Intent for the playlists See All footer; null sends nothing.
     */
    protected abstract Intent createPlaylistSeeAllIntent();

    /**
     * Fetches one page in the background and reports it by local broadcast. All setters must run
     * before execution: setExtra gives the source, setStartIndex and setItemCount give offset and
     * limit, setPayload gives the page fetcher, and the action setters name the success and error
     * broadcasts.
     */
    public static class AsyncLoaderTask extends DefaultPriorityAsyncTask implements ExecutableTask {

        private int offset;
        private int limit;
        private MultiSectionResultSet resultSet;
        private TidalService tidalSource;
        /**
         * Filled from a caught TidalException; only the error code enum is broadcast.
         */
        private com.solrovia.playfi.sdk.tidal.Error error;

        private String successAction;
        private String errorAction;

        private LocalBroadcastManager broadcastManager;
        private TidalServiceProvider requestArgs;

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a TidalErrorCode, which makes this cast hold.
            broadcastResult((TidalErrorCode) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Params arrive typed as Object[], and the cast to Void[] succeeds only when the
            // executor passes a Void array.
            return fetchResultSet((Void[]) params);
        }

        protected TidalErrorCode fetchResultSet(Void... params) {
            TidalErrorCode errorCode = TidalErrorCode.SUCCESS;

            // Only TidalException is caught and turned into an error code; any other exception
            // from fetchPage propagates out of the background step.
            try {
                resultSet = requestArgs.getPageFetcher().fetchPage(tidalSource, offset, limit, requestArgs.getExtras());
            } catch (TidalException e) {
                errorCode = e.getErrorEnum();
                error = e.getError();
            }
            return errorCode;
        }


        /**
         * On success the result set goes into the "ResultSet" extra that readItemCount reads. On
         * failure only the error enum is sent, under the error action.
         */
        protected void broadcastResult(TidalErrorCode result) {
            if (result == TidalErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(successAction);
                intent.putExtra("ResultSet", resultSet);
                boolean noMoreData = false;
                // Incremental loads end when offset plus page length reaches the total, e.g.
                // offset 50 plus 25 tracks with a total of 75, or when a page is empty. A
                // non-incremental load always reports no more data.
                if ((requestArgs.getExtras() instanceof Bundle) && ((Bundle) requestArgs.getExtras()).getBoolean("is_incremental_execution", false)){
                    Track[] tracks = resultSet.getTrackResults().getTracks();
                    int trackLength = tracks != null ? tracks.length : 0;
                    if (resultSet.getTrackResults().getOffset() + trackLength == resultSet.getTrackResults().getTotalNumberOfItems()){
                        noMoreData = true;
                    } else if (trackLength==0){
                        noMoreData = true;
                    }
                } else {
                    noMoreData = true;
                }
                intent.putExtra("NoMoreData", noMoreData);
                broadcastManager.sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(errorAction);
                intent.putExtra("error_code_enum", result);
                broadcastManager.sendBroadcast(intent);
            }
        }


        @Override
        public void setExtra(Object extra) {
            // Any other extra type is ignored, leaving the previous source.
            if (extra instanceof TidalService) {
                tidalSource = (TidalService) extra;
            }
        }

        @Override
        public void setStartIndex(int startIdx) {
            offset = startIdx;
        }

        @Override
        public void setItemCount(int count) {
            limit = count;
        }

        @Override
        public void setBroadcastManager(LocalBroadcastManager broadcastManager) {
            // A null argument is ignored, keeping any manager set earlier.
            if (broadcastManager != null) {
                this.broadcastManager = broadcastManager;
            }
        }

        @Override
        public void setSuccessAction(String successAction) {
            this.successAction = successAction;
        }

        @Override
        public void setFinishedAction(String finishedAction) {
            // The finished action is stored as the error action; broadcastResult uses it only for
            // failures.
            this.errorAction = finishedAction;
        }

        @Override
        public void setPayload(Object requestArgs) {
            // The cast throws ClassCastException for anything other than a TidalServiceProvider.
            this.requestArgs = (TidalServiceProvider) requestArgs;
        }
    }

    /**
     * Empty marker payload on the tracks See All footer; onItemSelected dispatches on the class
     * alone.
     */
    private class TrackSeeAllFooter {
    }

    /**
     * Marker payload on the artists See All footer, dispatched to isTidalFragmentShown.
     */
    private class ArtistSeeAllFooter {
    }

    /**
     * Marker payload on the albums See All footer.
     */
    private class AlbumSeeAllFooter {
    }

    /**
     * Marker payload on the EP and singles See All footer.
     */
    private class EpSinglesSeeAllFooter {
    }

    /**
     * Marker payload on the appears-on See All footer.
     */
    private class AppearsOnSeeAllFooter {
    }

    /**
     * Marker payload on the playlists See All footer.
     */
    private class PlaylistSeeAllFooter {
    }
}

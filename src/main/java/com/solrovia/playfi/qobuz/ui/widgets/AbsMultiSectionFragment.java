/*
 * Shows one screen of several list sections that come back from a single background load, either
 * search results or discovery recommendations. The base fragment builds AsyncLoaderTask from
 * getTaskClass, getTaskParams and getTaskConfig. The task calls this fragment's loadDataSet and
 * broadcasts the MultiSectionDataSet under the "ResultSet" extra, which readItemCount stores in
 * multiSectionDataSet. onComplete and refresh then flatten that data set through buildItems into
 * header rows and item rows. A row's payload decides what a click does in onItemSelected: it sends
 * a local broadcast to open another screen, or it starts playback through a single PlayTracksTask.
 * The player and API fields are set only in onAttach, so click and playback handling needs an
 * attached fragment.
 */
package com.solrovia.playfi.qobuz.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.qobuz.playback.PlayTracksTask;
import com.solrovia.playfi.qobuz.ui.refresh.PlaybackCallback;
import com.solrovia.playfi.qobuz.ui.refresh.Refreshable;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.qobuz.Album;
import com.solrovia.playfi.sdk.qobuz.AlbumDataSet;
import com.solrovia.playfi.sdk.qobuz.Artist;
import com.solrovia.playfi.sdk.qobuz.ArtistDataSet;
import com.solrovia.playfi.sdk.qobuz.DiscoverDataSet;
import com.solrovia.playfi.sdk.qobuz.Image;
import com.solrovia.playfi.sdk.qobuz.MultiSectionDataSet;
import com.solrovia.playfi.sdk.qobuz.Playlist;
import com.solrovia.playfi.sdk.qobuz.PlaylistDataSet;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.QobuzCallback;
import com.solrovia.playfi.sdk.qobuz.QobuzConstants;
import com.solrovia.playfi.sdk.qobuz.QobuzErrorCode;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.solrovia.playfi.sdk.qobuz.SearchDataSet;
import com.solrovia.playfi.sdk.qobuz.Track;
import com.solrovia.playfi.sdk.qobuz.TrackDataSet;
import com.solrovia.playfi.widget.AsyncTaskExecutorService;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ExecutableTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.apache.commons.lang3.StringUtils;

/**
 * Base class for retrieving/displaying several sections with a single request.
 */


public abstract class AbsMultiSectionFragment extends TrackAlbumArtistPlaylistMenuFragment implements Refreshable,
        PlaybackCallback, QobuzCallback, AsyncTaskExecutorService.TaskCallback {

    /**
     * Ordinals serve as the view-type ids of the list rows. TYPE_INVALID must stay last because
     * its ordinal doubles as the type count.
     */
    enum ItemType {
        TYPE_HEADER,
        TYPE_ARTIST,
        TYPE_TRACK,
        TYPE_PLAYLIST,
        TYPE_ALBUM,
        TYPE_INVALID
    }

    /**
     * Set in onAttach; startTrack asks it about the playback state of the active zone.
     */
    private PlayerManager playerController;
    /**
     * Set in onAttach; supplies the active zone that playerController is queried for.
     */
    private ApplicationSingleton playerManager;
    /**
     * Null until readItemCount or restoreResultSet fills it. buildItems reads it through
     * onComplete and refresh, and startTrack indexes its search track array.
     */
    protected MultiSectionDataSet multiSectionDataSet;

    /**
     * Set in onAttach; its current track decides whether startTrack plays or opens now playing.
     */
    private QobuzApi qobuzManager;       // Reference to Qobuz API

    /** Loads the sections this screen shows; run by the background task. */
    public abstract MultiSectionDataSet loadDataSet(QobuzApi api, int offset, int limit, Object argument) throws QobuzException;

    /**
     * TYPE_INVALID has ordinal 5, which equals the five real row types (ordinals 0 to 4). A
     * constant added before TYPE_INVALID raises the count with no edit here.
     */
    @Override
    protected int getViewTypeCount(){
        return ItemType.TYPE_INVALID.ordinal();
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Qobuz;
    }

    /**
     * The inflated root is cast to TextView, so generic_emptyview_text needs a TextView as its
     * root. The text comes from getEmptyMessageResId, which subclasses may override.
     */
    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) v).setText(getEmptyMessageResId());
        return v;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected int getPagerAdapter() {
        return 3;
    }

    /**
     * Shows the same short load-failure toast for every result intent. It ignores the error code
     * extra that the task's failure broadcast carries.
     */
    @Override
    protected void handleResultIntent(Intent resultIntent) {
        Toast.makeText(getThemedContext(),getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
    }

    /**
     * Besides counting, this stores the received data set in multiSectionDataSet. A missing extra
     * leaves the field null and reports 0 items.
     */
    @Override
    protected int readItemCount(Intent resultIntent) {
        int itemCount = 0;
        multiSectionDataSet = (MultiSectionDataSet) resultIntent.getSerializableExtra("ResultSet");
        if (multiSectionDataSet != null) {
            itemCount = multiSectionDataSet.size();
        }
        return itemCount;
    }

    @Override
    protected Object refreshTabs() {
        return multiSectionDataSet;
    }

    /**
     * All three collaborators are fetched only here, after super, so startTrack needs the fragment
     * to have been attached first.
     */
    @Override
    public void onAttach(Context activity) {
        AppLog.debug(logTag, "onAttach this [" + this + "]");
        super.onAttach(activity);
        playerController = PlayerManager.getInstance();
        playerManager = ApplicationSingleton.getInstance();

        qobuzManager = QobuzApi.getInstance();
    }

    @Override
    protected void saveResultSet(Bundle outState, String dataSetTag) {
        // Stores the data set under the tag the base class chooses; restoreResultSet reads it back
        // under the same tag.
        outState.putSerializable(dataSetTag,multiSectionDataSet);
    }

    @Override
    protected void restoreResultSet(Bundle state, String dataSetTag) {
        // Replaces whatever data set is loaded; it stays null if nothing was saved under this tag.
        multiSectionDataSet = (MultiSectionDataSet) state.getSerializable(dataSetTag);
    }

    /**
     * Returns true only for a Track row whose id matches the current track. That also needs the
     * active zone to be prepared or active with media type QOBUZ_TRACK. Every other payload,
     * including headers, returns false. This method uses the singletons directly, not the fields
     * set in onAttach.
     */
    @Override
    protected boolean onItemLongClick(ListItemData item, int position) {
        boolean itemSelected = false;

        // A track item is marked when it is the track currently playing
        if (item.getPayload() != null && item.getPayload() instanceof Track) {
            // The null check on getCurrentTrack comes before its getTrackId call, so no current
            // track gives false instead of a NullPointerException.
            if ((PlayerManager.getInstance().isPrepared(ApplicationSingleton.getInstance().getActiveZone()) ||
                    PlayerManager.getInstance().isActive(ApplicationSingleton.getInstance().getActiveZone()))
                    && PlayerManager.getInstance().getMediaType(ApplicationSingleton.getInstance().getActiveZone())
                    == PlayerTypes.MusicService.QOBUZ_TRACK && this.qobuzManager.getCurrentTrack() != null) {
                    itemSelected = ((Track)item.getPayload()).getTrackId() == this.qobuzManager.getCurrentTrack().getTrackId();
            }
        }

        return itemSelected;
    }

    /**
     * Returns the string to display when search returns no results.
     *
     * @return String resource id of the message
     */
    protected int getEmptyMessageResId() {
        return R.string.No_Content_Found;
    }



    /**
     * The search set takes priority: when both sets exist, only search sections are built. Search
     * sections appear only when their array has at least one element. Example: 3 albums, no tracks
     * and 2 artists give 1+3 + 1+2 = 7 rows in the order albums, tracks, artists, playlists.
     */
    @Override
    protected List<ListItemData> buildItems(Object data) {
        // A null argument also fails instanceof, so callers must not pass null; onComplete and
        // refresh check for it first.
        if (!(data instanceof MultiSectionDataSet)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than MultiSectionDataSet");
        }

        ArrayList<ListItemData> items = new ArrayList<>();
        MultiSectionDataSet dataSet = (MultiSectionDataSet) data;

        if (dataSet.getSearchDataSet() != null) {
            // Add items to the adapter
            SearchDataSet searchDataSet = dataSet.getSearchDataSet();
            AlbumDataSet albums = searchDataSet.getAlbumDataSet();
            if (albums != null &&  albums.getItems() != null && albums.getItems().length > 0) {
                addSectionHeader(albums, null, items);
                addItems(albums, items);
            }
            TrackDataSet tracks = searchDataSet.getTrackDataSet();
            if (tracks != null && tracks.getItems() != null && tracks.getItems().length > 0) {
                addSectionHeader(tracks, null, items);
                addItems(tracks, items);
            }
            ArtistDataSet artists = searchDataSet.getArtistDataSet();
            if (artists != null && artists.getItems() != null && artists.getItems().length > 0) {
                addSectionHeader(artists, null, items);
                addItems(artists, items);
            }
            PlaylistDataSet playlists = searchDataSet.getPlaylistDataSet();
            if (playlists != null && playlists.getItems() != null && playlists.getItems().length > 0) {
                addSectionHeader(playlists, null, items);
                addItems(playlists, items);
            }
        } else if (dataSet.getDiscoverDataSet() != null) {
            // Discover sections need only a non-null array. An empty array still adds its header
            // with no rows below it. The order is new releases, editor picks, best sellers, most
            // streamed, press awards, featured playlists.
            DiscoverDataSet recommendations = dataSet.getDiscoverDataSet();
            AlbumDataSet albums = recommendations.getNewReleaseDataSet();
            if (albums != null &&  albums.getItems() != null) {
                addSectionHeader(albums, QobuzConstants.FeaturedAlbumType.FEATURED_ALBUM_NEW_RELEASES, items);
                addItems(albums, items);
            }
            albums = recommendations.getSelectedByQobuzDataSet();
            if (albums != null &&  albums.getItems() != null) {
                addSectionHeader(albums, QobuzConstants.FeaturedAlbumType.FEATURED_ALBUM_EDITOR_PICKS, items);
                addItems(albums, items);
            }
            albums = recommendations.getBestSellersDataSet();
            if (albums != null &&  albums.getItems() != null) {
                addSectionHeader(albums, QobuzConstants.FeaturedAlbumType.FEATURED_ALBUM_BEST_SELLERS, items);
                addItems(albums, items);
            }
            albums = recommendations.getMostStreamedDataSet();
            if (albums != null &&  albums.getItems() != null) {
                addSectionHeader(albums, QobuzConstants.FeaturedAlbumType.FEATURED_ALBUM_MOST_STREAMED, items);
                addItems(albums, items);
            }
            albums = recommendations.getPressAwardDataSet();
            if (albums != null &&  albums.getItems() != null) {
                addSectionHeader(albums, QobuzConstants.FeaturedAlbumType.FEATURED_ALBUM_PRESS_AWARDS, items);
                addItems(albums, items);
            }
            PlaylistDataSet playlists = recommendations.getMostFeaturedPlaylistDataSet();
            if (playlists != null &&  playlists.getItems() != null) {
                addSectionHeader(playlists, null, items);
                addItems(playlists, items);
            }
        }
        return items;
    }

    /**
     * Maps a featured type to its string. Any other constant keeps id at -1 and returns null.
     * Headers ask for the upper-cased form in the default locale, while the recommendation title
     * extra uses the plain form. A null type would throw at the switch.
     */
    private String getFeaturedTitle(QobuzConstants.FeaturedAlbumType type, boolean capitalize) {
        String title = null;
        int id = -1;
        switch (type) {
            case FEATURED_ALBUM_BEST_SELLERS: {
                id = R.string.Qobuz_Best_Sellers;
                break;
            }
            case FEATURED_ALBUM_EDITOR_PICKS: {
                id = R.string.Qobuz_Selected_By_Qobuz;
                break;
            }
            case FEATURED_ALBUM_NEW_RELEASES: {
                id = R.string.New_Releases;
                break;
            }
            case FEATURED_ALBUM_MOST_STREAMED: {
                id = R.string.Qobuz_Most_Streamed;
                break;
            }
            case FEATURED_ALBUM_PRESS_AWARDS: {
                id = R.string.Qobuz_Press_Awards;
                break;
            }
        }

        if (id != -1) {
            title = getString(id);
            if (capitalize) {
                title = title.toUpperCase(Locale.getDefault());
            }
        }

        return title;
    }

    /**
     * The header's payload decides where "see all" leads in onItemSelected. Search sections get a
     * SearchItem subclass, and discover album sections get their FeaturedAlbumType. A data set of
     * any other class adds no row.
     */
    private void addSectionHeader(Object dataSet, QobuzConstants.FeaturedAlbumType recommendationType, ArrayList<ListItemData> items) {
        ListItemData listItem = new ListItemData(ListItemType.LIST_ITEM_TEXT_INFO, ItemType.TYPE_HEADER.ordinal());

        if (dataSet instanceof AlbumDataSet) {
            listItem.setTitle(recommendationType !=null ? getFeaturedTitle(recommendationType, true)
                    : getString(R.string.Albums).toUpperCase(Locale.getDefault()));
            listItem.setFooter(getString(R.string.Beats_See_All).toUpperCase(Locale.getDefault()));
            // A null recommendation type marks a search album section.
            listItem.setPayload(recommendationType==null ? new AlbumSearchItem() : recommendationType );
            items.add(listItem);
        } else if (dataSet instanceof PlaylistDataSet) {
            // With the default showsPlaylists, even a search playlist section gets the
            // featured-playlist payload. Its "see all" then opens the featured playlist screen,
            // not a playlist search.
            if (showsPlaylists()) {
                listItem.setTitle(getString(R.string.Playlists).toUpperCase(Locale.getDefault()));
                listItem.setPayload(new PlaylistSearchItem());
            } else {
                listItem.setTitle(getString(R.string.Qobuz_Playlists).toUpperCase(Locale.getDefault()));
                listItem.setPayload(QobuzConstants.PlaylistType.FEATURED_PLAYLIST_EDITOR_PICKS);
            }
            listItem.setFooter(getString(R.string.Beats_See_All).toUpperCase(Locale.getDefault()));
            items.add(listItem);
        } else if (dataSet instanceof ArtistDataSet) {
            listItem.setTitle(getString(R.string.Artists).toUpperCase(Locale.getDefault()));
            listItem.setFooter(getString(R.string.Beats_See_All).toUpperCase(Locale.getDefault()));
            listItem.setPayload(new ArtistSearchItem());
            items.add(listItem);
        } else if (dataSet instanceof TrackDataSet) {
            listItem.setTitle(getString(R.string.Tracks).toUpperCase(Locale.getDefault()));
            listItem.setFooter(getString(R.string.Beats_See_All).toUpperCase(Locale.getDefault()));
            listItem.setPayload(new TrackSearchItem());
            items.add(listItem);
        }
    }

    /**
     * Override to return true so the playlists header opens a playlist search that carries
     * getSearchQuery.
     */
    protected boolean showsPlaylists() {
        return false;
    }

    /**
     * Adds one row per element. Each row holds the model object as its payload and its context
     * menu resource in setColumns. onItemSelected dispatches on that payload.
     */
    private void addItems(Object dataSet, ArrayList<ListItemData> items) {

        if (dataSet instanceof AlbumDataSet) {
            AlbumDataSet albumDataSet = (AlbumDataSet) dataSet;

            if (albumDataSet.getItems() != null) {
                for (Album album : albumDataSet.getItems()) {
                    ListItemData item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU,
                            ItemType.TYPE_ALBUM.ordinal());
                    String albumName = album.getAlbumName();
                    String albumArtork = album.getAlbumArtURI(Image.ImageSize.SMALL);
                    item.setTitle(albumName);
                    item.setLabel(album.getArtistName());
                    item.setCaption(albumArtork);
                    item.setColumns(R.menu.qobuz_album_menu);
                    item.setPayload(album);
                    items.add(item);
                }
            }
        } else if (dataSet instanceof ArtistDataSet) {
            ArtistDataSet artistDataSet = (ArtistDataSet) dataSet;
            if (artistDataSet.getItems() != null) {
                for (Artist artist : artistDataSet.getItems()) {
                    ListItemData item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU,
                            ItemType.TYPE_ARTIST.ordinal());
                    String artistName = artist.getArtistName();
                    String artistArtork = artist.getAlbumArtURI();
                    item.setTitle(artistName);
                    // setRows carries the drawable resource of the default artist art for this
                    // row.
                    item.setRows(R.drawable.qobuz_alrtist_art_default);
                    // getQuantityString picks the plural form by count and formats the count in.
                    // For example, 1 gives the singular form and 12 gives the plural form with 12.
                    item.setLabel(getResources().getQuantityString(R.plurals.Albums, artist.getAlbumsCount(),
                            artist.getAlbumsCount()));
                    item.setCaption(artistArtork);
                    item.setColumns(R.menu.qobuz_artist_menu);
                    item.setPayload(artist);
                    items.add(item);
                }
            }
        } else if (dataSet instanceof PlaylistDataSet) {
            PlaylistDataSet playlistDataSet = (PlaylistDataSet) dataSet;
            if (playlistDataSet.getItems() != null) {
                for (Playlist playlist : playlistDataSet.getItems()) {
                    ListItemData item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU,
                            ItemType.TYPE_PLAYLIST.ordinal());
                    item.setTitle(playlist.getName());
                    // The owner is placed into the Playlist_Owner_Name format with the default
                    // locale.
                    item.setLabel(String.format(getString(R.string.Playlist_Owner_Name), playlist.getOwner()));
                    item.setCaption(playlist.getAlbumArtURI(Image.ImageSize.SMALL));
                    item.setColumns(R.menu.qobuz_playlist_menu);
                    item.setPayload(playlist);
                    items.add(item);
                }
            }
        } else if (dataSet instanceof TrackDataSet) {
            TrackDataSet trackDataSet = (TrackDataSet) dataSet;
            if (trackDataSet.getItems() != null) {
                // Counts from 0 within this track section. Each Track is given its own index as
                // its position, which startTrack later uses as an index into the search track
                // array.
                int trackID = 0;
                for (Track track : trackDataSet.getItems()) {
                    ListItemData item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU, ItemType.TYPE_TRACK.ordinal());
                    item.setTitle(track.getTitle() != null ? track.getTitle() : "");
                    String label = "";
                    if (track.getAlbum() != null) {
                        // An artist and an album give "artist / album", a blank artist gives only
                        // the album name, and a track without an album gets an empty label.
                        label = !StringUtils.isBlank(track.getArtistName()) ? track.getArtistName() + " / " + track.getAlbumName() : track.getAlbumName();
                    }
                    item.setLabel(label);
                    item.setCaption(track.getAlbumArtURI(Image.ImageSize.SMALL));
                    // This changes the Track in the data set itself. A rebuild assigns the same
                    // positions again because the order does not change.
                    track.setPosition(trackID++);
                    item.setPayload(track);
                    item.setColumns(R.menu.qobuz_track_menu);

                    boolean isTrackDisplayable = track.isDisplayable();
                    // Both flags are set to the inverse of isDisplayable: a displayable track gets
                    // false for both.
                    item.setExpanded(!isTrackDisplayable);
                    item.setClickable(!isTrackDisplayable);
                    items.add(item);
                }
            }
        }
    }

    /**
     * Only the runtime type of this empty marker matters. onItemSelected checks it to pick the
     * search screen action. Being an inner class, each instance keeps a reference to the fragment.
     */
    private class AlbumSearchItem extends SearchItem {
        private AlbumSearchItem() {
            super();
        }
    }

    private class ArtistSearchItem extends SearchItem {
        private ArtistSearchItem() {
            super();
        }
    }

    private class TrackSearchItem extends SearchItem {
        private TrackSearchItem() {
            super();
        }
    }

    private class PlaylistSearchItem extends SearchItem {
        private PlaylistSearchItem() {
            super();
        }
    }

    /**
     * Common base of the four markers; the single instanceof SearchItem check in onItemSelected
     * covers all of them.
     */
    private class SearchItem {
    }

    /**
     * Returns the query to pass to search.
     *
     * @return Query string
     */
    public String getSearchQuery() {
        // The returned value becomes the search_query extra of every see-all search broadcast.
        return "";
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {
        // Album, artist, search and featured payloads build an intent that the single broadcast at
        // the end sends. A payload of any other type sends nothing.
        Object payload = item.getPayload();
        Intent intent = null;

        if (payload instanceof Album) {
            // Show album contents fragment
            Album album = (Album) payload;
            intent = new Intent();
            intent.putExtra("com.solrovia.playfi.qobuz.extra.album", album);
            intent.setAction("com.solrovia.playfi.qobuz.album_contents_fragment");
        } else if (payload instanceof Playlist) {
            // Show playlist contents fragment
            Playlist playlist = (Playlist) payload;
            intent = new Intent();
            intent.setAction("com.solrovia.playfi.qobuz.playlist_contents_fragment");
            intent.putExtra("com.solrovia.playfi.qobuz.extra.playlist", playlist);
            // The playlist intent is sent here.
            getBroadcastManager().sendBroadcast(intent);
            // Clearing the reference keeps the broadcast at the end from sending the playlist
            // intent a second time.
            intent = null;
        } else if (payload instanceof Artist) {
            // Show artist contents fragment
            Artist artist = (Artist) payload;
            intent = new Intent();
            intent.putExtra("com.solrovia.playfi.qobuz.extra.artist", artist);
            intent.setAction("com.solrovia.playfi.qobuz.artist_contents_fragment");
        } else if (payload instanceof Track) {
            // Play the track, or show now playing if it is already playing
            Track track = (Track) payload;
            // The position is the index addItems assigned within the track section.
            startTrack(track.getPosition(), track);
        } else if (payload instanceof SearchItem) {
            // Show search fragment
            intent = new Intent();
            intent.putExtra("com.solrovia.playfi.qobuz.extra.search_query", getSearchQuery());
            if (payload instanceof AlbumSearchItem) {
                intent.setAction("com.solrovia.playfi.qobuz.search_albums_fragment");
            } else if (payload instanceof TrackSearchItem) {
                intent.setAction("com.solrovia.playfi.qobuz.search_track_fragment");
            } else if (payload instanceof ArtistSearchItem) {
                intent.setAction("com.solrovia.playfi.qobuz.search_artist_fragment");
            } else if (payload instanceof PlaylistSearchItem) {
                intent.setAction("com.solrovia.playfi.qobuz.search_playlist_fragment");
            }
        } else if (payload instanceof QobuzConstants.FeaturedAlbumType) {
            // The title extra uses the plain form of the title, while the header shows the
            // upper-cased one.
            intent = new Intent("com.solrovia.playfi.qobuz.recommended_albums_fragment");
            intent.putExtra("com.solrovia.playfi.qobuz.extra.recommendation_type", (QobuzConstants.FeaturedAlbumType) payload);
            intent.putExtra("com.solrovia.playfi.qobuz.extra.recommendation_title",
                    getFeaturedTitle((QobuzConstants.FeaturedAlbumType) payload, false));
        } else if (payload instanceof QobuzConstants.PlaylistType) {
            // No extras are added; the type itself is not sent on.
            intent = new Intent("com.solrovia.playfi.qobuz.featured_playlist_fragment");
        }

        // Broadcast the intent if one was built
        if (intent != null) {
            getBroadcastManager().sendBroadcast(intent);
        }
    }

    /**
     * Non-null while a play task is outstanding; only onPlayResult sets it back to null.
     */
    private PlayTracksTask playTrackTask;

    /**
     * Plays the given track, or opens now playing if that track is already playing.
     */
    protected void startTrack(int which, Track clickedTrack) {
        boolean selectingAlreadyPlayingTrack = false;

        // Uses the same already-playing test as onItemLongClick, but through the fields set in
        // onAttach.
        if (clickedTrack != null &&
                (playerController.isActive(playerManager.getActiveZone()) || playerController.isPrepared(playerManager.getActiveZone()))
                                && playerController.getMediaType(playerManager.getActiveZone()) == PlayerTypes.MusicService.QOBUZ_TRACK
                                && qobuzManager.getCurrentTrack() != null
                                && qobuzManager.getCurrentTrack().getTrackId() == clickedTrack.getTrackId()) {
                selectingAlreadyPlayingTrack = true;
        }

        AppLog.debug(logTag, "startTrack - selectingAlreadyPlayingTrack: " + selectingAlreadyPlayingTrack +
                ", mPlayTrackTask: " + this.playTrackTask);

        // Start new player if we are not selecting an already playing track
        if (!selectingAlreadyPlayingTrack) {
            // Queues only the clicked track, starting at 0. For example, the third track row has
            // position 2 and plays getItems()[2]. This needs a search data set with a track set to
            // be loaded.
            ArrayList<Track> tracks = new ArrayList<>();
            Track selectedTrack = multiSectionDataSet.getSearchDataSet().getTrackDataSet().getItems()[which];
            tracks.add(selectedTrack);
            startPlayTrackTask(tracks, 0);
        } else {
            showNowPlaying();
        }
    }

    private void startPlayTrackTask(List<Track> tracks, int startPosition) {
        // Only one play task runs at a time. Further clicks are dropped until onPlayResult
        // resets the field.
        if (this.playTrackTask == null) {
            // The fragment is passed as the PlaybackCallback whose onPlayResult clears this field.
            this.playTrackTask = new PlayTracksTask(tracks, getBroadcastManager(), this, false, false);
            this.playTrackTask.execute(new Integer[]{startPosition});
        }
    }

    @Override
    public void onPlayResult(boolean didStartActivity) {
        // Cleared whatever didStartActivity says, so the next track click can start a new task.
        this.playTrackTask = null;
    }

    /**
     * This method will broadcast to open the now playing fragment.
     */
    private void showNowPlaying() {
        Intent playQueueIntent = new Intent();
        playQueueIntent.setAction("com.solrovia.playfi.qobuz.now_playing_fragment");
        getBroadcastManager().sendBroadcast(playQueueIntent);
    }


    @Override
    public void onResume() {
        // Only adds a debug log with the instance identity around the inherited lifecycle
        // behaviour.
        AppLog.debug(logTag, "onResume this [" + this + "]");
        super.onResume();
    }

    @Override
    public void onPause() {
        AppLog.debug(logTag, "onPause this [" + this + "]");
        super.onPause();
    }

    /**
     * The base configures this task through the ExecutableTask setters before it runs. setExtra
     * supplies the API, setPayload the LoaderParams, and the other setters the offset, limit,
     * broadcast manager and the success and failure actions. It holds no fragment field, yet
     * provider.getSource() leads back to the fragment whose loadDataSet does the request. Unset
     * fields stay null or 0.
     */
    public static class AsyncLoaderTask extends DefaultPriorityAsyncTask implements ExecutableTask {
        private QobuzApi qobuzManager;
        private LoaderParams provider;
        private MultiSectionDataSet resultSet;
        private LocalBroadcastManager broadcastManager;
        private String successAction;
        private String errorAction;
        private int offset;
        private int limit;

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast needs the runtime array to be a Void[] or null; the values themselves are
            // never read.
            return fetchResultSet((Void[]) params);
        }

        /**
         * Loads the result set in the background.
         *
         * @param params Unused
         * @return ErrorCode for the fetch operation
         */
        protected QobuzErrorCode fetchResultSet(final Void... params) {
            // Success is the default. Only a QobuzException is turned into its error enum; any
            // other exception is not caught here, and a failure leaves resultSet null.
            QobuzErrorCode errorCode = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;

            try {
                // Initiate the request
                resultSet = provider.getSource().loadDataSet(qobuzManager, offset, limit,
                        provider.getArgument());
            } catch (QobuzException e) {
                errorCode = e.getErrorEnum();
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Casts the QobuzErrorCode that doInBackground returned.
            broadcastResult((QobuzErrorCode) result);
        }

        /**
         * On success, resultSet goes under "ResultSet", the key readItemCount reads, and
         * NoMoreData is true on every success. On failure, only the error enum is sent, under the
         * action set by setFinishedAction.
         */
        protected void broadcastResult(final QobuzErrorCode errorCode) {
            if (errorCode == QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS) {
                Intent successBroadcast = new Intent();
                successBroadcast.setAction(successAction);
                successBroadcast.putExtra("ResultSet", resultSet);
                successBroadcast.putExtra("NoMoreData", true);
                broadcastManager.sendBroadcast(successBroadcast);
            } else {
                Intent failureBroadcast = new Intent();
                failureBroadcast.setAction(errorAction);
                failureBroadcast.putExtra("com.solrovia.playfi.qobuz.extra.error_code_enum", errorCode);
                broadcastManager.sendBroadcast(failureBroadcast);
            }
        }

        @Override
        public void setExtra(Object extra) {
            // Any object that is not a QobuzApi is ignored, leaving qobuzManager null for
            // loadDataSet.
            if (extra instanceof QobuzApi) {
                qobuzManager = (QobuzApi) extra;
            }
        }

        @Override
        public void setStartIndex(int startIndex) {
            offset = startIndex;
        }

        @Override
        public void setItemCount(int itemCount) {
            limit = itemCount;
        }

        @Override
        public void setBroadcastManager(LocalBroadcastManager broadcastManager) {
            // A null argument keeps the manager set earlier.
            if (broadcastManager != null) {
                this.broadcastManager = broadcastManager;
            }
        }

        @Override
        public void setSuccessAction(String action) {
            successAction = action;
        }

        @Override
        public void setFinishedAction(String action) {
            // This action is used only for the failure broadcast.
            errorAction = action;
        }

        @Override
        public void setPayload(Object payload) {
            // Anything other than LoaderParams throws ClassCastException here.
            provider = (LoaderParams) payload;
        }
    }

    @Override
    protected Class<? extends ExecutableTask> getTaskClass() {
        // These task hooks together define the loader: the task class, the QobuzApi that setExtra
        // receives, and LoaderParams with this fragment as source for setPayload.
        return AsyncLoaderTask.class;
    }

    @Override
    protected Object getTaskParams() {
        return QobuzApi.getInstance();
    }

    @Override
    protected Object getTaskConfig() {
        LoaderParams params = new LoaderParams();
        // Lets AsyncLoaderTask call back into this fragment's loadDataSet.
        params.setSource(this);
        return params;
    }

    @Override
    protected String getTaskTag() {
        // Returns null as the tag; no tag is supplied for the task.
        return null;
    }

    @Override
    protected AsyncTaskExecutorService.TaskCallback getTaskListener() {
        return this;
    }

    @Override
    public boolean shouldContinue(String actionId, Intent intent) {
        AppLog.info(getLogTag(), "onIncrementalLoadFailure");
        return true;
    }

    @Override
    public int onResult(String actionId, Object result, Intent intent, boolean resultHandled) {
        AppLog.info(getLogTag(), "onIncrementalLoadSuccess");
        return 0;
    }

    @Override
    public void onFinished(String actionId) {
        AppLog.info(getLogTag(), "onIncrementalLoadCanceled");
    }

    @Override
    public void onComplete() {
        // With no data set the list is cleared to an empty list, not left as it was.
        setItems(multiSectionDataSet != null ? buildItems(multiSectionDataSet) : new ArrayList<ListItemData>());
    }

    /** Shown again after a screen above it closed: the list is rebuilt from the data set. */
    @Override
    public void refresh() {
        // Unlike onComplete, a null data set leaves the current rows untouched.
        if (multiSectionDataSet != null) {
            setItems(buildItems(multiSectionDataSet));
        }
    }
}

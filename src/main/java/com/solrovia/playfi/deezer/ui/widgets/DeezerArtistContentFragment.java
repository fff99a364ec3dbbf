/*
 * Shows a Deezer artist's page as one list: up to five top tracks under a Top Tracks header view,
 * up to five albums under a Discography header, and a Similar Artists row. ArtistDataLoader, made
 * by createTask, fetches the artist, albums and top tracks off the main thread and broadcasts them
 * as one result set, which readItemCount stores in resultSet and buildItems turns into rows.
 * Selecting a row either broadcasts a navigation intent or plays the top five tracks through
 * PlayTracksTask. Subclasses supply the options menu and may change the empty message.
 */
package com.solrovia.playfi.deezer.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.deezer.tasks.PlayTracksTask;
import com.solrovia.playfi.deezer.ui.AlertDialogFragment;
import com.solrovia.playfi.deezer.ui.DeezerArtistEvents;
import com.solrovia.playfi.deezer.ui.artist.ArtistResultSet;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.deezer.Album;
import com.solrovia.playfi.sdk.deezer.AlbumDataSet2;
import com.solrovia.playfi.sdk.deezer.Artist;
import com.solrovia.playfi.sdk.deezer.DeezerErrorCode;
import com.solrovia.playfi.sdk.deezer.DeezerException;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.deezer.DeezerTrack;
import com.solrovia.playfi.sdk.deezer.Track;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public abstract class DeezerArtistContentFragment extends AbsDeezerContextMenuFragment implements DeezerArtistEvents.Refreshable
{
    /**
     * Deezer id of the artist, read from the arguments with 0 when absent; it keys every fetch in
     * ArtistDataLoader and is sent with the album list and similar artists broadcasts.
     */
    protected long artistId;
    protected String artistName;
    /**
     * Album total for the artist: taken from the arguments on first creation and from saved state
     * after that. readItemCount fills it from the loaded total while it is still 0.
     */
    protected int albumCount;
    /**
     * Playback task kept once started; startPlayTrackTask ignores new requests while this is
     * non-null.
     */
    protected PlayTracksTask playTrackTask;
    /**
     * Last loaded artist data, set in readItemCount and restoreResultSet; startTrack builds its
     * play queue from the top tracks held here.
     */
    protected ArtistResultSet resultSet;
    protected String artistImageUrl;
    /**
     * Fetched by ArtistDataLoader only while null, and saved and restored with the instance state
     * so that a recreated fragment skips that fetch.
     */
    protected Artist artist;
    protected DeezerService deezerService;
    /**
     * Supplies the active zone that every player check in this class is made against.
     */
    private ApplicationSingleton playerInfo;

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);

        // Both singletons are looked up on attach, so they are set only after the fragment is
        // attached.
        playerInfo = ApplicationSingleton.getInstance();
        deezerService = DeezerService.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null)
        {
            artistId = args.getLong("com.solrovia.playfi.deezer.extra.artist_id", 0);
            artistName = args.getString("com.solrovia.playfi.deezer.extra.artist_name");
            artistImageUrl = args.getString("com.solrovia.playfi.deezer.extra.artist_image_url");
            // On first creation the album count comes from the arguments. After recreation the
            // saved count and artist are used instead, because readItemCount may have replaced a
            // zero count with the loaded total.
            if (savedInstanceState == null)
            {
                albumCount = args.getInt("com.solrovia.playfi.deezer.extra.artist_number_of_albums");
            }
            else
            {
                albumCount = savedInstanceState.getInt("ArtistAlbumNumber");
                artist = (Artist) savedInstanceState.getSerializable("com.solrovia.playfi.deezer.extra.artist");
            }
        }
    }

    /**
     * Builds rows in a fixed order: top tracks, discography, similar artists. Null data gives an
     * empty list, while any non-null data gets the similar artists header and row even with no
     * tracks or albums. For example, 8 top tracks and 3 albums give 5 track rows, a Discography
     * header, 3 album rows and then the two similar artists rows.
     */
    @Override
    protected List<ListItemData> buildItems(Object data)
    {
        final ArrayList<ListItemData> items = new ArrayList<>();

        if (data != null)
        {
            ArtistResultSet resultSet = (ArtistResultSet) data;

            DeezerTrack deezerTrack = resultSet.getTopTracks();
            if (deezerTrack != null && deezerTrack.getTracks() != null && deezerTrack.getTracks().size() > 0)
            {
                // The Top Tracks header is a list view header, not a row. It is added only when
                // the view exists, and it moves list positions on by one, which startTrack takes
                // back off.
                if (getView() != null)
                {
                    View topTracksSeparator = View.inflate(getThemedContext(), R.layout.generic_list_item_separator, null);
                    TextView headerView = (TextView) topTracksSeparator.findViewById(R.id.list_separator);
                    headerView.setText(getString(R.string.Top_Tracks));
                    ApplicationSingleton.applyDefaultPadding(topTracksSeparator);
                    getListView().addHeaderView(topTracksSeparator);
                }

                items.addAll(buildTrackItems(deezerTrack));
            }

            AlbumDataSet2 albumDataSet = resultSet.getAlbums();
            if (albumDataSet != null && albumDataSet.getAlbums() != null && albumDataSet.getAlbums().size() > 0)
            {
                ListItemData listItem = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                listItem.setTitle(getString(R.string.Discography));
                items.add(listItem);

                items.addAll(buildAlbumItems(albumDataSet));
            }

            ListItemData listItem = new ListItemData(ListItemType.LIST_ITEM_HEADER);
            listItem.setTitle(getString(R.string.Rhapsody_Similar_Artists));
            items.add(listItem);
            listItem = new ListItemData(ListItemType.LIST_ITEM_TEXT);
            listItem.setTitle(getString(R.string.Similar_Artists));
            // onItemSelected matches this empty marker payload to send the similar artists
            // broadcast.
            listItem.setPayload(new SimilarArtistsMarker());
            items.add(listItem);
        }

        return items;
    }

    /**
     * Makes playable rows with the track context menu from the first five tracks at most; the loop
     * stops at the sixth track. Each row is labelled with this fragment's artistName, not with a
     * value taken from the track.
     */
    private ArrayList<ListItemData> buildTrackItems(DeezerTrack deezerTrack)
    {
        final ArrayList<ListItemData> items = new ArrayList<>();

        int i = 0;
        for (Track track : deezerTrack.getTracks())
        {
            if (i < 5)
            {
                ListItemData item = new ListItemData(ListItemType.LIST_ITEM_COUNT_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                item.setTitle(track.getTitle());
                item.setLabel(artistName);
                item.setColumns(R.menu.deezer_track_menu);
                item.setPayload(track);

                items.add(item);
            }
            else
            {
                break;
            }
            i++;
        }

        return items;
    }

    /**
     * Makes rows from the first five albums at most, each with the album thumbnail URL as its
     * caption. If more than five were fetched, one extra row shows the data set's total, not the
     * fetched size: 12 fetched with a total of 30 gives 5 album rows plus a row with the plural
     * string for 30.
     */
    private ArrayList<ListItemData> buildAlbumItems(AlbumDataSet2 albumDataSet)
    {
        final ArrayList<ListItemData> items = new ArrayList<>();

        int i = 0;
        for (Album album : albumDataSet.getAlbums())
        {
            if (i < 5)
            {
                ListItemData item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
                item.setTitle(album.getAlbumTitle());
                item.setLabel(artistName);
                item.setCaption(album.getThumbnailUrl());
                item.setColumns(R.menu.deezer_album_menu);
                item.setPayload(album);

                items.add(item);
            }
            else
            {
                break;
            }

            i++;
        }

        if (albumDataSet.getAlbums().size() > 5)
        {
            // This local count shadows the albumCount field and leaves it unchanged.
            int albumCount = albumDataSet.getTotal();

            ListItemData item = new ListItemData(ListItemType.LIST_ITEM_TEXT);
            item.setPayload(new AlbumsFoundMarker());
            item.setTitle(getResources().getQuantityString(R.plurals.Albums_Found, albumCount, albumCount));

            items.add(item);
        }

        return items;
    }

    /**
     * Every load is for this artist. index is used as the offset for both the album fetch and the
     * top track fetch, and count is not used.
     */
    @Override
    protected PriorityAsyncTask createTask(int index, int count)
    {
        return new ArtistDataLoader(artistId, index);
    }

    /**
     * Gives true only when the active zone is prepared or active on a Deezer track, a current
     * track exists, this row holds a Track with the same id, and either shouldHideArtistLink() is
     * true or the service's current track index equals this position. Rows without a Track payload
     * give false.
     */
    @Override
    protected boolean onItemLongClick(ListItemData listItem, final int position)
    {
        if ((PlayerManager.getInstance().isPrepared(playerInfo.getActiveZone()) || PlayerManager.getInstance().isActive(playerInfo.getActiveZone())) && PlayerManager.getInstance().getMediaType(playerInfo.getActiveZone()) == PlayerTypes.MusicService.DEEZER_TRACK && deezerService.getCurrentTrack() != null)
        {

            Track track = listItem.getPayload() instanceof Track ? (Track) listItem.getPayload() : null;
            return track != null && deezerService.getCurrentTrack().getId() == track.getId() && (shouldHideArtistLink() || deezerService.getCurrentTrackIndex() == position);
        }
        return false;
    }

    /**
     * Acts on the payload type. Album rows broadcast an open-album intent, track rows start
     * playback or raise an unavailable alert, and the two marker rows open the album list or the
     * similar artists screen. Any other payload, such as a header's, does nothing.
     */
    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData listItem)
    {
        if (listItem.getPayload() instanceof Album)
        {
            // album
            Album album = (Album) listItem.getPayload();

            Bundle args = new Bundle();
            args.putBoolean("com.solrovia.playfi.extra.is_favorited_album", isAlbumFavorite());
            args.putLong("com.solrovia.playfi.deezer.extra.album_id", album.getAlbumId());
            args.putString("com.solrovia.playfi.deezer.extra.album_name", album.getAlbumTitle());
            args.putString("com.solrovia.playfi.deezer.extra.album_image_url", album.getAlbumCover());
            args.putString("com.solrovia.playfi.deezer.extra.album_background_image_url", album.getCoverBig());
            // Uses this fragment's artist name when the album carries no artist.
            args.putString("com.solrovia.playfi.deezer.extra.artist_name", album.getAlbumsArtist() != null ? album.getAlbumsArtist().getArtistName() : this.artistName);

            Intent intent = new Intent();
            intent.putExtras(args);
            intent.setAction("com.solrovia.playfi.deezer.album_contents_fragment");
            getBroadcastManager().sendBroadcast(intent);
        }
        else if (listItem.getPayload() instanceof Track)
        {
            // track
            Track track = (Track) listItem.getPayload();
            // Checks if the track is available or not
            if (track.isReadable() || track.getAlternative() != null)
            {
                // A track is played if it is readable or has an alternative. One is subtracted
                // from the list position for the Top Tracks header view, so the first track row,
                // at position 1, becomes queue index 0.
                startTrack(position - 1, listItem);
            }
            else if (!track.isReadable() && track.getAlternative() == null)
            {
                // An unplayable track raises its alert dialog by broadcast, not by showing a
                // dialog here.
                Intent intent = new Intent();
                intent.putExtra("alert_dialog_title", getResources().getString(R.string.Track_Unavailable));
                intent.putExtra("alert_dialog_message", getResources().getString(R.string.Track_Unavailable_Message));
                intent.putExtra("alert_dialog_positive_button_text", getResources().getString(R.string.OK));
                intent.putExtra("alert_dialog_task_enum", AlertDialogFragment.AlertTask.TRACK_UNAVAILABLE);
                intent.setAction("com.solrovia.playfi.deezer.launch_alert_dialog");
                getBroadcastManager().sendBroadcast(intent);
            }
        }
        else if (listItem.getPayload() instanceof AlbumsFoundMarker)
        {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.deezer.launch_artist_albums");
            intent.putExtra("com.solrovia.playfi.deezer.extra.artist_name", artistName);
            intent.putExtra("com.solrovia.playfi.deezer.extra.artist_id", artistId);
            getBroadcastManager().sendBroadcast(intent);
        }
        else if (listItem.getPayload() instanceof SimilarArtistsMarker)
        {
            Intent intent = new Intent();
            intent.putExtra("com.solrovia.playfi.deezer.extra.artist_id", artistId);
            intent.putExtra("com.solrovia.playfi.deezer.extra.artist_name", artistName);
            intent.setAction("com.solrovia.playfi.deezer.launch_similar_artists");
            getBroadcastManager().sendBroadcast(intent);
        }
    }

    /**
     * Choosing the track that is already prepared or active on the active zone opens the now
     * playing screen. Otherwise a queue of the first five top tracks from resultSet is played from
     * index; these are the same five tracks that buildTrackItems shows, so row order and queue
     * order match.
     */
    private void startTrack(int index, ListItemData listItem)
    {
        final PlayerManager playerManager = PlayerManager.getInstance();
        final Track selectedTrack = (Track) listItem.getPayload();
        final boolean selectingAlreadyPlayingTrack =
                (playerManager.isActive(playerInfo.getActiveZone()) || playerManager.isPrepared(playerInfo.getActiveZone())) && playerManager.getMediaType(playerInfo.getActiveZone()) == PlayerTypes.MusicService.DEEZER_TRACK
                        && deezerService.getCurrentTrack() != null && deezerService.getCurrentTrack().getId() == selectedTrack.getId();

        AppLog.log(logTag, "startTrack - selectingAlreadyPlayingTrack: " + selectingAlreadyPlayingTrack + ", mPlayTrackTask: " + playTrackTask);



        if (!selectingAlreadyPlayingTrack)
        {
            int i = 0;
            final List<Track> playbackItemList = new ArrayList<>();
            for (Track track : resultSet.getTopTracks().getTracks())
            {
                if (i < 5)
                {
                    playbackItemList.add(track);
                }
                else
                {
                    break;
                }
                i++;
            }
            // Playback started from this list is never shuffled.
            startPlayTrackTask(playbackItemList, index, false);
        }
        else
        {
            openNowPlayingTracks();
        }
    }

    /**
     * At most one task is started while a reference is held: if playTrackTask is non-null the call
     * is ignored. The fragment is passed to the task together with the broadcast manager.
     */
    private void startPlayTrackTask(List<Track> tracks, int index, boolean isShuffled)
    {
        if (playTrackTask == null)
        {
            playTrackTask = new PlayTracksTask(tracks, getBroadcastManager(), this, isShuffled);
            playTrackTask.execute(index);
        }
    }

    private void openNowPlayingTracks()
    {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.deezer.now_playing_tracks_fragment");
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater)
    {
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        TextView textView = (TextView) emptyView;
        textView.setText(getEmptyMessageResId());
        return emptyView;
    }

    /**
     * Subclasses can override this to change the text of the empty view built in createEmptyView.
     */
    protected int getEmptyMessageResId()
    {
        return R.string.No_Artists_Found;
    }

    @Override
    protected int getNoMoreDataMessageId()
    {
        return -1; // no header used
    }

    @Override
    protected int getContentThemeResId()
    {
        return R.style.Deezer_ArtistContentStyle;
    }

    @Override
    protected int getPagerAdapter()
    {
        return 20;
    }

    /**
     * Gives the held result set, which is null before any load.
     */
    @Override
    protected Object refreshTabs()
    {
        return resultSet;
    }

    @Override
    protected void handleResultIntent(Intent resultsIntent)
    {
        // error condition
        Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores the result set carried by the broadcast. If the album count is still 0, as when the
     * arguments had none, it takes the loaded album total and rebuilds the header: a total of 12
     * sets albumCount to 12.
     */
    @Override
    protected int readItemCount(Intent resultsIntent)
    {
        resultSet = (ArtistResultSet) resultsIntent.getSerializableExtra("ResultSet");

        if (albumCount == 0)
        {
            albumCount = resultSet.getAlbums().getTotal();
            reinitializeHeader();
        }

        return 0; // no tracks count in results
    }

    /**
     * Does not call the superclass. A negative id from getOptionsMenuResId leaves the menu
     * untouched.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        final int menuResId = getOptionsMenuResId();
        if (menuResId >= 0)
        {
            inflater.inflate(menuResId, menu);
        }
    }

    /**
     * Saves the album count and the artist beside the result set, under the keys that onCreate
     * reads back from savedInstanceState.
     */
    @Override
    protected void saveResultSet(Bundle outBundle, String key)
    {
        outBundle.putSerializable(key, resultSet);
        outBundle.putInt("ArtistAlbumNumber", albumCount);
        outBundle.putSerializable("com.solrovia.playfi.deezer.extra.artist", artist);
    }

    /**
     * Only the result set is restored here; albumCount and artist come back in onCreate.
     */
    @Override
    protected void restoreResultSet(Bundle inBundle, String key)
    {
        resultSet = (ArtistResultSet) inBundle.getSerializable(key);
    }

    protected abstract int getOptionsMenuResId();

    /**
     * Empty type used only as a payload tag, so that onItemSelected can find this text row by
     * instanceof.
     */
    private class SimilarArtistsMarker
    {
    }

    /**
     * Payload tag for the row that opens the full album list.
     */
    private class AlbumsFoundMarker
    {
    }

    /**
     * Loads the artist page in the background and reports it by local broadcast. On success it
     * sends getMoreDataAction() with the result set and NoMoreData always true, since the page is
     * loaded once. On failure it sends an empty intent with the action from shouldShowActionBar().
     */
    public class ArtistDataLoader extends DefaultPriorityAsyncTask
    {
        private long artistId;
        private int offset;
        private ArtistResultSet loadedResultSet;

        public ArtistDataLoader(long id, int offset)
        {
            this.artistId = id;
            this.offset = offset;
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return loadArtistData((Void[]) params);
        }

        /**
         * Fetches the artist only when none is held, then the albums and top tracks at the same
         * offset into a new result set. The first DeezerException ends the sequence and its error
         * code is returned in place of PLAYFI_DEEZER_SUCCESS.
         */
        protected DeezerErrorCode loadArtistData(Void... params)
        {
            DeezerErrorCode resultEnum = DeezerErrorCode.PLAYFI_DEEZER_SUCCESS;
            try
            {
                if (artist == null)
                {
                    // Sets the outer artist field from the background thread; it is then kept in
                    // saved state.
                    artist = deezerService.getArtist(artistId);
                }
                loadedResultSet = new ArtistResultSet();
                loadedResultSet.setAlbums(DeezerService.getInstance().getAlbumDataSetById(artistId, offset));
                loadedResultSet.setTopTracks(DeezerService.getInstance().getTrackByOffset(artistId, offset));
            }
            catch (DeezerException deezerException)
            {
                deezerException.printStackTrace();
                resultEnum = deezerException.getErrorEnum();
            }
            return resultEnum;
        }

        @Override
        protected void onPostExecute(Object errorEnum)
        {
            broadcastLoadResult((DeezerErrorCode) errorEnum);
        }

        protected void broadcastLoadResult(DeezerErrorCode errorEnum)
        {
            if (errorEnum == DeezerErrorCode.PLAYFI_DEEZER_SUCCESS)
            {
                Intent resultsIntent = new Intent();
                resultsIntent.setAction(getMoreDataAction());
                resultsIntent.putExtra("ResultSet", loadedResultSet);
                resultsIntent.putExtra("NoMoreData", true);

                getBroadcastManager().sendBroadcast(resultsIntent);
            }
            else
            {
                Intent errorIntent = new Intent();
                errorIntent.setAction(shouldShowActionBar());
                getBroadcastManager().sendBroadcast(errorIntent);
            }
        }
    }
}

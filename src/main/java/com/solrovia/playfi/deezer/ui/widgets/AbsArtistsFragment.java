package com.solrovia.playfi.deezer.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.deezer.tasks.PlayRadioTask;
import com.solrovia.playfi.deezer.ui.DeezerArtistEvents.Refreshable;
import com.solrovia.playfi.sdk.deezer.Artist;
import com.solrovia.playfi.sdk.deezer.ArtistDataSet2;
import com.solrovia.playfi.sdk.deezer.DeezerErrorCode;
import com.solrovia.playfi.sdk.deezer.DeezerException;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides a base class for building fragments representing lists of Deezer artists.  Various Deezer experiences may use this class to
 * show their listing of playable artists.
 * <p/>
 * Each item shows the artist image and name with a play icon and a context menu.  Subclasses supply the pages of
 * artists through {@link #fetchArtistPage(int)}.
 */
public abstract class AbsArtistsFragment extends AbsDeezerContextMenuFragment implements Refreshable {

    /**
     * Used to read the artist currently playing, so selecting it again does not restart its radio.
     */
    protected DeezerService deezerManager;
    /**
     * Non-null while a radio start is pending. Only refresh() clears it, so one launch can happen
     * at a time.
     */
    private PlayRadioTask startRadioTask;

    /**
     * Supplies the active zone that the playback checks are made against.
     */
    private ApplicationSingleton playerManager;

    /**
     * Pages merged so far. It is null until the first page is read or restored, and it is what the
     * instance state saves.
     */
    protected ArtistDataSet2 artistDataSet;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        deezerManager = DeezerService.getInstance();
        playerManager = ApplicationSingleton.getInstance();
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Deezer;
    }

    @Override
    protected int getPagerAdapter() {
        return 20;
    }

    @Override
    protected Object refreshTabs() {
        return artistDataSet;
    }

    @Override
    protected PriorityAsyncTask createTask(int pageIndex, int pageSize) {
        // pageSize is not used; how many artists a page holds is up to fetchArtistPage.
        return new ArtistPageLoader(pageIndex);
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent intent) {
        // This extra holds the single page that ArtistPageLoader.notifyLoadResult broadcast.
        ArtistDataSet2 dataSet = (ArtistDataSet2) intent.getSerializableExtra("ResultSet");

        // The new page's artists are appended to the existing list. A fresh data set takes the new
        // page's offset, total and request/response info but keeps the grown list. Example: 20
        // held plus 20 at offset 20 gives 40 artists with offset 20.
        if (artistDataSet != null) {
            ArtistDataSet2 artists = new ArtistDataSet2();

            artists.setResponseInfo(dataSet.getResponseInfo());
            artists.setRequestInfo(dataSet.getRequestInfo());
            artists.setOffset(dataSet.getOffset());
            artists.setTotal(dataSet.getTotal());

            artistDataSet.getArtists().addAll(dataSet.getArtists());
            artists.setArtists(artistDataSet.getArtists());

            artistDataSet = artists;
        } else {
            artistDataSet = dataSet;
        }

        // Returns this page's count, not the merged size. A null list counts as 0.
        return dataSet.getArtists() != null ? dataSet.getArtists().size() : 0;
    }

    @Override
    protected void saveResultSet(Bundle outState, String state) {
        outState.putSerializable(state, artistDataSet);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String state) {
        artistDataSet = (ArtistDataSet2) savedInstanceState.getSerializable(state);
    }

    @Override
    protected String getLogTag() {
        return null;
    }

    @Override
    protected List<ListItemData> buildItems(Object resultSet) {
        // A null result set also fails the instanceof test and throws.
        if (resultSet instanceof ArtistDataSet2 == false) {
            throw new IllegalStateException("getListDataSet invoked with a type other than ArtistDataSet");
        }

        final ArrayList<ListItemData> items = new ArrayList<ListItemData>();
        List<Artist> artists = ((ArtistDataSet2) resultSet).getArtists();

        // A null artist list counts as empty and yields an empty item list.
        int artistCount = artists != null ? artists.size() : 0;

        if (artistCount > 0) {
            for (Artist artist : artists) {
                String title = artist.getArtistName();
                String caption = artist.getThumbnailUrl();
                ListItemData listItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON_CONTEXT_MENU);
                listItem.setTitle(title);
                listItem.setCaption(caption);
                // Every artist item gets the same artist menu, whatever the subclass.
                listItem.setColumns(getArtistMenuId());
                listItem.setPayload(artist);
                items.add(listItem);
            }
        }

        return items;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData listItem) {
        if (listItem != null && listItem.getPayload() != null) {
            Intent intent;
            Object payload = listItem.getPayload();

            if (payload instanceof Artist) {
                // Favorite artists start their radio, others open the artist's tracks.
                Artist artist = (Artist) payload;
                if (isArtistFavorite()) {
                    startRadio(artist);
                } else {
                    intent = new Intent();
                    intent.putExtra("com.solrovia.playfi.deezer.extra.artist_id", artist.getArtistId());
                    intent.putExtra("com.solrovia.playfi.deezer.extra.artist_name", artist.getArtistName());
                    intent.putExtra("com.solrovia.playfi.deezer.extra.artist_number_of_albums", artist.getArtistNoOfAlbums());
                    intent.putExtra("com.solrovia.playfi.deezer.extra.artist_image_url", artist.getThumbnailUrl());
                    intent.setAction("com.solrovia.playfi.deezer.launch_artist_tracks");
                    getBroadcastManager().sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Method will launch the radio task.
     *
     * @param selectedRadio mSelectedArtist object the user chose to start.
     */
    private void startRadio(Artist selectedRadio) {
        boolean selectingAlreadyPlayingTrack = false;
        PlayerManager manager = PlayerManager.getInstance();
        // if there's already playback prepared then we should check to see if
        // it's the same thing that's passed into this method
        if (manager.isActive(playerManager.getActiveZone()) || manager.isPrepared(playerManager.getActiveZone())) {
            if (manager.getMediaType(playerManager.getActiveZone()) == PlayerTypes.MusicService.DEEZER_ARTIST) {
                if (deezerManager.getCurrentArtist() != null) {
                    // Compared by id. Only a prepared or active Deezer artist radio of this same
                    // artist counts as already playing.
                    if (deezerManager.getCurrentArtist().getArtistId() == selectedRadio.getArtistId()) {
                        selectingAlreadyPlayingTrack = true;
                    }
                }
            }
        }

        AppLog.v(logTag, "startRadio - selectingAlreadyPlayingTrack: " + selectingAlreadyPlayingTrack + ", mPlayTrackTask: " + startRadioTask);

        // Selecting the artist already playing opens the now playing screen instead of restarting
        // its radio.
        if (selectingAlreadyPlayingTrack == false) {
            launchRadioTask(selectedRadio);
        } else {
            showNowPlayingArtist();
        }
    }

    /**
     * Starts the radio task for the selected artist unless one is already running.
     *
     * @param selectedRadio The selected artist
     */
    private void launchRadioTask(Artist selectedRadio) {
        // While a task is pending, further selections do nothing until refresh() clears it.
        if (startRadioTask == null) {
            // This fragment is passed as the Refreshable, and its refresh() is what allows the
            // next launch.
            startRadioTask = new PlayRadioTask(null, selectedRadio, getBroadcastManager(), this);
            startRadioTask.execute(new Integer[0]);
        }
    }

    /**
     * Broadcasts the request to show the now playing artist screen.
     */
    private void showNowPlayingArtist() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.deezer.now_playing_artist_fragment");
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    public void refresh() {
        // Only drops the reference so launchRadioTask can start a new task. Nothing is cancelled
        // here.
        startRadioTask = null;
    }

    private int getArtistMenuId() {
        return R.menu.deezer_artist_menu;
    }

    @Override
    protected boolean onItemLongClick(ListItemData listItem, int position) {
        // Same check as startRadio: the active zone is prepared or active, the media type is a
        // Deezer artist, and a current artist is known.
        if ((PlayerManager.getInstance().isPrepared(ApplicationSingleton.getInstance().getActiveZone()) ||
                PlayerManager.getInstance().isActive(ApplicationSingleton.getInstance().getActiveZone())) &&
                PlayerManager.getInstance().getMediaType(ApplicationSingleton.getInstance().getActiveZone()) == PlayerTypes.MusicService.DEEZER_ARTIST &&
                DeezerService.getInstance().getCurrentArtist() != null) {
            // The cast assumes the payload is an Artist or null.
            Artist artist = (Artist) listItem.getPayload();
            if (artist != null && artist.getArtistId() == DeezerService.getInstance().getCurrentArtist().getArtistId()) {
                //don't show the long click menu
                return true;
            }
        }
        // Long clicks on any other item are not consumed here.
        return false;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) view).setText(getEmptyTextResId());
        return view;
    }

    protected int getEmptyTextResId() {
        return R.string.No_Artists_Found;
    }

    /**
     * Fetch one page of artists.
     *
     * @param pageIndex Index of the desired page of artists.
     * @return ArtistDataSet for the provided index.
     * @throws DeezerException
     */
    protected abstract ArtistDataSet2 fetchArtistPage(int pageIndex) throws DeezerException;

    /**
     * Handles loading up muliple pages of artist data sets from the Deezer SDK.
     */
    private class ArtistPageLoader extends DefaultPriorityAsyncTask {

        private ArtistDataSet2 artistSet;

        private int pageIndex;

        /**
         * Creates a new ArtistPageLoader with the specified page index.
         *
         * @param pageIndex index of the page to load
         */
        public ArtistPageLoader(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        @Override
        protected void onPostExecute(Object result) {
            notifyLoadResult((DeezerErrorCode) result);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return loadArtistPage((Void[]) params);
        }

        /**
         * Loads the specified page of artist data from the Deezer SDK.
         *
         * @param volumes No parameters needed.
         * @return Returns the Deezer error code as a result of load artist.
         */
        protected DeezerErrorCode loadArtistPage(Void... volumes) {

            DeezerErrorCode deezerCode = DeezerErrorCode.PLAYFI_DEEZER_SUCCESS;

            try {

                // On an exception artistSet keeps its previous value, null for a fresh loader, and
                // the error code is returned instead.
                artistSet = fetchArtistPage(pageIndex);

            } catch (DeezerException e) {
                e.printStackTrace();
                deezerCode = e.getErrorEnum();
            }

            return deezerCode;
        }

        /**
         * Determines how UI notifications occur based on the result of the artist page load event.
         *
         * @param result Result of the load artist API call made from Deezer SDK
         */
        protected void notifyLoadResult(DeezerErrorCode result) {
            // Check the type of result.
            if (result == DeezerErrorCode.PLAYFI_DEEZER_SUCCESS) {
                Intent onRequestCompleted = new Intent();
                onRequestCompleted.setAction(getMoreDataAction());

                // The page is sent unmerged; readItemCount reads this extra and appends it to
                // artistDataSet.
                onRequestCompleted.putExtra("ResultSet", artistSet);

                int itemCount;
                int currentOffset;
                List<Artist> artists = artistSet.getArtists();
                itemCount = artists != null ? artists.size() : 0;
                // Example: offset 40 with 20 items and a total of 60 gives 40 + 20 == 60, so
                // NoMoreData is true.
                currentOffset = artistSet.getOffset();

                // No more data when this page is empty, the total is zero, or this page reaches the total.
                onRequestCompleted.putExtra("NoMoreData", itemCount == 0 ||
                        artistSet.getTotal() == 0 ||
                        itemCount + currentOffset == artistSet.getTotal());
                getBroadcastManager().sendBroadcast(onRequestCompleted);
            } else {
                Intent playerError = new Intent();
                // Failures go out under the action from shouldShowActionBar, with the
                // DeezerErrorCode under error_code_enum.
                playerError.setAction(shouldShowActionBar());
                playerError.putExtra("error_code_enum", result);
                getBroadcastManager().sendBroadcast(playerError);
            }
        }
    }
}

/*
 * Shows a paged list of artists that a subclass supplies through fetchArtists, following the album
 * list's flow but without artist lookups or art. ArtistFetchTask runs fetchArtists and broadcasts
 * either the set with a NoMoreData flag or an error code. readItemCount appends each page onto
 * artistData, and buildItems makes one text row per artist, optionally headed by a shuffle row.
 * Selecting the shuffle row starts a PlayTracksTask over all the artists held, and selecting an
 * artist broadcasts a request to open that artist.
 */
package com.solrovia.playfi.juke.ui.playlist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.juke.task.PlayTracksTask;
import com.solrovia.playfi.juke.ui.callbacks.CompleteCallback;
import com.solrovia.playfi.sdk.juke.Artist;
import com.solrovia.playfi.sdk.juke.ArtistDataSet;
import com.solrovia.playfi.sdk.juke.JukeErrorCode;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Subclasses supply fetchArtists and may override shouldShowShuffle or getEmptyTextResId; the
 * fragment itself is handed to PlayTracksTask as its completion callback.
 */
public abstract class ArtistListFragment extends BaseSelectableListFragment implements CompleteCallback {
    /**
     * Manager instance
     */
    protected JukeService jukeManager;

    /**
     * DataSet of artists
     */
    protected ArtistDataSet artistData;

    // Variable to store the shuffle artist task.
    protected PlayTracksTask shuffleTask;

    /**
     * Variable used to determine if a list item is a "shuffle" item.
     */
    protected boolean hasShuffleItem;

    /** {@inheritDoc} */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        jukeManager = JukeService.getInstance();
    }

    /** {@inheritDoc} */
    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Juke_Artist;
    }

    /** {@inheritDoc} */
    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        //Generic empty layout
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) emptyView).setText(getEmptyTextResId());
        return emptyView;
    }

    /** {@inheritDoc} */
    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    /**
     * @return {@link android.content.res.Resources} string Id for displaying empty text in generic emptyviews.
     */
    protected int getEmptyTextResId() {
        return R.string.No_Favorite_Data_Available;
    }

    /** {@inheritDoc} */
    @Override
    protected int getPagerAdapter() {
        return 20;
    }

    /**
     * Returns whether to show an item which allows the user to shuffle.
     * @return Whether to show an item which allows the user to shuffle.
     */
    protected boolean shouldShowShuffle() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    protected List<ListItemData> buildItems(Object data) {
        List<ListItemData> adapterData = new ArrayList<>();
        if (data != null) {
            Artist mArtistDataArray[] = ((ArtistDataSet) data).getArtists();
            // A null artist array counts as zero, so nothing is built, not even the shuffle row.
            int count = mArtistDataArray != null ? mArtistDataArray.length : 0;

            if (count > 0) {
                if (shouldShowShuffle()) {
                    // Marks position 0 as the shuffle row for onItemSelected.
                    hasShuffleItem = true;

                    ListItemData mArtistShuffle = new ListItemData(ListItemType.LIST_ITEM_TEXT_ICON);
                    // With 7 artists, 7 both picks the plural form and fills the title;
                    // setPosition carries the shuffle icon drawable.
                    mArtistShuffle.setTitle(getResources().getQuantityString(R.plurals.Artists, count, count));
                    mArtistShuffle.setPosition(R.drawable.juke_list_item_shuffle);
                    adapterData.add(mArtistShuffle);
                }

                for (Artist iArtist : mArtistDataArray) {
                    // Artist rows are plain text with the Artist as payload; unlike album rows,
                    // they carry no art, no subtext and no follow-up fetches.
                    ListItemData mArtist = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                    mArtist.setTitle(iArtist.getName());
                    mArtist.setPayload(iArtist);
                    adapterData.add(mArtist);
                }
            }
        }
        return adapterData;
    }

    /** {@inheritDoc} */
    @Override
    protected void onDataReceived(Object data) {
        if (shouldShowShuffle()) {
            if (data != null) {
                // Only when shuffle is enabled are the rows rebuilt from the full artistData,
                // which keeps the shuffle row's count at the accumulated total.
                setItems(buildItems(artistData));
            }
        }
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {
        // Without a shuffle row, position 0 is an ordinary artist and goes to the branch below.
        if (hasShuffleItem && position == 0) {
            // Start a new PlayTracksTask if there isn't one already in progress.
            if (shuffleTask == null) {
                // Shuffles every artist held so far; a tap while shuffleTask is set is ignored
                // until onComplete clears it.
                shuffleTask = new PlayTracksTask(artistData.getArtists(), getBroadcastManager(), this, false);
                shuffleTask.execute();
            }
        } else if (item.getPayload() instanceof Artist) {
            //Sets the required attributes to navigate to artist fragment
            Artist mArtist = (Artist) item.getPayload();
            Intent mLaunchArtistIntent = new Intent();
            mLaunchArtistIntent.putExtra("com.solrovia.playfi.juke.extra.artist_name", mArtist.getName());
            // artist_url carries the artist's whole links object rather than a resolved href, and
            // is_artist_favorite is always false from this list.
            mLaunchArtistIntent.putExtra("com.solrovia.playfi.juke.extra.artist_url", mArtist.getLinks());
            mLaunchArtistIntent.putExtra("com.solrovia.playfi.juke.extra.is_artist_favorite", false);
            mLaunchArtistIntent.setAction("com.solrovia.playfi.juke.artist_fragment");
            getBroadcastManager().sendBroadcast(mLaunchArtistIntent);
        }
    }

    @Override
    public void onComplete() {
        // Clearing the task lets the shuffle row start playback again.
        shuffleTask = null;
    }

    /** {@inheritDoc} */
    @Override
    protected Object refreshTabs() {
        return artistData;
    }

    /** {@inheritDoc} */
    @Override
    protected void handleResultIntent(Intent result) {
        //Check for error code extra from result intent and show toast
        if (result != null && result.hasExtra("error_code_enum") && result.getSerializableExtra("error_code_enum") != null) {

            JukeErrorCode errorCode = (JukeErrorCode) result.getSerializableExtra("error_code_enum");

            // COULD_NOT_RESOLVE_HOST is not toasted; any other code is shown by its enum name, and
            // a missing code shows Load_Failure.
            if (errorCode != JukeErrorCode.COULD_NOT_RESOLVE_HOST) {
                Toast.makeText(getThemedContext(), errorCode.name(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected int readItemCount(Intent intent) {
        int length = 0;

        //Grab artist data set from result intent
        ArtistDataSet iArtistDataSet = (ArtistDataSet) intent.getSerializableExtra("ResultSet");

        if (iArtistDataSet != null) {
            if (artistData != null) {
                ArtistDataSet alteredDataSet = new ArtistDataSet();
                // Appends the new page after the artists already held and keeps only the new
                // page's links; 20 held plus 20 received stores 40, while 20 is returned below.
                alteredDataSet.setArtists((Artist[]) ArrayUtils.addAll(artistData.getArtists(), iArtistDataSet.getArtists()));
                alteredDataSet.setLinks(iArtistDataSet.getLinks());
                artistData = alteredDataSet;
            } else {
                artistData = iArtistDataSet;
            }

            length = iArtistDataSet.getArtists() != null ? iArtistDataSet.getArtists().length : 0;
        }

        return length;
    }

    @Override
    protected void saveResultSet(Bundle savedInstanceState, String key) {
        savedInstanceState.putSerializable(key, artistData);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        // Replaces artistData outright with the saved set, which may be null.
        artistData = (ArtistDataSet) savedInstanceState.getSerializable(key);
    }

    @Override
    protected PriorityAsyncTask createTask(int offset, int limit) {
        // offset and limit are ignored, since fetchArtists takes no paging arguments.
        return new ArtistFetchTask();
    }

    /**
     * Implement this method for retrieving the artists to be displayed.
     * @return ArtistDataSet containing the artists to be displayed.
     * @throws JukeException
     */
    protected abstract ArtistDataSet fetchArtists() throws JukeException;

    /**
     * Task to fetch artists in the background.
     */
    private class ArtistFetchTask extends DefaultPriorityAsyncTask {

        /**
         * Filled by loadArtists and read by broadcastResult; it stays null if fetchArtists throws.
         */
        private ArtistDataSet result;

        /** {@inheritDoc} */
        @Override
        protected void onPostExecute(Object response) {
            broadcastResult((JukeErrorCode) response);
        }

        /** {@inheritDoc} */
        @Override
        protected Object doInBackground(Object[] parameter) {
            return loadArtists((Void[]) parameter);
        }

        protected JukeErrorCode loadArtists(Void... voids) {
            JukeErrorCode iError = JukeErrorCode.SUCCESS;

            try {
                result = fetchArtists();
            } catch (JukeException e) {
                iError = e.getErrorEnum();
            }

            // Returns SUCCESS unless fetchArtists threw, in which case the exception's own code is
            // returned.
            return iError;
        }

        /**
         * Handles broadcasting results from the artists fetch task.
         * @param errorCode
         */
        protected void broadcastResult(JukeErrorCode errorCode) {

            if (errorCode == JukeErrorCode.SUCCESS) {

                Intent art = new Intent();
                art.setAction(getMoreDataAction());
                art.putExtra("ResultSet", result);
                // NoMoreData is true for a null page or one without a next link.
                boolean value = (result == null || JukeLinks.findHref(result.getLinks(), result.getLinkTemplates(), "next") == null);
                art.putExtra("NoMoreData", value);
                getBroadcastManager().sendBroadcast(art);
            } else {
                // Every failure, including JUKEBOX_REQ_ERROR_NOT_FIND, goes out as an error under
                // the shouldShowActionBar action, carrying error_code_enum for handleResultIntent.
                Intent mIntentFail = new Intent();
                mIntentFail.setAction(shouldShowActionBar());
                mIntentFail.putExtra("error_code_enum", errorCode);
                getBroadcastManager().sendBroadcast(mIntentFail);
            }
        }
    }
}

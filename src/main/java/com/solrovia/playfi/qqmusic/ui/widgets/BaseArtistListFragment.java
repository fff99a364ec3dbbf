/*
 * Shows a paged list of artists fetched with LibraryManager.findStation, filtered by the region,
 * gender, index and alphabet taken from the fragment arguments. createTask starts one
 * ArtistListTask per page, and that task broadcasts either the page or an error code.
 * readItemCount merges each broadcast page into resultSet. buildItems turns a Station2 into rows
 * and starts one ArtistInfoTask per artist, which later fills in the row caption and refreshes the
 * adapter. Subclasses supply the action broadcast when an artist is tapped, and may turn on a
 * header row.
 */
package com.solrovia.playfi.qqmusic.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.sdk.playback.LibraryManager;
import com.solrovia.playfi.sdk.playback.ArtistData;
import com.solrovia.playfi.sdk.playback.Item2;
import com.solrovia.playfi.sdk.playback.OperationResult;
import com.solrovia.playfi.sdk.playback.QQMusicException;
import com.solrovia.playfi.sdk.playback.Station2;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Populates a ListFragment with artist's information retrieved from category API.
 */
public abstract class BaseArtistListFragment extends BaseSelectableListFragment {

    /**
     * Artists requested per page. ArtistListTask also compares this with the count in each
     * returned page: any count other than 20 ends paging.
     */
    private static int pageSize = 20;

    /**
     * Filter value read in onCreate and passed unchanged to findStation.
     */
    private int region;

    /**
     * Passed to findStation as a filter, and also picks the icon used for every row in buildItems.
     */
    private int gender;

    /**
     * Along with index, read from the arguments and passed unchanged to findStation as the last
     * two filters.
     */
    protected String selectedAlphabet;

    protected int index;

    /**
     * Set once the header row is added, so later pages do not add it again; onPrepareAdapter
     * clears it.
     */
    protected boolean headerShown;

    /**
     * All artists loaded so far, built up page by page in readItemCount and written to the bundle
     * by saveResultSet.
     */
    protected Station2 resultSet;

    /**
     * Set in onAttach; both inner tasks call it from their background threads, so no task may run
     * before the fragment is attached.
     */
    protected LibraryManager service;

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_QQMusic;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        service = LibraryManager.getInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, region, gender and index stay 0 and selectedAlphabet stays null, and
        // those defaults go to findStation.
        if (getArguments() != null) {
            region = getArguments().getInt("com.solrovia.playfi.qqmusic.extra.artist_region");
            gender = getArguments().getInt("com.solrovia.playfi.qqmusic.extra.artist_gender");
            index = getArguments().getInt("com.solrovia.playfi.qqmusic.extra.artist_index");
            selectedAlphabet = getArguments().getString("com.solrovia.playfi.qqmusic.extra.artist_selected_alphabet");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Drawable getCurrentItem() {
        // Returns the back-arrow drawable as the current item image.
        return getResources().getDrawable(R.drawable.generic_noskin_ic_arrow_back);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // Inflated without a parent; the layout's root must be a TextView, because it is cast to
        // one before its text is set.
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) emptyView).setText(getEmptyMessageId());
        return emptyView;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return R.string.QQMusic_No_More_Data;
    }

    /**
     * Text id shown by the view from createEmptyView; subclasses can override it.
     */
    protected int getEmptyMessageId() {
        return R.string.Tidal_No_Artists_Found;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getPagerAdapter() {
        // Reports pageSize, which is 20.
        return pageSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPrepareAdapter() {
        super.onPrepareAdapter();
        // Clearing the flag lets a rebuilt list get its header again at the top.
        headerShown = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<ListItemData> buildItems(Object object) {
        List<ListItemData> result = new ArrayList<>();

        if (object != null) {
            // This local holds only the object passed in; the resultSet field is not read or
            // changed here.
            Station2 resultSet = (Station2) object;
            ArtistData[] items = resultSet.getArtists();
            // A null artist array yields no rows and no header.
            int itemsLength = items == null ? 0 : items.length;

            //Create and add header
            if (!headerShown && itemsLength > 0 && isHeaderEnabled()) {
                // Added only on the first call that has artists and only if isHeaderEnabled is
                // true; the title is upper-cased in the device locale.
                ListItemData headerItem = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                headerItem.setTitle(getResources().getString(getHeaderTitleId()).toUpperCase(Locale.getDefault()));
                headerItem.setEnabled(false);
                result.add(headerItem);
                headerShown = true;
            }

            for (int i = 0; i < itemsLength; i++) {
                String itemText = items[i].getName();
                String id = "" + items[i].getId();

                ListItemData listItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
                listItem.setTitle(itemText);

                // The icon comes from the gender filter, not from each artist, so a whole page
                // shares one: MALE and FEMALE codes get their own icon, and any other value gets
                // the group icon.
                if (gender == LibraryManager.ArtistCategory.MALE.getCode()) {
                    listItem.setRows(R.drawable.qqmusic_artist_male);
                } else if (gender == LibraryManager.ArtistCategory.FEMALE.getCode()) {
                    listItem.setRows(R.drawable.qqmusic_artist_female);
                } else {
                    listItem.setRows(R.drawable.qqmusic_artist_group);
                }

                // One lookup task per artist row, started while the list is still being built;
                // when it succeeds it sets the row caption and refreshes the adapter.
                ArtistInfoTask task = new ArtistInfoTask(listItem, items[i].getId());
                task.execute();

                // onItemSelected checks for this payload and reads the id and name from it.
                listItem.setPayload(new ArtistEntry(id, itemText));
                result.add(listItem);
            }
        }

        return result;
    }

    /**
     * Header text, used only when isHeaderEnabled returns true.
     */
    protected int getHeaderTitleId() {
        return R.string.Tidal_Artists;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onItemSelected(AdapterView<?> parent, View v, int position, long id, ListItemData item) {
        // Rows without an ArtistEntry payload, such as the header, are ignored.
        if ((item.getPayload() instanceof ArtistEntry)) {
            ArtistEntry entry = (ArtistEntry) item.getPayload();
            Intent intent = new Intent();
            intent.putExtra("com.solrovia.playfi.qqmusic.extra.artist_id", entry.id);
            intent.putExtra("com.solrovia.playfi.qqmusic.extra.artist_name", entry.getName());
            intent.setAction(getArtistSelectedAction());
            // The broadcast carries the artist id and name under the action the subclass returns.
            getBroadcastManager().sendBroadcast(intent);
        }
    }

    /**
     * Used to send the action associated with the artist selection.
     *
     * @return The action associated with the artist selection.
     */
    protected abstract String getArtistSelectedAction();

    /**
     * Used to enable header.
     *
     * @return True if the header is enabled (shown), false otherwise.
     */
    protected boolean isHeaderEnabled() {
        // Off by default; subclasses return true to get a header row above the first artists.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object refreshTabs() {
        // Returns the merged set held in the field, which is null until the first page has been
        // read or restored.
        return resultSet;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleResultIntent(Intent swipeRefreshResultIntent) {

        // Show a message for the task error.
        if (swipeRefreshResultIntent.getExtras() != null && OperationResult.QQMUSIC_UNAVAILABLE.equals(swipeRefreshResultIntent.getSerializableExtra(
                "error_code"))) {
            String errorMessage = getResources().getString(R.string.QQMusic_Unavailable_Message);
            Toast.makeText(getThemedContext(), errorMessage, Toast.LENGTH_SHORT).show();
        } else {
            // Any other case, including an intent with no extras, shows the generic load-failure
            // text.
            String errorMessage = getResources().getString(R.string.QQMusic_Load_Failure);
            Toast.makeText(getThemedContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int readItemCount(Intent intent) {
        // Returns 1 when the new page carried an artist array and 0 otherwise, not the number of
        // artists.
        Station2 results = (Station2) intent.getSerializableExtra("ResultSet");
        boolean hasAdded = false;

        if (results != null) {
            if (resultSet != null) {
                // Append the new artists to the ones already loaded.
                Station2 merged = new Station2();
                // The merged set keeps the newest page's offset and count but the artists of all
                // pages. For example, 20 loaded plus 20 new gives 40 artists with the second
                // page's count.
                merged.setOffset(results.getOffset());
                merged.setCount(results.getCount());
                merged.setArtists((ArtistData[]) ArrayUtils.addAll(resultSet.getArtists(), results.getArtists()));
                resultSet = merged;
            } else {
                // First page: stored as received.
                this.resultSet = results;
            }

            // A page whose artists array is null still replaces or merges into resultSet, but
            // counts as nothing added.
            if (results.getArtists() != null) {
                hasAdded = true;
            }
        }

        return hasAdded ? 1 : 0;
    }

    /**
     * Handle the persistence of state: saves the result set into the bundle under the given key.
     */
    @Override
    protected void saveResultSet(Bundle bundle, String resultSetId) {
        bundle.putSerializable(resultSetId, resultSet);
    }

    /**
     * Handle the persistence of state: restores the result set saved by saveResultSet.
     */
    @Override
    protected void restoreResultSet(Bundle bundle, String resultSetId) {
        resultSet = (Station2) bundle.getSerializable(resultSetId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int start, int itemsToRetrieve) {

        // Paging starts at 1.
        if (start == 0) {
            // A start of 0 becomes 1, and the inherited offset field is set to match, so the first
            // request asks for position 1.
            start = 1;
            offset = 1;
        }

        return new ArtistListTask(start, itemsToRetrieve);
    }

    /**
     * Row payload holding the artist id as a string and its display name.
     */
    private static class ArtistEntry {

        private final String id;

        private final String name;

        ArtistEntry(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Task to create list of artists.
     */
    private class ArtistListTask extends DefaultPriorityAsyncTask<Void, Void, OperationResult> {

        private final int startIndex;

        private final int count;

        /**
         * Written in doInBackground and read in onPostExecute; stays null when findStation throws.
         */
        private Station2 result;

        public ArtistListTask(int startIndex, int count) {
            this.startIndex = startIndex;
            this.count = count;
        }

        @Override
        protected OperationResult doInBackground(Void... params) {
            OperationResult errorCode = OperationResult.SUCCESS;
            try {
                // On a QQMusicException the exception's result code is returned in place of
                // SUCCESS, and result stays null.
                result = service.findStation(region, gender, startIndex, count, 1, index, selectedAlphabet);
            } catch (QQMusicException qqmusicException) {
                errorCode = qqmusicException.getResult();
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(OperationResult operationResult) {
            if (operationResult == OperationResult.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", result);
                // Paging ends when the result is null or its count differs from pageSize. For
                // example, a count of 20 keeps paging, while 13 stops it.
                boolean noMoreData = result == null || pageSize != result.getCount();
                intent.putExtra("NoMoreData", noMoreData);
                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                // Errors go out under the action from shouldShowActionBar, with the
                // OperationResult as error_code; handleResultIntent compares that value with
                // QQMUSIC_UNAVAILABLE.
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code", operationResult);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    /**
     * Task to get artist's information from item id.
     */
    private class ArtistInfoTask extends PriorityAsyncTask<Void, Void, OperationResult> {

        private String artistId;

        private Item2 artistResult;

        /**
         * The row whose caption is filled in when the lookup succeeds.
         */
        private ListItemData item;

        ArtistInfoTask(ListItemData item, String id) {
            this.item = item;
            artistId = id;
        }

        @Override
        protected OperationResult doInBackground(Void... params) {
            OperationResult errorCode = OperationResult.SUCCESS;
            try {
                artistResult = service.findItem(artistId, 0, 1);
            } catch (QQMusicException qqmusicException) {
                errorCode = qqmusicException.getResult();
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(OperationResult operationResult) {
            if (operationResult == OperationResult.SUCCESS) {
                // Only the first song's artist is used as the caption. A failed call, an empty
                // song list or a null artist leaves the row unchanged and skips the refresh.
                if (artistResult != null && artistResult.getSongs() != null && artistResult.getSongs().length > 0) {
                    if (item != null) {
                        if (artistResult.getSongs()[0].getArtist() != null) {
                            item.setCaption(artistResult.getSongs()[0].getArtist());
                            refreshAdapter(true);
                        }
                    }
                }
            }

        }

        @Override
        protected int getPriority() {
            // These per-row lookups use 3, while the Rhapsody play tasks use 4.
            return 3;
        }
    }
}

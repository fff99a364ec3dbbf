package com.solrovia.playfi.tidal.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.tidal.Artist;
import com.solrovia.playfi.sdk.tidal.ArtistResultSet;
import com.solrovia.playfi.sdk.tidal.Defaults;
import com.solrovia.playfi.sdk.tidal.ImageUrls;
import com.solrovia.playfi.sdk.tidal.TidalErrorCode;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class for lists containing an artist result set. It includes support for lazy loading the results as
 * they are fetched by implementers. Broadcast intents are generated to pass on the result of the load operation.
 *
 */
public abstract class ArtistResultsFragment extends TidalItemMenuFragment {

    /**
     * The result set containing the artist info.
     */
    protected ArtistResultSet results;
    /**
     * Handle to the Tidal service singleton
     */
    protected TidalService tidalService;

    /**
     * {@inheritDoc}
     *
     * This default implementation returns the tidal artist theme.
     */
    @Override
    protected int getContentThemeResId() {
        // The value returned is a style resource, which subclasses can override to use a different
        // theme.
        return R.style.Theme_Tidal_Artist;
    }

    /**
     * {@inheritDoc}
     *
     * This default implementation sets the member variable pointing to the service singleton.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // tidalService stays null until the fragment is attached, so subclasses must not use it
        // earlier.
        tidalService = TidalService.getInstance();
    }

    /**
     * Composes the back arrow and the theme's main icon into the icon used in the title bar.
     *
     * @return The composed icon.
     */
    @Override
    protected Drawable getCurrentItem() {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getThemedContext().getTheme();
        // With resolveRefs set to true, resourceId holds the final drawable id. If the theme lacks
        // ab_main_icon, the fresh TypedValue keeps resourceId at 0.
        theme.resolveAttribute(R.attr.ab_main_icon, typedValue, true);
        int ab_icon = typedValue.resourceId;

        return ApplicationSingleton.getInstance().combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, ab_icon);
    }

    /**
     * {@inheritDoc}
     *
     * This default implementation creates an empty view to be used when the fragment content is not able to be populated.
     */
    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // No parent is given, so layout params on the layout root are not applied. The root must
        // be a TextView or the cast below throws ClassCastException.
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView)emptyView).setText(getEmptyTextResId());

        return emptyView;
    }

    /**
     * {@inheritDoc}
     *
     * This default implementation returns -1.
     */
    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    /**
     * Returns the resource id used for empty view text. Individual fragments may override this to customize the
     * empty message.
     *
     * @return The resource id used for empty view text.
     */
    protected int getEmptyTextResId() {
        return R.string.Tidal_No_Artists_Found;
    }

    /**
     * {@inheritDoc}
     *
     * This default implementation always returns the default limit.
     */
    @Override
    protected int getPagerAdapter() {
        return Defaults.DEFAULT_LIMIT;
    }

    /**
     * {@inheritDoc}
     *
     * This default implementation parses the raw data and creates list items from it to be displayed in the UI.
     */
    @Override
    protected List<ListItemData> buildItems(Object data) {
        //parse raw artist data
        ArrayList<ListItemData> itemsList = new ArrayList<>();
        // Null data yields an empty list, and a page with a null artist array counts as zero
        // artists.
        if(data != null) {
            ArtistResultSet ars = (ArtistResultSet) data;
            Artist[] items = ars.getArtists();
            int itemsLength = items != null ? items.length : 0;
            for (int i = 0; i < itemsLength; i++) {
                Artist artist = items[i];
                String artistName = artist.getName();
                // The id is kept as decimal text because onItemSelected parses it back with
                // Long.valueOf, so it must stay numeric.
                String artistId = artist.getId() + "";
                String artistImageUrl = ImageUrls.getImageUrl(artist.getPicture(), ImageUrls.ImageType.TYPE_ARTIST,
                        ImageUrls.ImageSize.SIZE_SMALL);
                //add metadata to item
                ListItemData item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_CONTEXT_MENU);
                item.setTitle(artistName);
                // The artist item menu resource goes in through setColumns, and the small artist
                // image URL through setCaption.
                item.setColumns(R.menu.tidal_artist_list_item_menu);
                item.setCaption(artistImageUrl);
                // onItemSelected and the popup menu handlers match this ArtistItem payload with
                // instanceof. Items with other payloads are ignored there.
                item.setPayload(new ArtistItem(artistName, artistId, artistImageUrl));
                itemsList.add(item);
            }
        }

        return itemsList;
    }

    /**
     * {@inheritDoc}
     *
     * This default implementation sends a 'show artist contents' action when the user selects an item.
     */
    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {
        Intent intent;
        // Only ArtistItem payloads produce a broadcast, so selecting anything else does nothing.
        if(item.getPayload() instanceof ArtistItem) {
            ArtistItem ai = (ArtistItem)item.getPayload();
            intent = new Intent();
            // Long.valueOf throws NumberFormatException if the stored id is not a decimal number.
            intent.putExtra("com.solrovia.playfi.tidal.extra.artist_id", Long.valueOf(ai.id));
            intent.putExtra("com.solrovia.playfi.tidal.extra.artist_name", ai.getTitle());
            intent.putExtra("com.solrovia.playfi.tidal.extra.artist_image_url", ai.getImageUrl());
            intent.putExtra("com.solrovia.playfi.tidal.extra.search_disabled", false);
            intent.setAction("com.solrovia.playfi.tidal.artist_contents_fragment");
            getBroadcastManager().sendBroadcast(intent);
        }
    }

    /**
     * {@inheritDoc}
     *
     * This default implementation just returns the result set as the data.
     */
    @Override
    protected Object refreshTabs() {
        // This is null until the first page is merged in readItemCount or a saved set is restored.
        return results;
    }

    /**
     * {@inheritDoc}
     *
     * This default implementation broadcasts the load failure action.
     */
    @Override
    protected void handleResultIntent(Intent intent) {
        //unable to retrieve results
        intent.setAction("com.solrovia.playfi.tidal.launch_load_failure_intent_action");
        // The caller's intent is retagged with the failure action and resent with its extras
        // unchanged.
        getBroadcastManager().sendBroadcast(intent);
    }

    /**
     * {@inheritDoc}
     *
     * This default implementation casts the intent results to an artist set and merges them with the current results.
     */
    @Override
    protected int readItemCount(Intent intent) {
        //update result set
        ArtistResultSet rs = (ArtistResultSet) intent.getSerializableExtra("ResultSet");
        // The "ResultSet" key must match the extra written by LoadArtistsTask.broadcastResult. A
        // null page leaves results unchanged and returns 0.
        int itemsLength = 0;
        if(rs != null) {
            if(results != null) {
                //merge new results w/ old
                ArtistResultSet newRs = new ArtistResultSet();
                // The merged set takes offset and total from the newest page and its artists from
                // ArrayUtils.addAll over the old and new arrays. Example: 50 stored artists plus a page at
                // offset 50 holding 50 artists with total 120 gives a set with offset 50 and total
                // 120.
                newRs.setOffset(rs.getOffset());
                newRs.setTotalNumberOfItems(rs.getTotalNumberOfItems());
                newRs.setArtists((Artist[]) ArrayUtils.addAll(results.getArtists(), rs.getArtists()));
                results = newRs;
            } else {
                results = rs;
            }

            // Only the size of the new page is returned, not the size of the merged set. In the
            // example above that is 50.
            Artist[] items = rs.getArtists();
            itemsLength = items != null ? items.length : 0;
        }

        return itemsLength;
    }

    /**
     * {@inheritDoc}
     *
     * This default implementation saves off the artist results array.
     */
    @Override
    protected void saveResultSet(Bundle savedInstanceState, String resultKey) {
        // results may be null here, and a null value is saved and later restored as null.
        savedInstanceState.putSerializable(resultKey, results);
    }

    /**
     * {@inheritDoc}
     *
     * This default implementation restores the artist results arraylist.
     */
    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String resultKey) {
        // Throws ClassCastException if something other than an ArtistResultSet was stored under
        // resultKey.
        results = (ArtistResultSet) savedInstanceState.getSerializable(resultKey);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(final int offset, final int limit) {
        // A new task is built for each page, and its offset and limit are fixed for its lifetime.
        return new LoadArtistsTask(offset, limit);
    }

    /**
     * Fetches a page of artist results.
     *
     * @param offset The 0-based index at which to return results.
     * @param limit The maximum number of artist results to return.
     *
     * @return The requested set of artist results.
     * @throws TidalException If the request fails.
     */
    protected abstract ArtistResultSet fetchArtists(int offset, int limit) throws TidalException;

    /**
     * Subclass of {@link DefaultPriorityAsyncTask} which paginates the list view using the given arguments.
     * 
     */
    private class LoadArtistsTask extends DefaultPriorityAsyncTask {
        private final int offset;
        private final int limit;
        /**
         * fetchPage sets result on success or error on TidalException, never both, and
         * broadcastResult reads them afterwards.
         */
        private ArtistResultSet result;
        private com.solrovia.playfi.sdk.tidal.Error error;

        LoadArtistsTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        /**
         * Fetches the next page in the list view.
         */
        protected TidalErrorCode fetchPage(Void... artists) {
            TidalErrorCode errorCode = TidalErrorCode.SUCCESS;

            // Only TidalException is caught, so any other exception escapes the task. A null page
            // from fetchArtists still counts as SUCCESS.
            try {
                result = fetchArtists(offset, limit);
            } catch (TidalException se) {
                errorCode = se.getErrorEnum();
                error = se.getError();
            }

            return errorCode;
        }

        /**
         * Broadcasts the load result intent.
         */
        protected void broadcastResult(TidalErrorCode errorCode) {
            // noMoreData stays true for a null result set. Otherwise loading continues whenever
            // offset plus page size differs from the total. Example: offset 50 with 50 artists and
            // total 120 gives 100, so loading continues. Offset 100 with 20 artists gives 120, so
            // it stops.
            boolean noMoreData = true;
            if (errorCode == TidalErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", result);
                if (result != null) {
                    Artist[] ts = result.getArtists();
                    int itemsLength = ts != null ? ts.length : 0;
                    if(result.getOffset() + itemsLength != result.getTotalNumberOfItems()) {
                        noMoreData = false;
                    }
                }
                intent.putExtra("NoMoreData", noMoreData);
                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                // error_code_enum carries the TidalErrorCode, and error_code carries the Error
                // object taken from the exception.
                intent.putExtra("error_code", error);
                intent.putExtra("error_code_enum", errorCode);
                getBroadcastManager().sendBroadcast(intent);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchPage((Void[])objects);
        }

        @Override
        protected void onPostExecute(Object errorCode) {
            // The cast holds because doInBackground always returns the TidalErrorCode from
            // fetchPage.
            broadcastResult((TidalErrorCode)errorCode);
        }
    }
}

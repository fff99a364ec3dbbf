/*
 * Paged list of Rhapsody artists fetched through the service's getArtists call. A LoadArtistsTask
 * fetches one page off the main thread and reports the outcome as a local broadcast: the success
 * action carries the page as a serialized result set, and the failure action carries an error
 * code. readItemCount then merges each successful page into resultSet, handleResultIntent shows a
 * toast for failures, and buildItems turns a result set into list rows whose payload is an
 * ArtistItem. Tapping a row broadcasts the artist id and name under getContentsAction, which
 * subclasses may override along with the header title and showHeader.
 */
package com.solrovia.playfi.rhapsody.ui.mymusic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.rhapsody.ui.ArtUrlHelper;
import com.solrovia.playfi.rhapsody.ui.RhapsodyManager;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyArtist;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyArtistResultSet;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.apache.commons.lang3.ArrayUtils;

public class RhapsodyTopArtistsFragment extends BaseSelectableListFragment
{
    /**
     * Assigned in onAttach; the load task reads it when it runs.
     */
    protected RhapsodyService         client;
    /**
     * Holds every page loaded so far, merged in arrival order. It is saved and restored with the
     * instance state and returned from refreshTabs.
     */
    protected RhapsodyArtistResultSet resultSet;
    /**
     * Keeps buildItems from adding the header row more than once per adapter; onPrepareAdapter
     * resets it.
     */
    private   boolean                 headerAdded;

    protected int getHeaderTitleRes(){
        return R.string.Top_Artists;
    }

    @Override
    protected View createEmptyView(LayoutInflater layoutInflater){
        View emptyView = layoutInflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView)emptyView).setText(R.string.No_Artists_Found);
        return emptyView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getLogTag(){
        return "RhapsodyArtistsFragment";
    }

    @Override
    protected int getContentThemeResId(){
        return R.style.Theme_Rhapsody_Artist;
    }

    @Override
    protected int getNoMoreDataMessageId(){
        return -1;
    }

    /**
     * Returns 20, the same count that handleResult compares a page's size against.
     */
    @Override
    protected int getPagerAdapter(){
        return 20;
    }

    @Override
    protected Object refreshTabs(){
        return resultSet;
    }

    @Override
    public void onAttach(Context context){
        AppLog.log(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);
        client = RhapsodyService.getInstance();
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int currentItemCount, int requestedNbItemsToLoad){
        return new LoadArtistsTask(currentItemCount, requestedNbItemsToLoad);
    }

    @Override
    protected void onPrepareAdapter(){
        headerAdded = false;
    }

    /**
     * Runs for the failure broadcast; the error code that handleResult put there decides the toast
     * text.
     */
    @Override
    protected void handleResultIntent(Intent intent){
        RhapsodyErrorCode errorCode = (RhapsodyErrorCode)intent.getSerializableExtra("error_code");
        RhapsodyManager.showErrorToast(getThemedContext(), errorCode);
    }

    @Override
    protected int readItemCount(Intent intent){
        // Merges the new page into resultSet. When data already exists, the two artist arrays are
        // concatenated into a new set that takes the new page's offset; for example, 20 stored
        // artists plus a page of 7 gives 27 artists. The returned count is only the new page's
        // size (7 here), or 0 when the page has no artist array.
        RhapsodyArtistResultSet artistResultSet = (RhapsodyArtistResultSet)intent.getSerializableExtra("ResultSet");
        if(resultSet != null){
            RhapsodyArtistResultSet augmentedSet = new RhapsodyArtistResultSet();
            augmentedSet.setOffset(artistResultSet.getOffset());
            augmentedSet.setArtists((RhapsodyArtist[])ArrayUtils.addAll(resultSet.getArtists(), artistResultSet.getArtists()));
            resultSet = augmentedSet;
        }
        else{
            resultSet = artistResultSet;
        }
        int itemCount = 0;
        RhapsodyArtist[] items = artistResultSet.getArtists();
        if(items != null){
            itemCount = items.length;
        }
        return itemCount;
    }

    /**
     * Despite the name, returns the failure broadcast action that LoadArtistsTask sends with an
     * error code.
     */
    @Override
    protected String shouldShowActionBar(){
        return "com.solrovia.playfi.rhapsody.user_library_artist_fail";
    }

    /**
     * Success broadcast action, carrying the page under the ResultSet extra.
     */
    @Override
    protected String getMoreDataAction(){
        return "com.solrovia.playfi.rhapsody.user_library_artist_success";
    }

    @Override
    protected void saveResultSet(Bundle outState, String key){
        outState.putSerializable(key, resultSet);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key){
        resultSet = (RhapsodyArtistResultSet)savedInstanceState.getSerializable(key);
    }

    /**
     * Accepts only an artist result set and throws for anything else. One art-and-text row is made
     * per artist, with an art URL as caption and an ArtistItem payload. A header row comes first
     * only once, and only when the set is non-empty and showHeader is true.
     */
    @Override
    protected List<ListItemData> buildItems(Object dataSet){
        if(dataSet instanceof RhapsodyArtistResultSet){
            List<ListItemData> listData = new ArrayList<ListItemData>();
            RhapsodyArtist[] items = ((RhapsodyArtistResultSet)dataSet).getArtists();
            int itemCount = 0;
            if(items != null){
                itemCount = items.length;
            }

            if(!headerAdded && itemCount > 0 && showHeader()){
                final ListItemData headerData = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                // The header title is upper-cased for the device's default locale, and the row is
                // disabled.
                headerData.setTitle(getResources().getString(getHeaderTitleRes()).toUpperCase(Locale.getDefault()));
                headerData.setEnabled(false);
                listData.add(headerData);
                headerAdded = true;
            }

            for(int i = 0; i < itemCount; i++){
                String artistName = items[i].getName();
                String artistId = items[i].getId();

                final ListItemData listItemData =
                        new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
                listItemData.setTitle(artistName);
                listItemData.setCaption(ArtUrlHelper.getArtUrl(artistId, ArtUrlHelper.ImageType.TYPE_ARTIST, ArtUrlHelper.ImageSize.SIZE_MEDIUM));
                listItemData.setPayload(new ArtistItem(artistId, artistName));
                listData.add(listItemData);
            }
            return listData;
        }
        else{
            throw new IllegalStateException("getListDataSet invoked with a type other than RhapsodyArtistResultSet");
        }
    }

    /**
     * Off here; subclasses can return true to get the header row.
     */
    protected boolean showHeader(){
        return false;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData selection){
        // Rows without an ArtistItem payload, such as the header, are ignored.
        Object payload = selection.getPayload();
        if(payload instanceof ArtistItem){
            ArtistItem artistItem = (ArtistItem)payload;

            Intent i = new Intent();
            i.putExtra("com.solrovia.playfi.rhapsody.extra.artist_id", artistItem.id);
            i.putExtra("com.solrovia.playfi.rhapsody.extra.artist_name", artistItem.name);
            i.putExtra("com.solrovia.playfi.rhapsody.extra.search_disabled", false);
            i.setAction(getContentsAction());
            getBroadcastManager().sendBroadcast(i);
        }
    }

    protected String getContentsAction(){
        return "com.solrovia.playfi.rhapsody.artist_contents_fragment";
    }

    private static class ArtistItem
    {
        private final String id;

        private final String name;

        ArtistItem(String id,
                   String name){
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Loads one page of artists, starting at offset with at most limit items, and keeps the page
     * in result. It then turns the outcome into a success or failure broadcast from onPostExecute.
     */
    private class LoadArtistsTask extends DefaultPriorityAsyncTask
    {
        private RhapsodyArtistResultSet result;
        private final int               offset;
        private final int               limit;

        LoadArtistsTask(int offset,
                        int limit){
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected Object doInBackground(Object[] params){
            return fetchArtists((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result){
            handleResult((RhapsodyErrorCode)result);
        }

        /**
         * Any RhapsodyException becomes its error enum, and result keeps its previous value;
         * otherwise SUCCESS is returned.
         */
        protected RhapsodyErrorCode fetchArtists(Void... params){
            RhapsodyErrorCode result = RhapsodyErrorCode.SUCCESS;
            try{
                this.result = client.getArtists(offset, limit);
            }
            catch(RhapsodyException re){
                result = re.getErrorEnum();
            }
            return result;
        }

        protected void handleResult(RhapsodyErrorCode result){
            if(result == RhapsodyErrorCode.SUCCESS){
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", this.result);
                final RhapsodyArtist[] items = this.result.getArtists();
                // NoMoreData is true whenever the page did not hold exactly 20 artists. A page of
                // 20 means another may follow, while 13 or 0 (including a missing array) marks the
                // end.
                intent.putExtra("NoMoreData", 20 != (items != null ? items.length : 0));
                getBroadcastManager().sendBroadcast(intent);
            }
            else{
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code", result);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }
}

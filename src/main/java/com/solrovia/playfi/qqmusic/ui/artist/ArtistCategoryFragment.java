/*
 * Shows a fixed menu of ten artist categories: three regions each split into male, female and
 * bands, plus one "Others" row. Each row carries an ArtistKey payload and starts its own
 * ArtistLookupTask, which finds the most popular station for that region and category, fetches one
 * item from it and puts the first song's artist into the row caption. The task keeps a reference
 * to the same ListItemData that sits in the list, so captions appear when a lookup finishes and
 * the adapter is refreshed. Tapping a row broadcasts the row's key and title so another screen can
 * list that category's artists.
 */
package com.solrovia.playfi.qqmusic.ui.artist;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;

import com.solrovia.playfi.qqmusic.ui.search.SearchBaseFragment;
import com.solrovia.playfi.sdk.playback.Item2;
import com.solrovia.playfi.sdk.playback.LibraryManager;
import com.solrovia.playfi.sdk.playback.OperationResult;
import com.solrovia.playfi.sdk.playback.QQMusicException;
import com.solrovia.playfi.sdk.playback.Station;
import com.solrovia.playfi.sdk.playback.Station2;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class ArtistCategoryFragment extends SearchBaseFragment {

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.QQMusic_MusicLibrary);
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_QQMusic;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected Drawable getCurrentItem() {
        return getResources().getDrawable(R.drawable.generic_noskin_ic_arrow_back);
    }

    @Override
    protected String getLogTag() {
        return "QQMusicCategoryFragment";
    }

    /**
     * Builds the ten category rows, each with a title, an artwork drawable set through setRows and
     * an ArtistKey payload. Each row's lookup is started before the row is added, and every call
     * to this method starts ten new lookups. A row keeps an empty caption until its lookup
     * succeeds.
     */
    @Override
    protected List<ListItemData> getThemeResId() {
        List<ListItemData> dataSet = new ArrayList<>();

        ListItemData artData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        artData.setTitle(getResources().getString(R.string.Chinese_Male));
        artData.setRows(R.drawable.qqmusic_artist_male);
        // The third ArtistKey field is the popularity sort code, not a position; onItemSelected
        // sends it as the artist_index extra.
        artData.setPayload(new ArtistKey(LibraryManager.Region2.CHINESE.getCode(), LibraryManager.ArtistCategory.MALE.getCode(), LibraryManager.SortOrder.POPULARITY.getCode()));
        new ArtistLookupTask(artData).execute(new Void[0]);
        dataSet.add(artData);

        artData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        artData.setTitle(getResources().getString(R.string.Chinese_Female));
        artData.setRows(R.drawable.qqmusic_artist_female);
        artData.setPayload(new ArtistKey(LibraryManager.Region2.CHINESE.getCode(), LibraryManager.ArtistCategory.FEMALE.getCode(), LibraryManager.SortOrder.POPULARITY.getCode()));
        new ArtistLookupTask(artData).execute(new Void[0]);
        dataSet.add(artData);

        artData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        artData.setTitle(getResources().getString(R.string.Chinese_Bands));
        artData.setRows(R.drawable.qqmusic_artist_group);
        artData.setPayload(new ArtistKey(LibraryManager.Region2.CHINESE.getCode(), LibraryManager.ArtistCategory.BAND.getCode(), LibraryManager.SortOrder.POPULARITY.getCode()));
        new ArtistLookupTask(artData).execute(new Void[0]);
        dataSet.add(artData);

        artData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        artData.setTitle(getResources().getString(R.string.Japanese_Korean_Male));
        artData.setRows(R.drawable.qqmusic_artist_male);
        artData.setPayload(new ArtistKey(LibraryManager.Region2.JAPANESE_KOREAN.getCode(), LibraryManager.ArtistCategory.MALE.getCode(), LibraryManager.SortOrder.POPULARITY.getCode()));
        new ArtistLookupTask(artData).execute(new Void[0]);
        dataSet.add(artData);

        artData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        artData.setTitle(getResources().getString(R.string.Japanese_Korean_Female));
        artData.setRows(R.drawable.qqmusic_artist_female);
        artData.setPayload(new ArtistKey(LibraryManager.Region2.JAPANESE_KOREAN.getCode(), LibraryManager.ArtistCategory.FEMALE.getCode(), LibraryManager.SortOrder.POPULARITY.getCode()));
        new ArtistLookupTask(artData).execute(new Void[0]);
        dataSet.add(artData);

        artData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        artData.setTitle(getResources().getString(R.string.Japanese_Korean_Bands));
        artData.setRows(R.drawable.qqmusic_artist_group);
        artData.setPayload(new ArtistKey(LibraryManager.Region2.JAPANESE_KOREAN.getCode(), LibraryManager.ArtistCategory.BAND.getCode(), LibraryManager.SortOrder.POPULARITY.getCode()));
        new ArtistLookupTask(artData).execute(new Void[0]);
        dataSet.add(artData);

        artData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        artData.setTitle(getResources().getString(R.string.Euro_US_Male));
        artData.setRows(R.drawable.qqmusic_artist_male);
        artData.setPayload(new ArtistKey(LibraryManager.Region2.EURO_US.getCode(), LibraryManager.ArtistCategory.MALE.getCode(), LibraryManager.SortOrder.POPULARITY.getCode()));
        new ArtistLookupTask(artData).execute(new Void[0]);
        dataSet.add(artData);

        artData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        artData.setTitle(getResources().getString(R.string.Euro_US_Female));
        artData.setRows(R.drawable.qqmusic_artist_female);
        artData.setPayload(new ArtistKey(LibraryManager.Region2.EURO_US.getCode(), LibraryManager.ArtistCategory.FEMALE.getCode(), LibraryManager.SortOrder.POPULARITY.getCode()));
        new ArtistLookupTask(artData).execute(new Void[0]);
        dataSet.add(artData);

        artData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        artData.setTitle(getResources().getString(R.string.Euro_US_Bands));
        artData.setRows(R.drawable.qqmusic_artist_group);
        artData.setPayload(new ArtistKey(LibraryManager.Region2.EURO_US.getCode(), LibraryManager.ArtistCategory.BAND.getCode(), LibraryManager.SortOrder.POPULARITY.getCode()));
        new ArtistLookupTask(artData).execute(new Void[0]);
        dataSet.add(artData);

        artData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        artData.setTitle(getResources().getString(R.string.Others));
        artData.setRows(R.drawable.qqmusic_artist_group);
        // The last row uses OTHER for both the region and the category code, and it reuses the
        // group artwork.
        artData.setPayload(new ArtistKey(LibraryManager.Region2.OTHER.getCode(), LibraryManager.ArtistCategory.OTHER.getCode(), LibraryManager.SortOrder.POPULARITY.getCode()));
        new ArtistLookupTask(artData).execute(new Void[0]);
        dataSet.add(artData);
        return dataSet;
    }

    /**
     * Rows whose payload is not an ArtistKey are ignored. The artist_name extra carries the
     * category label (for example the Chinese male title), not the artist caption found by the
     * lookup.
     */
    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData listItemData) {
        if (listItemData.getPayload() instanceof ArtistKey) {
            ArtistKey key = (ArtistKey) listItemData.getPayload();
            Intent i = new Intent();
            i.putExtra("com.solrovia.playfi.qqmusic.extra.artist_region", key.getRegion());
            i.putExtra("com.solrovia.playfi.qqmusic.extra.artist_gender", key.getGender());
            i.putExtra("com.solrovia.playfi.qqmusic.extra.artist_index", key.getIndex());
            i.putExtra("com.solrovia.playfi.qqmusic.extra.artist_name", listItemData.getTitle());
            i.setAction("com.solrovia.playfi.qqmusic.categoryby_fragment");
            getBroadcastManager().sendBroadcast(i);
        }
    }

    /**
     * Puts the back-arrow icon back on the host's action bar before the view is torn down. This
     * only happens when the host is an AppCompatActivity; other hosts are left as they are.
     */
    @Override
    public void onDestroyView() {
        // Reset the actionbar icon
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity)
            ((AppCompatActivity) activity).getSupportActionBar().setHomeAsUpIndicator(R.drawable.generic_noskin_ic_arrow_back);

        super.onDestroyView();
    }

    /**
     * Fills in the caption for one category row. The row is given in the constructor; lookUpArtist
     * runs as the background step and onLookupDone handles its result code.
     */
    private class ArtistLookupTask extends PriorityAsyncTask {

        /**
         * Set only when a station is found and findItem returns. It stays null when no station
         * matches or an exception is thrown, and onLookupDone then leaves the caption unchanged.
         */
        private Item2 result;
        private ListItemData item;

        @Override
        protected void onPostExecute(Object resultCode) {
            onLookupDone((OperationResult) resultCode);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return lookUpArtist((Void[]) params);
        }

        ArtistLookupTask(ListItemData item) {
            this.item = item;
        }

        /**
         * Returns SUCCESS unless the library throws a QQMusicException, in which case it returns
         * the result code carried by that exception. A search that finds no stations still returns
         * SUCCESS, with result left null.
         */
        protected OperationResult lookUpArtist(Void ... params) {
            OperationResult resultCode = OperationResult.SUCCESS;
            ArtistKey key = (ArtistKey) item.getPayload();
            try {
                // Queries stations by the row's region and category codes in popularity order.
                // Only the first station of a non-empty result is used.
                Station2 stations = LibraryManager.getInstance().findStation(key.getRegion(), key.getGender(), 1,1,1, LibraryManager.SortOrder.POPULARITY.getCode(), null);
                if (stations != null && stations.getStations().length > 0) {
                    Station station = stations.getStations()[0];
                    result = LibraryManager.getInstance().findItem(station.getId(), 1,1);
                }
            } catch (QQMusicException e) {
                resultCode = e.getResult();
            }
            return resultCode;
        }

        protected void onLookupDone(OperationResult resultCode) {
            // All five checks must pass before the caption changes. For example, a successful
            // lookup whose item has an empty songs array leaves the row caption blank.
            if (resultCode == OperationResult.SUCCESS && result != null && result.getSongs() != null && result.getSongs().length > 0 && item != null) {
                String name = result.getSongs()[0].getArtist();
                if (name != null) {
                    item.setCaption(name);
                    // The caption is changed on the shared row object, so the list must be redrawn
                    // for the new text to show.
                    refreshAdapter(true);
                }
            }
        }

        /**
         * Every category lookup uses this same fixed priority.
         */
        @Override
        protected int getPriority() {
            return 3;
        }
    }

    /**
     * Holds the three integer codes for one row and never changes them after construction. The
     * field named gender holds the artist category code (MALE, FEMALE, BAND or OTHER), and index
     * holds the sort order code.
     */
    private static class ArtistKey {

        private final int region;

        private final int gender;

        private final int index;

        ArtistKey(int region, int gender, int index) {
            this.region = region;
            this.gender = gender;
            this.index = index;
        }

        public int getRegion() {
            return region;
        }

        public int getGender() {
            return gender;
        }

        public int getIndex() {
            return index;
        }
    }
}

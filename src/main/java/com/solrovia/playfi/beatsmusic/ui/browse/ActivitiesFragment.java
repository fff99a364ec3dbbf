/*
 * Lists activities page by page, each row showing the activity name and its playlist count, and
 * opens an activity's playlists by broadcasting its id and name on tap. The loader fetches a page
 * from BeatsMusicManager and broadcasts a success action with the page and a NoMoreData flag, or a
 * failure action with the error code. readItemCount merges each delivered page into the page
 * field, which refreshTabs returns and the save and restore methods persist across state loss.
 * buildItems turns a page into rows whose ActivityTag payload onItemSelected reads back.
 */
package com.solrovia.playfi.beatsmusic.ui.browse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.beatsmusic.BeatsException;
import com.solrovia.playfi.sdk.beatsmusic.BeatsItem;
import com.solrovia.playfi.sdk.beatsmusic.BeatsMusicManager;
import com.solrovia.playfi.sdk.beatsmusic.BeatsPage;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResult;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.ArrayUtils;

public class ActivitiesFragment extends BaseSelectableListFragment {

    @Override
    protected String getLogTag() {
        return "BeatsActivitiesFragment";
    }

    /**
     * Page size returned through getPagerAdapter.
     */
    private static int pageSize = 20;
    private BeatsMusicManager activityApi;
    /**
     * All activities loaded so far, merged page by page in readItemCount; null until the first
     * result arrives or a saved state is restored.
     */
    private BeatsPage page;
    /**
     * Cached in onAttach so buildItems can append it to each count without a resource lookup per
     * row.
     */
    private String playlistsLabel;

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_BeatsMusic_FindIt;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // Inflated without a parent; the cast below relies on the layout's root being a TextView.
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) emptyView).setText(R.string.Beats_No_Activities_Found);
        return emptyView;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return R.string.Beats_No_More_Data;
    }

    @Override
    protected int getPagerAdapter() {
        return pageSize;
    }

    @Override
    protected Object refreshTabs() {
        return page;
    }

    @Override
    public void onAttach(Context context) {
        AppLog.log(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);

        activityApi = BeatsMusicManager.getInstance();
        playlistsLabel = getResources().getString(R.string.Playlists);
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit) {
        return new ActivityPageLoader(offset, limit);
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        // Every failure intent, whatever its error_code, gets the same toast.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent intent) {
        // The success intent's ResultSet must be present, since its total, offset and items are
        // read below without a null check.
        BeatsPage items = (BeatsPage) intent.getSerializableExtra("ResultSet");

        // With 20 items already held and a new page at offset 20 holding 20 items of total 45, the
        // merged page holds 40 items with offset 20 and total 45; the offset kept is the new
        // page's, not 0.
        if(page != null) {
            BeatsPage prevPage = page;
            page = new BeatsPage();
            page.setTotal(items.getTotal());
            page.setOffset(items.getOffset());

            // Append the new page's items to the ones loaded so far.
            BeatsItem[] newSources = (BeatsItem[]) ArrayUtils.addAll(prevPage.getItems(), items.getItems());
            page.setItems(newSources);

        } else {
            page = items;
        }

        // Returns the size of the new page only, 20 in the example above, not the merged 40.
        BeatsItem[] pageItems = items.getItems();
        int itemCount = pageItems != null ? pageItems.length : 0;

        return itemCount;
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.beatsmusic.activity_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.beatsmusic.activity_success";
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        outState.putSerializable(key, page);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        page = (BeatsPage) savedInstanceState.getSerializable(key);
    }

    @Override
    protected List<ListItemData> buildItems(Object items) {
        List<ListItemData> result = new ArrayList<ListItemData>();

        if (items != null) {
            // This local page is the argument and shadows the field, so buildItems renders
            // whatever set it is given.
            BeatsPage page = (BeatsPage) items;
            BeatsItem[] source = page.getItems();

            int count = source != null ? source.length : 0;

            for (int i = 0; i < count; ++i) {
                String title = source[i].getName();
                String activityId = source[i].getId();
                int numItems = source[i].getPlaylistCount();

                ListItemData artistData = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT);

                artistData.setTitle(title);
                // A count of 5 gives the label 5, a space, then the Playlists string.
                artistData.setLabel(numItems + " " + playlistsLabel);
                // The payload keeps the id and name that onItemSelected needs, since the row
                // itself shows only text.
                artistData.setPayload(new ActivityTag(activityId, title));

                result.add(artistData);
            }
        }
        return result;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData listItem) {
        Object payload = listItem.getPayload();

        // Rows without an ActivityTag payload are ignored.
        if (payload instanceof ActivityTag) {
            ActivityTag activity = (ActivityTag) payload;

            Intent intent = new Intent();
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.activity_id", activity.activityId);
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.activity_name", activity.activityName);
            intent.setAction("com.solrovia.playfi.beatsmusic.activity_playlists_fragment");
            getBroadcastManager().sendBroadcast(intent);
        }
    }

    /***************************************************************************************
     * Private Class(es)
     ***************************************************************************************/

    private class ActivityPageLoader extends DefaultPriorityAsyncTask {
        /**
         * Holds only the page this loader fetched and shadows the fragment's merged page.
         */
        private BeatsPage page;
        private int offset;
        private int limit;

        ActivityPageLoader(int offset, int limit){
            this.offset = offset;
            this.limit = limit;
        }

        protected BeatsResult fetchPage(Void... params) {
            BeatsResult result = BeatsResult.SUCCESS;

            try {
                // On a BeatsException its result is returned in place of SUCCESS and page stays
                // null.
                page = activityApi.getPlaylist(offset, limit);
            } catch (BeatsException e) {
                result = e.getResult();
            }

            return result;
        }

        protected void publishResult(BeatsResult result) {
            if (result == BeatsResult.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", page);

                BeatsItem[] items = page.getItems();
                int pageSize = items != null ? items.length : 0;
                // Paging ends on an empty page or once offset plus count reaches total. For example,
                // offset 20 with 20 items and total 45 gives 40, so more data is reported.
                boolean moreData = pageSize > 0 && page.getOffset() + pageSize < page.getTotal();
                intent.putExtra("NoMoreData", !moreData);

                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                // The failure broadcast carries only the BeatsResult under error_code.
                intent.putExtra("error_code", result);
                getBroadcastManager().sendBroadcast(intent);
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            publishResult((BeatsResult) o);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPage((Void[]) params);
        }
    }

    /**
     * Immutable id and name pair attached to each row; the enclosing fragment reads its private
     * fields directly, which Java permits for nested classes.
     */
    private static class ActivityTag {
        private final String activityId;
        private final String activityName;

        ActivityTag(String activityId, String activityName) {
            this.activityId = activityId;
            this.activityName = activityName;
        }

    }

}

/*
 * Lists curators page by page and opens a curator's playlists when one is tapped. The base list
 * fragment asks createTask for each page, and CuratorsLoadTask fetches it through
 * BeatsMusicManager and broadcasts a success or failure action. On success, readItemCount appends
 * the page to the accumulated curators set, which refreshTabs hands back and buildItems turns into
 * art, title and subtitle rows. saveResultSet and restoreResultSet move that whole set into and
 * out of a Bundle. Tapping a row broadcasts the curator's id, name and counts for the curator
 * playlists screen.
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
import com.solrovia.playfi.beatsmusic.ui.BeatsImageUrls;
import com.solrovia.playfi.sdk.beatsmusic.BeatsCurator;
import com.solrovia.playfi.sdk.beatsmusic.BeatsException;
import com.solrovia.playfi.sdk.beatsmusic.BeatsMusicManager;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResult;
import com.solrovia.playfi.sdk.beatsmusic.BeatsTrack2;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class CuratorsFragment extends BaseSelectableListFragment {

    /**
     * Requests 20 curators per page through getPagerAdapter.
     */
    private static int PAGE_SIZE = 20;

    /**
     * Read once in onAttach and appended to every row's subtitle.
     */
    private String followersLabel;
    /**
     * Singleton fetched in onAttach; CuratorsLoadTask calls it, so a task must not run before
     * attach.
     */
    private BeatsMusicManager service;
    /**
     * All curators loaded so far, grown one page at a time by readItemCount. It is null until the
     * first page arrives or a saved set is restored.
     */
    private BeatsTrack2 curators;

    @Override
    protected String getLogTag() {
        return "BeatsCuratorsFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_BeatsMusic_FindIt;
    }

    @Override
    protected View createEmptyView(final LayoutInflater inflater) {
        final TextView root = (TextView)inflater.inflate(R.layout.generic_emptyview_text, null, false);
        root.setText(R.string.Beats_No_Curators_Found);
        return root;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return R.string.Beats_No_More_Data;
    }

    @Override
    protected int getPagerAdapter() {
        return PAGE_SIZE;
    }

    @Override
    protected Object refreshTabs() {
        return curators;
    }

    @Override
    public void onAttach(final Context context) {
        AppLog.log(logTag, "onAttach this [" + this + "]");

        super.onAttach(context);

        // Read after super.onAttach so buildItems can reuse the label for each row without looking
        // it up again.
        followersLabel = getResources().getString(R.string.Beats_Followers);
        service = BeatsMusicManager.getInstance();
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(final int offset, final int limit) {
        return new CuratorsLoadTask(offset, limit);
    }

    @Override
    protected void handleResultIntent(final Intent intent) {
        // Shows the same short toast whatever the intent holds; the intent itself is not read.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(final Intent intent) {
        BeatsCurator[] items = null;
        // The new page is merged into a fresh set whose total and offset come from the latest page
        // and whose items are the old items followed by the new ones; ArrayUtils.addAll accepts a
        // null array on either side. For example, 20 held curators plus a page of 20 give a
        // 40-item set, yet 20 is returned, since the count covers only the new page.
        final BeatsTrack2 resultSet = (BeatsTrack2)intent.getSerializableExtra("ResultSet");
        if (curators != null) {
            final BeatsTrack2 dest = new BeatsTrack2();
            dest.setTotal(resultSet.getTotal());
            dest.setOffset(resultSet.getOffset());
            dest.setItems(ArrayUtils.addAll(curators.getItems(), resultSet.getItems()));
            curators = dest;
        } else {
            curators = resultSet;
        }
        items = resultSet.getItems();
        return items != null ? items.length : 0;
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.beatsmusic.curator_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.beatsmusic.curator_success";
    }

    @Override
    protected void saveResultSet(final Bundle saveState, final String key) {
        // Stores the whole accumulated set, not just the last page, so restoreResultSet brings
        // back every loaded curator.
        saveState.putSerializable(key, curators);
    }

    @Override
    protected void restoreResultSet(final Bundle saveState, final String key) {
        curators = (BeatsTrack2)saveState.getSerializable(key);
    }

    @Override
    protected List<ListItemData> buildItems(final Object contents) {
        final List<ListItemData> items = new ArrayList<>();
        // Null contents, as before any page has loaded, give an empty list.
        if (contents != null) {
            final BeatsCurator[] curators = ((BeatsTrack2)contents).getItems();
            final int count = curators != null ? curators.length : 0;
            for (int x = 0; x < count; x++) {
                // Get each value
                final String name = curators[x].getName();
                final String id = curators[x].getId();
                final int playlistCount = curators[x].getPlaylistCount();
                final int subscriberCount = curators[x].getSubscriberCount();

                // Setup list item
                final ListItemData item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT);
                item.setTitle(name);
                // The subtitle is the playlist count, a dash, then the subscriber count and the
                // followers label, e.g. 8 - 1200 followed by the label.
                item.setLabel(playlistCount + " - " + subscriberCount + " " + followersLabel);
                // The caption holds the curator's image URL built from the id, not text.
                item.setCaption(BeatsImageUrls.getImageUrl(id, BeatsImageUrls.ArtType.TYPE_CURATOR));
                // The payload keeps the id, name and counts so onItemSelected can fill its
                // broadcast without another lookup.
                item.setPayload(new CuratorItem(id, name, playlistCount, subscriberCount));

                items.add(item);
            }
        }
        return items;
    }

    @Override
    protected void onItemSelected(final AdapterView<?> adapter, final View view, final int position, final long id,
            final ListItemData listItem) {
        final Object payload = listItem.getPayload();
        if (payload instanceof CuratorItem) {
            final CuratorItem curator = (CuratorItem)payload;

            final Intent intent = new Intent();
            // These extras use the keys CuratorContentsFragment reads from its arguments in
            // onCreate.
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.curator_id", curator.id);
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.curator_name", curator.name);
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.playlist_count", curator.playlistCount);
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.total_subscribers", curator.subscriberCount);
            intent.setAction("com.solrovia.playfi.beatsmusic.curator_playlists_fragment");

            getBroadcastManager().sendBroadcast(intent);
        }
    }

    /**
     * Immutable row payload; the enclosing fragment reads its fields directly.
     */
    private static class CuratorItem {

        private final String id;
        private final String name;
        private final int playlistCount;
        private final int subscriberCount;

        CuratorItem(final String id, final String name, final int playlistCount, final int subscriberCount) {
            this.id = id;
            this.name = name;
            this.playlistCount = playlistCount;
            this.subscriberCount = subscriberCount;
        }

    }

    /**
     * Loads one page of curators with the offset and limit given by the base class. loadPage
     * stores the fetched set in result and returns a status, which onPostExecute passes on to
     * onLoadResult.
     */
    private class CuratorsLoadTask extends DefaultPriorityAsyncTask {

        private int limit;
        private int offset;
        private BeatsTrack2 result;

        CuratorsLoadTask(final int offset, final int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadPage((Void[]) params);
        }

        protected BeatsResult loadPage(Void... params) {
            BeatsResult error = BeatsResult.SUCCESS;

            try {
                // A BeatsException leaves result null, and the exception's BeatsResult becomes the
                // returned status.
                result = service.getTrack(offset, limit);
            } catch (BeatsException e) {
                error = e.getResult();
            }

            return error;
        }

        @Override
        protected void onPostExecute(Object error) {
            onLoadResult((BeatsResult) error);
        }

        protected void onLoadResult(BeatsResult error) {
            if (error == BeatsResult.SUCCESS) {
                final Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", result);

                // Need to know if there is more data for the next scroll...
                final BeatsCurator[] items = result.getItems();
                // True once offset plus this page's size equals the total. For example, offset 40
                // with 20 items and a total of 60 gives true, so NoMoreData is set. A null items
                // array counts as 0.
                final boolean moreData = ((items != null ? items.length : 0) +
                        result.getOffset()) == result.getTotal();
                intent.putExtra("NoMoreData", moreData);

                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                // The failure broadcast carries the BeatsResult under error_code.
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code", error);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

}

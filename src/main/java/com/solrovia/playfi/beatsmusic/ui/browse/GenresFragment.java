/*
 * Lists genres page by page and opens a genre's playlists when one is tapped. GenresLoadTask
 * fetches each page through BeatsMusicManager and reports it as a success or failure broadcast. On
 * success, readItemCount appends the page to the accumulated genres set that refreshTabs returns
 * and buildItems turns into art-and-title rows. A header row can go above the first non-empty page
 * when isHeaderEnabled allows it, and headerShown, cleared in onPrepareAdapter, stops a second one
 * being added. Selecting a row broadcasts the genre's id, name, counts and a search_disabled flag.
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
import com.solrovia.playfi.sdk.beatsmusic.BeatsCuration;
import com.solrovia.playfi.sdk.beatsmusic.BeatsException;
import com.solrovia.playfi.sdk.beatsmusic.BeatsGenre;
import com.solrovia.playfi.sdk.beatsmusic.BeatsMusicManager;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResult;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;

public class GenresFragment extends BaseSelectableListFragment {

    /**
     * Returned by getPagerAdapter; it is static, so all instances share it.
     */
    private static int PAGE_SIZE = 20;

    /**
     * Set once a header row is added in buildItems and cleared by onPrepareAdapter. While
     * isHeaderEnabled returns false, it stays false.
     */
    private boolean headerShown;
    /**
     * Protected so subclasses can use it; it is assigned in onAttach and used by GenresLoadTask.
     */
    protected BeatsMusicManager service;
    /**
     * Accumulated genres from every page loaded so far; null before the first page arrives or a
     * saved set is restored.
     */
    private BeatsGenre genres;

    @Override
    protected String getLogTag() {
        return "BeatsGenresFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_BeatsMusic_FindIt;
    }

    @Override
    protected View createEmptyView(final LayoutInflater inflater) {
        final TextView root = (TextView)inflater.inflate(R.layout.generic_emptyview_text, null, false);
        root.setText(R.string.Beats_No_Genres_Found);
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
        return genres;
    }

    @Override
    public void onAttach(final Context context) {
        AppLog.log(logTag, "onAttach this [" + this + "]");

        super.onAttach(context);

        service = BeatsMusicManager.getInstance();
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(final int offset, final int limit) {
        return new GenresLoadTask(offset, limit);
    }

    @Override
    protected void handleResultIntent(final Intent intent) {
        // The toast text is fixed, and nothing is read from the intent.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(final Intent intent) {
        BeatsCuration[] items = null;
        // Builds a new set from the latest page's total and offset, with the old items followed by
        // the new ones. With 20 genres held and a page of 15, the set grows to 35 and 15 is
        // returned.
        final BeatsGenre resultSet = (BeatsGenre)intent.getSerializableExtra("ResultSet");
        if (genres != null) {
            final BeatsGenre dest = new BeatsGenre();
            dest.setTotal(resultSet.getTotal());
            dest.setOffset(resultSet.getOffset());
            dest.setItems(ArrayUtils.addAll(genres.getItems(), resultSet.getItems()));
            genres = dest;
        } else {
            genres = resultSet;
        }
        items = resultSet.getItems();
        return items != null ? items.length : 0;
    }

    /**
     * Not marked as an override. It returns false, so buildItems never adds the header unless a
     * subclass returns true.
     */
    protected boolean isHeaderEnabled() {
        return false;
    }

    @Override
    protected void onPrepareAdapter() {
        // Clearing the flag lets a header appear again on the next build.
        headerShown = false;
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.beatsmusic.genre_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.beatsmusic.genre_success";
    }

    @Override
    protected void saveResultSet(final Bundle saveState, final String key) {
        saveState.putSerializable(key, genres);
    }

    @Override
    protected void restoreResultSet(final Bundle saveState, final String key) {
        genres = (BeatsGenre)saveState.getSerializable(key);
    }

    /**
     * Sent inverted as the search_disabled extra when a genre is picked, so true here puts false
     * in that extra.
     */
    protected boolean isSearchEnabled() {
        return true;
    }

    @Override
    protected List<ListItemData> buildItems(final Object contents) {
        final List<ListItemData> items = new ArrayList<>();
        if (contents != null) {
            final BeatsCuration[] genres = ((BeatsGenre)contents).getItems();
            final int count = genres != null ? genres.length : 0;

            // Header, if needed
            if (!headerShown && count > 0) {
                if (isHeaderEnabled()) {
                    final ListItemData item = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                    item.setEnabled(false);
                    item.setTitle(getResources().getString(R.string.Genres).toUpperCase(Locale.getDefault()));
                    items.add(item);
                    headerShown = true;
                }
            }

            // Items
            for (int x = 0; x < count; x++) {
                // Get each value
                final String name = genres[x].getName();
                final String id = genres[x].getId();
                // The counts are not shown in the row but are kept in the payload for the
                // selection broadcast.
                final int playlistCount = genres[x].getPlaylistCount();
                final int subscriberCount = genres[x].getSubscriberCount();

                // Setup list item
                final ListItemData item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
                // Genre rows use their own spacing style and show only art and a name, with no
                // subtitle.
                item.setSpacing(R.style.Theme_BeatsMusic_FindIt_GenreListItem);
                item.setTitle(name);
                // The caption holds the genre image URL built from the id.
                item.setCaption(BeatsImageUrls.getImageUrl(id, BeatsImageUrls.ArtType.TYPE_GENRE));
                item.setPayload(new GenreItem(id, name, playlistCount, subscriberCount));

                items.add(item);
            }
        }
        return items;
    }

    @Override
    protected void onItemSelected(final AdapterView<?> adapter, final View view, final int position, final long id,
            final ListItemData listItem) {
        final Object payload = listItem.getPayload();
        if (payload instanceof GenreItem) {
            final GenreItem genre = (GenreItem)payload;

            final Intent intent = new Intent();
            // The genre id and name use genre-specific keys, while the two counts reuse the keys
            // the curator selection uses.
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.genre_id", genre.id);
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.genre_name", genre.name);
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.playlist_count", genre.playlistCount);
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.total_subscribers", genre.subscriberCount);
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.search_disabled", !isSearchEnabled());
            intent.setAction("com.solrovia.playfi.beatsmusic.genre_playlists_fragment");
            getBroadcastManager().sendBroadcast(intent);
        }
    }

    /**
     * Immutable payload for one genre row, read directly by onItemSelected.
     */
    private static class GenreItem {

        private final String id;
        private final String name;
        private final int playlistCount;
        private final int subscriberCount;

        GenreItem(final String id, final String name, final int playlistCount, final int subscriberCount) {
            this.id = id;
            this.name = name;
            this.playlistCount = playlistCount;
            this.subscriberCount = subscriberCount;
        }

    }

    /**
     * Fetches one genre page for the given offset and limit. loadPage keeps the set in result and
     * returns a status, which onPostExecute hands to onLoadResult to broadcast.
     */
    private class GenresLoadTask extends DefaultPriorityAsyncTask {

        private int limit;
        private int offset;
        private BeatsGenre result;

        GenresLoadTask(final int offset, final int limit) {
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
                // On a BeatsException, result stays null and the exception's BeatsResult is
                // returned instead of SUCCESS.
                result = service.getGenre(offset, limit);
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
                final BeatsCuration[] items = result.getItems();
                // Offset plus page size equal to the total marks the final page. For example,
                // offset 0 with 12 items and a total of 12 gives true. A null items array counts
                // as 0, so an empty first page with a total of 0 also gives true.
                final boolean moreData = ((items != null ? items.length : 0) +
                        result.getOffset()) == result.getTotal();
                intent.putExtra("NoMoreData", moreData);

                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                // The error status goes under error_code with the genre failure action.
                intent.putExtra("error_code", error);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

}

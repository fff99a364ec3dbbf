/*
 * Lists all genres page by page, with each row showing the genre name and a medium-size genre art
 * URL. GenreListTask fetches one page through the service obtained in onAttach and broadcasts it.
 * readItemCount then appends that page to the accumulated resultSet, which refreshTabs exposes and
 * which saveResultSet and restoreResultSet carry across instance-state changes. buildItems turns a
 * result set into rows. Clicking a row broadcasts the browse-contents action with the genre's id,
 * name and object, with search enabled. Errors arrive as an error code, which handleResultIntent
 * shows as a toast.
 */
package com.solrovia.playfi.rhapsody.ui.browse;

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
import com.solrovia.playfi.rhapsody.ui.search.RhapsodySearchOptionsBase;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyGenre;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyGenreResultSet;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.ArrayUtils;

/**
 * This class show all the genres.
 */
public class GenreListFragment extends RhapsodySearchOptionsBase {
    /**
     * Holds the genres from every page received so far, not only the latest page.
     */
    private RhapsodyGenreResultSet resultSet;
    private RhapsodyService rhapsodyService;

    @Override
    protected String getLogTag() {
        return "RhapsodyBrowseFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Rhapsody_Artist;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getPagerAdapter() {
        return 20;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.Rhapsody_Browse);
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) emptyView).setText(R.string.No_Artists_Found);

        return emptyView;
    }

    @Override
    protected Object refreshTabs() {
        return resultSet;
    }

    @Override
    public void onAttach(Context activity) {
        AppLog.log(logTag, "onAttach this [" + this + "]");
        super.onAttach(activity);
        // The service is fetched here, before any GenreListTask is created, because the tasks read
        // this fragment field.
        rhapsodyService = RhapsodyService.getInstance();
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int startIndex, int count) {
        return new GenreListTask(startIndex, count);
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        // The error code is the one put on the fail broadcast by GenreListTask.sendResult.
        RhapsodyManager.showErrorToast(getThemedContext(), (RhapsodyErrorCode) intent.getSerializableExtra("error_code"));
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.rhapsody.genres_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.rhapsody.genres_fail";
    }

    @Override
    protected int readItemCount(Intent intent) {
        // The first page becomes the result set as it is. Later pages are merged into a new set
        // that takes the latest page's offset and holds the old genres followed by the new ones.
        // For example, 20 held plus 20 received gives 40 genres with the second page's offset.
        RhapsodyGenreResultSet temp = (RhapsodyGenreResultSet) intent.getSerializableExtra("ResultSet");
        if (resultSet != null) {
            RhapsodyGenreResultSet newResultSet = new RhapsodyGenreResultSet();
            newResultSet.setOffset(temp.getOffset());
            newResultSet.setGenres((RhapsodyGenre[]) ArrayUtils.addAll(resultSet.getGenres(), temp.getGenres()));
            resultSet = newResultSet;
        } else {
            resultSet = temp;
        }

        RhapsodyGenre[] genres = temp.getGenres();
        int len = genres != null ? genres.length : 0;

        // Returns only the size of the page just received, not of the merged set; a null genres
        // array counts as 0.
        return len;
    }

    @Override
    protected void saveResultSet(Bundle savedInstanceState, String resultSetSuffix) {
        savedInstanceState.putSerializable(resultSetSuffix, resultSet);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String resultSetSuffix) {
        resultSet = (RhapsodyGenreResultSet) savedInstanceState.getSerializable(resultSetSuffix);
    }

    @Override
    protected List<ListItemData> buildItems(Object object) {
        // Any other type, null included, fails at once rather than building a wrong list.
        if (!(object instanceof RhapsodyGenreResultSet)) {
            // Fatal Exception
            throw new IllegalStateException(
                    "getListDataSet invoked with a type other than RhapsodyGenreResultSet");
        }
        List<ListItemData> data = new ArrayList<>();

        RhapsodyGenreResultSet resultSet = (RhapsodyGenreResultSet) object;
        RhapsodyGenre[] genres = resultSet.getGenres();
        int numOfItems = genres != null ? genres.length : 0;

        for(int i = 0; i < numOfItems; i++) {
            String genreName = genres[i].getName();
            String genreId = genres[i].getId();
            ListItemData itemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
            itemData.setTitle(genreName);
            // The caption slot holds the genre's art URL.
            itemData.setCaption(ArtUrlHelper.getArtUrl(genreId, ArtUrlHelper.ImageType.TYPE_GENRE, ArtUrlHelper.ImageSize.SIZE_MEDIUM));
            // The payload keeps the id, name and full genre object, so the click handler can
            // forward them without another query.
            itemData.setPayload(new GenreEntry2(genreId, genreName, genres[i]));
            data.add(itemData);
        }

        return data;

    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData itemData) {
        if (itemData != null && itemData.getPayload() != null) {
            Object payload = itemData.getPayload();
            if (payload instanceof GenreEntry2) {
                GenreEntry2 genreItem = (GenreEntry2) payload;
                Intent intent = new Intent();
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.genre_id", genreItem.genreId);
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.genre_name", genreItem.genreName);
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.genre", genreItem.genre);
                // Passing false leaves search enabled on the contents screen that opens.
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.search_disabled", false);
                intent.setAction(getContentsAction());
                getBroadcastManager().sendBroadcast(intent);
            }

        }
    }

    /**
     * Protected, so a subclass can send genre clicks to a different action.
     */
    protected String getContentsAction() {
        return "com.solrovia.playfi.rhapsody.browse_contents_fragment";
    }

    private static class GenreEntry2 {
        private final String genreId;
        private final String genreName;
        private final RhapsodyGenre genre;

        GenreEntry2(String genreId, String genreName, RhapsodyGenre genre) {
            this.genreId = genreId;
            this.genreName = genreName;
            this.genre = genre;
        }
    }

    /**
     * Inner task that reads rhapsodyService and the broadcast manager from the fragment. Its own
     * resultSet holds only this page, which the fragment merges when the broadcast arrives.
     */
    private class GenreListTask extends DefaultPriorityAsyncTask {
        private final int offset;
        private final int limit;
        private RhapsodyGenreResultSet resultSet;

        GenreListTask(int startIndex, int count) {
            this.offset = startIndex;
            this.limit = count;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchGenres((Void[]) params);
        }

        protected RhapsodyErrorCode fetchGenres(Void... params) {
            RhapsodyErrorCode errorCode = RhapsodyErrorCode.SUCCESS;
            try {
                resultSet = rhapsodyService.getGenres(offset, limit);

            } catch (RhapsodyException e) {
                errorCode = e.getErrorEnum();
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(Object result) {
            sendResult((RhapsodyErrorCode) result);
        }

        protected void sendResult(RhapsodyErrorCode errorCode) {
            if (errorCode == RhapsodyErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", resultSet);

                RhapsodyGenre[] genres = resultSet.getGenres();
                int len = genres != null ? genres.length : 0;
                // NoMoreData is true unless the page has exactly 20 genres: 20 gives false, and 5
                // gives true.
                intent.putExtra("NoMoreData",
                        !(20 == len));

                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code", errorCode);
                getBroadcastManager().sendBroadcast(intent);
            }
        }

    }
}

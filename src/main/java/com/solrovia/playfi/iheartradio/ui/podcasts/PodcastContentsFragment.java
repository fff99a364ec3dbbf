/*
 * Lists the shows of one podcast category and opens a show's episode list when one is tapped.
 * onCreate reads the category id and name from the fragment arguments. createTask builds a
 * ShowLoadTask that fetches the category sorted by popularity off the main thread, then broadcasts
 * either a success intent carrying the data set or a failure intent carrying the error code.
 * readItemCount takes the success intent and folds its shows into categoryData, which refreshTabs
 * returns and the save/restore overrides keep in a Bundle. buildItems turns a data set into rows
 * whose payload is a PodcastItem2, and onItemSelected broadcasts that item's id, name, image URL
 * and description.
 */
package com.solrovia.playfi.iheartradio.ui.podcasts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.solrovia.playfi.sdk.iheartradio.Category;
import com.solrovia.playfi.sdk.iheartradio.CategoryDataSet;
import com.solrovia.playfi.sdk.iheartradio.CategorySortKey;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioErrorCode;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.ImageUrlBuilder;
import com.solrovia.playfi.sdk.iheartradio.ShowRestValue;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.iheartradio.ui.lists.AbstractStationListFragment;
import com.solrovia.playfi.iheartradio.ui.tasks.TalkStationTask;
import com.solrovia.playfi.iheartradio.ui.tasks.TaskCallback;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Class for listing on-demand Podcasts in iHeart Radio. These are separated by category.
 */
public class PodcastContentsFragment extends AbstractStationListFragment implements TaskCallback {

    /**
     * These argument keys are the same strings the category list puts on its broadcast when a
     * category is tapped.
     */
    private final static String ARG_CATEGORY_ID = "com.solrovia.playfi.iheartradio.extra.category_id";
    private final static String ARG_CATEGORY_NAME = "com.solrovia.playfi.iheartradio.extra.category_name";

    /**
     * The category whose shows are fetched; it is read once in onCreate and passed to
     * getCategories by the load task.
     */
    private int categoryId;
    private String categoryName;
    /**
     * Holds the shows gathered from every success broadcast and stays null until the first one
     * arrives; readItemCount grows it and refreshTabs returns it.
     */
    private CategoryDataSet categoryData;
    private TalkStationTask addStationTask;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Retrieve data from arguments
        categoryId = getArguments().getInt(ARG_CATEGORY_ID);
        categoryName = getArguments().getString(ARG_CATEGORY_NAME);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    //region AbstractStationListFragment overrides
    @Override
    protected CharSequence getTitle() {
        return categoryName == null ? "" : categoryName;
    }

    @Override
    protected List<ListItemData> buildItems(Object results) {

        final List<ListItemData> list = new ArrayList<ListItemData>();

        // A null result yields an empty list, and null array entries are skipped, so there can be
        // fewer rows than array entries.
        if (results != null) {
            //Use a handier object type
            CategoryDataSet categoryDataSet = null;
            categoryDataSet = (CategoryDataSet) results;

            ShowRestValue[] podcasts = null;
            int podcastCount = 0;
            podcasts = categoryDataSet.getCategoryObject().getShows();
            podcastCount = podcasts != null ? podcasts.length : 0;

            for (int i = 0; i < podcastCount; i++) {
                if (podcasts[i] != null) {
                    final String title = podcasts[i].getTitle();
                    final String description = podcasts[i].getDescription();
                    final int id = podcasts[i].getId();

                    // Each row shows the title, uses the description as its label and puts a small
                    // podcast image URL, built from the show id, in the caption slot.
                    ListItemData listItemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                    listItemData.setTitle(title);
                    listItemData.setLabel(description);

                    //Podcast image URL
                    listItemData.setCaption(ImageUrlBuilder.buildImageUrl(String.valueOf(id), ImageUrlBuilder.ImageType.TYPE_PODCASTS, ImageUrlBuilder.ImageSize.SIZE_SMALL));
                    listItemData.setColumns(getItemMenuResource());

                    // The payload keeps the id, title, image path and description; onItemSelected
                    // and onItemLongClick read it back.
                    PodcastItem2 podcastItem = new PodcastItem2(id, title, podcasts[i].getImagePath(), description);
                    listItemData.setPayload(podcastItem);

                    list.add(listItemData);
                }
            }
        }
        return list;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData clickedItem) {

        // Rows without a PodcastItem2 payload are ignored. The extra keys match the argument keys
        // the details screen reads in its onCreate, and the image URL is rebuilt from the id the
        // same way buildItems builds it.
        if (clickedItem.getPayload() instanceof PodcastItem2) {
            final PodcastItem2 podcast = (PodcastItem2) clickedItem.getPayload();

            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.iheartradio.podcasts_details_fragment");
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.podcast_id", podcast.getStationId());
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.podcast_name", podcast.getStationName());
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.podcast_image_url",
                    ImageUrlBuilder.buildImageUrl(String.valueOf(podcast.getStationId()), ImageUrlBuilder.ImageType.TYPE_PODCASTS,
                            ImageUrlBuilder.ImageSize.SIZE_SMALL));
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.podcast_description", podcast.getStationSubtext());
            getBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    protected Object refreshTabs() {
        // Returns the accumulated shows, or null before the first success broadcast.
        return categoryData;
    }

    @Override
    protected PriorityAsyncTask createTask(int offset, int count) {
        return new ShowLoadTask(offset, count);
    }

    @Override
    protected int readItemCount(Intent intent) {
        int count = 0;

        CategoryDataSet resultSet = null;
        // ShowLoadTask puts the CategoryDataSet under ResultSet; a missing extra returns 0 and
        // leaves categoryData untouched.
        resultSet = (CategoryDataSet) intent.getSerializableExtra("ResultSet");

        if (resultSet != null) {

            //Combine show lists
            if (categoryData != null) {
                // Appending builds a fresh data set whose Category holds only the concatenated
                // shows, and ArrayUtils.addAll copies the non-null side when the other is null.
                // For example, 12 stored shows plus 8 new ones leave 20 stored, and the method
                // returns 8, the size of this response only.
                CategoryDataSet cs = new CategoryDataSet();

                Category category = new Category();

                ShowRestValue[] arr = (ShowRestValue[]) ArrayUtils.addAll(categoryData.getCategoryObject().getShows(),
                        resultSet.getCategoryObject().getShows());

                category.setShows(arr);

                cs.setCategoryObject(category);
                categoryData = cs;
            } else {
                categoryData = resultSet;
            }

            ShowRestValue[] stations = null;
            stations = resultSet.getCategoryObject().getShows();

            count = stations != null ? stations.length : 0;
        }

        return count;
    }

    @Override
    protected String getMoreDataAction() {
        // ShowLoadTask sends its success broadcast on this action and its failure broadcast on the
        // one below.
        return "com.solrovia.playfi.iheartradio.podcasts_contents_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.iheartradio.podcasts_contents_failure";
    }

    @Override
    protected void saveResultSet(Bundle holder, String key) {
        holder.putSerializable(key, categoryData);
    }

    @Override
    protected void restoreResultSet(Bundle holder, String key) {
        categoryData = (CategoryDataSet) holder.getSerializable(key);
    }

    @Override
    protected String getLogTag() {
        return "IHeartRadioPodcastContentsFragment";
    }
    //endregion

    //region TaskCallback implementation
    @Override
    public void onTaskFinished() {

        if (addStationTask != null) {
            addStationTask = null;
        }
    }
    //endregion

    //region ShowLoadTask class
    private class ShowLoadTask extends DefaultPriorityAsyncTask {

        /**
         * loadShows fills this on the background thread and deliverResult reads it afterwards; it
         * stays null if the fetch throws.
         */
        private CategoryDataSet result;

        //Constructors
        public ShowLoadTask(int offset, int count) {
        }

        //region DefaultPriorityAsyncTask overrides
        @Override
        protected Object doInBackground(Object[] params) {
            return loadShows((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((IHeartRadioErrorCode) result);
        }
        //endregion

        //region Helper methods
        protected IHeartRadioErrorCode loadShows(Void... params) {

            // The code stays SUCCESS unless getCategories throws, in which case the exception's
            // code is returned instead.
            IHeartRadioErrorCode errorCode = IHeartRadioErrorCode.SUCCESS;

            try {
                //Pagination not used
                result = iHeartRadioManager.getCategories(CategorySortKey.CATEGORY_SORT_KEY_POPULARITY.ordinal(),
                        categoryId);

            } catch (IHeartRadioException e) {
                errorCode = e.getIHeartRadioErrorEnum();
            }
            return errorCode;
        }

        protected void deliverResult(IHeartRadioErrorCode errorCode) {

            // Success sends the data set with NoMoreData fixed at true, marking this single
            // response as the last; any other code goes to the failure action under the error_code
            // extra.
            if (errorCode == IHeartRadioErrorCode.SUCCESS) {
                final Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", result);

                intent.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(intent);
            } else {
                final Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("com.solrovia.playfi.iheartradio.error_code", errorCode);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
        //endregion
    }
    //endregion

    @Override
    protected boolean onItemLongClick(ListItemData listItemData, int position) {

        // Returns true only when the active zone is prepared or active with custom talk media, an
        // episode is current, and that episode's show id equals the long-pressed row's id; any
        // failed check gives false.
        return (playerManager.isPrepared(appHelper.getActiveZone()) || playerManager.isActive(appHelper.getActiveZone()))
                && playerManager.getMediaType(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK
                && iHeartRadioManager.getEpisode() != null
                ? ((PodcastItem2) listItemData.getPayload()).getStationId() == iHeartRadioManager.getEpisode().getShowId() : false;
    }
}

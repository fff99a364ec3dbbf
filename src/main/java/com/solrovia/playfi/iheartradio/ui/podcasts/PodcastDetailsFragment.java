/*
 * Lists the episodes of one podcast show and starts playback of a tapped episode. onCreate reads
 * the show id, name, image URL and description from the arguments, and onActivityCreated fetches
 * the service and player singletons and restyles the list header. createTask builds an
 * EpisodeLoadTask that fetches one batch of episodes at the given offset and count, then
 * broadcasts a success or failure intent. readItemCount appends each batch to podcastShow, which
 * refreshTabs returns and the save/restore overrides keep in a Bundle. Tapping an episode either
 * opens the now-playing screen, when that episode is already playing, or starts a TalkStationTask
 * that adds a station seeded from it.
 */
package com.solrovia.playfi.iheartradio.ui.podcasts;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.iheartradio.ui.AppNavigator;
import com.solrovia.playfi.iheartradio.ui.tasks.TalkStationTask;
import com.solrovia.playfi.iheartradio.ui.tasks.TaskCallback;
import com.solrovia.playfi.sdk.iheartradio.Episode;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioErrorCode;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager2;
import com.solrovia.playfi.sdk.iheartradio.ShowRestValue;
import com.solrovia.playfi.sdk.iheartradio.TalkStation;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Class listing the episodes of an on-demand Podcast in iHeart Radio.
 */
public class PodcastDetailsFragment extends BaseSelectableListFragment implements TaskCallback {

    /**
     * These are assigned in onActivityCreated, and the load task, the click handlers and
     * onItemLongClick read them, so those depend on that method having run.
     */
    protected IHeartRadioManager2 iHeartRadioService;
    protected PlayerManager playerManager;

    private final static String ARG_PODCAST_ID = "com.solrovia.playfi.iheartradio.extra.podcast_id";
    private final static String ARG_PODCAST_NAME = "com.solrovia.playfi.iheartradio.extra.podcast_name";
    private final static String ARG_PODCAST_IMAGE_URL = "com.solrovia.playfi.iheartradio.extra.podcast_image_url";
    private final static String ARG_PODCAST_DESCRIPTION = "com.solrovia.playfi.iheartradio.extra.podcast_description";
    /**
     * The show whose episodes are fetched; a missing argument reads as 0.
     */
    private int podcastId;
    private String podcastName;
    private String podcastImageUrl;
    private String podcastDescription;
    /**
     * Holds the episodes gathered from every success broadcast and stays null until the first one;
     * buildItems reads only its episode array.
     */
    protected ShowRestValue podcastShow;

    /**
     * This is non-null while an add-station task is outstanding; launchTalkStation starts a new
     * task only when it is null, and onTaskFinished clears it.
     */
    private TalkStationTask addStationTask;


    private ApplicationSingleton skinManager;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Retrieve data from arguments
        podcastId = getArguments().getInt(ARG_PODCAST_ID);
        podcastName = getArguments().getString(ARG_PODCAST_NAME);
        podcastImageUrl = getArguments().getString(ARG_PODCAST_IMAGE_URL);
        podcastDescription = getArguments().getString(ARG_PODCAST_DESCRIPTION);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Get references to the Managers
        iHeartRadioService = IHeartRadioManager2.getInstance();
        playerManager = PlayerManager.getInstance();
        skinManager = ApplicationSingleton.getInstance();

        //Reference to the Header View
        RelativeLayout headerViewGroup = null;
        // When getView() is null the header is left unchanged; inside the header, each background
        // image is hidden only if it is found.
        if (getView() != null) {
            headerViewGroup = (RelativeLayout) getView().findViewById(R.id.list_header_container);

            if (headerViewGroup != null) {
                //Hide unused views
                final ImageView headerAlbumArtBackground = (ImageView) headerViewGroup.findViewById(R.id.header_album_art_background);
                if (headerAlbumArtBackground != null) {
                    headerAlbumArtBackground.setVisibility(View.GONE);
                }
                final ImageView headerAlbumArtBackgroundGradient = (ImageView) headerViewGroup.findViewById(R.id.header_album_art_background_gradient);
                if (headerAlbumArtBackgroundGradient != null) {
                    headerAlbumArtBackgroundGradient.setVisibility(View.GONE);
                }

                //Set the header background color
                headerViewGroup.setBackgroundColor(getResources().getColor(R.color.iheartradio_podcast_header_background_color));
                // The description line gets black text and may wrap across up to four lines.
                TextView descriptionTextView = (TextView) headerViewGroup.findViewById(R.id.text2);
                descriptionTextView.setTextColor(Color.BLACK);
                descriptionTextView.setSingleLine(false);
                descriptionTextView.setMaxLines(4);
            }
        }
    }

    //region BaseSelectableListFragment overrides

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected Drawable getCurrentItem() {
        return ApplicationSingleton.getInstance().combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.iheartradio_ab_main_icon);
    }

    @Override
    protected CharSequence getTitle() {
        return podcastName != null ? podcastName : "";
    }

    @Override
    protected boolean shouldShowPrimaryArt() {
        return true;
    }

    @Override
    protected String getHeaderText1() {
        return "";
    }

    @Override
    protected String getOffscreenLimit() {
        // Supplies the show image URL from the arguments, or an empty string when none was passed.
        return podcastImageUrl != null ? podcastImageUrl : "";
    }

    @Override
    protected String getHeaderText2() {
        return podcastDescription != null ? podcastDescription : "";
    }

    @Override
    protected List<ListItemData> buildItems(Object results) {

        final List<ListItemData> list = new ArrayList<ListItemData>();

        // A null result gives an empty list, a show with no episode array gives no rows, and null
        // entries are skipped.
        if (results != null) {
            //Use a handier object type
            ShowRestValue show = null;
            show = (ShowRestValue) results;

            Episode[] episodes = null;
            int episodeCount = 0;
            episodes = show.getEpisodes();
            episodeCount = episodes != null ? episodes.length : 0;

            for (int i = 0; i < episodeCount; i++) {
                if (episodes[i] != null) {
                    final String title = episodes[i].getTitle();
                    final int episodeId = episodes[i].getEpisodeId();
                    final int showId = episodes[i].getShowId();
                    final String description = episodes[i].getDescription();

                    // These rows carry no image. A new SimpleDateFormat is built for each episode
                    // and uses the device's default locale, so month names follow that locale.
                    ListItemData listItemData = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON);
                    listItemData.setTitle(title);

                    //Set the label equal to the date as well as the duration (formatted as "xx min")
                    String date = (new SimpleDateFormat("MMM d, yyyy")).format(episodes[i].getStartDate());
                    // The duration is divided by 60 and rounded up to whole minutes, so 125
                    // gives 3 min.
                    int minutes = (int) Math.ceil(episodes[i].getDuration() / 60.0);
                    String duration = minutes + " min";
                    listItemData.setLabel(date + " | " + duration);

                    // The payload keeps the episode and show ids for matching against what is
                    // playing, plus the title that names a new talk station.
                    EpisodeItem episodeItem = new EpisodeItem(episodeId, showId, title,
                            episodes[i].getImage(), description);
                    listItemData.setPayload(episodeItem);

                    list.add(listItemData);
                }
            }
        }
        return list;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData clickedItem) {

        // Only EpisodeItem rows react, and only when AppNavigator.canNavigate allows it for the
        // application context.
        if (clickedItem.getPayload() instanceof EpisodeItem) {
            if (AppNavigator.canNavigate(getActivity().getApplicationContext())) {
                EpisodeItem episodeItem = (EpisodeItem) clickedItem.getPayload();

                // The tapped episode counts as already playing only when all of these hold: the
                // active zone is active or prepared with custom talk media, an episode is current,
                // the talk station's seed show equals the row's show id, and the current episode
                // id equals the row's episode id. Any mismatch starts a new station instead.
                if ((playerManager.isActive(skinManager.getActiveZone()) || playerManager.isPrepared(skinManager.getActiveZone()))
                        && playerManager.getMediaType(skinManager.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK
                        && iHeartRadioService.getEpisode() != null
                        && iHeartRadioService.getTalkStation().getSeedShow() == ((EpisodeItem) clickedItem.getPayload()).getShowId()
                        && iHeartRadioService.getEpisode().getEpisodeId() == ((EpisodeItem) clickedItem.getPayload()).getEpisodeId()) {

                    //Episode current selected is equal to current playing episode, launch now playing
                    showNowPlaying();
                } else {

                    launchTalkStation(episodeItem);
                }

            }
        }
    }


    /**
     * Broadcast intent to show Now Playing screen
     */
    private void showNowPlaying() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.iheartradio.now_playing_custom_talk_fragment");
        getBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Launch the Talk Station
     *
     * @param item The item to use to create the Talk Station
     */
    private void launchTalkStation(EpisodeItem item) {

        // The station is named after the episode title, seeded with its show and set to start at
        // this episode.
        TalkStation talkStation = new TalkStation();

        talkStation.setName(item.getTitle());
        talkStation.setSeedShow(item.getShowId());
        talkStation.setStartEpisodeId(item.getEpisodeId());

        // A tap while an earlier add task is still outstanding is dropped, so at most one task
        // runs from here at a time; the task receives this fragment as its TaskCallback.
        if (addStationTask == null) {
            addStationTask = new TalkStationTask(talkStation, getBroadcastManager(), this, TalkStationTask.TalkStationMode.ADD);
            addStationTask.execute();
        }
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) root).setText(R.string.Rhapsody_No_Stations_Found);

        return root;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_IHeartRadio;
    }

    @Override
    protected int getPagerAdapter() {
        // The same literal 20 is the batch size that EpisodeLoadTask.deliverResult compares
        // against.
        return 20;
    }

    @Override
    protected Object refreshTabs() {
        return podcastShow;
    }

    @Override
    protected PriorityAsyncTask createTask(int offset, int count) {
        return new EpisodeLoadTask(offset, count);
    }

    @Override
    protected void handleResultIntent(Intent workIntent) {
        // Any failure shows a short fixed toast; the intent's error code is not read.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent intent) {
        int count = 0;

        ShowRestValue resultSet = null;
        // A missing ResultSet extra returns 0 and keeps podcastShow unchanged.
        resultSet = (ShowRestValue) intent.getSerializableExtra("ResultSet");

        if (resultSet != null) {

            //Combine episode lists
            if (podcastShow != null) {
                // The merged object is a new ShowRestValue holding only the joined episode arrays,
                // so the other fields of the earlier show are not carried over. For example, 20
                // stored episodes plus a batch of 13 leave 33 stored, and the method returns 13.
                final ShowRestValue sr = new ShowRestValue();

                Episode[] episodes = (Episode[]) ArrayUtils.addAll(podcastShow.getEpisodes(), resultSet.getEpisodes());

                sr.setEpisode(episodes);

                podcastShow = sr;
            } else {
                podcastShow = resultSet;
            }

            Episode[] episodes = null;
            episodes = resultSet.getEpisodes();
            count = episodes != null ? episodes.length : 0;
        }

        return count;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.iheartradio.podcasts_details_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.iheartradio.podcasts_details_failure";
    }

    @Override
    protected void saveResultSet(Bundle holder, String key) {
        holder.putSerializable(key, podcastShow);
    }

    @Override
    protected void restoreResultSet(Bundle holder, String key) {
        podcastShow = (ShowRestValue) holder.getSerializable(key);
    }

    @Override
    protected String getLogTag() {
        return "IHeartRadioPodcastDetailsFragment";
    }
    //endregion

    @Override
    protected boolean shouldShowSingleTab() {
        return true;
    }

    //region TaskCallback implementation
    @Override
    public void onTaskFinished() {

        // Clearing the field lets launchTalkStation start a task on the next tap.
        if (addStationTask != null) {
            addStationTask = null;
        }
    }
    //endregion

    @Override
    protected boolean onItemLongClick(ListItemData listItemData, int position) {

        // Returns true only when the long-pressed episode is the one playing in the active zone:
        // the player is prepared or active with custom talk media, an episode is current, and both
        // its show id and episode id equal the row's.
        return (playerManager.isPrepared(skinManager.getActiveZone()) || playerManager.isActive(skinManager.getActiveZone()))
                && playerManager.getMediaType(skinManager.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK
                && iHeartRadioService.getEpisode() != null
                && (((EpisodeItem) listItemData.getPayload()).getShowId() == iHeartRadioService.getEpisode().getShowId())
                && (((EpisodeItem) listItemData.getPayload()).getEpisodeId() == iHeartRadioService.getEpisode().getEpisodeId());
    }

    /**
     * Class to store representation of an episode.
     */
    private class EpisodeItem {
        /**
         * Values copied from the episode in buildItems; only the ids and the title have getters.
         */
        private final int episodeId, showId;
        private final String title, imageUrl, description;

        public EpisodeItem(int episodeId, int showId, String title, String imageUrl, String description) {
            this.episodeId = episodeId;
            this.showId = showId;
            this.title = title;
            this.imageUrl = imageUrl;
            this.description = description;
        }

        public int getEpisodeId() {
            return episodeId;
        }

        public String getTitle() {
            return title;
        }

        public int getShowId() {
            return showId;
        }
    }

    //region EpisodeLoadTask class
    private class EpisodeLoadTask extends DefaultPriorityAsyncTask {

        /**
         * Taken from createTask and passed to fetchShowRest in count, offset order.
         */
        private int offset, count;
        /**
         * This is set on the background thread and read in deliverResult; it stays null if the
         * fetch throws.
         */
        private ShowRestValue result;

        //Constructors
        public EpisodeLoadTask(int offset, int count) {

            this.offset = offset;
            this.count = count;
        }

        //region DefaultPriorityAsyncTask overrides
        @Override
        protected Object doInBackground(Object[] params) {
            return loadEpisodes((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((IHeartRadioErrorCode) result);
        }
        //endregion

        //region Helper methods
        protected IHeartRadioErrorCode loadEpisodes(Void... params) {

            // The code stays SUCCESS unless fetchShowRest throws, in which case the exception's
            // code is returned.
            IHeartRadioErrorCode errorCode = IHeartRadioErrorCode.SUCCESS;

            try {
                result = iHeartRadioService.fetchShowRest(podcastId, count, offset);

            } catch (IHeartRadioException e) {
                errorCode = e.getIHeartRadioErrorEnum();
            }

            return errorCode;
        }

        protected void deliverResult(IHeartRadioErrorCode errorCode) {

            // NoMoreData becomes true only for a non-null result whose episode count is not
            // exactly 20. A batch of 20 leaves it false, a batch of 7 or 0 sets it true, and a
            // null result leaves it false.
            boolean noMoreData = false;
            if (errorCode == IHeartRadioErrorCode.SUCCESS) {
                final Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", result);
                int count = 0;
                if (result != null) {

                    Episode[] episodes = null;
                    episodes = result.getEpisodes();
                    count = episodes != null ? episodes.length : 0;

                    if (20 != count) {
                        noMoreData = true;
                    }
                }
                intent.putExtra("NoMoreData", noMoreData);
                getBroadcastManager().sendBroadcast(intent);

            } else {

                // Failures go to the failure action with the error code under the error_code
                // extra.
                final Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("com.solrovia.playfi.iheartradio.error_code", errorCode);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
        //endregion
    }
    //endregion
}

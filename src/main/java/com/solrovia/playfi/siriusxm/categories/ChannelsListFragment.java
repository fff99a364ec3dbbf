/*
 * Shows the channels of one genre or, when the is_all_channel_request argument is true, the
 * channels of every guide category grouped under a header for each channel group. The mode read in
 * onCreate steers fetchChannels, refreshChannels and buildItems alike. fetchChannels fills the
 * shared channelList field directly through siriusXmManager. refreshChannels starts a
 * ChannelsLoadTask, which loads content in the background and sends it back as a local
 * "refresh_metadata_update_action" broadcast. The receiver registered in onCreate takes that
 * broadcast, stores the result in channelList and rebuilds the rows through buildItems.
 */
package com.solrovia.playfi.siriusxm.categories;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.siriusxm.ApiConstants;
import com.solrovia.playfi.sdk.siriusxm.Channel;
import com.solrovia.playfi.sdk.siriusxm.Channel2;
import com.solrovia.playfi.sdk.siriusxm.ChannelCategory;
import com.solrovia.playfi.sdk.siriusxm.ChannelCategoryResultSet;
import com.solrovia.playfi.sdk.siriusxm.ChannelMetadata;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmException;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmSeekInfo;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmService;
import com.solrovia.playfi.siriusxm.base.ChannelListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that is responsible for displaying the channels of a genre, or all channels grouped by genre
 *
 * @see ChannelListFragment
 */

public class ChannelsListFragment extends ChannelListFragment {
    /**
     * Receives the result broadcast by ChannelsLoadTask, replaces channelList with it and rebuilds
     * the list items.
     */
    private BroadcastReceiver metadataReceiver;
    /**
     * Genre whose content is loaded in single-genre mode; when non-null, its name is also the
     * screen title.
     */
    private Channel2 genre;
    /**
     * True when content is gathered across all guide categories and grouped by genre header,
     * rather than loaded for genre alone.
     */
    private boolean allChannels;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // May be null; getTitle then falls back to the generic Channels title.
            genre = (Channel2) getArguments().getSerializable("com.solrovia.playfi.siriusxm.genre");
            // getBoolean returns false when the key is absent, so a missing flag means
            // single-genre mode.
            allChannels = getArguments().getBoolean("is_all_channel_request");
            metadataReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    switch (intent.getAction()) {
                        case "refresh_metadata_update_action":
                            // Both checks guard the cast below; a broadcast with no extras or no
                            // result set leaves the current list as it is.
                            if (intent.getExtras() != null
                                    && intent.getSerializableExtra("channel_metadata_result_set") != null) {
                                channelList = (ChannelMetadata) intent
                                        .getSerializableExtra("channel_metadata_result_set");
                                setItems(buildItems(channelList));
                            }
                            break;
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("refresh_metadata_update_action");
            // Registered on the local broadcast manager, so only broadcasts sent within the app
            // through it arrive, including the one ChannelsLoadTask sends.
            getBroadcastManager().registerReceiver(metadataReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getBroadcastManager().unregisterReceiver(metadataReceiver);
    }

    @Override
    protected String getLogTag() {
        return "SiriusXmChannelsListFragment";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.siriusxm.channels_list_success";
    }

    @Override
    protected String shouldShowActionBar() {
        // Returns the failure action that pairs with the success action returned by
        // getMoreDataAction.
        return "com.solrovia.playfi.siriusxm.channels_list_failure";
    }

    @Override
    protected ChannelMetadata fetchChannels() throws SiriusXmException {
        if (allChannels) {
            ChannelCategoryResultSet currentGuide = siriusXmManager.getCurrentGuide();
            // With no categories array, guideSize is 0, the loop does not run and channelList is
            // returned unchanged, which can be null.
            int guideSize = currentGuide.getCategories() != null ? currentGuide.getCategories().length : 0;
            // Starts at index 1, so the category at index 0 never adds content; for example, a
            // guide of 3 categories is read at indexes 1 and 2. Null categories are skipped.
            for (int i = 1; i < guideSize; i++) {
                if (currentGuide.getCategories()[i] != null) {
                    ChannelCategory category = currentGuide.getCategories()[i];
                    for (int j = 0; j < category.getChannelGroups().size(); j++) {
                        Channel2 tempGenre = category.getChannelGroups().get(j);
                        // Makes one getContent call per channel group, one after another on the
                        // calling thread, so the time taken grows with the number of groups.
                        ChannelMetadata temp = siriusXmManager.getContent(tempGenre);
                        // The first genre seeds channelList, and each later one is merged through
                        // ArrayUtils.addAll into a new ChannelMetadata. If channelList is already set when
                        // this runs, results are added to it rather than replacing it.
                        if (channelList != null) {
                            ChannelMetadata temp2 = new ChannelMetadata();
                            // Example: a channelList of 5 channels merged with a temp of 3 gives a
                            // new ChannelMetadata of 8, with the earlier channels first; only the
                            // channels array is set on temp2.
                            temp2.setChannels((Channel[]) ArrayUtils.addAll(channelList.getChannels(), temp
                                    .getChannels()));
                            channelList = temp2;
                        } else {
                            channelList = temp;
                        }
                    }
                }
            }
        } else {
            // Single-genre mode replaces channelList with the content of genre rather than merging
            // into it.
            channelList = siriusXmManager.getContent(genre);
        }
        return channelList;
    }

    @Override
    protected void refreshChannels() {
        // The task copies allChannels and genre as they are now; its result reaches the list only
        // through the broadcast handled by metadataReceiver.
        new ChannelsLoadTask(siriusXmManager, getBroadcastManager(), allChannels, genre).execute(new Void[0]);
    }

    @Override
    protected CharSequence getTitle() {
        return genre != null ? genre.getName() : getThemedContext().getResources().getString(R.string.Channels);
    }

    @Override
    protected List<ListItemData> buildItems(Object result) {
        // Single-genre mode builds rows with the base class unchanged; grouping applies only in
        // all-channels mode.
        if (!allChannels) {
            return super.buildItems(result);
        } else {
            ArrayList<ListItemData> items = new ArrayList<>();
            // A null result gives an empty list, with no headers.
            if (result != null) {
                ChannelMetadata channels = (ChannelMetadata) result;
                Channel[] channelArray = channels.getChannels();
                int channelCount = channelArray != null ? channelArray.length : 0;
                // A SiriusXmException is printed and swallowed, and any items added before it are
                // still returned.
                try {
                    ChannelCategoryResultSet currentGuide = siriusXmManager.getCurrentGuide();
                    int guideSize = currentGuide.getCategories() != null ? currentGuide.getCategories().length : 0;
                    // Walks the categories from index 1 in the same way fetchChannels does, so the
                    // headers follow the groups whose content was fetched.
                    for (int i = 1; i < guideSize; i++) {
                        if (currentGuide.getCategories()[i] != null) {
                            ChannelCategory category = currentGuide.getCategories()[i];
                            for (int j = 0; j < category.getChannelGroups().size(); j++) {
                                Channel2 tempGenre = category.getChannelGroups().get(j);
                                // A disabled header row is added for every channel group, even
                                // when no channel matches it.
                                ListItemData listItem = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                                listItem.setTitle(tempGenre.getName());
                                listItem.setEnabled(false);
                                items.add(listItem);

                                // Every channel is scanned once per group, so the work is groups
                                // times channels; for example, 10 groups and 200 channels give
                                // 2000 checks.
                                for (int k = 0; k < channelCount; k++) {
                                    if (channelArray[k] != null) {
                                        Channel channel = channelArray[k];
                                        // Channels match on the exact, case-sensitive name of
                                        // their category. A channel whose category name fits no
                                        // group gets no row, and one that fits several group names
                                        // gets a row under each.
                                        if (channel.getCategory() != null && channel.getCategory().getName() != null &&
                                                channel.getCategory().getName().contentEquals(tempGenre.getName())) {
                                            SiriusXmSeekInfo seekInfo = channel.getSeekInfo();
                                            // By default the row shows the seek info title and
                                            // subtitle, with the channel description as the
                                            // caption.
                                            String channelName = seekInfo.getTitle().getValue();
                                            String artistName = seekInfo.getSubtitle().getValue();
                                            String channelOwner = channel.getDescription();

                                            // If this channel is the one live now, use the manager's
                                            // name/description for it
                                            if (siriusXmManager.getMetadata() != null && siriusXmManager
                                                    .getMetadata() instanceof Channel) {
                                                Channel channel2 = (Channel) siriusXmManager.getMetadata();
                                                // All conditions must hold: the same id ignoring
                                                // case, the active zone playing or paused, that
                                                // zone's music service being SIRIUSXM_RADIO, and
                                                // live playback mode.
                                                if (channel.getId().equalsIgnoreCase(channel2.getId()) &&
                                                        (playbackManager.isPlaying(playerManager.getActiveZone()) ||
                                                                playbackManager.isPaused(playerManager.getActiveZone()))
                                                        && playbackManager.getMusicService(playerManager
                                                        .getActiveZone()) == PlayerTypes.MusicService
                                                        .SIRIUSXM_RADIO && siriusXmManager.getPlaybackMode() == ApiConstants.StreamType.LIVE) {
                                                    // Both manager values must be non-null and fail StringUtils.isBlank;
                                                    // otherwise the seek info title and subtitle are
                                                    // kept.
                                                    if (siriusXmManager.getLastTitle() != null
                                                            && !StringUtils.isBlank(siriusXmManager.getLastTitle())
                                                            && siriusXmManager.getLastArtist() != null
                                                            && !StringUtils.isBlank(siriusXmManager.getLastArtist())) {
                                                        channelName = siriusXmManager.getLastTitle();
                                                        artistName = siriusXmManager.getLastArtist();
                                                    }
                                                }
                                            }

                                            listItem = new ListItemData(ListItemType
                                                    .LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                                            listItem.setTitle(channelName);
                                            listItem.setLabel(artistName);
                                            listItem.setCaption(channelOwner);
                                            listItem.setColumns(getContextMenuResId());
                                            // The Channel is kept as the payload so that click and
                                            // menu handlers can reach it.
                                            listItem.setPayload(channel);
                                            items.add(listItem);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (SiriusXmException e) {
                    e.printStackTrace();
                }
            }
            return items;
        }
    }

    /**
     * A static nested class, so it keeps no reference to the fragment; it holds only the service,
     * the broadcast manager and the mode copied at creation.
     */
    private static class ChannelsLoadTask extends PriorityAsyncTask {
        private final SiriusXmService sxmService;
        private final LocalBroadcastManager broadcastManager;
        private final Channel2 genre;
        private final boolean allChannels;

        ChannelsLoadTask(SiriusXmService sxmService, LocalBroadcastManager broadcastManager, boolean allChannels,
                         Channel2 genre) {
            this.sxmService = sxmService;
            this.broadcastManager = broadcastManager;
            this.genre = genre;
            this.allChannels = allChannels;
        }

        @Override
        protected int getPriority() {
            // Returns 3 as the priority this task reports to PriorityAsyncTask.
            return 3;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchChannels((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            publishResult((ChannelMetadata) result);
        }

        protected ChannelMetadata fetchChannels(Void... params) {
            // Here all-channels mode calls getAllContent once, while the fragment's own
            // fetchChannels calls getContent for each group.
            return allChannels ? sxmService.getAllContent() : sxmService.getFilteredContent(genre);
        }

        /**
         * Sends the result under "channel_metadata_result_set" with the refresh action that
         * metadataReceiver handles. A null result is still broadcast, but the receiver's null
         * check then leaves the list as it is.
         */
        protected void publishResult(ChannelMetadata channels) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("channel_metadata_result_set", channels);
            Intent intent = new Intent();
            intent.setAction("refresh_metadata_update_action");
            intent.putExtras(bundle);
            broadcastManager.sendBroadcast(intent);
        }
    }
}

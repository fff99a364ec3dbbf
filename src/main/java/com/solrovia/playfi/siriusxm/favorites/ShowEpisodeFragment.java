/*
 * Shows one show episode with its details and lets the user start playing it. The show and episode
 * come from one of three places: a ShowEpisodeInfo in the arguments, the SHOW and EPISODE entries
 * of saved state, or a ShowDetailsLoadTask. That task fetches featured now-playing browse results
 * and sends them as a local broadcast, which the receiver registered in onCreate hands to
 * showEpisode. showEpisode builds a Channel from the episode, fills the views and wires the listen
 * button. Between onResume and onStop, player events refresh the playback indicator through
 * updateConsumptionIcon.
 */
package com.solrovia.playfi.siriusxm.favorites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.siriusxm.SiriusXMSessionState;
import com.solrovia.playfi.siriusxm.dialog.SiriusXmDialogFragment;
import com.solrovia.playfi.siriusxm.base.ShowEpisodeInfo;
import com.solrovia.playfi.siriusxm.tasks.PlayChannelTask;
import com.solrovia.playfi.siriusxm.tasks.PlaybackCallback;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.EventListener;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.siriusxm.ApiConstants;
import com.solrovia.playfi.sdk.siriusxm.Channel;
import com.solrovia.playfi.sdk.siriusxm.EpisodeResultSet;
import com.solrovia.playfi.sdk.siriusxm.Show;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmErrorCode;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmErrorHandler;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmEpisode;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmException;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmSeekInfo;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmService;
import com.solrovia.playfi.widget.ImageLoader;
import com.solrovia.playfi.widget.PlaybackIndicatorHolder;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.List;
import org.apache.commons.lang3.StringUtils;

/**
 * Fragment that shows the details of a show episode and lets the user play it.
 */
public class ShowEpisodeFragment extends Fragment implements EventListener, PlaybackCallback {
    //========================================================================================================================
    // VARIABLES
    //------------------------------------------------------------------------------------------------------------------------

    // SiriusXMService
    private SiriusXmService sxmService;

    // Player manager
    private PlayerManager playerManager;

    // Application singleton
    private ApplicationSingleton app;
    
    // Load task for the show
    private ShowDetailsLoadTask loadTask;
    
    /**
     * Looked up again in showEpisode and showLoading, because hideLoading sets this field to null
     * after hiding the bar.
     */
    private ProgressBar loadingProgressBar;

    // Channel task for playing from now playing
    private PlayChannelTask channelTask;

    // Now playing broadcast receiver
    private BroadcastReceiver nowPlayingReceiver;

    // Local broadcast manager.
    private LocalBroadcastManager broadcastManager;
    
    private Button listenNowButton;
    
    private ImageView episodeChannelLogo;
    
    private TextView showSongTitleText;
    
    private TextView showInfoText;
    
    private TextView timeText;
    
    private TextView expiryDaysText;
    
    private TextView emptyText;

    private TextView descriptionText;
    
    private ImageView consumptionIcon;

    private PlaybackIndicatorHolder consumptionIconHelper;
    
    /**
     * Built in showEpisode and read both by the listen button's click handler and by
     * updateConsumptionIcon.
     */
    private Channel channel;
    
    /**
     * Set together with currentShow in showEpisode; both are saved in onSaveInstanceState.
     */
    private SiriusXmEpisode currentEpisode;

    private Show currentShow;

    //========================================================================================================================
    // LIFECYCLE METHODS
    //------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onAttach(Context context) {
        // The services are fetched here because onAttach runs before onCreate, which needs
        // broadcastManager to register the receiver.
        super.onAttach(context);
        // Set up the services
        sxmService = SiriusXmService.getInstance();
        playerManager = PlayerManager.getInstance();
        app = ApplicationSingleton.getInstance();
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Now Playing Broadcast Receiver
        IntentFilter intentFilter = new IntentFilter();
        // Only the success action is matched; ShowDetailsLoadTask.handleResult sends it after a
        // load that returned data.
        intentFilter.addAction("com.solrovia.playfi.siriusxm.now_playing_details_success");

        nowPlayingReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                Show show = null;

                // A broadcast without the result-set extra is ignored and leaves the views
                // unchanged.
                if (intent.getSerializableExtra("com.solrovia.playfi.siriusxm.type_and_records") != null) {
                    EpisodeResultSet resultSet = (EpisodeResultSet) intent.getSerializableExtra("com.solrovia.playfi.siriusxm.type_and_records");
                    
                    List<SiriusXmEpisode> episodes = resultSet.getEpisodes();
                    // Only the first episode and first show are used. An empty or null list gives
                    // null, and showEpisode then shows the "no content" text.
                    SiriusXmEpisode nowPlayingEpisode = (episodes != null && episodes.size() >0) ? episodes.get(0) : null;
                    
                    List<Show> shows = resultSet.getShows();
                    show = (shows != null && shows.size() > 0) ? shows.get(0) : show;

                    showEpisode(show, nowPlayingEpisode);
                }
            }
        };

        // Register receiver
        broadcastManager.registerReceiver(nowPlayingReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Inflates through a wrapper carrying the SiriusXM theme, so the layout resolves that
    	// theme whatever theme the host activity has.
    	Context context = new ContextThemeWrapper(inflater.getContext(), R.style.Theme_SiriusXM);
    	LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View view = mInflater.inflate(R.layout.siriusxm_nowplaying_episode_layout, container, false);
    	
    	listenNowButton = (Button) view.findViewById(R.id.listen_now_button);
    	episodeChannelLogo = (ImageView) view.findViewById(R.id.episodeChannelLogoImage);
    	showSongTitleText = (TextView) view.findViewById(R.id.show_song_title);
    	showInfoText = (TextView) view.findViewById(R.id.show_info);
    	timeText = (TextView) view.findViewById(R.id.time_txt);
    	expiryDaysText = (TextView) view.findViewById(R.id.expiry_days_txt);
    	
    	emptyText = (TextView) view.findViewById(android.R.id.empty);
    	descriptionText = (TextView)view.findViewById(R.id.description_txt);
    	consumptionIcon = (ImageView) view.findViewById(R.id.sirius_consumption_icon);
        consumptionIconHelper = new PlaybackIndicatorHolder(view);
    	loadingProgressBar = (ProgressBar) view.findViewById(R.id.loading_progress_bar);
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);

        // A null Bundle means a fresh start rather than a restore.
        if (savedInstanceState == null){
            // With a ShowEpisodeInfo in the arguments, the episode is shown directly and nothing
            // is fetched. If the key is present but its value is null, neither a display nor a
            // load happens.
            if(getArguments() != null && getArguments().containsKey("com.solrovia.playfi.siriusxm.show_episode_info")){
                ShowEpisodeInfo showEpisodeInfo = (ShowEpisodeInfo) getArguments().getSerializable("com.solrovia.playfi.siriusxm.show_episode_info");
                if(showEpisodeInfo != null) {
                    hideLoading();
                    showEpisode(showEpisodeInfo.getShow(), showEpisodeInfo.getEpisode());
                }
            } else {
                // Without that argument, the featured now-playing episode is loaded in the
                // background and arrives through nowPlayingReceiver.
                loadTask = new ShowDetailsLoadTask();
                loadTask.execute();
            }
        } else {
            // Restores only when both entries were saved; onSaveInstanceState writes them as a
            // pair.
            if(savedInstanceState.getSerializable("SHOW") != null && savedInstanceState.getSerializable("EPISODE") != null) {
                SiriusXmEpisode savedEpisode = (SiriusXmEpisode) savedInstanceState.getSerializable("EPISODE");
                Show savedShow = (Show) savedInstanceState.getSerializable("SHOW");
                showEpisode(savedShow,savedEpisode);
            } else if (loadTask != null && loadTask.getStatus() != PriorityAsyncTask.Status.FINISHED) {
                showLoading();
            } else {
                // Falls back to the empty text when there is nothing to restore and no load is
                // running.
                if(getView() != null) {
                    hideLoading();
                    emptyText.setText(R.string.No_Content_Found);
                }
            }
        }
    	
    }

    /**
     * Fills every view for a show and episode, or shows the empty text when either is null. Calls
     * that arrive while there is no view, such as a late broadcast, are dropped.
     */
    private void showEpisode(Show show, SiriusXmEpisode nowPlayingEpisode) {
        if (getView() != null) {
            if (nowPlayingEpisode != null && show != null) {
                currentEpisode = nowPlayingEpisode;
                currentShow = show;

                // Looked up again because hideLoading may already have set the field to null.
                loadingProgressBar = (ProgressBar) getView().findViewById(R.id.loading_progress_bar);
                loadingProgressBar.setVisibility(View.INVISIBLE);

                listenNowButton.setVisibility(View.VISIBLE);
                episodeChannelLogo.setVisibility(View.VISIBLE);
                showSongTitleText.setVisibility(View.VISIBLE);
                showInfoText.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.VISIBLE);
                expiryDaysText.setVisibility(View.VISIBLE);
                descriptionText.setVisibility(View.VISIBLE);
                consumptionIcon.setVisibility(View.VISIBLE);
                consumptionIconHelper.setVisibility(View.VISIBLE);

                // The Channel is made from the episode and show fields, not looked up. It supplies
                // the channel GUID compared in the click handler and in updateConsumptionIcon, and
                // it is what PlayChannelTask plays.
                channel = new Channel();
                channel.setChannelKey(nowPlayingEpisode.getChannelId());
                channel.setMature(nowPlayingEpisode.getSpecial());
                channel.setEpisodeGuid(nowPlayingEpisode.getId());
                channel.setContentId(show.getGuid());
                
                SiriusXmSeekInfo seekInfo = new SiriusXmSeekInfo();
                seekInfo.setArtworkUrl(sxmService.getArtworkUrl(nowPlayingEpisode.getChannelId()));
                channel.setSeekInfo(seekInfo);
                
                showSongTitleText.setText(show.getTitle());
                showInfoText.setText(show.getDescription());
                
                // Load the logo only when a URL is set
                if (channel.getLogoUrl() != null && !StringUtils.isEmpty(channel.getLogoUrl())) {
                	ImageLoader imageLoader = ImageLoader.getInstance();
        			// The URL is stored as the view's tag together with a placeholder drawable
        			// passed to the loader.
        			episodeChannelLogo.setTag(channel.getLogoUrl());
                    imageLoader.displayImage(channel.getLogoUrl(), episodeChannelLogo, R.drawable.siriusxm_logo_small);
                    episodeChannelLogo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.siriusxm_channel_logo_background_color));
        		}
                
                listenNowButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        // Counts as already playing only when the service metadata is a Channel,
                        // the active zone is prepared or active, the zone's media type is SiriusXM
                        // and the playback mode is not LIVE, and the channel GUIDs match.
                        boolean isAlreadyPlaying = false;
                        if (sxmService.getMetadata() instanceof Channel
                                && (playerManager.isPrepared(app.getActiveZone()) || playerManager.isActive(app.getActiveZone()))
                                && playerManager.getMediaType(app.getActiveZone()) == PlayerTypes.MusicService.SIRIUSXM_RADIO
                                && sxmService.getPlaybackMode() != ApiConstants.StreamType.LIVE) {
                            if (((Channel) sxmService.getMetadata()).getChannelGuid().equals(channel.getChannelGuid())) {
                                isAlreadyPlaying = true;
                            } else {
                                // For a different channel, when the session is inactive, the zone
                                // is prepared and an ad is playing, the pause-point-lost dialog is
                                // requested and playback is not started.
                                if(SiriusXMSessionState.getInstance() != null && !SiriusXMSessionState.getInstance().isActive()) {
                                    if (playerManager.isPrepared(app.getActiveZone())) {
                                        if (sxmService.isAdPlaying()) {
                                            showPausePointLostDialog(channel);
                                            return;
                                        }
                                    }
                                }
                            }
                        }

                        if (isAlreadyPlaying){
                            // A matching channel opens the now-playing screen instead of
                            // restarting playback.
                            openNowPlayingChannel();
                        } else {
                            // This guard blocks a second PlayChannelTask while one is outstanding.
                            // Taps are ignored until onPlaybackFinished resets the field.
                            if (channelTask == null) {
                                channelTask = new PlayChannelTask(channel, broadcastManager, ShowEpisodeFragment.this);
                                channelTask.execute();
                            }
                        }
                    }
                });

                // The played status of the episode id picks the icon: partially played shows
                // half-listened, fully played shows finished, and any other status shows
                // half-unlistened.
                if(sxmService.getChannelByName(nowPlayingEpisode.getId())==ApiConstants.PlayedStatus.PARTIALLY_PLAYED) {
                    consumptionIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.sirius_consumption_meter_half_listened));
                } else if(sxmService.getChannelByName(nowPlayingEpisode.getId())==ApiConstants.PlayedStatus.FULLY_PLAYED) {
                    consumptionIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.sirius_consumption_meter_finished));
                } else {
                    consumptionIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sirius_consumption_meter_half_unlistened));
                }

                // Time and expiry are set only for a non-empty subtitle. Otherwise those views
                // keep the text they already had.
                if(nowPlayingEpisode.getSubtitle()!=null && nowPlayingEpisode.getSubtitle().length()!=0){
                    String timeTextString = "";
                    timeTextString = timeTextString + nowPlayingEpisode.getSubtitle();
                    timeText.setText(timeTextString);
                    String expiryText = "";
                    // Remaining days become an int. For example, 45 days gives "30+", 12 days
                    // gives 12, and 0 days falls through to hours.
                    int expiryDuration = (int) nowPlayingEpisode.getRemainingDays();
                    if(expiryDuration>30) {
                        expiryText = getResources().getQuantityString(R.plurals.SiriusXm_Episode_Expiry_Duration, expiryDuration, "30+");
                    } else if(expiryDuration>0){
                        expiryText = getResources().getQuantityString(R.plurals.SiriusXm_Episode_Expiry_Duration, expiryDuration, expiryDuration);
                    } else if(expiryDuration<1) {
                        // Under one day, hours are used when positive, for example 5. With 0
                        // hours, any non-zero minute count such as 40 uses the minutes string.
                        // With no time left at all, the expiry text stays empty.
                        int pluralInt = (int) nowPlayingEpisode.getRemainingHours();
                        if(pluralInt > 0){
                            expiryText = getResources().getQuantityString(R.plurals.SiriusXm_Episode_Expiry_Duration_Hrs, pluralInt, pluralInt);
                        } else if(nowPlayingEpisode.getRemainingMinutes() !=0) {
                            pluralInt = (int) nowPlayingEpisode.getRemainingMinutes();
                            expiryText = String.format(getResources().getString(R.string.SiriusXm_Episode_Expiry_Duration_Mins), String.valueOf(pluralInt));
                        }
                    }
                    expiryDaysText.setText(expiryText);
                    boolean isRedText = false;
                    // Three or fewer days turn the text red, including 0 and negative values: 3 is
                    // red, 4 is not.
                    if(expiryDuration<=3) {
                        isRedText = true;
                    }
                    int textColor = getResources().getColor(isRedText?R.color.siriusxm_red:R.color.generic_noskin_textview_list_item_title_color);
                    expiryDaysText.setTextColor(textColor);
                }

                descriptionText.setText(nowPlayingEpisode.getDescription());

                // Runs after channel is set, because updateConsumptionIcon compares its GUID.
                updateConsumptionIcon();
            } else {
                hideLoading();
                emptyText.setText(R.string.No_Content_Found);
            }
        }
    }
    
    /**
     * Shows the spinner and hides the content views. The indicator animation is also stopped, so
     * it does not run behind the spinner.
     */
    private void showLoading(){
        if(getView()!=null) {
            loadingProgressBar = (ProgressBar) getView().findViewById(R.id.loading_progress_bar);
            loadingProgressBar.setVisibility(View.VISIBLE);

            listenNowButton.setVisibility(View.INVISIBLE);
            episodeChannelLogo.setVisibility(View.INVISIBLE);
            showSongTitleText.setVisibility(View.INVISIBLE);
            showInfoText.setVisibility(View.INVISIBLE);
            timeText.setVisibility(View.INVISIBLE);
            descriptionText.setVisibility(View.INVISIBLE);
            consumptionIcon.setVisibility(View.INVISIBLE);
            consumptionIconHelper.setVisibility(View.INVISIBLE);
            consumptionIconHelper.stop();
        }
    }

	/**
	 * Setting the field to null makes repeated calls do nothing, and it drops the reference to the
	 * bar when the view is destroyed.
	 */
	private void hideLoading() {
		if (loadingProgressBar != null) {
			loadingProgressBar.setVisibility(View.INVISIBLE);
			loadingProgressBar = null;
		}
	}

    /**
     * The indicator is visible only when the service metadata's channel GUID matches this channel,
     * ignoring case, and the zone is playing SiriusXM. It animates while the zone is active, stays
     * visible but stopped while only prepared, and is hidden otherwise.
     */
    private void updateConsumptionIcon() {
        try {
            if (sxmService.getMetadata() != null) {
                // Metadata that is not a Channel throws ClassCastException here. A call made
                // before showEpisode has set channel fails on the comparison below. Both cases end
                // in the catch block, which hides the indicator.
                Channel channelFromMetadata = ((Channel) sxmService.getMetadata());
                if(channel.getChannelGuid().equalsIgnoreCase(channelFromMetadata.getChannelGuid())) {
                    // There may be media playing on the service from a different source.  We need to check
                    // to make sure that the service is playing sirius.
                    if (playerManager.getMediaType(app.getActiveZone()) == PlayerTypes.MusicService.SIRIUSXM_RADIO) {
                        consumptionIconHelper.setVisibility(View.VISIBLE);
                        if (playerManager.isActive(app.getActiveZone())) {
                            consumptionIconHelper.start();
                        } else if (playerManager.isPrepared(app.getActiveZone())) {
                            consumptionIconHelper.stop();
                        } else {
                            consumptionIconHelper.setVisibility(View.GONE);
                            consumptionIconHelper.stop();
                        }
                    } else { // If we get here, it must be the case that the mediaType isn't sirius, so we know that the watermark should be gone
                        consumptionIconHelper.setVisibility(View.GONE);
                        consumptionIconHelper.stop();
                    }
                } else { // If the channel metadata exists but doesn't match, it must be the case that we have a metadata from a different show, so gone watermark
                    consumptionIconHelper.setVisibility(View.GONE);
                    consumptionIconHelper.stop();
                }
            } else { // If the channel metadata doesn't exist
                consumptionIconHelper.setVisibility(View.GONE);
                consumptionIconHelper.stop();
            }
        } catch (Exception e) { // Hide the indicator if the playback state can't be read
            consumptionIconHelper.setVisibility(View.GONE);
            consumptionIconHelper.stop();
        }
    }

    //========================================================================================================================
    // PlaybackCallback METHODS
    //------------------------------------------------------------------------------------------------------------------------


    @Override
    public void onPlaybackFinished() {
        // Clearing the task lets the next tap on the listen button start playback again.
        if (channelTask != null) {
            channelTask = null;
        }
    }

    //========================================================================================================================
    // PRIVATE CLASSES
    //------------------------------------------------------------------------------------------------------------------------

    /**
     * Async task to load the featured now playing show and episode on the background thread.
     */
    private class ShowDetailsLoadTask extends PriorityAsyncTask<Void, Void, SiriusXmErrorCode> {
        /**
         * Written by doInBackground on the worker thread, then read by handleResult in
         * onPostExecute on the main thread.
         */
        private EpisodeResultSet resultSet;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            // Show loading
            showLoading();
        }

        @Override
        protected SiriusXmErrorCode doInBackground(Void... params) {
            return fetchShows(params);
        }

        @Override
        protected void onPostExecute(SiriusXmErrorCode siriusXmErrorCode) {

            handleResult(siriusXmErrorCode);
        }

        @Override
        protected int getPriority() {
            return 3;
        }

        /**
         * Fetch the shows to be displayed
         */
        protected SiriusXmErrorCode fetchShows(Void... params) {
            // Try to get the data
            try {
                // Only SiriusXmException is turned into an error code; any other exception
                // propagates out of doInBackground.
                resultSet = sxmService.getBrowseResults(ApiConstants.ShowQueryType.FEATURED_SHOW_NOW_PLAYING, 0, 20);
            }
            // If there's an error return the siriusxm error code
            catch (SiriusXmException exception) {
                return exception.getErrorCode();
            }

            return SiriusXmErrorCode.SUCCESS;
        }

        /**
         * Hides the progress bar, then broadcasts the loaded results or reports the error.
         * @param resultCode Response from server code.
         */
        protected void handleResult(SiriusXmErrorCode resultCode){

            // The spinner is hidden whatever the result code, before success or failure is
            // handled.
            hideLoading();

            // Success goes out as a broadcast rather than a direct showEpisode call, and
            // nowPlayingReceiver picks it up. When the result set or either of its lists is null,
            // nothing is sent.
            if(resultCode == SiriusXmErrorCode.SUCCESS) {

                if(resultSet!=null && resultSet.getEpisodes()!=null && resultSet.getShows()!=null){
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.siriusxm.now_playing_details_success");
                    intent.putExtra("com.solrovia.playfi.siriusxm.type_and_records", resultSet);

                    broadcastManager.sendBroadcast(intent);
                }
            }
            else if (resultCode == SiriusXmErrorCode.CONNECTION_FAILED || resultCode == SiriusXmErrorCode.CONNECTION_TIMEOUT || resultCode == SiriusXmErrorCode.SOCKET_TIMEOUT
                    || resultCode == SiriusXmErrorCode.SSL_PEER_UNVERIFIED || resultCode == SiriusXmErrorCode.SSL_PROTOCOL_EXCEPTOION || resultCode == SiriusXmErrorCode.UNKNOWN_HOST || resultCode == SiriusXmErrorCode.LOGGED_SOMEWHERE_ELSE || resultCode == SiriusXmErrorCode.INVALID_SESSION || resultCode == SiriusXmErrorCode.INTERNAL_ERROR) {
                SiriusXmErrorHandler.getInstance().handleError(resultCode, SiriusXmService.getInstance().getCurrentDevice());
            }
        }
    }

    //========================================================================================================================
    // STATE EVENTS
    //------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the show and episode only as a pair, matching the restore check in
        // onActivityCreated.
        if(currentEpisode!=null) {
            if(currentShow!=null){
                outState.putSerializable("SHOW",currentShow);
                outState.putSerializable("EPISODE", currentEpisode);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Added in onResume but removed in onStop, not onPause, so player events still update the
        // indicator while the fragment is paused but visible.
        PlayerManager.getInstance().addListener(this, app.getActiveZone());
    }

    @Override
    public void onStop() {
        super.onStop();
        PlayerManager.getInstance().removeListener(this, app.getActiveZone());
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate. The receiver lives from onCreate to onDestroy,
        // not just while the view exists.
        broadcastManager.unregisterReceiver(nowPlayingReceiver);
        super.onDestroy();
    }
    
    @Override 
    public void onDestroyView() {
    	// Drops the reference to the progress bar of the view being destroyed.
    	hideLoading();
    	super.onDestroyView();
    }

    /**
     * Only sends a local broadcast; opening the screen is left to whichever receiver handles this
     * action.
     */
    private void openNowPlayingChannel() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.siriusxm.now_playing_channel_fragment");
        broadcastManager.sendBroadcast(intent);
    }

    private void showPausePointLostDialog(Channel channel) {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.siriusxm.generic_dialog_fragment");
        // The dialog type is sent as its enum ordinal, and the channel goes with it so the dialog
        // can act on it.
        intent.putExtra("com.solrovia.playfi.siriusxm.dialog_type", SiriusXmDialogFragment.DialogType.PAUSE_POINT_LOST.ordinal());
        intent.putExtra("com.solrovia.playfi.siriusxm.channel_metadata", channel);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onEvent(SpeakerEnums.ZoneLayout zone, PlayerTypes.MusicService musicService, PlaybackConstants.PlaybackEvent event) {
        // Only these five playback events refresh the indicator; other events and the zone and
        // musicService arguments are ignored.
        switch(event) {
            case PAUSED:
            case EXTERNAL_PAUSE:
            case RESUMED:
            case PLAY_STARTED:
            case END_OF_TRACK:
                updateConsumptionIcon();
                break;
        }
    }
}

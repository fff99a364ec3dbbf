/*
 * Drives the DLNA Now Playing screen on top of the shared Now Playing base class and keeps
 * checking that the current media server is still reachable. onActivityCreated registers a local
 * receiver for update_play_controls and starts a PollingThread that posts to AvailabilityHandler,
 * which runs showOverlay; when the current server's UDN is no longer listed, the state becomes
 * MEDIA_SERVER_LOST and the activity closes. Tapping play/pause with nothing queued or playing
 * starts a ResumePlaybackTask, which later calls refresh(); refresh() broadcasts
 * update_play_controls and clears playbackTask so another resume can start. onPause stops the
 * poller and shuts down the DLNA manager, and onResume starts a new poller.
 */
package com.solrovia.playfi.dlna.nowplaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.PollingThread;
import com.solrovia.playfi.dlna.playback.ResumePlaybackTask;
import com.solrovia.playfi.dlna.ui.callback.Refreshable;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.dlna.DlnaEvent;
import com.solrovia.playfi.sdk.dlna.DlnaManager;
import com.solrovia.playfi.sdk.dlna.ItemId;
import com.solrovia.playfi.sdk.dlna.MediaServer;
import com.solrovia.playfi.sdk.dlna.PlaybackListener;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

/**
 * Now Playing screen for DLNA media, which also watches that the current media server stays available.
 */
public class NowPlayingFragment extends com.solrovia.playfi.widget.NowPlayingFragment
        implements Refreshable, PlaybackListener
{

    /**
     * Singleton assigned in onActivityCreated; it stays null before that, so shuffle, repeat and
     * track-info calls depend on that step having run.
     */
    private DlnaManager dlnaManager;

    /**
     * Resume task in flight; while non-null, startResumeTask starts nothing new, and refresh()
     * clears it once the task reports back.
     */
    private ResumePlaybackTask playbackTask;

    /**
     * Receives requests to update the play controls.
     */
    private BroadcastReceiver updateReceiver;

    /**
     * Tag passed to AppLog; logPrefix is added in front of messages logged by showOverlay.
     */
    private final String logTag = "com.solrovia.playfi";
    private final String logPrefix = "DlnaNowPlayingActivityFragment - ";

    /**
     * Refreshed from the DLNA manager's selected item each time isSeekRestricted runs.
     */
    private ItemId currentItem;

    /**
     * Outcome of the latest availability check; showOverlay sets it true first and clears it only
     * when the current server's UDN is found in the list.
     */
    private boolean serverMissing;

    /**
     * Poller behind the availability checks; onPause sets it to null, and onResume uses that null
     * to know a new poller is needed.
     */
    private PollingThread availabilityChecker;

    /**
     * Kept across pause and resume so every new poller posts to the same handler.
     */
    private AvailabilityHandler availabilityHandler;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the queue action never appears.
        setHasOptionsMenu(true);

        dlnaManager = DlnaManager.getInstance();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.dlna.update_play_controls");
        // Shows the controls overlay when update_play_controls arrives, which refresh() sends
        // after a resume task finishes.
        updateReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent.getAction().equals("com.solrovia.playfi.dlna.update_play_controls"))
                {
                    setOverlayVisible(true);
                }
            }
        };
        // Registered once per activity creation and unregistered in onNowPlayingDestroyed; the pair
        // must stay balanced.
        getLocalBroadcastManager().registerReceiver(updateReceiver, filter);

        availabilityHandler = new AvailabilityHandler(this);
        // The first onResume after this finds availabilityChecker non-null, so only one poller
        // runs at a time.
        availabilityChecker = new PollingThread(
                availabilityHandler, 5000, "DlnaCheckForMediaServerAvailability");
        availabilityChecker.start();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        AppLog.log(logTag, "onCreateOptionsMenu [" + this + "]");

        // Adds the queue action, which onOptionsItemSelected turns into a local broadcast.
        inflater.inflate(R.menu.generic_queue_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Defaults to true (event consumed); only the default branch takes the superclass's
        // answer.
        boolean shouldContinue = true;
        // Only the queue action is filtered here: when the zone has no queue and is not playing,
        // the user gets an end-of-playlist toast instead of the queue; any other item always
        // reaches the switch.
        if (!playbackController.hasQueue(getZone()) &&
                !playbackController.isPlaying(getZone()) &&
                item.getItemId() == R.id.action_queue)
        {
            Toast.makeText(getActivity().getApplicationContext(), R.string.Reached_the_end_of_the_playlist,
                    Toast.LENGTH_SHORT).show();
        }
        else
        {
            switch(item.getItemId())
            {
                case R.id.action_queue:
                {
                    Intent intent = new Intent();
                    // Opening the queue is requested through a local broadcast rather than done by
                    // this fragment.
                    intent.setAction("com.solrovia.playfi.dlna.now_playing_queue_fragment");
                    getLocalBroadcastManager().sendBroadcast(intent);
                    break;
                }
                default:
                {
                    shouldContinue = super.onOptionsItemSelected(item);
                }
            }
        }

        return shouldContinue;
    }

    @Override
    protected MusicService getAudioSource() { return MusicService.DLNA_MEDIA; }

    @Override
    protected SpeakerEnums.ZoneLayout getZone()
    {
        // The active zone is the zone passed to every playback controller call in this fragment.
        return playFiManager.getActiveZone();
    }

    @Override
    protected int getThemeResId() { return R.style.Theme_GenericService_NoSkin_NowPlaying; }

    @Override
    protected int getServiceIconResId()
    {
        return R.drawable.media_server_ab_main_icon;
    }

    @Override
    protected int getStatusBarColorResId()
    {
        // Returns typedValue.resourceId, which stays 0 when the theme attribute holds a literal
        // color instead of a resource reference; the three methods below follow the same pattern.
        TypedValue typedValue = new TypedValue();
        Resources.Theme currentTheme = getThemedContext().getTheme();
        currentTheme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);

        return typedValue.resourceId;
    }

    @Override
    protected int getActionBarColorResId()
    {
        TypedValue typedValue = new TypedValue();
        Resources.Theme currentTheme = getThemedContext().getTheme();
        currentTheme.resolveAttribute(R.attr.colorPrimary, typedValue, true);

        return typedValue.resourceId;
    }

    @Override
    protected int getDefaultStatusBarColorResId()
    {
        TypedValue typedValue = new TypedValue();
        // The default variants read the activity's theme instead of the themed context, so they
        // can differ from the DLNA skin colors.
        Resources.Theme currentTheme = getActivity().getTheme();
        currentTheme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);

        return typedValue.resourceId;
    }

    @Override
    protected int getDefaultActionBarColorResId()
    {
        TypedValue typedValue = new TypedValue();
        Resources.Theme currentTheme = getActivity().getTheme();
        currentTheme.resolveAttribute(R.attr.colorPrimary, typedValue, true);

        return typedValue.resourceId;
    }

    @Override
    protected CharSequence getActionBarTitle()
    {
        // Title is the default server's device name, or an empty string when no default server is
        // set.
        return DlnaManager.getInstance().getDefaultServer() != null ?
                DlnaManager.getInstance().getDefaultServer().getDeviceName() : "";
    }

    /**
     * hasSeekBar - Returns if the current Now Playing view has a seek bar.
     *
     * @return True if this Now Playing view has a seek bar.
     */
    @Override
    protected boolean hasSeekBar()
    {
        return true;
    }

    /**
     * saveViewState - Saves any view state variables that should persist across creates (e.g. config change).
     *
     * @param outState The current saved instance state bundle, which should be updated with view state variables.
     */
    @Override
    protected void saveViewState(Bundle outState)
    {
    }

    /**
     * restoreViewState - Restores any saved view state variables from a previous fragment create.
     *
     * @param savedInstanceState The saved instance state bundle with the view state variables.
     */
    @Override
    protected void restoreViewState(Bundle savedInstanceState)
    {
    }

    /**
     * isShuffleOn - Returns whether shuffle is currently on or not.
     *
     * @return Whether shuffle is currently on or not.
     */
    @Override
    protected boolean isShuffleOn()
    {
        // Shuffle state is the manager's isActive flag, the same flag onShuffleClicked flips, so
        // both stay in step.
        return dlnaManager.isActive();
    }

    @Override
    protected RepeatMode getRepeatMode()
    {
        return dlnaManager.getRepeatMode();
    }

    @Override
    protected void onShuffleClicked(View view)
    {
        // Flipped before the super call so isShuffleOn already returns the new value while super
        // runs.
        dlnaManager.setActive(!dlnaManager.isActive());
        super.onShuffleClicked(view);
    }

    @Override
    protected void onRepeatClicked(View view)
    {
        // Cycled before the super call so getRepeatMode already returns the next mode while super
        // runs.
        dlnaManager.cycleRepeatMode();
        super.onRepeatClicked(view);
    }

    @Override
    protected void updateNowPlayingViews(ImageView albumArtView, TextView titleView, TextView artistView,
                                         TextView albumNameView, boolean imageDownloadFailed)
    {
        // Runs before the track and art updates; if it finishes the activity, the remaining
        // updates in this method still run.
        isSeekRestricted();
        updateTrackInfo(titleView, artistView, albumNameView);
        updateAlbumArt(albumArtView);
    }

    @Override
    protected void onPlayPauseClicked(View view)
    {
        // Nothing queued or playing: resume playback through the DLNA manager
        if (!playbackController.hasQueue(getZone()) && !playbackController.isPlaying(getZone()))
        {
            // The resume task gets the local broadcast manager so it can report a failure through
            // a now_playing_failure broadcast.
            LocalBroadcastManager manager = getLocalBroadcastManager();
            startResumeTask(manager);
            // Registers this fragment with the controller for the zone's events and progress
            // updates.
            playbackController.addEventListener(this, getZone());
            playbackController.addProgressListener(this, getZone());
        }
        else
        {
            super.onPlayPauseClicked(view);
        }
    }

    private void startResumeTask(LocalBroadcastManager manager)
    {
        // Allows one resume task at a time; repeated taps while one runs do nothing until
        // refresh() clears the field.
        if (playbackTask == null)
        {
            playbackTask = new ResumePlaybackTask(manager, this);
            // Passes an empty Integer array as the varargs array itself (the Object[] cast keeps
            // it from being wrapped); resumePlayback ignores its params.
            playbackTask.execute((Object[]) new Integer[0]);
        }
    }

    @Override
    protected ArrayList<PlaybackControl> getPlaybackControls()
    {
        // A fresh list of five controls is built on every call.
        ArrayList<PlaybackControl> controls = new ArrayList<>();
        controls.add(PlaybackControl.REPEAT);
        controls.add(PlaybackControl.PREVIOUS_TRACK);
        controls.add(PlaybackControl.PLAY_PAUSE);
        controls.add(PlaybackControl.NEXT_TRACK);
        controls.add(PlaybackControl.SHUFFLE);
        return controls;
    }

    /**
     * Caches the selected item and closes the activity when there is no playback controller.
     */
    private void isSeekRestricted()
    {
        currentItem = DlnaManager.getInstance().getSelectedItem();
        // Without a playback controller the screen cannot control playback, so the activity is
        // closed; the isFinishing check keeps finish from being called again while it is already
        // closing.
        if (playbackController == null)
        {
            if (!getActivity().isFinishing())
            {
                getActivity().finish();
            }
        }
    }

    private void updateTrackInfo(TextView titleView, TextView artistView, TextView albumNameView)
    {
        // When no item is selected, the views keep whatever text they already show.
        ItemId song = dlnaManager.getSelectedItem();
        if (null != song)
        {
            titleView.setText(song.getTitleName());
            // A layout with no separate album view gets artist and album joined in artistView:
            // artist "A" and album "B" give "A - B", only album "B" gives "B", neither gives an
            // empty string.
            if (null == albumNameView)
            {
                String text = "";
                if (song != null)
                {
                    if (song.getArtist() != null && !StringUtils.isEmpty(song.getArtist()))
                        text = song.getArtist();

                    if (song.getAlbum() != null && !StringUtils.isEmpty(song.getAlbum()))
                    {
                        if (!StringUtils.isEmpty(text))
                            text += " - ";
                        text += song.getAlbum();
                    }
                }

                artistView.setText(text);
                // Selecting the view lets a TextView set to marquee ellipsizing scroll the
                // combined text.
                artistView.setSelected(true);
            }
            else
            {
                artistView.setText(song.getArtist());
                albumNameView.setText(song.getAlbum());
            }
        }
    }

    void updateAlbumArt(ImageView albumArt)
    {
        ItemId song = DlnaManager.getInstance().getSelectedItem();
        // Art changes only when an item is selected and the view exists; otherwise the current
        // image stays.
        if (null != song && albumArt != null)
        {
            Bitmap bitmap = playbackController.getAlbumArt(
                    false, playFiManager.getActiveZone());
            if (bitmap != null)
            {
                albumArt.setImageBitmap(bitmap);
            }
            else
            {
                // Falls back to the screen's default art resource when the controller returns no
                // bitmap.
                albumArt.setImageResource(getNowPlayingArtResId());
            }
        }
    }

    /**
     * Called back by ResumePlaybackTask as its Refreshable; it acts only while this fragment's
     * task is recorded, sends update_play_controls so updateReceiver shows the overlay, then
     * clears playbackTask so the next play tap can resume again.
     */
    public void refresh()
    {
        if (null != playbackTask)
        {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.dlna.update_play_controls");
            getLocalBroadcastManager().sendBroadcast(intent);
            playbackTask = null;
        }
    }

    /**
     * Holds the fragment only weakly so the polling thread's handler does not keep a destroyed
     * fragment alive; messages that arrive after it is collected are dropped. Built in
     * onActivityCreated with the default Handler constructor, it runs each check on the main
     * thread.
     */
    private static class AvailabilityHandler extends Handler
    {
        private final WeakReference<NowPlayingFragment> activityRef;

        private AvailabilityHandler(NowPlayingFragment fragment)
        {
            activityRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            NowPlayingFragment activity = activityRef.get();

            if (activity != null)
            {
                // One server availability check per message posted by the poller.
                activity.showOverlay();
            }
        }
    }

    /**
     * Checks that the current media server is still available. If it is lost, DLNA playback is stopped
     * and the activity is closed.
     */
    private void showOverlay()
    {
        // Starts as missing; the server must be proven present, and any exception during the
        // lookup also counts as missing.
        serverMissing = true;
        try
        {
            List<MediaServer> serversList = DlnaManager.getInstance().getMediaServers(true);
            if (serversList != null && serversList.size() > 0)
            {
                // If the list is non-empty but there is no current server, serverMissing stays
                // true and the screen closes.
                if (DlnaManager.getInstance().getCurrentServer() != null)
                {
                    for (MediaServer server : serversList)
                    {
                        // UDNs are compared ignoring case; a single match anywhere in the list
                        // clears the flag.
                        if (server.getDeviceUdn().equalsIgnoreCase(
                                DlnaManager.getInstance().getCurrentServer().getDeviceUdn()))
                        {
                            AppLog.log(logTag, logPrefix + "DLNA Server is present !!!!!!");
                            serverMissing = false;
                        }
                    }
                }
            }
            else
            {
                serverMissing = true;
            }
        }
        catch (Exception e)
        {
            serverMissing = true;
        }
        // Skipped once the activity is finishing, so later polls while it closes do not repeat the
        // shutdown.
        if (serverMissing && !getActivity().isFinishing())
        {
            // The lost state is set before anything else happens, whoever started the activity.
            DlnaManager.getInstance().setState(DlnaEvent.ServerState.MEDIA_SERVER_LOST);
            // When started for a result by DlnaMainActivity or SubContentActivity, the caller
            // receives result code 869 and playback is not stopped here; with any other caller, or
            // none, playback is stopped first.
            if (getActivity().getCallingActivity() != null)
            {
                String CallingActivityName = getActivity().getCallingActivity().getClassName();
                if (CallingActivityName != null &&
                        CallingActivityName.equalsIgnoreCase("com.solrovia.playfi.dlna.DlnaMainActivity"))
                {
                    getActivity().setResult(869);
                    getActivity().finish();
                }
                else if (CallingActivityName != null &&
                        CallingActivityName.equalsIgnoreCase("com.solrovia.playfi.dlna.SubContentActivity"))
                {
                    getActivity().setResult(869);
                    getActivity().finish();
                }
                else
                {
                    // Playback is stopped only when the zone's source is DLNA, so another source
                    // keeps playing.
                    if (playbackController.getSourceType(playFiManager.getActiveZone()) ==
                            MusicService.DLNA_MEDIA)
                    {
                        playbackController.stopPlayback(playFiManager.getActiveZone());
                    }
                    getActivity().finish();
                }
            }
            else
            {
                if (playbackController.getSourceType(playFiManager.getActiveZone()) ==
                        MusicService.DLNA_MEDIA)
                {
                    playbackController.stopPlayback(playFiManager.getActiveZone());
                }
                getActivity().finish();
            }

        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Shuts the manager down and drops the poller while paused; onResume re-adds the listener
        // and starts a new poller.
        dlnaManager.shutdown();
        if (availabilityChecker != null)
        {
            availabilityChecker.stopPolling();
            availabilityChecker = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        dlnaManager.addListener(this);
        // No new poller while finishing, or when one already exists, as on the first resume after
        // onActivityCreated.
        if (!getActivity().isFinishing() && availabilityChecker == null)
        {
            availabilityChecker = new PollingThread(
                    availabilityHandler, 5000, "DlnaCheckForMediaServerAvailability");
            availabilityChecker.start();
        }
    }

    @Override
    public void onDestroy()
    {
        // onPause already nulls the field, so this only stops a poller that onPause did not.
        if (availabilityChecker != null)
        {
            availabilityChecker.stopPolling();
            availabilityChecker = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNowPlayingDestroyed()
    {
        // Undoes the receiver registration made in onActivityCreated.
        getLocalBroadcastManager().unregisterReceiver(updateReceiver);
        super.onNowPlayingDestroyed();
    }

    @Override
    public void onPlaybackRequested(SpeakerEnums.ZoneLayout zone, MusicService source, PlaybackConstants.MediaError reason)
    {
        // The same end-of-playlist toast is shown for every reason; afterwards the progress dialog
        // is dismissed and the controls are redrawn.
        Toast.makeText(getActivity().getApplicationContext(), R.string.Reached_the_end_of_the_playlist,
                Toast.LENGTH_SHORT).show();
        dismissProgressDialog();
        refreshControls();
    }
}

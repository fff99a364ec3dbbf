/*
 * Configures the now-playing screen for Rhapsody radio: the station name as the title, no seek
 * bar, and thumbs, skip and play/pause controls. Thumb clicks start a RatingTask, and only one
 * runs at a time because startRatingTask ignores clicks while ratingTask is set. Each task records
 * itself in ratingTasks under a key per control, so onPause can cancel unfinished ones. A finished
 * task removes its entry, refreshes the controls and clears ratingTask so the next click can start
 * a new one.
 */
package com.solrovia.playfi.rhapsody.ui.nowplaying;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyStation;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class RhapsodyRadioNowPlayingFragment extends AbsRhapsodyNowPlayingFragment {

    /**
     * Non-null while a rating task is pending; startRatingTask checks it.
     */
    private RatingTask ratingTask;
    /**
     * Keyed by getControlLookupId, so there is at most one entry per control.
     */
    private final Map<String, RatingTask> ratingTasks = new LinkedHashMap<>();

    /**
     * Read once in onNowPlayingCreated, so the title keeps that station's name even if the
     * service's station changes later.
     */
    private RhapsodyStation station;


    @Override
    protected int getMenuResource() {
        return R.menu.rhapsody_radio_now_playing_menu;
    }

    @Override
    protected void onNowPlayingCreated(Bundle savedInstanceState) {
        super.onNowPlayingCreated(savedInstanceState);

        // Must follow the super call, which sets rhapsodyManager.
        station = rhapsodyManager.getCurrentStation();
    }

    @Override
    protected PlayerTypes.MusicService getAudioSource() {
        return PlayerTypes.MusicService.RHAPSODY_RADIO;
    }

    @Override
    protected int getServiceIconResId() {
        return R.drawable.rhapsody_ab_main_icon;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return station != null ? station.getName() : "";
    }

    @Override
    protected boolean hasSeekBar() {
        return false;
    }

    @Override
    protected ArrayList<PlaybackControl> getPlaybackControls() {
        ArrayList<PlaybackControl> result = new ArrayList<>();

        result.add(PlaybackControl.THUMBS_DOWN);
        result.add(PlaybackControl.PREVIOUS_TRACK);
        result.add(PlaybackControl.PLAY_PAUSE);
        result.add(PlaybackControl.NEXT_TRACK);
        result.add(PlaybackControl.THUMBS_UP);

        return result;
    }

    @Override
    protected boolean isControlEnabled(PlaybackControl control) {
        boolean result = false;

        switch (control){
            case THUMBS_DOWN:
            case THUMBS_UP:
                // Both thumb buttons get the same enabled state, taken from the service's current
                // station id; every other control is disabled.
                result = rhapsodyManager.isFavoriteTrack(rhapsodyManager.getCurrentStation().getId());
                break;
            default:
                break;
        }

        return result;
    }

    @Override
    protected boolean isThumbsDownSelected() {
        // False when no track has been drawn yet.
        return currentTrack != null ? rhapsodyManager.isArtistFollowed(currentTrack.getId()) : false;
    }

    @Override
    protected boolean isThumbsUpSelected() {
        return currentTrack != null ? rhapsodyManager.isStationSaved(currentTrack.getId()) : false;
    }

    @Override
    protected void onThumbsDownClicked(View btn) {
        startRatingTask(PlaybackControl.THUMBS_DOWN);
    }

    @Override
    protected void onThumbsUpClicked(View btn) {
        startRatingTask(PlaybackControl.THUMBS_UP);
    }

    @Override
    protected void onNextClicked(View btn) {
        // The controller's answer decides whether the parent performs the skip or the skip-limit
        // dialog is requested.
        boolean skip = (boolean) playbackController.dispatchCommand(391802, new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", playFiManager.getActiveZone(), Boolean.valueOf(true)});

        if (skip) {
            super.onNextClicked(btn);
        } else {
            // Skipping is not allowed right now, show the skip limit dialog
            Intent notReady = new Intent();
            notReady.setAction("com.solrovia.playfi.rhapsody.skip_limit_dialog_fragment");
            getLocalBroadcastManager().sendBroadcast(notReady);
        }
    }

    /**
     * Final, so subclasses keep this dialog broadcast.
     */
    @Override
    final protected void onNextTrackNotSkippable() {
        Intent notReady = new Intent();
        notReady.setAction("com.solrovia.playfi.rhapsody.skip_limit_dialog_fragment");
        getLocalBroadcastManager().sendBroadcast(notReady);
    }


    private String getControlLookupId(PlaybackControl control) {
        // Built from the control's string form, so each control gets its own key.
        return "getRatingTaskLookupID-" + control;
    }

    @Override
    public void onPause() {
        super.onPause();

        //Cancel any lookups
        for (RatingTask task : ratingTasks.values()) {
            // Only unfinished tasks are cancelled; the map and guard are then cleared so a click
            // after resume can start a new task.
            if (task.getStatus() != PriorityAsyncTask.Status.FINISHED) {
                task.cancel(true);
            }
        }

        ratingTasks.clear();
        ratingTask = null;
    }

    private class RatingTask extends PriorityAsyncTask<Void, Void, RhapsodyErrorCode> {
        private final PlaybackControl control;

        public RatingTask(PlaybackControl control) {
            this.control = control;
            // Registers in the map on construction, before execute, so onPause can cancel it even
            // before it starts.
            ratingTasks.put(getControlLookupId(this.control), this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            View view = getControlView(control);
            setControlEnabled(view, true, false);
        }

        @Override
        protected int getPriority() {
            return 5;
        }

        @Override
        protected RhapsodyErrorCode doInBackground(Void... unused) {
            try {
                switch (control) {
                    case THUMBS_UP:
                        // The service call is made only when the matching thumb is not already
                        // selected, so a repeated click does not repeat it.
                        if (!isThumbsUpSelected()) {
                            rhapsodyManager.followArtist(currentTrack.getId(), rhapsodyManager.getCurrentStation().getId());
                        }
                        break;
                    case THUMBS_DOWN:
                        if (!isThumbsDownSelected()) {
                            rhapsodyManager.unfollowArtist(currentTrack.getId(), rhapsodyManager.getCurrentStation().getId());
                        }
                        break;
                }
            } catch (RhapsodyException e) {
                // A skip-limit error also requests the skip-limit dialog; the error code is
                // returned as the task result.
                if (e.getErrorEnum() == RhapsodyErrorCode.SKIP_LIMIT_REACHED) {
                    Intent notReady = new Intent();
                    notReady.setAction("com.solrovia.playfi.rhapsody.skip_limit_dialog_fragment");
                    getLocalBroadcastManager().sendBroadcast(notReady);
                }
                return e.getErrorEnum();
            }

            return RhapsodyErrorCode.SUCCESS;
        }

        @Override
        protected void onPostExecute(RhapsodyErrorCode result) {
            super.onPostExecute(result);

            // Runs for success and error alike, since errors come back as a result rather than as
            // an exception.
            ratingTasks.remove(getControlLookupId(control));
            refreshControls();

            ratingTask = null;
        }
    }

    private void startRatingTask(PlaybackControl control) {
        // Clicks while a task is pending are dropped, including clicks on the other thumb.
        if (ratingTask == null) {
            ratingTask = new RatingTask(control);
            ratingTask.execute();
        }
    }
}

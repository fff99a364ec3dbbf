/*
 * Shows now-playing details for a live radio station and runs the actions its controls start.
 * Every getter reads the current station and track from the shared radio manager singleton, which
 * fills the title, metadata, album art and the selected state of the thumbs and favorite controls.
 * A click on scan, a thumb or favorite starts an ActionTask: the manager calls run in the
 * background, and onPostExecute then acts on the returned error code on the UI thread by
 * broadcasting, showing toasts, asking for sign-in, or stopping playback. A local receiver lives
 * from view creation to view destruction, and boolean blockers shared by the click handlers and
 * the task decide whether a new task may start.
 */
package com.solrovia.playfi.iheartradio.ui.nowplaying;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.iheartradio.ui.AppNavigator;
import com.solrovia.playfi.iheartradio.ui.dialog.SettingsDialogFragment;
import com.solrovia.playfi.iheartradio.ui.tasks.LiveRadioTask;
import com.solrovia.playfi.iheartradio.ui.tasks.TaskCallback;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.iheartradio.ContextType;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioErrorCode;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager2;
import com.solrovia.playfi.sdk.iheartradio.LiveStation;
import com.solrovia.playfi.sdk.iheartradio.ThumbsRating;
import com.solrovia.playfi.sdk.iheartradio.Track;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.NowPlayingFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import org.apache.commons.lang3.StringUtils;

/**
 * A Fragment used to display 'Now Playing' information for a running Live Radio session.
 */
public class NowPlayingLiveRadioFragment extends NowPlayingFragment implements TaskCallback {
    /**
     * Fetched in onAttach. Nearly every override below reads the current station or track through
     * it, so they assume the fragment has been attached.
     */
    private IHeartRadioManager2 radioManager;
    private LiveRadioTask listener;
    /**
     * Created in onActivityCreated on the main looper. A finished scan posts its title update
     * through it.
     */
    private Handler handler;

    /**
     * Kept in a field so that onNowPlayingDestroyed can unregister the same instance that
     * onNowPlayingViewCreated registered.
     */
    private BroadcastReceiver receiver;

    /**
     * Blockers set when an ActionTask starts and cleared when its background work ends. While one
     * is true, the matching click handler starts no new task of that kind.
     */
    private volatile boolean updatingFavorite;
    private volatile boolean voting;
    /**
     * Not volatile, unlike the two flags above. Its click handler does not set it before starting
     * a task. Only the scan task's background work sets it, and the background work or its
     * exception handler clears it.
     */
    private boolean scanning;
    /**
     * Captured in the background just before a vote or favorite change: whether the track already
     * had that thumb, or whether the station was already a favorite. onPostExecute uses it to skip
     * a repeat thumbs toast, or to pick the removed message over the added one. An exception
     * resets it to false.
     */
    private boolean alreadyApplied;

    /**
     * Format strings loaded in onAttach. onPostExecute fills them with the current station's name
     * using String.format.
     */
    private String removedFromFavoritesMessage;
    private String addedToFavoritesMessage;

    private final String logPrefix = "NowPlayingLiveRadioFragment - ";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Assigned here, before any view exists, so the action bar title and control state queries
        // made later always find a manager.
        radioManager = IHeartRadioManager2.getInstance();

        Resources res = getResources();
        addedToFavoritesMessage = res.getString(R.string.IHeartRadio_Added_To_Favorite_Stations);
        removedFromFavoritesMessage = res.getString(R.string.IHeartRadio_Removed_From_Favorite_Stations);
    }

    /**
     * The receiver is registered here and unregistered in onNowPlayingDestroyed, so it only
     * receives broadcasts while the now-playing view exists.
     */
    @Override
    protected void onNowPlayingViewCreated(Context themedContext, View rootView, Bundle savedInstanceState) {
        // Create and register the broadcast receiver.
        IntentFilter intentFilter = new IntentFilter();
        // This fragment's own ActionTask sends this action after every successful action, not only
        // favorite changes, so any success leads to refreshControls.
        intentFilter.addAction("com.solrovia.playfi.iheart.station_favorite_update");
        // A pop request closes any progress dialog still open from a new playback request or a
        // scan.
        intentFilter.addAction("com.solrovia.playfi.iheartradio.pop_now_playing");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Refresh station controls if favorite status has changed.
                if(action.equals("com.solrovia.playfi.iheart.station_favorite_update")) {
                    refreshControls();
                } else if(action.equals("com.solrovia.playfi.iheartradio.pop_now_playing")) {
                    dismissProgressDialog();
                }
            }
        };
        // The receiver runs refreshControls and dismissProgressDialog directly, which relies on
        // local broadcasts being delivered on the main thread.
        getLocalBroadcastManager().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onNowPlayingDestroyed() {
        // Unregister the broadcast receiver.
        getLocalBroadcastManager().unregisterReceiver(receiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Initialize a handler on the UI thread.
        handler = new Handler(Looper.getMainLooper());

        // Show the progress dialog for a new playback request.
        if(getArguments() != null && getArguments().getBoolean("com.solrovia.playfi.iheartradio.extra.is_new_playback_request")) {
            // The dialog stays up until onPlaybackStatusChanged sees PLAY_STARTED or the receiver
            // gets a pop broadcast.
            showProgressDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected PlayerTypes.MusicService getAudioSource() {
        return PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO;
    }

    @Override
    protected SpeakerEnums.ZoneLayout getZone() {
        return playFiManager.getActiveZone();
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_IHeartRadio_NowPlaying;
    }

    @Override
    protected int getServiceIconResId() {
        return R.drawable.iheartradio_ab_main_icon;
    }

    @Override
    protected int getStatusBarColorResId() {
        return R.color.iheartradio_material_now_playing_colorPrimaryDark;
    }

    @Override
    protected int getDefaultStatusBarColorResId() {
        return R.color.iheartradio_material_colorPrimaryDark;
    }

    @Override
    protected int getUpIndicatorSmallResId() {
        return R.drawable.generic_noskin_ic_arrow_back_small;
    }

    @Override
    protected int getActionBarColorResId() {
        return R.color.iheartradio_material_now_playing_colorPrimary;
    }

    @Override
    protected int getDefaultActionBarColorResId() {
        return R.color.iheartradio_material_colorPrimary;
    }

    @Override
    protected int getUpIndicatorResId() {
        return R.drawable.generic_noskin_ic_arrow_back_small;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        // Returns an empty title while no station is current. Otherwise it returns the station
        // name.
        return (radioManager.getCurrentLiveStation() != null)
                ? radioManager.getCurrentLiveStation().getName()
                : "";
    }

    @Override
    protected boolean hasSeekBar() {
        return false;
    }

    @Override
    protected boolean isThumbsEnabled() {
        Track track = radioManager.getCurrentTrack();
        // A missing track, or one that disallows voting, disables both thumbs.
        return track != null && track.isVotingEnabled();
    }

    @Override
    protected boolean isScanAvailable() {
        return radioManager.getCurrentLiveStation() != null && radioManager.getCurrentLiveStation().isScanEnabled();
    }

    @Override
    protected void saveViewState(Bundle bundle) {
        // Nothing to save.
    }

    @Override
    protected void restoreViewState(Bundle savedInstanceState) {
        // Nothing to restore.
    }

    @Override
    protected void onPlaybackStatusChanged(SpeakerEnums.ZoneLayout zone, PlayerTypes.MusicService audioSource, PlaybackConstants.PlaybackEvent playbackEvent) {
        // Only PLAY_STARTED is handled. Every other event leaves the dialog and the controls as
        // they are.
        switch(playbackEvent) {
            case PLAY_STARTED:
                // Dismiss the progress dialog and refresh the controls.
                dismissProgressDialog();
                refreshControls();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onAlbumArtClicked(View albumArtView) {
        // Intentionally left blank.
    }

    protected void updateActionBarTitle() {
        // Skipped while the fragment is detached or has no view. The cast assumes that the host is
        // an AppCompatActivity.
        if(getActivity() != null && getView() != null) {
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            actionBar.setTitle(getActionBarTitle());
        }
    }

    @Override
    protected boolean hasOverlay() {
        return false;
    }

    @Override
    protected void updateNowPlayingViews(ImageView albumArtView, TextView titleTextView, TextView artistTextView, TextView albumTextView, boolean playingTrack) {
        // The title is refreshed on every metadata update, so a station change also renames the
        // action bar.
        updateActionBarTitle();

        LiveStation liveStation = IHeartRadioManager2.getInstance().getCurrentLiveStation();
        if(liveStation != null) {
            // Update the metadata for the current live radio station.
            Track track = radioManager.getCurrentTrack();

            // Station should show song title and artist if a valid track exists. Otherwise, the station title and description should be shown.
            StringBuilder stringBuilder = new StringBuilder();
            // Track details show only when a track exists and the player is active on this zone;
            // otherwise the station name and description show. The subtitle is built from the
            // artist and the album. Artist "A" with album "B" gives "A - B". An empty artist with
            // album "B" gives an empty string, because the album is appended only after an artist.
            if(track != null && PlayerManager.getInstance().isActive(getZone())) {
                // Set the title to display the name of the track.
                titleTextView.setText(track.getTitle());

                // Build up the string to display beneath the track title.
                if(track.getArtistName() != null && StringUtils.isNotEmpty(track.getArtistName())) {
                    stringBuilder.append(track.getArtistName());
                }
                if(track.getAlbum() != null && StringUtils.isNotEmpty(track.getAlbum())) {
                    if(stringBuilder.length() > 0) {
                        stringBuilder.append(" - ").append(track.getAlbum());
                    }
                }
                artistTextView.setText(stringBuilder.toString());
            } else {
                // Set the title to display the name of the live radio station.
                titleTextView.setText(liveStation.getName());
                artistTextView.setText(liveStation.getDescription());
            }
        }

        // Album art comes from the playback controller for the active zone. When none is
        // available, it falls back to the default now-playing art resource.
        Bitmap albumArt = playbackController.getAlbumArt(false, playFiManager.getActiveZone());
        if(albumArt != null)
            albumArtView.setImageBitmap(albumArt);
        else
            albumArtView.setImageResource(getNowPlayingArtResId());
    }

    @Override
    protected boolean shouldUpdateAlbumArt() {
        return true;
    }

    @Override
    protected boolean shouldRefreshAfterArt() {
        return true;
    }

    @Override
    protected boolean isThumbsUpSelected() {
        // Determine if the current track is a thumbs up item.
        boolean selected = false;
        // Without a signed-in user, a current station, and a track with a nonzero id, it returns
        // false without asking the manager. A lookup exception is printed and also leaves false.
        if(getThemedContext() != null && AppNavigator.isSignedIn(getThemedContext())) {
            Track track = radioManager.getCurrentTrack();
            if (radioManager.getCurrentLiveStation() != null && track != null && track.getTrackId() != 0) {
                try {
                    selected = radioManager.isThumbsUpTrack(track.getTrackId());
                } catch (IHeartRadioException e) {
                    e.printStackTrace();
                }
            }
        }

        return selected;
    }

    @Override
    protected boolean isThumbsDownSelected() {
        // Determine if the current track is a thumbs down item.
        boolean selected = false;
        if(getThemedContext() != null && AppNavigator.isSignedIn(getThemedContext())) {
            Track track = radioManager.getCurrentTrack();
            if (radioManager.getCurrentLiveStation() != null && track != null && track.getTrackId() != 0) {
                try {
                    selected = radioManager.isThumbsDownTrack(track.getTrackId());
                } catch (IHeartRadioException e) {
                    e.printStackTrace();
                }
            }
        }

        return selected;
    }

    @Override
    protected boolean isFavoriteSelected() {
        // Determine if the current station is marked as a favorite.
        boolean favorite = false;
        if(getThemedContext() != null && AppNavigator.isSignedIn(getThemedContext())) {
            if(radioManager.getCurrentLiveStation() != null) {
                try {
                    // The favorite check is keyed by the station's numeric id, written as a
                    // decimal string.
                    favorite = radioManager.isFavoriteStation(Integer.toString(radioManager.getCurrentLiveStation().getId()));
                } catch (IHeartRadioException e) {
                    e.printStackTrace();
                }
            }
        }

        return favorite;
    }

    @Override
    protected ArrayList<PlaybackControl> getPlaybackControls() {
        ArrayList<PlaybackControl> controls = new ArrayList<>();
        controls.add(PlaybackControl.THUMBS_DOWN);
        controls.add(PlaybackControl.THUMBS_UP);
        controls.add(PlaybackControl.PLAY_STOP);
        controls.add(PlaybackControl.SCAN);
        controls.add(PlaybackControl.FAVORITE);
        return controls;
    }

    @Override
    protected void onScanClicked(View view) {
        // The base handler runs first. A scan task then starts only if no scan is marked as
        // running.
        super.onScanClicked(view);
        if(!scanning) {
            new ActionTask(Action.SCAN).execute();
        }
    }

    @Override
    protected void onThumbsUpClicked(View view) {
        if(!voting) {
            // The flag is set on the UI thread before execute. A fast second click on either thumb
            // is ignored, because both thumbs share this one flag until the task clears it.
            voting = true;
            new ActionTask(Action.VOTE_UP).execute();
        }
    }

    @Override
    protected void onThumbsDownClicked(View view) {
        if(!voting) {
            voting = true;
            new ActionTask(Action.VOTE_DOWN).execute();
        }
    }

    @Override
    protected void onFavoriteClicked(View view) {
        if(!updatingFavorite) {
            // The flag is set before execute, so repeated favorite clicks are ignored until the
            // task's background step or its error path clears it.
            updatingFavorite = true;
            new ActionTask(Action.UPDATE_FAVORITE).execute();
        }
    }

    @Override
    public void onTaskFinished() {
        if(listener != null)
            listener = null;
    }

    /**
     * There is one value for each control that launches an ActionTask. SCAN is the only one that
     * needs no signed-in user, and the only one that shows a progress dialog.
     */
    private enum Action {
        SCAN,
        VOTE_UP,
        VOTE_DOWN,
        UPDATE_FAVORITE
    }

    /**
     * Runs one Action. doInBackground makes the blocking manager or controller calls and returns
     * an error code, and onPostExecute chooses the UI response from that code on the main thread.
     */
    private class ActionTask extends DefaultPriorityAsyncTask<Void, Void, IHeartRadioErrorCode> {
        private final Action action;

        public ActionTask(Action action) {
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            // Show progress dialog.
            if(action == Action.SCAN)
                showProgressDialog();
        }

        @Override
        protected IHeartRadioErrorCode doInBackground(Void... params) {
            // Starts as SUCCESS. It stays SUCCESS when a vote finds no usable track, even though
            // no vote is sent.
            IHeartRadioErrorCode result = IHeartRadioErrorCode.SUCCESS;

            // Every action except scanning needs a signed in user.
            if(action != Action.SCAN && !AppNavigator.isSignedIn(getThemedContext())) {
                result = IHeartRadioErrorCode.IHEARTRADIO_INVALID_USER;
                // The sign-in check fails before any work is done. The blocker set by the click
                // handler is cleared here: the favorite flag for UPDATE_FAVORITE, and the voting
                // flag for either vote.
                if(action == Action.UPDATE_FAVORITE) updatingFavorite = false; else voting = false;
            } else {
                try {
                    switch(action) {
                        case SCAN:
                            // Enable scanning blocker.
                            scanning = true;

                            // Blocks the background thread until the controller returns. Only then
                            // is the scanning blocker cleared.
                            playbackController.scanZone(getZone());

                            // Disable scanning blocker.
                            scanning = false;
                            break;

                        case VOTE_UP:
                            // Enable vote blocker.
                            voting = true;

                            // Execute thumbs up of item.
                            Track track = radioManager.getCurrentTrack();
                            if (track != null && track.getTrackId() != 0) {
                                // Read before the vote is sent, so onPostExecute knows whether the
                                // track already had a thumbs up. The station id is passed as a
                                // decimal string.
                                alreadyApplied = radioManager.isThumbsUpTrack(track.getTrackId());
                                radioManager.voteOnLiveRadio(track.getTrackId(), String.valueOf(radioManager.getCurrentLiveStation().getId()), ThumbsRating.THUMBS_UP);
                            }

                            // Disable voting.
                            voting = false;
                            break;

                        case VOTE_DOWN:
                            // Enable vote blocker.
                            voting = true;

                            // Execute thumbs down of item.
                            track = radioManager.getCurrentTrack();
                            if (track != null && track.getTrackId() != 0) {
                                // Read before the vote, like the thumbs-up case. It decides
                                // whether onPostExecute shows the thumbs-down toast.
                                alreadyApplied = radioManager.isThumbsDownTrack(track.getTrackId());
                                radioManager.voteOnLiveRadio(track.getTrackId(), String.valueOf(radioManager.getCurrentLiveStation().getId()), ThumbsRating.THUMBS_DOWN);
                            }

                            // Disable voting.
                            voting = false;
                            break;

                        case UPDATE_FAVORITE:
                            // Enable favorite blocker.
                            updatingFavorite = true;

                            // Execute favorite toggle.
                            LiveStation station = radioManager.getCurrentLiveStation();
                            if (station != null) {
                                // Reuses isFavoriteSelected, which returns false when the user is
                                // signed out or the lookup fails. onPostExecute then treats the
                                // update as a toggle from this prior state.
                                alreadyApplied = isFavoriteSelected();
                                radioManager.updateFavorite(String.valueOf(station.getId()), station.getName(), ContextType.LR);
                            }

                            // Disable favorite blocker.
                            updatingFavorite = false;
                            break;

                        default:
                            break;
                    }
                } catch (IHeartRadioException e) {
                    // Any manager exception ends the action. Its embedded error code becomes the
                    // result, and every blocker and alreadyApplied are cleared so that all
                    // controls accept clicks again.
                    e.printStackTrace();

                    // Get result encapsulated in exception.
                    result = e.getIHeartRadioErrorEnum();

                    // Reset all blockers.
                    updatingFavorite = false;
                    voting = false;
                    scanning = false;
                    alreadyApplied = false;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(IHeartRadioErrorCode result) {
            // If result was successful, refresh the station.
            if(result == IHeartRadioErrorCode.SUCCESS) {
                // Notify listeners that the station favorite state may have changed.
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.iheart.station_favorite_update");
                // Broadcast after every successful action, so the receiver refreshes the controls
                // after scans and votes as well.
                getLocalBroadcastManager().sendBroadcast(intent);

                switch(action) {
                    case SCAN:
                        // onPostExecute already runs on the UI thread. Posting the title update
                        // defers it until the current message has been handled.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateActionBarTitle();
                            }
                        });
                        break;

                    case VOTE_UP:
                        // Display successful thumbs up toast unless user already applied.
                        if(!alreadyApplied)
                            Toast.makeText(getThemedContext(), R.string.IHeartRadio_LiveRadioNowPlaying_Thumbs_Up_Message, Toast.LENGTH_SHORT).show();

                        break;

                    case VOTE_DOWN:
                        // Display successful thumbs down toast unless user already applied.
                        if(!alreadyApplied)
                            Toast.makeText(getThemedContext(), R.string.IHeartRadio_LiveRadioNowPlaying_Thumbs_Down_Message, Toast.LENGTH_SHORT).show();

                        break;

                    case UPDATE_FAVORITE:
                        // If the station is gone by now, no toast is shown and no refresh is
                        // marked.
                        if (radioManager.getCurrentLiveStation() == null)
                            break;
                        // Alert the user on the favorite status change if the station was already a favorite.
                        if (alreadyApplied)
                            Toast.makeText(getThemedContext(), String.format(removedFromFavoritesMessage, radioManager.getCurrentLiveStation().getName()), Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getThemedContext(), String.format(addedToFavoritesMessage, radioManager.getCurrentLiveStation().getName()), Toast.LENGTH_SHORT).show();

                        // After a successful favorite change MyStationsFragment is marked to reload,
                        // whether the station was added or removed.
                        AppNavigator.getInstance().getRefreshTracker().markPendingRefresh("MyStationsFragment", null);

                        break;

                    default:
                        break;
                }
            }

            // Otherwise, if the error is an invalid user, alert the user and force them to sign in.
            else if(result == IHeartRadioErrorCode.IHEARTRADIO_INVALID_USER) {
                // Display settings dialog fragment to sign user in.
                Intent intent = new Intent();
                // Sign-in is requested by broadcast. The extra carries the code of the
                // sign-in-or-sign-up alert type.
                intent.setAction("com.solrovia.playfi.iheartradio.settings_dialog_fragment");
                intent.putExtra("com.solrovia.playfi.iheartradio.settings.alert_dialog_type", SettingsDialogFragment.AlertType.SIGNIN_OR_SIGNUP_DIALOG.getCode());
                getLocalBroadcastManager().sendBroadcast(intent);
            }

            // If the favorite size limit was exceeded, alert the user and stop.
            else if(result == IHeartRadioErrorCode.IHEARTRADIO_FAVORITE_SIZE_EXCEEDED) {
                // Only a toast is shown here; playback continues.
                Toast.makeText(getThemedContext(), R.string.IHeartRadio_Favorite_Size_Exceeded, Toast.LENGTH_SHORT).show();
            }

            // For all other results, notify the playback controller and force pop the now playing fragment.
            else {
                // Any other error code stops playback on the active zone. A pop request is then
                // broadcast, carrying a string resource id under the error code extra.
                playbackController.stopPlayback(playFiManager.getActiveZone());

                Intent intent = new Intent();
                intent.putExtra("com.solrovia.playfi.iheartradio.error_code", R.string.Reached_the_end_of_the_playlist);
                intent.setAction("com.solrovia.playfi.iheartradio.pop_now_playing_fragment");
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }
    }
}

/*
 * Shows the track the Qobuz player reports as current on the shared Now Playing screen. It fills
 * the base fragment's hooks with Qobuz theme resources, a fixed control set and the track's title,
 * artist, album, art and quality description. onAttach fetches the two task helpers and
 * onNowPlayingCreated fetches the QobuzApi singleton, so both must run before menus or view
 * updates use them. updateNowPlayingViews refreshes currentTrack, which the options menu then
 * reads for its favorite, playlist, artist and album actions. A local receiver, registered on
 * creation and unregistered on destruction, dismisses the progress dialog when the hide-progress
 * action arrives.
 */
package com.solrovia.playfi.qobuz.ui.nowplaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.qobuz.tasks.FavoritesManager;
import com.solrovia.playfi.qobuz.tasks.QobuzActionLauncher;
import com.solrovia.playfi.qobuz.ui.QobuzManager;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.StreamingQuality;
import com.solrovia.playfi.sdk.qobuz.Track;
import com.solrovia.playfi.widget.NowPlayingFragment;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import org.apache.commons.lang3.StringUtils;

/**
 * This Fragment displays the currently playing Qobuz track.
 *
 */
    public class QobuzNowPlayingFragment extends NowPlayingFragment {

    /**
     * Tag for every AppLog call here; the prefix is added only to the onCreateOptionsMenu debug
     * message, not to the error logged in updateNowPlayingViews.
     */
    private final String logTag = "com.solrovia.playfi";
    private final String logPrefix = "AbsQobuzNowPlayingFragment - ";

    /**
     * Held weakly so the fragment does not keep the Resources alive; updateNowPlayingViews leaves
     * the description unchanged when the reference is null or cleared.
     */
    private WeakReference<Resources> resourcesRef;
    private BroadcastReceiver hideProgressReceiver;

    private QobuzApi qobuzPlayer;
    /**
     * Replaced on each updateNowPlayingViews call and null until then or while the player has no
     * track; when null, the favorite item is hidden and onOptionsMenuClosed does nothing.
     */
    private Track currentTrack;
    /**
     * Both helpers come from QobuzManager in onAttach: trackReporter loads and cancels favorite
     * status for the menu item, and actionLauncher runs the favorite, playlist, artist and album
     * actions.
     */
    private FavoritesManager trackReporter;
    private QobuzActionLauncher actionLauncher;


    /**
     * A negative value makes onCreateOptionsMenu inflate nothing, leaving only the base class
     * items.
     */
    protected int getMenuResId() {
        return R.menu.qobuz_now_playing_menu;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        trackReporter = QobuzManager.getInstance().getPlaylistStore(context);
        actionLauncher = QobuzManager.getInstance().getDatabaseHelper(context);
    }


    @Override
    protected void onNowPlayingCreated(Bundle savedInstanceState) {
        // Without this, Android does not call onCreateOptionsMenu or onPrepareOptionsMenu for this
        // fragment.
        setHasOptionsMenu(true);
        qobuzPlayer = QobuzApi.getInstance();

        resourcesRef = new WeakReference<>(getResources());

        IntentFilter hideProgressFilter = new IntentFilter();
        hideProgressFilter.addAction("com.solrovia.playfi.qobuz.now_playing_hide_progress");
        hideProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.solrovia.playfi.qobuz.now_playing_hide_progress")) {
                    dismissProgressDialog();
                }
            }
        };
        // Registered with the local broadcast manager, so only broadcasts sent in-process reach
        // it; onNowPlayingDestroyed must unregister this same instance.
        getLocalBroadcastManager().registerReceiver(hideProgressReceiver, hideProgressFilter);
    }

    @Override
    protected void onNowPlayingDestroyed() {
        getLocalBroadcastManager().unregisterReceiver(hideProgressReceiver);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        AppLog.debug(logTag, logPrefix + " onCreateOptionsMenu [" + this + "]");
        int resId = getMenuResId();
        // Inflated before super runs, so the base class receives a menu that already holds the
        // Qobuz items.
        if (resId >= 0) {
            inflater.inflate(resId, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // When the zone is neither playing nor paused, every item, including those the base class
        // would handle, only shows the end-of-playlist toast and is still reported as handled.
        if (!playbackController.isPlaying(getZone()) && !playbackController.isPaused(getZone())) {
            Toast.makeText(getActivity().getApplicationContext(),R.string.Reached_the_end_of_the_playlist,Toast.LENGTH_SHORT).show();
        } else {
            switch (item.getItemId()) {

                case R.id.addToFavorites:
                    // The item's current title is passed as shown; onPrepareOptionsMenu first sets
                    // it to the loading text and then hands the item to loadFavoriteStatus.
                    actionLauncher.updateFavorite(String.valueOf(currentTrack.getTrackId()), currentTrack.getTitle(), String.valueOf(item.getTitle()));
                    break;
                case R.id.action_queue:
                    // Only sends a local broadcast with the queue action; this fragment opens no
                    // screen itself.
                    Intent queueIntent = new Intent();
                    queueIntent.setAction("com.solrovia.playfi.qobuz.now_playing_queue_fragment");
                    getLocalBroadcastManager().sendBroadcast(queueIntent);
                    break;
                case R.id.addToPlaylist:
                    actionLauncher.broadcastAddToPlaylist(String.valueOf(currentTrack.getTrackId()), currentTrack.getTitle(), getLocalBroadcastManager());
                    break;
                case R.id.seeArtist:
                    actionLauncher.broadcastArtistSelected(currentTrack.getArtist(), getLocalBroadcastManager());
                    break;
                case R.id.seeAlbum:
                    actionLauncher.broadcastTrackSelected(currentTrack, getLocalBroadcastManager());
                    break;
                default:
                    // Any item not listed here goes to the base class, whose result becomes the
                    // return value.
                    handled = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        // refresh the track's favorite state
        if (currentTrack != null) {
            // Passes the TRACK type as its string form, whereas loadFavoriteStatus in
            // onPrepareOptionsMenu takes the enum itself.
            trackReporter.cancelFavoriteTask(String.valueOf(currentTrack.getTrackID()), FavoritesManager.FavoriteType.TRACK.toString());
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // findItem returns null when the inflated menu has no such item, and then nothing is
        // changed.
        MenuItem item = menu.findItem(R.id.addToFavorites);
        if (item != null) {
            if(currentTrack != null) {
                // disable the item until the track's favorite state has been loaded
                item.setVisible(true);
                item.setEnabled(false);
                item.setTitle(getString(R.string.Tidal_Loading));
                // update the item from the track's favorite state
                trackReporter.loadFavoriteStatus(String.valueOf(currentTrack.getTrackID()),item, FavoritesManager.FavoriteType.TRACK);
            } else {
                // no track, hide
                item.setVisible(false);
            }
        }
    }

    @Override
    protected SpeakerEnums.ZoneLayout getZone() {
        // The playing and paused checks, elapsed time, duration and album art all use this same
        // current zone.
        return playbackController.getCurrentZone();
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Qobuz;
    }

    @Override
    protected int getDefaultActionBarColorResId() {
        return R.color.qobuz_material_colorPrimary;
    }

    @Override
    protected int getDefaultStatusBarColorResId() {
        return R.color.qobuz_material_colorPrimaryDark;
    }

    /**
     * The default pair uses Qobuz colors while these use the generic now-playing colors; which
     * pair applies is up to the base class.
     */
    @Override
    protected int getActionBarColorResId() {
        return R.color.generic_noskin_material_now_playing_colorPrimary;
    }

    @Override
    protected int getStatusBarColorResId() {
        return R.color.generic_noskin_material_now_playing_colorPrimaryDark;
    }

    @Override
    protected int getUpIndicatorResId() {
        return R.drawable.generic_noskin_ic_arrow_back;
    }
    @Override
    protected int getUpIndicatorSmallResId() {
        return R.drawable.generic_noskin_ic_arrow_back_small;
    }

    @Override
    protected int getServiceIconResId() {
        return R.drawable.qobuz_ab_main_icon;
    }

    /**
     * No view state is kept across recreation; the views are filled again from the player's
     * current track in updateNowPlayingViews.
     */
    @Override
    protected void saveViewState(Bundle outState) {

    }

    @Override
    protected void restoreViewState(Bundle savedInstanceState) {
    }


    @Override
    protected boolean isDescriptionEnabled() {
        // Enables the description line that updateNowPlayingViews fills through setDescription.
        return true;
    }

    @Override
    protected boolean isControlEnabled(NowPlayingFragment.PlaybackControl playbackControl) {
        // Every playback control is enabled whatever the track or zone state.
        return true;
    }

    @Override
    protected void updateNowPlayingViews(ImageView artView, TextView title, TextView artistView, TextView albumView, boolean progressDialogVisible) {
        // Read again on each update, so the menu actions act on the newest track.
        currentTrack = qobuzPlayer.getCurrentTrack();
        if (currentTrack != null) {
            StreamingQuality currentQuality = currentTrack.getStreamingQuality();

            if ((resourcesRef != null) && (resourcesRef.get() != null) && (currentQuality != null)) {
                Resources resources = resourcesRef.get();
                String qualityTag = QobuzManager.getFormatLabel(resources, currentQuality, true);
                // For MP3 the fixed string is used as is; for any other quality
                // Track_Audio_Quality serves as a format filled with the format label, maximum bit
                // depth and maximum sampling rate, in that order.
                String audioBitsTag = currentQuality == StreamingQuality.MP3 ? resources.getString(R.string.Mp3_320_kbps)
                                                                                :   resources.getString(R.string.Track_Audio_Quality);

                if (currentQuality == StreamingQuality.MP3) {
                    setDescription(audioBitsTag);
                } else {
                    setDescription(String.format(audioBitsTag, qualityTag, currentTrack.getMaximumBitDepth(),
                                                                    currentTrack.getMaximumSamplingRate()));
                }
            }

            title.setText(currentTrack.getTitle());

            // With no separate album view, album and artist share the artist view's line. Album
            // comes first, and artist is appended after " - ".
            if (albumView == null) {
                String artistAlbumLabel = "";
                // For example, album "A" with artist "B" gives "A - B", only artist "B" gives "B",
                // and neither gives an empty line.
                if ( (currentTrack.getAlbumName() != null) && !StringUtils.isEmpty(currentTrack.getAlbumName())) {
                    artistAlbumLabel = currentTrack.getAlbumName();
                }

                if ( (currentTrack.getArtistName() != null) && !StringUtils.isEmpty(currentTrack.getArtistName())) {
                    // When artistAlbumLabel passes StringUtils.isEmpty, the artist name is used alone.
                    // Otherwise it is appended to the album.
                    artistAlbumLabel = StringUtils.isEmpty(artistAlbumLabel) ? currentTrack.getArtistName() : (artistAlbumLabel + " - " + currentTrack.getArtistName());
                }

                artistView.setText(artistAlbumLabel);
                // setSelected is what starts marquee scrolling on a TextView laid out for it.
                artistView.setSelected(true);
            } else {
                artistView.setText(currentTrack.getArtistName());
                albumView.setText(currentTrack.getAlbumName());
            }

            // Art comes from the playback controller for the current zone, not from the track;
            // when it returns null, the base class's default art resource is shown.
            Bitmap bitmap = playbackController.getAlbumArt(false, playbackController.getCurrentZone());

            if (bitmap != null) {
                artView.setImageBitmap(bitmap);
            } else {
                artView.setImageResource(getNowPlayingArtResId());
            }
        } else {
            // With no current track the views keep their previous contents.
            AppLog.error(logTag, "onTrackStarted - metadata was null");
        }
    }

    /**
     * Returns the {@link com.solrovia.playfi.sdk.player.PlayerTypes.MusicService} associated
     * with this Now Playing screen.
     *
     * @return The {@code MusicService} associated with this Now Playing screen.
     */
    @Override
    protected PlayerTypes.MusicService getAudioSource() {
        return PlayerTypes.MusicService.QOBUZ_TRACK;
    }

    /**
     * Returns whether or not the seek bar shall be added to the Now Playing screen.
     *
     * @return {@code true} if the seek bar shall be added to the Now Playing screen, or {@code false} if it shall be excluded.
     */
    @Override
    protected boolean hasSeekBar() {
        return true;
    }

    /**
     * Returns the title of the action bar for the Now Playing Screen.
     *
     * @return The title of the action bar for the Now Playing Screen.
     */
    @Override
    protected CharSequence getActionBarTitle() {
        return getString(R.string.Now_Playing);
    }

    /**
     * Returns The list of player controls buttons to be added to the control bar. The list is returned in the order
     * that the buttons will appear.
     *
     * @return a non-null list of {@link PlaybackControl}s
     */
    @Override
    protected ArrayList<PlaybackControl> getPlaybackControls() {
        // A new list is built on each call, so callers can change it without affecting later
        // calls.
        ArrayList<PlaybackControl> controls = new ArrayList<>();
        controls.add(PlaybackControl.REPEAT);
        controls.add(PlaybackControl.PREVIOUS_TRACK);
        controls.add(PlaybackControl.PLAY_PAUSE);
        controls.add(PlaybackControl.NEXT_TRACK);
        controls.add(PlaybackControl.SHUFFLE);
        return controls;
    }

    @Override
    protected boolean isShuffleOn() {
        // The shuffle state shown is whatever isPlaybackActive returns, and onShuffleClicked sets
        // the player to the opposite of that value.
        return qobuzPlayer.isPlaybackActive();
    }

    @Override
    protected RepeatMode getRepeatMode() {
        // The repeat mode shown comes from the player's getPlaybackState.
        return qobuzPlayer.getPlaybackState();
    }

    @Override
    protected void onShuffleClicked(View v) {
        // The player is updated before the base class shuffle handling runs.
        qobuzPlayer.setShuffle(!qobuzPlayer.isPlaybackActive());
        super.onShuffleClicked(v);
    }

    @Override
    protected void onRepeatClicked(View v) {
        // Calls stopPlayback on the player before the base class repeat handling runs.
        qobuzPlayer.stopPlayback();
        super.onRepeatClicked(v);
    }

    @Override
    protected boolean onSeekStarted(SeekBar seekbar) {
        // Passes the zone's current elapsed time to removeFromQueue, then returns the base class
        // result.
        qobuzPlayer.removeFromQueue(playbackController.getElapsedTime(getZone()));
        return super.onSeekStarted(seekbar);
    }

    @Override
    protected boolean disableSeekBar(SeekBar seekbar) {
        int progress = seekbar.getProgress();
        // user progress / 100 * track duration
        int seek = (int) (playbackController.getDuration(getZone()) * (progress * 0.01));

        qobuzPlayer.moveInQueue(seek);
        // Returns false after every seek; a zero duration sends a seek of 0.
        return false;
    }
}

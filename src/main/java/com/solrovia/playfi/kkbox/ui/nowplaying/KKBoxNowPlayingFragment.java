package com.solrovia.playfi.kkbox.ui.nowplaying;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.kkbox.KKBoxManager;
import com.solrovia.playfi.sdk.kkbox.KkboxTrack;
import com.solrovia.playfi.sdk.kkbox.KKBoxTypes.PlaybackMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import com.solrovia.playfi.widget.NowPlayingFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import org.apache.commons.lang3.StringUtils;

/**
 * A {@link NowPlayingFragment} subclass to render the KKBOX Now Playing.
 */
public class KKBoxNowPlayingFragment extends NowPlayingFragment {
    /**
     * Assigned in onNowPlayingCreated; getActionBarTitle and shouldUpdateAlbumArt use it without a
     * null check, so they rely on that having run.
     */
    private KKBoxManager kkboxManager;

    /**
     * Track that has currently been rendered by KKBox.
     */
    private KkboxTrack currentTrack;

    /**
     * @return the kkbox Source
     */
    @Override
    protected MusicService getAudioSource() {
        return MusicService.KKBOX_MEDIA;
    }

    /**
     * @return the action bar title
     */
    @Override
    protected CharSequence getActionBarTitle() {
        // Stays null in any other play mode, or in channel mode when there is no current channel.
        CharSequence title = null;
        if (kkboxManager.getPlayMode() == PlaybackMode.CHANNEL_MODE) {
            if (kkboxManager.getCurrentChannel() != null) {
                title = kkboxManager.getCurrentChannel().getName();
            }
        } else if (kkboxManager.getPlayMode() == PlaybackMode.SONG_MODE) {
            // In song mode the title is the session id; PredictiveSearchResultFragment stores its
            // search query there after each play attempt.
            title = kkboxManager.getSessionId();
        }

        return title;
    }

    /**
     * @return the active Zone
     */
    @Override
    protected ZoneLayout getZone() {
        return playFiManager.getActiveZone();
    }

    /**
     * @return Theme resource ID
     */
    @Override
    protected int getThemeResId() {
        return R.style.Theme_KKBox_NowPlaying;
    }

    /**
     * @return the logo drawable resource ID for the service
     */
    @Override
    protected int getServiceIconResId() {
        return R.drawable.kkbox_now_playing_logo;
    }

    /**
     * @return the status bar color resource ID for the service
     */
    @Override
    protected int getStatusBarColorResId() {
        return R.color.kkbox_material_now_playing_colorPrimaryDark;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getDefaultStatusBarColorResId() {
        return R.color.kkbox_material_colorPrimaryDark;
    }

    /**
     * @return the action bar color resource ID for the service
     */
    @Override
    protected int getActionBarColorResId() {
        return R.color.kkbox_material_now_playing_colorPrimary;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getDefaultActionBarColorResId() {
        return R.color.kkbox_material_colorPrimary;
    }

    @Override
    protected boolean hasSeekBar() {
        return true;
    }

    @Override
    protected void onNowPlayingCreated(Bundle savedInstanceState) {
        super.onNowPlayingCreated(savedInstanceState);
        // This fragment keeps its own menu items.
        kkboxManager = KKBoxManager.getInstance();
        setHasOptionsMenu(true);
    }

    @Override
    protected void saveViewState(Bundle saveState) {
        // No state to save
    }

    @Override
    protected void restoreViewState(Bundle savedState) {
        // No state to restore
    }

    /**
     * Caches the manager's current song in currentTrack so shouldUpdateAlbumArt can later tell
     * whether it is still playing. A null song leaves every view unchanged and only logs a
     * warning.
     */
    @Override
    protected void updateNowPlayingViews(ImageView albumArt, TextView songTitle, TextView songSubtitle,
                                         TextView albumTitle, boolean cancellable) {
        // Get the song metadata
        this.currentTrack = KKBoxManager.getInstance().getCurrentSong();

        // Update the UI
        if (this.currentTrack != null) {
            // update song title
            songTitle.setText(this.currentTrack.getTitle());

            // update song subtitle / album title
            if (albumTitle == null) {
                // compact layout
                String subTitle = "";
                // Joins artist and album with " - ", adding the separator only when subTitle
                // already passes the same check as the album; e.g. artist "A" and album "B" give
                // "A - B", and a skipped artist leaves just "B".
                if (!StringUtils.isEmpty(this.currentTrack.getArtist())) {
                    subTitle = this.currentTrack.getArtist();
                }
                if (!StringUtils.isEmpty(this.currentTrack.getAlbum())) {
                    if (!StringUtils.isEmpty(subTitle)) {
                        subTitle += " - ";
                    }
                    subTitle += this.currentTrack.getAlbum();
                }
                songSubtitle.setText(subTitle);
                // A TextView only scrolls a marquee ellipsis while selected, which matters for the
                // long joined subtitle if the layout uses one.
                songSubtitle.setSelected(true);
            } else {
                // dual text view layout
                songSubtitle.setText(this.currentTrack.getArtist());
                albumTitle.setText(this.currentTrack.getAlbum());
            }

            // update album art
            Bitmap bitmap = PlayerManager.getInstance().getAlbumArt(false, playFiManager.getActiveZone());
            // With no loaded bitmap, the service's default now-playing art is shown instead.
            if (bitmap != null) {
                albumArt.setImageBitmap(bitmap);
            } else {
                albumArt.setImageResource(getNowPlayingArtResId());
            }
        } else {
            AppLog.w(logTag, "onTrackStarted - metadata was null");
        }
    }

    @Override
    protected ArrayList<PlaybackControl> getPlaybackControls() {
        // A new list is built on every call, so callers may change it freely.
        ArrayList<PlaybackControl> playbackControls = new ArrayList<>();
        playbackControls.add(PlaybackControl.PREVIOUS_TRACK);
        playbackControls.add(PlaybackControl.PLAY_PAUSE);
        playbackControls.add(PlaybackControl.NEXT_TRACK);

        return playbackControls;
    }

    /**
     * Determines whether Album Art should be presented to the user, i.e. whether {@link #currentTrack} is still the
     * song that KKBox is currently playing.
     *
     * @return true if {@link #currentTrack} is still the current song
     */
    @Override
    protected boolean shouldUpdateAlbumArt() {
        return this.currentTrack != null && this.currentTrack.equals(this.kkboxManager.getCurrentSong());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        AppLog.d(logTag, "onCreateOptionsMenu [" + this + "]");
        // Same logout menu that PredictiveSearchResultFragment inflates.
        menuInflater.inflate(R.menu.kkbox_logout_menu, menu);
    }
}

/*
 * Shared base for the Deezer now-playing screens: it fills the title, artist/album text and album
 * art from DeezerService's current track, and supplies the Deezer theme, colors, icons and a queue
 * menu. onNowPlayingCreated must run first, because it sets deezerManager and the premium message
 * that later callbacks read. updateNowPlayingViews records the track it drew in currentTrack, and
 * shouldUpdateAlbumArt compares that track with the service. Next-track presses are checked
 * through a playback controller command; a refused skip broadcasts a skip-limit intent instead of
 * advancing.
 */
package com.solrovia.playfi.deezer.ui.nowplaying;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.deezer.Track;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.widget.NowPlayingFragment;
import com.polk.playfi.R;
import org.apache.commons.lang3.StringUtils;

public abstract class AbsDeezerNowPlayingFragment extends NowPlayingFragment {

    private final String packageName = "com.solrovia.playfi";
    private final String logTag = "AbsDeezerNowPlayingFragment - ";

    /**
     * Package-private and assigned in onNowPlayingCreated; the track subclass calls through it, so
     * it is null until that hook has run.
     */
    DeezerService deezerManager;

    /**
     * Last track drawn by updateNowPlayingViews, which shouldUpdateAlbumArt checks against the
     * service's current track.
     */
    private Track currentTrack;

    private String premiumMessage;

    // sub classes should override to return -1 to not show a menu
    protected int getMenuResId() {
        return R.menu.generic_queue_menu;
    }

    @Override
    protected void onNowPlayingCreated(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        deezerManager = DeezerService.getInstance();
        // Read once here; updateNowPlayingViews shows it as the description whenever
        // isDescriptionEnabled is true.
        premiumMessage = getString(R.string.Enter_A_World_Of_Unlimited_Music_With_Deezer_Premium);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppLog.debug(packageName, logTag + " onCreateOptionsMenu [" + this + "]");
        int menuID = getMenuResId();
        // A negative id, such as the -1 returned by the artist, radio and user subclasses,
        // inflates nothing; the superclass is still called either way.
        if (menuID >= 0) {
            inflater.inflate(menuID, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected boolean shouldUpdateAlbumArt() {
        // False when nothing has been drawn yet or when the service has moved on to another track,
        // so art refreshes only for the track these views show.
        return currentTrack != null && currentTrack.equals(deezerManager.getCurrentTrack());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the zone is neither playing nor paused, every menu item only shows the
        // end-of-playlist toast and is reported as consumed, including items the superclass would
        // handle.
        if (!playbackController.isPlaying(getZone()) && !playbackController.isPaused(getZone())) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.Reached_the_end_of_the_playlist, Toast.LENGTH_SHORT).show();
            return true;
        }

        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_queue:
                // Ask for the now playing queue to be shown
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.deezer.now_playing_queue_fragment");
                // The queue is requested by a local broadcast; the receiver of this action is what
                // shows it.
                getLocalBroadcastManager().sendBroadcast(intent);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected SpeakerEnums.ZoneLayout getZone() {
        return zoneController.getZone();
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Deezer;
    }

    @Override
    protected int getDefaultActionBarColorResId() {
        return R.color.deezer_material_colorPrimary;
    }

    @Override
    protected int getDefaultStatusBarColorResId() {
        return R.color.deezer_material_colorPrimaryDark;
    }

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
        return R.drawable.deezer_list_icon;
    }

    @Override
    protected void restoreViewState(Bundle savedInstanceState) {
    }

    @Override
    protected void saveViewState(Bundle outState) {
    }

    @Override
    protected void onNextClicked(View view) {
        // The controller's result is cast straight to Boolean, so this command must return a
        // non-null Boolean.
        boolean isAllowed = (Boolean) playbackController.dispatchCommand(391802,
                new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", zoneController.getZone(), true});
        if (isAllowed) {
            super.onNextClicked(view);
        } else {
            // The superclass is not called on refusal, so the track does not advance; a local
            // broadcast reports the reached skip limit instead.
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.deezer.skip_limit_reached");
            getLocalBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    protected void updateNowPlayingViews(ImageView albumART, TextView titleView, TextView artistView,
                                         TextView albumView, boolean musicChanged) {
        currentTrack = DeezerService.getInstance().getCurrentTrack();

        if (currentTrack != null) {
            titleView.setText(currentTrack.getTitle());

            if (isDescriptionEnabled()) {
                setDescription(premiumMessage);
            }

            // Without an album view, album and artist share artistView: album "A" and artist "B"
            // give "A - B", an empty album gives just "B", and neither gives an empty string.
            if (albumView == null) {
                String text = "";
                if (currentTrack.getAlbum() != null && StringUtils.isNotEmpty(currentTrack.getAlbum().getAlbumTitle())) {
                    text = currentTrack.getAlbum().getAlbumTitle();
                }
                if (currentTrack.getArtist() != null && StringUtils.isNotEmpty(currentTrack.getArtist().getArtistName())) {
                    if (StringUtils.isNotEmpty(text)) {
                        text += " - ";
                    }
                    text += currentTrack.getArtist().getArtistName();
                }
                artistView.setText(text);
                artistView.setSelected(true);   // Makes marqueeing work
            } else {
                artistView.setText(currentTrack.getArtist().getArtistName());
                albumView.setText(currentTrack.getAlbum().getAlbumTitle());
            }

            // Art comes from the playback controller for the zone; when it has none, the fallback
            // from getNowPlayingArtResId is shown.
            Bitmap artBitmap = playbackController.getAlbumArt(false, zoneController.getZone());
            if (artBitmap != null) {
                albumART.setImageBitmap(artBitmap);
            } else {
                albumART.setImageResource(getNowPlayingArtResId());
            }
        } else {
            // When the service has no current track, the views keep their previous content.
            AppLog.error(packageName, "onTrackStarted - metadata was null");
        }
    }
}

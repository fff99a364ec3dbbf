/*
 * Base for the now-playing screens of JukeService playback. It supplies theme, colour and icon
 * resources to NowPlayingFragment and fills the title, the artist and album lines, the description
 * and the album art from the service's current track. onNowPlayingCreated must run first, since it
 * sets jukeManager and picks restrictionMessage, which later callbacks read. updateNowPlayingViews
 * refreshes currentTrack on each call, and shouldUpdateAlbumArt, isDescriptionEnabled and the
 * overflow action all read that cached value. Menu actions are sent out as local broadcasts rather
 * than handled here.
 */
package com.solrovia.playfi.juke.ui.nowplaying;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.juke.ui.JukeContextMenuDialogFragment;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.sdk.juke.Track;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.widget.NowPlayingFragment;
import com.polk.playfi.R;
import org.apache.commons.lang3.StringUtils;

public abstract class AbsJukeNowPlayingFragment extends NowPlayingFragment {
    /**
     * Passed as the tag argument to both AppLog calls in this class; it is not used to look up any
     * package.
     */
    private final String packageName = "com.solrovia.playfi";
    private final String logPrefix = "AbsJukeNowPlayingFragment - ";

    /**
     * Chosen once in onNowPlayingCreated and shown only when isDescriptionEnabled holds; it is not
     * recomputed if the playback state changes later.
     */
    private String restrictionMessage;

    /**
     * Cached copy of the service's current track, replaced at the start of each
     * updateNowPlayingViews call; it is null before the first call or when the service has no
     * track.
     */
    private Track currentTrack;

    protected JukeService jukeManager;

    /**
     * Subclasses may override this; onCreateOptionsMenu inflates only when the id is zero or more,
     * so returning a negative value skips inflation.
     */
    protected int getMenuResource() {
        return R.menu.juke_nowplaying_menu;
    }

    @Override
    protected void onNowPlayingCreated(Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        jukeManager = JukeService.getInstance();

        // The isPlaying value at creation time decides the text: true gives the
        // no-streaming-rights description, false gives the subscription-expired description.
        restrictionMessage = jukeManager.isPlaying() ? getString(R.string.No_Streaming_Rights_Description) : getString(R.string.Subscription_Expired_Description);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppLog.debug(packageName, logPrefix + " onCreateOptionsMenu [" + this + "]");
        int menuId = getMenuResource();
        if (menuId >= 0) {
            inflater.inflate(menuId, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Juke;
    }

    @Override
    protected int getDefaultActionBarColorResId() {
        return R.color.juke_material_colorPrimary;
    }

    @Override
    protected int getDefaultStatusBarColorResId() {
        return R.color.juke_material_colorPrimaryDark;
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
        return R.drawable.juke_list_icon;
    }

    /**
     * Left empty, so nothing is written to the bundle, and restoreViewState below reads nothing
     * back.
     */
    @Override
    protected void saveViewState(Bundle state) {

    }

    @Override
    protected void restoreViewState(Bundle state) {

    }

    @Override
    protected boolean shouldUpdateAlbumArt() {
        // Art is updated only while the cached track still equals the service's current track;
        // with a null cache this returns false.
        return currentTrack != null && currentTrack.equals(jukeManager.getCurrentTrack());
    }

    @Override
    protected boolean isOverlayForced() {
        return true;
    }

    @Override
    protected boolean isDescriptionEnabled() {
        // True when the current track is only a sample
        return (currentTrack != null && currentTrack.isSample());
    }

    /**
     * Reached only from the overflow item after a null check on currentTrack, because the track is
     * dereferenced here without a check. It broadcasts a NOW_PLAYING context-menu request with the
     * track's name as title and the track as item info. The tag sent is the parent fragment's tag
     * when there is a parent, otherwise this fragment's own tag.
     */
    void isSeekRestricted() {
        Track mTrack = currentTrack;

        Intent intent = new Intent("com.solrovia.playfi.juke.launch_context_menu_dialog_intent_action");
        intent.putExtra("com.solrovia.playfi.juke.extra.context_menu_title", mTrack.getName());
        intent.putExtra("com.solrovia.playfi.juke.extra.context_menu_type", JukeContextMenuDialogFragment.ContextMenuType.NOW_PLAYING);
        intent.putExtra("com.solrovia.playfi.juke.extra.item_info", mTrack);
        if(getParentFragment() != null) {
            intent.putExtra("com.solrovia.playfi.juke.fragment_tag", getParentFragment().getTag());
        } else {
            intent.putExtra("com.solrovia.playfi.juke.fragment_tag", getTag());
        }
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, so both the toast branch and the queue item report the event as
        // consumed.
        boolean handled = true;
        // Menu items are acted on only when the zone is active or prepared. Otherwise
        // only the toast is shown, and true is still returned.
        if (PlayerManager.getInstance().isActive(getZone()) || PlayerManager.getInstance().isPrepared(getZone())) {
            switch (item.getItemId()) {
                case R.id.action_queue:
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.juke.now_playing_queue");
                    getLocalBroadcastManager().sendBroadcast(intent);
                    break;
                case R.id.icon_actionOverfow:
                    if (currentTrack != null) {
                        isSeekRestricted();
                    } else {
                        // With no track there is nothing to build the menu from, so the item is
                        // reported to the framework as unhandled.
                        handled = false;
                    }
                    break;
                default:
                    handled = super.onOptionsItemSelected(item);
                    break;
            }
        } else {
            Toast.makeText(getActivity().getApplicationContext(), R.string.Reached_the_end_of_the_playlist, Toast.LENGTH_SHORT).show();
        }

        return handled;
    }

    @Override
    protected void updateNowPlayingViews(ImageView albumArtView, TextView titleTextView, TextView line2TextView,
                                             TextView line3TextView, boolean isLandscape) {

        // Read fresh on every refresh and stored, so the other methods see the track most recently
        // shown.
        currentTrack = JukeService.getInstance().getCurrentTrack();


        if (currentTrack != null) {

            titleTextView.setText(currentTrack.getName());

            if (line3TextView == null) {
                String val = "";

                if (currentTrack.getAlbumName() != null && !StringUtils.isEmpty(currentTrack.getAlbumName())) {
                    val = currentTrack.getAlbumName();
                }

                if (currentTrack.getArtistName() != null && !StringUtils.isEmpty(currentTrack.getArtistName())) {
                    if (!StringUtils.isEmpty(val)) {
                        val += " - ";
                    }

                    val += currentTrack.getArtistName();
                }

                line2TextView.setText(val);
                // A TextView with marquee ellipsizing scrolls only while it is selected, so the
                // joined text can scroll when it is too long.
                line2TextView.setSelected(true);
            } else {
                line2TextView.setText(currentTrack.getArtistName());
                line3TextView.setText(currentTrack.getAlbumName());
            }

            // Only sample tracks get the restriction text; for other tracks setDescription is not
            // called, so any description set earlier stays.
            if (isDescriptionEnabled()) {
                setDescription(restrictionMessage);
            }

            // Art comes from PlayerManager for the application's active zone, not from the Track;
            // when no bitmap is available, the now-playing placeholder resource is shown.
            Bitmap bitmap = PlayerManager.getInstance().getAlbumArt(false, ApplicationSingleton.getInstance().getActiveZone());
            if (bitmap != null) {
                albumArtView.setImageBitmap(bitmap);
            } else {
                albumArtView.setImageResource(getNowPlayingArtResId());
            }
        } else {
            // The views are left untouched here, so they keep their previous text and art.
            AppLog.error(packageName, "onTrackStarted - metadata was null");
        }
    }

    @Override
    protected SpeakerEnums.ZoneLayout getZone() {
        // This zone also feeds the active or prepared check in onOptionsItemSelected.
        return ApplicationSingleton.getInstance().getActiveZone();
    }
}

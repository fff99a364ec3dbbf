/*
 * Lists the user's MP3 tracks by filling in the shared track-list base with a per-item track
 * loader, a title, success and failure broadcast action names, a log tag and the track menu.
 * Loading a single track goes through the service field, which looks the track up by its integer
 * id. The base handles paging, list building and menus.
 */
package com.solrovia.playfi.deezer.ui.mymp3;

import com.solrovia.playfi.deezer.ui.widgets.AbsTracksFragment;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.deezer.DeezerTrack;
import com.polk.playfi.R;

/**
 * Fragment for display a list of MyMp3 tracks.
 */
public class MyMp3Fragment extends AbsTracksFragment{

    @Override
    public DeezerTrack loadTrack(DeezerService manager, int itemId, Object itemExtra) {
        // The track is fetched from the service by its integer id.
        return deezerManager.getTrack(itemId);
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.My_MP3);
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.deezer.ui.mymp3.tracks_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.deezer.ui.mymp3.tracks_fail";
    }

    @Override
    protected String getLogTag() {
        return "MyMp3Fragment";
    }

    @Override
    protected int getOptionsMenuRes() {
        return R.menu.deezer_track_menu;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}

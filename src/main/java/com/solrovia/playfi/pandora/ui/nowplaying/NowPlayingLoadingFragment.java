package com.solrovia.playfi.pandora.ui.nowplaying;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.polk.playfi.R;

/**
 * Shown while a station is being loaded for Now Playing: a loading layout.
 */
public class NowPlayingLoadingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.generic_fragment_loading, container, false);
    }
}

/*
 * Shows the shared generic loading layout as a placeholder; it is inflated without attaching to
 * the container, which the fragment manager does.
 */
package com.solrovia.playfi.rhapsody.ui.nowplaying;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.polk.playfi.R;

public class NowPlayingLoadingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.generic_fragment_loading, container, false);
    }
}

package com.solrovia.playfi.dlna.nowplaying;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.polk.playfi.R;

/**
 * A common {@link android.support.v4.app.Fragment} used to display a loading indicator while we wait to load the
 * {@link com.solrovia.playfi.widget.NowPlayingFragment}.
 */
public class LoadingFragment extends Fragment
{

    /**
     * Inflates the generic loading layout.
     *
     * @param inflater           The LayoutInflater used to inflate the layout.
     * @param container          A handle to the parent ViewGroup in which the fragment's ui is configured.
     * @param savedInstanceState If non-null, the fragment is being re-created from a previous saved state.
     * @return The base level {@link View} which contains all the graphics used in the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view; the
        // container only supplies layout parameters.
        return inflater.inflate(R.layout.generic_fragment_loading, container, false);
    }
}

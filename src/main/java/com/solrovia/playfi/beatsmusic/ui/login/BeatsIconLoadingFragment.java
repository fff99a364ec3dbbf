/*
 * Shows a loading screen with the Beats Music icon: it clears the support action bar title,
 * enables the up arrow, sets the Beats icon and inflates the loading layout.
 */
package com.solrovia.playfi.beatsmusic.ui.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.polk.playfi.R;

/**
 * A fragment which shows the Beats Music icon loading screen.
 */
public class BeatsIconLoadingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be an AppCompatActivity, or this cast throws ClassCastException.
        android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.beats_ab_main_icon);
        return inflater.inflate(R.layout.beatsmusic_icon_loading_layout, container, false);
    }
}

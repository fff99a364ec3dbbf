/*
 * Shows a placeholder while content loads. When its view is created, it clears the hosting
 * AppCompat activity's action-bar title and turns on the up arrow. It then inflates the generic
 * loading layout without attaching it to the container.
 */
package com.solrovia.playfi.mediabrowser.ui.nowplaying;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.polk.playfi.R;

/**
 * Simple placeholder Fragment that shows a loading layout.
 */
public class LoadingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FragmentActivity activity = this.getActivity();
        // Hosts that are not an AppCompatActivity skip the action-bar setup and still get the
        // loading layout.
        if (activity instanceof AppCompatActivity) {
            ActionBar actionbar = ((AppCompatActivity) activity).getSupportActionBar();
            actionbar.setTitle("");
            (actionbar).setDisplayHomeAsUpEnabled(true);
        }

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.generic_fragment_loading, container, false);
    }
}

/*
 * Shows a loading placeholder by inflating the generic loading layout with the Juke
 * loading-progress theme. When the host is an AppCompatActivity, it also clears the action bar
 * title, enables the up arrow and replaces the icon with a transparent drawable.
 */
package com.solrovia.playfi.juke.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.polk.playfi.R;

public class LoadingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int theme = R.style.Theme_Juke_LoadingProgress;
        // Wrapping the inflater's context applies the loading theme to this layout only, leaving
        // the activity's theme unchanged.
        Context contextThemeWrapper = new ContextThemeWrapper(inflater.getContext(), theme);

        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            // Up arrow in action bar, empty app bar title
            ActionBar supportActionBar = ((AppCompatActivity)activity).getSupportActionBar();
            // The title is blanked rather than hidden, so while loading the bar shows only the up
            // arrow.
            supportActionBar.setTitle("");
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            // Set a transparent icon
            supportActionBar.setIcon(new ColorDrawable(ContextCompat.getColor(contextThemeWrapper, android.R.color.transparent)));
        }

        // Themed inflater from the ContextThemeWrapper
        LayoutInflater localInflater = (LayoutInflater) contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the layout with the themed inflater
        return localInflater.inflate(R.layout.generic_fragment_loading, container, false);
    }

}

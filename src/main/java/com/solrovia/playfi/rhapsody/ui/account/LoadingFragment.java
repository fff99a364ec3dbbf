/*
 * Shows a themed loading screen: when its view is created, it blanks the host's action bar title
 * and icon, enables the up arrow, and inflates the icon loading layout with the home theme.
 */
package com.solrovia.playfi.rhapsody.ui.account;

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

/**
 * The Loading Page for Rhapsody.
 */
public class LoadingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Wrapping the inflater's context in the home style makes the views inflated below use
        // that theme instead of the activity's.
        final ContextThemeWrapper themedContext = new ContextThemeWrapper(inflater.getContext(), R.style.Theme_Rhapsody_Home);

        FragmentActivity activity = getActivity();
        // The action bar is changed only when an AppCompatActivity hosts the fragment; any other
        // host, or none, goes straight to inflation.
        if(activity != null && activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(true); // Set up action bar for back button
                actionBar.setIcon(new ColorDrawable(ContextCompat.getColor(themedContext, android.R.color.transparent)));
            }
        }

        // The inflater comes from the themed context rather than the one passed in, so the theme
        // set above takes effect.
        LayoutInflater themeAwareInflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return themeAwareInflater.inflate(R.layout.generic_fragment_icon_loading, container, false);
    }

}

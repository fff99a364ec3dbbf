/*
 * Fragment whose whole view is a progress layout inflated through a themed context. Creating the
 * view also blanks the support action bar title, shows its up arrow and replaces its icon with a
 * transparent drawable. It keeps no state and starts no work, so it only displays while other code
 * does the loading.
 */
package com.solrovia.playfi.juke.ui.fragments;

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
 * Shows the Juke loading layout.
 */
public class LoadingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Create a new Context with the Juke loading Theme and inflate the layout with it
        Context themedContext = new ContextThemeWrapper(inflater.getContext(),
                R.style.Theme_Juke_LoadingProgress);

        // The action bar is changed only when the host is an AppCompatActivity; any other host
        // just gets the inflated layout.
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            assert actionBar != null;
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(new ColorDrawable(ContextCompat.getColor(themedContext,
                    android.R.color.transparent)));
        }

        // Inflating with the wrapper's own LayoutInflater, not the one passed in, makes the layout
        // take its attributes from Theme_Juke_LoadingProgress.
        LayoutInflater themedInflater = (LayoutInflater) themedContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return themedInflater
                .inflate(R.layout.generic_fragment_icon_loading, container, false);
    }
}

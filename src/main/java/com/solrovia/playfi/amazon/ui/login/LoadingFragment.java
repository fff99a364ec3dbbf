/*
 * Shows a loading indicator inflated with Theme_Amazon and clears the action bar title and icon
 * while keeping the up arrow. It keeps no state and does no work besides building the view, so
 * each onCreateView call inflates a new view.
 */
package com.solrovia.playfi.amazon.ui.login;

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

// Fragment that shows a loading indicator with the Amazon theme.
public class LoadingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The themed context is used both for inflation and for resolving the transparent icon
        // colour.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(inflater.getContext(), R.style.Theme_Amazon);

        FragmentActivity activity = getActivity();
        // Action bar changes are skipped when the host is not an AppCompatActivity or has no
        // support action bar.
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setIcon(new ColorDrawable(ContextCompat.getColor(contextThemeWrapper, android.R.color.transparent)));
            }
        }

        //inflate the layout using the specific theme style settings
        LayoutInflater themedInflater = (LayoutInflater) contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the fragment manager attaches the returned view.
        return themedInflater.inflate(R.layout.generic_fragment_icon_loading, container, false);
    }
}

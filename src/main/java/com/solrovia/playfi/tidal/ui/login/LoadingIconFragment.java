/*
 * Shows a loading indicator layout under the Tidal theme. When hosted by an AppCompat activity, it
 * also clears the action bar title, enables the up arrow and makes the bar's icon transparent.
 */
package com.solrovia.playfi.tidal.ui.login;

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

public class LoadingIconFragment
        extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wrapping the inflater's context applies Theme_Tidal to both the inflated layout and the
        // color lookup below.
        Context context = new ContextThemeWrapper(inflater.getContext(), R.style.Theme_Tidal);

        FragmentActivity activity = this.getActivity();
        // A null activity, or one that is not an AppCompatActivity, fails this test, so the action
        // bar is left untouched.
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).
                    getSupportActionBar();
            assert actionBar != null;
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
        }
        // The inflater comes from the themed context so that the theme reaches the views;
        // attachToRoot is false because the fragment manager adds the returned view itself.
        LayoutInflater themedInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return themedInflater.inflate(R.layout.generic_fragment_icon_loading, container, false);
    }
}

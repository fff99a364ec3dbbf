/*
 * Inflates a loading layout under the Deezer theme and, when the host is an AppCompatActivity with
 * an action bar, sets that bar's title to the sign-in string, shows the up arrow and replaces its
 * icon with a transparent drawable.
 */
package com.solrovia.playfi.deezer.ui.account;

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

public class SignInFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The wrapped context supplies both the transparent icon color and the inflater below, so
        // the inflated views take Theme_Deezer attributes instead of the host's theme.
        Context themedContext = new ContextThemeWrapper(inflater.getContext(), R.style.Theme_Deezer);

        FragmentActivity parentActivity = getActivity();
        if (parentActivity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) parentActivity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.Sign_In));
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setIcon(new ColorDrawable(ContextCompat.getColor(themedContext, android.R.color.transparent)));
            }
        }

        LayoutInflater themedInflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return themedInflater.inflate(R.layout.generic_fragment_icon_loading, container, false);
    }
}

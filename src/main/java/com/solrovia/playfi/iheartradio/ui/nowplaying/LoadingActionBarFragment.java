package com.solrovia.playfi.iheartradio.ui.nowplaying;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.ApplicationSingleton;
import com.polk.playfi.R;

/**
 * A fragment used to display a basic loading view and set up the action bar when displaying iHeartRadio views.
 */
public class LoadingActionBarFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set Up the ActionBar.
        FragmentActivity activity = getActivity();
        // Action bar setup is skipped when the host is not an AppCompatActivity.
        // getSupportActionBar is assumed non-null.
        if(activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            // A transparent icon, so only the combined up indicator is visible.
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            actionBar.setHomeAsUpIndicator(getHomeIndicator());
        }

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.generic_fragment_loading, container, false);
    }

    /**
     * Get the home indicator for the action bar to use.
     *
     * @return An indicator to use in place of the Up button.
     */
    private Drawable getHomeIndicator() {
        // Merges the back arrow and the second drawable into the single drawable used as the up
        // indicator.
        return ApplicationSingleton.getInstance().combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.iheartradio_ab_main_icon);
    }
}

package com.solrovia.playfi.siriusxm.nowplaying;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.polk.playfi.R;

/**
 * Placeholder screen that shows a blank title, a back arrow and the shared loading layout.
 */
public class LoadingFragment extends Fragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // The action bar is set up only when the host is an AppCompatActivity. Any other host gets
        // just the layout.
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
            assert actionBar != null;
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);

            // hide the actionbar icon
            Drawable anIcon = new ColorDrawable(ContextCompat.getColor(
                    getContext(), android.R.color.transparent));
            // A transparent drawable takes the icon's place, so no logo shows next to the back
            // arrow.
            actionBar.setIcon(anIcon);

            // add the back arrow indicator
            actionBar.setHomeAsUpIndicator(getBackArrowDrawable());
        }

        // return the loading fragment's view
        return inflater.inflate(R.layout.generic_fragment_loading, container, false);
    }

    /**
     * Grabs the appropriate back arrow drawable
     * @return the drawable that is to be used
     * as the back arrow image
     */
    private Drawable getBackArrowDrawable() {
        return ContextCompat.getDrawable(getContext(), R.drawable.generic_noskin_ic_arrow_back_small);
    }


}

/*
 * Shows a signing-in wait screen: a centered progress spinner with a signing-in message under it.
 * When the host is an AppCompatActivity, the support action bar is also set up with an empty
 * title, the up arrow enabled, a transparent icon, and a combined back-and-main-icon drawable as
 * the up indicator. The view is built in a fixed order: the action bar is set up first, then the
 * loading layout is inflated, then the message is added inside its progress container.
 */
package com.solrovia.playfi.iheartradio.ui.login;

import android.graphics.Color;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrovia.playfi.ApplicationSingleton;
import com.polk.playfi.R;

/**
 * This fragment shows a {@link ProgressBar} for the user signing in.
 */
public class SigningInFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // Other hosts get the loading layout with no action bar changes at all.
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();

            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            // A transparent ColorDrawable empties the icon slot, so only the combined up indicator
            // set next shows artwork.
            actionBar.setIcon(new ColorDrawable(
                    getResources().getColor(android.R.color.transparent)));
            actionBar.setHomeAsUpIndicator(getBackIcon());
        }

        View fragment = inflater.inflate(R.layout.generic_fragment_icon_loading, container, false);

        RelativeLayout progressContainer = (RelativeLayout)fragment.findViewById(R.id.progressContainer);
        ProgressBar progressBar = (ProgressBar)fragment.findViewById(R.id.loading_progress_bar);
        // New WRAP_CONTENT params with CENTER_IN_PARENT replace the ones the layout gave the
        // spinner, so it sits in the middle of the container.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(layoutParams);

        // This is inflated without a parent, so the params built below give it its size; the top
        // margin of 20 is in pixels, and BELOW keeps the text under the spinner.
        TextView emptyTextView = (TextView)inflater.inflate(R.layout.generic_emptyview_text, null, false);
        emptyTextView.setText(R.string.IHeartRadio_Signing_In);
        emptyTextView.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams emptyTextLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        emptyTextLayoutParams.setMargins(0,20, 0, 0);
        emptyTextLayoutParams.addRule(RelativeLayout.BELOW, R.id.loading_progress_bar);
        emptyTextLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        progressContainer.addView(emptyTextView, emptyTextLayoutParams);

        return fragment;
    }

    /**
     * Returns a single {@link Drawable} combining the back arrow icon and the main menu icon.
     *
     * @return A {@link Drawable} combining a back arrow icon and the main menu icon.
     */
    private Drawable getBackIcon() {
        // This uses the same two drawables as getCurrentItem in the playlist fragments, so the up
        // indicator matches across these screens.
        return ApplicationSingleton.getInstance().combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.iheartradio_ab_main_icon);
    }

}

/*
 * Shows the screen for a user who has no saved Pandora stations and offers a button to create one.
 * While its view exists, the host's support action bar is made transparent with an up arrow and an
 * empty title, and onDestroyView sets the bar back to the Pandora primary color. Tapping the add
 * icon sends the create_station_fragment local broadcast rather than navigating by itself.
 */
package com.solrovia.playfi.pandora.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.polk.playfi.R;

public class NoSavedStationsFragment extends Fragment {

    /**
     * Created in onCreateView and reused in onDestroyView to resolve the primary color, so that
     * color is read through the Pandora theme.
     */
    private ContextThemeWrapper themeWrapper;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Obtained on attach so the click listener can broadcast without looking up a context
        // later.
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // The action bar is touched only when the host is an AppCompatActivity that actually has a
        // support action bar.
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle("");
            }
        }

        // Wraps the inflater's context in Theme_Pandora, and the layout is inflated through that
        // wrapper's inflater so the layout picks up the Pandora styles.
        themeWrapper = new ContextThemeWrapper(inflater.getContext(), R.style.Theme_Pandora);
        View view = ((LayoutInflater) themeWrapper
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.pandora_no_saved_stations_layout, container, false);


        final ImageButton addIcon = (ImageButton) view.findViewById(R.id.imgAddIcon);

        addIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.solrovia.playfi.pandora.create_station_fragment");
                broadcastManager.sendBroadcast(intent);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                // Puts an opaque Pandora-colored bar back before the view goes away, undoing the
                // transparent background set in onCreateView.
                actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(themeWrapper, R.color.pandora_material_colorPrimary)));
            }
        }
        super.onDestroyView();
    }

}

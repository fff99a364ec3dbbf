/*
 * Shows the Spotify Connect page: one button launches Spotify, another asks the host to open
 * speaker groups, and a text becomes a link to the Connect site. onCreateView sets up the action
 * bar with a combined back-and-Spotify icon and inflates the layout. onActivityCreated then wires
 * the views, and onDestroyView puts back the plain back arrow. The groups request goes out as a
 * local broadcast through the manager obtained in onAttach.
 */
package com.solrovia.playfi.spotify.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.polk.playfi.R;

/**
 * Shows the Spotify Connect page with buttons for Spotify and speaker groups.
 */
public class SpotifyConnectFragment extends Fragment {

    /* ********************************************************************************************/
    // region private constants
    private static String LOG_TAG = "com.solrovia.playfi.spotify";
    private static String LOG_PREFIX = "SpotifyConnectFragment - ";

    /**
     * Target of the anchor that setupViews wraps around the link text.
     */
    private static String SPOTIFY_CONNECT_URL = "http://www.spotify.com/connect";
    // endregion private constants

    /* ********************************************************************************************/
    // region Private Members
    private LocalBroadcastManager mBroadcastManager;
    // endregion Private Members

    /* ********************************************************************************************/
    // region Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The up indicator is a composite of the small back arrow and the Spotify badge;
        // onDestroyView undoes it.
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) fragmentActivity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.Spotify);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setHomeAsUpIndicator(ApplicationSingleton.getInstance().combineImages(
                        getResources(),
                        R.drawable.generic_noskin_ic_arrow_back_small,
                        R.drawable.spotify_ab_icon));
            }
        }

        return inflater.inflate(R.layout.spotify_fragment_connect, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, once the fragment's views are part of the activity hierarchy
        // that setupViews searches.
        setupViews();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // Restore the default up indicator.
        super.onDestroyView();
        FragmentActivity fragmentActivity = getActivity();

        if (fragmentActivity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) fragmentActivity).getSupportActionBar();
            if (actionBar != null) {
                // Replaces the composite icon so the screens that follow show the normal back
                // arrow.
                actionBar.setHomeAsUpIndicator(R.drawable.generic_noskin_ic_arrow_back);
            }
        }
    }
    // endregion Lifecycle

    /* ********************************************************************************************/
    // region UI Elements
    private void setupViews() {
        Activity activity = getActivity();

        // Looked up through the activity rather than the fragment view, so these ids must be
        // unique within the activity's hierarchy.
        Button openSpotifyButton = (Button) activity.findViewById(R.id.button1);
        openSpotifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.info(LOG_TAG, LOG_PREFIX + "onClick for Open Spotify");
                ApplicationSingleton.launchSpotify(getActivity());
            }
        });

        Button groupsButton = (Button) activity.findViewById(R.id.button2);
        groupsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.info(LOG_TAG, LOG_PREFIX + "onClick for Spotify Speaker Groups");
                sendGroupsBroadcast();
            }
        });

        // Make Spotify Connect page link work
        TextView preText = (TextView) activity.findViewById(R.id.link1);
        CharSequence text = preText.getText();
        // The view's existing text becomes the anchor text, wrapped in a font tag with the
        // resource colour.
        String html = "<font color=\"" + ContextCompat.getColor(activity, R.color.spotify_link_color) + "\"> <a href=\"" + SPOTIFY_CONNECT_URL + "\">" + text + "</a></font>";
        preText.setText(Html.fromHtml(html));
        // Without LinkMovementMethod the anchor would render but not respond to taps.
        preText.setMovementMethod(LinkMovementMethod.getInstance());
    }
    // endregion UI Elements

    /* ********************************************************************************************/
    // region Private Helper Methods
    private void sendGroupsBroadcast() {
        Intent intent;
        intent = new Intent();
        // SpotifyActivity maps this action to replacing the current screen with
        // SpotifyGroupsFragment, or queues it until that activity resumes.
        intent.setAction("com.solrovia.playfi.spotify.spotify_groups_fragment");
        mBroadcastManager.sendBroadcast(intent);
    }
    // endregion Private Helper Methods
}

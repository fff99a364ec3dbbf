/*
 * Tells the user the current media server could not be reached and offers two choices, searching
 * again or selecting another server, each sent as a local broadcast. onActivityCreated resolves
 * the highlight color and then binds views looked up on the activity, which also sets the DLNA
 * state to idle. A configuration change instead re-inflates the layout into the fragment's root
 * and rebinds. Both buttons broadcast the same action and differ only in the DlnaEventCode ordinal
 * placed in put_extra_data.
 */
package com.solrovia.playfi.dlna.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.dlna.DlnaEvent;
import com.solrovia.playfi.sdk.dlna.DlnaManager;
import com.polk.playfi.R;

/**
 * Provides server connection options if the app could not communicate with a previous server.
 */
public class NoConnectionToServerFragment extends Fragment {

    /*
     logging
     */
    private final String logTag = "com.solrovia.playfi";
    private final String logMessagePrefix = "NoConnectionToMediaServerFragment - ";


    /*
     private data
     */

    private TextView messageView;
    private Button searchButton;
    private Button selectServerButton;

    /**
     * Resource id from the theme; updateMessage passes getString of it to Color.parseColor, so it
     * must name a string resource that holds a color.
     */
    private int highlightColor;

    /**
     * Set in onAttach, which runs before the buttons exist, so the click listeners can use it.
     */
    private LocalBroadcastManager broadcastManager;


    /*
     fragment lifecycle
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug(logTag, logMessagePrefix + "onCreateView called");
        View rval = inflater.inflate(R.layout.dlna_activity_no_connection, container, false);

        // update the action bar title
        if (getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(this.getString(R.string.No_Connection_To_Server_Title));
        }

        return rval;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.debug(logTag, logMessagePrefix + "onActivityCreated called");
        super.onActivityCreated(savedInstanceState);

        // cache the highlight color
        resolveHighlightColor();

        // find my views
        findViews();
    }

    @Override
    public void onAttach(Activity activity) {
        AppLog.debug(logTag, logMessagePrefix + "onAttach called");
        super.onAttach(activity);
        broadcastManager = LocalBroadcastManager.getInstance(activity);
    }


    /*
     child view setup
     */

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // force a full re-bind of child views on orientation changes, make sure to get any new child
        // view resources for the current orientation
        bindViews(LayoutInflater.from(getActivity()), (ViewGroup) getView());
    }

    private void bindViews(LayoutInflater layoutInflater, ViewGroup rootView) {
        // explicitly remove all existing child views, then inflate new child views from our layout
        rootView.removeAllViewsInLayout();
        // Inflates into rootView, attaching the new children; the fields are then repointed so the
        // message and the listeners land on the new views.
        View view = layoutInflater.inflate(R.layout.dlna_activity_no_connection, rootView);

        // bind views
        messageView = (TextView) view.findViewById(android.R.id.text1);
        updateMessage(messageView);
        searchButton = (Button) view.findViewById(android.R.id.button1);
        selectServerButton = (Button) view.findViewById(android.R.id.button2);

        // setup click listeners
        setButtonListeners();
    }

    private void resolveHighlightColor() {
        TypedValue highlightColorResolver = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.highlight_text_color, highlightColorResolver, true);
        highlightColor = highlightColorResolver.resourceId;
    }

    private void findViews() {
        // Only this initial binding sets the state to idle; bindViews after a configuration change
        // does not.
        DlnaManager.getInstance().setState(DlnaEvent.ServerState.MEDIA_SERVER_IDLE);

        // initially bind views
        messageView = (TextView) getActivity().findViewById(android.R.id.text1);
        updateMessage(messageView);
        searchButton = (Button) getActivity().findViewById(android.R.id.button1);
        selectServerButton = (Button) getActivity().findViewById(android.R.id.button2);

        // setup click listeners
        setButtonListeners();
    }

    private void setButtonListeners() {
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* broadcast a search request */
                Intent intent = new Intent();
                // Same action for both buttons; receivers read the ONSEARCH or
                // ONSELECTANOTHERSERVER ordinal to tell them apart.
                intent.setAction("com.solrovia.playfi.dlna.no_connection_to_media_server_success");
                intent.putExtra("put_extra_data", DlnaMainActivity.DlnaEventCode.ONSEARCH.ordinal());
                broadcastManager.sendBroadcast(intent);
            }
        });

        selectServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* broadcast a request to select another server */
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.dlna.no_connection_to_media_server_success");
                intent.putExtra("put_extra_data", DlnaMainActivity.DlnaEventCode.ONSELECTANOTHERSERVER.ordinal());
                broadcastManager.sendBroadcast(intent);
            }
        });
    }

    private void updateMessage(TextView view) {
        // update dynamic text
        String serverName = "server";
        // A null current server makes this throw NullPointerException, which is logged; the
        // fallback name "server" is then shown.
        try {
            serverName = DlnaManager.getInstance().getCurrentServer().getDeviceName();
        } catch (NullPointerException e) {
            AppLog.error(logTag, logMessagePrefix + "NullPointerException while getting MediaServer");
        }
        // The message is the first string, a space, the highlighted server name, a space and the
        // second string.
        view.setText(TextUtils.concat(this.getString(R.string.No_Connection_To_Media_Server1) + " ",
                ApplicationSingleton.createColoredText(Color.parseColor(this.getString(highlightColor)), serverName),
                " " + this.getString(R.string.No_Connection_To_Media_Server2)));
    }

}

/*
 * Shows a screen saying no media server was reached on the current Wi-Fi network, with the
 * network's SSID in a theme highlight color and two buttons whose clicks are passed on as local
 * broadcasts. onAttach stores the LocalBroadcastManager the button listeners send through.
 * onActivityCreated resolves the highlight color before binding the views, because the message
 * text needs it, and binding also sets the shared DlnaManager state to idle. On a configuration
 * change the layout is inflated again into the root view, and the text and listeners are set up
 * anew.
 */
package com.solrovia.playfi.dlna.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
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
 * Fragment for the DLNA category of the app. Displays a message indicating that
 * no connection to a Media Server could be established with two buttons: one to
 * search again and one to open the Wi-Fi settings.
 */
public class NoMediaServerFragment extends Fragment {

    //--------------------------------------------------------------------------------------------------
    // Private Member Variables
    //--------------------------------------------------------------------------------------------------
    private final String packageName = "com.solrovia.playfi";
    private final String logTag = "NoConnectionToMediaServerFragment - ";
    private TextView messageView;
    private Button searchAgainButton;
    private Button wifiSettingsButton;
    /**
     * Resource id that the theme's highlight_text_color attribute points to; it stays 0 until
     * loadHighlightColor runs, so showSsidMessage must come after that call.
     */
    private int highlightColorResId;
    /**
     * Obtained in onAttach from the attaching activity; both click listeners send their events
     * through it.
     */
    private LocalBroadcastManager broadcastManager;


    //--------------------------------------------------------------------------------------------------
    // Public Methods
    //--------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.log(packageName, logTag + "onCreateView called");

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        final View view = inflater.inflate(R.layout.dlna_fragment_no_media_server, container, false);

        // Only an AppCompatActivity host offers the support action bar whose title is set here;
        // other hosts keep their title.
        if(getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.No_Media_Servers_Title);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        AppLog.log(packageName, logTag + "onActivityCreated called");

        super.onActivityCreated(savedInstanceState);

        // Must run before bindViews, since bindViews calls showSsidMessage, which reads
        // highlightColorResId.
        loadHighlightColor();
        bindViews();
    }

    @Override
    public void onAttach(Activity activity) {
        AppLog.log(packageName, logTag + "onAttach called");
        super.onAttach(activity);
        broadcastManager=LocalBroadcastManager.getInstance(activity);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // getView() is the root inflated in onCreateView; it is cast to ViewGroup, so the layout's
        // root must be one.
        setupView(LayoutInflater.from(getActivity()), (ViewGroup)getView());
    }

    //--------------------------------------------------------------------------------------------------
    // Private Methods
    //--------------------------------------------------------------------------------------------------
    /**
     * Creates the views for {@link NoMediaServerFragment} by using the specified {@code inflater} to
     * inflate this view into the specified {@link ViewGroup}
     * @param inflater used to inflate the layout
     * @param parentView container for the inflated layout
     */
    private void setupView(LayoutInflater inflater, ViewGroup parentView) {
        // Old children are removed first so the new inflation does not add a second copy of the
        // layout inside the root.
        parentView.removeAllViewsInLayout();

        // With a parent and no attachToRoot flag, inflate attaches the layout to parentView and
        // returns parentView, so the lookups below search the fresh children.
        final View view = inflater.inflate(R.layout.dlna_fragment_no_media_server, parentView);
        messageView = (TextView)view.findViewById(android.R.id.text1);
        showSsidMessage(messageView);

        searchAgainButton = (Button)view.findViewById(android.R.id.button1);
        wifiSettingsButton = (Button)view.findViewById(android.R.id.button2);

        // The buttons are new objects after re-inflation, so their listeners must be attached
        // again.
        setButtonListeners();
    }

    /**
     * Gets color from theme file
     */
    private void loadHighlightColor() {
        TypedValue typedValue = new TypedValue();
        // Passing true resolves references, so resourceId holds the resource the attribute finally
        // points to.
        getActivity().getTheme().resolveAttribute(R.attr.highlight_text_color, typedValue, true);
        highlightColorResId = typedValue.resourceId;
    }

    /**
     * Binds UI views.
     */
    private void bindViews(){
        // The shared DlnaManager state is set to MEDIA_SERVER_IDLE each time the views are bound
        // after activity creation.
        DlnaManager.getInstance().setState(DlnaEvent.ServerState.MEDIA_SERVER_IDLE);

        // Views are found through the activity, which works because by onActivityCreated the
        // fragment's view is part of the activity's hierarchy.
        messageView = (TextView)getActivity().findViewById(android.R.id.text1);
        showSsidMessage(messageView);

        searchAgainButton = (Button)getActivity().findViewById(android.R.id.button1);
        wifiSettingsButton = (Button)getActivity().findViewById(android.R.id.button2);

        setButtonListeners();
    }

    /**
     * Sets the button listeners.
     */
    private void setButtonListeners(){
        searchAgainButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent= new Intent();
                intent.setAction("com.solrovia.playfi.dlna.no_media_server_found_success");
                // The event travels as the enum ordinal, so the receiver must map it back with the
                // same DlnaEventCode order; reordering the constants changes the numbers sent.
                intent.putExtra("put_extra_data",DlnaMainActivity.DlnaEventCode.ONSEARCHFORMEDIASERVER.ordinal());
                broadcastManager.sendBroadcast(intent);
            }
        });

        wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent= new Intent();
                // Same action as the search button; only the extra value tells the two clicks
                // apart.
                intent.setAction("com.solrovia.playfi.dlna.no_media_server_found_success");
                intent.putExtra("put_extra_data",DlnaMainActivity.DlnaEventCode.ONWIFISETTINGS.ordinal());
                broadcastManager.sendBroadcast(intent);
            }
        });
    }

    /**
     * Retrieves and formats the current network SSID for display to the user.
     * @param view the view that shows the message
     */
    private void showSsidMessage(TextView view) {
        WifiManager wifiManager = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // WifiInfo.getSSID can return the name wrapped in double quotes, so stripQuotes is applied
        // before display.
        String ssid = ApplicationSingleton.getInstance().stripQuotes(wifiInfo.getSSID());

        // The highlight resource is read as text and parsed; Color.parseColor throws
        // IllegalArgumentException for text it cannot read as a color.
        int highlightColor = Color.parseColor(getString(highlightColorResId));

        CharSequence ssidCs = ApplicationSingleton.createColoredText(highlightColor, new CharSequence[]{ssid});

        // TextUtils.concat keeps the color span of ssidCs, so the result is the No_Media_Server
        // text, a space, then the SSID in the highlight color.
        CharSequence message = TextUtils.concat(getString(R.string.No_Media_Server) + " ", ssidCs);
        view.setText(message);
    }
}

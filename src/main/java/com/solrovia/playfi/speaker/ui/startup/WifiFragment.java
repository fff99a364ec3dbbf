/*
 * Waits until the device has Wi-Fi, then sends one local broadcast that this startup step is
 * complete. The check runs on each onResume and again for every message the PollingThread delivers
 * to WifiHandler while the fragment is resumed; the thread is created on resume and stopped on
 * pause and destroy. completionSent is reset in onAttach and keeps the broadcast to one per
 * attachment. The layout also shows an error icon and warning text when DeviceManager reports a
 * connection to a device network, and button1 opens system settings so the user can change
 * networks.
 */
package com.solrovia.playfi.speaker.ui.startup;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.PollingThread;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.solrovia.playfi.widget.ActionBarFragment;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;

public class WifiFragment extends ActionBarFragment {

    // ////////////////////////////////////////
    // VARIABLES
    // ////////////////////////////////////////

    private ApplicationSingleton applicationSingleton;
    private LocalBroadcastManager broadcastManager;

    /**
     * Non-null only between onResume and onPause; the null checks keep a second thread from
     * starting and stopPolling from being called twice.
     */
    private PollingThread pollingThread;
    private boolean completionSent;
    /**
     * Made once per attach and handed to each new PollingThread.
     */
    private WifiHandler wifiHandler;

    @BindView(R.id.icon_error)
    ImageView mErrorIcon;
    @BindView(R.id.text1)
    TextView mTextView1;

    private Unbinder unbinder;

    // ////////////////////////////////////////
    // Lifecycle Methods
    // ////////////////////////////////////////

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        completionSent = false;
        applicationSingleton = ApplicationSingleton.getInstance();
        broadcastManager = LocalBroadcastManager.getInstance(context);
        wifiHandler = new WifiHandler(this);
    }

    @Override
    public void onResume() {
        AppLog.debug(logTag, "onResume()");
        super.onResume();
        // Checks at once rather than waiting for the first poll, which also covers the return from
        // the settings screen opened by viewWifi.
        notifyIfWifiConnected();

        // polling for wifi connection
        if (pollingThread == null) {
            pollingThread = new PollingThread(wifiHandler, 1000L, "WifiFragment Thread");
            pollingThread.start();
        }

    }

    @Override
    public void onPause() {
        AppLog.debug(logTag, "onPause()");

        if (pollingThread != null) {
            pollingThread.stopPolling();
            pollingThread = null;
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        AppLog.debug(logTag, "onDestroy()");
        if (pollingThread != null) {
            pollingThread.stopPolling();
            pollingThread = null;
        }

        super.onDestroy();
    }

    @Override
    protected int getThemeResource() {
        return R.style.Theme_Brandable_Modular;
    }

    @Override
    protected View onCreateContentView(Context context, ViewGroup containerView, Bundle savedInstanceState) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.startup_fragment_wifi, containerView, false);

        unbinder = ButterKnife.bind(this, contentView);

        boolean isDevicesNetwork = DeviceManager.getInstance().isConnectedToDeviceNetwork();
        // Only this case changes the layout; otherwise the icon and text keep their layout
        // defaults.
        if (isDevicesNetwork) {
            mErrorIcon.setVisibility(View.VISIBLE);
            mTextView1.setText(R.string.This_device_is_directly_connected);
        }

        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }


    // ////////////////////////////////////
    // ActionBarFragment
    // ////////////////////////////////////

    @Override
    protected String createLogTag() {
        return "WifiFragment";
    }

    @Override
    protected boolean shouldShowActionBar() {
        return true;
    }

    @Override
    protected Drawable getActionBarIcon() {
        return ContextCompat.getDrawable(getThemedContext(), R.drawable.action_bar_speaker_brand_logo);
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return false;
    }

    @Override
    protected boolean isHomeShowEnabled() {
        return true;
    }

    // ////////////////////////////////////
    // User Interactions
    // ////////////////////////////////////

    /**
     * Opens the WiFi settings, or the wireless settings where those are preferred.
     */
    @OnClick(R.id.button1)
    public void viewWifi() {
        AppLog.debug(createLogTag(), "viewWifi()");

        // go to wifi settings
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        if (PlayFiController.getInstance().isAmazonDevice()) {
            intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        }
        startActivityForResult(intent, 0);
    }

    // ////////////////////////////////////
    // Logic Methods
    // ////////////////////////////////////

    private synchronized void notifyIfWifiConnected() {
        // The method is synchronized on the fragment, so the test and the set of completionSent
        // happen together for any caller; once the flag is set, later checks do nothing while
        // Wi-Fi stays up.
        boolean isWifiConnected = applicationSingleton.isWifiConnected();
        if (isWifiConnected && !completionSent) {
            completionSent = true;

            final Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.speaker.startup.wifi_fragment_complete");
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Holds the fragment weakly so queued messages don't keep a detached fragment alive; the
     * no-argument Handler constructor ties it to the looper of the thread running onAttach.
     */
    private static class WifiHandler extends Handler {
        private final WeakReference<WifiFragment> fragmentRef;

        private WifiHandler(WifiFragment fragment) {
            super();
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message contents are ignored, and any message triggers a check; once the fragment
            // has been collected, nothing happens.
            WifiFragment wifiFragment = fragmentRef.get();
            if (wifiFragment != null) {
                wifiFragment.notifyIfWifiConnected();
            }
        }
    }

}

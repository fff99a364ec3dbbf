package com.solrovia.playfi.sdk.dlna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Restarts the media server search when the Wi-Fi connects again: the engine takes the new
 * address and starts the bridge on it.
 */
class DLNAWifiConnectionMonitor extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null && wifi.isConnected()) {
            PlayFiDlnaSingleton engine = PlayFiDlnaSingleton.getInstance();
            engine.updateIpAddress();
            engine.initializeAsync();
        }
    }
}

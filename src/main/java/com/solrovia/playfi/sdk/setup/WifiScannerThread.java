/*
 * Loops on its own thread, asking WifiManager to scan and splitting each result list by the
 * singleton's isPlayFiSsid test. Speaker networks go to setScanResults. Every other named network
 * becomes an AccessPoint, marked connected when its BSSID matches the phone's, and goes to
 * setRouters. terminate clears a volatile flag that the loop checks before publishing and before
 * each pass.
 */
package com.solrovia.playfi.sdk.setup;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for Wi-Fi networks every few seconds until terminated, and hands the results to the setup
 * singleton: the speakers' own networks as speakers waiting for setup, the others as home
 * networks.
 */
class WifiScannerThread implements Runnable {

    /**
     * Pause between passes, so a new network shows up roughly three seconds after the previous
     * pass.
     */
    private static final long SCAN_INTERVAL_MS = 3000;

    private final Context context;
    private volatile boolean running = true;

    WifiScannerThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        PlayFiSetupSingleton setup = PlayFiSetupSingleton.getInstance();
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        while (running) {
            wifiManager.startScan();
            List<ScanResult> results = wifiManager.getScanResults();
            WifiInfo connection = wifiManager.getConnectionInfo();
            // Without connection info this is null, and equalsIgnoreCase(null) is false, so no
            // router is then marked connected.
            String connectedBssid = connection == null ? null : connection.getBSSID();
            List<ScanResult> speakers = new ArrayList<>();
            List<AccessPoint> routers = new ArrayList<>();
            if (results != null) {
                for (ScanResult result : results) {
                    if (result.SSID == null || result.SSID.isEmpty() || result.BSSID == null) {
                        continue;
                    }
                    if (setup.isPlayFiSsid(result.SSID)) {
                        speakers.add(result);
                    } else {
                        routers.add(new AccessPoint(result, result.BSSID.equalsIgnoreCase(connectedBssid)));
                    }
                }
            }
            // Checked again so that a terminate during the pass publishes nothing.
            if (!running) {
                break;
            }
            setup.setRouters(routers);
            setup.setScanResults(speakers);
            try {
                Thread.sleep(SCAN_INTERVAL_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    void terminate() {
        running = false;
    }
}

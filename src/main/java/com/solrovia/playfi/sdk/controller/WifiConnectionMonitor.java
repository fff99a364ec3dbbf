/*
 * Reacts to Wi-Fi broadcasts by bringing the PlayFi singleton's network state in line with the
 * current connection. onReceive fetches the singleton on every call, ignores broadcasts until it
 * is initialized, refreshes the broadcast address, and then dispatches on isWifiConnected(). On
 * loss, it marks Wi-Fi lost when zones are paired or else wipes network information and groups,
 * then stops discovery and publishes an empty device list. On connect, it restarts discovery only
 * when zone 0 is still searching or unpaired, no zone is paired, and the IP address changed.
 */
package com.solrovia.playfi.sdk.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.solrovia.playfi.sdk.controller.PlayFiStates.DiscoveryState;

import java.util.ArrayList;

public class WifiConnectionMonitor extends BroadcastReceiver {
    private PlayFiSingleton playFi;

    // Check if anything needs to be adjusted in PlayFi layer when Wi-Fi is disconnected
    private void onWifiDisconnected() {
        Logger.warn("WifiConnectionMonitor", "WifiConnectionMonitor detected --- DISCONNECTED ---");

        // One empty NetworkInformation instance is shared by setNetworkInformation and
        // rebuildSessions in this method.
        NetworkInformation emptyNetwork = new NetworkInformation();

        if (playFi.numberOfPairedZones() > 0) {
            playFi.markWifiLost();
        } else {
            playFi.setNetworkInformation(emptyNetwork, true);
            playFi.clearGroups();
        }

        playFi.clearIpAddress();

        Logger.debug("WifiConnectionMonitor", "lostWifiConnectivity - stopSearchingForDevices()");
        playFi.stopSearchingForDevices();
        ArrayList<Device> devices = new ArrayList<>();
        if (playFi.isSeventhFlag()) {
            playFi.rebuildSessions(devices, emptyNetwork);
        }
        // Publishes an empty list with a null second argument; sessions are rebuilt from the same
        // empty list only when isSeventhFlag() is true.
        playFi.updateDeviceList(devices, null);

        if (playFi.numberOfPairedZones() == 0) {
            // Notifications go to indices 0 through 3, and only when no zone is paired.
            for (int i = 0; i < 4; i++) {
                playFi.notifyVolumeChanged(ControllerEvent.NETWORK_HAS_CHANGED, null, i);
            }
        }
    }

    // Check if anything needs to be adjusted in PlayFi layer when Wi-Fi is connected
    private void onWifiConnected() {
        playFi.clearWifiLost();

        // The returned flag tells whether the address changed; an unchanged address leaves a
        // running search alone.
        boolean ipAddressChanged = playFi.updateIpAddress();

        DiscoveryState zone0State = playFi.getZoneState(0);
        if (DiscoveryState.SEARCHING_FOR_PLAYFI_DEVICES_STATE == zone0State || DiscoveryState.PLAYFI_DEVICES_FOUND_NOT_PAIRED_STATE == zone0State) {

            // The SSID and link speed are read only for the log line below.
            WifiManager wifiManager = (WifiManager) playFi.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            final String ssid = wifiInfo.getSSID();
            final int linkSpeed = wifiInfo.getLinkSpeed();
            Logger.warn("WifiConnectionMonitor", "WifiConnectionMonitor detected --- CONNECTED ---  ssid==" + ssid + ", speed==" + linkSpeed + " Mbps, ipAddressChanged: " + ipAddressChanged);

            if (playFi.numberOfPairedZones() == 0) {
                if (ipAddressChanged) {
                    Logger.debug("WifiConnectionMonitor", "justConnectedToWifiNetwork - stopSearchingForDevices()");
                    playFi.stopSearchingForDevices();
                    if (playFi.isInitialized()) {
                        Logger.debug("WifiConnectionMonitor", "justConnectedToWifiNetwork() - startSearchingForPlayFiDevices()");
                        playFi.startSearchingForPlayFiDevices();

                        for (int i = 0; i < 4; i++) {
                            playFi.notifyVolumeChanged(ControllerEvent.NETWORK_HAS_CHANGED, null, i);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        playFi = PlayFiSingleton.getInstance();
        if (!playFi.isInitialized()) {
            return;
        }

        playFi.updateBroadcastAddress();

        if (playFi.isWifiConnected()) {
            onWifiConnected();
        } else {
            onWifiDisconnected();
        }
    }
}

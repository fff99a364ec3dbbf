package com.solrovia.playfi.sdk.setup;

import android.net.wifi.ScanResult;

/**
 * A home network (router) seen in a Wi-Fi scan: name, BSSID, security ("WPA", "WEP" or "NONE"
 * from the scan's capabilities), band from the frequency, and whether the phone is on it.
 */
public class AccessPoint {

    private final ScanResult scanResult;
    private final boolean connected;

    public AccessPoint(ScanResult scanResult, boolean connected) {
        this.scanResult = scanResult;
        this.connected = connected;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public String getSsid() {
        return scanResult.SSID;
    }

    public String getBssid() {
        return scanResult.BSSID;
    }

    public String getName() {
        return scanResult.SSID;
    }

    public String getDisplayName() {
        return scanResult.SSID;
    }

    public String getSecurity() {
        String capabilities = scanResult.capabilities == null ? "" : scanResult.capabilities;
        if (capabilities.contains("WPA")) {
            return "WPA";
        } else if (capabilities.contains("WEP")) {
            return "WEP";
        }
        return "NONE";
    }

    public boolean isPasswordProtected() {
        return !getSecurity().equals("NONE");
    }

    public boolean isSecured() {
        return isPasswordProtected();
    }

    public boolean requiresPassword() {
        return isPasswordProtected();
    }

    public Band getBand() {
        return scanResult.frequency > 4900 ? Band.GHZ_5 : Band.GHZ_2_4;
    }

    /** Signal strength in dBm. */
    public int getSignalLevel() {
        return scanResult.level;
    }

    /** Whether the phone is connected to this network. */
    public boolean isConnected() {
        return connected;
    }

    public boolean isSelected() {
        return connected;
    }

    /** Whether the latest scan still sees this network. */
    public boolean isAvailable() {
        for (AccessPoint network : PlayFiSetupSingleton.getInstance().getRouters()) {
            if (network.getBssid().equalsIgnoreCase(getBssid())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return scanResult.SSID + " (" + scanResult.BSSID + ", " + getSecurity() + ", " + getBand() + ")";
    }
}

package com.solrovia.playfi.sdk.setup;

import android.net.wifi.ScanResult;

/**
 * A new speaker waiting for setup, seen as its own Wi-Fi network (soft access point) in a scan.
 * Its id is the part of the network name after the speaker family's prefix; two are the same
 * speaker when their BSSIDs (without colons) are equal.
 */
public class SetupDevice {

    private final ScanResult scanResult;
    private final String bssid;
    private boolean enabledForSetup;
    private SetupStatus2 setupStatus = SetupStatus2.WAITING_TO_CONNECT;

    public SetupDevice(ScanResult scanResult) {
        this(scanResult, false);
    }

    public SetupDevice(ScanResult scanResult, boolean enabledForSetup) {
        this.scanResult = scanResult;
        this.bssid = PlayFiSetupSingleton.getInstance().stripColons(scanResult.BSSID);
        this.enabledForSetup = enabledForSetup;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    /** The BSSID without colons. */
    public String getBssid() {
        return bssid;
    }

    public String getDeviceId() {
        return PlayFiSetupSingleton.getInstance().getDeviceIdFromSsid(scanResult.SSID);
    }

    public String getName() {
        return PlayFiSetupSingleton.getInstance().getDeviceName(scanResult.SSID);
    }

    public String getIdentifier() {
        return getDeviceId();
    }

    public boolean isDualBand() {
        return PlayFiSetupSingleton.getInstance().isDualBandSsid(scanResult.SSID);
    }

    /** Whether the latest scan still sees this speaker. */
    public boolean isAvailable() {
        return PlayFiSetupSingleton.getInstance().getDevices().contains(this);
    }

    public boolean isEnabledForSetup() {
        return enabledForSetup;
    }

    public void setEnabledForSetup(boolean enabledForSetup) {
        this.enabledForSetup = enabledForSetup;
    }

    public boolean isSelected() {
        return enabledForSetup;
    }

    public void setSetupStatus(SetupStatus2 setupStatus) {
        this.setupStatus = setupStatus;
    }

    public SetupStatus2 getCurrentSetupStatus() {
        return setupStatus;
    }

    public SetupStatus2 getStatus() {
        return setupStatus;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SetupDevice && ((SetupDevice) other).bssid.equals(bssid);
    }

    @Override
    public int hashCode() {
        return bssid.hashCode();
    }

    @Override
    public String toString() {
        return scanResult.SSID + " (" + bssid + ")";
    }
}

package com.solrovia.playfi.sdk.setup;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solrovia.playfi.sdk.controller.Device;

import java.util.List;

/**
 * The app's entry to new-speaker setup: finding speakers waiting for setup and home networks,
 * choosing speakers, sending them a network (or starting WPS) and seeing which of them then
 * appear on that network. It fronts {@link PlayFiSetupSingleton}.
 */
public class DeviceManager {

    private static final DeviceManager INSTANCE = new DeviceManager();

    private final PlayFiSetupSingleton setup = PlayFiSetupSingleton.getInstance();
    private Context context;

    public static DeviceManager getInstance() {
        return INSTANCE;
    }

    private DeviceManager() {
    }

    public void initialize(Context context) {
        this.context = context.getApplicationContext();
        setup.init(this.context);
    }

    /* Discovery */

    public void startDiscovery() {
        setup.startWiFiScannerThread();
    }

    public void stopDiscovery() {
        setup.terminateWifiScanner();
    }

    public void registerDiscoveryListener(SetupDiscoveryListener listener) {
        setup.addListener(listener);
    }

    public void unregisterDiscoveryListener(SetupDiscoveryListener listener) {
        setup.removeListener(listener);
    }

    /** Speakers waiting for setup, as last scanned. */
    public List<SetupDevice> getDevices() {
        return setup.getDevices();
    }

    public List<SetupDevice> getListOfDevicesThatNeedToBeSetup() {
        return setup.getDevices();
    }

    public List<SetupDevice> getScannedDevices() {
        return setup.getDevices();
    }

    public List<SetupDevice> getPlayFiDevices() {
        return setup.getDevices();
    }

    public List<SetupDevice> getDiscoveredDevices() {
        return setup.getDevices();
    }

    /** Home networks, as last scanned. */
    public List<AccessPoint> getAccessPoints() {
        return setup.getRouters();
    }

    /* Choosing speakers */

    /** Marks the speaker chosen (or not) for setup; returns the list's copy of it. */
    public SetupDevice updateDevice(SetupDevice device, boolean selected) {
        return setup.enableSetupForDevice(device, selected);
    }

    public SetupDevice setDeviceSelected(SetupDevice device, boolean selected) {
        return setup.enableSetupForDevice(device, selected);
    }

    public SetupDevice setWpsStarted(SetupDevice device, boolean started) {
        return setup.enableSetupForDevice(device, started);
    }

    public void clearSelectedDevices() {
        for (SetupDevice device : setup.getDevices()) {
            setup.enableSetupForDevice(device, false);
        }
    }

    /* Setting up */

    /** Sends the chosen speakers the home network; false when the password does not fit its security or none is chosen. */
    public boolean startSetup(AccessPoint network, String password) {
        return setup.connectToRouter(network, password);
    }

    /** The same for a hidden network given by security type and name. */
    public boolean startSetup(String security, String ssid, String password) {
        return setup.connectToNetwork(security, ssid, password);
    }

    /** Has the phone itself try the hidden network; {@link #getStatus()} tells the outcome. */
    public boolean connectToAccessPoint(String security, String ssid, String password) {
        return setup.testHiddenNetwork(security, ssid, password);
    }

    public SetupStatus getStatus() {
        return setup.getTestState();
    }

    /** The speakers taken into the running setup, each with its step; until a setup takes any, those waiting (the screen that chooses them reads them here). */
    public List<SetupDevice> getSetupDevices() {
        List<SetupDevice> taken = setup.getSetupDevices();
        return taken == null || taken.isEmpty() ? setup.getDevices() : taken;
    }

    public List<SetupDevice> getSelectedDevices() {
        return setup.getSetupDevices();
    }

    /** Speakers of the setup (or WPS) that now appear on the home network. */
    public List<Device> getFoundDevices() {
        return setup.getCompletedDevices();
    }

    public List<Device> getSetupCompletedDevices() {
        return setup.getCompletedDevices();
    }

    public List<Device> getAddedDevices() {
        return setup.getCompletedDevices();
    }

    public List<Device> getDevicesToRename() {
        return setup.getCompletedDevices();
    }

    public boolean startWps(SetupDevice device) {
        return setup.setupDeviceWithWps(device);
    }

    /** Takes the speaker (null: the first waiting) into WPS setup; false when none waits. */
    public boolean isWpsAvailable(SetupDevice device) {
        return setup.setupDeviceWithWps(device);
    }

    public void cancelSetup() {
        setup.reset();
    }

    public void stopSetup() {
        setup.reset();
    }

    public void reset() {
        setup.reset();
    }

    /* The phone's network */

    /** Whether the phone is on a speaker's own network rather than a home network. */
    public boolean isOnWrongNetwork() {
        return setup.isConnectedToPlayFi();
    }

    public boolean isWrongNetwork() {
        return setup.isConnectedToPlayFi();
    }

    public boolean isConnectedToImproperWifi() {
        return setup.isConnectedToPlayFi();
    }

    public boolean isConnectedToPlayFiDevice() {
        return setup.isConnectedToPlayFi();
    }

    public boolean isConnectedToDeviceNetwork() {
        return setup.isConnectedToPlayFi();
    }

    public boolean isPcdConnected() {
        return setup.isConnectedToPlayFi();
    }

    public boolean isWifiDisconnected() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi == null || !wifi.isConnected();
    }
}

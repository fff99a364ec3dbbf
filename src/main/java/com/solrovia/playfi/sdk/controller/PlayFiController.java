package com.solrovia.playfi.sdk.controller;

import android.content.Context;
import android.support.v4.util.Pair;
import android.text.InputFilter;

import com.solrovia.playfi.sdk.controller.SpeakerEnums.ErrorType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * PlayFi Controller SDK component.
 * Main access class for controller features of the SDK
 */
public class PlayFiController {
    /**
     * Taken once when this controller is constructed. Every method delegates to this one core
     * instance.
     */
    private PlayFiSingleton core = PlayFiSingleton.getInstance();

    /**
     * Each zone's track metadata as last sent to its speaker (see updateZoneMetadata).
     */
    private final String[][] zoneMetadata = new String[SpeakerEnums.ZoneLayout.values().length][];

    /**
     * Main entry
     *
     * @return the PlayFiController instance
     */
    public static PlayFiController getInstance() {
        // Class-holder idiom: the JVM creates the instance lazily and exactly once, on the first
        // call, without explicit locking.
        return SingletonHolder.instance;
    }

    /**
     * Holder class for getInstance() to reference
     */
    private static class SingletonHolder {
        private static final PlayFiController instance = new PlayFiController();
    }

    /**
     * Private constructor to keep the instance pure
     */
    private PlayFiController() {
        // Runs once, during the first getInstance() call, before initialize() can be called on the
        // instance.
        core.updateIpAddress();
    }

    /**
     * Initialize all the essentials for the SDK to run properly
     *
     * @param context  the application context
     * @param listener the listener that will dispatch all the events coming from the SDK
     */
    public void initialize(Context context, PlayFiEventListener listener,
                           boolean sslEnabled, int preferredSslVersion,
                           int androidVersion, int playfiAndroidVersion) {
        core.initialize(context, listener, sslEnabled, preferredSslVersion, androidVersion, playfiAndroidVersion);
    }

    /**
     * Add new discovery listener
     *
     * @param listener the discovery listener
     */
    public void addDiscoveryListener(DiscoveryListener listener) {
        core.addDiscoveryListener(listener);
    }

    /**
     * Get the connected zone of the app
     *
     * @return the connected ZoneLayout
     */
    public SpeakerEnums.ZoneLayout getZone() {
        return core.getZone();
    }

    /**
     * Set the connected zone for the app to the provided ZoneLayout
     *
     * @param zone the ZoneLayout that will be set
     */
    public void setZone(SpeakerEnums.ZoneLayout zone) {
        core.setZone(zone);
    }

    /**
     * Sets the zone that switched speakers as the connected zone and plays its track on the
     * zone's new speaker.
     *
     * @param zone the ZoneLayout that switched speakers
     */
    public void setZoneSwitchMode(SpeakerEnums.ZoneLayout zone) {
        core.setZone(zone);
        core.restartPlayback(getZoneId(zone));
    }

    /**
     * Cleanup the SDK's internal threads and listeners
     */
    public void cleanupSDK() {
        // Logger.shutdown runs last, so the log call just before it still happens while the logger
        // is active.
        core.cleanupListeners();
        core.cleanupThreads();
        core.flushAnalytics();
        core.stopAllReconnections();
        core.stopAllConnectivityChecks();
        Logger.d("PlayFiControllerSDK", "cleanupSDK() - stopSearchingForDevices()");
        // Uses the same stop call as stopSearchingForDevices().
        core.stopSearchingForDevices();
        Logger.shutdown();
    }

    /**
     * This method will reset all devices and throw a deviceListChanged event if the device list changed as a result.
     */
    public void resetPlayFi() {
        core.resetPlayFi();
    }

    /**
     * Triggers the SDK to stop searching for new devices based on addDevices() calls
     * made internally (mDNS, UPnP).
     */
    public void stopSearchingForDevices() {
        core.stopSearchingForDevices();
    }

    /**
     * Starts searching for PlayFi devices: the announce pulse is broadcast and the speakers'
     * answers fill the device list.
     */
    public void startSearchingForPlayFiDevices() {
        core.startSearchingForPlayFiDevices();
    }

    /**
     * Returns whether or not a discovery process is currently running
     *
     * @return true if searching for devices, otherwise false
     */
    @Deprecated
    public boolean isSearchingForDevices() {
        return core.isSearchingForDevices();
    }

    /**
     * Returns the number of zones that are paired
     *
     * @return number of paired zones
     */
    public int numberOfPairedZones() {
        return core.numberOfPairedZones();
    }

    /**
     * Returns the number of zones that are currently attempting to pair
     *
     * @return number of zone pairs in progress
     */
    public int numberOfZonesAttemptingToPair() {
        return core.numberOfZonesAttemptingToPair();
    }

    /**
     * Get the connected devices for the main zone and the selected source
     *
     * @return the Device List
     */
    public List<Device> getDevices() {
        // ZONE_0 is used as the default zone.
        return getDevices(SpeakerEnums.ZoneLayout.ZONE_0);
    }

    /**
     * Get the connected devices with a given zone and source
     *
     * @return the connected Devices for the given zone and source
     */
    public List<Device> getDevices(SpeakerEnums.ZoneLayout zone) {
        int zoneId = getZoneId(zone);
        return core.getDevices(zoneId);
    }

    /**
     * Get the connected devices with a given source and paired status
     *
     * @return the Device list
     */
    public List<Device> getDevices(SpeakerEnums.ZoneLayout zone, boolean isPaired) {
        int zoneId = getZoneId(zone);
        return core.getDevices(zoneId, isPaired);

    }

    /**
     * Get the connected devices with a given source and sorted in a given order
     * @return the Device list
     */
    public List<Device> getDevices(SpeakerEnums.ZoneLayout zone, SortOrder order) {
        int zoneId = getZoneId(zone);
        // This overload always passes true as the last flag.
        return core.getDevices(zoneId, order,true);
    }


    /**
     * Add a Device to the given zone using the default source (PLAY FI)
     *
     * @param device the device to add
     * @throws Device.DeviceException
     */
    public void addDevice(Device device, SpeakerEnums.ZoneLayout zone) throws Device.DeviceException {
        addDevice(device, zone, true);
    }

    /**
     * Add a Device to the given zone using the default source (PLAY FI) and the provided regDev flag.
     *
     * @param device the device to add
     * @param regDev whether or not to register devices
     * @throws Device.DeviceException
     */
    public void addDevice(Device device, SpeakerEnums.ZoneLayout zone, boolean regDev) throws Device.DeviceException {
        addDevice(device, zone, regDev, SourceType.PLAY_FI, false);
    }

    /**
     * this method should not be used, will be deleted in further releases
     * please use with the zone
     *
     * @param device
     * @throws Device.DeviceException
     */
    @Deprecated
    public void addDevice(Device device, SourceType source) throws Device.DeviceException {
        SpeakerEnums.ZoneLayout zone = SpeakerEnums.ZoneLayout.ZONE_0;
        // LINE_IN maps to REDISTRIBUTION_ZONE and REAR_CHANNEL to REAR_CHANNEL_ZONE. Every other
        // source stays on ZONE_0, so the zone checks in the private addDevice always pass.
        switch (source) {
            case LINE_IN:
                zone = SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE;
                break;
            case REAR_CHANNEL:
                zone = SpeakerEnums.ZoneLayout.REAR_CHANNEL_ZONE;
                break;
        }
        addDevice(device, zone, source);
    }

    /**
     * this method should not be used, will be deleted in further releases
     * please use with the zone
     *
     * @param device
     * @param source
     * @throws Device.DeviceException
     */
    @Deprecated
    public void addDevice(Device device, SpeakerEnums.ZoneLayout zone, SourceType source) throws Device.DeviceException {
        addDevice(device, zone, true, source, false);
    }

    /**
     * this method should not be used, will be deleted in further releases
     * please use with the zone
     *
     * @param device
     * @throws Device.DeviceException
     */
    @Deprecated
    public void addDevice(Device device) throws Device.DeviceException {
        // The only overload that keeps other sources; it always uses LINE_IN in
        // REDISTRIBUTION_ZONE.
        addDevice(device, SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE, true, SourceType.LINE_IN, true);
    }

    /**
     * Adds a device to the targeted zone using the provided source.
     *
     * @param device the device to add
     * @param zone   the targeted zone
     * @param regDev whether or not to register devices
     * @param source the source of the current session
     * @param keep   if true, doesn't clear other sources
     */
    private void addDevice(Device device, SpeakerEnums.ZoneLayout zone, boolean regDev, SourceType source, boolean keep) throws Device.DeviceException {
        // check if certain actions are being performed in the proper zone
        if (source == SourceType.LINE_IN && zone != SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE) {
            // A source tied to one zone must target that zone, or an unchecked
            // IllegalStateException is thrown. The deprecated addDevice(device, source) picks the
            // matching zone, so it passes these checks.
            throw new IllegalStateException("LINE_IN source can be used only in REDISTRIBUTION_ZONE");
        }
        if (source == SourceType.REAR_CHANNEL && zone != SpeakerEnums.ZoneLayout.REAR_CHANNEL_ZONE) {
            throw new IllegalStateException("REAR_CHANNEL source can be used only in REAR_CHANNEL_ZONE");
        }

        // A device that does not support the source is skipped without an exception or any call
        // into core. The zone checks above run first, so a wrong zone throws even for an
        // unsupported device.
        if (device.supportsSourceType(source)) {
            int zoneId = getZoneId(zone);
            // The keep flag is true only through the deprecated addDevice(Device); every other
            // public overload passes false.
            core.addDevice(device, zoneId, regDev, source, true, keep);
        }
    }

    /**
     * Resets the contents of the default zone
     */
    public void resetZone() {
        resetZone(SpeakerEnums.ZoneLayout.ZONE_0);
    }

    /**
     * Resets the contents of the selected zone
     *
     * @param zone Zone to reset
     */
    public void resetZone(SpeakerEnums.ZoneLayout zone) {
        int zoneId = getZoneId(zone);
        core.resetZone(zoneId);
        // Pairing stopped the search; once no zone is paired it runs again, so the speakers' new
        // state (a surround setup deleted, the rears back on their own) is heard.
        if (numberOfPairedZones() == 0) {
            startSearchingForPlayFiDevices();
        }
    }

    /**
     * Get the flag value flag mPaired
     *
     * @return true if there are devices in the default zone otherwise false
     */
    public boolean isPaired() {
        return isPaired(SpeakerEnums.ZoneLayout.ZONE_0);
    }

    /**
     * Get the flag value of flag mPaired for the selected floor
     *
     * @param zone the selected ZoneLayout
     * @return mPaired flag value
     */
    public boolean isPaired(SpeakerEnums.ZoneLayout zone) {
        int zoneId = getZoneId(zone);
        return core.isPaired(zoneId);
    }

    /**
     * Get the flag value of mPairingAttempt for the selected floor
     *
     * @param zone the selected ZoneLayout
     * @return mPairingAttempt flag value
     */
    public boolean isAttemptingToPair(SpeakerEnums.ZoneLayout zone) {
        int zoneId = getZoneId(zone);
        return core.isAttemptingToPair(zoneId);
    }


    /**
     * Returns the number of connected devices in a specific zone.
     *
     * @param zone the selected floor
     * @return the number of devices from the selected floor
     */
    public int numberOfConnectedDevices(SpeakerEnums.ZoneLayout zone) {
        int zoneId = getZoneId(zone);
        return core.numberOfConnectedDevices(zoneId);
    }

    /**
     * Get the primary speaker of a given zone
     *
     * @param zone the selected ZoneLayout
     * @return the primary speaker
     */
    public Device getPrimaryDevice(SpeakerEnums.ZoneLayout zone) {
        int zoneId = getZoneId(zone);
        return core.getPrimaryDevice(zoneId);
    }

    /**
     * Hands the zone its primary speaker again under a new id: a speaker's id holds its name, so
     * a rename gives the zone's speaker a new one.
     *
     * @param device the renamed speaker, as the network now lists it
     * @param zone the selected ZoneLayout
     */
    public void setPrimaryDevice(Device device, SpeakerEnums.ZoneLayout zone) {
        int zoneId = getZoneId(zone);
        core.setPrimaryDevice(device, zoneId);
    }

    /**
     * Get ZoneLossReason from RequestResult
     *
     * @param zone the selected zone
     * @return RequestResult
     */
    public RequestResult getZoneLossReason(SpeakerEnums.ZoneLayout zone) {
        int zoneId = getZoneId(zone);
        // The false flag is passed unchanged to core for every zone.
        return core.getZoneLossReason(false, zoneId);
    }

    /**
     * Increase the sound of all the connected devices in a given zone
     *
     * @param zone the selected ZoneLayout
     */
    public void increaseVolume(SpeakerEnums.ZoneLayout zone) {
        int zoneId = getZoneId(zone);
        core.increaseVolume(zoneId);
    }

    /**
     * Decrease the sound of all the connected devices in a given zone
     *
     * @param zone the selected ZoneLayout
     */
    public void decreaseVolume(SpeakerEnums.ZoneLayout zone) {
        int zoneId = getZoneId(zone);
        core.decreaseVolume(zoneId);
    }

    /**
     * Set the global volume for the selected zone
     *
     * @param volume the provided volume 0 to 100
     */
    public void setGlobalVolume(int volume) {
        setGlobalVolume(volume, SpeakerEnums.ZoneLayout.ZONE_0);
    }

    /**
     * Set the global volume for the selected zone
     *
     * @param volume the provided volume 0 to 100
     * @param zone   the selected ZoneLayout
     */
    public void setGlobalVolume(int volume, SpeakerEnums.ZoneLayout zone) {
        int zoneId = getZoneId(zone);
        // The volume is passed to core unchanged; no range check or clamping happens here.
        core.setGlobalVolume(volume, zoneId);
    }


    /**
     * Get the global volume for the selected zone
     */
    public int getVolumeLevel() {
        return getVolumeLevel(SpeakerEnums.ZoneLayout.ZONE_0);
    }

    /**
     * Get the global volume for the selected zone
     *
     * @param zone the selected ZoneLayout
     * @return the globalVolume
     */
    public int getVolumeLevel(SpeakerEnums.ZoneLayout zone) {
        int zoneId = getZoneId(zone);
        return core.getVolumeLevel(zoneId);
    }

    /**
     * Get the last known volume of the given zone before
     * the volume was set to 0.
     *
     * @param zone
     * @return
     */
    public int getPreviousVolumeLevel(SpeakerEnums.ZoneLayout zone) {
        int zoneId = getZoneId(zone);
        return core.getPreviousVolumeLevel(zoneId);
    }

    /**
     * If volume was set 0 set it to the previous
     * volume
     *
     * @param zone
     */
    public void restorePreviousVolumeLevel(SpeakerEnums.ZoneLayout zone) {
        int zoneId = getZoneId(zone);
        core.restorePreviousVolumeLevel(zoneId);
    }

    /**
     * Set the volume for all one specific device from the selected zone
     *
     * @param device the provided device
     * @param volume the provided volume from 0 to 100
     * @param zone   the selected ZoneLayout
     * @throws Device.DeviceException
     */
    public void setVolumeOfDevice(Device device, int volume, SpeakerEnums.ZoneLayout zone) throws Device.DeviceException {
        int zoneId = getZoneId(zone);
        // The keyed command 4000006 makes the same call with false as the last flag.
        core.setVolumeOfDevice(device, volume, zoneId, true);
    }

    /**
     * Get the average volume of all channels
     *
     * @param centralDevice device providing the preferences
     * @return average volume
     */
    public int getAverageVolume(Device centralDevice) {
        return core.getAverageVolume(centralDevice);
    }

    /**
     * Get the average previous volume of all channels
     *
     * @param centralDevice device providing the preferences
     * @return average volume
     */
    public int getAveragePreviousVolume(Device centralDevice) {
        return core.getAveragePreviousVolume(centralDevice);
    }

    /**
     * Link any device in the list to the master device
     *
     * @param device the device to be linked
     * @param zone   the selected ZoneLayout
     * @return true if device was linked, false otherwise
     * @throws Device.DeviceException
     */
    public boolean linkDevice(Device device, SpeakerEnums.ZoneLayout zone) throws Device.DeviceException {
        int zoneId = getZoneId(zone);
        // The keyed command 4000007 makes the same call with false as the last flag.
        return core.linkDevices(device, zoneId, true);
    }

    /**
     * Start unlink procedure for the selected device
     *
     * @param device the device to be unlinked
     * @param zone   the selected ZoneLayout
     * @throws Device.DeviceException
     */
    public void unlinkDevice(Device device, SpeakerEnums.ZoneLayout zone) throws Device.DeviceException {
        int zoneId = getZoneId(zone);
        // The keyed command 4000009 makes the same call with false as the last flag.
        core.unlinkDevices(device, zoneId, true);
    }

    /**
     * Check if current connected device is paired
     *
     * @return
     */
    public boolean isCurrentDeviceLinked() {
        return core.isCurrentDeviceLinked();
    }

    /**
     * Linked devices will be unlinked and then refreshed
     *
     * @param zone
     * @return true if units are linked false otherwise
     */
    private boolean refreshDeviceIfLinked(SpeakerEnums.ZoneLayout zone, boolean removePPC) {
        // Returns false without changing anything when the current device is not linked.
        boolean isLinked = false;
        if (isCurrentDeviceLinked()) {
            isLinked = true;
            int zoneId = getZoneId(zone);
            // reset the default zone
            resetZone();
            // Runs after the reset and before the refresh. The argument 1 is passed unchanged to
            // core.clearDeviceList.
            core.clearDeviceList(1);
            core.refreshZone(zoneId, removePPC);
        }
        return isLinked;
    }

    /**
     * Returns the formatted version string for the provided device in the format:
     * "Device Name::host_model:if_ver:host_ver:build_ver"
     *
     * @param device the device for which to pull the version string
     * @return the version string for the provided device
     */
    public String getVersionStringOfDevice(Device device) {
        return core.getVersionStringOfDevice(device);
    }

    /**
     * Returns the formatted version string for the devices host in the format:
     * "Device Name::host_model:if_ver:host_ver:build_ver"
     *
     * @param ipAddress The devices host ip address
     * @return the version string for devices host
     */
    public String buildDeviceVersionString(String ipAddress) {
        return core.buildDeviceVersionString(ipAddress);
    }

    /**
     * Returns the formatted version string for the provided device in an integer array
     * of length 3.
     *
     * @param versionString the formatted version string of which to build an int array
     *                      from
     * @return the version for the provided device formatted in an integer array with indexes
     * 0: host_version, 1: if_version, 2: build_number
     */
    @Deprecated
    public int[] getMcuVersionOfDevice(String versionString) {
        return core.getMcuVersionOfDevice(versionString);
    }

    /**
     * Get the value of mIsSendingCommand
     *
     * @param zone the selected ZoneLayout
     * @return sourceType or null
     */
    @Deprecated
    public SourceType getCommandSenderStatus(SpeakerEnums.ZoneLayout zone) {
        int zoneId = getZoneId(zone);
        return core.getCommandSenderStatus(zoneId);
    }

    /**
     * Returns the ip address of the provided device.
     *
     * @param device The device of which you want the ip address
     * @return The ip address of the device or null if no device module with the devices id can be found.
     */
    public String getIpAddressOfDevice(Device device) {
        // The device is dereferenced for its id, so a null device throws here instead of returning
        // null.
        return getIpAddressOfDevice(device.getId());
    }

    /**
     * Returns the ip address of device with the provided id.
     *
     * @param id the id of the device of which you want the ip address
     * @return the ip address of the device or null if any cannot be found with an id of the provided value
     */
    public String getIpAddressOfDevice(String id) {
        return core.getIpAddressOfDevice(id);
    }

    /**
     * Returns true if the device is the primary of the zone or linked to it.
     *
     * @param device the device to look for
     * @param zone   the selected ZoneLayout
     * @return true if the device plays in the zone
     */
    public boolean isDeviceInZone(Device device, SpeakerEnums.ZoneLayout zone) {
        int zoneId = getZoneId(zone);
        return device != null && core.isDeviceInZone(device, zoneId);
    }

    /**
     * Returns the devices on the network that a zone was paired with before.
     *
     * @return the previously paired devices
     */
    public List<Device> getPreviouslyPairedDevices() {
        return core.getPreviouslyPairedDevices();
    }

    /**
     * Returns true if any device linked to the provided device even if they are in different zones.
     *
     * @param device the device of which to find linked devices
     * @return true if the provided device is currently linked to other devices or false if it is not.
     */
    public boolean isAnyDeviceLinkedToPrimary(Device device, SpeakerEnums.ZoneLayout zone) {
        int zoneId = getZoneId(zone);
        return core.isAnyDeviceLinkedToPrimary(device, zoneId);
    }

    /**
     * Returns the link state of the provided device in the given zone
     *
     * @param device
     * @return
     */
    public SpeakerEnums.PairingState getLinkStateForDevices(Device device, SpeakerEnums.ZoneLayout zone) {
        int zoneId = getZoneId(zone);
        return core.getLinkStateForDevices(device, zoneId);
    }

    /**
     * @param centralDevice Device required to identify central device
     * @return The average RSSI of all of the passed devices
     */
    public int getAverageSignalStrength(Device centralDevice) {
        return core.getAverageSignalStrength(centralDevice);
    }

    /**
     * Determines if the auxiliary input is connected to the provided device.
     *
     * @param theDevice The Device for which to check auxiliary connection status.
     * @return true if the auxiliary cable is connected
     */
    public boolean isAuxiliaryPluggedIntoDevice(Device theDevice) {
        boolean auxPlugged = false;
        if (core == null) {
            Logger.error("sdk.controller", "auxiliaryIsPluggedIntoDevice - mSingleton is NULL!!");
        } else if (theDevice == null) {
            // A null device is logged and reported as not plugged in (false).
            Logger.error("sdk.controller", "auxiliaryIsPluggedIntoDevice - theDevice is NULL!!");
        } else {
            auxPlugged = core.isAuxiliaryPluggedIntoDevice(theDevice);
        }

        return auxPlugged;
    }

    /**
     * Determines if the provided device has an external input selected. If the input previous
     * state was not saved then "off" is returned.
     *
     * @param theDevice The Device for which to check selected external input
     * @return If the current external input selected on the Device is "off" then "off" is returned.
     * If input is selected then "bluetooth" is returned. If a previous input state is not saved for the
     * Device then "off" is returned.
     */
    public String getExternalInputForDevice(Device theDevice) {
        String externalInput = "off";
        if (core == null) {
            Logger.error("sdk.controller", "externalInputSelectedForDevice - mSingleton is NULL!!");
        } else if (theDevice == null) {
            // A null device is logged and reported as "off".
            Logger.error("sdk.controller", "externalInputSelectedForDevice - theDevice is NULL!!");
        } else {
            externalInput = core.getExternalInputForDevice(theDevice);
        }

        return externalInput;
    }

    /**
     * Determines if the provided device is in the middle of an update.
     *
     * @param theDevice The Device for which to check if a update is in progress
     * @return true if there is an update in progress, false otherwise
     */
    public boolean isUpdateInProgressForDevice(Device theDevice) {
        boolean updateInProgress = false;
        if (core == null) {
            Logger.error("sdk.controller", "updateInProgressForDevice - mSingleton is NULL!!");
        } else if (theDevice == null) {
            // A null device is logged and reported as no update in progress.
            Logger.error("sdk.controller", "updateInProgressForDevice - theDevice is NULL!!");
        } else {
            updateInProgress = core.isUpdateInProgressForDevice(theDevice);
        }

        return updateInProgress;
    }

    /**
     * Converts a ZoneLayout to its numeric zone id; null maps to 0
     *
     * @param zone
     * @return
     */
    public int getZoneId(SpeakerEnums.ZoneLayout zone) {
        // Maps ZONE_0..ZONE_3 to 0..3, REDISTRIBUTION_ZONE to 4 and REAR_CHANNEL_ZONE to 5. A null
        // zone, or any constant not listed, falls back to 0. Every zone-based method here goes
        // through this, so a null zone always addresses zone 0.
        int zoneId = 0;
        if (zone != null) {
            switch (zone) {
                case ZONE_0:
                    zoneId = 0;
                    break;
                case ZONE_1:
                    zoneId = 1;
                    break;
                case ZONE_2:
                    zoneId = 2;
                    break;
                case ZONE_3:
                    zoneId = 3;
                    break;
                case REDISTRIBUTION_ZONE:
                    zoneId = 4;
                    break;
                case REAR_CHANNEL_ZONE:
                    zoneId = 5;
                    break;
            }
        }
        return zoneId;
    }

    /**
     * Converts a numeric zone id to its ZoneLayout; unknown ids map to ZONE_0
     *
     * @param id
     * @return
     */
    public SpeakerEnums.ZoneLayout getZoneFromId(int id) {
        // The inverse of getZoneId for ids 0..5. Any other id, negative or above 5, gives ZONE_0.
        // For example, getZoneFromId(7) returns ZONE_0, and getZoneId of that is 0, not 7.
        SpeakerEnums.ZoneLayout zone = SpeakerEnums.ZoneLayout.ZONE_0;
        switch (id) {
            case 0:
                zone = SpeakerEnums.ZoneLayout.ZONE_0;
                break;
            case 1:
                zone = SpeakerEnums.ZoneLayout.ZONE_1;
                break;
            case 2:
                zone = SpeakerEnums.ZoneLayout.ZONE_2;
                break;
            case 3:
                zone = SpeakerEnums.ZoneLayout.ZONE_3;
                break;
            case 4:
                zone = SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE;
                break;
            case 5:
                zone = SpeakerEnums.ZoneLayout.REAR_CHANNEL_ZONE;
                break;
        }
        return zone;
    }

    /**
     * Returns whether or not the device's WiFi is enabled
     *
     * @return true if the device's WiFi is enabled, otherwise false
     */
    public boolean isWifiEnabled() {
        return core.isWifiEnabled();
    }

    /**
     * Returns whether or not the device is connected to WiFi
     *
     * @return true if connected through WiFi, otherwise false
     */
    public boolean isWifiConnected() {
        return core.isWifiConnected();
    }

    /**
     * Returns the IP address of the current device.
     *
     * @return the ip address of the current device
     */
    public String getIpAddress() {
        // Calls getHostAddress directly on whatever local address core holds.
        return core.getLocalAddress().getHostAddress();
    }

    /**
     * Returns the PlayFi specific MAC address of the current device
     *
     * @return the modified MAC addresses of the WiFI connection adapter
     */
    public String getMacAddress() {
        return core.getMacAddress();
    }

    /**
     * Gets all the input filters that will be applied to a device name edit text.
     *
     * @return Array of InputFilters
     */
    public InputFilter[] getNameInputFilters() {
        return core.getNameInputFilters();
    }

    /**
     * This is a very simple classic Audio Cue
     *
     * @param device
     * @param volume
     * @return
     * @throws Device.DeviceException
     */
    public boolean negotiateAudioCue(Device device, int volume) throws Device.DeviceException {
        // Delegates with an empty string for the deprecated placeHold argument.
        return negotiateAudioCue(device, "", volume);
    }

    /**
     * This is a very simple classic Audio Cue
     *
     * @param device
     * @param volume
     * @return true if sending format is Audio Cue, false otherwise
     * @throws Device.DeviceException
     */
    @Deprecated
    public boolean negotiateAudioCue(Device device, String placeHold, int volume) throws Device.DeviceException {
        return core.negotiateAudioCue(device, placeHold,volume);
    }

    /**
     * Requests a restart of the provided devices.
     *
     * @param devices List of devices that should restart
     */
    public void restartDevices(List<Device> devices) {
        // A null list is a no-op. Elements are dereferenced, so the list must not contain null.
        if (devices != null) {
            ArrayList<String> allMacAddresses = new ArrayList<>();
            for (int deviceCount = 0; deviceCount < devices.size(); deviceCount++) {
                Device device = devices.get(deviceCount);
                // Devices that cannot restart are skipped. All speaker ids (compositeIds) of the
                // others are collected, and duplicates are kept.
                if (device.canRestart()) {
                    List<String> currMacAddresses = device.getCompositeIds();
                    for (String currMac : currMacAddresses) {
                        allMacAddresses.add(currMac);
                    }
                }
            }
            // Core is called only when at least one id was collected.
            if (allMacAddresses.size() > 0) {
                core.restartDevices(allMacAddresses);
            }
        }
    }

    /**
     * Check if the connected device is an amazon device
     *
     * @return true is the connected device is an amazon device
     */
    public boolean isAmazonDevice() {
        return core.isAmazonDevice();
    }

    /**
     * Enable/Disable Quality Of Service
     *
     * @param qosEnabled provided flag
     */
    public void setQosEnabled(boolean qosEnabled) {
        core.setQosEnabled(qosEnabled);
    }

    /**
     * Check if QOS is enabled
     *
     * @return qos flag value
     */
    public boolean isQosEnabled() {
        return core.isQosEnabled();
    }

    /**
     * Enable/disable the Volume dialog on Device connection.
     *
     * @param adjustVolumeOnConnection the provided flag
     */
    public void setAdjustVolumeOnConnection(boolean adjustVolumeOnConnection) {
        core.setAdjustVolumeOnConnection(adjustVolumeOnConnection);
    }

    /**
     * Get the PlayFi device connection Volume dialog status.
     *
     * @return true if PlayFi dialog is enabled.
     */
    public boolean isAdjustVolumeOnConnection() {
        return core.isAdjustVolumeOnConnection();
    }

    /**
     * Add new playfi group
     *
     * @param groupName
     * @param devices
     * @return
     * @throws Device.DeviceException
     */
    public boolean addGroup(String groupName, List<Device> devices) throws Device.DeviceException {
        return core.addGroup(groupName, devices);
    }

    /**
     * Edit an already added playfi group
     *
     * @param group
     * @param devicesToAdd
     * @throws Device.DeviceException
     */
    public void editGroup(PlayFiGroup group, List<Device> devicesToAdd) throws Device.DeviceException {
        core.editGroup(group, devicesToAdd);
    }

    /**
     * check if a group is online
     *
     * @param groupName
     * @return
     */
    public boolean isGroupOnline(String groupName) {
        return core.isGroupOnline(groupName);
    }

    /**
     * set a new group name
     *
     * @param oldGroupName
     * @param newGroupName
     * @return
     */
    public boolean setGroupName(String oldGroupName, String newGroupName) {
        return core.setGroupName(oldGroupName, newGroupName);
    }

    /**
     * get all the available groups
     *
     * @return
     */
    public List<PlayFiGroup> getGroups() {
        return core.getGroups();
    }
    /**
     * Add stereo pair preset to service
     *
     * @param leftDevice
     * @param rightDevice
     * @param name
     * @return
     * @throws Device.DeviceException
     */
    public boolean addStereoPairPreset(Device leftDevice, Device rightDevice, String name) throws Device.DeviceException {
        return core.addStereoPairPreset(leftDevice, rightDevice, name);
    }

    /**
     * switch or remove stereo pair preset
     *
     * @param leftDevice
     * @return
     * @throws Device.DeviceException
     */
    public boolean switchStereoPairPreset(Device leftDevice) throws Device.DeviceException {
        // Always passes true as the second flag; the keyed command 4000004 removes a preset with
        // false.
        return core.switchStereoPairPreset(leftDevice, true);
    }

    /**
     * Adds a listener to all events in the controller.
     *
     * @param listener ControllerListener to add to the Controller
     */
    @Deprecated
    public void addListener(ControllerListener listener) {
        core.addControllerListener(listener);
    }

    /**
     * Removes the provided listener from controller events.
     *
     * @param listener ControllerListener instance to remove from the Controller
     */
    @Deprecated
    public void removeListener(ControllerListener listener) {
        core.removeControllerListener(listener);
    }

    /**
     * Gets all of the groups that contain devices that all support the passed in ServiceType
     *
     * @param type The services that the groups must support
     * @return List of groups that match the passed in ServiceType
     */
    @Deprecated
    public List<SpeakerGroup> getServiceGroupsOfType(SpeakerGroup.ServiceType type) {
        return core.getServiceGroupsOfType(type);
    }

    /**
     * Creates a new service group to a specified service. Once a service group has been added
     * the group, success, and failure StringCallbacks will be triggered. Returns false if not
     * able to create the group which means the failure StringCallback will not be triggered.
     *
     * @param type      The type of service to add the group to
     * @param groupName The name of the group that will be added
     * @param devices   A list of devices with ipAddresses that will be added to the passed in service.
     * @return true if able to create the group, false if not
     * @throws Device.DeviceException
     */
    @Deprecated
    public boolean addServiceGroup(SpeakerGroup.ServiceType type, String groupName, List<Device> devices, int zone) throws Device.DeviceException {
        // The zone here is a raw int id and does not pass through getZoneId.
        return core.addServiceGroup(type, groupName, devices, zone);
    }

    /**
     * Public interface for removing a service group of a specified service type.
     * <p/>
     * Will fire off a request to the first available device to remove a service group and will be
     * notified of success through the PlayFiDeviceGroupListener passed in to init() or through a
     * StringCallback or the ControllerListener for the group. Returns false if the group doesn't exist.
     * The removed string is a safe way to ensure that listening callbacks
     * are finishing up operations on the device.
     *
     * @param zone
     */
    @Deprecated
    public NegotiationResultEnum removeServiceGroup(SpeakerGroup groupToRemove, int zone) throws Device.DeviceException  {
        // Same raw int zone id as addServiceGroup; no ZoneLayout conversion happens.
        return core.removeServiceGroup(groupToRemove, zone);
    }

    /**
     * Allows the client to edit groups of any type of service on PlayFi supported devices. Will add and remove devices
     * from passed in group based on the provided newDevices list.
     *
     * @param groupToEdit The groups whos devices will be modified
     * @param newDevices  New list of devices that will replace the existing devices in the passed in group.
     *                    <p/>
     *                    Constraints on editing groups are based on rules for Zone PlayFi creation. All devices must
     *                    currently be online in order to edit their group. In addition, all devices must be compatible
     *                    with the playfi implementation.
     * @return true if operation was done properly and groups need to be updated
     */
    @Deprecated
    public boolean editServiceGroup(SpeakerGroup groupToEdit, List<Device> newDevices, int zone) throws Device.DeviceException {
        return core.editServiceGroup(groupToEdit, newDevices, zone);
    }

    /**
     * Allows the client to change the name of a group.
     *
     * @param groupToRename The group on which to change the name.
     * @param newName       The new name that will be used to identify the renamed group.
     * @param zone
     */
    @Deprecated
    public boolean renameServiceGroup(SpeakerGroup groupToRename, String newName, int zone) throws Device.DeviceException {
        return core.renameServiceGroup(groupToRename, newName, zone);
    }

    /**
     * Requests alexa metadata from the provided device.
     *
     * @param ipAddress The device of which to request metadata
     * @return the alexa metadata of the device
     * @throws Device.DeviceException if Device has already connected at this point an exception will be thrown
     */
    @Deprecated
    public String[] requestAlexaMetadata(Device ipAddress) throws Device.DeviceException {
        return core.requestAlexaMetadata(ipAddress);
    }

    /**
     * Informs the provided device that a user has initiated the Alexa authentication workflow.
     * Argument strings are expected to come directly from auth process.
     *
     * @return true if successful, false if command was not able to be sent
     * @throws Device.DeviceException if Device has already connected at this point an exception will be thrown
     */
    @Deprecated
    public boolean authorizeAlexaService(Device ipAddress, String authorizationCode, String codeVerifier, String redirectUrl) throws Device.DeviceException {
        return core.authorizeAlexaService(ipAddress, authorizationCode, codeVerifier, redirectUrl);
    }

    /**
     * Sends a logout event to the provided device using a StringCallback to indicate success or failure.
     *
     * @param ipAddress The devices ip address of which to send the alexa logout request
     * @return true if sent successfully, false otherwise
     * @throws Device.DeviceException if Device has already connected at this point an exception will be thrown
     */
    @Deprecated
    public boolean requestAlexaServiceLogout(Device ipAddress) throws Device.DeviceException {
        return core.requestAlexaServiceLogout(ipAddress);
    }

    /**
     * Sends a skip event to the provided device using a StringCallback to indicate success or failure.
     *
     * @param ipAddress The devices ip address of which to send the alexa skip request
     * @return true if sent successfully, false otherwise
     * @throws Device.DeviceException if Device has already connected at this point an exception will be thrown
     */
    @Deprecated
    public boolean requestAlexaServiceSetupSkip(Device ipAddress) throws Device.DeviceException {
        return core.requestAlexaServiceSetupSkip(ipAddress);
    }

    /**
     * Determines if the provided device is registered to an Alexa account.
     *
     * @param ipAddress The devices ip address of which to send the alexa status request
     * @return True if alexa is registered on the device false if not registered or if controller connect has not
     * been successful
     * @throws Device.DeviceException if Device has already connected at this point an exception will be thrown
     */
    @Deprecated
    public boolean isAmazonAlexaRegistered(Device ipAddress) throws Device.DeviceException {
        // Always passes true as the extra flag.
        return core.isAmazonAlexaRegistered(ipAddress, true);
    }

    /**
     * Binds a remote device with a light bar device (RNDIS cable). Once the linking process is kicked off any
     * conflicts detected from multi-room requests to either device will prevent linking. Once successfully
     * linked all audio session requests will come from the light bar device of the pairing. Also when commands
     * are returned from requests, the remote device will be used as the device in the callback.
     *
     * @param light  The light bar device
     * @param remote The remote device
     * @return true if link was started, false if pair does not exist or devices are already paired.
     * @throws Device.DeviceException if Device has already connected at this point an exception will be thrown
     */
    @Deprecated
    public boolean remoteLinkDevice(Device light, Device remote) throws Device.DeviceException {
        return core.remoteLinkDevice(light, remote);
    }

    /**
     * Removes pairing of a light bar device and a remote device. Both devices must be connected for
     * this to work. LED will be removed on the light and all information will be reset.
     *
     * @param light  The light bar device
     * @param remote The remote device
     * @return true if unlink request was sent, false if pair does not exist or devices are not paired
     * @throws Device.DeviceException if Device has already connected at this point an exception will be thrown
     */
    @Deprecated
    public boolean remoteUnlinkDevice(Device light, Device remote) throws Device.DeviceException {
        return core.remoteUnlinkDevice(light, remote);
    }

    /**
     * This method starts audio playback on a remote device in sync with audio coming from a light
     * bar device.
     *
     * @param light        The light on which the audio encoder will be started and from which
     *                     audio should be played.
     * @param compensation Positive value indicating the amount of milliseconds of
     *                     delay to add to the audio playback.
     * @throws Device.DeviceException
     */
    @Deprecated
    public boolean playbackAdditionalDSPDelay(Device light, int compensation) throws Device.DeviceException {
        return core.playbackAdditionalDSPDelay(light, compensation);
    }

    /**
     * Listener that has callbacks returning play state of a device.
     *
     * @param listener listener implementation
     */
    @Deprecated
    public void addListener(Playlist2 listener) {
        core.addPlaylistListener(listener);
    }

    /**
     * Removes a play state listener if it exists within the Playlist2. If not found then
     * the playlist will just ignore it.
     *
     * @param listener listener implementation
     * @return true if the listener was removed, false if not.
     */
    @Deprecated
    public boolean removeListener(Playlist2 listener) {
        return core.removePlaylistListener(listener);
    }

    /**
     * Puts a new or updates an existing request registration into registration hash.
     *
     * @param theName    Name of the watch for reference
     * @param theWatch   Watch that will get called back with responses
     * @param theFilter  Number of minutes between watch callbacks always <= freq.
     * @param theHeaders Array of headers that will be sent up on each request.
     */
    @Deprecated
    public void putRegistration(String theName, SessionListener theWatch, int theFilter, Map<String, Integer> theHeaders) {
        core.putRegistration(theName, theWatch, theFilter, theHeaders);
    }

    /**
     * Removes a listener of a given name with the opportunity to flush and notify listeners
     * or not. When time since last flush occurs after the next request response
     *
     * @param theName Name of the registration that will be removed is case sensitive
     * @return True if flushed, false if not.
     */
    @Deprecated
    public boolean removeRegistration(String theName) {
        return core.removeRegistration(theName);
    }

    /**
     * Computes the difference between two lists. Sessions in currentSessions that do not exist in
     * previousSessions are added. Sessions that are in previousSessions but not in currentSessions
     * are removed. Sessions that have changed since the last Playlist request have been updated to
     * match the latest session. Sessions that have not changed are untouched in the previousSessions map.
     *
     * @param previousSessions Map, that is a reference, holding Session Id's that has already been computed.
     * @param currentSessions  List of latest Sessions resulting from a command
     * @param addedSessions    Empty list that will be filled with added sessions
     * @param updatedSessions  Empty list that will be filled with changed sessions
     * @param removedSessions  Empty list that will be filled with removed sessions
     */
    @Deprecated
    public void computeSessionDiff(TreeMap<String, MultiRoomSession> previousSessions, List<MultiRoomSession> currentSessions,
                                   List<MultiRoomSession> addedSessions, List<MultiRoomSession> updatedSessions,
                                   List<MultiRoomSession> removedSessions) {
        core.computeSessionDiff(previousSessions, currentSessions, addedSessions, updatedSessions, removedSessions);
    }

    /**
     * Sorts the controller's sessions against knownSessions: those it doesn't hold are added, those
     * that changed are updated, those gone are removed, and the rest are pending.
     *
     * @param knownSessions   Map of the sessions already known, by session id.
     * @param addedSessions   Empty list that will be filled with added sessions
     * @param updatedSessions Empty list that will be filled with changed sessions
     * @param removedSessions Empty list that will be filled with removed sessions
     * @param pendingSessions Empty list that will be filled with unchanged sessions
     */
    @Deprecated
    public void getSessionLists(TreeMap<String, MultiRoomSession> knownSessions, List<MultiRoomSession> addedSessions,
                                List<MultiRoomSession> updatedSessions, List<MultiRoomSession> removedSessions,
                                List<MultiRoomSession> pendingSessions) {
        core.getSessionLists(knownSessions, addedSessions, updatedSessions, removedSessions, pendingSessions);
    }

    /**
     * Sorts the controller's sessions by their type.
     *
     * @param redistSessions       Empty map that will be filled with the redistribution sessions, by session id
     * @param multiroomSessions    Empty list that will be filled with the TV multiroom and Spotify sessions
     * @param remoteVolumeSessions Empty list that will be filled with the remote volume sessions
     * @param directStreamSessions Empty list that will be filled with the direct stream sessions
     * @param externalSources      Empty list that will be filled with the external source sessions
     */
    @Deprecated
    public void getSessions(TreeMap<String, MultiRoomSession> redistSessions, List<MultiRoomSession> multiroomSessions,
                            List<MultiRoomSession> remoteVolumeSessions, List<MultiRoomSession> directStreamSessions,
                            List<MultiRoomSession> externalSources) {
        core.getSessions(redistSessions, multiroomSessions, remoteVolumeSessions, directStreamSessions, externalSources);
    }

    /**
     * Stores a given sessionId and the level to set the smartsound to given that that session exists.
     *
     * @param sessionId Id of the session to set the smartsound level of
     * @param level     The level to set the smartsound level to
     */
    @Deprecated
    public void setSessionLevel(String sessionId, int level) {
        core.setSessionLevel(sessionId, level);
    }

    /**
     * Gets the last known level set for the given sessionId
     *
     * @param sessionId Id of the session to get the last level
     * @return The level set for the session or default if one is not set
     */
    @Deprecated
    public int getSessionLevel(String sessionId) {
        return core.getSessionLevel(sessionId);
    }

    /**
     * Deletes a level based on session id that is set in the hashtable.
     *
     * @param sessionId Id of the session to remove the level of
     */
    @Deprecated
    public void resetSessionLevel(String sessionId) {
        core.resetSessionLevel(sessionId);
    }

    /**
     * Returns the bitfield stored for a particular session id.
     *
     * @param sessionId The session id to query
     * @return The flags bit field
     */
    @Deprecated
    public int getSessionFlags(String sessionId) {
        return core.getSessionFlags(sessionId);
    }

    /**
     * Sets the setting for a session to one of the three types of setting and the integer
     * value provided.
     *
     * @param sessionId The session to set
     * @param key       The key of the setting
     * @param value     The integer value to set the setting to
     */
    @Deprecated
    public void setSessionSetting(String sessionId, String key, int value) {
        core.setSessionSetting(sessionId, key, value);
    }

    /**
     * Gets the setting for a session to one of the three types of setting.
     *
     * @param sessionId The session to retrieve the setting from
     * @param key       The key of the setting
     * @return The intValue of the setting if it exists or SETTING_NOT_FOUND if it does not
     * exist for the session.
     */
    @Deprecated
    public int getSessionSetting(String sessionId, String key) {
        return core.getSessionSetting(sessionId, key);
    }

    /**
     * Returns current value of option for a session. Will return SETTING_NOT_FOUND if it doesn't exist.
     *
     * @param sessionId The sessionId of the session to get the option for and is case insensitive
     * @param key       The case insensitive key of the option
     * @return The boolean value of the option or SETTING_NOT_FOUND if it doesn't exist
     */
    @Deprecated
    public int getSessionOption(String sessionId, String key) {
        return core.getSessionOption(sessionId, key);
    }

    /*
     * This method sends a playback command to the next track on the specified device.
     *
     * @param device Device to send command to
     */
    @Deprecated
    public void sendNextTrack(Device device) {
        core.sendNextTrack(device);
    }

    /**
     * This method sends a playback command to the previous track on the specified device.
     *
     * @param device Device to send command to
     */
    @Deprecated
    public void sendPreviousTrack(Device device) {
        core.sendPreviousTrack(device);
    }

    /**
     * This method sends a playback command to the play command on the specified device.
     *
     * @param device Device to send command to
     */
    @Deprecated
    public void sendPlay(Device device) {
        core.sendPlay(device);
    }

    /**
     * This method sends a playback command to the pause command on the specified device.
     *
     * @param device Device to send command to
     */
    @Deprecated
    public void sendPause(Device device) {
        core.sendPause(device);
    }

    /**
     * This method sends a playback command that toggles shuffle on the specified device.
     *
     * @param device Device to send command to
     */
    @Deprecated
    public void sendShuffleToggle(Device device) {
        core.sendShuffleToggle(device);
    }

    /**
     * This method sends a playback command that toggles repeat mode on the specified device.
     *
     * @param device Device to send command to
     */
    @Deprecated
    public void sendRepeatToggle(Device device) {
        core.sendRepeatToggle(device);
    }

    /**
     * Connects a single headfi unit to a near by speaker source.
     *
     * @param rightEarSource The on board source to which the right ear input will be attached.
     * @param leftEarSource  The on board source to which the left ear input will be attached.
     * @param toDevice       The device that will have the headfi unit attached to it.
     * @throws Device.DeviceException
     */
    @Deprecated
    public void connectHeadFi(Device rightEarSource, Device leftEarSource, String toDevice) throws Device.DeviceException {
        core.connectHeadFi(rightEarSource, leftEarSource, toDevice);
    }

    /**
     * Changes a headfi input source and sends it to all headfi devices.
     *
     * @param newInput The new input source for the headfi unit.
     * @param device   The PlayFi device.
     * @throws Device.DeviceException
     */
    @Deprecated
    public void changeHeadFiInputSource(Device device, String newInput) throws Device.DeviceException {
        core.changeHeadFiInputSource(device, newInput);
    }

    /**
     * Sends a disconnect command for a headfi unit.
     *
     * @param theDevice The device that is physically hooked up to a headfi
     * @throws Device.DeviceException
     */
    @Deprecated
    public void disconnectHeadFi(Device theDevice, Device linkedDevice) throws Device.DeviceException {
        core.disconnectHeadFi(theDevice, linkedDevice);
    }

    /**
     * Request to check the source the connect headfi unit is connected to.
     *
     * @param device Any Device connected to a headfi
     * @throws Device.DeviceException
     */
    @Deprecated
    public void fetchHeadFiInputSource(Device device) throws Device.DeviceException {
        core.fetchHeadFiInputSource(device);
    }

    /**
     * Closes a remote session if it is currently open. Will not do anything if there is no session open.
     *
     * @param device The device to close sessions on.
     * @throws Device.DeviceException
     */
    @Deprecated
    public void sendRemoteClose(Device device) throws Device.DeviceException {
        core.sendRemoteClose(device);
    }

    /**
     * Removes a device with an ip address that is the current ip mapped to a name. This
     * method should only be used if the client has a means of being sure the ip was
     * mapped to the wrong speaker otherwise multi-room speaker cache could become erroneous.
     *
     * @param ipAddress The current ip address that is being mapped to a multi-room speaker name
     * @return The previous speaker name on that ip address that was removed or null if name was not cached
     * or if the name was dynamic.
     */
    @Deprecated
    public String removeCachedName(String ipAddress) {
        return core.removeCachedName(ipAddress);
    }

    /**
     * Checks if a given device has a cached name flag.
     *
     * @param serialNumber The serial number of the device to try to get the static flag from.
     * @return Null if serial number does not have an entry or a Boolean that indicates whether
     * it is a static name or a dynamic speaker name.
     */
    @Deprecated
    public Boolean removeCachedNameFlag(String serialNumber) {
        return core.removeCachedNameFlag(serialNumber);
    }

    /**
     * Returns a list of devices from the source provided
     *
     * @param source The type of source the paired devices will be returned from
     * @return the device list
     */
    @Deprecated
    public List<Device> getDevicesBySource(SourceType source) {
        return getDevicesBySource(source, SortOrder.DEFAULT);
    }

    /**
     * Returns a list of devices from the source provided, sorted in the order provided
     *
     * @param source The type of source the paired devices will be returned from
     * @return the device list
     */
    @Deprecated
    public List<Device> getDevicesBySource(SourceType source, SortOrder order) {
        // Always reads ZONE_0, whatever zone the devices might be in.
        List<Device> devices = getDevices(SpeakerEnums.ZoneLayout.ZONE_0, order);
        List<Device> devicesBySource = new ArrayList<>();
        // A null list from core gives an empty result, so this method never returns null.
        if (devices != null) {
            for (Device currDevice : devices) {
                if (currDevice.supportsSourceType(source)) {
                    devicesBySource.add(currDevice);
                }
            }
        }
        // Devices keep the sort order returned for ZONE_0.
        return devicesBySource;
    }

    /**
     * Returns true if the provided device is curently connected to a redistribution device pair.
     *
     * @param theDevice the device to determine redistribution pair status
     * @return true if the device is paired with a redistribution device.
     * @throws Device.DeviceException
     */
    @Deprecated
    public boolean isRedistributionDevicePaired(Device theDevice) throws Device.DeviceException {
        // Always passes true as the extra flag.
        return core.isRedistributionDevicePaired(theDevice, true);
    }

    /**
     * This method determines if the provided device is in the middle of linking for redistribution
     *
     * @param theDevice the device to determine linking status
     * @return true if linking is in progress for a light bar device
     * @throws Device.DeviceException
     */
    @Deprecated
    public boolean isRedistributionInProgress(Device theDevice) throws Device.DeviceException {
        return core.isRedistributionInProgress(theDevice, true);
    }

    /**
     * This method gets the input channel that will be used for redistribution
     *
     * @return The input channel that will be used for redistribution
     */
    @Deprecated
    public String getInputChannel() {
        return core.getInputChannel();
    }

    /**
     * This method allows a manual switch of the input even when not redistributing.
     *
     * @param channelToPlayIn The channel for which to switch input.
     */
    @Deprecated
    public void switchInputChannel(String channelToPlayIn) {
        core.switchInputChannel(channelToPlayIn);
    }

    /**
     * This method returns whether or not redistribution has been enabled for the device.
     *
     * @return if redistribution is enabled for the device
     */
    @Deprecated
    public Boolean getRedistributionEnabled() {
        return core.getRedistributionEnabled();
    }

    /**
     * This method determines whether or not merge is enabled.
     *
     * @return true if merge is enabled.
     */
    @Deprecated
    public Boolean getMergeEnabled() {
        return core.getMergeEnabled();
    }

    /**
     * This method returns the zone ids that are pending.
     *
     * @return A list of pending zone ids.
     */
    @Deprecated
    public List<String> getPendingZoneIds() {
        return core.getPendingZoneIds();
    }

    /**
     * This method returns the zone ids that are active.
     *
     * @return A list of active zone ids.
     */
    @Deprecated
    public List<String> getActiveZoneIds() {
        return core.getActiveZoneIds();
    }

    /**
     * This method requests that audio redistribution is started.
     *
     * @param usbInput whether the usb input should be used
     */
    @Deprecated
    public void startAudioRedistribution(boolean usbInput) {
        core.startAudioRedistribution(usbInput);
    }

    /**
     * This method requests that the specified redistribution device stop redistributing audio.
     *
     * @param redistributionDevice the redistribution device
     * @throws Device.DeviceException
     */
    @Deprecated
    public void stopAudioRedistribution(Device redistributionDevice) throws Device.DeviceException {
        // Always passes true as the extra flag.
        core.stopAudioRedistribution(redistributionDevice, true);
    }

    /**
     * This method determines if a redistribution device player is paired with a GPIO device.
     *
     * @return True if a redistribution device player is paired with a GPIO device
     */
    @Deprecated
    public boolean isRedistributionPaired() {
        // Same as isPaired for zone id 4.
        return isPaired(SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE);
    }

    /**
     * This method determines if the provided device is a paired rear channel device.
     *
     * @param ipAddress device to check
     * @return True if paired
     * @throws Device.DeviceException
     */
    @Deprecated
    public boolean isRearChannelDevicePaired(Device ipAddress) throws Device.DeviceException {
        return core.isRearChannelDevicePaired(ipAddress, true);
    }

    /**
     * This method will return whether or not the 2 devices are paired and whether the currently
     * connected device is attempting to pair or not.
     *
     * @param theDevice The rear channel info to check
     * @return value of mPaired
     * @throws Device.DeviceException
     */
    @Deprecated
    public boolean isRearChannelPaired(RearInfo theDevice) throws Device.DeviceException {
        return core.isRearChannelPaired(theDevice, true);
    }

    /**
     * This method determines if the provided device is allowed to be a rear channel device.
     *
     * @param ipAddress The device to check
     * @return true if the device is allowed to be a rear channel device
     * @throws Device.DeviceException
     */
    @Deprecated
    public boolean isDeviceAllowedToBeRear(Device ipAddress) throws Device.DeviceException {
        return core.isDeviceAllowedToBeRear(ipAddress, true);
    }

    /**
     * This method starts a channel pairing based on the provided parameters
     *
     * @param masterAddress The ip address or host of the master device
     * @param slaveAddress  The ip address or host of the slave device
     * @param userModel     The user model of the slave device
     * @param position      The position of the slave device
     * @param delay         The delay used for synchronization
     * @param level         Speaker level
     */

    public void connectRearChannel(String masterAddress, String slaveAddress, String userModel, String position, String delay, String level) {
        core.connectRearChannel(masterAddress, slaveAddress, userModel, position, delay, level);
    }

    /**
     * This method starts a channel pairing based on the provided parameters
     *
     * @param masterAddress The ip address or host of the master device
     * @param slaveAddress  The ip address or host of the slave device
     * @param userModel     The user model of the slave device
     * @param position      The position of the slave device
     */
    public void connectRearChannel(String masterAddress, String slaveAddress, String userModel, String position) {
        // Delay and level are passed as null.
        connectRearChannel(masterAddress, slaveAddress, userModel, position, null, null);
    }

    /**
     * This method clears the cache of the last connected rear channel subwoofer and device
     * name. If devices were not cached or everything is up to date there are no
     * side effects to calling this method
     */
    @Deprecated
    public void clearCachedRearChannel() {
        core.clearCachedRearChannel();
    }

    /**
     * This method will send a request to the provided zoned player to change a channel
     * distance to the specified level.
     *
     * @param selectedDevice The device to initiate distance change
     * @param speaker        The speaker group on which to have the distance changed
     * @param channel        The channel on which to change the distance
     * @param level          The level to set the speaker to
     * @return True if successfully located the speaker and sent the request
     */
    @Deprecated
    public boolean setRearChannelDistance(RearInfo selectedDevice, String speaker, String channel, int level) {
        return core.setRearChannelDistance(selectedDevice, speaker, channel, level);
    }

    /**
     * This method will send a request to the provided zoned player to change a channel level
     *
     * @param selectedDevice The zoned player to initiate change
     * @param speaker        Speaker group to change
     * @param channel        Channel to change level of
     * @param level          Level to change the speaker to
     * @return True if able to get the device and speaker that was specified and send the commands
     * to change the level.
     */
    @Deprecated
    public boolean setRearChannelLevel(RearInfo selectedDevice, String speaker, String channel, int level) {
        return core.setRearChannelLevel(selectedDevice, speaker, channel, level);
    }

    /**
     * This method returns a list of available rear channel speakers found through discovery
     */
    @Deprecated
    public List<RearInfo> getRearChannels() {
        return core.getRearChannels();
    }

    /**
     * This method adds a new Device listener that will all all of the callback methods on the device
     * when the corresponding methods are called on the controller.
     *
     * @param listener The listener that will have its methods called for each corresponding method called on controller.
     */
    @Deprecated
    public void addListener(DeviceListener listener) {
        core.addDeviceListener(listener);
    }

    /**
     * This method removes the listener passed in from the list of device listeners.
     *
     * @param listener The DeviceListener whos callbacks no longer need to be called
     * @return True if the listener was found and removed in the listener list
     */
    @Deprecated
    public boolean removeListener(DeviceListener listener) {
        return core.removeDeviceListener(listener);
    }

    /**
     * A flag indicating if the Controller is on the same subnet as the first speaker found from discovery
     *
     * @return Null if controller connected flag is false, or if any of the controller's starting
     * flags are false otherwise returning true if on same subnet or false if NOT.
     */
    @Deprecated
    public Boolean getSameSubnet() {
        return core.getSameSubnet();
    }

    /**
     * Adds a request to be performed on a specified speaker group found during the
     * discovery process will set a flag in hash to true to represent if last command succeeded or failed
     *
     * @param name    The name of the speaker group that is being targeted to watch.
     * @param watch   The timer task that contains the method to be run on the given freq.
     * @param headers The map that contains the headers to be sent up to the speaker group
     */
    @Deprecated
    public void addDistanceWatch(String name, Command watch, Map<String, String> headers) {
        core.addDistanceWatch(name, watch, headers);
    }

    /**
     * Removes a distance watch if one exists for the given name.
     *
     * @param name The name of the watch to be removed from the timer hash.
     * @return True if the watch was removed and an entry existed for it or false if not.
     */
    @Deprecated
    public boolean removeDistanceWatch(String name) {
        return core.removeDistanceWatch(name);
    }

    /**
     * Adds a request to continuously watch levels for a speaker group.
     *
     * @param name
     * @param watch
     * @param headers
     */
    @Deprecated
    public void addLevelWatch(String name, DistanceChangeListener watch, Map<String, String> headers) {
        core.addLevelWatch(name, watch, headers);
    }

    /**
     * remove a watch of a speaker
     *
     * @param name
     * @return true if removed, false otherwise
     */
    @Deprecated
    public boolean removeLevelWatch(String name) {
        return core.removeLevelWatch(name);
    }

    /**
     * Gets an event to broadcast to listeners based on major changes impacting devices, connect/Disconnect,
     * link/unlink, etc.
     *
     * @param zone the selected ZoneLayout
     * @return ControllerEvent of the type that occurred or null if not applicable to continue
     */
    @Deprecated
    public ControllerEvent getZoneEvent(SpeakerEnums.ZoneLayout zone) {
        int zoneId = getZoneId(zone);
        return core.getZoneEvent(zoneId);
    }

    /**
     * This provides a means of flagging a zone as changed in the case where the channel is the same
     * but the speakers inside of it may have changed. When the controller is attempting to gather
     * the current event of the given zone channel the speaker list will be compared to the assumed
     * speaker list. If they do not match, then the hasChanged boolean will be set to true and an event
     * will be sent up with the appropriate event.
     *
     * @param zone The zone to have its event flagged as changed
     */
    public void notifyZoneChanged(SpeakerEnums.ZoneLayout zone) {
        int zoneId = getZoneId(zone);
        core.notifyZoneChanged(zoneId);
    }


    /**
     * Returns a pair of values first being if the zone was already in pairing state and the
     * second being the importance that should be set for the found speaker
     *
     * @param zone Zone to pull pair values from
     * @return Pair of pairing state and the importance for the speaker
     */
    public Pair<Boolean, String> takeConnectedDevice(SpeakerEnums.ZoneLayout zone) {
        int zoneId = getZoneId(zone);
        return core.takeConnectedDevice(zoneId);
    }

    /**
     * Passes a command with its arguments to the core and returns an int value indicating
     * if the command succeeded or not.
     *
     * @return int indicating the status of the request
     */
    @Deprecated
    public int handleCommand(int request, Object... args) {
        // The request id and arguments are passed to core unchanged; no key check happens on this
        // path.
        return core.handleCommand(request, args);
    }

    /**
     * Add the provided ControllerListener2 to the list
     *
     * @param listener the ControllerListener2
     */
    public void addVolumeListener(ControllerListener2 listener) {
        core.addVolumeListener(listener);
    }

    /**
     * Remove the provided ControllerListener2 from the list
     *
     * @param listener the ControllerListener2
     */
    public void removeVolumeListener(ControllerListener2 listener) {
        core.removeVolumeListener(listener);
    }

    /**
     * Adds a listener to the controller.
     * This will be notified of any device group events after setup.
     *
     * @param listener The listener to add.
     */
    @Deprecated
    public void addDeviceListener(DeviceGroup listener) {
        core.addDeviceGroupListener(listener);
    }

    /**
     * Removes a listener from the controller.
     *
     * @param listener The listener to remove.
     */
    @Deprecated
    public void removeDeviceListener(DeviceGroup listener) {
        core.removeDeviceGroupListener(listener);
    }

    /**
     * Returns the current play state of the selected device if the p/v bit is high
     *
     * @param device The device from which to query a statePush
     * @return The state push if one was requested and it did not time out
     */
    @Deprecated
    public DeviceInfo2 getPlayState(Device device) {
        return core.getPlayState(device);
    }

    /**
     * This method is used to track an analytics event. Along with the event parameters,
     * an integer value can be sent for the event.
     *
     * @param keyString   The key of value to track for the action being tracked.
     * @param action      The action being tracked
     * @param label       The label of the action being tracked
     * @param value       The value tracked for the event
     */
    public void trackAnalyticsEvent(String keyString, String action, String label, int value) {
        core.trackAnalyticsEvent(keyString, action, label, value);
    }

    /**
     * Report when no internet connection is detected.
     */
    public void reportNoInternet() {
        core.reportNoInternet();
    }

    /**
     * Sets a zone to be in an error state with the error type passed in.
     *
     * @param zone
     * @param type
     */
    public void setErrorForZone(SpeakerEnums.ZoneLayout zone, ErrorType type) {
        int zoneId = getZoneId(zone);
        core.setErrorForZone(zoneId, type);
    }

    /**
     * Gets the error type of a specified zone. May not be seen by the client if
     * access is gained after an add or remove zone call results in the zone that has
     * an error being erased by creating a new zone.
     *
     * @param zone
     * @return
     */
    @Deprecated
    public ErrorType getErrorForZone(SpeakerEnums.ZoneLayout zone) {
        int zoneId = getZoneId(zone);
        return core.getErrorForZone(zoneId);
    }

    /**
     * This method sets the auto update check.
     *
     * @param enabled true will enable auto update
     */
    @Deprecated
    public void setAutoUpdateFlag(boolean enabled) {
        core.setAutoUpdateFlag(enabled);
    }

    /**
     * 2nd flag
     *
     * @param enabled true will enable the flag, false will disable
     */
    @Deprecated
    public void setSecondFlag(boolean enabled){
        core.setSecondFlag(enabled);
    }

    /**
     * 3rd flag
     *
     * @param enabled true will enable the flag, false will disable
     */
    @Deprecated
    public void setThirdFlag(boolean enabled){
        core.setThirdFlag(enabled);
    }

    /**
     * 4th
     *
     * @param enabled
     */
    @Deprecated
    public void setFourthFlag(boolean enabled){
        core.setFourthFlag(enabled);
    }

    /**
     * 5th
     *
     * @param enabled
     */
    @Deprecated
    public void setFifthFlag(boolean enabled){
        core.setFifthFlag(enabled);
    }

    /**
     * 6th
     *
     * @param enabled
     */
    @Deprecated
    public void setSixthFlag(boolean enabled){
        core.setSixthFlag(enabled);
    }

    /**
     * 7th
     *
     * @param enabled
     */
    @Deprecated
    public void setSeventhFlag(boolean enabled){
        core.setSeventhFlag(enabled);
    }

    /**
     * 8th
     *
     * @param enabled
     */
    @Deprecated
    public void setEighthFlag(boolean enabled) {
        core.setEighthFlag(enabled);
    }

    /**
     * Sets the callback that receives controller events.
     *
     * @param listener
     */
    @Deprecated
    public void setCallback(ControllerListener3 listener){
        core.setCallback(listener);
    }

    /**
     * This method will set the repeat mode of the given zone to the provided repeat mode.
     *
     * @param zone The group on which the repeat mode should be set
     * @param mode Should be repeat mode none, all, or once
     */
    @Deprecated
    public void setRepeatMode(SpeakerEnums.ZoneLayout zone, RepeatMode mode) {
        int zoneId = getZoneId(zone);
        core.setRepeatMode(zoneId, mode);
    }

    /**
     * This method will set the shuffle state of the given zone to the boolean value passed in.
     *
     * @param zone    The group on which the shuffle mode should be set
     * @param enabled Should be true if shuffle is enabled, false if disabled
     */
    @Deprecated
    public void setShuffleMode(SpeakerEnums.ZoneLayout zone, boolean enabled) {
        int zoneId = getZoneId(zone);
        core.setShuffleMode(zoneId, enabled);
    }

    /**
     * Deletes the speaker group with the given name.
     *
     * @param groupName the group to delete
     * @return true if the group existed and was deleted
     */
    public boolean deleteGroup(String groupName) {
        return core.deleteGroup(groupName);
    }

    /**
     * @return the id of the primary device of the current zone, or null
     */
    public String getCurrentDeviceId() {
        Device device = getPrimaryDevice(getZone());
        return device != null ? device.getId() : null;
    }

    /**
     * @param deviceId the id of a device on the network
     * @return its firmware version, or null
     */
    public String getFirmwareVersion(String deviceId) {
        return core.getFirmwareVersion(deviceId);
    }

    /**
     * @param deviceId the id of a device on the network
     * @return its MCU version as {minor, major}
     */
    public int[] getMcuVersion(String deviceId) {
        return core.getMcuVersion(deviceId);
    }

    /**
     * @return the hardware version of the device's first speaker
     */
    public String getHardwareVersion(Device device) {
        return device != null ? device.getFirstHardwareVersion() : null;
    }

    /**
     * @return the devices linked to the redistribution zone's source device
     */
    public List<Device> getLinkedDevices() {
        List<Device> linked = new ArrayList<>();
        Device primary = getPrimaryDevice(SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE);
        for (Device device : getDevices(SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE, true)) {
            if (!device.equals(primary)) {
                linked.add(device);
            }
        }
        return linked;
    }

    /**
     * @return whether the last surround setup delete succeeded
     */
    public Boolean getRearChannelDeleteResult() {
        return core.isRearChannelDeleted();
    }

    /**
     * @return the input source last fetched from the device
     */
    public String getInputSources(String deviceId) {
        return core.getInputSources(deviceId);
    }

    /**
     * @return whether the device took the input source last set on it, or null if none was set
     */
    public Boolean getInputSourceSetResult(String deviceId) {
        return core.getInputSourceSetResult(deviceId);
    }

    /**
     * @return true if the mini jack (auxiliary input) is plugged into the device
     */
    public boolean isDeviceConnected(Device device) {
        return isAuxiliaryPluggedIntoDevice(device);
    }

    public boolean isInternetAvailable() {
        return core.isInternetAvailable();
    }

    /**
     * @return true while the controller SDK is initialized
     */
    public boolean isAccountActive() {
        return core.isInitialized();
    }

    public boolean isSignedIn() {
        return core.isInitialized();
    }

    public void setAutoReconnectEnabled(boolean enabled) {
        core.setAutoReconnectEnabled(enabled);
    }

    public void setTakeControlEnabled(boolean enabled) {
        core.setTakeControlEnabled(enabled);
    }

    public void setMiniJackAlertEnabled(boolean enabled) {
        core.setMiniJackAlertEnabled(enabled);
    }

    public void setMultiZoneEnabled(boolean enabled) {
        core.setMultiZoneEnabled(enabled);
    }

    public void setExternalSourceModuleEnabled(boolean enabled) {
        core.setExternalSourceModuleEnabled(enabled);
    }

    public void setEnhancedDataEnabled(boolean enabled) {
        core.setEnhancedDataEnabled(enabled);
    }

    public boolean isEnhancedDataEnabled() {
        return core.isEnhancedDataEnabled();
    }

    public void setExtraVolumeControl(boolean enabled) {
        core.setExtraVolumeControl(enabled);
    }

    public void setVolumeNormalization(boolean enabled) {
        core.setVolumeNormalization(enabled);
    }

    public void setMediaSessionEnabled(boolean enabled) {
        core.setMediaSessionEnabled(enabled);
    }

    public boolean isConnectorEnabled() {
        return core.isExternalSourceModuleEnabled();
    }

    /**
     * @return false on devices that need a translucent dialog theme (Amazon devices)
     */
    public boolean useDefaultDialogTheme() {
        return !isAmazonDevice();
    }

    /**
     * @return true if the zone's primary device is on a wired network
     */
    public boolean isEthernetZone(SpeakerEnums.ZoneLayout zone) {
        Device device = getPrimaryDevice(zone);
        return device != null && device.getNetworkTypeMap().containsValue(SpeakerEnums.NetworkType.WIRED);
    }

    /**
     * @return true if the device is busy with an update or a mini-jack input
     */
    public boolean isExcludedDevice(Device device) {
        return isUpdateInProgressForDevice(device) || isAuxiliaryPluggedIntoDevice(device);
    }

    /**
     * @return true if the device is the primary of a zone paired for critical listening
     */
    public boolean isCriticalListening(Device device) {
        return core.isPairedWithSource(device, SourceType.CRITICAL_LISTENING);
    }

    /**
     * @return true if any zone is streaming
     */
    public boolean isPlaying() {
        return core.isAnyZoneStreaming();
    }

    /**
     * @return true while the redistribution zone is being paired
     */
    public boolean isRedistributionEditInProgress() {
        return isAttemptingToPair(SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE);
    }

    /**
     * @return true while a delete of the surround setup is waiting for its answer
     */
    public boolean isSetupDeletePending(RearInfo setup) throws Device.DeviceException {
        if (setup == null) {
            throw new Device.DeviceException("isSetupDeletePending - no setup");
        }
        return core.isRearChannelDeletePending();
    }

    /**
     * @return true if the surround setup's device is on the network now
     */
    public boolean isAvailable(RearInfo setup) throws Device.DeviceException {
        if (setup == null) {
            throw new Device.DeviceException("isAvailable - no setup");
        }
        return getIpAddressOfDevice(setup.getFirstCompositeId()) != null;
    }

    /**
     * @return true if the device can be linked to the zone: it is on the network and plays nowhere
     */
    public boolean canGroupDevice(Device device, SpeakerEnums.ZoneLayout zone) {
        return device != null && getIpAddressOfDevice(device.getFirstCompositeId()) != null && core.getZoneIndexOfDevice(device) == -1
                && getLinkStateForDevices(device, zone) == SpeakerEnums.PairingState.AVAILABLE_TO_PAIR_OR_LINK;
    }

    /**
     * Asks the rear-channel zone's speaker to delete its surround setup; the answer comes as
     * STATE_REAR_CHANNEL_DELETE_SUCCEED or _FAILED.
     */
    public void startRearChannelDelete() {
        core.startRearChannelDelete();
    }

    /**
     * Unpairs every zone.
     */
    public void releaseZones() {
        for (SpeakerEnums.ZoneLayout zone : SpeakerEnums.ZoneLayout.values()) {
            resetZone(zone);
        }
    }

    /**
     * The session's volume is no longer shown: its level goes back to the speakers' own.
     */
    public void onSessionPaused(String sessionId) {
        core.forgetSessionLevel(sessionId);
    }

    /**
     * Mutes the zone, or gives it back the volume it had before it was muted.
     */
    public void toggleMute(SpeakerEnums.ZoneLayout zone) {
        if (getVolumeLevel(zone) == 0) {
            restorePreviousVolumeLevel(zone);
        } else {
            setGlobalVolume(0, zone);
        }
    }

    /**
     * @return the highest volume a device takes: 0 for a device without volume control, else 100
     */
    public int getMaxVolume(Device device) {
        return device == null || device.getVolumeType() == Device.VolumeType.NONE ? 0 : 100;
    }

    /**
     * @return the highest volume among the zone's devices
     */
    public int getMasterMaxVolume(SpeakerEnums.ZoneLayout zone) {
        int max = 0;
        for (Device device : getDevices(zone, true)) {
            max = Math.max(max, getMaxVolume(device));
        }
        return max;
    }

    /**
     * Asks the zone's speaker to pause the audio the app streams to it.
     */
    public void pausePlayback(SpeakerEnums.ZoneLayout zone) {
        core.requestPause(getZoneId(zone));
    }

    /**
     * Asks the zone's speaker to resume the audio the app streams to it.
     */
    public void resumePlayback(SpeakerEnums.ZoneLayout zone) {
        core.resumePlaybackAsync(getZoneId(zone));
    }

    /**
     * Playback on the speakers stopped: every streaming zone goes back to paired, not streaming.
     */
    public void resetPlayback() {
        core.resetPlayback();
    }

    /**
     * @return a number standing for the text, for analytics values
     */
    public int encode(String value) {
        return value != null ? value.hashCode() : 0;
    }

    /**
     * A line of the layers above at the level its code stands for (PlayerLog's codes).
     */
    public void log(int flags, int code, String tag, String message) {
        switch (code) {
            case 3917393: Logger.debug(tag, message); break;
            case 3917394: Logger.warn(tag, message); break;
            case 3917395: Logger.error(tag, message); break;
            case 3917396: Logger.verbose(tag, message); break;
            default: Logger.info(tag, message); break;
        }
    }

    public void log(int flags, Integer code, String tag, String message) {
        log(flags, code != null ? code : 0, tag, message);
    }

    public void log(int flags, Integer code, String tag, String message, Throwable throwable) {
        log(flags, code, tag, message + (throwable != null ? "\n" + android.util.Log.getStackTraceString(throwable) : ""));
    }

    public void log(int flags, Integer code, Throwable throwable) {
        logThrowable(flags, code, throwable);
    }

    public void logThrowable(int flags, int code, Throwable throwable) {
        Logger.error("sdk.controller", String.valueOf(throwable), throwable);
    }

    /**
     * Handles a keyed command by its id, passing it on to the core.
     * @param command
     * @param args
     * @return the result of the command or null
     */
    @Deprecated
    public Object executeCommand(int command, Object... args)
    {
        // Stays null when args is null or empty, the first argument is not a String, the key does
        // not match, the command id is unknown, or the argument count is wrong for the command.
        // Callers cannot tell these cases from a command that returned null itself.
        Object returnResultObject = null;

        if (args != null && args.length > 0) {
            // The length includes the key at args[0], so "length == 2" means exactly one payload
            // argument. For example, {key, device} has length 2.
            int length = args.length;

            // only handle requests carrying the expected key
            if (args[0] instanceof String) {
                String componentKey = (String) args[0];
                // Only a first argument that matches this key exactly, character for character and
                // case-sensitively, reaches the switch. Any other key gives null without running a
                // command.
                if (componentKey.contentEquals("de23hn2207d99r74hkp169a3fyz035h633t65o94")) {
                    switch (command) {
                        case 4000000: {
                            try {
                                if (length == 3 || length == 2) {
                                    // The argument casts are outside the DeviceException handlers.
                                    // A wrongly typed argument throws ClassCastException out of
                                    // executeCommand.
                                    Device device = (Device) args[1];
                                    SpeakerEnums.ZoneLayout zone = SpeakerEnums.ZoneLayout.ZONE_0;
                                    if(length == 3)
                                    {
                                        // A null zone here still works, because getZoneId maps
                                        // null to zone id 0.
                                        zone = (SpeakerEnums.ZoneLayout)args[2];
                                    }
                                    int zoneId = getZoneId(zone);
                                    // Unlike the private addDevice, this skips the supportsSource
                                    // check and the LINE_IN/REAR_CHANNEL zone checks. It also
                                    // passes false where that path passes true, before the keep
                                    // flag.
                                    core.addDevice(device, zoneId, true, SourceType.PLAY_FI, false, false);
                                }
                            } catch (Device.DeviceException e) {
                                returnResultObject = false;
                            }
                            break;
                        }
                        case 4000001: {
                            try {
                                if (length == 3 || length == 4) {
                                    Device device = (Device) args[1];
                                    String newName = (String) args[2];
                                    String transactionId = null;

                                    if (length == 4) {
                                        transactionId = (String) args[3];
                                    }

                                    // A transaction id selects the rename-by-transaction call,
                                    // which does not use the device. Without one, the name is sent
                                    // straight to the device.
                                    if (transactionId != null) {
                                        // The trailing 0 is passed unchanged to
                                        // core.sendDeviceRename.
                                        core.sendDeviceRename(transactionId, newName, 0);
                                    } else {
                                        core.sendToDevice(device, newName, false);
                                    }
                                }
                            } catch (Device.DeviceException e) {
                                returnResultObject = false;
                            }
                            break;
                        }
                        case 4000002: {
                            if (length == 2) {
                                Device device = (Device) args[1];
                                try {
                                    // A failure to request the audio cue is swallowed, and this
                                    // command always returns null.
                                    core.requestAudioCue(device, false);
                                } catch (Device.DeviceException e) {
                                }

                            }
                            break;
                        }
                        case 4000003: {
                            // Takes no payload; only the key may be present.
                            if(length == 1){
                                // Always refreshes ZONE_0. The refresh happens only if the current
                                // device is linked, and the linked/not-linked result is dropped.
                                refreshDeviceIfLinked(SpeakerEnums.ZoneLayout.ZONE_0, false);
                            }
                            break;
                        }
                        case 4000004: {
                            if (length == 2) {
                                Device leftDevice = (Device) args[1];
                                try {
                                    // Returns false on DeviceException. It returns null, not
                                    // false, when the argument count is wrong.
                                    returnResultObject = core.removeStereoPairPreset(leftDevice, false);
                                } catch (Device.DeviceException e) {
                                    returnResultObject = false;
                                }
                            }
                            break;
                        }
                        case 4000005: {
                            if (length == 4) {
                                Device leftDevice = (Device) args[1];
                                String leftChannelName = (String) args[2];
                                String rightChannelName = (String) args[3];
                                try {
                                    // Same result rule as 4000004: false on DeviceException, null
                                    // on a wrong argument count.
                                    returnResultObject = core.renameStereoPairPreset(leftDevice, leftChannelName, rightChannelName, false);
                                } catch (Device.DeviceException e) {
                                    returnResultObject = false;
                                }
                            }
                            break;
                        }
                        case 4000006: {
                            if (length == 4) {
                                Device device = (Device) args[1];
                                // Casting an Object to int unboxes an Integer. A Long, a Short or
                                // null in args[2] throws instead of converting.
                                int volume = (int) args[2];
                                SpeakerEnums.ZoneLayout zone = (SpeakerEnums.ZoneLayout) args[3];
                                int zoneId = getZoneId(zone);
                                try {
                                    // The public setVolumeOfDevice passes true for this last flag;
                                    // this keyed path passes false.
                                    core.setVolumeOfDevice(device, volume, zoneId, false);
                                } catch (Device.DeviceException e) {
                                    returnResultObject = false;
                                }
                            }
                            break;
                        }
                        case 4000007: {
                            if (length == 3) {
                                Device deviceToLink = (Device) args[1];
                                SpeakerEnums.ZoneLayout mainZone = (SpeakerEnums.ZoneLayout) args[2];
                                int mainZoneId = getZoneId(mainZone);
                                try {
                                    // linkDevice passes true here; this keyed path passes false.
                                    // The link result is returned, or false on DeviceException.
                                    returnResultObject = core.linkDevices(deviceToLink, mainZoneId, false);
                                } catch (Device.DeviceException e) {
                                    returnResultObject = false;
                                }
                            }
                            break;
                        }
                        case 4000008: {
                            if (length == 3) {
                                String groupName = (String) args[1];
                                Device newDeviceInGroup = (Device) args[2];
                                try {
                                    // Errors are swallowed, and the command returns null whether
                                    // or not the device joined the group.
                                    core.addDeviceToGroup(groupName, newDeviceInGroup, false);
                                } catch (Device.DeviceException e) {
                                }
                            }
                            break;
                        }
                        case 4000009: {
                            if (length == 3) {
                                Device leftDevice = (Device) args[1];
                                SpeakerEnums.ZoneLayout mainZone = (SpeakerEnums.ZoneLayout) args[2];
                                int mainZoneId = getZoneId(mainZone);
                                try {
                                    // Unlike the other keyed commands, a DeviceException here is
                                    // printed rather than silently dropped. The public
                                    // unlinkDevice passes true for the last flag; this passes
                                    // false.
                                    core.unlinkDevices(leftDevice, mainZoneId, false);
                                } catch (Device.DeviceException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                        case 4000010: {
                            if (length == 2) {
                                Device theDevice = (Device) args[1];
                                if (theDevice != null) {
                                    // Nothing is sent when the device is null or has no known IP
                                    // address, and the command returns null in every case.
                                    String deviceIp = getIpAddressOfDevice(theDevice);
                                    if (deviceIp != null) {
                                        SSLSocketJNI socket = new SSLSocketJNI();
                                        // The two empty strings and the trailing 0 are passed
                                        // unchanged to the native cancel call. The manufacturer
                                        // and model come from DeviceInfo, and the QoS flag is the
                                        // controller's current setting.
                                        socket.negotiatePlayFiCancel(deviceIp, DeviceInfo.getManufacturer(), DeviceInfo.getModel(), "",
                                                "",
                                                isQosEnabled(), 0);
                                    }
                                }
                            }
                            break;
                        }
                        case 4000011: {
                            if (length == 3) {
                                Device theDevice = (Device) args[1];
                                String name = (String) args[2];
                                // A null device or name returns null, not false, and nothing is
                                // sent.
                                if (theDevice != null && name != null) {
                                    returnResultObject = core.setDeviceName(theDevice, name);
                                }
                            }
                            break;
                        }
                        case 4000012: {
                            if(length == 2){
                                SpeakerEnums.ZoneLayout zone = (SpeakerEnums.ZoneLayout)args[1];
                                int zoneId = getZoneId(zone);
                                // The zone goes through getZoneId, so a null zone queries zone 0.
                                returnResultObject = core.isCommandSenderActive(zoneId);
                            }
                            break;
                        }
                        case 4000013: {
                            if(length == 2){
                                Device rearDevice = (Device) args[1];
                                // A null device is logged and gives false, so callers get a
                                // Boolean whenever the argument count is right.
                                if(rearDevice != null) {
                                    returnResultObject = core.isRssiAboveLimit(rearDevice);
                                } else{
                                    Logger.error("RemoteRename", "device was NULL!");
                                    returnResultObject = false;
                                }
                            }
                            break;
                        }
                        case 4100000: {
                            if (length == 3) {
                                ArrayList<String> deviceIdList = new ArrayList<>();
                                // Only an ArrayList is accepted; another List type is ignored and
                                // leaves the id list empty. Elements that are not Strings,
                                // including nulls, are dropped without error.
                                if (args[1] instanceof ArrayList) {
                                    int deviceIdListCount = ((List) args[1]).size();
                                    for (int itemCount = 0; itemCount < deviceIdListCount; itemCount++) {
                                        Object elementData = ((List) args[1]).get(itemCount);
                                        if (elementData instanceof String) {
                                            deviceIdList.add((String) elementData);
                                        }
                                    }
                                }

                                String stagingServerIp = (String) args[2];

                                // No update is started for an empty id list or a null server
                                // address. For example, a list holding only an Integer ends up
                                // empty and is skipped.
                                if (deviceIdList.size() > 0 && stagingServerIp != null) {
                                    // The trailing 0 is passed unchanged to core.updateDevices.
                                    core.updateDevices(deviceIdList, stagingServerIp, 0);
                                }
                            }
                            break;
                        }
                        case 4100001: {
                            if (length == 4) {
                                String deviceId = (String) args[1];
                                String deviceMacAddress = (String) args[2];
                                String stagingServerIp = (String) args[3];

                                // All three strings must be non-null, or nothing is sent.
                                if (deviceId != null && deviceMacAddress != null && stagingServerIp != null) {
                                    core.updateDeviceRecovery(deviceId, deviceMacAddress, stagingServerIp, 0);
                                }
                            }
                            break;
                        }
                        case 4100002: {
                            if (length == 2) {
                                ArrayList<String> deviceIdList = new ArrayList<>();
                                // Filters args[1] by the same rules as command 4100000: it must be
                                // an ArrayList, and only String elements are kept.
                                if (args[1] instanceof ArrayList) {
                                    int deviceIdListCount = ((List) args[1]).size();
                                    for (int itemCount = 0; itemCount < deviceIdListCount; itemCount++) {
                                        Object elementData = ((List) args[1]).get(itemCount);
                                        if (elementData instanceof String) {
                                            deviceIdList.add((String) elementData);
                                        }
                                    }
                                }
                                // Unlike restartDevices(List), this calls core.restartDevices even
                                // when the filtered list is empty. The list holds whatever strings
                                // the caller passed; it is not built from device MAC addresses.
                                core.restartDevices(deviceIdList);
                            }
                            break;
                        }
                        case 4100003: {
                            if (length == 2) {
                                String deviceId = (String) args[1];
                                if (deviceId != null) {
                                    // A null id returns null. The update agent returned by core is
                                    // used directly.
                                    returnResultObject = core.getUpdateAgent().getDeviceUpdateInfo(deviceId);
                                }
                            }
                            break;
                        }
                        case 4100004: {
                            if (length == 4) {
                                Device device = (Device) args[1];
                                String metadataUrl = (String) args[2];
                                String version = (String) args[3];
                                try {
                                    // On DeviceException the result stays null rather than false.
                                    returnResultObject = core.remoteFinalUpdateRequest(device, metadataUrl, version);
                                } catch (Device.DeviceException e) {
                                }
                            }
                            break;
                        }
                        case 4100005: {
                            if (length == 4) {
                                Device device = (Device) args[1];
                                String metadataUrl = (String) args[2];
                                String version = (String) args[3];

                                try {
                                    // Same result rule as 4100004: null when the request throws.
                                    returnResultObject = core.remoteRecoveryUpdateRequest(device, metadataUrl, version);
                                } catch (Device.DeviceException e) {
                                }
                            }
                            break;
                        }
                        case 4100006: {
                            if (length == 2) {
                                Device device = (Device) args[1];

                                try {
                                    // A DeviceException leaves the result null.
                                    returnResultObject = core.remoteCancelUpdateRequest(device);
                                } catch (Device.DeviceException ex) {
                                }
                            }
                            break;
                        }
                        case 4100007: {
                            if (length == 2) {
                                String deviceId = (String) args[1];
                                // The id is passed on without a null check.
                                returnResultObject = core.getUpdateStatusForDevice(deviceId);
                            }
                            break;
                        }
                        case 4100008: {
                            if (length == 4) {
                                Device device = (Device) args[1];
                                String metadataUrl = (String) args[2];
                                String version = (String) args[3];
                                try {
                                    // Same result rule as 4100004: null when the request throws.
                                    returnResultObject = core.remoteMcuUpdateRequest(device, metadataUrl, version);
                                } catch (Device.DeviceException e) {
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
        return returnResultObject;
    }


    /**
     * Player-side commands to a zone's speaker connection, by the codes the player sends.
     */
    public void sendCommand(int zoneId, int command) {
        sendCommand(zoneId, command, 0);
    }

    public void sendCommand(int zoneId, int command, int value) {
        CommandSSLSenderReceiverThread sender = core.getSender(zoneId);
        if (sender == null) {
            return;
        }
        switch (command) {
            case 3782699:
                // track changed
                sender.sendCommand(MessageType.TRACK_CHANGED_COMMAND, 0, null);
                break;
            case 8762399: {
                // stream acknowledgement with the number of bytes sent
                ArrayList<String> options = new ArrayList<String>();
                options.add("");
                sender.sendCommand(MessageType.TRACK_DATA_ACK, 1, options, String.valueOf(value));
                break;
            }
            case 3917391:
                // the recorder failed: the next track changed command may go without an ack
                sender.setTrackChangedErrorFlag();
                break;
            default:
                break;
        }
    }

    /**
     * The player's state code of a zone is the zone's state here (its DiscoveryState ordinal): set
     * with setStateCode, read back with dispatchCommand, and moved by the speaker's answers.
     */
    public void setStateCode(int zoneId, Integer command, int code) {
        if (command == 2500927 && zoneId >= 0 && zoneId < SpeakerEnums.ZoneLayout.values().length) {
            core.setZoneState(PlayFiStates.DiscoveryState.values()[code], zoneId);
        }
    }

    public int dispatchCommand(int zoneId, Object[] args) {
        if (args != null && args.length > 0 && Integer.valueOf(3990765).equals(args[0]) && zoneId >= 0 && zoneId < SpeakerEnums.ZoneLayout.values().length) {
            return core.getZoneState(zoneId).ordinal();
        }
        return 0;
    }

    /**
     * Player events: playback stopped (8459021) forgets the zone's track metadata, a zone update
     * (3917388) sends it to the zone's speaker again.
     */
    public void dispatchEvent(int zoneId, Object[] args) {
        Object event = args != null && args.length > 0 ? args[0] : null;
        Logger.debug("sdk.controller", "zone " + zoneId + " player event " + event);
        if (Integer.valueOf(8459021).equals(event)) {
            setZoneMetadata(zoneId, null);
        } else if (Integer.valueOf(3917388).equals(event)) {
            sendZoneMetadata(zoneId);
        }
    }

    /**
     * Track info (8459023): the album, station and service of the zone's track reach its speaker.
     */
    public void dispatchEvent(int zoneId, Integer event, String album, String station, String service) {
        Logger.debug("sdk.controller", "zone " + zoneId + " player event " + event + ": " + album + ", " + station + ", " + service);
        String[] metadata = getZoneMetadata(zoneId);
        if (metadata != null) {
            metadata[3] = album;
            metadata[6] = station;
            metadata[8] = service;
            setZoneMetadata(zoneId, metadata);
            sendZoneMetadata(zoneId);
        }
    }

    /**
     * A seek (9842769) to a position in milliseconds goes to the zone's speaker as a track seek.
     */
    public void postEvent(int zoneId, Integer event, Integer value) {
        Logger.debug("sdk.controller", "zone " + zoneId + " player event " + event + ": " + value);
        CommandSSLSenderReceiverThread sender = core.getSender(zoneId);
        if (Integer.valueOf(9842769).equals(event) && sender != null) {
            sender.sendCommand(MessageType.TRACK_SEEK_COMMAND_TO_GATEWAY, 1, null, String.valueOf(value));
        }
    }

    /**
     * The zone's new track metadata (8459022) goes to its speaker as a metadata update.
     */
    public void updateZoneMetadata(int zoneId, Integer event, String artist, String album, String song, String station,
                                   String imageUrl, String sourceName, String sourceDescription, String stationId, String userName) {
        Logger.debug("sdk.controller", "zone " + zoneId + " metadata " + event + ": " + artist + " / " + album + " / " + song);
        // the options of METADATA_UPDATE_REQUEST: device, title, artist, album, art, genre, station, length, source
        setZoneMetadata(zoneId, new String[]{"", song, artist, album, imageUrl, "", station, "", sourceName});
        sendZoneMetadata(zoneId);
    }

    private String[] getZoneMetadata(int zoneId) {
        synchronized (zoneMetadata) {
            return zoneId >= 0 && zoneId < zoneMetadata.length && zoneMetadata[zoneId] != null ? zoneMetadata[zoneId].clone() : null;
        }
    }

    private void setZoneMetadata(int zoneId, String[] metadata) {
        synchronized (zoneMetadata) {
            if (zoneId >= 0 && zoneId < zoneMetadata.length) {
                zoneMetadata[zoneId] = metadata;
            }
        }
    }

    private void sendZoneMetadata(int zoneId) {
        String[] metadata = getZoneMetadata(zoneId);
        CommandSSLSenderReceiverThread sender = core.getSender(zoneId);
        if (metadata != null && sender != null) {
            Device device = getPrimaryDevice(getZoneFromId(zoneId));
            metadata[0] = device != null ? device.getFirstCompositeId() : "";
            sender.sendCommand(MessageType.METADATA_UPDATE_REQUEST, 0, null, metadata);
        }
    }

    /**
     * The Qobuz partner token held by the native SDK core; none is held here, so null.
     */
    public String getQobuzToken() {
        return null;
    }
}

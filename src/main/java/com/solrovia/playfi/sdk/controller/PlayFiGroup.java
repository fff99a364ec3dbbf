/*
 * Keeps a group's name, its member devices and the subset marked as leaders, and mirrors
 * membership changes to the speakers through SSLSocketJNI. editGroup and removeDevice update both
 * lists and send an add or remove request for each compositeId of the device to the IP the
 * singleton resolves. rename sends one request through the first member, while addDevice only
 * updates the lists. Members are matched by Device id, and leader checks also end up comparing ids
 * through Device.equals.
 */
package com.solrovia.playfi.sdk.controller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named group of {@link Device}s.
 */
public class PlayFiGroup implements Serializable {
    private String name;
    /**
     * Both lists are synchronized wrappers, whose iteration must hold the list's own lock, as the
     * loops here do; where both locks are needed, devices is locked before groupLeaders.
     */
    private final List<Device> devices = Collections.synchronizedList(new ArrayList<Device>());
    private final List<Device> groupLeaders = Collections.synchronizedList(new ArrayList<Device>());

    /**
     * Constructor.
     *
     * @param name the name of this group.
     */
    PlayFiGroup(String name) {
        this.name = name;
    }

    /**
     * Matches by Device id, not by object, so a different instance for the same device counts as
     * contained.
     */
    boolean containsDevice(Device device) {
        synchronized (devices) {
            for (Device groupDevice : devices) {
                if (groupDevice.getId().contentEquals(device.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    int getGroupLeaderCount() {
        synchronized (groupLeaders) {
            return groupLeaders.size();
        }
    }

    boolean isGroupLeader(Device device) {
        synchronized (groupLeaders) {
            return groupLeaders.contains(device);
        }
    }

    void logGroupLeaders(String message) {
        synchronized (groupLeaders) {
            Logger.verbose(
                    "PlayFiDeviceGroup",
                    message + " - printGroupLeaderDebugLogs - size: " + groupLeaders.size()
            );
            for (Device groupLeader : groupLeaders) {
                if (groupLeader != null) {
                    Logger.verbose(
                            "PlayFiDeviceGroup",
                            message + " - printGroupLeaderDebugLogs - name: " + groupLeader.getName()
                    );
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy; callers iterating it must synchronize on it.
     */
    List<Device> getGroupLeaders() {
        return groupLeaders;
    }

    void editGroup(Device device, boolean isLeader, String leaderChannel, boolean bSilent) {
        boolean bAlreadyContained = containsDevice(device);

        // A device already present is left alone unless bSilent is set; with bSilent its leader
        // status is updated and its add requests are sent again.
        if (!bAlreadyContained || bSilent) {
            if (!bAlreadyContained) {
                synchronized (devices) {
                    devices.add(device);
                }
            }

            if (isLeader) {
                synchronized (groupLeaders) {
                    if (!groupLeaders.contains(device)) {
                        groupLeaders.add(device);
                    }

                    Logger.debug(
                            "PlayFiDeviceGroup",
                            "editGroup - add - mListOfGroupLeaderDevices.size(): " + groupLeaders.size()
                    );
                }
            } else {
                // A non-leader call drops any leader status the device had.
                synchronized (groupLeaders) {
                    if (groupLeaders.contains(device)) {
                        groupLeaders.remove(device);
                    }
                }
            }

            // One add request goes out per compositeId, so a stereo pair sends two; a compositeId
            // whose IP resolves to null is skipped, and a null leaderChannel is sent as "0".
            for (String compositeId : device.getCompositeIds()) {
                String ipAddress = PlayFiSingleton.getInstance().getIpAddressOfDevice(compositeId);
                if (ipAddress != null && compositeId != null) {
                    SSLSocketJNI mSocket = new SSLSocketJNI();

                    mSocket.groupAddDevice(
                            ipAddress,
                            PlayFiSingleton.getInstance().isQosEnabled(),
                            compositeId,
                            name,
                            leaderChannel != null ? leaderChannel : "0"
                    );
                }
            }
        }
    }

    boolean removeDevice(Device device) {
        synchronized (devices) {
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getId().contentEquals(device.getId())) {
                    devices.remove(i);

                    for (String compositeId : device.getCompositeIds()) {
                        String ipAddress = PlayFiSingleton.getInstance().getIpAddressOfDevice(compositeId);

                        String leaderDeviceId = null;
                        synchronized (groupLeaders) {
                            // contains goes through Device.equals, which compares ids. The device
                            // leaves the leaders on its first compositeId, so for a leading pair
                            // with ids A and B the request for A names A as leader and the one for
                            // B sends "0".
                            if (groupLeaders.contains(device)) {
                                leaderDeviceId = device.getFirstCompositeId();
                                groupLeaders.remove(device);
                            }

                            Logger.debug(
                                    "PlayFiDeviceGroup",
                                    "editGroup - remove - mListOfGroupLeaderDevices.size(): " + groupLeaders.size()
                            );
                        }

                        if (ipAddress != null && compositeId != null) {
                            SSLSocketJNI mSocket = new SSLSocketJNI();

                            mSocket.groupRemoveDevice(
                                    ipAddress,
                                    PlayFiSingleton.getInstance().isQosEnabled(),
                                    compositeId,
                                    name,
                                    leaderDeviceId != null ? leaderDeviceId : "0"
                            );
                        }
                    }

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the live list, which PlayFiHelper.updateGroups trims and sorts in place; iterate it
     * while holding its lock.
     */
    public List<Device> getDevices() {
        return devices;
    }

    public String getName() {
        return name;
    }

    /**
     * The local name changes first and stays changed whether or not a request is sent. Only the
     * first member's first compositeId carries the rename, and an empty group is renamed locally
     * only.
     */
    void rename(String newName) {
        String oldName = name;

        name = newName;

        synchronized (devices) {
            if (devices.size() > 0) {
                String compositeId = devices.get(0).getFirstCompositeId();
                String ipAddress = PlayFiSingleton.getInstance().getIpAddressOfDevice(compositeId);

                if (ipAddress != null && compositeId != null) {
                    SSLSocketJNI mSocket = new SSLSocketJNI();
                    mSocket.groupRename(
                            ipAddress,
                            PlayFiSingleton.getInstance().isQosEnabled(),
                            compositeId,
                            oldName,
                            newName
                    );
                }
            }
        }
    }

    /**
     * Changes the lists only and sends nothing to the speakers; PlayFiHelper uses it while
     * rebuilding groups from a device report.
     */
    void addDevice(Device device, boolean isLeader) {
        if (!containsDevice(device)) {
            synchronized (devices) {
                devices.add(device);
            }

            if (isLeader) {
                synchronized (groupLeaders) {
                    groupLeaders.add(device);
                }
            }
        }
    }
}

/*
 * Keeps the list of known PlayFiGroups, guarding it by locking the list, and routes group edits to
 * the matching PlayFiGroup, which talks to the speakers. Every local edit stamps the time.
 * updateGroups rebuilds the whole list from a device report only when more than 10 seconds have
 * passed since the last stamp, so a report arriving within 10 seconds of an edit is ignored. A
 * rebuild keeps the old empty groups, trims groups over 16 devices, and sorts devices and groups
 * by name.
 */
package com.solrovia.playfi.sdk.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps track of the known device groups.
 */
class PlayFiHelper {

    /**
     * Starts at 0, so the first updateGroups call always counts as stale.
     */
    private long lastUpdateTime;
    /**
     * Caps compositeIds per group in addDeviceToGroup, and Device entries per group when
     * updateGroups trims.
     */
    private final int maxDevicesPerGroup = 16;
    private final int maxGroups = 20;
    private final ArrayList<PlayFiGroup> groups = new ArrayList<>();

    PlayFiHelper() {
    }

    void updateTimestamp() {
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * For example, with a stamp at time t, a call at t+10000 ms gives false and one at t+10001 ms
     * gives true.
     */
    boolean isStale() {
        return (System.currentTimeMillis() - lastUpdateTime) > 10000L;
    }

    /**
     * Stamping here also blocks updateGroups for the next 10 seconds.
     */
    void clear() {
        synchronized (groups) {
            updateTimestamp();
            groups.clear();
        }
    }

    boolean addGroup(String groupName) {
        boolean bSuccess = false;
        // The time is stamped even when the group is refused.
        updateTimestamp();

        synchronized (groups) {
        // Refused when 20 groups exist or the name is taken (case-sensitive); the nested hasGroup
        // call takes the same lock again, which Java's reentrant monitors allow.
        if (groups.size() < maxGroups && !hasGroup(groupName)) {
            groups.add(new PlayFiGroup(groupName));
            bSuccess = true;
        }
        }

        return bSuccess;
    }

    /**
     * Each result entry is [compositeId, group count, name1, leader1, name2, leader2, ...]. For
     * example, ["A", "2", "Kitchen", "A", "Patio", "B"] puts the device whose first compositeId is
     * A into Kitchen as leader and into Patio as a plain member. Returns true whenever a rebuild
     * ran, and false when it was skipped after a recent local edit.
     */
    boolean updateGroups(ArrayList<ArrayList<String>> groupsResult, List<Device> devices) {
        boolean bGroupsUpdated = false;

        if(isStale()) {
            synchronized (groups) {
                // A report only names groups through their members, so groups with no devices are
                // carried over from the old list.
                ArrayList<PlayFiGroup> noDeviceGroups = new ArrayList<>();
                for(PlayFiGroup group : groups) {
                    if(group.getDevices().size() == 0) {
                        noDeviceGroups.add(group);    // Add this group to the list of groups with no devices assigned
                    }
                }
                ArrayList<PlayFiGroup> newGroups = new ArrayList<>();

                for(ArrayList<String> groupList : groupsResult) {
                    String compositeId = groupList.get(0);
                    String groupName = groupList.get(1);

                    Device device = null;
                    for(Device targetDevice : devices) {
                        // Matched case-sensitively against each device's first compositeId only;
                        // entries that match no device are skipped.
                        if(targetDevice.getFirstCompositeId().contentEquals(compositeId)) {
                            device = targetDevice;
                            break;
                        }
                    }

                    if(device != null) {
                        int numberGroups = 0;
                        try {
                            // A non-numeric count is logged and treated as 0, so that entry adds
                            // no memberships.
                            numberGroups = Integer.parseInt(groupName);
                        }
                        catch(Exception e) {
                            Logger.error("temp4", "PlayFiDeviceGroups - numberGroups wasn't a number!  It's: " + groupName + ", the error is: " + e);
                        }

                        // Each group is listed as a pair: its name, then the compositeId of its leader
                        for(int i = 2; i < numberGroups * 2 + 2; i += 2) {
                            String castName = groupList.get(i);
                            String mode = groupList.get(i+1);
                            addToGroupList(newGroups, castName, device, mode != null && mode.contentEquals(device.getFirstCompositeId()));
                        }
                    }
                }

                // Update the list of existing groups, and sort devices within each group
                groups.clear();

                // Old groups that had devices are dropped; the kept empty ones come first,
                // followed by the rebuilt ones.
                for(PlayFiGroup group : noDeviceGroups) {
                    groups.add(group);
                }

                for(PlayFiGroup group : newGroups) {
                    groups.add(group);
                }

                for(PlayFiGroup group : groups) {
                    List<Device> deviceList = group.getDevices();

                    int curTotalDevices = deviceList.size();

                    if(curTotalDevices > maxDevicesPerGroup) {
                        int numDevicesToDelete = curTotalDevices - maxDevicesPerGroup;

                        // Walking from the end keeps the lower indices valid while removeDevice
                        // shrinks this same list, and each removal also sends remove requests to
                        // the speakers. Example: a group of 18 devices loses indices 17 and 16.
                        for(int deviceIdx = curTotalDevices - 1; deviceIdx >= 0; deviceIdx--) {
                            group.removeDevice(deviceList.get(deviceIdx));

                            numDevicesToDelete--;

                            if(numDevicesToDelete <= 0) {
                                break;
                            }
                        }
                    }

                    sortDevices(deviceList);
                }

                // Sorts in case-sensitive ascending order, so "Zed" comes before "alpha".
                sortGroups(groups);

                bGroupsUpdated = true;
            }
        }

        return bGroupsUpdated;
    }

    // Adds the device to the named group in the list, creating the group if it is not there yet.
    private void addToGroupList(ArrayList<PlayFiGroup> groups, String groupName, Device device, boolean isGroupLeader) {
        // Works on the list passed in (the rebuild's new list), not on the field; addDevice
        // ignores a device the group already holds.
        for(PlayFiGroup group : groups) {
            if(group.getName().contentEquals(groupName)) {
                group.addDevice(device, isGroupLeader);
                return;
            }
        }
        PlayFiGroup newGroup = new PlayFiGroup(groupName);
        groups.add(newGroup);
        newGroup.addDevice(device, isGroupLeader);
    }

    /**
     * The delete is sent through the first device's first compositeId, and the group is removed
     * locally whether or not that request went out. Only the first group with the name is removed.
     */
    boolean removeGroup(String groupName) {
        updateTimestamp();

        synchronized (groups) {
            for(int i = 0; i < groups.size(); i++) {
                PlayFiGroup group = groups.get(i);
                if(group.getName().contentEquals(groupName)) {
                    List<Device> deviceList = groups.get(i).getDevices();
                    Logger.info("temp4", "Remove group: devices are - " + deviceList);

                    if(deviceList != null && deviceList.size() > 0) {
                        Device device = deviceList.get(0);
                        Logger.info("temp4", "Remove group: sending to device - " + device.getName());
                        String compositeId = device.getFirstCompositeId();
                        String ipAddress = PlayFiSingleton.getInstance().getIpAddressOfDevice(compositeId);

                        if(ipAddress != null && compositeId != null) {
                            SSLSocketJNI mSocket = new SSLSocketJNI();
                            mSocket.groupDelete(ipAddress,PlayFiSingleton.getInstance().isQosEnabled(), compositeId, groupName);
                        }
                    }

                    groups.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Renames only the first group with the old name; PlayFiGroup.rename sends the request.
     */
    boolean renameGroup(String oldGroupName, String newGroupName) {
        boolean bGroupFound = false;
        updateTimestamp();

        synchronized (groups) {
            for(int i = 0; i < groups.size(); i++) {
                PlayFiGroup group = groups.get(i);
                if(group.getName().contentEquals(oldGroupName)) {
                    bGroupFound = true;
                    group.rename(newGroupName);
                    break;
                }
            }
        }

        return bGroupFound;
    }

    boolean addDeviceToGroup(String groupName, Device entry, int mode, boolean bSilent) {
        updateTimestamp();

        synchronized (groups) {

        for(int i = 0; i < groups.size(); i++) {
            PlayFiGroup group = groups.get(i);

            if(group.getName().contentEquals(groupName)) {
                String leaderDeviceId = null;
                boolean isGroupLeader = false;

                // Mode 0 always marks the device leader, even with no candidate, in which case
                // editGroup sends "0". Mode 1 marks it only when the group has no leader and a
                // candidate exists. Any other mode leaves it a non-leader, which makes editGroup
                // drop any existing leader status.
                switch (mode) {
                    case 0:
                        // Always make this device a leader
                        leaderDeviceId = findGroupLeaderCandidate(entry);
                        isGroupLeader = true;
                        break;
                    case 1:
                        // Make this device a leader only if the group has none yet
                        if (group.getGroupLeaderCount() == 0) {
                            leaderDeviceId = findGroupLeaderCandidate(entry);
                            isGroupLeader = leaderDeviceId != null;
                        }
                        break;
                }

                // Check if it will overflow
                int newDeviceCount = entry.getCompositeIds().size();
                int deviceCount = 0;

                for(Device device : group.getDevices()) {
                    deviceCount += device.getCompositeIds().size();
                }

                // Capacity counts compositeIds. Example: a group holding 15, with a stereo pair
                // (2) to add, checks 15 <= 14 and is refused, so the call returns false without
                // sending a request.
                if(deviceCount <= maxDevicesPerGroup - newDeviceCount) {
                    group.editGroup(entry, isGroupLeader, leaderDeviceId, bSilent);
                    // Returns true even when editGroup changed nothing because the device was
                    // already present and bSilent was false.
                    return true;
                }
            }
        }
        }

        return false;
    }

    /**
     * Returns the first compositeId whose firmware version parses as an integer of at least 3.
     * Text such as "3.1", or the "" given for an unknown id, fails to parse and counts as 0.
     */
    private String findGroupLeaderCandidate(Device entry) {
        for(String compositeId : entry.getCompositeIds()) {
            int firmwareVersion;
            try {
                firmwareVersion = Integer.parseInt(entry.getFirmwareVersionFor(compositeId));
            } catch (NumberFormatException e) {
                firmwareVersion = 0;
            }

            if(firmwareVersion >= 3) {
                return compositeId;
            }
        }

        return null;
    }

    boolean removeDeviceFromGroup(String groupName, Device device) {
        updateTimestamp();
        boolean bDeviceRemoved = false;

        synchronized (groups) {
            for(int i = 0; i < groups.size(); i++) {
                PlayFiGroup group = groups.get(i);
                if(group.getName().contentEquals(groupName)) {
                    // Every group with the name is tried, and the result reflects the last one.
                    bDeviceRemoved = group.removeDevice(device);
                }
            }
        }

        return bDeviceRemoved;
    }

    List<PlayFiGroup> getGroups() {
        // Returns a snapshot of the list; the PlayFiGroup objects inside are shared, not copied.
        List<PlayFiGroup> listGroups = new ArrayList<>();

        synchronized (groups) {
            listGroups.addAll(groups);
        }

        return listGroups;
    }

    boolean hasGroup(String groupName) {
        synchronized (groups) {
            for(PlayFiGroup group : groups) {
                if(group.getName().contentEquals(groupName)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Sort methods.

    void sortGroups(ArrayList<PlayFiGroup> groups) {
        Collections.sort(groups, new GroupNameComparator());
    }

    void sortDevices(List<Device> devices) {
        Collections.sort(devices, new DeviceNameComparator());
    }

    class GroupNameComparator implements Comparator {

        @Override
        public int compare(Object object1, Object object2) {
            return compareGroups((PlayFiGroup) object1, (PlayFiGroup) object2);
        }

        public int compareGroups(PlayFiGroup group1, PlayFiGroup group2) {
            String name1 = group1.getName();
            String name2 = group2.getName();

            //ascending order
            return name1.compareTo(name2);
        }
    }

    class DeviceNameComparator implements Comparator {

        @Override
        public int compare(Object object1, Object object2) {
            return compareDevices((Device) object1, (Device) object2);
        }

        /**
         * Compares case-insensitively by Device.getName, which is the group prefix for stereo
         * pairs and the secondary id otherwise.
         */
        public int compareDevices(Device device1, Device device2) {
            String name1 = device1.getName();
            String name2 = device2.getName();

            //ascending order
            return name1.compareToIgnoreCase(name2);
        }
    }

}

package com.solrovia.playfi.sdk.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * This class holds information and utility functions for the devices on the network.
 */
class NetworkInformation {

    private final String logTag = "sdk";
    private final String logPrefix = "NetworkInformation - ";

    // Boolean which stores if the state has already changed.
    private boolean changed;

    // Boolean which stores if the set contains extended device information.
    private final boolean supportsExtendedDevices;

    // The list of devices currently known.
    private List<SpeakerInfo> devices = Collections.synchronizedList(new ArrayList<SpeakerInfo>());

    // The pending device IDs and names.
    private ArrayList<String> pendingIds = new ArrayList<>();
    private ArrayList<String> pendingNames = new ArrayList<>();

    // A comparator used to sort devices alphabetically by name.
    private Comparator<Device> deviceComparator = new Comparator() {

        @Override
        public int compare(Object first, Object second) {
            // The raw Comparator casts to Device, so it may only sort lists of Device. A null name
            // throws NullPointerException.
            return compareByName((Device)first, (Device)second);
        }

        public int compareByName(Device first, Device second) {
            return first.getName().compareToIgnoreCase(second.getName());
        }
    };

    // The members of the 6 zones.
    private String[] zoneMembers = new String[6];

    // The security key and multicast setting the announce response carried, and the device being connected to.
    private String securityKey;
    private String forceMulticast;
    private String connectingDeviceId;

    /**
     * Default constructor.
     */
    NetworkInformation() {
        // A new instance starts out counted as changed.
        changed = true;
        // Zone indices 0 to 5 are valid throughout the class, and null means the zone has no
        // member.
        for (int index = 0; index < 6; index++) {
            zoneMembers[index] = null;
        }

        // Read once, so later changes to the flag do not affect this instance.
        supportsExtendedDevices = PlayFiSingleton.getInstance().isFourthFlag();
    }

    /**
     * Clears out the information currently contained.
     */
    void clearAll() {
        // Clear all known device information.
        devices.clear();

        // Clear all pending information.
        pendingNames.clear();
        // changed is not set here, unlike in the other mutators.
        pendingIds.clear();

        // Clear all existing zones.
        for (int index = 0; index < 6; index++) {
            zoneMembers[index] = null;
        }
    }

    /**
     * Adds the ID of a pending device.
     *
     * @param pendingID The ID of the new pending device.
     */
    public void addPendingId(String pendingID) {
        // Duplicates and nulls are appended as given. IDs and names go to separate lists with no
        // pairing between them enforced.
        pendingIds.add(pendingID);
        changed = true;
    }

    void addPendingName(String pendingName) {
        pendingNames.add(pendingName);
        changed = true;
    }

    void setSecurityKey(String securityKey) {
        this.securityKey = securityKey;
    }

    void setForceMulticast(String forceMulticast) {
        this.forceMulticast = forceMulticast;
    }

    void setConnectingDeviceId(String connectingDeviceId) {
        this.connectingDeviceId = connectingDeviceId;
    }

    /**
     * Returns the number of known devices.
     *
     * @return The number of known devices.
     */
    int getDeviceCount() {
        return devices.size();
    }

    /**
     * Returns the list of known speakers.
     *
     * @return The list of known speakers.
     */
    List<SpeakerInfo> getDevices() {
        // Returns the live synchronized list, not a copy. Callers iterating it must hold its lock,
        // as Collections.synchronizedList requires.
        return devices;
    }

    /**
     * Adds a new device to the set of known devices.
     *
     * @param fullDeviceId          The full ID of the device.
     * @param firmwareString        The firmware string.
     * @param fixedVolumeString     The fixed volume string.
     * @param hostname              The host name.
     * @param pairedDeviceId        The paired device's ID.
     * @param primaryUdn            The primary device's UDN.
     * @param stereoGroupUdn        The stereo group's UDN.
     * @param playbackSource        The playback source of the device.
     * @param currentPlaybackSource The current playback source of the device.
     * @param volume                The current group volume of the device.
     * @param isFixedVolume         Whether the volume is fixed or not.
     * @param rssi                  The signal strength of the device.
     * @param groupPrefix           The stereo group prefix of the device.
     * @param groupSuffix           The stereo group suffix of the device.
     * @param groupRole             The stereo group role of the device.
     * @param channelAssignment     The stereo group channel assignment of the device.
     * @param capabilityString      The capability string of the device.
     * @param zoneIndices           The indices (or index) at which this device is linked to a zone.
     * @param currentTrack          The current track playing on the device.
     * @param btAutoPairState       The BT auto pair state of the device.
     * @param isUpdating            Determines whether the device is currently updating.
     * @return  The added device, or null if it was not added.
     */
    synchronized SpeakerInfo addDevice(final String fullDeviceId,
                                final String firmwareString,
                                final String fixedVolumeString,
                                final String hostname,
                                final String pairedDeviceId,
                                final String primaryUdn,
                                final String stereoGroupUdn,
                                final String playbackSource,
                                final String currentPlaybackSource,
                                final float volume,
                                final boolean isFixedVolume,
                                final int rssi,
                                final String groupPrefix,
                                final String groupSuffix,
                                final String groupRole,
                                final String channelAssignment,
                                final String capabilityString,
                                final String zoneIndices,
                                final String currentTrack,
                                final String btAutoPairState,
                                final int isUpdating,
                                final String version,
                                final String bluetoothState,
                                final String bluetoothVersion,
                                final String productName,
                                final String productUrl,
                                final String model,
                                final String manufacturerName,
                                final String manufacturerUrl,
                                final String upc,
                                final String serialNumber,
                                final String modelNumber,
                                final String modelDescription,
                                final String friendlyName,
                                final String presentationUrl,
                                final String deviceType,
                                final String hardwareVersion,
                                final String macAddress,
                                final String wifiVersion,
                                final String region) {

        SpeakerInfo deviceInfo = null;
        try {
            // Lock order in this class is this object first, then the devices list (as here, in
            // setLinkState and in sortAndRebuildDevices). Taking them the other way round
            // elsewhere could deadlock.
            synchronized (devices) {
                // Create the new device.
                deviceInfo = new SpeakerInfo(fullDeviceId,
                                             firmwareString,
                                             fixedVolumeString,
                                             hostname,
                                             pairedDeviceId,
                                             primaryUdn,
                                             stereoGroupUdn,
                                             playbackSource,
                                             currentPlaybackSource,
                                             volume,
                                             isFixedVolume,
                                             rssi,
                                             groupPrefix,
                                             groupSuffix,
                                             groupRole,
                                             channelAssignment,
                                             capabilityString,
                                             zoneIndices,
                                             currentTrack,
                                             btAutoPairState,
                                             isUpdating,
                                             version,
                                             bluetoothState,
                                             bluetoothVersion,
                                             productName,
                                             productUrl,
                                             model,
                                             manufacturerName,
                                             manufacturerUrl,
                                             upc,
                                             serialNumber,
                                             modelNumber,
                                             modelDescription,
                                             friendlyName,
                                             presentationUrl,
                                             deviceType,
                                             hardwareVersion,
                                             macAddress,
                                             wifiVersion,
                                             region);

                // If that device has capability bit 28 set, then don't add it.
                if (deviceInfo.hasCapabilityBit28()) {
                    // Returning here releases the lock without linking the device or setting
                    // changed, and the caller gets null.
                    return null;
                }

                // Add it to the list.
                devices.add(deviceInfo);
                // This reorders by getSecondaryId with case-sensitive compareTo, swapping the entry
                // at index with the later entry at index2 whenever it compares greater. Example: right after
                // adding, [B, A] becomes [A, B]. A null secondary ID throws and is caught below,
                // which leaves the device in the list without updateLinks having run.
                for (int index = 0; index < devices.size() - 1; index++) {
                    if (devices.size() > 1) {
                        for (int index2 = index + 1; index2 < devices.size(); index2++) {
                            if (devices.get(index).getSecondaryId().compareTo(devices.get(index2).getSecondaryId()) > 0) {
                                SpeakerInfo deviceToMove = devices.set(index2, devices.get(index));
                                devices.set(index, deviceToMove);
                            }
                        }
                    }
                }
            }

            // Update all links.
            updateLinks();
            changed = true;
        } catch (Exception e) {
            SdkLog.error(logTag, logPrefix + "Exception: " + e);
        }
        // Null only when construction failed or capability bit 28 was set. If a later step threw,
        // the built device is still returned.
        return deviceInfo;
    }

    /**
     * This function iterates through the devices and updates the link information with other devices.
     */
    private void updateLinks() {
        synchronized (devices) {
            // Get all the devices that have a paired device.
            ArrayList<SpeakerInfo> mainDeviceList = new ArrayList<>();
            for (SpeakerInfo speaker : devices) {
                // The paired address is compared with the text "null" in any case, which marks an
                // unpaired device. An actual null here would throw.
                if (!speaker.getPairedAddress().equalsIgnoreCase("null")) {
                    mainDeviceList.add(speaker);
                }
            }

            // Now go through the list of devices and update their pairing status.
            for (SpeakerInfo mainDevice : mainDeviceList) {
                for (SpeakerInfo otherDevice : devices) {
                    // Looking for the other spkr which we're linked to.
                    if (!otherDevice.getCompositeId().equalsIgnoreCase(mainDevice.getCompositeId())) {
                        // Is the other spkr linked to the main spkr?
                        if (!mainDevice.hasLinkedDevice(otherDevice.getCompositeId())) {
                            // Links are only mirrored onto devices that have a paired address, and
                            // they are only ever added here, never removed. If B lists A but A
                            // does not list B, A gains B.
                            if (otherDevice.hasLinkedDevice(mainDevice.getCompositeId())) {
                                mainDevice.setLinkedDevice(otherDevice.getCompositeId(), true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a list of all the devices in pairs/groups.
     *
     * @param zoneId        The zone for which to build a list.
     * @param pauseIndex    The zone index at which zones are paused.
     * @param sortingOption The sorting option to use.
     * @param showPairs     Boolean which if set to true will show pairs in separate groups.
     * @return The list of pairs and groups.
     */
    List<Device> buildDeviceList(String zoneId,
                                 int pauseIndex,
                                 final SortOrder sortingOption,
                                 boolean showPairs) {

        // pauseIndex selects the zone used by the sorting below and must be 0 to 5 for DEFAULT and
        // CONNECTED_TO_ZONE.
        ArrayList<Device> listOfPlayFiDevices = new ArrayList<>();

        // Synchronize.
        synchronized (devices) {
            // Only a real left and right pair sets this, and it decides whether the result is
            // sorted by name.
            boolean areThereAnyPairedDevices = false;
            try
            {
                // Build the list of devices by combining all that are paired or part of a group.
                if (showPairs) {
                    // Used to indicate if the speaker has been doubled up already or not.
                    boolean [] speakerUsed = new boolean[devices.size()];

                    // Brand new copy which will be populated by the non-doubled up speakers, then all available pairs.
                    for (int a = 0; a < devices.size(); a++) {
                        // If we've already used this speaker, skip it!
                        if (speakerUsed[a]) {
                            // Set when an earlier left or right speaker took this one as its
                            // partner, so each pair appears once.
                            continue;
                        }

                        // NULL out the left and right speakers of the pair until we know they're non-NULL.
                        SpeakerInfo leftSpeaker = null;
                        SpeakerInfo rightSpeaker = null;

                        // Get the speaker.
                        SpeakerInfo currentSpeaker = devices.get(a);

                        // Make sure the speaker hasn't somehow become NULL
                        if (currentSpeaker == null) {
                            continue;
                        }

                        // Create an object to hold the speaker pairs/groups.
                        Device playfiDevice;

                        // Check to see if this speaker is part of a group.
                        if (currentSpeaker.getGroupPrefix().length() > 0) {
                            // Create a new PlayFi device for the paired device.
                            playfiDevice = new Device(Device.DeviceKind.STEREO_PAIRED_DEVICES);

                            // Find the speaker group partner.
                            if (currentSpeaker.getStereoChannel() == SpeakerEnums.StereoChannel.STEREO_LEFT) {
                                leftSpeaker = currentSpeaker;
                                // Only later entries are searched, because an earlier partner
                                // would already have claimed this speaker. A partner must share
                                // the group suffix and have the opposite channel, and the
                                // first match wins.
                                for (int b = a + 1; b < devices.size(); b++) {
                                    rightSpeaker = devices.get(b);
                                    if (currentSpeaker.getGroupSuffix().contentEquals(rightSpeaker.getGroupSuffix())) {
                                        if (rightSpeaker.getStereoChannel() == SpeakerEnums.StereoChannel.STEREO_RIGHT) {
                                            // Set this to true so we don't try and use it again later.
                                            speakerUsed[b] = true;
                                            break;
                                        }
                                    }
                                    // Cleared after each candidate that does not match, so that
                                    // when the loop ends without a match no stray speaker is taken
                                    // as the partner.
                                    rightSpeaker = null;
                                }
                            } else if (currentSpeaker.getStereoChannel() == SpeakerEnums.StereoChannel.STEREO_RIGHT) {
                                rightSpeaker = currentSpeaker;
                                for (int b = a + 1; b < devices.size(); b++) {
                                    leftSpeaker = devices.get(b);
                                    if (currentSpeaker.getGroupSuffix().contentEquals(leftSpeaker.getGroupSuffix())) {
                                        if (leftSpeaker.getStereoChannel() == SpeakerEnums.StereoChannel.STEREO_LEFT) {
                                            // Set this to true so we don't try and use it again later.
                                            speakerUsed[b] = true;
                                            break;
                                        }
                                    }
                                    leftSpeaker = null;
                                }
                            } else {
                                // This speaker is part of a group, but is not a pair, so it is added on its own.
                                leftSpeaker = null;
                                rightSpeaker = null;
                            }
                            // Now add the speakers to this new device, left first.
                            if ((leftSpeaker == null) || (rightSpeaker == null)) {
                                // Without a partner, the STEREO_PAIRED_DEVICES entry holds the
                                // current speaker alone.
                                playfiDevice.addSpeaker(currentSpeaker);
                            } else {
                                areThereAnyPairedDevices = true;

                                playfiDevice.addSpeaker(leftSpeaker);
                                playfiDevice.addSpeaker(rightSpeaker);
                            }
                        } else {
                            // Otherwise, just add the non-doubled up speaker to the group.
                            if (supportsExtendedDevices && currentSpeaker.getPlaybackSource() != null) {
                                // Only when the fourth flag was set at construction and a playback
                                // source exists.
                                playfiDevice = new RearInfo(currentSpeaker.getPlaybackSource());
                            } else {
                                playfiDevice = new Device(Device.DeviceKind.SINGLE_DEVICE);
                            }
                            playfiDevice.addSpeaker(currentSpeaker);
                        }
                        listOfPlayFiDevices.add(playfiDevice);
                    }
                } else {
                    // Don't combine groups together, we want all audio products to be treated as individuals
                    for (int reference = 0; reference < devices.size(); reference++) {
                        // Get the speaker.
                        SpeakerInfo currentSpeaker = devices.get(reference);

                        // Make sure the speaker hasn't somehow become NULL
                        if (currentSpeaker == null) {
                            continue;
                        }

                        // Create an object to hold the speakers.
                        Device playfiDevice;

                        // Get the sub-type of device.
                        if (supportsExtendedDevices && currentSpeaker.getPlaybackSource() != null) {
                            playfiDevice = new RearInfo(currentSpeaker.getPlaybackSource());
                        } else {
                            playfiDevice = new Device(Device.DeviceKind.SINGLE_DEVICE);
                        }

                        // Now add the speaker to this new device.
                        playfiDevice.addSpeaker(currentSpeaker);

                        // Add it to the list.
                        listOfPlayFiDevices.add(playfiDevice);
                    }
                }
            } catch (Exception e) {
                // A failure mid-loop keeps the entries built so far, and they are still sorted
                // below.
                SdkLog.error(logTag, logPrefix + "exception in getListOfPlayFiDevices", e);
            }

            // Sort the final list of devices according to the sorting option.
            if (sortingOption != null) {
                switch (sortingOption) {
                    case DEFAULT:
                        // Order matters here. moveZoneToFront puts the zone member at index 0, and
                        // sortByZonePriority then leaves index 0 alone.
                        moveZoneToFront(listOfPlayFiDevices, pauseIndex);
                        sortByZonePriority(listOfPlayFiDevices, pauseIndex);
                        break;
                    case CONNECTED_TO_ZONE:
                        // Walks backwards so that removing entry j does not shift entries still to
                        // be checked.
                        for (int j = listOfPlayFiDevices.size() - 1; j >= 0; j--) {
                            Device playFiDevice = listOfPlayFiDevices.get(j);

                            boolean temp = false;

                            for (String speakerId : playFiDevice.getCompositeIds()) {
                                if (speakerId != null) {
                                    // A device stays if any one of its speakers is linked to the
                                    // zone. Null IDs are skipped.
                                    temp = isLinkedToZone(speakerId, pauseIndex) || temp;
                                }
                            }
                            if (!temp) {
                                listOfPlayFiDevices.remove(j);
                            }
                        }

                        // The name sort only happens when a real pair was formed; otherwise the
                        // list keeps device-list order. With showPairs false no pair is ever
                        // formed.
                        if (areThereAnyPairedDevices && listOfPlayFiDevices.size() > 1) {
                            Collections.sort(listOfPlayFiDevices, deviceComparator);
                        }
                        break;
                    default:
                        if (areThereAnyPairedDevices && listOfPlayFiDevices.size() > 1) {
                            Collections.sort(listOfPlayFiDevices, deviceComparator);
                        }
                        break;
                }
            } else {
                // A null sorting option leaves the list in build order. A switch on a null enum
                // would throw NullPointerException.
                SdkLog.error(logTag, logPrefix + "getListOfPlayFiDevices - sorting options was NULL!");
            }
        }

        // Finally we return our list of sorted devices.
        return listOfPlayFiDevices;
    }

    /**
     * Moves any pairings containing the member of the specified zone to the front of the list of devices.
     *
     * @param listOfPlayFiDevices The list of devices to update the movement.
     * @param zoneId      The zone ID.
     */
    private void moveZoneToFront(List<Device> listOfPlayFiDevices, int zoneId) {
        // Starts at 1 because index 0 is already the front. After a move, the item now at i was at
        // i - 1 and has already been checked, so nothing is skipped.
        for (int i = 1; i < listOfPlayFiDevices.size(); i++) {
            Device pfPairSet = listOfPlayFiDevices.get(i);
            if (pfPairSet != null) {
                // Speaker IDs must be non-null here. A null zone member simply matches nothing.
                for (String speakerId : pfPairSet.getCompositeIds()) {
                    // If the speaker is the member of the zone then move it to the front of the list!
                    if (speakerId.equalsIgnoreCase(zoneMembers[zoneId])) {
                        // Remove the pairing that is in focus, and add it to the front of the list!
                        pfPairSet = listOfPlayFiDevices.remove(i);
                        listOfPlayFiDevices.add(0, pfPairSet);
                    }
                }
            }
        }
    }

    /**
     * Moves any pairings linked to the specified zone towards the front of the list of devices, followed by those linked to the other zones.
     *
     * @param listOfPlayFiDevices The list of devices to update the movement.
     * @param zoneId      The zone ID.
     */
    private void sortByZonePriority(List<Device> listOfPlayFiDevices, int zoneId) {
        // Index 0 holds the zone member placed there by moveZoneToFront and is never moved here.
        // Everything else fills in from index 1.
        int insertionPoint = 1;  // Keeps track of where to insert "linked to speakers".

        // With no member in the focus zone, nothing is reordered, not even by the other zones.
        if (zoneMembers[zoneId] != null) {
            // Step 1. Move everything linked to the zone to the front of the queue!
            for (int i = 1; i < listOfPlayFiDevices.size(); i++) {
                Device pfPairSet = listOfPlayFiDevices.get(i);
                if (pfPairSet != null && isLinkedToZone(pfPairSet.getFirstCompositeId(), zoneId)) {
                    // Removing and then inserting at the insertion point keeps the moved items in
                    // their relative order. Example: [Z, A, B, C] with B and C linked becomes [Z,
                    // B, A, C] and then [Z, B, C, A], leaving the insertion point at 3.
                    listOfPlayFiDevices.add(insertionPoint, listOfPlayFiDevices.remove(i));
                    insertionPoint++;
                }
            }

            // Step 2. Group everything connected to each other zone right after the items already placed!
            for (int zoneIndex = 0; zoneIndex < 6; zoneIndex++) {
                // Zones are taken in index order, so a device linked to several other zones ends
                // up in the block of the lowest such index.
                if (zoneIndex != zoneId) {
                    // Only perform this function if there is a member assigned to this zone.
                    if (zoneMembers[zoneIndex] != null) {
                        // Keeps track of where to insert the "linked to another zone" items, and starts right after the items already placed.
                        int removeInsertionPoint = insertionPoint;

                        // The scan starts after everything placed so far, so items already grouped
                        // are never moved again.
                        for (int i = insertionPoint; i < listOfPlayFiDevices.size(); i++) {
                            Device pfPairSet = listOfPlayFiDevices.get(i);
                            if (pfPairSet != null && isLinkedToZone(pfPairSet.getFirstCompositeId(), zoneIndex)) {
                                listOfPlayFiDevices.add(removeInsertionPoint, listOfPlayFiDevices.remove(i));
                                removeInsertionPoint++;
                            }
                        }
                        // The next zone's block starts right after this one.
                        insertionPoint = removeInsertionPoint;
                    }
                }
            }
        }
    }

    /**
     * This function returns the IP address of a device given it's id.
     *
     * @param targetDeviceId The target device's ID.
     * @return The devices IP address.
     */
    String getIpAddressForId(String targetDeviceId) {
        synchronized (devices) {
            for (SpeakerInfo speaker : devices) {
                if (speaker.getCompositeId().equalsIgnoreCase(targetDeviceId)) {
                    // Returns the host name of the first case-insensitive match. An unknown or
                    // null ID ends in the error log and null.
                    return speaker.getHostName();
                }
            }
        }

        // Should never get to here!!!
        SdkLog.error(logTag, logPrefix + "getIpAddressGivenId() going to return null; should never get this error!");
        return null;
    }

    /**
     * This function returns the SpeakerInfo for the selected device, or null if not found.
     *
     * @param compositeId The id of the device we are looking for.
     * @return The SpeakerInfo for the selected device, or null if not found.
     */
    SpeakerInfo findDeviceById(String compositeId) {
        // Make sure the list has at least 1 element added to it!
        if (devices.size() == 0) {
            SdkLog.warn(logTag, logPrefix + "getDeviceGivenDeviceId() going to return null; synchronizedNetworkedDevices was null or size 0!!!");
            return null;
        }
        // A null compositeId matches nothing and returns null without the warning below. The size
        // check above runs unlocked, and this loop copes with the list emptying in between.
        synchronized (devices) {
            // Now iterate through all devices until we get the device we're looking for!  If this function returns at the bottom that means the device was not found.
            for (SpeakerInfo speaker : devices) {
                if (speaker.getCompositeId().equalsIgnoreCase(compositeId)) {
                    return speaker;
                }
            }
        } // end synchronized

        if (compositeId != null) {
            SdkLog.warn(logTag, logPrefix + "getDeviceGivenDeviceId() going to return null; should never get this warning unless, possibly, you're in the alarm settings activity...! idPassedIn: " + compositeId);
        }

        return null;
    }

    /**
     * This function finds the specified speaker in the passed in list, and if found, will return the SpeakerInfo object.
     *
     * @param networkedDevices The list to search.
     * @param compositeId      The id of the speaker we are looking for.
     * @return The SpeakerInfo object if found, or null if not found.
     */
    SpeakerInfo findDeviceInList(List<SpeakerInfo> networkedDevices, String compositeId) {
        // A null list gives null. The caller must hold the list's lock if another thread can
        // change it.
        if (networkedDevices != null) {
            for (SpeakerInfo speaker : networkedDevices) {
                if (speaker.getCompositeId().equalsIgnoreCase(compositeId)) {
                    return speaker;
                }
            }
        }
        return null;
    }

    /**
     * Method to set the zone member at the specified zone position.
     *
     * @param deviceId The ID of the device.
     * @param zoneId   The ID of the zone.
     */
    synchronized void setZoneMember(String deviceId, int zoneId) {
        // zoneId must be 0 to 5, and passing null clears the zone.
        zoneMembers[zoneId] = deviceId;
        changed = true;
    }

    /**
     * Returns the ID of the member for the specified zone, if it exists.
     *
     * @param zoneID The ID of the zone.
     * @return The member's device ID.
     */
    String getZoneMember(int zoneID) {
        return zoneMembers[zoneID];
    }

    /**
     * Counts the number of members belonging to the specified zone.
     *
     * @param zoneId The ID of the zone.
     * @return The number of speakers linked to that zone.
     */
    int countZoneMembers(int zoneId) {
        int counter = 0;
        if (zoneMembers[zoneId] != null) {
            synchronized (devices) {
                for (SpeakerInfo speaker : devices) {
                    // The zone member itself counts, so a zone with a member and no links gives 1.
                    if (isLinkedToZone(speaker.getCompositeId(), zoneId)) {
                        counter++;
                    }
                }
            }
        }
        return counter;
    }

    /**
     * This method sets the name of the member of a zone.
     *
     * @param deviceName The name of the device.
     * @param zoneId     The ID of the zone.
     */
    synchronized void setZoneDeviceName(String deviceName, int zoneId) {
        synchronized (devices) {
            int networkedDevicesSize = devices.size();
            for (int j = 0; j < networkedDevicesSize; j++) {
                SpeakerInfo currentKey = devices.get(j);
                if (currentKey.getCompositeId().equalsIgnoreCase(zoneMembers[zoneId])) {
                    // The name is stored as the member's paired address. Unless the name is the
                    // text "null", updateLinks then treats the member as paired.
                    currentKey.setPairedAddress(deviceName);
                    changed = true;
                    break;
                }
            }
        }
    }

    /**
     * Method which determines whether the specified device is linked to the specified zone position.
     *
     * @param deviceId The ID of the device to check.
     * @param zoneId   The ID of the zone to check against.
     * @return Returns true if the device is linked to the zone, false otherwise.
     */
    boolean isLinkedToZone(String deviceId, int zoneId) {
        // Set the fact that it's linked or not.
        boolean linked = false;

        // The zone member itself counts as linked.
        if (deviceId.equalsIgnoreCase(zoneMembers[zoneId])) {
            linked = true;
        } else {
            // Get the number of known devices.
            int networkSize = getDeviceCount();

            // Is the network list size to compare greater than 0?
            if (networkSize > 0) {
                // Get the target device which is linked to the zone.
                SpeakerInfo targetDevice = findDeviceById(zoneMembers[zoneId]);
                // Links are held only on the zone member's entry, so this asks the member whether
                // it lists deviceId. deviceId must be non-null.
                if (targetDevice != null) {
                    // Now check if it is linked to that device.
                    linked = targetDevice.hasLinkedDevice(deviceId);
                }
            } else {
                // An empty list gives false.
                SdkLog.error(logTag, logPrefix + "deviceIsLinkedToPrimary() - The list of devices shouldn't be empty here!!!");
            }
        }
        return linked;
    }

    /**
     * Method which determines whether the specified device is linked to the specified zone position based on a given list.
     *
     * @param networkedDevices The list of devices to compare with.
     * @param deviceId  The ID of the device to check.
     * @param zoneId    The ID of the zone to check against.
     * @return Returns true if the device is linked to the zone, false otherwise.
     */
    boolean isLinkedToZoneInList(List<SpeakerInfo> networkedDevices, String deviceId, int zoneId) {
        // Set the fact that it's linked or not.
        boolean linked = false;

        // The zone member itself counts as linked.
        if (deviceId.equalsIgnoreCase(zoneMembers[zoneId])) {
            linked = true;
        } else {
            // Is the network list size to compare greater than 0?
            if (networkedDevices.size() > 0) {
                // The zone member ID always comes from this instance's zones, even when
                // networkedDevices belongs to another instance.
                SpeakerInfo targetDevice = findDeviceInList(networkedDevices, zoneMembers[zoneId]);
                if (targetDevice != null) {
                    // Now check if it is linked to that spkr.
                    linked = targetDevice.hasLinkedDevice(deviceId);
                }
            } else {
                SdkLog.error(logTag, logPrefix + "deviceIsLinkedToPrimary() - The list of devices shouldn't be empty here!!!");
            }
        }
        return linked;
    }

    /**
     * Set the link state between two devices.
     *
     * @param deviceId      The ID of one of the devices.
     * @param linkedToZone  The status to set the link state to.
     * @param zoneId        The ID of the zone that the deviceIDs are gathered from.
     */
    public synchronized void setLinkState(String deviceId, boolean linkedToZone, int zoneId) {
        synchronized (devices) {
            // Make sure the list has at least 1 device in it.
            if (devices.size() <= 0) {
                SdkLog.error(logTag, logPrefix + "setLinkStateForDeviceId - mNetworkedDevices size was 0!!! deviceId: "
                        + deviceId + ", linked: " + linkedToZone);
            } else {
                // The link is stored only on the zone member's entry. With no member, or a member
                // not in the list, nothing changes and changed stays as it was.
                String primaryudid = getZoneMember(zoneId);
                if (primaryudid != null) {
                    // Find the member of the zone.
                    SpeakerInfo device = null;
                    for (SpeakerInfo speakerInfo : devices) {
                        if (speakerInfo != null && speakerInfo.getCompositeId().equalsIgnoreCase(primaryudid)) {
                            device = speakerInfo;
                            break;
                        }
                    }
                    if (device != null) {
                        // Set the link on the primary device accordingly.
                        boolean updated = device.setLinkedDevice(deviceId, linkedToZone);

                        // When an existing link is removed, the unlinked device loses all of its
                        // own links too, if deviceId is still in the list.
                        if (!linkedToZone && updated) {
                            // If we're no longer linked, then clear the links of the device.
                            SpeakerInfo deviceInfo = findDeviceInList(devices, deviceId);
                            if (deviceInfo != null) {
                                deviceInfo.clearLinkedDevices();
                            }
                        }
                        changed = true;
                    }
                }
            }
        }
    }

    /**
     * Use this function to set the volume level for a given device by its ID.
     *
     * @param compositeId       The id of the device for which to set the volume.
     * @param newVolumeLevel    The new volume level to set ot the device to.
     */
    void setVolumeLevel(String compositeId, String newVolumeLevel) {
        // Synchronize.
        synchronized (devices) {
            // Loop through all the devices to find the desired one.
            for (SpeakerInfo speaker : devices) {
                // If we find the desired device, set the volume.
                if (speaker.getCompositeId().equalsIgnoreCase(compositeId)) {
                    // Convert the String to an integer.
                    int volume = 0;
                    try {
                        // An unparseable level leaves volume at 0, so the device is set to 0.
                        volume = Integer.parseInt(newVolumeLevel);
                    } catch (Exception e) {
                        SdkLog.warn(logTag, logPrefix + "volumeLevel wasn't a number!  It's: " + newVolumeLevel + ", the error is: " + e);
                    }

                    // A volume above 100 is stored as 255 and marks the volume as unavailable.
                    if (volume > 100) {
                        // Remember our former volume level.
                        float previousVolume = speaker.getVolume();

                        // The level is compared with the rounded previous volume, so previous 40.4
                        // and level "40" change nothing. For level "300" with previous 40, 40 is
                        // saved as the group volume and 255 is stored.
                        if (volume != Math.round(previousVolume)) {
                            speaker.setGroupVolume(previousVolume);
                            speaker.setVolume(255F);
                        }
                        // Marked unavailable even when the stored value was already 255. A level
                        // of 100 or less never clears the mark here.
                        speaker.setVolumeUnavailable(true);
                    } else {
                        // Remember our former volume level.
                        float previousVolume = speaker.getVolume();

                        if (volume != Math.round(previousVolume)) {
                            speaker.setGroupVolume(previousVolume);
                            speaker.setVolume((float) volume);
                        }
                    }
                }
            }
            // Every matching entry is updated, and changed is set even when none matched.
            changed = true;
        }
    }

    /**
     * Set the RSSI of the device with the given source ID.
     *
     * @param compositeId   The id of the device for which to set the device RSSI.
     * @param newRssiLevel  The new RSSI level.
     */
    void setRssiLevel(String compositeId, String newRssiLevel) {
        // Synchronize.
        synchronized (devices) {
            // Loop through all the devices to find the desired one.
            for (SpeakerInfo speaker : devices) {
                // If we find the desired device, set the RSSI.
                if (speaker.getCompositeId().equalsIgnoreCase(compositeId)) {
                    // 3 is the value an unparseable level leaves behind.
                    int rssi = 3;
                    try {
                        rssi = Integer.parseInt(newRssiLevel);
                    } catch (Exception e) {
                        SdkLog.warn(logTag, logPrefix + "rssiLevel wasn't a number!  It's: " + newRssiLevel + ", the error is: " + e);
                    }
                    speaker.setRssi(rssi);
                }
            }
            changed = true;
        }
    }

    /**
     * Set the primary ID of the device with the given ID.
     *
     * @param compositeId   The id of the device for which to set the primary.
     * @param primaryId     The compositeId to set the new primary to.
     */
    void setDeviceStatus(String compositeId, String primaryId) {
        // Synchronize.
        synchronized (devices) {
            // Loop through all the devices to find the desired one.
            for (SpeakerInfo speaker : devices) {
                // If we find the desired device, set the primary.
                if (speaker.getCompositeId().equalsIgnoreCase(compositeId))
                {
                    speaker.set_primaryId(primaryId);
                }
            }
            changed = true;
        }
    }

    /**
     * Conglomerates the volume levels for the devices linked to the passed in zone, and returns the average.  Can get a total of all volumes, or just gather the highest volume of the group.
     *
     * @param zoneId The ID of the zone to average the volumes for.
     * @return The average volume of the zone.
     */
    float getAverageVolumeForZone(int zoneId) {
        return getAverageVolume(devices, zoneId);
    }

    /**
     * Conglomerates the volume levels for the devices in the specified list, and linked to the passed in zone, and returns the average.  Can get a total of all volumes, or just gather the highest volume of the group.
     *
     * @param networkedDevices The list of devices to compare against.
     * @param zoneId           The zone ID.
     * @return The average volume of the zone.
     */
    float getAverageVolume(List<SpeakerInfo> networkedDevices, int zoneId) {
        synchronized (devices) {
            // Only this instance's list is locked, even when networkedDevices is a different list.
            return computeAverageVolume(networkedDevices, zoneId);
        }
    }

    /**
     * Computes the average volume of the adjustable devices linked to the zone ID, or of all of them if the zone ID is -1.
     *
     * @param networkedDevices The list of devices to compare against.
     * @param zoneId           The ID of the zone, or -1 for any zone.
     * @return The average volume of the zone.
     */
    float computeAverageVolume(List<SpeakerInfo> networkedDevices, int zoneId) {
        // The max volume of the devices linked to the passed in zone.
        float maxVolumeOfZone = 0F;

        // The number of volume adjustable devices of zone.
        int totalFixedVolumedDevices = 0;

        // Number of zone devices with fixed volume.
        int fixedVolumesInZone = 0;

        // The total volume of zone.
        float totalVolumeOfZone = 0F;

        // zoneId -1 counts every device in the list. Otherwise links are resolved within
        // networkedDevices itself, which scans the list once per device.
        for (SpeakerInfo speakerInfo : networkedDevices) {
            // Only use devices whose volume is adjustable.
            if (speakerInfo.isVolumeAdjustable()) {
                if (zoneId == -1 || isLinkedToZoneInList(networkedDevices, speakerInfo.getCompositeId(), zoneId)) {
                    // This counts every adjustable device in scope, fixed or not, and the fixed
                    // ones are subtracted for the divisor. Example: non-fixed 10, 20 and 30 plus
                    // two fixed give 5 counted and 2 fixed, so the average is 60 / 3 = 20, or 30
                    // in MAXIMUM mode.
                    totalFixedVolumedDevices++;
                    if (!speakerInfo.isFixedVolume()) {
                        float devicesVolume = speakerInfo.getVolume();
                        totalVolumeOfZone += devicesVolume;
                        if (maxVolumeOfZone < devicesVolume) {
                            maxVolumeOfZone = devicesVolume;
                        }
                    } else {
                        fixedVolumesInZone++;
                    }
                }
            }
        }

        // We need at least 1 counted device in the list to compute the volume.
        if (totalFixedVolumedDevices > 0) {
            // Only if all of the devices involved have a fixed volume do we use 255.
            if (fixedVolumesInZone == totalFixedVolumedDevices) {
                // When every counted device is fixed, the 255 marker is returned instead of an
                // average.
                return 255F;
            } else {
                // If the app is set to maximum, then just return the max of the zone.
                if (PlayFiStates.volumeMode == PlayFiStates.VolumeMode.MAXIMUM) {
                    return maxVolumeOfZone;
                } else {
                    // Otherwise just return the totalVolumeOfZone, divided by the number of
                    // devices (totalFixedVolumedDevices - fixedVolumesInZone).  Note, this
                    // will work for following sets:
                    //   10, 10, 10 - 0 fixed volumed devices in zone
                    //   10, 10, 10, 255, 255 - 2 fixed volumed devices in zone of 5.
                    return totalVolumeOfZone / (float)(totalFixedVolumedDevices - fixedVolumesInZone);
                }
            }
        } else {
            // No devices counted, set the average to 0.
            return 0F;
        }
    }

    /**
     * This function sets the volume of all the devices linked to the passed in zone, to whatever level was passed in.
     *
     * @param levelToSetTo The volume level to set to all devices.
     * @param zoneId The ID of the zone.
     */
    void setVolumeForZone(float levelToSetTo, int zoneId) {
        setVolumeForList(levelToSetTo, devices, zoneId);
    }

    /**
     * This function syncs and then attempts to set the volume for the devices found in the list passed in, and linked to the passed in zone, to whatever level was passed in.
     *
     * @param levelToSetTo      The volume level to set all the devices to.
     * @param networkedDevices  The list to find the devices that will be SET.
     * @param zoneId            The ID of the zone.
     */
    void setVolumeForList(float levelToSetTo, List<SpeakerInfo> networkedDevices, int zoneId) {
        // Synchronize the list while finding what we want.
        synchronized (devices) {
            // applyVolume takes this same lock again through getAverageVolume, which works because
            // Java monitors are reentrant.
            applyVolume(levelToSetTo, networkedDevices, zoneId);
        }
    }

    /**
     * This function sets the volume of all the devices linked to the passed in zone in a given list, to whatever level was passed in.
     *
     * @param levelToSetTo      The volume level to set all the devices to.
     * @param networkedDevices  The list to find the devices that will be SET.
     * @param zoneId            The ID of the zone.
     */
    void applyVolume(float levelToSetTo, List<SpeakerInfo> networkedDevices, int zoneId) {
        // Get the current level.  This will get the current average level of the zone, taking Maximum or Average into account.
        float currentLevel = getAverageVolume(networkedDevices, zoneId);

        // Boolean telling us we are hopefully zero'ing the volume.
        boolean maybeZero = false;
        if (levelToSetTo == 0F) {
            maybeZero = true;
        }

        float difference;

        // If we are in maximum mode, we must scale the difference by currentLevel, this way we will always move the max zone device to the level that we set!
        if (PlayFiStates.volumeMode == PlayFiStates.VolumeMode.MAXIMUM) {
            // When everything is at 0 the divisor becomes 1. Example: a target of 30 gives a
            // difference of 29, and a device at 0 (also treated as 1 below) is set to 29 * 1 + 1 =
            // 30.
            if (currentLevel <= 0F) {
                // Don't divide by zero.
                currentLevel = 1F;
            }
            // MAXIMUM mode uses a relative change so the loudest device lands exactly on the
            // target. Example: loudest 50 and target 75 give 0.5, so a device at 20 goes to 30 and
            // the one at 50 goes to 75.
            difference = (levelToSetTo - currentLevel) / currentLevel;
            SdkLog.debug(logTag, logPrefix + "MAXIMUM - levelToSetTo: " + levelToSetTo + ", currentAverage: " + currentLevel + ", difference: " + difference + ", zero: " + maybeZero);
        } else {
            // Average mode adds the same absolute change to every device, then rounds and clamps.
            // Example: average 40 and target 50 give +10, so 35 becomes 45 and 95 becomes 105,
            // clamped to 100. A target of 0 only shifts devices by the average, so with average 40
            // a device at 60 ends at 20.
            difference = levelToSetTo - currentLevel;
        }

        // New volume level holder.
        float currentVolumeLevelOfDevice, volumeLevelToSetTo;

        // Boolean telling us we actually were zero'ing the volume!
        boolean wasZeroed;

        // Now step through the devices linked to the given zone, and modify their volume based on the change.
        for (SpeakerInfo speakerInfo : networkedDevices) {
            // Only use devices whose volume is adjustable.
            if (speakerInfo.isVolumeAdjustable()) {
                // Membership here is looked up in this instance's device list, whereas
                // getAverageVolume above looks it up in networkedDevices.
                if (zoneId == -1 || isLinkedToZone(speakerInfo.getCompositeId(), zoneId)) {
                    // Ignore devices with fixed volumes.
                    if (!speakerInfo.isFixedVolume()) {
                        // A level of 255 is set as it is.
                        if (levelToSetTo == 255F) {
                            float previousVolume = speakerInfo.getVolume();
                            if (255F != previousVolume) {
                                speakerInfo.setGroupVolume(previousVolume);
                                speakerInfo.setVolume(255F);
                            }
                        } else {
                            // Get the hasBeenZeroed status.
                            wasZeroed = speakerInfo.isVolumeUnavailable();

                            // Get the current volume level of the device.
                            currentVolumeLevelOfDevice = speakerInfo.getVolume();

                            // If we are in maximum mode, we must scale the difference by the currentVolumeLevelOfDevice, this way we will always move the max zone device to the level that we set!
                            if (PlayFiStates.volumeMode == PlayFiStates.VolumeMode.MAXIMUM) {
                                if (currentVolumeLevelOfDevice <= 0F) {
                                    // Don't divide by zero.
                                    currentVolumeLevelOfDevice = 1F;
                                }

                                // Check to see, if we are zero'ing, whether this device has already been zero'ed.
                                if (levelToSetTo == 0F) {
                                    // Is the volume already zero?
                                    if (!wasZeroed) {
                                        // Set the new volume level to 1% of its current value.
                                        volumeLevelToSetTo = currentVolumeLevelOfDevice / 100F;
                                    // This will prevent us from moving any device where volume has been zero'ed!
                                    } else {
                                        volumeLevelToSetTo = currentVolumeLevelOfDevice;
                                    }
                                } else {
                                    // This is the normal maximum increase.
                                    volumeLevelToSetTo = (difference * currentVolumeLevelOfDevice) + currentVolumeLevelOfDevice;
                                }
                                SdkLog.debug(logTag, logPrefix + "MAXIMUM - volumeLevelToSetTo: " + volumeLevelToSetTo + ", currentVolumeLevel: " + currentVolumeLevelOfDevice + ", difference: " + difference + ", hasVolumeBeenZeroed: " + wasZeroed);
                            } else {
                                // Average case.
                                // levelToSetTo - currentLevel gives us the NET CHANGE, we need to add this to the CURRENT VOLUME LEVEL OF EACH DEVICE!!
                                volumeLevelToSetTo = Math.round(currentVolumeLevelOfDevice + difference);
                            }

                            // Make sure the level being set is >= 0 and <= 100, unless it is 255.
                            if (volumeLevelToSetTo > 100F && volumeLevelToSetTo != 255F)
                            {
                                // Only an exact 255 survives above 100. Any other value above 100
                                // is cut to 100.
                                volumeLevelToSetTo = 100F;
                            }
                            else if (volumeLevelToSetTo <= 0F) {
                                volumeLevelToSetTo = 0F;
                            }

                            // Only set the new level if it differs from the current one.
                            if (volumeLevelToSetTo != currentVolumeLevelOfDevice) {
                                speakerInfo.setGroupVolume(currentVolumeLevelOfDevice);
                                speakerInfo.setVolume(volumeLevelToSetTo);
                                // A target of 0 marks the device's volume as zeroed, and any other
                                // level clears the mark.
                                speakerInfo.setVolumeUnavailable(maybeZero);
                            }
                        }
                    }
                }
            }
        }
        // Set even when no device changed.
        changed = true;
    }

    /**
     * This function sets the volume of all the devices linked to the passed in zone, back to their original value which should have been saved somewhere before this function was called...
     *
     * @param zoneId The ID of the zone.
     */
    void restoreVolumesForZone(int zoneId) {
        restoreVolumes(devices, zoneId);
    }

    /**
     * This function sets the volume of all the devices linked to the passed in zone, back to their original value which should have been saved somewhere before this function was called...
     *
     * @param networkedDevices The list of devices against which the volume will be set.
     * @param zoneId           The ID of the zone.
     */
    void restoreVolumesForList(List<SpeakerInfo> networkedDevices, int zoneId) {
        // Synchronize the list while finding what we want.
        synchronized (devices) {
            restoreVolumes(networkedDevices, zoneId);
        }
    }

    /**
     * This function sets the volume of all the devices linked to the passed in zone, back to their original value which should have been saved somewhere before this function was called...
     *
     * @param networkedDevices A list of devices to restore.
     * @param zoneId           The ID of the zone.
     */
    void restoreVolumes(List<SpeakerInfo> networkedDevices, int zoneId) {
        // Now step through the devices linked to the given zone, and modify their volume based on the change.
        for (SpeakerInfo speakerInfo : networkedDevices) {
            // If a zone was given, then check if the given device is linked to the given zone.
            if (zoneId != -1) {
                // If the given device isn't linked to the given zone, then skip it!!
                if (!isLinkedToZone(speakerInfo.getCompositeId(), zoneId)) {
                    continue;
                }
            }

            // Restore the saved volume of the device.
            speakerInfo.setGroupVolume(speakerInfo.getGroupVolume());
            // Volume takes the saved group volume, and the group volume itself is left as it is.
            // Unlike applyVolume, fixed and non-adjustable devices are restored too.
            speakerInfo.setVolume(speakerInfo.getGroupVolume());
        }
    }

    /**
     * Conglomerates the previous volume levels for the devices linked to the passed in zone, and returns the average.  Can get a total of all volumes, or just gather the highest volume of the group.
     *
     * @param zoneId The ID of the zone to average the previous volumes for.
     * @return The average previous volume of the zone.
     */
    float getPreviousAverageVolumeForZone(int zoneId) {
        return getPreviousAverageVolumeForList(devices, zoneId);
    }

    /**
     * Conglomerates the previous volume levels for the devices linked to the passed in zone, and returns the average.  Can get a total of all volumes, or just gather the highest volume of the group.
     *
     * @param networkedDevices The list of devices to compare against.
     * @param zoneId           The zone ID.
     * @return The average volume of the zone.
     */
    float getPreviousAverageVolumeForList(List<SpeakerInfo> networkedDevices, int zoneId) {
        synchronized (devices) {
            return computePreviousAverageVolume(networkedDevices, zoneId);
        }
    }

    /**
     * The function which actually computes the previous average volume for the devices linked to ZONE_x.
     *
     * @param networkedDevices  The list of devices to compare against.
     * @param zoneId            The ID of the zone to get the previous average volume for.
     */
    float computePreviousAverageVolume(List<SpeakerInfo> networkedDevices, int zoneId) {
        // The max volume of the devices linked to the passed in zone.
        float maxVolumeOfZone = 0F;

        // The total volume of ZONE_x.
        float totalVolumeOfZone = 0F;
        int devicesOfInterest = 0;

        for (SpeakerInfo speakerInfo : networkedDevices) {
            // Unlike computeAverageVolume, every device in scope counts here, adjustable and fixed
            // alike. Links are looked up in this instance's list.
            if (zoneId == -1 || isLinkedToZone(speakerInfo.getCompositeId(), zoneId)) {
                float devicesPreviousVolume = speakerInfo.getGroupVolume();
                totalVolumeOfZone += devicesPreviousVolume;
                devicesOfInterest++;
                if (maxVolumeOfZone < devicesPreviousVolume) {
                    // New max previous.
                    maxVolumeOfZone = devicesPreviousVolume;
                }
            }
        }

        // If the app is set to maximum, then just return the max of the zone.
        if (PlayFiStates.volumeMode == PlayFiStates.VolumeMode.MAXIMUM) {
            // An empty scope also gives 0 in MAXIMUM mode, since the max starts at 0.
            return maxVolumeOfZone;
        } else {
            // Otherwise just return the totalOldVolumeOfZone, divided by the number of devices.
            float totalOldAverage = 0F;
            if (devicesOfInterest != 0) {
                totalOldAverage = totalVolumeOfZone / (float)devicesOfInterest;
            }
            return totalOldAverage;
        }
    }

    /**
     * This function returns the current volume levels for the devices linked to the passed in zone.
     *
     * @param idsInAZone    The ID's of the devices.
     * @param volumesInAZone The volumes of the devices.
     * @param zoneId        The zone ID.
     */
    void getIdsAndVolumesForZone(ArrayList<String> idsInAZone, ArrayList<String> volumesInAZone, int zoneId) {
        getIdsAndVolumesForList(idsInAZone, volumesInAZone, devices, zoneId);
    }

    /**
     * This function returns the current volume levels for the devices in the passed in list, and are linked to the passed in zone.
     *
     * @param idsInAZone        The ID's of the devices.
     * @param volumesInAZone    The volumes of the devices.
     * @param networkedDevices  The list to compare with.
     * @param zoneId            The zone ID.
     */
    void getIdsAndVolumesForList(ArrayList<String> idsInAZone, ArrayList<String> volumesInAZone, List<SpeakerInfo> networkedDevices, int zoneId) {
        // Synchronized while getting what we want.
        synchronized (devices) {
            fillIdsAndVolumes(idsInAZone, volumesInAZone, networkedDevices, zoneId);
        }
    }

    /**
     * This function populates the list of ids and volumes for the passed in zone and network list.
     *
     * @param idsInAZone        The ID's of the devices.
     * @param volumesInAZone    The volumes of the devices.
     * @param networkedDevices  The list to compare with.
     * @param zoneId            The zone ID.
     */
    void fillIdsAndVolumes(ArrayList<String> idsInAZone, ArrayList<String> volumesInAZone, List<SpeakerInfo> networkedDevices, int zoneId) {
        // If list size is less than 1, doesn't really make sense.
        if (networkedDevices.size() < 1) {
            SdkLog.error(logTag, logPrefix + "getDeviceIdsAndVolumeLevels() - networkedDevices.size() should never be less than 1 here!!");
        } else {
            try {
                for (SpeakerInfo speaker : networkedDevices) {
                    if (speaker != null) {
                        if (zoneId == -1 || isLinkedToZone(speaker.getCompositeId(), zoneId)) {
                            idsInAZone.add(speaker.getCompositeId());
                            // Volumes are reported rounded, so 42.5 gives "43" and the stored
                            // 0.999999 gives "1". Both lists are appended to, never cleared, and
                            // grow in step.
                            volumesInAZone.add(Integer.toString(Math.round(speaker.getVolume())));
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException apple) {
                SdkLog.error(logTag, logPrefix + "Caught exception - " + apple);
            }
        }
    }

    /**
     * This function takes the passed in list of devices, and if it contains any of the devices in the main list, then it makes them take on the volume values of the main list!
     *
     * @param originalNetworkedDevices A list of devices to copy volumes to from the current list.
     */
    synchronized void cloneVolumesFrom(NetworkInformation originalNetworkedDevices)
    {
        // If list size is less than 1, doesn't really make sense.
        if (devices.size() < 1) {
            SdkLog.error(logTag, logPrefix + "cloneVolumes() - networkedDevices.size() should never be less than 1 here!!");
            // Nothing is copied when this instance has no devices.
            return;
        }

        // Temp list of devices.
        ArrayList<SpeakerInfo> speakersToMatch;

        // Synchronized while getting what we want.
        synchronized (originalNetworkedDevices.getDevices()) {
            // Create temporary list of devices.
            speakersToMatch = new ArrayList<>(originalNetworkedDevices.getDevices());
        }
        // The copy above is shallow. The other instance's lock is released before this one is
        // taken, so both are never held together, yet the setters below still act on the other
        // instance's SpeakerInfo objects.
        synchronized (devices) {
            for (int j = 0; j < speakersToMatch.size(); j++) {
                for (SpeakerInfo speaker : devices) {
                    if (speaker.getCompositeId().equalsIgnoreCase(speakersToMatch.get(j).getCompositeId())) {
                        // Copy the previous and current volume over.
                        SpeakerInfo temp = speakersToMatch.get(j);
                        // Volumes flow from this instance into the matching devices of the given
                        // instance, and this instance is not modified.
                        temp.setGroupVolume(speaker.getGroupVolume());
                        temp.setVolume(speaker.getVolume());
                    }
                }
            }
        }
    }

    /**
     * This function will return true if there was another device that was paired to the selected device.
     *
     * @param myPairedAddress The paired address to check against.
     * @return True if there is a device linked to the paired address passed in.
     */
    boolean hasPairedDevice(String myPairedAddress) {
        // Synchronize the device list.
        synchronized (devices) {
            // Make sure the address was set!
            if (myPairedAddress != null) {
                // Matches on the Bluetooth address, ignoring case. A null address gives false.
                for (int j = 0, networkedDevicesSize = devices.size(); j < networkedDevicesSize; j++) {
                    SpeakerInfo currentKey = devices.get(j);
                    // Does this device have a paired address, and is it the one we're wanting to know about??
                    if (currentKey.hasBluetoothAddress() && myPairedAddress.equalsIgnoreCase(currentKey.getBluetoothAddress())) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * This function will return null if there was not a device paired with the selected device.
     *
     * @param myPairedAddress The paired address to check against.
     * @return The composite ID corresponding to the paired address passed in.
     */
    synchronized String getIdForPairedDevice(String myPairedAddress) {
        synchronized (devices) {
            // Make sure the address was set!
            if (myPairedAddress != null) {
                for (int j = 0, networkedDevicesSize = devices.size(); j < networkedDevicesSize; j++) {
                    SpeakerInfo currentKey = devices.get(j);

                    // Does this device have a paired address, and is it the one we're wanting to know about??
                    // If so return the compositeId as the paired device was found.
                    if (currentKey.hasBluetoothAddress() && myPairedAddress.equalsIgnoreCase(currentKey.getBluetoothAddress())) {
                        // Returns the first device whose Bluetooth address matches, ignoring case.
                        return currentKey.getCompositeId();
                    }
                }
            }

            // We'd only get here if the address wasn't in the list, or it was actually NULL!!!
            return null;
        }
    }

    /**
     * This method will sort the list of devices and move them around as needed so that they are displayed in a logical order to the user.
     */
    synchronized void sortAndRebuildDevices() {
        // Synchronize the device list.
        synchronized (devices) {
            // List size is computed up front.
            int networkedDevicesSize = devices.size();

            // The sort keys of the devices, each ending with ";" and the composite ID.
            ArrayList<String> mSortedCompositeIdList = new ArrayList<>();

            for (int j = 0; j < networkedDevicesSize; j++) {
                SpeakerInfo currentKey = devices.get(j);
                if (currentKey != null) {
                    // Null entries are skipped here, but the loops below read networkedDevicesSize
                    // keys, so the list must hold no nulls.
                    mSortedCompositeIdList.add(currentKey.getSecondaryId() + ";" + currentKey.getCompositeId());
                }
            }

            // The sorted IDs.
            Collections.sort(mSortedCompositeIdList, String.CASE_INSENSITIVE_ORDER);

            // Get the device IDs out.
            ArrayList<String> sortedIds = new ArrayList<>();
            for (int j = 0; j < networkedDevicesSize; j++) {
                String temp = mSortedCompositeIdList.get(j);
                // The ID is whatever follows the first ';'. Example: keys "kitchen;a;id2" and
                // "Bath;a;id1" sort as "Bath;a;id1", "kitchen;a;id2", giving a;id1 and then a;id2.
                // A name containing ';' would cut the ID wrongly.
                sortedIds.add(temp.substring(temp.indexOf(";") + 1));
            }

            // Copy all of the devices to a temporary store.
            ArrayList<SpeakerInfo> sortedDevices = new ArrayList<>();
            for (int j = 0; j < networkedDevicesSize; j++) {
                // findDeviceInList returns the first case-insensitive match, so two entries with
                // the same ID both resolve to the first.
                sortedDevices.add(findDeviceInList(devices, sortedIds.get(j)));
            }

            // Now recreate the list with the new sorted order.
            devices.clear();
            for (int j = 0; j < sortedDevices.size(); j++) {
                devices.add(sortedDevices.get(j));
            }
            changed = true;
        }
    }

    /**
     * This function will return the current pairing state for the selected device.
     *
     * @param compositeId   The ID of the device.
     * @param primaryId     The ID of the primary device.
     * @param zoneId        The ID of the zone.
     * @return The pairing state of the device.
     */
    SpeakerEnums.PairingState getPairingState(String compositeId, String primaryId, int zoneId) {
        // Get the first speaker.
        SpeakerInfo targetDevice = findDeviceById(compositeId);

        // If the device was NULL, then we will assume the speaker belongs to another primary.
        if (targetDevice == null) {
            // An unknown ID is reported as paired to another device.
            return SpeakerEnums.PairingState.PAIRED_TO_OTHER_DEVICE;
        }

        // This is the same "null" text updateLinks uses for no paired address. It is kept when the
        // zone has no member or the member is unknown.
        String devicePairedAddress = "null";
        if (zoneMembers[zoneId] != null) {
            SpeakerInfo zoneSpeaker = findDeviceById(zoneMembers[zoneId]);
            if (zoneSpeaker != null) {
                devicePairedAddress = zoneSpeaker.getHostName();
            }
        }

        return targetDevice.getPairingState(primaryId, devicePairedAddress, zoneId);
    }

    /**
     * Returns the name of the device with the specified ID.
     *
     * @param compositeId The ID of the device.
     * @return The name of the device if found, or null otherwise.
     */
    String getNameForId(String compositeId) {
        SpeakerInfo speaker = findDeviceById(compositeId);
        if (speaker == null) {
            // Speaker must not exists.
            return null;
        } else {
            return speaker.getSecondaryId();
        }
    }

    /**
     * Returns the address of the device with the specified ID.
     *
     * @param compositeId The ID of the device.
     * @return The address of the device if found, or null otherwise.
     */
    String getAddressForId(String compositeId) {
        SpeakerInfo speaker = findDeviceById(compositeId);
        if (speaker == null) {
            // Speaker must not exists.
            return null;
        } else {
            return speaker.getHostName();
        }
    }

    /**
     * Returns the RSSI value for a device.
     *
     * @param compositeId The ID of the device.
     * @return The RSSI value of the device if found, or 0 otherwise.
     */
    int getRssiForId(String compositeId) {
        SpeakerInfo speaker = findDeviceById(compositeId);
        if (speaker == null) {
            // Unknown IDs give 0.
            return 0;
        } else {
            // The signal level the announce gave (addDevice's rssi), which SpeakerInfo keeps as
            // its group index.
            return speaker.getGroupIndex();
        }
    }

    /**
     * Returns the active status for a device.
     *
     * @param compositeId The ID of the device.
     * @return The active status of the device if found, or false otherwise.
     */
    boolean isDeviceActive(String compositeId) {
        SpeakerInfo speaker = findDeviceById(compositeId);
        if (speaker == null) {
            return false;
        } else {
            return speaker.isAuxInputActive();
        }
    }

    /**
     * Gets the power state for the device with the specified ID.
     *
     * @param compositeId The ID of the device.
     * @return The power state of the device.
     */
    String getPowerStateForId(String compositeId) {
        SpeakerInfo speaker = findDeviceById(compositeId);
        if (speaker == null) {
            // Unknown IDs give "off" rather than null.
            return "off";
        } else {
            return speaker.getCurrentSource();
        }
    }

    /**
     * Method which returns true if the device in question is in an enabled state, otherwise it returns false.
     *
     * @param compositeId The ID of the device to check.
     * @return Returns true if device is enabled, false otherwise.
     */
    boolean isEnabledForId(String compositeId) {
        SpeakerInfo speaker = findDeviceById(compositeId);
        if (speaker == null) {
            return false;
        } else {
            return speaker.isUpdating();
        }
    }

    /**
     * Returns the alternate name of the device with the specified ID.
     *
     * @param compositeId The ID of the device.
     * @return The alternate name of the device.
     */
    String getAlternateNameForId(String compositeId) {
        SpeakerInfo speaker = findDeviceById(compositeId);
        if (speaker != null) {
            return speaker.getTrackInfo();
        } else {
            // Unknown IDs give an empty string, unlike the null returned by the other getters.
            return "";
        }
    }

    /**
     * Set the volume of the specified device.
     *
     * @param compositeId   The id of the device for which to set the volume.
     * @param newVolumeLevel    The new volume level to set the device to.
     */
    synchronized void setVolumeForId(String compositeId, int newVolumeLevel) {
        // Find the desired device.
        SpeakerInfo speaker = findDeviceById(compositeId);

        // See if the device exists first.
        if (speaker == null) {
            SdkLog.error(logTag, logPrefix + "setVolumeForDeviceId() failed since there is no device at that index!");
        } else {
            // Convert the new vol level to a float.
            float convertedVolumeLevelToSetTo = (float) newVolumeLevel;

            // Get the current volume level, rounded, to see if we should actually set to this one.
            int currentVolumeLevel = Math.round(speaker.getVolume());

            // Only act if the new and current levels are different!!
            if (newVolumeLevel != currentVolumeLevel) {
                // Set the current volume for next time.
                speaker.setGroupVolume(currentVolumeLevel);

                // A level of 0 is set as something just less than 1.
                if (newVolumeLevel == 0) {
                    // The level is stored just under 1 rather than 0. It rounds to 1 wherever
                    // volumes are rounded, including the comparison above, so a second request for
                    // 0 sets it again. The group volume saved just before is the rounded current
                    // level, e.g. 42.6 is saved as 43.
                    convertedVolumeLevelToSetTo = 0.999999F;
                }
                // Set the new volume level.
                speaker.setVolume(convertedVolumeLevelToSetTo);
            }

            // All done! Signal changed.
            changed = true;
        }
    }

    /**
     * Returns the volume of the device with the specified ID.
     *
     * @param compositeId The ID of the device.
     * @return The volume of the device if found, or -1 otherwise.
     */
    float getVolumeForId(String compositeId) {
        SpeakerInfo speaker = findDeviceById(compositeId);
        if (speaker == null) {
            SdkLog.error(logTag, logPrefix + "getVolumeOfDeviceGivenAnId() failed since there is no device at that index!  ... dumping:");
            // -1 marks an unknown ID.
            return -1;
        } else {
            return speaker.getVolume();
        }
    }

    /**
     * Returns the volume from before it was changed for the device with the specified ID.
     *
     * @param compositeId The ID of the device.
     * @return The previous volume of the device if found, or -1 otherwise.
     */
    float getPreviousVolumeForId(String compositeId) {
        SpeakerInfo speaker = findDeviceById(compositeId);
        if (speaker == null) {
            SdkLog.error(logTag, logPrefix + "getPreviousVolumeOfDeviceGivenAnId() failed since there is no device at that index!  ... dumping:");
            return -1;
        } else {
            return speaker.getGroupVolume();
        }
    }

    /**
     * Returns the hasBeenZeroed status for the device with the specified ID.
     *
     * @param compositeId The ID of the device.
     * @return The hasBeenZeroed status if found, or false otherwise.
     */
    boolean hasVolumeBeenZeroedForId(String compositeId) {
        SpeakerInfo speaker = findDeviceById(compositeId);
        if (speaker == null) {
            SdkLog.error(logTag, logPrefix + "getPreviousVolumeOfDeviceGivenAnId() failed since there is no device at that index!  ... dumping:");
            return false;
        } else {
            return speaker.isVolumeUnavailable();
        }
    }

    /**
     * Returns the Caprica version for the device with the specified ID.
     *
     * @param compositeId The ID of the device.
     * @return The Caprica version if found, or null otherwise.
     */
    String getCapricaVersionForId(String compositeId) {
        SpeakerInfo speaker = findDeviceById(compositeId);
        if (speaker == null) {
            SdkLog.error(logTag, logPrefix + "getCapricaVersionOfDeviceGivenAnId() failed since there is no device with that id!");
            return null;
        } else {
            return speaker.getSourceName();
        }
    }

    /**
     * Returns the MCU version for the device with the specified ID.
     *
     * @param compositeId The ID of the device.
     * @return The MCU version string if found, or null otherwise.
     */
    String getMcuVersionForId(String compositeId) {
        // Find the specific device.
        SpeakerInfo speaker = findDeviceById(compositeId);
        if (speaker == null) {
            SdkLog.error(logTag, logPrefix + "getMCUVersionOfDeviceGivenAnId() failed since there is no device at that index!");
            return null;
        } else {
            return speaker.getChannelMap();
        }
    }

    /**
     * Returns the MCU version (int array) for the device with the specified ID.
     *
     * @param compositeId The ID of the device.
     * @return The MCU version array if found, or null otherwise.
     */
    int[] getMcuVersionParts(String compositeId) {
        // Find the specific device.
        SpeakerInfo speaker = findDeviceById(compositeId);
        if (speaker == null) {
            SdkLog.error(logTag, logPrefix + "getMCUVersionIntOfDeviceGivenAnId() failed since there is no device with that id!");
            return null;
        } else {
            return speaker.getChannelIndices();
        }
    }

    /**
     * Returns the Bluetooth version for the device with the specified ID.
     *
     * @param compositeId The ID of the device.
     * @return The Bluetooth version string if found, or null otherwise.
     */
    String getBluetoothVersionForId(String compositeId) {
        // Find the specific device.
        SpeakerInfo speaker = findDeviceById(compositeId);
        if (speaker == null) {
            SdkLog.error(logTag, logPrefix + "getBluetoothVersionOfDeviceGivenAnId() failed since there is no device for that id!");
            return null;
        } else {
            return speaker.getSourceId();
        }
    }
}

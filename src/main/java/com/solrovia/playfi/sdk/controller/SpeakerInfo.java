/*
 * Holds the state of one discovered speaker, built from the many string and number fields of its
 * announce. The constructor turns these into typed values: a volume with an unavailable flag, a
 * network type and name, a group prefix and suffix, a stereo channel, a device role and a
 * capability bit mask. Many fields are final. Others, such as the primary id, paired address,
 * volume, group index, rssi, linked devices and partner and product ids, change through setters,
 * several of them synchronized. The constructor and getPairingState read PlayFiSingleton for a
 * fallback volume, two feature flags, the local IP address and a slot value. getPairingState and
 * getPlayerState each test conditions in a fixed priority order, so the first match wins.
 */
package com.solrovia.playfi.sdk.controller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A class that contains meta information related to discovered speakers.
 *
 */
class SpeakerInfo implements Serializable
{
    /**
     * Not final because set_primaryId can replace it, and compositeId is rebuilt whenever it does.
     */
    private String primaryId;

    private final String secondaryId;

    /**
     * Always primaryId + ";" + secondaryId, e.g. "A1;B2". Only the constructor and set_primaryId
     * assign it, and a null part appears as the text "null".
     */
    private String compositeId;

    private final String hostName;

    private String pairedAddress;

    private final String zoneName;

    private final String zoneId;

    private final String zoneType;

    /**
     * Starts with the constructor's linkedDevice argument. Entries equal to "null" in any case are
     * placeholders that hasLinkedDevices ignores.
     */
    private final List<String> linkedDevices = new ArrayList<>();

    /** Valid volume lies between 0 and 100; values outside of this range mark the volume as unavailable */
    private float volume;

    private boolean volumeUnavailable;

    private boolean fixedVolume;

    /**
     * When the announce gives -1, this falls back to the speaker volume or to PlayFiSingleton's
     * previous level. setGroupVolume never stores 255 here.
     */
    private float groupVolume;

    private int groupIndex;

    private String sourceName;

    private String sourceId;

    private String channelMap;

    private String streamProfile;

    private boolean connected;

    private String bluetoothAddress;

    private String deviceType;

    /**
     * A value of -1 makes getPairingState skip its slot comparison.
     */
    private int rssi;

    private String firmwareVersion;

    private String hardwareVersion;

    private String serialNumber;

    private final String networkInfo;

    private SpeakerEnums.NetworkType networkType;

    /**
     * Holds the raw first $-token of networkInfo, or "" when there is none.
     */
    private final String networkDetails;

    private final String networkName;

    private String currentSource;

    private String currentSourceDetail;

    private String groupPrefix;

    /**
     * Keeps its leading "$", so groupPrefix + groupSuffix rebuilds the original announce string;
     * the copy constructor relies on this.
     */
    private String groupSuffix;

    private String stereoSetting;

    private SpeakerEnums.StereoChannel stereoChannel;

    private final String capabilityString;

    private final String updateFlag;

    private final String playbackSource;

    private final String playbackStatus;

    private final String volumeSetting;

    private final String trackInfo;

    /**
     * The decimal capabilityString parsed as a long. Each hasCapabilityBitN query tests one bit of
     * it.
     */
    private final long capabilityFlags;

    /**
     * Filled from the constructor's surroundLevel argument. The copy constructor passes
     * getSecurityKey back in that same position.
     */
    private final String securityKey;

    private final String subwooferLevel;

    private final String eqSetting;

    private final String surroundMode;

    private final String dolbyMode;

    private SpeakerEnums.DeviceRole deviceRole;

    private boolean auxInputActive;

    /**
     * Read once from PlayFiSingleton at construction. Since these two fields are final, later flag
     * changes reach only a new or copied SpeakerInfo.
     */
    private final boolean rearChannelSupported;

    private final boolean tvMultiroomSupported;

    // The company (partner) and product ids the announce names, handed on by SSLSocketJNI.
    private String partnerId = "";

    private String productId = "";



    /**
     * Float.parseFloat and Long.parseLong throw NumberFormatException for a volume or
     * capabilityString that is not numeric, which aborts construction.
     */
    SpeakerInfo(String primaryId, String secondaryId, String hostName, String pairedAddress, String zoneName, String zoneId, String zoneType, String linkedDevice, String volume, float groupVolume, boolean fixedVol, int groupIndex, String streamProfile, String sourceName, String sourceID, String channelMap, String streamProfile2, String connected, String bluetoothAddress, String deviceType, int rssi, String firmwareVersion, String hardwareVersion, String serialNumber, String networkInfo, String currentSource, String currentSourceDetail, String groupSuffix, String stereoSetting, String capabilityString, String updGateFlag, String subwooferLevel, String surroundLevel, String eqSetting, String posEffect, String dolbyMode, String mediaSource, String mediaState, String micVolume, String playbackInfo)
    {
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
        this.compositeId = primaryId + ";" + secondaryId;
        this.hostName = hostName;
        this.pairedAddress = pairedAddress;
        this.zoneName = zoneName;
        this.zoneId = zoneId;
        this.zoneType = zoneType;
        linkedDevices.add(linkedDevice);
        this.volume = Float.parseFloat(volume);

        // Values from 0 up to but not including 101 are valid, so 100.5 passes. Anything else,
        // e.g. 150, -1, or NaN (which fails both comparisons), is replaced by the marker 255 and
        // flagged unavailable.
        if ((this.volume < 101) && (this.volume >= 0))
        {
            volumeUnavailable = false;
        }
        else
        {
            this.volume = 255;
            volumeUnavailable = true;
        }

        this.fixedVolume = fixedVol;

        // -1 means no group volume was given. For example, a volume of "40" gives groupVolume 40,
        // while an out-of-range volume (now 255) falls back to getPreviousVolumeLevel(0).
        if (groupVolume == -1)
        {
            if (this.volume != 255)
                this.groupVolume = this.volume;
            else
                this.groupVolume = PlayFiSingleton.getInstance().getPreviousVolumeLevel(0);
        }
        else
        {
            this.groupVolume = groupVolume;
        }

        this.groupIndex = groupIndex;
        this.sourceName = sourceName;
        this.sourceId = sourceID;

        this.channelMap = channelMap;

        this.streamProfile = streamProfile2;

        // A null status leaves connected false; only "connected", in any case, sets it true.
        if (connected != null)
        {
            this.connected = connected.equalsIgnoreCase("connected");
        }

        this.bluetoothAddress = bluetoothAddress;
        this.deviceType = deviceType;
        this.rssi = rssi;

        this.firmwareVersion = firmwareVersion;
        this.hardwareVersion = hardwareVersion;

        this.serialNumber = serialNumber;
        this.networkInfo = networkInfo;

        //Tokenize the network info string to get the network type and network name if available
        StringTokenizer strTokenizer = new StringTokenizer(networkInfo,"$");
        String networkType = null;
        String networkName = null;

        int arrayIndex = 0;
        // Only the first two $-separated tokens are kept: "wired$Home$x" gives type "wired" and
        // name "Home". The default branch must still consume "x", or hasMoreTokens would stay true
        // and the loop would never end.
        while (strTokenizer.hasMoreTokens())
        {
            switch (arrayIndex)
            {
                case 0:
                {
                    networkType = strTokenizer.nextToken();
                }
                break;

                case 1:
                {
                    networkName = strTokenizer.nextToken();
                }
                break;

                default: strTokenizer.nextToken();
            }

            arrayIndex++;
        }

        // The details string is kept per instance, not on the enum constant, which every instance
        // with the same network type shares.
        if (networkType != null)
        {
            // Matching ignores case, so "Wireless-5G" maps to WIRELESS_5_G. Any other text maps to
            // OTHER_NETWORK_TYPE while networkDetails still keeps the raw token.
            if (networkType.equalsIgnoreCase("wired"))
            {
                this.networkType = SpeakerEnums.NetworkType.WIRED;
            }
            else if (networkType.equalsIgnoreCase("wireless-2.4g"))
                this.networkType = SpeakerEnums.NetworkType.WIRELESS_2_4_G;
            else if (networkType.equalsIgnoreCase("wireless-5g"))
                this.networkType = SpeakerEnums.NetworkType.WIRELESS_5_G;
            else
                this.networkType = SpeakerEnums.NetworkType.OTHER_NETWORK_TYPE;

            this.networkDetails = networkType;
        }
        else
        {
            // A networkInfo with no tokens, e.g. "" or "$$", lands here.
            this.networkType = SpeakerEnums.NetworkType.OTHER_NETWORK_TYPE;
            this.networkDetails = "";
        }

        //Store the network name if it is present
        if (networkName != null)
            this.networkName = networkName;
        else
            this.networkName = "";


        this.currentSource = currentSource;
        this.currentSourceDetail = currentSourceDetail;

        this.capabilityString = capabilityString;
        this.updateFlag = updGateFlag;
        this.playbackSource = mediaSource;
        this.playbackStatus = mediaState;
        this.volumeSetting = micVolume;
        this.trackInfo = playbackInfo;

        // Needs plain decimal text: "5" (binary 101) sets bits 0 and 2, and anything non-numeric
        // throws.
        this.capabilityFlags = Long.parseLong(capabilityString);

        this.securityKey = surroundLevel;
        this.subwooferLevel = subwooferLevel;
        this.eqSetting = eqSetting;
        this.surroundMode = posEffect;
        this.dolbyMode = dolbyMode;

        //Get the index of the first "$" in the group string
        int idx = groupSuffix.indexOf("$");

        // Splits at the first "$": "g1$a$b" gives prefix "g1" and suffix "$a$b". With no "$", the
        // whole string becomes the prefix and the suffix is "".
        if (idx != -1)
        {
            //Separate them accordingly
            this.groupPrefix = groupSuffix.substring(0, idx);
            this.groupSuffix = groupSuffix.substring(idx,groupSuffix.length());
        }
        else
        {
            this.groupPrefix = groupSuffix;
            this.groupSuffix = "";
        }

        // The channel match below is exact and case-sensitive: "l" is left, "r" is right, and any
        // other text, including "L" or "", is plain stereo.
        this.stereoSetting = stereoSetting;

        //Find the appropriate stereo channel accordingly
        if (stereoSetting.contentEquals("l"))
        {
            stereoChannel = SpeakerEnums.StereoChannel.STEREO_LEFT;
        }
        else if (stereoSetting.contentEquals("r"))
        {
            stereoChannel = SpeakerEnums.StereoChannel.STEREO_RIGHT;
        }
        else
        {
            stereoChannel = SpeakerEnums.StereoChannel.STEREO;
        }

        // A deviceType starting with "receiver" (case-sensitive) gives the RECEIVER role; every
        // other type is a SPEAKER.
        if (deviceType.startsWith("receiver"))
        {
            this.deviceRole = SpeakerEnums.DeviceRole.RECEIVER;
        }
        else
        {
            this.deviceRole = SpeakerEnums.DeviceRole.SPEAKER;
        }

        // Must run after deviceRole is assigned, because the aux suffix it looks for depends on
        // the role.
        refreshAuxInputState();

        rearChannelSupported = PlayFiSingleton.getInstance().isFourthFlag();
        tvMultiroomSupported = PlayFiSingleton.getInstance().isFifthFlag();
    }


    /**
     * copy constructor
     */
    SpeakerInfo(SpeakerInfo speakerInfo)
    {
        // Rebuilds through the main constructor, so every derived value is parsed again. The
        // linked-device list restarts as the lone placeholder "null", and the group prefix and
        // suffix are joined for re-splitting. Connected becomes "connected" or null, and both
        // feature flags are read afresh from PlayFiSingleton. The stored stream profile comes from
        // the streamProfile2 slot.
        this(speakerInfo.getPrimaryId(), speakerInfo.getSecondaryId(), speakerInfo.getHostName(),speakerInfo.getPairedAddress(), speakerInfo.getZoneName(), speakerInfo.getZoneId(),
                speakerInfo.getZoneType(), "null", Float.toString(speakerInfo.getVolume()), speakerInfo.getGroupVolume(), speakerInfo.isFixedVolume(), speakerInfo.getGroupIndex(), "", speakerInfo.getSourceName(), speakerInfo.getSourceId(), speakerInfo.getChannelMap(), speakerInfo.getStreamProfile(), speakerInfo.isConnected() ? "connected" : null, speakerInfo.getBluetoothAddress(),
                speakerInfo.getDeviceType(), speakerInfo.getRssi(), speakerInfo.getFirmwareVersion(), speakerInfo.getHardwareVersion(), speakerInfo.getSerialNumber(), speakerInfo.getNetworkInfo(), speakerInfo.getCurrentSource(), speakerInfo.getCurrentSourceDetail(), speakerInfo.getGroupPrefix() + speakerInfo.getGroupSuffix(), speakerInfo.getStereoSetting(),
                speakerInfo.getCapabilityString(), speakerInfo.getUpdateFlag(), speakerInfo.getSubwooferLevel(), speakerInfo.getSecurityKey(), speakerInfo.getEqSetting(), speakerInfo.getSurroundMode(), speakerInfo.getDolbyMode(), speakerInfo.getPlaybackSource(), speakerInfo.getPlaybackStatus(), speakerInfo.getVolumeSetting(), speakerInfo.getTrackInfo());
        // Partner and product ids are not constructor arguments, so they are copied after the
        // delegated call.
        setPartnerAndProduct(speakerInfo.getPartnerId(), speakerInfo.getProductId());
    }

    /**
     * Receivers count as aux-active when deviceType ends with "in1offout1on", other roles when it
     * ends with "in1onout1off". For example, "speaker-in1onout1off" is active, but
     * "receiver-in1onout1off" is not.
     */
    void refreshAuxInputState()
    {
        auxInputActive = false;

        if (SpeakerEnums.DeviceRole.RECEIVER == deviceRole)
        {
            if (deviceType.endsWith("in1offout1on"))
                auxInputActive = true;
        }
        else
        {
            if (deviceType.endsWith("in1onout1off"))
                auxInputActive = true;
        }
    }

    /**
     * @return the primaryId
     */
    String getPrimaryId()
    {
        return primaryId;
    }

    /**
     * @param primaryId the primaryId to set
     */
    synchronized void set_primaryId(String primaryId)
    {
        this.primaryId = primaryId;
        // Rebuilt here so compositeId keeps matching the new primary id.
        this.compositeId = primaryId + ";" + this.secondaryId;
    }

    /**
     * @return the secondaryId
     */
    String getSecondaryId() {
        return secondaryId;
    }

    String getCompositeId() {
        return compositeId;
    }

    synchronized void setPairedAddress(String pairedAddress) {
        this.pairedAddress = pairedAddress;
    }


    String getHostName() {
        return hostName;
    }


    String getPairedAddress() {
        return pairedAddress;
    }



    String getZoneName() {
        return zoneName;
    }

    String getZoneId() {
        return zoneId;
    }

    String getZoneType() {
        return zoneType;
    }

    List<String> getLinkedDevices() {
        return linkedDevices;
    }

    /**
     * True once any entry differs from "null" in any case. An empty list, or one holding only
     * placeholders, gives false.
     */
    private boolean hasLinkedDevices() {
        //there are devices with which this one is linked
        boolean hasLinkedDevices = false;
        for (String device : linkedDevices) {
            if (!device.equalsIgnoreCase("null")) {
                hasLinkedDevices = true;
                break;
            }
        }
        return hasLinkedDevices;
    }

    /** true if bit i of the capability flags is set */
    private boolean hasCapabilityBit(int i)
    {
        // The 1L keeps the mask a long, so 1L << 31 is 2147483648 rather than a negative int. For
        // example, flags 5 has bits 0 and 2 set and bit 1 clear.
        long bitValue = 1L << i;
        return ((capabilityFlags & bitValue) == bitValue);
    }


    boolean hasCapabilityBit22()
    {
        return hasCapabilityBit(22);
    }


    boolean hasCapabilityBit2()
    {
        return hasCapabilityBit(2);
    }


    boolean hasCapabilityBit3()
    {
        return hasCapabilityBit(3);
    }


    boolean hasCapabilityBit1()
    {
        return hasCapabilityBit(1);
    }


    boolean hasCapabilityBit0()
    {
        return hasCapabilityBit(0);
    }


    boolean hasCapabilityBit16()
    {
        return hasCapabilityBit(16);
    }


    boolean hasCapabilityBit8()
    {
        return hasCapabilityBit(8);
    }


    boolean hasCapabilityBit9()
    {
        return hasCapabilityBit(9);
    }


    boolean hasCapabilityBit10()
    {
        return hasCapabilityBit(10);
    }


    boolean hasCapabilityBit11()
    {
        return hasCapabilityBit(11);
    }


    boolean lacksCapabilityBit18()
    {
        return !hasCapabilityBit(18);
    }


    boolean hasCapabilityBit19()
    {
        return hasCapabilityBit(19);
    }


    boolean lacksCapabilityBit20()
    {
        return !hasCapabilityBit(20);
    }


    boolean hasCapabilityBit21()
    {
        return hasCapabilityBit(21);
    }


    boolean hasCapabilityBit23()
    {
        return hasCapabilityBit(23);
    }


    boolean hasCapabilityBit24()
    {
        return hasCapabilityBit(24);
    }


    boolean hasCapabilityBit25()
    {
        return hasCapabilityBit(25);
    }


    boolean hasCapabilityBit26()
    {
        return hasCapabilityBit(26);
    }


    boolean hasCapabilityBit27()
    {
        return hasCapabilityBit(27);
    }


    boolean hasCapabilityBit28()
    {
        return hasCapabilityBit(28);
    }


    boolean hasCapabilityBit29()
    {
        return hasCapabilityBit(29);
    }


    boolean hasCapabilityBit31()
    {
        return hasCapabilityBit(31);
    }


    /**
     * Determine the pairing state of this speaker as seen from the given bluetooth address and group index.
     */
    SpeakerEnums.PairingState getPairingState(String bluetoothAddress, String zoneId, int groupIndex)
    {
        boolean hasLinkedDevices = this.hasLinkedDevices();
        boolean connected = isConnected();

        boolean pairedToOtherDevice = false;
        boolean pairedToThisDevice = false;

        boolean triggeredByOutOfRangeBehaviorOnWGAP;

        // With no local address given, any Bluetooth connection counts as another device's. With
        // an address given, the speaker's own address decides, compared ignoring case. A connected
        // speaker with a null address sets neither flag.
        if (bluetoothAddress == null && connected)
        {
            pairedToOtherDevice = true;
        }
        else if (connected)
        {
            String connectedDevice = getBluetoothAddress();

            if (connectedDevice != null && connectedDevice.equalsIgnoreCase(bluetoothAddress))
            {
                pairedToThisDevice = true;
            }
            else if (connectedDevice != null)
            {
                pairedToOtherDevice = true;
            }
        }

        // Recomputed from deviceType and deviceRole just before the aux check below reads it.
        refreshAuxInputState();

        // Checks run in priority order: aux input on a non-receiver, then Bluetooth to another
        // device, then to this one, then links, then capability bit 2, then the paired address.
        // For example, a connected speaker that also has links reports a Bluetooth state.
        if (auxInputActive && SpeakerEnums.DeviceRole.RECEIVER != deviceRole)
            return SpeakerEnums.PairingState.AUXILIARY_INPUT_IS_CONNECTED_TO_SPEAKER;
        else if (pairedToOtherDevice)
            return SpeakerEnums.PairingState.CONNECTED_OVER_BLUETOOTH_TO_OTHER_DEVICE;
        else if (pairedToThisDevice)
        {
            return SpeakerEnums.PairingState.CONNECTED_OVER_BLUETOOTH_TO_PAIRED_DEVICE;
        }
        else if (hasLinkedDevices)
            return SpeakerEnums.PairingState.LINKED_TO_OTHER_DEVICE;
        else if (hasCapabilityBit2())
            return SpeakerEnums.PairingState.PAIRED_TO_OTHER_DEVICE;
        else if (pairedAddress != null && !pairedAddress.equalsIgnoreCase("null")) //there is a pairing address
        {
            // Paired elsewhere if the paired address differs from PlayFiSingleton's
            // getIpAddress() host address. It also counts when rssi is not -1 and differs from
            // getSlotValue for the groupIndex argument, which shadows the field. An rssi of -1
            // skips the second comparison.
            triggeredByOutOfRangeBehaviorOnWGAP = !pairedAddress.equalsIgnoreCase(PlayFiSingleton.getInstance().getIpAddress().getHostAddress()) || ((this.rssi != -1) && (this.rssi != PlayFiSingleton.getInstance().getSlotValue(groupIndex)));

            if (triggeredByOutOfRangeBehaviorOnWGAP)
                return SpeakerEnums.PairingState.PAIRED_TO_OTHER_DEVICE;
            else
                return SpeakerEnums.PairingState.AVAILABLE_TO_PAIR_OR_LINK;
        }
        else
            return SpeakerEnums.PairingState.AVAILABLE_TO_PAIR_OR_LINK;
    }

    /**
     * remove all linked devices
     */
    void clearLinkedDevices() {
        // Leaves the list empty, which hasLinkedDevices reads the same as a lone "null"
        // placeholder.
        linkedDevices.clear();
    }

    /**
     * Matches ignoring case, while setLinkedDevice uses case-sensitive contains and remove. So
     * "ABC" is found here when "abc" is stored, but setLinkedDevice("ABC", false) would not remove
     * it.
     */
    boolean hasLinkedDevice(String device) {
        boolean hasDevice = false;
        for (String linkedDevice : linkedDevices) {
            if (linkedDevice.equalsIgnoreCase(device)) {
                hasDevice = true;
                break;
            }
        }
        return hasDevice;
    }


    float getVolume()
    {
        return volume;
    }

    /**
     * Unlike the constructor, out-of-range values are stored as given rather than replaced by 255;
     * only the unavailable flag reflects the range.
     */
    synchronized void setVolume(float volume)
    {
        this.volume = volume;

        if ((this.volume < 101) && (this.volume >= 0))
        {
            volumeUnavailable = false;
        }
        else
        {
            volumeUnavailable = true;
        }
    }


    float getGroupVolume()
    {
        return groupVolume;
    }

    void setGroupVolume(float volume)
    {
        // 255 is the constructor's unavailable marker, so it never overwrites the last real group
        // volume.
        if (volume != 255.0f)
            groupVolume = volume;
    }


    boolean isFixedVolume()
    {
        return fixedVolume;
    }

    void setFixedVolume(boolean volume)
    {
        fixedVolume = volume;
    }

    synchronized void setVolumeUnavailable(boolean volumeUnavailable) {
        this.volumeUnavailable = volumeUnavailable;
    }


    boolean isVolumeUnavailable()
    {
        return volumeUnavailable;
    }

    /**
     * A speaker whose volume type is NONE (see Device.getVolumeTypeFor) takes no volume changes.
     */
    boolean isVolumeAdjustable()
    {
        // Blocks volume changes only when bit 18 is set and bit 19 is clear.
        return lacksCapabilityBit18() || hasCapabilityBit19();
    }

    synchronized void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    int getGroupIndex() {
        return groupIndex;
    }

    String getSourceName()
    {
        return sourceName;
    }

    String getSourceId()
    {
        return sourceId;
    }

    String getChannelMap()
    {
        return channelMap;
    }

    /**
     * @return parseMcuVersion(channelMap)
     */
    int[] getChannelIndices()
    {
        return DeviceInfo.parseMcuVersion(channelMap);
    }

    String getStreamProfile()
    {
        return streamProfile;
    }


    boolean isConnected()
    {
        return connected;
    }


    String getBluetoothAddress()
    {
        return bluetoothAddress;
    }

    /**
     * The announce carries the text "null" for a speaker without a Bluetooth address.
     */
    boolean hasBluetoothAddress()
    {
        // For example, null, "" and "NULL" all give false.
        return bluetoothAddress != null && bluetoothAddress.length() > 0 && !bluetoothAddress.equalsIgnoreCase("null");
    }


    String getDeviceType()
    {
        return deviceType;
    }

    /**
     * return the state previously derived from the deviceType and deviceRole
     */
    boolean isAuxInputActive()
    {
        return auxInputActive;
    }


    int getRssi()
    {
        return rssi;
    }

    synchronized void setRssi(int rssi)
    {
        this.rssi = rssi;
    }


    String getFirmwareVersion()
    {
        return this.firmwareVersion;
    }


    String getHardwareVersion()
    {
        return this.hardwareVersion;
    }


    String getSerialNumber()
    {
        return this.serialNumber;
    }

    String getNetworkInfo()
    {
        return this.networkInfo;
    }

    SpeakerEnums.NetworkType getNetworkType()
    {
        return this.networkType;
    }

    String getNetworkDetails()
    {
        return this.networkDetails;
    }


    String getNetworkName()
    {
        return this.networkName;
    }


    String getCurrentSource()
    {
        return currentSource;
    }


    String getCurrentSourceDetail()
    {
        return currentSourceDetail;
    }


    String getGroupPrefix()
    {
        return groupPrefix;
    }


    String getGroupSuffix()
    {
        return groupSuffix;
    }


    String getStereoSetting()
    {
        return stereoSetting;
    }


    String getCapabilityString()
    {
        return capabilityString;
    }

    synchronized void setPartnerAndProduct(String partnerId, String productId)
    {
        this.partnerId = partnerId;
        this.productId = productId;
    }

    String getPartnerId()
    {
        return partnerId;
    }

    String getProductId()
    {
        return productId;
    }

    private String getUpdateFlag()
    {
        return updateFlag;
    }

    /**
     * determine whether the device is in the midst of an update
     */
    boolean isUpdating()
    {
        // Only the text "1" means updating; any other value, including "", gives false.
        return updateFlag.equalsIgnoreCase("1");
    }

    String getPlaybackSource()
    {
        return playbackSource;
    }

    String getPlaybackStatus()
    {
        return playbackStatus;
    }

    /**
     * @return the volume setting, or an empty string when it is "-1"
     */
    String getVolumeSetting()
    {
        return (volumeSetting.contentEquals("-1")) ? "" : volumeSetting;
    }

    String getTrackInfo()
    {
        return trackInfo;
    }


    String getSecurityKey()
    {
        return this.securityKey;
    }


    String getEqSetting()
    {
        return eqSetting;
    }


    String getSubwooferLevel()
    {
        return subwooferLevel;
    }


    String getSurroundMode()
    {
        return surroundMode;
    }

    String getDolbyMode()
    {
        return dolbyMode;
    }


    SpeakerEnums.StereoChannel getStereoChannel()
    {
        return stereoChannel;
    }


    /**
     * Add or remove a linked device by Id
     *
     * @param id
     * @param addDevice
     *
     * @return true if state was changed, false otherwise
     */
    boolean setLinkedDevice(String id, boolean addDevice)
    {
        // Adding skips an id already present (exact match) and returns false. Removing drops the
        // first equal entry and returns whether one existed.
        boolean result = false;
        if (addDevice)
        {
            if (!linkedDevices.contains(id))
                result = linkedDevices.add(id);
        }
        else
        {
            result = linkedDevices.remove(id);
        }

        return result;
    }

    SpeakerEnums.DeviceRole getDeviceRole()
    {
        return deviceRole;
    }

    DeviceInfo2 getPlayerState()
    {
        DeviceInfo2 playerState;

        // The first matching case wins, in this order: update, capability bit 2, Bluetooth, bits 9
        // and 10 (only when rearChannelSupported), bit 26 (only when tvMultiroomSupported), a
        // current source other than "off", a paired address, links, and finally idle.
        if (isUpdating())
            playerState = DeviceInfo2.IN_UPDATE;
        else if (hasCapabilityBit2())
            playerState = DeviceInfo2.LINE_IN_ACTIVE;
        else if (isConnected()) //this simply checks the BT status flag
            playerState = DeviceInfo2.BLUETOOTH;
        else if (rearChannelSupported && hasCapabilityBit9())
            playerState = DeviceInfo2.REAR_CHANNEL_PAIRED;
        else if (rearChannelSupported && hasCapabilityBit10())
        {
            playerState = DeviceInfo2.REAR_CHANNEL_ACTIVE;
            // A null or "off" source is reported as an empty name.
            playerState.setSourceName((null == currentSource || currentSource.equalsIgnoreCase("off")) ? "" : currentSource);
        }
        else if (tvMultiroomSupported && hasCapabilityBit26())
        {
            playerState = DeviceInfo2.TV_MULTIROOM_ACTIVE;
            playerState.setSourceName((null == currentSource || currentSource.equalsIgnoreCase("off")) ? "" : currentSource);
        }
        else if (null != currentSource && !hasCapabilityBit10() && !hasCapabilityBit2() && !hasCapabilityBit26() && !currentSource.equalsIgnoreCase("off"))
        {
            // "Spotify" matches in any case and gets no source name; any other source name is
            // passed on as given.
            if (currentSource.equalsIgnoreCase("Spotify"))
                playerState = DeviceInfo2.SPOTIFY;
            else
            {
                playerState = DeviceInfo2.EXTERNAL_SOURCE;
                playerState.setSourceName(currentSource);
            }
        }
        else if (null != pairedAddress && !pairedAddress.equalsIgnoreCase("null"))
            playerState = DeviceInfo2.PAIRED;
        else if (hasLinkedDevices())
            playerState = DeviceInfo2.LINKED;
        else
            playerState = DeviceInfo2.IDLE;

        // Each result is the object a DeviceInfo2 static member names, not a new one, so both
        // setters act on that shared object.
        playerState.setAuxInputActive(isAuxInputActive());

        return playerState;
    }
}

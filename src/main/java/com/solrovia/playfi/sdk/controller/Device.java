package com.solrovia.playfi.sdk.controller;

import org.apache.commons.lang3.StringUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class representing one or more physical devices.
 * <p>
 * An instance of this class may represent:
 * <ul><li>A single physical device</li>
 * <li>A pair of physical devices joined together in a stereo pair</li></ul>
 * <p>
 * Each physical device within this class is identified by a <code>compositeId</code>.
 */
public class Device implements Serializable {

    /**
     * Enumeration class for volume types. Each volume type also has an integer value that is used
     * for numerical comparisons - see {@link Device#getVolumeType()}.
     */
    public enum VolumeType {
        /**
         * The integer values must equal each constant's declaration position, because fromValue
         * looks them up by index. getVolumeType also relies on the order NONE < STEP < ABSOLUTE
         * when it keeps the lowest value.
         */
        NONE(0),
        STEP(1),
        ABSOLUTE(2);

        private final int value;

        VolumeType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Gets the {@link VolumeType} enum value for the provided integer value.
         * @param value the integer value.
         * @return a {@link VolumeType} enum instance corresponding to the input integer.
         */
        public static VolumeType fromValue(int value) {
            // This indexes values() directly, so 0 gives NONE and 2 gives ABSOLUTE. Any value
            // outside 0..2 throws ArrayIndexOutOfBoundsException rather than returning null.
            return VolumeType.values()[value];
        }
    }

    /**
     * Enumeration class for the compatibility states of a device.
     */
    public enum DeviceCompatibility {
        COMPATIBLE,
        INCOMPATIBLE_DEVICE_NEEDS_UPDATE,
        INCOMPATIBLE_SDK_NEEDS_UPDATE,
        INCOMPATIBLE_DEVICE_NO_LONGER_SUPPORTED,
    }

    /**
     * Enumeration class for the device kinds of this class.
     */
    public enum DeviceKind {
        SINGLE_DEVICE,
        STEREO_PAIRED_DEVICES
    }

    private final DeviceKind kind;
    private final DeviceCompatibility compatibility;
    private final List<SpeakerInfo> speakers;

    /**
     * A device starts with no speakers, so the getFirst* accessors that call speakers.get(0) throw
     * until addSpeaker has run. The compatibility field is final and is set only here.
     */
    Device(DeviceKind kind) {
        this.kind = kind;
        speakers = new ArrayList<>();
        compatibility = DeviceCompatibility.COMPATIBLE;
    }

    void addSpeaker(SpeakerInfo speaker) {
        // This stores a new SpeakerInfo built from the argument, not the argument itself.
        // Insertion order matters: index 0 supplies the name, id, hash and the getFirst* values.
        speakers.add(new SpeakerInfo(speaker));
    }

    /**
     * Returns the {@link DeviceKind} which specifies the kind of device represented by this class.
     * @return the {@link DeviceKind} value.
     */
    public DeviceKind getKind() {
        return kind;
    }

    /**
     * Returns the name of this device.
     * <p>
     * If {@link Device#kind} is {@link DeviceKind#STEREO_PAIRED_DEVICES}, this method returns the
     * <code>groupPrefix</code> of the first speaker; otherwise it returns the <code>secondaryId</code>
     * of the first speaker.
     *
     * @return the name of the first speaker in this device's list of speakers based on its kind, or an
     * empty string if there is none.
     * @see #getSecondaryIdFor(String)
     */
    public String getName() {
        // Both branches return "" when there are no speakers, so callers such as the device name
        // comparator never see null from this path.
        return getKind() == DeviceKind.STEREO_PAIRED_DEVICES
                ? getFirstGroupPrefix()
                : getFirstSecondaryId();
    }

    /**
     * Returns the <code>secondaryId</code> belonging to the physical device identified by the provided
     * <code>compositeId</code>.
     *
     * @param compositeId the <code>compositeId</code> of the queried physical device.
     * @return the <code>secondaryId</code> of the physical device within this {@link Device}, or an empty
     * string if no physical device matches.
     */
    public String getSecondaryIdFor(String compositeId) {
        for (SpeakerInfo speaker : speakers) {
            // The match ignores case and the first matching speaker wins. A null compositeId
            // matches nothing and falls through to "".
            if (speaker.getCompositeId().equalsIgnoreCase(compositeId)) {
                return speaker.getSecondaryId();
            }
        }
        return "";
    }

    /**
     * Checks if the device supports a certain <code>SourceType</code>.
     *
     * @param sourceType the <code>SourceType</code> to check.
     * @return true if the source type is supported by this device, false otherwise.
     */
    @Deprecated
    public boolean supportsSourceType(SourceType sourceType) {
        // A null sourceType throws NullPointerException at the switch. Source types not listed
        // here end at the final return and give false.
        switch (sourceType) {
            case LINE_IN:
                for (SpeakerInfo speaker : speakers) {
                    if (speaker.hasCapabilityBit0()) {
                        return true;
                    }
                }
                return false;
            case REAR_CHANNEL:
                for (SpeakerInfo speaker : speakers) {
                    if (speaker.hasCapabilityBit8()) {
                        return true;
                    }
                }
                return false;
            case CRITICAL_LISTENING:
                if (kind == DeviceKind.SINGLE_DEVICE) {
                    return true;
                }
                // A stereo pair reaches the final return false, so critical listening is reported
                // only for a single device.
                break;
            case PLAY_FI:
            case UPDATE:
                return true;
            case TV_MULTIROOM:
                for (SpeakerInfo speaker : speakers) {
                    if (speaker.hasCapabilityBit25()) {
                        return true;
                    }
                }
                return false;
        }
        return false;
    }

    /**
     * Checks if any speaker of this device has capability bit 16.
     *
     * @return <code>true</code> if any speaker has the bit, <code>false</code> otherwise.
     */
    @Deprecated
    public boolean hasAnyCapabilityBit16() {
        for (SpeakerInfo speaker : speakers) {
            if (speaker.hasCapabilityBit16()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the volume type for this device, which is the lowest volume type among its speakers.
     *
     * @return the volume type of the device described above.
     */
    @Deprecated
    public VolumeType getVolumeType() {
        // The value starts at ABSOLUTE and is only ever lowered, so the result is the minimum over
        // all speakers. An empty device reports ABSOLUTE. For example, one speaker with bit 19 and
        // one lacking bit 18 gives STEP, and adding a third with bit 18 but not bit 19 gives NONE.
        int volumeType = VolumeType.ABSOLUTE.getValue();

        for (SpeakerInfo speaker : speakers) {
            if (speaker.hasCapabilityBit19()) {
                if (volumeType > VolumeType.STEP.getValue()) {
                    volumeType = VolumeType.STEP.getValue();
                }
            } else if (speaker.lacksCapabilityBit18() && !speaker.hasCapabilityBit19()) {
                // Absolute is default
            } else if (volumeType > VolumeType.NONE.getValue()) {
                volumeType = VolumeType.NONE.getValue();
            }
        }

        return VolumeType.fromValue(volumeType);
    }

    /**
     * Returns the volume type for a queried device.
     *
     * @param compositeId the <code>compositeId</code> of the queried physical device.
     * @return the volume type of the device described above, or {@link VolumeType#ABSOLUTE} if no
     * physical device matches.
     */
    @Deprecated
    public VolumeType getVolumeTypeFor(String compositeId) {
        // As in getVolumeType, a speaker lacking bit 18 reports ABSOLUTE only when it also lacks
        // bit 19. The loop does not break, so the last speaker whose id
        // matches decides. No match gives ABSOLUTE.
        VolumeType volumeType = VolumeType.ABSOLUTE;

        for (SpeakerInfo speaker : speakers) {
            if (speaker.getCompositeId().equalsIgnoreCase(compositeId)) {
                if (speaker.lacksCapabilityBit18() && !speaker.hasCapabilityBit19()) {
                    volumeType = VolumeType.ABSOLUTE;
                } else if (speaker.hasCapabilityBit19()) {
                    volumeType = VolumeType.STEP;
                } else {
                    volumeType = VolumeType.NONE;
                }
            }
        }
        return volumeType;
    }

    /**
     * Checks if any speaker of this device lacks capability bit 20.
     *
     * @return true if any speaker lacks the bit, false otherwise.
     */
    @Deprecated
    public boolean anyLacksCapabilityBit20() {
        for (SpeakerInfo speaker : speakers) {
            if (speaker.lacksCapabilityBit20()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the speaker with the requested composite ID lacks capability bit 20.
     *
     * @param compositeId of the channel requested
     * @return true if the requested channel lacks the bit, false otherwise.
     */
    @Deprecated
    public boolean lacksCapabilityBit20For(String compositeId) {
        for (SpeakerInfo speaker : speakers) {
            // Both conditions must hold on the same speaker. A matching speaker that has bit 20
            // does not stop the search.
            if (speaker.getCompositeId().equalsIgnoreCase(compositeId) && speaker.lacksCapabilityBit20()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if this device consists of a single speaker that has capability bit 21.
     *
     * @return true if there is exactly one speaker and it has the bit, false otherwise.
     */
    public boolean isSingleSpeakerWithCapabilityBit21() {
        // An empty device and a stereo pair both return false, whatever bits their speakers carry.
        if (speakers.size() == 1) {
            return speakers.get(0).hasCapabilityBit21();
        }
        return false;
    }

    /**
     * Checks if any of the speakers of this device has capability bit 29.
     *
     * @return true if at least one speaker has the bit, false otherwise.
     */
    @Deprecated
    public boolean anyHasCapabilityBit29() {
        for (SpeakerInfo speaker : speakers) {
            if (speaker.hasCapabilityBit29()) {
                return true;
            }
        }
        return false;
    }

    /**
     * This returns "" when the list is empty or when the StringUtils.isNotEmpty check on the value fails. Only the
     * first speaker is consulted.
     */
    private String getFirstSecondaryId() {
        if (speakers.size() > 0) {
            SpeakerInfo speaker = speakers.get(0);
            if (StringUtils.isNotEmpty(speaker.getSecondaryId())) {
                return speaker.getSecondaryId();
            }
        }
        return "";
    }

    private String getFirstGroupPrefix() {
        if (speakers.size() > 0) {
            SpeakerInfo speaker = speakers.get(0);
            if (StringUtils.isNotEmpty(speaker.getGroupPrefix())) {
                return speaker.getGroupPrefix();
            }
        }
        return "";
    }

    /**
     * Returns this device's identifier.
     *
     * @return the <code>groupSuffix</code> of the first speaker if {@link Device#kind} is
     * {@link DeviceKind#STEREO_PAIRED_DEVICES}, the <code>compositeId</code> of the first speaker otherwise.
     * Empty string if no identifier exists.
     */
    public String getId() {
        return getKind() == DeviceKind.STEREO_PAIRED_DEVICES
                ? getFirstGroupSuffix()
                : getFirstCompositeId();
    }

    /**
     * hashCode and the group code use it as the key passed to getIpAddressOfDevice; the app
     * shows it as the device address. It returns "" rather than null when no value is available.
     */
    public String getFirstCompositeId() {
        if (speakers.size() > 0) {
            SpeakerInfo speaker = speakers.get(0);
            if (StringUtils.isNotEmpty(speaker.getCompositeId())) {
                return speaker.getCompositeId();
            }
        }
        return "";
    }

    private String getFirstGroupSuffix() {
        if (speakers.size() > 0) {
            SpeakerInfo speaker = speakers.get(0);
            if (StringUtils.isNotEmpty(speaker.getGroupSuffix())) {
                return speaker.getGroupSuffix();
            }
        }
        return "";
    }

    /**
     * Returns the role for this device. With more than one speaker, the role is
     * <code>SPEAKER</code> if any speaker is a speaker, <code>RECEIVER</code> otherwise.
     *
     * @return the role of the device described above.
     */
    public SpeakerEnums.DeviceRole getRole() {
        // An empty device reports SPEAKER. With several speakers the result is SPEAKER if any one
        // is a SPEAKER and RECEIVER otherwise, whatever other roles the speakers hold.
        SpeakerEnums.DeviceRole role = SpeakerEnums.DeviceRole.SPEAKER;

        if (speakers.size() == 1) {
            role = speakers.get(0).getDeviceRole();
        }
        else if (speakers.size() > 1) {
            SpeakerEnums.DeviceRole speakerRole = SpeakerEnums.DeviceRole.RECEIVER;
            for (SpeakerInfo speaker : speakers) {
                if (speaker.getDeviceRole() == SpeakerEnums.DeviceRole.SPEAKER) {
                    speakerRole = SpeakerEnums.DeviceRole.SPEAKER;
                    break;
                }
            }
            role = speakerRole;
        }

        return role;
    }

    /**
     * Returns the role for the physical device identified by the provided <code>compositeId</code>.
     *
     * @param compositeId the <code>compositeId</code> of the queried physical device.
     * @return the role of the device described above, or <code>SPEAKER</code> if no physical device matches.
     */
    public SpeakerEnums.DeviceRole getRoleFor(String compositeId) {
        // An unmatched or null compositeId yields SPEAKER, not null. The match ignores case and
        // the first match wins.
        SpeakerEnums.DeviceRole role = SpeakerEnums.DeviceRole.SPEAKER;
        for (SpeakerInfo speaker : speakers) {
            if (speaker.getCompositeId().equalsIgnoreCase(compositeId)) {
                role = speaker.getDeviceRole();
                break;
            }
        }
        return role;
    }

    /**
     * Returns the <code>compositeId</code>s of the physical devices represented by this class, in the order
     * in which they were added.
     *
     * @return a list of the <code>compositeId</code>s belonging to each physical device within this {@link Device}.
     */
    public List<String> getCompositeIds() {
        // Each call builds a new list, so changing it does not alter this device. It keeps
        // duplicates and the order in which speakers were added.
        List<String> compositeIds = new ArrayList<>();
        for (SpeakerInfo speaker : speakers) {
            compositeIds.add(speaker.getCompositeId());
        }
        return compositeIds;
    }

    /**
     * Returns the hardware version of the first physical device within this {@link Device}.
     *
     * @return the hardware version associated with the first physical device within this {@link Device}.
     * @see Device#getHardwareVersionFor(String)
     */
    @Deprecated
    public String getFirstHardwareVersion() {
        // This throws IndexOutOfBoundsException for a device with no speakers. The *For variant
        // returns "" instead.
        return speakers.get(0).getHardwareVersion();
    }

    /**
     * The match ignores case and the first match wins. It returns "" when nothing matches.
     */
    public String getHardwareVersionFor(String compositeId) {
        for (SpeakerInfo speaker : speakers) {
            if (speaker.getCompositeId().equalsIgnoreCase(compositeId)) {
                return speaker.getHardwareVersion();
            }
        }
        return "";
    }

    /**
     * Returns the serial number of the first physical device within this {@link Device}.
     *
     * @return the serial number of the device described above.
     * @see com.solrovia.playfi.sdk.controller.Device#getSerialNumberFor(String)
     */
    @Deprecated
    public String getFirstSerialNumber() {
        // This throws IndexOutOfBoundsException when there are no speakers.
        return speakers.get(0).getSerialNumber();
    }

    /**
     * Returns the serial number of the first device within this Device that matches the compositeId provided.
     * @param compositeId of the device to find the serial number for
     * @return the serial number of the matching compositeId or an empty string if the compositeId was not found
     */
    public String getSerialNumberFor(String compositeId) {
        for (SpeakerInfo speaker : speakers) {
            if (speaker.getCompositeId().equalsIgnoreCase(compositeId)) {
                return speaker.getSerialNumber();
            }
        }
        return "";
    }

    /**
     * Returns the firmware version of the first physical device within this {@link Device}.
     *
     * @return the firmware version of the device described above.
     * @see com.solrovia.playfi.sdk.controller.Device#getFirmwareVersionFor(String)
     */
    @Deprecated
    public String getFirstFirmwareVersion() {
        // This throws IndexOutOfBoundsException when there are no speakers.
        return speakers.get(0).getFirmwareVersion();
    }

    /**
     * Returns the firmware version of the physical device with the given <code>compositeId</code>.
     * @param compositeId of the desired device
     * @return the firmware version, or an empty string if the compositeId was not found
     */
    public String getFirmwareVersionFor(String compositeId) {
        for (SpeakerInfo speaker : speakers) {
            if (speaker.getCompositeId().equalsIgnoreCase(compositeId)) {
                return speaker.getFirmwareVersion();
            }
        }
        return "";
    }

    /**
     * The partner (company) id the first speaker announced, "" without speakers.
     */
    public String getPartnerId() {
        return speakers.size() > 0 ? speakers.get(0).getPartnerId() : "";
    }

    /**
     * The partner (company) id the physical device with this <code>compositeId</code> announced, or "".
     */
    public String getPartnerId(String compositeId) {
        for (SpeakerInfo speaker : speakers) {
            if (speaker.getCompositeId().equalsIgnoreCase(compositeId)) {
                return speaker.getPartnerId();
            }
        }
        return "";
    }

    /**
     * The product id the first speaker announced, "" without speakers.
     */
    public String getProductId() {
        return speakers.size() > 0 ? speakers.get(0).getProductId() : "";
    }

    /**
     * The product id the physical device with this <code>compositeId</code> announced, or "".
     */
    public String getProductId(String compositeId) {
        for (SpeakerInfo speaker : speakers) {
            if (speaker.getCompositeId().equalsIgnoreCase(compositeId)) {
                return speaker.getProductId();
            }
        }
        return "";
    }

    // The announce names no module: null, which the about screen leaves out.
    public String getModule() {
        return null;
    }

    // The announce names no module: null, which the about screen leaves out.
    public String getModule(String compositeId) {
        return null;
    }

    // The announce does not say which module a speaker has.
    public boolean isCaprica() {
        return false;
    }

    // The announce carries no such flag, so no device is flagged ("1").
    public String getFlag() {
        return "";
    }

    // The announce carries no speaker type, so no speaker counts as old generation ("1").
    public String getSpeakerType(String compositeId) {
        return "";
    }

    // The announce carries no Alexa capability, so every device is asked whether it is registered.
    public boolean isAlexaCapable() {
        return true;
    }

    // The announce carries no Spotify certification, so every device may join a Spotify group.
    public boolean isSpotifyCertified() {
        return true;
    }

    // The announce carries no such restriction, so a session's primary device always allows linking.
    public boolean isEditable() {
        return true;
    }

    /**
     * Returns the stereo channel of the physical device with the given <code>compositeId</code>, or
     * <code>StereoChannel.STEREO</code> if no physical device matches.
     *
     * @param compositeId the <code>compositeId</code> of the desired speaker.
     * @return the stereo channel of the device described above.
     */
    public SpeakerEnums.StereoChannel getStereoChannelFor(String compositeId) {
        // STEREO is the default when nothing matches. The first match ignoring case wins.
        SpeakerEnums.StereoChannel stereoChannel = SpeakerEnums.StereoChannel.STEREO;
        for (SpeakerInfo speaker : speakers) {
            if (speaker.getCompositeId().equalsIgnoreCase(compositeId)) {
                stereoChannel = speaker.getStereoChannel();
                break;
            }
        }
        return stereoChannel;
    }

    /**
     * Gets the {@link DeviceCompatibility} enum value which indicates the compatibility of
     * this {@link Device}.
     *
     * @return the {@link DeviceCompatibility} enum value associated with this {@link Device}.
     */
    public DeviceCompatibility getCompatibility() {
        return compatibility;
    }

    /**
     * Indicates if this device is compatible.
     *
     * @return <code>true</code> if this device is compatible, <code>false</code> otherwise.
     */
    boolean isCompatible() {
        // This compares against COMPATIBLE only, so every other DeviceCompatibility state counts
        // as incompatible.
        return getCompatibility() == DeviceCompatibility.COMPATIBLE;
    }

    /**
     * Returns the source name of the speaker whose source name has the <i>lowest</i> numeric value.
     *
     * @return the source name described above, or an empty string if there are no speakers.
     * @see com.solrovia.playfi.sdk.controller.Device#getSourceNameFor(String)
     */
    public String getPreferredSourceName() {
        // Speakers are ranked by the int that parseIntSafe returns for extractDigits of their
        // source name, not by the name text. Because the comparison is strict, a tie keeps the
        // earlier speaker. For example, values 12, 3 and 3 select the second speaker's name.
        String lowestName = "";
        PlayFiSingleton mSingleton = PlayFiSingleton.getInstance();
        
        if (speakers.size() > 0) {
            lowestName = speakers.get(0).getSourceName();
            int lowestDigits = mSingleton.parseIntSafe(mSingleton.extractDigits(lowestName));
            
            for (int i = 1; i < speakers.size(); i++) {
                String candidateName = speakers.get(i).getSourceName();
                int candidateDigits = mSingleton.parseIntSafe(mSingleton.extractDigits(candidateName));
                
                if (candidateDigits < lowestDigits) {
                    lowestDigits = candidateDigits;
                    lowestName = candidateName;
                }
            }
        }
        
        return lowestName;
    }
    
    /**
     * Returns the source name for the speaker whose <code>compositeId</code> is provided.
     *
     * @param compositeId the unique identifier of the desired speaker.
     * @return the source name, or an empty string if no speaker matches.
     * @see com.solrovia.playfi.sdk.controller.Device#getPreferredSourceName()
     */
    public String getSourceNameFor(String compositeId) {
        for (SpeakerInfo speaker : speakers) {
            if (speaker.getCompositeId().equalsIgnoreCase(compositeId)) {
                return speaker.getSourceName();
            }
        }
        return "";
    }

    /**
     * Returns the network details for the speaker whose <code>compositeId</code> is provided.
     *
     * @param compositeId the unique identifier of the desired speaker.
     * @return the network details, or an empty string if no speaker matches.
     */
    public String getNetworkDetailsFor(String compositeId) {
        for (SpeakerInfo speaker : speakers) {
            if (speaker.getCompositeId().equalsIgnoreCase(compositeId)) {
                return speaker.getNetworkDetails();
            }
        }
        return "";
    }

    /**
     * Returns the mapping from <code>compositeId</code> to network type for all physical devices within
     * this device.
     *
     * @return the network type for channels.
     */
    @Deprecated
    public Map<String, SpeakerEnums.NetworkType> getNetworkTypeMap() {
        // A HashMap keeps no order. Keys are case-sensitive here, unlike the *For lookups, so ids
        // differing only in case become separate entries, and exact duplicates keep the last
        // speaker's value.
        Map<String, SpeakerEnums.NetworkType> networkTypeMap = new HashMap<>();
        for (SpeakerInfo speaker : speakers) {
            networkTypeMap.put(speaker.getCompositeId(), speaker.getNetworkType());
        }
        return networkTypeMap;
    }

    /**
     * Returns the mapping from <code>compositeId</code> to network name for all physical devices within
     * this device.
     *
     * @return the network name for channels.
     */
    @Deprecated
    public Map<String, String> getNetworkNameMap() {
        Map<String, String> networkNameMap = new HashMap<>();
        for (SpeakerInfo speaker : speakers) {
            networkNameMap.put(speaker.getCompositeId(), speaker.getNetworkName());
        }
        return networkNameMap;
    }

    /**
     * Returns the playback status of the first physical device within this {@link Device}.
     *
     * @return the playback status of the first physical device.
     */
    public String getFirstPlaybackStatus() {
        // This throws IndexOutOfBoundsException when there are no speakers.
        return speakers.get(0).getPlaybackStatus();
    }

    /**
     * A device is not sent a restart while any of its speakers is updating.
     */
    public boolean canRestart() {
        for (SpeakerInfo speaker : speakers) {
            if (speaker.isUpdating()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the physical device with this <code>compositeId</code> is among the speakers the
     * last announce reported for this device.
     */
    public boolean isDeviceOnline(String compositeId) {
        for (SpeakerInfo speaker : speakers) {
            if (speaker.getCompositeId().equalsIgnoreCase(compositeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The capability string the first speaker reported.
     */
    public String getHardwareCapability() {
        return speakers.size() > 0 ? speakers.get(0).getCapabilityString() : "";
    }

    /**
     * Returns the volume setting of the first physical device within this {@link Device}.
     * @return the volume setting of the first physical device.
     */
    public String getFirstVolumeSetting() {
        // This throws IndexOutOfBoundsException when there are no speakers.
        return speakers.get(0).getVolumeSetting();
    }

    @Override
    public int hashCode() {
        // The id that equals compares, so equal devices hash alike.
        return getId().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares getId case-sensitively: the group suffix for stereo pairs and the
        // first compositeId otherwise. PlayFiGroup.contains and remove rely on this.
        return  o != null
                && o instanceof Device
                && getId().equals(((Device) o).getId());
    }

    /**
     * Code outside this package can catch this exception but cannot construct it.
     */
    public static class DeviceException extends Exception {
        //Defined as package-private
        DeviceException() {
            super();
        }

        DeviceException(String message) {
            super(message);
        }
    }
}

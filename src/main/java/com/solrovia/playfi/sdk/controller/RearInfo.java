/*
 * Models a rear-speaker setup as a Device built from an encoded string. parseRearInfo splits the
 * string on '$' into records and each record on ':' into up to eleven positional fields, turning
 * every record into a ChannelSetting kept in devices. The first record for each distinct device
 * name also goes into distinctDevices. The constructor picks the setup type from those two counts,
 * and the lookup methods scan devices in parse order, matching on each channel's getKey().
 */
package com.solrovia.playfi.sdk.controller;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

@Deprecated
public class RearInfo extends Device {

    /**
     * Holds every record in parse order, duplicates included; distinctDevices holds only the first
     * record for each device name, the second field. Both getters return these lists themselves,
     * not copies.
     */
    private List<ChannelSetting> devices = new ArrayList();
    private List<ChannelSetting> distinctDevices = new ArrayList();
    private final RearSetupType setupType;

    public enum RearSetupType {
        SINGLE_REAR_SETUP,
        TWO_REAR_SETUP,
        SINGLE_RECEIVER_TWO_REAR_SETUP
    }

    /**
     * Null input throws IllegalArgumentException. Two records give SINGLE_REAR_SETUP. Three
     * records with three distinct names, such as "a:Front$b:Left$c:Right", give TWO_REAR_SETUP.
     * Three records where two share a name, such as "a:Front$b:Rear$c:Rear", give
     * SINGLE_RECEIVER_TWO_REAR_SETUP. Any other count, including zero from an empty string, throws
     * IllegalStateException, so every constructed instance has a setupType.
     */
    RearInfo(String rearInfoHex) {
        super(DeviceKind.SINGLE_DEVICE);
        if(rearInfoHex == null) {
            throw new IllegalArgumentException("Invalid Rear Info");
        } else {
            this.parseRearInfo(rearInfoHex);
            int size = this.devices.size();
            switch(size) {
                case 2:
                    this.setupType = RearSetupType.SINGLE_REAR_SETUP;
                    break;
                case 3:
                    if(size == this.distinctDevices.size())
                    {
                        this.setupType = RearSetupType.TWO_REAR_SETUP;
                    } else {
                        this.setupType = RearSetupType.SINGLE_RECEIVER_TWO_REAR_SETUP;
                    }
                    break;
                default:
                    throw new IllegalStateException("No of Devices [" + this.devices.size() + "] not supported");
            }

        }
    }

    public List<ChannelSetting> getDevices() {
        return this.devices;
    }

    public List<ChannelSetting> getDistinctDevices() {
        return this.distinctDevices;
    }

    /**
     * Returns getBaseId() of the first channel whose getKey() equals ipId, or null when none
     * matches. ipId must be non-null, since equals is called on it.
     */
    String getDeviceNameById(String ipId) {
        String deviceName = null;
        Iterator iterator = this.devices.iterator();

        while(iterator.hasNext()) {
            ChannelSetting deviceInfo = (ChannelSetting)iterator.next();
            if(ipId.equals(deviceInfo.getKey())) {
                deviceName = deviceInfo.getBaseId();
                break;
            }
        }

        return deviceName;
    }

    /**
     * Same scan as getDeviceNameById, but returns getMediaUrl(); null when no key matches.
     */
    String getDeviceAltNameById(String ipId) {
        String deviceAltName = null;
        Iterator iterator = this.devices.iterator();

        while(iterator.hasNext()) {
            ChannelSetting deviceInfo = (ChannelSetting)iterator.next();
            if(ipId.equals(deviceInfo.getKey())) {
                deviceAltName = deviceInfo.getMediaUrl();
                break;
            }
        }

        return deviceAltName;
    }

    public RearSetupType getSetupType() {
        return this.setupType;
    }

    /**
     * The key of the master (front) channel, which names the whole setup; null without one.
     */
    public String getMasterId() {
        ChannelSetting master = findMasterChannel();
        return master != null ? master.getKey() : null;
    }

    /**
     * The name of the master (front) channel; null without one.
     */
    public String getMasterName() {
        ChannelSetting master = findMasterChannel();
        return master != null ? master.getBaseId() : null;
    }

    /**
     * Returns the first channel typed MASTER_CHANNEL in parse order; later ones are ignored, and
     * null means none exists.
     */
    private ChannelSetting findMasterChannel() {
        for (ChannelSetting channel : this.devices) {
            if (channel.getChannelType() == ChannelSetting.ChannelType.MASTER_CHANNEL) {
                return channel;
            }
        }
        return null;
    }

    /**
     * Unlike the other lookups, equals is called on the channel's key here, so it is the key that
     * must be non-null.
     */
    boolean hasDevice(String deviceId) {
        boolean found = false;
        Iterator iterator = this.devices.iterator();

        while(iterator.hasNext()) {
            ChannelSetting deviceInfo = (ChannelSetting)iterator.next();
            if(deviceInfo.getKey().equals(deviceId)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Returns the matching channel itself, or null; deviceId must be non-null.
     */
    ChannelSetting findDevice(String deviceId) {
        ChannelSetting deviceInfo = null;
        Iterator iterator = this.devices.iterator();

        while(iterator.hasNext()) {
            ChannelSetting device = (ChannelSetting)iterator.next();
            if(deviceId.equals(device.getKey())) {
                deviceInfo = device;
                break;
            }
        }

        return deviceInfo;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when the superclass state, both channel lists (element by element and in
        // order) and getName() all match; the ternary chain returns false at the first list that
        // differs.
        if(this != o) {
            if(o != null && this.getClass() == o.getClass()) {
                if(!super.equals(o)) {
                    return false;
                } else {
                    RearInfo rearInfo = (RearInfo)o;
                    return !this.distinctDevices.equals(rearInfo.distinctDevices)?false:(!this.devices.equals(rearInfo.devices)?false:this.getName().equals(rearInfo.getName()));
                }
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Example: "k1:Front:alt:5" yields a ChannelSetting with ipId k1, deviceName Front, altName
     * alt and lineOutLevel 5, and the other seven fields null. Fields past the eleventh are read
     * and dropped so the inner loop ends. StringTokenizer skips empty fields between two colons,
     * which shifts later values one position left.
     */
    private void parseRearInfo(String rearInfo) {
        List<String> uniqueIpIds = new ArrayList();
        StringTokenizer tokenizer = new StringTokenizer(rearInfo, "$");

        while(tokenizer.hasMoreTokens()) {
            String rearTokenizer = tokenizer.nextToken();
            StringTokenizer tokenizer1 = new StringTokenizer(rearTokenizer, ":");
            int idx = 0;
            String ipId = null;
            String deviceName = null;
            String altName = null;
            String lineOutLevel = null;
            String muteState = null;
            String balance = null;
            String gain = null;
            String eqState = null;
            String eqLevel = null;
            String crossoverFreq = null;
            String crossoverMode = null;

            while(tokenizer1.hasMoreTokens()) {
                switch(idx) {
                    case 0:
                        ipId = tokenizer1.nextToken();
                        break;
                    case 1:
                        deviceName = tokenizer1.nextToken();
                        break;
                    case 2:
                        altName = tokenizer1.nextToken();
                        break;
                    case 3:
                        lineOutLevel = tokenizer1.nextToken();
                        break;
                    case 4:
                        muteState = tokenizer1.nextToken();
                        break;
                    case 5:
                        balance = tokenizer1.nextToken();
                        break;
                    case 6:
                        gain = tokenizer1.nextToken();
                        break;
                    case 7:
                        eqState = tokenizer1.nextToken();
                        break;
                    case 8:
                        eqLevel = tokenizer1.nextToken();
                        break;
                    case 9:
                        crossoverFreq = tokenizer1.nextToken();
                        break;
                    case 10:
                        crossoverMode = tokenizer1.nextToken();
                        break;
                    default:
                        tokenizer1.nextToken();
                }

                ++idx;
            }

            ChannelSetting channelSetting = new ChannelSetting(ipId, deviceName, altName, lineOutLevel, muteState, balance, gain, eqState, eqLevel, crossoverFreq, crossoverMode);
            // Uniqueness is decided by deviceName, not by ipId; records with no name count once,
            // as null.
            if(!uniqueIpIds.contains(deviceName)) {
                uniqueIpIds.add(deviceName);
                this.distinctDevices.add(channelSetting);
            }

            this.devices.add(channelSetting);
        }

    }
}

/*
 * Declares the JNI boundary for an SSL socket messaging layer. Native methods send protocol
 * messages, run negotiations and read replies, and a few Java wrappers turn lists into Object
 * arrays or ints into strings before delegating. Replies are handled as String arrays, and none of
 * the process methods reads index 0. The synchronized process methods read the later fields and
 * push the results into PlayFiSingleton, the active NetworkInformation or the listeners it hands
 * out. The largest path, parseAnnounceResponse into processAnnounceResponseMessage, walks a
 * variable-length list of device entries and builds a new NetworkInformation; only if every entry
 * parses does it pass the device list, groups and service groups to the singleton.
 */
package com.solrovia.playfi.sdk.controller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

/*
 Bridge to the native SSL socket layer.
 Outgoing messages go out through the native methods, and the parsed
 messages that come back from the native layer are processed here.
 */

class SSLSocketJNI
{
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Variable Declarations and Initializations
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /* ====================== Constants ============================= */

    private final String logTag = "sdk.singleton";
    /**
     * Log lines under logTag start with logPrefix, usually followed by the name string of the
     * method that logs.
     */
    private final String logPrefix = "SSLSocketJNI - ";


    /* =================== Message types  ======================= */

    private static MessageType[] commandValues = MessageType.values();

    // Last value parsed out of a keep-alive response
    private int keepAliveValue;

    /* ====================== Constructor ============================= */

    public SSLSocketJNI()
    {
    }

    /*----------------------------------------------------------------------------------------------------
    // Native methods
    // ----------------------------------------------------------------------------------------------------*/

    native void close(int mSslSocket) throws IOException;

    /**
     * Native method bodies are bound through JNI, so if no loaded library supplies a matching
     * symbol, the first call throws UnsatisfiedLinkError. The socket calls take the int handle as
     * their first argument, the same kind of handle receiveParsedMessage reads from.
     */
    native void setTrafficClass(int mSslSocket, int trafficClass);

    native boolean isClosed(int mSslSocket);

    native boolean ready(int mSslSocket) throws IOException;

    native boolean checkCompleteMessage(String message);

    /**
     * Returns the announce message as a byte array, where the send methods return an int.
     */
    native byte[] createAnnounceMessage(String groupName, String networkName, String securityKey);

    native int sendAudioCueMessage(String ipAddress, int startStop) throws IOException;

    native int sendLinkdeviceRequestMessage(String ipAddress, String secondaryDeviceIpAddress, int positionId) throws IOException;

    native int sendMetadataUpdateMessage(String ipAddress, String title, String artist, String album, String art, String genre, String station, String mediaLengthStr, String source, int volumeIn100th) throws IOException;

    /**
     * Pure pass-through: the four arguments reach sendMetadataResponseMessageNative unchanged, its
     * int result is returned as is, and an IOException from the native side propagates to the
     * caller.
     */
    int sendMetadataResponse(String ipAddress, String deviceId, String messageType, int systemWideVolume) throws IOException
    {
        return this.sendMetadataResponseMessageNative(ipAddress, deviceId, messageType, systemWideVolume);
    }

    native int sendMetadataResponseMessageNative(String ipAddress, String deviceId, String messageType, int systemWideVolume) throws IOException;

    native int sendMultiChannelRequestMessage(String ipAddress, String deviceId, int positionId) throws IOException;

    native int sendPairingRequestMessage(String ipAddress, String hostName, String mAuthStringMd5Os, String securityKey, String authUrl, String playerStyle, int startStop, String dummyString) throws IOException;

    native int sendPauseRequestMessage(int positionId) throws IOException;

    int sendDataAckRequest(int pulseNumber0, int pulseNumber1, int secondLevel) throws IOException
    {
        // The two pulse numbers become decimal strings through concatenation with an empty string,
        // so 42 becomes "42" and -7 becomes "-7"; secondLevel stays an int.
        return this.sendDataAckRequestMessageNative("" + pulseNumber0, "" + pulseNumber1, secondLevel);
    }

    native int sendDataAckRequestMessageNative(String pulseNumber0, String pulseNumber1, int secondLevel) throws IOException;

    native int sendReportTransportControlMessage(String ipAddress, int controlState) throws IOException;

    native int sendResumeRequestMessage(int positionId) throws IOException;

    native int sendSwitchToWifiAudioMessage(int positionId) throws IOException;

    native int sendSwitchToBluetoothAudioMessage(int positionId) throws IOException;

    native int sendSwitchToDirectStreamAudioMessage(int positionId) throws IOException;

    native int sendChangeDeviceNameMessage(String ipAddress, String name, int positionId) throws IOException;

    native int sendServiceLoginRequestMessage(String ipAddress, String serviceProviderName, String userAuthString, int positionId) throws IOException;

    native int sendSwitchInputChannelMessage(String ipAddress, int positionId) throws IOException;

    native int sendUnMultiChannelRequestMessage(String ipAddress, String deviceId, int positionId) throws IOException;

    native int sendUnlinkdeviceRequestMessage(String ipAddress, int masterSlave) throws IOException;

    native int sendUnpairRequestMessage(int dummyVar) throws IOException;

    native int sendVolumeRequestMessage(String deviceId, String volumeRequest, int systemWideVolume) throws IOException;

    int sendVolumeRequestList(ArrayList<String> deviceIds, ArrayList<String> volumeRequests, int systemWideVolume) throws IOException
    {
        // Each list is copied to an Object[] in its own order and passed separately; a null list
        // throws NullPointerException here, before any native call.
        return this.sendVolumeRequestMessageNative(deviceIds.toArray(), volumeRequests.toArray(), systemWideVolume);
    }

    native int sendVolumeRequestMessageNative(Object[] deviceIds, Object[] volumeRequests, int systemWideVolume) throws IOException;

    int sendDeviceUpdateList(ArrayList<String> deviceIds, String version, int sequenceNumber) throws IOException
    {
        // Same list-to-array conversion as sendVolumeRequestList; sequenceNumber goes through
        // unchanged as the native method's third argument.
        return this.sendDeviceUpdateMessageNative(deviceIds.toArray(), version, sequenceNumber);
    }

    native int sendDeviceUpdateMessageNative(Object[] deviceIds, String version, int secondLevel) throws IOException;

    native int sendDeviceUpdateRecoveryMessage(String deviceId, String sequenceId, String status, int secondLevel) throws IOException;

    int sendRebootDeviceList(ArrayList<String> deviceIds, int secondLevel) throws IOException
    {
        // Array form for several devices; sendRebootDeviceMessage below takes a single id as a
        // String.
        return this.sendRebootDeviceMessageNative(deviceIds.toArray(), secondLevel);
    }

    native int sendRebootDeviceMessageNative(Object[] deviceIds, int secondLevel) throws IOException;

    native int sendRebootDeviceMessage(String deviceId, int secondLevel) throws IOException;

    native int sendDeviceUpdateMessage(String deviceId, String version, int secondLevel) throws IOException;

    native int sendKeepAlivePulseToGatewayMessage(int dummyVar) throws IOException;

    native int sendTrackChangedMessage(int dummyVar) throws IOException;

    native int sendTrackSeekMessage(String ipAddress, int dummyVar) throws IOException;

    native int sendStartAudioRedistributionMessage(String ipAddress, int dummyVar) throws IOException;

    native int sendMCUDataPassThroughQueryMessage(String ipAddress, int dummyVar) throws IOException;

    native int sendMCUDataPassThroughMessage(String message, int dummyVar) throws IOException;

    /**
     * parseAnnounceResponse passes its input string here and feeds the result straight into
     * processAnnounceResponseMessage, whose null check also covers a null result.
     */
    native String[] decryptAndParseAnnounceResponseMessage(String mMessageTemp);

    native int sendRearChannelDeleteRequestMessage(int dummyVar) throws IOException;

    native int sendRearChannelConnectRequestMessage(String ipAddress, String secretKey, int port, String hostname, String pairedId, int channel, String volume, String delay, int volume_level, int loop_count) throws IOException;

    native boolean groupDelete(String securityKey, boolean portType, String msgSequenceNumber, String hostname);

    native boolean serviceGroupNegotiationRename(String securityKey, boolean portType, String name, String passwordOld, String passwordNew, String hostname, int port, Object[] deviceIds, int commandNum);

    native boolean serviceGroupNegotiationEdit(String securityKey, boolean portType, String leaderIPAddress, String secondLevelNumber, String name, String hostname, int port, Object[] deviceIds, int commandNum);

    native boolean requestAlexaServiceSetupSkipNegotiation(String deviceName, boolean portType, int msgSequenceNumber);

    native boolean requestAlexaServiceLogoutNegotiation(String deviceName, boolean portType, int msgSequenceNumber);

    native String[] requestAlexaServiceProductMetadataNegotiation(String deviceName, boolean portType, int msgSequenceNumber);

    native boolean authorizeAlexaServiceProductNegotiation(String deviceName, String responseUrl, String productId, String scope, boolean portType, int msgSequenceNumber);

    native boolean updateFinalRequestNegotiation(String deviceName, String url, String secondLevelNumber, String value, boolean portType, int msgSequenceNumber, String[] versions);

    native boolean updateRecoveryRequestNegotiation(String deviceName, String url, String secondLevelNumber, String value, boolean portType, int msgSequenceNumber, String[] versions);

    native boolean updateMcuRequestNegotiation(String deviceName, String url, String secondLevelNumber, String value, boolean portType, int msgSequenceNumber, String[] versions);

    native boolean updateCancelRequestNegotiation(String deviceName, String url, boolean portType, int msgSequenceNumber);

    native boolean groupAddDevice(String securityKey, boolean portType, String leaderIPAddress, String secondLevelNumber, String hostname);

    native boolean groupRename(String securityKey, boolean portType, String leaderIPAddress, String msgSequenceNumber, String hostname);

    native boolean groupRemoveDevice(String securityKey, boolean portType, String leaderIPAddress, String msgSequenceNumber, String hostname);

    native boolean remoteVolumeNegotiation(String deviceName, int volume, boolean port);

    native boolean playbackCommandNegotiation(String passwordOld, int positionId, int port, boolean portType, int msgSequenceNumber);

    native boolean setRearChannelDistanceNegotiation(String rearChannelMsgSecLevelNum, String rearChannelUrl, String secondLevelNumber, String deviceName, boolean portType, int msgSequenceNumber);

    native boolean setRearChannelLevelNegotiation(String rearChannelMsgSecLevelNum, String rearChannelUrl, String secondLevelNumber, String deviceName, boolean portType, int msgSequenceNumber);

    native boolean setDeviceNameNegotiation(String deviceName, String hostname, boolean port);

    native boolean multichannelRename(String securityKey, boolean portType, String leaderIPAddress, String msgSequenceNumber);

    native boolean headFiDisconnectRequestNegotiation(String deviceName, String deviceId, boolean portType, int msgSequenceNumber);

    native boolean transportControlRequestNegotiation(String deviceName, int positionId, boolean portType, int msgSequenceNumber);

    native boolean headFiInputSourceChangeRequestNegotiation(String deviceName, String responseUrl, String scope, boolean portType, int msgSequenceNumber);

    native String headFiInputSourceRequestNegotiation(String deviceName, boolean portType, int msgSequenceNumber);

    native boolean headFiConnectRequestNegotiation(String deviceName, String responseUrl, String scope, boolean portType, int msgSequenceNumber);

    native boolean audioCueNegotiation(String deviceName, int portType, boolean msgSequenceNumber, String socketHostname);

    native boolean remoteLinkingNegotiation(boolean link, String hostIp, String deviceIp, int positionId, boolean portType, int msgSequenceNumber);

    native boolean stopAudioRedistributionNegotiation(String deviceName, boolean portType);

    native boolean multichannelSwitch(String securityKey, boolean portType);

    native boolean multichannelRemove(String securityKey, boolean portType, String leaderIPAddress, String hostname);

    native boolean multichannelAdd(String securityKey, boolean portType, String leaderIPAddress, String memberIPAddress);

    /**
     * Returns a NegotiationResultEnum, where most negotiation methods here return a boolean.
     */
    native NegotiationResultEnum serviceGroupNegotiationRemove(String securityKey, boolean portType, String name, String version, String hostname, String responseUrl, int serviceType, Object[] deviceIds, int port);

    native boolean serviceGroupNegotiationAdd(String securityKey, boolean portType, String leaderIPAddress, String settings, String msgSequenceNumber, String responseUrl, int scope, Object[] deviceId, int portNum);

    /**
     * Returns String fields read for the given socket handle; an IOException from the native side
     * reaches the caller.
     */
    native String[] receiveParsedMessage(int mSslSocket) throws IOException;

    boolean negotiatePlayFiCancel(String deviceName, String deviceId, String responseUrl, String scope, String hostname, boolean useSsl, int port)
    {
        // Both cancel wrappers call negotiateCancel with the same arguments and differ only in the
        // literal cancelType: "playfi" here and "remoteclose" in the next method.
        return this.negotiateCancel(deviceName, deviceId, responseUrl, scope, "playfi", hostname, useSsl, port);
    }

    boolean negotiateRemoteCloseCancel(String deviceName, String deviceId, String responseUrl, String scope, String hostname, boolean useSsl, int port)
    {
        return this.negotiateCancel(deviceName, deviceId, responseUrl, scope, "remoteclose", hostname, useSsl, port);
    }

    native boolean negotiateCancel(String deviceName, String deviceId, String responseUrl, String scope, String cancelType, String hostname, boolean useSsl, int port);

    native boolean connectSSLSocket(String hmacKey, int serverPort, int socketPort, boolean isUpPnpPairing, int numOfDevices, int channel);

    /*--------------------------------------------------------------------------------------------------------------
    SSLSocketJNI Methods
    --------------------------------------------------------------------------------------------------------------*/

    /**
     * Determine the command associated with the passed in integer.
     *
     * @param command, the input command integer
     * @return MessageType, the actual MessageType for the command integer
     */

    MessageType getCommand(int command)
    {
        // MessageType is looked up by ordinal, so command 0 maps to the first declared constant.
        // Any negative or too-large value, such as -1 or commandValues.length, yields NO_COMMAND.
        // Reordering or inserting enum constants changes which integer maps to which type.
        MessageType returnCommand = MessageType.NO_COMMAND;
        // commandValues is filled once from values(), which returns a new copy on each call, so
        // lookups here do not copy the enum array.
        if(command >= 0 && command < commandValues.length) {
            returnCommand = commandValues[command];
        }
        return returnCommand;
    }

    /**
     * Checks that the array holds count entries starting at index.
     */
    private static boolean hasFields(String[] fields, int index, long count)
    {
        // Pure bounds test: true when fields[index] through fields[index + count - 1] all exist.
        // With 40 entries and index 35, count 5 passes (5 <= 5) while count 6 fails, and a
        // negative index or count fails. The subtraction is done in long and callers pass long
        // counts, so a huge group count such as Integer.MAX_VALUE * 2L + 1 is rejected instead of
        // wrapping. A null array would throw, which is why the caller checks for null first.
        return index >= 0 && count >= 0 && count <= (long) fields.length - index;
    }

    /**
     * Processes an announce response that the native layer has already split
     * into one field per array entry.
     *
     * @param fullCommand The full messages that you can parse data fields out of.
     * @param secondLevel The slot used to look up the previous volume level
     * @param messageFromNetComm The raw message, handed to the listener if it can't be parsed
     * @return the network that was updated with this change.
     */
    synchronized NetworkInformation processAnnounceResponseMessage(String[] fullCommand, int secondLevel, String messageFromNetComm)
    {
        // Works in three phases: a fixed header at indices 1 to 3, a loop over device entries
        // until the array is used up, and a publish step that runs only if no entry was cut short.
        // That last step sorts the network and passes the device list, group members and service
        // groups to the singleton.
        String functionStr = "processAnnounceResponseMessage";
        PlayFiSingleton singleton = PlayFiSingleton.getInstance();

        // Parsing variables
        int numberOfDevices2Int = 0;
        // One list per parsed device, in parse order; it reaches setGroupMembers only when the
        // whole message parsed.
        ArrayList<ArrayList<String>> groupMembers = new ArrayList<>();
        // Flat map whose keys are a deviceId plus a key suffix, with a group index appended for
        // per-group keys; it is later passed to updateServiceGroups.
        HashMap<String, String> serviceGroups = new HashMap<>();
        // Id of the first device entry, later passed to updateDeviceList.
        String firstId = null;

        // Four entries are the minimum for the header: index 1 is the security key, 2 the
        // force-multicast value and 3 the device count. A null array takes this path too, and no
        // listener is told.
        if (fullCommand == null || fullCommand.length < 4)
        {
            Logger.error(logTag, logPrefix + functionStr + "() - the announce response was too short to parse");
            return null;
        }

        //The next 3 fields get parsed out before the loop runs for all of the devices
        String securityKey = fullCommand[1];
        String forceMulticast = fullCommand[2];
        String numberOfDevices = fullCommand[3];

        // A new network object is built on every call.
        NetworkInformation returnNetwork = new NetworkInformation();
        returnNetwork.setSecurityKey(securityKey);
        returnNetwork.setForceMulticast(forceMulticast);
        try
        {
            numberOfDevices2Int = Integer.parseInt(numberOfDevices);
        }
        catch(Exception e)
        {
            // When the count is not a number, numberOfDevices2Int stays 0, so after the listener
            // has been called, control falls into the zero-count branch below and the method
            // returns null.
            Logger.warn(logTag, logPrefix + "numberOfDevices wasn't a number!  It's: " + numberOfDevices +
                    ", the error is: " + e);

            // Hand the raw message to the listener in chunks of 5000 characters
            ControllerListener3 returnListener = singleton.getCallback();
            if (returnListener != null && messageFromNetComm != null) {
                // Ceiling division gives the number of 5000-character chunks. A 12001-character
                // message gives (12001 + 4999) / 5000 = 3 chunks: [0,5000), [5000,10000) and
                // [10000,12001). An empty message gives zero chunks, so only onError is called.
                int chunkCount = (messageFromNetComm.length() + 4999) / 5000;
                for (int i=0; i<chunkCount; i++) {
                    int startIndex = i * 5000;
                    int endIndex = (i + 1) * 5000;
                    // Only the last chunk can run past the end, so only it gets clamped to the
                    // message length.
                    if (endIndex > messageFromNetComm.length()) {
                        endIndex = messageFromNetComm.length();
                    }

                    returnListener.onMessage(messageFromNetComm.substring(startIndex, endIndex));
                }
                // onError comes after the last chunk, so the listener has received the full text
                // before the error.
                returnListener.onError(e);
            }
        }

        // The count only gates parsing; past this check it is not used, and the loop reads entries
        // until the array is used up, whatever the count says. A zero or negative count returns
        // null with no device updates sent to the singleton.
        if (numberOfDevices2Int <= 0)
        {
            Logger.error(logTag, logPrefix + "The msg-announce-response-pulse contained 0 devices!!!  This should never happen!");
            returnNetwork = null;
        }
        else
        {
            // Read once before the loop, so every device in this message gets the same decision
            // about replacing its reported volume.
            boolean incrementVolume = singleton.shouldSendVolumeUpdate();

            // Parse the rest of the devices; sl is the number of fields the last device used
            for (int i = 4, sl = 0; i < fullCommand.length; i += sl)
            {
                // i is the start of the current entry and grows by sl, which each iteration sets
                // to j, the number of fields its entry used. The smallest entry is 35 fields: 29
                // fixed fields, the head-fi flag, three output fields, the group count and the
                // service-group count. A multichannel host adds 1, head-fi adds 5, each group adds
                // 2 and each service group 3. So an entry at 4 with all of these, 2 groups and 1
                // service group uses 48 fields, and the next entry starts at 52. This check covers
                // the 29 fixed fields.
                if (!hasFields(fullCommand, i, 29))
                {
                    Logger.error(logTag, logPrefix + functionStr + "() - the announce response ended inside a device entry");
                    // Setting the network to null skips the publish block, so the devices already
                    // added are dropped, but calls already made for earlier entries, such as
                    // setAuxInputPlugged, stay in effect.
                    returnNetwork = null;
                    break;
                }

                String deviceId = fullCommand[0 + i];
                // Only the first entry's id is kept.
                firstId = firstId == null ? deviceId : firstId;
                String friendlyName = fullCommand[1 + i];
                String florence = fullCommand[2 + i];
                String mac = fullCommand[3 + i];
                // isEmpty is true for both null and "", so a missing MAC becomes the four-letter
                // string "null", not a Java null. The same substitution applies to pairedId,
                // hardwareCapabilities and companyId below.
                mac = StringUtils.isEmpty(mac)? "null" : mac;
                String locationId = fullCommand[4 + i];
                String locationName = fullCommand[5 + i];
                String locationType = fullCommand[6 + i];
                String pairedId = fullCommand[7 + i];
                pairedId = StringUtils.isEmpty(pairedId)? "null" : pairedId;
                String subWoofer = fullCommand[8 + i];
                String rssiLevel = fullCommand[9 + i];
                // The default "3" matches the rssiLevelInt default used further down when parsing
                // this value fails.
                rssiLevel = StringUtils.isEmpty(rssiLevel)? "3" : rssiLevel;
                String pairedMac = fullCommand[10 + i];
                String pairingState = fullCommand[11 + i];
                pairingState = StringUtils.isEmpty(pairingState)? "1" : pairingState;
                String capricaVersion = fullCommand[12 + i];
                String mcuVersion = fullCommand[13 + i];
                String clicVersion = fullCommand[14 + i];
                String bandedProfile = fullCommand[15 + i];
                String connectionState = fullCommand[16 + i];
                connectionState = StringUtils.isEmpty(connectionState)? "disconnected" : connectionState;
                String channelConfig = fullCommand[17 + i];
                channelConfig = StringUtils.isEmpty(channelConfig)? "speakerin1onout1off" : channelConfig;
                String RSSI = fullCommand[18 + i];
                // An empty RSSI becomes "-1", and a non-numeric one is only logged while RSSIInt
                // keeps -1, so both cases reach addDevice as -1.
                RSSI = StringUtils.isEmpty(RSSI)? "-1" : RSSI;

                int RSSIInt = -1;
                try
                {
                    RSSIInt = Integer.parseInt(RSSI);
                }
                catch(Exception e)
                {
                    Logger.warn(logTag, logPrefix + "Failed to parseInt, error is " + e);

                }

                String playerStyle = fullCommand[19 + i];
                playerStyle = StringUtils.isEmpty(playerStyle)? "1" : playerStyle;
                String hardwareCapabilities = fullCommand[20 + i];
                hardwareCapabilities = StringUtils.isEmpty(hardwareCapabilities)? "null" : hardwareCapabilities;
                String companyId = fullCommand[21 + i];
                // companyId is also the key for the volume normalization calls below, so a missing
                // id is normalized under the string "null".
                companyId = StringUtils.isEmpty(companyId)? "null" : companyId;
                String productId = fullCommand[22 + i];
                String rawIp = fullCommand[23 + i];
                // ip is derived from rawIp: an empty value becomes "off", and any value containing
                // "hide src" is also forced to "off". rawIp itself is passed on unchanged beside
                // it.
                String ip = StringUtils.isEmpty(rawIp)? "off" : rawIp;
                if (ip.contains("hide src")) {
                    ip = "off";
                }

                String serialNumber = fullCommand[24 + i];
                // Only null is replaced, so serialNumber and modelName are never null when passed
                // on; an empty value stays "".
                if (serialNumber == null) {
                    serialNumber = "";
                }

                String modelName = fullCommand[25 + i];
                if (modelName == null) {
                    modelName = "";
                }

                String defaultString = "0";
                String defaultInputChannel = fullCommand[26 + i];
                // Null or empty defaults to "0" for both input fields.
                if (defaultInputChannel == null || defaultInputChannel.length() == 0) {
                    defaultInputChannel = defaultString;
                }
                String defaultInputId = fullCommand[27 + i];
                if (defaultInputId == null || defaultInputId.length() == 0) {
                    defaultInputId = defaultString;
                }

                // The optional blocks shift the position of every field after them
                String isMultiChannelStr = fullCommand[28 + i];
                // Only a case-insensitive "true" sets the flag: "TRUE" does, while "1", "yes" or
                // null do not.
                boolean isMultiChannel = isMultiChannelStr != null && isMultiChannelStr.equalsIgnoreCase("true");

                String multiChannelStereoHost = null;
                int j;
                // j is the offset inside the current entry. Every optional field shifts the ones
                // after it, so j is advanced after each read instead of using fixed offsets. With
                // the flag set, the stereo host sits at 29 and the head-fi flag moves to 30.
                if (isMultiChannel) {
                    multiChannelStereoHost = fullCommand[29 + i];
                    if (multiChannelStereoHost == null) {
                        multiChannelStereoHost = "";
                    }
                    j = 30;
                } else {
                    j = 29;
                }

                // The 29-field check does not cover the head-fi flag at offset 29 or 30, so it is
                // checked on its own.
                if (!hasFields(fullCommand, i + j, 1))
                {
                    Logger.error(logTag, logPrefix + functionStr + "() - the announce response ended inside a device entry");
                    returnNetwork = null;
                    break;
                }

                String headFiStr = fullCommand[j + i];
                boolean isHeadFi = headFiStr != null && headFiStr.equalsIgnoreCase("true");
                ++j;

                // Five head-fi fields are needed only when the flag is set. The four that always
                // follow are also required: output external, tech bitstream, Bluetooth name and
                // the group count.
                if (!hasFields(fullCommand, i + j, (isHeadFi ? 5 : 0) + 4))
                {
                    Logger.error(logTag, logPrefix + functionStr + "() - the announce response ended inside a device entry");
                    returnNetwork = null;
                    break;
                }

                String listeningMode = null;
                String noiseCancellation = null;
                String ambientTouch = null;
                String equalizer = null;
                String autoPause = null;
                // The head-fi fields are read in order, each null becoming "", and j moves past
                // each one.
                if (isHeadFi) {
                    listeningMode = fullCommand[j + i];
                    if (listeningMode == null) {
                        listeningMode = "";
                    }
                    ++j;

                    noiseCancellation = fullCommand[j + i];
                    if (noiseCancellation == null) {
                        noiseCancellation = "";
                    }
                    ++j;

                    ambientTouch = fullCommand[j + i];
                    if (ambientTouch == null) {
                        ambientTouch = "";
                    }
                    ++j;

                    equalizer = fullCommand[j + i];
                    if (equalizer == null) {
                        equalizer = "";
                    }
                    ++j;

                    autoPause = fullCommand[j + i];
                    if (autoPause == null) {
                        autoPause = "";
                    }
                    ++j;
                }

                //HeadFiSupport
                if(!singleton.isSeventhFlag() || !singleton.isEighthFlag()) {
                    listeningMode = null;
                    noiseCancellation = null;
                    ambientTouch = null;
                    equalizer = null;
                    autoPause = null;
                }

                // Null and empty both end up as "".
                String outputExternal = fullCommand[j + i];
                if (outputExternal == null || outputExternal.length() == 0) {
                    outputExternal = "";
                }
                ++j;

                String techBitstream = fullCommand[j + i];
                if (techBitstream == null || techBitstream.length() == 0) {
                    // An absent bitstream value becomes "-1".
                    techBitstream = "-1";
                }
                ++j;

                String bluetoothName = fullCommand[j + i];
                if (bluetoothName == null || bluetoothName.length() == 0) {
                    bluetoothName = "";
                }
                ++j;

                // Use the stored volume for this device if there is one
                float lastVolume = singleton.getSettingFloat(deviceId);
                // When a stored value of zero or more exists and volume updates are not to be
                // sent, the reported value in subWoofer is replaced. The stored float is truncated
                // by the (int) cast, normalized and written as a float string, so 40 becomes
                // "40.0".
                if (lastVolume >= 0.0F && !incrementVolume) {
                    subWoofer = Float.toString(singleton.applyVolumeNormalization(companyId, (int)lastVolume));
                }
                // The 255 check is made on the normalized range value. When it matches, the
                // previous volume level for the secondLevel slot is normalized and used instead;
                // parseAnnounceResponse always passes slot 0.
                float storedVolume = singleton.applyVolumeNormalization(companyId, (int)singleton.getSettingRange(deviceId));
                if (storedVolume == 255.0F) {
                    storedVolume = singleton.applyVolumeNormalization(companyId, singleton.getPreviousVolumeLevel(secondLevel));
                }
                boolean hasSetting = singleton.hasSetting(deviceId);

                int rssiLevelInt = 3;
                try
                {
                    // A non-numeric level is only logged and rssiLevelInt keeps 3.
                    rssiLevelInt = Integer.parseInt(rssiLevel);
                }
                catch(Exception e)
                {
                    Logger.warn(logTag, logPrefix + functionStr + "() - rssiLevel wasn't a number.  No action is required (defaulting it to 3).");
                }

                // Process out the groups the device is a member of
                String numberOfGroupTheDeviceIsMemberStr = fullCommand[j + i];
                ++j;
                int numberOfGroupTheDeviceIsMember;
                try
                {
                    // A non-numeric count becomes 0. A negative count is kept, but the check below
                    // clamps it to 0 with Math.max and the pair loop runs no times, since member <
                    // a negative bound is false at once.
                    numberOfGroupTheDeviceIsMember = Integer.parseInt(numberOfGroupTheDeviceIsMemberStr);
                }
                catch(NumberFormatException e)
                {
                    Logger.error(logTag, logPrefix + "NumberFormatException when converting numberOfGroupTheDeviceIsMember to int", e);
                    numberOfGroupTheDeviceIsMember = 0;
                }

                // Needs two fields per group plus the service-group count that follows them; the
                // 2L multiply keeps a huge count from overflowing int.
                if (!hasFields(fullCommand, i + j, Math.max(numberOfGroupTheDeviceIsMember, 0) * 2L + 1))
                {
                    Logger.error(logTag, logPrefix + functionStr + "() - the announce response ended inside the group list");
                    returnNetwork = null;
                    break;
                }

                // Setup to do the loop around parsing
                int serviceGroupNumbers = j + i;

                // Do the per group member processing
                ArrayList<String> memberList = new ArrayList<>();
                // Each memberList holds the device's composite id (as SpeakerInfo builds it), the raw
                // group count, and then name and role pairs. For example: [id, "2", nameA, roleA, nameB, roleB].
                memberList.add(florence + ";" + deviceId);
                // The raw count string is stored, not the parsed number, so a non-numeric count is
                // kept as written while no pairs follow it.
                memberList.add(numberOfGroupTheDeviceIsMemberStr);
                // j grows by 2 per pair, so the service-group count is read just after the last
                // pair; serviceGroupNumbers is the absolute start of the pairs.
                for (int member = 0; member < numberOfGroupTheDeviceIsMember * 2; member += 2)
                {
                    String name = fullCommand[member + serviceGroupNumbers];
                    String role = fullCommand[1 + member + serviceGroupNumbers];
                    j += 2;
                    memberList.add(name);
                    memberList.add(role);
                }
                groupMembers.add(memberList);

                // Handle service groups
                String numberOfServiceGroupsStr = fullCommand[j + i];
                ++j;
                int numberOfServiceGroups;
                try
                {
                    numberOfServiceGroups = Integer.parseInt(numberOfServiceGroupsStr);
                }
                catch(NumberFormatException e)
                {
                    Logger.error(logTag, logPrefix + "NumberFormatException when converting numberOfServiceGroups to int", e);
                    numberOfServiceGroups = 0;
                }

                // Three fields per service group; nothing is required after them, since the entry
                // ends with its last service group.
                if (!hasFields(fullCommand, i + j, Math.max(numberOfServiceGroups, 0) * 3L))
                {
                    Logger.error(logTag, logPrefix + functionStr + "() - the announce response ended inside the service group list");
                    returnNetwork = null;
                    break;
                }
                // Keys are the deviceId followed directly by a key suffix, with no separator. The
                // stored count is the parsed value, so a non-numeric count is stored as "0" and
                // "-2" stays "-2".
                serviceGroups.put(deviceId + "com.solrovia.playfi.servicegroup.key_number_of_groups", Integer.toString(numberOfServiceGroups));

                // Setup to do the loop around
                serviceGroupNumbers = j + i;

                // Each service group has a name, a service type and a group leader id
                int serviceGroupLoop = 0;
                // Per-group keys append the group index 0, 1, and so on; for device "d1", the
                // second group's name is stored under "d1" + the key_name suffix + "1".
                for (int members = 0; members < numberOfServiceGroups * 3; members += 3)
                {
                    String name = fullCommand[members + serviceGroupNumbers];
                    String service = fullCommand[1 + members + serviceGroupNumbers];
                    String groupLeaderId = fullCommand[2 + members + serviceGroupNumbers];
                    j += 3;
                    serviceGroups.put(deviceId + "com.solrovia.playfi.servicegroup.key_name" + serviceGroupLoop, name);
                    serviceGroups.put(deviceId + "com.solrovia.playfi.servicegroup.key_service_type" + serviceGroupLoop, service);
                    serviceGroups.put(deviceId + "com.solrovia.playfi.servicegroup.key_group_leader_id" + serviceGroupLoop, groupLeaderId);
                    ++serviceGroupLoop;
                }

                // An empty volume string becomes "0" so Float.parseFloat succeeds. Any other
                // non-numeric text makes parseFloat throw NumberFormatException, which nothing
                // here catches, so it ends the whole call.
                if (StringUtils.isEmpty(subWoofer)) {
                    subWoofer = "0";
                }
                // The float is truncated to int before inverse normalization, so "37.8" gives 37,
                // and addDevice then receives Float.toString of the int result, such as "37.0".
                int normalizedVolume = singleton.applyInverseVolumeNormalization(companyId, (int)Float.parseFloat(subWoofer));
                // A stored volume of exactly -1 goes to addDevice unchanged; any other value is
                // inverse-normalized after being truncated to int.
                if (storedVolume != -1.0F) {
                    storedVolume = singleton.applyInverseVolumeNormalization(companyId, (int)storedVolume);
                }

                // Add the device to the network
                SpeakerInfo tmpAddedDevice = returnNetwork.addDevice(florence, deviceId, friendlyName, mac, locationId,
                        locationName, locationType, pairedId, Float.toString(normalizedVolume), storedVolume,
                        hasSetting, rssiLevelInt, pairedMac,
                        pairingState, capricaVersion, mcuVersion, clicVersion,
                        connectionState, bandedProfile, channelConfig, RSSIInt, playerStyle,
                        hardwareCapabilities, companyId,
                        productId, ip, rawIp, serialNumber, modelName, defaultInputChannel,
                        defaultInputId, listeningMode, noiseCancellation, ambientTouch,
                        equalizer, autoPause, multiChannelStereoHost, outputExternal,
                        techBitstream, bluetoothName);

                // Aux input state, partner and product are only recorded when addDevice returned a device.
                if (tmpAddedDevice != null) {
                    singleton.setAuxInputPlugged(deviceId, tmpAddedDevice.isAuxInputActive());
                    tmpAddedDevice.setPartnerAndProduct(companyId, productId);
                }

                // Increment the index to look at the next device.
                sl = j;
            }

            // Within this branch the network is null only when an entry was cut short.
            if (returnNetwork != null) {
                // Sorting comes first, so the device list built next, and everything derived from
                // it, follows the rebuilt order.
                returnNetwork.sortAndRebuildDevices();

                // Set the group members and service groups on the rebuilt device list
                List<Device> tempDeviceList = returnNetwork.buildDeviceList(singleton.getBluetoothAddress(), 0, SortOrder.ALPHABETICAL, true);
                // The per-device member lists from the loop are handed over together with the
                // built list.
                singleton.setGroupMembers(groupMembers, tempDeviceList);

                singleton.updateServiceGroups(tempDeviceList, serviceGroups);

                // Sessions are rebuilt only when the seventh flag is set; the device list update
                // that follows runs in either case.
                if(singleton.isSeventhFlag()) {
                    singleton.rebuildSessions(tempDeviceList, returnNetwork);
                }

                // Update the stored list of devices
                singleton.updateDeviceList(tempDeviceList, firstId);
            }
        }

        // Null when the header was short, the count was non-numeric or not positive, or an entry
        // was cut short; otherwise the new network, after the singleton has been updated.
        return returnNetwork;
    }


    /**
     * Parsing the announce response message.  The native layer decrypts it and
     * splits it into one value per array entry.
     *
     * @param commandStr The raw message
     * @return The network that was updated.  Or a new network to add to the network
     *         list.
     */
    synchronized NetworkInformation parseAnnounceResponse(String commandStr)
    {
        // Grab the raw data
        String[] fullCommand = decryptAndParseAnnounceResponseMessage(commandStr);

        // Slot 0 is used for the previous-volume fallback. The input string is passed on so that,
        // if the device count can't be read, the listener receives the text as it arrived. Calling
        // one synchronized method from another works because Java monitors are reentrant.
        return processAnnounceResponseMessage(fullCommand, 0, commandStr);
    }

    /**
     * Processing the keep alive response
     *
     */
    synchronized void processKeepAliveResponse(String[] FullCommand, int systemWideVolume)
    {
        // A null array throws NullPointerException here. With fewer than 2 entries the message is
        // only logged, and keepAliveValue keeps its previous value.
        if(FullCommand.length < 2)
        {
            Logger.error(logTag, logPrefix + "Error! keep-alive-response message info was less than accepted! " +
                    "Length: " + FullCommand.length);
        }
        else
        {
            try
            {
                // Field 1 must parse as an int; on success the singleton is told the value along
                // with systemWideVolume. The catch covers any Exception, so an exception thrown by
                // notifyZoneVolume also resets keepAliveValue to 0 even though parsing succeeded.
                keepAliveValue = Integer.parseInt(FullCommand[1]);
                // If we parse the value correctly, inform the singleton
                PlayFiSingleton.getInstance().notifyZoneVolume(keepAliveValue, systemWideVolume);
            }
            catch(Exception e)
            {
                // Reset the value to zero since this was processed incorrectly
                keepAliveValue = 0;
            }
        }
    }

    /**
     * We should ignore this response since we've handled our piece of the work.
     *
     * @param fullCommand the parsed message
     */
    synchronized void processIgnoredResponse(String[] fullCommand)
    {
        // intentionally do nothing since we handled this already
    }

    /**
     * Process the volume levels and update the cache in the network information
     * object.
     *
     * @param FullCommand the full command split up into it's individual parts.
     */
    synchronized void processVolumeResponse(String[] FullCommand, int systemWideVolume)
    {
        //update the volume of the device in the network info object.
        if(FullCommand.length >= 3)
        {
            //extract the values from the array
            PlayFiSingleton singleton = PlayFiSingleton.getInstance();
            // With no active network the message is dropped.
            NetworkInformation network = singleton.getActiveNetworkInformation();
            if (network != null)
            {
                // Field 1 is the device id and field 2 its volume; extra fields are ignored.
                String deviceId = FullCommand[1];
                String volume = FullCommand[2];

                // Integer.parseInt is not guarded, so a non-numeric volume throws
                // NumberFormatException out of this method before anything is updated. The inverse
                // normalization is keyed by what getDeviceName returns for the id. After the
                // network is updated, the singleton slot numbered systemWideVolume is set to its
                // own getVolumeLevel result.
                volume = Integer.toString(singleton.applyInverseVolumeNormalization(singleton.getDeviceName(deviceId), Integer.parseInt(volume)));

                //look up the network and set the volume of the device in it.
                network.setVolumeLevel(deviceId, volume);

                // Set the volume in Playfi Singleton for the slot
                singleton.setSlotValue(singleton.getVolumeLevel(systemWideVolume), systemWideVolume);

            }
        }
    }

    /**
     * Processing a status response so that the network can update the device.
     *
     * @param FullCommand the full set of items in the command
     */
    synchronized void processStatusResponse(String[] FullCommand)
    {
        // Needs 3 entries, though only fields 1 and 2 are read.
        if(FullCommand.length >= 3)
        {
            //extract the values from the array
            int i = 1;

            // Post-increment reads field 1, then field 2.
            String deviceId = FullCommand[i++];
            String signal = FullCommand[i++];

            //look up the network and update the device in it.
            PlayFiSingleton singleton = PlayFiSingleton.getInstance();
            NetworkInformation network = singleton.getActiveNetworkInformation();
            if (network != null) {
                // The signal string is stored as text, without parsing.
                network.setRssiLevel(deviceId, signal);
            }
        }
    }

    /**
     * Determine the state of the attempt to LINK the devices.
     *
     * @param FullCommand the full set of items in the command
     * @return the device id for the caller to update any devices they are displaying.
     */
    synchronized String processLinkDeviceResponse(String[] FullCommand, int systemVolume)
    {
        // Stays null when the array has fewer than 3 entries.
        String returnDeviceId = null;

        PlayFiSingleton singleton = PlayFiSingleton.getInstance();
        // The network is fetched before the length check; with no network the id is still
        // returned, but no state changes.
        NetworkInformation network = singleton.getActiveNetworkInformation();
        if(FullCommand.length >= 3)
        {
            int i = 1;

            String deviceId = FullCommand[i++];
            // Field 2 is logged before it is read into resultStr.
            Logger.info("temp4", "LINK_DEVICE_RESPONSE - Device " + deviceId + ", " + FullCommand[i]);
            returnDeviceId = deviceId;
            String resultStr = FullCommand[i++];
            boolean result = false;
            if(network != null)
            {
                // Only "failure", in any letter case, counts as a failure; every other value,
                // including "", counts as success.
                if(resultStr.equalsIgnoreCase("failure"))
                {
                    result = false;
                    // The failure branch sets no volume, while the success branch sets the volume
                    // before the link state.
                    network.setLinkState(deviceId, result, systemVolume);
                    PlayFiSingleton.getInstance().setPreviouslyLinked(deviceId, false);
                }
                else
                {
                    result = true;
                    // 255 means no volume level is set for the slot yet
                    if(singleton.getVolumeLevel(systemVolume) == 255) {
                        network.setVolumeForId(deviceId, singleton.getPreviousVolumeLevel(systemVolume));
                    } else {
                        network.setVolumeForId(deviceId, singleton.getVolumeLevel(systemVolume));
                    }
                    network.setLinkState(deviceId, result, systemVolume);
                    PlayFiSingleton.getInstance().setPreviouslyLinked(deviceId, true);
                }
                // Attempting-to-link is cleared for both outcomes, but only when an active network
                // exists.
                PlayFiSingleton.getInstance().setAttemptingToLink(deviceId, false, false);
            }
        }
        return returnDeviceId;
    }


    /**
     * Processing the response to a unlink device message to a device.
     *
     * @param FullCommand the full set of items in the command
     * @return the device id, or null if the message was too short
     */
    synchronized String processUnlinkDeviceResponse(String[] FullCommand, int systemWideVolume)
    {
        String returnDeviceId = null;

        PlayFiSingleton singleton = PlayFiSingleton.getInstance();
        NetworkInformation network = singleton.getActiveNetworkInformation();
        if(FullCommand.length >= 3)
        {
            // Field 2 is only logged; the device is treated as unlinked whatever it says.
            String deviceId = FullCommand[1];
            Logger.info("temp4", "UNLINK_DEVICE_RESPONSE - Device " + deviceId + ", " + FullCommand[2]);
            returnDeviceId = deviceId;

            boolean result = false;
            // Both link flags are cleared whether or not a network is active, unlike the link
            // response, which clears them only when one is.
            PlayFiSingleton.getInstance().setPreviouslyLinked(deviceId, false);
            PlayFiSingleton.getInstance().setAttemptingToLink(deviceId, false, false);
            if(network != null)
            {
                network.setLinkState(deviceId, result, systemWideVolume);
            }
        }
        return returnDeviceId;
    }

    /**
     * Processing the message that a device was removed.
     *
     * @param FullCommand the full set of items in the command
     * @return the device id, or null if the message was too short
     */
    synchronized String processDeviceRemovedResponse(String[] FullCommand, int systemWideVolume)
    {
        String returnDeviceId = null;

        PlayFiSingleton singleton = PlayFiSingleton.getInstance();
        NetworkInformation network = singleton.getActiveNetworkInformation();
        if(FullCommand.length >= 3)
        {
            // The device id is field 2 here, not field 1; field 1 is not read.
            String deviceId = FullCommand[2];
            returnDeviceId = deviceId;
            boolean result = false;
            PlayFiSingleton.getInstance().setPreviouslyLinked(deviceId, false);
            PlayFiSingleton.getInstance().setAttemptingToLink(deviceId, false, false);
            if(network != null)
            {
                network.setLinkState(deviceId, result, systemWideVolume);
            }
            // handleDeviceRemoved runs even when no network is active.
            singleton.handleDeviceRemoved(deviceId, systemWideVolume);
        }
        return returnDeviceId;
    }

    /**
     * Processing the change device name response.
     */
    synchronized String processChangeDeviceNameResponse(String[] FullCommand)
    {
        String functionStr = "parseChangeDeviceNameResponseMessage";
        Logger.debug(logTag, logPrefix + functionStr + "()..");
        String returnDeviceId = null;

        PlayFiSingleton singleton = PlayFiSingleton.getInstance();
        NetworkInformation network = singleton.getActiveNetworkInformation();
        if(FullCommand.length >= 3)
        {
            int i = 1;

            String deviceId = FullCommand[i++];
            returnDeviceId = deviceId;
            // Field 2 is passed to setDeviceStatus as text; with no network, only the id is
            // returned.
            String status = FullCommand[i++];

            if(network != null)
            {
                network.setDeviceStatus(deviceId, status);
            }
        }
        return returnDeviceId;
    }


    /**
     * Processing the device update recovery response.
     *
     * @param FullCommand the full command
     */
    synchronized void processDeviceUpdateRecoveryResponse(String[] FullCommand)
    {
        String functionStr = "processDeviceUpdateRecoveryResponseMessage";
        Logger.debug(logTag, logPrefix + functionStr);
        if(FullCommand.length >= 3)
        {
            int i = 1;

            // Fields 1 and 2 go to the discovery listener as device id and status; without a
            // listener nothing happens.
            String deviceId = FullCommand[i++];
            String status = FullCommand[i++];

            Logger.debug(logTag, logPrefix + functionStr + " - deviceId: " + deviceId + ", status: " + status);

            DiscoveryListener listener = PlayFiSingleton.getInstance().getDiscoveryListener();
            if(listener != null)
            {
                listener.onRecoveryStatus(deviceId, status);
            }
        }
    }

    /**
     * Processing the device update response.
     *
     * @param FullCommand the full command
     */
    synchronized void processDeviceUpdateResponse(String[] FullCommand)
    {
        String functionStr = "processDeviceUpdateResponseMessage";
        // The array is not read; the response is only logged.
        Logger.debug(logTag, logPrefix + functionStr);
    }
    /**
     * Processing the update status message.
     *
     * @param FullCommand the full command
     */
    synchronized void processUpdateStatus(String[] FullCommand)
    {
        String functionStr = "processUpdateStatusMessage";
        Logger.debug(logTag, logPrefix + functionStr);
        if(FullCommand.length >= 3)
        {
            int i = 1;

            String deviceId = FullCommand[i++];
            String deviceStatus = FullCommand[i++];

            Logger.debug(logTag, logPrefix + functionStr + " - deviceId: " + deviceId + ", deviceStatus: " + deviceStatus);

            // Without a discovery listener the status is only logged.
            DiscoveryListener listener = PlayFiSingleton.getInstance().getDiscoveryListener();
            if(listener != null)
            {
                // New update status is flagged before it is reported.
                listener.onUpdateRequest();
                listener.onUpdateStatus(deviceId, deviceStatus);
            }
        }
    }

    /**
     * Processing the restart response.  This indicates that a device had the
     * restart control message sent to it and it is restarting.
     *
     * @param FullCommand the full command
     */
    synchronized void processRestartResponse(String[] FullCommand)
    {
        String functionStr = "processRestartResponseMessage";
        Logger.debug(logTag, logPrefix + functionStr);

        // Only field 1 is read, so two entries are enough.
        if(FullCommand.length >= 2)
        {
            int i = 1;

            String deviceId = FullCommand[i++];

            DiscoveryListener listener = PlayFiSingleton.getInstance().getDiscoveryListener();
            if(listener != null)
            {
                listener.onRebootResponse(deviceId);
            }
        }
    }

    /**
     * Processing the power transition message sent by a device.
     *
     */
    synchronized void processPowerTransition(String[] FullCommand, int systemWideVolume)
    {
        PlayFiSingleton singleton = PlayFiSingleton.getInstance();
        String functionStr = "PowerTransition";
        // Three entries are required though only field 1 is read, and markPending runs for any
        // power mode value, keyed by systemWideVolume.
        if(FullCommand.length >= 3)
        {
            int i = 1;

            String powermode = FullCommand[i++];

            Logger.debug(logTag, logPrefix + functionStr + " - powermode == " + powermode);

            singleton.markPending(systemWideVolume);
        }
    }


    /**
     * Process the MCU data pass through message.
     *
     * @param FullCommand the full command
     */
    synchronized void processMCUDataPassThroughResponse(String[] FullCommand)
    {
        PlayFiSingleton singleton = PlayFiSingleton.getInstance();

        // Field 1 goes to setStoredName; the query response handler does the same.
        if(FullCommand.length >= 2)
        {
            int i = 1;
            String stuff = FullCommand[i++];
            singleton.setStoredName(stuff);
        }
        else
        {
            Logger.error("abc123", "processMCUDataPassThroughResponseMessage... wrong response length == " + FullCommand.length);
        }
    }

    /**
     * Process the MCU data pass through query message.
     *
     * @param FullCommand the full command
     */
    synchronized void processMCUDataPassThroughQueryResponse(String[] FullCommand)
    {
        PlayFiSingleton singleton = PlayFiSingleton.getInstance();

        // Same handling as the pass-through response; only the error text differs.
        if(FullCommand.length >= 2)
        {
            int i = 1;
            String stuff = FullCommand[i++];
            singleton.setStoredName(stuff);
        }
        else
        {
            Logger.error("abc123", "processMCUDataPassThroughQueryResponseMessage... wrong query response length == " + FullCommand.length);
        }
    }
}

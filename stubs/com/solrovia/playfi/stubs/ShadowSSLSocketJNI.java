/*
 * Stand-in for the native library behind com.solrovia.playfi.sdk.controller.SSLSocketJNI (the
 * speakers' TLS socket layer, never loaded by the app's code and not available): a Robolectric
 * shadow whose native methods speak plain TCP, in StandInWire lines, to speakers such as
 * StandInSpeaker. Registered in src/test/resources/robolectric.properties. It has no
 * __staticInitializer__, so SSLSocketJNI's own static block runs.
 *
 * Each SSLSocketJNI object holds at most one control connection (CommandSSLSenderReceiverThread
 * makes a new one per connection); the int handle the natives take is the zone id and is not
 * needed here. The request/response natives open a short connection of their own to the speaker
 * address given as their first argument. Natives without an @Implementation keep Robolectric's
 * default (0, false or null).
 */
package com.solrovia.playfi.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.solrovia.playfi.sdk.controller.SSLSocketJNI", isInAndroidSdk = false)
public class ShadowSSLSocketJNI {
    private static final int CONNECT_TIMEOUT_MS = 2000;
    private static final int EXCHANGE_TIMEOUT_MS = 5000;

    private Socket socket;
    private BufferedReader reader;
    private Writer writer;
    private volatile boolean closed = true;

    // ---------------------------------------------------------------- the control connection

    @Implementation
    protected boolean connectSSLSocket(String hmacKey, int serverPort, int socketPort, boolean isUpPnpPairing, int numOfDevices, int channel) {
        // hmacKey receives the speaker's address (NetworkInformation.getIpAddressForId).
        closeQuietly();
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(hmacKey, serverPort), CONNECT_TIMEOUT_MS);
            s.setReceiveBufferSize(socketPort);
            synchronized (this) {
                socket = s;
                reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                writer = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                closed = false;
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            try {
                s.close();
            } catch (IOException ignored) {
                // nothing to release
            }
            return false;
        }
    }

    @Implementation
    protected void setTrafficClass(int mSslSocket, int trafficClass) {
        Socket s = socket;
        if (s != null) {
            try {
                s.setTrafficClass(trafficClass);
            } catch (IOException | IllegalArgumentException ignored) {
                // the traffic class is a hint only
            }
        }
    }

    @Implementation
    protected boolean isClosed(int mSslSocket) {
        return closed;
    }

    @Implementation
    protected boolean ready(int mSslSocket) {
        BufferedReader r = reader;
        if (r == null || closed) {
            return false;
        }
        try {
            return r.ready();
        } catch (IOException e) {
            closeQuietly();
            return false;
        }
    }

    @Implementation
    protected String[] receiveParsedMessage(int mSslSocket) {
        BufferedReader r = reader;
        if (r == null) {
            return null;
        }
        try {
            String line = r.readLine();
            if (line == null) {
                closeQuietly();
                return null;
            }
            return StandInWire.decode(line);
        } catch (IOException e) {
            closeQuietly();
            return null;
        }
    }

    @Implementation
    protected void close(int mSslSocket) {
        closeQuietly();
    }

    private synchronized void closeQuietly() {
        closed = true;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already gone
            }
        }
        socket = null;
        reader = null;
        writer = null;
    }

    /** Writes one message on the control connection; the byte count sent, or -1 without a connection. */
    private synchronized int send(String messageType, String... fields) {
        if (writer == null || closed) {
            return -1;
        }
        String[] all = new String[fields.length + 1];
        all[0] = StandInWire.codeText(messageType);
        System.arraycopy(fields, 0, all, 1, fields.length);
        String line = StandInWire.encode(all) + "\n";
        try {
            writer.write(line);
            writer.flush();
            return line.getBytes(StandardCharsets.UTF_8).length;
        } catch (IOException e) {
            closeQuietly();
            return -1;
        }
    }

    private static String[] texts(Object[] values) {
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = values[i] == null ? "" : values[i].toString();
        }
        return out;
    }

    private static String[] pairs(Object[] first, Object[] second) {
        int n = Math.min(first.length, second.length);
        String[] out = new String[n * 2];
        for (int i = 0; i < n; i++) {
            out[2 * i] = String.valueOf(first[i]);
            out[2 * i + 1] = String.valueOf(second[i]);
        }
        return out;
    }

    // ---------------------------------------------------------------- messages to the speaker

    @Implementation
    protected int sendPairingRequestMessage(String ipAddress, String hostName, String mAuthStringMd5Os, String securityKey, String authUrl, String playerStyle, int startStop, String dummyString) {
        // Called with: manufacturer, model, device name, volume, streaming flag, source, zone, source name.
        return send("PAIRING_REQUEST_COMMAND", ipAddress, hostName, mAuthStringMd5Os, securityKey, authUrl, playerStyle, dummyString);
    }

    @Implementation
    protected int sendUnpairRequestMessage(int dummyVar) {
        return send("UNPAIR_REQUEST_COMMAND");
    }

    @Implementation
    protected int sendKeepAlivePulseToGatewayMessage(int dummyVar) {
        return send("KEEP_ALIVE_PULSE_TO_GATEWAY");
    }

    @Implementation
    protected int sendVolumeRequestMessage(String deviceId, String volumeRequest, int systemWideVolume) {
        return send("VOLUME_CHANGE_REQUEST", deviceId, volumeRequest);
    }

    @Implementation
    protected int sendVolumeRequestMessageNative(Object[] deviceIds, Object[] volumeRequests, int systemWideVolume) {
        return send("VOLUME_CHANGE_REQUEST", pairs(deviceIds, volumeRequests));
    }

    @Implementation
    protected int sendLinkdeviceRequestMessage(String ipAddress, String secondaryDeviceIpAddress, int positionId) {
        // Called with the device id and the position text.
        return send("LINK_REQUEST_TO_GATEWAY", ipAddress, secondaryDeviceIpAddress);
    }

    @Implementation
    protected int sendUnlinkdeviceRequestMessage(String ipAddress, int masterSlave) {
        return send("UNLINK_REQUEST_TO_GATEWAY", ipAddress);
    }

    @Implementation
    protected int sendChangeDeviceNameMessage(String ipAddress, String name, int positionId) {
        return send("CHANGE_DEVICE_NAME_REQUEST_TO_GATEWAY", ipAddress, name);
    }

    @Implementation
    protected int sendRebootDeviceMessage(String deviceId, int secondLevel) {
        return send("RESTART_THE_DEVICES_REQUEST_COMMAND", deviceId);
    }

    @Implementation
    protected int sendRebootDeviceMessageNative(Object[] deviceIds, int secondLevel) {
        return send("RESTART_THE_DEVICES_REQUEST_COMMAND", texts(deviceIds));
    }

    @Implementation
    protected int sendAudioCueMessage(String ipAddress, int startStop) {
        return send("DEVICE_AUDIO_CUE_REQUEST", ipAddress);
    }

    @Implementation
    protected int sendSwitchInputChannelMessage(String ipAddress, int positionId) {
        // Called with the input channel to stream.
        return send("SWITCH_INPUT_CHANNEL_REQUEST", ipAddress);
    }

    @Implementation
    protected int sendStartAudioRedistributionMessage(String ipAddress, int dummyVar) {
        return send("START_AUDIO_REDISTRIBUTION_REQUEST", ipAddress);
    }

    @Implementation
    protected int sendPauseRequestMessage(int positionId) {
        return send("PAUSE_THE_AUDIO_REQUEST");
    }

    @Implementation
    protected int sendResumeRequestMessage(int positionId) {
        return send("RESUME_THE_AUDIO_REQUEST");
    }

    @Implementation
    protected int sendTrackChangedMessage(int dummyVar) {
        return send("TRACK_CHANGED_COMMAND");
    }

    @Implementation
    protected int sendTrackSeekMessage(String ipAddress, int dummyVar) {
        // Called with the position sought, in milliseconds (PlayFiController.postEvent).
        return send("TRACK_SEEK_COMMAND_TO_GATEWAY", ipAddress);
    }

    @Implementation
    protected int sendMetadataResponseMessageNative(String metadata, String albumArtUrl, String albumName, int zoneId) {
        return send("METADATA_RESPONSE", metadata, albumArtUrl, albumName);
    }

    @Implementation
    protected int sendMetadataUpdateMessage(String ipAddress, String title, String artist, String album, String art, String genre, String station, String mediaLengthStr, String source, int volumeIn100th) {
        // Called with the zone's device id first (PlayFiController.updateZoneMetadata).
        return send("METADATA_UPDATE_REQUEST", ipAddress, title, artist, album, art, genre, station, mediaLengthStr, source);
    }

    @Implementation
    protected int sendDataAckRequestMessageNative(String bytesSent, String sequenceNumber, int zoneId) {
        return send("TRACK_DATA_ACK", bytesSent, sequenceNumber);
    }

    @Implementation
    protected int sendSwitchToWifiAudioMessage(int positionId) {
        return send("SWITCH_TO_WIFI_AUDIO_TO_GATEWAY");
    }

    @Implementation
    protected int sendSwitchToBluetoothAudioMessage(int positionId) {
        return send("SWITCH_TO_BLUETOOTH_AUDIO_TO_GATEWAY");
    }

    @Implementation
    protected int sendSwitchToDirectStreamAudioMessage(int positionId) {
        return send("SWITCH_TO_DIRECT_STREAM_AUDIO_TO_GATEWAY");
    }

    @Implementation
    protected int sendRearChannelConnectRequestMessage(String ipAddress, String secretKey, int port, String hostname, String pairedId, int channel, String volume, String delay, int volume_level, int loop_count) {
        // Called with: front name, front distance, left name, left distance, right name, right
        // distance (the int slots carry the fixed level 150).
        return send("REAR_CHANNEL_CONNECT_REQUEST", ipAddress, secretKey, hostname, pairedId, volume, delay);
    }

    @Implementation
    protected int sendRearChannelDeleteRequestMessage(int dummyVar) {
        return send("REAR_CHANNEL_DELETE_REQUEST");
    }

    // ---------------------------------------------------------------- discovery

    @Implementation
    protected byte[] createAnnounceMessage(String groupName, String networkName, String securityKey) {
        // securityKey receives the port of the app's announce listener.
        return (StandInWire.encode(groupName, networkName, securityKey) + "\n").getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected boolean checkCompleteMessage(String message) {
        return StandInWire.isComplete(message);
    }

    @Implementation
    protected String[] decryptAndParseAnnounceResponseMessage(String mMessageTemp) {
        return StandInWire.decode(mMessageTemp);
    }

    // ---------------------------------------------------------------- request/response exchanges

    /** One request line to the speaker at address, one answer line back; null when it fails. */
    private static String[] exchange(String address, String request, String... args) {
        if (address == null) {
            return null;
        }
        String[] fields = new String[args.length + 1];
        fields[0] = request;
        System.arraycopy(args, 0, fields, 1, args.length);
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(address, StandInSpeaker.CONTROL_PORT), CONNECT_TIMEOUT_MS);
            s.setSoTimeout(EXCHANGE_TIMEOUT_MS);
            Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            w.write(StandInWire.encode(fields) + "\n");
            w.flush();
            BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            return StandInWire.decode(r.readLine());
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean granted(String[] answer) {
        return answer != null && answer.length > 0 && "true".equals(answer[0]);
    }

    @Implementation
    protected boolean setDeviceNameNegotiation(String deviceName, String hostname, boolean port) {
        // deviceName is the new name, hostname the speaker's address.
        return granted(exchange(hostname, "setDeviceNameNegotiation", deviceName));
    }

    @Implementation
    protected boolean remoteVolumeNegotiation(String deviceName, int volume, boolean port) {
        return granted(exchange(deviceName, "remoteVolumeNegotiation", Integer.toString(volume)));
    }

    @Implementation
    protected boolean stopAudioRedistributionNegotiation(String deviceName, boolean portType) {
        // deviceName is the speaker's address.
        return granted(exchange(deviceName, "stopAudioRedistribution"));
    }

    @Implementation
    protected boolean negotiateCancel(String deviceName, String deviceId, String responseUrl, String scope, String cancelType, String hostname, boolean useSsl, int port) {
        // Called with: speaker address, manufacturer, model, "", the cancel type, "".
        return "remoteclose".equals(cancelType) && granted(exchange(deviceName, "remoteClose"));
    }

    @Implementation
    protected boolean audioCueNegotiation(String deviceName, int portType, boolean msgSequenceNumber, String socketHostname) {
        return granted(exchange(deviceName, "audioCueNegotiation", Integer.toString(portType)));
    }

    @Implementation
    protected boolean groupAddDevice(String securityKey, boolean portType, String leaderIPAddress, String secondLevelNumber, String hostname) {
        // Called with: speaker address, QoS flag, composite id, group name, leader channel.
        return granted(exchange(securityKey, "groupAddDevice", leaderIPAddress, secondLevelNumber, hostname));
    }

    @Implementation
    protected boolean groupRemoveDevice(String securityKey, boolean portType, String leaderIPAddress, String msgSequenceNumber, String hostname) {
        // Called with: speaker address, QoS flag, composite id, group name, leader id.
        return granted(exchange(securityKey, "groupRemoveDevice", leaderIPAddress, msgSequenceNumber, hostname));
    }

    @Implementation
    protected boolean groupRename(String securityKey, boolean portType, String leaderIPAddress, String msgSequenceNumber, String hostname) {
        // Called with: speaker address, QoS flag, composite id, old name, new name.
        return granted(exchange(securityKey, "groupRename", leaderIPAddress, msgSequenceNumber, hostname));
    }

    @Implementation
    protected boolean updateFinalRequestNegotiation(String deviceName, String url, String secondLevelNumber, String value, boolean portType, int msgSequenceNumber, String[] versions) {
        return firmwareUpdate(deviceName, url, secondLevelNumber, value, versions);
    }

    @Implementation
    protected boolean updateRecoveryRequestNegotiation(String deviceName, String url, String secondLevelNumber, String value, boolean portType, int msgSequenceNumber, String[] versions) {
        return firmwareUpdate(deviceName, url, secondLevelNumber, value, versions);
    }

    @Implementation
    protected boolean updateMcuRequestNegotiation(String deviceName, String url, String secondLevelNumber, String value, boolean portType, int msgSequenceNumber, String[] versions) {
        return firmwareUpdate(deviceName, url, secondLevelNumber, value, versions);
    }

    /**
     * The update natives are called with: speaker address, file URL, the kind of request ("final",
     * "recovery", "mcu", or "status" to ask how the update goes), the version, and an array whose
     * first slot takes the speaker's update status.
     */
    private static boolean firmwareUpdate(String address, String url, String kind, String version, String[] versions) {
        String[] answer = exchange(address, "firmwareUpdate", kind, url == null ? "" : url, version == null ? "" : version);
        if (answer != null && answer.length > 1 && versions != null && versions.length > 0) {
            versions[0] = answer[1];
        }
        return granted(answer);
    }

    @Implementation
    protected boolean multichannelAdd(String securityKey, boolean portType, String leaderIPAddress, String memberIPAddress) {
        // Called with: left speaker address, QoS flag, pair name, right speaker address.
        return granted(exchange(securityKey, "multichannelAdd", leaderIPAddress, memberIPAddress));
    }

    @Implementation
    protected boolean multichannelSwitch(String securityKey, boolean portType) {
        return granted(exchange(securityKey, "multichannelSwitch"));
    }

    @Implementation
    protected boolean multichannelRemove(String securityKey, boolean portType, String leaderIPAddress, String hostname) {
        return granted(exchange(securityKey, "multichannelRemove"));
    }

    @Implementation
    protected boolean multichannelRename(String securityKey, boolean portType, String leaderIPAddress, String msgSequenceNumber) {
        // Called with: speaker address, QoS flag, new name, pair id.
        return granted(exchange(securityKey, "multichannelRename", leaderIPAddress));
    }

    @Implementation
    protected boolean setRearChannelLevelNegotiation(String rearChannelMsgSecLevelNum, String rearChannelUrl, String secondLevelNumber, String deviceName, boolean portType, int msgSequenceNumber) {
        // Called with: channel key, value, channel count, address of the setup's front speaker.
        return granted(exchange(deviceName, "setRearChannelLevelNegotiation", rearChannelMsgSecLevelNum, rearChannelUrl));
    }

    @Implementation
    protected boolean setRearChannelDistanceNegotiation(String rearChannelMsgSecLevelNum, String rearChannelUrl, String secondLevelNumber, String deviceName, boolean portType, int msgSequenceNumber) {
        return granted(exchange(deviceName, "setRearChannelDistanceNegotiation", rearChannelMsgSecLevelNum, rearChannelUrl));
    }

    @Implementation
    protected boolean serviceGroupNegotiationAdd(String securityKey, boolean portType, String leaderIPAddress, String settings, String msgSequenceNumber, String responseUrl, int scope, Object[] deviceId, int portNum) {
        // Called with: leader address, QoS flag, leader id, group name, zone, "", service type, member ids, zone.
        return granted(exchange(securityKey, "serviceGroupAdd", join(settings, Integer.toString(scope), leaderIPAddress, texts(deviceId))));
    }

    @Implementation
    protected boolean serviceGroupNegotiationEdit(String securityKey, boolean portType, String leaderIPAddress, String secondLevelNumber, String name, String hostname, int port, Object[] deviceIds, int commandNum) {
        // Called with: leader address, QoS flag, leader address, zone, group name, "", zone, member ids, 0.
        return granted(exchange(securityKey, "serviceGroupEdit", join(name, texts(deviceIds))));
    }

    @Implementation
    protected boolean serviceGroupNegotiationRename(String securityKey, boolean portType, String name, String passwordOld, String passwordNew, String hostname, int port, Object[] deviceIds, int commandNum) {
        // Called with: leader address, QoS flag, new name, old name, new name, "", zone, member ids, 0.
        return granted(exchange(securityKey, "serviceGroupRename", passwordOld, passwordNew));
    }

    @Implementation
    protected com.solrovia.playfi.sdk.controller.NegotiationResultEnum serviceGroupNegotiationRemove(String securityKey, boolean portType, String name, String version, String hostname, String responseUrl, int serviceType, Object[] deviceIds, int port) {
        // Called with: leader address, QoS flag, group name, "", leader id, "", service type, member ids, zone.
        String[] answer = exchange(securityKey, "serviceGroupRemove", name);
        if (answer == null) {
            return com.solrovia.playfi.sdk.controller.NegotiationResultEnum.FAIL_NOT_CONNECTED;
        }
        return granted(answer) ? com.solrovia.playfi.sdk.controller.NegotiationResultEnum.SUCCESS
                : com.solrovia.playfi.sdk.controller.NegotiationResultEnum.FAIL_CONNECTED;
    }

    @Implementation
    protected boolean transportControlRequestNegotiation(String deviceName, int positionId, boolean portType, int msgSequenceNumber) {
        // Called with: speaker address, the TransportControlRequest ordinal.
        return granted(exchange(deviceName, "transportControl", Integer.toString(positionId)));
    }

    @Implementation
    protected boolean playbackCommandNegotiation(String deviceName, int positionId, int port, boolean portType, int msgSequenceNumber) {
        // Called with: speaker address, the additional DSP delay in ms (audio sync).
        return granted(exchange(deviceName, "dspDelay", Integer.toString(positionId)));
    }

    @Implementation
    protected String[] requestAlexaServiceProductMetadataNegotiation(String deviceName, boolean portType, int msgSequenceNumber) {
        String[] answer = exchange(deviceName, "alexaMetadata");
        return granted(answer) ? java.util.Arrays.copyOfRange(answer, 1, answer.length) : null;
    }

    @Implementation
    protected boolean authorizeAlexaServiceProductNegotiation(String deviceName, String responseUrl, String productId, String scope, boolean portType, int msgSequenceNumber) {
        // Called with: speaker address, redirect URL, authorization code, code verifier.
        return granted(exchange(deviceName, "alexaAuthorize", responseUrl, productId, scope));
    }

    @Implementation
    protected boolean requestAlexaServiceLogoutNegotiation(String deviceName, boolean portType, int msgSequenceNumber) {
        return granted(exchange(deviceName, "alexaLogout"));
    }

    @Implementation
    protected boolean requestAlexaServiceSetupSkipNegotiation(String deviceName, boolean portType, int msgSequenceNumber) {
        return granted(exchange(deviceName, "alexaSkip"));
    }

    @Implementation
    protected boolean headFiConnectRequestNegotiation(String deviceName, String responseUrl, String scope, boolean portType, int msgSequenceNumber) {
        // Called with: right ear source address, left ear source address, the device to connect to.
        return granted(exchange(deviceName, "headFiConnect", responseUrl, scope));
    }

    @Implementation
    protected boolean headFiDisconnectRequestNegotiation(String deviceName, String deviceId, boolean portType, int msgSequenceNumber) {
        return granted(exchange(deviceName, "headFiDisconnect", deviceId));
    }

    @Implementation
    protected boolean headFiInputSourceChangeRequestNegotiation(String deviceName, String responseUrl, String scope, boolean portType, int msgSequenceNumber) {
        // Called with: speaker address, "", the new input.
        return granted(exchange(deviceName, "headFiInput", scope));
    }

    @Implementation
    protected String headFiInputSourceRequestNegotiation(String deviceName, boolean portType, int msgSequenceNumber) {
        String[] answer = exchange(deviceName, "headFiInputRequest");
        return granted(answer) && answer.length > 1 ? answer[1] : null;
    }

    private static String[] join(String first, String... rest) {
        String[] all = new String[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    private static String[] join(String a, String b, String c, String[] rest) {
        return join(a, join(b, join(c, rest)));
    }

    @Implementation
    protected boolean groupDelete(String securityKey, boolean portType, String msgSequenceNumber, String hostname) {
        // Called with: speaker address, QoS flag, composite id, group name.
        return granted(exchange(securityKey, "groupDelete", msgSequenceNumber, hostname));
    }
}

/*
 * Stand-in for a Wi-Fi speaker (a device that can't be had here). Each one owns a loopback address
 * 127.0.0.x and keeps its own name, volume and groups. The speakers started in one process form one
 * network: each announce answer lists all of them, the answering one first.
 *
 * - Discovery: listens on UDP 10102 (the broadcast address 127.255.255.255 and its own address) for
 *   the app's announce (AnnouncementBroadcaster; payload from ShadowSSLSocketJNI.createAnnounceMessage,
 *   whose last field is the app's listener port), then connects to that port from its own address and
 *   writes one line (AnnouncementListenerThread reads it; its fields are the array
 *   SSLSocketJNI.processAnnounceResponseMessage parses).
 * - Control: TCP 10109 on its own address (CommandSSLSenderReceiverThread.connectToPrimary), one
 *   StandInWire line per message, codes = MessageType ordinals: pairing, keep-alive, volume, link,
 *   unlink, rename, reboot, audio cue (it plays nothing), pause/resume. A connection whose first
 *   field is not a number is a one-shot request/response (the group, rename, volume and audio cue
 *   natives).
 * - Stream: a track change is answered with a metadata request; the metadata response starts the
 *   pull of the track's data (one track data request per acknowledged chunk, once it has played), and
 *   the end of the data is reported as the end of the track; pause and resume hold and go on; each
 *   keep-alive answer carries the play position of the track (seconds played, from the position of
 *   a track seek). A
 *   metadata update (title, artist, album, art, station, source) is kept and shown by getMetadata.
 * - Stereo pairs (the multichannel requests), service groups, and a surround setup it fronts (rear
 *   channel connect and delete, channel levels and distances) are kept and announced; Alexa
 *   registration and the HeadFi link and input are kept and answered; a transport request (play,
 *   pause, next, ...) is handed to the app that streams to it.
 * - Line-in: with capability bit 0 it offers its input channel in the pairing response, switches
 *   to it and streams it to the speakers linked to it (kept when the app unpairs) until the
 *   one-shot "stopAudioRedistribution"; while it streams, it announces its own composite id as its
 *   session's source, that input as its current input source and capability bit 2 (line-in active),
 *   and the speakers linked to it announce the same source.
 * - Another controller's session (playSession) ends on the one-shot "remoteClose" (a remote close).
 * - Firmware update: the one-shot request "firmwareUpdate" (the update natives) fetches the file from
 *   the URL given with StandInFirmwareUpdate, reports its progress, then restarts on the new version.
 *
 * By hand: java -cp <classes> com.solrovia.playfi.stubs.StandInSpeaker 127.0.0.2=Kitchen 127.0.0.3=Office
 * (each argument address=name[=id]); runs until killed.
 */
package com.solrovia.playfi.stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInSpeaker implements Closeable {
    /** Port the app's AnnouncementBroadcaster sends its announce to. */
    public static final int ANNOUNCE_PORT = 10102;
    /** Port CommandSSLSenderReceiverThread.connectToPrimary connects to. */
    public static final int CONTROL_PORT = 10109;
    /** Broadcast address of the loopback network 127.0.0.0/8. */
    public static final String LOOPBACK_BROADCAST = "127.255.255.255";

    private static final String FIRMWARE_VERSION = "3.0.0.060";
    private static final String MCU_VERSION = "1.0";
    private static final long REBOOT_MS = 3000;

    /** The speakers of this process: one network. */
    private static final List<StandInSpeaker> NETWORK = new CopyOnWriteArrayList<>();

    private final InetAddress address;
    private final String id;
    private final DatagramSocket broadcastSocket;
    private final DatagramSocket unicastSocket;
    private final ServerSocket controlServer;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();

    private volatile boolean running = true;
    private volatile long rebootUntil;

    // State, guarded by this.
    private String name;
    private int volume;
    private boolean muted;
    private final Map<String, String> groups = new LinkedHashMap<>();
    private Session pairedSession;
    private String pairedAddress = "";
    private String linkedTo = "";
    private volatile String firmware = FIRMWARE_VERSION;
    private StandInFirmwareUpdate firmwareUpdate;
    private final Map<String, String> metadata = new LinkedHashMap<>();
    private String session = "";
    private long capabilities;
    private boolean miniJackPlugged;
    // stereo pair: its name, the pair's id (the left speaker's id) and this speaker's side, l or r
    private String pairName = "";
    private String pairKey = "";
    private String pairSide = "";
    // the surround setup it is the front of: {channel code, speaker name, composite id, level, distance, firmware}
    private final List<String[]> rearChannels = new ArrayList<>();
    // service groups it is in: name -> {service type, leader id}
    private final Map<String, String[]> serviceGroups = new LinkedHashMap<>();
    // the input channel it switched to, and the kind of input it streams to other speakers
    private String inputChannel = "";
    private volatile String redistributing = "";
    private boolean alexaRegistered;
    private boolean alexaSkipped;
    private int dspDelay;
    private String headFiLinkedTo = "";
    private String headFiInput = "";
    private int restarts;

    private StandInSpeaker(String address, String name, String id, int volume) throws IOException {
        this.address = InetAddress.getByName(address);
        if (!this.address.isLoopbackAddress()) {
            throw new IllegalArgumentException("a stand-in speaker takes a loopback address: " + address);
        }
        this.name = name;
        this.volume = volume;
        this.id = id != null ? id : defaultId(this.address);

        controlServer = new ServerSocket();
        controlServer.setReuseAddress(true);
        DatagramSocket broadcast = null;
        DatagramSocket unicast = null;
        try {
            controlServer.bind(new InetSocketAddress(this.address, CONTROL_PORT));
            broadcast = openUdp(InetAddress.getByName(LOOPBACK_BROADCAST));
            unicast = openUdp(this.address);
        } catch (IOException e) {
            controlServer.close();
            if (broadcast != null) {
                broadcast.close();
            }
            throw e;
        }
        broadcastSocket = broadcast;
        unicastSocket = unicast;
    }

    /**
     * Starts a speaker on a loopback address (127.0.0.x) with a name and a volume (0-100); its id is
     * made from the address.
     */
    public static StandInSpeaker start(String address, String name, int volume) throws IOException {
        return start(address, name, null, volume);
    }

    /** Starts a speaker with a given id (what the app keeps as the device's first id). */
    public static StandInSpeaker start(String address, String name, String id, int volume) throws IOException {
        StandInSpeaker speaker = new StandInSpeaker(address, name, id, volume);
        NETWORK.add(speaker);
        speaker.thread("udp-broadcast", () -> speaker.listenForAnnounces(speaker.broadcastSocket));
        speaker.thread("udp", () -> speaker.listenForAnnounces(speaker.unicastSocket));
        speaker.thread("control", speaker::acceptControl);
        return speaker;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: StandInSpeaker 127.0.0.2=Kitchen [127.0.0.3=Office[=id] ...]");
            System.exit(2);
        }
        for (String arg : args) {
            String[] parts = arg.split("=", 3);
            StandInSpeaker speaker = start(parts[0], parts.length > 1 ? parts[1] : "Speaker " + parts[0],
                    parts.length > 2 ? parts[2] : null, 50);
            System.out.println("stand-in speaker " + speaker.getName() + " (" + speaker.getId() + ") on " + parts[0]);
        }
        Thread.currentThread().join();
    }

    private static String defaultId(InetAddress address) {
        StringBuilder id = new StringBuilder("PlayFi");
        for (byte b : address.getAddress()) {
            id.append(String.format("%02X", b & 0xFF));
        }
        return id.toString();
    }

    private static DatagramSocket openUdp(InetAddress bindAddress) throws SocketException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        try {
            socket.bind(new InetSocketAddress(bindAddress, ANNOUNCE_PORT));
        } catch (SocketException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    private void thread(String role, Runnable body) {
        Thread t = new Thread(body, "stand-in-speaker " + address.getHostAddress() + " " + role);
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------- what the speaker shows

    public String getAddress() {
        return address.getHostAddress();
    }

    public String getId() {
        return id;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized int getVolume() {
        return volume;
    }

    /** The audio sync delay it adds, in ms. */
    public synchronized int getDspDelay() {
        return dspDelay;
    }

    /** Whether a volume request above 100 muted it (its level kept). */
    public synchronized boolean isMuted() {
        return muted;
    }

    /**
     * Another controller streams a source to it (blank: none): it announces the source, which the
     * app shows as a multi-room session of that name; "Spotify" is Spotify Connect, which it also
     * announces as its input source.
     */
    public synchronized void playSession(String source) {
        session = source;
    }

    /** Gives the speaker its product's capability bits (bit 0 line-in, bit 8 surround front, ...). */
    public synchronized void setCapabilities(long bits) {
        capabilities = bits;
    }

    /** Something is plugged into its mini jack (it announces it in its channel configuration), or not. */
    public void plugMiniJack(boolean plugged) {
        synchronized (this) {
            miniJackPlugged = plugged;
        }
        pushNetwork();
    }

    /** Its input channels, "," between them: the line-in when its capability bit 0 is set. */
    private synchronized String inputChannels() {
        return (capabilities & 1) != 0 ? "linein" : "";
    }

    /** The input channel it switched to and the kind of input it streams to other speakers ("" when none). */
    public synchronized String[] getRedistribution() {
        return new String[]{inputChannel, redistributing};
    }

    /** The track metadata the app last sent (title, artist, album, art, genre, station, length, source). */
    public synchronized Map<String, String> getMetadata() {
        return new LinkedHashMap<>(metadata);
    }

    public synchronized boolean isPaired() {
        return pairedSession != null;
    }

    /** The bytes of its current track that the app paired with it has streamed to it (0 when none is paired). */
    public long getStreamedBytes() {
        Session session;
        synchronized (this) {
            session = pairedSession;
        }
        return session == null ? 0 : session.stream.streamedBytes();
    }

    public synchronized String getFirmwareVersion() {
        return firmware;
    }

    /** Gives the speaker another firmware version, as if it had shipped with it. */
    public synchronized void setFirmwareVersion(String version) {
        firmware = version;
    }

    /**
     * Starts a firmware update from url to version (StandInFirmwareUpdate); once installed, the
     * speaker restarts and comes back running the new version.
     */
    public synchronized boolean startFirmwareUpdate(String url, String version) {
        if (firmwareUpdate != null && (firmwareUpdate.status().startsWith("Downloading")
                || firmwareUpdate.status().equals("Installing"))) {
            return false;
        }
        firmwareUpdate = new StandInFirmwareUpdate(url, version, installed -> {
            synchronized (StandInSpeaker.this) {
                firmware = installed;
            }
            reboot();
        });
        return true;
    }

    /** The state of the last firmware update, null when none was asked for. */
    public synchronized String getFirmwareUpdateStatus() {
        return firmwareUpdate == null ? null : firmwareUpdate.status();
    }

    /** The id the app builds for it: first id ";" name (SpeakerInfo's composite id). */
    public synchronized String getCompositeId() {
        return id + ";" + name;
    }

    /** How often it has restarted (a reboot the app asked for, or after a firmware update). */
    public synchronized int getRestarts() {
        return restarts;
    }

    private boolean isRebooting() {
        return System.currentTimeMillis() < rebootUntil;
    }

    /** Whether an id the app sends names this speaker (its composite id, or its first id). */
    private synchronized boolean isNamed(String deviceId) {
        if (deviceId == null) {
            return false;
        }
        return deviceId.equalsIgnoreCase(getCompositeId()) || deviceId.equalsIgnoreCase(id)
                || deviceId.toLowerCase().startsWith(id.toLowerCase() + ";");
    }

    private static StandInSpeaker find(String deviceId) {
        for (StandInSpeaker speaker : NETWORK) {
            if (speaker.isNamed(deviceId)) {
                return speaker;
            }
        }
        return null;
    }

    private static StandInSpeaker findAt(String address) {
        for (StandInSpeaker speaker : NETWORK) {
            if (speaker.getAddress().equals(address)) {
                return speaker;
            }
        }
        return null;
    }

    private static StandInSpeaker findNamed(String name) {
        for (StandInSpeaker speaker : NETWORK) {
            if (speaker.getName().equals(name)) {
                return speaker;
            }
        }
        return null;
    }

    /**
     * The surround setup as RearInfo parses it: one record a channel, "$" between records, ":"
     * between fields: code, name, composite id, level, distance, then fields it leaves unset, and
     * the channel's firmware version (what the app's update check compares), its speaker's current one.
     */
    private String rearInfo() {
        StringBuilder info = new StringBuilder();
        for (String[] channel : rearChannels) {
            if (info.length() > 0) {
                info.append('$');
            }
            for (StandInSpeaker speaker : NETWORK) {
                channel[5] = channel[2].startsWith(speaker.id + ";") ? speaker.firmware : channel[5];
            }
            info.append(channel[0]).append(':').append(channel[1]).append(':').append(channel[2]).append(':')
                    .append(channel[3]).append(':').append(channel[4]).append(":-:0:-:-:-:").append(channel[5]);
        }
        return info.toString();
    }

    /** Fronts a surround setup with this rear speaker, as a finished setup leaves it (the start's world). */
    public void surround(StandInSpeaker rear) {
        connectRear(new String[]{"", getName(), "10", rear.getName(), "3", "", ""});
    }

    /** Connects a surround setup with this speaker at the front; false when a speaker is missing. */
    private boolean connectRear(String[] f) {
        // f: front name, front distance, left name, left distance, right name, right distance
        if (f.length < 7) {
            return false;
        }
        StandInSpeaker left = findNamed(f[3]);
        StandInSpeaker right = findNamed(f[5]);
        if (!f[1].equals(getName()) || left == null || left == this) {
            return false;
        }
        List<String[]> channels = new ArrayList<>();
        channels.add(new String[]{"s", f[1], getCompositeId(), "0", f[2], getFirmwareVersion()});
        if (right == null) {
            // one rear speaker
            channels.add(new String[]{"rs", f[3], left.getCompositeId(), "0", f[4], left.getFirmwareVersion()});
        } else {
            channels.add(new String[]{"rl", f[3], left.getCompositeId(), "0", f[4], left.getFirmwareVersion()});
            channels.add(new String[]{"rr", f[5], right.getCompositeId(), "0", f[6], right.getFirmwareVersion()});
        }
        synchronized (this) {
            rearChannels.clear();
            rearChannels.addAll(channels);
        }
        return true;
    }

    /** Sets a level (field 3) or distance (field 4) of the channel whose key (name + code) is given. */
    private synchronized boolean setRearChannel(String key, int field, String value) {
        for (String[] channel : rearChannels) {
            if ((channel[1] + channel[0]).equals(key)) {
                try {
                    channel[field] = Integer.toString(Integer.parseInt(value.trim()));
                } catch (NumberFormatException e) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /** The name of the TransportControlRequest with this ordinal, null when there is none. */
    private static String transportRequest(String ordinal) {
        try {
            Object[] requests = Class.forName("com.solrovia.playfi.sdk.controller.TransportControlRequest").getEnumConstants();
            int i = Integer.parseInt(ordinal.trim());
            return i >= 0 && i < requests.length ? ((Enum<?>) requests[i]).name() : null;
        } catch (ClassNotFoundException | NumberFormatException e) {
            return null;
        }
    }

    /** The speakers of this speaker's stereo pair, itself included; empty when it is in none. */
    private List<StandInSpeaker> pair() {
        List<StandInSpeaker> members = new ArrayList<>();
        String key;
        synchronized (this) {
            key = pairKey;
        }
        for (StandInSpeaker speaker : NETWORK) {
            synchronized (speaker) {
                if (!key.isEmpty() && key.equals(speaker.pairKey)) {
                    members.add(speaker);
                }
            }
        }
        return members;
    }

    /**
     * Whether the speaker with this composite id streams its input to the speakers linked to it.
     * Not through find: entry() holds this speaker's lock, and isNamed would take the other's.
     */
    private static boolean streamsInput(String compositeId) {
        for (StandInSpeaker speaker : NETWORK) {
            if (compositeId.toLowerCase().startsWith(speaker.id.toLowerCase() + ";") && !speaker.redistributing.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** This speaker's entry of an announce answer, in the order the parser reads it. */
    private synchronized List<String> entry() {
        List<String> f = new ArrayList<>();
        f.add(name);                        // +0  shown name (SpeakerInfo secondary id)
        f.add(getAddress());                // +1  host the app connects to
        f.add(id);                          // +2  first id
        f.add(pairedAddress);               // +3  address of the app paired to it, blank when none
        f.add("");                          // +4  location id
        f.add("");                          // +5  location name
        f.add("");                          // +6  location type
        f.add(linkedTo);                    // +7  composite id of the zone's speaker it is linked to
        f.add(Integer.toString(muted ? 255 : volume)); // +8 volume
        f.add("3");                         // +9  signal level
        f.add("");                          // +10 paired mac
        f.add(!redistributing.isEmpty() ? getCompositeId() : streamsInput(linkedTo) ? linkedTo : session); // +11 source of the session it plays (SpeakerInfo source name): a streamed input's is its speaker's id
        f.add(firmware);                    // +12 firmware version
        f.add(MCU_VERSION);                 // +13 MCU version
        f.add("");                          // +14 clic version
        f.add("");                          // +15 banded profile
        f.add("disconnected");              // +16 Bluetooth connection state
        f.add(miniJackPlugged ? "speakerin1onout1off" : "speakerin1offout1off"); // +17 channel configuration: its mini jack in or not
        f.add("-40");                       // +18 RSSI
        f.add(firmware);                    // +19 firmware version as the app reads it (SpeakerInfo's by position)
        f.add("SR-1");                      // +20 model (SpeakerInfo's hardware version by position)
        f.add("Acme Solrovia");             // +21 company id: a speaker of the app's own brand (as the services name it)
        f.add("");                          // +22 product id
        f.add(!redistributing.isEmpty() ? inputChannel : session.equals("Spotify") ? session : "off"); // +23 current input source: the input it streams, Spotify Connect's, else none
        f.add(pairName.isEmpty() ? "" : pairName + "$" + pairKey); // +24 stereo pair: name$pair id
        f.add(pairSide);                    // +25 stereo side: l, r or blank
        f.add(Long.toString(redistributing.isEmpty() ? capabilities : capabilities | 4)); // +26 capability bits: bit 2 while it streams its input (line-in active)
        f.add("0");                         // +27 default input id
        f.add(Boolean.toString(!rearChannels.isEmpty())); // +28 fronts a surround setup
        if (!rearChannels.isEmpty()) {
            f.add(rearInfo());              // +29 the setup's channels (RearInfo)
        }
        f.add("false");                     // HeadFi
        f.add("");                          // output external
        f.add("-1");                        // tech bitstream
        f.add("");                          // Bluetooth name
        f.add(Integer.toString(groups.size()));
        for (Map.Entry<String, String> group : groups.entrySet()) {
            f.add(group.getKey());
            f.add(group.getValue());
        }
        f.add(Integer.toString(serviceGroups.size())); // service groups: name, service type, leader id
        for (Map.Entry<String, String[]> group : serviceGroups.entrySet()) {
            f.add(group.getKey());
            f.add(group.getValue()[0]);
            f.add(group.getValue()[1]);
        }
        return f;
    }

    /**
     * The fields of this speaker's announce answer: message code, security key, multicast flag,
     * device count, then one entry per speaker of the network, this one first.
     */
    public String[] announceFields() {
        List<StandInSpeaker> members = new ArrayList<>();
        members.add(this);
        for (StandInSpeaker other : NETWORK) {
            if (other != this && other.running && !other.isRebooting()) {
                members.add(other);
            }
        }
        List<String> fields = new ArrayList<>();
        fields.add(StandInWire.codeText("ANNOUNCEMENT_RESPONSE_FROM_GATEWAY"));
        fields.add(id);
        fields.add("false");
        fields.add(Integer.toString(members.size()));
        for (StandInSpeaker member : members) {
            fields.addAll(member.entry());
        }
        return fields.toArray(new String[0]);
    }

    // ---------------------------------------------------------------- discovery

    private void listenForAnnounces(DatagramSocket socket) {
        byte[] buffer = new byte[2048];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                if (!running) {
                    return;
                }
                continue;
            }
            String payload = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
            String[] announce = StandInWire.decode(payload);
            if (announce == null || announce.length < 3 || isRebooting()) {
                continue;
            }
            int listenerPort;
            try {
                listenerPort = Integer.parseInt(announce[announce.length - 1]);
            } catch (NumberFormatException e) {
                continue;
            }
            answerAnnounce(packet.getAddress(), listenerPort);
        }
    }

    /** Connects to the app's announce listener and writes one line. */
    private void answerAnnounce(InetAddress app, int listenerPort) {
        try (Socket s = new Socket()) {
            s.bind(new InetSocketAddress(address, 0));
            s.connect(new InetSocketAddress(app, listenerPort), 2000);
            Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            w.write(StandInWire.encode(announceFields()) + "\n");
            w.flush();
        } catch (IOException e) {
            // the app is not listening (yet); the next announce tries again
        }
    }

    // ---------------------------------------------------------------- control connections

    private void acceptControl() {
        while (running) {
            Socket s;
            try {
                s = controlServer.accept();
            } catch (IOException e) {
                if (!running) {
                    return;
                }
                continue;
            }
            if (isRebooting()) {
                closeQuietly(s);
                continue;
            }
            Session session = new Session(s);
            sessions.add(session);
            thread("session", session::run);
        }
    }

    /**
     * The audio the app streams to this speaker on one control connection. A track change is
     * answered with a metadata request; the metadata response starts the pull: one track data
     * request, and after each acknowledged chunk the next one, once the chunk has played: its
     * bytes at the rate of the audio the stand-ins serve (44.1 kHz, 16 bit, stereo).
     * An acknowledgement of 0 bytes means the track's data is all sent: once it has played out (a
     * second) the speaker reports the end of the track. A pause holds the pull, a resume goes on
     * with it. Its play position is the playing time of the chunks of the track it has played,
     * counted on from the position of a track seek.
     */
    private final class Stream {
        private static final long BYTES_PER_SECOND = StandInMusicServer.RATE * 2 * 2;
        private static final long PLAY_OUT_MS = 1000;
        private final Session session;
        private boolean pulling;
        private boolean paused;
        private boolean waiting;
        private long playedBytes;
        private long playedMillis;
        private int track;

        Stream(Session session) {
            this.session = session;
        }

        synchronized void trackChanged() {
            track++;
            pulling = false;
            waiting = false;
            playedBytes = 0;
            playedMillis = 0;
            session.send(code("METADATA_REQUEST"));
        }

        synchronized void start() {
            pulling = true;
            request();
        }

        synchronized void acked(String bytes) {
            long count;
            try {
                count = Long.parseLong(bytes.trim());
            } catch (NumberFormatException e) {
                count = 0;
            }
            waiting = false;
            final int current = track;
            if (count > 0) {
                playedBytes += count;
                final long playMillis = count * 1000 / BYTES_PER_SECOND;
                later(current, playMillis, () -> {
                    playedMillis += playMillis;
                    request();
                });
            } else {
                pulling = false;
                later(current, PLAY_OUT_MS, () -> session.send(code("REACHED_END_OF_TRACK")));
            }
        }

        synchronized void pause() {
            paused = true;
        }

        synchronized int position() {
            return (int) (playedMillis / 1000);
        }

        synchronized long streamedBytes() {
            return playedBytes;
        }

        /** The track plays on from the position sought (milliseconds): its play position is that. */
        synchronized void seek(String milliseconds) {
            try {
                playedMillis = Long.parseLong(milliseconds.trim());
            } catch (NumberFormatException e) {
                // no position: it plays on from where it was
            }
        }

        synchronized void resume() {
            paused = false;
            if (pulling && !waiting) {
                request();
            }
        }

        private void request() {
            if (pulling && !paused && !waiting && running) {
                waiting = true;
                session.send(code("TRACK_DATA_REQUEST"));
            }
        }

        /** Runs the step after this playing time, unless the track changed meanwhile. */
        private void later(final int forTrack, final long millis, final Runnable step) {
            thread("stream", () -> {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (Stream.this) {
                    while (paused && running && track == forTrack) {
                        try {
                            Stream.this.wait(50);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (track == forTrack && running) {
                        step.run();
                    }
                }
            });
        }
    }

    private final class Session {
        private final Socket socket;
        private Writer out;
        private final Stream stream = new Stream(this);

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while (running && (line = in.readLine()) != null) {
                    String[] fields = StandInWire.decode(line);
                    if (fields == null || fields.length == 0) {
                        continue;
                    }
                    int code;
                    try {
                        code = Integer.parseInt(fields[0]);
                    } catch (NumberFormatException e) {
                        send(request(fields));
                        break;
                    }
                    handle(this, code, fields);
                }
            } catch (IOException e) {
                // connection gone
            } finally {
                end();
            }
        }

        synchronized void send(String... fields) {
            if (out == null) {
                return;
            }
            try {
                out.write(StandInWire.encode(fields) + "\n");
                out.flush();
            } catch (IOException e) {
                closeQuietly(socket);
            }
        }

        void end() {
            sessions.remove(this);
            synchronized (StandInSpeaker.this) {
                if (pairedSession == this) {
                    pairedSession = null;
                    pairedAddress = "";
                }
            }
            closeQuietly(socket);
        }
    }

    private static String code(String messageType) {
        return StandInWire.codeText(messageType);
    }

    private static boolean is(int code, String messageType) {
        return code == StandInWire.code(messageType);
    }

    /** One message of a control connection, as the gateway of its zone. */
    private void handle(Session session, int code, String[] f) {
        if (is(code, "PAIRING_REQUEST_COMMAND")) {
            Session previous;
            int level;
            synchronized (this) {
                previous = pairedSession;
                pairedSession = session;
                pairedAddress = session.socket.getInetAddress().getHostAddress();
                if (f.length > 4) {
                    applyVolume(f[4]);
                }
                level = volume;
            }
            if (previous != null && previous != session) {
                // another app took the speaker over
                previous.send(code("UNPAIR_RESPONSE"), getCompositeId(), "");
                closeQuietly(previous.socket);
            }
            session.send(code("PAIRING_RESPONSE"), "granted", Integer.toString(level), "0", inputChannels());
        } else if (is(code, "KEEP_ALIVE_PULSE_TO_GATEWAY")) {
            // the keep-alive answer carries the play position of the track, in seconds
            session.send(code("KEEP_ALIVE_PULSE_FROM_GATEWAY"), Integer.toString(session.stream.position()));
        } else if (is(code, "UNPAIR_REQUEST_COMMAND")) {
            boolean streaming;
            synchronized (this) {
                if (pairedSession == session) {
                    pairedSession = null;
                    pairedAddress = "";
                }
                streaming = !redistributing.isEmpty();
            }
            // a speaker streaming its input keeps streaming it to its linked speakers
            if (!streaming) {
                unlinkAllFrom(this);
            }
        } else if (is(code, "VOLUME_CHANGE_REQUEST")) {
            for (int i = 1; i + 1 < f.length; i += 2) {
                StandInSpeaker target = find(f[i]);
                if (target != null) {
                    int level;
                    synchronized (target) {
                        target.applyVolume(f[i + 1]);
                        level = target.muted ? 255 : target.volume;
                    }
                    session.send(code("VOLUME_CHANGE_RESPONSE"), f[i], Integer.toString(level));
                }
            }
        } else if (is(code, "LINK_REQUEST_TO_GATEWAY") && f.length > 1) {
            StandInSpeaker target = find(f[1]);
            boolean ok = target != null && target != this;
            if (ok) {
                String primary = getCompositeId();
                synchronized (target) {
                    target.linkedTo = primary;
                }
            }
            session.send(code("LINK_DEVICE_RESPONSE"), f[1], ok ? "success" : "failure");
            if (ok) {
                pushNetwork();
            }
        } else if (is(code, "UNLINK_REQUEST_TO_GATEWAY") && f.length > 1) {
            StandInSpeaker target = find(f[1]);
            if (target != null) {
                synchronized (target) {
                    target.linkedTo = "";
                }
            }
            session.send(code("UNLINK_DEVICE_RESPONSE"), f[1], target != null ? "success" : "failure");
            pushNetwork();
        } else if (is(code, "CHANGE_DEVICE_NAME_REQUEST_TO_GATEWAY") && f.length > 2) {
            StandInSpeaker target = find(f[1]);
            if (target != null && target.rename(f[2])) {
                // the answer carries the device's first id, which the app keeps for it
                session.send(code("CHANGE_DEVICE_NAME_RESPONSE_FROM_GATEWAY"), f[1], target.id);
                pushNetwork();
            }
        } else if (is(code, "RESTART_THE_DEVICES_REQUEST_COMMAND")) {
            for (int i = 1; i < f.length; i++) {
                StandInSpeaker target = find(f[i]);
                if (target != null) {
                    session.send(code("RESTART_THE_DEVICES_RESPONSE"), f[i]);
                    target.reboot();
                }
            }
        } else if (is(code, "DEVICE_AUDIO_CUE_REQUEST") && f.length > 1) {
            // it plays nothing
            session.send(code("DEVICE_AUDIO_CUE_RESPONSE"), f[1]);
        } else if (is(code, "PAUSE_THE_AUDIO_REQUEST")) {
            session.stream.pause();
            session.send(code("PAUSE_THE_AUDIO_RESPONSE"), "success");
        } else if (is(code, "RESUME_THE_AUDIO_REQUEST")) {
            session.send(code("RESUME_THE_AUDIO_RESPONSE"), "success");
            session.stream.resume();
        } else if (is(code, "TRACK_CHANGED_COMMAND")) {
            session.stream.trackChanged();
        } else if (is(code, "METADATA_RESPONSE")) {
            session.stream.start();
        } else if (is(code, "TRACK_SEEK_COMMAND_TO_GATEWAY") && f.length > 1) {
            session.stream.seek(f[1]);
        } else if (is(code, "REAR_CHANNEL_CONNECT_REQUEST")) {
            boolean ok = connectRear(f);
            session.send(code("REAR_CHANNEL_CONNECT_RESPONSE"), ok ? "success" : "fail");
            if (ok) {
                pushNetwork();
            }
        } else if (is(code, "REAR_CHANNEL_DELETE_REQUEST")) {
            boolean had;
            synchronized (this) {
                had = !rearChannels.isEmpty();
                rearChannels.clear();
            }
            session.send(code("REAR_CHANNEL_DELETE_RESPONSE"), had ? "success" : "fail");
            pushNetwork();
        } else if (is(code, "SWITCH_INPUT_CHANNEL_REQUEST") && f.length > 1) {
            boolean ok = inputChannels().contains(f[1]);
            synchronized (this) {
                inputChannel = ok ? f[1] : inputChannel;
            }
            session.send(code("SWITCH_INPUT_CHANNEL_RESPONSE"), ok ? "granted" : "denied");
        } else if (is(code, "START_AUDIO_REDISTRIBUTION_REQUEST") && f.length > 1) {
            // f[1]: the kind of input, linein or usb
            boolean ok;
            synchronized (this) {
                ok = !inputChannel.isEmpty();
                redistributing = ok ? f[1] : redistributing;
            }
            session.send(code("START_AUDIO_REDISTRIBUTION_RESPONSE"), ok ? "granted" : "denied");
            if (ok) {
                pushNetwork();
            }
        } else if (is(code, "METADATA_UPDATE_REQUEST")) {
            String[] keys = {"device", "title", "artist", "album", "art", "genre", "station", "length", "source"};
            synchronized (this) {
                for (int i = 0; i < keys.length && i + 1 < f.length; i++) {
                    metadata.put(keys[i], f[i + 1]);
                }
            }
        } else if (is(code, "TRACK_DATA_ACK")) {
            session.stream.acked(f.length > 1 ? f[1] : "0");
        }
        // anything else (audio path switches, ...) needs no answer
    }

    /** A volume request: 0-100 sets the level, above 100 mutes (the level is kept). */
    private void applyVolume(String text) {
        int level;
        try {
            level = Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return;
        }
        if (level > 100) {
            muted = true;
        } else if (level >= 0) {
            volume = level;
            muted = false;
        }
    }

    private synchronized boolean rename(String newName) {
        if (newName == null || newName.trim().isEmpty()) {
            return false;
        }
        name = newName.trim();
        return true;
    }

    private static void unlinkAllFrom(StandInSpeaker primary) {
        String prefix = primary.id.toLowerCase() + ";";
        for (StandInSpeaker speaker : NETWORK) {
            synchronized (speaker) {
                if (speaker.linkedTo.toLowerCase().startsWith(prefix)) {
                    speaker.linkedTo = "";
                }
            }
        }
    }

    /** Tells every app paired to a speaker of the network about the network's new state. */
    private static void pushNetwork() {
        for (StandInSpeaker speaker : NETWORK) {
            Session paired;
            synchronized (speaker) {
                paired = speaker.pairedSession;
            }
            if (paired != null) {
                paired.send(speaker.announceFields());
            }
        }
    }

    /** Drops its connections and answers nothing for a while, then comes back as it was. */
    private void reboot() {
        rebootUntil = System.currentTimeMillis() + REBOOT_MS;
        synchronized (this) {
            pairedSession = null;
            pairedAddress = "";
            restarts++;
        }
        unlinkAllFrom(this);
        synchronized (this) {
            linkedTo = "";
        }
        for (Session session : sessions) {
            closeQuietly(session.socket);
        }
    }

    /** A one-shot request (no MessageType of its own): the answer fields. */
    private String[] request(String[] f) {
        String kind = f[0];
        if ("firmwareUpdate".equals(kind) && f.length > 3) {
            // f[1]: "status", or the kind of update (final, recovery, mcu); f[2] URL; f[3] version
            if ("status".equals(f[1])) {
                String status = getFirmwareUpdateStatus();
                return status == null ? new String[]{"false"} : new String[]{"true", status};
            }
            return new String[]{Boolean.toString(startFirmwareUpdate(f[2], f[3]))};
        }
        if ("setDeviceNameNegotiation".equals(kind) && f.length > 1) {
            boolean ok = rename(f[1]);
            if (ok) {
                pushNetwork();
            }
            return new String[]{Boolean.toString(ok)};
        }
        if ("remoteVolumeNegotiation".equals(kind) && f.length > 1) {
            synchronized (this) {
                applyVolume(f[1]);
            }
            return new String[]{"true"};
        }
        if ("audioCueNegotiation".equals(kind)) {
            // it plays nothing
            return new String[]{"true"};
        }
        if ("groupAddDevice".equals(kind) && f.length > 3 && isNamed(f[1])) {
            synchronized (this) {
                groups.put(f[2], f[3]);
            }
            pushNetwork();
            return new String[]{"true"};
        }
        if ("groupRemoveDevice".equals(kind) && f.length > 2 && isNamed(f[1])) {
            boolean removed;
            synchronized (this) {
                removed = groups.remove(f[2]) != null;
            }
            pushNetwork();
            return new String[]{Boolean.toString(removed)};
        }
        if ("groupRename".equals(kind) && f.length > 3 && isNamed(f[1])) {
            // the group is the network's: every member renames it
            boolean found = false;
            for (StandInSpeaker speaker : NETWORK) {
                synchronized (speaker) {
                    if (speaker.groups.containsKey(f[2])) {
                        Map<String, String> renamed = new LinkedHashMap<>();
                        for (Map.Entry<String, String> group : speaker.groups.entrySet()) {
                            renamed.put(group.getKey().equals(f[2]) ? f[3] : group.getKey(), group.getValue());
                        }
                        speaker.groups.clear();
                        speaker.groups.putAll(renamed);
                        found = true;
                    }
                }
            }
            pushNetwork();
            return new String[]{Boolean.toString(found)};
        }
        if ("multichannelAdd".equals(kind) && f.length > 2) {
            // f[1] pair name, f[2] address of the right speaker; this one is the left
            StandInSpeaker right = findAt(f[2]);
            if (right == null || right == this || !pair().isEmpty() || !right.pair().isEmpty()) {
                return new String[]{"false"};
            }
            for (StandInSpeaker member : new StandInSpeaker[]{this, right}) {
                synchronized (member) {
                    member.pairName = f[1];
                    member.pairKey = id;
                    member.pairSide = member == this ? "l" : "r";
                }
            }
            pushNetwork();
            return new String[]{"true"};
        }
        if ("multichannelSwitch".equals(kind) || "multichannelRemove".equals(kind)
                || ("multichannelRename".equals(kind) && f.length > 1)) {
            List<StandInSpeaker> members = pair();
            for (StandInSpeaker member : members) {
                synchronized (member) {
                    if ("multichannelSwitch".equals(kind)) {
                        member.pairSide = "l".equals(member.pairSide) ? "r" : "l";
                    } else if ("multichannelRename".equals(kind)) {
                        member.pairName = f[1];
                    } else {
                        member.pairName = "";
                        member.pairKey = "";
                        member.pairSide = "";
                    }
                }
            }
            pushNetwork();
            return new String[]{Boolean.toString(!members.isEmpty())};
        }
        if (("setRearChannelLevelNegotiation".equals(kind) || "setRearChannelDistanceNegotiation".equals(kind)) && f.length > 2) {
            boolean ok = setRearChannel(f[1], "setRearChannelLevelNegotiation".equals(kind) ? 3 : 4, f[2]);
            if (ok) {
                pushNetwork();
            }
            return new String[]{Boolean.toString(ok)};
        }
        if ("serviceGroupAdd".equals(kind) && f.length > 4) {
            // f[1] name, f[2] service type, f[3] leader id, then the member ids
            boolean added = false;
            for (int i = 4; i < f.length; i++) {
                StandInSpeaker member = find(f[i]);
                if (member != null) {
                    synchronized (member) {
                        member.serviceGroups.put(f[1], new String[]{f[2], f[3]});
                    }
                    added = true;
                }
            }
            pushNetwork();
            return new String[]{Boolean.toString(added)};
        }
        if ("serviceGroupEdit".equals(kind) && f.length > 1) {
            // f[1] name, then the new member ids; the group keeps its type and leader
            String[] group = null;
            for (StandInSpeaker speaker : NETWORK) {
                synchronized (speaker) {
                    String[] held = speaker.serviceGroups.remove(f[1]);
                    group = held != null ? held : group;
                }
            }
            boolean edited = group != null;
            for (int i = 2; edited && i < f.length; i++) {
                StandInSpeaker member = find(f[i]);
                if (member != null) {
                    synchronized (member) {
                        member.serviceGroups.put(f[1], group);
                    }
                }
            }
            pushNetwork();
            return new String[]{Boolean.toString(edited)};
        }
        if (("serviceGroupRename".equals(kind) && f.length > 2) || ("serviceGroupRemove".equals(kind) && f.length > 1)) {
            boolean found = false;
            for (StandInSpeaker speaker : NETWORK) {
                synchronized (speaker) {
                    String[] group = speaker.serviceGroups.remove(f[1]);
                    if (group != null) {
                        found = true;
                        if ("serviceGroupRename".equals(kind)) {
                            speaker.serviceGroups.put(f[2], group);
                        }
                    }
                }
            }
            pushNetwork();
            return new String[]{Boolean.toString(found)};
        }
        if ("transportControl".equals(kind) && f.length > 1) {
            // the speaker hands the request to the app that streams to it (its own or its zone's)
            Session app;
            String zone;
            synchronized (this) {
                app = pairedSession;
                zone = linkedTo;
            }
            StandInSpeaker primary = zone.isEmpty() ? null : find(zone);
            if (app == null && primary != null) {
                synchronized (primary) {
                    app = primary.pairedSession;
                }
            }
            String request = transportRequest(f[1]);
            if (app == null || request == null) {
                return new String[]{"false"};
            }
            app.send(code("TRANSPORT_CONTROL_REQUEST_FROM_GATEWAY"), request);
            return new String[]{"true"};
        }
        if ("stopAudioRedistribution".equals(kind)) {
            // it stops streaming its input; the speakers linked to it only for that are unlinked
            boolean was;
            boolean paired;
            synchronized (this) {
                was = !redistributing.isEmpty();
                redistributing = "";
                paired = pairedSession != null;
            }
            if (!paired) {
                unlinkAllFrom(this);
            }
            pushNetwork();
            return new String[]{Boolean.toString(was)};
        }
        if ("remoteClose".equals(kind)) {
            // another controller closed the session it plays: it stops playing and announcing it
            boolean was;
            synchronized (this) {
                was = !session.isEmpty();
                session = "";
            }
            pushNetwork();
            return new String[]{Boolean.toString(was)};
        }
        if ("alexaMetadata".equals(kind)) {
            synchronized (this) {
                // its Alexa product, its serial and a PKCE code challenge (S256 of a verifier it
                // keeps), blank once it is registered with Alexa
                String challenge = "";
                if (!alexaRegistered) {
                    try {
                        byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(("verifier-" + id).getBytes("UTF-8"));
                        challenge = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
                return new String[]{"true", "playfi_speaker", id, challenge};
            }
        }
        if ("alexaAuthorize".equals(kind) && f.length > 2) {
            boolean ok = !f[2].trim().isEmpty();
            synchronized (this) {
                alexaRegistered |= ok;
            }
            return new String[]{Boolean.toString(ok)};
        }
        if ("dspDelay".equals(kind) && f.length > 1) {
            // audio sync: an added delay of -50..50 ms
            int delay = Integer.parseInt(f[1]);
            boolean ok = delay >= -50 && delay <= 50;
            synchronized (this) {
                if (ok) {
                    dspDelay = delay;
                }
            }
            return new String[]{Boolean.toString(ok)};
        }
        if ("alexaLogout".equals(kind) || "alexaSkip".equals(kind)) {
            synchronized (this) {
                boolean was = alexaRegistered;
                if ("alexaLogout".equals(kind)) {
                    alexaRegistered = false;
                    return new String[]{Boolean.toString(was)};
                }
                alexaSkipped = true;
                return new String[]{"true"};
            }
        }
        if ("headFiConnect".equals(kind) && f.length > 2) {
            StandInSpeaker left = findAt(f[1]);
            synchronized (this) {
                headFiLinkedTo = left != null ? left.getCompositeId() : "";
            }
            return new String[]{Boolean.toString(left != null)};
        }
        if ("headFiDisconnect".equals(kind)) {
            synchronized (this) {
                boolean was = !headFiLinkedTo.isEmpty();
                headFiLinkedTo = "";
                return new String[]{Boolean.toString(was)};
            }
        }
        if ("headFiInput".equals(kind) && f.length > 1) {
            synchronized (this) {
                headFiInput = f[1];
            }
            return new String[]{"true"};
        }
        if ("headFiInputRequest".equals(kind)) {
            synchronized (this) {
                return new String[]{"true", headFiInput};
            }
        }
        if ("groupDelete".equals(kind) && f.length > 2 && isNamed(f[1])) {
            boolean found = false;
            for (StandInSpeaker speaker : NETWORK) {
                synchronized (speaker) {
                    found |= speaker.groups.remove(f[2]) != null;
                }
            }
            pushNetwork();
            return new String[]{Boolean.toString(found)};
        }
        return new String[]{"false"};
    }

    // ---------------------------------------------------------------- stopping

    /** Stops the speaker: it leaves the network and frees its address. */
    @Override
    public void close() {
        running = false;
        NETWORK.remove(this);
        broadcastSocket.close();
        unicastSocket.close();
        try {
            controlServer.close();
        } catch (IOException ignored) {
            // already closed
        }
        for (Session session : sessions) {
            closeQuietly(session.socket);
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}

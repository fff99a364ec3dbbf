package com.solrovia.playfi.sdk.controller;

import static com.solrovia.playfi.TestSupport.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solrovia.playfi.stubs.StandInSpeaker;
import com.solrovia.playfi.stubs.StandInWire;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Speakers found, paired and set through PlayFiController, against stand-in speakers on loopback
 * (the SSLSocketJNI natives are ShadowSSLSocketJNI). A plain Application, so that nothing but the
 * test drives the controller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayFiControllerTest {
    /**
     * Upper bound for every await, and the read timeout of the sockets the announce-answering
     * tests open: 15 s.
     */
    private static final long TIMEOUT_MS = 15000;

    private final List<StandInSpeaker> speakers = new ArrayList<>();
    private PlayFiController controller;

    @Before
    public void setUp() {
        System.setProperty(PlayFiSingleton.BROADCAST_ADDRESS_PROPERTY, StandInSpeaker.LOOPBACK_BROADCAST);
        // The same instance serves every test, which is why setUp and tearDown both reset it.
        controller = PlayFiController.getInstance();
        controller.initialize(RuntimeEnvironment.getApplication(), null, false, 0, 0, 0);
        // an answer a previous search took in after it was stopped is not this test's
        controller.resetPlayFi();
    }

    @After
    public void tearDown() {
        // Most pairing tests leave ZONE_0 paired; the surround test unpairs its own zone in its
        // finally block, since this only covers ZONE_0.
        controller.resetZone(SpeakerEnums.ZoneLayout.ZONE_0);
        controller.stopSearchingForDevices();
        controller.resetPlayFi();
        for (StandInSpeaker speaker : speakers) {
            speaker.close();
        }
        // Cleared so later test classes see no loopback broadcast address.
        System.clearProperty(PlayFiSingleton.BROADCAST_ADDRESS_PROPERTY);
    }

    private StandInSpeaker speaker(String address, String name, int volume) throws IOException {
        StandInSpeaker speaker = StandInSpeaker.start(address, name, volume);
        speakers.add(speaker);
        return speaker;
    }


    @Test
    public void findsTwoSpeakersWithTheirNames() throws Exception {
        speaker("127.0.0.2", "Kitchen", 40);
        speaker("127.0.0.3", "Office", 20);

        controller.startSearchingForPlayFiDevices();

        // Discovery is asynchronous, so the test waits for both answers instead of checking right
        // after the search starts.
        await("two speakers", TIMEOUT_MS, () -> controller.getDevices().size() == 2);
        // A TreeSet makes the comparison independent of the order getDevices lists the speakers
        // in.
        Set<String> names = new TreeSet<>();
        for (Device device : controller.getDevices()) {
            names.add(device.getName());
        }
        assertEquals(new TreeSet<>(Arrays.asList("Kitchen", "Office")), names);
        // Finding speakers pairs no zone on its own.
        assertEquals(0, controller.numberOfPairedZones());
    }

    @Test
    public void zoneVolumeReachesThePairedSpeaker() throws Exception {
        StandInSpeaker kitchen = speaker("127.0.0.2", "Kitchen", 40);
        controller.startSearchingForPlayFiDevices();
        await("the speaker", TIMEOUT_MS, () -> controller.getDevices().size() == 1);

        controller.addDevice(controller.getDevices().get(0), SpeakerEnums.ZoneLayout.ZONE_0);

        await("pairing", TIMEOUT_MS, () -> controller.isPaired(SpeakerEnums.ZoneLayout.ZONE_0) && kitchen.isPaired());
        assertEquals(1, controller.numberOfPairedZones());
        // the zone has the speaker's own volume
        assertEquals(40, controller.getVolumeLevel(SpeakerEnums.ZoneLayout.ZONE_0));

        // The speaker's volume is awaited first, then the controller's own reading is checked to
        // agree with it.
        controller.setGlobalVolume(30, SpeakerEnums.ZoneLayout.ZONE_0);

        await("the speaker at 30", TIMEOUT_MS, () -> kitchen.getVolume() == 30);
        assertEquals(30, controller.getVolumeLevel(SpeakerEnums.ZoneLayout.ZONE_0));
    }

    @Test
    public void volumeUpOnAMutedZoneGoesBackToTheLevelBeforeTheMute() throws Exception {
        StandInSpeaker kitchen = speaker("127.0.0.2", "Kitchen", 40);
        controller.startSearchingForPlayFiDevices();
        await("the speaker", TIMEOUT_MS, () -> controller.getDevices().size() == 1);
        controller.addDevice(controller.getDevices().get(0), SpeakerEnums.ZoneLayout.ZONE_0);
        await("pairing", TIMEOUT_MS, () -> controller.isPaired(SpeakerEnums.ZoneLayout.ZONE_0) && kitchen.isPaired());
        controller.setGlobalVolume(255, SpeakerEnums.ZoneLayout.ZONE_0);
        await("the speaker muted", TIMEOUT_MS, kitchen::isMuted);

        // On a muted zone the expected result is the level before the mute, 40, not a step up from
        // it.
        controller.increaseVolume(SpeakerEnums.ZoneLayout.ZONE_0);

        await("the speaker unmuted", TIMEOUT_MS, () -> !kitchen.isMuted());
        assertEquals(40, kitchen.getVolume());
        assertEquals(40, controller.getVolumeLevel(SpeakerEnums.ZoneLayout.ZONE_0));
    }

    @Test
    public void unknownTransportRequestLeavesTheZoneListening() throws Exception {
        StandInSpeaker kitchen = speaker("127.0.0.2", "Kitchen", 40);
        controller.startSearchingForPlayFiDevices();
        await("the speaker", TIMEOUT_MS, () -> controller.getDevices().size() == 1);
        // The first composite id is the speaker's id the manual volume message below names.
        String id = controller.getDevices().get(0).getCompositeIds().get(0);
        controller.addDevice(controller.getDevices().get(0), SpeakerEnums.ZoneLayout.ZONE_0);
        await("pairing", TIMEOUT_MS, () -> controller.isPaired(SpeakerEnums.ZoneLayout.ZONE_0) && kitchen.isPaired());

        // a request this app does not know, then the speaker's own volume knob turned
        fromGateway(kitchen, "TRANSPORT_CONTROL_REQUEST_FROM_GATEWAY", "TRANSPORT_CONTROL_STOP_REQUEST");
        // Sent right after the unknown request on the same connection; 25 is the knob's new level.
        fromGateway(kitchen, "MANUAL_VOLUME_CHANGE_FROM_GATEWAY", id, "25");

        // Reaching 25 shows the controller kept reading the connection after the request it does
        // not know.
        await("the speaker's new volume", TIMEOUT_MS, () -> controller.getVolumeLevel(SpeakerEnums.ZoneLayout.ZONE_0) == 25);
    }

    @Test
    public void signalStrengthIsTheSpeakersAnnouncedLevel() throws Exception {
        speaker("127.0.0.2", "Kitchen", 40);
        controller.startSearchingForPlayFiDevices();
        await("the speaker", TIMEOUT_MS, () -> controller.getDevices().size() == 1);

        // the stand-in speaker announces a signal level of 3
        assertEquals(3, controller.getAverageSignalStrength(controller.getDevices().get(0)));
    }

    @Test
    public void zoneUnpairedJustAfterPairingLeavesTheNextPairingAlone() throws Exception {
        // An address of its own, apart from the one the other pairing tests use.
        StandInSpeaker kitchen = speaker("127.0.0.4", "Kitchen", 40);
        controller.startSearchingForPlayFiDevices();
        await("the speaker", TIMEOUT_MS, () -> controller.getDevices().size() == 1);
        Device device = controller.getDevices().get(0);
        controller.addDevice(device, SpeakerEnums.ZoneLayout.ZONE_0);
        // Only the controller side is awaited before the unpair, so the zone is still early in its
        // pairing.
        await("pairing", TIMEOUT_MS, () -> controller.isPaired(SpeakerEnums.ZoneLayout.ZONE_0));

        // unpaired while its zone thread still waits out the pairing window, then paired again late in it
        controller.resetZone(SpeakerEnums.ZoneLayout.ZONE_0);
        // Re-pairs 2.5 s after the unpair, while the first pairing's thread may still be waiting.
        Thread.sleep(2500);
        controller.addDevice(device, SpeakerEnums.ZoneLayout.ZONE_0);
        await("pairing again", TIMEOUT_MS, () -> controller.isPaired(SpeakerEnums.ZoneLayout.ZONE_0) && kitchen.isPaired());

        // A further 3 s lets whatever the first pairing's thread still does happen before the
        // assertion; the zone must still be paired.
        Thread.sleep(3000);
        assertTrue(controller.isPaired(SpeakerEnums.ZoneLayout.ZONE_0));
    }

    @Test
    public void stereoPairPresetReadsBackFromTheSpeakers() throws Exception {
        // Addresses in 127.0.22.x, apart from those the single-speaker tests use.
        speaker("127.0.22.7", "Kitchen", 40);
        speaker("127.0.22.8", "Office", 20);
        controller.startSearchingForPlayFiDevices();
        await("two speakers", TIMEOUT_MS, () -> controller.getDevices().size() == 2);

        assertTrue(controller.addStereoPairPreset(device("Kitchen"), device("Office"), "Kitchen Pair"));

        // Once paired, the two speakers are listed as one device, so the count drops from 2 to 1.
        await("the pair", TIMEOUT_MS, () -> controller.getDevices().size() == 1);
        Device pair = device("Kitchen Pair");
        assertEquals(Device.DeviceKind.STEREO_PAIRED_DEVICES, pair.getKind());
        // The pair keeps one composite id per speaker.
        assertEquals(2, pair.getCompositeIds().size());
    }

    @Test
    public void surroundLevelAndDistanceReadBackFromTheSpeaker() throws Exception {
        StandInSpeaker soundbar = speaker("127.0.22.4", "Soundbar", 40);
        soundbar.setCapabilities(1 << 8); // it can be a surround setup's front
        speaker("127.0.22.5", "Left Rear", 30);
        speaker("127.0.22.6", "Right Rear", 30);
        // surround setups are shown when the app starts with them on
        controller.setFourthFlag(true);
        // Reset after the flag is set, so the controller starts over with surround setups on.
        controller.resetPlayFi();
        // The finally block unpairs the rear-channel zone and turns the flag off even when an
        // await fails, since tearDown resets only ZONE_0.
        try {
            controller.startSearchingForPlayFiDevices();
            await("three speakers", TIMEOUT_MS, () -> controller.getDevices().size() == 3);
            // Paired through SourceType.REAR_CHANNEL and awaited as ZoneLayout.REAR_CHANNEL_ZONE.
            controller.addDevice(device("Soundbar"), SourceType.REAR_CHANNEL);
            await("the front paired", TIMEOUT_MS, () -> controller.isPaired(SpeakerEnums.ZoneLayout.REAR_CHANNEL_ZONE));
            // The 8 given for Left Rear is the distance the test later expects to be left
            // untouched.
            controller.connectRearChannel("Soundbar", "10", "Left Rear", "8", "Right Rear", "8");
            await("the setup", TIMEOUT_MS, () -> controller.getRearChannels().size() == 1);

            RearInfo setup = controller.getRearChannels().get(0);
            assertEquals(RearInfo.RearSetupType.TWO_REAR_SETUP, setup.getSetupType());
            // A channel is named by its speaker's name with "rl" or "rr" appended.
            assertTrue(controller.setRearChannelLevel(setup, "Left Rear" + "rl", "-3", 3));
            assertTrue(controller.setRearChannelDistance(setup, "Right Rear" + "rr", "12", 3));

            // Polls the setup afresh each time, since the new values arrive back from the
            // speakers.
            await("the new level and distance", TIMEOUT_MS, () -> "-3".equals(channel(ChannelSetting.ChannelType.LEFT_CHANNEL).getLevel())
                    && "12".equals(channel(ChannelSetting.ChannelType.RIGHT_CHANNEL).getDistance()));
            // Setting the left level must not disturb the left distance.
            assertEquals("8", channel(ChannelSetting.ChannelType.LEFT_CHANNEL).getDistance());
        } finally {
            controller.resetZone(SpeakerEnums.ZoneLayout.REAR_CHANNEL_ZONE);
            controller.setFourthFlag(false);
        }
    }

    /**
     * The first device with that exact name wins; an absent name fails the test with an
     * AssertionError.
     */
    private Device device(String name) {
        for (Device device : controller.getDevices()) {
            if (name.equals(device.getName())) {
                return device;
            }
        }
        throw new AssertionError("no device " + name);
    }

    /**
     * Looks only in the first rear setup, the one this test creates.
     */
    private ChannelSetting channel(ChannelSetting.ChannelType type) {
        for (ChannelSetting channel : controller.getRearChannels().get(0).getDevices()) {
            if (channel.getChannelType() == type) {
                return channel;
            }
        }
        throw new AssertionError("no channel " + type);
    }

    @Test
    public void sessionChangeReachesItsRegisteredListener() throws Exception {
        // A copy-on-write list, so it can be read by the polling condition while the listener
        // appends.
        final List<String> updates = new java.util.concurrent.CopyOnWriteArrayList<>();
        StandInSpeaker kitchen = speaker("127.0.22.2", "Kitchen", 40);
        StandInSpeaker office = speaker("127.0.22.3", "Office", 20);
        // another controller streams to the kitchen
        kitchen.playSession("Phone 1");
        controller.setSeventhFlag(true);
        try {
            controller.startSearchingForPlayFiDevices();
            // getSessionLevel reads -1 until the controller knows the session.
            await("the session", TIMEOUT_MS, () -> controller.getSessionLevel("Phone 1") != -1);
            controller.putRegistration("Phone 1", updates::add, 40, new java.util.HashMap<String, Integer>());

            // the office joins it
            office.playSession("Phone 1");

            await("the session's update", TIMEOUT_MS, () -> {
                // it is told on the main thread
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                return !updates.isEmpty();
            });
        } finally {
            controller.setSeventhFlag(false);
        }
    }

    @Test
    public void truncatedAnnounceResponseIsDropped() throws Exception {
        // A real answer of a two-speaker network, and the same answer cut inside the second entry.
        StandInSpeaker kitchen = speaker("127.0.0.2", "Kitchen", 40);
        speaker("127.0.0.3", "Office", 20);
        final String[] full = kitchen.announceFields();
        // Dropping the last 20 fields cuts the answer inside the second speaker's entry.
        String[] cut = Arrays.copyOf(full, full.length - 20);
        for (StandInSpeaker speaker : speakers) {
            speaker.close();
        }
        speakers.clear();

        // This test answers the announce itself, on an address no stand-in speaker uses.
        System.setProperty(PlayFiSingleton.BROADCAST_ADDRESS_PROPERTY, "127.0.0.9");
        try (DatagramSocket announces = new DatagramSocket(new InetSocketAddress("127.0.0.9", StandInSpeaker.ANNOUNCE_PORT))) {
            // A receive timeout, so a missing announce fails the test instead of blocking it.
            announces.setSoTimeout((int) TIMEOUT_MS);
            controller.startSearchingForPlayFiDevices();

            // The first answer a new announce listener takes is parsed.
            answerAnnounce(announces, cut);
            // The cut answer adds no device at all, not even the complete first entry.
            assertTrue(controller.getDevices().isEmpty());

            // Each poll waits for a fresh announce and answers it whole, so this passes only once
            // the controller announces again and takes the full answer.
            await("the whole answer", TIMEOUT_MS, () -> {
                answerAnnounce(announces, full);
                return controller.getDevices().size() == 2;
            });
        }
    }

    @Test
    public void serviceGroupFirstAnnouncedOnOneSpeakerGetsTheOtherLater() throws Exception {
        // The speakers take a new group one after another, so an announce can list it on one of them.
        StandInSpeaker kitchen = speaker("127.0.0.2", "Kitchen", 40);
        speaker("127.0.0.3", "Office", 20);
        controller.startSearchingForPlayFiDevices();
        await("two speakers", TIMEOUT_MS, () -> controller.getDevices().size() == 2);
        List<Device> both = controller.getDevices();
        // The group starts on the first speaker only.
        controller.addServiceGroup(SpeakerGroup.ServiceType.SPOTIFY, "Party", both.subList(0, 1), 0);
        // An answer listing the group on one speaker; the one taken after the edit below lists it
        // on both.
        final String[] partly = kitchen.announceFields();
        SpeakerGroup party = controller.getServiceGroupsOfType(SpeakerGroup.ServiceType.SPOTIFY).get(0);
        controller.editServiceGroup(party, both, 0);
        final String[] whole = kitchen.announceFields();
        // The group is removed and the search stopped, so the group the controller shows later
        // comes only from the replayed answers.
        controller.removeServiceGroup(party, 0);
        controller.stopSearchingForDevices();
        for (StandInSpeaker speaker : speakers) {
            speaker.close();
        }
        speakers.clear();

        System.setProperty(PlayFiSingleton.BROADCAST_ADDRESS_PROPERTY, "127.0.0.9");
        try (DatagramSocket announces = new DatagramSocket(new InetSocketAddress("127.0.0.9", StandInSpeaker.ANNOUNCE_PORT))) {
            announces.setSoTimeout((int) TIMEOUT_MS);
            controller.startSearchingForPlayFiDevices();
            // The partial answer comes first; the loop then keeps answering with the whole one
            // until the group has both speakers.
            answerAnnounce(announces, partly);
            await("the group on both speakers", TIMEOUT_MS, () -> {
                answerAnnounce(announces, whole);
                List<SpeakerGroup> groups = controller.getServiceGroupsOfType(SpeakerGroup.ServiceType.SPOTIFY);
                return groups.size() == 1 && groups.get(0).getDevices().size() == 2;
            });
        }
    }

    /** Sends one message from the speaker's gateway to the app paired with it, on their control connection. */
    private static void fromGateway(StandInSpeaker speaker, String messageType, String... fields) throws Exception {
        java.lang.reflect.Field paired = StandInSpeaker.class.getDeclaredField("pairedSession");
        paired.setAccessible(true);
        Object session;
        synchronized (speaker) {
            session = paired.get(speaker);
        }
        // send takes the whole message as one String[].
        java.lang.reflect.Method send = session.getClass().getDeclaredMethod("send", String[].class);
        send.setAccessible(true);
        String[] message = new String[fields.length + 1];
        // The message type goes first, as its wire code, and the given fields follow.
        message[0] = StandInWire.codeText(messageType);
        System.arraycopy(fields, 0, message, 1, fields.length);
        // The cast passes the array as the single argument rather than spreading it as varargs.
        send.invoke(session, (Object) message);
    }

    /** Waits for the app's announce, answers it with one line and waits until the app closed it. */
    private static void answerAnnounce(DatagramSocket announces, String[] fields) throws IOException {
        // Announces longer than 2048 bytes would be cut to that size.
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        announces.receive(packet);
        String[] announce = StandInWire.decode(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        // The announce's last field is the TCP port the controller listens on for answers.
        int listenerPort = Integer.parseInt(announce[announce.length - 1]);
        try (Socket answer = new Socket(packet.getAddress(), listenerPort)) {
            answer.setSoTimeout((int) TIMEOUT_MS);
            OutputStream out = answer.getOutputStream();
            // One encoded line ending in a newline is the whole answer.
            out.write((StandInWire.encode(fields) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = answer.getInputStream();
            // Returning only at end of stream means the controller has taken in the line before
            // the caller checks its devices.
            while (in.read() != -1) {
                // the app reads one line, then closes the connection
            }
        }
    }
}

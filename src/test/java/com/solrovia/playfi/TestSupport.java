package com.solrovia.playfi;

import static org.junit.Assert.fail;

import android.app.Application;

import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.stubs.StandInSpeaker;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** What the tests that play on stand-in speakers share: waiting for a condition, a paired speaker, and a track to play. */
public final class TestSupport {
    private static final long SPEAKER_TIMEOUT_MS = 20000;

    private TestSupport() {
    }

    /** Points the search at the loopback broadcast, then starts the controller and the player as the app does. */
    public static void startController(List<Channel> channels) {
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty("playfi.broadcast.address", StandInSpeaker.LOOPBACK_BROADCAST);
        PlayFiController.getInstance().initialize(app, PlayerManager.getInstance().getControllerCallback(), false, 0, 0, 0);
        // an answer a previous search took in after it was stopped is not this test's
        PlayFiController.getInstance().resetPlayFi();
        PlayerManager.getInstance().initialize(app, channels);
    }

    /** A stand-in speaker started on address, found by its name, added as zone and paired (all stopped if that fails). */
    public static StandInSpeaker pairSpeaker(String address, String name, ZoneLayout zone) throws Exception {
        StandInSpeaker speaker = StandInSpeaker.start(address, name, 40);
        PlayFiController controller = PlayFiController.getInstance();
        try {
            controller.startSearchingForPlayFiDevices();
            await("the speaker", SPEAKER_TIMEOUT_MS, () -> device(controller, name) != null);
            controller.addDevice(device(controller, name), zone);
            await("pairing", SPEAKER_TIMEOUT_MS, () -> controller.isPaired(zone) && speaker.isPaired());
        } catch (Exception | AssertionError e) {
            stopController(zone, speaker);
            throw e;
        }
        return speaker;
    }

    /** The device of that name among those the controller found, or null. */
    public static Device device(PlayFiController controller, String name) {
        for (Device device : controller.getDevices()) {
            if (name.equals(device.getName())) {
                return device;
            }
        }
        return null;
    }

    /** The name of the song playing in the zone, or null. */
    public static String playing(ZoneLayout zone) {
        MediaItem track = PlayerManager.getInstance().getCurrentTrack(zone);
        return track != null && PlayerManager.getInstance().isPlaying(zone) ? track.getSongName() : null;
    }

    /** Clears the zone, resets the player and the controller, closes the speaker (if any) and forgets the broadcast. */
    public static void stopController(ZoneLayout zone, StandInSpeaker speaker) {
        PlayerManager.getInstance().clearZone(zone);
        PlayerManager.getInstance().reset();
        PlayFiController.getInstance().resetZone(zone);
        PlayFiController.getInstance().stopSearchingForDevices();
        PlayFiController.getInstance().resetPlayFi();
        if (speaker != null) {
            speaker.close();
        }
        System.clearProperty("playfi.broadcast.address");
    }

    /** Polls the condition until it holds, failing the test after timeoutMs. */
    public static void await(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** A WAV file of the given length in dir: 44.1 kHz, 16 bit, stereo, a quiet tone. */
    public static File wav(File dir, String name, int seconds) throws IOException {
        File file = new File(dir, name);
        int rate = 44100;
        int frames = rate * seconds;
        int dataLength = frames * 4;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + dataLength));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * 4));
            out.writeShort(Short.reverseBytes((short) 4));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataLength));
            for (int i = 0; i < frames; i++) {
                short sample = (short) (1000 * Math.sin(2 * Math.PI * 440 * i / rate));
                out.writeShort(Short.reverseBytes(sample));
                out.writeShort(Short.reverseBytes(sample));
            }
        }
        return file;
    }
}

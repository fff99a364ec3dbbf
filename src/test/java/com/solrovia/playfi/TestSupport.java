package com.solrovia.playfi;

import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

/** What the tests that play on stand-in speakers share: waiting for a condition, and a track to play. */
public final class TestSupport {

    private TestSupport() {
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

/*
 * Loads the app's native GLib, GStreamer and plugin libraries into the process, choosing between
 * two builds of the CPU-sensitive set. buildCpuInfo gathers the ABI and /proc/cpuinfo text, and
 * hasNeonSupport searches that text for neon. loadNativeLibraries loads a fixed common list, then
 * whichever variant set that check picks. It must run before any native call into these libraries.
 */
package com.solrovia.playfi.sdk.player;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Helper class to load the native GStreamer libraries, picking the NEON or non-NEON builds for the device CPU.
 */
class MediaLibraries {

    /**
     * Returns a line of the form abi: plus Build.CPU_ABI, then every line of /proc/cpuinfo when
     * that file exists. If reading throws, the stack trace is printed and the text read so far is
     * returned, so a read failure can only make NEON look absent.
     */
    private static String buildCpuInfo() {
        StringBuffer cpuinfoString = new StringBuffer();
        cpuinfoString.append("abi: ").append(Build.CPU_ABI).append("\n");
        if (new File("/proc/cpuinfo").exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                String aLine;
                while ((aLine = reader.readLine()) != null) {
                    cpuinfoString.append(aLine + "\n");
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return cpuinfoString.toString();
    }

    private static boolean hasNeonSupport() {
        String cpuInfo = MediaLibraries.buildCpuInfo();
        // Plain case-sensitive substring match over the whole text, ABI line included; on ARM the
        // cpuinfo Features line lists neon when the CPU has it.
        return cpuInfo != null && cpuInfo.contains("neon");
    }

    static void loadNativeLibraries() {
        System.gc();
        // Each System.loadLibrary throws UnsatisfiedLinkError when a library cannot be found or
        // linked. That aborts the rest of the sequence and leaves the earlier libraries loaded.
        System.loadLibrary("intl");
        System.loadLibrary("glib-2.0");
        System.loadLibrary("gobject-2.0");
        System.loadLibrary("gthread-2.0");
        System.loadLibrary("gmodule-2.0");
        System.loadLibrary("gio-2.0");
        System.loadLibrary("gstreamer-1.0");
        System.loadLibrary("gstbase-1.0");
        System.loadLibrary("gstcoreelements");
        System.loadLibrary("gstcontroller-1.0");
        System.loadLibrary("giognutls");
        System.loadLibrary("gstphcontrolplugin");
        System.loadLibrary("gstrtmp");
        System.loadLibrary("gstnet-1.0");
        System.loadLibrary("gstapp-1.0");
        System.loadLibrary("gstrtp-1.0");
        System.loadLibrary("gstcodecparsers-1.0");
        System.loadLibrary("gstvideo-1.0");
        System.loadLibrary("gstsxmhls");
        // Both branches load the same twelve libraries in the same order and differ only in the
        // -nonneon suffix.
        if (!MediaLibraries.hasNeonSupport()) {
            // Load non-NEON libraries if the device CPU does not have NEON support
            System.loadLibrary("gstaudio-nonneon-1.0");
            System.loadLibrary("gstpbutils-nonneon-1.0");
            System.loadLibrary("gstlibav-nonneon");
            System.loadLibrary("gstphopusenc-nonneon");
            System.loadLibrary("gstbaseplugins-nonneon");
            System.loadLibrary("gsttypefindfunctions-nonneon");
            System.loadLibrary("gstgood-nonneon");
            System.loadLibrary("gstasf-nonneon");
            System.loadLibrary("gstplayback-nonneon");
            System.loadLibrary("gstbad-nonneon");
            System.loadLibrary("gstphhls-nonneon");
            System.loadLibrary("mediarecordergst-nonneon");
        } else {
            System.loadLibrary("gstaudio-1.0");
            System.loadLibrary("gstpbutils-1.0");
            System.loadLibrary("gstlibav");
            System.loadLibrary("gstphopusenc");
            System.loadLibrary("gstbaseplugins");
            System.loadLibrary("gsttypefindfunctions");
            System.loadLibrary("gstgood");
            System.loadLibrary("gstasf");
            System.loadLibrary("gstplayback");
            System.loadLibrary("gstbad");
            System.loadLibrary("gstphhls");
            System.loadLibrary("mediarecordergst");
        }
    }
}

/*
 * Keeps the device manufacturer and model strings, XML-escaped once when the class loads, and
 * splits a dotted MCU version string into two integers.
 */
package com.solrovia.playfi.sdk.controller;

import android.os.Build;

final class DeviceInfo {
    /**
     * Null is replaced by an empty string before escaping, because escapeXml calls replace on its
     * argument.
     */
    private static final String manufacturer = escapeXml(Build.MANUFACTURER != null ? Build.MANUFACTURER : "");
    private static final String model = escapeXml(Build.MODEL != null ? Build.MODEL : "");

    /**
     * Returns {minor, major} in that order, so "3.12" gives {12, 3}. Null, a string with no dot,
     * or one starting with a dot gives {0, 0}. A part that is not a plain integer becomes 0: "3."
     * gives {0, 3} and "1.2.3" gives {0, 1}.
     */
    static int[] parseMcuVersion(String mcuVer) {
        int[] parts = new int[2];
        if (mcuVer != null) {
            int pointIndex = mcuVer.indexOf(".");
            if (pointIndex > 0 && pointIndex < mcuVer.length()) {
                String majorVersionString = mcuVer.substring(0, pointIndex);
                String minorVersionString = mcuVer.substring(pointIndex + 1, mcuVer.length());
                try {
                    parts[1] = Integer.parseInt(majorVersionString);
                } catch (final NumberFormatException e) {
                    Logger.error("NetworkedDevice", "getMCUVersionAsInt - NumberFormatException", e);
                    parts[1] = 0;
                }
                try {
                    parts[0] = Integer.parseInt(minorVersionString);
                } catch (final NumberFormatException e) {
                    Logger.error("NetworkedDevice", "getMCUVersionAsInt - NumberFormatException", e);
                    parts[0] = 0;
                }
            }
        }
        return parts;
    }

    @Deprecated
    static String getManufacturer() {
        return manufacturer;
    }

    @Deprecated
    static String getModel() {
        return model;
    }

    /**
     * "&" must be replaced first. Otherwise the "&" of "&lt;" and the other entities would be
     * escaped again, giving "&amp;lt;".
     */
    static String escapeXml(final String s) {
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}

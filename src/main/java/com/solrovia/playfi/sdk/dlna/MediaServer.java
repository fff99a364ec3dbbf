/*
 * Immutable record of one discovered server, fixed in the constructor: its name, UDN, SID and
 * device type, the content service type, its URLs and the parts of its socket address (family,
 * port, address). The getters return the stored values as they are.
 */
package com.solrovia.playfi.sdk.dlna;

import java.io.Serializable;

/**
 * A UPnP media server found on the network: its description and where it answers.
 */
public class MediaServer implements Serializable {

    private final String deviceName;
    private final String deviceUdn;
    private final String deviceSid;
    private final String deviceType;
    private final String contentServiceType;
    /**
     * Stored without copying, so the caller's array, this field and what getDeviceUrl returns are
     * the same object, and a change to an element is seen by every holder.
     */
    private final String[] deviceUrl;
    private final int sinFamily;
    private final int sinPort;
    private final String sAddress;

    public MediaServer(String deviceName, String deviceUdn, String deviceSid, String deviceType, String contentServiceType,
                       String[] deviceUrl, int sinFamily, int sinPort, String sAddress) {
        this.deviceName = deviceName;
        this.deviceUdn = deviceUdn;
        this.deviceSid = deviceSid;
        this.deviceType = deviceType;
        this.contentServiceType = contentServiceType;
        this.deviceUrl = deviceUrl;
        this.sinFamily = sinFamily;
        this.sinPort = sinPort;
        this.sAddress = sAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceUdn() {
        return deviceUdn;
    }

    public String getDeviceSid() {
        return deviceSid;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getContentServiceType() {
        return contentServiceType;
    }

    public String[] getDeviceUrl() {
        return deviceUrl;
    }

    public int getSinFamily() {
        return sinFamily;
    }

    public int getSinPort() {
        return sinPort;
    }

    public String getSAddress() {
        return sAddress;
    }
}

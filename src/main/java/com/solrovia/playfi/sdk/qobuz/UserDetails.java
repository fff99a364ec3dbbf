package com.solrovia.playfi.sdk.qobuz;

import java.io.Serializable;

/**
 * The logged-in account: its id, its subscription (null without one) and this device.
 */
public class UserDetails implements Serializable {

    private final long userId;
    private final Credential credential;
    private final Device device;

    public UserDetails(long userId, Credential credential, Device device) {
        this.userId = userId;
        this.credential = credential;
        this.device = device;
    }

    public long getUserId() {
        return userId;
    }

    public Credential getCredential() {
        return credential;
    }

    public Device getDevice() {
        return device;
    }

    /** The device the account is logged in on. */
    public static class Device implements Serializable {

        private final long deviceId;

        public Device(long deviceId) {
            this.deviceId = deviceId;
        }

        public long getDeviceId() {
            return deviceId;
        }
    }
}

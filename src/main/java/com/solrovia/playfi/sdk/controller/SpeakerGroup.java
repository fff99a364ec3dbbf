package com.solrovia.playfi.sdk.controller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named group of {@link Device}s kept by the speakers for one music service.
 */
public class SpeakerGroup implements Serializable {

    /**
     * The services that keep groups on the speakers.
     */
    public enum ServiceType {
        SPOTIFY
    }

    private final String name;
    private final ServiceType serviceType;
    private final List<Device> devices = new ArrayList<>();

    SpeakerGroup(String name, ServiceType serviceType) {
        this.name = name;
        this.serviceType = serviceType;
    }

    void addDevice(Device device) {
        if (!containsDevice(device)) {
            devices.add(device);
        }
    }

    public String getName() {
        return name;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public boolean containsDevice(Device device) {
        return devices.contains(device);
    }

    /**
     * Groups travel between screens as serialized copies, so two groups are the same group when
     * their service and name are.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SpeakerGroup)) {
            return false;
        }
        SpeakerGroup other = (SpeakerGroup) o;
        return serviceType == other.serviceType && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int hashCode() {
        return (name == null ? 0 : name.hashCode()) * 31 + (serviceType == null ? 0 : serviceType.hashCode());
    }
}

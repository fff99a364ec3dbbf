package com.solrovia.playfi.speaker.modularlist;

import com.solrovia.playfi.sdk.controller.Device;

/**
 * The volume of a row's device: set from the row's slider and buttons (241 step up, 242 step
 * down, 243 mute toggle, 255 muted), read back, and the volume to return to on unmute.
 */
public interface ItemMenuListener {
    void onRouteChanged(Device device, int volume);

    int getRouteIndex(Device device);

    int getRouteCount(Device device);
}

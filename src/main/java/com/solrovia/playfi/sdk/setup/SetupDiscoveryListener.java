package com.solrovia.playfi.sdk.setup;

import java.util.List;

/**
 * Told when the list of speakers waiting for setup changes.
 */
public interface SetupDiscoveryListener {
    void onSetupDevicesDiscovered(List<SetupDevice> devices);
}

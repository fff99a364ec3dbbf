package com.solrovia.playfi.surroundsetup;

import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;

/**
 * Task which connects to a device using the PlayFi SDK.
 */
class DeviceConnectTask extends DefaultPriorityAsyncTask<Void, Void, Boolean> {

    private final Device device;
    private final String deviceName;

    /**
     * Creates a new task for the given device.
     *
     * @param device to connect
     */
    DeviceConnectTask(Device device) {
        // A null name selects the connect overload without a channel name.
        this(device, null);
    }

    /**
     * Creates a new task for the given device with the given device name (used for children
     * devices).
     *
     * @param device to connect
     */
    DeviceConnectTask(Device device, String deviceName) {
        this.device = device;
        this.deviceName = deviceName;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        boolean result = false;
        try {
            // Both overloads pass 50 to connect. Any DeviceException yields false instead of
            // propagating.
            result = deviceName == null
                    ? PlayFiController.getInstance().negotiateAudioCue(device, 50)
                    : PlayFiController.getInstance().negotiateAudioCue(device, deviceName, 50);
        } catch (Device.DeviceException deviceException) {
            // The result stays false on a DeviceException
        }
        return result;
    }

    /**
     * The connect result is not acted on after completion.
     */
    @Override
    protected void onPostExecute(Boolean result) {
    }
}

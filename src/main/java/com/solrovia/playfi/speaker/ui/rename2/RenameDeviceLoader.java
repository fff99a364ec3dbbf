/*
 * Renames one speaker off the UI thread and reports whether the new name took hold. performRename
 * sends a rename command through the PlayFiController singleton. When that command counts as
 * successful, it polls the device list until a device at the same address shows the new name.
 * loadInBackground only runs performRename, so the loader's Boolean result is that outcome.
 */
package com.solrovia.playfi.speaker.ui.rename2;

import android.content.Context;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SortOrder;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.widget.BaseDataLoader;

import java.util.List;

public class RenameDeviceLoader extends BaseDataLoader<Boolean> {

    private final String newName;
    private final Device device;
    private final ZoneLayout zone;
    /**
     * The caller's own paired flag; it is checked together with the controller's isPaired(zone) to
     * choose which command is sent.
     */
    private final boolean paired;

    @Override
    public String getLogTag() {
        return "PlayFiRenameDeviceAsyncTaskLoader";
    }

    @Override
    public Boolean loadInBackground() {
       return performRename();
    }



    public RenameDeviceLoader(Context context, String newName, Device device, ZoneLayout zone, boolean paired) {
        super(context);

        this.newName = newName;
        this.device = device;
        this.zone = zone;
        this.paired = paired;
    }

    /**
     * Blocks the calling thread; returns true only when the command succeeds and the new name is
     * seen at the speaker's address within the polling window, otherwise false.
     */
    public Boolean performRename() {

        final PlayFiController playFiController = PlayFiController.getInstance();

        // the speaker's address: its id holds its name, so the renamed speaker is found by address
        final String address = playFiController.getIpAddressOfDevice(device.getFirstCompositeId());

        // rename the device
        boolean result;
        // Command 4000001 is sent only when this flag is false but the controller reports the zone
        // paired; its return value is ignored and result is forced true, while the other branch
        // takes result from the returned Boolean.
        if (!paired && playFiController.isPaired(zone)) {
            AppLog.info("PlayFiRenameDeviceAsyncTaskLoader", "loadInBackground() - paired rename");
            result = true;
            playFiController.executeCommand(4000001, "de23hn2207d99r74hkp169a3fyz035h633t65o94", device, newName);
        } else {
            AppLog.info("PlayFiRenameDeviceAsyncTaskLoader", "loadInBackground() - remote rename");
            result = (Boolean) playFiController.executeCommand(4000011, "de23hn2207d99r74hkp169a3fyz035h633t65o94", device, newName);
        }

        // poll our zone list to ensure the new device name is present
        if (result) {
            final int retryDelay = 1000;
            final int maxCount = 10;
            // The <= bound gives 11 polls with a 1000 ms sleep after each miss, so giving up takes
            // about 11 seconds.
            for (int i = 0; i <= maxCount; i++) {
                // Always reads ZONE_0 rather than the loader's zone; a null list simply counts as
                // a miss.
                List<Device> devices = playFiController.getDevices(ZoneLayout.ZONE_0, SortOrder.ALPHABETICAL);

                if (devices != null) {
                    for (Device currentDevice : devices) {
                        // A match needs both the same speaker (its address) and the exact new name text.
                        if (address != null && address.equals(playFiController.getIpAddressOfDevice(currentDevice.getFirstCompositeId()))
                                && currentDevice.getName().contentEquals(newName)) {
                            // the zone knows its speaker by the old id, which held the old name
                            if (device.equals(playFiController.getPrimaryDevice(zone))) {
                                playFiController.setPrimaryDevice(currentDevice, zone);
                            }
                            return true;
                        }
                    }
                }

                try {
                    // An interrupt is printed and polling carries on, so the loop still runs all
                    // its passes.
                    Thread.sleep(retryDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }
}

/*
 * Swaps the master and slave roles inside an existing stereo group on the loader's background
 * thread and returns whether the swap succeeded. switchStereo, called from loadInBackground, asks
 * the controller to switch only when the group has exactly two member ids, and reports false
 * otherwise.
 */
package com.solrovia.playfi.speaker.ui.stereo2;

import android.content.Context;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.widget.BaseDataLoader;

/**
 * Loader that asynchronously switches the role of a pair of master and slave zones that currently make a stereo group.
 */
public class StereoSwitchLoader extends BaseDataLoader {

    private final Device group;

    public StereoSwitchLoader(final Context context, final Device group) {
        super(context);
        this.group = group;
    }

    @Override
    public String getLogTag() {
        return "PlayFiStereoSwitchAsyncTaskLoader";
    }

    @Override
    public Object loadInBackground() {
        return switchStereo();
    }

    public Boolean switchStereo() {
        AppLog.log("PlayFiStereoSwitchAsyncTaskLoader", "loadInBackground()");

        // Stays false when the group does not have two members or when the controller throws a
        // device exception.
        boolean result = false;

        PlayFiController controller = PlayFiController.getInstance();

        // Example: a group whose composite id list has size 2 goes to the controller, while a size
        // of 1 or 3 skips the call and returns false.
        if (group.getCompositeIds().size() == 2) {
            try {
                result = controller.switchStereoPairPreset(group);
            } catch (Device.DeviceException e) {
                // switch failed; result stays false
            }
        }

        AppLog.log("PlayFiStereoSwitchAsyncTaskLoader", "loadInBackground() - result: " + result);

        return result;
    }
}

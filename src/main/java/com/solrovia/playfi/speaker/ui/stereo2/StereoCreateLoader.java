package com.solrovia.playfi.speaker.ui.stereo2;

import android.content.Context;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.widget.BaseDataLoader;

/**
 * Loader that asynchronously creates a stereo group with the given zone (slave) and the master of the group (zone/stereomate).
 */
public class StereoCreateLoader extends BaseDataLoader {

    private final String stereoName;
    private final Device master;
    private final Device slave;

    public StereoCreateLoader(final Context context,
                              final String stereoName,
                              final Device master,
                              final Device slave) {
        super(context);
        this.stereoName = stereoName;
        this.master = master;
        this.slave = slave;
    }

    @Override
    public String getLogTag() {
        return "PlayFiStereoCreateAsyncTaskLoader";
    }

    @Override
    public Object loadInBackground() {
        // The Boolean from createStereo becomes this loader's Object result.
        return createStereo();
    }

    /**
     * Returns true only when the controller reports the group was created. A DeviceException gives
     * false instead of propagating, so a thrown failure and a refused creation look the same to
     * callers.
     */
    public Boolean createStereo() {
        AppLog.log("PlayFiStereoCreateAsyncTaskLoader", "loadInBackground()");

        // This default is what is returned when addStereoPairPreset throws.
        boolean result = false;

        PlayFiController controller = PlayFiController.getInstance();

        try {
            result = controller.addStereoPairPreset(master, slave, stereoName);
        } catch (Device.DeviceException e) {
            // creation failed; result stays false
        }

        AppLog.log("PlayFiStereoCreateAsyncTaskLoader", "loadInBackground() - result: " + result);

        return result;
    }
}

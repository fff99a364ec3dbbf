/*
 * Runs in the background to skip Alexa setup on a list of devices and reports how many skip
 * requests failed. Each device that is not Alexa-capable, or is capable but not registered with
 * Alexa, gets a skip request through the shared controller singleton. The count of requests that
 * returned false becomes the loader's result.
 */
package com.solrovia.playfi.alexa.task;

import android.content.Context;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.widget.BaseDataLoader;

import java.util.List;

public class AlexaSetupSkipLoader extends BaseDataLoader
{
    /*
        Constants
    */
    protected static final String LOG_TAG = "AlexaSetupSkipAsyncTaskLoader";

    //Devices to skip the Alexa setup on
    private final List<Device> devices;

    public AlexaSetupSkipLoader(Context context, List<Device> devices)
    {
        super(context);

        this.devices = devices;
    }

    @Override
    public String getLogTag()
    {
        return LOG_TAG;
    }

    @Override
    public Object loadInBackground()
    {
        // The count comes back as a boxed Integer, the loader's Object result.
        return countFailedSkips();
    }

    public Integer countFailedSkips() {
        PlayFiController controller = PlayFiController.getInstance();
        int numberFailed = 0;
        for (Device device: devices) {
            //A device that throws is left out and not counted as failed
            try {
                boolean alexaRegistered;
                // Short-circuit means a device that is not Alexa-capable is never queried for
                // registration and is treated as unregistered.
                if ( device.isAlexaCapable() && controller.isAmazonAlexaRegistered(device)) {
                    alexaRegistered = true;
                } else {
                    alexaRegistered = false;
                }
                AppLog.debug(getLogTag(), "Device " + device.getName() + " alexaRegistered: " + alexaRegistered);
                if ( ! alexaRegistered)
                {
                    boolean skipSuccess = controller.requestAlexaServiceSetupSkip(device);
                    AppLog.log(getLogTag(), "Device " + device.getName() + " skip success: " + skipSuccess);
                    // Example: with three devices, one registered and two skipped where one skip
                    // returns false, the result is 1.
                    if (skipSuccess == false) {
                        numberFailed ++;
                    }
                }
            } catch (Device.DeviceException e) {
            }
        }
        AppLog.log(getLogTag(), "numberFailed: " + numberFailed);
        return numberFailed;
    }
}

/*
 * Runs in the background to log one device out of Alexa through the shared controller singleton.
 * If the logout request is accepted, it polls the device's registration status about once a second
 * until it reads unregistered. It then waits a further fixed pause. The loader's result is whether
 * the logout request itself succeeded.
 */
package com.solrovia.playfi.alexa.task;

import android.content.Context;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.widget.BaseDataLoader;

public class AlexaSignOutLoader extends BaseDataLoader
{
    /*
        Constants
    */
    protected static final String LOG_TAG = "AlexaSignOutAsyncTaskLoader";

    //Device to sign out of Alexa
    private final Device device;

    public AlexaSignOutLoader(Context context, Device device)
    {
        super(context);

        this.device = device;
    }

    @Override
    public String getLogTag()
    {
        return LOG_TAG;
    }

    @Override
    public Object loadInBackground()
    {
        return signOutDevice();
    }

    public Boolean signOutDevice() {
        PlayFiController controller = PlayFiController.getInstance();
        boolean signOutSuccess = false;
        try {
            // An exception here leaves signOutSuccess false, so no polling or waiting happens.
            signOutSuccess = controller.requestAlexaServiceLogout(device);
        } catch (Device.DeviceException e) {
        }
        if (signOutSuccess) {
            //Wait until the device no longer reports being registered
            for (int x = 0; x <= 20; x++) {
                AppLog.log(LOG_TAG, "time_loop - " + x);
                boolean alexaRegistered = false;
                try {
                    // A failed status read leaves alexaRegistered false, which ends the loop as if
                    // unregistered.
                    alexaRegistered = controller.isAmazonAlexaRegistered(device);
                } catch (Device.DeviceException e) {
                }
                if (!alexaRegistered)
                    break;

                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            try
            {
                // This 3-second pause runs whether the loop saw the device unregistered or ran out
                // of checks.
                Thread.sleep(3000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        // The result reflects only the logout request, not whether polling confirmed it.
        return signOutSuccess;
    }
}

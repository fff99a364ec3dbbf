/*
 * Deletes a stereo group on the loader's background thread and returns whether the controller
 * reported success. loadInBackground hands off to deleteStereo. That method passes a numeric
 * command code, a fixed string argument and the group to the controller's generic command call,
 * then unboxes the result.
 */
package com.solrovia.playfi.speaker.ui.stereo2;

import android.content.Context;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.widget.BaseDataLoader;

/**
 * Loader that asynchronously deletes a stereo group.
 */
public class StereoDeleteLoader extends BaseDataLoader {

    private final Device group;

    public StereoDeleteLoader(final Context context, final Device group) {
        super(context);
        this.group = group;
    }

    @Override
    public String getLogTag() {
        return "PlayFiStereoDeleteAsyncTaskLoader";
    }

    @Override
    public Object loadInBackground() {
        return deleteStereo();
    }

    public Boolean deleteStereo() {
        AppLog.log("PlayFiStereoDeleteAsyncTaskLoader", "loadInBackground()");

        PlayFiController controller = PlayFiController.getInstance();

        // The cast unboxes the command's return value to a boolean, which is boxed again as the
        // Boolean result.
        boolean result = (Boolean) controller.executeCommand(4000004,
                "de23hn2207d99r74hkp169a3fyz035h633t65o94",
                group);

        AppLog.log("PlayFiStereoDeleteAsyncTaskLoader", "loadInBackground() - result: " + result);

        return result;
    }
}

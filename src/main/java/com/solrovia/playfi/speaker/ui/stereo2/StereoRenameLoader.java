/*
 * Renames a stereo group on the loader's background thread and returns the controller's success
 * flag as the loader result. renameStereo, called from loadInBackground, sends a numeric command
 * code and a fixed string. Along with them go the group, the new name and the group's id, all
 * through the controller's generic command call.
 */
package com.solrovia.playfi.speaker.ui.stereo2;

import android.content.Context;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.widget.BaseDataLoader;

/**
 * Loader that asynchronously renames a stereo group.
 */
public class StereoRenameLoader extends BaseDataLoader {

    private final Device group;
    private final String newName;

    public StereoRenameLoader(final Context context, final String newName, final Device group) {
        super(context);
        this.newName = newName;
        this.group = group;
    }

    @Override
    public String getLogTag() {
        return "PlayFiStereoRenameAsyncTaskLoader";
    }

    @Override
    public Object loadInBackground() {
        return renameStereo();
    }

    public Boolean renameStereo() {
        AppLog.log("PlayFiStereoRenameAsyncTaskLoader", "loadInBackground()");

        PlayFiController controller = PlayFiController.getInstance();

        // Unlike the delete command, this one also passes the group's id on its own after the new
        // name; the cast unboxes the returned value.
        boolean result = (Boolean) controller.executeCommand(4000005,
                "de23hn2207d99r74hkp169a3fyz035h633t65o94",
                group,
                newName,
                group.getId());

        AppLog.log("PlayFiStereoRenameAsyncTaskLoader", "loadInBackground() - result: " + result);

        return result;
    }
}

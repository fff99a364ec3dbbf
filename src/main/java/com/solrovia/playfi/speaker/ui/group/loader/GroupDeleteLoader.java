/*
 * Deletes a speaker group through the controller on a loader's background thread, then detaches
 * that group from the first zone module found holding it. loadInBackground hands off to
 * deleteGroup, which returns true whether or not the controller deletion or the registry update
 * worked. Zone modules are looked up in the registry by a tag built from "ZoneModule - " plus the
 * zone name for indexes 0 to 3.
 */
package com.solrovia.playfi.speaker.ui.group.loader;

import android.content.Context;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.PlayFiGroup;
import com.solrovia.playfi.speaker.ModuleRegistry;
import com.solrovia.playfi.widget.BaseDataLoader;

public class GroupDeleteLoader extends BaseDataLoader {

    /**
     * Group to delete; only its name is used, read when the background load runs rather than at
     * construction.
     */
    private final PlayFiGroup group;

    public GroupDeleteLoader(Context context, PlayFiGroup group) {
        super(context);
        this.group = group;
    }

    @Override
    public String getLogTag() {
        return "PlayFiGroupDeleteAsyncTaskLoader";
    }

    // ***********************
    // *
    // * Methods
    // *
    // ***********************
    @Override
    public Object loadInBackground() {
        return deleteGroup();
    }

    /**
     * Delete the named group
     *
     */
    public Boolean deleteGroup() {
        // remove the target group
        String groupName = this.group.getName();
        // Registry cleanup runs only when the controller reports the deletion succeeded; otherwise
        // the method goes straight to returning true.
        if (PlayFiController.getInstance().deleteGroup(groupName)) {
            // clear the group from the zone module that is connecting it
            ModuleRegistry moduleRegistry = ModuleRegistry.getInstance();
            ApplicationSingleton app = ApplicationSingleton.getInstance();
            // Checks the four zone slots, indexes 0 through 3, asking the application singleton
            // for each zone's name.
            for (int i = 0; i < 4; i++) {
                String zoneModoleTag = "ZoneModule - " + app.getZoneByIndex(i);
                PlayFiGroup groupBeingConnected = null;
                try {
                    // A lookup that throws for one zone is logged and skipped with continue, so
                    // the remaining zones are still checked.
                    groupBeingConnected = moduleRegistry.getStatus(zoneModoleTag);
                }
                catch (IllegalStateException moduleRegistryException) {
                    AppLog.e(
                            "PlayFiGroupDeleteAsyncTaskLoader",
                            "Group Delete - Caught IllegalStateException on getGroupBeingConnected for " + "" +
                                    zoneModoleTag);
                    continue;
                }
                // Matches by name with contentEquals, not by object identity, so a different
                // PlayFiGroup instance named "Patio" still matches after "Patio" is deleted.
                if (groupBeingConnected != null && groupBeingConnected.getName().contentEquals(groupName)) {
                    try {
                        // Setting the status to null detaches the group; the loop then breaks
                        // whether this succeeds or throws, so only the first matching zone is
                        // cleared.
                        moduleRegistry.setStatus(null, zoneModoleTag);
                    }
                    catch (IllegalStateException moduleRegistryException) {
                        AppLog.e(
                                "PlayFiGroupDeleteAsyncTaskLoader",
                                "Group Delete - Caught IllegalStateException on setGroupBeingConnected for " +
                                        zoneModoleTag);
                        break;
                    }
                    break;
                }
            }
        }

        // always reports success
        return true;
    }
}

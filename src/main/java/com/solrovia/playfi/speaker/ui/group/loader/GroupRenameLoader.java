/*
 * Renames a group through the controller on a loader thread, then repoints the first zone module
 * that was holding it under its old name. Zones 0 to 3 are scanned by registry tag. At the first
 * zone whose connecting group has the old name, the loader stores either this.group, if that
 * object already reports the new name, or the group named newName from the controller's current
 * group list. renameGroup returns true however the request or the registry updates turn out.
 */
package com.solrovia.playfi.speaker.ui.group.loader;

import android.content.Context;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.PlayFiGroup;
import com.solrovia.playfi.speaker.ModuleRegistry;
import com.solrovia.playfi.widget.BaseDataLoader;

public class GroupRenameLoader extends BaseDataLoader {

    private final PlayFiGroup group;
    /**
     * Target name, sent to the controller and used afterwards to find the renamed group.
     */
    private final String newName;

    public GroupRenameLoader(Context context, PlayFiGroup group, String newName) {
        super(context);
        this.group = group;
        this.newName = newName;
    }

    @Override
    public String getLogTag() {
        return "PlayFiGroupRenameAsyncTaskLoader";
    }

    // ***********************
    // *
    // * Methods
    // *
    // ***********************
    @Override
    public Object loadInBackground() {
        return renameGroup();
    }

    /**
     * Rename the current group with the passed in name.  We handle reseting the current group based on the name change.
     */
    public Boolean renameGroup() {
        // Captured before the remote request so the zone match below uses the pre-rename name,
        // even when the group object reports the new name afterwards.
        String oldName = this.group.getName();

        PlayFiController controller = PlayFiController.getInstance();

        // make remote request
        controller.setGroupName(this.group.getName(), this.newName);

        // if a zone module is connecting the old group, point it at the renamed group
        ApplicationSingleton app = ApplicationSingleton.getInstance();
        ModuleRegistry moduleRegistry = ModuleRegistry.getInstance();
        AppLog.i("PlayFiGroupRenameAsyncTaskLoader", "Group Rename - oldName: " + oldName + ", new name: " + this.newName);
        // Scans the four zone slots, indexes 0 through 3, by their "ZoneModule - " registry tags.
        for (int i = 0; i < 4; i++) {
            String zoneModuleTag = "ZoneModule - " + app.getZoneByIndex(i);
            PlayFiGroup groupBeingConnected = null;
            try {
                // A lookup that throws for one zone is logged and skipped, so the other zones are
                // still checked.
                groupBeingConnected = moduleRegistry.getStatus(zoneModuleTag);
            }
            catch (IllegalStateException moduleRegistryException) {
                AppLog.e(
                        "PlayFiGroupRenameAsyncTaskLoader",
                        "Group Rename - Caught IllegalStateException on getGroupBeingConnected for " +
                                zoneModuleTag);
                continue;
            }
            // Only the first zone whose connecting group carries the old name is handled; the
            // break at the end of this block ends the outer scan.
            if (groupBeingConnected != null && groupBeingConnected.getName().contentEquals(oldName)) {
                // When the held group object already reports the new name, it is stored directly.
                // For example, renaming "Den" to "Study" with this.group now reporting "Study"
                // takes this path and skips the group list search.
                if (this.group.getName().contentEquals(this.newName)) {
                    AppLog.v("PlayFiGroupRenameAsyncTaskLoader", "Group Rename (1) - found group with new name: " + this.newName);
                    try {
                        moduleRegistry.setStatus(this.group, zoneModuleTag);
                    }
                    catch (IllegalStateException moduleRegistryException) {
                        AppLog.e(
                                "PlayFiGroupRenameAsyncTaskLoader",
                                "Group Rename - Caught IllegalStateException on setGroupBeingConnected for " +
                                        zoneModuleTag);
                        break;
                    }
                    break;
                }

                // otherwise look up the group under its new name and connect that one
                for (PlayFiGroup zone : controller.getGroups()) {
                    if (zone != null && zone.getName().contentEquals(this.newName)) {
                        AppLog.v("PlayFiGroupRenameAsyncTaskLoader", "Group Rename (2) - found group with new name: " + this.newName);
                        try {
                            // Success breaks out of the group search; a throw is logged and the
                            // search continues with any later group of the same name.
                            moduleRegistry.setStatus(zone, zoneModuleTag);
                            break;
                        }
                        catch (IllegalStateException moduleRegistryException) {
                            AppLog.e(
                                    "PlayFiGroupRenameAsyncTaskLoader",
                                    "Group Rename - Caught IllegalStateException on setGroupBeingConnected for " +
                                            zoneModuleTag);
                            continue;
                        }
                    }
                }

                // Ends the zone scan after the first matching zone, whether or not a replacement
                // group was found.
                break;
            }
        }

        // always reports success
        return true;
    }
}

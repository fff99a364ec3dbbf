/*
 * Creates, edits or deletes a speaker group from the constructor inputs, and loadInBackground
 * returns an Integer result code from updateGroup. With an existing group and an empty member
 * list, the group is deleted and the first zone module holding it by name is cleared. With an
 * existing group and members, editGroup is sent only when the membership differs as a set. With no
 * group, a group named groupName is added when at least one member is given. Edit and add go
 * through the controller field, while delete calls PlayFiController.getInstance() directly.
 */
package com.solrovia.playfi.speaker.ui.group.loader;

import android.content.Context;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.PlayFiGroup;
import com.solrovia.playfi.speaker.ModuleRegistry;
import com.solrovia.playfi.widget.BaseDataLoader;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class GroupUpdateLoader extends BaseDataLoader {

    /**
     * Controller instance captured when the loader is constructed and used for the edit and add
     * calls.
     */
    private PlayFiController controller = PlayFiController.getInstance();

    private final String groupName;
    /**
     * Requested final membership; it must be non-null, since every path through updateGroup calls
     * size() on it.
     */
    private final ArrayList<Device> members;
    /**
     * Null selects the create path; non-null selects delete or edit depending on whether members
     * is empty.
     */
    private final PlayFiGroup group;

    public GroupUpdateLoader(Context context, String groupName, ArrayList<Device> members, PlayFiGroup group) {
        super(context);

        this.groupName = groupName;
        this.members = members;
        this.group = group;
    }

    @Override
    public String getLogTag() {
        return "PlayFiGroupAsyncTaskLoader";
    }

    // ***********************
    // *
    // * Methods
    // *
    // ***********************

    /**
     * Returns an Integer result code: 0: success, 1: failure - no group and no members given, 2: failure - the new
     * group could not be created, 3: failure - the group could not be deleted.
     */
    public Integer updateGroup() {
        AppLog.d("PlayFiGroupAsyncTaskLoader", "loadInBackground called");
        // Starts at 0, and the edit path never changes it, so an edit always reports success.
        int result = 0;

        // edit group
        if (this.group != null && this.members.size() == 0) {
            // no members left - delete the group
            if (PlayFiController.getInstance().deleteGroup(this.group.getName())) {
                // The registry cleanup runs only after a successful controller delete, matching
                // zones by the group's name.
                ModuleRegistry moduleRegistry = ModuleRegistry.getInstance();
                ApplicationSingleton app = ApplicationSingleton.getInstance();
                // Checks the four zone slots, indexes 0 through 3.
                for (int i = 0; i < 4; i++) {
                    String zoneModoleTag = "ZoneModule - " + app.getZoneByIndex(i);
                    PlayFiGroup groupBeingConnected = null;
                    try {
                        // A lookup that throws is logged and that zone is skipped with continue.
                        groupBeingConnected = moduleRegistry.getStatus(zoneModoleTag);
                    } catch (IllegalStateException moduleRegistryException) {
                        AppLog.e(
                                "PlayFiGroupAsyncTaskLoader",
                                "Group Delete - Caught IllegalStateException on getGroupBeingConnected for " + "" +
                                        zoneModoleTag);
                        continue;
                    }

                    // The first zone whose connecting group has this name is set to null, and the
                    // loop ends whether or not setStatus throws.
                    if (groupBeingConnected != null && groupBeingConnected.getName().contentEquals(this.group.getName())) {
                        try {
                            moduleRegistry.setStatus(null, zoneModoleTag);
                        } catch (IllegalStateException moduleRegistryException) {
                            AppLog.e(
                                    "PlayFiGroupAsyncTaskLoader",
                                    "Group Delete - Caught IllegalStateException on setGroupBeingConnected for " +
                                            zoneModoleTag);
                            break;
                        }
                        break;
                    }
                }

                // success :)
                result = 0;
            }
            else {
                // failure - group could not be deleted
                result = 3;
            }
        }
        else {
            // edit named group
            if (this.group != null) {
                // members that are no longer in the list
                LinkedHashSet<Device> removedMembers = new LinkedHashSet<Device>();
                // Removed = current devices minus the requested list, and added below is the
                // reverse; both rely on Device equality. For example, a group of {A, B} with
                // members [B, C] gives removed {A} and added {C}, so an edit is sent, while
                // members [B, A] gives two empty sets and no edit.
                removedMembers.addAll(this.group.getDevices());
                removedMembers.removeAll(this.members);

                // members that are new to the group
                LinkedHashSet<Device> addedMembers = new LinkedHashSet<Device>();
                addedMembers.addAll(this.members);
                addedMembers.removeAll(this.group.getDevices());

                // if nothing has changed, don't bother sending an edit
                if (removedMembers.size() != 0 || addedMembers.size() != 0) {
                    try {
                        // The full requested list is sent, not the difference; a DeviceException
                        // is swallowed and the result stays 0.
                        controller.editGroup(this.group, this.members);
                    }
                    catch (Device.DeviceException deviceException) {
                        // ignored
                    }
                }
            }
            // create named group
            else {
                // Creating needs at least one member; an empty list returns code 1 without
                // contacting the controller.
                if (this.members.size() > 0) {
                    boolean groupSuccess = false;
                    try {
                        // If addGroup throws, groupSuccess stays false and the result becomes code
                        // 2.
                        groupSuccess = this.controller.addGroup(this.groupName, this.members);
                    }
                    catch (Device.DeviceException e) {
                        // ignored - reported as a failure below
                    }

                    if (!groupSuccess) {
                        // failure
                        result = 2;
                    }
                    else {
                        // success
                        result = 0;
                    }
                }
                else {
                    // failure - no zones
                    result = 1;
                }
            }
        }

        // 0 for success or edit, 1 for an empty create, 2 for a failed add, 3 for a failed delete.
        return result;
    }

    @Override
    public Object loadInBackground() {
        return updateGroup();
    }
}

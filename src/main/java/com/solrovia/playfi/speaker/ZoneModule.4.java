package com.solrovia.playfi.speaker;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.ControllerListener2;
import com.solrovia.playfi.sdk.controller.ControllerEvent;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiGroup;
import com.solrovia.playfi.sdk.controller.SortOrder;
import com.solrovia.playfi.sdk.controller.SourceType;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.ArtworkListener;
import com.solrovia.playfi.sdk.player.EventListener;
import com.solrovia.playfi.sdk.player.PlayerEnums.MusicService;
import com.solrovia.playfi.sdk.update.UpdateManager;
import com.solrovia.playfi.sdk.update.UpdateType;
import com.solrovia.playfi.speaker.ExpandCollapseState.ModuleSource;
import com.solrovia.playfi.widget.TooltipHelper;
import com.polk.playfi.R;
import com.transitionseverywhere.Transition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ZoneModule extends AbsModule implements ControllerListener2, ArtworkListener, EventListener {

    protected final PlayFiController zoneController;

    protected final PlayerManager playerController;

    /**
     * Stored instance of the UpdateManager object for use in this class.
     */
    private final UpdateManager updateChecker;

    /**
     * editModeEnabled is true when the zone holds at most one device.
     */
    private boolean editModeEnabled;

    private boolean footerShown;

    /**
     * pendingDevices holds the other members of the group being paired.
     */
    private ArrayList<Device> pendingDevices;
    private PlayFiGroup pendingGroup;
    private Device pendingDevice;

    /**
     * switchInProgress is set once the switch loader has been started.
     */
    private boolean switchInProgress;

    //region Views
    private TextView statusText;
    private View headerView;
    private TextView headerTextView;
    private View buttonHolder;
    private Button actionButton;
    private Button addRemoveButton;
    private Button doneButton;
    //endregion

    private final Activity activity;

    private final ArrayList<ControllerEvent> listeners;

    //region Dialogs
    private AlertDialog criticalLimitDialog;
    private AlertDialog connectDialog;
    private AlertDialog connectDialog2;
    private AlertDialog deviceInfoDialog;
    private AlertDialog dialogNotConnected;
    private AlertDialog dialogDone;
    private AlertDialog dialogConnect;
    private AlertDialog closeDialog;
    private AlertDialog dialogUnpair;
    private AlertDialog primarySpeakerDialog;
    private AlertDialog createNewGroupDialog;
    private EditText passwordField;
    //endregion

    /**
     * The running pairing timeout task, if any.
     */
    private PairingCounterTask adapter;

    /**
     * Pairing timeout counter, logged when the timeout task is started and stopped.
     */
    private int pairingCounter;

    private final int connectTimeoutMs;

    /**
     * Static, so this map is shared by every ZoneModule instance.
     */
    private final static Map<SpeakerIconResolver.IconRule, Boolean> attemptingToPairBySpeaker = new HashMap<>();

    private final SpeakerEnums.ZoneLayout zone;

    /**
     * Listener passed to layout change animations.
     */
    private final Transition.TransitionListener transitionListener;

    private final LoaderManager.LoaderCallbacks<Bundle> switchLoaderCallbacks;

    /**
     * Simple enumeration to define the different types of search states possible.
     */
    private enum SearchState {
        SEARCHING_FOR_DEVICES,
        RECONNECT,
        WIFI_IS_OFF,
        CONNECT_TO_WIFI,
        START_SEARCHING
    }

    /**
     * Checks run in this order and stop at the first match. The update and rear-master dialogs
     * call back in with forcePairingMode, then also forcePairingModeDeviceCheck, set to true, so a
     * confirmed dialog skips its own check on re-entry.
     */
    private void handleSwitch(final Device device, boolean forcePairingMode, boolean forcePairingModeDeviceCheck) {
        // Mark the module hidden while switching
        expandCollapseState.setHidden(true, getModuleName());

        // Set whenever a switch is requested, before any check can refuse it.
        footerShown = isMultiRoomEnabled() || isMusicServiceEnabled();

        // Reset the pending switch targets
        pendingGroup = null;
        pendingDevices = null;
        // pendingDevice is recorded even when a check below refuses the switch and only a toast or
        // dialog is shown.
        pendingDevice = device;
        if (isAuxInSpeaker(device)) {
            AppLog.warn(getModuleName(), "handleSwitch - device is a speaker with AUX-IN!");
            Toast.makeText(activity.getApplicationContext(), R.string.Unplug_mini_jack_to_use, Toast.LENGTH_SHORT).show();
        } else if (appSettings.isAddedToPlayFi(device)) {
            AppLog.warn(getModuleName(), "handleSwitch - device is a rear master speaker being edited!");
            Toast.makeText(activity.getApplicationContext(), R.string.Setting_Change_In_Progress, Toast.LENGTH_SHORT)
                    .show();
        } else if (zoneController.isDeviceUpdating(device)) {
            AppLog.warn(getModuleName(), "handleSwitch - device is being updated!");
            Toast.makeText(activity.getApplicationContext(), R.string.Update_In_Progress, Toast.LENGTH_SHORT).show();
        } else if (!forcePairingMode && isUpdateRequired(device)) {
            showUpdateDialog(device, true);
        } else if (!forcePairingModeDeviceCheck && isRearMasterBeingEdited(device)) {
            showDeviceDialog(device, true);
        } else {
            // Release our controllers and create connection(s)
            zoneController.releaseZone(zone);
            expandCollapseState.setController((Device) null, getModuleName());
            expandCollapseState.setStatus((PlayFiGroup) null, getModuleName());
            startSwitchLoader(device, null);
        }
    }

    /**
     * Does nothing and returns false when both device and group are null. When both are given, the
     * group drives the shown status and zone name, and both still go into the loader bundle.
     */
    private boolean startSwitchLoader(Device device, PlayFiGroup group) {
        boolean bStarted = false;
        if ((null != device) || (null != group)) {
            if (null != group) {
                expandCollapseState.setStatus(group, getModuleName());
                String groupName = group.getGroupName();
                appSettings.setZoneName(groupName, appSettings.getZoneIndex(zone));
                animateLayoutChange(transitionListener);
            } else {
                expandCollapseState.setController(device, getModuleName());
                expandCollapseState.setStatus((PlayFiGroup) null, getModuleName());
            }
            callback.onModuleUpdated(getModuleName());

            enterConnectedSwitchDeviceMode();

            // The active key and switchInProgress are set before the loader starts. While any
            // active key exists, stopZone does not restart the device search.
            appSettings.addActiveKey(getModuleName());
            switchInProgress = true;
            Bundle bundle = new Bundle();
            bundle.putSerializable("switch_playfi_group", group);
            bundle.putSerializable("switch_playfi_device", device);
            // Each zone gets its own loader id, zone index plus 3002; for example, zone index 2
            // gives 3004. LoaderManager.initLoader reuses a loader that already has this id, so
            // the new bundle is ignored while one is running.
            callback.getLoaderManager().initLoader(appSettings.getZoneIndex(zone) + 3002, bundle,
                    switchLoaderCallbacks);
            bStarted = true;
        }
        AppLog.verbose(getModuleName(), "startSwitchAsyncTaskLoader - , device: " + device + ", group: " + group +
                ", bStarted: " + bStarted);

        return bStarted;
    }

    /**
     * device must not be null. Returns false whenever the zone is not connected.
     */
    private boolean isActiveDevice(Device device) {

        Device activeDevice = null;
        if (zoneController.isZoneConnected(zone)) {
            activeDevice = zoneController.getConnectedDevice(zone);
        }

        return ((activeDevice != null) && (device.equals(activeDevice)));
    }

    /**
     * A device only counts when AUX-IN is active and its type is SPEAKER.
     */
    private boolean isAuxInSpeaker(Device device) {
        return ((zoneController.isAuxInActive(device))
                && (SpeakerEnums.DeviceRole.SPEAKER == device.getRole()));
    }

    /**
     * Returns whether an unsupported speaker is being paired.
     *
     * @param device The speaker it is being checked for support.
     * @return boolean whether the update is required.
     */
    private boolean isUpdateRequired(Device device) {
        return ApplicationSingleton.requiresUpdate(device);
    }

    /**
     * Returns whether a group contains an unsupported speaker.
     *
     * @param group The group of speakers being checked for support.
     * @return boolean whether the update is required.
     */
    private boolean groupNeedsUpdate(PlayFiGroup group) {
        boolean bRet = false;
        List<Device> deviceList = group.getDevices();
        if (null != deviceList) {
            for (Device d : deviceList) {
                if (ApplicationSingleton.requiresUpdate(d)) {
                    bRet = true;
                    break;
                }
            }
        }

        return bRet;
    }

    private boolean isRearMasterBeingEdited(Device device) {
        return appSettings.hasMcuUpdate(device);
    }

    /**
     * Returns whether a group has a rear master being updated upon pairing.
     *
     * @param group of speakers being checked
     * @return boolean whether such a speaker was found.
     */
    private boolean groupHasRearMaster(PlayFiGroup group) {
        boolean bRet = false;
        List<Device> deviceList = group.getDevices();
        if (null != deviceList) {
            for (Device d : deviceList) {
                if (appSettings.hasMcuUpdate(d)) {
                    bRet = true;
                    break;
                }
            }
        }

        return bRet;
    }

    /**
     * Each dialog is dismissed and its field set to null. connectDialog2, dialogConnect and
     * primarySpeakerDialog are not handled here.
     */
    private void dismissDialogs() {
        if (null != closeDialog) {
            closeDialog.dismiss();
            closeDialog = null;
        }
        if (null != dialogDone) {
            dialogDone.dismiss();
            dialogDone = null;
        }
        if (null != deviceInfoDialog) {
            deviceInfoDialog.dismiss();
            deviceInfoDialog = null;
        }
        if (null != criticalLimitDialog) {
            criticalLimitDialog.dismiss();
            criticalLimitDialog = null;
        }
        if (null != dialogNotConnected) {
            dialogNotConnected.dismiss();
            dialogNotConnected = null;
        }
        if (null != dialogUnpair) {
            dialogUnpair.dismiss();
            dialogUnpair = null;
        }
        if (null != createNewGroupDialog) {
            createNewGroupDialog.dismiss();
            createNewGroupDialog = null;
        }
        if (null != connectDialog) {
            connectDialog.dismiss();
            connectDialog = null;
        }
    }

    private void showUpdateDialog(final Device device, final boolean switching) {
        final boolean available = updateChecker.isAppUpdateAvailable();
        final UpdateType updateType = updateChecker.getUpdateType(device);
        AlertDialog.Builder builder = createUpdateDialogBuilder();
        builder.setNegativeButton(R.string.Update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (available) {
                    callback.launchAppUpdate(getModuleName());
                } else {
                    callback.launchFirmwareUpdate(updateType, getModuleName());
                }
            }
        });
        // Connect is offered only when no app update is available and the firmware update type is
        // none of MANDATORY_UPDATE, NO_LONGER_SUPPORTED and RECOVERY_UPDATE. Choosing Connect
        // re-enters with forcePairingMode set, so the update check is skipped.
        if (!available && updateType != UpdateType.MANDATORY_UPDATE && updateType != UpdateType.NO_LONGER_SUPPORTED
                && updateType != UpdateType.RECOVERY_UPDATE) {
            builder.setNeutralButton(R.string.Connect, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (switching) {
                        handleSwitch(device, true, false);
                    } else {
                        handleConnecting(device, true, false);
                    }
                }
            });
        }
        dialogConnect = builder.create();
        dialogConnect.show();
    }

    private void showGroupUpdateDialog(final PlayFiGroup group, final boolean switching) {
        // UPDATE is the default. The first member with a mandatory, no-longer-supported or
        // recovery type replaces it, and that removes the Connect button below.
        UpdateType updateType = UpdateType.UPDATE;
        List<Device> list = group.getDevices();
        if (null != list) {
            for (Device device : list) {
                UpdateType t = updateChecker.getUpdateType(device);
                if (t == UpdateType.MANDATORY_UPDATE || t == UpdateType.NO_LONGER_SUPPORTED ||
                        t == UpdateType.RECOVERY_UPDATE) {
                    updateType = t;
                    break;
                }
            }
        }

        final boolean available = updateChecker.isAppUpdateAvailable();
        AlertDialog.Builder builder = createUpdateDialogBuilder();
        final UpdateType finalUpdateType = updateType;
        builder.setNegativeButton(R.string.Update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (available) {
                    callback.launchAppUpdate(getModuleName());
                } else {
                    callback.launchFirmwareUpdate(finalUpdateType, getModuleName());
                }
            }
        });
        if (!available && updateType != UpdateType.MANDATORY_UPDATE && updateType != UpdateType.NO_LONGER_SUPPORTED
                && updateType != UpdateType.RECOVERY_UPDATE) {
            builder.setNeutralButton(R.string.Connect, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (switching) {
                        handleSwitchGroup(group, true, false);
                    } else {
                        handleConnectingGroup(group, true, false);
                    }
                }
            });
        }
        dialogConnect = builder.create();
        dialogConnect.show();
    }

    private AlertDialog.Builder createUpdateDialogBuilder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(ContextCompat.getDrawable(context, R.drawable.warning_icon_yellow));
        builder.setTitle(R.string.Update_Required);
        builder.setMessage(R.string.Update_Required_Verbose);

        builder.setCancelable(true);
        // Returning true consumes only the first Search key press, with repeat count 0. Repeats
        // and other keys pass through.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

                boolean bReturn = false;
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    bReturn = true;
                }
                return bReturn;
            }
        });

        // The positive button is the Cancel label with no listener, so it only dismisses the
        // dialog.
        builder.setPositiveButton(android.R.string.cancel, null);
        return builder;
    }

    /**
     * The Continue action re-enters with both force flags true, so neither the update check nor
     * the rear-master check runs again. Nothing is shown when getMcuUpdateDialog returns null.
     */
    private void showDeviceDialog(final Device device, final boolean switching) {
        connectDialog2 = appSettings.getMcuUpdateDialog(activity, device, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (switching) {
                    handleSwitch(device, true, true);
                } else {
                    handleConnecting(device, true, true);
                }
            }
        });
        if (null != connectDialog2) {
            connectDialog2.show();
        }
    }

    private void showGroupDialog(final PlayFiGroup group, final boolean switching) {
        // Only the first member with an MCU update gets a dialog. When no member has one, nothing
        // is shown.
        Device deviceToHandle = null;
        List<Device> list = group.getDevices();
        if (null != list) {
            for (Device device : list) {
                if (appSettings.hasMcuUpdate(device)) {
                    deviceToHandle = device;
                    break;
                }
            }
        }
        if (null != deviceToHandle) {
            connectDialog2 = appSettings.getMcuUpdateDialog(activity, deviceToHandle, new DialogInterface
                    .OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (switching) {
                        handleSwitchGroup(group, true, true);
                    } else {
                        handleConnectingGroup(group, true, true);
                    }
                }
            });
            if (null != connectDialog2) {
                connectDialog2.show();
            }
        }
    }

    /**
     * An empty or null device list does nothing. The device chosen for pairing has the highest
     * RSSI. A tie keeps the earlier device, and an AUX-IN speaker is never picked over the current
     * best.
     */
    private void pairWithGroup(PlayFiGroup group, boolean ignoreUnplayable) {
        AppLog.debug(getModuleName(), "pairWithGroup - " + group.getGroupName());
        List<Device> list = group.getDevices();
        if ((null != list) && (list.size() > 0)) {
            Device deviceToPairWith = list.get(0);
            MusicService service = playerController.getMediaType(zone);
            // i tracks where the RSSI scan starts. Without ignoreUnplayable it starts at 1 and
            // compares against list[0]. With it, for example [A, B, C] where A cannot play and B
            // can, B is chosen, i ends at 2, and only C is scanned next. When no device can play,
            // i passes the list size, the scan is skipped and list[0] is kept.
            int i = 1;
            if (ignoreUnplayable) {
                // Prefer a device that can play
                for (Device device : list) {
                    if (playerController.canPlay(device, service, zone)) {
                        deviceToPairWith = device;
                        break;
                    }
                    i++;
                }
            }

            // start with the next device in the list
            for (; i < list.size(); i++) {
                Device device = list.get(i);

                if (!ignoreUnplayable || playerController.canPlay(device, service, zone)) {
                    int nRssi = zoneController.getRssi(device);
                    int nRssiHighest = zoneController.getRssi(deviceToPairWith);
                    AppLog.info(getModuleName(), "Check RSSI - current: " + device.getDisplayName() + ", " +
                            nRssi + "; current highest: " + deviceToPairWith.getDisplayName() +
                            ", " + nRssiHighest);
                    if (nRssi > nRssiHighest) {
                        if (isAuxInSpeaker(device)) {
                            continue;
                        }
                        deviceToPairWith = device;
                    }
                }
            }
            AppLog.info(getModuleName(), "deviceToPairWith is " + deviceToPairWith.getDisplayName());
            // pendingDevices is reused and cleared. It ends up holding every member except the
            // chosen device and any AUX-IN speaker.
            if (null == pendingDevices) {
                pendingDevices = new ArrayList<>();
            }
            pendingDevices.clear();
            for (int i2 = 0; i2 < list.size(); i2++) {
                Device device = list.get(i2);
                if (!device.equals(deviceToPairWith) && !isAuxInSpeaker(device)) {
                    pendingDevices.add(device);
                }
            }

            expandCollapseState.setStatus(group, getModuleName());
            String groupName = group.getGroupName();
            appSettings.setZoneName(groupName, appSettings.getZoneIndex(zone));

            animateLayoutChange(transitionListener);
            callback.onModuleUpdated(getModuleName());
            // A hidden module means a switch is under way, so it shows switch-device mode instead
            // of select-music.
            if (expandCollapseState.isHidden(getModuleName())) {
                enterConnectedSwitchDeviceMode();
            } else {
                enterConnectedSelectMusicMode();
            }
            try {
                // Any running pairing timeout is replaced before the pair request. A
                // DeviceException from the request is swallowed.
                startPairingTimeout();
                zoneController.pairDevice(deviceToPairWith, zone);
            } catch (Device.DeviceException ignored) {
            }
        }
    }

    private void pairWithDevice(Device device) {
        AppLog.debug(getModuleName(), "pairWithDevice - " + device.getDisplayName());
        expandCollapseState.setController(device, getModuleName());
        // A single device has no group name, so the stored zone name is cleared.
        appSettings.setZoneName((String) null, appSettings.getZoneIndex(zone));

        callback.onModuleUpdated(getModuleName());
        animateLayoutChange(transitionListener);
        if (expandCollapseState.isHidden(getModuleName())) {
            enterConnectedSwitchDeviceMode();
        } else {
            enterConnectedSelectMusicMode();
        }
        try {
            startPairingTimeout();
            SourceType sourceTypeEnum = SourceType.PLAY_FI;
            // A critical listening zone pairs with the CRITICAL_LISTENING source; every other zone
            // uses PLAY_FI.
            if (getZoneType() == ZoneType.CRITICAL_LISTENING_ZONE) {
                sourceTypeEnum = SourceType.CRITICAL_LISTENING;
                AppLog.verbose(getModuleName(), "pairWithDevice - sourceEnum: " + sourceTypeEnum);
            }
            zoneController.pairDeviceWithSource(device, zone, sourceTypeEnum);
        } catch (com.solrovia.playfi.sdk.controller.Device.DeviceException ignored) {
        }
    }

    private void linkWithDevice(Device device) {
        AppLog.debug(getModuleName(), "linkWithDevice - " + device.getDisplayName());
        try {
            // linkDevice returning false is treated as the device limit being reached, and the
            // max-devices dialog is shown.
            if (zoneController.linkDevice(device, zone)) {
                // Close the linked modules
                for (String s : device.getLinkedModuleNames()) {
                    expandCollapseState.addCollapsedModule(s);
                }
                checkViewsCreated();
            } else {
                showMaxDevicesDialog();
            }
        } catch (Device.DeviceException ignored) {
        }
    }

    private void showMaxDevicesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(ContextCompat.getDrawable(context, R.drawable.warning_icon_yellow));
        builder.setTitle(R.string.Max_Devices_in_Use);
        // 16 is the value put into the message's format placeholder.
        builder.setMessage(String.format(activity.getText(R.string.Max_Devices_in_Use_Verbose).toString(),
                16));
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogDone = builder.create();
        dialogDone.show();
    }

    private void showPrimarySpeakerDialog() {
        AppLog.debug(getModuleName(), "primarySpeakerDialog");
        if (null != primarySpeakerDialog) {
            primarySpeakerDialog.dismiss();
            primarySpeakerDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Primary_Speaker);
        builder.setMessage(R.string.Primary_Speaker_Dialog_Message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        primarySpeakerDialog = builder.create();
        primarySpeakerDialog.show();
    }

    private void showCloseZoneDialog() {
        AppLog.debug(getModuleName(), "showCloseZoneDialog");

        // Dismiss any previous instances of this dialog
        if (null != closeDialog) {
            closeDialog.dismiss();
            closeDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Are_you_sure);
        builder.setMessage(R.string.Closing_will_stop_playback);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // While the music service or multi-room is enabled and playback control is not yet
                // enabled, the zone is not closed. A toast is shown and the dialog opens again.
                if ((isMusicServiceEnabled() || isMultiRoomEnabled()) && !isPlaybackControlEnabled()) {
                    Toast.makeText(context.getApplicationContext(), R.string.Please_Wait, Toast.LENGTH_SHORT).show();
                    showCloseZoneDialog();
                } else {
                    // The zone is stopped only if it is connected, but the module is always
                    // closed.
                    if (zoneController.isZoneConnected(zone)) {
                        stopZone();
                    }
                    closeZone();
                }
            }
        });

        closeDialog = builder.create();
        closeDialog.show();
    }

    private void closeZone() {
        enterLaunchSpeakerOrGroupMode();
        callback.onModuleClosed(getModuleName());
    }

    /**
     * Clears out all temporary switch state.
     */
    private void clearSwitchState() {
        expandCollapseState.setController((Device) null, getModuleName());
        expandCollapseState.setStatus((PlayFiGroup) null, getModuleName());
        expandCollapseState.setSource(ModuleSource.NONE, getModuleName());
    }

    private void stopZone() {
        closePandoraActivity2();
        PlayerManager.getInstance().dispatchCommand(391808,
                new Object[]{"PLACEHOLDER_API_KEY", zone});
        PlayerManager.getInstance().stopZonePlayback(zone);
        zoneController.releaseZone(zone);

        // Counted after releaseZone, so this zone no longer adds to either count.
        boolean bPairedStill = zoneController.getPairedZoneCount() > 0;
        boolean bAttemptingToPair = zoneController.getPairingZoneCount() > 0;
        boolean containsControllerSearchBlockingActions = appSettings.hasActiveKeys();
        AppLog.debug(getModuleName(), "stopZone - unpairing zone: " + zone +
                ", bPairedStill: " + bPairedStill +
                ", bAttemptingToPair: " + bAttemptingToPair + ", containsControllerSearchBlockingActions: " +
                containsControllerSearchBlockingActions);
        // Device search restarts only when no zone is paired, none is pairing, and no active keys
        // are held.
        if (!bPairedStill && !bAttemptingToPair && !containsControllerSearchBlockingActions) {
            AppLog.debug(getModuleName(), "unpairHandling() - startSearchingForPlayFiDevices()");

            zoneController.startSearchingForPlayFiDevices();
        }
        // Switch state is cleared last, after the zone has been released.
        clearSwitchState();
    }

    /**
     * Unlike linkWithDevice, the linked modules are collapsed with no check of the result.
     */
    private void unlinkWithDevice(com.solrovia.playfi.sdk.controller.Device device) {
        AppLog.debug(getModuleName(), "unlinkWithDevice - " + device.getDisplayName());
        try {
            zoneController.unlinkDevice(device, zone);
            // Close the linked modules
            for (String s : device.getLinkedModuleNames()) {
                expandCollapseState.addCollapsedModule(s);
            }
            checkViewsCreated();
        } catch (Device.DeviceException ignored) {
        }
    }

    /**
     * startPairingTimeout stops any running pairing timeout task and starts a new one.
     */
    private void startPairingTimeout() {
        AppLog.debug(getModuleName(), "startPairingTimeoutCounter - " + pairingCounter);
        // Stopping first keeps at most one timeout task. cancel(true) may interrupt the old task's
        // thread.
        stopPairingTimeout();

        adapter = new PairingCounterTask();
        adapter.execute();
    }

    /**
     * stopPairingTimeout cancels the running pairing timeout task if it is not null.
     */
    private void stopPairingTimeout() {
        AppLog.debug(getModuleName(), "stopPairingTimeoutCounter - " + pairingCounter);
        if (adapter != null) {
            adapter.cancel(true);
            adapter = null;
        }
    }

    /**
     * Apply the specified ViewMode and visibility to the header view of the Zone.
     * A "SPEAKERS" mode shows the button holder with the action and add/remove buttons.
     * An "ADD_REMOVE" mode shows only the Done button.
     * A "SWITCH" mode shows only the Cancel button.
     *
     * @param visibility     Visibility of the header view; other parts are only updated when visible.
     * @param headerMode     {@link ViewMode} type of Header view to apply.
     * @param bShowActionBtn Whether to show the action button.
     * @param bShowAddRemove Whether to show the add/remove button.
     * @param headerText     Text to use for the header view
     * @param bSelected      Color used for the header background and the button text.
     */
    private void applyViewMode(int visibility, ViewMode headerMode, boolean bShowActionBtn, boolean bShowAddRemove, String headerText, int bSelected) {
        // Nothing except the header's visibility changes unless visibility is VISIBLE. When
        // hidden, the buttons keep their previous state.
        if (visibility == View.VISIBLE) {
            headerView.setVisibility(View.VISIBLE);
            // bSelected is a color value, not a flag. It colors the header and the enabled button
            // text.
            headerView.setBackgroundColor(bSelected);
            headerTextView.setText(headerText);
            switch (headerMode) {
                case SPEAKERS:
                    buttonHolder.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.GONE);
                    List<Device> devices = zoneController.getZoneDevices(zone, SortOrder.ALPHABETICAL);
                    // editModeEnabled is recomputed only in SPEAKERS mode.
                    editModeEnabled = (null == devices) || (devices.size() <= 1);
                    if (bShowActionBtn) {
                        actionButton.setVisibility(View.VISIBLE);
                        if (editModeEnabled) {
                            actionButton.setTextColor(bSelected);
                        } else {
                            TypedValue typedValue2 = new TypedValue();
                            // With resolveRefs true, resourceId holds the color resource that the
                            // theme attribute points to. That resource is then turned into a
                            // color.
                            context.getTheme()
                                    .resolveAttribute(R.attr.button_curved_translucent_text_color, typedValue2, true);
                            int color = typedValue2.resourceId;
                            actionButton.setTextColor(ContextCompat.getColor(context, color));
                        }
                    } else {
                        actionButton.setVisibility(View.GONE);
                    }

                    if (bShowAddRemove) {
                        addRemoveButton.setVisibility(View.VISIBLE);
                        // In a critical listening zone the add/remove button keeps the selected
                        // color whatever the device count.
                        if ((getZoneType() == ZoneType.CRITICAL_LISTENING_ZONE) || editModeEnabled) {
                            addRemoveButton.setTextColor(bSelected);
                        } else {
                            TypedValue typedValue3 = new TypedValue();
                            context.getTheme()
                                    .resolveAttribute(R.attr.button_curved_translucent_text_color, typedValue3, true);
                            int color = typedValue3.resourceId;
                            addRemoveButton.setTextColor(ContextCompat.getColor(context, color));
                        }
                    } else {
                        addRemoveButton.setVisibility(View.GONE);
                    }
                    break;
                case ADD_REMOVE:
                    buttonHolder.setVisibility(View.GONE);
                    doneButton.setVisibility(View.VISIBLE);
                    doneButton.setText(R.string.Done);
                    break;
                case SWITCH:
                    buttonHolder.setVisibility(View.GONE);
                    doneButton.setVisibility(View.VISIBLE);
                    doneButton.setText(R.string.Cancel);
                    break;
            }
        } else {
            headerView.setVisibility(visibility);
        }
    }

    private void cleanUp() {
        TooltipHelper.dismissTooltip(activity);
        callback.onModuleCleanUp();
    }

    /**
     * Header layouts applied by applyViewMode.
     */
    private enum ViewMode {
        SPEAKERS,
        ADD_REMOVE,
        SWITCH
    }

    enum ZoneType {
        DEFAULT_ZONE,
        CRITICAL_LISTENING_ZONE,
    }


}

package com.solrovia.playfi.speaker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.ControllerEvent;
import com.solrovia.playfi.sdk.controller.ControllerListener2;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.DeviceInfo2;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.PlayFiGroup;
import com.solrovia.playfi.sdk.controller.SortOrder;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.ArtworkListener;
import com.solrovia.playfi.sdk.player.EventListener;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.update.UpdateManager;
import com.solrovia.playfi.speaker.modularlist.ListItemType;
import com.solrovia.playfi.speaker.modularlist.SpeakerItem;
import com.polk.playfi.R;
import com.transitionseverywhere.Transition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows and manages the speaker and group list of a zone.
 */
class ZoneModule extends AbsModule implements ControllerListener2, ArtworkListener, EventListener {

    // Rule values passed to the icon resolver for group members
    private static final Map<SpeakerIconResolver.IconRule, Boolean> defaultRuleValues = new HashMap<>();
    private static final Map<SpeakerIconResolver.IconRule, Boolean> overrideRuleValues = new HashMap<>();

    // Rule values passed to the icon resolver for standalone speakers
    private static final Map<SpeakerIconResolver.IconRule, Boolean> attemptingToPairBySpeaker = new HashMap<>();

    /**
     * Lookups lowercase the device model name first, so entries here only match if they are stored
     * in lower case.
     */
    private static final Set<String> lowerCaseModelNames = new HashSet<>();

    enum ZoneType {
        DEFAULT_ZONE,
        CRITICAL_LISTENING_ZONE
    }

    private enum SearchState {
        SEARCHING_FOR_DEVICES,
        RECONNECT,
        WIFI_IS_OFF,
        CONNECT_TO_WIFI,
        START_SEARCHING
    }

    private enum ViewMode {
        SPEAKERS,
        ADD_REMOVE,
        SWITCH
    }

    protected final PlayFiController zoneController;
    protected final PlayerManager playerController;
    private final Activity activity;

    private final UpdateManager updateChecker;
    private SpeakerIconResolver deviceTextFormatter;
    private final ArrayList<Device> connectedDevices;
    private final ArrayList<PlayFiGroup> connectedGroups;
    private final ArrayList<ControllerEvent> listeners;
    private final ArrayList<Integer> iconColorRes;
    private final Transition.TransitionListener transitionListener;
    private final LoaderManager.LoaderCallbacks<Integer> coachLoaderCallbacks;
    private final SpeakerEnums.ZoneLayout zone;
    private final int dividerColorRes;
    private final int connectTimeoutMs;
    private PlayFiGroup currentGroup;
    private String groupName;
    private EditText nameInput;
    private boolean groupLoaderInitialized;
    private AlertDialog dialogNotConnected;
    private AlertDialog dialogUnpair;
    private AlertDialog primarySpeakerDialog;
    private AlertDialog closeDialog;
    private AlertDialog connectDialog;
    private AlertDialog defaultDeviceNameDialog;
    private AlertDialog createNewGroupDialog;
    private boolean editModeEnabled;

    private void showDefaultDeviceNameDialog() {
        // Dismiss any previous dialog and set to null
        if (defaultDeviceNameDialog != null) {
            defaultDeviceNameDialog.dismiss();
            defaultDeviceNameDialog = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Default_Device_Name);
        builder.setMessage(R.string.Default_Device_Name_Verbose);
        // Not cancelable, so the dialog only closes through one of its two buttons.
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes only the first Search key press so it does not act on the dialog;
                // repeated key events pass through.
                return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Launch device naming activity
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.speaker.rename_activity");
                // Sent through the local broadcast manager, so only receivers in this process that
                // are registered for this action receive it.
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        });
        defaultDeviceNameDialog = builder.create();
        defaultDeviceNameDialog.show();
    }

    private void showGroupConfirmDialog() {
        // Dismiss any previous dialog and set to null
        if (dialogNotConnected != null) {
            dialogNotConnected.dismiss();
            dialogNotConnected = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Are_you_sure);
        builder.setMessage(R.string.Groups_Usually_Have_Two_Or_More_Speakers);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
            }
        });

        builder.setNegativeButton(R.string.No, null);
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showSaveAsGroupDialog();
            }
        });

        dialogNotConnected = builder.create();
        dialogNotConnected.show();
    }

    private void showSaveAsGroupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Save_as_Group);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // This list is captured by the click handler, so a click maps to the groups as they were
        // when the dialog was built, not a fresh fetch.
        final List<PlayFiGroup> savedGroups = zoneController.getSavedGroups();

        final int numberOfGroups = savedGroups.size();

        // Slot 0 holds the create entry and saved group i sits at i + 1. With 3 saved groups the
        // array has 4 entries. A null group leaves its slot null.
        String[] itemsArray = new String[numberOfGroups + 1];
        itemsArray[0] = activity.getString(R.string.Create_Speaker_Group);

        // Add the names of the group names
        for (int i = 0; i < savedGroups.size(); i++) {
            PlayFiGroup playFiGroup = savedGroups.get(i);
            if (playFiGroup != null) {
                itemsArray[i + 1] = playFiGroup.getName();
            }
        }

        builder.setItems(itemsArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                AppLog.info(getModuleName(), "showSaveAsGroupDialog - itemClick - numberOfGroups: " + numberOfGroups + ", which: " + which);

                // Converts the clicked row back to a saved-group index. Row 0 gives -1 and is
                // handled by the create branch.
                int index = which - 1;

                if (which == 0) {
                    // Create Group clicked
                    AppLog.debug(getModuleName(), "showSaveAsGroupDialog - Create Group");
                    // Creation is refused only when the saved count is exactly 20; any other count
                    // opens the name dialog.
                    if (numberOfGroups == 20) {
                        Toast.makeText(activity.getApplicationContext(), R.string.Groups_Maximum_Verbose, Toast.LENGTH_SHORT).show();
                    } else {
                        showCreateNewGroupDialog(null);
                    }
                } else if (index >= 0 && index < savedGroups.size()) {
                    // Group name clicked
                    currentGroup = savedGroups.get(index);
                    if (currentGroup != null) {
                        AppLog.debug(getModuleName(), "showSaveAsGroupDialog - groupToEdit - " + groupName);
                        showOverwriteGroupDialog(currentGroup);
                    }
                }
            }
        });
        dialogUnpair = builder.create();
        dialogUnpair.show();
    }

    /**
     * Used to start the loader that saves the group
     */
    private void startGroupLoader() {
        // Set before the loader starts, so later OK clicks in the create or overwrite dialogs skip
        // starting it again. Nothing in this class clears it.
        groupLoaderInitialized = true;
        // Offsetting by the zone index gives each zone its own loader id. Zone index 2 gives 3003.
        int groupLoaderId = AbsModule.getZoneIndex(zone) + 3001;

        // If a loader with this id already exists, initLoader reuses it instead of starting a new
        // one.
        loaderHost.getLoaderManager().initLoader(groupLoaderId, null, coachLoaderCallbacks);
    }

    private void showCreateNewGroupDialog(String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Speaker_Groups);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
            }
        });
        // The local copy is what the listeners below capture. The field always points at the most
        // recently built input.
        final EditText nameInput = new EditText(context);
        this.nameInput = nameInput;
        if (name != null) {
            nameInput.setText(name);
        }
        // setPadding takes raw pixels, so this padding does not scale with screen density.
        nameInput.setPadding(20, 20, 20, 20);
        nameInput.setSingleLine();
        nameInput.setHint(R.string.Name_Speaker_Group);
        nameInput.setFilters(PlayFiController.getInstance().getNameInputFilters());

        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Posted so the keyboard request runs after the current focus change has finished.
                // It runs on every focus change, whether focus is gained or lost.
                nameInput.post(new Runnable() {

                    @Override
                    public void run() {
                        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });
        nameInput.requestFocus();
        builder.setView(nameInput);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = nameInput.getText().toString();
                AppLog.info(getModuleName(), "showCreateNewGroupDialog - onClick - name: " + name);
                // When this check on the typed name fails, a toast is shown and a fresh empty
                // dialog opens.
                if (c.a.a.b.e.d(name)) {
                    Iterator<PlayFiGroup> previousNames = zoneController.getSavedGroups().iterator();
                    boolean nameChecker = false;
                    while (previousNames.hasNext()) {
                        // The match is exact and case-sensitive, so a name that differs only in
                        // case counts as new.
                        if (previousNames.next().getName().contentEquals(name)) {
                            nameChecker = true;
                            break;
                        }
                    }
                    if (!nameChecker) {
                        // Only the first save starts the loader; later confirmations while it is
                        // set are silently ignored.
                        if (!groupLoaderInitialized) {
                            // Unlike the overwrite path, currentGroup is left null here and only
                            // groupName carries the chosen name.
                            currentGroup = null;
                            groupName = name;
                            AppLog.debug(getModuleName(), "showCreateNewGroupDialog - mGroupName - " + groupName);
                            startGroupLoader();
                        }
                    } else {
                        Toast.makeText(context.getApplicationContext(), R.string.Name_Already_Exists, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, R.string.Enter_Name, Toast.LENGTH_SHORT).show();
                    // Reopening with null discards whatever was typed.
                    showCreateNewGroupDialog(null);
                }
            }
        });
        createNewGroupDialog = builder.create();
        createNewGroupDialog.show();
    }

    private void showOverwriteGroupDialog(PlayFiGroup group) {
        currentGroup = group;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The title is built from the group passed in. The OK handler below reads the currentGroup
        // field instead.
        builder.setTitle(String.format(context.getString(R.string.Save_Item), group.getName()));

        List<Device> removingDevices = group.getDevices();
        String removingDevicesSummary = "";
        for (int i = 0; i < removingDevices.size(); i++) {
            // Joins member names with ", ". Members A and B give "A, B", and an empty group gives
            // "".
            removingDevicesSummary += ((i == 0) ? "" : ", ") + removingDevices.get(i).getName();
        }

        String newDevicesSummary = "";
        ArrayList<Device> newDevices = (ArrayList<Device>) PlayFiController.getInstance().getDevices(prepareListHeightAnimation(), SortOrder.CONNECTED_TO_ZONE);
        if (newDevices != null) {
            for (int i = 0; i < newDevices.size(); i++) {
                newDevicesSummary += ((i == 0) ? "" : ", ") + newDevices.get(i).getName();
            }
        }
        // The first format argument lists the group's current members, the second the devices now
        // in this zone.
        builder.setMessage(String.format(context.getString(R.string.Current_Speakers_New_Speakers), removingDevicesSummary, newDevicesSummary));

        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // currentGroup may have been replaced or cleared by another dialog since this one
                // opened, so it is checked again.
                if (currentGroup != null) {
                    if (!groupLoaderInitialized) {
                        groupName = currentGroup.getName();
                        AppLog.debug(getModuleName(), "showOverwriteGroupDialog - groupToEdit - " + groupName);
                        startGroupLoader();
                    }
                }
            }
        });
        closeDialog = builder.create();
        closeDialog.show();
    }

    /**
     * Used to construct the list items representing the groups and speakers of this zone
     *
     * @param checkSpeakers Set to true to mark speakers that are not compatible with the music service in use
     * @return List of initialized items
     */
    private List<SpeakerItem> buildListItems(boolean checkSpeakers) {

        List<SpeakerItem> speakerObjects = new ArrayList<>();

        int iconCount = 0;

        Resources res = context.getResources();

        PlayerTypes.MusicService currentMsInUse = playerController.getMusicService(zone);

        // Add device groups
        synchronized (connectedGroups) {
            // Groups are listed only when there is also at least one standalone device. With
            // groups but no standalone devices, this section is skipped entirely.
            if (connectedGroups.size() > 0 && connectedDevices.size() > 0) {
                SpeakerItem deviceGroupSeparator = new SpeakerItem(ListItemType.LIST_ITEM_SEPARATOR);
                deviceGroupSeparator.setName(res.getString(R.string.Groups));
                deviceGroupSeparator.setAvailable(false);
                speakerObjects.add(deviceGroupSeparator);

                // The summary icons are scaled to 1.2 times the small text size
                float scaledSize = res.getDimension(R.dimen.generic_small_text_size) * 1.2f;

                iconCount = 0;
                for (int position = 0; position < connectedGroups.size(); position++) {

                    PlayFiGroup group = connectedGroups.get(position);

                    if (group != null) {
                        // A group that is currently being edited is not selectable
                        PlayFiGroup selectedGroup = ZoneEditState.getGroupInEdit(getModuleName());

                        // Groups are matched to the one being edited by name, not by identity.
                        boolean selectable = (selectedGroup == null) || !group.getName().equals(selectedGroup.getName());

                        SpeakerItem groupItem = new SpeakerItem(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT);

                        groupItem.setName(group.getName());

                        // Used for holding the list of group members
                        SpannableStringBuilder busyDeviceSummary = new SpannableStringBuilder();
                        SpannableStringBuilder availableDeviceSummary = new SpannableStringBuilder();
                        SpannableStringBuilder otherDeviceSummary = new SpannableStringBuilder();

                        // Used to hold the number of group members
                        int deviceCountBasedOnServiceInUse = group.getDevices().size();
                        int busyDeviceCount = 0;
                        int incompatibleDeviceCount = 0;

                        // Generate the message string
                        for (Device device : group.getDevices()) {

                            SpannableString deviceNameBuilder = new SpannableString(device.getName());

                            AtomicBoolean iconChanged = new AtomicBoolean(false);
                            AtomicBoolean isTextOverridden = new AtomicBoolean(false);
                            AtomicBoolean isBlocking = new AtomicBoolean(false);
                            StringBuilder summary = new StringBuilder();

                            Drawable deviceIcon = deviceTextFormatter.getDeviceIcon(device, R.color.modular_list_item_icon_default_color, iconChanged, isTextOverridden, summary, isBlocking, null, prepareListHeightAnimation(), defaultRuleValues, overrideRuleValues);

                            // A member that is not compatible with the service in use gets the in-use icon
                            if (checkSpeakers && !isBlocking.get() && !playerController.isDeviceCompatible(device, currentMsInUse, zone)) {
                                deviceIcon = ContextCompat.getDrawable(context, R.drawable.modular_icon_speaker_in_use_blocking);

                                isBlocking.set(true);
                                ++incompatibleDeviceCount;
                            }

                            ImageSpan formattedDeviceIcon;
                            if (deviceIcon != null) {
                                deviceIcon.setBounds(0, 0, (int) scaledSize, (int) scaledSize);
                                formattedDeviceIcon = new ImageSpan(deviceIcon, ImageSpan.ALIGN_BOTTOM);
                            } else {
                                formattedDeviceIcon = null;
                            }

                            if (isBlocking.get()) {

                                deviceNameBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.modular_list_item_secondary_inuse_text_color)), 0, deviceNameBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                ++busyDeviceCount;
                            }

                            // Members with an icon go into the busy or available lists. Members
                            // without one go last, as plain names that keep any color span.
                            if (formattedDeviceIcon != null) {

                                // Busy members are listed first
                                if (isBlocking.get()) {

                                    if (busyDeviceSummary.length() != 0) {
                                        busyDeviceSummary.append(", ");
                                    }

                                    busyDeviceSummary.append("[icon]");
                                    // The six-character placeholder just appended is covered by
                                    // the image span, so the icon is drawn in its place. With "A"
                                    // already present, the text is "A, [icon]" and the span covers
                                    // characters 3 to 9.
                                    busyDeviceSummary.setSpan(formattedDeviceIcon, busyDeviceSummary.length() - "[icon]".length(), busyDeviceSummary.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    busyDeviceSummary.append(" ");
                                    busyDeviceSummary.append(deviceNameBuilder);
                                } else {
                                    if (availableDeviceSummary.length() != 0) {
                                        availableDeviceSummary.append(", ");
                                    }
                                    availableDeviceSummary.append("[icon]");
                                    availableDeviceSummary.setSpan(formattedDeviceIcon, availableDeviceSummary.length() - "[icon]".length(), availableDeviceSummary.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    availableDeviceSummary.append(" ");
                                    availableDeviceSummary.append(deviceNameBuilder);
                                }

                            } else {

                                if (otherDeviceSummary.length() != 0) {
                                    otherDeviceSummary.append(", ");
                                }
                                otherDeviceSummary.append(deviceNameBuilder);
                            }
                        }

                        // An empty group also satisfies this (0 == 0), so it shows the
                        // not-certified message.
                        if (deviceCountBasedOnServiceInUse == incompatibleDeviceCount) {
                            // All devices in the group are incompatible with the service
                            groupItem.setSummary(getNotCertifiedMessage(currentMsInUse));
                            // setOrder receives a color value here: black for a group whose
                            // members are all incompatible.
                            groupItem.setOrder(ContextCompat.getColor(context, android.R.color.black));
                        } else {

                            SpannableStringBuilder summaryBuilder = new SpannableStringBuilder();

                            summaryBuilder.append(busyDeviceSummary);

                            // Separator between the member lists
                            if (busyDeviceSummary.length() != 0 && (availableDeviceSummary.length() != 0 || otherDeviceSummary.length() != 0)) {
                                summaryBuilder.append(", ");
                            }

                            summaryBuilder.append(availableDeviceSummary);

                            // Separator between the member lists
                            if (availableDeviceSummary.length() != 0 && otherDeviceSummary.length() != 0) {
                                summaryBuilder.append(", ");
                            }

                            summaryBuilder.append(otherDeviceSummary);

                            groupItem.setSummary(summaryBuilder);

                        }

                        // The description is the member count as text, for example "3".
                        groupItem.setDescription("" + group.getDevices().size());

                        // A group is busy only when every member is blocking. An empty group
                        // therefore counts as busy.
                        if (deviceCountBasedOnServiceInUse == busyDeviceCount) {
                            groupItem.setBusy(true);
                        }

                        // Create the correct icon
                        Drawable groupIcon;

                        // Busy groups use the default color and do not advance iconCount, so
                        // colored groups keep consecutive colors.
                        if (groupItem.isBusy()) {
                            groupIcon = createDefaultGroupIcon();
                        } else {
                            groupIcon = createGroupIcon(iconCount);
                            iconCount++;
                        }

                        groupItem.setIcon(groupIcon);

                        groupItem.setAvailable(selectable);

                        groupItem.setTag(group);

                        speakerObjects.add(groupItem);
                    }
                }
            }
        }

        // Add standalone devices
        synchronized (connectedDevices) {
            if (connectedDevices.size() > 0) {

                // Don't show Speakers header in Critical Listening zone
                if (getZoneType() == ZoneType.DEFAULT_ZONE) {
                    SpeakerItem deviceSeparator = new SpeakerItem(ListItemType.LIST_ITEM_SEPARATOR);
                    deviceSeparator.setName(res.getString(R.string.Speakers));
                    deviceSeparator.setAvailable(false);
                    speakerObjects.add(deviceSeparator);
                }

                for (int position = 0; position < connectedDevices.size(); position++) {
                    Device device = connectedDevices.get(position);

                    if (device != null) {
                        boolean drawBlockingIcon = false;

                        // A device that is currently being edited is not selectable
                        Device selectedDevice = ZoneEditState.getDeviceInEdit(getModuleName());
                        boolean selectable;
                        if (selectedDevice != null && device.equals(selectedDevice)) {
                            selectable = false;
                        } else {
                            selectable = true;
                        }

                        String deviceStatus = null;

                        // True when the device is not usable in this zone at all
                        boolean isIncompatible = false;

                        // In this zone the checks run in order and the first match wins. A stereo
                        // pair is blocked but not marked incompatible, so it is later colored red
                        // instead of black.
                        if (getZoneType() == ZoneType.CRITICAL_LISTENING_ZONE) {
                            if (device.getKind() == Device.DeviceKind.STEREO_PAIRED_DEVICES) {
                                drawBlockingIcon = true;
                                deviceStatus = context.getString(R.string.Critical_Listening_Stereo_Pair);
                            } else if (device.getProperty(device.getPropertyKey()).equals("1")) {
                                drawBlockingIcon = true;
                                isIncompatible = true;
                                deviceStatus = context.getString(R.string.Device_Not_Compatible);
                            } else if (!device.isSupported()) {
                                String modelName = device.getModelName();

                                // Only listed models are allowed in this zone
                                if (!lowerCaseModelNames.contains(modelName.toLowerCase())) {
                                    drawBlockingIcon = true;
                                    isIncompatible = true;
                                    deviceStatus = context.getString(R.string.Device_Not_Compatible);
                                }
                            }
                        }

                        // Only selectable devices are checked against the service. A failure here
                        // replaces any status message set by the zone checks above.
                        if (checkSpeakers && selectable && !playerController.isDeviceCompatible(device, currentMsInUse, zone)) {
                            deviceStatus = getNotCertifiedMessage(currentMsInUse);
                            isIncompatible = true;
                            drawBlockingIcon = true;
                        }

                        SpeakerItem deviceItem = new SpeakerItem(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT);

                        String deviceName = device.getName();

                        // Used to flag changes in content
                        AtomicBoolean iconChanged = new AtomicBoolean(false);
                        AtomicBoolean isTextOverridden = new AtomicBoolean(false);
                        AtomicBoolean isBlocking = new AtomicBoolean(false);
                        AtomicBoolean isErrorState = new AtomicBoolean(false);
                        StringBuilder summary = new StringBuilder();

                        // Device colors continue from where the group icons stopped. After 2
                        // colored groups, the first colored device uses color index 2, wrapping by
                        // the palette size.
                        int colorIndex = iconCount % SpeakerIconResolver.iconColors.size();
                        int iconColor = SpeakerIconResolver.iconColors.get(colorIndex).intValue();
                        // This icon may be replaced by the blocking icon below. iconChanged still
                        // reflects the resolver, so the color index can advance even then.
                        deviceItem.setIcon(deviceTextFormatter.getDeviceIcon(device, iconColor, iconChanged, isTextOverridden, summary, isBlocking, isErrorState, prepareListHeightAnimation(), SpeakerIconResolver.defaultRules, attemptingToPairBySpeaker));

                        if (drawBlockingIcon) {
                            deviceItem.setSummary(deviceStatus);
                            deviceItem.setIcon(ContextCompat.getDrawable(context, R.drawable.modular_icon_speaker_in_use_blocking));
                            deviceItem.setBusy(true);

                            // Incompatible devices get black text; other blocked devices (stereo
                            // pairs in this zone) get red.
                            int textColorRes = isIncompatible ? android.R.color.black : android.R.color.holo_red_dark;

                            deviceItem.setOrder(ContextCompat.getColor(context, textColorRes));

                        }

                        deviceItem.setSelected(true);

                        // Colored icons advance the icon color index
                        iconCount = iconChanged.get() ? iconCount + 1 : iconCount;

                        // A resolver-reported block can override the color chosen above: red when
                        // in an error state, black otherwise.
                        if (isBlocking.get()) {

                            int textColor = isErrorState.get() ? ContextCompat.getColor(context, android.R.color.holo_red_dark)
                                    : ContextCompat.getColor(context, android.R.color.black);

                            deviceItem.setBusy(true);
                            deviceItem.setOrder(textColor);
                        }

                        // An overridden text replaces the summary, including any status message
                        // set in the blocking branch.
                        if (isTextOverridden.get()) {
                            deviceItem.setSummary(summary.toString());
                        } else {
                            // Append the summary to the name in parenthesis
                            deviceName = summary.length() > 0 ? deviceName + " (" + summary + ")" : deviceName;
                        }

                        deviceItem.setName(deviceName);

                        deviceItem.setAvailable(selectable);

                        deviceItem.setTag(device);

                        speakerObjects.add(deviceItem);
                    }
                }
            }
            return speakerObjects;
        }
    }

    /**
     * Used to dynamically create a colored Drawable for each Device group found in a Zone.
     *
     * @param iconNumber Number of icons created thus far
     * @return Drawable to be assigned to a List Item
     */
    private Drawable createGroupIcon(int iconNumber) {
        // mutate() keeps the tint from affecting other drawables loaded from the same resource.
        Drawable deviceGroupIcon = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.modular_icon_speaker_group).mutate());

        // Pick the color by cycling through the available colors
        int mappedIcon = iconNumber % iconColorRes.size();

        DrawableCompat.setTint(deviceGroupIcon, ContextCompat.getColor(context, iconColorRes.get(mappedIcon).intValue()));

        return deviceGroupIcon;
    }

    /**
     * Creates a group icon in the default color, used for busy groups.
     *
     * @return Default Drawable for a Device Group icon
     */
    private Drawable createDefaultGroupIcon() {
        Drawable deviceGroupIcon = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.modular_icon_speaker_group).mutate());

        DrawableCompat.setTint(deviceGroupIcon, ContextCompat.getColor(context, R.color.modular_list_item_icon_default_color));

        return deviceGroupIcon;
    }

    private boolean isReceiverInvalid(Device device) {

        DeviceInfo2 deviceInfo2 = zoneController.getPlayState(device);

        // True only for a device in the receiver role whose info reports invalid. The info is
        // fetched for every device, including non-receivers.
        return (device.getRole() == SpeakerEnums.DeviceRole.RECEIVER) && !deviceInfo2.isValid();

    }
}

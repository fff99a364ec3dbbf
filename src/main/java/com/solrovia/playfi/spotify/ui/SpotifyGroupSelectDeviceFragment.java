/*
 * Lets the user pick which speakers belong to a Spotify speaker group, either creating a new group
 * or editing the one passed in the fragment arguments, and saves the choice on a background
 * loader. Each list row is rebuilt from the controller's device list and carries its Device as
 * payload. A row is disabled when the device is already in another Spotify group, has an
 * old-generation speaker, is not Spotify certified, or the icon resolver marks it so. Tapping a
 * row changes checkedDevices and numberOfCheckedDevices together. The Done button starts
 * SpotifyGroupLoader under loader id 1001, and its Boolean result either pops back to the groups
 * screen by broadcast or shows a failure dialog.
 */
package com.solrovia.playfi.spotify.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.ControllerEvent;
import com.solrovia.playfi.sdk.controller.ControllerListener2;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiAppCompatActivity;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SortOrder;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.controller.SpeakerGroup;
import com.solrovia.playfi.sdk.update.UpdateManager;
import com.solrovia.playfi.sdk.update.UpdateType;
import com.solrovia.playfi.speaker.SpeakerIconResolver;
import com.solrovia.playfi.widget.BaseDataLoader;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class SpotifyGroupSelectDeviceFragment extends DummyTaskListFragment implements LoaderManager.LoaderCallbacks<Boolean>, ControllerListener2 {
    /**
     * Rule-to-flag table filled once in the static block below and handed unchanged to
     * SpeakerIconResolver.getIcon for every enabled row. Its flags decide which icon rules that
     * call applies.
     */
    private final static Map<SpeakerIconResolver.IconRule, Boolean> RULE_FLAGS = new HashMap<>();

    /**
     * Taken from the shared PlayFiController instance in onAttach. It supplies devices and groups,
     * the update state, and the listener registration.
     */
    private PlayFiController playFiController;

    /**
     * True from startDeviceLoader until handleLoadResult. It is saved with the instance state so a
     * recreated fragment reconnects to a group save that is still running.
     */
    private boolean loaderInitialized;
    private String groupName;
    private SpeakerGroup groupToEdit;
    /**
     * Last device list fetched by getThemeResId or rebuilt from saved state. It is saved so the
     * list can be restored.
     */
    private ArrayList<Device> allDevices;
    /**
     * Devices the user has selected. It starts as the edited group's devices, and onCreateLoader
     * copies it for the loader.
     */
    private ArrayList<Device> checkedDevices;
    /**
     * Maps a device id to the name of the other Spotify group that holds it. Entries are added or
     * removed each time rows are rebuilt, and onItemSelected reads it to name that group in a
     * toast.
     */
    private HashMap<String, String> devicesInOtherGroups;
    /**
     * Counts speakers, not list entries: each device adds the size of its composite id list. A
     * device with two composite ids therefore adds 2 even though it is one row.
     */
    private int numberOfCheckedDevices;
    private SpeakerIconResolver listItemBuilder;
    private AlertDialog maxDevicesDialog;
    private ProgressDialog pleaseWaitDialog;
    private AlertDialog updateRequiredDialog;
    /**
     * Device whose update dialog is open, kept so saveResultSet can store it and restoreResultSet
     * can reopen the same dialog.
     */
    private Device updateRequiredDevice;
    private AlertDialog editFailedDialog;
    /**
     * Time of the last list refresh triggered by a controller event. It starts at 0, so the first
     * such event always refreshes.
     */
    private long lastStateChangeTime;

    private AlertDialog groupWarningDialog;

    static {
        RULE_FLAGS.put(SpeakerIconResolver.IconRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE, false);
        RULE_FLAGS.put(SpeakerIconResolver.IconRule.LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE, true);
        RULE_FLAGS.put(SpeakerIconResolver.IconRule.LIST_ITEM_MCU_UPDATE_RULE, false);
        RULE_FLAGS.put(SpeakerIconResolver.IconRule.LIST_ITEM_CAPRICA_OPTIONAL_UPDATE_RULE, false);
        RULE_FLAGS.put(SpeakerIconResolver.IconRule.LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE, true);
        RULE_FLAGS.put(SpeakerIconResolver.IconRule.LIST_ITEM_SPOTIFY_RULE, false);
        RULE_FLAGS.put(SpeakerIconResolver.IconRule.LIST_ITEM_BLUETOOTH_RULE, false);
        RULE_FLAGS.put(SpeakerIconResolver.IconRule.LIST_ITEM_PAIRED_RULE, false);
        RULE_FLAGS.put(SpeakerIconResolver.IconRule.LIST_ITEM_LINKED_RULE, false);
        RULE_FLAGS.put(SpeakerIconResolver.IconRule.LIST_ITEM_LINE_IN_RULE, false);
        RULE_FLAGS.put(SpeakerIconResolver.IconRule.LIST_ITEM_REAR_CHANNEL_RULE, false);
        RULE_FLAGS.put(SpeakerIconResolver.IconRule.LIST_ITEM_TV_MULTIROOM_RULE, false);
        RULE_FLAGS.put(SpeakerIconResolver.IconRule.LIST_ITEM_IN_UPDATE_RULE, true);
        RULE_FLAGS.put(SpeakerIconResolver.IconRule.LIST_ITEM_EXTERNAL_SOURCE_RULE, false);
        RULE_FLAGS.put(SpeakerIconResolver.IconRule.LIST_ITEM_NAME_BASED_RULE, true);
        RULE_FLAGS.put(SpeakerIconResolver.IconRule.LIST_ITEM_STEREO_RULE, true);
        RULE_FLAGS.put(SpeakerIconResolver.IconRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE, false);
        RULE_FLAGS.put(SpeakerIconResolver.IconRule.LIST_ITEM_DEFAULT_RULE, true);
    }

    @Override
    protected String getLogTag() {
        return "SpotifyGroupSelectDeviceFragment";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        playFiController = PlayFiController.getInstance();
        checkedDevices = new ArrayList<>();
        devicesInOtherGroups = new HashMap<>();
        numberOfCheckedDevices = 0;
        loaderInitialized = false;

        //Check for arguments
        Bundle arguments = getArguments();
        if (arguments != null) {
            groupName = arguments.getString("com.solrovia.playfi.spotify.spotify_group_name_string_arg");
            groupToEdit = (SpeakerGroup) arguments.getSerializable("com.solrovia.playfi.spotify.spotify_group_edit_serializable_arg");
        }

        //Fall back if necessary
        if (groupName == null) {
            groupName = "";
        }

        //Get devices that are already checked
        if (groupToEdit != null) {
            // Pre-selects every device of the edited group and counts its composite ids. For
            // example, a group with one two-id device and one single-id device gives a count of 3
            // with two entries in checkedDevices.
            for (Device device : groupToEdit.getDevices()) {
                numberOfCheckedDevices += device.getCompositeIds().size();
                checkedDevices.add(device);
            }
        }

        AppLog.d(logTag, "onAttach - mGroupName: " + groupName + ", mGroupToEdit: " + groupToEdit);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.generic_loading_list_with_footer_button;
    }

    @Override
    protected View createContentView(final Context themedContext, ViewGroup parent, Bundle savedInstanceState) {
        listItemBuilder = new SpeakerIconResolver(themedContext);

        // Inflate the loading layout
        View layout = super.createContentView(themedContext, parent, savedInstanceState);

        //ActionBar Logic
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setHomeAsUpIndicator(ApplicationSingleton.getInstance()
                        .combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.spotify_ab_icon));
            }
        }

        //Fix the contents of the footer button
        Button button = (Button) layout.findViewById(R.id.button1);
        button.setText(R.string.Done);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.d(logTag, "done button clicked with device count: " + numberOfCheckedDevices);

                // A count of 0 only shows a toast. A count of 1 asks for confirmation first, and
                // the group warning's Yes button then starts the loader. A count of 2 or more
                // saves at once.
                if (numberOfCheckedDevices <= 0) {
                    //If no speakers are selected let's display a toast and let the user know
                    Toast.makeText(getActivity().getApplicationContext(), R.string.Select_Speakers, Toast.LENGTH_SHORT).show();
                } else {
                    if (numberOfCheckedDevices == 1) {
                        //present a dialog indicating only a group with one speaker will be created
                        showGroupWarningDialog();
                    } else {
                        //Start loading here since we have valid num of devices
                        startDeviceLoader();
                    }
                }
            }
        });

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.log(logTag, "onActivityCreated this [" + this + "]");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        playFiController.addVolumeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        playFiController.removeVolumeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (maxDevicesDialog != null) {
            maxDevicesDialog.dismiss();
            maxDevicesDialog = null;
        }
        if (pleaseWaitDialog != null) {
            pleaseWaitDialog.dismiss();
            pleaseWaitDialog = null;
        }
        if (updateRequiredDialog != null) {
            updateRequiredDialog.dismiss();
            updateRequiredDialog = null;
        }
        if (editFailedDialog != null) {
            editFailedDialog.dismiss();
            editFailedDialog = null;
        }
        if (groupWarningDialog != null) {
            groupWarningDialog.dismiss();
            groupWarningDialog = null;
        }
    }

    @Override
    protected CharSequence getTitle() {
        return groupName;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected List<ListItemData> getThemeResId() {
        ArrayList<ListItemData> items = new ArrayList<>();

        allDevices = (ArrayList<Device>) playFiController.getDevices(SpeakerEnums.ZoneLayout.ZONE_0, SortOrder.ALPHABETICAL);

        if (allDevices != null) {
            Resources resources = getResources();
            // Advances only when an enabled row actually shows a colored icon, so the colors cycle
            // over colored rows without gaps left by disabled ones.
            int index = 0;
            for (Device device : allDevices) {
                ListItemData item = new ListItemData(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT_CHECKBOX);

                //name
                String name = device.getName();
                Drawable iconDrawable = null;
                int iconColor;
                String message = null;
                boolean warningMessage = false;

                //find any other groups that may have this device in it
                boolean isInAnotherGroup = false;
                String otherGroupName = null;
                List<SpeakerGroup> allGroups = playFiController.getServiceGroupsOfType(SpeakerGroup.ServiceType.SPOTIFY);
                // Looks only at Spotify groups and skips the group being edited, so its own
                // members never count as belonging to another group. The first other group found
                // wins.
                for (SpeakerGroup speakerGroup : allGroups) {
                    if (groupToEdit != null && speakerGroup.equals(groupToEdit)) {
                        continue;
                    }
                    if (speakerGroup.containsDevice(device)) {
                        isInAnotherGroup = true;
                        otherGroupName = speakerGroup.getName();
                        break;
                    }
                }
                if (isInAnotherGroup) {
                    devicesInOtherGroups.put(device.getId(), otherGroupName);
                } else {
                    // Clears a stale entry when a device has left its other group since the
                    // previous rebuild.
                    devicesInOtherGroups.remove(device.getId());
                }

                Context themedContext = getThemedContext();

                //disable the line if the device is in another group, is of the old generation or is not Spotify certified
                boolean disabled = isInAnotherGroup || isOldGenerationDevice(device) || !device.isSpotifyCertified();

                // Rows disabled here get a fixed icon and a message and skip the resolver.
                // Another-group membership is checked first, so a device that is both grouped
                // elsewhere and uncertified shows the Remove From message.
                if (disabled) {
                    if (isInAnotherGroup) {
                        iconDrawable = ContextCompat.getDrawable(themedContext, R.drawable.modular_icon_speaker_in_another_spotify_group);
                        otherGroupName = devicesInOtherGroups.get(device.getId());
                        String text = getActivity().getApplicationContext().getText(R.string.Remove_From).toString();
                        message = String.format(text, otherGroupName);
                    } else {
                        iconDrawable = ContextCompat.getDrawable(themedContext, R.drawable.modular_icon_speaker_in_use_blocking);
                        message = resources.getString(R.string.Unsupported_Device);
                    }
                } else {
                    // Picks a color by cycling through iconColors. For example, with four colors
                    // and index 5, colorIndex is 1.
                    int colorIndex = index % SpeakerIconResolver.iconColors.size();
                    iconColor = SpeakerIconResolver.iconColors.get(colorIndex);

                    // getIcon reports its extra results through these mutable holders and the
                    // StringBuilder, because it returns only the drawable.
                    AtomicBoolean displayColoredIcon = new AtomicBoolean(false);
                    AtomicBoolean displaySubText = new AtomicBoolean(false);
                    StringBuilder subText = new StringBuilder();
                    AtomicBoolean disabledBoolean = new AtomicBoolean(false);
                    AtomicBoolean warningMessageBoolean = new AtomicBoolean(false);
                    iconDrawable = listItemBuilder.getIcon(device, iconColor, displayColoredIcon, displaySubText, subText, disabledBoolean, warningMessageBoolean, RULE_FLAGS);

                    if (iconDrawable != null) {
                        if (displayColoredIcon.get()) {
                            index++;
                        }

                        if (displaySubText.get()) {
                            message = subText.toString();
                        }
                    }

                    // The resolver can still disable a row that passed the checks above, and it
                    // can ask for a warning tint. Both replace the earlier values.
                    disabled = disabledBoolean.get();
                    warningMessage = warningMessageBoolean.get();
                }

                item.setTitle(name);
                item.setLabel(message);
                // The expanded flag carries the disabled state, and onItemSelected reads it back
                // to tell disabled rows from selectable ones. The collapsed flag carries whether
                // the device is currently selected.
                item.setChecked(true);
                item.setExpanded(disabled);
                int checkboxColor;
                int tintColor = -666;
                // Disabled rows use the disabled checkbox color, tinted red when the resolver
                // flagged a warning and black otherwise. Enabled rows use Spotify green, and the
                // first argument to setTint is false only for disabled rows.
                if (disabled) {
                    if (warningMessage) {
                        checkboxColor = R.color.modular_disabled_checkbox;
                        tintColor = ContextCompat.getColor(themedContext, android.R.color.holo_red_dark);
                    } else {
                        checkboxColor = R.color.modular_disabled_checkbox;
                        tintColor = ContextCompat.getColor(themedContext, android.R.color.black);
                    }
                } else {
                    checkboxColor = R.color.spotify_green_color;
                }
                item.setTint(!disabled, tintColor);
                item.setLeftPadding(ContextCompat.getColor(themedContext, checkboxColor));
                item.setCollapsed(checkedDevices.contains(device));
                item.setPayload(device);
                item.setIcon(iconDrawable);

                items.add(item);
            }
        }

        return items;
    }

    @Override
    protected void onItemSelected(AdapterView<?> adapterView, View view, int position, long id, ListItemData item) {
        Device device = (Device) item.getPayload();

        int numberOfDevicesAttemptingToModify = device.getCompositeIds().size();

        AppLog.d(logTag, "mNumberOfCheckedDevices: " + numberOfCheckedDevices + ", numberOfDevicesAttemptingToModify: " + numberOfDevicesAttemptingToModify);

        boolean notify = true;

        if (!item.getExpanded()) {
            //check if already in the list
            if (checkedDevices.contains(device)) {
                // Removal subtracts the same composite id count that adding it added, keeping
                // numberOfCheckedDevices equal to the sum over checkedDevices.
                numberOfCheckedDevices -= numberOfDevicesAttemptingToModify;
                checkedDevices.remove(device);
            } else {
                // For example, with 14 speakers selected, a device with 3 composite ids gives 17,
                // so the limit dialog appears and nothing changes.
                int newSpeakerTotal = numberOfCheckedDevices + numberOfDevicesAttemptingToModify;
                // a group holds at most 16 speakers
                if (newSpeakerTotal > 16) {
                    showMaxDevicesDialog();
                    return;
                }
                numberOfCheckedDevices += numberOfDevicesAttemptingToModify;
                checkedDevices.add(device);
            }
        } else {
            // The reasons are tested in this order and only the first match is shown. Only when
            // none of them applies is the row taken to be disabled by membership in another group,
            // whose name comes from devicesInOtherGroups.
            notify = false;
            if (isOldGenerationDevice(device)) {
                Toast.makeText(getThemedContext(), R.string.Old_Gen_Device_Spotify_Not_Supported, Toast.LENGTH_SHORT).show();
            } else if (playFiController.isUpdateInProgressForDevice(device)) {
                Toast.makeText(getThemedContext(), R.string.Update_In_Progress, Toast.LENGTH_SHORT).show();
            } else if (ApplicationSingleton.requiresUpdate(device)) {
                showUpdateRequiredDialog(device);
            } else if (!device.isSpotifyCertified()) {
                Toast.makeText(getThemedContext(), R.string.Spotify_Not_Certified, Toast.LENGTH_SHORT).show();
            } else if (playFiController.isAuxiliaryPluggedIntoDevice(device)) {
                Toast.makeText(getThemedContext(), R.string.Unplug_mini_jack_to_use, Toast.LENGTH_SHORT).show();
            } else {
                String groupName = devicesInOtherGroups.get(device.getId());
                showRemoveSpeakerDialog(groupName);
            }
        }

        if (notify) {
            //Resend all the data with update list items
            setItems(getThemeResId());
        }
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);

        final TextView emptyText = (TextView) emptyView;

        emptyText.setText(R.string.No_PlayFi_Devices_Found);

        return emptyView;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Spotify_GroupSelectDevice;
    }

    @Override
    protected void saveResultSet(Bundle outState, String stateBundleName) {
        outState.putSerializable(stateBundleName, allDevices);
        outState.putSerializable("checked_playfi_device_list", checkedDevices);
        outState.putInt("number_of_checked_devices", numberOfCheckedDevices);
        outState.putSerializable("hash_of_devices_in_another_group", devicesInOtherGroups);
        outState.putBoolean("loader_initialized", loaderInitialized);

        if (pleaseWaitDialog != null) {
            outState.putBoolean("please_wait_dialog", pleaseWaitDialog.isShowing());
        }
        if (maxDevicesDialog != null) {
            outState.putBoolean("max_device_dialog", maxDevicesDialog.isShowing());
        }
        if (updateRequiredDialog != null) {
            outState.putBoolean("update_required_dialog", updateRequiredDialog.isShowing());
            outState.putSerializable("update_required_dialog_device", updateRequiredDevice);
        }
        if (editFailedDialog != null) {
            outState.putBoolean("edit_failed_dialog", editFailedDialog.isShowing());
        }
        if (groupWarningDialog != null) {
            outState.putBoolean("group_warning_dialog", groupWarningDialog.isShowing());
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String stateBundleName) {
        ArrayList<Device> devices;
        Serializable serializable = savedInstanceState.getSerializable(stateBundleName);
        devices = new ArrayList<>();

        copyDevices(serializable, devices);

        allDevices = devices;
        checkedDevices = (ArrayList<Device>) savedInstanceState.getSerializable("checked_playfi_device_list");
        numberOfCheckedDevices = savedInstanceState.getInt("number_of_checked_devices", 0);
        devicesInOtherGroups = (HashMap<String, String>) savedInstanceState.getSerializable("hash_of_devices_in_another_group");

        loaderInitialized = savedInstanceState.getBoolean("loader_initialized");
        if (loaderInitialized) {
            AppLog.log(logTag, "onRestoreDataSet - GROUP");
            startDeviceLoader();
        }

        boolean saveStateDeviceRetrievalInProgress = savedInstanceState.getBoolean("please_wait_dialog", false);
        boolean saveStateMaxReached = savedInstanceState.getBoolean("max_device_dialog", false);
        boolean saveStateUpdateRequired = savedInstanceState.getBoolean("update_required_dialog", false);
        boolean editFailed = savedInstanceState.getBoolean("edit_failed_dialog", false);
        boolean groupWarning = savedInstanceState.getBoolean("group_warning_dialog", false);

        // This is an else-if chain, so at most one dialog is reopened, with the wait dialog taking
        // priority.
        if (saveStateDeviceRetrievalInProgress) {
            showPleaseWaitDialog();
        } else if (saveStateMaxReached) {
            showMaxDevicesDialog();
        } else if (saveStateUpdateRequired) {
            updateRequiredDevice = (Device) savedInstanceState.getSerializable("update_required_dialog_device");
            assert updateRequiredDevice != null;
            showUpdateRequiredDialog(updateRequiredDevice);
        } else if (editFailed) {
            showOperationFailedDialog();
        } else if (groupWarning) {
            showGroupWarningDialog();
        }
    }

    @SuppressWarnings("unchecked")
    private void copyDevices(Serializable serializable, ArrayList<Device> devices) {
        if (serializable instanceof ArrayList) {
            for (int i = 0; i < ((ArrayList<Device>) serializable).size(); i++) {
                Object object = ((ArrayList<Device>) serializable).get(i);
                if (object instanceof Device) {
                    devices.add((Device) object);
                }
            }
        }
    }

    @Override
    protected boolean shouldShowLoadingProgress() {
        return false;
    }

    @Override
    public void onControllerEvent(ControllerEvent controllerEvent, String additionalInformation, SpeakerEnums.ZoneLayout zoneLayout) {
        switch (controllerEvent) {
            case FOUND_DEVICES:
            case NETWORK_HAS_CHANGED: {
                if (System.currentTimeMillis() - lastStateChangeTime > 5000) {
                    lastStateChangeTime = System.currentTimeMillis();
                    AppLog.d(logTag, "stateChanged - " + controllerEvent);

                    FragmentActivity activity = getActivity();
                    if (activity != null && isAdded()) {
                        setItems(getThemeResId());
                    }
                }
                break;
            }
        }
    }

    /**
     * The 16 formatted into the message must match the limit checked in onItemSelected. The single
     * button only closes the dialog.
     */
    private void showMaxDevicesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.warning_icon_yellow);
        builder.setTitle(R.string.Max_Devices_in_Use);
        String text = getActivity().getApplicationContext().getText(R.string.Max_Devices_in_Use_Verbose).toString();
        String message = String.format(text, 16);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.cancel, null);
        maxDevicesDialog = builder.create();
        maxDevicesDialog.show();
    }

    /**
     * Remembers the device for state saving and replaces any open update dialog. On confirmation,
     * no internet shows the activity's internet-lost dialog. Otherwise one of two broadcasts asks
     * the main flow to handle updates. Nothing happens when no update is available and the
     * device's status is NO_UPDATE.
     */
    private void showUpdateRequiredDialog(final Device device) {
        updateRequiredDevice = device;

        FragmentActivity activity = getActivity();

        //clean up if necessary
        if (updateRequiredDialog != null) {
            updateRequiredDialog.dismiss();
            updateRequiredDialog = null;
        }

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (!playFiController.isInternetAvailable()) {
                    if (getActivity() instanceof PlayFiAppCompatActivity) {
                        ((PlayFiAppCompatActivity) getActivity()).showInternetLostDialog();
                    }
                } else {
                    UpdateManager updateManager = UpdateManager.getInstance();
                    if (updateManager.isAvailable()) {
                        //inform the main flow to reevaluate updates
                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.playfi.spotify.spotify_transition_to_main_menu_and_start_update_available");
                        getBroadcastManager().sendBroadcast(intent);
                    } else {
                        if (updateManager.getUpdateStatusFor(device) != UpdateType.NO_UPDATE) {
                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.playfi.spotify.spotify_transition_to_main_menu_and_start_update");
                            getBroadcastManager().sendBroadcast(intent);
                        }
                    }
                }
            }
        };

        // suggest update logic
        updateRequiredDialog = ApplicationSingleton.getInstance()
                .getDefaultUpdateRequiredDialog(activity, onClickListener, null);

        updateRequiredDialog.show();
    }

    /**
     * Shows a short toast rather than a dialog, formatting the other group's name into the text.
     */
    private void showRemoveSpeakerDialog(String groupName) {
        String text = getActivity().getApplicationContext().getText(R.string.Remove_Speaker_Before_Adding).toString();
        String message = String.format(text, groupName);

        Toast.makeText(getThemedContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        AppLog.d(logTag, "onCreateLoader called");
        showPleaseWaitDialog();
        ArrayList<Device> devices = new ArrayList<>(checkedDevices);
        return new SpotifyGroupLoader(getActivity(), groupName, devices, groupToEdit);
    }

    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean newGroupFlag) {
        handleLoadResult(loader, newGroupFlag);
    }

    /**
     * Dismisses the wait dialog, clears loaderInitialized, and destroys loader 1001 so a later
     * Done press creates a fresh loader instead of reusing this finished one. A true result
     * broadcasts a pop back to SpotifyGroupsFragment, and false shows the failure dialog.
     */
    public void handleLoadResult(Loader<Boolean> loader, Boolean newGroupFlag) {
        AppLog.d(logTag, "onLoadFinished called");
        dismissPleaseWaitDialog();
        loaderInitialized = false;
        getLoaderManager().destroyLoader(1001);
        if (newGroupFlag) {
            //If successful, pop back to the Groups Fragment
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.spotify.spotify_pop_to_specified_tag");
            intent.putExtra("com.solrovia.playfi.spotify.spotify_pop_tag", "SpotifyGroupsFragment");
            getBroadcastManager().sendBroadcast(intent);
        } else {
            // show a dialog indicating the operation failed.
            showOperationFailedDialog();
        }
    }

    @Override
    public void onLoaderReset(Loader<Boolean> loader) {
        AppLog.d(logTag, "onLoaderReset called");
    }

    /**
     * The flag is set before initLoader so a state save at any point during the load records that
     * it should resume. The id must match the one destroyed in handleLoadResult.
     */
    private void startDeviceLoader() {
        loaderInitialized = true;
        getLoaderManager().initLoader(1001, null, this);
    }

    /**
     * Replaces any existing wait dialog. The dialog is not cancelable, and its key listener
     * consumes the first press of the search key.
     */
    private void showPleaseWaitDialog() {
        dismissPleaseWaitDialog();
        pleaseWaitDialog = new ProgressDialog(getActivity());
        pleaseWaitDialog.setMessage(getString(R.string.Please_Wait));
        pleaseWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pleaseWaitDialog.setCancelable(false);
        pleaseWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        pleaseWaitDialog.show();
    }

    private void dismissPleaseWaitDialog() {
        if (pleaseWaitDialog != null) {
            pleaseWaitDialog.dismiss();
            pleaseWaitDialog = null;
        }
    }

    /**
     * Replaces any earlier failure dialog so only one is tracked in editFailedDialog for state
     * saving and onDestroy.
     */
    private void showOperationFailedDialog() {
        if (editFailedDialog != null) {
            editFailedDialog.dismiss();
            editFailedDialog = null;
        }

        Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.Operation_Failed);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setPositiveButton(R.string.OK, null);
        editFailedDialog = builder.create();
        editFailedDialog.show();
    }

    /**
     * Confirms a single-speaker group. Yes starts the save, and No only closes the dialog.
     */
    private void showGroupWarningDialog() {
        if (groupWarningDialog != null) {
            groupWarningDialog.dismiss();
            groupWarningDialog = null;
        }

        Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Are_you_sure);
        builder.setMessage(R.string.Groups_Usually_Have_Two_Or_More_Speakers);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setNegativeButton(R.string.No, null);
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startDeviceLoader();
            }
        });
        groupWarningDialog = builder.create();
        groupWarningDialog.show();
    }

    /**
     * Returns true as soon as any composite id of the device has speaker type "1". A device with
     * no composite ids returns false.
     */
    private boolean isOldGenerationDevice(Device device) {
        for (String uid : device.getCompositeIds()) {
            String type = device.getSpeakerType(uid);
            if (type.equals("1")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Background loader that performs the add or edit and returns true on success. It is static so
     * it holds no reference to the fragment, and all its inputs are passed to the constructor.
     */
    private static class SpotifyGroupLoader extends BaseDataLoader {
        private final String groupName;
        private final ArrayList<Device> devices;
        private final SpeakerGroup groupToEdit;

        @Override
        public Object loadInBackground() {
            return performGroupUpdate();
        }

        SpotifyGroupLoader(Context context, String groupName, ArrayList<Device> devices, SpeakerGroup groupToEdit) {
            super(context);
            this.groupName = groupName;
            this.devices = devices;
            this.groupToEdit = groupToEdit;
        }

        @Override
        public String getLogTag() {
            return "SpotifyGroupAsyncTaskLoader";
        }

        /**
         * Edit mode computes which devices were removed and which were added with set differences,
         * which rely on Device equality. It calls editServiceGroup only when either set is
         * non-empty, so an unchanged selection returns true without contacting the speakers.
         * Create mode always calls addServiceGroup with the Spotify type and the group name. A
         * false return or a DeviceException from either call yields false.
         */
        public Boolean performGroupUpdate() {
            String logTag = getLogTag();

            AppLog.d(logTag, "loadInBackground called");

            boolean result = true;


            if (groupToEdit != null) {
                // devices removed from the group
                Set<Device> deviceDifferences = new LinkedHashSet<>();
                deviceDifferences.addAll(groupToEdit.getDevices());
                deviceDifferences.removeAll(devices);

                // devices added to the group
                Set<Device> deviceAdded = new LinkedHashSet<>();
                deviceAdded.addAll(devices);
                deviceAdded.removeAll(groupToEdit.getDevices());

                // save the updated values only if something changed
                if (deviceDifferences.size() != 0 || deviceAdded.size() != 0) {
                    try {
                        if (!(PlayFiController.getInstance().editServiceGroup(groupToEdit, devices, 30))) {
                            result = false;
                        }
                    } catch (Device.DeviceException e) {
                        result = false;
                    }
                }
            } else {
                try {
                    if (!(PlayFiController.getInstance().addServiceGroup(SpeakerGroup.ServiceType.SPOTIFY, groupName, devices, 30))) {
                        result = false;
                    }
                } catch (Device.DeviceException e) {
                    result = false;
                }
            }
            return result;
        }
    }
}

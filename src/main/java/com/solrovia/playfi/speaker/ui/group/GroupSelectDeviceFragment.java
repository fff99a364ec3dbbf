/*
 * Shows every zone-0 device as a checkable row so the user can pick the members of a new speaker
 * group, or change the members of a group passed in the arguments, and then saves the group. Each
 * tap updates a selected-device list and a running count of composite ids, which is capped at 16
 * per group, and the list is rebuilt from the controller. The Done button checks the group limit
 * of 20 and the selection size, then starts a loader that saves the group. While the loader runs a
 * blocking progress dialog is shown. When it finishes, a toast appears and a broadcast returns the
 * user to the groups screen. The selection, the loader state and whichever dialog is showing are
 * saved and restored across recreation.
 */
package com.solrovia.playfi.speaker.ui.group;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.ControllerEvent;
import com.solrovia.playfi.sdk.controller.ControllerListener2;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiAppCompatActivity;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.PlayFiGroup;
import com.solrovia.playfi.sdk.controller.SortOrder;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.update.UpdateManager;
import com.solrovia.playfi.sdk.update.UpdateType;
import com.solrovia.playfi.speaker.SpeakerIconResolver;
import com.solrovia.playfi.speaker.ui.group.loader.GroupUpdateLoader;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lets the user select the devices of a new group and saves it. Also handles modification of existing groups.
 */

public class GroupSelectDeviceFragment extends DummyTaskListFragment implements LoaderManager.LoaderCallbacks, ControllerListener2 {

    /**
     * Shared controller singleton that supplies the devices and groups and delivers the events
     * handled in onControllerEvent.
     */
    private PlayFiController controller;
    private ProgressDialog pleaseWaitDialog;
    private LocalBroadcastManager broadcastManager;
    /**
     * Latest device list from the controller in alphabetical order; it is null when the controller
     * returned none.
     */
    private ArrayList<Device> allDevices;
    /**
     * Devices the user has selected, matched with contains/remove, so Device equality decides
     * whether a tapped row is treated as selected.
     */
    private ArrayList<Device> checkedDevices;
    /**
     * Sum of getCompositeIds().size() over checkedDevices rather than the number of entries; a
     * device with two composite ids adds 2. This sum is checked against the limit of 16.
     */
    private int checkedDeviceCount;
    private String groupName;
    /**
     * Group being edited; null means a new group is being created, and in that case the 20-group
     * limit applies.
     */
    private PlayFiGroup groupToEdit;
    private AlertDialog maxDevicesDialog;
    private AlertDialog maxGroupsDialog;
    private AlertDialog groupWarningDialog;
    private AlertDialog updateRequiredDialog;
    /**
     * Device whose update dialog was shown last; it is saved so the dialog can be rebuilt for the
     * same device.
     */
    private Device updateRequiredDevice;
    /**
     * Time of the last list refresh caused by a controller event, used to throttle refreshes to
     * one per 5 seconds.
     */
    private long lastUpdateTime;
    /**
     * True once the save loader has been started; restoreResultSet uses it to reconnect to that
     * loader after recreation.
     */
    private boolean loaderInitialized;
    private SpeakerIconResolver itemHelper;
    /**
     * Per-rule flags handed to the icon resolver on every getIcon call; the map is static, so it
     * is shared by all instances and filled once when the class loads.
     */
    private static final Map<SpeakerIconResolver.IconRule, Boolean> ruleFlags;

    static {
        ruleFlags = new HashMap<SpeakerIconResolver.IconRule, Boolean>();
        ruleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE, false);
        ruleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE, false);
        ruleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_MCU_UPDATE_RULE, false);
        ruleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_CAPRICA_OPTIONAL_UPDATE_RULE, true);
        ruleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE, true);
        ruleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_SPOTIFY_RULE, false);
        ruleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_BLUETOOTH_RULE, false);
        ruleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_PAIRED_RULE, false);
        ruleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_LINKED_RULE, false);
        ruleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_LINE_IN_RULE, false);
        ruleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_REAR_CHANNEL_RULE, false);
        ruleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_TV_MULTIROOM_RULE, false);
        ruleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_IN_UPDATE_RULE, false);
        ruleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_EXTERNAL_SOURCE_RULE, false);
        ruleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_NAME_BASED_RULE, true);
        ruleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_STEREO_RULE, true);
        ruleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE, true);
        ruleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_DEFAULT_RULE, true);
    }

    // ========== OVERRIDDEN METHODS ========== //

    @Override
    protected String getLogTag() {
        return "PlayFiGroupSelectDeviceFragment";
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Starts with an empty selection; when editing, it is seeded with the group's current
        // devices and their composite-id total.
        controller = PlayFiController.getInstance();
        broadcastManager = LocalBroadcastManager.getInstance(activity);
        checkedDevices = new ArrayList<>();
        checkedDeviceCount = 0;
        loaderInitialized = false;

        Bundle args = getArguments();
        if (args != null) {
            groupName = args.getString("com.solrovia.playfi.speaker.playfi_group_name_string_arg");
            groupToEdit = (PlayFiGroup) args.getSerializable("com.solrovia.playfi.speaker.playfi_group_edit_serializable_arg");
        }
        // Falls back to an empty name so the title and the saved-group toast never receive null.
        if (groupName == null) {
            groupName = "";
        }
        if (groupToEdit != null) {
            List<Device> devices = groupToEdit.getDevices();
            // Example: a group with one device of one id and one device of two ids starts with a
            // count of 3.
            for(Device device : devices) {
                checkedDeviceCount += device.getCompositeIds().size();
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
    protected View createContentView(final Context context, ViewGroup parent, Bundle savedInstanceState) {
        // The resolver is created before the list content is built, because getThemeResId uses it
        // for every row.
        itemHelper = new SpeakerIconResolver(context);
        View view = super.createContentView(context, parent, savedInstanceState);
        Button button = (Button) view.findViewById(R.id.button1);
        button.setText(R.string.Done);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<PlayFiGroup> list = controller.getGroups();
                AppLog.d(logTag, "done button clicked with device count: " + checkedDeviceCount + ", groupList: " + (list != null ? list.size() : null) + ", mGroupToEdit: " + groupToEdit);
                // Order matters: the group limit is checked first, and only for new groups, so
                // edits still work at 20 groups. Example: 20 existing groups and groupToEdit null
                // show the limit dialog whatever is selected. A count of exactly 1 asks for
                // confirmation, a higher count saves at once, and 0 only shows a toast.
                if (groupToEdit == null && list != null && list.size() >= 20) {
                    showMaxGroupsDialog();
                } else if (checkedDeviceCount > 0) {
                    if (checkedDeviceCount == 1) {
                        showGroupWarningDialog();
                    } else {
                        startLoader();
                    }
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.Select_Speakers, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.log(logTag, "onActivityCreated this [" + this + "]");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this fragment as a controller listener while it is resumed; onPause removes
        // the registration, so list refreshes from controller events happen only in the
        // foreground.
        controller.addVolumeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        controller.removeVolumeListener(this);
    }

    @Override
    public void onDestroy() {
        // Dismisses and clears every dialog that is still open so none outlives the fragment.
        super.onDestroy();
        if (maxDevicesDialog != null) {
            maxDevicesDialog.dismiss();
            maxDevicesDialog = null;
        }

        if (maxGroupsDialog != null) {
            maxGroupsDialog.dismiss();
            maxGroupsDialog = null;
        }

        if (groupWarningDialog != null) {
            groupWarningDialog.dismiss();
            groupWarningDialog = null;
        }

        if (pleaseWaitDialog != null) {
            pleaseWaitDialog.dismiss();
            pleaseWaitDialog = null;
        }

        if (updateRequiredDialog != null) {
            updateRequiredDialog.dismiss();
            updateRequiredDialog = null;
        }
    }

    @Override
    protected CharSequence getTitle() {
        // Title is the group name taken from the arguments, or empty when none was given.
        return groupName;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Brandable_Fragment;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected Drawable getCurrentItem() {
        // Combines a back arrow with the groups icon. mutate() keeps the tint from changing other
        // drawables that share the same resource state.
        Drawable icon = ApplicationSingleton.getInstance().combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.ic_settings_speaker_groups);
        final Drawable wrappedIcon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(wrappedIcon, ContextCompat.getColor(getActivity(), R.color.modular_menu_icon_color));
        return wrappedIcon;
    }

    /**
     * Builds one checkbox row per device, fetching the device list fresh from the controller on
     * each call; it is called again after every tap and throttled event.
     */
    @Override
    protected List<ListItemData> getThemeResId() {
        ArrayList<ListItemData> list = new ArrayList<>();
        allDevices = (ArrayList<Device>) controller.getDevices(SpeakerEnums.ZoneLayout.ZONE_0, SortOrder.ALPHABETICAL);
        if (allDevices != null) {
            final Context context = getThemedContext();
            int count = 0;
            for(Device device : allDevices){
                ListItemData item = new ListItemData(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT_CHECKBOX);
                // Row colors cycle through iconColors, and the index advances only for rows whose
                // icon needed an image. With 3 colors and devices A (image), B (no image), C
                // (image), A gets color 0, B gets color 1, C also gets color 1, and the count ends
                // at 2.
                int currentColorId = count % SpeakerIconResolver.iconColors.size();
                int currentColor = SpeakerIconResolver.iconColors.get(currentColorId);

                // These holders are out-parameters: getIcon fills them to report whether an image
                // was used, whether a label was built into the builder, and whether and how the
                // icon should be tinted.
                AtomicBoolean imageRequired = new AtomicBoolean(false);
                AtomicBoolean punctuationRequired = new AtomicBoolean(false);
                StringBuilder builder = new StringBuilder();
                AtomicBoolean needsTint = new AtomicBoolean(false);
                AtomicBoolean invertTint = new AtomicBoolean(false);

                Drawable drawable = itemHelper.getIcon(device, currentColor,
                        imageRequired, punctuationRequired, builder, needsTint, invertTint, ruleFlags);

                String label = null;
                if(drawable != null) {
                    if (imageRequired.get()) {
                        count++;
                    }
                    // Keeps its initial value when no tint is needed; in that case setTint
                    // receives true as its first argument.
                    int tintColor = -666;
                    if (needsTint.get()) {
                        // An inverted tint uses dark red and a normal tint uses black.
                        if (invertTint.get()) {
                            tintColor = ContextCompat.getColor(context, android.R.color.holo_red_dark);
                        } else {
                            tintColor = ContextCompat.getColor(context, android.R.color.black);
                        }
                    }
                    item.setTint(!needsTint.get(), tintColor);
                    // The label text from the builder is used only when the resolver asks for it;
                    // otherwise the row has no label.
                    if (punctuationRequired.get()) {
                        label = builder.toString();
                    }
                }

                item.setTitle(device.getName());
                item.setLabel(label);
                item.setChecked(true);
                item.setIcon(drawable);
                // The selection state of the row goes through setCollapsed, taken from
                // checkedDevices; setChecked is set to true on every row.
                item.setCollapsed(checkedDevices.contains(device));
                item.setPayload(device);
                list.add(item);
            }
        }
        return list;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {
        // The row payload is the Device set in getThemeResId, and its composite-id count is what
        // gets added or subtracted.
        Device device = (Device) item.getPayload();
        final int numberOfDevicesAttemptingToModify = device.getCompositeIds().size();
        AppLog.d(logTag, "mNumberOfCheckedDevices: " + checkedDeviceCount + ", numberOfDevicesAttemptingToModify: " + numberOfDevicesAttemptingToModify);
        // A device that needs an update opens the update dialog and never changes the selection;
        // the list is still rebuilt afterwards.
        if (ApplicationSingleton.requiresUpdate(device)) {
            showUpdateRequiredDialog(device);
        } else if (checkedDevices.contains(device)) {
            checkedDeviceCount -= numberOfDevicesAttemptingToModify;
            checkedDevices.remove(device);
        } else if (checkedDeviceCount + numberOfDevicesAttemptingToModify > 16) {
            showMaxDevicesDialog();
            return;
        } else {
            checkedDeviceCount += numberOfDevicesAttemptingToModify;
            checkedDevices.add(device);
        }

        setItems(getThemeResId());
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) view).setText(R.string.No_PlayFi_Devices_Found);
        return view;
    }

    @Override
    protected void saveResultSet(Bundle outState, String KEY_RESULT_SET) {
        // A dialog flag is written only when that dialog object exists; on restore a missing key
        // reads as false.
        outState.putSerializable(KEY_RESULT_SET, allDevices);
        outState.putSerializable("checked_playfi_device_list", checkedDevices);
        outState.putInt("number_of_checked_devices", checkedDeviceCount);
        outState.putBoolean("loader_initialized", loaderInitialized);

        if (pleaseWaitDialog != null) {
            outState.putBoolean("please_wait_dialog", pleaseWaitDialog.isShowing());
        }

        if (maxDevicesDialog != null) {
            outState.putBoolean("max_device_dialog", maxDevicesDialog.isShowing());
        }

        if (maxGroupsDialog != null) {
            outState.putBoolean("maximum_groups_dialog", maxGroupsDialog.isShowing());
        }

        if (groupWarningDialog != null) {
            outState.putBoolean("group_warning_dialog", groupWarningDialog.isShowing());
        }

        if (updateRequiredDialog != null) {
            outState.putBoolean("update_required_dialog", updateRequiredDialog.isShowing());
            // The device is saved whenever the update dialog object exists, even if the dialog is
            // no longer showing.
            outState.putSerializable("update_required_dialog_device", updateRequiredDevice);
        }
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String KEY_RESULT_SET) {
        ArrayList<Device> deviceList = new ArrayList<>();
        // Only Device elements of a restored ArrayList are kept, so a missing or differently typed
        // value leaves allDevices empty.
        copyDevices(savedInstanceState.getSerializable(KEY_RESULT_SET), deviceList);
        allDevices = deviceList;
        checkedDevices = (ArrayList<Device>) savedInstanceState.getSerializable("checked_playfi_device_list");
        checkedDeviceCount = savedInstanceState.getInt("number_of_checked_devices", 0);
        loaderInitialized = savedInstanceState.getBoolean("loader_initialized");
        // Calling initLoader with the same id reuses an existing loader, so a save that was
        // running before recreation reports to this instance.
        if (loaderInitialized) {
            AppLog.log(logTag, "onRestoreDataSet - GROUP");
            startLoader();
        }

        boolean pleaseWaitDialog = savedInstanceState.getBoolean("please_wait_dialog", false);
        boolean maxDevicesDialog = savedInstanceState.getBoolean("max_device_dialog", false);
        boolean maxGroupsDialog = savedInstanceState.getBoolean("maximum_groups_dialog", false);
        boolean groupWarningDialog = savedInstanceState.getBoolean("group_warning_dialog", false);
        boolean updateRequiredDialog = savedInstanceState.getBoolean("update_required_dialog", false);
        updateRequiredDevice = (Device) savedInstanceState.getSerializable("update_required_dialog_device");

        // At most one dialog is shown again, chosen in this priority order. The update dialog also
        // needs its saved device.
        if (pleaseWaitDialog) {
            showPleaseWaitDialog();
        } else if (maxDevicesDialog) {
            showMaxDevicesDialog();
        } else if (maxGroupsDialog) {
            showMaxGroupsDialog();
        } else if (groupWarningDialog) {
            showGroupWarningDialog();
        } else if (updateRequiredDialog && updateRequiredDevice != null) {
            showUpdateRequiredDialog(updateRequiredDevice);
        }
    }

    /** Copies the devices of a restored list into the given list. */
    private void copyDevices(Serializable devices, ArrayList<Device> list) {
        // Anything that is not an ArrayList, null included, adds nothing to the list.
        if (devices instanceof ArrayList<?>) {
            for(int index = 0; index < ((List<?>) devices).size(); index++) {
                Object device = ((List<?>) devices).get(index);
                if (device instanceof Device) {
                    list.add((Device) device);
                }
            }
        }
    }

    @Override
    protected boolean shouldShowLoadingProgress() {
        return false;
    }

    // ========= IMPLEMENTED METHODS ========= //

    @Override
    public void onControllerEvent(ControllerEvent event, String targetUDN, SpeakerEnums.ZoneLayout zoneLayout) {
        switch (event) {
            case FOUND_DEVICES:
            case NETWORK_HAS_CHANGED:
                // Example: after a refresh at time T, further events until T+5000 ms are ignored,
                // and the first event after that rebuilds the list. Because lastUpdateTime starts
                // at 0, the first event always refreshes. Events of other types are ignored.
                if (System.currentTimeMillis() - lastUpdateTime > 5000) { // 5 seconds
                    lastUpdateTime = System.currentTimeMillis();
                    setItems(getThemeResId());
                }
                break;
        }
    }

    private void startLoader() {
        // The flag is set before initLoader so that a save started now is picked up again after
        // recreation.
        loaderInitialized = true;
        // Id 2001 identifies the group-save loader. A second call reuses the same loader instead
        // of starting another save.
        this.getLoaderManager().initLoader(2001, null, this);
    }

    private void showMaxDevicesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.warning_icon_yellow);
        builder.setTitle(R.string.Max_Devices_in_Use);
        // The limit of 16 is filled into the localized message so it matches the check in
        // onItemSelected.
        String max = String.format(getActivity().getApplicationContext().getText(R.string.Max_Devices_in_Use_Verbose).toString(), 16);
        builder.setMessage(max);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.cancel, null);
        maxDevicesDialog = builder.create();
        maxDevicesDialog.show();
    }

    private void showUpdateRequiredDialog(final Device device) {
        // Any earlier update dialog is dismissed first so only one is ever open, and the device is
        // remembered for state saving.
        updateRequiredDevice = device;
        final FragmentActivity activity = getActivity();
        if (updateRequiredDialog != null) {
            updateRequiredDialog.dismiss();
            updateRequiredDialog = null;
        }
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without Wi-Fi, the host activity is sent back to its Wi-Fi-lost dialog and no
                // update screen is requested.
                if (!controller.isWifiConnected()) {
                    if (getActivity() instanceof PlayFiAppCompatActivity) {
                        ((PlayFiAppCompatActivity) getActivity()).resetToWifiLostDialog();
                    }
                    return;
                }
                UpdateManager updateManager = UpdateManager.getInstance();
                UpdateType type = updateManager.getUpdateStatusFor(device);
                // A device that is no longer supported, or an update manager reporting an
                // available update, opens the update-available screen. Any other status except
                // NO_UPDATE opens the device software update screen. NO_UPDATE with nothing
                // available broadcasts nothing.
                if (type == UpdateType.NO_LONGER_SUPPORTED || updateManager.isAvailable()) {
                    final Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.speaker.ui.update.update_available_fragment");
                    broadcastManager.sendBroadcast(intent);
                } else if (type != UpdateType.NO_UPDATE) {
                    final Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.speaker.ui.update.update_playfi_device_software_fragment");
                    broadcastManager.sendBroadcast(intent);
                }
            }
        };
        AlertDialog dialog = ApplicationSingleton.getInstance().getMcuUpdateDialog(activity, device, cancelListener);
        updateRequiredDialog = dialog;
        dialog.show();
    }

    @Override
    public void onLoadFinished(Loader loader, Object object) { onGroupSaveFinished((Loader<Integer>) loader, (Integer) object);}
    public void onGroupSaveFinished(Loader<Integer> loader, Integer data) {
        AppLog.d(logTag, "onLoadFinished called");
        // The integer result is not read. Every finish dismisses the wait dialog, shows the
        // saved-group toast and asks the host to pop back to the groups fragment.
        dismissPleaseWaitDialog();
        String message = String.format(getString(R.string.Group_has_been_saved), groupName);
        Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG).show();
        final Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.spotify.pop_to_specified_tag");
        intent.putExtra("com.solrovia.playfi.spotify.pop_tag_arg", "PlayFiGroupsFragment");
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        AppLog.d(logTag, "onLoaderReset called");
    }

    @Override
    public Loader<Integer> onCreateLoader(int loaderId, Bundle args) {
        AppLog.d(logTag, "onCreateLoader called");
        showPleaseWaitDialog();
        return new GroupUpdateLoader(getActivity(), groupName, checkedDevices, groupToEdit);
    }

    private void showPleaseWaitDialog() {
        // Any dialog already showing is dismissed first so repeated calls, such as a restore
        // during a save, never stack two of them.
        dismissPleaseWaitDialog();
        pleaseWaitDialog = new ProgressDialog(getActivity());
        pleaseWaitDialog.setMessage(getString(R.string.Please_Wait));
        pleaseWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog cannot be cancelled, so the user waits until onGroupSaveFinished dismisses
        // it.
        pleaseWaitDialog.setCancelable(false);
        pleaseWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the first Search key press and lets every other key through.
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

    private void showMaxGroupsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.warning_icon_yellow);
        builder.setTitle(R.string.Maximum_Groups);
        builder.setMessage(R.string.Maximum_Groups_Verbose);
        // The dialog cannot be cancelled, so only the OK button closes it.
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        maxGroupsDialog = builder.create();
        maxGroupsDialog.show();
    }

    private void showGroupWarningDialog() {
        // Any earlier warning dialog is dismissed so only one is ever open.
        if (groupWarningDialog != null) {
            groupWarningDialog.dismiss();
            groupWarningDialog = null;
        }
        final FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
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
                // Confirming a one-id group starts the same save loader as a larger selection; No
                // only closes the dialog.
                startLoader();
            }
        });
        groupWarningDialog = builder.create();
        groupWarningDialog.show();
    }

}

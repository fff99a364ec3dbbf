/*
 * Runs a two-step speaker picker for building a stereo pair: with no left device in its arguments
 * it asks for the left speaker, otherwise for the right one. getThemeResId turns the controller's
 * devices in the active zone into list rows, marking each one as the left pick, incompatible,
 * busy, blocked by surround setup, or selectable. While the fragment is resumed, a PollingThread
 * posts to RefreshHandler, which rebuilds these rows. onItemSelected runs a fixed chain of checks
 * on a tapped row and ends in a toast, an update or mismatch dialog, or a broadcast that moves the
 * flow on. Which dialog is showing, the update requirement and the last mismatched device are
 * saved and restored through the state bundle.
 */
package com.solrovia.playfi.speaker.ui.stereo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PollingThread;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.RearInfo;
import com.solrovia.playfi.sdk.controller.SortOrder;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.update.UpdateManager;
import com.solrovia.playfi.sdk.update.UpdateType;
import com.solrovia.playfi.speaker.SpeakerIconResolver;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class StereoSelectDeviceFragment extends DummyTaskListFragment {

    private PlayFiController controller;

    private UpdateManager updateManager;

    private ApplicationSingleton playfiHelper;

    private PollingThread pollingThread;

    /**
     * Per-rule flags handed to SpeakerIconResolver.getIcon on every list rebuild; the map is
     * static, filled once at class load and shared by all instances of this fragment.
     */
    private static final Map<SpeakerIconResolver.IconRule, Boolean> listItemRuleFlags = new HashMap<>();

    private AlertDialog mandatoryUpdateDialog;

    private AlertDialog deviceDifferentDialog;

    private AlertDialog insufficientDeviceDialog;

    /**
     * Null while the left speaker is being chosen; otherwise the device read from the arguments in
     * onAttach, which switches the title, the row marking and the final broadcast to right-speaker
     * mode.
     */
    private Device leftDevice;

    /**
     * Device behind the last mismatch dialog, kept so restoreResultSet can show that dialog again
     * for the same device.
     */
    private Device clickedDevice;

    /**
     * Update type behind the last update dialog, saved and restored so the dialog is rebuilt with
     * the same buttons.
     */
    private UpdateType updateRequirement;

    /**
     * Built in createContentView and used by getThemeResId, so the rows can only be built after
     * the content view exists.
     */
    private SpeakerIconResolver listAdapter;

    /**
     * Created in onAttach and handed to each new PollingThread, which posts refresh messages to
     * it.
     */
    private RefreshHandler refreshHandler;

    static {
        listItemRuleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE, false);
        listItemRuleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE, true);
        listItemRuleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_MCU_UPDATE_RULE, false);
        listItemRuleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_CAPRICA_OPTIONAL_UPDATE_RULE, false);
        listItemRuleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE, false);
        listItemRuleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_SPOTIFY_RULE, false);
        listItemRuleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_BLUETOOTH_RULE, false);
        listItemRuleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_PAIRED_RULE, false);
        listItemRuleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_LINKED_RULE, false);
        listItemRuleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_LINE_IN_RULE, false);
        listItemRuleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_REAR_CHANNEL_RULE, true);
        listItemRuleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_TV_MULTIROOM_RULE, true);
        listItemRuleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_IN_UPDATE_RULE, false);
        listItemRuleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_EXTERNAL_SOURCE_RULE, false);
        listItemRuleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_NAME_BASED_RULE, true);
        listItemRuleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_STEREO_RULE, true);
        listItemRuleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE, true);
        listItemRuleFlags.put(SpeakerIconResolver.IconRule.LIST_ITEM_DEFAULT_RULE, true);
    }

    @Override
    protected String getLogTag() {
        return "StereoSelectDeviceFragment";
    }

    @Override
    protected CharSequence getTitle() {
        // The same format string is filled with "Left" or "Right" depending on whether the left
        // speaker is already known.
        if (leftDevice == null) {
            final String left = getString(R.string.Left);
            return Html.fromHtml(String.format(getString(R.string.Select_Channel_Speaker), left));
        } else {
            final String right = getString(R.string.Right);
            return Html.fromHtml(String.format(getString(R.string.Select_Channel_Speaker), right));
        }
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected Drawable getCurrentItem() {
        // mutate() gives the combined drawable its own state, so the tint below does not spread to
        // other users of the same drawable.
        Drawable wrapped = DrawableCompat.wrap(ApplicationSingleton.getInstance()
                .combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.ic_settings_stereo_pair)
                .mutate());
        DrawableCompat.setTint(wrapped, ContextCompat.getColor(getActivity(), R.color.modular_menu_icon_color));
        return wrapped;
    }

    @Override
    protected ApplicationSingleton.PaddingSide getItemFilter() {
        return ApplicationSingleton.PaddingSide.LEFT;
    }

    @Override
    protected View createContentView(Context c, ViewGroup parent, Bundle savedInstanceState) {
        // The resolver must exist before super builds the content, since building the list rows
        // calls listAdapter.getIcon.
        this.listAdapter = new SpeakerIconResolver(c);
        return super.createContentView(c, parent, savedInstanceState);
    }

    @Override
    protected List<ListItemData> getThemeResId() {
        Context c;
        List<ListItemData> rv = new ArrayList<>();
        // A null list yields no rows, which then shows the minimum-speakers dialog below.
        List<Device> devices = controller.getDevices(playfiHelper.getActiveZone(), SortOrder.ALPHABETICAL);
        if (devices != null) {
            c = getThemedContext();
            int onlineIndex = 0;
            for (final Device dev : devices) {
                // Grouped devices and null entries are left out, so only single speakers can be
                // picked for a pair.
                if ((dev == null) || (dev.getKind() != Device.DeviceKind.SINGLE_DEVICE)) {
                    continue;
                }
                final ListItemData newItem = new ListItemData(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT_AUDIO_CUE);
                Drawable theIcon = null;
                String theLabel = null;
                boolean deviceDisabled = true;
                // The left speaker is matched by id rather than by reference because leftDevice is
                // a deserialized copy from the arguments and is not the controller's object.
                if ((leftDevice != null) && (leftDevice.getId().contentEquals(dev.getId()))) {
                    theIcon = ContextCompat.getDrawable(c, R.drawable.modular_icon_speaker_check_mark);
                    theLabel = getString(R.string.Stereo_Left);
                    newItem.setTint(false, ContextCompat.getColor(c, android.R.color.black));
                } else if (!ApplicationSingleton.isAllCompatible(dev)) {
                    theIcon = ContextCompat.getDrawable(c, R.drawable.modular_icon_speaker_in_use_blocking);
                    theLabel = getString(R.string.Device_Not_Compatible);
                } else if (playfiHelper.hasAvailableZoneForDevice(dev)) {
                    theIcon = ContextCompat.getDrawable(c, R.drawable.modular_icon_speaker_in_use_blocking);
                    theLabel = getString(R.string.Critical_Listening_Mode);
                } else if (isSurroundDevice(dev) && isSurroundSetupConflict((RearInfo) dev)) {
                    theIcon = ContextCompat.getDrawable(c, R.drawable.modular_icon_surround_sound);
                    theLabel = getString(R.string.Delete_Surround_Setup_To_Use);
                    newItem.setTint(false, ContextCompat.getColor(c, android.R.color.black));
                } else {
                    deviceDisabled = false;
                    // Colors are handed out in turn across rows, e.g. with 5 colors and
                    // onlineIndex 7 the row gets color 2.
                    final int colorIndex = onlineIndex % SpeakerIconResolver.iconColors.size();
                    final int generatedIconColor = SpeakerIconResolver.iconColors.get(colorIndex);
                    final AtomicBoolean setPulseCue = new AtomicBoolean(false);
                    final AtomicBoolean setLabel = new AtomicBoolean(false);
                    final StringBuilder iconLabel = new StringBuilder();
                    final AtomicBoolean setTint = new AtomicBoolean(false);
                    final AtomicBoolean shouldReplaceIcon = new AtomicBoolean(false);
                    theIcon = listAdapter.getIcon(dev, generatedIconColor, setPulseCue, setLabel, iconLabel, setTint, shouldReplaceIcon, listItemRuleFlags);
                    if (theIcon != null) {
                        // onlineIndex only advances for rows whose resolver asked for a pulse cue,
                        // so other rows do not use up a color.
                        if (setPulseCue.get()) {
                            onlineIndex++;
                        }
                        // -666 means no tint color
                        int tintColor = -666;
                        if (setTint.get()) {
                            if (shouldReplaceIcon.get()) {
                                tintColor = ContextCompat.getColor(c, android.R.color.holo_red_dark);
                            } else {
                                tintColor = ContextCompat.getColor(c, android.R.color.black);
                            }
                        }
                        // The first argument is true when the resolver asked for no tint, which
                        // pairs with the -666 sentinel; a requested tint is red when the icon is
                        // to be replaced and black otherwise.
                        newItem.setTint(!setTint.get(), tintColor);
                        if (setLabel.get()) {
                            theLabel = iconLabel.toString();
                        }
                    }
                }
                newItem.setTitle(dev.getName());
                newItem.setLabel(theLabel);
                newItem.setChecked(true);
                newItem.setClickable(deviceDisabled);
                newItem.setIcon(theIcon);
                newItem.setPayload(dev);
                rv.add(newItem);
            }
        }
        // The count includes disabled rows and the left-speaker row, e.g. one incompatible speaker
        // plus one usable speaker gives 2 rows, and the dialog is dismissed.
        if (rv.size() > 1) {
            // This runs on every poll refresh, so the dialog appears and disappears as speakers
            // come and go.
            dismissMinimumSpeakersDialog();
        } else {
            showMinimumSpeakersDialog();
        }
        return rv;
    }

    @Override
    protected void onItemSelected(AdapterView<?> av, View view, int position, long id, final ListItemData selectedItemData) {
        Device selectedDevice = (Device) selectedItemData.getPayload();
        // Tapping the speaker already chosen as left only shows a toast and never goes on to the
        // checks.
        if ((leftDevice != null) && (selectedDevice.getId().contentEquals(leftDevice.getId()))) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.Stereo_Pair_Left_Already_Selected, Toast.LENGTH_SHORT).show();
        } else {
            AppLog.i(logTag, "onItemClick " + position + ", selectedDevice: " + selectedDevice.getName() + ", Left Device: " + leftDevice);
            // Looked up before the chain, but it only matters once the aux, compatibility,
            // critical-listening and surround checks have all passed.
            final UpdateType updateStatus = updateManager.getUpdateStatusFor(selectedDevice);

            if (isAuxInput(selectedDevice)) {
                /*The selected Device is a General Aux-in device. Notify user that they must unplug their device to
                proceed.*/
                AppLog.d(logTag, "item clicked is Aux-In");
                Toast.makeText(getActivity().getApplicationContext(), R.string.Unplug_mini_jack_to_use, Toast.LENGTH_SHORT).show();
            } else if (!ApplicationSingleton.isAllCompatible(selectedDevice)) {
                AppLog.d(logTag, "item clicked is in !isStereoPairSupported");
                Toast.makeText(getActivity().getApplicationContext(), R.string.Device_Not_Compatible, Toast.LENGTH_SHORT).show();
            } else if (playfiHelper.hasAvailableZoneForDevice(selectedDevice)) {
                AppLog.d(logTag, "item clicked is in Critical Listening");
                Toast.makeText(getActivity().getApplicationContext(), R.string.Critical_Listening_Stereo_Pair, Toast.LENGTH_SHORT).show();
            } else if (isSurroundDevice(selectedDevice)) {
                if (isSurroundSetupConflict((RearInfo) selectedDevice)) {
                    Toast.makeText(getThemedContext(), R.string.Delete_Surround_Setup_To_Use, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getThemedContext(), R.string.Setting_Change_In_Progress, Toast.LENGTH_SHORT).show();
                }
            } else if (updateStatus == UpdateType.MANDATORY_UPDATE || updateStatus == UpdateType.NO_LONGER_SUPPORTED || updateStatus == UpdateType.RECOVERY_UPDATE) {
					/*
                     * Update required
					 */
                showUpdateRequiredDialog(updateStatus);
            } else if (selectedDevicesAreDifferent(selectedDevice)) {
                // Reached only when no update is required; when no left speaker is chosen yet the
                // serial check is false, so the first pick goes straight to launchSetupFragment.
                showDifferentDeviceDialog(selectedDevice);
            } else {
                launchSetupFragment(selectedDevice);
            }

        }
    }

    /**
     * All three conditions must hold: the link state is anything other than available-to-pair, the
     * role is SPEAKER, and the controller reports critical listening.
     */
    private boolean isAuxInput(Device selectedDevice) {
        return (controller.getLinkStateForDevices(selectedDevice, playfiHelper.getActiveZone()) != SpeakerEnums.PairingState.AVAILABLE_TO_PAIR_OR_LINK && SpeakerEnums.DeviceRole.SPEAKER == selectedDevice.getRole() && controller.isCriticalListening(selectedDevice));
    }

    @Override
    protected boolean isItemDraggable(final ListItemData clickedItemData, int position) {
        // This hook is used to make a row's speaker play an audio cue; a row without a device
        // payload does nothing.
        Device payloadDevice = (Device) clickedItemData.getPayload();
        if (payloadDevice != null) {
            AppLog.i(logTag, "audio cue clicked " + position + ", volume: " + controller.getVolumeLevel(playfiHelper.getActiveZone()));
            final UpdateType updateStatus = updateManager.getUpdateStatusFor(payloadDevice);
            // Devices that require an update are only logged here, and no cue is sent to them.
            if (updateStatus == UpdateType.MANDATORY_UPDATE || updateStatus == UpdateType.NO_LONGER_SUPPORTED || updateStatus == UpdateType.RECOVERY_UPDATE) {
                AppLog.w(logTag, "audio cue clicked for MANDATORY_UPDATE device!");
            } else {
                // The Device[] is passed straight through as the Object... varargs array, so its
                // runtime type stays Device[] and the cast in doInBackground holds.
                new AudioCueTask().execute(new Device[]{payloadDevice});
            }
        }
        // Returns true whether or not a cue was sent.
        return true;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Brandable_Fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        controller = PlayFiController.getInstance();
        updateManager = UpdateManager.getInstance();
        playfiHelper = ApplicationSingleton.getInstance();
        refreshHandler = new RefreshHandler(this);
        // Reset before reading the arguments, so a missing bundle or extra means this instance
        // picks the left speaker.
        leftDevice = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The key matches the extra that launchSetupFragment broadcasts after the left pick.
            leftDevice = (Device) bundle.getSerializable("com.solrovia.playfi.speaker.ui.stereo.playfi_device_intent_extra");
        }
        AppLog.i(logTag, "onAttach() - " + leftDevice);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.i(logTag, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        AppLog.i(logTag, "onResume()");
        super.onResume();
        // The null check keeps a second polling thread from starting while one is already running.
        if (pollingThread == null) {
            // Polls at 2000 ms, so the list is rebuilt about every two seconds while the fragment
            // is resumed.
            pollingThread = new PollingThread(refreshHandler, 2000L, "StereoSelectDeviceFragment Thread");
            pollingThread.start();
        }
    }

    @Override
    public void onPause() {
        AppLog.i(logTag, "onPause()");
        if (pollingThread != null) {
            pollingThread.stopPolling();
            // Cleared so the next onResume starts a fresh thread.
            pollingThread = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        AppLog.i(logTag, "onDestroy()");
        // Stops polling and dismisses each dialog, so no refresh or dialog outlives the fragment.
        if (pollingThread != null) {
            pollingThread.stopPolling();
            pollingThread = null;
        }
        if (mandatoryUpdateDialog != null) {
            mandatoryUpdateDialog.dismiss();
            mandatoryUpdateDialog = null;
        }
        if (deviceDifferentDialog != null) {
            deviceDifferentDialog.dismiss();
            deviceDifferentDialog = null;
        }
        if (insufficientDeviceDialog != null) {
            insufficientDeviceDialog.dismiss();
            insufficientDeviceDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void saveResultSet(android.os.Bundle savedInstanceState, String savedState2Key) {
        if (mandatoryUpdateDialog != null) {
            // A flag is written only when its dialog was ever created; restoreResultSet reads
            // missing flags as false.
            savedInstanceState.putBoolean("mandatory_update_dialog_showing", mandatoryUpdateDialog.isShowing());
        }
        if (deviceDifferentDialog != null) {
            savedInstanceState.putBoolean("device_different_dialog_showing", deviceDifferentDialog.isShowing());
        }
        if (insufficientDeviceDialog != null) {
            savedInstanceState.putBoolean("insufficient_device_dialog_showing", insufficientDeviceDialog.isShowing());
        }
        // Written even when null, and read back by a cast in restoreResultSet.
        savedInstanceState.putSerializable("update_dialog_requirement", updateRequirement);
        savedInstanceState.putSerializable("clicked_device", clickedDevice);
        super.saveResultSet(savedInstanceState, savedState2Key);
    }

    @Override
    protected void restoreResultSet(android.os.Bundle savedInstanceState, String savedState2Key) {
        super.restoreResultSet(savedInstanceState, savedState2Key);
        // The parent state is restored first, then the dialog flags are read back.
        boolean mandatoryUpdateShowing = savedInstanceState.getBoolean("mandatory_update_dialog_showing", false);
        boolean deviceDifferentShowing = savedInstanceState.getBoolean("device_different_dialog_showing", false);
        boolean insufficientDeviceShowing = savedInstanceState.getBoolean("insufficient_device_dialog_showing", false);
        updateRequirement = (UpdateType) (savedInstanceState.getSerializable("update_dialog_requirement"));
        clickedDevice = (Device) savedInstanceState.getSerializable("clicked_device");
        // Only one dialog is restored, in priority order: update, then mismatch (which also needs
        // a saved device), then minimum speakers.
        if (mandatoryUpdateShowing) {
            showUpdateRequiredDialog(updateRequirement);
        } else if (deviceDifferentShowing && clickedDevice != null) {
            showDifferentDeviceDialog(clickedDevice);
        } else if (insufficientDeviceShowing) {
            showMinimumSpeakersDialog();
        }
    }

    private void launchSetupFragment(Device selectedDevice) {
        // With no left speaker yet, the chosen device is broadcast as the left pick; otherwise
        // both devices are broadcast for the naming step.
        if (leftDevice == null) {
            // Left device chosen, broadcast a message to select the right device
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.speaker.ui.stereo.stereo_select_device_fragment");
            intent.putExtra("com.solrovia.playfi.speaker.ui.stereo.playfi_device_intent_extra", selectedDevice);
            getBroadcastManager().sendBroadcast(intent);
        } else {
            // Both devices are selected, Broadcast a message to launch StereoNameFragment
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.speaker.ui.stereo.stereo_name_fragment");
            intent.putExtra("com.solrovia.playfi.speaker.ui.stereo.stereo_name_left_device_intent_extra", leftDevice);
            intent.putExtra("com.solrovia.playfi.speaker.ui.stereo.stereo_name_right_device_intent_extra", selectedDevice);
            getBroadcastManager().sendBroadcast(intent);
        }

    }

    private void showUpdateRequiredDialog(UpdateType requiredVersion) {
        // Stored before building the dialog so saveResultSet can record it.
        updateRequirement = requiredVersion;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setIcon(R.drawable.warning_icon_yellow);
        dialogBuilder.setTitle(R.string.Update_Required);
        dialogBuilder.setMessage(R.string.Update_Required_Verbose);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            // The first, non-repeated search key press is consumed and other keys are passed on,
            // so search does not close the dialog.
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Do nothing override keycode search to prevent the dialog from disappearing
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    // Consume the event
                    return true;
                }
                return false;
            }
        });

        // A device that is no longer supported gets only the cancel button, since there is no
        // update to offer.
        if (requiredVersion != UpdateType.NO_LONGER_SUPPORTED) {
            dialogBuilder.setPositiveButton(R.string.Update, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The Update button sends the user to the module screen when not signed in, to
                    // the update-available screen when an update is available, and otherwise to
                    // the device software update screen.
                    if (!controller.isSignedIn()) {
                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.playfi.spotify.pop_to_specified_tag");
                        intent.putExtra("com.solrovia.playfi.spotify.pop_tag_arg", "ModuleFragment");
                        getBroadcastManager().sendBroadcast(intent);
                    } else if (updateManager.isAvailable()) {
                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.playfi.speaker.ui.update.update_available_fragment");
                        getBroadcastManager().sendBroadcast(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.playfi.speaker.ui.update.update_playfi_device_software_fragment");
                        getBroadcastManager().sendBroadcast(intent);
                    }
                }
            });
        }

        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        mandatoryUpdateDialog = dialogBuilder.create();
        mandatoryUpdateDialog.show();
    }

    private void showDifferentDeviceDialog(final Device selectedDevice) {
        // Stored so a restored state can rebuild this dialog for the same device.
        clickedDevice = selectedDevice;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.Are_you_sure);
        dialogBuilder.setMessage(R.string.Stereo_Pair_Different);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Do nothing override keycode search to prevent the dialog from disappearing
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    // Consume the event
                    return true;
                }
                return false;
            }
        });

        // The negative button carries the go-ahead and the positive button only cancels, so
        // proceeding is the less prominent choice.
        dialogBuilder.setNegativeButton(R.string.Disregard_Warning, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                launchSetupFragment((selectedDevice));
            }
        });
        dialogBuilder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }

        });
        deviceDifferentDialog = dialogBuilder.create();
        deviceDifferentDialog.show();
    }

    private boolean selectedDevicesAreDifferent(final Device selectedDevice) {
        boolean devicesDifferent = false;
        // Speakers count as different when their first serial numbers differ, e.g. left "A1" and
        // right "B2" give true; a missing left speaker always gives false.
        if (leftDevice != null) {
            final String left = leftDevice.getFirstSerialNumber();
            final String right = selectedDevice.getFirstSerialNumber();
            AppLog.i(logTag, "selectedDevicesAreDifferent - Left: " + leftDevice.getName() + " = " + left + ", Right: " + selectedDevice.getName() + " = " + right);
            devicesDifferent = !left.contentEquals(right);
        } else {
            devicesDifferent = false;
        }
        return devicesDifferent;
    }

    private void refreshListItems() {
        // Called from RefreshHandler on each poll, and runs the full row build, including the
        // minimum-speakers check.
        setItems(getThemeResId());
    }

    private boolean isSurroundDevice(Device selectedDevice) {
        // Surround devices are told apart by type alone; that is what allows the RearInfo casts
        // elsewhere.
        return selectedDevice instanceof RearInfo;
    }

    private boolean isSurroundSetupConflict(RearInfo rearInfo) {
        boolean result = false;
        try {
            // A DeviceException leaves result false.
            result = controller.isRearChannelPaired(rearInfo);
        } catch (Device.DeviceException e) {
        }
        // The result is inverted, so an unpaired rear channel or a failed query counts as a
        // conflict, e.g. paired gives false and an exception gives true.
        return !result;
    }

    /**
     * Sends the audio cue off the UI thread and only logs the outcome.
     */
    private class AudioCueTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {
            // The cast relies on isItemDraggable passing a Device[] as the varargs array.
            return sendAudioCue((Device[]) params);
        }

        @Override
        protected void onPostExecute(Boolean test) {
            logPostExecuteResult(test);
        }

        protected Boolean sendAudioCue(Device... params) {
            boolean result = false;
            Device clickedDevice = params[0];
            // A null device or a DeviceException both give a false result, which onPostExecute
            // logs.
            if (clickedDevice != null) {
                AppLog.i(logTag, "AudioCueTask entered with " + clickedDevice.getName());
                try {
                    result = controller.negotiateAudioCue(clickedDevice, 50);
                } catch (Device.DeviceException e) {
                }
            } else {
                result = false;
            }
            return result;
        }

        protected void logPostExecuteResult(Boolean test) {
            AppLog.i(logTag, "AudioCueTask - onPostExecute: " + test);
        }
    }

    private void showMinimumSpeakersDialog() {
        // The dialog is built once and reused until dismissMinimumSpeakersDialog clears it.
        if (insufficientDeviceDialog == null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setMessage(R.string.At_least_two_speakers_are_required_to_make_a_stereo_pair);
            // Not cancelable, so tapping outside does nothing; OK and the back key both leave
            // through popToModuleFragment.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Do nothing override keycode search to prevent the dialog from disappearing
                    // Consume the search button press
                    if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                        // The first, non-repeated search key press is consumed so search does not
                        // close the dialog.
                        return true;
                    }
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
                        // Back pops to the module screen, but false is still returned so the key
                        // event is not consumed.
                        popToModuleFragment();
                    }
                    return false;
                }
            });

            dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    popToModuleFragment();
                }

            });
            insufficientDeviceDialog = dialogBuilder.create();
        }
        // This is called on every refresh while too few rows exist, so the check keeps show() from
        // being called again on a dialog that is already up.
        if (!insufficientDeviceDialog.isShowing()) {
            insufficientDeviceDialog.show();
        }
    }

    private void dismissMinimumSpeakersDialog() {
        if (insufficientDeviceDialog != null) {
            insufficientDeviceDialog.dismiss();
            // Cleared so that a later shortage builds a new dialog.
            insufficientDeviceDialog = null;
        }
    }

    private void popToModuleFragment() {
        // Sends the same pop-to-tag broadcast as the update dialog does for a user who is not
        // signed in.
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.spotify.pop_to_specified_tag");
        intent.putExtra("com.solrovia.playfi.spotify.pop_tag_arg", "ModuleFragment");
        getBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Static, and holds the fragment only through a WeakReference, so pending poll messages do not
     * keep a destroyed fragment alive.
     */
    private static class RefreshHandler extends Handler {

        private final WeakReference<StereoSelectDeviceFragment> activityRef;

        private RefreshHandler(StereoSelectDeviceFragment fragment) {
            // The no-argument Handler constructor binds to the Looper of the thread that creates
            // it; here that is the thread running onAttach, so refreshes run there.
            super();
            activityRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            StereoSelectDeviceFragment fragment = activityRef.get();
            // Messages that arrive after the fragment has been collected are dropped.
            if (fragment != null) {
                fragment.refreshListItems();
            }
        }
    }
}

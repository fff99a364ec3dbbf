/*
 * Handles the two card choices of a surround wizard step. Each click checks for a master device
 * among the PlayFi source devices and counts the rear speakers available. It then either
 * broadcasts a local intent to open the one-rear or two-rear setup, or shows an alert saying what
 * is missing. For each card, subclasses supply the setup type and the count that must be exceeded,
 * and they also say whether this is a receiver setup. The fields hold the current alert with its
 * type, device and setup type, so onSaveInstanceState can store it and onViewStateRestored can
 * rebuild it. onDestroyView dismisses the alert.
 */
package com.solrovia.playfi.surroundsetup;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.rearchannel.SetupType;
import com.solrovia.playfi.rearchannel.SpeakerHelper;
import com.solrovia.playfi.rearchannel.SpeakerHelper.DialogType;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.RearInfo;
import com.solrovia.playfi.sdk.controller.SourceType;
import com.polk.playfi.R;

import java.util.List;

/**
 * Abstract fragment to define the common presentation and navigation of the
 * wizard fragments for surround sound set-up.
 */
abstract class SurroundSetupDialogFragment extends SurroundSetupBaseFragment {

    /**
     * Bundle keys shared by onSaveInstanceState and onViewStateRestored.
     */
    private static final String ACTIVE_DIALOG_KEY = "ActiveDialog";
    private static final String DIALOG_DEVICE_KEY = "DialogDevice";
    private static final String DIALOG_TYPE_KEY = "DialogType";
    private static final String SETUP_TYPE_KEY = "SetupType";

    /**
     * The controller is fetched once, when the fragment is constructed.
     */
    private final PlayFiController controller = PlayFiController.getInstance();
    /**
     * At most one alert exists at a time, because showAlertDialog dismisses the previous one
     * before replacing this reference.
     */
    private AlertDialog dialog;

    private Device dialogDevice;

    private DialogType dialogType;

    private SetupType setupType;

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (dialog != null) {
            // All four values are written whenever a dialog exists, but onViewStateRestored
            // rebuilds the alert only if it was showing.
            outState.putBoolean(ACTIVE_DIALOG_KEY, dialog.isShowing());
            outState.putSerializable(DIALOG_DEVICE_KEY, dialogDevice);
            outState.putSerializable(DIALOG_TYPE_KEY, dialogType);
            outState.putSerializable(SETUP_TYPE_KEY, setupType);
        }
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Restore dialog if active
        if (savedInstanceState != null &&
            savedInstanceState.getBoolean(ACTIVE_DIALOG_KEY, false)) {
            dialogType = (DialogType) savedInstanceState.getSerializable(DIALOG_TYPE_KEY);
            dialogDevice = (Device) savedInstanceState.getSerializable(DIALOG_DEVICE_KEY);
            setupType = (SetupType) savedInstanceState.getSerializable(SETUP_TYPE_KEY);

            // The rebuild goes through showDialogForType, which sets setupType again and creates a
            // fresh dialog.
            showDialogForType(dialogType, dialogDevice, setupType);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (dialog != null) {
            dialog.dismiss();
            // Clearing the reference means a later onSaveInstanceState stores nothing for the
            // dismissed alert.
            dialog = null;
        }
    }

    @Override
    final protected void onFirstCardClick(View view) {
        // The first card passes 2 as the receiver count and the second passes 1; these values
        // reach only the extras of the one-rear intent.
        checkRearSpeakers(getPrimarySetupType(), getPrimaryMaxCount(), isReceiverSetup(), 2);
    }

    @Override
    final protected void onSecondCardClick(View view) {
        checkRearSpeakers(getSecondarySetupType(), getSecondaryMaxCount(), isReceiverSetup(), 1);
    }

    /**
     * If no master is discovered, alerts; else checks if enough speakers are present and
     * either starts the setup or alerts that more speakers are required.
     *
     * @param targetSetupType Rear channel setup type to perform if device count is enough.
     */
    private void checkRearSpeakers(SetupType targetSetupType, int maxRearCount, boolean isRearReceiver, int rearReceiverCount) {
        ApplicationSingleton applicationSingleton = ApplicationSingleton.getInstance();

        boolean hasMasterDevice = false;
        // This one list serves the master check, the speaker count and the choice of the two-rear
        // message.
        List<Device> sourcePlayFiDevices = controller.getDevicesBySource(SourceType.PLAY_FI);
        for (Device device : sourcePlayFiDevices) {
            // A device counts as master if it supports the rear-channel source or if
            // hasMcuUpdateForced returns true for it. The first match ends the search.
            if (device.supportsSourceType(SourceType.REAR_CHANNEL)
                    || applicationSingleton.hasMcuUpdateForced(device, true)) {
                hasMasterDevice = true;
                break;
            }
        }

        if (hasMasterDevice) {
            // Check if side Devices are enough
            int availableRearSpeakers = 0;
            // Devices with RearInfo count by their existing setup: 3 for two-rear, and 2 for
            // single-rear or single-receiver-two-rear. Other devices count 1 if single and 2 if
            // stereo paired, and any other kind adds nothing. For example, one single device plus
            // one stereo pair gives 3.
            for (int index = 0; index < sourcePlayFiDevices.size(); index++) {
                Device selectedDevice = sourcePlayFiDevices.get(index);

                if (selectedDevice instanceof RearInfo) {
                    switch (((RearInfo) selectedDevice).getSetupType()) {
                        case TWO_REAR_SETUP:
                            availableRearSpeakers += 3;
                            break;
                        case SINGLE_REAR_SETUP:
                        case SINGLE_RECEIVER_TWO_REAR_SETUP:
                            availableRearSpeakers += 2;
                            break;
                    }
                } else {
                    switch (selectedDevice.getKind()) {
                        case SINGLE_DEVICE:
                            availableRearSpeakers++;
                            break;
                        case STEREO_PAIRED_DEVICES:
                            availableRearSpeakers += 2;
                            break;
                    }
                }

                // Counting stops as soon as the total passes the threshold, because the exact
                // total is not needed.
                if (availableRearSpeakers > maxRearCount) {
                    break;
                }
            }

            // The test is strictly greater. With a threshold of 1, a lone single device (total 1)
            // falls short, while two single devices (total 2) go on to setup.
            if (availableRearSpeakers > maxRearCount) {
                Intent restartIntent = new Intent();
                switch (targetSetupType) {
                    case SETUP_TYPE_ONE_REAR:
                        restartIntent.setAction("com.solrovia.playfi.surround_sound.one_rear_setup_fragment");
                        // Only the one-rear intent carries the receiver flag and count; the
                        // two-rear intent carries just its action.
                        restartIntent.putExtra("RearReceiverDevice", isRearReceiver);
                        restartIntent.putExtra("RearDeviceCount", rearReceiverCount);
                        break;
                    case SETUP_TYPE_TWO_REAR:
                        restartIntent.setAction("com.solrovia.playfi.surround_sound.two_rear_setup_fragment");
                        break;
                }
                getBroadcastManager().sendBroadcast(restartIntent);
            } else {
                // Too few speakers. For two-rear setups the message is picked by how many devices
                // were discovered, 1 or 2; with more, none is shown.
                DialogType dialogToBeShown = null;
                switch (targetSetupType) {
                    case SETUP_TYPE_ONE_REAR:
                        dialogToBeShown = SpeakerHelper.DialogType.ADDITIONAL_SPEAKER_SINGLE_REAR_NEEDED_DIALOG;
                        break;
                    case SETUP_TYPE_TWO_REAR:
                        // This switch looks at the number of devices, not at the weighted speaker
                        // total computed above.
                        switch (sourcePlayFiDevices.size()) {
                            case 1:
                                dialogToBeShown = SpeakerHelper.DialogType.ADDITIONAL_SPEAKER_TWO_REAR_NEEDED_DIALOG;
                                break;
                            case 2:
                                dialogToBeShown = SpeakerHelper.DialogType.ADDITIONAL_SPEAKERS_TWO_REAR_NEEDED_DIALOG;
                                break;
                        }
                        break;
                }
                if (dialogToBeShown != null) {
                    showDialogForType(dialogToBeShown, null, targetSetupType);
                }

            }
        } else {
            // Without a master, the setup type only chooses which no-master message to show.
            showDialogForType(DialogType.NO_MASTER_SPEAKER_FOUND_DIALOG, null, targetSetupType);
        }
    }

    /**
     * Shows one of the dialog which was enumerated in the type
     *
     * @param type type of dialog to be shown
     */
    private void showDialogForType(DialogType type, final Device device, final SetupType setupType) {
        CharSequence message = null;
        // Defaults apply to the three "more speakers" types. NO_MASTER changes only the title, and
        // any other type sets both values to -1, so no alert is shown.
        int titleRes = R.string.More_Speakers_Required;
        int positiveButtonRes = R.string.OK;

        // setupType is recorded even when no alert ends up being shown.
        this.setupType = setupType;

        switch (type) {
            case ADDITIONAL_SPEAKER_SINGLE_REAR_NEEDED_DIALOG:
                message = getString(R.string.Only_One_PlayFi_Device_Discovered_Network);
                break;
            case ADDITIONAL_SPEAKER_TWO_REAR_NEEDED_DIALOG:
                message = getString(R.string.Only_One_PlayFi_Device_Detected_Three_Device_Needed);
                break;
            case ADDITIONAL_SPEAKERS_TWO_REAR_NEEDED_DIALOG:
                message = getString(R.string.Only_Two_PlayFi_Device_Detected_Three_Device_Needed);
                break;
            case NO_MASTER_SPEAKER_FOUND_DIALOG:
                // Special handling for No master speaker found
                titleRes = R.string.No_Master_Detected;
                // Any other setup type leaves the message null, and the alert then shows only its
                // title and OK button.
                switch (setupType) {
                    case SETUP_TYPE_TWO_REAR:
                        message = getString(R.string.A_Master_Surround_Speaker_Needed_Setup_Rear_Surrounds);
                        break;
                    case SETUP_TYPE_ONE_REAR:
                        message = getString(R.string.A_Master_Surround_Speaker_Needed_Setup_Rear_Speaker);
                        break;
                }
                break;
            default:
                titleRes = -1;
                positiveButtonRes = -1;
                break;
        }

        if (titleRes != -1) {
            // No listeners and no negative button are passed, so OK simply closes the alert.
            showAlertDialog(type, titleRes, message, positiveButtonRes, null, -1, null, device);
        }
    }

    /**
     * Shows a options dialog with the various set of parameters.
     *
     * @param type             type of dialog to be shown
     * @param titleRes         title res id or -1 if no title is required.
     * @param message          message or null if no message is required
     * @param positiveButton   button text or -1 if no button required.
     * @param positiveListener listener for receive button clicks
     * @param negativeButton   button text or -1 if no button required.
     * @param negativeListener listener for receive button clicks
     */
    private void showAlertDialog(DialogType type, int titleRes, CharSequence message, int positiveButton, DialogInterface.OnClickListener positiveListener, int negativeButton, DialogInterface.OnClickListener negativeListener, Device device) {
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titleRes);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first press of the search key is consumed. Other keys pass through, so
                // back still cancels the alert because it is cancelable.
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });

        if (positiveButton != -1) {
            builder.setPositiveButton(positiveButton, positiveListener);
        }

        if (negativeButton != -1) {
            builder.setNegativeButton(negativeButton, negativeListener);
        }


        // Dismissing the old alert first keeps two alerts from stacking when a card is tapped
        // again.
        if (dialog != null) {
            dialog.dismiss();
        }

        // These are stored so that onSaveInstanceState can persist the alert now being shown.
        this.dialogDevice = device;
        this.dialogType = type;

        dialog = builder.create();
        dialog.show();
    }

    /**
     * The result becomes the RearReceiverDevice extra on the one-rear intent.
     */
    protected abstract boolean isReceiverSetup();

    protected abstract SetupType getPrimarySetupType();

    protected abstract SetupType getSecondarySetupType();

    /**
     * The speaker total must be greater than this value before the setup starts.
     */
    protected abstract int getPrimaryMaxCount();

    protected abstract int getSecondaryMaxCount();
}

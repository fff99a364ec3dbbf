/*
 * Provides a base setup fragment that shows one dialog at a time for the speaker setup screens and
 * rebuilds that dialog when the fragment's saved state is restored. showDialog maps a DialogType
 * to a title, message and buttons. It either builds the MCU dialog through ApplicationSingleton or
 * passes the pieces to showAlertDialog, and both paths dismiss the previous dialog and record its
 * type and device in shared fields. saveResultSet writes those fields to the Bundle, and
 * restoreResultSet replays showDialog when the saved dialog was showing. Subclasses react to the
 * user's choices by overriding the three empty hooks.
 */
package com.solrovia.playfi.rearchannel;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.rearchannel.SpeakerHelper.DialogType;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.update.UpdateManager;
import com.solrovia.playfi.sdk.update.UpdateType;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.polk.playfi.R;

/**
 * Base fragment for the speaker setup flow. This provides the dialogs shared by the setup fragments and keeps the
 * active dialog across state changes.
 */

public abstract class BaseSetupDialogFragment extends DummyTaskListFragment {

    /**
     * Process-wide singletons: app supplies the MCU update dialog, the update checks and URI
     * opening, and updateManager reports update status for the mandatory-update button.
     */
    protected final ApplicationSingleton app = ApplicationSingleton.getInstance();
    protected final UpdateManager updateManager = UpdateManager.getInstance();

    /*
    savedInstanceState keys used to rebuild the active dialog.
     */
    private static final String ACTIVE_DIALOG_KEY = "ActiveDialog";
    private static final String DIALOG_TYPE_KEY = "DialogType";
    /**
     * Device and type are stored with putSerializable, so Device must be Serializable for this to
     * compile; enums already are.
     */
    private static final String DIALOG_DEVICE_KEY = "DialogDevice";


    // Generic UI attributes
    private AlertDialog dialog = null;
    /**
     * Type and device of the last dialog built, which restoreResultSet passes back to showDialog
     * to rebuild the same dialog.
     */
    private DialogType dialogType;
    private Device dialogDevice;

    @Override
    protected void saveResultSet(Bundle outState, String key) {
		/*
		Dialog state. Only the last dialog created has it's rebuild parameters preserved.
		 */
        if (dialog != null) {
            // Saving isShowing rather than true means a dialog the user already closed is saved as
            // inactive and is not rebuilt on restore.
            outState.putBoolean(ACTIVE_DIALOG_KEY, dialog.isShowing());
            outState.putSerializable(DIALOG_DEVICE_KEY, dialogDevice);
            outState.putSerializable(DIALOG_TYPE_KEY, dialogType);
        }
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        // Restore dialog
        if (savedInstanceState.getBoolean(ACTIVE_DIALOG_KEY, false)) {
            // These keys are read only when the flag is true; a bundle without them yields false
            // and leaves the fields unchanged.
            dialogType = (DialogType) savedInstanceState.getSerializable(DIALOG_TYPE_KEY);
            dialogDevice = (Device) savedInstanceState.getSerializable(DIALOG_DEVICE_KEY);

            // Rebuilding through showDialog recreates the click listeners, which a Bundle cannot
            // hold, and records the type and device again.
            showDialog(dialogType, dialogDevice);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissing here keeps the dialog from outliving the view; once the field is cleared, a
        // later saveResultSet writes no dialog keys.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    protected final void showDialog(final DialogType dialogType, final Device device) {
        String title = null;
        String message = null;
        // -1 means no button, and showAlertDialog skips any button whose id is -1. The positive
        // button defaults to OK, so every alert built here has at least one button.
        int negativeButtonStringId = -1;
        DialogInterface.OnClickListener negativeListener = null;
        int positiveButtonStringId = R.string.OK;
        DialogInterface.OnClickListener positiveListener = null;

        switch (dialogType) {
            /*
			Dialog to prompt the user to update the firmware on the MCU.
			 */
            case MCU_UPDATE_DIALOG:
                // This case builds its own dialog and leaves title null, so the showAlertDialog
                // call at the end is skipped.
                if (dialog != null) {
                    dialog.dismiss();
                }

                dialog = app.getMcuUpdateDialog(getActivity(), device, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A mandatory update takes precedence and replaces this dialog with the
                        // required-update dialog instead of calling onMcuUpdateAccepted.
                        if (ApplicationSingleton.isMandatoryUpdate(device)) {
                            showDialog(DialogType.MANDATORY_CAPRICA_UPDATE_DIALOG, device);
                        } else {
                            onMcuUpdateAccepted(device);
                        }
                    }
                });

                // If getMcuUpdateDialog returns null, no dialog is shown, the type and device stay
                // unchanged, and the null field means nothing is saved.
                if (dialog != null) {
                    dialogDevice = device;
                    this.dialogType = DialogType.MCU_UPDATE_DIALOG;

                    dialog.show();
                }

                break;
            /*
            Dialog to prompt the user to confirm deletion of an existing device.
             */
            case DELETE_SETUP_DIALOG:
                title = getString(R.string.Delete_Setup);
                message = getString(R.string.Delete) + " " + device.getName() + "?";
                negativeButtonStringId = R.string.Cancel;
                positiveButtonStringId = R.string.Delete;
                positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The checks run in order: mandatory update first, then a forced MCU
                        // update. Only when neither applies is the deletion passed to
                        // onDeleteSetupConfirmed, and each redirect replaces the current dialog.
                        if (ApplicationSingleton.isMandatoryUpdate(device)) {
                            showDialog(DialogType.MANDATORY_CAPRICA_UPDATE_DIALOG, device);
                        } else if (app.hasMcuUpdateForced(device, true)) {
                            showDialog(DialogType.MCU_UPDATE_DIALOG, device);
                        } else {
                            onDeleteSetupConfirmed(device);
                        }
                    }
                };

                break;
            // Only the title and message are set, so the alert gets a single OK button with no
            // listener, which simply closes it.
            case DELETE_SURROUND_SETUP_FOR_UPDATE:
                title = getString(R.string.Delete_Surround_Setup_To_Update);
                message = getString(R.string.To_Disband_Surround_Setup_Press_Icon_Right_Side_And_Delete);
                break;
            case MANDATORY_CAPRICA_UPDATE_DIALOG:
                title = getString(R.string.Update_Required);

                message = getString(R.string.Update_Required_Verbose);

                // The Update action sits on the negative button, while the positive button keeps
                // the default OK with no listener.
                negativeButtonStringId = R.string.Update;
                negativeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        UpdateType updateType = updateManager.getUpdateStatusFor(device);

                        LocalBroadcastManager broadcastManager = getBroadcastManager();

                        // An unsupported device or an available update manager sends the
                        // update-available broadcast. Any other status except NO_UPDATE sends the
                        // device-software broadcast. NO_UPDATE with no available manager sends
                        // nothing, and the dialog just closes.
                        if (updateType == UpdateType.NO_LONGER_SUPPORTED || updateManager.isAvailable()) {
                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.playfi.speaker.ui.update.update_available_fragment");
                            broadcastManager.sendBroadcast(intent);
                        } else if (updateType != UpdateType.NO_UPDATE) {
                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.playfi.speaker.ui.update.update_playfi_device_software_fragment");
                            broadcastManager.sendBroadcast(intent);
                        }
                    }
                };
                break;
            /*
            Dialog warning the user that the front speaker is connected over 2.4 GHz.
             */
            case MASTER_CONNECTED_24_WARNING_DIALOG:
                // The device name is substituted into the title's format string.
                title = String.format(getString(R.string.Front_Speaker_Is_Connected_Over_2_4_GHz), device.getName());
                message = getString(R.string.If_You_Experience_Audio_Problems_After_Setup);

                negativeButtonStringId = R.string.Learn_More;
                // The positive OK button calls onLearnMoreClicked, while the negative Learn More
                // button opens the troubleshooting page through ApplicationSingleton.openUri.
                positiveListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onLearnMoreClicked(device);
                    }
                };

                negativeListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ApplicationSingleton.openUri(getThemedContext(), Uri.parse("https://vendor.example/support/trouble_shooting_6.html"));
                    }
                };

                break;
        }

        // Dialog types with no case above, such as LEAVE_SETUP_DIALOG, leave title null and show
        // nothing.
        if (title != null) {
            showAlertDialog(dialogType, title, message, positiveButtonStringId, positiveListener, negativeButtonStringId, negativeListener, device);
        }
    }

    /**
     * These empty hooks each receive the device the dialog was opened for; subclasses override the
     * ones their dialogs need.
     */
    protected void onMcuUpdateAccepted(Device device) {}

    protected void onDeleteSetupConfirmed(Device device) {}

    protected void onLearnMoreClicked(Device device) {}

    /**
     * Displays an AlertDialog with the given messages and actions.
     */
    private void showAlertDialog(final DialogType dialogType, CharSequence title, CharSequence message, int positiveButtonStringId, DialogInterface.OnClickListener positiveListener, int negativeButtonStringId, DialogInterface.OnClickListener negativeListener, final Device device) {
        final FragmentActivity sourceActivity = getActivity();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(sourceActivity);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        // Because the dialog is cancelable, Back or a touch outside closes it without calling any
        // button listener.
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                 KeyEvent event) {
                // Only the first Search press (repeat count 0) is consumed; repeats from a held
                // key fall through to default handling.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    // Swallow the first search key press
                    return true;
                }
                return false; // Pass on to be processed as normal
            }
        });

        if (positiveButtonStringId != -1) {
            alertDialogBuilder.setPositiveButton(positiveButtonStringId, positiveListener);
        }
        if (negativeButtonStringId != -1) {
            alertDialogBuilder.setNegativeButton(negativeButtonStringId, negativeListener);
        }

        // Dismissing before replacing keeps a single dialog on screen, so the field always refers
        // to the visible dialog that saveResultSet records.
        if (dialog != null) {
            dialog.dismiss();
        }
        this.dialogDevice = device;
        this.dialogType = dialogType;
        dialog = alertDialogBuilder.create();
        dialog.show();
    }
}

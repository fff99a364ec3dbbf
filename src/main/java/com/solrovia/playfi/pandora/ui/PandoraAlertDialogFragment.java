/*
 * Builds one Pandora alert dialog per fragment instance, choosing its content from the AlertType
 * ordinal in the arguments. onCreate reads the type and the error index, onActivityCreated fetches
 * the input method service for the rename field, and onCreateDialog fills an AlertDialog.Builder
 * for that type. Button handlers act by sending local broadcasts to the host, by calling the
 * shared stations menu manager to delete or rename, or by closing the dialog. After the switch,
 * one key listener is attached for all types.
 */
package com.solrovia.playfi.pandora.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.pandora.PandoraErrorMessages;
import com.solrovia.playfi.sdk.config.ControllerManager;
import com.solrovia.playfi.sdk.config.PandoraPlaylist;
import com.solrovia.playfi.sdk.config.ResultCode;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.polk.playfi.R;

/**
 * This class provides a fragment to show certain alert dialogs for the Pandora Module. You can pass data to the dialog
 * using the fragment arguments and the data depends on what type of dialog you want it to display.
 * To properly display a dialog pass the ordinal of the AlertType with the key
 * "com.solrovia.playfi.pandora.extra.alert_dialog_type". More details on what is required can be found in the AlertType documentation.
 */
public class PandoraAlertDialogFragment extends DialogFragment {

    /**
     * Enum that you must set the value to when launching the fragment.
     * Here are what different types require:
     * SIGN_OUT - No extras required
     * GENERAL_ERROR - int extra with key "com.solrovia.playfi.pandora.extra.error_message_index".
     * DELETE_STATION - PandoraPlaylist object with key "com.solrovia.playfi.pandora.extra.station", the station name with key
     * "com.solrovia.playfi.pandora.extra.station_name" and boolean for whether to pop Now Playing with key "com.solrovia.playfi.pandora.pop_now_playing".
     * RENAME_STATION - PandoraPlaylist object with key "com.solrovia.playfi.pandora.extra.station".
     * SKIP_LIMIT_REACHED  - No extras required.
     * ERROR_IN_LOGIN - String "com.solrovia.playfi.pandora.extra.alert_dialog_title" and int "com.solrovia.playfi.pandora.extra.alert_dialog_icon"
     * and int "com.solrovia.playfi.pandora.extra.error_message_index" extras.
     * ADD_VARIETY - No extras required.
     */
    public enum AlertType {

        SIGN_OUT,

        GENERAL_ERROR,

        DELETE_STATION,

        RENAME_STATION,

        SKIP_LIMIT_REACHED,

        ERROR_IN_LOGIN,

        UNSUPPORTED_PARTNER,

        PLAYBACK_ERROR,

        ADD_VARIETY
    }

    /**
     * Created in onCreate from the host activity and used by every button that notifies the host.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * -1 means no error index; onCreate overwrites it whenever arguments exist, and Bundle.getInt
     * returns 0 for a missing key, so -1 survives only when there are no arguments at all.
     */
    private int errorCode = -1;
    /**
     * Fetched in onActivityCreated and used only by the rename field's focus listener.
     */
    private InputMethodManager inputMethodManager;
    private AlertType alertType;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Bundle.getInt returns 0 when the key is absent, so a missing type selects ordinal 0,
            // SIGN_OUT; valid ordinals run from 0 to 8 in declaration order, for example 2 is
            // DELETE_STATION.
            int enumOrdinal = getArguments().getInt("com.solrovia.playfi.pandora.extra.alert_dialog_type");
            errorCode = getArguments().getInt("com.solrovia.playfi.pandora.extra.error_message_index");
            alertType = AlertType.values()[enumOrdinal];
        }

        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The application context is captured for the delete and rename handlers, which hand it to
        // getStationsMenuManager when the button is clicked.
        final Context context = getActivity().getApplicationContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        switch (alertType) {

            case SIGN_OUT:
                builder.setTitle(R.string.Sign_Out);
                // The message is the Sign_Out_Of string, a space, the token from
                // ControllerManager, and a question mark.
                builder.setMessage(getString(R.string.Sign_Out_Of) + " " + ControllerManager.getInstance().getToken() + "?");
                builder.setPositiveButton("" + getString(R.string.Sign_Out), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog only broadcasts logout_task and closes; the logout itself is
                        // left to whatever receives that broadcast.
                        Intent successIntent = new Intent("com.solrovia.playfi.pandora.logout_task");
                        broadcastManager.sendBroadcast(successIntent);
                        dismiss();
                    }
                });
                builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                break;
            // Falls through only when an error index is passed. Then the GENERAL_ERROR block
            // replaces this positive button and sets the error message instead.
            case PLAYBACK_ERROR:
                builder.setTitle(R.string.Playback_Failed);
                builder.setMessage(R.string.Playback_Failed_Message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("com.solrovia.playfi.pandora.navigate_back_to_main_menu");
                        broadcastManager.sendBroadcast(intent);
                        dismiss();
                    }
                });
                // containsKey checks whether the index was passed at all, unlike errorCode, which
                // reads 0 when the key is missing.
                if (!getArguments().containsKey("com.solrovia.playfi.pandora.extra.error_message_index")) {
                    break;
                }
                // falls through to GENERAL_ERROR
            case GENERAL_ERROR:
                // When the index is -1 nothing is set here, so the dialog carries only the key
                // listener added after the switch.
                if (errorCode != -1) {
                    builder.setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Device disabled, inactive user and device not found send the
                                    // host to the login screen with the licensing flag set;
                                    // timeout and licensing restrictions return to the main menu;
                                    // any other code does nothing beyond the button click itself.
                                    if (errorCode == ResultCode.ERROR_DEVICE_DISABLED.getCode()
                                            || errorCode == ResultCode.USER_NOT_ACTIVE.getCode()
                                            || errorCode == ResultCode.DEVICE_NOT_FOUND.getCode()) {
                                        dialog.dismiss();
                                        Intent intent = new Intent("com.solrovia.playfi.pandora.login_fragment");
                                        intent.putExtra("handle_licensing_restrictions_error", true);
                                        broadcastManager.sendBroadcast(intent);
                                    } else if (errorCode == ResultCode.CONNECTION_TIMEOUT.getCode() || errorCode == ResultCode.LICENSING_RESTRICTIONS.getCode()) {

                                        if (errorCode == ResultCode.LICENSING_RESTRICTIONS.getCode()) {
                                            // Licensing restrictions also clear the association
                                            // flag and release ControllerManager before the
                                            // navigation broadcast is sent.
                                            ControllerManager.getInstance().setAssociated(false);
                                            ControllerManager.getInstance().release();
                                        }
                                        Intent intent = new Intent("com.solrovia.playfi.pandora.navigate_back_to_main_menu");
                                        broadcastManager.sendBroadcast(intent);
                                    }
                                }

                            });
                    // The message is looked up by the same numeric code that the click handler
                    // compares against.
                    builder.setMessage(PandoraErrorMessages.errorMessages.get(errorCode));
                }
                break;
            case DELETE_STATION:
                builder.setTitle(R.string.Delete_Station);
                // The station name comes from its own argument and fills the placeholder in
                // Do_You_Want_To_Delete_Station.
                builder.setMessage(String.format(getString(R.string.Do_You_Want_To_Delete_Station), getArguments().getString("com.solrovia.playfi.pandora.extra.station_name")));
                builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (getArguments().get("com.solrovia.playfi.pandora.extra.station") != null) {
                            // The pop flag defaults to false when absent and is passed to
                            // deleteStation, which adds it to its success broadcast.
                            PandoraManager.getInstance().getStationsMenuManager(context).deleteStation((PandoraPlaylist) getArguments().get("com.solrovia.playfi.pandora.extra.station"), getArguments().getBoolean("com.solrovia.playfi.pandora.pop_now_playing", false));
                        }
                        dialog.dismiss();
                    }
                });
                break;
            case RENAME_STATION:
                // If any of these guards fails, the builder gets no title, view or buttons for
                // this type.
                if (getArguments() != null) {
                    if (getArguments().get("com.solrovia.playfi.pandora.extra.station") != null) {

                        final PandoraPlaylist station = (PandoraPlaylist) getArguments().get("com.solrovia.playfi.pandora.extra.station");
                        if (station != null) {
                            builder.setTitle(R.string.Pandora_Rename_Station);

                            LinearLayout layout = new LinearLayout(builder.getContext());
                            layout.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            // LayoutParams margins are raw pixels: 24 on the left and right, 18 on
                            // top, 8 at the bottom.
                            lp.setMargins(
                                    24,
                                    18,
                                    24,
                                    8
                            );

                            final AppCompatEditText text = new AppCompatEditText(builder.getContext());
                            // Typed input is limited by the filters that ApplicationSingleton
                            // supplies.
                            text.setFilters(ApplicationSingleton.getInstance().getNameInputFilters());
                            text.setSingleLine(true);
                            text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            text.setId(R.id.edittext);
                            // Prefilled with the current name; with select-all-on-focus the whole
                            // name is selected when focused, so typing replaces it.
                            text.setText(station.getName());
                            text.setSelectAllOnFocus(true);
                            text.setSelected(true);
                            text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    // Posting defers showSoftInput to the field's message queue,
                                    // so it runs after the focus change has been handled.
                                    text.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            inputMethodManager.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
                                        }
                                    });
                                }
                            });
                            // Requesting focus here triggers the listener above, which opens the
                            // keyboard.
                            text.requestFocus();
                            layout.addView(text, lp);

                            builder.setView(layout);

                            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                    dialog.dismiss();
                                }
                            });
                            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // An empty name, or one equal to the current name, sends no
                                    // rename request.
                                    if (!TextUtils.isEmpty(text.getText()) && !station.getName().equals(text.getText().toString())) {
                                        PandoraManager.getInstance().getStationsMenuManager(context).renameStation(station, text.getText().toString());
                                        dialog.dismiss();
                                    }
                                }
                            });
                        }
                    }
                }
                break;
            case SKIP_LIMIT_REACHED:
                builder.setMessage(R.string.No_Skips_Remaining);
                // A null listener means the OK button only closes the dialog.
                builder.setPositiveButton(android.R.string.ok, null);
                break;
            case ERROR_IN_LOGIN:
                if (errorCode != -1) {
                    // Not cancelable, so touching outside does not close it; OK closes it and
                    // returns the host to the main menu.
                    builder.setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent("com.solrovia.playfi.pandora.navigate_back_to_main_menu");
                                    broadcastManager.sendBroadcast(intent);
                                }
                            });
                    builder.setMessage(PandoraErrorMessages.errorMessages.get(errorCode));

                    // Title and icon are optional; an icon of 0, which getInt also returns when
                    // the key is absent, leaves the default icon in place.
                    if (getArguments().getString("com.solrovia.playfi.pandora.extra.alert_dialog_title") != null) {
                        builder.setTitle(getArguments().getString("com.solrovia.playfi.pandora.extra.alert_dialog_title"));
                    }
                    if (getArguments().getInt("com.solrovia.playfi.pandora.extra.alert_dialog_icon") != 0) {
                        builder.setIcon(getArguments().getInt("com.solrovia.playfi.pandora.extra.alert_dialog_icon"));
                    }
                }
                break;
            case UNSUPPORTED_PARTNER:
                // The message names the primary device of the active zone, or an empty name when
                // there is none.
                Device activeDevice = PlayFiController.getInstance().getPrimaryDevice(ApplicationSingleton.getInstance().getActiveZone());
                String activeDeviceName = activeDevice != null ? activeDevice.getName() : "";
                builder.setMessage(String.format(getString(R.string.Unsupported_Partner), activeDeviceName));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("com.solrovia.playfi.pandora.navigate_back_to_main_menu");
                        broadcastManager.sendBroadcast(intent);
                        dismiss();
                    }
                });
                break;
            case ADD_VARIETY:
                builder.setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Only a PandoraActivity host is sent back after the user
                                // acknowledges the variety message.
                                if (getActivity() instanceof PandoraActivity) {
                                    getActivity().onBackPressed();
                                }
                            }
                        });
                builder.setTitle(R.string.Variety_Added);
                builder.setMessage(R.string.Nice_Job_Adding_Variety);
                break;
        }

        // Attached after the switch so that it applies to every alert type.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //Prevents user from dismissing the dialog with the back button or search button
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SEARCH:
                        return true;
                    case KeyEvent.KEYCODE_BACK:
                        return true;
                }
                return false;
            }

        });

        return builder.create();
    }
}

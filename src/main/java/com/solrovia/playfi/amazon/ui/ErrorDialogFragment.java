/*
 * Builds one of two alert dialogs from the fragment arguments: a report for a serialized Error, or
 * a prompt for a user-entered endpoint. If neither is requested, it falls back to the default
 * dialog. For an error, the buttons depend on how many options the Error carries (two or more,
 * exactly one, or none). Each click handler either runs player calls on a new thread or sends a
 * local broadcast. mKeepPlayers is set while the dialog is built or clicked and is read in
 * onDestroyView, which decides whether to call PlayerManager.allowNotification().
 */
package com.solrovia.playfi.amazon.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.amazon.AmazonAccountState;
import com.solrovia.playfi.sdk.amazon.AmazonErrorCode;
import com.solrovia.playfi.sdk.amazon.AmazonException;
import com.solrovia.playfi.sdk.amazon.AmazonService;
import com.solrovia.playfi.sdk.amazon.Error;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.polk.playfi.R;
import org.apache.commons.lang3.StringUtils;

/**
 * Dialog fragment that shows Amazon playback errors or asks the user
 * to enter an endpoint.
 */
public class ErrorDialogFragment extends DialogFragment {

    /**
     * False by default. It becomes true when the endpoint prompt is built or the second error
     * option resumes, and a true value makes onDestroyView skip allowNotification.
     */
    private boolean mKeepPlayers;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;
        // The error key is checked before the endpoint flag, so when both are present the error
        // branch wins. If the key exists but holds no Error, dialog stays null and the default
        // dialog is used.
        if(null != getArguments() && getArguments().containsKey("com.solrovia.playfi.amazon.playback_error_reporting_dialog"))  {

            // Captured once when the dialog is built; the two-option handlers use this zone, while
            // the one-option fallback reads the active zone again when it runs.
            final SpeakerEnums.ZoneLayout zone = ApplicationSingleton.getInstance().getActiveZone();

            final Error error = (Error)getArguments().getSerializable(("com.solrovia.playfi.amazon.playback_error_reporting_dialog"));
            // A missing flag counts as false.
            final boolean optShouldLogout = getArguments().getBoolean("com.solrovia.playfi.amazon.extra.should_log_out", false);
            if (null != error) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(error.getBrief());
                alertDialog.setMessage(error.getErrorString());

                // Only the first two options are used, so with three options the third never gets
                // a button.
                if (null != error.getOptions() && error.getOptions().length > 1) {
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, error.getOptions()[0].getLabel(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // When StringUtils.isBlank is true for the first option's action, a toast is
                            // shown instead of running the action.
                            if(!StringUtils.isBlank(error.getOptions()[0].getAction())) {
                                // Actions are matched by substring and "post" is checked first, so
                                // an action containing both "post" and "www" takes the post path.
                                // An action matching neither does nothing, but the dialog is still
                                // dismissed.
                                if (error.getOptions()[0].getAction().contains("post")) {
                                    // The zone reset and postError run on a separate thread, so
                                    // the click returns at once. The zone is reset only if it is
                                    // prepared, and an AmazonException from postError is only
                                    // printed.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (PlayerManager.getInstance().isPrepared(zone)) {
                                                    PlayerManager.getInstance().resetZone(zone);
                                                }
                                                AmazonService.getInstance().postError(error.getOptions()[0].getUri());
                                            } catch (AmazonException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).start();

                                } else if (error.getOptions()[0].getAction().contains("www")) {
                                    ApplicationSingleton.getInstance().openUri(getActivity(), Uri.parse(error.getOptions()[0].getUri()));
                                }
                            }
                            else{
                                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.Url_Not_Available), Toast.LENGTH_LONG).show();
                            }
                            dialog.dismiss();
                        }
                    });

                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, error.getOptions()[1].getLabel(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // When the option does not resume, a background thread calls
                            // isPlayable for Amazon track or radio media and ignores the result.
                            // When it does resume, the players are kept at teardown.
                            if (!error.getOptions()[1].getResume()) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (PlayerManager.getInstance().getMediaType(zone) == PlayerTypes.MusicService.AMAZON_TRACK || PlayerManager.getInstance().getMediaType(zone) == PlayerTypes.MusicService.AMAZON_RADIO) {
                                            PlayerManager.getInstance().isPlayable(zone);
                                        }
                                    }
                                }).start();

                            } else {
                                mKeepPlayers = true;
                            }
                            dialog.dismiss();
                        }
                    });

                } else if (null != error.getOptions() && error.getOptions().length == 1) {

                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, error.getOptions()[0].getLabel(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Error codes are compared with AmazonErrorCode ordinals, so
                            // getErrorCode must hold the enum's ordinal position. Reordering the
                            // enum would change which branch matches.
                            if (error.getErrorCode() == AmazonErrorCode.PLAYFI_AMAZON_SERVER_UNAVAILABLE.ordinal()) {

                                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
                                Intent intent = new Intent();
                                intent.setAction("com.solrovia.playfi.amazon.server_unavailable");
                                // This extra holds the enum constant, while the network branch
                                // below puts the raw int code under the same name, so receivers
                                // get different value types depending on the action.
                                intent.putExtra("error_code_enum", AmazonErrorCode.PLAYFI_AMAZON_SERVER_UNAVAILABLE);
                                manager.sendBroadcast(intent);

                            } else if (error.getErrorCode() == AmazonErrorCode.PLAYFI_AMAZON_TRACK_EXPIRED.ordinal()) {

                                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
                                Intent intent = new Intent();
                                intent.setAction("com.solrovia.playfi.amazon.track_url_expired");
                                intent.putExtra("error_code_enum", AmazonErrorCode.PLAYFI_AMAZON_TRACK_EXPIRED);
                                manager.sendBroadcast(intent);

                            } else if(error.getErrorCode() == AmazonErrorCode.OPERATION_TIMED_OUT.ordinal() ||
                                        error.getErrorCode() == AmazonErrorCode.SSL_ERROR.ordinal() ||
                                        error.getErrorCode() == AmazonErrorCode.CONNECTION_FAILED.ordinal() ||
                                        error.getErrorCode() == AmazonErrorCode.COULD_NOT_RESOLVE_HOST.ordinal() ) {

                                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
                                Intent intent = new Intent();
                                intent.putExtra("error_code_enum", error.getErrorCode());

                                // For timeout, SSL, connection and host-resolution errors, the
                                // should_log_out argument chooses between the log_out action and
                                // the main-menu action.
                                if (optShouldLogout) {
                                    intent.setAction("com.solrovia.playfi.amazon.log_out");
                                } else {
                                    intent.setAction("com.solrovia.playfi.amazon.goto_main_menu_intent_action");
                                }

                                manager.sendBroadcast(intent);
                            }
                            else {

                                // Any other code clears the active zone, read again on the new
                                // thread, but only when that zone is playing Amazon track or radio
                                // media.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (PlayerManager.getInstance().getMediaType(ApplicationSingleton.getInstance().getActiveZone()) == PlayerTypes.MusicService.AMAZON_TRACK || PlayerManager.getInstance().getMediaType(ApplicationSingleton.getInstance().getActiveZone()) == PlayerTypes.MusicService.AMAZON_RADIO) {
                                            PlayerManager.getInstance().clearZone(ApplicationSingleton.getInstance().getActiveZone());
                                        }
                                    }
                                }).start();


                            }
                            dialog.dismiss();
                        }
                    });

                } else {
                    // With null or empty options, only an OK button is shown. It sends a broadcast
                    // only when should_log_out was set.
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            if (optShouldLogout) {
                                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
                                Intent intent = new Intent();
                                intent.setAction("com.solrovia.playfi.amazon.log_out");
                                // The log_out broadcast carries the TRACK_EXPIRED constant
                                // whatever Error was shown.
                                intent.putExtra("error_code_enum", AmazonErrorCode.PLAYFI_AMAZON_TRACK_EXPIRED);
                                manager.sendBroadcast(intent);
                            }

                            dialog.dismiss();
                        }
                    });

                }

                dialog = alertDialog;
            }
        } else if(null != getArguments() && getArguments().getBoolean("com.solrovia.playfi.amazon.extra.user_entered_endpoint", false)){

            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.Amazon_AlertDialogStyle).create();
            // Set while building rather than on click, so onDestroyView skips allowNotification
            // whether the user confirms or cancels.
            mKeepPlayers = true;
            alertDialog.setTitle(getArguments().getString("com.solrovia.playfi.amazon.extra.user_entered_endpoint_title"));
            alertDialog.setMessage(getArguments().getString("com.solrovia.playfi.amazon.extra.user_entered_endpoint_msg"));

            // Built from the dialog's own context, so the field takes the dialog's style.
            final AppCompatEditText input = new AppCompatEditText(alertDialog.getContext());
            alertDialog.setView(input);

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Empty input changes nothing and sends no broadcast; the dialog just closes.
                    // Whitespace-only input passes, because isEmpty does not trim, so " " is
                    // stored as the endpoint.
                    if(null != input.getText() && !input.getText().toString().isEmpty()) {
                        // The endpoint is stored before the login broadcast is sent.
                        AmazonService.getInstance().setLoginState(AmazonAccountState.AmazonEndpointType.USER_ENTERED_ENDPOINT, input.getText().toString());

                        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.playfi.amazon.login_fragment");
                        manager.sendBroadcast(intent);
                    }
                    alertDialog.dismiss();
                }
            });

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                }
            });

            dialog = alertDialog;
        }

        // no error to show and no endpoint prompt requested
        if (null == dialog) {
            // Reached when there are no arguments, when neither request is present, or when the
            // error key holds null.
            dialog = super.onCreateDialog(savedInstanceState);
        }

        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops every player when the dialog's view is torn down, unless a resume option was
        // chosen, the endpoint prompt was shown, or the activity is changing configuration.
        if (!mKeepPlayers && (null == getActivity() || !getActivity().isChangingConfigurations())) {
            // A null activity counts as not changing configuration, so allowNotification still
            // runs after the fragment has been detached.
            PlayerManager.getInstance().allowNotification();
        }
    }
}

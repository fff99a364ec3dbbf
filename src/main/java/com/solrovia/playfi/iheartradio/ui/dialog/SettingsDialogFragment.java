/*
 * Shows one of several settings alerts, picking its text, layout and buttons from a type code in
 * the fragment arguments. The fragment does not open follow-up dialogs itself. To move on to zip
 * entry, the invalid-zip notice or the location-retrieval prompt, a button sends the
 * settings-dialog action over the local broadcast manager, carrying the next type code and the
 * parent tag under the same two keys onCreate reads. Location and zip requests run
 * LocationMarketTask, which fetches markets and stores the first market id in the preference
 * store. It then broadcasts either navigation and dismiss actions or a request for the
 * manual-entry dialog. The zip and retrieval dialogs share the edittext id, the zipCode field and
 * resetInput, which hides the keyboard whenever a dialog closes.
 */
package com.solrovia.playfi.iheartradio.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.iheartradio.ui.AppNavigator;
import com.solrovia.playfi.iheartradio.ui.IHeartRadioActivity;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioErrorCode;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager2;
import com.solrovia.playfi.sdk.iheartradio.MarketDataSet;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.RuntimePermissionsHelper;
import com.polk.playfi.R;

import org.apache.commons.lang3.StringUtils;

/**
 * Expects its host activity to be an IHeartRadioActivity and its arguments to carry a type code;
 * the parent tag defaults to empty when absent.
 */
public class SettingsDialogFragment extends DialogFragment {

    /**
     * Each code equals the constant's position in declaration order, and onCreate relies on that
     * when it indexes values() with the code; reordering or inserting constants without matching
     * codes changes which dialog a broadcast code opens.
     */
    public enum AlertType {
        LOGOUT_DIALOG(0),
        RESET_LOCATION_DIALOG(1),
        ZIP_CODE_DIALOG(2),
        USE_CURRENT_LOCATION_DIALOG(3),
        SIGNIN_OR_SIGNUP_DIALOG(4),
        INVALID_ZIPCODE_DIALOG(5),
        LOCATION_SETTING_DIALOG(6),
        LOCATION_RETRIEVAL_DIALOG(7),
        PLAYBACK_ERROR(8);

        private int code;

        AlertType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
    
    /**
     * Preference store holding the saved coordinates, the maybe-later flag and the chosen market
     * id.
     */
    private PreferenceStore controller;
    
    /**
     * The dialog built by onCreateDialog; resetInput, the show listener and submitZipCode find the
     * zip field through it.
     */
    private AlertDialog alertDialog;

    private AlertType alertType;

    private LocalBroadcastManager broadcastManager;

    private InputMethodManager inputMethodManager;

    /**
     * Seeds the text of both zip fields; resetInput and both Cancel buttons set it back to empty.
     */
    private String zipCode = "";

    /**
     * Supplies the permission check used by the location-settings button.
     */
    private RuntimePermissionsHelper locationProvider;

    private ProgressDialog progressDialog;

    /**
     * Tag of the screen that opened the dialog; it is copied into every follow-up broadcast, and
     * the value LiveRadioFragment also triggers the stations-near-you broadcast after a successful
     * lookup.
     */
    private String parentFragment = "";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Every use of these four fields sits inside a click, key or dismiss listener, a posted
        // runnable or the market task, so onCreateDialog itself does not read them.
        controller = PreferenceStore.getInstance(getActivity().getApplicationContext());
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // The cast requires the host activity to be an IHeartRadioActivity; the helper it returns
        // is kept only for the permission check.
        locationProvider = ((IHeartRadioActivity) getActivity()).startSpeakerSearch();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key yields 0 and so LOGOUT_DIALOG, and a code beyond the last constant
            // throws; for example, code 2 picks ZIP_CODE_DIALOG.
            int alertDialogType = getArguments().getInt("com.solrovia.playfi.iheartradio.settings.alert_dialog_type");
            alertType = AlertType.values()[alertDialogType];
            parentFragment = getArguments().getString("com.solrovia.playfi.iheartradio.extra.parentFragment", "");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.IHeartRadio_AlertDialogStyle);
        switch (alertType) {
            case LOGOUT_DIALOG:
                builder.setTitle(getResources().getString(R.string.IHeartRadio_Settings_LogOut));
                builder.setMessage(getResources().getString(R.string.IHeartRadio_Logout_Warning_Message));
                // The log-out is only announced as a local broadcast before the dialog dismisses;
                // nothing is cleared here.
                builder.setPositiveButton(R.string.IHeartRadio_Settings_LogOut, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent logoutIntent = new Intent();
                        logoutIntent.setAction("com.solrovia.playfi.iheartradio.log_out");
                        broadcastManager.sendBroadcast(logoutIntent);
                        dismiss();
                    }
                });
                builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            case RESET_LOCATION_DIALOG:
                builder.setTitle(getResources().getString(R.string.IHeartRadio_Set_Location));
                builder.setMessage(getResources().getString(R.string.IHeartRadio_Set_Location_Message));
                View view = getActivity().getLayoutInflater().inflate(R.layout.iheartradio_reset_location_dialog_layout, null);
                Button locationButton = (Button) view.findViewById(R.id.use_current_location_button);
                Button zipCodeButton = (Button) view.findViewById(R.id.enter_zip_button);
                Button cancelButton = (Button) view.findViewById(R.id.cancelButton);

                // The current-location choice is removed entirely when location is not supported,
                // leaving zip entry and cancel.
                if (!AppNavigator.isLocationSupported(getActivity().getApplicationContext())) {
                    locationButton.setVisibility(View.GONE);
                }

                // Asks for the zip-entry dialog without dismissing this one; a successful lookup
                // later broadcasts the dismiss-reset-location action with the same parent tag.
                zipCodeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent zipDialogIntent = new Intent();
                        zipDialogIntent.setAction("com.solrovia.playfi.iheartradio.settings_dialog_fragment");
                        zipDialogIntent.putExtra("com.solrovia.playfi.iheartradio.settings.alert_dialog_type", AlertType.ZIP_CODE_DIALOG.getCode());
                        zipDialogIntent.putExtra("com.solrovia.playfi.iheartradio.extra.parentFragment", parentFragment);
                        broadcastManager.sendBroadcast(zipDialogIntent);
                    }
                });

                // Uses saved coordinates if both are present, otherwise asks for the manual-entry
                // dialog.
                locationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestLocation();
                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

                builder.setView(view);
                break;
            case SIGNIN_OR_SIGNUP_DIALOG:
                builder.setTitle(getResources().getString(R.string.IHeartRadio_Dialog_Sign_Up_Title));
                builder.setMessage(getResources().getString(R.string.IHeartRadio_Dialog_Sign_Up_Message));
                View signIn = getActivity().getLayoutInflater().inflate(R.layout.iheartradio_signin_dialog_layout, null);
                Button signInButton = (Button) signIn.findViewById(R.id.button1);
                Button signUpButton = (Button) signIn.findViewById(R.id.button3);
                Button maybeLaterButton = (Button) signIn.findViewById(R.id.maybe_later_button);
                signInButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sign-in clears the maybe-later preference and then requests the login
                        // screen; the Maybe later button below only dismisses and leaves that
                        // preference as it is.
                        controller.remove("iheartradio_is_maybe_later");
                        Intent startLoginIntent = new Intent();
                        startLoginIntent.setAction("com.solrovia.playfi.iheartradio.login_fragment");
                        broadcastManager.sendBroadcast(startLoginIntent);
                        dismiss();
                    }
                });

                signUpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ApplicationSingleton.getInstance();
                        // The sign-up address is the support host with an https scheme prepended,
                        // so getSupportHost must return a bare host without a scheme.
                        ApplicationSingleton.openUri(getActivity(), Uri.parse("https://" + IHeartRadioManager2.getInstance().getSupportHost()));
                        dismiss();
                    }
                });

                maybeLaterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                builder.setView(signIn);
                break;
            case ZIP_CODE_DIALOG:
                buildZipCodeDialog(builder);
                break;
            case LOCATION_RETRIEVAL_DIALOG:
                buildLocationRetrievalDialog(builder);
                break;
            case INVALID_ZIPCODE_DIALOG:
                buildInvalidZipDialog(builder);
                break;
            case LOCATION_SETTING_DIALOG:
                buildLocationSettingDialog(builder);
                break;
            case PLAYBACK_ERROR:
                showPlaybackErrorDialog(builder);
                break;
            default:
                break;
        }

        // A playback error can only be closed with its OK button, since the fragment is made
        // non-cancelable and gets no key listener; every other type handles Search and Back
        // itself.
        if (alertType == AlertType.PLAYBACK_ERROR) {
            setCancelable(false);
        } else {
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // The first Search press is consumed and only hides the keyboard. Back down
                    // events return false and pass on, while the following up event hides the
                    // keyboard and dismisses.
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                        resetInput();
                    } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
                        resetInput();
                        dialog.dismiss();
                    } else {
                        return false;
                    }
                    return true;
                }
            });
        }
        alertDialog = builder.create();
        // Touches outside never close any of these dialogs.
        alertDialog.setCanceledOnTouchOutside(false);
        // Positive buttons that need custom behaviour are wired in showListener, because
        // AlertDialog hands out its buttons only once the dialog has been shown.
        alertDialog.setOnShowListener(showListener);
        // Dismiss and cancel both run resetInput, so the keyboard is hidden and the zip text
        // cleared however the dialog closes.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                resetInput();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resetInput();
            }
        });
        return alertDialog;
    }

    private void showPlaybackErrorDialog(AlertDialog.Builder builder) {
        builder.setTitle(R.string.Playback_Failed);
        builder.setMessage(R.string.Playback_Failed_Message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK asks for the now-playing screen to be popped, then dismisses.
                Intent popNowPlayingIntent = new Intent("com.solrovia.playfi.iheartradio.pop_now_playing");
                broadcastManager.sendBroadcast(popNowPlayingIntent);
                dismiss();
            }
        });
    }

    /**
     * Only the zip and location-retrieval dialogs contain a view with the edittext id; for other
     * types the lookup returns null and just the zipCode field is cleared.
     */
    private void resetInput() {
        zipCode = "";
        EditText zipDialogEditText = (EditText) alertDialog.findViewById(R.id.edittext);
        if (zipDialogEditText != null && inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(zipDialogEditText.getWindowToken(), 0);
        }
    }

    /**
     * The stored coordinates are passed on as stored, for example "37.7749" and "-122.4194".
     */
    private void requestLocation() {
        String latitude = controller.getString("iheartradio_latitude", "");
        String longitude = controller.getString("iheartradio_longitude", "");

        // Both values must be non-empty; a single saved coordinate counts as no location.
        if (StringUtils.isNotEmpty(latitude) && StringUtils.isNotEmpty(longitude)) {
            // The zip argument is empty, so the market lookup runs on coordinates alone.
            new LocationMarketTask("", latitude, longitude).execute();
        } else {
            // Without coordinates the stored market id is blanked before asking for the dialog
            // where a zip code is typed by hand.
            controller.putString("com.solrovia.playfi.iheartradio.extra.marketId", "");
            dismissProgress();

            Intent locationDialogIntent = new Intent();
            locationDialogIntent.setAction("com.solrovia.playfi.iheartradio.settings_dialog_fragment");
            locationDialogIntent.putExtra("com.solrovia.playfi.iheartradio.settings.alert_dialog_type", AlertType.LOCATION_RETRIEVAL_DIALOG.getCode());
            locationDialogIntent.putExtra("com.solrovia.playfi.iheartradio.extra.parentFragment", parentFragment);
            broadcastManager.sendBroadcast(locationDialogIntent);
        }
    }

    /**
     * Can be called when nothing is showing; it always ends with the field cleared.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops any progress dialog together with the view so it does not outlive the fragment's
        // window.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {

        @Override
        public void onShow(DialogInterface dialog) {
            // Both zip-entry variants replace the default positive-button handling so one click
            // hides the keyboard and submits the entry. The boolean passed on decides where a
            // too-short entry leads: true from the zip dialog, false from the retrieval dialog.
            if (alertType == AlertType.ZIP_CODE_DIALOG || alertType == AlertType.LOCATION_RETRIEVAL_DIALOG) {
                try {
                    Button alertDialogPositiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    final EditText editText = (EditText) alertDialog.findViewById(R.id.edittext);
                    alertDialogPositiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (inputMethodManager.isActive() && editText != null) {
                                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                            }
                            // The dialog is dismissed first; submitZipCode then reads the text
                            // back through alertDialog.
                            alertDialog.dismiss();
                            submitZipCode(alertType == AlertType.ZIP_CODE_DIALOG);
                        }
                    });
                } catch (Exception e) {
                    //DO NOTHING
                }
            } else if (alertType == AlertType.LOCATION_SETTING_DIALOG) {
                // A listener set on the shown button replaces the close-on-click default, so the
                // dialog stays open. System location settings open only when all permissions are
                // granted and location is off; otherwise the click does nothing.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (locationProvider.areAllPermissionsGranted() && !ApplicationSingleton.getInstance().isLocationEnabled()) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    }
                });
            }
        }
    };


    private void buildZipCodeDialog(AlertDialog.Builder builder) {
        final EditText zipCodeInput = new EditText(getActivity());
        // Padding is in pixels; the number input type limits entry to digits and the length filter
        // to five characters.
        zipCodeInput.setPadding(20, 20, 20, 20);
        zipCodeInput.setSingleLine();
        zipCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        zipCodeInput.setId(R.id.edittext);
        zipCodeInput.setHint(getResources().getString(R.string.IHeartRadio_Settings_Enter_Zip_Code));
        zipCodeInput.setText(zipCode);
        zipCodeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});

        // hasFocus is not checked, so the keyboard request is posted on both gaining and losing
        // focus; posting defers it until the field's queued work runs on the shown dialog.
        zipCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                zipCodeInput.post(new Runnable() {
                    @Override
                    public void run() {
                        inputMethodManager.showSoftInput(zipCodeInput, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });

        zipCodeInput.requestFocus();
        builder.setView(zipCodeInput);
        builder.setTitle(getResources().getString(R.string.IHeartRadio_Settings_Enter_Zip_Code));
        // The null listener here is replaced in showListener, which submits the entry.
        builder.setPositiveButton(getResources().getString(R.string.OK).toUpperCase(), null);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Clears the stored text so a later zip dialog opens empty.
                zipCode = "";
                resetInput();
                dialog.dismiss();
            }
        });
    }

    private void buildLocationSettingDialog(AlertDialog.Builder builder) {
        builder.setTitle(getResources().getString(R.string.IHeartRadio_Dialog_Location_Service_Title));
        builder.setMessage(getResources().getString(R.string.IHeartRadio_Dialog_Location_Service_Message));
        // The Settings button is wired in showListener.
        builder.setPositiveButton(getResources().getString(R.string.Settings), null);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                // Cancel announces that the location prompt was turned down before closing.
                intent.setAction("com.solrovia.playfi.iheartradio.location_popup_dismissed");
                broadcastManager.sendBroadcast(intent);
                dialog.dismiss();
            }
        });
    }

    private void buildInvalidZipDialog(AlertDialog.Builder builder) {
        builder.setTitle(getResources().getString(R.string.IHeartRadio_Settings_Invalid_Zip_Code_Title));
        builder.setMessage(getResources().getString(R.string.IHeartRadio_Settings_Invalid_Zip_Code));
        // OK asks for the zip-entry dialog again so the entry can be retried; the builder's
        // default button handling closes this notice after the click.
        builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent locationIntent = new Intent();
                locationIntent.setAction("com.solrovia.playfi.iheartradio.settings_dialog_fragment");
                locationIntent.putExtra("com.solrovia.playfi.iheartradio.settings.alert_dialog_type", AlertType.ZIP_CODE_DIALOG.getCode());
                locationIntent.putExtra("com.solrovia.playfi.iheartradio.extra.parentFragment", parentFragment);
                broadcastManager.sendBroadcast(locationIntent);
            }
        });
    }

    /**
     * Builds the same five-digit field as buildZipCodeDialog, but shows the failure text as a
     * message instead of a title and hint; it is reached when no saved location or no matching
     * market was found.
     */
    private void buildLocationRetrievalDialog(AlertDialog.Builder builder) {
        builder.setMessage(getResources().getString(R.string.IHeartRadio_Location_Retrieval_Fail_Title));
        final EditText zipCodeInput = new EditText(getActivity());
        zipCodeInput.setPadding(20, 20, 20, 20);
        zipCodeInput.setSingleLine();
        zipCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        zipCodeInput.setId(R.id.edittext);

        zipCodeInput.setText(zipCode);
        zipCodeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});

        zipCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                zipCodeInput.post(new Runnable() {
                    @Override
                    public void run() {
                        inputMethodManager.showSoftInput(zipCodeInput, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });

        zipCodeInput.requestFocus();
        builder.setView(zipCodeInput);
        builder.setPositiveButton(getResources().getString(R.string.OK).toUpperCase(), null);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                zipCode = "";
                resetInput();
                dialog.dismiss();
            }
        });
    }

    /**
     * Entries for which StringUtils.length returns less than 5 never reach the market lookup.
     */
    private void submitZipCode(boolean showInvalidZipCode) {
        EditText zipDialogEditText = (EditText) alertDialog.findViewById(R.id.edittext);
        if (zipDialogEditText != null) {
            String zipCode = zipDialogEditText.getText().toString();
            // With the five-character filter, only an entry of exactly five characters passes:
            // "123" goes to one of the two retry dialogs, while "94103" goes to the lookup.
            if (StringUtils.length(zipCode) < 5) {
                // From the zip dialog a short entry leads to the invalid-zip notice; from the
                // retrieval dialog it simply asks for the retrieval dialog again.
                if (showInvalidZipCode) {
                    // Only this branch dismisses the fragment itself; the positive button has
                    // already dismissed the dialog in both cases.
                    dismiss();
                    Intent zipDialogIntent = new Intent();
                    zipDialogIntent.setAction("com.solrovia.playfi.iheartradio.settings_dialog_fragment");
                    zipDialogIntent.putExtra("com.solrovia.playfi.iheartradio.settings.alert_dialog_type", AlertType.INVALID_ZIPCODE_DIALOG.getCode());
                    zipDialogIntent.putExtra("com.solrovia.playfi.iheartradio.extra.parentFragment", parentFragment);
                    broadcastManager.sendBroadcast(zipDialogIntent);
                } else {
                    Intent zipDialogIntent = new Intent();
                    zipDialogIntent.setAction("com.solrovia.playfi.iheartradio.settings_dialog_fragment");
                    zipDialogIntent.putExtra("com.solrovia.playfi.iheartradio.settings.alert_dialog_type", AlertType.LOCATION_RETRIEVAL_DIALOG.getCode());
                    zipDialogIntent.putExtra("com.solrovia.playfi.iheartradio.extra.parentFragment", parentFragment);
                    broadcastManager.sendBroadcast(zipDialogIntent);
                }
            } else {
                // A zip lookup sends empty coordinates.
                new LocationMarketTask(zipCode, "", "").execute();
            }
        }
    }

    /**
     * Resolves a zip code or a coordinate pair to a market id, keeps it in the preference store
     * and reports the outcome through broadcasts.
     */
    private class LocationMarketTask extends DefaultPriorityAsyncTask<Void, Void, IHeartRadioErrorCode> {

        private String zipCode;
        private final String latitude;
        private final String longitude;

        public LocationMarketTask(String zipCode, String latitude, String longitude) {
            this.zipCode = zipCode;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected IHeartRadioErrorCode doInBackground(Void... params) {
            // Starts as SUCCESS and is replaced only by an empty result or a thrown service error.
            IHeartRadioErrorCode errorCode = IHeartRadioErrorCode.SUCCESS;
            try {
                AppLog.log("iHRLocation", "getting market list for received location... : https://api2.iheart.com/api/v2/content/markets?offset=0&limit=20&countryCode=US&lat="
                        + latitude + "&lng=" + longitude);
                // Asks for at most 20 markets from offset 0 in country US; the four empty strings
                // and false are passed unchanged, and whichever of zip or coordinates is empty
                // comes from the caller.
                MarketDataSet[] marketDataSet = IHeartRadioManager2.getInstance().fetchMarkets(20, 0, "US", "", "", "", "", latitude, longitude, false, zipCode);
                if (marketDataSet != null && marketDataSet.length > 0) {
                    // Only the first market is used, and its id is stored as a string; a null
                    // first entry leaves the stored id untouched yet still reports SUCCESS.
                    MarketDataSet market = marketDataSet[0];
                    if (market != null) {
                        AppLog.log("iHRLocation", "Market found for lat long." + market.getCity() + " - id:" + market.getMarketId());
                        controller.putString("com.solrovia.playfi.iheartradio.extra.marketId", String.valueOf(market.getMarketId()));
                    }
                } else {
                    AppLog.log("iHRLocation", "No Market found for provided lat long.");
                    // An empty or null array reports IHEARTRADIO_INVALID_LATITUDE for zip lookups
                    // too, which sends the flow to the manual-entry dialog.
                    errorCode = IHeartRadioErrorCode.IHEARTRADIO_INVALID_LATITUDE;
                }
            } catch (IHeartRadioException e) {
                // Service errors map to their own code; codes other than SUCCESS and
                // IHEARTRADIO_INVALID_LATITUDE produce no broadcast in onPostExecute.
                errorCode = e.getIHeartRadioErrorEnum();
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(IHeartRadioErrorCode errorCode) {
            dismissProgress();
            if (errorCode == IHeartRadioErrorCode.SUCCESS) {
                // parentFragment is never null because both its initial value and the getString
                // default are empty. Only the LiveRadioFragment parent is sent on to the
                // stations-near-you screen, and every success then announces that the
                // reset-location dialog can close.
                if (parentFragment.equals("LiveRadioFragment")) {
                    Intent toStationsNearYouIntent = new Intent();
                    toStationsNearYouIntent.setAction("com.solrovia.playfi.iheartradio.stations_near_you_fragment");
                    broadcastManager.sendBroadcast(toStationsNearYouIntent);
                }
                Intent dismissResetLocationDialogIntent = new Intent();
                dismissResetLocationDialogIntent.putExtra("com.solrovia.playfi.iheartradio.extra.parentFragment", parentFragment);
                dismissResetLocationDialogIntent.setAction("com.solrovia.playfi.iheartradio.setting.dismiss_reset_location_dialog");
                broadcastManager.sendBroadcast(dismissResetLocationDialogIntent);
            } else if (errorCode == IHeartRadioErrorCode.IHEARTRADIO_INVALID_LATITUDE) {
                // A location or zip with no matching market reopens the manual-entry dialog,
                // keeping the parent tag for the next attempt.
                Intent locationRetrievalFailIntent = new Intent();
                locationRetrievalFailIntent.setAction("com.solrovia.playfi.iheartradio.settings_dialog_fragment");
                locationRetrievalFailIntent.putExtra("com.solrovia.playfi.iheartradio.settings.alert_dialog_type", AlertType.LOCATION_RETRIEVAL_DIALOG.getCode());
                locationRetrievalFailIntent.putExtra("com.solrovia.playfi.iheartradio.extra.parentFragment", parentFragment);
                broadcastManager.sendBroadcast(locationRetrievalFailIntent);
            }
        }
    }
}

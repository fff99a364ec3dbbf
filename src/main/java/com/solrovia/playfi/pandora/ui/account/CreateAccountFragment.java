/*
 * Shows the device's account ID and the server address to visit, then signs in by device ID once
 * the user continues. When the activity is first created with no saved bundle,
 * FetchActivationCodeTask reads the ID and address from ControllerManager off the main thread and
 * fills the views. ContinueTask calls signInWithDeviceId behind a blocking progress dialog and
 * reports the outcome through a broadcast or ErrorHandler. The Go button stores the boolean
 * returned by openUri, and a true value makes the next onResume start ContinueTask. The instance
 * is retained across configuration changes, and the saved bundle carries the message, progress and
 * button state to the new view, while the dialog is dismissed with the view and recreated only if
 * the continue task is still running.
 */
package com.solrovia.playfi.pandora.ui.account;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.pandora.PandoraErrorMessages;
import com.solrovia.playfi.pandora.ui.list.ThemedBackgroundFragment;
import com.solrovia.playfi.sdk.config.ApiException;
import com.solrovia.playfi.sdk.config.ControllerManager;
import com.solrovia.playfi.sdk.config.ErrorHandler;
import com.solrovia.playfi.sdk.config.ResultCode;
import com.polk.playfi.R;

public class CreateAccountFragment extends ThemedBackgroundFragment {

    private TextView uniqueIdTextView;

    private TextView createAccountMessageView;

    /**
     * Blocking spinner owned by showProgressDialog and dismissProgressDialog; at most one is
     * referenced at a time.
     */
    private ProgressDialog progressDialog;

    private Button copyIdButton;
    
    private Button gotoPandoraButton;
    
    private Button continueButton;
    
    /**
     * Written on the background thread by fetchAccountInfo and read on the main thread after the
     * task finishes; it is null until a fetch succeeds.
     */
    private String uniqueId;
    
    /**
     * Server address from the same fetch; it is both opened by the Go button and formatted into
     * the account message.
     */
    private String pandoraUrl;
    
    private ProgressBar progressBar;

    /**
     * Set from openUri's result and consumed once by onResume, so returning to the app continues
     * automatically.
     */
    private boolean pandoraLaunchPending;

    /**
     * Latest ContinueTask; with the instance retained it outlives the view, and
     * onViewStateRestored checks its status to decide whether to show the dialog again.
     */
    private ContinueTask continueTask;
    
    @Override
    protected int getContentLayoutId() {
        return R.layout.pandora_activity_create_account;
    }

    /**
     * Binds the views and click listeners only when a view exists; otherwise the fields keep
     * whatever they held before.
     */
    @Override
    protected void loadData() {
        if (getView() != null) {
            uniqueIdTextView = (TextView) getView().findViewById(R.id.uniqueIDTextView);
            createAccountMessageView = (TextView) getView().findViewById(R.id.createAccountMessageTextView);
            progressBar = (ProgressBar) getView().findViewById(R.id.status_progress_bar);

            copyIdButton = (Button) getView().findViewById(R.id.copyIDButton);
            gotoPandoraButton = (Button) getView().findViewById(R.id.gotoPandoraButton);
            continueButton = (Button) getView().findViewById(R.id.continueButton);

            copyIdButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    copyIdToClipboard();
                }
            });

            gotoPandoraButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    gotoPandoraButtonPressed();
                }
            });

            continueButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    continueButtonPressed();
                }
            });
        }
    }

    /**
     * Copies uniqueId as plain text, labelled with the ID_Code string, and confirms with a long
     * toast that quotes the copied value.
     */
    private void copyIdToClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getString(R.string.ID_Code), uniqueId);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.ID_Code) + " '" + uniqueId + "' " + getString(R.string.Copied), Toast.LENGTH_LONG).show();
    }
    
    /**
     * Any exception from parsing or opening is printed and leaves pandoraLaunchPending as it was,
     * so onResume does not continue.
     */
    private void gotoPandoraButtonPressed() {
        String urlFinalPath = pandoraUrl;
        try {
            ApplicationSingleton.getInstance();
            pandoraLaunchPending = ApplicationSingleton.openUri(getActivity(), Uri.parse(urlFinalPath));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each press starts a fresh task and replaces the reference.
     */
    private void continueButtonPressed() {
        continueTask = new ContinueTask();
        continueTask.execute();
    }

    /**
     * Reads the account ID and server address in the background, then fills the views or reports
     * the failure.
     */
    private class FetchActivationCodeTask extends AsyncTask<Void, Void, ResultCode> {
        @Override
        protected ResultCode doInBackground(Void... params) {
            return fetchAccountInfo(params);
        }

        /**
         * Locks all three buttons and hides the message while the fetch runs; handleFetchResult
         * unlocks them on every outcome.
         */
        @Override
        protected void onPreExecute() {
            if (getView() != null) {
                progressBar.setVisibility(View.VISIBLE);
                copyIdButton.setEnabled(false);
                gotoPandoraButton.setEnabled(false);
                continueButton.setEnabled(false);
                createAccountMessageView.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPostExecute(ResultCode result) {
            handleFetchResult(result);
        }

        /**
         * If getAccountId throws, neither field changes; if only getServerAddress throws, uniqueId
         * already holds the new value. The ApiException's code becomes the task result.
         */
        protected ResultCode fetchAccountInfo(Void... params) {
            try {
                uniqueId = ControllerManager.getInstance().getAccountId();
                pandoraUrl = ControllerManager.getInstance().getServerAddress();
            } catch (ApiException e) {
                return e.getResultCode();
            }

            return ResultCode.SUCCESS;
        }

        /**
         * Five service-state codes (maintenance, read-only, licensing, device disabled, timeout)
         * go to the shared ErrorHandler with the current zone. Any other failure shows a toast
         * with the text that PandoraErrorMessages maps to the numeric code, but only while an
         * activity is attached.
         */
        protected void handleFetchResult(ResultCode result) {
            if (result == ResultCode.SUCCESS) {
                if (getView() != null) {
                    uniqueIdTextView.setText(uniqueId);
                    // The string resource receives the server address and the app name as its two
                    // format arguments.
                    createAccountMessageView.setText(getString(R.string.Create_Account_Message, pandoraUrl, getString(R.string.App_Name)));
                }
            } else if (result == ResultCode.MAINTENANCE_MODE || result == ResultCode.READ_ONLY_MODE || result == ResultCode.LICENSING_RESTRICTIONS || result == ResultCode.ERROR_DEVICE_DISABLED || result == ResultCode.CONNECTION_TIMEOUT) {
                ErrorHandler.getInstance().reportError(result, ControllerManager.getInstance().getCurrentZone());
            } else if (getActivity() != null) {
                Toast.makeText(getActivity().getApplicationContext(), PandoraErrorMessages.messages.get(result.getCode()), Toast.LENGTH_LONG).show();
            }

            if (getView() != null) {
                progressBar.setVisibility(View.GONE);
                copyIdButton.setEnabled(true);
                gotoPandoraButton.setEnabled(true);
                continueButton.setEnabled(true);
                createAccountMessageView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Keeps this object, its fields and running tasks across configuration changes.
        setRetainInstance(true);

        // On recreation the views are filled from the bundle in onViewStateRestored instead of
        // fetching again.
        if (bundle == null) {
            new FetchActivationCodeTask().execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pandoraLaunchPending) {
            // Clearing the flag first means one return from the launched URI starts exactly one
            // ContinueTask.
            pandoraLaunchPending = false;
            continueTask = new ContinueTask();
            continueTask.execute();
        }
    }

    @Override
    public void onDestroyView() {
        // The dialog is dismissed before the view goes away. onViewStateRestored shows a new one
        // if it was showing when state was saved and the continue task is still running.
        dismissProgressDialog();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Progress
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            savedInstanceState.putBoolean("is_in_progress", true);
        }

        // Activation Code
        if (createAccountMessageView != null && createAccountMessageView.getVisibility() == View.VISIBLE) {
            savedInstanceState.putString("activation_code_string", createAccountMessageView.getText().toString());
            savedInstanceState.putString("activation_code", uniqueIdTextView.getText().toString());
        }

        // Progress dialog
        if (progressDialog != null) {
            // The dialog itself is dismissed in onDestroyView, so this flag is what lets it
            // reappear.
            savedInstanceState.putBoolean("progress_dialog_is_showing", progressDialog.isShowing());
        }
        
        //Buttons
        if (copyIdButton != null) {
            savedInstanceState.putBoolean("button_is_enabled", copyIdButton.isEnabled());
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {

            // Progress
            if (savedInstanceState.getBoolean("is_in_progress")) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            // Activation Code
            if (uniqueIdTextView != null && createAccountMessageView != null && savedInstanceState.getString("activation_code_string") != null && savedInstanceState.getString("activation_code") != null) {
                uniqueIdTextView.setText(savedInstanceState.getString("activation_code"));
                createAccountMessageView.setVisibility(View.VISIBLE);
                uniqueIdTextView.setVisibility(View.VISIBLE);
                createAccountMessageView.setText(savedInstanceState.getString("activation_code_string"));
            }

            // Progress dialog
            if (savedInstanceState.getBoolean("progress_dialog_is_showing") && continueTask != null && continueTask.getStatus() != AsyncTask.Status.FINISHED)
                showProgressDialog();
            
            // Buttons
            if (copyIdButton != null && gotoPandoraButton != null && continueButton != null) {
                // A bundle without this key yields false and leaves all three buttons disabled.
                boolean isEnabled = savedInstanceState.getBoolean("button_is_enabled");
                copyIdButton.setEnabled(isEnabled);
                gotoPandoraButton.setEnabled(isEnabled);
                continueButton.setEnabled(isEnabled);
            }
        }
    }

    @Override
    protected String getActionBarTitle() {
        return getActivity().getResources().getString(R.string.Create_a_New_Account);
    }

    /**
     * Signs in with the device ID in the background behind a non-cancelable progress dialog.
     */
    private class ContinueTask extends AsyncTask<Void, Void, ResultCode> {

        @Override
        protected ResultCode doInBackground(Void... params) {
            return createAccount(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(ResultCode result) {
            handleCreateAccountResult(result);
        }

        protected ResultCode createAccount(Void... params) {
            try {
                ControllerManager.getInstance().signInWithDeviceId();
            } catch (ApiException e) {
                return e.getResultCode();
            }

            return ResultCode.SUCCESS;
        }

        /**
         * The dialog is dismissed before the result is reported on every path. Success sends the
         * login_success broadcast; the five service-state codes go to ErrorHandler; any other code
         * travels in an error_toast broadcast under error_code_enum, so its receiver shows the
         * message.
         */
        protected void handleCreateAccountResult(ResultCode result) {
            dismissProgressDialog();

            if (result == ResultCode.SUCCESS) {
                Intent loginSucessIntent = new Intent();
                loginSucessIntent.setAction("com.solrovia.playfi.pandora.login_success");
                broadcastManager.sendBroadcast(loginSucessIntent);
            } else if (result == ResultCode.MAINTENANCE_MODE || result == ResultCode.READ_ONLY_MODE || result == ResultCode.LICENSING_RESTRICTIONS || result == ResultCode.ERROR_DEVICE_DISABLED || result == ResultCode.CONNECTION_TIMEOUT) {
                ErrorHandler.getInstance().reportError(result, ControllerManager.getInstance().getCurrentZone());
            } else {
                Intent errorIntent = new Intent();
                errorIntent.putExtra("error_code_enum", result);
                errorIntent.setAction("com.solrovia.playfi.pandora.error_toast");
                broadcastManager.sendBroadcast(errorIntent);
            }
        }
    }

    /**
     * Dismisses any existing dialog before creating a new spinner on the current activity, so
     * repeated calls never leave two showing.
     */
    private void showProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.Please_Wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        // Consuming Search and Back keeps the dialog up until the task finishes; every other key
        // goes to default handling.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Search button
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                // Disable the back button
                else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog is referenced, so onDestroyView and handleCreateAccountResult
     * may both call it in either order.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}

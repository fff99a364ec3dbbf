/*
 * Shows a single-field form on the login layout that asks the service to email a password reset
 * for the entered address. loadData hides the login-only widgets and wires up the text field and
 * the clear and reset buttons. resetPassword checks the address and starts ResetPasswordTask. The
 * task disables the form in onPreExecute, calls ControllerManager off the main thread, and in
 * handleResult broadcasts success, shows an inline error or passes the code to ErrorHandler, then
 * re-enables the form. The status text and an in-progress flag are saved to the instance state and
 * put back onto a recreated view.
 */
package com.solrovia.playfi.pandora.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrovia.playfi.pandora.PandoraErrorMessages;
import com.solrovia.playfi.pandora.ui.list.ThemedBackgroundFragment;
import com.solrovia.playfi.sdk.config.ApiException;
import com.solrovia.playfi.sdk.config.ControllerManager;
import com.solrovia.playfi.sdk.config.ErrorHandler;
import com.solrovia.playfi.sdk.config.ResultCode;
import com.polk.playfi.R;

/**
 * Password reset screen for pandora accounts, built on the login layout.
 */
public class ResetPasswordFragment extends ThemedBackgroundFragment {
    /**
     * These views are looked up in loadData and stay null until it has run with a view, which is
     * why the lifecycle callbacks check them before use.
     */
    private EditText usernameField;
    /**
     * Set in onActivityCreated and used to raise the keyboard on start and to hide it while a
     * request runs or the view is torn down.
     */
    private InputMethodManager inputMethodManager;
    private Button resetButton;
    private ProgressBar progressBar;
    private TextView statusText;
    private ImageButton clearButton;

    @Override
    protected int getContentLayoutId() {
        return R.layout.pandora_activity_login;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retained across a turn, so a running ResetPasswordTask re-enables the rebuilt form.
        setRetainInstance(true);

        inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // usernameField is non-null only once loadData has found the view, so focus and the
        // keyboard are requested only on a built form.
        if (usernameField != null) {
            usernameField.requestFocus();
            inputMethodManager.showSoftInput(usernameField, 0);
        }
    }

    @Override
    protected void loadData() {
        if (getView() != null) {
            //We don't need the password field, so we have to remove that and change the button text.
            ((EditText)getView().findViewById(R.id.password_edittext)).setVisibility(View.GONE);
            ((TextView)getView().findViewById(R.id.forgot_password_textview)).setVisibility(View.GONE);
            ((Button)getView().findViewById(R.id.button2)).setVisibility(View.GONE);

            // The username box takes the email address, and button1 is reused as the reset button.
            usernameField = (EditText)getView().findViewById(R.id.username_edittext);
            progressBar = (ProgressBar)getView().findViewById(R.id.status_progress_bar);
            resetButton = (Button)getView().findViewById(R.id.button1);
            resetButton.setText(getString(R.string.Reset_Password));
            statusText = (TextView)getView().findViewById(R.id.status_text);
            clearButton = (ImageButton)getView().findViewById(R.id.username_clear_text_button);

            //We want to hide/show the clear button depending on if there is text in the username field.
            usernameField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // For example, typing a first character shows the clear button, and deleting
                    // the last one hides it again.
                    if (!TextUtils.isEmpty(s)) {
                        clearButton.setVisibility(View.VISIBLE);
                    } else {
                        clearButton.setVisibility(View.GONE);
                    }
                }
            });

            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing also wipes the status line, so an old validation or error message
                    // does not stay beside an empty field.
                    usernameField.setText("");
                    statusText.setText("");
                }
            });

            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetPassword();
                }
            });
        }
    }

    private void resetPassword() {
        String emailAddress = usernameField.getText().toString();
        // Both checks must pass before a task starts. An empty field, or text such as "name" with
        // no @, shows the required-address message and sends nothing.
        if (!emailAddress.equals("") && Patterns.EMAIL_ADDRESS.matcher(usernameField.getText()).matches()) {
            statusText.setText(getString(R.string.Sending_Password));

            ResetPasswordTask resetPasswordTask = new ResetPasswordTask();
            // The address is passed as the task's single parameter, which sendPasswordEmail reads
            // as params[0].
            resetPasswordTask.execute(usernameField.getText().toString());
        } else {
            statusText.setText(getString(R.string.A_Valid_Email_Address_Is_Required));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only visible text is saved, so a status line hidden by onPreExecute is not shown again
        // after recreation.
        if (statusText != null && statusText.getVisibility() == View.VISIBLE) {
            outState.putString("login_error_message", statusText.getText().toString());
        }
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            // The flag is only ever written as true. When it is absent, getBoolean on restore
            // yields false.
            outState.putBoolean("is_in_progress", true);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            String statusString = savedInstanceState.getString("login_error_message");
            if (statusString != null && statusText != null) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(statusString);
            }

            // A recreated view starts with the form enabled, so this re-applies the disabled state
            // from onPreExecute. handleResult enables the form again when the task finishes.
            if (savedInstanceState.getBoolean("is_in_progress") && progressBar != null) {
                if (inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
                }

                progressBar.setVisibility(View.VISIBLE);
                usernameField.setEnabled(false);
                usernameField.setFocusable(false);
                resetButton.setEnabled(false);
                clearButton.setEnabled(false);
            }
        }
    }

    @Override
    public void onDestroyView() {
        //Hide the keyboard if it is still visible, so that the user doesn't believe the app is still waiting for input
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
        }

        super.onDestroyView();
    }

    private class ResetPasswordTask extends AsyncTask<String, Void, ResultCode> {
        @Override
        protected void onPreExecute() {
            // The view may be gone if the fragment was torn down after execute. In that case only
            // the request runs.
            if (getView() != null) {
                if (inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
                }
                progressBar.setVisibility(View.VISIBLE);
                // The progress bar takes the place of the status line while the request is
                // pending.
                statusText.setVisibility(View.INVISIBLE);

                // Disabling the field and buttons stops a second reset from being started while
                // this one is pending.
                usernameField.setEnabled(false);
                usernameField.setFocusable(false);
                resetButton.setEnabled(false);
                clearButton.setEnabled(false);
            }
        }

        @Override
        protected ResultCode doInBackground(String... params) {
            return sendPasswordEmail(params);
        }

        protected ResultCode sendPasswordEmail(String... params) {
            try {
                ControllerManager.getInstance().sendPasswordEmail(params[0]);
            } catch (ApiException e) {
                // A failure comes back as the exception's ResultCode instead of propagating, so
                // onPostExecute always receives a code. A call that returns normally yields
                // SUCCESS.
                return e.getResultCode();
            }
            return ResultCode.SUCCESS;
        }

        @Override
        protected void onPostExecute(ResultCode result) {
            handleResult(result);
        }

        protected void handleResult(ResultCode result) {
            // On success the action is broadcast, and the status line stays hidden from
            // onPreExecute.
            if (result == ResultCode.SUCCESS) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.solrovia.playfi.pandora.request_password_success");
                broadcastManager.sendBroadcast(broadcast);
            } else if (result != ResultCode.MAINTENANCE_MODE &&
                    result != ResultCode.LICENSING_RESTRICTIONS &&
                    result != ResultCode.ERROR_DEVICE_DISABLED &&
                    result != ResultCode.CONNECTION_TIMEOUT) {
                // Any code other than the four listed is shown inline. Its text is looked up by
                // numeric code in PandoraErrorMessages and formatted into the failure string.
                if (getView() != null) {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(getString(R.string.Email_Password_Failed,
                            PandoraErrorMessages.messages.get(result.getCode())));
                }
            } else {
                // The four listed codes go to the shared ErrorHandler along with the current zone,
                // and the status line stays hidden.
                ErrorHandler.getInstance().reportError(result, ControllerManager.getInstance().getCurrentZone());
            }

            // This runs for every result, including success, so the form is usable again.
            // setFocusableInTouchMode is restored because setFocusable(false) also cleared it.
            if (getView() != null) {
                progressBar.setVisibility(View.INVISIBLE);

                usernameField.setEnabled(true);
                usernameField.setFocusable(true);
                usernameField.setFocusableInTouchMode(true);
                resetButton.setEnabled(true);
                clearButton.setEnabled(true);
            }
        }
    }
}

/*
 * Email-and-password sign-in screen. Sign In, or Done, Go or Enter in the password field, checks
 * that the username matches the email pattern and that a password is present. SignInTask then
 * calls ControllerManager.login in the background, locking every input in onPreExecute and
 * unlocking it in handleSignInResult. Success, account creation and password reset are announced
 * as broadcasts for a receiver to act on. The instance is retained across configuration changes;
 * status text, progress and credentials travel in the saved bundle, and the locked state is
 * re-applied only while the retained task is unfinished.
 */
package com.solrovia.playfi.pandora.ui.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.pandora.PandoraErrorMessages;
import com.solrovia.playfi.pandora.ui.list.ThemedBackgroundFragment;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.solrovia.playfi.sdk.config.ApiException;
import com.solrovia.playfi.sdk.config.ControllerManager;
import com.solrovia.playfi.sdk.config.ErrorHandler;
import com.solrovia.playfi.sdk.config.ResultCode;
import com.polk.playfi.R;
import org.apache.commons.lang3.StringUtils;

public class LoginFragment extends ThemedBackgroundFragment {

    public LoginFragment() {
        // required
    }

    /*** VARIABLES ***/
    private String username;
    /**
     * Credentials copied from the fields when sign-in is requested; SignInTask reads these fields,
     * not the EditTexts.
     */
    private String password;

    /**
     * Status text taken from the old view in onCreateView and re-applied in onActivityCreated.
     */
    private String pendingMessage;

    private EditText usernameField;
    private EditText passwordField;
    private ImageButton usernameClearButton;
    private ImageButton passwordClearButton;
    private ProgressBar progressBar;
    private Button createAccountButton;
    private TextView forgotPasswordView;
    private TextView statusText;
    private Button signInButton;

    private InputMethodManager inputMethodManager;

    private SignInTask signInTask;

    /**
     * Set in onActivityCreated; SignInTask calls login through it, so sign-in needs that callback
     * to have run.
     */
    private ControllerManager sessionManager;
    /*** END VARIABLES ***/

    @Override
    protected int getContentLayoutId() {
        return R.layout.pandora_activity_login;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With the instance retained and no saved state, statusText still refers to the previous
        // view, so its visible text is kept before super inflates a new one. Example: a
        // Login_Failed message shown before the view is rebuilt reappears afterwards. In every
        // other case the pending message is cleared.
        if (savedInstanceState == null && statusText != null && statusText.getVisibility() == View.VISIBLE) {
            pendingMessage = statusText.getText().toString();
        } else {
            pendingMessage = null;
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this object and any running SignInTask across configuration changes.
        setRetainInstance(true);

        sessionManager = ControllerManager.getInstance();

        // Needed later by onDestroyView and the sign-in lock, which use it without a null check.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        AppLog.log("LOGIN", "onActivityCreated called..");

        if (pendingMessage != null) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(pendingMessage);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppLog.log("LOGIN", "onSaveInstanceState called..");

        // Read back under the same keys in onViewStateRestored.
        outState.putString("com.solrovia.playfi.pandora.extra.username", username);
        outState.putString("com.solrovia.playfi.pandora.extra.password", password);

        if (statusText != null && statusText.getVisibility() == View.VISIBLE) {
            outState.putString("login_error_message", statusText.getText().toString());
        }
        // Only a visible progress bar writes the flag; its absence reads as false when restored.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            outState.putBoolean("is_in_progress", true);
        }

        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        AppLog.log("LOGIN", "onViewStateRestored called..");

        if (savedInstanceState != null) {

            username = savedInstanceState.getString("com.solrovia.playfi.pandora.extra.username");
            password = savedInstanceState.getString("com.solrovia.playfi.pandora.extra.password");

            String loginErrorbMessage = savedInstanceState.getString("login_error_message");
            if (loginErrorbMessage != null && statusText != null) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(loginErrorbMessage);
            }

            // This mirrors SignInTask.onPreExecute, so a restore during sign-in shows the same
            // locked state. handleSignInResult unlocks the controls again.
            if (savedInstanceState.getBoolean("is_in_progress") && signInTask != null
                    && signInTask.getStatus() != PriorityAsyncTask.Status.FINISHED) {
                if (progressBar != null) {

                    if (inputMethodManager.isActive()) {
                        inputMethodManager.hideSoftInputFromWindow(passwordField
                                .getWindowToken(), 0);
                    }

                    progressBar.setVisibility(View.VISIBLE);

                    usernameField.setEnabled(false);
                    passwordField.setEnabled(false);

                    usernameField.setFocusable(false);
                    passwordField.setFocusable(false);

                    signInButton.setEnabled(false);
                    createAccountButton.setEnabled(false);
                    forgotPasswordView.setEnabled(false);
                    usernameClearButton.setEnabled(false);
                    passwordClearButton.setEnabled(false);
                }
            }
        }
    }

    /**
     * Cancels any running sign-in, then starts a new task only when both values are non-blank;
     * StringUtils.isBlank counts null, empty and whitespace-only strings as blank. The task reads
     * the username and password fields, so user and pin only decide whether it starts.
     */
    private void attemptSignIn(String user, String pin) {
        cancelSignIn();

        if (!StringUtils.isBlank(user) && !StringUtils.isBlank(pin)) {
            signInTask = new SignInTask();
            signInTask.execute();
        }
    }

    /**
     * An unfinished task is cancelled with interruption allowed; the reference is dropped either
     * way, so onViewStateRestored no longer sees it.
     */
    private void cancelSignIn() {
        if (signInTask != null && signInTask.getStatus() != PriorityAsyncTask.Status.FINISHED) {
            signInTask.cancel(true);
        }
        signInTask = null;
    }

    /**
     * Binds the widgets and wires every listener only when a view exists.
     */
    @Override
    protected void loadData() {
        if (getView() != null) {

            usernameField = (EditText) getView().findViewById(R.id.username_edittext);
            passwordField = (EditText) getView().findViewById(R.id.password_edittext);
            progressBar = (ProgressBar) getView().findViewById(R.id.status_progress_bar);
            signInButton = (Button) getView().findViewById(R.id.button1);
            createAccountButton = (Button) getView().findViewById(R.id.button2);
            forgotPasswordView = (TextView) getView().findViewById(R.id.forgot_password_textview);
            statusText = (TextView) getView().findViewById(R.id.status_text);
            usernameClearButton = (ImageButton) getView().findViewById(R.id.username_clear_text_button);
            passwordClearButton = (ImageButton) getView().findViewById(R.id.password_clear_text_button);
            TextView infoText = (TextView) getView().findViewById(R.id.information_textview);

            infoText.setVisibility(View.GONE);

            // Mask the password input
            passwordField.setTransformationMethod(new PasswordTransformationMethod());

            signInButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    username = usernameField.getText().toString();
                    password = passwordField.getText().toString();

                    validateAndSignIn();
                }
            });

            passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                    // Every action other than Previous is reported as handled, so other editor
                    // actions never reach default handling.
                    boolean handled = true;
                    // Leave the Previous action to the default handling
                    if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                        handled = false;
                    }
                    // Handle Done keyboard buttons and keyboard Enter buttons
                    else if (actionId == EditorInfo.IME_ACTION_DONE
                            || actionId == EditorInfo.IME_ACTION_GO
                            || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                        // Only the email shape is checked here; a blank password makes
                        // attemptSignIn start nothing and leaves the status text unchanged.
                        if (!usernameField.getText().toString().equals("") && Patterns.EMAIL_ADDRESS.matcher(usernameField.getText()).matches()) {
                            username = usernameField.getText().toString();
                            password = passwordField.getText().toString();

                            attemptSignIn(username, password);
                        } else {
                            statusText.setText(getString(R.string.A_Valid_Email_Address_Is_Required));
                        }
                    }

                    return handled;
                }
            });


            usernameField.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable editableText) {
                    // If the username field is not empty, show the X to clear the text
                    if (!TextUtils.isEmpty(editableText)) {
                        usernameClearButton.setVisibility(View.VISIBLE);
                        usernameClearButton.setColorFilter(Color.WHITE);
                    } else {
                        usernameClearButton.setVisibility(View.GONE);
                    }
                }
            });

            passwordField.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable editableText) {
                    // If the password field is not empty, show the X to clear the text
                    if (!TextUtils.isEmpty(editableText)) {
                        passwordClearButton.setVisibility(View.VISIBLE);
                    } else {
                        passwordClearButton.setVisibility(View.GONE);
                    }
                }
            });

            // Navigation to account creation is left to whichever receiver handles this action.
            createAccountButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // create account
                    Intent createAccountIntent = new Intent();
                    createAccountIntent.setAction("com.solrovia.playfi.pandora.create_account_fragment");
                    broadcastManager.sendBroadcast(createAccountIntent);
                }
            });

            // Password reset navigation is likewise left to the receiver of this broadcast.
            forgotPasswordView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    // forgot password intent
                    Intent forgotPasswordIntent = new Intent();
                    forgotPasswordIntent.setAction("com.solrovia.playfi.pandora.request_password_fragment");
                    broadcastManager.sendBroadcast(forgotPasswordIntent);
                }
            });

            usernameClearButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    usernameField.setText("");
                    // If the username and password fields are empty, reset the status text back to its original state
                    if (TextUtils.isEmpty(usernameField.getText()) && TextUtils.isEmpty(passwordField.getText()) && statusText != null) {
                        statusText.setText("");
                    }
                }
            });

            passwordClearButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    passwordField.setText("");
                    // If the username and password fields are empty, reset the status text back to its original state
                    if (TextUtils.isEmpty(usernameField.getText()) && TextUtils.isEmpty(passwordField.getText()) && statusText != null) {
                        statusText.setText("");
                    }
                }
            });
        }
    }

    private void validateAndSignIn() {

        if (!usernameField.getText().toString().equals("") && Patterns.EMAIL_ADDRESS.matcher(usernameField.getText()).matches()) {

            // if the email is valid, check if the password has been entered
            if (passwordField.getText().toString().equals("")) {

                // request that the user enters a password
                statusText.setText(getString(R.string.A_Password_Is_Required));

            } else {

                // if the password has been entered, sign in
                // we use email and password for sign in with this application.
                username = usernameField.getText().toString();
                password = passwordField.getText().toString();

                // The status text is set before the task starts. onPreExecute hides it until the
                // result arrives.
                statusText.setText(getString(R.string.Signing_In));
                signInTask = new SignInTask();
                signInTask.execute();
            }
        } else {
            // if the email address is invalid, request that the user enters a valid one
            statusText.setText(getString(R.string.A_Valid_Email_Address_Is_Required));
        }
    }

    @Override
    public void onDestroyView() {

        // Ensures the keyboard is not showing when the view is destroyed
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
            inputMethodManager.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
        }
        super.onDestroyView();
    }

    /**
     * Logs in with the stored credentials in the background, locking the form until the result
     * arrives.
     */
    private class SignInTask extends PriorityAsyncTask<Void, Void, ResultCode> {
        @Override
        protected ResultCode doInBackground(Void... params) {
            return signIn(params);
        }

        @Override
        protected void onPreExecute() {
            if (getView() != null) {

                if (inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                }

                progressBar.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the status text's space in the layout, so the form does not
                // shift while the progress bar shows.
                statusText.setVisibility(View.INVISIBLE);

                usernameField.setEnabled(false);
                passwordField.setEnabled(false);

                usernameField.setFocusable(false);
                passwordField.setFocusable(false);

                signInButton.setEnabled(false);
                createAccountButton.setEnabled(false);
                forgotPasswordView.setEnabled(false);
                usernameClearButton.setEnabled(false);
                passwordClearButton.setEnabled(false);
            }
        }

        @Override
        protected void onPostExecute(ResultCode result) {
            handleSignInResult(result);
        }

        /**
         * Runs on the background thread and returns the ApiException's code on failure, or
         * SUCCESS.
         */
        protected ResultCode signIn(Void... params) {
            try {
                AppLog.log("LOGIN", "calling signInWithUsernameAndPassword API...");
                sessionManager.login(username, password);
            } catch (ApiException e) {
                return e.getResultCode();
            }

            return ResultCode.SUCCESS;
        }

        /**
         * Five codes (maintenance, licensing, device disabled, timeout, user not active) go to
         * ErrorHandler and leave an empty visible status line. READ_ONLY_MODE is not among them
         * and falls to the general branch. Any other failure shows Login_Failed filled with the
         * PandoraErrorMessages text for the code.
         */
        protected void handleSignInResult(ResultCode result) {
            if (result == ResultCode.SUCCESS) {
                AppLog.log("LOGIN", "SUCCESS returned signInWithUsernameAndPassword API...");

                Intent loginSuccessIntent = new Intent();
                loginSuccessIntent.setAction("com.solrovia.playfi.pandora.login_success");
                broadcastManager.sendBroadcast(loginSuccessIntent);

            } else if (result == ResultCode.MAINTENANCE_MODE || result == ResultCode.LICENSING_RESTRICTIONS || result == ResultCode.ERROR_DEVICE_DISABLED || result == ResultCode.CONNECTION_TIMEOUT || result == ResultCode.USER_NOT_ACTIVE) {
                AppLog.log("LOGIN", "LICENSING RESTRICTIONS returned signInWithUsernameAndPassword API...");
                ErrorHandler.getInstance().reportError(result, ControllerManager.getInstance().getCurrentZone());
                if (getView() != null) {
                    statusText.setText("");
                    statusText.setVisibility(View.VISIBLE);
                }
            } else {
                // any errors that need to be handled will be handled here
                AppLog.log("LOGIN", "Login Failed: " + PandoraErrorMessages.messages.get(result.getCode()));
                if (getView() != null) {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(getString(R.string.Login_Failed, PandoraErrorMessages.messages.get(result.getCode())));
                }
            }

            // Unlocks every control on every outcome, but only when the view exists; a destroyed
            // view is restored from the bundle instead.
            if (getView() != null) {
                progressBar.setVisibility(View.INVISIBLE);

                usernameField.setEnabled(true);
                passwordField.setEnabled(true);

                usernameField.setFocusable(true);
                passwordField.setFocusable(true);

                // Re-enables touch-mode focus, which setFocusable(false) cleared in onPreExecute.
                usernameField.setFocusableInTouchMode(true);
                passwordField.setFocusableInTouchMode(true);

                createAccountButton.setEnabled(true);
                signInButton.setEnabled(true);
                forgotPasswordView.setEnabled(true);
                usernameClearButton.setEnabled(true);
                passwordClearButton.setEnabled(true);
            }
        }

        /**
         * Fixed priority handed to PriorityAsyncTask for every sign-in task.
         */
        @Override
        protected int getPriority() {
            return 4;
        }
    }
}

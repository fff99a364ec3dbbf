/*
 * Runs the account sign-in screen: it wires the credential fields and buttons, signs in on a
 * background LoginTask, and reports the outcome through local broadcasts. On a resume with no
 * credentials held, it reads the saved pair from PreferenceStore and signs in as an auto-login
 * unless skipSavedLogin was called first. The instance is retained, so credentials, flags and the
 * running task outlive a recreated activity, and onViewStateRestored locks the form again while
 * that task still runs. A failure that arrives with no view is kept in lastResult and shown on the
 * next resume.
 */
package com.solrovia.playfi.rhapsody.ui.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.rhapsody.ui.RhapsodyManager;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyUserDetials;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;
import org.apache.commons.lang3.StringUtils;

public class LoginFragment extends Fragment {

    private EditText usernameEditText;
    private EditText passwordEditText;
    private ProgressBar progressBar;
    private TextView statusText;
    private Button signInButton;
    private Button helpButton;
    private TextView forgotPasswordText;
    private CheckBox showPasswordCheckBox;

    private InputMethodManager inputMethodManager;
    private LocalBroadcastManager broadcastManager;

    /**
     * The current background attempt: startLogin cancels and replaces it, and onViewStateRestored
     * checks it to decide whether the form stays locked.
     */
    private LoginTask loginTask;
    private RhapsodyService rhapsody;

    /**
     * Credentials of the latest attempt; both null means none was made or restored, which is the
     * case in which onResume falls back to the saved login.
     */
    private String username, password;
    /**
     * True only for attempts started from saved preferences; it decides whether the progress and
     * failure broadcasts go out.
     */
    private boolean autoLogin;
    /**
     * An error from an attempt that ended while no view existed; onResume shows it once and resets
     * it to SUCCESS.
     */
    private RhapsodyErrorCode lastResult = RhapsodyErrorCode.SUCCESS;
    private boolean ignoreSavedLogin;
    /**
     * Set by clearCredentials while the fragment is hidden, so the text boxes are emptied on the
     * next view state restore.
     */
    private boolean clearOnResume;

    private ContextThemeWrapper themedContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Same themed setup as the loading screen, with the context kept in a field; the login
        // layout inflates with the home style.
        themedContext = new ContextThemeWrapper(inflater.getContext(), R.style.Theme_Rhapsody_Home);

        FragmentActivity activity = getActivity();
        if(activity != null && activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(true); // Set up action bar for back button
                actionBar.setIcon(new ColorDrawable(ContextCompat.getColor(themedContext, android.R.color.transparent)));
            }
        }

        LayoutInflater themeAwareInflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return themeAwareInflater.inflate(R.layout.generic_fragment_login, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps loginTask and the credential fields alive across activity
        // recreation, so a sign-in in progress survives rotation.
        setRetainInstance(true);

        // Get current RhapsodyService instance
        rhapsody = RhapsodyService.getInstance();

        // Make sure keyboard can be dismissed from Activity
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Initialize View button click listeners and default values
        initViews();
    }

    /**
     * Looks up every form view and attaches the listeners; if the view is gone, nothing is wired
     * and the view fields stay null.
     */
    private void initViews() {
        final View v = getView();
        if (v != null) {
            usernameEditText = v.findViewById(R.id.username_edittext);
            passwordEditText = v.findViewById(R.id.password_edittext);
            showPasswordCheckBox = v.findViewById(R.id.sign_in_password_checkbox);

            progressBar = v.findViewById(R.id.status_progress_bar);
            statusText = v.findViewById(R.id.status_text);
            signInButton = v.findViewById(R.id.button1);
            helpButton = v.findViewById(R.id.button2);

            forgotPasswordText = v.findViewById(R.id.forgot_password_textview);

            usernameEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Enables sign-in only when the username has non-whitespace text and the
                    // password is non-empty: "  " with "x" keeps it disabled, while "a" with "x"
                    // enables it, and a password of spaces counts because only its length is
                    // tested.
                    if (!StringUtils.isBlank(usernameEditText.getText().toString()) && passwordEditText != null && passwordEditText.length() > 0) {
                        signInButton.setEnabled(true);
                    } else {
                        signInButton.setEnabled(false);
                    }
                }
            });

            passwordEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The same test as the username watcher, so an edit to either field
                    // re-evaluates both.
                    if (!StringUtils.isBlank(usernameEditText.getText().toString()) && passwordEditText != null && passwordEditText.length() > 0) {
                        signInButton.setEnabled(true);
                    } else {
                        signInButton.setEnabled(false);
                    }
                }
            });

            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Kept in fields so they are saved in the bundle, and so onResume sees a
                    // non-null pair and doesn't replace them with the saved login.
                    username = usernameEditText.getText().toString();
                    password = passwordEditText.getText().toString();
                    // A manual attempt never sends the auto-login progress or failure broadcasts.
                    autoLogin = false;
                    // Sign in
                    startLogin(username, password);
                }
            });

            passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // IME_ACTION_PREVIOUS is left unhandled; every other action is consumed, but
                    // only Done, Go or an Enter key-down starts a sign-in, so an Enter key-up is
                    // swallowed without effect.
                    if (actionId != EditorInfo.IME_ACTION_PREVIOUS) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                            username = usernameEditText.getText().toString();
                            password = passwordEditText.getText().toString();
                            autoLogin = false;
                            // Sign in
                            startLogin(username, password);
                        }
                        handled = true;
                    }
                    return handled;
                }
            });

            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ApplicationSingleton.getInstance();
                    ApplicationSingleton.openUri(getActivity(), Uri.parse(rhapsody.getAccountUrl()));
                }
            });

            forgotPasswordText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Open Forgot Password Page
                    ApplicationSingleton.getInstance();
                    ApplicationSingleton.openUri(getActivity(), Uri.parse(rhapsody.getForgotPasswordUrl()));
                }
            });

            showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checked shows the password in clear text; unchecked masks it again.
                    setPasswordVisible(isChecked);
                }
            });
        }
    }

    /**
     * Cancels any unfinished attempt before starting another, so at most one runs; a blank or null
     * username stops after the cancel, so a missing saved username starts nothing.
     */
    private void startLogin(String username, String password) {
        cancelLogin();
        if (!StringUtils.isBlank(username)) {
            loginTask = new LoginTask();
            // doInBackground casts the params back to String[], with the username at index 0 and
            // the password at index 1.
            loginTask.execute(new String[]{username, password});
        }
    }

    private void setPasswordVisible(boolean isVisible) {

        // The caret position is read before the input type and transformation change, and is set
        // again at the end so toggling keeps it where it was.
        int cursorPosition = passwordEditText.getSelectionEnd();

        if (isVisible) {
            // Adding VISIBLE_PASSWORD and clearing the transformation shows the characters; the
            // other branch keeps the plain password variation and masks them with a
            // PasswordTransformationMethod.
            passwordEditText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            passwordEditText.setTransformationMethod(null);
        } else {
            passwordEditText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
        }

        passwordEditText.setSelection(cursorPosition);
    }

    private void cancelLogin() {
        // Only an unfinished task is cancelled with interruption; the reference is cleared either
        // way, so a finished task is never reused.
        if (loginTask != null && loginTask.getStatus() != PriorityAsyncTask.Status.FINISHED) {
            loginTask.cancel(true);
        }
        loginTask = null;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Obtained on attach, before any task can run, because the task's broadcasts depend on it.
        broadcastManager = LocalBroadcastManager.getInstance(activity);
    }

    /*
     * If this fragment is instantiated but you don't want the saved login to be used, call this before the
     * fragment is resumed.
     */
    public void skipSavedLogin() {
        ignoreSavedLogin = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tries the saved pair only when nothing was typed or restored and skipSavedLogin wasn't
        // called; a null or blank saved username means startLogin launches nothing, but autoLogin
        // still reads true.
        if (username == null && password == null && !ignoreSavedLogin) {
            final PreferenceStore p = PreferenceStore.getInstance(getActivity());
            username = p.getString("rhapsody_username", null);
            password = p.getString("rhapsody_password", null);
            autoLogin = true;
            startLogin(username, password);
        } else if (lastResult != RhapsodyErrorCode.SUCCESS) {

            // Display status message for last login error (if any)
            final RhapsodyErrorCode result = lastResult;
            // Reset before display, so a stored error is shown on only one resume.
            lastResult = RhapsodyErrorCode.SUCCESS;
            // The same three-way split as onLoginResult: credential and server errors go to the
            // inline status text, and any other code goes to a toast.
            if (isCredentialError(result)) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(R.string.Rhapsody_Incorrect_Credentials);
            } else if (isServerError(result)) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(R.string.Server_Error_Please_Try_Again_Later);
            } else {
                // Display the error
                RhapsodyManager.showErrorToast(getActivity(), result);
            }
        }
    }

    /**
     * Returns whether the error corresponds to incorrect credentials.
     */
    private boolean isCredentialError(final RhapsodyErrorCode result) {
        // Missing input, a response error, unauthorised and forbidden are treated as bad
        // credentials here alongside the invalid-user and wrong-password codes.
        return result == RhapsodyErrorCode.PLAYFI_RHAPSODY_INVALID_CREDENTIAL ||
                result == RhapsodyErrorCode.PLAYFI_RAHPSODY_USER_DOES_NOT_EXIST ||
                result == RhapsodyErrorCode.PLAYFI_RAHPSODY_INCORRECT_PASSWORD ||
                result == RhapsodyErrorCode.PLAYFI_RAHPSODY_NO_USER_NAME_OR_PASSWORD_PASSED_IN ||
                result == RhapsodyErrorCode.PLAYFI_RHAPSODY_RESPONSE_ERROR ||
                result == RhapsodyErrorCode.RHAPSODY_REQ_ERROR_UNAUTH ||
                result == RhapsodyErrorCode.RHAPSODY_FORBIDDEN;
    }

    /**
     * Returns whether the error corresponds to a server error.
     */
    private boolean isServerError(final RhapsodyErrorCode result) {
        // Only bad request and internal server error get the server message; all other
        // non-credential codes fall through to the toast.
        return result == RhapsodyErrorCode.RHAPSODY_BAD_REQUEST ||
                result == RhapsodyErrorCode.RHAPSODY_INTERNAL_SERVER_ERROR;
    }

    /**
     * Tells callers whether the latest attempt used saved credentials rather than user input.
     */
    public boolean isAutoLogin() {
        return autoLogin;
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        // Credentials and flags go into the bundle for onViewStateRestored to read back; the
        // status message is saved only while it is visible.
        savedInstanceState.putString("com.solrovia.playfi.rhapsody.extra.username", username);
        savedInstanceState.putString("com.solrovia.playfi.rhapsody.extra.password", password);
        savedInstanceState.putBoolean("AutoLogin", autoLogin);
        savedInstanceState.putBoolean("IgnoreSavedLogin", ignoreSavedLogin);
        // Save the message display status and text
        if (statusText != null && statusText.getVisibility() == View.VISIBLE) {
            savedInstanceState.putBoolean("LoginMessageTextViewVisible", true);
            savedInstanceState.putString("LoginMessage", statusText.getText().toString());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after super has restored the text boxes' own saved text, so a clear requested by
        // clearCredentials while hidden isn't undone.
        if (clearOnResume) {
            usernameEditText.setText("");
            passwordEditText.setText("");
            clearOnResume = false;
        }

        // A null bundle, as on first creation, leaves the fields untouched.
        if (savedInstanceState != null) {
            username = savedInstanceState.getString("com.solrovia.playfi.rhapsody.extra.username");
            password = savedInstanceState.getString("com.solrovia.playfi.rhapsody.extra.password");
            autoLogin = savedInstanceState.getBoolean("AutoLogin");
            ignoreSavedLogin = savedInstanceState.getBoolean("IgnoreSavedLogin");
            // Restore the message display status
            if (savedInstanceState.getBoolean("LoginMessageTextViewVisible") && statusText != null) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(savedInstanceState.getString("LoginMessage"));
            }
        }

        // Check whether login task is running and set UI accordingly
        if (loginTask != null && loginTask.getStatus() == PriorityAsyncTask.Status.RUNNING) {
            // Close IME
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
            }
            // A view rebuilt while the retained task still runs gets the same locked form as
            // onPreExecute, so no second attempt can start; onLoginResult unlocks it, and the
            // status text is left as restored.
            progressBar.setVisibility(View.VISIBLE);
            usernameEditText.setEnabled(false);
            passwordEditText.setEnabled(false);
            usernameEditText.setFocusable(false);
            passwordEditText.setFocusable(false);
            forgotPasswordText.setEnabled(false);
            signInButton.setEnabled(false);
            helpButton.setEnabled(false);
            showPasswordCheckBox.setEnabled(false);
        }
    }

    /**
     * Empties the text boxes now if the fragment is visible, or defers that through clearOnResume;
     * nulling both fields makes the next onResume try the saved login again unless skipSavedLogin
     * was called.
     */
    public void clearCredentials() {
        if (isVisible()) {
            usernameEditText.setText("");
            passwordEditText.setText("");
        } else {
            clearOnResume = true;
        }
        username = null;
        password = null;
    }

    /**
     * onPreExecute locks the form, doInBackground runs login with the two strings, and
     * onPostExecute passes the resulting code to onLoginResult, which broadcasts, shows or stores
     * it and unlocks the form.
     */
    private class LoginTask extends DefaultPriorityAsyncTask {
        /**
         * The task's own copies; these, not the outer fields, go into the success broadcast.
         */
        String username, password;
        /**
         * Stays null when authenticate throws, because getUserDetails is never reached.
         */
        RhapsodyUserDetials userDetails;

        @Override
        protected Object doInBackground(Object[] params) {
            String[] args = (String[]) params;
            return login(args);
        }

        @Override
        protected void onPostExecute(Object result) {
            RhapsodyErrorCode mResult = (RhapsodyErrorCode) result;
            onLoginResult(mResult);
        }

        @Override
        protected void onPreExecute() {
            // All of this needs the view; without one, the form isn't locked and no progress
            // broadcast is sent.
            if (getView() != null) {
                // Close IME
                if (inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
                }
                progressBar.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.INVISIBLE);
                usernameEditText.setEnabled(false);
                passwordEditText.setEnabled(false);
                usernameEditText.setFocusable(false);
                passwordEditText.setFocusable(false);
                forgotPasswordText.setEnabled(false);
                signInButton.setEnabled(false);
                helpButton.setEnabled(false);
                showPasswordCheckBox.setEnabled(false);

                //If auto login - send intent for progress
                if (autoLogin) {
                    // Only saved-credential attempts announce progress.
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.rhapsody.login_progress");
                    broadcastManager.sendBroadcast(intent);
                }

            }
        }

        protected RhapsodyErrorCode login(String... params) {
            // Stays SUCCESS unless the service throws, in which case the exception's enum becomes
            // the result.
            RhapsodyErrorCode result = RhapsodyErrorCode.SUCCESS;
            username = params[0];
            password = params[1];

            try {
                rhapsody.authenticate(username, password);
                // If this throws after authenticate succeeded, the whole attempt is reported as
                // that error.
                userDetails = rhapsody.getUserDetails();

            } catch (RhapsodyException e) {
                result = e.getErrorEnum();
            }

            return result;
        }

        protected void onLoginResult(RhapsodyErrorCode result) {
            // Cleared first, so it ends up holding only an error that couldn't be shown.
            lastResult = RhapsodyErrorCode.SUCCESS;
            if (result == RhapsodyErrorCode.SUCCESS) {

                //Get userdetails status
                boolean isSuspended = false;
                boolean isExpired = false;
                boolean cannotStream = false;

                // With no details, all three flags are sent as false.
                if (userDetails != null) {
                    isSuspended = userDetails.isSuspended();
                    // State "expired" in any letter case sets isExpired; a null state counts as
                    // not expired.
                    isExpired = userDetails.getState() != null && userDetails.getState().equalsIgnoreCase("EXPIRED");
                    // True only when streaming is allowed on neither the home device nor mobile.
                    cannotStream = !userDetails.isCanStreamOnHomeDevice() && !userDetails.isCanStreamOnMobile();
                }

                // Authorized successfully, send broadcast
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.rhapsody.login_success");
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.username", username);
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.password", password);
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.is_expired", isExpired);
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.is_suspended", isSuspended);
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.cannot_stream", cannotStream);
                // Sent whether or not the view exists, for manual and saved attempts alike.
                broadcastManager.sendBroadcast(intent);

            } else {

                //If auto login - send intent for failure
                if (autoLogin) {
                    // Failures of manual attempts aren't broadcast; they appear only on this
                    // screen.
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.rhapsody.login_fail");
                    intent.putExtra("login_fail_error_code", result);
                    broadcastManager.sendBroadcast(intent);
                }

                // With a view, the error is shown now; without one, it waits in lastResult for
                // onResume.
                if (getView() != null) {
                    // Got an error, display status message
                    if (isCredentialError(result)) {
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(R.string.Rhapsody_Incorrect_Credentials);
                    } else if (isServerError(result)) {
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(R.string.Server_Error_Please_Try_Again_Later);
                    } else {
                        // Display the error
                        RhapsodyManager.showErrorToast(getActivity(), result);
                    }
                } else {
                    lastResult = result;
                }
            }
            // Unlocks the form after success or failure; focusableInTouchMode is set back as well,
            // because setFocusable(false) also cleared it.
            if (getView() != null) {
                progressBar.setVisibility(View.INVISIBLE);
                usernameEditText.setEnabled(true);
                passwordEditText.setEnabled(true);
                usernameEditText.setFocusable(true);
                passwordEditText.setFocusable(true);
                usernameEditText.setFocusableInTouchMode(true);
                passwordEditText.setFocusableInTouchMode(true);
                forgotPasswordText.setEnabled(true);
                // Sign-in is re-enabled even if a field is empty, since the text watchers re-check
                // only on the next edit.
                signInButton.setEnabled(true);
                helpButton.setEnabled(true);
                showPasswordCheckBox.setEnabled(true);
            }
        }
    }


}

/*
 * Collects the account credentials, runs the sign-in off the main thread and reports each step of
 * the login flow through local broadcasts. onActivityCreated binds the views and loads the error
 * strings. A click on the login button, the keyboard's done, go or Enter key, or onResume's
 * auto-login from saved headers each start a LoginTask after any unfinished one has been
 * cancelled. LoginTask is static and holds only the broadcast manager, the service and the bypass
 * flag. It broadcasts progress before it runs, relays each authentication stage, and when it
 * finishes it broadcasts success or credential failure, or passes connection-type errors to
 * SiriusXmErrorHandler. Credential failures are shown through showLoginError, which stays silent
 * while autoLogin is set.
 */
package com.solrovia.playfi.siriusxm.login;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.siriusxm.ApiConstants;
import com.solrovia.playfi.sdk.siriusxm.LoginCallback;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmErrorCode;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmErrorHandler;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmException;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmService;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.HashMap;
import org.apache.commons.lang3.StringUtils;

public class LoginFragment extends Fragment {

    /**
     * Action broadcast when a login starts, and again after recreation if this instance's task is
     * still running.
     */
    private static final String SXM_LOGIN_PROGRESS = "com.solrovia.playfi.siriusxm.login_progress";
    /**
     * Action broadcast when the sign-up button is pressed.
     */
    private static final String SXM_SIGN_UP_FRAGMENT = "com.solrovia.playfi.siriusxm.sign_up_fragment";
    /**
     * Action broadcast after a successful login when the service reports isSeekable().
     */
    private static final String SXM_BYPASS_MODE = "com.solrovia.playfi.siriusxm.bypass_mode";
    private static final String SIRIUSXM_LOGIN_PREFIX = "SiriusXmLogin";
    private Button loginButton;
    /**
     * Credentials last submitted by hand; they are written into the saved state and read back in
     * onViewStateRestored.
     */
    private String username;
    private String password;
    private EditText usernameEditText;
    private EditText passwordEditText;
    private TextView statusText;
    private String invalidUsernameMessage;
    private String invalidPasswordMessage;
    private String invalidAccountMessage;
    private String maxLoginExceededMessage;
    private String incorrectLoginMessage;
    private String urlNotAvailableMessage;

    /**
     * True once a saved-credential login has started. It stops onResume from starting another one
     * and makes showLoginError show nothing; each manual submission sets it back to false.
     */
    private boolean autoLogin;

    /**
     * Holds the task started by login(). The task onResume starts is not stored here, so
     * cancelLoginIfNeeded and the running check in onViewStateRestored only see manual logins.
     */
    private LoginTask loginTask;
    private LocalBroadcastManager broadcastManager;
    private SiriusXmService siriusXmManager;
    /**
     * Becomes true the first time the bypass checkbox changes, in either direction, and is passed
     * to every LoginTask created after that.
     */
    private boolean bypassMode;
    private InputMethodManager inputMethodManager;
    private boolean ignoreSavedLogin;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The theme is applied to the host activity in onAttach, before this fragment's view is
        // inflated.
        getActivity().setTheme(R.style.Theme_SiriusXM);
        broadcastManager = LocalBroadcastManager.getInstance(context);
        // Both managers are fetched once here and shared with every LoginTask this fragment
        // creates.
        siriusXmManager = SiriusXmService.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            final ActionBar ab = appCompatActivity.getSupportActionBar();
            assert ab != null;
            ab.setDisplayHomeAsUpEnabled(true);
            Context context = getContext();
            ab.setIcon(new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
            // Passing 0 puts back the theme's default up indicator.
            ab.setHomeAsUpIndicator(0);
            ab.setTitle(getString(R.string.Siriusxm_Log_in));
        }
        return inflater.inflate(R.layout.generic_fragment_login, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Credentials, both flags and any visible status message are saved so that
        // onViewStateRestored can put them back after recreation.
        outState.putString("UserName", username);
        outState.putString("Password", password);
        outState.putBoolean("AutoLogin", autoLogin);
        outState.putBoolean("IgnoreSavedLogin", ignoreSavedLogin);
        // The message is saved only while it is visible, so restoring never shows text that was
        // hidden.
        if (statusText != null && statusText.getVisibility() == View.VISIBLE) {
            outState.putBoolean("LoginMessageTextViewVisible", true);
            outState.putString("LoginMessage", statusText.getText().toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            username = savedInstanceState.getString("UserName");
            password = savedInstanceState.getString("Password");
            autoLogin = savedInstanceState.getBoolean("AutoLogin");
            ignoreSavedLogin = savedInstanceState.getBoolean("IgnoreSavedLogin");
            // statusText is bound in onActivityCreated, which runs before onViewStateRestored, so
            // the message can be put back here.
            if (savedInstanceState.getBoolean("LoginMessageTextViewVisible") && statusText != null) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(savedInstanceState.getString("LoginMessage"));
            }
        }
        // Only a task held by this same instance counts; a new fragment instance starts with
        // loginTask null and sends nothing.
        if (loginTask != null && loginTask.getStatus() == PriorityAsyncTask.Status.RUNNING) {
            // Login task still running: hide the keyboard and announce the login progress again.
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
            }

            Intent loginIntent = new Intent();
            loginIntent.setAction(SXM_LOGIN_PROGRESS);
            // The progress broadcast is sent again so that receivers see the login as in progress
            // after recreation.
            broadcastManager.sendBroadcast(loginIntent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AppLog.log(SIRIUSXM_LOGIN_PREFIX, "onResume() ");
        // Check for saved login details and log in if possible.
        if (siriusXmManager.isConnected()) {
            HashMap<String, String> headers = siriusXmManager.getHeaders();
            if (headers != null
                    && !siriusXmManager.isAuthorized()
                    && !autoLogin) {

                String savedUsername = headers.get("UserName");
                String savedPassword = headers.get("Password");
                // sameConfigUrl must be exactly "true"; a missing key or any other value, for
                // example "TRUE", skips auto-login.
                boolean sameConfig = headers.get("sameConfigUrl") != null && headers.get("sameConfigUrl").equals("true");

                if (savedUsername != null && savedPassword != null && sameConfig) {
                    AppLog.log(SIRIUSXM_LOGIN_PREFIX, "  === savedLoginDetails != null  === :" + savedUsername);
                    autoLogin = true;
                    // This cancels only a stored manual task before the saved credentials are
                    // tried.
                    cancelLoginIfNeeded();

                    if (inputMethodManager.isActive()) {
                        inputMethodManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
                    }

                    new LoginTask(broadcastManager, siriusXmManager, bypassMode).execute(savedUsername, savedPassword);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.log(SIRIUSXM_LOGIN_PREFIX, "onActivityCreated() called with: " + "");
        // bindViews must run before inputMethodManager is used and before the error strings are
        // needed; it does nothing when no view exists.
        bindViews();

        Resources res = getActivity().getResources();
        // inputMethodManager is set here and used by onViewStateRestored, onResume and login, all
        // of which run after this method.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The messages are loaded once here so that showLoginError can build text without touching
        // resources.
        invalidUsernameMessage = res.getString(R.string.User_Name_Is_Not_Valid);
        invalidPasswordMessage = res.getString(R.string.Password_Is_Not_Valid);
        invalidAccountMessage = res.getString(R.string.Invalid_Sirius_Account);
        maxLoginExceededMessage = res.getString(R.string.Max_Login_Exceeded);
        incorrectLoginMessage = res.getString(R.string.Incorrect_Login);
        urlNotAvailableMessage = res.getString(R.string.Url_Not_Available);
    }

    private void bindViews() {
        View view = getView();
        if (view != null) {
            usernameEditText = (EditText) view.findViewById(R.id.username_edittext);
            passwordEditText = (EditText) view.findViewById(R.id.password_edittext);
            statusText = (TextView) view.findViewById(R.id.status_text);

            loginButton = (Button) view.findViewById(R.id.button1);
            CheckBox showPasswordCheckbox = (CheckBox) view.findViewById(R.id.sign_in_password_checkbox);
            Button signUpButton = (Button) view.findViewById(R.id.button2);
            Button listenSiriusXmButton = (Button) view.findViewById(R.id.button3);
            TextView forgotPasswordTextView = (TextView) view.findViewById(R.id.forgot_password_textview);
            // Any old status text is cleared each time the views are bound.
            statusText.setText("");
            // The username field is pre-filled with the value of getRegion() when that value is
            // non-null.
            if (siriusXmManager.getRegion() != null) {
                usernameEditText.setText(siriusXmManager.getRegion());
            }

            // The bypass checkbox is added only when the service is connected and isLive() is
            // false.
            if (siriusXmManager.isConnected()) {
                if (!siriusXmManager.isLive()) {
                    addBypassCheckbox();
                }
            }

            usernameEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The button is enabled only when neither field is blank, and
                    // StringUtils.isBlank counts whitespace-only text such as "  " as blank. Until
                    // the first edit, the button keeps the enabled state set in the layout.
                    if (StringUtils.isBlank(usernameEditText.getText().toString()) || StringUtils.isBlank(passwordEditText.getText().toString())) {
                        loginButton.setEnabled(false);
                    } else {
                        loginButton.setEnabled(true);
                    }
                }
            });

            // The same rule is applied here, so editing either field checks both.
            passwordEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (StringUtils.isBlank(usernameEditText.getText().toString()) || StringUtils.isBlank(passwordEditText.getText().toString())) {
                        loginButton.setEnabled(false);
                    } else {
                        loginButton.setEnabled(true);
                    }
                }
            });

            loginButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text is copied into the fields so that onSaveInstanceState can keep it.
                    username = usernameEditText.getText().toString();
                    password = passwordEditText.getText().toString();
                    // Clearing autoLogin lets showLoginError report a failure of this attempt.
                    autoLogin = false;
                    login(username, password);
                }
            });
            passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Returning false for PREVIOUS leaves that action to the default handling.
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_PREVIOUS:
                            return false;
                        default:
                            // DONE, GO, or an Enter key-down start a login; any other action,
                            // including the Enter key-up, is consumed and does nothing.
                            if (actionId == EditorInfo.IME_ACTION_DONE
                                    || actionId == EditorInfo.IME_ACTION_GO
                                    || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                                username = usernameEditText.getText().toString();
                                password = passwordEditText.getText().toString();
                                autoLogin = false;
                                login(username, password);
                            }
                            break;
                    }
                    return true;
                }
            });

            signUpButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent signUpIntent = new Intent();
                    signUpIntent.setAction(SXM_SIGN_UP_FRAGMENT);
                    broadcastManager.sendBroadcast(signUpIntent);
                }
            });

            listenSiriusXmButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The value of getSessionToken() is opened as a URI. A null or blank value
                    // shows urlNotAvailableMessage in a long toast instead.
                    String listenSiriusXmUrl = siriusXmManager.getSessionToken();
                    if (!StringUtils.isBlank(listenSiriusXmUrl)) {
                        Uri listenSiriusXmUri = Uri.parse(listenSiriusXmUrl);
                        ApplicationSingleton.openUri(getActivity(), listenSiriusXmUri);
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), urlNotAvailableMessage, Toast.LENGTH_LONG).show();
                    }
                }
            });

            forgotPasswordTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The URL comes from getAccountId(); unlike the listen button, this handler
                    // does nothing when the fragment has no activity.
                    String forgotPasswordUrl = siriusXmManager.getAccountId();
                    if (getActivity() != null) {
                        if (!StringUtils.isBlank(forgotPasswordUrl)) {
                            Uri forgotPasswordUri = Uri.parse(forgotPasswordUrl);
                            ApplicationSingleton.openUri(getActivity(), forgotPasswordUri);
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), urlNotAvailableMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            showPasswordCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A checked box means the password is shown.
                    setPasswordHidden(!isChecked);
                }
            });
            // The password field starts hidden, as the box starts unchecked.
            setPasswordHidden(true);
        }
    }

    private void addBypassCheckbox() {
        RelativeLayout rootLayout = (RelativeLayout) getView().findViewById(R.id.rootLayout);
        CheckBox bypassCheckBox = new CheckBox(getActivity());
        // The id android.R.id.checkbox is assigned so that the added view has an id.
        bypassCheckBox.setId(android.R.id.checkbox);
        bypassCheckBox.setText(R.string.SiriusXm_Bypass_and_Failover_mode);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The 25 px left margin is in raw pixels.
        lp.setMargins(25, 0, 0, 0);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.BELOW, R.id.forgot_password_textview);
        rootLayout.addView(bypassCheckBox, lp);
        // The box starts checked only when getStreamQuality() equals CONFIG_PPROD.
        bypassCheckBox.setChecked(siriusXmManager.getStreamQuality() == ApiConstants.HeaderKey.CONFIG_PPROD);
        bypassCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box writes CONFIG_PPROD and unchecking it writes CONFIG_PROD;
                // either way bypassMode becomes true.
                LoginFragment.this.bypassMode = true;
                siriusXmManager.setStreamQuality(isChecked ? ApiConstants.HeaderKey.CONFIG_PPROD : ApiConstants.HeaderKey.CONFIG_PROD);
            }
        });
    }

    /**
     * The running task is cancelled before the input is checked, so a blank submission still
     * cancels a manual login and starts nothing.
     */
    private void login(String username, String password) {
        cancelLoginIfNeeded();
        if (StringUtils.isBlank(username)
                || StringUtils.isBlank(password)) {
            return;
        }
        // Hide the keyboard.
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
        }

        // The task copies bypassMode in its constructor, so changing the checkbox afterwards does
        // not affect a login already started.
        loginTask = new LoginTask(broadcastManager, siriusXmManager, bypassMode);
        loginTask.execute(username, password);
    }

    private void setPasswordHidden(boolean hidden) {
        // Changing the input type and the transformation can move the caret, so the selection end
        // is saved and restored; a caret at position 5 stays at 5.
        int start = passwordEditText.getSelectionEnd();
        if (!hidden) {
            // setRawInputType changes only the type, so the transformation is set separately; null
            // shows the characters as typed.
            passwordEditText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            passwordEditText.setTransformationMethod(null);
        } else {
            passwordEditText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
        }
        passwordEditText.setSelection(start);
    }

    private void cancelLoginIfNeeded() {
        // A task that is PENDING or RUNNING is cancelled with cancel(true); the field is cleared
        // in every case, including for a finished task.
        if (loginTask != null && loginTask.getStatus() != PriorityAsyncTask.Status.FINISHED) {
            AppLog.log(SIRIUSXM_LOGIN_PREFIX, "cancelLoginIfNeeded() called ");
            loginTask.cancel(true);
        }
        loginTask = null;
    }

    /**
     * Shows nothing while autoLogin is true. INVALID_ACCOUNT puts getCurrentChannelName() and ". "
     * in front of its message. A code without a case still shows the status view, but with an
     * empty message.
     */
    public void showLoginError(SiriusXmErrorCode siriusXmErrorCode) {
        String message = "";
        if (!autoLogin) {
            switch (siriusXmErrorCode) {
                case INVALID_USERNAME:
                    message = invalidUsernameMessage;
                    break;
                case INVALID_PASSWORD:
                    message = invalidPasswordMessage;
                    break;
                case INVALID_ACCOUNT:
                    message = (siriusXmManager.getCurrentChannelName() + ". " + invalidAccountMessage);
                    break;
                case MAX_LOGIN_EXCEEDED:
                    message = maxLoginExceededMessage;
                    break;
                case UNSUCCESSFUL_REQUEST:
                    message = incorrectLoginMessage;
                    break;
            }
            showStatusMessage(message);
        }
    }

    /**
     * statusText belongs to the current view, so it is written only while a view exists.
     */
    private void showStatusMessage(String statusMessage) {
        View view = getView();
        if (view != null) {
            statusText.setText(statusMessage);
            statusText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The task takes the username and password as parameters and returns an error code. Being
     * static, it keeps no reference to the fragment; it reports only by broadcast or through the
     * error handler.
     */
    private static class LoginTask extends PriorityAsyncTask<String, Long, SiriusXmErrorCode> {

        private final LocalBroadcastManager broadcastManager;
        private final SiriusXmService siriusXmManager;
        private final boolean bypassMode;

        LoginTask(LocalBroadcastManager broadcastManager, SiriusXmService siriusXmManager, boolean bypassMode) {
            this.broadcastManager = broadcastManager;
            this.siriusXmManager = siriusXmManager;
            this.bypassMode = bypassMode;
        }

        @Override
        protected void onPreExecute() {
            AppLog.log(SIRIUSXM_LOGIN_PREFIX, "AsyncLoginTask : onPreExecute() called with: ");
            Intent loginIntent = new Intent();
            loginIntent.setAction(SXM_LOGIN_PROGRESS);
            broadcastManager.sendBroadcast(loginIntent);
        }

        @Override
        protected SiriusXmErrorCode doInBackground(String... strings) {
            try {
                // strings[0] is the username and strings[1] the password. A true result maps to
                // SUCCESS, false maps to UNSUCCESSFUL_REQUEST, and a thrown SiriusXmException
                // returns its own code. Each stage reported by the callback is broadcast with the
                // AuthProgress value as an extra.
                return siriusXmManager.authenticate(strings[0], strings[1], bypassMode, new LoginCallback() {
                    @Override
                    public void onCallbackStatus(ApiConstants.AuthProgress currentLoadingStatus, SiriusXmException exception) {
                        AppLog.log(SIRIUSXM_LOGIN_PREFIX, "currentLoadingStatus() called with: status = [" + currentLoadingStatus + "], exception = [" + exception + "]");
                        Intent updateProgressIntent = new Intent();
                        updateProgressIntent.setAction("com.solrovia.playfi.siriusxm.loading_progress_update");
                        updateProgressIntent.putExtra("com.solrovia.playfi.siriusxm.extra.login_callback_status", currentLoadingStatus);
                        broadcastManager.sendBroadcast(updateProgressIntent);
                    }
                }) ? SiriusXmErrorCode.SUCCESS : SiriusXmErrorCode.UNSUCCESSFUL_REQUEST;
            } catch (SiriusXmException e) {
                return e.getErrorCode();
            }
        }

        @Override
        protected void onPostExecute(SiriusXmErrorCode result) {
            AppLog.log(SIRIUSXM_LOGIN_PREFIX, "onPostExecute() called with: result = [" + result + "]");
            // skipForward() is called for every result, before the result is handled.
            siriusXmManager.skipForward();
            if (result == SiriusXmErrorCode.SUCCESS) {
                // login success
                Intent loginIntent = new Intent();
                loginIntent.setAction("com.solrovia.playfi.siriusxm.login_success");
                broadcastManager.sendBroadcast(loginIntent);
            } else if ((result == SiriusXmErrorCode.CONNECTION_FAILED)
                    || (result == SiriusXmErrorCode.CONNECTION_TIMEOUT)
                    || (result == SiriusXmErrorCode.SOCKET_TIMEOUT)
                    || (result == SiriusXmErrorCode.SSL_PEER_UNVERIFIED)
                    || (result == SiriusXmErrorCode.SSL_PROTOCOL_EXCEPTOION)
                    || (result == SiriusXmErrorCode.UNKNOWN_HOST)
                    || (result == SiriusXmErrorCode.INTERNAL_ERROR)) {
                AppLog.log(SIRIUSXM_LOGIN_PREFIX, "Throwing SiriusXmGeneralError : " + result.name());
                SiriusXmErrorHandler.getInstance().handleError(result, SiriusXmService.getInstance().getCurrentDevice());

            } else if (result == SiriusXmErrorCode.INVALID_USERNAME ||
                    result == SiriusXmErrorCode.INVALID_PASSWORD ||
                    result == SiriusXmErrorCode.INVALID_ACCOUNT ||
                    result == SiriusXmErrorCode.MAX_LOGIN_EXCEEDED ||
                    result == SiriusXmErrorCode.UNSUCCESSFUL_REQUEST) {
                // Credential and request failures are broadcast with the error enum as an extra;
                // any code outside the three groups sends nothing from this chain.
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.siriusxm.login_fail");
                intent.putExtra("com.solrovia.playfi.siriusxm.extra.siriusXmErrorEnum", result);
                broadcastManager.sendBroadcast(intent);
            }
            // The bypass-mode broadcast follows login_success, and only when isSeekable() is also
            // true.
            if (siriusXmManager.isSeekable() && result == SiriusXmErrorCode.SUCCESS) {
                Intent configUrlIntent = new Intent();
                configUrlIntent.setAction(SXM_BYPASS_MODE);
                broadcastManager.sendBroadcast(configUrlIntent);
            }
        }

        @Override
        protected int getPriority() {
            // Fixed priority value handed to PriorityAsyncTask for this task.
            return 4;
        }
    }

}

package com.solrovia.playfi.qobuz.ui.loading;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.qobuz.ui.QobuzActivity;
import com.solrovia.playfi.qobuz.ui.QobuzManager;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.qobuz.Credential;
import com.solrovia.playfi.sdk.qobuz.QobuzErrorReporter;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.QobuzErrorCode;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.solrovia.playfi.sdk.qobuz.UserLogin;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.solrovia.playfi.widget.RuntimePermissionsCallbacks;
import com.solrovia.playfi.widget.RuntimePermissionsHelper;
import com.polk.playfi.R;
import org.apache.commons.lang3.StringUtils;

/**
 * Fragment that presents {@link android.widget.TextView} containers, {@link android.widget.EditText} containers, and a
 * {@link android.widget.Button} container for entering account credentials, along with buttons for invoking additional
 * methods.
 */
public class QobuzLoginFragment extends Fragment {

    private static final String TAG = "QobuzLoginFragment";

    /**
     * Sends the login progress and login result broadcasts
     */
    private LocalBroadcastManager _localBroadcastManager;

    /**
     * Qobuz API used to log in
     */
    private QobuzApi _qobuzManager;

    /**
     * Container that enables inflation of layout XML from a theme context
     */
    private ContextThemeWrapper _themeContext;

    private Button _loginButton;
    private Button _infoButton;
    private ProgressBar _progressBar;
    private EditText _usernameEditText;
    private EditText _passwordEditText;
    private TextView _statusTextView;
    private TextView _forgotPasswordTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Instantiate the ContextThemeWrapper to provide the generic_fragment_login with the theme.
        _themeContext = new ContextThemeWrapper(inflater.getContext(), R.style.Theme_Qobuz);

        FragmentActivity activity;
        ActionBar ab;

        activity = getActivity();

        if (activity instanceof AppCompatActivity) {
            // Cast activity variable to AppCompatActivity
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;

            // Fetch the Toolbar Widget from the activity
            ab = appCompatActivity.getSupportActionBar();

            assert ab != null;

            // Set the title to an empty string removing the placeholder title
            ab.setTitle(getString(R.string.Empty_String));

            // Show the up navigation button
            ab.setDisplayHomeAsUpEnabled(true);

            // Set the left chevron to be used for the back navigation button
            ab.setHomeAsUpIndicator(R.drawable.generic_ic_light_arrow_back);

            // Setting the background of the Toolbar Widget
            ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(_themeContext, R.color.qobuz_white)));

            // Set the icon to a transparent color
            ab.setIcon(new ColorDrawable(ContextCompat.getColor(_themeContext, android.R.color.transparent)));
        }

        // Inflate the generic_fragment_login with the theme set on the themeContext.
        LayoutInflater inflaterWithTheme = (LayoutInflater) _themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflaterWithTheme.inflate(R.layout.generic_fragment_login, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setRetainInstance(true);

        _qobuzManager = QobuzApi.getInstance();
        _inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        RuntimePermissionsCallbacks callbacks = new RuntimePermissionsCallbacks() {

            @Override
            public void onPermissionsGranted() {
                AppLog.log(TAG, "Permission - onRuntimePermissionsGranted");
                _deviceId = QobuzManager.getAuthToken();
                bindViews();
            }

            @Override
            public void onPermissionsDenied() {
                AppLog.log(TAG, "Permission - onRuntimePermissionsDenied");
                Toast.makeText(getActivity().getApplicationContext(), R.string.Runtime_Permission_Denied, Toast.LENGTH_SHORT).show();
                if (getActivity() instanceof QobuzActivity) {
                    getActivity().finish();
                    ((QobuzActivity) getActivity()).returnToMainMenu();
                }
            }

            @Override
            public void onRationaleDeclined() {
                AppLog.log(TAG, "Permission - onRuntimePermissionsRationaleCanceled");
                Toast.makeText(getActivity().getApplicationContext(), R.string.Runtime_Permission_Denied, Toast.LENGTH_SHORT).show();
                if (getActivity() instanceof QobuzActivity) {
                    getActivity().finish();
                    ((QobuzActivity) getActivity()).returnToMainMenu();
                }
            }
        };

        _permissionRequester = new RuntimePermissionsHelper(this, Manifest.permission.READ_PHONE_STATE, callbacks, true, "com.solrovia.playfi.qobuz.LoginFragment");
        if (_permissionRequester.checkAndRequestPermissions(R.string.Runtime_Permission_Phone_State_Requirement)) {
            _deviceId = QobuzManager.getAuthToken();
            bindViews();
        }
    }

    /**
     * Assigns the controllers to their respective child views contained within the main view of the fragment. If the
     * main view cannot be accessed, no actions will be taken.
     */
    private void bindViews() {
        View view;

        view = getView();

        if (view != null) {
            _usernameEditText = view.findViewById(R.id.username_edittext);
            _passwordEditText = view.findViewById(R.id.password_edittext);
            _progressBar = view.findViewById(R.id.status_progress_bar);
            _statusTextView = view.findViewById(R.id.status_text);
            _loginButton = view.findViewById(R.id.button1);
            _infoButton = view.findViewById(R.id.button2);
            _forgotPasswordTextView = view.findViewById(R.id.forgot_password_textview);

            _usernameEditText.setCompoundDrawablePadding(20);
            _passwordEditText.setCompoundDrawablePadding(20);

            _usernameEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void afterTextChanged(Editable s) {
                    if (!StringUtils.isBlank(_usernameEditText.getText().toString())) {
                        _usernameEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.ic_action_clear_light), null);
                    } else {
                        _usernameEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }

                    /* If both a username and a password have been entered, enable the login button */
                    if (!StringUtils.isBlank(_usernameEditText.getText().toString()) && !StringUtils.isBlank(_passwordEditText.getText().toString())) {
                        _loginButton.setEnabled(true);
                    }
                    /* If either the username or the password is missing, disable the login button */
                    else {
                        _loginButton.setEnabled(false);
                    }

                    /* If both fields are empty and the status TextView is visible, clear its text and set its
                     * visibility to INVISIBLE. */
                    if (StringUtils.isBlank(_usernameEditText.getText().toString()) && StringUtils.isBlank(_passwordEditText.getText().toString())) {
                        if (_statusTextView != null && _statusTextView.getVisibility() == View.VISIBLE) {
                            _statusTextView.setText(getString(R.string.Empty_String));
                            _statusTextView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });

            _usernameEditText.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (_usernameEditText.getCompoundDrawables()[2] != null) {
                            if (event.getX() >= (_usernameEditText.getWidth() - _usernameEditText.getCompoundDrawables()[2].getBounds().width())) {
                                _usernameEditText.setText(getString(R.string.Empty_String));
                            }
                        }
                    }

                    return false;
                }
            });

            _passwordEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void afterTextChanged(Editable s) {
                    if (!StringUtils.isBlank(_passwordEditText.getText().toString())) {
                        _passwordEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.ic_action_clear_light), null);
                    } else {
                        _passwordEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }

                    /* If both a username and a password have been entered, enable the login button */
                    if (!StringUtils.isBlank(_usernameEditText.getText().toString()) && !StringUtils.isBlank(_passwordEditText.getText().toString())) {
                        _loginButton.setEnabled(true);
                    }
                    /* If either the username or the password is missing, disable the login button */
                    else {
                        _loginButton.setEnabled(false);
                    }

                    /* If both fields are empty and the status TextView is visible, clear its text and set its
                     * visibility to INVISIBLE. */
                    if (StringUtils.isBlank(_usernameEditText.getText().toString()) && StringUtils.isBlank(_passwordEditText.getText().toString())) {
                        if (_statusTextView != null && _statusTextView.getVisibility() == View.VISIBLE) {
                            _statusTextView.setText(getString(R.string.Empty_String));
                            _statusTextView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });

            _passwordEditText.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (_passwordEditText.getCompoundDrawables()[2] != null) {
                            if (event.getX() >= (_passwordEditText.getWidth() - _passwordEditText.getCompoundDrawables()[2].getBounds().width())) {
                                _passwordEditText.setText(getString(R.string.Empty_String));
                            }
                        }
                    }

                    return false;
                }
            });

            _passwordEditText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            _passwordEditText.setTransformationMethod(new PasswordTransformationMethod());

            /* Press the "Sign In" button to log into Qobuz using the <EditText> contents as credentials. */

            _loginButton.setOnClickListener(new View.OnClickListener() {
                //Set the Onclick listener for the Sign In button
                @Override
                public void onClick(View v) {
                    // Set the username and password member variables and execute login task
                    _username = _usernameEditText.getText().toString();
                    _password = _passwordEditText.getText().toString();
                    _autoLogin = false;
                    _loginResult = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;
                    attemptLogin(_username, _password);
                }
            });

            _passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                // Press keyboard button to sign in to Qobuz.
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    boolean handled = false;
                    if (id != EditorInfo.IME_ACTION_PREVIOUS) {
                        if ((id == EditorInfo.IME_ACTION_DONE)
                                || (id == EditorInfo.IME_ACTION_GO)
                                || (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN
                                        && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                            // Set the username and password member variables and execute login task
                            _username = _usernameEditText.getText().toString();
                            _password = _passwordEditText.getText().toString();
                            _autoLogin = false;
                            _loginResult = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;
                            attemptLogin(_username, _password);

                        }
                        // Return true to prevent the keyboard from collapsing
                        handled = true;
                    }
                    return handled;
                }
            });

            /* Opens the Qobuz store page for Play-Fi. */
            _infoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //Set the Onclick listener for the Info button
                    ApplicationSingleton.openUri(getActivity(), Uri.parse("http://www.qobuz.com/store-router/pages/dtsplayfi"));
                }
            });

            /* Opens the Qobuz password reset page. */
            _forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //Set the Onclick listener for the Forget Password TextView
                    ApplicationSingleton.openUri(getActivity(), Uri.parse("http://www.qobuz.com/reset-password"));
                }
            });
        }
    }


    // ============================================
    // =============Runtime Permissions============
    // ============================================
    private RuntimePermissionsHelper _permissionRequester;
    private String _deviceId;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        _permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // ============================================
    // ===========END Runtime Permissions==========
    // ============================================

    /**
     * Attempt to authenticate user credentials against a server. If there is an existing login task in progress, cancel
     * it. If both credentials are non-empty, create a new login task and execute it with them on a separate thread.
     * <p/>
     * This method will not do anything if the provided credentials are empty strings.
     *
     * @param username user Qobuz account name
     * @param password user Qobuz account password
     */
    private void attemptLogin(String username, String password) {
        cancelLoginTask();

        if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
            return;
        }

        _loginTask = new LoginTask();

        _loginTask.execute(new String[]{username.trim(), password});
    }

    private boolean _autoLogin;

    /**
     * Flag that indicates if the app should bypass the credentials saved in the PreferenceStore
     */
    private boolean _ignoreSavedLogin;

    private String _username;
    private String _password;

    /**
     * Used to hide the soft keyboard while logging in
     */
    private InputMethodManager _inputMethodManager;

    /**
     * Task that logs into Qobuz in the background with the entered credentials
     */
    private LoginTask _loginTask;

    /**
     * Cancels the {@link #_loginTask} if it exists and has not finished and nullifies the reference
     */
    private void cancelLoginTask() {
        if (_loginTask != null && _loginTask.getStatus() != PriorityAsyncTask.Status.FINISHED) {
            _loginTask.cancel(true);
        }

        _loginTask = null;
    }

    /**
     * Caches the result of a login operation, allowing the fragment to appropriately handle the result when it comes
     * back into foreground.
     */
    private QobuzErrorCode _loginResult = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;

    /**
     * Task that logs into Qobuz in the background and updates the views before and after the login
     */
    private class LoginTask extends DefaultPriorityAsyncTask {
        /**
         * Username to log into Qobuz.
         */
        String username;
        /**
         * Password to log into Qobuz.
         */
        String password;
        /**
         * User Subscription is not Active.
         */
        boolean subscriptionInactive;

        @Override
        protected void onPostExecute(Object result) {
            handleLoginResult((QobuzErrorCode) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return performLogin((String[]) params);
        }

        @Override
        protected void onPreExecute() {
            if (getView() != null) {
                /* Hide the keyboard */

                if (_inputMethodManager.isActive()) {
                    _inputMethodManager.hideSoftInputFromWindow(_passwordEditText.getWindowToken(), 0);
                }

                /* Display the spinning circle, hide the status text view, and disable all of the
                 * text views. */

                _progressBar.setVisibility(View.VISIBLE);
                _statusTextView.setVisibility(View.INVISIBLE);
                _usernameEditText.setEnabled(false);
                _passwordEditText.setEnabled(false);
                _usernameEditText.setFocusable(false);
                _passwordEditText.setFocusable(false);
                _forgotPasswordTextView.setEnabled(false);
                _loginButton.setEnabled(false);
                _infoButton.setEnabled(false);

                /* Let listeners know that an automatic login is in progress. */

                if (_autoLogin) {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.qobuz.login_progress");
                    _localBroadcastManager.sendBroadcast(intent);
                }
            }
            subscriptionInactive = false;
        }

        /**
         * Log into Qobuz with the given credentials. If the login returns user details, flag an inactive subscription
         * and save the credentials in the PreferenceStore.
         *
         * @param params Includes username at position 0 of the array, and password at position 1 of the array
         * @return the result of the login
         */
        protected QobuzErrorCode performLogin(String... params) {
            QobuzErrorCode result = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;

            username = params[0];
            password = params[1];

            try {
                UserLogin userLogin = _qobuzManager.login(username, password, _deviceId);
                if (userLogin != null && userLogin.getUserDetails() != null) {
                    Credential credential = userLogin.getUserDetails().getCredential();

                    if (credential == null || credential.getCredentialId() == 0 || credential.getLabel() == null || credential.getParameters() == null) {
                        AppLog.log("Qobuz ", " Subscription is not Active !!!! ");
                        subscriptionInactive = true;
                    }

                    //Save the credentials in PreferenceStore.
                    PreferenceStore preferenceStore = PreferenceStore.getInstance(_themeContext);
                    preferenceStore.putString("qobuz_username", username);
                    preferenceStore.putString("qobuz_password", password);
                }
            } catch (QobuzException e) {
                AppLog.log("Qobuz", " QobuzException QobuzException QobuzException !!!! ");
                e.printStackTrace();
                result = e.getErrorEnum();
            }

            return result;
        }

        /**
         * If the login was successfully authenticated, send a broadcast that lets other elements in the application
         * know. If it was not successful, send a failure broadcast for automatic logins and show the error. Then
         * enable the views again.
         */
        protected void handleLoginResult(QobuzErrorCode result) {
            // We're handling or have handled the result, so no longer need to hang on to it.
            _loginResult = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;

            if (result == QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS) {
                Intent successIntent = new Intent();
                successIntent.putExtra("com.solrovia.playfi.qobuz.extra.renew_subscription_required", subscriptionInactive);
                successIntent.setAction("com.solrovia.playfi.qobuz.login_success");
                _localBroadcastManager.sendBroadcast(successIntent);
            } else {
                /* Report a failed automatic login to listeners. */
                if (_autoLogin && QobuzErrorReporter.getInstance().getError() == null) {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.qobuz.login_fail");
                    intent.putExtra("login_fail_error_code", result);
                    _localBroadcastManager.sendBroadcast(intent);
                }

                /* Set the text field of the status TextView to reflect the result string of the login attempt. */
                if (getView() != null) {
                    if (isCredentialError(result)) {
                        _statusTextView.setVisibility(View.VISIBLE);
                        _statusTextView.setText(R.string.Qobuz_Incorrect_Credentials);
                    } else {
                        QobuzManager.showError(getActivity(), result);
                    }
                }
                _loginResult = result;
            }

            if (getView() != null) {
                /* Finally, the spinning should stop and the rest of the view should be enabled. */
                _progressBar.setVisibility(View.INVISIBLE);
                _usernameEditText.setEnabled(true);
                _passwordEditText.setEnabled(true);
                _usernameEditText.setFocusable(true);
                _passwordEditText.setFocusable(true);
                _usernameEditText.setFocusableInTouchMode(true);
                _passwordEditText.setFocusableInTouchMode(true);
                _forgotPasswordTextView.setEnabled(true);
                _loginButton.setEnabled(true);
                _infoButton.setEnabled(true);
            }
        }
    }

    /**
     * Returns true if the result belongs to credential related issues.
     */
    private boolean isCredentialError(QobuzErrorCode result) {
        return (result == QobuzErrorCode.PLAYFI_QOBUZ_INVALID_CREDENTIAL ||
                result == QobuzErrorCode.PLAYFI_QOBUZ_REQ_ERROR_UNAUTH ||
                result == QobuzErrorCode.PLAYFI_QOBUZ_REQ_ERROR_BAD_REQ ||
                result == QobuzErrorCode.PLAYFI_QOBUZ_REQ_ERROR_EMPTY_REPLY_FROM_SERVER ||
                result == QobuzErrorCode.PLAYFI_QOBUZ_INVALID_REQUEST ||
                result == QobuzErrorCode.PLAYFI_QOBUZ_DATA_NULL_FOUND);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        _localBroadcastManager = LocalBroadcastManager.getInstance(activity);
    }

    @Override
    public void onResume() {
        super.onResume();

        /* If no credentials are known yet and the saved login isn't ignored, load the saved credentials from the
         * PreferenceStore and log in automatically. */

        if (_username == null && _password == null && !_ignoreSavedLogin && _usernameEditText != null) {
            PreferenceStore preferenceStore = PreferenceStore.getInstance(_themeContext);

            _username = preferenceStore.getString("qobuz_username", null);
            _password = preferenceStore.getString("qobuz_password", null);

            _autoLogin = true;

            _loginResult = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;

            attemptLogin(_username, _password);
        } else if (_loginResult != QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS) {
            QobuzErrorCode result = _loginResult;
            _loginResult = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;

            if (isCredentialError(result)) {
                if (!StringUtils.isBlank(_usernameEditText.getText().toString()) || !StringUtils.isBlank(_passwordEditText.getText().toString())) {
                    _statusTextView.setVisibility(View.VISIBLE);
                    _statusTextView.setText(R.string.Qobuz_Incorrect_Credentials);
                }
            } else {
                QobuzManager.showError(getActivity(), result);
            }
        }
    }

    private boolean clearFieldsPending;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("com.solrovia.playfi.qobuz.extra.username", _username);
        outState.putString("com.solrovia.playfi.qobuz.extra.password", _password);
        outState.putBoolean("AutoLogin", _autoLogin);
        outState.putBoolean("IgnoreSavedLogin", _ignoreSavedLogin);

        if (_forgotPasswordDialog != null && _forgotPasswordDialog.isShowing()) {

            outState.putBoolean("ForgotPasswordDialog", true);

            EditText editText = (EditText) _forgotPasswordDialog.findViewById(R.id.edittext);

            if (editText != null) {
                String userName = editText.getText().toString();
                if (userName.trim().length() > 0) {
                    outState.putString("UserName", userName);
                }
            }
        }

        if (_statusTextView != null && _statusTextView.getVisibility() == View.VISIBLE) {
            outState.putBoolean("LoginMessageTextViewVisible", true);
            outState.putString("LoginMessage", _statusTextView.getText().toString());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Clear the Username and Password Edit texts if requested.
        if (clearFieldsPending) {
            _usernameEditText.setText(getString(R.string.Empty_String));
            _passwordEditText.setText(getString(R.string.Empty_String));
            clearFieldsPending = false;
        }

        if (savedInstanceState != null) {
            _username = savedInstanceState.getString("com.solrovia.playfi.qobuz.extra.username");

            _password = savedInstanceState.getString("com.solrovia.playfi.qobuz.extra.password");

            _autoLogin = savedInstanceState.getBoolean("AutoLogin");

            _ignoreSavedLogin = savedInstanceState.getBoolean("IgnoreSavedLogin");

            if (savedInstanceState.getBoolean("LoginMessageTextViewVisible")) {
                if (_statusTextView != null) {
                    _statusTextView.setVisibility(View.VISIBLE);
                    _statusTextView.setText(savedInstanceState.getString("LoginMessage"));
                }
            }

            if (savedInstanceState.getBoolean("ForgotPasswordDialog")) {
                String userNameFromSavedState = savedInstanceState.getString("UserName");
                if (!TextUtils.isEmpty(userNameFromSavedState)) _forgotPasswordUserName = userNameFromSavedState;
                showForgotPasswordDialog();
            }
        }

        if (_loginTask != null) {
            if (_loginTask.getStatus() == PriorityAsyncTask.Status.RUNNING) {
                /* Hide the keyboard */
                if (_inputMethodManager.isActive()) {
                    _inputMethodManager.hideSoftInputFromWindow(_passwordEditText.getWindowToken(), 0);
                }

                /* Show the progress bar while the login is pending. */
                _progressBar.setVisibility(View.VISIBLE);

                /* Disable all user interactions with the views while the application attempts to connect. */
                _usernameEditText.setEnabled(false);
                _passwordEditText.setEnabled(false);
                _usernameEditText.setFocusable(false);
                _passwordEditText.setFocusable(false);
                _forgotPasswordTextView.setEnabled(false);
                _loginButton.setEnabled(false);
                _infoButton.setEnabled(false);
            }
        }
    }

    private String _forgotPasswordUserName;

    private AlertDialog _forgotPasswordDialog;

    /**
     * Create a dialog box (AlertDialog) that asks the user for their email or userName.
     */
    private void showForgotPasswordDialog() {
        // Use themeContext so the AlertDialogStyle is consistent with the Qobuz theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(_themeContext, R.style.Qobuz_AlertDialogStyle);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        dialog.dismiss();  //dismisses the dialog box

                        _forgotPasswordDialog = null;
                        _forgotPasswordUserName = "";
                        handled = true;
                        break;
                    case KeyEvent.KEYCODE_SEARCH:
                        handled = true;
                        break;
                }
                return handled;
            }
        });

        final EditText input = new EditText(_themeContext);
        input.setPadding(20, 20, 20, 20);
        input.setSingleLine();
        input.setId(R.id.edittext);

        if (_forgotPasswordUserName != null && !TextUtils.isEmpty(_forgotPasswordUserName)) {
            input.setText(_forgotPasswordUserName);
            input.setSelection(_forgotPasswordUserName.length());
        } else if (_usernameEditText != null && !TextUtils.isEmpty(_usernameEditText.getText())) {
            input.setText(_usernameEditText.getText());
            input.setSelection(_usernameEditText.getText().length());
        }

        builder.setView(input);

        builder.setTitle(R.string.Forgot_Password);

        builder.setMessage(R.string.Juke_Enter_Email_Or_User_Name);

        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (!TextUtils.isEmpty(input.getText())) {
                }

                _forgotPasswordDialog = null;
                _forgotPasswordUserName = "";
            }
        });

        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                _forgotPasswordDialog = null;
                _forgotPasswordUserName = "";
            }
        });

        _forgotPasswordDialog = builder.create();
        _forgotPasswordDialog.show();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (_forgotPasswordDialog != null) {
            _forgotPasswordDialog.dismiss();
            _forgotPasswordDialog = null;
        }
    }

    @Override
    public void onDestroyView() {
        FragmentActivity activity;
        ActionBar ab;

        activity = getActivity();

        if (activity instanceof AppCompatActivity) {
            // Cast activity variable to AppCompatActivity
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;

            // Fetch the Toolbar Widget from the activity
            ab = appCompatActivity.getSupportActionBar();

            if (ab != null) {
                // Setting the background of the ToolBar Widget back to accent color
                ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(_themeContext, R.color.qobuz_material_colorAccent)));
            }
        }

        super.onDestroyView();
    }
}

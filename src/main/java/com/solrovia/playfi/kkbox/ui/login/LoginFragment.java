/*
 * Provides the KKBox sign-in screen. Typing in either field enables the sign-in button only while
 * both are non-blank, and the button or a done, go or Enter key in the password field submits. In
 * onResume, if no credentials are held yet, saved ones are loaded and submitted automatically.
 * Each submission runs a LoginTask that calls kkboxService.login off the UI thread and reports
 * progress, success or failure (with an ErrorCode) as local broadcasts. The broadcast manager
 * comes from onAttach and kkboxService from onActivityCreated, both before onResume can start a
 * login.
 */
package com.solrovia.playfi.kkbox.ui.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.kkbox.ErrorCode;
import com.solrovia.playfi.sdk.kkbox.KKBoxException;
import com.solrovia.playfi.sdk.kkbox.KKBoxMembership;
import com.solrovia.playfi.sdk.kkbox.KKBoxManager;
import com.polk.playfi.R;

import java.util.HashMap;

public class LoginFragment extends Fragment {

    private KKBoxManager kkboxService;
    private EditText usernameField;
    private EditText passwordField;
    private Button loginButton;
    private LocalBroadcastManager broadcastManager;
    private InputMethodManager inputMethodManager;
    /**
     * The one sign-in attempt in flight, or null. initiateLogin and cancelLogin keep it to at most
     * one.
     */
    private LoginTask loginTask;
    /**
     * The last submitted or loaded credentials. They survive recreation through the instance
     * state, and while both are null onResume tries the saved ones.
     */
    private String username;
    private String password;
    /**
     * True when the current attempt came from saved credentials in onResume, false when the user
     * submitted the form.
     */
    private boolean autoLogin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // The title, up arrow and transparent icon are applied only when the host is an
        // AppCompatActivity with a support action bar.
        if (activity instanceof AppCompatActivity) {

            ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getResources().getString(R.string.Sign_In));
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setIcon(new ColorDrawable(ContextCompat.getColor(inflater.getContext(), android.R.color.transparent)));
            }
        }
        return inflater.inflate(R.layout.generic_fragment_login,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.kkboxService = KKBoxManager.getInstance();
        this.inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // bindViews relies on getView, which is available here because onCreateView has already
        // returned the inflated layout.
        bindViews();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    private void bindViews() {
        View v = getView();
        // With no view, no fields or listeners are bound.
        if (v != null) {

            this.usernameField = (EditText) v.findViewById(R.id.username_edittext);
            this.passwordField = (EditText) v.findViewById(R.id.password_edittext);
            final CheckBox passwordCheckBox = (CheckBox) v.findViewById(R.id.sign_in_password_checkbox);
            this.loginButton = (Button) v.findViewById(R.id.button1);
            final Button signUpButton = (Button) v.findViewById(R.id.button2);
            final TextView forgotPasswordTextView = (TextView) v.findViewById(R.id.forgot_password_textview);

            this.usernameField.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Both watchers apply the same rule, so whitespace-only input in either field
                    // keeps the button disabled.
                    if (!StringUtils.isBlank(usernameField.getText().toString()) && !StringUtils.isBlank(passwordField.getText().toString())) {
                        loginButton.setEnabled(true);
                    } else {
                        loginButton.setEnabled(false);
                    }
                }
            });

            this.passwordField.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if(!StringUtils.isBlank(usernameField.getText().toString()) && !StringUtils.isBlank(passwordField.getText().toString())){
                        loginButton.setEnabled(true);
                    }else{
                        loginButton.setEnabled(false);
                    }
                }
            });
            this.passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Any action other than PREVIOUS is consumed, but only DONE, GO or an Enter
                    // key-down starts a login. PREVIOUS returns false so the system handles it.
                    if (actionId != EditorInfo.IME_ACTION_PREVIOUS) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                            // The submitted values are kept in the fields so they are saved with
                            // the instance state and block a later automatic login in onResume.
                            username = LoginFragment.this.usernameField.getText().toString();
                            password = passwordField.getText().toString();
                            autoLogin = false;
                            initiateLogin(username, password);
                        }
                        return true;
                    }
                    return false;
                }
            });

            passwordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setPasswordVisible(isChecked);
                }
            });

            this.loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    username = LoginFragment.this.usernameField.getText().toString();
                    password = LoginFragment.this.passwordField.getText().toString();
                    autoLogin = false;
                    initiateLogin(username, password);
                }
            });
            signUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the URI built from the string kkboxService.getAuthKey returns, through
                    // ApplicationSingleton.openUri.
                    ApplicationSingleton.getInstance().openUri(getActivity(),Uri.parse(kkboxService.getAuthKey()));
                }
            });
            forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the URI built from the string kkboxService.getAuthToken returns, in
                    // the same way.
                    ApplicationSingleton.getInstance().openUri(getActivity(),Uri.parse(kkboxService.getAuthToken()));
                }
            });
        }
    }

    private void setPasswordVisible(boolean isChecked){
        // The cursor position is read before the input type and transformation change and restored
        // after, so it stays where the user left it.
        int selectionEnd = this.passwordField.getSelectionEnd();
        // When unchecked, the transformation is removed and the text shows plainly. When checked,
        // PasswordTransformationMethod masks it.
        if(!isChecked){
            this.passwordField.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            this.passwordField.setTransformationMethod(null);
        }else{
            this.passwordField.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            this.passwordField.setTransformationMethod(new PasswordTransformationMethod());
        }
        this.passwordField.setSelection(selectionEnd);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check passes only while no credentials are held, so a restored state or an earlier
        // manual attempt prevents a second automatic login. For example, after a rotation
        // onViewStateRestored brings back the user name and password before onResume, and no new
        // attempt starts here.
        if (username == null && password == null) {
            HashMap<String, String> savedLoginDetails = kkboxService.getSavedCredentials();
            if (savedLoginDetails != null) {
                this.username = savedLoginDetails.get("uid");
                this.password = savedLoginDetails.get("passwd");
                AppLog.log("com.solrovia.playfi.kkbox", "LoginFragment -   === savedLoginDetails != null  === :" + this.username);
                // Only a mask or null is logged for the password, never its value.
                AppLog.log("com.solrovia.playfi.kkbox", "LoginFragment -   === savedLoginDetails != null  === :" + (this.password != null ? "******" : null));
                // Both saved values must be present; if either is missing, the form is left for
                // manual entry.
                if (this.username != null && this.password != null) {
                    this.autoLogin = true;
                    initiateLogin(this.username, this.password);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are read back by onViewStateRestored.
        outState.putString("com.solrovia.playfi.kkbox.extra.username", this.username);
        outState.putString("com.solrovia.playfi.kkbox.extra.password", this.password);
        outState.putBoolean("AutoLogin", this.autoLogin);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            this.username = savedInstanceState.getString("com.solrovia.playfi.kkbox.extra.username");
            this.password = savedInstanceState.getString("com.solrovia.playfi.kkbox.extra.password");
            this.autoLogin = savedInstanceState.getBoolean("AutoLogin");
        }
    }

    /**
     * Lets the host tell whether the current or last attempt came from saved credentials.
     */
    public boolean isAutoLogin() {
        return this.autoLogin;
    }

    public void cancelLogin() {
        // Only an unfinished task is cancelled. A cancelled AsyncTask skips onPostExecute, so no
        // success or fail broadcast follows the progress broadcast it may already have sent.
        if (this.loginTask != null && this.loginTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.loginTask.cancel(true);
        }
        this.loginTask = null;
    }

    /**
     * Any running attempt is cancelled first, so at most one task exists at a time. If either
     * value fails the StringUtils.isBlank check, the old attempt is still cancelled but no new one starts.
     */
    private void initiateLogin(String username, String password) {
        AppLog.log("com.solrovia.playfi.kkbox", "LoginFragment - initiateLogin called! username: " + username);
        cancelLogin();
        if (!StringUtils.isBlank(username) && !StringUtils.isBlank(password)) {
            this.loginTask = new LoginTask();
            loginTask.execute(username, password);
        }
    }

    /**
     * Runs one sign-in with the user name and password as its two parameters. onPreExecute on the
     * UI thread hides the keyboard and broadcasts progress, doInBackground calls
     * kkboxService.login, and onPostExecute turns the resulting ErrorCode into a success or fail
     * broadcast.
     */
    private class LoginTask extends AsyncTask<String, Void, ErrorCode> {

        /**
         * Holds the membership returned by the last successful login, which is used here only in
         * the log line.
         */
        private KKBoxMembership membership;

        @Override
        protected ErrorCode doInBackground(String... params) {
            return login(params);
        }

        @Override
        protected void onPostExecute(ErrorCode errorCode) {
            onLoginResult(errorCode);
        }

        @Override
        protected void onPreExecute() {
            /*Hide the keyboard while logging in.*/
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
            }
            Intent loginProgressIntent = new Intent();
            loginProgressIntent.setAction("com.solrovia.playfi.kkbox.login_progress");
            broadcastManager.sendBroadcast(loginProgressIntent);
        }

        protected ErrorCode login(String... args) {
            try {
                // Any KKBoxException is turned into its own error code. SUCCESS is returned only
                // when login returns without throwing.
                this.membership = kkboxService.login(args[0], args[1]);
                AppLog.log("com.solrovia.playfi.kkbox", "LoginFragment -  ================= KKBoxMembershipEnum ================= : " + membership);
            } catch (KKBoxException e) {
                AppLog.log("com.solrovia.playfi.kkbox", "LoginFragment -  ============ KKBoxException ============= : " + e.getErrorCode());
                return e.getErrorCode();
            }
            return ErrorCode.SUCCESS;
        }

        protected void onLoginResult(ErrorCode errorCode) {
            if (errorCode == ErrorCode.SUCCESS) {
                AppLog.log("com.solrovia.playfi.kkbox", "LoginFragment -  ==================== Login Successful ===================== ");
                Intent loginSuccessIntent = new Intent();
                loginSuccessIntent.setAction("com.solrovia.playfi.kkbox.login_success");
                broadcastManager.sendBroadcast(loginSuccessIntent);
            } else {
                Intent loginFailIntent = new Intent();
                loginFailIntent.setAction("com.solrovia.playfi.kkbox.login_fail");
                // The fail intent carries the ErrorCode under login_fail_error_code so the
                // receiver can tell the failure apart.
                loginFailIntent.putExtra("login_fail_error_code", errorCode);
                broadcastManager.sendBroadcast(loginFailIntent);
            }
        }
    }

}

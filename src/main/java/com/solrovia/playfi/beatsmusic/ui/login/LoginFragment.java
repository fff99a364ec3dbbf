package com.solrovia.playfi.beatsmusic.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.beatsmusic.BeatsException;
import com.solrovia.playfi.sdk.beatsmusic.BeatsMusicManager;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResult;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.polk.playfi.R;

/**
 * Fragment used to authenticate a Beats Music user's credentials. It is
 * responsible for validating the provided username and password.
 * <p>
 * Clients of this fragment should launch it with the {@link #setIgnoreSavedLogin()}
 * flag set if want to force the display of this fragment. Otherwise the user may
 * be logged in automatically by the retrieval of saved credentials.
 */
public class LoginFragment extends Fragment {

    /**
     * The manager used to interact with the SDK for the Beats Music service.
     */
    private BeatsMusicManager beatsManager;

    /**
     * InputMethodManager to show/hide the keyboard as needed.
     */
    private InputMethodManager inputMethodManager;

    /**
     * The {@link EditText} for entering a username.
     */
    private EditText usernameField;

    /**
     * The {@link EditText} for entering a password.
     */
    private EditText passwordField;

    /**
     * The user's username.
     */
    private String username;

    /**
     * The user's password.
     */
    private String password;

    /**
     * The current login task.
     */
    private LoginTask loginTask;

    /**
     * Flag indicating that the Fragment's fields should be
     * cleared when this Fragment's view state is next restored.
     */
    private boolean clearOnResume;

    /**
     * Broadcast manager to enable local intent broadcasting.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Flag indicating whether the current login procedure  was an automatic attempt.
     */
    private boolean autoLogin;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be an AppCompatActivity with a support action bar. The empty title leaves
        // only the Beats icon.
        android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.beats_ab_main_icon);
        return inflater.inflate(R.layout.beatsmusic_login, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        beatsManager = BeatsMusicManager.getInstance();
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // bindViews uses getView, so it can only run after onCreateView has returned a view.
        bindViews();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Set on attach so LoginTask can broadcast from onPreExecute and onResult.
        broadcastManager = LocalBroadcastManager.getInstance(activity);
    }

    /**
     * Find subviews of the associated view.
     */
    private void bindViews() {

        usernameField = (EditText) getView().findViewById(R.id.username_edittextview);
        passwordField = (EditText) getView().findViewById(R.id.password_edittextview);
        Button btnSignIn = (Button) getView().findViewById(R.id.signIn_button);
        Button btnCreateAccount = (Button) getView().findViewById(R.id.create_account_button);
        TextView tvForgotPassword = (TextView) getView().findViewById(R.id.forgot_password_textview);

        btnSignIn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                username = usernameField.getText().toString();
                password = passwordField.getText().toString();
                autoLogin = false;
                startLogin(username, password);
            }
        });

        passwordField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Every action except "previous" is consumed here
                if (actionId != EditorInfo.IME_ACTION_PREVIOUS) {
                    // event is null for plain IME actions, hence the check. && binds tighter than
                    // ||, so the Enter test is one alternative. Only ACTION_DOWN counts, so key up
                    // does not start a second login.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                            || event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        username = usernameField.getText().toString();
                        password = passwordField.getText().toString();
                        autoLogin = false;
                        startLogin(username, password);
                    }
                    // Consumed even when no login starts, e.g. IME_ACTION_NEXT, so the default
                    // editor handling does not run.
                    handled = true;
                }
                return handled;
            }
        });

        btnCreateAccount.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Opens the registration URL supplied by the SDK; no login state changes.
                ApplicationSingleton.getInstance().openUri(getActivity(), Uri.parse(beatsManager.getRegisterUrl()));
            }
        });
        
        tvForgotPassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ApplicationSingleton.getInstance().openUri(getActivity(), Uri.parse(beatsManager.getResetPasswordUrl()));
            }
        });
    }
    
    /**
     * Indicate that we should ignore any saved credentials we might currently have.
     */
    public void setIgnoreSavedLogin() {
        // Only onResume reads this flag, so it must be set before the fragment resumes. It
        // survives recreation through the saved state.
        ignoreSavedLogin = true;
    }
    
    /**
     * Flag indicating whether the current login procedure should ignore any saved credentials.
     */
    private boolean ignoreSavedLogin;
    
    @Override
    public void onResume() {
        super.onResume();
        // Runs only while no credentials are held, so a restored or typed value blocks the
        // automatic attempt. clearFields nulls both, so the next resume retries the stored values
        // unless ignoreSavedLogin is set.
        if (username == null && password == null && !ignoreSavedLogin) {
            // If we are starting up, try the saved credentials before the user enters any.
            PreferenceStore prefs = PreferenceStore.getInstance(getActivity());
            username = prefs.getString("beats_username", null);
            password = prefs.getString("beats_password", null);
            autoLogin = true;
            // If either stored value fails startLogin's check, no task starts and only the cancel
            // takes effect.
            startLogin(username, password);
        }
    }

    /**
     * Indicate whether the current login procedure is an automatic attempt.
     * 
     * @return true if the current login procedure is an automatic attempt, otherwise
     *         false.
     */
    public boolean isAutoLogin() {
        return autoLogin;
    }

    /**
     * Cancel the current login procedure and associated task.
     */
    public void cancelLogin() {
        // cancel(true) may interrupt the background call. A cancelled AsyncTask skips
        // onPostExecute, so neither success nor failure is broadcast.
        if (loginTask != null && loginTask.getStatus() != AsyncTask.Status.FINISHED) {
            loginTask.cancel(true);
        }
        // Cleared even when the task had already finished, so a later cancel sees no task.
        loginTask = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Restored in onViewStateRestored, which runs before onResume, so a recreated fragment
        // does not repeat the stored-credential login.
        outState.putString("com.solrovia.playfi.beatsmusic.extra.username", username);
        outState.putString("com.solrovia.playfi.beatsmusic.extra.password", password);
        outState.putBoolean("AutoLogin", autoLogin);
        outState.putBoolean("IgnoreSavedLogin", ignoreSavedLogin);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // super restores the EditText contents first. Clearing afterwards overrides that restored
        // text when clearFields ran while hidden.
        super.onViewStateRestored(savedInstanceState);
        if (clearOnResume) {
            usernameField.setText("");
            passwordField.setText("");
            clearOnResume = false;
        }
        if(savedInstanceState != null){
            username = savedInstanceState.getString("com.solrovia.playfi.beatsmusic.extra.username");
            password = savedInstanceState.getString("com.solrovia.playfi.beatsmusic.extra.password");
            autoLogin = savedInstanceState.getBoolean("AutoLogin");
            ignoreSavedLogin = savedInstanceState.getBoolean("IgnoreSavedLogin");
        }
    }

    /**
     * Clear the username and password fields.
     */
    public void clearFields() {
        if (isVisible()) {
            usernameField.setText("");
            passwordField.setText("");
        } else {
            // While hidden, the fields are emptied later in onViewStateRestored.
            clearOnResume = true;
        }
        username = null;
        password = null;
    }

    /**
     * Cancel any running login and start a {@link LoginTask} with the given
     * credentials if both are present.
     * 
     * @param username
     *            The username for the Beats Music account.
     * @param password
     *            The password for the Beats Music account.
     */
    private void startLogin(String username, String password) {
        // The previous task is always cancelled, even when the new values fail the check, so a new
        // submit supersedes a running one.
        this.cancelLogin();
        if (!StringUtils.isBlank(username) && !StringUtils.isBlank(password)) {
            loginTask = new LoginTask();
            loginTask.execute(username, password);
        }
    }

    /**
     * Perform action on a background thread and update the UI on the UI thread.
     */
    private class LoginTask extends AsyncTask<String, String, BeatsResult> {

        /**
         * Per-task copies, so onResult reports the credentials this task sent even if the
         * fragment's fields changed meanwhile.
         */
        String username;
        String password;

        @Override
        protected BeatsResult doInBackground(String... params) {
            return doLogin(params);
        }

        @Override
        protected void onPostExecute(BeatsResult result) {
            onResult(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doLogin. It hides the keyboard and announces the
            // attempt with login_progress.
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow( passwordField.getWindowToken(), 0);
            }

            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.beatsmusic.login_progress");
            broadcastManager.sendBroadcast(intent);
        }

        protected BeatsResult doLogin(String... params) {
            BeatsResult result = BeatsResult.SUCCESS;
            username = params[0];
            password = params[1];
            try {
                // Any BeatsException becomes its result code. SUCCESS is returned only when
                // setCredentials returns normally.
                beatsManager.setCredentials(username, password);
            } catch (BeatsException e) {
                result = e.getResult();
            }
            return result;
        }

        /**
         * Broadcasts the authentication result: on success together with the
         * credentials, otherwise with the error code.
         * 
         * @param result
         *            Authentication result code
         */
        protected void onResult(BeatsResult result) {
            if (result == BeatsResult.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.beatsmusic.login_success");
                intent.putExtra("com.solrovia.playfi.beatsmusic.extra.username", username);
                intent.putExtra("com.solrovia.playfi.beatsmusic.extra.password", password);
                broadcastManager.sendBroadcast(intent);

            } else {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.beatsmusic.login_fail");
                // This key differs from the "error_code" key used by the list fragments.
                intent.putExtra("login_fail_error_code", result);
                broadcastManager.sendBroadcast(intent);
            }
        }
    }
}

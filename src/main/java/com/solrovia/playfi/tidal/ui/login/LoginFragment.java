/*
 * Runs the sign-in screen. Typed credentials, or on a first resume the saved ones, go through
 * attemptLogin into a LoginTask, which calls the service client off the main thread and stores the
 * credentials in preferences when the login call returns. The task reports back through local
 * broadcasts: progress and failure only for saved-credential attempts, success always. The form
 * stays locked while the task runs and is unlocked afterwards. The instance is retained across
 * activity recreation, so the task, the last credentials and a pending error survive it, while
 * onSaveInstanceState and onViewStateRestored carry the remaining view state. A forgot-password
 * dialog hands its input to a ForgotPasswordTask, and clearCredentials resets the form either at
 * once or on the next view restore.
 */
package com.solrovia.playfi.tidal.ui.login;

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
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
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
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.tidal.RecoverPassword;
import com.solrovia.playfi.sdk.tidal.TidalErrorCode;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.tidal.ui.TidalManager;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;
import org.apache.commons.lang3.StringUtils;

import static com.solrovia.playfi.sdk.tidal.TidalErrorCode.PLAYFI_TIDAL_ACCOUNT_SUSPENDED;
import static com.solrovia.playfi.sdk.tidal.TidalErrorCode.PLAYFI_TIDAL_BAD_REQUEST;
import static com.solrovia.playfi.sdk.tidal.TidalErrorCode.PLAYFI_TIDAL_INCORRECT_PASSWORD;
import static com.solrovia.playfi.sdk.tidal.TidalErrorCode.PLAYFI_TIDAL_INVALID_CREDENTIAL;
import static com.solrovia.playfi.sdk.tidal.TidalErrorCode.PLAYFI_TIDAL_NOT_VALID_SUBSCRIPTION;
import static com.solrovia.playfi.sdk.tidal.TidalErrorCode.PLAYFI_TIDAL_RESPONSE_ERROR;
import static com.solrovia.playfi.sdk.tidal.TidalErrorCode.PLAYFI_TIDAL_SUBSCRIPTION_NOT_VALID_FOR_CLIENT;
import static com.solrovia.playfi.sdk.tidal.TidalErrorCode.PLAYFI_TIDAL_SUBSCRIPTION_NOT_VALID_FOR_SOUND_QUALITY;
import static com.solrovia.playfi.sdk.tidal.TidalErrorCode.PLAYFI_TIDAL_USERNAME_OR_PASSWORD_INCORRECT;
import static com.solrovia.playfi.sdk.tidal.TidalErrorCode.PLAYFI_TIDAL_USER_DOES_NOT_EXIST;
import static com.solrovia.playfi.sdk.tidal.TidalErrorCode.SUCCESS;

/**
 * Displays options to log into TIDAL, recover password, or sign up for a new account.
 */

public class LoginFragment extends Fragment {

    /**
     * Bound in bindViews, so these view fields stay null until onActivityCreated has run with an
     * inflated view.
     */
    private EditText usernameEditText;
    private EditText passwordEditText;

    /**
     * Credentials of the most recent login attempt.
     */
    private String username;
    private String password;

    private boolean autoLogin;  // True when login is attempted with saved credentials, false when the user initiates it.  Used to determine whether to broadcast login progress and failure.

    /**
     * Only suppressSavedLogin sets this to true, and the flag is carried through the saved-state
     * bundle so suppression outlives a view rebuild.
     */
    private boolean ignoreSavedLogin;   // Used to suppress login with saved credentials

    /**
     * Set by clearCredentials when the fragment is not visible, and consumed once by the next
     * onViewStateRestored.
     */
    private boolean clearOnRestore;     // Used to indicate whether to clear the username and password EditText fields when view state is restored

    private ProgressBar progressBar;
    private TextView statusText;
    private Button signInButton;
    private Button signUpButton;
    private TextView forgotPasswordTextView;
    private CheckBox showPasswordCheckBox;

    /**
     * Fetched in onActivityCreated and used only to hide the soft keyboard while a login is
     * locking the form.
     */
    private InputMethodManager inputMethodManager;

    /**
     * Non-null only while a dialog built by showForgotPasswordDialog is open; OK, Cancel, Back and
     * onDetach all reset it to null.
     */
    private AlertDialog forgotPasswordDialog;
    /**
     * Reset to an empty string whenever the dialog closes, so the next dialog falls back to the
     * login username field for its initial text.
     */
    private String dialogUserName;      // Stores the initial user name input for the forgot password dialog

    private TidalService tidalClient;

    /**
     * At most one login task is held; cancelLoginTask cancels and drops it before every new
     * attempt.
     */
    private LoginTask loginTask;

    /**
     * Error code of the most recent failed login, or SUCCESS; onResume shows it once and then
     * resets it to SUCCESS.
     */
    private TidalErrorCode loginStatus = SUCCESS;

    /**
     * Also serves as the context for PreferenceStore and the forgot-password dialog, so those uses
     * depend on onCreateView having run first.
     */
    private ContextThemeWrapper themedContext;

    private LocalBroadcastManager broadcastManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Wrapping the inflater's context with Theme_Tidal lets both the layout and the dialogs
        // built later resolve attributes from that theme.
        themedContext = new ContextThemeWrapper(inflater.getContext(), R.style.Theme_Tidal);

        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
            assert actionBar != null;
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            // A transparent drawable replaces any icon the host activity set, leaving the action
            // bar showing only the up arrow.
            actionBar.setIcon(new ColorDrawable(ContextCompat.getColor(themedContext, android.R.color.transparent)));
        }

        // Inflating through the themed context's inflater instead of the one passed in is what
        // applies the theme to the layout.
        LayoutInflater themedInflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return themedInflater.inflate(R.layout.generic_fragment_login, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining keeps loginTask, the credential fields and loginStatus across activity
        // recreation; views are still rebuilt, so bindViews runs again on each new view.
        setRetainInstance(true);
        tidalClient = TidalService.getInstance();
        inputMethodManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        bindViews();
    }

    /**
     * Assign listeners and keep track of the views in this fragment.
     */
    private void bindViews() {
        // When onCreateView produced no view, nothing is bound and every view field stays null.
        View view = getView();
        if (view != null) {
            // Find Views
            usernameEditText = view.findViewById(R.id.username_edittext);
            passwordEditText = view.findViewById(R.id.password_edittext);
            showPasswordCheckBox = view.findViewById(R.id.sign_in_password_checkbox);
            progressBar = view.findViewById(R.id.status_progress_bar);
            statusText = view.findViewById(R.id.status_text);
            signInButton = view.findViewById(R.id.button1);
            signUpButton = view.findViewById(R.id.button2);
            forgotPasswordTextView = view.findViewById(R.id.forgot_password_textview);

            // Set listeners
            usernameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void beforeTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    if ((StringUtils.isBlank(usernameEditText.getText().toString())) || (StringUtils.isBlank(passwordEditText.getText().toString()))) {
                        signInButton.setEnabled(false);
                    } else {
                        signInButton.setEnabled(true);
                    }

                }
            });

            // Rejects any input that contains whitespace
            InputFilter whitespaceFilter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // Any whitespace character in the inserted chunk drops the whole chunk:
                    // pasting "ab c" inserts nothing. Returning null accepts the source unchanged.
                    for (int i = start; i < end; i++) {
                        if (Character.isWhitespace(source.charAt(i))) {
                            return "";
                        }
                    }

                    return null;
                }
            };
            // setFilters replaces the whole filter array, so any filter the layout declared for
            // the password field no longer applies; the username field gets no filter.
            passwordEditText.setFilters(new InputFilter[] { whitespaceFilter });
            passwordEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void beforeTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    if((StringUtils.isBlank(usernameEditText.getText().toString())) || (StringUtils.isBlank(passwordEditText.getText().toString()))) {
                        signInButton.setEnabled(false);
                    } else {
                        signInButton.setEnabled(true);
                    }
                }
            });

            // The field starts masked; the input type and the transformation method are set
            // separately, and setPasswordVisible switches both together.
            passwordEditText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEditText.setTransformationMethod(new PasswordTransformationMethod());

            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The submitted values go into the fields so onSaveInstanceState and onResume
                    // see the latest attempt, not the saved preferences.
                    username = LoginFragment.this.usernameEditText.getText().toString();
                    password = LoginFragment.this.passwordEditText.getText().toString();

                    autoLogin = false;
                    attemptLogin(username, password);
                }
            });

            passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    // Previous returns false so the system can move focus back. Done, Go or a
                    // hardware Enter key-down starts a login. Every other action, including the
                    // Enter key-up, is consumed and does nothing.
                    if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                        return false;
                    } else if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_GO)
                            || ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                        username = usernameEditText.getText().toString();
                        password = passwordEditText.getText().toString();
                        autoLogin = false;
                        attemptLogin(username, password);
                    }
                    return true;
                }
            });

            signUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the service's account-creation URL through the app-wide openUri helper
                    // with the current activity.
                    ApplicationSingleton.getInstance().openUri(getActivity(), Uri.parse(tidalClient.getCreateAccountUrl()));
                }
            });

            forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showForgotPasswordDialog();
                }
            });

            showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setPasswordVisible(isChecked);
                }
            });
        }
    }

    /**
     * Attempt to Login to TIDAL, cancelling any login already in progress.
     * <p></p>
     * If either username or password is missing, no attempt to login will be made.
     * 
     * @param username  <b>Username</b> to login with.
     * @param password  <b>Password</b> to login with.
     */
    private void attemptLogin(String username, String password) {
        // Cancellation happens even when the new credentials turn out blank, so a blank call only
        // stops any running attempt.
        cancelLoginTask();

        if ((!StringUtils.isBlank(username)) && (!StringUtils.isBlank(password))) {
            loginTask = new LoginTask();
            // Index 0 is the username and index 1 the password, matching the order in which
            // LoginTask.doInBackground reads them.
            loginTask.execute(new String[] { username, password });
        }
    }

    /**
     * Used to set the password EditText's visibility.
     * <p></p>
     * This method will preserve the selection state of the text while the text is being toggled so the user does not get
     * a jarring cursor jump.
     * 
     * @param visible   Whether the password EditText's visibility should be set to visible or not.
     */
    private void setPasswordVisible(boolean visible) {
        // Only the selection end is kept, so a selected range collapses to a cursor at its end
        // after the toggle.
        int selection = passwordEditText.getSelectionEnd();

        if (visible) {
            passwordEditText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            // A null transformation shows the plain characters, while the visible-password
            // variation still tells the keyboard that this is a password field.
            passwordEditText.setTransformationMethod(null);
        } else {
            passwordEditText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
        }

        passwordEditText.setSelection(selection);
    }

    /**
     * Cancel the login {@code AsyncTask}.
     */
    private void cancelLoginTask() {
        // Only an unfinished task is cancelled, with interruption allowed; the reference is
        // dropped in every case.
        if ((loginTask != null) && (loginTask.getStatus() != PriorityAsyncTask.Status.FINISHED)) {
            loginTask.cancel(true);
        }

        loginTask = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Obtained at attach, before any view exists, so LoginTask callbacks can broadcast even
        // when getView() returns null.
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Tells the fragment to suppress auto login.
     */
    public void suppressSavedLogin() {
        // Must be called before onResume to stop the saved-credential attempt there; it is not
        // reset afterwards.
        ignoreSavedLogin = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // If username and password are null and we haven't been called with suppressSavedLogin(), pull them from saved preferences and attempt to login.
        if ((username == null) && (password == null) && (!ignoreSavedLogin)) {


            // This branch is reached on the first resume, or after clearCredentials nulled the
            // fields. When no credentials are stored, attemptLogin gets nulls and only cancels, so
            // username stays null and the branch runs again on the next resume.
            PreferenceStore preferenceStore = PreferenceStore.getInstance(themedContext);

            username = preferenceStore.getString("tidal_username", null);
            password = preferenceStore.getString("tidal_password", null);
            autoLogin = true;

            attemptLogin(username, password);

        } else if (loginStatus != SUCCESS) {
            // Copying and resetting before showing the error makes each stored failure appear on
            // only one resume.
            TidalErrorCode error = loginStatus;
            loginStatus = SUCCESS;

            // Notify user of the last login error
            if (isCredentialError(error)) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(R.string.Tidal_Incorrect_Credentials);
            } else {
                TidalManager.showErrorToast(getActivity(), error);
            }
        }
    }

    /**
     * Groups the codes that the screen reports as wrong credentials. Both onResume and LoginTask
     * use it to choose between the inline message and a toast.
     */
    private boolean isCredentialError(TidalErrorCode error) {
        return  error == PLAYFI_TIDAL_INVALID_CREDENTIAL ||
                error == PLAYFI_TIDAL_RESPONSE_ERROR ||
                error == PLAYFI_TIDAL_USER_DOES_NOT_EXIST ||
                error == PLAYFI_TIDAL_INCORRECT_PASSWORD ||
                error == PLAYFI_TIDAL_BAD_REQUEST ||
                error == PLAYFI_TIDAL_USERNAME_OR_PASSWORD_INCORRECT;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // onViewStateRestored reads these keys back when it receives a non-null bundle.
        outState.putString("com.solrovia.playfi.tidal.extra.username", username);
        outState.putString("com.solrovia.playfi.tidal.extra.password", password);

        outState.putBoolean("AutoLogin", autoLogin);
        outState.putBoolean("IgnoreSavedLogin", ignoreSavedLogin);

        outState.putBoolean("ShowPassword", showPasswordCheckBox.isChecked());

        // The dialog flag is saved whenever the dialog is showing; its text is saved only if it
        // holds a non-whitespace character.
        if (forgotPasswordDialog != null && forgotPasswordDialog.isShowing()) {
            outState.putBoolean("ForgotPasswordDialog", true);
            EditText editText = (EditText) forgotPasswordDialog.findViewById(R.id.edittext);
            if (editText != null) {
                String userName = editText.getText().toString();
                if (userName.trim().length() > 0) {
                    outState.putString("UserName", userName);
                }
            }
        }

        // Save login failure text
        if (statusText != null && statusText.getVisibility() == View.VISIBLE) {
            outState.putBoolean("LoginMessageTextViewVisible", true);
            outState.putString("LoginMessage", statusText.getText().toString());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Clear the EditTexts if clearCredentials() was called while the fragment was not visible
        if (clearOnRestore) {
            usernameEditText.setText("");
            passwordEditText.setText("");

            clearOnRestore = false;
        }

        // Restore the state saved in onSaveInstanceState()
        if (savedInstanceState != null) {
            username = savedInstanceState.getString("com.solrovia.playfi.tidal.extra.username");
            password = savedInstanceState.getString("com.solrovia.playfi.tidal.extra.password");
            autoLogin = savedInstanceState.getBoolean(("AutoLogin"));
            ignoreSavedLogin = savedInstanceState.getBoolean("IgnoreSavedLogin");

            // A missing key reads as false, which re-masks the password.
            setPasswordVisible(savedInstanceState.getBoolean("ShowPassword"));

            // Restore login failure message
            if (savedInstanceState.getBoolean("LoginMessageTextViewVisible") && statusText != null) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(savedInstanceState.getString("LoginMessage"));
            }

            // The dialog is rebuilt from scratch. Saved text seeds it through dialogUserName;
            // otherwise showForgotPasswordDialog falls back to the username field.
            if (savedInstanceState.getBoolean("ForgotPasswordDialog")) {
                String userName = savedInstanceState.getString("UserName");
                if (!TextUtils.isEmpty(userName)) {
                    dialogUserName = userName;
                }
                showForgotPasswordDialog();
            }
        }

        // if loginTask is currently running hide the soft input and disable user input.
        if ((loginTask != null) && (loginTask.getStatus() == PriorityAsyncTask.Status.RUNNING)) {
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
            }

            progressBar.setVisibility(View.VISIBLE);
            usernameEditText.setEnabled(false);
            passwordEditText.setEnabled(false);
            usernameEditText.setFocusable(false);
            passwordEditText.setFocusable(false);
            forgotPasswordTextView.setEnabled(false);
            signInButton.setEnabled(false);
            signUpButton.setEnabled(false);
            showPasswordCheckBox.setEnabled(false);
        }

    }

    /**
     * Clear username and password EditTexts and nulls out the username and password members.
     */
    public void clearCredentials() {
        // When visible, the fields are cleared now; otherwise clearing waits for the next
        // onViewStateRestored. With the fields nulled, the next onResume attempts a login with the
        // saved preferences unless suppressSavedLogin was called.
        if (isVisible()) {
            usernameEditText.setText("");
            passwordEditText.setText("");
        } else {
            clearOnRestore = true;
        }
        username = null;
        password = null;
    }

    /**
     * Shows the forgot password dialog
     */
    private void showForgotPasswordDialog() {
        // Each call builds a new dialog and overwrites forgotPasswordDialog with it.
        AlertDialog.Builder alert = new AlertDialog.Builder(themedContext, R.style.Tidal_AlertDialogStyle);

        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back closes the dialog and clears its state, Search is swallowed, and any other
                // key is left to default handling.
                boolean handled = true;

                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        dialog.dismiss();
                        forgotPasswordDialog = null;
                        dialogUserName = "";
                        break;
                    case KeyEvent.KEYCODE_SEARCH:
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }
        });

        // EditText to get the user name or e-mail address
        final EditText input = new EditText(themedContext);
        input.setPadding(20, 20, 20, 20);
        input.setSingleLine();
        input.setId(R.id.edittext);
        // Initial text comes from restored dialog text first, then from the username field, and is
        // otherwise empty; the cursor is placed after the text.
        if (dialogUserName != null && !TextUtils.isEmpty(dialogUserName)) {
            input.setText(dialogUserName);
            input.setSelection(dialogUserName.length());
        } else if (usernameEditText != null && !TextUtils.isEmpty(usernameEditText.getText()))
        {
            input.setText(usernameEditText.getText());
            input.setSelection(usernameEditText.getText().length());
        }
        alert.setView(input);

        alert.setTitle(R.string.Forgot_Password);
        alert.setMessage(R.string.Tidal_Enter_Email_Or_User_Name);

        alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Empty input starts no request. The dialog state is cleared in either case,
                // because the positive button closes the dialog.
                if(!TextUtils.isEmpty(input.getText())) {
                    new ForgotPasswordTask(input.getText().toString()).execute(new Void[0]);
                }
                forgotPasswordDialog = null;
                dialogUserName = "";
            }
        });

        alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                forgotPasswordDialog = null;
                dialogUserName = "";
            }
        });

        forgotPasswordDialog = alert.create();
        forgotPasswordDialog.show();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // dismiss the forgot password Dialog if it exists
        if (forgotPasswordDialog != null) {
            // Dismissing here keeps the dialog from outliving the activity window it was shown in.
            forgotPasswordDialog.dismiss();
            forgotPasswordDialog = null;
        }
    }

    /**
     * <b>AsyncTask</b> used to send the forgot password request
     */
    private class ForgotPasswordTask extends DefaultPriorityAsyncTask {
        /**
         * Set only when recoverPassword returns without throwing; onPostExecute shows the success
         * toast only when it is non-null.
         */
        private RecoverPassword recovery;
        private final String email;

        /**
         * These untyped overrides forward to the typed overloads below; the casts rely on
         * doInBackground always returning a TidalErrorCode.
         */
        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((TidalErrorCode) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doInBackground((Void[]) params);
        }

        ForgotPasswordTask(String email) {
            this.email = email;
        }

        protected TidalErrorCode doInBackground(Void... v) {
            TidalErrorCode result = SUCCESS;

            try {
                // Runs on the background thread. A TidalException becomes its error code, and any
                // other exception is not caught here.
                recovery = tidalClient.recoverPassword(email);
            } catch (TidalException e) {
                result = e.getErrorEnum();
            }

            return result;
        }

        protected void onPostExecute(TidalErrorCode result) {
            FragmentActivity activity = getActivity();
            // No toast is shown while the fragment is detached from an activity.
            if (activity == null) {
                return;
            }
            // A SUCCESS result with a null recovery object shows no toast at all.
            if (result == SUCCESS) {
                if (recovery != null) {
                    Toast.makeText(activity, R.string.Tidal_Sent_Information_About_Password, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(activity, R.string.Tidal_Could_Not_Send_Password_Information, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * An <b>AsyncTask</b> used to attempt a login to TIDAL.
     */
    private class LoginTask extends DefaultPriorityAsyncTask {

        /**
         * Copied from params in doInBackground so onPostExecute can put the exact submitted
         * credentials into the success broadcast.
         */
        String loginUsername;
        String loginPassword;

        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((TidalErrorCode) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doInBackground((String[]) params);
        }

        @Override
        protected void onPreExecute() {

            // Without a view, neither the form lock nor the progress broadcast happens for this
            // attempt.
            if (getView() != null) {

                if (inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
                }
                progressBar.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.INVISIBLE);
                usernameEditText.setEnabled(false);
                passwordEditText.setEnabled(false);
                usernameEditText.setFocusable(false);
                passwordEditText.setFocusable(false);
                forgotPasswordTextView.setEnabled(false);
                signInButton.setEnabled(false);
                signUpButton.setEnabled(false);
                showPasswordCheckBox.setEnabled(false);

                // autoLogin is read from the fragment when this callback runs, so it reflects the
                // latest attempt's origin.
                if (autoLogin) {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.tidal.login_progress");
                    broadcastManager.sendBroadcast(intent);
                }
            }
        }

        /**
         * Credentials are written to preferences only after login returns without throwing, and
         * these stored values feed the saved-credential login in onResume.
         */
        protected TidalErrorCode doInBackground(String... params) {
            TidalErrorCode result = SUCCESS;

            loginUsername = params[0];
            loginPassword = params[1];

            try {
                tidalClient.login(loginUsername, loginPassword);

                PreferenceStore preferenceStore = PreferenceStore.getInstance(themedContext);

                preferenceStore.putString("tidal_username", loginUsername);
                preferenceStore.putString("tidal_password", loginPassword);

            }  catch (TidalException e) {
                result = e.getErrorEnum();
            }
            return result;
        }

        /**
         * A failure may broadcast, shows a message when a view exists, and is recorded in
         * loginStatus. SUCCESS and four account-state codes count as signed in and broadcast
         * success. For example, PLAYFI_TIDAL_NOT_VALID_SUBSCRIPTION sends is_expired true and the
         * other two flags false.
         */
        protected void onPostExecute(TidalErrorCode result) {
            boolean isExpired = false;
            boolean isSuspended = false;
            boolean cannotStream = false;
            loginStatus = SUCCESS;

            // Suspended and subscription-limited codes are treated as a completed login; their
            // flags below tell the receiver how the account is limited.
            if (!((result == SUCCESS) || (result == PLAYFI_TIDAL_ACCOUNT_SUSPENDED) || (result == PLAYFI_TIDAL_SUBSCRIPTION_NOT_VALID_FOR_CLIENT) ||
                    (result == PLAYFI_TIDAL_NOT_VALID_SUBSCRIPTION) || (result == PLAYFI_TIDAL_SUBSCRIPTION_NOT_VALID_FOR_SOUND_QUALITY))) {
                if (autoLogin) {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.tidal.login_fail");
                    // The enum value travels as a Serializable extra, since every Java enum is
                    // Serializable.
                    intent.putExtra("login_fail_error_code", result);
                    broadcastManager.sendBroadcast(intent);
                }

                if (getView() != null) {

                    if (isCredentialError(result)) {
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(R.string.Tidal_Incorrect_Credentials);
                    } else {
                        TidalManager.showErrorToast(getActivity(), result);
                    }
                }

                // Stored even when the message was just shown, so the next onResume with
                // credentials set shows it again.
                loginStatus = result;
            } else {
                if ((result == PLAYFI_TIDAL_SUBSCRIPTION_NOT_VALID_FOR_CLIENT) || (result == PLAYFI_TIDAL_NOT_VALID_SUBSCRIPTION)) {
                    isExpired = true;
                } else if (result == PLAYFI_TIDAL_ACCOUNT_SUSPENDED) {
                    isSuspended = true;
                } else if (result == PLAYFI_TIDAL_SUBSCRIPTION_NOT_VALID_FOR_SOUND_QUALITY) {
                    cannotStream = true;
                }

                // The success broadcast goes out whether or not autoLogin is set.
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.tidal.login_success");
                intent.putExtra("com.solrovia.playfi.tidal.extra.username", loginUsername);
                intent.putExtra("com.solrovia.playfi.tidal.extra.password", loginPassword);
                intent.putExtra("com.solrovia.playfi.tidal.extra.is_expired", isExpired);
                intent.putExtra("com.solrovia.playfi.tidal.extra.is_suspended", isSuspended);
                intent.putExtra("com.solrovia.playfi.tidal.extra.cannot_stream", cannotStream);
                broadcastManager.sendBroadcast(intent);
            }

            // setFocusable(false) also clears focusable-in-touch-mode, so both flags are restored.
            // Sign-in is enabled here regardless of field contents until the next text change
            // re-checks it.
            if (getView() != null) {
                progressBar.setVisibility(View.INVISIBLE);
                usernameEditText.setEnabled(true);
                passwordEditText.setEnabled(true);
                usernameEditText.setFocusable(true);
                passwordEditText.setFocusable(true);
                usernameEditText.setFocusableInTouchMode(true);
                passwordEditText.setFocusableInTouchMode(true);
                forgotPasswordTextView.setEnabled(true);
                signInButton.setEnabled(true);
                signUpButton.setEnabled(true);
                showPasswordCheckBox.setEnabled(true);
            }
        }
    }
}

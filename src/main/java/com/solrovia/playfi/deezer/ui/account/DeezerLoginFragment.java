/*
 * Presents a login form for the streaming account and runs each login attempt off the UI thread.
 * On a fresh start, onResume reads stored credentials from PreferenceStore and starts an auto
 * login; on later resumes it shows the error kept from the last failed attempt. Every attempt goes
 * through login, which cancels any earlier LoginTask before starting a new one. The task disables
 * the form in onPreExecute, calls DeezerService.login in the background, and in handleLoginResult
 * sends a local broadcast, records loginResult and enables the form again. The instance is
 * retained across recreation, so onViewStateRestored applies the busy state again to the new views
 * while a task is still running.
 */
package com.solrovia.playfi.deezer.ui.account;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.deezer.DeezerErrorCode;
import com.solrovia.playfi.sdk.deezer.DeezerException;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.deezer.LoginInfo;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;
import org.apache.commons.lang3.StringUtils;

public class DeezerLoginFragment extends Fragment
{
    // Extras
    private static final String EXTRA_USER_NAME = "com.solrovia.playfi.deezer.extra.username";
    /**
     * These two keys hold the username and password fields, meaning the last attempted credentials
     * and not the live text of the inputs, in the saved state bundle.
     */
    private static final String EXTRA_PASSWORD = "com.solrovia.playfi.deezer.extra.password";

    // Autologin boolean for this fragment.
    private static final String SAVED_AUTO_LOGIN = "AutoLogin";

    // String for TextView's text
    private static final String SAVED_STATUS_MESSAGE_TEXT = "LoginMessage";

    // Forgot password dialog state.
    private static final String SAVED_FORGOT_PASSWORD_DIALOG_SHOWING = "ForgotPasswordDialog";
    /**
     * Written only while the dialog is showing and its text is not blank after trimming.
     */
    private static final String SAVED_FORGOT_PASSWORD_USER_NAME = "UserName";

    // Boolean for TextView's visibility.
    private static final String SAVED_STATUS_MESSAGE_TEXT_VISIBLE = "LoginMessageTextViewVisible";

    /**
     * Created in onCreateView with the login style and used to inflate the layout, to read
     * PreferenceStore in onResume and to build the forgot password dialog, so all three need
     * onCreateView to have run first.
     */
    private ContextThemeWrapper themeWrapper;

    // Main manager of all direct communications with the Deezer SDK.
    private DeezerService deezerManager;

    // Basic Managers for easy UI Actions.
    private InputMethodManager inputMethodManager;

    /**
     * Set in onAttach; LoginTask sends its progress, success, time limit and failure intents
     * through it.
     */
    private LocalBroadcastManager broadcastManager;

    // Views.
    private EditText usernameEditText;
    private EditText passwordEditText;
    private ProgressBar progressBar;
    private TextView statusText;
    private CheckBox showPasswordCheckBox;
    private Button loginButton;
    private Button registerButton;
    private TextView forgotPasswordTextView;

    /**
     * The current login attempt, or null. It is replaced in login and set to null by
     * cancelLoginTask, and because the fragment is retained it can outlive a view recreation.
     */
    private LoginTask loginTask;

    /**
     * Text used to prefill the forgot password dialog, restored from saved state; it is reset to
     * an empty string whenever the dialog is closed by its buttons or the back key.
     */
    private String forgotPasswordUserName;
    private AlertDialog forgotPasswordDialog;
    /**
     * When true, onViewStateRestored empties both text fields once and then resets the flag.
     */
    private boolean clearFieldsPending;
    /**
     * Credentials of the most recent attempt. When both are null, onResume treats it as a fresh
     * start. Because they are kept in saved state and in the retained instance, a later resume
     * does not start another auto login once they are set.
     */
    private String username;
    private String password;

    /**
     * True while the current attempt came from stored credentials in onResume; any manual login
     * clears it. LoginTask reads it to decide whether to broadcast the progress and failure
     * intents.
     */
    private boolean autoLogin;

    /**
     * Error code of the last finished attempt, or success. onResume shows the message for it once
     * and then resets it to success, so the same error is not shown again on the next resume.
     */
    private DeezerErrorCode loginResult = DeezerErrorCode.PLAYFI_DEEZER_SUCCESS;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Everything inflated or built from this wrapper, including the forgot password dialog,
        // takes the login style.
        themeWrapper = new ContextThemeWrapper(inflater.getContext(), R.style.Deezer_Login);

        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity)
        {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            assert actionBar != null;
            actionBar.setTitle(getString(R.string.Deezer_Login));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.generic_noskin_ic_arrow_back_small);
        }

        // Inflating through the wrapper's own inflater, rather than the one passed in, is what
        // applies the login style to the layout.
        LayoutInflater inf = (LayoutInflater) themeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inf.inflate(R.layout.generic_fragment_login, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Retaining the instance keeps fields such as loginTask, username and loginResult across
        // configuration changes, while the views are rebuilt and looked up again in initViews.
        setRetainInstance(true);

        deezerManager = DeezerService.getInstance();
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // initViews depends on getView, so it must run after onCreateView; if the view is null, no
        // view field or listener is set at all.
        initViews();
    }

    private void initViews()
    {
        View view = getView();
        if (view != null)
        {
            usernameEditText = (EditText) view.findViewById(R.id.username_edittext);
            passwordEditText = (EditText) view.findViewById(R.id.password_edittext);
            progressBar = (ProgressBar) view.findViewById(R.id.status_progress_bar);
            statusText = (TextView) view.findViewById(R.id.status_text);
            showPasswordCheckBox = (CheckBox) view.findViewById(R.id.sign_in_password_checkbox);

            // The layout's two generic buttons act here as the login and register buttons.
            loginButton = (Button) view.findViewById(R.id.button1);
            registerButton = (Button) view.findViewById(R.id.button2);
            forgotPasswordTextView = (TextView) view.findViewById(R.id.forgot_password_textview);

            // Because the watcher is attached in code, the state of the login button follows every
            // edit, including text that the superclass restores into the field during
            // onViewStateRestored.
            usernameEditText.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Does nothing.
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                    // Does nothing.
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Login is enabled only when StringUtils.isBlank is false for both fields. The
                    // password watcher below repeats this rule, so a change in either field
                    // updates the button.
                    if (StringUtils.isBlank(usernameEditText.getText().toString()) || StringUtils.isBlank(passwordEditText.getText().toString()))
                    {
                        loginButton.setEnabled(false);
                    }
                    else
                    {
                        loginButton.setEnabled(true);
                    }

                    // The status message is cleared only when StringUtils.isBlank holds for both fields.
                    // An error therefore stays up while either field still fails that test.
                    if (StringUtils.isBlank(usernameEditText.getText().toString()) && StringUtils.isBlank(passwordEditText.getText().toString()))
                    {
                        if (statusText != null && statusText.getVisibility() == View.VISIBLE)
                        {
                            statusText.setText(getString(R.string.Empty_String));
                            statusText.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });
            passwordEditText.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Does nothing.
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                    // Does nothing.
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    if (StringUtils.isBlank(usernameEditText.getText().toString()) || StringUtils.isBlank(passwordEditText.getText().toString()))
                    {
                        loginButton.setEnabled(false);
                    }
                    else
                    {
                        loginButton.setEnabled(true);
                    }

                    if (StringUtils.isBlank(usernameEditText.getText().toString()) && StringUtils.isBlank(passwordEditText.getText().toString()))
                    {
                        if (statusText != null && statusText.getVisibility() == View.VISIBLE)
                        {
                            statusText.setText(getString(R.string.Empty_String));
                            statusText.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });

            // The field starts out masked; setPasswordVisible switches between this setting and
            // the visible password variant.
            passwordEditText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEditText.setTransformationMethod(new PasswordTransformationMethod());

            loginButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Cancel whatever autologin request is pending if there is one
                    autoLogin = false;

                    // Copying the typed values into the fields also means onResume later sees
                    // non-null credentials and does not start an auto login.
                    username = usernameEditText.getText().toString();
                    password = passwordEditText.getText().toString();

                    login(username, password);
                }
            });
            passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    // IME_ACTION_PREVIOUS returns false so the system handles it. Every other
                    // action is consumed, even one that starts no login: for example, a hardware
                    // Enter key logs in on ACTION_DOWN, but its ACTION_UP is also consumed without
                    // doing anything.
                    if (actionId != EditorInfo.IME_ACTION_PREVIOUS)
                    {
                        // Event.getAction checks for hardware keyboard enter key press
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        {
                            // Cancel whatever autologin request is pending if there is one
                            autoLogin = false;

                            username = usernameEditText.getText().toString();
                            password = passwordEditText.getText().toString();

                            login(username, password);
                        }
                        return true;
                    }
                    return false;
                }
            });

            registerButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Opens a fixed external page through ApplicationSingleton.openUri; nothing
                    // here waits for a result.
                    ApplicationSingleton.getInstance().openUri(getActivity(), Uri.parse("http://www.deezer.com/register"));
                }
            });

            forgotPasswordTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The forgot password link also opens a web page; showForgotPasswordDialog is
                    // reached only when a dialog that was showing is restored.
                    ApplicationSingleton.getInstance().openUri(getActivity(), Uri.parse("http://www.deezer.com/password/reset"));
                }
            });
            showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    setPasswordVisible(isChecked);
                }
            });
        }
    }

    /**
     * The buttons and onResume both route through here. StringUtils.isBlank treats null as blank,
     * so when no credentials are stored, nothing starts.
     */
    private void login(String name, String password)
    {
        // Any earlier attempt is cancelled first, so only the latest credentials can report a
        // result. If StringUtils.isBlank holds for either value, no new task starts and the old one stays
        // cancelled.
        cancelLoginTask();

        if (!(StringUtils.isBlank(name) || StringUtils.isBlank(password)))
        {
            loginTask = new LoginTask();
            // execute passes the name and password on to doInBackground as params[0] and
            // params[1].
            loginTask.execute(name, password);
        }
    }

    private void setPasswordVisible(boolean visible)
    {
        // The selection end is read before the input type and transformation change and set again
        // afterwards, so the cursor stays where it was across the switch.
        int cursorPos = passwordEditText.getSelectionEnd();

        if (visible)
        {
            passwordEditText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            // A null transformation method shows the raw text.
            passwordEditText.setTransformationMethod(null);
        }
        else
        {
            passwordEditText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
        }

        passwordEditText.setSelection(cursorPos);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Fresh start: try an auto login with the stored credentials.
        if (username == null && password == null)
        {
            // PreferenceStore is read through the theme wrapper, so onCreateView must have run
            // first. Both reads pass null as the default; a null from either one makes login start
            // nothing, and because both fields then stay null, every later onResume takes this
            // branch again.
            PreferenceStore prefStore = PreferenceStore.getInstance(themeWrapper);
            username = prefStore.getString("com.solrovia.playfi.sdk.deezer.username", null);
            password = prefStore.getString("com.solrovia.playfi.sdk.deezer.password", null);

            // Set before login so that onPreExecute broadcasts the progress intent; loginResult is
            // reset so a stale error is not shown afterwards.
            autoLogin = true;
            loginResult = DeezerErrorCode.PLAYFI_DEEZER_SUCCESS;

            login(username, password);
        }
        else
        {
            // Show the error of the last failed login attempt.
            if (loginResult != DeezerErrorCode.PLAYFI_DEEZER_SUCCESS)
            {
                // The code is copied and then reset, so the error is reported on one resume only,
                // and only if at least one input still has text.
                DeezerErrorCode result = loginResult;

                loginResult = DeezerErrorCode.PLAYFI_DEEZER_SUCCESS;

                /* If both edit text fields are empty, don't show a login fail message to the user. */
                if (isLoginError(result) && !(StringUtils.isBlank(usernameEditText.getText().toString()) && StringUtils.isBlank(passwordEditText.getText().toString())))
                {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(getString(R.string.Rhapsody_Incorrect_Credentials));
                }
            }
        }
    }

    /**
     * Decides which failure codes show the incorrect credentials message; any other code, success
     * included, shows nothing. It is used both when a task finishes and in onResume.
     */
    private boolean isLoginError(DeezerErrorCode code)
    {
        return code == DeezerErrorCode.PLAYFI_DEEZER_INVALID_CREDENTIAL || code == DeezerErrorCode.PLAYFI_DEEZER_RESPONSE_ERROR || code == DeezerErrorCode.PLAYFI_DEEZER_INVALID_PARAMS
                || code == DeezerErrorCode.PLAYFI_DEEZER_INVALID_REQUEST || code == DeezerErrorCode.PLAYFI_DEEZER_REQ_ERROR_BAD_REQ || code == DeezerErrorCode.PLAYFI_DEEZER_EXCEPTION
                || code == DeezerErrorCode.PLAYFI_DEEZER_REQ_ERROR_EMPTY_REPLY_FROM_SERVER;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The EditTexts keep their own text through normal view state; only the fields holding the
        // last attempt are saved here.
        outState.putString(EXTRA_USER_NAME, username);
        outState.putString(EXTRA_PASSWORD, password);

        outState.putBoolean(SAVED_AUTO_LOGIN, autoLogin);

        // The dialog state is saved only while the dialog is showing. For example, input of three
        // spaces saves the showing flag but no name.
        if (forgotPasswordDialog != null && forgotPasswordDialog.isShowing())
        {
            outState.putBoolean(SAVED_FORGOT_PASSWORD_DIALOG_SHOWING, true);

            EditText userName = (EditText) forgotPasswordDialog.findViewById(R.id.edittext);
            if (userName != null)
            {
                String saveName = userName.getText().toString();
                if (saveName.trim().length() > 0)
                {
                    outState.putString(SAVED_FORGOT_PASSWORD_USER_NAME, saveName);
                }
            }
        }

        // The status message's text and visibility are saved explicitly because they are set in
        // code.
        if (statusText != null && statusText.getVisibility() == View.VISIBLE)
        {
            outState.putBoolean(SAVED_STATUS_MESSAGE_TEXT_VISIBLE, true);
            outState.putString(SAVED_STATUS_MESSAGE_TEXT, statusText.getText().toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        // This runs after the superclass restores view state, so clearing here overrides any text
        // restored into the fields.
        if (clearFieldsPending)
        {
            usernameEditText.setText(getString(R.string.Empty_String));
            passwordEditText.setText(getString(R.string.Empty_String));
            clearFieldsPending = false;
        }

        // The bundle is null on first creation, and the field values are then left as they are.
        if (savedInstanceState != null)
        {
            username = savedInstanceState.getString(EXTRA_USER_NAME);
            password = savedInstanceState.getString(EXTRA_PASSWORD);

            autoLogin = savedInstanceState.getBoolean(SAVED_AUTO_LOGIN);

            if (savedInstanceState.getBoolean(SAVED_STATUS_MESSAGE_TEXT_VISIBLE) && statusText != null)
            {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(savedInstanceState.getString(SAVED_STATUS_MESSAGE_TEXT));
            }

            if (savedInstanceState.getBoolean(SAVED_FORGOT_PASSWORD_DIALOG_SHOWING))
            {
                String userName = savedInstanceState.getString(SAVED_FORGOT_PASSWORD_USER_NAME);
                // An empty saved name leaves forgotPasswordUserName unchanged, so the dialog may
                // prefill from the username field instead.
                if (!TextUtils.isEmpty(userName))
                {
                    forgotPasswordUserName = userName;
                }
                // A new dialog is built, because onDetach dismissed and dropped the previous one.
                showForgotPasswordDialog();
            }
        }

        // A retained task still running after recreation ran onPreExecute against the old views.
        // The busy state is therefore applied again to the new ones here.
        if (loginTask != null && loginTask.getStatus() == PriorityAsyncTask.Status.RUNNING)
        {
            if (inputMethodManager.isActive())
            {
                inputMethodManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
            }

            progressBar.setVisibility(View.VISIBLE);

            // Widgets are not available for interaction.
            usernameEditText.setEnabled(false);
            passwordEditText.setEnabled(false);
            // setFocusable(false) also clears focusable in touch mode, which is why
            // handleLoginResult sets both of them back.
            usernameEditText.setFocusable(false);
            passwordEditText.setFocusable(false);
            forgotPasswordTextView.setEnabled(false);
            loginButton.setEnabled(false);
            registerButton.setEnabled(false);
        }
    }

    /**
     * Builds a dialog with a single-line input and keeps it in forgotPasswordDialog, which
     * onSaveInstanceState and onDetach both check.
     */
    private void showForgotPasswordDialog()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(themeWrapper, R.style.Deezer_AlertDialogStyle);
        alert.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // SEARCH is consumed with no action and BACK dismisses the dialog and clears its
                // state; every other key returns false and goes to the default handling.
                boolean handled = true;
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_SEARCH:
                        break;
                    case KeyEvent.KEYCODE_BACK:
                        dialog.dismiss();
                        forgotPasswordDialog = null;
                        forgotPasswordUserName = "";
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }
        });

        final EditText input = new EditText(themeWrapper);
        input.setPadding(20, 20, 20, 20);
        input.setSingleLine();
        // The fixed id is how onSaveInstanceState reads the dialog text back through findViewById.
        input.setId(R.id.edittext);

        // Saved dialog text takes priority over the username field, and in both cases the cursor
        // is placed after the copied text.
        if (forgotPasswordUserName != null && !TextUtils.isEmpty(forgotPasswordUserName))
        {
            input.setText(forgotPasswordUserName);
            input.setSelection(forgotPasswordUserName.length());
        }
        else if (usernameEditText != null && !TextUtils.isEmpty(usernameEditText.getText()))
        {
            // If the dialog has no saved text and the Username field has text, copy the Username field's text into the dialog.
            input.setText(usernameEditText.getText());
            input.setSelection(usernameEditText.getText().length());
        }
        alert.setView(input);

        alert.setTitle(R.string.Forgot_Password);
        alert.setMessage("Enter email or username");

        alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                if (!TextUtils.isEmpty(input.getText()))
                {
                }

                // allow the alert to dismiss.
                forgotPasswordDialog = null;
                forgotPasswordUserName = "";
            }
        });
        alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
                forgotPasswordDialog = null;
                forgotPasswordUserName = "";
            }
        });

        forgotPasswordDialog = alert.create();
        forgotPasswordDialog.show();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // The dialog is dismissed here so that it does not outlive the fragment's host;
        // onViewStateRestored shows it again from saved state.
        if (forgotPasswordDialog != null)
        {
            forgotPasswordDialog.dismiss();
            forgotPasswordDialog = null;
        }
    }

    private void cancelLoginTask()
    {
        // Cancellation is requested only for a task that has not finished, but the reference is
        // always dropped, so the next login always creates a new task.
        if (loginTask != null && loginTask.getStatus() != PriorityAsyncTask.Status.FINISHED)
        {
            loginTask.cancel(true);
        }
        loginTask = null;
    }

    /**
     * The username, password and userInfo fields belong to the task and hide the fragment's own
     * username and password, so performLogin writes only the task's copies.
     */
    private class LoginTask extends DefaultPriorityAsyncTask
    {
        String username;
        String password;
        LoginInfo userInfo;

        @Override
        protected void onPreExecute()
        {
            // getView is null once the view is gone; the UI updates are then skipped while the
            // login still runs.
            if (getView() != null)
            {
                // Close the software keyboard if the user started the login while the keyboard is still visible.
                if (inputMethodManager.isActive())
                {
                    inputMethodManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
                }

                progressBar.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.INVISIBLE);

                // Widgets are not available for interaction.
                usernameEditText.setEnabled(false);
                passwordEditText.setEnabled(false);
                usernameEditText.setFocusable(false);
                passwordEditText.setFocusable(false);
                forgotPasswordTextView.setEnabled(false);
                loginButton.setEnabled(false);
                registerButton.setEnabled(false);

                // Only auto logins are announced here, so a manual login is reported to listeners
                // only by the success or time limit intents.
                if (autoLogin)
                {
                    // Inform listeners that an auto login is in progress.
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.deezer.login_progress");
                    broadcastManager.sendBroadcast(intent);
                }
            }
        }

        /**
         * Runs on the background thread. A DeezerException is turned into its error code, so the
         * result is always a DeezerErrorCode, and success means login returned without throwing.
         */
        protected DeezerErrorCode performLogin(String... credentials)
        {
            DeezerErrorCode retval = DeezerErrorCode.PLAYFI_DEEZER_SUCCESS;
            username = credentials[0];
            password = credentials[1];

            try
            {
                userInfo = deezerManager.login(username, password);
            }
            catch (DeezerException e)
            {
                e.printStackTrace();
                retval = e.getErrorEnum();
            }

            return retval;
        }

        /**
         * Runs on the UI thread after the task finishes. On success it broadcasts the time limit
         * intent when getSessionState is not 2 and the success intent otherwise. On failure it
         * sends the failure intent with the code for auto logins only, shows the message for login
         * errors and stores the code.
         */
        protected void handleLoginResult(DeezerErrorCode errorCode)
        {
            // Reset first so that a success clears any earlier error; only the failure branch sets
            // it again.
            loginResult = DeezerErrorCode.PLAYFI_DEEZER_SUCCESS;

            if (errorCode == DeezerErrorCode.PLAYFI_DEEZER_SUCCESS)
            {
                if (deezerManager.getSessionState() != 2)
                {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.deezer.time_limit_warning");
                    broadcastManager.sendBroadcast(intent);
                }
                else
                {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.deezer.login_success");
                    broadcastManager.sendBroadcast(intent);
                }
            }
            else
            {
                if (autoLogin)
                {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.deezer.login_fail");
                    intent.putExtra("com.solrovia.playfi.deezer.extra.login_fail_error_code", errorCode);
                    broadcastManager.sendBroadcast(intent);
                }

                if (getView() != null)
                {
                    if (isLoginError(errorCode))
                    {
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(getString(R.string.Rhapsody_Incorrect_Credentials));
                    }
                }
                // Stored even when the view is gone, so onResume can show the message once the
                // fragment is back.
                loginResult = errorCode;
            }

            // The form is enabled again after every outcome. The login button is enabled even if a
            // field is blank, until the next edit runs the watcher rule again.
            if (getView() != null)
            {
                progressBar.setVisibility(View.INVISIBLE);

                // Widgets are now available for interaction.
                usernameEditText.setEnabled(true);
                passwordEditText.setEnabled(true);
                usernameEditText.setFocusable(true);
                passwordEditText.setFocusable(true);
                usernameEditText.setFocusableInTouchMode(true);
                passwordEditText.setFocusableInTouchMode(true);
                forgotPasswordTextView.setEnabled(true);
                loginButton.setEnabled(true);
                registerButton.setEnabled(true);
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // The arguments arrive in the order login passes them: name first, then password.
            return performLogin((String) params[0], (String) params[1]);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            // doInBackground always returns the DeezerErrorCode produced by performLogin.
            DeezerErrorCode errorCode = (DeezerErrorCode) o;

            handleLoginResult(errorCode);
        }
    }
}

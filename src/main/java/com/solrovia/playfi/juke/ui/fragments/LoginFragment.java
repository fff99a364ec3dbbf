/*
 * Login screen that takes an email and password, runs JukeService.login on a LoginTask and reports
 * the outcome through LocalBroadcastManager intents: success always, progress and failure only for
 * automatic attempts. onResume starts an automatic attempt with PreferenceStore credentials while
 * neither username nor password is held and ignoreSavedLogin is false. The login button and the
 * keyboard's done, go or enter start manual attempts after an email-pattern check. The fragment is
 * retained, so credentials, flags, the running task and a pending loginResult survive recreation.
 * onViewStateRestored restores the status message and forgot-password dialog from the bundle and
 * re-locks the new views if a task is still running.
 */
package com.solrovia.playfi.juke.ui.fragments;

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
import android.util.Patterns;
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

import org.apache.commons.lang3.StringUtils;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.juke.ui.JukeManager;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.juke.ErrorBroadcaster;
import com.solrovia.playfi.sdk.juke.JukeErrorCode;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.sdk.juke.LoginInfo;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

public class LoginFragment extends Fragment {
	
	/**
	 * View references bound from the current layout in bindViews; a recreated view gets fresh
	 * bindings when onActivityCreated runs again.
	 */
	private EditText usernameEditText;
    private EditText passwordEditText;
    private TextView forgotPasswordText;
    private ProgressBar progressBar;
    private TextView statusText;
    private Button loginButton;
    private Button registerButton;
    
    /**
     * The attempt in flight, or null; kept so cancelLogin can stop it and onViewStateRestored can
     * test whether it is still RUNNING.
     */
    private LoginTask loginTask;
    private InputMethodManager inputMethodManager;
    /**
     * Set in onAttach, which runs before any task can broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    // Juke instance variable
    private JukeService jukeManager;
    
    /**
     * Credentials of the latest attempt, typed or loaded from PreferenceStore; onResume reads both
     * being null as no attempt made yet, and both go through the saved bundle.
     */
    private String username;
    private String password;
    /**
     * Text typed into the forgot-password dialog, restored from the bundle so a rebuilt dialog
     * reopens with it; reset to empty whenever the dialog closes.
     */
    private String forgotPasswordUserName;
    /**
     * The dialog currently shown, or null; onSaveInstanceState uses it to record that the dialog
     * must be rebuilt.
     */
    private AlertDialog forgotPasswordDialog;
    
    /**
     * True only for attempts started from saved credentials in onResume; manual attempts clear it,
     * which changes how LoginTask reports progress and failure.
     */
    private boolean autoLogin;
    /**
     * Set to True if the fragment should not attempt to login using the saved credentials
     * in PreferenceStore. ONLY applies to attempt that happens from onResume().
     */
    private boolean ignoreSavedLogin;
    /**
     * When true, the next onViewStateRestored empties both input fields and then clears the flag.
     */
    private boolean clearFieldsPending;
    /**
     * A failure waiting for onResume to show it; SUCCESS means nothing is pending.
     */
    private JukeErrorCode loginResult = JukeErrorCode.SUCCESS;

    /**
     * Created in onCreateView and reused by onResume for PreferenceStore and by
     * showForgotPasswordDialog, so both depend on onCreateView having run first.
     */
    private ContextThemeWrapper themedContext;
    
	/**
	 * Runs JukeService.login off the UI thread. Inputs are locked in onPreExecute and unlocked in
	 * onLoginResult; every view access checks getView() because the retained fragment can outlive
	 * its view.
	 */
	private class LoginTask extends DefaultPriorityAsyncTask {
		boolean renewSubscriptionRequired;
        /**
         * These shadow the fragment's username and password inside the task and are written on the
         * background thread by doLogin.
         */
        String username;
        String password;
		@Override
		protected void onPreExecute() {
			if (getView() != null) {
				// The keyboard is hidden through the password field's window token before the
				// fields lose focus.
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
				loginButton.setEnabled(false);
				registerButton.setEnabled(false);
	        	
	        	// Only automatic attempts announce progress through a local broadcast; manual ones
	        	// show it just through the progress bar.
	        	if (autoLogin) {
	    			Intent i = new Intent();
	    			i.setAction("com.solrovia.playfi.juke.login_progress");
	    			broadcastManager.sendBroadcast(i);
	        	}
			}
            renewSubscriptionRequired = false;
		}

		@Override
		protected JukeErrorCode doInBackground(Object... params) {
			// params is the String[] that login passes to execute, so the cast holds; element 0 is
			// the username and element 1 the password.
			return doLogin((String[]) params);
		}
		
		protected JukeErrorCode doLogin(String... params) {
			JukeErrorCode result = JukeErrorCode.SUCCESS;
			username = params[0];
			password = params[1];
			try{
			    // A null LoginInfo still yields SUCCESS but leaves renewSubscriptionRequired
			    // false; only a JukeException produces an error code.
			    LoginInfo info = jukeManager.login(username, password);
			    AppLog.log("JUKE", " LoginInfo = " + info);
                if(info != null) {
                    renewSubscriptionRequired = !jukeManager.isPlaying();
                }
			}
            catch(JukeException je){
                AppLog.log("JUKE", " JukeException JukeException JukeException !!!! ");
                je.printStackTrace();
                // The exception's error enum replaces SUCCESS as the task result.
                result = je.getErrorEnum();
            }
			
			return result;
		}
		
		/**
		 * loginResult is cleared first and only set again on a failure that no view showed, so a
		 * success wipes any earlier pending error.
		 */
		protected void onLoginResult(JukeErrorCode result) {
			loginResult = JukeErrorCode.SUCCESS;
			
			if (result != JukeErrorCode.SUCCESS) {
				// The failure broadcast is skipped when ErrorBroadcaster already holds an error;
				// its extra carries the JukeErrorCode itself.
				if (autoLogin && ErrorBroadcaster.getInstance().getLastError() == null) {
					// Notify that the auto login failed
					Intent i = new Intent();
					i.setAction("com.solrovia.playfi.juke.login_fail");
					i.putExtra("login_fail_error_code", result);
					broadcastManager.sendBroadcast(i);
				}

				if (getView() != null) {
					// Example: PLAYFI_JUKE_INVALID_CREDENTIAL shows Incorrect_Credentials under
					// the fields, while any code isCredentialError rejects goes to
					// JukeManager.showGenericError.
					if (isCredentialError(result)) {
			          	statusText.setVisibility(View.VISIBLE);
			          	statusText.setText(R.string.Incorrect_Credentials);
                    }
                    else {
                        JukeManager.showGenericError(getActivity(), result);
                    }
				}
				// Stored only when no view showed it, so onResume can display it later.
				if (getView() == null) {
					loginResult = result;
				}
			} else {
				Intent intent = new Intent();
				// Example: login returned info while isPlaying() was false, so the extra is true.
				intent.putExtra("com.solrovia.playfi.juke.extra.renew_subscription_required", this.renewSubscriptionRequired);
				intent.setAction("com.solrovia.playfi.juke.login_success");
				broadcastManager.sendBroadcast(intent);
			}
			
			// Unlocking mirrors onPreExecute but also restores focusable-in-touch-mode, which
			// setFocusable(false) clears as well.
			if (getView() != null) {
				progressBar.setVisibility(View.INVISIBLE);
				usernameEditText.setEnabled(true);
				passwordEditText.setEnabled(true);
				usernameEditText.setFocusable(true);
				passwordEditText.setFocusable(true);
				usernameEditText.setFocusableInTouchMode(true);
				passwordEditText.setFocusableInTouchMode(true);
				forgotPasswordText.setEnabled(true);
				loginButton.setEnabled(true);
				registerButton.setEnabled(true);
			}
		}
		
		@Override
		protected void onPostExecute(Object result) {
			onLoginResult((JukeErrorCode) result);
		}
	}
	
	/**
	 * Any running attempt is cancelled first, so at most one LoginTask is live. A new task starts
	 * only when StringUtils.isBlank holds for neither value.
	 */
	private void login(String username, String password) {
		cancelLogin();

		if(!StringUtils.isBlank(username) && !StringUtils.isBlank(password)) {
            loginTask = new LoginTask();
            // Example: with a blank password the previous task is still cancelled, no new one
            // starts and loginTask stays null.
            loginTask.execute(new String[]{username, password});
        }
	}
	
	private void cancelLogin() {
		// A task not yet FINISHED is cancelled with interruption allowed; the field is cleared in
		// every case.
		if (loginTask != null && loginTask.getStatus() != PriorityAsyncTask.Status.FINISHED) {
			loginTask.cancel(true);
		}
		loginTask = null;
	}

	@Override
    public void onAttach(Context context){
        super.onAttach(context);
        
        // Save a local reference to broadcastManager for later use
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        // Create a new Context with the Juke Theme and inflate the layout with it
        themedContext = new ContextThemeWrapper(inflater.getContext(), R.style.Theme_Juke);

        FragmentActivity activity = getActivity();
        // Same action bar setup as the loading screen: blank title, up arrow and transparent icon,
        // skipped for hosts that are not AppCompatActivity.
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            assert actionBar != null;
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(new ColorDrawable(ContextCompat.getColor(themedContext,
                    android.R.color.transparent)));
        }

        // Inflating through the themed context's own inflater applies Theme_Juke to the login
        // layout.
        LayoutInflater themedInflater = (LayoutInflater) themedContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return themedInflater
                .inflate(R.layout.generic_fragment_login, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Retaining keeps the running LoginTask, credentials, flags and pending loginResult across
		// configuration changes, while views are rebound below each time.
		setRetainInstance(true);
        
		// Retain a reference to the Juke Manager
		// Get an instance of InputMethodManager so we can hide the keyboard
		jukeManager = JukeService.getInstance();
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        
        // bindViews does nothing when getView() is null, leaving all view fields unset.
        bindViews();
	}
	
	private void bindViews() {
		View v = getView();
		if (v != null) {
            usernameEditText = (EditText) v.findViewById(R.id.username_edittext);
            passwordEditText = (EditText) v.findViewById(R.id.password_edittext);
            progressBar = (ProgressBar) v.findViewById(R.id.status_progress_bar);
            statusText = (TextView) v.findViewById(R.id.status_text);
            loginButton = (Button) v.findViewById(R.id.button1);
            registerButton = (Button) v.findViewById(R.id.button2);
            forgotPasswordText = (TextView) v.findViewById(R.id.forgot_password_textview);

            // Padding between the text and the clear drawable
            usernameEditText.setCompoundDrawablePadding(20);
            passwordEditText.setCompoundDrawablePadding(20);

            // Add listener to email edittext that adds clear all text drawable after enter text
            // and removes it after clear
            usernameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The clear icon shows only while the field holds non-blank text; the touch
                    // listener below acts only when that icon is present.
                    if (!StringUtils.isBlank(usernameEditText.getText().toString())) {
                        usernameEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat
                                .getDrawable(getContext(), R.drawable.juke_ic_action_clear), null);
                    } else {
                        usernameEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }

                    if (!StringUtils.isBlank(usernameEditText.getText().toString()) && !StringUtils.isBlank(passwordEditText.getText().toString())) {
                        loginButton.setEnabled(true);
                    } else {
                        loginButton.setEnabled(false);
                    }

                    // Clear the error message if any once both fields are empty
					if (StringUtils.isBlank(usernameEditText.getText().toString())
							&& StringUtils.isBlank(passwordEditText.getText().toString())
							&& statusText != null
							&& statusText.getVisibility() == View.VISIBLE) {
                        statusText.setText(getString(R.string.Empty_String));
                        statusText.setVisibility(View.INVISIBLE);
                    }
                }
            });
            // Add listener that is called if user touches the email clear all text drawable
            usernameEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Index 2 is the right slot in the left, top, right, bottom array returned by
                    // getCompoundDrawables.
                    final int DRAWABLE_RIGHT = 2;

                    // A release whose x is within the icon's width of the field's right edge
                    // empties the field. Returning false lets the EditText still process the
                    // touch.
                    if(event.getAction() == MotionEvent.ACTION_UP) {
                        // Example: in a 600-pixel-wide field with a 48-pixel icon, a release at x
                        // 552 or more empties the field.
                        if(usernameEditText.getCompoundDrawables()[DRAWABLE_RIGHT] != null && event.getX() >= (usernameEditText
                                .getWidth() - usernameEditText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                            usernameEditText.setText(getString(R.string.Empty_String));
                        }
                    }
                    return false;
                }
            });

            // Add listener to password edittext that adds clear all text drawable after enter text
            // and removes it after clear
            passwordEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!StringUtils.isBlank(passwordEditText.getText().toString())) {
                        passwordEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat
                                        .getDrawable(getContext(), R.drawable.juke_ic_action_clear),
                                null);
                    } else {
                        passwordEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }

                    if (!StringUtils.isBlank(usernameEditText.getText().toString()) && !StringUtils.isBlank(passwordEditText.getText().toString())) {
                        loginButton.setEnabled(true);
                    } else {
                        loginButton.setEnabled(false);
                    }

                    // Clear the error message if any once both fields are empty
					if (StringUtils.isBlank(usernameEditText.getText().toString())
							&& StringUtils.isBlank(passwordEditText.getText().toString())
							&& statusText != null
							&& statusText.getVisibility() == View.VISIBLE) {
                        statusText.setText(getString(R.string.Empty_String));
                        statusText.setVisibility(View.INVISIBLE);
                    }
                }
            });
            // Add listener that is called if user touches the password clear all text drawable
            passwordEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int DRAWABLE_RIGHT = 2;

                    if(event.getAction() == MotionEvent.ACTION_UP) {
                        if(passwordEditText.getCompoundDrawables()[DRAWABLE_RIGHT] != null && event.getX() >= (passwordEditText
                                .getWidth() - passwordEditText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                            passwordEditText.setText(getString(R.string.Empty_String));
                        }
                    }
                    return false;
                }
            });


			// Mask the contents of the password field
			passwordEditText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
            
            loginButton.setOnClickListener(new View.OnClickListener() {
        		@Override
    			public void onClick(View v) {
                    // Only the username is checked against Patterns.EMAIL_ADDRESS; with a valid
                    // email and a blank password, login starts no task and no message appears.
                    if(!usernameEditText.getText().toString().equals("") &&
                            Patterns.EMAIL_ADDRESS.matcher(usernameEditText.getText()).matches()) {
                        username = usernameEditText.getText().toString();
                        password = passwordEditText.getText().toString();
                        // A manual attempt clears autoLogin so a failure is shown rather than
                        // broadcast, and drops any pending error so onResume will not show a stale
                        // one.
                        autoLogin = false;
                        loginResult = JukeErrorCode.SUCCESS;
                        login(username, password);
                    }
					else {
                        statusText.setText(getString(R.string.A_Valid_Email_Is_Required));
                        statusText.setVisibility(View.VISIBLE);
                    }
				}
            });

            passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Every action except IME_ACTION_PREVIOUS is consumed
                    if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                        return false;
                    }
                    // Done, Go and a hardware Enter key-down run the same validation and login as
                    // the login button.
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_GO ||
                            (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        if(!usernameEditText.getText().toString().equals("") &&
                                Patterns.EMAIL_ADDRESS.matcher(usernameEditText.getText()).matches()) {
                            username = usernameEditText.getText().toString();
                            password = passwordEditText.getText().toString();
                            autoLogin = false;
                            loginResult = JukeErrorCode.SUCCESS;
                            login(username, password);
                            return true;
                        }
                        else {
                            statusText.setText(getString(R.string.A_Valid_Email_Is_Required));
                            statusText.setVisibility(View.VISIBLE);
                            return true;
                        }

                    }
                    return true;
                }
            });

            registerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both links open through ApplicationSingleton.openUri with the host activity.
					ApplicationSingleton.openUri(getActivity(), Uri.parse("https://www.juke.com/de/de/register"));
				}
			});
            
            forgotPasswordText.setOnClickListener(new View.OnClickListener() {
        		@Override
    			public void onClick(View v) {
        			ApplicationSingleton.openUri(getActivity(), Uri.parse("https://juke.com/de/de/authentication/forgot-password"));
    			}
            });
		}
	}

    @Override
    public void onResume() {
        super.onResume();

        // Attempt an automatic login with the saved credentials
        if(username == null && password == null && !ignoreSavedLogin) {
            // If neither key is stored, both fields stay null, login starts nothing and the next
            // onResume tries again.
            PreferenceStore store = PreferenceStore.getInstance(themedContext);
            username = store.getString("juke_username", null);
            password = store.getString("juke_password", null);
            autoLogin = true;

            loginResult = JukeErrorCode.SUCCESS;
            login(username, password);
        }
        else if (loginResult != JukeErrorCode.SUCCESS) {
        	// The login screen has been resumed and it contains an error. Display it.
        	JukeErrorCode error = loginResult;
        	// Cleared before it is shown, so each pending error is displayed only once.
        	loginResult = JukeErrorCode.SUCCESS;
        	
        	if (isCredentialError(error)) {
        		// A pending credential error appears inline only while some text remains in either
        		// field; with both fields blank it is dropped.
        		if (!StringUtils.isBlank(usernameEditText.getText().toString())
                        || !StringUtils.isBlank(passwordEditText.getText().toString())) {
	              	statusText.setVisibility(View.VISIBLE);
	              	statusText.setText(R.string.Incorrect_Credentials);
        		}
            }
            else {
                JukeManager.showGenericError(getActivity(), error);
            }
        }
    }

    /**
     * Codes treated as a wrong username or password and shown inline; every other code goes
     * through the generic error path. The parameter shadows the loginResult field.
     */
    private boolean isCredentialError(JukeErrorCode loginResult) {
	    return (loginResult == JukeErrorCode.PLAYFI_JUKE_INVALID_CREDENTIAL
			    || loginResult == JukeErrorCode.PLAYFI_JUKE_RESPONSE_ERROR
			    || loginResult == JukeErrorCode.PLAYFI_JUKE_INVALID_PARAMS
			    || loginResult == JukeErrorCode.PLAYFI_JUKE_INVALID_REQUEST
			    || loginResult == JukeErrorCode.JUKEBOX_REQ_ERROR_BAD_REQ
			    || loginResult == JukeErrorCode.JUKE_REQ_ERROR_EMPTY_REPLY_FROM_SERVER);
    }

    @Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The bundle also carries these values through process recreation, where the retained
		// fields are lost.
		savedInstanceState.putString("com.solrovia.playfi.juke.extra.username", username);
		savedInstanceState.putString("com.solrovia.playfi.juke.extra.password", password);
		
		savedInstanceState.putBoolean("AutoLogin", autoLogin);
		savedInstanceState.putBoolean("IgnoreSavedLogin", ignoreSavedLogin);
		
		// Only a showing dialog is recorded; its text is kept when it is not whitespace-only,
		// found through the id showForgotPasswordDialog gave the EditText.
		if (forgotPasswordDialog != null && forgotPasswordDialog.isShowing()) {
			savedInstanceState.putBoolean("ForgotPasswordDialog", true);
			
			EditText e = (EditText) forgotPasswordDialog.findViewById(R.id.edittext);
			if (e != null) {
				String s = e.getText().toString();
				
				if (s.trim().length() > 0) {
					savedInstanceState.putString("UserName", s);
				}
			}
		}
		
		// Preserve the status message across recreation
		if(statusText != null && statusText.getVisibility() == View.VISIBLE) {
			savedInstanceState.putBoolean("LoginMessageTextViewVisible", true);
			savedInstanceState.putString("LoginMessage", statusText.getText().toString());
		}
 
		super.onSaveInstanceState(savedInstanceState);
	}

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (clearFieldsPending) {
            usernameEditText.setText(getString(R.string.Empty_String));
            passwordEditText.setText(getString(R.string.Empty_String));

            clearFieldsPending = false;
        }

        // Bundle values overwrite the retained fields; a missing key gives null for strings and
        // false for booleans, so a bundle without AutoLogin sets autoLogin false.
        if (savedInstanceState != null) {
            username = savedInstanceState.getString("com.solrovia.playfi.juke.extra.username");
            password = savedInstanceState.getString("com.solrovia.playfi.juke.extra.password");

            autoLogin = savedInstanceState.getBoolean("AutoLogin");
            ignoreSavedLogin = savedInstanceState.getBoolean("IgnoreSavedLogin");
			if (savedInstanceState.getBoolean("LoginMessageTextViewVisible") && statusText != null) {
				statusText.setVisibility(View.VISIBLE);
				statusText.setText(savedInstanceState.getString("LoginMessage"));
			}

			// The dialog is rebuilt from scratch; a saved non-empty name is preloaded, otherwise
			// showForgotPasswordDialog falls back to the username field.
			if (savedInstanceState.getBoolean("ForgotPasswordDialog")) {
				String s = savedInstanceState.getString("UserName");
				if (!TextUtils.isEmpty(s)) {
					forgotPasswordUserName = s;
                }

				showForgotPasswordDialog();
            }
        }

        // A task still running across recreation already locked the old views in onPreExecute, so
        // the new views are locked here the same way.
        if (loginTask != null && loginTask.getStatus() == PriorityAsyncTask.Status.RUNNING) {
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
            }
            progressBar.setVisibility(View.VISIBLE);
            usernameEditText.setEnabled(false);
            passwordEditText.setEnabled(false);
            usernameEditText.setFocusable(false);
            passwordEditText.setFocusable(false);
            forgotPasswordText.setEnabled(false);
            loginButton.setEnabled(false);
            registerButton.setEnabled(false);
        }
    }
    
    private void showForgotPasswordDialog() {

        // Built on themedContext with Juke_AlertDialogStyle, so it can run only after
        // onCreateView.
        AlertDialog.Builder alert = new AlertDialog.Builder(themedContext, R.style.Juke_AlertDialogStyle);

        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // keyCode 84 and 4 are consumed
                boolean consume = true;
                // SEARCH is swallowed with no effect, BACK closes the dialog and resets its state
                // like Cancel, and other keys pass through.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SEARCH:
                        break;
                    case KeyEvent.KEYCODE_BACK:
                        dialog.dismiss();
                        forgotPasswordDialog = null;
                        forgotPasswordUserName = "";
                        break;
                    default:
                        consume = false;
                        break;
                }
                return consume;
            }
        });
        
		// The input gets R.id.edittext so onSaveInstanceState can find it inside the dialog.
		final EditText input = new EditText(themedContext);
		input.setPadding(20, 20, 20, 20);
		input.setSingleLine();
		input.setId(R.id.edittext);

		// Prefill order is the name restored from the bundle, then the login field's text, with
		// the cursor placed at the end.
		if(forgotPasswordUserName != null && !TextUtils.isEmpty(forgotPasswordUserName)){
			input.setText(forgotPasswordUserName);
			input.setSelection(forgotPasswordUserName.length());
		}
		else if(usernameEditText != null && !TextUtils.isEmpty(usernameEditText.getText())){
			input.setText(usernameEditText.getText());
			input.setSelection(usernameEditText.getText().length());
        }
		alert.setView(input);

        alert.setTitle(R.string.Forgot_Password);
        alert.setMessage(R.string.Juke_Enter_Email_Or_User_Name);

        alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	
                Editable value = input.getText();
                if (!TextUtils.isEmpty(value)) {
                }
                
                // OK and Cancel both reset these fields, so a later save does not ask for the
                // dialog to be rebuilt.
                forgotPasswordDialog = null;
                forgotPasswordUserName = "";
            }
        });

        alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                forgotPasswordDialog = null;
                forgotPasswordUserName = "";
            }
        });
        // Stored before show so onSaveInstanceState and onDetach can reach it.
        forgotPasswordDialog = alert.create();
        forgotPasswordDialog.show();
    }
    
	@Override
	public void onDetach() {
		super.onDetach();
		
		// A dialog still showing when its activity goes away would leak its window; the saved
		// bundle lets onViewStateRestored rebuild it.
		if (forgotPasswordDialog != null) {
			forgotPasswordDialog.dismiss();
			forgotPasswordDialog = null;
		}
	}
}

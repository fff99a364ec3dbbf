/*
 * Runs the sign-in screen for the radio service: a username and password form, a device activation
 * flow that opens an activation code in the browser, and automatic login when the screen resumes.
 * onResume chooses the path from saved preferences. A pending activation code leads to a status
 * check, a saved device id leads to a token login, and otherwise the saved credentials are used. A
 * login needs granted permissions, enabled location and coordinates, which come from arguments,
 * saved state or the AppNavigator callback onLocationReceived, which then calls startLogin.
 * Background tasks call IHeartRadioManager2, sync stations, store credentials and flags in
 * PreferenceStore, and report progress, success and failure through local broadcasts.
 */
package com.solrovia.playfi.iheartradio.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.iheartradio.ui.AppNavigator;
import com.solrovia.playfi.iheartradio.ui.IHeartRadioActivity;
import com.solrovia.playfi.iheartradio.ui.dialog.SettingsDialogFragment;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.iheartradio.CodeDataSet;
import com.solrovia.playfi.sdk.iheartradio.DeviceProfile;
import com.solrovia.playfi.sdk.iheartradio.FavoriteStation;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioErrorCode;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager2;
import com.solrovia.playfi.sdk.iheartradio.LiveStation;
import com.solrovia.playfi.sdk.iheartradio.LiveStationDataSet;
import com.solrovia.playfi.sdk.iheartradio.Login;
import com.solrovia.playfi.sdk.iheartradio.RegisterClient;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.solrovia.playfi.widget.RuntimePermissionsHelper;
import com.polk.playfi.R;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements the location callback so AppNavigator.requestLocation can hand coordinates back
 * through onLocationReceived, which continues the login.
 */
public class LoginFragment extends Fragment implements AppNavigator.LocationCallback {

    private final String logTag = "IHeartRadioLoginFragment";

    private EditText mUsername;
    private EditText mPassword;
    private TextView mForgotPassword;
    private ProgressBar mProgress;
    private TextView mStatus;
    private Button mLoginButton;
    private Button mResetButton;
    private CheckBox mchkPasswordVisible;

  /**
   * Returned by IHeartRadioActivity.startSpeakerSearch in onActivityCreated. login and
   * requestLocation do nothing unless its areAllPermissionsGranted returns true.
   */
  private RuntimePermissionsHelper taskHost;

  private InputMethodManager mInputMethodManager;
  private PreferenceStore mPreferences;
  /**
   * Set to true after an activation code is fetched or any activation request fails. While true,
   * onResume skips the automatic login from saved credentials. It survives rotation through the
   * saved state.
   */
  private boolean ignoreSavedLogin;
  /**
   * Coordinates are kept as strings. Both must be non-empty for login to go straight to startLogin
   * instead of requesting a location.
   */
  private String mLongitude;
  private String mLatitude;
  /**
   * True only when onResume took the credentials from preferences. It decides whether LoginTask
   * broadcasts progress and whether handleLoginError broadcasts a credential failure.
   */
  private boolean autoLogin;
  /**
   * These hold the last credentials handed to login. Both being null on resume is one of the
   * conditions for an automatic login.
   */
  private String mPassword_val;
  private String mUsername_val;

    /**
     * At most one login task is tracked. login cancels it before starting another, and
     * onViewStateRestored checks it to keep the form locked while it runs.
     */
    private LoginTask loginTask;

    private RegistrationTask registrationTask;
    private IHeartRadioManager2 mService;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Holds the last login error, where SUCCESS means there is nothing to show. onResume displays
     * a non-SUCCESS value once and resets it.
     */
    private IHeartRadioErrorCode status = IHeartRadioErrorCode.SUCCESS;
    /**
     * Read from the arguments. When true, onResume does not attempt the automatic login.
     */
    private boolean mIsLogout;
    private String mDeviceId;

    /**
     * This is only saved and restored with the instance state; nothing else in the fragment reads
     * it.
     */
    private boolean mLocationDialogShown;

    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
      // The theme is applied on attach, before onCreateView inflates the layout, so the inflated
      // views pick up this theme.
      activity.setTheme(R.style.Theme_IHeartRadio_Home);
        mLocalBroadcastManager  = LocalBroadcastManager.getInstance(activity);
        mPreferences = PreferenceStore.getInstance(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      AppLog.log(logTag, "onCreateView called..");
        Activity activity = getActivity();
      if( activity instanceof AppCompatActivity ) {
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        // A transparent icon leaves the combined back indicator from getBackIcon as the only image
        // in the action bar.
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        actionBar.setHomeAsUpIndicator(getBackIcon());
        actionBar.setTitle("");
      }
        return inflater.inflate(R.layout.generic_fragment_login, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps loginTask and the other fields across configuration
        // changes. onViewStateRestored depends on this to detect a task that is still running.
        setRetainInstance(true);

        mService = IHeartRadioManager2.getInstance();
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The host activity must be an IHeartRadioActivity, or this cast throws
        // ClassCastException.
        taskHost = ((IHeartRadioActivity) getActivity()).startSpeakerSearch();
        // Every activation request (code, status and token login) is keyed by this device id.
        mDeviceId = AppNavigator.getDeviceId(getActivity().getApplicationContext());

        // Read arguments
        if (getArguments() != null) {
            // The longitude key is spelled "extra.logitude" here and in the saved state, so a
            // sender must use exactly that spelling.
            mIsLogout = getArguments().getBoolean("com.solrovia.playfi.iheartradio.is_logout", false);
            mLatitude = getArguments().getString("com.solrovia.playfi.iheartradio.extra.latitude");
            mLongitude = getArguments().getString("com.solrovia.playfi.iheartradio.extra.logitude");
        }

        // onActivityCreated runs after onCreateView, so a view normally exists when the widgets
        // are bound.
        bindViews();
    }

    private void bindViews() {
        // Bind the UI components
        if (getView() == null)
            return;

        mUsername = (EditText) getView().findViewById(R.id.username_edittext);
        mPassword = (EditText) getView().findViewById(R.id.password_edittext);
        mchkPasswordVisible = (CheckBox) getView().findViewById(R.id.sign_in_password_checkbox);
        mProgress = (ProgressBar) getView().findViewById(R.id.status_progress_bar);
        mStatus = (TextView) getView().findViewById(R.id.status_text);

        mLoginButton = (Button) getView().findViewById(R.id.button1);
        mResetButton = (Button) getView().findViewById(R.id.button2);
        mForgotPassword = (TextView) getView().findViewById(R.id.forgot_password_textview);

        mUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // The login button is enabled only when both fields hold non-whitespace text. For
                // example, a username of "  " disables it even if a password is typed.
                if (StringUtils.isBlank(mUsername.getText().toString()) || StringUtils.isBlank(mPassword.getText().toString()))
                    mLoginButton.setEnabled(false);
                else
                    mLoginButton.setEnabled(true);

            }
        });

        // The same check is attached to the password field, so an edit in either field updates the
        // button.
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (StringUtils.isBlank(mUsername.getText().toString()) || StringUtils.isBlank(mPassword.getText().toString()))
                    mLoginButton.setEnabled(false);
                else
                    mLoginButton.setEnabled(true);
            }
        });

        // Set the onclick listeners
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mUsername_val = mUsername.getText().toString();
                mPassword_val = mPassword.getText().toString();
                // A manual login clears autoLogin. Credential failures then show only on the form
                // and are not broadcast as login_fail.
                autoLogin = false;
                login(mUsername_val, mPassword_val);
            }
        });

        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // IME_ACTION_PREVIOUS returns false so the system can move focus back. Every other
                // action is consumed, even NEXT, which starts no login.
                if (actionId != EditorInfo.IME_ACTION_PREVIOUS) {
                    // A login starts on Done, on Go, or on a hardware Enter key-down. The matching
                    // key-up event is consumed without a second login.
                    if((actionId == EditorInfo.IME_ACTION_DONE)||
                            (actionId == EditorInfo.IME_ACTION_GO) ||
                            (event != null) && (event.getAction() == KeyEvent.ACTION_DOWN)&&(event.getKeyCode()==KeyEvent.KEYCODE_ENTER)) {
                        mUsername_val = mUsername.getText().toString();
                        mPassword_val = mPassword.getText().toString();
                        autoLogin = false;
                        login(mUsername_val, mPassword_val);
                    }
                    handled = true;
                }
                return handled;
            }
        });

        mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset starts activation: GET_CODE fetches a code and, on success, opens the
                // activation page in the browser.
                new ActivationTask(ActivationRequest.GET_CODE).execute(new Void[0]);
            }
        });

        mForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The service supplies the forgot-password URL, which is opened outside the app.
                ApplicationSingleton.openUri(getActivity(), Uri.parse(mService.getForgotPasswordUrl()));
            }
        });

        mchkPasswordVisible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPasswordVisible(isChecked);
            }
        });
    }

    /**
     {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The raw field values are saved so onViewStateRestored can bring them back. Non-null
        // restored values also stop onResume from repeating the automatic login.
        outState.putString("com.solrovia.playfi.iheartradio.extra.username", mUsername_val);
        outState.putString("com.solrovia.playfi.iheartradio.extra.password", mPassword_val);
        outState.putBoolean("AutoLogin", autoLogin);
        outState.putBoolean("IgnoreSavedLogin", ignoreSavedLogin);
        outState.putBoolean("is_location_dialog_displayed", mLocationDialogShown);

        // The status message is saved only while it is visible.
        if (mStatus != null && mStatus.getVisibility() == View.VISIBLE) {
            outState.putBoolean("LoginMessageTextViewVisible", true);
            outState.putString("LoginMessage", mStatus.getText().toString());
        }

       // The coordinates are written only as a pair, and only when both are non-empty.
       if(StringUtils.isNotEmpty(mLatitude) && StringUtils.isNotEmpty(mLongitude)) {
            outState.putString("com.solrovia.playfi.iheartradio.extra.latitude", mLatitude);
            outState.putString("com.solrovia.playfi.iheartradio.extra.logitude", mLongitude);
        }

        super.onSaveInstanceState(outState);
    }


    /**
     {@inheritDoc}
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
      super.onViewStateRestored(savedInstanceState);
        // Read the saved state
        if (savedInstanceState != null) {
            // Missing keys come back as null or false, which onResume treats as "no credentials"
            // and "automatic login allowed".
            mUsername_val = savedInstanceState.getString("com.solrovia.playfi.iheartradio.extra.username");
            mPassword_val = savedInstanceState.getString("com.solrovia.playfi.iheartradio.extra.password");
            mLatitude = savedInstanceState.getString("com.solrovia.playfi.iheartradio.extra.latitude");
            mLongitude = savedInstanceState.getString("com.solrovia.playfi.iheartradio.extra.logitude");
            autoLogin = savedInstanceState.getBoolean("AutoLogin");
            mLocationDialogShown = savedInstanceState.getBoolean("is_location_dialog_displayed");

            ignoreSavedLogin = savedInstanceState.getBoolean("IgnoreSavedLogin");

            // mStatus is null when bindViews returned early, and then the message is not restored.
            if (savedInstanceState.getBoolean("LoginMessageTextViewVisible") && mStatus != null) {
                mStatus.setVisibility(View.VISIBLE);
                mStatus.setText(savedInstanceState.getString("LoginMessage"));
            }
        }

        // Returning from rotation, check if a task was running and adjust UI also.
        if (loginTask != null && loginTask.getStatus() == PriorityAsyncTask.Status.RUNNING) {
            // If the IME is active, hide it so it doesn't cover the status
            if (mInputMethodManager.isActive() == true)
                mInputMethodManager.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);

            // Adjust the UI for a running task
            mProgress.setVisibility(View.VISIBLE);
            // Recreated widgets start enabled, so this mirrors the locked state that
            // LoginTask.onPreExecute set before the rotation.
            mUsername.setEnabled(false);
            mPassword.setEnabled(false);
            mUsername.setFocusable(false);
            mPassword.setFocusable(false);
            mForgotPassword.setEnabled(false);
            mLoginButton.setEnabled(false);
            mResetButton.setEnabled(false);
            mchkPasswordVisible.setEnabled(false);
        }
    }

    /**
     {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        AppLog.log(logTag, "onResume called..");
        // Check the preference store for an un-activated code
        String savedCode = mPreferences.getString("iheartradio_activation_code", null);

        // The checks run in a fixed order. A pending activation code wins over a stored device
        // external id, which in turn wins over saved username and password.
        if (savedCode != null) {
            AppLog.log(logTag, "onResume() called with: " + " GET STATUS ");
          // A code is waiting to be activated in the browser, so ask the service whether the
          // device profile is active now.
          new ActivationTask(ActivationRequest.GET_STATUS).execute(new Void[0]);
        } else {
            // Check the preference store for an activated device id
            savedCode = mPreferences.getString("iheartradio_device_external_id", null);

            if (savedCode != null) {
                AppLog.log(logTag, "onResume() called with: " + " device external Id ");
              // The device was activated earlier, so log in with the device token instead of
              // credentials.
              new ActivationTask(ActivationRequest.LOGIN_3RD_PARTY).execute(new Void[0]);
            } else {
                // No activation in progress: log in with the saved credentials.
                if (mIsLogout == false && mUsername_val == null && mPassword_val == null && !ignoreSavedLogin) {
                    // The automatic login runs only when this is not a logout, no credentials are
                    // held in memory and ignoreSavedLogin is false. After a rotation or a failed
                    // activation it does not repeat.
                    AppLog.log(logTag, "onResume() called with: " + " Normal Login Flow ");
                    mUsername_val = mPreferences.getString("iheartradio_username", null);
                    mPassword_val = mPreferences.getString("iheartradio_password", null);
                    autoLogin = true;

                    // When either stored value is missing, a token login is started. login below
                    // still runs, but startLogin starts no task for a blank value, so the token
                    // login is the request that reaches the service.
                    if (mUsername_val == null || mPassword_val == null) {
                      new ActivationTask(ActivationRequest.LOGIN_3RD_PARTY).execute(new Void[0]);
                    }

                    login(mUsername_val, mPassword_val);
                } else if (status != IHeartRadioErrorCode.SUCCESS) {
                    // If we are returning from a login failure, display the error.
                  IHeartRadioErrorCode returningFromStatus = status;
                    // The remembered error is cleared before it is shown, so each failure is
                    // displayed on a single resume only.
                    status = IHeartRadioErrorCode.SUCCESS;

                    // INVALID_USER counts as a credential error, but it gets the separate
                    // invalid-account screen instead of the incorrect-credentials text.
                    if (isCredentialError(returningFromStatus) && returningFromStatus != IHeartRadioErrorCode.IHEARTRADIO_INVALID_USER) {
                        mStatus.setVisibility(View.VISIBLE);
                        mStatus.setText(R.string.IHeartRadio_Incorrect_Credentials);
                    } else if (returningFromStatus == IHeartRadioErrorCode.IHEARTRADIO_INVALID_USER) {
                      showInvalidAccountError();
                    } else {
                      // Errors not treated as credential errors are shown through
                      // AppNavigator.showError.
                      AppNavigator.showError(getActivity(), returningFromStatus);
                    }
                }
            }
        }
    }

  /**
   * Hides the form fields and repurposes both buttons. The login button now clears stored
   * credentials and broadcasts a logout, and the reset button requests an activation code. These
   * listeners replace the ones from bindViews and stay until the views are bound again.
   */
  private void showInvalidAccountError() {
    // Show the invalid account message and offer new credentials or an account reset.

    mStatus.setVisibility(View.VISIBLE);
    mStatus.setText(R.string.IHeartRadio_InvalidAccount_message);
    mStatus.setTextColor(getResources().getColor(R.color.iheartradio_sliding_tab_selected_text_color));
    mProgress.setVisibility(View.INVISIBLE);
    mUsername.setVisibility(View.INVISIBLE);
    mPassword.setVisibility(View.INVISIBLE);
    mForgotPassword.setVisibility(View.INVISIBLE);
    mLoginButton.setVisibility(View.VISIBLE);
    mLoginButton.setText(R.string.IHeartRadio_Enter_New_Credentials);
    mResetButton.setText(R.string.IHeartRadio_Reset_Account);
    mLoginButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        // Removes the stored username and password and the other two account keys, so the next
        // resume has no credentials to log in with.
        mPreferences.remove("iheartradio_username");
        mPreferences.remove("iheartradio_password");
        mPreferences.remove("iheartradio_oauthuuid");
        mPreferences.remove("iheartradio_is_maybe_later");
        Intent intent = new Intent();
        // The is_logout extra uses the same key that onActivityCreated reads from the arguments,
        // where true turns off the automatic login.
        intent.setAction("com.solrovia.playfi.iheartradio.login_fragment");
        intent.putExtra("com.solrovia.playfi.iheartradio.is_logout", true);
        mLocalBroadcastManager.sendBroadcast(intent);

      }
    });
    mResetButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        new ActivationTask(ActivationRequest.GET_CODE).execute(new Void[0]);
      }
    });
    mLoginButton.setEnabled(true);
    mResetButton.setEnabled(true);
    // The visibility checkbox is hidden together with the password field it controls.
    mchkPasswordVisible.setVisibility(View.INVISIBLE);
  }

  /**
   Handles showing or hiding the provided password EditText.
   @param isVisible true shows the password as plain text, false masks it.
   */
    @SuppressWarnings("deprecation")
    private void setPasswordVisible(boolean isVisible) {
        // Remember the selection start/end, the transformation method resets it,
        // then re-set the selection after making visible or invisible...
        int selectionEnd = mPassword.getSelectionEnd();

        // Only the selection end is restored, so a selected range collapses to a cursor at its
        // end. For example, with the cursor after the fifth character it stays after the fifth
        // character.
        if (isVisible) {
            mPassword.setRawInputType(145);
            mPassword.setTransformationMethod(null);
        } else {
            mPassword.setRawInputType(129);
            mPassword.setTransformationMethod(new PasswordTransformationMethod());
        }

        mPassword.setSelection(selectionEnd);
    }


    /**
     * Login in to IHeartRadio.
     *
     * @param username the email to login as
     * @param password the password to authorize with
     */
    public void login(String username, String password) {
      // Without every permission granted, login returns without starting anything.
      if(taskHost.areAllPermissionsGranted())
      {
        if(ApplicationSingleton.getInstance().isLocationEnabled())
        {
          // Any running login or registration task is cancelled first, so only the task started
          // from this call is tracked.
          cancelLoginTask();
          cancelRegistrationTask();

          mUsername_val = username;
          mPassword_val = password;
          // Both coordinates must be present. Otherwise requestLocation locks the form, and the
          // location callback later calls startLogin with the credentials stored just above.
          if (!StringUtils.isEmpty(mLatitude) && !StringUtils.isEmpty(mLongitude))
            startLogin();
          else {
            requestLocation();
          }
        }else{
          // When location is off, a broadcast asks for the location settings dialog. The login is
          // not started or queued here.
          Intent enableLocation = new Intent();
          enableLocation.setAction("com.solrovia.playfi.iheartradio.settings_dialog_fragment");
          enableLocation.putExtra("com.solrovia.playfi.iheartradio.settings.alert_dialog_type", SettingsDialogFragment.AlertType.LOCATION_SETTING_DIALOG.getCode());
          enableLocation.putExtra("com.solrovia.playfi.iheartradio.extra.parentFragment", "ForYouFragment");
          mLocalBroadcastManager.sendBroadcast(enableLocation);
        }
      }
    }


    /**
     * If a login task is running, it's canceled.
     */
    public void cancelLoginTask() {
        // If a task is running, cancel it.
        if (loginTask != null && loginTask.getStatus() != PriorityAsyncTask.Status.FINISHED) {
            // A FINISHED task is left alone. The field is cleared in every case, so later checks
            // see no task.
            loginTask.cancel(true);
        }

        loginTask = null;
    }


    /**
     * If a registration task is running, it's canceled.
     */
    public void cancelRegistrationTask() {
        // If a task is running, cancel it.
        if (registrationTask != null && registrationTask.getStatus() != PriorityAsyncTask.Status.FINISHED) {
            // The same rule applies to the registration task: only an unfinished task is
            // cancelled, and the field is always cleared.
            registrationTask.cancel(true);
        }

        registrationTask = null;
    }



    /**
     * Returns a boolean representation of whether or not the input status is related to credential failure.
     *
     * @param status
     * @return true if the status is due to 'incorrect credentials', false otherwise.
     */
    private boolean isCredentialError(IHeartRadioErrorCode status) {
        // Seven codes count as credential errors, including a bad request and a JSON error. Any
        // other code reaches AppNavigator.showError instead of the form message.
        if (status == IHeartRadioErrorCode.IHEARTRADIO_BAD_REQUEST
                || status == IHeartRadioErrorCode.IHEARTRADIO_INVALID_PASSWORD
                || status == IHeartRadioErrorCode.IHEARTRADIO_INVALID_USER
                || status == IHeartRadioErrorCode.IHEARTRADIO_AUTHORIZATION_ERROR
                || status == IHeartRadioErrorCode.IHEARTRADIO_JSON_ERROR
                || status == IHeartRadioErrorCode.IHEARTRADIO_REQ_ERROR_UNAUTH
                || status == IHeartRadioErrorCode.IHEARTRADIO_ACCESS_DENIED) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Syncs the favorite stations and, after the first sync, the live stations changed since the last sync.
     */
    private void syncStations() {
      // The last sync time is stored as a millisecond string. A missing value becomes 0 and marks
      // a first sync.
      String lastSyncTime = mPreferences.getString("iheartradio_changed_since_time", null);
      long lastSyncTimeInt = lastSyncTime != null ? Long.valueOf(lastSyncTime) : 0;

        // Managed Stations
        int current = 0;
        int total = 0;
        FavoriteStation[] stationList = null;
        // Favorites are fetched in pages of 100 at a growing offset, and a full page means more
        // may follow. For example, 230 favorites take offsets 0, 100 and 200 and stop after the
        // page of 30. With exactly 200, a third call returning none ends the loop.
        do {
            // Loop through the return records, because up to 100 records can be returned per API call.
            stationList = mService.fetchFavoriteStations(current, 100);
            // A null page counts as empty, which ends the loop.
            total = (stationList != null ? stationList.length : 0);
            current += total;

            if (total > 0) {
                mService.addFavoriteStations(stationList);
            }
        } while (total == 100);

        // On a first sync the changed live stations are skipped. This return also skips writing
        // the sync time at the end of the method.
        if (0 == lastSyncTimeInt) {
            return;
        }

       int current2 = 0;
      int total2 = 0;

        do {
          total2 = 0;
          // The arguments are the page size, the offset and the time since which changes are
          // wanted.
          LiveStationDataSet allStations = mService.fetchLiveStationsSince(100, current2, lastSyncTimeInt);

            // A null page or a page with errors leaves total2 at 0 and ends the loop. Stations
            // saved from earlier pages are kept.
            if (allStations != null && allStations.getErrors() == null) {
                if (allStations.getLivestations() != null)
                    total2 = allStations.getLivestations().length ;
                else
                    total2 = 0;

                current2 += total2;

                if (total2 > 0) {
                    for (LiveStation station : allStations.getLivestations()) {
                      mService.saveStation(station);
                    }
                }
            }
        } while (total2 == 100);

      // remember the sync time for the next incremental sync
      mPreferences.putString("iheartradio_changed_since_time", String.valueOf(System.currentTimeMillis()));
    }

    /**
      Registers the client once after a successful login and then reports the login success.
     */
  private class RegistrationTask extends DefaultPriorityAsyncTask {
      /**
       * The step decides whether a successful registration broadcasts login_success.
       */
      private LoginStep step;

      RegistrationTask(LoginStep step){
        this.step = step;
      }

      @Override
      protected void onPreExecute() {
        // The keyboard is hidden only while a view exists, since mPassword supplies the window
        // token.
        if (getView() != null) {
          if (mInputMethodManager.isActive()) {
            mInputMethodManager.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
          }
        }

        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.iheartradio.login_progress");
        // The progress broadcast is sent whether or not the view exists.
        mLocalBroadcastManager.sendBroadcast(intent);
      }


      @Override
      protected Object doInBackground(Object[] params) {
        return registerDevice((Void[]) params);
      }

      @Override
      protected void onPostExecute(Object result) {
        IHeartRadioErrorCode registrationError = (IHeartRadioErrorCode) result;
        onRegistrationResult(registrationError);
      }

      protected IHeartRadioErrorCode registerDevice(Void... params) {
        IHeartRadioErrorCode status = IHeartRadioErrorCode.SUCCESS;


        // The client is registered once per stored flag. The flag is set only for a response with
        // no errors and a non-zero client instance id, so any other outcome repeats registration
        // next time.
        if (mPreferences.getString("user_registered", null) == null) {
          try {
             if(!isCancelled()) {
               RegisterClient registerClient = mService.registerClient(Build.VERSION.RELEASE, "Play-Fi", "Android");

               if (registerClient != null && registerClient.getErrors() == null && registerClient.getClientInstanceId() != 0) {
                 mPreferences.putString("user_registered", "true");
               }
              }
            } catch (IHeartRadioException e) {
            e.printStackTrace();
            // An exception returns its error code right away, which skips onLoginCompleted.
            return e.getIHeartRadioErrorEnum();
          }
        }

        // Reached when registration was already flagged or finished without an exception,
        // including a response that carried errors.
        AppNavigator.getInstance().onLoginCompleted(getActivity());

        return status;
      }

      protected void onRegistrationResult(IHeartRadioErrorCode status) {
        if (status == IHeartRadioErrorCode.SUCCESS) {
          if(!isCancelled()){
            // startLogin reads init_finished, together with a stored sync time, to choose the
            // shorter LOG_IN path next time.
            mPreferences.putString("init_finished", "true");
          }
          // Broadcast login success
          switch (step)
          {
            case REGISTRATION:
            case LOG_IN:
             Intent intent = new Intent();
              intent.setAction("com.solrovia.playfi.iheartradio.login_success");
              mLocalBroadcastManager.sendBroadcast(intent);
              break;
          }

            if (mInputMethodManager.isActive()) {
              mInputMethodManager.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
            }
        } else {
            // Failures go through the same handler as LoginTask, so they share the form updates
            // and the auto-login broadcast.
            handleLoginError(status);
        }
      }
    }


    /**
     * Handles a login failure UI.
     *
     * @param status the response status from the login call
     */
    public void handleLoginError(IHeartRadioErrorCode status) {

        // If this is an automatic login, broadcast the failure so an activity can react.

        if (autoLogin && isCredentialError(status)) {

            // Only automatic logins that fail on credentials broadcast login_fail. The error enum
            // is sent as a Serializable extra.
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.iheartradio.login_fail");
            intent.putExtra("com.solrovia.playfi.iheartradio.login_fail_error_code", status);
            mLocalBroadcastManager.sendBroadcast(intent);



        }

        // Update the authentication form
        if (getView() != null) {
            // The form changes only while a view exists, but the status is saved in every case so
            // a later onResume can show it.
            if (isCredentialError(status) && status != IHeartRadioErrorCode.IHEARTRADIO_INVALID_USER) {
                mStatus.setVisibility(View.VISIBLE);
                mStatus.setText(R.string.IHeartRadio_Incorrect_Credentials);
            } else if (status == IHeartRadioErrorCode.IHEARTRADIO_INVALID_USER)  {
              showInvalidAccountError();
            } else {
              AppNavigator.showError(getActivity(), status);
            }
        }

        // Save off the status for later
        this.status = status;
    }


    /*
      Logs the user in to iHeartRadio in the background.
     */
  private class LoginTask extends DefaultPriorityAsyncTask {
        private String username;
        private String password;
        private LoginStep step;
        /**
         * The sync time that startLogin read. In the LOG_IN step, success is broadcast here only
         * when it is non-zero.
         */
        private long sinceTime;


        private String latitude;
        private String longitude;

        public LoginTask(LoginStep step, long sinceTime){
          this.step = step;
          this.sinceTime =sinceTime;
        }

        @Override
        protected void onPreExecute() {
            // While a view exists the form is locked, and onLoginResult unlocks it when the task
            // finishes.
            if (getView() != null) {
                // If the IME is active, hide it so it doesn't cover the status
                if (mInputMethodManager.isActive() == true) {
                    mInputMethodManager.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
                }

                // Adjust the UI for a running task
                mProgress.setVisibility(View.VISIBLE);
                mStatus.setVisibility(View.INVISIBLE);
                mUsername.setEnabled(false);
                mPassword.setEnabled(false);
                mUsername.setFocusable(false);
                mPassword.setFocusable(false);
                mForgotPassword.setEnabled(false);
                mLoginButton.setEnabled(false);
                mResetButton.setEnabled(false);
                mchkPasswordVisible.setEnabled(false);

                // Progress is broadcast only for automatic logins, where no form interaction
                // started the task.
                if(autoLogin)
                {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.iheartradio.login_progress");
                    mLocalBroadcastManager.sendBroadcast(intent);
                }
            }
        }


        @Override
        protected Object doInBackground(Object[] params) {
            return loginUser((String[]) params);
        }


        @Override
        protected void onPostExecute(Object result) {
            IHeartRadioErrorCode loginError = (IHeartRadioErrorCode) result;
            onLoginResult(loginError);
        }


        /**
         * Logs in to iHeartRadio.
         *
         * @param params a string array that holds username, password, latitude and longitude
         * @return IHeartRadioErrorCode with the return response.
         */
        protected IHeartRadioErrorCode loginUser(String... params) {
            IHeartRadioErrorCode status = IHeartRadioErrorCode.SUCCESS;
            // The parameter order is username, password, latitude, longitude, as built by
            // startLogin and startRegistration.
            username = params[0];
            password = params[1];
            latitude = params[2];
            longitude = params[3];

            try {
                Login loginResult = mService.login(username, password, latitude, longitude);

                // Success means a non-null result with no errors. The credentials are stored and
                // the stations synced inside the background work, so success is reported only
                // after the sync.
                if (loginResult != null && loginResult.getErrors() == null) {
                    mPreferences.putString("iheartradio_username", username);
                    mPreferences.putString("iheartradio_password", password);

                    syncStations();
                } else {
                    // A null result or one with errors becomes AUTHORIZATION_ERROR, which
                    // isCredentialError counts.
                    status = IHeartRadioErrorCode.IHEARTRADIO_AUTHORIZATION_ERROR;
                }
            } catch (IHeartRadioException e) {
                status =  e.getIHeartRadioErrorEnum();
            }

            return status;
        }


        /**
         * Handle a result from the login call
         */
        protected void onLoginResult(IHeartRadioErrorCode status) {
            // LOG_IN reports success here directly, while REGISTRATION hands off to
            // RegistrationTask, which reports once registration is done.
            if (status == IHeartRadioErrorCode.SUCCESS) {
                if(step == LoginStep.LOG_IN ){
                   // With LOG_IN and a sinceTime of 0, no success broadcast is sent here.
                   if(sinceTime != 0){
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.iheartradio.login_success");
                    mLocalBroadcastManager.sendBroadcast(intent);
                   }
                }
                if (step == LoginStep.REGISTRATION) {
                  // It is stored in the field so that cancelRegistrationTask can stop it.
                  registrationTask = new RegistrationTask(LoginStep.REGISTRATION);
                  registrationTask.execute(new Void[0]);


                }

                if (mInputMethodManager.isActive()) {
                  mInputMethodManager.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
                }

            } else {
                handleLoginError(status);
            }


            // Cleanup the form
            if (getView() != null) {
                // The form is unlocked after success and after failure. Focusable-in-touch-mode is
                // restored too, because setFocusable(false) cleared it.
                mProgress.setVisibility(View.INVISIBLE);
                mUsername.setEnabled(true);
                mPassword.setEnabled(true);
                mUsername.setFocusable(true);
                mPassword.setFocusable(true);
                mUsername.setFocusableInTouchMode(true);
                mPassword.setFocusableInTouchMode(true);
                mForgotPassword.setEnabled(true);
                mLoginButton.setEnabled(true);
                mResetButton.setEnabled(true);
                mchkPasswordVisible.setEnabled(true);
            }

        }

    }


    /**
     Runs the device activation requests: fetching an activation code, checking the
     activation status and the third-party login with the activated device.
     */
  private class ActivationTask extends DefaultPriorityAsyncTask{

        /**
         * These are filled by runRequest and read in onRequestResult. Only the one matching
         * request is set per task.
         */
        private CodeDataSet activationCode;
        private DeviceProfile getStatusResponse;
        private ActivationRequest request;
        private Login login;

        ActivationTask(ActivationRequest request) {
            this.request = request;
        }
        @Override
        protected void onPreExecute() {
            // GET_CODE sends no progress broadcast; on success it opens the browser instead.
            if(request == ActivationRequest.GET_STATUS || request == ActivationRequest.LOGIN_3RD_PARTY )
            {
              Intent intent = new Intent();
              intent.setAction("com.solrovia.playfi.iheartradio.login_progress");
              mLocalBroadcastManager.sendBroadcast(intent);
            }
        }


        @Override
        protected Object doInBackground(Object[] params) {
            return runRequest((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            IHeartRadioErrorCode status = (IHeartRadioErrorCode) result;
            onRequestResult(status);
        }

        protected IHeartRadioErrorCode runRequest(Void... params) {
            // Execute the specific request based on mRequest.
            IHeartRadioErrorCode status = IHeartRadioErrorCode.SUCCESS;
            switch (request) {
                case LOGIN_3RD_PARTY:
                    try {

                      // The same millisecond timestamp is sent and hashed together with the fixed
                      // prefix and the device id, so the value must not be read twice.
                      String ts = String.valueOf(System.currentTimeMillis());

                      login = mService.loginWithToken(mDeviceId,  "playfi.appliance.us",ts, AppNavigator.computeHash("YOUR_PARTNER_SALT" + mDeviceId+ts),false, mLatitude, mLongitude);

                      // A session id marks success. The device id is stored and the activation
                      // code cleared, so the next resume takes the token-login path instead of the
                      // status check.
                      if(login != null && login.getSessionId() != null )
                      {
                        AppLog.log(logTag,"Login#rdParty returned. Now going for Registration ");
                        mPreferences.putString("iheartradio_device_external_id", mDeviceId);
                        mPreferences.putString("iheartradio_activation_code",null );
                        syncStations();
                      }

                    } catch (IHeartRadioException e) {
                      status = e.getIHeartRadioErrorEnum();
                    } catch (NoSuchAlgorithmException | UnsupportedEncodingException e2) {
                      // A hash failure is only printed: the status stays SUCCESS and login stays
                      // null, so onRequestResult takes its failure-broadcast branch with SUCCESS
                      // as the code.
                      e2.printStackTrace();
                    }
                    break;

                case GET_CODE:
                    try {
                        // The returned code is kept in the field for onRequestResult to turn into
                        // the activation URL.
                        activationCode = mService.getCodes(mDeviceId,  "playfi.appliance.us");
                    } catch (IHeartRadioException e) {
                      status = e.getIHeartRadioErrorEnum();
                    }
                    break;
                case GET_STATUS:
                    try {
                        String savedCode = mPreferences.getString("iheartradio_activation_code", "");
                        getStatusResponse = mService.fetchDeviceProfile(mDeviceId, savedCode);
                    } catch (IHeartRadioException e) {
                      status = e.getIHeartRadioErrorEnum();
                    }
                    break;
            }

            return status;
        }

        protected void onRequestResult(IHeartRadioErrorCode status) {
            if (status == IHeartRadioErrorCode.SUCCESS) {
              // Writing SUCCESS clears any remembered login error, so onResume shows nothing.
              LoginFragment.this.status = status;
                if (request == ActivationRequest.GET_CODE) {
                    if (activationCode != null && activationCode.getCode() != null) {
                        Uri.Builder builder = new Uri.Builder();
                        builder.scheme("https");

                        builder.authority(mService.getSupportHost()).appendPath("activate").appendQueryParameter("code", activationCode.getCode());
                        AppLog.log(logTag, "getCode Returned... navigating to browser for activation..." );


                        // Storing the code and ignoring saved login make the resume after the
                        // browser run GET_STATUS instead of the credential login.
                        ignoreSavedLogin = true;
                        mPreferences.putString("iheartradio_activation_code", activationCode.getCode());

                        if (getView() != null && getActivity() != null) {

                            // If the IME is active, hide it so it doesn't cover the status
                            if (mInputMethodManager.isActive() == true) {
                                mInputMethodManager.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
                            }

                            // Clear the user/pass texts
                            mUsername.setText("");
                            mPassword.setText("");
                            ApplicationSingleton.getInstance();
                            ApplicationSingleton.openUri(getActivity(), Uri.parse(builder.toString()));
                        }
                    }
                } else if (request == ActivationRequest.GET_STATUS) {

                    // Attempt authorization based on the status
                    if (getStatusResponse != null && getStatusResponse.isSuccess() == true) {

                        // Activation is confirmed, so continue with the token login, which clears
                        // the stored code once it succeeds.
                        AppLog.log(logTag,"getStatus Returned... Calling Login3rdParty.." );
                      new ActivationTask(ActivationRequest.LOGIN_3RD_PARTY).execute(new Void[0]);
                    } else {
                        // Activation not confirmed: drop the saved activation code and report the failure.
                        mPreferences.putString("iheartradio_activation_code", null);

                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.playfi.iheartradio.login_fail");
                        intent.putExtra("com.solrovia.playfi.iheartradio.login_fail_error_code", status);
                        mLocalBroadcastManager.sendBroadcast(intent);
                    }
                } else if(request == ActivationRequest.LOGIN_3RD_PARTY) {

                  if(login != null && login.getErrors() == null){
                    // A token login without errors starts registration, which later broadcasts
                    // login_success.
                    new RegistrationTask(LoginStep.REGISTRATION).execute(new Void[0]);
                  } else {
                    // Third-party login failed: ignore the saved login and report the failure.
                    ignoreSavedLogin = true;

                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.iheartradio.login_fail");
                    intent.putExtra("com.solrovia.playfi.iheartradio.login_fail_error_code", status);
                    mLocalBroadcastManager.sendBroadcast(intent);
                  }
                }
            } else {

              // Any failed request blocks the automatic login and broadcasts login_fail with the
              // service error code.
              ignoreSavedLogin = true;

                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.iheartradio.login_fail");
                intent.putExtra("com.solrovia.playfi.iheartradio.login_fail_error_code", status);
                mLocalBroadcastManager.sendBroadcast(intent);
            }
        }
    }


    /**
     * Combines the small back arrow with the service icon into the single up indicator used in
     * onCreateView.
     */
    protected Drawable getBackIcon() {
        return  ApplicationSingleton.getInstance().combineImages(this.getResources(), R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.iheartradio_ab_main_icon);

    }

  /**
   * Locks the form as LoginTask does, then asks AppNavigator for a location with this fragment as
   * the callback. Without a view, or without every permission, no location is requested.
   */
  protected void requestLocation() {
      if (getView() != null) {

          // If the IME is active, hide it so it doesn't cover the status
          if (mInputMethodManager.isActive() == true) {
              mInputMethodManager.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
          }

          // Adjust the UI for a running task
          mProgress.setVisibility(View.VISIBLE);
          mStatus.setVisibility(View.INVISIBLE);
          mUsername.setEnabled(false);
          mPassword.setEnabled(false);
          mUsername.setFocusable(false);
          mPassword.setFocusable(false);
          mForgotPassword.setEnabled(false);
          mLoginButton.setEnabled(false);
          mResetButton.setEnabled(false);
          mchkPasswordVisible.setEnabled(false);
        if(taskHost.areAllPermissionsGranted())
            AppNavigator.getInstance().requestLocation(getActivity().getApplicationContext(),this);
      }
  }



  @Override
  public void onLocationReceived(Location location) {
    // A null location keeps the previous coordinates. Otherwise each double is turned into a
    // string, so a fix at 40.7 and -74.0 becomes "40.7" and "-74.0".
    if(location !=null) {
      double lng = location.getLongitude();
      mLatitude = ""+location.getLatitude();
      mLongitude = "" + lng;
    }
    // The coordinates are stored even when unchanged, and the login continues after the dismiss
    // broadcast.
    mPreferences.putString("iheartradio_latitude", mLatitude);
    mPreferences.putString("iheartradio_longitude", mLongitude);

    Intent dismissDialog = new Intent();
    dismissDialog.setAction("com.solrovia.playfi.iheartradio.setting.dismiss_enable_location_dialog");
    mLocalBroadcastManager.sendBroadcast(dismissDialog);
    startLogin();
  }


  private void startLogin(){
    String lastSyncTimeStr = mPreferences.getString("iheartradio_changed_since_time", null);
    // A missing sync time becomes 0. A stored value must parse as a long, or Long.valueOf throws.
    long lastSyncTimeInt = lastSyncTimeStr != null ? Long.valueOf(lastSyncTimeStr) : 0;

    // Blank credentials start no task, although requestLocation has already locked the form.
    if(!StringUtils.isBlank(mUsername_val) && !StringUtils.isBlank(mPassword_val)) {
      // Both a stored sync time and init_finished are needed for the plain LOG_IN task. Otherwise
      // the login goes through registration.
      if(lastSyncTimeStr != null && mPreferences.getString("init_finished", null) != null){
        loginTask = new LoginTask(LoginStep.LOG_IN,lastSyncTimeInt);
        loginTask.execute(new String[]{mUsername_val, mPassword_val, mLatitude, mLongitude});
      }else{
        startRegistration(LoginStep.LOG_IN, lastSyncTimeInt);

      }
    }
  }


    private void startRegistration(LoginStep step, long sinceTime) {

      // Only the LOG_IN step is acted on, and it becomes a REGISTRATION login task. Any other step
      // does nothing.
      if (LoginStep.LOG_IN == step ){
        loginTask = new LoginTask(LoginStep.REGISTRATION, sinceTime);
        loginTask.execute(new String[]{mUsername_val, mPassword_val, mLatitude, mLongitude});
      }
    }

  /**
   * LOG_IN reports success straight from LoginTask, while REGISTRATION runs RegistrationTask after
   * a successful login.
   */
  private enum LoginStep{
    LOG_IN, REGISTRATION
  }

  /**
   * The three activation requests are: fetch a code, check the profile status for the stored code,
   * and log in with the device token.
   */
  private enum ActivationRequest {
    GET_CODE,
    GET_STATUS,
    LOGIN_3RD_PARTY,
   }


}

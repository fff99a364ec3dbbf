/*
 * Runs the Google Play Music sign-in flow inside one activity by swapping whole layouts with
 * setContentView. On create it shows a progress layout and runs InitializeTask off the UI thread.
 * Depending on the result, it opens GooglePlayMainMenuActivityFragment, shows the upload-music
 * screen, or builds the form that the isLandingState and isOtpState flags select. LoginTask sends
 * the stored username and password to the shared GooglePlayMusicManager and maps each
 * GooglePlayErrorType to a new layout or a dialog, while CheckAccountTask re-polls the account
 * from the upload screen. View fields are re-bound only by layouts that contain them, so a field
 * can still point at a view from a replaced layout, and onDestroy cancels the latest instance of
 * each task.
 */
package com.solrovia.playfi.googleplaymusic;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayErrorType;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicException;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicManager;
import com.polk.playfi.R;
import org.apache.commons.lang3.StringUtils;

public class GooglePlayLoginFragmentActivity extends PlayFiAppCompatActivityWithMasterVolume {

    private final String logTag = "com.solrovia.playfi";
    private final String logPrefix = "GooglePlayLoginFragmentActivity - ";

    private Button            passwordInstructionsButton;
    private RelativeLayout    progressContainerLandscape;
    private ScrollView        landingParentScrollView;
    private RelativeLayout    progressContainerPortrait;
    private Button            googlePlayMusicButton;

    /**
     * Created once, in onCreate; kept only so cancelTasks can cancel it.
     */
    private GooglePlayLoginFragmentActivity.InitializeTask   initializeTask;
    private GooglePlayMusicManager googlePlayMusicManager;
    private InputMethodManager                      inputMethodManager;

    private RelativeLayout landingParentLayout;

    /**
     * A new LoginTask is created for every attempt because an AsyncTask instance can be executed
     * only once; this field holds the latest one so it can be cancelled.
     */
    private GooglePlayLoginFragmentActivity.LoginTask  loginTask;
    protected CheckAccountTask checkAccountTask;

    private TextView twoStepSecurityMessage;
    /**
     * Read from the landing form; username is kept when the OTP layout replaces that form, so the
     * one-time code is sent as password together with the earlier username, and
     * showRetryLoginDialog resends both.
     */
    private String   username;
    private String   password;
    /**
     * Layout choice in showCurrentLayout: isLandingState true picks the login form whatever
     * isOtpState holds; landing false with OTP true picks the one-time-password form; both false
     * pick the device-id-not-associated screen.
     */
    private boolean  isOtpState           = false;
    private Button   loginButton;
    private EditText emailEditText;
    private EditText passwordEditText;
    private Button   checkAgainButton;
    private Button   otpLoginButton;
    private boolean  isLandingState       = true;
    /**
     * Set only by showUploadMusicLayout and never cleared in this class; it gates the logout menu
     * item in onPrepareOptionsMenu.
     */
    private boolean  showingUploadScreen;
    private RelativeLayout progressContainer;
    private TextView       forgotPasswordTextView;
    /**
     * Final with a constant initializer, so it is a constant expression and can serve as a case
     * label in onOptionsItemSelected.
     */
    private final int   logoutMenuItemId    = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setContentView; the overlay mode is why showCurrentLayout pads the
        // landing root by the action bar height.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        // The landing layout is inflated here so the progress containers exist while
        // InitializeTask runs; showCurrentLayout inflates it again later and wires the form.
        setContentView(R.layout.googleplaymusic_activity_landing);
        // Must follow setContentView, because its findViewById calls look for this layout's
        // portrait and landscape progress containers.
        onRationaleDeclined();
        // Stays hidden until a layout is built and updateActionBar shows it again.
        getSupportActionBar().hide();
        googlePlayMusicManager = GooglePlayMusicManager.getInstance();
        initializeTask = new GooglePlayLoginFragmentActivity.InitializeTask();
        initializeTask.execute();
    }

    /**
     * Rebuilds the whole screen from the state flags, finding views and attaching listeners anew
     * each time, so it can be called after any state change; listeners of the previous layout go
     * away with its views.
     */
    private void showCurrentLayout() {
        if (isLandingState) {
            setContentView(R.layout.googleplaymusic_activity_landing);
            initViews();
            updateActionBar();
            // With the action bar overlaying content, the form would start under the bar, so the
            // root is padded by the theme's actionBarSize converted to pixels. If the attribute
            // does not resolve, no padding is added, and only this landing branch pads its root.
            RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.gmusicRootLayout);
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                int actionBarHeight = TypedValue.complexToDimensionPixelOffset(tv.data, getResources().getDisplayMetrics());
                rootLayout.setPadding(0, actionBarHeight, 0, 0);
            }
            emailEditText = (EditText) findViewById(R.id.emailaddress_edittextview);
            passwordEditText = (EditText) findViewById(R.id.password_edittextview);
            loginButton = (Button) findViewById(R.id.loginButton);
            forgotPasswordTextView = (TextView) findViewById(R.id.forgot_password_textview);
            // Kept for LoginTask.onPreExecute, which hides the keyboard; this landing branch is
            // the only place it is assigned.
            inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            progressContainer = (RelativeLayout) findViewById(R.id.progressContainer);
            landingParentLayout = (RelativeLayout) findViewById(R.id.googleplayLandingParentLayout);
            landingParentScrollView = (ScrollView) findViewById(R.id.googleplayLandingParentScrollView);
            // Called after the views are bound because showContent toggles these fields according
            // to the root layout's tag.
            showContent();
            emailEditText.requestFocus();
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    username = emailEditText.getText().toString();
                    password = passwordEditText.getText().toString();
                    // Both fields failing StringUtils.isBlank gives a toast. Only one failing gives the
                    // dialog. Otherwise the login starts.
                    if (StringUtils.isBlank(password) && StringUtils.isBlank(username)) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.Please_Enter_Valid_Username_And_Password), Toast.LENGTH_SHORT).show();
                    } else if (StringUtils.isBlank(password) || StringUtils.isBlank(username)) {
                        showLoginFailedDialog(R.string.Login_Failed_Message);
                    } else {
                        // Unlike the editor-action path, this button does not cancel an earlier
                        // login task before starting a new one.
                        loginTask = new GooglePlayLoginFragmentActivity.LoginTask();
                        loginTask.execute(username, password);
                    }
                }
            });
            forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ApplicationSingleton.getInstance();
                    // Opens whatever string the manager's getAuthToken returns, parsed as a URI.
                    ApplicationSingleton.openUri(GooglePlayLoginFragmentActivity.this, Uri.parse(googlePlayMusicManager.getAuthToken()));
                }
            });
            passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // IME_ACTION_PREVIOUS returns false so the system handles it. Any other action
                    // is consumed, but only Done, Go or an Enter key-down starts a login, so the
                    // matching key-up does not start a second one.
                    if (actionId != EditorInfo.IME_ACTION_PREVIOUS) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                            // cancel(true) may interrupt the earlier task's thread, and a task
                            // cancelled before it finishes gets onCancelled instead of
                            // onPostExecute, so its result is not handled.
                            if (null != loginTask) {
                                loginTask.cancel(true);
                            }
                            username = emailEditText.getText().toString();
                            password = passwordEditText.getText().toString();
                            // A single blank check covers both fields here, so even two blank
                            // fields give the dialog rather than the toast that the button gives.
                            if (StringUtils.isBlank(password) || StringUtils.isBlank(username)) {
                                showLoginFailedDialog(R.string.User_Name_Or_Password_Is_Not_Valid);
                                return true;
                            }
                            loginTask = new GooglePlayLoginFragmentActivity.LoginTask();
                            loginTask.execute(username, password);
                        }
                        handled = true;
                    }
                    return handled;
                }
            });
        } else if (isOtpState) {
            // One-time-password form: passwordEditText is re-bound to this layout's code field,
            // and the typed code is sent as the password with the username kept from the landing
            // form.
            setContentView(R.layout.googleplaymusic_activity_two_step_varification);
            progressContainer = (RelativeLayout) findViewById(R.id.progressContainer);
            otpLoginButton = (Button) findViewById(R.id.loginButton);
            passwordEditText = (EditText) findViewById(R.id.otp_password_edittextview);
            passwordInstructionsButton = (Button) findViewById(R.id.passwordInstructionsButton);
            twoStepSecurityMessage = (TextView) findViewById(R.id.two_step_security_message_textview);
            initViews();
            updateActionBar();
            passwordInstructionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ApplicationSingleton.getInstance();
                    // Opens the string returned by getDeviceId, parsed as a URI.
                    ApplicationSingleton.openUri(GooglePlayLoginFragmentActivity.this, Uri.parse(googlePlayMusicManager
                            .getDeviceId()));
                }
            });
            otpLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    password = passwordEditText.getText().toString();
                    // Nothing happens when both values fail StringUtils.isBlank. When only one fails, the
                    // invalid-credentials dialog is shown.
                    if (!StringUtils.isBlank(password) || !StringUtils.isBlank(username)) {
                        if (!StringUtils.isBlank(password) && !StringUtils.isBlank(username)) {
                            loginTask = new GooglePlayLoginFragmentActivity.LoginTask();
                            loginTask.execute(username, password);
                        } else {
                            showLoginFailedDialog(R.string.User_Name_Or_Password_Is_Not_Valid);
                        }
                    }
                }
            });
            passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId != EditorInfo.IME_ACTION_PREVIOUS) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                            if (null != loginTask) {
                                loginTask.cancel(true);
                            }
                            // Only the code is re-read; username still holds the landing-form
                            // value, so if that was blank this shows the dialog.
                            password = passwordEditText.getText().toString();
                            if (StringUtils.isBlank(password) || StringUtils.isBlank(username)) {
                                showLoginFailedDialog(R.string.User_Name_Or_Password_Is_Not_Valid);
                                return true;
                            }
                            loginTask = new GooglePlayLoginFragmentActivity.LoginTask();
                            loginTask.execute(username, password);
                        }
                        handled = true;
                    }
                    return handled;
                }
            });
        } else {
            // Screen reached when both flags are false, which LoginTask sets for
            // NO_REGISTERED_DEVICES_ID.
            setContentView(R.layout.googleplaymusic_activity_device_id_not_associated);
            initViews();
            googlePlayMusicButton = (Button) findViewById(R.id.googlePlayMusicButton);
            updateActionBar();
            googlePlayMusicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAccountName is used as a package name; getLaunchIntentForPackage returns
                    // null when that package is not installed or has no launcher entry, which
                    // leads to the install dialog below.
                    String packageName = googlePlayMusicManager.getAccountName();
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                    if (launchIntent != null) {
                        startActivity(launchIntent);
                        // After the other app is launched, the login form is rebuilt so it is what
                        // the user finds on returning.
                        isLandingState = true;
                        showCurrentLayout();
                    } else {
                        String title;
                        String message;
                        // onPermissionsGranted is a device-model check, choosing the message for
                        // the listed models over the generic install message.
                        if (onPermissionsGranted()) {
                            title = getString(R.string.Google_Play_Music_Account_Not_Associated);
                            message = getString(R.string.Please_Install_Google_Play_Music_For_Kindle_Device_Message);
                        } else {
                            title = getString(R.string.Google_Play_Music_is_not_installed);
                            message = getString(R.string.Please_install_the_google_play_music_app_and_asscociate_this_account);
                        }
                        ConfirmDialog pleaseInstallGooglePlayNotificationDialog = new ConfirmDialog();
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        isLandingState = true;
                                        showCurrentLayout();
                                        break;
                                }
                            }
                        };
                        // Only the positive button acts, returning to the login form.
                        pleaseInstallGooglePlayNotificationDialog.show(GooglePlayLoginFragmentActivity.this, title, message, getString(R.string.OK),
                                null, onClickListener, true);
                    }
                }
            });
        }
    }

    /**
     * Shown when the account is logged in but hasNextTrack is false; the check-again button
     * re-polls with a fresh CheckAccountTask each tap.
     */
    private void showUploadMusicLayout() {
        showingUploadScreen = true;
        // Invalidating the menu makes onPrepareOptionsMenu run again, now with showingUploadScreen
        // true, so the logout item can appear.
        supportInvalidateOptionsMenu();
        setContentView(R.layout.googleplaymusic_activity_upload_music_to_your_google_music);
        initViews();
        updateActionBar();
        checkAgainButton = (Button) findViewById(R.id.checkAgainButton);
        progressContainer = (RelativeLayout) findViewById(R.id.progressContainer);
        checkAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAccountTask = new CheckAccountTask();
                checkAccountTask.execute();
            }
        });
    }

    /**
     * The title follows the flags, not the layout actually on screen; for example, the upload
     * screen built while isLandingState is true gets the Log_In title.
     */
    private void updateActionBar() {
        getSupportActionBar().show();
        if (isLandingState) {
            getSupportActionBar().setTitle(getApplicationContext().getResources().getString(R.string.Log_In));
        } else if (isOtpState) {
            getSupportActionBar().setTitle(getApplicationContext().getResources().getString(R.string.One_Time_Password));
        } else {
            getSupportActionBar().setTitle(getApplicationContext().getResources().getString(R.string.Google_Play_Music));
        }
        // The up arrow's selection is not the logout id, so it reaches super.onOptionsItemSelected
        // through the default case.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void openMainMenu() {
        // FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target to the main menu, and
        // finish removes the login screen from the back stack.
        Intent mainIntent = new Intent(this, GooglePlayMainMenuActivityFragment.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(mainIntent);
        finish();
    }

    /**
     * Swaps the form for the progress view while a login runs; it branches on the root layout's
     * tag, so layouts with any other tag only lose the action bar.
     */
    private void showLoadingState() {
        getSupportActionBar().hide();
        if (findViewById(R.id.gmusicRootLayout).getTag().equals("LandingLayout")) {
            progressContainer.setVisibility(View.VISIBLE);
            // Picks the portrait or landscape progress container for the current orientation.
            onRationaleDeclined();
            landingParentLayout.setVisibility(View.GONE);
            landingParentScrollView.setVisibility(View.GONE);
            // The form views are hidden so they cannot be tapped while LoginTask is running.
            loginButton.setVisibility(View.INVISIBLE);
            forgotPasswordTextView.setVisibility(View.INVISIBLE);
        } else if (findViewById(R.id.gmusicRootLayout).getTag().equals("OTPLayout")) {
            progressContainer.setVisibility(View.VISIBLE);
            onRationaleDeclined();
            otpLoginButton.setVisibility(View.GONE);
            passwordEditText.setVisibility(View.GONE);
            passwordInstructionsButton.setVisibility(View.GONE);
            twoStepSecurityMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Inverse of showLoadingState for the same two tags; LoginTask.onPostExecute calls it before
     * handling any result, so each dialog sits over a usable form.
     */
    private void showContent() {
        getSupportActionBar().show();
        if (findViewById(R.id.gmusicRootLayout).getTag().equals("LandingLayout")) {
            progressContainer.setVisibility(View.GONE);
            landingParentLayout.setVisibility(View.VISIBLE);
            landingParentScrollView.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            forgotPasswordTextView.setVisibility(View.VISIBLE);
        } else if (findViewById(R.id.gmusicRootLayout).getTag().equals("OTPLayout")) {
            progressContainer.setVisibility(View.GONE);
            otpLoginButton.setVisibility(View.VISIBLE);
            passwordEditText.setVisibility(View.VISIBLE);
            passwordInstructionsButton.setVisibility(View.VISIBLE);
            twoStepSecurityMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the network-failure dialog. Pressing OK returns to the main menu.
     */
    public void startSpeakerSearch() {
        // The form is restored first so the dialog is not left over the progress view.
        showContent();
        ConfirmDialog spotifyMediaConnectFailureDialog = new ConfirmDialog();
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        returnToMainMenu();
                        break;
                }
            }
        };

        spotifyMediaConnectFailureDialog
                .show(this, getString(R.string.Network_Connection_Failure), getString(R.string.Please_Try_Again_Later), getString(R.string.OK),
                        null, onClickListener, false);
    }

    /**
     * message is a string resource id, resolved with getString before the dialog is shown.
     */
    public void showLoginFailedDialog(int message) {
        ConfirmDialog loginFailedDialog = new ConfirmDialog();
        DialogInterface.OnClickListener loginFailedListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // On the login form OK only clears and refocuses the password; in the OTP
                        // or device-id state it rebuilds the layout, which also empties the
                        // entered code because new views are inflated.
                        if (!isOtpState && isLandingState) {
                            passwordEditText.setText("");
                            passwordEditText.requestFocus();
                        } else {
                            showCurrentLayout();
                            getSupportActionBar().show();
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    case -4:
                        passwordEditText.setText("");
                        passwordEditText.requestFocus();
                        break;
                }
            }
        };
        String messageString = getString(message);
        loginFailedDialog.show(this, getString(R.string.Login_Failed), messageString, getString(R.string.OK), null, loginFailedListener, true);
    }

    /**
     * Retry starts a new LoginTask with the username and password stored from the last attempt;
     * Cancel has no handler and leaves the form as showContent restored it.
     */
    public void showRetryLoginDialog(int message) {
        ConfirmDialog retryLoginDialog = new ConfirmDialog();
        DialogInterface.OnClickListener retryLoginListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        loginTask = new GooglePlayLoginFragmentActivity.LoginTask();
                        loginTask.execute(username, password);
                        break;
                }
            }
        };
        String messageString = getString(message);
        retryLoginDialog.show(this, getString(R.string.Login_Failed), messageString, getString(R.string.Retry), getString(R.string.Cancel),
                retryLoginListener, true);
    }

    /**
     * Each field holds only the latest instance of its task, so earlier instances are not
     * cancelled here.
     */
    private void cancelTasks() {
        if (null != loginTask) {
            loginTask.cancel(true);
        }
        if (null != initializeTask) {
            initializeTask.cancel(true);
        }
        if (null != checkAccountTask) {
            checkAccountTask.cancel(true);
        }
    }

    /**
     * Returns true only when Build.MANUFACTURER equals the literal manufacturer string and
     * Build.MODEL equals one of the listed strings; comparisons are case sensitive and any other
     * device gives false.
     */
    public static boolean onPermissionsGranted() {
        if (Build.MANUFACTURER.equals("Amazon")) {
            if ((Build.MODEL.equals("Kindle Fire") || Build.MODEL.equals("KFOT") || Build.MODEL.equals("KFTT") || Build.MODEL.equals("KFJWI")
                    || Build.MODEL.equals("KFJWA") || Build.MODEL.equals("KFAPWA") || Build.MODEL.equals("KFAPWI")
                    || Build.MODEL.equals("KFTHWA") || Build.MODEL.equals("KFTHWI") || Build.MODEL.equals("KFSOWI"))) {
                return true;
            }
        }
        return false;
    }

    private void showProgress() {
        progressContainer.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressContainer.setVisibility(View.GONE);
    }

    /**
     * Only looks up the two orientation-specific progress containers in the current layout; either
     * is null when that layout lacks it.
     */
    public void onPermissionsDenied() {
        progressContainerPortrait = (RelativeLayout) findViewById(R.id.progressContainerPortrait);
        progressContainerLandscape = (RelativeLayout) findViewById(R.id.progressContainerLanscape);
    }

    /**
     * Shows the container matching the orientation and hides the other; in landscape, for example,
     * the portrait one becomes GONE and the landscape one VISIBLE. Nothing changes unless both
     * containers were found.
     */
    public void onRationaleDeclined() {
        onPermissionsDenied();
        int orientation = getResources().getConfiguration().orientation;
        if (progressContainerPortrait != null && progressContainerLandscape != null) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                progressContainerPortrait.setVisibility(View.GONE);
                progressContainerLandscape.setVisibility(View.VISIBLE);
            } else {
                progressContainerPortrait.setVisibility(View.VISIBLE);
                progressContainerLandscape.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // isShown is true only while the view and all its ancestors are visible and attached, so a
        // button left over from a replaced layout does not count.
        if (null != googlePlayMusicButton && googlePlayMusicButton.isShown()) {
            isLandingState = true;
            showCurrentLayout();
        } else if (null != otpLoginButton) {
            if (otpLoginButton.isShown()) {
                isOtpState = false;
                isLandingState = true;
                showCurrentLayout();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    private void showLogoutDialog() {
        ConfirmDialog retryLoginDialog = new ConfirmDialog();
        DialogInterface.OnClickListener accountLogoutDialogListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The result code is set and the activity finished only when the manager
                        // reports credentials; otherwise the button just closes the dialog.
                        if (googlePlayMusicManager.hasCredentials()) {
                            setResult(673);
                            finish();
                        }
                        break;
                }
            }
        };

        retryLoginDialog.show(this, getString(R.string.Logout), getString(R.string.Google_Play_Music_Logout_Message), getString(R.string.Logout),
                getString(R.string.Cancel), accountLogoutDialogListener, true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-picks the progress container only while a progress view is visible, since that is the
        // only part that depends on orientation here.
        if (null != progressContainer && progressContainer.getVisibility() == View.VISIBLE) {
            onRationaleDeclined();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared first because this runs again on every invalidate, so the logout item is never
        // added twice.
        menu.clear();
        getMenuInflater();

        // Logout is offered only on the upload screen while hasNextTrack is false.
        if (showingUploadScreen && !googlePlayMusicManager.hasNextTrack()) {
            menu.add(Menu.NONE, logoutMenuItemId, Menu.NONE, R.string.Log_Out);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case logoutMenuItemId:
                // When isSolroviaOverride is true the item does nothing, yet the selection is
                // still reported as handled.
                if (!ApplicationSingleton.isSolroviaOverride()) {
                    showLogoutDialog();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Tasks are cancelled before super.onDestroy so unfinished ones get onCancelled instead of
        // a result handler that would touch this activity's views.
        cancelTasks();
        super.onDestroy();
    }

    /**
     * Runs initialize off the UI thread and turns a GooglePlayMusicException into its error enum,
     * so that exception never escapes doInBackground.
     */
    private class InitializeTask extends AsyncTask<Void, Void, GooglePlayErrorType> {

        protected GooglePlayErrorType initializeAccount(Void... params) {
            GooglePlayErrorType result;

            try {
                googlePlayMusicManager.initialize(getApplicationContext());
                result = GooglePlayErrorType.SUCCESS;
            }
            catch (GooglePlayMusicException e) {
                e.printStackTrace();
                result = e.getErrorEnum();
            }

            return result;
        }

        @Override
        protected GooglePlayErrorType doInBackground(Void... params) {
            return initializeAccount(params);
        }

        @Override
        protected void onPostExecute(GooglePlayErrorType result) {
            super.onPostExecute(result);
            AppLog.log(logTag, logPrefix + "========onPostExecute InitializeGooglePlayMusicAsyncTask ======== result ===: " +result);

            // Only a timeout short-circuits; any other failure still falls through to the
            // isLoggedIn check.
            if (result == GooglePlayErrorType.CONNECTION_TIMEOUT) {
                startSpeakerSearch();
            } else if (googlePlayMusicManager.isLoggedIn()) {
                // Logged in with a next track goes straight to the main menu; logged in without
                // one shows the upload screen.
                if (googlePlayMusicManager.hasNextTrack()) {
                    openMainMenu();
                } else {
                    showUploadMusicLayout();
                }
            } else {
                // Not logged in: builds the form the flags select, which on first start is the
                // login form because isLandingState starts true.
                showCurrentLayout();
            }
        }
    }

    /**
     * Passes params[0] as username and params[1] as password to resolveStreamUrl and maps the
     * outcome to the next screen.
     */
    private class LoginTask extends AsyncTask<String, Void, GooglePlayErrorType> {

        @Override
        protected void onPreExecute() {
            // hide the keyboard
            if (inputMethodManager.isActive()) {
                // passwordEditText belongs to whichever form started the login, so its window
                // token serves both the landing and OTP forms.
                inputMethodManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
            }
            showLoadingState();
        }

        protected GooglePlayErrorType performLogin(String... params) {
            GooglePlayErrorType result;

            try {
                String loginMessage = googlePlayMusicManager.resolveStreamUrl(params[0], params[1]);
                // The message itself is never logged, only whether it was null.
                AppLog.log(logTag, logPrefix + "=========loginMessage=========== : " + (null != loginMessage ? "<hidden>" : null));
                // Both conditions must hold, so only a null message gives LOGIN_FAILED; an empty
                // or blank non-null message goes on to SUCCESS.
                if (null == loginMessage && StringUtils.isBlank(loginMessage)) result = GooglePlayErrorType.LOGIN_FAILED;
                else {
                    try {
                        // The boolean isReady returns and any GooglePlayMusicException it throws
                        // are discarded, so the login counts as SUCCESS either way.
                        googlePlayMusicManager.isReady();
                    } catch (GooglePlayMusicException e1) {
                        // Ignored
                    }
                    result = GooglePlayErrorType.SUCCESS;
                }
            }
            catch (GooglePlayMusicException e) {
                e.printStackTrace();
                result = e.getErrorEnum();
            }

            return result;
        }

        @Override
        protected GooglePlayErrorType doInBackground(String... params) {
            return performLogin(params);
        }

        @Override
        protected void onPostExecute(GooglePlayErrorType result) {
            AppLog.log("GooglePlay", logPrefix + "========onPostExecute======== result ===: " + result);
            showContent();
            if (result == GooglePlayErrorType.SUCCESS) {
                // Landing wins over isOtpState in showCurrentLayout, so any later rebuild shows
                // the login form.
                isLandingState = true;
                if (googlePlayMusicManager.hasNextTrack()) {
                    openMainMenu();
                } else {
                    showUploadMusicLayout();
                }
            }
            else if (result == GooglePlayErrorType.LOGIN_FAILED) {
                showLoginFailedDialog(R.string.Login_Failed_Message);
            } else if (result == GooglePlayErrorType.CONNECTION_TIMEOUT) {
                startSpeakerSearch();
            } else if (result == GooglePlayErrorType.INVALID_SECOND_FACTOR) {
                // Switches to the one-time-password form; username and password stay stored for
                // the next attempt.
                isLandingState = false;
                isOtpState = true;
                showCurrentLayout();
                getSupportActionBar().show();
            } else if (result == GooglePlayErrorType.NO_REGISTERED_DEVICES_ID) {
                // Both flags false select the device-id-not-associated layout.
                isLandingState = false;
                isOtpState = false;
                showCurrentLayout();
            } else if (result == GooglePlayErrorType.AUTHERROR_RELOGIN) {
                showRetryLoginDialog(R.string.Google_Play_Music_Auth_Error_Relogin);
            } else {
                showLoginFailedDialog(R.string.Login_Failed_Message);
            }
        }
    }

    /**
     * Polls isReady from the upload screen; a thrown exception's error enum is kept in a field so
     * onPostExecute on the UI thread can read it.
     */
    private class CheckAccountTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Stays null when isReady returns without throwing.
         */
        GooglePlayErrorType errorEnum;

        @Override
        protected void onPreExecute() {
            showProgress();
            super.onPreExecute();
        }

        protected Boolean checkAccount(Void... params) {
            // Defaults to false so a thrown exception yields false.
            Boolean result = false;
            try {
                result = googlePlayMusicManager.isReady();
            } catch (GooglePlayMusicException e) {
                e.printStackTrace();
                errorEnum = e.getErrorEnum();
            }

            return result;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return checkAccount(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            hideProgress();
            super.onPostExecute(result);

            // The decision uses errorEnum and hasNextTrack, not the returned boolean; when neither
            // matches, the upload screen stays with its progress view hidden.
            if (errorEnum == GooglePlayErrorType.CONNECTION_TIMEOUT) {
                startSpeakerSearch();
            } else if (googlePlayMusicManager.hasNextTrack()) {
                openMainMenu();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled check still hides the progress view, because onPostExecute will not run.
            hideProgress();
            super.onCancelled();
        }
    }
}

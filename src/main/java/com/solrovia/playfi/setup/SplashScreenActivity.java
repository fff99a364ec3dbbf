/*
 * Runs the app's launch screen. On first run it shows a licence dialog whose acceptance is stored
 * in shared preferences. After that, proceedWithStartup chains an optional registration prompt,
 * the coarse-location permission request, a location-services check and a Wi-Fi check before
 * device discovery starts. searchForDevices then polls on a background thread once a second and
 * routes the user to a setup screen, the nothing-found screen or the main menu. That thread and
 * the UI thread share the volatile exiting and wifiScreenShowing flags, and the thread hands work
 * back to the UI thread through SplashHandler.
 */
package com.solrovia.playfi.setup;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.DefaultModelHolder;
import com.solrovia.playfi.PlayFiActivityWithOptions;
import com.solrovia.playfi.ActivityLauncher.TransitionType;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.SpeakerModel;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.solrovia.playfi.sdk.update.UpdateManager;
import com.solrovia.playfi.sdk.update.UpdateType;
import com.solrovia.playfi.widget.RuntimePermissionsCallbacks;
import com.solrovia.playfi.widget.RuntimePermissionsHelper;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;

/**
 * Dialog button handlers, permission callbacks and onResume all call proceedWithStartup again, so
 * it can run several times per launch; the per-instance flags below decide which step it resumes
 * at.
 */
public class SplashScreenActivity extends PlayFiActivityWithOptions
{
    /**
     * Set by onDestroy, back press or rejecting the licence. The search thread checks it at each
     * one-second step and returns, so it starts no navigation once the screen is leaving. It is
     * volatile because the worker thread reads it.
     */
    private volatile boolean exiting;
    /**
     * True while EnableWifiActivity is expected to be on screen, and the search thread keeps
     * sleeping while it is set. It is cleared by any later onResume or by result 4001 or 4003.
     */
    private volatile boolean wifiScreenShowing;
    /**
     * DeviceManager singleton. It provides discovery start and stop, the PCD connection state and
     * the discovered-device list that routing counts.
     */
    private DeviceManager deviceRegistry;
    /**
     * True only until the end of the first onResume. That first resume therefore neither clears
     * wifiScreenShowing nor opens the Wi-Fi screen itself, because proceedWithStartup handles that
     * case.
     */
    private boolean initialLaunch;
    /**
     * Counts seconds the search thread spends waiting on the Wi-Fi screen during the discovery
     * wait.
     */
    private int updateInfoWaits;
    private boolean eulaAccepted;
    /**
     * Keeps the registration prompt to at most one showing per activity instance, even though
     * proceedWithStartup is re-entered from that prompt's own button.
     */
    private boolean nagScreenShown;
    /**
     * Set when the user picks the register button and the browser opens; the next onResume then
     * resumes startup.
     */
    private boolean nagRegisterSelected;
    /**
     * Set when the user goes to system location settings; onResume reruns startup with search
     * enabled on return.
     */
    private boolean restartOnResume;

    private ApplicationSingleton appSettings;
    private RuntimePermissionsHelper permissionRequester;

    protected boolean active = true;

    private final String logTag = "com.solrovia.playfi";
    private final String logPrefix = "SplashScreenActivity - ";

    // handler for updating the UI
    private SplashHandler splashHandler;

    /**
     * Resets the per-launch flags and builds the handler and permission helper. It then shows the
     * licence dialog, or goes straight to startup with search enabled if acceptance was stored
     * earlier.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AppLog.verbose(logTag, logPrefix + "onCreate()");

        initialLaunch = true;
        updateInfoWaits = 0;
        exiting = false;
        nagScreenShown = false;
        nagRegisterSelected = false;
        restartOnResume = false;

        // A NullPointerException thrown by the superclass onCreate is logged and creation
        // continues.
        try
        {
            super.onCreate(savedInstanceState);
        }
        catch(NullPointerException e)
        {
            AppLog.error(logTag, logPrefix + e.getMessage());
        }

        setContentView(R.layout.splash_screen_layout);

        // The handler is created here on the UI thread, so messages posted by the search thread
        // run navigateAfterSearch on that thread.
        splashHandler = new SplashHandler(this);

        appSettings = ApplicationSingleton.getInstance();
        deviceRegistry = DeviceManager.getInstance();

        // All three outcomes continue startup. Granting keeps search enabled. Denial or a declined
        // rationale shows a toast and continues with bSearch false, which skips discovery; the
        // search thread then only waits for devices the controller already reports.
        RuntimePermissionsCallbacks permissionCallbacks = new RuntimePermissionsCallbacks()
        {
            @Override
            public void onPermissionsGranted()
            {
                AppLog.verbose(logTag, logPrefix + "Permission - onRuntimePermissionsGranted");
                proceedWithStartup(true);
            }

            @Override
            public void onPermissionsDenied()
            {
                AppLog.verbose(logTag, logPrefix + "Permission - onRuntimePermissionsDenied");

                Toast.makeText(getApplicationContext(), R.string.Runtime_Permission_Denied_Location, Toast
                        .LENGTH_SHORT)
                        .show();

                proceedWithStartup(false);
            }

            @Override
            public void onRationaleDeclined()
            {
                AppLog.verbose(logTag, logPrefix + "Permission - onRuntimePermissionsRationaleCanceled");

                Toast.makeText(getApplicationContext(), R.string.Runtime_Permission_Denied_Location, Toast
                        .LENGTH_SHORT)
                        .show();

                proceedWithStartup(false);
            }
        };

        // The helper is bound to the coarse-location permission. onRequestPermissionsResult
        // forwards the system's answer to it, and it answers through the callbacks above.
        permissionRequester = new RuntimePermissionsHelper(this, Manifest.permission
                .ACCESS_COARSE_LOCATION, permissionCallbacks, true, "com.solrovia.playfi.setup.SplashScreenActivity");

        // Same preference file and key that the licence dialog's OK button writes. The default of
        // false means a fresh install always sees the dialog.
        SharedPreferences sharedPref = this.getSharedPreferences("com.polk.playfi" + ".applicationpreferences",
                Context.MODE_PRIVATE);
        eulaAccepted = sharedPref.getBoolean("userAlreadyAgreedToEULA", false);

        if(!eulaAccepted)
        {
            showEulaDialog();
        }
        else
        {
            proceedWithStartup(true);
        }
    }

    /**
     * Forwarding is required, or the helper never learns the outcome and startup stays stopped at
     * the permission step.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume()
    {
        AppLog.verbose(logTag, logPrefix + "onResume()");
        super.onResume();

        // After the first resume, any return to this screen is taken to mean the Wi-Fi screen has
        // gone away.
        if(!initialLaunch)
        {
            AppLog.verbose("temp3", "WIFI enabled - setting mAwayFromActivity to false!");
            wifiScreenShowing = false;
        }

        // Rechecks Wi-Fi on every later resume. Because the flag was just cleared, a connection
        // that is still unusable reopens EnableWifiActivity and sets the flag again.
        if(!isWifiEnabled() && !wifiScreenShowing && !initialLaunch)
        {
            AppLog.verbose("temp3", "WIFI disabled - going to enable wifi page");
            wifiScreenShowing = true;
            Intent enableWifiActivityIntent = new Intent(getApplicationContext(), EnableWifiActivity.class);

            startActivityForResult(enableWifiActivityIntent, 0);
        }

        // Returning from the registration browser or from location settings resumes startup with
        // search enabled. Both flags are cleared first so a later resume does not start it again.
        if(nagRegisterSelected || restartOnResume)
        {
            AppLog.debug(logTag, logPrefix + "onResume() mbNagScreenPositiveSelected: " + nagRegisterSelected + ", " +
                    "mbKickoffAppOnReturn: " + restartOnResume);
            restartOnResume = false;
            nagRegisterSelected = false;
            proceedWithStartup(true);
        }

        // Cleared last, so on the first resume after onCreate the checks above are skipped.
        initialLaunch = false;
    }

    @Override
    public void onDestroy()
    {
        AppLog.verbose(logTag, logPrefix + "onDestroy()");

        // Stops the search thread at its next one-second check, so it starts no activity for a
        // destroyed screen.
        exiting = true;

        super.onDestroy();
    }

    /**
     * Re-inflates the same layout for portrait or landscape. Any other orientation value is only
     * logged, and the superclass is told of the change in every case.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // re-inflate the layout for a landscape or portrait orientation
        if((Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) || Configuration.ORIENTATION_PORTRAIT == newConfig.orientation)
        {
            setContentView(R.layout.splash_screen_layout);
        }
        else
        {
            AppLog.error(logTag, logPrefix + "the configuration was changed to something other than landscape or portrait?!!");
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Back leaves through the main menu. It marks exiting so the search thread stops, passes the
     * ExitApplication flag in the bundle and finishes this screen.
     */
    @Override
    public void onBackPressed()
    {
        exiting = true;

        Bundle exitBundle = new Bundle();
        exitBundle.putBoolean("com.solrovia.playfi.ExitApplication", true);
        navigateToMainMenuWithTransitionAndBundle(TransitionType.DEVICE_DEFAULT, exitBundle);

        finish();
    }

    /**
     * Result 4001 is passed on through setResult and goes straight to the main menu without
     * animation. Result 4003 only clears the Wi-Fi flag, so a waiting search thread moves on.
     * Other result codes change nothing here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        AppLog.verbose(logTag, logPrefix + "onActivityResult called " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == 4001)
        {
            wifiScreenShowing = false;
            setResult(4001);
            navigateToMainMenuWithTransition(TransitionType.NO_ANIMATION);
            finish();
        }
        else if(resultCode == 4003)
        {
            wifiScreenShowing = false;
        }
    }

    /**
     * Returns true only when startup is complete, Wi-Fi is connected or connecting, and
     * isPcdConnected is false. For example, connected Wi-Fi while isPcdConnected is true returns
     * false, and so does any state before isStartupComplete is true.
     */
    private boolean isWifiEnabled()
    {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean bConnected = wifi.isConnected();
        boolean bConnecting = wifi.isConnectedOrConnecting();

        AppLog.verbose("temp3", "isWifiEnabled() - bConnected: " + bConnected + " bConnecting " + bConnecting);

        boolean bReturn = true;

        // If a NullPointerException is thrown inside the check, the initial value true is
        // returned.
        try
        {
            if((appSettings.isStartupComplete()) && (bConnecting | bConnected))
            {
                if(deviceRegistry.isPcdConnected())
                {
                    AppLog.verbose("temp3", "isWifiEnabled - return false (PCD)");
                    bReturn = false;
                }
                else
                {
                    AppLog.verbose("temp3", "isWifiEnabled - return true");
                    bReturn = true;
                }
            }
            else
            {
                AppLog.verbose("temp3", "isWifiEnabled - return false");
                bReturn = false;
            }
        }
        catch(NullPointerException e)
        {
        }

        return bReturn;
    }

    /**
     * Builds a non-cancelable licence dialog whose HTML message ends in a coloured link. OK stores
     * acceptance and continues startup; Disagree leaves the same way as the back button.
     */
    private void showEulaDialog()
    {
        AlertDialog.Builder eulaAlertBuilder = new AlertDialog.Builder(this);
        eulaAlertBuilder.setTitle
                (String.format(getResources().getString(R.string.App_Name_Application), getResources().getString(R.string.App_Name)) + "\n" + getResources().getString(R.string.End_User_License_Agreement));

        eulaAlertBuilder
                .setMessage(Html.fromHtml(
                        getResources()
                                .getString(R.string.By_selecting_OK_below_you_agree_to_the_terms_set_forth_in_the) +
                                "<font color=\"" + getResources().getColor(R.color.splash_screen_eula_url_color) + "\">" +
                                "  <a href=\"https://eula.example/app.html\">" +
                                getResources().getString(R.string.End_User_License_Agreement) + "</a></font>."));

        // OK sits in the negative-button slot. Its handler saves acceptance with apply, which
        // writes in the background, then continues startup with search enabled.
        eulaAlertBuilder.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                SharedPreferences sharedPref = getSharedPreferences("com.polk.playfi" + ".applicationpreferences",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor applicationPreferenceEditor = sharedPref.edit();
                applicationPreferenceEditor.putBoolean("userAlreadyAgreedToEULA", true);
                applicationPreferenceEditor.apply();

                proceedWithStartup(true);
            }
        });

        // Disagree sits in the positive-button slot and exits exactly as onBackPressed does.
        eulaAlertBuilder.setPositiveButton(R.string.Disagree, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                exiting = true;

                Bundle exitBundle = new Bundle();
                exitBundle.putBoolean("com.solrovia.playfi.ExitApplication", true);
                navigateToMainMenuWithTransitionAndBundle(TransitionType.DEVICE_DEFAULT, exitBundle);

                finish();
            }
        });

        // The dialog cannot be closed with back or an outside tap. The key listener consumes the
        // first press of the search key (repeat count 0), so that key does nothing.
        eulaAlertBuilder.setCancelable(false);
        eulaAlertBuilder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Eat SEARCH BUTTON
                return ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0));
            }
        });

        // show creates the dialog's views so the message TextView can be found. LinkMovementMethod
        // makes the link in the HTML message respond to taps.
        AlertDialog eulaAlert = eulaAlertBuilder.show();
        TextView eulaAlertText = (TextView) eulaAlert.findViewById(android.R.id.message);
        eulaAlertText.setMovementMethod(LinkMovementMethod.getInstance());

        eulaAlert.show();
    }

    /**
     * Returns true only if it displayed the registration prompt. That needs a non-null default
     * model that is one of the two models tested, and a stored NAG_SCREEN_DISPLAY_COMPLETE flag
     * still false. proceedWithStartup uses the result to stop and wait for a button.
     */
    private boolean showNagScreen()
    {
        boolean bResult = false;
        int nNeutralButtonText = 0;
        int nPositiveButtonText = 0;
        int nTitleId = 0;
        int nMessageId = 0;
        String nagRegisterUrl = null;
        // The concatenated key matches the one the button handlers below write, so marking the
        // prompt complete there suppresses it here on later launches.
        boolean bNagScreenDisplayComplete = appSettings.getBooleanPref("com.solrovia" + "" + "" + "" + ".playfi" +
                ".preference.NAG_SCREEN_DISPLAY_COMPLETE", false);

        if(null != DefaultModelHolder.defaultModel)
        {
            if(((SpeakerModel.DEFINITIVE == DefaultModelHolder.defaultModel) || (SpeakerModel.POLK_OMNI ==
                    DefaultModelHolder.defaultModel)) && !bNagScreenDisplayComplete)
            {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.NagScreen_AlertDialogStyle);
                alertBuilder.setCancelable(false);
                alertBuilder.setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                    {
                        // Eat SEARCH BUTTON
                        return ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0));
                    }
                });

                // Both models use the Quick_Register label. They differ in the dismiss label,
                // title, message and registration address.
                if(SpeakerModel.DEFINITIVE == DefaultModelHolder.defaultModel)
                {
                    nNeutralButtonText = R.string.Quick_Register;
                    nPositiveButtonText = R.string.Later;
                    nTitleId = R.string.Definitive_Nag_Screen_Title;
                    nMessageId = R.string.Definitive_Nag_Screen_Message;
                    nagRegisterUrl = "http://registration.example/quick-register-a";
                }
                else if(SpeakerModel.POLK_OMNI == DefaultModelHolder.defaultModel)
                {
                    nNeutralButtonText = R.string.Quick_Register;
                    nPositiveButtonText = R.string.Not_Now;
                    nTitleId = R.string.Polk_Nag_Screen_Title;
                    nMessageId = R.string.Polk_Nag_Screen_Message;
                    nagRegisterUrl = "http://registration.example/quick-register-b";
                }

                alertBuilder.setTitle(nTitleId);
                alertBuilder.setMessage(nMessageId);

                // Copied into final locals so the anonymous listener can capture them.
                final SplashScreenActivity activity = this;
                final String url = nagRegisterUrl;
                // Register marks the prompt permanently complete, sets nagRegisterSelected and
                // opens the address. Startup resumes from onResume when the user returns, not from
                // this handler.
                alertBuilder.setNeutralButton(nNeutralButtonText, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        AppLog.debug(logTag, logPrefix + "NAG SCREEN - REGISTER");

                        nagRegisterSelected = true;

                        appSettings.putBooleanPref("com.solrovia.playfi.preference.NAG_SCREEN_DISPLAY_COMPLETE",
                                true);
                        ApplicationSingleton.openUri((Activity) activity, Uri.parse(url));
                    }
                });

                // Dismissing increments a stored skip count and continues startup. The third
                // dismissal marks the prompt complete: counts going 0 to 1 and 1 to 2 leave it
                // showing on the next launch, while 2 to 3 sets the flag.
                alertBuilder.setPositiveButton(nPositiveButtonText, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        int nNagScreenSkipCount = appSettings.getIntPref("com.solrovia" +
                                ".playfi.preference.NAG_SCREEN_SKIP_COUNT", 0);
                        nNagScreenSkipCount++;

                        AppLog.debug(logTag, logPrefix + "NAG SCREEN - LATER - skip count: " + nNagScreenSkipCount);

                        appSettings.putIntPref("com.solrovia" + "" + "" + "" + ".playfi" +
                                ".preference.NAG_SCREEN_SKIP_COUNT", nNagScreenSkipCount);

                        if(nNagScreenSkipCount >= 3)
                        {
                            appSettings.putBooleanPref("com.solrovia" + "" + "" + "" + ".playfi" +
                                    ".preference.NAG_SCREEN_DISPLAY_COMPLETE", true);
                        }

                        proceedWithStartup(true);
                    }
                });

                // show comes first so the message view exists, and then its text is centred.
                AlertDialog alert = alertBuilder.show();
                TextView alertText = (TextView) alert.findViewById(android.R.id.message);
                alertText.setGravity(Gravity.CENTER_HORIZONTAL);
                alert.show();

                bResult = true;
            }
        }

        return bResult;
    }

    /**
     * Shown when the permission is held but location services are off on API 23 and above. Enable
     * sets restartOnResume and opens system location settings, so onResume reruns startup. Cancel
     * continues startup without discovery.
     */
    private void showLocationDialog()
    {
        AlertDialog.Builder locationAlertBuilder = new AlertDialog.Builder(this);
        locationAlertBuilder.setTitle(R.string.Location);
        locationAlertBuilder.setMessage(R.string.Runtime_Permission_Setup_Requirement);

        locationAlertBuilder.setCancelable(false);
        locationAlertBuilder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Eat SEARCH BUTTON
                return ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0));
            }
        });

        locationAlertBuilder.setPositiveButton(R.string.Enable, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                restartOnResume = true;
                Intent enableIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(enableIntent);
            }
        });

        locationAlertBuilder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        proceedWithStartup(false);
                    }
                });

        locationAlertBuilder.show();
    }

    /**
     * Single entry point for the startup steps, run in this order: registration prompt,
     * permission, location services, discovery, Wi-Fi screen, search thread. A step that must wait
     * for the user returns, and a callback or onResume calls this method again.
     */
    private void proceedWithStartup(boolean bSearch)
    {
        // *** Show the registration nag screen first, if needed
        if(!nagScreenShown && showNagScreen())
        {
            AppLog.debug(logTag, logPrefix + "showing NAG SCREEN");
            nagScreenShown = true;
        }
        else
        {
            boolean bSearchForNotSetupDevices = appSettings.isSearchOnStartup();

            // Discovery runs only when the caller allows it and the startup-search setting is on.
            // In every other case the method goes straight to the Wi-Fi check.
            if(bSearch && bSearchForNotSetupDevices)
            {
                // When this returns false, startup stops here; the permission callbacks in
                // onCreate call this method again.
                if(!permissionRequester.checkAndRequestPermissions(R.string
                        .Runtime_Permission_Setup_Requirement))
                {
                    // RUNTIME PERMISSION NOT GRANTED YET
                    return;
                }

                // RUNTIME PERMISSION GRANTED!!!

                // Check to see if location is enabled
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if(!ApplicationSingleton.getInstance()
                            .isLocationEnabled())
                    {
                        AppLog.info(logTag, logPrefix + "!isLocationEnabled()");
                        showLocationDialog();

                        // RUNTIME PERMISSION GRANTED - LOCATION DISABLED!!!
                        return;
                    }
                }

                // RUNTIME PERMISSION GRANTED & LOCATION ENABLED!!!
                deviceRegistry.startDiscovery();
            }

            // The flag is set before the thread starts, so the thread sees it on its first pass
            // and waits for the Wi-Fi screen instead of counting down its timeouts.
            if(!isWifiEnabled())
            {
                wifiScreenShowing = true;
                Intent enableWifiActivityIntent = new Intent(getApplicationContext(), EnableWifiActivity.class);

                startActivityForResult(enableWifiActivityIntent, 0);
            }

            // Set up our search devices thread
            searchForDevices(bSearch);
        }
    }

    /**
     * Starts one thread that runs at most two rounds. With search on, each round polls discovered
     * devices up to 5 seconds, pausing while the Wi-Fi screen shows, and hands off to
     * SplashHandler on the first find. With search off, it first waits for the Wi-Fi screen to
     * close. Every round then polls controller devices for up to 7 seconds. A timeout starts round
     * two, then opens the nothing-found screen.
     */
    private void searchForDevices(final boolean searchEnabled)
    {
        final Thread searchThread = (new Thread(new Runnable()
        {
            // Belongs to the Runnable and is reset at the start of each round and before the
            // controller wait.
            int waitNumber = 0;
            int maxSearches = 2;

            public void run()
            {
                int numberSearch = 1;

                searchLoop:
                while(numberSearch <= maxSearches)
                {
                    AppLog.verbose("temp3", "numberSearch = " + numberSearch);
                    waitNumber = 0;

                    // *** Wait for device results
                    boolean bSearchForNotSetupDevices = appSettings.isSearchOnStartup();

                    AppLog.info(logTag, logPrefix + "bSearchForNotSetupDevices: " + bSearchForNotSetupDevices);

                    // Skipped entirely when search is off. Time spent on the Wi-Fi screen does not
                    // use up the 5-second budget, which only counts once that screen closes.
                    while(bSearchForNotSetupDevices && searchEnabled)
                    {
                        if(exiting)
                        {
                            return;
                        }
                        else if(wifiScreenShowing)
                        {
                            try
                            {
                                Thread.sleep(1000);
                                updateInfoWaits++;
                                AppLog.info("temp3", "mWaitForUpdateInfo: " + updateInfoWaits);
                            }
                            catch(InterruptedException e)
                            {
                                AppLog.error(logTag, logPrefix + " InterruptedException when trying to Thread.sleep in PowerOn ", e);
                            }
                        }
                        else if(waitNumber < 5)
                        {
                            try
                            {
                                Thread.sleep(1000);
                                waitNumber++;
                            }
                            catch(InterruptedException e)
                            {
                                AppLog.error(logTag, logPrefix + " InterruptedException when trying to Thread.sleep in PowerOn ", e);
                            }

                            // Any discovered device posts an empty message, so navigateAfterSearch
                            // picks the one-device or multiple-device screen on the UI thread; the
                            // thread ends here.
                            int registeredDevices	= deviceRegistry.getDiscoveredDevices().size();

                            if(registeredDevices > 0)
                            {
                                Message msg = splashHandler.obtainMessage();
                                splashHandler.sendMessage(msg);

                                return;
                            }
                        }
                        else
                        {
                            // After 5 one-second waits with nothing discovered, control falls
                            // through to the controller wait.
                            break;
                        }
                    }

                    // Reached with the flag still set only when the discovery loop was skipped; it
                    // waits for the Wi-Fi screen to close before timing begins.
                    if(!(bSearchForNotSetupDevices && searchEnabled) && wifiScreenShowing)
                    {
                        while(true)
                        {
                            AppLog.debug(logTag, logPrefix + "Looping on Wifi Screen");

                            if(exiting)
                            {
                                return;
                            }
                            else if(wifiScreenShowing)
                            {
                                try
                                {
                                    Thread.sleep(1000);
                                }
                                catch(InterruptedException e)
                                {
                                    AppLog.error(logTag, logPrefix + " InterruptedException when trying to Thread.sleep in PowerOn ", e);
                                }
                            }
                            else
                            {
                                break;
                            }
                        }
                    }

                    // *** Wait up to 7 more seconds
                    waitNumber = 0;
                    // This phase counts devices known to PlayFiController, not discovered ones. A
                    // NullPointerException while reading them counts as zero and the wait
                    // continues.
                    int registeredDevices = 0;

                    while(registeredDevices <= 0)
                    {
                        if(exiting)
                        {
                            return;
                        }
                        else if(waitNumber >= 7)
                        {
                            // *** Timeout - no devices detected - retry the search once (two total) or finish
                            if(numberSearch == maxSearches)
                            {
                                Intent intent = new Intent(getApplicationContext(), SetupNothingFoundToSetupActivity.class);
                                // FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target
                                // to the started screen, so its result goes to whoever launched
                                // the splash screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

                                if(!exiting)
                                {
                                    startActivity(intent);
                                }

                                finish();
                                return;
                            }

                            numberSearch++;
                            // Jumps to the top of the outer loop, which resets waitNumber and
                            // rereads the startup-search setting.
                            continue searchLoop;
                        }

                        try
                        {
                            Thread.sleep(1000);
                            waitNumber++;
                        }
                        catch(InterruptedException e)
                        {
                            AppLog.error(logTag, logPrefix + " InterruptedException when trying to Thread.sleep in PowerOn ", e);
                        }

                        try
                        {
                            registeredDevices	= PlayFiController.getInstance().getDevices().size();
                        }
                        catch(NullPointerException npe)
                        {
                            AppLog.error(logTag, logPrefix + "NullPointerException when getting number of devices???");
                            registeredDevices = 0;
                        }
                    }

                    // Once the controller reports a device, a pending update (any status but
                    // NO_UPDATE for a null device) sends the user to the main menu with the
                    // UpdateAvailable flag. Discovery is stopped on both paths.
                    if(UpdateManager.getInstance().getUpdateStatusFor((Device) null) != UpdateType.NO_UPDATE && !exiting)
                    {
                        Bundle updateBundle = new Bundle();
                        updateBundle.putBoolean("com.solrovia.playfi.UpdateAvailable", true);
                        navigateToMainMenu(updateBundle);
                        deviceRegistry.stopDiscovery();
                        finish();
                        return;
                    }

                    deviceRegistry.stopDiscovery();
                    if(!exiting)
                    {
                        navigateToMainMenuWithTransition(TransitionType.DEVICE_DEFAULT);
                    }
                    // finish runs even when exiting, and the return ends the outer loop, so a
                    // round that finds controller devices is always the last.
                    finish();
                    return;
                }
            }
        }));

        searchThread.start();
    }

    /**
     * Runs on the UI thread through SplashHandler and rereads the discovered count. One device
     * opens the single-device screen and more than one opens the multiple-device screen, each
     * finishing this one; a count of zero starts nothing and leaves the screen open.
     */
    private void navigateAfterSearch()
    {
        if(!exiting)
        {
            int registeredDevices	= deviceRegistry.getDiscoveredDevices().size();

            if(registeredDevices == 1)
            {
                Intent intent = new Intent(getApplicationContext(), SetupOneDeviceDetectedActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                finish();
            }
            else if(registeredDevices > 1)
            {
                Intent intent = new Intent(getApplicationContext(), SetupMultipleDevicesDetectedActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a destroyed
     * activity reachable. If the activity has been collected, the message is ignored. The
     * no-argument Handler constructor binds it to the looper of the thread that creates it, here
     * the UI thread.
     */
    private static class SplashHandler extends Handler
    {
        private final WeakReference<SplashScreenActivity> activityRef;

        private SplashHandler(SplashScreenActivity activity)
        {
            super();

            activityRef = new WeakReference<SplashScreenActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            SplashScreenActivity activity = activityRef.get();

            if(null != activity)
            {
                activity.navigateAfterSearch();
            }
        }
    }
}

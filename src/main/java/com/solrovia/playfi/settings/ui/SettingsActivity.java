/*
 * Hosts the settings screens in one fragment container and switches among them in response to
 * local broadcasts, such as those AboutFragment sends. A single receiver is registered in onCreate
 * and unregistered in onDestroy, so broadcasts still arrive while paused. Those are queued in
 * pendingIntents and resent from onResume once resumed is true. Each screen change replaces the
 * container's fragment and pushes a named back stack entry. Back presses pop entries until one
 * remains and then finish the activity, while some actions start setup, check for updates or open
 * a web page instead.
 */
package com.solrovia.playfi.settings.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.solrovia.playfi.sdk.update.UpdateManager;
import com.solrovia.playfi.sdk.update.UpdateType;
import com.solrovia.playfi.setup.SetupPowerOnActivity;
import com.polk.playfi.R;

import java.util.ArrayList;

/**
 * An Activity used to change the application's settings.
 */
@Deprecated
public class SettingsActivity extends PlayFiAppCompatActivityWithMasterVolume {

    private FragmentManager fragmentManager;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Registered in onCreate for all ten settings actions.
     */
    private BroadcastReceiver fragmentChangeReceiver;
    /**
     * Broadcasts received while not resumed, kept in arrival order and cleared after being resent
     * in onResume.
     */
    private ArrayList<Intent> pendingIntents = new ArrayList<>();
    /**
     * True only between onResume and onPause, and decides whether the receiver acts on a broadcast
     * or queues it.
     */
    private boolean resumed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_activity);
        fragmentManager = getSupportFragmentManager();

        // Only a fresh start shows the settings fragment. After recreation the fragment manager
        // restores the existing stack, and adding another fragment would duplicate it.
        if (savedInstanceState == null) {
            startSpeakerSearch();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.playfi.settings.settings_fragment");
        intentFilter.addAction("com.solrovia.playfi.settings.about_fragment");
        intentFilter.addAction("com.solrovia.playfi.settings.troubleshooting_fragment");
        intentFilter.addAction("com.solrovia.playfi.settings.licenses_fragment");
        intentFilter.addAction("com.solrovia.playfi.settings.advanced_settings_fragment");
        intentFilter.addAction("com.solrovia.playfi.settings.add_device_activity");
        intentFilter.addAction("com.solrovia.playfi.settings.update_system");
        intentFilter.addAction("com.solrovia.playfi.settings.end_user_license_agreement");
        intentFilter.addAction("com.solrovia.playfi.settings.faq");
        intentFilter.addAction("com.solrovia.playfi.settings.exit_application");

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        fragmentChangeReceiver = new FragmentChangeReceiver();
        localBroadcastManager.registerReceiver(fragmentChangeReceiver, intentFilter);
    }

    /**
     * Each call replaces the container's fragment and records a back stack entry named by the tag,
     * which onBackPressed later pops. commit is asynchronous, so the change lands after this
     * method returns.
     */
    private void showFragment(Fragment fragment, String tag) {
        // Add the Fragment to the stack
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, fragment, tag);

        // Add to the back stack, without a transition
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.setTransition(0);

        fragmentTransaction.commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent() calls see it instead of the one that
        // started the activity.
        setIntent(intent);
    }

    /**
     * Switches fragments or starts actions on local broadcasts; while this Activity
     * is not resumed, the broadcasts are queued and sent again on resume.
     */
    private class FragmentChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Queued intents are resent in onResume, which sets resumed first so they are handled
            // then rather than queued again.
            if (!resumed) {
                pendingIntents.add(intent);
            } else {
                // Switching on a null string throws, but intents reach this receiver only by
                // matching an action in the filter, so the action is non-null.
                switch (intent.getAction()) {
                    case "com.solrovia.playfi.settings.settings_fragment":
                        startSpeakerSearch();
                        break;
                    case "com.solrovia.playfi.settings.about_fragment":
                        onPermissionsGranted();
                        break;
                    case "com.solrovia.playfi.settings.troubleshooting_fragment":
                        onPermissionsDenied();
                        break;
                    case "com.solrovia.playfi.settings.licenses_fragment":
                        onRationaleDeclined();
                        break;
                    case "com.solrovia.playfi.settings.advanced_settings_fragment":
                        showAdvancedSettingsFragment();
                        break;
                    case "com.solrovia.playfi.settings.add_device_activity":
                        openAddDeviceActivity();
                        break;
                    case "com.solrovia.playfi.settings.update_system":
                        checkForUpdates();
                        break;
                    case "com.solrovia.playfi.settings.end_user_license_agreement":
                        showEula();
                        break;
                    case "com.solrovia.playfi.settings.faq":
                        showFaq();
                        break;
                    case "com.solrovia.playfi.settings.exit_application":
                        exitApplication();
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Shows the settings fragment
     */
    private void startSpeakerSearch() {
        Fragment fragment = new SettingsFragment();
        showFragment(fragment, "SettingsFragment");
    }

    /**
     * Shows the about fragment
     */
    private void onPermissionsGranted() {
        Fragment fragment = new AboutFragment();
        showFragment(fragment, "AboutFragment");
    }

    /**
     * Shows the troubleshooting fragment
     */
    private void onPermissionsDenied() {
        Fragment fragment = new TroubleshootingFragment();
        showFragment(fragment, "TroubleshootingFragment");
    }

    /**
     * Shows the licenses fragment
     */
    private void onRationaleDeclined() {
        Fragment fragment = new LicensesFragment();
        showFragment(fragment, "LicensesFragment");
    }

    /**
     * Shows the advanced settings fragment
     */
    private void showAdvancedSettingsFragment() {
        Fragment fragment = new AdvancedSettingsFragment();
        showFragment(fragment, "AdvancedSettingsFragment");
    }

    /**
     * Open the setup activity
     */
    private void openAddDeviceActivity() {

        // Check for Wi-Fi connection
        if (!controllerSdk.isWifiConnected()) {
            showWifiDialog();
            return;
        }

        // Setup is busy, ask the user to wait
        if (controllerSdk.numberOfZonesAttemptingToPair() != 0) {
            // A nonzero count of zones pairing means setup is already under way, so the user is
            // asked to wait instead.
            Toast.makeText(getApplicationContext(), R.string.Please_Wait,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Reached only with Wi-Fi connected and no zone pairing; request code 0 is used for the
        // result.
        Intent intent = new Intent(getApplicationContext(), SetupPowerOnActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Checks for speaker software updates
     */
    private void checkForUpdates() {

        // Checking needs Wi-Fi and at least one known device; otherwise a dialog is shown and
        // nothing is checked.
        UpdateManager updateManager = UpdateManager.getInstance();

        // Check for Wi-Fi connection
        if (!controllerSdk.isWifiConnected()) {
            showWifiDialog();

        } else {

            // A null device list counts the same as an empty one.
            if (controllerSdk.getDevices() == null || controllerSdk.getDevices().size() < 1) {
                showNoSpeakersDialog();

            } else {
                // Check for update
                UpdateType updateType = updateManager.getUpdateStatusFor(null);

                // Any status other than NO_UPDATE sends the user to the main menu, with the
                // update-available flag set in the arguments.
                if (updateType != UpdateType.NO_UPDATE) {
                    Bundle args = new Bundle();
                    args.putBoolean("com.solrovia.playfi.UpdateAvailable", true);
                    navigateToMainMenu(args);
                } else {
                    Toast.makeText(getApplicationContext(),
                            R.string.Software_Up_To_Date_Verbose, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Open the EULA in the phone's Web Browser
     */
    private void showEula() {
        // The getInstance result is unused. openUri is called statically with this activity and a
        // hard-coded page.
        ApplicationSingleton.getInstance();
        ApplicationSingleton.openUri(this, Uri.parse("https://vendor.example/eula/brand.html"));
    }

    /**
     * Open the FAQ in the phone's Web Browser
     */
    private void showFaq() {
        Uri faq = Uri.parse("https://vendor.example/support/brand/faq_home.html");
        ApplicationSingleton.getInstance();
        ApplicationSingleton.openUri(this, faq);
    }

    @Override
    public void onBackPressed() {
        // The first entry is the settings fragment pushed in onCreate, and popping it would leave
        // the container empty. With one entry or none, the activity finishes instead.
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();

        if (backStackEntryCount > 1) {
            String entry = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();

            switch (entry) {
                case "AboutFragment":
                    break;

                default:
                    break;
            }

            // Pops synchronously, so the previous fragment is shown again before this method
            // returns.
            fragmentManager.popBackStackImmediate();
        } else {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before resending so the receiver handles the replayed intents rather than queuing
        // them again. LocalBroadcastManager delivers them later on the main thread, so clearing
        // the list after the loop does not race with the receiver adding to it.
        resumed = true;
        for (Intent intent : pendingIntents) {
            localBroadcastManager.sendBroadcast(intent);
        }
        pendingIntents.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here until the next onResume, incoming broadcasts are queued.
        resumed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate. Intents still queued and not yet resent are
        // dropped with the activity.
        localBroadcastManager.unregisterReceiver(fragmentChangeReceiver);
    }
}

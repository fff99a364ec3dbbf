/*
 * Hosts the Alexa setup screens and runs the Login with Amazon flow that links a speaker to Alexa.
 * Screens are switched by local broadcasts caught in one receiver, which queues them while the
 * activity is paused and replays them in onResume. A setup-device broadcast starts a chain:
 * RequestMetadataTask fetches product metadata from the device, loginWithAmazon requests an
 * authorization code, and AuthorizeListenerImpl passes that code to AuthorizeProductTask.
 * AuthorizeProductTask hands the code to the device and waits for registration before the
 * things-to-try screen is shown. The selected device and the progress dialog are shared between
 * these steps.
 */
package com.solrovia.playfi.alexa.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ScopeFactory;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.solrovia.playfi.ActivityLauncher;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.PlayFiAppCompatActivityWithOptions;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.Readiness;
import com.solrovia.playfi.widget.SearchableFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AlexaActivity extends PlayFiAppCompatActivityWithOptions {
    private final static String LOG_TAG = "AlexaActivity - Amazon";

    /**
     * Each fragment is added with its tag also used as its back-stack entry name, so a back-stack
     * entry name can be looked up with findFragmentByTag.
     */
    private FragmentManager fragmentManager;
    /**
     * Devices handed over by the PlayFi setup flow; null when the activity was not started from
     * setup, in which case refreshState treats setup as complete.
     */
    private ArrayList<Device> playFiSetupDeviceList;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Request context for Login with Amazon; it holds the listener that receives authorization
     * results and must see onResume to deliver them.
     */
    private RequestContext authorizationManager;
    /**
     * True only between onResume and onPause; the receiver checks it to decide whether to act now
     * or queue the intent.
     */
    private boolean resumed;
    /**
     * Broadcasts that arrived while paused, kept in arrival order and re-sent once on the next
     * onResume.
     */
    private final ArrayList<Intent> pendingIntents = new ArrayList<>();
    /**
     * Device being signed in; set by loginWithAmazon and read and cleared when the authorization
     * succeeds.
     */
    private Device selectedDevice;
    private ProgressDialog progressDialog;
    private BroadcastReceiver broadcastReceiver;
    @Override
    protected boolean isServiceRootActivated() {
        return true;
    }

    /**
     * A back press pops one fragment when more than one entry is on the back stack, and otherwise
     * leaves for the main menu and finishes this activity.
     */
    @Override
    public void onBackPressed() {
        int stackEntryCount = fragmentManager.getBackStackEntryCount();
        if (stackEntryCount > 1) {
            // The top back-stack entry's name equals its fragment tag, so the visible fragment can
            // be found from it.
            String peekTag = fragmentManager.getBackStackEntryAt(stackEntryCount - 1).getName();
            final Fragment fragment = fragmentManager.findFragmentByTag(peekTag);

            // A fragment that reports it is not ready swallows the back press completely, and
            // nothing is popped.
            boolean isReady = true;
            if (fragment instanceof Readiness) {
                isReady = ((Readiness) fragment).isReady();
            }

            if (isReady) {
                if (fragment instanceof SearchableFragment) {
                    // A paused searchable fragment has left its custom view in the action bar, so
                    // that view is turned off before the pop; the options menu is then rebuilt for
                    // the fragment beneath.
                    if (((SearchableFragment) fragment).isPaused()) {
                        ActionBar actionBar = getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.setDisplayShowCustomEnabled(false);
                        }
                    }

                    fragmentManager.popBackStackImmediate();
                    supportInvalidateOptionsMenu();
                } else {
                    switch (peekTag) {
                        default:
                            break;
                    }

                    fragmentManager.popBackStackImmediate();
                }
            }
        } else {
            goToMainMenu(false);
        }
    }

    /**
     * The flag passed in tells the main menu whether it is reached after setup finished; the
     * activity then finishes unless it is already finishing, so it does not stay behind the menu.
     */
    private void goToMainMenu(boolean fromSetupComplete) {
        Bundle extras = new Bundle();
        extras.putBoolean("com.solrovia.playfi.ResetToMainMenu", fromSetupComplete);
        navigateToMainMenuWithTransitionAndBundle(ActivityLauncher.TransitionType.ZOOM_OUT, extras);

        if (!isFinishing()) {
            finishWithReason("goToMainMenu()");
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        AppLog.debug(LOG_TAG, "onCreate() + " + savedInstanceState);

        super.onCreate( savedInstanceState );
        setContentView( R.layout.generic_activity_no_footer );

        fragmentManager = getSupportFragmentManager();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Defaults to false when no extras are given, which sends the user to the plain Alexa
        // screen instead of the splash screen.
        boolean enteredFromPlayFiSetup = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            enteredFromPlayFiSetup = extras.getBoolean("com.solrovia.playfi.alexa.ui.entered_from_playfi_setup", false);
            // The setup device list arrives as a serialized extra and is passed on to the Alexa
            // and splash fragments.
            playFiSetupDeviceList = (ArrayList<Device>) extras.getSerializable("com.solrovia.playfi.alexa.ui.playfi_setup_device_list");
        }
        AppLog.debug(LOG_TAG, "onCreate() - enteredFromPlayFiSetup: " + enteredFromPlayFiSetup);

        // On recreation the fragment manager restores the back stack itself, so a first fragment
        // is only added on a fresh start to avoid stacking a duplicate.
        if (savedInstanceState == null) {
            if (enteredFromPlayFiSetup) {
                // From setup the splash screen starts with no device; later splash broadcasts are
                // ignored unless they carry one.
                showSplashScreenFragment(null, enteredFromPlayFiSetup);
            } else {
                handleInternetLost();
            }
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.playfi.alexa.ui.alexa_fragment");
        intentFilter.addAction("com.solrovia.playfi.alexa.ui.alexa_splash_screen_fragment");
        intentFilter.addAction("com.solrovia.playfi.alexa.ui.alexa_things_to_try_fragment");
        intentFilter.addAction("com.solrovia.playfi.alexa.ui.app_main_menu");
        intentFilter.addAction("com.solrovia.playfi.alexa.ui.intent_action_setup_device");
        intentFilter.addAction("com.solrovia.playfi.alexa.ui.pop_to_specified_tag");

        // Each action maps to one screen change or flow step. Fragment transactions are only
        // committed while resumed, since committing after the state has been saved throws; intents
        // seen earlier are queued instead.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (resumed) {
                    String action = intent.getAction();
                    switch (action) {
                        case "com.solrovia.playfi.alexa.ui.alexa_fragment": {
                            final boolean enteredFromPlayFiSetup = intent.getBooleanExtra("com.solrovia.playfi.alexa.ui.entered_from_playfi_setup", false);
                            showAlexaFragment(enteredFromPlayFiSetup);
                            break;
                        }
                        case "com.solrovia.playfi.alexa.ui.alexa_splash_screen_fragment": {
                            final Device device = (Device) intent.getSerializableExtra("com.solrovia.playfi.alexa.extra.playfi_device_serializable_arg");
                            final boolean enteredFromPlayFiSetup = intent.getBooleanExtra("com.solrovia.playfi.alexa.ui.entered_from_playfi_setup", false);
                            if (device != null) {
                                showSplashScreenFragment(device, enteredFromPlayFiSetup);
                            } else {
                                AppLog.debug("device was null on LAUNCH_ALEXA_SPLASH_SCREEN_FRAGMENT_INTENT_ACTION");
                            }
                            break;
                        }
                        case "com.solrovia.playfi.alexa.ui.alexa_things_to_try_fragment": {
                            final boolean enteredFromPlayFiSetup = intent.getBooleanExtra("com.solrovia.playfi.alexa.ui.entered_from_playfi_setup", false);
                            final boolean enableSignOut = intent.getBooleanExtra("com.solrovia.playfi.alexa.ui.extra.alexa_things_to_try_fragment_enable_sign_out", false);
                            final Device device = (Device) intent.getSerializableExtra("com.solrovia.playfi.alexa.ui.extra.alexa_things_to_try_fragment_device");
                            showThingsToTryFragment(enteredFromPlayFiSetup, enableSignOut, device);
                            break;
                        }
                        case "com.solrovia.playfi.alexa.ui.app_main_menu": {
                            final boolean fromSetupComplete = intent.getBooleanExtra("com.solrovia.playfi.alexa.ui.extra.app_main_menu", false);
                            goToMainMenu(fromSetupComplete);
                            break;
                        }
                        // Starting setup for a device begins with fetching its Alexa metadata; a
                        // broadcast without a device is only logged.
                        case "com.solrovia.playfi.alexa.ui.intent_action_setup_device": {
                            final Device device = (Device) intent.getSerializableExtra("com.solrovia.playfi.alexa.extra.playfi_device_serializable_arg");
                            if (device != null) {
                                notifyDeviceTakeover(device);
                            } else {
                                AppLog.debug("device was null on INTENT_ACTION_SETUP_DEVICE");
                            }
                            break;
                        }
                        // Pops back to the named fragment without removing it, so that fragment
                        // becomes the visible screen again.
                        case "com.solrovia.playfi.alexa.ui.pop_to_specified_tag": {
                            String popTag = intent.getStringExtra("com.solrovia.playfi.alexa.ui.pop_tag_arg");
                            popBackStackToTag(popTag);
                        }
                    }
                } else {
                    pendingIntents.add(intent);
                }
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        // The listener captures the setup flag read in onCreate, so every authorization result in
        // this activity uses that same value.
        authorizationManager = RequestContext.create(AlexaActivity.this);
        authorizationManager.registerListener(new AuthorizeListenerImpl(enteredFromPlayFiSetup));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the request context deliver an authorization result that finished while the user
        // was in the sign-in page.
        authorizationManager.onResume();
        // Set before the replay so the re-sent intents, which come back through the same receiver,
        // are handled rather than queued again. The list is cleared after the loop, since the loop
        // still iterates over it.
        resumed = true;
        for (Intent intent : pendingIntents) {
            AppLog.debug(LOG_TAG, "onResume() - Process pending intent [" + intent + "]");
            localBroadcastManager.sendBroadcast(intent);
        }
        pendingIntents.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        AppLog.debug(LOG_TAG, "onDestroy()");

        super.onDestroy();

        // Unregistering stops broadcasts reaching a destroyed activity, and dismissing the dialog
        // keeps it from outliving its window.
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }

        dismissProgressDialog();
    }

    /**
     * Does nothing when one entry or none is on the stack, so the root screen is never popped this
     * way; flag 0 keeps the tagged entry itself.
     */
    private void popBackStackToTag(String tag) {
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 1) {
            fragmentManager.popBackStackImmediate(tag, 0);
        }
    }

    /**
     * Replacing and adding to the back stack with the same tag keeps the tag-to-entry rule that
     * onBackPressed and popBackStackToTag depend on.
     */
    private void replaceFragment(Fragment frag, String tag) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragment_container, frag, tag);
        ft.addToBackStack(tag);
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.commit();
    }

    /**
     * Shows the plain Alexa screen with the setup flag off.
     */
    private void handleInternetLost() {
        showAlexaFragment(false);
    }

    private void showAlexaFragment(boolean enteredFromPlayFiSetup) {
        AlexaFragment alexaFragment = new AlexaFragment();

        Bundle extras = new Bundle();
        extras.putBoolean("com.solrovia.playfi.alexa.ui.entered_from_playfi_setup", enteredFromPlayFiSetup);
        extras.putSerializable("com.solrovia.playfi.alexa.ui.playfi_setup_device_list", playFiSetupDeviceList);
        alexaFragment.setArguments(extras);

        replaceFragment(alexaFragment, "AlexaFragment");
    }

    private void showSplashScreenFragment(Device device, boolean enteredFromPlayFiSetup) {
        AlexaSplashScreenFragment alexaSplashScreenFragment = new AlexaSplashScreenFragment();

        Bundle extras = new Bundle();
        extras.putSerializable("com.solrovia.playfi.alexa.extra.playfi_device_serializable_arg", device);
        extras.putSerializable("com.solrovia.playfi.alexa.ui.entered_from_playfi_setup", enteredFromPlayFiSetup);
        extras.putSerializable("com.solrovia.playfi.alexa.ui.playfi_setup_device_list", playFiSetupDeviceList);
        alexaSplashScreenFragment.setArguments(extras);

        replaceFragment(alexaSplashScreenFragment, "AlexaSplashScreenFragment");
    }

    private void showThingsToTryFragment(boolean enteredFromPlayFiSetup, boolean enableSignOut, Device device) {
        AlexaThingsToTryFragment alexaThingsToTryFragment = new AlexaThingsToTryFragment();

        Bundle extras = new Bundle();
        extras.putBoolean("com.solrovia.playfi.alexa.ui.entered_from_playfi_setup", enteredFromPlayFiSetup);
        extras.putBoolean("com.solrovia.playfi.alexa.ui.extra.alexa_things_to_try_fragment_enable_sign_out", enableSignOut);
        extras.putSerializable("com.solrovia.playfi.alexa.ui.extra.alexa_things_to_try_fragment_device", device);
        alexaThingsToTryFragment.setArguments(extras);

        replaceFragment(alexaThingsToTryFragment, "AlexaThingsToTryFragment");
    }

    /**
     * Records the device for the listener, then asks for an authorization code for the alexa:all
     * scope. The scope data has the shape {"productID": id, "productInstanceAttributes":
     * {"deviceSerialNumber": serial}}. The device's code challenge is sent with method S256. If
     * building the JSON fails, the error is logged, no request is made and selectedDevice stays
     * set.
     */
    public void loginWithAmazon(Device device, String productId, String deviceSerialNumber, String codeChallenge) {
        AppLog.debug(LOG_TAG, "loginWithAmazon - device: " + (device != null ? device.getName() : null) + ", productId: " + productId
                + ", deviceSerialNumber: " + deviceSerialNumber + ", codeChallenge: " + codeChallenge);

        selectedDevice = device;
        JSONObject productInstanceAttributes = new JSONObject();
        JSONObject scope_data = new JSONObject();
        try {
            productInstanceAttributes.put("deviceSerialNumber", deviceSerialNumber);
            scope_data.put("productInstanceAttributes", productInstanceAttributes);
            scope_data.put("productID", productId);

            AuthorizationManager.authorize(new AuthorizeRequest.Builder(authorizationManager)
                    .addScope(ScopeFactory.scopeNamed("alexa:all", scope_data))
                    .forGrantType(AuthorizeRequest.GrantType.AUTHORIZATION_CODE)
                    .withProofKeyParameters(codeChallenge, "S256").build());
        } catch (JSONException e) {
            AppLog.error(LOG_TAG, "loginWithAmazon caught JSONException", e);
        }
    }

    /**
     * Receives Login with Amazon results. Success moves on to handing the code to the device, an
     * error shows the failure toast, and a cancel is only logged.
     */
    private class AuthorizeListenerImpl extends AuthorizeListener {
        private final boolean enteredFromPlayFiSetup;

        private AuthorizeListenerImpl(boolean enteredFromPlayFiSetup) {
            this.enteredFromPlayFiSetup = enteredFromPlayFiSetup;
        }

        @Override
        public void onSuccess(AuthorizeResult authorizeResult) {
            final String authorizationCode = authorizeResult.getAuthorizationCode();
            final String redirectURI = authorizeResult.getRedirectURI();
            final String clientId = authorizeResult.getClientId();
            AppLog.debug(LOG_TAG, "AuthorizeListenerImpl - onSuccess - authorizationCode: " + (authorizationCode != null ? "<hidden>" : null) + ", redirectUri: " + redirectURI + ", clientId: " + clientId);

            // All four values are needed to authorize the device; if any is missing, or no login
            // was started, the generic failure toast is shown.
            if (selectedDevice != null && authorizationCode != null && clientId != null && redirectURI != null) {
                startAuthorizeProductTask(selectedDevice, authorizationCode, clientId, redirectURI, enteredFromPlayFiSetup);
            } else {
                handleErrorState();
            }

            // Cleared after every success so that a later result with no new login cannot reuse an
            // old device.
            selectedDevice = null;
        }

        @Override
        public void onError(AuthError ae) {
            AppLog.debug(LOG_TAG, "AuthorizeListenerImpl - onError: " + ae);
            handleErrorState();
        }

        /**
         * A cancel shows no toast and leaves selectedDevice as it was.
         */
        @Override
        public void onCancel(AuthCancellation cause ) {
            AppLog.debug(LOG_TAG, "AuthorizeListenerImpl - onCancel - cause: " + cause.getCause());
        }
    }

    /**
     * The parameter order (device, code, client id, redirect URI) must match the indexes that
     * AuthorizeProductTask.doInBackground reads.
     */
    private void startAuthorizeProductTask(Device device, String authorizationCode, String clientId, String redirectURI, boolean enteredFromPlayFiSetup) {
        AppLog.debug(LOG_TAG, "AuthorizeListenerImpl - device: " + device.getName()
                + ", authorizationCode: " + "<hidden>"
                + ", clientId: " + clientId
                + ", redirectUri: " + redirectURI
                + ", enteredFromPlayFiSetup: " + enteredFromPlayFiSetup);

        AuthorizeProductTask task = new AuthorizeProductTask(enteredFromPlayFiSetup);
        task.execute(device, authorizationCode, clientId, redirectURI);
    }

    private void notifyDeviceTakeover(Device device) {
        AppLog.debug(LOG_TAG, "requestAlexaProductMetadata - " + device.getName());
        RequestMetadataTask task = new RequestMetadataTask(device);
        task.execute();
    }

    /**
     * Shows the completion toast and then checks every setup device. If the user came from setup
     * and some devices still lack Alexa, the user stays on the current screen and only the menu is
     * refreshed. Otherwise the things-to-try screen follows.
     */
    private void onAuthorizationSuccess(boolean enteredFromPlayFiSetup, Device device) {
        Toast.makeText(getApplicationContext(), R.string.Setup_Complete, Toast.LENGTH_SHORT).show();
        boolean alexaSetupComplete = refreshState();
        AppLog.debug(LOG_TAG, "Authorization Success! enteredFromPlayFiSetup: " + enteredFromPlayFiSetup + ", alexaSetupComplete: " + alexaSetupComplete);
        if (enteredFromPlayFiSetup && !alexaSetupComplete) {
            AppLog.debug(LOG_TAG, "onAuthorizationSuccess - more devices");
            invalidateOptionsMenu();
        } else {
            // Sent through the receiver so it is deferred while paused. The signed-in device goes
            // with it, so the things-to-try screen can offer its sign-out.
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.alexa.ui.alexa_things_to_try_fragment");
            intent.putExtra("com.solrovia.playfi.alexa.ui.entered_from_playfi_setup", enteredFromPlayFiSetup);
            intent.putExtra("com.solrovia.playfi.alexa.ui.extra.alexa_things_to_try_fragment_enable_sign_out", true);
            intent.putExtra("com.solrovia.playfi.alexa.ui.extra.alexa_things_to_try_fragment_device", device);

            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void handleErrorState() {
        Toast.makeText(getApplicationContext(), R.string.Failed_To_Setup, Toast.LENGTH_SHORT).show();
        AppLog.debug(LOG_TAG, "Authorization Failed...");
    }

    /**
     * Returns true when the list is null or empty, or when every device reports Alexa registered.
     * It stops at the first unregistered device; for example, with [A registered, B not], the
     * result is false after B. A device whose check throws is skipped and does not block
     * completion.
     */
    private boolean refreshState() {
        if (playFiSetupDeviceList != null) {
            Iterator<Device> iter = playFiSetupDeviceList.iterator();
            boolean amazonAlexaRegistered;
            while (iter.hasNext()) {
                Device device = iter.next();
                try {
                    amazonAlexaRegistered = controllerSdk.isAmazonAlexaRegistered(device);
                    AppLog.debug(LOG_TAG, "alexaSetupCompleteForAllPlayFiSetupDevices - " + device.getName() + ", amazonAlexaRegistered: " + amazonAlexaRegistered);
                    if (!amazonAlexaRegistered) {
                        return false;
                    }
                } catch (Device.DeviceException e) {
                }
            }
        }
        return true;
    }

    /**
     * Used when the device returned all three metadata fields but at least one was empty.
     */
    private void showMetadataError() {
        Toast.makeText(getApplicationContext(), R.string.Alexa_Failed_to_retrieve_product_metadata, Toast.LENGTH_SHORT).show();
        AppLog.debug(LOG_TAG, "Product metadata was empty!");
    }

    /**
     * Asks the device for its Alexa product metadata in the background and starts the Amazon login
     * when it gets three non-empty values, with a spinner shown meanwhile.
     */
    private class RequestMetadataTask extends DefaultPriorityAsyncTask<Void, Void, String[]> {
        private final Device mDevice;

        private RequestMetadataTask(Device device) {
            mDevice = device;
        }

        @Override
        protected void onPreExecute() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog();
                }
            });
        }

        @Override
        protected String[] doInBackground(Void... params) {
            AppLog.debug(LOG_TAG, "RequestMetadataTask - mDevice: " + mDevice.getName() + ", ID: " + mDevice.getId());
            String[] productMetadata = null;
            try {
                // A device error leaves the result null, which onPostExecute treats as a general
                // failure.
                productMetadata = controllerSdk.requestAlexaMetadata(mDevice);
            } catch (Device.DeviceException e) {
            }
            AppLog.debug(LOG_TAG, "RequestMetadataTask - productMetadata: " + (productMetadata != null ? productMetadata.length : null));
            return productMetadata;
        }

        @Override
        protected void onPostExecute(String[] productMetadata) {
            // Does no UI work when the activity is finishing.
            if (!isFinishing()) {
                dismissProgressDialog();
                // The array must hold exactly three entries in the order product id, serial
                // number, code challenge. A null result or any other length shows the generic
                // failure toast, while three entries with an empty one show the metadata error.
                if (productMetadata != null && productMetadata.length == 3) {
                    String productId = productMetadata[0];
                    String deviceSerialNumber = productMetadata[1];
                    String codeChallenge = productMetadata[2];
                    AppLog.debug(LOG_TAG, "RequestMetadataTask - productId: " + productId
                            + ", deviceSerialNumber: " + deviceSerialNumber
                            + ", codeChallenge: " + codeChallenge);

                    if (!TextUtils.isEmpty(productId) && !TextUtils.isEmpty(deviceSerialNumber) && !TextUtils.isEmpty(codeChallenge)) {
                        loginWithAmazon(mDevice, productId, deviceSerialNumber, codeChallenge);
                    } else {
                        showMetadataError();
                    }
                } else {
                    handleErrorState();
                }
            }
        }
    }

    /**
     * Hands the authorization code to the device in the background and then polls until the device
     * reports Alexa registered. The device field is set in doInBackground and read in
     * onPostExecute.
     */
    private class AuthorizeProductTask extends DefaultPriorityAsyncTask {
        final boolean enteredFromPlayFiSetup;
        private Device device;

        private AuthorizeProductTask(boolean enteredFromPlayFiSetup) {
            this.enteredFromPlayFiSetup = enteredFromPlayFiSetup;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            onAuthorizationResult((Boolean) result);
        }

        @Override
        protected void onPreExecute() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog();
                }
            });
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean success = false;
            boolean registered;
            // Anything other than exactly four parameters, or any empty value, skips the device
            // call and reports failure.
            if (params != null && params.length == 4) {
                device = (Device) params[0];
                String authorizationCode = (String) params[1];
                String clientId = (String) params[2];
                String redirectURI = (String) params[3];
                if (device != null && !TextUtils.isEmpty(authorizationCode) && !TextUtils.isEmpty(redirectURI) && !TextUtils.isEmpty(clientId)) {
                    try {
                        // A device error leaves success false, so no polling or extra wait
                        // happens.
                        success = controllerSdk.authorizeAlexaService(device, authorizationCode, clientId, redirectURI);
                    } catch (Device.DeviceException e) {
                    }

                    //time_limit loop for ~= 20 seconds
                    if (success) {
                        // Runs at most 21 checks (i from 0 to 20), sleeping one second after each
                        // negative one, then waits three more seconds. For example, if
                        // registration shows on the third check, the task waits about 2 s plus 3
                        // s. The poll only adds delay: the result depends on the authorize call
                        // alone.
                        for (int i = 0; i <= 20; i++) {
                            AppLog.debug(LOG_TAG, "time_loop - " + i);
                            registered = false;
                            try {
                                registered = controllerSdk.isAmazonAlexaRegistered(device);
                            } catch (Device.DeviceException e) {
                            }
                            if (registered) {
                                break;
                            } else {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // wait a few extra seconds before reporting the result
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            AppLog.debug(LOG_TAG, "AuthorizeProductTask - success(1): " + success);
            return success;
        }

        /**
         * Unboxing is safe because doInBackground always returns a non-null Boolean.
         */
        protected void onAuthorizationResult(Boolean success) {
            // Skips the dialog and the follow-up screens if the activity is finishing; on success
            // the device read from the task parameters goes to the things-to-try screen.
            if (!isFinishing()) {
                dismissProgressDialog();
                AppLog.debug(LOG_TAG, "AuthorizeProductTask - success(2): " + success);
                if (success) {
                    onAuthorizationSuccess(enteredFromPlayFiSetup, device);
                } else {
                    handleErrorState();
                }
            }
        }
    }

    /**
     * Reuses the current dialog if there is one, so repeated calls show one spinner. It cannot be
     * cancelled by the user, so it stays until dismissProgressDialog is called.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(AlexaActivity.this);
            progressDialog.setMessage(getString(R.string.Please_Wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consumes the first press of the search key so it cannot act while the
                    // spinner is up; every other key is passed on.
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                        return true;
                    }

                    return false;
                }
            });
        }
        progressDialog.show();
    }

    /**
     * Dropping the reference makes the next showProgressDialog build a new dialog, and a second
     * call here does nothing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}

/*
 * Shows the search screen of speaker setup and drives setup-device discovery behind it through the
 * shared DeviceManager. The view opens in a bare progress state, and after DELAYED_SEARCH_TIME a
 * message and buttons appear. button1 moves to SEARCH_AND_SETUP_MESSAGE and starts discovery once
 * location permission is held and, on API 23 and up, location is enabled. searchState is saved and
 * restored across recreation, and it decides what the view shows and whether onResume restarts or
 * onPause stops discovery. When discovery reports devices, the fragment either launches
 * PermissionsActivity or sends a local broadcast that the search is done.
 */
package com.solrovia.playfi.speaker.ui.startup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.solrovia.playfi.ActivityLauncher;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.setup.SetupDevice;
import com.solrovia.playfi.sdk.setup.SetupDiscoveryListener;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.solrovia.playfi.settings.ui.permissions.PermissionsActivity;
import com.solrovia.playfi.widget.ActionBarFragment;
import com.solrovia.playfi.widget.RuntimePermissionsHelper;
import com.solrovia.playfi.widget.RuntimePermissionsCallbacks;
import com.polk.playfi.R;
import com.transitionseverywhere.TransitionManager;

import java.util.List;

/**
 * This fragment represents the setup of {@link SetupDevice}s.  It will
 * search for {@link SetupDevice}s and notify the containing Activity if they are found.
 */
public class SearchFragment extends ActionBarFragment implements SetupDiscoveryListener {

    // ////////////////////////////////////////
    // CONSTANTS
    // ////////////////////////////////////////
    private static final int DELAYED_SEARCH_TIME = 3000;

    /**
     * Moves from SEARCH_PROGRESS_ONLY to SEARCH_MESSAGE on the delayed reveal, then to
     * SEARCH_AND_SETUP_MESSAGE once button1 passes the permission and location checks, then to
     * PROCEED_TO_SETUP once a result is broadcast; only the last keeps onPause from stopping
     * discovery.
     */
    private enum SearchState {
        SEARCH_PROGRESS_ONLY,
        SEARCH_MESSAGE,
        SEARCH_AND_SETUP_MESSAGE,
        PROCEED_TO_SETUP,
    }

    // ////////////////////////////////////////
    // VARIABLES
    // ////////////////////////////////////////
    private DeviceManager deviceManager;
    private LocalBroadcastManager broadcastManager;

    /**
     * Main-looper handler used only to post and cancel delayedSearchRunnable.
     */
    private Handler handler;

    @BindView(R.id.rootLayout)
    ViewGroup mRootLayout;
    @BindView(R.id.text_holder)
    View mTextHolder;
    @BindView(R.id.button_holder)
    View mButtonHolder;
    @BindView(R.id.text)
    TextView mTextView;
    @BindView(R.id.text1)
    TextView mTextView1;
    @BindView(R.id.button1)
    Button mButton1;

    /**
     * Null until onCreateContentView sets it from the saved state or falls back to
     * SEARCH_PROGRESS_ONLY.
     */
    private SearchState searchState;

    /**
     * At most one dialog exists at a time: showLocationDialog dismisses the previous one, and
     * onDestroyView dismisses and clears it.
     */
    private AlertDialog locationDialog;

    private Unbinder unbinder;

    private RuntimePermissionsHelper permissionsHelper;

    /**
     * Fires DELAYED_SEARCH_TIME (3000 ms) after a progress-only start and reveals the message with
     * an animation. It is removed in onDestroyView and onDestroy so it cannot run once the view is
     * gone.
     */
    private final Runnable delayedSearchRunnable = new Runnable() {
        @Override
        public void run() {
            showSearchMessage(true);
        }
    };

    // ////////////////////////////////////////
    // Lifecycle Methods
    // ////////////////////////////////////////

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        deviceManager = DeviceManager.getInstance();
        broadcastManager = LocalBroadcastManager.getInstance(context);
        handler = new Handler(Looper.getMainLooper());

        // Initialize the runtime permissions helper
        RuntimePermissionsCallbacks callbacks = new RuntimePermissionsCallbacks() {
            @Override
            public void onPermissionsGranted() {
                AppLog.debug(logTag, "Permission - onRuntimePermissionsGranted");
                // Re-enters the button1 path, so with the permission now held it checks location,
                // starts discovery and switches the message.
                proceedToSetupState();
            }

            @Override
            public void onPermissionsDenied() {
                AppLog.debug(logTag, "Permission - onRuntimePermissionsDenied");
                Activity activity = getActivity();
                if (activity != null) {
                    Toast.makeText(activity.getApplicationContext(), R.string.Runtime_Permission_Denied_Location, Toast.LENGTH_SHORT).show();
                }
                // Both refusal paths stop discovery and leave searchState unchanged.
                stopDiscovery();
            }

            @Override
            public void onRationaleDeclined() {
                AppLog.debug(logTag, "Permission - onRuntimePermissionsRationaleCanceled");
                Activity activity = getActivity();
                if (activity != null) {
                    Toast.makeText(activity.getApplicationContext(), R.string.Runtime_Permission_Denied_Location, Toast.LENGTH_SHORT).show();
                }
                stopDiscovery();
            }
        };
        // Coarse location must be held before checkPermissionsAndProceed starts discovery; the
        // answer to a request comes back through onRequestPermissionsResult below.
        permissionsHelper = new RuntimePermissionsHelper(this, android.Manifest.permission.ACCESS_COARSE_LOCATION, callbacks, false, "com.solrovia.playfi.speaker.ui.startup.SearchFragment");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Hands every result to the helper, which then calls one of the callbacks built in
        // onAttach.
        permissionsHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public RuntimePermissionsHelper getPermissionsHelper() {
        return permissionsHelper;
    }

    @Override
    protected int getThemeResource() {
        return R.style.Theme_Brandable_Modular;
    }

    @Override
    protected View onCreateContentView(Context context, ViewGroup containerView, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.startup_fragment_search, containerView, false);

        unbinder = ButterKnife.bind(this, contentView);

        if (savedInstanceState != null) {
            // getSerializable gives null when the key is absent, which the null check below turns
            // into SEARCH_PROGRESS_ONLY.
            searchState = (SearchState) savedInstanceState.getSerializable("search_state_enum");

            // Restore location dialog showing if needed
            boolean locationDialogIsShowing = savedInstanceState.getBoolean("location_dialog");
            AppLog.debug(logTag, "locationDialogShowing: " + locationDialogIsShowing);
            // getBoolean yields false when the flag was never written, so the dialog is rebuilt
            // only if it was showing at save time.
            if (locationDialogIsShowing) {
                showLocationDialog();
            }
        }

        if (searchState == null) {
            searchState = SearchState.SEARCH_PROGRESS_ONLY;
        }
        AppLog.debug(createLogTag(), "mSearchStateEnum: " + searchState);

        // default covers SEARCH_PROGRESS_ONLY and also PROCEED_TO_SETUP, so a view recreated in
        // either state starts over with the delayed reveal; the other two states are redrawn at
        // once without animation.
        switch (searchState) {
            default:
                // search with no messaging
                handler.postDelayed(delayedSearchRunnable, DELAYED_SEARCH_TIME);
                break;
            case SEARCH_MESSAGE:
                showSearchMessage(false);
                break;
            case SEARCH_AND_SETUP_MESSAGE:
                showSearchAndSetupMessage(false);
                break;
        }

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        deviceManager.registerDiscoveryListener(this);

        // onPause stopped discovery, so coming back in this state runs the permission and location
        // checks again, and discovery restarts if both pass.
        if (searchState == SearchState.SEARCH_AND_SETUP_MESSAGE) {
            checkPermissionsAndProceed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        deviceManager.unregisterDiscoveryListener(this);
        // After notifySetupComplete sets PROCEED_TO_SETUP, discovery keeps running through the
        // pause; in every other state it is stopped.
        if (searchState != SearchState.PROCEED_TO_SETUP) {
            // Don't stop discovery if not stopping due to getting devices.
            stopDiscovery();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The runnable touches bound views, so it is cancelled before unbind nulls them.
        handler.removeCallbacks(delayedSearchRunnable);
        unbinder.unbind();

        if (locationDialog != null) {
            locationDialog.dismiss();
            locationDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // removeCallbacks does nothing when no callback is queued, so repeating it here is
        // harmless.
        handler.removeCallbacks(delayedSearchRunnable);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("search_state_enum", searchState);
        // The flag is written only when a dialog object exists, and restore reads a missing flag
        // as false.
        if (locationDialog != null) {
            outState.putBoolean("location_dialog", locationDialog.isShowing());
        }
    }

    // ////////////////////////////////////
    // ActionBarFragment
    // ////////////////////////////////////

    @Override
    protected String createLogTag() {
        return "SearchFragment";
    }

    @Override
    protected boolean shouldShowActionBar() {
        return true;
    }

    @Override
    protected Drawable getActionBarIcon() {
        return ContextCompat.getDrawable(getThemedContext(), R.drawable.action_bar_speaker_brand_logo);
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return false;
    }

    @Override
    protected boolean isHomeShowEnabled() {
        return true;
    }

    // ////////////////////////////////////
    // User Interactions
    // ////////////////////////////////////

    // --------------------------------------------------------------------------
    /**
     * Called when the proceedToSetupState button is clicked.
     *
     * Check for Runtime Permissions and proceed with setup.
     */
    @OnClick(R.id.button1)
    public void proceedToSetupState() {
        AppLog.debug(createLogTag(), "proceedToSetupState()");
        // The message switches only when discovery actually started; while a permission request or
        // the location dialog is pending, the view stays as it is.
        if (checkPermissionsAndProceed()) {
            showSearchAndSetupMessage(true);
        }
    }
    // --------------------------------------------------------------------------

    // --------------------------------------------------------------------------
    /**
     * Called when the troubleshooting button is clicked.
     */
    @OnClick(R.id.button2)
    public void troubleshoot() {
        AppLog.debug(createLogTag(), "troubleshoot()");

        // Troubleshooting URL
        String url = ApplicationSingleton.getInstance().getTroubleshootingUrl(1);
        ApplicationSingleton.openUri(getActivity(), Uri.parse(url));
    }
    // --------------------------------------------------------------------------

    // ////////////////////////////////////
    // UI Methods
    // ////////////////////////////////////

    /**
     * Shows the search message to the user.
     */
    private synchronized void showSearchMessage(boolean animate) {
        // Only reveals the two holders; the texts stay as the layout defines them.
        searchState = SearchState.SEARCH_MESSAGE;
        if (animate) {
            beginTransition();
        }

        mTextHolder.setVisibility(View.VISIBLE);
        mButtonHolder.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the search and setup message to the user.
     */
    private synchronized void showSearchAndSetupMessage(boolean animate) {
        searchState = SearchState.SEARCH_AND_SETUP_MESSAGE;
        if (animate) {
            beginTransition();
        }

        mTextHolder.setVisibility(View.VISIBLE);
        mButtonHolder.setVisibility(View.VISIBLE);

        // Swaps in the searching texts and hides button1, whose handler would only repeat the
        // checks and the discovery start already done.
        mTextView.setText(R.string.Searching_ellipsis);
        mTextView1.setText(R.string.Searching_both_setup_and_not);
        mButton1.setVisibility(View.GONE);
    }

    private void beginTransition() {
        // Animates the visibility and text changes made right after this call inside mRootLayout.
        TransitionManager.beginDelayedTransition(mRootLayout);
    }

    // ////////////////////////////////////
    // Logic Methods
    // ////////////////////////////////////

    private boolean checkPermissionsAndProceed() {
        // A true result from the helper means the permission is held; otherwise the helper has
        // started a request or rationale, and the outcome arrives through the callbacks. For
        // example, with the permission held on API 23 and location off, the dialog appears and
        // false is returned; on API 22 location is taken as enabled and discovery starts.
        if (getPermissionsHelper().checkAndRequestPermissions(R.string.Runtime_Permission_Setup_Main_Menu_Explanation)) {
            // Check if setup requires enabling location
            boolean isLocationEnabled;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                isLocationEnabled = ApplicationSingleton.getInstance().isLocationEnabled();
            } else {
                isLocationEnabled = true;
            }
            if (isLocationEnabled) {
                deviceManager.startDiscovery();
                return true;
            } else {
                AppLog.warn(logTag, "!isLocationEnabled()");
                showLocationDialog();
            }
        }
        return false;
    }

    /**
     * Stops setup device discovery.
     */
    private void stopDiscovery() {
        deviceManager.stopDiscovery();
    }

    /**
     * Show a dialog that asks the user to enable location.
     */
    private void showLocationDialog() {
        // Dismissing the old dialog first keeps a second one from stacking when a restore and a
        // failed check both show it.
        if (locationDialog != null) {
            locationDialog.dismiss();
            locationDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Location);
        builder.setMessage(R.string.Runtime_Permission_Setup_Requirement);
        // Because the dialog is not cancelable, back and outside taps don't close it; the key
        // listener also consumes the first press of the search key, leaving the two buttons as the
        // way out.
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setPositiveButton(R.string.Enable, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        locationDialog = builder.create();
        locationDialog.show();
    }

    private void notifySetupComplete(boolean devicesFound) {
        // When PermissionsActivity is launched, searchState stays as it was and no broadcast is
        // sent.
        if (!launchPermissionsActivityIfNeeded()) {
            searchState = SearchState.PROCEED_TO_SETUP;

            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.speaker.startup.search_fragment_complete");
            // The extra carries the devicesFound flag worked out in onSetupDevicesDiscovered.
            intent.putExtra("com.solrovia.playfi.speaker.startup.search_fragment_complete.extra", devicesFound);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * If needed, launches the PermissionsActivity.
     *
     * @return true if the PermissionsActivity is launched; otherwise, false.
     */
    private boolean launchPermissionsActivityIfNeeded() {
        Context context = getActivity().getApplicationContext();
        // When isWriteSettingsNeeded reports true, this launches PermissionsActivity with no
        // animation and with the back flag set to false, and returns true.
        if (ApplicationSingleton.isWriteSettingsNeeded(context)) {
            Bundle options = new Bundle();
            options.putBoolean("com.solrovia.playfi.settings.ui.permissions.extra_add_flag_to_back", false);
            ActivityLauncher.startActivityWithTransition(getActivity(), PermissionsActivity.class,
                    ActivityLauncher.TransitionType.NO_ANIMATION, options);
            return true;
        }
        return false;
    }

    // ////////////////////////////////////
    // SetupDiscoveryListener
    // ////////////////////////////////////
    @Override
    public void onSetupDevicesDiscovered(List<SetupDevice> devices) {
        // One device gives devicesFound false and three give true; an empty list sends nothing,
        // and the search goes on.
        int numDevices = devices.size();
        AppLog.debug(createLogTag(), "setupDevicesDiscovered: " + numDevices);
        if (numDevices > 0) {
            notifySetupComplete(numDevices > 1);
        }
    }

}

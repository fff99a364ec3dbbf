package com.solrovia.playfi.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;

/**
 * Helper class that will check for, request, and handle responses for runtime permissions.
 */
public class RuntimePermissionsHelper {

    /**
     * Log tag for every debug line written by this helper.
     */
    private final String logTag = "RuntimePermissionsHelper";

    private final Activity activity;
    private final Fragment fragment;
    private final int requestCode;
    private final String[] permissions;
    private final RuntimePermissionsCallbacks callbacks;
    /**
     * Set only by the constructors, when they were given null callbacks; never cleared afterwards.
     */
    private boolean noCallbacks;
    private final boolean showRationale;
    private final String rationalePreferenceKey;

    /**
     * Kept so saveState can tell whether the dialog is still on screen when the host is torn down.
     */
    private AlertDialog rationaleDialog;
    /**
     * Message of the last dialog built, saved with the dialog state so restoreState shows the same
     * text.
     */
    private int rationaleMessageRes;

    /**
     * Constructor for using a single permission and an {@link Activity}.
     * @param activity {@link Activity} providing context to the rationale dialog.
     * @param permission Permission to request in this helper.
     * @param callbacks {@link RuntimePermissionsCallbacks} callbacks implementation to notify
     *                                                     when a permission request has been made
     *                                                     by the helper.
     * @param showRationale Whether to look up if the Rationale Prompt has been shown before. If false,
     *                      the Rationale Prompt is shown whenever the permission is missing.
     * @param rationalePreferenceKey String key to lookup whether the Rationale Prompt has been shown
     *                               prior.
     */
    public RuntimePermissionsHelper(Activity activity, String permission, RuntimePermissionsCallbacks callbacks,
                                    boolean showRationale, String rationalePreferenceKey) {
        this.activity = activity;
        this.fragment = null;
        this.permissions = new String[]{ permission };
        this.callbacks = callbacks;
        this.showRationale = showRationale;
        this.rationalePreferenceKey = rationalePreferenceKey;

        if(this.callbacks == null) {
            this.noCallbacks = true;
        }

        // The single-permission constructors use 101 and the array constructor uses 102.
        // onRequestPermissionsResult picks its branch by this code.
        this.requestCode = 101;
    }

    /**
     * Constructor for using multiple permissions and an {@link Activity}. The permissions are
     * reported as granted to {@link RuntimePermissionsCallbacks} only if all of them were granted.
     *
     * @param activity {@link Activity} providing context to the rationale dialog.
     * @param permissions Permissions to request in this helper.
     * @param callbacks {@link RuntimePermissionsCallbacks} callbacks implementation to notify
     *                                                     when a permission request has been made
     *                                                     by the helper.
     * @param showRationale Whether to look up if the Rationale Prompt has been shown before. If false,
     *                      the Rationale Prompt is shown whenever a permission is missing.
     * @param rationalePreferenceKey String key to lookup whether the Rationale Prompt has been shown
     *                               prior.
     */
    public RuntimePermissionsHelper(Activity activity, String[] permissions, RuntimePermissionsCallbacks callbacks,
                                    boolean showRationale, String rationalePreferenceKey) {
        this.activity = activity;
        this.fragment = null;
        // The array is used as given. Empty arrays make areAllPermissionsGranted return true, and
        // a 102 result with no permissions is reported as denied.
        this.permissions = permissions;
        this.callbacks = callbacks;
        this.showRationale = showRationale;
        this.rationalePreferenceKey = rationalePreferenceKey;

        if(this.callbacks == null) {
            this.noCallbacks = true;
        }

        this.requestCode = 102;
    }

    /**
     * Constructor for using a single permission and a {@link Fragment}.
     * @param fragment {@link Fragment} providing context to the rationale dialog.
     * @param permission Permission to request in this helper.
     * @param callbacks {@link RuntimePermissionsCallbacks} callbacks implementation to notify
     *                                                     when a permission request has been made
     *                                                     by the helper.
     * @param showRationale Whether to look up if the Rationale Prompt has been shown before. If false,
     *                      the Rationale Prompt is shown whenever the permission is missing.
     * @param rationalePreferenceKey String key to lookup whether the Rationale Prompt has been shown
     *                               prior.
     */
    public RuntimePermissionsHelper(Fragment fragment, String permission, RuntimePermissionsCallbacks callbacks,
                                    boolean showRationale, String rationalePreferenceKey) {
        this.activity = null;
        this.fragment = fragment;
        this.permissions = new String[]{ permission };
        this.callbacks = callbacks;
        this.showRationale = showRationale;
        this.rationalePreferenceKey = rationalePreferenceKey;

        if(this.callbacks == null) {
            this.noCallbacks = true;
        }

        this.requestCode = 101;
    }

    /**
     * Writes the keys only once a rationale dialog has been built, so a host that never showed one
     * saves nothing.
     */
    public void saveState(Bundle savedInstanceState) {
        boolean bDialogVisible = false;
        if(rationaleDialog != null) {
            // Retain state of Rationale Dialog if visible so it is properly restored if the activity
            // or fragment it was shown in is restored
            bDialogVisible = rationaleDialog.isShowing();
            savedInstanceState.putBoolean("RuntimePermissionsHelper.rationale_dialog", bDialogVisible);
            savedInstanceState.putInt("RuntimePermissionsHelper.rationale_dialog_message", rationaleMessageRes);
        }
    }

    /**
     * With no saved keys the flag reads false and no dialog is shown. Call this after the host is
     * attached, or showRationaleDialog finds no context and does nothing.
     */
    public void restoreState(Bundle savedInstanceState) {
        boolean bDialogVisible = savedInstanceState.getBoolean("RuntimePermissionsHelper.rationale_dialog", false);
        int iStringRes = savedInstanceState.getInt("RuntimePermissionsHelper.rationale_dialog_message");

        if(bDialogVisible) {
            showRationaleDialog(iStringRes);
        }

    }

    public boolean isNoCallbacks() {
        return noCallbacks;
    }

    /**
     * Checks whether the desired permissions have been granted. If permissions have not been granted,
     * a rationale dialog may be shown to educate the user as to why the permissions are needed.
     * The user will be prompted by the system dialog requesting permission.
     *
     * @param dMessageResId ResId of the desired message to display in the Rationale Dialog.
     * @return True if permissions have been granted, False otherwise.
     */
    public boolean checkAndRequestPermissions(int dMessageResId) {

        // Returns true only when everything is already granted. A false return means a dialog was
        // started, and the result arrives later through the callbacks.
        boolean bAllPermissionsGranted = false;

        // Check if permission granted
        if (!areAllPermissionsGranted()) {
            AppLog.debug(logTag, "Permission - checkSelfPermission - NOT GRANTED");

            // Has the Rationale prompt been shown before? (Should we allow automatic system dialog?)
            boolean bShowedRational = false;
            // With showRationale false this stays false, so the rationale dialog is shown on every
            // call while a permission is missing.
            if(showRationale) {
                bShowedRational = ApplicationSingleton.getInstance(
                ).getBooleanPref(rationalePreferenceKey, false);
            }
            boolean bShouldShow = shouldShowRationale();
            AppLog.debug(logTag, "Permission - shouldShowRequestPermissionRationale: " + bShouldShow + ", bShowedRational: " + bShowedRational);
            // The system dialog is requested directly only when the rationale has been answered
            // before and the platform no longer asks for an explanation. In every other case the
            // rationale dialog comes first.
            if (!bShouldShow && bShowedRational) {
                requestPermissionsFromSystem();
            } else {
                showRationaleDialog(dMessageResId);
            }
        } else {
            AppLog.debug(logTag, "Permission - checkSelfPermission - GRANTED");

            bAllPermissionsGranted = true;
        }

        return bAllPermissionsGranted;
    }

    /**
     * Checks for the current grant status of the permissions of this helper. Use this for quick checking
     * without requesting permissions.
     *
     * @return True if permissions have been granted, False otherwise.
     */
    public boolean areAllPermissionsGranted() {
        int permissionsNotGranted = 0;

        // A single missing permission makes the whole set count as not granted.
        for(String permission : permissions) {
            int iPermissionCheck = PackageManager.PERMISSION_DENIED;
            if(activity != null) {
                iPermissionCheck = ActivityCompat.checkSelfPermission(activity, permission);
            } else if(fragment != null && fragment.isAdded()) {
                iPermissionCheck = ActivityCompat.checkSelfPermission(fragment.getActivity(), permission);
            }
            if(iPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                permissionsNotGranted++;
            }
        }

        return permissionsNotGranted == 0;
    }

    /**
     * Checks the list of permissions associated with this helper to see if the Rationale Prompt
     * should be shown.
     *
     * @return True if the Rationale Prompt should be shown, False otherwise.
     */
    public boolean shouldShowRationale() {
        // True when the platform asks for a rationale for any one permission in the set.
        boolean bShouldShowRationale = false;

        for(String permission : permissions) {
            boolean bShow = false;

            if(activity != null) {
                bShow = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            } else if(fragment != null && fragment.isAdded()) {
                bShow =
                        ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(), permission);
            }
            if(bShow) {
                bShouldShowRationale = true;
            }
        }

        return bShouldShowRationale;
    }

    /**
     * Displays a Rationale Prompt with the desired message. If this helper was constructed with a fragment,
     * the attached Activity is used to build the dialog.
     */
    private void showRationaleDialog(int dMessageResId) {

        // We want to make sure all UI actions and all callbacks executed on the Main Thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            // Runs later on the main thread, so the host is checked again here. A fragment
            // detached since the post gets no dialog.
            @Override
            public void run() {
                // Check if our Activity is valid
                Context context = null;
                if (activity != null) {
                    context = activity;
                } else {
                    if (fragment != null && fragment.isAdded()) {
                        context = fragment.getActivity();
                    }
                }
                if (context == null) {
                    return;
                }

                rationaleMessageRes = dMessageResId;

                // Html.fromHtml lets the message resource carry HTML markup. setCancelable(false)
                // forces a choice between the two buttons, so one of them always stores the
                // preference.
                rationaleDialog = new AlertDialog.Builder(context)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Store preference to allow use of the System Permission dialogs in the future
                                ApplicationSingleton.getInstance(
                                ).putBooleanPref(rationalePreferenceKey, true);
                                // Both buttons set the preference to true, so the next check can
                                // go straight to the system dialog when no rationale is asked for.
                                requestPermissionsFromSystem();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Store preference to allow use of the System Permission dialogs in the future
                                ApplicationSingleton.getInstance(
                                ).putBooleanPref(rationalePreferenceKey, true);
                                notifyRationaleDeclined();
                            }
                        })
                        .setCancelable(false)
                        .setMessage(Html.fromHtml(context.getString(dMessageResId)))
                        .show();
            }
        });
    }

    /**
     * Requests permissions for this helper.
     */
    private void requestPermissionsFromSystem() {
        // Request the set of permissions tied to this helper
        if (activity != null) {
            // For a fragment, the result is delivered to the fragment's own
            // onRequestPermissionsResult and must be forwarded to this helper from there. A
            // detached fragment requests nothing and gets no callback.
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        } else {
            if(fragment != null && fragment.isAdded()) {
                fragment.requestPermissions(permissions, requestCode);
            }
        }
    }

    /**
     * Notifies the callbacks implementation that the Rationale Prompt was declined by the user.
     */
    private void notifyRationaleDeclined() {
        // Declining the rationale never reaches the system dialog, so onPermissionsDenied is not
        // called on this path.
        if(callbacks == null) {
            return;
        }

        if(activity != null || (fragment != null && fragment.isAdded())) {
            // Posted to the main thread, so the callback runs after the dialog click handler
            // returns.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onRationaleDeclined();
                }
            });
        }
    }

    /**
     * <p>
     *  Call this method in the Activity or Fragment's onRequestPermissionsResult() method.
     *  This method will handle the automatic callbacks to the implementation of
     *  {@link RuntimePermissionsCallbacks}.
     * </p>
     *
     * @param requestCode The request code passed in
     *     {@link ActivityCompat#requestPermissions(Activity, String[], int)}.
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions
     *     which is either {@link PackageManager#PERMISSION_GRANTED}
     *     or {@link PackageManager#PERMISSION_DENIED}.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Codes other than 101 and 102 fall to the default case and are ignored.
        AppLog.debug(logTag, "onRequestPermissionResult: " + requestCode + ", permissions: " + permissions.length + ", grantedResults: " + grantResults.length);

        switch(requestCode) {
            default:
                break;

            // Single Permission Request
            case 101: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only the first grant result is read here, since the single-permission
                    // constructors request one permission. An empty result counts as denied.
                    if(callbacks != null && (activity != null || (fragment != null && fragment.isAdded()))) {

                        // Call onPermissionsGranted on the Main Thread
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callbacks.onPermissionsGranted();
                            }
                        });
                    } else {
                        if(isNoCallbacks()) {
                            // If the callback interface is not implemented properly, interaction with the implementing class will never occur
                        }
                    }
                } else {
                    if(callbacks != null && (activity != null || (fragment != null && fragment.isAdded()))) {
                        // Call onPermissionsDenied on the Main Thread
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callbacks.onPermissionsDenied();
                            }
                        });
                    } else {
                        if(isNoCallbacks()) {
                            // If the callback interface is not implemented properly, interaction with the implementing class will never occur
                        }
                    }
                }
                break;
            }

            // Multiple Permission Request
            case 102: {
                // Starts false for an empty result, so a cancelled request with no permissions is
                // reported as denied. Otherwise every entry must be PERMISSION_GRANTED; one denial
                // makes the whole set denied.
                boolean bAllGranted = permissions.length > 0;

                for(int i = 0; i < permissions.length; i++) {
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        bAllGranted = false;
                    }
                }

                if(bAllGranted) {
                    if (callbacks != null && (activity != null || (fragment != null && fragment.isAdded()))) {

                        // Call onPermissionsGranted on the Main Thread
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callbacks.onPermissionsGranted();
                            }
                        });
                    } else {
                        if(isNoCallbacks()) {
                            // If the callback interface is not implemented properly, interaction with the implementing class will never occur
                        }
                    }
                } else {
                    if(callbacks != null && (activity != null || (fragment != null && fragment.isAdded()))) {
                        // Call onPermissionsDenied on the Main Thread
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callbacks.onPermissionsDenied();
                            }
                        });
                    } else {
                        if(isNoCallbacks()) {
                            // If the callback interface is not implemented properly, interaction with the implementing class will never occur
                        }
                    }
                }
                break;
            }
        }
    }
}

package com.solrovia.playfi.widget;

/**
 * Interface to facilitate interaction with the {@link RuntimePermissionsHelper} class.
 */
public interface RuntimePermissionsCallbacks {

    /**
     * Method will be called when a permission request has been made through the system permission
     * Dialog. The application has been granted the permission specified by the requestCode of the
     * overridden onRequestPermissionsResult() method.
     */
    void onPermissionsGranted();

    /**
     * Method will be called when the system permission Dialog was denied.
     */
    void onPermissionsDenied();

    /**
     * Method will be called when the Rationale Prompt was displayed and the user denied to continue.
     */

    void onRationaleDeclined();
}

/*
 * Starts Dropbox authorization as soon as the activity exists. onActivityCreated leads to
 * runAuthTask, which registers this fragment as the DropboxAuthManager listener and runs
 * AuthUrlTask to fetch a link URL off the UI thread; the URL is broadcast as open_webview. The
 * resulting callback arrives in handleAuthCallback, which links the account, sets the root to
 * "dropbox" and broadcasts login_success with the stored credentials. Every failure path
 * broadcasts the same login_fail action with an error code. Results leave only through
 * broadcastManager, which onAttach sets.
 */
package com.solrovia.playfi.dropbox.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.dropbox.DropboxAuthListener;
import com.solrovia.playfi.sdk.dropbox.DropboxAuthManager;
import com.solrovia.playfi.sdk.dropbox.DropboxErrorCode;
import com.solrovia.playfi.sdk.dropbox.DropboxException;
import com.solrovia.playfi.sdk.dropbox.DropboxManager;
import com.polk.playfi.R;

public class DropboxLoginFragment extends Fragment implements DropboxAuthListener {

    private DropboxManager dropboxManager;

    /**
     * startAuthorization passes these fields to runAuthTask, which writes them back. On a first
     * run, the link URL is therefore requested with empty strings.
     */
    private String username = "";
    private String password = "";

    private boolean cancelled;

    private boolean pendingDismiss;

    private AuthUrlTask authTask;

    private ContextThemeWrapper themedContext;
    private LocalBroadcastManager broadcastManager;
    private InputMethodManager inputMethodManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        themedContext = new ContextThemeWrapper(inflater.getContext(), R.style.Theme_Dropbox_DropboxActivity);
        LayoutInflater itemInflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = itemInflater.inflate(R.layout.dropbox_activity_loading, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dropboxManager = DropboxManager.getInstance();
        // Needs an attached activity. startAuthorization runs right after, so authorization begins
        // each time the activity is created.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        startAuthorization();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        broadcastManager = LocalBroadcastManager.getInstance(activity);
    }

    private void startAuthorization() {
        startLogin(username, password);
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

    }

    /**
     * Marks a pending dismiss only when the fragment is not visible. After the credentials are
     * nulled, a later success broadcast from handleAuthCallback carries null extras.
     */
    public void clearCredentials() {
        if (isVisible() == false) {
            pendingDismiss = true;
        }
        username = null;
        password = null;
    }

    private void startLogin(String username, String password) {
        runAuthTask(username, password);
    }

    @Override
    public void handleAuthCallback(String authCallbakcUrl) {

        AppLog.debug("Dropbox authorizeCallback called ", "====== dropbox ========== ");
        try {
            // A false result sends no broadcast at all; only a DropboxException produces a failure
            // broadcast.
            if (dropboxManager.linkAccount(authCallbakcUrl)) {
                AppLog.debug("Dropbox returnUserRespAndGetAccessToken returned TRUE ", "calling setRoot ");
                // The root is set before the success broadcast goes out, so any receiver sees it
                // already in place.
                dropboxManager.setRoot("dropbox");

                Intent i = new Intent();
                i.setAction("com.solrovia.playfi.dropbox.login_success");
                i.putExtra("com.solrovia.playfi.beatsmusic.extra.username", username);
                i.putExtra("com.solrovia.playfi.beatsmusic.extra.password", password);
                broadcastManager.sendBroadcast(i);
            }
        } catch (DropboxException e) {
            AppLog.debug("Dropbox DropboxException called ", "====== dropbox ========== " + e.getErrorEnum());
            e.printStackTrace();

            Intent i = new Intent();
            // The exception's own enum is passed on under login_fail_error_code.
            i.setAction("com.solrovia.playfi.beatsmusic.login_fail");
            i.putExtra("login_fail_error_code", e.getErrorEnum());
            broadcastManager.sendBroadcast(i);
        }

    }

    @Override
    public void onLoginFailed(String message) {
        AppLog.debug("Dropbox loginProcessFailed called ", "====== dropbox ========== " + message);

        Intent i = new Intent();
        i.setAction("com.solrovia.playfi.beatsmusic.login_fail");
        // Every message is reported as PLAYFI_DROPBOX_INVALID_CREDENTIAL; the text only reaches
        // the log.
        i.putExtra("login_fail_error_code", DropboxErrorCode.PLAYFI_DROPBOX_INVALID_CREDENTIAL);
        broadcastManager.sendBroadcast(i);
    }

    private void runAuthTask(String username, String password) {

        this.username = username;
        this.password = password;

        // Registered before the task starts, so the authorization callback reaches this fragment.
        DropboxAuthManager.getInstance().setAuthorizationListener(this);

        authTask = new AuthUrlTask();
        authTask.execute((Object[]) new Void[0]);
    }

    protected class AuthUrlTask extends AsyncTask {

        String authUrl;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchAuthUrl((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleAuthResult((DropboxErrorCode) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Any DropboxException becomes DROPBOX_BAD_OAUTH_REQUEST, except COULDNOT_RESOLVE_HOST,
         * which is kept. For example, NETWORK_TIMEOUT is reported as a bad OAuth request.
         */
        protected DropboxErrorCode fetchAuthUrl(Void... params) {
            DropboxErrorCode rc = DropboxErrorCode.SUCCESS;

            try {
                authUrl = dropboxManager.getLinkUrl(username, password);
            } catch (DropboxException e) {
                rc = DropboxErrorCode.DROPBOX_BAD_OAUTH_REQUEST;
                if (e.getErrorEnum() == DropboxErrorCode.COULDNOT_RESOLVE_HOST) rc = DropboxErrorCode.COULDNOT_RESOLVE_HOST;
            }
            return rc;
        }

        protected void handleAuthResult(DropboxErrorCode rc) {
            super.onPostExecute(rc);

            // A null view means the fragment's view is gone, so the result is dropped with no
            // broadcast.
            if (getView() == null) return;

            if (rc == DropboxErrorCode.SUCCESS) {
                // SUCCESS with a null URL is only logged; no webview is requested and no failure
                // is broadcast.
                if (authUrl != null) {
                    Intent i = new Intent();
                    i.setAction("open_webview");
                    i.putExtra("auth_URL", authUrl);
                    broadcastManager.sendBroadcast(i);

                } else {
                    AppLog.debug("", "DROPBOX --> native has return AuthUrl as NULL ");
                }
            } else {
                Intent i = new Intent();
                i.setAction("com.solrovia.playfi.beatsmusic.login_fail");
                i.putExtra("login_fail_error_code", rc);
                broadcastManager.sendBroadcast(i);
            }
        }
    }
}

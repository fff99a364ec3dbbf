/*
 * Runs a login step for Amazon Music inside a retained fragment and reports the outcome to the
 * rest of the app through local broadcasts. onActivityCreated starts a LoginTask only on a fresh
 * creation. Its background step calls logout on the shared AmazonService and yields SUCCESS, after
 * which the UI-thread handler registers an AmazonAuthListener whose callbacks send login_success
 * or login_fail. A non-success result is broadcast at once as login_fail with the error code
 * attached. The loginTask field is shared by the task, the listener callbacks and onResume, which
 * treats a task left FINISHED and not released as a failed login.
 */
package com.solrovia.playfi.amazon.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.identity.auth.device.AuthError;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.amazon.AmazonAuthListener;
import com.solrovia.playfi.sdk.amazon.AmazonErrorCode;
import com.solrovia.playfi.sdk.amazon.AmazonService;
import com.polk.playfi.R;

// Fragment for logging in to Amazon.
public class AmazonLoginFragment extends Fragment {

    /**
     * Shared AmazonService singleton, fetched in onActivityCreated before the task starts; the
     * task and its result handler both use it.
     */
    private AmazonService amazonManager;
    //cached root view, cleared when the view is destroyed
    private View rootView;
    /**
     * Set in onAttach; every result broadcast goes through it, so those broadcasts depend on the
     * fragment having been attached.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Current login task, or null once a result has been handled; onResume reads it to detect a
     * task that finished without a handled result.
     */
    private LoginTask loginTask;

    /**
     * Because the instance is retained, rootView and loginTask survive an activity recreation,
     * while onDestroyView clears rootView so the next view is inflated fresh.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //keep the fragment across configuration changes
        setRetainInstance(true);

        // Action bar setup and inflation happen once per view; later calls return the cached view
        // without touching the bar.
        if (rootView == null) {
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.Amazon_Music);
                actionBar.setDisplayHomeAsUpEnabled(false);
            }

            // Wrapping the inflater's context with Theme_Amazon makes the inflated views resolve
            // their attributes from that theme instead of the activity's theme.
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(inflater.getContext(), R.style.Theme_Amazon);

            //inflate the layout using the specific theme style settings
            LayoutInflater themedInflater = (LayoutInflater)contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            rootView = themedInflater.inflate(R.layout.generic_fragment_webview, container, false);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference lets the next onCreateView inflate a new view and set up the
        // action bar again.
        rootView = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        amazonManager = AmazonService.getInstance();

        // A non-null savedInstanceState means the activity was recreated, so no second login task
        // is started alongside the retained one.
        if (savedInstanceState == null) {
            startLogin();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Example: if the view was gone when onPostExecute ran, handleLoginResult did nothing and
        // left loginTask set, so coming back here sends login_fail and clears it.
        if (loginTask != null && loginTask.getStatus() == AsyncTask.Status.FINISHED) {
            //the task has finished but no login result has arrived
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.amazon.login_fail");
            broadcastManager.sendBroadcast(intent);
            loginTask = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    // Start the login flow.
    private void startLogin() {
        executeLoginTask();
    }

    // Execute the login task.
    private void executeLoginTask() {
        // Keeping the task in the field lets onResume and the result callbacks check it or release
        // it.
        loginTask = new LoginTask();
        loginTask.execute();
    }

    // Async task to perform the authentication to Amazon.
    class LoginTask extends AsyncTask<Void, Void, AmazonErrorCode> {

        @Override
        protected AmazonErrorCode doInBackground(Void... voids) {
            // Runs on a worker thread; the value returned here is handed to onPostExecute on the
            // UI thread.
            return performLogin(voids);
        }

        @Override
        protected void onPostExecute(AmazonErrorCode result) {
            handleLoginResult(result);
        }

        /**
         * Calls logout on the shared service and always returns SUCCESS, so handleLoginResult
         * takes the listener path for this task.
         */
        protected AmazonErrorCode performLogin(Void... voids) {
            AmazonErrorCode retVal = AmazonErrorCode.SUCCESS;
            amazonManager.logout();
            return retVal;
        }

        protected void handleLoginResult(AmazonErrorCode result) {
            super.onPostExecute(result);

            // Results are only acted on while the fragment still has a view; otherwise loginTask
            // stays set and onResume reports the failure later.
            if (getView() != null) {
                if (result == AmazonErrorCode.SUCCESS) {
                    // The listener, not the task, delivers the final outcome: each callback sets
                    // the muted flag, sends a broadcast and clears loginTask.
                    amazonManager.addListener(new AmazonAuthListener() {

                        @Override
                        public void onSuccess(Bundle response) {
                            AppLog.log("AMAZON login returned TRUE ", "calling setRoot ");
                            // Success mutes the service, while both failure callbacks unmute it.
                            AmazonService.getInstance().setMuted(true);
                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.playfi.amazon.login_success");

                            // empty redirect target
                            intent.putExtra("com.solrovia.playfi.amazon.extra.redirect", "");

                            broadcastManager.sendBroadcast(intent);

                            loginTask = null;
                        }

                        @Override
                        public void onError(AuthError error) {
                            AmazonService.getInstance().setMuted(false);

                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.playfi.amazon.login_fail");
                            // Error and cancel are both reported as invalid credentials, so
                            // receivers cannot tell them apart by the code.
                            intent.putExtra("login_fail_error_code",
                                    AmazonErrorCode.PLAYFI_AMAZON_INVALID_CREDENTIAL);
                            broadcastManager.sendBroadcast(intent);

                            loginTask = null;
                        }

                        @Override
                        public void onCancel(Bundle response) {
                            AmazonService.getInstance().setMuted(false);

                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.playfi.amazon.login_fail");
                            intent.putExtra("login_fail_error_code",
                                    AmazonErrorCode.PLAYFI_AMAZON_INVALID_CREDENTIAL);
                            broadcastManager.sendBroadcast(intent);

                            loginTask = null;
                        }
                    });
                    // Cleared right after registering, so onResume does not report this task as
                    // failed while the listener is still pending.
                    loginTask = null;
                } else {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.amazon.login_fail");
                    // Any non-success result is forwarded unchanged as the error code.
                    intent.putExtra("login_fail_error_code", result);
                    broadcastManager.sendBroadcast(intent);

                    loginTask = null;
                }
            }
        }
    }
}

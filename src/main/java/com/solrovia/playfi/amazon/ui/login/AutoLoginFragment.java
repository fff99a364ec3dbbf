/*
 * Checks in the background whether the shared AmazonService already holds a usable session while a
 * themed loading layout is shown, and reports the outcome by local broadcast. onActivityCreated
 * starts an AutoLoginTask only on a fresh creation. checkLoginState maps the service state or its
 * exception to an AmazonErrorCode, and handleLoginResult turns that code into auto_login_success
 * or auto_login_fail. For SUCCESS the broadcast waits for an AmazonAuthListener registered on the
 * service; otherwise it is sent at once with the code under error_code_enum. Each broadcast path
 * also sets the service's muted flag: true on success, false on failure.
 */
package com.solrovia.playfi.amazon.ui.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.identity.auth.device.AuthError;
import com.solrovia.playfi.sdk.amazon.AmazonAuthListener;
import com.solrovia.playfi.sdk.amazon.AmazonErrorCode;
import com.solrovia.playfi.sdk.amazon.AmazonException;
import com.solrovia.playfi.sdk.amazon.AmazonService;
import com.polk.playfi.R;

// Fragment to check the user's log in state without actually showing them the login page.
public class AutoLoginFragment extends Fragment {

    /**
     * Fetched in onActivityCreated before the task starts; checkLoginState reads it on the worker
     * thread.
     */
    private AmazonService amazonManager;
    /**
     * Set in onAttach and used by every result broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Nothing is cached here, so each call inflates a new loading view and applies the action bar
     * setup again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //keep the fragment across configuration changes
        setRetainInstance(true);

        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(inflater.getContext(), R.style.Theme_Amazon);

        FragmentActivity activity = getActivity();
        // The instanceof check skips the action bar setup when the host is not an
        // AppCompatActivity, instead of failing on the cast.
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(true);
                // A transparent ColorDrawable replaces any icon the bar would otherwise draw
                // beside the empty title.
                actionBar.setIcon(new ColorDrawable(ContextCompat.getColor(contextThemeWrapper, android.R.color.transparent)));
            }
        }

        //inflate the layout using the specific theme style settings
        LayoutInflater themedInflater = (LayoutInflater) contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return themedInflater.inflate(R.layout.generic_fragment_icon_loading, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        amazonManager = AmazonService.getInstance();

        // Skipped when savedInstanceState is non-null, so a recreated activity does not start a
        // second check.
        if (savedInstanceState == null) {
            //check and see if the user can log into the selected service without providing any user information
            new AutoLoginTask().execute();
        }
    }

    /**
     * The task is never stored in a field, so nothing can cancel or query it after execute.
     */
    private class AutoLoginTask extends AsyncTask<Void, Void, AmazonErrorCode> {

        @Override
        protected AmazonErrorCode doInBackground(Void... voids) {
            return checkLoginState(voids);
        }

        @Override
        protected void onPostExecute(AmazonErrorCode result) {
            handleLoginResult(result);
        }

        /**
         * Three outcomes: authenticated gives SUCCESS; not authenticated, or any AmazonException
         * other than a host lookup failure, gives PLAYFI_AMAZON_AUTHENTICATION_REQUIRED;
         * COULD_NOT_RESOLVE_HOST is passed through so receivers can tell a network failure from a
         * missing login.
         */
        protected AmazonErrorCode checkLoginState(Void... voids) {
            AmazonErrorCode retVal = AmazonErrorCode.SUCCESS;

            try {
                // An unauthenticated result is reported as authentication required.
                if (!amazonManager.isAuthenticated()) {
                    retVal = AmazonErrorCode.PLAYFI_AMAZON_AUTHENTICATION_REQUIRED;
                }
            } catch (AmazonException e) {
                // Example: an exception carrying COULD_NOT_RESOLVE_HOST returns that same code,
                // and any other enum value is folded into authentication required.
                AmazonErrorCode errorCode = e.getErrorEnum();

                if (errorCode == AmazonErrorCode.COULD_NOT_RESOLVE_HOST) {
                    retVal = AmazonErrorCode.COULD_NOT_RESOLVE_HOST;
                } else {
                    retVal = AmazonErrorCode.PLAYFI_AMAZON_AUTHENTICATION_REQUIRED;
                }
            }

            return retVal;
        }

        protected void handleLoginResult(AmazonErrorCode result) {
            super.onPostExecute(result);

            // A result that arrives after the view is gone is dropped with no broadcast, and
            // because the task is not tracked, nothing reports it later.
            if (getView() != null) {
                if (result == AmazonErrorCode.SUCCESS) {
                    // On SUCCESS the outcome waits for the service to call this listener; error
                    // and cancel both become auto_login_fail with authentication required.
                    amazonManager.addListener(new AmazonAuthListener() {

                        @Override
                        public void onSuccess(Bundle response) {
                            AmazonService.getInstance().setMuted(true);
                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.playfi.amazon.auto_login_success");
                            broadcastManager.sendBroadcast(intent);
                        }

                        @Override
                        public void onError(AuthError error) {
                            AmazonService.getInstance().setMuted(false);
                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.playfi.amazon.auto_login_fail");
                            intent.putExtra("error_code_enum",
                                    AmazonErrorCode.PLAYFI_AMAZON_AUTHENTICATION_REQUIRED);
                            broadcastManager.sendBroadcast(intent);
                        }

                        @Override
                        public void onCancel(Bundle response) {
                            AmazonService.getInstance().setMuted(false);
                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.playfi.amazon.auto_login_fail");
                            intent.putExtra("error_code_enum",
                                    AmazonErrorCode.PLAYFI_AMAZON_AUTHENTICATION_REQUIRED);
                            broadcastManager.sendBroadcast(intent);
                        }
                    });
                } else {
                    // Codes from checkLoginState are sent unchanged, so receivers see either
                    // COULD_NOT_RESOLVE_HOST or authentication required.
                    AmazonService.getInstance().setMuted(false);
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.amazon.auto_login_fail");
                    intent.putExtra("error_code_enum", result);
                    broadcastManager.sendBroadcast(intent);
                }
            }
        }
    }
}

/*
 * Offers two actions: change login runs a background ChangeLoginTask that logs out if needed and
 * then broadcasts a change-login request, while renew opens the service's account web page. Both
 * buttons are disabled while the logout runs and re-enabled in the task's onPostExecute. Their
 * disabled state is saved and re-applied when the view is restored. When
 * ApplicationSingleton.isSolroviaOverride() returns true, no click listeners are attached at all.
 */
package com.solrovia.playfi.tidal.ui.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.tidal.TidalErrorCode;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.polk.playfi.R;

import static com.solrovia.playfi.sdk.tidal.TidalErrorCode.SUCCESS;

/**
 * Presents options to change the login or renew the TIDAL subscription.
 */

public class RenewSubscriptionFragment extends Fragment {

    private TidalService tidalClient;

    private Button changeLoginButton;
    private Button renewSubscriptionButton;

    private LocalBroadcastManager broadcastManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cast requires the host to be an AppCompatActivity; there is no instanceof check
        // here.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        assert actionBar != null;
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(new ColorDrawable(ContextCompat.getColor(inflater.getContext(), android.R.color.transparent)));

        return inflater.inflate(R.layout.generic_fragment_renew_subscription, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance survives a turn, so a ChangeLoginTask still running reaches the new view
        // and enables the buttons that onViewStateRestored disabled again.
        setRetainInstance(true);
        tidalClient = TidalService.getInstance();
        bindButtons();
    }

    /**
     * Assign listeners and keep track of the views in this fragment.
     */
    private void bindButtons() {
        View view = getView();
        if (view != null) {
            changeLoginButton = view.findViewById(R.id.change_login_button);
            renewSubscriptionButton = view.findViewById(R.id.renew_subscription_button);

            // With the override on, both buttons are shown without listeners, so clicks do
            // nothing.
            if (!ApplicationSingleton.isSolroviaOverride()) {
                changeLoginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Disabling both buttons at click time keeps a second logout from starting
                        // until the task finishes.
                        view.setEnabled(false);
                        renewSubscriptionButton.setEnabled(false);
                        new ChangeLoginTask().execute(new Void[0]);
                    }
                });

                renewSubscriptionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the service's account URL through the app-wide openUri helper.
                        ApplicationSingleton.getInstance().openUri(getActivity(), Uri.parse(tidalClient.getAccountUrl()));
                    }
                });
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the disabled state keeps both buttons locked if the view is recreated during a
        // logout.
        if ((changeLoginButton != null) && (!changeLoginButton.isEnabled())) {
            outState.putBoolean("ChangeLoginButtonDisabled", true);
        }

        if ((renewSubscriptionButton != null) && (!renewSubscriptionButton.isEnabled())) {
            // Stored as a serialized Boolean; Bundle.getBoolean still reads it back as true.
            outState.putSerializable("RenewSubscriptionButtonDisabled", true);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // A missing key already reads as false, so the containsKey check does not change the
            // outcome.
            if ((savedInstanceState.containsKey("ChangeLoginButtonDisabled")) && (savedInstanceState.getBoolean("ChangeLoginButtonDisabled"))) {
                changeLoginButton.setEnabled(false);
            }

            if ((savedInstanceState.containsKey("RenewSubscriptionButtonDisabled")) && (savedInstanceState.getBoolean("RenewSubscriptionButtonDisabled"))) {
                renewSubscriptionButton.setEnabled(false);
            }
        }
    }

    /**
     * Logs out of TIDAL, then asks for the login screen.
     */
    private class ChangeLoginTask extends DefaultPriorityAsyncTask {

        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((TidalErrorCode) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doInBackground((Void[]) params);
        }

        protected TidalErrorCode doInBackground(Void... value) {
            TidalErrorCode result = SUCCESS;

            try {
                // When not logged in, nothing is called and SUCCESS is returned, so the
                // change-login broadcast still goes out.
                if (tidalClient.isLoggedIn()) {
                    tidalClient.logout();
                }
            } catch (TidalException e) {
                e.printStackTrace();
                result = e.getErrorEnum();
            }

            return result;
        }

        protected void onPostExecute(TidalErrorCode result) {
            // Only a successful logout broadcasts; a failure shows the error code's text in a
            // toast if an activity is attached.
            if (result == SUCCESS) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.tidal.change_login");
                broadcastManager.sendBroadcast(intent);
            } else {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), result.toString(), Toast.LENGTH_LONG).show();
                }
            }

            // Looks the buttons up by id on the current view, so the unlock applies to whichever
            // view exists when the task finishes.
            if (getView() != null) {
                getView().findViewById(R.id.change_login_button).setEnabled(true);
                getView().findViewById(R.id.renew_subscription_button).setEnabled(true);
            }
        }
    }
}

/*
 * Shows the subscription renewal screen: it blanks the action bar title and icon, enables the up
 * arrow, inflates the renewal layout, and then wires two buttons once the activity is created.
 * Change login logs out of the service and then broadcasts a change-login action through the local
 * manager taken on attach. Renew opens the service's renewal URL. When
 * ApplicationSingleton.isSolroviaOverride() returns true, neither button gets a listener.
 */
package com.solrovia.playfi.rhapsody.ui.account;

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

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.polk.playfi.R;

/**
 * The User Renew Subscription User Interface.
 */
public class RenewSubscriptionFragment extends Fragment {

    private RhapsodyService rhapsody;
    private LocalBroadcastManager broadcastManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            // A transparent drawable replaces the icon, so only the up arrow shows beside the
            // empty title.
            actionBar.setIcon(new ColorDrawable(ContextCompat.getColor(inflater.getContext(), android.R.color.transparent)));
        }

        // Uses the inflater as given, so the activity's theme applies rather than the home style
        // used by the loading and login screens.
        return inflater.inflate(R.layout.generic_fragment_renew_subscription, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get current RhapsodyService instance
        rhapsody = RhapsodyService.getInstance();

        // Initialize View button click listeners and default values
        initButtons();
    }

    private void initButtons() {
        // With no view, nothing is wired and both buttons keep no listener.
        final View v = getView();
        if (v != null) {
            // Change Login Button
            Button changeLoginButton = v.findViewById(R.id.change_login_button);
            // Renew Subscription Button
            final Button renewSubscriptionButton = v.findViewById(R.id.renew_subscription_button);

            // With the override on, both buttons stay without listeners, so taps on them do
            // nothing.
            if (!ApplicationSingleton.isSolroviaOverride()) {

                changeLoginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logout runs before the broadcast is sent.
                        rhapsody.logout();

                        // Redirect to login screen
                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.playfi.rhapsody.change_login");
                        broadcastManager.sendBroadcast(intent);
                    }
                });

                renewSubscriptionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Open renew subscription URL
                        ApplicationSingleton.getInstance();
                        ApplicationSingleton.openUri(getActivity(), Uri.parse(rhapsody.getRenewSubscriptionUrl()));
                    }
                });
            }
        }
    }

    @Override
    public void onAttach(final Context activity) {
        super.onAttach(activity);
        // Taken on attach, which comes before onActivityCreated wires the buttons, so the
        // change-login listener has it.
        broadcastManager = LocalBroadcastManager.getInstance(activity);
    }

}

/*
 * Shows a renew-subscription screen and, when its renew button is tapped, broadcasts a request for
 * the login fragment. onCreateView styles the action bar with the Amazon window background and
 * reuses a cached root view. onActivityCreated wires the buttons once a view exists, and
 * onDestroyView resets the bar background to the Amazon primary colour. The broadcast manager
 * comes from onAttach, which runs before the button can be tapped.
 */
package com.solrovia.playfi.amazon.ui.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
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
import com.polk.playfi.R;

// Fragment to ask the user to renew their subscription for the currently logged in account.
public class RenewSubscriptionFragment extends Fragment {

    /**
     * Kept across onCreateView calls and never cleared, so a view inflated once is reused by every
     * later call.
     */
    private View rootView;
    private LocalBroadcastManager broadcastManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes an AppCompatActivity host; the bar is styled on every call, even when
        // the cached view is reused.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.generic_noskin_ic_arrow_back_small);
            actionBar.setIcon(new ColorDrawable(ContextCompat.getColor(inflater.getContext(), android.R.color.transparent)));
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(inflater.getContext(), R.color.amazon_window_background_color)));
        }

        // A reused view must first leave its previous parent, because Android refuses to add a
        // view that already has a parent to a new container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.generic_fragment_renew_subscription, container, false);
        } else if (rootView.getParent() != null) {
            //detach the cached view from its old parent before reusing it
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews();
    }

    private void setupViews() {
        //make sure we've been started properly and view exist
        if (getView() != null) {
            Button changeLoginButton = (Button)getView().findViewById(R.id.change_login_button);
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            changeLoginButton.setVisibility(View.INVISIBLE);

            Button renewSubscriptionButton = (Button)getView().findViewById(R.id.renew_subscription_button);
            // With isSolroviaOverride set no listener is attached, so the renew button does nothing.
            if (!ApplicationSingleton.isSolroviaOverride()) {
                //ask for the login fragment to be shown
                renewSubscriptionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.playfi.amazon.login_fragment");
                        // Receivers of login_fragment decide what to show; this fragment only
                        // sends the request.
                        broadcastManager.sendBroadcast(intent);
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
    public void onDestroyView() {
        super.onDestroyView();

        // Runs when the view goes away, so the window background colour applied in onCreateView is
        // replaced by the primary colour.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        //reset the action bar background to the primary color
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.amazon_material_colorPrimary)));
        }
    }
}

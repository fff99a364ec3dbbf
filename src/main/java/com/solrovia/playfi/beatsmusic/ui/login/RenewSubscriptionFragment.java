package com.solrovia.playfi.beatsmusic.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.beatsmusic.BeatsMusicManager;
import com.polk.playfi.R;

/**
 * A Fragment to provide the ability to either change the Beats Music login
 * or renew a Beats Music subscription.
 */
public class RenewSubscriptionFragment extends Fragment {
    
    /**
     * Broadcast manager to enable local intent broadcasting.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The manager used to interact with the SDK for the Beats Music service.
     */
    private BeatsMusicManager beatsManager;
    
    /**
     * Override {@link Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be an AppCompatActivity with a support action bar. The title is cleared so
        // only the Beats icon shows.
        android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.beats_ab_main_icon);
        return inflater.inflate(R.layout.beatsmusic_renew_subscription, container, false);
    }
    
    /**
     * Override {@link Fragment#onActivityCreated(Bundle)}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Resolved before bindButtons because the renew click reads beatsManager.
        beatsManager = BeatsMusicManager.getInstance();
        bindButtons();
    }

    /**
     * Override {@link Fragment#onAttach(Activity)}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Set on attach so the change-login click can broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(activity);
    }
    
    /**
     * Override {@link Fragment#onDetach()}
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    /**
     * Find and bind all subviews of the associated view.
     */
    private void bindButtons() {
        // Find subviews
        Button changeLoginBtn = (Button) getView().findViewById(R.id.change_login_button);
        // These lookups need the view from onCreateView, which is why bindButtons runs from
        // onActivityCreated.
        Button renewSubBtn = (Button) getView().findViewById(R.id.renew_subscription_button);

        // Set on click listeners
        changeLoginBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                // This fragment changes no login state itself; it only sends change_login.
                intent.setAction("com.solrovia.playfi.beatsmusic.change_login");
                broadcastManager.sendBroadcast(intent);
            }
        });
        
        renewSubBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Opens the subscription URL supplied by the SDK.
                ApplicationSingleton.getInstance().openUri(getActivity(), Uri.parse(beatsManager.getSubscribeUrl()));
            }
        });
    }
}

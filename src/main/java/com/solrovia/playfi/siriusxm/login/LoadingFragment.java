/*
 * Shows a progress spinner with a status line under it while sign-in runs, and rewrites that line
 * as authentication moves from stage to stage. onCreateView inflates the loading layout through a
 * themed inflater, centres the progress bar and adds a text view under it with the id
 * android.R.id.text1. updateStatus finds that view again by the same id. The last stage it
 * receives is kept in callbackStatus, saved with the instance state and replayed in
 * onViewStateRestored, so the text comes back when the fragment is recreated.
 */
package com.solrovia.playfi.siriusxm.login;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrovia.playfi.sdk.siriusxm.ApiConstants;
import com.polk.playfi.R;

public class LoadingFragment extends Fragment {

    private TextView statusText;
    /**
     * Last stage passed to updateStatus, or null before the first update; it is saved and restored
     * under the key "callback_status".
     */
    private ApiConstants.AuthProgress callbackStatus;

    public LoadingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views inflated through localInflater pick up Theme_SiriusXM from this wrapper, whatever
        // theme the host activity uses.
        Context themedContext = new ContextThemeWrapper(inflater.getContext(), R.style.Theme_SiriusXM);

        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            final ActionBar ab = appCompatActivity.getSupportActionBar();
            assert ab != null;
            ab.setTitle(R.string.Siriusxm_Log_in);
            ab.setDisplayHomeAsUpEnabled(true);
            Context context = getContext();
            // A transparent ColorDrawable as the icon keeps the action bar from drawing a visible
            // icon.
            ab.setIcon(new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
        }

        LayoutInflater localInflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = localInflater.inflate(R.layout.generic_fragment_icon_loading, container, false);
        RelativeLayout container_progress = (RelativeLayout) rootView.findViewById(R.id.progressContainer);
        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.loading_progress_bar);
        // The progress bar's layout params are replaced so that it sits centred in its
        // RelativeLayout parent.
        RelativeLayout.LayoutParams rl_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(rl_lp);

        // The status view is inflated with the fragment's own inflater and no parent; it gets its
        // layout params from lp when it is added to container_progress.
        TextView statusTextView = (TextView) inflater.inflate(R.layout.generic_emptyview_text, null, false);

        statusTextView.setText("");
        // updateStatus and onCreate find this view only through android.R.id.text1, so the id here
        // and those lookups must stay the same.
        statusTextView.setId(android.R.id.text1);
        statusTextView.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes raw pixels, so the 20 px gap above the text is not scaled for screen
        // density.
        lp.setMargins(0, 20, 0, 0);
        // BELOW only takes effect if the view with loading_progress_bar is a sibling inside
        // container_progress.
        lp.addRule(RelativeLayout.BELOW, R.id.loading_progress_bar);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        container_progress.addView(statusTextView, lp);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // statusText is cached here only when a view already exists; updateStatus does its own
        // lookup whenever it is still null.
        View view = getView();
        if (view != null) {
            statusText = (TextView) view.findViewById(android.R.id.text1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A null status is stored as null and skipped when the state is restored.
        outState.putSerializable("callback_status", callbackStatus);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // The view exists by this point in the lifecycle, so updateStatus can write the text
            // at once.
            callbackStatus = (ApiConstants.AuthProgress) savedInstanceState.getSerializable("callback_status");
            if (callbackStatus != null) {
                updateStatus(callbackStatus);
            }
        }
    }

    /**
     * The stage is recorded even with no view attached, so a later save and restore can replay it;
     * the text changes only while a view exists. The argument must not be null, because a switch
     * on a null enum throws NullPointerException, and any AuthProgress value without a case leaves
     * the text as it was.
     */
    public void updateStatus(ApiConstants.AuthProgress callbackStatus) {
        this.callbackStatus = callbackStatus;
        View view = getView();
        if (view != null) {
            // Lookup on first use, because statusText may still be unset after onCreate.
            if (statusText == null) {
                statusText = (TextView) view.findViewById(android.R.id.text1);
            }
            switch(callbackStatus) {
                case Checking_Credentials:
                    statusText.setText(getString(R.string.Checking_Credentials));
                    break;
                case Performing_Initial_Authentication:
                    statusText.setText(getString(R.string.Performing_Initial_Authentication));
                    break;
                case Performing_Complete_Authentication:
                    statusText.setText(getString(R.string.Performing_Complete_Authentication));
                    break;
                case Performing_Registration_Authentication:
                    statusText.setText(getString(R.string.Performing_Registration_Authentication));
                    break;
                case Starting_SiriusXM:
                    statusText.setText(getString(R.string.Starting_SiriusXM));
                    break;
            }
        }
    }
}

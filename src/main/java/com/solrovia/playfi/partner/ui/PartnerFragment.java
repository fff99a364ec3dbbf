/*
 * Shows an info screen for one partner and lets the user open that partner's app.
 * onActivityCreated reads the partner id argument and fills in title, icon, display name,
 * preference key and package for the known id; configureActionBar and configureViews then apply
 * them. The checkbox stores whether the screen should be hidden next time, under the key
 * PartnerActivity reads. The button runs openPartnerApp, which resets the active zone if paired,
 * launches the partner app and finishes the host activity. onDestroyView puts back the plain back
 * arrow that configureActionBar replaced.
 */
package com.solrovia.playfi.partner.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.polk.playfi.R;

public class PartnerFragment extends Fragment {

    private static String logTag = "com.solrovia.playfi.partner.ui";
    private static String logPrefix = "PartnerFragment - ";

    /**
     * Filled from the arguments in onActivityCreated; for an unknown id they stay 0 or null.
     */
    private int partnerId, titleResId, iconResId;
    private String partnerName, hideMessageKey, partnerPackage;

    /**
     * Fetched in onActivityCreated, so they are null until then; the listeners and openPartnerApp
     * depend on that having run.
     */
    private PlayFiController controller;
    private ApplicationSingleton applicationSingleton;

    // Fragment Overrides
    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.partner_fragment_info, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        this.controller = PlayFiController.getInstance();
        this.applicationSingleton = ApplicationSingleton.getInstance();

        // Retrieve arguments passed to fragment
        Bundle args = this.getArguments();
        // Without arguments the id becomes -1 and no partner fields are set, but the action bar
        // and views are still configured.
        if (args != null) {
            this.partnerId = args.getInt("com.solrovia.playfi.partner.partner_id");
            switch(this.partnerId){
                case 60001:
                    this.titleResId = R.string.Tidal;
                    this.iconResId = R.drawable.tidal_list_icon;
                    // The display name is resolved to a string because it is substituted into the
                    // layout's text templates in configureViews.
                    this.partnerName = this.getActivity().getResources().getString(R.string.Tidal);
                    this.hideMessageKey = "com.solrovia.playfi.partner.preference.hide_message_tidal";
                    this.partnerPackage = "com.aspiro.tidal";
                    break;
                default:
                    break;
            }
        } else {
            AppLog.e(logTag, logPrefix + "getArguments() was NULL! Arguments should be passed to this Fragment");
            this.partnerId = -1;
        }

        // Configure the Views and the Actionbar for the specific Partner
        configureActionBar();
        // Runs here rather than in onCreateView because configureViews looks views up through the
        // activity, which can only find them once this fragment's view is in the activity's
        // hierarchy.
        configureViews();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    @Override
    public void onDetach(){
        super.onDetach();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Activity activity = this.getActivity();
        // Restores the plain back arrow, undoing the combined arrow-and-icon indicator set in
        // configureActionBar, so the next screen does not show this partner's icon.
        if(activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).getSupportActionBar().setHomeAsUpIndicator(R.drawable.generic_noskin_ic_arrow_back);
        }
    }
    //------------------------------------------------------------------------------------------------------------------

    // Custom Methods
    //------------------------------------------------------------------------------------------------------------------
    private void configureActionBar(){
        Activity activity = this.getActivity();
        if(activity instanceof AppCompatActivity) {
            ActionBar actionbar = ((AppCompatActivity) activity).getSupportActionBar();
            actionbar.setTitle(this.titleResId);
            actionbar.setDisplayShowHomeEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeButtonEnabled(true);
            // The up indicator is built by combining the small back arrow with the partner icon.
            actionbar.setHomeAsUpIndicator(ApplicationSingleton.getInstance().combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, this.iconResId));
        }
    }

    private void configureViews(){
        Activity activity = this.getActivity();

        TextView t = (TextView) activity.findViewById(R.id.text1);
        // The layout text is used as a format string, so each of these three views must hold a
        // placeholder for the partner name; for example, text containing %s gets the name in its
        // place.
        t.setText(String.format(t.getText().toString(), this.partnerName));

        CheckBox c = (CheckBox) activity.findViewById(R.id.checkBox);
        c.setText(String.format(c.getText().toString(), this.partnerName));
        // Shows the stored hide-message flag with false as its default, matching the default
        // PartnerActivity reads.
        c.setChecked(applicationSingleton.getBooleanPref(this.hideMessageKey, false));
        c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppLog.d(logTag, logPrefix + hideMessageKey + " isChecked " + isChecked);
                // Each toggle is written at once, so PartnerActivity sees the new value on its
                // next creation; true there skips this screen and launches the partner app
                // directly.
                applicationSingleton.putBooleanPref(hideMessageKey, isChecked);
            }
        });

        Button b = (Button) activity.findViewById(R.id.button1);
        b.setText(String.format(b.getText().toString(), this.partnerName));
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.d(logTag, logPrefix + "onClick for Open " + partnerName);
                openPartnerApp();
            }
        });
    }

    private void openPartnerApp(){
        // Resets the active zone only when the controller reports it paired, then launches the
        // partner app and finishes the host activity so back does not return here.
        if(controller.isPaired(applicationSingleton.getActiveZone())){
            controller.resetZone(applicationSingleton.getActiveZone());
        }
        ApplicationSingleton.launchExternalApp(this.getActivity(), this.partnerPackage);
        this.getActivity().finish();
    }
    //------------------------------------------------------------------------------------------------------------------
}

/*
 * Hosts the partner flow for the partner id passed in the launching intent. On first creation,
 * onCreate reads that id, and configurePartner looks up the partner's hide-message preference and
 * app package. It then either hands off straight to the partner app through startSpeakerSearch, or
 * shows PartnerFragment through showFragment. The fragment writes the same preference key, so
 * ticking its checkbox makes later launches skip the fragment. Back presses pop fragments until
 * only the first one is left, then close the activity.
 */
package com.solrovia.playfi.partner.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.polk.playfi.R;

public class PartnerActivity extends PlayFiAppCompatActivityWithMasterVolume {

    private static String logTag = "com.solrovia.playfi.partner.ui";
    private static String logPrefix = "PartnerActivity - ";
    private FragmentManager fragmentManager = null;
    /**
     * Partner id from the intent extras, or -1 when no extras were passed; configurePartner and
     * the fragment arguments both use it.
     */
    private int partnerId;
    /**
     * Set by configurePartner from the stored preference; true means skip the info screen and
     * launch the partner app at once.
     */
    private boolean hideMessage;
    /**
     * Package of the partner app to launch; only partner id 60001 sets it, and any other id leaves
     * it null.
     */
    private String partnerPackage;

    // onCreate
    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.generic_activity);
        this.getSupportActionBar().setTitle("");

        fragmentManager = this.getSupportFragmentManager();

        Bundle extras = this.getIntent().getExtras();
        // Bundle.getInt returns 0 when the key is absent, so an intent with extras but no partner
        // id yields 0, not -1.
        if(extras != null){
            partnerId = extras.getInt("com.solrovia.playfi.partner.partner_id");
        }
        else{
            AppLog.e(logTag, logPrefix + "getIntent().getExtras() was NULL! Arguments should be passed to this Activity");
            partnerId = -1;
        }

        // Runs only on first creation, because after a recreation the fragment manager restores
        // PartnerFragment itself, and adding it again here would stack a second copy.
        if(savedInstanceState == null){
            configurePartner(partnerId);
            if(hideMessage){
                startSpeakerSearch();
            }
            else{
                onPermissionsGranted();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        // Only changes what getIntent returns later; the partnerId read in onCreate is not
        // refreshed.
        setIntent(intent);

    }
    //------------------------------------------------------------------------------------------------------------------


    // Activity Overrides - onBackPressed, onConfigurationChanged, onSaveInstanceState, onRestoreInstanceState
    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed(){
        // The first fragment is itself on the back stack, so popping it would leave an empty
        // container; with one entry or none the activity finishes instead.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStackImmediate();
        } else {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }
    //------------------------------------------------------------------------------------------------------------------


    // customMethods()
    //------------------------------------------------------------------------------------------------------------------
    private void configurePartner(int partnerId){
        String hideMessageKey = "";
        // Maps the partner id to its preference key and app package; 60001 sets both, while any
        // other id keeps the defaults.
        switch(partnerId){
            case 60001:
                hideMessageKey = "com.solrovia.playfi.partner.preference.hide_message_tidal";
                partnerPackage = "com.aspiro.tidal";
                break;
            default:
                break;
        }
        // Reads the flag with false as its default, so a partner whose preference was never saved
        // shows the info fragment.
        this.hideMessage = ApplicationSingleton.getInstance().getBooleanPref(hideMessageKey, false);
    }

    private void startSpeakerSearch(){
        // Stops playback in the active zone only if it is active, then launches the partner app
        // and closes this activity so back does not return to it.
        if(PlayerManager.getInstance().isActive(ApplicationSingleton.getInstance().getActiveZone())){
            PlayerManager.getInstance().stopPlayback(ApplicationSingleton.getInstance().getActiveZone());
        }
        ApplicationSingleton.launchExternalApp(this, partnerPackage);
        this.finish();
    }

    private void showFragment(Fragment fragment, String name) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, name);
        // Each fragment is added to the back stack under its name, and onBackPressed counts these
        // entries.
        transaction.addToBackStack(name);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    /**
     * Passes partnerId to PartnerFragment as an argument under the same key this activity read it
     * from.
     */
    private void onPermissionsGranted(){
        Fragment fragment = new PartnerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("com.solrovia.playfi.partner.partner_id", partnerId);
        fragment.setArguments(bundle);
        showFragment(fragment, "PartnerFragment");
    }
    //------------------------------------------------------------------------------------------------------------------
}

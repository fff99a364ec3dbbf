/*
 * First setup step: a two-button screen whose answers go out as local broadcasts that
 * SetupActivity turns into navigation. No sends the power-on action, which makes SetupActivity
 * launch SetupPowerOnActivity and finish. Yes sends the manual-check action, which pushes
 * SetupBrandCheckManualFragment.
 */
package com.solrovia.playfi.setup.ui;

import android.content.Intent;

import butterknife.OnClick;

import com.polk.playfi.R;

public class SetupBrandFragment extends BaseSetupFragment {

    /*
    ------------------------------------------------------------------------------------------------
     *                                      Protected methods
     * -----------------------------------------------------------------------------------------------
     */

    @Override
    protected String createLogTag() {
        return "SetupBrandFragment";
    }

    @Override
    protected boolean shouldShowActionBar() {
        return true;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getThemedContext().getResources().getString(R.string.Setup);
    }

    @Override
    int getLayoutId() {
        return R.layout.setup_fragment_brand;
    }

    /*
    ------------------------------------------------------------------------------------------------
     *                                      Click events
     * -----------------------------------------------------------------------------------------------
     */

    @OnClick(R.id.button1)
    void no() {
        // The intent carries only an action; SetupActivity's receiver switches on that string
        // alone, so it must match the filter exactly.
        final Intent i = new Intent();
        i.setAction("com.solrovia.playfi.setup.ui.setup_power_on_fragment");
        // Requires the fragment to be attached, since the manager is set in onAttach.
        getBroadcastManager().sendBroadcast(i);
    }

    @OnClick(R.id.button2)
    void yes(){
        final Intent i = new Intent();
        i.setAction("com.solrovia.playfi.setup.ui.setup_brand_check_manual_fragment");
        getBroadcastManager().sendBroadcast(i);
    }
}

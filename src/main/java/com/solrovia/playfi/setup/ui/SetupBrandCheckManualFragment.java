/*
 * Manual-check setup step: an action-bar screen with its own layout and title, pushed by
 * SetupActivity when SetupBrandFragment's yes button sends the manual-check action.
 */
package com.solrovia.playfi.setup.ui;

import com.polk.playfi.R;

public class SetupBrandCheckManualFragment extends BaseSetupFragment {

    /*
    ------------------------------------------------------------------------------------------------
     *                                      Protected methods
     * -----------------------------------------------------------------------------------------------
     */

    @Override
    protected String createLogTag() {
        return "SetupBrandCheckManualFragment";
    }

    @Override
    protected boolean shouldShowActionBar() {
        return true;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        // getThemedContext comes from ActionBarFragment; the title is read from its resources each
        // time the action bar asks.
        return getThemedContext().getResources().getString(R.string.Other_Setup_Required);
    }

    @Override
    int getLayoutId() {
        return R.layout.setup_fragment_brand_check_manual;
    }
}

/*
 * Hosts the setup flow, swapping fragments in one container in response to local broadcasts from
 * the setup fragments. On a fresh start onCreate shows SetupBrandFragment. It then registers one
 * receiver for four actions: show the brand step, show the manual-check step, leave for
 * SetupPowerOnActivity, or pop the back stack to a named tag. Every fragment is pushed under its
 * tag as the back-stack name, so back navigation and popToTag both work by tag strings. onDestroy
 * unregisters the receiver.
 */
package com.solrovia.playfi.setup.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ActivityLauncher;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.PlayFiAppCompatActivityWithOptions;
import com.solrovia.playfi.setup.SetupPowerOnActivity;
import com.solrovia.playfi.widget.Readiness;
import com.polk.playfi.R;

public class SetupActivity extends PlayFiAppCompatActivityWithOptions {

    private static final String LOG_TAG = "SetupActivity";

    private FragmentManager fragmentManager;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver actionReceiver;

    @Override
    protected boolean isServiceRootActivated() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug(LOG_TAG, "onCreate() + " + savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_activity_no_footer);

        fragmentManager = getSupportFragmentManager();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (savedInstanceState == null) {
            // If saved instance state is null, we are starting fresh into the first step of setup.
            // If the savedInstanceState is not null, the FragmentManager will do all the frag swapping needed
            // by itself since we are using addToBackStack().
            showBrandFragment();
        }

        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.setup.ui.setup_brand_fragment");
        filter.addAction("com.solrovia.playfi.setup.ui.setup_brand_check_manual_fragment");
        filter.addAction("com.solrovia.playfi.setup.ui.setup_power_on_fragment");
        filter.addAction("com.solrovia.playfi.setup.ui.pop_to_specified_tag");
        // The filter admits only these four action strings, so the switch has a case for every
        // action delivered.
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "com.solrovia.playfi.setup.ui.setup_brand_fragment":
                        showBrandFragment();
                        break;
                    case "com.solrovia.playfi.setup.ui.setup_brand_check_manual_fragment":
                        refreshState();
                        break;
                    case "com.solrovia.playfi.setup.ui.setup_power_on_fragment":
                        showPowerOnActivity();
                        break;
                    case "com.solrovia.playfi.setup.ui.pop_to_specified_tag":
                        // The tag is passed on as read, with no check; popToTag pops to whatever
                        // entry carries that name.
                        final String popTag = intent.getStringExtra("com.solrovia.playfi.setup.ui.pop_tag_arg");
                        popToTag(popTag);
                        break;
                }
            }
        };
        // Registered on every onCreate, including recreation after a configuration change, and
        // removed in onDestroy so a destroyed instance stops reacting.
        broadcastManager.registerReceiver(actionReceiver, filter);
    }

    @Override
    public void onDestroy() {
        AppLog.debug(LOG_TAG, "onDestroy()");
        super.onDestroy();
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(actionReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        // With two or more entries, back pops the top step; with one, the first step is showing
        // and back leaves the activity. Example: brand then manual-check gives a count of 2, so
        // back pops to the brand step.
        final int backStackCount = fragmentManager.getBackStackEntryCount();
        if (backStackCount > 1) {
            // The entry name equals the fragment tag because replaceFragment uses one string for
            // both, which lets findFragmentByTag find the top fragment.
            final String topTag = fragmentManager.getBackStackEntryAt(backStackCount - 1).getName();
            final Fragment topFrag = fragmentManager.findFragmentByTag(topTag);
            // Fragments that do not implement Readiness count as ready.
            boolean topFragIsReady = (topFrag instanceof Readiness) ? ((Readiness) topFrag).isReady() : true;

            // When the top fragment reports not ready, the back press is ignored entirely.
            if (topFragIsReady) {
                switch (topTag) {
                    default:
                        fragmentManager.popBackStackImmediate();
                        break;
                }
            }

        } else {
            handleInternetLost();
        }
    }


    /**
     * Runs the default back handling, then finishes with a logged reason only if that did not
     * already start finishing the activity.
     */
    private void handleInternetLost() {
        super.onBackPressed();
        if (!isFinishing()) {
            finishWithReason("super.onBackPressed()");
        }
    }

    private void popToTag(String tag) {
        // With a single entry the first step is showing and nothing is popped. Flag 0 pops every
        // entry above the one named tag and keeps that entry, so it becomes the shown step.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStackImmediate(tag, 0);
        }
    }

    /**
     * Creates a FragmentTransaction that replaces the shown Fragment with the given one
     * and adds it to the top of the BackStack.
     *
     * @param fragment the Fragment to be shown
     * @param tag      the Fragment tag
     */
    private void replaceFragment(Fragment fragment, String tag) {
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragment_container, fragment, tag);
        // The back-stack name must match the fragment tag; onBackPressed and popToTag look entries
        // up by this string.
        ft.addToBackStack(tag);
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.commit();
    }

    private void showBrandFragment() {
        replaceFragment(new SetupBrandFragment(), "SetupBrandFragment");
    }

    private void refreshState() {
        replaceFragment(new SetupBrandCheckManualFragment(), "SetupBrandCheckManualFragment");
    }

    private void showPowerOnActivity() {
        // This activity finishes right after the launch, so it is not left in the task beneath
        // SetupPowerOnActivity.
        ActivityLauncher.startActivityWithDefaultBundle(this, SetupPowerOnActivity.class, ActivityLauncher.TransitionType.ZOOM_IN);
        finishWithReason("setSetupPowerOnFragment()");
    }
}

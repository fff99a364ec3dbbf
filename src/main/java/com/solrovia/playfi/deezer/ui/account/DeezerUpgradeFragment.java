/*
 * Shows a time limit screen offering an upgrade or a skip, and reports the choice to the rest of
 * the app through local broadcasts. initViews marks DeezerMainController as being in the time
 * limit fragment. The upgrade button opens the URI from getCurrentStreamUrl and then calls
 * authenticate; if that returns true, it clears the mark and broadcasts an upgrade success intent.
 * The skip button clears the mark and broadcasts an intent to launch the main menu.
 */
package com.solrovia.playfi.deezer.ui.account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.deezer.ui.DeezerMainController;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.polk.playfi.R;

public class DeezerUpgradeFragment extends Fragment
{
    private ContextThemeWrapper themeWrapper;

    private DeezerMainController uiHost;
    private DeezerService deezerManager;

    private Button upgradeButton;
    private Button skipUpgradeButton;

    // Managers for easy UI Actions.
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is inflated through this wrapper below, so it takes the wrapper's theme.
        themeWrapper = new ContextThemeWrapper(inflater.getContext(), R.style.Theme_Deezer);

        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity)
        {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            assert actionBar != null;
            actionBar.setTitle(getString(R.string.Upgrade));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.generic_noskin_ic_arrow_back_small);
        }

        LayoutInflater inf = (LayoutInflater) themeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inf.inflate(R.layout.deezer_time_limit_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Both singletons are fetched before initViews, whose listeners use them.
        uiHost = DeezerMainController.getInstance();
        deezerManager = DeezerService.getInstance();
        initViews();
    }

    private void initViews()
    {
        View view = getView();

        if (view != null)
        {
            // Notify the base UI that we are in a time limit fragment.
            DeezerMainController.getInstance().setInTimeLimitFragment(true);

            upgradeButton = (Button) view.findViewById(R.id.deezer_upgrade_button);
            skipUpgradeButton = (Button) view.findViewById(R.id.deezer_skip_upgrade_button);

            // When isSolroviaOverride is true, neither button gets a listener, so both do nothing.
            if (! ApplicationSingleton.isSolroviaOverride())
            {
                upgradeButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ApplicationSingleton.getInstance().openUri(getActivity(), Uri.parse(deezerManager.getCurrentStreamUrl()));
                        // The page opens first and authenticate is then called on the same click;
                        // if it returns false, nothing else happens.
                        if (DeezerService.getInstance().authenticate(getActivity()))
                        {
                            uiHost.setInTimeLimitFragment(false);

                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.playfi.deezer.upgrade_success");
                            broadcastManager.sendBroadcast(intent);
                        }
                    }
                });

                skipUpgradeButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        uiHost.setInTimeLimitFragment(false);

                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.playfi.deezer.launch_main_menu_fragment");
                        broadcastManager.sendBroadcast(intent);
                    }
                });
            }
        }
    }
}

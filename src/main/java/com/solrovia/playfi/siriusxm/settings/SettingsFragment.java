/*
 * Shows a settings list for the SiriusXM screens. It has a logout row, labelled with the region
 * the service reports. When the service reports it is not live, it also has a row that says
 * whether bypass and failover mode is on or off. onAttach stores the service singleton and a local
 * broadcast manager, and later methods use both. onActivityCreated sets up the action bar's title
 * and back arrow. Tapping logout broadcasts a request for the logout dialog, and tapping the mode
 * row only shows a toast.
 */
package com.solrovia.playfi.siriusxm.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solrovia.playfi.sdk.siriusxm.ApiConstants;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmService;
import com.solrovia.playfi.siriusxm.dialog.SiriusXmDialogFragment.DialogType;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends DummyTaskListFragment {

    private static final String LOG_TAG = "SiriusXmSettingsFragment";

    /**
     * Set in onAttach and read by getThemeResId and onActivityResult, so both rely on the fragment
     * having been attached.
     */
    private SiriusXmService sxmManager;

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        sxmManager = SiriusXmService.getInstance();
        // LocalBroadcastManager delivers only to receivers registered in this app's own process.
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();
        // Only an AppCompatActivity has a support action bar, so under any other host the bar is
        // left unchanged.
        if(activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = ((AppCompatActivity) activity);
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            assert actionBar != null;
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getTitle());
            actionBar.setHomeAsUpIndicator(R.drawable.generic_noskin_ic_arrow_back_small);
        }
    }

    @Override
    protected CharSequence getTitle() {
        return getThemedContext().getResources().getString(R.string.Settings);
    }

    @Override
    protected List<ListItemData> getThemeResId() {
        List<ListItemData> items = new ArrayList<>();
        ListItemData itemLogout = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
        itemLogout.setTitle(getResources().getString(R.string.Logout));
        itemLogout.setLabel(sxmManager.getRegion());
        items.add(itemLogout);

        // The mode row exists only when the service is not live, so in that case the list has a
        // single row.
        if (!sxmManager.isLive()) {
            ListItemData itemBypassMode = new ListItemData(ListItemType.LIST_ITEM_TEXT);
            List<ApiConstants.HeaderKey> modes = new ArrayList<>();
            modes.add(ApiConstants.HeaderKey.CONFIG_PROD);
            modes.add(ApiConstants.HeaderKey.CONFIG_PPROD);

            // Looks for the current stream-quality key among the two config keys, and the first
            // match sets the title. Example: if getStreamQuality() equals CONFIG_PPROD, its value
            // differs from CONFIG_PROD's, so status is "ON" and the title reads "<mode string> is
            // ON". If the quality is null or matches neither key, the row is still added but gets
            // no title.
            for (int i = 0; i < modes.size(); i++) {
                if (sxmManager.getStreamQuality() != null &&
                        sxmManager.getStreamQuality().equals(modes.get(i))) {

                    String status = modes.get(i).getValue().contentEquals(ApiConstants.HeaderKey.CONFIG_PROD.getValue()) ? "OFF" : "ON";
                    itemBypassMode.setTitle(getString(R.string.SiriusXm_Bypass_and_Failover_mode) + " is " + status);
                    break;
                }
            }
            items.add(itemBypassMode);
        }

        return items;
    }

    @Override
    protected void onItemSelected(AdapterView<?> adapterView, View view, int position, long id, ListItemData selectedItemData) {
        Intent intent;
        // Positions follow the order in getThemeResId: 0 is Logout and 1 is the mode row.
        switch (position){
            case 0:
                intent = new Intent();
                intent.setAction("com.solrovia.playfi.siriusxm.generic_dialog_fragment");
                // The dialog type is sent as its enum ordinal, so the receiver must map the int
                // back through DialogType's declared order.
                intent.putExtra("com.solrovia.playfi.siriusxm.dialog_type", DialogType.LOGOUT.ordinal());
                broadcastManager.sendBroadcast(intent);
                break;

            case 1:
                //Show toast to logout before toggling mode
                Toast.makeText(getContext(), R.string.SiriusXm_Logout_to_change_mode, Toast.LENGTH_LONG).show();
                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code other than RESULT_OK leaves the list as it is.
        if(resultCode == Activity.RESULT_OK) {
            // Row 1 is the mode row built in getThemeResId. On success its title is replaced with
            // the raw stream-quality value, and the adapter is then refreshed.
            ListItemData streamQuality = getItem(1);
            if (streamQuality != null) {
                streamQuality.setTitle(sxmManager.getStreamQuality().getValue());
            }
            refreshAdapter(true);
        }
    }

    @Override
    protected int getContentThemeResId(){
        return R.style.Theme_SiriusXM;
    }

    /**
     * No state is kept across recreation, because getThemeResId reads everything from the service
     * again.
     */
    @Override
    protected void saveResultSet(Bundle outState, String key) {

    }

    /**
     * Does nothing, to match saveResultSet, which writes nothing.
     */
    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {

    }

    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }
}

/*
 * Fixed four-entry menu that opens other screens by sending local broadcasts rather than starting
 * them directly. getThemeResId builds the rows in a set order, and onItemSelected maps the tapped
 * position back to an action through the four position constants. The list order and those
 * constants must therefore change together. The near-you entry first checks for a stored market id
 * and, without one, asks for the reset-location settings dialog instead.
 */
package com.solrovia.playfi.iheartradio.ui.stations;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.iheartradio.ui.dialog.SettingsDialogFragment;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class LiveRadioFragment extends DummyTaskListFragment {

    /**
     * Row positions, matching the order in which getThemeResId adds the rows. They are final with
     * constant values, which lets the switch use them as case labels; removing final would stop it
     * compiling.
     */
    private final int nearYouOption = 0;
    private final int browseByLocationOption = 1;
    private final int musicOption = 2;
    private final int talkOption = 3;

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected Drawable getCurrentItem() {
        // Same back-arrow and main-icon pairing as BrowseByLocationFragment.
        ApplicationSingleton applicationSingleton = com.solrovia.playfi.ApplicationSingleton.getInstance();
        return applicationSingleton.combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.iheartradio_ab_main_icon);
    }

    @Override
    protected CharSequence getTitle() {
        return getThemedContext().getResources().getString(R.string.IHeartRadio_Live_Radio);
    }

    @Override
    protected List<com.solrovia.playfi.widget.ListItemData> getThemeResId() {
        // Rows are added in position order 0 to 3: near you, browse by location, music and
        // entertainment, talk radio.
        List<com.solrovia.playfi.widget.ListItemData> list = new ArrayList<com.solrovia.playfi.widget.ListItemData>();
        com.solrovia.playfi.widget.ListItemData data = new com.solrovia.playfi.widget.ListItemData(ListItemType.LIST_ITEM_TEXT);
        data.setTitle(getResources().getString(R.string.IHeartRadio_Stations_Near_You));
        list.add(data);

        data = new com.solrovia.playfi.widget.ListItemData(ListItemType.LIST_ITEM_TEXT);
        data.setTitle(getResources().getString(R.string.IHeartRadio_Browse_By_Location));
        list.add(data);

        data = new com.solrovia.playfi.widget.ListItemData(ListItemType.LIST_ITEM_TEXT);
        data.setTitle(getResources().getString(R.string.IHeartRadio_Music_and_Entertainment));
        list.add(data);

        data = new com.solrovia.playfi.widget.ListItemData(ListItemType.LIST_ITEM_TEXT);
        data.setTitle(getResources().getString(R.string.IHeartRadio_Talk_Radio));
        list.add(data);

        return list;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, com.solrovia.playfi.widget.ListItemData data) {

        // position is the row index in the list built above. For example, a tap on the second row
        // gives 1 and opens browse by location.
        switch (position) {

            case nearYouOption: {
                PreferenceStore prefs = PreferenceStore.getInstance(getActivity().getApplicationContext());

                // Only a missing key, read as null, leads to the dialog. A stored empty string
                // still opens the near-you list, where StationsNearYouFragment treats it as no
                // market and falls back to latitude and longitude or its default request.
                if (prefs.getString("com.solrovia.playfi.iheartradio.extra.marketId", null) != null) {
                    // open Stations Near You
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.iheartradio.stations_near_you_fragment");
                    getBroadcastManager().sendBroadcast(intent);
                } else {
                    // no market stored yet, show the reset location dialog
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.iheartradio.settings_dialog_fragment");
                    // The dialog type is sent as the AlertType code, and parentFragment names this
                    // screen for the receiver.
                    intent.putExtra("com.solrovia.playfi.iheartradio.settings.alert_dialog_type", SettingsDialogFragment.AlertType.RESET_LOCATION_DIALOG.getCode());
                    intent.putExtra("com.solrovia.playfi.iheartradio.extra.parentFragment", "LiveRadioFragment");
                    getBroadcastManager().sendBroadcast(intent);
                }
            }
            break;
            case browseByLocationOption: {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.iheartradio.browse_by_location_fragment");
                getBroadcastManager().sendBroadcast(intent);
            }
            break;
            case musicOption: {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.iheartradio.music_and_entertainment_fragment");
                getBroadcastManager().sendBroadcast(intent);
            }
            break;
            case talkOption: {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.iheartradio.talk_radio_fragment");
                getBroadcastManager().sendBroadcast(intent);
            }
            break;

            default: {
                // Reached only if a position outside 0 to 3 arrives, which the four rows built
                // here do not produce.
                Toast.makeText(getActivity(), "Unknown Option", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }


    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_IHeartRadio;
    }

    @Override
    protected String getLogTag() {
        return "IHeartRadioLiveRadioFragment";
    }
}

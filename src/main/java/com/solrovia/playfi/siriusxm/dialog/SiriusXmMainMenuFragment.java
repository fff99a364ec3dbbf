/*
 * Shows a fixed four-row SiriusXM home menu and turns a tapped row into a local broadcast naming
 * the screen to open. getThemeResId builds the rows and onItemSelected maps a row's position to an
 * action string. Because of this, the add order in getThemeResId and the switch cases in
 * onItemSelected must be changed together.
 */
package com.solrovia.playfi.siriusxm.dialog;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to display the SiriusXm main menu
 */
public class SiriusXmMainMenuFragment extends DummyTaskListFragment {
    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected Drawable getCurrentItem() {
        // The application singleton merges the back arrow and the SiriusXM list icon into a single
        // drawable.
        return ApplicationSingleton.getInstance().combineImages(getResources()
                , R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.sirusxm_list_icon);
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.SiriusXm);
    }
    
    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_SiriusXM_Home;
    }

    /**
     * Builds four LIST_ITEM_ART_TEXT rows: Channels, Shows and On Demand, Favorites and Settings.
     * setSortOrder is given each row's drawable resource id. Moving a block shifts the positions
     * that onItemSelected switches on.
     */
    @Override
    protected List<ListItemData> getThemeResId() {
        List<ListItemData> menuItems = new ArrayList<ListItemData>();

        {
            ListItemData listItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
            listItem.setTitle(getResources().getString(R.string.Channels));
            listItem.setSortOrder(R.drawable.sirius_menu_icon_channels);
            menuItems.add(listItem);
        }

        {
            ListItemData listItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
            listItem.setSortOrder(R.drawable.sirius_menu_icon_shows);
            listItem.setTitle(getResources().getString(R.string.Shows_and_OnDemand));
            menuItems.add(listItem);
        }

        {
            ListItemData listItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
            listItem.setTitle(getResources().getString(R.string.Favorites));
            listItem.setSortOrder(R.drawable.sirius_menu_icon_favorites);
            menuItems.add(listItem);
        }


        {
            ListItemData listItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
            listItem.setTitle(getResources().getString(R.string.Settings));
            listItem.setSortOrder(R.drawable.sirius_menu_icon_settings);
            menuItems.add(listItem);
        }

        return menuItems;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData selectedItem) {
        Intent intent = new Intent();
        // Positions 0 to 3 follow the add order in getThemeResId. Any other position leaves the
        // intent with no action, and it is still broadcast.
        switch(position) {
            case 0:
                intent.setAction("com.solrovia.playfi.siriusxm.channels_category_fragment");
                break;
            case 1:
                intent.setAction("com.solrovia.playfi.siriusxm.my_stations_fragment");
                break;
            case 2:
                intent.setAction("com.solrovia.playfi.siriusxm.live_radio_fragment");
                break;
            case 3:
                intent.setAction("com.solrovia.playfi.siriusxm.settings_fragment");
                break;
        }
        // The intent is sent on every tap, including the ones that fall through the switch with no
        // action set.
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected String getLogTag() {
        return "SiriusXmMainMenuFragment";
    }
}

/*
 * Shows a fixed four-row menu: featured shows, shows by channel, by category and by show name.
 * Tapping a row sends a local broadcast whose action names the screen to open. The row position
 * alone picks the action, so the list order in getThemeResId and the switch cases must stay in
 * step.
 */
package com.solrovia.playfi.siriusxm.shows;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;

import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class ShowsAndOnDemandFragment extends DummyTaskListFragment {
    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected Drawable getCurrentItem() {
        // Supplies the back-arrow drawable that this fragment returns from getCurrentItem.
        return ContextCompat.getDrawable(getContext(), R.drawable.generic_noskin_ic_arrow_back_small);
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.Shows_and_OnDemand);
    }

    @Override
    protected List<ListItemData> getThemeResId() {
        // The row order here fixes the positions that onItemSelected switches on, from 0 for
        // featured shows to 3 for show name.
        List<ListItemData> items = new ArrayList<>();

        ListItemData listItemData = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        listItemData.setTitle(getResources().getString(R.string.Featured_Shows));
        items.add(listItemData);

        listItemData = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        listItemData.setTitle(getResources().getString(R.string.Shows_by_Channel));
        items.add(listItemData);

        listItemData = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        listItemData.setTitle(getResources().getString(R.string.Shows_by_Category));
        items.add(listItemData);

        listItemData = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        listItemData.setTitle(getResources().getString(R.string.Shows_by_Show_Name));
        items.add(listItemData);


        return items;
    }

    @Override
    protected void onItemSelected(AdapterView<?> adapterView, View view, int position, long id, ListItemData listItemData) {
        Intent intent = new Intent();
        // Each case only sets the action; the single send after the switch dispatches it.
        switch (position){
            case 0:
                intent.setAction("com.solrovia.playfi.siriusxm.featured_shows_fragment");
                break;

            case 1:
                intent.setAction("com.solrovia.playfi.siriusxm.shows_by_channel_fragment");
                break;

            case 2:
                intent.setAction("com.solrovia.playfi.siriusxm.shows_by_category_fragment");
                break;

            case 3:
                intent.setAction("com.solrovia.playfi.siriusxm.shows_by_show_name_fragment");
                break;

            default:
                break;
        }
        // A position with no matching case still sends the intent, with no action set.
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected int getContentThemeResId(){
        return R.style.Theme_SiriusXM;
    }

    @Override
    protected String getLogTag() {
        return "ShowsAndOnDemandFragment";
    }
}

/*
 * Builds the iHeartRadio top menu as text items titled from TITLES. When an item is picked, it
 * sends the broadcast at the same index of ACTIONS through getBroadcastManager(). The two arrays
 * are parallel, so adding, removing or reordering a screen means editing both at the same index.
 * The other overrides return fixed values: a combined back-arrow and iHeartRadio icon, an empty
 * title, the iHeartRadio theme and a log tag.
 */
package com.solrovia.playfi.iheartradio.ui;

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
 * Top iHeartRadio menu. Each row broadcasts the action IHeartRadioActivity listens for to open
 * its screen; the row order is the order of ACTIONS.
 */
public class MainMenuFragment extends DummyTaskListFragment {

    /**
     * Indexed by the picked position, so entry i must belong to the item titled TITLES[i]; for
     * example, position 2 (My Playlists) sends the my_playlists_fragment action.
     */
    private static final String[] ACTIONS = {
            "com.solrovia.playfi.iheartradio.for_you_fragment",
            "com.solrovia.playfi.iheartradio.my_stations_fragment",
            "com.solrovia.playfi.iheartradio.my_playlists_fragment",
            "com.solrovia.playfi.iheartradio.live_radio_fragment",
            "com.solrovia.playfi.iheartradio.create_radio_fragment",
            "com.solrovia.playfi.iheartradio.podcasts_fragment",
            "com.solrovia.playfi.iheartradio.search_fragment",
            "com.solrovia.playfi.iheartradio.settings_fragment"
    };

    /**
     * String resource ids, one per item and in the same order as ACTIONS; getThemeResId resolves
     * each one to its text.
     */
    private static final int[] TITLES = {
            R.string.IHeartRadio_For_You,
            R.string.IHeartRadio_My_Stations,
            R.string.My_Playlists,
            R.string.IHeartRadio_Live_Radio,
            R.string.IHeartRadio_Create_Station,
            R.string.IHeartRadio_Podcasts,
            R.string.Search,
            R.string.Settings
    };

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected Drawable getCurrentItem() {
        // Merges the small back-arrow drawable with the iHeartRadio icon through
        // ApplicationSingleton, using this fragment's resources.
        return ApplicationSingleton.getInstance().combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.iheartradio_ab_main_icon);
    }

    @Override
    protected CharSequence getTitle() {
        return "";
    }

    @Override
    protected List<ListItemData> getThemeResId() {
        // A new list is built on every call, with one text item per TITLES entry, so item indices
        // line up with ACTIONS.
        List<ListItemData> list = new ArrayList<>();
        for (int title : TITLES) {
            ListItemData data = new ListItemData(ListItemType.LIST_ITEM_TEXT);
            // Fragment.getResources() throws unless the fragment is attached to an activity, so
            // this only works after attachment.
            data.setTitle(getResources().getString(title));
            list.add(data);
        }
        return list;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData data) {
        // A negative position, or one of 8 or more, sends nothing instead of throwing
        // ArrayIndexOutOfBoundsException.
        if (position >= 0 && position < ACTIONS.length) {
            // The Intent carries only the action, with no extras.
            getBroadcastManager().sendBroadcast(new Intent(ACTIONS[position]));
        }
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_IHeartRadio;
    }

    @Override
    protected String getLogTag() {
        return "IHeartRadioMainMenuFragment";
    }
}

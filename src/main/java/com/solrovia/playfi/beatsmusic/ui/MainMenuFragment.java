/*
 * Builds a six-entry main menu and turns a tap on an entry into a local broadcast whose action
 * names the page to open. getThemeResId supplies the rows in a fixed order, and onItemSelected
 * maps the tapped position back to an action through the option constants, so both must list the
 * pages in the same order. onAttach must run before any tap, since it sets the broadcast manager
 * that onItemSelected uses.
 */
package com.solrovia.playfi.beatsmusic.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class MainMenuFragment extends com.solrovia.playfi.beatsmusic.ui.search.CollapseSearchFragmentThree {

    @Override
    protected String getLogTag() {
        return "BeatsMainMenuFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_BeatsMusic_MainMenu;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return "";
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected Drawable getActionBarIcon() {
        return getResources().getDrawable(R.drawable.beats_ab_main_icon);
    }

    /**
     * Set in onAttach and null before it; onItemSelected uses it without a check.
     */
    private LocalBroadcastManager broadcastManager;

    // For transitioning to each page.
    private final int optionJustForYou = 0;
    /**
     * Each constant must equal the index at which getThemeResId adds that page's row: Highlights
     * is the second row added, so its value is 1, and inserting a row means shifting every
     * constant after it. They are constant expressions, which the switch case labels require.
     */
    private final int optionHighlights = 1;
    private final int optionFindIt = 2;
    private final int optionPlaylists = 3;
    private final int optionLibrary = 4;
    private final int optionSettings = 5;

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // LocalBroadcastManager.getInstance returns one manager per process, so broadcasts sent
        // here reach receivers registered with that same manager anywhere in the app.
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData listItem) {
        // Each case sends an intent carrying only an action and no extras; position 2, for
        // instance, sends the find_it_fragment action.
        switch (position) {
            case optionJustForYou: {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.beatsmusic.just_for_you_fragment");

                broadcastManager.sendBroadcast(intent);
                break;
            }
            case optionHighlights:{
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.beatsmusic.highlights_fragment");

                broadcastManager.sendBroadcast(intent);
                break;
            }
            case optionFindIt:{
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.beatsmusic.find_it_fragment");

                broadcastManager.sendBroadcast(intent);
                break;
            }
            case optionPlaylists:{
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.beatsmusic.my_playlists_fragment");

                broadcastManager.sendBroadcast(intent);
                break;
            }
            case optionLibrary:{
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.beatsmusic.my_library_fragment");

                broadcastManager.sendBroadcast(intent);
                break;
            }
            case optionSettings:{
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.beatsmusic.settings_fragment");

                broadcastManager.sendBroadcast(intent);
                break;
            }
            default: {
                // Positions outside 0 to 5 send nothing and only show a short toast.
                Toast.makeText(getActivity(), "Unknown Option", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    @Override
    protected List<ListItemData> getThemeResId() {
        // Row order here defines the positions handled in onItemSelected, from Just For You at 0
        // through Settings at 5.
        List<ListItemData> result = new ArrayList<ListItemData>();

        result.add(createMenuItem(R.string.Beats_Just_For_You,R.drawable.beats_list_icon_recommendations));
        result.add(createMenuItem(R.string.Beats_Highlights,R.drawable.beats_list_icon_highlights));
        result.add(createMenuItem(R.string.Beats_Find_It,R.drawable.beats_list_icon_find_it));
        result.add(createMenuItem(R.string.My_Playlists,R.drawable.beats_list_icon_my_playlists));
        result.add(createMenuItem(R.string.My_Library,R.drawable.beats_list_icon_my_library));
        result.add(createMenuItem(R.string.Settings,R.drawable.beats_list_icon_settings));

        return result;
    }

    /**
     * Builds an art-and-text row whose title is the string resource resolved at call time, and
     * whose sort order is set to the icon's drawable resource id.
     */
    private ListItemData createMenuItem(int text, int icon) {
        ListItemData listItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        listItem.setTitle(getResources().getString(text));
        listItem.setSortOrder(icon);

        return listItem;
    }

}

/*
 * Shows the top-level service menu with seven rows. Selecting a row sends a local broadcast whose
 * action names the screen to open, and the receiver of that broadcast does the actual switch. The
 * row order built in getThemeResId and the case numbers in onItemSelected must stay in step: 0 is
 * My Music, then Featured, New Releases, Popular, Browse, Radio, and 6 is Settings. The shared
 * ContentController session is reset when the activity is created. When the view is destroyed, the
 * action bar's up indicator is set back to the plain back arrow.
 */
package com.solrovia.playfi.rhapsody.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.rhapsody.ui.search.RhapsodySearchBaseFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class RhapsodyMainMenuFragment extends RhapsodySearchBaseFragment {
    @Override
    protected String getLogTag() {
        return "RhapsodyMainMenuFragment";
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

    /**
     * Resolves the theme attribute ab_main_icon_full against the themed context, so the icon
     * follows the current theme. The final true follows references, so resourceId is the drawable
     * at the end of the chain. That icon is then joined with the small back arrow into one
     * drawable through ApplicationSingleton.
     */
    @Override
    protected Drawable getCurrentItem() {
        TypedValue typedValue = new TypedValue();
        getThemedContext().getTheme().resolveAttribute(R.attr.ab_main_icon_full, typedValue, true);
        int resId = typedValue.resourceId;
        return ApplicationSingleton.getInstance().combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, resId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clears the shared session held by ContentController every time this top-level menu's
        // activity is set up.
        RhapsodyManager.getInstance().getSessionManager().reset();
    }

    /**
     * Builds the rows in display order. Each is an art-and-text row whose drawable id is passed
     * through setSortOrder. A row's index is the position onItemSelected switches on, so adding,
     * removing or reordering rows needs a matching change there.
     */
    @Override
    protected List<ListItemData> getThemeResId() {
        ArrayList<ListItemData> list = new ArrayList<ListItemData>();

        ListItemData itemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        itemData.setTitle(getResources().getString(R.string.Rhapsody_My_Music));
        itemData.setSortOrder(R.drawable.rhapsody_list_icon_my_music);
        list.add(itemData);

        itemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        itemData.setTitle(getResources().getString(R.string.Rhapsody_Featured));
        itemData.setSortOrder(R.drawable.rhapsody_list_icon_featured);
        list.add(itemData);

        itemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        itemData.setTitle(getResources().getString(R.string.Rhapsody_New_Releases));
        itemData.setSortOrder(R.drawable.rhapsody_list_icon_new_releases);
        list.add(itemData);

        itemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        itemData.setTitle(getResources().getString(R.string.Rhapsody_Popular));
        itemData.setSortOrder(R.drawable.rhapsody_list_icon_popular);
        list.add(itemData);

        itemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        itemData.setTitle(getResources().getString(R.string.Rhapsody_Browse));
        itemData.setSortOrder(R.drawable.rhapsody_list_icon_browse);
        list.add(itemData);

        itemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        itemData.setTitle(getResources().getString(R.string.Rhapsody_Radio));
        itemData.setSortOrder(R.drawable.rhapsody_list_icon_radio);
        list.add(itemData);

        itemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        itemData.setTitle(getResources().getString(R.string.Settings));
        itemData.setSortOrder(R.drawable.rhapsody_list_icon_settings);
        list.add(itemData);

        return list;
    }


    /**
     * Only the position decides the action; for example, tapping the fifth row (position 4,
     * Browse) sends the browse_fragment action. A position outside 0 to 6 shows an "Unknown
     * Option" toast instead.
     */
    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData listItemData) {
        switch (position) {
            case 0:
                Intent myMusicIntent = new Intent();
                myMusicIntent.setAction("com.solrovia.playfi.rhapsody.my_music_fragment");
                getBroadcastManager().sendBroadcast(myMusicIntent);
                break;
            case 1:
                Intent featuredIntent = new Intent();
                featuredIntent.setAction("com.solrovia.playfi.rhapsody.featured_fragment");
                getBroadcastManager().sendBroadcast(featuredIntent);
                break;
            case 2:
                Intent newsReleaseIntent = new Intent();
                newsReleaseIntent.setAction("com.solrovia.playfi.rhapsody.new_releases_fragment");
                getBroadcastManager().sendBroadcast(newsReleaseIntent);
                break;
            case 3:
                Intent popularIntent = new Intent();
                popularIntent.setAction("com.solrovia.playfi.rhapsody.popular_fragment");
                getBroadcastManager().sendBroadcast(popularIntent);
                break;
            case 4:
                Intent browseIntent = new Intent();
                browseIntent.setAction("com.solrovia.playfi.rhapsody.browse_fragment");
                getBroadcastManager().sendBroadcast(browseIntent);
                break;
            case 5:
                Intent radioFragmentIntent = new Intent();
                radioFragmentIntent.setAction("com.solrovia.playfi.rhapsody.radio_fragment");
                getBroadcastManager().sendBroadcast(radioFragmentIntent);
                break;
            case 6:
                Intent settingsIntent = new Intent();
                settingsIntent.setAction("com.solrovia.playfi.rhapsody.settings_fragment");
                getBroadcastManager().sendBroadcast(settingsIntent);
                break;
            default:
                Toast.makeText(getActivity(), "Unknown Option", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Rhapsody_MainMenu;
    }

    /**
     * Sets the standard back arrow before the view is torn down, so later screens do not keep this
     * page's indicator. This happens only when the host is an AppCompatActivity that has a support
     * action bar.
     */
    @Override
    public void onDestroyView() {
        FragmentActivity activity = getActivity();

        if(activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(R.drawable.generic_noskin_ic_arrow_back);
            }
        }

        super.onDestroyView();
    }
}

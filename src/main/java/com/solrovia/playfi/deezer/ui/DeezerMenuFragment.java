/*
 * Builds the eight-row top-level menu and turns each tap into a local broadcast that another
 * component handles to switch screens. The rows from getThemeResId and the switch in
 * onItemSelected are linked only by position, so reordering one without the other sends taps to
 * the wrong screen. The first row checks the active zone's player and either broadcasts the user
 * now-playing action or starts a single PlayRadioTask, which stays in loadTask until refresh()
 * clears it. Each resume empties the shared suggestion store.
 */
package com.solrovia.playfi.deezer.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.deezer.tasks.PlayRadioTask;
import com.solrovia.playfi.deezer.ui.DeezerArtistEvents.Refreshable;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.SearchMenuListFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class DeezerMenuFragment extends SearchMenuListFragment implements Refreshable {

    /**
     * The running radio task; while it is non-null another tap on the first row starts nothing, so
     * refresh() must null it before the row works again.
     */
    private PlayRadioTask loadTask;

    /**
     * Holds the application singleton, not a player, and is used only to look up the active zone;
     * it is set in onAttach, so openDeezerSection needs the fragment to be attached.
     */
    private ApplicationSingleton playerManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        playerManager = ApplicationSingleton.getInstance();
    }

    @Override
    protected String getSearchAction() {
        return "com.solrovia.playfi.deezer.search_fragment";
    }

    /**
     * Returns the menu rows rather than a theme id: each row uses the art-plus-text layout, a
     * title from a string resource and a drawable id given to setSortOrder. Their order fixes the
     * positions onItemSelected switches on: Flow 0, Explore 1, Charts 2, Radio 3, Playlists 4,
     * Albums 5, MP3 6, Settings 7.
     */
    @Override
    protected List<ListItemData> getThemeResId() {
        ArrayList<ListItemData> items = new ArrayList<>();

        ListItemData flowData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        flowData.setTitle(getResources().getString(R.string.Flow));
        flowData.setSortOrder(R.drawable.deezer_menu_icon_flow);
        items.add(flowData);

        ListItemData exploreData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        exploreData.setTitle(getResources().getString(R.string.Explore));
        exploreData.setSortOrder(R.drawable.deezer_menu_icon_explore);
        items.add(exploreData);

        ListItemData chartsData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        chartsData.setTitle(getResources().getString(R.string.Charts));
        chartsData.setSortOrder(R.drawable.deezer_menu_icon_charts);
        items.add(chartsData);

        ListItemData radioData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        radioData.setTitle(getResources().getString(R.string.Radio_Channels));
        radioData.setSortOrder(R.drawable.deezer_menu_icon_radio);
        items.add(radioData);

        ListItemData playlistData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        playlistData.setTitle(getResources().getString(R.string.My_Playlists));
        playlistData.setSortOrder(R.drawable.deezer_menu_icon_playlists);
        items.add(playlistData);

        ListItemData albumData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        albumData.setTitle(getResources().getString(R.string.My_Albums));
        albumData.setSortOrder(R.drawable.deezer_menu_icon_albums);
        items.add(albumData);

        ListItemData mp3Data = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        mp3Data.setTitle(getResources().getString(R.string.My_MP3));
        mp3Data.setSortOrder(R.drawable.deezer_menu_icon_mymp3);
        items.add(mp3Data);

        ListItemData settingsData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        settingsData.setTitle(getResources().getString(R.string.Settings));
        settingsData.setSortOrder(R.drawable.deezer_menu_icon_settings);
        items.add(settingsData);

        return items;
    }

    /**
     * Dispatches on position alone and ignores item; rows 1 to 7 each send one action-only intent,
     * and a position outside 0 to 7 matches no case and does nothing.
     */
    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {
        switch (position) {
            case 0:
                openDeezerSection();
                break;
            case 1:
                Intent exploreIntent = new Intent();
                exploreIntent.setAction("com.solrovia.playfi.deezer.launch_explore_fragment");
                getBroadcastManager().sendBroadcast(exploreIntent);
                break;
            case 2:
                Intent chartsIntent = new Intent();
                chartsIntent.setAction("com.solrovia.playfi.deezer.launch_charts_fragment");
                getBroadcastManager().sendBroadcast(chartsIntent);
                break;
            case 3:
                Intent radioIntent = new Intent();
                radioIntent.setAction("com.solrovia.playfi.deezer.launch_radio_category");
                getBroadcastManager().sendBroadcast(radioIntent);
                break;
            case 4:
                Intent playlistIntent = new Intent();
                playlistIntent.setAction("com.solrovia.playfi.deezer.launch_my_playlists");
                getBroadcastManager().sendBroadcast(playlistIntent);
                break;
            case 5:
                Intent albumsIntent = new Intent();
                albumsIntent.setAction("com.solrovia.playfi.deezer.launch_my_albums");
                getBroadcastManager().sendBroadcast(albumsIntent);
                break;
            case 6:
                Intent mp3Intent = new Intent();
                mp3Intent.setAction("com.solrovia.playfi.deezer.launch_my_mp3");
                getBroadcastManager().sendBroadcast(mp3Intent);
                break;
            case 7:
                Intent settingsFrag = new Intent();
                settingsFrag.setAction("com.solrovia.playfi.deezer.launch_settings_fragment");
                getBroadcastManager().sendBroadcast(settingsFrag);
                break;
        }
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Deezer;
    }

    /**
     * Clearing on every resume means suggestions gathered on deeper screens do not outlive a
     * return to this menu.
     */
    @Override
    public void onResume() {
        super.onResume();
        DeezerMainController.getInstance().getSuggestionStore().clear();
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
     * Resolves the theme's ab_main_icon attribute, following references, to a resource id and has
     * the application singleton combine the small back arrow with that drawable to form the
     * returned icon.
     */
    @Override
    protected Drawable getCurrentItem() {
        int backArrowResId;

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getThemedContext().getTheme();
        theme.resolveAttribute(R.attr.ab_main_icon, typedValue, true);
        backArrowResId = typedValue.resourceId;
        return ApplicationSingleton.getInstance().combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, backArrowResId);
    }

    @Override
    protected int getMenuResId() {
        return R.menu.generic_search_menu;
    }

    /**
     * Puts the plain small back arrow back as the home-as-up indicator before teardown so the
     * combined icon does not remain on the activity's action bar; hosts that are not
     * AppCompatActivity or lack a support action bar are skipped.
     */
    @Override
    public void onDestroyView() {
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            if (bar != null) {
                bar.setHomeAsUpIndicator(R.drawable.generic_noskin_ic_arrow_back_small);
            }
        }
        super.onDestroyView();
    }

    @Override
    protected String getLogTag() {
        return "DeezerMainMenuFragment";
    }

    /**
     * The first row counts as already playing only if the active zone's player is active or
     * prepared and its media type is DEEZER_USER; then it reopens now-playing. A prepared player
     * of any other media type still leads to startMenuLoad.
     */
    private void openDeezerSection() {
        PlayerManager playerManager = PlayerManager.getInstance();

        boolean mediaTypeMatches = false;
        // The local playerManager shadows the field, so this.playerManager supplies the zone while
        // playerManager is the player instance.
        if (playerManager.isActive(this.playerManager.getActiveZone())
                || playerManager.isPrepared(this.playerManager.getActiveZone())) {
            PlayerTypes.MusicService musicService = playerManager.getMediaType(this.playerManager.getActiveZone());
            if (musicService == PlayerTypes.MusicService.DEEZER_USER) {
                mediaTypeMatches = true;
            }
        }

        if (mediaTypeMatches) {
            openNowPlayingUser();
        } else {
            startMenuLoad();
        }
    }

    /**
     * Runs a PlayRadioTask with both data arguments null and this fragment as the Refreshable
     * callback; the null check stops repeated taps from launching parallel tasks.
     */
    private void startMenuLoad() {

        if (loadTask == null) {
            loadTask = new PlayRadioTask(null, null, getBroadcastManager(), this);
            loadTask.execute(new Integer[0]);
        }

    }

    /**
     * Dropping the reference is what lets the next tap on the first row start a fresh task.
     */
    @Override
    public void refresh() {
        loadTask = null;
    }

    private void openNowPlayingUser() {
        Intent nowPlayingIntent = new Intent();
        nowPlayingIntent.setAction("com.solrovia.playfi.deezer.now_playing_user_fragment");
        getBroadcastManager().sendBroadcast(nowPlayingIntent);
    }
}

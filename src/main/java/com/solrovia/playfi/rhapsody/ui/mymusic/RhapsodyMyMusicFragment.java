/*
 * Top-level My Music menu for the Rhapsody service. getThemeResId builds six plain text rows, and
 * onItemSelected turns a tapped row's position into a local broadcast whose action names the
 * screen to open. The cases in onItemSelected must follow the order in which getThemeResId adds
 * the rows, because the switch reads only the position and never the row's title. The session
 * manager's cache is cleared once the hosting activity is created.
 */
package com.solrovia.playfi.rhapsody.ui.mymusic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solrovia.playfi.rhapsody.ui.RhapsodyManager;
import com.solrovia.playfi.rhapsody.ui.search.RhapsodySearchBaseFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class RhapsodyMyMusicFragment extends RhapsodySearchBaseFragment{

    @Override
    protected String getLogTag() {
        return "RhapsodyMyMusicFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Rhapsody;
    }

    @Override
    protected CharSequence getTitle(){
        return getResources().getString(R.string.Rhapsody_My_Music);
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected boolean isHomeAsUpEnabled(){
        return true;
    }

    /**
     * Builds the menu rows in display order: favorite tracks, playlists, artists, albums, tracks,
     * stations. Each is a text-only item holding just a localized title, so the selection handler
     * has no payload to inspect.
     */
    @Override
    protected List<ListItemData> getThemeResId() {
        ArrayList<ListItemData> themesList = new ArrayList<ListItemData>();

        ListItemData favTracks = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        favTracks.setTitle(getResources().getString(R.string.Favorite_Tracks));
        themesList.add(favTracks);

        ListItemData playlists = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        playlists.setTitle(getResources().getString(R.string.Playlists));
        themesList.add(playlists);

        ListItemData artists = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        artists.setTitle(getResources().getString(R.string.Artists));
        themesList.add(artists);

        ListItemData albums = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        albums.setTitle(getResources().getString(R.string.Albums));
        themesList.add(albums);

        ListItemData tracks = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        tracks.setTitle(getResources().getString(R.string.Tracks));
        themesList.add(tracks);

        ListItemData stations = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        stations.setTitle(getResources().getString(R.string.Stations));
        themesList.add(stations);

        return themesList;
    }

    @Override
    protected void onItemSelected(AdapterView<?> adapterView, View view, int position, long l, ListItemData listItemData){
        // Position indexes the list from getThemeResId. For example, a tap on the third row
        // (Artists) gives position 2 and sends the artists action. Adding, removing or reordering
        // a row there without changing these cases sends the wrong action.
        switch(position){
            case 0:
                // Each case only broadcasts an action string through the fragment's broadcast
                // manager; whatever receives it decides which screen to show.
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.rhapsody.my_music_favorites_tracks_fragment");
                getBroadcastManager().sendBroadcast(intent);
                break;

            case 1:
                intent = new Intent();
                intent.setAction("com.solrovia.playfi.rhapsody.my_music_playlists_fragment");
                getBroadcastManager().sendBroadcast(intent);
                break;

            case 2:
                intent = new Intent();
                intent.setAction("com.solrovia.playfi.rhapsody.my_music_artists_fragment");
                getBroadcastManager().sendBroadcast(intent);
                break;

            case 3:
                intent = new Intent();
                intent.setAction("com.solrovia.playfi.rhapsody.my_music_albums_fragment");
                getBroadcastManager().sendBroadcast(intent);
                break;

            case 4:
                intent = new Intent();
                intent.setAction("com.solrovia.playfi.rhapsody.my_music_tracks_fragment");
                getBroadcastManager().sendBroadcast(intent);
                break;

            case 5:
                intent = new Intent();
                intent.setAction("com.solrovia.playfi.rhapsody.my_music_stations_fragment");
                getBroadcastManager().sendBroadcast(intent);
                break;

            // Reached for any position outside 0 to 5; the user sees a short toast and nothing is
            // broadcast.
            default:
                Toast.makeText(getActivity(), "Unknown Option", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The superclass runs first, then the session manager's cache is cleared each time this
        // fragment's activity is created, including after recreation.
        super.onActivityCreated(savedInstanceState);
        RhapsodyManager.getInstance().getSessionManager().clearCache();
    }
}

/*
 * Albums screen for the user's library, layered on the searchable albums list. It registers a
 * local receiver for a library-albums-removed action when its content view is built and
 * unregisters it in onDestroyView. When that action arrives, the inherited albums data is cleared
 * and the list is reloaded. The fragment is its own OnLoadListener, and its onLoad sends that same
 * action, so a load event from the library handler triggers the reload.
 */
package com.solrovia.playfi.rhapsody.ui.mymusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrovia.playfi.rhapsody.ui.LibraryUpdateListener;
import com.solrovia.playfi.rhapsody.ui.RhapsodyManager;
import com.solrovia.playfi.rhapsody.ui.listener.OnLoadListener;
import com.polk.playfi.R;

public class RhapsodyUserLibraryAlbumsFragment extends SearchableAlbumsFragment implements OnLoadListener, LibraryUpdateListener{
    /**
     * Used both by the broadcast sent in onLoad and by the receiver's filter, so both sides must
     * use the same string.
     */
    private final String albumsRemovedAction = "com.solrovia.playfi.rhapsody.library_albums_removed";
    private       BroadcastReceiver receiver;

    @Override
    protected String getLogTag() {
        return "RhapsodyUserLibraryAlbumsFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Rhapsody;
    }

    @Override
    protected int getPagerAdapter(){
        return 20;
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(context, container, savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(albumsRemovedAction);
        // Albums is set to null before reloadListView, so the held data is dropped rather than
        // reused.
        receiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent){
                if(intent.getAction().equals(albumsRemovedAction)){
                    albums = null;
                    reloadListView();
                }
            }
        };
        // Registered on every content view creation; the matching unregister in onDestroyView
        // keeps one receiver per view.
        getBroadcastManager().registerReceiver(receiver, intentFilter);

        return view;
    }

    @Override
    protected View createEmptyView(LayoutInflater layoutInflater){
        View emptyView = layoutInflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView)emptyView).setText(String.format(getString(R.string.Rhapsody_Empty_Text_Message), getString(R.string.Rhapsody_Albums).toLowerCase()));
        return emptyView;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle(){
        return getResources().getString(R.string.Albums);
    }

    @Override
    protected OnLoadListener getLibraryHandler(){
        return this;
    }

    @Override
    public void onLoad(){
        Intent intent = new Intent();
        intent.setAction(albumsRemovedAction);
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected int getItemMenu(){
        return R.menu.rhapsody_library_album_list_item_menu;
    }

    @Override
    protected String getContentsAction(){
        return "com.solrovia.playfi.rhapsody.user_library_album_contents_fragment";
    }

    @Override
    public void onLibraryUpdated(){
        // Reloads only when authenticate returns true; otherwise the current list stays.
        if(RhapsodyManager.getInstance().getSessionManager().authenticate("MyMusicAlbumsFragment", null)){
            albums = null;
            reloadListView();
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the superclass tears down the view.
        getBroadcastManager().unregisterReceiver(receiver);
        super.onDestroyView();
    }
}

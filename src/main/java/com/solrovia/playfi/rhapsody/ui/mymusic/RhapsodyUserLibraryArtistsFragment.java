/*
 * Artists screen for the user's library, built on the searchable My Music list, with its own
 * title, empty-view text and contents action.
 */
package com.solrovia.playfi.rhapsody.ui.mymusic;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solrovia.playfi.rhapsody.ui.LibraryUpdateListener;
import com.solrovia.playfi.rhapsody.ui.RhapsodyManager;
import com.polk.playfi.R;

public class RhapsodyUserLibraryArtistsFragment extends SearchableMyMusicFragment implements LibraryUpdateListener{

    @Override
    protected String getLogTag() {
        return "RhapsodyUserLibraryArtistsFragment";
    }

    @Override
    protected int getPagerAdapter(){
        return 20;
    }

    @Override
    protected View createEmptyView(LayoutInflater layoutInflater){
        View emptyView = layoutInflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView)emptyView).setText(String.format(getString(R.string.Rhapsody_Empty_Text_Message), getString(R.string.Rhapsody_Artists).toLowerCase()));
        return emptyView;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle(){
        return getResources().getString(R.string.Artists);
    }

    /**
     * Overrides the contents action with the user library one.
     */
    @Override
    protected String getContentsAction(){
        return "com.solrovia.playfi.rhapsody.user_library_artist_contents_fragment";
    }

    /**
     * When authenticate returns true, the inherited resultSet is dropped and the list is reloaded;
     * otherwise nothing changes.
     */
    @Override
    public void onLibraryUpdated(){
        if(RhapsodyManager.getInstance().getSessionManager().authenticate("MyMusicArtistsFragment", null)){
            resultSet = null;
            reloadListView();
        }
    }
}

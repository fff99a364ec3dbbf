/*
 * Tabbed artist screen: it builds albums, tracks and similar-artists pages, each given this
 * fragment's own arguments, and takes its title from the artist name in those arguments. onCancel
 * passes a cancel on to every page that handles it, finding each page by the tag the pager adapter
 * gives its fragments. The albums and tracks pages report when they end up empty. Once both have
 * reported, a local broadcast asks for the artist screen to be popped.
 */
package com.solrovia.playfi.juke.ui.artist;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.juke.ui.callbacks.CancelCallback;
import com.solrovia.playfi.widget.FragmentEntry;
import com.solrovia.playfi.widget.PagedTabsFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ArtistPagerFragment extends PagedTabsFragment implements CancelCallback {

    /**
     * Guards the two empty flags so that setting one and checking the other happen as one step.
     */
    private final Object lock = new Object();
    /**
     * Set by notifyAlbumsEmpty and never cleared, like tracksEmpty.
     */
    private boolean albumsEmpty = false;
    private boolean tracksEmpty = false;

    @Override
    protected String getLogTag() {
        return "JukeArtistFragment";
    }

    @Override
    protected CharSequence getTitle() {
        return getArguments().getString("com.solrovia.playfi.juke.extra.artist_name");
    }

    @Override
    protected List<FragmentEntry> getPages() {
        // All three pages share the same argument Bundle, so each reads the artist links from it.
        ArtistAlbumsFragment albums = new ArtistAlbumsFragment();
        albums.setArguments(getArguments());

        ArtistTracksFragment2 tracks = new ArtistTracksFragment2();
        tracks.setArguments(getArguments());

        SimilarArtistsFragment similarArtists = new SimilarArtistsFragment();
        similarArtists.setArguments(getArguments());

        ArrayList<FragmentEntry> pages = new ArrayList<>();
        // Tab order is 0 albums, 1 tracks, 2 similar; onCancel looks pages up by these positions.
        pages.add(0, new FragmentEntry(albums, getString(R.string.Albums).toUpperCase(Locale.getDefault())));
        pages.add(1, new FragmentEntry(tracks, getString(R.string.Tracks).toUpperCase(Locale.getDefault())));
        pages.add(2, new FragmentEntry(similarArtists, getString(R.string.Similar).toUpperCase(Locale.getDefault())));

        return pages;
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Juke;
    }

    @Override
    protected int getTitleResId() {
        return -1;
    }

    @Override
    protected boolean shouldShowActionBar() {
        return true;
    }

    @Override
    public void onCancel() {
        FragmentPagerAdapter adapter = (FragmentPagerAdapter)getPagerAdapter();
        // Pages are visited only when the adapter has at least three; a page not yet created is
        // found as null and skipped by the instanceof check, and SimilarArtistsFragment does not
        // implement CancelCallback.
        if (adapter != null && adapter.getCount() >= 3) {
            for (int i = 0; i < adapter.getCount(); i++) {
                Fragment fragment = getChildFragmentManager().findFragmentByTag(getPageTag(i));
                if (fragment instanceof CancelCallback) {
                    ((CancelCallback)fragment).onCancel();
                }
            }
        }
    }

    // Pops the artist screen once both the albums and the tracks pages are empty.
    protected void notifyAlbumsEmpty() {
        // Whichever of the two notifications comes second sends the pop; because the flags stay
        // set, any later call sends it again.
        synchronized (lock) {
            albumsEmpty = true;
            if (tracksEmpty == true) {
                LocalBroadcastManager.getInstance(getThemedContext().getApplicationContext())
                    .sendBroadcast(new Intent().setAction("com.solrovia.playfi.juke.pop_artist_fragment_intent_action"));
            }
        }
    }

    /**
     * Mirror of notifyAlbumsEmpty with the two flags swapped.
     */
    protected void notifyTracksEmpty() {
        synchronized (lock) {
            tracksEmpty = true;
            if (albumsEmpty == true) {
                LocalBroadcastManager.getInstance(getThemedContext().getApplicationContext())
                    .sendBroadcast(new Intent().setAction("com.solrovia.playfi.juke.pop_artist_fragment_intent_action"));
            }
        }
    }

    private static String getPageTag(int position) {
        // Matches the tag FragmentPagerAdapter gives its fragments; e.g. position 1 gives
        // "android:switcher:" plus the view_pager id plus ":1".
        return "android:switcher:" + R.id.view_pager + ":" + position;
    }
}

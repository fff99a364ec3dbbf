/*
 * Placeholder page shown while an artist is loaded: it inflates a loading layout under a progress
 * theme and runs one LoadArtistTask for the catalog artist URL from its arguments. The loader
 * field holds the running task; loadArtist starts a task only when none is held, and onComplete
 * clears the field. onSaveInstanceState and onDestroy cancel an unfinished task. loadArtist is
 * called from onResume and, after a state restore, from onViewStateRestored, so a task cancelled
 * when state was saved is started again.
 */
package com.solrovia.playfi.juke.ui.artist;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.juke.ui.LoadArtistTask;
import com.solrovia.playfi.juke.ui.callbacks.CompleteCallback;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

public class ArtistLoadingFragment extends Fragment implements CompleteCallback {
    /**
     * Stays null when no arguments were given, and then loadArtist never starts a task.
     */
    private String catalogArtistUrl;
    /**
     * The running task, or null; a non-null value blocks a second start.
     */
    private LoadArtistTask loader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            catalogArtistUrl = getArguments().getString("com.solrovia.playfi.juke.extra.catalog_artist_url");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        loadArtist();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Runs only on restore; the null check in loadArtist keeps this call and the onResume
            // that follows from starting two tasks.
            loadArtist();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The progress theme wraps the inflater's context and is used both for the color lookup
        // and for inflating the layout.
        Context themedContext = new ContextThemeWrapper(inflater.getContext(), R.style.Theme_Juke_LoadingProgress);

        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
            assert actionBar != null;
            // The action bar gets a blank title, an up arrow and a transparent icon.
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(new ColorDrawable(ContextCompat.getColor(themedContext, android.R.color.transparent)));
        }

        LayoutInflater themedInflater = (LayoutInflater)themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return themedInflater.inflate(R.layout.generic_fragment_loading, container, false);
    }

    @Override
    public void onComplete() {
        // Called by the task when it is done; clearing the field lets a later loadArtist start a
        // new task.
        loader = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An unfinished task is cancelled and dropped when state is saved; onResume or a restore
        // then calls loadArtist to start it anew.
        if (loader != null && loader.getStatus() != PriorityAsyncTask.Status.FINISHED) {
            loader.cancel(true);
            loader = null;
        }
    }

    private void loadArtist() {
        // Needs a URL, no task held and an attached activity, which is passed to the task.
        if (catalogArtistUrl != null && loader == null && getActivity() != null) {
            loader = new LoadArtistTask(catalogArtistUrl, this, getActivity(), null);
            loader.execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Same cancel as in onSaveInstanceState, done here as the fragment is destroyed.
        if (loader != null && loader.getStatus() != PriorityAsyncTask.Status.FINISHED) {
            loader.cancel(true);
            loader = null;
        }
    }
}

package com.solrovia.playfi.tidal.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * Headless fragment kept across activity recreation; it carries the fragment stack's saved states
 * and their tags to the new activity.
 */
public class RetainFragment extends Fragment {

    private ArrayList<Fragment.SavedState> savedStates;
    private ArrayList<String> savedTags;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public ArrayList<Fragment.SavedState> getSavedStates() {
        return savedStates;
    }

    public void setSavedStates(ArrayList<Fragment.SavedState> savedStates) {
        this.savedStates = savedStates;
    }

    public ArrayList<String> getSavedTags() {
        return savedTags;
    }

    public void setSavedTags(ArrayList<String> savedTags) {
        this.savedTags = savedTags;
    }
}

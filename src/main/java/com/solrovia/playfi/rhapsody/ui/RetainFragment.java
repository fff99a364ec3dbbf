package com.solrovia.playfi.rhapsody.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * A headless fragment kept across configuration changes that holds the Rhapsody activity's
 * fragment stack (its fragments and their saved states) until the new activity takes it back.
 */
public class RetainFragment extends Fragment {

    private ArrayList fragments;
    private ArrayList savedStates;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public ArrayList getFragments() {
        return fragments;
    }

    public void setFragments(ArrayList fragments) {
        this.fragments = fragments;
    }

    public ArrayList getSavedStates() {
        return savedStates;
    }

    public void setSavedStates(ArrayList savedStates) {
        this.savedStates = savedStates;
    }
}

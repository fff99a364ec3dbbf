package com.solrovia.playfi.iheartradio.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * A fragment without a view, kept across configuration changes, that carries the activity's stack
 * of screens and their saved states to the next activity instance.
 */
public class RefreshableFragment extends Fragment {

    private ArrayList<Fragment> fragmentStack;
    private ArrayList<Fragment.SavedState> fragmentStates;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public ArrayList<Fragment> getFragmentStack() {
        return fragmentStack;
    }

    public void setFragmentStack(ArrayList<Fragment> fragmentStack) {
        this.fragmentStack = fragmentStack;
    }

    public ArrayList<Fragment.SavedState> getFragmentStates() {
        return fragmentStates;
    }

    public void setFragmentStates(ArrayList<Fragment.SavedState> fragmentStates) {
        this.fragmentStates = fragmentStates;
    }
}

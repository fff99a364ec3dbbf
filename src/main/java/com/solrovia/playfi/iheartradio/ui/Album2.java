package com.solrovia.playfi.iheartradio.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

/**
 * The iHeartRadio activity's own stack of screens, each known by the BACKSTACK_TAG in its
 * arguments, with the saved states of screens that were replaced.
 */
public class Album2 {

    private ArrayList<Fragment> fragments = new ArrayList<>();
    private ArrayList<Fragment.SavedState> states = new ArrayList<>();
    private final ArrayList<String> stateTags = new ArrayList<>();

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    /** Keeps the saved state of the screen with the tag, replacing an older one. */
    public void addState(Fragment.SavedState state, String tag) {
        int index = stateTags.indexOf(tag);
        if (index >= 0) {
            stateTags.remove(index);
            states.remove(index);
        }
        stateTags.add(tag);
        states.add(state);
    }

    public Fragment getTop() {
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    public boolean containsTag(String tag) {
        return indexOf(tag) >= 0;
    }

    /** Takes the screen with the tag off the stack and returns it; null when there is none. */
    public Fragment takeByTag(String tag) {
        int index = indexOf(tag);
        return index >= 0 ? fragments.remove(index) : null;
    }

    /** Takes every screen with the tag off the stack. */
    public void removeByTag(String tag) {
        while (takeByTag(tag) != null) {
            // taken
        }
    }

    public void clear() {
        fragments.clear();
        states.clear();
        stateTags.clear();
    }

    /** Shows the top screen in the container, restoring its saved state. */
    public void attachToContainer(int containerId, FragmentManager fragmentManager) {
        Fragment top = getTop();
        if (top != null) {
            String tag = tagOf(top);
            int index = stateTags.indexOf(tag);
            if (index >= 0 && !top.isAdded()) {
                top.setInitialSavedState(states.get(index));
            }
            fragmentManager.beginTransaction().replace(containerId, top, tag).commitAllowingStateLoss();
        }
    }

    public ArrayList<Fragment> getFragments() {
        return fragments;
    }

    public void setFragments(ArrayList<Fragment> fragments) {
        this.fragments = fragments == null ? new ArrayList<Fragment>() : fragments;
    }

    public ArrayList<Fragment.SavedState> getStates() {
        return states;
    }

    public void setStates(ArrayList<Fragment.SavedState> states) {
        this.states = states;
    }

    private int indexOf(String tag) {
        for (int i = fragments.size() - 1; i >= 0; i--) {
            String fragmentTag = tagOf(fragments.get(i));
            if (fragmentTag != null && fragmentTag.equals(tag)) {
                return i;
            }
        }
        return -1;
    }

    private static String tagOf(Fragment fragment) {
        return fragment.getArguments() != null ? fragment.getArguments().getString("BACKSTACK_TAG") : null;
    }
}

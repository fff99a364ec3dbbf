package com.solrovia.playfi.juke.ui;

import java.util.HashSet;
import java.util.Set;

/**
 * The Juke screens whose lists changed (by tag): a favourite update invalidates them and a playlist
 * update removes them (both mark them), and each such screen reloads on the update broadcast (and
 * when shown again) while it is marked.
 */
public class FragmentBackStack {

    private static final FragmentBackStack INSTANCE = new FragmentBackStack();

    private final Set<String> invalidated = new HashSet<>();

    private FragmentBackStack() {
    }

    public static FragmentBackStack getInstance() {
        return INSTANCE;
    }

    public synchronized void invalidateFragment(String tag) {
        invalidated.add(tag);
    }

    public synchronized void removeFragment(String tag) {
        invalidated.add(tag);
    }

    public synchronized boolean isFragmentActive(String tag) {
        return invalidated.contains(tag);
    }

    public synchronized boolean isActiveFragment(String tag) {
        return invalidated.contains(tag);
    }

    public synchronized boolean containsFragment(String tag) {
        return invalidated.contains(tag);
    }

    public synchronized boolean needsRefresh(String tag) {
        return invalidated.contains(tag);
    }

    /** Back at the main menu every list is loaded afresh. */
    public synchronized void onMainMenuShown() {
        invalidated.clear();
    }

    public synchronized void release() {
        invalidated.clear();
    }
}

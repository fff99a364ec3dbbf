package com.solrovia.playfi.qqmusic.ui;

import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers which QQ Music screens must reload their list (after a favourite was added or
 * removed): resetFragment marks a screen, isRefreshNeeded answers once and clears the mark.
 */
public class FragmentNavigator {

    private static final FragmentNavigator INSTANCE = new FragmentNavigator();

    private final Set<String> stale = new HashSet<>();

    public static FragmentNavigator getInstance() {
        return INSTANCE;
    }

    public synchronized void resetFragment(String tag, Bundle args) {
        stale.add(tag);
    }

    public synchronized boolean isRefreshNeeded(String tag, Bundle args) {
        return stale.remove(tag);
    }
}

package com.solrovia.playfi.vtuner.ui;

import java.util.HashSet;
import java.util.Set;

/**
 * Which vTuner list screens must reload when shown again (after a favourite changed).
 */
public class FragmentNavigator {

    private final Set<String> staleTags = new HashSet<>();

    private static class InstanceHolder {
        private static final FragmentNavigator INSTANCE = new FragmentNavigator();
    }

    public static FragmentNavigator getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public synchronized void invalidate(String tag) {
        staleTags.add(tag);
    }

    /**
     * True once after the screen was invalidated.
     */
    public synchronized boolean shouldReload(String tag) {
        return staleTags.remove(tag);
    }

    public synchronized void reset() {
        staleTags.clear();
    }
}

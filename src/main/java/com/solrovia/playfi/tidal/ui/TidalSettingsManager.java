package com.solrovia.playfi.tidal.ui;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers which screens must reload their content: an entry is a screen name with, where the
 * screen shows one of several lists, the list's filter or id (null otherwise). An edit marks the
 * screens that show what it changed; a screen reloads when it finds its entry marked.
 */
public class TidalSettingsManager {

    private final Set<String> entries = new HashSet<>();

    private static class InstanceHolder {
        private static final TidalSettingsManager INSTANCE = new TidalSettingsManager();
    }

    public static TidalSettingsManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static String key(String screen, String filter) {
        return screen + "/" + filter;
    }

    public synchronized void invalidate(String screen, String filter) {
        entries.add(key(screen, filter));
    }

    public void invalidateCache(String screen, String filter) {
        invalidate(screen, filter);
    }

    public void setFilter(String screen, String filter) {
        invalidate(screen, filter);
    }

    public void putString(String screen, String filter) {
        invalidate(screen, filter);
    }

    public void putEntry(String screen, String id) {
        invalidate(screen, id);
    }

    public void updateEntry(String screen, String id) {
        invalidate(screen, id);
    }

    public synchronized boolean hasPendingRefresh(String screen, String filter) {
        return entries.contains(key(screen, filter));
    }

    public boolean hasEntry(String screen, String id) {
        return hasPendingRefresh(screen, id);
    }

    public synchronized void clearPendingRefresh(String screen, String filter) {
        entries.remove(key(screen, filter));
    }

    public synchronized void cleanup() {
        entries.clear();
    }
}

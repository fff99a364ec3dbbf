package com.solrovia.playfi.iheartradio.ui;

import java.util.HashSet;
import java.util.Set;

/**
 * The iHeartRadio screens marked to reload their content the next time they are shown (after a
 * favourite, a log-in or a station changed). A mark stays until the screen clears it.
 */
public class RefreshTracker {

    private final Set<String> pending = new HashSet<>();

    public synchronized void markPendingRefresh(String screen, String item) {
        pending.add(key(screen, item));
    }

    public synchronized boolean hasPendingRefresh(String screen, String item) {
        return pending.contains(key(screen, item));
    }

    public synchronized void clearPendingRefresh(String screen, String item) {
        pending.remove(key(screen, item));
    }

    private static String key(String screen, String item) {
        return item == null ? screen : screen + "/" + item;
    }
}

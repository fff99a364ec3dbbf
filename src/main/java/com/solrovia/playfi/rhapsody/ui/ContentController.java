package com.solrovia.playfi.rhapsody.ui;

import java.util.HashSet;
import java.util.Set;

/**
 * The Rhapsody screens (a screen name, and the item it shows or null) marked to reload their
 * content the next time they are shown, after the library, favourites or playlists changed. A mark
 * stays until the screen takes it or the session is reset.
 */
public class ContentController {

    private static final ContentController INSTANCE = new ContentController();

    private final Set<String> pending = new HashSet<>();

    public static ContentController getInstance() {
        return INSTANCE;
    }

    /** Marks the screen to reload. */
    public synchronized void invalidate(String screen, String item) {
        pending.add(key(screen, item));
    }

    public void refreshFragment(String screen, String item) {
        invalidate(screen, item);
    }

    public void navigateTo(String screen, String item) {
        invalidate(screen, item);
    }

    public void trackScreen(String screen, String item) {
        invalidate(screen, item);
    }

    /** Whether the screen is marked, leaving the mark. */
    public synchronized boolean isRefreshPending(String screen, String item) {
        return pending.contains(key(screen, item));
    }

    public boolean isTrackingScreen(String screen, String item) {
        return isRefreshPending(screen, item);
    }

    /** Whether the screen was marked, taking the mark. */
    public synchronized boolean consumeUpdate(String screen, String item) {
        return pending.remove(key(screen, item));
    }

    public boolean shouldRefresh(String screen, String item) {
        return consumeUpdate(screen, item);
    }

    public boolean authenticate(String screen, String item) {
        return consumeUpdate(screen, item);
    }

    public boolean isUpdatePending(String screen, String item) {
        return consumeUpdate(screen, item);
    }

    public synchronized void clearRefresh(String screen, String item) {
        pending.remove(key(screen, item));
    }

    /** Drops every mark (log out, a new session). */
    public synchronized void reset() {
        pending.clear();
    }

    public void clearCache() {
        reset();
    }

    private static String key(String screen, String item) {
        return item == null ? screen : screen + "/" + item;
    }
}

package com.solrovia.playfi.qobuz.ui;

import java.util.HashSet;
import java.util.Set;

/**
 * The Qobuz screens whose shown data is out of date, by their tag ("PlaylistsFragment",
 * "FavoritesTracksFragment" ...). A change (a favourite, a playlist edit) drops the screens it
 * touches; a dropped screen reloads once when it is shown or told of the change. Showing the main
 * menu starts afresh.
 */
public class QobuzFragment {

    private final Set<String> dropped = new HashSet<>();

    private static class InstanceHolder {
        private static final QobuzFragment INSTANCE = new QobuzFragment();
    }

    public static QobuzFragment getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /** Drops a screen's data. */
    public synchronized void popFragment(String tag) {
        dropped.add(tag);
    }

    public void popTo(String tag) {
        popFragment(tag);
    }

    public void notifyFragmentChanged(String tag) {
        popFragment(tag);
    }

    public void markForRefresh(String tag) {
        popFragment(tag);
    }

    public void refreshFragment(String tag) {
        popFragment(tag);
    }

    /** Whether the screen's data was dropped; it counts as reloaded from then on. */
    public synchronized boolean isFragmentActive(String tag) {
        return dropped.remove(tag);
    }

    public boolean isFragmentOpen(String tag) {
        return isFragmentActive(tag);
    }

    public boolean isTabActive(String tag) {
        return isFragmentActive(tag);
    }

    public synchronized void resetStack() {
        dropped.clear();
    }

    public void release() {
        resetStack();
    }
}

/*
 * Keeps one process-wide list of unique suggestion strings, created by the holder class on the
 * first getInstance call and shared by every caller. Entries are either a bare name or a key built
 * by buildKey, so an item added with an id must be removed with the same id. The list exists only
 * after the first add; removals and clear before that do nothing, and empty names are never stored
 * or matched.
 */
package com.solrovia.playfi.deezer.ui;

import android.text.TextUtils;

import java.util.ArrayList;

public class SuggestionStore {


    private ArrayList<String> items;

    private SuggestionStore() {

    }

    public static SuggestionStore getInstance() {
        return InstanceHolder.instance;
    }

    public boolean removeItem(String name) {
        boolean removed = false;
        if (items != null && !TextUtils.isEmpty(name)) {
            removed = items.contains(name);
            if (removed) {
                items.remove(name);
            }
        }
        return removed;
    }

    public boolean removeItem(String name, String id) {
        boolean removed = false;
        if (items != null && !TextUtils.isEmpty(name)) {
            String key = buildKey(name, id);
            removed = items.contains(key);
            if (removed) {
                items.remove(key);
            }
        }
        return removed;
    }

    /**
     * With an empty or null id the key is just the name, so addItem("Rock", "") and
     * addItem("Rock") store the same entry; with id "7" the key is "Rock-7".
     */
    private String buildKey(String name, String id) {
        return TextUtils.isEmpty(id) ? name : name + "-" + id;
    }

    public void addItem(String name) {
        if (items == null) {
            items = new ArrayList<>();
        }
        if (!TextUtils.isEmpty(name)) {
            if (!items.contains(name)) {
                items.add(name);
            }
        }
    }

    public void addItem(String name, String id) {
        if (items == null) {
            items = new ArrayList<>();
        }
        if (!TextUtils.isEmpty(name)) {
            String key = buildKey(name, id);
            if (!items.contains(key)) {
                items.add(key);
            }
        }
    }

    public void clear() {
        if (items != null) {
            items.clear();
        }
    }

    private static class InstanceHolder {
        private static final SuggestionStore instance = new SuggestionStore();
    }
}

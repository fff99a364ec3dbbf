/*
 * Holds one process-wide list of unique, non-empty marker strings, created on the first addId; one
 * caller adds a marker and another consumes it with removeId, which reports whether it was
 * present.
 */
package com.solrovia.playfi.tunein.ui;

import android.text.TextUtils;

import java.util.ArrayList;

public class GuideIdRegistry {

    private ArrayList<String> ids;

    public static GuideIdRegistry getInstance() {
        return GuideIdRegistry.InstanceHolder.instance;
    }

    private GuideIdRegistry() {}

    public boolean removeId(String id) {
        boolean removed = false;
        if(ids != null && !TextUtils.isEmpty(id)) {
            // E.g. addId("x") then removeId("x") gives true; a second removeId("x") gives false.
            removed = ids.contains(id);
            if(removed) {
                ids.remove(id);
            }
        }
        return removed;
    }

    public void addId(String id) {
        if(ids == null) {
            ids = new ArrayList<String>();
        }
        if(!TextUtils.isEmpty(id) && !ids.contains(id)) {
            ids.add(id);
        }
    }

    public void clear() {
        if(ids != null) {
            ids.clear();
        }
    }

    private static class InstanceHolder {
        private static final GuideIdRegistry instance = new GuideIdRegistry();
    }
}

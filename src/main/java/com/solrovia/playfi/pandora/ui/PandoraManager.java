package com.solrovia.playfi.pandora.ui;

import android.content.Context;

import com.solrovia.playfi.pandora.stations.StationsContextMenuManager;
import com.solrovia.playfi.pandora.ui.bookmark.TrackBookmarker;

/**
 * Hands the Pandora screens the helpers that act on a station (delete, rename) and on the current
 * track (bookmark), each bound to the screen's context.
 */
public class PandoraManager {

    private static final PandoraManager INSTANCE = new PandoraManager();

    public static PandoraManager getInstance() {
        return INSTANCE;
    }

    public StationsContextMenuManager getStationsMenuManager(Context context) {
        return new StationsContextMenuManager(context);
    }

    public TrackBookmarker getBookmarker(Context context) {
        return new TrackBookmarker(context);
    }
}

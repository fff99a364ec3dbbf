package com.solrovia.playfi.speaker.modularlist;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

/**
 * Receives the context menu of a list row: prepared before it shows, an item picked, dismissed.
 */
public interface ItemCallback {
    boolean onItemMenuSelected(PopupMenu menu, MenuItem item, SpeakerItem speakerItem, int position);

    void onItemMenuPrepared(PopupMenu menu, SpeakerItem speakerItem, int position);

    void onItemMenuDismissed(PopupMenu menu, SpeakerItem speakerItem, int position);
}

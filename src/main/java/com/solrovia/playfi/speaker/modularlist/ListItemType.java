package com.solrovia.playfi.speaker.modularlist;

/**
 * The row layouts of a module's speaker list (ModularListAdapter picks the view by this type;
 * the view type is its ordinal).
 */
public enum ListItemType {
    LIST_ITEM_ICON_TEXT,
    LIST_ITEM_ICON_TEXT_SUBTEXT,
    LIST_ITEM_TEXT_VOLUME_CONTEXT_MENU,
    LIST_ITEM_TEXT_VOLUME_BUTTON_CONTEXT_MENU,
    LIST_ITEM_TEXT_SUBTEXT_CONTEXT_MENU,
    LIST_ITEM_TEXT_BLOCK,
    LIST_ITEM_CONNECTING_STATE_TEXT,
    LIST_ITEM_SEPARATOR,
    LIST_ITEM_TEXT_RADIO_BUTTON,
    LIST_ITEM_ICON_TEXT_SUBTEXT_CHECKBOX,
    LIST_ITEM_PLAYBACK_ICON_TEXT_SUBTEXT_CHECKBOX,
    LIST_ITEM_ICON_TEXT_SUBTEXT_PROGRESS
}

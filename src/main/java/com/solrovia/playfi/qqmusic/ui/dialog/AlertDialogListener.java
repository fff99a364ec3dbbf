package com.solrovia.playfi.qqmusic.ui.dialog;

/**
 * A screen that opens QQ Music's alert dialogs (QQMusicAlertDialogFragment); their answers come
 * back as local broadcasts.
 */
public interface AlertDialogListener {
}

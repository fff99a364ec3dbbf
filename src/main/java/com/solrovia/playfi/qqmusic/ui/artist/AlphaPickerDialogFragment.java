/*
 * Shows a dialog listing the uppercase letters A to Z and then the digits 0 to 9. Clicking an
 * entry broadcasts its title with the reload action and the selected-alphabet extra, then
 * dismisses the dialog. The base DummyStaticListFragment takes its items from createItems, its
 * title from getDialogTitle and its theme from getThemeResId.
 */
package com.solrovia.playfi.qqmusic.ui.artist;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.AdapterView;

import com.solrovia.playfi.widget.DummyStaticListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * DialogFragment that prompts the user with a list of letters and digits. The selected one is broadcast so that the
 * AlphabeticalFragment reloads its list for it.
 */
public class AlphaPickerDialogFragment extends DummyStaticListFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog uses the same style resource that getThemeResId returns, so the two stay in
        // step.
        return new AppCompatDialog(getActivity(), getThemeResId());
    }

    @Override
    protected String getLogTag() {
        return "QQMusicAlphaPickerDialogFragment";
    }

    @Override
    protected int getThemeResId() {
        return R.style.QQMusic_AlertDialogStyle;
    }

    @Override
    protected CharSequence getDialogTitle() {
        return getResources().getString(R.string.QQMusic_Pick_A_Letter);
    }

    @Override
    protected void onListItemClicked(AdapterView<?> parent, View view, int position, long id, ListItemData data) {

        // The action and extra key must match the ones AlphabeticalFragment registers for and
        // reads, or the selection is ignored.
        Intent intent = new Intent();
        intent.putExtra("com.solrovia.playfi.qqmusic.extra.selected_alphabet", data.getTitle());
        intent.setAction("com.solrovia.playfi.qqmusic.reload_listview_on_alphabet_selected");
        getBroadcastManager().sendBroadcast(intent);

        dismiss();
    }

    @Override
    protected List<ListItemData> createItems() {
        List<ListItemData> items = new ArrayList<ListItemData>();
        // Casting 65 through 90 to char gives 'A' through 'Z', so the 26 letter items come first.
        for (int i = 65; i < 91; i++) {
            ListItemData data = new ListItemData(ListItemType.LIST_ITEM_TEXT);
            data.setTitle((CharSequence) String.valueOf((char) i));
            items.add(data);
        }
        // The digits 0 to 9 follow the letters, giving 36 items in all.
        for (int i = 0; i < 10; i++) {
            ListItemData data = new ListItemData(ListItemType.LIST_ITEM_TEXT);
            data.setTitle((CharSequence) String.valueOf(i));
            items.add(data);
        }
        return items;
    }
}

/*
 * Builds a two-row Qobuz settings list and reacts to taps on it. getThemeResId creates a
 * streaming-quality row labelled with the current quality from QobuzApi, then a sign-out row
 * labelled with the session token. onItemSelected maps positions 0 and 1 to those rows, so its
 * cases depend on the order in which the items are added. Neither action is handled here: each is
 * broadcast through getBroadcastManager, one to open the streaming-quality screen and one asking
 * for a logout confirmation dialog.
 */
package com.solrovia.playfi.qobuz.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.playfi.qobuz.ui.QobuzManager;
import com.solrovia.playfi.qobuz.ui.QobuzDialogs;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.StreamingQuality;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends DummyTaskListFragment	 {

	@Override
	protected String getLogTag() {
		return "QobuzSettingsFragment";
	}

	@Override
	protected boolean getPageChangeListener() {
		return true;
	}

	@Override
	protected CharSequence getTitle() {
		return getString(R.string.Settings);
	}

	@Override
	protected void saveResultSet(Bundle savedState, String parentLoggingTag) {
		//no-op
	}

	@Override
	protected void restoreResultSet(Bundle savedState, String parentLoggingTag) {
		//no-op
	}

	@Override
	protected List<ListItemData> getThemeResId() {
		List<ListItemData> data = new ArrayList<>();

		ListItemData streamingQuality = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
		streamingQuality.setTitle(getResources().getString(R.string.Streaming_Quality));
		StreamingQuality quality = QobuzApi.getInstance().getRecentPlaylist();
		// The label is read while the list is built, so it shows the quality stored at that
		// moment.
		streamingQuality.setLabel(QobuzManager.getFormatLabel(getResources(), quality, false));
		data.add(streamingQuality);

		ListItemData logout = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
		logout.setTitle(getResources().getString(R.string.Sign_Out));
		logout.setLabel(QobuzApi.getInstance().getSessionToken());
		data.add(logout);

		return data;
	}

	@Override
	protected View createEmptyView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.generic_emptyview_text, null, false);
		TextView text = (TextView) view;
		text.setText(R.string.Beats_No_Settings);
		return view;
	}

	@Override
	protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData itemData) {
		Intent intent;
		// Positions follow the order in getThemeResId: 0 is streaming quality and 1 is sign out;
		// any other position does nothing.
		switch (position) {

		case 0:
			intent = new Intent("com.solrovia.playfi.qobuz.streaming_quality_fragment");
			getBroadcastManager().sendBroadcast(intent);
			break;
		case 1:
			showLogoutDialog();
			break;

		default:
			break;
		}
	}

	private void showLogoutDialog(){
		// The dialog is not shown here. Its title, message, uppercased button texts and LOGOUT
		// action travel as extras on a broadcast with the launch_alert_dialog action, for a
		// receiver to display.
		Intent logoutDialog = new Intent();
		logoutDialog.putExtra("alert_dialog_title", getResources().getString(R.string.LogOut));
		logoutDialog.putExtra("alert_dialog_message",getString(R.string.Log_Out_Message));
		logoutDialog.putExtra("alert_dialog_positive_button_text", getResources().getString(R.string.Sign_Out).toUpperCase());
		logoutDialog.putExtra("alert_dialog_negative_button_text",getResources().getString(R.string.Cancel).toUpperCase());
		logoutDialog.putExtra("alert_dialog_taskenum", QobuzDialogs.DialogAction.LOGOUT);
		logoutDialog.setAction("com.solrovia.playfi.qobuz.launch_alert_dialog");
		getBroadcastManager().sendBroadcast(logoutDialog);
	}

	@Override
	protected int getContentThemeResId() {
		return R.style.Theme_Qobuz;
	}
}

/*
 * Lets the user pick one of four streaming qualities, shown as checkbox rows in which an item's
 * collapsed flag marks the chosen one. getThemeResId builds the rows in fixed order (MP3, CD,
 * hi-res 96, hi-res 192) and ticks the quality stored in QobuzApi. It also sets the two hi-res
 * rows' flags from the user's hi-res purchase streaming parameter. onItemSelected moves the tick,
 * stores the new quality with setSessionCallback and, for hi-res rows, may broadcast a warning
 * dialog. onAttach must run first, because it fills the session and userLogin fields that the
 * other methods read.
 */
package com.solrovia.playfi.qobuz.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.qobuz.ui.QobuzDialogs;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.StreamingQuality;
import com.solrovia.playfi.sdk.qobuz.UserLogin;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class StreamingQualityFragment extends DummyTaskListFragment {

	private UserLogin userLogin;
	private QobuzApi session;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		session = QobuzApi.getInstance();
		userLogin = session.getCurrentUser();
	}

	@Override
	protected String getLogTag() {
		return "QobuzStreamingQuality";
	}

	@Override
	protected boolean getPageChangeListener() {
		return true;
	}

	@Override
	protected List<ListItemData> getThemeResId() {
		List<ListItemData> items = new ArrayList<>();
		boolean purchasesStreamingEnabled = false;
		// Each link from userLogin down to its credential parameters is null-checked; any missing
		// link leaves purchasesStreamingEnabled false.
		if(userLogin != null && userLogin.getUserDetails() != null && userLogin.getUserDetails().getCredential() != null
				&& userLogin.getUserDetails().getCredential().getParameters() != null
				&& userLogin.getUserDetails().getCredential().getParameters().isHiresPurchasesStreaming()) {
			purchasesStreamingEnabled = true;
		} 
		
		ListItemData mp3 = new ListItemData(ListItemType.LIST_ITEM_TEXT_CHECKBOX);
		mp3.setTitle(getString(R.string.Mp3_320_kbps));
		mp3.setPayload(StreamingQuality.MP3);
		items.add(mp3);

		ListItemData cd = new ListItemData(ListItemType.LIST_ITEM_TEXT_CHECKBOX);
		cd.setTitle(getString(R.string.CD_16_bits_44kHz));
		cd.setPayload(StreamingQuality.CD);
		items.add(cd);
		
		ListItemData hiRes96 = new ListItemData(ListItemType.LIST_ITEM_TEXT_CHECKBOX);
		hiRes96.setTitle(getString(R.string.Hi_Res_Upto_96kHz));
		hiRes96.setPayload(StreamingQuality.HIGH_RES_96);
		// With purchase streaming off, both hi-res rows get expanded and clickable set to true and
		// enabled set to false; with it on, the reverse.
		hiRes96.setExpanded(!purchasesStreamingEnabled);
		hiRes96.setClickable(!purchasesStreamingEnabled);
		hiRes96.setEnabled(purchasesStreamingEnabled);
		items.add(hiRes96);
		
		ListItemData hiRes192 = new ListItemData(ListItemType.LIST_ITEM_TEXT_CHECKBOX);
		hiRes192.setTitle(getString(R.string.Hi_Res_Upto_192kHz));
		hiRes192.setPayload(StreamingQuality.HIGH_RES_192);
		hiRes192.setExpanded(!purchasesStreamingEnabled);
		hiRes192.setClickable(!purchasesStreamingEnabled);
		hiRes192.setEnabled(purchasesStreamingEnabled);
		items.add(hiRes192);
		
		// The stored quality ticks its matching row; a value with no case here leaves every row
		// unticked.
		StreamingQuality quality = session.getRecentPlaylist();
		switch (quality) {
		case CD:
			cd.setCollapsed(true);
			break;
		case MP3:
			mp3.setCollapsed(true);
			break;
		case HIGH_RES_96:
			hiRes96.setCollapsed(true);
			break;
		case HIGH_RES_192:
			hiRes192.setCollapsed(true);
			break;
		default:
			break;
		}

		return items;
	}

	@Override
	protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData itemData) {
		// Tapping the row that is already ticked does nothing.
		if(!itemData.getCollapsed()) {
			ListItemData data;
			StreamingQuality quality;
			// The loop ticks only the tapped position and clears every other row, so a single row
			// stays ticked; that row's payload is the quality saved to the session.
			for(int i = 0; i < getItemCount(); i++) {
				data = getItem(i);
				if(i == position) {
					data.setCollapsed(true);
					quality = (StreamingQuality)data.getPayload();
					session.setSessionCallback(quality);
				} else {
					data.setCollapsed(false);
				}
			}

			// Redraws the list so the moved tick becomes visible.
			refreshAdapter(true);

			// Positions 2 and 3 are the two hi-res rows, in the order getThemeResId adds them; for
			// example, tapping position 3 saves HIGH_RES_192 and then checks whether a warning is
			// needed.
			switch(position) {
			case 2:
			case 3:
				if(itemData.getCollapsed()) {
					showHiResWarning();
				}
				break;
			default:
				break;
			}
		}
	}

	private void showHiResWarning() {
		// The warning is sent only when the active zone's playback option equals
		// AudioQuality.STANDARD; otherwise choosing hi-res shows nothing.
		if(PlayerManager.getInstance().getOption(ApplicationSingleton.getInstance().getActiveZone()) == PlaybackConstants.AudioQuality.STANDARD) {
			Intent alert = new Intent();
			// Like the logout dialog in SettingsFragment, this alert travels as extras on a
			// launch_alert_dialog broadcast, with only a positive OK button and the HI_RES_QUALITY
			// action.
			alert.putExtra("alert_dialog_title", getResources().getString(R.string.Hi_Res_Quality));
			alert.putExtra("alert_dialog_message", getString(R.string.Hi_Res_Quality_Message));
			alert.putExtra("alert_dialog_positive_button_text", getResources().getString(R.string.OK).toUpperCase());
			alert.putExtra("alert_dialog_taskenum", QobuzDialogs.DialogAction.HI_RES_QUALITY);
			alert.setAction("com.solrovia.playfi.qobuz.launch_alert_dialog");
			getBroadcastManager().sendBroadcast(alert);
		}
	}

	@Override
	protected CharSequence getTitle() {
		return getString(R.string.Streaming_Quality);
	}

	@Override
	protected boolean isHomeAsUpEnabled() {
		return true;
	}

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Qobuz;
    }
}

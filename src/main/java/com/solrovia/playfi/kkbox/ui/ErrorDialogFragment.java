/*
 * Shows a non-cancellable alert for the error code passed in the fragment arguments under
 * "error_code", and picks the title and message from that code. For the two network codes and the
 * relogin failure, the OK button sends a local broadcast that the hosting activity listens for:
 * the network codes return to the main menu and the relogin failure reopens login. The back and
 * search keys are consumed, so only the button can close it.
 */
package com.solrovia.playfi.kkbox.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.solrovia.playfi.sdk.kkbox.ErrorCode;
import com.polk.playfi.R;

public class ErrorDialogFragment extends DialogFragment {
	private LocalBroadcastManager mLocalBroadcastManager;
	private ErrorCode mErrorCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			// The key matches the one KKBoxActivity.showErrorDialog uses when it builds the
			// arguments.
			mErrorCode = (ErrorCode) getArguments().getSerializable("error_code");
		}

		// Fetched here because the button listener uses it, and onCreate always runs before
		// onCreateDialog.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int titleId = -1;
		int messageId = -1;
		int buttonTextId = -1;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);

		switch (mErrorCode) {
			case ACCOUNT_DOES_NOT_EXIST:
				buttonTextId = android.R.string.ok;
				messageId = R.string.Invalid_User_Account;
				titleId = R.string.Login_Failed;
				break;
			case WRONG_PASSWORD:
				buttonTextId = android.R.string.ok;
				messageId = R.string.User_Name_Or_Password_Is_Not_Valid;
				titleId = R.string.Login_Failed;
				break;
			case NON_SERVICE_AREA:
				buttonTextId = android.R.string.ok;
				messageId = R.string.KKBOX_is_not_available_in_this_region;
				titleId = R.string.Login_Failed;
				break;
			case UNKNOWN_NETWORK_EXCEPTION:
			// Both network codes share one title and message.
			case CONNECTION_TIMEOUT:
				buttonTextId = android.R.string.ok;
				titleId = R.string.Network_Connection_Failure;
				messageId = R.string.Please_Try_Again_Later;
				break;
			case SERVER_BUSY:
				buttonTextId = android.R.string.ok;
				titleId = R.string.Server_Busy;
				messageId = R.string.Please_Try_Again_Later;
				break;
			case EXCEPTION_HANDLING_LOGIN_FAILED:
				buttonTextId = android.R.string.ok;
				titleId = R.string.KKBOX;
				messageId = R.string.Relogin_Failed;
				break;
		}

		builder.setTitle(titleId);
		builder.setMessage(messageId);

		builder.setPositiveButton(buttonTextId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				String action = null;

				// Only three codes send a broadcast; for the others the listener sends nothing.
				switch (mErrorCode) {
					case CONNECTION_TIMEOUT:
					case UNKNOWN_NETWORK_EXCEPTION:
						action = "com.solrovia.playfi.kkbox.navigate_back_to_main_menu";
						break;
					case EXCEPTION_HANDLING_LOGIN_FAILED:
						action = "com.solrovia.playfi.kkbox.login_fragment";
						break;
				}

				if (action != null) {
					Intent intent = new Intent(action);
					mLocalBroadcastManager.sendBroadcast(intent);
					dismiss();
				}
			}
		});

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes the key. Search and back are swallowed, and every other
				// key is passed on.
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});

		AlertDialog dialog = builder.create();

		return dialog;
	}
}

/*
 * Decides where setup goes once it completes, then closes itself and passes result code 4001 back
 * so earlier setup screens also close. onCreate hands straight to routeAfterSetup, which reads the
 * shared DeviceManager singleton. When it still holds PlayFi devices, it forwards to a one-device
 * or multi-device screen. Otherwise it stops setup, checks the update status and returns to the
 * main menu with either an update flag or a reset flag, and it broadcasts any discovered devices
 * locally. onActivityResult finishes this screen on every returned result and reports 4001 upward
 * on cancel or on 4001/4003.
 */
package com.solrovia.playfi.setup;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiActivityWithOptions;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.solrovia.playfi.sdk.setup.SetupDevice;
import com.solrovia.playfi.sdk.update.UpdateManager;
import com.solrovia.playfi.sdk.update.UpdateType;

import java.util.ArrayList;
import java.util.List;

public class SetupSuccessActivity extends PlayFiActivityWithOptions{
	private final String logTag = "com.solrovia.playfi";
	private final String logPrefix = "SetupSuccessActivity - ";
	/**
	 * Process-wide setup singleton, read and reset by routeAfterSetup.
	 */
	private DeviceManager setupManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.debug(logTag, logPrefix + "onCreate()");
		
		// A NullPointerException from the parent's onCreate is logged and swallowed so that
		// routing still runs.
		try {
			super.onCreate(savedInstanceState);
		} catch (NullPointerException npe) {
			AppLog.error(logTag, logPrefix + npe.getMessage());
		}
		
		setupManager = DeviceManager.getInstance();
		
		routeAfterSetup();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		AppLog.debug(logTag, logPrefix + "onActivityResult called " + resultCode);

		// A cancelled child is reported upward as 4001 so the caller closes its own screen too,
		// and super is skipped in this case.
		if (resultCode == Activity.RESULT_CANCELED) {
			AppLog.debug(logTag, logPrefix + "onActivityResult RESULT_CANCELED");
			
			setResult(4001);
			finish();
			return;
		}
		
		AppLog.debug(logTag, logPrefix + "onActivityResult everything else");
		super.onActivityResult(requestCode, resultCode, intent);
		
		// 4001 and 4003 from a later screen both become 4001 for this screen's caller. Every other
		// result still reaches the finish below without a result being set.
		if (resultCode == 4001 || resultCode == 4003) {
			AppLog.debug(logTag, logPrefix + "onActivityResult FINISH_PREVIOUS_SETUP_ACTIVITIES");
			setResult(4001);
			finish();
		}
		
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/*********************************************************************************************************************************************************************
     * Secondary Function Methods
     * *******************************************************************************************************************************************************************
     */
    private void routeAfterSetup() {
		ApplicationSingleton application = ApplicationSingleton.getInstance();
			
		// Devices found during setup are copied into ApplicationSingleton, because the branches
		// below may reset the setup manager.
		List<Device> discoveredDevices = setupManager.getFoundDevices();
		if (discoveredDevices != null && discoveredDevices.size() > 0) {
			application.addDiscoveredDevices(discoveredDevices);
		}

		//Detect if there are multiple devices to setup
		final List<SetupDevice> mPlayFiDevices = setupManager.getPlayFiDevices();

		//If one device detected, route to detected activity
		if (mPlayFiDevices.size() > 0) {
			if (mPlayFiDevices.size() == 1) {
				Intent nextScreen = new Intent(getApplicationContext(), SetupOneDeviceDetectedActivity.class);
				// FORWARD_RESULT makes the next screen's result go to this activity's caller,
				// since this activity finishes right after starting it.
				nextScreen.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(nextScreen);
			} else if (mPlayFiDevices.size() > 1) {
				Intent nextScreen = new Intent(getApplicationContext(), SetupMultipleDevicesDetectedActivity.class);
				nextScreen.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(nextScreen);
			}
			
			// Selections and manager state are cleared only after the next screen has been
			// started.
			setupManager.clearSelectedDevices();
			setupManager.reset();
			
			setResult(4001);
			finish();
		} else {
			setupManager.stopSetup();

			// The null device is cast to select the Device overload. Any status other than
			// NO_UPDATE sends the user to the main menu with the update flag.
			final UpdateType updateType = UpdateManager.getInstance().getUpdateStatusFor((Device) null);
			
			if (updateType != UpdateType.NO_UPDATE) {
				boolean bMandatoryUpdate = false;
				
				// Mandatory, no-longer-supported and recovery updates keep the setup manager's
				// state by skipping the clear and reset below. Every other update type clears it.
				if ((updateType == UpdateType.MANDATORY_UPDATE) || (updateType == UpdateType.NO_LONGER_SUPPORTED) || (updateType == UpdateType.RECOVERY_UPDATE)) {
					bMandatoryUpdate = true;
				}
				
				AppLog.info(logTag, logPrefix + "updateType: " + updateType + ", bMandatoryUpdate: " + bMandatoryUpdate);
				
				if (!bMandatoryUpdate) {
					setupManager.clearSelectedDevices();
					setupManager.reset();
				}
				
				Bundle extras = new Bundle();
                extras.putBoolean("com.solrovia.playfi.UpdateAvailable", true);
				
				navigateToMainMenu(extras);
				setResult(4001);
				finish();
			} else {
				// Manager state is kept only when exactly one device is held. A null device list
				// also skips the reset.
				if (setupManager.getDevices() != null && setupManager.getDevices().size() != 1) {
					setupManager.clearSelectedDevices();
					setupManager.reset();
				}
			
				// The copy is taken before clearDiscoveredDevices runs at the end, so the
				// broadcast extra still holds the list.
				ArrayList<Object> alexaPlayFiDevices = new ArrayList<Object>(application.getDiscoveredDevices());
				
				Bundle extras = new Bundle();
				extras.putBoolean("com.solrovia.playfi.ResetToMainMenu", true);

				navigateToMainMenu(extras);
				
				// The Alexa broadcast goes through LocalBroadcastManager, so only receivers
				// registered in this app process get it.
				if (alexaPlayFiDevices.size() > 0) {
					AppLog.debug(logTag, logPrefix + "sending Alexa intent action");
					Intent intent = new Intent();
					intent.setAction("com.solrovia.playfi.settings.amazon_alexa");
					intent.putExtra("com.solrovia.playfi.alexa.ui.entered_from_playfi_setup", true);
					intent.putExtra("com.solrovia.playfi.alexa.ui.playfi_setup_device_list", alexaPlayFiDevices);

					LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
					localBroadcastManager.sendBroadcast(intent);
				}
				
				setResult(4001);
				finish();
				
				// Discovered devices are cleared last, after their copy has been placed in the
				// broadcast.
				application.clearDiscoveredDevices();
			}
		}
	}
	
}

/*
 * Shows the setup screen used when no speakers were detected, and offers two polling searches that
 * run on background threads and report back through main-thread handlers. The search button polls
 * the device manager's device list for up to five seconds, and then handleSearchResult checks the
 * network and band type and opens either the password page or a band page. The continue button
 * polls for up to thirty seconds until the count of completed selected devices matches the count
 * of found devices, and then navigateAfterDetection opens a naming page or the partial-detection
 * page. Both searches share one progress dialog field. Each search runs only after isWifiConnected
 * passes; otherwise a Wi-Fi settings dialog is shown.
 */
package com.solrovia.playfi.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithOptions;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.setup.AccessPoint;
import com.solrovia.playfi.sdk.setup.Band;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.solrovia.playfi.sdk.setup.SetupDevice;
import com.solrovia.playfi.sdk.setup.SetupStatus2;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class SetupDevicesNotFoundActivity extends PlayFiAppCompatActivityWithOptions {

	private Button continueButton;
	private Button searchButton;
	
	/**
	 * Set to the activity in onCreate and used by the AlertDialog builders in handleSearchResult,
	 * which need an activity context rather than the application context.
	 */
	private Context activityContext;
    /**
     * Both managers are fetched in onCreate and read by every click path and handler, so they stay
     * null if onCreate stops at the isFinishing check.
     */
    private ApplicationSingleton setupManager;
    private DeviceManager speakerManager;

	private TextView statusText;

	/**
	 * Shared by refreshState and powerOnSearch. The worker thread dismisses it and sets it to
	 * null, so the next search builds a fresh dialog.
	 */
	private ProgressDialog searchProgressDialog;

	private AlertDialog wifiSettingsDialog;

	/**
	 * Holds the color resource id resolved from the theme attribute, not the color value itself;
	 * onCreate converts it with getResources().getColor.
	 */
	private int highlightColorId;
    private SetupDevicesNotFoundActivity.SearchResultHandler searchResultHandler;
    private SetupDevicesNotFoundActivity.NavigationHandler navigationHandler;

    private final String logTag = "com.solrovia.playfi";
    private final String logPrefix = "SetupDevicesNotFoundActivity";
    /**
     * Receives the single message that refreshState's worker thread posts, and runs
     * handleSearchResult on the thread that created the handler, which is the main thread because
     * onCreate builds it. The weak reference lets a destroyed activity be collected while a
     * message is still queued; that message is then ignored.
     */
    private static class SearchResultHandler extends Handler {
        private final WeakReference<SetupDevicesNotFoundActivity> activityRef;

        private SearchResultHandler(SetupDevicesNotFoundActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SetupDevicesNotFoundActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleSearchResult();
            }
        }
    }

    /**
     * Follows the same pattern for powerOnSearch: its message leads to navigateAfterDetection on
     * the main thread, or to nothing once the activity is gone.
     */
    private static class NavigationHandler extends Handler {
        private final WeakReference<SetupDevicesNotFoundActivity> activityRef;

        private NavigationHandler(SetupDevicesNotFoundActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SetupDevicesNotFoundActivity activity = activityRef.get();
            if (activity != null) {
                activity.navigateAfterDetection();
            }
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.info(logTag, logPrefix + " - onCreate()");
		// A NullPointerException from the superclass onCreate is only logged, so the screen can
		// still be built. The isFinishing check right after stops the rest of setup if the
		// activity is already ending.
		try {
			super.onCreate(savedInstanceState);
		} catch (NullPointerException e){
			AppLog.error(logTag, logPrefix + " - " + e.getMessage());
		}

		if(isFinishing()) {
			AppLog.info(logTag, "Abort onCreate as Activity is about to be finished");
		} else {
			setContentView(R.layout.setup_activity_devices_not_found);

			// Configures the action bar to show an up arrow without the app icon.
			handleInternetLost();

			// Must run before the status text is formatted, because it sets highlightColorId,
			// which that text uses.
			handleErrorState();

            setupManager = ApplicationSingleton.getInstance();
            speakerManager = DeviceManager.getInstance();
            activityContext = this;
            searchResultHandler = new SearchResultHandler(this);
            navigationHandler = new NavigationHandler(this);

			String mCurrentConnectedWifiSsid;

            // In device selection mode the SSID comes from index 1 of the pending device info
            // list, cast to String. Otherwise it is the selected access point's SSID, or "AP" when
            // none is selected.
            if (setupManager.isDeviceSelectionMode()) {
                List<?> pendingDeviceInfo = setupManager.getPendingDeviceInfo();
                mCurrentConnectedWifiSsid = (String) pendingDeviceInfo.get(1);
            } else {
                AccessPoint accessPoint = setupManager.getSelectedDevice();
                mCurrentConnectedWifiSsid = accessPoint != null ? accessPoint.getSsid() : "AP";
            }

			statusText = (TextView) findViewById(R.id.text1);

			// Newlines become <br /> tags because HTML rendering treats a plain newline as a
			// space. The SSID is HTML-encoded so that characters such as < or & in a network name
			// are shown literally and not parsed as markup. It is then wrapped in a font tag
			// carrying the highlight color and placed into the resource text by String.format.
			String deviceNotDetectedText = getString(R.string.Devices_Not_Found_Verbose).replace("\n", "<br />");
			String networkStrengthStringCombinedText = String.format(deviceNotDetectedText, "<font color=\"" + getResources().getColor(highlightColorId) + "\">" + TextUtils.htmlEncode(String.valueOf(mCurrentConnectedWifiSsid)) + "</font>");
			statusText.setText(Html.fromHtml(networkStrengthStringCombinedText));


			continueButton = (Button) findViewById(R.id.button1);
			// Continue waits for the selected devices to finish setup, but only after the Wi-Fi
			// check passes.
			continueButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (isWifiConnected()) {
                        powerOnSearch(navigationHandler);
					} else {
						showWifiDisabledDialog();
					}
				}
			});
			
			searchButton = (Button) findViewById(R.id.button2);
			// Search polls the found device list again, also guarded by the Wi-Fi check.
			searchButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (isWifiConnected()) {				 
						refreshState();
					} else {						
						showWifiDisabledDialog();
					}
				}
			});			

		}

	}

	private void handleInternetLost() {
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

	}

	private void handleErrorState() {
		TypedValue typedValue = new TypedValue();
		getTheme().resolveAttribute(R.attr.highlight_text_color, typedValue, true);
		highlightColorId = typedValue.resourceId;
	}

	@Override
	public void onBackPressed() {			
		// Show alert asking user if they want to stop setup or not
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.warning_icon_blue); 
		builder.setTitle(R.string.Stop_PlayFi_Setup); 
		// Consumes the first press of the search key while the dialog is open; repeated presses
		// and all other keys fall through.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
					return true;
				}
				return false;
			}
		});
		builder.setNegativeButton(R.string.Home, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {	
				// Cancels the running setup before returning to the main menu with the reset flag,
				// then finishes so this screen does not stay on the back stack.
				speakerManager.cancelSetup();

				Bundle extras = new Bundle();
				extras.putBoolean("com.solrovia.playfi.ResetToMainMenu", true);
				navigateToMainMenu(extras);

				finish();
			}
		});
		builder.setPositiveButton(android.R.string.cancel, null); // Dismisses the AlertDialog
		builder.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.info(logTag, logPrefix + " - onActivityResult called "+resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Any child page started from here uses request code 0, so only the result code is
		// checked. A 4001 result is passed on to this activity's caller, and this activity closes.
		if (resultCode == 4001) {
			setResult(4001);
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}	

	// Called when Search button is clicked
	private void refreshState() {

		// The dialog is built once and reused while a search runs. setCancelable(false) and the
		// key listener stop the user from closing it, so only the worker thread ends it.
		if (searchProgressDialog == null) {
			searchProgressDialog = new ProgressDialog(this);
			searchProgressDialog.setTitle("");
			searchProgressDialog.setMessage(getString(R.string.Search_For_Devices));
			searchProgressDialog.setIndeterminate(true);
			searchProgressDialog.setCancelable(false);
			searchProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
						return true;
					}
					return false;
				}
			});
		}
		searchProgressDialog.show();
		// Polls once a second for up to five counted checks. An interrupted sleep skips the
		// increment, so that pass does not count toward the limit. Example: if devices appear
		// after 3 seconds, the third check sends the message and returns early.
		Thread thread = new Thread(new Runnable() {
			int elapsedSeconds = 0;

			public void run() {
				while (elapsedSeconds < 5) {
					try {
						Thread.sleep(1000);
						elapsedSeconds++;
					} catch (InterruptedException e) {
						AppLog.error(logTag, logPrefix + " -  InterruptedException when trying to Thread.sleep in searchSpeakers ", e);
					}
					// Both exit paths dismiss the dialog and send exactly one message, so
					// handleSearchResult runs once per search.
					if (speakerManager.getDevices().size() > 0) {
						if (searchProgressDialog != null) {
							searchProgressDialog.dismiss();
							searchProgressDialog = null;
						}
                        Message msg = searchResultHandler.obtainMessage();
                        searchResultHandler.sendMessage(msg);
						return;
					}
				}

				if (searchProgressDialog != null) {
					searchProgressDialog.dismiss();
					searchProgressDialog = null;
				}
                Message msg = searchResultHandler.obtainMessage();
                searchResultHandler.sendMessage(msg);
			}
		});
		thread.start();
	}

	// After the search button is clicked, this handler processes the search result
	private void handleSearchResult() {
		// The count is read again here on the main thread, so it can differ from what the worker
		// thread last saw.
		int searchResult = speakerManager.getDevices().size();
		if (searchResult == 0) { 
			Toast.makeText(getApplicationContext(), R.string.No_Devices_Detected, Toast.LENGTH_SHORT).show();
		} else if (searchResult > 0) {
			// At least one device was found, check which network it is on
			List<AccessPoint> lstAccessPoints = speakerManager.getAccessPoints();
			AccessPoint selectedDevice = setupManager.findSelectedDevice(lstAccessPoints);
            boolean connected;
            // A missing selected access point counts as not connected, so the band switch below is
            // reached only with a non-null selectedDevice.
            if(selectedDevice==null){
                connected = false;
            }else{
                connected = selectedDevice.isConnected();
            }
			// The wrong-network check comes first, so that message wins even when the access point
			// is also not connected.
			if(speakerManager.isWrongNetwork()) {
				AlertDialog.Builder bldrDialog = new AlertDialog.Builder(activityContext);
				bldrDialog.setMessage(this.getApplicationContext().getText(R.string.Connect_To_Proper_Wifi));
				bldrDialog.setCancelable(false);
				bldrDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){
						// Opens Wi-Fi settings by default, or the broader wireless settings when
						// isAmazonDevice() is true.
						Intent startWirelessSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
						if (controllerSdk.isAmazonDevice()) {
							startWirelessSettingsIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						}
						startActivityForResult(startWirelessSettingsIntent, 0);
					}
				});
				// Cancel only closes the dialog and leaves the user on this screen.
				bldrDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {	

					}
				});	  
				bldrDialog.show();				
			} else if (!connected) {
				AppLog.info("temp3", "Shared.mCurrentWifiInfo is null");
				AlertDialog.Builder bldrDialog = new AlertDialog.Builder(activityContext);
				bldrDialog.setMessage(this.getApplicationContext().getText(R.string.Connect_To_Wifi));
				bldrDialog.setCancelable(false);
				bldrDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){
						Intent startWirelessSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
						if (controllerSdk.isAmazonDevice()) {
							startWirelessSettingsIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						}
						startActivityForResult(startWirelessSettingsIntent, 0);
					}
				});
				bldrDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {	

					}
				});	  
				bldrDialog.show();					
			} else {
                // The band type is computed from all found setup devices. The selected access
                // point is stored before branching, so it is set on every path through the switch.
                List<SetupDevice> lstSpeakerDevices = speakerManager.getDevices();
				ApplicationSingleton.BandType bandType = setupManager.detectBandType(lstSpeakerDevices);

				setupManager.setSelectedDevice(selectedDevice);

				// For SINGLE_BAND and MIXED_BAND, a 2.4 GHz access point goes to the password page
				// and a 5 GHz one goes to the 2.4 GHz network picker. DUAL_BAND sends either band
				// to the password page. UNKNOWN stores the type and shows the no-devices toast,
				// and any other band value starts nothing.
				switch (bandType) {
					case UNKNOWN:
                        AppLog.info(logTag, logPrefix + " - NO devices selected for setup!");
                        setupManager.setBandType(bandType);
						Toast.makeText(getApplicationContext(), R.string.No_Devices_Detected, Toast.LENGTH_SHORT).show();
						break;
					case SINGLE_BAND:
						setupManager.setBandType(bandType);
						if (selectedDevice.getBand()==Band.GHZ_2_4) {
							navigateToPasswordPage(selectedDevice);
						} else if (selectedDevice.getBand()==Band.GHZ_5) {
							navigateToBandPage(Band.GHZ_2_4);
						}
						break;
					case DUAL_BAND:
						setupManager.setBandType(bandType);
						if (selectedDevice.getBand()==Band.GHZ_2_4) {
							navigateToPasswordPage(selectedDevice);
						} else if (selectedDevice.getBand()==Band.GHZ_5) {
							navigateToPasswordPage(selectedDevice);
						}
						break;
					case MIXED_BAND:
						setupManager.setBandType(bandType);
						if (selectedDevice.getBand()==Band.GHZ_2_4) {
							navigateToPasswordPage(selectedDevice);
						} else if (selectedDevice.getBand()==Band.GHZ_5) {
							navigateToBandPage(Band.GHZ_2_4);
						}
						break;					
					default:
						AppLog.error(logTag, logPrefix + " - SWITCH WENT TO DEFAULT???!!");
                        break;
				}
			}
		}
	}

	// Choose correct Password activity (options or requires password) and navigate to it
	private void navigateToPasswordPage(AccessPoint selectedAccessPoint) {
        // setSettingUp(false) is called only on the password-required path. Both pages start with
        // request code 0, so their results return through onActivityResult.
        if (selectedAccessPoint.requiresPassword()) {
            setupManager.setSettingUp(false);
            startActivityForResult(new Intent(this.getApplicationContext(), SetupEnterPasswordActivity.class), 0);
        } else {
            startActivityForResult(new Intent(this.getApplicationContext(), SetupNoPasswordActivity.class), 0);
        }
	}

	// Navigate to correct Activity based on the Band passed in
	private void navigateToBandPage(Band band) {
		// Maps each band to the page that handles it; any other band starts nothing.
		switch(band) {
		case GHZ_2_4:
			startActivityForResult(new Intent(this.getApplicationContext(), SetupSelect2_4GHzNetworkActivity.class), 0);
			break;
		case GHZ_5:
			startActivityForResult(new Intent(this.getApplicationContext(), SetupNo5GHzDetectedActivity.class), 0);
			break;
		default:
			break;		
		}
	}

	/**
	 * Public and taking a View, the signature used for click handlers named in a layout. Opens the
	 * troubleshooting URL through ApplicationSingleton.openUri.
	 */
	public void troubleshootButtonClicked(View v) {
		ApplicationSingleton.getInstance();
		ApplicationSingleton.openUri(this, Uri.parse(ApplicationSingleton.getInstance().getTroubleshootingUrl(3)));
	}

	private boolean isWifiConnected(){

		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isWifiConnected = mWifi.isConnected();
		boolean isWifiConnectingOrConnected = mWifi.isConnectedOrConnecting();
		// Starts as true, so a NullPointerException thrown anywhere inside the try leaves the
		// result true. The combined value is true only when the controller reports Wi-Fi and the
		// system reports connected or connecting; a wrong-network report then turns it false.
		boolean singleNetwork = true;
		try {
            boolean connected = controllerSdk.isWifiConnected();
			singleNetwork = connected & (isWifiConnectingOrConnected | isWifiConnected);
			if (singleNetwork) {
				singleNetwork = !speakerManager.isWrongNetwork();
			}
		} catch (NullPointerException e) {
			// keep the current value
		}

		return singleNetwork;
	}

	// If Wi-Fi is not connected, show dialog linking user to settings
	private void showWifiDisabledDialog() {
		// Built once and cached, so later calls show the same dialog again.
		if (wifiSettingsDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.warning_icon_yellow); 
			builder.setTitle(R.string.Connect_To_Wifi); 
			builder.setMessage(R.string.WiFi_must_be_enabled_and_connected_to_use); 
			builder.setPositiveButton(R.string.WiFi_Settings, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent startWirelessSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
					if (controllerSdk.isAmazonDevice()) {
						startWirelessSettingsIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
					}	

					startActivityForResult(startWirelessSettingsIntent, 0);
				}
			});		
			builder.setNegativeButton(android.R.string.cancel, null); 
			wifiSettingsDialog = builder.create();
		}

		wifiSettingsDialog.show();
	}

	/**
	 * The completed count comes from the selected devices list, while the total comes from the
	 * found devices list. Example: two found and two completed opens SetupNameDeviceActivity; one
	 * found and one completed opens the rename page for that device's first composite id, or an
	 * empty string when it has none. FLAG_ACTIVITY_FORWARD_RESULT hands the result target on, so
	 * the next page replies to this activity's caller. When neither branch matches, nothing
	 * happens and the user stays here.
	 */
	private void navigateAfterDetection() {
        int completedDevices = countCompletedDevices(speakerManager.getSelectedDevices());
		List<Device> playFiDevices = speakerManager.getFoundDevices();
		int selectedDevices = playFiDevices.size();

		if (selectedDevices != 0 && completedDevices == selectedDevices) {
			if (selectedDevices == 1) {
				List<String> deviceIds = playFiDevices.get(0).getCompositeIds();
				String deviceIdMain = deviceIds.size() > 0 ? deviceIds.get(0) : "";
                setupManager.setSetupCompleted(true);
				Intent intent = new Intent(getApplicationContext(), SetupChooseNameActivity.class);
				intent.putExtra("renameSpeakersFromVolumePage", false);
				intent.putExtra("theIDOfTheDeviceToRename", deviceIdMain);
				intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(intent);
				finish();
			} else {
				Intent intent = new Intent(getApplicationContext(), SetupNameDeviceActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(intent);
				finish();
			}

		} else if (selectedDevices > 0 && selectedDevices < completedDevices) { 
			Intent intent = new Intent(getApplicationContext(), SetupSomeDetectedActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(intent);			
		}
	}

	/**
	 * Works like refreshState, but waits up to thirty counted checks and posts to the handler
	 * passed in.
	 */
	private void powerOnSearch(final Handler handler) {
		if (searchProgressDialog == null) {
			searchProgressDialog = new ProgressDialog(this);
			searchProgressDialog.setTitle("");
			searchProgressDialog.setMessage(getString(R.string.Search_For_Devices));
			searchProgressDialog.setIndeterminate(true);
			searchProgressDialog.setCancelable(false);
			searchProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
						return true;
					}
					return false;
				}
			});
		}
		searchProgressDialog.show();
		Thread thread = new Thread(new Runnable() {
			int elapsedSeconds = 0;

			public void run() {
				elapsedSeconds = 0;
				while (elapsedSeconds < 30) {
					try {
						Thread.sleep(1000);
						elapsedSeconds++;
					} catch (InterruptedException e) {
						AppLog.error(logTag, logPrefix + " -  InterruptedException when trying to Thread.sleep in PowerOn ", e);
					}

                    // Stops early once the completed count equals the found count. Example: with
                    // no selected and no found devices, 0 equals 0 and the wait ends after the
                    // first second.
                    int countCompletedDevices = countCompletedDevices(speakerManager.getSelectedDevices());
                    List<Device> playFiDevices = speakerManager.getFoundDevices();
					if(countCompletedDevices == playFiDevices.size()) {
						if (searchProgressDialog != null) {
							searchProgressDialog.dismiss();
							searchProgressDialog = null;
						}
						Message msg = handler.obtainMessage();
						handler.sendMessage(msg);
						return;
					}
				}
				
				// On timeout the handler still gets a message, so navigateAfterDetection makes the
				// final decision either way.
				if (searchProgressDialog != null) {
					searchProgressDialog.dismiss();
					searchProgressDialog = null;
				}
				
				Message msg = handler.obtainMessage();
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}

	/**
	 * Counts entries whose status is COMPLETED; a null list yields 0.
	 */
	private int countCompletedDevices(List<SetupDevice> lstSpeakerDevices) {
        int completedDevices = 0;
		if(lstSpeakerDevices!=null){
            for(int i=0; i<lstSpeakerDevices.size(); i++){
                if(lstSpeakerDevices.get(i).getStatus()== SetupStatus2.COMPLETED){
                    completedDevices = completedDevices+1;
                }
            }
		}
        return completedDevices;
	}
}

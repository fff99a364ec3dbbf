/*
 * Screen shown after a WPS connection attempt fails, offering three ways forward. Retry polls
 * DeviceManager's found devices once per second, up to ten times, on a worker thread, and moves to
 * the WPS success screen when exactly one device is found. Next checks that the phone is on Wi-Fi
 * and on the selected access point, prompting for Wi-Fi settings if not, and otherwise opens the
 * password or no-password screen. The WPS button marks the first setup device as WPS-started and
 * asks the manager to start WPS. Back offers to stop setup and go home, and a 4001 child result
 * closes this screen and is passed on.
 */
package com.solrovia.playfi.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithOptions;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.setup.AccessPoint;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.solrovia.playfi.sdk.setup.SetupDevice;
import com.polk.playfi.R;

import java.util.List;

public class SetupWpsConnectionFailActivity extends PlayFiAppCompatActivityWithOptions{	
	private final String logTag = "com.solrovia.playfi";
	private final String logPrefix = "SetupWpsConnectionFailActivity - ";
	/**
	 * Set from the selected access point when Next is pressed, and used to choose between the
	 * password and no-password screens.
	 */
	private boolean hasPassword;
	private Context context;
	private ApplicationSingleton app;
	/**
	 * Written by the search thread just before it calls handleInternetLost, which reads it.
	 */
	private boolean speakerFound;
	private DeviceManager setupManager;
	private Button retryButton, nextButton, wpsButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.debug(logTag, logPrefix + "onCreate()");
		
		try {
			super.onCreate(savedInstanceState);
		} catch (NullPointerException npe) {
			AppLog.error(logTag, logPrefix + npe.getMessage());
		}
		
		setContentView(R.layout.setup_activity_wps_connection_fail);
		
		handleErrorState();
		
		context = this;
		app = ApplicationSingleton.getInstance();
		setupManager = DeviceManager.getInstance();
		
		retryButton = (Button) findViewById(R.id.button1);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshState();
			}
		});
		
		nextButton = (Button) findViewById(R.id.button2);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isConnectedToCorrectWifiNetwork = false;
				
				final List<AccessPoint> mAccessPointList = setupManager.getAccessPoints();
				// May be null, in which case the phone is treated as not being on the right
				// network.
				final AccessPoint selectedAccessPoint = app.findSelectedDevice(mAccessPointList);
				
				if (selectedAccessPoint != null) {
					isConnectedToCorrectWifiNetwork = selectedAccessPoint.isConnected();
				}
				
				// Wi-Fi being off is checked before being on the wrong network, and both cases
				// show the same prompt.
				if (setupManager.isWifiDisconnected()) {
		    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    		builder.setMessage(getApplicationContext().getText(R.string.Connect_To_Wifi))
		    			   .setCancelable(false)
		    			   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    			       @Override
		    			       public void onClick(DialogInterface dialog, int id) {
		    			    	   Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		    		               // Amazon devices are sent to the wireless settings screen
		    		               // instead of the Wi-Fi screen.
		    		               if (PlayFiController.getInstance().isAmazonDevice()) {
		    		            	   intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		    		               }
		    		               // Request code 0 is the only one used, since onActivityResult
		    		               // checks only the result code.
		    		               startActivityForResult(intent, 0);
		    			       }
		    			   })
		    			   .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		    			       @Override
		    			       public void onClick(DialogInterface dialog, int id) {
		    			       }
		    			   });
		    		
		    		builder.show();
		    	} else if (!isConnectedToCorrectWifiNetwork) {
		    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    		builder.setMessage(getApplicationContext().getText(R.string.Connect_To_Wifi))
		    			   .setCancelable(false)
		    			   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    			       @Override
		    			       public void onClick(DialogInterface dialog, int id) {
		    			    	   Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		    		               if (PlayFiController.getInstance().isAmazonDevice()) {
		    		            	   intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		    		               }
		    		               startActivityForResult(intent, 0);
		    			       }
		    			   })
		    			   .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		    			       @Override
		    			       public void onClick(DialogInterface dialog, int id) {
		    			       }
		    			   });
		    		
		    		builder.show();
	    		} else {	
					// Only reached with a non-null access point, because a null one leaves
					// isConnectedToCorrectWifiNetwork false and takes the branch above.
					app.setSelectedDevice(selectedAccessPoint);
					hasPassword = selectedAccessPoint.isPasswordProtected();

					if (hasPassword) {
						final Intent nextScreen = new Intent(v.getContext(), SetupEnterPasswordActivity.class);
						startActivityForResult(nextScreen, 0);
					} else {
						final Intent nextScreen = new Intent(v.getContext(), SetupNoPasswordActivity.class);
						startActivityForResult(nextScreen, 0);
					}
				}
			}
		});
		
		wpsButton = (Button) findViewById(R.id.button3);
		wpsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final List<SetupDevice> playFiDevices = setupManager.getPlayFiDevices();
				// An empty device list skips the marking step, but startWps is still requested
				// with a null device.
				if (playFiDevices.size() > 0) {
					final SetupDevice wpsNotStartedDevice = playFiDevices.get(0);
					// setWpsStarted returns the updated device, which replaces entry 0 of that
					// list.
					playFiDevices.set( 0, setupManager.setWpsStarted(wpsNotStartedDevice, true) );
				}
				
				// The WPS screen opens only when the request reports success; otherwise nothing
				// visible happens.
				final boolean requestSuccessful = setupManager.startWps((SetupDevice) null);
				if (requestSuccessful) {
					final Intent nextScreen = new Intent(v.getContext(), SetupWpsPlayFiActivity.class);
					startActivityForResult(nextScreen, 0);
				}
			}
		});
	}
	
	private void handleErrorState() {
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		AppLog.debug(logTag, logPrefix + "onActivityResult called " + resultCode);
		super.onActivityResult(requestCode, resultCode, intent);
		
		// A 4001 result from a child is passed on to this screen's caller so earlier setup screens
		// close as well.
		if (resultCode == 4001) {
			
			setResult(4001);
			finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onBackPressed() {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(R.drawable.warning_icon_blue);
		alert.setTitle(R.string.Stop_PlayFi_Setup);
		
		// Consumes the first press of the search key so it cannot act on the dialog, while other
		// keys pass through.
		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
		            return true;
		        }
		        return false;
		    }
		});
		
		alert.setNegativeButton(R.string.Home, new DialogInterface.OnClickListener() {
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
	    		// Setup is stopped before the main menu opens with the reset flag.
	    		setupManager.stopSetup();
				
	    		Bundle extras = new Bundle();
	    		extras.putBoolean("com.solrovia.playfi.ResetToMainMenu", true);
				
	    		navigateToMainMenu(extras);
				finish();
	        }
	    });
		
	    // Cancel is the positive button and has no listener, so it only dismisses the dialog.
	    alert.setPositiveButton(android.R.string.cancel, null);

	    alert.show();
	}
	
    /*********************************************************************************************************************************************************************
     * Secondary Function Methods
     * *******************************************************************************************************************************************************************
     */
	private void refreshState() {
		// Non-cancelable dialog that stays up until the search thread dismisses it.
		final ProgressDialog dialog = ProgressDialog.show(SetupWpsConnectionFailActivity.this, "", SetupWpsConnectionFailActivity.this.getString(R.string.Search_For_Devices), true, false);
		
        //Create a thread to search for speakers
        Thread searchForSpeakersThread = new Thread(new Runnable() {
            @Override
            public void run() {
            	int attempts = 0;
            	
            	// Up to 10 one-second polls. An interrupted sleep is not counted as an attempt.
            	while (attempts < 10) {
					try {
						Thread.sleep(1000);
						AppLog.debug(logTag, logPrefix + "searchSpeakers, slept for " + attempts);
						attempts++;
					} catch (InterruptedException e) {
						AppLog.error(logTag, logPrefix + " InterruptedException when trying to Thread.sleep in PowerOn " , e);
					}
					
					final List<Device> devices = setupManager.getFoundDevices();
					
					// Exactly one found device counts as success. Zero, or two or more, keep
					// polling; for example, seeing 2 devices on every poll leads to the timeout
					// path.
					if (devices.size() == 1) {
						dialog.dismiss();
						speakerFound = true;
						
						handleInternetLost();
						
						return;
					}
				}
            	
    			// After 10 polls without exactly one device, speakerFound is false, so
    			// handleInternetLost does nothing and this screen stays open.
    			dialog.dismiss();
    			AppLog.debug(logTag, logPrefix + "dismiss after 10 iterations");
    			speakerFound = false;
               
    			handleInternetLost();
			}
        });
        searchForSpeakersThread.start();
	}
    
	/**
	 * Called from the search thread. It moves to the WPS success screen only when speakerFound is
	 * true, forwarding that screen's result to this screen's caller.
	 */
	public void handleInternetLost() {
		if (speakerFound) {
			Intent nextScreen = new Intent(getApplicationContext(), SetupWpsConnectionSuccessActivity.class);
			nextScreen.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(nextScreen);
			finish();
		}
	}
}

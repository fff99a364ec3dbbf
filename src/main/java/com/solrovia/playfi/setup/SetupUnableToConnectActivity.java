/*
 * Retries joining the selected access point after a failed attempt and routes on the outcome.
 * onCreate builds the screen, hides it, and starts connectToNetwork. That method asks
 * DeviceManager to connect using the pending device info and password, then polls the manager's
 * status once per second on a worker thread. The worker writes the static connected flag and posts
 * an empty message to ConnectResultHandler, which reads that flag on the main thread. On success
 * it calls navigateToNextStep to pick a screen by band; on failure or timeout it reveals the retry
 * and network-list options. A 4001 result from a child is passed up and closes this screen.
 */
package com.solrovia.playfi.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.ApplicationSingleton.BandType;
import com.solrovia.playfi.PlayFiAppCompatActivityWithOptions;
import com.solrovia.playfi.sdk.setup.AccessPoint;
import com.solrovia.playfi.sdk.setup.Band;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.solrovia.playfi.sdk.setup.SetupStatus;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;

public class SetupUnableToConnectActivity extends PlayFiAppCompatActivityWithOptions{
	private final String logTag = "com.solrovia.playfi";
	private final String logPrefix = "SetupUnableToConnectActivity - ";
	/**
	 * Static flag that the polling thread writes just before posting to the handler, and that the
	 * handler then reads. The message itself carries no data.
	 */
	private static boolean connected;
	private ApplicationSingleton app;
	private TextView statusText;
	private Button retryButton, networkListButton;
	private DeviceManager setupManager;	
	private ConnectResultHandler resultHandler;
	/**
	 * Resource id of the theme's highlight colour, set by refreshState. It must be set before the
	 * status message is built in onCreate.
	 */
	private int highlightColor;
	private Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.debug(logTag, logPrefix + "onCreate()");
		
		try {
			super.onCreate(savedInstanceState);
		} catch (NullPointerException npe) {
			AppLog.error(logTag, logPrefix + npe.getMessage());
		}
		
		setContentView(R.layout.setup_activity_unable_to_connect);
		
		// refreshState must run before the status message is formatted, because the message reads
		// highlightColor.
		handleErrorState();
		refreshState();
		
		app = ApplicationSingleton.getInstance();
		setupManager = DeviceManager.getInstance();
		context = this;
		// The handler is created on the main thread, so its messages are handled on the main
		// looper, where views may be changed.
		resultHandler = new ConnectResultHandler(this);
		
		statusText = (TextView) findViewById(R.id.text1);
		
		String verbose = "";
		// Uses entry 1 of the pending device info, the same value passed as the second argument to
		// connectToAccessPoint. Outside device-selection mode, an empty string is shown in its
		// place.
		if (app.isDeviceSelectionMode()) {
			verbose = app.getPendingDeviceInfo().get(1);
		} else {
			AppLog.error(logTag, logPrefix + "ERROR! mApp.getUsingHiddenAccessPoint returned false in situation it should not have!!!");
		}
		
			// Newlines become <br /> so Html.fromHtml keeps the line breaks. The inserted value is
			// HTML-escaped and wrapped in a font tag coloured with the resolved highlight colour.
			String message = String.format(getString(R.string.Unable_to_Connect_Verbose).replace("\n", "<br />"), "<font color=\"" + getResources().getColor(highlightColor) + "\">" + TextUtils.htmlEncode(String.valueOf(verbose)) + "</font>");
			statusText.setText(Html.fromHtml(message));
		
		
		retryButton = (Button) findViewById(R.id.button1);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connectToNetwork();
			}
		});
		
		networkListButton = (Button) findViewById(R.id.button2);
		networkListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent nextScreen = new Intent(v.getContext(), SetupSelectNetworkActivity.class);
				// CLEAR_TOP together with SINGLE_TOP returns to a network-list screen already in
				// the stack rather than stacking a new one. This screen then finishes.
				nextScreen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(nextScreen);
				finish();
			}
		});
		
		connected = false;
		
		// Views stay hidden while the first attempt runs. Only showViews, called after a failure
		// or timeout, reveals them.
		hideViews();
		
		connectToNetwork();
	}

	
	
	private void handleErrorState() {
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}
	
	private void refreshState() {
		TypedValue typedValue = new TypedValue();
		getTheme().resolveAttribute(R.attr.highlight_text_color, typedValue, true);
		highlightColor = typedValue.resourceId;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		AppLog.debug(logTag, logPrefix + "onActivityResult called " + resultCode);
		super.onActivityResult(requestCode, resultCode, intent);
		
		// A 4001 result from a later screen is passed up to this screen's caller so the whole
		// setup chain closes.
		if (resultCode == 4001) {
			
			setResult(4001);
			finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
    /*********************************************************************************************************************************************************************
     * Secondary Function Methods
     * *******************************************************************************************************************************************************************
     */
	private void hideViews() {
		getSupportActionBar().hide();
		statusText.setVisibility(View.INVISIBLE);
		retryButton.setVisibility(View.INVISIBLE);
		networkListButton.setVisibility(View.INVISIBLE);
	}
	
	private void showViews() {
		getSupportActionBar().show();
		statusText.setVisibility(View.VISIBLE);
		retryButton.setVisibility(View.VISIBLE);
		networkListButton.setVisibility(View.VISIBLE);
	}
	
	private void connectToNetwork() {
		//Connect to the correct access point
		setupManager.connectToAccessPoint(app.getPendingDeviceInfo().get(0), app.getPendingDeviceInfo().get(1), app.getNetworkPassword());
		
		// Indeterminate, non-cancelable dialog that stays up until the worker thread dismisses it.
		final ProgressDialog dialog = ProgressDialog.show(SetupUnableToConnectActivity.this, "", SetupUnableToConnectActivity.this.getString(R.string.Connecting), true, false);
		
		//Create a thread check if connected
		Thread connectThread = new Thread(new Runnable() {
		    @Override
		    public void run() {
		    	int attempts = 0;
		    	// Polls about once per second for up to 60 attempts, roughly a minute. An
		    	// interrupted sleep is logged and is not counted as an attempt.
		    	while(attempts < 60) {
					try {
						Thread.sleep(1000);
						AppLog.debug(logTag, logPrefix + "checkIfAbleToConnectToNetwork, slept for " + attempts);
						attempts++;
					} catch (InterruptedException e) {
						AppLog.error(logTag, logPrefix + " InterruptedException when trying to Thread.sleep in SetupUnableToConnectActivity ", e);
					}
					
					// SUCCESS or FAILURE from the setup manager ends polling early, and any other
					// status keeps waiting.
					if (isConnectionSuccessful()) {
						dialog.dismiss();
						connected = true;
						
						Message msg = resultHandler.obtainMessage();
						resultHandler.sendMessage(msg);
						
						return;
					} else if (isConnectionFailed()) {
						dialog.dismiss();
						connected = false;
						
						Message msg = resultHandler.obtainMessage();
						resultHandler.sendMessage(msg);
						
						return;
					}
				}
		        
		        // Reached after 60 attempts with neither SUCCESS nor FAILURE, and treated the same
		        // as a failure.
		        dialog.dismiss();
		        AppLog.debug(logTag, logPrefix + "dismiss after 5 iterations");
		        connected = false;
				
				Message msg = resultHandler.obtainMessage();
				resultHandler.sendMessage(msg);
		    }
		  });
		  connectThread.start(); 
	}
		
	private boolean isConnectionSuccessful() {
		if (setupManager.getStatus() == SetupStatus.SUCCESS) {
			return true;
		}
		return false;
	}
	
	private boolean isConnectionFailed() {
		if (setupManager.getStatus() == SetupStatus.FAILURE) {
			return true;
		}
		return false;
	}
	
	/**
	 * Picks the next screen from the selected access point's band and the app's band type. A 5 GHz
	 * network on single or mixed band goes to the 2.4 GHz chooser. A 5 GHz network on dual band,
	 * or any 2.4 GHz network, goes to the connecting screen. Every other combination falls back to
	 * the network list.
	 */
	private void navigateToNextStep() {
		BandType bandType = app.getBandType();
		AccessPoint selectedAp = app.findSelectedDevice(setupManager.getAccessPoints());
		if (selectedAp.getBand() == Band.GHZ_5) {
			if (bandType == BandType.SINGLE_BAND ||
					bandType == BandType.MIXED_BAND) {
				Intent nextScreen = new Intent(context, SetupSelect2_4GHzNetworkActivity.class);
				nextScreen.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(nextScreen);
				finish();
				return;
			} else if (bandType == BandType.DUAL_BAND) {
				Intent nextScreen = new Intent(context, SetupConnectingActivity.class);
				nextScreen.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(nextScreen);
				finish();
				return;
			}
		} else if (selectedAp.getBand() == Band.GHZ_2_4) {
			Intent nextScreen = new Intent(context, SetupConnectingActivity.class);
			nextScreen.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(nextScreen);
			finish();
			return;
		}
		
		Intent nextScreen = new Intent(context, SetupSelectNetworkActivity.class);
		nextScreen.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(nextScreen);
		finish();
	}
	
	/**
	 * Holds the activity weakly, so a message that arrives after the activity is gone does nothing
	 * and does not keep it alive.
	 */
	private static class ConnectResultHandler extends Handler {
		private final WeakReference<SetupUnableToConnectActivity> activityRef;
		
		private ConnectResultHandler(SetupUnableToConnectActivity activity) {
        	activityRef = new WeakReference<SetupUnableToConnectActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			SetupUnableToConnectActivity activity = activityRef.get();
	    	if (activity != null) {
	    		// Reads the static flag that the worker set just before sending this message.
	    		if (connected) {
	    			//Success
	    			activity.navigateToNextStep();
	    		} else {
	    			//Failed Again
	    			activity.showViews();
	    		}
	    	}
		}
	}
}

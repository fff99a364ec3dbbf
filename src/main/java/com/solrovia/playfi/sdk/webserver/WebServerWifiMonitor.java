package com.solrovia.playfi.sdk.webserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solrovia.playfi.sdk.controller.PlayFiController;

/**
 * <p>The WebServerWifiMonitor is notified from the Android system if any
 * WiFi state changes happen. If a state change has occurred, appropriate
 * action is taken immediately on the Web Server.</p>
 */
public class WebServerWifiMonitor extends BroadcastReceiver {

    /**
     * Called when Wi-Fi status changes.
     * @param 	context the intent was received in.
     * @param 	intent the Intent to handle.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
		// Are we connected to a Wi-Fi access point?
		PlayFiController controller = PlayFiController.getInstance();
        // The controller's current state decides the branch, not the intent's contents. A repeated
        // or unrelated broadcast for the registered actions just re-runs the matching branch.
        if (controller.isWifiConnected()) {
        	// Yes, execute the Wi-Fi connected action.
            onWifiConnected();
        }
        else {
        	// No longer connected, execute the Wi-Fi disconnected action.
        	onWifiDisconnected();
        }
    }

	/**
	 * Called when we are connected to a Wi-Fi access point. The IP
	 * address may have changed, so grab it and update IP address
	 * stored locally.
	 */
    private void onWifiConnected() {
        WebServerLog.logDebug("PlayFiWebServerSDK::WebServerWifiMonitor", "wifiConnected()");

        WebServerSingleton singleton = WebServerSingleton.getInstance();
        
        // The server restarts only when the stored address changed. Reconnecting with the same
        // address keeps the running server and its port.
        boolean updated = singleton.updateIpAddress();
        
        WebServerLog.logDebug("PlayFiWebServerSDK::WebServerWifiMonitor", "wifiConnected() - changed: " + updated);
        
        if (updated) {
        	singleton.restartWebServer();
        }
    }

    /**
     * Called when we are not connected to a Wi-Fi access point. Clear
     * out the stored IP address.
     */
    private void onWifiDisconnected() {
    	WebServerLog.logDebug("PlayFiWebServerSDK::WebServerWifiMonitor", "wifiDisconnected()");
    	
    	WebServerSingleton singleton = WebServerSingleton.getInstance();
    	// With the stored address cleared, the next connected event always counts as a change and
    	// restarts the server.
    	singleton.clearIpAddress();
    }
}

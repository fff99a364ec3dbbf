package com.solrovia.playfi.sdk.webserver;

import android.content.Context;
import android.content.IntentFilter;

import com.solrovia.playfi.sdk.controller.PlayFiController;

import java.util.HashMap;

/**<p>
 * WebServerSingleton consolidates the components of WebServer together. Its implementation is internal.
 * See {@link WebServerManager WebServerManager} for primary interface.
 * </p>
 *
 */
class WebServerSingleton {

    /**
     * The server thread writes port while other threads read it, so it is accessed only under
     * lock. The other fields are not guarded by lock.
     */
    private int port;
    private String ipAddress;
    private WebServer server;
    private WebServerWifiMonitor wifiMonitor;
    private final Object lock = new Object();                           // Object for synchronization
    /**
     * Keys are request paths without the leading slash, and values are file system paths.
     */
    private HashMap<String, String> hostedFiles = new HashMap<>();

    /** Hide the constructor for this Singleton class. */
    private WebServerSingleton() {

    }

    /**
     * Static inner class doing Singleton with synchronization and lazy initialization.
     */
    private static class WebServerSingletonHolder {

        private static final WebServerSingleton INSTANCE = new WebServerSingleton();
    }

    /**
     * Get the world instance of the WebServerSingleton.
     * @return the singleton instance of this class
     */
    public static WebServerSingleton getInstance() {
        return WebServerSingleton.WebServerSingletonHolder.INSTANCE;
    }

    /**
     * Starts the web server.
     *
     * @param context - Android Context of Application
     */
    void startWebServer(Context context) {
        // The address is stored before the receiver is registered, so a later broadcast restarts
        // only on a real change. The stop call drops the old server, files and receiver, so
        // repeated starts never register two receivers.
        WebServerLog.logInfo("PlayFiWebServerSingleton", "startWebServer()");

        // Store the current local IP address.
        updateIpAddress();

        // Before creating a new Web Server, ensure that any old one has
        // been shutdown completely.
        stopWebServer(context);

        // The new thread publishes its port only after binding. Until then getPort returns the
        // previous value, or 0 on first start.
        server = new WebServer();
        server.startServer();

        // Monitor for communication state changes.
        startWifiMonitor(context);
    }

    /**
     * Stop the WebServer and clean up any other processes created.
     *
     * @param context - Android Context of application
     */
    void stopWebServer(Context context) {
        // Calling this with nothing running just clears the hosted files.
        WebServerLog.logInfo("PlayFiWebServerSingleton", "stopWebServer()");

        if (server != null) {
            server.stopServer();
            server = null;
        }

        if (hostedFiles != null) {
            synchronized (hostedFiles) {
                hostedFiles.clear();
            }
        }

        // Stop monitoring for communication state changes.
        stopWifiMonitor(context);
    }

    /**
     * Restart the WebServer.
     */
    void restartWebServer() {
        // Unlike stop, this keeps the hosted files and the Wi-Fi receiver; only the socket and
        // port change. Clients must fetch getHostAddress again to learn the new port.
        WebServerLog.logInfo("PlayFiWebServerSingleton", "restartWebServer()");

        // Destroy the existing server instance (the old IP address is no longer
        // valid!) and start a new one with the new IP address.
        if (server != null) {
            server.stopServer();
            server = null;
        }

        // A fresh instance is required because a Thread can be started only once.
        server = new WebServer();
        server.startServer();
    }

    /**
     * Start a WifiMonitor which listens for any WiFi state changes.
     *
     * @param context - Android Context of application
     */
    void startWifiMonitor(Context context) {

        WebServerLog.logInfo("PlayFiWebServerSingleton", "startWifiMonitor()");
        
        wifiMonitor = new WebServerWifiMonitor();

        // Both actions reach the same receiver, which checks the connection state itself.
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
        context.registerReceiver(wifiMonitor, intentFilter);
    }

    void stopWifiMonitor(Context context) {

        WebServerLog.logInfo("PlayFiWebServerSingleton", "stopWifiMonitor()");

        if (wifiMonitor != null) {
            try {
                // This throws if the receiver is not registered with this context. The error is
                // logged and the monitor is dropped regardless.
                context.unregisterReceiver(wifiMonitor);
            } catch (Exception e) {
                WebServerLog.logException("PlayFiWebServerSingleton", "stopWifiMonitor exception - ", e);
            }
            wifiMonitor = null;
        }
    }

    /**
     * Add a file path to the map the WebServer uses to serve files.
     *
     * @param filename - name of file
     * @param filePath - path to the file to be served
     */
    void addHostedFile(String filename, String filePath) {
        // Adding the same filename again replaces the earlier path.
        synchronized (hostedFiles) {
            hostedFiles.put(filename, filePath);
        }
    }

    /**
     * Remove a file path from the map the WebServer uses to serve files.
     *
     * @param filename - name of file
     */
    void removeHostedFile(String filename) {
        synchronized (hostedFiles) {
            hostedFiles.remove(filename);
        }
    }

    /**
     * Get the file path corresponding to a certain file.
     *
     * @param filename - name of file
     * @return - file's path
     */
    String getHostedFilePath(String filename) {
        // A null result means the name is not hosted, and the request handler then answers 404.
        synchronized (hostedFiles) {
            return hostedFiles.get(filename);
        }
    }

    /**
     * Set the port for the PlayFi WebServer.
     *
     * @param port - port for WebServer to listen on
     */
    void setPort(int port) {
        synchronized (lock) {
            this.port = port;
        }
    }

    /**
     * Get the port for the PlayFi WebServer.
     *
     * @return - port PlayFi WebServer is listening on
     */
    int getPort() {
        int _port;

        synchronized (lock) {
            _port = port;
        }

        return _port;
    }

    /**
     * Get the address http://[ip address]:[port] of the host PlayFi Web Server.
     *
     * @return - fully-qualified hostname and port for the host PlayFi Web Server
     */
    String getHostAddress() {
        String hostAddress = null;
        PlayFiController controller = PlayFiController.getInstance();
        if(controller != null) {
            String localIpAddress = controller.getIpAddress();
            if (localIpAddress != null) {
                hostAddress = "http://" + localIpAddress + ":" + getPort() + "/";
            }
        }
        WebServerLog.logWarning("PlayFiWebServerSingleton", "getHostAddress returning - \"" + hostAddress + "\"");
        return hostAddress;
    }

    /**
     * Output to log the files being served by the PlayFi WebServer.
     */
    void logHostedFiles() {
        String hostAddress = getHostAddress();
        // Each logged line is the host address followed by the filename, which is the full URL a
        // client requests.
        synchronized (hostedFiles) {
            for (String filename : hostedFiles.keySet()) {
                WebServerLog.logWarning("PlayFiWebServerSingleton", "outputLogOfHostedFiles() - " + hostAddress + filename);
            }
        }
    }
    
    /**
     * Get the current ip address and store it locally.
     * @return - whether the stored address changed
     */
    boolean updateIpAddress() {
    	boolean addressChanged = false;

    	String newIpAddress = PlayFiController.getInstance().getIpAddress();

    	WebServerLog.logDebug("PlayFiWebServerSingleton", "setIpAddress() - mSavedIpAddress: " + ipAddress + ", ipAddress: " + newIpAddress);
    	
    	// A null stored address always counts as a change, so the first call returns true.
    	if (ipAddress == null || !ipAddress.equals(newIpAddress)) {
    		addressChanged = true;
			ipAddress = newIpAddress;
    	}

    	return addressChanged;
    }
    
    /**
     * Clears out the stored ip address.
     */
    void clearIpAddress() {
    	// After this, the next updateIpAddress call reports a change.
    	ipAddress = null;
    }
}

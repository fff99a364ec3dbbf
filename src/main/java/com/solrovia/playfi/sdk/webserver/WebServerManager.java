package com.solrovia.playfi.sdk.webserver;

import android.content.Context;

/**
 * <p>
 * WebServerManager is primary interface for accessing the PlayFi WebServer SDK.
 * </p>
 *
 * <p>
 * WebServerManager has the following public interfaces: </br>
 * - start</br>
 * - stop</br>
 * - addHostedFile</br>
 * - removeHostedFile</br>
 * - getHostAddress</br>
 * - logHostedFiles</br>
 * </p>
 */
public class WebServerManager {

    /**
     * Static inner class doing Singleton with synchronization and lazy initialization.
     */
    private static class WebServerManagerHolder {
        /**
         * The JVM initialises this holder class on first use, so creation is lazy and thread-safe
         * without explicit locking.
         */
        private static final WebServerManager INSTANCE = new WebServerManager();
    }

    /**
     * Every call forwards to the shared WebServerSingleton, so this manager and internal code see
     * one server state.
     */
    private WebServerSingleton singleton;

    /**
     * Get the instance of the web server manager.
     * @return the single instance of the web server manager
     */
    public static WebServerManager getInstance() {
        return WebServerManagerHolder.INSTANCE;
    }

    /**
     * Hide the default constructor for this Singleton.
     */
    private WebServerManager() {
        /** Get the singleton instance maintained by WebServerSingleton */
        singleton = WebServerSingleton.getInstance();
    }

    /**
     * Start the PlayFi Web Server.
     *
     * @param context - Android Context object
     */
    public void start(Context context) {
        // Starting first stops any earlier server, which clears the hosted files. Files added
        // before start are lost, so add them afterwards.
        singleton.startWebServer(context);
    }


    /**
     * Stop the PlayFi Web Server.
     *
     * @param context - Android Context object
     */
    public void stop(Context context) {
        // Stopping clears all hosted files and unregisters the Wi-Fi receiver through this
        // context. Pass the same context that was used for start.
        singleton.stopWebServer(context);
    }

    /**
     * Add a file that should be hosted by the web server.
     *
     * @param filename - file that will be requested from the web server
     * @param filePath - filepath that corresponds to the file
     */
    public void addHostedFile(String filename, String filePath) {
        singleton.addHostedFile(filename, filePath);
    }

    /**
     * Remove a file that is hosted by the web server.
     *
     * @param filename - file that should be removed from the hosted files list
     */
    public void removeHostedFile(String filename) {
        singleton.removeHostedFile(filename);
    }

    /**
     * Get the address http://[ip address]:[port] of the host PlayFi Web Server.
     *
     * @return - fully-qualified hostname and port for the host PlayFi Web Server
     */
    public String getHostAddress() {
        // Returns null when the controller has no local IP address.
        return singleton.getHostAddress();
    }

    /**
     * Log statements of all hosted files and the hostname:port the files are hosted on. (For debugging)
     */
    public void logHostedFiles() {
        singleton.logHostedFiles();
    }

}

package com.solrovia.playfi.sdk.webserver;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * <p>WebServer is the main HTTP Web Server. It accepts connections and hands
 * each one to its own WebServerChildThread.</p>
 */
class WebServer extends WebServerThreadBase {
    private ServerSocket serverSocket;
    private volatile boolean running;

    WebServer() {
        super();
    }

    @Override
    protected boolean isChildThread() {
        return false;
    }

    @Override
    public void run() {

        WebServerLog.logInfo("PlayFiWebServerSDK::WebServer", "WebServer - run()");
        super.run();

        try {
            // Create the server socket
            serverSocket = new ServerSocket(0);
            serverSocket.setReuseAddress(true);

            // Get ephemeral port number that the OS allocated for the Server Socket
            int port = serverSocket.getLocalPort();
            WebServerLog.logInfo("PlayFiWebServerSDK::WebServer", "WebServer - local port: " + port);
            WebServerSingleton.getInstance().setPort(port);

            // Main WebServer loop
            while (running) {
                Socket socket = null;

                try {
                    // Blocking wait for the next incoming connection request
                    WebServerLog.logInfo("PlayFiWebServerSDK::WebServer", "mServerSocket.accept()");
                    // accept blocks until a client connects. stopServer closes the socket, accept
                    // then throws, and the loop sees running false and exits.
                    socket = serverSocket.accept();

                    // Server is running, so handle the HTTP connection.
                    // Each connection gets its own thread.
                    WebServerLog.logInfo("PlayFiWebServerSDK::WebServer", "WebServerChildThread launched");
                    // Each connection gets its own thread, so a long file transfer does not hold
                    // up the next accept.
                    new WebServerChildThread(socket).start();
                    WebServerLog.logInfo("PlayFiWebServerSDK::WebServer", "WebServerChildThread returned");
                } catch (IOException e) {
                    WebServerLog.logThrowable(e);
                    WebServerLog.logException("PlayFiWebServerSDK::WebServer", "IOException caught", e);
                }
            }

            // Close the blocking wait server, the port number is no longer in use
            serverSocket.close();
        } catch (IOException e) {
            WebServerLog.logThrowable(e);
            WebServerLog.logException("PlayFiWebServerSDK::WebServer", "IOException caught", e);
        }

        // The server loop has ended
        running = false;
    }

    /**
     * Each WebServer can be started only once, because start() may not be called twice on a
     * Thread.
     */
    synchronized void startServer() {
        WebServerLog.logInfo("PlayFiWebServerSDK::WebServer", "WebServer - startServer()");

        // Set up thread
        running = true;
        start();
    }

    synchronized void stopServer() {
        WebServerLog.logInfo("PlayFiWebServerSDK::WebServer", "WebServer - stopServer()");

        // Clearing the flag alone does not unblock accept; the socket close below does.
        running = false;

        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

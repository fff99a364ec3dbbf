package com.solrovia.playfi.sdk.webserver;

import java.net.Socket;
import java.net.SocketException;

/**
 * <p>WebServerChildThread is created every time a new connection comes into
 * the Web Server. This thread hands the connection to the HTTP service
 * that handles the requested content.</p>
 */
class WebServerChildThread extends WebServerThreadBase {
    /**
     * The socket is owned by this thread and handed to handleConnection.
     */
    private final Socket socket;

    @Override
    protected boolean isChildThread() {
        return true;
    }

    WebServerChildThread(Socket socket) {
        // Because isChildThread returns true, this builds a separate HTTP service and context for
        // this connection.
        super(); // Create the HTTP service handlers

        this.socket = socket;

        // If the buffer size is refused, the error is logged and the connection is still served.
        try {
            // Request a 1 MB send buffer for this connection
            this.socket.setSendBufferSize(1048576);
        } catch (SocketException e) {
            WebServerLog.logThrowable(e);
            WebServerLog.logException("PlayFiWebServerSDK::WebServerChildThread", "SocketException caught", e);
        }
    }

    @Override
    public void run() {
        // This thread uses only its own service and context, so connections share state only
        // through the singleton.
        WebServerThreadBase.handleConnection("PlayFiWebServerSDK::WebServerChildThread", socket, httpService, httpContext);
    }
}

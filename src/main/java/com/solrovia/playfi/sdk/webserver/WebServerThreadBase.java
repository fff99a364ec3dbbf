package com.solrovia.playfi.sdk.webserver;

import org.apache.http.HttpException;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

import java.io.IOException;
import java.net.Socket;

/**
 * <p>WebServerThreadBase implements the base class for WebServer threads. It is
 * used by WebServer and WebServerChildThread.</p>
 */
abstract class WebServerThreadBase extends Thread {

    /**
     * Both fields are built only when isChildThread returns true, so they stay null in WebServer.
     */
    HttpService httpService;
    BasicHttpContext httpContext;

    WebServerThreadBase() {
        super();

        // This runs inside the superclass constructor, before subclass fields are assigned.
        // isChildThread must therefore return a constant and never read instance state.
        if (isChildThread()) {
            // Create the HTTP processor and execution context
            ImmutableHttpProcessor requestExecutionHandler = new ImmutableHttpProcessor(
                    new ResponseDate(),
                    new ResponseServer(),
                    new ResponseContent(),
                    new ResponseConnControl());
            httpContext = new BasicHttpContext();

            // Set the request handler
            UriHttpRequestHandlerMapper registry = new UriHttpRequestHandlerMapper();
            // The "*" pattern routes every request path to the one handler.
            registry.register("*", new WebServerRequestHandler()); // Register the default request handler

            // Create the HTTP service handler. The HTTP protocol is implemented here.
            httpService = new HttpService(requestExecutionHandler,
                    new NoConnectionReuseStrategy(),
                    new DefaultHttpResponseFactory(),
                    registry);
        }
    }

    /**
     * Called during construction to decide whether this thread gets its own HTTP service.
     */
    protected abstract boolean isChildThread();

    // The WebServer should not call this method -
    // only the WebServerChildThread.
    static void handleConnection(String tag, Socket socket, HttpService httpService,
                                 BasicHttpContext httpContext) {
        // An HTTP or IO failure is logged and ends only this connection's thread. The accept loop
        // is unaffected.
        try {
            WebServerLog.logInfo(tag, "serverConnection.bind( socket ) - send buffer: " + socket
                    .getSendBufferSize());

            // Create the HTTP server connection for this socket.
            DefaultBHttpServerConnection serverConnection = new DefaultBHttpServerConnection(524288);
            serverConnection.bind(socket);

            // Handle the HTTP request.
            WebServerLog.logInfo(tag, "httpService.handleRequest( serverConnection, httpContext )");
            httpService.handleRequest(serverConnection, httpContext);
            WebServerLog.logInfo(tag, "httpService.handleRequest( serverConnection, httpContext ) complete");
        } catch (HttpException e) {
            WebServerLog.logThrowable(e);
            WebServerLog.logException(tag, "HttpException caught", e);
        } catch (IOException e) {
            WebServerLog.logThrowable(e);
            WebServerLog.logException(tag, "IOException caught", e);
        }
    }
}

package com.solrovia.playfi.sdk.webserver;

import a.a.a.a.i.d_2;
import a.a.a.a.i.g_2;
import a.a.a.a.i.j;
import a.a.a.a.m_2;
import a.a.a.a.n.o;
import a.a.a.a.n.p;
import a.a.a.a.n.u;
import a.a.a.a.n.v;
import a.a.a.a.n.w;
import a.a.a.a.n.x;
import a.a.a.a.n.y;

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
    o httpService;
    a.a.a.a.n.a_2 httpContext;

    WebServerThreadBase() {
        super();

        // This runs inside the superclass constructor, before subclass fields are assigned.
        // isChildThread must therefore return a constant and never read instance state.
        if (isChildThread()) {
            // Create the HTTP processor and execution context
            p requestExecutionHandler = new p(
                    new w(),
                    new x(),
                    new v(),
                    new u());
            httpContext = new a.a.a.a.n.a_2();

            // Set the request handler
            y registry = new y();
            // The "*" pattern routes every request path to the one handler.
            registry.a("*", new WebServerRequestHandler()); // Register the default request handler

            // Create the HTTP service handler. The HTTP protocol is implemented here.
            httpService = new o(requestExecutionHandler,
                    new j(),
                    new g_2(),
                    registry);
        }
    }

    /**
     * Called during construction to decide whether this thread gets its own HTTP service.
     */
    protected abstract boolean isChildThread();

    // The WebServer should not call this method -
    // only the WebServerChildThread.
    static void handleConnection(String tag, Socket socket, o httpService,
                                 a.a.a.a.n.a_2 httpContext) {
        // An HTTP or IO failure is logged and ends only this connection's thread. The accept loop
        // is unaffected.
        try {
            WebServerLog.logInfo(tag, "serverConnection.bind( socket ) - send buffer: " + socket
                    .getSendBufferSize());

            // Create the HTTP server connection for this socket.
            d_2 serverConnection = new d_2(524288);
            serverConnection.a(socket);

            // Handle the HTTP request.
            WebServerLog.logInfo(tag, "httpService.handleRequest( serverConnection, httpContext )");
            httpService.a(serverConnection, httpContext);
            WebServerLog.logInfo(tag, "httpService.handleRequest( serverConnection, httpContext ) complete");
        } catch (m_2 e) {
            WebServerLog.logThrowable(e);
            WebServerLog.logException(tag, "HttpException caught", e);
        } catch (IOException e) {
            WebServerLog.logThrowable(e);
            WebServerLog.logException(tag, "IOException caught", e);
        }
    }
}

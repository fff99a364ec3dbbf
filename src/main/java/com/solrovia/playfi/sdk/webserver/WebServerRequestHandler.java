package com.solrovia.playfi.sdk.webserver;

import a.a.a.a.n.m;
import a.a.a.a.q;
import a.a.a.a.t;

import java.io.File;

/**
 * <p>WebServerRequestHandler serves the hosted file whose name matches the
 * request's path, or answers 404 if there is none.</p>
 */
class WebServerRequestHandler implements m {

    @Override
    public void a(q request, t response, a.a.a.a.n.f httpContext) {

        WebServerLog.logDebug("WebServerRequestHandler", "handle - request: " + request.toString()
                                    + ", response: " + response.toString());
        // The first character of the request path is dropped, and the rest must match a registered
        // name exactly. For example, "/a.mp3" looks up "a.mp3".
        WebServerSingleton singleton = WebServerSingleton.getInstance();

        // Get the URI for this request
        String uri = request.g().c();

        // Get the filename in the URI
        String filename = uri.substring( 1, uri.length());

        // Get the file location to be served to the client
        String filePath = singleton.getHostedFilePath(filename);

        WebServerLog.logVerbose("WebServerRequestHandler", "handle - filename: " + filename + ", filePath: " + filePath);

        // Check to see if the filename is valid in our table
        if (filePath != null) {

            // Found a match, get the file ready to be served
            File file = new File(filePath);

            a.a.a.a.g.g entity = new a.a.a.a.g.g(file, a.a.a.a.g.f.d);

            response.a(entity);
        } else {
            // Any name missing from the hosted map gets status 404.
            response.a( 404 );
        }
        WebServerLog.logVerbose("WebServerRequestHandler", "handle - completed filename: " + filename + ", filePath: " + filePath);
    }
}

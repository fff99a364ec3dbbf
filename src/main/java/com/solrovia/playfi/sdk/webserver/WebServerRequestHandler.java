package com.solrovia.playfi.sdk.webserver;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import java.io.File;

/**
 * <p>WebServerRequestHandler serves the hosted file whose name matches the
 * request's path, or answers 404 if there is none.</p>
 */
class WebServerRequestHandler implements HttpRequestHandler {

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) {

        WebServerLog.logDebug("WebServerRequestHandler", "handle - request: " + request.toString()
                                    + ", response: " + response.toString());
        // The first character of the request path is dropped, and the rest must match a registered
        // name exactly. For example, "/a.mp3" looks up "a.mp3".
        WebServerSingleton singleton = WebServerSingleton.getInstance();

        // Get the URI for this request
        String uri = request.getRequestLine().getUri();

        // Get the filename in the URI
        String filename = uri.substring( 1, uri.length());

        // Get the file location to be served to the client
        String filePath = singleton.getHostedFilePath(filename);

        WebServerLog.logVerbose("WebServerRequestHandler", "handle - filename: " + filename + ", filePath: " + filePath);

        // Check to see if the filename is valid in our table
        if (filePath != null) {

            // Found a match, get the file ready to be served
            File file = new File(filePath);

            FileEntity entity = new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM);

            response.setEntity(entity);
        } else {
            // Any name missing from the hosted map gets status 404.
            response.setStatusCode( 404 );
        }
        WebServerLog.logVerbose("WebServerRequestHandler", "handle - completed filename: " + filename + ", filePath: " + filePath);
    }
}

package com.solrovia.playfi.sdk.update;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The request handler of UpdateServer: answers with the update zip that UpdateServer copied to
 * the app's data folder on external storage, or 404 while there is none.
 */
class PlayFiLogger implements HttpRequestHandler {

    private final Context context;

    PlayFiLogger(Context context) {
        this.context = context;
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) {
        File zip = new File(Environment.getExternalStorageDirectory().toString()
                + "/Android/data/" + context.getPackageName() + "/playcast.zip");
        if (zip.isFile()) {
            response.setEntity(new FileEntity(zip, ContentType.APPLICATION_OCTET_STREAM));
        } else {
            response.setStatusCode(404);
        }
    }
}

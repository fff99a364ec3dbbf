package com.solrovia.playfi.sdk.update;

import a.a.a.a.g.f;
import a.a.a.a.g.g;
import a.a.a.a.n.m;
import a.a.a.a.q;
import a.a.a.a.t;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The request handler of UpdateServer: answers with the update zip that UpdateServer copied to
 * the app's data folder on external storage, or 404 while there is none.
 */
class PlayFiLogger implements m {

    private final Context context;

    PlayFiLogger(Context context) {
        this.context = context;
    }

    @Override
    public void a(q request, t response, a.a.a.a.n.f httpContext) {
        File zip = new File(Environment.getExternalStorageDirectory().toString()
                + "/Android/data/" + context.getPackageName() + "/playcast.zip");
        if (zip.isFile()) {
            response.a(new g(zip, f.d));
        } else {
            response.a(404);
        }
    }
}

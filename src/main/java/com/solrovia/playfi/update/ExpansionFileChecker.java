package com.solrovia.playfi.update;

import android.content.Context;
import android.os.Environment;

import com.polk.playfi.R;

import java.io.File;

/**
 * Whether the app's expansion file (the main OBB carrying the speaker firmware) is on the device,
 * where the update server reads it: /Android/obb/&lt;package&gt;/main.&lt;version&gt;.&lt;package&gt;.obb.
 */
public final class ExpansionFileChecker {

    private ExpansionFileChecker() {
    }

    public static boolean areExpansionFilesDelivered(Context context) {
        String packageName = context.getPackageName();
        int mainVersion = context.getResources().getInteger(R.integer.main_expansion_file_version);
        File obb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + packageName + "/main." + mainVersion + "." + packageName + ".obb");
        return obb.isFile();
    }

    /**
     * Checked at start: true when the expansion file is delivered.
     */
    public static boolean checkExpansionFiles(Context context) {
        return areExpansionFilesDelivered(context);
    }
}

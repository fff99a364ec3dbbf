package com.solrovia.playfi.update;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by the main menu when the app uses an expansion file that is not on the device. The
 * file comes from the store's download service; once it is there, the result 5001 sends the main
 * menu on with its startup, otherwise the activity ends cancelled.
 */
public class UpdateExpansionDownloaderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(ExpansionFileChecker.areExpansionFilesDelivered(this) ? 5001 : RESULT_CANCELED);
        finish();
    }
}

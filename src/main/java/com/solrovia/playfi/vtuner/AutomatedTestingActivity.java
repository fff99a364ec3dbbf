/*
 * Runs a vTuner automated test and shows its outcome. onCreate registers a completion callback
 * with the shared VtunerFacade and, only if registration succeeds, persists settings for the
 * active zone. When the callback fires, the progress views are hidden and a dialog is shown;
 * confirming or cancelling it finishes the activity. Back press and onDestroy both reset the
 * facade.
 */
package com.solrovia.playfi.vtuner;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.player.PlayFiPlayerActivity;
import com.solrovia.playfi.sdk.vtuner.Callback;
import com.solrovia.playfi.sdk.vtuner.VtunerFacade;
import com.polk.playfi.R;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AutomatedTestingActivity extends PlayFiPlayerActivity {

    private VtunerFacade vtunerFacade;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vtuner_auto_test_layout);

        vtunerFacade = VtunerFacade.getInstance();

        // onComplete posts its work through runOnUiThread so the dialog and view changes happen on
        // the main thread, whichever thread invokes the callback.
        Callback callback = new Callback() {
            @Override
            public void onComplete() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AutomatedTestingActivity.this);
                        builder.setMessage(getResources().getString(R.string.Automated_Testing_Completed));
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AutomatedTestingActivity.this.finish();
                            }
                        });
                        // Without this, dismissing the dialog by back or an outside touch would
                        // leave the activity open with its progress views already hidden.
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                AutomatedTestingActivity.this.finish();
                            }
                        });
                        hideProgressViews();
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                });
            }
        };

        try {
            // The callback must be registered before settings are persisted so completion can
            // reach the dialog; a false result ends the activity without persisting anything.
            if (vtunerFacade.registerCallback(callback)) {
                try {
                    vtunerFacade.persistSettings(ApplicationSingleton.getInstance().getActiveZone());
                } catch (IOException e) {
                    // An IOException from persistSettings is only logged, so the activity stays on
                    // screen with its progress views showing.
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Automated Testing Cannot be initialised", Toast.LENGTH_LONG).show();
                finish();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "File Not Exists Or Contains No Data", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void hideProgressViews(){
        ((ProgressBar) findViewById(R.id.autoTestProgressDialog)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.autoTestTextView)).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the activity stays until the dialog is answered;
        // the facade is reset again later in onDestroy.
        vtunerFacade.reset();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.Automated_Test_Cancelled));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AutomatedTestingActivity.this.finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AutomatedTestingActivity.this.finish();
            }
        });
        hideProgressViews();
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onDestroy() {
        // Runs on every destroy, including after a completed test.
        vtunerFacade.reset();

        super.onDestroy();
    }
}

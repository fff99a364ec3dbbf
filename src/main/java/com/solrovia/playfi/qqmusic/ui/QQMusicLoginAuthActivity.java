/*
 * Runs the QQ Music login in two observer stages and reports the outcome to the rest of the UI
 * through local broadcasts. onCreate registers a credentials observer on the LibraryManager
 * singleton and then starts the library's flow, and onActivityResult passes a successful result to
 * handleIntent. When the credentials stage succeeds, fetchUserInfo registers a second observer.
 * That observer's success stores the returned map as params and broadcasts the my-music action
 * along with this activity's extras. Every failure or cancel broadcasts the same action, with an
 * error_message extra when the message is non-empty, then dismisses the progress dialog and
 * finishes.
 */
package com.solrovia.playfi.qqmusic.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.playback.LibraryManager;
import com.solrovia.playfi.sdk.playback.Observer;
import com.polk.playfi.R;

import java.util.HashMap;

public class QQMusicLoginAuthActivity extends Activity {

    LibraryManager musicService;
    /**
     * Because this dialog cannot be cancelled, the user waits until a callback ends the flow; it
     * is null once dismissAndFinish has run.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        musicService = LibraryManager.getInstance();
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.Please_Wait));
        // The observer is registered before start, so it is in place when the login flow
        // starts.
        requestCredentials();
        // Starting comes after the observer is added, so the observer's onStart can show the
        // progress dialog.
        LibraryManager.getInstance().start(this, R.string.Please_Wait);
    }

    private void requestCredentials() {
        musicService.addListener(new Observer() {

            @Override
            public void onSuccess(Object response) {
                // The user-info stage is skipped if the activity is already finishing; the log
                // line below runs in either case.
                if (!QQMusicLoginAuthActivity.this.isFinishing()) {
                    fetchUserInfo();
                    musicService.reset();
                }
                AppLog.log("QQMusicLoginAuthActivity", "Access Token From Shared Prefferences ");
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                AppLog.log("QQMusicLoginAuthActivity",
                        "setUserCredentialsListener: On Fail From App " + errorMessage.toString());
                sendErrorBroadcast(errorMessage);
                dismissAndFinish();
            }

            @Override
            public void onCancel(int flag) {
                AppLog.log("QQMusicLoginAuthActivity", "setUserCredentialsListener: On Cancel From App " + flag);
                sendErrorBroadcast(null);
                dismissAndFinish();
            }

            @Override
            public void onStart() {
                // The dialog is null after dismissAndFinish, so it is shown only while it still
                // exists.
                if (progressDialog != null) {
                    progressDialog.show();

                }
            }
        });

    }

    protected void fetchUserInfo() {

        // The lock is created on each call, so it only orders success callbacks delivered to this
        // observer; the work itself is posted to the UI thread.
        final Object lock = new Object();

        musicService.addListener(new Observer() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(final Object o) {
                synchronized (lock) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            // The response is cast to HashMap and stored as params before the
                            // broadcast is sent.
                            musicService.setParams((HashMap) o);
                            intent.setAction("com.solrovia.playfi.qqmusic.my_music_fragment");
                            // The launching intent's extras are forwarded so the receiver gets the
                            // same keys the caller put on this activity.
                            if (getIntent() != null && getIntent().getExtras() != null) {
                                intent.putExtras(getIntent().getExtras());
                            }
                            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                                    .getInstance(QQMusicLoginAuthActivity.this);
                            localBroadcastManager.sendBroadcast(intent);
                            dismissAndFinish();
                        }
                    });
                }

            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                AppLog.log("QQMusicLoginAuthActivity",
                        "setUserInfoListener: On Fail From App " + errorMessage.toString());
                sendErrorBroadcast(errorMessage);
                dismissAndFinish();
            }

            @Override
            public void onCancel(int flag) {
                sendErrorBroadcast(null);
                dismissAndFinish();
            }
        });

    }

    /**
     * Safe to reach from several callbacks: the dialog is dismissed only once, because the field
     * is nulled afterwards.
     */
    private void dismissAndFinish() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.log("QQMusicLoginAuthActivity", "onActivityResult() called with: " + "requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK the outcome arrives later through the registered observers; any other
        // result code ends the flow here.
        if (resultCode == RESULT_OK) {
            LibraryManager.getInstance().handleIntent(data);
        } else {
            // The error text comes from the result's msg extra when a result intent exists, and is
            // otherwise null.
            sendErrorBroadcast(data!=null ? data.getStringExtra("msg") : null);
            dismissAndFinish();
        }
    }

    private void sendErrorBroadcast(String errorString) {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.qqmusic.my_music_fragment");
        // TextUtils.isEmpty also covers null, so an empty or missing message sends the bare action
        // without error_message.
        if (errorString != null && !TextUtils.isEmpty(errorString)) {
            intent.putExtra("error_message", errorString);
        }
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                .getInstance(QQMusicLoginAuthActivity.this);
        localBroadcastManager.sendBroadcast(intent);
    }

}

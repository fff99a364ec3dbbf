/*
 * Adds a seed token to a station on a background thread, between broadcasts that show and hide a
 * progress dialog. On success it broadcasts a request for the add-variety alert. On failure it
 * toasts the mapped error text or, for five codes, hands the code to ErrorHandler with the current
 * zone.
 */
package com.solrovia.playfi.pandora.ui.tasks;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.solrovia.playfi.pandora.PandoraErrorMessages;
import com.solrovia.playfi.pandora.ui.PandoraAlertDialogFragment;
import com.solrovia.playfi.sdk.config.ApiException;
import com.solrovia.playfi.sdk.config.ControllerManager;
import com.solrovia.playfi.sdk.config.ErrorHandler;
import com.solrovia.playfi.sdk.config.ResultCode;
import com.solrovia.playfi.widget.PriorityAsyncTask;

import java.lang.ref.WeakReference;

/**
 * Task that shows the add variety dialog once the controller call has succeeded.
 */

public class AddVarietyTask extends PriorityAsyncTask<Void, Void, ResultCode> {

    private final LocalBroadcastManager broadcastManager;

    /**
     * Held weakly so the task does not keep the context alive; if it has been collected, the error
     * toast is skipped.
     */
    private final WeakReference<Context> contextRef;

    private final String varietyToken;

    private final String stationId;

    public AddVarietyTask(Context context, LocalBroadcastManager manager, String stationId, String varietyToken) {
        broadcastManager = manager;
        contextRef = new WeakReference<Context>(context);
        this.stationId = stationId;
        this.varietyToken = varietyToken;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Sent on the UI thread before doInBackground runs addSeed.
        Intent showIntent = new Intent("com.solrovia.playfi.pandora.show_progress_dialog");
        broadcastManager.sendBroadcast(showIntent);
    }

    @Override
    protected ResultCode doInBackground(Void... params) {
        try {
            ControllerManager.getInstance().addSeed(stationId, varietyToken);
        } catch (ApiException e) {
            e.printStackTrace();
            return e.getResultCode();
        }

        return ResultCode.SUCCESS;
    }

    @Override
    protected void onPostExecute(ResultCode resultCode) {
        super.onPostExecute(resultCode);
        // Sent before any branch, so the progress dialog opened in onPreExecute is dismissed on
        // every outcome.
        Intent hideIntent = new Intent("com.solrovia.playfi.pandora.hide_progress_dialog");
        broadcastManager.sendBroadcast(hideIntent);

        if (resultCode == ResultCode.SUCCESS) {

            Intent showAddVarietyDialog = new Intent("com.solrovia.playfi.pandora.add_variety_dialog_fragment");
            showAddVarietyDialog.putExtra(
                    "com.solrovia.playfi.pandora.extra.alert_dialog_type",
                    PandoraAlertDialogFragment.AlertType.ADD_VARIETY
            );
            broadcastManager.sendBroadcast(showAddVarietyDialog);
        } else if (resultCode != ResultCode.CONNECTION_TIMEOUT &&
                resultCode != ResultCode.LICENSING_RESTRICTIONS &&
                resultCode != ResultCode.USER_NOT_ACTIVE &&
                resultCode != ResultCode.ERROR_DEVICE_DISABLED &&
                resultCode != ResultCode.MAINTENANCE_MODE){

            // Reached for every code except SUCCESS and the five listed, which here include
            // USER_NOT_ACTIVE, unlike the genre fetch.
            Context c = contextRef.get();
            if(c != null)
                Toast.makeText(c, PandoraErrorMessages.messages.get(resultCode.getCode()), Toast.LENGTH_SHORT).show();
        } else {

            // Timeout, licensing, inactive-user, disabled-device and maintenance codes get no
            // toast.
            ErrorHandler.getInstance().reportError(resultCode, ControllerManager.getInstance().getCurrentZone());
        }
    }

    @Override
    protected int getPriority(){
        // Same priority as LoadStationTask; CheckPlaybackTypeTask returns 5.
        return 4;
    }
}

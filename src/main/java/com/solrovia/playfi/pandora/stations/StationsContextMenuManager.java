/*
 * Runs Pandora station delete and rename requests off the UI thread and reports each outcome. The
 * public calls build a task, record it in pendingTasks under a key made from the action and the
 * station id, and execute it. doInBackground calls ControllerManager and turns any ApiException
 * into its ResultCode. On completion the task drops its own map entry, then shows a toast, sends a
 * local broadcast, or hands the code to ErrorHandler. cancelPendingTasks lets the owner cancel
 * whatever is still recorded.
 */
package com.solrovia.playfi.pandora.stations;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.pandora.PandoraErrorMessages;
import com.solrovia.playfi.pandora.ui.NowPlayingState;
import com.solrovia.playfi.sdk.config.ApiException;
import com.solrovia.playfi.sdk.config.ControllerManager;
import com.solrovia.playfi.sdk.config.ErrorHandler;
import com.solrovia.playfi.sdk.config.PandoraPlaylist;
import com.solrovia.playfi.sdk.config.ResultCode;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class StationsContextMenuManager {
    /**
     * Passed as the first argument of AppLog.logError in the general-error branches below, with
     * logTag prefixed to the message.
     */
    private static final String packageName = "com.solrovia.playfi";

    private static final String logTag = "StationsContextMenuManager - ";

    /**
     * Held weakly so pending tasks do not keep the Context alive; once it has been collected,
     * results are still broadcast but no toast is shown.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Obtained once in the constructor, so sending broadcasts does not depend on contextRef still
     * holding its Context.
     */
    private final LocalBroadcastManager broadcastManager;

    /**
     * Format strings read from resources up front; deletedMessage is filled with the station name,
     * renamedMessage with the old name and then the new name.
     */
    private final String deletedMessage;
    private final String renamedMessage;

    /**
     * Keyed by deleteTaskKey or renameTaskKey, so one station can have a delete and a rename
     * recorded at once, while a second request of the same kind for the same station replaces the
     * earlier entry.
     */
    private final Map<String, StationTask> pendingTasks = new LinkedHashMap<String, StationTask>();
    private final ControllerManager stationManager;

    public StationsContextMenuManager(Context context) {
        stationManager = ControllerManager.getInstance();

        contextRef = new WeakReference<Context>(context);

        Resources res = context.getResources();
        broadcastManager = LocalBroadcastManager.getInstance(context);

        deletedMessage = res.getString(R.string.Pandora_Station_Deleted);
        renamedMessage = res.getString(R.string.Pandora_Station_Renamed);
    }

    public void deleteStation(PandoraPlaylist station, final boolean popNowPlaying) {
        DeleteStationTask task = new DeleteStationTask(station, popNowPlaying);
        // Recorded before execute so that cancelPendingTasks can reach the task while it runs.
        pendingTasks.put(deleteTaskKey(station.getStationId()), task);
        task.execute();
    }

    public void renameStation(PandoraPlaylist station, String newName) {
        RenameStationTask task = new RenameStationTask(station, newName);
        pendingTasks.put(renameTaskKey(station.getStationId()), task);
        task.execute();
    }

    /**
     * Asks every recorded task to cancel with interruption allowed, then empties the map
     * regardless of what each cancel call returned.
     */
    public void cancelPendingTasks() {
        for (StationTask task : pendingTasks.values()) {
            task.cancel(true);
        }
        pendingTasks.clear();
    }

    /**
     * For station id 42 this yields pandoraStationDeleteUpdate-42; the prefix keeps it distinct
     * from the rename key for the same id.
     */
    private String deleteTaskKey(String stationId) {
        return "pandoraStationDeleteUpdate-" + stationId;
    }

    private String renameTaskKey(String stationId) {
        return "pandoraStationRenameUpdate-" + stationId;
    }

    private abstract class StationTask extends PriorityAsyncTask<Void, Void, ResultCode> {

        @Override
        protected int getPriority() {
            // Delete and rename tasks both report priority 4 to PriorityAsyncTask.
            return 4;
        }
    }

    private class DeleteStationTask extends StationTask {
        final PandoraPlaylist station;
        private final boolean popNowPlaying;

        public DeleteStationTask(PandoraPlaylist station, final boolean popNowPlaying) {
            this.station = station;
            this.popNowPlaying = popNowPlaying;
        }

        /**
         * Starts from SUCCESS and replaces it only with the exception's code, so a call that
         * returns normally reports SUCCESS.
         */
        protected ResultCode doInBackground(Void... unused) {
            ResultCode result = ResultCode.SUCCESS;
            try {
                stationManager.deleteStation(station);
            } catch (ApiException e) {
                result = e.getResultCode();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ResultCode result) {
            // Drops this station's delete entry before the result is handled.
            pendingTasks.remove(deleteTaskKey(station.getStationId()));

            onDeleteResult(result);
        }

        protected void onDeleteResult(ResultCode result) {
            if (result == ResultCode.SUCCESS) {

                // On success the shared now-playing state is reset before the toast and the
                // broadcast go out.
                NowPlayingState.getInstance().reset();
                Context context = contextRef.get();
                if (context != null) {
                    Toast.makeText(context, String.format(deletedMessage, station.getName()), Toast.LENGTH_SHORT).show();
                }

                Intent successIntent = new Intent("com.solrovia.playfi.pandora.delete_station_success");
                // The pop flag is attached only when true; otherwise the broadcast carries no
                // extra at all.
                if (popNowPlaying) {
                    successIntent.putExtra("com.solrovia.playfi.pandora.pop_now_playing", true);
                }
                broadcastManager.sendBroadcast(successIntent);

            } else if (result == ResultCode.CONNECTION_TIMEOUT
                    || result == ResultCode.LICENSING_RESTRICTIONS
                    || result == ResultCode.USER_NOT_ACTIVE
                    || result == ResultCode.ERROR_DEVICE_DISABLED
                    || result == ResultCode.STATION_DOES_NOT_EXIST) {

                // These five codes go to the shared ErrorHandler together with the current zone,
                // instead of a toast.
                ErrorHandler.getInstance().reportError(result, ControllerManager.getInstance().getCurrentZone());

            } else {
                // Any other code is logged and shown as a short toast with the text
                // PandoraErrorMessages holds for that numeric code; the empty-string concatenation
                // makes the toast argument a String even when the lookup gives null.
                AppLog.logError(packageName, logTag + "some general error when doing a 'dislike'.... error == " + PandoraErrorMessages.errorMessages.get(result.getCode()));
                Context context = contextRef.get();
                if (context != null) {
                    Toast.makeText(context, "" + PandoraErrorMessages.errorMessages.get(result.getCode()), Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    private class RenameStationTask extends StationTask {
        final PandoraPlaylist station;
        final String newName;
        final String oldName;

        public RenameStationTask(PandoraPlaylist station, String newName) {
            this.station = station;
            this.newName = newName;
            // Captured at construction, before the background rename runs, so the success toast
            // can still show the station's previous name.
            oldName = station.getName();
        }

        protected ResultCode doInBackground(Void... unused) {
            ResultCode result = ResultCode.SUCCESS;
            try {
                // Returns normally on success; a failure surfaces as ApiException and is caught
                // below.
                stationManager.renameStation(station, newName);

            } catch (ApiException e) {
                result = e.getResultCode();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ResultCode result) {
            pendingTasks.remove(renameTaskKey(station.getStationId()));

            onRenameResult(result);
        }

        protected void onRenameResult(ResultCode result) {
            // Success follows the same steps as delete: reset now-playing state, toast with the
            // old and new names, then broadcast rename_station_success with no extras.
            if (result == ResultCode.SUCCESS) {

                NowPlayingState.getInstance().reset();
                Context context = contextRef.get();
                if (context != null) {
                    Toast.makeText(context, String.format(renamedMessage, oldName, newName), Toast.LENGTH_SHORT).show();
                }

                Intent successIntent = new Intent("com.solrovia.playfi.pandora.rename_station_success");
                broadcastManager.sendBroadcast(successIntent);
            } else if (result == ResultCode.CONNECTION_TIMEOUT
                    || result == ResultCode.LICENSING_RESTRICTIONS
                    || result == ResultCode.USER_NOT_ACTIVE
                    || result == ResultCode.ERROR_DEVICE_DISABLED
                    || result == ResultCode.STATION_DOES_NOT_EXIST
                    || result == ResultCode.STATION_NAME_TOO_LONG) {

                // Same routing as delete with STATION_NAME_TOO_LONG added, so an over-long name is
                // reported through ErrorHandler rather than as a plain toast.
                ErrorHandler.getInstance().reportError(result, ControllerManager.getInstance().getCurrentZone());

            } else {
                // Remaining codes are logged and toasted the same way as in onDeleteResult.
                AppLog.logError(packageName, logTag + "some general error when doing a 'dislike'.... error == " + PandoraErrorMessages.errorMessages.get(result.getCode()));
                Context context = contextRef.get();
                if (context != null) {
                    Toast.makeText(context, "" + PandoraErrorMessages.errorMessages.get(result.getCode()), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}

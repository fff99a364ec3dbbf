package com.solrovia.playfi.pandora.ui.bookmark;

import android.content.Context;
import android.widget.Toast;

import com.solrovia.playfi.pandora.PandoraErrorMessages;
import com.solrovia.playfi.sdk.config.ApiException;
import com.solrovia.playfi.sdk.config.ControllerManager;
import com.solrovia.playfi.sdk.config.ErrorHandler;
import com.solrovia.playfi.sdk.config.PandoraTrack;
import com.solrovia.playfi.sdk.config.ResultCode;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;

/**
 * Class for managing bookmark tasks through the session.
 * <p/>
 * It keeps at most one bookmark request running at any time; requests made while one is running are ignored.
 */
public class TrackBookmarker {
    private final ControllerManager session;
    /**
     * Held weakly so a pending task does not keep the context alive; if it is gone when the task
     * ends, no toast is shown.
     */
    private final WeakReference<Context> contextRef;
    private final String bookmarkedMessage;
    private BookmarkTask currentTask;

    public TrackBookmarker(Context context) {
        this.session = ControllerManager.getInstance();
        this.contextRef = new WeakReference<Context>(context);
        // Read up front so the task needs the context only to show the toast.
        this.bookmarkedMessage = context.getResources().getString(R.string.Track_BookMarked);
    }

    /**
     * Bookmark a track.
     * <p/>
     * Since we don't want to send duplicate requests, this method does nothing while an earlier bookmark request
     * is still unfinished.
     */
    public void bookmark(PandoraTrack activeTrack) {
        // currentTask is cleared only at the end of onPostExecute, so calls are ignored until
        // then.
        if (currentTask == null) {
            currentTask = new BookmarkTask(activeTrack);
            currentTask.execute();
        }
    }

    private abstract class BookmarkTaskBase extends PriorityAsyncTask<Void, Void, ResultCode> {
        @Override
        protected int getPriority() {
            return 4;
        }
    }

    private class BookmarkTask extends BookmarkTaskBase {
        private final PandoraTrack track;

        public BookmarkTask(PandoraTrack track) {
            this.track = track;
        }

        @Override
        protected ResultCode doInBackground(Void... params) {
            return bookmarkTrack(params);
        }

        protected ResultCode bookmarkTrack(Void... params) {
            ResultCode result = ResultCode.SUCCESS;

            try {
                session.bookmarkTrack();
            }catch(ApiException e){
                result  = e.getResultCode();
            }

            return result;
        }

        @Override
        protected void onPostExecute(ResultCode result) {
            Context context = contextRef.get();
            String toastMessage = null;
            // These codes are reported through the shared ErrorHandler and get no toast.
            if (result == ResultCode.CONNECTION_TIMEOUT ||
                    result == ResultCode.LICENSING_RESTRICTIONS ||
                    result == ResultCode.USER_NOT_ACTIVE ||
                    result == ResultCode.ERROR_DEVICE_DISABLED) {
                //Alert the user there is a connection problem if the server isn't
                //able to bookmark the song.
                ErrorHandler.getInstance().reportError(result, ControllerManager.getInstance().getCurrentZone());
            } else if (result == ResultCode.SUCCESS) {
                toastMessage = String.format(bookmarkedMessage, track.getTitle());
            } else {
                // If this lookup gives null, no toast is shown.
                toastMessage = PandoraErrorMessages.messages.get(result.getCode());
            }

            if (context != null && toastMessage != null) {
                Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
            }

            //Done, the next task can begin
            currentTask = null;
        }
    }
}

package com.solrovia.playfi.widget;

import android.support.v4.content.LocalBroadcastManager;

/**
 * Interface class to allow passing of interesting
 * information to an {@link android.os.AsyncTask} for
 * consumption.
 *
 */
@SuppressWarnings("unused")
public interface ExecutableTask {
    /**
     * Implementations must also extend PriorityAsyncTask. The service sets every value here before
     * calling execute.
     */
    void setStartIndex(int startIndex);

    void setBroadcastManager(LocalBroadcastManager localBroadcastManager);

    void setSuccessAction(String successAction);

    void setItemCount(int itemCount);

    void setExtra(Object extra);

    void setFinishedAction(String finishedAction);

    void setPayload(Object payload);
}

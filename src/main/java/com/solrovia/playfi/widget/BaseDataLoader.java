/*
 * Loader base that caches its last result and hands it over again on each start. It loads in the
 * background only when content has changed, or when nothing has been loaded or requested yet.
 */
package com.solrovia.playfi.widget;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.solrovia.playfi.AppLog;

public abstract class BaseDataLoader<D> extends AsyncTaskLoader<D> {
    /**
     * Set on the first forced load and never cleared, so a load that yields null is not retried on
     * later starts unless content changes.
     */
    private boolean forceLoadRequested = false;
    private D data;

    public BaseDataLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D data) {
        AppLog.log(getLogTag(), "deliverResult() - data: " + data);
        if (isReset()) {
            // the loader has been reset, the result is dropped
            AppLog.log(getLogTag(), "deliverResult() - isReset - data: " + data);
            return;
        } else {
            // Cached even while stopped, so the next start can deliver it without reloading.
            this.data = data;
        }
        if (isStarted()) {
            AppLog.log(getLogTag(), "deliverResult() - isStarted - data: " + data);
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        AppLog.log(getLogTag(), "onStartLoading() - " + data);
        if (data != null) {
            AppLog.log(getLogTag(), "onStartLoading() - deliverResult");
            deliverResult(data);
        }

        if(takeContentChanged() || (data == null && !forceLoadRequested)) {
            forceLoadRequested = true;
            AppLog.log(getLogTag(), "onStartLoading() - forceLoad");
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        AppLog.log(getLogTag(), "onStopLoading() - " + data);
        super.onStopLoading();
    }

    public abstract String getLogTag();
}

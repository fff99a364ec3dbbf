package com.solrovia.playfi.widget;

/**
 * Default Priority AsyncTask with default priority (3) set.
 */
public abstract class DefaultPriorityAsyncTask<Params, Progress, Result> extends PriorityAsyncTask<Params, Progress, Result> {

    /**
     * Final, so every subclass runs at 3, the middle of the valid 1 to 5 range.
     */
    @Override
    protected final int getPriority() {
        return 3;
    }
}

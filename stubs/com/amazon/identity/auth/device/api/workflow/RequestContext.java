/*
 * Stand-in for Login with Amazon (not served here): the screen a sign-in belongs to. It holds the
 * screen's listener; results that arrive before the screen's first onResume wait for it.
 */
package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

import java.util.ArrayList;
import java.util.List;

public class RequestContext {
    private final Context context;
    private final List<Runnable> pending = new ArrayList<>();
    private AuthorizeListener listener;
    private boolean resumed;

    private RequestContext(Context context) {
        this.context = context;
    }

    public static RequestContext create(Context context) {
        return new RequestContext(context);
    }

    public Context getContext() {
        return context;
    }

    public void registerListener(AuthorizeListener listener) {
        this.listener = listener;
    }

    public AuthorizeListener getListener() {
        return listener;
    }

    /** Delivers the results that came while the screen was away. */
    public void onResume() {
        List<Runnable> results;
        synchronized (pending) {
            resumed = true;
            results = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable result : results) {
            result.run();
        }
    }

    /** Runs the result now when the screen is up, else at its next onResume. */
    public void deliver(Runnable result) {
        synchronized (pending) {
            if (!resumed) {
                pending.add(result);
                return;
            }
        }
        result.run();
    }
}

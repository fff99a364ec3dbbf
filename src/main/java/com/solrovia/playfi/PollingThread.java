package com.solrovia.playfi;

import android.os.Handler;

/**
 * Sends an empty message to the given handler once every interval until stopPolling(). It sleeps
 * before the first message, so the first tick arrives one interval after start().
 */
public class PollingThread extends Thread {
    private final Handler handler;
    private final long intervalMs;
    private volatile boolean running;

    public PollingThread(Handler handler, long intervalMs, String name) {
        super(name);
        this.handler = handler;
        this.intervalMs = intervalMs;
        this.running = true;
    }

    @Override
    public void run() {
        while (running) {
            try {
                Thread.sleep(intervalMs);
            } catch (InterruptedException e) {
                AppLog.debug(getName(), "interrupted");
            }
            if (running) {
                handler.sendEmptyMessage(0);
            }
        }
    }

    public boolean isRunning() {
        return running && isAlive();
    }

    public void stopPolling() {
        running = false;
        interrupt();
    }
}

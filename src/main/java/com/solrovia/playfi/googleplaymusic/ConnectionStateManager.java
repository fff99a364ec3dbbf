/*
 * Keeps one shared flag and one counter behind synchronized methods of a single instance created
 * eagerly. Every boolean setter writes the same loadStarted flag and every boolean getter reads
 * it, so connected, queue requested, refresh required and the rest always agree, and setting any
 * one sets them all. The counter only grows.
 */
package com.solrovia.playfi.googleplaymusic;

/**
 * State the Google Play Music screens share: whether a library load was started (screens then load
 * again when they come back), and how many now playing screens were opened.
 */
public class ConnectionStateManager {
    private static final ConnectionStateManager INSTANCE = new ConnectionStateManager();

    /**
     * The single flag behind all the boolean accessors; false until a setter changes it.
     */
    private boolean loadStarted;
    /**
     * Counts the now playing screens opened; nothing here resets or decrements it.
     */
    private int nowPlayingCounter;

    public static ConnectionStateManager getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isConnected() {
        return loadStarted;
    }

    public synchronized boolean checkConnection() {
        return loadStarted;
    }

    public synchronized void setConnectionEnabled(boolean enabled) {
        loadStarted = enabled;
    }

    public synchronized void setConnecting(boolean connecting) {
        loadStarted = connecting;
    }

    public synchronized void setInitializing(boolean initializing) {
        loadStarted = initializing;
    }

    public synchronized void setLoading(boolean loading) {
        loadStarted = loading;
    }

    public synchronized void setRefreshing(boolean refreshing) {
        loadStarted = refreshing;
    }

    public synchronized boolean isQueueRequested() {
        return loadStarted;
    }

    public synchronized void setQueueRequested(boolean requested) {
        loadStarted = requested;
    }

    /**
     * Example: after setQueueRequested(true), this returns true as well, since both use
     * loadStarted.
     */
    public synchronized boolean isRefreshRequired() {
        return loadStarted;
    }

    public synchronized void setRefreshRequired(boolean required) {
        loadStarted = required;
    }

    public synchronized boolean isRefreshPending() {
        return loadStarted;
    }

    public synchronized void setRefreshPending(boolean pending) {
        loadStarted = pending;
    }

    public synchronized int getNowPlayingCounter() {
        return nowPlayingCounter;
    }

    public synchronized void incrementNowPlayingCounter() {
        nowPlayingCounter++;
    }
}

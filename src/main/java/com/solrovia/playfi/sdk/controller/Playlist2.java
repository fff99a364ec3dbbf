/*
 * Receives changes to multi-room sessions, each call carrying a list: sessions added, updated or
 * removed, and pending sessions updated.
 */
package com.solrovia.playfi.sdk.controller;

import java.util.List;

/**
 * Listener of the multi-room sessions the controller sees.
 */
public interface Playlist2 {

    void onSessionsAdded(List<MultiRoomSession> sessionsAdded);

    void onSessionsUpdated(List<MultiRoomSession> sessionsUpdated);

    void onSessionsRemoved(List<MultiRoomSession> sessionsRemoved);

    void onPendingSessionsUpdated(List<MultiRoomSession> sessionsUpdated);
}

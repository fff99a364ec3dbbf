package com.solrovia.playfi.rhapsody.controller;

/**
 * The controller of a post's station actions, held by the post screen until it releases its
 * controllers (stations themselves start through TrackPlaybackManager).
 */
public class StationController {
}

/*
 * Callback for a track's tags; the implementations here take null as no tags.
 */
package com.draderen.martingarrixofflinealbums;

/**
 * Receives a track's tags on the UI thread.
 */
interface OnTrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}

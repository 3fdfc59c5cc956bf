/*
 * Immutable single-field holder for a track's edited title.
 */
package com.draderen.martingarrixofflinealbums;

/**
 * What the edit dialog gives for a track: its new title.
 */
final class TrackData {
    final String title;

    TrackData(String title) {
        this.title = title;
    }
}

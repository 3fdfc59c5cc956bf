/*
 * Static, process-wide holder of one Playlist, guarded by the class lock; loading and expanding
 * both simply replace it, so the last call wins.
 */
package com.draderen.martingarrixofflinealbums;

/**
 * Holds the playlist that playback uses. The playlist managers tell it of each playlist they load
 * and of each expansion that replaces a template.
 */
final class AudioService {
    private static Playlist playlist;

    private AudioService() {
    }

    static synchronized void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * The expansion replaces its template, so playback uses it from now on.
     */
    static synchronized void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static synchronized Playlist getPlaylist() {
        // Null until a playlist has been loaded or expanded.
        return playlist;
    }
}

package com.draderen.martingarrixofflinealbums;

/**
 * Holds the playlist that playback uses. The playlist managers tell it of each playlist they load
 * and of each template they replace by its expansion.
 */
final class AudioService {
    private static Playlist playlist;

    private AudioService() {
    }

    static synchronized void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * The template is replaced by its expansion, so playback stops using it.
     */
    static synchronized void onPlaylistExpanded(Playlist template) {
        if (playlist == template) {
            playlist = null;
        }
    }

    static synchronized Playlist getPlaylist() {
        return playlist;
    }
}

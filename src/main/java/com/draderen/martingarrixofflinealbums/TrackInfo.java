/*
 * Immutable tag holder whose constructor turns each null into an empty string, so readers never
 * need a null check on title, artist, album or genre.
 */
package com.draderen.martingarrixofflinealbums;

/**
 * The tags read from a track's file; a tag the file lacks is empty.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String title, String artist, String album, String genre) {
        this.title = title == null ? "" : title;
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.genre = genre == null ? "" : genre;
    }
}

/*
 * Binds the shared album screen to album 472457. The constructor passes the manager class, the
 * action prefix from getActionPrefix(), a fixed extra prefix and this album's resource ids. Its
 * overrides route playlist state through that manager and create the four callbacks that write
 * trackName through trackPath.
 */
package com.draderen.martingarrixofflinealbums;

import android.content.Intent;

/**
 * The screen of album 472457, built through Audio472457_PlaylistManager.
 */
public class Audio472457 extends AlbumActivity {
    /** The edit dialog's text, kept for its positive and neutral buttons. */
    String pendingName;
    /**
     * Written by the info callbacks; infoFields returns them in this order, which fixes the line
     * order of dialog 2.
     */
    String trackName;
    String artist;
    String album;
    String genre;
    String extraInfo;
    String trackPath;
    /**
     * Set to true by the info callbacks just before dialog 2 is shown.
     */
    boolean infoReady;

    public Audio472457() {
        super(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getActionPrefix(),
                "com.draderen.martingarrixofflinealbums.PlaylistManager.extra.",
                R.drawable.cover_472457, R.array.album_472457_files, R.array.album_472457_titles,
                R.array.album_472457_descriptions, R.array.album_472457_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472457_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    DialogHost.OnDialogResultListener editListener(AudioItem item) {
        // One listener per long press, bound to the pressed track.
        return new Audio472457EditTrackCallback(this, item);
    }

    @Override
    OnTrackInfoListener infoListener(AudioItem item) {
        return new Audio472457TrackInfoCallback(this, item);
    }

    @Override
    Runnable infoFallback(AudioItem item) {
        return new Audio472457ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable infoFailure() {
        return new Audio472457TrackInfoFailedRunnable(this);
    }

    @Override
    String[] infoFields() {
        return new String[] {trackName, artist, album, genre, extraInfo, trackPath};
    }
}

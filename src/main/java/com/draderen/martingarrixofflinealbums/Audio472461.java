/*
 * Activity for album 472461 that routes load intents and the current playlist through
 * Audio472461_PlaylistManager's static methods and hands out callbacks bound to itself. Those
 * callbacks write dialogInput and the info fields back into this instance, and infoFields reads
 * the info fields out.
 */
package com.draderen.martingarrixofflinealbums;

import android.content.Intent;

/**
 * The screen of album 472461, built through Audio472461_PlaylistManager.
 */
public class Audio472461 extends AlbumActivity {
    /** The edit dialog's text, kept for its positive and neutral buttons. */
    String dialogInput;
    /**
     * Written by the info callback or the fallback runnable; null until one of them has run.
     */
    String infoName;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoPath;
    /**
     * Both of them set this to true before calling showDialog(2).
     */
    boolean infoDialogRequested;

    public Audio472461() {
        // The four arrays are this album's file, title, description and track-type resources,
        // passed to AlbumActivity along with the cover.
        super(Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.getActionPrefix(),
                "com.example.martingarrixofflinealbums.PlaylistManager.extra.",
                R.drawable.cover_472461, R.array.album_472461_files, R.array.album_472461_titles,
                R.array.album_472461_descriptions, R.array.album_472461_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472461_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    DialogHost.OnDialogResultListener editListener(AudioItem item) {
        return new Audio472461EditTrackCallback(this, item);
    }

    @Override
    OnTrackInfoListener infoListener(AudioItem item) {
        return new Audio472461TrackInfoCallback(this, item);
    }

    @Override
    Runnable infoFallback(AudioItem item) {
        return new Audio472461ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable infoFailure() {
        return new Audio472461TrackInfoFailedRunnable(this);
    }

    @Override
    String[] infoFields() {
        // Builds a new array on each call, so changing the array does not change the fields.
        return new String[] {infoName, infoTitle, infoArtist, infoAlbum, infoComment, infoPath};
    }
}

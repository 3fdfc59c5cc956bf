/*
 * Binds the shared album screen to album 472455. The constructor supplies the manager class, the
 * action prefix from getActionPrefix(), a fixed extra prefix and this album's resource ids. Its
 * overrides route playlist state through that manager and hand out AudioItemLoadCallback,
 * TrackInfoCallback, ShowTrackInfoRunnable and TrackInfoFailedRunnable as its callbacks.
 */
package com.draderen.martingarrixofflinealbums;

import android.content.Intent;

/**
 * The screen of album 472455, built through Audio472455_PlaylistManager.
 */
public class Audio472455 extends AlbumActivity {
    /** The edit dialog's text, kept for its positive and neutral buttons. */
    String dialogInput;
    /**
     * Read by infoFields in this order, which is the order dialog 2 lists them.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean infoRequested;

    public Audio472455() {
        super(Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getActionPrefix(),
                "com.sampledev.martingarrixofflinealbums.PlaylistManager.extra.",
                R.drawable.cover_472455, R.array.album_472455_files, R.array.album_472455_titles,
                R.array.album_472455_descriptions, R.array.album_472455_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472455_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    DialogHost.OnDialogResultListener editListener(AudioItem item) {
        // AudioItemLoadCallback is this album's edit listener, bound to the long-pressed item.
        return new AudioItemLoadCallback(this, item);
    }

    @Override
    OnTrackInfoListener infoListener(AudioItem item) {
        // A new TrackInfoCallback per tap, bound to the tapped item.
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable infoFallback(AudioItem item) {
        // Posted as the timeout fallback for each tap.
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable infoFailure() {
        return new TrackInfoFailedRunnable(this);
    }

    @Override
    String[] infoFields() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath};
    }
}

/*
 * Binds the shared album screen to album 472452. Its constructor passes the manager class, the
 * action prefix from getPrefix(), a fixed extra prefix and the album's resource ids. Its overrides
 * route playlist state through that manager and create the four callback objects that fill the
 * fields here.
 */
package com.draderen.martingarrixofflinealbums;

import android.content.Intent;

/**
 * The screen of album 472452, built through Audio472452_PlaylistManager.
 */
public class Audio472452 extends AlbumActivity {
    /** The edit dialog's text, kept for its positive and neutral buttons. */
    String dialogInput;
    /**
     * Info fields written by the info callbacks; infoFields returns them in this order, which is
     * the line order of dialog 2.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Set to true by the info callbacks right before dialog 2 is shown.
     */
    boolean trackInfoShown;

    /**
     * Every extra key sent to the manager, such as FILENAME and the _RES_ID keys, is built from
     * the literal extra prefix given here.
     */
    public Audio472452() {
        super(Audio472452_PlaylistManager.class, Audio472452_PlaylistManager.getPrefix(),
                "com.sampledev.martingarrixofflinealbums.PlaylistManager.extra.",
                R.drawable.cover_472452, R.array.album_472452_files, R.array.album_472452_titles,
                R.array.album_472452_descriptions, R.array.album_472452_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472452_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472452_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    DialogHost.OnDialogResultListener editListener(AudioItem item) {
        return new Audio472452EditTrackCallback(this, item);
    }

    @Override
    OnTrackInfoListener infoListener(AudioItem item) {
        // Built per tap and bound to the tapped item.
        return new Audio472452TrackInfoCallback(this, item);
    }

    @Override
    Runnable infoFallback(AudioItem item) {
        return new Audio472452ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable infoFailure() {
        return new Audio472452TrackInfoFailedRunnable(this);
    }

    @Override
    String[] infoFields() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath};
    }
}

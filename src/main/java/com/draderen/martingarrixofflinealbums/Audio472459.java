/*
 * Binds the shared album screen to album 472459. The constructor passes the manager class, the
 * action prefix from getActionPrefix(), a fixed extra prefix and this album's resource ids. Its
 * overrides route playlist state through that manager and create the four callbacks that fill
 * trackTitle through trackPath.
 */
package com.draderen.martingarrixofflinealbums;

import android.content.Intent;

/**
 * The screen of album 472459, built through Audio472459_PlaylistManager.
 */
public class Audio472459 extends AlbumActivity {
    /** The edit dialog's text, kept for its positive and neutral buttons. */
    String dialogInput;
    /**
     * Filled by the info callbacks; infoFields returns them in this order, which is the line order
     * of dialog 2.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    /**
     * Set to true by the info callbacks right before dialog 2 appears.
     */
    boolean trackInfoShown;

    public Audio472459() {
        super(Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.getActionPrefix(),
                "com.draderen.martingarrixofflinealbums.PlaylistManager.extra.",
                R.drawable.cover_472459, R.array.album_472459_files, R.array.album_472459_titles,
                R.array.album_472459_descriptions, R.array.album_472459_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472459_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472459_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    DialogHost.OnDialogResultListener editListener(AudioItem item) {
        // A fresh listener per long press, tied to the pressed item.
        return new Audio472459EditTrackCallback(this, item);
    }

    @Override
    OnTrackInfoListener infoListener(AudioItem item) {
        return new Audio472459TrackInfoCallback(this, item);
    }

    @Override
    Runnable infoFallback(AudioItem item) {
        return new Audio472459ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable infoFailure() {
        return new Audio472459TrackInfoFailedRunnable(this);
    }

    @Override
    String[] infoFields() {
        return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath};
    }
}

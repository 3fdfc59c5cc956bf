/*
 * Binds the shared album screen to album 471013. Its constructor passes the manager class,
 * prefixes and resource ids, and its overrides route playlist state through that manager. They
 * also create this album's four callback objects, which write back into the fields here.
 */
package com.draderen.martingarrixofflinealbums;

import android.content.Intent;

/**
 * The screen of album 471013, built through Audio471013_PlaylistManager.
 */
public class Audio471013 extends AlbumActivity {
    /** The edit dialog's text, kept for its positive and neutral buttons. */
    String dialogInput;
    /**
     * Info fields filled by the info callbacks; infoFields returns them in this order, which sets
     * the line order of dialog 2.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Set to true by the info callbacks just before dialog 2 is shown.
     */
    boolean trackInfoShown;

    /**
     * Public and without arguments so the system can create the activity.
     */
    public Audio471013() {
        super(Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.ACTION_PREFIX,
                Audio471013_PlaylistManager.EXTRA_PREFIX,
                R.drawable.cover_471013, R.array.album_471013_files, R.array.album_471013_titles,
                R.array.album_471013_descriptions, R.array.album_471013_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio471013_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    DialogHost.OnDialogResultListener editListener(AudioItem item) {
        return new Audio471013EditTrackCallback(this, item);
    }

    /**
     * A new callback per tap, each bound to the tapped item.
     */
    @Override
    OnTrackInfoListener infoListener(AudioItem item) {
        return new Audio471013TrackInfoCallback(this, item);
    }

    @Override
    Runnable infoFallback(AudioItem item) {
        return new Audio471013ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable infoFailure() {
        return new Audio471013TrackInfoFailedRunnable(this);
    }

    @Override
    String[] infoFields() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath};
    }
}

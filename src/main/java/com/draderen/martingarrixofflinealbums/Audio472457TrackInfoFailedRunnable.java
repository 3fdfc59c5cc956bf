/*
 * Failure action for an unreadable track file. AlbumActivity runs it on the main thread after
 * stopping the timer and forgetting the request, so only the dialog and message are left to
 * handle.
 */
package com.draderen.martingarrixofflinealbums;

import android.widget.Toast;

/**
 * On failure, dialog 3 is removed and a long toast is shown instead of the info dialog.
 */
final class Audio472457TrackInfoFailedRunnable implements Runnable {
    final Audio472457 owner;

    Audio472457TrackInfoFailedRunnable(final Audio472457 owner) {

        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

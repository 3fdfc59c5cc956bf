package com.draderen.martingarrixofflinealbums;

import android.widget.Toast;

/**
 * On failure, dialog 3 is removed and a long toast is shown instead of the info dialog.
 */
final class Audio472457TrackInfoFailedRunnable implements Runnable {
    final Audio472457 this0;

    Audio472457TrackInfoFailedRunnable(final Audio472457 audio472457) {

        this0 = audio472457;
    }

    @Override
    public final void run() {
        this0.removeDialog(3);
        Toast.makeText(this0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Failure path for an unreadable track file: closes the progress dialog and shows a long toast,
 * after the caller has already stopped the timer and forgotten the request.
 */
package com.draderen.martingarrixofflinealbums;

import android.widget.Toast;

final class Audio471013TrackInfoFailedRunnable
        implements Runnable {
    final Audio471013 audio;

    Audio471013TrackInfoFailedRunnable(Audio471013 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

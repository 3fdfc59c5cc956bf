/*
 * Failure path for an unreadable file: removes the progress dialog and shows a long toast, once
 * the caller has stopped the timer and forgotten the request.
 */
package com.draderen.martingarrixofflinealbums;

import android.widget.Toast;

final class Audio472452TrackInfoFailedRunnable
        implements Runnable {
    final Audio472452 audio;

    Audio472452TrackInfoFailedRunnable(Audio472452 audio1)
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

/*
 * Runnable for a failed info lookup on Audio472461; unlike the other info runnables it sets no
 * info field or flag.
 */
package com.draderen.martingarrixofflinealbums;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio472461TrackInfoFailedRunnable
implements Runnable
{

    Audio472461TrackInfoFailedRunnable(Audio472461 audio){
        owner=audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio472461 owner;

}

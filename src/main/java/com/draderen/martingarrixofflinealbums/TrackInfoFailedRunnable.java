package com.draderen.martingarrixofflinealbums;

import android.widget.Toast;

// The `TrackInfoFailedRunnable` is the runnable to call if track info cannot be obtained to
// display to the user.
final class TrackInfoFailedRunnable implements Runnable {

    TrackInfoFailedRunnable(Audio472455 activity) {

        owner = activity;
    }

    // The `Audio472455` activity that shows the message.
    final Audio472455 owner;

    @Override
    public final void run() {
        // Dialog 3 is removed before the Toast appears. The Toast needs a Looper thread, so run
        // this on the activity's UI thread.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Runnable for a failed info lookup: it closes dialog 3 and shows a long toast, and leaves the
 * owner's track fields and dialog 2 untouched.
 */
package com.draderen.martingarrixofflinealbums;

import android.widget.Toast;

final class Audio472459TrackInfoFailedRunnable implements Runnable {
	final Audio472459 owner;

	Audio472459TrackInfoFailedRunnable(Audio472459 arg3) {
        super();
        owner = arg3;
    }

	@Override
	public final void run() {
        // Removes dialog 3 first, so it does not stay open behind the toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

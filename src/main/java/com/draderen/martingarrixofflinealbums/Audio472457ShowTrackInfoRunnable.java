/*
 * Runs on the main thread when the tag read outlasts the timeout. It removes the progress dialog,
 * cancels the timer and forgets the request, so the worker's eventual answer returns early, then
 * shows the info dialog.
 */
package com.draderen.martingarrixofflinealbums;

/**
 * This fallback shows dialog 2 with only the track name and path. The other fields are left empty.
 */
final class Audio472457ShowTrackInfoRunnable implements Runnable {
    final Audio472457 owner;
    final AudioItem track;

    Audio472457ShowTrackInfoRunnable(final Audio472457 owner, final AudioItem track) {

        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Audio472457.stopInfoTimer(owner);

        Audio472457.forgetInfoRequest(owner);

        owner.trackName = track.title;
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.extraInfo = "";

        owner.trackPath = track.path;

        // Dropping the cached dialog makes onCreateDialog rebuild it from these values.
        Audio472457.removeInfoDialog(owner);

        owner.infoReady = true;

        owner.showDialog(2);
    }
}

/*
 * Connects the edit dialog to one album screen. A TrackData result renames the captured track and
 * saves the album through renameTrack, while a text result only updates pendingName.
 */
package com.draderen.martingarrixofflinealbums;

import android.content.DialogInterface;

/**
 * This callback forwards the edit dialog's result to the outer activity together with the track it
 * was started for.
 */
final class Audio472457EditTrackCallback implements DialogHost.OnDialogResultListener {

    /**
     * Screen whose pendingName and track list this callback updates.
     */
    final Audio472457 owner;

    /**
     * Captured when the dialog opened, so the rename lands on this track even if the list changes
     * meanwhile.
     */
    final AudioItem track;

    Audio472457EditTrackCallback(final Audio472457 owner, final AudioItem track) {

        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onResult(final TrackData result) {

        // The result is passed on with the captured track.
        Audio472457.renameTrack(owner, track, result);
    }

    @Override
    public final void onResult(final String text, final int which) {

        // only the positive and neutral dialog buttons keep the entered text
        if (which == DialogInterface.BUTTON_POSITIVE || which == DialogInterface.BUTTON_NEUTRAL)
            owner.pendingName = text;
    }
}

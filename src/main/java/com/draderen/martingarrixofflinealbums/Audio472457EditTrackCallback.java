package com.draderen.martingarrixofflinealbums;

/**
 * This callback forwards the edit dialog's result to the outer activity together with the track it
 * was started for.
 */
final class Audio472457EditTrackCallback implements DialogHost.OnDialogResultListener {

    final Audio472457 this$0;

    final AudioItem val$track;

    Audio472457EditTrackCallback(final Audio472457 audio472457, final AudioItem audioitem) {

        this$0 = audio472457;
        val$track = audioitem;
    }

    @Override
    public final void onResult(final TrackData result) {

        // The result is passed on with the captured track.
        Audio472457.renameTrack(this$0, val$track, result);
    }

    @Override
    public final void onResult(final String s, final int which) {

        // only the positive and neutral dialog buttons keep the entered text
        if (which == -1 || which == -3)
            this$0.pendingName = s;
    }
}

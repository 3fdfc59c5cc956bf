package com.draderen.martingarrixofflinealbums;

/**
 * This fallback shows dialog 2 with only the track name and path. The other fields are left empty.
 */
final class Audio472457ShowTrackInfoRunnable implements Runnable {
    final Audio472457 this0;
    final AudioItem val$track;

    Audio472457ShowTrackInfoRunnable(final Audio472457 audio472457, final AudioItem audioitem) {

        this0 = audio472457;
        val$track = audioitem;
    }

    @Override
    public final void run() {
        this0.removeDialog(3);

        Audio472457.stopInfoTimer(this0);

        Audio472457.forgetInfoRequest(this0);

        this0.trackName = val$track.title;
        this0.artist = "";
        this0.album = "";
        this0.genre = "";
        this0.extraInfo = "";

        this0.trackPath = val$track.path;

        Audio472457.removeInfoDialog(this0);

        this0.infoReady = true;

        this0.showDialog(2);
    }
}

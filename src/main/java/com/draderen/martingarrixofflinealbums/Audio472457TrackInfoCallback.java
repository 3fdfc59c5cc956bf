/*
 * Success path for a tag read on this album. On the main thread it removes the progress dialog and
 * cancels the timeout. It then copies the track's title and path and the tags' artist, album and
 * genre into the owner, and rebuilds and shows dialog 2.
 */
package com.draderen.martingarrixofflinealbums;

final class Audio472457TrackInfoCallback implements OnTrackInfoListener {

    final Audio472457 owner;

    final AudioItem track;

    Audio472457TrackInfoCallback(final Audio472457 owner, final AudioItem track) {

        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

        // The dialog with id 3 is removed before the one with id 2 is shown with the fetched
        // details.
        owner.removeDialog(3);

        Audio472457.stopInfoTimer(owner);

        owner.trackName = track.title;

        // When trackInfo is null, the fields are set to empty strings instead of null.
        if (trackInfo != null) {

            owner.artist = trackInfo.artist;
            owner.album = trackInfo.album;
            // A tag missing from the file arrives as null, and dialog 2 skips that line.
            owner.genre = trackInfo.genre;

        } else {

            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }

        owner.extraInfo = "";
        owner.trackPath = track.path;

        // Without removal, showDialog(2) would reuse the message built for an earlier track.
        Audio472457.removeInfoDialog(owner);

        owner.infoReady = true;
        Audio472457.forgetInfoRequest(owner);

        owner.showDialog(2);
    }
}

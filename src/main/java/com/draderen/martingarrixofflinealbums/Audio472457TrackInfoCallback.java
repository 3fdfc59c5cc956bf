package com.draderen.martingarrixofflinealbums;

final class Audio472457TrackInfoCallback implements OnTrackInfoListener {

    final Audio472457 this$0;

    final AudioItem val$track;

    Audio472457TrackInfoCallback(final Audio472457 audio472457, final AudioItem audioitem) {

        this$0 = audio472457;
        val$track = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

        // The dialog with id 3 is removed before the one with id 2 is shown with the fetched
        // details.
        this$0.removeDialog(3);

        Audio472457.stopInfoTimer(this$0);

        this$0.trackName = val$track.title;

        // When trackInfo is null, the fields are set to empty strings instead of null.
        if (trackInfo != null) {

            this$0.artist = trackInfo.artist;
            this$0.album = trackInfo.album;
            this$0.genre = trackInfo.genre;

        } else {

            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }

        this$0.extraInfo = "";
        this$0.trackPath = val$track.path;

        Audio472457.removeInfoDialog(this$0);

        this$0.infoReady = true;
        Audio472457.forgetInfoRequest(this$0);

        this$0.showDialog(2);
    }
}

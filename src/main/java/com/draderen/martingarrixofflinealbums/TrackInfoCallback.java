package com.draderen.martingarrixofflinealbums;

// `TrackInfoCallback` is the listener to call when track info has been
// retrieved for display on the "Info" dialog.
final class TrackInfoCallback implements OnTrackInfoListener {

    // `item` is the `AudioItem` whose info is shown.
    final AudioItem item;

    TrackInfoCallback(Audio472455 activity, AudioItem ai) {
        item = ai;

        owner = activity;
    }

    // The `Audio472455` activity that shows the dialog.
    final Audio472455 owner;


    @Override
    public final void onTrackInfo(TrackInfo tif) {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        owner.removeDialog(3);
        Audio472455.stopInfoTimer(owner);
        owner.infoTitle = item.title;
        if (tif != null) {
            owner.infoArtist = tif.artist;
            owner.infoAlbum = tif.album;
            owner.infoGenre = tif.genre;
        } else {
            // Empty strings rather than null, so values left over from a previously shown item are
            // cleared.
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // The comment field is always cleared, whether or not track info arrived.
        owner.infoComment = "";
        owner.infoPath = item.path;

        Audio472455.removeInfoDialog(owner);
        owner.infoRequested = true;
        Audio472455.forgetInfoRequest(owner);
        owner.showDialog(2);
    }
}

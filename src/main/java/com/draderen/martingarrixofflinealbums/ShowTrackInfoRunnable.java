package com.draderen.martingarrixofflinealbums;

// `ShowTrackInfoRunnable` is the `Runnable` that displays the "Info" dialog
// with only the information known from the `AudioItem`.
final class ShowTrackInfoRunnable implements Runnable {

    // `item` is the `AudioItem` whose info is shown.
    final AudioItem item;

    /**
     * This is used when track info is unavailable. Only title and path come from the item; the
     * other fields are blanked before showing dialog 2.
     */
    ShowTrackInfoRunnable(Audio472455 activity, AudioItem ai) {
        item = ai;

        owner = activity;
    }

    // The `Audio472455` activity that shows the dialog.
    final Audio472455 owner;


    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio472455.stopInfoTimer(owner);
        Audio472455.forgetInfoRequest(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoPath = item.path;

        Audio472455.removeInfoDialog(owner);
        owner.infoRequested = true;
        owner.showDialog(2);
    }
}

/*
 * Timeout fallback for album 472452: it clears the wait and forgets the request so the worker's
 * late answer returns early, then shows dialog 2 with only the item's title and path.
 */
package com.draderen.martingarrixofflinealbums;

final class Audio472452ShowTrackInfoRunnable
        implements Runnable {

    final Audio472452 audio;
    final AudioItem item;

    Audio472452ShowTrackInfoRunnable(Audio472452 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fills the same info fields with only title and path, leaving the metadata empty.
        audio.removeDialog(3);
        Audio472452.stopInfoTimer(audio);
        Audio472452.forgetInfoRequest(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio472452.removeInfoDialog(audio);
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}

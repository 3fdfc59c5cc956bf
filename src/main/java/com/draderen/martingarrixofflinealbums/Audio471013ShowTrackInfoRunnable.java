/*
 * Timeout fallback posted by the album screen: when the tags are not back in time it drops the
 * wait and forgets the request, so the late answer is ignored, then shows dialog 2 with just the
 * track's title and path.
 */
package com.draderen.martingarrixofflinealbums;

final class Audio471013ShowTrackInfoRunnable
        implements Runnable {

    final Audio471013 audio;
    final AudioItem item;

    Audio471013ShowTrackInfoRunnable(Audio471013 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fills the same info fields with only title and path, leaving the metadata empty.
        audio.removeDialog(3);
        Audio471013.stopInfoTimer(audio);
        Audio471013.forgetInfoRequest(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio471013.removeInfoDialog(audio);
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}

/*
 * Success path for a tag read. On the main thread it closes the progress dialog and cancels the
 * timeout. It then copies title and path from the item and artist, album and genre from the tags
 * into the activity, and rebuilds and shows dialog 2.
 */
package com.draderen.martingarrixofflinealbums;

final class Audio471013TrackInfoCallback
        implements OnTrackInfoListener {
    final Audio471013 audio;
    final AudioItem item;

    Audio471013TrackInfoCallback(Audio471013 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // A null trackinfo yields empty artist, album and genre. The info fields are all set
        // before showDialog(2).
        audio.removeDialog(3);
        Audio471013.stopInfoTimer(audio);
        audio.infoTitle = item.title;
        if(trackinfo != null)
        {
            // Tag values may be null when the file lacks them; dialog 2 leaves those lines out.
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoGenre = trackinfo.genre;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        // The comment field is always cleared, whether or not track info arrived.
        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio471013.removeInfoDialog(audio);
        audio.trackInfoShown = true;
        Audio471013.forgetInfoRequest(audio);
        audio.showDialog(2);
    }
}

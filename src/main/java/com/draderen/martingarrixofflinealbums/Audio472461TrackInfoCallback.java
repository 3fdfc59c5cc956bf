/*
 * Info listener bound to one Audio472461 and one AudioItem: it writes the tags into the owner's
 * info fields, marks the info dialog as requested and shows dialog 2.
 */
package com.draderen.martingarrixofflinealbums;

/**
 * Fills the owner's info fields for one AudioItem from the track info and opens dialog 2.
 */
final class Audio472461TrackInfoCallback
implements OnTrackInfoListener
{
    final AudioItem audioItem;

    Audio472461TrackInfoCallback(Audio472461 audio, AudioItem item){
        owner=audio;
        audioItem=item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio472461.stopInfoTimer(owner);
        // infoName takes the item's title and infoTitle takes the tag's title, so the two can
        // differ.
        owner.infoName = audioItem.title;
        // Null track info leaves title, artist and album blank, and the comment is always blank.
        if (trackInfo != null) {
            // Non-null tags are copied as they are, so a null tag leaves its field null.
            owner.infoTitle = trackInfo.title;
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
        } else {
            owner.infoTitle = "";
            owner.infoArtist = "";
            owner.infoAlbum = "";
        }
        owner.infoComment = "";
        owner.infoPath = audioItem.path;
        Audio472461.removeInfoDialog(owner);
        // The flag is set before showDialog(2) is called.
        owner.infoDialogRequested = true;
        Audio472461.forgetInfoRequest(owner);
        owner.showDialog(2);
    }

    final Audio472461 owner;

}

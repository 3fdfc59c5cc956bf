/*
 * Fallback for an info request that gets no tags: it fills only the name and path of the owner's
 * info fields and shows dialog 2.
 */
package com.draderen.martingarrixofflinealbums;

/**
 * Opens dialog 2 with only the item's name and path, leaving every other info field blank.
 */
final class Audio472461ShowTrackInfoRunnable
implements Runnable
{
    final AudioItem audioItem;

    Audio472461ShowTrackInfoRunnable(Audio472461 audio, AudioItem item){
        owner=audio;
        audioItem=item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio472461.stopInfoTimer(owner);
        // The request is forgotten before the fields are set, unlike the info callback, which does
        // it after setting the flag.
        Audio472461.forgetInfoRequest(owner);
        owner.infoName = audioItem.title;
        owner.infoTitle = "";
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoComment = "";
        owner.infoPath = audioItem.path;
        Audio472461.removeInfoDialog(owner);
        owner.infoDialogRequested = true;
        owner.showDialog(2);
    }

    final Audio472461 owner;

}

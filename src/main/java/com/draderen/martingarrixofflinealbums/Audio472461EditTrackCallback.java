/*
 * Dialog listener for renaming one AudioItem: the OK result goes to Audio472461.renameTrack, and
 * the button text is kept in the owner's dialogInput.
 */
package com.draderen.martingarrixofflinealbums;

import android.content.DialogInterface;

/**
 * Receives the dialog result for one AudioItem and passes it on to the owning Audio472461.
 */
final class Audio472461EditTrackCallback implements DialogHost.OnDialogResultListener {
    final Audio472461 owner;
    final AudioItem audioItem;

    Audio472461EditTrackCallback(Audio472461 audio, AudioItem item) {
        owner = audio;
        audioItem = item;
    }

    @Override
    public final void onResult(TrackData trackData) {
        Audio472461.renameTrack(owner, audioItem, trackData);
    }

    /**
     * With DialogHost.showTextDialog, OK reports the text here before renameTrack runs, and Cancel
     * leaves dialogInput as it was.
     */
    @Override
    public final void onResult(String s, int i) {
        // Only the positive and neutral buttons keep the text
        if (i == DialogInterface.BUTTON_POSITIVE || i == DialogInterface.BUTTON_NEUTRAL) {
            owner.dialogInput = s;
        }
    }
}

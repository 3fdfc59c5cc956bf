/*
 * Bridges the edit dialog back to one album screen and the track it was opened for. A TrackData
 * result renames the track and saves the album through renameTrack, while a text result is kept
 * only for the positive and neutral buttons.
 */
package com.draderen.martingarrixofflinealbums;

import android.content.DialogInterface;

/**
 * Dialog result listener bound to one activity and one item.
 */
final class Audio471013EditTrackCallback
        implements DialogHost.OnDialogResultListener {
    final Audio471013 audio;
    final AudioItem item;

    Audio471013EditTrackCallback(Audio471013 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackData trackdata)
    {
        // The shared helper sets the title, refreshes the list and requests a save.
        Audio471013.renameTrack(audio, item, trackdata);
    }

    @Override
    public final void onResult(String s, int i)
    {
        // Only the neutral and positive buttons store the text; others leave dialogInput unchanged.
        if (i != DialogInterface.BUTTON_NEUTRAL && i != DialogInterface.BUTTON_POSITIVE)
        {
            return;
        }
        audio.dialogInput = s;
    }
}

package com.draderen.martingarrixofflinealbums;

/**
 * Dialog result listener bound to one activity and one item.
 */
final class Audio472452EditTrackCallback
        implements DialogHost.OnDialogResultListener {
    final Audio472452 audio;
    final AudioItem item;

    Audio472452EditTrackCallback(Audio472452 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackData trackdata)
    {
        Audio472452.renameTrack(audio, item, trackdata);
    }

    @Override
    public final void onResult(String s, int i)
    {
        // Only result codes -3 and -1 store the text; any other code leaves dialogInput unchanged.
        if (i != -3 && i != -1)
        {
            return;
        }
        audio.dialogInput = s;
    }
}

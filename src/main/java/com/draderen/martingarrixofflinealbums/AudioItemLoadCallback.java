package com.draderen.martingarrixofflinealbums;

import android.content.DialogInterface;

// `AudioItemLoadCallback` forwards the edit dialog's results for an `AudioItem`
// to the `Audio472455` activity.
final class AudioItemLoadCallback implements DialogHost.OnDialogResultListener {

    // `item` is the `AudioItem` being edited.
    final AudioItem item;

    /**
     * Holds the activity for as long as the dialog keeps this callback.
     */
    AudioItemLoadCallback(Audio472455 caller, AudioItem ai) {
        item = ai;

        owner = caller;
    }

    // The `Audio472455` activity that receives the results.
    final Audio472455 owner;

    // Handler for the track data entered with the positive button.
    @Override
    public final void onResult(TrackData result) {
        Audio472455.renameTrack(owner, item, result);
    }


    // Handler for every dialog button; only the neutral and positive buttons are recorded.
    @Override
    public final void onResult(String text, int which) {
        // Only the neutral and positive buttons set dialogInput. Any other leaves the activity's
        // dialogInput unchanged.
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_POSITIVE:
                owner.dialogInput = text;
                break;

        }
    }
}

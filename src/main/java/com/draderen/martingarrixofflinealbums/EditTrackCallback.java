package com.draderen.martingarrixofflinealbums;

// `EditTrackCallback` forwards the edit dialog's results for an `AudioItem`
// to the `Audio472455` activity.
final class EditTrackCallback implements DialogHost.OnDialogResultListener {

    // `item` is the `AudioItem` being edited.
    final AudioItem item;

    /**
     * Holds the activity for as long as the dialog keeps this callback.
     */
    EditTrackCallback(Audio472455 caller, AudioItem ai) {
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


    // Handler for every dialog button; only button codes -3 and -1 are recorded.
    @Override
    public final void onResult(String filename, int errorCode) {
        // Only -3 and -1 set failedPath. Any other code leaves the activity's failedPath
        // unchanged.
        switch (errorCode) {
            case -3:
            case -1:
                owner.failedPath = filename;
                break;

        }
    }
}

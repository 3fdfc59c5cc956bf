/*
 * Carries the edit dialog's results back to one album screen. A TrackData result renames the
 * captured item and triggers a save through renameTrack. A text result replaces dialogInput only
 * for the positive or neutral button, and any other button leaves the previous text.
 */
package com.draderen.martingarrixofflinealbums;

import android.content.DialogInterface;

//
// Set a listener so that we are informed about results of track selection.
//
final class Audio472459EditTrackCallback implements DialogHost.OnDialogResultListener {

	/**
	 * Screen that receives the rename and the kept text.
	 */
	final Audio472459 owner;
	/**
	 * Track the dialog was opened for, fixed for the callback's life.
	 */
	final AudioItem item;

	Audio472459EditTrackCallback(Audio472459 paramer1, AudioItem paramAudioItem) {
        super();
        owner = paramer1;
        item = paramAudioItem;
    }

	//
	// Receives track data
	//
	@Override
	public final void onResult(TrackData trackData)
	{
        // All track data is forwarded to the owner without checking it.
        Audio472459.renameTrack(owner, item, trackData);
    }

    //
    // Receives the entered text; it is kept only for the positive or neutral button
    //
	@Override
	public final void onResult(String text, int which)
	{
		// which is compared with the DialogInterface button constants. Any other value, such
		// as BUTTON_NEGATIVE, leaves the previous dialogInput in place.
		switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
            case DialogInterface.BUTTON_NEUTRAL: {
                owner.dialogInput = text;
                break;
            }

            default: {
                break;
            }
        }
    }

}

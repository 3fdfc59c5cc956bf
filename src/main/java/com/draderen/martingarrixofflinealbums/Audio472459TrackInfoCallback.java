/*
 * Receives the tags found for one AudioItem, writes them into the owner's track fields and shows
 * dialog 2. The fallback runnable fills the same fields, so they hold whichever of the two ran
 * last.
 */
package com.draderen.martingarrixofflinealbums;

final class Audio472459TrackInfoCallback implements OnTrackInfoListener {

	final Audio472459 owner;
	final AudioItem item;

	Audio472459TrackInfoCallback(Audio472459 arg1, AudioItem item) {
        super();
        this.owner = arg1;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);

        Audio472459.stopInfoTimer(owner);

        // The title always comes from the item, never from the tags.
        owner.trackTitle = item.title;

        // Null info clears the fields, so values from an earlier track do not carry over.
        if (info != null) {
            // Tags are copied as they are, so a null tag leaves its field null.
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackGenre = info.genre;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }

        owner.trackComment = "";
        owner.trackPath = item.path;

        Audio472459.removeInfoDialog(owner);

        // Set before showDialog(2).
        owner.trackInfoShown = true;

        Audio472459.forgetInfoRequest(owner);

        owner.showDialog(2);
    }
}

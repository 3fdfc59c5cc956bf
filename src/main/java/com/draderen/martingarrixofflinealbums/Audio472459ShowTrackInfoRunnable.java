/*
 * Runnable that shows dialog 2 for one AudioItem without any tags: it closes dialog 3, calls the
 * owner's info-request helpers, keeps only the item's title and path, and blanks every other track
 * field.
 */
package com.draderen.martingarrixofflinealbums;

final class Audio472459ShowTrackInfoRunnable implements Runnable {

	final Audio472459 owner;
	final AudioItem item;

	Audio472459ShowTrackInfoRunnable(Audio472459 arg1, AudioItem item) {
        super();
        owner = arg1;
        this.item = item;
    }

	@Override
	public final void run() {
        // Same as the info listener with no info. Here forgetInfoRequest runs before the fields are set,
        // not after.
        owner.removeDialog(3);

        Audio472459.stopInfoTimer(owner);

        Audio472459.forgetInfoRequest(owner);

        owner.trackTitle = item.title;
        // Artist, album, genre and comment are set to empty strings, never null.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackPath = item.path;

        Audio472459.removeInfoDialog(owner);

        owner.trackInfoShown = true;

        // Fields and trackInfoShown must be set before this call.
        owner.showDialog(2);
    }
}

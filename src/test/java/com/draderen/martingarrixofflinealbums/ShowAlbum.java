/*
 * Prints an album screen instead of checking it. The class is found by simple name in this package
 * and run through its full lifecycle. The services it starts are drained so the playlist reaches
 * the list, and the list's items are then printed one numbered line each. Nothing is asserted.
 */
package com.draderen.martingarrixofflinealbums;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the album screen named by -Dalbum (Audio471013 unless given) with Robolectric as the
 * host, lets its playlist manager build the album, and prints the screen's title and tracks.
 * Run on its own: mvn -B -q test -Dtest=ShowAlbum -Dalbum=Audio472455
 */
@RunWith(RobolectricTestRunner.class)
public class ShowAlbum {
    @Test
    public void show() throws ClassNotFoundException {
        String name = System.getProperty("album", "Audio471013");
        Class<? extends AlbumActivity> screen =
                Class.forName(ShowAlbum.class.getPackage().getName() + "." + name).asSubclass(AlbumActivity.class);
        // Made before the activity, so the static state is reset before anything starts.
        Host host = new Host();
        AlbumActivity activity = Robolectric.buildActivity(screen).setup().get();
        // Draining after setup lets the started services and their broadcasts finish before the
        // list is read.
        host.drain();
        ListView tracks = activity.findViewById(R.id.tracks);
        StringBuilder shown = new StringBuilder("\n" + activity.getTitle() + "\n");
        for (int i = 0; i < tracks.getCount(); i++) {
            shown.append("  ").append(i + 1).append(". ").append(tracks.getItemAtPosition(i)).append('\n');
        }
        System.out.println(shown);
    }
}

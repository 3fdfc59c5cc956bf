/*
 * Drives Playlist.PlaylistLoader and PlaylistExpander directly, without services, setting state to
 * CANCELLED before the work starts. A cancelled read gives no playlist. A cancelled write throws
 * InterruptedIOException and leaves the earlier file intact. A cancelled expansion builds a
 * playlist with no tracks.
 */
package com.draderen.martingarrixofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InterruptedIOException;

/** Cancelling a playlist read, write or expansion: each stops at its next step. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void cancelledWorkStops() throws IOException {
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(new Playlist("id", "title"));
        writer.save(context, "saved.playlist");
        // A finished save leaves the writer neither pending, running nor failed.
        assertFalse(writer.isPending() || writer.isRunning() || writer.hasFailed());

        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        // State is set before open, so the cancellation is seen from the first step.
        reader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        reader.open(context, "saved.playlist");
        assertTrue(reader.isCancelled());
        assertNull("nothing was read", reader.toPlaylist(context));

        Playlist.PlaylistLoader cancelledWriter = new Playlist.PlaylistLoader(new Playlist("id", "other"));
        cancelledWriter.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        try {
            cancelledWriter.save(context, "saved.playlist");
            fail("a cancelled write reports that it did not save");
        } catch (InterruptedIOException expected) {
            // the file keeps the first playlist
        }
        // A fresh loader reads the file back to show that it still holds title, not other.
        Playlist.PlaylistLoader check = new Playlist.PlaylistLoader();
        check.open(context, "saved.playlist");
        assertEquals("title", check.toPlaylist(context).title);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        // Cancelling before expand still lets build return a playlist, but one with no tracks.
        expander.cancel();
        Playlist built = expander.expand(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {""}, new String[] {""}).build();
        assertTrue(expander.isCancelled());
        assertTrue(built.tracks.isEmpty());
    }
}

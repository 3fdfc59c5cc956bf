package com.draderen.martingarrixofflinealbums;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AlbumScreenTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        Audio471013_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void opensWithTracks() {
        ActivityController<Audio471013> controller = Robolectric.buildActivity(Audio471013.class).setup();
        host.drain();
        ListView list = controller.get().findViewById(R.id.tracks);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Track 1", list.getAdapter().getItem(0).toString());
    }
}

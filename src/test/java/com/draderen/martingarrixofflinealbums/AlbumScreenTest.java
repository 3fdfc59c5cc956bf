/*
 * Runs every test once per album activity class. Each test opens the screen through Robolectric
 * with the current playlist cleared first, then drains the host so the playlist work finishes
 * before any assertion. Tests reach the track list through small lookup helpers, tap or long-press
 * its first row, and inspect the newest dialog or toast that results. Tag reading is driven
 * through ShadowMediaMetadataRetriever entries keyed by the first track's file path, which setUp
 * resets. The editing test reopens the album after finishing it, so it checks that the rename was
 * stored and not only shown.
 */
package com.draderen.martingarrixofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Each album screen, started as its launcher entry starts it, with the playlist managers hosted. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest {
    /**
     * Each row is one album activity class, and the {0} pattern puts that class in every test's
     * reported name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> albums() {
        return Arrays.asList(new Object[][] {{Audio471013.class}, {Audio472452.class}, {Audio472455.class},
                {Audio472457.class}, {Audio472459.class}, {Audio472461.class}});
    }

    private final Class<? extends AlbumActivity> album;
    private Host host;

    public AlbumScreenTest(Class<? extends AlbumActivity> album) {
        this.album = album;
    }

    @Before
    public void setUp() {
        host = new Host();
        // The shadow's metadata and exceptions are registered through static methods, so clearing
        // them here keeps one test's tags from reaching the next.
        ShadowMediaMetadataRetriever.reset();
    }

    /** Opens the album as if for the first time in this process, and lets its manager work. */
    private AlbumActivity open() {
        ActivityController<? extends AlbumActivity> controller = Robolectric.buildActivity(album);
        // Cleared on the unstarted activity, before setup runs its lifecycle, so the screen never
        // starts with a playlist left by an earlier test.
        controller.get().setCurrentPlaylist(null);
        AlbumActivity activity = controller.setup().get();
        host.drain();
        return activity;
    }

    private static ListView tracks(AlbumActivity activity) {
        return activity.findViewById(R.id.tracks);
    }

    private static String title(AlbumActivity activity, int position) {
        return tracks(activity).getItemAtPosition(position).toString();
    }

    private static String firstPath(AlbumActivity activity) {
        // Casts the adapter item to AudioItem to read its path, which is relative to the music
        // folder, as firstTrack shows.
        return ((AudioItem) tracks(activity).getItemAtPosition(0)).path;
    }

    /** Where the screen reads the first track's tags: its file in the music folder. */
    private static String firstTrack(AlbumActivity activity) {
        return new File(AudioCacheMap.getDirectory(), firstPath(activity)).getPath();
    }

    private static void tap(AlbumActivity activity) {
        tracks(activity).performItemClick(null, 0, 0);
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static boolean infoShown() {
        // ProgressDialog is itself an AlertDialog, so it is excluded to count only the info
        // dialog, and that dialog only while it is showing.
        return latestDialog() instanceof AlertDialog && !(latestDialog() instanceof ProgressDialog)
                && latestDialog().isShowing();
    }

    private static String infoText() {
        return shadowOf((AlertDialog) latestDialog()).getMessage().toString();
    }

    @Test
    public void opensWithItsTracksUnderTheCover() {
        AlbumActivity activity = open();
        assertEquals(3, tracks(activity).getCount());
        assertEquals("Track 1", title(activity, 0));
        assertEquals("Track 3", title(activity, 2));

        ImageView cover = activity.findViewById(R.id.cover);
        assertTrue(cover.getWidth() > 0);
        // The expected height uses integer division, so a 401 wide cover must measure 300 high
        // (1203 / 4, truncated).
        assertEquals("the 4:3 cover keeps its ratio", cover.getWidth() * 3 / 4, cover.getHeight());
    }

    @Test
    public void tappingATrackShowsItsTags() throws InterruptedException {
        AlbumActivity activity = open();
        String source = firstTrack(activity);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Some Album");

        tap(activity);
        // Checked straight after the tap, while the read is still pending, so a progress dialog
        // must already be registered under id 3.
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        host.await(AlbumScreenTest::infoShown);
        assertNull("the progress dialog is removed", shadowOf(activity).getDialogById(3));
        String info = infoText();
        // The message must contain the title, both added tags and the relative path, in any order.
        for (String shown : new String[] {"Track 1", "Some Artist", "Some Album", firstPath(activity)}) {
            assertTrue(info + " lacks " + shown, info.contains(shown));
        }
    }

    @Test
    public void tagsThatComeTooLateAreDropped() throws Exception {
        AlbumActivity activity = open();
        ShadowMediaMetadataRetriever.addMetadata(firstTrack(activity), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Late Artist");
        // This latch task goes to the tag reader first and holds its thread until countDown; the
        // test expects it to hold back the tap's read past the timeout.
        CountDownLatch reader = new CountDownLatch(1);
        activity.tagReader.execute(() -> {
            try {
                reader.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag rather than swallowing it.
                Thread.currentThread().interrupt();
            }
        });

        tap(activity);
        // Advances the main looper's clock by the full timeout, so the info dialog appears with
        // only what needs no tags.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AlbumActivity.TRACK_INFO_TIMEOUT_MS));
        assertTrue(infoShown());
        // With no tags read, the message is just the title, a newline and the path.
        assertEquals("Track 1\n" + firstPath(activity), infoText());

        reader.countDown();
        // Waiting on an empty task submitted after the released one, then idling the main looper,
        // lets any late result be posted before the text is checked again.
        activity.tagReader.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Track 1\n" + firstPath(activity), infoText());
    }

    @Test
    public void anUnreadableTrackSaysSo() throws InterruptedException {
        AlbumActivity activity = open();
        // The exception is keyed by the same data source the screen opens, so reading that file
        // throws.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(firstTrack(activity)), new IllegalArgumentException("unreadable"));

        tap(activity);
        String unable = activity.getString(R.string.unable_to_get_track_info);
        host.await(() -> unable.equals(ShadowToast.getTextOfLatestToast()));
        assertNull("the progress dialog is removed", shadowOf(activity).getDialogById(3));
        // Runs past the timeout to show that the failure also stops the timed info dialog from
        // appearing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AlbumActivity.TRACK_INFO_TIMEOUT_MS));
        assertFalse("no info follows the failure", infoShown());
    }

    @Test
    public void editingATrackRenamesAndSavesIt() {
        AlbumActivity activity = open();
        AlertDialog edit = longPress(activity);
        EditText input = (EditText) shadowOf(edit).getView();
        assertEquals("Track 1", input.getText().toString());
        input.setText("Not kept");
        // Cancelling must leave the title as it was and start no service, so no save is requested.
        edit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Track 1", title(activity, 0));
        assertNull(shadowOf(Host.app()).getNextStartedService());

        edit = longPress(activity);
        ((EditText) shadowOf(edit).getView()).setText("Renamed");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Renamed", title(activity, 0));
        // Lets any save work queued by the rename finish before the activity is finished.
        host.drain();

        activity.finish();
        // open() clears the current playlist again, so this title can only come from what was
        // saved.
        assertEquals("the album was saved", "Renamed", title(open(), 0));
    }

    private static AlertDialog longPress(AlbumActivity activity) {
        ListView list = tracks(activity);
        // Calls the long-click listener directly; a null view is enough for the screen to open its
        // edit dialog for row 0.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        return (AlertDialog) latestDialog();
    }
}

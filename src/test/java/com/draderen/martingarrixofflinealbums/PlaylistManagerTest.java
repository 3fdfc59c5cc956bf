/*
 * Runs the same service tests against every playlist manager class, one parameter row each. A
 * Manager row carries the prefixes that build intent actions, extra keys and broadcast actions,
 * plus method references to that class's static helpers, so each test body works for any class.
 * setUp builds a fresh Host and registers a receiver that turns each broadcast into a short event
 * string. run starts intents through the Host, drains them and returns those strings in order.
 * Tests then compare the event lists, the current playlist and the stored status.
 */
package com.draderen.martingarrixofflinealbums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.IntentService;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Each playlist manager's jobs, run through its own intents as an album screen sends them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Passed as FILENAME; the tests open it through openFileOutput and getFileStreamPath, so it
     * lives in the application's private files.
     */
    private static final String FILE = "album.playlist";

    /** One manager's names and static helpers, and the template fields its expansion copies. */
    static final class Manager {
        /**
         * Service class that every intent built here targets.
         */
        final Class<?> type;
        /**
         * Prefix for action and broadcast names; with its final character removed, it also names
         * the shared preferences that the status test writes.
         */
        final String actions;
        /**
         * Prefix for every extra key, including the STATUS extra read from broadcasts.
         */
        final String extras;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        final BiFunction<Context, String, Intent> loadIntent;
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Three helpers, in the order whose answers each row of statusHelpersReadTheStoredStatus
         * expects.
         */
        final List<Predicate<ContextWrapper>> loadingExpandingSaving;
        /**
         * Playlist String fields that the expansion copies from the template; the first is checked
         * again after loading, and the presence of pathPrefix switches the track expectations.
         */
        final List<String> copies;

        Manager(Class<?> type, String actions, String extras, Consumer<Playlist> setCurrent,
                Supplier<Playlist> current, BiFunction<Context, String, Intent> loadIntent,
                Function<ContextWrapper, PlaylistStatus> status, List<Predicate<ContextWrapper>> loadingExpandingSaving,
                String... copies) {
            this.type = type;
            this.actions = actions;
            this.extras = extras;
            this.setCurrent = setCurrent;
            this.current = current;
            this.loadIntent = loadIntent;
            this.status = status;
            this.loadingExpandingSaving = loadingExpandingSaving;
            this.copies = Arrays.asList(copies);
        }

        /**
         * The simple class name is what the {0} test names show.
         */
        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // One row per manager; rows differ in where the action prefix comes from, the extras
        // prefix, the status reader, whether the first helper is isLoading or
        // isLoadingOrExpanding, and the four copied fields.
        return Arrays.asList(new Object[][] {
            {new Manager(Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.ACTION_PREFIX,
                    Audio471013_PlaylistManager.EXTRA_PREFIX, Audio471013_PlaylistManager::setCurrentPlaylist,
                    Audio471013_PlaylistManager::getCurrentPlaylist, Audio471013_PlaylistManager::createLoadIntent,
                    Audio471013_PlaylistManager::getStatus, Arrays.asList(Audio471013_PlaylistManager::isLoadingOrExpanding,
                    Audio471013_PlaylistManager::isExpanding, Audio471013_PlaylistManager::isSavingOrExpanding),
                    "description", "author", "category", "coverUri")},
            {new Manager(Audio472452_PlaylistManager.class, Audio472452_PlaylistManager.getPrefix(),
                    "com.sampledev.martingarrixofflinealbums.PlaylistManager.extra.", Audio472452_PlaylistManager::setCurrentPlaylist,
                    Audio472452_PlaylistManager::getCurrentPlaylist, Audio472452_PlaylistManager::createLoadIntent,
                    Audio472452_PlaylistManager::readStatus, Arrays.asList(Audio472452_PlaylistManager::isLoadingOrExpanding,
                    Audio472452_PlaylistManager::isExpanding, Audio472452_PlaylistManager::isSavingOrExpanding),
                    "pathPrefix", "pathSuffix", "defaultTrackType", "defaultDescription")},
            {new Manager(Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getActionPrefix(),
                    "com.sampledev.martingarrixofflinealbums.PlaylistManager.extra.", Audio472455_PlaylistManager::setCurrentPlaylist,
                    Audio472455_PlaylistManager::getCurrentPlaylist, Audio472455_PlaylistManager::createLoadIntent,
                    Audio472455_PlaylistManager::readStatus, Arrays.asList(Audio472455_PlaylistManager::isLoadingOrExpanding,
                    Audio472455_PlaylistManager::isExpanding, Audio472455_PlaylistManager::isSavingOrExpanding),
                    "filesInfo", "descriptionsInfo", "titlesInfo", "typesInfo")},
            {new Manager(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getActionPrefix(),
                    "com.draderen.martingarrixofflinealbums.PlaylistManager.extra.", Audio472457_PlaylistManager::setCurrentPlaylist,
                    Audio472457_PlaylistManager::getCurrentPlaylist, Audio472457_PlaylistManager::createLoadIntent,
                    Audio472457_PlaylistManager::getStatus, Arrays.asList(Audio472457_PlaylistManager::isLoading,
                    Audio472457_PlaylistManager::isExpanding, Audio472457_PlaylistManager::isSavingOrExpanding),
                    "author", "artist", "description", "album")},
            {new Manager(Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.getActionPrefix(),
                    "com.draderen.martingarrixofflinealbums.PlaylistManager.extra.", Audio472459_PlaylistManager::setCurrentPlaylist,
                    Audio472459_PlaylistManager::getCurrentPlaylist, Audio472459_PlaylistManager::createLoadIntent,
                    Audio472459_PlaylistManager::readStatus, Arrays.asList(Audio472459_PlaylistManager::isLoadingOrExpanding,
                    Audio472459_PlaylistManager::isExpanding, Audio472459_PlaylistManager::isSavingOrExpanding),
                    "creator", "image", "annotation", "location")},
            {new Manager(Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.getActionPrefix(),
                    "com.example.martingarrixofflinealbums.PlaylistManager.extra.", Audio472461_PlaylistManager::setCurrentPlaylist,
                    Audio472461_PlaylistManager::getCurrentPlaylist, Audio472461_PlaylistManager::createLoadIntent,
                    Audio472461_PlaylistManager::getStatus, Arrays.asList(Audio472461_PlaylistManager::isLoading,
                    Audio472461_PlaylistManager::isExpanding, Audio472461_PlaylistManager::isSavingOrExpanding),
                    "description", "date", "creator", "image")},
        });
    }

    private final Manager manager;
    /**
     * Filled by the receiver registered in setUp and cleared by each run.
     */
    private final List<String> events = new ArrayList<>();
    private Host host;

    public PlaylistManagerTest(Manager manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() {
        // Made first: its constructor drops the LocalBroadcastManager instance, so the receiver
        // below registers on a fresh one and receivers from earlier tests hear nothing.
        host = new Host();
        // Both static playlists start empty, so no test sees the previous test's result.
        manager.setCurrent.accept(null);
        AudioService.onPlaylistLoaded(null);
        IntentFilter filter = new IntentFilter();
        // A broadcast action is the action prefix, then broadcast., then one of these events.
        for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(manager.actions + "broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the event and any status; for example, prefix plus
                // broadcast.PLAYLIST_NOT_LOADED with STATUS STALE becomes PLAYLIST_NOT_LOADED
                // STALE.
                String status = intent.getStringExtra(manager.extras + "STATUS");
                events.add(intent.getAction().substring(manager.actions.length() + "broadcast.".length())
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private Intent intent(String action) {
        // Explicit component, so Host.start can find the service class from it.
        return new Intent(manager.actions + "action." + action, null, Host.app(), manager.type);
    }

    private Intent expandIntent(String file) {
        // All managers expand the same album's resource arrays; SAVE_AFTER_EXPANDING makes a save
        // follow, and file may be null to test a save with no name.
        return intent("EXPAND")
                .putExtra(manager.extras + "FILES_RES_ID", R.array.album_471013_files)
                .putExtra(manager.extras + "TITLES_RES_ID", R.array.album_471013_titles)
                .putExtra(manager.extras + "DESCRIPTIONS_RES_ID", R.array.album_471013_descriptions)
                .putExtra(manager.extras + "TRACK_TYPES_RES_ID", R.array.album_471013_track_types)
                .putExtra(manager.extras + "FILENAME", file)
                .putExtra(manager.extras + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs the intents as Android would and returns the broadcasts they gave. */
    private List<String> run(Intent... intents) {
        // The same list is returned every time, so check a result before the next run clears it.
        events.clear();
        for (Intent intent : intents) {
            // All intents are handed over before draining, so they queue together on the worker.
            host.start(intent);
        }
        host.drain();
        return events;
    }

    /** A template whose every descriptive field holds its own name. */
    private static Playlist template() throws IllegalAccessException {
        // id and title get fixed values, which the tests check survive expansion and loading.
        Playlist template = new Playlist("album-id", "Album title");
        for (Field field : stringFields()) {
            // Each field holds its own name, so after expansion a field either shows that name,
            // because it was copied, or does not.
            field.set(template, field.getName());
        }
        return template;
    }

    private static List<Field> stringFields() {
        List<Field> fields = new ArrayList<>();
        for (Field field : Playlist.class.getDeclaredFields()) {
            // id and title are left out because template sets them separately.
            if (field.getType() == String.class && !field.getName().equals("id") && !field.getName().equals("title")) {
                fields.add(field);
            }
        }
        return fields;
    }

    @Test
    public void expandsSavesAndLoads() throws ReflectiveOperationException {
        Playlist template = template();
        manager.setCurrent.accept(template);
        // AudioService also plays the template, so the assertSame below proves that playback moved
        // to the expansion.
        AudioService.onPlaylistLoaded(template);

        // One expand intent gives exactly an expansion followed by a save.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent(FILE)));
        Playlist expanded = manager.current.get();
        assertEquals("album-id", expanded.id);
        assertEquals("Album title", expanded.title);
        for (Field field : stringFields()) {
            // Only the fields in copies carry over; every other String field of the expansion must
            // be null.
            assertEquals(field.getName(), manager.copies.contains(field.getName()) ? field.getName() : null, field.get(expanded));
        }
        // Managers that copy pathPrefix wrap each path and fill in the default description, so
        // 471013_01.mp3 becomes pathPrefix471013_01.mp3pathSuffix; the others keep the bare path
        // and an empty description.
        boolean affixed = manager.copies.contains("pathPrefix");
        AudioItem first = expanded.tracks.get(0);
        assertEquals(affixed ? "pathPrefix471013_01.mp3pathSuffix" : "471013_01.mp3", first.path);
        assertEquals(affixed ? "defaultDescription" : "", first.description);
        assertEquals("audio/mpeg", first.type);
        assertSame("playback uses the expansion", expanded, AudioService.getPlaylist());

        // Clearing the current playlist makes the load below rebuild it from the saved file.
        manager.setCurrent.accept(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(manager.loadIntent.apply(Host.app(), FILE)));
        Playlist loaded = manager.current.get();
        assertEquals("album-id", loaded.id);
        // The album has three tracks, and each track's toString gives its title.
        assertArrayEquals(new String[] {"Track 1", "Track 2", "Track 3"},
                loaded.tracks.stream().map(AudioItem::toString).toArray());
        // The first copied field must round-trip through the file.
        assertEquals(manager.copies.get(0), Playlist.class.getDeclaredField(manager.copies.get(0)).get(loaded));
        assertEquals(PlaylistStatus.FRESH, manager.status.apply(Host.app()));
        assertSame(loaded, AudioService.getPlaylist());
    }

    @Test
    public void loadsReportWhyNothingLoaded() throws IOException, IllegalAccessException {
        // This first load fails with an ERROR broadcast; with a usable name but no file on disk,
        // the manager reports NOT_FOUND instead.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), run(manager.loadIntent.apply(Host.app(), "")));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(manager.loadIntent.apply(Host.app(), FILE)));

        // A file that exists but does not parse gives ERROR_LOADING, and that value is also stored
        // as the status.
        try (FileOutputStream out = Host.app().openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes());
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(manager.loadIntent.apply(Host.app(), FILE)));
        assertEquals(PlaylistStatus.ERROR_LOADING, manager.status.apply(Host.app()));

        manager.setCurrent.accept(template());
        // Saves the template so that a readable file exists for the age check.
        run(intent("SAVE").putExtra(manager.extras + "FILENAME", FILE));
        File saved = Host.app().getFileStreamPath(FILE);
        // Back-dates the file to twice the age allowed below; assertTrue catches a failed
        // setLastModified, which returns false.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 86_400_000L));
        // With MAX_AGE_MILLISECS set, a file older than that is reported STALE rather than loaded.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(intent("LOAD")
                .putExtra(manager.extras + "FILENAME", FILE)
                .putExtra(manager.extras + "MAX_AGE_MILLISECS", 86_400_000L)));
    }

    @Test
    public void expandAndSaveNeedAPlaylistAndAFile() throws IllegalAccessException {
        // Expanding with no current playlist fails, and so does saving with none.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(expandIntent(FILE)));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(intent("SAVE").putExtra(manager.extras + "FILENAME", FILE)));
        manager.setCurrent.accept(template());
        // With a playlist but no FILENAME extra, saving still fails.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(intent("SAVE")));
        // Expansion succeeds with a null file name; only the save after it fails.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "ERROR ERROR_SAVING"), run(expandIntent(null)));
    }

    @Test
    public void cancelEndsTheLoadAndExpansionUnderWay() throws IllegalAccessException {
        Playlist template = template();
        manager.setCurrent.accept(template);
        // The worker is held while the load and the expansion are handed over, then the cancel.
        IntentService service = host.start(intent("NONE"));
        CountDownLatch release = new CountDownLatch(1);
        // Posted behind the NONE intent, this task waits on the latch; an interrupt ends the wait
        // and restores the interrupt flag.
        new Handler(ReflectionHelpers.<Looper>getField(service, "mServiceLooper")).post(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        host.start(manager.loadIntent.apply(Host.app(), FILE));
        host.start(expandIntent(FILE));
        host.start(intent("CANCEL"));
        // Released only after CANCEL has been handed over, so neither job has begun when the
        // cancel arrives.
        release.countDown();
        // run with no intents only drains; both jobs report cancelled, the load first, and no save
        // follows.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), run());
        // The stored status is the last cancellation, and the current playlist is still the same
        // template object.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(Host.app()));
        assertSame(template, manager.current.get());
    }

    @Test
    public void statusHelpersReadTheStoredStatus() {
        // Before any status is stored, the reader returns UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, manager.status.apply(Host.app()));
        // The preferences name is the action prefix without its final character.
        String prefs = manager.actions.substring(0, manager.actions.length() - 1);
        // Each row holds a stored STATUS and the three helpers' answers in list order; for
        // example, EXPANDING makes all three true and SAVED makes none true.
        String[][] cases = {{"LOADING", "true false false"}, {"EXPANDING", "true true true"},
                {"SAVING", "false false true"}, {"SAVED", "false false false"}};
        for (String[] c : cases) {
            // commit writes synchronously, so the readers see the new value at once.
            Host.app().getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", c[0]).commit();
            assertEquals(PlaylistStatus.valueOf(c[0]), manager.status.apply(Host.app()));
            StringBuilder answers = new StringBuilder();
            for (Predicate<ContextWrapper> helper : manager.loadingExpandingSaving) {
                answers.append(answers.length() > 0 ? " " : "").append(helper.test(Host.app()));
            }
            // The status is the failure message, so a mismatch names its row.
            assertEquals(c[0], c[1], answers.toString());
        }
    }
}

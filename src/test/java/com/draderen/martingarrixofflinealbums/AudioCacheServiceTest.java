/*
 * Drives AudioCacheService through its bound AudioCacheApi and through start intents. A local
 * HttpServer on an ephemeral port provides four endpoints: a normal song, a 404, an HTML page, and
 * a download that stalls after 1000 bytes until released. Local broadcasts other than
 * STATUS_CHANGE are collected into events as the name after the broadcast prefix plus any FILE
 * extra, and drained() runs pending host work before returning and clearing them. select() and
 * downloaded() put each test on a known cache file with an empty event list. Results are checked
 * against the API, files on disk, cache files reread with AudioCacheLoader, and shared
 * preferences.
 */
package com.draderen.martingarrixofflinealbums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AudioCacheService started and bound as a client would, with the services it starts hosted and
 * its downloads served over real HTTP from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for the service's action, broadcast and extra names; the receiver strips BROADCAST
     * to get a bare event name.
     */
    private static final String ACTION = "com.example.martingarrixofflinealbums.AudioCache.action.";
    private static final String BROADCAST = "com.example.martingarrixofflinealbums.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.martingarrixofflinealbums.extra.";
    /**
     * A static body refilled with 7s in setUp; its last progress value must equal its length,
     * 150000.
     */
    private static final byte[] SONG = new byte[150_000];

    private HttpServer server;
    /**
     * Counts hits on the song endpoint, so tests can prove that a queued or cached URL was fetched
     * only once.
     */
    private final AtomicInteger songRequests = new AtomicInteger();
    /**
     * Volatile because the server's handler thread writes it and the test thread reads it.
     */
    private volatile String acceptHeader;
    /**
     * slowStarted tells the test that the first 1000 bytes are out; slowRelease lets the handler
     * send the rest.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);

    private Host host;
    private AudioCacheService service;
    private AudioCacheApi api;
    /** The service's broadcasts but STATUS_CHANGE, each as its event name and FILE extra. */
    private final List<String> events = new ArrayList<>();

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        Arrays.fill(SONG, (byte) 7);
        // Port 0 lets the system pick a free port; url() reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            songRequests.incrementAndGet();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares the full 150000 bytes, so the client sees a fixed-length body.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.createContext("/missing.mp3", exchange -> {
            // A length of -1 means no response body, so only the 404 status reaches the client.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            byte[] page = "<html></html>".getBytes();
            // A 200 answer with an HTML content type, which the service must reject even though
            // the request succeeded.
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, 1000);
                out.flush();
                slowStarted.countDown();
                // Waits at most 10 seconds, so a test that never releases the handler cannot leave
                // it blocked indefinitely.
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(SONG, 1000, SONG.length - 1000);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();

        host = new Host();
        // The service is started with the START action first, then bound with the same intent to
        // get the API object.
        Intent start = new Intent(ACTION + "START", null, Host.app(), AudioCacheService.class);
        service = host.start(start);
        api = ((ServiceBinder<AudioCacheApi>) service.onBind(start)).getService();
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String file = intent.getStringExtra(EXTRA + "FILE");
                // For example, an ERROR broadcast whose FILE extra is "HTTP 404 Not Found" is
                // recorded as "ERROR HTTP 404 Not Found"; an absent or empty FILE adds nothing.
                events.add(intent.getAction().substring(BROADCAST.length()) + (file != null && !file.isEmpty() ? " " + file : ""));
            }
        }, filter("LOADED", "SAVED", "CANCELLED", "ERROR", "DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE"));
    }

    private static IntentFilter filter(String... events) {
        IntentFilter filter = new IntentFilter();
        for (String event : events) {
            filter.addAction(BROADCAST + event);
        }
        // Adding the default category lets broadcasts that carry it still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @After
    public void tearDown() {
        // Releases a stalled slow handler, so its thread isn't left waiting when the server stops.
        slowRelease.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void select(String cacheFile) {
        api.selectCache(cacheFile);
        // Drains so that loading the selected file finishes, then drops its broadcasts so the test
        // sees only its own.
        host.drain();
        events.clear();
    }

    /** Selects the cache file and downloads the song into it. */
    private String downloaded(String cacheFile) {
        select(cacheFile);
        String song = url("song.mp3");
        api.download(song);
        drained();
        return song;
    }

    private List<String> drained() {
        host.drain();
        // Copied before clearing, so the caller keeps a stable list.
        List<String> seen = new ArrayList<>(events);
        events.clear();
        return seen;
    }

    private List<Intent> autoplays() {
        List<Intent> fired = new ArrayList<>();
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            // Only intents from the test's own autoplay PendingIntent count.
            if ("test.AUTOPLAY".equals(intent.getAction())) {
                fired.add(intent);
            }
        }
        return fired;
    }

    /** A service intent for the URL, as a client starts one. */
    private static Intent command(String action, String url) {
        return new Intent(ACTION + action, null, Host.app(), AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url);
    }

    private static PendingIntent autoplay() {
        // An immutable broadcast that the tests expect the service to fire once per finished
        // download.
        return PendingIntent.getBroadcast(Host.app(), 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void downloadsIntoTheCacheAndSavesIt() throws IOException {
        select("albums.cache");
        // The service's notification, as each progress broadcast leaves it (the service hears them first).
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Integer> progress = new ArrayList<>();
        IntentFilter progressFilter = new IntentFilter("com.example.martingarrixofflinealbums.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the progress the notification holds at the moment each progress broadcast
                // arrives.
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification)
                        .extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, progressFilter);
        String song = url("song.mp3");
        assertTrue(api.startDownload(song, false, true, autoplay()));
        // The repeat request while the download is queued returns true but causes no second
        // request, as songRequests shows below.
        assertTrue("a second request while queued", api.download(song));
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), drained());

        assertEquals(1, songRequests.get());
        // The service asks only for audio types in its Accept header.
        assertEquals("audio/*", acceptHeader);
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(song).status);
        assertTrue(api.isInCache(song));
        File file = new File(api.getFilePath(song));
        // The file lands directly in the cache directory, not in a subfolder.
        assertEquals(new File(AudioCacheMap.getDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(1, autoplays().size());
        // Progress is counted in bytes: the last value equals 150000, the full body.
        assertEquals(SONG.length, (int) progress.get(progress.size() - 1));
        // Rereading the file from disk shows that SAVED followed a real write.
        assertTrue("saved", AudioCacheLoader.read(Host.app(), "albums.cache").isInCache(song));

        assertTrue(api.download(song));
        // A cached URL is answered from the cache, with no DOWNLOADING broadcast and no new
        // request.
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), drained());
        assertEquals(1, songRequests.get());
    }

    @Test
    public void aDownloadAfterAnAlreadyCachedRequestIsSavedAndLeavesTheForeground() throws IOException {
        select("counter.cache");
        // Distinct query strings give two cache keys served by the same handler.
        String a = url("song.mp3?a");
        String b = url("song.mp3?b");
        api.download(a);
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), drained());
        api.download(a);
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), drained());

        api.download(b);
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), drained());
        assertTrue(AudioCacheLoader.read(Host.app(), "counter.cache").isInCache(b));
        // Once b's download is saved, the service must have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadReportsWhy() {
        select("albums.cache");
        // Start intents go straight to the service, bypassing the API.
        host.start(command("DOWNLOAD", url("missing.mp3")));
        host.start(command("DOWNLOAD", url("page.mp3")));
        List<String> seen = drained();
        assertEquals(CacheItem.Status.ERROR, api.getItem(url("missing.mp3")).status);
        assertEquals(CacheItem.Status.ERROR, api.getItem(url("page.mp3")).status);
        // The ERROR broadcast's FILE extra carries the HTTP status line or the rejection reason.
        assertTrue(seen.toString(), seen.contains("ERROR HTTP 404 Not Found"));
        assertTrue(seen.toString(), seen.contains("ERROR Unacceptable content type text/html; charset=utf-8"));
        // The rejected HTML body must not remain as a cache file.
        assertFalse(new File(api.getFilePath(url("page.mp3"))).exists());
    }

    @Test
    public void aCancelledDownloadStops() throws InterruptedException {
        select("albums.cache");
        String slow = url("slow.mp3");
        api.download(slow);
        // Starts the queued download intent by hand, so the test can wait on slowStarted while the
        // body is only part sent.
        host.start(shadowOf(Host.app()).getNextStartedService());
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        api.cancelDownload(slow);
        // Delivers the cancel request the API queued while the transfer was stalled.
        host.start(shadowOf(Host.app()).getNextStartedService());
        // Lets the handler finish writing, so neither side stays blocked before the drain.
        slowRelease.countDown();
        host.drain();
        assertEquals(CacheItem.Status.CANCELLED, api.getItem(slow).status);
        assertFalse(api.isInCache(slow));
        // No file may remain at the item's path.
        assertFalse(new File(api.getFilePath(slow)).exists());
    }

    @Test
    public void deletingAnItemRemovesItsFile() throws InterruptedException {
        String song = downloaded("albums.cache");
        File file = new File(api.getFilePath(song));

        host.start(command("DELETE", song));
        // Deletion finishes asynchronously, so the test waits for its broadcast.
        host.await(() -> events.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(api.isInCache(song));
        // A deleted item reports READY, the same status an untracked URL reports.
        assertEquals(CacheItem.Status.READY, api.getItem(song).status);
    }

    @Test
    public void savesOnlyWhatChangedWhenAskedSoAndLoads() throws InterruptedException {
        downloaded("albums.cache");
        Intent saveIfChanged = new Intent(ACTION + "SAVE_CACHE", null, Host.app(), AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);

        host.start(saveIfChanged);
        // Nothing has changed since the download's own save, so no SAVED is sent.
        assertEquals(Arrays.asList(), drained());
        Thread.sleep(5); // a change is one made after the last save's millisecond
        // Creating a status for a new URL counts as a change.
        api.setItemStatus(url("other.mp3"), CacheItem.Status.QUEUED);
        host.start(saveIfChanged);
        assertEquals(Arrays.asList("SAVED"), drained());
        // Without ONLY_IF_CHANGED, a save always happens.
        host.start(new Intent(ACTION + "SAVE_CACHE", null, Host.app(), AudioCacheService.class));
        assertEquals(Arrays.asList("SAVED"), drained());
        host.start(new Intent(ACTION + "LOAD_CACHE", null, Host.app(), AudioCacheService.class));
        assertEquals(Arrays.asList("LOADED"), drained());
        // Reloading from the file keeps the downloaded song.
        assertTrue(api.isInCache(url("song.mp3")));
    }

    @Test
    public void selectingACacheFileBringsBackItsItems() {
        String song = downloaded("first.cache");
        api.selectCache("second.cache");
        // Switching files saves the current one first; the second file does not exist yet, and
        // that is reported as ERROR.
        assertEquals("the first is saved, the second is new", Arrays.asList("SAVED", "ERROR"), drained());
        assertFalse(api.isTracked(song));

        // A new process: nothing registered, the files remain.
        host = new Host();
        Intent start = new Intent(ACTION + "START", null, Host.app(), AudioCacheService.class);
        @SuppressWarnings("unchecked")
        AudioCacheApi fresh = ((ServiceBinder<AudioCacheApi>) host.<AudioCacheService>start(start).onBind(start)).getService();
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add("LOADED");
            }
        }, filter("LOADED"));
        // Selecting the first file again in the fresh service loads it from disk, which brings the
        // song back.
        fresh.selectCache("first.cache");
        assertEquals(Arrays.asList("LOADED"), drained());
        assertTrue(fresh.isInCache(song));
    }

    @Test
    public void mergingTakesAnotherFilesItemsAndDeletesIt() throws InterruptedException {
        String song = downloaded("old.cache");
        select("current.cache");
        // getFileStreamPath gives the place the cache file was written, so its deletion can be
        // watched.
        File old = Host.app().getFileStreamPath("old.cache");
        assertTrue(old.exists());

        // Merges old.cache's items into the current map, which arrives as LOADED, and then deletes
        // old.cache.
        api.mergeAndDelete("old.cache");
        assertEquals(Arrays.asList("LOADED"), drained());
        assertTrue(api.isInCache(song));
        // The delete happens later, so the test waits for it.
        host.await(() -> !old.exists());
        api.mergeAndDelete("missing.cache");
        assertEquals("a missing file is only flagged", Arrays.asList(), drained());

        for (String merged : new String[] {"old.cache", "missing.cache"}) {
            // Both the merged file and the missing file are flagged under a notfound_ key, for
            // example notfound_old.cache.
            assertTrue(Host.app().getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                    .getBoolean("notfound_" + merged, false));
        }
        api.mergeAndDelete("old.cache");
        // No service start means the flag stops the request before it is sent.
        assertNull("a flagged file is not asked for again", shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws IOException {
        select("first.cache");
        String song = url("song.mp3");
        api.startDownload(song, false, true, autoplay());
        // Captures the download intent while first.cache is selected and delivers it only after
        // switching to second.cache.
        Intent download = shadowOf(Host.app()).getNextStartedService();
        select("second.cache");

        host.start(download);
        assertEquals("DOWNLOADED", drained().get(0));
        assertEquals(1, autoplays().size());
        // The item was written to first.cache, not to the map now current.
        assertFalse(api.isTracked(song));
        AudioCacheMap first = AudioCacheLoader.read(Host.app(), "first.cache");
        assertTrue(first.isInCache(song));
        // The downloaded file itself exists at the path first.cache records.
        assertTrue(new File(first.getFilePath(song)).exists());
    }

    @Test
    public void itemSettersAndQueriesUseTheCurrentMap() {
        select("albums.cache");
        List<String> changes = new ArrayList<>();
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each entry is the FILE extra, here the URL, followed by the STATUS extra, for
                // example the song URL then QUEUED.
                changes.add(intent.getStringExtra(EXTRA + "FILE") + " " + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter("STATUS_CHANGE"));
        String song = url("song.mp3");
        assertFalse(api.isTracked(song));
        assertEquals(CacheItem.Status.READY, api.getItem(song).status);

        api.setItemStatus(song, CacheItem.Status.QUEUED);
        // Setting the same status twice must broadcast only once.
        api.setItemStatus(song, CacheItem.Status.QUEUED);
        // The progress and flag setters send no STATUS_CHANGE, as the single expected entry shows.
        api.setItemProgress(song, 40);
        api.setItemFlag(song, true);
        drained();
        assertEquals("one change is told once", Arrays.asList(song + " QUEUED"), changes);
        assertTrue(api.isTracked(song));
        assertEquals(40, api.getItem(song).progress);
        assertFalse("downloaded, but with no file", api.isInCache(song));
        // An item with no path answers with an empty string, not null.
        assertEquals("", api.getFilePath(song));
    }

    @Test
    public void aMergedMapDeletesTheFileItReplaces() throws IOException, InterruptedException {
        List<String> deleted = new ArrayList<>();
        // The listener records each deletion the map reports as the URL, a space, and the success
        // flag.
        AudioCacheMap mine = new AudioCacheMap((url, path, success) -> deleted.add(url + " " + success));
        // theirs has no deletion listener; only deletions reported by mine are checked.
        AudioCacheMap theirs = new AudioCacheMap(null);
        String song = url("song.mp3");
        // Two URLs ending in the same file name must still get different paths.
        assertNotEquals(mine.createFilePath(song), mine.createFilePath(url("other/song.mp3")));
        File old = new File(Host.app().getFilesDir(), "old.mp3");
        assertTrue(old.createNewFile());
        // mine points the song at a real file under the app's files directory, which the merge
        // replaces.
        mine.setFilePath(song, old.getPath());
        theirs.setFilePath(song, mine.createFilePath(song));
        theirs.setDownloaded(song, true);

        // theirs wins: its path and downloaded state are taken, and mine's old file is deleted and
        // reported to the listener with true.
        mine.mergeFrom(theirs);
        assertEquals(theirs.getFilePath(song), mine.getFilePath(song));
        assertTrue(mine.isInCache(song));
        // Deletion is asynchronous, so the test waits for the listener.
        host.await(() -> !deleted.isEmpty());
        assertEquals(Arrays.asList(song + " true"), deleted);
        assertFalse(old.exists());
    }
}

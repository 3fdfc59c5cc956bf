/*
 * Runs one album screen. On create it registers for the playlist manager's local broadcasts and
 * asks the manager to load the album file. The receiver then seeds and expands a fresh playlist,
 * reports an error, or fills the list from the manager's current playlist. A tap starts a tag read
 * on a single worker thread, raced against a main-thread timeout. Whichever of answer, timeout or
 * failure comes first fills the subclass's info fields and shows dialog 2, and the request token
 * turns the others into no-ops. Subclasses supply the manager, resource ids and callback objects,
 * and the static helpers are how those callbacks reach the shared state.
 */
package com.draderen.martingarrixofflinealbums;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One album's screen: its cover and its track list, built through the album's playlist manager.
 * Tapping a track shows its tags (dialog 2, after the progress dialog 3); long-pressing it edits
 * its title. Each album names its manager and resources and creates its own callback objects.
 */
abstract class AlbumActivity extends Activity {
    /** How long a track's tags may take before its info is shown without them. */
    static final long TRACK_INFO_TIMEOUT_MS = 5000;

    /**
     * Service class that every manager intent is addressed to, with actions formed as actionPrefix
     * + "action." + name.
     */
    private final Class<?> manager;
    /**
     * Start of every action sent or received; the receiver strips it plus "broadcast." to get the
     * bare event name.
     */
    private final String actionPrefix;
    /**
     * Prepended to every extra key, e.g. extraPrefix + "FILENAME" or extraPrefix + "STATUS".
     */
    private final String extraPrefix;
    private final int coverId;
    /**
     * Array resource ids sent with the EXPAND request when no saved playlist exists; this one and
     * the next three travel under the matching _RES_ID extras.
     */
    private final int filesId;
    private final int titlesId;
    private final int descriptionsId;
    private final int trackTypesId;

    /** Reads track tags off the UI thread, one track at a time. */
    final ExecutorService tagReader = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler: the timeout and every worker answer are posted here, so the reads and
     * writes of infoRequest and infoTimeout in this class happen on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Backed by a growable ArrayList so showTracks can clear and refill it; it is created in
     * onCreate and is null before then.
     */
    private ArrayAdapter<AudioItem> adapter;
    /** The fallback posted for the info request under way, or null. */
    private Runnable infoTimeout;
    /** The info request whose answer is awaited, or null once it is forgotten. */
    private Object infoRequest;

    /**
     * Receives only the four events registered in onCreate; PLAYLIST_LOADED and PLAYLIST_EXPANDED
     * both take the last branch.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With prefix "p.", the action "p.broadcast.ERROR" yields "ERROR"; this works only
            // because the filter admits nothing but these prefixed actions.
            String event = intent.getAction().substring(actionPrefix.length() + "broadcast.".length());
            if ("PLAYLIST_NOT_LOADED".equals(event)) {
                // No saved playlist: a fresh Playlist, keyed by the class's simple name and titled
                // with the screen title, becomes current before the manager is asked to expand it
                // from the resource arrays and save it.
                setCurrentPlaylist(new Playlist(albumId(), getTitle().toString()));
                startService(managerIntent("EXPAND")
                        .putExtra(extraPrefix + "FILES_RES_ID", filesId)
                        .putExtra(extraPrefix + "TITLES_RES_ID", titlesId)
                        .putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", descriptionsId)
                        .putExtra(extraPrefix + "TRACK_TYPES_RES_ID", trackTypesId)
                        .putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true));
            } else if ("ERROR".equals(event)) {
                // The manager's STATUS extra fills the placeholder in the error string.
                Toast.makeText(AlbumActivity.this,
                        getString(R.string.playlist_error, intent.getStringExtra(extraPrefix + "STATUS")),
                        Toast.LENGTH_LONG).show();
            } else {
                showTracks();
            }
        }
    };

    /**
     * Stores the per-album settings; each subclass's public no-argument constructor passes its
     * constants here, because the system creates activities without arguments.
     */
    AlbumActivity(Class<?> manager, String actionPrefix, String extraPrefix, int coverId,
                  int filesId, int titlesId, int descriptionsId, int trackTypesId) {
        this.manager = manager;
        this.actionPrefix = actionPrefix;
        this.extraPrefix = extraPrefix;
        this.coverId = coverId;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.trackTypesId = trackTypesId;
    }

    /** The manager's own load intent for the album file. */
    abstract Intent createLoadIntent(String filename);

    /**
     * Store and read the album's current playlist through the manager; showTracks reads it after
     * each load or expand broadcast.
     */
    abstract void setCurrentPlaylist(Playlist playlist);

    /**
     * May return null, in which case showTracks leaves the list empty.
     */
    abstract Playlist getCurrentPlaylist();

    /**
     * Called on every long press, so each edit dialog gets a listener bound to the pressed item.
     */
    abstract DialogHost.OnDialogResultListener editListener(AudioItem item);

    /**
     * Its onTrackInfo runs on the main thread when the read succeeds while its request is still
     * current.
     */
    abstract OnTrackInfoListener infoListener(AudioItem item);

    /** Shows the info without tags when they take too long. */
    abstract Runnable infoFallback(AudioItem item);

    /**
     * Run on the main thread after the timer is stopped and the request forgotten, when the file's
     * tags can't be read.
     */
    abstract Runnable infoFailure();

    /** The info fields that dialog 2 shows. */
    abstract String[] infoFields();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album);
        ((ImageView) findViewById(R.id.cover)).setImageResource(coverId);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView tracks = findViewById(R.id.tracks);
        tracks.setAdapter(adapter);
        // A tap reads the tapped item's tags; a long press opens the text dialog prefilled with
        // the item's current title.
        tracks.setOnItemClickListener((list, view, position, id) -> showTrackInfo(adapter.getItem(position)));
        tracks.setOnItemLongClickListener((list, view, position, id) -> {
            AudioItem item = adapter.getItem(position);
            DialogHost.showTextDialog(this, R.string.edit_track, item.title, editListener(item));
            // Returning true consumes the long press so the item click does not fire as well.
            return true;
        });

        IntentFilter filter = new IntentFilter();
        // Registers exactly the four events the receiver handles.
        for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(actionPrefix + "broadcast." + event);
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT match as well; intents with no category
        // match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request below, so no answer to that request can arrive
        // unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Asks the manager to load "<simple class name>.playlist", e.g. "Audio471013.playlist".
        startService(createLoadIntent(playlistFile()));
    }

    @Override
    protected void onDestroy() {
        // Unregisters first so no broadcast reaches a destroyed screen, then cancels a pending
        // timeout and interrupts the tag worker, whose queued reads are discarded.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        stopInfoTimer(this);
        tagReader.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Lists the subclass's info fields in array order, one per line, skipping null or empty
        // ones; e.g. title "Intro", four empty fields and path "a.mp3" give "Intro\na.mp3".
        if (id == 2) {
            List<String> shown = new ArrayList<>();
            for (String field : infoFields()) {
                if (!TextUtils.isEmpty(field)) {
                    shown.add(field);
                }
            }
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(TextUtils.join("\n", shown))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // Indeterminate wait shown while tags are read; the answer, timeout and failure paths each
        // remove it.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The subclass's simple name, e.g. "Audio471013"; it keys the fresh playlist and names the
     * album file.
     */
    private String albumId() {
        return getClass().getSimpleName();
    }

    private String playlistFile() {
        return albumId() + ".playlist";
    }

    /**
     * Explicit intent to the manager service that always carries the album file name.
     */
    private Intent managerIntent(String action) {
        return new Intent(actionPrefix + "action." + action, null, this, manager)
                .putExtra(extraPrefix + "FILENAME", playlistFile());
    }

    private void showTracks() {
        Playlist playlist = getCurrentPlaylist();
        // Cleared before refilling so a repeated broadcast does not duplicate tracks.
        adapter.clear();
        if (playlist != null) {
            adapter.addAll(playlist.tracks);
        }
    }

    /**
     * Shows the progress dialog and reads the track's tags on the worker; the answer goes to the
     * album's listener unless the fallback ran first. A relative path is in the music folder.
     */
    private void showTrackInfo(AudioItem item) {
        // The progress dialog goes up before any work starts, so every outcome has one to remove.
        showDialog(3);
        OnTrackInfoListener listener = infoListener(item);
        Runnable failure = infoFailure();
        // A new tap replaces the stored fallback and request, so only the latest request's answer
        // is delivered.
        infoTimeout = infoFallback(item);
        handler.postDelayed(infoTimeout, TRACK_INFO_TIMEOUT_MS);
        // Fresh identity token: the posted answer compares by reference, so a fallback that clears
        // infoRequest or a later tap that replaces it makes this answer a no-op.
        Object request = new Object();
        infoRequest = request;
        File file = new File(item.path);
        // Absolute paths are used as given; a relative one such as "a.mp3" resolves under
        // AudioCacheMap.getDirectory().
        String path = file.isAbsolute() ? file.getPath() : new File(AudioCacheMap.getDirectory(), item.path).getPath();
        tagReader.execute(() -> {
            // Runs on the worker; the result goes back to the main thread before any shared state
            // is checked.
            TrackInfo info = readTags(path);
            handler.post(() -> {
                if (infoRequest != request) {
                    return;
                }
                // On success the album's listener stops the timer and forgets the request itself;
                // on failure this branch does both before running the failure action.
                if (info != null) {
                    listener.onTrackInfo(info);
                } else {
                    stopInfoTimer(this);
                    forgetInfoRequest(this);
                    failure.run();
                }
            });
        });
    }

    /** The track's tags, or null when its file can't be read. */
    private static TrackInfo readTags(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any RuntimeException from opening or reading the file is turned into null, which the
            // caller treats as a failure.
            retriever.setDataSource(path);
            return new TrackInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Released on every path, including failure, so the retriever is not left holding
                // the file.
                retriever.release();
            } catch (IOException ignored) {
                // nothing was left open
            }
        }
    }

    /** The edit dialog's OK: the track takes the new title and the album is saved. */
    static void renameTrack(AlbumActivity activity, AudioItem item, TrackData data) {
        // Changes the shared AudioItem in place, so the playlist holding it sees the new title;
        // the list is redrawn and SAVE asks the manager to write the album file.
        item.title = data.title;
        activity.adapter.notifyDataSetChanged();
        activity.startService(activity.managerIntent("SAVE"));
    }

    /** Removes dialog 2, so that showDialog(2) builds it from the fields just set. */
    static void removeInfoDialog(AlbumActivity activity) {
        activity.removeDialog(2);
    }

    /** Stops the info timer. */
    static void stopInfoTimer(AlbumActivity activity) {
        // Cancels the pending fallback, so a late timeout cannot fire for a request already
        // answered.
        activity.handler.removeCallbacks(activity.infoTimeout);
        activity.infoTimeout = null;
    }

    /** Forgets the info request under way, so a late answer is dropped. */
    static void forgetInfoRequest(AlbumActivity activity) {
        activity.infoRequest = null;
    }
}

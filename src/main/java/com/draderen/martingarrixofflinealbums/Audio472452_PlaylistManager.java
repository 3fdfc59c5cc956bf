package com.draderen.martingarrixofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Requests are handled one at a time on the IntentService worker thread. A cancel request is acted
 * on in onStartCommand on the main thread, so it can reach an operation that is already running.
 */
public class Audio472452_PlaylistManager extends IntentService {
    public Audio472452_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio472452_PlaylistManager");
    }

    private static final String PREFERENCES =
            ("com.sampledev.martingarrixofflinealbums.Audio472452.PlaylistManager");
    /**
     * Resulting prefix is the preferences file name followed by a dot, so every action and
     * broadcast name begins with the preferences file name.
     */
    private static final String PREFIX = PREFERENCES + ".";

    // Preferences key under which the status is stored.
    static final String PREFS_STATUS = "STATUS";

    private static final String ACTION = PREFIX + "action.";
    private static final String ACTION_CANCEL = ACTION + "CANCEL";
    private static final String ACTION_EXPAND = ACTION + "EXPAND";
    /**
     * For example, this gives
     * "com.sampledev.martingarrixofflinealbums.Audio472452.PlaylistManager.action.LOAD".
     */
    private static final String ACTION_LOAD = ACTION + "LOAD";
    private static final String ACTION_SAVE = ACTION + "SAVE";

    public static final String BROADCAST = PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST + "ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";

    // Extras use a prefix without the `Audio472452` part.
    private static final String EXTRA = "com.sampledev.martingarrixofflinealbums.PlaylistManager.extra.";
    private static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA + "STATUS";

    // The `PlaylistManager` maintains its state according to the enum `PlaylistStatus`.
    // This state is kept in a `SharedPreferences` resource named `PREFERENCES`,
    // so that other components can read the state of the `PlaylistManager`
    // without listening for all of its broadcasts.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The single `Playlist` instance associated with the `PlaylistManager`.
    private static Playlist currentPlaylist = null;

    // These fields retain the `Playlist.XXX` objects associated with
    // the outstanding operation.  `storage` is used both for reading a playlist
    // from storage and for saving one.
    // The `cancelled` field is set to `true` when a cancel request is received.
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    // Construct an `Intent` to use to load a playlist
    // with file name `filename` from storage.
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component means only this service receives the intent; the action selects
        // the branch in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of `0` disables the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // Attempt to load a playlist from storage with file name `filename`.
    // If successful, hand the playlist to the `AudioService` and return it.
    // If `maxAgeMillisecs` is positive and the stored playlist is older than that,
    // the status is set to STALE and `null` is returned.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        // Initialization

        Playlist playlist = null;
        // The loader goes into the field before reading starts, so a cancel request arriving on
        // the main thread can mark this loader.
        storage = new Playlist.PlaylistLoader();
        if (storage == null) {
            return playlist;
        }

        // Try to load the playlist.

        try {
            // Get current time.
            long now = System.currentTimeMillis();

            // `now` is taken before the read, so time spent reading does not add to the computed
            // age.
            storage.open(this, filename);

            // A cancelled or failed read returns null. A failed one is ERROR_LOADING; a cancelled
            // one leaves the status as the caller set it. onHandleIntent then decides which
            // broadcast to send.
            if (storage.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if ((storage.isCancelled()) || (storage.hasFailed())) {
                return playlist;
            }

            // We have the playlist loaded.
            // If it's fresh enough, return it.
            // If it's not fresh enough, then set the status to STALE and return.
            long age =(now - storage.timestamp);
            // With a limit of 86,400,000 and a record written 90,000,000 ms ago, the result is
            // STALE. A timestamp in the future gives a negative age and is also STALE. A limit of
            // 0 never marks a record stale.
            if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // Populate `playlist` from the playlist record.
            playlist = storage.toPlaylist(this);
            // FRESH is stored before AudioService receives the playlist.
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
            return playlist;

        } catch (FileNotFoundException e) {
            // A missing file is not an error broadcast; the caller sends PLAYLIST_NOT_LOADED
            // carrying this status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }


    // Given the `context`, read and unmarshall the playlist manager's status
    // from the preferences record.  If there isn't one, return the status `UNKNOWN`.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        // This is the same file name that setStatus writes, so any component in the app can read
        // the service's last status.
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if ((prefs == null) || (!prefs.contains(PREFS_STATUS))) {
            return defaultValue;
        }
        // Values are written by setStatus using name(). A stored string that names no constant
        // would make valueOf throw IllegalArgumentException.
        return PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    public static String getPrefix() {
        return PREFIX;
    }

    // Set the current (shared) playlist, `pl`.
    // Do not broadcast a change; only set the local value.
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    // Save the playlist `pl` into storage with file name `filename`.
    private void savePlaylist(Playlist pl, String filename) {

        // Initialization

        if ((pl == null) || (filename == null) || ("".equals(filename))) {
            // A null or empty filename reports ERROR_SAVING without touching storage.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set here as well because the expand branch calls this directly. While SAVING,
        // onDestroy does not cancel storage.
        setStatus(PlaylistStatus.SAVING);
        // Replacing the field lets a cancel in onStartCommand reach this writer.
        storage = new Playlist.PlaylistLoader(pl);
        if (storage == null) {
            return;
        }

        try {
            storage.save(this, filename);

            // SAVED is stored before PLAYLIST_SAVED is sent.
            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Set the status for the playlist manager and write the updated value into the
    // shared preferences record.
    private void setStatus(PlaylistStatus status) {
        // The field is set first, so broadcasts that read it are correct even if the preferences
        // cannot be written.
        this.status = status;

        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(PREFS_STATUS, status.name());
        // commit writes synchronously, so readStatus sees the new value before any broadcast that
        // follows.
        editor.commit();
    }

    // Broadcast an error that includes the current status of the playlist manager
    // and the filename used for background playlist load/save operations.
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Listeners get the status name here. Filename and playlist ID are added only when
        // non-null.
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    // Return `true` if the playlist manager is currently in the process of
    // expanding a playlist; return `false` otherwise.
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    // Return `true` if the playlist manager is loading a playlist or expanding one.
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    // Return `true` if the playlist manager is saving a playlist or expanding one.
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts from this manager stay inside the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish when the service is destroyed; reads and
        // expansions are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((storage != null) && (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        // Determine from the `Intent` action what we've been asked to do.
        final String action = intent.getAction();

        // LOADING is visible to readStatus for the whole read.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Obtain the maximum age (in milliseconds).
            // A stored playlist that is older than this age is reported as stale.
            // The default below represents 24 hours.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60L*60*24*1000);

            // A null or empty filename ends with ERROR_LOADING before any read.
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the playlist.
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation may come from the flag, the loader or the expander. Any of them reports
            // CANCELLED_LOADING instead of a result.
            if ((cancelled) || ((this.storage != null) && (this.storage.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // If `playlist` was loaded successfully broadcast its ID to all listeners.
            if (playlist == null) {
                // EXTRA_STATUS tells listeners the reason: STALE, NOT_FOUND or ERROR_LOADING.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, this.status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            else { // playlist != null
                if (playlist != null) {
                    // Broadcast an update containing the ID of the loaded `currentPlaylist`.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    //  The previous playlist is superseded by the loaded playlist.
                    currentPlaylist = playlist;

                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    // currentPlaylist was replaced before sending, so receivers calling
                    // getCurrentPlaylist get the loaded playlist.
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

        }

        else if (ACTION_EXPAND.equals(action)) {
            // EXPANDING is stored first, so isExpanding and related checks return true for the
            // whole branch.
            setStatus(PlaylistStatus.EXPANDING);

            // Get a reference to the current playlist.
            Playlist playlistExpansionTemplate = currentPlaylist;
            if (playlistExpansionTemplate == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // The template's ID is kept for error broadcasts, because currentPlaylist is replaced
            // on success.
            String playlistId = playlistExpansionTemplate.id;
            // An absent extra gives ID 0, which names no resource, so getStringArray throws
            // Resources.NotFoundException.
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving. A null filename does not, and savePlaylist then
            // reports ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;

            // If the operation was cancelled, report it; no expansion takes place.
            if (cancelled) {
                // No expander is created on this path.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistExpansionTemplate.id);
                return;
            }

            // Otherwise, test to make sure the playlist to be expanded isn't `null`.
            // If not, expand it.
            else if (playlistExpansionTemplate != null) {
                // Test to be sure the resources are available.
                Resources resources = this.getResources();
                if (resources != null) {
                    // Expand the playlist.
                    expander = new Playlist.PlaylistExpander(playlistExpansionTemplate.id, playlistExpansionTemplate.title);
                    if (expander != null) {
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Pull specific settings from the playlist template and populate the
                        // fields in PlaylistExpander.
                        expander.pathPrefix = playlistExpansionTemplate.pathPrefix;
                        expander.pathSuffix = playlistExpansionTemplate.pathSuffix;
                        expander.defaultTrackType = playlistExpansionTemplate.defaultTrackType;
                        expander.defaultDescription = playlistExpansionTemplate.defaultDescription;

                        expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Check for failure and broadcast the result.
            if ((expander != null) && (expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given the expanded playlist, which becomes currentPlaylist
                    // below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast the expanded playlist ID.
                    if (expandedPlaylist != null) {
                        Intent expandedBroadcast = new Intent();
                        expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        //  The expanded playlist is the current playlist.
                        currentPlaylist = expandedPlaylist;

                        expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        // currentPlaylist is already the expanded playlist when listeners receive
                        // this.
                        broadcastManager.sendBroadcast(expandedBroadcast);
                    }


                    // If the user wants to save the playlist after expanding it, save it.
                    if (saveAfterExpanding) {
                        // The save runs after EXPANDED is broadcast, so the status then moves on
                        // to SAVING and SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // A null currentPlaylist or filename ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }

        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in `onStartCommand()`.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // A null intent goes straight to IntentService; onHandleIntent ignores it.
            return super.onStartCommand(intent, flags, startId);
        }

        // Handled here because onHandleIntent would only see this intent after the running request
        // finishes.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping triggers onDestroy. The cancel intent is still queued by super and does
            // nothing in onHandleIntent.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

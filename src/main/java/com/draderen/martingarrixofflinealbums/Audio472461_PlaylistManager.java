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
 * A service that asynchronously manages {@link Playlist}s.
 */
public class Audio472461_PlaylistManager extends IntentService {

    /**
     * The prefix of all the actions to which this service responds and of the
     * broadcasts that it sends.
     */
    private static final String ACTION_PREFIX = "com.example.martingarrixofflinealbums.Audio472461" + ".PlaylistManager.";

    /** The prefix of the extras used by this service. */
    private static final String EXTRA_PREFIX = "com.example.martingarrixofflinealbums" + ".PlaylistManager.";

    /**
     * Loads a saved {@link Playlist} from a file, using a {@link Playlist.PlaylistLoader}.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action" + ".LOAD";

    /**
     * Saves the {@link Playlist} object in {@link #currentPlaylist}, using a
     * {@link Playlist.PlaylistLoader}.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action" + ".SAVE";

    /**
     * Expands the {@link Playlist} object in {@link #currentPlaylist} with the track data
     * in the string array resources named by the extras, using a
     * {@link Playlist.PlaylistExpander}. The expanded {@link Playlist} becomes the current
     * {@link Playlist}.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action" + ".EXPAND";

    /** This action sends a cancellation request to the {@link Audio472461_PlaylistManager}. */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action" + ".CANCEL";

    /**
     * This action is broadcast when a {@link Playlist} object has been loaded. It is only
     * broadcast if a successful load took place.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast" + ".PLAYLIST_LOADED";

    /**
     * This action is broadcast when the {@link Playlist} object has been saved. It is
     * not sent if an error occurred.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast" + ".PLAYLIST_SAVED";

    /**
     * This action is broadcast when the {@link Playlist} object in {@link #currentPlaylist}
     * has been expanded. It is only sent after the expanded {@link Playlist} is obtained and
     * {@link #currentPlaylist} is updated to contain it.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast" + ".PLAYLIST_EXPANDED";

    /** This action is broadcast when an error occurs that prevents an operation from completing. */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast" + ".ERROR";

    /**
     * This action is broadcast when a load operation finished without a {@link Playlist}.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast" + ".PLAYLIST_NOT_LOADED";

    // Keys in Intents received by the Audio472461_PlaylistManager.

    /** The name of the playlist file that the Audio472461_PlaylistManager reads or writes. */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra" + ".FILENAME";

    /** Specifies that an expanded playlist should be written to the filename when the expansion is complete. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra" + ".SAVE_AFTER_EXPANDING";

    /** This holds the age limit for a saved playlist to be considered valid, in milliseconds. */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra" + ".MAX_AGE_MILLISECS";

    // Keys for the resource ids of the string arrays used to expand a playlist.

    /** Used with an action that involves an expanded playlist to get the track filenames. */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra" + ".FILES_RES_ID";

    /** Used with an action that involves an expanded playlist to get the track titles. */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra" + ".TITLES_RES_ID";

    /** Used with an action that involves an expanded playlist to get the track descriptions. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra" + ".DESCRIPTIONS_RES_ID";

    /** Used with an action that involves an expanded playlist to get the track types. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra" + ".TRACK_TYPES_RES_ID";

    /** Used with BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_EXPANDED and BROADCAST_ERROR actions. */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra" + ".PLAYLIST_ID";

    /**
     * This holds the status of the current operation, represented by the
     * PlaylistStatus enum.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra" + ".STATUS";

    // The SharedPreferences file name and keys.

    /** This is the name of the SharedPreferences file. */
    private static final String SHARED_PREFERENCES_FILENAME = "com.example.martingarrixofflinealbums.Audio472461" + ".PlaylistManager";

    /** This is the key that identifies the field that stores the playlist status. */
    private static final String STATUS_KEY = "STATUS";

    /** Sends the local broadcasts of this service. */
    private LocalBroadcastManager broadcaster;

    /**
     * This contains the {@link Playlist} object being used by the current
     * application instance, or null if no {@link Playlist} has been loaded
     * or expanded.
     */
    private static Playlist currentPlaylist;

    /**
     * This is the status of the current playlist load, save, or expansion operation. The default
     * state is {@link PlaylistStatus#UNKNOWN}.
     */
    private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;

    /** The {@link Playlist.PlaylistLoader} whose methods load or save a {@link Playlist}. */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The {@link Playlist.PlaylistExpander} that expands the submitted <code>Playlist</code>
     * with track data.
     */
    private volatile Playlist.PlaylistExpander expander;

    /** This is set to <code>true</code> when a cancellation is requested. */
    private volatile boolean cancelled;

    /** Create an instance. */
    public Audio472461_PlaylistManager() {

        // The name is given to the worker thread on which IntentService runs onHandleIntent, one
        // queued intent at a time.
        super("Audio472461_PlaylistManager");
    }

    /**
     * Creates an {@link Intent} that starts {@link Audio472461_PlaylistManager} with
     * the {@link #ACTION_LOAD} action. It sets no maximum age limit for a saved
     * playlist to be considered valid.
     *
     * @param context  The context creating the <code>Intent</code>.
     * @param filename The name of the saved playlist file.
     * @return An <code>Intent</code> that starts {@link Audio472461_PlaylistManager}.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio472461_PlaylistManager.class);
        intent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, filename);
        // An age of 0 switches off the staleness check in loadPlaylist; an intent built without
        // this extra falls back to the one-day default in onHandleIntent instead.
        intent.putExtra(
                Audio472461_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);

        return intent;
    }

    /**
     * Calls the loader methods that read the playlist file and
     * construct a Playlist object. If the playlist was loaded, its state is
     * {@link PlaylistStatus#FRESH}. This method is called only if the calling
     * Intent contains the ACTION_LOAD action. If the saved playlist is too old,
     * it sets the status {@link PlaylistStatus#STALE} and returns null.
     *
     * @param filename The filename of the saved playlist file.
     * @param maxAge   The maximum allowed age in milliseconds of the
     *                 saved playlist file; 0 or less means no limit.
     * @return The playlist object, or null if a failure occurred.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                long currentTimestamp = System.currentTimeMillis();

                loader.open(this, filename);

                // A failed load is ERROR_LOADING. A cancelled one returns null without changing the
                // status, so it stays at LOADING, the value set by onHandleIntent before the call.
                if (loader.hasFailed()) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.hasFailed()) {

                    return playlist;
                }

                long loaderTimestamp = loader.timestamp;
                long deltaTimestamp = currentTimestamp - loaderTimestamp;

                // With maxAge 86400000 (one day), a file saved 90000000 ms before the request is
                // STALE. A negative delta, a saved timestamp later than the request, is rejected
                // as well. With maxAge 0 or less neither test runs.
                if (maxAge > 0L && (deltaTimestamp < 0L || deltaTimestamp > maxAge)) {

                    setStatus(PlaylistStatus.STALE);

                    return null;
                }

                // FRESH is set only once toPlaylist returns; an IOException thrown from it ends in
                // ERROR_LOADING.
                playlist = loader.toPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before onHandleIntent stores the playlist in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {

                // FileNotFoundException is a subclass of IOException and must be caught first, so
                // a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * This gets the status of the current playlist operation, described by the
     * {@link PlaylistStatus} enum, from the <code>SharedPreferences</code>. If no status
     * is stored, it returns the default value, {@link PlaylistStatus#UNKNOWN}.
     *
     * @param context Used to access the <code>SharedPreferences</code>.
     * @return The status information.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        SharedPreferences preferences;
        String valueStatus;

        // Sets the default status value to UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Gets a preferences object for this application.
        preferences = context.getSharedPreferences(
                SHARED_PREFERENCES_FILENAME,
                Context.MODE_PRIVATE);

        // The stored string must be the name of a PlaylistStatus constant, because valueOf throws
        // IllegalArgumentException for any other string. Renaming a constant therefore breaks
        // reads of values already stored under the old name.
        if (preferences != null && preferences.contains(STATUS_KEY)) {

            // Gets the stored status value or the default, if there is no stored value.
            valueStatus = preferences.getString(
                    STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name());

            // Convert the string to the proper status enum.
            status = PlaylistStatus.valueOf(valueStatus);
        }

        return status;
    }

    /**
     * Returns the action prefix used by the Audio472461_PlaylistManager to build its actions.
     *
     * @return The prefix.
     */
    public static String getActionPrefix() {

        return ACTION_PREFIX;
    }

    /**
     * Sets {@link #currentPlaylist} to hold the submitted {@link Playlist} object.
     *
     * @param playlist The new current {@link Playlist}.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * Saves a submitted {@link Playlist} object to storage, using the
     * {@link Playlist.PlaylistLoader#save} method.
     *
     * @param playlist The {@link Playlist} to save.
     * @param filename The filename under which the loader saves the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // The check runs before SAVING is set, so the error broadcast carries ERROR_SAVING. A null
        // filename is left out of that broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;
        }

        // SAVING is what keeps onDestroy from cancelling the loader during the write.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {

            try {

                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // The saved broadcast is sent only after save returns without an IOException.
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(i);

            } catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
            }
        }
    }

    /**
     * Stores the submitted {@link PlaylistStatus} in {@link #status} and in a
     * {@link SharedPreferences} file.
     *
     * @param value The status value.
     */
    private void setStatus(PlaylistStatus value) {

        // Sets status in the class.
        status = value;

        // Obtains a preferences instance if one exists
        SharedPreferences preferences = getSharedPreferences(
                SHARED_PREFERENCES_FILENAME,
                Context.MODE_PRIVATE);

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                // Puts the status in the preferences object
                editor.putString(STATUS_KEY, value.name());
                // commit writes synchronously, so getStatus called from another component sees the
                // new value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns <code>true</code> if an expansion operation is in progress.
     *
     * @param context Used to access the <code>SharedPreferences</code>.
     * @return <code>true</code> if an expansion is in progress, otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {

        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Broadcasts an error message with the current status.
     *
     * @param filename   A playlist file name, if available.
     * @param playlistId A playlist ID, if available.
     */
    private void broadcastError(String filename, String playlistId) {

        // Puts confirmation information in a broadcast Intent.
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The field is read here, so callers set the status they want reported before calling this
        // method.
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {

            i.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {

            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcasts the Intent.
        broadcaster.sendBroadcast(i);
    }

    /**
     * Returns a reference to the in-memory {@link Playlist} object with the
     * current play queue. Returns null if no {@link Playlist} object is
     * available.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * Returns <code>true</code> if a {@link Playlist} is being loaded or expanded.
     *
     * @param context Used to access the <code>SharedPreferences</code>.
     * @return <code>true</code> if any type of load is continuing.
     */
    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        // An expansion also counts as a load.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns <code>true</code> if a {@link Playlist} is being saved or expanded.
     *
     * @param context Used to access the <code>SharedPreferences</code>.
     * @return <code>true</code> if a save or expansion is in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // IntentService overrides

    @Override
    public void onCreate() {

        super.onCreate();

        // Every broadcast goes through this, so onCreate must run before any sending. Local
        // broadcasts reach only receivers registered in this app process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels the loader, unless a save is in progress, and the expander if they are
     * still working. Finally, the method calls the default implementation of
     * {@link #onDestroy()}.
     */
    @Override  public void onDestroy() {

        // onDestroy runs on the main thread while onHandleIntent may still be working on the
        // worker thread, which is why status, loader and expander are volatile. A save in progress
        // is left running rather than cancelled.
        if (status != PlaylistStatus.SAVING) {

            if (loader != null) {

                if (loader.isPending() || loader.isRunning()) {

                    // The state is set directly; loadPlaylist and onHandleIntent test isCancelled
                    // after load returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {

            if (expander.isPending() || expander.isRunning()) {

                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {

            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(
                    EXTRA_FILENAME);

            // Defaults to one day in milliseconds.
            long maxAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            Playlist playlist = null;

            // A missing or empty filename is an error before any file is touched.
            if (filename != null && ! "".equals(filename)) {

                playlist = loadPlaylist(filename, maxAge);
            } else {

                setStatus(PlaylistStatus.ERROR_LOADING);

                broadcastError(filename, null);

                return;
            }

            // This check runs after the load, so a cancel that arrived during the load is reported
            // as CANCELLED_LOADING even if a playlist was built. That playlist is dropped and
            // currentPlaylist is left unchanged.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError(filename, null);

                return;
            }

            if (playlist != null) {

                if (playlist != null) {

                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before sending, so receivers that call
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(i);
                }

            } else {

                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                // ERROR_LOADING.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(i);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Gets the current Playlist
            Playlist srcPlaylist = getCurrentPlaylist();

            String srcPlaylistId = null;

            Playlist dstPlaylist =  null;

            int filesResId = 0;

            int namesResId = 0;

            int descriptionsResId = 0;

            int trackTypesResId = 0;

            String filename = null;

            boolean saveAfterExpanding = false;

            // Expanding needs a playlist that was already loaded or set. Without one the error
            // broadcast carries neither a filename nor an ID.
            if (srcPlaylist != null) {

                srcPlaylistId = srcPlaylist.id;

                // All four resource ids default to 0. getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers must
                // supply each one.
                filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID,
                        0);

                namesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID,
                        0);

                descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID,
                        0);

                trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID,
                        0);

                filename = intent.getStringExtra(
                        EXTRA_FILENAME);

                // A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING
                // after a successful expansion.
                if ( !  "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {

                    saveAfterExpanding = true;
                }
            } else {

                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, null);

                return;
            }

            // The flag set in onStartCommand is checked once here, before expanding. A cancel that
            // arrives during the expansion is caught through the expander further down.
            if (cancelled) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, srcPlaylist.id);

                return;

            } else if (srcPlaylist != null) {

                Resources r = getResources();

                if (r != null) {

                    expander = new Playlist.PlaylistExpander(
                            srcPlaylist.id,
                            srcPlaylist.title);

                    if (expander != null) {

                        String[] files_uris = r.getStringArray(filesResId);

                        String[] names = r.getStringArray(namesResId);

                        String[] descriptions = r.getStringArray(descriptionsResId);

                        String[] trackTypes = r.getStringArray(trackTypesResId);

                        // Copies the remaining playlist data to the expander.
                        expander.description = srcPlaylist.description;
                        expander.date = srcPlaylist.date;
                        expander.creator = srcPlaylist.creator;
                        expander.image = srcPlaylist.image;

                        // The arrays are passed in the order files, titles, descriptions, then the
                        // array named by EXTRA_TRACK_TYPES_RES_ID.
                        dstPlaylist = expander
                                .expand(files_uris, names, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // This is checked before the success branch, so a cancel wins even if build returned a
            // playlist; currentPlaylist then keeps the source playlist.
            if (expander != null && expander.isCancelled()) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, srcPlaylistId);

            } else if (dstPlaylist != null) {

                setStatus(PlaylistStatus.EXPANDED);

                // This is called with the expanded playlist while currentPlaylist still holds the
                // source; the expanded playlist replaces it just below.
                AudioService.onPlaylistExpanded(dstPlaylist);

                if (dstPlaylist != null) {

                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = dstPlaylist;
                    i.putExtra(EXTRA_PLAYLIST_ID, dstPlaylist.id);
                    broadcaster.sendBroadcast(i);
                }

                // The save runs after the expanded broadcast, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {

                    savePlaylist(dstPlaylist, filename);
                }

            } else {

                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, srcPlaylistId);
            }

        } else if (ACTION_SAVE.equals(action)) {

            // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when the playlist
            // or filename is missing.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = getCurrentPlaylist();

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {

            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();

            // Cancellation is handled here on the main thread because onHandleIntent runs queued
            // intents one after another, so a cancel handled there would only run after the work
            // it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (loader != null) {

                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {

                    expander.cancel();
                }

                // Stop the service immediately

                stopSelf();
            }
        }
        // The cancel intent is still passed on to IntentService and queued; onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}

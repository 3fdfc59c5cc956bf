/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a stored playlist, EXPAND
 * builds a fuller playlist from string-array resources, and SAVE writes one back, each reporting
 * its outcome through local broadcasts. The static currentPlaylist is the shared state: a
 * successful LOAD sets it, EXPAND reads it and replaces it with the expanded result, and SAVE
 * writes it out, so EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist call. Every
 * status change is kept in a field and also written to SharedPreferences, which lets the static
 * helpers report progress to other components without an instance. CANCEL is handled on the main
 * thread in onStartCommand, which flags the loader or expander in use; onHandleIntent checks those
 * flags once the work returns.
 */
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
 * IntentService hands queued intents to one worker thread in order, so LOAD, EXPAND and SAVE never
 * overlap within one instance.
 */
public class Audio472459_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status;

    private LocalBroadcastManager broadcaster;

    // Used to cancel loading & expansion
    private volatile boolean                              cancelled;
    /**
     * The loader used by the latest load or save; onStartCommand and onDestroy mark it cancelled
     * from the main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static and shared with other classes through the getter and setter, so it outlives any one
     * service instance.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix()
    {
        // The trailing dot lets action and broadcast names be appended directly; setStatus and
        // readStatus drop that dot to name the preferences file.
        return "com.draderen.martingarrixofflinealbums.Audio472459.PlaylistManager.";
    }

    public Audio472459_PlaylistManager() {
        super("Audio472459_PlaylistManager");
        // Only held in the field; nothing is persisted until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns null if the playlist is stale, missing, unreadable, cancelled or failed, and sets
     * the matching status. A failed read sets ERROR_LOADING; a cancelled one leaves the status at
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before opening, so the age is measured from when this load
                // started.
                long currentTime = System.currentTimeMillis();
                store.open(this, filename);
                if (store.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // A failed open already set ERROR_LOADING above, so it skips the age check and
                // returns null.
                if (!store.isCancelled() && !store.hasFailed())
                {
                    // A positive maximum age rejects stored playlists that are too old (or dated in the future)
                    long timeDiff = currentTime - store.timestamp;
                    // Example: with the one-day default of 86,400,000 ms and a playlist stored two
                    // days ago, timeDiff is 172,800,000, so the status becomes STALE and null is
                    // returned; a maxAge of 0, as createLoadIntent sends, skips this check.
                    if (maxAgeMillisecs > 0 &&
                       (timeDiff < 0  || timeDiff > maxAgeMillisecs))
                    {
                         setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename is rejected up front; the error broadcast then carries no
        // filename extra when it was null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader alone, so a write in progress is
        // not cancelled.
        setStatus(PlaylistStatus.SAVING);
        // Wrapping the playlist in a loader replaces the field, so a later cancel applies to this
        // save's loader.
        store = new Playlist.PlaylistLoader(playlist);
        if (store == null) {
            return;
        }
        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.draderen.martingarrixofflinealbums.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the current playlist.
     * This method is static so that it can be accessed from other classes without
     * instantiating PlaylistManager.
     * @return Playlist (null if no playlist has been set, loaded or expanded).
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Sets the current playlist.
     * This method is static so that it can be accessed from other classes without
     * instantiating PlaylistManager.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Reads status of PlaylistManager from SharedPreferences.
     * This method is static so that it can be accessed from other classes without
     * instantiating PlaylistManager.
     * @return PlaylistStatus describing the state of the PlaylistManager.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status;
        // Uses the same preferences name as setStatus, so it sees values written by any instance,
        // even after the service has been destroyed.
        SharedPreferences settings = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // valueOf needs the stored text to match a constant name exactly; setStatus stores
            // status.name(), so values written by this class read back unchanged.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else {
            status = PlaylistStatus.UNKNOWN;
        }
        return status;
    }


    /**
     * Stores status of PlaylistManager and writes it to SharedPreferences.
     * @param status PlaylistStatus describing the state of the PlaylistManager.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated before persisting, so broadcasts sent right after see the new
        // status even if the preferences are unavailable.
        this.status = status;
        SharedPreferences settings = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
            } else {
                return;
            }
            // commit writes synchronously on the calling thread, so a readStatus right after
            // returning sees the new value.
            editor.commit();
        }
    }

    /**
     * Reads the persisted value, so a status such as LOADING stays visible until some instance
     * writes another one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Carries the current status name, so callers must set the specific error status first;
     * receivers use it to tell, for example, ERROR_LOADING from CANCELLED_LOADING.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draderen.martingarrixofflinealbums.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.draderen.martingarrixofflinealbums.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.draderen.martingarrixofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * These names are matched by onHandleIntent and, for CANCEL, by onStartCommand.
     */
    static final String ACTION_LOAD           =  getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND         =  getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE           =  getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL         =  getActionPrefix() + "action.CANCEL";


    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
        intent.putExtra("com.draderen.martingarrixofflinealbums.PlaylistManager.extra.FILENAME", filename);
        // Sending 0 turns off the staleness check; without this extra onHandleIntent would default
        // to one day.
        intent.putExtra("com.draderen.martingarrixofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate () {
        super.onCreate();
        // Every broadcast in this class goes through this instance, so they depend on onCreate
        // having run first.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // A running or pending load is cancelled, but not while the status is SAVING, so a save
        // can finish.
        if (status != PlaylistStatus.SAVING && store != null &&
           (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
           (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so isLoadingOrExpanding reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.draderen.martingarrixofflinealbums.PlaylistManager.extra.FILENAME");
                // The default, 1000 * 60 * 60 * 24 = 86,400,000 ms, is one day and applies when
                // the extra is missing.
                long maxAge = intent.getLongExtra("com.draderen.martingarrixofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loadPlaylist returns, so a cancel during the read reports
                // CANCELLED_LOADING even when a playlist was read.
                if (cancelled || (store != null && store.isCancelled()) ||
                   (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before its id is read for the broadcast extra.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.draderen.martingarrixofflinealbums.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.draderen.martingarrixofflinealbums.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent unloadedIntent = new Intent();
                    unloadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    unloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, such as STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    unloadedIntent.putExtra("com.draderen.martingarrixofflinealbums.PlaylistManager.extra.STATUS", status.name());
                    unloadedIntent.putExtra("com.draderen.martingarrixofflinealbums.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(unloadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the expansion working on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so error broadcasts name the playlist that was meant to be expanded.
                String unexpandedId = unexpandedPlaylist.id;
                // All four ids default to 0 when absent, and 0 is not a valid resource id, so
                // getStringArray would throw Resources.NotFoundException; callers must send all
                // four.
                final int filesResId           = intent.getIntExtra(
                    "com.draderen.martingarrixofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId          = intent.getIntExtra(
                    "com.draderen.martingarrixofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId    = intent.getIntExtra(
                    "com.draderen.martingarrixofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId      = intent.getIntExtra(
                    "com.draderen.martingarrixofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.draderen.martingarrixofflinealbums.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a non-empty filename; a null filename still passes
                // this test and reaches savePlaylist, which rejects it with ERROR_SAVING.
                boolean save = !"".equals(filename) &&
                               intent.getBooleanExtra("com.draderen.martingarrixofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist;
                // Only a cancel that arrived before this point is caught here; later ones are seen
                // through the expander below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else if (unexpandedPlaylist == null) {
                    expandedPlaylist = null;
                } else {
                    Resources resources = getResources();
                    if (resources == null) {
                        expandedPlaylist = null;
                    } else {
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                        if (expander == null) {
                            expandedPlaylist = null;
                        } else {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander is created from the id and title only, so the remaining
                            // metadata is copied across before expanding.
                            expander.creator       = unexpandedPlaylist.creator;
                            expander.image    = unexpandedPlaylist.image;
                            expander.annotation    = unexpandedPlaylist.annotation;
                            expander.location     = unexpandedPlaylist.location;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the result, so a cancelled expansion reports
                // CANCELLED_EXPANDING whatever expand returned.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist get the expanded version.
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.draderen.martingarrixofflinealbums.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
                    broadcaster.sendBroadcast(expandedIntent);
                }
                    // Saving runs after the expanded broadcast, moving the status from EXPANDED on
                    // to SAVING and then SAVED or ERROR_SAVING.
                    if (save) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                    // Reached when resources, the expander or the built playlist is null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.draderen.martingarrixofflinealbums.PlaylistManager.extra.FILENAME");
                // With no current playlist, savePlaylist replaces SAVING with ERROR_SAVING and
                // broadcasts the error.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // The code to cancel the task is located in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the work now running instead of waiting behind it in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This class never resets the flag, so any later LOAD or EXPAND handled by the same
            // instance also ends as cancelled.
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service brings on onDestroy, which cancels any loader or expander still
            // pending or running.
            stopSelf();
        }
        // The CANCEL intent is still queued here and later reaches onHandleIntent, which does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. onHandleIntent picks a branch by
 * intent action and runs loadPlaylist, the expansion steps or savePlaylist. Each step records its
 * progress with setStatus, which keeps the status in a field and also commits it to a private
 * SharedPreferences file, so the static query methods can read it without a service instance. A
 * loaded or expanded playlist is kept in a static field that expansion and saving then work on.
 * Cancel requests are caught in onStartCommand on the main thread, which flags the running loader
 * or expander.
 */
package com.draderen.martingarrixofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Work is done in onHandleIntent, which IntentService calls for queued intents one after another,
 * so a load, expand and save never overlap within one instance.
 */
public class Audio472455_PlaylistManager extends IntentService {

    //---------------------------------------------- Intent actions ----------------------------------------------
    private static final String ACTION_PREFIX = "com.sampledev.martingarrixofflinealbums.Audio472455.PlaylistManager.";

    /**
     * Action strings are only compared with equals in onHandleIntent and onStartCommand, so any
     * sender must use these exact values.
     */
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";

    //----------------------------------------------- Extras keys ------------------------------------------------
    private static final String EXTRA_PREFIX = "com.sampledev.martingarrixofflinealbums.PlaylistManager.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Read as a long; zero or a negative value means any age is accepted by loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries the enum name of the status at the time of the broadcast, not the enum itself.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    //----------------------------------------------- Broadcasts -------------------------------------------------
    private static final String BROADCAST_PREFIX = "com.sampledev.martingarrixofflinealbums.Audio472455.PlaylistManager.broadcast.";

    /**
     * Sent for invalid input, cancellation and save or expand failures; receivers tell them apart
     * by the status extra.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    //------------------------------------------- State variables ------------------------------------------------
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Volatile because the worker thread assigns these and onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only in onStartCommand; checked by the load and expand branches after their work returns
     * or before it starts.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the status; setStatus also persists it, and broadcastError reads this
     * field, so setStatus must run before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which the service lifecycle runs before any onHandleIntent call, so
     * the broadcast sends never see it unset.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives the service instance and is shared with the static accessors; the
     * expand and save branches read it rather than an intent extra.
     */
    private static Playlist currentPlaylist = null;

    //------------------------------------------------------------------------------------------------------------
    public Audio472455_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio472455_PlaylistManager.class.getSimpleName());
    }

    //------------------------------------------------------------------------------------------------------------
    static Intent createLoadIntent(final Context context, final String filename) {

        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio472455_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // A zero age limit makes loadPlaylist accept a file of any age; without this extra
        // onHandleIntent would fall back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    //------------------------------------------------------------------------------------------------------------
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {

        // Stays null unless the file opens cleanly and passes the age check, which the caller
        // reads as not loaded, cancelled or failed.
        Playlist playlist = null;

        // Stored in the field rather than a local so onStartCommand or onDestroy can mark it
        // cancelled while open runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {

            try {

                // Taken before open, so the time spent reading the file is not added to the
                // computed age.
                long now = System.currentTimeMillis();

                playlistLoader.open(this, filename);

                // If open was cancelled or failed, the result stays null. A failed open is
                // ERROR_LOADING; a cancelled one leaves the status as the caller set it, LOADING.
                if (playlistLoader.hasFailed()) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed())) {

                    // Age is the time between the loader's timestamp and the start of this call.
                    long age = now - playlistLoader.timestamp;

                    // Example: maxAge 86400000 and a timestamp two days old gives age 172800000,
                    // over the limit, so STALE and null; a timestamp later than now gives a
                    // negative age, also STALE.
                    if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs))) {

                        playlist = playlistLoader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before the caller broadcasts and stores the
                        // playlist.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {

                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {

                // A missing file gives NOT_FOUND, which the caller sends in its not-loaded
                // broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    //------------------------------------------------------------------------------------------------------------
    static PlaylistStatus readStatus(final ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preference file name is the action prefix without its trailing dot; setStatus uses
        // the same name and the same "STATUS" key.
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains("STATUS")) {

            // valueOf throws IllegalArgumentException for a string that is no constant name; only
            // setStatus writes this key, and it always writes a name.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    //------------------------------------------------------------------------------------------------------------
    public static String getActionPrefix() {

        return ACTION_PREFIX;
    }

    //------------------------------------------------------------------------------------------------------------
    static void setCurrentPlaylist(final Playlist playlist) {

        currentPlaylist = playlist;
    }

    //------------------------------------------------------------------------------------------------------------
    private void savePlaylist(final Playlist playlist, final String filename) {

        // Null or empty input is reported before any loader is made, and the status set here is
        // what broadcastError sends.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;
        }

        // Also set by the save action before calling here; the expand path reaches here with
        // status EXPANDED, so this marks the switch to saving.
        setStatus(PlaylistStatus.SAVING);

        // The field is reused so onDestroy can see a saving loader; it skips cancelling while the
        // status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader == null) {

            return;
        }

        try {

            // SAVED and the saved broadcast follow only if save returns without an IOException.
            playlistLoader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_SAVED);

            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(intent);

        } catch (IOException e) {

            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    //------------------------------------------------------------------------------------------------------------
    private void setStatus(final PlaylistStatus newStatus) {

        status = newStatus;

        // Same file name and key as readStatus, so the static checks see each change.
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("STATUS", newStatus.name());

                // commit writes synchronously, so by the time the next step runs, readers in other
                // components already see the new status.
                editor.commit();
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------
    private void broadcastError(final String filename, final String playlistId) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Takes the status field as it stands, so the caller's preceding setStatus decides what
        // receivers see.
        intent.putExtra(EXTRA_STATUS, status.name());

        // Filename and playlist id are added only when known; load and save errors pass a
        // filename, expand errors a playlist id or nothing.
        if (filename != null) {

            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {

            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    //------------------------------------------------------------------------------------------------------------
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    //------------------------------------------------------------------------------------------------------------
    static boolean isExpanding(final ContextWrapper context) {

        // Reads the persisted status, so the answer reflects the last setStatus even after the
        // service has stopped.
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    //------------------------------------------------------------------------------------------------------------
    static boolean isLoadingOrExpanding(final ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        // True for an unfinished load or expansion; a load that was cancelled before it set
        // another status also stays LOADING.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    //------------------------------------------------------------------------------------------------------------
    static boolean isSavingOrExpanding(final ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    //------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate() {

        super.onCreate();

        // Local broadcasts reach only receivers registered in this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    //------------------------------------------------------------------------------------------------------------
    @Override
    public void onDestroy() {

        // A loader that is saving is left alone so a save in progress is not marked cancelled when
        // the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {

            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled through its method, unlike the loader, whose state is set
        // directly.
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {

            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    //------------------------------------------------------------------------------------------------------------
    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            //--------------------------------------------------------------------------------------------------
            if (ACTION_LOAD_PLAYLIST.equals(action)) {

                // Set before the filename check so status queries report LOADING even for a
                // request that fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if ((filename != null) && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Any of three cancel signals counts: the service flag, a cancelled loader or
                    // a cancelled expander left over from an earlier expand.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        if (playlist != null) {

                            //------------------------------------------------------------------------------------------
                            Intent i = new Intent();

                            i.setAction(BROADCAST_PLAYLIST_LOADED);

                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // The loaded playlist becomes the one later expand and save requests
                            // work on.
                            currentPlaylist = playlist;

                            i.putExtra(EXTRA_FILENAME, filename);

                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(i);
                        }

                    } else {

                        //--------------------------------------------------------------------------------------------------
                        Intent i = new Intent();

                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());

                        i.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(i);
                    }

                } else {

                    // Null or empty filename: no loader is made, and the error broadcast carries
                    // no filename extra when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }

                //--------------------------------------------------------------------------------------------------
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                // Set before the current playlist is checked, so even a request with no playlist
                // passes through EXPANDING before ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                // Taken once so a concurrent setCurrentPlaylist call cannot swap the playlist
                // midway through this expansion.
                Playlist pl = currentPlaylist;

                if (pl != null) {

                    final String playlistId = pl.id;

                    // A missing resource id defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test when the flag is true; savePlaylist then
                    // rejects it with ERROR_SAVING after the expanded broadcast.
                    final boolean saveAfterExpanding = ((!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist playlist = null;

                    // Checked before any work starts, so a cancel sent earlier ends this request
                    // with no expander created.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, pl.id);

                        return;

                    } else if (pl != null) {

                        Resources resources = getResources();

                        if (resources != null) {

                            // Created here and kept in the field so onStartCommand can cancel it
                            // while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);

                            if (playlistExpander != null) {

                                final String[] files = resources.getStringArray(filesResId);

                                final String[] titles = resources.getStringArray(titlesResId);

                                final String[] descriptions = resources.getStringArray(descriptionsResId);

                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander starts from the current playlist's info fields
                                // before the resource arrays are applied.
                                playlistExpander.filesInfo = pl.filesInfo;

                                playlistExpander.descriptionsInfo = pl.descriptionsInfo;

                                playlistExpander.titlesInfo = pl.titlesInfo;

                                playlistExpander.typesInfo = pl.typesInfo;

                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation takes precedence over a result, so a built playlist is dropped
                    // when the expander reports cancelled.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);

                    } else if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told first, then the static playlist is replaced and the
                        // expanded broadcast sent.
                        AudioService.onPlaylistExpanded(playlist);

                        //-------------------------------------------------------------------------------------------------
                        if (playlist != null) {

                            Intent i = new Intent();

                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);

                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(i);
                        }

                        //-------------------------------------------------------------------------------------------------
                        if (saveAfterExpanding) {

                            // Saving runs only after the expanded broadcast, so receivers see
                            // EXPANDED before the status moves to SAVING and then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }

                //--------------------------------------------------------------------------------------------------
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is currently stored; if none was loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

                //--------------------------------------------------------------------------------------------------
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // onStartCommand runs on the main thread as each request arrives, before the intent is
        // queued, so a cancel reaches work already running on the worker thread.
        if ((intent != null) && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {

            cancelled = true;

            if (playlistLoader != null) {

                // Only the state is changed here, and the loader is expected to notice it and
                // stop.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {

                playlistExpander.cancel();
            }

            // Requests the service stop after current work; onDestroy then cancels any loader or
            // expander still running or pending.
            stopSelf();
        }

        // The base call queues the intent, so the cancel action still reaches onHandleIntent,
        // where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    //------------------------------------------------------------------------------------------------------------
}

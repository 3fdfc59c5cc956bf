/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in the
 * volatile field and in private SharedPreferences, so the static getters can read progress from
 * any context. broadcastError copies the latest status into error intents. A loaded or expanded
 * playlist becomes the static currentPlaylist, which a later expand uses as its source and a save
 * writes out. Cancel requests are caught in onStartCommand on the main thread, which sets the
 * cancelled flag and cancels the active loader or expander while the worker thread is still busy.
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
 * Loads, expands or saves a playlist in a background thread. Broadcasts information
 * about the operation.
 *
 */
public class Audio472457_PlaylistManager extends IntentService {

    /**
     * Set only by a cancel request and never cleared, so once set, later load and expand requests
     * handled by this same service instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * read it, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Obtained in onCreate; every outcome is sent through it, so broadcasts stay within this app
     * process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * The loader that does the loading and saving work, if available.
     */
    private volatile Playlist.PlaylistLoader storage;

    /**
     * The playlist expander that does all the expansion work, if available.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The playlist that is currently associated with the service.
     */
    private static Playlist currentPlaylist;

    /**
     * Actions supported by the service.
     */
    static private final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    static private final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    static private final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    static private final String ACTION_CANCEL_PLAYLIST = getActionPrefix() + "action.CANCEL";

    /**
     * Actions that can be broadcasted to tell about the outcome of
     * an operation.
     */
    static private final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static private final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static private final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent when loading yields no playlist, carrying the status that explains why, such as STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    static private final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries EXTRA_STATUS and, when known, the file name or the playlist id.
     */
    static private final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extras supported in the intent.
     */
    static private final String EXTRA_FILENAME = "com.draderen.martingarrixofflinealbums.PlaylistManager.extra.FILENAME";
    static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.draderen.martingarrixofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static private final String EXTRA_MAX_AGE_MILLISECS = "com.draderen.martingarrixofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static private final String EXTRA_FILES_RES_ID = "com.draderen.martingarrixofflinealbums.PlaylistManager.extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = "com.draderen.martingarrixofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.draderen.martingarrixofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID = "com.draderen.martingarrixofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extras supported in broadcasts.
     */
    static private final String EXTRA_PLAYLIST_ID = "com.draderen.martingarrixofflinealbums.PlaylistManager.extra.PLAYLIST_ID";
    static private final String EXTRA_STATUS = "com.draderen.martingarrixofflinealbums.PlaylistManager.extra.STATUS";

    /**
     * Default freshness threshold, i.e. playlists older are considered stale.
     */
    static private final long DEFAULT_MAX_AGE_MS = 1000 * 60 * 60 * 24;
    /**
     * Zero disables the age check in loadPlaylist, which tests staleness only when the limit is
     * above zero; the default limit above works out to 1000*60*60*24 = 86,400,000 ms, one day.
     */
    static private final long MAX_AGE_FOREVER = 0;

    /**
     * Name of the private preferences of the manager.
     */
    static private final String PREFS_NAME = "com.draderen.martingarrixofflinealbums.Audio472457.PlaylistManager";

    /**
     * Private preferences key that stores the current status of the manager.
     */
    static final private String PREF_KEY_STATUS = "STATUS";

    /**
     * Shared prefix of every action string; it is static because the constants above are built
     * from it when the class loads.
     */
    public static String getActionPrefix()
    {
    	return "com.draderen.martingarrixofflinealbums.Audio472457.PlaylistManager.";
    }

    /*
     * A playlist that is newer than maxAgeMillis is considered fresh, older stale.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Returns null when the playlist is stale, an exception occurs or the read fails, with
        // STALE, NOT_FOUND or ERROR_LOADING saved. On cancel it returns null and leaves the status
        // unchanged.
        Playlist playlist = null;

        PlaylistStatus newStatus;

        // A new loader for each call; onStartCommand and onDestroy reach it through the volatile
        // field to cancel it.
        storage = new Playlist.PlaylistLoader();
        if (storage == null) {
        	return playlist;
        }

        try {
            long now = System.currentTimeMillis();

            //
            // Read the playlist file
            //
            storage.open(this, fileName);

            //
            // Stop if loading has been cancelled or has failed
            //
            if (storage.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // A cancelled read returns null without touching the status; onHandleIntent then sees
            // storage.isCancelled() and reports CANCELLED_LOADING.
            if (storage.isCancelled() || storage.hasFailed()) {
            	return playlist;
            }

            // Age of the stored timestamp. Example: with the default limit, a file written 25
            // hours ago gives 90,000,000 ms > 86,400,000, so it is stale; a timestamp in the
            // future gives a negative age and is stale too.
            long millisecs = now - storage.timestamp;
            if (maxAgeMillis > 0) {
	            if (millisecs < 0 || millisecs > maxAgeMillis) {
	                //
	                // Playlist is stale
	                //
	            	setStatus(PlaylistStatus.STALE);
	                return null;
	            }
            }

            //
            // All data are loaded, build the playlist
            //
            playlist = storage.toPlaylist(this);

            //
            // This playlist is fresh
            //
            newStatus = PlaylistStatus.FRESH;
            setStatus(newStatus);
            
            // Tell the audio service that this playlist has
            // just been loaded
            AudioService.onPlaylistLoaded(playlist);
            
            //
            // Loading has now completed successfully
            //
            return playlist;
            
        } catch (FileNotFoundException e) {
            // A missing file is not logged, unlike other I/O errors; both fall through to the
            // shared setStatus below and return null.
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(newStatus);

        return playlist;
    }

    /**
     * IntentService needs a name for its worker thread.
     */
    public Audio472457_PlaylistManager() {
        super("Audio472457_PlaylistManager");
    }

    static PlaylistStatus
    getStatus(ContextWrapper cw) {
        // Reads preferences rather than the field, so callers without a service instance see the
        // last state any instance committed; UNKNOWN when nothing was stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_KEY_STATUS)) {
                // The stored string is the enum constant name written by setStatus.
                status = PlaylistStatus.valueOf(
                    pref.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name())
                );
            }
        }

        return status;
    }

    static boolean
    isSavingOrExpanding(ContextWrapper cw) {
        // Reads the persisted status, so the answer reflects the last committed step rather than
        // live work.
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean
    isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        // EXPANDING counts as loading here, as it also counts in isSavingOrExpanding.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean
    isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist
    getCurrentPlaylist() {
        // Static, so the playlist outlives single intents and service instances within the
        // process; expand reads it as its source and save writes it.
        return currentPlaylist;
    }

    static void
    setCurrentPlaylist(Playlist playlist) {
        // Lets callers replace the playlist that the next expand or save will use.
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist to a file.
     *
     * @param playlist to save
     * @param fileName to set as destination file name
     */
    private void
    savePlaylist(Playlist playlist, String fileName) {

        // Null or empty input, or an IOException from save, falls through to ERROR_SAVING and an
        // error broadcast with the file name.
        if (playlist != null && fileName != null && !"".equals(fileName)) {

            // While the status is SAVING, onDestroy leaves the loader running rather than
            // cancelling it.
            setStatus(PlaylistStatus.SAVING);

            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
            	return;
            }

            try {

                storage.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);

                // The success broadcast carries only the file name.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(intent);

                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //
        // An error occurred
        //
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Remember a new status.
     *
     * @param newStatus
     */
    private void
    setStatus(PlaylistStatus newStatus) {
        // Field first, then a synchronous commit, so a reader calling getStatus right after a
        // broadcast sees the same value.
        status = newStatus;

        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast about an error condition.
     */
    private void
    broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status.name() is whatever setStatus stored last, so callers set the error status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void
    onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent runs, since every outcome path sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called once the service stops, including after stopSelf from a cancel; work still pending or
     * running in the loader or expander is cancelled, except the loader while the status is
     * SAVING.
     */
    @Override
    public void
    onDestroy() {

        //
        // To be on the safe side, cancel any remaining work
        //
        if (status != PlaylistStatus.SAVING &&
        	storage != null &&
        	(storage.isPending() || storage.isRunning())) {

    	    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null &&
        	(expander.isPending() || expander.isRunning())) {

        	expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void
    onHandleIntent(Intent intent) {

        if (intent == null)
        	return;

        final String action = intent.getAction();

        //
        // Load playlist intent request
        //
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            // LOADING is committed before the file name is checked, so an empty or null name moves
            // it straight to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means the one-day limit; createLoadIntent passes 0 to skip the
            // check.
            long maxAgeMs = intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MS
            );

            if (fileName == null || "".equals(fileName)) {
	            setStatus(PlaylistStatus.ERROR_LOADING);
	            broadcastError(fileName, null);
	            return;
            }

        	Playlist playlist = loadPlaylist(fileName, maxAgeMs);

        	// Checked before the null test, so a cancelled read reports CANCELLED_LOADING instead
        	// of PLAYLIST_NOT_LOADED; a cancelled expander left in the field from an earlier
        	// expand request also takes this branch.
        	if (cancelled ||				// cancel() by user
            	(storage != null && storage.isCancelled()) ||
            	(expander != null && expander.isCancelled()))
        	{
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
        		return ;
            }

            // The status read below is the one loadPlaylist saved, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (playlist == null) {

                //
                // The playlist could not be loaded
                //
                Intent loadIntent = new Intent();
                loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadIntent.putExtra(EXTRA_STATUS, status.name());
                loadIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(loadIntent);

                return;
            }

            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                //
                // Remember it as the current one
                //
                currentPlaylist = playlist;

                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                // Listeners get only the id and file name; the object itself is reachable through
                // getCurrentPlaylist, which was set just above.
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }

            return;
        }

        else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;

            // Read once, so the whole expansion works on one source even if currentPlaylist is
            // replaced meanwhile.
            final Playlist oldPlaylist = currentPlaylist;

            // Each resource id defaults to 0 when its extra is absent.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a non-empty name; a null name passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (oldPlaylist == null) {
            	//
            	// No current playlist to expand
            	//
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            	return;
            }

            else if (cancelled) {
                // A cancel that arrived before expansion started ends here, reporting the old
                // playlist id.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            }

            else {

	            Resources res = getResources();
	            if (res != null) {

	            	//
	            	// Create and load an expander with all required data
	            	//
	            	expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
		            if (expander != null) {
			            String[] files = res.getStringArray(filesResId);
			            String[] titles = res.getStringArray(titlesResId);
			            String[] descriptions = res.getStringArray(descriptionsResId);
			            String[] trackTypes = res.getStringArray(trackTypesResId);

			            // Metadata the expander does not get from its constructor is copied from
			            // the old playlist; id and title come in through the constructor.
			            expander.author = oldPlaylist.author;

			            expander.artist = oldPlaylist.artist;
			            expander.description = oldPlaylist.description;
			            expander.album = oldPlaylist.album;

			            // Runs on this worker thread, while onStartCommand may call
			            // expander.cancel() at the same time; the check below catches that.
			            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
		            }
	            }

            }

        	// Tested before the null check, so a cancelled expansion reports CANCELLED_EXPANDING
        	// even if build() returned a playlist.
        	if (expander != null && expander.isCancelled()) {

                //
                // The expansion has been cancelled
                //
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
        		return ;
            }

            if (playlist == null) {

                //
                // An error occurred
                //
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            }

            // EXPANDED is committed before the broadcast and before any save; a save then moves it
            // on to SAVING and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);

            // Receives the expanded playlist and runs before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(playlist);
            
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                //
                // Remember it as the current one
                //
                currentPlaylist = playlist;

                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }

        	// Writes the new playlist, which is by now currentPlaylist, so a later save request
        	// would write the same object.
        	if (save)
                savePlaylist(playlist, fileName);

            return;
        }

        if (ACTION_SAVE_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Writes whatever currentPlaylist is at this moment; a null playlist or a null or
            // empty name ends as ERROR_SAVING.
            savePlaylist(Audio472457_PlaylistManager.getCurrentPlaylist(), filename);

            return;
        }

        if (ACTION_CANCEL_PLAYLIST.equals(action)) {
        	// Handled in onStartCommand()
        	return;
        }

        return;
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// Runs on the main thread as soon as the intent arrives, whereas onHandleIntent would wait
    	// behind the request being worked on, so the active loader or expander is cancelled in
    	// place.
    	if (intent != null)
    	{
			String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				cancelled = true;

				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Asks the service to stop; onDestroy then repeats the cancel for anything still
				// pending or running.
				stopSelf();
			}
    	}
    	// The cancel intent is still queued and later reaches onHandleIntent, which ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

    static Intent
    createLoadIntent(Context context, String fileName) {
        // Explicit component intent aimed at this service class.
        Intent intent = new Intent(
            ACTION_LOAD_PLAYLIST, null,
            context, Audio472457_PlaylistManager.class
        );

        intent.putExtra(EXTRA_FILENAME, fileName);
        // 0 is MAX_AGE_FOREVER, so loadPlaylist skips the age check for this request.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_FOREVER);
        // never stale

        return intent;
    }

}

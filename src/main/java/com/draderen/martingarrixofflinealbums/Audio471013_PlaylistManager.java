/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file,
 * EXPAND builds a fuller playlist from four string-array resources, and SAVE writes a playlist to
 * a file. Each job reports its outcome through local broadcasts. Progress is also recorded as a
 * status name in private SharedPreferences, which other components read through the static
 * getStatus helpers. The result is kept in the static currentPlaylist, so EXPAND and SAVE depend
 * on an earlier LOAD or setCurrentPlaylist. CANCEL takes effect in onStartCommand on the main
 * thread, which sets flags that the worker checks after each job step.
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

public class Audio471013_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives any one service instance for as long as the process lives. LOAD, EXPAND
   * and setCurrentPlaylist write it.
   */
  private static Playlist currentPlaylist = null;

  /**
   * The fields below are volatile because onStartCommand and onDestroy read or change them on the
   * main thread while onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;
  private LocalBroadcastManager broadcaster;
  private volatile boolean cancelled = false;
  /**
   * Holds the status last passed to setStatus. The broadcasts copy its name into EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio471013_PlaylistManager() { super(Audio471013_PlaylistManager.class.getSimpleName()); }

  static private String getPackagePrefix() { return "com.sampledev.martingarrixofflinealbums"; }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, which only runs when maxAgeMs >
   * 0. An intent that lacks this extra gets the one-day default instead (24*60*60*1000 =
   * 86,400,000 ms).
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    Intent intent = new Intent(LOAD, null, context, Audio471013_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
    return intent;
  }

  /**
   * Returns null when the load fails, is cancelled, is stale or finds no file. The status set here
   * tells the caller which case occurred.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if ( loader != null )
    {
      try {
        long timestamp = System.currentTimeMillis();

        loader.open(this, filename);
        // A failed read is ERROR_LOADING; a cancelled one returns null without setting a status,
        // so status stays LOADING unless a cancel is detected afterwards.
        if ( loader.hasFailed() )
          setStatus(PlaylistStatus.ERROR_LOADING);
        if ( loader.isCancelled() || loader.hasFailed() )
            return playlist;

        // Example: with maxAgeMs = 86,400,000, a file stamped 90,000,000 ms ago is STALE. A stamp
        // in the future gives a negative age and is also treated as stale.
        long age = timestamp - loader.timestamp;

        if ( maxAgeMs > 0 && ( age < 0 || age > maxAgeMs ) )
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = loader.toPlaylist(this);

        setStatus(PlaylistStatus.FRESH);
        // AudioService is told about the new playlist before onHandleIntent sends its broadcast.
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException fnfe) { setStatus(PlaylistStatus.NOT_FOUND); }
      catch (IOException ioe) { ioe.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
    }
    return playlist;
  }

  static private String getSharedPrefsFile() { return getPackagePrefix() + ".Audio471013.PlaylistManager"; }

  static public String getActionPrefix() { return getPackagePrefix() +".Audio471013.PlaylistManager."; }

  static void setCurrentPlaylist(final Playlist playlist) { currentPlaylist = playlist; }

  static final public String ACTION_PREFIX = getActionPrefix();

  static final public String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  static final public String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  static final public String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  static final public String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  static final public String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  static final public String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

  static final private String PREF_STATUS_id = "STATUS";

  static final public String EXTRA_PREFIX = getPackagePrefix() +".PlaylistManager."+ "extra.";
  static final public String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  static final public String EXTRA_FILENAME = EXTRA_PREFIX +"FILENAME";
  static final public String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +"PLAYLIST_ID";
  static final public String EXTRA_MAX_AGE_MS = EXTRA_PREFIX +"MAX_AGE_MILLISECS";
  static final public String EXTRA_FILES_RES_ID = EXTRA_PREFIX +"FILES_RES_ID";
  static final public String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +"TITLES_RES_ID";
  static final public String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +"DESCRIPTIONS_RES_ID";
  static final public String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +"TRACK_TYPES_RES_ID";
  static final public String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +"SAVE_AFTER_EXPANDING";

  static Playlist getCurrentPlaylist() { return currentPlaylist; }

  static boolean isExpanding(final ContextWrapper context) {
    PlaylistStatus status = getStatus(context);

    return ( status == PlaylistStatus.EXPANDING );
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    PlaylistStatus status = getStatus(context);

    return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    PlaylistStatus status = getStatus(context);

    return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
  }

  /**
   * Returns UNKNOWN until setStatus has stored a value. setStatus stores constant names, which
   * valueOf turns back into the enum.
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(getSharedPrefsFile(), Context.MODE_PRIVATE);

    if ( prefs != null && prefs.contains(PREF_STATUS_id) )
        status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_id,PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static private final  String LOAD = ACTION_PREFIX +"action.LOAD";
  static final public String EXPAND = ACTION_PREFIX +"action.EXPAND";
  static final public String SAVE = ACTION_PREFIX +"action.SAVE";
  static final public String CANCEL = ACTION_PREFIX +"action.CANCEL";

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if ( intent == null )
      return;

    String action = intent.getAction();

    if ( LOAD.equals(action) ) {
      // LOADING is stored before the filename check, so anyone polling sees the job as started
      // even when it fails right away.
      setStatus(PlaylistStatus.LOADING);

      String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
      long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, 24*60*60*1000);

      if ( playlistFilename == null || "".equals(playlistFilename) ) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(playlistFilename, null);
        return;
      }
      Playlist playlist = loadPlaylist(playlistFilename, maxAgeMs);

      // Checked after the load returns, because a CANCEL handled in onStartCommand may have marked
      // the loader while it was reading.
      if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ){
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(playlistFilename, null);
        return;
      }
      if ( playlist != null ) {
        if (playlist != null) {
          Intent loadedPlaylistIntent = new Intent();

          loadedPlaylistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Assigned before the broadcast, so receivers that call getCurrentPlaylist get the new
          // playlist.
          currentPlaylist = playlist;
          loadedPlaylistIntent.putExtra(EXTRA_FILENAME, playlistFilename);
          loadedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcaster.sendBroadcast(loadedPlaylistIntent);
        }
        return;
      }
      Intent completeUnsuccessfulIntent = new Intent();

      completeUnsuccessfulIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      completeUnsuccessfulIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status here is STALE, NOT_FOUND or ERROR_LOADING.
      completeUnsuccessfulIntent.putExtra(EXTRA_STATUS, status.name());
      completeUnsuccessfulIntent.putExtra(EXTRA_FILENAME, playlistFilename);
      broadcaster.sendBroadcast(completeUnsuccessfulIntent);
      return;
    }
    if ( EXPAND.equals(action) )
    {
      Playlist playlist = null;
      String playlistId = null;

      setStatus(PlaylistStatus.EXPANDING);
      if ( currentPlaylist == null )
      {
    	setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      playlistId = currentPlaylist.id;
      // Each of these ids must name a string-array resource. Their values are passed to the
      // expander as four parallel arrays.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

      // An empty filename disables the save. A null filename still lets the save run, and
      // savePlaylist then rejects it, ending in ERROR_SAVING.
      boolean save = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      if ( cancelled ) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      else if ( currentPlaylist != null ) {
        Resources resources = getResources();

        if ( resources != null )
        {
          // The expander gets only the id and title here. The lines below copy the remaining
          // metadata, so the expanded playlist keeps its description, author, category and cover.
          expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
          if ( expander != null )
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);

            expander.description = currentPlaylist.description;
            expander.author = currentPlaylist.author;
            expander.category = currentPlaylist.category;
            expander.coverUri = currentPlaylist.coverUri;
            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Checked after expand returns, since onStartCommand may have cancelled the expander during
      // the build.
      if ( expander != null && expander.isCancelled() ) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if ( playlist != null ) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);
        if (playlist != null) {
          Intent expandedPlaylistIntent = new Intent();

          expandedPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The expanded playlist replaces the current one before the save below, so the save
          // writes the expanded version.
          currentPlaylist = playlist;
          expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcaster.sendBroadcast(expandedPlaylistIntent);
        }
        // When saving, savePlaylist moves the status on to SAVED or ERROR_SAVING, so EXPANDED does
        // not remain the final status.
        if ( save ) {
          savePlaylist(playlist, playlistFilename);
          return;
        }
      }
      else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ( SAVE.equals(action) )
    {
      setStatus(PlaylistStatus.SAVING);

      // Saves whatever currentPlaylist holds. If it is null, savePlaylist reports ERROR_SAVING.
      Playlist playlist = currentPlaylist;
      String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

      savePlaylist(playlist, saveFilename);
      return;
    }
    // The cancel work is done in onStartCommand; when the queued CANCEL intent reaches the worker,
    // nothing is left to do.
    if ( CANCEL.equals(action) ) {}
  }

  /**
   * Reuses the loader field by wrapping the given playlist, which is why onDestroy skips
   * cancelling the loader while the status is SAVING. A null playlist, a bad filename or an
   * IOException each fall through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ( playlist != null && filename != null && !"".equals(filename) ) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if ( loader == null )
        return;
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent savedPlaylistIntent = new Intent();

        savedPlaylistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedPlaylistIntent);
        return;
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The status is stored with commit, a synchronous write, so a getStatus call made after this
   * returns sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;

    SharedPreferences preferences = getSharedPreferences(getSharedPrefsFile(), Context.MODE_PRIVATE);

    if ( preferences != null )
    {
      SharedPreferences.Editor editor = preferences.edit();

      if ( editor != null ) {
        editor.putString(PREF_STATUS_id, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status so receivers can tell the cause, such as NOT_FOUND or
   * CANCELLED_EXPANDING. The filename and id are added only when they are non-null.
   */
  private void broadcastError(final String filename, final String playlistId) {
    Intent errIntent = new Intent();

    errIntent.setAction(BROADCAST_ERROR);
    errIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errIntent.putExtra(EXTRA_STATUS, status.name());
    if ( filename != null )
      errIntent.putExtra(EXTRA_FILENAME, filename);
    if ( playlistId != null )
      errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(errIntent);
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId ) {
    // Runs on the main thread before the intent is queued, so it can reach a loader or expander
    // that is busy on the worker. The CANCEL intent is still passed to super below and is later
    // ignored by onHandleIntent.
    if ( intent != null && CANCEL.equals(intent.getAction()) ) {
      cancelled = true;
      if ( loader != null )
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

      if ( expander != null )
        expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // A pending or running loader is cancelled on teardown, except during a save, so a write in
    // progress is not marked cancelled.
    if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) )
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    if ( expander != null && ( expander.isRunning() || expander.isPending() ) )
      expander.cancel();

    super.onDestroy();
  }
}

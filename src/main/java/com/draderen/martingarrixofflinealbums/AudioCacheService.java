/*
 * Keeps one active audio cache map in memory, serves it to bound clients and to intent commands,
 * and coordinates the worker services that download files and load, save or update cache files.
 * Commands start FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater by intent,
 * and four local-broadcast receivers turn their results into map updates and AudioCache.*
 * broadcasts. Maps are passed between components through a static registry keyed by cache file
 * name. The fields currentFilename, loadingFilename, savingFilename and pendingFilename, the
 * activeDownloads counter, the pendingDownloads set and the change/save timestamps are shared by
 * the commands and receivers. While a download runs the service is in the foreground; the last
 * finishing download saves any unsaved changes and leaves the foreground.
 */
package com.draderen.martingarrixofflinealbums;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the AudioCacheApi methods through the binder from onBind, and started
 * clients reach the same methods through onStartCommand actions, so both paths act on the same
 * cacheMap field.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Created lazily and reused by every progress update, so text and progress set on it carry
     * over into later builds until overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Handles AudioCacheLoader results in two modes: a merge-and-delete load started by
     * mergeAndDelete folds another cache file into the active map and removes that file, while a
     * normal load started by loadCache activates the loaded map for currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.martingarrixofflinealbums.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.martingarrixofflinealbums.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge mode expects the loader to have registered the loaded map in cacheMaps
                    // under fileName; when getCacheMap finds nothing, no merge, deletion or
                    // broadcast happens.
                    if (intent.getBooleanExtra("com.example.martingarrixofflinealbums.extra.MERGE_AND_DELETE", false)) {
                        // Excluding the current file keeps the active cache from being merged into
                        // itself and having its own file deleted.
                        if (fileName.length() > 0 && !fileName.equals(currentFilename)) {
                            AudioCacheMap cacheMap = getCacheMap(fileName);
                            if (cacheMap != null) {
                                if (cacheMap!=null) {
                                    // Rewiring both listeners makes status changes and deletion
                                    // results of the adopted map flow through this service's
                                    // broadcasts and change tracking.
                                    cacheMap.cacheListener = cacheListener;
                                    cacheMap.statusListener = cacheStatusListener;
                                    // The loaded map is the base and receives the entries of the
                                    // previous active map; the identity check avoids merging a map
                                    // with itself.
                                    if (cacheMap!=AudioCacheService.this.cacheMap
                                            && AudioCacheService.this.cacheMap!=null) {
                                        cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                    }
                                    // The merged map replaces the active one and is registered
                                    // under currentFilename, not fileName, so a later save of the
                                    // current file writes the merged content.
                                    AudioCacheService.this.cacheMap = cacheMap;
                                    putCacheMap(currentFilename, AudioCacheService.this.cacheMap);
                                }
                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory; the empty callback means the deletion
                                // result is not reported.
                                File deadFile = getFileStreamPath(fileName);
                                String deadPath = deadFile.getAbsolutePath();
                                if (deadFile.exists()) {
                                    final FileDeleter deleter = new FileDeleter(
                                            new FileDeleter.DeleteCallback() {
                                                @Override
                                                public void onDeleted(boolean success) {
                                                }
                                            });
                                    deleter.execute(deadPath);
                                }
                                // Setting the not-found flag makes later mergeAndDelete calls for
                                // this name return without starting another load.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length()>0 && cacheMaps!=null) {
                                    cacheMaps.remove(fileName);
                                }
                                // Bumping lastChangeTime makes hasChangedSinceSave true, so the
                                // merged result is written by the next saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(currentFilename)) {
                        // keepStatus true merges the in-memory map into the loaded one, so
                        // statuses set while loading ran are kept. loadingFilename still equals
                        // fileName here (it is cleared below), so if switchCache finds no
                        // registered map its loadCache call does not start a second load.
                        switchCache(fileName, true);

                        if (fileName.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);

                        loadingFilename = "";
                    }
                }
            } else if ("com.example.martingarrixofflinealbums.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.martingarrixofflinealbums.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);

                    loadingFilename = "";
                }
            } else if ("com.example.martingarrixofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.martingarrixofflinealbums.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.martingarrixofflinealbums.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            } else if ("com.example.martingarrixofflinealbums.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.martingarrixofflinealbums.extra.FILENAME");
                if (!intent.getBooleanExtra("com.example.martingarrixofflinealbums.extra.MERGE_AND_DELETE", false)
                        && fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results; FileDownloaderReceiver starts the updater to mark a file
     * downloaded in a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.martingarrixofflinealbums.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.martingarrixofflinealbums.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.martingarrixofflinealbums.extra.PATH");

                    // The AUTOPLAY extras reach this receiver because the updater intent was built
                    // from the downloader's extras; a cancelled PendingIntent is ignored so the
                    // bookkeeping below still runs.
                    if (intent.getBooleanExtra("com.example.martingarrixofflinealbums.extra.AUTOPLAY", false)) {
                        // run remaining actions
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.example.martingarrixofflinealbums.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only downloads this service queued count in activeDownloads; for any other
                    // key the result is just rebroadcast.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, toPath);

                        // Clamping at zero absorbs extra decrements from duplicate broadcasts.
                        // When the last counted download ends, unsaved changes are saved first and
                        // stopForeground(true) then removes the progress notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.example.martingarrixofflinealbums.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates only release the pending entry and counter; no
                // client broadcast is sent for them.
                String key = intent.getStringExtra("com.example.martingarrixofflinealbums.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.martingarrixofflinealbums.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.martingarrixofflinealbums.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Relays FileDownloader events into the active map and client broadcasts. An event is handled
     * when it was started for the current cache file or when the active map tracks its URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.martingarrixofflinealbums.extra.AUDIO_CACHE_FILENAME");
            // The AUDIO_CACHE_FILENAME extra is the currentFilename stamped when the download or
            // cancel was issued, so a download begun before a cache switch is not treated as
            // current.
            boolean isCurrent = (filename!=null && filename.equals(currentFilename));
            if ("com.example.martingarrixofflinealbums.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.example.martingarrixofflinealbums.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (isCurrent || cacheMap.isTracked(key))) {
                    String toPath = intent.getStringExtra("com.example.martingarrixofflinealbums.extra.TO_PATH");

                    // The key is added to pendingDownloads even if startDownload did not add it;
                    // since it is a set, a repeated DOWNLOADING broadcast does not grow it.
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(key);

                    broadcastDownloading(key, toPath);
                }
            }
            if ("com.example.martingarrixofflinealbums.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.martingarrixofflinealbums.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(key)) {
                        String toPath = intent.getStringExtra("com.example.martingarrixofflinealbums.extra.TO_PATH");

                        // Each of these two calls can fire cacheStatusListener, which records the
                        // change time and broadcasts STATUS_CHANGE.
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.martingarrixofflinealbums.extra.AUTOPLAY", false)) {
                            // run remaining actions
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.example.martingarrixofflinealbums.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // halt must be computed before the key is removed below, because
                        // isPendingDownload would be false afterwards and the counter would never
                        // drop.
                        boolean halt = (isCurrent || isPendingDownload(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, toPath);

                        if (halt) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                    // When the download belongs to a different cache file, that file's stored copy
                    // is updated through AudioCacheUpdater; if the active map also tracks the URL,
                    // both the active map above and the other file are updated.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.example.martingarrixofflinealbums.extra.TO_PATH");
                        // Without a cache file name, URL and target path the updater has nothing
                        // to record, so the event ends here.
                        if (filename == null || filename.length() == 0
                                || key == null || key.length() == 0
                                || toPath == null || toPath.length() == 0) {
                            return;
                        }

                        Intent updaterIntent = new Intent("com.example.martingarrixofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent!=null) {
                            // Copies all downloader extras, including AUTOPLAY and
                            // AUTOPLAY_INTENT, onto the updater intent; the updater SAVED handler
                            // above reads those same keys.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.example.martingarrixofflinealbums.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.example.martingarrixofflinealbums.extra.KEY", key);
                        updaterIntent.putExtra("com.example.martingarrixofflinealbums.extra.PATH", toPath);
                        // From API 26 a service started in the background must be started with
                        // startForegroundService and must then call startForeground itself.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(updaterIntent);
                        } else {
                            startService(updaterIntent);
                        }
                    }
                }
            } else if ("com.example.martingarrixofflinealbums.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.example.martingarrixofflinealbums.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (isCurrent || cacheMap.isTracked(key))) {
                    long progressBytes = intent.getLongExtra(
                            "com.example.martingarrixofflinealbums.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra(
                            "com.example.martingarrixofflinealbums.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra(
                            "com.example.martingarrixofflinealbums.extra.TO_PATH");

                    String name = "";
                    // Reduces the target path to its last segment, trying '/' first and '\\' only
                    // when no '/' exists; for example "/files/cache/track.mp3" becomes
                    // "track.mp3", and a path with neither separator is shown whole.
                    if (path!=null) {
                        name = path;
                        int index = name.lastIndexOf('/');
                        if (index<0) {
                            index = name.lastIndexOf('\\');
                        }
                        if (index>=0) {
                            name = name.substring(index+1);
                        }
                    }

                    // Both byte counts are cast to int, so sizes above 2,147,483,647 bytes
                    // overflow; a total of 0 gives a bar with zero maximum.
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Using the same id as startForeground replaces the foreground notification in
                    // place instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.example.martingarrixofflinealbums.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.martingarrixofflinealbums.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (isCurrent || cacheMap.isTracked(key))) {
                    cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.martingarrixofflinealbums.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.martingarrixofflinealbums.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (isCurrent || cacheMap.isTracked(key))) {
                    cacheMap.setStatus(key, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.example.martingarrixofflinealbums.extra.ERROR_MESSAGE");
                    // A downloader message is sent under the FILE extra of the ERROR broadcast;
                    // without a message the generic error with an empty FILE is sent.
                    if (errorMessage!=null && errorMessage.length()>0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.martingarrixofflinealbums.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.martingarrixofflinealbums.extra.FILE", errorMessage);

                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    if (isCurrent || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the tracked save; every outcome clears savingFilename
     * and then starts the load queued in pendingFilename, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.martingarrixofflinealbums.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.martingarrixofflinealbums.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    // Recording the save time makes hasChangedSinceSave false until the next
                    // status change or merge.
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(fileName);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // loadCache itself clears pendingFilename when the names match; the
                        // assignment after it also covers a load that loadCache refused because
                        // the same name was already loading.
                        loadCache(pendingFilename);

                        pendingFilename = "";
                    }
                }
            } else if ("com.example.martingarrixofflinealbums.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.martingarrixofflinealbums.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastCancelled(fileName);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);

                        pendingFilename = "";
                    }
                }
            } else if ("com.example.martingarrixofflinealbums.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.martingarrixofflinealbums.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);

                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Name of the cache file the active map belongs to; stays "" until selectCache or a switch
     * sets it, and every empty-name guard depends on that.
     */
    private String currentFilename = "";
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * A load deferred until the running save finishes; the saver receiver starts it and clears it.
     */
    private String pendingFilename = "";
    /**
     * Names of the save and load in flight, used to refuse duplicate starts and to ignore
     * broadcasts for other names; null until onCreate sets them to "".
     */
    private String savingFilename;
    private String loadingFilename;
    private NotificationManager notificationManager;
    /**
     * Number of downloads started by startDownload that have not yet reported an end; completion
     * handlers decrement it and clamp it at 0.
     */
    private int activeDownloads;
    /**
     * URLs queued or downloading; kept null instead of empty, so every lookup goes through
     * isPendingDownload, which checks for null.
     */
    private Set<String> pendingDownloads;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional second listener that receives each status change after the STATUS_CHANGE broadcast
     * has been sent.
     */
    private StatusListener externalListener;
    /**
     * Attached to whichever map is active: every status change counts as an unsaved change and is
     * rebroadcast with the status name and URL.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(
                    "com.example.martingarrixofflinealbums.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.martingarrixofflinealbums.extra.STATUS", status.name());
            intent.putExtra("com.example.martingarrixofflinealbums.extra.FILE", key);

            localBroadcastManager.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Reports results of deletions started by the map: a success sends DELETED, a failure sends
     * ERROR with a message naming the path.
     */
    private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {
        @Override
        public void onFileDeleted(String url, String path, boolean success) {
            if (success) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(
                        url,
                        getString(R.string.unable_to_delete_file, path)
                );
            }
        }
    };

    /**
     * Compared only with lastSaveTime: for example a change at 1000 ms after a save at 900 ms
     * means unsaved; a save finishing at 1200 ms clears it.
     */
    private long lastChangeTime;

    private long lastSaveTime;

    /**
     * Process-wide registry of maps by cache file name, created on first put; startSaver registers
     * the map here and then sends only the file name in the intent.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the entry instead of storing null, which ConcurrentHashMap would reject;
     * a null or empty name is ignored.
     */
    public static void putCacheMap(String audioCacheFilename, AudioCacheMap cacheMap) {
        if (audioCacheFilename!=null && audioCacheFilename.length()>0) {
            if (cacheMaps==null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps!=null) {
                if (cacheMap!=null) {
                    cacheMaps.put(audioCacheFilename, cacheMap);
                } else {
                    cacheMaps.remove(audioCacheFilename);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, when the registry does not exist yet, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String audioCacheFilename) {
        if (audioCacheFilename!=null && audioCacheFilename.length()>0
                && cacheMaps!=null) {
            return cacheMaps.get(audioCacheFilename);
        }
        return null;
    }

    /**
     * Always saves under currentFilename; before any cache is selected the name is "" and
     * startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * The flag is kept in the "AudioCacheService" preferences under "notfound_" plus the file name
     * and is read back by mergeAndDelete; apply() writes it asynchronously.
     */
    private static void markNotFound(Context context, String audioCacheFilename) {
        if (audioCacheFilename!=null && audioCacheFilename.length()>0) {
            SharedPreferences sessionData = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (sessionData != null) {
                SharedPreferences.Editor editor = sessionData.edit();
                if (editor != null) {
                    String key = "notfound_" + audioCacheFilename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Refuses an empty name, a null map, or a second save of the file whose save is in flight;
     * otherwise the map is registered, the saver started, and savingFilename overwritten with the
     * new name.
     */
    private void startSaver(String audioCacheFilename, AudioCacheMap cacheMap) {
        if (audioCacheFilename!=null && audioCacheFilename.length()>0
                && cacheMap!=null
                && !audioCacheFilename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            putCacheMap(audioCacheFilename, cacheMap);
            intent.putExtra(
                    "com.example.martingarrixofflinealbums.extra.FILENAME", audioCacheFilename);

            savingFilename = audioCacheFilename;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }

    /**
     * Makes the map for the given file active. With no registered map, a fresh empty map becomes
     * active at once and a load starts; keepStatus applies only when a registered map exists.
     */
    private void switchCache(String audioCacheFilename, boolean keepStatus) {
        AudioCacheMap newMap = getCacheMap(audioCacheFilename);
        if (newMap==null) {
            cacheMap = new AudioCacheMap(cacheListener);
            cacheMap.statusListener = cacheStatusListener;
            putCacheMap(audioCacheFilename, cacheMap);
            loadCache(audioCacheFilename);
        } else {
            newMap.cacheListener = cacheListener;
            newMap.statusListener = cacheStatusListener;
            if (keepStatus) {
                if (cacheMap!=null && newMap!=cacheMap) {
                    newMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = newMap;
        }
        // currentFilename changes only after the load is requested; the loader's LOADED broadcast
        // arrives later and is matched against this new name.
        currentFilename = audioCacheFilename;
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save does not count as
     * unsaved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on API 26 and later; setOnlyAlertOnce
     * keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return notificationBuilder;
    }

    /**
     * Saves the active map under the given name, even when that name is not currentFilename.
     */
    private void saveCache(String audioCacheFilename) {
        startSaver(audioCacheFilename, cacheMap);
    }

    /**
     * Creates the set on first use, because the removal paths set it back to null once it is
     * empty.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads==null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Sends the generic error with an empty FILE extra, so receivers cannot tell which file
     * failed.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(
                "com.example.martingarrixofflinealbums.AudioCache.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.martingarrixofflinealbums.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts the loader unless the same name is already loading; the result arrives through
     * AudioCacheLoaderReceiver, which clears loadingFilename.
     */
    void loadCache(String audioCacheFilename) {
        if (audioCacheFilename!=null && audioCacheFilename.length()>0
                && !audioCacheFilename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.martingarrixofflinealbums.extra.FILENAME", audioCacheFilename);

            loadingFilename = audioCacheFilename;

            startService(intent);

            if (audioCacheFilename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * The item setters skip the call while cacheMap is null, which is the case after onDestroy.
     */
    @Override
    public void setItemProgress(String key, int progressPercent) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progressPercent);
        }
    }

    @Override
    public void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap!=null) {
            cacheMap.setStatus(key, status);
        }
    }

    void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(
                "com.example.martingarrixofflinealbums.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.martingarrixofflinealbums.extra.FROM_URI", url);
        intent.putExtra("com.example.martingarrixofflinealbums.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, flag);
        }
    }

    /**
     * Returns true when the URL is already pending, is already cached with its file on disk, or
     * was queued now; returns false for no map, an empty URL or no network.
     */
    @Override
    public boolean startDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPendingDownload(url)) { // already in queue
            return true;
        }

        if (cacheMap!=null && url!=null && url.length()>0) {
            // A cached entry whose file no longer exists is downloaded again instead of being
            // reported as present.
            if (!overwrite && cacheMap.isInCache(url)) {
                String filePath = cacheMap.getFilePath(url);
                File file = new File(filePath);
                if (file.exists()) {
                    cacheMap.setStatus(url, CacheItem.Status.READY);

                    Intent intent = new Intent();
                    intent.setAction(
                            "com.example.martingarrixofflinealbums.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.martingarrixofflinealbums.extra.FROM_URI", url);
                    intent.putExtra("com.example.martingarrixofflinealbums.extra.TO_PATH", filePath);

                    localBroadcastManager.sendBroadcast(intent);

                    return true;
                }
            }

            if (NetworkUtils.isAvailable()) {
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);

                // The result of mkdirs is not checked; the directory either exists already or is
                // created here.
                File cacheDir = new File(cacheMap.getDirectory());
                cacheDir.mkdirs();
                // The path is created and stored in the map first, and the intent reads it back
                // from the map, so both sides use the same target path.
                String filePath = cacheMap.createFilePath(url);
                cacheMap.setFilePath(url, filePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.martingarrixofflinealbums.extra.FROM_URI", url);
                intent.putExtra("com.example.martingarrixofflinealbums.extra.TO_PATH", cacheMap.getFilePath(url));
                intent.putExtra("com.example.martingarrixofflinealbums.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.martingarrixofflinealbums.extra.AUTOPLAY", autoPlay);
                // The downloader echoes this name in its broadcasts, which lets
                // FileDownloaderReceiver compute isCurrent.
                intent.putExtra("com.example.martingarrixofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.example.martingarrixofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.example.martingarrixofflinealbums.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.example.martingarrixofflinealbums.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes =
                        new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.example.martingarrixofflinealbums.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes
                );

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The counter rises before startForeground so it matches the notification that
                // completion handlers remove when it reaches zero.
                activeDownloads++;

                // Each download calls startForeground with the same id, which replaces the
                // previous notification rather than adding one.
                startForeground(R.id.audio_download_notification, notification);

                startService(intent);

                addPendingDownload(url);

                return true;
            }
        }

        return false;
    }

    void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(
                "com.example.martingarrixofflinealbums.AudioCache.broadcast.DELETED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.martingarrixofflinealbums.extra.FROM_URI", url);
        intent.putExtra("com.example.martingarrixofflinealbums.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Looks up the not-found flag and skips the load when it is set or when the name is the
     * current file; otherwise the merge runs in AudioCacheLoaderReceiver once the loader reports.
     */
    @Override
    public void mergeAndDelete(String audioCacheFilename) {
        if (audioCacheFilename.length()>0) {
            boolean notFound = false;
            if (audioCacheFilename.length()>0) {
                SharedPreferences sessionData = getSharedPreferences(
                        "AudioCacheService", Context.MODE_PRIVATE);
                if (sessionData != null) {
                    String key = "notfound_" + audioCacheFilename;
                    notFound = sessionData.getBoolean(key, false);
                }
            }
            if (!notFound) {
                if (!audioCacheFilename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.example.martingarrixofflinealbums.extra.FILENAME", audioCacheFilename);
                    intent.putExtra("com.example.martingarrixofflinealbums.extra.MERGE_AND_DELETE", true);

                    startService(intent);
                }
            }
        }
    }

    /**
     * Unlike broadcastError, this names the URL in FILE and carries a readable message in
     * ERROR_MESSAGE.
     */
    void broadcastErrorMessage(String url, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(
                "com.example.martingarrixofflinealbums.AudioCache.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.martingarrixofflinealbums.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.martingarrixofflinealbums.extra.FILE", url);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Three cases while a map exists: the same name returns at once; with no current name the
     * in-memory map is merged into the new one; otherwise the old file is registered and saved,
     * then the new map is activated without merging. With cacheMap null, the switch runs without
     * merging.
     */
    @Override
    public void selectCache(String audioCacheFilename) {
        if (audioCacheFilename.length()>0) {
            if (cacheMap!=null) {
                if (audioCacheFilename.equals(currentFilename)) {
                    return;
                }

                if (currentFilename!=null && currentFilename.length()>0) {
                    putCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                } else {
                    switchCache(audioCacheFilename, true);
                    return;
                }
            }
            switchCache(audioCacheFilename, false);
        }
    }

    /**
     * False for a null URL or when no download is pending, since the set is null when empty.
     */
    boolean isPendingDownload(String url) {
        return (pendingDownloads!=null
                && url!=null
                && pendingDownloads.contains(url));
    }

    /**
     * Set in onCreate; every broadcast helper uses it, so none of them can be called before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * A plain download: it reuses a cached file when present, does not autoplay and has no
     * autoplay intent.
     */
    @Override
    public boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; this method changes no state itself, and the
     * downloader's CANCELLED broadcast updates status and counters.
     */
    @Override
    public void cancelDownload(String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(url);

            if (status == CacheItem.Status.QUEUED
                    || status == CacheItem.Status.DOWNLOADING) { //  if present in queue

                Intent cancel = new Intent("com.example.martingarrixofflinealbums.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.example.martingarrixofflinealbums.extra.FROM_URI", url);
                cancel.putExtra("com.example.martingarrixofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.example.martingarrixofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancel);
            }
        }
    }

    /**
     * Created with the delete listener when the service is constructed; onCreate adds the status
     * listener and onDestroy detaches both and sets the field to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);

    /**
     * Returns true whenever the key is in the cache, even with no stored path. An existing file is
     * deleted asynchronously and the map reset in the callback; a missing file resets the map at
     * once.
     */
    @Override
    public boolean deleteItem(final String key) {
        if (cacheMap != null
                && key!=null && key.length()>0) {
            if (cacheMap.isInCache(key)) {
                final String path = cacheMap.getFilePath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        final FileDeleter deleter = new FileDeleter(
                                new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        if (success) {
                                            cacheMap.setDownloaded(key, false);
                                            cacheMap.setStatus(key, CacheItem.Status.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(
                                                    key,
                                                    getString(R.string.unable_to_delete_file, path)
                                            );
                                        }
                                    }
                                }
                        );
                        deleter.execute(path);
                        return true;
                    }
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() rather than null once cacheMap has been cleared.
     */
    @Override
    public CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean isTracked(String url) {
        if (cacheMap!=null) {
            return cacheMap.isTracked(url);
        }
        return false;
    }

    @Override
    public boolean isInCache(String key) {
        if (cacheMap!=null) {
            return cacheMap.isInCache(key);
        }
        return false;
    }

    /**
     * Falls back to "" rather than null once cacheMap has been cleared.
     */
    @Override
    public String getFilePath(String key) {
        if (cacheMap!=null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    /**
     * The loaded and saved broadcasts carry only the file name, under the FILENAME extra.
     */
    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(
                "com.example.martingarrixofflinealbums.AudioCache.broadcast.LOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.martingarrixofflinealbums.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(
                "com.example.martingarrixofflinealbums.AudioCache.broadcast.SAVED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.martingarrixofflinealbums.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both load and save cancellations, so receivers cannot tell from the broadcast which
     * of the two was cancelled.
     */
    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(
                "com.example.martingarrixofflinealbums.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.martingarrixofflinealbums.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only from the DOWNLOADING handler, after the item status is set and the key recorded as
     * pending.
     */
    void broadcastDownloading(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(
                "com.example.martingarrixofflinealbums.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.martingarrixofflinealbums.extra.FROM_URI", url);
        intent.putExtra("com.example.martingarrixofflinealbums.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder that wraps this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up broadcasting, the notification channel, the active map's listeners and the four
     * receivers; all later work depends on this running first.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel uses low importance, is hidden on the lock screen and has no badge, lights
        // or vibration, so progress updates stay quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // replace a missing or placeholder map with a fresh one
        if (cacheMap==null || cacheMap==AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheListener);
        }
        // The status listener is attached here because the field initializer passes only the
        // delete listener to the map.
        cacheMap.statusListener = cacheStatusListener;

        // Each receiver is registered only once; the filters include CATEGORY_DEFAULT so
        // broadcasts that carry that category still match.
        if (fileDownloaderReceiver==null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.martingarrixofflinealbums.FileDownloader.broadcast.DOWNLOADED"
            );
            filter.addAction("com.example.martingarrixofflinealbums.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.martingarrixofflinealbums.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.martingarrixofflinealbums.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.martingarrixofflinealbums.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver!=null) {
                localBroadcastManager.registerReceiver(
                        fileDownloaderReceiver,
                        filter
                );
            }
        }

        if (saverReceiver==null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.martingarrixofflinealbums.AudioCacheSaver.broadcast.SAVED"
            );
            filter.addAction("com.example.martingarrixofflinealbums.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.martingarrixofflinealbums.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver!=null) {
                localBroadcastManager.registerReceiver(
                        saverReceiver,
                        filter
                );

                // The in-flight name starts as "" once its receiver exists, so equality checks and
                // duplicate guards never compare against null.
                savingFilename = "";
            }
        }

        if (loaderReceiver==null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.martingarrixofflinealbums.AudioCacheLoader.broadcast.LOADED"
            );
            filter.addAction("com.example.martingarrixofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.martingarrixofflinealbums.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.martingarrixofflinealbums.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null) {
                localBroadcastManager.registerReceiver(
                        loaderReceiver,
                        filter
                );

                loadingFilename = "";
            }
        }

        if (updaterReceiver==null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.martingarrixofflinealbums.AudioCacheUpdater.broadcast.SAVED"
            );
            filter.addAction("com.example.martingarrixofflinealbums.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.martingarrixofflinealbums.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null) {
                localBroadcastManager.registerReceiver(
                        updaterReceiver,
                        filter
                );
            }
        }
    }

    /**
     * Receivers are removed first, then changes are saved while cacheMap is still set, and only
     * then are the listeners detached and the map dropped.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver!=null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver!=null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was reset just above, so this save is not refused as a duplicate; its
        // result broadcast reaches no receiver of this instance.
        saveIfChanged();

        if (cacheMap!=null) {
            cacheMap.statusListener = null;
            cacheMap.cacheListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START and SET_ITEM only make sure the service is running. START_NOT_STICKY means the system
     * does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.martingarrixofflinealbums.AudioCache.action.START")) {
        } else
        if (action.equals("com.example.martingarrixofflinealbums.AudioCache.action.SAVE_CACHE")) {
            String audioCacheFilename = intent.getStringExtra("com.example.martingarrixofflinealbums.extra.FILENAME");
            // A SAVE_CACHE or LOAD_CACHE without a file name falls back to currentFilename; if
            // that is empty too, saveCache and loadCache do nothing.
            if (audioCacheFilename==null || audioCacheFilename.length()==0) {
                if (currentFilename!=null && currentFilename.length()>0) {
                    audioCacheFilename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // completed save.
            if (!intent.getBooleanExtra("com.example.martingarrixofflinealbums.extra.ONLY_IF_CHANGED", false)
                    || hasChangedSinceSave()) {
                saveCache(audioCacheFilename);
            }
        } else
        if (action.equals("com.example.martingarrixofflinealbums.AudioCache.action.LOAD_CACHE")) {
            String audioCacheFilename = intent.getStringExtra("com.example.martingarrixofflinealbums.extra.FILENAME");
            if (audioCacheFilename==null || audioCacheFilename.length()==0) {
                if (currentFilename!=null && currentFilename.length()>0) {
                    audioCacheFilename = currentFilename;
                }
            }
            loadCache(audioCacheFilename);
        } else
        if (action.equals("com.example.martingarrixofflinealbums.AudioCache.action.SET_ITEM")) {
        } else
        if (action.equals("com.example.martingarrixofflinealbums.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.example.martingarrixofflinealbums.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.example.martingarrixofflinealbums.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra(
                    "com.example.martingarrixofflinealbums.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(
                    "com.example.martingarrixofflinealbums.extra.AUTOPLAY_INTENT");

            startDownload(url, overwrite, autoPlay, autoPlayIntent);
        } else
        if (action.equals("com.example.martingarrixofflinealbums.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.example.martingarrixofflinealbums.extra.FROM_URI");

            deleteItem(url);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}

/*
 * IntentService that marks one URL as downloaded in a cache file other than the one in use. It
 * picks the map in this order: the one AudioCacheService has registered, the one saved in the
 * file, or a new empty map. Changes to a registered map are seen at once by everyone holding it,
 * and the whole map is then written back with AudioCacheSaver.write.
 */
package com.draderen.martingarrixofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: SET_DOWNLOADED
 * marks KEY downloaded at PATH in cache file AUDIO_CACHE_FILENAME (its registered map, else the
 * file, else a new map) and writes it; broadcasts SAVED with the request's extras, or ERROR with
 * KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.example.martingarrixofflinealbums.extra.";
    static final String ACTION_SET_DOWNLOADED = "com.example.martingarrixofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.goForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        Intent result;
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A file that does not exist yet starts an empty map with no cache listener.
                    cacheMap = new AudioCacheMap(null);
                }
            }
            cacheMap.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
            cacheMap.setDownloaded(key, true);
            // The path and the downloaded flag are set before the status, so a status listener
            // sees a complete entry.
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cacheMap);
            // SAVED carries every extra of the request, so receivers get KEY, PATH and
            // AUDIO_CACHE_FILENAME back.
            result = new Intent("com.example.martingarrixofflinealbums.AudioCacheUpdater.broadcast.SAVED").putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            result = new Intent("com.example.martingarrixofflinealbums.AudioCacheUpdater.broadcast.ERROR").putExtra(EXTRA + "KEY", key);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

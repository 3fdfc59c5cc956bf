/*
 * Declares, without implementing, what a bound client may do with the current audio cache: switch
 * or merge cache files, start and cancel downloads, and read or set one entry's path, progress,
 * status and flag.
 */
package com.draderen.martingarrixofflinealbums;

import android.app.PendingIntent;

/**
 * What a bound client asks of AudioCacheService: the cache file in use, downloads, deletes and the
 * items of the current cache map, keyed by URL.
 */
public interface AudioCacheApi {
    void selectCache(String audioCacheFilename);

    void mergeAndDelete(String audioCacheFilename);

    boolean download(String url);

    /**
     * download takes only the URL; startDownload adds the overwrite and auto-play choices.
     */
    boolean startDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    void cancelDownload(String url);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean isTracked(String url);

    boolean isInCache(String key);

    String getFilePath(String key);

    void setItemProgress(String key, int progressPercent);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean flag);
}

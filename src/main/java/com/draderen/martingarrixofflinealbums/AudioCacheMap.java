/*
 * Per-cache-file map from URL to CacheItem, shared between threads through a ConcurrentHashMap.
 * getItem never returns null, and track creates a READY item on first write, so readers need no
 * presence check and setters need no setup. Only items is serialized, so the transient listeners
 * are null after a map is read back until they are set again.
 */
package com.draderen.martingarrixofflinealbums;

import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache of one cache file: URL to CacheItem. The listeners are not saved with it.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Told of each file that a merge deletes. */
    interface CacheListener {
        void onFileDeleted(String url, String path, boolean success);
    }

    /** A placeholder map that nothing fills. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    transient CacheListener cacheListener;
    transient StatusListener statusListener;

    AudioCacheMap(CacheListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    /** The app's folder under the public Music folder, where downloads go. */
    static String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getPath();
    }

    boolean isTracked(String url) {
        // ConcurrentHashMap rejects null keys, hence the null check.
        return url != null && items.containsKey(url);
    }

    /** Downloaded, with a file path. */
    boolean isInCache(String url) {
        CacheItem item = getItem(url);
        // An untracked URL gets an empty item, which is not downloaded.
        return item.downloaded && item.path != null && item.path.length() > 0;
    }

    CacheItem getItem(String url) {
        CacheItem item = url == null ? null : items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    /** The status listener hears of each change. */
    void setStatus(String url, CacheItem.Status status) {
        CacheItem item = track(url);
        // Setting the same status again neither writes nor notifies.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    void setDownloaded(String url, boolean downloaded) {
        track(url).downloaded = downloaded;
    }

    void setProgress(String url, int progressPercent) {
        track(url).progress = progressPercent;
    }

    String getFilePath(String url) {
        String path = getItem(url).path;
        // An untracked URL or a null path gives an empty string.
        return path != null ? path : "";
    }

    void setFilePath(String url, String path) {
        track(url).path = path;
    }

    /** A file in the cache folder, named from the URL's last segment, distinct for each URL. */
    String createFilePath(String url) {
        // Characters other than letters, digits, dot, underscore and dash become underscores; a
        // URL with no slash is used whole.
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        String unique = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), unique + "_" + name).getPath();
    }

    /**
     * Takes every item of other, whose items win. Where this map held another file for the same
     * URL, that file is deleted and the cache listener told.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String url = entry.getKey();
            String oldPath = getFilePath(url);
            String newPath = entry.getValue().path;
            // Deletes only a recorded file that still exists and that the incoming item does not
            // reuse; an incoming null path counts as a different file.
            if (oldPath.length() > 0 && !oldPath.equals(newPath) && new File(oldPath).exists()) {
                // The delete runs later off the UI thread, and cacheListener is read when it
                // finishes, not now.
                new FileDeleter(success -> {
                    if (cacheListener != null) {
                        cacheListener.onFileDeleted(url, oldPath, success);
                    }
                }).execute(oldPath);
            }
            // The entry is replaced at once, before the deletion completes.
            items.put(url, entry.getValue());
        }
    }

    private CacheItem track(String url) {
        // computeIfAbsent is atomic, so two threads tracking one URL get the same item; a null url
        // throws NullPointerException.
        return items.computeIfAbsent(url, key -> new CacheItem());
    }
}

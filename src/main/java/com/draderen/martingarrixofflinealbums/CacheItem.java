/*
 * Serializable entry kept inside AudioCacheMap and saved with it; its package-visible fields are
 * changed through the map's setters.
 */
package com.draderen.martingarrixofflinealbums;

import java.io.Serializable;

/**
 * One URL's entry in an AudioCacheMap: its file, whether that file is downloaded, the download's
 * progress and its status.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    boolean downloaded;
    int progress;
    Status status = Status.READY;

    /** An item that no map holds. */
    static CacheItem empty() {
        // Returns a new instance on each call, so changes to it never reach any map.
        return new CacheItem();
    }
}

/*
 * Callback taking an item's key and its new CacheItem.Status.
 */
package com.draderen.martingarrixofflinealbums;

/**
 * Told when a cache item's status changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}

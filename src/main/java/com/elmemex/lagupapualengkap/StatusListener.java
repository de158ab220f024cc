/*
 * One-method callback; the entry is identified by its URI string.
 */
package com.elmemex.lagupapualengkap;

/**
 * Told when the status of a cache entry changes.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}

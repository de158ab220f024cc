/*
 * Holds the cache state of one downloaded URI: whether its file is in place, the file's name and
 * path, a Status stage and a progress value; empty() hands out one shared instance.
 */
package com.elmemex.lagupapualengkap;

/**
 * One entry of an AudioCacheMap: where the downloaded file of a URI is kept and how far it got.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every empty() caller gets this same object, so a write to its public fields is seen by all
     * of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** True once the file is downloaded and in the cache folder. */
    public boolean cached;
    public Status status = Status.NONE;
    /** The file's name in the cache folder, "" when none. */
    public String fileName = "";
    /** The file's full path, "" when none. */
    public String path = "";
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}

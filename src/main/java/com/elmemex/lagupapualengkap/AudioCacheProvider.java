package com.elmemex.lagupapualengkap;

import android.app.PendingIntent;

/**
 * What a cache of audio files offers its clients.
 */
public interface AudioCacheProvider {
    boolean download(String fromUri);

    boolean enqueueDownload(String fromUri, boolean force, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteCache(String fromUri);

    CacheItem getItem(String fromUri);

    boolean isTracked(String fromUri);

    String getCacheFilePath(String fileName);
}

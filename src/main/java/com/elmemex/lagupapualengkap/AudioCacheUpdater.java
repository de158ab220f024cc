/*
 * Handles only the SET_DOWNLOADED action: it takes the map registered for AUDIO_CACHE_FILENAME, or
 * reads that file, or starts an empty map, marks KEY as downloaded at PATH and writes the map
 * back. Like AudioCacheSaver it runs in the foreground under the same notification.
 */
package com.elmemex.lagupapualengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file that is not the current one
 * (AUDIO_CACHE_FILENAME), and replies SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) ||
                !"com.elmemex.lagupapualengkap.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Any other action gets no reply at all.
            return;
        }
        String fileName = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.KEY");
        String path = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.PATH");
        String reply = "SAVED";
        try {
            // The registered map is the newest state of that file; without one, the file is read.
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.read(file, null) : new AudioCacheMap(null);
            }
            // Path and flag are set before the status, so a status listener on a registered map
            // finds the entry complete when it is told.
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(file);
        } catch (IOException e) {
            e.printStackTrace();
            reply = "ERROR";
        }
        Intent result = new Intent("com.elmemex.lagupapualengkap.AudioCacheUpdater.broadcast." + reply);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing every extra lets the receiver tell which KEY and which file the reply is for.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

/*
 * Saves the in-memory map of one cache file: onCreate moves the service to the foreground, then
 * each request looks the map up in AudioCacheService by FILENAME and writes it as JSON to the file
 * of that name in the app's files dir. The reply is a local broadcast whose action ends in SAVED
 * or ERROR.
 */
package com.elmemex.lagupapualengkap;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under a cache file's name to that file in the
 * app's files dir. Replies SAVED or ERROR with the FILENAME extra.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must enter the foreground; it shows the
     * cache's download notification.
     */
    static void startForeground(Service service) {
        // AudioCacheUpdater uses the same notification id and the audio_cache channel, so the two
        // services share one notification instead of showing two.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOnlyAlertOnce(true)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        // ERROR is the default: it stays when no map is registered or writing fails, and nothing
        // is written when there is no map.
        String reply = "ERROR";
        if (map != null) {
            try {
                map.write(getFileStreamPath(fileName));
                reply = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent("com.elmemex.lagupapualengkap.AudioCacheSaver.broadcast." + reply);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name goes back here, not the other extras of the request.
        result.putExtra("com.elmemex.lagupapualengkap.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

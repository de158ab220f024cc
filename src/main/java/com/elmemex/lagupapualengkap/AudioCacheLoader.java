/*
 * Runs each request on the IntentService worker thread: it resolves FILENAME in the app's private
 * files dir, parses the map there and hands it to AudioCacheService.registerMap. The outcome goes
 * out as a local broadcast whose action is BROADCAST_PREFIX plus the reply word, so only receivers
 * in this process see it.
 */
package com.elmemex.lagupapualengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the map of one cache file from the app's files dir and registers it with
 * AudioCacheService under the file's name. Replies LOADED, FILE_NOT_FOUND or ERROR, with the
 * request's FILENAME and MERGE_AND_DELETE extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.elmemex.lagupapualengkap.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.FILENAME");
        String reply;
        // A missing or empty name gives ERROR without touching storage.
        if ((fileName == null) || (fileName.length() == 0)) {
            reply = "ERROR";
        } else {
            File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                reply = "FILE_NOT_FOUND";
            } else {
                try {
                    // The map is read without a delete callback; a parse failure arrives as
                    // IOException and gives ERROR, so nothing is registered.
                    AudioCacheService.registerMap(fileName, AudioCacheMap.read(file, null));
                    reply = "LOADED";
                } catch (IOException e) {
                    e.printStackTrace();
                    reply = "ERROR";
                }
            }
        }
        Intent result = new Intent(BROADCAST_PREFIX + reply);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets a receiver match the reply to its own request.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

package com.elmemex.lagupapualengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service to manage a download/cache of audio files.
 *
 * Features:
 *  * Manage a cache of audio files
 *  * Delete a file from the cache based on URI
 *  * Download a file
 *  * Cancel a download
 *  * Access the map of file metadata
 *  * Load and save the cache map, and rebroadcast the results as local broadcasts
 */
public class AudioCacheService extends Service implements AudioCacheProvider {

    /**
     * Handles the AudioCacheSaver replies. Every outcome for the current save clears
     * savingFileName and releases any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elmemex.lagupapualengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.FILENAME");
                // Only the save this service started is acted on. Replies for any other name are
                // ignored.
                if ((fileName != null) &&
                        (fileName.equals(savingFileName))) {

                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.elmemex.lagupapualengkap.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.elmemex.lagupapualengkap.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    // startSaver refuses a name equal to savingFileName, so clearing it lets the
                    // same file be saved again.
                    savingFileName = "";

                    // A load that waited for this save starts now. The name is cleared even if
                    // startLoader skipped it because that name is already loading.
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.elmemex.lagupapualengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.FILENAME");
                if ((fileName != null) &&
                        (fileName.equals(savingFileName))) {

                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.elmemex.lagupapualengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.FILENAME");
                if ((fileName != null) &&
                        (fileName.equals(savingFileName))) {

                    broadcastError();
                    savingFileName = "";

                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the AudioCacheLoader replies. Merge-and-delete loads from requestMerge never touch
     * loadingFileName. Only a plain load of the current file replaces the map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elmemex.lagupapualengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0))  {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.elmemex.lagupapualengkap.extra.MERGE_AND_DELETE", false);
                    // A merge-and-delete load is broadcast as LOADED only when a map for that name
                    // was registered and merged.
                    if (mergeAndDelete) {
                        if (mergeAndDeleteMap(fileName)) {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    }
                    // If this is our current filename, use it as our map now
                    else if (fileName.equals(currentFileName)) {
                        // loadingFileName still holds this name during the call. If no map is
                        // registered, the startLoader inside setCurrentFile therefore skips this
                        // name instead of loading it again. loadingFileName is cleared only
                        // afterwards.
                        setCurrentFile(fileName, true);

                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.elmemex.lagupapualengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.FILENAME");
                // Only the load this service started is reported as cancelled.
                if ((fileName != null) && (fileName.equals(loadingFileName))) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.elmemex.lagupapualengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elmemex.lagupapualengkap.extra.MERGE_AND_DELETE", false);
                // A missing merge file is recorded so requestMerge does not request it again. No
                // error is broadcast for it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if ((fileName != null) && (fileName.equals(loadingFileName))) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.elmemex.lagupapualengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elmemex.lagupapualengkap.extra.MERGE_AND_DELETE", false);
                // Failed merge-and-delete loads are silent. Only the tracked plain load reports an
                // error.
                if (!mergeAndDelete && (fileName != null) && (fileName.equals(loadingFileName))) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /** The filename for our current cache of files */
    private String currentFileName = "";
    /**
     * loadingFileName and savingFileName are null until onCreate sets them to "". They are
     * compared with the incoming name's equals, so null is harmless there.
     */
    private String loadingFileName;
    private String savingFileName;
    /**
     * Name of a cache file to load once the running save finishes. Empty when nothing waits.
     */
    private String queuedFileName = "";

    private AudioCacheMap.DeleteCallback mapDeleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String uri, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, filePath);
            } else {
                broadcastErrorMessage (uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };


    /** The cache filenames and the map for each (separately-cached) set of files */
    private static Map<String,AudioCacheMap> cacheMaps;

    /** Our current map of file metadata */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteCallback);

    /**
     * The last time that a change occurred in the map
     * (e.g. status changes, loading).
     * Used to determine whether to save the cache to disk.
     */
    private long lastChangeTime;

    /** The last time the current cache was saved */
    private long lastSaveTime;

    /** How many downloads are currently running within the foreground service */
    private int activeDownloads;

    /** notification manager */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /** broadcastManager */
    LocalBroadcastManager broadcastManager;

    /** Optional listener that is told about status changes */
    private StatusListener listener;

    /** Callback for status changes in the map: records the change time and broadcasts it */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            // Every status change moves lastChangeTime forward, which hasUnsavedChanges compares
            // against lastSaveTime.
            lastChangeTime = System.currentTimeMillis();

            broadcastCache ("com.elmemex.lagupapualengkap.AudioCache.broadcast.STATUS_CHANGE", uri, status);

            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };


    private void broadcastCache (String action, String uri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name string, not as the enum itself.
        intent.putExtra("com.elmemex.lagupapualengkap.extra.STATUS", status.name());
        intent.putExtra("com.elmemex.lagupapualengkap.extra.FILE", uri);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded (String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.elmemex.lagupapualengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elmemex.lagupapualengkap.extra.FROM_URI", uri);
        intent.putExtra("com.elmemex.lagupapualengkap.extra.TO_PATH", filePath);

        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded (String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.elmemex.lagupapualengkap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elmemex.lagupapualengkap.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled (String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.elmemex.lagupapualengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elmemex.lagupapualengkap.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }


    final void broadcastDeleted (String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.elmemex.lagupapualengkap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elmemex.lagupapualengkap.extra.FROM_URI", uri);
        intent.putExtra("com.elmemex.lagupapualengkap.extra.TO_PATH", filePath);

        broadcastManager.sendBroadcast(intent);
    }


    final void broadcastError () {
        Intent intent = new Intent();
        intent.setAction("com.elmemex.lagupapualengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elmemex.lagupapualengkap.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }


    final void broadcastErrorMessage (String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.elmemex.lagupapualengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elmemex.lagupapualengkap.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.elmemex.lagupapualengkap.extra.FILE", uri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Remember in the preferences that the given cache file was not found.
     * @param context
     * @param fileName
     */
    private static void markNotFound (Context context, String fileName) {
        // A null or empty name is ignored. For name "x" the flag is stored under key "notfound_x"
        // in the "AudioCacheService" preferences.
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + fileName, true);
                    edit.apply();
                }
            }
        }
    }


    /**
     * Register a map under the given filename, or remove it if the map is null.
     *
     * @param filename the name of the file
     * @param map the AudioCacheMap to register or remove (if null)
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        // Null or empty names are ignored. A null map removes the entry instead of storing it.
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }


    /**
     * Retrieve a map from the list that are being managed
     * @param filename
     * @return the AudioCacheMap instance associated with that name, or null
     */
    public static AudioCacheMap getMap(String filename) {
        AudioCacheMap result = null;

        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps != null) {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }


    /**
     * Request that a cache file be loaded, merged into the current map and then deleted,
     * unless it was already marked as not found or is the current file.
     * @param filename
     */
    public final void requestMerge (String filename) {
        // filename must not be null. Empty names do nothing.
        if (filename.length() > 0) {
            boolean notFound = false;

            // Check if already flagged as not-found
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            // If NOT, then request that the loader load it for merging and deleting.
            if (!notFound) {
                // The current file is never merged into itself.
                if (!filename.equals(currentFileName)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("com.elmemex.lagupapualengkap.extra.FILENAME", filename);
                    intent.putExtra("com.elmemex.lagupapualengkap.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }


    /***
     * Set the current working file to the given filename,
     * using the AudioCacheMap for that file/filename
     * (if one already exists,
     * else create a blank one and a request to load the contents from disk).
     * If requested, the current map is merged into the existing one.
     * @param filename
     */
    private void setCurrentFile (String filename, boolean merge) {
        AudioCacheMap newMap = getMap(filename);

        // No map registered for that file yet: create one and load it
        if (newMap == null) {
            cacheMap = new AudioCacheMap(mapDeleteCallback);
            cacheMap.statusListener = statusListener;
            registerMap(filename, cacheMap);

            startLoader(filename);
        } else {
            // Point the map's callbacks at this service
            newMap.deleteCallback = mapDeleteCallback;
            newMap.statusListener = statusListener;

            // Merging happens only into a different map object, so a map is never merged into
            // itself.
            if (merge && (cacheMap != null) && (newMap != cacheMap)) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFileName = filename;
    }

    /**
     * Switch the file that we are reading from and writing to, saving
     * the current file first if there is one.
     *
     * @param filename the filename for the new cache.
     */
    public final void switchFile (String filename) {
        // filename must not be null. An empty name or the current name leaves everything
        // unchanged.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(currentFileName)) {

                    // No current file yet: take over the new one, merging the current map into it.
                    if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                        setCurrentFile (filename, true);
                    } else {
                        // Make sure to add back the current map as we start saving it...
                        registerMap(currentFileName, cacheMap);

                        // Save the current file in a separate service
                        saveFile(currentFileName);

                        setCurrentFile(filename, false);
                    }
                }
            }
            // No map set, just set one up
            else {
                setCurrentFile(filename, false);
            }

        }
    }


    /**
     * Cache has unsaved changes?
     *
     * @return true if the last time anything changed is after the last time the filecache was saved
     */
    private boolean hasUnsavedChanges() {
        // Strictly greater: both times start at 0, so a fresh service reports no unsaved changes.
        // A change at time 1000 after a save at 900 gives true.
        return (lastChangeTime > lastSaveTime);
    }


    /**
     * Set of all file URLs that have been queued but haven't finished or cancelled downloading.
     * Null if doing nothing.
     */
    private Set<String> pendingUrls;


    private void addPending (String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }


    final boolean isPending (String fromUri) {
        // Null-safe for both the set and the URI.
        return ((pendingUrls != null) && (fromUri != null) && (pendingUrls.contains(fromUri)));
    }


    /**
     * Download a new entry if that isn't already downloaded (or in the download queue)
     *
     * @param fromUri
     * @return true if already pending, already in the cache or queued now
     */
    public final boolean download (String fromUri) {
        // Plain download: no overwrite, no autoplay.
        return enqueueDownload(fromUri, false, false, null);
    }


    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            // Built once and reused. The channel id "audio_cache" must match the channel created
            // in onCreate. setOnlyAlertOnce keeps the repeated progress updates from alerting
            // again.
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory("service")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Queue a download if the given entry isn't downloaded yet (or in the download queue).
     *
     * @param fromUri the URI to download
     * @param force pass true to download it again even if it's already in the map with an existing file
     * @param autoplay audio should be played automatically once downloaded
     * @param autoplayIntent will be sent when playing automatically upon download
     * @return true if already pending, already in the cache or queued now
     */
    public final boolean enqueueDownload (String fromUri, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;

        // If we're already in the download queue, then we are already downloading!
        if (isPending(fromUri)) {
            result = true;
        } else {
            if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {

                // Is it in the cache?
                if (!force && (cacheMap.contains(fromUri))) {

                    // Check if EXISTS. If not, will download it.
                    String path = cacheMap.getPath(fromUri);
                    File file = new File (path);
                    if (file.exists()) {
                        // Mark it as ready
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                        result = true;

                        // Broadcast that it's already in the cache!
                        Intent intent = new Intent();
                        intent.setAction("com.elmemex.lagupapualengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.elmemex.lagupapualengkap.extra.FROM_URI", fromUri);
                        intent.putExtra("com.elmemex.lagupapualengkap.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);
                    }
                }

                // Without a connection nothing is queued, and the result stays false unless the
                // file was already present.
                if ((!result) && ConnectivityChecker.isConnected()) {
                    result = true;

                    cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                    // Create the directory
                    File dir = new File(cacheMap.getFolder());
                    dir.mkdirs();

                    // From the URI, create a local filename and store that
                    String localPath = cacheMap.createLocalPath(fromUri);
                    // The path is stored before the downloader starts so that TO_PATH reads it
                    // back from the map.
                    cacheMap.setPath(fromUri, localPath);

                    // Queue up the download via the downloader service
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.elmemex.lagupapualengkap.extra.FROM_URI", fromUri);
                    // AUDIO_CACHE_FILENAME lets the receivers tell whether a finished download
                    // belongs to the current file, even after a switchFile.
                    intent.putExtra("com.elmemex.lagupapualengkap.extra.TO_PATH", cacheMap.getPath(fromUri))
                            .putExtra("com.elmemex.lagupapualengkap.extra.ACCEPT_HEADER", "audio/*")
                            .putExtra("com.elmemex.lagupapualengkap.extra.AUTOPLAY",
                                    autoplay)
                            .putExtra("com.elmemex.lagupapualengkap.extra.AUDIO_CACHE_FILENAME", currentFileName)
                            .putExtra("com.elmemex.lagupapualengkap.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra(
                                "com.elmemex.lagupapualengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.elmemex.lagupapualengkap.extra.OVERWRITE", false);

                    ArrayList<String> badMimeTypes = new ArrayList<String>();
                    // Responses of type text/html are rejected by the downloader.
                    badMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.elmemex.lagupapualengkap.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

                    // Only a queued download counts, and it keeps the service in the foreground.
                    android.app.Notification notification = getNotificationBuilder()
                                    .setContentText("")
                                    .build();

                    activeDownloads++;

                    startForeground(R.id.audio_download_notification, notification);
                    startService(intent);
                    // Marked pending so a second request for the same URI returns true without
                    // queuing again.
                    addPending(fromUri);
                }
            }
        }

        return result;
    }


    /**
     * Cancel a download that was previously queued or running
     * @param fromUri
     */
    public final void cancelDownload(String fromUri) {
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.Status ourStatus = cacheMap.getStatus(fromUri);
            // Only queued or running entries are cancelled. The status change arrives later
            // through the downloader's CANCELLED broadcast.
            if ((ourStatus == CacheItem.Status.QUEUED) || (ourStatus == CacheItem.Status.DOWNLOADING)) {
                // Send the cancel command to the downloader
                Intent intent = new Intent("com.elmemex.lagupapualengkap.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class)
                        .putExtra("com.elmemex.lagupapualengkap.extra.FROM_URI", fromUri)
                        .putExtra("com.elmemex.lagupapualengkap.extra.TIMESTAMP",
                                System.currentTimeMillis())
                        .putExtra("com.elmemex.lagupapualengkap.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Delete the downloaded file of a cache entry and reset the entry.
     * @param fromUri
     * @return true if the entry was found in the cache and handled
     */
    public final boolean deleteCache(final String fromUri) {
        boolean result = false;

        // Returns false when offline, when the URI is empty or when the URI is not in the map. An
        // empty stored path returns true without changing anything.
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)
                && ConnectivityChecker.isConnected()
                && (cacheMap.contains(fromUri)) ) {

            result = true;
            final String path = cacheMap.getPath(fromUri);
            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);
                // File exists? Start a background task to delete it.
                // The result listener resets the cache entry
                // and broadcasts the result.
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean isDeleted) {
                            // Runs when the background delete reports. On success the entry is
                            // reset to unflagged and READY.
                            if (isDeleted) {
                                cacheMap.setFlag(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // No file: just reset the entry.
                    cacheMap.setFlag(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
        }
        return result;
    }

    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            // Without a map, CacheItem.empty() is returned instead of null.
            return cacheMap.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isTracked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(fromUri);
        } else {
            return false;
        }
    }

    public final boolean contains(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        } else {
            return false;
        }
    }


    public final void setFlag(String fromUri, boolean value) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri, value);
        }
    }

    /**
     * Set the progress for a download associated with a given entry
     *
     * @param fromUri
     * @param percent
     */
    public final void setProgress(String fromUri, int percent) {
            if (cacheMap != null) {
            cacheMap.setProgress(fromUri, percent);
        }
    }

    /**
     * Set the status for a given entry
     *
     * @param fromUri
     * @param status
     */
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final String getPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        } else {
            return "";
        }
    }

    /**
     * The full path of a file in the cache folder.
     *
     * @param fileName a CacheItem's fileName
     */
    public final String getCacheFilePath(String fileName) {
        return new File(AudioCacheMap.EMPTY.getFolder(), fileName).getAbsolutePath();
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Low importance and secret lockscreen
        // visibility keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
            mChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }

        // The shared EMPTY instance is replaced before the listener is attached, so the listener
        // is never set on that shared map.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapDeleteCallback);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elmemex.lagupapualengkap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elmemex.lagupapualengkap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elmemex.lagupapualengkap.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elmemex.lagupapualengkap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elmemex.lagupapualengkap.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elmemex.lagupapualengkap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elmemex.lagupapualengkap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elmemex.lagupapualengkap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting here makes savingFileName non-null once the receiver exists.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elmemex.lagupapualengkap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elmemex.lagupapualengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elmemex.lagupapualengkap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elmemex.lagupapualengkap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elmemex.lagupapualengkap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elmemex.lagupapualengkap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elmemex.lagupapualengkap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Because of START_NOT_STICKY the system does not restart this service with a null intent.
        // Every start must still carry an action.
        String action = intent.getAction();

        if (action.equals("com.elmemex.lagupapualengkap.AudioCache.action.START")) {
            // Starting the service needs no further work
        }
        else if (action.equals("com.elmemex.lagupapualengkap.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.FILENAME");
            // An empty FILENAME falls back to the current file. If both are empty, startSaver
            // ignores the request.
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.elmemex.lagupapualengkap.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when there are changes since the last
            // save.
            if ((!onlyIfChanged) || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.elmemex.lagupapualengkap.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }

            // Loading does not change currentFileName. The LOADED handler adopts the map only if
            // the name is still current.
            startLoader(filename);
        } else if (action.equals("com.elmemex.lagupapualengkap.AudioCache.action.SET_ITEM")) {
            // Not handled by this service

        } else if (action.equals("com.elmemex.lagupapualengkap.AudioCache.action.DOWNLOAD")) {
            enqueueDownload(intent.getStringExtra("com.elmemex.lagupapualengkap.extra.FROM_URI"),
                    intent.getBooleanExtra("com.elmemex.lagupapualengkap.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.elmemex.lagupapualengkap.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.elmemex.lagupapualengkap.extra.AUTOPLAY_INTENT"));

        } else if (action.equals("com.elmemex.lagupapualengkap.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.elmemex.lagupapualengkap.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }


    private void saveIfChanged() {
        // Saves under currentFileName. startSaver does nothing if that name is empty.
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }


    private void saveFile(String fileName) {
        startSaver(fileName, cacheMap);
    }


    /**
     * Start a separate service to save the map
     * (so that we can continue downloading / processing whilst the blocking save happens)
     */
    private void startSaver (String fileName, AudioCacheMap theMap) {
        // Skipped for an empty name, a null map, or a name that is already being saved.
        if ((fileName != null) && (fileName.length() > 0) &&
                (theMap != null) &&
                (!fileName.equals(savingFileName))) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The map is registered so that it can be looked up by getMap under that name.
            registerMap(fileName, theMap);

            intent.putExtra("com.elmemex.lagupapualengkap.extra.FILENAME", fileName);

            savingFileName = fileName;

            // On Android O and later, a service started this way must call startForeground soon
            // after starting.
            ContextCompat.startForegroundService(this, intent);
        }
    }


    /**
     * Start a separate service to load a cache file
     * (tells the loader to start but does not wait for it to finish)
     */
    final void startLoader(String fileName) {
        // A name already loading is not requested twice. Starting a load also clears a matching
        // queued name.
        if ((fileName != null) && (fileName.length() > 0) &&
                (!fileName.equals(loadingFileName))) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.elmemex.lagupapualengkap.extra.FILENAME", fileName);
            loadingFileName = fileName;

            startService(intent);

            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }


    /**
     * Merge the current map into the loaded map of another file, make that the current map,
     * then delete the other file, mark it as not found and remove it from the registered maps.
     *
     * @param fileName
     * @return true if a map for the file was found and merged
     */
    private boolean mergeAndDeleteMap (String fileName) {
        boolean result = false;
        AudioCacheMap map;

        // Skip if the name is empty or is the current file
        if ((fileName != null) && (fileName.length() > 0) &&
                (!fileName.equals(currentFileName))) {
            map = getMap(fileName);

            if (map != null) {
                // Set callbacks on the loaded map to reference ours instead
                map.deleteCallback = mapDeleteCallback;
                map.statusListener = statusListener;

                // Merge the current map into the loaded one
                if ((map != cacheMap) && (cacheMap != null)) {
                    map.merge(cacheMap);
                }
                cacheMap = map;
                // Register the merged map under the current filename
                registerMap(currentFileName, cacheMap);

                // Delete the merged file and mark it as not found
                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();

                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean isDeleted) {

                        }
                    });
                    task.execute(path);
                }
                // Marked even when the file did not exist or its delete fails, since the delete
                // result is ignored. requestMerge will then never ask for this file again.
                markNotFound(this, fileName);

                // De-list that map!
                if ((fileName != null) && (fileName.length() > 0)) {
                    if (cacheMaps != null) {
                        // From here on, getMap returns null for the merged file's name.
                        cacheMaps.remove(fileName);
                    }
                }
                result = true;
            }
        }
        return result;
    }


    /**
     * Ask the AudioCacheUpdater to record a finished download in a cache file other than the current one.
     */
    private void setDownloaded(String cacheFileName, String key, String path, Intent sourceIntent) {
        // All three values must be non-empty or nothing is sent.
        if ((cacheFileName != null) && !cacheFileName.isEmpty()) {
            if ((key != null) && !key.isEmpty()) {
                if ((path != null) && !path.isEmpty()) {
                    Intent intent = new Intent("com.elmemex.lagupapualengkap.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    if (sourceIntent != null) {
                        intent.putExtras(sourceIntent.getExtras());
                    }
                    // The source intent's extras are copied first, so these explicit values
                    // override any extras with the same keys.
                    intent.putExtra("com.elmemex.lagupapualengkap.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                    intent.putExtra("com.elmemex.lagupapualengkap.extra.KEY", key);
                    intent.putExtra("com.elmemex.lagupapualengkap.extra.PATH", path);
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered and savingFileName is cleared before saveIfChanged runs. That
        // way startSaver is not blocked by an earlier save of the same name. The SAVED reply of
        // this last save no longer reaches this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        // The map can stay reachable through the static registry after this service is gone, so
        // its callbacks into this instance are detached.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds.
        return true;
    }


    /**
     * Receives the broadcasts of the FileDownloader (DOWNLOADING, DOWNLOADED, PROGRESS,
     * CANCELLED, ERROR), updates the map and the notification, and rebroadcasts
     * DOWNLOADING, DOWNLOADED and ERROR as AudioCache broadcasts.
     * Downloads for another cache file are handed to the AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Is this for the current cache, or for another cache file?
            String fileName = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.AUDIO_CACHE_FILENAME");
            // A missing cache file name counts as not current.
            boolean isCurrentFile = ((fileName != null) && (fileName.equals(currentFileName)));

            if ("com.elmemex.lagupapualengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (isCurrentFile || cacheMap.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Re-added so that downloads reported here count as pending even if this
                    // instance did not queue them.
                    addPending(fromUri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.elmemex.lagupapualengkap.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.elmemex.lagupapualengkap.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.elmemex.lagupapualengkap.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            } else if ("com.elmemex.lagupapualengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean decrementActive = false;

                    if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.TO_PATH");

                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.elmemex.lagupapualengkap.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(
                                    "com.elmemex.lagupapualengkap.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // A download for another cache file counts against activeDownloads only if
                        // this instance still has it pending. A download for the current file
                        // always counts.
                        if (!isCurrentFile) {
                            if (isPending(fromUri)) {
                                decrementActive = true;
                            }
                        } else {
                            decrementActive = true;
                        }

                        // The URI is no longer pending once its download has been recorded.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // The file has been downloaded, so there is now a path to report
                        broadcastDownloaded(fromUri, toPath);


                        if (decrementActive) {
                            activeDownloads--;

                            // Done? Save, and shut down the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are also recorded in that file by the
                    // AudioCacheUpdater, whether or not the current map tracks them.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.TO_PATH");

                        // tell the AudioCacheUpdater to update that cache file
                        AudioCacheService.this.setDownloaded(
                                    fileName,
                                    fromUri,
                                    toPath,
                                    intent
                                );
                    }
                }

            }
            else if ("com.elmemex.lagupapualengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (isCurrentFile || cacheMap.isTracked(fromUri))) {
                    // The int casts keep only 32 bits, so sizes must stay below 2^31 bytes (about
                    // 2 GiB) for a correct bar. TOTAL_BYTES defaults to 0.
                    long bytesCopied = intent.getLongExtra("com.elmemex.lagupapualengkap.extra.PROGRESS_BYTES", 0);
                    long fileSize = intent.getLongExtra("com.elmemex.lagupapualengkap.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.TO_PATH");

                    // Show only the last part of the path
                    String shortFileName = "";
                    int slashIndex;
                    if (toPath != null) {
                        // "/a/b/song.mp3" shows as "song.mp3". A backslash is used only when there
                        // is no '/'. A null path leaves the text empty.
                        slashIndex = toPath.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = toPath.lastIndexOf('\\');
                        }
                        if (slashIndex >= 0) {
                            shortFileName = toPath.substring(slashIndex + 1);
                        } else {
                            shortFileName = toPath;
                        }
                    }

                    android.app.Notification notification = getNotificationBuilder()
                            .setContentText(shortFileName)
                            .setProgress((int)fileSize, (int)bytesCopied, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.elmemex.lagupapualengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (isCurrentFile || cacheMap.isTracked(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    // Same rule as DOWNLOADED: the current file always counts, and other files
                    // count only while still pending.
                    if (isCurrentFile || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;

                        // Done? Save, and shut down the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.elmemex.lagupapualengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (isCurrentFile || cacheMap.isTracked(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.elmemex.lagupapualengkap.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        errorIntent.putExtra("com.elmemex.lagupapualengkap.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.elmemex.lagupapualengkap.extra.FILE", fromUri);

                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }


                    // Same counting rule as for CANCELLED.
                    if (isCurrentFile || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;

                        // Done? Save, and shut down the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            // Dismiss the foreground service notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Received a broadcast from AudioCacheUpdater:
     *
     * BROADCAST_SAVED      (the download was recorded in the other cache file)
     * BROADCAST_CANCELLED  (processing was cancelled)
     * BROADCAST_ERROR      (processing failed)
     *
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The other cache file now records the download. The counter drops only if this
            // instance still had the URI pending, but DOWNLOADED is broadcast either way.
            if ("com.elmemex.lagupapualengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {

                    String filePath = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.PATH");

                    if (intent.getBooleanExtra("com.elmemex.lagupapualengkap.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(
                                "com.elmemex.lagupapualengkap.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, filePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, filePath);
                    }

                }
            } else if ("com.elmemex.lagupapualengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Remove from pending. If none left, stop the foreground service

                String fromUri = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.KEY");
                // Only a pending URI releases its slot in activeDownloads.
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.elmemex.lagupapualengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Remove from pending. If none left, stop the foreground service

                String fromUri = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }
}

/*
 * Keeps one CacheItem per URI and lets the cache code set each entry's path, flag, status and
 * progress, creating the entry on first write. Reads never create entries; they fall back to
 * CacheItem.empty(). Status changes go to statusListener, and merge reports the leftover files it
 * deletes to deleteCallback. write stores the whole map as one JSON object keyed by URI, and read
 * rebuilds it, turning any parse problem into IOException.
 */
package com.elmemex.lagupapualengkap;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, by URI: the local file of each download and its status.
 * Saved as JSON by AudioCacheSaver and AudioCacheUpdater, read back by AudioCacheLoader.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDelete(String uri, String path, boolean deleted);
    }

    /**
     * Has no delete callback, so merging into it reports no deletions.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * ConcurrentHashMap allows no null keys, so a null URI reaching a setter throws
     * NullPointerException; the getters check for null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public DeleteCallback deleteCallback;
    public StatusListener statusListener;

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    private CacheItem getOrCreate(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** True when the URI has a local file assigned. */
    public boolean contains(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        // An entry with an empty path, such as one that so far only has a status, counts as not
        // contained.
        return (item != null) && (item.path.length() > 0);
    }

    /** True when the URI has an entry at all. */
    public boolean isTracked(String uri) {
        return (uri != null) && items.containsKey(uri);
    }

    public CacheItem getItem(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        // Falls back to CacheItem.empty() rather than null, so getPath and getStatus need no null
        // checks.
        return (item != null) ? item : CacheItem.empty();
    }

    public String getPath(String uri) {
        return getItem(uri).path;
    }

    public void setPath(String uri, String path) {
        CacheItem item = getOrCreate(uri);
        item.path = path;
        // The bare file name is kept beside the full path; for "/x/audio_cache/a.mp3" it is
        // "a.mp3".
        item.fileName = new File(path).getName();
    }

    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = getOrCreate(uri);
        // Setting the same status again does nothing, so the listener hears only real changes.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public void setFlag(String uri, boolean cached) {
        getOrCreate(uri).cached = cached;
    }

    public void setProgress(String uri, int progress) {
        getOrCreate(uri).progress = progress;
    }

    /** The folder of the downloaded files, on external storage. */
    public String getFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.elmemex.lagupapualengkap/files/audio_cache").getAbsolutePath();
    }

    /** A path in the cache folder for the URI, kept apart from other URIs with the same name. */
    public String createLocalPath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hash of the whole URI is the prefix, so different URIs that end in the same name
        // get different files.
        return new File(getFolder(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Takes over the entries of the other map; they win over this map's. A file that an entry
     * leaves behind for another path is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem old = items.put(entry.getKey(), entry.getValue());
            // Example: this map has u at /c/1.mp3 and the other has u at /c/2.mp3; the other's
            // entry wins and /c/1.mp3 is deleted if it exists. An equal path or an empty old path
            // deletes nothing, and the callback hears each attempt with its result.
            if ((old != null) && (old.path.length() > 0) && !old.path.equals(entry.getValue().path)) {
                File file = new File(old.path);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteCallback != null) {
                        deleteCallback.onDelete(entry.getKey(), old.path, deleted);
                    }
                }
            }
        }
    }

    /**
     * Serialises every entry under its URI and replaces the file's contents; a JSONException comes
     * out as IOException.
     */
    void write(File file) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("path", item.path)
                        .put("cached", item.cached)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(json.toString().getBytes(UTF8));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static AudioCacheMap read(File file, DeleteCallback deleteCallback) throws IOException {
        // Sized from the file length; the loop repeats because one read may return fewer bytes
        // than asked, and it stops early at end of file.
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(deleteCallback);
        try {
            JSONObject json = new JSONObject(new String(data, UTF8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String uri = keys.next();
                JSONObject entry = json.getJSONObject(uri);
                CacheItem item = map.getOrCreate(uri);
                // setPath is used so that fileName is derived as it is for live entries.
                map.setPath(uri, entry.optString("path", ""));
                item.cached = entry.optBoolean("cached");
                // A missing status becomes NONE; an unknown name makes valueOf throw
                // IllegalArgumentException, which is rethrown as IOException below.
                item.status = CacheItem.Status.valueOf(entry.optString("status", CacheItem.Status.NONE.name()));
                item.progress = entry.optInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}

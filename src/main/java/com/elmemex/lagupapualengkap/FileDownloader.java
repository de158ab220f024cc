/*
 * Runs each download request on the IntentService's single worker thread, in arrival order. It
 * skips a request that is already cancelled or whose target exists, checks the HTTP status and
 * content type, streams the body into a ".part" file and renames that file onto TO_PATH. Cancels
 * bypass the queue: onStartCommand records a cancel time per URI in a static map on the main
 * thread, and the worker polls that map between chunks. A request counts as cancelled when its
 * TIMESTAMP is no later than that time. Every outcome is sent as a local broadcast that holds all
 * of the request's extras.
 */
package com.elmemex.lagupapualengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. Every broadcast (DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries the request's extras. A CANCEL request stops
 * the downloads of its URI that were asked for before it.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix of every extra key, as in EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.elmemex.lagupapualengkap.extra.";
    /**
     * A broadcast's action is this prefix plus the outcome name, such as the prefix followed by
     * "PROGRESS".
     */
    private static final String BROADCAST_PREFIX = "com.elmemex.lagupapualengkap.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.elmemex.lagupapualengkap.FileDownloader.action.CANCEL";

    /** Time of the last cancel request of each URI. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must be seen while the worker thread is busy with the download it cancels.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // A cancel without a TIMESTAMP uses the current time, so it stops every request of
                // that URI made up to now.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent still enters the queue; onHandleIntent drops it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * For example, a cancel at 2000 stops requests stamped 1500 or 2000 but not one stamped 2500,
     * so a request made after the cancel still runs.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    private void broadcast(Intent request, String name, Intent extras) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied first, so receivers can match a broadcast to its
        // request. Extras added afterwards override keys of the same name.
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if ((request == null) || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        // A request without a TIMESTAMP gets 0, so any cancel ever recorded for its URI stops it.
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // Checked before any file or network work, so a request cancelled while queued ends at
        // once.
        if (isCancelled(fromUri, timestamp)) {
            broadcast(request, "CANCELLED", null);
            return;
        }
        File target = new File(toPath);
        // An existing target counts as already downloaded unless OVERWRITE is set, and then no
        // connection is opened.
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(request, "DOWNLOADED", null);
            return;
        }
        // Data is written to a sibling ".part" file, so TO_PATH appears only once the whole body
        // has arrived. Every failure or cancel deletes the part.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            broadcast(request, "DOWNLOADING", null);
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status other than 200, such as 206 or 404, ends as ERROR, with the code and
                // message in ERROR_MESSAGE.
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Drops parameters and case, so "Audio/MPEG; charset=x" becomes "audio/mpeg". It is
            // then compared with the UNACCEPTABLE_MIME_TYPES entries exactly as they are given; a
            // missing type becomes "".
            type = (type != null) ? type.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((refused != null) && refused.contains(type)) {
                throw new IOException("Refused content type " + type);
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long copied = 0;
            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked once per 16 KB chunk, so a cancel takes effect within one read of
                    // arriving.
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    copied += n;
                    // One PROGRESS broadcast per chunk, carrying the running byte count.
                    broadcast(request, "PROGRESS", new Intent()
                            .putExtra(EXTRA + "PROGRESS_BYTES", copied)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again because a cancel leaves the loop the same way the end of the stream
            // does.
            if (isCancelled(fromUri, timestamp)) {
                part.delete();
                broadcast(request, "CANCELLED", null);
            } else if (part.renameTo(target)) {
                broadcast(request, "DOWNLOADED", null);
            } else {
                // A failed rename is reported as ERROR, and the catch deletes the part.
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException e) {
            // Also reached for the status and content-type rejections thrown above, so no partial
            // file stays behind.
            part.delete();
            broadcast(request, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                // Runs on every path, including cancels and errors.
                connection.disconnect();
            }
        }
    }
}

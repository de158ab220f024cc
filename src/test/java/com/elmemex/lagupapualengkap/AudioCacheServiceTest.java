/*
 * Robolectric tests of AudioCacheService, driven by start intents against a local HTTP server.
 * setUp serves a fake Ogg body and an HTML page on a free loopback port and records the last word
 * of every cache broadcast action in broadcasts. send starts the service and runs the queued work
 * through Services.run, so assertions made after it see the finished request. tearDown stops the
 * server and drops the map registered for audio_cache.dat.
 */
package com.elmemex.lagupapualengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.elmemex.lagupapualengkap.extra.";
    /**
     * Any bytes will do as the body: the test compares them byte for byte with the cached file,
     * and the server labels them audio/ogg.
     */
    private static final byte[] SONG = "OggS not really a song".getBytes();

    private HttpServer server;
    private String base;
    private Application app;
    private final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.ogg", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        // Gives the error test a response whose content type is not audio.
        server.createContext("/page.html", exchange -> {
            byte[] page = "<html></html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        Services.reset();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.elmemex.lagupapualengkap.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so "...broadcast.DOWNLOADED" is stored
                // as DOWNLOADED.
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Registering null drops the map held for this file name, so no test sees another test's
        // in-memory entries.
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    private void send(String action, String extraName, String value) throws Exception {
        // The data URI is null and the service class is explicit, so the action string alone
        // selects the operation.
        app.startService(new Intent("com.elmemex.lagupapualengkap.AudioCache.action." + action, null, app,
                AudioCacheService.class).putExtra(EXTRA + extraName, value));
        Services.run();
    }

    private List<Notification> shownNotifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void downloadIsCachedSavedLoadedAndDeleted() throws Exception {
        AudioCacheService service = Services.get(AudioCacheService.class);
        // Points the service at audio_cache.dat, the same name that the save and the reload below
        // use.
        service.switchFile("audio_cache.dat");
        String url = base + "/song.ogg";
        send("DOWNLOAD", "FROM_URI", url);

        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.cached);
        // getCacheFilePath turns the entry's file name into the path on disk where the downloaded
        // bytes must be.
        File file = new File(service.getCacheFilePath(item.fileName));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(broadcasts.contains("DOWNLOADED"));

        // Saved to its file, then read back by a new service once the registered map is gone.
        send("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        assertTrue(broadcasts.contains("SAVED"));
        AudioCacheService.registerMap("audio_cache.dat", null);
        Services.reset();
        AudioCacheService reloaded = Services.get(AudioCacheService.class);
        // The new service must be switched to the same file and its work run before the LOADED
        // broadcast and the restored entry appear.
        reloaded.switchFile("audio_cache.dat");
        Services.run();
        assertTrue(broadcasts.contains("LOADED"));
        assertEquals(CacheItem.Status.DOWNLOADED, reloaded.getItem(url).status);
        assertTrue(reloaded.getItem(url).cached);

        // A file already in the cache needs no download, so no download notification shows.
        send("DOWNLOAD", "FROM_URI", url);
        assertTrue(shownNotifications().isEmpty());

        send("DELETE", "FROM_URI", url);
        // Deleting removes the file and clears cached, but the entry stays tracked with status
        // READY rather than disappearing.
        assertFalse(file.exists());
        assertFalse(reloaded.getItem(url).cached);
        assertEquals(CacheItem.Status.READY, reloaded.getItem(url).status);
        assertTrue(broadcasts.contains("DELETED"));
    }

    @Test
    public void refusedMimeTypeEndsInError() throws Exception {
        AudioCacheService service = Services.get(AudioCacheService.class);
        String url = base + "/page.html";
        send("DOWNLOAD", "FROM_URI", url);
        // The HTML content type is refused, so the entry ends in ERROR and no file is left at its
        // path.
        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        assertFalse(new File(service.getPath(url)).exists());
        assertTrue(broadcasts.contains("ERROR"));
    }

    @Test
    public void offlineNothingIsQueued() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        AudioCacheService service = Services.get(AudioCacheService.class);
        String url = base + "/song.ogg";
        // Offline, download returns false and tracks nothing, and neither a service start nor a
        // notification happens, so nothing is left waiting.
        assertFalse(service.download(url));
        assertFalse(service.isTracked(url));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shownNotifications().isEmpty());
    }
}

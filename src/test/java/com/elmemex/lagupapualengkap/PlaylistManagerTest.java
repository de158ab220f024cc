/*
 * Robolectric tests of the Audio200213 and Audio374172 playlist managers, run through subclasses
 * whose resources answer string-array lookups from the static arrays, so a resource id is simply a
 * row index. A local server serves an RSS feed. handle creates a manager, calls its onHandleIntent
 * by reflection and runs the queued work; the static current-playlist and status accessors are
 * reached by reflection as well. saveExpandAndLoad covers expanding, saving, loading, a stale file
 * and a missing file, and the error test covers an unreadable feed.
 */
package com.elmemex.lagupapualengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.elmemex.lagupapualengkap.PlaylistManager.extra.";
    /**
     * Three items, the middle one without an enclosure; the expand test expects only the two with
     * an enclosure URL to become tracks, Episode One first.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss><channel><title>Feed</title>"
            + "<item><title>Episode One</title><description>First</description>"
            + "<enclosure url=\"http://example.org/one.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No Audio</title></item>"
            + "<item><title>Episode Two</title><enclosure url=\"http://example.org/two.mp3\"/></item>"
            + "</channel></rss>";

    /** Track arrays with a podcast feed, as a screen whose list is expandable has them. */
    static String[][] arrays;

    /**
     * Overriding getResources makes the inherited manager code read the test arrays instead of the
     * app's.
     */
    public static class Manager200213 extends Audio200213_PlaylistManager {
        @Override
        public Resources getResources() {
            return feedResources(super.getResources());
        }
    }

    public static class Manager374172 extends Audio374172_PlaylistManager {
        @Override
        public Resources getResources() {
            return feedResources(super.getResources());
        }
    }

    /**
     * Only getStringArray is replaced, and its id indexes arrays, so ids 0 to 3 give files,
     * titles, descriptions and track types; every other lookup goes to the real resources.
     */
    static Resources feedResources(Resources base) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return arrays[id];
            }
        };
    }

    private HttpServer server;
    private Application app;
    private final List<String> broadcasts = new ArrayList<String>();
    private final List<String> statuses = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
        // Row 0 holds the files, with the feed URL first and a plain file second; rows 1 to 3 hold
        // titles, descriptions and types, where podcast marks the feed entry.
        arrays = new String[][] {
            {feedUrl, "morning_drum.ogg"}, {"Feed", "Morning Drum"}, {"A feed", "A beat"}, {"podcast", "file"}};
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                // Only broadcasts carrying a STATUS extra add to statuses, so that list's order
                // follows those broadcasts alone.
                if (intent.hasExtra(EXTRA + "STATUS")) {
                    statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
                }
            }
        }, filter);
    }

    private void handle(Class<? extends IntentService> type, Intent intent) throws Exception {
        IntentService manager = Robolectric.buildService(type).create().get();
        // onHandleIntent is looked up on the real manager, the superclass of the test subclass,
        // and made accessible because it is protected.
        Method handle = type.getSuperclass().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, intent);
        Services.run();
    }

    /**
     * MAX_AGE_MILLISECS is how old the saved file may be: 0 for the expand, a day (86400000 ms) or
     * 1 ms for the loads.
     */
    private Intent request(String prefix, String action, String filename, long maxAge) {
        return new Intent(prefix + "action." + action)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(String prefix) {
        // Resource ids 0 to 3 are row indexes into arrays, and SAVE_AFTER_EXPANDING makes the
        // expand write list.json as well.
        return request(prefix, "EXPAND", "list.json", 0)
                .putExtra(EXTRA + "FILES_RES_ID", 0).putExtra(EXTRA + "TITLES_RES_ID", 1)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 2).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 3)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void saveExpandAndLoad(Class<? extends IntentService> type, String prefix) throws Exception {
        Services.reset();
        listen(prefix);
        Playlist base = new Playlist.Builder(app).build();
        base.id = "Audio/playlist";
        // The current playlist starts as an empty list with a known id, which the waiting play
        // request below names.
        setCurrent(type, base);
        // A play request for the list's third track waits for the list to be built.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioService player = Services.get(AudioService.class);
        // Sent before the expand so the player has to wait; once the list is expanded, index 2 is
        // the plain file Morning Drum, which it then plays.
        app.startService(new Intent(player.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.elmemex.lagupapualengkap.extra.PLAYLIST_ID", base.id)
                .putExtra("com.elmemex.lagupapualengkap.extra.TRACK_INDEX", 2));
        Services.run();

        handle(type, expand(prefix));
        // Expanding is broadcast first and saving second, in that order.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertEquals("Morning Drum", player.getNowPlayingText());
        Playlist expanded = getCurrent(type);
        // The feed entry becomes Episode One and Episode Two, the item without an enclosure is
        // dropped, and the plain file follows: 3 tracks.
        assertEquals(3, expanded.size());
        assertEquals("Episode One", expanded.getItem(0).title);
        assertEquals("http://example.org/two.mp3", expanded.getItem(1).uri);
        assertEquals("morning_drum.ogg", expanded.getItem(2).uri);

        broadcasts.clear();
        // Clearing the current playlist makes the LOAD read list.json back from disk.
        setCurrent(type, null);
        handle(type, request(prefix, "LOAD", "list.json", 86400000L));
        assertEquals("[PLAYLIST_LOADED]", broadcasts.toString());
        assertTrue(getCurrent(type).isIdentical(expanded));
        assertEquals(PlaylistStatus.FRESH, status(type));

        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age, so the next load
        // finds it STALE.
        Thread.sleep(5);
        handle(type, request(prefix, "LOAD", "list.json", 1));
        // The missing file gives NOT_FOUND; both failed loads broadcast PLAYLIST_NOT_LOADED with a
        // status.
        handle(type, request(prefix, "LOAD", "missing.json", 86400000L));
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_NOT_LOADED]", broadcasts.toString());
        assertEquals("[STALE, NOT_FOUND]", statuses.toString());
    }

    private static void setCurrent(Class<?> type, Playlist playlist) throws Exception {
        Method set = type.getSuperclass().getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        set.setAccessible(true);
        // A null target works because the method is static.
        set.invoke(null, playlist);
    }

    private static Playlist getCurrent(Class<?> type) throws Exception {
        Method get = type.getSuperclass().getDeclaredMethod("getCurrentPlaylist");
        get.setAccessible(true);
        return (Playlist) get.invoke(null);
    }

    private PlaylistStatus status(Class<?> type) throws Exception {
        Method get = type.getSuperclass().getDeclaredMethod("getStatus", android.content.ContextWrapper.class);
        get.setAccessible(true);
        return (PlaylistStatus) get.invoke(null, app);
    }

    @Test
    public void unreadableFeedEndsInErrorAndSavesNothing() throws Exception {
        // Points the feed entry at a path the server does not serve, so reading the feed fails.
        arrays[0][0] = arrays[0][0].replace("feed.xml", "gone.xml");
        Services.reset();
        Playlist base = new Playlist.Builder(app).build();
        base.id = "Audio/playlist";
        // Both managers run against the same failing feed; each registers a receiver for its own
        // prefix, and both receivers add to the shared lists.
        for (String screen : new String[] {"Audio200213", "Audio374172"}) {
            String prefix = "com.elmemex.lagupapualengkap." + screen + ".PlaylistManager.";
            Class<? extends IntentService> type = screen.equals("Audio200213") ? Manager200213.class : Manager374172.class;
            listen(prefix);
            setCurrent(type, base);
            handle(type, expand(prefix));
        }
        assertEquals("[ERROR, ERROR]", broadcasts.toString());
        assertEquals("[ERROR_EXPANDING, ERROR_EXPANDING]", statuses.toString());
        // Neither failure leaves a list.json in the app's files folder.
        assertFalse(new File(app.getFilesDir(), "list.json").exists());
    }

    @Test
    public void audio200213ManagerExpandsSavesAndLoads() throws Exception {
        saveExpandAndLoad(Manager200213.class, "com.elmemex.lagupapualengkap.Audio200213.PlaylistManager.");
    }

    @Test
    public void audio374172ManagerExpandsSavesAndLoads() throws Exception {
        saveExpandAndLoad(Manager374172.class, "com.elmemex.lagupapualengkap.Audio374172.PlaylistManager.");
    }
}

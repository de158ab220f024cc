package com.elmemex.lagupapualengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String PREFIX = "com.elmemex.lagupapualengkap.SetRingtoneService.";

    private HttpServer server;
    private String base;
    private Application app;
    private final List<String> events = new ArrayList<String>();
    private AudioData loaded;
    private TrackInfo tags;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio/7.html", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] page = ("<html><body>" + (agent.startsWith("Mozilla/") ? "12,1,40,100,9,128,Song, with comma" : "")
                    + "</body></html>").getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.createContext("/bad/7.html", exchange -> {
            byte[] page = "<html><body>not a station</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        Services.reset();
    }

    @After
    public void tearDown() {
        server.stop(0);
        DataSource.reset();
    }

    private final StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
        @Override
        public void onInfoLoaded(AudioData data) {
            loaded = data;
        }

        @Override
        public void onStatus(String url, int status) {
            events.add(url + " " + status);
        }
    };

    @Test
    public void streamInfoIsReadFromTheStationPage() {
        new StreamInfoTask(listener).execute(base + "/radio");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Song, with comma", loaded.getSongTitle());
        assertEquals(12, loaded.currentListeners);
        assertEquals(1, loaded.streamStatus);
        assertEquals(40, loaded.peakListeners);
        assertEquals(100, loaded.maxListeners);
        assertEquals(9, loaded.uniqueListeners);
        assertEquals(128, loaded.bitrate);

        new StreamInfoTask(listener).execute(base + "/bad");
        new StreamInfoTask(listener).execute("http://127.0.0.1:1/none");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[" + base + "/bad -3, http://127.0.0.1:1/none -1]", events.toString());
        assertSame(AudioData.empty(), loaded);
    }

    @Test
    public void assetTagsAreWhatTheRetrieverReports() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor file = app.getAssets().openFd("river_song.ogg");
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Village Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        new AssetMetadataTask(info -> tags = info).execute(app.getAssets().openFd("river_song.ogg"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Village Band", tags.artist);
        assertNull(tags.album);
        assertEquals("2020", tags.year);

        new AssetMetadataTask(info -> tags = info).execute(app.getAssets().openFd("harvest_dance.ogg"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(tags);
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(PREFIX + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private void setSound(AudioItem item, int type) throws Exception {
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
        Services.run();
    }

    /** The default sound of the type is a media entry with the asset's bytes. */
    private void assertSoundIs(int type) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertEquals("media", uri.getAuthority());
        try (InputStream asset = app.getAssets().open("night_lullaby.ogg");
                InputStream entry = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(asset.readAllBytes(), entry.readAllBytes());
        }
    }

    @Test
    public void ringtoneAndAlarmPointAtTheCopiedAsset() throws Exception {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter("RINGTONE_SET"));
        AudioItem item = new AudioItem("Night Lullaby", "", "night_lullaby.ogg", AudioItem.Type.FILE);
        setSound(item, RingtoneManager.TYPE_RINGTONE);
        assertSoundIs(RingtoneManager.TYPE_RINGTONE);
        setSound(item, RingtoneManager.TYPE_ALARM);
        assertSoundIs(RingtoneManager.TYPE_ALARM);
        assertEquals("[RINGTONE_SET, RINGTONE_SET]", events.toString());
    }

    @Test
    public void unreadableItemEndsInError() throws Exception {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra(PREFIX + "ERROR_MESSAGE"));
            }
        }, filter("ERROR"));
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("Gone", "", "gone.ogg", AudioItem.Type.FILE))
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
        Services.run();
        assertEquals("[gone.ogg]", events.toString());
    }
}

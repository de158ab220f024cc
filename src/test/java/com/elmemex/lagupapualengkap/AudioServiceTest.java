/*
 * Robolectric tests of AudioService playback, driven by start intents that carry an action and a
 * track index, and observed through its local broadcasts. setUp records each STATE value in states
 * and the latest now-playing text in nowPlaying, and gives the service a playlist built from the
 * Audio200213 track arrays. send starts the service and runs the queued work, so the states seen
 * after it come from a finished request; last reads the newest one.
 */
package com.elmemex.lagupapualengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.elmemex.lagupapualengkap.extra.";

    private Application app;
    private AudioService service;
    private Playlist playlist;
    private final List<String> states = new ArrayList<String>();
    private String nowPlaying;

    @Before
    public void setUp() {
        // The host has no decoder: every track reports two seconds and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        app = RuntimeEnvironment.getApplication();
        Services.reset();
        IntentFilter filter = new IntentFilter("com.elmemex.lagupapualengkap.broadcast.STATE_CHANGED");
        filter.addAction("com.elmemex.lagupapualengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both broadcasts share one receiver, and the STATE extra tells a state change
                // apart from a now-playing text change.
                if (intent.hasExtra(EXTRA + "STATE")) {
                    states.add(intent.getStringExtra(EXTRA + "STATE"));
                } else {
                    nowPlaying = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                }
            }
        }, filter);
        // The tests rely on the first two tracks of these arrays being titled Morning Drum and
        // River Song, and on index 2 being the last track.
        playlist = new Playlist.Builder(app).addTracks(app, R.array.Audio200213_track_files,
                R.array.Audio200213_track_titles, R.array.Audio200213_track_descriptions,
                R.array.Audio200213_track_types).build();
        service = Services.get(AudioService.class);
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex) throws Exception {
        // Actions after the first PLAY pass -1 as the index; the assertions show they act on the
        // current track, for example PLAY with -1 resumes track 0.
        app.startService(new Intent("com.elmemex.lagupapualengkap.audio.action." + action, null, app,
                AudioService.class).putExtra(EXTRA + "TRACK_INDEX", trackIndex));
        Services.run();
    }

    private String last() {
        return states.get(states.size() - 1);
    }

    @Test
    public void playsPausesSkipsAndStops() throws Exception {
        send("PLAY", 0);
        // The first play reports Preparing and then Playing once the two-second track is ready.
        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals("Morning Drum", nowPlaying);
        assertEquals(2000, service.getDuration());

        send("PAUSE", -1);
        assertEquals("Paused", last());
        send("PLAY", -1);
        assertEquals("Playing", last());
        assertEquals(0, playlist.getCurrentIndex());

        send("NEXT", -1);
        assertEquals("River Song", nowPlaying);
        assertEquals("Playing", last());
        send("PREVIOUS", -1);
        // PREVIOUS from index 1 goes back to 0.
        assertEquals(0, playlist.getCurrentIndex());

        send("STOP", -1);
        assertEquals("Stopped", last());
        assertEquals(AudioService.State.Stopped, playlist.state);
        // After STOP, the position reads -1 rather than 0.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void completionFollowsTheRepeatMode() throws Exception {
        send("PLAY", 2);
        // Idling the main looper for 2.1 seconds lets the two-second track run to its end; in the
        // default repeat mode, the last track then stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("Stopped", last());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("Playing", last());
        // With ALL_TRACKS, finishing the last track wraps round to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Morning Drum", nowPlaying);
    }

    @Test
    public void playOfAnotherPlaylistWaitsForItsLoad() throws Exception {
        // The playlist is saved under a new id and then taken away from the service, so the play
        // request below names a playlist the service does not hold.
        playlist.id = "Audio200213/saved";
        new Playlist.FileTask(playlist).write(app, "saved.json");
        service.setPlaylist(null);
        Intent load = Audio200213_PlaylistManager.createLoadIntent(app, "saved.json");
        // The request carries a PendingIntent that loads saved.json; the service must run it and
        // wait for the load before it can play index 1.
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "Audio200213/saved")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        Services.run();
        assertEquals("Playing", last());
        assertEquals("Audio200213/saved", service.getPlaylist().id);
        assertEquals("River Song", service.getNowPlayingText());
    }
}

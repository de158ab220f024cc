package com.elmemex.lagupapualengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist build() {
        return new Playlist.Builder(app).addTracks(app, R.array.Audio374172_track_files,
                R.array.Audio374172_track_titles, R.array.Audio374172_track_descriptions,
                R.array.Audio374172_track_types).build();
    }

    @Test
    public void skippingFollowsRepeatAndSource() {
        Playlist playlist = build();
        playlist.setCurrentIndex(2);
        assertFalse(playlist.moveToNext(Playlist.SkipSource.AUTOMATIC));
        assertTrue(playlist.moveToNext(Playlist.SkipSource.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.moveToNext(Playlist.SkipSource.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(Playlist.SkipSource.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnce() {
        Playlist playlist = build();
        // A playlist read back in shuffle mode draws its order when it first moves.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> seen = new HashSet<Integer>();
        while (playlist.moveToNext(Playlist.SkipSource.AUTOMATIC)) {
            assertTrue(seen.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, seen.size());
    }
}

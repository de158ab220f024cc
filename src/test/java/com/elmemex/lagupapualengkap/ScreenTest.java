package com.elmemex.lagupapualengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

/** What a user does on a screen, run on both screens as their launcher starts them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {Audio200213.class, new String[] {"Songs One", "Morning Drum", "River Song", "Evening Flute"}},
            {Audio374172.class, new String[] {"Songs Two", "Mountain Choir", "Harvest Dance", "Night Lullaby"}}});
    }

    private final Class<? extends Activity> screen;
    private final String[] texts;
    private Application app;
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenTest(Class<? extends Activity> screen, String[] texts) {
        this.screen = screen;
        this.texts = texts;
    }

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        app = RuntimeEnvironment.getApplication();
        Services.reset();
        service = Services.bind(AudioService.class);
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        Services.run();
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        Services.run();
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        Services.run();
    }

    /** The row menu that a long press opens, as Android makes it. */
    private ContextMenuBuilder rowMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Long-presses a row and picks the menu entry with the given title. */
    private void rowMenu(int position, String title) throws Exception {
        ContextMenuBuilder menu = rowMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                activity.onContextItemSelected(item);
                Services.run();
                return;
            }
        }
        throw new AssertionError("No row menu entry " + title);
    }

    @Test
    public void opensWithTitleRowsAndControls() {
        assertEquals(texts[0], activity.getActionBar().getTitle().toString());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(texts[2], ((TextView) row(1).findViewById(R.id.title)).getText().toString());
        assertTrue(shown(R.id.music_controls));
        assertEquals("No track selected", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        final int[] tracksLoaded = {0};
        IntentFilter filter = new IntentFilter("com.elmemex.lagupapualengkap.broadcast.TRACK_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tracksLoaded[0]++;
            }
        }, filter);
        row(1).performClick();
        Services.run();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(texts[2], text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(2000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause));
        assertTrue(!shown(R.id.play));
        row(2).performClick();
        Services.run();
        assertEquals(texts[3], text(R.id.track_title));
        assertEquals(2, tracksLoaded[0]);
    }

    @Test
    public void buttonsAndStopMenuDriveThePlayer() throws Exception {
        row(0).performClick();
        Services.run();
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        click(R.id.next);
        assertEquals(texts[2], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(texts[1], text(R.id.track_title));
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void seekBarSeeks() throws Exception {
        row(0).performClick();
        Services.run();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreStoredAndToasted() throws Exception {
        row(0).performClick();
        Services.run();
        android.content.SharedPreferences prefs = app.getSharedPreferences(
                "com.elmemex.lagupapualengkap.AudioActivity", Context.MODE_PRIVATE);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void sharesWhatIsPlayingAndARow() throws Exception {
        row(1).performClick();
        Services.run();
        menu(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to " + texts[2], shared.getStringExtra(Intent.EXTRA_TEXT));
        ContextMenuBuilder menu = rowMenu(2);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            titles.append(menu.getItem(i).getTitle()).append("; ");
        }
        assertEquals("Track info; Set as ringtone; Set as notification sound; Set as alarm sound; Share; ",
                titles.toString());
        rowMenu(2, "Share");
        assertEquals("Listening to " + texts[3], shadowOf(activity).getNextStartedActivity()
                .getStringExtra(Intent.EXTRA_TEXT));
    }

    private void showTrackInfo() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String asset = app.getResources().getStringArray(screen == Audio200213.class
                ? R.array.Audio200213_track_files : R.array.Audio374172_track_files)[0];
        AssetFileDescriptor file = app.getAssets().openFd(asset);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor(),
                file.getStartOffset(), file.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Village Band");
        rowMenu(0, "Track info");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertTrackInfoShown(Dialog dialog) {
        assertTrue(dialog.isShowing());
        assertEquals(texts[1], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Village Band", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.description_text)).getText().length() > 0);
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoDialogShowsTitleDescriptionAndTags() throws Exception {
        showTrackInfo();
        assertTrackInfoShown(ShadowDialog.getLatestDialog());
    }

    @Test
    public void recreationKeepsTheInfoDialogAndStatus() throws Exception {
        row(1).performClick();
        Services.run();
        showTrackInfo();
        controller.recreate();
        activity = controller.get();
        Services.run();
        assertEquals(texts[2], text(R.id.track_title));
        // Android's part, which Robolectric leaves out: the new activity brings back the managed
        // track info dialog (id 2 on both screens) through onCreateDialog and onPrepareDialog.
        Method create = screen.getDeclaredMethod("onCreateDialog", int.class);
        Method prepare = screen.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
        create.setAccessible(true);
        prepare.setAccessible(true);
        Dialog dialog = (Dialog) create.invoke(activity, 2);
        prepare.invoke(activity, 2, dialog);
        dialog.show();
        assertTrackInfoShown(dialog);
    }

    @Test
    public void ringtoneFlowSetsTheAlarmSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.app.AppOpsManager appOps = (android.app.AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);

        rowMenu(2, "Set as alarm sound");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        Services.run();
        // The alarm sound is now the media store's copy of the row's track.
        String asset = app.getResources().getStringArray(screen == Audio200213.class
                ? R.array.Audio200213_track_files : R.array.Audio374172_track_files)[2];
        android.net.Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (InputStream track = app.getAssets().open(asset);
                InputStream sound = app.getContentResolver().openInputStream(alarm)) {
            assertArrayEquals(track.readAllBytes(), sound.readAllBytes());
        }
    }
}

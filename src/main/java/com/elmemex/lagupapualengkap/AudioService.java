/*
 * Keeps one MediaPlayer and one Playlist and runs them as a small state machine of Stopped,
 * Preparing, Playing and Paused. Intents arrive through onStartCommand; a PLAY for a playlist not
 * yet held is parked until playlistLoaded or playlistExpanded posts onPlaylistReady to the main
 * thread. playTrack builds a fresh player for each track and prepares it asynchronously, and its
 * listeners start playback, advance on completion or report errors. Every state change is copied
 * into the playlist and broadcast locally together with playerType.
 */
package com.elmemex.lagupapualengkap;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets of the app and addresses on the web.
 * It takes the PLAY, PAUSE, STOP, NEXT and PREVIOUS intents, moves on by itself when a track ends,
 * and tells the screens about its state through local broadcasts.
 */
public class AudioService extends Service {
	public enum State { Preparing, Playing, Paused, Stopped }

	private static final String TAG = "AudioService";
	private static final String ACTION = "com.elmemex.lagupapualengkap.audio.action.";
	private static final String BROADCAST = "com.elmemex.lagupapualengkap.broadcast.";
	private static final String EXTRA = "com.elmemex.lagupapualengkap.extra.";

	/** The running service, which the playlist managers tell about loaded playlists. */
	private static AudioService instance;

	public int playerType;

	/**
	 * Tied to the main looper, so posted playlist work runs on the main thread, where
	 * onStartCommand also runs and changes the same fields.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next release; it guards the calls that need a prepared
	 * player.
	 */
	private boolean prepared;
	/** The track in the player. */
	private AudioItem loadedItem;
	private Playlist playlist;
	private State state = State.Stopped;
	private boolean autoPlay;
	/** A PLAY intent waiting for its playlist to be loaded. */
	private String waitingPlaylistId;
	private int waitingTrackIndex = -1;

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			int trackIndex = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			// A PLAY naming a playlist other than the current one waits for it; one with no id or
			// the current id plays at once. Example: current "a", PLAY with "b" and index 3 parks
			// "b" and 3 and sends the load intent.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				waitForPlaylist(playlistId, trackIndex, intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT"));
			}
			else {
				play(trackIndex);
			}
		}
		else if (getPauseAction().equals(action)) {
			pause();
		}
		else if (getStopAction().equals(action)) {
			stop();
		}
		else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.moveToNext(Playlist.SkipSource.MANUAL)) {
				playTrack(playlist.getCurrentIndex());
			}
		}
		else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.moveToPrevious()) {
				playTrack(playlist.getCurrentIndex());
			}
		}
		// START_NOT_STICKY: a killed process does not get the service restarted with a null
		// intent, though a null intent is still handled above.
		return START_NOT_STICKY;
	}

	private void waitForPlaylist(String playlistId, int trackIndex, PendingIntent loadIntent) {
		waitingPlaylistId = playlistId;
		waitingTrackIndex = trackIndex;
		// Forces autoPlay so the track starts once the playlist arrives, even after
		// setAutoPlay(false).
		autoPlay = true;
		if (loadIntent != null) {
			try {
				// Sending the pending intent starts the load; a cancelled one is only logged, and
				// the wait stays open.
				loadIntent.send();
			}
			catch (PendingIntent.CanceledException e) {
				Log.w(TAG, "The playlist load request was cancelled", e);
			}
		}
	}

	/** Called by a playlist manager once it has loaded a playlist. */
	public static void playlistLoaded(final Playlist loaded) {
		final AudioService service = instance;
		if (service != null && loaded != null) {
			// Posting moves the work to the main thread, whatever thread the caller is on.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.onPlaylistReady(loaded);
				}
			});
		}
	}

	/** Called by a playlist manager once it has expanded a playlist. */
	public static void playlistExpanded(Playlist expanded) {
		playlistLoaded(expanded);
	}

	private void onPlaylistReady(Playlist ready) {
		// Only the playlist that a PLAY intent waits for is taken, and only once it holds the track.
		if (waitingPlaylistId == null || !waitingPlaylistId.equals(ready.id) || ready.size() == 0) {
			return;
		}
		// The wait is cleared before playing, so a later delivery of the same playlist is not
		// taken again.
		waitingPlaylistId = null;
		setPlaylist(ready);
		if (autoPlay) {
			play(waitingTrackIndex);
		}
	}

	/**
	 * Plays the given track, or the current one for -1. The track already in the player goes on:
	 * it resumes when paused.
	 */
	private void play(int trackIndex) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (!playlist.isValidIndex(trackIndex)) {
			// Example: play(-1) with current index 2 plays track 2; with no valid current index it
			// plays track 0.
			trackIndex = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		// The same track, by uri and title, is not reloaded: only the index is updated, and a
		// paused prepared player resumes. A track still preparing is left to start on its own.
		if (player != null && AudioItem.areEqual(playlist.getItem(trackIndex), loadedItem)) {
			playlist.setCurrentIndex(trackIndex);
			if (state == State.Paused && prepared) {
				player.start();
				setState(State.Playing);
			}
			return;
		}
		playTrack(trackIndex);
	}

	private void playTrack(int trackIndex) {
		// The old player is released first, so the old track stops before the new one is set up.
		releasePlayer();
		playlist.setCurrentIndex(trackIndex);
		AudioItem item = playlist.getCurrentItem();
		loadedItem = item;
		// Screens get STATE_CHANGED with Preparing, then the new title, then TRACK_CHANGED, in
		// that order.
		setState(State.Preparing);
		sendBroadcast("NOW_PLAYING_TEXT_CHANGED", EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
		sendBroadcast("TRACK_CHANGED", null, null);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				prepared = true;
				mediaPlayer.start();
				setState(State.Playing);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				onTrackCompleted();
			}
		});
		// Returning true marks the error as handled, so MediaPlayer does not also call the
		// completion listener and move to the next track.
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
				fail("Unable to play " + getNowPlayingText() + " (" + what + ")");
				return true;
			}
		});
		try {
			if (item.isAsset()) {
				String name = item.uri;
				// Example: folder "songs" and uri "a.mp3" open the asset "songs/a.mp3"; a null or
				// empty folder uses the uri as it is.
				if (playlist.folder != null && playlist.folder.length() > 0) {
					name = playlist.folder + "/" + name;
				}
				AssetFileDescriptor fd = getAssets().openFd(name);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else {
				player.setDataSource(item.uri);
			}
			// The service stays in Preparing until onPrepared starts playback.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e) {
			Log.w(TAG, "Unable to play " + item.uri, e);
			fail("Unable to play " + getNowPlayingText());
		}
	}

	private void onTrackCompleted() {
		// Only AUTOMATIC advance moves on; otherwise, or when moveToNext reports no next track,
		// playback stops.
		if (playlist != null && playlist.advanceMode == Playlist.AdvanceMode.AUTOMATIC
				&& playlist.moveToNext(Playlist.SkipSource.AUTOMATIC)) {
			playTrack(playlist.getCurrentIndex());
		}
		else {
			stop();
		}
	}

	private void fail(String message) {
		releasePlayer();
		setState(State.Stopped);
		sendBroadcast("ERROR", EXTRA + "ERROR_MESSAGE", message);
	}

	private void pause() {
		if (state == State.Playing) {
			// Only Playing pauses; a pause while Preparing does nothing, so the track still starts
			// once prepared.
			player.pause();
			setState(State.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(State.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// prepared is cleared even without a player, keeping isTrackLoaded false after every
		// release.
		prepared = false;
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			// The playlist keeps its own copy of the state, which setPlaylist also sets for a
			// newly taken playlist.
			playlist.state = newState;
		}
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendBroadcast(String name, String extraName, String value) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (extraName != null) {
			intent.putExtra(extraName, value);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.state = state;
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public State getState() {
		return state;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		return isPlaying() && item != null && item.type.isStream();
	}

	/** A track is prepared and not stopped. */
	public boolean isTrackLoaded() {
		return prepared && state != State.Stopped;
	}

	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		return item != null && item.title != null ? item.title : "";
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	/** The track's length in milliseconds, -1 when unknown. */
	public int getDuration() {
		// Gives -1 before onPrepared and after a stop or failure, so the player is only asked once
		// it is prepared.
		return isTrackLoaded() ? player.getDuration() : -1;
	}

	/** The play position in milliseconds, -1 when unknown. */
	public int getCurrentPosition() {
		return isTrackLoaded() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (isTrackLoaded()) {
			player.seekTo(position);
			Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA + "SEEK_POSITION", position);
			broadcastManager.sendBroadcast(intent);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist, OFF and SEQUENTIAL are reported as defaults.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}

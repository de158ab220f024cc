/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the result in a static current playlist that the expand and save actions start from.
 * Each step records its progress in a PlaylistStatus field. That field is mirrored into a private
 * SharedPreferences file so other components can poll it through the static getStatus helpers.
 * Results go out through LocalBroadcastManager as loaded, not-loaded, expanded, saved or error
 * broadcasts carrying filename, playlist id or status extras. A CANCEL intent is caught in
 * onStartCommand on the main thread, which marks the active file or expander task cancelled; the
 * worker checks for this after each step.
 */
package com.elmemex.lagupapualengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio374172_PlaylistManager extends IntentService {
	/**
	 * Static, so it survives between service instances; LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the worker thread and read on the main thread in onDestroy and broadcastError,
	 * hence volatile like the task fields below.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the read task during a load and the write task during a save; onDestroy uses the
	 * status to tell the two apart.
	 */
	private volatile Playlist.FileTask loadTask;
	private volatile Playlist.Expander expandTask;
	/**
	 * Set on the main thread and never cleared in this instance, so any LOAD or EXPAND handled
	 * afterwards by the same instance ends as cancelled.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;
	
	public Audio374172_PlaylistManager() {
		super("Audio374172_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio374172_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio374172_PlaylistManager.currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast, including those from broadcastError, goes through this manager, so it
		// must exist before the first intent is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// interrupt any running tasks
		if ((this.status != PlaylistStatus.SAVING) && (this.loadTask != null) && (this.loadTask.isPending() || this.loadTask.isRunning())) {
			this.loadTask.state = Playlist.FileTask.State.CANCELLED;
		}
		if ((this.expandTask != null) && (this.expandTask.isPending() || this.expandTask.isRunning())) {
			this.expandTask.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so cancellation
		// reaches the task already running in onHandleIntent instead of waiting behind it; the
		// CANCEL intent is still passed to super and later reaches onHandleIntent, where it does
		// nothing.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelRequested = true;
			if (this.loadTask != null) {
				this.loadTask.state = Playlist.FileTask.State.CANCELLED;
			}
			if (this.expandTask != null) {
				this.expandTask.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		// handle various commands
		if (ACTION_LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(Audio374172_PlaylistManager.EXTRA_FILENAME);
			// Without this extra a file older than the default age counts as stale;
			// createLoadIntent passes 0, which turns the age check off.
			long maxAge = intent.getLongExtra(Audio374172_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio374172_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
			// A missing or empty filename fails before any file task is created; when it is null,
			// broadcastError leaves the filename extra out.
			if ((filename == null) || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			Playlist playlist = this.loadPlaylist(filename, maxAge);
			// Checked before the null test so a cancelled read is reported as CANCELLED_LOADING
			// rather than as not loaded.
			if (this.cancelRequested || ((this.loadTask != null) && this.loadTask.isCancelled()) || ((this.expandTask != null) && this.expandTask.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			// A null result without cancellation carries the status loadPlaylist left behind, such
			// as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell an outdated file from a
			// missing one.
			if (playlist == null) {
				Intent reply = new Intent();
				reply.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				reply.addCategory(Intent.CATEGORY_DEFAULT);
				reply.putExtra(Audio374172_PlaylistManager.EXTRA_STATUS, this.status.name());
				reply.putExtra(Audio374172_PlaylistManager.EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(reply);
				return;
			}
			if (playlist == null) return;
			// success
			Intent reply = new Intent();
			reply.setAction(Audio374172_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
			reply.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before broadcasting so a receiver calling getCurrentPlaylist already sees the
			// new playlist.
			Audio374172_PlaylistManager.setCurrentPlaylist(playlist);
			reply.putExtra(Audio374172_PlaylistManager.EXTRA_FILENAME, filename);
			reply.putExtra(Audio374172_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(reply);
		}
		else if (ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// EXPAND builds on whatever LOAD or an earlier EXPAND stored; with nothing stored it
			// fails at once.
			Playlist baseList = Audio374172_PlaylistManager.currentPlaylist;
			if (baseList == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			String currentPlaylistID = baseList.id;
			// All four ids name string-array resources read below as parallel arrays of files,
			// titles, descriptions and track types.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(Audio374172_PlaylistManager.EXTRA_FILENAME);
			// A null filename passes the empty-string test, so with the flag set savePlaylist is
			// still called and then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist playlist = null;
			if (this.cancelRequested) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, baseList.id);
				return;
			}
			else if (baseList != null) {
				Resources resources = this.getResources();
				if (resources != null) {
					// The expander starts from the base list's id and name, and the next lines
					// copy the remaining metadata so the expanded playlist keeps it.
					this.expandTask = new Playlist.Expander(baseList.id, baseList.name);
					if (this.expandTask != null) {
						String[] files = resources.getStringArray(filesResId),
								titles = resources.getStringArray(titlesResId),
								descriptions = resources.getStringArray(descriptionsResId),
								trackTypes = resources.getStringArray(trackTypesResId);
						Playlist.Expander builder = this.expandTask;
						builder.description = baseList.description;
						builder.author = baseList.author;
						builder.category = baseList.category;
						builder.artwork = baseList.artwork;
						playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// onStartCommand can cancel the expander while it builds; this check runs before the
			// null test so the outcome reads as cancelled.
			if ((this.expandTask != null) && this.expandTask.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, currentPlaylistID);
				return;
			}
			if (playlist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, currentPlaylistID);
				return;
			}
			// success
			this.setStatus(PlaylistStatus.EXPANDED);
			// AudioService is told before the current playlist is replaced and the expanded
			// broadcast is sent.
			AudioService.playlistExpanded(playlist);
			if (playlist != null) {
				Intent reply = new Intent();
				reply.setAction(Audio374172_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
				reply.addCategory(Intent.CATEGORY_DEFAULT);
				// update the current playlist with the expanded version
				Audio374172_PlaylistManager.setCurrentPlaylist(playlist);
				reply.putExtra(Audio374172_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
				this.broadcastManager.sendBroadcast(reply);
			}
			// Runs on the same worker thread after the expanded broadcast, so the status moves
			// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
			if (saveAfterExpanding)
				this.savePlaylist(playlist, filename);
		}
		else if (ACTION_SAVE.equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(Audio374172_PlaylistManager.EXTRA_FILENAME);
			// Saves whatever the static playlist holds; if there is none, savePlaylist reports
			// ERROR_SAVING.
			this.savePlaylist(Audio374172_PlaylistManager.currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// nothing left to do, cancelling is handled in onStartCommand()
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Stored in the field before reading so onStartCommand and onDestroy can cancel it while
		// the read is in progress.
		this.loadTask = new Playlist.FileTask();
		if (this.loadTask != null) {
			try {
				long now = System.currentTimeMillis();
				this.loadTask.read(this, filename);
				if (this.loadTask.isCancelled() || this.loadTask.hasFailed()) return null;
				// Age is measured from the time taken before the read. With maxAge 86400000 and a
				// file stamped 90000000 ms earlier, the age exceeds the limit, the status becomes
				// STALE and null is returned without building a playlist. A timestamp in the
				// future gives a negative age and also counts as stale, while a maxAge of 0 or
				// less skips the check.
				long lastLoadedAge = (now - this.loadTask.timestampMillis);
				if ((maxAge > 0) && ((lastLoadedAge < 0) || (lastLoadedAge > maxAge))) {
					this.setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = loadTask.createPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.playlistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, apart from other I/O errors; both leave
				// the result null.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Reusing loadTask lets the cancel paths reach the write, and onDestroy spares it
			// while the status is SAVING.
			this.loadTask = new Playlist.FileTask(playlist);
			if (this.loadTask == null) return;
			try {
				this.loadTask.write(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent reply = new Intent();
				reply.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				reply.addCategory(Intent.CATEGORY_DEFAULT);
				reply.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(reply);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or a write that threw.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Same preferences file and key that getStatus reads; commit writes synchronously, so the
		// new status is on disk when this returns.
		SharedPreferences prefs = this.getSharedPreferences("com.elmemex.lagupapualengkap.Audio374172.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString("STATUS", status.name());
		editor.commit();
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned until setStatus has stored a status at least once.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =  context.getSharedPreferences("com.elmemex.lagupapualengkap.Audio374172.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// An expansion also counts as loading here.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// An expansion also counts as saving here.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio374172_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so a load started from this intent accepts
		// a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which step failed, for example CANCELLED_LOADING versus
		// ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	// intent actions for this service
	private static final String ACTION_LOAD = "com.elmemex.lagupapualengkap.Audio374172.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.elmemex.lagupapualengkap.Audio374172.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.elmemex.lagupapualengkap.Audio374172.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.elmemex.lagupapualengkap.Audio374172.PlaylistManager.action.CANCEL";
	// intent actions for broadcasts
	private static final String ACTION_BROADCAST_ERROR = "com.elmemex.lagupapualengkap.Audio374172.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.elmemex.lagupapualengkap.Audio374172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.elmemex.lagupapualengkap.Audio374172.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.elmemex.lagupapualengkap.Audio374172.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.elmemex.lagupapualengkap.Audio374172.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// extras
	static final String EXTRA_FILENAME = "com.elmemex.lagupapualengkap.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.elmemex.lagupapualengkap.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.elmemex.lagupapualengkap.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.elmemex.lagupapualengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.elmemex.lagupapualengkap.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elmemex.lagupapualengkap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elmemex.lagupapualengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elmemex.lagupapualengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elmemex.lagupapualengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// defaults
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24 hours
	// common prefix of this service's intent actions
	public static String getActionPrefix() { return "com.elmemex.lagupapualengkap.Audio374172.PlaylistManager."; }
}

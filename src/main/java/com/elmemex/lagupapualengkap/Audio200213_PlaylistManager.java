/*
 * Handles playlist requests one at a time on the IntentService worker thread. A load request reads
 * a playlist file and keeps it if it is fresh enough, an expand request builds a new playlist from
 * four string-array resources, and a save request writes the current playlist. The current
 * playlist sits in a static field shared between requests, so expand and save act on whatever the
 * last load or expand left there. Each step stores its status in private shared preferences, where
 * getStatus and its helpers read it back without binding. Outcomes go out as local broadcasts
 * carrying the filename, playlist id or status name.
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

/**
 * Background service that loads, expands and saves playlists and reports
 * the outcome through local broadcasts.
 */

public class Audio200213_PlaylistManager extends IntentService {
  private static final String EXTRA_PREFIX = "com.elmemex.lagupapualengkap.PlaylistManager.extra.";
  private static final String ACTION_PREFIX = "com.elmemex.lagupapualengkap.Audio200213.PlaylistManager.action.";
  private static final String BROADCAST_PREFIX = "com.elmemex.lagupapualengkap.Audio200213.PlaylistManager.broadcast.";
  private static final String PREFS_PREFIX = "com.elmemex.lagupapualengkap.Audio200213.PlaylistManager";
  private static final String PREFS_KEY_STATUS = "STATUS";

  static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

  /**
   * Static, so it outlives any one service instance while the process lives; load and expand
   * replace it, and expand and save read it.
   */
  private static Playlist current_playlist;

  private LocalBroadcastManager broadcast_manager;
  /**
   * Set on the worker thread but read on the main thread by onStartCommand and onDestroy. During a
   * save it holds the write task, not a read task.
   */
  private volatile Playlist.FileTask load_task;
  private volatile Playlist.Expander expand_task;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Never cleared, so any load or expand request this instance still handles after a cancel
   * reports cancellation; save requests do not check it.
   */
  private volatile boolean cancel_requested;

  public Audio200213_PlaylistManager () {
    super ("Audio200213_PlaylistManager");
  }

  static void setCurrentPlaylist (Playlist playlist) {
    current_playlist = playlist;
  }

  static Playlist getCurrentPlaylist () {
    return current_playlist;
  }

  public static String getPrefix () {
    return "com.elmemex.lagupapualengkap.Audio200213.PlaylistManager.";
  }

  @Override public void onCreate () {
    super.onCreate ();
    // Every handler broadcasts through this, and onCreate runs before any intent reaches
    // onHandleIntent.
    broadcast_manager = LocalBroadcastManager.getInstance (this);
  }

  /**
   * Marks unfinished work cancelled so the worker can stop early. The SAVING test exists because
   * load_task then holds the write task.
   */
  @Override public void onDestroy () {
    if ((status != PlaylistStatus.SAVING) && (load_task != null) && (load_task.isPending () || load_task.isRunning ()))
      load_task.state = Playlist.FileTask.State.CANCELLED; // won't let a request to save a playlist be cancelled
    if ((expand_task != null) && (expand_task.isPending () || expand_task.isRunning ()))
      expand_task.cancel ();
    super.onDestroy ();
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect while the worker
   * is still busy with an earlier request. The cancel intent is still handed to super and queued,
   * where onHandleIntent ignores it.
   */
  @Override public int onStartCommand (Intent intent, int flags, int startId) {
    if ((intent != null) && (ACTION_CANCEL.equals (intent.getAction ()))) {
      cancel_requested = true;
      if (load_task != null)
        load_task.state = Playlist.FileTask.State.CANCELLED;
      if (expand_task != null)
        expand_task.cancel ();
      stopSelf ();
    }
    return super.onStartCommand (intent, flags, startId);
  }

  /**
   * Dispatches on the action string; a null intent or an unknown action does nothing.
   */
  @Override protected void onHandleIntent (Intent intent) {
    if (intent != null) {
      String action = intent.getAction ();

      if (ACTION_LOAD.equals (action)) {
        setStatus (PlaylistStatus.LOADING);

        String filename = intent.getStringExtra (EXTRA_FILENAME);
        // The one-day default applies only when the extra is absent; createLoadIntent passes 0,
        // which loadPlaylist treats as no age limit.
        long max_age_millisecs = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

        // broadcastError adds the filename only when it is non-null, so an empty name is sent but
        // a null one is left out.
        if ((filename == null) || ("".equals (filename))) {
          setStatus (PlaylistStatus.ERROR_LOADING);
          broadcastError (filename, null);
          return;
        }

        Playlist playlist = loadPlaylist (filename, max_age_millisecs);

        // Checked after the read because a cancel can arrive while it runs; a playlist read before
        // the cancel never becomes current. expand_task may still hold an earlier expansion, and
        // if that one was cancelled this load also reports cancellation.
        if (cancel_requested || (load_task != null && load_task.isCancelled ()) || (expand_task != null && expand_task.isCancelled ())) {
          setStatus (PlaylistStatus.CANCELLED_LOADING);
          broadcastError (filename, null);
        }

        else if (playlist != null) {
          if (playlist != null) {
            Intent new_intent = new Intent ();
            new_intent.setAction (BROADCAST_PLAYLIST_LOADED);
            new_intent.addCategory (Intent.CATEGORY_DEFAULT);
            current_playlist = playlist;
            new_intent.putExtra (EXTRA_FILENAME, filename);
            new_intent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
            broadcast_manager.sendBroadcast (new_intent);
          }
        }

        else {
          Intent new_intent = new Intent ();
          new_intent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
          new_intent.addCategory (Intent.CATEGORY_DEFAULT);
          // The status here is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when the read
          // task reported failure without throwing.
          new_intent.putExtra (EXTRA_STATUS, status.name ());
          new_intent.putExtra (EXTRA_FILENAME, filename);
          broadcast_manager.sendBroadcast (new_intent);
        }
      }

      else if (ACTION_EXPAND.equals (action)) {
        Playlist new_playlist = null;
        setStatus (PlaylistStatus.EXPANDING);

        // Reads the static field once, so the rest of the request works on one playlist even if
        // setCurrentPlaylist replaces it meanwhile.
        Playlist playlist = current_playlist;

        if (playlist == null) {
          setStatus (PlaylistStatus.ERROR_EXPANDING);
          broadcastError (null, null);
          return;
        }
        String playlist_id = playlist.id;
        int files_resid = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
        int titles_resid = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
        int descriptions_resid = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
        int track_types_resid = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra (EXTRA_FILENAME);
        // Needs both the flag and a filename other than the empty string. A null filename passes
        // this test, and savePlaylist then rejects it with ERROR_SAVING.
        boolean save = (! "".equals (filename)) &&
                       (intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false));

        if (cancel_requested) {
          setStatus (PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError (null, playlist.id);
          return;
        }

        else if (playlist != null) {
          final Resources res = getResources ();

          if (res != null) {
            // Stored in the field before addTracks runs, so a cancel from the main thread can
            // reach the expander mid-build.
            expand_task = new Playlist.Expander (playlist.id, playlist.name);

            if (expand_task != null) {
              String[] files = res.getStringArray (files_resid), titles = res.getStringArray (titles_resid),
                       descriptions = res.getStringArray (descriptions_resid), types = res.getStringArray (track_types_resid);
              // The id and name come through the constructor and the rest of the metadata is
              // copied here, so the expanded playlist keeps the original's identity.
              expand_task.description = playlist.description;
              expand_task.author = playlist.author;
              expand_task.category = playlist.category;
              expand_task.artwork = playlist.artwork;
              new_playlist = expand_task.addTracks (files, titles, descriptions, types).build ();
            }
          }
        }

        // Checked after build because the cancel may have come while addTracks ran.
        if ((expand_task != null) && (expand_task.isCancelled ())) {
          setStatus (PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError (null, playlist_id);
        }

        else if (new_playlist != null) {
          setStatus (PlaylistStatus.EXPANDED);
          AudioService.playlistExpanded (new_playlist);

          if (new_playlist != null) {
            Intent new_intent = new Intent ();
            new_intent.setAction (BROADCAST_PLAYLIST_EXPANDED);
            new_intent.addCategory (Intent.CATEGORY_DEFAULT);
            new_intent.putExtra (EXTRA_PLAYLIST_ID, new_playlist.id);
            // Later save requests now write the expanded playlist.
            current_playlist = new_playlist;
            broadcast_manager.sendBroadcast (new_intent);
          }

          // The save runs in this same request, so SAVING and then SAVED or ERROR_SAVING replace
          // EXPANDED in the stored status.
          if (save)
            savePlaylist (new_playlist, filename);
        }

        else {
          setStatus (PlaylistStatus.ERROR_EXPANDING);
          broadcastError (null, playlist_id);
        }
      }

      else if (ACTION_SAVE.equals (action)) {
        setStatus (PlaylistStatus.SAVING);
        String filename = intent.getStringExtra (EXTRA_FILENAME);
        // With no current playlist, savePlaylist stores ERROR_SAVING and broadcasts the error.
        savePlaylist (current_playlist, filename);
      }

      else if (ACTION_CANCEL.equals (action))
        ; // do nothing: see onStartCommand()
    }
  }

  /**
   * Returns a playlist only when the read succeeds and the file is fresh; otherwise it returns
   * null and leaves the reason in status. For example, with a one-day limit (86400000 ms) and a
   * file stamped two days earlier, age is 172800000, so the status is STALE. A timestamp later
   * than now gives a negative age, which is also STALE unless the limit is 0 or less.
   */
  private Playlist loadPlaylist (String filename, long max_age_millisecs) {
    Playlist new_playlist = null;
    // Kept in the field so onStartCommand and onDestroy can mark it cancelled during the read.
    load_task = new Playlist.FileTask ();
    if (load_task != null) {
      try {
        long now = System.currentTimeMillis ();
        load_task.read (this, filename);
        // A cancelled or failed read sets no status here, so it stays LOADING and null is
        // returned.
        if (load_task.isCancelled () || load_task.hasFailed ())
          ;
        else {
          long age = now - load_task.timestampMillis;
          if ((max_age_millisecs <= 0) || ((age >= 0) && (age <= max_age_millisecs))) {
            new_playlist = load_task.createPlaylist (this);
            setStatus (PlaylistStatus.FRESH);
            AudioService.playlistLoaded (new_playlist);
          }
          else
            setStatus (PlaylistStatus.STALE);
        }
      }
      catch (FileNotFoundException not_found) {
        setStatus (PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace ();
        setStatus (PlaylistStatus.ERROR_LOADING);
      }
    }
    return new_playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
   * and an error broadcast; only a successful write returns early.
   */
  private void savePlaylist (Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && (! "".equals (filename))) {
      setStatus (PlaylistStatus.SAVING);
      // Held in load_task so onDestroy sees it; the SAVING status set just above keeps onDestroy
      // from cancelling it.
      load_task = new Playlist.FileTask (playlist);
      if (load_task != null) {
        try {
          load_task.write (this, filename);
          setStatus (PlaylistStatus.SAVED);
          Intent intent = new Intent ();
          intent.setAction (BROADCAST_PLAYLIST_SAVED);
          intent.addCategory (Intent.CATEGORY_DEFAULT);
          intent.putExtra (EXTRA_FILENAME, filename);
          broadcast_manager.sendBroadcast (intent);
          return;
        }
        catch (IOException e) {
          e.printStackTrace ();
        }
      }
    }
    setStatus (PlaylistStatus.ERROR_SAVING);
    broadcastError (filename, null);
  }

  /**
   * Updates the field and the stored value together; commit finishes the write before it returns.
   */
  private void setStatus (PlaylistStatus status) {
    this.status = status;
    SharedPreferences playlist_manager_prefs = getSharedPreferences (PREFS_PREFIX, MODE_PRIVATE);

    if (playlist_manager_prefs != null) {
      SharedPreferences.Editor prefs_editor = playlist_manager_prefs.edit ();

      if (prefs_editor != null) {
        prefs_editor.putString (PREFS_KEY_STATUS, status.name ());
        prefs_editor.commit ();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has ever been stored. A stored name that matches no
   * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus (ContextWrapper context_wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences playlist_manager_prefs = context_wrapper.getSharedPreferences (PREFS_PREFIX, MODE_PRIVATE);

    if (playlist_manager_prefs != null) {
      if (playlist_manager_prefs.contains (PREFS_KEY_STATUS))
        status = PlaylistStatus.valueOf (playlist_manager_prefs.getString (PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name ()));
    }
    return status;
  }

  /**
   * These helpers read the stored status, so they reflect the last setStatus even when no service
   * instance is running.
   */
  static boolean isExpanding (ContextWrapper context_wrapper) {
    return getStatus (context_wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding (ContextWrapper context_wrapper) {
    PlaylistStatus status = getStatus (context_wrapper);   
    return (status == PlaylistStatus.LOADING) ||
           (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding (ContextWrapper context_wrapper) {
    PlaylistStatus status = getStatus (context_wrapper);   
    return (status == PlaylistStatus.SAVING) ||
           (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * A maximum age of 0 turns off the freshness check, so any file that reads successfully is
   * accepted.
   */
  static Intent createLoadIntent (Context caller, String filename) {
    Intent load_request = new Intent (ACTION_LOAD, null, caller, Audio200213_PlaylistManager.class);
    load_request.putExtra (EXTRA_FILENAME, filename);
    load_request.putExtra (EXTRA_MAX_AGE_MILLISECS, 0l);
    return load_request;
  }

  /**
   * The status name is always included, but the filename and playlist id only when non-null. An
   * expand request with no current playlist, for example, sends only ERROR_EXPANDING.
   */
  private void broadcastError (String filename, String playlist_id) {
    Intent error_request = new Intent ();
    error_request.setAction (BROADCAST_ERROR);
    error_request.addCategory (Intent.CATEGORY_DEFAULT);
    error_request.putExtra (EXTRA_STATUS, status.name ());
    if (filename != null)
      error_request.putExtra (EXTRA_FILENAME, filename);
    if (playlist_id != null)
      error_request.putExtra (EXTRA_PLAYLIST_ID, playlist_id);
    broadcast_manager.sendBroadcast (error_request);
  }
}

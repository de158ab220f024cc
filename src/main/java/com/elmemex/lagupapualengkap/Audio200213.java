/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService by sending it action intents. onStart binds the
 * service and registers three local broadcast receivers, which carry player state, ringtone
 * results and playlist manager results back into the controls. onStop saves an expandable
 * playlist, unbinds the service and unregisters the receivers. An expandable playlist is loaded,
 * expanded and saved by the Audio200213_PlaylistManager service, and its broadcasts replace the
 * playlist field and pass it on to the player. The track context menu leads to track info dialogs,
 * cache actions, sharing, and setting a track as a ringtone, notification or alarm sound once the
 * write-settings and storage permissions are granted.
 */
package com.elmemex.lagupapualengkap;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player control buttons and as the track click and
 * context-menu listener that refreshAdapter hands to the PlaylistAdapter.
 */
public class Audio200213 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	/**
	 * Service for playing music, audio files, and audio streams.
	 */
	private AudioService audioService;
	
	/**
	 * Non-null only between onStart and onStop. onStart treats null as the sign that the receiver
	 * still needs registering, and onStop unregisters it and sets it back to null. The playlist
	 * and ringtone receivers follow the same rule.
	 */
	private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Shared by every instance of this activity; isParentReachable asks it with the key
     * "material".
     */
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private SeekBar seekBar;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int controlsBackgroundColor;
    private Toast toast = null;
    /**
     * Starting tint for the control icons and time labels. applyToolbarColors replaces it with the
     * toolbar theme's primary text colour or with the swatch title colour.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state. applyToolbarColors derives it
     * from accentColor as the theme's secondary text colour.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set when the connection arrives and serviceBinding when bindService is
     * called. onStart checks both so it does not start a second bind while one is pending, and
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    
    protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh progress should show but the refresh menu item does not exist yet.
     * onCreateOptionsMenu expands the item once it finds it. Kept across recreation through the
     * instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it only for an expandable
     * playlist, and it is kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Compared by isNewTrackInfoUrl to decide whether a stream track needs a new StreamInfoTask.
     * Kept across recreation through the instance state.
     */
    volatile String lastTrackInfoUrl;
    private CacheStateTask cacheStateTask;
    
    private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioCacheClient audioCacheClient;
	
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission grant, with
	 * pendingTrackIndex as the track it applies to; -1 in both means nothing is pending. Both
	 * survive the round trip through the permission dialog and the write-settings screen, and are
	 * reset once the request is settled.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * These switches turn the matching context-menu entries on or off; all of them start enabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Asks for track 0 to play once both the service and the playlist are ready. onCreate sets it
	 * false; refreshAdapter and onServiceConnected read it and clear it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configRetained;
	private static boolean enabledFlag = true;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Source whose name fills the share text when no track text is available; resolved once in
	 * onCreate when still -1.
	 */
	int defaultSourceId = -1;
	/**
	 * Display rotation read in onCreate; stays -1 if the window manager returns no display.
	 */
	private int displayRotation = -1;
	/**
	 * Phase of the blink shown while paused; each run of the blinker flips it.
	 */
	private boolean blinkVisible = false;

    @Override
    protected boolean isParentReachable() {
		// Asks the shared ParentChecker whether the parent activity can be reached, using the key
		// "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
    
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio200213_activity_title);
	}
	
	private static String getEventName() {
		// "Audio".toLowerCase() gives "audio", so the result is always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first because it sets the content view through setContentView(), so
        // the findViewById calls below find the inflated layout.
        super.onCreate(savedInstanceState);
        
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio200213_activity_title);
		
        // Inflate the layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls bar is a ViewStub that is inflated here once. If inflation yields no view,
        // the stub is hidden so it takes no space.
        if (stub != null) {
	        stub.setLayoutResource(R.layout.music_controls);
	        // View.NO_ID leaves the inflated root with the id from its own layout.
	        stub.setInflatedId(View.NO_ID);
	        View inflated = stub.inflate();
	        if (inflated == null) {
	        	stub.setVisibility(View.GONE);
	        }
        }

        // Hookup up our buttons
        if (playButton == null) {
        	// Each button is looked up only if its field is still null and gets a listener only if
        	// found, so a layout without a given control does not fail.
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
        	shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
        	repeatButton.setOnClickListener(this);
        }

		boolean wasInfoShown = false;
        recycler = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the list's size, so setHasFixedSize lets the RecyclerView skip
		// measuring itself again when the adapter changes.
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		
		// Resolved once; a later recreation on the same instance would keep the value it already
		// has.
		if (defaultSourceId == -1) {
			defaultSourceId = ThemeColors.getDefaultSourceId(this);
		}

		// Restores the track info dialog state, the status text and the refresh flags saved by
		// onSaveInstanceState. The later code depends on showingTrackInfo and playlistExpandable
		// being set here.
		if (savedInstanceState != null) {
			wasInfoShown = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = wasInfoShown;
			lastTrackInfoUrl = savedInstanceState.getString(STATE_LAST_STATION_INFO_URL);
			pendingTrack = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			// A saved pending track means the info lookup was still running, so it counts as shown
			// and forces the playlist expansion below as well.
			if (pendingTrack != null) {
				wasInfoShown = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// Puts the saved title back at once, so the bar does not flash empty before the
			// service reports in.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
	        progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
	        needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
	        playlistExpandable = savedInstanceState.getBoolean(STATE_NEED_PLAYLIST_EXPANDING);
		}
        
        Intent intent = getIntent();
        if (intent != null) {
        	// -1 means no auto-play was asked for. refreshAdapter or onServiceConnected play this
        	// index once the service is connected.
        	autoPlayTrack = intent.getIntExtra(ARGS_AUTO_PLAY_TRACK, -1);
        	intent.getBooleanExtra(ARGS_FROM_NOTIFICATION, false);
        }
        pendingAutoPlay = false;

		// The playlist manager is not loading or expanding. An expandable playlist is loaded from its
		// saved file and gets the refresh action. Any other playlist is built straight from the
		// resource arrays.
		if (!Audio200213_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio200213_track_types, R.array.Audio200213_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// Force the expansion when the track info dialog is being restored
				long forceExpansionTimeInMilliseconds;
				// A max age of 0 is passed while the track info dialog is being restored;
				// otherwise PLAYLIST_MAX_AGE, 86,400,000 ms or 24 hours. The manager receives the
				// value as MAX_AGE_MILLISECS.
				if (showingTrackInfo || wasInfoShown) {
					forceExpansionTimeInMilliseconds = 0;
				}
				else {
					forceExpansionTimeInMilliseconds = PLAYLIST_MAX_AGE;
				}
				// The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
				// playlist stays null until PlaylistManagerReceiver fills it.
				loadPlaylist(forceExpansionTimeInMilliseconds);
			}
			else {
				// Build the playlist directly from the resources
				Playlist.Builder builder = new Playlist.Builder(this);
		    	// The same PLAYLIST_ID is used by expandPlaylist, so both ways of building produce
		    	// playlists with one id.
		    	builder.id = PLAYLIST_ID;
				builder.addTracks(this, R.array.Audio200213_track_files,
					R.array.Audio200213_track_titles, R.array.Audio200213_track_descriptions,
					R.array.Audio200213_track_types);
				// Shuffle and repeat come from the saved preferences, so the list opens in the
				// mode the user last chose.
				builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				
				// audioService is still null for a new instance, so refreshAdapter only attaches
				// the adapter and scrolls. Auto-play waits for onServiceConnected.
				refreshAdapter();
			}
		}
		else {
			// While the manager is busy, a fresh start still works out whether the playlist is
			// expandable. On recreation these flags were already restored from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio200213_track_types, R.array.Audio200213_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio200213_PlaylistManager.isExpanding(this)) {
				// refreshMenuItem is still null this early, so showRefreshItem only sets
				// progressWhenReady, and onCreateOptionsMenu shows the progress later.
				showRefreshItem();
			}
		}
        
        // Volume keys will control music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into the content layout; onDelayedAdLoad repeats the same call when the load
        // is deferred.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
        
		// Get rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// getDefaultDisplay may return null here, in which case displayRotation stays -1.
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Tints the controls before any swatch arrives. onToolbarSwatchReady calls
		// applyToolbarColors again with the swatch's title colour.
		applyToolbarColors(-1);
    }

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
		// The toolbar's background colour becomes the background of the controls bar.
		if (backgroundColor != -1) {
			// The swatch colour is kept in controlsBackgroundColor and also painted at once on the
			// controls bar if it is already inflated.
			controlsBackgroundColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		
		// The title text colour becomes the accent for icons and time labels; -1 makes
		// applyToolbarColors fall back to the theme colour.
		applyToolbarColors(titleTextColor);
	}
	
	/**
	 * Play, pause, previous, next, the title and both time labels get accentColor; shuffle and
	 * repeat get inactiveColor. If no colour is passed and the toolbar theme id resolves to 0,
	 * accentColor keeps its earlier value and inactiveColor is set equal to it.
	 */
	private void applyToolbarColors(int bodyTextColor) {
		if (bodyTextColor == -1) {
			// No swatch color: take the text color from the toolbar theme
			int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			accentColor = bodyTextColor;
		}
		inactiveColor = accentColor;
		
		// The theme is resolved again because the secondary colour is derived from the accent
		// chosen above, whichever branch set it.
		int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme), accentColor);
		}
		
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}
    
    @Override
	protected void onStart() {
        super.onStart();
        // Read from the podcast preferences on every start; the bind intent below and the play
        // intents still send player type 0.
        playerType = PodcastPreferences.getPlayerType(this);

        // Create service if it is not already running
        if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;
	        // The START action travels in the bind intent, and BIND_AUTO_CREATE creates the
	        // service if it is not running. The service arrives in
	        // playerConnection.onServiceConnected.
	        Intent startIntent = new Intent("com.elmemex.lagupapualengkap.audio.action.START", null, 
	        	this, AudioService.class);
	        startIntent.putExtra("com.elmemex.lagupapualengkap.extra.PLAYER_TYPE", 0);
	        bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Initialize the intent filters
        if (audioServiceReceiver == null) {
	        // These five actions are the player broadcasts that AudioServiceReceiver handles. The
	        // filter goes through the LocalBroadcastManager, so only broadcasts sent inside this
	        // app reach it.
	        IntentFilter intentFilter = new IntentFilter("com.elmemex.lagupapualengkap.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.elmemex.lagupapualengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.elmemex.lagupapualengkap.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.elmemex.lagupapualengkap.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.elmemex.lagupapualengkap.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        // Get a new instances of the broadcast receiver and register it
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	        	localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
	        }
        }

        if (ringtoneReceiver == null) {
	        // Results of SetRingtoneService, which setRingtoneSound starts.
	        IntentFilter intentFilter = new IntentFilter("com.elmemex.lagupapualengkap.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("com.elmemex.lagupapualengkap.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

	        // Get a new instances of the broadcast receiver and register it
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
	        	localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
	        }
        }

        if (playlistReceiver == null) {
	        // Results of the playlist manager service for the load, expand and save requests sent
	        // by loadPlaylist, expandPlaylist and savePlaylist.
	        IntentFilter intentFilter = new IntentFilter("com.elmemex.lagupapualengkap.Audio200213.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intentFilter.addAction("com.elmemex.lagupapualengkap.Audio200213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        intentFilter.addAction("com.elmemex.lagupapualengkap.Audio200213.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        intentFilter.addAction("com.elmemex.lagupapualengkap.Audio200213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentFilter.addAction("com.elmemex.lagupapualengkap.Audio200213.PlaylistManager.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        // Get a new instances of the broadcast receiver and register it
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
	        	localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
	        }
        }
        
        // On the first start audioService is still null, so this shows the no-track state until
        // onServiceConnected refreshes the controls again.
        refreshPlayerUi();
    }

    @Override
	protected void onRestart() {
    	super.onRestart();
		// Coming back from the background, an expandable playlist picks up work the manager
		// finished in the meantime. An EXPANDED status starts a new expansion, and a SAVED status
		// reloads the file with the one-day max age.
		if (playlistExpandable) {
			// The ad is refreshed only for expandable playlists.
			AdLoader.refresh();
			
			PlaylistStatus playlistStatus = Audio200213_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE);
			}
		}
    }
   
    @Override
	protected void onResume() {
    	super.onResume();
    }
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
	protected void onPause() {
    	super.onPause();
        // Saving here, not in onStop, makes the scroll position and current track stored before
        // the activity can be killed.
        savePlaybackState();
    	// Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again during a
    	// configuration change.
    	configRetained = false;
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}

	@Override
	protected void onUserLeaveHint() {
		// Do nothing
	}

	@Override
	protected void onStop() {
        super.onStop();
		// Skipped while the manager reports a save or an expand in progress, so a stop does not
		// queue a second save.
		if (playlistExpandable && !Audio200213_PlaylistManager.isSavingOrExpanding(this)) {
	        savePlaylist();
		}

		if (cacheStateTask != null) {
			// cancel(true) may interrupt the background pass; onPostExecute then does not run, so
			// the list is not redrawn after stop.
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

        // Only a completed binding is undone here. serviceBinding is reset as well so the next
        // onStart binds again.
        if (serviceBound) {
        	unbindService(playerConnection);
        	serviceBound = false;
        	serviceBinding = false;
        }
        
		// Unregistering in onStop means no player, ringtone or playlist broadcast reaches the
		// views while the activity is hidden. onStart registers new receivers.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// With trackTitleView null, refreshPlayerUi takes the title from the service again on the
		// next start. With seekBar null, progressUpdater and POSITION_CHANGED stop at their null
		// checks until refreshPlayerUi looks the bar up again.
		trackTitleView = null;
		seekBar = null;
		
		// Collapses the refresh progress and clears progressWhenReady, since the menu may be
		// rebuilt before the next expansion finishes.
		hideRefreshItem();
	}
	
	@Override
	protected void onDestroy() {
		// A metadata lookup still running is cancelled so it does not reach a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrack = null;
		// Clearing audioService makes a progressUpdater run that is still posted stop at its null
		// check.
		audioService = null;

		super.onDestroy();
    }
    
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
    	// Marks the activity as going through a configuration change; the superclass value is
    	// returned unchanged.
    	configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only while a lookup is running; onCreate treats its presence as an open info
		// request and forces the expansion.
		if (pendingTrack != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrack);
		}
		outState.putString(STATE_LAST_STATION_INFO_URL, lastTrackInfoUrl);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// key is not written and onCreate reads the default 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_NEED_PLAYLIST_EXPANDING, playlistExpandable);

		// The current title is saved so onCreate can show it before the service reports in.
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    // Always call the superclass so it can restore the view hierarchy
	    super.onRestoreInstanceState(savedInstanceState);
	}


	private void expandPlaylist() {
		// Targets the application context so the expansion does not hold a reference to this
		// activity.
		Intent expandIntent = new Intent("com.elmemex.lagupapualengkap.Audio200213.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio200213_PlaylistManager.class);
		
		// Save new playlist
		Playlist.Builder builder = new Playlist.Builder(this);
    	builder.id = PLAYLIST_ID;
		builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		// The builder has no tracks added, only the id, modes and activity class. It becomes the
		// manager's current playlist, and PlaylistManagerReceiver reads getCurrentPlaylist back on
		// PLAYLIST_EXPANDED.
		Audio200213_PlaylistManager.setCurrentPlaylist(builder.build());
		
		// Load the resources parcel files into the expand intent
		expandIntent.putExtra("com.elmemex.lagupapualengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio200213_track_files);
		expandIntent.putExtra("com.elmemex.lagupapualengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio200213_track_titles);
		expandIntent.putExtra("com.elmemex.lagupapualengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio200213_track_descriptions);
		expandIntent.putExtra("com.elmemex.lagupapualengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio200213_track_types);
		expandIntent.putExtra("com.elmemex.lagupapualengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.elmemex.lagupapualengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		
		// Shows the refresh progress, or defers it through progressWhenReady if the menu has not
		// been built.
		showRefreshItem();
	}
    
	/**
	 * The first call creates the PlaylistAdapter with this activity as its three listeners; later
	 * calls swap the playlist in. It then scrolls to the saved first visible row and handles a
	 * pending auto-play once both the playlist and the service exist.
	 */
	private void refreshAdapter() {
    	// Without the RecyclerView there is no adapter to set, so auto-play is not handled here
    	// either.
    	if (recycler == null) {
    		return;
    	}
    	
    	// Set the adapter
    	if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this,
				this, playlist, R.layout.audio_list_row_audio200213));
		}
		else {
	    	PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
	    	if (adapter != null) {
				adapter.setPlaylist(playlist);
	    	}
		}
		
    	// Set the default scroll position
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
    	if (pref != null) {
    		// The index written by savePlaybackState; 0 when nothing was saved, so the list starts
    		// at the top.
    		int index = pref.getInt(PREF_LIST_INDEX, 0);
    		if (layoutManager != null) {
    			layoutManager.scrollToPosition(index);
    		}
		}
    	
    	// Autoplay a track if so commanded
		if (playlist != null && audioService != null) {
    		// The intent's track plays only if the player is stopped, or paused on a different
    		// playlist, so a running or paused session of this playlist is not interrupted. The
    		// request is cleared either way. For example, AutoPlayTrack 3 with the player paused
    		// on this playlist plays nothing and sets autoPlayTrack to -1.
    		if (autoPlayTrack >= 0) {
    			boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
	    			playTrackAt(autoPlayTrack);
    			}
	    		autoPlayTrack = -1;
			}
			else {
				// Without a pending auto-play the method returns here and pendingAutoPlay keeps
				// its value.
				if (!pendingAutoPlay) {
					return;
				}
    			boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
    				// The pending auto-play starts at the first track, under the same
    				// stopped-or-paused-elsewhere rule.
    				playTrackAt(0);
				}
			}
			pendingAutoPlay = false;
		}
    }
    
	@Override
	public final void onTrackClicked(int trackIndex) {
		// Negative indexes such as RecyclerView.NO_POSITION (-1) are ignored.
		if (trackIndex < 0) {
			return;
		}
		playTrackAt(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Moves the playlist cursor first, even when playback does not start. Playback starts only if
	 * the adapter has an item at that index and the service is connected: the playlist is handed
	 * to the service, which then gets the play action with TRACK_INDEX.
	 */
	private void playTrackAt(int clickedIndex) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(clickedIndex);
    	}
    	
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
    	AudioItem item = null;
    	if (adapter != null) {
			item = (AudioItem) adapter.getItem(clickedIndex);
    	}
    	if (item != null) {
	        // Start the service
	        if (audioService != null) {
	        	audioService.setPlaylist(playlist);
	        	// Player type 0 and auto-play off are set on every hand-over, matching the
	        	// PLAYER_TYPE extra sent with the start intent.
	        	audioService.playerType = 0;
	        	audioService.setAutoPlay(false);
		        // The play action and the class come from the connected service, so the intent
		        // reaches that same service.
		        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		        playIntent.putExtra("com.elmemex.lagupapualengkap.extra.TRACK_INDEX", clickedIndex);
		        startService(playIntent);
		        
		        // Reset the track title so it is refreshed
				trackTitleView = null;
		        
		        // Bind to the service
		        if (!serviceBound) {
		        	serviceBinding = true;
			        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		        }
		        else {
		        	refreshPlayerUi();
		        }
	        }
    	}
	}
	
	/**
	 * Turns player broadcasts into control updates. Every broadcast is ignored unless the service
	 * holds this activity's playlist, so another playlist's playback does not change these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Ignore changes that don't affect our playlist
            if (!isCurrentPlaylistPlaying()) {
            	return;
            }
            
            if ("com.elmemex.lagupapualengkap.broadcast.STATE_CHANGED".equals(action)) {
            	String stateValue = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.STATE");
            	intent.getIntExtra("com.elmemex.lagupapualengkap.extra.PLAYER_TYPE", 0);
            	// valueOf throws IllegalArgumentException for a name that matches no state and
            	// NullPointerException when the STATE extra is missing.
            	AudioService.State state = AudioService.State.valueOf(stateValue);
            	switch (state) {
            		// Preparing shows the service's now-playing text, the pause button and a
            		// zeroed position, and stops any blink.
            		case Preparing:
	        			if (audioService != null) {
	        				setTrackTitle(audioService.getNowPlayingText());
	        			}
	        			setPlayButtonState(true);
	        			resetBlink();
	        			if (seekBar != null) {
	        				seekBar.setProgress(0);
	        			}
	        			setCurrentTimeText("0:00");
	        			break;
	        		case Stopped:
	        			// seekBar is null after onStop, so it is looked up again before it is
	        			// reset to 0.
	        			if (seekBar == null) {
		        			seekBar = (SeekBar) findViewById(R.id.seekbar);
	        			}
	        			if (seekBar != null) {
	        				seekBar.setProgress(0);
	        			}
	        			setCurrentTimeText("0:00");
	        			setPlayButtonState(false);
	        			resetBlink();
	        			// A stopped player leaves the title empty, unless the no-track message is
	        			// already shown or no title was ever set.
	        			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		        			setTrackTitle("");
	        			}
	        			break;
            		case Playing:
	        			// Playing refreshes the whole bar, which also schedules progressUpdater to
	        			// move the seek bar.
	        			refreshPlayerUi();
	        			setPlayButtonState(true);
	        			resetBlink();
	        			break;
            		case Paused:
	        			setPlayButtonState(false);
	        			// Paused starts the blinker, which toggles the current time label until
	        			// resetBlink or another state stops it.
	        			if (blinker != null) {
	        				blinker.start();
	        			}
	        			break;
	        		default:
	        			break;
            	}
            	
        		// The list is redrawn after each state change so its rows can reflect the new
        		// player state.
        		RecyclerView.Adapter adapter = recycler.getAdapter();
        		if (adapter != null) {
            		adapter.notifyDataSetChanged();
        		}
    			return;
            }
            if ("com.elmemex.lagupapualengkap.broadcast.POSITION_CHANGED".equals(action)) {
	        	// Position updates are ignored while the seek bar is not cached, between onStop
	        	// and the next refreshPlayerUi.
	        	if (seekBar == null) {
        			return;
        		}
	        	int newPosition = intent.getIntExtra("com.elmemex.lagupapualengkap.extra.SEEK_POSITION", 0);
	            seekBar.setProgress(newPosition);
	            setCurrentTimeText(TimeFormat.format(newPosition));
            	return;
            }
            if ("com.elmemex.lagupapualengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	String nowPlaying = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.NOW_PLAYING_TEXT");
            	// A missing or empty text becomes the no-track message. A non-empty text that
            	// arrives while the player is stopped is blanked, unless the no-track message is
            	// what is already shown.
            	if (nowPlaying != null && nowPlaying.length() != 0) {
	            	if (audioService != null && audioService.getState() == AudioService.State.Stopped
	            			&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
	        			// Track has stopped playing but we don't have a no track message
	        			nowPlaying = "";
	        		}
            	}
            	else {
            		nowPlaying = getString(R.string.no_track);
            	}
    			setTrackTitle(nowPlaying);
    			return;
            }
            // The condition holds only for ERROR; TRACK_CHANGED and any other action end here with
            // no change. A null message leaves the title as it is.
            if (!"com.elmemex.lagupapualengkap.broadcast.TRACK_CHANGED".equals(action)
            		&& "com.elmemex.lagupapualengkap.broadcast.ERROR".equals(action)) {
            	String reason = intent.getStringExtra("com.elmemex.lagupapualengkap.extra.ERROR_MESSAGE");
            	if (reason != null) {
	    			setTrackTitle(reason);
            	}
            }
        }
	}
	
	private SharedPreferences getPlaybackPreferences() {
		// Shuffle and repeat live in this named file, so all activities that use the same name
		// share them. The list index and playlist state use getPreferences, which is private to
		// this activity class.
		return getSharedPreferences("com.elmemex.lagupapualengkap" + ".AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the service, the local playlist and the indicator, then stores its name
	 * under PREF_REPEAT_MODE. commit writes before returning, so the getRepeatMode call in
	 * onPrepareOptionsMenu reads the new mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatButton(mode);
		
		// Save the preference
		SharedPreferences pref = getPlaybackPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		
		// Show the toast
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// The local playlist is shuffled again each time SHUFFLE is chosen, even if it was
			// already shuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled separately only when hasSameTracks reports it
				// differs from the local one.
				boolean equalPlaylist = false;
				if (playlist != null) {
					equalPlaylist = audioServicePlaylist.hasSameTracks(playlist);
				}
				if (!equalPlaylist) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleButton(mode);
		
		// Save the preference
		SharedPreferences pref = getPlaybackPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		
		// Show the toast
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences pref = getPlaybackPreferences();
		if (pref != null) {
			// An unset preference reads as OFF. valueOf throws IllegalArgumentException for a
			// stored name that matches no mode, so the fallback chain below is reached only when
			// the preferences object is null.
			mode = Playlist.RepeatMode.valueOf(pref.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
		
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences pref = getPlaybackPreferences();
		if (pref != null) {
			// An unset preference reads as SEQUENTIAL; as in getRepeatMode, an unknown stored name
			// throws instead of falling back.
			mode = Playlist.ShuffleMode.valueOf(pref.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
        	
	/**
	 * Stores the first fully visible row, together with the playlist's state name and current
	 * index, in this activity's preferences. Nothing is written when there is no layout manager.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			//Get the current selected list view item.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1), for example on an empty list, is stored as 0 so refreshAdapter's
			// scrollToPosition gets a valid start.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, index);
					
					if (playlist != null) {
						editor.putString(PREF_PLAYLIST_STATE, playlist.state.name());
						editor.putInt(PREF_PLAYLIST_TRACK, playlist.getCurrentIndex());
					}
					
					// commit writes at once, because onPause may be the last callback before the
					// process ends.
					editor.commit();
				}
			}
		}
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing on, the share item is forced onto the toolbar with its icon; otherwise it
		// is taken out of the menu.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for an expandable playlist. refreshMenuItem is cached for
		// showRefreshItem and hideRefreshItem, and a deferred progress request is applied now.
		if (needRefreshAction) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshItem();
			}
		}
		else {
	    	refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, so the checked entries always reflect the stored modes
		// and not only the modes from when the menu was built.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// SEQUENTIAL checks the "off" entry; any other mode checks the "on" entry.
				item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
				    item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// OFF and any mode without its own case check the "off" entry.
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				item = submenu.findItem(id);
				if (item != null) {
				    item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false sends the item on to the superclass, which is what the shuffle entries
		// do and what the repeat entries do without a playlist.
		boolean result = true;
	    switch (item.getItemId()) {
	    	case R.id.goto_current_track:
        		// This entry always shows the no-current-track message, whatever is playing.
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    		break;
	    	case R.id.shuffle_mode_off:
	    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    		result = false;
	    		break;
	    	case R.id.shuffle_mode_on:
	    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	    		result = false;
	    		break;
	    	case R.id.repeat_mode_off:
	    		// Repeat changes need a local playlist; without one the item goes on to the
	    		// superclass.
	    		if (playlist != null) {
		    		setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
	    		else {
	    			result = false;
	    		}
	    		break;
	    	case R.id.repeat_mode_single:
	    		if (playlist != null) {
	    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
	    		else {
	    			result = false;
	    		}
	    		break;
	    	case R.id.repeat_mode_all:
	    		if (playlist != null) {
	    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
	    		else {
	    			result = false;
	    		}
	    		break;
	    	case R.id.refresh:
				// The scroll position is saved before expanding, so the list returns to it when
				// refreshAdapter runs on PLAYLIST_EXPANDED.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
	    		break;
	    	case R.id.stop:
		        // Stop the music service
		        if (audioService != null) {
			        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			        startService(stopIntent);
		        }
	    		break;
	        case R.id.share:
        		// With a track loaded, the text is the listening_to message for the now-playing
        		// title plus the item's URL when it has a web URL. Otherwise it comes from the
        		// playlist's current item, and the default source name is the last fallback.
        		String listeningToText = "";
        		if (audioService != null && audioService.isTrackLoaded()) {
    				String title = audioService.getNowPlayingText();
    				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
    					listeningToText = getString(R.string.listening_to, title);
    				}
        			AudioItem audioItem = audioService.getCurrentItem();
        			if (audioItem != null && audioItem.hasWebUrl()) {
    					if (listeningToText.length() > 0) {
							listeningToText += " ";
						}
        				listeningToText += audioItem.uri;
    				}
        		}
        		else {
            		if (playlist != null && playlist.getCurrentIndex() != -1) {
        				listeningToText = getListeningToText(playlist.getCurrentItem());
            		}
        		}
				if (listeningToText.length() ==0) {
					listeningToText = getString(R.string.listening_to, 
						ThemeColors.getSourceName(this, defaultSourceId));
				}
	        	
    			Intent shareProgramIntent = new Intent(Intent.ACTION_SEND);
    			shareProgramIntent.setType("text/plain");
    			shareProgramIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
    			startActivity(shareProgramIntent);
	            break;
	        default:
	        	result = false;
	    }

        // Items handled here return true; others go to the superclass.
        return result || super.onOptionsItemSelected(item);
	}
	
    /**
     * True when the service is connected and isSamePlaylist matches its playlist with the local
     * one, whatever the player's state is.
     */
    private boolean isCurrentPlaylistPlaying() {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Each entry uses the track index as its item id and the action as its group id, so
     * onContextItemSelected gets both back. An invalid index or a missing playlist leaves the menu
     * empty.
     */
    @Override
	public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
    	if (playlist != null && playlist.isValidIndex(trackIndex)) {
        	AudioItem item = playlist.getItem(trackIndex);
    		if (item != null) {
    			menu.setHeaderTitle(item.title);
    			menu.add(TRACK_INFO_MENU_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
    		}
    		else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    		// The ringtone entry appears only on devices that report a phone type; notification
    		// and alarm entries do not depend on it.
    		if (ringtoneEnabled && isPhoneCapable()) {
	    		menu.add(SET_RINGTONE_MENU_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
    		}
    		if (notificationSoundEnabled) {
	    		menu.add(SET_NOTIFICATION_SOUND_MENU_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
    		}
    		if (alarmSoundEnabled) {
	    		menu.add(SET_ALARM_SOUND_MENU_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    		}
    		if (shareEnabled) {
	    		menu.add(SHARE_MENU_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
    		}
    	}
    }
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
    	// The item id is the track index that onCreateTrackMenu stored, and the group id selects
    	// the action.
    	int trackIndex = item.getItemId();
    	if (trackIndex != RecyclerView.NO_POSITION) {
	    	switch (item.getGroupId()) {
	    		case SHARE_MENU_GROUP_ID:
	    			// The share text for the chosen track goes out through ACTION_SEND. A missing
	    			// playlist or item shows an error toast and starts nothing.
	    			if (shareEnabled) {
		    			Intent chooserIntent = null;
		    			if (playlist != null) {
		    				AudioItem audioItem = playlist.getItem(trackIndex);
		    				if (audioItem != null) {
					        	String listeningToText = getListeningToText(audioItem);
		    					if (listeningToText.length() == 0) {
		    						listeningToText = getString(R.string.listening_to, 
		    							ThemeColors.getSourceName(this, defaultSourceId));
	    						}
	    			        	
				    			chooserIntent = new Intent(Intent.ACTION_SEND);
				    			chooserIntent.setType("text/plain");
				    			chooserIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
		    				}
		    				else {
		    					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    				}
		    			}
		    			else {
		    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    			}
		    			
		    			if (chooserIntent != null) {
		                    startActivity(chooserIntent);
		    			}
	    			}
	    			break;
	    		case CACHE_MENU_GROUP_ID:
	    			if (playlist != null) {
		    			AudioItem audioItem = playlist.getItem(trackIndex);
		    			// Only cacheable, non-stream items are downloaded. A bound cache service
		    			// is called directly; otherwise a DOWNLOAD intent with AUTOPLAY false
		    			// starts the cache service.
		    			if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
		    				if (audioCacheService != null) {
		    					audioCacheService.download(audioItem.uri);
		    				}
		    				else {
		    					Intent cacheIntent = new Intent("com.elmemex.lagupapualengkap.AudioCache.action.DOWNLOAD", null, 
		    						getApplicationContext(), AudioCacheService.class);
		    					cacheIntent.putExtra("com.elmemex.lagupapualengkap.extra.FROM_URI", audioItem.uri);
		    					cacheIntent.putExtra("com.elmemex.lagupapualengkap.extra.AUTOPLAY", false);
		    					startService(cacheIntent);
		    				}
		    			}
	    			}
	    			break;
	    		case CACHE_AUDIO_DATA_ERROR_MENU_GROUP_ID:
	    			// Cancelling needs a bound cache service; without one the choice does nothing.
	    			if (playlist != null && audioCacheService != null) {
		    			AudioItem audioItem = playlist.getItem(trackIndex);
		    			if (audioItem != null) {
		    				audioCacheService.cancelDownload(audioItem.uri);
		    			}
	    			}
	    			break;
	    		case DOWNLOAD_AND_PLAY_MENU_GROUP_ID:
	    			if (playlist != null) {
		    			AudioItem audioItem = playlist.getItem(trackIndex);
		    			if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
		    				// Builds a PLAY intent for AudioService with the track index, player
		    				// type 0, playlist id, manager prefix, title and a pending intent that
		    				// loads the playlist file. The wrapped pending intent goes with the
		    				// download so playback can start once it is done. Each PendingIntent
		    				// gets its own RequestCodes.next() code, so creating one does not
		    				// replace the other.
		    				int requestCode = RequestCodes.next();
			    			Playlist autoplayPlaylist = playlist;
			    			String autoplayTitle = audioItem.title;
				            Intent autoplayIntent = new Intent("com.elmemex.lagupapualengkap.audio.action.PLAY", null, this, AudioService.class);
				            autoplayIntent.putExtra("com.elmemex.lagupapualengkap.extra.TRACK_INDEX", trackIndex);
				            autoplayIntent.putExtra("com.elmemex.lagupapualengkap.extra.PLAYER_TYPE", 0);
				            
				            if (autoplayPlaylist != null) {
				            	autoplayIntent.putExtra("com.elmemex.lagupapualengkap.extra.PLAYLIST_ID", autoplayPlaylist.id);
				            }
				            // The manager prefix and load intent are sent with the request, so
				            // playback can find and load this playlist even when this activity is
				            // gone.
				            autoplayIntent.putExtra("com.elmemex.lagupapualengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio200213_PlaylistManager.getPrefix());
				            if (autoplayTitle != null && !autoplayTitle.isEmpty()) {
				            	autoplayIntent.putExtra("com.elmemex.lagupapualengkap.extra.TITLE", autoplayTitle);
				            }
			    			Intent loadIntent = Audio200213_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
			    			autoplayIntent.putExtra("com.elmemex.lagupapualengkap.extra.PLAYLIST_LOAD_INTENT", 
			    				PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
			    			PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
			    			if (autoplayPendingIntent != null) {
				    			if (audioCacheService != null) {
				    				audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayPendingIntent);
				    			}
				    			else {
					    			Intent cacheIntent = new Intent("com.elmemex.lagupapualengkap.AudioCache.action.DOWNLOAD", null, 
				    					getApplicationContext(), AudioCacheService.class);
					    			cacheIntent.putExtra("com.elmemex.lagupapualengkap.extra.FROM_URI", audioItem.uri);
					    			cacheIntent.putExtra("com.elmemex.lagupapualengkap.extra.AUTOPLAY", true);
					    			cacheIntent.putExtra("com.elmemex.lagupapualengkap.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
					    			startService(cacheIntent);
				    			}
				    			
				    			getEventName();
				    			getActivityTitleForAnalytics();
			    			}
			    			else {
			    				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			    			}
		    			}
	    			}
	    			break;
	    		case CREATE_CACHE_AND_PLAY_MENU_GROUP_ID:
	    			// Play the track
	    			playTrackAt(trackIndex);
	    			getEventName();
	    			getActivityTitleForAnalytics();
	    			break;
	    		case DELETE_CACHE_AND_PLAY_MENU_GROUP_ID:
	    			// Play the track
	    			playTrackAt(trackIndex);
	    			getEventName();
	    			getActivityTitleForAnalytics();
	    			break;
	    		case DELETE_CACHE_MENU_GROUP_ID:
	    			if (playlist != null) {
		    			AudioItem audioItem = playlist.getItem(trackIndex);
		    			if (audioItem != null) {
		    				// Deletes the cached copy through the bound cache service or, if it is
		    				// not bound, through a DELETE intent to the cache service.
		    				if (audioCacheService != null) {
		    					audioCacheService.deleteCache(audioItem.uri);
		    				}
		    				else {
				    			Intent deleteIntent = new Intent("com.elmemex.lagupapualengkap.AudioCache.action.DELETE", null, 
				    				getApplicationContext(), AudioCacheService.class);
				    			deleteIntent.putExtra("com.elmemex.lagupapualengkap.extra.FROM_URI", audioItem.uri);
				    			startService(deleteIntent);
		    				}
		    			}
	    			}
	    			break;
	    		case SET_RINGTONE_MENU_GROUP_ID:
	    			if (ringtoneEnabled) {
		    			// Two permission steps run in order: write-settings first through the
		    			// system screen, then storage. canWriteSettings decides whether the first
		    			// step can be skipped.
		    			if (canWriteSettings()) {
		    				requestStoragePermission(SOUND_TYPE_RINGTONE, trackIndex);
		    			}
		    			else {
		    				requestSettingsPermission(SOUND_TYPE_RINGTONE, trackIndex);
		    			}
	    			}
	    			break;
	    		case SET_NOTIFICATION_SOUND_MENU_GROUP_ID:
	    			if (notificationSoundEnabled) {
		    			if (canWriteSettings()) {
		    				requestStoragePermission(SOUND_TYPE_NOTIFICATION, trackIndex);
		    			}
		    			else {
		    				requestSettingsPermission(SOUND_TYPE_NOTIFICATION, trackIndex);
		    			}
	    			}
	    			break;
	    		case SET_ALARM_SOUND_MENU_GROUP_ID:
	    			if (alarmSoundEnabled) {
		    			if (canWriteSettings()) {
		    				requestStoragePermission(SOUND_TYPE_ALARM, trackIndex);
		    			}
		    			else {
		    				requestSettingsPermission(SOUND_TYPE_ALARM, trackIndex);
		    			}
	    			}
	    			break;
	    		case TRACK_INFO_MENU_GROUP_ID:
		    		if (playlist != null) {
		    			AudioItem info = playlist.getItem(trackIndex);
		    			if (info != null) {
		    				info.type.isStream();
			    			// pendingTrack has to be set before showDialog, because
			    			// onPrepareDialog reads it to start the lookup.
			    			pendingTrack = info;
			    			showDialog(DIALOG_GET_TRACK_INFO);
		    			}
		    		}
	    			break;
				case DELETE_FROM_PLAYLIST_MENU_GROUP_ID:
					// Resets the track's playback progress to 0 and does not remove it from the
					// playlist. For the current track the player also seeks to 0. For any other
					// track the list is redrawn only when a cache service exists to store the
					// progress.
					if (audioService != null && playlist != null) {
						boolean refresh = false;
						Playlist audioServicePlaylist = audioService.getPlaylist();
						boolean currentPlaylistPlaying = playlist.isSamePlaylist(audioServicePlaylist)
							&& playlist.isCurrentIndex(trackIndex);
						if (currentPlaylistPlaying) {
							audioService.playerType = 0;
							audioService.setAutoPlay(false);

							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
							}
							refresh = true;
						}
						else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
								refresh = true;
							}
						}

						if (refresh) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case PLAY_NOW_MENU_GROUP_ID:
					// For the current track of this playlist the pause action is sent; any other
					// track does nothing.
					if (audioService != null) {
						boolean currentPlaylistPlaying = playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);
						if (currentPlaylistPlaying) {
							audioService.playerType = 0;
							audioService.setAutoPlay(false);
							Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(playIntent);
						}
					}
					break;
				case PLAY_BUT_PAUSED_MENU_GROUP_ID:
					// For the current track of this playlist the stop action is sent; any other
					// track does nothing.
					if (audioService != null) {
						boolean currentPlaylistPlaying = playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);
						if (currentPlaylistPlaying) {
							audioService.playerType = 0;
							audioService.setAutoPlay(false);
							Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(playIntent);
						}
					}
					break;
	    		default:
	    			return super.onContextItemSelected(item);
	    	}
	    	// Each handled group returns true; an unknown group or NO_POSITION goes to the
	    	// superclass.
	    	return true;
    	}
    	return super.onContextItemSelected(item);
    }
    
    /**
     * Records the pending sound and track, then sets the sound at once if storage is already
     * granted. Otherwise it asks for the permission, with a rationale dialog first when the
     * platform asks for one. The sound type (1 to 3) is the request code, so
     * onRequestPermissionsResult can tell which sound to set.
     */
    private void requestStoragePermission(int soundType, int trackIndex) {
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int button) {
							switch (button) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Audio200213.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingSoundType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining the rationale drops the pending request, so a
									// later grant from elsewhere does not set a sound.
									pendingSoundType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingSoundType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					soundType);
			}
		}
		else {
			// Permission is already granted: the sound type maps to the matching RingtoneManager
			// type. An unknown type sets nothing, and the pending values are cleared either way.
			switch (soundType) {
				case SOUND_TYPE_RINGTONE:
					setRingtoneSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case SOUND_TYPE_NOTIFICATION:
					setRingtoneSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SOUND_TYPE_ALARM:
					setRingtoneSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}

    }
    
	/**
	 * The same click listener serves OK and Cancel and tells them apart by the button value;
	 * dismissing the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String message,
			final DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
	    new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The request code is the sound type chosen in requestStoragePermission. An empty
		// grantResults, as when the request is interrupted, sets nothing.
		switch (requestCode) {
			case SOUND_TYPE_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SOUND_TYPE_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SOUND_TYPE_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is dropped after every result, including codes passed to the
		// superclass.
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}
    
    /**
     * Opens the system write-settings screen for this app under REQUEST_WRITE_SETTINGS (50).
     * onActivityResult then continues to the storage step if the permission was granted.
     */
    private void requestSettingsPermission(int soundType, int trackIndex) {
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.elmemex.lagupapualengkap"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						default:
							pendingSoundType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
    }
    
    private boolean canWriteSettings() {
		// Before API 23 (M) no runtime grant exists for writing settings, so it counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		return Settings.System.canWrite(this);
    	}
    	else {
    		return true;
    	}
    }
    
    private boolean isNewTrackInfoUrl(String url) {
    	// A null URL is never new. With lastTrackInfoUrl null, any non-null URL counts as new.
    	return url != null && !url.equals(lastTrackInfoUrl);
    }
    
    /**
     * May be called from a background task, so the dialog work is posted to handler, which was
     * created with the activity on the main thread. It dismisses the progress dialog, fills the
     * track info fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem trackItem, final AudioData data) {
		trackInfoTask = null;
		pendingTrack = null;
    	if (handler != null) {
	    	handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					// AudioData.empty() is compared by reference, so only that shared instance, or
					// null, counts as no data.
					if (data != null && data != AudioData.empty()) {
						String newLine = System.getProperty("line.separator");
						// The song title goes under the track title after a blank line. For
						// example, track "A" and song "B" give "A", an empty line, then "B".
						if (data.getSongTitle().length() > 0) {
							trackInfoTitle = trackItem.title + newLine + newLine + data.getSongTitle();
						}
						else {
							trackInfoTitle = trackItem.title;
						}
						
						StringBuilder builder = new StringBuilder();
						// The stream section joins status, current and unique listeners, peak,
						// maximum and bitrate, one per line, in the order shown in the dialog.
						trackInfoShoutcast = builder
							.append(getString(data.streamStatus != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline))
							.append(newLine)
							.append(getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners))
							.append(newLine)
							.append(getString(R.string.metadata_peak_listeners, data.peakListeners))
							.append(newLine)
							.append(getString(R.string.metadata_max_listeners, data.maxListeners))
							.append(newLine)
							.append(getString(R.string.metadata_bitrate, data.bitrate))
							.toString();
					}
					else {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always cleared, so onPrepareDialog hides those
					// sections for every track shown this way.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					
					trackInfoDescription = trackItem.description;
					// A new info dialog always opens at the top.
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewTrackInfoUrl(trackItem.uri);
				}
	    	});
    	}
    }
    
    /**
     * The steps of showTrackInfo for the track info helpers: the pending task and track are
     * dropped.
     */
    static void resetTrackInfoState(Audio200213 owner) {
		owner.trackInfoTask = null;
		owner.pendingTrack = null;
    }

    /**
     * Puts the track info fields into the views of a dialog made before; showDialog fills a new
     * one. A section whose text is null or empty is hidden.
     */
    static void updateTrackInfoViews(Audio200213 owner) {
		View view = owner.trackInfoView;
		if (view == null) {
			return;
		}
		TextView titleText = (TextView) view.findViewById(R.id.title_text);
		titleText.setText(owner.trackInfoTitle != null && owner.trackInfoTitle.length() > 0
			? owner.trackInfoTitle : owner.getString(R.string.track_has_no_title));
		String[] texts = {owner.trackInfoArtist, owner.trackInfoAlbum, owner.trackInfoYear,
			owner.trackInfoShoutcast, owner.trackInfoDescription};
		// Each pass handles one section, from artist at index 0 to description at index 4,
		// matching the rows of TRACK_INFO_SECTION_IDS; the third id of a row is the text view that
		// gets the string. For example, an empty trackInfoYear hides the year heading, line and
		// text.
		for (int i = 0; i < texts.length; i++) {
			int visibility = texts[i] != null && texts[i].length() > 0 ? View.VISIBLE : View.GONE;
			for (int id : TRACK_INFO_SECTION_IDS[i]) {
				view.findViewById(id).setVisibility(visibility);
			}
			((TextView) view.findViewById(TRACK_INFO_SECTION_IDS[i][2])).setText(texts[i]);
		}
    }

    /**
     * The dialog opens scrolled to the top.
     */
    static void refreshTrackInfo(Audio200213 owner) {
		owner.trackInfoScrollY = 0;
    }

    /**
     * Each row is heading, divider line and text view, and the rows must stay in the same order as
     * the texts array in updateTrackInfoViews.
     */
    private static final int[][] TRACK_INFO_SECTION_IDS = {
		{R.id.artist_heading, R.id.artist_line, R.id.artist_text},
		{R.id.album_heading, R.id.album_line, R.id.album_text},
		{R.id.year_heading, R.id.year_line, R.id.year_text},
		{R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
		{R.id.description_heading, R.id.description_line, R.id.description_text}};

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog runs before each showing
     * and fills them. removeDialog discards the progress dialog so it is built again for the next
     * lookup.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;
        switch (id) {
        	case DIALOG_TRACK_INFO:
        		// Inflate the album view so that it can be shown in the Alert dialog
            	LayoutInflater inflater = LayoutInflater.from(this);
            	// The inflated view is kept in trackInfoView so onPrepareDialog and
            	// updateTrackInfoViews can fill it, and onSaveInstanceState can read its scroll
            	// offset.
            	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
		        dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
		        	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// OK and cancel both clear showingTrackInfo, so a dismissed dialog is
							// not saved as showing and reopened after recreation.
							showingTrackInfo = false;
						}
		        	})
		        	.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
		        	}).create();
		        break;
            case DIALOG_GET_TRACK_INFO:
            	progressDialog = new ProgressDialog(this);
            	dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running lookup and discards the dialog. With no
						// task running, the dialog is cancelled but not removed.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
				            removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
                break;
            default:
            	dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
	        case DIALOG_TRACK_INFO:
	        	// Filled only while showingTrackInfo is set, so a prepared dialog that was already
	        	// dismissed keeps its earlier contents.
	        	if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						}
						else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					
					// Each of the five sections follows one rule: a non-empty text shows its
					// heading, divider and text, and a null or empty text hides all three.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
	        				text.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
	        				text.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
	        				text.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
	        				text.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
		        			// Set the scroll after drawing
		        			ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		        			if (scrollView != null) {
		        				final ScrollView finishedScrollView = scrollView;
								// Posted so it runs after the dialog is laid out; scrolling before
								// that would not reach trackInfoScrollY. The saved offset is
								// restored only when a description is shown.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										finishedScrollView.scrollTo(0, trackInfoScrollY);
									}
								});
		        			}
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
	        				text.setVisibility(View.GONE);
						}
					}
	        	}
	        	break;
	        // Starts the lookup for pendingTrack. A stream gets a StreamInfoTask if its URL is
	        // new; otherwise it is shown at once with empty data. An asset file goes to
	        // AssetMetadataTask, any other URI to AudioMetadataTask. With no pending track, an
	        // error task is posted.
	        case DIALOG_GET_TRACK_INFO:
	        	// Copied before the catch block clears pendingTrack, so the fallback dialog can still
	        	// show the track.
	        	final AudioItem track = pendingTrack;
            	if (pendingTrack != null) {
            		if (pendingTrack.type.isStream()) {
	            		if (isNewTrackInfoUrl(pendingTrack.uri)) {
		            		pendingTrack = pendingTrack;
		            		StreamInfoTask task = new StreamInfoTask(new StreamInfoCallback(this, track));
		            		trackInfoTask = task;
		            		task.execute(pendingTrack.uri);
	            		}
	            		else {
	            			showTrackInfo(pendingTrack, AudioData.empty());
	            		}
            		}
            		else {
		        		pendingTrack = pendingTrack;
		        		TrackInfoListener listener = new TrackInfoLoadedListener(this, track);
		        		// Asset paths are relative to the playlist folder. For example, folder
		        		// "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens
		        		// the URI as it is.
		        		if (pendingTrack.isAsset()) {
		        			AssetMetadataTask task = new AssetMetadataTask(listener);
		            		trackInfoTask = task;
		        			
		        			try {
		        				String filePathname = pendingTrack.uri;
		        				String path = playlist.folder;
		        				if (path != null && !"".equals(path)) {
		        					filePathname = path + "/" + filePathname;
		        				}
		
		        				// Open the asset file
								AssetFileDescriptor fd = getAssets().openFd(filePathname);
			        			task.execute(fd);
							} catch (IOException e) {
								e.printStackTrace();

								// Opening the asset failed, so the task and pending track are
								// dropped and the fallback task shows the track with what it
								// already has.
								trackInfoTask = null;
								pendingTrack = null;
				            	if (handler != null) {
				    		    	handler.post(new TrackInfoFallbackTask(this, track));
				            	}
							}
		        		}
		        		else {
		        			AudioMetadataTask task = new AudioMetadataTask(listener);
		            		trackInfoTask = task;
		        			task.execute(pendingTrack.uri);
		        		}
            		}
            	}
            	else {
	    	    	if (handler != null) {
	    		    	handler.post(new TrackInfoErrorTask(this));
	    	    	}
            	}
            	break;
        }
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Continues a ringtone request only once the system screen has granted write-settings and
		// both pending values are set (not -1); otherwise the request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingSoundType, pendingTrackIndex);
				}
			}
			else {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}
		// The superclass is called for every result so its own requests are handled too.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as capable; only PHONE_TYPE_NONE reports a device
		// without a phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a stream, and, for ringtones only, that the device is phone-capable. Each failed
	 * check shows its own toast and returns. The item, folder and type then go to
	 * SetRingtoneService, whose result comes back to SetRingtoneReceiver.
	 */
	private void setRingtoneSound(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.type.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.elmemex.lagupapualengkap.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.elmemex.lagupapualengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.elmemex.lagupapualengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
			getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Gives the display name for the toasts. Alarm, ringtone and notification have names; any
	 * other type, such as RingtoneManager.TYPE_ALL, throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					return getString(R.string.ringtone);
				case RingtoneManager.TYPE_NOTIFICATION:
					return getString(R.string.notification_sound);
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(R.string.alarm_sound);
	}
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
    	
		@Override
		public void onServiceConnected(ComponentName className, IBinder ibinder) {
	        // The service comes out of the ServiceBinder's reference. It is then pointed at its
	        // shared data file and asked to merge this activity's own cache file into it.
	        audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
	        cacheBound = true;
	        audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.requestMerge("Audio200213_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag and the cache client are cleared on disconnect.
			cacheBound = false;
			audioCacheClient = null;
		}
	};

	/**
	 * Checks on a background thread the cache records of every track against the files on disk and
	 * the player state, and returns whether the list needs redrawing. With the player connected it
	 * also starts queued downloads and updates playing, streaming and paused statuses. Without it,
	 * only the file checks run.
	 */
	final class CacheStateTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			boolean updateAll = false;

			// The playlist is read into a local once, so a playlist swap on the main thread during
			// the loop does not change which list is scanned.
			Playlist pl = playlist;
			if (pl != null && audioCacheService != null) {
				boolean networkIsAvailable = ConnectivityChecker.isNetworkAvailable();
				boolean networkIsConnected = ConnectivityChecker.isConnected();
				
				if (audioService != null) {
					boolean currentPlaylist = pl.isSamePlaylist(audioService.getPlaylist());
					// AudioItem.empty() stands in when the player holds another playlist, so no
					// item of this list counts as playing.
					AudioItem playingItem = (currentPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
					
					int size = pl.size();
					// Checking isCancelled on each pass lets onStop's cancel end a long scan
					// early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = pl.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isPlayingItem = item.matches(playingItem);
							
							// Handle all cached items
							if (audioCacheService.isTracked(fromUri)) {
								CacheItem cacheItem = audioCacheService.getItem(fromUri);
								// A cached item keeps its flag only when the network is reported
								// available and its cache file exists; otherwise the flag is
								// cleared and the list is redrawn.
								if (cacheItem.cached) {
									boolean dataAvailable = false;
									if (networkIsAvailable && audioCacheService != null) {
										if (cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(audioCacheService
											.getCacheFilePath(cacheItem.fileName))
											.exists()) {
											dataAvailable = true;
										}
									}
									if (!dataAvailable) {
										audioCacheService.setFlag(fromUri, false);
										updateAll = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean dataAvailable = false;
									if (networkIsAvailable && audioCacheService != null) {
										if (cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(audioCacheService
											.getCacheFilePath(cacheItem.fileName))
											.exists()) {
											dataAvailable = true;
										}
									}
									if (dataAvailable) {
										audioCacheService.setFlag(fromUri, true);
									}
									else {
										audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
									}
									updateAll = true;
								}
								
								// Handle queued items
								CacheItem.Status status = cacheItem.status;
								// Queued downloads start only on a connected network, and only for
								// cacheable, non-stream items.
								if (networkIsConnected && status == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.type.isStream()) {
										audioCacheService.download(item.uri);
									}
								}
								else if (status == CacheItem.Status.PLAYING
									|| status == CacheItem.Status.STREAMING) {
									// A PLAYING or STREAMING status on any track other than the
									// player's current one becomes STOPPED.
									if (!currentPlaylist || !isPlayingItem) {
										audioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
										updateAll = true;
									}
								}
							}

							// Handle currently playing / streaming cached items
							if (currentPlaylist && isPlayingItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
									}
									else {
										audioCacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
									}
									updateAll = true;
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
									updateAll = true;
								}
							}
						}
					}
				}
				else {
					// Without the player only the file checks run, so queued downloads wait and
					// playback statuses stay as they are.
					int size = pl.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = pl.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							
							// Handle all cached items
							if (audioCacheService.isTracked(fromUri)) {
								CacheItem cacheItem = audioCacheService.getItem(fromUri);
								if (cacheItem.cached) {
									boolean dataAvailable = false;
									if (networkIsAvailable && audioCacheService != null) {
										if (cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(audioCacheService
											.getCacheFilePath(cacheItem.fileName))
											.exists()) {
											dataAvailable = true;
										}
									}
									if (!dataAvailable) {
										audioCacheService.setFlag(fromUri, false);
										updateAll = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean dataAvailable = false;
									if (networkIsAvailable && audioCacheService != null) {
										if (cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(audioCacheService
											.getCacheFilePath(cacheItem.fileName))
											.exists()) {
											dataAvailable = true;
										}
									}
									if (dataAvailable) {
										audioCacheService.setFlag(fromUri, true);
									}
									else {
										audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
									}
									updateAll = true;
								}
							}
						}
					}
				}
			}
			
			return new Boolean(updateAll);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean data = (Boolean) result;
			// A cancelled task or a pass with no change leaves the list as it is.
			if (!isCancelled() && data.booleanValue() && recycler != null) {
        		RecyclerView.Adapter adapter = recycler.getAdapter();
        		if (adapter != null) {
            		adapter.notifyDataSetChanged();
        		}
        	}
		}

		@Override
		protected void onCancelled() {
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Both ringtone results are accepted without changing the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.elmemex.lagupapualengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			}
			else if ("com.elmemex.lagupapualengkap.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}
	
	/**
	 * Applies playlist manager results. Loaded and expanded playlists replace the local one and
	 * are handed to the player. A playlist that is not loaded is expanded, and an expansion error
	 * ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elmemex.lagupapualengkap.Audio200213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's playlist with
				// the old local one. A service with no playlist counts as the same.
				boolean samePlaylist = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio200213_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					// The manager's playlist takes the stored modes, so a loaded file does not
					// override the user's shuffle and repeat choices.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					mergeUpdatedPlaylistIntoPlayerState(playlist);
					refreshAdapter();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					// After a load the playlist is written back, so the file holds the modes and
					// current index just applied.
					savePlaylist();
					
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
		        
			        refreshPlayerUi();
			        
			        if (audioService != null && isCurrentPlaylistPlaying()) {
				        if (audioService.getState() == AudioService.State.Paused) {
	                		if (blinker != null) {
	                			blinker.start();
	                		}
	                	}
			        }
				}
			}
			else if ("com.elmemex.lagupapualengkap.Audio200213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable file exists, so the playlist is built by expanding the resources
				// instead.
				expandPlaylist();
			}
			else if ("com.elmemex.lagupapualengkap.Audio200213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio200213_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeUpdatedPlaylistIntoPlayerState(playlist);
					refreshAdapter();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					
					// Unlike the load branch there is no save here; the expansion already asked
					// the manager to save.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// The expansion is finished, so the refresh progress ends even when the manager
				// returned no playlist.
				hideRefreshItem();
			}
			else if ("com.elmemex.lagupapualengkap.Audio200213.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.elmemex.lagupapualengkap.Audio200213.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.elmemex.lagupapualengkap.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					// valueOf throws IllegalArgumentException for a status name that matches no
					// constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// Only an expansion error needs the refresh progress stopped; save and
							// load errors change nothing here.
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Keeps the current track of the player when the updated playlist replaces the one it plays.
	 */
	private void mergeUpdatedPlaylistIntoPlayerState(Playlist updatedPlaylist) {
		// At both call sites playlist already refers to updatedPlaylist. If the player's playlist
		// is isIdentical to it, only the state is copied. A different playlist returns early
		// without a hand-over. For the same playlist, the player's index is kept while it still
		// points at the player's current item, and is otherwise looked up in the updated list.
		if (audioService != null && updatedPlaylist != null) {
			Playlist playerPlaylist = audioService.getPlaylist();
			if (playerPlaylist != null) {
				Playlist.isDebugEnabled();
				if (!playerPlaylist.isIdentical(playlist)) {
					if (!playerPlaylist.isSamePlaylist(updatedPlaylist)) {
						return;
					}
					// If the player's index still points at its current item, the same index is
					// used in the updated list. For example, index 2 holding the current item
					// makes the updated playlist's current index 2.
					int index = playerPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areEqual(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Otherwise the current item is searched in the updated list, first as
							// an item and then by URI; -1 from both leaves the updated playlist's
							// index unchanged.
							index = updatedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = updatedPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (updatedPlaylist.isValidIndex(index)) {
						updatedPlaylist.setCurrentIndex(index);
					}
				}
				// The updated playlist takes the player's state, so the list shows the same
				// playing or paused state.
				updatedPlaylist.state = audioService.getState();
			}
			// Reached for an identical or matching playlist, and when the player has none yet.
			audioService.setPlaylist(updatedPlaylist);
			audioService.playerType = 0;
		}
	}
	
	/**
	 * Builds "title (artist, album, year)" from the parts that are present and adds the URI when
	 * the item has a web URL. Without a title it uses the URI alone, and the result is always
	 * wrapped in the listening_to string. For example, title "T", no artist, album "A" and year
	 * "Y" give "T (A, Y)". A null source wraps an empty text.
	 */
	private String getListeningToText(AudioItem source) {
		String listeningToMessage = "";
		if (source != null) {
			String trackTitle = source.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = source.artist;
				String trackAlbum = source.album;
				String trackYear = source.year;

				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
	
				if (hasArtist || hasAlbum || hasYear) {
					listeningToMessage = trackTitle + " (";
					
					if (hasArtist) {
						listeningToMessage += trackArtist;
						
						if (hasAlbum) {
							listeningToMessage += ", " + trackAlbum;
						}
	
						if (hasYear) {
							listeningToMessage += ", " + trackYear;
						}
					}
					else if (hasAlbum) {
						listeningToMessage += trackAlbum;
	
						if (hasYear) {
							listeningToMessage += ", " + trackYear;
						}
					}
					else if (hasYear) {
						listeningToMessage += trackYear;
					}
	
					listeningToMessage += ")";
				}
				else {
					listeningToMessage = trackTitle;
				}
				
				// Add the URL
				if (source.hasWebUrl()) {
					if (listeningToMessage.length() > 0) {
						listeningToMessage += " ";
					}
					listeningToMessage += source.uri;
				}
			}
			else {
				String sourceUrl = source.uri;
				if (sourceUrl != null && sourceUrl.length() > 0) {
					listeningToMessage = source.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningToMessage);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the local playlist to the service and starts at its current index, or at
			// 0 with no playlist. Nothing happens before the service connects.
			if (id == R.id.play) {
		        // Start the music service
		        if (audioService != null) {
		        	audioService.setPlaylist(playlist);
		        	audioService.playerType = 0;
			        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			        playIntent.putExtra("com.elmemex.lagupapualengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.elmemex.lagupapualengkap.extra.PLAYER_TYPE", 0);
			        startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
		        if (audioService != null) {
			        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			        startService(pauseIntent);
		        }
			}
			else if (id == R.id.stop) {
		        if (audioService != null) {
			        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			        startService(stopIntent);
		        }
			}
			else if (id == R.id.prev) {
				// While the service plays this playlist, skipping goes through the service.
				// Otherwise only the local cursor moves and the list is redrawn, without starting
				// playback.
				if (isCurrentPlaylistPlaying()) {
			        Intent skipIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
			        startService(skipIntent);
				}
				else if (playlist != null) {
					playlist.moveToPrevious();
	        		RecyclerView.Adapter adapter = recycler.getAdapter();
	        		if (adapter != null) {
	            		adapter.notifyDataSetChanged();
	        		}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent skipIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(skipIntent);
				}
				else if (playlist != null) {
					// MANUAL marks the skip as a user action, as opposed to automatic advance at
					// the end of a track.
					playlist.moveToNext(Playlist.SkipSource.MANUAL);
	        		RecyclerView.Adapter adapter = recycler.getAdapter();
	        		if (adapter != null) {
	            		adapter.notifyDataSetChanged();
	        		}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {				
				Playlist.RepeatMode mode = getRepeatMode();
				// Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (mode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					default:
						break;
				}
			}
		}
	}
    
    /**
     * Expands the refresh item's action view if the menu has it. Otherwise progressWhenReady
     * defers the progress until onCreateOptionsMenu finds the item.
     */
    private void showRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
    }
    
    /**
     * The deferred request is cleared as well, so a menu built later does not show progress for a
     * finished expansion.
     */
    private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
    }
    
    /**
     * Redraws the controls bar from the service. If the service is missing or plays another
     * playlist, the bar is reset to the no-track state. Otherwise it sets the seek range,
     * position, times and title, schedules progressUpdater while playing, and installs the seek
     * listener.
     */
    private void refreshPlayerUi() {
		// The seek bar is looked up on every call because onStop clears the cached field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
	        if (audioService == null || !isCurrentPlaylistPlaying()) {
	        	seekBar.setEnabled(false);
	        	seekBar.setProgress(0);
	        	setPlayButtonState(false);
	        	setCurrentTimeText("0:00");
	        	setTotalTimeText("0:00");
	        	setTrackTitle(getString(R.string.no_track));
	        	resetBlink();

        		RecyclerView.Adapter adapter = recycler.getAdapter();
        		if (adapter != null) {
            		adapter.notifyDataSetChanged();
        		}
	        }
	        else {
	        	// Set the seekbar state
	        	seekBar.setEnabled(true);
	        	
	            // Get current position and update the seekbar
	            if (audioService.isTrackLoaded()) {
	    	        // The seek bar's range is the track duration, so each position from the
	    	        // service maps directly onto the bar.
	    	        seekBar.setMax(audioService.getDuration());
	    	        
        			// The title is taken from the service when the view is not cached, no status
        			// text exists, or the no-track message is shown. Otherwise a title set by a
        			// broadcast stays.
        			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				        setTrackTitle(audioService.getNowPlayingText());
        			}
        			int position = audioService.getCurrentPosition();
		            // -1 means the service has no position yet, and the bar shows 0:00.
		            if (position != -1) {
		                seekBar.setProgress(position);
		                setCurrentTimeText(TimeFormat.format(position));
		            }
		            else {
		                seekBar.setProgress(0);
		                setCurrentTimeText("0:00");
		            }
	                int duration = audioService.getDuration();
	                if (duration != -1) {
	                	setTotalTimeText(TimeFormat.format(duration));
	                }
		            else {
		                setTotalTimeText("0:00");
		            }
            		if (audioService.isPlaying()) {
	                    // The first progress update is scheduled 1000 ms ahead; progressUpdater
	                    // keeps itself going from there while playing.
	                    seekBar.postDelayed(progressUpdater, 1000);
            		}
	            }
	            else {
	                seekBar.setProgress(0);
	            }
	            
	        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only user drags are handled. The service seeks only while it plays this
						// playlist, but the time label follows the drag either way.
						if (fromUser && audioService != null) {
				        	if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
				        	}
			                setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}});
	        	
	        	// Refresh the button state
	        	setPlayButtonState(audioService.isPlaying());
	        }
		}
    }
    
    /**
     * Asks the manager to load PLAYLIST_FILENAME with the given max age; the reply comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long forceExpansionTimeInMilliseconds) {
        // Ask the playlist manager service to load the playlist
		Intent loadIntent = new Intent("com.elmemex.lagupapualengkap.Audio200213.PlaylistManager.action.LOAD", null, this, Audio200213_PlaylistManager.class);
		loadIntent.putExtra("com.elmemex.lagupapualengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.elmemex.lagupapualengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", forceExpansionTimeInMilliseconds);
		startService(loadIntent);
    }
    
    private void savePlaylist() {
        // Ask the playlist manager service to save the playlist
		Intent saveIntent = new Intent("com.elmemex.lagupapualengkap.Audio200213.PlaylistManager.action.SAVE", null, this, Audio200213_PlaylistManager.class);
		saveIntent.putExtra("com.elmemex.lagupapualengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist must be the manager's current playlist before the SAVE intent goes out,
		// since the intent carries only the filename.
		Audio200213_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
    }
    
	private void setPlayButtonState(boolean isPlaying) {
    	// The pause button shows only while playing this activity's playlist, and exactly one of
    	// the two buttons is visible. For example, the service playing another playlist shows the
    	// play button.
    	boolean shouldBePaused = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			// Display pause button, hide play button 
	    	if (shouldBePaused) {
	    		playButton.setVisibility(View.GONE);
	    	}
	    	else {
	    		playButton.setVisibility(View.VISIBLE);
	    	}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			// Display pause button, hide play button 
	    	if (shouldBePaused) {
	    		pauseButton.setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		pauseButton.setVisibility(View.GONE);
	    	}
		}
    }
    
    /**
     * SHUFFLE keeps the current drawable with the accent tint. SEQUENTIAL and any other mode reset
     * the shuffle icon and tint it inactive.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    	if (shuffleButton != null) {
	    	switch (shuffleMode) {
	    		case SEQUENTIAL:
	    			shuffleButton.setImageDrawable(getResources().getDrawable(
	    				R.drawable.ic_shuffle_black_24dp));
	    			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	    			break;
	    		case SHUFFLE:
	    			shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	    			break;
	    		default:
					shuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		    		break;
	    	}
    	}
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the accent
     * colour; OFF and any other mode use the plain icon in the inactive colour.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    	if (repeatButton != null) {
	    	switch (repeatMode) {
				case OFF:
	    			repeatButton.setImageDrawable(getResources().getDrawable(
	    				R.drawable.ic_repeat_black_24dp));
	    			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
	    			repeatButton.setImageDrawable(getResources().getDrawable(
	    				R.drawable.ic_repeat_one_black_24dp));
	    			repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
	    		case ALL_TRACKS:
	    			repeatButton.setImageDrawable(
	    				getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    			repeatButton.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
	    			repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	        		break;
	    		default:
	    			repeatButton.setImageDrawable(
	    				getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		    		break;
	    	}
    	}
    }
    
    /**
     * One Toast is reused, so a quick second press replaces the text of the toast on screen
     * instead of queueing another.
     */
    private void showToast(String message) {
		if (message != null && message.length() > 0) {
    		if (toast == null) {
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
        	if (toast != null) {
				toast.setText(message);
				toast.show();
        	}
		}
	}
    
    private void setTotalTimeText(String text) {
    	// Looked up lazily and cached, so calls before the controls are inflated only try the
    	// lookup again.
    	if (timeTotalView == null) {
    		timeTotalView = (TextView) findViewById(R.id.time_total);
    	}
    	if (timeTotalView != null) {
    		timeTotalView.setText(text);
    	}
    }

    private void setCurrentTimeText(String text) {
    	if (timeCurrentView == null) {
    		timeCurrentView = (TextView) findViewById(R.id.time_current);
    	}
    	if (timeCurrentView != null) {
    		timeCurrentView.setText(text);
    	}
    }
    
    private void setTrackTitle(String text) {
    	// statusText is updated even when the view is missing, so the text still reaches the saved
    	// state and the later title checks.
    	statusText = text;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(text);
    	}
    }
    
    private void resetBlink() {
		// Runs only once the time label is cached; it stops the blink and leaves the label
		// visible.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * Shared by load, save, expand and the load intent sent with a download-and-play request.
     */
    private final static String PLAYLIST_FILENAME =
    	"Audio200213_playlist.json";
    /**
     * Fixed id given to both the resource-built and the expanded playlist.
     */
    private final static String PLAYLIST_ID =
    	"Audio200213/playlist_674884_450419_200213";
    /**
     * 86,400,000 ms, that is 24 hours, passed as the max age when loading normally.
     */
    private static final long PLAYLIST_MAX_AGE = 86400000L;
    /**
     * Request code for the write-settings screen, distinct from the sound types 1 to 3 used as
     * permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50; 
    
    /**
     * Ids of the managed dialogs created in onCreateDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;
    
    /**
     * Intent extra giving a track index to play on start.
     */
    private static final String ARGS_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String ARGS_FROM_NOTIFICATION = "fromNotification";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Keys for this activity's own preferences written by savePlaybackState.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYLIST_STATE = "playerState";
	private static final String PREF_PLAYLIST_TRACK = "currentTrack";
	/**
	 * Context-menu group ids; the item id of each entry holds the track index.
	 */
	private static final int SET_RINGTONE_MENU_GROUP_ID = 1;
	private static final int SET_NOTIFICATION_SOUND_MENU_GROUP_ID = 2;
	private static final int SET_ALARM_SOUND_MENU_GROUP_ID = 3;
	private static final int SHARE_MENU_GROUP_ID = 4;
	private static final int TRACK_INFO_MENU_GROUP_ID = 6;
	private static final int DOWNLOAD_AND_PLAY_MENU_GROUP_ID = 11;
	private static final int CACHE_MENU_GROUP_ID = 12;
	private static final int CACHE_AUDIO_DATA_ERROR_MENU_GROUP_ID = 13;
	private static final int CREATE_CACHE_AND_PLAY_MENU_GROUP_ID = 14;
	private static final int DELETE_CACHE_AND_PLAY_MENU_GROUP_ID = 15;
	private static final int PLAY_NOW_MENU_GROUP_ID = 16;
	private static final int PLAY_BUT_PAUSED_MENU_GROUP_ID = 17;
	private static final int DELETE_FROM_PLAYLIST_MENU_GROUP_ID = 18;
	private static final int DELETE_CACHE_MENU_GROUP_ID = 19;
	/**
	 * Sound types that also serve as permission request codes in requestStoragePermission and
	 * onRequestPermissionsResult.
	 */
	private static final int SOUND_TYPE_RINGTONE = 1;
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 3;
	
	/**
	 * Instance state keys written in onSaveInstanceState and read in onCreate.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_STATION_INFO_URL = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_NEED_PLAYLIST_EXPANDING = "PlaylistIsExpandable";
	
    /**
     * Track index from the launch intent; -1 means no auto-play.
     */
    private int autoPlayTrack = -1;

	/**
	 * Created with the activity on the main thread, so runnables posted from background tasks
	 * touch the views on that thread.
	 */
	private final Handler handler = new Handler();
    /**
     * Last text put in the title, compared with the no-track message to decide whether a title may
     * be replaced or blanked.
     */
    private String statusText;
	/**
	 * Content of the track info dialog; null until onCreateDialog inflates it.
	 */
	private View trackInfoView;

	/**
	 * Whether the playlist is built by the manager's expansion instead of straight from resources;
	 * decides saving in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Package-private, and read and written by the static track info helpers above as well as by
	 * the dialog code.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info lookup is running; non-null means a request is in progress, and it is kept
	 * as a Parcelable across recreation.
	 */
	AudioItem pendingTrack;
	MetadataTask trackInfoTask;
	/**
	 * Vertical scroll of the info dialog, restored after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Connection for connecting to the local player service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
	    @Override
		public void onServiceConnected(ComponentName className, IBinder ibinder) {
	        // The service comes out of the ServiceBinder's reference. The controls are redrawn at
	        // once, and the blink starts if the player is paused on this playlist.
	        audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
	        serviceBound = true;
            refreshPlayerUi();
    		
        	if (audioService != null) {
        		if (isCurrentPlaylistPlaying()) {
            		if (audioService.getState() == AudioService.State.Paused) {
            			if (blinker != null) {
            				blinker.start();
            			}
            		}
        		}
        	}
        	
    	  	// Settles which playlist instance both sides use. A non-empty service playlist that
    	  	// isSamePlaylist matches replaces the local one. An empty or missing one receives the
    	  	// local playlist. A different non-empty playlist is left alone.
    	  	if (playlist != null && audioService != null) {
    	  		Playlist audioServicePlaylist = audioService.getPlaylist();
    	  		if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						// Take over the playlist of the service
						playlist = audioServicePlaylist;

						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						
						// The adapter must show the service's instance as well, so its
						// current-track marks follow the player.
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
	    				if (adapter != null) {
	    					adapter.setPlaylist(audioServicePlaylist);
	    				}
					}
    	  		}
    	  		else {
					// Hand our playlist to the service
					audioService.setPlaylist(playlist);

					audioService.playerType = 0;
					audioService.setAutoPlay(false);
    	  		}
    	  		
				// The launch intent's track comes before a pending auto-play of track 0, and both
				// are cleared after playing.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
    	  	}

        	// The indicators are redrawn from the stored modes once the service is known.
        	updateShuffleButton(getShuffleMode());
        	updateRepeatButton(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	/**
	 * Toggles the visibility of the current time while playback is paused.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each run flips the current time label between visible and invisible; resetBlink
			// leaves it visible again.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Progress bar thread responsible for keeping the progress bar in line with
	 * the MediaPlayer's progress.
	 */
	private Runnable progressUpdater = new Runnable() {
	    @Override
		public void run() {
			// player can be null when the activity is being destroyed
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			int position = audioService.getCurrentPosition();
            // A position of -1 shows 0:00 in the label.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

			boolean playing = audioService.isPlaying();

			if (playing) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
}

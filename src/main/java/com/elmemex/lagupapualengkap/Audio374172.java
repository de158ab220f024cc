/*
 * Shows one audio playlist, plays it through a bound AudioService and mirrors that service's state
 * in a seek bar, time labels, a blinking elapsed-time label and play/pause buttons. The playlist
 * is either built straight from four resource arrays or, when Playlist.isExpandable says so,
 * loaded or expanded by Audio374172_PlaylistManager. That manager answers through local
 * broadcasts, which replace the playlist and hand it to the service. Shuffle and repeat choices
 * are kept in shared preferences and copied into both the activity's and the service's playlist.
 * Binding and the three receivers are set up in onStart and torn down in onStop, while a track
 * context menu drives ringtone setting behind two permission steps, sharing, cache actions and a
 * track info dialog filled by background metadata tasks.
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
import android.graphics.Color;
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
 * The activity is its own click listener for the control buttons and its own track click and
 * context menu listener; refreshAdapter passes this for all three roles when it creates the
 * PlaylistAdapter.
 */
public class Audio374172 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * One checker is shared by every instance; isParentReachable asks it with the fixed key
	 * "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio374172_activity_title); }

	/**
	 * accentColor and tintColor start equal and are recomputed in applyToolbarColors; accent goes
	 * on play, pause, prev, next and the text labels, tint on the shuffle and repeat indicators
	 * while those modes are off.
	 */
	private int accentColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	/**
	 * Set only from a toolbar swatch whose background is not -1, and then painted on the controls
	 * bar.
	 */
	private int controlsColor;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * serviceBinding is raised while a bind request is outstanding so that a second onStart does
	 * not bind again; onStop clears both flags, but only when serviceBound is true.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheStatusTask cacheTask;
	/**
	 * Fields of the track info dialog; they are written into the saved-instance bundle and read
	 * back in onCreate so the dialog survives recreation.
	 */
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	private View trackInfoView;
	/**
	 * Track whose info is being fetched; non-null means the progress dialog is in use. It is
	 * restored from the bundle and drives a zero max age when the playlist is reloaded.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata or stream info task; cancelled from onDestroy and from the progress
	 * dialog's cancel listener.
	 */
	MetadataTask pendingTask;
	/**
	 * URL compared by isNewTrackInfo; a stream whose URL equals it is shown with empty data
	 * instead of being fetched again. Saved and restored under the key "LastBad7Html".
	 */
	volatile String lastTrackInfoUrl;
	/**
	 * These flags decide which entries onCreateTrackMenu adds and whether onContextItemSelected
	 * acts on them; shareMenuEnabled also decides whether the toolbar share item stays.
	 */
	private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareMenuEnabled = true;

	private boolean blinkVisible = false;
	/**
	 * Each run flips blinkVisible after applying it, so successive runs alternate the elapsed-time
	 * label between visible and invisible; startBlinking and stopBlinking drive it around the
	 * paused state.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if ( currentTimeView != null ) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * True when the track arrays need expanding; then the playlist comes from the manager service
	 * instead of being built in onCreate, and onRestart and onStop also talk to the manager.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * refreshNeeded keeps the refresh item in the options menu. refreshPending remembers a spin
	 * request made before that menu item existed, so onCreateOptionsMenu can start the spin later.
	 */
	private boolean refreshNeeded, refreshPending;
	private Playlist playlist;
	/**
	 * -1 means not chosen yet; onCreate replaces it with ThemeColors' default, and the share
	 * fallbacks read its source name.
	 */
	int sourceId = -1;
	private boolean autoPlayFirst;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none; it is consumed once, either
	 * in refreshAdapter or when the service connects.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Hold the pending sound request (1 ringtone, 2 notification, 3 alarm) and its track index
	 * while the write-settings and storage permission dialogs are open; -1 in both means nothing
	 * is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
	 */
	private boolean configChanging;

	// Seekbar
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, titleView;
	private String statusText;
	private ImageButton playButton, pauseButton;
	private Toast toast = null;

	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * Created without a Looper, so it posts to the thread that builds the activity; dialog updates
	 * from the metadata callbacks go through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Dropped when the cache service disconnects.
	 */
	private AudioCacheClient pendingCacheUpdate;
	private int rotation = -1;

	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	/**
	 * Always yields "audio_event", since the literal is lowercased before the suffix is added.
	 */
	private static String eventName() { return "Audio".toLowerCase() + "_event"; }

	private ServiceConnection playerConnection = new ServiceConnection() {
		// The service comes out of the binder's serviceReference and may be null, which is why
		// later steps check audioService again. The UI is refreshed before the playlists are
		// reconciled.
		@Override
		public final void onServiceConnected( ComponentName name, IBinder service ) {
			audioService = (AudioService) ( (ServiceBinder) service ).serviceReference.get();
			serviceBound = true;
			refreshNowPlayingUi();
			if ( audioService != null && isSamePlaylist() && audioService.getState() == AudioService.State.Paused ) {
				startBlinking();
			}
			// If the service already holds a non-empty playlist with the same identity, the
			// activity adopts the service's instance so its current index and state follow
			// playback; otherwise the service is given the activity's playlist.
			if ( playlist != null && audioService != null ) {
				Playlist incoming = audioService.getPlaylist();
				if ( incoming != null && incoming.size() != 0 ) {
					if ( playlist.isSamePlaylist( incoming ) ) {
						playlist = incoming;
						// Handing a playlist over resets playerType and clears auto play.
						// Playback begins only through an explicit play intent.
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.setPlaylist( incoming );
						}
					}
				}
				else {
					audioService.setPlaylist( playlist );
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}
				// A pending autoplay can only start once the service is bound. An explicit track
				// index wins over autoPlayFirst, and both are cleared so the autoplay happens
				// once.
				if ( autoPlayTrack >= 0 ) {
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if ( autoPlayFirst ) {
					playTrack( 0 );
					autoPlayFirst = false;
				}
			}
			// Icons are set last, after the playlist the mode getters may fall back on has been
			// settled.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its old reference, so checks elsewhere
			// still see a non-null service.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// The cache service switches to "audio_cache.dat" first and is then asked to merge this
		// screen's own cache file into it.
		@Override
		public final void onServiceConnected( ComponentName name, IBinder service ) {
			cacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceReference.get();
			cacheBound = true;
			cacheService.switchFile( "audio_cache.dat" );
			cacheService.requestMerge( "Audio374172_cache.dat" );
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingCacheUpdate = null;
		}
	};

	// Updates the seek bar and elapsed time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reschedules itself only while the service reports playing, so it stops on its own
			// after a pause or stop. A position of -1 shows "0:00" on the label while the bar is
			// given -1 unchanged.
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int position = audioService.getCurrentPosition();
					if ( position != -1 ) {
						seekBar.setProgress( position );
						setCurrentTime( formatTime( position ) );
					}
					else {
						seekBar.setProgress( position );
						setCurrentTime( "0:00" );
					}
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed( progressUpdater, 1000L );
					}
				}
			}
		}
	};

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	/**
	 * Builds the controls, list and playlist, restores saved state, and either starts a playlist
	 * load or builds the playlist directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle( R.string.Audio374172_activity_title );
		// The controls layout is inflated into the stub; NO_ID leaves the inflated root with its
		// own id instead of the stub's. If inflation gives no view, the stub is hidden.
		ViewStub controlsStub = (ViewStub) findViewById( R.id.music_controls );
		if ( controlsStub != null ) {
			controlsStub.setLayoutResource( R.layout.music_controls );
			controlsStub.setInflatedId( ViewStub.NO_ID );
			View view = controlsStub.inflate();
			if ( view == null ) {
				controlsStub.setVisibility( View.GONE );
			}
		}

		// Buttons are cached once found; updatePlayPauseButtons repeats the same lazy lookup, so
		// either call site can run first.
		if ( playButton == null ) playButton = (ImageButton) findViewById(R.id.play);
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}

		if ( pauseButton == null ) pauseButton = (ImageButton) findViewById(R.id.pause);
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if ( prevButton != null ) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if ( nextButton != null ) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null ) {
			shuffleButton.setOnClickListener( this );
		}

		ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( repeatButton != null ) {
			repeatButton.setOnClickListener( this );
		}

		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if ( sourceId == -1 ) sourceId = ThemeColors.getDefaultSourceId( this );

		boolean gettingTrackInfo = false;
		// All keys read here are written in onSaveInstanceState. A restored pendingItem marks an
		// info fetch in progress, which later forces a zero max age for the playlist load.
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastTrackInfoUrl = savedInstanceState.getString( "LastBad7Html" );
			pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingItem != null ) gettingTrackInfo = true;
			trackTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackYear = savedInstanceState.getString( "TrackInfoYear" );
			trackShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			// Restoring the status text writes it into the title view at once, before the service
			// has connected.
			if ( statusText != null ) setTrackTitle(statusText);
			refreshPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent intent = getIntent();
		if ( intent != null ) {
			// The fromNotification extra is read and its value dropped. autoPlayFirst is forced
			// false, so only an explicit track index from the intent can autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// The manager is asked to load only if it is not already loading. The max age is 0 while
		// track info is shown or being fetched, else 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
		if ( ! Audio374172_PlaylistManager.isLoading(this) ) {
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio374172_track_types, R.array.Audio374172_track_files );
			if ( playlistExpandable ) {
				refreshNeeded = true;
				long maxAgeMillis = ( showingTrackInfo || gettingTrackInfo ) ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylist( maxAgeMillis );
			}
			else {
				// Non-expandable tracks are built here synchronously with the persisted shuffle
				// and repeat modes and shown at once; no manager round trip is needed.
				Playlist.Builder builder = new Playlist.Builder( this );
				// The same id string is used in expandPlaylist.
				builder.id = "Audio374172/playlist_674884_450419_374172";
				builder.addTracks( this, R.array.Audio374172_track_files, R.array.Audio374172_track_titles, R.array.Audio374172_track_descriptions, R.array.Audio374172_track_types );
				builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		}
		else {
			// The manager is already loading, so no request is sent and the PLAYLIST_LOADED
			// broadcast supplies the list later. Only a fresh start recomputes expandability;
			// after recreation the bundle's values stand.
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio374172_track_types, R.array.Audio374172_track_files );
				refreshNeeded = playlistExpandable;
			}
			if ( Audio374172_PlaylistManager.isExpanding( this ) ) startRefreshSpin();
		}

		// Hardware volume keys act on the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		AdLoader.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null ) {
			rotation = display.getRotation();
		}

		// Color.WHITE tells applyToolbarColors to derive the accent from the toolbar theme instead
		// of using the value as is.
		applyToolbarColors( Color.WHITE );
	}

	/**
	 * WHITE works as a marker: the accent becomes the luminance color of the toolbar theme's
	 * color, and any other value is used directly. The tint is the theme color blended with the
	 * accent, or just the accent when there is no toolbar theme (resource id 0). With WHITE and no
	 * theme, the accent keeps its previous value.
	 */
	private void applyToolbarColors( int color ) {
		if ( color == Color.WHITE ) {
			int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if ( toolbarTheme != 0 ) {
				int themeColor = ThemeAttributes.getThemeColor(this, toolbarTheme);
				accentColor = ThemeAttributes.getLuminanceColor(themeColor);
			}
		}
		else {
			accentColor = color;
		}
		tintColor = accentColor;
		int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if ( toolbarTheme != 0 ) {
			int themeColor = ThemeAttributes.getThemeColor( this, toolbarTheme );
			tintColor = ThemeAttributes.blendColors( themeColor, accentColor );
		}

		ImageView view;
		view = (ImageView) findViewById(R.id.play);
		if ( view != null ) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if ( view != null ) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if ( textView != null ) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if ( textView != null ) {
			textView.setTextColor(accentColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if ( view != null ) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if ( view != null ) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if ( view != null ) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if ( view != null ) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if ( textView != null ) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * A background of -1 means no swatch color, so the controls bar keeps its background and only
	 * the foreground colors are reapplied.
	 */
	@Override
	protected void onToolbarSwatchReady( int backgroundColor, int color )
	{
		if ( backgroundColor != -1 ) {
			controlsColor = backgroundColor;
			LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
			if ( view != null ) {
				view.setBackgroundColor(controlsColor);
			}
		}
		applyToolbarColors( color );
	}

	/**
	 * Each step is guarded, so a repeated onStart without onStop neither binds twice nor registers
	 * a receiver twice. The bind uses the START action with player type 0 and BIND_AUTO_CREATE.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);

		if ( !serviceBound && ! serviceBinding ) {
			serviceBinding = true;
			Intent intent = new Intent("com.elmemex.lagupapualengkap.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.elmemex.lagupapualengkap.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if ( audioReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.elmemex.lagupapualengkap.broadcast.STATE_CHANGED" );
			filter.addAction( "com.elmemex.lagupapualengkap.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.elmemex.lagupapualengkap.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.elmemex.lagupapualengkap.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.elmemex.lagupapualengkap.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null ) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.elmemex.lagupapualengkap.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.elmemex.lagupapualengkap.SetRingtoneService.ERROR" );
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null ) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if ( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.elmemex.lagupapualengkap.Audio374172.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.elmemex.lagupapualengkap.Audio374172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.elmemex.lagupapualengkap.Audio374172.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.elmemex.lagupapualengkap.Audio374172.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.elmemex.lagupapualengkap.Audio374172.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null ) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshNowPlayingUi();
	}

	/**
	 * Acts only for expandable playlists. EXPANDED status re-expands and returns at once; SAVED
	 * reloads with a one-day max age; any other status leaves the playlist alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if ( playlistExpandable ) {
			AdLoader.refresh();
			PlaylistStatus status = Audio374172_PlaylistManager.getStatus(this);
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED ) {
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				loadPlaylist( maxAgeMillis );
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
		savePlaylistState();
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd( this, (LinearLayout) findViewById(R.id.contentAdLayout) );
	}

	/**
	 * Saves the playlist unless the manager is already saving, cancels the cache task, unbinds,
	 * unregisters all three receivers and stops the spin. The dropped view references make the
	 * next UI refresh look the views up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if ( playlistExpandable && ! Audio374172_PlaylistManager.isSaving(this) ) savePlaylistToFile();

		if ( cacheTask != null ) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if ( serviceBound ) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if ( audioReceiver != null ) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if ( ringtoneReceiver != null ) {
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null ) {
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// With titleView null, refreshNowPlayingUi rewrites the title from the service on its next
		// run.
		titleView = null;
		seekBar = null;

		stopRefreshSpin();
	}

	@Override
	protected void onDestroy() {
		// Cancels any running info fetch so it does not report back to a finished activity.
		if ( pendingTask != null ) {
			pendingTask.cancel( true );
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Each key here must match the reads in onCreate. The scroll offset is only taken while the
	 * info dialog is showing and its view exists.
	 */
	@Override
	public void onSaveInstanceState( Bundle savedInstanceState ) {
		super.onSaveInstanceState(savedInstanceState);

		if ( pendingItem != null ) savedInstanceState.putParcelable( "GettingTrackInfo", pendingItem );
		savedInstanceState.putString( "LastBad7Html", lastTrackInfoUrl );
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if ( showingTrackInfo && trackInfoView != null ) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString( "TrackInfoTitle", trackTitle );
		savedInstanceState.putString( "TrackInfoAlbum", trackAlbum );
		savedInstanceState.putString( "TrackInfoArtist", trackArtist );
		savedInstanceState.putString( "TrackInfoYear", trackYear );
		savedInstanceState.putString( "TrackInfoShoutcast", trackShoutcast );
		savedInstanceState.putString( "TrackInfoDescription", trackDescription );
		savedInstanceState.putBoolean( "StartProgressWhenActionReady", refreshPending );
		savedInstanceState.putBoolean( "NeedRefreshAction", refreshNeeded );
		savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		savedInstanceState.putString( "StatusText", statusText );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}

	private void expandPlaylist() {
		// The manager is given an empty playlist with the same id and settings through
		// setCurrentPlaylist before the service starts. It fills the list from the resource arrays
		// and saves the result to the playlist file.
		Intent intent = new Intent( "com.elmemex.lagupapualengkap.Audio374172.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio374172_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder( this );
		// The id, modes and class name match the builder in onCreate, so the expanded list keeps
		// the same identity as the one built directly.
		builder.id = "Audio374172/playlist_674884_450419_374172";
		builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio374172_PlaylistManager.setCurrentPlaylist( builder.build() );
		intent.putExtra("com.elmemex.lagupapualengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio374172_track_files);
		intent.putExtra("com.elmemex.lagupapualengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio374172_track_titles);
		intent.putExtra("com.elmemex.lagupapualengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio374172_track_descriptions);
		intent.putExtra("com.elmemex.lagupapualengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio374172_track_types);
		intent.putExtra("com.elmemex.lagupapualengkap.PlaylistManager.extra.FILENAME", "Audio374172_playlist.json");
		// The manager saves the expanded list to the file itself, which is why the EXPANDED branch
		// of the receiver does not call savePlaylistToFile.
		intent.putExtra("com.elmemex.lagupapualengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spin stops on PLAYLIST_EXPANDED or on an ERROR broadcast with status
		// ERROR_EXPANDING.
		startRefreshSpin();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
	 * saved scroll index. A pending autoplay then plays only if the service is stopped, or paused
	 * on a different playlist. For example, autoPlayTrack 3 with the service paused on this same
	 * playlist plays nothing and still resets autoPlayTrack to -1.
	 */
	private void refreshAdapter() {

		if ( recyclerView == null ) return;

		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio374172));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist( playlist );
			}
		}

		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if ( sharedPreferences != null ) {
			int listIndex = sharedPreferences.getInt( "listIndex", 0 );
			if ( layoutManager != null ) layoutManager.scrollToPosition( listIndex );
		}

		if ( playlist != null && audioService != null ) {
			if ( autoPlayTrack >= 0 ) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped() || ( audioService.isPaused() && ! isSame ) ) {
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
			}
			else {
				// Without a track index and without autoPlayFirst there is nothing to autoplay, so
				// the method returns before clearing the flag.
				if ( ! autoPlayFirst ) return;
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped() || ( audioService.isPaused() && ! isSame ) ){
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	@Override
	public final void onTrackClicked( int position ) {
		if ( position < 0) return;
		playTrack( position );
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The current index is moved even when playback cannot start. Playback needs an item at that
	 * adapter position and a service; the activity's playlist is then handed over and a play
	 * intent with TRACK_INDEX is started.
	 */
	private void playTrack( int position ) {
		if ( playlist != null ) {
			playlist.setCurrentIndex( position );
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ( ( adapter != null ? (AudioItem) adapter.getItem( position ) : null ) != null && audioService != null ) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.elmemex.lagupapualengkap.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing titleView makes the next refresh take the title from the service.
			titleView = null;
			// If not bound, the same intent is used to bind, and the UI refresh then happens in
			// onServiceConnected.
			if ( ! serviceBound ) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshNowPlayingUi();
		}
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, apart from getPreferences,
	 * which holds the scroll index and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences( "com.elmemex.lagupapualengkap.AudioActivity", MODE_PRIVATE );
	}

	/**
	 * Sets the mode on the service, the local playlist and the icon, then persists it with a
	 * synchronous commit. A null or empty toast text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if ( audioService != null ) {
			audioService.setRepeatMode(mode);
		}
		if ( playlist != null ) playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences sharedPreferences = getPrefs();
		if ( sharedPreferences != null ) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if ( editor != null ) {
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}
		if ( toast != null && toast.length() > 0 ) {
			showToast( toast );
		}
	}

	/**
	 * Choosing SHUFFLE reshuffles the activity's playlist every time. The service's playlist
	 * always takes the new mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {

		if ( playlist != null ) {
			playlist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE ) playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if ( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = mode;
			// Only reshuffle the service's playlist if it doesn't already hold this playlist's tracks
			if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
				boolean serviceHasRightTracks = playlist != null ? servicePlaylist.hasSameTracks( playlist ) : false;
				if ( ! serviceHasRightTracks ) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences sharedPreferences = getPrefs();
		if ( sharedPreferences != null ) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if ( editor != null ) {
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}
		if ( toast != null && toast.length() > 0 ) {
			showToast( toast );
		}
	}

	/**
	 * The stored name is parsed with valueOf, so an unknown name throws. The playlist, service and
	 * OFF fallbacks only apply when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences sharedPreferences = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if ( sharedPreferences != null ) {
			String mode = sharedPreferences.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
			repeatMode = Playlist.RepeatMode.valueOf( mode );
		}
		if ( repeatMode == null ) {
			if ( playlist != null ) {
				repeatMode = playlist.repeatMode;
			}
			else if ( audioService != null ) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as default; an
	 * unknown stored name throws from valueOf.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences sharedPreferences = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if ( sharedPreferences != null ) {
			String mode = sharedPreferences.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
			shuffleMode = Playlist.ShuffleMode.valueOf( mode );
		}
		if ( shuffleMode == null ) {
			if ( playlist != null ) {
				shuffleMode = playlist.shuffleMode;
			}
			else if ( audioService != null ) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * -1 from findFirstCompletelyVisibleItemPosition, for example an empty list, is stored as 0.
	 * The player state and current track are added only when a playlist exists.
	 */
	private void savePlaylistState() {
		if ( layoutManager != null ) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( firstVisibleItem == -1 ) firstVisibleItem = 0;
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if ( sharedPreferences != null ) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if ( editor != null ) {
					editor.putInt( "listIndex", firstVisibleItem );
					if ( playlist != null ) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The share item is forced to always show with its icon, or removed when disabled. The refresh
	 * item survives only when refreshNeeded, and a spin requested earlier starts here because the
	 * item now exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if ( shareMenuEnabled ) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if ( shareItem != null ) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( shareItem != null ) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if ( refreshNeeded ) {
			refreshItem = menu.findItem(R.id.refresh);
			if ( refreshPending ) startRefreshSpin();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current modes; any repeat mode other than
	 * ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if ( shuffleMenuItem != null ) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if ( shuffleMenu != null ) {
				int shuffleItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem currentModeMenuItem = shuffleMenu.findItem(shuffleItem);
				if ( currentModeMenuItem != null ) {
					currentModeMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if ( repeatMenuItem != null ) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if ( repeatMenu != null ) {
				Playlist.RepeatMode mode = getRepeatMode();
				int repeatItem = R.id.repeat_mode_off;
				switch ( mode ) {
				case ONE_TRACK:
					repeatItem = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatItem = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem currentRepeatMenuItem = repeatMenu.findItem(repeatItem);
				if ( currentRepeatMenuItem != null ) {
					currentRepeatMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * handled stays false for the shuffle entries, so those clicks also reach the base class; the
	 * repeat entries count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch ( item.getItemId() ) {

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.stop:
			if ( audioService != null ) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.share:
			// The share text uses the service's now-playing text unless it equals the no_track
			// string, then appends the current item's URI when it has a web URL. Without a loaded
			// track it describes the playlist's current item, and an empty result falls back to
			// the source name.
			String message = "";
			if ( audioService != null && audioService.isTrackLoaded() ) {
				String title = audioService.getNowPlayingText();
				if ( title != null && title.length() > 0 && ! title.equals( getString(R.string.no_track) ) ) {
					message = getString( R.string.listening_to, title );
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ( currentItem != null && currentItem.hasWebUrl() ) {
					if ( message.length() > 0 ) message = message + " ";
					message = message + currentItem.uri;
				}
			}
			else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
				message = describeTrack( playlist.getCurrentItem() );
			}
			if ( message.length() == 0 ) {
				message = getString( R.string.listening_to, ThemeColors.getSourceName(this, sourceId) );
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			handled = true;
			break;

		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * False whenever the service or the playlist is missing; most control paths use this to tell
	 * whether the service plays this screen's list.
	 */
	private boolean isSamePlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
	}

	/**
	 * Each entry's group id names the action and its item id carries the track position;
	 * onContextItemSelected switches on both. Groups: 6 info, 1 ringtone (phones only), 2
	 * notification, 3 alarm, 4 share.
	 */
	@Override
	public final void onCreateTrackMenu( ContextMenu menu, int position )
	{
		if ( playlist != null && playlist.isValidIndex( position ) ) {
			AudioItem item = playlist.getItem( position );

			if ( item != null ) {
				menu.setHeaderTitle( item.title );
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			if (ringtoneEnabled && isPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if ( notificationEnabled ) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if ( alarmEnabled ) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if ( shareEnabled ) {
				menu.add( 4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Item id -1 goes to the base class. Every group handled here returns true, even when a guard
	 * inside stopped it from acting; unknown groups also go to the base class.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		Intent intent = null;
		int itemId = item.getItemId();

		if ( itemId == -1 ) return super.onContextItemSelected( item );

		int groupId = item.getGroupId();

		switch ( groupId ) {

		// The sound groups 1 to 3 first need permission to write system settings; once that is
		// granted, the storage permission step follows.
		case 1:
			{
				if ( ringtoneEnabled ) {
					if ( canWriteSettings() ) {
						requestRingtonePermission( 1, itemId );
					}
					else requestWriteSettings( 1, itemId );
				}
				break;
			}

		case 2:
			{
				if ( notificationEnabled ) {
					if ( canWriteSettings() ) {
						requestRingtonePermission( 2, itemId );
					}
					else requestWriteSettings( 2, itemId );
				}
				break;
			}

		case 3:
			{
				if ( alarmEnabled ) {
					if ( canWriteSettings() ) {
						requestRingtonePermission( 3, itemId );
					}
					else requestWriteSettings( 3, itemId );
				}
				break;
			}

		case 4:
			{
				if ( shareEnabled ) {
					if (playlist != null) {
						// The track text comes from describeTrack, with the source name used when
						// it is empty; the share intent starts only when an item was found.
						AudioItem selectedItem = playlist.getItem(itemId);
						if ( selectedItem != null ) {
							String message = describeTrack(selectedItem);
							if ( message.length() == 0 ) {
								message = getString( R.string.listening_to, ThemeColors.getSourceName(this, sourceId) );
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if ( intent != null ) {
						startActivity(intent);
					}
				}
				break;
			}

		// The fetch starts in onPrepareDialog, which reads pendingItem, so the item must be set
		// before showDialog.
		case 6:
			{
				if ( playlist != null ) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if ( selectedItem != null ) {
						selectedItem.type.isStream();
						pendingItem = selectedItem;
						showDialog(GETTING_INFO_DIALOG);
					}
				}
				break;
			}

		// Downloads the track and plays it afterwards: a PLAY PendingIntent carries the index,
		// player type 0, playlist id, manager prefix and title, plus a nested PendingIntent that
		// reloads the playlist file. Both take separate codes from RequestCodes.next, so they stay
		// distinct PendingIntents.
		case 11:
			{
				if ( playlist != null ) {
					AudioItem cacheItem = playlist.getItem(itemId);
					if ( cacheItem != null && cacheItem.isCacheable() && ! cacheItem.type.isStream() ) {
						int requestCode = RequestCodes.next();
						Playlist savedPlaylist = playlist;
						String title = cacheItem.title;
						Intent audioIntent = new Intent("com.elmemex.lagupapualengkap.audio.action.PLAY", null, this, AudioService.class);
						audioIntent.putExtra("com.elmemex.lagupapualengkap.extra.TRACK_INDEX", itemId);
						audioIntent.putExtra("com.elmemex.lagupapualengkap.extra.PLAYER_TYPE", 0);

						if ( savedPlaylist != null ) audioIntent.putExtra( "com.elmemex.lagupapualengkap.extra.PLAYLIST_ID", savedPlaylist.id );
						audioIntent.putExtra( "com.elmemex.lagupapualengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio374172_PlaylistManager.getActionPrefix() );
						if ( title != null && ! title.isEmpty() ) {
							audioIntent.putExtra("com.elmemex.lagupapualengkap.extra.TITLE", title);
						}

						Intent loadIntent = Audio374172_PlaylistManager.createLoadIntent( this, "Audio374172_playlist.json" );
						audioIntent.putExtra( "com.elmemex.lagupapualengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0) );

						// The play intent goes to the bound cache service, or through a DOWNLOAD
						// intent with AUTOPLAY set when the cache service is not bound.
						PendingIntent resultIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
						if ( resultIntent != null ) {
							if ( cacheService != null ) {
								cacheService.enqueueDownload(cacheItem.uri, false, true, resultIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.elmemex.lagupapualengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.elmemex.lagupapualengkap.extra.FROM_URI", cacheItem.uri);
								downloadIntent.putExtra("com.elmemex.lagupapualengkap.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.elmemex.lagupapualengkap.extra.AUTOPLAY_INTENT", resultIntent);
								startService(downloadIntent);
							}
							eventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

		// Same download without playback; the fallback intent sets AUTOPLAY to false. Streams and
		// non-cacheable items are skipped.
		case 12:
			{
				if ( playlist != null ) {
					AudioItem cacheItem = playlist.getItem(itemId);
					if ( cacheItem != null && cacheItem.isCacheable() && ! cacheItem.type.isStream() ) {
						if ( cacheService != null ) {
							cacheService.download(cacheItem.uri);
						}
						else {
							Intent downloadIntent = new Intent("com.elmemex.lagupapualengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.elmemex.lagupapualengkap.extra.FROM_URI", cacheItem.uri);
							downloadIntent.putExtra("com.elmemex.lagupapualengkap.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}

		// Cancelling needs the bound cache service; there is no intent fallback.
		case 13:
			{
				if ( playlist != null && cacheService != null) {
					AudioItem cacheItem = playlist.getItem(itemId);
					if ( cacheItem != null ) {
						cacheService.cancelDownload(cacheItem.uri);
					}
				}
				break;
			}

		case 14:
			playTrack(itemId);
			eventName();
			getActivityTitleForAnalytics();
			break;

		case 15:
			playTrack(itemId);
			eventName();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop (17) act only on the service's current track of this same playlist; for
		// other tracks they do nothing.
		case 16:
			{
				if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) ) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}

		case 17:
			{
				if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) ) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}

		// For the playing track, playback seeks to 0 and its stored progress is reset; for any
		// other track only the stored progress is reset, which needs the cache service. The list
		// is redrawn only if one of these happened.
		case 18:
			{
				if ( audioService != null && playlist != null ) {
					boolean restarted = false;
					if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) ) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo( 0 );
						if ( cacheService != null ) cacheService.setProgress( playlist.getItemUri( itemId ), 0 );
						restarted = true;
					}
					else if ( cacheService != null ) {
						cacheService.setProgress( playlist.getItemUri( itemId ), 0 );
						restarted = true;
					}
					if ( restarted ) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

		// Deleting goes to the bound cache service, or through a DELETE intent otherwise.
		case 19:
			{
				if ( playlist != null ) {
					AudioItem cacheItem = playlist.getItem(itemId);
					if ( cacheItem != null ) {
						if ( cacheService != null ) {
							cacheService.deleteCache(cacheItem.uri);
						}
						else {
							Intent removeIntent = new Intent("com.elmemex.lagupapualengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							removeIntent.putExtra("com.elmemex.lagupapualengkap.extra.FROM_URI", cacheItem.uri);
							startService(removeIntent);
						}
					}
				}
				break;
			}

		default:
			return super.onContextItemSelected( item );
		}

		return true;
	}

	/**
	 * Records the request, then makes sure storage write permission is granted. The permission
	 * request code is the sound code 1 to 3, so onRequestPermissionsResult can map it back. With
	 * the permission already held, the sound is set at once and the pending state cleared.
	 */
	private void requestRingtonePermission( int requestCode, int position ) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain first; the permission is requested once the user confirms.

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch ( which ) {

						case DialogInterface.BUTTON_POSITIVE:
							// Reads pendingRequestCode when the button is pressed, as it holds the
							// sound code recorded above.
							ActivityCompat.requestPermissions(Audio374172.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;

						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel( DialogInterface dialog ) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog( getString( R.string.file_save_permission_request ), listener, cancelListener );
				return;
			}

			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}

		switch ( requestCode ) {

			case 1:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; a dismissal
	 * outside the buttons reaches cancelListener.
	 */
	private void showPermissionDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
		new AlertDialog.Builder( this )
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Codes 1, 2 and 3 map to ringtone, notification and alarm using the track index stored
	 * earlier; an empty or denied result does nothing. The pending state is cleared for every
	 * code, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2: {
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3: {
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50, and
	 * onActivityResult resumes from there; any other button or a cancel drops the pending request.
	 */
	private void requestWriteSettings( int requestCode, int trackIndex) {

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch ( which ) {

				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.elmemex.lagupapualengkap"));
					startActivityForResult(intent, 50);
					break;

				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel( DialogInterface dialog ) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog( getString( R.string.write_settings_permission_request ), listener, cancelListener );
	}

	/**
	 * Before API 23 there is no runtime grant for writing settings, so the check always passes
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	@Override
	public void onClick(View view)
	{
		if ( view == null ) return;

		switch ( view.getId() ) {

		// Play hands the activity's playlist to the service each time and sends whatever index the
		// playlist reports as current, or 0 without a playlist.
		case R.id.play:
			if ( audioService != null ) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.elmemex.lagupapualengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
				intent.putExtra("com.elmemex.lagupapualengkap.extra.PLAYER_TYPE", 0);
				startService(intent);
				eventName();
				getActivityTitleForAnalytics();
			}
			break;

		case R.id.pause:
			if ( audioService != null ) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case R.id.stop:
			if ( audioService != null ) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case R.id.prev:
			// Only the service's own playlist is skipped through the service; otherwise the
			// selection moves locally and the list is redrawn so the new highlight shows.
			if ( isSamePlaylist() ) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else {
				// Not the service's playlist: just move the selection so the list updates
				if ( playlist != null ) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

		case R.id.next:
			if ( isSamePlaylist() ) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else {
				// Not the service's playlist: just move the selection so the list updates
				if ( playlist != null ) {
					playlist.moveToNext( Playlist.SkipSource.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

		// Toggles between SEQUENTIAL and SHUFFLE using the persisted mode and shows the matching
		// toast.
		case R.id.indicator_shuffle:
			if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			}
			else {
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
			break;

		// Each press steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
		// step.
		case R.id.indicator_repeat:
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch ( repeatMode ) {
			case OFF:
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
				break;
			case ONE_TRACK:
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
				break;
			case ALL_TRACKS:
				setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
				break;
			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	// Dialogs

	static final int INFO_DIALOG = 2, GETTING_INFO_DIALOG = 3;
	/**
	 * True while the info dialog is open; saved in the bundle and cleared by the dialog's OK and
	 * cancel listeners.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog, restored after recreation and reset to 0 for each newly
	 * fetched track.
	 */
	int trackInfoScrollY;

	/**
	 * Pending state is cleared at once, but the dialog work is posted to the handler: the progress
	 * dialog is removed, the fields are filled and the info dialog is shown with its scroll back
	 * at the top.
	 */
	void showTrackInfo( final AudioItem item, final AudioData parsed ) {
		pendingTask = null;
		pendingItem = null;
		if ( handler != null ) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio374172.this.removeDialog(GETTING_INFO_DIALOG);
					setTrackInfo( item, parsed );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio374172.this.showDialog(INFO_DIALOG);
					Audio374172.this.isNewTrackInfo( item.uri );
				}
			});
		}
	}

	/**
	 * The steps of showTrackInfo for the track info helpers: the pending task and item are
	 * dropped.
	 */
	static void clearTrackInfo( Audio374172 owner ) {
		// Clears the same two fields as showTrackInfo, without touching any dialog.
		owner.pendingTask = null;
		owner.pendingItem = null;
	}

	/**
	 * Puts the track info fields into the views of a dialog made before; showDialog fills a new
	 * one. A section whose text is null or empty is hidden.
	 */
	static void applyTrackInfo( Audio374172 owner ) {
		View view = owner.trackInfoView;
		if ( view == null ) return;
		TextView titleText = (TextView) view.findViewById( R.id.title_text );
		titleText.setText( owner.trackTitle != null && owner.trackTitle.length() > 0 ? owner.trackTitle : owner.getString( R.string.track_has_no_title ) );
		// texts and sections are parallel: entry i of texts fills row i, whose third id is the
		// text view; all three views of a row take the same visibility.
		String[] texts = { owner.trackArtist, owner.trackAlbum, owner.trackYear, owner.trackShoutcast, owner.trackDescription };
		int[][] sections = {
			{ R.id.artist_heading, R.id.artist_line, R.id.artist_text },
			{ R.id.album_heading, R.id.album_line, R.id.album_text },
			{ R.id.year_heading, R.id.year_line, R.id.year_text },
			{ R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text },
			{ R.id.description_heading, R.id.description_line, R.id.description_text } };
		for ( int i = 0; i < texts.length; i++ ) {
			int visibility = texts[i] != null && texts[i].length() > 0 ? View.VISIBLE : View.GONE;
			for ( int id : sections[i] ) view.findViewById( id ).setVisibility( visibility );
			( (TextView) view.findViewById( sections[i][2] ) ).setText( texts[i] );
		}
	}

	/**
	 * The dialog opens scrolled to the top.
	 */
	static void resetTrackInfoView( Audio374172 owner ) {
		// Only the stored offset changes; a dialog already shown keeps its scroll until the next
		// prepare.
		owner.trackInfoScrollY = 0;
	}

	/**
	 * Data counts as present only when it is non-null and not the AudioData.empty() instance,
	 * since the check compares references. A song title is added after two line separators, so
	 * item "A" with song "B" gives "A", blank line, "B". The status line reads online when
	 * streamStatus is non-zero.
	 */
	private void setTrackInfo( AudioItem item, AudioData parsed ) {
		if ( parsed != null && parsed != AudioData.empty() ) {
			String eol = System.getProperty("line.separator");
			if ( parsed.getSongTitle().length() > 0 ) {
				trackTitle = item.title + eol + eol + parsed.getSongTitle();
			}
			else {
				trackTitle = item.title;
			}

			trackShoutcast = getString( parsed.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + eol +
					getString( R.string.metadata_current_listeners, parsed.currentListeners, parsed.uniqueListeners ) + eol +
					getString( R.string.metadata_peak_listeners, parsed.peakListeners ) + eol +
					getString( R.string.metadata_max_listeners, parsed.maxListeners ) + eol +
					getString( R.string.metadata_bitrate, parsed.bitrate );
		}
		else {
			trackTitle = item.title;
			trackShoutcast = "";
		}
		// Artist, album and year are always blanked, so onPrepareDialog hides those sections; the
		// description comes from the item.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Returns true if the url is not the last one that failed to give track info.
	 */
	private boolean isNewTrackInfo( String url ) {
		// A null URL never counts as new.
		return url != null && ! url.equals( lastTrackInfoUrl );
	}

	/**
	 * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState. The progress dialog's cancel stops a running task and removes the
	 * dialog, so the next showDialog builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog;
		switch(id) {
		case INFO_DIALOG:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder( this )
				.setCancelable(true).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick( DialogInterface dialog, int which ) {
						Audio374172.this.showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel( DialogInterface dialog ) {
						Audio374172.this.showingTrackInfo = false;
					}
				})
				.create();
			break;
		case GETTING_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage( getString(R.string.getting_track_info) );
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel( DialogInterface cancelledDialog ) {
					if ( pendingTask != null ) {
						pendingTask.cancel( true );
						pendingTask = null;
						pendingItem = null;
						removeDialog( GETTING_INFO_DIALOG );
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog( id );
			break;
		}

		return dialog;
	}

	/**
	 * Runs before each showing. For the info dialog it fills the sections like applyTrackInfo but
	 * null-checks every view; for the progress dialog it starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );

		switch(id) {
		case INFO_DIALOG:
			if ( ! showingTrackInfo || trackInfoView == null ) break;
			TextView trackTitleText;
			trackTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if ( trackTitleText != null ) {
				if ( trackTitle != null && trackTitle.length() > 0 ) {
					trackTitleText.setText(trackTitle);
				}
				else {
					trackTitleText.setText(getString(R.string.track_has_no_title));
				}
			}
			View heading;
			View lineView;
			TextView text;
			heading = trackInfoView.findViewById(R.id.artist_heading);
			lineView = trackInfoView.findViewById(R.id.artist_line);
			text = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if ( trackArtist != null && trackArtist.length() > 0 ) {
				if ( heading != null ) heading.setVisibility(View.VISIBLE);
				if ( lineView != null ) lineView.setVisibility(View.VISIBLE);
				if ( text != null ) {
					text.setText(trackArtist);
					text.setVisibility(View.VISIBLE);
				}
			}
			else {
				if ( heading != null ) heading.setVisibility(View.GONE);
				if ( lineView != null ) lineView.setVisibility(View.GONE);
				if ( text != null ) text.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			text = (TextView) trackInfoView.findViewById(R.id.album_text);
			if ( trackAlbum != null && trackAlbum.length() > 0 ) {
				if ( heading != null ) heading.setVisibility(View.VISIBLE);
				if ( lineView != null ) lineView.setVisibility(View.VISIBLE);
				if ( text != null ) {
					text.setText(trackAlbum);
					text.setVisibility(View.VISIBLE);
				}
			}
			else {
				if ( heading != null ) heading.setVisibility(View.GONE);
				if ( lineView != null ) lineView.setVisibility(View.GONE);
				if ( text != null ) text.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			text = (TextView) trackInfoView.findViewById(R.id.year_text);
			if ( trackYear != null && trackYear.length() > 0 ) {
				if ( heading != null ) heading.setVisibility(View.VISIBLE);
				if ( lineView != null ) lineView.setVisibility(View.VISIBLE);
				if ( text != null ) {
					text.setText(trackYear);
					text.setVisibility(View.VISIBLE);
				}
			}
			else {
				if ( heading != null ) heading.setVisibility(View.GONE);
				if ( lineView != null ) lineView.setVisibility(View.GONE);
				if ( text != null ) text.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if ( trackShoutcast != null && trackShoutcast.length() > 0 ) {
				if ( heading != null ) heading.setVisibility(View.VISIBLE);
				if ( lineView != null ) lineView.setVisibility(View.VISIBLE);
				if ( text != null ) {
					text.setText(trackShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			}
			else {
				if ( heading != null ) heading.setVisibility(View.GONE);
				if ( lineView != null ) lineView.setVisibility(View.GONE);
				if ( text != null ) text.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			text = (TextView) trackInfoView.findViewById(R.id.description_text);
			if ( trackDescription != null && trackDescription.length() > 0 ) {
				if ( heading != null ) heading.setVisibility(View.VISIBLE);
				if ( lineView != null ) lineView.setVisibility(View.VISIBLE);
				if ( text != null ) {
					text.setText(trackDescription);
					text.setVisibility(View.VISIBLE);

					// The scroll is posted so it runs after the new text has been laid out; an
					// immediate scrollTo could fall short of the saved offset.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if ( scrollView != null ) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if ( heading != null ) heading.setVisibility(View.GONE);
				if ( lineView != null ) lineView.setVisibility(View.GONE);
				if ( text != null ) text.setVisibility(View.GONE);
			}
			break;
		case GETTING_INFO_DIALOG:
			if ( pendingItem != null ) {
				AudioItem item = pendingItem;
				// Streams are fetched by StreamInfoTask unless their URL equals lastTrackInfoUrl,
				// in which case the dialog is shown with empty data straight away.
				if ( item.type.isStream() ) {
					if ( isNewTrackInfo( item.uri ) ) {
						pendingItem = item;
						StationInfoCallback streamCallback = new StationInfoCallback( this, item );
						StreamInfoTask task = new StreamInfoTask( streamCallback );
						pendingTask = task;
						task.execute( item.uri );
					}
					else {
						showTrackInfo( item, AudioData.empty() );
					}
				}
				else {
					pendingItem = item;
					MetadataCallback callback = new MetadataCallback( this, item );
					// Asset tracks are opened as file descriptors relative to the playlist folder
					// when one is set; folder "music" and uri "a.mp3" open "music/a.mp3". Other
					// tracks are read by URI.
					if ( item.isAsset() ) {
						AssetMetadataTask task = new AssetMetadataTask( callback );
						pendingTask = task;
						try {
							String assetName = item.uri;
							if ( playlist != null && playlist.folder != null && ! "".equals( playlist.folder ) ) assetName = playlist.folder + "/" + assetName;
							AssetFileDescriptor afd = getAssets().openFd(assetName);
							task.execute(afd);
						}
						catch ( IOException e ) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if ( handler != null ) {
								handler.post( new AssetErrorRunnable( this, item ) );
							}
						}
					}
					else {
						AudioMetadataTask task = new AudioMetadataTask( callback );
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			}
			else {
				// Without a pending item, NoItemRunnable is posted through the handler.
				if ( handler != null ) {
					handler.post( new NoItemRunnable( this ) );
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Code 50 returns from the write-settings screen. If the grant now holds and a request is
	 * pending, the storage permission step runs; if not, the pending request is dropped.
	 */
	@Override
	protected void onActivityResult( int requestCode, int result, Intent intent )
	{
		if ( requestCode == 50 ) {
			if ( canWriteSettings() ) {
				if ( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult( requestCode, result, intent );
	}

	/**
	 * A missing telephony service counts as a phone; only PHONE_TYPE_NONE rules it out.
	 */
	private boolean isPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The checks run in order: external storage mounted, playlist present, valid index, not a
	 * stream, and for ringtones a phone. Each failure shows its own toast; a passing track goes to
	 * SetRingtoneService with its folder and sound type.
	 */
	private void setAsRingtone( int position, int type ) {
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
			if ( playlist != null ) {
				AudioItem item;
				if ( playlist.isValidIndex( position ) ) {
					item = playlist.getItem( position );
				}
				else {
					item = null;
				}
				if ( item != null ) {
					if ( item.type.isStream() ) {
						Toast.makeText(this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( type ) ), Toast.LENGTH_LONG).show();
						return;
					}
					if ( ! isPhone() && type == RingtoneManager.TYPE_RINGTONE ) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.elmemex.lagupapualengkap.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.elmemex.lagupapualengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.elmemex.lagupapualengkap.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type ) ), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only alarm, ringtone and notification have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName( int type ) {
		if ( type != RingtoneManager.TYPE_ALARM ) {
			switch ( type ) {
				case RingtoneManager.TYPE_RINGTONE:
					return getString( R.string.ringtone );
				case RingtoneManager.TYPE_NOTIFICATION:
					return getString( R.string.notification_sound );
				default:
					throw new IllegalArgumentException( "Invalid type: " + type );
			}
		}
		return getString( R.string.alarm_sound );
	}

	/**
	 * Details follow the title in brackets, joined by commas: title "Song", artist "X" and album
	 * "Y" give "Song (X, Y)". A web URL is appended after a space; with no title the URI is used.
	 * The result is always wrapped in the listening_to string.
	 */
	private String describeTrack( AudioItem item ) {
		String message = "";
		if ( item != null ) {
			String title = item.title;
			if ( title != null && title.length() > 0 ) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if ( hasArtist || hasAlbum || hasYear ) {
					String details = title + " (";
					if ( hasArtist ) {
						details = details + artist;
						if ( hasAlbum ) details = details + ", " + album;
						if ( hasYear ) details = details + ", " + year;
					}
					else if ( hasAlbum ) {
						details = details + album;
						if ( hasYear ) details = details + ", " + year;
					}
					else if ( hasYear ) {
						details = details + year;
					}
					title = details + ")";
				}
				message = item.hasWebUrl() ? ( title.length() > 0 ? title + " " : title ) + item.uri : title;
			}
			else {
				String url = item.uri;
				if ( url != null && url.length() > 0 ) {
					message = item.uri;
				}
			}
		}
		return getString( R.string.listening_to, message );
	}

	/**
	 * Until the menu item exists, the request is only remembered in refreshPending for
	 * onCreateOptionsMenu to replay.
	 */
	private void startRefreshSpin() {
		if ( refreshItem != null ) {
			MenuItemCompat.expandActionView( refreshItem );
			refreshPending = false;
			return;
		}
		refreshPending = true;
	}

	/**
	 * Clears refreshPending too, so a spin requested before the menu existed will not start later.
	 */
	private void stopRefreshSpin() {
		if ( refreshItem != null ) {
			MenuItemCompat.collapseActionView( refreshItem );
		}
		refreshPending = false;
	}

	/**
	 * The seek bar is looked up again on each call. When the service plays this playlist, the bar,
	 * times, title, updater and seek listener are set from it; otherwise everything resets to the
	 * no-track state and the list is redrawn.
	 */
	private void refreshNowPlayingUi() {
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null ) {
			if ( audioService != null && isSamePlaylist() ) {
				seekBar.setEnabled( true );
				if ( audioService.isTrackLoaded() ) {
					seekBar.setMax( audioService.getDuration() );
					// The title is taken from the service only when the view was just looked up,
					// or no title or the no_track text is showing, so a message from a broadcast
					// is not overwritten.
					if ( titleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) ) {
						setTrackTitle( audioService.getNowPlayingText() );
					}
					int position = audioService.getCurrentPosition();
					if ( position != -1 ) {
						seekBar.setProgress( position );
						setCurrentTime( TimeFormat.format( position ) );
					}
					else {
						seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
					}
					int duration = audioService.getDuration();
					if ( duration != -1 ) {
						setTotalTime( TimeFormat.format( duration ) );
					}
					else {
						setTotalTime( "0:00" );
					}
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed( progressUpdater, 1000L );
					}
				}
				else {
					seekBar.setProgress( 0 );
				}
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged( SeekBar bar, int progress, boolean fromUser ) {
						// Only user drags seek, and only on this same playlist; the elapsed label
						// follows the thumb either way.
						if ( fromUser && audioService != null ) {
							if ( isSamePlaylist() ) {
								audioService.seekTo( progress );
							}
							setCurrentTime( formatTime( progress ) );
						}
					}

					@Override
					public final void onStartTrackingTouch( SeekBar bar ) {}

					@Override
					public final void onStopTrackingTouch( SeekBar bar ) {}
				});
				updatePlayPauseButtons( audioService.isPlaying() );
				return;
			}
			seekBar.setEnabled( false );
			seekBar.setProgress( 0 );
			updatePlayPauseButtons( false );
			setCurrentTime( "0:00" );
			setTotalTime( "0:00" );
			setTrackTitle( getString( R.string.no_track ) );
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand the playlist instead.
	 */
	private void loadPlaylist( long maxAgeMillis ) {
		Intent intent = new Intent( "com.elmemex.lagupapualengkap.Audio374172.PlaylistManager.action.LOAD", null, this, Audio374172_PlaylistManager.class );
		intent.putExtra( "com.elmemex.lagupapualengkap.PlaylistManager.extra.FILENAME", "Audio374172_playlist.json" );
		intent.putExtra( "com.elmemex.lagupapualengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( intent );
	}

	/**
	 * The playlist reaches the manager through its static setCurrentPlaylist slot, the same slot
	 * expandPlaylist fills and the receivers read back.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent( "com.elmemex.lagupapualengkap.Audio374172.PlaylistManager.action.SAVE", null, this, Audio374172_PlaylistManager.class );
		intent.putExtra( "com.elmemex.lagupapualengkap.PlaylistManager.extra.FILENAME", "Audio374172_playlist.json" );
		Audio374172_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	/**
	 * Pause shows only while playing this same playlist, so exactly one of the two buttons is
	 * visible when both exist.
	 */
	private void updatePlayPauseButtons( boolean playing ) {
		boolean showPause = playing && isSamePlaylist();
		if ( playButton == null ) playButton = (ImageButton) findViewById( R.id.play );
		if ( playButton != null ) {
			if ( showPause ) {
				playButton.setVisibility( View.GONE );
			}
			else {
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if ( pauseButton == null ) pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( pauseButton != null ) {
			if ( showPause ) {
				pauseButton.setVisibility( View.VISIBLE );
				return;
			}
			pauseButton.setVisibility( View.GONE );
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the accent color; every other mode sets the
	 * shuffle drawable with the tint color.
	 */
	private void updateShuffleIcon( Playlist.ShuffleMode mode ) {
		ImageButton button = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( button != null ) {
			switch ( mode ) {
				case SEQUENTIAL:
					button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					button.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
					return;
				case SHUFFLE:
					button.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					return;
				default:
					button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					button.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the accent
	 * color and OFF with the tint.
	 */
	private void updateRepeatIcon( Playlist.RepeatMode mode ) {
		ImageView view = (ImageView) findViewById( R.id.indicator_repeat );
		if ( view != null ) {
			switch ( mode ) {
				case OFF:
					view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					view.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
					return;
				case ONE_TRACK:
					view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					view.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					return;
				case ALL_TRACKS:
					view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					view.setColorFilter( ThemeAttributes.getColor( this, R.attr.colorPrimary ) );
					view.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					return;
				default:
					view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					view.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so a quick second message replaces the text on screen rather than
	 * queueing another toast.
	 */
	private void showToast( String message ) {
		if ( message != null && message.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null ) {
				toast.setText( message );
				toast.show();
			}
		}
	}

	private void setTotalTime( String time ) {
		if ( totalTimeView == null ) {
			totalTimeView = (TextView) findViewById( R.id.time_total );
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText( time );
		}
	}

	private void setCurrentTime( String time ) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText( time );
		}
	}

	/**
	 * statusText is stored even when the view is missing; it is saved in the bundle and compared
	 * against the no_track text elsewhere.
	 */
	private void setTrackTitle( String title ) {
		statusText = title;
		if ( titleView == null ) {
			titleView = (TextView) findViewById( R.id.track_title );
		}
		if ( titleView != null ) {
			titleView.setText( title );
		}
	}

	/**
	 * The label is forced visible because the blinker may have stopped while it was hidden.
	 */
	private void stopBlinking() {
		if ( blinker != null && currentTimeView != null ) {
			blinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise the answer
	 * comes from the file system.
	 */
	private boolean isCacheFileExisting( String filename ) {
		return cacheService != null && filename != null && filename.length() > 0 && new File( cacheService.getCacheFilePath( filename ) ).exists();
	}

	private static String formatTime( int time ) {
		return TimeFormat.format( time );
	}

	/**
	 * Looks up the seek bar if it was dropped in onStop, so a Stopped broadcast still resets the
	 * bar.
	 */
	private void resetProgress() {
		if ( seekBar == null ) {
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		}
		if ( seekBar != null ) {
			seekBar.setProgress( 0 );
		}
		setCurrentTime( "0:00" );
	}

	private void startBlinking() {
		if ( blinker != null ) {
			blinker.start();
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist( Playlist loaded ) {
		// The receivers have already put the loaded list in the playlist field, so isIdentical
		// compares against it. A service list that is neither identical nor the same playlist is
		// left alone and nothing is handed over.
		if ( audioService != null && loaded != null ) {
			Playlist current = audioService.getPlaylist();
			if ( current != null ) {
				Playlist.isDebugEnabled();
				if ( ! current.isIdentical( playlist ) ) {
					if ( ! current.isSamePlaylist( loaded ) ) {
						return;
					}
					// The service's index is kept only if it points at the item the service plays;
					// otherwise that item is looked up in the loaded list by item, then by URI. An
					// index not valid there leaves the loaded list's own selection.
					int index = current.getCurrentIndex();
					if ( index == -1 || ! AudioItem.areEqual( current.getItem( index ), audioService.getCurrentItem() ) ) {
						AudioItem item = audioService.getCurrentItem();
						if ( item != null ) {
							index = loaded.indexOf( item );
							if ( index == -1 ) {
								index = loaded.indexOf( item.uri );
							}
						}
						else {
							index = -1;
						}
					}
					if ( loaded.isValidIndex( index ) ) {
						loaded.setCurrentIndex( index );
					}
				}
				// The loaded list takes the service's state; with no service playlist it is handed
				// over without a state copy.
				loaded.state = audioService.getState();
			}
			audioService.setPlaylist( loaded );
			audioService.playerType = 0;
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon( getShuffleMode() );
		updateRepeatIcon( getRepeatMode() );
	}

	@Override
	protected void onUserLeaveHint() {}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( ! "com.elmemex.lagupapualengkap.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
				"com.elmemex.lagupapualengkap.SetRingtoneService.ERROR".equals( action );
			}
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's playlist and reapply the persisted
	 * modes, so preferences win over the file. PLAYLIST_NOT_LOADED triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "com.elmemex.lagupapualengkap.Audio374172.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				boolean updateService = true;
				// Decided before the playlist is replaced: the service is updated only if bound
				// and its playlist is null or the same playlist as the old one.
				if ( audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist( playlist ) ) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio374172_PlaylistManager.getCurrentPlaylist();
				if ( loaded != null ) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );
					refreshAdapter();
					updateModeIcons();
					// A loaded list is saved back to the file; the expanded branch skips this
					// because the manager saved it already.
					savePlaylistToFile();
					if ( updateService ) {
						audioService.setPlaylist( playlist );
						audioService.playerType = 0;
					}
					refreshNowPlayingUi();
					if ( audioService != null && isSamePlaylist() && audioService.getState() == AudioService.State.Paused ) {
						startBlinking();
					}
				}
				return;
			}
			if ( "com.elmemex.lagupapualengkap.Audio374172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				expandPlaylist();
				return;
			}
			if ( "com.elmemex.lagupapualengkap.Audio374172.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				boolean updateService = true;
				if ( audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist( playlist ) ) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio374172_PlaylistManager.getCurrentPlaylist();
				if ( loaded != null ) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );
					refreshAdapter();
					updateModeIcons();
					if ( updateService ) {
						audioService.setPlaylist( playlist );
						audioService.playerType = 0;
					}
				}
				stopRefreshSpin();
				return;
			}
			// PLAYLIST_SAVED needs no handling. An ERROR status name is parsed with valueOf, so an
			// unknown name throws; only ERROR_EXPANDING changes anything, by stopping the spin.
			if ( ! "com.elmemex.lagupapualengkap.Audio374172.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
					&& "com.elmemex.lagupapualengkap.Audio374172.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				String status = intent.getStringExtra( "com.elmemex.lagupapualengkap.PlaylistManager.extra.STATUS" );
				if ( status != null ) {
					switch ( PlaylistStatus.valueOf( status ) ) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
		}
	}

	/**
	 * Ignores every broadcast while the service plays a different playlist or either side is
	 * missing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( ! isSamePlaylist() ) {
				return;
			}
			if ( "com.elmemex.lagupapualengkap.broadcast.STATE_CHANGED".equals( action ) ) {
				String state = intent.getStringExtra( "com.elmemex.lagupapualengkap.extra.STATE" );
				intent.getIntExtra( "com.elmemex.lagupapualengkap.extra.PLAYER_TYPE", 0 );
				// The STATE extra must be present and name a State constant. A missing
				// value makes valueOf throw, and an unknown one throws too.
				switch ( AudioService.State.valueOf( state ) ) {
					// Preparing shows the pause button early and resets progress; Stopped blanks
					// the title unless it already shows no_track; Playing refreshes fully, which
					// restarts the updater; Paused starts the blink.
					case Preparing:
						if ( audioService != null ) {
							setTrackTitle( audioService.getNowPlayingText() );
						}
						updatePlayPauseButtons( true );
						stopBlinking();
						if ( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons( false );
						stopBlinking();
						if ( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) ) {
							setTrackTitle( "" );
						}
						break;
					case Playing:
						refreshNowPlayingUi();
						updatePlayPauseButtons( true );
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons( false );
						startBlinking();
						break;
					default:
						break;
				}
				// Every state change redraws the list so row highlights follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ( "com.elmemex.lagupapualengkap.broadcast.POSITION_CHANGED".equals( action ) ) {
				if ( seekBar != null ) {
					// A missing SEEK_POSITION extra reads as 0; the bar is left alone if it was
					// dropped in onStop.
					int position = intent.getIntExtra( "com.elmemex.lagupapualengkap.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					setCurrentTime( formatTime( position ) );
				}
				return;
			}
			if ( "com.elmemex.lagupapualengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				String text = intent.getStringExtra( "com.elmemex.lagupapualengkap.extra.NOW_PLAYING_TEXT" );
				// An empty or missing text shows no_track. While the service is stopped and a real
				// title is showing, the new text is replaced by an empty string.
				if ( text != null && text.length() != 0 ) {
					if ( audioService != null && audioService.getState() == AudioService.State.Stopped
							&& statusText != null && ! statusText.equals( getString( R.string.no_track ) ) ) {
						text = "";
					}
				}
				else {
					text = getString( R.string.no_track );
				}
				setTrackTitle( text );
				return;
			}
			// TRACK_CHANGED is filtered in but handled by no branch; an ERROR broadcast shows its
			// message as the title when one is present.
			if ( ! "com.elmemex.lagupapualengkap.broadcast.TRACK_CHANGED".equals( action )
					&& "com.elmemex.lagupapualengkap.broadcast.ERROR".equals( action ) ) {
				String errorMessage = intent.getStringExtra( "com.elmemex.lagupapualengkap.extra.ERROR_MESSAGE" );
				if ( errorMessage != null ) {
					setTrackTitle( errorMessage );
				}
			}
		}
	}

	// Brings the cache state of every playlist item in line with the files on disk and the player state
	final class CacheStatusTask extends AsyncTask {
		Audio374172 activity;

		/**
		 * Redraws the list only when the background pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute( Object result ) {
			Boolean changed = (Boolean) result;
			if ( ! isCancelled() && changed && activity.recyclerView != null ) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground( Object[] params ) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if ( currentPlaylist != null && activity.cacheService != null ) {
				boolean storageAvailable = DeviceState.isStorageMounted();
				boolean online = ConnectivityChecker.isConnected();
				if ( activity.audioService != null ) {
					boolean samePlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					// The pass stops early once cancelled, as onStop does. Cached entries whose
					// file or storage is gone lose the flag; DOWNLOADED entries are flagged when
					// the file exists, else reset to NONE.
					for ( int i = 0; i < size && ! isCancelled(); i++ ) {
						AudioItem item = activity.playlist.getItem( i );
						if ( item != null ) {
							String url = item.uri;
							boolean isPlayingItem = item.matches( playingItem );
							if ( activity.cacheService.isTracked( url ) ) {
								CacheItem cacheItem = activity.cacheService.getItem( url );
								if ( cacheItem.cached ) {
									if ( ! ( storageAvailable && activity.isCacheFileExisting( cacheItem.fileName ) ) ) {
										activity.cacheService.setFlag( url, false );
										changed = true;
									}
								}
								else if ( cacheItem.status == CacheItem.Status.DOWNLOADED ) {
									if ( storageAvailable && activity.isCacheFileExisting( cacheItem.fileName ) ) {
										activity.cacheService.setFlag( url, true );
									}
									else {
										activity.cacheService.setStatus( url, CacheItem.Status.NONE );
									}
									changed = true;
								}
								CacheItem.Status state = cacheItem.status;
								// QUEUED items are downloaded when online; PLAYING or STREAMING
								// marks on anything but the service's current item become STOPPED.
								if ( online && state == CacheItem.Status.QUEUED ) {
									if ( item.isCacheable() && ! item.type.isStream() ) {
										activity.cacheService.download( item.uri );
									}
								}
								else if ( ( state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING ) && ( ! samePlaylist || ! isPlayingItem ) ) {
									activity.cacheService.setStatus( url, CacheItem.Status.STOPPED );
									changed = true;
								}
							}
							// The playing item is marked STREAMING or PLAYING, or PAUSED when
							// paused; a stopped player skips it with continue.
							if ( samePlaylist && isPlayingItem ) {
								if ( activity.audioService.isPlaying() ) {
									if ( activity.audioService.isStreaming() ) {
										activity.cacheService.setStatus( url, CacheItem.Status.STREAMING );
									}
									else {
										activity.cacheService.setStatus( url, CacheItem.Status.PLAYING );
									}
								}
								else {
									if ( ! activity.audioService.isPaused() ) {
										continue;
									}
									activity.cacheService.setStatus( url, CacheItem.Status.PAUSED );
								}
								changed = true;
							}
						}
					}
				}
				else {
					// Without the playback service, only the cache flags are reconciled with the
					// files on disk.
					int size = activity.playlist.size();
					changed = false;
					for ( int i = 0; i < size && ! isCancelled(); i++ ) {
						AudioItem item = activity.playlist.getItem( i );
						if ( item != null ) {
							String url = item.uri;
							if ( activity.cacheService.isTracked( url ) ) {
								CacheItem cacheItem = activity.cacheService.getItem( url );
								if ( cacheItem.cached ) {
									if ( storageAvailable && activity.isCacheFileExisting( cacheItem.fileName ) ) {
										continue;
									}
									activity.cacheService.setFlag( url, false );
								}
								else {
									if ( cacheItem.status != CacheItem.Status.DOWNLOADED ) {
										continue;
									}
									if ( storageAvailable && activity.isCacheFileExisting( cacheItem.fileName ) ) {
										activity.cacheService.setFlag( url, true );
									}
									else {
										activity.cacheService.setStatus( url, CacheItem.Status.NONE );
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The result travels to onPostExecute as a boxed Boolean.
			return new Boolean( changed );
		}

		@Override
		protected final void onCancelled() {}
	}
}

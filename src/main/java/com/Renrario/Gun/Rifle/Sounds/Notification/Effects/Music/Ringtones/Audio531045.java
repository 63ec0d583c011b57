/*
 * Shows a list of tracks and drives a bound playback service by sending it start-service intents,
 * while a bound cache service records which tracks are downloaded. The list is built from resource
 * arrays, or loaded or expanded by a separate playlist manager service, whose local broadcasts
 * swap in the new playlist, hand it to the playback service and refresh the adapter. Broadcasts
 * from the playback service update the seek bar, time labels, title and play/pause buttons, but
 * only while the service's playlist matches this activity's. Context-menu actions download,
 * cancel, delete, reset position, show track info dialogs, share, or set a track as ringtone,
 * notification or alarm sound after a chain of permission checks.
 */
package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.AlarmManager;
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
import android.content.res.Resources;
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
import android.support.v7.app.AlertDialog;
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

import com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioService.PlaybackState;
import com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.CacheItem.Status;
import com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Playlist.RepeatMode;
import com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for every control button and as the track adapter's item-click and
 * context-menu listener. The fields below cache views, hold the two service references and keep
 * the state that must survive between lifecycle callbacks.
 */
public class Audio531045 extends AndromoActivity implements
		View.OnClickListener, TrackListAdapter.ItemClickListener,
		TrackListAdapter.ItemContextMenuListener {

	/**
	 * Cache key that the cache service is switched to on connect; the older per-activity cache
	 * file is merged into it.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Playlist file name passed to the manager service for load, save and expand, and inside the
	 * load intent attached to download-then-play requests.
	 */
	private static final String PLAYLIST_FILENAME = "Audio531045_playlist.json";

	/**
	 * Ids for the legacy showDialog API: the info dialog shows the gathered fields, and the
	 * progress dialog's prepare step is what starts the info fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean enabledByDefault = true;
	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle. It is saved in the bundle and compared with the "no track"
	 * string to decide whether a new title may replace it.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from bindService's return value in onStart and set true again on connect; onStop unbinds
	 * only when it is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A new task is created on each cache-service connect and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog for the info dialog and filled in onPrepareDialog from the
	 * trackInfo fields below.
	 */
	private View trackInfoView;
	/**
	 * The dialog's scroll offset and texts are kept in fields so that the dialog can be rebuilt
	 * after recreation; all are written to and read from the instance bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. When it is restored from the bundle, the saved playlist is
	 * requested with a maximum age of 0 instead of one day.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose remote info came back empty. That stream is not queried
	 * again; it gets the empty info directly.
	 */
	volatile String lastBadHtml;
	/**
	 * True when a saved playlist exists. It enables the refresh action, saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification. It is cleared once the
	 * auto-play decision has run, either in onServiceConnected or in refreshAdapter, whichever
	 * first has both a playlist and the service.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshMenuItem exists only after the options menu is built. A spinner requested earlier is
	 * remembered in startProgressWhenReady and started in onCreateOptionsMenu.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSyncTask cacheTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 until onCreate finds this class in activity_000_classes; the share fallback uses it
	 * to look up the activity title.
	 */
	int activityClassIndex = -1;
	/**
	 * Hold the action number (1 ringtone, 2 notification, 3 alarm) and track index while
	 * permissions are requested. They are reset to -1 when the action completes or is refused.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from the stream preferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Defaults until applyToolbarTheme computes them. activeColor tints the transport controls;
	 * accentColor tints the shuffle and repeat indicators when those modes are off.
	 */
	private int activeColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * bindRequested stops onStart from binding a second time while a bind is still pending; onStop
	 * clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareInActionBar = true;
	private boolean titleShown = false;
	/**
	 * Used to post dialog changes from task callbacks so they run as separate messages on this
	 * handler's thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" launch extra; -1 means no specific track was requested.
	 */
	private int pendingAutoPlayTrack = -1;

	/**
	 * On connect it takes the service from the binder's weak-style reference, refreshes the
	 * controls, and reconciles playlists. A service with no tracks receives this activity's list;
	 * a service holding a matching list replaces the activity's list, so both then share one
	 * object.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.reference.get();
			serviceBound = true;
			// Runs before the reconciliation below because it depends on isPlayingCurrentPlaylist,
			// which compares the two lists as they stand at connect time.
			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == PlaybackState.Paused) {
				startTitleBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					/*
					 * The service has no tracks yet, so give it this
					 * activity's playlist.
					 */
					audioService.setPlaylist(playlist);
					// startIndex is reset to 0 and start-paused is cleared here, as at every other
					// point where the service is given a playlist.
					audioService.startIndex = 0;
					audioService.setStartPaused(false);
				} else if (playlist.matches(servicePlaylist)) {
					/*
					 * Adopt the service's copy of the same playlist and show
					 * its items in the list.
					 */
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setStartPaused(false);
					// The adapter is pointed at the service's object so list redraws reflect the
					// service's current index and state.
					TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A track named by the launch intent plays here without the idle check that
				// refreshAdapter applies, and both auto-play flags are then cleared.
				if (pendingAutoPlayTrack >= 0) {
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// As in refreshAdapter, track 0 starts only when the service is idle, or
					// paused on another playlist, so opening the screen interrupts no playback.
					if (audioService.isIdle() || (audioService.isPaused()
							&& playlist.matches(servicePlaylist) == false)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			// Indicators are refreshed after connect because getShuffleMode and getRepeatMode can
			// fall back to the service's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect it makes AUDIO_CACHE_FILENAME the current cache, merges the old per-activity
	 * cache file if one exists, then starts a CacheSyncTask to reconcile list states with files
	 * and playback.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.reference.get();
			cacheServiceBound = true;

			// Switch the cache service over to this activity's cache file
			if (AUDIO_CACHE_FILENAME.length() > 0) {
				if (audioCacheService.cache != null) {
					// If a different cache is already open, it is saved and closed before
					// switching; with no current key, setCurrentCache is called with true instead
					// of false.
					if (!AUDIO_CACHE_FILENAME.equals(audioCacheService.currentKey)) {
						if (audioCacheService.currentKey == null || audioCacheService.currentKey.length() <= 0) {
							audioCacheService.setCurrentCache(AUDIO_CACHE_FILENAME, true);
						} else {
							audioCacheService.startSaving(audioCacheService.currentKey);
							audioCacheService.closeCache(audioCacheService.currentKey);
							audioCacheService.setCurrentCache(AUDIO_CACHE_FILENAME, false);
						}
					}
				} else {
					audioCacheService.setCurrentCache(AUDIO_CACHE_FILENAME, false);
				}
			}

			// Merge the old per-activity cache into the current one
			String oldCacheFilename = "Audio531045_cache.dat";
			// The merge runs only when the old file is present and is not itself the current key.
			// The loader service is asked to merge it into the current cache and delete it.
			if (oldCacheFilename.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, oldCacheFilename)
					&& !oldCacheFilename.equals(audioCacheService.currentKey)) {
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME",
						oldCacheFilename);
				intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE",
						true);
				audioCacheService.startService(intent);
			}

			// Reconcile the list's cache states with the files and the player
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio531045.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheTask = null;
		}
	};

	/**
	 * Each run flips the current-time label between visible and invisible, so repeated runs make
	 * it blink while playback is paused.
	 */
	private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				int visibility = titleShown ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				titleShown = !titleShown;
			}
		}
	});

	/**
	 * Reads the service position once a second. It reposts itself only while the service is
	 * playing, so the loop ends by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int position = audioService.getPosition();
			// A position of -1 shows "0:00", and the progress value -1 is clamped by the seek bar
			// to its minimum.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio531045_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether a parent activity can be reached, passing "material" as
		// the second argument.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * An rgb of -1 means no swatch colour, and the controls keep their background; the theme is
	 * still applied with the given image colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int imageHsl) {
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(imageHsl);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls and list, restores state, decides whether to auto-play, then obtains a
	 * playlist: from the manager if it is busy, by loading the saved file if one exists, or
	 * directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		boolean restorePlaylist = false;

		setToolbarTitle(R.string.Audio531045_activity_title);

		// The control bar is inflated from its stub. With NO_ID as the inflated id, the inflated
		// view keeps the id from its own layout rather than taking the stub's.
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(View.NO_ID);
			View control = controlStub.inflate();
			if (control == null) {
				controlStub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only after inflation, since they live inside the control layout.
		if (playButton == null) {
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
		ImageButton skipBack = (ImageButton) findViewById(R.id.prev);
		if (skipBack != null) {
			skipBack.setOnClickListener(this);
		}
		ImageButton skipForward = (ImageButton) findViewById(R.id.next);
		if (skipForward != null) {
			skipForward.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Compares this class's full name with the package name plus "." plus each array entry.
		// For example, if the package is p and the entry is "Audio531045", the match occurs when
		// the class is p.Audio531045; with no match the index stays -1.
		if (activityClassIndex == -1) {
			String[] activityClassNames = getResources().getStringArray(
					R.array.activity_000_classes);
			String activityClassName = getClass().getName();
			String rootClassName = getPackageName() + ".";
			int foundIndex = -1;
			for (int i = 0, n = activityClassNames.length; i < n; ++i) {
				if (activityClassName.equals(rootClassName
						+ activityClassNames[i])) {
					foundIndex = i;
					break;
				}
			}
			activityClassIndex = foundIndex;
		}
		// restorePlaylist becomes true when an info fetch was pending; the playlist is then loaded
		// with no age allowance.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restorePlaylist = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Fresh start from the launcher: savedInstanceState null, fromNotification false, so
		// auto-play is pending. Recreation after rotation, or a launch from the notification,
		// leaves it false.
		autoPlayPending = savedInstanceState == null && fromNotification == false;

		// When the manager is idle, a saved playlist is loaded through the manager and arrives
		// later by broadcast. Without a saved file, the playlist is built here synchronously.
		if (!Audio531045_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasSavedPlaylist(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				/*
				 * Load the saved playlist, accepting it only if it is less
				 * than a day old
				 */
				long maxAgeMillis = (showingTrackInfo == false && restorePlaylist == false) ? AlarmManager.INTERVAL_DAY : 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				// Four parallel resource arrays supply files, titles, descriptions and types, and
				// the shuffle and repeat modes come from getShuffleMode and getRepeatMode.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio531045/playlist_0";
				expander.expanderState = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
				Resources resources = getResources();
				expander.setTracks(
						resources.getStringArray(R.array.Audio531045_track_files),
						resources.getStringArray(R.array.Audio531045_track_titles),
						resources.getStringArray(R.array.Audio531045_track_descriptions),
						resources.getStringArray(R.array.Audio531045_track_types)
				);
				expander.sourceType = Playlist.SourceType.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.sourceActivity = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// Refresh-action flags are recomputed only on a fresh start; after recreation the
			// bundle values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasSavedPlaylist(this);
				needRefreshAction = playlistExpandable;
			}
			// The list the manager holds is shown until its broadcast brings the loaded or
			// expanded one.
			playlist = Audio531045_PlaylistManager.getLastPlaylist();
			refreshAdapter();
			// Shows the spinner if an expand is already running, since its EXPANDED or ERROR
			// broadcast is what hides it.
			if (Audio531045_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the display rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 derives the colours from the toolbar theme until onToolbarSwatchReady
		// supplies a swatch.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Play hands the playlist to the service and sends a play intent for the current index (0 when
	 * there is no playlist). Pause and stop send the matching actions. Previous and next depend on
	 * whether the service is playing this list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent controlIntent = new Intent(audioService.playAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				controlIntent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
						trackIndex);
				controlIntent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE",
						0);
				startService(controlIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// When the service is playing this playlist, the skip goes to the service. Otherwise
			// only the local selection moves and the list is redrawn, and nothing starts playing.
			if (isPlayingCurrentPlaylist()) {
				Intent skipBackIntent = new Intent(audioService.prevAction(), null, this, audioService.getClass());
				startService(skipBackIntent);
			} else if (playlist != null) {
				playlist.skipBack();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent skipForwardIntent = new Intent(
						audioService.nextAction(), null, this,
						audioService.getClass());
				startService(skipForwardIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE; any other mode is treated like SHUFFLE and
			// switches to SEQUENTIAL.
			ShuffleMode currentMode = getShuffleMode();
			if (currentMode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			RepeatMode currentMode = getRepeatMode();
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast each
			// step.
			switch (currentMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	@Override
	public final void onItemClick(int itemIndex) {
		// Negative indexes, such as a click resolved to no position, are ignored.
		if (itemIndex < 0) {
			return;
		}
		playTrack(itemIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemId) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(itemId)) {
			return;
		}
		AudioItem item = playlist.getItem(itemId);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			// group 6: track info
			contextMenu.add(
					6,
					itemId,
					0,
					R.string.audio_context_menu_track_info
			);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry appears only on devices with telephony; hasTelephony treats a missing
		// telephony manager as having it.
		if (ringtoneAllowed == true && hasTelephony()) {
			contextMenu.add(
					1,
					itemId,
					0,
					R.string.audio_context_menu_ringtone
			);
		}
		if (notificationAllowed) {
			contextMenu.add(
					2,
					itemId,
					0,
					R.string.audio_context_menu_notification_sound
			);
		}
		if (alarmAllowed) {
			contextMenu.add(
					3,
					itemId,
					0,
					R.string.audio_context_menu_alarm_sound
			);
		}
		if (shareAllowed) {
			contextMenu.add(
					4,
					itemId,
					0,
					R.string.audio_context_menu_share
			);
		}
	}

	/**
	 * Dispatches on the group id. Groups 1–3 set a sound, 4 shares, 6 shows track info, and 11–19
	 * control downloads and playback. An item id of -1 or an unknown group goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 1:
			if (ringtoneAllowed) {
				// Without system-settings write access, that access is requested first; the group
				// number doubles as the request code, and the flow resumes in onActivityResult.
				if (canWriteSettings()) {
					setAsWithStoragePermission(1, itemId);
				} else {
					setAsWithWriteSettingsPermission(1, itemId);
				}
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setAsWithStoragePermission(2, itemId);
				} else {
					setAsWithWriteSettingsPermission(2, itemId);
				}
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setAsWithStoragePermission(3, itemId);
				} else {
					setAsWithWriteSettingsPermission(3, itemId);
				}
			}
			break;
		case 4:
			// Shares describeItem's text for the chosen track. Missing playlist or item shows an
			// error toast, and no share intent is started.
			if (shareAllowed == true) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String shareText = describeItem(audioItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									ActivityTitles.getTitle(this, activityClassIndex)
							);
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		// Only stores the item and opens the progress dialog; the actual fetch starts in
		// onPrepareDialog for that dialog.
		case 6:
			if (playlist != null) {
				AudioItem trackInfoItem = playlist.getItem(itemId);
				if (trackInfoItem != null) {
					pendingTrackInfoItem = trackInfoItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		default: {
			boolean logEvent = false;
			switch (item.getGroupId()) {
			// Download then play: builds a play intent for this track, wraps it in a PendingIntent
			// and queues the download with it. The intent carries the playlist id, manager prefix,
			// optional title and a pending load intent, and each PendingIntent gets its own
			// request code.
			case 11:
				// Download, then play when done
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(itemId);
					if (cacheItem != null
							&& cacheItem.isDownloadable() == true
							&& cacheItem.source.isLiveStream() == false) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = cacheItem.title;
						Intent playIntent = new Intent("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX",
								Audio531045_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE",
									title);
						}
						Intent loadIntent = Audio531045_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// The bound service is called directly; otherwise a DOWNLOAD intent
							// carrying the same URI and autoplay intent starts the service.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(cacheItem.uri,
										false, true, autoplayIntent);
							} else {
								Intent intent = new Intent(
										"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
										cacheItem.uri);
								intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
										true);
								intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(intent);
							}
							logEvent = true;
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(itemId);
					if (cacheItem != null
							&& cacheItem.isDownloadable() == true
							&& cacheItem.source.isLiveStream() == false) {
						if (audioCacheService != null) {
							audioCacheService.download(cacheItem.uri);
						} else {
							Intent cacheDownloadIntent = new Intent(
									"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheDownloadIntent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
									cacheItem.uri);
							cacheDownloadIntent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
									false);
							startService(cacheDownloadIntent);
						}
					}
				}
				break;
			case 13:
				// Cancel a queued or running download
				if (playlist != null && audioCacheService != null) {
					AudioItem cacheItem = playlist.getItem(itemId);
					if (cacheItem != null) {
						AudioCacheService cacheService = audioCacheService;
						String uri = cacheItem.uri;
						if (cacheService.cache != null && uri != null && uri.length() > 0) {
							Status status = cacheService.cache.getStatus(uri);
							if (status == Status.QUEUED || status == Status.DOWNLOADING) {
								Intent cancelIntent = new Intent(
										"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL",
										null, cacheService.getApplicationContext(),
										FileDownloader.class);
								cancelIntent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
										uri);
								cancelIntent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",
										System.currentTimeMillis());
								cancelIntent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
										cacheService.currentKey);
								cacheService.startService(cancelIntent);
							}
						}
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				logEvent = true;
				break;
			// Pause and stop act only when this playlist matches the service's and canControl
			// accepts the track; otherwise nothing is sent.
			case 16: {
				if (audioService != null && playlist != null) {
					boolean playingCurrentPlaylist = (playlist
							.matches(audioService.getPlaylist()) && playlist
							.canControl(itemId));
					if (playingCurrentPlaylist) {
						audioService.startIndex = 0;
						audioService.setStartPaused(false);
						Intent pauseIntent = new Intent(
								audioService.pauseAction(), null, this,
								audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					boolean playingCurrentPlaylist = (playlist
							.matches(audioService.getPlaylist()) && playlist
							.canControl(itemId));
					if (playingCurrentPlaylist) {
						audioService.startIndex = 0;
						audioService.setStartPaused(false);
						Intent stopIntent = new Intent(
								audioService.stopAction(), null, this,
								audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}
			// Resets the saved position of the track to 0. If the service is playing this
			// playlist, it also seeks to 0. The list is redrawn only when something changed.
			case 18: {
				boolean updateAdapter = false;
				if (audioService != null && playlist != null) {
					boolean playingCurrentPlaylist = (playlist
							.matches(audioService.getPlaylist()) && playlist
							.canControl(itemId));
					if (playingCurrentPlaylist) {
						audioService.startIndex = 0;
						audioService.setStartPaused(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setSavedPosition(playlist.getItemUri(itemId), 0);
						}
						updateAdapter = true;
					} else if (audioCacheService != null) {
						audioCacheService.setSavedPosition(playlist.getItemUri(itemId), 0);
						updateAdapter = true;
					}
					if (updateAdapter == true) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached file through the bound service, or by a DELETE intent when the
			// service is not bound.
			case 19:
				// Delete from the cache
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(itemId);
					if (cacheItem != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(cacheItem.uri);
						} else {
							Intent cacheDeleteIntent = new Intent(
									"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheDeleteIntent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
									cacheItem.uri);
							startService(cacheDeleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// For download-then-play and play, the event name and title are computed as in the
			// other analytics points.
			if (logEvent) {
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		}
		}
		return true;
	}

	/**
	 * Share is pinned to the action bar with its icon, or removed. Refresh is kept only when a
	 * saved playlist makes it meaningful, and a spinner requested before the menu existed starts
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInActionBar == true) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Items that set handled return true; everything else, including the shuffle choices, also
	 * goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
		// Always answers with a "no current track" toast and does not scroll the list.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The list position is saved before the expand, so refreshAdapter can restore it when
			// the expanded list arrives.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.shuffle_mode_on:
		case R.id.shuffle_mode_off:
			ShuffleMode shuffleMode = itemId == R.id.shuffle_mode_on
					? ShuffleMode.SHUFFLE
					: ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;

		case R.id.repeat_mode_off:
			// Repeat choices apply only when a playlist exists; otherwise they fall through to the
			// base class.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.stopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		// Builds share text from the service's current title, appending the URI for local items.
		// With no service track it uses the playlist's current item, and if the text is still
		// empty it uses "listening to" with the activity title.
		case R.id.share: {
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTitle();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isLocal()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			} else if (playlist != null
					&& playlist.getCurrentIndex() != -1) {
				shareText = describeItem(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						ActivityTitles.getTitle(this, activityClassIndex)
				);
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		}

		default:
			break;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		// Cancels a running info fetch so its callback does not reach a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The info dialog's OK and cancel both clear showingTrackInfo, so it is not re-shown after
	 * recreation. Cancelling the progress dialog stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialogInterface,
										int whichButton) {
									showingTrackInfo = false;
								}
							}
					)
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public final void onCancel(DialogInterface dialogInterface) {
									showingTrackInfo = false;
								}
							}
					)
					.create();
			break;

		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					// Cleanup runs only while a task exists; after the task has finished, cancel
					// does nothing here.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * For the info dialog, each field's heading, divider and text are shown only when the field is
	 * non-empty and hidden with GONE otherwise. For the progress dialog, this is where the fetch
	 * is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or null title is replaced by the "track has no title" string.
					textView.setText(trackInfoTitle != null
							&& trackInfoTitle.length() > 0 ? trackInfoTitle
									: getString(R.string.track_has_no_title));
				}
				View artistLabel = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View albumLabel = trackInfoView.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.VISIBLE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.GONE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View yearLabel = trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.VISIBLE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.GONE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View shoutcastLabel = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = trackInfoView
						.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.GONE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View descriptionLabel = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionDivider = trackInfoView
						.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.VISIBLE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll restore is posted so it runs after the dialog's layout, when
						// scrollTo can take effect.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.GONE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;

		// Picks the fetcher. A live stream uses the remote task unless its URI is the last one
		// that returned nothing. An asset opens a descriptor, prefixed with the playlist folder.
		// Anything else uses the file task.
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					// For a stream whose info previously came back empty, the empty info is shown
					// at once instead of querying again.
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						RemoteTrackInfoTask.Receiver receiver = new RemoteTrackInfoTask.Receiver() {
							@Override
							public void onStreamInfoReady(StreamInfo streamInfo) {
								showStreamTrackInfo(item, streamInfo);
							}
						};
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(receiver);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					} else {
						showStreamTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoTaskReceiver receiver = new TrackInfoTaskReceiver() {
						@Override
						public void onTrackInfoReady(TrackInfo trackInfo) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTitle = item.title;
							if (trackInfo != null) {
								trackInfoAlbum = trackInfo.getAlbum();
								trackInfoArtist = trackInfo.getArtist();
								trackInfoYear = trackInfo.getYear();
							} else {
								trackInfoAlbum = "";
								trackInfoArtist = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					// Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; an empty or null
					// folder opens the URI as given.
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(receiver);
						trackInfoTask = assetTask;
						try {
							String assetName = item.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								assetName = folder + "/" + assetName;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetName);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException exception) {
							exception.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										fillStreamTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						FileTrackInfoTask fileTask = new FileTrackInfoTask(receiver);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no item to fetch, the progress dialog is removed by a posted message that
				// runs after this prepare call returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes, so the menu
	 * reflects stored preferences each time it opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				MenuItem item = shuffleMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on
				);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int checkedItem = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ONE_TRACK:
					checkedItem = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					checkedItem = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				MenuItem item = repeatMenu.findItem(checkedItem);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Re-reads the manager's status: EXPANDED triggers a new expand, SAVED a load with the one-day
	 * limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio531045_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = AlarmManager.INTERVAL_DAY;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving the list position on every pause lets refreshAdapter scroll back to it later.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Marks that a configuration change is retaining this instance; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The dialog's scroll offset is read from the live view just before saving, so the restored
	 * dialog opens at the same place.
	 */
	@Override
	public void onSaveInstanceState(Bundle saveBundle) {
		super.onSaveInstanceState(saveBundle);
		if (pendingTrackInfoItem != null) {
			saveBundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		saveBundle.putString("LastBad7Html", lastBadHtml);
		saveBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				saveBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		saveBundle.putString("TrackInfoTitle", trackInfoTitle);
		saveBundle.putString("TrackInfoAlbum", trackInfoAlbum);
		saveBundle.putString("TrackInfoArtist", trackInfoArtist);
		saveBundle.putString("TrackInfoYear", trackInfoYear);
		saveBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saveBundle.putString("TrackInfoDescription", trackInfoDescription);
		saveBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		saveBundle.putBoolean("NeedRefreshAction", needRefreshAction);
		saveBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		saveBundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service once until onStop unbinds, binds the cache service, and registers
	 * three local receivers, each only if not already registered. It then refreshes the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getStreamMode(this);
		if (serviceBound == false && bindRequested == false) {
			bindRequested = true;
			Intent startIntent = new Intent("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheServiceBound == false) {
			// Stores bindService's result, so a failed bind leaves the flag false and the next
			// onStart tries again.
			cacheServiceBound = bindService(new Intent("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START",
					null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
			filter.addAction("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
			filter.addAction("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
			filter.addAction("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Audio531045.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Audio531045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Audio531045.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Audio531045.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Audio531045.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Asks the manager to save the playlist unless it is already saving or expanding, cancels the
	 * sync task, unbinds both services and unregisters the receivers. The cached title view and
	 * seek bar are dropped so they are looked up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio531045_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist, so another screen's
	 * playback never changes these controls. State changes adjust buttons, blinking and title,
	 * then redraw the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra(
						"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
				intent.getIntExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
				// The extra must name a PlaybackState constant; Enum.valueOf throws for a null or
				// unknown name.
				PlaybackState state = PlaybackState.valueOf(stateString);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTitle());
					}
					updatePlayPauseButtons(true);
					stopTitleBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// The title is cleared only when it shows something other than the "no track"
				// string.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTitleBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopTitleBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startTitleBlinking();
					break;

				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");
				// Empty text becomes "no track". When the service is stopped and a real title is
				// shown, the new text is blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(
						"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * On LOADED or EXPANDED, the manager's last playlist replaces the current one, keeps the
	 * current modes, is synced to the service and shown. NOT_LOADED starts an expand, and an
	 * expand error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Audio531045.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
				// Computed before the playlist is replaced, so it compares the service's list with
				// the old one. A service with no playlist counts as a match.
				boolean playingCurrentPlaylist = audioService != null
					&& (audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerPlaylist = Audio531045_PlaylistManager.getLastPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is saved back through the manager; the EXPANDED branch
					// does not save, since the expand intent already asks for saving.
					savePlaylist();
					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == PlaybackState.Paused) {
						startTitleBlinking();
					}
				}
			} else if ("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Audio531045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
				expandPlaylist();
			} else if ("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Audio531045.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
				boolean playingCurrentPlaylist = audioService != null
					&& (audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerPlaylist = Audio531045_PlaylistManager.getLastPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshSpinner();
			} else if ("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Audio531045.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
			} else if ("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Audio531045.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusName = intent.getStringExtra(
						"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status extra must name a PlaylistStatus constant; valueOf throws
					// otherwise.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshSpinner();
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
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs on a background thread and reconciles each track's cache record with the files on
	 * external storage and with what the service is playing. It returns a Boolean that says
	 * whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio531045 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean dataChanged = false;
			if (playlist != null && activity.audioCacheService != null) {
				String externalStorageState = Environment.getExternalStorageState();
				// Storage counts as available when mounted read-write or read-only, since reading
				// a cached file needs only read access.
				boolean storageAvailable = "mounted".equals(externalStorageState)
						|| "mounted_ro".equals(externalStorageState);
				boolean canDownload = NetworkState.canDownload();
				AudioCacheService cacheService = activity.audioCacheService;
				if (activity.audioService != null) {
					boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = playingCurrentPlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						// URIs are normalized and compared ignoring case, so differently written
						// forms of the same address still identify the current item.
						boolean isCurrentItem = currentItem != null && item.uri != null && currentItem.uri != null
								&& AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
						if (cacheService.isCached(uri)) {
							CacheItem cacheItem = cacheService.getItem(uri);
							// A marked download whose file is gone is unmarked. An unmarked record
							// with status DOWNLOADED is marked if the file exists, and reset to
							// NONE if not.
							if (cacheItem.downloaded) {
								if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
									cacheService.setItemMarked(uri, false);
									dataChanged = true;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
									cacheService.setItemMarked(uri, true);
								} else {
									cacheService.setItemStatus(uri, CacheItem.Status.NONE);
								}
								dataChanged = true;
							}
							CacheItem.Status status = cacheItem.status;
							// Queued downloads are restarted when the network allows, except for
							// non-downloadable items and live streams.
							if (canDownload && status == CacheItem.Status.QUEUED) {
								if (item.isDownloadable() && !item.source.isLiveStream()) {
									cacheService.download(item.uri);
								}
							} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
									&& (!playingCurrentPlaylist || !isCurrentItem)) {
								cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
								dataChanged = true;
							}
						}
						// The current track gets STREAMING or PLAYING while the service plays, or
						// PAUSED while paused. In any other state its record is left alone.
						if (playingCurrentPlaylist && isCurrentItem) {
							CacheItem.Status newStatus;
							if (activity.audioService.isPlaying()) {
								newStatus = activity.audioService.isStreaming()
										? CacheItem.Status.STREAMING
										: CacheItem.Status.PLAYING;
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								newStatus = CacheItem.Status.PAUSED;
							}
							cacheService.setItemStatus(uri, newStatus);
							dataChanged = true;
						}
					}
				} else {
					// Without the playback service, only the file checks run; playback statuses
					// are not touched.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (cacheService.isCached(uri)) {
							CacheItem cacheItem = cacheService.getItem(uri);
							if (cacheItem.downloaded) {
								if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
									continue;
								}
								cacheService.setItemMarked(uri, false);
							} else {
								if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
									cacheService.setItemMarked(uri, true);
								} else {
									cacheService.setItemStatus(uri, CacheItem.Status.NONE);
								}
							}
							dataChanged = true;
						}
					}
				}
			}
			return dataChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean dataChanged = (Boolean) result;
			/*
			 * If the data changed, the list needs to refresh the items'
			 * status
			 */
			if (!isCancelled() && dataChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds share text. Example: title "Song", artist "A", album "B" gives "Song (A, B)", and a
	 * local item then has " " plus its URI appended. With no title the URI alone is used. The
	 * result is always wrapped in the "listening to" string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					StringBuilder builder = new StringBuilder(title + " (");
					if (hasArtist) {
						builder.append(artist);
						if (hasAlbum) {
							builder.append(", ").append(album);
						}
						if (hasYear) {
							builder.append(", ").append(year);
						}
					} else if (hasAlbum) {
						builder.append(album);
						if (hasYear) {
							builder.append(", ").append(year);
						}
					} else if (hasYear) {
						builder.append(year);
					}
					builder.append(")");
					title = builder.toString();
				}
				if (item.isLocal()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				description = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * For real stream info, the title gets the now-playing text after a blank line, and a block of
	 * status, listener counts and bitrate lines is built. The empty marker is matched by identity,
	 * as is a null info. Artist, album and year are always cleared.
	 */
	private void fillStreamTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String shoutcastText;
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = streamInfo.getNowPlaying().length() > 0
					? item.title + lineSeparator + lineSeparator + streamInfo.getNowPlaying()
					: item.title;
			shoutcastText = new StringBuilder()
					.append(getString(streamInfo.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							streamInfo.currentListeners, streamInfo.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							streamInfo.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							streamInfo.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							streamInfo.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task references at once and posts the dialog swap. An empty result records the
	 * URI in lastBadHtml, so the same stream is not queried again.
	 */
	private void showStreamTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillStreamTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					if (streamInfo == StreamInfo.empty()) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Gives the service the new playlist, unless the service holds a different, unrelated list.
	 * When the service holds another copy of the same list, the track it is on is located in the
	 * new list and selected there, and the service's player state is copied across.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.checkState();
			// Callers assign the new list to the field before calling, so this equality test asks
			// whether the service already holds that very list.
			if (!servicePlaylist.equals(playlist)) {
				if (!servicePlaylist.matches(newPlaylist)) {
					return;
				}
				// Keep the track the service is on selected in the new playlist
				int index = servicePlaylist.getCurrentIndex();
				// If the service list's own index still points at the playing item, that index is
				// reused. Otherwise the item is searched by equality, then by URI ignoring case.
				// Example: current URI "A.MP3" matches "a.mp3" at index 2, and index 2 is
				// selected.
				if (index == -1 || !AudioItem.sameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					index = -1;
					if (currentItem != null) {
						if (newPlaylist.items != null) {
							for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
								if (currentItem.equals(newPlaylist.items.get(i))) {
									index = i;
									break;
								}
							}
						}
						if (index == -1) {
							String uri = currentItem.uri;
							if (newPlaylist.items != null && uri != null) {
								for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
									if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
										index = i;
										break;
									}
								}
							}
						}
					}
				}
				// An index of -1 or out of range leaves the new list's selection unchanged.
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	private boolean cacheFileExists(String fileName) {
		// False when the cache service is unbound or the name is empty; otherwise checks the
		// resolved path on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}

	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text is saved and compared
	 * correctly later.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(
					R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Hands the track to SetRingtoneService, but only when external storage is mounted read-write,
	 * the index is valid, the track is not a live stream, and the device has telephony or the type
	 * is not a ringtone. Each failed check shows its own toast.
	 */
	private void setAsRingtoneType(int contextItemId, int type) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(contextItemId)) {
					item = playlist.getItem(contextItemId);
				}
				if (item != null) {
					if (item.source.isLiveStream() == false) {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent setIntent = new Intent(this,
									SetRingtoneService.class);
							setIntent.putExtra(
									"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM",
									item);
							setIntent.putExtra(
									"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder
							);
							setIntent.putExtra(
									"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE",
									type
							);
							startService(setIntent);
						} else {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getTypeLabel(type)
								), Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getTypeLabel(type)
					), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Shows an explanation, and on OK opens the system screen for this package's write-settings
	 * access with request code 50. Cancelling or refusing clears the pending action.
	 */
	private void setAsWithWriteSettingsPermission(int requestCode,
			int contextItemId) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = contextItemId;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int button) {
						switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * With storage permission, the action runs at once; request codes 1, 2 and 3 map to the
	 * ringtone, notification and alarm types. Without it, permission is requested, after a
	 * rationale dialog when the system advises one, and the result arrives in
	 * onRequestPermissionsResult.
	 */
	private void setAsWithStoragePermission(int requestCode, int contextItemId) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = contextItemId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int button) {
								switch (button) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio531045.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode
									);
									break;

								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode
				);
			}
		} else {
			switch (requestCode) {
			case 1:
				setAsRingtoneType(contextItemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtoneType(contextItemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtoneType(contextItemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Codes 1–3 resume the matching sound action for the stored track only if the first permission
	 * was granted. Other codes go to the base class, and the pending action is always cleared.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returning from the settings screen, the flow continues to the storage step only if access
	 * was granted and an action is still pending.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50: returning from the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setAsWithStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * With -1, the active colour is the theme's contrast colour; otherwise the given value is used
	 * as the colour. The accent is the active colour tinted by the toolbar theme, and it is
	 * applied to the shuffle and repeat indicators.
	 */
	private void applyToolbarTheme(int hsl) {
		if (hsl == -1) {
			int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				int themeId = ThemeUtils.resolveStyle(this, themeAttr);
				activeColor = ThemeUtils.contrastColor(themeId);
			}
		} else {
			activeColor = hsl;
		}
		accentColor = activeColor;
		int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			int themeId = ThemeUtils.resolveStyle(this, themeAttr);
			accentColor = ThemeUtils.tintColor(themeId, activeColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(activeColor);
		}
	}

	/**
	 * One toast is reused, so a quick series of mode changes replaces the shown message instead of
	 * queuing several. Null or empty messages are ignored.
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

	/**
	 * Selects the track locally, then plays it only if the adapter returns an item and the service
	 * exists. If the service is not bound yet, the same intent is also used to bind it.
	 */
	private void playTrack(int trackNum) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackNum);
		}
		AudioItem item = null;
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackNum);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setStartPaused(false);
			Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
			intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
					trackNum);
			startService(intent);
			// Forces setTrackTitle to look the view up again.
			trackTitleView = null;
			if (serviceBound == false) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void showPermissionDialog(String text, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons; callers tell them apart by the button argument.
		new AlertDialog.Builder(this)
				.setMessage(text).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button is shown only while playing this playlist; in every other case play is
		// shown.
		boolean isPlaying = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTimeText(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(
					R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The local list is reshuffled, and the service's list takes a copy of that order when its
	 * size matches or it is empty, so both follow one order. Otherwise the service list reshuffles
	 * itself. Example: 10 shuffled against 10 service items copies; 10 against 12 reshuffles.
	 */
	private void setShuffleMode(ShuffleMode newMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == ShuffleMode.SHUFFLE) {
				boolean shuffleTransferred = false;
				if (playlist != null && playlist.shuffledItems != null) {
					if (servicePlaylist.items == null
							|| servicePlaylist.items.size() == 0
							|| playlist.shuffledItems.size() == servicePlaylist.items
									.size()) {
						servicePlaylist.shuffledItems = new ArrayList<>(
								playlist.shuffledItems);
						shuffleTransferred = true;
					}
				}
				if (shuffleTransferred == false) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(newMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// Stored under PLAYLIST_MODE with commit, which writes synchronously;
				// getShuffleMode reads it back first.
				prefsEditor.putString("PLAYLIST_MODE",
						newMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator and stores it
	 * under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(
						"REPEAT_MODE", newMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setTotalTimeText(String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(
					R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	private void startTitleBlinking() {
		if (titleBlinker != null) {
			TitleBlinker blinker = titleBlinker;
			// Schedules the first toggle after the blinker's interval, only when it is not already
			// running, so repeated pause broadcasts do not stack timers.
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
				blinker.running = true;
			}
		}
	}

	private void stopTitleBlinking() {
		// Needs the cached label, so that blinking stops and the label is made visible again.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar on each call and returns if the controls are absent. When the service
	 * plays this list, it shows duration, position and title and starts the progress loop.
	 * Otherwise it resets everything to "0:00" and "no track".
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The service title replaces the shown one only when nothing is shown or it shows
				// "no track", so an error message set earlier stays visible.
				if (trackTitleView == null || statusText == null ||
					statusText.equals(
							getString(R.string.no_track)
					)) {
					setTrackTitle(audioService.getTitle());
				}
				int currentPosition = audioService.getPosition();
				String currentTime = "0:00";
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					currentTime = TimeFormatter.format(currentPosition);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTimeText(currentTime);
				int totalTime = audioService.getDuration();
				setTotalTimeText(totalTime != -1 ? TimeFormatter
						.format(totalTime) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(
							progressUpdater,
							1000L
					);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar bar, int progress,
						boolean fromUser) {
					// Only user drags seek, and the service seeks only while it plays this
					// playlist; the time label follows the drag either way.
					if (fromUser == true) {
						if (audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter
									.format(progress));
						}
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Seeds the manager's last playlist with a built expander that has no tracks, then passes the
	 * four resource array ids and the file name and asks for a save after expanding. The spinner
	 * runs until the EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Audio531045.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio531045_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio531045/playlist_0";
		expander.sourceType = Playlist.SourceType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.sourceActivity = getClass().getName();
		Audio531045_PlaylistManager.setLastPlaylist(expander.build());
		intent.putExtra(
				"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio531045_track_files
		);
		intent.putExtra(
				"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio531045_track_titles
		);
		intent.putExtra(
				"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio531045_track_descriptions
		);
		intent.putExtra(
				"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio531045_track_types
		);
		intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshSpinner();
	}

	private void savePlaylist() {
		Intent intent = new Intent(
			"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Audio531045.PlaylistManager.action.SAVE",
			null, this, Audio531045_PlaylistManager.class);
		intent.putExtra(
				"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		// The playlist reaches the manager through its static last-playlist slot, which must be
		// set before the save intent is started.
		Audio531045_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; NOT_LOADED
	 * triggers an expand.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Audio531045.PlaylistManager.action.LOAD",
				null, this, Audio531045_PlaylistManager.class);
		intent.putExtra(
				"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME
		);
		intent.putExtra(
				"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis
		);
		startService(intent);
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
	 * scroll position. With both playlist and service present, it makes the single auto-play
	 * decision.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(
					this, this, this, playlist));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// Auto-play only when the service is idle or paused on another playlist
			if (pendingAutoPlayTrack >= 0) {
				boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				// Example: launch extra 3 with the service idle plays track 3. If the service is
				// playing another list, nothing plays, and the request is still cleared.
				if (audioService.isIdle() || (audioService.isPaused()
						&& playingCurrentPlaylist == false)) {
					playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
			} else {
				if (autoPlayPending == false) {
					return;
				}
				boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isIdle() || (audioService.isPaused()
						&& playingCurrentPlaylist == false)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(
				"com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins. Because the stored lookup defaults to OFF, the playlist and
	 * service fallbacks run only if no preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = getStoredRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = getStoredShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private RepeatMode getStoredRepeatMode() {
		SharedPreferences prefs = getAudioPreferences();
		// A missing key yields OFF; a stored name that is not a RepeatMode constant makes valueOf
		// throw.
		return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) :
			null;
	}

	private ShuffleMode getStoredShuffleMode() {
		SharedPreferences prefs = getAudioPreferences();
		return prefs != null ? ShuffleMode.valueOf(prefs
				.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * SEQUENTIAL shows the plain icon in the accent colour and SHUFFLE shows the active colour; in
	 * the shown code the icon is set only for SEQUENTIAL and the fallback case.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
				);
				color = accentColor;
				break;

			case SHUFFLE:
				color = activeColor;
				break;

			default:
				shuffleIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
				);
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF uses the plain icon with the accent colour, ONE_TRACK the repeat-one icon and ALL_TRACKS
	 * the plain icon, both with the active colour applied by the final filter.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
				);
				color = accentColor;
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
				);
				color = activeColor;
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
				);
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;

			default:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
				);
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// The index comes from this activity's private preferences and defaults to 0 when
			// nothing was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is saved; when no row is fully visible, 0 is saved. The
			// player state name and current index are stored beside it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString(
							"playerState",
							playlist.playerState.name()
						);
						editor.putInt(
								"currentTrack",
								playlist.getCurrentIndex()
						);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * If the menu item exists, its action view is expanded now. Otherwise the request is recorded,
	 * and onCreateOptionsMenu starts it.
	 */
	private void showRefreshSpinner() {
		boolean waitForMenuItem;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			waitForMenuItem = false;
		} else {
			waitForMenuItem = true;
		}
		startProgressWhenReady = waitForMenuItem;
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private static String getEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private boolean isPlayingCurrentPlaylist() {
		// The guard most playback UI depends on: true only when both exist and this list matches
		// the one the service holds.
		return audioService != null
			&& playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before API level 23 there is no runtime write-settings grant, so access is assumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = (Settings.System.canWrite(this) == true);
		}
		return result;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports
		// none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		// Read-only media does not count, since setting a sound needs write access.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Maps the three RingtoneManager types to labels for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		int labelId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			labelId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			labelId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(labelId);
	}
}

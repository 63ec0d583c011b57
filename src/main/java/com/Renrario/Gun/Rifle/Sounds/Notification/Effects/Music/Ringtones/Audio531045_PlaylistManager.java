package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Playlist.PlaylistExpander;
import com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Playlist.PlaylistExpander.ExpanderState;
import com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Playlist.PlaylistLoader;
import com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * Loads, expands and saves playlists and reports the results through local broadcasts.
 */
public class Audio531045_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Audio531045.PlaylistManager.";

    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * The extra keys do not start with PREFIX, so getPrefix cannot be used to build them.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_FILENAME = "com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String STATUS = "STATUS";

    /**
     * This field is static, so the playlist outlives each service instance and is shared with
     * callers in the same process.
     */
    private static Playlist lastLoadedPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * These fields are written by onStartCommand and onDestroy on the main thread and read by
     * onHandleIntent on the worker thread, so they are volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio531045_PlaylistManager() {
        super("Audio531045_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist from a file with the PlaylistManager service.
     *
     * @param filename the name of the playlist file
     * @return an intent to start the PlaylistManager service
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // The explicit component means only this service receives the intent.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio531045_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist. Without this extra,
        // onHandleIntent falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a cached playlist.
     *
     * @param filename the name of the playlist file
     * @param maxAge   the maximum age of the cached playlist stored on the device
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;

        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                final long dateStart = System.currentTimeMillis();
                loader.load(this, filename);
                // A stopped or failed loader returns null without setting a status here, and the
                // caller decides what to report.
                if (!loader.isStopped() && loader.state != LoaderState.FAILED) {
                    // Age is measured from the moment before loading began, so the time spent
                    // loading does not count against the limit.
                    final long age = dateStart - loader.timestamp;
                    // A max age of zero or less accepts any age. Otherwise a timestamp later than
                    // the start time gives a negative age and counts as stale. For example, with a
                    // one-day limit of 86400000 ms, a file stamped 90000000 ms before the start is
                    // stale and no playlist is returned.
                    if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        }

        // Both exception paths set their status in this one place, after the try block.
        if (errorStatus != null) {
            setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * Reads the saved status of the PlaylistManager from shared preferences.
     * Returns the {@link PlaylistStatus#UNKNOWN} status if no status is saved.
     *
     * @param context a context wrapper
     * @return a saved playlist expander status
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This preferences file name must stay identical to the one in writeStatus, or statuses
        // are written to one file and read from another.
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Audio531045.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            final String statusString = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored string must be an exact constant name, because valueOf throws
            // IllegalArgumentException for any other value, so renaming a PlaylistStatus constant
            // breaks reading statuses saved under the old name.
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    /**
     * Gets the string prefix used by this service's action and broadcast names.
     *
     * @return a string prefix
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Sets the most recently loaded or expanded playlist.
     *
     * @param playlist the last loaded or expanded playlist
     */
    static void setLastPlaylist(final Playlist playlist) {
        lastLoadedPlaylist = playlist;
    }

    /**
     * Saves a loaded or expanded playlist to a file.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        // A null or empty filename, or no playlist, ends in ERROR_SAVING and an error broadcast
        // whose filename may be null.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // The SAVING status is what keeps onDestroy from cancelling the save loader.
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Records the status in memory and in shared preferences.
     *
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS, status);
    }

    /**
     * Sends a message to any listeners that the playlist was saved to a file.
     *
     * @param playlistFile the name of the playlist file
     */
    private void broadcastSaved(final String playlistFile) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        // A filter only matches if it lists every category of the intent, so receivers must
        // register CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, playlistFile);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Writes the status key-value pair to shared preferences.
     *
     * @param key   the status key
     * @param value the status value
     */
    private void writeStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Audio531045.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so once setStatus returns, the static readStatus
                // helpers on other threads already see the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends a message to any listeners that the playlist manager encountered an error.
     *
     * @param filename   the name of the playlist file
     * @param playlistId the id of the original cached playlist
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The error broadcast carries whatever status is current, so every caller calls setStatus
        // before broadcastError; swapping the two would report the previous status.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastLoadedPlaylist;
    }

    /**
     * These checks read the persisted status, so they work without a running service. A status
     * written before the process ended is still returned.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the broadcaster is set before the first
        // broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a save in progress can finish while the
        // service is destroyed.
        if (this.status != PlaylistStatus.SAVING && loader != null
                && (loader.state == LoaderState.PENDING || loader.state == LoaderState.RUNNING)) {
            loader.state = LoaderState.CANCELLED;
        }

        if (expander != null && (expander.state == ExpanderState.PENDING || expander.state == ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save requests sent to this service.
     * <ul>
     * <li>Loads a cached playlist from a file.
     * <li>Expands the last loaded playlist with the track details from string-array resources.
     * <li>Optionally saves the expanded playlist to a file.
     * <li>Saves the last loaded or expanded playlist to a file.
     * </ul>
     *
     * @param intent the request describing the load, save or expand task
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            String intentAction = intent.getAction();
            String playlistFile = null;
            Playlist playlist = null;
            long maxAge;
            if (ACTION_LOAD.equals(intentAction)) {
                setStatus(PlaylistStatus.LOADING);
                playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if (playlistFile != null && !"".equals(playlistFile)) {
                    playlist = loadPlaylist(playlistFile, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }

                // Stop if the service was cancelled or either task was stopped.
                if (cancelled || loader != null && loader.isStopped() || expander != null && expander.isStopped()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }

                if (playlist != null) {

                    // Store the playlist for future reference.
                    if (playlist != null) {
                        // Broadcast the playlist has been successfully loaded.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the last playlist. A failed load keeps
                        // the previous one.
                        setLastPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
                    // the loader failed without an exception.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);

                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                if (ACTION_EXPAND.equals(intentAction)) {
                    setStatus(PlaylistStatus.EXPANDING);

                    // Expand the last loaded playlist using the string arrays named by the resource ids.
                    int filesId = 0;
                    int titlesId = 0;
                    int descsId = 0;
                    int trackTypesId = 0;
                    boolean saveAfterExpanding = false;
                    String lastPlaylistId = "";
                    Playlist lastPlaylist = getLastPlaylist();
                    if (lastPlaylist != null) {
                        lastPlaylistId = lastPlaylist.id;
                        // A missing extra leaves an id of 0, which no resource has, so the
                        // getStringArray call below throws Resources.NotFoundException.
                        filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                        // A null filename still passes this test, because "".equals(null) is
                        // false, and savePlaylist then reports ERROR_SAVING.
                        saveAfterExpanding =
                                !"".equals(playlistFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylist.id);
                    } else {
                        // Fill in the track details from the string-array resources.
                        Resources resources = this.getResources();
                        if (resources != null && lastPlaylist != null) {
                            expander = new PlaylistExpander(lastPlaylist.id, lastPlaylist.trackIds);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descs = resources.getStringArray(descsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);
                                expander.name = lastPlaylist.name;
                                expander.description = lastPlaylist.description;
                                expander.type = lastPlaylist.type;
                                expander.trackIds = lastPlaylist.trackIds;
                                playlist = expander.withTracks(files, titles, descs, trackTypes).create();
                            }
                        }
                    }

                    if (expander != null && expander.isStopped()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Broadcast the playlist has been successfully expanded.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the last one, so a later save request
                            // writes the expanded version.
                            setLastPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same worker thread after the expanded broadcast, so
                        // the final status is SAVED or ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, playlistFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, lastPlaylistId);
                    }
                } else if (ACTION_SAVE.equals(intentAction)) {
                    setStatus(PlaylistStatus.SAVING);
                    this.savePlaylist(getLastPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                } else if (ACTION_CANCEL.equals(intentAction)) {
                    // Cancellation is handled in onStartCommand.
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancellation has to happen here on the main thread, because the CANCEL intent
                // would otherwise wait in the queue behind the request it is meant to stop.
                // Nothing in this class resets the flag for the rest of this instance.
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued to onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}

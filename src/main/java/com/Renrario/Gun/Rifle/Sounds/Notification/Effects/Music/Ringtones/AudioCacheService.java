/*
 * Runs an Android service that owns an in-memory map of audio items keyed by source URI. It saves
 * and restores that map through separate saver and loader services, starts file downloads through
 * a downloader service, and reports outcomes as in-process local broadcasts. Callers drive it with
 * start intents, handled in onStartCommand, or through the bound AudioCacheContract methods; both
 * act on the current AudioCacheMap held in cache and named by currentKey. A static registry lets
 * the saver, loader and updater find a map by key, so a map is registered before a save or load of
 * it is started. Four inner receivers take the results back, updating item statuses, the
 * pending-download set and a foreground counter, while status changes, stored positions and loads
 * stamp lastChangeTime so that saveIfDirty writes the map once it is newer than the last confirmed
 * save.
 */
package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Both a started and a bound service: each start intent carries one action, while the binder from
 * onBind exposes the contract methods, which act on whichever map is current at the moment of the
 * call.
 */
public class AudioCacheService extends Service implements AudioCacheContract {
    /**
     * Maps by cache key, shared by every instance and reachable from other classes through
     * getCache and registerCache. Null until the first registerCache call with a non-empty key,
     * then a ConcurrentHashMap; entries stay in it after this service is destroyed.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Time in milliseconds at which the saver last confirmed SAVED for the key this service was
     * saving; isDirty compares it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Time of the latest change to the current map: a status change reported through
     * cacheStatusListener, a stored position, or an applied load. Both stamps start at zero, so a
     * new service is not dirty until something changes.
     */
    private long lastChangeTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Registry key of the current map, empty when none. It is the default file name for SAVE_CACHE
     * and LOAD_CACHE, the key saveIfDirty saves under, and the value stamped into each download
     * request that FileDownloaderReceiver later compares to tell current downloads from others.
     */
    String currentKey = "";
    /**
     * The in-process channel used for each broadcast this service sends and for registering its
     * four receivers.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * File whose loader run is in flight, empty when none. loadCache refuses a second run for the
     * same file, and the loader receiver acts on CANCELLED, FILE_NOT_FOUND and ERROR only when
     * their file matches it.
     */
    private String loadingFile;
    /**
     * Key whose saver run is in flight, empty when none. startSaver skips a key equal to it, and
     * the saver receiver ignores results for any other key.
     */
    private String savingFile;
    /**
     * A load waiting for the running save to end; each of the saver's SAVED, CANCELLED and ERROR
     * results for savingFile starts it and then clears it. loadCache clears it too when it starts
     * the same file directly.
     */
    private String pendingLoadFile = "";
    /**
     * URIs this service tracks as downloads, in an ArraySet so each URI is held once. It is null
     * rather than empty: every removal that leaves it empty sets it back to null, and
     * addPendingDownload recreates it.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of download starts that put this service in the foreground and have not yet finished.
     * The finish handlers decrement it and, at zero or below, reset it to zero, save if dirty and
     * leave the foreground.
     */
    private int foregroundCount;
    private NotificationManager notificationManager;
    /**
     * Created on first use and then shared, so the progress and content text set for one download
     * stay on the builder until a later call overwrites them.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional outside listener; cacheStatusListener forwards each status change to it when it is
     * not null.
     */
    private StatusListener statusListener;

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager has to exist before any receiver below is registered and before
        // any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.setDirectory(this);
        this.notificationManager = (NotificationManager) this.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id audio_cache must match the
        // one getNotificationBuilder uses, or the download notification would have no channel
        // there; low importance with lights, vibration, badge and lock-screen display turned off
        // keeps progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has usually built a map already; a new one is made only when the
        // field is null or holds the shared EMPTY_CACHE instance, so the listener below is not
        // attached to that shared instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY_CACHE) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.cacheDeleteListener);
        }

        // A map built by the field initializer gets only the delete listener from its constructor;
        // attaching the status listener here is what makes its status changes broadcast and mark
        // the map dirty.
        this.cache.statusListener = this.cacheStatusListener;

        // Each receiver is created and registered once per instance, guarded by its null field;
        // onDestroy unregisters it and clears the field.
        if (this.downloaderReceiver == null) {
            // Listens for the five FileDownloader results. Because the filter carries
            // CATEGORY_DEFAULT, broadcasts that add that category still match; a broadcast
            // carrying a category missing from the filter would not.
            final IntentFilter downloaderFilter = new IntentFilter("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }

        if (this.saverReceiver == null) {
            // Saver results SAVED, CANCELLED and ERROR, each matched against savingFile in
            // AudioCacheSaverReceiver.
            final IntentFilter saverFilter = new IntentFilter("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // Starts with no save in flight, so the first startSaver call for any key is not
                // skipped.
                this.savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            // Loader results, including FILE_NOT_FOUND, which the loader receiver handles
            // differently when MERGE_AND_DELETE is set.
            final IntentFilter loaderFilter = new IntentFilter("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                // Starts with no load in flight, so loadCache accepts any first file.
                this.loadingFile = "";
            }
        }

        if (this.updaterReceiver == null) {
            // Updater results; the updater is started by FileDownloaderReceiver for finished
            // downloads whose map was not current.
            final IntentFilter updaterFilter = new IntentFilter("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Called by a map after it has tried to delete an item's file; the result becomes a DELETED
     * broadcast or an ERROR broadcast whose message names the path. It is declared before the
     * cache field because field initializers run in source order: declared later, it would still
     * be null when the map at that field is constructed.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String item, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(item, path);
            } else {
                broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The current map. Built at construction with the default size, replaced by setCurrentCache or
     * by a merge-and-delete load, and set to null in onDestroy, after which the contract methods
     * return their empty defaults.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), this.cacheDeleteListener);

    /**
     * Attached to whichever map is current. Stamping lastChangeTime before broadcasting makes the
     * map dirty, so the next saveIfDirty or ONLY_IF_CHANGED save writes it.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String item, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(item, status);

            if (statusListener != null) {
                statusListener.onStatusChanged(item, status);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Known actions are matched in order and any other action is ignored. START and SET_ITEM
        // only start or keep the service running, with no further work.
        final String action = intent.getAction();

        if (action.equals("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {
            String cacheFile = intent.getStringExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            // With no FILENAME extra the save falls back to the current key; if that is empty too,
            // cacheFile stays null or empty and startSaver does nothing.
            if (cacheFile == null || cacheFile.length() == 0) {
                if (this.currentKey != null && this.currentKey.length() > 0) {
                    cacheFile = this.currentKey;
                }
            }

            // With ONLY_IF_CHANGED set, the save runs only when isDirty: lastChangeTime 5000 with
            // lastSaveTime 7000 is not dirty, so nothing starts. Without the flag the save runs
            // even when nothing changed.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.isDirty()) {
                this.startSaving(cacheFile);
            }
        } else if (action.equals("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saving; loadCache returns at once when the result is empty or
            // is the file already being loaded.
            String cacheFile = intent.getStringExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            if (cacheFile == null || cacheFile.length() == 0) {
                if (this.currentKey != null && this.currentKey.length() > 0) {
                    cacheFile = this.currentKey;
                }
            }

            this.loadCache(cacheFile);
        } else if (action.equals("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {
            // A missing FROM_URI gives null, for which enqueueDownload returns false; a missing
            // AUTOPLAY_INTENT gives null and is then left out of the downloader request.
            final String uri = intent.getStringExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
            this.enqueueDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            // The boolean result of delete is dropped here; its outcome reaches listeners only
            // through the DELETED, ERROR and STATUS_CHANGE broadcasts.
            this.delete(uri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate this service
        // until a new start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each call wraps this instance in a new binder, letting bound clients call the contract
        // methods directly instead of sending start intents.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Return `true` to make `onRebind` get called
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no result broadcast runs against the map while it is
        // being saved and released below.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // savingFile is cleared before saveIfDirty below. startSaver skips a key equal to
            // savingFile, so without this a save of the same key still in flight would block the
            // final save.
            this.savingFile = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            // A load still in flight is no longer tracked; its later result has no receiver here.
            this.loadingFile = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Runs after the receivers are gone but before the map is released, since startSaver needs
        // the map to register it under currentKey for the saver.
        saveIfDirty();

        // The map can stay in cacheRegistry after this service ends; detaching the listeners keeps
        // it from calling back into a destroyed service.
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }

        this.cache = null;

        super.onDestroy();
    }

    /**
     * Size handed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * ERROR with an empty FILE extra and no ERROR_MESSAGE; listeners tell it apart from
     * broadcastErrorMessage by the missing message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR naming the item in FILE and carrying a readable message; used here for failed file
     * deletions.
     */
    final void broadcastErrorMessage(String item, String error) {
        final Intent intent = new Intent();
        intent.setAction("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", item);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the map registered under key current. With no such map, an empty one is created,
     * registered and made current, and its file is loaded; with one, it gets this service's
     * listeners and, when mergeWithPrevious is set and it is a different object, the previous
     * current map is merged into it through mergeFrom. Skipping the merge for the same object
     * keeps a map from merging into itself. currentKey is set last, once the map is in place.
     */
    final void setCurrentCache(String key, boolean mergeWithPrevious) {
        AudioCacheMap existingCache = getCache(key);
        if (existingCache == null) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.cacheDeleteListener);
            this.cache.statusListener = this.cacheStatusListener;
            registerCache(key, this.cache);

            // When called from the LOADED handler for this same key, loadingFile still equals key,
            // so this returns at once instead of starting a second loader run.
            this.loadCache(key);
        } else {
            existingCache.deleteListener = this.cacheDeleteListener;
            existingCache.statusListener = this.cacheStatusListener;
            if (mergeWithPrevious && this.cache != null) {
                if (existingCache != this.cache) {
                    existingCache.mergeFrom(this.cache);
                }
            }

            this.cache = existingCache;
        }

        this.currentKey = key;
    }

    /**
     * Detaches this service's listeners from the map registered under key. The map stays
     * registered, so a save of it that was just started still finds it.
     */
    final void closeCache(String key) {
        // getCache returns null for an empty key or an empty registry, and then nothing changes.
        final AudioCacheMap closedCache = getCache(key);
        if (closedCache != null) {
            closedCache.statusListener = null;
            closedCache.deleteListener = null;
        }
    }

    final void loadCache(String file) {
        // A load for the file already being loaded is not started twice. loadingFile is reset on
        // LOADED for the current key or for this file, on CANCELLED, and on FILE_NOT_FOUND or
        // ERROR without merge-and-delete. A null or empty file does nothing; this is where
        // LOAD_CACHE ends when neither the extra nor currentKey is set.
        if (file == null || file.length() == 0 || file.equals(this.loadingFile)) {
            return;
        }

        // The loader is started as an ordinary service; its result comes back to
        // AudioCacheLoaderReceiver carrying the same FILENAME.
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", file);
        // loadingFile is set before the service starts, so a repeat request for this file that
        // comes in before the result is refused.
        this.loadingFile = file;
        this.startService(intent);

        // A waiting load for this file has now been started and must not run again when the
        // current save ends.
        if (file.equals(this.pendingLoadFile)) {
            this.pendingLoadFile = "";
        }
    }

    /**
     * Saves the current map under key, which may differ from currentKey; startSaver registers the
     * map under that key first.
     */
    final void startSaving(String key) {
        this.startSaver(key, this.cache);
    }

    /**
     * Shared by the loader and saver receivers for cancellations, carrying only the file name.
     */
    final void broadcastCancelled(String file) {
        final Intent intent = new Intent();
        intent.setAction("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces a finished download with the source URI and the file it was written to.
     */
    final void broadcastDownloaded(String item, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", item);
        intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the item's cached file still exists and overwrite
     * was not asked for.
     */
    private void broadcastAlreadyInCache(String item, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", item);
        intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after an item's file was deleted, by delete or by a map through cacheDeleteListener.
     */
    final void broadcastDeleted(String item, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", item);
        intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load has been applied to the current map.
     */
    final void broadcastLoaded(String file) {
        final Intent intent = new Intent();
        intent.setAction("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, so a receiver can get it back with
     * CacheItem.Status.valueOf.
     */
    private void broadcastStatusChange(String item, CacheItem.Status status) {
        final Intent intent = new Intent();
        intent.setAction("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", status.name());
        intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", item);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports that an item this service handles has begun downloading.
     */
    private void broadcastDownloading(String item, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", item);
        intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the saver confirms the key this service was saving.
     */
    private void broadcastSaved(String file) {
        final Intent intent = new Intent();
        intent.setAction("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Once onDestroy has released the map this returns CacheItem.empty() rather than null, just as
     * the other getters below return false or an empty string.
     */
    @Override
    public final CacheItem getItem(String item) {
        if (this.cache != null) {
            return this.cache.getItem(item);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isCached(String item) {
        if (this.cache != null) {
            return this.cache.containsItem(item);
        }
        return false;
    }

    @Override
    public final boolean isDownloading(String item) {
        if (this.cache != null) {
            return this.cache.isDownloading(item);
        }
        return false;
    }

    @Override
    public final void setItemStatus(String item, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setItemStatus(item, status);
        }
    }

    @Override
    public final String getItemPath(String item) {
        if (this.cache != null) {
            return this.cache.getItemPath(item);
        }
        return "";
    }

    @Override
    public final String getCachedPath(String item) {
        if (this.cache != null) {
            return this.cache.getFilePath(item);
        }
        return "";
    }

    /**
     * This setter and the two after it do not stamp lastChangeTime themselves, unlike
     * setSavedPosition.
     */
    @Override
    public final void setItemSize(String item, int size) {
        if (this.cache != null) {
            this.cache.setItemSize(item, size);
        }
    }

    @Override
    public final void setItemSizeAndStatus(String item, int size, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setItemSizeAndStatus(item, size, status);
        }
    }

    @Override
    public final void setItemMarked(String item, boolean marked) {
        if (this.cache != null) {
            this.cache.setItemMarked(item, marked);
        }
    }

    /**
     * Same as a DOWNLOAD start with no overwrite and no autoplay; true means the URI is already
     * pending, already cached, or newly queued.
     */
    @Override
    public final boolean download(String item) {
        return this.enqueueDownload(item, false, false, null);
    }

    /**
     * Returns true once the item is in the map and the device is online, before any file is
     * removed; the actual outcome arrives later as broadcasts. It returns false for a null or
     * empty item, no map, no network, or an item the map lacks, and an empty recorded path still
     * returns true while changing nothing.
     */
    @Override
    public final boolean delete(final String item) {
        if (this.cache != null && item != null && item.length() > 0) {
            if (NetworkChecker.isOnline()) {
                if (this.cache.containsItem(item)) {
                    final String path = this.cache.getFilePath(item);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        // Only an existing file needs the asynchronous delete; when it is already
                        // gone the item is unmarked and reset to READY at once, with no DELETED
                        // broadcast.
                        if (file.exists()) {
                            // The map is kept for the callback, since onDestroy clears the field.
                            final AudioCacheMap itemCache = this.cache;
                            // The delete task is given the path and reports only success or
                            // failure through onComplete.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onComplete(boolean result) {
                                    if (result) {
                                        // The mark is cleared before the status change, so
                                        // listeners reacting to READY already see an unmarked
                                        // item.
                                        itemCache.setItemMarked(item, false);
                                        itemCache.setItemStatus(item, CacheItem.Status.READY);
                                        broadcastDeleted(item, path);
                                    } else {
                                        broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            this.cache.setItemMarked(item, false);
                            this.cache.setItemStatus(item, CacheItem.Status.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns true with no new work for a URI already pending, so repeated requests start
        // neither a second download nor a second foreground count. This check comes before the
        // null check because isPendingDownload itself handles a null URI.
        if (this.isPendingDownload(uri)) {
            return true;
        }
        // With no map or no URI there is nothing to record the download in.
        if (this.cache == null || uri == null || uri.length() <= 0) {
            return false;
        }

        // Unless overwriting, reuse a cached file that still exists
        if (!overwrite && this.cache.containsItem(uri)) {
            final String path = this.cache.getFilePath(uri);
            // A cached entry whose file has been removed falls through to a fresh download instead
            // of being reported as cached.
            if (new File(path).exists()) {
                this.cache.setItemStatus(uri, CacheItem.Status.READY);
                this.broadcastAlreadyInCache(uri, path);
                return true;
            }
        }

        // Offline, the method returns false without touching the item's status.
        if (NetworkChecker.isOnline()) {
            // QUEUED is set before the downloader starts; the status listener broadcasts it and
            // marks the map dirty.
            this.cache.setItemStatus(uri, CacheItem.Status.QUEUED);
            // The cache directory is created if missing before a path inside it is handed to the
            // downloader.
            final File cacheDir = new File(this.cache.getDirectory());
            cacheDir.mkdirs();

            // The built path is recorded on the item first, and the downloader's TO_PATH is then
            // read back from the map for that item.
            final String path = this.cache.buildPath(uri);
            this.cache.setItemPath(uri, path);

            // Begin download
            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
            intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", this.cache.getFilePath(uri));
            // The request asks for audio content and lists text/html as unacceptable below; both
            // are passed to the downloader as extras.
            intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);
            // Stamps the key of the map current at enqueue time. FileDownloaderReceiver compares
            // it with currentKey when results arrive; if the current map has changed by then, the
            // result is forwarded to AudioCacheUpdater to be recorded under this key.
            intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", this.currentKey);
            intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
            }

            // The downloader is told not to overwrite, whatever the overwrite argument was; that
            // argument only decides whether the cached-file shortcut above is skipped.
            intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);

            final ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

            // The builder is shared and keeps its last progress values. Only the content text is
            // reset here, which clears a file name left by an earlier download. Only a download
            // that starts goes to the foreground; each of its finish paths ends it.
            this.showForegroundNotification(this.getNotificationBuilder().setContentText("").build());
            // The foreground notification is shown before the downloader starts, and the URI is
            // added to pendingDownloads right after, so finish broadcasts for it find it pending
            // and release this foreground count.
            this.startService(intent);
            this.addPendingDownload(uri);

            return true;
        }

        return false;
    }

    /**
     * Each call adds one to foregroundCount and reposts the same notification id, so one
     * notification stands for all running downloads. Example: two started downloads give a count
     * of 2; the first finish drops it to 1 and the service stays in the foreground, the second
     * drops it to 0, saves if dirty and calls stopForeground.
     */
    private void showForegroundNotification(Notification notification) {
        this.foregroundCount++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Reads the flag that markNotFound sets under notfound_ plus the file name in the private
     * AudioCacheService preferences. It is static so callers without a service instance can check
     * it; an empty name returns false, and nothing here clears a flag once set.
     */
    static boolean isNotFound(final Context context, final String file) {
        if (file.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("notfound_" + file, false);
            }
        }

        return false;
    }

    /**
     * Null for a null or empty key, before the registry exists, or when nothing is registered
     * under key.
     */
    public static AudioCacheMap getCache(String key) {
        return key != null && key.length() > 0 && cacheRegistry != null ? cacheRegistry.get(key) : null;
    }

    private void startSaver(String key, AudioCacheMap cache) {
        // Nothing starts for an empty key, a missing map, or a key whose save is still running, so
        // overlapping requests for one key give a single saver run.
        if (key != null && key.length() > 0 && cache != null && !key.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered before the saver starts because the saver receives only the
            // key in FILENAME, so the map must be findable by that key through getCache.
            registerCache(key, cache);
            intent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", key);
            this.savingFile = key;
            // Started as a foreground service through ContextCompat, which uses
            // startForegroundService from Android O on and startService before.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Built on first use on the audio_cache channel created in onCreate. setOnlyAlertOnce keeps
     * progress reposts from alerting again and setOngoing keeps the user from swiping it away;
     * callers set the content text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Sets the flag that isNotFound reads; apply writes the preferences in the background, and a
     * null or empty name is ignored.
     */
    private static void markNotFound(final Context context, final String file) {
        if (file != null && file.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Puts cache under key, or removes key when cache is null. A null or empty key is ignored, and
     * the registry is created on first use as a ConcurrentHashMap, which allows access from
     * several threads.
     */
    public static void registerCache(final String key, final AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(key, cache);
                } else {
                    cacheRegistry.remove(key);
                }
            }
        }
    }

    /**
     * The path of a cached file, given the file name recorded in its CacheItem.
     */
    public final String getCacheFilePath(String fileName) {
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * Sets the position a cached item resumes from. Items not in the cache are left alone.
     */
    public final void setSavedPosition(String item, int position) {
        // setItemPosition reports whether the item exists, and only then is the change stamped.
        // Stamping here is what makes an ONLY_IF_CHANGED save or saveIfDirty include a new
        // position.
        if (this.cache != null && this.cache.setItemPosition(item, position)) {
            this.lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Empty once onDestroy has released the map.
     */
    public final String getCacheDirectory() {
        if (this.cache != null) {
            return this.cache.getDirectory();
        }
        return "";
    }

    /**
     * Created lazily because the finish handlers set the field back to null whenever they empty
     * the set.
     */
    private void addPendingDownload(String uri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(uri);
    }

    /**
     * Saves the current map under currentKey when it has changed since the last confirmed save;
     * with an empty currentKey, startSaver does nothing.
     */
    private void saveIfDirty() {
        if (this.isDirty()) {
            startSaver(this.currentKey, this.cache);
        }
    }

    final boolean isPendingDownload(String uri) {
        // False while the set is null, which is how it is left once its last URI is removed.
        return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }

    private boolean isDirty() {
        // Dirty when the last change is newer than the last confirmed save: a change at 1500 ms
        // after a save confirmed at 1200 ms gives true. A cancelled or failed save leaves
        // lastSaveTime as it was, so the map stays dirty.
        return this.lastChangeTime > this.lastSaveTime;
    }

    // Handlers for received broadcasts
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Acts only on results for savingFile, so results for a key this service did not start, or
         * stopped tracking in onDestroy, are ignored. Each of the three results clears savingFile
         * and then starts any load waiting in pendingLoadFile; only SAVED also stamps
         * lastSaveTime.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (file != null && file.equals(AudioCacheService.this.savingFile)) {
                    // lastSaveTime is taken when the confirmation arrives, and isDirty compares
                    // later changes with it.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(file);
                    AudioCacheService.this.savingFile = "";

                    if (AudioCacheService.this.pendingLoadFile != null && AudioCacheService.this.pendingLoadFile.length() > 0) {
                        // The waiting load starts only after savingFile is cleared.
                        // pendingLoadFile is cleared here as well because loadCache leaves it set
                        // when it returns early for a file already loading.
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFile);
                        AudioCacheService.this.pendingLoadFile = "";
                    }
                }
            } else if ("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (file != null && file.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(file);
                    AudioCacheService.this.savingFile = "";

                    if (AudioCacheService.this.pendingLoadFile != null && AudioCacheService.this.pendingLoadFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFile);
                        AudioCacheService.this.pendingLoadFile = "";
                    }
                }
            } else if ("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (file != null && file.equals(AudioCacheService.this.savingFile)) {
                    // The error is broadcast without the key; only savingFile is reset for it.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";

                    if (AudioCacheService.this.pendingLoadFile != null && AudioCacheService.this.pendingLoadFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFile);
                        AudioCacheService.this.pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Applies loader results. A plain LOADED for the current key or the file being loaded makes
     * that file's map current; a LOADED with MERGE_AND_DELETE folds the current map into a
     * registered map for another file, makes that map current under currentKey, and retires the
     * other file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // A LOADED with an empty or missing FILENAME is ignored.
                if (file != null && file.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                    boolean done = false;
                    if (mergeAndDelete) {
                        if (file != null && file.length() > 0) {
                            // Merge-and-delete acts only for a file other than currentKey whose
                            // map is registered; otherwise done stays false and nothing happens,
                            // not even a LOADED broadcast.
                            if (!file.equals(AudioCacheService.this.currentKey)) {
                                AudioCacheMap fileCache = AudioCacheService.getCache(file);
                                if (fileCache != null) {
                                    if (fileCache != null) {
                                        // Register the listeners
                                        fileCache.deleteListener = cacheDeleteListener;
                                        fileCache.statusListener = cacheStatusListener;

                                        if (fileCache != AudioCacheService.this.cache) {
                                            // Merge the current cache into the loaded one
                                            if (AudioCacheService.this.cache != null) {
                                                fileCache.mergeFrom(AudioCacheService.this.cache);
                                            }
                                        }

                                        // Set cache to the current cache
                                        AudioCacheService.this.cache = fileCache;
                                        // Register the current cache, merged or not
                                        AudioCacheService.registerCache(AudioCacheService.this.currentKey, AudioCacheService.this.cache);
                                    }

                                    // Delete the loaded cache file
                                    final File cacheFile = AudioCacheService.this.getFileStreamPath(file);
                                    final String filePath = cacheFile.getAbsolutePath();
                                    if (cacheFile.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onComplete(boolean result) {
                                                // Nothing to do
                                            }
                                        }).execute(filePath);
                                    }

                                    // Mark the file not found
                                    AudioCacheService.markNotFound(AudioCacheService.this, file);

                                    // Remove the file from the registry
                                    if (file != null && file.length() > 0) {
                                        if (AudioCacheService.cacheRegistry != null) {
                                            // With the entry gone, getCache for this name returns
                                            // null, so a later merge-and-delete for the same name
                                            // does nothing.
                                            AudioCacheService.cacheRegistry.remove(file);
                                        }
                                    }

                                    done = true;
                                }
                            }
                        }

                        if (done) {
                            // The merged contents are not yet saved under currentKey, so the stamp
                            // makes the next saveIfDirty write them.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                            // Broadcast the load
                            AudioCacheService.this.broadcastLoaded(file);
                        }
                    } else {
                        // A load asked for another file makes that file's map current.
                        if (file != null && (file.equals(AudioCacheService.this.currentKey)
                                || file.equals(AudioCacheService.this.loadingFile))) {
                            // Set the current cache using what was found
                            AudioCacheService.this.setCurrentCache(file, true);

                            // setCurrentCache above has just made this file's map current, merging
                            // the previous one into it, so a load for this file waiting behind a
                            // save is no longer needed.
                            if (file.equals(AudioCacheService.this.pendingLoadFile)) {
                                AudioCacheService.this.pendingLoadFile = "";
                            }

                            // After the merge the current map may hold entries not yet saved under
                            // this key, so it is stamped as changed.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                            // Broadcast the load
                            AudioCacheService.this.broadcastLoaded(file);

                            // loadingFile is cleared only after setCurrentCache. Example: with
                            // current key a, loadCache(b) sets loadingFile to b, and LOADED for b
                            // merges a's map into b's; if no map was registered for b,
                            // setCurrentCache builds one and calls loadCache(b), which returns at
                            // once because loadingFile is still b, and this line then ends the
                            // load.
                            AudioCacheService.this.loadingFile = "";
                        }
                    }
                }
            } else if ("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // Only a cancellation of the file being loaded is reported; others are ignored.
                if (file != null && file.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(file);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String file = intent.getStringExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                // A merge-and-delete file that was not found is only flagged for isNotFound, with
                // no broadcast and loadingFile untouched; otherwise a miss for the file being
                // loaded is reported as a generic error and ends that load.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                // Errors during merge-and-delete are dropped; only an error for the file being
                // loaded is reported, and it ends that load.
                if (!mergeAndDelete) {
                    if (file != null && file.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts to record a
     * finished download in a cache file that was not current. Finishing a still pending download
     * here releases its foreground count, as the downloader receiver does for the downloads it
     * finishes.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                // KEY is the source URI of the download and PATH the file it was written to, as
                // put on the forwarded request.
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A PendingIntent cancelled by its owner throws CanceledException,
                                // and that autoplay is skipped.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {

                            }
                        }
                    }

                    // A URI is still pending here when FileDownloaderReceiver did not finish it,
                    // which happens when the download's map was not current and the current map
                    // did not report the item downloading.
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        // Remove from pending downloads
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        // Broadcast download complete
                        AudioCacheService.this.broadcastDownloaded(key, path);

                        // Decrement the foreground download count and remove foreground only if zero
                        if (--AudioCacheService.this.foregroundCount <= 0) {
                            // Resetting to zero matters because the count and pendingDownloads can
                            // disagree: a DOWNLOADING broadcast adds a URI to pendingDownloads
                            // without raising the count, so its finish can take the count below
                            // zero.
                            AudioCacheService.this.foregroundCount = 0;
                            // The map is saved while the service is still in the foreground, just
                            // before the notification is removed.
                            saveIfDirty();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // For a URI that is not pending, only the completion is announced and the
                        // count is left alone.
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                // A cancellation from the updater changes no item status and sends no broadcast;
                // it only stops tracking the URI and releases its foreground count.
                if (key != null && key.length() > 0) {
                    // Only track this if this was a pending download
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        // Remove from pending downloads
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        // Decrement the foreground download count and remove foreground only if zero
                        if (--AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            saveIfDirty();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                // Errors are handled like cancellations: no broadcast, only the pending entry and
                // the foreground count are released.
                if (key != null && key.length() > 0) {
                    // Only track this if this was a pending download
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        // Remove from pending downloads
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        // Decrement the foreground download count and remove foreground only if zero
                        if (--AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            saveIfDirty();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies downloader broadcasts to the current map. A result is taken when isCurrent holds or
     * the current map reports the item downloading; foreground tracking is released only when
     * isCurrent holds or the URI is pending, and a finished download stamped with another key is
     * also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // AUDIO_CACHE_FILENAME is the currentKey stamped by enqueueDownload, and isCurrent is
            // worked out once per broadcast against the key current now. Example: a download
            // queued under key a gives true while a is current, and false once b has become
            // current.
            final String audioCacheFilename = intent.getStringExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentKey);
            if ("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // See if this is in our cache
                final String uri = intent.getStringExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.isDownloading(uri)) {
                        final String path = intent.getStringExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        // Update status
                        AudioCacheService.this.cache.setItemStatus(uri, CacheItem.Status.DOWNLOADING);
                        // Adding a URI that is already pending changes nothing; one not yet
                        // pending becomes tracked without a foreground count of its own, which is
                        // why the finish handlers reset a negative count to zero.
                        AudioCacheService.this.addPendingDownload(uri);
                        AudioCacheService.this.broadcastDownloading(uri, path);
                    }
                }
            }

            // A plain if rather than else-if, but the actions differ, so each broadcast is handled
            // by one branch at most.
            if ("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // See if this is in our cache
                final String uri = intent.getStringExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.isDownloading(uri)) {
                        final String path = intent.getStringExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        // Update status
                        AudioCacheService.this.cache.setItemMarked(uri, true);
                        AudioCacheService.this.cache.setItemStatus(uri, CacheItem.Status.DOWNLOADED);

                        // Autoplay
                        final boolean autoplay = intent.getBooleanExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                        // The autoplay request put on the download comes back on this broadcast; a
                        // cancelled PendingIntent is skipped.
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {

                                }
                            }
                        }

                        // Only drop the foreground count for downloads we track
                        if (isCurrent || AudioCacheService.this.isPendingDownload(uri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(uri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            // Broadcast download complete
                            AudioCacheService.this.broadcastDownloaded(uri, path);

                            // Decrement the foreground download count and remove foreground only if zero
                            if (--AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                saveIfDirty();
                                AudioCacheService.this.stopForeground(true);
                            }
                        } else {
                            // Taken by the map but not tracked here: the completion is announced
                            // without touching the count.
                            AudioCacheService.this.broadcastDownloaded(uri, path);
                        }
                    }

                    // Runs for any download stamped with another key, whether or not the current
                    // map took the result above.
                    if (!isCurrent) {
                        // Record the download in the cache file that requested it
                        final String downloadedPath = intent.getStringExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        // All three values must be non-empty, so a download stamped with an empty
                        // key is not forwarded.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                                uri != null && !uri.isEmpty() &&
                                downloadedPath != null && !downloadedPath.isEmpty()) {
                            // The updater gets every extra of the downloader's broadcast, so any
                            // AUTOPLAY extras travel with it, plus the cache file name, KEY and
                            // PATH; it is started as a foreground service, and its SAVED result
                            // reaches AudioCacheUpdaterReceiver.
                            final Intent otherContextIntent = new Intent("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            // Copy the original extras
                            if (intent != null) {
                                otherContextIntent.putExtras(intent.getExtras());
                            }

                            otherContextIntent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            otherContextIntent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", uri);
                            otherContextIntent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", downloadedPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, otherContextIntent);
                        }
                    }
                }
            } else if ("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // See if this is in our cache
                final String uri = intent.getStringExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.isDownloading(uri)) {
                        // Missing counts default to 0. setProgress takes ints, so both counts are
                        // narrowed, and a count above Integer.MAX_VALUE does not fit; 2,500,000 of
                        // 5,000,000 bytes shows a half-full bar.
                        final long progress = intent.getLongExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

                        // Update progress on notification
                        String fileName = "";
                        // Shows only the last path segment: the text after the last slash, or
                        // after the last backslash when there is no slash. A path with neither is
                        // shown whole and a missing path leaves the text empty; a path ending in
                        // /cache/song.mp3 shows song.mp3.
                        if (path != null) {
                            int index = path.lastIndexOf('/');
                            if (index < 0) {
                                index = path.lastIndexOf('\\');
                            }

                            if (index >= 0) {
                                fileName = path.substring(index + 1);
                            } else {
                                fileName = path;
                            }
                        }

                        final Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Reposting under the id given to startForeground updates the foreground
                        // notification in place.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // See if this is in our cache
                final String uri = intent.getStringExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.isDownloading(uri)) {
                        // The status change is the only notice of a cancellation; no cancellation
                        // broadcast of its own is sent.
                        AudioCacheService.this.cache.setItemStatus(uri, CacheItem.Status.CANCELLED);

                        // Only drop the foreground count for downloads we track
                        if (isCurrent || AudioCacheService.this.isPendingDownload(uri)) {
                            // Remove from pending downloads
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(uri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            // Decrement the foreground download count and remove foreground only if zero
                            if (--AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                saveIfDirty();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                // See if this is in our cache
                final String uri = intent.getStringExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.isDownloading(uri)) {
                        // The ERROR status is set first, then an ERROR broadcast goes out,
                        // carrying the downloader's message and the URI when a message came and
                        // the generic form otherwise.
                        AudioCacheService.this.cache.setItemStatus(uri, CacheItem.Status.ERROR);

                        final String errorMessage = intent.getStringExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", uri);
                            AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        // Only drop the foreground count for downloads we track
                        if (isCurrent || AudioCacheService.this.isPendingDownload(uri)) {
                            // Remove from pending downloads
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(uri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            // Decrement the foreground download count and remove foreground only if zero
                            if (--AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                saveIfDirty();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}

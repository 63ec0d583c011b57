/*
 * Records one finished download in the cache file from the worker thread. It prefers the map the
 * cache service has registered under that name, so the live map and the file change together;
 * otherwise it reads the file or starts an empty map. The entry gets its file name, then the
 * downloaded mark, then DOWNLOADED status, and AudioCacheSaver.write stores the whole map. The
 * autoplay extras are only passed on, for the receiver to act on.
 */
package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records the download of KEY to PATH in the map of the cache file
 * AUDIO_CACHE_FILENAME (the registered map, else the file's contents) and saves that file. It
 * broadcasts SAVED, CANCELLED or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT as given.
 * AudioCacheService starts it as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 531047;
    private static final String EXTRA_KEY = AudioCacheLoader.PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = AudioCacheLoader.PREFIX + "extra.PATH";
    private static final String EXTRA_AUTOPLAY = AudioCacheLoader.PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = AudioCacheLoader.PREFIX + "extra.AUTOPLAY_INTENT";

    /**
     * Volatile because onDestroy runs on the main thread while the worker reads this flag.
     */
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start command, before the worker sees the intent, because a service
        // started in the foreground must show its notification promptly.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is dropped without a broadcast.
        if (intent == null || !(AudioCacheLoader.PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        final String file = intent.getStringExtra(AudioCacheLoader.PREFIX + "extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        // A missing or empty extra skips the update, but ERROR is still broadcast.
        if (file != null && file.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
            try {
                final File cacheFile = getFileStreamPath(file);
                AudioCacheMap map = AudioCacheService.getCache(file);
                if (map == null) {
                    // A missing file is not an error: the first recorded download creates it.
                    map = cacheFile.exists()
                            ? AudioCacheLoader.read(cacheFile)
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // Only the file name of path is kept; the entry is created if it is absent. The
                // two calls below notify the registered map's statusListener when they change
                // something.
                map.setItemPath(key, path);
                map.setItemMarked(key, true);
                map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                // write gets a null saver, so this is the only cancel check. When the service is
                // destroyed, && skips the write and the file stays as it was, but a registered map
                // has already changed in memory.
                result = !this.destroyed && AudioCacheSaver.write(cacheFile, map, null) ? "SAVED" : "CANCELLED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }

        final Intent broadcast = new Intent(AudioCacheLoader.PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        broadcast.putExtra(EXTRA_PATH, path);
        broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The autoplay intent is only copied through as a Parcelable; it is never sent here.
        final Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;
        super.onDestroy();
    }
}

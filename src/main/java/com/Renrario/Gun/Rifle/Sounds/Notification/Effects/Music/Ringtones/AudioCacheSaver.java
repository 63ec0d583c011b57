package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes AudioCacheService.getCache(FILENAME) to the cache file FILENAME and broadcasts SAVED,
 * CANCELLED (the service was stopped before the file was replaced) or ERROR (no such map, or the
 * write failed), with FILENAME. AudioCacheService starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 531046;

    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String file = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCache(file);
        String result = "ERROR";
        if (map != null) {
            try {
                result = write(getFileStreamPath(file), map, this) ? "SAVED" : "CANCELLED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }

        final Intent broadcast = new Intent(AudioCacheLoader.PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheLoader.EXTRA_FILENAME, file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;
        super.onDestroy();
    }

    /**
     * Writes the map to a temporary file beside file, then puts it in file's place. Returns false,
     * leaving file as it was, when the saver was stopped before that.
     */
    static boolean write(File file, AudioCacheMap map, AudioCacheSaver saver) throws IOException, JSONException {
        final JSONArray entries = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : map.entries().entrySet()) {
            final CacheItem item = entry.getValue();
            final JSONObject json = new JSONObject();
            json.put("uri", entry.getKey());
            json.put("downloaded", item.downloaded);
            json.put("fileName", item.fileName);
            json.put("status", item.status.name());
            json.put("size", item.size);
            json.put("position", item.position);
            entries.put(json);
        }

        final File temp = File.createTempFile("cache", ".tmp", file.getParentFile());
        final OutputStream out = new FileOutputStream(temp);
        try {
            out.write(entries.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (saver != null && saver.destroyed) {
            temp.delete();
            return false;
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to replace " + file);
        }
        return true;
    }

    /**
     * The notification of a cache service running in the foreground, on the "audio_cache"
     * channel that AudioCacheService creates.
     */
    static Notification notification(Service service) {
        return new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                .setContentTitle(service.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}

/*
 * Each queued request is handled on the IntentService worker thread. It finds the named file among
 * the app's private files, parses it into a new map sized by the service default, and registers
 * the map only if the service wasn't destroyed in the meantime. Each non-null request ends in one
 * local broadcast whose action suffix holds the outcome. That broadcast repeats the request's
 * extras, so a receiver can match it and decide whether to merge. AudioCacheUpdater also uses read
 * when no map is registered.
 */
package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME (in the app's files folder) into a map, registers the map with
 * AudioCacheService.registerCache under that name and broadcasts LOADED, FILE_NOT_FOUND,
 * CANCELLED (the service was stopped during the load) or ERROR, with FILENAME and
 * MERGE_AND_DELETE. The file is a JSON array of entries: {"uri", "downloaded", "fileName",
 * "status", "size", "position"}.
 */
public class AudioCacheLoader extends IntentService {
    static final String PREFIX = "com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.";
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    /**
     * Volatile because onDestroy runs on the main thread while onHandleIntent runs on the worker
     * thread.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String file = intent.getStringExtra(EXTRA_FILENAME);
        // A null or empty name is treated like a missing file.
        final File cacheFile = file != null && file.length() > 0 ? getFileStreamPath(file) : null;
        String result;
        if (cacheFile == null || !cacheFile.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                final AudioCacheMap map = read(cacheFile);
                // The check comes after parsing, so a slow load that outlives the service is
                // thrown away instead of being registered.
                if (this.destroyed) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(file, map);
                    result = "LOADED";
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }

        // For example, a successful load broadcasts PREFIX + "AudioCacheLoader.broadcast.LOADED".
        final Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, file);
        // Passed through unchanged; the loader itself never merges or deletes.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;
        super.onDestroy();
    }

    /**
     * The whole file is buffered in memory before the JSON is parsed; the JSON is decoded as
     * UTF-8, the same encoding AudioCacheSaver writes.
     */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final InputStream in = new FileInputStream(file);
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }

        final JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
        // With no delete listener, files of entries pushed past the size limit are deleted without
        // any report.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < entries.length(); i++) {
            final JSONObject entry = entries.getJSONObject(i);
            // Missing fields fall back to false, "", 0 and NONE, but an entry without "uri" makes
            // getString throw, which fails the whole read.
            final CacheItem item = CacheItem.empty();
            item.downloaded = entry.optBoolean("downloaded");
            item.fileName = entry.optString("fileName");
            item.status = CacheItem.Status.valueOf(entry.optString("status", "NONE"));
            item.size = entry.optInt("size");
            item.position = entry.optInt("position");
            // The map keeps access order, so later entries count as more recently used; the file
            // lists least recently used first, and a file longer than the limit loses its first
            // entries.
            map.putItem(entry.getString("uri"), item);
        }
        return map;
    }
}

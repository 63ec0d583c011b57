package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by item URI. It keeps at most maxSize entries: when
 * a new entry goes beyond that, the least recently used entry is dropped, its file is deleted and
 * the delete is reported to deleteListener. Every status change is told to statusListener. The
 * methods are synchronized, because the activity's sync task and the loader, saver and updater
 * services use a map off the main thread.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String item, String path, boolean deleted);
    }

    /**
     * A map that keeps nothing; it stands for "no cache".
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * The folder of the cached files, shared by every map. AudioCacheService sets it when it is
     * created.
     */
    static volatile String directory = "";

    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // Access order, so the eldest entry is the least recently used one.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > AudioCacheMap.this.maxSize) {
                    dropped(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    public final synchronized boolean containsItem(String item) {
        return item != null && this.items.containsKey(item);
    }

    /**
     * A copy of the entry, or an empty entry when there is none.
     */
    public final synchronized CacheItem getItem(String item) {
        final CacheItem cacheItem = item != null ? this.items.get(item) : null;
        return cacheItem != null ? cacheItem.copy() : CacheItem.empty();
    }

    public final synchronized CacheItem.Status getStatus(String item) {
        return getItem(item).status;
    }

    public final synchronized boolean isDownloading(String item) {
        final CacheItem.Status status = getStatus(item);
        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    public final synchronized void setItemStatus(String item, CacheItem.Status status) {
        final CacheItem cacheItem = obtain(item);
        if (cacheItem != null && status != null && cacheItem.status != status) {
            cacheItem.status = status;
            statusChanged(item, status);
        }
    }

    /**
     * Marks or unmarks the entry as downloaded. A change is told to statusListener with the
     * entry's status, so the cache counts as changed.
     */
    public final synchronized void setItemMarked(String item, boolean marked) {
        final CacheItem cacheItem = obtain(item);
        if (cacheItem != null && cacheItem.downloaded != marked) {
            cacheItem.downloaded = marked;
            statusChanged(item, cacheItem.status);
        }
    }

    public final synchronized void setItemSize(String item, int size) {
        final CacheItem cacheItem = obtain(item);
        if (cacheItem != null) {
            cacheItem.size = size;
        }
    }

    public final synchronized void setItemSizeAndStatus(String item, int size, CacheItem.Status status) {
        setItemSize(item, size);
        setItemStatus(item, status);
    }

    /**
     * Sets the saved playback position of an entry that exists; returns false when there is none.
     */
    public final synchronized boolean setItemPosition(String item, int position) {
        final CacheItem cacheItem = item != null ? this.items.get(item) : null;
        if (cacheItem == null) {
            return false;
        }
        cacheItem.position = position;
        return true;
    }

    /**
     * The entry's file name inside getDirectory(), or "" when it has none.
     */
    public final synchronized String getItemPath(String item) {
        return getItem(item).fileName;
    }

    /**
     * Records path as the entry's file. Only the name is kept: cache files live in getDirectory().
     */
    public final synchronized void setItemPath(String item, String path) {
        final CacheItem cacheItem = obtain(item);
        if (cacheItem != null) {
            cacheItem.fileName = path != null ? new File(path).getName() : "";
        }
    }

    /**
     * The full path of the entry's file, or "" when it has none.
     */
    public final synchronized String getFilePath(String item) {
        final String fileName = getItemPath(item);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * A path in getDirectory() for the item: a hash of the URI, then its last path segment (which
     * keeps the extension), e.g. "1f3a9c_shot.mp3".
     */
    public final String buildPath(String item) {
        String name = item.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(item.hashCode()) + "_" + name).getPath();
    }

    public final String getDirectory() {
        return directory;
    }

    /**
     * Puts the cache files in the app's external files folder "audio_cache", or in the internal
     * one when there is no external storage.
     */
    static void setDirectory(Context context) {
        final File folder = context.getExternalFilesDir("audio_cache");
        directory = (folder != null ? folder : new File(context.getFilesDir(), "audio_cache")).getPath();
    }

    /**
     * Copies every entry of other into this map; an entry of other replaces one of the same key.
     */
    public final void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        final Map<String, CacheItem> entries = other.entries();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                this.items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Copies of the entries, least recently used first.
     */
    final synchronized Map<String, CacheItem> entries() {
        final Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * Adds an entry as read from a cache file, without telling the listeners.
     */
    final synchronized void putItem(String item, CacheItem cacheItem) {
        this.items.put(item, cacheItem);
    }

    final synchronized int size() {
        return this.items.size();
    }

    private CacheItem obtain(String item) {
        if (item == null || item.length() == 0) {
            return null;
        }
        CacheItem cacheItem = this.items.get(item);
        if (cacheItem == null) {
            cacheItem = CacheItem.empty();
            this.items.put(item, cacheItem);
            // A map of size 0 drops the entry at once.
            if (!this.items.containsKey(item)) {
                return null;
            }
        }
        return cacheItem;
    }

    private void statusChanged(String item, CacheItem.Status status) {
        final StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(item, status);
        }
    }

    private void dropped(String item, CacheItem cacheItem) {
        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
            final File file = new File(getDirectory(), cacheItem.fileName);
            if (file.exists()) {
                final boolean deleted = file.delete();
                final DeleteListener listener = this.deleteListener;
                if (listener != null) {
                    listener.onDelete(item, file.getPath(), deleted);
                }
            }
        }
    }
}

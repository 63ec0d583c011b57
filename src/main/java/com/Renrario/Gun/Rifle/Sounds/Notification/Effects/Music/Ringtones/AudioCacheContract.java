/*
 * Declares the cache calls a bound client makes; each takes the item's URI as its key, and
 * together they cover reading an entry, updating its status, size and mark, finding its file, and
 * downloading, deleting or queuing it.
 */
package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to a bound client. Items are keyed by their URI.
 */
public interface AudioCacheContract {
    CacheItem getItem(String item);

    boolean isCached(String item);

    boolean isDownloading(String item);

    void setItemStatus(String item, CacheItem.Status status);

    String getItemPath(String item);

    String getCachedPath(String item);

    void setItemSize(String item, int size);

    void setItemSizeAndStatus(String item, int size, CacheItem.Status status);

    void setItemMarked(String item, boolean marked);

    boolean download(String item);

    boolean delete(String item);

    /**
     * Unlike the calls above, this one also takes flags for overwriting and autoplay, plus the
     * intent that goes with autoplay.
     */
    boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}

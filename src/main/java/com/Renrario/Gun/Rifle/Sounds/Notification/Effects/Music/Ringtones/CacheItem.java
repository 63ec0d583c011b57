package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One entry of an AudioCacheMap. fileName is the name of the cached file inside
 * AudioCacheMap.getDirectory(); downloaded tells whether that file is complete.
 */
public class CacheItem {
    /**
     * The cache states (QUEUED to READY) and the player states (PLAYING to PAUSED) of an entry.
     * NONE is the state of an entry that is neither.
     */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean downloaded;
    public String fileName = "";
    public Status status = Status.NONE;
    public int size;
    /**
     * The playback position to resume from, in milliseconds.
     */
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.downloaded = this.downloaded;
        item.fileName = this.fileName;
        item.status = this.status;
        item.size = this.size;
        item.position = this.position;
        return item;
    }
}

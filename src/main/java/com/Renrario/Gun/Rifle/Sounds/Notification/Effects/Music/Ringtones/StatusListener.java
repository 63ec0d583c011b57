/*
 * A single-method callback that receives an item string and a CacheItem.Status.
 */
package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

public interface StatusListener {
    void onStatusChanged(String item, CacheItem.Status status);
}

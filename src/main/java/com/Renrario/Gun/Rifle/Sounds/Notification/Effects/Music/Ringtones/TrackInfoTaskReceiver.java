package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Gets the tags read by an AssetTrackInfoTask or a FileTrackInfoTask, on the main thread; null
 * when the file has none that could be read.
 */
public interface TrackInfoTaskReceiver {
    void onTrackInfoReady(TrackInfo trackInfo);
}

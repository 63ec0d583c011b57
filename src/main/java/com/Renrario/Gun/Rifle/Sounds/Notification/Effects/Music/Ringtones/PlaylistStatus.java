package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The state of Audio531045_PlaylistManager's last task. The manager persists it by name, so a
 * constant must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}

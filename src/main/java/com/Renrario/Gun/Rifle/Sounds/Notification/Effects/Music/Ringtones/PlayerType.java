package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

/**
 * How the player gets a remote sound: this app streams it.
 */
public enum PlayerType {
	STREAM
}

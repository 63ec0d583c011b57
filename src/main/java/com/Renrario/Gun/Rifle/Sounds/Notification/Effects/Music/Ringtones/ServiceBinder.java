package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to their clients. It holds the service
 * weakly, so a client that keeps the binder doesn't keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> reference;

	public ServiceBinder(T service) {
		reference = new WeakReference<>(service);
	}
}

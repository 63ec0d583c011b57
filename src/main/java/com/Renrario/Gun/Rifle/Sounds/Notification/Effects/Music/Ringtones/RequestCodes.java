package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, a new one on each call, so that two pending
 * intents to the same target are never merged.
 */
final class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	private RequestCodes() {
	}

	static int next() {
		return lastCode.incrementAndGet();
	}
}

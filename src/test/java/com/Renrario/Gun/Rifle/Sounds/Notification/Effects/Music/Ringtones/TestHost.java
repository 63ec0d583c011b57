package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's part that Robolectric leaves to a test: it runs the app's services, hands the
 * bound ones to bindService, delivers every intent that the app starts a service with, and runs
 * the loopers until the app is quiet. AsyncTasks run at once on the thread that executes them.
 */
public final class TestHost {
	private static final String PKG = "com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.";
	public final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	public TestHost() {
		TestMedia.install();
		// Each test is a new process: the support library's broadcast manager outlives Robolectric's
		// reset, with the receivers of earlier tests' screens.
		try {
			java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
		// The cache first: AudioService binds it when created.
		bindable(AudioCacheService.class, PKG + "AudioCache.action.START");
		bindable(AudioService.class, PKG + "audio.action.START", PKG + "audio.action.PLAY");
	}

	/** The running instance of a service of the app, created on first use. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass);
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass, controller);
		}
		return (T) controller.get();
	}

	/**
	 * Makes bindService hand the app the running instance of this service, for an intent with
	 * no action or one of these actions.
	 */
	public void bindable(Class<? extends Service> serviceClass, String... actions) {
		Service service = service(serviceClass);
		ComponentName component = new ComponentName(app, serviceClass);
		android.os.IBinder binder = service.onBind(new Intent(app, serviceClass));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(app, serviceClass), component, binder);
		for (String action : actions) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent(action, null, app, serviceClass), component, binder);
		}
	}

	/** Makes bindService refuse both services, for a screen tested with playback left out. */
	public void unbound() {
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
	}

	/** Delivers the started intents and runs the loopers until nothing more is started. */
	public void pump() {
		for (int round = 0; round < 500; round++) {
			idleLoopers();
			Intent next = shadowOf(app).getNextStartedService();
			if (next == null) {
				return;
			}
			deliver(next);
		}
		throw new IllegalStateException("the app keeps starting services");
	}

	/** Runs the clock forward, then pumps. */
	public void advance(long millis) {
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
		pump();
	}

	public void deliver(Intent intent) {
		try {
			Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
			service(serviceClass.asSubclass(Service.class));
			services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		idleLoopers();
	}

	private static void idleLoopers() {
		for (int pass = 0; pass < 3; pass++) {
			ShadowLooper.idleMainLooper();
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
		}
		ShadowLooper.idleMainLooper();
	}
}

/*
 * Keeps one instance per service class in a static map, which bindServices empties at the start of
 * each test. Intents started through the application are only queued by Robolectric; nothing runs
 * until runStartedServices or waitFor takes them off the queue and calls onStartCommand on the
 * matching instance. waitFor is the loop the tests drive everything through: it delivers queued
 * intents, runs work posted to the main looper, then checks its condition. A test therefore moves
 * forward only while it waits.
 */
package com.valsavel.umamkhoir;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for tests and the start example: the system's service manager. It creates
 * each service once, hands its binder to bindService, and delivers every startService intent to
 * onStartCommand (IntentServices then work on their own threads, as on a device).
 */
final class Host {
	/**
	 * Keyed by service class; filled lazily by service() and emptied by bindServices.
	 */
	private static final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Shared by all services and never reset, so every delivered intent gets a start id one above
	 * the last.
	 */
	private static int startId;

	private Host() {
	}

	/** The running instance of a service, created (and registered for binding) on first use. */
	@SuppressWarnings("unchecked")
	static synchronized <T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			// create() runs onCreate; the instance is then kept, so onCreate runs once per class
			// until bindServices clears the map.
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T) service;
	}

	/** Registers the bound services' binders for the intents the activity binds with. */
	static void bindServices() {
		// Clearing first makes each test start with new service instances rather than those made
		// for an earlier test's application.
		services.clear();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (String action : new String[] {"START", "PLAY"}) {
			// Two actions lead to AudioService and one to AudioCacheService, each answered with
			// its shared instance's binder.
			register(app, new Intent("com.valsavel.umamkhoir.audio.action." + action), AudioService.class);
		}
		register(app, new Intent("com.valsavel.umamkhoir.AudioCache.action.START"), AudioCacheService.class);
	}

	private static void register(ShadowApplication app, Intent intent, Class<? extends Service> type) {
		ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), type);
		intent.setComponent(name);
		// onBind runs on the shared instance, so the activity binds to the same object that tests
		// get from service().
		IBinder binder = service(type).onBind(intent);
		app.setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
	}

	/** Delivers the intents passed to startService so far. */
	static void runStartedServices() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			// The target class comes from the intent's component, so every started intent must
			// name its service class.
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// Passes flags 0 and the next start id.
			service(type).onStartCommand(intent, 0, ++startId);
		}
	}

	/** Runs services and the main looper until the condition holds, for ten seconds at most. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is ten seconds after the first call.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			runStartedServices();
			ShadowLooper.idleMainLooper();
			// The condition is checked after each round, before the deadline is tested; waitFor(()
			// -> true) therefore runs exactly one round.
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// The short pause gives worker threads and the HTTP server time between rounds.
			Thread.sleep(10);
		}
	}
}

package com.android.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;

/** Runs the IntentServices the app started, as the system would: each intent on a worker thread. */
class BackgroundTestSupport {

	/** Runs the started intents of these services in order (others stay unrun); returns their "action" extras. */
	@SafeVarargs
	static ArrayList<String> runStartedServices(Class<? extends IntentService>... services) {
		ArrayList<String> actions = new ArrayList<String>();
		Intent intent;
		// Every queued start is taken off, so intents for other services are dropped, not kept for
		// a later call.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			for (Class<? extends IntentService> service : services) {
				if (service.getName().equals(intent.getComponent().getClassName())) {
					actions.add(intent.getStringExtra("action"));
					// Runs before the next intent is taken, so a service started by this one is
					// picked up by the same loop.
					run(service, intent);
				}
			}
		}
		return actions;
	}

	/** The services started so far, as "Service:action", without running them. */
	static ArrayList<String> startedServices() {
		ArrayList<String> started = new ArrayList<String>();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// For example, "com.android.launcher.download.DownloadService" becomes
			// "DownloadService". A missing extra prints as "null".
			started.add(intent.getComponent().getShortClassName().replaceAll(".*\\.", "") + ":"
					+ intent.getStringExtra("action"));
		}
		return started;
	}

	static void run(Class<? extends IntentService> serviceClass, final Intent intent) {
		try {
			// Only created. onHandleIntent is called directly below, not through onStartCommand.
			final IntentService service = Robolectric.buildService(serviceClass, intent).create().get();
			final Method handle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			Thread worker = new Thread(() -> {
				try {
					handle.invoke(service, intent);
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			});
			worker.start();
			// The caller blocks until the worker thread ends, so runs stay in order.
			LauncherTestSupport.waitFor(() -> !worker.isAlive());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}

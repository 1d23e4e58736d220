/*
 * Lets Robolectric tests host G3WLANService and keep one test from disturbing the next. bind hands
 * the service's binder to the shadow application, so any bindService call for that component
 * receives it. resetSingletons clears the app's static fields by reflection. settle cancels the
 * service's timer, then waits in awaitWorkers until no other thread is running app code. waitFor
 * is the polling loop every wait goes through: each pass idles the paused main looper so callbacks
 * posted by workers run on the test thread, and it fails after 15 s.
 */
package com.zentezo.g3wlan.client.smart;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zentezo.g3wlan.client.smart.db.DbKit;
import com.zentezo.g3wlan.client.smart.utils.PackageUtils;

/** The tests' host plumbing: the service and its binder, the app's static singletons, and waiting for worker threads. */
public class TestUtil {
	/** Waits for the app's worker threads while the paused main looper runs what they post. */
	public static void waitFor(BooleanSupplier cond) {
		// The deadline is checked only after the condition, so a condition that first holds on the
		// last pass still passes. The 50 ms sleep gives workers CPU time between passes, so there
		// are at most about 300 passes.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling first runs everything queued on the main looper, so a condition that depends
			// on a posted callback, such as a dialog shown from a worker, can hold in this same
			// pass.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws AssertionError, so the loop never runs past the deadline.
				fail("condition not met in 15 s");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Creates G3WLANService and registers its binder for the app's screens (see bind(service)). */
	public static G3WLANService bindService() {
		return bind(Robolectric.buildService(G3WLANService.class).create().get());
	}

	/** Screens binding the G3WLANService component get the binder the service gives the explicit intent. */
	public static G3WLANService bind(G3WLANService service) {
		return bind(service, new Intent(RuntimeEnvironment.getApplication(), G3WLANService.class));
	}

	/** Binding the G3WLANService component gets the binder the service gives intent. */
	public static G3WLANService bind(G3WLANService service, Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		// The binder is taken once, from this intent. Every later bind to the component gets this
		// same binder and so this same service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, G3WLANService.class),
				service.onBind(intent));
		return service;
	}

	/** The app keeps these singletons in statics; each test is a fresh process. */
	public static void resetSingletons() throws ReflectiveOperationException {
		resetStatic(WLANOperator.class, "instance");
		resetStatic(DbKit.class, "db");
		resetStatic(PackageUtils.class, "instance");
	}

	/** Empties a static field, as a fresh process would have it. */
	public static void resetStatic(Class<?> cls, String name) throws ReflectiveOperationException {
		// The field is static, so the instance argument is null. Reflection throws if the field
		// doesn't exist or is static final.
		field(cls, name).set(null, null);
	}

	/**
	 * Ends what a test set off before the next test runs on the same main looper and statics: cancels the service's
	 * timer (login and app watches), then waits for the app's worker threads (a login's update check, uploads and
	 * config download, a page's polling) while the main looper runs what they post. Otherwise they post to this test's
	 * pages, or write the shared database and singletons, while a later test runs.
	 */
	public static void settle(G3WLANService service) throws ReflectiveOperationException {
		// A null service, from a test that never bound one, only waits for workers. Timer.cancel
		// stops later runs but not one already running; awaitWorkers then waits that one out.
		if (service != null) {
			((Timer) field(G3WLANService.class, "timer").get(service)).cancel();
		}
		awaitWorkers();
	}

	/** Waits until no other thread runs the app's code, running on the main looper what those threads post. */
	public static void awaitWorkers() {
		// Each pass takes a fresh snapshot of all threads. The current thread is excluded because
		// its own stack holds com.zentezo frames (this class), so it would always match.
		waitFor(() -> Thread.getAllStackTraces().entrySet().stream()
				.noneMatch(t -> t.getKey() != Thread.currentThread() && runsApp(t.getValue())));
	}

	private static boolean runsApp(StackTraceElement[] stack) {
		for (StackTraceElement frame : stack) {
			// Any frame at any depth counts, so an idle pooled thread with only JDK frames is
			// ignored. The prefix also matches test classes, so a test's own server handler that
			// is still running keeps the wait going.
			if (frame.getClassName().startsWith("com.zentezo.")) {
				return true;
			}
		}
		return false;
	}

	private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
		// getDeclaredField finds only fields declared by cls itself, not inherited ones.
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}

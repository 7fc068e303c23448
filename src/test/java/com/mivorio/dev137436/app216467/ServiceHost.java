package com.mivorio.dev137436.app216467;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part that Robolectric leaves out: Android's service manager. Services that the app
 * starts or binds run for real in this process, one instance per component; starts and
 * connections arrive on the main looper as on a device, and a service that stops itself and has
 * no clients is destroyed. Robolectric's MediaPlayer stands in for the device's player: every
 * source is a track of TRACK_MILLIS that is ready after PREPARE_MILLIS. The device's external
 * storage is mounted.
 */
@Implements(Instrumentation.class)
public class ServiceHost extends ShadowInstrumentation {
	static final int TRACK_MILLIS = 180_000;
	static final int PREPARE_MILLIS = 200;

	private static final class Running {
		final ServiceController<? extends Service> controller;
		final Set<ServiceConnection> connections = new HashSet<>();
		Intent bindIntent;
		IBinder binder;
		boolean started;
		boolean rebind;
		int lastStartId;

		Running(ServiceController<? extends Service> controller) {
			this.controller = controller;
		}
	}

	private final Map<ComponentName, Running> running = new HashMap<>();
	/**
	 * Starts, connections and stops in the order they were asked for. Creating a service runs the
	 * main looper, so they are kept here rather than run from it out of turn.
	 */
	private final ArrayDeque<Runnable> pending = new ArrayDeque<>();
	private boolean delivering;
	private Class<? extends Service> held;
	private final ArrayDeque<Runnable> heldStarts = new ArrayDeque<>();
	private Handler mainHandler;
	private int startId;

	public static ServiceHost get() {
		return (ServiceHost) Shadow.extract(ShadowInstrumentation.getInstrumentation());
	}

	private Handler main() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, PREPARE_MILLIS));
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		}
		return mainHandler;
	}

	private void enqueue(Runnable operation) {
		pending.add(operation);
		main().post(() -> {
			if (!delivering) {
				delivering = true;
				try {
					for (Runnable next; (next = pending.poll()) != null; ) {
						next.run();
					}
				} finally {
					delivering = false;
				}
			}
		});
	}

	@Override
	protected ComponentName startService(Intent intent) {
		super.startService(intent);
		final Intent delivered = new Intent(intent);
		Runnable start = () -> {
			Running service = obtain(delivered);
			service.started = true;
			service.lastStartId = ++startId;
			service.controller.get().onStartCommand(delivered, 0, service.lastStartId);
		};
		if (held != null && held.getName().equals(intent.getComponent().getClassName())) {
			heldStarts.add(start);
		} else {
			enqueue(start);
		}
		return intent.getComponent();
	}

	/**
	 * Keeps the starts of serviceClass back until release(), as a busy device may.
	 */
	void hold(Class<? extends Service> serviceClass) {
		held = serviceClass;
	}

	void release() {
		held = null;
		for (Runnable start; (start = heldStarts.poll()) != null; ) {
			enqueue(start);
		}
	}

	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		final Intent bound = new Intent(intent);
		enqueue(() -> {
			Running service = obtain(bound);
			if (service.binder == null) {
				service.bindIntent = bound;
				service.binder = service.controller.get().onBind(bound);
			} else if (service.rebind) {
				service.rebind = false;
				service.controller.get().onRebind(bound);
			}
			service.connections.add(connection);
			connection.onServiceConnected(bound.getComponent(), service.binder);
		});
		return true;
	}

	@Override
	protected void unbindService(ServiceConnection connection) {
		for (ComponentName component : new HashSet<>(running.keySet())) {
			Running service = running.get(component);
			if (service != null && service.connections.remove(connection) && service.connections.isEmpty()) {
				service.rebind = service.controller.get().onUnbind(service.bindIntent);
				if (!service.started) {
					destroy(component);
				}
			}
		}
	}

	private Running obtain(Intent intent) {
		ComponentName component = intent.getComponent();
		Running service = running.get(component);
		if (service == null) {
			try {
				Class<? extends Service> serviceClass = Class.forName(component.getClassName()).asSubclass(Service.class);
				service = new Running(Robolectric.buildService(serviceClass, intent).create());
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("No service " + component, e);
			}
			running.put(component, service);
		}
		return service;
	}

	private void destroy(ComponentName component) {
		Running service = running.remove(component);
		if (service != null) {
			service.controller.destroy();
		}
	}

	/**
	 * stopSelf(id) stops a service only when id is its latest start, as on a device.
	 */
	void onStopSelf(Service instance, int id) {
		for (Map.Entry<ComponentName, Running> entry : new HashMap<>(running).entrySet()) {
			Running service = entry.getValue();
			if (service.controller.get() == instance && (id == -1 || id == service.lastStartId)) {
				service.started = false;
				if (service.connections.isEmpty()) {
					destroy(entry.getKey());
				}
			}
		}
	}

	/**
	 * Ends every service, as the system does when it ends the app's process.
	 */
	public void killAll() {
		for (ComponentName component : new HashSet<>(running.keySet())) {
			destroy(component);
		}
	}

	/**
	 * The running instance of a service class, or null.
	 */
	public <S extends Service> S service(Class<S> serviceClass) {
		Running service = running.get(new ComponentName(ShadowInstrumentation.getInstrumentation().getTargetContext(), serviceClass));
		return service != null ? serviceClass.cast(service.controller.get()) : null;
	}

	/**
	 * Runs the main looper and the app's clock, letting worker threads go on, until the condition
	 * holds; fails after ten seconds of real time.
	 */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10_000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for the app");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Lets the app's clock run for the given time.
	 */
	public static void runFor(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/**
	 * Tells the host when a service stops itself.
	 */
	@Implements(Service.class)
	public static class SelfStopping extends ShadowService {
		@RealObject
		private Service realObject;

		@Implementation
		@Override
		protected void stopSelf() {
			super.stopSelf();
			post(-1);
		}

		@Implementation
		@Override
		protected void stopSelf(int id) {
			super.stopSelf(id);
			post(id);
		}

		private void post(int id) {
			final ServiceHost host = get();
			final Service instance = realObject;
			host.main().post(() -> host.enqueue(() -> host.onStopSelf(instance, id)));
		}
	}

	/**
	 * Managed dialogs as Android runs them. Robolectric's own prepare a dialog only when it is
	 * created, don't dismiss a removed one and keep nothing across a rotation.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject
		private Activity realActivity;

		@ForType(Activity.class)
		interface ActivityDialogs {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void dismissDialog(int id) {
			reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
		}

		@Implementation
		@Override
		protected void removeDialog(int id) {
			reflector(ActivityDialogs.class, realActivity).removeDialog(id);
		}
	}

	/**
	 * The same for IntentService, whose own shadow would hide SelfStopping.
	 */
	@Implements(IntentService.class)
	public static class SelfStoppingIntentService extends SelfStopping {
	}
}

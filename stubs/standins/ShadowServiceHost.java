/*
 * Stand-in wiring, not part of the app: what the phone's OS does with the app's own services.
 * Robolectric records startService/bindService but creates no service; this shadow of ContextImpl
 * (registered in robolectric.properties) creates a service of this package on its first start or
 * bind, then delivers onStartCommand and the binder of onBind on the main looper, and destroys the
 * service once it is neither started nor bound, as the OS does.
 */
package standins;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Implements(className = "android.app.ContextImpl")
public class ShadowServiceHost extends ShadowContextImpl {

	private static class Running {
		ServiceController<? extends Service> controller;
		IBinder binder;
		boolean started;
		int startId;
		final Set<ServiceConnection> connections = new HashSet<>();
	}

	private static final Map<ComponentName, Running> running = new HashMap<>();
	private static final Map<ServiceConnection, ComponentName> bindings = new HashMap<>();
	private static Object environment;

	/** Lets a test reach a service the app has started or bound, as it runs. */
	public static synchronized <T extends Service> T service(Class<T> type) {
		forgetEarlierTests();
		Running r = running.get(new ComponentName(RuntimeEnvironment.getApplication(), type));
		return r == null ? null : type.cast(r.controller.get());
	}

	@Implementation
	protected ComponentName startService(Intent intent) {
		final ComponentName name = own(intent);
		if (name == null) {
			return super.startService(intent);
		}
		final Intent copy = new Intent(intent);
		final Running r = create(name, copy);
		r.started = true;
		post(() -> r.controller.withIntent(copy).startCommand(0, ++r.startId));
		return name;
	}

	@Implementation
	protected boolean stopService(Intent intent) {
		final ComponentName name = own(intent);
		if (name == null) {
			return super.stopService(intent);
		}
		synchronized (ShadowServiceHost.class) {
			Running r = running.get(name);
			if (r == null || !r.started) {
				return false;
			}
			r.started = false;
		}
		post(() -> destroyIfUnused(name));
		return true;
	}

	@Implementation
	protected boolean bindService(Intent intent, final ServiceConnection connection, int flags) {
		final ComponentName name = own(intent);
		if (name == null) {
			return super.bindService(intent, connection, flags);
		}
		final Intent copy = new Intent(intent);
		final Running r = create(name, copy);
		synchronized (ShadowServiceHost.class) {
			bindings.put(connection, name);
			r.connections.add(connection);
		}
		post(() -> {
			if (bindings.get(connection) != name) {
				return;
			}
			if (r.binder == null) {
				r.binder = r.controller.get().onBind(copy);
			}
			connection.onServiceConnected(name, r.binder);
		});
		return true;
	}

	@Implementation
	protected void unbindService(ServiceConnection connection) {
		final ComponentName name;
		synchronized (ShadowServiceHost.class) {
			name = bindings.remove(connection);
			Running r = name == null ? null : running.get(name);
			if (r == null) {
				return;
			}
			r.connections.remove(connection);
		}
		post(() -> destroyIfUnused(name));
	}

	private static ComponentName own(Intent intent) {
		forgetEarlierTests();
		ComponentName name = intent.getComponent();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		return name != null && pkg.equals(name.getPackageName()) ? name : null;
	}

	private static synchronized Running create(ComponentName name, Intent intent) {
		Running r = running.get(name);
		if (r == null) {
			r = new Running();
			try {
				Class<? extends Service> type = Class.forName(name.getClassName()).asSubclass(Service.class);
				r.controller = Robolectric.buildService(type, intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("no service " + name, e);
			}
			// in the map before onCreate runs, since creating runs the main looper's tasks
			running.put(name, r);
			r.controller.create();
		}
		return r;
	}

	private static void destroyIfUnused(ComponentName name) {
		Running r;
		synchronized (ShadowServiceHost.class) {
			r = running.get(name);
			if (r == null || r.started || !r.connections.isEmpty()) {
				return;
			}
			running.remove(name);
		}
		r.controller.destroy();
	}

	private static void post(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}

	/** As in BluetoothPeers: the services of an earlier test go when a test's application is new. */
	private static synchronized void forgetEarlierTests() {
		Object application = RuntimeEnvironment.getApplication();
		if (application != environment) {
			running.clear();
			bindings.clear();
			environment = application;
		}
	}
}

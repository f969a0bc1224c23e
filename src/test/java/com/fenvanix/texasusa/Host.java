package com.fenvanix.texasusa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, as Android does it: the radio stand-in runs, the bound
 * services exist, started services are delivered and every media source has a length.
 */
public class Host {
	/**
	 * Set by boot() and kept until the next reset(); deliver() sends AudioService start intents to
	 * this instance instead of a new one.
	 */
	static AudioService audio;
	static AudioCacheService cache;

	/** Starts what Android and the network would provide before the app runs. */
	static void boot() {
		reset();
		RadioServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// ShadowMediaPlayer asks this provider about each data source; every source gets a
		// duration of 180000 ms (three minutes) and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		audio = bound(AudioService.class, "com.fenvanix.texasusa.audio.action.START",
				"com.fenvanix.texasusa.audio.action.PLAY");
		// The cast turns the varargs into one array holding a null action, so one bind intent with
		// no action is registered; an uncast null would pass a null array.
		cache = bound(AudioCacheService.class, (String) null);
	}

	/**
	 * Ends what an earlier test left running: its services, and the local broadcasts that
	 * LocalBroadcastManager's process-wide instance would still deliver to its receivers.
	 */
	static void reset() {
		// cache is non-null only after boot(), which sets audio in the same call, so audio is
		// destroyed only when it exists.
		if (cache != null) {
			cache.onDestroy();
			audio.onDestroy();
			cache = null;
		}
		try {
			// Clearing the singleton makes the next getInstance() build a fresh manager, so
			// receivers registered by an earlier test get no more broadcasts.
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Creates the service and binds it for the intents (of these actions) that the screens bind with. */
	private static <T extends Service> T bound(Class<T> type, String... actions) {
		Application app = RuntimeEnvironment.getApplication();
		T service = Robolectric.buildService(type).create().get();
		for (String action : actions) {
			// Each bind intent equal to this one (action, the application, the service class) gets
			// the same instance's onBind(null) binder.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
					new ComponentName(app, type), service.onBind(null));
		}
		return service;
	}

	static Activity open(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start and resume; run() then delivers whatever services the screen
		// started along the way.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		run();
		return activity;
	}

	/** Delivers the started services, one after another, until none is left. */
	static void run() {
		Application app = RuntimeEnvironment.getApplication();
		// Idling first lets posted work run, and that work may start services before the queue is
		// read.
		ShadowLooper.idleMainLooper();
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app)
				.getNextStartedService()) {
			deliver(intent);
			// Delivered work may post broadcasts or start more services, so the looper is idled
			// before the next intent is taken; the loop ends only on an empty queue.
			ShadowLooper.idleMainLooper();
		}
	}

	static void deliver(Intent intent) {
		try {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class) {
				audio.onStartCommand(intent, 0, 1);
			} else if (type == AudioCacheService.class && intent.getAction() != null) {
				cache.onStartCommand(intent, 0, 1);
			} else if (IntentService.class.isAssignableFrom(type)) {
				// Each intent gets its own instance, which is created, run synchronously and then
				// destroyed.
				Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
				handle(service, intent);
				service.onDestroy();
			} else if (type != AudioCacheService.class) {
				// Robolectric records a bind (no action) with the started services; Android starts nothing for it.
				throw new IllegalStateException("No host for " + type);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs an IntentService's work for the intent on this thread. */
	static void handle(Service service, Intent intent) {
		try {
			// onHandleIntent is declared on IntentService, and invoke dispatches to the subclass's
			// override on the calling thread.
			Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(service, intent);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The row of the screen's list as it is laid out now. */
	static View row(Activity screen, int row) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 1600);
		// RecyclerView has children only after the layout above, and this index counts laid-out
		// children, not adapter positions.
		return recycler.getChildAt(row);
	}

	/** Long-presses a row of the screen's list and chooses the context menu item with that title. */
	static void choose(Activity screen, int row, int titleRes) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Titles are compared as strings with the resource text, and the first match is
			// chosen.
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes))) {
				screen.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("No menu item " + screen.getString(titleRes));
	}

	/** Waits, delivering services and idling the main looper, until the condition holds. */
	static boolean await(BooleanSupplier condition) {
		// At most 250 rounds of 20 ms, about five seconds; a condition that already holds returns
		// without sleeping.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// With the flag restored, every later sleep throws at once, so the remaining
				// rounds run without waiting.
				Thread.currentThread().interrupt();
			}
			run();
		}
		return condition.getAsBoolean();
	}
}
